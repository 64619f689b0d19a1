package app.dialog;

import android.view.View;

import com.calvaria.ybmecc.MainActivity;

/**
 * Navigation bar badge: closes the pop-up windows and loads the badge page in the main window.
 */
public class BadgeClickListener implements View.OnClickListener {
	public final MainActivity activity;

	public BadgeClickListener(MainActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onClick(View view) {
		// Pop-ups close first, so the badge page shows in the main window rather than behind them.
		MainActivity.closeExtraWebViews(activity);
		activity.mainWebView.loadUrl("https://www.study-site.example/learning/badge");
	}
}
