/*
 * Lists the three kinds of toast: error, warning and success.
 */
package com.example.papagatescreen.utils

enum class ToastType{
    ERROR, WARNING, SUCCESS
}
