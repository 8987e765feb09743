/*
 * Robolectric tests for how the app reacts to losing and regaining internet, and for the overlay
 * toasts added to the window manager. Connectivity is switched through Robolectric's shadow of the
 * active network's capabilities. Toast timing is driven by idling the main looper for set spans
 * instead of waiting in real time.
 */
package com.example.papagatescreen

import android.os.Looper
import android.view.Gravity
import android.view.View
import android.view.WindowManager
import android.widget.ImageView
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import com.example.papagatescreen.utils.ToastPosition
import com.example.papagatescreen.utils.ToastType
import com.example.papagatescreen.utils.showCustomToast
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf

/** Jobs 7 and 10: the network watch and the overlay toasts. */
class NetworkAndToastTest : AppTest() {
    @Test fun offlineShowsDialogStopsHeartbeatsAndOnlineStartsThemAgain() {
        compose.openMain(stub)
        // Losing internet shows the disconnect dialog and stops polling, so a recorded failure
        // stays unshown.
        setNetwork(false)
        compose.waitForText("网络连接已断开")
        compose.onNodeWithContentDescription("无网络").assertExists()
        recordScan(stub, "aisle_type" to "1", "status" to "2", "voucher_message" to "凭证已过期")
        compose.assertStaysAway("进场失败")

        // Testing the network while still offline gives the failure toast.
        compose.onNodeWithText("测试网络").performClick()
        compose.await { "网络连接失败" in toastTexts() }

        // Back online, polling resumes, the waiting record is shown and the dialog closes.
        setNetwork(true)
        compose.waitForText("进场失败")
        assertFalse(compose.hasText("网络连接已断开"))
        compose.onNodeWithContentDescription("有网络").assertExists()
    }

    @Test fun testNetworkButtonToastsWhenConnectionIsBack() {
        // Offline before launch, the splash shows the disconnect dialog and does not go on to the
        // host setup.
        setNetwork(false)
        launchApp()
        compose.waitForText("网络连接已断开")
        assertFalse(compose.hasText("Host 配置"))
        setNetwork(true)
        // Now online, the test button reports success and the splash moves on to the host dialog.
        compose.onNodeWithText("测试网络").performClick()
        compose.await { "网络连接正常" in toastTexts() }
        compose.waitForText("Host 配置")
        assertFalse(compose.hasText("网络连接已断开"))
    }

    /**
     * Overlay toasts are added with WindowManager.LayoutParams, which carry their gravity and
     * offset.
     */
    private fun toastParams(view: View) = view.layoutParams as WindowManager.LayoutParams

    @Test fun toastShowsMessageAndIconOfItsTypeAndGoesAfterItsDuration() {
        val activity = launchApp().activity()
        activity.showCustomToast("已保存", ToastType.SUCCESS, ToastPosition.TOP, 3000L)
        shadowOf(Looper.getMainLooper()).idle()
        val toast = toastViews().single()
        assertEquals(listOf("已保存"), toastTexts())
        val icon = toast.findViewById<ImageView>(R.id.toast_icon)
        assertEquals(View.VISIBLE, icon.visibility)
        assertEquals(R.drawable.success_toast, shadowOf(icon.drawable).createdFromResId)
        assertEquals(Gravity.TOP or Gravity.CENTER_HORIZONTAL, toastParams(toast).gravity)
        // TOP sits a quarter of the screen height down; for example, a 1920-pixel-tall display
        // gives y = 480.
        assertEquals(activity.resources.displayMetrics.heightPixels / 4, toastParams(toast).y)

        // The toast is still present at 2.9 s and gone by 3.1 s, so removal follows the 3000 ms
        // duration.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2_900))
        assertEquals(1, toastViews().size)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200))
        assertTrue(toastViews().isEmpty())
    }

    @Test fun toastRulesForTypePositionBlankAndReplacement() {
        val activity = launchApp().activity()
        // Blank text adds no toast.
        activity.showCustomToast("  ", ToastType.ERROR)
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(toastViews().isEmpty())

        activity.showCustomToast("无类型", null, ToastPosition.BOTTOM)
        shadowOf(Looper.getMainLooper()).idle()
        val plain = toastViews().single()
        // A null type hides the icon.
        assertEquals(View.GONE, plain.findViewById<ImageView>(R.id.toast_icon).visibility)
        assertEquals(Gravity.BOTTOM or Gravity.CENTER_HORIZONTAL, toastParams(plain).gravity)
        // BOTTOM uses a negative quarter-height offset.
        assertEquals(-activity.resources.displayMetrics.heightPixels / 4, toastParams(plain).y)

        // A new toast replaces the previous one. With the position left at its default, it is
        // centred.
        activity.showCustomToast("出错了", ToastType.ERROR)
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(listOf("出错了"), toastTexts())
        val error = toastViews().single()
        assertEquals(Gravity.CENTER, toastParams(error).gravity)
        assertEquals(R.drawable.error_toast, shadowOf(error.findViewById<ImageView>(R.id.toast_icon).drawable).createdFromResId)
    }
}
