/*
 * Models an assignment reply with defaults, so absent fields read as false or null;
 * replacementGroup takes the replacement group from the typed info, falling back to the raw JSON.
 */
package com.dalrinia.vpn.subscription

import com.google.gson.JsonElement

data class VpnAssignmentResponse(
    val success: Boolean = false,
    val group: String? = null,
    val location: String? = null,
    val countryCode: String? = null,
    val flag: String? = null,
    val assignedBy: String? = null,
    val replacement: JsonElement? = null,
    val replacementInfo: VpnAssignmentReplacement? = null,
    val refetchConfig: Boolean = false,
    val locationsVersion: String? = null,
    val reason: String? = null,
    val reconnect: String? = null,
    val policy: ClientPolicyDto? = null,
    val replacementStatus: String? = null,
    val appliedGroup: String? = null,
    val appliedHostKnown: Boolean? = null
) {
    // Prefers the structured replacement info; otherwise reads "group" from the raw replacement object or string.
    fun replacementGroup(): String? {
        return try {
            // A blank typed group falls through; for example, group " " with raw {"group":"eu-2"}
            // yields eu-2.
            replacementInfo?.group?.takeIf { it.isNotBlank() }
                ?: replacement?.let { element ->
                    when {
                        // Only a primitive group is read, so a number comes back as its text;
                        // objects, arrays and JSON null give null.
                        element.isJsonObject -> element.asJsonObject.get("group")?.takeIf { it.isJsonPrimitive }?.asString
                        // At top level only a string counts; numbers and booleans are skipped.
                        element.isJsonPrimitive && element.asJsonPrimitive.isString -> element.asString
                        else -> null
                    }
                }?.takeIf { it.isNotBlank() }
        } catch (_: Exception) {
            // Any Gson conversion failure gives no group instead of throwing.
            null
        }
    }
}
