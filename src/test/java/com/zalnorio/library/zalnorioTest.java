package com.zalnorio.library;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import com.sun.net.httpserver.HttpServer;

import java.lang.reflect.Field;
import java.math.BigInteger;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.HashMap;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Each job's message, received on a small analytics server on 127.0.0.1.
 */
@RunWith(RobolectricTestRunner.class)
public class zalnorioTest {

	/**
	 * The server's handler thread fills this queue and the test thread drains it, so a thread-safe
	 * blocking queue is needed for poll to wait.
	 */
	private final BlockingQueue<String[]> received = new LinkedBlockingQueue<String[]>();
	private HttpServer server;
	private Application app;
	private ConnectivityManager connectivity;
	/**
	 * The network active at setUp, kept so that setOnline(true) can restore it after it has been
	 * nulled.
	 */
	private NetworkInfo network;

	@Before
	public void setUp() throws Exception {
		// ref is static, so without this reset the instance and session from an earlier test would
		// carry over. The first null in set is the ignored target for a static field.
		Field ref = zalnorio.class.getDeclaredField("ref");
		ref.setAccessible(true);
		ref.set(null, null);
		// Port 0 lets the OS pick a free port. Backlog 0 means the system default.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/ggl/", exchange -> {
			String form = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.ISO_8859_1);
			// Everything after the first '=' is taken as the value, which assumes a single form
			// field. With no '=', indexOf gives -1 and the whole body is decoded.
			String text = URLDecoder.decode(form.substring(form.indexOf('=') + 1), StandardCharsets.ISO_8859_1);
			received.add(new String[] { exchange.getRequestURI().getPath(), text });
			// A length of -1 sends the 200 with no response body.
			exchange.sendResponseHeaders(200, -1);
			exchange.close();
		});
		server.start();
		// The port is only known after binding, so it is read back from the server.
		zalnorio.ZALNORIO_URL = "http://127.0.0.1:" + server.getAddress().getPort() + "/ggl/";
		app = RuntimeEnvironment.getApplication();
		connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
		network = connectivity.getActiveNetworkInfo();
	}

	@After
	public void tearDown() {
		server.stop(0);
	}

	/**
	 * Waits up to 10 seconds for the next message, fails if none came, and then checks its path.
	 */
	private String[] next(String path) throws InterruptedException {
		String[] message = received.poll(10, TimeUnit.SECONDS);
		assertNotNull("no message reached " + path, message);
		assertEquals(path, message[0]);
		return message;
	}

	private void assertNothingSent() throws InterruptedException {
		// Passes only if no message arrives within one second.
		assertNull(received.poll(1, TimeUnit.SECONDS));
	}

	private static String sessionId(String text) {
		// [^']* stops at the first quote, so an empty id still matches.
		Matcher m = Pattern.compile("<session id='([^']*)'").matcher(text);
		assertTrue(text, m.find());
		return m.group(1);
	}

	private String start() throws InterruptedException {
		zalnorio.Instance().Start("APP-1", app);
		return next("/ggl/ps")[1];
	}

	private void setOnline(boolean online) {
		// A null active network is how the library is made to see no connection.
		shadowOf(connectivity).setActiveNetworkInfo(online ? network : null);
	}

	@Test
	public void startSendsSessionHeaderDeviceAndNetwork() throws Exception {
		Settings.System.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "device-42");
		String text = start();

		// The expected udid is the SHA-256 of the id as an unsigned BigInteger in hex.
		// toString(16) drops leading zeros, so a digest starting 0x0a yields text starting with
		// "a".
		String hash = new BigInteger(1, MessageDigest.getInstance("SHA-256")
				.digest("device-42".getBytes())).toString(16);
		assertTrue(text, text.startsWith("<session id='" + sessionId(text) + "' key='APP-1' ver='"
				+ zalnorio.ZALNORIO_VER + "'>"));
		assertTrue(text, text.contains("<udid>" + hash + "</udid>"));
		assertTrue(text, text.contains("<appname>" + app.getPackageName() + "</appname>"));
		assertTrue(text, text.contains("<inettype>WiFi</inettype>"));
		assertTrue(text, text.endsWith("</session>"));
	}

	@Test
	public void postEventSendsTrimmedEscapedNameInSession() throws Exception {
		String id = sessionId(start());
		zalnorio.Instance().postEvent("  Tom's & \"Jerry\" ");

		String text = next("/ggl/ea2")[1];
		// The name is trimmed and has ' & " turned into entities. The event header carries
		// ver='null', unlike the start message, which carries ZALNORIO_VER.
		assertEquals("<session id='" + id + "' key='APP-1' ver='null'>"
				+ "<event name = 'Tom&apos;s &amp; &quot;Jerry&quot;'></event></session>", text);
	}

	@Test
	public void postEventAttributeSendsEscapedKeysAndValuesInCdata() throws Exception {
		String id = sessionId(start());
		HashMap<String, String> attributes = new HashMap<String, String>();
		attributes.put("lev'el", "3 & <up>");
		zalnorio.Instance().postEventAttribute(" win ", attributes);

		String text = next("/ggl/ea2")[1];
		// The key is escaped the same way as names, while the value stays raw inside CDATA.
		assertEquals("<session id='" + id + "' key='APP-1' ver='null'><event name = 'win'>"
				+ "<attribute name='lev&apos;el'><![CDATA[3 & <up>]]></attribute></event></session>", text);
	}

	@Test
	public void postEventAttributeWithNoAttributesSendsBareEvent() throws Exception {
		start();
		zalnorio.Instance().postEventAttribute("win", new HashMap<String, String>());

		assertTrue(next("/ggl/ea2")[1].endsWith("<event name = 'win'></event></session>"));
	}

	@Test
	public void stopSendsClosingMessage() throws Exception {
		String id = sessionId(start());
		zalnorio.Instance().Stop();

		String text = next("/ggl/pe")[1];
		// Only the wrapping is checked; the closing time's content is not.
		assertTrue(text, text.startsWith("<session id='" + id + "' key='APP-1' ver='null'><closingtime>"));
		assertTrue(text, text.endsWith("</closingtime></session>"));
	}

	@Test
	public void startOfflineSendsNothingAndKeepsEarlierSession() throws Exception {
		// A Start while offline sends nothing and does not replace the session: the later event
		// still carries the first id and key APP-1.
		String id = sessionId(start());
		setOnline(false);
		zalnorio.Instance().Start("APP-2", app);
		assertNothingSent();

		setOnline(true);
		zalnorio.Instance().postEvent("after");
		String text = next("/ggl/ea2")[1];
		assertEquals(id, sessionId(text));
		assertTrue(text, text.contains("key='APP-1'"));
	}

	@Test
	public void stopAndEventsBeforeAnOnlineStartSendNothing() throws Exception {
		// No session was ever started online, so events and both Stops send nothing, even once the
		// network is back.
		setOnline(false);
		zalnorio.Instance().Start("APP-1", app);
		zalnorio.Instance().postEvent("early");
		zalnorio.Instance().postEventAttribute("early", new HashMap<String, String>());
		zalnorio.Instance().Stop();
		setOnline(true);
		zalnorio.Instance().Stop();
		assertNothingSent();
	}

	@Test
	public void stopIsSentOncePerSessionAndWaitsForNetwork() throws Exception {
		// A Stop while offline is dropped. The next online Stop sends the first id, a third Stop
		// sends nothing, and a new Start brings a new id.
		String first = sessionId(start());
		setOnline(false);
		zalnorio.Instance().Stop();
		assertNothingSent();

		setOnline(true);
		zalnorio.Instance().Stop();
		assertEquals(first, sessionId(next("/ggl/pe")[1]));
		zalnorio.Instance().Stop();
		assertNothingSent();

		String second = sessionId(start());
		assertNotEquals(first, second);
		zalnorio.Instance().Stop();
		assertEquals(second, sessionId(next("/ggl/pe")[1]));
	}

	@Test
	public void networkTypeIsWifiElseMobileTypeByName() throws Exception {
		// With WiFi on, the type is WiFi whatever the telephony type is. After WiFi is disabled,
		// EDGE gives "edge" and LTE gives "new".
		TelephonyManager telephony = (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);
		shadowOf(telephony).setNetworkType(TelephonyManager.NETWORK_TYPE_EDGE);
		assertTrue(start().contains("<inettype>WiFi</inettype>"));

		((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).setWifiEnabled(false);
		assertTrue(start().contains("<inettype>edge</inettype>"));

		shadowOf(telephony).setNetworkType(TelephonyManager.NETWORK_TYPE_LTE);
		assertTrue(start().contains("<inettype>new</inettype>"));
	}
}
