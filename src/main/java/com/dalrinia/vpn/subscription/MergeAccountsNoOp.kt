package com.dalrinia.vpn.subscription

/** No-op retry for the auth-error handling of mergeAccounts. */
internal suspend fun mergeAccountsNoOp() {
    // Does nothing, so auth-error handling never reruns the merge.
    Unit
}
