/*
 * Holds one device record as immutable values: identifiers, creation and update times kept both as
 * numbers and as strings, and texts for entry, exit and welcome messages.
 */
package com.example.papagatescreen.network.response

/**
 * As a data class, equality, hashCode, toString and copy cover all 25 properties, and none is
 * nullable.
 */
data class DeviceInfo(
    val business_id: Long,
    val c_time: Long,
    val c_time_str: String,
    val company_id: Int,
    val control_board: String,
    val device_no: String,
    val feescreen_id: Int,
    val feescreen_name: String,
    val in_fail_des: String,
    val in_success_des: String,
    val out_fail_des: String,
    val out_overtime_des: String,
    val out_success_des: String,
    val point_info: String,
    val position_id: Int,
    val remark: String,
    val stadium_id: Long,
    val status: Int,
    val u_time: Long,
    val u_time_str: String,
    val welcome_page_des: String,
    val welcome_page_in_guide: String,
    val welcome_page_out_guide: String,
    val welcome_page_tip: String,
    val welcome_page_title: String
)
