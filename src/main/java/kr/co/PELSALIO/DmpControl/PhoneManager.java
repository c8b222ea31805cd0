/*
 * Static helpers that gather device facts for an ad request: line number, brand, model and a local
 * IPv4 address. The number and address come back as null instead of an exception when they are
 * unavailable. RemainLog gates the package's debug logging and returns a fixed false, so every
 * Log.d call behind it is skipped.
 */
package kr.co.PELSALIO.DmpControl;

import android.content.Context;
import android.os.Build;
import android.telephony.TelephonyManager;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Enumeration;

/**
 * Device facts sent with an ad request, and the debug log switch.
 */
class PhoneManager {
	/**
	 * Debug log switch of the package
	 */
	static boolean RemainLog() {
		return false;
	}

	/**
	 * Phone number of the line, or null when unknown or not permitted
	 */
	static String getPhoneNumber(Context c) {
		try {
			TelephonyManager tm = (TelephonyManager) c.getSystemService(Context.TELEPHONY_SERVICE);
			// getSystemService may return null on a device without telephony, and getLine1Number
			// may itself return null or an empty string.
			return tm == null ? null : tm.getLine1Number();
		} catch (SecurityException e) {
			return null;
		}
	}

	static String getBrand() {
		return Build.BRAND;
	}

	static String getModel() {
		return Build.MODEL;
	}

	/**
	 * First IPv4 address of the network interfaces that is not a loopback address, or null
	 */
	static String getLocalIpAddress() {
		try {
			// getNetworkInterfaces may return null when the machine has no interfaces, hence the
			// null test in the loop condition.
			for (Enumeration<NetworkInterface> en = NetworkInterface.getNetworkInterfaces(); en != null && en.hasMoreElements();) {
				for (Enumeration<InetAddress> addrs = en.nextElement().getInetAddresses(); addrs.hasMoreElements();) {
					InetAddress addr = addrs.nextElement();
					// Skips loopback and IPv6 addresses. The first match in the platform's
					// enumeration order wins.
					if (!addr.isLoopbackAddress() && addr instanceof Inet4Address)
						return addr.getHostAddress();
				}
			}
		} catch (SocketException e) {
			// On failure the stack trace is printed and null is returned below.
			e.printStackTrace();
		}
		return null;
	}
}
