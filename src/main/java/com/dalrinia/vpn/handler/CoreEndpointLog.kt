package com.dalrinia.vpn.handler

/** The entry endpoint the TrustTunnel core picked for the current attempt (name, address, ping). */
object CoreEndpointLog {
    data class Selected(val name: String?, val addr: String?, val pingMs: Int?)

    @Volatile
    private var selected: Selected? = null

    fun record(name: String?, addr: String?, pingMs: Int?) {
        selected = Selected(name, addr, pingMs)
    }

    fun lastSelected(): Selected? = selected

    fun clear() {
        selected = null
    }
}
