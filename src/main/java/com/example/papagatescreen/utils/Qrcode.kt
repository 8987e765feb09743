/*
 * Encodes text as a QR code with ZXing and paints it into a bitmap, one black or white pixel per
 * matrix cell.
 */
package com.example.papagatescreen.utils

import android.graphics.Bitmap
import android.graphics.Color
import androidx.core.graphics.createBitmap
import androidx.core.graphics.set
import com.google.zxing.BarcodeFormat
import com.google.zxing.EncodeHintType
import com.google.zxing.common.BitMatrix
import com.google.zxing.qrcode.QRCodeWriter

fun createQRCode(content: String, size: Int, margin: Int = 0): Bitmap {
    val writer = QRCodeWriter()
    val hints = hashMapOf<EncodeHintType, Any>().apply {
        // MARGIN is the quiet zone measured in modules, so the default of 0 gives no white border.
        put(EncodeHintType.MARGIN, margin)
    }
    val bitMatrix: BitMatrix = writer.encode(
        content,
        BarcodeFormat.QR_CODE,
        size,
        size,
        hints
    )
    // The encoder can return a matrix larger than size when size is too small for the code, so the
    // bitmap takes its dimensions from the matrix.
    val width = bitMatrix.width
    val height = bitMatrix.height
    // RGB_565 has no alpha channel and uses two bytes per pixel, which is enough for pure black
    // and white.
    val bitmap = createBitmap(width, height, Bitmap.Config.RGB_565) // Use KTX createBitmap
    for (x in 0 until width) {
        for (y in 0 until height) {
            bitmap[x, y] = if (bitMatrix[x, y]) Color.BLACK else Color.WHITE // Use KTX setPixel and getter
        }
    }
    return bitmap
}
