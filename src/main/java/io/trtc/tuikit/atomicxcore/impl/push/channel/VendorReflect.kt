/*
 * Defines the strings shared with the optional plugins: the fully qualified entry class for each
 * channel, the static method name and register action passed to it, and the parameter-map keys
 * each channel reads. ChannelManager uses them in Class.forName, in getMethod and in the map it
 * passes, so each string must match what the plugin expects.
 */
package io.trtc.tuikit.atomicxcore.impl.push.channel

object VendorReflect {
    const val ENTRY_HUAWEI = "com.tencent.timpush.huawei.TIMPushHuaWeiReflectEntry"
    const val ENTRY_XIAOMI = "com.tencent.timpush.xiaomi.TIMPushXiaoMiReflectEntry"
    const val ENTRY_OPPO = "com.tencent.timpush.oppo.TIMPushOPPOReflectEntry"
    const val ENTRY_VIVO = "com.tencent.timpush.vivo.TIMPushVIVOReflectEntry"
    const val ENTRY_MEIZU = "com.tencent.timpush.meizu.TIMPushMeiZuReflectEntry"
    const val ENTRY_HONOR = "com.tencent.timpush.honor.TIMPushHonorReflectEntry"
    const val ENTRY_FCM = "com.tencent.timpush.fcm.TIMPushFCMReflectEntry"

    const val CALL_METHOD_NAME = "call"
    const val CALLBACK_METHOD_NAME = "onServiceCallback"
    const val METHOD_REGISTER = "register"

    const val KEY_CONTEXT = "context"

    const val KEY_FCM_ENABLE_PRIVATE_RING = "enableFCMPrivateRing"
    const val KEY_FCM_CHANNEL_ID = "fcmChannelId"
    const val KEY_FCM_CHANNEL_SOUND_NAME = "fcmChannelSoundName"

    const val KEY_MEIZU_APPID = "meiZuAppId"
    const val KEY_MEIZU_APPKEY = "meiZuAppKey"

    const val KEY_OPPO_APPKEY = "OPPOAppKey"
    const val KEY_OPPO_APPSECRET = "OPPOAppSecret"

    const val KEY_XIAOMI_APPID = "xiaoMiAppId"
    const val KEY_XIAOMI_APPKEY = "xiaomiAppKey"
}
