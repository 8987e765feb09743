/*
 * Keeps string key-value pairs in a concurrent in-memory map that mirrors a private
 * SharedPreferences file, so reads come straight from memory while writes and deletions update
 * both. init must run first: it opens the file and copies every String entry into memory. Writes,
 * removals and clearAll take the same mutex, so the map and the file change in the same order.
 * Reads and snapshot skip the mutex and rely on ConcurrentHashMap for thread safety.
 */
package com.example.papagatescreen.utils

import android.content.Context
import android.content.SharedPreferences
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * 全局缓存工具类
 * 作用：统一管理应用内“简单键值数据”缓存，提供同步（便于在 Activity 内快速读写）和异步（用于协程）方式访问。
 * 支持内存缓存和SharedPreferences持久化存储。
 */
object GlobalCache {

    private const val PREFERENCES_NAME = "global_cache" // SharedPreferences 文件名
    /**
     * ConcurrentHashMap rejects null keys and values, so only non-null Strings are ever stored
     * here; readers use it without the mutex.
     */
    private val memory: MutableMap<String, String> = ConcurrentHashMap() // 内存缓存
    /**
     * Shared by init, putStringSync, remove and clearAll. Mutex is not reentrant, so none of these
     * may be called while the same caller already holds it.
     */
    private val mutex = Mutex() // 异步操作互斥锁
    private var scope = CoroutineScope(SupervisorJob() + Dispatchers.IO) // 协程作用域
    private lateinit var sharedPreferences: SharedPreferences // SharedPreferences 实例
    /**
     * Set only after loading finishes and checked under the mutex, so concurrent init calls load
     * the file once.
     */
    private var initialized = false // 是否完成初始化

    /**
     * 初始化全局缓存
     * 说明：建议在应用早期调用（例如 MainActivity onCreate 或 Application onCreate）。支持上下文参数以访问SharedPreferences。
     */
    suspend fun init(
        context: Context,
        persistenceProvider: Any? = null,
        coroutineScope: CoroutineScope? = null
    ) {
        // Writers queued behind this lock run only after sharedPreferences has been assigned.
        mutex.withLock {
            if (initialized) {
                LogUtil.i("GlobalCache: 已经初始化过，直接返回")
                return
            }
            if (coroutineScope != null) scope = coroutineScope
            
            // 初始化 SharedPreferences
            sharedPreferences = context.applicationContext.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE)
            
            // 从 SharedPreferences 加载数据到内存缓存
            loadFromSharedPreferences()
            
            initialized = true
            LogUtil.i("GlobalCache: 初始化完成，加载了 ${memory.size} 条数据")
        }
    }

    /**
     * 从 SharedPreferences 加载数据到内存缓存
     */
    private fun loadFromSharedPreferences() {
        val allData = sharedPreferences.all
        memory.clear() // 清空内存缓存
        for ((key, value) in allData) {
            // getAll returns every stored type, but only Strings are copied; Int or Boolean
            // entries stay in the file and never reach memory.
            if (value is String) {
                memory[key] = value // 加载字符串数据到内存
                LogUtil.i("GlobalCache: 从 SharedPreferences 加载数据: $key = $value")
            }
        }
    }

    /**
     * 保存数据到 SharedPreferences
     */
    private fun saveToSharedPreferences() {
        // Writes every memory entry through one editor and one apply. Keys missing from memory are
        // left in the file, because nothing is removed.
        val editor = sharedPreferences.edit()
        for ((key, value) in memory) {
            editor.putString(key, value) // 保存字符串数据
            LogUtil.i("GlobalCache: 保存数据到 SharedPreferences: $key = $value")
        }
        editor.apply() // 应用更改
    }

    /**
     * 保存单个数据到 SharedPreferences
     */
    private fun saveToSharedPreferences(key: String, value: String) {
        val editor = sharedPreferences.edit()
        editor.putString(key, value) // 保存单个字符串数据
        editor.apply() // 应用更改
        LogUtil.i("GlobalCache: 保存单个数据到 SharedPreferences: $key = $value")
    }

    /**
     * 同步写入（阻塞调用线程）
     * 写入内存并提交到 SharedPreferences。
     */
    fun putStringSync(key: String, value: String) {
        LogUtil.i("GlobalCache.putStringSync: $key = $value")
        // runBlocking holds the calling thread until the lock is free and the edit is queued. On
        // the main thread it also waits out any other holder of the mutex.
        runBlocking {
            mutex.withLock {
                memory[key] = value // 写入内存
                saveToSharedPreferences(key, value) // 持久化到 SharedPreferences
            }
        }
    }

    /**
     * 同步读取原始值（可能为 null）
     * 返回存储的原始数据值，不进行任何格式处理。
     */
    fun getSyncRaw(key: String): String? {
        // Reads without the lock, so a value from a concurrent write may not be visible yet.
        // Before init the map is empty and this returns null.
        val value = memory[key]
        LogUtil.i("GlobalCache.getSyncRaw: $key = $value")
        return value
    }

    /**
     * 同步读取数据（可能为 null）
     * 返回存储的字符串数据，如果不存在则返回默认值。
     */
    fun getStringSync(key: String, default: String? = null): String? {
        val value = memory[key]
        LogUtil.i("GlobalCache.getStringSync: $key = $value, default = $default")
        // Only null falls back to the default. A missing key with default "0" gives "0", while a
        // stored "" is returned as is.
        return value ?: default
    }

    /**
     * 删除单个数据
     * 从内存和 SharedPreferences 中删除指定数据。
     */
    suspend fun remove(key: String) {
        LogUtil.i("GlobalCache.remove: $key")
        mutex.withLock {
            // Memory and file change under one lock, so a concurrent putStringSync cannot land
            // between the two removals.
            memory.remove(key) // 从内存中删除
            val editor = sharedPreferences.edit()
            editor.remove(key) // 从 SharedPreferences 中删除
            editor.apply()
        }
    }

    /**
     * 清空全部缓存
     * 清空内存缓存和 SharedPreferences 中的所有数据。
     */
    suspend fun clearAll() {
        LogUtil.i("GlobalCache.clearAll")
        mutex.withLock {
            memory.clear() // 清空内存缓存
            val editor = sharedPreferences.edit()
            editor.clear() // 清空 SharedPreferences
            editor.apply()
        }
    }

    /**
     * 获取数据的快照（可用于调试日志）
     * 返回当前所有字符串数据的副本。
     */
    fun snapshot(): Map<String, String> = memory.toMap()

    /**
     * 设置协程作用域（可在 init 时传入，也可单独更新）
     */
    fun setCoroutineScope(coroutineScope: CoroutineScope) {
        scope = coroutineScope
    }
}
