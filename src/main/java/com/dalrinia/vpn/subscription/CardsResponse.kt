/*
 * Pairs optional CardCarousels and CarouselRailsDto; either may be absent and then defaults to
 * null.
 */
package com.dalrinia.vpn.subscription

data class CardsResponse(
    val carousels: CardCarousels? = null,
    val rails: CarouselRailsDto? = null
)
