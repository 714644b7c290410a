import static org.junit.Assert.assertEquals;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

import javax.microedition.lcdui.Canvas;
import javax.microedition.midlet.MIDlet;

import org.junit.Test;

/**
 * The MIDlet started in MicroEmulator's headless host, with example.jad's trial
 * attributes, goes from the splash through the trial notice to the main menu,
 * and to the time-out screen when the trial time runs out; paused and resumed
 * there, it goes on.
 */
public class DCSunnyTest {

    private static Object get(Class type, Object owner, String name) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        return field.get(owner);
    }

    private static SelectionState flow() throws Exception {
        return GameMidlet.instance == null ? null : (SelectionState) get(DCSunny.class, GameMidlet.instance, "flow");
    }

    private static int nodeAfter(long millis, int wanted) throws Exception {
        long end = System.currentTimeMillis() + millis;
        int node = -1;
        while (System.currentTimeMillis() < end) {
            SelectionState flow = flow();
            if (flow != null && flow.phase == 0 && (node = flow.currentNode) == wanted) {
                break;
            }
            Thread.sleep(100);
        }
        return node;
    }

    private static void press(int action) throws Exception {
        Canvas canvas = (Canvas) get(Platform.class, null, "canvas");
        Method press = canvas.getClass().getDeclaredMethod("keyPressed", new Class[] {int.class});
        press.setAccessible(true);
        press.invoke(canvas, new Object[] {new Integer(canvas.getKeyCode(action))});
    }

    @Test(timeout = 180000)
    public void startsCountsTheTrialPlayAndTimesOut() throws Exception {
        Thread host = new Thread() {
            public void run() {
                org.microemu.app.Headless.main(new String[] {"--usesystemclassloader", "DCSunny", "--propertiesjad", "example.jad"});
            }
        };
        host.setDaemon(true);
        host.start();
        // the framework splash, then the sound question
        assertEquals(5, nodeAfter(60000, 5));
        press(Canvas.FIRE);
        // the game's own splash while its resources load, then the trial notice
        assertEquals(31, nodeAfter(60000, 31));
        assertEquals(1, Platform.loadRecord("pc")[0]);
        press(Canvas.FIRE);
        assertEquals(0, nodeAfter(60000, 0));
        // the trial time runs out while the next page fades in
        press(Canvas.DOWN);
        press(Canvas.FIRE);
        while (flow().phase != 5) {
            Thread.sleep(1);
        }
        TrialManager trial = Platform.getTrialManager();
        trial.pendingCount = trial.timeoutMillis;
        assertEquals(32, nodeAfter(60000, 32));
        // paused and resumed, as by a call that comes and goes, it goes on each time
        Method pause = MIDlet.class.getDeclaredMethod("pauseApp", new Class[0]);
        Method resume = MIDlet.class.getDeclaredMethod("startApp", new Class[0]);
        pause.setAccessible(true);
        resume.setAccessible(true);
        for (int i = 0; i < 20; i++) {
            pause.invoke(GameMidlet.instance, new Object[0]);
            resume.invoke(GameMidlet.instance, new Object[0]);
            Thread.sleep(300);
            assertEquals(Boolean.FALSE, get(GameMidlet.class, GameMidlet.instance, "paused"));
        }
    }
}
