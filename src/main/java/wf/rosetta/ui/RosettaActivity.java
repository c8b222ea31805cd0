/*
 * A map-capable base activity that hands lifecycle, menu, dialog, key and configuration callbacks
 * to a RosettaController. The constructors chain down to one that stores the start URL and the
 * controller, binds the controller to this activity and then runs the subclass hooks. Where the
 * controller can answer a callback, it is asked first and the framework's default serves as the
 * fallback.
 */
package wf.rosetta.ui;

import android.app.Dialog;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;

import com.google.android.maps.MapActivity;

import wf.rosetta.app.RosettaMapController;
import wf.rosetta_nomap.app.RosettaController;
import wf.rosetta_nomap.constants.UI;
import wf.rosetta_nomap.ui.OnUpdateUIListener;

public abstract class RosettaActivity extends MapActivity {
    public String mStartUrl;
    public RosettaController mController;

    public RosettaActivity(String startUrl, Bitmap splashImage) {
        this(startUrl, splashImage, false);
    }

    public RosettaActivity(String startUrl, Bitmap splashImage,
            boolean isEvaluation) {
        // Without an explicit controller, a RosettaMapController is built from the same start URL,
        // splash image and evaluation flag.
        this(startUrl, splashImage, isEvaluation, new RosettaMapController(
                startUrl, splashImage, isEvaluation));
    }

    public RosettaActivity(String startUrl, Bitmap splashImage,
            boolean isEvaluation, RosettaController controller) {
        mStartUrl = startUrl;
        mController = controller;
        controller.setActivity(this);

        // Both hooks are called from inside this constructor, so a subclass override runs before
        // that subclass's own field initializers. The controller is already bound to the activity
        // by then.
        assignResourceIdToLibrary();

        assignCustomClass();
    }

    protected void assignCustomClass() {
        // Empty by default; subclasses may override it.
    }

    /**
     * MapActivity requires this method; returning false reports that no route is shown.
     */
    protected boolean isRouteDisplayed() {
        return false;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // A value of -1 means no theme is configured. The theme has to be set before
        // super.onCreate so that it applies to what is built there.
        if (UI.Theme != -1)
            setTheme(UI.Theme);

        super.onCreate(savedInstanceState);

        mController.onCreate(savedInstanceState);
    }

    @Override
    protected void onDestroy() {
        // The controller is told first, and then the activity drops its reference before the
        // framework finishes destruction.
        mController.onDestroy();
        mController = null;
        super.onDestroy();
    }

    @Override
    protected void onStop() {
        mController.onStop();
        super.onStop();
    }

    @Override
    protected void onPause() {
        mController.onPause();
        super.onPause();
    }

    @Override
    protected void onResume() {
        mController.onResume();
        super.onResume();
    }

    @Override
    protected void onStart() {
        mController.onStart();
        super.onStart();
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        // A null from the controller means it does not own this id, so the framework's default
        // dialog handling is used.
        Dialog dlg = mController.onCreateDialog(id);
        if (dlg == null)
            dlg = super.onCreateDialog(id);

        return dlg;
    }

    public void onIntent(Intent intent, int requestCode) {
        mController.onIntent(intent, requestCode);
    }

    public void delayRefresh(long delayTime, String wfStyle) {
        mController.delayRefresh(delayTime, wfStyle);
    }

    public boolean isNetworkRoaming() {
        return mController.isNetworkRoaming();
    }

    public void onPreLaunch() {
        mController.onPreLaunch();
    }

    @Override
    public synchronized boolean onPrepareOptionsMenu(Menu menu) {
        // The returned value comes from the framework call; the controller's work on the menu does
        // not change it.
        boolean result = super.onPrepareOptionsMenu(menu);
        mController.onPrepareOptionsMenu(menu);
        return result;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        mController.onOptionsItemSelected(item);
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Results go only to the controller; the framework's implementation is not called.
        mController.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        mController.saveInstanceStateToBundle(outState);
    }

    public abstract void assignResourceIdToLibrary();

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // A true from the controller consumes the key, so the framework never sees it.
        if (mController.dispatchKeyEvent(event))
            return true;

        return super.dispatchKeyEvent(event);
    }

    @Override
    public synchronized void onConfigurationChanged(Configuration newConfig) {
        mController.onConfigurationChanged(newConfig);
        super.onConfigurationChanged(newConfig);
    }

    public synchronized void updateUI(OnUpdateUIListener listener) {
        mController.updateUI(listener);
    }

    protected void addCustomUIElementFactory(String className) {

        try {
            // The factory class is looked up by simple name inside wf.rosetta_nomap.ui.custom; for
            // example, "Foo" loads wf.rosetta_nomap.ui.custom.Foo.
            String myClassName = "wf.rosetta_nomap.ui.custom." + className;

            // getFactory is invoked as a static method with no arguments. Its result is cast to
            // the base factory type and registered.
            UIElementFactory
                    .addCustomUIElementFactory((wf.rosetta_nomap.ui.UIElementFactory) Class
                            .forName(myClassName).getMethod("getFactory", null)
                            .invoke(null, null));
        } catch (Exception e) {
            // Any failure, such as a missing class or method, is printed and swallowed, so the
            // caller is never told whether registration happened.
            e.printStackTrace();
        }
    }
}
