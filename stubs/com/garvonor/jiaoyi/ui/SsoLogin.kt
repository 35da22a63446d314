package com.garvonor.jiaoyi.ui

// A stand-in for the sign-in service, which cannot be had here: it never signs in. Each call is
// counted and then fails, so that the login screen shows that the sign-in cannot start.
@Volatile
var ssoLoginAttempts = 0
    private set

fun startSsoLogin() {
    ssoLoginAttempts++
    throw IllegalStateException("这里没有统一身份登录服务")
}
