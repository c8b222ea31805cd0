/*
 * Receives location updates for Variable. Fixes with usable accuracy become both its current and
 * last location. After an accepted fix, after ten updates, or when the provider is disabled, it
 * asks cLocationManListener to stop updates.
 */
package wf.rosetta_nomap.constants;

import android.location.Location;
import android.location.LocationListener;
import android.os.Bundle;

import wf.rosetta_nomap.utils.Logging;

public class VariableLocationListener implements LocationListener {
	/**
	 * Counts callbacks since the last stop request and is reset when one is made.
	 */
	private int mCounter = 0;
	
	public void onLocationChanged(Location location) {
		float acc = location.getAccuracy();
		
		// Android reports 0.0 when a fix has no accuracy, so such fixes and those of 500 m or
		// worse are ignored.
		if (acc > 0.0 && acc < 500.0) {
			Variable.cCurrentLocation = location;
			Variable.cLastCurrentLocation = location;
			
			Logging.d("GPS", "Current Location Set");
		}

		Logging.d("GPS", location.toString());
		Logging.d("GPS", "onLocationChanged");
		++mCounter;
		
		if (Variable.cCurrentLocation != null || mCounter >= 10) {
			if (Variable.cLocationManListener != null) {
				Variable.cLocationManListener.onStopLocationManager();
			}
			mCounter = 0;
		}
	}

	public void onProviderDisabled(String provider) {
		if (Variable.cLocationManListener != null) {
			Variable.cLocationManListener.onStopLocationManager();
		}
	}

	public void onProviderEnabled(String provider) {
	}

	public void onStatusChanged(String provider, int status, Bundle extras) {
	}


	
}
