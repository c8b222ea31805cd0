/*
 * A full-screen camera activity that returns one JPEG to its caller. The screen is locked to
 * landscape while the accelerometer decides whether the shot counts as portrait. A tap, the camera
 * key or the d-pad centre calls takePicture once, and onShutter plays a sound. onPictureTaken
 * rotates the image by 90 degrees when portrait was detected, saves it to a private file and
 * finishes with RESULT_OK and the file name under "imagefile".
 */
package wf.rosetta_nomap.hardware;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.hardware.Camera;
import android.hardware.SensorListener;
import android.hardware.SensorManager;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.Window;

import java.io.ByteArrayOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;

import wf.rosetta_nomap.constants.UI;

public class CameraCaptureActivity extends Activity
implements Camera.ShutterCallback, Camera.PictureCallback, SensorListener
{
	private Preview mPreview;
	private SensorManager mSensorManager;
	
	public static int ORIENTATION_PORTRAIT = 0;
	public static int ORIENTATION_LANDSCAPE = 1;
	
	/**
	 * Starts as portrait, is updated only by onSensorChanged and is read once when the picture
	 * arrives.
	 */
	private int mCurrentOrientation = ORIENTATION_PORTRAIT;
	/**
	 * Set on the first capture and never cleared, so later touches and keys cannot start a second
	 * capture before the activity finishes.
	 */
	private boolean mIsTaking = false;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		
		mPreview = new Preview(this);
		setContentView(mPreview);
		
		this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
		
		mSensorManager = (SensorManager) this.getSystemService(Context.SENSOR_SERVICE);
		mSensorManager.registerListener(this, SensorManager.SENSOR_ACCELEROMETER);
	}
	
	@Override
	protected void onRestart()
	{
		super.onRestart();
		mSensorManager.registerListener(this, SensorManager.SENSOR_ACCELEROMETER);
	}
	
	@Override
	protected void onStop()
	{
		// Left with home or finishing: the accelerometer is not read again until onRestart.
		mSensorManager.unregisterListener(this, SensorManager.SENSOR_ACCELEROMETER);
		super.onStop();
	}
	
	public void onAccuracyChanged(int sensor, int accuracy)
	{
	}
	
	public void onSensorChanged(int sensor, float[] values)
	{
		/*
		 *	Values[0]: Acceleration minus Gx on the x-axis
		 *	Values[1]: Acceleration minus Gy on the y-axis
		 *	Values[2]: Acceleration minus Gz on the z-axis
		 *	NOTE: Gx, Gy, and Gz are the force of gravity on each axis
		 */
		float yForce = values[1];
		// The bounds form a band: the state moves to landscape when the y-force passes ±8 and back
		// to portrait only within ±2, so a reading such as 5 keeps whatever state is current
		// instead of toggling it.
		if(mCurrentOrientation == ORIENTATION_PORTRAIT)
		{
			if(yForce < -8 || yForce > 8)
			{
				mCurrentOrientation = ORIENTATION_LANDSCAPE;
			}
		}
		else
		{
			if(yForce >= -2 && yForce <= 2)
			{
				mCurrentOrientation = ORIENTATION_PORTRAIT;
			}

		}
	}
	
	public boolean onTouchEvent(MotionEvent event)
	{
		if(event.getAction() == MotionEvent.ACTION_UP)
		{
			if(!mIsTaking)
			{
				mPreview.mCamera.takePicture(this, null, this);
				mIsTaking = true;
			}
		}
		// Every touch is consumed.
		return true;
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		
		//the camera button or d-pad center takes the picture
		if(!mIsTaking && (keyCode == KeyEvent.KEYCODE_DPAD_CENTER || keyCode == KeyEvent.KEYCODE_CAMERA))
		{
			mPreview.mCamera.takePicture(this, null, this);
			mIsTaking = true;
			return true;
		}
		else if(keyCode == KeyEvent.KEYCODE_BACK)
		{
			// Back stops the preview and sensor updates, then falls through to the default back
			// handling.
			mPreview.stopPreview();
			mSensorManager.unregisterListener(this, SensorManager.SENSOR_ACCELEROMETER);
			
		}
		return super.onKeyDown(keyCode, event);
	}
	
	public void onShutter()
	{
		// Each shutter creates a fresh player that releases itself when the sound completes.
		MediaPlayer mp = MediaPlayer.create(this, UI.ShutterResId);
		mp.setOnCompletionListener(new MediaPlayer.OnCompletionListener()
		{
			public void onCompletion(MediaPlayer player)
			{
				player.release();
			}
		});
		mp.start();
	}
	
	public void onPictureTaken(byte[] data, Camera camera)
	{	
		mPreview.stopPreview();
		mSensorManager.unregisterListener(this, SensorManager.SENSOR_ACCELEROMETER);
		
		if(mCurrentOrientation == ORIENTATION_PORTRAIT) //need rotate 90 degrees
		{
			// Decodes, rotates and re-encodes as JPEG at quality 100; the output buffer starts at
			// the original data length.
			Bitmap bm = BitmapFactory.decodeByteArray(data, 0, data.length);
			Matrix matrix = new Matrix();
			matrix.postRotate(90);
			Bitmap rotatedBm = Bitmap.createBitmap(bm, 0, 0, bm.getWidth(), bm.getHeight(), matrix, true);
			
			ByteArrayOutputStream outputStream = new ByteArrayOutputStream(data.length);
			rotatedBm.compress(Bitmap.CompressFormat.JPEG, 100, outputStream);
			data = outputStream.toByteArray();
			
			try
			{
				outputStream.close();
			}
			catch (IOException e)
			{
				e.printStackTrace();
			}
		}
		
		// Saved privately under a fixed name, so each capture overwrites the last; the caller gets
		// only this name, and RESULT_OK is returned even if the write failed.
		String cameraFile = "camera.jpg";
		try
		{
			FileOutputStream fp = openFileOutput(cameraFile, Context.MODE_PRIVATE);
			
			fp.write(data);
			fp.close();
		}
		catch (IOException ex)
		{
			ex.printStackTrace();
		}
		
		Intent i = new Intent();
		i.putExtra("imagefile", cameraFile);
		
		this.setResult(RESULT_OK, i);
		finish();
	}
}
