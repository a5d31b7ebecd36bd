/*
 * Sends ConsultService requests that fetch the shop goods list and that request, accept or refuse
 * doctor-helper membership of a group. Each method builds a JSONObject from its arguments,
 * URL-encodes the JSON text as UTF-8 into the parmJson query parameter after the fixed host, path
 * and server method name, and returns the string HttpUtils.getData gives back. Nothing is shared
 * between calls but constants, and any encoding or request exception is passed on to the caller.
 */
package com.garrivik.service.http;

import com.garrivik.utils.HttpUtils;

import java.net.URLEncoder;

import org.json.JSONObject;

/**
 * 与会诊相关的网络请求
 */
public class HttpConsultService {
    private static final String TAG = HttpConsultService.class.getSimpleName();
    private static final String HTTP = "http://";
    private static final String PARM_JSON = "&parmJson=";
    public static final String CONSULT_SERVICE_METHOD = "/rcserver/rcservice?serviceName=ConsultService&method=";

    /**
     * 从服务器获取商品列表
     *
     * @return 商品列表json
     * @throws Exception
     */
    public static String getShopGoods() throws Exception {

        JSONObject jo = new JSONObject();
        // With no arguments an empty object is still encoded and sent, so the parmJson parameter
        // is present: {} encodes to %7B%7D.
        String url = HTTP + "service.example:8080"+CONSULT_SERVICE_METHOD+"getShopGoods"+PARM_JSON+ URLEncoder.encode(jo.toString(), "UTF-8");
        return HttpUtils.getData(url, "UTF-8");
    }
    /**添加医生助手*/
    public static  String addDoctorHelper(String from_id, String from_name, String from_img, String user_id,
                                          String user_name, String user_img, String group_id, String group_name, String time) throws Exception{
        JSONObject jo = new JSONObject();
        jo.put("from_id", from_id);
        jo.put("from_name", from_name);
        jo.put("from_img", from_img);
        jo.put("user_id", user_id);
        jo.put("user_name", user_name);
        jo.put("user_img", user_img);
        jo.put("group_id", group_id);
        jo.put("group_name", group_name);
        // The time argument is sent under the key leave_time rather than time.
        jo.put("leave_time", time);

        String url=HTTP+ "service.example:8080"+CONSULT_SERVICE_METHOD+"addDoctorHelper"+PARM_JSON+ URLEncoder.encode(jo.toString(),"UTF-8");
        return HttpUtils.getData(url, "UTF-8");
    }
    /**通过或拒绝成为医生助手*/
    public static  String passOrRefuseHelper(String from_id, String from_name, String from_img, String to_id,
                                             String to_name, String to_img, String group_id, int status) throws Exception{
        JSONObject jo = new JSONObject();
        jo.put("from_id", from_id);
        jo.put("from_name", from_name);
        jo.put("from_img", from_img);
        jo.put("to_id", to_id);
        jo.put("to_name", to_name);
        jo.put("to_img", to_img);
        jo.put("group_id", group_id);
        // status is converted to a string first, so a status of 1 is sent as "1" rather than the
        // JSON number 1.
        jo.put("status", String.valueOf(status));

        String url=HTTP+ "service.example:8080"+CONSULT_SERVICE_METHOD+"passOrRefuseHelper"+PARM_JSON+ URLEncoder.encode(jo.toString(),"UTF-8");
        return HttpUtils.getData(url, "UTF-8");
    }
}
