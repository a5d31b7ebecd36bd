/*
 * Fetches news, drug referral, science, health care, hospital and shop listings from the news
 * service on the fixed host, returning each raw response String from HttpUtils.getData. Each
 * method builds a JSONObject from its arguments, URL-encodes it as UTF-8 and appends it after the
 * service path and method name. Most requests fix hospital_id at 0, while getHosDy sends the
 * caller's hospital id instead. queryNewsDetailsUrl only builds the URL and does not fetch it.
 */
package com.garrivik.service.http;

import com.garrivik.utils.HttpUtils;

import java.net.URLEncoder;

import org.json.JSONObject;

public class HttpNewsService {
	private static final String TAG = "HttpNewsService";
	private static final String HTTP = "http://";
	/**
	 * Ends with "&method=" so the method name is appended directly, e.g.
	 * ...serviceName=NewsService&method=getNews.
	 */
	public static final String USER_SERVICE_METHOD = "/rcserver/rcservice?serviceName=NewsService"
					+ "&method=";
	private static final String PARM_JSON = "&parmJson=";
	
	public static String getHotNews()throws Exception{
		JSONObject jo = new JSONObject();
		jo.put("hospital_id",0);
		String url = HTTP+"api.healthapp.example:8080"
				+USER_SERVICE_METHOD+"getHotNews"
				+PARM_JSON
				+URLEncoder.encode(jo.toString(), "UTF-8");
		
		return HttpUtils.getData(url, "UTF-8");
	}
	
	public static String getNews(int page,int size)throws Exception{
		JSONObject jo = new JSONObject();
		// page and size are sent as JSON numbers: page 2 and size 10 give "page":2 and "size":10
		// next to "hospital_id":0.
		jo.put("page", page);
		jo.put("size", size);
		jo.put("hospital_id",0);
		String url = HTTP+"api.healthapp.example:8080"
				+USER_SERVICE_METHOD+"getNews"
				+PARM_JSON
				+URLEncoder.encode(jo.toString(), "UTF-8");
		
		return HttpUtils.getData(url, "UTF-8");
	}
	
	public static String getHotDrugReferral()throws Exception{
		JSONObject jo = new JSONObject();
		jo.put("hospital_id",0);
		String url = HTTP+"api.healthapp.example:8080"
				+USER_SERVICE_METHOD+"getHotDrugReferral"
				+PARM_JSON
				+URLEncoder.encode(jo.toString(), "UTF-8");
		
		return HttpUtils.getData(url, "UTF-8");
	}
	
	public static String getDrugReferral(int page,int size)throws Exception{
		JSONObject jo = new JSONObject();
		jo.put("page", page);
		jo.put("size", size);
		jo.put("hospital_id",0);
		String url = HTTP+"api.healthapp.example:8080"
				+USER_SERVICE_METHOD+"getDrugReferral"
				+PARM_JSON
				+URLEncoder.encode(jo.toString(), "UTF-8");
		
		return HttpUtils.getData(url, "UTF-8");
	}
	
	public static String getHotNewScience()throws Exception{
		JSONObject jo = new JSONObject();
		jo.put("hospital_id",0);
		String url = HTTP+"api.healthapp.example:8080"
				+USER_SERVICE_METHOD+"getHotNewScience"
				+PARM_JSON
				+URLEncoder.encode(jo.toString(), "UTF-8");
		
		return HttpUtils.getData(url, "UTF-8");
	}
	
	public static String getScienceNews(int page,int size)throws Exception{
		JSONObject jo = new JSONObject();
		jo.put("page", page);
		jo.put("size", size);
		jo.put("hospital_id",0);
		String url = HTTP+"api.healthapp.example:8080"
				+USER_SERVICE_METHOD+"getScienceNews"
				+PARM_JSON
				+URLEncoder.encode(jo.toString(), "UTF-8");
		
		return HttpUtils.getData(url, "UTF-8");
	}
	
	/**
	 * The String id is sent as a JSON string, so "5" gives {"id":"5"}, while the int overload
	 * below sends {"id":5}; the server receives different types.
	 */
	public static String queryNewsDetails(String id)throws Exception{
		JSONObject jo = new JSONObject();
		jo.put("id", id);
		String url = HTTP+"api.healthapp.example:8080"
				+USER_SERVICE_METHOD+"queryNewsDetails"
				+PARM_JSON
				+URLEncoder.encode(jo.toString(), "UTF-8");
		
		return HttpUtils.getData(url, "UTF-8");
	}
	
	public static String queryNewsDetails(int id)throws Exception{
		JSONObject jo = new JSONObject();
		jo.put("id", id);
		String url = HTTP+"api.healthapp.example:8080"
				+USER_SERVICE_METHOD+"queryNewsDetails"
				+PARM_JSON
				+URLEncoder.encode(jo.toString(), "UTF-8");
		
		return HttpUtils.getData(url, "UTF-8");
	}
	
	//查询文章详情的URL
	public static String queryNewsDetailsUrl(String id)throws Exception{
		JSONObject jo = new JSONObject();
		jo.put("id", id);
		String url = HTTP+"api.healthapp.example:8080"
				+USER_SERVICE_METHOD+"queryNewsDetails"
				+PARM_JSON
				+URLEncoder.encode(jo.toString(), "UTF-8");
		
		return url;
	}
	
	public static String getHealthCare(int page,int size)throws Exception{
		JSONObject jo = new JSONObject();
		jo.put("page", page);
		jo.put("size", size);
		jo.put("hospital_id",0);
		String url = HTTP+"api.healthapp.example:8080"
				+USER_SERVICE_METHOD+"getHealthCare"
				+PARM_JSON
				+URLEncoder.encode(jo.toString(), "UTF-8");
		
		return HttpUtils.getData(url, "UTF-8");
	}
	
	public static String getHosDy(String hospital_id,int page,int size)throws Exception{
		JSONObject jo = new JSONObject();
		jo.put("page", page);
		jo.put("size", size);
		// hospital_id here is the caller's String, sent as a JSON string instead of the number 0
		// used by the other listings.
		jo.put("hospital_id",hospital_id);
		String url = HTTP+"api.healthapp.example:8080"
				+USER_SERVICE_METHOD+"getHosDy"
				+PARM_JSON
				+URLEncoder.encode(jo.toString(), "UTF-8");
		
		return HttpUtils.getData(url, "UTF-8");
	}
	
	public static String getLhShop(int type,int page,int size)throws Exception{
		JSONObject jo = new JSONObject();
		jo.put("type", type);
		jo.put("page", page);
		// The page size goes under the key num rather than size, e.g. size 20 sends "num":20.
		jo.put("num", size);
		jo.put("hospital_id",0);
		String url = HTTP+"api.healthapp.example:8080"
				+USER_SERVICE_METHOD+"getLhShop"
				+PARM_JSON
				+URLEncoder.encode(jo.toString(), "UTF-8");
		
		return HttpUtils.getData(url, "UTF-8");
	}
	
    public static String getHOWHEALTHCARE()throws Exception{
    	JSONObject jo = new JSONObject();
		jo.put("hospital_id",0);
		String url = HTTP+"api.healthapp.example:8080"
				+USER_SERVICE_METHOD+"getHOWHEALTHCARE"
				+PARM_JSON
				+URLEncoder.encode(jo.toString(), "UTF-8");
		
		return HttpUtils.getData(url, "UTF-8");
    }
	
}
