/*
 * Shows a custom floating toast from any Context by passing a non-blank message to one lazily
 * created ToastViewManager that every caller shares.
 */
package com.example.papagatescreen.utils

import android.content.Context
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

// 单例 ToastViewManager
private val toastViewManager by lazy { ToastViewManager() }

// 扩展函数定义
fun Context.showCustomToast(
    message: String,
    type: ToastType? = null,
    position: ToastPosition = ToastPosition.CENTER,
    duration: Long = 2000L
) {
    if (message.isBlank()) return
    // Hands the work to the main dispatcher, where the shared manager adds and removes its window
    // view.
    CoroutineScope(Dispatchers.Main).launch {
        toastViewManager.showToast(this@showCustomToast, message, type, position, duration)
    }
}
