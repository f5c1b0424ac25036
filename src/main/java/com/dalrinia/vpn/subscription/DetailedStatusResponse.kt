package com.dalrinia.vpn.subscription

/**
 * Only a type of exactly "none" means no subscription; any other value, even an unknown one, makes
 * hasSubscription true.
 */
data class DetailedStatusResponse(
    val type: String,
    val expiresAt: String?,
    val hasLimits: Boolean = true, // Показывать ли лимиты в UI
    val vpnDeniedReason: String? = null,
    val isLimitExhausted: Boolean,
    val limits: LimitsInfo?,
    val blocking: BlockingInfo? = null, // Причина блокировки и даты
    val subscription: DetailedSubscription?,
    val subFeatures: List<SubFeatureInfo>?,
    val upgradeUrl: String?,
    val upgradeMessage: String?,
    val hideFree: Boolean = false,
    val devicesLimit: Int? = null,
    val canUseVpn: Boolean? = null, // Флаг доступа к VPN
    val regCountry: String? = null,
    val lastIpCountry: String? = null,
    val paymentFallbackRegion: String? = null,
    val paymentMethods: List<PaymentMethodDto>? = null,
    val showTelegramButton: Boolean? = null,
    val showTelegramModal: Boolean? = null,
    val telegramPaymentUrl: String? = null,
    val cohort: String? = null,
    val paymentProvider: String? = null,
    val renewType: String? = null,
    val oneTimeExpiresAt: String? = null, // до какой даты действует одноразовый пакет
    val trafficExhaustedToday: Boolean? = null, // лимит трафика за сутки исчерпан
    val startDaysLeft: Int? = null, // дней до конца пробного периода
    val startMb: Int? = null, // лимит пробного периода в МБ
    val basicMb: Int? = null, // лимит Basic за период в МБ
    val plan: String? = null, // тип подписки
    val endDate: String? = null, // дата окончания
    val daysLeft: Int? = null, // дней до конца подписки
    val firstPaywallShown: Boolean? = null, // флаг первого показа Paywall
    val isDebugAllowed: Boolean? = null, // флаг доступа к debug
    val renewal: SubscriptionRenewal? = null, // автопродление
    val limitReset: Boolean? = null, // daily limit was reset (set locally on the cached status)
    val upgradeRequired: Boolean? = null,
) {
    /** Есть ли подписка */
    val hasSubscription: Boolean get() = type != "none"

    /** TypeDisplayName (может быть Map, String или null) */
    val typeDisplayName: Any? get() = subscription?.typeDisplayName

    /** TypeName */
    val typeName: String? get() = subscription?.typeName
    
    /** Получить отображаемое имя подписки (поддерживает старый формат String и новый Map) */
    val subscriptionDisplayName: String? get() {
        // A Map name prefers the "en" entry, else its first value. An empty map or a non-string
        // value throws inside the try, and the name then falls through to the typeName fallback.
        typeDisplayName?.let { name ->
            try {
                (name as? Map<*, *>)?.let { map ->
                    return (map["en"] as String?) ?: map.values.first() as String
                }
            } catch (e: Exception) {
                if (name is String) return name
            }
            if (name is String) return name
        }
        return typeName?.let { formatTypeName(it) }
    }
    
    /** Форматирование имени типа */
    private fun formatTypeName(name: String): String {
        // Underscores become spaces and each word is capitalised, e.g. "premium_vpn_plus" gives
        // "Premium VPN Plus".
        return name.replace("_", " ")
            .split(" ")
            .joinToString(" ") { word ->
                when {
                    word.equals("vpn", ignoreCase = true) -> "VPN"
                    // Only the first character is raised; the rest of the word keeps its case.
                    word.isNotEmpty() -> word.replaceFirstChar { it.uppercase() }
                    else -> word
                }
            }
    }
}
