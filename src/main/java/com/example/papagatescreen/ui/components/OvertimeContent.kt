/*
 * Renders a full-screen overtime-payment notice: a title with a live seconds countdown, a greeting
 * with the user's name, and an explanatory message. Below them sits a white card with three rows
 * of ticket fields, the amount owed and an optional QR code or image for paying. Data flows one
 * way, from OvertimeContentData and the device-info flow into the UI. The only signal going out is
 * onCountdownFinished, which fires when the 60-second countdown, restarted for each new data.key,
 * runs out.
 */
package com.example.papagatescreen.ui.components

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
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
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.compose.AsyncImage
import com.example.papagatescreen.R
import com.example.papagatescreen.ui.theme.errorRed
import com.example.papagatescreen.ui.theme.warningYellow
import com.example.papagatescreen.utils.DeviceInfoChecker
import kotlinx.coroutines.delay

/**
 * Stateless apart from the countdown. Every field shown comes from data, except the description
 * line, which prefers the device-info flow. The caller learns of timeout only through
 * onCountdownFinished.
 */
@Composable
fun OvertimeContent(
    data: OvertimeContentData,
    onCountdownFinished: () -> Unit
) {
    // remember keeps the counter across recompositions. The effect below also sets it to 60 on
    // each new key, so this initial value only covers the first frame before the effect runs.
    val countdownSeconds = remember { mutableIntStateOf(60) }
    // Reading .value of collectAsState recomposes this screen on every emission of deviceInfoFlow.
    // The result may be null, which the description text handles with its fallback.
    val deviceInfo = DeviceInfoChecker.deviceInfoFlow.collectAsState().value
    // 检测到数据变化时重置倒计时
    LaunchedEffect(data.key) {
        // 重置倒计时
        countdownSeconds.intValue = 60
        // Counts 60 one-second steps, so the callback fires about 60 seconds after the key was
        // set. If data.key changes mid-run, Compose cancels this coroutine at delay and restarts
        // it from 60, so the old run never reaches the callback. Leaving composition cancels it
        // the same way. The callback invoked is the one captured when this key's effect launched.
        while (countdownSeconds.intValue > 0) {
            delay(1000)
            // Each decrement writes snapshot state, which recomposes the "Ns" text beside the
            // title.
            countdownSeconds.intValue -= 1
        }
        // 倒计时结束回调
        onCountdownFinished()
    }
    // Outer column fills the screen. Its padding is larger at the top so the title clears the top
    // edge.
    Column(
        modifier = Modifier
            .fillMaxSize()
            .padding(start = 10.dp, top = 25.dp, end = 10.dp, bottom = 10.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        // weight(1f) gives this header column all height left after the card is measured, which
        // keeps the card at the bottom of the screen.
        Column(
            modifier = Modifier
                .weight(1f)
                .fillMaxSize(),
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.Top
        ){
            // Title row: the title in warning yellow, followed by the remaining seconds.
            Row(
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.CenterVertically,
                modifier = Modifier.padding(bottom = 5.dp)
            ){
                Text(
                    data.title ,
                    fontFamily = FontFamily.Serif ,
                    style = TextStyle(
                        color = warningYellow ,
                        fontSize = 40.sp ,
                        fontWeight = FontWeight.Bold)
                )
                // Shows the live counter, for example "42s" after 18 ticks.
                Text(
                    "${countdownSeconds.intValue}s" ,
                    fontFamily = FontFamily.Serif ,
                    modifier = Modifier.padding(start = 14.dp) ,
                    style = TextStyle(color = Color.Gray ,fontSize = 24.sp)
                )
            }
            // 用户主信息
            Row(
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.CenterVertically,
                modifier = Modifier.padding(top = 15.dp, bottom = 20.dp)
            ) {
                // Fixed greeting prefix placed before the user's name on the same baseline row.
                Text(
                    "尊敬的",
                    fontFamily = FontFamily.Serif ,
                    modifier = Modifier.padding(end = 5.dp) ,
                    style = TextStyle(color = Color.Black,fontSize = 30.sp, fontWeight = FontWeight.Medium)
                )
                // Both fontWeight W600 and a style weight are given for the name. In Compose the
                // explicit parameter takes precedence over the style's weight.
                Text(
                    data.userName ,
                    fontFamily = FontFamily.Serif ,
                    fontWeight = FontWeight.W600 ,
                    style = TextStyle(
                        color = Color.Black,
                        fontSize = 40.sp,
                        fontWeight = FontWeight.Medium)
                )
            }
            // Uses the server-provided out_overtime_des when device info and that field are both
            // present. Otherwise it uses the built-in Chinese message asking the user to pay
            // within the stated time.
            val overtimeDes = deviceInfo?.out_overtime_des ?: "您的使用时间已超出票种时长，需要补费，请与七分钟内完成支付，超时将恢复出场时间的计算"
            Text(
                text = overtimeDes ,
                fontFamily = FontFamily.SansSerif ,
                modifier = Modifier.padding(bottom = 0.dp) ,
                style = TextStyle(color = Color.Gray ,fontSize = 22.sp)
            )

        }


        // 证件卡片容器
        Card(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 12.dp)
                .shadow(
                    elevation = 18.dp ,
                    shape = RoundedCornerShape(16.dp) ,
                    ambientColor = Color(0xFF005EFF).copy(alpha = 0.13f) ,
                    spotColor = Color(0xFF005EFF).copy(alpha = 0.13f)
                ),
            shape = RoundedCornerShape(16.dp) ,
            colors = CardDefaults.cardColors(containerColor = Color.White) ,
            elevation = CardDefaults.cardElevation(defaultElevation = 0.dp)
        ) {
            // Splits the card into a field area weighted 0.7 and a QR column weighted 0.3. When no
            // QR column is emitted, the single weighted Box takes all remaining width.
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(24.dp) ,
                horizontalArrangement = Arrangement.SpaceBetween ,
                verticalAlignment = Alignment.Top
            ) {
                // 卡片信息
                Box(
                    modifier = Modifier.weight(0.7f) ,
                    contentAlignment = Alignment.TopStart
                ){
                    // Holds the field grid and, under it, the amount owed.
                    Column(
                        horizontalAlignment = Alignment.Start ,
                        verticalArrangement = Arrangement.Top ,
                    ){
                        // Three rows of two label/value pairs taken from data.cardData. Adding
                        // another inner list adds a row, and the padding logic below adapts
                        // automatically.
                        val cardRows = listOf(
                            // 第一行
                            listOf(
                                CardField("入场时间" , data.cardData.entryTime) ,
                                CardField("出场时间" , data.cardData.exitTime)
                            ) ,
                            // 第二行
                            listOf(
                                CardField("凭证类型/名称" , data.cardData.credentialType) ,
                                CardField("手环编号" , data.cardData.braceletNumber)
                            ) ,
                            // 第三行
                            listOf(
                                CardField("有效时长" , data.cardData.validDuration) ,
                                CardField("超时时长" , data.cardData.overtimeDuration)
                            )
                        )

                        // Every row except the last gets 15dp below it. With three rows, indices 0
                        // and 1 get 15dp and index 2 gets 0dp, so the gap before the amount comes
                        // only from its own top padding.
                        cardRows.forEachIndexed { index, row ->
                            // 最后一行不要 bottom padding
                            val bottomPadding = if(index < cardRows.size - 1) 15.dp else 0.dp

                            // end padding of 20dp keeps the right-hand field away from the QR
                            // column.
                            Row(
                                modifier = Modifier
                                    .fillMaxWidth()
                                    .padding(end = 20.dp, bottom = bottomPadding) ,
                                horizontalArrangement = Arrangement.SpaceBetween ,
                                verticalAlignment = Alignment.Top
                            ) {
                                // Each field gets weight 1f, so the two pairs in a row split its
                                // width equally. Inside a pair, the label has a fixed 140dp width
                                // so values line up in columns across rows.
                                row.forEach { field ->
                                    Row(
                                        modifier = Modifier
                                            .weight(1f) ,
                                        horizontalArrangement = Arrangement.Start ,
                                        verticalAlignment = Alignment.Top
                                    ) {
                                        // Fixed label width means long labels such as the
                                        // credential type wrap inside 140dp instead of pushing the
                                        // value sideways.
                                        Text(
                                            text = field.label ,
                                            modifier = Modifier
                                                .padding(end = 12.dp)
                                                .width(140.dp) ,
                                            style = TextStyle(
                                                fontSize = 18.sp ,
                                                color = Color.Gray ,
                                                fontWeight = FontWeight.Medium
                                            )
                                        )
                                        // The red colour is chosen by comparing the label string
                                        // with the overtime-duration label. Renaming that label in
                                        // cardRows removes the highlight unless this comparison is
                                        // changed with it.
                                        Text(
                                            text = field.value ,
                                            style = TextStyle(
                                                fontSize = 18.sp ,
                                                color = if (field.label == "超时时长") errorRed else Color.Black
                                            ) ,
                                            maxLines = 2 ,  // 最多显示2行
                                            overflow = TextOverflow.Ellipsis  // 文本溢出时显示...
                                        )
                                    }
                                }
                            }
                        }
                        // 需补费金额
                        Text(
                            "需补费金额：" + data.cardData.amountToPay ,
                            fontFamily = FontFamily.Serif ,
                            modifier = Modifier
                                .padding(top = 50.dp) ,
                            style = TextStyle(
                                color = Color.Red ,
                                fontSize = 35.sp ,
                                fontWeight = FontWeight.Bold
                            )
                        )
                    }
                }


                // 补费二维码
                if (data.qrCodeUrl.isNotEmpty()){
                    // Shown only for a non-empty qrCodeUrl, so an empty URL hides both the code
                    // and the "please scan" caption.
                    Column(
                        modifier = Modifier
                            .weight(0.3f)
                            .padding(top = 10.dp),
                        horizontalAlignment = Alignment.CenterHorizontally,
                        verticalArrangement = Arrangement.Top
                    ){
                        // Branch order matters. A URL ending in .png, .jpg or .jpeg is loaded as
                        // an image even when it starts with http. Any other http or https URL is
                        // encoded into a QR code locally. A URL matching neither branch shows only
                        // the caption. The suffix checks are case-sensitive, so an http URL ending
                        // in ".PNG" is encoded as a QR code instead of loaded.
                        when {
                            data.qrCodeUrl.endsWith(".png") || data.qrCodeUrl.endsWith(".jpg") || data.qrCodeUrl.endsWith(
                                ".jpeg"
                            ) -> {
                                // Coil loads the image asynchronously, showing the qrcode drawable
                                // while loading and the error drawable on failure. FillBounds
                                // stretches the result to the 188dp square, ignoring its aspect
                                // ratio.
                                AsyncImage(
                                    model = data.qrCodeUrl ,
                                    contentDescription = "小程序码" ,
                                    modifier = Modifier.size(188.dp) ,
                                    placeholder = painterResource(id = R.drawable.qrcode) ,
                                    error = painterResource (id = R.drawable.error) ,
                                    contentScale = ContentScale.FillBounds
                                )
                            }
                            // 处理直接根据url生成二维码
                            data.qrCodeUrl.startsWith("http://") || data.qrCodeUrl.startsWith("https://") ->{
                                // Encodes the URL text itself into a QR code at the same 188 size
                                // used for the loaded image branch, keeping the column layout
                                // consistent.
                                QRCodePreview(data.qrCodeUrl , size = 188)
                            }
                        }
                        // Caption under the code, shown whenever the QR column is shown, even if
                        // neither branch above drew anything.
                        Text(
                            "请扫码补费" ,
                            fontFamily = FontFamily.Serif ,
                            modifier = Modifier.padding(top = 20.dp) ,
                            style = TextStyle(
                                fontSize = 25.sp ,
                                fontWeight = FontWeight.Bold ,
                                color = Color.Black
                            ),
                            textAlign = TextAlign.Center
                        )
                    }
                }
            }
        }
    }
}
