package app.core

/** Stage of the set-up / recovery screen ([RestrictedAreaInit.state]). */
enum class SetupState { IDLE, PREPARING_AUTH, CONNECTING, RETRYING_AUTH, FINISHING, FAILED }
