package app.core

/** A proxy entry of the tunnel config: address, TLS name and the credentials for CONNECT. */
data class ProxyNode(val host: String, val port: Int, val hostname: String, val username: String, val password: String)
