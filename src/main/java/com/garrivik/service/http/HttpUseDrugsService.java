/*
 * Wraps the UseDrugsService methods. Each builds a JSONObject of ids and names and passes it, with
 * the method name, to call. call URL-encodes the JSON as the parmJson parameter and returns the
 * raw response text of HttpUtils.getData. saveUseDrugs is the only method that sends a nested
 * array.
 */
package com.garrivik.service.http;

import com.garrivik.bean.Drugs;
import com.garrivik.utils.HttpUtils;

import java.net.URLEncoder;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class HttpUseDrugsService {
	private static final String TAG = "HttpUseDrugsService";
	private static final String HTTP = "http://";
	public static final String USE_DRUGS_SERVICE_METHOD = "/rcserver/rcservice?serviceName=UseDrugsService"
					+ "&method=";
	private static final String PARM_JSON = "&parmJson=";

	/**
	 * This is the only place these URLs are built, so a host, path or encoding change here covers
	 * every method in the class.
	 */
	private static String call(String method, JSONObject jo) throws Exception {
		String url = HTTP + "api.healthapp.example:8080"
				+ USE_DRUGS_SERVICE_METHOD + method
				+ PARM_JSON
				+ URLEncoder.encode(jo.toString(), "UTF-8");
		return HttpUtils.getData(url, "UTF-8");
	}

	//医生的所有处方
	public static String findAllPre(String userId) throws Exception {
		JSONObject jo = new JSONObject();
		jo.put("user_id", userId);
		return call("findAllPre", jo);
	}

	//一个处方的详情
	public static String findPre(String userId, String pre_id) throws Exception {
		JSONObject jo = new JSONObject();
		jo.put("user_id", userId);
		jo.put("pre_id", pre_id);
		return call("findPre", jo);
	}

	//医生的常用药
	public static String findCommonDrugs(String userId) throws Exception {
		JSONObject jo = new JSONObject();
		jo.put("user_id", userId);
		return call("findCommonDrugs", jo);
	}

	//保存处方（pre_id为0时新建名为name的处方），药品同时记入常用药
	public static String saveUseDrugs(String name, String userId, List<Drugs> list, int pre_id) throws Exception {
		JSONObject jo = new JSONObject();
		jo.put("name", name);
		jo.put("user_id", userId);
		jo.put("pre_id", pre_id);
		JSONArray ja = new JSONArray();
		for (Drugs d : list) {
			JSONObject temp = new JSONObject();
			temp.put("precom_name", d.getName());
			temp.put("precom_deosage", d.getDosage());
			ja.put(temp);
		}
		jo.put("precom_nameList", ja);
		return call("saveUseDrugs", jo);
	}

	//删除处方
	public static String delPre(String pre_id) throws Exception {
		JSONObject jo = new JSONObject();
		jo.put("pre_id", pre_id);
		return call("delPre", jo);
	}

	//删除常用药
	public static String delCommonDrugs(String id) throws Exception {
		JSONObject jo = new JSONObject();
		jo.put("id", id);
		return call("delCommonDrugs", jo);
	}

	//检查处方名是否已存在
	public static String checkName(String userId, String name) throws Exception {
		JSONObject jo = new JSONObject();
		jo.put("user_id", userId);
		jo.put("name", name);
		return call("checkName", jo);
	}
}
