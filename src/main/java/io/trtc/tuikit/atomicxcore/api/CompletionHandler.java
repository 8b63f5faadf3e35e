package io.trtc.tuikit.atomicxcore.api;

/**
 * Result of an operation with no data. Both failure forms have default bodies: the (code, desc)
 * form hands the error on to the {@link ErrorInfo} form, so a handler overrides whichever it needs.
 * A Java interface, so Java and Kotlin callers alike may leave out the methods they do not use.
 */
public interface CompletionHandler {
    default void onSuccess() {
    }

    default void onFailure(int code, String desc) {
        onFailure(new ErrorInfo(code, desc == null ? "" : desc));
    }

    default void onFailure(ErrorInfo error) {
    }
}
