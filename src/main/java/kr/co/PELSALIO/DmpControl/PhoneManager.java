package kr.co.PELSALIO.DmpControl;

import android.content.Context;

class PhoneManager {
	static boolean RemainLog() { return false; }
	static String getPhoneNumber(Context c) { return null; }
	static String getBrand() { return null; }
	static String getModel() { return null; }
	static String getLocalIpAddress() { return null; }
}
