package io.trtc.tuikit.chat.demo.xltx;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/** Receives the final package-installer callback for an in-app update session. */
public final class AppUpdateInstallReceiver extends BroadcastReceiver {

  @Override
  public void onReceive(Context context, Intent intent) {
    ((ClientApplication) context.getApplicationContext()).onUpdateInstallResult(intent);
  }
}
