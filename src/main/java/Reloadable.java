/**
 * Has one method, reload, which makes an implementer redraw what it shows.
 */
public interface Reloadable {
	void reload();
}
