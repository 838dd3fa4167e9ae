/**
 * One entry of the backup browser's summary list.
 */
public abstract class ScavengerSummary {

	/** Set by each subclass constructor; disabled summaries are left out of the list. */
	public boolean isEnabled = false;

	/**
	 * Subclasses assign the field directly in their constructors; this only reads it.
	 */
	public boolean isEnabled() {
		return this.isEnabled;
	}

	public abstract String getTitle();

	/** A file name under res/. */
	public abstract String getImageName();

	/** An absolute image path shown instead of getImageName(), or null. */
	public String getNonResourceImage() {
		return null;
	}

	public abstract String getLoadingTitle();

	public abstract String getLoadingMessage();
}
