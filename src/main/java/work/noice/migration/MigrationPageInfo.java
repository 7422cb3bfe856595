package work.noice.migration;

/**
 * One page row of the page tree or of a discovered source site, as the pages endpoint returns it.
 * template is null for discovered pages, and sourceUrl is null without a source domain.
 */
public class MigrationPageInfo {
	private final String path;
	private final String name;
	private final String title;
	private final String template;
	private final int depth;
	private final boolean hasChildren;
	private final String sourceUrl;

	public MigrationPageInfo(String path, String name, String title, String template, int depth,
			boolean hasChildren, String sourceUrl) {
		this.path = path;
		this.name = name;
		this.title = title;
		this.template = template;
		this.depth = depth;
		this.hasChildren = hasChildren;
		this.sourceUrl = sourceUrl;
	}

	public String getPath() {
		return path;
	}

	public String getName() {
		return name;
	}

	public String getTitle() {
		return title;
	}

	public String getTemplate() {
		return template;
	}

	public int getDepth() {
		return depth;
	}

	public boolean isHasChildren() {
		return hasChildren;
	}

	public String getSourceUrl() {
		return sourceUrl;
	}
}
