/*
 * Stand-in server: the UserService methods the app calls (see StubServer).
 *
 * Table "users", one row a user (ids are strings):
 *   id, mobile, username, name, psw (plain), type (int: 0 doctor, 1 patient), isDoctor (int: 1 doctor, 0 patient;
 *   rows with no "type" are typed by it), imgurl, sex, age, bloodType, IDcard, workplace, isEmpower (int review
 *   state: 0 none, 1 in review, 2 passed), qq_openid, wb_uid, channelId (push binding), create_time
 *   ("yyyy-MM-dd HH:mm:ss"). Missing text fields read as "". DoctorService may add dept, profession, position, information.
 * Other tables kept here: "linkmen" {user_id, contact_id} (one row a direction: user_id lists contact_id),
 *   "friend_requests" {user_id (asker), contact_id, say, state 0 open/1 done}, "verify_codes" {mobile, code, time},
 *   "feedback", "invitations", "reminders" (rows as addTimerRemind sends them, contact_id kept as to_id).
 */
package stubserver;

import java.math.BigInteger;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Random;

import org.json.JSONArray;
import org.json.JSONObject;

public class UserServiceHandlers {

	static final long CODE_LIFE = 10 * 60 * 1000L;
	/** Results of checkCode, the numbers bindMobile answers: 1 right, 2 none sent, 4 wrong, 5 expired, 8 sent to another mobile. */
	static final int OK = 1, EMPTY = 2, WRONG = 4, EXPIRED = 5, MISMATCH = 8;
	static final Random RANDOM = new Random();

	static Store st;

	static void install(StubServer s) {
		st = s.store;
		s.on("UserService", "login_ys", p -> {
			List<JSONObject> us = st.where("users", u -> !p.optString("mobile").isEmpty()
					&& (p.optString("mobile").equals(u.optString("mobile")) || p.optString("mobile").equals(u.optString("username"))));
			int c = us.isEmpty() ? 3 : us.size() > 1 ? 6 : type(us.get(0)) != 0 ? 4 : pwOk(us.get(0), p.optString("psw")) ? 1 : 2;
			return login(c, c == 1 ? us.get(0) : null);
		});
		s.on("UserService", "login_ys_qq", p -> thirdLogin("qq_openid", p.optString("openid"), p.optString("name")));
		s.on("UserService", "login_ys_wb", p -> thirdLogin("wb_uid", p.optString("uid"), p.optString("name")));
		s.on("UserService", "exitLogin", p -> {
			user(p, "user_id").remove("channelId");
			return one("exitLogin");
		});
		s.on("UserService", "bindBaiduAccount", p -> {
			user(p, "MUID").put("channelId", p.optString("channelId"));
			return one("bindBaiduAccount");
		});
		s.on("UserService", "sendVerifyCode", p -> {
			String mobile = p.optString("mobile");
			if (!mobile.matches("1\\d{10}")) {
				throw new StubServer.Fail(3, "手机号码格式不正确");
			}
			String code = String.format("%06d", RANDOM.nextInt(1000000));
			st.delete("verify_codes", r -> mobile.equals(r.optString("mobile")));
			st.insert("verify_codes", new JSONObject().put("mobile", mobile).put("code", code).put("time", System.currentTimeMillis()));
			// No SMS goes out from here: the code is only printed to the server console for a
			// tester to read, and the caller gets just its MD5 as 32 lowercase hex digits.
			System.out.println("stubserver: verify code for " + mobile + ": " + code);
			return md5(code);
		});
		s.on("UserService", "register", p -> {
			String mobile = p.optString("mobile");
			if (st.find("users", "mobile", mobile) != null) {
				return one("register", 2);
			}
			int c = checkCode(mobile, p.optString("code"), true);
			if (c != OK) {
				return one("register", c == EXPIRED ? 4 : 3);
			}
			newUser(p).put("mobile", mobile);
			return one("register");
		});
		s.on("UserService", "register2", p -> {
			String name = p.optString("username");
			if (name.isEmpty() || st.first("users", u -> name.equals(u.optString("username")) || name.equals(u.optString("mobile"))) != null) {
				return one("register", 2);
			}
			newUser(p).put("username", name);
			return one("register");
		});
		s.on("UserService", "findpsw", p -> findPsw(p, null));
		s.on("UserService", "findpsw2", p -> findPsw(p, p.optString("username")));
		s.on("UserService", "changepsw", p -> {
			JSONObject u = user(p, "user_id");
			if (!pwOk(u, p.optString("psw"))) {
				return one("changepsw", 2);
			}
			u.put("psw", p.optString("repsw"));
			return one("changepsw");
		});
		s.on("UserService", "modifyMobile", p -> {
			// ModifyMobileActivity sends the user id under "oldMobile": take it as an id or as the old number.
			String old = p.optString("oldMobile");
			JSONObject u = st.find("users", "id", old);
			u = u != null ? u : st.find("users", "mobile", old);
			String mobile = p.optString("newMobile");
			JSONObject other = st.find("users", "mobile", mobile);
			int c = u == null ? 3 : !pwOk(u, p.optString("password")) ? 9 : other != null && other != u ? 0
					: checkCode(mobile, p.optString("verifyCode"), true) != OK ? 4 : 1;
			if (c == 1) {
				u.put("mobile", mobile);
			}
			return one("modifyMobile", c);
		});
		s.on("UserService", "bindMobile", p -> bindMobile(p, true));
		s.on("UserService", "bindMobile2", p -> bindMobile(p, false));
		s.on("UserService", "cancelBindMobile", p -> {
			JSONObject u = user(p, "user_id");
			if (!pwOk(u, p.optString("pwd"))) {
				return one("bindMobile", 2);
			}
			u.put("mobile", "");
			return one("bindMobile");
		});
		s.on("UserService", "addFeedback", p -> {
			user(p, "user_id");
			st.insert("feedback", new JSONObject().put("user_id", p.optString("user_id")).put("content", p.optString("content")).put("time", now()));
			return one("addFeedback");
		});
		for (String[] f : new String[][] { { "updateImgurl", "imgurl", "imgurl" }, { "updateName", "newName", "name" },
				{ "updateAge", "newAge", "age" }, { "updateSex", "newSex", "sex" }, { "updateBloodType", "newBType", "bloodType" },
				{ "updateIDCard", "IDcard", "IDcard" } }) {
			// The stand-in has no review step: a "_temp" change is applied at once, like the plain one.
			for (String m : new String[] { f[0], f[0] + "_temp" }) {
				s.on("UserService", m, p -> {
					user(p, "user_id").put(f[2], p.optString(f[1]));
					return one(m);
				});
			}
		}
		s.on("UserService", "userDetail", p -> {
			JSONObject u = user(p, "target_id");
			JSONObject d = pub(u).put("isFriend", linked(p.optString("user_id"), u.getString("id")));
			for (String k : new String[] { "workplace", "age", "sex", "dept", "imgurl", "information", "position", "profession" }) {
				d.put(k, u.optString(k));
			}
			return new JSONObject().put("doctorDetail", d);
		});
		s.on("UserService", "getAllLinkMan", p -> {
			JSONObject me = user(p, "user_id");
			List<JSONObject> us = new ArrayList<JSONObject>();
			for (JSONObject l : st.where("linkmen", l -> me.optString("id").equals(l.optString("user_id")))) {
				JSONObject u = st.find("users", "id", l.optString("contact_id"));
				if (u != null) {
					us.add(u);
				}
			}
			return contacts(us).put("workplace", me.optString("workplace"));
		});
		s.on("UserService", "getLinkManByWork", p -> {
			String w = p.optString("workplace"), id = p.optString("user_id");
			return contacts(st.where("users", u -> !w.isEmpty() && w.equals(u.optString("workplace")) && !id.equals(u.optString("id"))));
		});
		s.on("UserService", "getUserByStr", p -> {
			String key = p.optString("name").trim(), id = p.optString("user_id");
			JSONArray a = new JSONArray();
			for (JSONObject u : st.where("users", u -> !key.isEmpty() && !id.equals(u.optString("id")) && (u.optString("name").contains(key)
					|| key.equals(u.optString("mobile")) || key.equals(u.optString("username")) || key.equals(u.optString("id"))))) {
				a.put(new JSONObject().put("id", u.optString("id")).put("name", u.optString("name")).put("imgurl", u.optString("imgurl"))
						.put("mobile", u.optString("mobile")).put("isDoctor", type(u)).put("isFriend", linked(id, u.optString("id"))));
			}
			return new JSONObject().put("total", a.length()).put("result", a);
		});
		s.on("UserService", "addLinkManAsk", p -> {
			JSONObject me = user(p, "user_id"), to = user(p, "contact_id");
			if (linked(me.getString("id"), to.getString("id"))) {
				return one("addLinkManAsk", 2);
			}
			st.delete("friend_requests", r -> r.optString("user_id").equals(me.optString("id")) && r.optString("contact_id").equals(to.optString("id")));
			st.insert("friend_requests", new JSONObject().put("user_id", me.getString("id")).put("contact_id", to.getString("id")).put("say", p.optString("say")).put("state", 0));
			MessageServiceHandlers.system(me, to.getString("id"), 6, p.optString("say"), me.getString("id"));
			return one("addLinkManAsk");
		});
		s.on("UserService", "addLinkManReply", p -> {
			JSONObject me = user(p, "user_id"), asker = user(p, "contact_id");
			JSONObject r = st.first("friend_requests", x -> x.optInt("state") == 0 && x.optString("user_id").equals(asker.optString("id"))
					&& x.optString("contact_id").equals(me.optString("id")));
			if (r == null) {
				return one("reply", 0);
			}
			r.put("state", 1);
			boolean yes = "1".equals(p.optString("reply"));
			if (yes) {
				link(me.getString("id"), asker.getString("id"));
				link(asker.getString("id"), me.getString("id"));
			}
			String text = me.optString("name") + (yes ? "同意了您的好友请求" : "拒绝了您的好友请求")
					+ (p.optString("repMessage").isEmpty() ? "" : ": " + p.optString("repMessage"));
			MessageServiceHandlers.system(me, asker.getString("id"), 1, text, me.getString("id"));
			return one("reply");
		});
		s.on("UserService", "delLinkMan", p -> {
			unlink(p.optString("user_id"), p.optString("contact_id"));
			unlink(p.optString("contact_id"), p.optString("user_id"));
			return one("delLinkMan");
		});
		s.on("UserService", "delLinkManOne", p -> {
			unlink(p.optString("user_id"), p.optString("contact_id"));
			return one("delLinkManOne");
		});
		s.on("UserService", "sendCard", p -> {
			JSONObject me = user(p, "user_id"), to = user(p, "contact_id");
			MessageServiceHandlers.deliver(MessageServiceHandlers.message(0, 10, me, to.getString("id"), to.optString("name"), to.optString("imgurl"),
					"名片: " + me.optString("name"), me.getString("id")));
			return one("sendCard");
		});
		s.on("UserService", "invite", p -> {
			String mobile = p.optString("mobile");
			if (!mobile.matches("1\\d{10}")) {
				return new JSONObject().put("invite", "0");
			}
			st.insert("invitations", new JSONObject().put("user_id", p.optString("user_id")).put("mobile", mobile).put("type", p.optString("type")).put("time", now()));
			// Likewise no invitation text is sent: the request is only kept in "invitations" and
			// logged to the console, and the answer is "1" for any well-formed mobile.
			System.out.println("stubserver: invitation SMS to " + mobile);
			return new JSONObject().put("invite", "1");
		});
		s.on("UserService", "invites", p -> {
			// A form POST: the list comes in the parmJson field.
			JSONArray in = p.has("list") ? p.getJSONArray("list") : new JSONObject(p.optString("parmJson", "{}")).optJSONArray("list");
			JSONArray a = new JSONArray();
			for (int i = 0; in != null && i < in.length(); i++) {
				JSONObject u = st.find("users", "mobile", in.getJSONObject(i).optString("mobile"));
				if (u != null && !u.optString("mobile").isEmpty()) {
					a.put(new JSONObject().put("user_id", u.getString("id")).put("mobile", u.getString("mobile")));
				}
			}
			return new JSONObject().put("list", a);
		});
		s.on("UserService", "getOffLine", p -> MessageServiceHandlers.offline(p.optString("user_id")));
		s.on("UserService", "getTimerRemind", p -> {
			String me = p.optString("user_id"), to = p.optString("to_id");
			// A chat's reminders: mine to the other person, or every member's in a group chat (type 1/3).
			JSONArray a = new JSONArray();
			for (JSONObject r : st.where("reminders", r -> to.equals(r.optString("to_id")) && (me.equals(r.optString("user_id")) || p.optInt("type") == 1 || p.optInt("type") == 3))) {
				a.put(r);
			}
			return new JSONObject().put("list", a);
		});
		s.on("UserService", "addTimerRemind", p -> {
			user(p, "user_id");
			JSONObject r = new JSONObject(p.toString());
			r.put("to_id", r.remove("contact_id"));
			st.insert("reminders", r);
			return one("addTimerRemind");
		});
		s.on("UserService", "delTimerRemind", p -> one("delTimerRemind",
				st.delete("reminders", r -> r.optString("id").equals(p.optString("id")) && r.optString("user_id").equals(p.optString("user_id")))));
		s.on("UserService", "getTimerRemindById", p -> {
			JSONObject r = st.find("reminders", "id", p.optString("id"));
			if (r == null) {
				return one("getTimerRemind", 0);
			}
			JSONObject u = st.find("users", "id", r.optString("user_id"));
			return one("getTimerRemind").put("list", new JSONObject(r.toString()).put("mobile", u == null ? "" : u.optString("mobile")));
		});
	}

	/** 0 doctor, 1 patient (also "isDoctor" 1/0 for rows with no "type"). */
	static int type(JSONObject u) {
		return u.has("type") ? u.optInt("type") : u.optInt("isDoctor", 1) == 1 ? 0 : 1;
	}

	static JSONObject login(int code, JSONObject u) throws Exception {
		JSONObject r = new JSONObject().put("logincode", code);
		return u == null ? r : r.put("result", pub(u).put("isEmpower", u.optInt("isEmpower")));
	}

	/** QQ/Weibo sign-in: the account bound to that id, made on first use. */
	static JSONObject thirdLogin(String field, String id, String name) throws Exception {
		if (id.isEmpty()) {
			return login(0, null);
		}
		JSONObject u = st.find("users", field, id);
		if (u == null) {
			u = newUser(new JSONObject().put("name", name).put("type", "0")).put(field, id);
		}
		return type(u) != 0 ? login(2, null) : login(1, u);
	}

	static JSONObject newUser(JSONObject p) throws Exception {
		JSONObject u = new JSONObject().put("mobile", "").put("username", "").put("name", p.optString("name")).put("psw", p.optString("psw"))
				.put("type", p.optInt("type")).put("isDoctor", p.optInt("type") == 0 ? 1 : 0).put("imgurl", "").put("sex", "").put("age", "").put("workplace", "").put("isEmpower", 0)
				.put("create_time", now());
		return st.insert("users", u);
	}

	static Object findPsw(JSONObject p, String username) throws Exception {
		String mobile = p.optString("mobile");
		if (!mobile.matches("1\\d{10}")) {
			return 3;
		}
		List<JSONObject> us = st.where("users", u -> mobile.equals(u.optString("mobile")) && (username == null || username.equals(u.optString("username"))));
		if (us.isEmpty()) {
			return 0;
		}
		int c = checkCode(mobile, p.optString("code"), false);
		if (c != OK) {
			return c == MISMATCH ? WRONG : c;
		}
		if (us.size() > 1) {
			return 6;
		}
		checkCode(mobile, p.optString("code"), true);
		us.get(0).put("psw", p.optString("repsw"));
		return 1;
	}

	static JSONObject bindMobile(JSONObject p, boolean withPsw) throws Exception {
		JSONObject u = user(p, "user_id");
		String mobile = p.optString("mobile");
		JSONObject other = st.find("users", "mobile", mobile);
		if (other != null && other != u) {
			return one("bindMobile", 0);
		}
		int c = checkCode(mobile, p.optString("verifyCode"), true);
		if (c != OK) {
			return one("bindMobile", c == EMPTY ? WRONG : c);
		}
		u.put("mobile", mobile);
		if (withPsw) {
			u.put("psw", p.optString("pwd"));
		}
		return one("bindMobile");
	}

	/** Checks a verify code sent to the mobile (it lives CODE_LIFE ms); consume: drop it when right. */
	static int checkCode(String mobile, String code, boolean consume) {
		if (code.isEmpty()) {
			return EMPTY;
		}
		JSONObject r = st.find("verify_codes", "mobile", mobile);
		if (r == null || !code.equals(r.optString("code"))) {
			return st.find("verify_codes", "code", code) != null ? MISMATCH : WRONG;
		}
		if (System.currentTimeMillis() - r.optLong("time") > CODE_LIFE) {
			return EXPIRED;
		}
		if (consume) {
			st.delete("verify_codes", x -> x == r);
		}
		return OK;
	}

	/** The password given plainly or as the MD5 of the stored one (login_ys, cancelBindMobile send MD5); seed rows may store the MD5. */
	static boolean pwOk(JSONObject u, String given) {
		String psw = u.optString("psw");
		return !psw.isEmpty() && (psw.equals(given) || md5(psw).equalsIgnoreCase(given) || md5(given).equalsIgnoreCase(psw));
	}

	/** The user named by the field of the request; a call for an unknown user fails with code 3. */
	static JSONObject user(JSONObject p, String field) {
		return user(p.optString(field));
	}

	static JSONObject user(String id) {
		JSONObject u = st.find("users", "id", id);
		if (u == null) {
			throw new StubServer.Fail(3, "用户不存在");
		}
		return u;
	}

	/** A user's row as others may see it: a copy without the password. */
	static JSONObject pub(JSONObject u) throws Exception {
		JSONObject c = new JSONObject(u.toString());
		c.remove("psw");
		return c;
	}

	static JSONObject contacts(List<JSONObject> us) throws Exception {
		JSONArray a = new JSONArray();
		for (JSONObject u : us) {
			a.put(new JSONObject().put("contact_id", u.optString("id")).put("contact_name", u.optString("name"))
					.put("imgurl", u.optString("imgurl")).put("type", type(u)).put("mobile", u.optString("mobile")));
		}
		return new JSONObject().put("total", a.length()).put("result", a);
	}

	static boolean linked(String a, String b) {
		return st.first("linkmen", l -> a.equals(l.optString("user_id")) && b.equals(l.optString("contact_id"))) != null;
	}

	static void link(String a, String b) throws Exception {
		if (!linked(a, b)) {
			st.insert("linkmen", new JSONObject().put("user_id", a).put("contact_id", b));
		}
	}

	static void unlink(String a, String b) {
		st.delete("linkmen", l -> a.equals(l.optString("user_id")) && b.equals(l.optString("contact_id")));
	}

	static JSONObject one(String key) throws Exception {
		return one(key, 1);
	}

	static JSONObject one(String key, int value) throws Exception {
		return new JSONObject().put(key, value);
	}

	static String now() {
		return time(System.currentTimeMillis());
	}

	static String time(long ms) {
		return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(ms));
	}

	static String md5(String s) {
		try {
			byte[] d = MessageDigest.getInstance("MD5").digest(s.getBytes("UTF-8"));
			return String.format("%032x", new BigInteger(1, d));
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}
}
