/*
 * An Animation whose applyTransformation builds each frame's matrix with a graphics Camera. At
 * interpolated time t it places the view at depth fromDepth + (toDepth − fromDepth)·t and turns it
 * by fromDegrees + (toDegrees − fromDegrees)·t about the Y axis. For example, 0 to 90 degrees
 * gives 45 at t = 0.5.
 */
package com.qualaza.dongwu.utils;

import android.graphics.Camera;
import android.graphics.Matrix;
import android.view.animation.Animation;
import android.view.animation.Transformation;

/**
 * 3D翻转动画: turns the view about the vertical axis through (centerX, centerY) from fromDegrees
 * to toDegrees, while its depth moves from fromDepth to toDepth (0: in the screen plane).
 */
public class Rotate3d extends Animation {
	private final float mFromDegrees;
	private final float mToDegrees;
	private final float mFromDepth;
	private final float mToDepth;
	private final float mCenterX;
	private final float mCenterY;
	private Camera mCamera;

	public Rotate3d(float fromDegrees, float toDegrees, float fromDepth, float toDepth, float centerX,
			float centerY) {
		mFromDegrees = fromDegrees;
		mToDegrees = toDegrees;
		mFromDepth = fromDepth;
		mToDepth = toDepth;
		mCenterX = centerX;
		mCenterY = centerY;
	}

	@Override
	public void initialize(int width, int height, int parentWidth, int parentHeight) {
		super.initialize(width, height, parentWidth, parentHeight);
		// The Camera is made in initialize, which runs before the first frame is applied.
		mCamera = new Camera();
	}

	@Override
	protected void applyTransformation(float interpolatedTime, Transformation t) {
		Matrix matrix = t.getMatrix();
		mCamera.save();
		// Camera state is saved before and restored after each frame, so the translation and
		// rotation do not build up from frame to frame.
		mCamera.translate(0, 0, mFromDepth + (mToDepth - mFromDepth) * interpolatedTime);
		mCamera.rotateY(mFromDegrees + (mToDegrees - mFromDegrees) * interpolatedTime);
		mCamera.getMatrix(matrix);
		mCamera.restore();
		// The camera turns about the origin, so the view is first shifted to put (centerX,
		// centerY) at the origin and then shifted back, which makes it turn about that point.
		matrix.preTranslate(-mCenterX, -mCenterY);
		matrix.postTranslate(mCenterX, mCenterY);
	}
}
