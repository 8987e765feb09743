/*
 * Builds an OkHttpClient from NetworkConfig values read at call time: 30-second connect, read and
 * write timeouts, a body-level logging interceptor when DEBUG is set, and an interceptor that adds
 * headers based on TokenManager. Each call returns a new client, so config changes only affect
 * clients built afterwards.
 */
package com.example.papagatescreen.network

import com.example.papagatescreen.utils.LogUtil
import java.util.concurrent.TimeUnit
import okhttp3.Interceptor
import okhttp3.OkHttpClient
import okhttp3.logging.HttpLoggingInterceptor

/**
 * OkHttp客户端提供者
 * 负责创建和配置OkHttpClient实例
 */
object OkHttpProvider {
    
    /**
     * 创建OkHttpClient实例
     */
    fun createOkHttpClient(): OkHttpClient {
        val builder = OkHttpClient.Builder()
            // 设置连接超时时间
            .connectTimeout(NetworkConfig.CONNECT_TIMEOUT, TimeUnit.SECONDS)
            // 设置读取超时时间
            .readTimeout(NetworkConfig.READ_TIMEOUT, TimeUnit.SECONDS)
            // 设置写入超时时间
            .writeTimeout(NetworkConfig.WRITE_TIMEOUT, TimeUnit.SECONDS)
        
        // 如果是调试模式，添加日志拦截器
        if (NetworkConfig.DEBUG) {
            // Added before the header interceptor, so the request it logs does not yet carry the
            // Authorization and Origin headers.
            val loggingInterceptor = HttpLoggingInterceptor { message ->
                LogUtil.d(message)
            }.apply {
                // BODY logs headers plus full request and response bodies.
                level = HttpLoggingInterceptor.Level.BODY
            }
            builder.addInterceptor(loggingInterceptor)
        }
        
        // 添加自定义拦截器，用于处理Token和公共头
        builder.addInterceptor(object : Interceptor {
            override fun intercept(chain: Interceptor.Chain): okhttp3.Response {
                val originalRequest = chain.request()
                val requestBuilder = originalRequest.newBuilder()
                
                // 添加公共请求头
                val token = TokenManager.getToken()
                // The token is read on every request, so a new token applies without rebuilding
                // the client. A null token sends the request unchanged.
                if (token != null) {
                    // addHeader appends, so an Authorization header already on the request stays
                    // alongside this one.
                    requestBuilder.addHeader("Authorization", "Bearer $token")
                    requestBuilder.addHeader("Origin", "origin.example:8180")
                }
                
                // 继续处理请求
                return chain.proceed(requestBuilder.build())
            }
        })
        
        return builder.build()
    }
}
