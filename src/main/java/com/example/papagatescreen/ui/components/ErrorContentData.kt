/*
 * Holds what an error screen shows for a failed entry or exit. The two factories build it from the
 * processor's failure data: each one sets the scene type and title for its direction and copies
 * voucherMessage as the message.
 */
package com.example.papagatescreen.ui.components

import com.example.papagatescreen.network.response.MessageProcessor

/**
 * 错误内容数据类
 * 包含错误界面显示所需的信息
 */
data class ErrorContentData(
    val sceneType: ErrorSceneType, // 场景类型：IN(进场)/OUT(出场)
    val title: String,             // 标题
    val errorMessage: String,      // 错误信息
    val key: Long = System.currentTimeMillis() // 标识符，默认取当前时间戳
) {
    companion object {
        /**
         * 从MessageProcessor.InFailedData创建ErrorContentData
         */
        fun fromInFailedData(data: MessageProcessor.InFailedData): ErrorContentData {
            // The key is left out, so it takes the current millisecond at construction. Two errors
            // built in the same millisecond therefore get equal keys.
            return ErrorContentData(
                sceneType = ErrorSceneType.IN,
                title = "进场失败",
                errorMessage = data.voucherMessage
            )
        }

        /**
         * 从MessageProcessor.OutFailedData创建ErrorContentData
         */
        fun fromOutFailedData(data: MessageProcessor.OutFailedData): ErrorContentData {
            return ErrorContentData(
                sceneType = ErrorSceneType.OUT,
                title = "出场失败",
                errorMessage = data.voucherMessage
            )
        }
    }
}
