package wf.rosetta_nomap.ui;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.Window;

/**
 * NoTitleDialog is a dialog without a title bar.
 * 
 * @modoc
 */
public class NoTitleDialog extends Dialog {

/**
     * Creates a dialog window that uses the default dialog frame style.
     *
     * @param context the context the dialog is to run in
     * @param cancelable if true, hitting the back button will cancel the
     *   dialog
     * @param cancelListener DialogInterface.OnCancelListener to be called when
     *   the dialog is canceled
     */
    public NoTitleDialog(Context context, boolean cancelable, DialogInterface.OnCancelListener cancelListener) {
        super(context, cancelable, cancelListener);
        // A window feature must be requested before content is set, so every constructor asks for
        // it rather than onCreate.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
    }
    
    /**
     * Creates a dialog window that uses a custom dialog style.
     *
     * @param context the context in which the dialog should run
     * @param theme a style resource describing the theme to use for the
     *         window.
     */
    public NoTitleDialog(Context context, int theme) {
        super(context, theme);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
    }

    /**
     * Creates a dialog window that uses the default dialog style.
     *
     * @param context the context in which the dialog should run
     */
    public NoTitleDialog(Context context) {
        super(context);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
    }
    
    
	/**
	 * Adds nothing to Dialog.onCreate; the title bar is already removed in the constructors.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}
}
