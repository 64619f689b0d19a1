/*
 * Keeps the configured capture session on the activity and starts its shared request builder
 * repeating on it. Access errors and configuration failures are only logged, and in that case no
 * request repeats.
 */
package app.dialog;

import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCaptureSession;

import com.calvaria.ybmecc.MainActivity;

/**
 * The camera's capture session: once configured it repeats the preview and recording request.
 */
public class CameraSessionCallback extends CameraCaptureSession.StateCallback {
	public final MainActivity activity;

	public CameraSessionCallback(MainActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onConfigured(CameraCaptureSession session) {
		// Stored first, so the activity holds the session even when setRepeatingRequest throws.
		activity.captureSession = session;
		try {
			session.setRepeatingRequest(activity.captureRequestBuilder.build(), null, null);
		} catch (CameraAccessException e) {
			MainActivity.logDebug(e);
		}
	}

	@Override
	public void onConfigureFailed(CameraCaptureSession session) {
		MainActivity.logDebug("camera session configuration failed");
	}
}
