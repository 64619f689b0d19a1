/*
 * Handles the negative button of the update notice dialog by reading "negaAction" from the map
 * NoticeHandler built: "next" continues to the main screen after a delay, "finish" closes the
 * splash activity, and any other value only closes the dialog.
 */
package app.dialog;

import android.content.DialogInterface;

import com.calvaria.ybmecc.SplashUpdateCallback;

import java.util.HashMap;

public class NegativeButtonListener implements DialogInterface.OnClickListener {
	public final SplashUpdateCallback callback;
	public final HashMap buttonParams;

	public NegativeButtonListener(SplashUpdateCallback callback, HashMap buttonParams) {
		this.callback = callback;
		this.buttonParams = buttonParams;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		if(buttonParams.get("negaAction").equals("next")){
			next(callback);
		}else if(buttonParams.get("negaAction").equals("finish")){
			callback.activity.finish();
		}
		dialog.dismiss();
	}

	/**
	 * Waits 100 ms, then, unless the activity is finishing, has finishHandler open the main screen
	 * after splashDelay, about 900 ms in all with the default 800.
	 */
	public static void next(final SplashUpdateCallback callback) {
		callback.activity.delayHandler.postDelayed(new Runnable() {
			@Override
			public void run() {
				if(!callback.activity.isFinishing()) {
					callback.activity.finishHandler.sendEmptyMessageDelayed(0, callback.activity.splashDelay);
				}
			}
		}, 100L);
	}
}
