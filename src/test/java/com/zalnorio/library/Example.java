package com.zalnorio.library;

import android.content.Context;

import java.util.HashMap;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The host app's part, under Robolectric: one session against the analytics stand-in
 * (java stubs/AnalyticsServer.java). Run with: mvn -q test -Dtest=Example
 */
@RunWith(RobolectricTestRunner.class)
public class Example {

	@Test
	public void session() throws InterruptedException {
		Context context = RuntimeEnvironment.getApplication();
		// The URL must be set before Start. The messages then go to paths under this base, such as
		// ps, ea2 and pe.
		zalnorio.ZALNORIO_URL = "http://127.0.0.1:8080/ggl/";

		zalnorio analytics = zalnorio.Instance();
		analytics.Start("EXAMPLE-APP", context);
		analytics.postEvent("level started");

		// Each map entry becomes an attribute element of the event.
		HashMap<String, String> attributes = new HashMap<String, String>();
		attributes.put("level", "3");
		attributes.put("score", "1200");
		analytics.postEventAttribute("level finished", attributes);

		analytics.Stop();

		// Each message goes on its own thread; give them a moment before the run ends.
		Thread.sleep(2000);
	}
}
