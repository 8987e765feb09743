/*
 * Shows a modal update dialog that downloads an APK from a given URL into the app's external
 * Downloads folder and then hands it to the system installer. VersionUpdateDialog keeps four
 * pieces of remembered state and passes the same MutableState objects to downloadApk and
 * installApk, so those functions drive the dialog's text, progress bar and buttons by writing to
 * them. downloadApk runs its blocking network and file work on the IO dispatcher and switches to
 * Main for every state write. installApk only acts once isDownloaded is true and apkFile holds the
 * saved file, which only a finished download produces.
 */
package com.example.papagatescreen.ui.components

import android.content.Context
import android.content.Intent
import android.os.Environment
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import androidx.core.content.FileProvider
import com.example.papagatescreen.network.NetworkConfig
import com.example.papagatescreen.utils.ToastType
import com.example.papagatescreen.utils.showCustomToast
import java.io.File
import java.io.FileOutputStream
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import okhttp3.Request

/**
 * Renders the dialog only while show is true; the button row moves from start download to a
 * downloading label to install, based on isDownloading and isDownloaded, and a failed download
 * shows start download again.
 */
@Composable
fun VersionUpdateDialog(show: Boolean, onDismiss: () -> Unit, context: Context?, apkUrl: String) {
    // These are remembered outside the if (show) block, so progress and the saved file survive
    // hiding and reopening the dialog as long as this composable stays in composition.
    val downloadProgress = remember { mutableStateOf(0) } // 下载进度（0-100）
    val isDownloaded = remember { mutableStateOf(false) } // 是否下载完成
    val isDownloading = remember { mutableStateOf(false) } // 是否正在下载
    val apkFile = remember { mutableStateOf<File?>(null) } // APK 文件对象
    val scope = rememberCoroutineScope() // 协程作用域

    // 弹窗显示控制
    if (show) {
        // Back press and outside taps are disabled, so the dialog closes only through the cancel
        // or install buttons calling onDismiss.
        Dialog(
            onDismissRequest = onDismiss,
            properties = DialogProperties(
                dismissOnBackPress = false,
                dismissOnClickOutside = false
            )
        ) {
            Card(
                shape = RoundedCornerShape(16.dp),
                elevation = CardDefaults.cardElevation(defaultElevation = 8.dp)
            ) {
                Column(
                    modifier = Modifier
                        .padding(24.dp)
                        .width(300.dp)
                ) {
                    // 标题
                    Text(
                        text = "版本更新",
                        modifier = Modifier.padding(bottom = 16.dp),
                        style = TextStyle(
                            fontSize = 20.sp,
                            fontWeight = FontWeight.Bold
                        )
                    )

                    // 更新提示文本（根据状态动态显示）
                    val updateText = when {
                        // downloadApk sets progress to 1 before connecting, so this text appears
                        // as soon as the request starts, not only once bytes arrive.
                        isDownloading.value && downloadProgress.value > 0 -> "正在下载更新中请勿退出当前页面"
                        isDownloaded.value -> "下载完成，点击安装更新"
                        else -> "点击开始下载按钮更新应用"
                    }
                    Text(
                        text = updateText,
                        modifier = Modifier.padding(bottom = 16.dp),
                        style = TextStyle(fontSize = 14.sp)
                    )

                    // 下载进度条
                    LinearProgressIndicator(
                        progress = { downloadProgress.value / 100f },
                        modifier = Modifier
                            .fillMaxWidth()
                            .padding(bottom = 8.dp),
                    )
                    // 下载进度百分比
                    Text(
                        text = "${downloadProgress.value}%",
                        modifier = Modifier
                            .align(Alignment.End)
                            .padding(bottom = 16.dp),
                        style = TextStyle(fontSize = 14.sp)
                    )

                    // 状态提示（连接中/下载失败）
                    if (isDownloading.value && downloadProgress.value == 1) {
                        // The connecting hint is tied to the exact value 1 that downloadApk writes
                        // before sending the request.
                        Text(
                            text = "正在连接服务器...",
                            modifier = Modifier.padding(bottom = 8.dp),
                            style = TextStyle(
                                fontSize = 12.sp,
                                color = Color.Gray
                            )
                        )
                    }else if (!isDownloading.value && downloadProgress.value > 0 && !isDownloaded.value) {
                        // A failed attempt leaves progress at its last value, at least 1, with
                        // both flags false, which selects this hint; for example a non-2xx
                        // response leaves progress 1 and isDownloading false.
                        Text(
                            text = "下载失败，请点击开始下载重试",
                            modifier = Modifier.padding(bottom = 8.dp),
                            style = TextStyle(
                                fontSize = 12.sp,
                                color = Color.Red
                            )
                        )
                    }

                    // 按钮组（水平排列）
                    Row(
                        modifier = Modifier.fillMaxWidth(),
                        horizontalArrangement = Arrangement.SpaceBetween,
                        verticalAlignment = Alignment.Top
                    ) {
                        // 取消按钮（未下载完成时显示）
                        if (!isDownloaded.value) {
                            // Cancel stays visible during a download; closing the dialog does not
                            // cancel the coroutine, which lives in scope until this composable
                            // leaves composition.
                            Button(
                                onClick = {
                                    onDismiss()
                                },
                            ) {
                                Text("取消")
                            }
                        }
                        // 核心按钮（根据状态切换）
                        if (isDownloaded.value) {
                            // 下载完成 → 安装按钮
                            Button(
                                onClick = {
                                    installApk(isDownloaded, apkFile, context)
                                    onDismiss()
                                },
                            ) {
                                Text("安装")
                            }
                        } else {
                            if(!isDownloading.value){
                                // 未下载/下载失败 → 开始下载按钮
                                Button(
                                    onClick = {
                                        isDownloading.value = true
                                        // 启动协程下载
                                        scope.launch {
                                            downloadApk(
                                                apkFile = apkFile,
                                                downloadProgress = downloadProgress,
                                                isDownloaded = isDownloaded,
                                                isDownloading = isDownloading,
                                                context = context,
                                                apkUrl = apkUrl
                                            )
                                        }
                                    },
                                ) {
                                    Text(text = "开始下载")
                                }
                            }else{
                                // 正在下载中 → 显示加载状态
                                Box(
                                    modifier = Modifier.align(Alignment.CenterVertically)
                                ) {
                                    Text(
                                        text = "下载中...",
                                        style = TextStyle(fontSize = 14.sp)
                                    )
                                }
                            }
                        }
                    }
                }
            }
        }
    }
}

/**
 * 下载 APK 到应用专属 Download 文件夹（OkHttp 实现）
 */
private suspend fun downloadApk(
    apkFile: MutableState<File?>,
    downloadProgress: MutableState<Int>,
    isDownloaded: MutableState<Boolean>,
    isDownloading: MutableState<Boolean>,
    context: Context?,
    apkUrl: String
) {
    // 上下文判空（避免空指针）
    if (context == null) return

    // 1. 配置 APK 保存路径（应用专属 Download 目录）
    val apkFileName = "PapaGateScreen_update.apk"
    val downloadDir = context.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS)
    val apkFileObj = File(downloadDir, apkFileName)
    // Stored before any network work, so the path is kept even when the download fails; installApk
    // still refuses it because isDownloaded stays false.
    apkFile.value = apkFileObj

    // A new client is built for each download, with connect, read and write timeouts taken from
    // NetworkConfig and read as seconds.
    val client = OkHttpClient.Builder()
        .connectTimeout(NetworkConfig.CONNECT_TIMEOUT, TimeUnit.SECONDS)
        .readTimeout(NetworkConfig.READ_TIMEOUT, TimeUnit.SECONDS)
        .writeTimeout(NetworkConfig.WRITE_TIMEOUT, TimeUnit.SECONDS)
        .build()

    val request = Request.Builder()
        .url(apkUrl)
        .build()

    // execute() and stream reads block, so they run on the IO dispatcher, and every state write
    // returns to Main so Compose sees it on the UI thread.
    withContext(Dispatchers.IO) {
        try {
            // 初始化进度（显示连接中）
            withContext(Dispatchers.Main) { downloadProgress.value = 1 }

            // 执行下载请求
            val response = client.newCall(request).execute()
            if (!response.isSuccessful) {
                response.close()
                withContext(Dispatchers.Main) {
                    isDownloading.value = false
                }
                // Leaves progress at 1 with isDownloading false, which shows the red failure hint
                // and the start button again.
                return@withContext
            }

            // 获取响应内容（流式读取）
            val body = response.body
            val totalSize = body?.contentLength() ?: 0L
            // A streamed (chunked) body has no length (-1); it is read to its end all the same.
            if (body == null || totalSize == 0L) {
                response.close()
                withContext(Dispatchers.Main) {
                    isDownloading.value = false
                }
                return@withContext
            }

            val inputStream = body.byteStream()
            var outputStream: FileOutputStream? = null

            try {
                // 确保父目录存在
                apkFileObj.parentFile?.let { parent ->
                    if (!parent.exists()) parent.mkdirs()
                }

                // 覆盖删除已存在的文件
                if (apkFileObj.exists()) apkFileObj.delete()
                outputStream = FileOutputStream(apkFileObj)

                val buffer = ByteArray(4096)
                var downloadedBytes = 0L
                var bytesRead: Int

                // 分块读取写入（核心下载逻辑）
                while (inputStream.read(buffer).also { bytesRead = it } != -1) {
                    outputStream.write(buffer, 0, bytesRead)
                    downloadedBytes += bytesRead

                    // 更新进度
                    if (totalSize > 0) {
                        // Long arithmetic keeps large files from overflowing; for example
                        // 2,500,000 of 10,000,000 bytes gives 25, which the bar shows as 0.25.
                        val progress = (downloadedBytes * 100 / totalSize).toInt()
                        withContext(Dispatchers.Main) {
                            downloadProgress.value = progress
                        }
                    }
                }

                // 下载完成，更新状态
                outputStream.flush()
                withContext(Dispatchers.Main) {
                    // Forced to 100 so a download with unknown length, whose progress stayed at 1,
                    // still ends full.
                    downloadProgress.value = 100
                    isDownloaded.value = true
                    isDownloading.value = false
                }

            } catch (e: Exception) {
                // Read or write failures land here; the partial file stays on disk and the
                // progress value is kept, so the failure hint appears.
                e.printStackTrace()
                withContext(Dispatchers.Main) {
                    isDownloading.value = false
                }
            } finally {
                // 关闭流，防止资源泄漏
                outputStream?.close()
                // Closing the body stream also releases the HTTP response on both the success and
                // failure paths.
                inputStream.close()
            }

        } catch (e: Exception) {
            // Errors thrown by execute(), such as timeouts or an unreachable host, reach this
            // outer catch and reset the button to start download.
            e.printStackTrace()
            withContext(Dispatchers.Main) {
                isDownloading.value = false
            }
        }
    }
}

/**
 * 安装 APK（通过 FileProvider）
 */
private fun installApk(
    isDownloaded: MutableState<Boolean>,
    apkFile: MutableState<File?>,
    context: Context?
) {
    // 前置判空：上下文、文件、下载状态
    if (context == null || !isDownloaded.value || apkFile.value == null) return
    // The guard above has already returned when the value is null, so this unwrap only runs with a
    // file present.
    val file = apkFile.value!!

    // 创建安装意图
    val intent = Intent(Intent.ACTION_VIEW).apply {
        // 用 FileProvider 生成 content:// URI
        val apkUri = FileProvider.getUriForFile(
            context,
            "${context.packageName}.fileprovider",
            file
        )
        // The package archive MIME type routes the content URI to the system package installer.
        setDataAndType(apkUri, "application/vnd.android.package-archive")
        // The passed context may not be an Activity, and starting an activity from a non-Activity
        // context requires a new task.
        addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        // 授予临时读取权限
        addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
    }

    // 启动安装页
    try {
        // The authority built above must match a FileProvider declared by the app for
        // getUriForFile to succeed.
        context.startActivity(intent)
    } catch (e: Exception) {
        e.printStackTrace()
        // Failures to launch the installer are reported to the user through the app's error toast
        // with the exception message.
        context.showCustomToast("安装失败: ${e.message}", ToastType.ERROR)
    }
}
