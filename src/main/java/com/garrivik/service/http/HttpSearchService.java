/*
 * Wraps the SearchService methods. Each public method puts its filters into a JSONObject and hands
 * it, with the method name, to call. call URL-encodes the JSON as the parmJson parameter and
 * returns the response text of HttpUtils.getData unparsed. getProfession and getDepartment send an
 * empty object, which encodes as %7B%7D.
 */
package com.garrivik.service.http;

import com.garrivik.utils.HttpUtils;

import java.net.URLEncoder;

import org.json.JSONObject;

public class HttpSearchService {
	private static final String TAG = "HttpSearchService";
	private static final String HTTP = "http://";
	public static final String SEARCH_SERVICE_METHOD = "/rcserver/rcservice?serviceName=SearchService"
					+ "&method=";
	private static final String PARM_JSON = "&parmJson=";

	/**
	 * This is the only place a search URL is built, so any change to the host, path or encoding
	 * applies to every search method.
	 */
	private static String call(String method, JSONObject jo) throws Exception {
		String url = HTTP + "api.healthapp.example:8080"
				+ SEARCH_SERVICE_METHOD + method
				+ PARM_JSON
				+ URLEncoder.encode(jo.toString(), "UTF-8");
		return HttpUtils.getData(url, "UTF-8");
	}

	//按城市、专业、科室、职称查找医生（空值不限）
	public static String searchDoctor(String city, String profession, String department, String position) throws Exception {
		JSONObject jo = new JSONObject();
		jo.put("city", city);
		jo.put("profession", profession);
		jo.put("dept", department);
		jo.put("position", position);
		return call("searchDoctor", jo);
	}

	//医院列表（按条件过滤，分页）
	public static String findDoctor3(String userId, String condition, String size, String page) throws Exception {
		JSONObject jo = new JSONObject();
		jo.put("user_id", userId);
		jo.put("condition", condition);
		jo.put("size", size);
		jo.put("page", page);
		return call("findDoctor3", jo);
	}

	//按关键字搜索医院和医生（分页）
	public static String findDoctor2(String key, String size, String page) throws Exception {
		JSONObject jo = new JSONObject();
		jo.put("keyword", key);
		jo.put("size", size);
		jo.put("page", page);
		return call("findDoctor2", jo);
	}

	//按关键字查找医院名称（分页）
	public static String findHos(String key, int page, int size) throws Exception {
		JSONObject jo = new JSONObject();
		jo.put("keyword", key);
		jo.put("page", page);
		jo.put("size", size);
		return call("findHos", jo);
	}

	//某医院的医生（分页）
	public static String seearchDocByHospital(String hi_id, String page, String size) throws Exception {
		JSONObject jo = new JSONObject();
		jo.put("hospital_id", hi_id);
		jo.put("page", page);
		jo.put("size", size);
		return call("seearchDocByHospital", jo);
	}

	public static String getProfession() throws Exception {
		return call("getProfession", new JSONObject());
	}

	public static String getDepartment() throws Exception {
		return call("getDepartment", new JSONObject());
	}
}
