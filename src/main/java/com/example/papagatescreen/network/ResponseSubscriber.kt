/*
 * Collects a flow of BaseResponse<T> and sends each outcome to the caller's callbacks. onStart
 * runs before collection, onSuccess gets the data of a successful response whose data is non-null,
 * and onError gets a message in every other case. Exceptions thrown upstream go down the same
 * error path. Each error path first posts a toast to the main looper when showToast is true, then
 * calls onError on the collecting thread, and onComplete runs when the flow ends.
 */
package com.example.papagatescreen.network

import android.content.Context
import android.os.Handler
import android.os.Looper
import com.example.papagatescreen.utils.ToastPosition
import com.example.papagatescreen.utils.ToastType
import com.example.papagatescreen.utils.showCustomToast
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.catch
import kotlinx.coroutines.flow.onCompletion
import kotlinx.coroutines.flow.onStart

/**
 * 处理Flow<BaseResponse<T>>的订阅和错误处理
 * 
 * 使用示例：
 * ```
 * val flow = api.homePublish()
 * ResponseSubscriber<Data>(context,
 *     onStart = { showLoading() },
 *     onSuccess = { data -> 
 *         // 处理成功数据
 *     },
 *     onError = { message -> 
 *         // 处理错误
 *     },
 *     onComplete = { hideLoading() }
 * ).subscribe(flow)
 * ```
 * 
 * @param context 上下文，用于Toast
 * @param onStart 开始回调
 * @param onSuccess 成功回调，返回数据
 * @param onError 错误回调，返回错误信息
 * @param onComplete 完成回调
 * @param showToast 出错时是否显示Toast
 */
class ResponseSubscriber<T>(
    private val context: Context,
    private val onStart: (() -> Unit)? = null,
    private val onSuccess: (T) -> Unit,
    private val onError: (String) -> Unit,
    private val onComplete: (() -> Unit)? = null,
    private val showToast: Boolean = true,
) {
    /**
     * Bound to the main looper so that toasts can be posted from whatever thread collects the
     * flow.
     */
    private val mainHandler = Handler(Looper.getMainLooper())

    /**
     * 显示Toast提示
     */
    private fun showToast(message: String) {
        if (showToast) {
            // 确保在主线程运行
            mainHandler.post {
                context.showCustomToast(
                    message = message,
                    type = ToastType.ERROR,
                    position = ToastPosition.CENTER,
                    duration = 2000L
                )
            }
        }
    }

    /**
     * 订阅Flow
     *
     * @param flow Flow<BaseResponse<T>>
     */
    suspend fun subscribe(flow: Flow<BaseResponse<T>>) {
        // catch is placed after onStart, so it also handles exceptions thrown by the onStart
        // callback. onCompletion comes after catch, so onComplete runs after error handling on
        // both paths. Exceptions thrown inside the collect block are downstream of catch, so they
        // leave subscribe instead of reaching onError.
        flow.onStart { 
            onStart?.invoke() 
        }
            .catch { e ->
                // 处理网络异常
                val errorMessage = e.message ?: "网络请求失败"
                showToast(errorMessage)
                onError.invoke(errorMessage)
            }
            .onCompletion {
                onComplete?.invoke()
            }
            .collect { response ->
                if (response.isSuccess()) {
                    // 成功时获取data
                    val data = response.data
                    if (data != null) {
                        onSuccess.invoke(data)
                    } else {
                        // A success response with null data is treated as an error, so onSuccess
                        // never receives null.
                        val errorMsg = "数据为空"
                        showToast(errorMsg)
                        onError.invoke(errorMsg)
                    }
                } else {
                    // 其他情况，使用message显示Toast
                    val errorMsg = response.message
                    // For a non-success response, the server's own message is shown and passed on
                    // unchanged.
                    showToast(errorMsg)
                    onError.invoke(errorMsg)
                }
            }
    }
}
