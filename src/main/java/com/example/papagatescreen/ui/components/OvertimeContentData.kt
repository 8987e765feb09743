/*
 * Turns a failed-exit overtime message into the content shown on the overtime screen. The
 * companion factory copies the message fields into a title, user name, tips, QR code content and
 * an OvertimeCardData of display strings. Null fields become empty strings, and durations and
 * prices get unit suffixes. The key defaults to the creation time in milliseconds, so instances
 * built at different moments differ even when their data matches.
 */
package com.example.papagatescreen.ui.components

import com.example.papagatescreen.network.response.MessageProcessor
import com.example.papagatescreen.utils.LogUtil

data class OvertimeContentData(
    val title: String,
    val userName: String,
    val tips: String,
    val qrCodeUrl: String,
    val cardData: OvertimeCardData,
    val key: Long = System.currentTimeMillis()
) {
    companion object {
        fun fromOutFailedOvertimeData(data: MessageProcessor.OutFailedOvertimeData): OvertimeContentData {
            // The QR code is only shown when there is a repair order; prefer the mini-program code over the WeChat URL
            val qrCodeUrl = if (!data.repairParentOrderNo.isNullOrBlank()) {
                // Example: with an order number, a blank mini-program code and a WeChat URL "u",
                // the result is "u". Without an order number, the result is "" whatever the codes
                // are.
                when {
                    !data.repairOrderXcxCode.isNullOrBlank() -> data.repairOrderXcxCode!!
                    !data.repairOrderWxUrl.isNullOrBlank() -> data.repairOrderWxUrl!!
                    else -> ""
                }
            } else ""
            LogUtil.d("qrCodeUrl: $qrCodeUrl repairParentOrderNo ${data.repairParentOrderNo} repairOrderXcxCode= ${data.repairOrderXcxCode} repairOrderWxUrl= ${data.repairOrderWxUrl}")
            // tips and credentialType both take voucherMessage. A validTime of 30 becomes "30分钟",
            // an overPrice of 5 becomes "5 元", and a null overPrice becomes "".
            return OvertimeContentData(
                title = "出场超时",
                userName = data.userName ?: "",
                tips = data.voucherMessage,
                qrCodeUrl = qrCodeUrl,
                cardData = OvertimeCardData(
                    entryTime = data.inTime,
                    exitTime = data.outTime,
                    credentialType = data.voucherMessage,
                    braceletNumber = data.handCardPNo ?: "",
                    validDuration = "${data.validTime}分钟",
                    overtimeDuration = data.overTimeStr ?: "",
                    amountToPay = data.overPrice?.let { "$it 元" } ?: ""
                )
            )
        }
    }
}
