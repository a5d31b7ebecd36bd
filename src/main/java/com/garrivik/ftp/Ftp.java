/*
 * Wraps a single commons-net FTPClient for one upload session. openConnect makes a fresh client
 * and logs in, uploading walks to the target folder and stores the file, and closeConnect logs out
 * and disconnects. uploading uses the client that openConnect created, so it must come after a
 * successful openConnect.
 */
package com.garrivik.ftp;

import org.apache.commons.net.ftp.FTP;
import org.apache.commons.net.ftp.FTPClient;
import org.apache.commons.net.ftp.FTPReply;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * One FTP connection (commons-net): openConnect, then uploading, then closeConnect.
 */
public class Ftp {
	private static final int PORT = 21;

	private String host;
	private String userName;
	private String password;
	private FTPClient ftpClient;

	public Ftp(String host, String userName, String password) {
		this.host = host;
		this.userName = userName;
		this.password = password;
	}

	/**
	 * Connects and logs in, in passive binary mode. Throws when the server refuses either step.
	 */
	public void openConnect() throws IOException {
		ftpClient = new FTPClient();
		ftpClient.setControlEncoding("UTF-8");
		ftpClient.connect(host, PORT);
		// connect does not throw on a refusal reply, so the reply code is checked here and the
		// connection closed before throwing.
		if (!FTPReply.isPositiveCompletion(ftpClient.getReplyCode())) {
			closeConnect();
			throw new IOException("FTP server refused connection: " + host);
		}
		if (!ftpClient.login(userName, password)) {
			closeConnect();
			throw new IOException("FTP login failed: " + userName + "@" + host);
		}
		// Passive mode and binary type are set after login, so files are sent byte for byte over
		// data connections the client opens.
		ftpClient.enterLocalPassiveMode();
		ftpClient.setFileType(FTP.BINARY_FILE_TYPE);
	}

	/**
	 * Stores the local file as remotePath/remoteFileName, creating the folders of remotePath that
	 * are missing.
	 */
	public FtpResult uploading(File localFile, String remotePath, String remoteFileName) throws IOException {
		// Starts from the root each time, so remotePath is treated as absolute. Empty segments
		// from leading, trailing or doubled slashes are skipped: "/img/avatar" visits img, then
		// avatar.
		ftpClient.changeWorkingDirectory("/");
		for (String dir : remotePath.split("/")) {
			if (dir.length() == 0) {
				continue;
			}
			if (!ftpClient.changeWorkingDirectory(dir)) {
				// The result of makeDirectory is not checked here; the second change of folder is
				// what decides failure.
				ftpClient.makeDirectory(dir);
				if (!ftpClient.changeWorkingDirectory(dir)) {
					throw new IOException("FTP cannot open folder " + remotePath);
				}
			}
		}
		InputStream in = new FileInputStream(localFile);
		boolean stored;
		try {
			stored = ftpClient.storeFile(remoteFileName, in);
		} finally {
			// Runs even when storeFile throws, so the local file is always released.
			in.close();
		}
		// The returned path joins remotePath and the name as passed: "img/avatar" and "a.jpg" give
		// "img/avatar/a.jpg".
		return new FtpResult(stored, remotePath + "/" + remoteFileName);
	}

	public void closeConnect() throws IOException {
		if (ftpClient != null && ftpClient.isConnected()) {
			try {
				ftpClient.logout();
			} finally {
				ftpClient.disconnect();
			}
		}
	}
}
