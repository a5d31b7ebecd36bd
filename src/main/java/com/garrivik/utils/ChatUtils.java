/*
 * Turns pushed chat payloads into stored messages and broadcasts. The literal "Conflict" marks the
 * account as conflicted, stops the receive service and broadcasts an event. Any other payload is
 * parsed as JSON into a MsgItem. A MessageReceivedThread is started for it, duplicates are dropped
 * through MessageDB, and tType then sends it either to a consult entry (4 and 5) or to a session.
 * Every stored path ends in a broadcast. updateConsult does the same consult insert-or-update
 * without raising the unread count.
 */
package com.garrivik.utils;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.garrivik.bean.BaiduAccount;
import com.garrivik.bean.ConsultItem;
import com.garrivik.bean.MsgItem;
import com.garrivik.bean.Session;
import com.garrivik.db.ConsultDB;
import com.garrivik.db.MessageDB;
import com.garrivik.db.SessionDB;
import com.garrivik.medicalcircle.ys.R;
import com.garrivik.service.ClientController;
import com.garrivik.thread.MessageReceivedThread;

import java.util.Random;

import org.json.JSONArray;
import org.json.JSONObject;

public class ChatUtils {
	/**
	 * Grows by one on each getMessageId call and is shared for the life of the process.
	 */
	private static long msgId = 0;
	private static Random randGen = new Random();
	private static char[] numbersAndLetters = ("0123456789abcdefghijklmnopqrstuvwxyz" +
	                                         "0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZ").toCharArray();
	/**
	 * Fixed once when the class loads, so generated ids look like "<5 chars>-0", "<5 chars>-1" and
	 * so on within one process.
	 */
	private static String prefix = StringUtils.randomString(5)+"-";

	public static String getMessageId(){
		return prefix+Long.toString(msgId++);
	}
	
	/**
	 * 生成随机字符串
	 * @param length
	 * @return
	 */
	public static String randomString(int length) {
        // A length of zero or less returns null, not an empty string.
        if (length < 1) {
            return null;
        }
        char [] randBuffer = new char[length];
        for (int i=0; i<randBuffer.length; i++) {
            randBuffer[i] = numbersAndLetters[randGen.nextInt(71)];
        }
        return new String(randBuffer);
    }
	/**
	 * 处理收到的消息
	 * @param context
	 * @param message
	 */
	public static void processMessage(Context context,String message){

		try {
			
			// Messages are ignored unless a user id is stored under "userid" in the "config"
			// preferences.
			SharedPreferences sp = context.getSharedPreferences("config", Context.MODE_PRIVATE);
			String userid = sp.getString("userid", "");
			
			if(TextUtils.isEmpty(userid))
				return;
			
			// The "Conflict" text is checked before parsing because it is not JSON.
			if ("Conflict".equals(message)) {
				BaiduAccount.setConflict(context, true);
				ClientController.getController(context).stopReceiveService();
				
				Intent it = new Intent();
				it.setAction("com.garrivik.medicalcircle.ys.action.event");
				it.putExtra("type", 1);
				context.sendBroadcast(it);
				
				return;
			}
			
			JSONObject jo = new JSONObject(message);
			
			String id = JsonUtils.getJSONString(jo, "id");
			
			// getJSONString returns "" for a missing key, so a local id is generated to key the
			// duplicate check and the insert.
			if(TextUtils.isEmpty(id)){
				id = getMessageId();
			}
			
			// The thread is started before the duplicate check, so it runs even for messages that
			// are already stored.
			MessageReceivedThread mrt = new MessageReceivedThread(context,userid,id);
			mrt.start();
			
			MessageDB db = new MessageDB(context);
			if(db.isExist(userid, id))
				return;
			
			// These getters throw on missing keys; the outer catch then drops the whole message.
			int tType = jo.getInt("tType");
			int type = jo.getInt("type");
			String content = jo.getString("content");
			String ttime = jo.getString("ttime");
			
			String from_id = jo.getString("from_id");
			String from_name = jo.getString("from_name");
			String from_img = jo.getString("from_img");
			
			String to_id = jo.getString("to_id");
			String to_name = jo.getString("to_name");
			String to_img = jo.getString("to_img");
			
			String extra = JsonUtils.getJSONString(jo, "extra");
			String extra2 = JsonUtils.getJSONString(jo, "extra2");
			
			int from_type = JsonUtils.getJSONInt(jo, "from_type", 0);
			JSONArray appendixs = JsonUtils.getJsonArray(jo, "appendixs");			
			
			MsgItem item = new MsgItem();
			
			item.setUid(userid);
			item.setTime(TimeUtils.toMilliseconds(ttime));
			item.setIncome(true);
			item.setMid(id);
			item.setState(4);
			item.setSender(from_id);
			item.setName(from_name);
			item.setImg(from_img);
			item.setType(type);
			item.setMsg(content);
			item.setExtra(extra);
			
			// Only the first attachment in the array is kept on the item.
			if(appendixs!=null&&appendixs.length()>0){//attach file info
				JSONObject jsonObject = appendixs.getJSONObject(0);
				item.setFileUrl(jsonObject.getString("url"));
				item.setFileName(jsonObject.getString("file_name"));
				item.setFileSize(jsonObject.getLong("file_size"));
			}
			
			// tType 4 maps to consult type 0 and tType 5 to type 1, keyed by extra2. A new entry
			// starts with unread 1 and an existing one is incremented. On these paths the item is
			// only broadcast; MessageDB is not written.
			if(tType==4){//consult
				ConsultDB parent_db = new ConsultDB(context);
				ConsultItem csItem = parent_db.get(userid, 0, extra2);
				
				if(csItem==null){
					csItem = new ConsultItem();
					csItem.setUid(userid);
					csItem.setId(extra2);
					csItem.setUnread(1);
					csItem.setType(0);
					csItem.setTime(System.currentTimeMillis());
					csItem.setRecent(content);
					
					parent_db.insert(csItem);
				}else{
					csItem.setTime(System.currentTimeMillis());
					csItem.setUnread(csItem.getUnread()+1);
					csItem.setRecent(content);
					
					parent_db.update(csItem);
				}
				
				Intent it = new Intent();
				it.setAction("com.garrivik.medicalcircle.ys.chat.consultation");
				it.putExtra("fc_id", extra2);
				it.putExtra("item", item);
				context.sendBroadcast(it);
				
			}else if(tType==5){//meeting
				ConsultDB parent_db = new ConsultDB(context);
				ConsultItem csItem = parent_db.get(userid, 1, extra2);
				
				if(csItem==null){
					csItem = new ConsultItem();
					csItem.setUid(userid);
					csItem.setId(extra2);
					csItem.setUnread(1);
					csItem.setType(1);
					csItem.setTime(System.currentTimeMillis());
					csItem.setRecent(content);
					
					parent_db.insert(csItem);
				}else{
					csItem.setTime(System.currentTimeMillis());
					csItem.setUnread(csItem.getUnread()+1);
					csItem.setRecent(content);
					
					parent_db.update(csItem);
				}
				
				Intent it = new Intent();
				it.setAction("com.garrivik.medicalcircle.ys.chat.consultation");
				it.putExtra("fc_id", extra2);
				it.putExtra("item", item);
				context.sendBroadcast(it);
				
			}else{//p2p or g2p or system
			
			// For a message the user sent, the session is the recipient's and the item is
			// outgoing. For example, with user "7", from "7" and to "9", sid becomes "9".
			if(tType==0){//p2p
				item.setSid(from_id);
				if(userid.equals(from_id)){
					item.setSid(to_id);
					item.setIncome(false);
				}
			}else if(tType==1){//p2g
				// An echo of the user's own message is kept only when it has type 21, marked as
				// outgoing. Any other echo returns before anything is stored.
				if(userid.equals(from_id)){
					if(type==21){
						item.setIncome(false);
					}else{
						return;
					}
				}
				item.setSid(to_id);
			}else if(tType==2){//system
				// All system messages share session id "0".
				item.setSid("0");
			}else if(tType==3){//g2p
				if(userid.equals(from_id)){
					if(type==21){
						item.setIncome(false);
					}else{
						return;
					}
				}
				item.setSid(to_id);
			}else{
				item.setSid(from_id);
			}
			
			SessionDB parent_db = new SessionDB(context);
			// Sessions are keyed by user, sid and tType. A new one starts at unread 0 and is
			// raised to 1 below.
			Session session = parent_db.get(item.getUid(), item.getSid(), tType);
			if(session==null){
				session = new Session();
				session.setUid(userid);
				session.setUnread(0);
				session.setSid(item.getSid());
			}
			session.setType(tType);
			session.setMsg(item.getMsg());
			
			if(tType==0){
				session.setName(from_name);
				session.setImg(from_img);
				session.setType(tType);
				
				if(userid.equals(from_id)){
					session.setName(to_name);
					session.setImg(to_img);
				}
				
			}else if(tType==1){
				session.setName(to_name);
				session.setImg(to_img);
				session.setType(tType);
			}else if(tType==2){
				session.setName(context.getString(R.string.system_msg));
				// Type 6 system messages get a preview built from string resources, with the
				// message text appended when present.
				if(item.getType()==6){
					if(TextUtils.isEmpty(item.getMsg()))
						session.setMsg(context.getString(R.string.please_add_you));
					else
						session.setMsg(context.getString(R.string.please_add_you_and_msg)+item.getMsg());
				}
				session.setType(tType);
			}else if(tType==3){
				session.setName(to_name);
				session.setImg(to_img);
				session.setType(tType);
			}else{
				session.setName(from_name);
				session.setImg(from_img);
				session.setType(tType);
			}
			session.setTime(System.currentTimeMillis());
			// The unread count also rises for items marked outgoing above.
			session.setUnread(session.getUnread()+1);
			parent_db.save(session);
			
			db.insert(item);
			
			if(item.getType()==15){
				// The extra must parse as an int. A NumberFormatException lands in the catch after
				// the item was inserted, so the newmessage broadcast is skipped.
				ClientController.getController(context).saveReviewState(Integer.parseInt(item.getExtra()));
			} else if (item.getType() == 12) {
				// Type 12 removes the sessions whose sid equals the extra for tTypes 1 and 3.
				parent_db.delete(userid, item.getExtra(), 1);
				parent_db.delete(userid, item.getExtra(), 3);
			}
			
			Intent it = new Intent();
			it.setAction("com.garrivik.medicalcircle.ys.chat.newmessage");
			it.putExtra("sid", session.getSid());
			it.putExtra("name", session.getName());
			it.putExtra("msg", session.getMsg());
			it.putExtra("type", session.getType());
			context.sendBroadcast(it);
			
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	
	}
	
	/**
	 * Unlike processMessage, a new entry starts at unread 0 and an existing entry keeps its unread
	 * count; only its time and recent text change.
	 */
	public static void updateConsult(Context context,String uid,String cfid,int ctype,String content){
		ConsultDB parent_db = new ConsultDB(context);
		ConsultItem csItem = parent_db.get(uid, ctype, cfid);
		
		if(csItem==null){
			csItem = new ConsultItem();
			csItem.setUid(uid);
			csItem.setId(cfid);
			csItem.setUnread(0);
			csItem.setType(ctype);
			csItem.setTime(System.currentTimeMillis());
			csItem.setRecent(content);
			
			parent_db.insert(csItem);
		}else{
			csItem.setTime(System.currentTimeMillis());
			csItem.setRecent(content);
			
			parent_db.update(csItem);
		}
	}
	
}
