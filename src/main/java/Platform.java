import java.io.DataInputStream;

import javax.microedition.lcdui.Image;

/**
 * The device layer: screen, frame, keys and soft keys, record store,
 * resources and texts, application properties, languages and sound.
 */
public final class Platform {
    private static GameMidlet midlet;
    private static TrialManager trialManager;

    static void setMidlet(GameMidlet m) { midlet = m; }
    static void initialize() {}
    static void setVisible(boolean visible) {}
    static void beginFrame() {}
    static void flushFrame() {}
    static void setRunState(int state) {}
    static int getWidth() { return 240; }
    static int getHeight() { return 320; }
    static int getBarHeight() { return 0; }
    static int getLevelIndex() { return 2; }
    static int mapKey(int keyCode) { return keyCode; }
    static int getGameAction(int keyCode) { return keyCode; }
    static int getKeyAction(int command) { return command; }
    static void clearCommands() {}
    static void addCommand(int id, int type) {}
    static void defineCommand(int id, int textId, int type) {}
    static byte[] loadRecord(String name) { return null; }
    static void saveRecord(String name, byte[] data, int mode) {}
    static Image getImage(int id) { return null; }
    static byte[] loadBytes(int id) { return null; }
    static DataInputStream openStream(int id) { return null; }
    static String getText(int id) { return null; }
    static String loadString(int id) { return null; }
    static String formatString(String text, String[] values) { return text; }
    static String getSuffix(int kind) { return ""; }
    static String getDefaultName() { return ""; }
    static String getProperty(int id) { return null; }
    static Object getResource(int id) { return null; }
    static String[][] getLevels() { return new String[][] {{"English", "en"}}; }
    static int getProfileIndex() { return 0; }
    static void launchLevel(String name) {}
    static void playSound(int id) {}
    static void stopSound() {}
    static void loadMusic(int id, int loops) {}
    static void startMusic() {}
    static void stopMusic() {}
    static void pauseAudio() {}
    static void unsetFlag(int id) {}
    static void setFlag(int id, int loops) {}
    static int getOption() { return 0; }
    static void setOptionA(int volume) {}
    static void setOptionB(int volume) {}
    static TrialManager getTrialManager() {
        if (trialManager == null) {
            trialManager = new TrialManager();
        }
        return trialManager;
    }
    static void beginTransition() {}
    static void endTransition() {}
    static void handleTrialCancel() {}
    static void finishTrialScreen() {}
    static void resumeAfterAd() {}
    static void updateLoadingState() {}
    static void releaseMemory() {}
}
