/*
 * Plays one visit to the operator's hotspot under Robolectric and holds the helpers that
 * MainWifiServiceTest imports statically. The helpers fake what the host would do: they set scan
 * results and connection info on the shadowed WifiManager and send the system broadcasts. Each
 * helper then runs the main looper, so the service's receivers have reacted before it returns.
 * Every helper shares the single Robolectric application and its WifiManager. The WisprGateway
 * made in visit answers the service's HTTP requests until it is stopped.
 */
package com.selsavan.example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.preference.PreferenceManager;

import com.selsavan.libwispr.MainWifiService;
import com.selsavan.libwispr.WifiPreferences;
import com.selsavan.stubs.WisprGateway;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowWifiInfo;

/**
 * One visit to the operator's hotspot, played through Robolectric's wifi manager and the system
 * broadcasts: mvn -q test -Dtest=ExampleVisit
 */
@RunWith(RobolectricTestRunner.class)
public class ExampleVisit {

	/** The host creates and binds the service. */
	public static MainWifiService bindService() {
		// create() runs the service's onCreate. The cast requires onBind to return a
		// MainWifiService.MyBinder, whose getService gives the bound instance.
		MainWifiService service = Robolectric.buildService(MainWifiService.class).create().get();
		return ((MainWifiService.MyBinder) service.onBind(new Intent())).getService();
	}

	/** Collects each state broadcast as com.selsavan.wifi.refreshdetail. */
	public static List<Integer> listenStates() {
		List<Integer> states = new ArrayList<>();
		// The receiver stays registered on the application for the rest of the test. The list it
		// fills is returned live, so a caller sees each state as soon as the main looper has
		// delivered its broadcast; a broadcast without the extra adds -1.
		app().registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				states.add(intent.getIntExtra(MainWifiService.INTENT_VALUE_STATE, -1));
				System.out.println("state " + states.get(states.size() - 1));
			}
		}, new IntentFilter(MainWifiService.INTENT_EVENT_WIFI_REFRESH));
		return states;
	}

	public static void setScanResults(String... ssids) {
		List<ScanResult> results = new ArrayList<>();
		for (String ssid : ssids) {
			// Only the SSID is set; every other ScanResult field keeps its default.
			ScanResult result = new ScanResult();
			result.SSID = ssid;
			results.add(result);
		}
		// Replaces the shadow's whole result list, which the service reads after the next scan.
		shadowOf(wifi()).setScanResults(results);
	}

	/** The service's scan finds ssids. */
	public static void scan(MainWifiService service, String... ssids) {
		setScanResults(ssids);
		service.StartScan();
		// Idling delivers the broadcasts queued by the scan, so the service has handled the new
		// results before this returns.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Connected to ssid, or disconnected when ssid is null. */
	public static void connect(String ssid) {
		// A fresh WifiInfo with no SSID set stands for the disconnected case.
		WifiInfo info = ShadowWifiInfo.newInstance();
		if (ssid != null)
			shadowOf(info).setSSID(ssid);
		// The connection info is set before the broadcast, so a receiver that reads
		// getConnectionInfo sees the new SSID.
		shadowOf(wifi()).setConnectionInfo(info);
		// CONNECTED and DISCONNECTED exist under the same names in DetailedState, so
		// valueOf(state.name()) maps each one across.
		NetworkInfo.State state = ssid != null ? NetworkInfo.State.CONNECTED : NetworkInfo.State.DISCONNECTED;
		broadcast(new Intent(WifiManager.NETWORK_STATE_CHANGED_ACTION).putExtra(WifiManager.EXTRA_NETWORK_INFO,
				ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.valueOf(state.name()),
						ConnectivityManager.TYPE_WIFI, 0, true, state)));
	}

	public static void broadcast(Intent intent) {
		app().sendBroadcast(intent);
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Runs the main looper for delay, then until the login or logoff thread has reported. */
	public static void idle(MainWifiService service, Duration delay) throws InterruptedException {
		// idleFor advances the looper clock and runs tasks posted within delay.
		// MainWifiServiceTest sees a login start 500 ms after connecting, but not after 499. The
		// loop then waits with no timeout for the background thread, and the last idle delivers
		// the state broadcasts it posted.
		shadowOf(Looper.getMainLooper()).idleFor(delay);
		while (service.GetIsAuthentificationRunning())
			Thread.sleep(5);
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Sets the app's autoconnect setting. */
	public static void autoconnect(boolean on) {
		// commit writes synchronously, so the service's next WifiPreferences.GetAutoConnect reads
		// the new value.
		PreferenceManager.getDefaultSharedPreferences(app()).edit()
				.putBoolean(WifiPreferences.KEY_AUTOCONNECT, on).commit();
	}

	public static WifiManager wifi() {
		return (WifiManager) app().getSystemService(Context.WIFI_SERVICE);
	}

	public static Application app() {
		return RuntimeEnvironment.getApplication();
	}

	@Test
	public void visit() throws Exception {
		// Logins succeed with this account in these tests; MainWifiServiceTest gets code 100 from
		// a gateway with another one. Stopping the gateway in finally clears the JVM proxy
		// properties even when a step throws.
		WisprGateway gateway = new WisprGateway("no", "no");
		try {
			// With autoconnect off, the scan starts no connect thread by itself, so the profile is
			// added only by the explicit ConnectIfAvailable below.
			autoconnect(false);
			MainWifiService service = bindService();
			listenStates();

			System.out.println("scan results: Cafe, " + NorthwindSmartClient.SSID_WISPR + ", Home");
			scan(service, "Cafe", NorthwindSmartClient.SSID_WISPR, "Home");

			service.ConnectIfAvailable();
			for (WifiConfiguration profile : wifi().getConfiguredNetworks())
				System.out.println("profile added: " + profile.SSID + " id " + profile.networkId
						+ ", enabled: " + shadowOf(wifi()).getLastEnabledNetwork());

			System.out.println("connected to " + NorthwindSmartClient.SSID_WISPR + ", login in 500 ms");
			connect(NorthwindSmartClient.SSID_WISPR);
			// Half a second lets the login, which starts 500 ms after the connection, run and
			// report.
			idle(service, Duration.ofMillis(500));
			System.out.println("login result: " + service.GetLastAuthentificationError());

			System.out.println("log off");
			service.StartLogOff();
			idle(service, Duration.ZERO);
			System.out.println("logoff result: " + service.GetLastAuthentificationError());

			System.out.println("disconnected");
			// A disconnect resets the reported status and cancels the service's notifications.
			connect(null);
		} finally {
			gateway.stop();
		}
	}
}
