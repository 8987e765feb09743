/*
 * Sends messages to android.util.Log at five levels under a shared default tag, unless init(false)
 * has turned output off. The flag starts true, so every level logs until init is called.
 */
package com.example.papagatescreen.utils

import android.util.Log

/**
 * 日志工具类
 * 作用：统一管理项目中的日志输出，支持debug模式和默认标签
 * 在debug模式下才输出日志，在release模式下不输出
 */
object LogUtil {
    private var isDebug = true
    private const val DEFAULT_TAG = "LogPapaGateScreen"

    /**
     * 初始化日志工具
     * @param debug 是否为debug模式
     */
    fun init(debug: Boolean) {
        // Affects all later calls at every level, because each method checks this one flag.
        this.isDebug = debug
    }

    /**
     * Debug级别日志
     */
    fun d(message: String, tag: String = DEFAULT_TAG) {
        if (isDebug) {
            Log.d(tag, message)
        }
    }

    /**
     * Info级别日志
     */
    fun i(message: String, tag: String = DEFAULT_TAG) {
        if (isDebug) {
            Log.i(tag, message)
        }
    }

    /**
     * Warning级别日志
     */
    fun w(message: String, tag: String = DEFAULT_TAG) {
        if (isDebug) {
            Log.w(tag, message)
        }
    }

    /**
     * Error级别日志
     */
    fun e(message: String, tag: String = DEFAULT_TAG) {
        if (isDebug) {
            Log.e(tag, message)
        }
    }

    /**
     * Verbose级别日志
     */
    fun v(message: String, tag: String = DEFAULT_TAG) {
        if (isDebug) {
            Log.v(tag, message)
        }
    }
}
