/*
 * Serializable update descriptor holding the app name, an int versionCode, a display versionName,
 * the apk file name, the download server, description text and a force_update flag.
 */
package com.garrivik.bean;

import java.io.Serializable;

/**
 * The update-version JSON.
 */
public class Version implements Serializable {
	private static final long serialVersionUID = 1L;
	private String appName;
	/**
	 * An int, so two versions can be compared numerically rather than through the versionName
	 * text.
	 */
	private int versionCode;
	private String versionName;
	private String apkFile;
	private String downloadServer;
	private String versiondescribed;
	/**
	 * Defaults to false when it is never set.
	 */
	private boolean force_update;

	public void setAppName(String appName) {
		this.appName = appName;
	}
	public int getVersionCode() {
		return versionCode;
	}
	public void setVersionCode(int versionCode) {
		this.versionCode = versionCode;
	}
	public String getVersionName() {
		return versionName;
	}
	public void setVersionName(String versionName) {
		this.versionName = versionName;
	}
	public String getApkFile() {
		return apkFile;
	}
	public void setApkFile(String apkFile) {
		this.apkFile = apkFile;
	}
	public String getDownloadServer() {
		return downloadServer;
	}
	public void setDownloadServer(String downloadServer) {
		this.downloadServer = downloadServer;
	}
	public String getVersiondescribed() {
		return versiondescribed;
	}
	public void setVersiondescribed(String versiondescribed) {
		this.versiondescribed = versiondescribed;
	}
	public boolean getForce_update() {
		return force_update;
	}
	public void setForce_update(boolean force_update) {
		this.force_update = force_update;
	}
}
