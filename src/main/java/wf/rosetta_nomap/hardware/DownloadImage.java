/*
 * Downloads the image at one URL and saves it to the device's media store image collection, with
 * alerts when the download starts, finishes or fails. start sends the request with this object as
 * the listener. Whichever callback runs shows its alert and then calls release, which nulls every
 * field, so start must run once, before any callback.
 */
package wf.rosetta_nomap.hardware;

import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.MediaStore;

import java.util.List;

import wf.rosetta_nomap.app.RosettaController;
import wf.rosetta_nomap.constants.UI;
import wf.rosetta_nomap.http.OnResponseListener;
import wf.rosetta_nomap.http.RequestManager;
import wf.rosetta_nomap.http.RequestThread;
import wf.rosetta_nomap.ui.OnNavigateListener;
import wf.rosetta_nomap.utils.Logging;

public class DownloadImage implements OnResponseListener {

    private RosettaController mController;
    private OnNavigateListener mNav;
    private Uri mUri;

    public DownloadImage(RosettaController controller, OnNavigateListener nav, String url) {
        mNav = nav;
        mUri = Uri.parse(url);
        mController = controller;
    }

    public void onRequestFailed(Uri uri, String reason, Object userObj) {
        mNav.showAlert(UI.Message.DownloadPhotoError);
        release();
    }

    public void onRequestSuccess(Uri uri, Object obj, Object userObj) {
        Bitmap bitmap = RequestThread.BitmapResource.getBitmap((RequestThread.BitmapResource) obj);
        List<String> pathSegments = uri.getPathSegments();
        // The last path segment of the answered URI becomes the picture title, so a path ending in
        // /photos/cat.jpg gives cat.jpg.
        String filename = pathSegments.get(pathSegments.size() - 1);
        String newFilename = MediaStore.Images.Media.insertImage(mController.mActivity.getContentResolver(), bitmap, filename, "");
        Logging.d("DownloadImage", newFilename);
        mNav.showAlert(UI.Message.DownloadPhotoCompleted);
        release();
    }

    public void release() {
        mNav = null;
        mUri = null;
        mController = null;
    }

    public void start() {
        mNav.showAlert(UI.Message.Downloading);
        RequestManager.getImage(mUri, null, 0, 0, null, this);
    }

}
