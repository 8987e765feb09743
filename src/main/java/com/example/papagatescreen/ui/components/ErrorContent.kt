/*
 * Shows a full-screen error panel with a title, a 20-second countdown, an icon and the error
 * message from ErrorContentData. Below these come a scene-specific failure note and a card of HTML
 * point info, both read from the device info that DeviceInfoChecker publishes. The countdown runs
 * in a coroutine keyed on data.key, and onCountdownFinished fires when it reaches zero. Each new
 * key restarts the countdown from 20.
 */
package com.example.papagatescreen.ui.components

import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.example.papagatescreen.R
import com.example.papagatescreen.network.response.DeviceInfo
import com.example.papagatescreen.ui.theme.errorRed
import com.example.papagatescreen.utils.DeviceInfoChecker

import kotlinx.coroutines.delay

@Composable
fun ErrorContent(
    data: ErrorContentData,
    onCountdownFinished: () -> Unit // 倒计时结束回调
) {
    // 使用 remember 保存倒计时状态
    val countdownSeconds = remember { mutableIntStateOf(20) }
    // This recomposes on each device-info emission; while the value is null, both text fields
    // below fall back to empty strings.
    val deviceInfo: DeviceInfo? by DeviceInfoChecker.deviceInfoFlow.collectAsState()

    // 倒计时逻辑
    LaunchedEffect(data.key) {
        // This reset is needed because the state survives a key change. Without it, a new error
        // arriving with 7 seconds left would finish after 7 seconds instead of 20.
        countdownSeconds.intValue = 20
        // Each tick waits at least 1000 ms, so a full run takes at least 20 seconds.
        while (countdownSeconds.intValue > 0) {
            delay(1000)
            countdownSeconds.intValue -= 1
        }
        // This runs at most once per key. If the key changes or the panel leaves composition
        // first, the coroutine is cancelled during delay and the callback is skipped.
        onCountdownFinished()
    }

    Box(
        modifier = Modifier
            .fillMaxSize()
            .padding(vertical = 30.dp),
        contentAlignment = Alignment.TopStart
    ) {
        Column(
            modifier = Modifier.fillMaxSize(),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            // 标题行，包含标题和计时器
            Row(
                modifier = Modifier.padding(bottom = 15.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                Text(
                    text = data.title,
                    style = TextStyle(
                        fontSize = 40.sp,
                        color = errorRed,
                        fontWeight = FontWeight.Bold
                    ),
                    fontFamily = FontFamily.Serif
                )
                
                // The label reads the state directly, so each decrement recomposes it, for example
                // from "20s" to "19s".
                Text(
                    text = "${countdownSeconds.intValue}s",
                    modifier = Modifier.padding(start = 14.dp),
                    style = TextStyle(
                        fontSize = 24.sp,
                        color = Color.Gray
                    ),
                    fontFamily = FontFamily.Serif
                )
            }

            Image(
                painter = painterResource(id = R.drawable.error),
                contentDescription = "错误图标",
                modifier = Modifier.size(100.dp)
            )

            Text(
                text = data.errorMessage,
                modifier = Modifier.padding(top = 25.dp, bottom = 20.dp),
                style = TextStyle(
                    fontSize = 30.sp,
                    color = Color.Black
                ),
                fontFamily = FontFamily.Serif
            )

            // 当sceneType为IN时，显示in_fail_des的内容
            // 当sceneType为OUT时，显示out_fail_des的内容
            val failDes = when (data.sceneType) {
                ErrorSceneType.IN -> deviceInfo?.in_fail_des ?: ""
                ErrorSceneType.OUT -> deviceInfo?.out_fail_des ?: ""
            }
            
            Text(
                text = failDes,
                modifier = Modifier.padding(bottom = 24.dp),
                style = TextStyle(
                    fontSize = 22.sp,
                    color = Color.Gray
                ),
                fontFamily = FontFamily.Serif
           )

           // 显示point_info内容
           Card(
               modifier = Modifier
                   .fillMaxWidth()
                   .padding(horizontal = 30.dp)
                   .height(300.dp)
                   .shadow(
                       elevation = 18.dp,
                       shape = RoundedCornerShape(16.dp),
                       ambientColor = Color(0xFF005EFF).copy(alpha = 0.13f),
                       spotColor = Color(0xFF005EFF).copy(alpha = 0.13f)
                   ),
               shape = RoundedCornerShape(16.dp),
               colors = CardDefaults.cardColors(containerColor = Color.White),
               elevation = CardDefaults.cardElevation(defaultElevation = 0.dp)
           ) {
               // A null device info or a null point_info passes an empty string, so RichText still
               // composes inside the card.
               val pointInfo = deviceInfo?.point_info ?: ""
               // The content is treated as HTML and capped at 200 dp, inside a card fixed at 300
               // dp high.
               RichText(
                   htmlContent = pointInfo,
                   modifier = Modifier
                       .fillMaxWidth()
                       .padding(15.dp),
                   maxHeight = 200.dp
               )
           }
        }
    }
}
