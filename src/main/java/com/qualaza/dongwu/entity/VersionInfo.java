/*
 * Has no setters: Gson writes the fields by reflection, matching JSON keys to field names, so
 * renaming a field breaks parsing.
 */
package com.qualaza.dongwu.entity;

/**
 * 版本信息 (Gson): {"versionCode":"..","description":"..","downloadUrl":".."}; '|' in the
 * description marks a line break.
 */
public class VersionInfo {
	private String versionCode;
	private String description;
	private String downloadUrl;

	public String getVersionCode() {
		return versionCode;
	}

	public String getDescription() {
		return description;
	}

	public String getDownloadUrl() {
		return downloadUrl;
	}
}
