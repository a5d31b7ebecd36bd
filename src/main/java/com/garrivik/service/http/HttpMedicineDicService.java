/*
 * Builds request URLs for the medication service on the fixed host and returns whatever
 * HttpUtils.getData yields for each one as a raw String. Each method fills a JSONObject with its
 * arguments and URL-encodes its text as UTF-8. It then appends that text after the service path,
 * the method name and the parmJson key. No state is shared between calls, so they can run in any
 * order. Callers receive the unparsed response and must handle any checked exception from building
 * the JSON, encoding it or fetching.
 */
package com.garrivik.service.http;

import com.garrivik.utils.HttpUtils;

import java.net.URLEncoder;

import org.json.JSONObject;

public class HttpMedicineDicService {
    private static final String TAG = "HttpMedicineDicService";
    private static final String HTTP = "http://";
    /**
     * Public so other code can reuse the service path; it ends in "&method=" so the server method
     * name is appended directly, e.g. "findAll" gives
     * ...serviceName=MedicationService&method=findAll.
     */
    public static final String USER_SERVICE_METHOD = "/rcserver/rcservice?serviceName=MedicationService"
                    + "&method=";
    private static final String PARM_JSON = "&parmJson=";
    
    public static String findAll()throws Exception{
        // An empty JSONObject prints as "{}", which URLEncoder turns into %7B%7D, so the request
        // still carries a parmJson value.
        JSONObject jo = new JSONObject();
        
        String url = HTTP + "api.healthapp.example:8080"
        +USER_SERVICE_METHOD+"findAll"
                +PARM_JSON
                +URLEncoder.encode(jo.toString(), "UTF-8");
        
        return HttpUtils.getData(url, "UTF-8");
    }
    
    public static String findAllType()throws Exception{
        JSONObject jo = new JSONObject();
        
        String url = HTTP + "api.healthapp.example:8080"
        +USER_SERVICE_METHOD+"findAllType"
                +PARM_JSON
                +URLEncoder.encode(jo.toString(), "UTF-8");
        System.out.println("url--->"+url);
        return HttpUtils.getData(url, "UTF-8");
    }
    
    public static String findIllness(int type_id)throws Exception{
        JSONObject jo = new JSONObject();
        // The integer is sent as a JSON number: type_id 7 becomes {"type_id":7}, which is encoded
        // as %7B%22type_id%22%3A7%7D.
        jo.put("type_id", type_id);       
        
        String url = HTTP + "api.healthapp.example:8080"
        +USER_SERVICE_METHOD+"findIllness"
                +PARM_JSON
                +URLEncoder.encode(jo.toString(), "UTF-8");
        System.out.println("url--->"+url);
        return HttpUtils.getData(url, "UTF-8");
    }
    
    public static String findIllnessById(int id)throws Exception{
        JSONObject jo = new JSONObject();
        jo.put("id", id);       
        
        String url = HTTP + "api.healthapp.example:8080"
        +USER_SERVICE_METHOD+"findIllnessById"
                +PARM_JSON
                +URLEncoder.encode(jo.toString(), "UTF-8");
        System.out.println("findIllnessByIdurl--->"+url);
        return HttpUtils.getData(url, "UTF-8");
    }
    
    public static String findByIllness(int id)throws Exception{
        JSONObject jo = new JSONObject();
        // The key is spelled "illess_id" and must match the server's parameter exactly.
        jo.put("illess_id", id);       
        
        String url = HTTP + "api.healthapp.example:8080"
        +USER_SERVICE_METHOD+"findByIllness"
                +PARM_JSON
                +URLEncoder.encode(jo.toString(), "UTF-8");
        System.out.println("findByIdurl--->"+url);
        return HttpUtils.getData(url, "UTF-8");
    }
    
    public static String findById(int id)throws Exception{
        JSONObject jo = new JSONObject();
        jo.put("id", id);       
        
        String url = HTTP + "api.healthapp.example:8080"
        +USER_SERVICE_METHOD+"findById"
                +PARM_JSON
                +URLEncoder.encode(jo.toString(), "UTF-8");
        System.out.println("findById--->"+url);
        return HttpUtils.getData(url, "UTF-8");
    }
    
    public static String findAllVender()throws Exception{
        JSONObject jo = new JSONObject();     
        
        String url = HTTP + "api.healthapp.example:8080"
        +USER_SERVICE_METHOD+"findAllVender"
                +PARM_JSON
                +URLEncoder.encode(jo.toString(), "UTF-8");
        System.out.println("findAllVender--->"+url);
        return HttpUtils.getData(url, "UTF-8");
    }
    
    public static String findByVender(String vender)throws Exception{
        JSONObject jo = new JSONObject();  
        // The vender text is placed inside the JSON before encoding, so any characters in it that
        // are not URL-safe are encoded along with the rest, with spaces becoming '+'.
        jo.put("vender", vender);
        
        String url = HTTP + "api.healthapp.example:8080"
        +USER_SERVICE_METHOD+"findByVender"
                +PARM_JSON
                +URLEncoder.encode(jo.toString(), "UTF-8");
        System.out.println("findByVender--->"+url);
        return HttpUtils.getData(url, "UTF-8");
    }
    
    
}
