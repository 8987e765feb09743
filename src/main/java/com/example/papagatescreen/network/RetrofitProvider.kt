/*
 * Holds a single lazily built Retrofit instance and creates API service proxies from it.
 * getRetrofit builds the instance through init on first use. reset clears it so that the next call
 * rebuilds it with a new client and a new Gson.
 */
package com.example.papagatescreen.network

import com.example.papagatescreen.network.adapter.IntTypeAdapter
import com.example.papagatescreen.network.adapter.LongTypeAdapter
import com.google.gson.GsonBuilder
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

/**
 * Retrofit提供者
 */
object RetrofitProvider {
    private var retrofit: Retrofit? = null

    /**
     * 初始化Retrofit
     */
    fun init() {
        // Gson looks up adapters by exact type, so each adapter is registered for both the
        // primitive and the boxed class.
        val gson = GsonBuilder()
            .setLenient()
            .registerTypeAdapter(Int::class.java, IntTypeAdapter())
            .registerTypeAdapter(java.lang.Integer::class.java, IntTypeAdapter())
            .registerTypeAdapter(Long::class.java, LongTypeAdapter())
            .registerTypeAdapter(java.lang.Long::class.java, LongTypeAdapter())
            .create()

        retrofit = Retrofit.Builder()
            .baseUrl(NetworkConfig.BASE_URL)
            .client(OkHttpProvider.createOkHttpClient())
            .addConverterFactory(GsonConverterFactory.create(gson))
            .build()
    }

    /**
     * 获取Retrofit实例
     */
    fun getRetrofit(): Retrofit {
        if (retrofit == null) {
            init()
        }
        return retrofit!!
    }

    /**
     * 创建API服务
     */
    fun <T> createService(serviceClass: Class<T>): T {
        return getRetrofit().create(serviceClass)
    }

    /**
     * 重置Retrofit
     */
    fun reset() {
        // Only drops the reference, and the next getRetrofit call rebuilds the instance.
        retrofit = null
    }
}
