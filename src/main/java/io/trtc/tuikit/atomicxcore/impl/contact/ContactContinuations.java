/*
 * Resumes a suspended coroutine so it throws the given ChatException where it is suspended.
 */
package io.trtc.tuikit.atomicxcore.impl.contact;

import io.trtc.tuikit.atomicxcore.impl.common.ChatException;

import kotlin.Result;
import kotlin.ResultKt;

import kotlinx.coroutines.CancellableContinuation;

public abstract class ContactContinuations {
    public static <T> void resumeWithException(ChatException exception, CancellableContinuation<T> continuation) {
        // createFailure wraps the exception in a failed Result, and resumeWith delivers it, so the
        // awaiting call rethrows it.
        continuation.resumeWith(ResultKt.createFailure(exception));
    }
}
