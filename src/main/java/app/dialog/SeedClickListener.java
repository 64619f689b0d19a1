package app.dialog;

import android.view.View;

import com.calvaria.ybmecc.MainActivity;

/**
 * Navigation bar seed: closes the pop-up windows and loads the seed page in the main window.
 */
public class SeedClickListener implements View.OnClickListener {
	public final MainActivity activity;

	public SeedClickListener(MainActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onClick(View view) {
		// Pop-ups close first, so the seed page shows in the main window rather than behind them.
		MainActivity.closeExtraWebViews(activity);
		activity.mainWebView.loadUrl("https://www.study-site.example/learning/seed");
	}
}
