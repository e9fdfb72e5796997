/*
 * Gives SmartClientWispr the operator's rules. It is ready only while the SIM is ready, does the
 * open WISPr login only on SSID_WISPR and offers EAP-SIM only on SSID_EAPSIM; matching is exact
 * and case-sensitive.
 */
package com.selsavan.example;

import android.telephony.TelephonyManager;

import com.selsavan.libwispr.SmartClientWispr;

/**
 * The app's smart client: the operator's open WISPr hotspot, its EAP-SIM one, ready with the SIM.
 */
public class NorthwindSmartClient extends SmartClientWispr {
	public static final String SSID_WISPR = "Northwind Hotspot";
	public static final String SSID_EAPSIM = "Northwind SIM";

	@Override
	public boolean IsReadyToConnect() {
		// m_TelephonyManager is set by init, so this must not be called before it.
		return m_TelephonyManager.getSimState() == TelephonyManager.SIM_STATE_READY;
	}

	@Override
	public boolean IsCompatibleToConnectWispr(String ssid) {
		return SSID_WISPR.equals(ssid);
	}

	@Override
	public boolean IsCompatibleToConnectEAPSIM(String ssid) {
		return SSID_EAPSIM.equals(ssid);
	}
}
