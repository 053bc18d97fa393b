package com.eldelin.fuugo.utils.net;

import java.net.NetworkInterface;

/**
 * Hardware addresses of the device's network interfaces.
 */
public final class NetworkInfo {

	/** The MAC of the interface (such as "eth0") as "aa:bb:..", or "" when it has none */
	public static String getAddress(String interfaceName) {
		StringBuilder sb = new StringBuilder();
		try {
			NetworkInterface networkInterface = NetworkInterface.getByName(interfaceName);
			byte[] mac = networkInterface == null ? null : networkInterface.getHardwareAddress();
			for (int i = 0; mac != null && i < mac.length; i++) {
				sb.append(i == 0 ? "" : ":").append(String.format("%02x", mac[i]));
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return sb.toString();
	}
}
