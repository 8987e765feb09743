package com.example.papagatescreen

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Looper
import android.view.View
import android.view.WindowManager
import android.widget.TextView
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.example.papagatescreen.heartbeat.DeviceHeartbeatManager
import com.example.papagatescreen.heartbeat.MessageHeartbeatManager
import com.example.papagatescreen.heartbeat.NetworkHeartbeatManager
import com.example.papagatescreen.network.NetworkManager
import com.example.papagatescreen.stub.GateApiStub
import com.example.papagatescreen.utils.DeviceInfoChecker
import com.example.papagatescreen.utils.GlobalCache
import java.io.File
import kotlinx.coroutines.runBlocking
import okhttp3.FormBody
import okhttp3.OkHttpClient
import okhttp3.Request
import org.junit.After
import org.junit.Assert.assertFalse
import org.junit.Before
import org.junit.Rule
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowNetworkCapabilities
import org.robolectric.shadows.ShadowSettings
import org.robolectric.shadows.ShadowWindowManagerImpl

/** Each test starts a fresh app against its own gate API stand-in, and closes both. */
@RunWith(RobolectricTestRunner::class)
abstract class AppTest(protected val stubFiles: File = File("stubs/files")) {
    @get:Rule val compose = createEmptyComposeRule()
    protected val stub = GateApiStub(filesDir = stubFiles).start()

    @Before fun startFresh() = freshApp()

    @After fun closeAppAndStub() {
        closeApp()
        stub.stop()
    }
}

/** The id that getDeviceUniqueId gives under Robolectric; stubs/devices.json holds it. */
const val DEVICE_ID = "F0614D9B3293"

val appContext: Context get() = ApplicationProvider.getApplicationContext()

/** The device's connection: with or without internet on its active network. */
fun setNetwork(online: Boolean) {
    val connectivity = appContext.getSystemService(ConnectivityManager::class.java)
    val capabilities = ShadowNetworkCapabilities.newInstance()
    if (online) shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
    shadowOf(connectivity).setNetworkCapabilities(connectivity.activeNetwork, capabilities)
}

/** A new process: the app's singletons hold nothing from an earlier test. */
fun freshApp(online: Boolean = true, overlayPermission: Boolean = true) {
    stopHeartbeats()
    runBlocking {
        GlobalCache.init(appContext)
        GlobalCache.clearAll()
    }
    DeviceInfoChecker.clearDeviceInfo()
    NetworkManager.resetApiService()
    ShadowSettings.setCanDrawOverlays(overlayPermission)
    setNetwork(online)
}

private val scenarios = mutableListOf<ActivityScenario<*>>()

/** Activities a test started; closeApp() destroys them, as the process ending would. */
fun <A : Activity> ActivityScenario<A>.tracked(): ActivityScenario<A> = also { scenarios += it }

fun closeApp() {
    scenarios.forEach { it.close() }
    scenarios.clear()
    stopHeartbeats()
}

fun stopHeartbeats() {
    NetworkHeartbeatManager.stopHeartbeat()
    DeviceHeartbeatManager.stopHeartbeat()
    MessageHeartbeatManager.stopHeartbeat()
}

/** Starts the app the way its users do: the launcher's intent. */
fun launchApp(): ActivityScenario<Activity> =
    ActivityScenario.launch<Activity>(appContext.packageManager.getLaunchIntentForPackage(appContext.packageName)!!).tracked()

fun <A : Activity> ActivityScenario<A>.activity(): A {
    var activity: A? = null
    onActivity { activity = it }
    return activity!!
}

/** Waits for the activity to start MainActivity and returns that intent. */
fun ComposeTestRule.awaitMainIntent(scenario: ActivityScenario<Activity>, timeoutMillis: Long = 10_000): Intent {
    val activity = scenario.activity()
    var intent: Intent? = null
    await(timeoutMillis) {
        intent = generateSequence { shadowOf(activity).nextStartedActivity }
            .firstOrNull { it.component?.className == MainActivity::class.java.name }
        intent != null
    }
    return intent!!
}

/** A later start with the stand-in's host saved: the splash checks the device and opens the main screen. */
fun ComposeTestRule.openMain(stub: GateApiStub): ActivityScenario<MainActivity> {
    GlobalCache.putStringSync("api_host", stub.url)
    val splash = launchApp()
    val intent = awaitMainIntent(splash)
    splash.close()
    return ActivityScenario.launch<MainActivity>(intent).tracked().also { waitForText(DEVICE_ID) }
}

fun ComposeTestRule.hasText(text: String, substring: Boolean = false) =
    onAllNodesWithText(text, substring = substring).fetchSemanticsNodes().isNotEmpty()

fun ComposeTestRule.waitForText(text: String, timeoutMillis: Long = 10_000, substring: Boolean = false) =
    await(timeoutMillis) { hasText(text, substring) }

/** Waits a few polls of the message heartbeat and checks that text did not show. */
fun ComposeTestRule.assertStaysAway(text: String) {
    val end = System.currentTimeMillis() + 2_500
    while (System.currentTimeMillis() < end) {
        waitForIdle()
        assertFalse("$text shown", hasText(text))
        Thread.sleep(100)
    }
}

/** waitUntil that also runs what the app posted to the main thread (Dispatchers.Main, toasts). */
fun ComposeTestRule.await(timeoutMillis: Long = 10_000, condition: () -> Boolean) =
    waitUntil(timeoutMillis) {
        shadowOf(Looper.getMainLooper()).idle()
        condition()
    }

/** What the gate sends when someone scans: a record for the stand-in's POST /stub/scan. */
fun recordScan(stub: GateApiStub, vararg fields: Pair<String, String>) {
    val form = FormBody.Builder().add("device_id", DEVICE_ID)
    fields.forEach { (key, value) -> form.add(key, value) }
    OkHttpClient().newCall(Request.Builder().url(stub.url + "stub/scan").post(form.build()).build())
        .execute().use { check(it.isSuccessful) }
}

/** The overlay toasts that ToastViewManager has added to the window manager. */
fun toastViews(): List<View> =
    Shadow.extract<ShadowWindowManagerImpl>(appContext.getSystemService(WindowManager::class.java)).views
        .filter { it.findViewById<View>(R.id.toast_message) != null }

fun toastTexts(): List<String> = toastViews().map { it.findViewById<TextView>(R.id.toast_message).text.toString() }
