/*
 * Builds and sends requests to the CaseService endpoint for case posts, their comments and
 * electronic medical records. Each method packs its arguments into a JSONObject, URL-encodes the
 * JSON text as UTF-8, and appends it as the parmJson query parameter after a fixed host, the
 * CASE_SERVICE_METHOD path and the server method name. The finished URL goes to HttpUtils.getData
 * with UTF-8, and whatever string that returns is handed back unparsed. The methods share nothing
 * but constants, so they can be called in any order, and each passes on any exception from
 * encoding or the request.
 */
package com.garrivik.service.http;

import com.garrivik.bean.Attachment;
import com.garrivik.utils.HttpUtils;

import java.net.URLEncoder;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 与病历相关的网络请求
 *
 */
public class HttpCaseService {
    private static final String TAG = HttpCaseService.class.getSimpleName();
    private static final String HTTP = "http://";
    private static final String PARM_JSON = "&parmJson=";
    /**
     * Public so other code can build URLs for the same service; the server method name is appended
     * directly after the trailing equals sign.
     */
    public static final String CASE_SERVICE_METHOD = "/rcserver/rcservice?serviceName=CaseService&method=";

    /**添加病历说说*/
    public static String addCase(String  writer_id, String user_id, String content,String d_time,
                                 ArrayList<Attachment> l) throws Exception
    {
        // Keys are the server's field names, not the Java parameter names; org.json removes a key
        // whose value is null, so a null content leaves the field out instead of sending null.
        JSONObject jo = new JSONObject();
        jo.put("user_id", user_id);
        jo.put("writer_id", writer_id);
        jo.put("content", content);
        jo.put("d_time", d_time);
        // Each attachment becomes one object with type, url, file_name and size; an empty list
        // yields "files":[], while a null list throws NullPointerException in the loop before any
        // request is made.
        JSONArray ja = new JSONArray();
        for (Attachment attachment : l) {
            JSONObject jso = new JSONObject();
            jso.put("type", attachment.getType());
            jso.put("url", attachment.getUrl());
            jso.put("file_name", attachment.getName());
            jso.put("size",attachment.getSize());
            ja.put(jso);
        }
        jo.put("files", ja);

        // URL-encoding keeps the JSON's quotes, braces and colons from breaking the query string;
        // for example {"id":"7"} becomes %7B%22id%22%3A%227%22%7D, and spaces become plus signs.
        String url=HTTP+ "service.example:8080"+CASE_SERVICE_METHOD+"addCase"+PARM_JSON+ URLEncoder.encode(jo.toString(),"UTF-8");
        return HttpUtils.getData(url, "UTF-8");
    }

    /**获取病历说说*/
    public static String findCase(String d_id, String page, String num) throws Exception
    {
        JSONObject jo = new JSONObject();
        // The d_id argument is sent under the key user_id; page and num stay strings, so the JSON
        // carries "page":"1" rather than a number.
        jo.put("user_id", d_id);
        jo.put("page", page);
        jo.put("size", num);
        String url=HTTP+ "service.example:8080"+CASE_SERVICE_METHOD+"findCase"+PARM_JSON+ URLEncoder.encode(jo.toString(),"UTF-8");
        return HttpUtils.getData(url, "UTF-8");
    }
    /**删除病历说说 */
    public static String deleteCase(String case_id) throws Exception
    {
        JSONObject jo = new JSONObject();
        jo.put("id", case_id);

        // The server method is delCase, not the Java method's name.
        String url=HTTP+ "service.example:8080"+CASE_SERVICE_METHOD+"delCase"+PARM_JSON+ URLEncoder.encode(jo.toString(),"UTF-8");
        return HttpUtils.getData(url, "UTF-8");
    }

    /**添加病历评论*/
    public static String addComment(String case_id, String userid, String d_time, String content) throws Exception {
    	JSONObject jo = new JSONObject();
    	jo.put("case_id", case_id);
    	// The commenting user's id is sent as writer_id, the same key addCase uses for the author.
    	jo.put("writer_id", userid);
    	jo.put("d_time", d_time);
    	jo.put("content", content);
    	
    	// On the server side comments go through the report methods addReport, delReport and
    	// getAllReport.
    	String url=HTTP+ "service.example:8080"+CASE_SERVICE_METHOD+"addReport"+PARM_JSON+ URLEncoder.encode(jo.toString(),"UTF-8");
    	return HttpUtils.getData(url, "UTF-8");
    }

    /**删除病历评论 */
    public static String deleteComment(String comment_id) throws Exception
    {
        JSONObject jo = new JSONObject();
        jo.put("id", comment_id);

        String url=HTTP+ "service.example:8080"+CASE_SERVICE_METHOD+"delReport"+PARM_JSON+ URLEncoder.encode(jo.toString(),"UTF-8");
        return HttpUtils.getData(url, "UTF-8");
    }
    
    /**获取病历评论 */
    public static String getComment(String case_id,String page, String num) throws Exception
    {
    	JSONObject jo = new JSONObject();
    	jo.put("case_id", case_id);
    	jo.put("page", page);
    	jo.put("size", num);
    	
    	String url=HTTP+ "service.example:8080"+CASE_SERVICE_METHOD+"getAllReport"+PARM_JSON+ URLEncoder.encode(jo.toString(),"UTF-8");
    	return HttpUtils.getData(url, "UTF-8");
    }

    /**
     * 根据id获取病历说说
     * @param case_id id
     * @return
     * @throws Exception
     */
    public static String findCaseById(String case_id) throws Exception
    {
        JSONObject jo = new JSONObject();
        jo.put("case_id", case_id);

        String url=HTTP+ "service.example:8080"+CASE_SERVICE_METHOD+"findCaseById"+PARM_JSON+ URLEncoder.encode(jo.toString(),"UTF-8");
        return HttpUtils.getData(url, "UTF-8");
    }
    
    /**
     * 获取与该医生所有相关的电子病历
     * @param d_id 医生id
     * @param page 页码
     * @param num 每页的条数
     * @return
     * @throws Exception
     */
    public static String getMEC_ys2(String d_id, int page, int num) throws Exception
    {
        JSONObject jo = new JSONObject();
        jo.put("d_id", d_id);
        // Unlike findCase and getComment, page and num are ints here and serialize as JSON
        // numbers, for example "page":2, and the page size key is num rather than size.
        jo.put("page", page);
        jo.put("num", num);

        String url=HTTP+ "service.example:8080"+CASE_SERVICE_METHOD+"getMEC_ys2"+PARM_JSON+ URLEncoder.encode(jo.toString(),"UTF-8");
        return HttpUtils.getData(url, "UTF-8");
    }

    public static String myReply( String user_id, int page, int num) throws Exception
    {
        JSONObject jo = new JSONObject();
        // The user id is sent under d_id, the key getMEC_ys2 uses for the doctor.
        jo.put("d_id", user_id);
        jo.put("page", page);
        jo.put("num", num);

        String url=HTTP+ "service.example:8080"+CASE_SERVICE_METHOD+"myReply"+PARM_JSON+ URLEncoder.encode(jo.toString(),"UTF-8");
        return HttpUtils.getData(url, "UTF-8");

    }

    /**
     * 根据电子病历id获取电子病历信息
     * @param user_id 用户id
     * @param mec_id 电子病历id
     * @param num 每页的条数
     * @param page 页码
     * @return
     * @throws Exception
     */
    public static String getMECById(String user_id, String mec_id, int num, int page) throws Exception
    {
        JSONObject jo = new JSONObject();
        // num and page arrive in that order but are stored by key, so the parameter order does not
        // change the JSON.
        jo.put("user_id", user_id);
        jo.put("mec_id", mec_id);
        jo.put("page", page);
        jo.put("num", num);

        String url=HTTP+ "service.example:8080"+CASE_SERVICE_METHOD+"getMECById"+PARM_JSON+ URLEncoder.encode(jo.toString(),"UTF-8");
        return HttpUtils.getData(url, "UTF-8");

    }

    /**
     * 将电子病历和医生关联起来
     * @param d_id 医生id
     * @param mec_id 电子病历id
     * @return
     * @throws Exception 
     */
    public static String addAnswer(String d_id, String mec_id) throws Exception {

        JSONObject jo = new JSONObject();
        jo.put("d_id", d_id);
        jo.put("sec_id", mec_id);

        String url=HTTP+ "service.example:8080"+CASE_SERVICE_METHOD+"addAnswer"+PARM_JSON+ URLEncoder.encode(jo.toString(),"UTF-8");
        return HttpUtils.getData(url, "UTF-8");
    }

    /**
     * 回复某一电子病历给用户
     * @param user_id 用户id
     * @param mec_id 电子病历
     * @param content 文字内容
     * @param appendixs 文件
     * @param type 类型
     * @param extra 备注
     * @return
     * @throws Exception
     */
    public static String replyMEC(String user_id, String mec_id,String content,JSONObject appendixs,String type, String extra) throws Exception {
        JSONObject jo = new JSONObject();
        jo.put("user_id", user_id);
        jo.put("mec_id", mec_id);
        jo.put("content", content);
        jo.put("type", type);
        jo.put("extra", extra);

        // appendixs is always sent as an array: empty when the argument is null, otherwise a
        // single-element array wrapping the given object.
        JSONArray ja = new JSONArray();
        if (appendixs != null) {
            ja.put(appendixs);
        }
        jo.put("appendixs", ja);

        String url=HTTP+ "service.example:8080"+CASE_SERVICE_METHOD+"replyMEC"+PARM_JSON+ URLEncoder.encode(jo.toString(),"UTF-8");
        return HttpUtils.getData(url, "UTF-8");
    }

    /**
     * 获取病历报告
     * @param user_id 用户id
     * @param ck_ichid 报告id
     * @return
     * @throws Exception 
     */
    public static String getMedicalReport(String user_id, String ck_ichid) throws Exception
    {
        JSONObject jo = new JSONObject();
        jo.put("user_id", user_id);
        jo.put("ck_ichid", ck_ichid);

        String url=HTTP+ "service.example:8080"+CASE_SERVICE_METHOD+"getMedicalReport"+PARM_JSON+ URLEncoder.encode(jo.toString(),"UTF-8");
        return HttpUtils.getData(url, "UTF-8");
    }

    /**
     * 转诊
     * @param fc_id 电子病历id
     * @param  d_id 转诊的医生id
     * @return
     * @throws Exception
     */
    public static String triage(String fc_id, String d_id) throws Exception {
        JSONObject jo = new JSONObject();
        jo.put("fc_id", fc_id);
        // The target doctor goes under to_d_id, while fc_id carries the record id unchanged.
        jo.put("to_d_id", d_id);

        String url=HTTP+ "service.example:8080"+CASE_SERVICE_METHOD+"triage"+PARM_JSON+ URLEncoder.encode(jo.toString(),"UTF-8");
        return HttpUtils.getData(url, "UTF-8");

    }
}
