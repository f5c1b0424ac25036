package app.core

/** Traffic quota of a server group: [UnlimitedQuota] or [PaidTrafficInfo]. */
abstract class LimitInfo
