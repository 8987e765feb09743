/*
 * Runs the launch screen: it starts network heartbeat monitoring, hides the system bars, asks for
 * the draw-over-other-apps permission and shows an animated logo. The activity hosts SplashScreen
 * inside NetworkStatusOverlay, which shows a dialog while the heartbeat flow reports no network.
 * SplashScreen reads the cached API host. When one exists, it sets NetworkConfig.BASE_URL and
 * verifies the device through DeviceInfoChecker, going to MainActivity on success. Otherwise it
 * opens the host configuration dialog, whose completion also leads to MainActivity. The device
 * check runs again whenever network availability changes.
 */
package com.example.papagatescreen.ui.splash

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.provider.Settings
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateDpAsState
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.scale
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.lifecycleScope
import com.example.papagatescreen.MainActivity
import com.example.papagatescreen.R
import com.example.papagatescreen.heartbeat.NetworkHeartbeatManager
import com.example.papagatescreen.network.NetworkConfig
import com.example.papagatescreen.ui.components.ApiHostDialog
import com.example.papagatescreen.ui.components.NetworkStatusOverlay
import com.example.papagatescreen.utils.DeviceInfoChecker
import com.example.papagatescreen.utils.GlobalCache
import com.example.papagatescreen.utils.LogUtil
import com.example.papagatescreen.utils.getDeviceUniqueId
import com.example.papagatescreen.utils.hideSystemBars
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * The overlay launcher is created as a property initializer, so it is registered before the
 * activity starts, as the Activity Result API requires. Its callback only logs whether the result
 * code was RESULT_OK.
 */
class SplashActivity : ComponentActivity() {

    /** 悬浮窗权限申请 launcher */
    private val overlayPermissionLauncher = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
        if (result.resultCode == RESULT_OK) {
            LogUtil.i("SplashActivity: 已获取悬浮窗权限")
        } else {
            LogUtil.i("SplashActivity: 用户拒绝了悬浮窗权限")
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        enableEdgeToEdge()

        // The heartbeat manager is initialised first in onCreate, ahead of the collector and
        // setContent that read isNetworkAvailable.
        NetworkHeartbeatManager.init(this)

        // 监听网络状态变化
        lifecycleScope.launch {
            // This collector only logs. It runs in lifecycleScope, so it stops when the activity
            // is destroyed.
            NetworkHeartbeatManager.isNetworkAvailable.collect { isAvailable ->
                LogUtil.i("SplashActivity: 网络状态变化 - 可用: $isAvailable")
            }
        }

        // 隐藏系统栏
        hideSystemBars()

        // Called before setContent. A missing permission schedules the settings screen for the
        // first resume, while SplashScreen separately shows its own explanatory dialog for the
        // same condition.
        checkAndRequestOverlayPermission()

        // collectAsState without an initial value works on a StateFlow, so the overlay starts from
        // the flow's current value and recomposes on each change. The overlay dialog shows exactly
        // when the value is false.
        setContent {
            // 监听网络状态
            val isNetworkAvailable by NetworkHeartbeatManager.isNetworkAvailable.collectAsState()

            // 在这里重新构建UI，确保网络状态变化时立即更新
            NetworkStatusOverlay(
                showDialog = !isNetworkAvailable,
                onTestNetwork = {
                    LogUtil.i("SplashActivity: 手动测试网络状态")
                    NetworkHeartbeatManager.checkNetworkStatus(this@SplashActivity, isManualTest = true)
                },
                onDialogShown = { hideSystemBars() }
            ) {
                // Collected again inside the content lambda so that this scope recomposes on its
                // own when the flow changes. hasOverlayPermission() below is queried again only
                // when this lambda recomposes.
                val isNetworkAvailable by NetworkHeartbeatManager.isNetworkAvailable.collectAsState()
                // The navigation callback ignores the host string it receives. It opens
                // MainActivity with no transition and finishes the splash so Back does not return
                // to it.
                SplashScreen(
                    onNavigateToMain = {
                        val intent = Intent(this@SplashActivity, MainActivity::class.java)
                        startActivity(intent)
                        overridePendingTransition(0, 0) // 无动画切换
                        finish() // 关闭启动页，防止返回
                    },
                    applicationContext = this@SplashActivity,
                    isNetworkAvailable = isNetworkAvailable,
                    hasOverlayPermission = hasOverlayPermission(),
                    onRequestOverlayPermission = { requestOverlayPermission() }
                )
            }
        }

    }

    /** 检查悬浮窗权限 */
    fun hasOverlayPermission(): Boolean {
        // Live system query, true once drawing over other apps has been granted to this package.
        return Settings.canDrawOverlays(this)
    }

    /** 请求悬浮窗权限 */
    fun requestOverlayPermission() {
        val intent = Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION).apply {
            // The package URI makes the settings screen open on this app's own entry rather than
            // on the list of all apps.
            data = Uri.parse("package:${this@SplashActivity.packageName}")
        }
        // The outcome arrives in overlayPermissionLauncher's callback, which only logs it.
        overlayPermissionLauncher.launch(intent)
    }

    /** 检查并申请悬浮窗权限 */
    private fun checkAndRequestOverlayPermission() {
        if (!hasOverlayPermission()) {
            LogUtil.i("SplashActivity: 没有悬浮窗权限，需要请求")
            // 无权限则在页面恢复后引导用户设置
            lifecycleScope.launchWhenResumed {
                // launchWhenResumed suspends the block until the activity is at least RESUMED, so
                // the settings screen is not started from inside onCreate.
                requestOverlayPermission()
            }
        }
        else{
            LogUtil.i("SplashActivity: 已有悬浮窗权限")
        }
    }

    override fun onResume() {
        super.onResume()

        // Runs on every resume, so the bars are hidden again each time the activity returns to the
        // foreground, for example after the overlay settings screen.
        hideSystemBars()
    }

    override fun onDestroy() {
        super.onDestroy()
    }
}

/**
 * Keeps two dialog flags as remembered state and drives three effects: one reacts to the
 * permission flag, one does a one-shot start-up check, and one reruns when network state or device
 * id changes. onNavigateToMain is called with the API host, either from a successful device check
 * or from ApiHostDialog.
 */
@Composable
fun SplashScreen(
    onNavigateToMain: (String) -> Unit,
    applicationContext: Context,
    isNetworkAvailable: Boolean,
    hasOverlayPermission: Boolean = true,
    onRequestOverlayPermission: () -> Unit = {}
) {
    // 弹窗显示状态
    var showApiHostDialog by remember { mutableStateOf(false) }
    // Evaluated on every recomposition. The network effect below is keyed on it, so a different
    // value would restart that effect.
    val deviceId = applicationContext.getDeviceUniqueId()
    
    // 悬浮窗权限对话框显示状态
    var showOverlayPermissionDialog by remember { mutableStateOf(false) }
    
    // 检查悬浮窗权限
    LaunchedEffect(hasOverlayPermission) {
        // 如果没有权限，显示对话框提示用户开启
        if (!hasOverlayPermission) {
            // Only ever set to true here. The flag is cleared only by the dialog's two buttons,
            // and this effect reruns only when hasOverlayPermission changes value.
            showOverlayPermissionDialog = true
        }
    }

    // Children stack in declaration order: background, then the centred logo and text, then the
    // two dialogs drawn above them.
    Box(modifier = Modifier.fillMaxSize()) {
        // 背景图片
        Image(
            painter = painterResource(id = R.drawable.fill_bg),
            contentDescription = "Splash Background",
            modifier = Modifier.fillMaxSize(),
            contentScale = ContentScale.Crop
        )

        // 中央内容布局
        Column(
            modifier = Modifier.fillMaxSize(),
            verticalArrangement = Arrangement.Center,
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            // 动画状态
            val logoScale = rememberInfiniteTransition().animateFloat(
                initialValue = 0.9f,
                targetValue = 1.1f,
                animationSpec = infiniteRepeatable(
                    animation = tween(1500),
                    repeatMode = RepeatMode.Reverse
                )
            )
            // The logo scale defined just above goes from 0.9 to 1.1 over 1500 ms and then
            // reverses, so one full pulse takes 3000 ms and repeats forever.
            val logoAlpha by animateFloatAsState(
                targetValue = 1f,
                animationSpec = tween(durationMillis = 1000)
            )

            // 文字动画
            var textVisible by remember { mutableStateOf(false) }

            LaunchedEffect(Unit) {
                // textVisible starts false, so the text animations begin at alpha 0 and 50 dp
                // down. After 100 ms the flag flips and both run for 1000 ms, so the text settles
                // about 1.1 s after first composition.
                delay(100)
                textVisible = true
            }

            val animatedTextAlpha by animateFloatAsState(
                targetValue = if (textVisible) 1f else 0f,
                animationSpec = tween(durationMillis = 1000)
            )
            val animatedTextOffset by animateDpAsState(
                targetValue = if (textVisible) 0.dp else 50.dp,
                animationSpec = tween(durationMillis = 1000)
            )

            // Logo 图片
            Image(
                painter = painterResource(id = R.drawable.logo3),
                contentDescription = "App Logo",
                modifier = Modifier
                    .size(160.dp)
                    .scale(logoScale.value)
                    .alpha(logoAlpha),
                contentScale = ContentScale.Fit
            )

            // 文字提示
            Text(
                text = "示例企业提供技术服务支持",
                modifier = Modifier
                    .padding(top = 40.dp)
                    .alpha(animatedTextAlpha)
                    .offset(y = animatedTextOffset),
                style = androidx.compose.ui.text.TextStyle(
                    color = Color.Black,
                    fontSize = 30.sp,
                    fontWeight = FontWeight.Bold,
                ),
                fontFamily = FontFamily.Serif,
                textAlign = TextAlign.Center
            )
        }

        // 显示 Host 配置弹窗
        ApiHostDialog(
            show = isNetworkAvailable && showApiHostDialog,
            showCancelButton = false,
            onApiHostConfigured = onNavigateToMain,
            device = deviceId,
            context = applicationContext
        )
        
        // 悬浮窗权限对话框
        if (showOverlayPermissionDialog) {
            // onDismissRequest does nothing, so back presses and outside taps leave the dialog
            // open. Only 去设置, which also launches the settings request, and 取消 clear the flag.
            AlertDialog(
                onDismissRequest = { },
                title = { Text("需要悬浮窗权限") },
                text = { Text("应用需要悬浮窗权限才能显示弹窗。请在设置中开启该权限。") },
                confirmButton = {
                    Button(
                        onClick = {
                            onRequestOverlayPermission()
                            showOverlayPermissionDialog = false
                        }
                    ) {
                        Text("去设置")
                    }
                },
                dismissButton = {
                    Button(
                        onClick = { showOverlayPermissionDialog = false }
                    ) {
                        Text("取消")
                    }
                }
            )
        }
    }

    // 初始化
    LaunchedEffect(Unit) {
        // GlobalCache.init runs before the synchronous read below in the same coroutine. Keyed on
        // Unit, this effect runs once each time SplashScreen enters composition.
        GlobalCache.init(applicationContext)
        
        // 获取 API Host
        val apiHost = GlobalCache.getStringSync("api_host")
        LogUtil.i("apiHost: " + apiHost)
        
        // A null api_host means nothing is stored and is treated as a first launch. The host
        // dialog opens, but ApiHostDialog only shows it while the network is available.
        if (apiHost != null) {
            // BASE_URL is updated before the device check starts. On failure, showApiHostDialog is
            // set so that another host can be entered.
            NetworkConfig.BASE_URL = apiHost
            DeviceInfoChecker.checkDeviceInfo(
                deviceId = deviceId,
                context = applicationContext,
                successCallback = {
                    onNavigateToMain(apiHost)
                },
                errorCallback = {
                    showApiHostDialog = true
                }
            )
        } else {
            // 首次启动，显示 Host 配置弹窗
            LogUtil.i("SplashScreen: 首次启动，显示 API Host 配置弹窗")
            showApiHostDialog = true
        }
    }

    // 网络检查
    LaunchedEffect(isNetworkAvailable, deviceId) {
        // 在 LaunchedEffect 作用域内获取 apiHost 值
        val apiHost = GlobalCache.getStringSync("api_host")
        // Keyed on isNetworkAvailable and deviceId, so this effect also runs on first composition
        // and again on each change. With the network up and a host stored, it does the same
        // BASE_URL update and device check as the start-up effect, for example once connectivity
        // returns.
        if (isNetworkAvailable && apiHost != null) {
            NetworkConfig.BASE_URL = apiHost
            DeviceInfoChecker.checkDeviceInfo(
                deviceId = deviceId,
                context = applicationContext,
                successCallback = {
                    onNavigateToMain(apiHost)
                },
                errorCallback = {
                    showApiHostDialog = true
                }
            )
        }
    }

    /**
     * 检查设备信息
     * @param deviceId 设备唯一标识
     * @param context 应用上下文
     * @param onNavigateToMain 导航到主屏幕的回调
     * @param apiHost 缓存的 API Host
     */
    fun checkDeviceInfo(deviceId: String, context: Context, onNavigateToMain: (String) -> Unit, apiHost: String) {
        // 直接使用缓存中的 API Host
        LogUtil.i("SplashScreen: 使用缓存的 API Host: " + apiHost + "，检查设备信息")
        
        DeviceInfoChecker.checkDeviceInfo(
            deviceId = deviceId,
            context = context,
            successCallback = {
                onNavigateToMain(apiHost)
            },
            errorCallback = {
                // 设备信息检查失败
                LogUtil.e("SplashScreen: 设备信息检查失败")
            }
        )
    }
}
