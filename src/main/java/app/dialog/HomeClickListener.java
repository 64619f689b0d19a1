package app.dialog;

import android.view.View;

import com.calvaria.ybmecc.MainActivity;

/**
 * Navigation bar home: closes the pop-up windows and shows the home page (uiHandler message 4).
 */
public class HomeClickListener implements View.OnClickListener {
	public final MainActivity activity;

	public HomeClickListener(MainActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onClick(View view) {
		MainActivity.closeExtraWebViews(activity);
		// Sent through the uiHandler, so the home page loads on a later pass of the main looper.
		activity.sendUiMessage(4, null);
	}
}
