/*
 * Replaces any toast already on screen with a new floating view, then takes that view away after a
 * delay. showToast first calls removeToast, then inflates the layout and sets its text and
 * optional icon. It then builds window layout parameters for the chosen position, adds the view
 * and starts a timer. The three fields hold the current window manager, view and parameters, and
 * removeToast clears them together. A pending timer compares the view it showed against the field,
 * so it removes only its own toast.
 */
package com.example.papagatescreen.utils

import android.content.Context
import android.graphics.PixelFormat
import android.util.Log
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.WindowManager
import android.widget.ImageView
import android.widget.TextView
import com.example.papagatescreen.R
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * 视图管理器，处理悬浮 TOAST 视图的创建、显示和移除
 */
class ToastViewManager {
    private var windowManager: WindowManager? = null
    private var toastView: View? = null
    private var params: WindowManager.LayoutParams? = null

    /**
     * 显示悬浮 TOAST
     */
    fun showToast(
        context: Context,
        message: String,
        type: ToastType?,
        position: ToastPosition,
        duration: Long
    ) {
        // 移除现有 toastView
        removeToast()

        // 初始化 WindowManager
        windowManager = context.getSystemService(Context.WINDOW_SERVICE) as WindowManager
        // The layout is inflated with a null parent because the view is attached straight to the
        // window, not to a view tree.
        toastView = LayoutInflater.from(context).inflate(R.layout.custom_toast, null)

        // 设置消息
        val messageView = toastView?.findViewById<TextView>(R.id.toast_message)
        messageView?.text = message

        // 设置图标
        val iconView = toastView?.findViewById<ImageView>(R.id.toast_icon)
        // A null type hides the icon with GONE, so it takes no space; each of the three types sets
        // its own drawable.
        if (type != null) {
            iconView?.visibility = View.VISIBLE
            when (type) {
                ToastType.SUCCESS -> iconView?.setImageResource(R.drawable.success_toast)
                ToastType.ERROR -> iconView?.setImageResource(R.drawable.error_toast)
                ToastType.WARNING -> iconView?.setImageResource(R.drawable.warning_toast)
            }
        } else {
            iconView?.visibility = View.GONE
        }

        // 设置布局参数
        params = WindowManager.LayoutParams().apply {
            format = PixelFormat.TRANSLUCENT
            // Not focusable and not touch-modal, so the toast takes no key input and touches
            // outside it reach the windows behind. It also keeps the screen on while it is shown.
            flags = WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON or
                    WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL or
                    WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
            gravity = when (position) {
                ToastPosition.TOP -> Gravity.TOP or Gravity.CENTER_HORIZONTAL
                ToastPosition.CENTER -> Gravity.CENTER
                ToastPosition.BOTTOM -> Gravity.BOTTOM or Gravity.CENTER_HORIZONTAL
            }
            // 调整 y 偏移
            when (position) {
                // On a screen 2000 pixels tall, TOP places the toast 500 px below the top edge.
                ToastPosition.TOP -> y = context.resources.displayMetrics.heightPixels / 4
                ToastPosition.CENTER -> y = 0
                ToastPosition.BOTTOM -> y = -context.resources.displayMetrics.heightPixels / 4
            }
            width = WindowManager.LayoutParams.WRAP_CONTENT
            height = WindowManager.LayoutParams.WRAP_CONTENT
            alpha = 0.9f // 透明度
        }
        val layoutParams = params
        if (layoutParams != null) {
            // 显示 toastView
            try {
                // If addView throws, the error is logged and the method returns before any removal
                // timer is scheduled.
                windowManager?.addView(toastView, layoutParams)
            } catch (e: Exception) {
                Log.e("CustomToast", "Failed to show toast: ${e.message}")
                return
            }

            // 定时移除 toastView
            val shownView = toastView
            CoroutineScope(Dispatchers.Main).launch {
                // When the timer fires, it removes its own toast only, never a newer one.
                delay(duration)
                // The check compares references, not equality. removeToast sets the field to null,
                // so a toast that was already removed also fails the check.
                if (toastView === shownView) removeToast()
            }
        }
    }

    /**
     * 移除悬浮 TOAST
     */
    fun removeToast() {
        // Does nothing unless both a view and a window manager are held. When both are held, the
        // fields are cleared even if removeView threw.
        toastView?.let { view ->
            windowManager?.let { wm ->
                try {
                    wm.removeView(view)
                } catch (e: Exception) {
                    // 忽略移除失败
                    Log.e("CustomToast", "Failed to remove toast: ${e.message}")
                }
                toastView = null
                windowManager = null
                params = null
            }
        }
    }
}
