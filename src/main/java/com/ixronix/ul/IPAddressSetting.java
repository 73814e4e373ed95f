package com.ixronix.ul;

/**
 * How an Ethernet device gets its address (stored as 0..3 in its settings).
 */
public enum IPAddressSetting {
    DHCP_OR_LINK_LOCAL,
    LINK_LOCAL,
    DHCP,
    STATIC
}
