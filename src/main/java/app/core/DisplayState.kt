package app.core

import com.dalrinia.vpn.site.R

/** What a tap on the connect button does in a display state. */
enum class ConnectAction { Connect, Disconnect }

/**
 * Connect-button display state (derived by [ConnectButtonStateResolver]): label, ring colour,
 * whether a tap works, what it does and a subtitle (0 = none).
 */
abstract class DisplayState(
    @JvmField val label: Int,
    @JvmField val colorRes: Int,
    @JvmField val enabled: Boolean,
    @JvmField val action: ConnectAction,
    @JvmField val subtitleRes: Int
)

object IdleState : DisplayState(R.string.status_disconnected, R.color.connect_off_ring, true, ConnectAction.Connect, 0)

object ConnectingState : DisplayState(R.string.connection_connecting, R.color.colorSwitching, true, ConnectAction.Disconnect, 0)

object ConnectedState : DisplayState(R.string.status_connected, R.color.colorConnected, true, ConnectAction.Disconnect, 0)

/** Connected, but the daily limit is used up and the speed is limited (ClientPolicy.showLimitSpeedNotice). */
object SpeedLimitState : DisplayState(R.string.status_connected, R.color.colorSwitching, true, ConnectAction.Disconnect, R.string.connect_sub_throttled)

object DisconnectingState : DisplayState(R.string.connection_disconnecting, R.color.connect_off_ring, false, ConnectAction.Connect, 0)

/** A failover endpoint carries the traffic while the selected server is switched. */
object ServerSubscribedState : DisplayState(R.string.connection_connecting, R.color.colorSwitching, true, ConnectAction.Disconnect, 0)

object NoServerState : DisplayState(R.string.no_servers_available, R.color.connect_off_ring, true, ConnectAction.Connect, 0)

object NoServerSelectedState : DisplayState(R.string.no_servers_available, R.color.connect_off_ring, true, ConnectAction.Connect, 0)

/** The last connect series gave up. */
object NoConnectionState : DisplayState(R.string.pw_no_connection, R.color.colorError, true, ConnectAction.Connect, 0)
