/*
 * Maps server status and ledger-kind codes to Chinese labels. Several spellings share one label,
 * and an unrecognised code falls back to a generic label.
 */
package io.trtc.tuikit.chat.demo.xltx;

final class WalletLabels {
    private WalletLabels() { }

    /**
     * Callers pass optString results, so a missing field arrives as "" and hits the default branch
     * rather than a null switch.
     */
    static String status(String state) {
        switch (state) {
            case "pending": return "待处理";
            case "processing": return "处理中";
            case "paid": return "已打款";
            case "rejected": return "已退回";
            default: return "提现申请";
        }
    }

    /**
     * Each group of case labels covers the alternative spellings of one entry type.
     */
    static String kind(String value) {
        switch (value) {
            case "send":
            case "packet_send": return "发红包";
            case "claim":
            case "packet_claim": return "领红包";
            case "refund":
            case "packet_refund": return "红包退回";
            case "credit":
            case "manual_credit": return "后台充值";
            case "withdraw_hold":
            case "withdrawal_freeze":
            case "withdraw_freeze": return "提现冻结";
            case "withdraw_reject":
            case "withdrawal_reject":
            case "withdraw_rejected": return "提现退回";
            case "withdrawal_paid":
            case "withdraw_paid": return "提现打款（冻结款）";
            default: return "余额变动";
        }
    }
}
