/*
 * Stand-in server: the CaseService methods the app calls (see StubServer).
 * Tables: "cases" (medical records: user_id, writer_id, content, d_time, files[{type 0 image/1 file, url, file_name,
 *   size}], seed rows also type 1 hospital text / 2 exam report with ck_ichid, idcard) and "cases_comments" {case_id,
 *   writer_id, d_time, content}; "mecs" (medical-center cases: user_id, content, createTime, to_d_id (meant for that
 *   doctor, "" for any), d_id (the doctor who took it, "" while open), state) and "mec_replies"; "medical_reports"
 *   (exam reports by ck_ichid, in the form getMedicalReport answers). Seed rows may give "ago" (days) for the time.
 */
package stubserver;

import static stubserver.DoctorServiceHandlers.*;

import org.json.JSONObject;

public class CaseServiceHandlers {

	static final String S = "CaseService";

	static void install(StubServer s) throws Exception {
		PatientServiceHandlers.stamp("cases", "d_time");
		PatientServiceHandlers.stamp("cases_comments", "d_time");
		PatientServiceHandlers.stamp("mecs", "createTime");
		feed(s, S, "cases", "case_id", "caseCode", "caseList", "casefile", "addCase", "findCase", "delCase", "findCaseById", "addReport",
				"delReport", "getAllReport");
		// Open cases for this doctor; "sec_id" is the key HttpCaseService.addAnswer sends the case id under.
		s.on(S, "getMEC_ys2", p -> PatientServiceHandlers.asks(st.where("mecs", r -> r.optString("d_id").isEmpty()
				&& (r.optString("to_d_id").isEmpty() || r.optString("to_d_id").equals(p.optString("d_id")))), p, "num", "mec_id", "createTime"));
		s.on(S, "addAnswer", p -> o("addAnswer", PatientServiceHandlers.claim("mecs", p.optString("sec_id", p.optString("mec_id")), p.optString("d_id"))));
		s.on(S, "myReply", p -> PatientServiceHandlers.asks(eq("mecs", "d_id", p.optString("d_id")), p, "num", "mec_id", "createTime"));
		s.on(S, "getMECById", p -> {
			JSONObject r = PatientServiceHandlers.ask("mecs", p.optString("mec_id"), "getMECById", "createTime");
			java.util.List<JSONObject> reps = eq("mec_replies", "mec_id", p.optString("mec_id"));
			return r.put("total", reps.size() + 1).put("list", page(reps, p, "num"));
		});
		s.on(S, "replyMEC", p -> {
			JSONObject m = st.find("mecs", "id", p.optString("mec_id"));
			if (m == null) {
				throw new StubServer.Fail(3, "病历不存在");
			}
			userOrFail(p.optString("user_id"));
			st.insert("mec_replies", pick(p, "user_id", "mec_id", "content", "type", "extra", "appendixs").put("time", now()));
			return o("replyMEC", 1);
		});
		s.on(S, "triage", p -> {
			JSONObject m = st.find("mecs", "id", p.optString("fc_id"));
			if (m == null) {
				throw new StubServer.Fail(3, "病历不存在");
			}
			userOrFail(p.optString("to_d_id"));
			m.put("to_d_id", p.optString("to_d_id")).put("d_id", "").put("state", 0);
			return o("triage", 1);
		});
		s.on(S, "getMedicalReport", p -> {
			JSONObject r = st.find("medical_reports", "ck_ichid", p.optString("ck_ichid"));
			if (r == null) {
				throw new StubServer.Fail(3, "报告不存在");
			}
			return new JSONObject(r.toString());
		});
	}
}
