package com.example.papagatescreen

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.lifecycle.lifecycleScope
import com.example.papagatescreen.heartbeat.DeviceHeartbeatManager
import com.example.papagatescreen.heartbeat.MessageHeartbeatManager
import com.example.papagatescreen.heartbeat.NetworkHeartbeatManager
import com.example.papagatescreen.network.response.MessageProcessor
import com.example.papagatescreen.ui.components.ApiHostDialog
import com.example.papagatescreen.ui.components.CommonLayout
import com.example.papagatescreen.ui.components.ContentType
import com.example.papagatescreen.ui.components.ErrorContentData
import com.example.papagatescreen.ui.components.ErrorSceneType
import com.example.papagatescreen.ui.components.NetworkStatusOverlay
import com.example.papagatescreen.ui.components.OvertimeCardData
import com.example.papagatescreen.ui.components.OvertimeContentData
import com.example.papagatescreen.ui.components.SuccessCardData
import com.example.papagatescreen.ui.components.SuccessContentData
import com.example.papagatescreen.ui.components.SuccessSceneType
import com.example.papagatescreen.utils.DeviceInfoChecker
import com.example.papagatescreen.utils.GlobalCache
import com.example.papagatescreen.utils.LogUtil
import com.example.papagatescreen.utils.getDeviceUniqueId
import com.example.papagatescreen.utils.hideSystemBars
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * Kiosk screen that shows entry and exit results. Network state gates the device heartbeat, and
 * network plus device status together gate the message heartbeat. Incoming messages pick which
 * content card is shown.
 */
class MainActivity : ComponentActivity() {

    // ========== States ==========

    // 消息数据状态
    private val messageData = mutableStateOf<MessageProcessor.ProcessedMessage?>(null)

    // 内容类型状态
    private val contentType = mutableStateOf(ContentType.DEFAULT)

    // 成功内容数据
    private val successContentData = mutableStateOf(
        SuccessContentData(
            sceneType = SuccessSceneType.IN,
            title = "进场成功",
            userName = "张三",
            cardData = SuccessCardData(
                entryTime = "2023-10-01 10:00:00",
                exitTime = "2023-10-01 12:00:00",
                credentialType = "模拟测试数据模拟测试数据模拟测试数据模拟测试数据模拟测试数据模拟测试数据模拟测试数据模拟测试数据模拟测试数据模拟测试数据模拟测试数据模拟测试数据",
                braceletNumber = "123456",
                validCount = "1",
                validDuration = "2小时",
                usageDuration = "1小时"
            )
        )
    )

    // 错误内容数据
    private val errorContentData = mutableStateOf(
        ErrorContentData(
            sceneType = ErrorSceneType.OUT,
            title = "验证失败",
            errorMessage = "请检查您的凭证信息"
        )
    )

    // 出场超时内容数据
    private val overtimeContentData = mutableStateOf(
        OvertimeContentData(
            title = "出场超时",
            userName = "张三",
            tips = "您的使用时长已超过有效时长，请补费后出场",
            qrCodeUrl = "https://www.iconfont.cn/search/index?searchType=icon&q=qrcode&page=1&fromCollection=-1",
            cardData = OvertimeCardData(
                entryTime = "2023-10-01 10:00:00",
                exitTime = "2023-10-01 14:30:00",
                credentialType = "模拟测试数据模拟测试数据模拟测试数据模拟测试数据模拟测试数据模拟测试数据",
                braceletNumber = "123456",
                validDuration = "2小时",
                overtimeDuration = "2小时30分钟",
                amountToPay = "¥50.00"
            )
        )
    )

    // ========== Life Cycle ==========

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        //启用边到边显示
        enableEdgeToEdge()
        //隐藏系统栏
        hideSystemBars()

        // 初始化全局缓存
        CoroutineScope(Dispatchers.IO).launch {
            // Runs on IO and is not awaited. Code below must not assume the cache is ready by the
            // time it runs.
            GlobalCache.init(applicationContext)
        }

        // 初始化网络心跳管理器
        NetworkHeartbeatManager.init(this)

        // 获取设备唯一ID
        val deviceId = getDeviceUniqueId()

        // 消息回调
        val messageCallback = object : MessageHeartbeatManager.MessageCallback {
            // A null message is logged and dropped, so the current scene stays on screen.
            override fun onMessageReceived(message: MessageProcessor.ProcessedMessage?) {
                if (message != null) {
                    LogUtil.i("MainActivity: 收到消息，场景类型: ${message::class.simpleName}")
                    updateUIByProcessedMessage(message)
                } else {
                    LogUtil.i("MainActivity: 收到空消息，不做处理")
                }
            }

            override fun onError(error: String) {
                LogUtil.e("MainActivity: 消息获取失败: $error")
            }
        }

        lifecycleScope.launch {
            // Starts at false, so an initial offline emission does nothing and an initial online
            // emission starts the heartbeats. After that, only real transitions act.
            var lastNetworkState = false  // 记录上次的网络状态

            // 监听网络状态
            NetworkHeartbeatManager.isNetworkAvailable.collect { newNetworkState ->
                if (newNetworkState != lastNetworkState) {
                    if (newNetworkState) {  //开始有网络
                        // 网络恢复，启动或重启心跳
                        DeviceHeartbeatManager.startHeartbeat(deviceId, this@MainActivity)
                        // 根据设备状态决定是否启动消息心跳
                        DeviceInfoChecker.getDeviceInfo()?.let { deviceInfo ->
                            if (deviceInfo.status == 1) {
                                MessageHeartbeatManager.startHeartbeat(
                                    deviceId = deviceId,
                                    context = this@MainActivity,
                                    callback = messageCallback
                                )
                            }
                        }
                    } else {  //开始无网络
                        // 网络不可用，停止心跳
                        DeviceHeartbeatManager.stopHeartbeat()
                        // Going offline stops both heartbeats. The network heartbeat keeps running
                        // so that reconnection can be detected.
                        MessageHeartbeatManager.stopHeartbeat()
                    }
                    lastNetworkState = newNetworkState
                }
            }

        }

        //监听设备状态变化
        lifecycleScope.launch {
            // Device status changes are ignored while offline. The network collector re-checks
            // status when connectivity returns.
            DeviceInfoChecker.deviceInfoFlow.collect { deviceInfo ->
                // 检查网络状态，只有在网络可用时才启动消息心跳
                if (NetworkHeartbeatManager.isNetworkAvailable.value) {
                    // Null device info or a null status leaves the message heartbeat as it is.
                    // Only an explicit status decides start or stop.
                    deviceInfo?.status?.let { status ->
                        if (status == 1) {
                            // 设备状态正常，启动消息心跳
                            LogUtil.i("MainActivity: 设备状态正常 (status=$status)，启动消息心跳")
                            MessageHeartbeatManager.startHeartbeat(deviceId, this@MainActivity, messageCallback)
                        } else {
                            // 设备状态异常，停止消息心跳
                            LogUtil.i("MainActivity: 设备状态异常 (status=$status)，停止消息心跳")
                            MessageHeartbeatManager.stopHeartbeat()
                        }
                    }
                }
            }
        }

        LogUtil.i("MainActivity deviceId: $deviceId")

        setContent {
            // 对话框状态
            var showApiHostDialog by remember { mutableStateOf(false) }

            // Drives the offline overlay. The overlay shows whenever this is false.
            val isNetworkAvailable = NetworkHeartbeatManager.isNetworkAvailable.collectAsState().value

            NetworkStatusOverlay(
                showDialog = !isNetworkAvailable,
                onTestNetwork = remember(this@MainActivity) {
                    {
                        // 手动测试网络状态
                        LogUtil.i("MainActivity: 手动测试网络状态")
                        NetworkHeartbeatManager.checkNetworkStatus(this@MainActivity, isManualTest = true)
                    }
                },
                onDialogShown = remember(this@MainActivity) {
                    {
                        hideSystemBars()
                    }
                },
            ) {
                //主布局
                CommonLayout(
                    deviceId = deviceId,
                    hasNetwork = NetworkHeartbeatManager.isNetworkAvailable.collectAsState().value,
                    onDeviceIdClick = remember {
                        {
                            showApiHostDialog = true
                        }
                    },
                    currentContentType = contentType.value,
                    successContentData = successContentData.value,
                    errorContentData = errorContentData.value,
                    overtimeContentData = overtimeContentData.value,
                    onContentTypeChange = remember(this@MainActivity) {
                        { newContentType ->
                            contentType.value = newContentType
                        }
                    },
                    onCountdownFinished = remember(this@MainActivity) {
                        {
                            // Returns to the default view, for example when the layout finishes
                            // showing a result.
                            contentType.value = ContentType.DEFAULT
                        }
                    },
                    context = this@MainActivity,
                )

                // 对话框
                ApiHostDialog(
                    show = showApiHostDialog,  //对话框显示状态
                    showCancelButton = true, //是否显示取消按钮
                    onApiHostConfigured = remember {
                        { newValue ->  //模式切换回调
                            showApiHostDialog = false
                        }
                    },
                    onCancel = remember {
                        {
                            showApiHostDialog = false
                        }
                    },
                    device = deviceId ,
                    context = this@MainActivity
                )
            }
        }
    }

    /**
     * Stops all three heartbeats, including the network one. The offline branch above never stops
     * the network heartbeat.
     */
    override fun onDestroy() {
        super.onDestroy()
        // 主服务和下级服务的停止
        DeviceHeartbeatManager.stopHeartbeat()
        NetworkHeartbeatManager.stopHeartbeat()
        MessageHeartbeatManager.stopHeartbeat()

        LogUtil.i("MainActivity: onDestroy，停止设备信息、网络心跳和消息心跳服务")
    }

    /**
     * System bars can reappear while the activity is in the background, so they are hidden again
     * on every resume.
     */
    override fun onResume() {
        super.onResume()

        // 确保在恢复时也隐藏系统栏
        hideSystemBars()
    }

    // ========== Logics ==========

    /**
     * 根据处理后的消息更新UI
     */
    private fun updateUIByProcessedMessage(message: MessageProcessor.ProcessedMessage) {
        LogUtil.i("MainActivity: 根据处理后的消息更新UI，场景类型: ${message::class.simpleName}")

        // 检查是否是相同类型的消息
        val isSameType = messageData.value?.let { oldMessage ->
            oldMessage::class.java == message::class.java
        } ?: false

        // Each branch writes only its own content state and then switches contentType. Cards that
        // aren't shown keep their last data.
        when (message) {
            is MessageProcessor.ProcessedMessage.InSuccess -> {
                LogUtil.i("MainActivity: 场景类型 - 进-成功")
                val newData = SuccessContentData.fromInSuccessData(message.data)
                // For a repeat of the same class, the current time replaces the key. The new state
                // value then differs from the last one even when the payload matches, so the UI
                // gets a change to react to.
                successContentData.value = newData.copy(
                    // 如果是相同类型的消息，使用新的时间戳
                    key = if (isSameType) System.currentTimeMillis() else newData.key
                )
                contentType.value = ContentType.SUCCESS
            }
            is MessageProcessor.ProcessedMessage.InFailed -> {
                LogUtil.i("MainActivity: 场景类型 - 进-失败")
                val newData = ErrorContentData.fromInFailedData(message.data)
                errorContentData.value = newData.copy(
                    // 如果是相同类型的消息，使用新的时间戳
                    key = if (isSameType) System.currentTimeMillis() else newData.key
                )
                contentType.value = ContentType.ERROR
            }
            is MessageProcessor.ProcessedMessage.OutSuccess -> {
                LogUtil.i("MainActivity: 场景类型 - 出-成功")
                val newData = SuccessContentData.fromOutSuccessData(message.data)
                successContentData.value = newData.copy(
                    // 如果是相同类型的消息，使用新的时间戳
                    key = if (isSameType) System.currentTimeMillis() else newData.key
                )
                contentType.value = ContentType.SUCCESS
            }
            is MessageProcessor.ProcessedMessage.OutFailed -> {
                LogUtil.i("MainActivity: 场景类型 - 出-失败")
                val newData = ErrorContentData.fromOutFailedData(message.data)
                errorContentData.value = newData.copy(
                    // 如果是相同类型的消息，使用新的时间戳
                    key = if (isSameType) System.currentTimeMillis() else newData.key
                )
                contentType.value = ContentType.ERROR
            }
            is MessageProcessor.ProcessedMessage.OutFailedOvertime -> {
                LogUtil.i("MainActivity: 场景类型 - 出-失败-超时")
                val newData = OvertimeContentData.fromOutFailedOvertimeData(message.data)
                overtimeContentData.value = newData.copy(
                    // 如果是相同类型的消息，使用新的时间戳
                    key = if (isSameType) System.currentTimeMillis() else newData.key
                )
                contentType.value = ContentType.OVERTIME
            }
        }

        // 更新消息数据
        messageData.value = message
    }
}
