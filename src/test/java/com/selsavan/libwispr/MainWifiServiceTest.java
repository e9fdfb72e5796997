/*
 * Drives MainWifiService through ExampleVisit's helpers, with a fresh WisprGateway for each test,
 * and checks the state broadcasts collected in states along with the service's fields. In these
 * tests, 1 and 0 follow the hotspot appearing in and leaving the scan results. A login or logoff
 * thread reports 3 first, then 4 on success or 5 on failure. Setup starts the gateway before
 * binding the service. Teardown joins any connect thread before stopping the gateway, so no work
 * runs on into the next test.
 */
package com.selsavan.libwispr;

import static com.selsavan.example.ExampleVisit.*;
import static com.selsavan.example.NorthwindSmartClient.SSID_EAPSIM;
import static com.selsavan.example.NorthwindSmartClient.SSID_WISPR;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.telephony.TelephonyManager;

import com.selsavan.example.NorthwindSmartClient;
import com.selsavan.libcommon.reflect.TelephonyIntentsReflect;
import com.selsavan.stubs.WisprGateway;

import java.time.Duration;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.concurrent.CountDownLatch;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWifiManager;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class MainWifiServiceTest {
	WisprGateway gateway;
	List<Integer> states;
	MainWifiService service;

	@Before
	public void start() throws Exception {
		gateway = new WisprGateway("no", "no");
		states = listenStates();
		// Binding scans once, and "Cafe" alone is not compatible, so every test starts with an
		// empty states list.
		setScanResults("Cafe");
		service = bindService();
		// Runs the broadcasts left by binding, so the initial scan is fully handled before each
		// test body.
		shadowOf(Looper.getMainLooper()).idle();
	}

	@After
	public void stop() throws Exception {
		if (service.m_ConnectivityService.m_ConnectThread != null)
			service.m_ConnectivityService.m_ConnectThread.join();
		gateway.stop();
	}

	long scans() {
		// Counts every SCAN_RESULTS_AVAILABLE broadcast since the app started, including the one
		// caused by binding, so counts start at 1.
		return shadowOf(app()).getBroadcastIntents().stream()
				.filter(intent -> intent.getAction().equals(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION)).count();
	}

	List<WifiConfiguration> profiles() {
		return wifi().getConfiguredNetworks();
	}

	int addProfile(String ssid) {
		WifiConfiguration profile = new WifiConfiguration();
		profile.SSID = ssid;
		return wifi().addNetwork(profile);
	}

	void sim(String ss) {
		Intent intent = new Intent(TelephonyIntentsReflect.ACTION_SIM_STATE_CHANGED());
		// Without the "ss" extra, the service has to read the SIM state from TelephonyManager.
		broadcast(ss == null ? intent : intent.putExtra("ss", ss));
	}

	@Test
	public void startFindsTheAppSmartClientRegistersAndScans() {
		// The subclass is found among the app's classes, and the service's receiver is registered
		// for each of the five actions.
		assertTrue(service.m_ConnectivityService.m_Wispr instanceof NorthwindSmartClient);
		for (String action : Arrays.asList(WifiManager.NETWORK_STATE_CHANGED_ACTION, WifiManager.SCAN_RESULTS_AVAILABLE_ACTION,
				WifiManager.WIFI_STATE_CHANGED_ACTION, ConnectivityManager.CONNECTIVITY_ACTION, TelephonyIntentsReflect.ACTION_SIM_STATE_CHANGED()))
			assertTrue(action, shadowOf(app()).getReceiversForIntent(new Intent(action))
					.contains(service.m_ConnectivityService));
		assertEquals(1, scans());
	}

	@Test
	public void scanReportsHotspotAvailableThenNone() {
		scan(service, "Cafe", "Home");
		// Only changes are broadcast: no hotspot gives nothing, the hotspot appearing gives 1, and
		// its loss gives 0.
		assertEquals(Arrays.asList(), states);
		scan(service, "Cafe", SSID_WISPR);
		assertEquals(Arrays.asList(1), states);
		scan(service, "Cafe");
		assertEquals(Arrays.asList(1, 0), states);
	}

	@Test
	public void scanChangesNothingWhenTheClientIsNotReady() {
		// With the SIM absent, IsReadyToConnect is false, so the scan neither reports nor starts a
		// connect thread.
		shadowOf((TelephonyManager) app().getSystemService(Context.TELEPHONY_SERVICE))
				.setSimState(TelephonyManager.SIM_STATE_ABSENT);
		scan(service, SSID_WISPR);
		assertEquals(Arrays.asList(), states);
		assertNull(service.m_ConnectivityService.m_ConnectThread);
	}

	/** The host's behaviour: no configured networks can be read while wifi is disabled. */
	@Implements(WifiManager.class)
	public static class ShadowWifiManagerDisabled extends ShadowWifiManager {
		@Implementation
		protected List<WifiConfiguration> getConfiguredNetworks() {
			// Returns null for the whole list when wifi is off; ShadowWifiManager alone would
			// still return the profiles.
			return isWifiEnabled() ? super.getConfiguredNetworks() : null;
		}
	}

	@Test
	@Config(shadows = ShadowWifiManagerDisabled.class)
	public void connectIfAvailableAddsAndEnablesAnOpenProfile() {
		autoconnect(false);
		service.ConnectIfAvailable();
		// The setup scan saw only "Cafe", so there is nothing to connect to yet.
		assertTrue(profiles().isEmpty());
		scan(service, "Cafe", SSID_WISPR);
		service.ConnectIfAvailable();
		WifiConfiguration profile = profiles().get(0);
		// The profile stores the SSID in quotes and uses open key management.
		assertEquals("\"" + SSID_WISPR + "\"", profile.SSID);
		assertTrue(profile.allowedKeyManagement.get(WifiConfiguration.KeyMgmt.NONE));
		assertTrue(shadowOf(wifi()).isNetworkEnabled(profile.networkId));
		wifi().setWifiEnabled(false);
		// With wifi off, getConfiguredNetworks gives null; the test passes only if this call does
		// not throw.
		service.ConnectIfAvailable();
	}

	@Test
	public void connectReusesAnExistingProfileQuotedOrBareInAnyCase() {
		autoconnect(false);
		scan(service, SSID_WISPR);
		int quoted = addProfile("\"" + SSID_WISPR.toLowerCase() + "\"");
		service.ConnectIfAvailable();
		assertEquals(1, profiles().size());
		// The lower-case quoted profile is reused and enabled, so no second profile is added.
		assertTrue(shadowOf(wifi()).isNetworkEnabled(quoted));
		wifi().removeNetwork(quoted);
		int bare = addProfile(SSID_WISPR.toUpperCase());
		service.ConnectIfAvailable();
		assertEquals(1, profiles().size());
		// A bare upper-case SSID also matches, so the comparison ignores quotes and case.
		assertTrue(shadowOf(wifi()).isNetworkEnabled(bare));
	}

	@Test
	public void connectAddsNoEapSimProfileWithoutEnterpriseField() {
		autoconnect(false);
		scan(service, SSID_EAPSIM);
		service.ConnectIfAvailable();
		// A compatible EAP-SIM SSID still leads to no profile.
		assertTrue(profiles().isEmpty());
	}

	@Test
	public void autoconnectJoinsFromScanResults() throws Exception {
		scan(service, "Cafe", SSID_WISPR);
		// Autoconnect is on when unset, so this scan starts a connect thread, which is joined
		// before the profile is checked.
		service.m_ConnectivityService.m_ConnectThread.join();
		assertTrue(shadowOf(wifi()).isNetworkEnabled(profiles().get(0).networkId));
	}

	@Test
	public void autoconnectHeldWhenOffWithin10SecondsOrConnected() {
		autoconnect(false);
		scan(service, SSID_WISPR);
		assertNull(service.m_ConnectivityService.m_ConnectThread);
		service.ConnectIfAvailable();
		autoconnect(true);
		scan(service, SSID_WISPR, "Home");
		// The manual connect above holds autoconnect for 10 seconds.
		assertNull(service.m_ConnectivityService.m_ConnectThread);
		connect("Home");
		scan(service, SSID_WISPR, "Cafe");
		// Being connected to another network also holds autoconnect.
		assertNull(service.m_ConnectivityService.m_ConnectThread);
	}

	@Test
	public void connectedToTheHotspotLogsIn() throws Exception {
		connect(SSID_WISPR);
		idle(service, Duration.ofMillis(499));
		assertEquals(Arrays.asList(), states);
		idle(service, Duration.ofMillis(1));
		// The login starts exactly 500 ms after the connection: at 499 ms nothing is broadcast, at
		// 500 ms 3 and then 4.
		assertEquals(Arrays.asList(3, 4), states);
		assertEquals(1, service.GetLastAuthentificationError());
	}

	@Test
	public void loginFailsWithAWrongAccountAndNeedsWifi() throws Exception {
		service.StartAuthentification();
		idle(service, Duration.ZERO);
		// Without a wifi connection, the call only reports 0.
		assertEquals(Arrays.asList(0), states);
		gateway.stop();
		gateway = new WisprGateway("user", "secret");
		connect(SSID_WISPR);
		idle(service, Duration.ofMillis(500));
		// The service's credentials don't match this account, so the gateway answers 100 and the
		// service reports 5.
		assertEquals(Arrays.asList(0, 3, 5), states);
		assertEquals(100, service.GetLastAuthentificationError());
	}

	@Test
	public void loginIgnoredWhileRunningAndOnlyForWisprSsid() throws Exception {
		connect(SSID_EAPSIM);
		connect("Home");
		idle(service, Duration.ofMillis(500));
		// Neither the EAP-SIM SSID nor another one starts a login.
		assertEquals(Arrays.asList(), states);
		CountDownLatch running = new CountDownLatch(1);
		Thread thread = new Thread(() -> {
			try {
				running.await();
			} catch (InterruptedException ex) {
			}
		});
		thread.start();
		// A live thread placed in m_Thread makes the service count authentication as running. Both
		// calls below are then ignored, and the latch lets the thread end afterwards.
		service.m_ConnectivityService.m_Thread = thread;
		service.StartAuthentification();
		service.StartLogOff();
		assertSame(thread, service.m_ConnectivityService.m_Thread);
		assertTrue(service.GetIsAuthentificationRunning());
		running.countDown();
	}

	@Test
	public void logOffAfterLoginSucceeds() throws Exception {
		connect(SSID_WISPR);
		idle(service, Duration.ofMillis(500));
		service.StartLogOff();
		idle(service, Duration.ZERO);
		assertEquals(Arrays.asList(3, 4, 3, 4), states);
		assertEquals(1, service.GetLastAuthentificationError());
	}

	@Test
	public void logOffWithoutLoginFails() throws Exception {
		connect(SSID_WISPR);
		service.StartLogOff();
		// The logoff runs before the login scheduled 500 ms after connecting, so there is no
		// LogoffURL and the result is 5.
		idle(service, Duration.ZERO);
		assertEquals(Arrays.asList(3, 5), states);
	}

	@Test
	public void disconnectResetsStatusCancelsNotificationsAndHoldsAutoconnect5Seconds() {
		autoconnect(false);
		scan(service, SSID_WISPR);
		NotificationManager notifications = (NotificationManager) service.getSystemService(Context.NOTIFICATION_SERVICE);
		notifications.notify(1, new Notification());
		long before = Calendar.getInstance().getTimeInMillis();
		connect(null);
		long held = ReflectionHelpers.getField(service.m_ConnectivityService, "m_lastReconnect");
		assertEquals(Arrays.asList(1, 0), states);
		assertEquals(0, shadowOf(notifications).size());
		// The disconnect sets m_lastReconnect to its own time minus 5000 ms, so the 10-second hold
		// from the earlier connect ends 5 seconds later. Disconnecting at 100000 stores 95000, and
		// 95000 + 10000 = 105000 = 100000 + 5000.
		assertTrue(held + 10000 >= before + 5000 && held + 10000 <= Calendar.getInstance().getTimeInMillis() + 5000);
	}

	@Test
	public void simChangeSchedulesARescan() {
		setScanResults(SSID_WISPR);
		sim("READY");
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(499));
		// A SIM change schedules the rescan for 500 ms later, not at once.
		assertEquals(1, scans());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1));
		assertEquals(2, scans());
	}

	@Test
	public void simReadinessFromExtraElseTelephonyAndOnlyChangesRescan() {
		String[] extras = { "LOADED", "READY", null, "ABSENT", null };
		// Counts start at 1. LOADED rescans (2), READY changes nothing (2), no extra reads the
		// telephony state and changes nothing (2), ABSENT rescans (3), and no extra again brings
		// it back to ready (4).
		long[] expected = { 2, 2, 2, 3, 4 };
		for (int i = 0; i < extras.length; i++) {
			sim(extras[i]);
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
			assertEquals(extras[i], expected[i], scans());
		}
	}

	@Test
	public void removeProfilesRemovesOnlyCompatibleOnes() {
		addProfile("\"" + SSID_WISPR + "\"");
		addProfile(SSID_EAPSIM);
		int home = addProfile("\"Home\"");
		assertTrue(service.RemoveAutoConnectProfil());
		// Both compatible profiles are removed, whether quoted or bare, and "Home" is kept.
		assertEquals(1, profiles().size());
		assertEquals(home, profiles().get(0).networkId);
	}

	@Test
	public void statusIsReportedAndRebroadcast() {
		scan(service, SSID_WISPR);
		assertEquals(1, service.GetServiceStatus());
		// -1 means no authentication has run yet.
		assertEquals(-1, service.GetLastAuthentificationError());
		assertFalse(service.GetIsAuthentificationRunning());
		service.showNotification(0);
		shadowOf(Looper.getMainLooper()).idle();
		// The broadcast after showNotification(0) carries the current status, 1, not the argument.
		assertEquals(Arrays.asList(1, 1), states);
		NotificationManager notifications = (NotificationManager) service.getSystemService(Context.NOTIFICATION_SERVICE);
		notifications.notify(1, new Notification());
		service.cancelNotification();
		assertEquals(0, shadowOf(notifications).size());
	}
}
