/*
 * Calls HttpUserService's register2 and login_ys directly against the server that Server.start
 * brings up, with no screen involved. Each answer is parsed as JSON by result(). The test then
 * checks the codes for a new and a repeated registration and for a good password, a wrong password
 * and an unknown user.
 */
package com.garrivik.service.http;

import static org.junit.Assert.assertEquals;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import com.garrivik.testsupport.Server;

@RunWith(RobolectricTestRunner.class)
public class HttpUserServiceTest {

	@Before
	public void setUp() {
		Server.start();
	}

	@Test
	public void registerThenLoginChecksThePassword() throws Exception {
		// nanoTime makes the user name new on each run, so the first registration can expect code
		// 1.
		String username = "doc" + System.nanoTime();
		assertEquals(1, result(HttpUserService.register2(username, "pw123456", "测试医生", "0")).getInt("register"));
		// the same user name again: "already registered"
		assertEquals(2, result(HttpUserService.register2(username, "other", "别人", "0")).getInt("register"));

		JSONObject ok = result(HttpUserService.login_ys(username, "pw123456"));
		assertEquals(1, ok.getInt("logincode"));
		assertEquals(username, ok.getJSONObject("result").getString("username"));
		assertEquals("测试医生", ok.getJSONObject("result").getString("name"));

		// A wrong password gives logincode 2, and a user name that was never registered gives 3.
		assertEquals(2, result(HttpUserService.login_ys(username, "wrong")).getInt("logincode"));
		assertEquals(3, result(HttpUserService.login_ys("nobody" + System.nanoTime(), "pw123456")).getInt("logincode"));
	}

	private static JSONObject result(String answer) throws Exception {
		JSONObject o = new JSONObject(answer);
		// Every answer must carry an outer code of 2; only its inner result object is returned for
		// the checks.
		assertEquals(2, o.getInt("code"));
		return o.getJSONObject("result");
	}
}
