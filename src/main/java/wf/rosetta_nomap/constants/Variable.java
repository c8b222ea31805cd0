/*
 * Expands "[wf:name]" placeholders, raw or percent-encoded, into device and runtime values: app
 * id, last location, device id, an accelerometer reading, local time stamps, database values and
 * query-string parameters. Afterwards an optional custom replacer gets the whole string. All state
 * is static and shared. cContext must be set before the lazy system-service getters are used.
 * Location updates are started through cLocationManListener, and VariableLocationListener writes
 * the fixes that getGpsValue polls for. release() drops the context, cached managers, replacer and
 * location listeners.
 */
package wf.rosetta_nomap.constants;

import android.content.Context;
import android.hardware.SensorListener;
import android.hardware.SensorManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.telephony.TelephonyManager;
import android.text.format.Time;
import android.widget.Toast;

import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import wf.rosetta_nomap.db.DBProvider;
import wf.rosetta_nomap.ui.OnToastListener;
import wf.rosetta_nomap.utils.Logging;

public class Variable {
	/**
	 * Applied once per replace() call, after every built-in placeholder has been expanded, so it
	 * sees and may rewrite the whole finished string.
	 */
	public interface CustomVariableReplacer {
		String replace(String str);
	}

	
	/**
	 * Cached after the first successful telephony query, including the "noid" set when a
	 * SecurityException is thrown. A missing telephony manager returns "noid" without caching, so
	 * a later call tries again.
	 */
	private static String sDeviceId;

	public static String DefaultGPSLocation = "0.000000,0.000000";
	/**
	 * Time in milliseconds of the last wait for a fix. With GPSCheckInterval at 300000 ms,
	 * getGpsValue waits for a new fix only when none is current and more than five minutes have
	 * passed since then.
	 */
	public static long LastGPSSyncTime = 0;
	public static long GPSCheckInterval = 5 * 60 * 1000;	// 5 Minutes
	public static TelephonyManager cTelMan;
	public static Context cContext;
	public static OnToastListener cToaster;

	public static ConnectivityManager cConnMan;
	public static LocationManager cLocationMan;
	public static boolean cIsLocationStarted = false;
	/**
	 * Cleared by stopLocationDetection, while cLastCurrentLocation keeps the most recent accepted
	 * fix across stops and is what getGpsValue reports.
	 */
	public static Location cCurrentLocation = null;
	public static Location cLastCurrentLocation = null;
	public static OnLocationManagerListener cLocationManListener;
	public static VariableLocationListener cLocationListener;
	
	public static SensorManager cSensorMan;
	public static boolean cIsAccelerometerStarted = false;
	public static SensorListener cAccelerometerListener;
	/**
	 * Holds the array from the latest sensor callback; it is null before the first event and again
	 * after stopAccelerometerDetection.
	 */
	public static float[] cCurrentAccelerometerValues = null;
	
	public static CustomVariableReplacer cCustomReplacer;
	
	/**
	 * Brackets and colon may each be raw or percent-encoded independently. For example
	 * "%5Bwf%3Agps%5D" and "[wf:gps]" both give group 3 = "gps". The name cannot contain "]" and
	 * ends at the first closing bracket, so several variables in one string each match.
	 */
	public static Pattern sVariablePat = Pattern.compile("(\\[|%5B)wf(:|%3A)([^\\]]+?)(\\]|%5D)");

	/**
	 * Only drops references. It neither stops location nor sensor updates, and
	 * cLastCurrentLocation, the accelerometer listener and the cached device id survive it.
	 */
	public synchronized static void release() {
		cTelMan = null;
		cConnMan = null;
		cLocationMan = null;
		cCurrentLocation = null;

		cContext = null;
		cCustomReplacer = null;
		cLocationListener = null;
		cLocationManListener = null;
		cSensorMan = null;
		cToaster = null;
	}
	
	
	/**
	 * Created once from cContext and then reused; returns null while no context is set, and
	 * callers such as getDeviceIdNoPrefix handle that case.
	 */
	public synchronized static TelephonyManager getTelephonyManager() {
		if (cTelMan != null) {
			return cTelMan;
		}
		
		if (cContext == null) {
			return null;
		}
		
		cTelMan = (TelephonyManager) cContext.getSystemService(android.content.Context.TELEPHONY_SERVICE);
		return cTelMan;
	}

	public synchronized static ConnectivityManager getConnectivityManager() {
		if (cConnMan != null) {
			return cConnMan;
		}
		
		if (cContext == null) {
			return null;
		}
		
		cConnMan = (ConnectivityManager) cContext.getSystemService(android.content.Context.CONNECTIVITY_SERVICE);
		return cConnMan;
	}

	
	public synchronized static LocationManager getLocationManager() {
		if (cLocationMan != null) {
			return cLocationMan;
		}

		cLocationMan = (LocationManager) cContext.getSystemService(android.content.Context.LOCATION_SERVICE);
		return cLocationMan;
	}

	
	/**
	 * Tries the network provider before GPS and registers the shared listener on the first one
	 * that exists and is enabled, with updates at most every 60000 ms or 500 m. If neither
	 * qualifies, the flag stays false, so a later call tries again.
	 */
	public synchronized static void startLocationDetection() {
		if (cIsLocationStarted) {
			return;
		}
		
		LocationManager locMan = getLocationManager();
		
		List<String> providerList = locMan.getAllProviders();
		String[] priorityArray = new String[]{LocationManager.NETWORK_PROVIDER, LocationManager.GPS_PROVIDER};
	
		for(int i = 0,len=priorityArray.length; i < len; ++i) {
			String p = priorityArray[i];
			
			if (!providerList.contains(p)) {
				continue;
			}
			
			if (!locMan.isProviderEnabled(p)) {
				continue;
			}

			Logging.d("GPS", "Provide: " + p);
			
			locMan.requestLocationUpdates(p, 60000, 500, Variable.getLocationListener());
			cIsLocationStarted = true;
			break;
		}
		
		if (!cIsLocationStarted) {
			return;
		}
	}
	
	/**
	 * Copies the current fix into cLastCurrentLocation before clearing it, so getGpsValue can
	 * still report a position after updates stop.
	 */
	public synchronized static void stopLocationDetection() {
		if (!cIsLocationStarted) {
			return;
		}
		
		Logging.d("GPS", "Stop Location Detection");
		
		LocationManager locMan = getLocationManager();
		
		locMan.removeUpdates(Variable.getLocationListener());
		cIsLocationStarted = false;
		if (cCurrentLocation != null) {
			cLastCurrentLocation = cCurrentLocation;
		}
		cCurrentLocation = null;
	}

	/**
	 * One listener instance is kept so that removeUpdates in stopLocationDetection removes the
	 * same registration that requestLocationUpdates added.
	 */
	public synchronized static LocationListener getLocationListener() {
		if (cLocationListener != null) {
			return cLocationListener;
		}
		
		cLocationListener = new VariableLocationListener();
		return cLocationListener;
	}

	
	

	
	
	public synchronized static SensorManager getSensorManager() {
		if (cSensorMan != null) {
			return cSensorMan;
		}
		
		cSensorMan = (SensorManager) cContext.getSystemService(android.content.Context.SENSOR_SERVICE);
		return cSensorMan;
	}

	
	/**
	 * The flag is set only when registration succeeds at SENSOR_DELAY_GAME. A failure leaves it
	 * false, which getAccelerometerValue reports as "-1,-1,-1".
	 */
	public synchronized static void startAccelerometerDetection() {
		if (cIsAccelerometerStarted) {
			return;
		}
		
		SensorManager senMan = getSensorManager();
		
		if (senMan == null) {
			return;
		}
		
		if (senMan.registerListener(getAccelermeterListener(), SensorManager.SENSOR_ACCELEROMETER, SensorManager.SENSOR_DELAY_GAME)) {
			cIsAccelerometerStarted = true;	
		}
	}
	
	public synchronized static void stopAccelerometerDetection() {
		if (!cIsAccelerometerStarted) {
			return;
		}
		
		SensorManager senMan = getSensorManager();
		
		senMan.unregisterListener(getAccelermeterListener());

		cIsAccelerometerStarted = false;
		cCurrentAccelerometerValues = null;
	}

	
	/**
	 * Shared by register and unregister calls. onSensorChanged stores the callback's array
	 * reference as the latest reading.
	 */
	public synchronized static SensorListener getAccelermeterListener() {
		if (cAccelerometerListener != null) {
			return cAccelerometerListener;
		}
		
		cAccelerometerListener = new SensorListener() {
			@Override
			public void onAccuracyChanged(int sensor, int accuracy) {
				
			}

			@Override
			public void onSensorChanged(int sensor, float[] values) {
				cCurrentAccelerometerValues = values;
			}
			
		};
		return cAccelerometerListener;
	}
	
	
	
	
	/**
	 * Unknown names, and a "qs" lookup that throws, leave their placeholder text unchanged. The
	 * "db" and "qs" values are quoted for appendReplacement, so a "$" or "\" in them is kept as is.
	 */
	public static String replace(String str, Uri u) {
		Matcher m = sVariablePat.matcher(str);
		StringBuffer result = new StringBuffer();
		
		Logging.d("Variable", str);
		// Fixed names are compared ignoring case, but the "db" and "qs" prefixes are
		// case-sensitive. "[wf:GPS]" expands, while "[wf:DB:x]" is left unchanged.
		while (m.find()) {
			String varName = m.group(3);
			Logging.d("Variable", varName);
			
			if (varName.equalsIgnoreCase("app_id")) {
				m.appendReplacement(result, getAppIDValue());
			} else if (varName.equalsIgnoreCase("gps")) {
				m.appendReplacement(result, getGpsValue());
			} else if (varName.equalsIgnoreCase("device_id")) {
				m.appendReplacement(result, getDeviceId());
			} else if (varName.equalsIgnoreCase("accelerometer")) {
				m.appendReplacement(result, getAccelerometerValue());
			} else if (varName.equalsIgnoreCase("datetime8")) {
				Logging.d("Variable", "Date Time 8");
				m.appendReplacement(result, getDateTime8Value());
			} else if (varName.equalsIgnoreCase("datetime10")) {
				Logging.d("Variable", "Date Time 10");
				m.appendReplacement(result, getDateTime10Value());
			} else if (varName.equalsIgnoreCase("datetime12")) {
				Logging.d("Variable", "Date Time 12");
				m.appendReplacement(result, getDateTime12Value());
			} else if (varName.equalsIgnoreCase("datetime14")) {
				m.appendReplacement(result, getDateTime14Value());
			} else if (varName.startsWith("db")) {
				m.appendReplacement(result, Matcher.quoteReplacement(getDBValue(varName).trim()));
			} else if (varName.startsWith("qs")) {
				// The key starts after "qs" plus a one-character separator, once an encoded one is
				// decoded. For example "qs:page" and "qs%3Apage" give "page".
				int start = 3;
				String queryKey = varName.replace("%3A", ":").substring(start);
				
				try {
					String queryValue = u.getQueryParameter(queryKey);
					
					Logging.d("Variable", "qs " + u.getQuery() + " " + queryKey + " " + queryValue);
					// A missing parameter yields null, which makes quoteReplacement throw; the
					// catch then leaves the placeholder as it was.
					m.appendReplacement(result, Matcher.quoteReplacement(queryValue));
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
		// Copies the text after the last placeholder, or the whole string when none matched.
		m.appendTail(result);
		
		String s = result.toString();
		
		if (cCustomReplacer != null) {
			s = cCustomReplacer.replace(s);
		}
		
		Logging.d("Variable", s);
		
		return s;
	}

	/**
	 * Decodes "%3A" and takes everything after the first colon, so "db%3Auser" gives "user".
	 * Without a colon, indexOf returns -1 and the whole name is used, so "dbuser" stays "dbuser".
	 */
	public static String getDBValue(String varName) {
		String s = varName.replace("%3A", ":");
		int i = s.indexOf(":");
		return DBProvider.getValue(s.substring(i + 1));
	}
	
	/**
	 * Decodes every encoded bracket and colon in the whole string before the literal name is
	 * replaced. "%5Bwf%3Agps%5D" therefore matches "[wf:gps]", but encoded characters elsewhere in
	 * the string are decoded too. Matching is case-sensitive.
	 */
	public static String replacePercent(String str, String name, String value) {
		return str
				.replace("%5B", "[")
				.replace("%3A", ":")
				.replace("%5D", "]")
				.replace(name, value);		
	}
	
	
	/**
	 * Local time as ten digits: year, month, day, hour; the 12-digit variant below adds minutes.
	 */
	public static String getDateTime10Value() {
		Time updateTime = new Time();
		updateTime.setToNow();
		
		return updateTime.format("%Y%m%d%H");
	}
	
	public static String getDateTime12Value() {
		Time updateTime = new Time();
		updateTime.setToNow();
		
		return updateTime.format("%Y%m%d%H%M");
	}
	

	/**
	 * Local date as eight digits: year, month, day.
	 */
	public static String getDateTime8Value() {
		Time updateTime = new Time();
		
		updateTime.setToNow();
		Logging.d("Variable", "DateTime8: " + updateTime.format("%Y%m%d"));
		
		return updateTime.format("%Y%m%d");
	}

	public static String replaceDateTime8(String str) {
		return replacePercent(str, "[wf:datetime8]", getDateTime8Value());
	}

	/**
	 * Fourteen digits: year, month, day, hour, minute, second.
	 */
	public static String getDateTime14Value() {
		Time updateTime = new Time();
		updateTime.setToNow();
		
		return updateTime.format("%Y%m%d%H%M%S");
	}

	
	public static String replaceDateTime14(String str) {
		return replacePercent(str, "[wf:datetime14]", getDateTime14Value());
	}

	
	/**
	 * Returns the cached id if present; otherwise it queries telephony. A null id becomes fifteen
	 * zeros, and a SecurityException becomes "noid".
	 */
	public static String getDeviceIdNoPrefix() {
		if (sDeviceId != null) {
			return sDeviceId;
		}

		TelephonyManager telMan = getTelephonyManager();
		
		if (telMan == null) {
			return "noid";
		}

		try {
			String deviceid = telMan.getDeviceId();
			
			if (deviceid == null) {
				deviceid = "000000000000000";
			}
			sDeviceId = deviceid;
		} catch (SecurityException ex) {
			ex.printStackTrace();
			sDeviceId = "noid";
		}
		
		return sDeviceId;
	}
	
	public static String getDeviceId() {
		return "android-" + getDeviceIdNoPrefix();
	}
	
	public static String replaceDeviceId(String str) {
		return replacePercent(str, "[wf:device_id]", getDeviceId());
	}

	public static String getAppIDValue() {
		return UI.APP_ID;
	}

	/**
	 * Three cases. With no current fix and the interval elapsed, it starts updates if needed and
	 * polls up to 15 × 500 ms = 7.5 s. With a last fix, it starts updates if needed and waits.
	 * Otherwise it does not wait. It then reports cLastCurrentLocation or DefaultGPSLocation. The
	 * method blocks the calling thread while waiting.
	 */
	public static String getGpsValue() {
		Time t = new Time();
		t.setToNow();
		
		long nowT = t.toMillis(false);
		
		if ((cCurrentLocation == null) && (nowT - LastGPSSyncTime > GPSCheckInterval)) {
			Logging.d("GPS", "Start getting");

			if (!cIsLocationStarted) {
				if (cLocationManListener == null) {
					cToaster.onToast(UI.Message.GPSError, Toast.LENGTH_LONG);
					return DefaultGPSLocation;
				}
				
				cLocationManListener.onStartLocationManager();
			}
			
			Logging.d("GPS", "Start waiting");
			int counter = 0;
			// Waits on cLastCurrentLocation, not cCurrentLocation, so an older fix kept from a
			// stopped session ends the wait at once.
			while ((cLastCurrentLocation == null) && counter < 15) {
				try {
					Logging.d("GPS", "Waiting");
					Thread.sleep(500);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				++counter;
			}
			
			LastGPSSyncTime = nowT;
		} else if (cLastCurrentLocation != null) {
			Logging.d("GPS", "Start getting");

			if (!cIsLocationStarted) {
				if (cLocationManListener == null) {
					cToaster.onToast(UI.Message.GPSError, Toast.LENGTH_LONG);
					return DefaultGPSLocation;
				}
				
				cLocationManListener.onStartLocationManager();
			}
			
			int counter = 0;
			// Sleeps before checking, so this branch always pauses at least 500 ms. Because
			// cLastCurrentLocation was already non-null on entry, the first check then breaks out.
			while (true) {
				try {
					Logging.d("GPS", "Waiting");
					Thread.sleep(500);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				++counter;
				if (cLastCurrentLocation != null) {
					break;
				}
				if (counter >= 15) {
					break;
				}
			}
			
			LastGPSSyncTime = nowT;
		} 
		
		if (cLastCurrentLocation == null) {
			Logging.d("GPS", "No last current location");
			if (cToaster != null) {
				cToaster.onToast(UI.Message.GPSError, Toast.LENGTH_LONG);
			}
			return DefaultGPSLocation;
		}
		
		// For example, latitude 12.5 and longitude -3.25 give "12.5,-3.25".
		return Double.toString(cLastCurrentLocation.getLatitude()) + "," + Double.toString(cLastCurrentLocation.getLongitude());
	}

	public static String replaceGps(String str) {
		return replacePercent(str, "[wf:gps]", getGpsValue());
	}

	
	/**
	 * Each call starts the sensor if needed, polls up to 15 × 500 ms for a reading, then formats
	 * it and stops the sensor again. The next call therefore waits for a fresh event.
	 */
	public static String getAccelerometerValue() {
		if (!cIsAccelerometerStarted) {
			startAccelerometerDetection();
			if (!cIsAccelerometerStarted) {
				cToaster.onToast(UI.Message.AccelerometerError, Toast.LENGTH_LONG);
				return "-1,-1,-1";
			}
		}

		int counter = 0;
		while ((cCurrentAccelerometerValues == null) && counter < 15) {
			try {
				Logging.d("Accelerometer", "Waiting");
				Thread.sleep(500);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			++counter;
		}
		
		if (cCurrentAccelerometerValues == null) {
			cToaster.onToast(UI.Message.AccelerometerError, Toast.LENGTH_LONG);
			return "-1,-1,-1";
		}
		
		float[] v = cCurrentAccelerometerValues;
		// The widths 1, 2 and 3 are narrower than the six default decimals, so they have no
		// effect. Readings 0.1, 9.8 and 0 give "0.100000,9.800000,0.000000".
		String s = String.format("%1f,%2f,%3f", v[0], v[1], v[2]);
		stopAccelerometerDetection();
		return s;
	}
	

	public static String replaceAccelerometer(String str) {
		return replacePercent(str, "[wf:accelerometer]", getAccelerometerValue());
	}

	
	/**
	 * Writes the default location without reading any location state or waiting.
	 */
	public static String forceReplaceGpsNone(String str) {
		return replacePercent(str, "[wf:gps]", DefaultGPSLocation);
	}

	static boolean hasGpsVariable(String str) {
		return hasVariableName(str, "gps");
	}

	static boolean hasDeviceIdVariable(String str) {
		return hasVariableName(str, "device_id");
	}

	/**
	 * Checks only three spellings, case-sensitively. A form that sVariablePat accepts, such as
	 * "[wf%3Agps]", is not detected here.
	 */
	public static boolean hasVariableName(String str, String varstr) {
		return 	str.indexOf("[wf:" + varstr + "]") >= 0 || 
				str.indexOf("%5Bwf:" + varstr + "%5D") >= 0 ||
				str.indexOf("%5Bwf%3A" + varstr + "%5D") >= 0;
	}
	
	static boolean hasAccelerometerVariable(String str) {
		return hasVariableName(str, "accelerometer");
	}
	
	/**
	 * Returns "unknown" without a connectivity manager, "none" without an active network, or
	 * "wifi", "cellular" or "others" by the network type.
	 */
	public static String getConnectType() {
		ConnectivityManager cm = getConnectivityManager();
		if (cm == null) {
			return "unknown";
		}
		
		NetworkInfo ni = cm.getActiveNetworkInfo();
		
		if (ni == null) {
			return "none";
		}
		
		if (ni.getType() == ConnectivityManager.TYPE_WIFI) {
			return "wifi";
		} else if (ni.getType() == ConnectivityManager.TYPE_MOBILE) {
			return "cellular";
		} else {
			return "others";
		}
	}
	
	static boolean hasDateTime8Variable(String jsonValue) {
		return hasVariableName(jsonValue, "datetime8");
	}

	static boolean hasDateTime14Variable(String jsonValue) {
		return hasVariableName(jsonValue, "datetime14");
	}
}
