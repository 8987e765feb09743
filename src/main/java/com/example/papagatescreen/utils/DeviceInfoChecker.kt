/*
 * Fetches this device's record from the server, keeps the latest answer in a shared StateFlow and
 * reports the outcome through callbacks posted on the main dispatcher. checkDeviceInfo builds the
 * request flow in an IO coroutine and hands it to a ResponseSubscriber, whose success handler
 * stores the record and then branches on its status. The stored value can also be read, replaced
 * or cleared directly.
 */
package com.example.papagatescreen.utils

import android.content.Context
import com.example.papagatescreen.network.NetworkManager
import com.example.papagatescreen.network.ResponseSubscriber
import com.example.papagatescreen.network.response.DeviceInfo
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

object DeviceInfoChecker {
    private val _deviceInfoFlow = MutableStateFlow<DeviceInfo?>(null)
    val deviceInfoFlow: StateFlow<DeviceInfo?> = _deviceInfoFlow.asStateFlow()

    /**
     * Each call starts its own coroutine in a fresh scope, so repeated calls run independently and
     * the response assigned last is the one the flow keeps.
     */
    fun checkDeviceInfo(
        deviceId: String,
        context: Context,
        successCallback: () -> Unit,
        errorCallback: () -> Unit = {}
    ) {
        // 使用协程处理耗时任务
        CoroutineScope(Dispatchers.IO).launch {
            // 创建请求流
            val flow = NetworkManager.executeRequest {
                NetworkManager.getApiService().getDeviceInfo(deviceId)
            }
            
            // 使用ResponseSubscriber处理响应
            val subscriber = ResponseSubscriber<DeviceInfo>(
                context = context,
                onSuccess = { deviceInfo ->
                    LogUtil.i("DeviceInfoChecker: getDeviceInfo 接口调用成功: $deviceInfo")
                    
                    try {
                        // 保存设备信息到StateFlow
                        // Every answered status is stored, so collectors also see a device that
                        // is no longer active.
                        _deviceInfoFlow.value = deviceInfo

                        // 检查设备状态
                        if (deviceInfo.status != 1) {
                            // 在主线程显示Toast和执行错误回调
                            CoroutineScope(Dispatchers.Main).launch {
                                // Reached for any status other than 1, zero included. The toast
                                // and errorCallback share one main-dispatcher coroutine, so the
                                // callback runs after the toast call returns.
                                context.showCustomToast(
                                    "该设备 未注册或未激活，请联系管理员激活 设备ID: $deviceId",
                                    ToastType.WARNING
                                )
                                errorCallback()
                            }
                        } else {
                            LogUtil.i("DeviceInfoChecker: 设备信息已保存到StateFlow")
                            
                            // 在主线程执行成功回调
                            CoroutineScope(Dispatchers.Main).launch {
                                successCallback()
                            }
                        }
                    } catch (e: Exception) {
                        // Catches failures raised while storing or checking the record.
                        LogUtil.e("DeviceInfoChecker: 处理response失败: $e")
                        
                        // 在主线程显示Toast和执行错误回调
                        CoroutineScope(Dispatchers.Main).launch {
                            context.showCustomToast(
                                "请联系管理员注册设备 设备ID: $deviceId",
                                ToastType.WARNING
                            )
                            errorCallback()
                        }
                    }
                },
                onError = { msgError ->
                    LogUtil.e("DeviceInfoChecker: getDeviceInfo 接口调用失败: $msgError")
                    // 在主线程执行错误回调
                    CoroutineScope(Dispatchers.Main).launch {
                        // A failed request shows no toast, unlike the two warning paths, and the
                        // flow keeps its previous value.
                        errorCallback()
                    }
                }
            )
            
            subscriber.subscribe(flow)
        }
    }
    
    fun getDeviceInfo(): DeviceInfo? {
        // Returns a snapshot, null before anything is stored or after clearDeviceInfo.
        return _deviceInfoFlow.value
    }
    
    fun clearDeviceInfo() {
        _deviceInfoFlow.value = null
    }

    /**
     * Skips the status check, so a record with any status, or null, reaches collectors.
     */
    fun setDeviceInfo(deviceInfo: DeviceInfo?) {
        _deviceInfoFlow.value = deviceInfo
    }
}
