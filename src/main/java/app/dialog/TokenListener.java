package app.dialog;

import com.calvaria.ybmecc.MainActivity;
import com.calvaria.ybmecc.SplashActivity;
import com.google.android.gms.tasks.OnSuccessListener;

/**
 * Hands the push token to the page bridge, which returns it from sendToken.
 */
public class TokenListener implements OnSuccessListener<String> {
	public final SplashActivity activity;

	public TokenListener(SplashActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onSuccess(String token) {
		// Kept in a static field, so it outlives this activity and reaches MainActivity's bridge.
		MainActivity.token = token;
	}
}
