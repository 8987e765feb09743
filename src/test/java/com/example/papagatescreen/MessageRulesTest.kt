/*
 * Unit tests, run under Robolectric, for how MessageProcessor maps a passage record to a scene,
 * for how the content builders turn each scene into card data, and for formatApiHost. A single
 * helper builds every record with the other fields fixed, so each case varies only the aisle,
 * status, voucher, times, fee and order fields that decide the outcome. The rules shown here are
 * these: aisle 1 is entry and 2 is exit, status 1 is success and 2 is failure, and an exit failure
 * with a fee is overtime. A record missing the fields its scene needs gives null, not a fallback
 * scene.
 */
package com.example.papagatescreen

import com.example.papagatescreen.network.response.DevicePassageRecord
import com.example.papagatescreen.network.response.MessageProcessor
import com.example.papagatescreen.network.response.MessageProcessor.ProcessedMessage
import com.example.papagatescreen.ui.components.ErrorContentData
import com.example.papagatescreen.ui.components.ErrorSceneType
import com.example.papagatescreen.ui.components.OvertimeContentData
import com.example.papagatescreen.ui.components.SuccessCardData
import com.example.papagatescreen.ui.components.SuccessContentData
import com.example.papagatescreen.ui.components.SuccessSceneType
import com.example.papagatescreen.utils.formatApiHost
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The rules the gate results and the host setup rest on. */
@RunWith(RobolectricTestRunner::class)
class MessageRulesTest {
    /**
     * Defaults: the voucher is present, and all times, the fee and the order fields are null. The
     * user, card number, remaining count, valid time, overtime text and duration are fixed values
     * that the content assertions expect.
     */
    private fun record(
        aisle: Int?, status: Int?, voucher: String? = "年卡", inTime: String? = null, outTime: String? = null,
        outOvertime: String? = null, overPrice: String? = null, orderNo: String? = null,
        xcxCode: String? = null, wxUrl: String? = null
    ) = DevicePassageRecord(
        msg_id = "1", company_id = 1, business_id = 1, stadium_id = 1, enter_record_no = 1, device_id = DEVICE_ID,
        voucher_code = "V1", aisle_type = aisle, status = status, user_name = "张三", hand_card_p_no = "A-0042",
        valid_time = "120", over_time_str = "30分钟", over_price = overPrice, in_time = inTime, out_time = outTime,
        duration_time = "90分钟", repair_parent_order_no = orderNo, voucher_message = voucher, remain_count = "12",
        out_overtime = outOvertime, repair_order_wx_url = wxUrl, repair_order_xcx_code = xcxCode
    )

    @Test fun scenesFollowAisleAndStatusWithOvertimeFirst() {
        val t = "2026-12-16 10:00:00"
        assertTrue(MessageProcessor.processMessage(record(1, 1, inTime = t)) is ProcessedMessage.InSuccess)
        // out_overtime alone also satisfies entry success, while a record with neither time is
        // rejected.
        assertTrue(MessageProcessor.processMessage(record(1, 1, outOvertime = t)) is ProcessedMessage.InSuccess)
        assertTrue(MessageProcessor.processMessage(record(1, 2)) is ProcessedMessage.InFailed)
        assertTrue(MessageProcessor.processMessage(record(2, 1, outTime = t)) is ProcessedMessage.OutSuccess)
        assertTrue(MessageProcessor.processMessage(record(2, 2)) is ProcessedMessage.OutFailed)
        // An empty over_price counts as no fee, so the record stays a plain exit failure.
        assertTrue(MessageProcessor.processMessage(record(2, 2, overPrice = "")) is ProcessedMessage.OutFailed)
        // A fee together with both times gives the overtime scene, which takes precedence over a
        // plain exit failure.
        assertTrue(MessageProcessor.processMessage(record(2, 2, inTime = t, outTime = t, overPrice = "5"))
            is ProcessedMessage.OutFailedOvertime)
        // An unknown status, an unknown aisle, or a null in either gives null.
        for (unknown in listOf(record(1, 3), record(3, 1), record(null, 1), record(2, null))) {
            assertNull(MessageProcessor.processMessage(unknown))
        }
    }

    @Test fun recordsMissingRequiredFieldsAreRejected() {
        val t = "2026-12-16 10:00:00"
        assertNull(MessageProcessor.processMessage(record(1, 1)))
        // Every scene needs a non-empty voucher_message, and each success also needs its time.
        assertNull(MessageProcessor.processMessage(record(1, 1, inTime = t, voucher = "")))
        assertNull(MessageProcessor.processMessage(record(1, 2, voucher = null)))
        // An exit success without out_time is rejected.
        assertNull(MessageProcessor.processMessage(record(2, 1)))
        assertNull(MessageProcessor.processMessage(record(2, 1, outTime = t, voucher = null)))
        assertNull(MessageProcessor.processMessage(record(2, 2, voucher = "")))
        // an overtime needs both times and gives no plain exit failure instead
        assertNull(MessageProcessor.processMessage(record(2, 2, inTime = t, overPrice = "5")))
        assertNull(MessageProcessor.processMessage(record(2, 2, inTime = t, outTime = t, overPrice = "5", voucher = null)))
    }

    @Test fun successContentMapsCardFields() {
        // With both times set, the entry card takes in_time and out_overtime as its two times.
        val entry = MessageProcessor.processMessage(record(1, 1, inTime = "10:00", outOvertime = "12:00")) as ProcessedMessage.InSuccess
        val inData = SuccessContentData.fromInSuccessData(entry.data)
        assertEquals(SuccessSceneType.IN, inData.sceneType)
        assertEquals("进场成功", inData.title)
        assertEquals("尊敬的(张三)", inData.userName)
        // Seven positional values: the two times, the credential, the card number, the remaining
        // count with 次 appended ("12" → "12次"), the valid time with 分钟 appended ("120" → "120分钟"),
        // and an empty duration.
        assertEquals(SuccessCardData("10:00", "12:00", "年卡", "A-0042", "12次", "120分钟", ""), inData.cardData)

        val exit = MessageProcessor.processMessage(record(2, 1, inTime = "10:00", outTime = "11:30")) as ProcessedMessage.OutSuccess
        val outData = SuccessContentData.fromOutSuccessData(exit.data)
        assertEquals("出场成功", outData.title)
        // The exit card keeps only the two times, the credential and duration_time, and the other
        // fields take their defaults.
        assertEquals(SuccessCardData(entryTime = "10:00", exitTime = "11:30", credentialType = "年卡", usageDuration = "90分钟"),
            outData.cardData)
    }

    @Test fun errorContentTakesSceneTitleAndMessage() {
        val entry = MessageProcessor.processMessage(record(1, 2, voucher = "凭证已过期")) as ProcessedMessage.InFailed
        val inData = ErrorContentData.fromInFailedData(entry.data)
        // The title follows the scene type, and the voucher message becomes the error text.
        assertEquals(ErrorSceneType.IN to "进场失败", inData.sceneType to inData.title)
        assertEquals("凭证已过期", inData.errorMessage)
        val exit = MessageProcessor.processMessage(record(2, 2, voucher = "无入场记录")) as ProcessedMessage.OutFailed
        val outData = ErrorContentData.fromOutFailedData(exit.data)
        assertEquals(ErrorSceneType.OUT to "出场失败", outData.sceneType to outData.title)
    }

    @Test fun overtimeContentShowsFeeAndPrefersMiniProgramCode() {
        // Builds an overtime record in which only the order number and the two QR links vary.
        fun overtime(orderNo: String?, xcxCode: String?, wxUrl: String?): OvertimeContentData {
            val message = MessageProcessor.processMessage(record(2, 2, inTime = "08:00", outTime = "12:30", overPrice = "12.5",
                orderNo = orderNo, xcxCode = xcxCode, wxUrl = wxUrl)) as ProcessedMessage.OutFailedOvertime
            return OvertimeContentData.fromOutFailedOvertimeData(message.data)
        }
        val data = overtime("R001", "https://pay.example/code.png", "https://pay.example/R001")
        // repair_order_xcx_code is chosen over repair_order_wx_url when both are set.
        assertEquals("https://pay.example/code.png", data.qrCodeUrl)
        // " 元" is appended to over_price, and the durations come from over_time_str and
        // valid_time.
        assertEquals("12.5 元", data.cardData.amountToPay)
        assertEquals("30分钟", data.cardData.overtimeDuration)
        assertEquals("120分钟", data.cardData.validDuration)
        // Without the code, the wx URL is used.
        assertEquals("https://pay.example/R001", overtime("R001", null, "https://pay.example/R001").qrCodeUrl)
        // Without an order number there is no QR URL, even when both links exist.
        assertEquals("", overtime(null, "https://pay.example/code.png", "https://pay.example/R001").qrCodeUrl)
    }

    @Test fun formatApiHostNeedsSchemeAndHostAndAddsSlash() {
        // Spaces are stripped everywhere, even inside the host, and a trailing slash is added.
        assertEquals("http://127.0.0.1:8090/", formatApiHost(" http://127.0.0. 1:8090 "))
        // An existing trailing slash is not doubled.
        assertEquals("https://host-a.example/", formatApiHost("https://host-a.example/"))
        // Empty, blank, scheme-less, non-http(s) and host-less inputs all give null.
        for (bad in listOf("", "   ", "host-a.example", "ftp://host-a.example", "https://", " http:// ")) {
            assertNull(bad, formatApiHost(bad))
        }
    }
}
