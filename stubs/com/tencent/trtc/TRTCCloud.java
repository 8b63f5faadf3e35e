// Stand-in for the TRTC SDK's cloud singleton: no audio, video or network; it only hands the app context to ContextUtils.
package com.tencent.trtc;

import android.content.Context;

import com.tencent.liteav.base.ContextUtils;

public class TRTCCloud {
    private static TRTCCloud instance;

    private TRTCCloud() {
    }

    public static synchronized TRTCCloud sharedInstance(Context context) {
        if (context != null) {
            ContextUtils.initApplicationContext(context.getApplicationContext());
        }
        if (instance == null) {
            instance = new TRTCCloud();
        }
        return instance;
    }

    /** Experimental calls such as setFramework only tag telemetry, which this stand-in does not send. */
    public String callExperimentalAPI(String json) {
        return "";
    }
}
