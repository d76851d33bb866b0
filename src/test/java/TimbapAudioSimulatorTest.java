import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.illposed.osc.OSCMessage;
import com.illposed.osc.messageselector.JavaRegexAddressMessageSelector;
import com.illposed.osc.transport.OSCPortIn;

import java.awt.event.KeyEvent;
import java.io.IOException;
import java.util.Arrays;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

import processing.core.PApplet;
import processing.core.PImage;

// Runs the sketch as its main does, under a display (Xvfb where there is none), and reads the
// timecode it sends to 127.0.0.1:3001.
public class TimbapAudioSimulatorTest {

    static TimbapAudioSimulator sketch = new TimbapAudioSimulator();
    static BlockingQueue<OSCMessage> received;

    @BeforeClass
    public static void startSketch() throws Exception {
        received = listen(3001);
        PApplet.runSketch(new String[] { "TimbapAudioSimulator" }, sketch);
        next(received, "/played");
    }

    @Before
    public void runAtDefaultSpeed() throws Exception {
        sketch.absPositionDelta = 10;
        sketch.absPosition = 1000;
        sketch.isTurning = true;
        sketch.sendJointMessage = false;
        settle();
    }

    @Test
    public void startTakesTheFirstPortPairAndDrawsItsWindow() {
        assertEquals("timbap audio simulator (3001,3002)", sketch.frame.getTitle());
        assertEquals(280, sketch.width);
        assertEquals(400, sketch.height);
        assertEquals(32, sketch.frame.getIconImage().getWidth(null));
        assertEquals(16, sketch.defaultFont.getSize());
        int background = sketch.color(150, 100, 100);
        PImage title = sketch.get(40, 14, 200, 20);
        title.loadPixels();
        assertTrue(Arrays.stream(title.pixels).anyMatch(pixel -> pixel != background));
        assertEquals(background, sketch.get(12, 372));
    }

    @Test
    public void timecodeRunsWrapsAndGoesJoint() throws Exception {
        assertSpeed(1.0f);
        assertEquals(0f, frame()[3], 0f);

        sketch.absPosition = 65535.5f;
        untilPosition(65536.5f);
        assertEquals(1.0f, frame()[0], 0f);

        sketch.absPositionDelta = -10;
        sketch.absPosition = 0.5f;
        untilPosition(-0.5f);
        assertEquals(65534f, frame()[0], 0f);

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
        press(1, KeyEvent.VK_DOWN, KeyEvent.CHAR_UNDEFINED);
        assertSpeed(0.9f);
        press(30, KeyEvent.VK_UP, KeyEvent.CHAR_UNDEFINED);
        assertSpeed(3.0f);
        press(70, KeyEvent.VK_DOWN, KeyEvent.CHAR_UNDEFINED);
        assertSpeed(-3.0f);
    }

    @Test
    public void spaceHaltsAndRestarts() throws Exception {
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
        BlockingQueue<OSCMessage> secondReceived = listen(3003);
        TimbapAudioSimulator second = new TimbapAudioSimulator();
        PApplet.runSketch(new String[] { "TimbapAudioSimulator" }, second);
        next(secondReceived, "/timbap_position");
        assertEquals("timbap audio simulator (3003,3004)", second.frame.getTitle());
        assertTrue(second.audioDeactivated);
        assertEquals(second.color(200, 0, 0), second.get(12, 372));
    }

    static BlockingQueue<OSCMessage> listen(int port) throws IOException {
        final BlockingQueue<OSCMessage> queue = new LinkedBlockingQueue<OSCMessage>();
        OSCPortIn portIn = new OSCPortIn(port);
        portIn.getDispatcher().addListener(new JavaRegexAddressMessageSelector(".*"), event -> queue.add(event.getMessage()));
        portIn.startListening();
        return queue;
    }

    static float next(BlockingQueue<OSCMessage> queue, String address) throws InterruptedException {
        while (true) {
            OSCMessage message = queue.poll(5, TimeUnit.SECONDS);
            assertNotNull("no " + address + " arrived", message);
            if (message.getAddress().equals(address)) {
                return (Float) message.getArguments().get(0);
            }
        }
    }

    // position, velocity, power and played of the next frame
    static float[] frame() throws InterruptedException {
        return new float[] { next(received, "/timbap_position"), next(received, "/timbap_velocity"),
                next(received, "/timbap_power"), next(received, "/played") };
    }

    // drops what was sent before, and lets a whole frame pass, so the next frame shows all that
    // was changed or pressed before
    static void settle() throws InterruptedException {
        received.clear();
        next(received, "/played");
        next(received, "/played");
    }

    static void press(int times, int keyCode, char keyChar) throws InterruptedException {
        for (int i = 0; i < times; i++) {
            sketch.keyPressed(new KeyEvent(sketch, KeyEvent.KEY_PRESSED, System.currentTimeMillis(), 0, keyCode, keyChar));
        }
    }

    static void untilPosition(float position) throws InterruptedException {
        for (int i = 0; i < 10; i++) {
            if (Math.abs(frame()[0] - position) < 0.01f) {
                return;
            }
        }
        fail("position " + position + " was not sent");
    }

    static void assertSpeed(float speed) throws InterruptedException {
        settle();
        float[] first = frame(), second = frame();
        assertEquals(speed, second[0] - first[0], 0.01f);
        assertEquals(speed, second[1], 0.011f);
        assertEquals(Math.min(Math.abs(speed), 1f), second[2], 0.011f);
    }
}
