package kr.co.PELSALIO.DmpControl;

import android.content.Context;
import android.graphics.Color;
import android.widget.RelativeLayout;

class PELSALIOAdContainer extends RelativeLayout {
	static final int DEFAULT_TEXT_COLOR = Color.WHITE;
	static final int DEFAULT_BACKGROUND_COLOR = Color.BLACK;
	private PELSALIOAdElem mAdElem;

	PELSALIOAdContainer(PELSALIOAdElem ad, Context c) {
		super(c);
		mAdElem = ad;
	}

	PELSALIOAdElem getAdElem() { return mAdElem; }
	void setTextColor(int c) { }
}
