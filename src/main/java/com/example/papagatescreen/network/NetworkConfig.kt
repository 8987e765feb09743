package com.example.papagatescreen.network

/**
 * 网络配置类，统一管理网络相关配置
 */
object NetworkConfig {
    // API基础URL
    var BASE_URL = "https://gate-api.example/"
    
    // 连接超时时间（秒）
    const val CONNECT_TIMEOUT = 30L
    
    // 读取超时时间（秒）
    const val READ_TIMEOUT = 30L
    
    // 写入超时时间（秒）
    const val WRITE_TIMEOUT = 30L
    
    // 是否启用调试模式
    var DEBUG = true
    
    // 是否显示控制按钮
    var SHOW_CONTROL_BUTTONS = false

    // 版本更新 APK 下载地址
    var APK_URL = "http://203.0.113.10:9090/gateScreen/PapaGateScreen_release_v1.1.apk"
}
