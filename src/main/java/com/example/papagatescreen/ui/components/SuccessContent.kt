/*
 * Renders the success screen shown after an entry or exit. It shows a title with a ten-second
 * countdown, the user's avatar and name, a scene-specific description, and a bottom card of
 * label/value rows. generateFields turns the scene type and card data into rows of CardField
 * pairs, which SuccessContent lays out inside the card. The countdown restarts whenever data.key
 * changes and calls onCountdownFinished when it reaches zero. The description comes from
 * DeviceInfoChecker.deviceInfoFlow, so it changes when that flow emits a new value.
 */
package com.example.papagatescreen.ui.components

import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.compose.AsyncImage
import com.example.papagatescreen.R
import com.example.papagatescreen.ui.theme.successGreen
import com.example.papagatescreen.utils.DeviceInfoChecker
import kotlinx.coroutines.delay

// 生成卡片字段列表
fun generateFields(sceneType: SuccessSceneType, cardData: SuccessCardData): List<List<CardField>> {
    // Each inner list becomes one row of the card, and each CardField in it takes an equal share
    // of that row's width. The when has no else branch, so as an expression it must cover every
    // SuccessSceneType case.
    return when (sceneType) {
        // The IN scene gives three rows of two fields: entry and exit times, credential and
        // bracelet number, then valid count and valid duration.
        SuccessSceneType.IN -> listOf(
            listOf(CardField("入场时间", cardData.entryTime), CardField("出场时间", cardData.exitTime)),
            listOf(
                CardField("凭证类型/名称", cardData.credentialType),
                CardField("手环编号", cardData.braceletNumber)
            ),
            listOf(CardField("有效次数", cardData.validCount), CardField("有效时长", cardData.validDuration))
        )

        // The OUT scene gives only two rows. It shares the first row with IN, and its second row
        // pairs the credential with usage duration instead of the bracelet number.
        SuccessSceneType.OUT -> listOf(
            listOf(CardField("入场时间", cardData.entryTime), CardField("出场时间", cardData.exitTime)),
            listOf(CardField("凭证类型/名称", cardData.credentialType), CardField("使用时长", cardData.usageDuration))
        )
    }
}

// 成功页面内容组件
@Composable
fun SuccessContent(data: SuccessContentData, onCountdownFinished: () -> Unit) {
    // Not keyed on data, so the value carries over between results; the effect below resets it.
    val countdown = remember { mutableIntStateOf(10) }

    // collectAsState recomposes this screen on each emission. The value is nullable, and null
    // leads to empty description text further down.
    val deviceInfo = DeviceInfoChecker.deviceInfoFlow.collectAsState().value

    // Keying on data.key cancels the running loop when a new result arrives and starts a fresh
    // one, so the earlier onCountdownFinished never fires. If the screen leaves composition, the
    // coroutine is cancelled and the callback is not called either.
    LaunchedEffect(data.key) {
        // Without this reset, a new key arriving while the counter reads 3 would finish after
        // about three seconds instead of ten.
        countdown.intValue = 10
        // Each pass waits one second and then decrements, so going from 10 to 0 takes about ten
        // seconds. The header steps through (10s), (9s), and so on down to (0s).
        while (countdown.intValue > 0) {
            delay(1000)
            countdown.intValue -= 1
        }
        // Reached at most once per key, and only when the loop ends without being cancelled.
        onCountdownFinished()
    }

    // The Box lets the status card pin itself to the bottom edge while the main column fills from
    // the top.
    Box(
        modifier = Modifier
            .fillMaxSize()
            .padding(start = 0.dp, top = 30.dp, end = 0.dp, bottom = 10.dp),
        contentAlignment = Alignment.TopStart
    ) {
        // 主内容列
        Column(
            modifier = Modifier.fillMaxSize(),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            // 标题部分
            Row(
                modifier = Modifier.padding(bottom = 15.dp),
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.CenterVertically
            ) {
                Text(
                    text = data.title,
                    fontFamily = FontFamily.Serif,
                    style = TextStyle(
                        color = successGreen,
                        fontSize = 40.sp,
                        fontWeight = FontWeight.Bold,

                        )
                )

                // Reading countdown.intValue here makes this Text recompose every time the counter
                // ticks.
                Text(
                    text = "(${countdown.intValue}s)",
                    modifier = Modifier.padding(start = 14.dp),
                    fontFamily = FontFamily.Serif,
                    style = TextStyle(
                        color = Color.Gray,
                        fontSize = 24.sp,

                        )
                )

            }

            // 用户头像
            if (!data.userImg.isNullOrEmpty()) {
                // When the image URL fails to load, default_user is shown, and the same drawable
                // is shown while loading.
                AsyncImage(
                    model = data.userImg,
                    contentDescription = "用户头像",
                    modifier = Modifier
                        .size(100.dp)
                        .clip(CircleShape),
                    placeholder = painterResource(id = R.drawable.default_user),
                    error = painterResource(id = R.drawable.default_user),
                    contentScale = ContentScale.FillBounds
                )
            } else {
                // When userImg is null or empty, no load is attempted and the bundled default
                // avatar is drawn directly.
                Image(
                    painter = painterResource(id = R.drawable.default_user),
                    contentDescription = "用户头像",
                    modifier = Modifier
                        .size(100.dp)
                        .clip(CircleShape),
                    contentScale = ContentScale.FillBounds
                )
            }

            // 尊敬的 + 用户信息
            Row(
                modifier = Modifier.padding(top = 15.dp, bottom = 20.dp),
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.CenterVertically
            ) {
                Text(
                    text = "尊敬的",
                    modifier = Modifier.padding(end = 5.dp),
                    fontFamily = FontFamily.Serif,
                    style = TextStyle(
                        color = Color.Black,
                        fontSize = 30.sp,
                        fontWeight = FontWeight.Medium,
                    ),


                    )
                Text(
                    text = data.userName,
                    fontWeight = FontWeight.W600,
                    fontFamily = FontFamily.Serif,
                    style = TextStyle(
                        color = Color.Black,
                        fontSize = 40.sp,
                        fontWeight = FontWeight.Medium,
                    )
                )
            }

            // 描述文字
            val inSuccessDes = deviceInfo?.in_success_des ?: ""
            // A missing device-info value yields empty text, but the Text below still keeps its
            // 30dp bottom padding.
            val outSuccessDes = deviceInfo?.out_success_des ?: ""

            // 根据场景选择显示的文本
            val selectedDesc = if (data.sceneType == SuccessSceneType.IN) {
                // Only the IN scene uses in_success_des.
                inSuccessDes
            } else {
                // Any scene other than IN, which here means OUT, uses out_success_des.
                outSuccessDes
            }

            Text(
                text = selectedDesc,
                modifier = Modifier.padding(bottom = 30.dp),
                fontFamily = FontFamily.Serif,
                style = TextStyle(
                    color = Color.Gray,
                    fontSize = 22.sp,
                )
            )
        }

        // 底部状态卡片 - 在 Box 中使用 Alignment.BottomCenter 定位
        Card(
            modifier = Modifier
                .align(Alignment.BottomCenter)
                .fillMaxWidth()
                .padding(horizontal = 12.dp, vertical = 0.dp)
                .shadow(
                    elevation = 18.dp,
                    shape = RoundedCornerShape(16.dp),
                    ambientColor = Color(0xFF005EFF).copy(alpha = 0.13f),
                    spotColor = Color(0xFF005EFF).copy(alpha = 0.13f)
                ),
            shape = RoundedCornerShape(16.dp),
            colors = CardDefaults.cardColors(containerColor = Color.White),
            elevation = CardDefaults.cardElevation(
                defaultElevation = 0.dp  // 禁用系统默认阴影
            )
        ) {
            // Recomputed from data whenever this card content recomposes, so the rows always match
            // the current scene and card data.
            val fields = generateFields(data.sceneType, data.cardData)
            Column(
                modifier = Modifier.padding(start = 25.dp, top = 25.dp, end = 25.dp, bottom = 5.dp),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start,
            ) {
                // Each inner list is laid out as one horizontal row, with 20dp below it.
                fields.forEach { pair ->
                    Row(
                        modifier = Modifier
                            .fillMaxWidth()
                            .padding(bottom = 20.dp),
                        horizontalArrangement = Arrangement.SpaceBetween,
                        verticalAlignment = Alignment.Top,
                    ) {
                        // weight(1f) splits the row equally among its fields. Both scenes give two
                        // fields per row, so each field gets half the width.
                        pair.forEach { field ->
                            Row(
                                modifier = Modifier.weight(1f),
                                horizontalArrangement = Arrangement.Start,
                                verticalAlignment = Alignment.Top,
                            ) {
                                // The label has a fixed 150dp width plus a 25dp gap. Its value
                                // therefore gets only what remains of the field's half-row.
                                Text(
                                    text = field.label,
                                    modifier = Modifier
                                        .padding(end = 25.dp)
                                        .width(150.dp),
                                    style = TextStyle(
                                        color = Color.Gray,
                                        fontSize = 22.sp,
                                        fontWeight = FontWeight.Medium,
                                    )
                                )
                                // Long values wrap onto a second line and are then cut off with an
                                // ellipsis. For example, a long credential name shows two lines
                                // ending in "…".
                                Text(
                                    text = field.value,
                                    style = TextStyle(
                                        color = Color.Black,
                                        fontSize = 22.sp,

                                        ),
                                    overflow = TextOverflow.Ellipsis,
                                    maxLines = 2,
                                )
                            }
                        }
                    }
                }
            }
        }
    }
}
