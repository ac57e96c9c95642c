package ch.abacus.java.net;

import ch.abacus.java.CollectionUtil;
import ch.abacus.java.ExceptionUtil;
import ch.abacus.java.HexUtil;

import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.util.Collections;
import java.util.Enumeration;
import java.util.Optional;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

public class NetUtil {

    /**
     * Try to find a local network interface
     *
     * @return null if no local network interface is available
     */
    @Nullable
    public static NetworkInterface findLocalNetworkInterface() {
        // Returns null on failure, where getLocalNetworkInterface throws.
        Enumeration<NetworkInterface> networkInterfaces;
        try {
            networkInterfaces = NetworkInterface.getNetworkInterfaces();
        } catch (SocketException e) {
            return null;
        }
        if (!networkInterfaces.hasMoreElements()) {
            return null;
        }

        // The match is on the name "lo" only, not on isLoopback(). A loopback interface under
        // another name is not found.
        return Collections.list(networkInterfaces).stream().filter(ni -> ni.getName().equals("lo")).findFirst().orElse(null);
    }

    /**
     * Return a local network interface for the current system.
     *
     * @return never null
     * @throws IllegalStateException if no network interfaces or no interface named "lo" have been detected
     */
    @Nonnull
    public static NetworkInterface getLocalNetworkInterface() {
        Enumeration<NetworkInterface> networkInterfaces;
        try {
            networkInterfaces = NetworkInterface.getNetworkInterfaces();
        } catch (SocketException e) {
            // The checked SocketException is rethrown unchecked, so callers of this method need no
            // throws clause.
            throw ExceptionUtil.toUnchecked(e);
        }
        if (!networkInterfaces.hasMoreElements()) {
            throw new IllegalStateException("No network interfaces available.");
        }

        Optional<NetworkInterface> optLoInterface = Collections.list(networkInterfaces).stream().filter(ni -> ni.getName().equals("lo")).findFirst();
        if (optLoInterface.isEmpty()) {
            throw new IllegalStateException("No local network found.");
        }
        return optLoInterface.get();
    }

    /**
     * A diagnostic that prints details of each interface that is up. Interfaces that are down are
     * skipped.
     */
    public static void main(String[] args) throws SocketException {
        Enumeration<NetworkInterface> networkInterfaces = NetworkInterface.getNetworkInterfaces();
        for (NetworkInterface ni : CollectionUtil.asIterable(networkInterfaces)) {
            if (ni.isUp()) {
                System.out.println("Name: " + ni.getName());
                System.out.println("DisplayName: " + ni.getDisplayName());

                for (InetAddress ia : CollectionUtil.asIterable(ni.getInetAddresses())) {
                    System.out.println(ia.getClass().getSimpleName() + ": " + ia.getHostAddress());
                }

                System.out.println("MAC: " + HexUtil.toMacAddress(ni.getHardwareAddress()));
                System.out.println("MTU: " + ni.getMTU());
                System.out.println("Up: " + ni.isUp());
                System.out.println("Loopback: " + ni.isLoopback());
                System.out.println("Virtual: " + ni.isVirtual());
                System.out.println("PointToPoint: " + ni.isPointToPoint());
                System.out.println();
            }
        }
    }

    /**
     * Try to resolve an IP Address of the format <code>xxx.xxx.xxx.xxx</code>
     * 
     * @param ipaddr the ip address to resolve
     * @return resolved address or null
     */
    @Nullable
    public static String dnsResolve(String ipaddr) {
        try {
            return InetAddress.getByName(ipaddr).getHostAddress();
        } catch (UnknownHostException e) {
            return null;
        }
    }

    /**
     * Return the hosts local name
     *
     * @return the hosts local name
     */
    @Nonnull
    public static String getLocalHostName() {
        try {
            // Getting the name may need a reverse lookup, and an unresolvable local host is
            // rethrown unchecked instead of returning null.
            return InetAddress.getLocalHost().getHostName();
        } catch (UnknownHostException e) {
            throw ExceptionUtil.toUnchecked(e);
        }
    }

}
