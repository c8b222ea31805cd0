package wf.rosetta_nomap.ui;

/**
 * An OnBackgroundAudioListener can be implemented to handle play/stop events. 
 * 
 * @modoc
 */
public interface OnBackgroundAudioListener {
	/**
	 * Fires when play event occurs.
	 * 
	 */
	public void onPlay();
	/**
	 * Fires when stop event occurs.
	 * 
	 */
	public void onStop();
}
