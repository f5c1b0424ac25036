package app.core

/** The subscription server answered that the subscription has expired (HTTP 403). */
class SubscriptionExpiredException(message: String) : Exception(message)
