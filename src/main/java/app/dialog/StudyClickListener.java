package app.dialog;

import android.view.View;

import com.calvaria.ybmecc.MainActivity;

/**
 * Navigation bar study: closes the pop-up windows and loads the study page in the main window.
 */
public class StudyClickListener implements View.OnClickListener {
	public final MainActivity activity;

	public StudyClickListener(MainActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onClick(View view) {
		// This page is on the learning host, not www; pop-ups close first so it shows in front.
		MainActivity.closeExtraWebViews(activity);
		activity.mainWebView.loadUrl("https://learning.study-site.example/ecc/study");
	}
}
