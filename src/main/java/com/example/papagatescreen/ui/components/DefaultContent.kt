/*
 * Renders the gate's default welcome screen. It shows a title, an icon, a description, two cards
 * with entry and exit guides, and a tip line at the bottom. The texts come from
 * DeviceInfoChecker.deviceInfoFlow, which is collected as Compose state starting from null. Each
 * text falls back to a built-in string when the info or its field is null. Guide and tip strings
 * use AutoScrollingText, which checks for overflow after a delay and then loops a linear
 * horizontal scroll. Text that fits is not scrolled.
 */
package com.example.papagatescreen.ui.components

import android.content.Context
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Image
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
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
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.papagatescreen.R
import com.example.papagatescreen.utils.DeviceInfoChecker
import kotlinx.coroutines.delay

// 自定义可自动滚动显示不完文字的Text
@Composable
fun AutoScrollingText(
    text: String,
    style: TextStyle,
    modifier: Modifier = Modifier,
    forceLeftAlign: Boolean = false,
    scrollSpeed: Int = 25, // 滚动速度：值越小滚动越快
    delayBeforeScroll: Int = 1000, // 开始滚动前的延迟(毫秒)
    delayBetweenScrolls: Int = 1000 // 两次滚动之间的停顿(毫秒)
) {
    // The horizontalScroll modifier and the effects below share this state. Its maxValue is how
    // many pixels the text extends past the viewport, and it is 0 when the text fits.
    val scrollState = rememberScrollState()

    // 状态管理
    var isTextOverflowing by remember { mutableStateOf(false) }
    // Starts centered and changes only through the effect below, so the first frame is always
    // centered unless that effect has already run.
    var textAlign by remember { mutableStateOf(TextAlign.Center) }

    // 当 isTextOverflowing 或 forceLeftAlign 变化时，更新对齐方式
    LaunchedEffect(isTextOverflowing, forceLeftAlign) {
        // forceLeftAlign is checked first, so a forced caller is left-aligned even when its text
        // fits.
        textAlign = when {
            forceLeftAlign -> TextAlign.Left // 强制左对齐
            isTextOverflowing -> TextAlign.Left // 溢出时左对齐
            else -> TextAlign.Center // 未溢出时居中
        }
    }

    // 文字溢出检测 + 循环滚动
    LaunchedEffect(text) {
        // 1. 重置滚动位置到起点
        scrollState.scrollTo(0)
        // The effect is keyed on text, so a new string cancels the previous scroll loop. Clearing
        // the flag here puts alignment back to centered while the new string is measured.
        isTextOverflowing = false

        // 2. 布局完成后延迟检测溢出状态
        delay(1000)
        // This delay is fixed at 1000 ms and does not use delayBeforeScroll. A maxValue above 0
        // after layout means the text overflows.
        isTextOverflowing = scrollState.maxValue > 0

        // 3. 如果未溢出（文字完全在视图内），直接退出
        if (!isTextOverflowing) return@LaunchedEffect

        // 4. 循环滚动逻辑：从起点滚动到终点，再回到起点停顿一下
        while (true) {
            // 先滚动到末尾
            scrollState.animateScrollTo(
                value = scrollState.maxValue,
                animationSpec = tween(
                    durationMillis = scrollState.maxValue * scrollSpeed,
                    delayMillis = delayBeforeScroll,
                    easing = { it }
                )
            )
            // 到达末尾后延迟一下再重置到起点
            delay(500)
            // Jumps back to the start without animation. With the defaults and a 200 px overflow,
            // the animation lasts 200 × 25 = 5000 ms after a 1000 ms start delay. A full cycle is
            // 1000 + 5000 + 500 + 1000 = 7500 ms. The loop ends only when the effect is cancelled,
            // either by a new text or by leaving composition.
            scrollState.scrollTo(0)
            // 重置后停顿一下再开始下一次滚动
            delay(delayBetweenScrolls.toLong())
        }
    }

    // The caller's modifier is chained before horizontalScroll, so its width, such as
    // fillMaxWidth, sets the viewport whose overflow scrollState measures.
    Text(
        text = text,
        modifier = modifier.horizontalScroll(scrollState),
        textAlign = textAlign,
        style = style
    )
}


/**
 * Lays out the welcome page as a top-aligned, horizontally centered column. Every shown text is
 * read from the latest device info.
 */
@Composable
fun DefaultContent(context: Context? = null) { // 默认展示内容
    // Because the initial value is null, the first frame shows every fallback. Each emission
    // recomposes the page, and any AutoScrollingText whose string changed restarts its measuring
    // and scrolling.
    val deviceInfo by DeviceInfoChecker.deviceInfoFlow.collectAsState(initial = null)

    // Content is stacked from the top with no vertical scrolling, so the sections must fit the
    // screen height.
    Column(
        modifier = Modifier.fillMaxSize(),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.Top
    ) {
        // The title is a plain Text, so a long title wraps instead of scrolling.
        Text(
            // 展示标题
            text = deviceInfo?.welcome_page_title ?: "欢迎使用体育场馆进出闸机系统" ,
            modifier = Modifier.padding(top = 20.dp, bottom = 30.dp),
            textAlign = TextAlign.Center,
            style = TextStyle(
                color = Color.Black,
                fontSize = 40.sp,
                fontWeight = FontWeight.Bold
            )
        )

        // The padding is applied inside the fixed size, so the image fits into a 270 by 95 dp
        // area.
        Image(
            painter = painterResource(id = R.drawable.tip1),
            contentDescription = "提示图标1",
            modifier = Modifier.size(width = 270.dp, height = 110.dp).padding(bottom = 15.dp),
            contentScale = ContentScale.Fit
        )

        // Like the title, the description wraps when it is long.
        Text(
            // 展示描述
            text = deviceInfo?.welcome_page_des ?: "请使用二维码/手环，在闸机上扫描进出场",
            modifier = Modifier.padding(top = 10.dp, bottom = 30.dp),
            textAlign = TextAlign.Center,
            style = TextStyle(
                color = Color.Black,
                fontSize = 26.sp,
                fontWeight = FontWeight.Medium
            )
        )

        // 入场指南和出场指南
        Row(
            modifier = Modifier.fillMaxWidth().padding(bottom = 20.dp),
            horizontalArrangement = Arrangement.spacedBy(20.dp),
            verticalAlignment = Alignment.Top

        ) {
            // Both cards take weight 1f, so they split the row width equally after the 20 dp gap.
            // The Card's own elevation is 0, so the blue-tinted shadow modifier is the only shadow
            // drawn.
            Card(
                modifier = Modifier.weight(1f).height(200.dp).shadow(
                    elevation = 18.dp,
                    shape = RoundedCornerShape(16.dp),
                    ambientColor = Color(0xFF005EFF).copy(alpha = 0.13f), // 柔和背景色
                    spotColor = Color(0xFF005EFF).copy(alpha = 0.13f) // 柔和中心色阴影
                ),
                shape = RoundedCornerShape(16.dp),
                colors = CardDefaults.cardColors(containerColor = Color.White),
                elevation = CardDefaults.cardElevation(defaultElevation = 0.dp),
            ) {
                // The 22 dp padding on each side narrows the width available to the guide text
                // below by 44 dp.
                Column(
                    modifier = Modifier.fillMaxSize().padding(22.dp),
                    verticalArrangement = Arrangement.Center,
                    horizontalAlignment = Alignment.CenterHorizontally
                ) {
                    // FillBounds stretches the icon to the full 85 dp square, ignoring its aspect
                    // ratio.
                    Image(
                        painter = painterResource(id = R.drawable.tip0),
                        contentDescription = "进场提示图标",
                        modifier = Modifier.size(85.dp),
                        contentScale = ContentScale.FillBounds
                    )
                    Text(
                        text = "入场",
                        modifier = Modifier.padding(top = 12.dp, bottom = 10.dp),
                        style = TextStyle(
                            color = Color.Black,
                            fontSize = 20.sp,
                            fontWeight = FontWeight.Bold
                        )
                    )

                    // The guide scrolls only when it is wider than the card's inner width.
                    // Otherwise it stays centered.
                    AutoScrollingText(
                        text = deviceInfo?.welcome_page_in_guide ?: "入场时扫描身份证或者根据身份证号进行人脸识别，完成入场流程",
                        style = TextStyle(
                            color = Color.Gray,
                            fontSize = 16.sp,
                        ),
                        modifier = Modifier.fillMaxWidth()
                    )
                }
            }

            // Mirrors the entry card, with the same size, shape and shadow, for the exit guide.
            Card(
                modifier = Modifier.weight(1f).height(200.dp).shadow(
                    elevation = 18.dp,
                    shape = RoundedCornerShape(16.dp),
                    ambientColor = Color(0xFF005EFF).copy(alpha = 0.13f), // 柔和背景色
                    spotColor = Color(0xFF005EFF).copy(alpha = 0.13f) // 柔和中心色阴影
                ),
                shape = RoundedCornerShape(16.dp),
                colors = CardDefaults.cardColors(containerColor = Color.White),
                elevation = CardDefaults.cardElevation(defaultElevation = 0.dp),
            ) {
                Column(
                    modifier = Modifier.fillMaxSize().padding(22.dp),
                    verticalArrangement = Arrangement.Center,
                    horizontalAlignment = Alignment.CenterHorizontally
                ) {
                    // Stretched to an 85 dp square, the same as the entry icon.
                    Image(
                        painter = painterResource(id = R.drawable.tip4),
                        contentDescription = "出场提示图标",
                        modifier = Modifier.size(85.dp),
                        contentScale = ContentScale.FillBounds
                    )
                    Text(
                        text = "出场",
                        modifier = Modifier.padding(top = 12.dp, bottom = 10.dp),
                        style = TextStyle(
                            color = Color.Black,
                            fontSize = 20.sp,
                            fontWeight = FontWeight.Bold
                        )
                    )

                    // Overflow is measured separately from the entry guide, so one card can scroll
                    // while the other stays centered.
                    AutoScrollingText(
                        text = deviceInfo?.welcome_page_out_guide ?: "出场时再次扫描凭证，完成出场流程",
                        style = TextStyle(
                            color = Color.Gray,
                            fontSize = 16.sp,
                        ),
                        modifier = Modifier.fillMaxWidth()
                    )
                }
            }
        }

        // Because forceLeftAlign is set, the tip is left-aligned whether or not it fits. The 10 dp
        // horizontal padding comes before horizontalScroll, which narrows the viewport used for
        // the overflow check.
        AutoScrollingText(
            // 展示温馨提示
            text = deviceInfo?.welcome_page_tip ?: "温馨提示：请使用二维码/手环，在闸机上扫描进出场" ,
            style = TextStyle(
                color = Color.Gray,
                fontSize = 22.sp,
            ),
            modifier = Modifier.fillMaxWidth().padding(horizontal = 10.dp, vertical = 2.dp),
            forceLeftAlign = true
        )
    }
}
