package com.example.papagatescreen

import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ActivityScenario
import com.example.papagatescreen.stub.GateApiStub
import org.junit.After
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class StartTest {
    @get:Rule val compose = createEmptyComposeRule()
    private val stub = GateApiStub().start()

    @Before fun setUp() = freshApp()

    @After fun tearDown() {
        stopHeartbeats()
        stub.stop()
    }

    @Test fun splashShowsCaptionAndHostDialog() {
        launchApp()
        compose.waitForText("示例企业提供技术服务支持")
        compose.waitForText("Host 配置")
        compose.waitForText("设备 mac 地址: $DEVICE_ID")
    }

    @Test fun firstStartSavesHostAndOpensMain() {
        val splash = launchApp()
        compose.waitForText("Host 配置")
        compose.onNode(hasSetTextAction()).performTextReplacement(" " + stub.url.removeSuffix("/") + " ")
        compose.onNodeWithText("确定").performClick()
        val intent = compose.awaitMainIntent(splash)
        ActivityScenario.launch<MainActivity>(intent)
        compose.waitForText("欢迎来到示例体育馆")
        compose.waitForText(DEVICE_ID)
    }
}
