/*
 * Stand-in for the Adlantis ad network's banner view (jp.Adlantis.Android), which no registry
 * serves: a plain view that keeps the publisher id and shows a placeholder in place of an ad.
 */
package jp.Adlantis.Android;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.widget.TextView;

public class AdlantisView extends TextView {
	private String mPublisherId;

	public AdlantisView(Context context) {
		super(context);
		setText("Ad");
		setGravity(Gravity.CENTER);
		setTextColor(Color.WHITE);
		setBackgroundColor(Color.DKGRAY);
	}

	public void setPublisherID(String id) {
		mPublisherId = id;
	}

	public String getPublisherID() {
		return mPublisherId;
	}
}
