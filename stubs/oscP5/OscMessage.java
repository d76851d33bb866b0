// Stands in for the oscP5 library, which no registry we reach serves: an OSC message with its
// address and its Float or String arguments.
package oscP5;

import java.util.ArrayList;
import java.util.List;

public class OscMessage {

    final String address;
    final List<Object> arguments = new ArrayList<Object>();

    public OscMessage(String address) {
        this.address = address;
    }

    public void add(float value) {
        arguments.add(value);
    }

    public String addrPattern() {
        return address;
    }

    public Object[] arguments() {
        return arguments.toArray();
    }
}
