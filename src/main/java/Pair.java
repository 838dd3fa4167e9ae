/**
 * Two values; sorted by the second one (the first may not be comparable), nulls first.
 */
public final class Pair<A, B> implements Comparable<Pair<A, B>> {
	public final A left;
	public final B right;

	public Pair(A left, B right) {
		this.left = left;
		this.right = right;
	}

	public A getFirst() {
		return left;
	}

	public B getSecond() {
		return right;
	}

	@SuppressWarnings("unchecked")
	public int compareTo(Pair<A, B> other) {
		if (right == null || other.right == null)
			return (right == null ? 0 : 1) - (other.right == null ? 0 : 1);
		// The second value must be Comparable to the other's, or the cast fails with
		// ClassCastException.
		return ((Comparable<Object>)right).compareTo(other.right);
	}

	public String toString() {
		return "(" + left + ", " + right + ")";
	}
}
