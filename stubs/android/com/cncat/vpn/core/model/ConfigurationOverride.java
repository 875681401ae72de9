// Stand-in for the override configuration of the maker's VPN core (not served). Java, so that callers
// may write both setMode(x) and `.mode = x`. A null mode means "not overridden".
package com.cncat.vpn.core.model;

public class ConfigurationOverride {
    private TunnelState.Mode mode;

    public TunnelState.Mode getMode() {
        return mode;
    }

    public void setMode(TunnelState.Mode mode) {
        this.mode = mode;
    }
}
