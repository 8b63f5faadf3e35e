/*
 * Implements LoginStore by sending login, logout, profile and push-certificate requests to
 * EngineBridge and by copying engine state into two StateFlows that callers see read-only through
 * LoginState. Event subscriptions made when the store is built keep those flows current.
 * Login-state events replace the status and merge partial profile data into the stored profile.
 * Kick-offline and signature-expiry events reset the device store, force UNLOGIN and then notify
 * listeners. The IM SDK is initialised only after the engine reports a successful login, using the
 * same context and sdkAppID.
 */
package io.trtc.tuikit.atomicxcore.impl.login

import android.content.Context

import io.trtc.tuikit.atomicxcore.api.CompletionHandler
import io.trtc.tuikit.atomicxcore.api.call.CallStore
import io.trtc.tuikit.atomicxcore.api.login.AllowType
import io.trtc.tuikit.atomicxcore.api.login.Gender
import io.trtc.tuikit.atomicxcore.api.login.LoginListener
import io.trtc.tuikit.atomicxcore.api.login.LoginState
import io.trtc.tuikit.atomicxcore.api.login.LoginStatus
import io.trtc.tuikit.atomicxcore.api.login.LoginStore
import io.trtc.tuikit.atomicxcore.api.login.UserProfile
import io.trtc.tuikit.atomicxcore.engine.EngineBridge
import io.trtc.tuikit.atomicxcore.impl.common.ContextProvider
import io.trtc.tuikit.atomicxcore.impl.common.ListenerDispatcher
import io.trtc.tuikit.atomicxcore.impl.device.DeviceStoreImpl
import io.trtc.tuikit.atomicxcore.impl.push.PushConfig
import io.trtc.tuikit.atomicxcore.impl.push.PushManager

import com.tencent.imsdk.v2.V2TIMManager
import com.tencent.imsdk.v2.V2TIMSDKConfig

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.asStateFlow

internal class LoginStoreImpl : LoginStore() {

    /**
     * Starts as UNLOGIN and is written by logout success, login-state events, and the kick and
     * expiry handlers.
     */
    private val _loginStatus = MutableStateFlow(LoginStatus.UNLOGIN)
    /**
     * Stays null until a login-state event carries loginUserInfo, and is set back to null only
     * when logout succeeds.
     */
    private val _loginUserInfo = MutableStateFlow<UserProfile?>(null)

    private val listeners = ListenerDispatcher<LoginListener>()
    /**
     * Built once, so getLoginState hands every caller the same object backed by the two private
     * flows.
     */
    private val loginState = LoginState(
        loginStatus = _loginStatus.asStateFlow(),
        loginUserInfo = _loginUserInfo.asStateFlow()
    )

    init {
        // Subscribing in the constructor means events are handled from the moment the store
        // exists, before any login call.
        registerEventHandlers()
    }

    override fun addLoginListener(listener: LoginListener) = listeners.addListener(listener)
    override fun removeLoginListener(listener: LoginListener) = listeners.removeListener(listener)
    override fun getLoginState(): LoginState = loginState

    override fun login(
        context: Context,
        sdkAppID: Int,
        userID: String,
        userSig: String,
        completion: CompletionHandler?
    ) {
        // The app ID is recorded before the engine call, so it is set even when the login later
        // fails.
        setSdkAppID(sdkAppID)
        CallStore.shared  // create CallStore

        val imInitPath = context.filesDir.absolutePath
        // getExternalFilesDir returns null when shared storage is unavailable, and the log path is
        // then built from the package name instead.
        val externalDir = context.getExternalFilesDir(null)
        val imLogPath = if (externalDir != null) {
            "${externalDir.absolutePath}/log/tencent/imsdk/"
        } else {
            "/sdcard/Android/data/${context.packageName}/log/tencent/imsdk"
        }

        val params = mapOf<String, Any>(
            "sdkAppID" to sdkAppID,
            "userID" to userID,
            "userSig" to userSig,
            "imInitPath" to imInitPath,
            "imLogPath" to imLogPath
        )
        // On success the IM SDK is initialised before the caller's onSuccess runs. On failure the
        // engine's code and description pass through unchanged and the SDK is not initialised.
        EngineBridge.invokeWithCompletion(kLogin, params, object : CompletionHandler {
            override fun onSuccess() {
                val config = V2TIMSDKConfig()
                config.logLevel = 4
                V2TIMManager.getInstance().initSDK(context, sdkAppID, config)
                completion?.onSuccess()
            }

            override fun onFailure(code: Int, desc: String) {
                completion?.onFailure(code, desc)
            }
        })
    }

    override fun logout(completion: CompletionHandler?) {
        EngineBridge.invokeWithCompletion(kLogout, emptyMap<String, Any>(), object : CompletionHandler {
            override fun onSuccess() {
                // Local state is cleared only after the engine confirms, so a failed logout leaves
                // both flows as they were.
                _loginStatus.value = LoginStatus.UNLOGIN
                _loginUserInfo.value = null
                completion?.onSuccess()
            }

            override fun onFailure(code: Int, desc: String) {
                completion?.onFailure(code, desc)
            }
        })
    }

    override fun setSelfInfo(userProfile: UserProfile, completion: CompletionHandler?) {
        // Only non-null fields go into the map, so the engine gets a partial update. For example,
        // a profile with just a nickname set sends one entry.
        val params = mutableMapOf<String, Any>()
        userProfile.nickname?.let { params["nickname"] = it }
        userProfile.avatarURL?.let { params["avatarURL"] = it }
        userProfile.selfSignature?.let { params["selfSignature"] = it }
        // Enum fields are sent as their numeric value.
        userProfile.gender?.let { params["gender"] = it.value }
        userProfile.role?.let { params["role"] = it }
        userProfile.level?.let { params["level"] = it }
        userProfile.birthday?.let { params["birthday"] = it }
        userProfile.allowType?.let { params["allowType"] = it.value }
        userProfile.customInfo?.let { info ->
            val encoded = info.mapValues { (_, v) -> android.util.Base64.encodeToString(v, android.util.Base64.NO_WRAP) }
            params["customInfo"] = encoded
        }
        // The profile flow is not touched here. It changes only when the engine later emits a
        // login-state event.
        EngineBridge.invokeWithCompletion(kSetSelfInfo, params, completion)
    }

    override fun setCertificateID(config: Map<String, String>) {
        if (config.isNotEmpty()) {
            // Values that parse as Int are sent as numbers and all others as strings, so "123"
            // becomes 123 and "abc" stays "abc".
            val params = config.mapValues { (_, value) -> value.toIntOrNull() ?: value }
            EngineBridge.invoke("PushModule.setCertificateID", params)
        }
        // The engine call above runs first. Starting the push service then needs an application
        // context and a non-empty config, and is skipped otherwise.
        val context = ContextProvider.applicationContext ?: return
        if (config.isEmpty()) {
            return
        }
        val pushConfig = PushConfig.fromMap(config)
        PushManager.shared.startPushService(context, pushConfig)
    }

    private fun registerEventHandlers() {
        EngineBridge.subscribe(kOnLoginStateChanged) { _, jsonString ->
            handleLoginStateChanged(jsonString)
        }
        EngineBridge.subscribe(kOnKickedOffline) { _, _ -> handleKickedOffline() }
        EngineBridge.subscribe(kOnUserSigExpired) { _, _ -> handleUserSigExpired() }
    }

    private fun handleLoginStateChanged(jsonString: String) {
        // A payload that fails to parse is dropped, and neither flow changes.
        val dict = EngineBridge.parseJSON(jsonString) ?: return

        // A missing or non-numeric loginStatus reads as UNLOGIN. Codes matching no LoginStatus become
        // UNLOGIN.
        val statusValue = (dict["loginStatus"] as? Number)?.toInt() ?: LoginStatus.UNLOGIN.value
        val newStatus = LoginStatus.entries.find { it.value == statusValue } ?: LoginStatus.UNLOGIN
        if (_loginStatus.value != newStatus) {
            _loginStatus.value = newStatus
        }

        // Incremental update: merge with existing loginUserInfo
        @Suppress("UNCHECKED_CAST")
        val userInfoDict = dict["loginUserInfo"] as? Map<String, Any?>
        // When loginUserInfo is absent or not a map, the profile is left as is and only the status
        // update applies.
        if (userInfoDict != null) {
            val incoming = decodeUserProfile(userInfoDict)
            val merged = mergeProfile(_loginUserInfo.value, incoming)
            _loginUserInfo.value = merged
        }
    }

    // Copies the non-null fields of incoming into a new copy of existing
    private fun mergeProfile(existing: UserProfile?, incoming: UserProfile): UserProfile {
        // With no stored profile, incoming is used unchanged, including its userID. Otherwise the
        // copy keeps the existing userID. For example, stored nickname "A" with avatar "x", merged
        // with an incoming nickname "B" and a null avatar, yields "B" and "x".
        val base = existing?.copy() ?: return incoming
        incoming.nickname?.let { base.nickname = it }
        incoming.avatarURL?.let { base.avatarURL = it }
        incoming.selfSignature?.let { base.selfSignature = it }
        incoming.gender?.let { base.gender = it }
        incoming.role?.let { base.role = it }
        incoming.level?.let { base.level = it }
        incoming.birthday?.let { base.birthday = it }
        incoming.allowType?.let { base.allowType = it }
        incoming.customInfo?.let { base.customInfo = it }
        return base
    }

    private fun decodeUserProfile(dict: Map<String, Any?>): UserProfile {
        @Suppress("UNCHECKED_CAST")
        val customInfoRaw = dict["customInfo"] as? Map<String, Any?>
        // Each customInfo value is read as a Base64 string and decoded into bytes.
        val customInfo = customInfoRaw?.mapValues { (_, v) ->
            android.util.Base64.decode(v as String, android.util.Base64.NO_WRAP)
        }
        // A missing userID becomes an empty string. Gender or allowType codes that match no entry
        // become null, so the merge does not overwrite the stored value.
        return UserProfile(
            userID = (dict["userID"] as? String) ?: "",
            nickname = dict["nickname"] as? String,
            avatarURL = dict["avatarURL"] as? String,
            selfSignature = dict["selfSignature"] as? String,
            gender = (dict["gender"] as? Number)?.let { n -> Gender.entries.find { it.value == n.toInt() } },
            role = (dict["role"] as? Number)?.toInt(),
            level = (dict["level"] as? Number)?.toInt(),
            birthday = (dict["birthday"] as? Number)?.toLong(),
            allowType = (dict["allowType"] as? Number)?.let { n -> AllowType.entries.find { it.value == n.toInt() } },
            customInfo = customInfo
        )
    }

    private fun handleKickedOffline() {
        // The device store is reset before the status flips and listeners are told. Unlike logout,
        // the stored profile is kept.
        cleanupOnLogout()
        if (_loginStatus.value != LoginStatus.UNLOGIN) {
            _loginStatus.value = LoginStatus.UNLOGIN
        }
        listeners.notify { onKickedOffline() }
    }

    private fun handleUserSigExpired() {
        cleanupOnLogout()
        if (_loginStatus.value != LoginStatus.UNLOGIN) {
            _loginStatus.value = LoginStatus.UNLOGIN
        }
        // Same steps as a kick-off, except listeners receive onLoginExpired.
        listeners.notify { onLoginExpired() }
    }

    private fun cleanupOnLogout() {
        // Shared by the kick and expiry paths only; logout() does not call it.
        DeviceStoreImpl.shared.reset()
    }
}
