/*
 * Holds app-wide constants: intent action names built from the package name, storage folders under
 * external storage, server endpoints, message and event codes, and intent extra keys that senders
 * and receivers must share.
 */
package com.garrivik.medicalcircle.ys;

import android.os.Environment;

public class Globals {
	public static final String APP_TAG = "Hongyun";
	public static final String PKG = "com.garrivik.medicalcircle.ys";
	/**
	 * CLS and the action names are built from PKG, e.g. ACTION_REFRESH becomes
	 * com.garrivik.medicalcircle.ys.action.refresh.
	 */
	public static final String CLS = PKG + ".activity.StartActivity";
	public static final String ACTION_REFRESH = PKG+ ".action.refresh";
	public static final String ACTION_PROGRESS = PKG+ ".action.progress";
	public static final String ACTION_EVENT = PKG+ ".action.event";
	
	/**
	 * These are evaluated once, when Globals is first loaded, so they hold the external storage
	 * directory as it was then; each ends with a slash so that file names can be appended
	 * directly.
	 */
	public static final String IMAGE_SAVEPATH = Environment.getExternalStorageDirectory().getAbsolutePath()+"/Hongyun/Images/";
	public static final String VOICE_SAVEPATH= Environment.getExternalStorageDirectory().getAbsolutePath()+"/Hongyun/Voice/";
	public static final String FILE_SAVEPATH= Environment.getExternalStorageDirectory().getAbsolutePath()+"/Hongyun/File/";
	public static final String TEMP_SAVEPATH= Environment.getExternalStorageDirectory().getAbsolutePath()+"/Hongyun/Temp/";

	
	public static final String FILE_URL="http://files.vendor.example/";
	/**
	 * A bare host name with no scheme, unlike FILE_URL, because FtpService passes it straight to
	 * the Ftp constructor.
	 */
	public static final String FTP_URL = "files.vendor.example";
	public static final String SERVER_ADDRESS = "service.vendor.example:8080";
	public static final String BAIDU_PUSH_APPID = "BAIDU_PUSH_APPID_PLACEHOLDER";
	
	/**
	 * The message codes 1000 to 1004 and the event codes 0 to 2 below use ranges that do not
	 * overlap.
	 */
	public static final int MSG_NETWORK_ERROR = 1000;
	public static final int MSG_TIME_OUT = 1001;
    public static final int MSG_EXCPTION = 1002;
    public static final int MSG_SUCCESS = 1003;
    public static final int MSG_FAILURE = 1004;
    
    public static final int EVENT_BIND_FAILURE = 0;
    public static final int EVENT_BIND_CONFLICT = 1;
    public static final int EVENT_REFRESH_CONTACT = 2;
    
    public static final String UPDATE_URL="http://files.vendor.example/hongyun_ys_version.json";
    public static final String UPLOAD_URL = "http://files.vendor.example:8080/fileUpload/Upload";
    public static final String EXTRA_UPDATE_VERSION = "extra.EXTRA_UPDATE_VERSION";
	public static final String EXTRA_UPDATE_URL = "extra.EXTRA_UPDATE_URL";
	public static final String EXTRA_IS_FORCE_UPDATE = "extra.EXTRA_IS_FORCE_UPDATE";
	
	/**
	 * Senders and receivers must use these exact strings, so EXTRA_PROGRESS has to be spelled the
	 * same way on both sides.
	 */
	public static final String EXTRA_TOTAL = "total";
	public static final String EXTRA_PROGRESS = "progeerss";
	public static final String EXTRA_TYPE = "type";
	public static final String EXTRA_ID = "id";
	
	public static final int USER_TYPE =0;
}
