/*
 * Detects compatible hotspots, connects to them and logs in through a smart client. The
 * constructor loads the smart client by scanning the app's own dex for a SmartClientWispr
 * subclass, registers for wifi, connectivity and SIM broadcasts, and starts a scan. Scan results
 * record the compatible SSID and may start a thread that enables an existing network profile or
 * adds a new one. A connection to a compatible SSID schedules authentication 500 ms later on a
 * handler. The login and log-off runnables share one worker thread and post status codes to a
 * handler, which stores the code and has the owning service broadcast it. m_lastReconnect holds
 * back auto-connect while a connect attempt is still settling.
 */
package com.selsavan.libwispr;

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
import android.os.Handler;
import android.os.Message;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.selsavan.libcommon.reflect.TelephonyIntentsReflect;

import dalvik.system.DexFile;

import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Calendar;
import java.util.Enumeration;
import java.util.List;

public class ConnectivityService extends BroadcastReceiver {
	/**
	 * Window in ms after a connect attempt during which scan results do not trigger auto-connect;
	 * for example, with an attempt at 50000, a scan at 55000 sees 50000 + 10000 > 55000 and skips
	 * auto-connect.
	 */
	private static final long TIMEOUT_RECONNECT = 10 * 1000;
	/**
	 * After a disconnect only this much of the window remains: a disconnect at 100000 sets
	 * m_lastReconnect to 100000 - 10000 + 5000 = 95000, so auto-connect resumes at 105000.
	 */
	private static final long TIMEOUT_RECONNECT_AFTER_DISCONNECT = 5 * 1000;

	// Last reconnect time;
	private long m_lastReconnect = 0;

	/**
	 * SSID of the compatible hotspot from the latest scan, or "" when none; it is kept only to
	 * detect changes and as the target of ConnectIfAvailable.
	 */
	private String m_lastKnowSSID = "";


	MainWifiService m_Service;

	WifiManager m_WifiManager;
	TelephonyManager m_TelephonyManager;

	
	/**
	 * SIM readiness from the last SIM broadcast; a rescan is scheduled only when this value flips.
	 */
	boolean m_LastSimReady = false;

	/**
	 * Both handlers bind to the looper of the thread that builds this object, so the delayed scan
	 * or login starts on that thread.
	 */
	private DelayedTriggerHandler authenticationHandler = new DelayedTriggerHandler(false);
	private DelayedTriggerHandler scanHandler = new DelayedTriggerHandler(true);

	/**
	 * Lets a connect attempt run ConnectToSSID outside the broadcast receiver's callback.
	 */
	public class WifiConnectThread implements Runnable {
		String m_ssid = "";

		public WifiConnectThread(String ssid) {
			m_ssid = ssid;
		}

		public void run() {
			ConnectToSSID(m_ssid);
		}
	}
	
	// Delayed trigger: starts a scan in scan mode, otherwise an authentication
	public class DelayedTriggerHandler extends Handler {
        boolean modeScan = false;
        int tryCount = 0;

        public DelayedTriggerHandler (boolean mode) {
                super ();
                modeScan = mode;
        }

        public void resetCountTry () {
                tryCount = 0;
        }

        /**
         * The message content is ignored; the action depends only on the mode fixed at
         * construction.
         */
        public void handleMessage (Message msg) {
                        if (modeScan) {
                                StartScan();
                        }
                else
                	StartAuthentification();
        }
}

	Thread m_ConnectThread;

	/**
	 * Each call starts a new thread; m_ConnectThread keeps only the most recent one.
	 */
	public void StartConnectThread(String ssid) {
		m_ConnectThread = new Thread(new WifiConnectThread(ssid));
		m_ConnectThread.start();
	}

	/**
	 * Last status code posted through the handler, one of the MainWifiService Service* constants;
	 * it starts as Unknown.
	 */
	int m_lastServiceResponse = MainWifiService.ServiceAuthentificationUnknown;
	/**
	 * -1 until a worker returns; both runnables treat 1 as success and any other value as failure.
	 */
	int m_lastWisprResponse = -1;

	public int GetServiceStatus() {
		return m_lastServiceResponse;
	}
	
	public int GetLastAuthentificationError() {
		return m_lastWisprResponse;
	}

	/**
	 * Login and log-off share m_Thread, so this is true while either one runs.
	 */
	public boolean GetIsAuthentificationRunning() {
		return m_Thread != null && m_Thread.isAlive();
	}

	Thread m_Thread = null;
	
	
	SmartClientWispr m_Wispr;
	
	/**
	 * Runs on the worker thread and reports only through the handler, so the status is stored and
	 * broadcast on the handler's thread. If wifi dropped before the thread ran, it reports Unknown
	 * and skips the login.
	 */
	private Runnable authentification_Thread = new Runnable() {
		public void run() {
			// check if wifi state change as leaved
			if (getConnectedSSID() == null) {
				handler.sendEmptyMessage(MainWifiService.ServiceAuthentificationUnknown);
				return;
			}
			handler.sendEmptyMessage(MainWifiService.ServiceStartAuthentificationRunning);
			m_lastWisprResponse = m_Wispr.StartAuthentification("no", "no", "http://utils.northwind.example/connectivity.html");
			
			if (m_lastWisprResponse == 1)
				handler.sendEmptyMessage(MainWifiService.ServiceAuthentificationSuccess);
			else	
				handler.sendEmptyMessage(MainWifiService.ServiceAuthentificationFailed);
		}

	};

	
	/**
	 * Same flow as the login runnable, without the connected-SSID check.
	 */
	private Runnable logOff_Thread = new Runnable() {
		public void run() {
			handler.sendEmptyMessage(MainWifiService.ServiceStartAuthentificationRunning);
			m_lastWisprResponse = m_Wispr.StartLogoff();
			if (m_lastWisprResponse == 1)
				handler.sendEmptyMessage(MainWifiService.ServiceAuthentificationSuccess);
			else	
				handler.sendEmptyMessage(MainWifiService.ServiceAuthentificationFailed);
		}
	};

	// Need handler for callbacks to the UI thread
	private final Handler handler = new Handler() {
		// msg.what carries the status code itself; no other message data is used.
		@Override
		public void handleMessage(Message msg) {
			// Store the new status and refresh the UI
			m_lastServiceResponse = msg.what;
			m_Service.refrechActivity();
		}
	};

	/**
	 * The order matters: the managers must be set before getSmartClient, because init receives
	 * them, and m_Wispr must exist before registerReceiver, because onReceive uses it at once. The
	 * final StartScan leads to a first SCAN_RESULTS broadcast.
	 */
	public ConnectivityService(MainWifiService service) {
		super();
		m_Service = service;
		m_WifiManager = (WifiManager) m_Service.getSystemService(Context.WIFI_SERVICE);
		m_TelephonyManager = (TelephonyManager) m_Service.getSystemService(Context.TELEPHONY_SERVICE); 
		
		m_Wispr = getSmartClient();
		

        IntentFilter intentFilter = new IntentFilter() ;
        intentFilter.addAction(WifiManager.NETWORK_STATE_CHANGED_ACTION);
        intentFilter.addAction(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION);
        intentFilter.addAction(WifiManager.WIFI_STATE_CHANGED_ACTION);
        intentFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
        // The SIM state action name comes from a reflection helper rather than a public SDK
        // constant.
        intentFilter.addAction(TelephonyIntentsReflect.ACTION_SIM_STATE_CHANGED()) ;


        m_Service.registerReceiver(this, intentFilter);
        
        
		StartScan();
	}
	

	@Override
	public void onReceive(Context context, Intent intent) {

		String action = intent.getAction();
		if (action.equalsIgnoreCase(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION)) {
			Log.d(MainWifiService.TAG, "receive SCAN_RESULTS_AVAILABLE_ACTION");
			
		    // Scan results are ignored until the smart client reports it is ready; otherwise only
		    // a log line is written.
		    if (m_Wispr.IsReadyToConnect()) {
				boolean autoconnect = WifiPreferences.GetAutoConnect(m_Service);
				// no autoconnect if connect not finish ...
				if (m_lastReconnect + TIMEOUT_RECONNECT > Calendar.getInstance().getTimeInMillis()) {
					autoconnect = false;
				}

				// A null or "" SSID means not connected, and only then may a compatible hotspot be
				// auto-connected.
				String connectedssid = getConnectedSSID();

				List<ScanResult> results;
				try {
					results = m_WifiManager.getScanResults();
					if (results == null) {
						Log.d(MainWifiService.TAG, "Scan result is empty");
						return;
					}
				} catch (Exception ex) {
					Log.d(MainWifiService.TAG, "getScanResults Failied : " + ex.toString());
					return;
				}
				// After the loop this holds the last compatible SSID in the result order, or "" if
				// none matched.
				String AviableSSID = "";
				// look for compatible hotspots in the scan results
				for (ScanResult result : results) {
					if (result != null && m_Wispr.IsCompatibleToConnect(result.SSID)) {
						AviableSSID = result.SSID;
						// auto connect enable if not connectected already
						if (connectedssid == null || connectedssid.compareToIgnoreCase("") == 0) {
							// One connect thread per scan, even when several results match.
							if (autoconnect) {
								StartConnectThread(result.SSID);
								autoconnect = false;
							}
						}
					}
				}
				// A status is posted only when the available SSID changes, so repeated scans of
				// the same hotspot do not post HotSpotAvailable again.
				if (!m_lastKnowSSID.equals(AviableSSID)) {
					m_lastKnowSSID = AviableSSID;
					if (m_lastKnowSSID.compareToIgnoreCase("") != 0) {
						handler.sendEmptyMessage(MainWifiService.ServiceAuthentificationHotSpotAvailable);
					} else {
						handler.sendEmptyMessage(MainWifiService.ServiceAuthentificationUnknown);
					}
				}
			} else {
				Log.d(MainWifiService.TAG, "IsValidCredentials() = false");
			}
			
		} else if (action.equalsIgnoreCase(WifiManager.WIFI_STATE_CHANGED_ACTION)) {
			Log.d(MainWifiService.TAG, "receive WIFI_STATE_CHANGED_ACTION");
		} else if (action.equalsIgnoreCase(WifiManager.NETWORK_STATE_CHANGED_ACTION)) { // event connect / disconnect
			Log.d(MainWifiService.TAG, "receive NETWORK_STATE_CHANGED_ACTION");
			NetworkInfo info = intent.getParcelableExtra(WifiManager.EXTRA_NETWORK_INFO);
			if (info.isConnected()) {
				// A completed connection clears the throttle, so a later scan may auto-connect
				// straight away.
				m_lastReconnect = 0;
				String wifissid = getConnectedSSID();
				Log.d(MainWifiService.TAG,"Connectivity NETWORK_STATE_CHANGED " + wifissid + " Connected");
				// removeMessages before the delayed send collapses several connect events within
				// 500 ms into one StartAuthentification; SSIDs the client does not accept for
				// login schedule nothing.
				if (m_Wispr.IsCompatibleToConnectWispr(wifissid)) {
					authenticationHandler.resetCountTry ();
					authenticationHandler.removeMessages (0);
					authenticationHandler.sendEmptyMessageDelayed(0, 500);
				}
			} else {
				// update the last connection time
				if (m_lastReconnect + TIMEOUT_RECONNECT < Calendar.getInstance().getTimeInMillis()) {
					// This runs only if the window has already expired; a disconnect during an
					// active window leaves the window unchanged.
					m_lastReconnect = Calendar.getInstance().getTimeInMillis() - TIMEOUT_RECONNECT + TIMEOUT_RECONNECT_AFTER_DISCONNECT;
				}
				Log.d(MainWifiService.TAG,"Connectivity NETWORK_STATE_CHANGED Disconnected");
				// The status is set directly here rather than through the handler, because this
				// runs inside the receiver callback; notifications are cleared as well.
				m_lastServiceResponse = MainWifiService.ServiceAuthentificationUnknown;
				m_Service.refrechActivity();
				m_Service.cancelNotification();
			}
		} else if (intent.getAction().equals (TelephonyIntentsReflect.ACTION_SIM_STATE_CHANGED())) {
			Log.d(MainWifiService.TAG, "----------------------------------------------------------");
			Log.d(MainWifiService.TAG, "WIFI Sim state change ss:" + intent.getStringExtra("ss"));
			
			
			// The SIM counts as ready when the "ss" extra is READY or LOADED; without that extra,
			// readiness falls back to TelephonyManager reporting SIM_STATE_READY.
			boolean simReady = false;
			if (intent.hasExtra("ss") ) {
				Log.d(MainWifiService.TAG, "Sim state change ss:" + intent.getStringExtra("ss"));
				if (intent.getStringExtra("ss").equalsIgnoreCase("READY") || intent.getStringExtra("ss").equalsIgnoreCase("LOADED"))
					simReady = true;
			}
			else {
				TelephonyManager tm = (TelephonyManager) context.getSystemService (Context.TELEPHONY_SERVICE) ;
				Log.d(MainWifiService.TAG, "Sim state change SimState : " + tm.getSimState());
				if (tm.getSimState() == TelephonyManager.SIM_STATE_READY)
					simReady = true;
			}

			// A readiness flip schedules StartScan after 500 ms, replacing any scan still pending.
			if(m_LastSimReady != simReady) {
				m_LastSimReady = simReady;
				scanHandler.resetCountTry ();
				scanHandler.removeMessages (0);
				scanHandler.sendEmptyMessageDelayed(0, 500);		
			}
		}
	}

	// Get The connected SSID
	private String getConnectedSSID() {
		String connectedssid = null;
		try {

			WifiInfo wifiInfo = m_WifiManager.getConnectionInfo();
			if (wifiInfo == null || wifiInfo.getSSID() == null) {
				return null;
			}
			// Surrounding quotes are stripped. The values "0x" and "<unknown ssid>" are treated as not connected.
			connectedssid = wifiInfo.getSSID().replace("\"", "");
			if (connectedssid.equals("0x") || connectedssid.equals("<unknown ssid>"))
				connectedssid = null;
		} catch (Exception ex) {
			Log.e(MainWifiService.TAG, "getConnectedSSID failed : " + ex.toString());
			connectedssid = null;
		}
		return connectedssid;
	}
	
	
	/**
	 * Runs ConnectToSSID on the caller's thread, using the SSID from the last scan; it does
	 * nothing when no hotspot was seen.
	 */
	public void ConnectIfAvailable() {
		if (m_lastKnowSSID.compareToIgnoreCase("") != 0)
			ConnectToSSID(m_lastKnowSSID);
	}

	/**
	 * Runs on the caller's thread. A configured network matches case-insensitively, quoted or
	 * bare. The last match wins. Does nothing when there is no list, as while wifi is disabled.
	 */
	public void ConnectToSSID(String ssid) {
		Log.d(MainWifiService.TAG, "Start Connection to :" + ssid + ":");

		List<WifiConfiguration> configurednetworks = m_WifiManager.getConfiguredNetworks();
		if (configurednetworks == null)
			return;
		int config_id = -1;
		for (WifiConfiguration configuredNetwork : configurednetworks) {

			// Match the SSID with and without surrounding double quotes
			boolean quotedMatch = ("\"" + ssid + "\"").compareToIgnoreCase(configuredNetwork.SSID) == 0;
			boolean bareMatch = ssid.compareToIgnoreCase(configuredNetwork.SSID) == 0;
			if (!quotedMatch && !bareMatch)
				continue;

			// Entries without a valid network id cannot be enabled, so they are skipped.
			if (configuredNetwork.networkId == -1)
				continue;

			Log.d(MainWifiService.TAG, "Connectivity Wifi Profil already exist, use it");
			config_id = configuredNetwork.networkId;
		}

		// With no usable profile, one is built: the EAP-SIM check runs second and overwrites an
		// open profile when both checks pass. addNetwork returns -1 on failure, and then nothing
		// is enabled.
		if (config_id == -1) {
			WifiConfiguration netConfig = null;
			if (m_Wispr.IsCompatibleToConnectWispr(ssid))
				netConfig = ConfigureOpen(ssid);
			if (m_Wispr.IsCompatibleToConnectEAPSIM(ssid)) {
				netConfig = ConfigureEAPSim(ssid);
			}
			if(netConfig != null){
				config_id = m_WifiManager.addNetwork(netConfig);
			
			}
		}

		if (config_id != -1) {
			Log.d(MainWifiService.TAG, "Connectivity Launch reconnect");
			// The true argument makes this the only enabled network for the attempt; the timestamp
			// starts the TIMEOUT_RECONNECT window that holds back auto-connect.
			m_WifiManager.enableNetwork(config_id, true);
			m_lastReconnect = Calendar.getInstance().getTimeInMillis();
		}
	}

	/**
	 * Builds an open profile with a quoted SSID and no key management; the caller adds it.
	 */
	public WifiConfiguration ConfigureOpen(String ssid) {
		Log.d(MainWifiService.TAG, "Connectivity Create new Fabrikam hotspot profil");
		WifiConfiguration netConfig = new WifiConfiguration();

		netConfig.SSID = "\"" + ssid + "\"";
		netConfig.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);

		return netConfig;
	}

	/**
	 * Builds a WPA/802.1X profile and sets its EAP method to "SIM" by reflection through a nested
	 * EnterpriseField class. It returns null if the class, the eap field or setValue cannot be
	 * found. If the invoke itself throws, the profile is still returned, without the EAP method
	 * set.
	 */
	public WifiConfiguration ConfigureEAPSim(String ssid) {
		WifiConfiguration localWifiConfiguration = new WifiConfiguration();
		localWifiConfiguration.SSID = "\"" + ssid + "\"";
		localWifiConfiguration.priority = 40;
		localWifiConfiguration.hiddenSSID = false;

		localWifiConfiguration.allowedAuthAlgorithms.clear();

		localWifiConfiguration.allowedKeyManagement.clear();
		localWifiConfiguration.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.IEEE8021X);
		localWifiConfiguration.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.WPA_EAP);

		localWifiConfiguration.allowedGroupCiphers.clear();

		localWifiConfiguration.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.CCMP);
		localWifiConfiguration.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.TKIP);
		localWifiConfiguration.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.WEP104);
		localWifiConfiguration.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.WEP40);

		localWifiConfiguration.allowedPairwiseCiphers.clear();

		localWifiConfiguration.allowedPairwiseCiphers.set(WifiConfiguration.PairwiseCipher.CCMP);
		localWifiConfiguration.allowedPairwiseCiphers.set(WifiConfiguration.PairwiseCipher.TKIP);

		localWifiConfiguration.allowedProtocols.clear();
		localWifiConfiguration.allowedProtocols.set(WifiConfiguration.Protocol.RSN);
		localWifiConfiguration.allowedProtocols.set(WifiConfiguration.Protocol.WPA);

		// search for a nested class "android.net.wifi.WifiConfiguration$EnterpriseField"
		Class<?> EapClass = null;
		
		// getClasses lists only public member classes, so the lookup depends on EnterpriseField
		// being public on this platform.
		for (Class<?> localClass : WifiConfiguration.class.getClasses()) {
			if (localClass.getName().equals("android.net.wifi.WifiConfiguration$EnterpriseField")) {
				EapClass = localClass;
				break;
			}
		}

		// if we can't find it, unsupported
		if (EapClass != null) {
			// search for "eap" among fields of WifiConfiguration
			Field EapField = null;

			for (Field localField : WifiConfiguration.class.getFields()) {
				if (localField.getName().equals("eap")) {
					EapField = localField;
					break;
				}
			}

			// if you can't find it, unsupported
			if (EapField == null) {
				Log.d(MainWifiService.TAG, "EAPSIM - Can't Find eap EnterpriseField");
				return null;
			}

			// search for setValue method among EnterpriseField's methods
			Method setValue = null;
			
			for (Method localMethod : EapClass.getMethods()) {
				if (localMethod.getName().equals("setValue")) {
					setValue = localMethod;
					break;
				}
			}
			// if you can't find the method, you failed. setValue is the method that sets values for this field
			if (setValue == null) {
				Log.d(MainWifiService.TAG, "EAPSIM - Can't Find setValue EnterpriseField");
				return null;
			}
			else
			{
				try {
					// EapField.get yields the EnterpriseField instance held by this configuration,
					// and setValue stores "SIM" in it.
					setValue.invoke(EapField.get(localWifiConfiguration), "SIM");
				} catch (Exception ex) {
					Log.d(MainWifiService.TAG, "EAPSIM - Error during invoke setValue");
				}
			}
			return localWifiConfiguration;
		} else { // If you can't find it, unsupported
			Log.d(MainWifiService.TAG, "EAPSIM - Can't Find EnterpriseField");
			return null;
		}
	}

	/**
	 * Exceptions are swallowed; results come back later as a SCAN_RESULTS broadcast handled in
	 * onReceive.
	 */
	public void StartScan() {
		
		try {
			m_WifiManager.startScan();
		} catch (Exception ex) {
		}
	}

	/**
	 * Removes every configured profile whose unquoted SSID the smart client deems compatible. It
	 * returns false if any removal fails, and true when all succeed or there is no list.
	 */
	public boolean RemoveAutoConnectProfil() {
		boolean resultremove = true;

		List<WifiConfiguration> configurednetworks = m_WifiManager.getConfiguredNetworks();
		if (configurednetworks != null) {
			for (WifiConfiguration network : configurednetworks) {
				String ssid = network.SSID;
				// The length check leaves a bare "" pair untouched instead of turning it into an
				// empty SSID.
				if (ssid.length() > 2 && ssid.startsWith("\"") && ssid.endsWith("\"")) {
					ssid = ssid.substring(1, ssid.length() - 1);
				}
				// Check if profil is a compatible hotspot profil
				if (!m_Wispr.IsCompatibleToConnect(ssid))
					continue;
				
				if (network.networkId == -1)
					continue;
				Log.d (MainWifiService.TAG,"Connectivity Wifi Profil already exist, use it");
				boolean res = m_WifiManager.removeNetwork(network.networkId);
				if (!res) {
					resultremove = false; 
					Log.d (MainWifiService.TAG,"Can't remove wifi profil");
				}
			}
			return resultremove;
		}
		return true;
	}

	/**
	 * Only one worker runs at a time, shared with log-off; a call made while one is alive is
	 * dropped rather than queued.
	 */
	public void StartAuthentification() {
		if (m_Thread != null && m_Thread.isAlive()) {
			Log.d(MainWifiService.TAG, "Connectivity StartAuthentification, Already running");
			return;
		}
		Log.d(MainWifiService.TAG, "Connectivity StartAuthentification");
		m_lastWisprResponse = -1;
		m_Thread = new Thread(authentification_Thread);
		m_Thread.start();
	}

	/**
	 * Follows the same single-worker rule as StartAuthentification, so a log-off is ignored while
	 * a login runs.
	 */
	public void StartLogOff() {
		if (m_Thread != null && m_Thread.isAlive()) {
			Log.d(MainWifiService.TAG, "Connectivity StartLogOuf, Already running");
			return;
		}
		Log.d(MainWifiService.TAG, "Connectivity StartLogOuf");
		m_lastWisprResponse = -1;
		m_Thread = new Thread(logOff_Thread);
		m_Thread.start();
	}
	
	
	// Returns the first class of the application's APK assignable to parentClass
	public static Class<?> findSubClasses(Context context, Class<?> parentClass)
	{
			// The APK's dex lists class names in its own order, so that order decides which
			// subclass is returned when there are several. Each class is loaded in turn until one
			// matches; ClassNotFoundException is skipped. It returns null on IOException or when
			// nothing matches.
			String apkPath = context.getApplicationInfo().sourceDir;

			DexFile apkfile = null ;

			try {
				apkfile= new DexFile(apkPath) ;

				Enumeration<String> apkClassNames = apkfile.entries();

				String className = null ;
	
				while (apkClassNames.hasMoreElements()) {
					className = apkClassNames.nextElement();
	
					// Skip the parent class itself
					if(className.equalsIgnoreCase(parentClass.getName()))
						continue;
	
					try {
						Class<?> cls = context.getClassLoader().loadClass(className);
						if (parentClass.isAssignableFrom(cls)) {
							return cls ;
						}
					}
					catch (ClassNotFoundException e) {
					}
				}
			} catch (IOException e) {
				e.printStackTrace();
			} finally
			{
				try {
					apkfile.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			return null ;
	} 

	/**
	 * The subclass is built through its no-argument constructor and given the service and both
	 * managers through init. Any exception along the way, including no subclass found, yields
	 * null.
	 */
	private SmartClientWispr getSmartClient() {
		SmartClientWispr sc = null ;

		try {
			Class<?> cls = findSubClasses(m_Service, SmartClientWispr.class);
			sc = (SmartClientWispr)cls.newInstance();
			sc.init(m_Service, m_WifiManager, m_TelephonyManager);
			
		}
		catch (Exception e) {
			Log.e("Northwind","Error Get SmartClient Instance");
			sc = null ;
		}

		return sc ;
	}

}
