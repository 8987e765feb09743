/*
 * The start command (README): runs the app the way its users start it, through the launcher
 * (SplashActivity), under Robolectric, which is the Android host here, against the gate API
 * stand-in. At first start the app asks for the API host: this fills in the stand-in's address
 * and presses 确定, the app checks the device and opens MainActivity; then the gate records an
 * entry. Screenshots of what the screen shows go to target/screens.
 */
package com.example.papagatescreen

import android.app.Activity
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.view.View
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ActivityScenario
import com.example.papagatescreen.network.NetworkConfig
import com.example.papagatescreen.stub.GateApiStub
import java.io.File
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w1280dp-h800dp-land-mdpi")
class StartApp {
    @get:Rule val compose = createEmptyComposeRule()
    private val screens = File("target/screens").apply { mkdirs() }

    @Test fun start() {
        val stub = GateApiStub().start()
        println("Gate API stand-in: ${stub.url}")
        try {
            freshApp()
            // the update APK comes from this machine too: the stand-in serves stubs/files
            NetworkConfig.APK_URL = stub.url + "gateScreen/PapaGateScreen_release_v1.1.apk"
            val splash = launchApp()
            compose.waitForText("Host 配置")
            screenshot("1-splash-host-dialog", splash.activity(), ShadowDialog.getLatestDialog().window!!.decorView)

            compose.onNode(hasSetTextAction()).performTextReplacement(stub.url)
            compose.onNodeWithText("确定").performClick()
            val main = ActivityScenario.launch<MainActivity>(compose.awaitMainIntent(splash))
            splash.close()
            compose.waitForText("欢迎来到示例体育馆")
            screenshot("2-main-welcome", main.activity())

            recordScan(
                stub, "aisle_type" to "1", "status" to "1", "voucher_message" to "年卡",
                "in_time" to "2026-12-16 10:00:00", "user_name" to "张三", "hand_card_p_no" to "A-0042",
                "remain_count" to "12", "valid_time" to "120"
            )
            compose.waitForText("进场成功")
            screenshot("3-main-entry-success", main.activity())
            main.close()
        } finally {
            stopHeartbeats()
            stub.stop()
        }
        println("Screenshots: ${screens.absolutePath}")
    }

    /** Draws the activity's window and, centred over it, a dialog's window. */
    private fun screenshot(name: String, activity: Activity, dialog: View? = null) {
        shadowOf(Looper.getMainLooper()).idle()
        compose.waitForIdle()
        val screen = activity.window.decorView
        val bitmap = Bitmap.createBitmap(screen.width, screen.height, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bitmap)
        screen.draw(canvas)
        if (dialog != null) {
            canvas.translate((screen.width - dialog.width) / 2f, (screen.height - dialog.height) / 2f)
            dialog.draw(canvas)
        }
        val file = File(screens, "$name.png")
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("Screenshot: ${file.path}")
    }
}
