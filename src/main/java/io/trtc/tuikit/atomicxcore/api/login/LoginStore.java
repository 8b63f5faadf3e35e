package io.trtc.tuikit.atomicxcore.api.login;

import android.content.Context;

import java.util.Map;

import io.trtc.tuikit.atomicxcore.api.CompletionHandler;
import io.trtc.tuikit.atomicxcore.impl.login.LoginStoreImpl;

/**
 * Session of the signed-in user: login and logout, the own profile and the login state.
 * A Java class so that callers may read the app ID both as {@code sdkAppID} and {@code getSdkAppID()}
 * and the state both as {@code loginState} and {@code getLoginState()}.
 */
public abstract class LoginStore {
    /** The one store of the process. */
    public static final LoginStore shared = new LoginStoreImpl();

    private int sdkAppID;

    public int getSdkAppID() {
        return sdkAppID;
    }

    public void setSdkAppID(int sdkAppID) {
        this.sdkAppID = sdkAppID;
    }

    public abstract LoginState getLoginState();

    public abstract void login(Context context, int sdkAppID, String userID, String userSig, CompletionHandler completion);

    public abstract void logout(CompletionHandler completion);

    public abstract void setSelfInfo(UserProfile userProfile, CompletionHandler completion);

    public abstract void setCertificateID(Map<String, String> config);

    public abstract void addLoginListener(LoginListener listener);

    public abstract void removeLoginListener(LoginListener listener);
}
