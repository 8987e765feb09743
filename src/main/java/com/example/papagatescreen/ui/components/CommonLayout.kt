/*
 * Lays out the device's main screen: a cropped background image, a top status bar and a content
 * area below it. The status bar shows a clock, optional test buttons, the device id and a network
 * icon. A coroutine rewrites the clock text once a second. The content area cross-fades between
 * the success, error, overtime and default views according to currentContentType. The caller owns
 * that value: the test buttons only report the requested type through onContentTypeChange. The
 * version update dialog is driven by a local flag that the version update button sets and the
 * dialog's dismiss callback clears.
 */
package com.example.papagatescreen.ui.components

import android.content.Context
import androidx.compose.animation.Crossfade
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Image
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.wrapContentHeight
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.papagatescreen.R
import com.example.papagatescreen.network.NetworkConfig
import com.example.papagatescreen.ui.theme.black505
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.flow

/**
 * When no defaultContent is given, DefaultContent is built with context, so it receives null
 * whenever context is also left out.
 */
@Composable
fun CommonLayout(
    modifier: Modifier = Modifier,
    deviceId: String,
    hasNetwork: Boolean,
    onDeviceIdClick: () -> Unit,
    currentContentType: ContentType,
    successContentData: SuccessContentData,
    errorContentData: ErrorContentData,
    overtimeContentData: OvertimeContentData,
    onContentTypeChange: (ContentType) -> Unit,
    onCountdownFinished: () -> Unit,
    context: Context? = null,
    defaultContent: @Composable () -> Unit = { DefaultContent(context) } // 默认页面可自定义
) {
    // Holds the formatted clock text and reads "00:00" only until the first tick below replaces
    // it.
    var currentTime by remember { mutableStateOf("00:00") }

    // Keyed on Unit, so the loop starts once when this layout enters composition and is cancelled
    // when it leaves; cancellation also ends the otherwise endless while(true) at its delay.
    LaunchedEffect(Unit) {
        // Created once per effect and reused for every tick, so the format and the default locale
        // are fixed when the effect starts.
        val sdf = SimpleDateFormat("HH:mm", Locale.getDefault())
        // The first Date is emitted at once and later ones about a second apart, so a minute
        // change shows up within roughly one second.
        flow {
            while(true) {
                emit(Date())
                delay(1000)
            }
        }.collect { date ->
            currentTime = sdf.format(date)
        }
    }

    // Children of the Box are drawn in order, so the background image sits under the Column and
    // the dialog is composed last.
    Box(
        modifier = modifier.fillMaxSize(),
        contentAlignment = Alignment.TopStart
    ) {
        // 定义控制版本更新弹窗显示的状态变量，初始值为 false
        var showVersionDialog by remember { mutableStateOf(false) }

        // Crop scales the background to cover the whole screen and trims the overflow instead of
        // leaving empty bands.
        Image(
            painter = painterResource(id = R.drawable.fill_bg),
            contentDescription = null,
            modifier = Modifier.fillMaxSize(),
            contentScale = ContentScale.Crop
        )
        // The status row only takes the height it needs; the content Box below uses weight(1f) to
        // fill the rest.
        Column(modifier = Modifier.fillMaxSize()) {
            // 顶部状态栏
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .wrapContentHeight()
                    .padding(start = 16.dp, top = 10.dp, end = 16.dp),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.SpaceBetween
            ) {
                // Recomposes each time the clock coroutine writes a new value into currentTime.
                Text(
                    text = currentTime,
                    style = TextStyle(
                        color = black505,
                        fontSize = 18.sp,
                        fontWeight = FontWeight.Normal
                    ),
                    textAlign = TextAlign.Start
                )

                // With SpaceBetween on the outer row, the clock stays left while this group of
                // buttons, device id and icon is pushed to the right.
                Row(
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.End
                ) {
                    // 根据开关状态决定是否显示控制按钮
                    if (NetworkConfig.SHOW_CONTROL_BUTTONS) {
                        // Each label below reports its type through onContentTypeChange and is
                        // shown bold and coloured only while currentContentType equals that type,
                        // so the highlight follows the caller's state rather than the last click.
                        Row(
                            modifier = Modifier.padding(end = 16.dp),
                            horizontalArrangement = Arrangement.Start,
                            verticalAlignment = Alignment.Top
                        ) {
                            Text(
                                text = "成功",
                                modifier = Modifier
                                    .padding(horizontal = 8.dp)
                                    .clickable { onContentTypeChange(ContentType.SUCCESS) },
                                style = TextStyle(
                                    color = if (currentContentType == ContentType.SUCCESS) Color(0xFF00C853) else Color.Black,
                                    fontSize = 14.sp,
                                    fontWeight = if (currentContentType == ContentType.SUCCESS) FontWeight.Bold else FontWeight.Normal
                                )
                            )
                            Text(
                                text = "失败",
                                modifier = Modifier
                                    .padding(horizontal = 8.dp)
                                    .clickable { onContentTypeChange(ContentType.ERROR) },
                                style = TextStyle(
                                    color = if (currentContentType == ContentType.ERROR) Color.Red else Color.Black,
                                    fontSize = 14.sp,
                                    fontWeight = if (currentContentType == ContentType.ERROR) FontWeight.Bold else FontWeight.Normal
                                )
                            )
                            Text(
                                text = "超时",
                                modifier = Modifier
                                    .padding(horizontal = 8.dp)
                                    .clickable { onContentTypeChange(ContentType.OVERTIME) },
                                style = TextStyle(
                                    color = if (currentContentType == ContentType.OVERTIME) Color(0xFFFF9800) else Color.Black,
                                    fontSize = 14.sp,
                                    fontWeight = if (currentContentType == ContentType.OVERTIME) FontWeight.Bold else FontWeight.Normal
                                )
                            )
                            // 添加默认页面按钮
                            Text(
                                text = "默认",
                                modifier = Modifier
                                    .padding(horizontal = 8.dp)
                                    .clickable { onContentTypeChange(ContentType.DEFAULT) },
                                style = TextStyle(
                                    color = if (currentContentType == ContentType.DEFAULT) Color.Blue else Color.Black,
                                    fontSize = 14.sp,
                                    fontWeight = if (currentContentType == ContentType.DEFAULT) FontWeight.Bold else FontWeight.Normal
                                )
                            )
                            // 添加版本更新按钮
                            Text(
                                text = "版本更新",
                                modifier = Modifier
                                    .padding(horizontal = 8.dp)
                                    .clickable {
                                        // This button is the only place that opens the dialog, so
                                        // the dialog can only be opened while SHOW_CONTROL_BUTTONS
                                        // is on.
                                        showVersionDialog = true
                                    },
                                style = TextStyle(
                                    color = Color.Black,
                                    fontSize = 14.sp,
                                    fontWeight = FontWeight.Normal
                                )
                            )
                        }
                    }
                    // Remembered across recompositions and kept in state holders so the click
                    // handler below can read and update them between clicks.
                    val clickCount = remember { mutableIntStateOf(0) }
                    // Starts at 0, so the very first click is always treated as a new sequence.
                    val lastClickTime = remember { mutableLongStateOf(0L) }

                    // 5 秒内连续点击 8 次设备号触发回调
                    Text(
                        text = deviceId,
                        modifier = Modifier
                            .padding(end = 8.dp)
                            .clickable {
                                // This local shadows the clock text state of the same name; inside
                                // the handler it is a millisecond timestamp.
                                val currentTime = System.currentTimeMillis()
                                // The 5000 ms limit applies to the gap since the previous click,
                                // not to the whole series. Example: clicks 4 s apart still count
                                // up, but a 6 s pause sends the next click to the else branch and
                                // restarts at 1.
                                if (currentTime - lastClickTime.longValue < 5000) {
                                    // Example: the first click sets the count to 1, and seven more
                                    // quick clicks bring it to 8, which fires the callback.
                                    clickCount.intValue++
                                    if (clickCount.intValue == 8) {
                                        onDeviceIdClick()
                                        // Resetting to 0 means another full series of eight clicks
                                        // is needed before the callback fires again.
                                        clickCount.intValue = 0
                                    }
                                } else {
                                    // A click after a long pause counts as the first click of a
                                    // new series rather than being ignored.
                                    clickCount.intValue = 1
                                }
                                // Updated on every click, including the one that fires the
                                // callback, so the gap is always measured from the latest click.
                                lastClickTime.longValue = currentTime
                            },
                        style = TextStyle(
                            color = Color.Black,
                            fontSize = 18.sp
                        ),
                        textAlign = TextAlign.End
                    )

                    // 根据网络状态显示不同的图片
                    Image(
                        painter = painterResource(id = if (hasNetwork) R.drawable.wifi1 else R.drawable.wifi2),
                        contentDescription = if (hasNetwork) "有网络" else "无网络",
                        modifier = Modifier.size(24.dp)
                    )
                }
            }

            // 根据内容类型显示不同的内容，使用 Crossfade 实现平滑切换
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .weight(1f)
                    .padding(16.dp),
                contentAlignment = Alignment.Center
            ) {
                // During the 500 ms fade both the old and the new content are composed, and each
                // gets its own contentType value from the lambda. The old view therefore keeps
                // showing its own type instead of switching to the new one.
                Crossfade(
                    targetState = currentContentType,
                    animationSpec = tween(durationMillis = 500),
                    label = "ContentSwitch"
                ) { contentType ->
                    when (contentType) {
                        // Each result view receives the same onCountdownFinished callback, so the
                        // caller decides what to do when any countdown ends.
                        ContentType.SUCCESS -> SuccessContent(successContentData, onCountdownFinished)
                        ContentType.ERROR -> ErrorContent(errorContentData, onCountdownFinished)
                        ContentType.OVERTIME -> OvertimeContent(overtimeContentData, onCountdownFinished)
                        // The DEFAULT branch calls the caller-supplied composable, so custom
                        // default screens fade in and out like the built-in ones.
                        ContentType.DEFAULT -> defaultContent()
                    }
                }
            }
        }
        // Always composed and given the current flag, the dismiss lambda that clears it, the
        // optional context and the APK_URL from NetworkConfig.
        VersionUpdateDialog(
            showVersionDialog,
            { showVersionDialog = false },
            context,
            NetworkConfig.APK_URL
        )
    }
}
