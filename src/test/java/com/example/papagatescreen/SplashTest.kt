/*
 * Drives the launcher splash under Robolectric and Compose test rules inherited from AppTest,
 * against the local stub server, covering the host dialog, the overlay-permission dialog and the
 * device check. Each test starts the app with launchApp, types a host with enterHost where the
 * dialog appears, then checks what GlobalCache saved, what NetworkConfig holds and which activity
 * or settings screen the splash started. A saved api_host decides whether the splash asks for a
 * host at all.
 */
package com.example.papagatescreen

import android.app.Activity
import android.content.Intent
import android.provider.Settings
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ActivityScenario
import com.example.papagatescreen.network.NetworkConfig
import com.example.papagatescreen.network.NetworkManager
import com.example.papagatescreen.utils.GlobalCache
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf

/** Jobs 1 to 3 and 8: the splash, host setup and the device check. */
class SplashTest : AppTest() {
    /**
     * Replaces the text of the single editable node and presses 确定; the host dialog must already
     * be showing.
     */
    private fun enterHost(host: String) {
        compose.onNode(hasSetTextAction()).performTextReplacement(host)
        compose.onNodeWithText("确定").performClick()
    }

    @Test fun splashShowsCaptionAndHostDialogWithDeviceId() {
        launchApp()
        compose.waitForText("示例企业提供技术服务支持")
        compose.waitForText("Host 配置")
        compose.waitForText("设备 mac 地址: $DEVICE_ID")
    }

    /** Starts without overlay permission; returns the splash once its in-app dialog shows. */
    private fun launchWithoutOverlayPermission(): Activity {
        freshApp(overlayPermission = false)
        val activity = launchApp().activity()
        compose.waitForText("需要悬浮窗权限")
        // Drains every activity started during launch, so later nextStartedActivity checks see
        // only what the dialog's buttons start.
        while (shadowOf(activity).nextStartedActivity != null) Unit
        return activity
    }

    @Test fun withoutOverlayPermissionGoToSettingsOpensTheOverlaySetting() {
        val activity = launchWithoutOverlayPermission()
        compose.onNodeWithText("去设置").performClick()
        compose.await { !compose.hasText("需要悬浮窗权限") }
        val intent = shadowOf(activity).nextStartedActivity
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, intent.action)
        assertEquals("package:${appContext.packageName}", intent.dataString)
    }

    @Test fun overlayPermissionDialogCancelClosesIt() {
        val activity = launchWithoutOverlayPermission()
        compose.onNodeWithText("取消").performClick()
        compose.await { !compose.hasText("需要悬浮窗权限") }
        assertNull(shadowOf(activity).nextStartedActivity)
    }

    @Test fun firstStartSavesFormattedHostAndOpensMain() {
        val splash = launchApp()
        compose.waitForText("Host 配置")
        enterHost(" " + stub.url.removeSuffix("/").replace("127.0.0.1", "127.0.0. 1") + " ")
        val intent = compose.awaitMainIntent(splash)
        assertEquals(stub.url, GlobalCache.getStringSync("api_host"))
        assertEquals(stub.url, NetworkConfig.BASE_URL)
        ActivityScenario.launch<MainActivity>(intent).tracked()
        compose.waitForText("欢迎来到示例体育馆")
        compose.waitForText(DEVICE_ID)
    }

    @Test fun resetApiServiceSendsLaterRequestsToTheNewHost() {
        NetworkConfig.BASE_URL = "http://127.0.0.1:9/"
        // Builds the service against the first host; the assertion below holds only if
        // resetApiService drops that cached service so the next call uses stub.url.
        NetworkManager.getApiService()
        NetworkConfig.BASE_URL = stub.url
        NetworkManager.resetApiService()
        assertEquals(DEVICE_ID, runBlocking { NetworkManager.getApiService().getDeviceInfo(DEVICE_ID) }.data.device_no)
    }

    @Test fun hostWithoutSchemeShowsErrorAndSavesNothing() {
        launchApp()
        compose.waitForText("Host 配置")
        // Both a scheme-less address and an empty string must give the scheme error and leave
        // api_host unset.
        for (host in listOf(stub.url.removePrefix("http://"), "")) {
            enterHost(host)
            compose.waitForText("请输入有效的 API Host 地址，必须以 http:// 或 https:// 开头")
            assertNull(GlobalCache.getStringSync("api_host"))
        }
    }

    @Test fun inactiveDeviceGivesWarningToastAndNoMain() {
        stub.setDeviceStatus(DEVICE_ID, 0)
        val splash = launchApp()
        compose.waitForText("Host 配置")
        enterHost(stub.url)
        compose.await { toastTexts().any { it.startsWith("该设备 未注册或未激活") } }
        // Drains every started activity until none is left and checks that none targets
        // MainActivity.
        assertFalse(generateSequence { shadowOf(splash.activity()).nextStartedActivity }
            .any { it.component?.className == MainActivity::class.java.name })
        assertTrue(compose.hasText("Host 配置"))
    }

    @Test fun laterStartChecksSavedHostAndOpensMainWithoutDialog() {
        // A saved api_host makes this a later start, so the splash checks that host without
        // asking.
        GlobalCache.putStringSync("api_host", stub.url)
        val splash = launchApp()
        val intent: Intent = compose.awaitMainIntent(splash)
        assertEquals(MainActivity::class.java.name, intent.component?.className)
        assertFalse(compose.hasText("Host 配置"))
    }

    @Test fun laterStartWithFailingCheckShowsHostDialog() {
        GlobalCache.putStringSync("api_host", stub.url)
        // Stopping the server makes the check of the saved host fail, so the splash must fall back
        // to the dialog; the longer timeout leaves room for that failing request.
        stub.stop()
        launchApp()
        compose.waitForText("Host 配置", timeoutMillis = 15_000)
    }
}
