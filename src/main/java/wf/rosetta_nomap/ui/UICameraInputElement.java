/*
 * Implements a camera form input: a button starts a capture activity through the intent listener,
 * and the returned image file is decoded into a Bitmap and shown as a thumbnail on that button.
 * The bitmap is written out as a JPEG only when the form reads it. getValue, getValueStream and
 * getContentLength all go through saveImageToFile, and mSaved lets them share one write. With the
 * save_to_local style the file goes to the shared camera folder under an unused random name and is
 * registered with the media store. Otherwise it goes to app-private storage. preConstructUI must
 * run before the UI, click and file methods, because it sets the context and the button.
 */
package wf.rosetta_nomap.ui;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Random;

import wf.rosetta_nomap.db.DBProvider;
import wf.rosetta_nomap.hardware.CameraCaptureActivity;
import wf.rosetta_nomap.html.Element;
import wf.rosetta_nomap.utils.Logging;
import wf.rosetta_nomap.utils.Utils;

public class UICameraInputElement extends UIInputElement implements
        OnUpdateUIListener {
    private ImageView mImageView;
    /**
     * Computed once, when the class loads.
     */
    public static final String SD_CARD_MEDIA_ROOT = Environment.getExternalStorageDirectory() + "/DCIM/Camera";

    private static final String EXTENSION = "jpg";

    private String mIconUrl = null;
    private Context mContext;
    private ImageButton mCaptureButton;
    private UISubmitInputElement.UISubmitButton mUIButton;
    private Bitmap mImage;
    /**
     * True once the current mImage has been written to mCameraFileName; it is reset whenever a new
     * bitmap is loaded.
     */
    private boolean mSaved;
    private boolean mIsPopup;
    private UpdateUIHandler mUpdateUIHandler;
    private OnIntentListener mIntentor;
    private String mShortName;
    /**
     * Chooses the shared camera folder over app-private storage for every write and read of the
     * image file.
     */
    private boolean mLocalStored;
    private String mCameraFileName;
    /**
     * True only after setValueByFilename has decoded a bitmap; getFileName returns "" while it is
     * false.
     */
    private boolean mIsPhotoTaken;
    /**
     * The seed is fixed, so the same sequence of numbers repeats in each process;
     * getRandomFileName skips numbers whose file already exists.
     */
    private static final Random RANDOM_GENERATOR = new Random(Integer.MAX_VALUE);

    public UICameraInputElement(Element element, UIElement parentUIElement,
            String type, int id, OnIntentListener in,
            UpdateUIHandler updateUIHandler) {
        super(element, parentUIElement, type, id);
        mIconUrl = element.getAttribute("wf_icon");
        mID = id;
        mIntentor = in;
        mUpdateUIHandler = updateUIHandler;
        mIsPopup = hasStyle("popup");
        if (mIsPopup)
            addPopupElement();
        mSaved = false;
        mLocalStored = false;
        // Builds the private-storage name from the document id and element id, for example
        // document 7 and element 3 give "cameraInputFile7_3.jpg".
        mCameraFileName = "cameraInputFile"
                + Integer.toString(mElement.mDocument.mUUID) + "_"
                + Integer.toString(mID) + "." + EXTENSION;
        mShortName = mElement.getAttribute("name", "");

        if (hasStyle("save_to_local")) {
            mLocalStored = true;
            // no more repeated value, get new
            mCameraFileName = getRandomFileName();
            // cause we have not set form when observe it
            if (mForm != null && mForm.mUIForm != null)
                mForm.mUIForm.mLocalAlbumCameraList.add(this);
        }

        // With a wf_icon attribute, an img child carrying that src is appended to the element, and
        // a submit-style button is built from it, so the icon becomes the button image.
        if (mIconUrl != null) {
            Element iconNode = new Element(element.mDocument, "img");
            iconNode.setAttribute("src", mIconUrl);
            element.mChildNodes.add(iconNode);
            mUIButton = new UISubmitInputElement.UISubmitButton(element,
                    mParentUIElement, mUpdateUIHandler);
        }
    }

    public void preConstructUI(Context context, int width) {
        super.preConstructUI(context, width);
        mContext = context;
        mImageView = new ImageView(context);

        mImageView.setLayoutParams(new ViewGroup.LayoutParams(100, 100));

        // Only one of mUIButton and mCaptureButton is ever set: the icon button when wf_icon is
        // present, otherwise a stock camera button 75 px wide.
        if (mIconUrl != null) {
            mUIButton.preConstructUI(context, width);
            mUIButton.mImageButton.setOnClickListener(this);
        } else {
            mCaptureButton = new ImageButton(context);
            mCaptureButton
                    .setImageResource(android.R.drawable.ic_menu_camera);
            ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(75,
                    ViewGroup.LayoutParams.WRAP_CONTENT);
            mCaptureButton.setLayoutParams(params);
            mCaptureButton.setOnClickListener(this);
        }
    }

    public String getShortName() {
        return mShortName;
    }

    /**
     * Returns no view; the button is placed into rows by constructUIBeforeChildren.
     */
    public ViewGroup constructUI(Context context, int width) {
        return null;
    }

    @Override
    public synchronized void onUpdateUI() {
        if (mImage == null)
            return;
        if (mUIButton != null || mCaptureButton != null) {
            Rect r = new Rect();
            r.right = mImage.getWidth();
            r.bottom = mImage.getHeight();

            if (mCaptureButton != null) {
                r.left = mCaptureButton.getWidth();
                r.top = mCaptureButton.getHeight();
            }

            if (mUIButton != null) {
                r.left = mUIButton.mImageButton.getWidth();
                r.top = mUIButton.mImageButton.getHeight();

            }

            Utils.resizeAspectRatio(r, false);
            // prevent too-small size when image is not initialized.
            r.right = Math.max(r.right, 1);
            r.bottom = Math.max(r.bottom, 1);

            Bitmap thumbnailImage = Bitmap.createScaledBitmap(mImage, r.right,
                    r.bottom, false);

            if (mCaptureButton != null) {
                mCaptureButton.setImageBitmap(thumbnailImage);
                // Clearing the background and padding lets the thumbnail fill the button.
                mCaptureButton.setBackgroundDrawable(null);
                mCaptureButton.setPadding(0, 0, 0, 0);
                mCaptureButton.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
            }
            
            if(mUIButton != null){
                mUIButton.mImage = thumbnailImage;
                mUIButton.mImageButton.setImageBitmap(thumbnailImage);
                mUIButton.mImageButton.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
            }
        }
    }

    public int constructUIBeforeChildren(ViewGroup currentContainer,
            ArrayList<View> rowViews, Context context, int width, int widthLeft) {
        // Popup elements add no view. Otherwise, when fewer than 175 px are left, the current row
        // is flushed and a new one starts at full width; for example, width 480 with widthLeft 120
        // gives widthLeft 480.
        if (!mIsPopup) {
            if (widthLeft < 175) {
                Screen.addRowViewsToContainer(currentContainer, rowViews);
                widthLeft = width;
            }

            if(mIconUrl != null){
                widthLeft = mUIButton.constructUIBeforeChildren(currentContainer, rowViews, context, width, widthLeft);
            }
            else{
                widthLeft = Screen.addViewToContainer(currentContainer, rowViews,
                        mCaptureButton, mCaptureButton.getWidth(), width, widthLeft);
            }
        }
        return super.constructUIBeforeChildren(currentContainer, rowViews,
                context, width, widthLeft);
    }

    /**
     * Returns plain files in the camera folder whose names start with the prefix plus "_", such as
     * "abc_1.jpg" for prefix "abc". The list is empty when the folder is missing.
     */
    private static ArrayList<String> getFileNames(String prefix) {
        ArrayList<String> names = new ArrayList<String>();
        File root = new File(UICameraInputElement.SD_CARD_MEDIA_ROOT);
        if (root.exists() && root.isDirectory()) {
            File[] children = root.listFiles();
            for (int i = 0; i < children.length; ++i) {
                File f = children[i];
                if (f.isFile()
                        && f.getName().startsWith(prefix + "_"))
                    names.add(f.getName());
            }
        }
        return names;
    }

    /**
     * Returns "" when there is no image or the write fails. After one successful write, later
     * calls return the same name without writing again, until a new photo is taken.
     */
    public String saveImageToFile() {
        if (mImage == null) {
            return "";
        }
        if (!mSaved) {
            try {
                FileOutputStream fp;
                // The folder is created first because FileOutputStream cannot open a file in a
                // missing directory.
                if (mLocalStored) {
                    new File(UICameraInputElement.SD_CARD_MEDIA_ROOT).mkdirs();
                    fp = new FileOutputStream(new File(
                            UICameraInputElement.SD_CARD_MEDIA_ROOT + '/'
                                    + mCameraFileName));
                } else {
                    fp = mContext.openFileOutput(mCameraFileName,
                            Context.MODE_PRIVATE);
                }
                // Writes at JPEG quality 100, the highest setting.
                mImage.compress(Bitmap.CompressFormat.JPEG, 100, fp);
                fp.close();

                // The image is registered with MediaStore and the media scanner is asked to scan
                // the new file, so galleries pick it up. Apps may no longer send media-mounted.
                if (mLocalStored) {
                    String path = UICameraInputElement.SD_CARD_MEDIA_ROOT + '/'
                            + mCameraFileName;
                    MediaStore.Images.Media.insertImage(
                            mContext.getContentResolver(), path,
                            mCameraFileName, "");
                    mContext.sendBroadcast(new Intent(
                            Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.parse("file://"
                                    + path)));
                }
                // Set only after the write and close succeed, so a failed write is tried again on
                // the next call.
                mSaved = true;
            } catch (IOException ex) {
                ex.printStackTrace();
                return "";
            }
        }
        return mCameraFileName;
    }

    public Object getValue() {
        return saveImageToFile();
    }

    public void setValue(Object value) {
        if (value == null)
            return;
        // Only a String is accepted; any other type throws ClassCastException.
        setValueByFilename((String) value);

    }

    /**
     * Returns a new name on each call, "capture_" plus a number from 0 to 9999, for example
     * "capture_417.jpg". It is unrelated to the stored file name.
     */
    public String getFilename() {
        return "capture_" + Integer.toString(new Random().nextInt(10000))
                + "." + EXTENSION;
    }

    /**
     * Saves first, then opens the file from the same place it was written. Returns null when there
     * is no image or the open fails; the caller must close the stream.
     */
    public InputStream getValueStream() {
        if (mImage == null)
            return null;
        FileInputStream fp = null;
        String fn = saveImageToFile();
        try {
            fp = mLocalStored ? new FileInputStream(UICameraInputElement.SD_CARD_MEDIA_ROOT + '/' + fn)
                    : mContext.openFileInput(fn);
        } catch (FileNotFoundException ex) {
            ex.printStackTrace();
        }
        return fp;
    }

    public long getContentLength() {
        if (mImage == null)
            return 0;
        String fn = saveImageToFile();
        // File.length returns 0 for a file that does not exist.
        File fp = mLocalStored ? new File(UICameraInputElement.SD_CARD_MEDIA_ROOT + '/' + fn)
                : mContext.getFileStreamPath(fn);
        long ret = fp.length();
        Logging.d("CameraInput", "Length: " + Long.toString(ret));
        return ret;
    }

    public void popup() {
        onClick(null);
    }

    /**
     * The request code INTENT_CAMERAINPUT + mID lets the result be routed back to this element. A
     * missing activity is only logged.
     */
    public void onClick(View view) {
        Intent i = new Intent(mContext, CameraCaptureActivity.class);

        try {
            mIntentor.onIntent(i, Screen.INTENT_CAMERAINPUT + mID);
        } catch (ActivityNotFoundException ex) {
            ex.printStackTrace();
        }

    }

    public void setValueByFilename(String imageFile) {
        Logging.d("CameraInput", "Set Value File: " + imageFile);
        Bitmap bmp = null;
        // Cleared before anything else, so an empty or undecodable file leaves it false while the
        // previous bitmap stays in mImage.
        mIsPhotoTaken = false;

        // Must come before the substring below, which would throw on an empty string.
        if (imageFile.equals(""))
            return;
        try {
            InputStream is;
            // A name with no "/" after its first character is opened from app-private storage;
            // anything else is treated as a path. For example, "cameraInputFile7_3.jpg" uses
            // openFileInput and "/sdcard/a.jpg" uses FileInputStream.
            if (imageFile.substring(1).indexOf("/") == -1) {
                is = mContext.openFileInput(imageFile);
            } else {
                is = new FileInputStream(imageFile);
            }
            bmp = BitmapFactory.decodeStream(is);
            is.close();
        } catch (FileNotFoundException ex) {
            ex.printStackTrace();
        } catch (IOException ex) {
            ex.printStackTrace();
        }
        if (bmp != null) {
            mIsPhotoTaken = true;
            mImage = bmp;
            // Marks the new bitmap as unwritten, so the next value read writes it again under the
            // same name.
            mSaved = false;
            
            // The handler is null after dispose, so no refresh is requested then.
            if(mUpdateUIHandler != null)
                mUpdateUIHandler.updateUI(this);
        }
    }

    public void onIntentResult(Intent data) {
        // The capture activity returns the image path in the "imagefile" extra.
        String cameraFile  = data.getStringExtra("imagefile");
        Logging.d("Camera", cameraFile);
        
        setValueByFilename(cameraFile);

        // In popup mode the form is submitted right after the result, whether or not a bitmap was
        // decoded.
        if (mIsPopup) {
            addPopupIndex();
            mForm.mUIForm.submit();
        }
    }

    /**
     * Drops the listeners and references; afterwards, methods that need mContext can no longer be
     * called.
     */
    @Override
    public void dispose() {
        if (mCaptureButton != null) {
            mCaptureButton.setOnClickListener(null);
            mCaptureButton = null;
        }
        
        if (mUIButton != null) {
            mUIButton.setOnClickListener(null);
            mUIButton= null;
        }
        
        mContext = null;
        mUpdateUIHandler = null;
    }

    public static ArrayList<DBProvider.DBObject> getPictures(String prefix) {
        if (prefix == null)
            prefix = "";
        ArrayList<DBProvider.DBObject> dbs = new ArrayList<DBProvider.DBObject>();
        ArrayList<String> names = UICameraInputElement.getFileNames(prefix);
        for (int i = 0; i < names.size(); ++i) {
            DBProvider.DBObject o = new DBProvider.DBObject();
            o.Key = names.get(i);
            o.Value = "file:///"
                    + UICameraInputElement.SD_CARD_MEDIA_ROOT + '/'
                    + names.get(i);
            dbs.add(o);
        }
        return dbs;
    }

    /**
     * Draws numbers until "photo<n>.jpg" does not exist in the folder. When the folder is missing,
     * no check is made and the name is always "photo0.jpg".
     */
    public static String getRandomFileName() {
        int n = 0;
        File f = new File(UICameraInputElement.SD_CARD_MEDIA_ROOT);
        if (f.exists()) {
            do {
                n = Math.abs(RANDOM_GENERATOR.nextInt());
                String fileName = UICameraInputElement.SD_CARD_MEDIA_ROOT
                        + "/photo" + n + "." + UICameraInputElement.EXTENSION;
                File candidate = new File(fileName);
                if (!candidate.exists())
                    break;
            } while (true);
        }
        return "photo" + n + "." + UICameraInputElement.EXTENSION;
    }

    public boolean isLocal() {
        return mLocalStored;
    }

    public String getFileName() {
        if (!mIsPhotoTaken)
            return "";
        return "wf://application/photo/" + mCameraFileName;
    }
}
