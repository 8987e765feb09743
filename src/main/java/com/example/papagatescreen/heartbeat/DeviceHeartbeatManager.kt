/*
 * Runs a background loop that checks device information once a minute until it is cancelled. The
 * single loop is held in heartbeatJob, and starting it again first cancels the old one. Results
 * reach the caller only through the optional onSuccess and onError callbacks.
 */
package com.example.papagatescreen.heartbeat

import android.content.Context
import com.example.papagatescreen.utils.DeviceInfoChecker
import com.example.papagatescreen.utils.LogUtil
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import java.util.concurrent.CancellationException

/**
 * 设备心跳服务管理器，负责周期性调用设备信息检查接口
 */
object DeviceHeartbeatManager {
    private var heartbeatJob: Job? = null
    private const val HEARTBEAT_INTERVAL_MS = 60000L // 1分钟间隔

    /**
     * 启动心跳服务
     * @param deviceId 设备ID
     * @param context 应用上下文
     * @param onSuccess 可选的成功回调
     * @param onError 可选的失败回调
     */
    fun startHeartbeat(
        deviceId: String,
        context: Context,
        onSuccess: (() -> Unit)? = null,
        onError: (() -> Unit)? = null
    ) {
        // 停止已有的心跳任务
        stopHeartbeat()
        
        // 创建新的心跳任务
        heartbeatJob = CoroutineScope(Dispatchers.IO).launch {
            // The try wraps the whole loop, so any exception other than cancellation calls onError
            // once and ends the heartbeat for good.
            try {
                while (isActive) {
                    LogUtil.i("DeviceHeartbeatManager: 执行设备信息检查")
                    // 调用设备信息检查接口
                    DeviceInfoChecker.checkDeviceInfo(
                        deviceId = deviceId,
                        context = context,
                        successCallback = {
                            LogUtil.i("DeviceHeartbeatManager: 设备信息检查成功")
                            onSuccess?.invoke()
                        },
                        errorCallback = {
                            LogUtil.e("DeviceHeartbeatManager: 设备信息检查失败")
                            onError?.invoke()
                        }
                    )
                    
                    // 等待下一次检查
                    delay(HEARTBEAT_INTERVAL_MS)
                }
            } catch (e: CancellationException) {
                // Reached when stopHeartbeat cancels the job, usually while it waits in delay. The
                // loop ends quietly, without calling onError.
                LogUtil.i("DeviceHeartbeatManager: 心跳任务已取消")
            } catch (e: Exception) {
                LogUtil.e("DeviceHeartbeatManager: 心跳任务异常: $e")
                onError?.invoke()
            }
        }
        
        // launch returns at once, so this is logged before the first check runs. The first check
        // starts right away rather than after one minute.
        LogUtil.i("DeviceHeartbeatManager: 心跳服务已启动，每1分钟执行一次")
    }

    /**
     * 停止心跳服务
     */
    fun stopHeartbeat() {
        heartbeatJob?.let {
            if (it.isActive) {
                it.cancel()
                LogUtil.i("DeviceHeartbeatManager: 心跳服务已停止")
            }
        }
        // Cleared even if the job had already ended, so a later call does nothing.
        heartbeatJob = null
    }
}
