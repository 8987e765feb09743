/*
 * Shows a blocking alert over the screen content while the network is reported down, with one
 * button that asks for a network test. NetworkStatusOverlay draws the caller's content first and
 * then NetworkStatusDialog, so the alert sits above it. Visibility is controlled entirely by the
 * caller through showDialog, and both callbacks are passed straight through.
 */
package com.example.papagatescreen.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties

/**
 * 网络状态弹窗组件
 * 当网络断开时显示提示弹窗
 *
 * @param showDialog 是否显示弹窗
 * @param onTestNetwork 测试网络按钮点击回调
 * @param onDialogShown 弹窗显示时及点击按钮后调用的回调
 */
@Composable
fun NetworkStatusDialog(
    showDialog: Boolean,
    onTestNetwork: () -> Unit,
    onDialogShown: () -> Unit = {}
) {
    // When false, nothing is composed and no callback runs.
    if (showDialog) {
        // This runs during composition, so it fires on every recomposition while showDialog is
        // true, not just once when the dialog first appears. The button calls it again after
        // onTestNetwork.
        onDialogShown()
        // The empty onDismissRequest plus disabled back-press and outside-click dismissal mean the
        // dialog closes only when the caller sets showDialog to false.
        Dialog(
            onDismissRequest = { },
            properties = DialogProperties(
                dismissOnBackPress = false,
                dismissOnClickOutside = false
            ),

        ) {
            // The clip comes before the background, so the white fill follows the 16dp rounded
            // corners. The padding is applied last, so it sits inside the card.
            Column(
                modifier = Modifier
                    .width(300.dp)
                    .clip(RoundedCornerShape(16.dp))
                    .background(Color.White)
                    .padding(24.dp),
                verticalArrangement = Arrangement.Center,
                horizontalAlignment = Alignment.CenterHorizontally
            ) {
                // 标题
                Text(
                    text = "网络连接已断开",
                    modifier = Modifier.padding(bottom = 16.dp),
                    textAlign = TextAlign.Center,
                    style = TextStyle(
                        color = Color.Black,
                        fontSize = 18.sp,
                        fontWeight = FontWeight.Bold
                    )
                )

                // 描述文本
                Text(
                    text = "请检查您的网络设置，确保设备已连接到互联网",
                    modifier = Modifier.padding(bottom = 24.dp),
                    textAlign = TextAlign.Center,
                    style = TextStyle(
                        color = Color.Gray,
                        fontSize = 14.sp
                    )
                )

                // 测试网络按钮
                Button(
                    onClick = {
                        onTestNetwork()
                        onDialogShown()
                    },
                    modifier = Modifier.width(200.dp),

                ) {
                    Text("测试网络")
                }
            }
        }
    }
}

/**
 * 内容与网络状态弹窗的组合
 * 先显示主要内容，再在其上显示网络状态弹窗
 */
@Composable
fun NetworkStatusOverlay(
    showDialog: Boolean,
    onTestNetwork: () -> Unit,
    onDialogShown: () -> Unit = {},
    content: @Composable () -> Unit
) {
    // 主要内容
    content()

    // 网络状态弹窗
    NetworkStatusDialog(
        showDialog = showDialog,
        onTestNetwork = onTestNetwork,
        onDialogShown = onDialogShown
    )
}
