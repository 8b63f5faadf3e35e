// Stand-in for the IM SDK: signaling; the code only removes listeners, so no invitation is ever sent.
package com.tencent.imsdk.v2;

import java.util.concurrent.CopyOnWriteArrayList;

public class V2TIMSignalingManager {
    static final V2TIMSignalingManager INSTANCE = new V2TIMSignalingManager();
    private final CopyOnWriteArrayList<V2TIMSignalingListener> listeners = new CopyOnWriteArrayList<>();

    V2TIMSignalingManager() {}

    public void removeSignalingListener(V2TIMSignalingListener listener) { listeners.remove(listener); }
}
