/*
 * Builds the view for one parsed ad. The constructor downloads the banner synchronously, shows it
 * at full size and, on click, opens the ad's URL in whatever activity handles it. If the image
 * can't be fetched, the container is left empty and error 6 is recorded in the shared
 * AdStateManage instead of throwing, so the caller must check that state after construction.
 */
package kr.co.PELSALIO.DmpControl;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * View of one ad: the banner image, opening the ad's URL when clicked.
 * Built on the request thread; PELSALIOAdView adds it to the window on the UI thread.
 */
class PELSALIOAdContainer extends RelativeLayout {
	static final int DEFAULT_TEXT_COLOR = Color.WHITE;
	static final int DEFAULT_BACKGROUND_COLOR = Color.BLACK;
	private PELSALIOAdElem mAdElem;
	private int mTextColor = DEFAULT_TEXT_COLOR;

	PELSALIOAdContainer(PELSALIOAdElem ad, Context c) {
		super(c);
		mAdElem = ad;

		// Network I/O inside the constructor: it blocks while connecting and reading, and each
		// wait is bounded at 10 seconds by fetchBanner.
		Bitmap banner = fetchBanner(ad.getBanner());
		if (banner == null) {
			// 6: the banner image could not be fetched or decoded, PELSALIOAdView drops the ad
			AdStateManage.getInstance().setError(6);
			// Returns with no child and no click listener, so the container stays blank and does
			// nothing when clicked.
			return;
		}
		ImageView image = new ImageView(c);
		image.setImageBitmap(banner);
		// Fills the whole container with the image.
		addView(image, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));

		setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// The URL is read from mAdElem at click time, not when the container is built.
				Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(mAdElem.getUrl()));
				// The view's context may not be an Activity, and starting an activity from a
				// non-Activity context without NEW_TASK throws.
				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				try {
					getContext().startActivity(intent);
				} catch (ActivityNotFoundException e) {
					e.printStackTrace();
				}
			}
		});
	}

	/**
	 * Downloads the banner image
	 * @param url image URL
	 * @return the image, or null when it can't be fetched or decoded
	 */
	private static Bitmap fetchBanner(String url) {
		HttpURLConnection conn = null;
		try {
			conn = (HttpURLConnection) new URL(url).openConnection();
			conn.setConnectTimeout(10000); // as in the ad request, a server that never answers ends the fetch
			conn.setReadTimeout(10000);
			// For HttpURLConnection, an error status such as 404 makes getInputStream throw, which
			// leads to the null return below.
			InputStream in = conn.getInputStream();
			try {
				// decodeStream returns null for data it can't decode, and the constructor treats
				// that like a failed fetch.
				return BitmapFactory.decodeStream(in);
			} finally {
				in.close();
			}
		} catch (Exception e) {
			if (PhoneManager.RemainLog()) {
				Log.d("PELSALIO", String.format("banner fetch failed:%s", e));
			}
			return null;
		} finally {
			// Runs on both the success and the failure path, after the inner finally has closed
			// the stream.
			if (conn != null)
				conn.disconnect();
		}
	}

	PELSALIOAdElem getAdElem() { return mAdElem; }

	/**
	 * Text colour; the banner is an image, so the container shows no text
	 */
	void setTextColor(int c) { mTextColor = c; }
}
