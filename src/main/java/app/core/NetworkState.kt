package app.core

import android.content.Context

/** The context network-state reports read the connectivity service from: the application's. */
object NetworkState {
    @JvmStatic fun current(): Context = appContext
}
