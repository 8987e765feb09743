/*
 * Holds small helpers: one normalizes an API host URL, one hides the system bars through the
 * insets controller on API 30 and above or through visibility flags below that, and one derives a
 * 12-character device ID. The ID hashes the Android ID with the build fingerprint, brand and model
 * through sha256Hex. If that fails, it falls back to a hash that includes the current time.
 */
package com.example.papagatescreen.utils

import android.annotation.SuppressLint
import android.app.Activity
import android.content.Context
import android.os.Build
import android.provider.Settings
import android.view.View
import android.view.WindowInsets
import android.view.WindowInsetsController
import java.security.MessageDigest
import java.util.Locale

/**
 * 格式化 API 主机地址
 *
 * - 去掉空格
 * - 必须以 http:// 或 https:// 开头
 * - 自动补齐末尾 /
 *
 * 返回 null 表示格式非法
 */
fun formatApiHost(host: String): String? {
    // 去掉空格
    val value = host.filterNot { it.isWhitespace() }

    // 校验协议
    val prefix = when {
        value.startsWith("https://") -> "https://"
        value.startsWith("http://") -> "http://"
        else -> return null
    }

    // 校验域名部分非空
    val hostPart = value.substring(prefix.length)
    if (hostPart.isEmpty()) return null

    // 自动补齐末尾/
    return if (value.endsWith("/")) value else "$value/"
}

fun Activity.hideSystemBars() {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
        // 关闭系统窗口自动适配
        window.setDecorFitsSystemWindows(false)

        window.insetsController?.apply {
            // 隐藏顶部状态栏和底部导航栏
            hide(WindowInsets.Type.systemBars())

            // 交互方式：上滑/下滑时系统栏短暂显示
            systemBarsBehavior =
                WindowInsetsController.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE
        }
    } else {
        // Android 11 以下
        @Suppress("DEPRECATION")
        window.decorView.systemUiVisibility =
            (View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                    or View.SYSTEM_UI_FLAG_FULLSCREEN
                    or View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY)
    }
}

/**
 * 生成稳定的设备ID
 *
 * 思路：
 * 1. 优先使用 Android ID
 * 2. 再结合 Build 信息
 * 3. 使用 SHA-256 生成固定长度 ID
 */
@SuppressLint("HardwareIds")
fun Context.getDeviceUniqueId(): String {
    return try {
        val androidId = Settings.Secure.getString(
            contentResolver,
            Settings.Secure.ANDROID_ID
        ) ?: "unknown_android_id"

        val buildInfo = Build.FINGERPRINT +
                "|" + Build.BRAND +
                "|" + Build.MODEL

        // The parts are joined with "|", giving the form "androidId|fingerprint|brand|model".
        val rawId = "$androidId|$buildInfo"

        // 生成 SHA-256，截取前 12 位
        sha256Hex(rawId).substring(0, 12)
    } catch (e: Exception) {
        e.printStackTrace()
        LogUtil.e("getDeviceUniqueId 出现异常", (e.message?:""))

        // 兜底：由 Build 信息和当前时间生成
        sha256Hex(
            Build.MANUFACTURER + Build.MODEL + Build.BRAND + System.currentTimeMillis()
        ).substring(0, 12)
    }
}

/**
 * Each digest byte becomes two hex digits, which are then uppercased with a fixed locale. The
 * result is 64 characters long, and callers keep the first 12.
 */
private fun sha256Hex(input: String): String =
    MessageDigest.getInstance("SHA-256")
        .digest(input.toByteArray())
        .joinToString("") { "%02x".format(it) }
        .uppercase(Locale.US)
