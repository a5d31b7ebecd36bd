package com.garrivik.testsupport;

import com.garrivik.test.TestData;

/** Starts the stand-in server (stubs/server) for the tests, once per JVM, and has the app ask it (demo answers off). */
public class Server {

	public static void start() {
		try {
			stubserver.StubServer.startOnce();
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
		TestData.TEST_DATA = false;
	}
}
