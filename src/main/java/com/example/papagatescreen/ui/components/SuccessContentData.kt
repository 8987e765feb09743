/*
 * Turns the entry and exit success payloads into one display model for a success card. Each
 * factory fixes the scene type and title, wraps the user name and maps only the fields its scene
 * needs into SuccessCardData, leaving the rest at their defaults.
 */
package com.example.papagatescreen.ui.components

import com.example.papagatescreen.network.response.MessageProcessor

/**
 * The default key is the creation time in milliseconds. Because key takes part in data-class
 * equality, two instances built from identical data at least a millisecond apart compare unequal.
 */
data class SuccessContentData(
    val sceneType: SuccessSceneType,       // 场景类型
    val title: String,                     // 标题
    val userImg: String? = null,
    val userName: String,                  // 用户名称
    val cardData: SuccessCardData,          // 卡片数据
    val key: Long = System.currentTimeMillis() // 唯一键值，用于触发UI刷新
) {
    companion object {
        /**
         * Entry conversion. A name "A" becomes "尊敬的(A)" and a null name becomes an empty string. A
         * null wristband number also becomes empty, and the count and valid time get 次 and 分钟
         * appended, so 3 becomes "3次".
         */
        fun fromInSuccessData(data: MessageProcessor.InSuccessData): SuccessContentData {
            return SuccessContentData(
                sceneType = SuccessSceneType.IN,
                title = "进场成功",
                userName = data.userName?.let { "尊敬的($it)" } ?: "",
                userImg = data.avatarUrl,
                cardData = SuccessCardData(
                    entryTime = data.inTime,
                    exitTime = data.outOvertime,
                    credentialType = data.voucherMessage,
                    braceletNumber = data.handCardPNo ?: "",
                    validCount = "${data.remainCount}次",
                    validDuration = "${data.validTime}分钟",

                    )
            )
        }

        // 出场转换方法
        fun fromOutSuccessData(data: MessageProcessor.OutSuccessData): SuccessContentData {
            // outTime fills the exitTime slot; card fields not passed here keep their
            // SuccessCardData defaults.
            return SuccessContentData(
                sceneType = SuccessSceneType.OUT,
                title = "出场成功",
                userName = data.userName?.let { "尊敬的($it)" } ?: "",
                userImg = data.avatarUrl,
                cardData = SuccessCardData(
                    entryTime = data.inTime,
                    exitTime = data.outTime,
                    credentialType = data.voucherMessage,
                    usageDuration = data.durationTime ?: ""
                )
            )
        }

    }
}
