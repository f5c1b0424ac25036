package com.dalrinia.vpn.handler

import com.dalrinia.vpn.subscription.HttpException
import java.io.IOException
import java.net.ConnectException
import java.net.NoRouteToHostException
import java.net.SocketException
import java.net.SocketTimeoutException
import java.net.UnknownHostException
import javax.net.ssl.SSLException

/** Maps a failed config fetch onto the config_failed_* stage that analytics reports. */
object ConfigFailureClassifier {
    fun stageFor(e: Throwable): String = when (e) {
        is HttpException -> when (e.code) {
            401 -> "config_failed_unauthorized"
            403 -> "config_failed_http_403"
            404 -> "config_failed_http_404"
            in 500..599 -> "config_failed_http_5xx"
            else -> "config_failed_http_other"
        }
        is UnknownHostException -> "config_failed_dns"
        is SocketTimeoutException -> "config_failed_timeout"
        is SSLException -> "config_failed_tls"
        is ConnectException -> "config_failed_refused"
        is NoRouteToHostException -> "config_failed_offline"
        is SocketException -> "config_failed_lost"
        is IOException -> "config_failed_network"
        else -> "config_failed_network"
    }
}
