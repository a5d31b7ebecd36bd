/* Stand-in server: the SearchService methods the app calls (see StubServer). Rows: data tables "hospitals",
 * "professions", "departments", and the doctors among "users" (seeded from data/content.json). */
package stubserver;

import static stubserver.NewsServiceHandlers.*;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class SearchServiceHandlers {

	static final String S = "SearchService";
	static final String[] HOS = { "hi_vHospName", "Hi_vSencondName", "hi_level", "hi_prov", "hi_city" };

	static void install(StubServer s) {
		Store st = s.store;
		// The doctors under "result"; DoctorSearchKSActivity reads the departments and professions of the same answer at
		// its top level.
		s.on(S, "searchDoctor", p -> new StubServer.Envelope(picks(st.where("users", u -> doctor(u) && like(u, p.optString("city").replaceAll("[市省]$", ""), "city", "province")
				&& eq(u, "profession", p.optString("profession")) && eq(u, "dept", p.optString("dept")) && eq(u, "position", p.optString("position"))), "id", "name", "imgurl", "workplace", "information"),
				obj("deptList", picks(st.table("departments"), "dept_id", "name"), "professionList", picks(st.table("professions"), "profession_id", "profession"))));
		s.on(S, "findDoctor3", p -> page(st.where("hospitals", h -> like(h, p.optString("condition"), HOS)), p, "size", "result",
				"hospital_id", "hi_vHospName", "Hi_vSencondName", "hi_level", "hi_prov", "hi_city"));
		s.on(S, "findDoctor2", p -> {
			String k = p.optString("keyword");
			List<JSONObject> l = new ArrayList<JSONObject>();
			for (JSONObject h : st.where("hospitals", h -> like(h, k, HOS))) {
				l.add(obj("type", 0, "id", h.optString("hospital_id"), "name", h.optString("hi_vHospName")));
			}
			for (JSONObject u : st.where("users", u -> doctor(u) && like(u, k, "name", "workplace", "dept", "profession"))) {
				l.add(obj("type", 1, "id", u.optString("id"), "name", u.optString("name")));
			}
			return page(l, p, "size", "result");
		});
		s.on(S, "findHos", p -> page(st.where("hospitals", h -> like(h, p.optString("keyword"), "hi_vHospName", "Hi_vSencondName")), p, "size", "list", "name=hi_vHospName"));
		s.on(S, "seearchDocByHospital", p -> page(st.where("users", u -> doctor(u) && u.optString("hospital_id").equals(p.optString("hospital_id"))),
				p, "size", "result", "user_id=id", "name", "imgurl", "information", "position", "mobile"));
		s.on(S, "getProfession", p -> picks(st.table("professions"), "profession"));
		s.on(S, "getDepartment", p -> picks(st.table("departments"), "dept"));
	}

	private static boolean doctor(JSONObject u) {
		return u.optInt("type") == 0;
	}
}
