/*
 * Stand-in server: the MessageService methods the app calls (see StubServer).
 *
 * Tables: "messages" (rows as sendMessage sends them: id, type, ttime, tType 0 p2p / 1,3 group / 2 system,
 *   from_id/name/img, to_id/name/img, content, extra, appendixs[{url,file_name,file_size}]);
 *   "inbox" {user_id, mid}: a message not yet acknowledged by that user (getOffLine lists them, backSendMessage drops them);
 *   "groups" {id, group_name, img_url, type 1 plain / 3 VIP, createId, p_id, d_id, p_name, d_name, begin_date, end_date, end_time};
 *   "group_members" {group_id, user_id, inviteId, isHarmast 1 admin / 0};
 *   "orders" {id, p_id (patient), d_id (doctor), type 0 VIP / 1 consultation / 2 extra appointment, duration "0".."4",
 *   price, content, status (1 pending, 2 cancelled, 3 agreed, 4 rejected, 5 opened, 6 overdue, 7 to pay, 8 paid), iTime,
 *   begin_date, end_date, fc_id}.
 */
package stubserver;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class MessageServiceHandlers {

	/** Days of the order durations 0..4 (a time, a week, a month, half a year, a year). */
	static final int[] DAYS = { 1, 7, 30, 182, 365 };

	static Store st;

	static void install(StubServer s) throws Exception {
		st = s.store;
		for (JSONObject o : st.table("orders")) {
			if (o.optString("iTime").isEmpty()) {
				o.put("iTime", UserServiceHandlers.now());
			}
		}
		s.on("MessageService", "sendMessage", p -> {
			if (p.optString("id").isEmpty() || p.optString("from_id").isEmpty() || p.optString("to_id").isEmpty()) {
				throw new StubServer.Fail(3, "消息不完整");
			}
			if (st.find("messages", "id", p.getString("id")) == null) {
				deliver(p);
			}
			return new JSONObject().put("sendMessage", 1).put("id", p.getString("id"));
		});
		s.on("MessageService", "backSendMessage", p -> UserServiceHandlers.one("backSendMessage",
				st.delete("inbox", r -> r.optString("user_id").equals(p.optString("user_id")) && r.optString("mid").equals(p.optString("MID")))));
		s.on("MessageService", "getNowTime", p -> new JSONObject().put("time", System.currentTimeMillis()).put("nowTime", UserServiceHandlers.now()));
		s.on("MessageService", "getSystemMessage", p -> history(p, m -> m.optInt("tType") == 2 && p.optString("userId").equals(m.optString("to_id"))));
		s.on("MessageService", "getSingleMessage", p -> history(p, m -> m.optInt("tType") == 0
				&& (pair(m, p.optString("userId"), p.optString("to_id")) || pair(m, p.optString("to_id"), p.optString("userId")))));
		s.on("MessageService", "getGroupMessage", p -> history(p, m -> (m.optInt("tType") == 1 || m.optInt("tType") == 3)
				&& p.optString("group_id").equals(m.optString("to_id"))));
		s.on("MessageService", "createGroup", p -> {
			JSONObject me = UserServiceHandlers.user(p, "createId");
			JSONObject g = st.insert("groups", new JSONObject().put("group_name", p.optString("group_name")).put("img_url", "").put("type", 1)
					.put("createId", me.getString("id")).put("create_time", UserServiceHandlers.now()));
			join(g, me.getString("id"), me.getString("id"), 1);
			JSONArray ids = p.optJSONArray("inviteId");
			for (int i = 0; ids != null && i < ids.length(); i++) {
				join(g, ids.getString(i), me.getString("id"), 0);
			}
			notice(g, me, me.optString("name") + "创建了群聊");
			return new JSONObject().put("groupId", g.getString("id"));
		});
		s.on("MessageService", "groupAddToUser", p -> {
			JSONObject g = group(p), me = UserServiceHandlers.user(p, "invite_id");
			JSONArray ids = p.optJSONArray("user_id");
			List<String> names = new ArrayList<String>();
			for (int i = 0; ids != null && i < ids.length(); i++) {
				JSONObject u = st.find("users", "id", ids.getString(i));
				if (u != null && join(g, u.getString("id"), me.getString("id"), 0)) {
					names.add(u.optString("name"));
				}
			}
			if (!names.isEmpty()) {
				notice(g, me, me.optString("name") + "邀请" + String.join("、", names) + "加入了群聊");
			}
			return UserServiceHandlers.one("groupAddToUser");
		});
		s.on("MessageService", "exitGroup", p -> {
			JSONObject g = group(p);
			return UserServiceHandlers.one("exitConsult", leave(g, p.optString("user_id"), "2".equals(p.optString("type"))));
		});
		s.on("MessageService", "groupRemoveToUser", p -> {
			JSONObject g = group(p);
			JSONArray ids = p.optJSONArray("user_id");
			int n = 0;
			for (int i = 0; ids != null && i < ids.length(); i++) {
				n += leave(g, ids.getString(i), true);
			}
			return UserServiceHandlers.one("groupRemoveToUser", n > 0 ? 1 : 0);
		});
		s.on("MessageService", "queryGroupUser", p -> {
			JSONObject g = group(p);
			JSONArray a = new JSONArray();
			for (JSONObject m : members(g)) {
				JSONObject u = st.find("users", "id", m.optString("user_id"));
				if (u != null) {
					a.put(new JSONObject().put("id", u.getString("id")).put("inviteId", m.optString("inviteId")).put("name", u.optString("name"))
							.put("imgurl", u.optString("imgurl")).put("isHarmast", m.optInt("isHarmast")).put("type", UserServiceHandlers.type(u)));
				}
			}
			return new JSONObject().put("group_detail", new JSONArray().put(g)).put("data", a);
		});
		s.on("MessageService", "getGroupList", p -> {
			JSONArray a = new JSONArray();
			for (JSONObject m : st.where("group_members", m -> m.optString("user_id").equals(p.optString("user_id")))) {
				JSONObject g = st.find("groups", "id", m.optString("group_id"));
				if (g != null) {
					a.put(new JSONObject().put("group_id", g.getString("id")).put("group_name", g.optString("group_name"))
							.put("img_url", g.optString("img_url")).put("group_type", g.optInt("type", 1)));
				}
			}
			return new JSONObject().put("groupList", a);
		});
		s.on("MessageService", "updateGroupInfo", p -> {
			JSONObject g = group(p);
			if (member(g, p.optString("user_id")) == null) {
				return UserServiceHandlers.one("updateGroupInfo", 0);
			}
			// An empty field was not changed.
			if (!p.optString("group_name").isEmpty()) {
				g.put("group_name", p.optString("group_name"));
			}
			if (!p.optString("group_img").isEmpty()) {
				g.put("img_url", p.optString("group_img"));
			}
			return UserServiceHandlers.one("updateGroupInfo");
		});
		s.on("MessageService", "updateGroup", p -> {
			int type = p.optInt("type");
			group(p).put("type", type == 3 ? 3 : 1);
			return UserServiceHandlers.one("updateGroup");
		});
		s.on("MessageService", "updateGroupEndTime", p -> {
			group(p).put("end_time", p.optString("end_time"));
			return UserServiceHandlers.one("updateGroupEndTime");
		});
		s.on("MessageService", "getIndentId", p -> newOrder(p, 0));
		s.on("MessageService", "addAddIndent", p -> newOrder(p, 2));
		s.on("MessageService", "getIndentDetails", p -> {
			JSONObject o = order(p.optString("order_id"));
			JSONObject b = UserServiceHandlers.user(o.optString("p_id")), y = UserServiceHandlers.user(o.optString("d_id"));
			return new JSONObject().put("vip_duration", o.optString("duration", "0")).put("start_time", o.optString("begin_date"))
					.put("end_time", o.optString("end_date")).put("br_name", b.optString("name")).put("ys_name", y.optString("name"))
					.put("service_price", o.optString("price")).put("serice_content", o.optString("content")).put("order_time", o.optString("iTime"))
					.put("state", o.optInt("status")).put("br_id", o.optString("p_id")).put("ys_id", o.optString("d_id"))
					.put("br_url", b.optString("imgurl")).put("ys_url", y.optString("imgurl")).put("type", o.optInt("type"));
		});
		s.on("MessageService", "changeStatus", p -> {
			JSONObject o = order(p.optString("order_id"));
			int to = p.optInt("state"), now = o.optInt("status");
			// Cancelled, rejected, opened, overdue and paid orders stay as they are.
			if (to < 2 || to > 8 || now == 2 || now == 4 || now == 5 || now == 6 || now == 8) {
				return UserServiceHandlers.one("changeStatus", 0);
			}
			o.put("status", to);
			JSONObject r = UserServiceHandlers.one("changeStatus");
			if (to == 5) {
				long start = System.currentTimeMillis();
				o.put("begin_date", UserServiceHandlers.time(start));
				o.put("end_date", UserServiceHandlers.time(start + DAYS[Math.min(Math.max(o.optInt("duration"), 0), 4)] * 86400000L));
				if (o.optInt("type") == 0) {
					r.put("result", vipGroup(o, p.optString("p_name"), p.optString("d_name")));
				}
			}
			return r;
		});
		s.on("MessageService", "getNowIndent", p -> orders(p, true));
		s.on("MessageService", "getHistoryIndent", p -> orders(p, false));
		s.on("MessageService", "getAllIndent", p -> orders(p, null));
	}

	/** A message from a user (null: the system) in the shape ChatUtils.processMessage reads. */
	static JSONObject message(int tType, int type, JSONObject from, String toId, String toName, String toImg, String content, String extra) throws Exception {
		return new JSONObject().put("id", "s" + st.nextId()).put("tType", tType).put("type", type).put("ttime", UserServiceHandlers.now())
				.put("from_id", from == null ? "0" : from.getString("id")).put("from_name", from == null ? "系统消息" : from.optString("name"))
				.put("from_img", from == null ? "" : from.optString("imgurl")).put("from_type", from == null ? 0 : UserServiceHandlers.type(from))
				.put("to_id", toId).put("to_name", toName).put("to_img", toImg).put("content", content).put("extra", extra)
				.put("appendixs", new JSONArray());
	}

	/** A system message (session "0") to a user, e.g. a friend request (type 6) from the user "from". */
	static void system(JSONObject from, String toId, int type, String content, String extra) throws Exception {
		JSONObject to = st.find("users", "id", toId);
		deliver(message(2, type, from, toId, to == null ? "" : to.optString("name"), to == null ? "" : to.optString("imgurl"), content, extra));
	}

	/** Stores a message and puts it in the inbox of each receiver: the other person, or the group's members but the sender. */
	static void deliver(JSONObject m) throws Exception {
		st.insert("messages", m);
		List<String> to = new ArrayList<String>();
		JSONObject g = st.find("groups", "id", m.optString("to_id"));
		if (m.optInt("tType") == 1 || m.optInt("tType") == 3) {
			for (JSONObject x : g == null ? new ArrayList<JSONObject>() : members(g)) {
				if (!x.optString("user_id").equals(m.optString("from_id"))) {
					to.add(x.optString("user_id"));
				}
			}
		} else {
			to.add(m.optString("to_id"));
		}
		for (String u : to) {
			st.insert("inbox", new JSONObject().put("user_id", u).put("mid", m.getString("id")));
		}
	}

	/** The messages a user has not acknowledged yet, oldest first. */
	static JSONArray offline(String userId) throws Exception {
		JSONArray a = new JSONArray();
		for (JSONObject r : st.where("inbox", r -> userId.equals(r.optString("user_id")))) {
			JSONObject m = st.find("messages", "id", r.optString("mid"));
			if (m != null) {
				a.put(out(m));
			}
		}
		return a;
	}

	/** One page of older messages: those before "time" (default: all), newest first, at most "size" (default 20). */
	static JSONArray history(JSONObject p, java.util.function.Predicate<JSONObject> f) throws Exception {
		String before = p.optString("time").isEmpty() ? "9999" : p.optString("time");
		List<JSONObject> ms = st.where("messages", m -> f.test(m) && m.optString("ttime").compareTo(before) < 0);
		Collections.reverse(ms);
		ms.sort((a, b) -> b.optString("ttime").compareTo(a.optString("ttime")));
		int size = p.optInt("size", 20);
		JSONArray a = new JSONArray();
		for (int i = 0; i < ms.size() && i < (size < 1 ? 20 : size); i++) {
			a.put(out(ms.get(i)));
		}
		return a;
	}

	/** A message as answered: its attachments also under "appendix" with "file_url" (SystemMessageActivity reads those). */
	static JSONObject out(JSONObject m) throws Exception {
		JSONObject c = new JSONObject(m.toString());
		JSONArray in = m.optJSONArray("appendixs"), ap = new JSONArray();
		for (int i = 0; in != null && i < in.length(); i++) {
			JSONObject f = new JSONObject(in.getJSONObject(i).toString());
			ap.put(f.put("file_url", f.optString("url")));
		}
		return c.put("appendix", ap);
	}

	static boolean pair(JSONObject m, String from, String to) {
		return from.equals(m.optString("from_id")) && to.equals(m.optString("to_id"));
	}

	static JSONObject group(JSONObject p) {
		JSONObject g = st.find("groups", "id", p.optString("group_id"));
		if (g == null) {
			throw new StubServer.Fail(3, "群不存在");
		}
		return g;
	}

	static List<JSONObject> members(JSONObject g) {
		return st.where("group_members", m -> m.optString("group_id").equals(g.optString("id")));
	}

	static JSONObject member(JSONObject g, String userId) {
		return st.first("group_members", m -> m.optString("group_id").equals(g.optString("id")) && m.optString("user_id").equals(userId));
	}

	/** Adds a member unless there already; true when added. */
	static boolean join(JSONObject g, String userId, String inviter, int admin) throws Exception {
		if (member(g, userId) != null || st.find("users", "id", userId) == null) {
			return false;
		}
		st.insert("group_members", new JSONObject().put("group_id", g.getString("id")).put("user_id", userId).put("inviteId", inviter).put("isHarmast", admin));
		return true;
	}

	/** Takes a member out (removed: tells him with a type 12 system message); the group goes when empty. 1 when he was in. */
	static int leave(JSONObject g, String userId, boolean removed) throws Exception {
		String id = g.getString("id");
		int n = st.delete("group_members", m -> m.optString("group_id").equals(id) && m.optString("user_id").equals(userId));
		if (n > 0 && removed) {
			system(null, userId, 12, "你已被移出群聊" + g.optString("group_name"), id);
		}
		if (members(g).isEmpty()) {
			st.delete("groups", x -> x == g);
		}
		return n > 0 ? 1 : 0;
	}

	/** An in-chat notice (type 5) to the group's members. */
	static void notice(JSONObject g, JSONObject from, String text) throws Exception {
		deliver(message(g.optInt("type", 1), 5, from, g.getString("id"), g.optString("group_name"), g.optString("img_url"), text, ""));
	}

	/** The VIP group an opened VIP order makes for the patient and the doctor. */
	static JSONObject vipGroup(JSONObject o, String pName, String dName) throws Exception {
		JSONObject b = UserServiceHandlers.user(o.optString("p_id")), y = UserServiceHandlers.user(o.optString("d_id"));
		pName = pName.isEmpty() ? b.optString("name") : pName;
		dName = dName.isEmpty() ? y.optString("name") : dName;
		JSONObject g = st.insert("groups", new JSONObject().put("group_name", pName + "、" + dName).put("img_url", b.optString("imgurl")).put("type", 3)
				.put("createId", o.optString("d_id")).put("p_id", o.optString("p_id")).put("d_id", o.optString("d_id")).put("p_name", pName)
				.put("d_name", dName).put("begin_date", o.optString("begin_date")).put("end_date", o.optString("end_date"))
				.put("end_time", o.optString("end_date")).put("create_time", UserServiceHandlers.now()));
		join(g, o.optString("d_id"), o.optString("d_id"), 1);
		join(g, o.optString("p_id"), o.optString("d_id"), 1);
		notice(g, y, dName + "为您开通了VIP服务");
		return new JSONObject().put("group_id", g.getString("id")).put("group_name", g.getString("group_name")).put("group_img", g.optString("img_url"));
	}

	static JSONObject newOrder(JSONObject p, int type) throws Exception {
		UserServiceHandlers.user(p.optString("p_id"));
		UserServiceHandlers.user(p.optString("d_id"));
		JSONObject o = st.insert("orders", new JSONObject().put("p_id", p.optString("p_id")).put("d_id", p.optString("d_id"))
				.put("duration", p.optString("duration", "0")).put("price", p.optString("price")).put("content", p.optString("content"))
				.put("type", type).put("status", 1).put("iTime", UserServiceHandlers.now()).put("begin_date", "").put("end_date", "").put("fc_id", ""));
		return new JSONObject().put("indent_id", o.getString("id")).put(type == 0 ? "getIndentId" : "addAddIndent", 1);
	}

	static JSONObject order(String id) {
		JSONObject o = st.find("orders", "id", id);
		if (o == null) {
			throw new StubServer.Fail(3, "订单不存在");
		}
		return o;
	}

	/** A doctor's orders: current (pending, agreed, to pay, or opened and not ended), history (the rest), or all (null). */
	static JSONObject orders(JSONObject p, Boolean current) throws Exception {
		String now = UserServiceHandlers.now();
		JSONArray a = new JSONArray();
		for (JSONObject o : st.where("orders", o -> o.optString("d_id").equals(p.optString("d_id")))) {
			int s = o.optInt("status");
			boolean cur = s == 1 || s == 3 || s == 7 || s == 5 && o.optString("end_date").compareTo(now) > 0;
			if (current != null && cur != current) {
				continue;
			}
			JSONObject b = st.find("users", "id", o.optString("p_id"));
			a.put(new JSONObject().put("indent_id", o.getString("id")).put("p_id", o.optString("p_id")).put("user_name", b == null ? "" : b.optString("name"))
					.put("img_url", b == null ? "" : b.optString("imgurl")).put("status", s).put("begin_date", o.optString("begin_date"))
					.put("end_date", o.optString("end_date")).put("price", o.optString("price")).put("duration", o.optString("duration", "0"))
					.put("type", o.optInt("type")).put("iTime", o.optString("iTime")).put("fc_id", o.optString("fc_id")));
		}
		return new JSONObject().put("getAllIndent", a);
	}
}
