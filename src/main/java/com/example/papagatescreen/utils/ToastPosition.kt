/*
 * Lists the three screen positions where a toast can be placed.
 */
package com.example.papagatescreen.utils

enum class ToastPosition{
    TOP, CENTER, BOTTOM
}
