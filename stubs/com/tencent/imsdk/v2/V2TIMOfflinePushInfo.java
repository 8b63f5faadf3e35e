// Stand-in for the IM SDK: offline push settings of a message; kept as given (nothing is pushed off this machine).
package com.tencent.imsdk.v2;

import java.util.HashMap;
import java.util.Map;

public class V2TIMOfflinePushInfo {
    private String title;
    private String desc;
    private byte[] ext;
    private boolean disabled;
    final Map<String, Object> options = new HashMap<>();

    public String getTitle() { return title; }

    public void setTitle(String title) { this.title = title; }

    public String getDesc() { return desc; }

    public void setDesc(String desc) { this.desc = desc; }

    public void setExt(byte[] ext) { this.ext = ext; }

    /**
     * disablePush only records the flag here and nothing reads it back, so no push is sent either
     * way, whereas in the IM SDK it stops the offline push of the message.
     */
    public void disablePush(boolean disable) { disabled = disable; }

    /**
     * Each platform setter from here down only stores its value in options under a fixed key, and
     * nothing applies it to a push.
     */
    public void enableIOSBackgroundNotification(boolean enable) { options.put("iOSBackgroundNotification", enable); }

    public void setIOSSound(String v) { options.put("iOSSound", v); }

    public void setIOSInterruptionLevel(String v) { options.put("iOSInterruptionLevel", v); }

    public void setIOSImage(String v) { options.put("iOSImage", v); }

    public void setIOSPushType(int v) { options.put("iOSPushType", v); }

    public void setIgnoreIOSBadge(boolean v) { options.put("ignoreIOSBadge", v); }

    public void setAndroidSound(String v) { options.put("AndroidSound", v); }

    public void setAndroidOPPOChannelID(String v) { options.put("AndroidOPPOChannelID", v); }

    public void setAndroidFCMChannelID(String v) { options.put("AndroidFCMChannelID", v); }

    public void setAndroidXiaoMiChannelID(String v) { options.put("AndroidXiaoMiChannelID", v); }

    public void setAndroidVIVOCategory(String v) { options.put("AndroidVIVOCategory", v); }

    public void setAndroidHuaWeiCategory(String v) { options.put("AndroidHuaWeiCategory", v); }

    public void setAndroidOPPOCategory(String v) { options.put("AndroidOPPOCategory", v); }

    public void setAndroidHonorImportance(String v) { options.put("AndroidHonorImportance", v); }

    public void setAndroidHuaWeiImage(String v) { options.put("AndroidHuaWeiImage", v); }

    public void setAndroidHonorImage(String v) { options.put("AndroidHonorImage", v); }

    public void setAndroidFCMImage(String v) { options.put("AndroidFCMImage", v); }

    public void setAndroidVIVOClassification(int v) { options.put("AndroidVIVOClassification", v); }

    public void setAndroidOPPONotifyLevel(int v) { options.put("AndroidOPPONotifyLevel", v); }

    public void setAndroidMeizuNotifyType(int v) { options.put("AndroidMeizuNotifyType", v); }

    public void setHarmonyImage(String v) { options.put("HarmonyImage", v); }

    public void setHarmonyCategory(String v) { options.put("HarmonyCategory", v); }

    public void setIgnoreHarmonyBadge(boolean v) { options.put("ignoreHarmonyBadge", v); }
}
