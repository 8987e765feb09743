package com.example.papagatescreen.ui.components

/**
 * 错误场景类型枚举
 * 用于区分不同类型的错误场景
 */
enum class ErrorSceneType {
    /**
     * The factories set IN from InFailedData and OUT from OutFailedData.
     */
    IN,     // 进场错误
    OUT     // 出场错误
}
