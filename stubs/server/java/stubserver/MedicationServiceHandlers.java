/* Stand-in server: the MedicationService methods the app calls (see StubServer). Rows: data tables "drugs"
 * (illness: ids of the diseases a drug treats), "illness" (type_id: its symptom category) and "symptoms". */
package stubserver;

import static stubserver.NewsServiceHandlers.*;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

public class MedicationServiceHandlers {

	static final String S = "MedicationService";
	static final String[] DRUG = { "id", "name", "element", "refprice", "indications", "vender" };

	static void install(StubServer s) {
		Store st = s.store;
		s.on(S, "findAll", p -> obj("totalCount", st.table("drugs").size(), "findAll", picks(st.table("drugs"), "id", "name")));
		s.on(S, "findAllType", p -> obj("totalCount", st.table("symptoms").size(), "findAllType", picks(st.table("symptoms"), "type_id", "type", "imgurl")));
		s.on(S, "findIllness", p -> found("findIllness", "findIllnessByType", "total",
				st.where("illness", i -> i.optInt("type_id") == p.optInt("type_id")), "id", "illness", "type_id"));
		s.on(S, "findIllnessById", p -> one(st, "illness", p, "疾病不存在"));
		s.on(S, "findByIllness", p -> found("findByIllness", "result", "total", st.where("drugs", d -> treats(d, p.optInt("illess_id"))), DRUG));
		s.on(S, "findById", p -> one(st, "drugs", p, "药品不存在"));
		s.on(S, "findAllVender", p -> {
			Set<String> v = new LinkedHashSet<String>();
			List<JSONObject> l = new ArrayList<JSONObject>();
			for (JSONObject d : st.table("drugs")) {
				if (v.add(d.optString("vender"))) {
					l.add(obj("vender", d.optString("vender")));
				}
			}
			return obj("totalCount", l.size(), "findAllVender", picks(l));
		});
		s.on(S, "findByVender", p -> found("findByVender", "result", "totalCount",
				st.where("drugs", d -> d.optString("vender").equals(p.optString("vender"))), DRUG));
	}

	/** {flag:"1"|"0" (found any), count, list} as the dictionary screens read it. */
	private static JSONObject found(String flag, String listKey, String countKey, List<JSONObject> rows, String... fields) throws Exception {
		return obj(flag, rows.isEmpty() ? "0" : "1", countKey, rows.size(), listKey, picks(rows, fields));
	}

	private static JSONObject one(Store st, String table, JSONObject p, String missing) {
		JSONObject r = st.find(table, "id", p.opt("id"));
		if (r == null) {
			throw new StubServer.Fail(1, missing);
		}
		return r;
	}

	private static boolean treats(JSONObject drug, int illness) {
		JSONArray a = drug.optJSONArray("illness");
		for (int i = 0; a != null && i < a.length(); i++) {
			if (a.optInt(i) == illness) {
				return true;
			}
		}
		return false;
	}
}
