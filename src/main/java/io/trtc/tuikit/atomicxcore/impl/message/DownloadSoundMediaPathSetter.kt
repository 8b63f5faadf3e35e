/*
 * Stores the reported local-existence flag into a shared BooleanRef that the caller reads
 * afterwards.
 */
package io.trtc.tuikit.atomicxcore.impl.message

import kotlin.jvm.internal.Ref

internal class DownloadSoundMediaPathSetter(private val isLocalExist: Ref.BooleanRef) : (Boolean) -> Unit {

    override fun invoke(isExist: Boolean) {
        isLocalExist.element = isExist
    }
}
