/*
 * Builds image addresses from stored relative paths by putting a fixed file-server host in front
 * and adding, removing or swapping a marker before the file extension to get the plain, "_small"
 * or "_original" variant. The methods ending in 2 take an address that is already complete and
 * skip the host prefix. The last two helpers check whether a local path exists and apply a font
 * scale to a context's resources.
 */
package com.garrivik.utils;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;

import java.io.File;

public class AppUtils {
	private static final String ORIGINAL = "_original";
	private static final String SMALL = "_small";
	
	/**
	 * 获取标准完整的图像地址
	 * @param url
	 * @return
	 */
	public static String getStandardImageUrl(String url){
		url="http://files.host.example/"+url;
		// Every "_original" in the string is removed, so "a/b_original.jpg" becomes the host
		// followed by "a/b.jpg".
		return url.replace(ORIGINAL, "");
	}
	/**
	 * 此处传入完整的图像地址
	 * @param url
	 * @return
	 */
	public static String getStandardImageUrl2(String url){
		return url.replace(ORIGINAL, "");
	}
	/**
	 * 获取小图像地址
	 * @param url
	 * @return
	 */
	public static String getSmallImageUrl(String url){
		// The suffix gets a leading dot, for example ".jpg", so the marker can be placed just
		// before the extension.
		String suffix = "."+FileUtils.getFileSuffix(url);
		if(url.contains(ORIGINAL)){
			// An original address maps straight to the small one: "a/b_original.jpg" becomes
			// "a/b_small.jpg" after the host.
			return ("http://files.host.example/"+url).replace(ORIGINAL, SMALL);
		}else{
			// A plain address gets the marker in front of the extension: "a/b.jpg" becomes
			// "a/b_small.jpg" after the host.
			return ("http://files.host.example/"+url).replace(suffix, SMALL+suffix);
		}
	}
	/**
	 * 获取原图地址
	 * @param url
	 * @return
	 */
	public static String getOriginalImageUrl(String url){
		String suffix = "."+FileUtils.getFileSuffix(url);
		if(url.contains(ORIGINAL)){
			return "http://files.host.example/"+url;
		}else{
			// "a/b.jpg" becomes "a/b_original.jpg" after the host; an address that already has the
			// marker is only prefixed.
			return ("http://files.host.example/"+url).replace(suffix, ORIGINAL+suffix);
		}
	}
	/**
	 * 此处传入完整的图像地址
	 * @param url
	 * @return
	 */
	public static String getOriginalImageUrl2(String url){
		String suffix = "."+FileUtils.getFileSuffix(url);
		if(url.contains(ORIGINAL)){
			return url;
		}else{
			return url.replace(suffix, ORIGINAL+suffix);
		}
	}
	
	public static boolean isOriginalUrl(String url){
		return url.contains(ORIGINAL);
	}
	/**
	 * 判断给定地址是否为有效的文件路径
	 * @param path
	 * @return
	 */
	public static boolean isFilePath(String path){
		File file = new File(path);
		// exists() is also true for directories, not only for regular files.
		return file.exists();
	}
	/**
	 * 设置字体缩放比例
	 * @param context
	 * @param fontScale
	 */
	public static void configFontScale(Context context,float fontScale){
		Resources resource = context.getResources();
		Configuration c = resource.getConfiguration();
		c.fontScale = fontScale;
		// The change applies only to this Resources object's configuration, so only resources read
		// from it later see the new scale.
		resource.updateConfiguration(c, resource.getDisplayMetrics());
	}
}
