package com.dalrinia.vpn.subscription

/** The partner build's backend refused device sign-in; not retried. */
class PartnerDeviceAuthRefusedException(message: String?) : Exception(message)
