// Stands in for the oscP5 library, which no registry we reach serves: it listens on a UDP port
// and hands each OSC message to its parent's oscEvent(OscMessage), and sends messages over UDP.
// JavaOSC does the OSC encoding, decoding and UDP.
package oscP5;

import com.illposed.osc.OSCMessage;
import com.illposed.osc.messageselector.JavaRegexAddressMessageSelector;
import com.illposed.osc.transport.OSCPortIn;
import com.illposed.osc.transport.OSCPortOut;

import java.lang.reflect.Method;

import netP5.NetAddress;

public class OscP5 {

    OSCPortOut portOut;
    NetAddress portOutAddress;

    public OscP5(final Object parent, int port) {
        try {
            final Method oscEvent = parent.getClass().getMethod("oscEvent", OscMessage.class);
            OSCPortIn portIn = new OSCPortIn(port);
            portIn.getDispatcher().addListener(new JavaRegexAddressMessageSelector(".*"), event -> {
                OscMessage message = new OscMessage(event.getMessage().getAddress());
                message.arguments.addAll(event.getMessage().getArguments());
                try {
                    oscEvent.invoke(parent, message);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            });
            portIn.startListening();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void send(OscMessage message, NetAddress address) {
        try {
            if (!address.equals(portOutAddress)) {
                portOut = new OSCPortOut(address);
                portOutAddress = address;
            }
            portOut.send(new OSCMessage(message.address, message.arguments));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
