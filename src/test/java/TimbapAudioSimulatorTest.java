/*
 * JUnit tests that start one TimbapAudioSimulator for the whole class, drive it by setting its
 * fields, calling keyPressed and sending OSC to port 3002, then check the OSC it sends back. Every
 * message arriving on 3001 lands in one queue, which next, frame and settle read in order,
 * dropping messages of other addresses. Before each test the speed and position are reset and a
 * frame is let pass. After each test the sketch is stopped, the queue drained, the player dropped
 * and the sketch restarted.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.illposed.osc.OSCMessage;
import com.illposed.osc.messageselector.JavaRegexAddressMessageSelector;
import com.illposed.osc.transport.OSCPortIn;
import com.illposed.osc.transport.OSCPortOut;

import ddf.minim.AudioPlayer;

import java.awt.event.KeyEvent;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.util.Arrays;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import javax.sound.sampled.AudioFileFormat;
import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

import processing.core.PApplet;
import processing.core.PImage;

// Runs the sketch as its main does, under a display (Xvfb where there is none) and a sound device
// (PulseAudio's null sink where there is none), and reads the timecode it sends to 127.0.0.1:3001.
public class TimbapAudioSimulatorTest {

    static TimbapAudioSimulator sketch = new TimbapAudioSimulator();
    static BlockingQueue<OSCMessage> received;
    static String silence;

    @BeforeClass
    public static void startSketch() throws Exception {
        // The listener must run before the sketch starts, or its first messages are lost; the wait
        // for /played below holds the tests back until frames are flowing.
        received = listen(3001);
        silence = wav();
        PApplet.runSketch(new String[] { "TimbapAudioSimulator" }, sketch);
        next(received, "/played");
    }

    @Before
    public void runAtDefaultSpeed() throws Exception {
        // With this delta the position advances by 1.0 per frame, and each arrow key moves the
        // speed by 0.1.
        sketch.absPositionDelta = 10;
        sketch.absPosition = 1000;
        sketch.isTurning = true;
        sketch.sendJointMessage = false;
        settle();
    }

    // stops the sketch as a host would, which closes its player, and lets it go on without one
    @After
    public void unloadWhileStopped() throws Exception {
        sketch.stop();
        // Waits for a 100 ms gap with no message, so late frames of this test never reach the next
        // one.
        while (received.poll(100, TimeUnit.MILLISECONDS) != null) {
        }
        sketch.audioPlayer = null;
        sketch.fractionPlayed = 0;
        sketch.start();
    }

    @Test
    public void startTakesTheFirstPortPairAndDrawsItsWindow() {
        // The first instance takes 3001 for sending and 3002 for receiving.
        assertEquals("timbap audio simulator (3001,3002)", sketch.frame.getTitle());
        assertEquals(280, sketch.width);
        assertEquals(400, sketch.height);
        assertEquals(32, sketch.frame.getIconImage().getWidth(null));
        assertEquals(16, sketch.defaultFont.getSize());
        int background = sketch.color(150, 100, 100);
        PImage title = sketch.get(40, 14, 200, 20);
        title.loadPixels();
        // Some pixel in the title area differs from the background, so text was drawn there.
        assertTrue(Arrays.stream(title.pixels).anyMatch(pixel -> pixel != background));
        // A second instance without audio shows red at this spot instead.
        assertEquals(background, sketch.get(12, 372));
    }

    @Test
    public void timecodeRunsWrapsAndGoesJoint() throws Exception {
        assertSpeed(1.0f);
        assertEquals(0f, frame()[3], 0f);

        // The test expects 1.0 in the frame after 65536.5 was sent, and 65534 in the frame after
        // -0.5 when running backwards.
        sketch.absPosition = 65535.5f;
        untilPosition(65536.5f);
        assertEquals(1.0f, frame()[0], 0f);

        sketch.absPositionDelta = -10;
        sketch.absPosition = 0.5f;
        untilPosition(-0.5f);
        assertEquals(65534f, frame()[0], 0f);

        // The joint message carries position, velocity, power and played as four floats. At speed
        // -1 its position is one below the previous message's, and its power is 1.
        sketch.sendJointMessage = true;
        float position = next(received, "/timbap_timecode");
        OSCMessage joint = received.poll(5, TimeUnit.SECONDS);
        assertEquals("/timbap_timecode", joint.getAddress());
        Object[] values = joint.getArguments().toArray();
        assertEquals(4, values.length);
        assertEquals(-1.0f, (Float) values[0] - position, 0.001f);
        assertEquals(-1.0f, (Float) values[1], 0.011f);
        assertEquals(1.0f, (Float) values[2], 0.011f);
        assertEquals(0f, (Float) values[3], 0f);
    }

    @Test
    public void upAndDownStepTheSpeedWithinThreeEachWay() throws Exception {
        // Worked steps: one Down gives 0.9; 30 Ups would give 3.9, held at 3.0; 70 Downs would
        // give -4.0, held at -3.0.
        press(1, KeyEvent.VK_DOWN, KeyEvent.CHAR_UNDEFINED);
        assertSpeed(0.9f);
        press(30, KeyEvent.VK_UP, KeyEvent.CHAR_UNDEFINED);
        assertSpeed(3.0f);
        press(70, KeyEvent.VK_DOWN, KeyEvent.CHAR_UNDEFINED);
        assertSpeed(-3.0f);
    }

    @Test
    public void spaceHaltsAndRestarts() throws Exception {
        // While halted, the position holds and both velocity and power are 0. The second press
        // brings back the earlier speed.
        press(1, KeyEvent.VK_SPACE, ' ');
        settle();
        float[] first = frame(), second = frame();
        assertEquals(first[0], second[0], 0.001f);
        assertEquals(0f, second[1], 0f);
        assertEquals(0f, second[2], 0f);
        press(1, KeyEvent.VK_SPACE, ' ');
        assertSpeed(1.0f);
    }

    @Test
    public void aKeyDropsTheNeedleAndStaysSilentForNineFrames() throws Exception {
        // The cue jumps to 31142.707. That frame and the eight after it hold there with no
        // velocity or power, and the tenth moves on by 1.0.
        press(1, KeyEvent.VK_M, 'm');
        untilPosition(31142.707f);
        for (int silent = 2; silent <= 9; silent++) {
            float[] frame = frame();
            assertEquals(31142.707f, frame[0], 0.01f);
            assertEquals(0f, frame[1], 0f);
            assertEquals(0f, frame[2], 0f);
        }
        float[] running = frame();
        assertEquals(31143.707f, running[0], 0.01f);
        assertEquals(1.0f, running[1], 0.011f);
    }

    @Test
    public void secondInstanceTakesTheNextPortPairWithoutAudio() throws Exception {
        // The listener on 3003 must run before the second sketch starts, because that sketch sends
        // there.
        BlockingQueue<OSCMessage> secondReceived = listen(3003);
        TimbapAudioSimulator second = new TimbapAudioSimulator();
        PApplet.runSketch(new String[] { "TimbapAudioSimulator" }, second);
        next(secondReceived, "/timbap_position");
        assertEquals("timbap audio simulator (3003,3004)", second.frame.getTitle());
        assertTrue(second.audioDeactivated);
        assertEquals(second.color(200, 0, 0), second.get(12, 372));

        // Setting 0.5 first shows the ignored load still resets played to 0. The sleep and clear
        // keep earlier frames out of the read.
        second.fractionPlayed = 0.5f;
        send(3004, "/loadfile", silence);
        Thread.sleep(200);
        secondReceived.clear();
        assertEquals(0f, next(secondReceived, "/played"), 0f);
        assertNull(second.audioPlayer);
    }

    @Test
    public void loadfilePlaysWhileTurningPausesCuesAndReplacesTheFileBefore() throws Exception {
        // playedAbove waits until playback has started before the rate is measured.
        AudioPlayer first = load(silence);
        float played = playedAbove(0.05f);
        long start = System.nanoTime();
        Thread.sleep(1000);
        settle();
        // Played fraction per second. The 30 s file at speed 1 gives 1/30.
        float rate = (frame()[3] - played) / ((System.nanoTime() - start) / 1e9f);
        assertEquals(1 / 30f, rate, 0.005f);

        press(1, KeyEvent.VK_SPACE, ' ');
        settle();
        played = frame()[3];
        Thread.sleep(300);
        // While paused, played stays frozen and the player stops.
        assertEquals(played, frame()[3], 0f);
        assertFalse(first.isPlaying());
        press(1, KeyEvent.VK_SPACE, ' ');
        assertTrue(playedAbove(played) > played);

        press(1, KeyEvent.VK_M, 'm');
        for (int i = 0; i < 11; i++) {
            played = frame()[3];
        }
        // Eleven frames pass after the cue, so the check reads the frame after the silent ones.
        assertEquals(0.48f, played, 0.01f);

        AudioPlayer second = load(silence);
        // The first player's position stops moving once the second file is loaded.
        int position = first.position();
        Thread.sleep(300);
        assertEquals(position, first.position());
        assertTrue(second.isPlaying());
    }

    @Test
    public void malformedUriOtherAddressOrArgumentCountLoadNothing() throws Exception {
        AudioPlayer good = load(silence);
        playedAbove(0f);
        int lines = openLines();
        // A space in the URI makes it malformed. The load yields no player, stops the old one and
        // frees its audio line.
        assertNull(load("file:///music/a b.wav"));
        assertFalse(good.isPlaying());
        assertTrue(openLines() < lines);
        // The wrong address and the extra argument each load nothing, so after a second no player
        // exists and played stays 0.
        send(3002, "/loadfiles", silence);
        send(3002, "/loadfile", silence, silence);
        Thread.sleep(1000);
        settle();
        assertNull(sketch.audioPlayer);
        assertEquals(0f, frame()[3], 0f);
        assertNotNull(load(silence));
    }

    @Test
    public void stopClosesTheLoadedPlayer() throws Exception {
        AudioPlayer player = load(silence);
        playedAbove(0.05f);
        sketch.stop();
        // After stop the position stops advancing, which shows the player was closed.
        int position = player.position();
        Thread.sleep(300);
        assertEquals(position, player.position());
    }

    // 30 s of silence in a temporary WAV file, as an absolute file: URI
    static String wav() throws IOException {
        File file = File.createTempFile("timbap", ".wav");
        // deleteOnExit removes the file when the JVM ends.
        file.deleteOnExit();
        // 1323000 frames of 16-bit mono take 2646000 bytes. At 44100 Hz that is 30 s.
        AudioInputStream silence = new AudioInputStream(new ByteArrayInputStream(new byte[2646000]), new AudioFormat(44100, 16, 1, true, false), 1323000);
        AudioSystem.write(silence, AudioFileFormat.Type.WAVE, file);
        return file.toURI().toString();
    }

    static void send(int port, String address, Object... arguments) throws Exception {
        OSCPortOut out = new OSCPortOut(InetAddress.getLoopbackAddress(), port);
        out.send(new OSCMessage(address, Arrays.asList(arguments)));
        out.close();
    }

    // sends /loadfile to the sketch, and returns its player once that has changed, or after a second
    static AudioPlayer load(String uri) throws Exception {
        AudioPlayer before = sketch.audioPlayer;
        send(3002, "/loadfile", uri);
        // Each loop step waits for one frame, up to 50. The loop ends early once the sketch has
        // swapped its player.
        for (int i = 0; i < 50 && sketch.audioPlayer == before; i++) {
            next(received, "/played");
        }
        return sketch.audioPlayer;
    }

    // the played fraction once it is above the given one, or after ten seconds; the sound device
    // may take a moment to start
    static float playedAbove(float fraction) throws InterruptedException {
        float played = frame()[3];
        // Checks up to 500 frames before giving up and returning the last value.
        for (int i = 0; i < 500 && played <= fraction; i++) {
            played = frame()[3];
        }
        return played;
    }

    // the audio lines open on all mixers
    static int openLines() {
        // Closing a player ends its source line, so this sum drops.
        return Arrays.stream(AudioSystem.getMixerInfo()).mapToInt(info -> AudioSystem.getMixer(info).getSourceLines().length).sum();
    }

    static BlockingQueue<OSCMessage> listen(int port) throws IOException {
        final BlockingQueue<OSCMessage> queue = new LinkedBlockingQueue<OSCMessage>();
        OSCPortIn portIn = new OSCPortIn(port);
        // The ".*" selector matches every address, and the queue is unbounded, so nothing is
        // dropped before a test reads it.
        portIn.getDispatcher().addListener(new JavaRegexAddressMessageSelector(".*"), event -> queue.add(event.getMessage()));
        portIn.startListening();
        return queue;
    }

    static float next(BlockingQueue<OSCMessage> queue, String address) throws InterruptedException {
        while (true) {
            // Each wait lasts up to 5 s. A message with another address is thrown away, so this
            // skips ahead to the wanted one and returns its first argument.
            OSCMessage message = queue.poll(5, TimeUnit.SECONDS);
            assertNotNull("no " + address + " arrived", message);
            if (message.getAddress().equals(address)) {
                return (Float) message.getArguments().get(0);
            }
        }
    }

    // position, velocity, power and played of the next frame
    static float[] frame() throws InterruptedException {
        // A frame's messages are read in the order sent, with /played last. The next call
        // therefore starts at the next frame's position.
        return new float[] { next(received, "/timbap_position"), next(received, "/timbap_velocity"),
                next(received, "/timbap_power"), next(received, "/played") };
    }

    // drops what was sent before, and lets a whole frame pass, so the next frame shows all that
    // was changed or pressed before
    static void settle() throws InterruptedException {
        received.clear();
        // The first /played may end a frame begun before the change. The second ends a frame built
        // wholly after it.
        next(received, "/played");
        next(received, "/played");
    }

    static void press(int times, int keyCode, char keyChar) throws InterruptedException {
        for (int i = 0; i < times; i++) {
            // Calls keyPressed directly on the test thread, so each press has changed the sketch's
            // fields before this returns.
            sketch.keyPressed(new KeyEvent(sketch, KeyEvent.KEY_PRESSED, System.currentTimeMillis(), 0, keyCode, keyChar));
        }
    }

    static void untilPosition(float position) throws InterruptedException {
        for (int i = 0; i < 10; i++) {
            // Allows up to 10 frames and matches within 0.01.
            if (Math.abs(frame()[0] - position) < 0.01f) {
                return;
            }
        }
        fail("position " + position + " was not sent");
    }

    static void assertSpeed(float speed) throws InterruptedException {
        settle();
        float[] first = frame(), second = frame();
        // The speed is read as the position change between two frames in a row. Power is expected
        // to follow the speed up to 1, so 0.9 gives 0.9 and 3.0 gives 1.
        assertEquals(speed, second[0] - first[0], 0.01f);
        assertEquals(speed, second[1], 0.011f);
        assertEquals(Math.min(Math.abs(speed), 1f), second[2], 0.011f);
    }
}
