package com.ixronix.ul;

import java.net.InetAddress;
import java.net.InterfaceAddress;

/**
 * What a discovery reply told about one Ethernet device, and where it was heard.
 */
class NetDiscoveryInfo {
    String macAddr;
    int productId;
    float fwVer;
    String netBiosName;
    InetAddress ipAddr;
    InterfaceAddress ifcAddr;
    NetInterfaceType ifcType;
    int discoveryPort;
}
