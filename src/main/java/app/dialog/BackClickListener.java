package app.dialog;

import android.view.View;
import android.webkit.WebView;

import com.calvaria.ybmecc.MainActivity;

/**
 * Navigation bar back: goes back in the front window, or else closes the front pop-up window.
 */
public class BackClickListener implements View.OnClickListener {
	public final MainActivity activity;

	public BackClickListener(MainActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onClick(View view) {
		// The last entry of webViews is the front window, the main one when no pop-up is open.
		WebView webView = activity.webViews.get(activity.webViews.size() - 1);
		if (webView.canGoBack()) {
			webView.goBack();
		} else if (activity.webViews.size() > 1) {
			activity.new ChromeClient().onCloseWindow(webView);
		}
	}
}
