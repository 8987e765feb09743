package com.example.papagatescreen.network

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flow

/**
 * 网络请求管理器，用于处理网络请求并返回结果
 */
object NetworkManager {
    
    // API服务实例
    @Volatile
    private var _apiService: ApiService? = null

    /**
     * 重置API服务实例，用于在BASE_URL变更后刷新Retrofit
     */
    fun resetApiService() {
        // The next getApiService() call builds a fresh Retrofit and service with the current
        // BASE_URL. Instances already handed out keep the old one.
        RetrofitProvider.reset()
        _apiService = null
    }
    
    /**
     * 获取API服务实例（双重检查延迟创建）
     */
    fun getApiService(): ApiService {
        if (_apiService == null) {
            synchronized(this) {
                if (_apiService == null) {
                    // The second check stops two threads from each creating a service.
                    _apiService = RetrofitProvider.createService(ApiService::class.java)
                }
            }
        }
        return _apiService!!
    }
    
    /**
     * 执行网络请求并返回Flow
     * @param request 网络请求函数
     * @return Flow<BaseResponse<T>> 网络请求结果Flow
     */
    fun <T> executeRequest(request: suspend () -> BaseResponse<T>): Flow<BaseResponse<T>> = flow {
        // The flow is cold, so request runs again on every collect, and its exceptions reach the
        // collector.
        emit(request())
    }
}
