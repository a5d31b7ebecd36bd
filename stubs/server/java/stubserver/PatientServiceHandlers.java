/*
 * Stand-in server: the PatientService methods the app calls (see StubServer).
 * Tables: "checks" {user_id, type 0 temperature/1 heart rate/2 blood pressure/3 glucose/4 oxygen/5 weight, time, value1,
 *   value2, value3 (pulse, optional), unit}; "family_history" {user_id, DM, CHD, EH, LH, CVA, otherMessage, other};
 *   "blacklist" {user_id, to_id}; "free_consults" {user_id (asker), content, iTime, d_id (the doctor who took it, "" while
 *   open), state (0 open, 1 answering, 2 closed, 3/4/5 rated good/medium/bad), comment_state (1/2/3), comment, money};
 *   "group_consultations" (rows as addConsultation sends them). Seed rows may give "ago" (days before the start)
 *   instead of their time field.
 */
package stubserver;

import static stubserver.DoctorServiceHandlers.*;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class PatientServiceHandlers {

	static final String S = "PatientService";

	static void install(StubServer s) throws Exception {
		stamp("checks", "time");
		stamp("free_consults", "iTime");
		s.on(S, "addCheck", p -> {
			userOrFail(p.optString("user_id"));
			int t = p.optInt("type", -1);
			if (t < 0 || t > 5 || p.optString("value1").trim().isEmpty() || (t == 2 && p.optString("value2").trim().isEmpty())) {
				return o("addCheck", 0);
			}
			st.insert("checks", pick(p, "user_id", "type", "value1", "value2", "unit").put("time", p.optString("time", now())));
			return o("addCheck", 1);
		});
		s.on(S, "checkByType", p -> {
			String from = p.optString("start_time"), to = p.optString("end_time", "9");
			List<JSONObject> rows = st.where("checks", r -> r.optString("user_id").equals(p.optString("user_id"))
					&& r.optInt("type") == p.optInt("type") && r.optString("time").compareTo(from) >= 0 && r.optString("time").compareTo(to) <= 0);
			rows.sort((a, b) -> a.optString("time").compareTo(b.optString("time")));
			JSONArray a = new JSONArray();
			for (JSONObject r : rows) {
				a.put(pick(r, "time", "value1", "value2", "value3"));
			}
			return o("checkByType", a);
		});
		s.on(S, "getFamilyHisById", p -> {
			JSONObject r = st.find("family_history", "user_id", p.optString("user_id"));
			return r == null ? o("getFamilyHisById", 0) : o("getFamilyHisById", 1, "result", pick(r, "DM", "CHD", "EH", "LH", "CVA", "otherMessage", "other"));
		});
		s.on(S, "updateFamilyHis", p -> {
			String uid = p.optString("user_id");
			userOrFail(uid);
			st.delete("family_history", r -> uid.equals(r.optString("user_id")));
			st.insert("family_history", pick(p, "user_id", "DM", "CHD", "EH", "LH", "CVA", "otherMessage", "other"));
			return o("updateFamilyHis", 1);
		});
		s.on(S, "getBlackList", p -> {
			List<JSONObject> rows = eq("blacklist", "user_id", p.optString("user_id"));
			JSONArray a = new JSONArray(), pg = page(rows, p, "size");
			for (int i = 0; i < pg.length(); i++) {
				String to = pg.getJSONObject(i).optString("to_id");
				a.put(o("id", pg.getJSONObject(i).getString("id"), "to_id", to, "to_name", name(to), "to_imgurl", img(to)));
			}
			return o("totalCount", rows.size(), "list", a);
		});
		s.on(S, "detBlackList", p -> o("detBlackList", deleteId("blacklist", p.optString("id")) > 0 ? 1 : 0));
		s.on(S, "getFreeConsult_ys", p -> asks(st.where("free_consults", r -> r.optString("d_id").isEmpty()), p, "size", "fc_id", "iTime"));
		s.on(S, "addAnswer", p -> o("addAnswer", claim("free_consults", p.optString("fc_id"), p.optString("d_id"))));
		s.on(S, "getFreeConsultById", p -> ask("free_consults", p.optString("fc_id"), "getFreeConsultById", "iTime"));
		s.on(S, "myReply", p -> asks(eq("free_consults", "d_id", p.optString("d_id")), p, "size", "fc_id", "iTime"));
		s.on(S, "addConsultation", p -> {
			userOrFail(p.optString("user_id"));
			userOrFail(p.optString("patient_id"));
			if (p.optString("time").isEmpty() || p.optString("mobile").isEmpty()) {
				return o("addConsultation", 0);
			}
			st.insert("group_consultations", pick(p, "user_id", "patient_id", "content", "time", "group_id", "mobile").put("create_time", now()));
			return o("addConsultation", 1);
		});
		s.on(S, "getCommentById", p -> {
			JSONObject r = st.find("free_consults", "id", p.optString("fc_id"));
			if (r == null || r.optInt("comment_state") == 0) {
				return o("getCommentById", "0");
			}
			String uid = r.optString("user_id");
			return o("getCommentById", "1", "result", o("money", r.optString("money", "0"), "ask", r.optString("content"), "comment_state",
					r.optString("comment_state"), "name", name(uid), "imgurl", img(uid), "content", r.optString("comment")));
		});
		s.on(S, "getCommentById2", p -> {
			JSONArray a = new JSONArray();
			for (JSONObject r : newest(eq("free_consults", "d_id", p.optString("user_id")), "iTime")) {
				String uid = r.optString("user_id");
				if (r.optInt("comment_state") > 0) {
					a.put(o("name", name(uid), "imgurl", img(uid), "content", r.optString("comment"), "user_id", uid, "comment_state", r.optInt("comment_state")));
				}
			}
			return o("total", a.length(), "result", a);
		});
	}

	/** Gives seed rows that name "ago" (days) instead of the time field that time. */
	static void stamp(String table, String field) throws Exception {
		for (JSONObject r : st.table(table)) {
			if (r.has("ago") && !r.has(field)) {
				long t = System.currentTimeMillis() - (long) (r.getDouble("ago") * 86400000L);
				r.put(field, new java.text.SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new java.util.Date(t)));
			}
		}
	}

	/** A page of questions newest first, as the consultation lists read them (id under idKey, time under timeKey). */
	static JSONObject asks(List<JSONObject> rows, JSONObject p, String sizeKey, String idKey, String timeKey) throws Exception {
		rows = newest(rows, timeKey);
		JSONArray a = new JSONArray(), pg = page(rows, p, sizeKey);
		for (int i = 0; i < pg.length(); i++) {
			JSONObject r = pg.getJSONObject(i);
			String uid = r.optString("user_id");
			a.put(o("content", r.optString("content"), "name", name(uid), "imgurl", img(uid), "img_url", img(uid), idKey, r.getString("id"),
					timeKey, r.optString(timeKey), "user_id", uid, "state", String.valueOf(r.optInt("state")), "to_d_id", r.optString("to_d_id")));
		}
		return o("totalCount", rows.size(), "result", a);
	}

	/** A doctor takes an open question: "1", or "0" when another doctor has it or it is meant for another doctor. */
	static String claim(String table, String id, String doctor) throws Exception {
		userOrFail(doctor);
		JSONObject r = st.find(table, "id", id);
		if (r == null) {
			throw new StubServer.Fail(3, "问题不存在");
		}
		String to = r.optString("to_d_id");
		if (!r.optString("d_id").isEmpty() || !to.isEmpty() && !to.equals(doctor)) {
			return "0";
		}
		r.put("d_id", doctor).put("state", 1);
		return "1";
	}

	/** A question with its asker, under key. */
	static JSONObject ask(String table, String id, String key, String timeKey) throws Exception {
		JSONObject r = st.find(table, "id", id);
		if (r == null) {
			throw new StubServer.Fail(3, "问题不存在");
		}
		String uid = r.optString("user_id");
		return o("total", 1, key, o("ask_itime", r.optString(timeKey), "ask_content", r.optString("content"), "ask_userName", name(uid),
				"ask_userImgUrl", img(uid), "ask_userid", uid, "d_id", r.optString("d_id"), "state", r.optInt("state")));
	}
}
