package kr.co.PELSALIO.DmpControl;

import android.content.Context;

import java.io.InputStream;

class PELSALIOAdElem {
	static PELSALIOAdElem createAdElem(Context c, InputStream in) throws Exception { return null; }
	int getInterval() { return 0; }
}
