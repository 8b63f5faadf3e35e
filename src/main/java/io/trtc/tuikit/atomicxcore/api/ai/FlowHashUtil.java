/*
 * Folds a StateFlow's hash into a running hash as (flowHash + currentHash) * prime.
 */
package io.trtc.tuikit.atomicxcore.api.ai;

import kotlinx.coroutines.flow.StateFlow;

public abstract class FlowHashUtil {
    public static int combineFlowHash(StateFlow<?> flow, int currentHash, int prime) {
        // Int overflow wraps silently.
        return (flow.hashCode() + currentHash) * prime;
    }
}
