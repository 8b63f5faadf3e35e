/*
 * Shows a toast saying that answering the call failed, with the numeric error code formatted into
 * the tuicallkit_answer_failed string resource.
 */
package com.tencent.qcloud.tuikit.tuicallkit.call

import com.tencent.qcloud.tuikit.tuicallkit.R
import com.tencent.qcloud.tuikit.tuicallkit.common.CallKitContext
import com.tencent.qcloud.tuikit.tuicallkit.common.CallKitToast

internal class RespondIncomingFailureTask(
    private val code: Int
) {

    suspend fun run() {
        CallKitToast.show(
            CallKitContext.requireContext().getString(
                R.string.tuicallkit_answer_failed,
                code
            )
        )
    }
}
