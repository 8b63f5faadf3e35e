/*
 * Bound to the single sheet passed at construction; each call dismisses that same sheet.
 */
package com.tencent.qcloud.tuikit.tuicallkit.call.callview

import com.tencent.qcloud.tuikit.tuicallkit.common.CallKitBottomSheet

// LanguagePicker onDismiss: close the sheet.
class LanguagePickerDismiss(private val sheet: CallKitBottomSheet) : () -> Unit {
    override fun invoke() {
        sheet.dismiss()
    }
}
