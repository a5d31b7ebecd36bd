/*
 * Sends one GET request per PatientService method. Each method puts its arguments into a
 * JSONObject, serializes it, URL-encodes it as UTF-8 and appends it as the parmJson parameter
 * after the method name. HttpUtils.getData fetches that URL, and its raw response text is returned
 * for the caller to parse. The methods share no state and can be called in any order. Each waits
 * on the network, and each passes encoding, JSON and network exceptions up to its caller.
 */
package com.garrivik.service.http;

import com.garrivik.utils.HttpUtils;

import java.net.URLEncoder;

import org.json.JSONObject;

/**
 * 与病人(自检、家族史、咨询、评价、黑名单)相关的网络请求
 */
public class HttpPatientService {
	private static final String TAG = HttpPatientService.class.getSimpleName();
	private static final String HTTP = "http://";
	private static final String PARM_JSON = "&parmJson=";
	/**
	 * The method name follows this prefix directly, so a call reads like
	 * "...&method=addCheck&parmJson=...".
	 */
	public static final String PATIENT_SERVICE_METHOD = "/rcserver/rcservice?serviceName=PatientService&method=";

	/** 添加自检记录(type:0体温,1心率,2血压,3血糖,4血氧,5体重) */
	public static String addCheck(String user_id, int type, String time, String value1, String value2, String unit) throws Exception {
		JSONObject jo = new JSONObject();
		jo.put("user_id", user_id);
		jo.put("type", type);
		jo.put("time", time);
		jo.put("value1", value1);
		jo.put("value2", value2);
		jo.put("unit", unit);
		// URLEncoder turns the JSON into form encoding; for example, {"type":0} becomes
		// %7B%22type%22%3A0%7D. This keeps braces, quotes and spaces (sent as +) intact inside the
		// query string.
		String url = HTTP + "rc.host.example:8080" + PATIENT_SERVICE_METHOD + "addCheck" + PARM_JSON + URLEncoder.encode(jo.toString(), "UTF-8");
		return HttpUtils.getData(url, "UTF-8");
	}

	/** 按类型和时间段查看自检记录 */
	public static String checkByType(String user_id, int type, String start_time, String end_time) throws Exception {
		JSONObject jo = new JSONObject();
		jo.put("user_id", user_id);
		jo.put("type", type);
		jo.put("start_time", start_time);
		jo.put("end_time", end_time);
		String url = HTTP + "rc.host.example:8080" + PATIENT_SERVICE_METHOD + "checkByType" + PARM_JSON + URLEncoder.encode(jo.toString(), "UTF-8");
		return HttpUtils.getData(url, "UTF-8");
	}

	/** 查看家族病史 */
	public static String getFamilyHisById(String user_id) throws Exception {
		JSONObject jo = new JSONObject();
		jo.put("user_id", user_id);
		String url = HTTP + "rc.host.example:8080" + PATIENT_SERVICE_METHOD + "getFamilyHisById" + PARM_JSON + URLEncoder.encode(jo.toString(), "UTF-8");
		return HttpUtils.getData(url, "UTF-8");
	}

	/** 修改家族病史(0无,1一代,2二代,3都有) */
	public static String updateFamilyHis(String user_id, int DM, int CHD, int EH, int LH, int CVA, int otherState, String otherName) throws Exception {
		JSONObject jo = new JSONObject();
		jo.put("user_id", user_id);
		jo.put("DM", DM);
		jo.put("CHD", CHD);
		jo.put("EH", EH);
		jo.put("LH", LH);
		jo.put("CVA", CVA);
		jo.put("otherMessage", otherState);
		jo.put("other", otherName);
		String url = HTTP + "rc.host.example:8080" + PATIENT_SERVICE_METHOD + "updateFamilyHis" + PARM_JSON + URLEncoder.encode(jo.toString(), "UTF-8");
		return HttpUtils.getData(url, "UTF-8");
	}

	/** 查看黑名单 */
	public static String getBlackList(String user_id, String size, String page) throws Exception {
		JSONObject jo = new JSONObject();
		jo.put("user_id", user_id);
		jo.put("size", size);
		jo.put("page", page);
		String url = HTTP + "rc.host.example:8080" + PATIENT_SERVICE_METHOD + "getBlackList" + PARM_JSON + URLEncoder.encode(jo.toString(), "UTF-8");
		return HttpUtils.getData(url, "UTF-8");
	}

	/** 删除黑名单中的一条 */
	public static String detBlackList(String id) throws Exception {
		JSONObject jo = new JSONObject();
		jo.put("id", id);
		String url = HTTP + "rc.host.example:8080" + PATIENT_SERVICE_METHOD + "detBlackList" + PARM_JSON + URLEncoder.encode(jo.toString(), "UTF-8");
		return HttpUtils.getData(url, "UTF-8");
	}

	/** 获取待抢答的免费咨询 */
	public static String getFreeConsult_ys(String size, String page, String d_id) throws Exception {
		JSONObject jo = new JSONObject();
		jo.put("d_id", d_id);
		jo.put("size", size);
		jo.put("page", page);
		String url = HTTP + "rc.host.example:8080" + PATIENT_SERVICE_METHOD + "getFreeConsult_ys" + PARM_JSON + URLEncoder.encode(jo.toString(), "UTF-8");
		return HttpUtils.getData(url, "UTF-8");
	}

	/** 医生抢答免费咨询 */
	public static String addAnswer(String d_id, String fc_id) throws Exception {
		JSONObject jo = new JSONObject();
		jo.put("d_id", d_id);
		jo.put("fc_id", fc_id);
		String url = HTTP + "rc.host.example:8080" + PATIENT_SERVICE_METHOD + "addAnswer" + PARM_JSON + URLEncoder.encode(jo.toString(), "UTF-8");
		return HttpUtils.getData(url, "UTF-8");
	}

	/** 根据id获取免费咨询 */
	public static String getFreeConsultById(String user_id, String fc_id, String size, String page) throws Exception {
		JSONObject jo = new JSONObject();
		jo.put("user_id", user_id);
		jo.put("fc_id", fc_id);
		jo.put("size", size);
		jo.put("page", page);
		String url = HTTP + "rc.host.example:8080" + PATIENT_SERVICE_METHOD + "getFreeConsultById" + PARM_JSON + URLEncoder.encode(jo.toString(), "UTF-8");
		return HttpUtils.getData(url, "UTF-8");
	}

	/** 医生回答过的咨询 */
	public static String myReply(String d_id, String size, String page) throws Exception {
		JSONObject jo = new JSONObject();
		jo.put("d_id", d_id);
		jo.put("size", size);
		jo.put("page", page);
		String url = HTTP + "rc.host.example:8080" + PATIENT_SERVICE_METHOD + "myReply" + PARM_JSON + URLEncoder.encode(jo.toString(), "UTF-8");
		return HttpUtils.getData(url, "UTF-8");
	}

	/** 预约会诊 */
	public static String addConsultation(String user_id, String patient_id, String content, String time, String group_id, String mobile) throws Exception {
		JSONObject jo = new JSONObject();
		jo.put("user_id", user_id);
		jo.put("patient_id", patient_id);
		jo.put("content", content);
		jo.put("time", time);
		jo.put("group_id", group_id);
		jo.put("mobile", mobile);
		String url = HTTP + "rc.host.example:8080" + PATIENT_SERVICE_METHOD + "addConsultation" + PARM_JSON + URLEncoder.encode(jo.toString(), "UTF-8");
		return HttpUtils.getData(url, "UTF-8");
	}

	/** 查看病人对某次咨询的评价 */
	public static String getCommentById(String fc_id) throws Exception {
		JSONObject jo = new JSONObject();
		jo.put("fc_id", fc_id);
		String url = HTTP + "rc.host.example:8080" + PATIENT_SERVICE_METHOD + "getCommentById" + PARM_JSON + URLEncoder.encode(jo.toString(), "UTF-8");
		return HttpUtils.getData(url, "UTF-8");
	}

	/** 查看对某用户的全部评价 */
	public static String getCommentById2(String user_id) throws Exception {
		JSONObject jo = new JSONObject();
		jo.put("user_id", user_id);
		String url = HTTP + "rc.host.example:8080" + PATIENT_SERVICE_METHOD + "getCommentById2" + PARM_JSON + URLEncoder.encode(jo.toString(), "UTF-8");
		return HttpUtils.getData(url, "UTF-8");
	}
}
