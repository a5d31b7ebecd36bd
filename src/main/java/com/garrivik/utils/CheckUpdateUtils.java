/*
 * Reads the installed version code and name of a package through PackageManager. Also fetches the
 * latest release description from a server as a JSON array (decoded as GBK) and maps its first
 * element into a Version.
 */
package com.garrivik.utils;

import android.content.Context;
import android.content.pm.PackageManager;
import android.util.Log;

import com.garrivik.bean.Version;

import org.json.JSONArray;
import org.json.JSONObject;

public class CheckUpdateUtils {
	private final static String TAG = "CheckUpdateUtils";
	
	public static int getVersionCode(Context context,String packageName) {
		// Returns -1 when the package is not installed.
		int verCode = -1;
		try {
			verCode = context.getPackageManager().getPackageInfo(
					packageName, 0).versionCode;
		} catch (PackageManager.NameNotFoundException e) {
			Log.e(TAG, e.getMessage());
		}
		return verCode;
	}
	
	public static String getVersionName(Context context,String packageName) {
		// Returns "" when the package is not installed.
		String verName = "";
		try {
			verName = context.getPackageManager().getPackageInfo(packageName, 0).versionName;
		} catch (PackageManager.NameNotFoundException e) {
			Log.e(TAG, e.getMessage());
		}
		return verName;
	}
	
	public static Version getNewVersion(Context context,String url) {
		Version version = new Version();
		// Returns null with no network, before any request is made.
		if (!NetworkUtils.isNetworkConnected(context))
			return null;
		try {
			String nowVersion = HttpUtils.getData(url, "GBK");
			JSONArray jsonArray = new JSONArray(nowVersion);
			
			// An empty array gives a Version with no fields set rather than null, unlike the
			// failure case below.
			if(jsonArray.length()>0){
				JSONObject jsonObject = jsonArray.getJSONObject(0);
				
				version.setAppName(jsonObject.getString("appName"));
				version.setForce_update(jsonObject.getBoolean("force_update"));
				version.setVersionName(jsonObject.getString("versionName"));
				// The code is read as text and parsed; a non-numeric value throws and the method
				// returns null.
				version.setVersionCode(Integer.parseInt(jsonObject.getString("versionCode")));
				version.setDownloadServer(jsonObject.getString("downloadServer"));
				version.setApkFile(jsonObject.getString("apkFile"));
				version.setVersiondescribed(jsonObject.getString("versiondescribed"));
			}
		} catch (Exception e) {
			// Any network, JSON or number error gives null.
			version = null;
			Log.e(TAG, e.getMessage());
		}
		return version;
	}
}
