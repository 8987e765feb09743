/*
 * Renders an HTML string as styled Compose text, capped at maxHeight and scrolling vertically when
 * the content is taller.
 */
package com.example.papagatescreen.ui.components

import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.fromHtml
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.sp

/**
 * 富文本组件：把 HTML 显示为带格式的文字，最高 maxHeight，超出部分可滚动
 */
@Composable
fun RichText(htmlContent: String, modifier: Modifier = Modifier, maxHeight: Dp) {
    // Keyed on htmlContent, so the HTML is parsed again only when it changes, not on every
    // recomposition.
    val text = remember(htmlContent) { AnnotatedString.fromHtml(htmlContent) }
    // heightIn comes before verticalScroll so the scrolling area is bounded by maxHeight; the
    // fixed black 20sp style replaces the default text style.
    Text(
        text = text,
        modifier = modifier
            .heightIn(max = maxHeight)
            .verticalScroll(rememberScrollState()),
        style = TextStyle(color = Color.Black, fontSize = 20.sp)
    )
}
