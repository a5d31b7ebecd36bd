package com.garrivik.test;

/**
 * Demo mode switch. When true, the Http*Service calls that have one answer with their own canned
 * JSON instead of asking the server. Guest login (guest/123456) turns it on, any other login turns
 * it off; StartActivity also turns it on for the stored user id "0".
 */
public class TestData {
	public static boolean TEST_DATA = false;
}
