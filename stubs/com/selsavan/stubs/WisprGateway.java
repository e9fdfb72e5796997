/*
 * Stand-in for a hotspot's WISPr 1.0 access gateway, on a loopback port, with one account. It is
 * made the JVM's HTTP proxy, so that it answers for any host, as a captive portal does.
 */
package com.selsavan.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

public class WisprGateway {
	private final HttpServer server;
	private final String user;
	private final String password;
	/**
	 * Login state is one flag shared by every client and every host, unlike a real hotspot
	 * gateway, which keeps a separate session for each client.
	 */
	private volatile boolean loggedIn = false;

	public WisprGateway(String user, String password) throws IOException {
		this.user = user;
		this.password = password;
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		server.createContext("/", this::handle);
		server.start();
		System.setProperty("http.proxyHost", InetAddress.getLoopbackAddress().getHostAddress());
		System.setProperty("http.proxyPort", String.valueOf(server.getAddress().getPort()));
	}

	public void stop() {
		System.clearProperty("http.proxyHost");
		System.clearProperty("http.proxyPort");
		server.stop(0);
	}

	private void handle(HttpExchange exchange) throws IOException {
		String base = "http://" + exchange.getRequestHeaders().getFirst("Host");
		String path = exchange.getRequestURI().getPath();
		String page;
		if (path.equals("/wispr/login") && exchange.getRequestMethod().equals("POST")) {
			Map<String, String> form = new HashMap<>();
			for (String field : new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8).split("&")) {
				String[] pair = field.split("=", 2);
				form.put(URLDecoder.decode(pair[0], StandardCharsets.UTF_8),
						pair.length > 1 ? URLDecoder.decode(pair[1], StandardCharsets.UTF_8) : "");
			}
			loggedIn = user.equals(form.get("UserName")) && password.equals(form.get("Password"));
			page = wispr("AuthenticationReply", 120, loggedIn ? 50 : 100,
					loggedIn ? "<LogoffURL>" + base + "/wispr/logoff</LogoffURL>" : "");
		} else if (path.equals("/wispr/logoff")) {
			loggedIn = false;
			page = wispr("LogoffReply", 130, 150, "");
		} else if (loggedIn) {
			page = "<html><body>Online</body></html>";
		} else {
			page = "<html><!--" + wispr("Redirect", 100, 0, "<LoginURL>" + base + "/wispr/login</LoginURL>") + "--></html>";
		}
		byte[] body = page.getBytes(StandardCharsets.UTF_8);
		exchange.sendResponseHeaders(200, body.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(body);
		}
	}

	private static String wispr(String message, int messageType, int responseCode, String fields) {
		return "<?xml version=\"1.0\" encoding=\"UTF-8\"?><WISPAccessGatewayParam><" + message + ">"
				+ "<MessageType>" + messageType + "</MessageType><ResponseCode>" + responseCode + "</ResponseCode>"
				+ fields + "</" + message + "></WISPAccessGatewayParam>";
	}
}
