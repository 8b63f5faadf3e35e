package com.tencent.qcloud.tuikit.tuicallkit.call.callview

import android.graphics.Bitmap
import com.tencent.qcloud.tuikit.tuicallkit.common.CallKitToast

// Member change: show a toast with the member's name, falling back to the user ID.
class MemberToastCallback(
    private val userID: String,
    private val view: CallView,
    private val stringRes: Int,
) : (String, String?, String?, Bitmap?) -> Unit {
    override fun invoke(p1: String, value: String?, p3: String?, p4: Bitmap?) {
        // A null or empty value falls back to userID; the other callback arguments are unused.
        val name = if (value.isNullOrEmpty()) userID else value
        CallKitToast.show(view.context.getString(stringRes, name))
    }
}
