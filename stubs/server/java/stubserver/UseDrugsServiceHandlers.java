/* Stand-in server: the UseDrugsService methods the app calls (see StubServer). A doctor's prescriptions
 * (table "prescriptions": id, user_id, name, precom_nameList [{precom_name, precom_deosage}]) and common
 * drugs (table "common_drugs": id, user_id, name, deosage; every drug of a saved prescription lands there). */
package stubserver;

import static stubserver.NewsServiceHandlers.*;

import org.json.JSONArray;
import org.json.JSONObject;

public class UseDrugsServiceHandlers {

	static final String S = "UseDrugsService";

	static void install(StubServer s) {
		Store st = s.store;
		s.on(S, "findAllPre", p -> obj("findAllPre", picks(st.where("prescriptions", r -> mine(r, p)), "id", "name", "precom_nameList")));
		s.on(S, "findPre", p -> {
			JSONObject r = st.find("prescriptions", "id", p.optString("pre_id"));
			if (r == null) {
				throw new StubServer.Fail(1, "处方不存在");
			}
			return pick(r, "id", "name", "precom_name=precom_nameList");
		});
		s.on(S, "findCommonDrugs", p -> obj("drugList", picks(st.where("common_drugs", r -> mine(r, p)), "id", "name", "deosage")));
		s.on(S, "checkName", p -> obj("checkName", st.first("prescriptions", r -> mine(r, p) && r.optString("name").equals(p.optString("name"))) == null ? "1" : "0",
				"pre_name", p.optString("name")));
		s.on(S, "delPre", p -> obj("delPre", st.delete("prescriptions", r -> r.optString("id").equals(p.optString("pre_id"))) > 0 ? "1" : "0"));
		s.on(S, "delCommonDrugs", p -> obj("delCommonDrugs", st.delete("common_drugs", r -> r.optString("id").equals(p.optString("id"))) > 0 ? "1" : "0"));
		s.on(S, "saveUseDrugs", p -> {
			JSONArray drugs = p.optJSONArray("precom_nameList");
			if (drugs == null || drugs.length() == 0) {
				throw new StubServer.Fail(1, "请添加药品");
			}
			// pre_id 0 (or not the user's): a new prescription under the name; else the drugs replace that one's
			JSONObject pre = st.first("prescriptions", r -> mine(r, p) && r.optString("id").equals(p.optString("pre_id")));
			if (pre == null) {
				if (p.optString("name").isEmpty()) {
					throw new StubServer.Fail(1, "处方名为空");
				}
				pre = st.insert("prescriptions", obj("id", Integer.parseInt(st.nextId()), "user_id", p.optString("user_id"), "name", p.optString("name")));
			}
			pre.put("precom_nameList", drugs);
			for (int i = 0; i < drugs.length(); i++) {
				String name = drugs.getJSONObject(i).optString("precom_name");
				String dosage = drugs.getJSONObject(i).optString("precom_deosage");
				JSONObject c = st.first("common_drugs", r -> mine(r, p) && r.optString("name").equals(name));
				if (c == null) {
					st.insert("common_drugs", obj("id", Integer.parseInt(st.nextId()), "user_id", p.optString("user_id"), "name", name, "deosage", dosage));
				} else {
					c.put("deosage", dosage);
				}
			}
			return obj("pre_id", pre.getInt("id"));
		});
	}

	private static boolean mine(JSONObject row, JSONObject p) {
		return row.optString("user_id").equals(p.optString("user_id"));
	}
}
