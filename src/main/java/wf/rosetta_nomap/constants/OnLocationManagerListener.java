/*
 * Two callbacks, one that starts location updates and one that stops them.
 */
package wf.rosetta_nomap.constants;

/**
 * Starts and stops location updates for Variable's GPS reading; the implementation does the work
 * on the UI thread.
 */
public interface OnLocationManagerListener {
	void onStartLocationManager();
	void onStopLocationManager();
}
