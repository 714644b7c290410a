import javax.microedition.lcdui.Graphics;

/**
 * The MIDlet the host starts.
 */
public final class DCSunny extends GameMidlet {
    public DCSunny() {
    }

    public void paint(Graphics g) {
    }

    public void tick(int dt) {
    }

    public void handleEvent(int event, int param) {
    }

    public void changeState(int state) {
    }

    final void setProfile(int index) {
    }

    static void paintFrame(Graphics g, int progress) {
    }
}
