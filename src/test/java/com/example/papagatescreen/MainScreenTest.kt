/*
 * Robolectric tests that drive the main screen end to end. Each test opens the app through the
 * splash against a stub server and records gate scans on the stub, which the message heartbeat
 * then polls. The tests then wait for the resulting Compose text. Because records arrive only by
 * polling, assertions wait rather than check at once, and the Compose main clock is advanced to
 * run out each card's countdown. Other tests change a device's status on the stub to drive the
 * device heartbeat, or tap the device id to reach the host dialog.
 */
package com.example.papagatescreen

import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ActivityScenario
import com.example.papagatescreen.heartbeat.DeviceHeartbeatManager
import com.example.papagatescreen.heartbeat.MessageHeartbeatManager
import com.example.papagatescreen.network.NetworkConfig
import com.example.papagatescreen.network.response.MessageProcessor
import com.example.papagatescreen.stub.GateApiStub
import com.example.papagatescreen.utils.GlobalCache
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.robolectric.shadows.ShadowLog

/** Jobs 4 to 6 and 8: the welcome page, the gate results, the device heartbeat, changing the host. */
class MainScreenTest : AppTest() {
    /**
     * The screen counts these clicks. Eight taps close enough together open the host dialog, as
     * the tests below show.
     */
    private fun tapDeviceId(times: Int) = repeat(times) { compose.onNodeWithText(DEVICE_ID).performClick() }

    @Test fun welcomePageShowsDeviceTexts() {
        compose.openMain(stub)
        for (text in listOf("欢迎来到示例体育馆", "请使用二维码或手环在闸机上扫描进出场", "入场时在闸机扫描二维码或手环",
            "出场时再次扫描凭证", "温馨提示：场馆内请勿吸烟")) compose.waitForText(text)
        // The network icon follows the online state that freshApp set.
        compose.onNodeWithContentDescription("有网络").assertExists()
    }

    @Test fun welcomePageShowsBuiltInTextsBeforeDeviceInfo() {
        // An address that does not answer keeps the device info from loading, so only the built-in
        // texts can appear.
        NetworkConfig.BASE_URL = "http://127.0.0.1:9/"
        // Launched directly, without the splash, so no device check has run first.
        ActivityScenario.launch(MainActivity::class.java).tracked()
        compose.waitForText(DEVICE_ID)
        compose.waitForText("欢迎使用体育场馆进出闸机系统")
        compose.waitForText("请使用二维码/手环，在闸机上扫描进出场")
    }

    @Test fun entrySuccessShowsCardUntilCountdownEnds() {
        compose.openMain(stub)
        // An entry with success status, carrying every field the success card shows.
        recordScan(stub, "aisle_type" to "1", "status" to "1", "voucher_message" to "年卡",
            "in_time" to "2026-12-16 10:00:00", "user_name" to "张三", "hand_card_p_no" to "A-0042",
            "remain_count" to "12", "valid_time" to "120")
        compose.waitForText("进场成功")
        // (10s) is where the entry-success countdown starts.
        for (text in listOf("(10s)", "尊敬的(张三)", "欢迎光临，祝您运动愉快", "2026-12-16 10:00:00", "年卡",
            "A-0042", "12次", "120分钟")) compose.waitForText(text)
        // Eleven seconds on the Compose clock pass the 10-second countdown, so the card closes and
        // the welcome page returns.
        compose.mainClock.advanceTimeBy(11_000)
        compose.waitForText("欢迎来到示例体育馆")
        // the same msg_id is polled again and not shown twice
        compose.assertStaysAway("进场成功")
    }

    @Test fun exitSuccessShowsUsageDuration() {
        compose.openMain(stub)
        recordScan(stub, "aisle_type" to "2", "status" to "1", "voucher_message" to "次卡",
            "in_time" to "2026-12-16 10:00:00", "out_time" to "2026-12-16 11:30:00", "duration_time" to "90分钟")
        compose.waitForText("出场成功")
        for (text in listOf("感谢光临，欢迎再来", "2026-12-16 11:30:00", "使用时长", "90分钟")) compose.waitForText(text)
    }

    @Test fun failuresShowMessageDescriptionAndPointInfo() {
        compose.openMain(stub)
        recordScan(stub, "aisle_type" to "1", "status" to "2", "voucher_message" to "凭证已过期")
        compose.waitForText("进场失败")
        // Failure cards count down from 20s.
        for (text in listOf("20s", "凭证已过期", "入场失败，请到服务台咨询")) compose.waitForText(text)
        // Matched as a substring because the service-desk text is part of a longer line.
        compose.waitForText("服务台位于东门入口左侧", substring = true)
        // An exit failure is recorded while the entry failure is showing, and its own title and
        // hint must appear.
        recordScan(stub, "aisle_type" to "2", "status" to "2", "voucher_message" to "未找到入场记录")
        compose.waitForText("出场失败")
        compose.waitForText("未找到入场记录")
        compose.waitForText("出场失败，请到服务台咨询")
        // Twenty-one seconds pass the 20-second failure countdown.
        compose.mainClock.advanceTimeBy(21_000)
        compose.waitForText("欢迎来到示例体育馆")
    }

    @Test fun exitOvertimeShowsFeeAndRepairOrderQrCode() {
        compose.openMain(stub)
        // An exit failure that carries over_price becomes the overtime scene, not a plain exit
        // failure.
        recordScan(stub, "aisle_type" to "2", "status" to "2", "voucher_message" to "年卡", "over_price" to "12.5",
            "in_time" to "2026-12-16 08:00:00", "out_time" to "2026-12-16 12:30:00", "over_time_str" to "30分钟",
            "repair_parent_order_no" to "R001", "repair_order_wx_url" to "https://pay.example/R001")
        compose.waitForText("出场超时")
        // This card counts from 60s, and the fee line appends 元 to over_price.
        for (text in listOf("60s", "需补费金额：12.5 元", "30分钟", "请扫码补费")) compose.waitForText(text)
        compose.onNodeWithContentDescription("二维码").assertExists()
        // Sixty-one seconds pass the 60-second countdown.
        compose.mainClock.advanceTimeBy(61_000)
        compose.waitForText("欢迎来到示例体育馆")
    }

    @Test fun rejectedRecordsChangeNothing() {
        compose.openMain(stub)
        // Without voucher_message, the entry success is rejected and nothing shows.
        recordScan(stub, "aisle_type" to "1", "status" to "1", "in_time" to "2026-12-16 10:00:00")
        compose.assertStaysAway("进场成功")
        // An aisle type other than 1 or 2 matches no scene.
        recordScan(stub, "aisle_type" to "3", "status" to "1", "voucher_message" to "年卡")
        compose.assertStaysAway("成功")
        // The welcome page is still up after both rejected records.
        compose.waitForText("欢迎来到示例体育馆")
    }

    @Test fun serverErrorOfMessagePollGivesErrorToast() {
        val main = compose.openMain(stub)
        val errors = mutableListOf<String>()
        // The stub does not know this device id, so the poll fails. The error goes both to the
        // callback and to an overlay toast.
        MessageHeartbeatManager.startHeartbeat("UNKNOWN0000", main.activity(), object : MessageHeartbeatManager.MessageCallback {
            override fun onMessageReceived(message: MessageProcessor.ProcessedMessage?) = Unit
            override fun onError(error: String) { synchronized(errors) { errors += error } }
        })
        compose.await { "设备不存在" in toastTexts() }
        // The list is read under the same lock the callback writes under.
        assertEquals("设备不存在", synchronized(errors) { errors.first() })
    }

    @Test fun deviceStatusChangeStopsAndStartsMessagePolling() {
        val main = compose.openMain(stub)
        // the splash's two checks and the main screen's first are all answered before the status
        // changes, so none of them lands last
        compose.await { ShadowLog.getLogs().count { it.msg == "DeviceInfoChecker: 设备信息已保存到StateFlow" } >= 3 }
        // Status 0 marks the device inactive on the stub. The next device heartbeat sees this and
        // shows a toast.
        stub.setDeviceStatus(DEVICE_ID, 0)
        DeviceHeartbeatManager.startHeartbeat(DEVICE_ID, main.activity())
        compose.await { toastTexts().any { it.startsWith("该设备 未注册或未激活") } }
        recordScan(stub, "aisle_type" to "1", "status" to "2", "voucher_message" to "凭证已过期")
        // While the device is inactive, message polling stops and the failure record stays on the
        // stub.
        compose.assertStaysAway("进场失败")
        stub.setDeviceStatus(DEVICE_ID, 1)
        DeviceHeartbeatManager.startHeartbeat(DEVICE_ID, main.activity())
        // Once the device is active again, polling resumes and the recorded failure is shown.
        compose.waitForText("进场失败")
    }

    @Test fun eightTapsOnDeviceIdOpenHostDialogAndCancelClosesIt() {
        compose.openMain(stub)
        // Seven taps are one short, and the eighth opens the dialog.
        tapDeviceId(7)
        compose.waitForIdle()
        assertFalse(compose.hasText("Host 配置"))
        tapDeviceId(1)
        compose.waitForText("Host 配置")
        compose.onNodeWithText("取消").performClick()
        compose.await { !compose.hasText("Host 配置") }
    }

    @Test fun tapsFurtherApartThanFiveSecondsStartTheCountAgain() {
        compose.openMain(stub)
        tapDeviceId(4)
        // A pause longer than five seconds restarts the count. The next four taps do not open the
        // dialog, and four more make eight.
        Thread.sleep(5_100)
        tapDeviceId(4)
        compose.waitForIdle()
        assertFalse(compose.hasText("Host 配置"))
        tapDeviceId(4)
        compose.waitForText("Host 配置")
    }

    @Test fun confirmingNewHostSwitchesServerAndChecksDevice() {
        compose.openMain(stub)
        // A second stub gives a different URL to switch to.
        val other = GateApiStub().start()
        try {
            tapDeviceId(8)
            compose.waitForText("Host 配置")
            // The dialog's text field takes the new host.
            compose.onNode(hasSetTextAction()).performTextReplacement(other.url)
            compose.onNodeWithText("确定").performClick()
            compose.await { !compose.hasText("Host 配置") }
            // The new host is applied to the live config and saved to the cache for later starts.
            assertEquals(other.url, NetworkConfig.BASE_URL)
            assertEquals(other.url, GlobalCache.getStringSync("api_host"))
        } finally {
            other.stop()
        }
    }
}
