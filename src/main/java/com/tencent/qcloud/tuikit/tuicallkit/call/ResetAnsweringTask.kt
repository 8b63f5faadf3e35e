/*
 * Suspendable task that clears CallLauncher's isAnswering flag when run.
 */
package com.tencent.qcloud.tuikit.tuicallkit.call

internal class ResetAnsweringTask {

    suspend fun run() {
        CallLauncher.isAnswering = false
    }
}
