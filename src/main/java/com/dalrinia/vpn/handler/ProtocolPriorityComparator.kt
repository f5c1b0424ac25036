package com.dalrinia.vpn.handler

/**
 * Comparator that sorts server configurations by their protocol priority.
 * Lower priority number means the configuration should be tried first.
 * Used to order protocol variants.
 */
private class ProtocolPriorityComparator :
    Comparator<Pair<String, com.dalrinia.transport.dto.ProfileItem>> {
        override fun compare(
            o1: Pair<String, com.dalrinia.transport.dto.ProfileItem>,
            o2: Pair<String, com.dalrinia.transport.dto.ProfileItem>,
        ): Int {
            // Ascending order: priority 1 sorts before 3, and equal priorities compare as 0.
            return compareValues(o1.second.protocolPriority, o2.second.protocolPriority)
        }
    }
