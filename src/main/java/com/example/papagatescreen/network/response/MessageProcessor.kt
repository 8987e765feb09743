/*
 * Maps a DevicePassageRecord to one of five typed payloads, chosen by aisle_type (1 in, 2 out) and
 * status (1 success, 2 failure). processMessage is the only public entry point. It picks a case in
 * a fixed order and hands the record to a private assembler, which checks the required fields,
 * copies the record's fields into a data class and wraps it in a ProcessedMessage subtype. Every
 * null result is preceded by a warning log: either the aisle_type/status pair is unknown or a
 * required field is null or empty. The object keeps no state between calls.
 */
package com.example.papagatescreen.network.response

import com.example.papagatescreen.utils.LogUtil

/**
 * Holds only functions and nested types, so processMessage can be called from any caller without
 * setup.
 */
object MessageProcessor {
    
    /**
     * 处理消息，根据不同场景组装数据
     * 
     * @param record 消息数据
     * @return 组装后的数据对象，如果场景无法识别或必要字段为空则返回null
     */
    fun processMessage(record: DevicePassageRecord): ProcessedMessage? {
        LogUtil.i("MessageProcessor: 处理消息，通道类型: ${record.aisle_type}，状态: ${record.status}, 消息id ${record.msg_id}, 详情: ${record.voucher_message}")
        
        // 判断场景并组装数据
        return when {
            // 出失败-超时带费用
            record.aisle_type == 2 && record.status == 2 && !record.over_price.isNullOrEmpty() -> {
                assembleOutFailedOvertimeData(record)
            }
            // 进成功
            record.aisle_type == 1 && record.status == 1 -> {
                assembleInSuccessData(record)
            }
            // 进失败
            record.aisle_type == 1 && record.status == 2 -> {
                assembleInFailedData(record)
            }
            // 出成功
            record.aisle_type == 2 && record.status == 1 -> {
                assembleOutSuccessData(record)
            }
            // 出失败
            record.aisle_type == 2 && record.status == 2 -> {
                assembleOutFailedData(record)
            }
            else -> {
                // Covers any other pair, such as aisle_type 1 with status 0 or aisle_type 3.
                // Callers receive null for these.
                LogUtil.w("MessageProcessor: 未知场景类型，通道类型: ${record.aisle_type}，状态: ${record.status}")
                null
            }
        }
    }
    
    /**
     * 进成功：通道类型=1 && 状态=1
     */
    private fun assembleInSuccessData(record: DevicePassageRecord): ProcessedMessage? {
        // 检查必要字段：进场时间和超时出场时间至少有一个
        if (record.in_time.isNullOrEmpty() && record.out_overtime.isNullOrEmpty()) {
            // The check passes when either time is present. The missing one becomes "" in the
            // payload, so in_time "10:00" with a null out_overtime gives outOvertime "".
            LogUtil.w("MessageProcessor: 进-成功数据缺少必要字段，不处理")
            return null
        }
        
        // Copying the property into a local val lets the null check smart-cast it to a non-null
        // String for the constructor.
        val voucherMessage = record.voucher_message
        if (voucherMessage.isNullOrEmpty()) {
            LogUtil.w("MessageProcessor: 进-成功数据缺少必要字段，不处理")
            return null
        }
        
        // The optional fields (hand card number, remain count, valid time, name, avatar) are
        // passed through unchecked and may be null.
        val data = InSuccessData(
            inTime = record.in_time ?: "",
            outOvertime = record.out_overtime ?: "",
            voucherMessage = voucherMessage,
            handCardPNo = record.hand_card_p_no,
            remainCount = record.remain_count,
            validTime = record.valid_time,
            userName = record.user_name,
            avatarUrl = record.avatar_url
        )
        
        return ProcessedMessage.InSuccess(data)
    }
    
    /**
     * 进失败：通道类型=1 && 状态=2
     */
    private fun assembleInFailedData(record: DevicePassageRecord): ProcessedMessage? {
        // 检查必要字段
        if (record.voucher_message.isNullOrEmpty()) {
            LogUtil.w("MessageProcessor: 进-失败数据缺少必要字段，不处理")
            return null
        }
        
        // voucher_message is the only field this payload carries, so it is the only one checked.
        val data = InFailedData(
            voucherMessage = record.voucher_message
        )
        
        return ProcessedMessage.InFailed(data)
    }
    
    /**
     * 出成功：通道类型=2 && 状态=1
     */
    private fun assembleOutSuccessData(record: DevicePassageRecord): ProcessedMessage? {
        // 检查必要字段：进场时间和出场时间至少有一个
        if (record.in_time.isNullOrEmpty() && record.out_time.isNullOrEmpty()) {
            // Same rule as the in-success case: one of in_time or out_time is enough, and the
            // absent one is stored as "".
            LogUtil.w("MessageProcessor: 出-成功数据缺少必要字段，不处理")
            return null
        }
        
        val voucherMessage = record.voucher_message
        if (voucherMessage.isNullOrEmpty()) {
            LogUtil.w("MessageProcessor: 出-成功数据缺少必要字段，不处理")
            return null
        }
        
        // durationTime, userName and avatarUrl are copied without checks and may be null.
        val data = OutSuccessData(
            inTime = record.in_time ?: "",
            outTime = record.out_time ?: "",
            voucherMessage = voucherMessage,
            durationTime = record.duration_time,
            userName = record.user_name,
            avatarUrl = record.avatar_url
        )
        
        return ProcessedMessage.OutSuccess(data)
    }
    
    /**
     * 出失败：通道类型=2 && 状态=2
     */
    private fun assembleOutFailedData(record: DevicePassageRecord): ProcessedMessage? {
        // 检查必要字段
        if (record.voucher_message.isNullOrEmpty()) {
            LogUtil.w("MessageProcessor: 出-失败数据缺少必要字段，不处理")
            return null
        }
        
        val data = OutFailedData(
            voucherMessage = record.voucher_message
        )
        
        return ProcessedMessage.OutFailed(data)
    }
    
    /**
     * 出失败-超时带费用：通道类型=2 && 状态=2 && over_price不为空
     */
    private fun assembleOutFailedOvertimeData(record: DevicePassageRecord): ProcessedMessage? {
        // 检查必要字段
        if (record.in_time.isNullOrEmpty() || record.out_time.isNullOrEmpty()) {
            // Unlike the success cases, both times are required here: either one null or empty
            // rejects the whole record.
            LogUtil.w("MessageProcessor: 出-失败-超时数据缺少必要字段，不处理")
            return null
        }
        
        val voucherMessage = record.voucher_message
        if (voucherMessage.isNullOrEmpty()) {
            LogUtil.w("MessageProcessor: 出-失败-超时数据缺少必要字段，不处理")
            return null
        }
        
        // The branch condition already required a non-empty over_price. The local val keeps that
        // guarantee inside this function and is what gets stored in overPrice.
        val overPrice = record.over_price
        if (overPrice.isNullOrEmpty()) {
            LogUtil.w("MessageProcessor: 出-失败-超时数据缺少必要字段，不处理")
            return null
        }
        
        // Logs the three repair-order fields before they are copied, because they are passed on
        // without any check and may be null.
        LogUtil.i("MessageProcessor: 数据:repair_order_wx_url= ${record.repair_order_wx_url} repair_order_xcx_code= ${record.repair_order_xcx_code} repair_parent_order_no=${record.repair_parent_order_no}")
        // repairOrderXcxCode and repairOrderWxUrl are passed explicitly, overriding their null
        // defaults in the data class.
        val data = OutFailedOvertimeData(
            inTime = record.in_time,
            outTime = record.out_time,
            voucherMessage = voucherMessage,
            handCardPNo = record.hand_card_p_no,
            validTime = record.valid_time,
            overTimeStr = record.over_time_str,
            overPrice = overPrice,
            repairParentOrderNo = record.repair_parent_order_no,
            userName = record.user_name,
            avatarUrl = record.avatar_url,
            repairOrderXcxCode = record.repair_order_xcx_code,
            repairOrderWxUrl = record.repair_order_wx_url
        )
        
        return ProcessedMessage.OutFailedOvertime(data)
    }
    
    /**
     * 处理后的消息数据密封类
     */
    sealed class ProcessedMessage {
        /**
         * Each subtype wraps exactly one payload class, so a caller's when over a ProcessedMessage
         * can be exhaustive and read the case-specific fields through data.
         */
        data class InSuccess(val data: InSuccessData) : ProcessedMessage()
        data class InFailed(val data: InFailedData) : ProcessedMessage()
        data class OutSuccess(val data: OutSuccessData) : ProcessedMessage()
        data class OutFailed(val data: OutFailedData) : ProcessedMessage()
        /**
         * This is the only subtype whose payload has var fields; the other four wrap payloads made
         * only of val fields.
         */
        data class OutFailedOvertime(val data: OutFailedOvertimeData) : ProcessedMessage()
    }
    
    /**
     * 进成功数据
     */
    data class InSuccessData(
        val inTime: String,
        val outOvertime: String,
        val voucherMessage: String,
        val handCardPNo: String?,      // 可能为空
        val remainCount: String?,      // 剩余次数（可能为空）
        val validTime: String?,        // 有效时间（可能为空）
        val userName: String?,         // 姓名
        val avatarUrl: String?         // 头像地址
    )
    
    /**
     * 进失败数据
     */
    data class InFailedData(
        val voucherMessage: String      // 详情
    )
    
    /**
     * 出成功数据
     */
    data class OutSuccessData(
        val inTime: String,
        val outTime: String,
        val voucherMessage: String,
        val durationTime: String?,    // 停车时长（可能为空）
        val userName: String?,         // 姓名
        val avatarUrl: String?         // 头像地址
    )
    
    /**
     * 出失败数据
     */
    data class OutFailedData(
        val voucherMessage: String      // 详情
    )
    
    /**
     * 出失败-超时数据
     */
    data class OutFailedOvertimeData(
        val inTime: String,
        val outTime: String,
        val voucherMessage: String,
        val handCardPNo: String?,     // 可能为空
        val validTime: String?,       // 有效时间（可能为空）
        val overTimeStr: String?,     // 超时时间（可能为空）
        val overPrice: String?,       // 超时费用
        val repairParentOrderNo: String?, // 补交订单号
        val userName: String?,         // 姓名
        val avatarUrl: String?,         // 头像地址
        var repairOrderXcxCode: String? = null, // 补交小程序码
        var repairOrderWxUrl: String? = null   // 补交微信链接
    )
}
