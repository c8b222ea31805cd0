/*
 * A ProgressDialog that keeps a reference to the framework progress bar from its own layout once
 * created, and on each start of an indeterminate dialog hides and re-shows that bar so its spinner
 * is displayed again.
 */
package wf.rosetta_nomap.ui;

import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.View;
import android.widget.ProgressBar;

// Usage:
// - Replace ProgressDialog with FixedProgressDialog
// Re-shows the indeterminate spinner each time the dialog starts.
public class FixedProgressDialog extends ProgressDialog {
    private ProgressBar mProgress;

    public FixedProgressDialog(Context context, int theme) {
      super(context, theme);
    }

    public FixedProgressDialog(Context context) {
      super(context);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The bar is found by the framework id. If the view is missing or is not a ProgressBar,
        // mProgress stays null and onStart adds nothing to the base behaviour.
        View progressBar = findViewById(android.R.id.progress);
        if (progressBar instanceof ProgressBar)
          mProgress = (ProgressBar)progressBar;
    }

    @Override
    public void onStart() {
        super.onStart();
        if (isIndeterminate() && mProgress != null) {
            final Drawable progressWheel = mProgress.getIndeterminateDrawable();
            if (progressWheel != null) {
                // hide and re-display spinner
                mProgress.setVisibility(View.GONE);
                mProgress.setVisibility(View.VISIBLE);
            }
        }
    }
}
