/*
 * Follows the camera view's surface. When the surface appears, it picks a camera id, stores the
 * first SurfaceTexture output size in activity.previewSize and opens the device asynchronously.
 * The open callback stores the device on the activity and calls MainActivity.restartCameraPreview.
 * Disconnects and errors close the device, and a destroyed surface closes the stored one.
 */
package app.dialog;

import android.content.Context;
import android.graphics.SurfaceTexture;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraDevice;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.params.StreamConfigurationMap;
import android.view.TextureView;

import com.calvaria.ybmecc.MainActivity;

/**
 * Opens the front camera (the first one where there is none) once the camera view's surface is
 * available, and closes it when the surface goes.
 */
public class CameraSurfaceListener implements TextureView.SurfaceTextureListener {
	public final MainActivity activity;

	public CameraSurfaceListener(MainActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height) {
		CameraManager manager = (CameraManager) activity.getSystemService(Context.CAMERA_SERVICE);
		try {
			String[] cameraIds = manager.getCameraIdList();
			// Defaults to the first id, so a device with no front lens still gets a camera; an
			// empty id list makes this index throw.
			String cameraId = cameraIds[0];
			for (String id : cameraIds) {
				Integer facing = manager.getCameraCharacteristics(id).get(CameraCharacteristics.LENS_FACING);
				// LENS_FACING may be absent, so the null check keeps the unboxing comparison from
				// throwing.
				if (facing != null && facing == CameraCharacteristics.LENS_FACING_FRONT) {
					cameraId = id;
					break;
				}
			}
			StreamConfigurationMap map = manager.getCameraCharacteristics(cameraId)
					.get(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP);
			// Takes the first listed size, not one fitted to the surface's width and height.
			activity.previewSize = map.getOutputSizes(SurfaceTexture.class)[0];
			manager.openCamera(cameraId, new CameraDevice.StateCallback() {
				@Override
				public void onOpened(CameraDevice camera) {
					activity.cameraDevice = camera;
					MainActivity.restartCameraPreview(activity);
				}

				@Override
				public void onDisconnected(CameraDevice camera) {
					camera.close();
				}

				@Override
				public void onError(CameraDevice camera, int error) {
					camera.close();
				}
			}, null);
		} catch (CameraAccessException e) {
			MainActivity.logDebug(e);
		}
	}

	@Override
	public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {
	}

	@Override
	public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
		if (activity.cameraDevice != null) {
			activity.cameraDevice.close();
		}
		// Returning true tells TextureView it may release the surface now.
		return true;
	}

	@Override
	public void onSurfaceTextureUpdated(SurfaceTexture surface) {
	}
}
