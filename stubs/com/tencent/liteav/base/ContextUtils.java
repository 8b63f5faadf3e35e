// Stand-in for the LiteAV base context holder: keeps the application context that TRTCCloud.sharedInstance received.
package com.tencent.liteav.base;

import android.content.Context;

public class ContextUtils {
    private static volatile Context applicationContext;

    public static void initApplicationContext(Context context) {
        applicationContext = context;
    }

    public static Context getApplicationContext() {
        return applicationContext;
    }
}
