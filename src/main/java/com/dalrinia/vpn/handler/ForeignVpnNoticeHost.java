/*
 * Callback for a component that can show the foreign-VPN notice.
 */
package com.dalrinia.vpn.handler;

public interface ForeignVpnNoticeHost {
    void showForeignVpnNotice();
}
