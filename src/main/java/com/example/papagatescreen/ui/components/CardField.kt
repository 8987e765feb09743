package com.example.papagatescreen.ui.components

/**
 * 卡片中的一个字段：标签和值
 */
data class CardField(
    val label: String,
    val value: String
)
