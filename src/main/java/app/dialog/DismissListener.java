package app.dialog;

import android.content.DialogInterface;

import androidx.core.app.ActivityCompat;

import com.calvaria.ybmecc.SplashActivity;

/**
 * Once the permission guide is dismissed, asks the system for the splash's permissions; the answer
 * comes back to SplashActivity.onRequestPermissionsResult.
 */
public class DismissListener implements DialogInterface.OnDismissListener {
	public final SplashActivity activity;

	public DismissListener(SplashActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onDismiss(DialogInterface dialog) {
		// Request code 0; the system's permission ask starts only after the guide has gone,
		// whatever dismissed it.
		ActivityCompat.requestPermissions(activity, activity.permissions, 0);
	}
}
