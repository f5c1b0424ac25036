package app

import app.core.AutoSetupState

/** Runs each time the connect tab is shown. */
object HomeScreenHooks {
    /** The connect button is derived again from the current state. */
    fun onShow() = AutoSetupState.refresh()
}
