/*
 * Shared color constants for the theme and for the result-page titles.
 */
package com.example.papagatescreen.ui.theme

import androidx.compose.ui.graphics.Color

val Purple40 = Color(0xFF6650A4)
val black505 = Color(0xFF505050)

// 结果页标题颜色
val successGreen = Color(0xFF00C853)
val errorRed = Color(0xFFE53935)
val warningYellow = Color(0xFFFF9800)
