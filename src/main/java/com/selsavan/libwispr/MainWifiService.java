/*
 * An Android service that creates the connectivity receiver in onCreate and forwards scan, login,
 * log-off, connect and profile-removal calls to it. Status changes reach clients as an
 * INTENT_EVENT_WIFI_REFRESH broadcast whose INTENT_VALUE_STATE extra holds one of the Service*
 * codes. Bound clients get this instance through MyBinder.
 */
package com.selsavan.libwispr;

import android.app.NotificationManager;
import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;
import android.util.Log;

public class MainWifiService extends Service {


	public static final String TAG = "WisprService";
	public static final String INTENT_EVENT_WIFI_REFRESH = "com.selsavan.wifi.refreshdetail";
	public static final String INTENT_VALUE_STATE = "state";


	// note	: should use extensive enum for logical reason here
	public static final int ServiceAuthentificationUnknown = 0;
	public static final int ServiceAuthentificationHotSpotAvailable = 1;
	public static final int ServiceAuthentificationNotSupportedSpot = 2;
	public static final int ServiceStartAuthentificationRunning = 3;
	public static final int ServiceAuthentificationSuccess = 4;
	public static final int ServiceAuthentificationFailed = 5;
	private NotificationManager mNM;

	ConnectivityService m_ConnectivityService;


	public MainWifiService() {
		super();
		Log.d(TAG, "Start Wifi service ");
	}

	@Override
	public void onCreate() {
		super.onCreate();
		mNM = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);

		// The receiver registers itself and starts a scan in its constructor, so forwarding calls
		// work only after onCreate.
		m_ConnectivityService = new ConnectivityService(this);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	public void StartScan() {
		m_ConnectivityService.StartScan();
	}

	public void StartAuthentification() {
		m_ConnectivityService.StartAuthentification();
	}

	public void StartLogOff() {
		m_ConnectivityService.StartLogOff();
	}

	public void ConnectIfAvailable() {
		m_ConnectivityService.ConnectIfAvailable();
	}

	public boolean RemoveAutoConnectProfil() {
		return m_ConnectivityService.RemoveAutoConnectProfil();
	}

	public void cancelNotification() {
		mNM.cancelAll();
	}

	public void showNotification(int messageid) {
		refrechActivity ();
	}
	
	
	
	/**
	 * Called by the receiver after each status change; the extra carries the code returned by
	 * GetServiceStatus at the time of sending.
	 */
	public void refrechActivity() {
		Intent intent = new Intent(INTENT_EVENT_WIFI_REFRESH);
		intent.putExtra(INTENT_VALUE_STATE,  GetServiceStatus());
		sendBroadcast(intent);
		
	}
	
	
	public int GetServiceStatus() {
		return m_ConnectivityService.GetServiceStatus();
	}
	
	public int GetLastAuthentificationError() {
		return m_ConnectivityService.GetLastAuthentificationError();
	}
	
	public boolean GetIsAuthentificationRunning() {
		return m_ConnectivityService.GetIsAuthentificationRunning();
	}

	/**
	 * A local binder: clients in the same process cast it to MyBinder and call getService to reach
	 * this instance directly.
	 */
	private final IBinder binder = new MyBinder();

	@Override
	public IBinder onBind(Intent intent) {
		return binder;
	}

	public class MyBinder extends Binder {
		public MainWifiService getService() {
			return MainWifiService.this;
		}
	}
}
