package com.garrivik.testsupport;

/** Starts the stand-in server (stubs/server) for the tests, once per JVM. */
public class Server {

	public static void start() {
		try {
			stubserver.StubServer.startOnce();
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}
}
