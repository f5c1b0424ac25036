package com.dalrinia.vpn

import backend.Backend
import java.net.URI

/** The backend stand-in that all tests share, on the port of the `api.base.url` setting (pom.xml). */
object TestBackend {
    val backend: Backend by lazy { Backend.start(URI(System.getProperty("api.base.url")).port) }
}
