/*
 * Tells a success card whether it shows an entry or an exit.
 */
package com.example.papagatescreen.ui.components

enum class SuccessSceneType {
    IN,  // 进场场景
    OUT  // 出场场景
}
