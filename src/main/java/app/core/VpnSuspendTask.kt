// SuspendLambda and KotlinNothingValueException are internal to the standard library.
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE", "EXPOSED_SUPER_CLASS", "UNCHECKED_CAST")

package app.core

import android.content.Context
import android.net.Network
import android.provider.Settings
import android.util.Log
import android.widget.TextView
import androidx.lifecycle.lifecycleScope
import com.dalrinia.transport.dto.ProfileItem
import com.dalrinia.vpn.handler.MmkvManager
import com.dalrinia.vpn.handler.RetryJitter
import com.dalrinia.vpn.handler.StatsCache
import com.dalrinia.vpn.handler.TrafficMonth
import com.dalrinia.vpn.handler.VpnLocationStore
import com.dalrinia.vpn.service.TrustTunnelVpnService
import com.dalrinia.vpn.site.R
import com.dalrinia.vpn.subscription.ApiService
import com.dalrinia.vpn.subscription.AuthResponse
import com.dalrinia.vpn.subscription.DailyTrafficResponse
import com.dalrinia.vpn.subscription.IPInfoResponse
import com.dalrinia.vpn.subscription.SecureAuthStore
import com.dalrinia.vpn.subscription.SubscriptionManager
import com.dalrinia.vpn.subscription.TrialInfo
import com.dalrinia.vpn.subscription.VpnConfigResponse
import com.dalrinia.vpn.subscription.VpnLocation
import com.dalrinia.vpn.subscription.VpnLocationsResponse
import com.dalrinia.vpn.subscription.getIPInfoForServer
import com.dalrinia.vpn.subscription.getTunneledIPInfo
import com.dalrinia.vpn.subscription.getVpnConfig
import com.dalrinia.vpn.ui.SpeedTestFragment
import com.dalrinia.vpn.ui.SplashActivity
import com.dalrinia.vpn.ui.StatisticsFragment
import com.dalrinia.vpn.ui.VpnFragment
import com.dalrinia.vpn.ui.VpnLocationActivity
import com.dalrinia.vpn.ui.VpnStatusBarView
import com.google.android.gms.maps.model.LatLng
import kotlin.coroutines.Continuation
import kotlin.coroutines.intrinsics.COROUTINE_SUSPENDED
import kotlin.coroutines.intrinsics.startCoroutineUninterceptedOrReturn
import kotlin.coroutines.jvm.internal.SuspendLambda
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import java.net.Socket

/**
 * Runs one of ten suspending jobs, chosen by kind, as a hand-written resumable coroutine body.
 * invoke builds a fresh copy through create and runs invokeSuspend with a Unit result. Each
 * suspending step sets label first, then starts its call with callSuspending so that this task is
 * the continuation. If the callee suspends, the step returns COROUTINE_SUSPENDED, and when the
 * callee resumes, invokeSuspend runs again with that step's value in result. Only receiver,
 * payload and label survive between passes, so any local computed before a suspension must be read
 * again or rebuilt after it.
 */
class VpnSuspendTask(
	// Value captured at construction
	val receiver: Any?,
	completion: Continuation<Any?>?,
	// <subtype>:
	// 0 = SpeedTestFragment location lookup
	// 1 = socket relay on the IO dispatcher
	// 2 = SplashActivity start-up
	// 3 = StatisticsFragment daily traffic
	// 4 = TrustTunnelVpnService quick reconnect
	// 5 = TrustTunnelVpnService network change
	// 6 = emit a value into a FlowCollector
	// 7 = VpnFragment location loading
	// 8 = VpnLocationActivity location loading
	// 9 = VpnStatusBarView label collection
	val kind: Int,
) : SuspendLambda(2, completion), Function2<Any?, Any?, Any?> {

	// Continuation label
	var label: Int = 0

	// Second captured value; kinds 0, 2 and 6 receive the create() argument here
	var payload: Any? = null

	/**
	 * Takes payload before receiver, which is the reverse of the primary constructor's order.
	 * create uses it for kinds that keep both captured values.
	 */
	constructor(
		payload: Any?,
		receiver: Any?,
		completion: Continuation<Any?>?,
		kind: Int,
	) : this(receiver, completion, kind) {
		// payload is declared outside the primary constructor, so it can only be filled in after
		// the delegated constructor has run.
		this.payload = payload
	}

	// Starts a suspend call with this task as its continuation; returns its value or COROUTINE_SUSPENDED.
	private fun callSuspending(block: suspend () -> Any?): Any? =
		block.startCoroutineUninterceptedOrReturn(this)

	/**
	 * Dispatches first on kind and then on label. It returns Unit when a job is done and
	 * COROUTINE_SUSPENDED while waiting. A failed result is rethrown by getOrThrow unless that
	 * branch catches it.
	 */
	public override fun invokeSuspend(result: Result<Any?>): Any? {
		when (kind) {
			// Resolves server coordinates for the speed test by trying five sources in order: the
			// stored effective location, the view model's cached map, the tunneled IP lookup, a
			// lookup for the selected server's host, and finally the fixed host table.
			0 -> {
				val f = receiver as SpeedTestFragment
				val suspended = COROUTINE_SUSPENDED
				var res: IPInfoResponse? = null
				when (label) {
					0 -> {
						val loc: VpnLocation? = VpnLocationStore.effectiveLocation
						val lat = loc?.latitude
						val lon = loc?.longitude
						// All three values must be non-null. A stored location that lacks either
						// coordinate falls through to the cached map.
						if (loc != null && lat != null && lon != null) {
							f.serverLatitude = lat
							f.serverLongitude = lon
							f.serverLocation = loc.city
							f.serverIp = null
							f.viewModel.reportLocation(lat, lon, loc.city, loc.country, null)
							return Unit
						}

						// The cached map is read by the keys lat, lon, city and ip. A value that
						// is not a Double leaves cLat or cLon null, and the lookup moves on. This
						// path does not call reportLocation.
						val grpcCache = f.viewModel.locationLive.value as Map<*, *>?
						val cLat = grpcCache?.get("lat") as? Double
						val cLon = grpcCache?.get("lon") as? Double
						if (cLat != null && cLon != null) {
							f.serverLatitude = cLat
							f.serverLongitude = cLon
							f.serverLocation = grpcCache?.get("city") as? String
							f.serverIp = grpcCache?.get("ip") as? String
							return Unit
						}

						res =
							try {
								// label is set before the call so that a resume lands in branch 1.
								// If the call throws instead, res becomes null while label stays
								// 1, so the host lookup below still runs.
								label = 1
								val tunneled = callSuspending { ApiService.getTunneledIPInfo() }
								if (tunneled === suspended) return suspended
								tunneled as IPInfoResponse?
							} catch (e: Throwable) {
								null
							}
					}

					// Resumed after the tunneled lookup. A failed result turns into null here
					// instead of ending the job.
					1 -> {
						res =
							try {
								result.getOrThrow() as IPInfoResponse?
							} catch (e: Throwable) {
								null
							}
					}

					else -> {
						res =
							try {
								result.getOrThrow() as IPInfoResponse?
							} catch (e: Throwable) {
								null
							}
					}
				}

				// Without coordinates from the tunnel, ask for the selected server's address
				if (label == 1 && (res == null || res.lat == null || res.lon == null)) {
					val selectedServerId = MmkvManager.getSelectServer()
					val activeConfig: ProfileItem? = selectedServerId?.let { MmkvManager.decodeServerConfig(it) }
					val host = activeConfig?.server
					// A null or empty host skips the lookup, and res is passed on unchanged to the
					// checks below.
					if (!host.isNullOrEmpty()) {
						res =
							try {
								label = 2
								val forServer = callSuspending { ApiService.getIPInfoForServer(host) }
								if (forServer === suspended) return suspended
								forServer as IPInfoResponse?
							} catch (e: Throwable) {
								null
							}
					}
				}

				val rLat = res?.lat
				val rLon = res?.lon
				// Both coordinates must be present. Only here, and on the stored-location path,
				// does the view model receive a report that may include the IP.
				if (res != null && rLat != null && rLon != null) {
					f.serverLatitude = rLat
					f.serverLongitude = rLon
					f.serverLocation = res.city
					f.serverIp = res.ip
					f.viewModel.reportLocation(rLat, rLon, res.city, res.country, res.ip)
					return Unit
				}

				// The selected server is read again because locals set before a suspension are not
				// kept across passes.
				val selectedServerId = MmkvManager.getSelectServer()
				val activeConfig: ProfileItem? = selectedServerId?.let { MmkvManager.decodeServerConfig(it) }
				val host = activeConfig?.server
				val fallbackHost = host?.takeIf { it.isNotBlank() }
				// The host is lowercased and trimmed before matching. A blank or unknown host
				// gives null, which leaves the fragment's fields as they were.
				val mappingLocation =
					when (fallbackHost?.lowercase()?.trim()) {
						"tt9.vpn.example" -> ServerLocations.DEFAULT
						"tt8.vpn.example" -> ServerLocations.DEFAULT
						"tt7.vpn.example" -> ServerLocations.DEFAULT
						"tt6.vpn.example" -> ServerLocations.DEFAULT
						"tt.vpn.example" -> ServerLocations.DEFAULT
						"tt5.vpn.example" -> ServerLocations.DEFAULT
						"tt4.vpn.example" -> ServerLocations.DEFAULT
						"tt3.vpn.example" -> ServerLocations.DEFAULT
						"tt2.vpn.example" -> ServerLocations.DEFAULT
						"tt1.vpn.example" -> ServerLocations.DEFAULT
						"tt12.vpn.example" -> ServerLocations.ALTERNATE
						"tt11.vpn.example" -> ServerLocations.ALTERNATE
						"tt10.vpn.example" -> ServerLocations.DEFAULT
						else -> null
					}

				// This last fallback sets only the coordinates and the city. serverIp and the view
				// model are left untouched.
				if (mappingLocation != null) {
					val c: LatLng = mappingLocation.coordinates
					f.serverLatitude = c.latitude
					f.serverLongitude = c.longitude
					f.serverLocation = mappingLocation.city
				}
				return Unit
			}

			// payload holds the relay and receiver holds the socket. SocketRelayTask runs on
			// Dispatchers.IO, and the job ends once it returns. A null socket throws at the
			// non-null assertion before any relay starts.
			1 -> {
				when (label) {
					0 -> {
						val relay = payload as SpeedTestProxy
						val it = receiver as Socket?
						val socket = it!!
						label = 1
						if (
							callSuspending {
								withContext(
									Dispatchers.IO,
									SocketRelayTask(relay, socket, null) as suspend CoroutineScope.() -> Any?,
								)
							} === COROUTINE_SUSPENDED
						) {
							return COROUTINE_SUSPENDED
						}
					}

					else -> result.getOrThrow()
				}

				return Unit
			}

			// Splash start-up runs in steps: authenticate (label 1), fetch the config (label 2),
			// import the subscription (label 3), cache the subscription status (label 4), then
			// open the main screen.
			2 -> {
				val activity = receiver as SplashActivity
				val scope = payload as CoroutineScope
				val suspended = COROUTINE_SUSPENDED
				lateinit var token: String
				var authResponse: AuthResponse? = null
				var vpnConfigResponse: VpnConfigResponse? = null
				when (label) {
					0 -> {
						// With a stored token, authentication is skipped. authResponse stays null,
						// so the response handling below is skipped and the stored token goes
						// straight to the config request.
						val storedToken = SecureAuthStore.getToken()
						if (storedToken.isNullOrBlank()) {
							// Get ANDROID_ID
							var androidId: String? =
								Settings.Secure.getString(
									activity.contentResolver,
									Settings.Secure.ANDROID_ID,
								)

							// Handle null or blocked ANDROID_ID
							if (androidId.isNullOrBlank() || androidId == "9774d56d682e549c") {
								Log.e(
									"SplashActivity",
									"Invalid ANDROID_ID: '$androidId'",
								)
								androidId = null
							}

							// If ANDROID_ID is still invalid, enter recovery mode
							if (androidId == null) {
								Log.e(
									"SplashActivity",
									"ANDROID_ID invalid or unavailable \u2014 entering recovery mode",
								)
								SplashActivity.enterRecoveryMode(activity)
								return Unit
							}
							// Copied into a non-null val so the suspend lambda captures a value of
							// the narrowed type.
							val deviceId: String = androidId

							// Step 1: Authenticate with server
							activity.showStatus(R.string.splash_status_authenticating)

							label = 1
							val authResult = callSuspending { SplashActivity.authenticate(activity, deviceId) }
							if (authResult === suspended) return suspended
							authResponse = authResult as AuthResponse
						} else {
							token = storedToken
						}
					}

					// Resumed after authentication. From here control drops into the response
					// handling and then the config request.
					1 -> authResponse = result.getOrThrow() as AuthResponse

					2 -> vpnConfigResponse = result.getOrThrow() as VpnConfigResponse

					// Resumed after the import, whose value is ignored. vpnConfigResponse is null
					// and label is 3, so both blocks below are skipped and the job goes straight
					// to the status-cache step.
					3 -> result.getOrThrow()

					else -> {
						// Label 4 resume: the status caching has finished, so the main screen
						// opens.
						result.getOrThrow()
						SplashActivity.openMain(activity)
						return Unit
					}
				}

				// This is non-null only when authentication ran in this pass or its result arrived
				// with a label 1 resume.
				if (authResponse != null) {
					if (!authResponse.success || authResponse.token == null) {
						// Server rejected authentication
						Log.e(
							"SplashActivity",
							"Authentication rejected by server (success=false)",
						)
						SplashActivity.enterRecoveryMode(activity)
						return Unit
					}

					// Pass the authentication response to the subscription manager
					val subscriptionManager =
						SubscriptionManager.getInstance(activity.applicationContext)
					subscriptionManager.onAuthResponseReceived(authResponse)

					// Runs BootstrapTask(13) on the IO dispatcher in the activity's lifecycle
					// scope. It is not awaited by this job.
					activity.lifecycleScope.launch(
						Dispatchers.IO,
						block = { BootstrapTask(13).run() },
					)

					val trial: TrialInfo? = authResponse.trial
					// Trial info is saved only when it is present and active. Otherwise any stored
					// trial info is cleared.
					if (trial != null && trial.isTrialActive) {
						MmkvManager.encodeTrialInfo(
							true,
							trial.trialEndsAt,
							trial.trialDays
						)
						Log.d(
							"SplashActivity",
							"Trial info saved: ${trial.trialDays} days remaining"
						)
					} else {
						MmkvManager.clearTrialInfo()
					}

					token = authResponse.token
				}

				// This covers a stored-token start (label 0) and a resume after authentication
				// (label 1). Resumes at labels 2 to 4 never repeat the config request.
				if (label <= 1) {
					// Push setup is launched in the scope passed through create and is not
					// awaited.
					scope.launch { initPushNotifications(activity) }

					AutoSetupState.running = true
					AutoSetupState.update()

					// Step 2: Get subscription URL from server
					activity.showStatus(R.string.splash_status_loading_config)

					label = 2
					val configResult = callSuspending { ApiService.getVpnConfig(token) }
					if (configResult === suspended) return suspended
					vpnConfigResponse = configResult as VpnConfigResponse
				}

				// This is non-null only after the config was fetched in this pass or arrived with
				// a label 2 resume.
				if (vpnConfigResponse != null) {
					// Cache hideFree flag
					activity
						.getSharedPreferences("subscription_prefs", Context.MODE_PRIVATE)
						.edit()
						.putBoolean("hide_free", vpnConfigResponse.hideFree)
						.apply()

					// A missing subscription URL is only logged. Start-up still continues to the
					// status cache and the main screen.
					if (!vpnConfigResponse.success || vpnConfigResponse.subscriptionUrl == null) {
						Log.w("SplashActivity", "No subscription URL in response")
					} else {
						// Step 3: Import servers from subscription URL
						activity.showStatus(R.string.splash_status_importing)

						val subscriptionUrl = vpnConfigResponse.subscriptionUrl
						label = 3
						val importResult =
							callSuspending {
								SplashActivity.importSubscription(
									activity,
									subscriptionUrl,
								)
							}
						if (importResult === suspended) return suspended
					}
				}

				AutoSetupState.running = false
				AutoSetupState.update()

				// Setting label to 4 sends a resume to the branch that opens the main screen.
				label = 4
				val recommendedResult =
					callSuspending { VpnTunnelHelper.statusCache.cacheSubscriptionStatus(activity, "SplashActivity") }
				if (recommendedResult === suspended) return suspended

				SplashActivity.openMain(activity)
				return Unit
			}

			// Requests 30 days of daily traffic using the token in payload. Exceptions are logged,
			// and the fragment is then left unchanged.
			3 -> {
				val f = receiver as StatisticsFragment
				var response: DailyTrafficResponse? = null
				try {
					response =
						when (label) {
							0 -> {
								val token = payload as String
								label = 1
								val trafficResult =
									callSuspending {
										ApiService.getDailyTraffic(
											token,
											30,
										)
									}
								if (trafficResult === COROUTINE_SUSPENDED) return COROUTINE_SUSPENDED
								trafficResult as DailyTrafficResponse?
							}

							else -> result.getOrThrow() as DailyTrafficResponse?
						}
				} catch (e: Exception) {
					Log.e("StatisticsFragment", "daily traffic failed: ${e.message}", e)
				}

				val binding = f.binding
				// The binding check covers a view that was destroyed during the request. The
				// response must be successful and carry a series before anything is cached or
				// shown.
				if (binding != null && response != null && response.success && response.series != null) {
					// The raw series is cached before TrafficMonth.days reshapes it for display.
					StatsCache.saveDaily(response.series)
					val displaySeries = TrafficMonth.days(response.series)
					f.bindMonthStats(binding, displaySeries)
				}

				return Unit
			}

			// Quick reconnect for the service in payload, with the server id in receiver. It waits
			// a jittered delay, checks whether the tunnel is alive, checks whether the server
			// moved the connection to another node, tries a quick reconnect, and falls back to a
			// full connect.
			4 -> {
				val suspended = COROUTINE_SUSPENDED
				val service = payload as TrustTunnelVpnService
				var value: Any? = null
				when (label) {
					0 -> {
						val delayMs = RetryJitter.quick()
						label = 1
						if (callSuspending { delay(delayMs) } === suspended) {
							return suspended
						}
					}

					else -> value = result.getOrThrow()
				}

				// Each block consumes the value that belongs to the current label, then advances.
				// This lets one pass run several steps without suspending. For example, a resume
				// at label 2 gets the isTunnelAlive result in value and skips this block.
				if (label == 1) {
					label = 2
					value = callSuspending { service.isTunnelAlive() }
					if (value === suspended) return suspended
				}

				if (label == 2) {
					// A live tunnel ends the job without reconnecting.
					if (value as Boolean) return Unit
					label = 3
					value = callSuspending { service.wasMovedToAnotherNode() }
					if (value === suspended) return suspended
				}

				if (label == 3) {
					// When the server has moved the connection to another node, the retry flag is
					// cleared and nothing reconnects.
					if (value as Boolean) {
						service.isReconnecting = false
						Log.w(
							"TrustTunnelVpnService",
							"quick retry cancelled \u2014 the server moved us to another node",
						)
						return Unit
					}
					label = 4
					value = callSuspending { service.quickReconnect() }
					if (value === suspended) return suspended
				}

				// Here value is the quickReconnect result, because every earlier exit has already
				// returned.
				if (!(value as Boolean)) {
					service.isReconnecting = false
					// While a stop is in progress, the job neither reconnects nor reports a
					// status.
					if (!service.isStopping) {
						val serverId = receiver as String?
						if (serverId != null) {
							// The reconnect time and reason are recorded before connect is called.
							service.lastReconnectAt = System.currentTimeMillis()
							service.connectReason = "reconnect"
							service.connect(serverId, "quick_disconnect", false)
						} else {
							service.reportStatus("disconnected", true)
						}
					}
				}
				return Unit
			}

			// After a 1000 ms delay, re-applies routes for the network in receiver. It does so
			// only if that network is still the service's underlying network and the service is
			// running, connected, not stopping and not reconnecting.
			5 -> {
				val suspended = COROUTINE_SUSPENDED
				when (label) {
					0 -> {
						label = 1
						if (callSuspending { delay(1000L) } === suspended) {
							return suspended
						}
					}

					1 -> result.getOrThrow()

					else -> {
						// Label 2 resume: route application has finished. A failure is logged the
						// same way as one thrown when the call starts.
						try {
							result.getOrThrow()
						} catch (e: Exception) {
							Log.e(
								"TrustTunnelVpnService",
								"net change route failed: ${e.message}",
								e,
							)
						}
						return Unit
					}
				}

				val service = payload as TrustTunnelVpnService

				// Check if this network is still our active underlying network
				if (service.underlyingNetwork != receiver as Network?) {
					// Network changed again before we could process this one, ignore
					return Unit
				}

				// Check if we are still in a state where we need to add routes
				val shouldContinue =
					service.isRunning && service.isConnected && !service.isStopping && !service.isReconnecting
				// A network change during the delay has already returned above, so routes are
				// applied only for the current network.
				if (shouldContinue) {
					try {
						val network = receiver as Network
						label = 2
						if (
							callSuspending { TrustTunnelVpnService.applyNetworkRoutes(service, network) } === suspended
						) {
							return suspended
						}
					} catch (e: Exception) {
						Log.e(
							"TrustTunnelVpnService",
							"net change route failed: ${e.message}",
							e,
						)
					}
				}

				return Unit
			}

			// Emits payload, the argument given to create, into the collector in receiver once,
			// then ends.
			6 -> {
				val collector = receiver as FlowCollector<Any?>
				when (label) {
					0 -> {
						val value = payload
						label = 1
						if (callSuspending { collector.emit(value) } === COROUTINE_SUSPENDED) {
							return COROUTINE_SUSPENDED
						}
					}

					else -> result.getOrThrow()
				}

				return Unit
			}

			// Loads locations using the token in payload. Exceptions are not caught here.
			7 -> {
				val activity = receiver as VpnFragment
				val loaded: Any? =
					when (label) {
						0 -> {
							val token = payload as String
							label = 1
							val loadResult = callSuspending { VpnLocationStore.loadLocations(token) }
							if (loadResult === COROUTINE_SUSPENDED) {
								return COROUTINE_SUSPENDED
							}
							loadResult
						}

						else -> result.getOrThrow()
					}

				// A false load result, a missing binding or a detached fragment all skip the label
				// update.
				if (loaded as Boolean && activity.binding != null && activity.isAdded) {
					val context: Context = activity.requireContext()
					val locationLabel = VpnLocationLabels.currentLocationLabel(context)
					(activity.binding!!.layoutConnectIndicators.tvLocationPrimary as TextView).setText(locationLabel.primary)
					(activity.binding!!.layoutConnectIndicators.tvLocationSecondary as TextView).setText(locationLabel.secondary)
				}

				return Unit
			}

			// Loads the location list and falls back to cachedLocations after any exception or a
			// false result. A null token skips the network load. showLocations is called only when
			// a list is available.
			8 -> {
				val loc = receiver as VpnLocationActivity
				val suspended = COROUTINE_SUSPENDED
				var locations: VpnLocationsResponse? = null
				try {
					val loaded: Any? =
						when (label) {
							0 -> {
								val token = payload as String?
								if (token == null) {
									false
								} else {
									label = 1
									val loadResult = callSuspending { VpnLocationStore.loadLocations(token) }
									if (loadResult === suspended) {
										return suspended
									}
									loadResult
								}
							}

							else -> result.getOrThrow()
						}
					// A successful load is read back from the cache, not from the load result.
					if (loaded as Boolean) {
						locations = VpnLocationActivity.cachedLocations()
					}
				} catch (exception: Exception) {
					// Failures fall back to the cached locations below
				}

				if (locations == null) {
					locations = VpnLocationActivity.cachedLocations()
				}

				locations?.let { loc.showLocations(it) }
				return Unit
			}

			else -> {
				// Kind 9, and any other value, collects ConnectionStatusStore.status through a
				// LabelCollector built from the payload string, 3 and the view.
				val vpnStatusBarView = receiver as VpnStatusBarView
				when (label) {
					0 -> {
						val sf = ConnectionStatusStore.status
						val collector = LabelCollector(payload as String, 3, vpnStatusBarView)
						label = 1
						// The value returned by collect is not checked. This step always reports
						// suspension.
						callSuspending { sf.collect(collector) }
						return COROUTINE_SUSPENDED
					}

					else -> {
						// A resume rethrows a delivered failure. Otherwise it throws
						// KotlinNothingValueException, because this branch has no value to return.
						result.getOrThrow()
						throw KotlinNothingValueException()
					}
				}
			}
		}
	}

	/**
	 * Copies the captured state into a new task for each run. For kinds 1, 3, 4, 5, 7 and 8 the
	 * argument is ignored, and any kind outside 0 to 8 becomes 9.
	 */
	override fun create(value: Any?, completion: Continuation<*>): Continuation<Unit> {
		val continuation = completion as Continuation<Any?>
		return when (kind) {
			// For these kinds the argument replaces payload. For kind 6, for example, the
			// collector stays in receiver and the value to emit becomes payload.
			0, 2, 6 -> VpnSuspendTask(receiver, continuation, kind).also { it.payload = value }
			1, 3, 4, 5, 7, 8 -> VpnSuspendTask(payload, receiver, continuation, kind)
			else -> VpnSuspendTask(payload, receiver, continuation, 9)
		}
	}

	override fun invoke(scope: Any?, completion: Any?): Any? {
		val task = this.create(scope, completion as Continuation<*>) as VpnSuspendTask
		// The first pass uses Result.success(Unit), which every label 0 branch ignores.
		val outcome = task.invokeSuspend(Result.success(Unit))
		// The label collection never completes normally
		return if (kind in 0..8) outcome else COROUTINE_SUSPENDED
	}
}
