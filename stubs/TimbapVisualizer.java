// Stands in for the timbap visualizer, the program that takes the simulator's timecode and isn't
// here: it prints each OSC message that reaches UDP 3001 and, given an audio file path, asks the
// simulator on 3002 to play it with /loadfile.
import com.illposed.osc.OSCMessage;
import com.illposed.osc.messageselector.JavaRegexAddressMessageSelector;
import com.illposed.osc.transport.OSCPortIn;
import com.illposed.osc.transport.OSCPortOut;

import java.io.File;
import java.net.InetSocketAddress;
import java.util.Collections;

public class TimbapVisualizer {

    public static void main(String args[]) throws Exception {
        OSCPortIn portIn = new OSCPortIn(3001);
        portIn.getDispatcher().addListener(new JavaRegexAddressMessageSelector(".*"),
                event -> System.out.println(event.getMessage().getAddress() + " " + event.getMessage().getArguments()));
        portIn.setDaemonListener(false);
        portIn.startListening();

        if (args.length > 0) {
            String fileURI = new File(args[0]).getAbsoluteFile().toURI().toString();
            new OSCPortOut(new InetSocketAddress("127.0.0.1", 3002)).send(
                    new OSCMessage("/loadfile", Collections.singletonList(fileURI)));
        }
    }
}
