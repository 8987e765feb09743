/*
 * Draws a string as a QR code image. createQRCode builds a bitmap that is size pixels wide, and
 * Image stretches it to a square displaySize dp.
 */
package com.example.papagatescreen.ui.components

import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.unit.dp

import com.example.papagatescreen.utils.createQRCode

@Composable
fun QRCodePreview(content: String, size: Int = 600, displaySize: Int = 200) {
    // The cache is keyed only on content, so a new size alone does not rebuild the bitmap.
    val bitmap = remember(content) { createQRCode(content, size, 0) }
    Image(
        bitmap = bitmap.asImageBitmap(),
        contentDescription = "二维码",
        modifier = Modifier.size(displaySize.dp),
        contentScale = ContentScale.FillBounds
    )
}
