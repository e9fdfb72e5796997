/*
 * Gives the SIM state change action, read from the hidden TelephonyIntents class when it can be,
 * otherwise the public action string.
 */
package com.selsavan.libcommon.reflect;

/**
 * Reads hidden constants of com.android.internal.telephony.TelephonyIntents by reflection.
 */
public class TelephonyIntentsReflect {

	/**
	 * The public action is used where the hidden constant cannot be read.
	 */
	public static String ACTION_SIM_STATE_CHANGED() {
		try {
			// get(null) reads the static field. Any exception, such as a missing class or field,
			// or a value that is not a String, leads to the fallback.
			return (String) Class.forName("com.android.internal.telephony.TelephonyIntents")
					.getField("ACTION_SIM_STATE_CHANGED").get(null);
		} catch (Exception ex) {
			return "android.intent.action.SIM_STATE_CHANGED";
		}
	}
}
