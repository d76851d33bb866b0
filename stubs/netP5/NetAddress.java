// Stands in for the netP5 library that comes with oscP5, which no registry we reach serves: an
// address that OscP5.send sends to.
package netP5;

import java.net.InetSocketAddress;

public class NetAddress extends InetSocketAddress {

    public NetAddress(String host, int port) {
        super(host, port);
    }
}
