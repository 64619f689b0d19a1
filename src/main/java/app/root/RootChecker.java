/*
 * Detects root by trying to start an su process: a start that succeeds is destroyed at once and
 * reported as rooted, and any exception reports not rooted. progressHandler dismisses and clears
 * the shared progressDialog on any message.
 */
package app.root;

import android.app.ProgressDialog;
import android.os.Handler;
import android.os.Message;

public class RootChecker {
	
	public static ProgressDialog progressDialog = null;
	
	private final static Handler progressHandler = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			if(null != progressDialog){
				progressDialog.dismiss();
				progressDialog = null;
			}			
		}
	};
	//root 여부 체크
	public static boolean isDeviceRooted(){
		
		boolean isRooted = false ;
		
		try {
			Runtime.getRuntime().exec("su").destroy();
			isRooted = true ;
		}catch (Exception e){
		}
		
		return isRooted ;
	}
}
