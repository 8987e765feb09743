/*
 * Holds one device passage record as immutable values, which callers build by passing the first
 * nine fields and optionally naming the rest.
 */
package com.example.papagatescreen.network.response

/**
 * Only msg_id, device_id and voucher_code must be non-null, and the last nineteen fields default
 * to null. As a data class it compares by all fields, and copy can change single values.
 */
data class DevicePassageRecord (
    val msg_id: String,
    val company_id: Int?,
    val business_id: Long?,
    val stadium_id: Long?,
    val enter_record_no: Long?,
    val device_id: String,
    val voucher_code: String,
    val aisle_type: Int?,
    val status: Int?,
    val user_name: String? = null,
    val user_mobile: Long? = null,
    val member_id: Long? = null,
    val avatar_url: String? = null,
    val hand_card_id: Long? = null,
    val hand_card_p_no: String? = null,
    val valid_time: String? = null,
    val over_time: Long? = null,
    val over_time_str: String? = null,
    val over_price: String? = null,
    val in_time: String? = null,
    val out_time: String? = null,
    val duration_time: String? = null,
    val repair_parent_order_no: String? = null,
    val voucher_message: String? = null,
    val remain_count: String? = null,
    val out_overtime: String? = null,
    val repair_order_wx_url: String? = null,
    val repair_order_xcx_code: String? = null
)
