package wf.rosetta_nomap.ui;

/**
 * An OnUpdateUIListener is called back when its UI should be updated.
 * 
 * @modoc
 */
public interface OnUpdateUIListener{
	/**
	 * MarqueeTextView implements this to advance to its next message.
	 */
	public void onUpdateUI();
}
