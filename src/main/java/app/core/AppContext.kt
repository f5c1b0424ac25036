package app.core

import android.content.Context
import com.dalrinia.vpn.AngApplication

/** The application context, from the running AngApplication. */
val appContext: Context get() = AngApplication.application.applicationContext
