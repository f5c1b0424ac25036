/*
 * Turns a JSON string into a CUSTOM profile. The JSON is parsed into V2rayConfig, and its remarks
 * and the proxy outbound's server address and port are copied into a new ProfileItem.
 */
package com.dalrinia.vpn.fmt;

import com.dalrinia.vpn.util.JsonUtil;

import com.dalrinia.transport.dto.EConfigType;
import com.dalrinia.transport.dto.ProfileItem;
import com.dalrinia.transport.dto.V2rayConfig;

public final class CustomFmt extends FmtBase {

    public static final CustomFmt INSTANCE = new CustomFmt();

    private CustomFmt() {
    }

    public final ProfileItem parse(String str) {
        ProfileItem config = ProfileItem.Companion.create(EConfigType.CUSTOM);
        V2rayConfig v2rayConfig = JsonUtil.INSTANCE.fromJson(str, V2rayConfig.class);
        V2rayConfig.OutboundBean outboundBean = v2rayConfig.getProxyOutbound();
        String remarks = v2rayConfig.getRemarks();
        // Without remarks in the JSON, the current time in milliseconds, as digits, becomes the
        // profile name.
        if (remarks == null) {
            remarks = String.valueOf(System.currentTimeMillis());
        }
        config.setRemarks(remarks);
        config.setServer(outboundBean != null ? outboundBean.getServerAddress() : null);
        // The port is stringified only when present. With no proxy outbound, both server and port
        // stay null.
        Object serverPort = outboundBean != null ? outboundBean.getServerPort() : null;
        config.setServerPort(serverPort != null ? String.valueOf(serverPort) : null);
        return config;
    }
}
