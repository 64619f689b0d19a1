package app.update;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

public class StoreLauncher {
    public Context context;
    public String appPackage;

    public StoreLauncher(Context context, String appPackage) {
        this.context = context;
        this.appPackage = appPackage;
    }

    public final void openStore() {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setData(Uri.parse("market://details?id=" + this.appPackage));
        context.startActivity(intent);
    }

    public enum StoreType {
        DOWNLOAD_GOOGLE, DOWNLOAD_T_STORE, DOWNLOAD_NAVER
    }
}
