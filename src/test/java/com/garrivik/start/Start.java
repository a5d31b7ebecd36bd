package com.garrivik.start;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import android.app.Activity;
import android.content.Intent;

import com.garrivik.medicalcircle.ys.activity.StartActivity;
import com.garrivik.testsupport.App;

import stubserver.StubServer;

/**
 * The start: Robolectric is the host. Starts the stand-in server, launches the launcher activity
 * (StartActivity), lets its looper run, follows each screen it starts and prints the one it lands on.
 * Run with -Djdk.net.hosts.file=stubs/server/hosts (see README).
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

	public static void main(String[] args) throws Exception {
		StubServer.startOnce();
		Result r = JUnitCore.runClasses(Start.class);
		r.getFailures().forEach(f -> System.out.println(f.getTrace()));
		System.exit(r.wasSuccessful() ? 0 : 1);
	}

	@Test
	public void start() {
		Activity screen = Robolectric.buildActivity(StartActivity.class).setup().get();
		Intent next;
		while ((next = nextOrNull(screen)) != null) {
			screen = App.launch(next);
		}
		System.out.println("=== " + screen.getClass().getSimpleName() + ": " + screen.getTitle());
		System.out.print(App.texts(screen));
	}

	/** The next screen started within a few seconds (the splash waits for the version check), or null. */
	private static Intent nextOrNull(Activity screen) {
		try {
			return App.nextStarted(screen, 15000);
		} catch (AssertionError e) {
			return null;
		}
	}
}
