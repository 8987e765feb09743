/*
 * Robolectric tests for the main screen's control bar and its version-update dialog, run against a
 * stub server whose files folder is a fresh temp directory. Before each test, a random APK is
 * written where the stub serves it and the control bar flag is switched on. After each test, the
 * folder is deleted and the NetworkConfig flag and APK URL are restored, because that object is
 * shared across tests. Each download is compared byte for byte with the written APK, both with and
 * without a Content-Length header, and failed downloads are checked for retry and cancel.
 */
package com.example.papagatescreen

import android.content.Intent
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.text.TextLayoutResult
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.test.performClick
import com.example.papagatescreen.network.NetworkConfig
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetSocketAddress
import java.nio.file.Files
import kotlin.random.Random
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.robolectric.Shadows.shadowOf

/** Job 9: the control bar and the version update. */
class ControlBarTest : AppTest(Files.createTempDirectory("stub-files").toFile()) {
    /**
     * Random content makes the byte-for-byte comparison meaningful, because a truncated or wrong
     * download would differ.
     */
    private val apk = Random.nextBytes(300_000)
    /**
     * Kept so hideControlBar can put the configured URL back after tests overwrite it.
     */
    private val apkUrl = NetworkConfig.APK_URL

    @Before fun showControlBar() {
        File(stubFiles, "gateScreen").mkdirs()
        File(stubFiles, "gateScreen/PapaGateScreen_release_v1.1.apk").writeBytes(apk)
        NetworkConfig.SHOW_CONTROL_BUTTONS = true
    }

    @After fun hideControlBar() {
        // Removing the folder also removes the APK, and restoring the flags keeps later test
        // classes on the default config.
        stubFiles.deleteRecursively()
        NetworkConfig.SHOW_CONTROL_BUTTONS = false
        NetworkConfig.APK_URL = apkUrl
    }

    /** The chosen button is drawn bold. */
    private fun isMarked(label: String): Boolean {
        val layouts = mutableListOf<TextLayoutResult>()
        // GetTextLayoutResult fills the list with the rendered layout, where the font weight
        // actually drawn can be read.
        compose.onNodeWithText(label).performSemanticsAction(SemanticsActions.GetTextLayoutResult) { it(layouts) }
        return layouts.single().layoutInput.style.fontWeight == FontWeight.Bold
    }

    @Test fun buttonsSwitchTheCardAndMarkTheChosenOne() {
        compose.openMain(stub)
        assertTrue(isMarked("默认"))
        // Each button is paired with a title its card shows. Ending on the default button checks
        // the switch back to the welcome card.
        for ((button, card) in listOf("成功" to "进场成功", "失败" to "验证失败", "超时" to "出场超时", "默认" to "欢迎来到示例体育馆")) {
            compose.onNodeWithText(button).performClick()
            compose.waitForText(card)
            assertTrue(isMarked(button))
            // Exactly one button may be bold at a time.
            assertFalse(listOf("成功", "失败", "超时", "默认").any { it != button && isMarked(it) })
        }
    }

    /** Downloads the update from url through the main screen's dialog; returns the main screen. */
    private fun downloadUpdate(url: String): MainActivity {
        // Set before the screen opens so the update dialog downloads from this address.
        NetworkConfig.APK_URL = url
        val main = compose.openMain(stub)
        compose.onNodeWithText("版本更新").performClick()
        compose.waitForText("点击开始下载按钮更新应用")
        compose.onNodeWithText("开始下载").performClick()
        compose.waitForText("下载完成，点击安装更新")
        // Waiting for both the completion text and 100% ensures the download has finished before
        // the file is read.
        compose.waitForText("100%")
        val activity = main.activity()
        // The file is saved under a fixed name in the app's external Download folder, whatever the
        // file name in the URL.
        assertArrayEquals(apk, File(activity.getExternalFilesDir("Download"), "PapaGateScreen_update.apk").readBytes())
        return activity
    }

    @Test fun versionUpdateDownloadsAndInstallsThroughFileProvider() {
        val activity = downloadUpdate(stub.url + "gateScreen/PapaGateScreen_release_v1.1.apk")
        compose.onNodeWithText("安装").performClick()
        compose.waitForIdle()
        // Drains started intents until the install one. It must carry a content URI from the app's
        // FileProvider and the APK MIME type.
        val intent = generateSequence { shadowOf(activity).nextStartedActivity }.first { it.action == Intent.ACTION_VIEW }
        assertEquals("application/vnd.android.package-archive", intent.type)
        assertEquals("content", intent.data!!.scheme)
        assertEquals("${activity.packageName}.fileprovider", intent.data!!.authority)
    }

    @Test fun downloadWithoutContentLengthCompletes() {
        // a server that streams the APK chunked, so its length is unknown
        val streaming = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        streaming.createContext("/") { exchange ->
            exchange.sendResponseHeaders(200, 0)
            exchange.responseBody.use { it.write(apk) }
        }
        streaming.start()
        try {
            downloadUpdate("http://127.0.0.1:${streaming.address.port}/update.apk")
        } finally {
            // The server is stopped even when the download assertions fail.
            streaming.stop(0)
        }
    }

    @Test fun failedDownloadAllowsRetryAndCancelCloses() {
        // a server error, then an address nothing answers at
        for (url in listOf(stub.url + "gateScreen/missing.apk", "http://127.0.0.1:9/gateScreen/missing.apk")) {
            NetworkConfig.APK_URL = url
            compose.openMain(stub)
            compose.onNodeWithText("版本更新").performClick()
            compose.onNodeWithText("开始下载").performClick()
            compose.waitForText("下载失败，请点击开始下载重试")
            // The start button remains so the user can retry.
            compose.onNodeWithText("开始下载").assertExists()
            compose.onNodeWithText("取消").performClick()
            compose.await { !compose.hasText("下载失败，请点击开始下载重试") }
            // Closes the activities and heartbeats so the next URL starts on a new main screen.
            closeApp()
        }
    }
}
