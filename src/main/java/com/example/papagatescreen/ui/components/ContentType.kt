package com.example.papagatescreen.ui.components

/**
 * Adding a constant makes every exhaustive when over this type fail to compile until handled.
 */
enum class ContentType {
    SUCCESS,    // 成功内容
    ERROR,      // 错误内容
    DEFAULT,    // 默认内容
    OVERTIME
}
