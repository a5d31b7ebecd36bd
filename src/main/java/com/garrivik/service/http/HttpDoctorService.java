/*
 * Wraps the doctor-side remote service as a set of static request methods, each returning the
 * server's raw reply text. Every method puts its arguments into a JSONObject, serialises and
 * URL-encodes that object, and appends it as the parmJson query value after the fixed host,
 * DOCTOR_SERVICE_METHOD and a server method name. The finished URL goes to HttpUtils.getData with
 * UTF-8, and the string it returns is handed back unparsed for the caller to read. Only
 * getBrDetail and getYsDetail check TestData.TEST_DATA and can return a built-in reply instead.
 * Many update and detail methods have a twin whose server method name ends in _temp and which
 * sends the same keys.
 */
package com.garrivik.service.http;

import com.garrivik.bean.Attachment;
import com.garrivik.test.TestData;
import com.garrivik.utils.HttpUtils;

import java.net.URLEncoder;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * All members are static and the only fields are constants, so no state carries over between calls
 * and the methods can be called in any order.
 */
public class HttpDoctorService {
	private static final String TAG = HttpDoctorService.class.getSimpleName();
	// 调用的网络接口使用http协议;
	private static final String HTTP = "http://";
	// 调用的网络接口传递的参数的名称;
	private static final String PARM_JSON = "&parmJson=";
	// 医生服务接口的路径前缀,后接方法名;
	public static final String DOCTOR_SERVICE_METHOD = "/rcserver/rcservice?serviceName=DoctorService&method=";
	
	/**
	 * 函数名称:getBrDetail;
	 * 函数功能:获取病人详情;
	 * 输入参数:String userId,String brId;
	 * 返回值:brDetailData;
	 * */
	public static String getBrDetail(String userId, String brId) throws Exception {
		// Sends user_id and patient_id to the patientDetail method. Unlike most methods here, it
		// can skip the network and answer from a built-in string when TestData.TEST_DATA is set.
		String brDetailData = null;
		StringBuilder url = new StringBuilder();
		JSONObject parmJson = new JSONObject();
		String parmJsonEncode = null;
		/* 请求参数; */
		parmJson.put("user_id", userId);
		// org.json drops a key when its value is null, so a null brId leaves patient_id out of the
		// request instead of sending a JSON null. The same holds for every nullable String
		// argument in this class.
		parmJson.put("patient_id", brId);
		// Encoding is needed because the JSON is placed directly into a query string, where
		// braces, quotes and colons would otherwise be read as URL syntax. For example,
		// {"user_id":"5"} becomes %7B%22user_id%22%3A%225%22%7D.
		parmJsonEncode = URLEncoder.encode(parmJson.toString(), "UTF-8");
		/* 拼接url; */
		url.append(HTTP).append("rc.host.example:8080").append(DOCTOR_SERVICE_METHOD).append("patientDetail").append(PARM_JSON).append(parmJsonEncode);
		/* 进行返回数据的处理; */
		if (TestData.TEST_DATA) {
			// In test mode this literal is returned and no request is made. Callers receive it in
			// place of a server reply, so any edit must keep it valid JSON with the fields under
			// result.patientDetail.
			brDetailData = "{\"code\":2,\"result\":{\"patientDetail\":{ \"address\":\"\",\"blood_type\":\"O\",\"age\":\"26\",\"sex\":\"1\",\"imgurl\":\"\"}}}";
		} else {
			/* 从网络获取数据; */
			brDetailData = HttpUtils.getData(url.toString(), "UTF-8");
		}
		// Any exception from JSON building, encoding or the request is declared through throws
		// Exception and is not caught, so it reaches the caller.
		return brDetailData;
	}
	/**
	 * 函数名称:getYsDetail;
	 * 函数功能:获取医生详情;
	 * 输入参数:String ysId;
	 * 返回值:ysDetailData;
	 * */
	public static String getYsDetail(String ysId) throws Exception {
		// The single ysId argument is sent under the key user_id to the doctorDetail method. This
		// method has the same test-mode switch as getBrDetail.
		String ysDetailData = null;
		StringBuilder url = new StringBuilder();
		JSONObject parmJson = new JSONObject();
		String parmJsonEncode = null;
		/* 请求参数; */
		parmJson.put("user_id", ysId);
		parmJsonEncode = URLEncoder.encode(parmJson.toString(), "UTF-8");
		/* 拼接url; */
		url.append(HTTP).append("rc.host.example:8080").append(DOCTOR_SERVICE_METHOD).append("doctorDetail").append(PARM_JSON).append(parmJsonEncode);
		/* 进行返回数据的处理; */
		if (TestData.TEST_DATA) {
			// The built-in doctor reply nests its fields under result.doctorDetail. Most of its
			// fields are empty strings, so screens fed from it show blanks rather than failing on
			// missing keys.
			ysDetailData = "{\"code\":2,\"result\":{\"doctorDetail\":{ \"workplace\":\"\",\"age\":\"26\",\"sex\":\"1\",\"dept\":\"\",\"imgurl\":\"\",\"information\":\"\",\"position\":\"\",\"profession\":\"\"}}}";
		} else {
			/* 从网络获取数据; */
			ysDetailData = HttpUtils.getData(url.toString(), "UTF-8");
		}
		// In test mode this is the literal above; otherwise it is whatever getData returned.
		return ysDetailData;
	}
	/**
	 * 函数名称:addPerformance;
	 * 函数功能:发表动态;
	 * 输入参数:String writeId　撰写者的id;
	 *     String targetId　目标用户的id;
	 *     String content　内容;
	 *     String time　时间;
	 *     ArrayList<Attachment> attachments　附件信息;
	 * 返回值:data;
	 * */
	public static String addPerformance(String writeId, String targetId, String content, String time,
			ArrayList<Attachment> attachments) throws Exception {
		// The target user is sent as user_id and the author as writer_id. Both are Strings, so
		// swapping the first two arguments still compiles and posts under the wrong user without
		// any error here.
		String data = null;
		StringBuilder url = new StringBuilder();
		JSONObject parmJson = new JSONObject();
		// jobj is reassigned to a fresh object on each loop pass and is only a holder for the
		// entry being built.
		JSONObject jobj = null;
		JSONArray jarr = new JSONArray();
		Attachment temp = null;
		String parmJsonEncode = null;
		/* 请求参数; */
		parmJson.put("user_id", targetId);
		parmJson.put("writer_id", writeId);
		parmJson.put("content", content);
		parmJson.put("d_time", time);
		/* 拼接files部分; */
		for (int i = 0; i < attachments.size(); i++) {
			// attachments must not be null, because size() would throw a NullPointerException
			// before any request is made. An empty list is accepted and sends "files":[].
			temp = attachments.get(i);
			// A new JSONObject is needed for every attachment. Reusing one object would put the
			// same instance into the array repeatedly, so every entry would show the last
			// attachment's values.
			jobj = new JSONObject();
			// Each entry carries four keys: type, url, file_name and size. The attachment's name
			// is sent as file_name.
			jobj.put("type", temp.getType());
			jobj.put("url", temp.getUrl());
			jobj.put("file_name", temp.getName());
			jobj.put("size", temp.getSize());
			// Entries are appended in list order, so the array keeps the caller's attachment
			// order.
			jarr.put(jobj);
		}
		// The files key is always present, holding an empty array when there are no attachments.
		parmJson.put("files", jarr);
		parmJsonEncode = URLEncoder.encode(parmJson.toString(), "UTF-8");
		/* 拼接url; */
		url.append(HTTP).append("rc.host.example:8080").append(DOCTOR_SERVICE_METHOD).append("addPer").append(PARM_JSON).append(parmJsonEncode);
		/* 从网络获取数据; */
		data = HttpUtils.getData(url.toString(), "UTF-8");
		// This method has no test-mode branch, so it always goes to the network even when
		// TestData.TEST_DATA is set.
		return data;
	}
	/**
	 * 函数名称:findPerformance;
	 * 函数功能:查看动态;
	 * 输入参数:String userId　用户的id;
	 *     String page　当前的页数;
	 *     String size　每页的限制数;
	 * 返回值:data;
	 * */
	public static String findPerformance(String userId, String page, String size) throws Exception {
		// Fetches one page of posts for a user from the findPer method.
		String data = null;
		StringBuilder url = new StringBuilder();
		JSONObject parmJson = new JSONObject();
		String parmJsonEncode = null;
		/* 拼接参数; */
		parmJson.put("user_id", userId);
		// page and size are Strings, so they are sent as JSON strings; for example, page "1" is
		// serialised as "page":"1" and not as a number.
		parmJson.put("page", page);
		parmJson.put("size", size);
		// The request never holds more than three keys, so the encoded URL stays short whatever
		// the page size.
		parmJsonEncode = URLEncoder.encode(parmJson.toString(), "UTF-8");
		/* 拼接url; */
		url.append(HTTP).append("rc.host.example:8080").append(DOCTOR_SERVICE_METHOD).append("findPer").append(PARM_JSON).append(parmJsonEncode);
		/* 从网络获取数据; */
		data = HttpUtils.getData(url.toString(), "UTF-8");
		return data;
	}
	/**
	 * 函数名称:deletePerformance;
	 * 函数功能:删除动态;
	 * 输入参数:String id　动态的id;
	 * 返回值:data;
	 * */
	public static String deletePerformance(String id) throws Exception {
		// Deletes a post by sending only its id to delPer. deleteComment builds the identical body
		// but targets delPerReport, so the method called decides which kind of record the id
		// refers to.
		String data = null;
		StringBuilder url = new StringBuilder();
		JSONObject parmJson = new JSONObject();
		String parmJsonEncode = null;
		/* 拼接参数; */
		parmJson.put("id", id);
		parmJsonEncode = URLEncoder.encode(parmJson.toString(), "UTF-8");
		/* 拼接url; */
		url.append(HTTP).append("rc.host.example:8080").append(DOCTOR_SERVICE_METHOD).append("delPer").append(PARM_JSON).append(parmJsonEncode);
		/* 从网络获取数据; */
		data = HttpUtils.getData(url.toString(), "UTF-8");
		return data;
	}
	/**
	 * 函数名称:addComment;
	 * 函数功能:添加评论或回复;
	 * 输入参数:String case_id　动态的id;
	 *     String writer_id　撰写者的id;
	 *     String time　时间;
	 *     String content　内容;
	 * 返回值:data;
	 * */
	public static String addComment(String case_id, String writer_id, String time, String content) throws Exception {
		// The case_id argument is sent as per_id, linking the comment to a post. The time argument
		// goes under d_time, the same key addPerformance uses.
		String data = null;
		StringBuilder url = new StringBuilder();
		JSONObject parmJson = new JSONObject();
		String parmJsonEncode = null;
		/* 拼装参数; */
		parmJson.put("per_id", case_id);
		parmJson.put("writer_id", writer_id);
		parmJson.put("d_time", time);
		parmJson.put("content", content);
		parmJsonEncode = URLEncoder.encode(parmJson.toString(), "UTF-8");
		/* 拼接url; */
		url.append(HTTP).append("rc.host.example:8080").append(DOCTOR_SERVICE_METHOD).append("addPerReport").append(PARM_JSON).append(parmJsonEncode);
		/* 从网络获取数据; */
		data = HttpUtils.getData(url.toString(), "UTF-8");
		return data;
	}
	/**
	 * 函数名称:deleteComment;
	 * 函数功能:删除评论或回复;
	 * 输入参数:String id　评论或回复的id;
	 * 返回值:data;
	 * */
	public static String deleteComment(String id) throws Exception {
		// Sends only id to delPerReport. A post id passed here would be aimed at the comment
		// endpoint rather than the post endpoint.
		String data = null;
		StringBuilder url = new StringBuilder();
		JSONObject parmJson = new JSONObject();
		String parmJsonEncode = null;
		/* 拼装参数; */
		parmJson.put("id", id);
		parmJsonEncode = URLEncoder.encode(parmJson.toString(), "UTF-8");
		/* 拼接url; */
		url.append(HTTP).append("rc.host.example:8080").append(DOCTOR_SERVICE_METHOD).append("delPerReport").append(PARM_JSON).append(parmJsonEncode);
		/* 从网络获取数据; */
		data = HttpUtils.getData(url.toString(), "UTF-8");
		return data;
	}
	/**
	 * 函数名称:getComment;
	 * 函数功能:获取评论列表;
	 * 输入参数:String case_id　动态的id;
	 *     String page　当前页;
	 *     String size　每页限制数;
	 * 返回值:data;
	 * */
	public static String getComment(String case_id, String page, String size) throws Exception {
		// Lists the comments of one post, with the same page and size paging as findPerformance
		// but keyed by per_id.
		String data = null;
		StringBuilder url = new StringBuilder();
		JSONObject parmJson = new JSONObject();
		String parmJsonEncode = null;
		/* 拼装参数; */
		parmJson.put("per_id", case_id);
		parmJson.put("page", page);
		parmJson.put("size", size);
		// As in findPerformance, page and size are sent as JSON strings, not numbers.
		parmJsonEncode = URLEncoder.encode(parmJson.toString(), "UTF-8");
		/* 拼接url; */
		url.append(HTTP).append("rc.host.example:8080").append(DOCTOR_SERVICE_METHOD).append("getAllPerReport").append(PARM_JSON).append(parmJsonEncode);
		/* 从网络获取数据; */
		data = HttpUtils.getData(url.toString(), "UTF-8");
		return data;
	}

	/**
	 * 函数名称:updateAddress;
	 * 函数功能:修改个人资料中的地址信息;
	 * 输入参数:String user_id　用户id
	 *         String newProcince 资料中的省级;
	 *         String newCity 资料中的市级;
	 * 返回值:data;
	 * */
	public static String updateAddress(String user_id, String newProcince, String newCity) throws Exception {
		// The JSON keys here are literal wire names. newProcince must be sent exactly as written,
		// and updateAddress_temp sends the same spelling.
		String data = null;
		StringBuilder url = new StringBuilder();
		JSONObject parmJson = new JSONObject();
		String parmJsonEncode = null;
		/* 拼装参数; */
		parmJson.put("user_id", user_id);
		// Changing this key string changes what the server receives, so it has to stay in step
		// with the server side.
		parmJson.put("newProcince", newProcince);
		parmJson.put("newCity", newCity);
		parmJsonEncode = URLEncoder.encode(parmJson.toString(), "UTF-8");
		/* 拼接url; */
		url.append(HTTP).append("rc.host.example:8080").append(DOCTOR_SERVICE_METHOD).append("updateAddress").append(PARM_JSON).append(parmJsonEncode);
		/* 从网络获取数据; */
		data = HttpUtils.getData(url.toString(), "UTF-8");
		return data;
	}
	/**
	 * 函数名称:updateDepartment;
	 * 函数功能:更新个人资料中的科室和职业信息;
	 * 输入参数:String user_id　用户id;
	 *         String newDepartment　新的科室数据;
	 *         String newProfession　新的职业数据;
	 * 返回值:data;
	 * */
	public static String updateDepartment(String user_id, String newDepartment, String newProfession) throws Exception {
		// The parameter newDepartment is sent under the key newDept to updateDept. The
		// newProfession key is also used by updateProfessionalField, which sends it to a different
		// method.
		String data = null;
		StringBuilder url = new StringBuilder();
		JSONObject parmJson = new JSONObject();
		String parmJsonEncode = null;
		/* 拼装参数; */
		parmJson.put("user_id", user_id);
		// newDept is the wire name; the longer Java parameter name does not appear in the request.
		parmJson.put("newDept", newDepartment);
		parmJson.put("newProfession", newProfession);
		parmJsonEncode = URLEncoder.encode(parmJson.toString(), "UTF-8");
		/* 拼接url; */
		url.append(HTTP).append("rc.host.example:8080").append(DOCTOR_SERVICE_METHOD).append("updateDept").append(PARM_JSON).append(parmJsonEncode);
		/* 从网络获取数据; */
		data = HttpUtils.getData(url.toString(), "UTF-8");
		return data;
	}
	/**
	 * 函数名称:updatePosition;
	 * 函数功能:更新个人资料中的职位信息;
	 * 输入参数:String user_id，String newPosition;
	 * 返回值:data;
	 * */
	public static String updatePosition(String user_id, String newPosition) throws Exception {
		// Sends user_id and newPosition to updatePosition; updatePosition_temp builds the
		// identical body.
		String data = null;
		StringBuilder url = new StringBuilder();
		JSONObject parmJson = new JSONObject();
		String parmJsonEncode = null;
		/* 拼装参数; */
		parmJson.put("user_id", user_id);
		parmJson.put("newPosition", newPosition);
		parmJsonEncode = URLEncoder.encode(parmJson.toString(), "UTF-8");
		/* 拼接url; */
		url.append(HTTP).append("rc.host.example:8080").append(DOCTOR_SERVICE_METHOD).append("updatePosition").append(PARM_JSON).append(parmJsonEncode);
		/* 从网络获取数据; */
		data = HttpUtils.getData(url.toString(), "UTF-8");
		return data;
	}
	/**
	 * 函数名称:updateWorkplace;
	 * 函数功能:更新个人资料中的工作地点;
	 * 输入参数:String user_id　用户id;
	 *         String newWorkplace　新的工作地点;
	 * 返回值:data;
	 * */
	public static String updateWorkplace(String user_id, String newWorkplace) throws Exception {
		// Sends user_id and newWorkplace to updateWorkplace.
		String data = null;
		StringBuilder url = new StringBuilder();
		JSONObject parmJson = new JSONObject();
		String parmJsonEncode = null;
		/* 拼装参数; */
		parmJson.put("user_id", user_id);
		parmJson.put("newWorkplace", newWorkplace);
		parmJsonEncode = URLEncoder.encode(parmJson.toString(), "UTF-8");
		/* 拼接url; */
		url.append(HTTP).append("rc.host.example:8080").append(DOCTOR_SERVICE_METHOD).append("updateWorkplace").append(PARM_JSON).append(parmJsonEncode);
		/* 从网络获取数据; */
		data = HttpUtils.getData(url.toString(), "UTF-8");
		return data;
	}
	/**
	 * 函数名称:updatePersonalInfo;
	 * 函数功能:更新个人资料中的个人信息;
	 * 输入参数:String user_id　用户id;
	 *         String info　个人信息数据;
	 * 返回值:data;
	 * */
	public static String updatePersonalInfo(String user_id, String info) throws Exception {
		// The info argument is sent as newInformation to the updateInformation method, so the Java
		// method name and the server method name differ.
		String data = null;
		StringBuilder url = new StringBuilder();
		JSONObject parmJson = new JSONObject();
		String parmJsonEncode = null;
		/* 拼装参数; */
		parmJson.put("user_id", user_id);
		parmJson.put("newInformation", info);
		parmJsonEncode = URLEncoder.encode(parmJson.toString(), "UTF-8");
		/* 拼接url; */
		url.append(HTTP).append("rc.host.example:8080").append(DOCTOR_SERVICE_METHOD).append("updateInformation").append(PARM_JSON).append(parmJsonEncode);
		/* 从网络获取数据; */
		data = HttpUtils.getData(url.toString(), "UTF-8");
		return data;
	}
	/**
	 * 函数名称:updateProfessionalField;
	 * 函数功能:更新个人资料中的专业领域;
	 * 输入参数:String user_id　用户id;
	 *         String field　专业领域数据;
	 * 返回值:data;
	 * */
	public static String updateProfessionalField(String user_id, String field) throws Exception {
		// The field argument is sent under newProfession to updateProfession. This key is the same
		// one updateDepartment sends, but to a different server method.
		String data = null;
		StringBuilder url = new StringBuilder();
		JSONObject parmJson = new JSONObject();
		String parmJsonEncode = null;
		/* 拼装参数; */
		parmJson.put("user_id", user_id);
		parmJson.put("newProfession", field);
		parmJsonEncode = URLEncoder.encode(parmJson.toString(), "UTF-8");
		/* 拼接url; */
		url.append(HTTP).append("rc.host.example:8080").append(DOCTOR_SERVICE_METHOD).append("updateProfession").append(PARM_JSON).append(parmJsonEncode);
		/* 从网络获取数据; */
		data = HttpUtils.getData(url.toString(), "UTF-8");
		return data;
	}
	/**
	 * 函数名称:updateServiceContent;
	 * 函数功能:更新个人资料中的服务内容;
	 * 输入参数:String user_id　用户id;
	 *         String service　服务内容数据;
	 * 返回值:data;
	 * */
	public static String updateServiceContent(String user_id, String service) throws Exception {
		// The service argument is sent as newContent to updateServiceCon.
		String data = null;
		StringBuilder url = new StringBuilder();
		JSONObject parmJson = new JSONObject();
		String parmJsonEncode = null;
		/* 拼装参数; */
		parmJson.put("user_id", user_id);
		parmJson.put("newContent", service);
		parmJsonEncode = URLEncoder.encode(parmJson.toString(), "UTF-8");
		/* 拼接url; */
		url.append(HTTP).append("rc.host.example:8080").append(DOCTOR_SERVICE_METHOD).append("updateServiceCon").append(PARM_JSON).append(parmJsonEncode);
		/* 从网络获取数据; */
		data = HttpUtils.getData(url.toString(), "UTF-8");
		return data;
	}
	
	/**
	 * 函数名称:updateServiceSet;
	 * 函数功能:更新个人资料中的服务套餐;
	 * 输入参数:String user_id　用户id;
	 *         String vip0　新的vip0套餐数据值;
	 *         String vip1　新的vip1套餐数据值;
	 *         String vip2　新的vip2套餐数据值;
	 *         String vip3　新的vip3套餐数据值;
	 *         String vip4　新的vip4套餐数据值;
	 *         String vip5　新的vip5套餐数据值;
	 * 返回值:data;
	 * */
	public static String updateServiceSet(String user_id, String vip0, String vip1, String vip2, String vip3,
			String vip4, String vip5) throws Exception {
		// Sends all six package prices in one request to updateServicePrice.
		String data = null;
		StringBuilder url = new StringBuilder();
		JSONObject parmJson = new JSONObject();
		String parmJsonEncode = null;
		/* 拼装参数; */
		parmJson.put("user_id", user_id);
		// The vip arguments map by position: vip0 to newDayPrice, vip1 to newWeekPrice, vip2 to
		// newMonthPrice, vip3 to newHalfYearPrice, vip4 to newYearPrice and vip5 to newAddPrice.
		// All are Strings, so passing them out of order moves prices between keys without a
		// compile error.
		parmJson.put("newDayPrice", vip0);
		parmJson.put("newWeekPrice", vip1);
		parmJson.put("newMonthPrice", vip2);
		parmJson.put("newHalfYearPrice", vip3);
		parmJson.put("newYearPrice", vip4);
		// A null price removes its key from the body, so that price is absent from the request
		// rather than sent empty.
		parmJson.put("newAddPrice", vip5);
		parmJsonEncode = URLEncoder.encode(parmJson.toString(), "UTF-8");
		/* 拼接url; */
		url.append(HTTP).append("rc.host.example:8080").append(DOCTOR_SERVICE_METHOD).append("updateServicePrice").append(PARM_JSON)
				.append(parmJsonEncode);
		/* 从网络获取数据; */
		data = HttpUtils.getData(url.toString(), "UTF-8");
		return data;
	}
	
	/**
	 * 函数名称:getBrList;
	 * 函数功能:获取VIP病人列表;
	 * 输入参数:String user_id 用户id
	 * 返回值:data;
	 * */
	public static String getBrList(String user_id) throws Exception {
		// Asks the vipPatient method for the VIP patient list using only user_id.
		String data = null;
		StringBuilder url = new StringBuilder();
		JSONObject parmJson = new JSONObject();
		String parmJsonEncode = null;
		/* 拼装参数; */
		parmJson.put("user_id", user_id);
		parmJsonEncode = URLEncoder.encode(parmJson.toString(), "UTF-8");
		/* 拼接url; */
		url.append(HTTP).append("rc.host.example:8080").append(DOCTOR_SERVICE_METHOD).append("vipPatient").append(PARM_JSON).append(parmJsonEncode);
		/* 从网络获取数据; */
		data = HttpUtils.getData(url.toString(), "UTF-8");
		return data;
	}
	/**
	 * 函数名称:getBrStatistics;
	 * 函数功能:统计病人的数量;
	 * 输入参数: String user_id;
	 * 返回值:data;
	 * */
	public static String getBrStatistics(String user_id) throws Exception {
		// Sends only user_id to the countPatient method. Any counting is done by the server, and
		// the reply is returned as text.
		String data = null;
		StringBuilder url = new StringBuilder();
		JSONObject parmJson = new JSONObject();
		String parmJsonEncode = null;
		/* 拼装参数; */
		parmJson.put("user_id", user_id);
		parmJsonEncode = URLEncoder.encode(parmJson.toString(), "UTF-8");
		/* 拼接url; */
		url.append(HTTP).append("rc.host.example:8080").append(DOCTOR_SERVICE_METHOD).append("countPatient").append(PARM_JSON).append(parmJsonEncode);
		/* 从网络获取数据; */
		data = HttpUtils.getData(url.toString(), "UTF-8");
		return data;
	}
	
	/**
	 * 函数名称:getHistoryBrList;
	 * 函数功能:获取历史VIP病人列表;
	 * 输入参数:String user_id 用户id
	 * 返回值:data;
	 * */
	public static String getHistoryBrList(String user_id) throws Exception {
		// Same body as getBrList, but sent to vipHisPatient for the historical list.
		String data = null;
		StringBuilder url = new StringBuilder();
		JSONObject parmJson = new JSONObject();
		String parmJsonEncode = null;
		/* 拼装参数; */
		parmJson.put("user_id", user_id);
		parmJsonEncode = URLEncoder.encode(parmJson.toString(), "UTF-8");
		/* 拼接url; */
		url.append(HTTP).append("rc.host.example:8080").append(DOCTOR_SERVICE_METHOD).append("vipHisPatient").append(PARM_JSON)
				.append(parmJsonEncode);
		/* 从网络获取数据; */
		data = HttpUtils.getData(url.toString(), "UTF-8");
		return data;
	}
	/**
	 * 函数名称:updateHabits;
	 * 函数功能:更新作息时间的某个值;
	 * 入口参数:String user_id　用户的id
	 *          String key 作息时间的字段名称
	 *          String value 作息时间的新值
	 * 返回值:data;
	 * */
	public static String updateHabits(String user_id, String key, String value) throws Exception {
		// One endpoint handles any rest-schedule field. The field name goes in arg and its new
		// value in newArgValue, so key is passed through as given and is not checked against known
		// names here.
		String data = null;
		StringBuilder url = new StringBuilder();
		JSONObject parmJson = new JSONObject();
		String parmJsonEncode = null;
		/* 拼装参数; */
		parmJson.put("user_id", user_id);
		// For example, key "sleep" with value "22:00" gives {"user_id":..., "arg":"sleep",
		// "newArgValue":"22:00"}.
		parmJson.put("arg", key);
		parmJson.put("newArgValue", value);
		parmJsonEncode = URLEncoder.encode(parmJson.toString(), "UTF-8");
		/* 拼接url; */
		url.append(HTTP).append("rc.host.example:8080").append(DOCTOR_SERVICE_METHOD).append("updateRest").append(PARM_JSON).append(parmJsonEncode);
		/* 从网络获取数据; */
		data = HttpUtils.getData(url.toString(), "UTF-8");
		return data;
	}
	/**
	 * 函数名称:getHabits;
	 * 函数功能:获取作息时间数据;
	 * 入口参数:String user_id　用户的id
	 * 返回值:data;
	 * */
	public static String getHabits(String user_id) throws Exception {
		// Reads the rest-schedule data from findRest with only user_id.
		String data = null;
		StringBuilder url = new StringBuilder();
		JSONObject parmJson = new JSONObject();
		String parmJsonEncode = null;
		/* 拼装参数; */
		parmJson.put("user_id", user_id);
		parmJsonEncode = URLEncoder.encode(parmJson.toString(), "UTF-8");
		/* 拼接url; */
		url.append(HTTP).append("rc.host.example:8080").append(DOCTOR_SERVICE_METHOD).append("findRest").append(PARM_JSON).append(parmJsonEncode);
		/* 从网络获取数据; */
		data = HttpUtils.getData(url.toString(), "UTF-8");
		return data;
	}
	/**
	 * 函数名称:addLinkMan;
	 * 函数功能:添加联系人;
	 * 输入参数:String userId　用户的id;
	 * 　　　　　String targetId　目标的id;
	 * 返回值:data;
	 * */
	public static String addLinkMan(String userId, String targetId) throws Exception {
		// The second id is sent as contact_id and is not checked to differ from userId.
		String data = null;
		StringBuilder url = new StringBuilder();
		JSONObject parmJson = new JSONObject();
		String parmJsonEncode = null;
		/* 拼装参数; */
		parmJson.put("user_id", userId);
		parmJson.put("contact_id", targetId);
		parmJsonEncode = URLEncoder.encode(parmJson.toString(), "UTF-8");
		/* 拼接url; */
		url.append(HTTP).append("rc.host.example:8080").append(DOCTOR_SERVICE_METHOD).append("addLinkMan").append(PARM_JSON).append(parmJsonEncode);
		/* 从网络获取数据; */
		data = HttpUtils.getData(url.toString(), "UTF-8");
		return data;
	}
	/**
	 * 函数名称:updateOtherpower;<br>
	 * 函数功能:更新特别服务的值;<br>
	 * 输入参数:String user_id,String newOtherpower;<br>
	 * 返回值:data;
	 * */
	public static String updateOtherpower(String user_id, String newOtherpower) throws Exception {
		// Sends newOtherpower for the user to updateOtherpower. The _temp twin further down sends
		// the same keys to a different method name.
		String data = null;
		StringBuilder url = new StringBuilder();
		JSONObject parmJson = new JSONObject();
		String parmJsonEncode = null;
		/* 拼装参数; */
		parmJson.put("user_id", user_id);
		parmJson.put("newOtherpower", newOtherpower);
		parmJsonEncode = URLEncoder.encode(parmJson.toString(), "UTF-8");
		/* 拼接url; */
		url.append(HTTP).append("rc.host.example:8080").append(DOCTOR_SERVICE_METHOD).append("updateOtherpower").append(PARM_JSON)
				.append(parmJsonEncode);
		/* 从网络获取数据; */
		data = HttpUtils.getData(url.toString(), "UTF-8");
		return data;
	}
	/**
	 * 函数名称:applyAudit;
	 * 函数功能:申请医生审核;
	 * 输入参数:String user_id;
	 * 返回值:data;
	 * */
	public static String applyAudit(String user_id) throws Exception {
		// Sends only user_id to applyAudit. cancelAudit and datumAudit build the same body and
		// differ only in the server method name.
		String data = null;
		StringBuilder url = new StringBuilder();
		JSONObject parmJson = new JSONObject();
		String parmJsonEncode = null;
		/* 拼装参数; */
		parmJson.put("user_id", user_id);
		parmJsonEncode = URLEncoder.encode(parmJson.toString(), "UTF-8");
		/* 拼接url; */
		url.append(HTTP).append("rc.host.example:8080").append(DOCTOR_SERVICE_METHOD).append("applyAudit").append(PARM_JSON).append(parmJsonEncode);
		/* 从网络获取数据; */
		data = HttpUtils.getData(url.toString(), "UTF-8");
		return data;
	}
	/**
	 * 函数名称:cancelAudit;
	 * 函数功能:取消审核申请;
	 * 输入参数:String user_id;
	 * 返回值:data;
	 * */
	public static String cancelAudit(String user_id) throws Exception {
		// Same body as applyAudit, sent to cancelAudit.
		String data = null;
		StringBuilder url = new StringBuilder();
		JSONObject parmJson = new JSONObject();
		String parmJsonEncode = null;
		/* 拼装参数; */
		parmJson.put("user_id", user_id);
		parmJsonEncode = URLEncoder.encode(parmJson.toString(), "UTF-8");
		/* 拼接url; */
		url.append(HTTP).append("rc.host.example:8080").append(DOCTOR_SERVICE_METHOD).append("cancelAudit").append(PARM_JSON).append(parmJsonEncode);
		/* 从网络获取数据; */
		data = HttpUtils.getData(url.toString(), "UTF-8");
		return data;
	}
	/**
	 * 函数名称:datumAudit;
	 * 函数功能:获取资料审核列表;
	 * 输入参数:String user_id;
	 * 返回值:data;
	 * */
	public static String datumAudit(String user_id) throws Exception {
		// Same body as applyAudit, sent to datumAudit.
		String data = null;
		StringBuilder url = new StringBuilder();
		JSONObject parmJson = new JSONObject();
		String parmJsonEncode = null;
		/* 拼装参数; */
		parmJson.put("user_id", user_id);
		parmJsonEncode = URLEncoder.encode(parmJson.toString(), "UTF-8");
		/* 拼接url; */
		url.append(HTTP).append("rc.host.example:8080").append(DOCTOR_SERVICE_METHOD).append("datumAudit").append(PARM_JSON).append(parmJsonEncode);
		/* 从网络获取数据; */
		data = HttpUtils.getData(url.toString(), "UTF-8");
		return data;
	}
	/**
	 * 函数名称:auditState;
	 * 函数功能:修改审核的状态;
	 * 输入参数:String user_id，String ys_id，int state，String reason;
	 * 返回值:data;
	 * */
	public static String auditState(String user_id, String ys_id, int state, String reason) throws Exception {
		// The ys_id argument is sent as d_id and reason as content.
		String data = null;
		StringBuilder url = new StringBuilder();
		JSONObject parmJson = new JSONObject();
		String parmJsonEncode = null;
		/* 拼装参数; */
		parmJson.put("user_id", user_id);
		parmJson.put("d_id", ys_id);
		// state is an int, so it is serialised as a JSON number, unlike the String fields
		// elsewhere in this class. A null reason leaves the content key out.
		parmJson.put("state", state);
		parmJson.put("content", reason);
		parmJsonEncode = URLEncoder.encode(parmJson.toString(), "UTF-8");
		/* 拼接url; */
		url.append(HTTP).append("rc.host.example:8080").append(DOCTOR_SERVICE_METHOD).append("auditState").append(PARM_JSON).append(parmJsonEncode);
		/* 从网络获取数据; */
		data = HttpUtils.getData(url.toString(), "UTF-8");
		return data;
	}
	
	/**
	 * 函数名称：updateBankCard；
	 * 函数功能：更新银行卡信息；
	 * 输入参数：String userId，用户的id；
	 * 输入参数：String newBankCard，新的银行卡信息；
	 * 返回值：data；
	 * */
	public static String updateBankCard(String userId, String newBankCard) throws Exception{
		// Sends the whole new card value as one string under newBankCard.
		String data = null;
		StringBuilder url = new StringBuilder();
		JSONObject parmJson = new JSONObject();
		String parmJsonEncode = null;
		/* 拼装参数; */
		parmJson.put("user_id", userId);
		parmJson.put("newBankCard", newBankCard);
		parmJsonEncode = URLEncoder.encode(parmJson.toString(), "UTF-8");
		/* 拼接url; */
		url.append(HTTP).append("rc.host.example:8080").append(DOCTOR_SERVICE_METHOD).append("updateBankCard").append(PARM_JSON).append(parmJsonEncode);
		/* 发送请求; */
		data = HttpUtils.getData(url.toString(), "UTF-8");
		return data;
	}
	/**
	 * 函数名称:doctorDetailTemp;
	 * 函数功能:医生端的个人资料数据请求;
	 * 输入参数:String userId,用户的id;
	 * 返回值:ysDetailData;
	 * */
	public static String doctorDetailTemp(String userId) throws Exception {
		// Builds the same user_id-only body as getYsDetail but calls doctorDetailTemp and has no
		// test-mode branch, so it always makes a request.
		String ysDetailData = null;
		StringBuilder url = new StringBuilder();
		JSONObject parmJson = new JSONObject();
		String parmJsonEncode = null;
		/* 请求参数; */
		parmJson.put("user_id", userId);
		parmJsonEncode = URLEncoder.encode(parmJson.toString(), "UTF-8");
		/* 拼接url; */
		url.append(HTTP).append("rc.host.example:8080").append(DOCTOR_SERVICE_METHOD).append("doctorDetailTemp").append(PARM_JSON).append(parmJsonEncode);
		/* 从网络获取数据; */
		ysDetailData = HttpUtils.getData(url.toString(), "UTF-8");
		return ysDetailData;
	}
	/**
	 * 函数名称:updateOtherpower_temp;<br>
	 * 函数功能:更新特别服务的值;<br>
	 * 输入参数:String user_id;
	 * 输入参数:String newOtherpower;<br>
	 * 返回值:data;
	 * */
	public static String updateOtherpower_temp(String user_id, String newOtherpower) throws Exception {
		// Identical body to updateOtherpower; only the _temp suffix on the server method name
		// differs. The _temp update methods that follow use the same pattern.
		String data = null;
		StringBuilder url = new StringBuilder();
		JSONObject parmJson = new JSONObject();
		String parmJsonEncode = null;
		/* 拼装参数; */
		parmJson.put("user_id", user_id);
		parmJson.put("newOtherpower", newOtherpower);
		parmJsonEncode = URLEncoder.encode(parmJson.toString(), "UTF-8");
		/* 拼接url; */
		url.append(HTTP).append("rc.host.example:8080").append(DOCTOR_SERVICE_METHOD).append("updateOtherpower_temp").append(PARM_JSON)
				.append(parmJsonEncode);
		/* 从网络获取数据; */
		data = HttpUtils.getData(url.toString(), "UTF-8");
		return data;
	}
	
	/**
	 * 函数名称:updateAddress_temp;
	 * 函数功能:修改个人资料中的地址信息;
	 * 输入参数:String user_id　用户id
	 *         String newProcince 资料中的省级;
	 *         String newCity 资料中的市级;
	 * 返回值:data;
	 * */
	public static String updateAddress_temp(String user_id, String newProcince, String newCity) throws Exception {
		// Same keys as updateAddress, including the newProcince spelling, sent to
		// updateAddress_temp.
		String data = null;
		StringBuilder url = new StringBuilder();
		JSONObject parmJson = new JSONObject();
		String parmJsonEncode = null;
		/* 拼装参数; */
		parmJson.put("user_id", user_id);
		parmJson.put("newProcince", newProcince);
		parmJson.put("newCity", newCity);
		parmJsonEncode = URLEncoder.encode(parmJson.toString(), "UTF-8");
		/* 拼接url; */
		url.append(HTTP).append("rc.host.example:8080").append(DOCTOR_SERVICE_METHOD).append("updateAddress_temp").append(PARM_JSON)
				.append(parmJsonEncode);
		/* 从网络获取数据; */
		data = HttpUtils.getData(url.toString(), "UTF-8");
		return data;
	}
	/**
	 * 函数名称:updateDepartment_temp;
	 * 函数功能:更新个人资料中的科室和职业信息;
	 * 输入参数:String user_id　用户id;
	 *         String newDepartment　新的科室数据;
	 *         String newProfession　新的职业数据;
	 * 返回值:data;
	 * */
	public static String updateDepartment_temp(String user_id, String newDepartment, String newProfession) throws Exception {
		// Same keys as updateDepartment, with newDepartment sent as newDept, but the server method
		// is updateDept_temp.
		String data = null;
		StringBuilder url = new StringBuilder();
		JSONObject parmJson = new JSONObject();
		String parmJsonEncode = null;
		/* 拼装参数; */
		parmJson.put("user_id", user_id);
		parmJson.put("newDept", newDepartment);
		parmJson.put("newProfession", newProfession);
		parmJsonEncode = URLEncoder.encode(parmJson.toString(), "UTF-8");
		/* 拼接url; */
		url.append(HTTP).append("rc.host.example:8080").append(DOCTOR_SERVICE_METHOD).append("updateDept_temp").append(PARM_JSON).append(parmJsonEncode);
		/* 从网络获取数据; */
		data = HttpUtils.getData(url.toString(), "UTF-8");
		return data;
	}
	/**
	 * 函数名称:updatePosition_temp;
	 * 函数功能:更新个人资料中的职位信息;
	 * 输入参数:String user_id，String newPosition;
	 * 返回值:data;
	 * */
	public static String updatePosition_temp(String user_id, String newPosition) throws Exception {
		// Same body as updatePosition, sent to updatePosition_temp.
		String data = null;
		StringBuilder url = new StringBuilder();
		JSONObject parmJson = new JSONObject();
		String parmJsonEncode = null;
		/* 拼装参数; */
		parmJson.put("user_id", user_id);
		parmJson.put("newPosition", newPosition);
		parmJsonEncode = URLEncoder.encode(parmJson.toString(), "UTF-8");
		/* 拼接url; */
		url.append(HTTP).append("rc.host.example:8080").append(DOCTOR_SERVICE_METHOD).append("updatePosition_temp").append(PARM_JSON).append(parmJsonEncode);
		/* 从网络获取数据; */
		data = HttpUtils.getData(url.toString(), "UTF-8");
		return data;
	}
	/**
	 * 函数名称:updateWorkplace_temp;
	 * 函数功能:更新个人资料中的工作地点;
	 * 输入参数:String user_id　用户id;
	 *         String newWorkplace　新的工作地点;
	 * 返回值:data;
	 * */
	public static String updateWorkplace_temp(String user_id, String newWorkplace) throws Exception {
		// Same body as updateWorkplace, sent to updateWorkplace_temp.
		String data = null;
		StringBuilder url = new StringBuilder();
		JSONObject parmJson = new JSONObject();
		String parmJsonEncode = null;
		/* 拼装参数; */
		parmJson.put("user_id", user_id);
		parmJson.put("newWorkplace", newWorkplace);
		parmJsonEncode = URLEncoder.encode(parmJson.toString(), "UTF-8");
		/* 拼接url; */
		url.append(HTTP).append("rc.host.example:8080").append(DOCTOR_SERVICE_METHOD).append("updateWorkplace_temp").append(PARM_JSON).append(parmJsonEncode);
		/* 从网络获取数据; */
		data = HttpUtils.getData(url.toString(), "UTF-8");
		return data;
	}
	/**
	 * 函数名称:updatePersonalInfo_temp;
	 * 函数功能:更新个人资料中的个人信息;
	 * 输入参数:String user_id　用户id;
	 *         String info　个人信息数据;
	 * 返回值:data;
	 * */
	public static String updatePersonalInfo_temp(String user_id, String info) throws Exception {
		// Sends info as newInformation to updateInformation_temp, mirroring updatePersonalInfo.
		String data = null;
		StringBuilder url = new StringBuilder();
		JSONObject parmJson = new JSONObject();
		String parmJsonEncode = null;
		/* 拼装参数; */
		parmJson.put("user_id", user_id);
		parmJson.put("newInformation", info);
		parmJsonEncode = URLEncoder.encode(parmJson.toString(), "UTF-8");
		/* 拼接url; */
		url.append(HTTP).append("rc.host.example:8080").append(DOCTOR_SERVICE_METHOD).append("updateInformation_temp").append(PARM_JSON).append(parmJsonEncode);
		/* 从网络获取数据; */
		data = HttpUtils.getData(url.toString(), "UTF-8");
		return data;
	}
	/**
	 * 函数名称:updateServiceContent_temp;
	 * 函数功能:更新个人资料中的服务内容;
	 * 输入参数:String user_id　用户id;
	 *         String service　服务内容数据;
	 * 返回值:data;
	 * */
	public static String updateServiceContent_temp(String user_id, String service) throws Exception {
		// Sends service as newContent to updateServiceCon_temp, mirroring updateServiceContent.
		String data = null;
		StringBuilder url = new StringBuilder();
		JSONObject parmJson = new JSONObject();
		String parmJsonEncode = null;
		/* 拼装参数; */
		parmJson.put("user_id", user_id);
		parmJson.put("newContent", service);
		parmJsonEncode = URLEncoder.encode(parmJson.toString(), "UTF-8");
		/* 拼接url; */
		url.append(HTTP).append("rc.host.example:8080").append(DOCTOR_SERVICE_METHOD).append("updateServiceCon_temp").append(PARM_JSON).append(parmJsonEncode);
		/* 从网络获取数据; */
		data = HttpUtils.getData(url.toString(), "UTF-8");
		return data;
	}
	
	/**
	 * 函数名称:updateServiceSet_temp;
	 * 函数功能:更新个人资料中的服务套餐;
	 * 输入参数:String user_id　用户id;
	 *         String vip0　新的vip0套餐数据值;
	 *         String vip1　新的vip1套餐数据值;
	 *         String vip2　新的vip2套餐数据值;
	 *         String vip3　新的vip3套餐数据值;
	 *         String vip4　新的vip4套餐数据值;
	 *         String vip5　新的vip5套餐数据值;
	 * 返回值:data;
	 * */
	public static String updateServiceSet_temp(String user_id, String vip0, String vip1, String vip2, String vip3,
			String vip4, String vip5) throws Exception {
		// Uses the same positional mapping as updateServiceSet, from vip0 as newDayPrice through
		// vip5 as newAddPrice, but sends to updateServicePrice_temp.
		String data = null;
		StringBuilder url = new StringBuilder();
		JSONObject parmJson = new JSONObject();
		String parmJsonEncode = null;
		/* 拼装参数; */
		parmJson.put("user_id", user_id);
		parmJson.put("newDayPrice", vip0);
		parmJson.put("newWeekPrice", vip1);
		parmJson.put("newMonthPrice", vip2);
		parmJson.put("newHalfYearPrice", vip3);
		parmJson.put("newYearPrice", vip4);
		parmJson.put("newAddPrice", vip5);
		parmJsonEncode = URLEncoder.encode(parmJson.toString(), "UTF-8");
		/* 拼接url; */
		url.append(HTTP).append("rc.host.example:8080").append(DOCTOR_SERVICE_METHOD).append("updateServicePrice_temp").append(PARM_JSON)
				.append(parmJsonEncode);
		/* 从网络获取数据; */
		data = HttpUtils.getData(url.toString(), "UTF-8");
		return data;
	}
	/**
	 * 函数名称：updateBankCard_temp；
	 * 函数功能：更新银行卡信息；
	 * 输入参数：String userId，用户的id；
	 * 输入参数：String newBankCard，新的银行卡信息；
	 * 返回值：data；
	 * */
	public static String updateBankCard_temp(String userId, String newBankCard) throws Exception{
		// This two-argument overload and the five-argument updateBankCard_temp further down both
		// call the server method updateBankCard_temp. Java picks the overload by argument count;
		// this one sends only newBankCard.
		String data = null;
		StringBuilder url = new StringBuilder();
		JSONObject parmJson = new JSONObject();
		String parmJsonEncode = null;
		/* 拼装参数; */
		parmJson.put("user_id", userId);
		parmJson.put("newBankCard", newBankCard);
		parmJsonEncode = URLEncoder.encode(parmJson.toString(), "UTF-8");
		/* 拼接url; */
		url.append(HTTP).append("rc.host.example:8080").append(DOCTOR_SERVICE_METHOD).append("updateBankCard_temp").append(PARM_JSON).append(parmJsonEncode);
		/* 发送请求; */
		data = HttpUtils.getData(url.toString(), "UTF-8");
		return data;
	}
	/**
	 * 函数名称：bankDetail；
	 * 函数功能：获取银行卡信息详情；
	 * 输入参数：String userId,医生的id;
	 * 返回值：data;
	 * */
	public static String bankDetail(String userId) throws Exception {
		// Reads the card details for a user from bankDetail.
		String data = null;
		StringBuilder url = new StringBuilder();
		JSONObject parmJson = new JSONObject();
		String parmJsonEncode = null;
		/* 拼装参数; */
		parmJson.put("user_id", userId);
		parmJsonEncode = URLEncoder.encode(parmJson.toString(), "UTF-8");
		/* 拼接url; */
		url.append(HTTP).append("rc.host.example:8080").append(DOCTOR_SERVICE_METHOD).append("bankDetail").append(PARM_JSON).append(parmJsonEncode);
		/* 从网络获取数据; */
		data = HttpUtils.getData(url.toString(), "UTF-8");
		return data;
	}
	/**
	 * 函数名称：bankDetail_temp；
	 * 函数功能：获取银行卡信息详情；
	 * 输入参数：String userId,医生的id;
	 * 返回值：data;
	 * */
	public static String bankDetail_temp(String userId) throws Exception {
		// Same body as bankDetail, sent to bankDetail_temp.
		String data = null;
		StringBuilder url = new StringBuilder();
		JSONObject parmJson = new JSONObject();
		String parmJsonEncode = null;
		/* 拼装参数; */
		parmJson.put("user_id", userId);
		parmJsonEncode = URLEncoder.encode(parmJson.toString(), "UTF-8");
		/* 拼接url; */
		url.append(HTTP).append("rc.host.example:8080").append(DOCTOR_SERVICE_METHOD).append("bankDetail_temp").append(PARM_JSON).append(parmJsonEncode);
		/* 从网络获取数据; */
		data = HttpUtils.getData(url.toString(), "UTF-8");
		return data;
	}
	/**
	 * 函数名称：updateBankCard_temp；
	 * 函数功能：修改银行卡信息；
	 * 输入参数：String user_id,医生的id;
	 * 输入参数：String newBankName，新的银行名称；
	 * 输入参数：String newOpenBank,新的开户行；
	 * 输入参数：String newPersonName,新的持卡人姓名；
	 * 输入参数：String newBankCard,新的银行卡号;
	 * 返回值：data;
	 * */
	public static String updateBankCard_temp(String user_id, String newBankName, String newOpenBank, String newPersonName, String newBankCard) throws Exception {
		// The five-argument overload sends newBankName, newOpenBank, newPersonName and newBankCard
		// together to the same updateBankCard_temp method the two-argument version uses.
		String data = null;
		StringBuilder url = new StringBuilder();
		JSONObject parmJson = new JSONObject();
		String parmJsonEncode = null;
		/* 拼装参数; */
		parmJson.put("user_id", user_id);
		parmJson.put("newBankName", newBankName);
		parmJson.put("newOpenBank", newOpenBank);
		parmJson.put("newPersonName", newPersonName);
		parmJson.put("newBankCard", newBankCard);
		// Null arguments drop their keys, so a caller can send a subset of the card fields, such
		// as leaving the bank name out.
		parmJsonEncode = URLEncoder.encode(parmJson.toString(), "UTF-8");
		/* 拼接url; */
		url.append(HTTP).append("rc.host.example:8080").append(DOCTOR_SERVICE_METHOD).append("updateBankCard_temp").append(PARM_JSON).append(parmJsonEncode);
		/* 从网络获取数据; */
		data = HttpUtils.getData(url.toString(), "UTF-8");
		return data;
	}
	/**
	 * 函数名称：findPerById；
	 * 函数功能：根据id查看动态;
	 * 输入参数：String per_id,动态的id;
	 * 返回值：data;
	 * */
	public static String findPerById(String per_id) throws Exception {
		// Fetches a single post by per_id, without the paging keys that findPerformance sends.
		String data = null;
		StringBuilder url = new StringBuilder();
		JSONObject parmJson = new JSONObject();
		String parmJsonEncode = null;
		/* 拼装参数; */
		parmJson.put("per_id", per_id);
		parmJsonEncode = URLEncoder.encode(parmJson.toString(), "UTF-8");
		/* 拼接url; */
		url.append(HTTP).append("rc.host.example:8080").append(DOCTOR_SERVICE_METHOD).append("findPerById").append(PARM_JSON).append(parmJsonEncode);
		/* 从网络获取数据; */
		data = HttpUtils.getData(url.toString(), "UTF-8");
		return data;
	}
	/**
	 * 函数名称:updateIsFind;
	 * 函数功能:调用updateIsFind接口;
	 * 输入参数:String user_id用户的id;
	 * 返回值:data;
	 * */
	public static String updateIsFind(String user_id) throws Exception {
		// The request carries only user_id to the updateIsFind method; what changes is decided by
		// the server from that id alone.
		String data = null;
		StringBuilder url = new StringBuilder();
		JSONObject parmJson = new JSONObject();
		String parmJsonEncode = null;
		/* 拼装参数; */
		parmJson.put("user_id", user_id);
		parmJsonEncode = URLEncoder.encode(parmJson.toString(), "UTF-8");
		/* 拼接url; */
		url.append(HTTP).append("rc.host.example:8080").append(DOCTOR_SERVICE_METHOD).append("updateIsFind").append(PARM_JSON).append(parmJsonEncode);
		/* 从网络获取数据; */
		data = HttpUtils.getData(url.toString(), "UTF-8");
		return data;
	}
	/**
	 * 函数名称:addHelper;
	 * 函数功能:添加助手;
	 * 输入参数:String user_id用户的id;
	 *         ArrayList<String> ids,助手们的id;
	 * 返回值:data;
	 * */
	public static String addHelper(String user_id, ArrayList<String> ids) throws Exception {
		// Sends several helper ids in one request under helper_id.
		String data = null;
		StringBuilder url = new StringBuilder();
		JSONObject parmJson = new JSONObject();
		JSONObject temp = null;
		JSONArray ja = new JSONArray();
		String parmJsonEncode = null;
		/* 拼装参数; */
		parmJson.put("user_id", user_id);
		// ids must not be null, because the for-each loop would throw a NullPointerException. An
		// empty list sends "helper_id":[].
		for (String id : ids) {
			// Each id is wrapped in its own object, so ["a","b"] becomes [{"id":"a"},{"id":"b"}].
			// A fresh object per id keeps the entries distinct.
			temp = new JSONObject();
			temp.put("id", id);
			ja.put(temp);
		}
		// helper_id here is an array of objects, whereas delHelper sends the same key as a plain
		// string for one helper.
		parmJson.put("helper_id", ja);
		parmJsonEncode = URLEncoder.encode(parmJson.toString(), "UTF-8");
		/* 拼接url; */
		url.append(HTTP).append("rc.host.example:8080").append(DOCTOR_SERVICE_METHOD).append("addHelper").append(PARM_JSON).append(parmJsonEncode);
		/* 从网络获取数据; */
		data = HttpUtils.getData(url.toString(), "UTF-8");
		return data;
	}
	/**
	 * 函数名称:delHelper;
	 * 函数功能:删除助手;
	 * 输入参数:String user_id用户的id;
	 *         String helper_id,助手的id;
	 * 返回值:data;
	 * */
	public static String delHelper(String user_id, String helper_id) throws Exception {
		// Removes one helper per call. helper_id is a single string, so removing several helpers
		// needs one call each.
		String data = null;
		StringBuilder url = new StringBuilder();
		JSONObject parmJson = new JSONObject();
		String parmJsonEncode = null;
		/* 拼装参数; */
		parmJson.put("user_id", user_id);
		parmJson.put("helper_id", helper_id);
		parmJsonEncode = URLEncoder.encode(parmJson.toString(), "UTF-8");
		/* 拼接url; */
		url.append(HTTP).append("rc.host.example:8080").append(DOCTOR_SERVICE_METHOD).append("delHelper").append(PARM_JSON).append(parmJsonEncode);
		/* 从网络获取数据; */
		data = HttpUtils.getData(url.toString(), "UTF-8");
		return data;
	}
	/**
	 * 函数名称：getHelper;
	 * 函数功能：查看助手;
	 * 输入参数：String user_id用户的id;
	 * 返回值：data;
	 * */
	public static String getHelper(String user_id) throws Exception {
		// Lists the helpers of a user via getHelper.
		String data = null;
		StringBuilder url = new StringBuilder();
		JSONObject parmJson = new JSONObject();
		String parmJsonEncode = null;
		/* 拼装参数; */
		parmJson.put("user_id", user_id);
		parmJsonEncode = URLEncoder.encode(parmJson.toString(), "UTF-8");
		/* 拼接url; */
		url.append(HTTP).append("rc.host.example:8080").append(DOCTOR_SERVICE_METHOD).append("getHelper").append(PARM_JSON).append(parmJsonEncode);
		/* 从网络获取数据; */
		data = HttpUtils.getData(url.toString(), "UTF-8");
		return data;
	}
	
	/**
	 * 函数名称:getMyPatient;
	 * 函数功能:查看医生端的我的病人列表;
	 * 输入参数:String user_id用户的id;
	 * 返回值:data;
	 * */
	public static String getMyPatient(String user_id) throws Exception {
		// Fetches the doctor's own patient list from getMyPatient with only user_id.
		String data = null;
		StringBuilder url = new StringBuilder();
		JSONObject parmJson = new JSONObject();
		String parmJsonEncode = null;
		/* 拼装参数; */
		parmJson.put("user_id", user_id);
		parmJsonEncode = URLEncoder.encode(parmJson.toString(), "UTF-8");
		/* 拼接url; */
		url.append(HTTP).append("rc.host.example:8080").append(DOCTOR_SERVICE_METHOD).append("getMyPatient").append(PARM_JSON).append(parmJsonEncode);
		/* 从网络获取数据; */
		data = HttpUtils.getData(url.toString(), "UTF-8");
		return data;
	}
	/**
	 * 函数名称:updateMobile_temp;
	 * 函数功能:更新手机号;
	 * 输入参数:String userId,用户的id;
	 *         String newMobile,新的手机号;
	 * 返回值:data;
	 * */
	public static String updateMobile_temp(String userId, String newMobile) throws Exception {
		// Sends newMobile to updateMobile_temp. This method has no twin without the _temp suffix.
		String data = null;
		StringBuilder url = new StringBuilder();
		JSONObject parmJson = new JSONObject();
		String parmJsonEncode = null;
		/* 拼装参数; */
		parmJson.put("user_id", userId);
		parmJson.put("newMobile", newMobile);
		parmJsonEncode = URLEncoder.encode(parmJson.toString(), "UTF-8");
		/* 拼接url; */
		url.append(HTTP).append("rc.host.example:8080").append(DOCTOR_SERVICE_METHOD).append("updateMobile_temp").append(PARM_JSON).append(parmJsonEncode);
		/* 从网络获取数据; */
		data = HttpUtils.getData(url.toString(), "UTF-8");
		return data;
	}
	/**
	 * 函数名称:myService;
	 * 函数功能:查看我的服务;
	 * 输入参数:String userId,用户的id;
	 * 返回值:data;
	 * */
	public static String myService(String userId) throws Exception {
		// Reads the user's service data from myService with only user_id.
		String data = null;
		StringBuilder url = new StringBuilder();
		JSONObject parmJson = new JSONObject();
		String parmJsonEncode = null;
		/* 拼装参数; */
		parmJson.put("user_id", userId);
		parmJsonEncode = URLEncoder.encode(parmJson.toString(), "UTF-8");
		/* 拼接url; */
		url.append(HTTP).append("rc.host.example:8080").append(DOCTOR_SERVICE_METHOD).append("myService").append(PARM_JSON).append(parmJsonEncode);
		/* 从网络获取数据; */
		data = HttpUtils.getData(url.toString(), "UTF-8");
		return data;
	}
	/**
	 * 函数名称:updateEmail_temp;
	 * 函数功能:更新邮箱;
	 * 输入参数:String userId,用户的id;
	 *         String email,新的邮箱地址;
	 * 返回值:data;
	 * */
	public static String updateEmail_temp(String userId, String email) throws Exception {
		// The new address is sent under the key email, without the new prefix the other update
		// methods use for their value keys.
		String data = null;
		StringBuilder url = new StringBuilder();
		JSONObject parmJson = new JSONObject();
		String parmJsonEncode = null;
		/* 拼装参数; */
		parmJson.put("user_id", userId);
		parmJson.put("email", email);
		parmJsonEncode = URLEncoder.encode(parmJson.toString(), "UTF-8");
		/* 拼接url; */
		url.append(HTTP).append("rc.host.example:8080").append(DOCTOR_SERVICE_METHOD).append("updateEmail_temp").append(PARM_JSON).append(parmJsonEncode);
		/* 从网络获取数据; */
		data = HttpUtils.getData(url.toString(), "UTF-8");
		// The raw reply is returned as is, and the caller parses it.
		return data;
	}
}
