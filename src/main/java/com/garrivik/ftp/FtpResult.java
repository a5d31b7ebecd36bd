package com.garrivik.ftp;

/**
 * Outcome of one FTP upload: whether the server stored the file, and its path on the server.
 */
public class FtpResult {
	private boolean success;
	private String path;

	public FtpResult(boolean success, String path) {
		this.success = success;
		this.path = path;
	}

	public boolean isSuccess() {
		return success;
	}

	public String getPath() {
		return path;
	}
}
