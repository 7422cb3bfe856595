/*
 * Result bean that a migration run fills in and MigrationRunEndpoint returns under the summary
 * key. Counts, paths and the domain use plain setters. The migrated, skipped and error lists grow
 * only through add methods and are exposed as read-only views. The count fields are not derived
 * from the lists, so whoever fills the summary must keep the two consistent.
 */
package work.noice.migration;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class MigrationRunSummary {
	private String migrationId;
	private int requestedCount;
	private int migratedCount;
	private int skippedCount;
	private int copiedImageCount;
	private String destinationRootPath;
	private String sourceDomain;

	/**
	 * These lists are final and created up front, so they are never null. Their getters wrap them
	 * in unmodifiable views that still reflect later additions.
	 */
	private final List<String> migratedPages = new ArrayList<String>();
	private final List<String> skippedPages = new ArrayList<String>();
	private final List<String> errors = new ArrayList<String>();

	/**
	 * Stays null until the first addXmlOutput call, so a summary without XML output returns null,
	 * not an empty map.
	 */
	private Map<String, String> xmlOutputByPage;

	public String getMigrationId() {
		return migrationId;
	}

	public void setMigrationId(String migrationId) {
		this.migrationId = migrationId;
	}

	public int getRequestedCount() {
		return requestedCount;
	}

	public void setRequestedCount(int requestedCount) {
		this.requestedCount = requestedCount;
	}

	public int getMigratedCount() {
		return migratedCount;
	}

	public void setMigratedCount(int migratedCount) {
		this.migratedCount = migratedCount;
	}

	public int getSkippedCount() {
		return skippedCount;
	}

	public void setSkippedCount(int skippedCount) {
		this.skippedCount = skippedCount;
	}

	public int getCopiedImageCount() {
		return copiedImageCount;
	}

	public void setCopiedImageCount(int copiedImageCount) {
		this.copiedImageCount = copiedImageCount;
	}

	public String getDestinationRootPath() {
		return destinationRootPath;
	}

	public void setDestinationRootPath(String destinationRootPath) {
		this.destinationRootPath = destinationRootPath;
	}

	public String getSourceDomain() {
		return sourceDomain;
	}

	public void setSourceDomain(String sourceDomain) {
		this.sourceDomain = sourceDomain;
	}

	public List<String> getMigratedPages() {
		return Collections.unmodifiableList(migratedPages);
	}

	public void addMigratedPage(String path) {
		this.migratedPages.add(path);
	}

	public List<String> getSkippedPages() {
		return Collections.unmodifiableList(skippedPages);
	}

	public void addSkippedPage(String path) {
		this.skippedPages.add(path);
	}

	public List<String> getErrors() {
		return Collections.unmodifiableList(errors);
	}

	public void addError(String error) {
		this.errors.add(error);
	}

	public Map<String, String> getXmlOutputByPage() {
		return xmlOutputByPage;
	}

	/**
	 * Creates a LinkedHashMap lazily, so entries keep insertion order. Adding the same path twice
	 * replaces the earlier XML but keeps the first position.
	 */
	public void addXmlOutput(String path, String xml) {
		if (xmlOutputByPage == null) {
			xmlOutputByPage = new LinkedHashMap<String, String>();
		}
		xmlOutputByPage.put(path, xml);
	}
}
