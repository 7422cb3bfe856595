/*
 * Bean holding setup options for migrations. It carries two API keys, a destination path and
 * source domain, template, area and component selections, run flags, concurrency, guidance and a
 * model choice. Flags and concurrency use wrapper types, so null marks an option that was never
 * set. Each key also has a getter and setter pair in upper snake case that reads and writes the
 * same field, so a binder using either naming fills one shared value.
 */
package work.noice.migration;

import java.util.List;
import java.util.Map;

public class MigrationSetupConfig {
	private String browserlessApiKey;
	private String openAiApiKey;
	private String destinationPath;
	private String sourceDomain;
	private List<String> selectedTemplateIds;
	private Map<String, String> selectedTemplateAreas;
	private List<String> selectedComponentIds;
	/**
	 * These are boxed Booleans and an Integer, so unboxing a null one, for example in a plain if,
	 * throws NullPointerException.
	 */
	private Boolean includeSubpages;
	private Boolean migrateImages;
	private Boolean overwriteExisting;
	private Integer concurrency;
	private String siteGuidance;
	private String llmModel;
	private Boolean useXmlExport;

	public String getBrowserlessApiKey() {
		return browserlessApiKey;
	}

	public void setBrowserlessApiKey(String browserlessApiKey) {
		this.browserlessApiKey = browserlessApiKey;
	}

	/**
	 * Alias of the camel-case getter above. Property-based binding sees it as a separate property
	 * that maps to the same field.
	 */
	public String getBROWSERLESS_API_KEY() {
		return getBrowserlessApiKey();
	}

	/**
	 * Writes the same field as the camel-case setter, so whichever of the two is called last
	 * decides the value.
	 */
	public void setBROWSERLESS_API_KEY(String browserlessApiKey) {
		this.browserlessApiKey = browserlessApiKey;
	}

	public String getOpenAiApiKey() {
		return openAiApiKey;
	}

	public void setOpenAiApiKey(String openAiApiKey) {
		this.openAiApiKey = openAiApiKey;
	}

	public String getOPENAI_API_KEY() {
		return getOpenAiApiKey();
	}

	/**
	 * Same aliasing as the other key: both setters write openAiApiKey, and the last call wins.
	 */
	public void setOPENAI_API_KEY(String openAiApiKey) {
		this.openAiApiKey = openAiApiKey;
	}

	public String getDestinationPath() {
		return destinationPath;
	}

	public void setDestinationPath(String destinationPath) {
		this.destinationPath = destinationPath;
	}

	public String getSourceDomain() {
		return sourceDomain;
	}

	public void setSourceDomain(String sourceDomain) {
		this.sourceDomain = sourceDomain;
	}

	public List<String> getSelectedTemplateIds() {
		return selectedTemplateIds;
	}

	public void setSelectedTemplateIds(List<String> selectedTemplateIds) {
		this.selectedTemplateIds = selectedTemplateIds;
	}

	public Map<String, String> getSelectedTemplateAreas() {
		return selectedTemplateAreas;
	}

	public void setSelectedTemplateAreas(Map<String, String> selectedTemplateAreas) {
		this.selectedTemplateAreas = selectedTemplateAreas;
	}

	public List<String> getSelectedComponentIds() {
		return selectedComponentIds;
	}

	public void setSelectedComponentIds(List<String> selectedComponentIds) {
		this.selectedComponentIds = selectedComponentIds;
	}

	public Boolean getIncludeSubpages() {
		return includeSubpages;
	}

	public void setIncludeSubpages(Boolean includeSubpages) {
		this.includeSubpages = includeSubpages;
	}

	public Boolean getMigrateImages() {
		return migrateImages;
	}

	public void setMigrateImages(Boolean migrateImages) {
		this.migrateImages = migrateImages;
	}

	public Boolean getOverwriteExisting() {
		return overwriteExisting;
	}

	public void setOverwriteExisting(Boolean overwriteExisting) {
		this.overwriteExisting = overwriteExisting;
	}

	public Integer getConcurrency() {
		return concurrency;
	}

	public void setConcurrency(Integer concurrency) {
		this.concurrency = concurrency;
	}

	public String getSiteGuidance() {
		return siteGuidance;
	}

	public void setSiteGuidance(String siteGuidance) {
		this.siteGuidance = siteGuidance;
	}

	public String getLlmModel() {
		return llmModel;
	}

	public void setLlmModel(String llmModel) {
		this.llmModel = llmModel;
	}

	public Boolean getUseXmlExport() {
		return useXmlExport;
	}

	public void setUseXmlExport(Boolean useXmlExport) {
		this.useXmlExport = useXmlExport;
	}
}
