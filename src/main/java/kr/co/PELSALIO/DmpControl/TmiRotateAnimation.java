package kr.co.PELSALIO.DmpControl;

import android.view.animation.Animation;

class TmiRotateAnimation extends Animation {
	TmiRotateAnimation(float fromDegrees, float toDegrees, float centerX, float centerY, float depthZ, boolean reverse) {
	}
}
