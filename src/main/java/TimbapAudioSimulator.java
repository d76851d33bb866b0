import ddf.minim.AudioPlayer;
import ddf.minim.Minim;

import java.io.File;
import java.io.IOException;
import java.net.DatagramSocket;
import java.net.URI;
import java.net.URISyntaxException;

import javax.swing.ImageIcon;

import netP5.NetAddress;

import oscP5.OscMessage;
import oscP5.OscP5;

import processing.core.PApplet;
import processing.core.PFont;

public class TimbapAudioSimulator extends PApplet {

    OscP5 oscP5;
    NetAddress myRemoteLocation;

    // graphics
    PFont defaultFont;

    // state of the codevinyl
    float absPosition = 0;
    boolean isTurning = true;
    boolean resetInProgress = false;

    // code speed
    int absPositionDelta = 10;
    int maxAbsPositionDelta = 30;
    float maxAbsPosition = 65536;

    // currently played sound file
    String currentlyPlayedFile = "none";

    int lengthOfSilenceBeforeReset = 8; // periods in draw-loop
    int lengthOfSilenceBeforeResetCounter = 0;

    // played fraction of sound file
    float fractionPlayed = 0;

    // for sending osc messages
    int sendingPort = 3001;
    int listeningPort = 3002;
    
    // flag to disable audio playback
    boolean audioDeactivated = true;

    // flag to send joint /timbap_timecode messages instead of
    // separate messages for absPosition, etc.
    boolean sendJointMessage = false;

    // first try to find some unused port (start by 3002)
    @Override
    public void setup() {

        // loop trough a range of possible ports
        // looking for an unused one
        for (listeningPort = 3002; listeningPort < 3012; listeningPort += 2) {
            // The port is only probed by binding and closing; OscP5 binds it later. Ports 3002 to
            // 3010 are tried, and if all are taken the loop leaves 3012 listening and 3011
            // sending.
            try {
                DatagramSocket ds = new DatagramSocket(listeningPort);
                ds.close();
                System.out.println("UDP Port " + listeningPort + " is open.");
                break;
            } catch (IOException ex) {
                System.out.println("UDP Port " + listeningPort + " is occupied. Trying next ...");
            }
        }

        // audio playback is only enabled for the first port pair
        sendingPort = listeningPort - 1;
        // Only the instance on the first port pair plays audio.
        if (listeningPort == 3002) {
            audioDeactivated = false;
        }


        frame.setIconImage(new ImageIcon(loadBytes("timbap_audio_icon.png")).getImage());

        // change title depending on open ports
        frame.setTitle("timbap audio simulator (" + sendingPort + "," + listeningPort + ")");
        size(280, 400);
        frameRate(50);

        // start oscP5, listening for incoming messages at port listeningPort
        oscP5 = new OscP5(this, listeningPort);

        // send to the port used by timbap visualizer
        myRemoteLocation = new NetAddress("127.0.0.1", sendingPort);

        // font
        defaultFont = loadFont("Sylfaen-16.vlw");
        textFont(defaultFont);

        // some text describing the sketch
        String title = "timbap audio simulator";
        String description = "sends osc control messages\n"
                + "to the timbap visualizer\n"
                + "in order to simulate the\n"
                + "timbap audio component\n"
                + "http://www.simulator.example";
        String upAndDownKeyDescription = "Press <UP> and <DOWN> arrow keys\n"
                + "to control speed and direction\n"
                + "of the simulated turntable";
        String spaceKeyDescription = "Press <SPACE> to halt and restart\n"
                + "the simulated timecode";
        String aToZKeyDescription = "Press any key between <A> and <Z>\n"
                + "to simulate resetting the needle\n"
                + "to an arbitrary position between the\n"
                + "start (A) and the end (Z) of the record.";

        // The text is drawn once; draw() never clears the background, so it stays visible.
        smooth();
        background(150, 100, 100);
        fill(255);
        text(title, 40, 30);
        fill(230, 180, 180);
        text(description, 40, 60);
        fill(255);
        text(upAndDownKeyDescription, 10, 180);
        text(spaceKeyDescription, 10, 250);
        text(aToZKeyDescription, 10, 300);

        if (audioDeactivated) {
            fill(200, 0, 0);
            rect(10, 370, 250, 20);
            fill(255);
            text("AUDIO PLAYBACK IS DISABLED", 15, 385);

        }

        // start the Minim sound system
        if( !audioDeactivated ) {
            // Minim is started only here, and files are loaded only when audio is enabled, so the
            // two stay consistent.
            minim = new Minim(this);
        }
    }

    @Override
    public void keyPressed() {
        if (keyCode == DOWN && absPositionDelta > -maxAbsPositionDelta) {
            absPositionDelta--;
        } else if (keyCode == UP && absPositionDelta < maxAbsPositionDelta) {
            absPositionDelta++;
        } else if (key == ' ') {
            isTurning = !isTurning;
        } else if (key >= 'a' && key <= 'z') {
            // jump to abs position (corresponds to 
            // simulating a needle drop at a record groove)
            float jumpIndex = (key - 'a') / 25f;
            // Maps 'a'..'z' to 0..1 in 25 steps, and the .99 keeps even 'z' below maxAbsPosition;
            // for example, 'm' gives 12/25 = 0.48, and 0.48 * 65536 * .99 ≈ 31142.
            absPosition = jumpIndex * maxAbsPosition * .99f;
            resetInProgress = true;
        }
    }

    @Override
    public synchronized void draw() {

        // Wrapping happens at the start of the next frame, so the value sent in this frame may lie
        // just outside 0..maxAbsPosition.
        if (absPosition > maxAbsPosition) {
            absPosition = 0;
        }

        if (absPosition < 0) {
            absPosition = maxAbsPosition - 1;
        }

        // Speed is kept in tenths; the key range -30..30 gives -3.0..3.0 per frame, so the default
        // 10 moves 1.0 per frame, or 50 per second at 50 fps.
        float normAbsPositionDelta = absPositionDelta * .1f;
        float velocity = 0;
        float power = 0;

        if (!resetInProgress) {
            absPosition += normAbsPositionDelta;
            // Subtracts a jitter below 0.01; power saturates at 1, so any speed of 1.0 or more
            // sends full power.
            velocity = (float) (1f * normAbsPositionDelta - Math.random() * .01f);
            power = min(abs(velocity), 1f);
        } else {
            // The counter runs from 0 to 8, so a reset sends zero velocity and power for 9 frames
            // before cueing.
            if (lengthOfSilenceBeforeResetCounter < lengthOfSilenceBeforeReset) {
                lengthOfSilenceBeforeResetCounter++; // let some period of silence pass 
            } else {
                resetInProgress = false;
                lengthOfSilenceBeforeResetCounter = 0;

                // cue to new index in audioplayer (if exists)
                if (audioPlayer != null) {
                    System.out.print("Cueing to reset position ... ");
                    // Cues to the same fraction of the track as absPosition is of the record, in
                    // milliseconds as Minim's length() reports them.
                    audioPlayer.cue((int) ((absPosition / maxAbsPosition) * audioPlayer.length()));
                    System.out.println("finished.");
                }
            }
        }

        if (!isTurning) {
            // Cancels the step added above, so a halted turntable holds its position while sending
            // zero velocity and power.
            absPosition -= normAbsPositionDelta;
            power = 0;
            velocity = 0;

            // pause song until isTurning signal is restored
            if (audioPlayer != null && audioPlayer.isPlaying()) {
                audioPlayer.pause();
            }
        } else if (audioPlayer != null) {
            // unpause song
            if (!audioPlayer.isPlaying()) {
                audioPlayer.play();
            }

            // Updated only while turning with a loaded player; otherwise the last value is sent
            // again.
            fractionPlayed = ((float) audioPlayer.position() / (float) audioPlayer.length());
        }

        String info = "\nabsPosition:" + absPosition + "\n"
                + "velocity:" + velocity + "\n"
                + "played:" + fractionPlayed + "\n"
                + "signalpower:" + power + "\n"
                + "currently played audio file:\n"
                + currentlyPlayedFile;

        if (sendJointMessage) {
            sendJoint(power, velocity, absPosition, fractionPlayed);
        } else {
            sendSeparate(power, velocity, absPosition, fractionPlayed);
        }
    }

    private void sendJoint(float pSignalPower, float pVelocity, float pAbsPosition, float pFractionPlayed) {

        OscMessage jointTimeCodeMessage = new OscMessage("/timbap_timecode");
        // Argument order is position, velocity, power, fraction, which is not the parameter order.
        jointTimeCodeMessage.add(pAbsPosition);
        jointTimeCodeMessage.add(pVelocity);
        jointTimeCodeMessage.add(pSignalPower);
        jointTimeCodeMessage.add(pFractionPlayed);
        oscP5.send(jointTimeCodeMessage, myRemoteLocation);

    }

    private void sendSeparate(float pSignalPower, float pVelocity, float pAbsPosition, float pFractionPlayed) {

        OscMessage absPositionMessage = new OscMessage("/timbap_position");
        OscMessage velocityMessage = new OscMessage("/timbap_velocity");
        OscMessage powerMessage = new OscMessage("/timbap_power");
        OscMessage fractionPlayedMessage = new OscMessage("/played");

        absPositionMessage.add(pAbsPosition);
        velocityMessage.add(pVelocity);
        powerMessage.add(pSignalPower);
        fractionPlayedMessage.add(pFractionPlayed);

        oscP5.send(absPositionMessage, myRemoteLocation);
        oscP5.send(velocityMessage, myRemoteLocation);
        oscP5.send(powerMessage, myRemoteLocation);
        oscP5.send(fractionPlayedMessage, myRemoteLocation);
    }
    Minim minim;
    AudioPlayer audioPlayer;

    public synchronized void oscEvent(OscMessage pOscMessage) {
        /* if the message has not initialized properly.. */
        if (pOscMessage == null) {
        } else {

            String tAddrPattern = pOscMessage.addrPattern();
            Object[] tArguments = pOscMessage.arguments();

            // check received /loadFile messages
            if (tAddrPattern != null && tAddrPattern.equals("/loadfile") && tArguments != null && tArguments.length == 1) {
                String tReceivedFileURIString = (String) tArguments[0];
                System.out.println("received: /loadFile s (" + currentlyPlayedFile + ")");

                // do nothing when audio is deactivated
                if (!audioDeactivated) {
                    try {
                        // Needs an absolute file URI; a malformed, relative or non-file one takes
                        // the catch branch and leaves no player loaded.
                        File tCurrentlyPlayedFile = new File(new URI(tReceivedFileURIString));
                        currentlyPlayedFile = tCurrentlyPlayedFile.getAbsolutePath();
                        // close the player already loaded, so that only the new file plays
                        if (audioPlayer != null) audioPlayer.close();
                        // load into Minim's AudioPlayer object
                        audioPlayer = minim.loadFile(tCurrentlyPlayedFile.getAbsolutePath());

                    } catch (URISyntaxException | IllegalArgumentException e) {

                        // pause and close currently played sound 
                        if (audioPlayer != null) {
                            audioPlayer.pause();
                            audioPlayer.close();
                        }

                        currentlyPlayedFile = tReceivedFileURIString;
                        // set audioPlayer object to null indicating that its not valid
                        // and needs to get initialized when a /loadFile message comes in         
                        audioPlayer = null;
                    }
                }
                // Reset even when audio is disabled.
                fractionPlayed = 0.0f;

            }

        }

    }

    @Override
    public void stop() {
        // close the audio player
        if (audioPlayer != null) {
            // Releases the player's audio resources before the applet stops.
            audioPlayer.close();
        }
        super.stop();
    }

    public static void main(String args[]) {
        String[] pAppletParams = { "TimbapAudioSimulator" };

        PApplet.main(pAppletParams);
    }
}
