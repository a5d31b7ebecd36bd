/*
 * Talks to the message service on the fixed host to send chat messages, manage groups and orders,
 * read message history and query server time. Most methods build a JSONObject, URL-encode it as
 * UTF-8 after the service path and method name, and return the raw String from HttpUtils.getData.
 * Sending works differently. sendTextMessage reads the current user from the "config" preferences,
 * stores the message and session locally, then hands off to sendMessage. sendMessage builds the
 * URL and starts a SendMessageThread instead of fetching itself. When TestData.TEST_DATA is set,
 * createGroup and getGroupUser return fixed JSON without making a request.
 */
package com.garrivik.service.http;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.garrivik.bean.MsgItem;
import com.garrivik.bean.Session;
import com.garrivik.db.MessageDB;
import com.garrivik.db.SessionDB;
import com.garrivik.service.ClientController;
import com.garrivik.test.TestData;
import com.garrivik.thread.SendMessageThread;
import com.garrivik.utils.ChatUtils;
import com.garrivik.utils.HttpUtils;
import com.garrivik.utils.StringUtils;
import com.garrivik.utils.TimeUtils;

import java.net.URLEncoder;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class HttpMessageService {
    private static final String TAG = HttpConsultService.class.getSimpleName();
    private static final String HTTP = "http://";
    /**
     * Ends with "&method=" so the server method name is appended directly; several Java names
     * differ from the server names they send, such as getOrderId sending getIndentId.
     */
    public static final String MESSAGE_SERVICE_METHOD = "/rcserver/rcservice?serviceName=MessageService"
                    + "&method=";
    private static final String PARM_JSON = "&parmJson=";

    /**
     * Works through side effects: it may assign the message id, sets the item state and starts the
     * send on a separate thread, so it returns before any response. The catch covers only errors
     * raised while building the payload or starting the thread.
     */
    public static void sendMessage(Context context,Session session,MsgItem item){
        try{
            JSONObject json = new JSONObject();
            // A missing or empty id is generated here so the payload, the thread and any failure
            // update all use the same id.
            if(TextUtils.isEmpty(item.getMid())){
                item.setMid(ChatUtils.getMessageId());
            }
            json.put("id", item.getMid());
            json.put("type", item.getType());
            // The send time is the device clock at the moment the payload is built, not the item's
            // stored time.
            json.put("ttime", TimeUtils.fromMilliseconds(System.currentTimeMillis()));


            json.put("to_id", session.getSid());
            json.put("to_img", StringUtils.notAllowNull(session.getImg()));
            json.put("to_name", session.getName());
            json.put("from_id", item.getUid());
            json.put("from_img", StringUtils.notAllowNull(item.getImg()));
            json.put("from_name", item.getName());
            json.put("from_type", 0);
            // Sessions of type 1001 are sent with tType 0, the same as a type 0 session; every
            // other type is sent unchanged, e.g. type 1 gives tType 1.
            if(session.getType() == 1001){
                json.put("tType", 0);
            }else{
                json.put("tType", session.getType());
            }
            json.put("content", item.getMsg());
            json.put("extra", item.getExtra());
            // The attachment array is always present; it holds one file object for types 2, 3 and
            // 4 and stays empty otherwise, so a type 1 text message sends "appendixs":[].
            JSONArray appendixs = new JSONArray();
            // message types that carry a file attachment
            if(item.getType() == 3 || item.getType() == 2|| item.getType() == 4){
                JSONObject file = new JSONObject();
                file.put("url", item.getFileUrl());
                file.put("file_name", item.getFileName());
                file.put("file_size", item.getFileSize());
                appendixs.put(file);
            }
            json.put("appendixs", appendixs);

            String url = HTTP + "api.healthapp.example:8080"
                    + MESSAGE_SERVICE_METHOD + "sendMessage"
                    + PARM_JSON + URLEncoder.encode(json.toString(), "UTF-8") ;

            // State is marked 1 only after the URL has been built, so an encoding failure above
            // leads straight to the failure path with state 3.
            item.setState(1);
            // The thread receives the session's user and target ids plus the message id; the URL
            // already contains the whole payload.
            new SendMessageThread(context, session.getUid(), session.getSid(), item.getMid(), url).start();

        }catch (Exception e){
            e.printStackTrace();

            item.setState(3);
            item.setState(3);
            // The stored row is marked 3 by user, target and message id, so it must already exist;
            // sendTextMessage ensures this by inserting before it calls here.
            MessageDB messageDB = new MessageDB(context);
            messageDB.updateState(session.getUid(), session.getSid(), item.getMid(), 3);

            // Broadcasts the send-failure action with no extras, so receivers learn that a send
            // failed but not which message.
            Intent it = new Intent();
            it.setAction("com.garrivik.medicalcircle.ys.chat.sendfailure");
            context.sendBroadcast(it);
        }
    }

    /**
     * Sends a text message to to_id from the user saved in preferences. Missing preference values
     * default to empty strings, so with no stored user the message goes out with an empty sender
     * id.
     */
    public static void sendTextMessage(Context context, String to_id,
                                       String to_name,
                                       String to_img,
                                       String msg){

        String userId = context.getSharedPreferences("config", Context.MODE_PRIVATE).getString("userid", "");
        String  userName = context.getSharedPreferences("config", Context.MODE_PRIVATE).getString("nickname", "");
        String headImg =  context.getSharedPreferences("config", Context.MODE_PRIVATE).getString("headimg", "");
        SessionDB sessionDB = new SessionDB(context);
        MessageDB messageDB = new MessageDB(context);
        // Looks up an existing type 0 session for this pair; when none exists a new one is built
        // from the arguments and saved only after the message is inserted below.
        Session session = sessionDB.get(userId,to_id,0);
        if(session == null){
            session = new Session();
            session.setUid(userId);
            session.setSid(to_id);
            session.setName(to_name);
            session.setImg(to_img);
            session.setTime(System.currentTimeMillis());
            session.setType(0);
        }

        // The message is built as outgoing with state 1 and inserted into the database before
        // sending, so sendMessage's failure path has a row to update.
        MsgItem item = new MsgItem();

        item.setUid(session.getUid());
        item.setSid(session.getSid());
        item.setType(1);//文字消息
        item.setTime(System.currentTimeMillis());
        item.setIncome(false);
        item.setMid(ChatUtils.getMessageId());
        item.setState(1);
        item.setSender(userId);
        item.setName(userName);
        item.setImg(headImg);
        item.setMsg(msg);
        messageDB.insert(item);

        session.setMsg(item.getMsg());
        // The session time adds the client context's error time to the current time, e.g. a now of
        // 1000 ms and an error time of 50 gives 1050.
        session.setTime(System.currentTimeMillis() + ClientController.getController(context).getClientContext().getErrorTime());
        sessionDB.save(session);

        // The id is already set above, so sendMessage keeps it rather than generating another.
        sendMessage(context, session, item);
    }
    //创建群
    public static String createGroup(String userId, ArrayList<String> ids, String name)
            throws Exception {
        // ids must not be null because the loop iterates it; an empty list sends "inviteId":[].
        // The returned String is the raw response.
        JSONObject jo = new JSONObject();
        jo.put("createId", userId);
        jo.put("group_name", name);
        JSONArray inviteId = new JSONArray();
        for (String id : ids) {
            inviteId.put(id);
        }
        jo.put("inviteId", inviteId);
        String url = HTTP + "api.healthapp.example:8080"
                + MESSAGE_SERVICE_METHOD + "createGroup"
                + PARM_JSON + URLEncoder.encode(jo.toString(), "UTF-8");
        // The URL is built first but is not used in test mode, where the canned reply gives group
        // id "16".
        if(TestData.TEST_DATA){
            return "{\"code\":2,\"result\":{\"groupId\":\"16\"}}";
        }
        return HttpUtils.getData(url, "UTF-8");
    }

    public static String exitGroup(String groupId,String userId,int type)throws Exception{
        JSONObject jo = new JSONObject();
        jo.put("group_id", groupId);
        // Type is sent as a JSON string, so 2 becomes "type":"2", unlike updateGroup, which sends
        // it as a number.
        jo.put("type", String.valueOf(type));
        JSONArray userIds = new JSONArray();
        userIds.put(userId);
        jo.put("user_id", userId);

        String url = HTTP + "api.healthapp.example:8080"
                + MESSAGE_SERVICE_METHOD + "exitGroup"
                + PARM_JSON + URLEncoder.encode(jo.toString(), "UTF-8");

        return HttpUtils.getData(url, "UTF-8");
    }

    public static String addUserToGroup(String userId, String groupId,
                                        ArrayList<String> ids) throws Exception {
        JSONObject jo = new JSONObject();
        // The acting user goes under invite_id while the added users form an array under user_id;
        // the server method name is groupAddToUser.
        jo.put("invite_id", userId);
        jo.put("group_id", groupId);
        JSONArray userIds = new JSONArray();
        for (String id : ids) {
            userIds.put(id);
        }
        jo.put("user_id", userIds);

        String url = HTTP + "api.healthapp.example:8080"
                + MESSAGE_SERVICE_METHOD + "groupAddToUser"
                + PARM_JSON + URLEncoder.encode(jo.toString(), "UTF-8");

        return HttpUtils.getData(url, "UTF-8");
    }

    public static String removeUserFromGroup(String userId,String groupId,String targetId)throws Exception{
        JSONObject jo = new JSONObject();
        jo.put("user_id", userId);
        jo.put("group_id", groupId);
        JSONArray userIds = new JSONArray();
        userIds.put(targetId);
        jo.put("user_id", userIds);

        String url = HTTP + "api.healthapp.example:8080"
                + MESSAGE_SERVICE_METHOD + "groupRemoveToUser"
                + PARM_JSON + URLEncoder.encode(jo.toString(), "UTF-8");

        return HttpUtils.getData(url, "UTF-8");
    }

    public static String getGroupUser(String userId, String groupId)
            throws Exception {
        JSONObject jo = new JSONObject();
        jo.put("group_id", groupId);
        jo.put("user_id", userId);
        String url = HTTP + "api.healthapp.example:8080"
                + MESSAGE_SERVICE_METHOD + "queryGroupUser"
                + PARM_JSON + URLEncoder.encode(jo.toString(), "UTF-8");
        // In test mode this returns an empty member list instead of making a request.
        if(TestData.TEST_DATA){
            return "{\"code\":2,\"result\":{\"data\":[]}}";
        }
        return HttpUtils.getData(url, "UTF-8");
    }

    public static String updateGroupInfo(String userId, String groupId,
                                         String groupName, String groupImg) throws Exception {

        JSONObject jo = new JSONObject();
        jo.put("user_id", userId);
        jo.put("group_id", groupId);
        jo.put("group_name", groupName);
        jo.put("group_img", groupImg);

        String url = HTTP + "api.healthapp.example:8080"
                + MESSAGE_SERVICE_METHOD + "updateGroupInfo"
                + PARM_JSON + URLEncoder.encode(jo.toString(), "UTF-8");

        return HttpUtils.getData(url, "UTF-8");
    }

    /**
     * All fields are passed as strings, so price "30" is sent as "price":"30" rather than as a
     * number; the server method is getIndentId.
     */
    public static String getOrderId(String userId,String doctorId,String duration,String price,String content)throws Exception{
        JSONObject jo = new JSONObject();
        jo.put("p_id", userId);
        jo.put("d_id", doctorId);
        jo.put("duration", duration);
        jo.put("price", price);
        jo.put("content", content);

        String url = HTTP + "api.healthapp.example:8080"
                + MESSAGE_SERVICE_METHOD + "getIndentId"
                + PARM_JSON + URLEncoder.encode(jo.toString(), "UTF-8");

        return HttpUtils.getData(url, "UTF-8");
    }

    public static String getOrderDetail(String id)throws Exception{
        JSONObject jo = new JSONObject();
        jo.put("order_id", id);

        String url = HTTP + "api.healthapp.example:8080"
                + MESSAGE_SERVICE_METHOD + "getIndentDetails"
                + PARM_JSON + URLEncoder.encode(jo.toString(), "UTF-8");

        return HttpUtils.getData(url, "UTF-8");
    }

    /**
     * brName is sent as p_name and ysName as d_name, matching the p_id and d_id keys used when an
     * order is created.
     */
    public static String changeOrderStatus(String id,String state,String brName,String ysName)throws Exception{
        JSONObject jo = new JSONObject();
        jo.put("order_id", id);
        jo.put("state", state);
        jo.put("p_name", brName);
        jo.put("d_name", ysName);
        String url = HTTP + "api.healthapp.example:8080"
                + MESSAGE_SERVICE_METHOD + "changeStatus"
                + PARM_JSON + URLEncoder.encode(jo.toString(), "UTF-8");
        return HttpUtils.getData(url, "UTF-8");
    }

    //获取系统消息
    public static String getSystemMessage(String userId,String time,String size)throws Exception{
        // time and size are sent exactly as the caller's strings, with no parsing or defaulting
        // here.
        JSONObject jo = new JSONObject();
        jo.put("userId", userId);
        jo.put("time", time);
        jo.put("size", size);
        String url = HTTP + "api.healthapp.example:8080"
                + MESSAGE_SERVICE_METHOD + "getSystemMessage"
                + PARM_JSON + URLEncoder.encode(jo.toString(), "UTF-8");
        return HttpUtils.getData(url, "UTF-8");
    }

    //获取群消息
    public static String getGroupMessage(String groupId,String time,String size)throws Exception{
        JSONObject jo = new JSONObject();
        jo.put("group_id", groupId);
        jo.put("time", time);
        jo.put("size", size);

        String url = HTTP + "api.healthapp.example:8080"
                + MESSAGE_SERVICE_METHOD + "getGroupMessage"
                + PARM_JSON + URLEncoder.encode(jo.toString(), "UTF-8");

        return HttpUtils.getData(url, "UTF-8");
    }

    //获取单聊消息
    public static String getChatMessage(String userId,String targetId,String time,String size)throws Exception{
        JSONObject jo = new JSONObject();
        jo.put("userId", userId);
        jo.put("to_id", targetId);
        jo.put("time", time);
        jo.put("size", size);

        String url = HTTP + "api.healthapp.example:8080"
                + MESSAGE_SERVICE_METHOD + "getSingleMessage"
                + PARM_JSON + URLEncoder.encode(jo.toString(), "UTF-8");

        return HttpUtils.getData(url, "UTF-8");
    }

    //群列表
    public static String getGroupList(String userId)throws Exception{
        JSONObject jo = new JSONObject();
        jo.put("user_id", userId);

        String url = HTTP + "api.healthapp.example:8080"
                + MESSAGE_SERVICE_METHOD + "getGroupList"
                + PARM_JSON + URLEncoder.encode(jo.toString(), "UTF-8");

        return HttpUtils.getData(url, "UTF-8");
    }

    //当前订单
    public static String getNowIndent(String userId)throws Exception{
        // The user id is sent under d_id, the same key getOrderId uses for the doctor.
        JSONObject jo = new JSONObject();
        jo.put("d_id", userId);

        String url = HTTP + "api.healthapp.example:8080"
                + MESSAGE_SERVICE_METHOD + "getNowIndent"
                + PARM_JSON + URLEncoder.encode(jo.toString(), "UTF-8");

        return HttpUtils.getData(url, "UTF-8");
    }

    //服务历史
    public static String getHistoryIndent(String userId)throws Exception{
        JSONObject jo = new JSONObject();
        jo.put("d_id", userId);

        String url = HTTP + "api.healthapp.example:8080"
                + MESSAGE_SERVICE_METHOD + "getHistoryIndent"
                + PARM_JSON + URLEncoder.encode(jo.toString(), "UTF-8");

        return HttpUtils.getData(url, "UTF-8");
    }

    //全部订单列表
    public static String getAllIndent(String userId)throws Exception{
        JSONObject jo = new JSONObject();
        jo.put("d_id", userId);

        String url = HTTP + "api.healthapp.example:8080"
                + MESSAGE_SERVICE_METHOD + "getAllIndent"
                + PARM_JSON + URLEncoder.encode(jo.toString(), "UTF-8");

        return HttpUtils.getData(url, "UTF-8");
    }

    //续单
    public static String addAddIndent(String userId,String doctorId,String price,String content)throws Exception{
        // Sends the same fields as getOrderId except duration, to the server method addAddIndent.
        JSONObject jo = new JSONObject();
        jo.put("p_id", userId);
        jo.put("d_id", doctorId);
        jo.put("price", price);
        jo.put("content", content);

        String url = HTTP + "api.healthapp.example:8080"
                + MESSAGE_SERVICE_METHOD + "addAddIndent"
                + PARM_JSON + URLEncoder.encode(jo.toString(), "UTF-8");

        return HttpUtils.getData(url, "UTF-8");
    }

    //获取服务器时间
    public static String getNowTime()throws Exception{
        // Sends an empty object, encoded as %7B%7D, because the server method takes no parameters.
        JSONObject jo = new JSONObject();

        String url = HTTP + "api.healthapp.example:8080"
                + MESSAGE_SERVICE_METHOD + "getNowTime"
                + PARM_JSON + URLEncoder.encode(jo.toString(), "UTF-8");

        return HttpUtils.getData(url, "UTF-8");
    }

    //通知服务器消息已收到
    public static String noticeMsgReceived(String userId,String msgId)throws Exception{
        JSONObject jo = new JSONObject();
        jo.put("user_id", userId);
        // The message id key is uppercase MID and must match the server exactly; the server method
        // is backSendMessage.
        jo.put("MID", msgId);

        String url = HTTP + "api.healthapp.example:8080"
                + MESSAGE_SERVICE_METHOD + "backSendMessage"
                + PARM_JSON + URLEncoder.encode(jo.toString(), "UTF-8");

        return HttpUtils.getData(url, "UTF-8");
    }

    public static String updateGroup(String group_id,int type)throws Exception{
        JSONObject jo = new JSONObject();
        jo.put("group_id", group_id);
        jo.put("type", type);

        String url = HTTP +"api.healthapp.example:8080"
                + MESSAGE_SERVICE_METHOD + "updateGroup"
                + PARM_JSON + URLEncoder.encode(jo.toString(), "UTF-8");
        return HttpUtils.getData(url, "UTF-8");
    }

    /**
     * end_time is sent as the given string to the server method updateGroupEndTime.
     */
    public static String updateVIPTime(String group_id,String end_time)throws Exception{
        JSONObject jo = new JSONObject();
        jo.put("group_id", group_id);
        jo.put("end_time", end_time);

        String url = HTTP +"api.healthapp.example:8080"
                + MESSAGE_SERVICE_METHOD + "updateGroupEndTime"
                + PARM_JSON + URLEncoder.encode(jo.toString(), "UTF-8");
        return HttpUtils.getData(url, "UTF-8");
    }
}
