/*
 * Runs a WISPr login and logoff over plain HTTP for one subclass that supplies the operator's SSID
 * and readiness rules. init must be called first, since the subclasses read the context and
 * managers it stores. StartAuthentification fetches a page, follows the gateway's redirect to its
 * LoginURL and keeps the returned LogoffURL; StartLogoff later uses that URL and clears it on
 * success. The gateway XML is read with regular expressions, not an XML parser.
 */
package com.selsavan.libwispr;

import android.content.Context;
import android.net.wifi.WifiManager;
import android.telephony.TelephonyManager;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Scanner;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * WISPr 1.0 smart client. The app ships one subclass, found by ConnectivityService among the
 * app's classes and created through its no-arg constructor; it gives the operator's rules.
 */
public abstract class SmartClientWispr {

	protected Context m_Context;
	protected WifiManager m_WifiManager;
	protected TelephonyManager m_TelephonyManager;

	/**
	 * LogoffURL of the last successful login, or null when not logged in.
	 */
	private String m_LogoffURL = null;

	public void init(Context context, WifiManager wifiManager, TelephonyManager telephonyManager) {
		m_Context = context;
		m_WifiManager = wifiManager;
		m_TelephonyManager = telephonyManager;
	}

	public abstract boolean IsReadyToConnect();

	public abstract boolean IsCompatibleToConnectWispr(String ssid);

	public abstract boolean IsCompatibleToConnectEAPSIM(String ssid);

	/**
	 * True when either the WISPr rule or the EAP-SIM rule accepts the SSID.
	 */
	public boolean IsCompatibleToConnect(String ssid) {
		return IsCompatibleToConnectWispr(ssid) || IsCompatibleToConnectEAPSIM(ssid);
	}

	/**
	 * Returns 1 when logged in, or when url is let through without WISPr. Otherwise the gateway's
	 * ResponseCode (100 is login failed), or 0 when no answer could be read.
	 */
	public int StartAuthentification(String user, String password, String url) {
		try {
			// A page without WISPAccessGatewayParam means no captive portal was in the way, so
			// this counts as success. A redirect must carry MessageType 100 and a LoginURL;
			// otherwise its own ResponseCode is returned, or 0 if it has none.
			String redirect = getTag(request(url, null), "WISPAccessGatewayParam");
			if (redirect == null)
				return 1;
			String loginURL = getTag(redirect, "LoginURL");
			if (!"100".equals(getTag(redirect, "MessageType")) || loginURL == null)
				return getResponseCode(redirect);

			// Both values are URL-encoded as UTF-8 and sent as a form POST.
			String reply = request(loginURL, "UserName=" + URLEncoder.encode(user, "UTF-8")
					+ "&Password=" + URLEncoder.encode(password, "UTF-8"));
			int responseCode = getResponseCode(reply);
			// MessageType 120 with ResponseCode 50 is the accepted login. A reply without
			// LogoffURL leaves m_LogoffURL null, so a later StartLogoff gives 0.
			if ("120".equals(getTag(reply, "MessageType")) && responseCode == 50) {
				m_LogoffURL = getTag(reply, "LogoffURL");
				return 1;
			}
			return responseCode;
		} catch (IOException ex) {
			return 0;
		}
	}

	/**
	 * Returns 1 when the gateway confirms the logoff, otherwise its ResponseCode, or 0, also when
	 * not logged in (no LogoffURL).
	 */
	public int StartLogoff() {
		try {
			// With m_LogoffURL null, new URL throws MalformedURLException, which is an
			// IOException, so the result is 0.
			String reply = request(m_LogoffURL, null);
			int responseCode = getResponseCode(reply);
			// 130 with 150 confirms the logoff. On any other reply m_LogoffURL is kept, so a
			// logoff can be tried again.
			if ("130".equals(getTag(reply, "MessageType")) && responseCode == 150) {
				m_LogoffURL = null;
				return 1;
			}
			return responseCode;
		} catch (IOException ex) {
			return 0;
		}
	}

	// GET url, or POST form to it when form is not null
	private static String request(String url, String form) throws IOException {
		// openConnection honours the JVM's http.proxyHost and http.proxyPort, which is how
		// WisprGateway receives every request.
		HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
		try {
			if (form != null) {
				connection.setDoOutput(true);
				connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
				OutputStream out = connection.getOutputStream();
				out.write(form.getBytes("UTF-8"));
				out.close();
			}
			InputStream in = connection.getInputStream();
			// The \A delimiter makes the whole stream one token; an empty body gives "".
			Scanner scanner = new Scanner(in, "UTF-8").useDelimiter("\\A");
			String page = scanner.hasNext() ? scanner.next() : "";
			in.close();
			return page;
		} finally {
			// The connection is released even when writing or reading throws.
			connection.disconnect();
		}
	}

	// Content of the first <name> element, or null
	private static String getTag(String xml, String name) {
		// Attributes are allowed on the opening tag, DOTALL lets content span lines, and the lazy
		// group stops at the first closing tag. Only &amp; is unescaped: " a?x=1&amp;y=2 " becomes
		// "a?x=1&y=2".
		Matcher matcher = Pattern.compile("<" + name + "(\\s[^>]*)?>(.*?)</" + name + ">", Pattern.DOTALL).matcher(xml);
		return matcher.find() ? matcher.group(2).trim().replace("&amp;", "&") : null;
	}

	private static int getResponseCode(String xml) {
		try {
			// A missing tag gives null, and Integer.parseInt(null) throws NumberFormatException,
			// so that case also yields 0.
			return Integer.parseInt(getTag(xml, "ResponseCode"));
		} catch (NumberFormatException ex) {
			return 0;
		}
	}
}
