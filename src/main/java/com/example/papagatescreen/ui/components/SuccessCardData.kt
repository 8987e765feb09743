package com.example.papagatescreen.ui.components

/**
 * Every field defaults to empty, so callers can set only the fields they know.
 */
data class SuccessCardData(
    val entryTime: String = "",  // 入场时间
    val exitTime: String = "",  // 出场时间
    val credentialType: String = "",  // 凭证类型
    val braceletNumber: String = "",  // 手环编号
    val validCount: String = "",    // 有效次数
    val validDuration: String = "",  // 有效时长
    val usageDuration: String = ""  // 已使用时长
)
