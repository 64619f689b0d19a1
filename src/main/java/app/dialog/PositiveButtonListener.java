package app.dialog;

import android.content.DialogInterface;

import com.calvaria.ybmecc.SplashUpdateCallback;

import java.util.HashMap;

/**
 * Handles the positive button of the update notice dialog; the action comes from the "posiAction"
 * entry built by NoticeHandler.
 */
public class PositiveButtonListener implements DialogInterface.OnClickListener {
	public final SplashUpdateCallback callback;
	public final HashMap buttonParams;

	public PositiveButtonListener(SplashUpdateCallback callback, HashMap buttonParams) {
		this.callback = callback;
		this.buttonParams = buttonParams;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		// posiAction must be present; a value other than these three only dismisses the dialog.
		if(buttonParams.get("posiAction").equals("next")){
			NegativeButtonListener.next(callback);
		}else if(buttonParams.get("posiAction").equals("store")){
			// The activity finishes after opening the store, so the app does not go on past the
			// notice.
			callback.activity.storeLauncher.openStore();
			callback.activity.finish();
		}else if(buttonParams.get("posiAction").equals("finish")){
			callback.activity.finish();
		}
		// Dismissed on every path, even after finish.
		dialog.dismiss();
	}
}
