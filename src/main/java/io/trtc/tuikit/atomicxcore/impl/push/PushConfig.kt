/*
 * Builds push settings for several vendor channels from a string map, turning certificate IDs into
 * Long values and keeping app IDs, keys and secrets as strings. A missing or unparsable
 * certificate ID becomes 0, which toString treats as an unset channel: it prints only channels
 * with an ID above 0, and shows the lengths of keys and secrets rather than their text.
 */
package io.trtc.tuikit.atomicxcore.impl.push

class PushConfig {
    var huaweiCertificateId: Long = 0
    var xiaomiCertificateId: Long = 0
    var xiaomiAppId: String = ""
    var xiaomiAppKey: String = ""
    var oppoCertificateId: Long = 0
    var oppoAppKey: String = ""
    var oppoAppSecret: String = ""
    var vivoCertificateId: Long = 0
    var honorCertificateId: Long = 0
    var meizuCertificateId: Long = 0
    var meizuAppId: String = ""
    var meizuAppKey: String = ""
    var fcmCertificateId: Long = 0

    companion object {
        /**
         * Trims before parsing, so " 123 " gives 123; null, blank or non-numeric text such as
         * "12a" gives 0 instead of throwing.
         */
        private fun String?.toLongOrZero(): Long = this?.trim()?.toLongOrNull() ?: 0L

        /**
         * Absent string entries become empty strings, so every field holds a non-null value
         * whatever keys the map lacks.
         */
        fun fromMap(config: Map<String, String>): PushConfig {
            return PushConfig().apply {
                huaweiCertificateId = config["huaweiCertificateId"].toLongOrZero()
                xiaomiCertificateId = config["xiaomiCertificateId"].toLongOrZero()
                xiaomiAppId = config["xiaomiAppId"] ?: ""
                xiaomiAppKey = config["xiaomiAppKey"] ?: ""
                oppoCertificateId = config["oppoCertificateId"].toLongOrZero()
                oppoAppKey = config["oppoAppKey"] ?: ""
                oppoAppSecret = config["oppoAppSecret"] ?: ""
                vivoCertificateId = config["vivoCertificateId"].toLongOrZero()
                honorCertificateId = config["honorCertificateId"].toLongOrZero()
                meizuCertificateId = config["meizuCertificateId"].toLongOrZero()
                meizuAppId = config["meizuAppId"] ?: ""
                meizuAppKey = config["meizuAppKey"] ?: ""
                fcmCertificateId = config["fcmCertificateId"].toLongOrZero()
            }
        }
    }

    override fun toString(): String {
        return buildString {
            append("PushConfig(")
            if (huaweiCertificateId > 0) {
                append("huawei=$huaweiCertificateId, ")
            }
            if (xiaomiCertificateId > 0) {
                append("xiaomi=$xiaomiCertificateId/appId=$xiaomiAppId/appKeyLen=${xiaomiAppKey.length}, ")
            }
            if (oppoCertificateId > 0) {
                append("oppo=$oppoCertificateId/appKeyLen=${oppoAppKey.length}/secretLen=${oppoAppSecret.length}, ")
            }
            if (vivoCertificateId > 0) {
                append("vivo=$vivoCertificateId, ")
            }
            if (honorCertificateId > 0) {
                append("honor=$honorCertificateId, ")
            }
            if (meizuCertificateId > 0) {
                append("meizu=$meizuCertificateId/appId=$meizuAppId/appKeyLen=${meizuAppKey.length}, ")
            }
            if (fcmCertificateId > 0) {
                append("fcm=$fcmCertificateId, ")
            }
            // Drops the separator left by the last printed channel; with no channel set the result
            // is "PushConfig()".
            if (endsWith(", ")) {
                setLength(length - 2)
            }
            append(")")
        }
    }
}
