/**
 * This shows the file tree under a specific record. If root is null, it is the file tree over the entire backup.
 */
class ScavengerFileTreeSummary extends ScavengerSummary {
	
	/**
	 * Null means the tree spans every domain in the backup.
	 */
	private MBDB.Record root; //could be null
	
	private String title = "File Tree";
	private String icon = "appdata.png";
	
	public String getTitle() {return this.title;}
	public String getImageName() {return this.icon;}
	public String getLoadingTitle() {return "Loading Files";}
	public String getLoadingMessage() {return "Computing files...";}
	
	public ScavengerFileTreeSummary(MBDB.Record rootNode, String title, String icon) {
		System.out.println("file tree rooted at: "+rootNode);
		this.root = rootNode;
		// File tree summaries are always enabled, so they always appear in the summary list.
		this.isEnabled = true;
		this.title = title;
		this.icon = icon;
	}
	
	public MBDB.Record getRoot() {
		return this.root;
	}
	
}
