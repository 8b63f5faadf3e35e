// Stand-in for the IM SDK: a logger that writes to android.util.Log.
package com.tencent.imsdk.common;

public class IMLog {
    public static void e(String tag, String msg) { android.util.Log.e(String.valueOf(tag), String.valueOf(msg)); }
}
