/*
 * Mutable request bean that holds the inputs of a migration run as bound from the JSON body.
 * MigrationRunEndpoint reads it and passes it unchanged to MigrationService. Fields with
 * initializers supply defaults when the JSON leaves them out: an empty source list, destination
 * /migrations, images migrated, existing content overwritten and subpages excluded. All other
 * lists, maps and strings stay null unless set, so readers must check for null.
 */
package work.noice.migration;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class MigrationRunRequest {
	/**
	 * Starts empty rather than null, but the setter can still make it null. The endpoint rejects
	 * both null and empty.
	 */
	private List<String> sourcePagePaths = new ArrayList<String>();
	/**
	 * Default destination root, used when the body does not set destinationRootPath.
	 */
	private String destinationRootPath = "/migrations";
	private boolean migrateImages = true;
	private boolean overwriteExisting = true;
	private boolean includeSubpages = false;

	/**
	 * Optional selectors and configuration with no defaults. Null here means the client sent
	 * nothing for the field, which differs from an empty list.
	 */
	private List<String> templateIds;
	private List<String> componentIds;
	private List<Map<String, Object>> componentConfigs;
	private List<String> allowedComponentIds;
	private Map<String, String> templateAreasByTemplateId;
	private String sourceDomain;

	/**
	 * Optional page data and free-text guidance, null when not provided. outputMode is a plain
	 * string, and this class enforces no set of allowed values for it.
	 */
	private List<Map<String, Object>> sourcePageSnapshots;
	private String siteGuidance;
	private String outputMode;

	public List<String> getSourcePagePaths() {
		return sourcePagePaths;
	}

	/**
	 * Stores the caller's list reference as given, so later changes to that list are visible
	 * through this request.
	 */
	public void setSourcePagePaths(List<String> sourcePagePaths) {
		this.sourcePagePaths = sourcePagePaths;
	}

	public String getDestinationRootPath() {
		return destinationRootPath;
	}

	public void setDestinationRootPath(String destinationRootPath) {
		this.destinationRootPath = destinationRootPath;
	}

	public boolean isMigrateImages() {
		return migrateImages;
	}

	public void setMigrateImages(boolean migrateImages) {
		this.migrateImages = migrateImages;
	}

	public boolean isOverwriteExisting() {
		return overwriteExisting;
	}

	public void setOverwriteExisting(boolean overwriteExisting) {
		this.overwriteExisting = overwriteExisting;
	}

	public boolean isIncludeSubpages() {
		return includeSubpages;
	}

	public void setIncludeSubpages(boolean includeSubpages) {
		this.includeSubpages = includeSubpages;
	}

	public List<String> getTemplateIds() {
		return templateIds;
	}

	public void setTemplateIds(List<String> templateIds) {
		this.templateIds = templateIds;
	}

	public List<String> getComponentIds() {
		return componentIds;
	}

	public void setComponentIds(List<String> componentIds) {
		this.componentIds = componentIds;
	}

	public List<Map<String, Object>> getComponentConfigs() {
		return componentConfigs;
	}

	public void setComponentConfigs(List<Map<String, Object>> componentConfigs) {
		this.componentConfigs = componentConfigs;
	}

	public List<String> getAllowedComponentIds() {
		return allowedComponentIds;
	}

	public void setAllowedComponentIds(List<String> allowedComponentIds) {
		this.allowedComponentIds = allowedComponentIds;
	}

	public Map<String, String> getTemplateAreasByTemplateId() {
		return templateAreasByTemplateId;
	}

	public void setTemplateAreasByTemplateId(Map<String, String> templateAreasByTemplateId) {
		this.templateAreasByTemplateId = templateAreasByTemplateId;
	}

	public String getSourceDomain() {
		return sourceDomain;
	}

	public void setSourceDomain(String sourceDomain) {
		this.sourceDomain = sourceDomain;
	}

	public List<Map<String, Object>> getSourcePageSnapshots() {
		return sourcePageSnapshots;
	}

	public void setSourcePageSnapshots(List<Map<String, Object>> sourcePageSnapshots) {
		this.sourcePageSnapshots = sourcePageSnapshots;
	}

	public String getSiteGuidance() {
		return siteGuidance;
	}

	public void setSiteGuidance(String siteGuidance) {
		this.siteGuidance = siteGuidance;
	}

	public String getOutputMode() {
		return outputMode;
	}

	public void setOutputMode(String outputMode) {
		this.outputMode = outputMode;
	}
}
