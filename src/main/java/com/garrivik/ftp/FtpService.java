/*
 * Uploads a local file over FTP to the host named in Globals and returns the upload's FtpResult,
 * or null if any step throws an IOException, which is logged.
 */
package com.garrivik.ftp;

import com.garrivik.medicalcircle.ys.Globals;
import com.garrivik.utils.LogUtils;

import java.io.File;
import java.io.IOException;

public class FtpService {
	private static final String TAG = FtpService.class.getSimpleName();

	public static FtpResult uploadFTP(String filePath, String remotePath,
			String remoteFileName) {
		LogUtils.d(TAG, "upload to:" + remotePath + "/" + remoteFileName);
		FtpResult ftpResult = null;
		try {
			Ftp ftp = new Ftp(Globals.FTP_URL, "photos", "FTP_PASSWORD_PLACEHOLDER");
			File file = new File(filePath);
			ftp.openConnect();
			try {
				ftpResult = ftp.uploading(file, remotePath, remoteFileName);
			} finally {
				// Runs even when uploading throws, so the connection is closed before the outer
				// catch logs the error.
				ftp.closeConnect();
			}
		} catch (IOException e) {
			e.printStackTrace();
			LogUtils.e(TAG, "uploadFTP" + e.toString());
		}
		return ftpResult;
	}
	
}
