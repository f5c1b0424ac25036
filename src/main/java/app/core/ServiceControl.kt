package app.core

/** Marks the running VPN service that TrustTunnelServiceManager keeps a reference to. */
interface ServiceControl
