package app.core

/** Time of the last sign-in raise; cleared when a lost-config or human-API window opens. */
object LoginCooldown {
    @JvmField @Volatile var lastLoginAt = 0L
}
