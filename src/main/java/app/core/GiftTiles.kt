package app.core

/** The gift tiles of the home rails, in front of or merged with the remote rail cards. */
class GiftTiles(val tiles: List<HomeCardModel>) : List<HomeCardModel> by tiles
