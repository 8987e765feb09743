/*
 * Wraps a server reply; success means the numeric code equals 200.
 */
package com.example.papagatescreen.network

/**
 * 基础响应实体类
 */
data class BaseResponse<T>(
    val code: Long,
    val message: String,
    val data: T
) {
    fun isSuccess(): Boolean = code == 200L
}
