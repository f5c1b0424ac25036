package com.dalrinia.vpn.subscription

/** Account deletion refused while a paid subscription is active; [block] says which. */
class PaidSubscriptionBlockException(val block: PaidSubscriptionBlockResponse) :
    Exception(block.message ?: block.error)
