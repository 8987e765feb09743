package com.example.papagatescreen.ui.splash

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.provider.Settings
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.lifecycle.lifecycleScope
import com.example.papagatescreen.MainActivity
import com.example.papagatescreen.heartbeat.NetworkHeartbeatManager
import com.example.papagatescreen.ui.components.NetworkStatusOverlay
import com.example.papagatescreen.utils.LogUtil
import com.example.papagatescreen.utils.hideSystemBars
import kotlinx.coroutines.launch

class SplashActivity : ComponentActivity() {

    /** 悬浮窗权限申请 launcher */
    private val overlayPermissionLauncher = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
        if (result.resultCode == RESULT_OK) {
            // Only the result code is logged; the permission itself is not checked again here.
            LogUtil.i("SplashActivity: 已获取悬浮窗权限")
        } else {
            LogUtil.i("SplashActivity: 用户拒绝了悬浮窗权限")
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        enableEdgeToEdge()

        // Runs before the collectors and setContent below, which all read isNetworkAvailable.
        NetworkHeartbeatManager.init(this)

        // 监听网络状态变化
        lifecycleScope.launch {
            // Only logs changes; the collection ends when lifecycleScope is cancelled on destroy.
            NetworkHeartbeatManager.isNetworkAvailable().collect { isAvailable ->
                LogUtil.i("SplashActivity: 网络状态变化 - 可用: $isAvailable")
            }
        }

        // 隐藏系统栏
        hideSystemBars(this)

        checkAndRequestOverlayPermission()

        setContent {
            // 监听网络状态
            val isNetworkAvailable by NetworkHeartbeatManager.isNetworkAvailable().collectAsState()

            // 创建叠加层状态管理
            val isNetworkError = !isNetworkAvailable

            // 在这里重新构建UI，确保网络状态变化时立即更新
            NetworkStatusOverlay(
                isNetworkError = isNetworkError,
                onTestNetwork = {
                    LogUtil.i("SplashActivity: 手动测试网络状态")
                    NetworkHeartbeatManager.checkNetworkStatus(this@SplashActivity, showToast = true)
                },
                onHideSystemBars = { hideSystemBars(this@SplashActivity) }
            ) {
                val isNetworkAvailable by NetworkHeartbeatManager.isNetworkAvailable().collectAsState()
                // hasOverlayPermission() is read only when this content recomposes, not when the
                // permission changes.
                SplashScreen(
                    onNavigateToMain = {
                        val intent = Intent(this@SplashActivity, MainActivity::class.java)
                        startActivity(intent)
                        overridePendingTransition(0, 0) // 无动画切换
                        finish() // 关闭启动页，防止返回
                    },
                    context = this@SplashActivity,
                    hasNetwork = isNetworkAvailable,
                    hasOverlayPermission = hasOverlayPermission(),
                    requestOverlayPermission = { requestOverlayPermission() }
                )
            }
        }

    }

    /** 检查悬浮窗权限 */
    fun hasOverlayPermission(): Boolean {
        return Settings.canDrawOverlays(this)
    }

    /** 请求悬浮窗权限 */
    fun requestOverlayPermission() {
        val intent = Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION).apply {
            // The package URI opens the overlay setting for this app only.
            data = Uri.parse("package:${this@SplashActivity.packageName}")
        }
        overlayPermissionLauncher.launch(intent)
    }

    /** 检查并申请悬浮窗权限 */
    private fun checkAndRequestOverlayPermission() {
        if (!hasOverlayPermission()) {
            LogUtil.i("SplashActivity: 没有悬浮窗权限，需要请求")
            // 无权限则在页面恢复后引导用户设置
            lifecycleScope.launchWhenResumed {
                // Waits until the activity is resumed before opening the settings screen.
                requestOverlayPermission()
            }
        }
        else{
            LogUtil.i("SplashActivity: 已有悬浮窗权限")
        }
    }

    override fun onResume() {
        super.onResume()

        // System bars can reappear while another screen is in front, such as the overlay settings
        // page, so they are hidden again on every resume.
        hideSystemBars(this)
    }

    override fun onDestroy() {
        super.onDestroy()
    }
}
