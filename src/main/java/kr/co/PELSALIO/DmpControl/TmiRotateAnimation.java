/*
 * Animation that, on every frame, interpolates an angle between the two degree values, asks a
 * Camera for the matching Y-axis rotation and Z translation, and writes the result into the
 * frame's Transformation matrix. One Camera is reused across frames, so each frame brackets its
 * changes with save and restore.
 */
package kr.co.PELSALIO.DmpControl;

import android.graphics.Camera;
import android.graphics.Matrix;
import android.view.animation.Animation;
import android.view.animation.Transformation;

/**
 * 3-D flip about the Y axis through (centerX, centerY), moving the view depthZ away from the viewer.
 */
class TmiRotateAnimation extends Animation {
	private final float mFromDegrees;
	private final float mToDegrees;
	private final float mCenterX;
	private final float mCenterY;
	private final float mDepthZ;
	private final boolean mReverse;
	/**
	 * One per animation, and reset to identity at the end of every frame by restore.
	 */
	private final Camera mCamera = new Camera();

	/**
	 * @param reverse true moves the view away as time goes on, false brings it back
	 */
	TmiRotateAnimation(float fromDegrees, float toDegrees, float centerX, float centerY, float depthZ, boolean reverse) {
		mFromDegrees = fromDegrees;
		mToDegrees = toDegrees;
		mCenterX = centerX;
		mCenterY = centerY;
		mDepthZ = depthZ;
		mReverse = reverse;
	}

	@Override
	protected void applyTransformation(float interpolatedTime, Transformation t) {
		// For example, from 0 to 90 degrees at interpolatedTime 0.5 gives 45.
		float degrees = mFromDegrees + (mToDegrees - mFromDegrees) * interpolatedTime;
		Matrix matrix = t.getMatrix();

		mCamera.save();
		// With depthZ 300 at time 0.25, reverse gives a depth of 75 and forward gives 225, so
		// forward starts deep and ends flat.
		if (mReverse)
			mCamera.translate(0.0f, 0.0f, mDepthZ * interpolatedTime);
		else
			mCamera.translate(0.0f, 0.0f, mDepthZ * (1.0f - interpolatedTime));
		mCamera.rotateY(degrees);
		// Copies the camera's current transform into the frame's matrix.
		mCamera.getMatrix(matrix);
		// Undoes this frame's translate and rotate so the next frame starts from identity.
		mCamera.restore();

		// rotate about the centre instead of the top left corner
		matrix.preTranslate(-mCenterX, -mCenterY);
		// preTranslate acts before the camera transform and postTranslate after it, so the point
		// (centerX, centerY) keeps its place while everything turns around it.
		matrix.postTranslate(mCenterX, mCenterY);
	}
}
