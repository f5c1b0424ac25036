package com.dalrinia.vpn.widget

/** The three placed sizes; each only picks its layout (see res/xml/vpn_widget_info_*). */
class VpnWidgetProviderSmall : VpnWidgetProvider() { override val size = Size.SMALL }

class VpnWidgetProviderMedium : VpnWidgetProvider() { override val size = Size.MEDIUM }

class VpnWidgetProviderLarge : VpnWidgetProvider() { override val size = Size.LARGE }
