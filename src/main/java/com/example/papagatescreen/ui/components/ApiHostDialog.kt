/*
 * Shows a modal dialog for entering an API host, pre-filled from GlobalCache and offering three
 * preset hosts as quick picks. On confirm, the text is run through formatApiHost. A valid result
 * is saved to the cache, written to NetworkConfig.BASE_URL, and the Retrofit and NetworkManager
 * service instances are reset. With both a device and a context, applyApiHost then runs a device
 * check on an IO coroutine before reporting the host. Otherwise the host goes straight to
 * onApiHostConfigured. The dialog cannot close itself, so the caller hides it by setting show to
 * false.
 */
package com.example.papagatescreen.ui.components

import android.content.Context
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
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
import com.example.papagatescreen.network.NetworkConfig
import com.example.papagatescreen.network.NetworkManager
import com.example.papagatescreen.network.RetrofitProvider
import com.example.papagatescreen.ui.theme.Purple40
import com.example.papagatescreen.utils.DeviceInfoChecker
import com.example.papagatescreen.utils.GlobalCache
import com.example.papagatescreen.utils.LogUtil
import com.example.papagatescreen.utils.formatApiHost
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

@Composable
fun ApiHostDialog(
    show: Boolean,
    showCancelButton: Boolean = false,
    onApiHostConfigured: (String) -> Unit,
    onCancel: () -> Unit = {},
    onDismiss: () -> Unit = {},
    device: String? = null,
    context: Context? = null
) {
    // While show is false nothing is composed, so the remembered apiHost and errorMessage are
    // dropped, and the next time the dialog opens it reads the cached host again.
    if (show) {
        onDismiss()
        // 创建不消耗事件的 onDismissRequest
        val doNothingOnDismissRequest = remember { {} }
        // Back press and outside taps are both disabled and onDismissRequest does nothing, so the
        // caller must clear show, normally from onApiHostConfigured or onCancel.
        Dialog(onDismissRequest = doNothingOnDismissRequest,properties = DialogProperties(
        dismissOnBackPress = false,
        dismissOnClickOutside = false
        )
        ) {
          Box(
              modifier = Modifier
                  .width(500.dp)
                  .clip(RoundedCornerShape(16.dp))
                  .background(Color.White)
                  .padding(start = 15.dp, top = 18.dp, end = 18.dp, bottom = 15.dp)
          ){
              Column(
                  modifier = Modifier.fillMaxWidth(),
                  verticalArrangement = Arrangement.spacedBy(16.dp),
                  horizontalAlignment = Alignment.CenterHorizontally
              ) {
                  Text(
                      "Host 配置",
                      style = TextStyle(
                          fontSize = 24.sp,
                          fontWeight = FontWeight.Bold,
                          color = Color.Black
                      )
                  )

                  // The device line appears only when a device string is passed, and that same
                  // non-null device is what later enables the device check on confirm.
                  device?.let { mac ->
                      Text(
                          "设备 mac 地址: $mac", // 设备 mac 地址
                          style = TextStyle(
                              color = Color.Black,
                              fontSize = 16.sp,
                              fontWeight = FontWeight.Medium,
                              textAlign = TextAlign.Left
                          )
                      )
                  }

                  // This read runs on every recomposition, but only the first value matters,
                  // because remember below keeps its initial state.
                  val savedApiHost = GlobalCache.getStringSync("api_host")
                  var apiHost by remember { mutableStateOf(if (savedApiHost.isNullOrEmpty()) "https://" else savedApiHost) }
                  // An empty string means no error, and the red message below is drawn only when
                  // this is non-empty.
                  var errorMessage by remember { mutableStateOf("") }
                  // Any edit clears errorMessage, so a validation error stays visible only until
                  // the text changes.
                  BasicTextField(
                      value = apiHost,
                      onValueChange = {
                          apiHost = it
                          errorMessage = ""
                      },
                      modifier = Modifier
                          .fillMaxWidth()
                          .padding(horizontal = 16.dp)
                          .clip(RoundedCornerShape(8.dp))
                          .background(Color(0xFFF5F5F5))
                          .padding(16.dp)
                      ,
                      textStyle = TextStyle(
                          color = Color.Black,
                          fontSize = 14.sp
                      ),
                      singleLine = false, // allow multiple lines
                      minLines = 1,
                      decorationBox = { innerTextField ->
                          Box(
                              contentAlignment = Alignment.CenterStart,
                              modifier = Modifier.fillMaxWidth()
                          ) {
                              // The field starts non-empty, so this hint appears only after the
                              // user deletes all of the text.
                              if (apiHost.isEmpty()) {
                                  Text(
                                      "请输入 API Host 地址（例如：https://host-a.example）",
                                      style = TextStyle(color = Color.Black,fontSize = 14.sp),
                                  )
                              }
                              innerTextField()
                          }
                      }
                  )

                  if (errorMessage.isNotEmpty()) {
                      Text(
                          errorMessage,
                          textAlign = TextAlign.Center,
                          style = TextStyle(
                              color = Color.Red,
                              fontSize = 12.sp
                          )
                      )
                  }

                  Text(
                      "常用地址",
                      style = TextStyle(
                          color = Color.Gray,
                          fontSize = 14.sp,
                          fontWeight = FontWeight.Medium
                      )
                  )

                  Row(
                      modifier = Modifier.fillMaxWidth(),
                      horizontalArrangement = Arrangement.SpaceEvenly,
                      verticalAlignment = Alignment.Top
                  ) {
                      // Each quick pick replaces the whole field text and clears any error,
                      // exactly as a manual edit does.
                      QuickHostButton("https://host-a.example") {
                          apiHost = "https://host-a.example"
                          errorMessage = ""
                      }
                      QuickHostButton("http://host-b.example:8180") {
                          apiHost = "http://host-b.example:8180"
                          errorMessage = ""
                      }
                      QuickHostButton("https://host-c.example") {
                          apiHost = "https://host-c.example"
                          errorMessage = ""
                      }
                  }

                  Row(
                      modifier = Modifier.fillMaxWidth(),
                      horizontalArrangement = Arrangement.Center,
                      verticalAlignment = Alignment.CenterVertically
                  ) {
                      // Cancel is shown only when asked for, and it hands control straight to
                      // onCancel without touching the cache or the network config.
                      if (showCancelButton) {
                          Button(
                              onClick = onCancel,
                              modifier = Modifier
                                  .width(150.dp)
                                  .padding(end = 15.dp),
                              border = BorderStroke(1.dp, Color.Gray),
                              colors = ButtonDefaults.buttonColors(
                                  containerColor = Color.White,
                                  contentColor = Color.Black
                              )
                          ) {
                              Text(
                                  "取消",
                                  style = TextStyle(fontSize = 14.sp, color = Color.Black)
                              )
                          }
                      }

                      // The lambda is rebuilt only when device, context or the callback change. It
                      // still sees the latest text and error, because the delegated vars read and
                      // write their remembered State objects when it runs.
                      val onConfirm: () -> Unit = remember(device, context,onApiHostConfigured) {
                          {
                              // A null result counts as invalid input, and then nothing is saved
                              // or reset.
                              val formattedApiHost = formatApiHost(apiHost)
                              LogUtil.i("API Host: $formattedApiHost")
                              if (formattedApiHost != null) {
                                  // The order matters here. The host is persisted and assigned to
                                  // BASE_URL before RetrofitProvider and NetworkManager are reset,
                                  // and all of this finishes before applyApiHost starts. The
                                  // device check therefore runs only after the reset.
                                  GlobalCache.putStringSync("api_host", formattedApiHost)
                                  NetworkConfig.BASE_URL = formattedApiHost
                                  RetrofitProvider.reset()
                                  NetworkManager.resetApiService()
                                  // Both values are required for the device check. If either is
                                  // null, the host is reported right away with no check.
                                  if (device != null && context != null) {
                                      // 在协程中启动提交数据
                                      CoroutineScope(Dispatchers.IO).launch {
                                          applyApiHost(device,context,onApiHostConfigured,formattedApiHost)
                                      }
                                  } else {
                                      // The formatted value is passed on here, not the raw text
                                      // field content.
                                      onApiHostConfigured(formattedApiHost)
                                  }
                              } else {
                                  // This message is shown under the field and stays until the next
                                  // edit or quick pick.
                                  errorMessage = "请输入有效的 API Host 地址，必须以 http:// 或 https:// 开头"
                              }
                          }
                      }

                      Button(
                          onClick = onConfirm,
                          colors = ButtonDefaults.buttonColors(
                              containerColor = Purple40
                          ),
                          modifier = Modifier.width(150.dp)
                      ) {
                          Text(
                              "确定",
                              style = TextStyle(fontSize = 14.sp, color = Color.White)
                          )

                      }
                  }
              }
          }
        }
    }
}

@Composable
private fun QuickHostButton(text: String, onClick: () -> Unit) {
    // The Box handles clicks through clickable, which sits between the two padding calls. The
    // inner 8.dp padding is part of the tap area, while the outer 4.dp padding is not.
    Box(
        modifier = Modifier
            .width(140.dp)
            .padding(4.dp)
            .clip(RoundedCornerShape(8.dp))
            .background(Color(0xFFF5F5F5))
            .clickable(onClick = onClick)
            .padding(8.dp),
        contentAlignment = Alignment.Center
    ) {
        val simplifiedText = text.substringAfter("://").substringBefore(".com")
        // With maxLines = 1 inside a 140.dp box, longer labels are cut off rather than wrapped.
        Text(
            simplifiedText,
            style = TextStyle(
                color = Color.Black,
                fontSize = 14.sp,
                textAlign = TextAlign.Center
            ),
            maxLines = 1
        )
    }
}

/**
 * 使用新的 API Host 检查设备信息，设备已激活时回调 onApiHostConfigured；
 * 检查失败时由 DeviceInfoChecker 提示，弹窗保持显示
 */
fun applyApiHost(device: String, context: Context, onApiHostConfigured: (String) -> Unit, apiHost: String) {
    LogUtil.i("ApiHostDialog: 使用新的 API Host 检查设备信息: $apiHost")
    // From the dialog this runs on an IO coroutine. The host reported on success is the apiHost
    // argument the caller passed in, and on error the callback only logs, so onApiHostConfigured
    // is never called.
    DeviceInfoChecker.checkDeviceInfo(
        deviceId = device,
        context = context,
        successCallback = { onApiHostConfigured(apiHost) },
        errorCallback = { LogUtil.e("ApiHostDialog: 设备信息检查失败，请检查 API Host") }
    )
}
