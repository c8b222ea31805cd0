/*
 * onCreate stacks three views in a FrameLayout: a ScanPreview, an ImageView for the overlay
 * bitmap, and the OK button at the bottom. Once the camera surface has its size, ScanPreview
 * records the preview frame size and makes the activity the frame callback. Each frame refreshes
 * the overlay and is passed to decode. The first frame that decodes stops the preview, detaches
 * the callback and finishes with the code.
 */
package wf.rosetta_nomap.ui.barcode;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.hardware.Camera;
import android.os.Bundle;
import android.view.Gravity;
import android.view.SurfaceHolder;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.NotFoundException;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.common.HybridBinarizer;

import wf.rosetta_nomap.hardware.Preview;

/**
 * Shows the camera preview with sBgBitmap drawn over it and an OK button, and reads barcodes from
 * the preview frames. The first code read is returned as the String extra "barcode" with
 * RESULT_OK. OK and back both finish with RESULT_CANCELED, since a result without a code would
 * make a popup barcode input open the scanner again.
 */
public class BarcodeCaptureActivity extends Activity
implements Camera.PreviewCallback
{
	/**
	 * Drawn over the preview; null shows nothing. It may be set after the activity has started,
	 * so it is checked again on every preview frame.
	 */
	public static Bitmap sBgBitmap;

	private ScanPreview mPreview;
	private ImageView mOverlay;
	private Bitmap mOverlayBitmap;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		// Must come before setContentView, as the platform requires for window features.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		// Landscape, as in CameraCaptureActivity, so the preview is not shown turned.
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);

		FrameLayout container = new FrameLayout(this);

		mPreview = new ScanPreview(this);
		container.addView(mPreview, new FrameLayout.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

		mOverlay = new ImageView(this);
		mOverlay.setScaleType(ImageView.ScaleType.FIT_XY);
		container.addView(mOverlay, new FrameLayout.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		// Shows a bitmap that was already set before the start; later changes are picked up frame
		// by frame.
		showOverlay();

		String okText = getIntent().getStringExtra("extra_ok_button_text");
		// Without an "extra_ok_button_text" extra the button reads "OK".
		if (okText == null)
		{
			okText = "OK";
		}
		Button okButton = new Button(this);
		okButton.setText(okText);
		okButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v)
			{
				setResult(RESULT_CANCELED);
				finish();
			}
		});
		container.addView(okButton, new FrameLayout.LayoutParams(
				ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT,
				Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL));

		setContentView(container);
	}

	/**
	 * Runs on the main thread, where the camera was opened. After a code is read the camera is
	 * released, so no further frames arrive.
	 */
	public void onPreviewFrame(byte[] data, Camera camera)
	{
		showOverlay();

		// The frame size comes from the camera's preview size, not the view size, because decode
		// needs the buffer's own dimensions. The callback is set only after those fields are
		// filled.
		String text = decode(data, mPreview.mFrameWidth, mPreview.mFrameHeight);
		if (text != null)
		{
			mPreview.stopPreview();

			Intent i = new Intent();
			i.putExtra("barcode", text);
			setResult(RESULT_OK, i);
			finish();
		}
	}

	/**
	 * Shows sBgBitmap if it changed since the last call. A recycled bitmap is treated as null.
	 */
	private void showOverlay()
	{
		Bitmap bitmap = sBgBitmap;
		if (bitmap != null && bitmap.isRecycled())
		{
			bitmap = null;
		}
		if (bitmap != mOverlayBitmap)
		{
			mOverlayBitmap = bitmap;
			mOverlay.setImageBitmap(bitmap);
		}
	}

	/**
	 * Reads a barcode from a whole NV21 (or other Y-first planar) frame of width x height pixels.
	 * Returns its text, or null when no code is found.
	 */
	public static String decode(byte[] data, int width, int height)
	{
		// Uses the whole frame as the crop (left 0, top 0, full width and height) without
		// mirroring. For a 640x480 frame only the first 307200 bytes, the luminance plane, are
		// read.
		PlanarYUVLuminanceSource source = new PlanarYUVLuminanceSource(data, width, height, 0, 0,
				width, height, false);
		BinaryBitmap bitmap = new BinaryBitmap(new HybridBinarizer(source));
		try
		{
			// MultiFormatReader tries every format it supports. A frame with no code throws
			// NotFoundException, and the activity simply waits for the next frame.
			return new MultiFormatReader().decode(bitmap).getText();
		}
		catch (NotFoundException e)
		{
			return null;
		}
	}

	/**
	 * Preview, which opens, sizes and releases the camera, with this activity added as the
	 * receiver of the preview frames once the preview has started.
	 */
	private class ScanPreview extends Preview
	{
		/**
		 * Preview frame size in pixels, set in surfaceChanged before the frame callback is
		 * attached.
		 */
		int mFrameWidth;
		int mFrameHeight;

		ScanPreview(Context context)
		{
			super(context);
		}

		@Override
		public void surfaceChanged(SurfaceHolder holder, int format, int w, int h)
		{
			super.surfaceChanged(holder, format, w, h);

			// The preview size may differ from the surface size w x h, so it is read from the
			// camera parameters.
			Camera.Size size = mCamera.getParameters().getPreviewSize();
			mFrameWidth = size.width;
			mFrameHeight = size.height;
			mCamera.setPreviewCallback(BarcodeCaptureActivity.this);
		}

		/**
		 * The frame callback is removed before Preview releases the camera.
		 */
		@Override
		public void stopPreview()
		{
			// Clears the callback only when a camera is held; super.stopPreview runs either way.
			if (mCamera != null)
			{
				mCamera.setPreviewCallback(null);
			}
			super.stopPreview();
		}
	}
}
