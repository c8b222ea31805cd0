/*
 * Provides a barcode input made of a read-only text box and a Scan button. A tap launches
 * BarcodeCaptureActivity through the intentor with request code INTENT_BARCODE + mID. The scanned
 * code comes back in onIntentResult, is stored in mValue, and reaches the text box through the
 * update handler's onUpdateUI callback. With the popup style nothing is placed in the row, and the
 * form is submitted after a scan. An optional wf_overlay_img image is fetched through
 * RequestManager and handed to the capture activity through its static sBgBitmap.
 */
package wf.rosetta_nomap.ui;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

import java.util.ArrayList;

import wf.rosetta_nomap.app.NavigateObject;
import wf.rosetta_nomap.html.Element;
import wf.rosetta_nomap.html.Utility;
import wf.rosetta_nomap.http.OnResponseListener;
import wf.rosetta_nomap.http.RequestManager;
import wf.rosetta_nomap.http.RequestThread;
import wf.rosetta_nomap.ui.barcode.BarcodeCaptureActivity;
import wf.rosetta_nomap.utils.Logging;

/**
 * Corresponds to a barcode input UI Element. Has a barcode scanner and input
 * box. The scanner can populate the inputbox.
 */

public class UIBarcodeElement extends UIInputElement implements
        OnUpdateUIListener, OnResponseListener {
    private Context mContext;
    protected EditText mTextBox;
    private LinearLayout mContainer;
    private Button mScanButton;
    Button mButton = null;
    private boolean mIsPopup;
    private int mWidth;
    UpdateUIHandler mUIUpdateHandler;
    private OnIntentListener mIntentor;
    private String mValue;
    private Bitmap mOverlayBitmap;

    public UIBarcodeElement(Element element, UIElement parentUiElement,
            String type, int id, OnIntentListener intentor,
            UpdateUIHandler updateUIHandler) {
        super(element, parentUiElement, type, id);
        mUIUpdateHandler = updateUIHandler;
        mIntentor = intentor;
    }

    @Override
    public void preConstructUI(Context screenContext, int rowWidth) {
        super.preConstructUI(screenContext, rowWidth);

        mValue = "";
        mContext = screenContext;
        mContainer = new LinearLayout(mContext);
        this.mWidth = rowWidth;
        mScanButton = new Button(mContext);
        mScanButton.setText("Scan");
        mIsPopup = hasStyle("popup");
        mScanButton.setOnClickListener(this);
        Logging.d("b", "Update UI");

        mScanButton.setLayoutParams(new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT));

        // Reserves the button's measured width plus 10 px and gives the container the rest of the
        // row. For example, a 480 row with a 90 button gives a 380-wide container.
        int buttonWidth = getWidth(mScanButton, mWidth) + 10;
        mContainer.setLayoutParams(new LinearLayout.LayoutParams(mWidth
                - buttonWidth, LinearLayout.LayoutParams.MATCH_PARENT));

        Logging.d("barcode",
                "width" + Integer.toString(mWidth) + " "
                        + Integer.toString(buttonWidth));

        if (mUIUpdateHandler != null) {
            mUIUpdateHandler.updateUI(this);
        }
    }

    @Override
    public int constructUIBeforeChildren(ViewGroup currentContainer,
            ArrayList<View> rowViews, Context screenContext, int rowWidth,
            int widthLeft) {
        int result = widthLeft;
        Logging.d("b", "before children");

        // Popup inputs place neither the container nor the button in the row.
        if (!mIsPopup) {
            result = Screen.addViewToContainer(currentContainer, rowViews,
                    mContainer, mContainer.getWidth(), rowWidth, result);
            result = Screen.addViewToContainer(currentContainer, rowViews,
                    mScanButton, mScanButton.getWidth(), rowWidth, result);
        }

        result = super.constructUIBeforeChildren(currentContainer, rowViews,
                screenContext, rowWidth, result);
        return result;
    }

    /**
     * The value must be a String; any other type fails the cast.
     */
    public void setValue(Object value) {
        mValue = (String) value;
        if (mUIUpdateHandler != null) {
            mUIUpdateHandler.updateUI(this);
        }
    }

    /**
     * The text box is created once and disabled, so its text changes only through mValue. Popup
     * inputs register with the form's popup list, and the row layout is then updated to fit the
     * new view.
     */
    synchronized public void onUpdateUI() {
        if (mTextBox == null) {
            mTextBox = new EditText(mContext);
            mTextBox.setEnabled(false);
            mTextBox.setLayoutParams(new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.MATCH_PARENT));
            if (mIsPopup) {
                mForm.mUIForm.mPopupInputList.add(this);
            }

            mContainer.addView(mTextBox);
            UITableCellElement.updateRowLayout(this);
        }

        mTextBox.setText(mValue);
    }

    /**
     * The view argument is unused, so popup() can call this with null. The overlay fetch runs only
     * when a URL exists and no bitmap is held yet.
     */
    public void onClick(View v) {
        String url = getOverlayImageUrl();

        startBarcodeActivity();

        if (url != null && mOverlayBitmap == null) {
            getOverlayImg(url, mElement.mDocument.mUUID);
        }

        if (mOverlayBitmap != null) {
            BarcodeCaptureActivity.sBgBitmap = mOverlayBitmap;
        }
    }

    private void startBarcodeActivity() {
        Intent intent = new Intent(Intent.ACTION_MAIN);
        intent.setClass(mContext, BarcodeCaptureActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        intent.putExtra("extra_ok_button_text",
                mElement.getAttribute("wf_ok_button_text", "OK"));
        // The request code combines the barcode intent base with this input's id, which identifies
        // the input that the result belongs to.
        mIntentor.onIntent(intent, Screen.INTENT_BARCODE + mID);
    }

    public void getOverlayImg(String uri, int uuid) {
        Uri u = Uri.parse(uri);
        NavigateObject navObj = new NavigateObject(0, 0, uuid, null, null);

        RequestManager.getImage(u, null, uuid, 0, navObj, this);
    }

    /**
     * Missing extras or a missing "barcode" extra give an empty value, and only a code that was
     * actually read adds a popup index.
     */
    public void onIntentResult(Intent intent) {
        String v = null;
        Bundle bundle = intent.getExtras();

        if (bundle != null) {
            v = intent.getExtras().getString("barcode");
        }

        if (v == null) {
            v = "";
            Logging.d("v", "no bar code");
        } else {
            if (mIsPopup) {
                addPopupIndex();
            }
        }

        mValue = v;

        if (mUIUpdateHandler != null) {
            mUIUpdateHandler.updateUI(this);
        }

        // v is never null here, so a popup form submits even when no code was read.
        if (mIsPopup && v != null) {
            mForm.mUIForm.submit();
        }
    }

    public String getValue() {
        return mValue;
    }

    public void popup() {
        onClick(null);
    }

    /**
     * Recycles the overlay bitmap only if it is not already recycled, then drops it before the
     * base dispose.
     */
    public void dispose() {
        if (mOverlayBitmap != null) {
            if (!mOverlayBitmap.isRecycled()) {
                mOverlayBitmap.recycle();
            }
            mOverlayBitmap = null;
        }
        super.dispose();
    }

    /**
     * Returns null when getAttribute gives null for wf_overlay_img; otherwise the value is
     * resolved against the document's base URI.
     */
    private String getOverlayImageUrl() {
        String imgUrl = null;
        String imgSrc = mElement.getAttribute("wf_overlay_img");

        if (imgSrc != null) {
            imgUrl = Utility.buildRelativeUrl(mElement.mDocument.mBaseUri,
                    imgSrc).toString();
        }

        return imgUrl;
    }

    /**
     * Clears the capture activity's overlay, so it shows no background image after a failed fetch.
     */
    public void onRequestFailed(Uri uri, String message, Object obj) {
        mOverlayBitmap = null;
        BarcodeCaptureActivity.sBgBitmap = mOverlayBitmap;
    }

    /**
     * The fetched bitmap goes straight to the capture activity's static field; a null resource
     * leaves that field unchanged.
     */
    public void onRequestSuccess(Uri uri, Object resource, Object obj) {
        RequestThread.BitmapResource bitmapRes = (RequestThread.BitmapResource) resource;

        if (bitmapRes != null) {
            BarcodeCaptureActivity.sBgBitmap = bitmapRes.mBitmap;
        }
    }
}
