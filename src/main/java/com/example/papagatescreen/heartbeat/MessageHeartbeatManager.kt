/*
 * Polls the server every second for a device's latest entry message and passes each new one to a
 * MessageCallback. A coroutine on the IO dispatcher, held in heartbeatJob, calls getEnterMsg. A
 * failed poll is reported through a toast and onError. New data goes through
 * MessageProcessor.processMessage to onMessageReceived. lastMsgId makes sure a message returned on
 * several polls is delivered only once.
 */
package com.example.papagatescreen.heartbeat

import android.content.Context
import com.example.papagatescreen.network.NetworkManager
import com.example.papagatescreen.network.response.MessageProcessor
import com.example.papagatescreen.utils.LogUtil
import com.example.papagatescreen.utils.ToastType
import com.example.papagatescreen.utils.showCustomToast
import com.google.gson.JsonSyntaxException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import java.util.concurrent.CancellationException

object MessageHeartbeatManager {
    interface MessageCallback {
        fun onMessageReceived(message: MessageProcessor.ProcessedMessage?)
        fun onError(error: String)
    }

    private var heartbeatJob: Job? = null
    private const val HEARTBEAT_INTERVAL_MS = 1000L // 1秒间隔
    /**
     * stopHeartbeat does not clear this, so after a restart a message delivered before the stop is
     * still skipped.
     */
    private var lastMsgId: String? = null

    fun startHeartbeat(deviceId: String, context: Context, callback: MessageCallback) {
        stopHeartbeat()
        heartbeatJob = CoroutineScope(Dispatchers.IO).launch {
            while (isActive) {
                // The try sits inside the loop, so a failed poll is only reported, and the next
                // poll still runs a second later.
                try {
                    val enterMsgResult = NetworkManager.getApiService().getEnterMsg(deviceId)
                    LogUtil.i("MessageHeartbeatManager: 获取消息结果: $enterMsgResult")
                    if (!enterMsgResult.isSuccess()) {
                        // 错误信息也从 message 字段获取
                        val errorMsg = enterMsgResult.message
                        // This runs on every failing poll, so a server that keeps refusing gives a
                        // toast and an onError call each second.
                        context.showCustomToast(errorMsg, ToastType.ERROR)
                        callback.onError(errorMsg)
                    } else {
                        val data = enterMsgResult.data
                        if (data != null) {
                            val msgId = data.msg_id
                              LogUtil.i("MessageHeartbeatManager: 当前消息ID: $msgId, 上一次消息ID: $lastMsgId")
                            
                            // Example: polls returning ids A, A, B deliver A, skip the second A,
                            // then deliver B. lastMsgId starts as null, so a first non-null id is
                            // delivered.
                            if (msgId != lastMsgId) {
                                val processedMessage = MessageProcessor.processMessage(data)
                                // lastMsgId is set only after this call returns. If the callback
                                // throws, the generic catch reports the error and the same message
                                // is tried again on the next poll.
                                callback.onMessageReceived(processedMessage)
                                
                                // 更新上一次的消息ID
                                lastMsgId = msgId
                                LogUtil.i("MessageHeartbeatManager: 消息处理完成，更新上一次消息ID为: $msgId")
                            } else {
                                LogUtil.i("MessageHeartbeatManager: 消息ID相同，不重复处理")
                            }
                        } else {
                            LogUtil.i("MessageHeartbeatManager: data字段类型不是DevicePassageRecord，不处理: $data")
                        }
                    }
                } catch (e: JsonSyntaxException) {
                    // 处理数组返回的情况
                    if (e.message?.contains("Expected BEGIN_OBJECT but was BEGIN_ARRAY") == true) {
                        // Gson gives this text when data is a JSON array instead of an object. The
                        // poll is treated as having no message and is not reported to the
                        // callback.
                        LogUtil.i("MessageHeartbeatManager: 接口返回空数组，跳过处理")
                    } else {
                        LogUtil.e("MessageHeartbeatManager: Json解析异常，可能是data字段类型不匹配")
                        LogUtil.e("MessageHeartbeatManager: 异常详情: ${e.message}")
                    }
                } catch (e: CancellationException) {
                    LogUtil.i("MessageHeartbeatManager: 心跳任务已取消")
                    // This catches only cancellation during the request. Cancellation during delay
                    // happens outside the try and ends the coroutine directly. In neither case is
                    // onError called.
                    break
                } catch (e: Exception) {
                    LogUtil.e("MessageHeartbeatManager: 心跳任务异常: $e")
                    val errorMsg = "获取消息异常: ${e.message}"
                    context.showCustomToast(errorMsg, ToastType.ERROR)
                    callback.onError(errorMsg)
                }
                delay(HEARTBEAT_INTERVAL_MS)
            }
        }
        LogUtil.i("MessageHeartbeatManager: 消息心跳服务已启动，每1秒执行一次")
    }

    fun stopHeartbeat() {
        heartbeatJob?.let {
            if (it.isActive) {
                it.cancel()
                LogUtil.i("MessageHeartbeatManager: 消息心跳服务已停止")
            }
        }
        heartbeatJob = null
    }
}
