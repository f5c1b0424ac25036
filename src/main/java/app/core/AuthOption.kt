package app.core

/** One sign-in choice on the account screen (ClickDispatcher2 kind 0 reads the provider's ordinal). */
class AuthOption(val provider: AuthProvider)

/** Ordinals: 0 = Google, 1 = Dalrinia ID, 2 = anonymous. */
enum class AuthProvider { GOOGLE, DALRINIA_ID, ANONYMOUS }
