import static org.junit.Assert.assertEquals;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

/**
 * The MIDlet started in MicroEmulator's headless host, with example.jad's trial
 * attributes, goes from the splash through the trial notice to the main menu.
 */
public class DCSunnyTest {

    private static Object get(Class type, Object owner, String name) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        return field.get(owner);
    }

    private static int nodeAfter(long millis, int wanted) throws Exception {
        long end = System.currentTimeMillis() + millis;
        int node = -1;
        while (System.currentTimeMillis() < end) {
            if (GameMidlet.instance != null) {
                SelectionState flow = (SelectionState) get(DCSunny.class, GameMidlet.instance, "flow");
                if (flow != null && flow.phase == 0 && (node = flow.currentNode) == wanted) {
                    break;
                }
            }
            Thread.sleep(100);
        }
        return node;
    }

    private static void fire() throws Exception {
        Canvas canvas = (Canvas) get(Platform.class, null, "canvas");
        Method press = canvas.getClass().getDeclaredMethod("keyPressed", new Class[] {int.class});
        press.setAccessible(true);
        press.invoke(canvas, new Object[] {new Integer(canvas.getKeyCode(Canvas.FIRE))});
    }

    @Test(timeout = 180000)
    public void startsCountsTheTrialPlayAndReachesTheMainMenu() throws Exception {
        Thread host = new Thread() {
            public void run() {
                org.microemu.app.Headless.main(new String[] {"--usesystemclassloader", "DCSunny", "--propertiesjad", "example.jad"});
            }
        };
        host.setDaemon(true);
        host.start();
        // the framework splash, then the sound question
        assertEquals(5, nodeAfter(60000, 5));
        fire();
        // the game's own splash while its resources load, then the trial notice
        assertEquals(31, nodeAfter(60000, 31));
        assertEquals(1, Platform.loadRecord("pc")[0]);
        fire();
        assertEquals(0, nodeAfter(60000, 0));
    }
}
