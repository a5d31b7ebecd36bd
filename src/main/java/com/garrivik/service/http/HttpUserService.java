/*
 * Builds and sends user-account requests to one HTTP endpoint: login, registration, password and
 * profile updates, contacts, friend requests, timer reminders and phone binding. Each public
 * static method packs its arguments into an org.json JSONObject, serialises it, URL-encodes it as
 * UTF-8 and appends it to a fixed path that names UserService and a server method. The response
 * text from HttpUtils.getData is returned as is and never parsed here. The one exception is
 * invites, which posts the same three parameters as form pairs through HttpUtils.postData. Several
 * methods check TestData.TEST_DATA after the URL is built and, when it is set, return a fixed JSON
 * string instead of calling the network. The class keeps no mutable state between calls.
 */
package com.garrivik.service.http;

import com.garrivik.test.TestData;
import com.garrivik.utils.HttpUtils;
import com.garrivik.utils.MD5Utils;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONObject;

public class HttpUserService {

	private static final String TAG = "HttpUserService";
	/**
	 * Scheme prefix; every URL below is this, then the host and port literal, then the service
	 * path.
	 */
	public static final String HTTP = "http://";
	/**
	 * Path plus the start of the query string; each method appends its server method name right
	 * after method=, so that name must be a bare word with no & or = of its own, and PARM_JSON
	 * must follow it.
	 */
	public static final String USER_SERVICE_METHOD = "/rcserver/rcservice?serviceName=UserService&method=";
	/**
	 * Second query parameter; whatever follows it must already be URL-encoded, which is why every
	 * GET method runs the JSON through URLEncoder before appending it.
	 */
	private static final String PARM_JSON = "&parmJson=";

	/**
	 * 登录接口
	 *
	 * @param account
	 * @param password
	 * @throws Exception
	 */
	public static String login_ys(String account, String password)
			throws Exception {
		String url = null;
		JSONObject jo = new JSONObject();
		// In org.json, put with a null value removes the key, so a null account leaves mobile out
		// of the payload rather than sending null.
		jo.put("mobile", account);
		// Only this method hashes: the password's bytes, taken with the platform default charset,
		// go to MD5Utils.getMD5Encoding and the result is sent under psw; a null password throws
		// NullPointerException before any URL exists.
		jo.put("psw", MD5Utils.getMD5Encoding(password.getBytes()));
		// URLEncoder turns the JSON into a query value: {"mobile":"5"} becomes
		// %7B%22mobile%22%3A%225%22%7D, with braces, quotes and colon percent-escaped and spaces
		// turned into +.
		url = HTTP + "api.example:8080"
				+ USER_SERVICE_METHOD + "login_ys" + PARM_JSON
				+ URLEncoder.encode(jo.toString(), "UTF-8");

		// The URL is built before this check, so a null password still throws in test mode; with
		// TEST_DATA set the fixed body is returned and no request is made, otherwise the raw
		// getData response is returned.
		return TestData.TEST_DATA ? "{\"code\":2,\"desc\":\"服务调用成功\",\"result\":{\"result\":{\"id\":\"0\",\"name\":\"guest\",\"imgurl\":\"\",\"isEmpower\":0},\"logincode\":\"1\"}}"
				: HttpUtils.getData(url, "UTF-8");
	}

	/**
	 * 退出登录接口
	 *
	 * @param userId
	 * @throws Exception
	 */
	public static String logout(String userId) throws Exception {
		String url = null;
		JSONObject jo = new JSONObject();
		// Only the user id is sent, under user_id; the name placed after method= is exitLogin, not
		// logout.
		jo.put("user_id", userId);
		url = HTTP + "api.example:8080"
				+ USER_SERVICE_METHOD + "exitLogin" + PARM_JSON
				+ URLEncoder.encode(jo.toString(), "UTF-8");
		// No test-mode branch here, so this call always goes to the network.
		return HttpUtils.getData(url, "UTF-8");
	}

	/**
	 * 发送验证码接口
	 *
	 * @throws Exception
	 */
	public static String sendVerifyCode(String moblie) throws Exception {
		String url = null;
		JSONObject jo = new JSONObject();
		// The key is mobile even though the parameter is spelled moblie; only the key reaches the
		// server.
		jo.put("mobile", moblie);
		url = HTTP + "api.example:8080"
				+ USER_SERVICE_METHOD + "sendVerifyCode" + PARM_JSON
				+ URLEncoder.encode(jo.toString(), "UTF-8");
		return HttpUtils.getData(url, "UTF-8");
	}

	/**
	 * 密码找回
	 *
	 * @throws Exception
	 */
	public static String findPassord(String moblie, String newPassword,
			String verifyCode) throws Exception {
		String url = null;
		JSONObject jo = new JSONObject();
		jo.put("mobile", moblie);
		// The new password goes out under repsw exactly as passed, without the MD5 step used in
		// login_ys.
		jo.put("repsw", newPassword);
		jo.put("code", verifyCode);
		url = HTTP + "api.example:8080"
				+ USER_SERVICE_METHOD + "findpsw" + PARM_JSON
				+ URLEncoder.encode(jo.toString(), "UTF-8");
		return HttpUtils.getData(url, "UTF-8");
	}

	/**
	 * 注册
	 *
	 * @return
	 * @throws Exception
	 */
	public static String register(String mobile, String password, String name,
			String verifyCode, String type) throws Exception {
		String url = null;
		JSONObject jo = new JSONObject();
		// Five keys, all strings taken as given; unlike login_ys, the password under psw is not
		// hashed in this method.
		jo.put("type", type);
		jo.put("mobile", mobile);
		jo.put("psw", password);
		jo.put("name", name);
		jo.put("code", verifyCode);
		url = HTTP + "api.example:8080"
				+ USER_SERVICE_METHOD
				+ "register" + PARM_JSON
				+ URLEncoder.encode(jo.toString(), "UTF-8");

		// In test mode a canned body with a register field is returned and the request is skipped.
		return TestData.TEST_DATA ? "{\"code\":2,\"desc\":\"服务调用成功\",\"result\":{\"register\":\"1\"}}"
				: HttpUtils.getData(url, "UTF-8");
	}

	/**
	 * 注册2
	 *
	 * @return
	 * @throws Exception
	 */
	public static String register2(String username, String password,
			String name, String type) throws Exception {
		String url = null;
		JSONObject jo = new JSONObject();
		jo.put("type", type);
		// Same shape as register, but the account is named by username and no verification code is
		// sent.
		jo.put("username", username);
		jo.put("psw", password);
		jo.put("name", name);
		url = HTTP + "api.example:8080"
				+ USER_SERVICE_METHOD
				+ "register2" + PARM_JSON
				+ URLEncoder.encode(jo.toString(), "UTF-8");

		return TestData.TEST_DATA ? "{\"code\":2,\"desc\":\"服务调用成功\",\"result\":{\"register\":\"1\"}}"
				: HttpUtils.getData(url, "UTF-8");
	}

	/**
	 * 绑定百度推送账号
	 *
	 * @return
	 * @throws Exception
	 */
	public static String bindBaiduAccount(String uid, String userId,
			String channelId, String apiKey) throws Exception {
		JSONObject jo = new JSONObject();
		// These keys mix cases (MUID, userId, channelId, apikey), unlike the user_id style
		// elsewhere, so copy them exactly when editing.
		jo.put("MUID", uid);
		jo.put("userId", userId);
		jo.put("channelId", channelId);
		jo.put("apikey", apiKey);

		String url = HTTP + "api.example:8080"
				+ USER_SERVICE_METHOD + "bindBaiduAccount" + PARM_JSON
				+ URLEncoder.encode(jo.toString(), "UTF-8");
		return HttpUtils.getData(url, "utf-8");
	}

	/**
	 * 获取联系人列表
	 *
	 * @return
	 * @throws Exception
	 */
	public static String getContactList(String userId) throws Exception {
		String url = null;
		JSONObject jo = new JSONObject();
		jo.put("user_id", userId);
		url = HTTP + "api.example:8080"
				+ USER_SERVICE_METHOD
				+ "getAllLinkMan" + PARM_JSON
				+ URLEncoder.encode(jo.toString(), "UTF-8");

		// The test body is a fixed list of three entries with total 3; getSearchFriend returns the
		// identical body whatever key is searched.
		return TestData.TEST_DATA ? "{\"code\":2,\"desc\":\"服务调用成功\",\"result\":{\"total\":3,\"result\":[{\"contact_id\":\"50\",\"contact_name\":\"张三\",\"type\":\"false\",\"imgurl\":\"\",\"mobile\":\"12345678901\"},{\"contact_id\":\"53\",\"contact_name\":\"666666\",\"type\":\"false\",\"imgurl\":\"\",\"mobile\":\"10000000002\"},{\"contact_id\":\"16\",\"contact_name\":\"88888888\",\"type\":\"true\",\"imgurl\":\"\",\"mobile\":\"10000000003\"}]}}"
				: HttpUtils.getData(url, "UTF-8");
	}

	/**
	 * 搜索联系人
	 *
	 * @return
	 * @throws Exception
	 */
	public static String getSearchFriend(String userId, String key)
			throws Exception {
		String url = null;
		JSONObject jo = new JSONObject();
		jo.put("user_id", userId);
		// The search text is sent under name, so non-ASCII input relies on the UTF-8 URL encoding
		// below.
		jo.put("name", key);
		url = HTTP + "api.example:8080"
				+ USER_SERVICE_METHOD
				+ "getUserByStr" + PARM_JSON
				+ URLEncoder.encode(jo.toString(), "UTF-8");

		return TestData.TEST_DATA ? "{\"code\":2,\"desc\":\"服务调用成功\",\"result\":{\"total\":3,\"result\":[{\"contact_id\":\"50\",\"contact_name\":\"张三\",\"type\":\"false\",\"imgurl\":\"\",\"mobile\":\"12345678901\"},{\"contact_id\":\"53\",\"contact_name\":\"666666\",\"type\":\"false\",\"imgurl\":\"\",\"mobile\":\"10000000002\"},{\"contact_id\":\"16\",\"contact_name\":\"88888888\",\"type\":\"true\",\"imgurl\":\"\",\"mobile\":\"10000000003\"}]}}"
				: HttpUtils.getData(url, "UTF-8");
	}

	/**
	 * 添加好友
	 *
	 * @return
	 * @throws Exception
	 */
	public static String requsetAddFriend(String userId, String targetId,
			String postscript) throws Exception {
		String url = null;
		JSONObject jo = new JSONObject();
		jo.put("user_id", userId);
		jo.put("contact_id", targetId);
		// The postscript goes under say; the target uses contact_id, the same key used by
		// agreeAddFriend, deleteContact and sendCard.
		jo.put("say", postscript);
		url = HTTP + "api.example:8080"
				+ USER_SERVICE_METHOD
				+ "addLinkManAsk" + PARM_JSON
				+ URLEncoder.encode(jo.toString(), "UTF-8");
		return HttpUtils.getData(url, "UTF-8");
	}

	/**
	 * 是否同意添加好友回复
	 *
	 * @return
	 * @throws Exception
	 */
	public static String agreeAddFriend(String userId, String targetId,
			int agree, String reply) throws Exception {
		String url = null;
		JSONObject jo = new JSONObject();
		jo.put("user_id", userId);
		jo.put("contact_id", targetId);
		// agree is turned into a string first, so 1 is sent as "1" in quotes rather than as a JSON
		// number; getTimerRemind by contrast sends its int type as a bare number.
		jo.put("reply", String.valueOf(agree));
		jo.put("repMessage", reply);
		url = HTTP + "api.example:8080"
				+ USER_SERVICE_METHOD
				+ "addLinkManReply" + PARM_JSON
				+ URLEncoder.encode(jo.toString(), "UTF-8");
		return HttpUtils.getData(url, "UTF-8");
	}

	/**
	 * 获取用户详细信息
	 *
	 * @return
	 * @throws Exception
	 */
	public static String getUserDetail(String userId, String targetId)
			throws Exception {
		String url = null;
		JSONObject jo = new JSONObject();
		jo.put("user_id", userId);
		// Here the other user goes under target_id, not contact_id as in the friend methods.
		jo.put("target_id", targetId);
		url = HTTP + "api.example:8080"
				+ USER_SERVICE_METHOD
				+ "userDetail" + PARM_JSON
				+ URLEncoder.encode(jo.toString(), "UTF-8");

		// This canned test body has no desc field, unlike the other fixed responses in this class.
		return TestData.TEST_DATA ? "{\"code\":2,\"result\":{\"doctorDetail\":{ \"workplace\":\"\",\"age\":\"26\",\"sex\":\"1\",\"dept\":\"\",\"imgurl\":\"\",\"information\":\"\",\"position\":\"\",\"profession\":\"\"}}}"
				: HttpUtils.getData(url, "UTF-8");
	}

	/**
	 * 更新头像接口
	 *
	 * @return
	 * @throws Exception
	 */
	public static String updateImgurl(String userId, String imgurl)
			throws Exception {
		JSONObject jo = new JSONObject();
		jo.put("user_id", userId);
		// imgurl is sent as a string inside the query, so its own slashes and colons are
		// percent-escaped along with the JSON.
		jo.put("imgurl", imgurl);

		String url = HTTP + "api.example:8080"
				+ USER_SERVICE_METHOD + "updateImgurl" + PARM_JSON
				+ URLEncoder.encode(jo.toString(), "UTF-8");
		return HttpUtils.getData(url, "UTF-8");
	}

	/**
	 * 更新昵称
	 *
	 * @return
	 * @throws Exception
	 */
	public static String updateName(String userId, String newName)
			throws Exception {
		JSONObject jo = new JSONObject();
		jo.put("user_id", userId);
		// The profile setters from here on each send user_id plus one field whose key begins with
		// new.
		jo.put("newName", newName);

		String url = HTTP + "api.example:8080"
				+ USER_SERVICE_METHOD + "updateName" + PARM_JSON
				+ URLEncoder.encode(jo.toString(), "UTF-8");
		return HttpUtils.getData(url, "UTF-8");
	}

	/**
	 * 更新年龄
	 *
	 * @return
	 * @throws Exception
	 */
	public static String updateAge(String userId, String newAge)
			throws Exception {
		JSONObject jo = new JSONObject();
		jo.put("user_id", userId);
		// Age travels as a string because the parameter is a String, for example "30" rather than
		// 30.
		jo.put("newAge", newAge);

		String url = HTTP + "api.example:8080"
				+ USER_SERVICE_METHOD + "updateAge" + PARM_JSON
				+ URLEncoder.encode(jo.toString(), "UTF-8");
		return HttpUtils.getData(url, "UTF-8");
	}

	/**
	 * 更新性别
	 *
	 * @return
	 * @throws Exception
	 */
	public static String updateSex(String userId, String newSex)
			throws Exception {
		JSONObject jo = new JSONObject();
		jo.put("user_id", userId);
		jo.put("newSex", newSex);

		String url = HTTP + "api.example:8080"
				+ USER_SERVICE_METHOD + "updateSex" + PARM_JSON
				+ URLEncoder.encode(jo.toString(), "UTF-8");
		return HttpUtils.getData(url, "UTF-8");
	}

	/**
	 * 更新血型接口
	 *
	 * @return
	 * @throws Exception
	 */
	public static String updateBloodType(String userId, String newBType)
			throws Exception {
		JSONObject jo = new JSONObject();
		jo.put("user_id", userId);
		// The blood type key is newBType; the value is forwarded without checking.
		jo.put("newBType", newBType);

		String url = HTTP + "api.example:8080"
				+ USER_SERVICE_METHOD + "updateBloodType" + PARM_JSON
				+ URLEncoder.encode(jo.toString(), "UTF-8");
		return HttpUtils.getData(url, "UTF-8");
	}

	/**
	 * 更换帐号
	 *
	 * @return
	 * @throws Exception
	 */
	public static String modifyMobile(String oldMobile, String password,
			String newMobile, String verifyCode) throws Exception {
		String url = null;
		JSONObject jo = new JSONObject();
		jo.put("oldMobile", oldMobile);
		// These keys are camelCase, unlike psw and user_id elsewhere; the password is sent under
		// password as given.
		jo.put("password", password);
		jo.put("newMobile", newMobile);
		jo.put("verifyCode", verifyCode);
		url = HTTP + "api.example:8080"
				+ USER_SERVICE_METHOD
				+ "modifyMobile" + PARM_JSON
				+ URLEncoder.encode(jo.toString(), "UTF-8");

		// Test mode returns the same canned body as register.
		return TestData.TEST_DATA ? "{\"code\":2,\"desc\":\"服务调用成功\",\"result\":{\"register\":\"1\"}}"
				: HttpUtils.getData(url, "UTF-8");
	}

	/**
	 * 修改密码接口
	 *
	 * @return
	 * @throws Exception
	 */
	public static String modifyPassword(String user_id, String password,
			String newPassword) throws Exception {
		JSONObject jo = new JSONObject();
		jo.put("user_id", user_id);
		// Old and new password are sent as given; psw and repsw are the keys login_ys and
		// findPassord use, but here psw carries no MD5 hash.
		jo.put("psw", password);
		jo.put("repsw", newPassword);

		String url = HTTP + "api.example:8080"
				+ USER_SERVICE_METHOD + "changepsw" + PARM_JSON
				+ URLEncoder.encode(jo.toString(), "UTF-8");
		return HttpUtils.getData(url, "UTF-8");
	}

	/**
	 * 反馈接口
	 *
	 * @return
	 * @throws Exception
	 */
	public static String addFeedback(String userId, String content)
			throws Exception {
		JSONObject jo = new JSONObject();
		jo.put("user_id", userId);
		// Free text is allowed: URLEncoder escapes each UTF-8 byte, so one Chinese character such
		// as 张, three bytes long, becomes nine characters like %E5%BC%A0.
		jo.put("content", content);

		String url = HTTP + "api.example:8080"
				+ USER_SERVICE_METHOD + "addFeedback" + PARM_JSON
				+ URLEncoder.encode(jo.toString(), "UTF-8");
		return HttpUtils.getData(url, "UTF-8");
	}

	/**
	 * 删除联系人接口
	 *
	 * @return
	 * @throws Exception
	 */
	public static String deleteContact(String userId, String targetId)
			throws Exception {
		JSONObject jo = new JSONObject();
		jo.put("user_id", userId);
		// Same payload as delLinkManOne; only the method name after method= differs between the
		// two.
		jo.put("contact_id", targetId);

		String url = HTTP + "api.example:8080"
				+ USER_SERVICE_METHOD + "delLinkMan" + PARM_JSON
				+ URLEncoder.encode(jo.toString(), "UTF-8");
		return HttpUtils.getData(url, "UTF-8");
	}

	/**
	 * 删除联系人接口，单向
	 *
	 * @return
	 * @throws Exception
	 */
	public static String delLinkManOne(String userId, String targetId)
			throws Exception {
		JSONObject jo = new JSONObject();
		jo.put("user_id", userId);
		// Payload identical to deleteContact; the server method delLinkManOne is chosen solely by
		// the name in the URL.
		jo.put("contact_id", targetId);

		String url = HTTP + "api.example:8080"
				+ USER_SERVICE_METHOD + "delLinkManOne" + PARM_JSON
				+ URLEncoder.encode(jo.toString(), "UTF-8");
		return HttpUtils.getData(url, "UTF-8");
	}

	/**
	 * 邀请单个好友
	 *
	 * @return
	 * @throws Exception
	 */
	public static String invite(String user_id, String mobile, String type)
			throws Exception {
		String url = null;
		JSONObject jo = new JSONObject();
		jo.put("user_id", user_id);
		jo.put("mobile", mobile);
		jo.put("type", type);
		url = HTTP + "api.example:8080"
				+ USER_SERVICE_METHOD
				+ "invite" + PARM_JSON
				+ URLEncoder.encode(jo.toString(), "UTF-8");
		// Prints the complete URL, including the encoded JSON, to standard output before the
		// request is sent.
		System.out.println("url------>" + url);
		return HttpUtils.getData(url, "UTF-8");
	}

	/**
	 * 邀请多个好友
	 *
	 * @return
	 * @throws Exception
	 */
	public static String invites(JSONArray json) throws Exception {
		String url = null;
		JSONObject jo = new JSONObject();
		// The caller's array is nested under list as is; its elements are not checked or reshaped
		// here.
		jo.put("list", json);
		// No query string here: service name and method travel as form parameters instead of in
		// the URL.
		url = HTTP + "api.example:8080" + "/rcserver/rcservice";

		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("serviceName", "UserService"));
		params.add(new BasicNameValuePair("method", "invites"));
		// parmJson holds raw JSON text, not URLEncoder output; any form encoding is left to
		// HttpUtils.postData.
		params.add(new BasicNameValuePair("parmJson", jo.toString()));

		// This is the only method that posts; all others use getData with everything in the URL.
		return HttpUtils.postData(url, params, "UTF-8");
	}

	/**
	 * 发送名片
	 *
	 * @return
	 * @throws Exception
	 */
	public static String sendCard(String userId, String targetId)
			throws Exception {
		JSONObject jo = new JSONObject();
		jo.put("user_id", userId);
		// The card target is sent under contact_id, matching the friend-request methods.
		jo.put("contact_id", targetId);

		String url = HTTP + "api.example:8080"
				+ USER_SERVICE_METHOD + "sendCard" + PARM_JSON
				+ URLEncoder.encode(jo.toString(), "UTF-8");

		return HttpUtils.getData(url, "UTF-8");
	}

	/**
	 * 设置用户身份证号
	 *
	 * @throws Exception
	 */
	public static String updateIDCard(String userId, String IDcard)
			throws Exception {
		JSONObject jo = new JSONObject();
		jo.put("user_id", userId);
		// The key IDcard keeps this capitalisation; the value is sent in the query string like
		// every other field.
		jo.put("IDcard", IDcard);

		String url = HTTP + "api.example:8080"
				+ USER_SERVICE_METHOD
				+ "updateIDCard" + PARM_JSON
				+ URLEncoder.encode(jo.toString(), "UTF-8");
		return HttpUtils.getData(url, "UTF-8");
	}

	/**
	 * 设置用户身份证号
	 *
	 * @throws Exception
	 */
	public static String updateIDCard_temp(String userId, String IDcard)
			throws Exception {
		JSONObject jo = new JSONObject();
		jo.put("user_id", userId);
		// The _temp setters below send the same payload as their counterparts without the suffix;
		// only the method name after method= differs.
		jo.put("IDcard", IDcard);

		String url = HTTP + "api.example:8080"
				+ USER_SERVICE_METHOD
				+ "updateIDCard_temp" + PARM_JSON
				+ URLEncoder.encode(jo.toString(), "UTF-8");
		return HttpUtils.getData(url, "UTF-8");
	}

	/**
	 * 设置用户头像
	 *
	 * @throws Exception
	 */
	public static String updateImgurl_temp(String userId, String imgurl)
			throws Exception {
		JSONObject jo = new JSONObject();
		jo.put("user_id", userId);
		jo.put("imgurl", imgurl);

		String url = HTTP + "api.example:8080"
				+ USER_SERVICE_METHOD
				+ "updateImgurl_temp" + PARM_JSON
				+ URLEncoder.encode(jo.toString(), "UTF-8");
		return HttpUtils.getData(url, "UTF-8");
	}

	/**
	 * 设置用户姓名
	 *
	 * @throws Exception
	 */
	public static String updateName_temp(String userId, String newName)
			throws Exception {
		JSONObject jo = new JSONObject();
		jo.put("user_id", userId);
		jo.put("newName", newName);

		String url = HTTP + "api.example:8080"
				+ USER_SERVICE_METHOD
				+ "updateName_temp" + PARM_JSON
				+ URLEncoder.encode(jo.toString(), "UTF-8");
		return HttpUtils.getData(url, "UTF-8");
	}

	/**
	 * 设置用户性别
	 *
	 * @throws Exception
	 */
	public static String updateSex_temp(String userId, String newSex)
			throws Exception {
		JSONObject jo = new JSONObject();
		jo.put("user_id", userId);
		jo.put("newSex", newSex);

		String url = HTTP + "api.example:8080"
				+ USER_SERVICE_METHOD
				+ "updateSex_temp" + PARM_JSON
				+ URLEncoder.encode(jo.toString(), "UTF-8");
		return HttpUtils.getData(url, "UTF-8");
	}

	/**
	 * 设置用户年龄
	 *
	 * @throws Exception
	 */
	public static String updateAge_temp(String userId, String newAge)
			throws Exception {
		JSONObject jo = new JSONObject();
		jo.put("user_id", userId);
		jo.put("newAge", newAge);

		String url = HTTP + "api.example:8080"
				+ USER_SERVICE_METHOD
				+ "updateAge_temp" + PARM_JSON
				+ URLEncoder.encode(jo.toString(), "UTF-8");
		return HttpUtils.getData(url, "UTF-8");
	}

	/**
	 * 掉线获取信息
	 *
	 * @return
	 * @throws Exception
	 */
	public static String getOffLine(String userId) throws Exception {
		JSONObject jo = new JSONObject();
		// Only user_id is sent; the response is returned unparsed.
		jo.put("user_id", userId);

		String url = HTTP + "api.example:8080"
				+ USER_SERVICE_METHOD
				+ "getOffLine" + PARM_JSON
				+ URLEncoder.encode(jo.toString(), "UTF-8");
		return HttpUtils.getData(url, "UTF-8");
	}

	/**
	 * 按工作单位获取联系人列表
	 *
	 * @return
	 * @throws Exception
	 */
	public static String getLinkManByWork(String userId, String workplace)
			throws Exception {
		JSONObject jo = new JSONObject();
		jo.put("user_id", userId);
		// The workplace text is matched by the server method getLinkManByWork; it is forwarded as
		// given.
		jo.put("workplace", workplace);

		String url = HTTP + "api.example:8080"
				+ USER_SERVICE_METHOD + "getLinkManByWork" + PARM_JSON
				+ URLEncoder.encode(jo.toString(), "UTF-8");
		return HttpUtils.getData(url, "UTF-8");
	}

	/**
	 * 获取定时提醒信息
	 *
	 * @param userId
	 * @return
	 * @throws Exception
	 */
	public static String getTimerRemind(String userId, String toId, int type)
			throws Exception {
		JSONObject jo = new JSONObject();
		jo.put("user_id", userId);
		jo.put("to_id", toId);
		// type is an int, so the JSON holds a bare number, for example "type":2 rather than "2".
		jo.put("type", type);

		String url = HTTP + "api.example:8080"
				+ USER_SERVICE_METHOD + "getTimerRemind" + PARM_JSON
				+ URLEncoder.encode(jo.toString(), "UTF-8");
		return HttpUtils.getData(url, "UTF-8");
	}

	/**
	 * 保存闹钟信息
	 *
	 * @param user_id
	 * @param contact_id
	 * @param create_time
	 * @param event_time
	 * @param send_time
	 * @param content
	 * @throws Exception
	 */
	public static String addTimerRemind(String user_id, String contact_id,
			String create_time, String event_time, String send_time, int type,
			String content, int cycle, int alert_type, String period)
			throws Exception {
		JSONObject jo = new JSONObject();
		jo.put("user_id", user_id);
		jo.put("contact_id", contact_id);
		jo.put("create_time", create_time);
		jo.put("event_time", event_time);
		jo.put("send_time", send_time);
		jo.put("content", content);
		// Times and content are copied as strings; type, cycle and alert_type are ints and become
		// JSON numbers, while period stays a string.
		jo.put("type", type);
		jo.put("cycle", cycle);
		jo.put("alert_type", alert_type);
		jo.put("period", period);

		String url = HTTP + "api.example:8080"
				+ USER_SERVICE_METHOD + "addTimerRemind" + PARM_JSON
				+ URLEncoder.encode(jo.toString(), "UTF-8");
		return HttpUtils.getData(url, "UTF-8");
	}

	/**
	 * 删除闹钟
	 *
	 * @param id
	 * @throws Exception
	 */
	public static String delTimerRemind(String user_id, String id)
			throws Exception {
		JSONObject jo = new JSONObject();
		jo.put("user_id", user_id);
		// The reminder id is sent together with user_id here, while getTimerRemindById sends the
		// id alone.
		jo.put("id", id);

		String url = HTTP + "api.example:8080"
				+ USER_SERVICE_METHOD + "delTimerRemind" + PARM_JSON
				+ URLEncoder.encode(jo.toString(), "UTF-8");
		return HttpUtils.getData(url, "UTF-8");
	}

	/**
	 * 根据闹钟id获取闹钟信息
	 *
	 * @param id
	 * @throws Exception
	 */
	public static String getTimerRemindById(String id) throws Exception {
		JSONObject jo = new JSONObject();
		// Only the reminder id is sent; no user id goes with it.
		jo.put("id", id);

		String url = HTTP + "api.example:8080"
				+ USER_SERVICE_METHOD + "getTimerRemindById" + PARM_JSON
				+ URLEncoder.encode(jo.toString(), "UTF-8");
		return HttpUtils.getData(url, "UTF-8");
	}

	/** 通过QQ登录 **/
	public static String loginqQQ(String openid, String nickname)
			throws Exception {
		String url = null;
		JSONObject jo = new JSONObject();
		// QQ login sends openid and name only, with no password, to the server method login_ys_qq.
		jo.put("openid", openid);
		jo.put("name", nickname);

		url = HTTP + "api.example:8080"
				+ USER_SERVICE_METHOD
				+ "login_ys_qq" + PARM_JSON
				+ URLEncoder.encode(jo.toString(), "UTF-8");
		return HttpUtils.getData(url, "UTF-8");
	}

	/** 微博登录 */
	public static String loginqWB(String uid, String name) throws Exception {
		String url = null;
		JSONObject jo = new JSONObject();
		// Weibo login mirrors loginqQQ but sends uid instead of openid and targets login_ys_wb.
		jo.put("uid", uid);
		jo.put("name", name);

		url = HTTP + "api.example:8080"
				+ USER_SERVICE_METHOD
				+ "login_ys_wb" + PARM_JSON
				+ URLEncoder.encode(jo.toString(), "UTF-8");
		return HttpUtils.getData(url, "UTF-8");
	}

	/**
	 * 绑定手机号
	 *
	 * @param user_id
	 * @param mobile
	 * @param verifyCode
	 * @return
	 * @throws Exception
	 */
	public static String bindMobile2(String user_id, String mobile,
			String verifyCode) throws Exception {
		JSONObject jo = new JSONObject();
		jo.put("user_id", user_id);
		jo.put("mobile", mobile);
		// Unlike bindMobile, no password is sent; only user, number and code.
		jo.put("verifyCode", verifyCode);

		String url = HTTP + "api.example:8080"
				+ USER_SERVICE_METHOD
				+ "bindMobile2" + PARM_JSON
				+ URLEncoder.encode(jo.toString(), "UTF-8");
		return HttpUtils.getData(url, "UTF-8");
	}

	/**
	 * 绑定手机号
	 *
	 * @param user_id
	 * @param mobile
	 * @param verifyCode
	 * @param pwd
	 * @return
	 * @throws Exception
	 */
	public static String bindMobile(String user_id, String mobile,
			String verifyCode, String pwd) throws Exception {
		JSONObject jo = new JSONObject();
		jo.put("user_id", user_id);
		jo.put("mobile", mobile);
		jo.put("verifyCode", verifyCode);
		// The password key here is pwd, not psw, and the value is sent without hashing.
		jo.put("pwd", pwd);

		String url = HTTP + "api.example:8080"
				+ USER_SERVICE_METHOD
				+ "bindMobile" + PARM_JSON
				+ URLEncoder.encode(jo.toString(), "UTF-8");
		return HttpUtils.getData(url, "UTF-8");
	}

	/**
	 * 解除绑定手机号
	 *
	 * @param user_id
	 * @param pwd
	 * @return
	 * @throws Exception
	 */
	public static String cancelBindMobile(String user_id, String pwd)
			throws Exception {
		JSONObject jo = new JSONObject();
		jo.put("user_id", user_id);
		// Unbinding sends the user id and pwd only; no mobile number or code is included.
		jo.put("pwd", pwd);

		String url = HTTP + "api.example:8080"
				+ USER_SERVICE_METHOD
				+ "cancelBindMobile" + PARM_JSON
				+ URLEncoder.encode(jo.toString(), "UTF-8");
		return HttpUtils.getData(url, "UTF-8");
	}

	/**
	 * 密码找回
	 *
	 * @throws Exception
	 */
	public static String findPassord2(String moblie, String newPassword,
			String verifyCode, String username) throws Exception {
		String url = null;
		JSONObject jo = new JSONObject();
		jo.put("mobile", moblie);
		jo.put("repsw", newPassword);
		jo.put("code", verifyCode);
		// Adds username to the three keys of findPassord and targets findpsw2 instead of findpsw.
		jo.put("username", username);

		url = HTTP + "api.example:8080"
				+ USER_SERVICE_METHOD + "findpsw2" + PARM_JSON
				+ URLEncoder.encode(jo.toString(), "UTF-8");
		return HttpUtils.getData(url, "UTF-8");
	}

}
