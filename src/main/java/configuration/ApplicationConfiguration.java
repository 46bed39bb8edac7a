package configuration;

/**
 * Read-only settings that decide whether export runs and which package it targets.
 */
public interface ApplicationConfiguration {

	/**
	 * Returns true if the export is enabled.
	 */
	public boolean export_enabled();

	/**
	 * Returns the package name that the export should target.
	 */
	public String export_target_package();

}
