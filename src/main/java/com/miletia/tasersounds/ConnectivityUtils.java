/*
 * Checks for a network using only the JVM's network interfaces, not Android's connectivity
 * service. A SocketException, or no interface list at all, reads as not connected.
 */
package com.miletia.tasersounds;

import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Enumeration;

final class ConnectivityUtils {

    private ConnectivityUtils() { }

    /**
     * True when a network interface other than loopback is up.
     */
    static boolean isConnected() {
        try {
            Enumeration<NetworkInterface> interfaces = NetworkInterface.getNetworkInterfaces();
            // getNetworkInterfaces returns null when the device has no interfaces.
            while (interfaces != null && interfaces.hasMoreElements()) {
                NetworkInterface networkInterface = interfaces.nextElement();
                if (networkInterface.isUp() && !networkInterface.isLoopback()) {
                    return true;
                }
            }
        } catch (SocketException ignored) { }
        return false;
    }
}
