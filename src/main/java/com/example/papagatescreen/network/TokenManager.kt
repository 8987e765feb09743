/*
 * Keeps an access token and a refresh token in memory only. clearToken drops both tokens, and
 * hasToken checks only the access token.
 */
package com.example.papagatescreen.network

object TokenManager {
    private var accessToken: String? = null
    private var refreshToken: String? = null

    fun setToken(token: String) {
        accessToken = token
    }

    fun setRefreshToken(token: String) {
        refreshToken = token
    }

    fun getToken(): String? = accessToken

    fun getRefreshToken(): String? = refreshToken

    fun clearToken() {
        accessToken = null
        refreshToken = null
    }

    fun hasToken(): Boolean = accessToken != null
}
