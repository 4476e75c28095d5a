/*
 * Stand-in for the analytics server that the library posts to (ZALNORIO_URL), which can't be had
 * here. It takes the POSTs to /ggl/ps, /ggl/ea2 and /ggl/pe on 127.0.0.1, decodes the form field
 * "text" and prints one line per message: the path and the decoded text. It answers 200.
 *
 * Run: java stubs/AnalyticsServer.java [port]   (port 8080 unless given)
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;

public class AnalyticsServer {

	public static void main(String[] args) throws IOException {
		int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		for (String path : new String[] { "/ggl/ps", "/ggl/ea2", "/ggl/pe" }) {
			server.createContext(path, AnalyticsServer::receive);
		}
		server.start();
		System.out.println("Analytics stand-in listening on http://127.0.0.1:" + port + "/ggl/");
	}

	private static void receive(HttpExchange exchange) throws IOException {
		// UrlEncodedFormEntity sends ISO-8859-1 unless told otherwise.
		String form = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.ISO_8859_1);
		System.out.println(exchange.getRequestURI().getPath() + " " + field(form, "text"));
		exchange.sendResponseHeaders(200, -1);
		exchange.close();
	}

	private static String field(String form, String name) {
		for (String pair : form.split("&")) {
			int eq = pair.indexOf('=');
			if (eq > 0 && pair.substring(0, eq).equals(name)) {
				return URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.ISO_8859_1);
			}
		}
		return "";
	}
}
