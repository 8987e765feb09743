/*
 * Polls the device's network connectivity every 3 seconds on a background coroutine and publishes
 * the latest result as a StateFlow that other code can observe. init runs one immediate check and
 * then starts the loop. startHeartbeat first cancels any running loop, so after a repeat call only
 * the job held in heartbeatJob keeps polling. checkNetworkStatus is shared by the loop and by
 * manual callers, and only the manual path shows a toast. stopHeartbeat cancels the job and clears
 * the reference.
 */
package com.example.papagatescreen.heartbeat

import android.content.Context
import com.example.papagatescreen.utils.LogUtil
import com.example.papagatescreen.utils.NetworkUtils
import com.example.papagatescreen.utils.ToastPosition
import com.example.papagatescreen.utils.ToastType
import com.example.papagatescreen.utils.showCustomToast
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * 网络心跳服务管理器
 * 负责网络状态监测和心跳服务的生命周期管理
 */
object NetworkHeartbeatManager {
    // 心跳间隔（毫秒）
    private const val HEARTBEAT_INTERVAL_MS = 3000L
    
    // 网络状态监测
    private val _isNetworkAvailable = MutableStateFlow(true)
    /**
     * Starts as true, so observers see "available" until the first check runs.
     */
    val isNetworkAvailable: StateFlow<Boolean> = _isNetworkAvailable.asStateFlow()
    
    // 心跳任务
    private var heartbeatJob: Job? = null
    
    /**
     * 初始化网络心跳服务
     * @param context 应用上下文
     */
    fun init(context: Context) {
        // 立即检查一次网络状态
        checkNetworkStatus(context)
        
        // 启动心跳任务
        startHeartbeat(context)
    }
    
    /**
     * 启动心跳任务
     * @param context 应用上下文
     */
    private fun startHeartbeat(context: Context) {
        // 先停止之前的任务
        stopHeartbeat()
        
        // 启动新的心跳任务
        heartbeatJob = CoroutineScope(Dispatchers.IO).launch {
            // Any exception thrown by a check ends the loop for good. It is only logged below, and
            // the job completes without restarting.
            try {
                // Checks start at about 0s, 3s, 6s and so on, each shifted by however long the
                // previous check took. Once the job is cancelled, delay throws, so cancellation
                // normally ends the loop through the catch below.
                while (isActive) {
                    // 检查网络状态，但不显示Toast
                    checkNetworkStatus(context, isManualTest = false)
                    // 等待指定的间隔时间
                    delay(HEARTBEAT_INTERVAL_MS)
                }
            } catch (e: Exception) {
                // 取消异常属于正常的任务取消行为，仅记录日志
                if (e is CancellationException) {
                    LogUtil.i("NetworkHeartbeatManager: 心跳任务已取消")
                } else {
                    LogUtil.e("NetworkHeartbeatManager: 心跳任务异常: ${e}")
                }
            }
        }
        // Integer division: 3000/1000 logs 3, but an interval under 1000 ms would log 0.
        LogUtil.i("NetworkHeartbeatManager: 网络心跳服务已启动，每${HEARTBEAT_INTERVAL_MS/1000}秒执行一次")
    }
    
    /**
     * 检查网络状态
     * @param context 应用上下文
     * @param isManualTest 是否为用户手动触发（手动触发时显示Toast提示，心跳服务不显示）
     */
    fun checkNetworkStatus(context: Context, isManualTest: Boolean = false) {
        val isAvailable = NetworkUtils.isNetworkAvailable(context)
        // StateFlow only notifies collectors when the value changes, so repeated identical results
        // every 3 seconds emit nothing new.
        _isNetworkAvailable.value = isAvailable
        
        // 只有在用户手动触发时才显示Toast，心跳服务不显示
        if (isManualTest) {
            if (isAvailable) {
                context.showCustomToast("网络连接正常", ToastType.SUCCESS, ToastPosition.CENTER, 2000)
            } else {
                context.showCustomToast("网络连接失败", ToastType.ERROR, ToastPosition.CENTER, 2000)
            }
        }
    }
    
    /**
     * 停止心跳服务
     */
    fun stopHeartbeat() {
        // A job that has already completed or was never started is dropped without the stop log.
        if (heartbeatJob?.isActive == true) {
            heartbeatJob?.cancel()
            LogUtil.i("NetworkHeartbeatManager: 网络心跳服务已停止")
        }
        // The reference is cleared in every case, so the next startHeartbeat begins from null.
        heartbeatJob = null
    }
}
