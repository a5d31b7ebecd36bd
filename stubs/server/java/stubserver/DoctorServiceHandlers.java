/* Stand-in server: the DoctorService methods the app calls (see StubServer), and the small helpers that the
 * Doctor/Consult/Patient/Case handler files share (rows of table "users" are read for names and images and
 * take the profile fields the update* calls send). */
package stubserver;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class DoctorServiceHandlers {

	static Store st;

	/** A JSON object of the key/value pairs. */
	static JSONObject o(Object... kv) throws Exception {
		JSONObject r = new JSONObject();
		for (int i = 0; i < kv.length; i += 2) {
			r.put((String) kv[i], kv[i + 1]);
		}
		return r;
	}

	static String now() {
		return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
	}

	/** The user's row, or an empty object. */
	static JSONObject user(String id) {
		JSONObject u = st.find("users", "id", id);
		return u == null ? new JSONObject() : u;
	}

	static JSONObject userOrFail(String id) {
		JSONObject u = st.find("users", "id", id);
		if (u == null) {
			throw new StubServer.Fail(3, "用户不存在");
		}
		return u;
	}

	static String name(String id) {
		JSONObject u = user(id);
		return u.optString("name", u.optString("username", ""));
	}

	static String img(String id) {
		return user(id).optString("imgurl", "");
	}

	/** 0 doctor, 1 patient (the app's contact type). */
	static int type(String id) {
		return user(id).optInt("type", 0);
	}

	/** Rows of the table whose field equals the value. */
	static List<JSONObject> eq(String table, String field, Object value) {
		String v = String.valueOf(value);
		return st.where(table, r -> v.equals(r.optString(field, null)));
	}

	/** The rows newest first by the time field (later added first among equal times). */
	static List<JSONObject> newest(List<JSONObject> rows, String field) {
		List<JSONObject> l = new ArrayList<JSONObject>(rows);
		Collections.reverse(l);
		l.sort((a, b) -> b.optString(field).compareTo(a.optString(field)));
		return l;
	}

	/** One page of rows by the request's "page" and the size key ("size" or "num"). */
	static JSONArray page(List<JSONObject> rows, JSONObject p, String sizeKey) {
		return Store.page(rows, p.optInt("page", 1), p.optInt(sizeKey, 0));
	}

	static int deleteId(String table, String id) {
		return st.delete(table, r -> id.equals(r.optString("id")));
	}

	/** A copy of the row with only the named fields ("" for missing ones). */
	static JSONObject pick(JSONObject row, String... fields) throws Exception {
		JSONObject r = new JSONObject();
		for (String f : fields) {
			r.put(f, row.opt(f) == null ? "" : row.opt(f));
		}
		return r;
	}

	/** A post (medical record or performance) as the lists read it, with its files under fileKey. */
	static JSONObject post(JSONObject r, String fileKey) throws Exception {
		JSONObject o = pick(r, "id", "user_id", "writer_id", "d_time", "content");
		o.put("user_name", name(r.optString("user_id"))).put("user_img", img(r.optString("user_id")));
		o.put("writer_name", name(r.optString("writer_id"))).put("writer_img", img(r.optString("writer_id")));
		for (String f : new String[] { "type", "idcard", "ck_ichid" }) {
			if (r.has(f)) {
				o.put(f, r.get(f));
			}
		}
		JSONArray files = r.optJSONArray("files");
		return o.put(fileKey, o("files", files == null ? new JSONArray() : files));
	}

	/**
	 * Posts of a user with paged comments: installs add/find/delete/findById/addComment/deleteComment/getComments
	 * of one service. fk names the post id in the comment calls; code is the add/delete flag.
	 */
	static void feed(StubServer s, String svc, String table, String fk, String code, String listKey, String fileKey,
			String add, String find, String del, String byId, String addRep, String delRep, String getRep) {
		String reps = table + "_comments";
		s.on(svc, add, p -> {
			userOrFail(p.optString("user_id"));
			if (p.optString("content").trim().isEmpty() && (p.optJSONArray("files") == null || p.optJSONArray("files").length() == 0)) {
				return o(code, 0);
			}
			st.insert(table, pick(p, "user_id", "writer_id", "content", "d_time", "files").put("files", p.optJSONArray("files") == null ? new JSONArray() : p.getJSONArray("files")));
			return o(code, 1);
		});
		s.on(svc, find, p -> {
			List<JSONObject> rows = newest(eq(table, "user_id", p.optString("user_id")), "d_time");
			JSONArray out = new JSONArray();
			JSONArray pg = page(rows, p, "size");
			for (int i = 0; i < pg.length(); i++) {
				out.put(post(pg.getJSONObject(i), fileKey));
			}
			return o("total", rows.size(), listKey, out);
		});
		s.on(svc, del, p -> {
			String id = p.optString("id");
			st.delete(reps, r -> id.equals(r.optString(fk)));
			return o(code, deleteId(table, id) > 0 ? 1 : 0);
		});
		s.on(svc, byId, p -> {
			JSONObject r = st.find(table, "id", p.optString(fk));
			return r == null ? o(byId, 0) : o(byId, 1, "case", new JSONArray().put(post(r, "casefile")));
		});
		s.on(svc, addRep, p -> {
			if (st.find(table, "id", p.optString(fk)) == null) {
				throw new StubServer.Fail(3, "内容已删除");
			}
			if (p.optString("content").trim().isEmpty()) {
				return o(addRep, 0);
			}
			JSONObject r = st.insert(reps, pick(p, fk, "writer_id", "d_time", "content"));
			return o(addRep, 1, "id", r.getString("id"));
		});
		s.on(svc, delRep, p -> o(delRep, deleteId(reps, p.optString("id")) > 0 ? 1 : 0));
		s.on(svc, getRep, p -> {
			List<JSONObject> rows = newest(eq(reps, fk, p.optString(fk)), "d_time");
			JSONArray out = new JSONArray();
			JSONArray pg = page(rows, p, "size");
			for (int i = 0; i < pg.length(); i++) {
				JSONObject r = pg.getJSONObject(i);
				out.put(pick(r, "id", "writer_id", "d_time", "content").put("writer_name", name(r.optString("writer_id")))
						.put("writer_img", img(r.optString("writer_id"))));
			}
			return o("total", rows.size(), "reportList", out);
		});
	}

	/** Opened service orders of the doctor (table "orders" of the MessageService handlers: status 5 opened, 6 overdue). */
	static List<JSONObject> served(String doctor) {
		return st.where("orders", r -> doctor.equals(r.optString("d_id")) && (r.optInt("status") == 5 || r.optInt("status") == 6));
	}

	static boolean current(JSONObject r) {
		return r.optInt("status") == 5 && r.optString("end_date").compareTo(now()) > 0;
	}

	/** The patients of the doctor's opened orders whose service runs now (cur) or has ended, one row per patient. */
	static JSONArray vip(String doctor, boolean cur) throws Exception {
		JSONArray a = new JSONArray();
		List<String> seen = new ArrayList<String>();
		List<JSONObject> rows = served(doctor);
		for (JSONObject r : newest(rows, "end_date")) {
			String pid = r.optString("p_id");
			boolean now = rows.stream().anyMatch(x -> pid.equals(x.optString("p_id")) && current(x));
			if (now == cur && !seen.contains(pid)) {
				seen.add(pid);
				a.put(o("patient_id", pid, "name", name(pid), "imgurl", img(pid), "age", user(pid).optString("age", ""),
						"begin_date", r.optString("begin_date"), "end_date", r.optString("end_date"), "status", r.optInt("status")));
			}
		}
		return a;
	}

	static void install(StubServer s) {
		st = s.store;
		s.on("DoctorService", "patientDetail", p -> {
			JSONObject u = userOrFail(p.optString("patient_id"));
			return o("patientDetail", pick(u, "address", "age", "sex", "imgurl", "name", "mobile").put("blood_type", u.optString("bloodType")));
		});
		s.on("DoctorService", "doctorDetail", p -> o("doctorDetail", detail(p)));
		s.on("DoctorService", "doctorDetailTemp", p -> o("doctorDetail", detail(p)));
		feed(s, "DoctorService", "performances", "per_id", "perCode", "perList", "perfile", "addPer", "findPer", "delPer",
				"findPerById", "addPerReport", "delPerReport", "getAllPerReport");
		// Profile updates: each "newX" value is stored in the user's row as field "x" (renamed where noted).
		for (String m : new String[] { "updateAddress", "updateDept", "updatePosition", "updateWorkplace", "updateInformation",
				"updateProfession", "updateServiceCon", "updateServicePrice", "updateOtherpower", "updateBankCard",
				"updateMobile_temp", "updateEmail_temp" }) {
			// The stand-in has no review step: a "_temp" change is applied at once, like the plain one.
			for (String name : m.endsWith("_temp") ? new String[] { m } : new String[] { m, m + "_temp" }) {
				s.on("DoctorService", name, p -> {
					JSONObject u = userOrFail(p.optString("user_id"));
					JSONObject other = p.has("newMobile") ? st.find("users", "mobile", p.optString("newMobile")) : null;
					if (other != null && other != u) {
						return o(m.replace("_temp", ""), 0);
					}
					Iterator<String> keys = p.keys();
					while (keys.hasNext()) {
						String k = keys.next();
						if (k.equals("user_id")) {
							continue;
						}
						String f = k.startsWith("new") ? Character.toLowerCase(k.charAt(3)) + k.substring(4) : k;
						f = f.equals("procince") ? "province" : f.equals("content") ? "serviceContent" : f;
						u.put(f, p.get(k));
					}
					if (p.has("newProcince")) {
						u.put("address", p.optString("newProcince") + p.optString("newCity"));
					}
					return o(m.replace("_temp", ""), 1);
				});
			}
		}
		for (String m : new String[] { "bankDetail", "bankDetail_temp" }) {
			s.on("DoctorService", m, p -> o("bankDetail",
					pick(userOrFail(p.optString("user_id")), "bankName", "openBank", "personName", "bankCard")));
		}
		s.on("DoctorService", "countPatient", p -> {
			String d = p.optString("user_id");
			double[] sum = new double[3];
			for (JSONObject r : eq("orders", "d_id", d)) {
				// Now: as getNowIndent lists them (pending, agreed, to pay, opened and running); owed: to pay; past: opened, overdue, paid.
				int t = r.optInt("status");
				double v = r.optDouble("price", 0);
				boolean cur = t == 1 || t == 3 || t == 7 || current(r);
				sum[0] += cur ? v : 0;
				sum[1] += t == 7 ? v : 0;
				sum[2] += !cur && (t == 5 || t == 6 || t == 8) ? v : 0;
			}
			return o("countCurPatient", String.valueOf(vip(d, true).length()), "countHisPatient", String.valueOf(vip(d, false).length()),
					"totalCurIndent", money(sum[0]), "BalanceIndent", money(sum[1]), "totalHisIndent", money(sum[2]));
		});
		s.on("DoctorService", "vipPatient", p -> o("vipPatient", vip(p.optString("user_id"), true)));
		s.on("DoctorService", "vipHisPatient", p -> o("vipPatient", vip(p.optString("user_id"), false)));
		for (String m : new String[] { "myService", "getMyPatient" }) {
			s.on("DoctorService", m, p -> {
				JSONArray a = new JSONArray();
				JSONArray v = vip(p.optString("user_id"), true);
				for (int i = 0; i < v.length(); i++) {
					String pid = v.getJSONObject(i).getString("patient_id");
					a.put(o("p_id", pid, "name", name(pid), "imgurl", img(pid), "type", type(pid)));
				}
				return o("total", a.length(), "result", a);
			});
		}
		s.on("DoctorService", "findRest", p -> {
			JSONObject r = st.find("rests", "user_id", p.optString("user_id"));
			return o("findRest", r == null ? 0 : 1, "result", r == null ? new JSONObject() : r);
		});
		s.on("DoctorService", "updateRest", p -> {
			String uid = p.optString("user_id");
			userOrFail(uid);
			JSONObject r = st.find("rests", "user_id", uid);
			if (r == null) {
				r = st.insert("rests", o("user_id", uid));
			}
			r.put(p.optString("arg"), p.optString("newArgValue"));
			return o("updateRest", 1);
		});
		s.on("DoctorService", "addLinkMan", p -> {
			String uid = p.optString("user_id"), cid = p.optString("contact_id");
			userOrFail(uid);
			userOrFail(cid);
			UserServiceHandlers.link(uid, cid);
			UserServiceHandlers.link(cid, uid);
			return o("addLinkMan", 1);
		});
		// Review of a doctor's data, kept in the user's "isEmpower" (0 none, 1 in review, 2 passed, or the reviewer's state).
		// Applying asks the other doctors of the same workplace to review (type 16 system message, extra: the applicant).
		s.on("DoctorService", "applyAudit", p -> {
			JSONObject u = userOrFail(p.optString("user_id"));
			String w = u.optString("workplace");
			for (JSONObject d : st.where("users", r -> r.optInt("type") == 0 && !w.isEmpty() && w.equals(r.optString("workplace")) && r != u)) {
				MessageServiceHandlers.system(u, d.getString("id"), 16, u.optString("name") + "申请资料审核", u.getString("id"));
			}
			return o("applyAudit", audit(u.getString("id"), 1));
		});
		s.on("DoctorService", "cancelAudit", p -> o("cancelAudit", audit(p.optString("user_id"), 0)));
		s.on("DoctorService", "datumAudit", p -> o("datumAudit", userOrFail(p.optString("user_id")).optInt("isEmpower", 0)));
		// The reviewer's answer (2 passed, 3 rejected with a reason) reaches the applicant as a text system message.
		s.on("DoctorService", "auditState", p -> {
			JSONObject me = userOrFail(p.optString("user_id")), d = userOrFail(p.optString("d_id"));
			d.put("auditReason", p.optString("content"));
			MessageServiceHandlers.system(me, d.getString("id"), 1, p.optInt("state") == 2 ? "您的资料审核已通过"
					: "您的资料审核未通过" + (p.optString("content").isEmpty() ? "" : ": " + p.optString("content")), d.getString("id"));
			return o("auditState", audit(d.getString("id"), p.optInt("state")));
		});
		s.on("DoctorService", "updateIsFind", p -> {
			JSONObject u = userOrFail(p.optString("user_id"));
			u.put("isFind", u.optInt("isFind", 1) == 1 ? 0 : 1);
			return o("updateIsFind", 1, "isFind", u.getInt("isFind"));
		});
		s.on("DoctorService", "getHelper", p -> {
			JSONArray a = new JSONArray();
			for (JSONObject r : eq("helpers", "user_id", p.optString("user_id"))) {
				String h = r.optString("helper_id");
				a.put(o("helper_id", h, "helper_name", name(h), "helper_imgurl", img(h), "helper_type", type(h)));
			}
			return o("total", a.length(), "result", a);
		});
		s.on("DoctorService", "addHelper", p -> {
			String uid = userOrFail(p.optString("user_id")).getString("id");
			JSONArray ids = p.optJSONArray("helper_id");
			if (ids == null || ids.length() == 0) {
				return o("addHelper", 0);
			}
			for (int i = 0; i < ids.length(); i++) {
				addHelper(uid, ids.getJSONObject(i).optString("id"), "");
			}
			return o("addHelper", 1);
		});
		s.on("DoctorService", "delHelper", p -> o("delHelper", st.delete("helpers",
				r -> p.optString("user_id").equals(r.optString("user_id")) && p.optString("helper_id").equals(r.optString("helper_id"))) > 0 ? 1 : 0));
	}

	static void addHelper(String uid, String hid, String group) throws Exception {
		userOrFail(hid);
		if (!hid.equals(uid) && st.first("helpers", r -> uid.equals(r.optString("user_id")) && hid.equals(r.optString("helper_id"))) == null) {
			st.insert("helpers", o("user_id", uid, "helper_id", hid, "group_id", group));
		}
	}

	static int audit(String uid, int state) throws Exception {
		userOrFail(uid).put("isEmpower", state);
		return 1;
	}

	static String money(double d) {
		return d == Math.floor(d) ? String.valueOf((long) d) : String.format("%.2f", d);
	}

	static JSONObject detail(JSONObject p) throws Exception {
		return pick(userOrFail(p.optString("user_id")), "name", "workplace", "age", "sex", "dept", "imgurl", "information", "position",
				"profession", "province", "city", "serviceContent", "dayPrice", "weekPrice", "monthPrice", "halfYearPrice", "yearPrice",
				"addPrice", "otherpower", "mobile", "email", "isEmpower", "address", "bloodType", "IDcard");
	}
}
