package wf.rosetta_nomap.hardware;

import android.content.Context;
import android.hardware.Camera;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import java.util.List;

import wf.rosetta_nomap.backwardcompatible.CameraParameters20;
import wf.rosetta_nomap.ui.Screen;
import wf.rosetta_nomap.utils.Logging;

/**
 * Owns the camera for the life of the surface. It is opened in surfaceCreated, sized and started
 * in surfaceChanged, and released in surfaceDestroyed.
 */
public class Preview extends SurfaceView implements SurfaceHolder.Callback {
  SurfaceHolder mHolder;
  public Camera mCamera;

  public Preview(Context context) {
      super(context);

      // Install a SurfaceHolder.Callback so we get notified when the
      // underlying surface is created and destroyed.
      mHolder = getHolder();
      mHolder.addCallback(this);
      // Camera preview surfaces need push buffers on older platform versions. Newer versions set
      // this type automatically.
      mHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
  }

  public void surfaceCreated(SurfaceHolder holder) {
      // The Surface has been created, acquire the camera and tell it where
      // to draw.
      mCamera = Camera.open();

      Camera.Parameters parameters = mCamera.getParameters();
      
      int position = 0;
      int distance = 0;
      int distanceTemp = 0;
      List<Camera.Size> supportedPictureSizes = CameraParameters20.getSupportedPictureSizes(parameters);
      // A null list means the sizes could not be queried, so a fixed 320x480 picture size is used.
      if (supportedPictureSizes == null) {
    	  parameters.setPictureSize(320, 480);
      }
      else {
    	  // pick the picture size whose width is closest to the screen height
    	  distance = Screen.cHeight - supportedPictureSizes.get(0).width;
    	  if (distance < 0) distance = Math.abs(distance);
          for (int x = supportedPictureSizes.size() - 1; x >= 1; x--) {
      		distanceTemp = Screen.cHeight - supportedPictureSizes.get(x).width;
      		if(distanceTemp < 0) distanceTemp = Math.abs(distanceTemp);
      		if(distanceTemp < distance){
        	  position = x;
        	  distance = distanceTemp;
          }
      }
      	Logging.d("Camera", "Picture size: " + Integer.toString(supportedPictureSizes.get(position).width));
    	parameters.setPictureSize(supportedPictureSizes.get(position).width, supportedPictureSizes.get(position).height);
    }
    mCamera.setParameters(parameters);

      try {
          mCamera.setPreviewDisplay(holder);
      } catch (Exception exception) {
          exception.printStackTrace();
      }
  }

  public void surfaceDestroyed(SurfaceHolder holder) {
	  
      // Surface will be destroyed when we return, so stop the preview.
      // Because the CameraDevice object is not a shared resource, it's very
      // important to release it when the activity is paused.
      stopPreview();
  }

  /**
   * After the first call mCamera is null, so repeated calls do nothing.
   */
  public void stopPreview() {
	  if (mCamera != null) {
	      mCamera.stopPreview();


	      mCamera.release();
	      mCamera = null;

	  }
  }
  
  /**
   * Expects surfaceCreated to have opened the camera first. The preview size is the one whose
   * width is closest to the surface width w. Example: w=480, widths 640, 352, 480 give distances
   * 160, 128, 0, so index 2 is chosen.
   */
  public void surfaceChanged(SurfaceHolder holder, int format, int w, int h) {
      // Now that the size is known, set up the camera parameters and begin
      // the preview.
      Camera.Parameters parameters = mCamera.getParameters();

      int position = 0;
      int distance = 0;
      int distanceTemp = 0;
      List<Camera.Size> supportedPreviewSizes = CameraParameters20.getSupportedPreviewSizes(parameters);
      if (supportedPreviewSizes == null) {
          parameters.setPreviewSize(w, h);
      }
      else {
      	// pick the preview size whose width is closest to the surface width
      	distance = w - supportedPreviewSizes.get(0).width;
      	if (distance < 0) distance = Math.abs(distance);
          for (int x = supportedPreviewSizes.size() - 1; x >= 1; x--) {
      		distanceTemp = w - supportedPreviewSizes.get(x).width;
      		if(distanceTemp < 0) distanceTemp = Math.abs(distanceTemp);
      		if(distanceTemp < distance){
          	  position = x;
          	  distance = distanceTemp;
            }
      }
          	parameters.setPreviewSize(supportedPreviewSizes.get(position).width, supportedPreviewSizes.get(position).height);      	
      }

      mCamera.setParameters(parameters);
      // Started only after setParameters, so the preview runs at the chosen size.
      mCamera.startPreview();
  }
  
}
