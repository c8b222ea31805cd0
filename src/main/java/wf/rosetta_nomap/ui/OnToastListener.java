package wf.rosetta_nomap.ui;

/**
 * An OnToastListener can be implemented to handle Toast messages. 
 * 
 * @modoc
 */
public interface OnToastListener {
	/**
	 * Fires when wuerfel has a toast message.
	 * 
	 * @param message The message to be displayed by toast.
	 * @param length The display duration. The actual values that are reflected here 
	 * are defined in Toast. Options are LENGTH_LONG and LENGTH_SHORT.
	 */
	public void onToast(String message, int length);
}
