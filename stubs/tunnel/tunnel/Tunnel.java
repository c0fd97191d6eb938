/*
 * Stand-in for the VPN tunnel engine (a native protocol library that no registry serves) and its tun device.
 * It resolves the server's address, so that a server that can't be found fails the connection, and then keeps a
 * pretend tunnel open: no packet is carried.
 */
package tunnel;

import java.net.InetAddress;
import java.net.UnknownHostException;

public class Tunnel {
    /** Reaches host and logs in as user; null when that worked, else why it failed. */
    public String connect(String host, String user, String password) {
        try {
            InetAddress.getByName(host);
            return null;
        } catch (UnknownHostException e) {
            return "Unable to resolve " + host;
        }
    }

    /** Opens the tun device; null when that worked, else why it failed. */
    public String openTun() {
        return null;
    }

    /** Closes the tunnel; the stand-in holds nothing to close. */
    public void disconnect() {
    }
}
