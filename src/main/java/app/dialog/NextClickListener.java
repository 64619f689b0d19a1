/*
 * Moves the topmost WebView, the last entry in activity.webViews, one step forward. It does
 * nothing when that window has no forward history.
 */
package app.dialog;

import android.view.View;
import android.webkit.WebView;

import com.calvaria.ybmecc.MainActivity;

/**
 * Navigation bar next: goes forward in the front window.
 */
public class NextClickListener implements View.OnClickListener {
	public final MainActivity activity;

	public NextClickListener(MainActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onClick(View view) {
		WebView webView = activity.webViews.get(activity.webViews.size() - 1);
		if (webView.canGoForward()) {
			webView.goForward();
		}
	}
}
