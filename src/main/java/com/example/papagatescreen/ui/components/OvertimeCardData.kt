package com.example.papagatescreen.ui.components

/**
 * All fields are preformatted display text; missing values arrive as empty strings.
 */
data class OvertimeCardData(
    val entryTime: String,  // 入场时间
    val exitTime: String,  // 出场时间
    val credentialType: String,  // 凭证类型
    val braceletNumber: String,  // 手环编号
    val validDuration: String,  // 有效时长
    val overtimeDuration: String,  // 超时时长
    val amountToPay: String,    // 超时费用
)
