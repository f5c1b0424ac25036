package com.dalrinia.vpn.widget

/** What the widget shows in its status row: our tunnel, another app's VPN, no VPN, or not known. */
enum class VpnStatus { ASMO_ON, OTHER_VPN_ON, OFF, UNKNOWN }
