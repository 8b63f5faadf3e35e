/*
 * Appends an int and a suffix char to the caller's builder, which it changes, and returns the
 * builder's whole text so far.
 */
package io.trtc.tuikit.atomicxcore.api.device;

public abstract class DeviceTextBuilder {
    public static String appendIntAndChar(StringBuilder builder, int value, char suffix) {
        builder.append(value);
        builder.append(suffix);
        return builder.toString();
    }
}
