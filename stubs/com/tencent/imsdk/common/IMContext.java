// Stand-in for the IM SDK: the application Context given to V2TIMManager.initSDK.
package com.tencent.imsdk.common;

import android.content.Context;

public class IMContext {
    private static final IMContext INSTANCE = new IMContext();
    private volatile Context context;

    public static IMContext getInstance() { return INSTANCE; }

    public Context getApplicationContext() { return context; }

    public void setApplicationContext(Context context) { this.context = context == null ? null : context.getApplicationContext(); }
}
