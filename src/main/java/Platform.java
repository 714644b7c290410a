/*
 * Canvas callbacks run on the UI thread and only append (event, type) int pairs to a locked
 * buffer; beginFrame later hands that batch to GameMidlet.handleEvent, and flushFrame paints the
 * game and the soft-key labels into an off-screen image that the canvas copies on repaint.
 * setMidlet must come first, since nearly every method reads the canvas or the MIDlet, and
 * initialize must run before any text lookup because it loads the language list and the first text
 * table. Soft-key commands, in-memory record copies, audio players and the volume are shared
 * static state used by the input, storage and sound methods.
 */
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.InputStream;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;
import javax.microedition.rms.RecordStore;

/**
 * The device layer: the full-screen canvas and its frame, keys, pointer and
 * soft keys, the record store, resources and texts by id, the MIDlet's
 * properties, languages and sound.
 *
 * A resource with packed id bank << 16 | index is the file /r/bank/index;
 * texts are read from /lang/CODE.txt, the languages from /lang/languages.txt.
 * Events reach GameMidlet.handleEvent(event, type): type 0 key pressed,
 * 1 released, 2 repeated, 3 soft-key command (event = command id),
 * 4/5/6 pointer pressed/released/dragged (event = x << 16 | y).
 */
public final class Platform {
    private static GameMidlet midlet;
    private static Canvas canvas;
    private static Image frame;
    private static TrialManager trialManager;
    /**
     * Holds pairs, so 64 ints buffer 32 events; since both the length and eventCount stay even,
     * the check in queueEvent always leaves room for a whole pair, and events arriving while the
     * buffer is full are dropped.
     */
    private static int[] events = new int[64];
    private static int eventCount;
    /**
     * Sounds start only while this is nonzero; setRunState(1) also puts the canvas on screen.
     */
    private static int runState;
    private static Hashtable texts = new Hashtable();
    private static String[][] languages;
    private static int languageIndex;
    private static Hashtable commands = new Hashtable();
    private static Hashtable records = new Hashtable();
    /**
     * -1 means that soft key has no command; its label is then not drawn and its key acts as a
     * plain key.
     */
    private static int leftCommand = -1;
    private static int rightCommand = -1;
    private static Font barFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL);
    private static Hashtable sounds = new Hashtable();
    private static Player music;
    // the loop count loadMusic was given, which startMusic plays
    private static int musicLoops;
    private static Player sound;
    private static int volume;

    static void setMidlet(GameMidlet m) {
        midlet = m;
        canvas = new Canvas() {
            protected void paint(Graphics g) {
                if (frame != null) {
                    g.drawImage(frame, 0, 0, Graphics.TOP | Graphics.LEFT);
                }
            }

            protected void keyPressed(int keyCode) {
                int side = softKey(keyCode);
                // A soft key whose side holds a command becomes event type 3 carrying the command
                // id; its release still arrives as an ordinary type 1 key event with the raw key
                // code.
                int command = side == 0 ? leftCommand : side == 1 ? rightCommand : -1;
                if (command >= 0) {
                    queueEvent(command, 3);
                } else {
                    queueEvent(keyCode, 0);
                }
            }

            protected void keyReleased(int keyCode) {
                queueEvent(keyCode, 1);
            }

            protected void keyRepeated(int keyCode) {
                queueEvent(keyCode, 2);
            }

            protected void pointerPressed(int x, int y) {
                // A press in the bottom bar picks the side by half-width: on a 240-pixel canvas, x
                // 100 is below 120 and takes the left command. When that side is empty, the press
                // is sent as a pointer event, packed so that x 100, y 300 gives 100 * 65536 + 300
                // = 6553900.
                int command = x < getWidth() >> 1 ? leftCommand : rightCommand;
                if (y >= getHeight() - getBarHeight() && command >= 0) {
                    queueEvent(command, 3);
                } else {
                    queueEvent(x << 16 | y, 4);
                }
            }

            protected void pointerReleased(int x, int y) {
                queueEvent(x << 16 | y, 5);
            }

            protected void pointerDragged(int x, int y) {
                queueEvent(x << 16 | y, 6);
            }
        };
        canvas.setFullScreenMode(true);
    }

    private static void queueEvent(int event, int type) {
        synchronized (events) {
            if (eventCount < events.length) {
                events[eventCount++] = event;
                events[eventCount++] = type;
            }
        }
    }

    static void initialize() {
        languages = readLines("/lang/languages.txt");
        setLanguageIndex(languageIndex);
    }

    static void setVisible(boolean visible) {
        Display.getDisplay(midlet).setCurrent(visible ? canvas : null);
    }

    // Hands the events buffered since the last frame to the game.
    static void beginFrame() {
        // The batch is copied and the count reset under the lock, then dispatched outside it, so
        // callbacks can keep queueing while the game handles events; anything queued during
        // dispatch waits for the next beginFrame.
        int[] pending;
        synchronized (events) {
            pending = new int[eventCount];
            System.arraycopy(events, 0, pending, 0, eventCount);
            eventCount = 0;
        }
        for (int i = 0; i < pending.length; i += 2) {
            midlet.handleEvent(pending[i], pending[i + 1]);
        }
    }

    // Paints the game and the soft-key bar into the frame, then shows it.
    static void flushFrame() {
        // The frame image is rebuilt whenever the canvas size no longer matches it, so the game
        // always paints at the current screen size.
        if (frame == null || frame.getWidth() != getWidth() || frame.getHeight() != getHeight()) {
            frame = Image.createImage(getWidth(), getHeight());
        }
        Graphics g = frame.getGraphics();
        midlet.paint(g);
        midlet.paintOverlay(g);
        // The clip is reset because the game's painting may leave a smaller one, which would cut
        // off the bar labels.
        g.setClip(0, 0, getWidth(), getHeight());
        g.setFont(barFont);
        g.setColor(0xFFFFFF);
        // Labels sit 2 pixels above the bottom edge; getBarHeight adds 4 to the font height to
        // cover that margin on both sides.
        int y = getHeight() - 2;
        if (leftCommand >= 0) {
            g.drawString(commandLabel(leftCommand), 2, y, Graphics.BOTTOM | Graphics.LEFT);
        }
        if (rightCommand >= 0) {
            g.drawString(commandLabel(rightCommand), getWidth() - 2, y, Graphics.BOTTOM | Graphics.RIGHT);
        }
        canvas.repaint();
    }

    static void setRunState(int state) {
        runState = state;
        if (state == 1) {
            setVisible(true);
        }
    }

    static int getWidth() {
        return canvas.getWidth();
    }

    static int getHeight() {
        return canvas.getHeight();
    }

    static int getBarHeight() {
        return barFont.getHeight() + 4;
    }

    // Digits, '*' and '#' as they are; arrows and fire as 50, 56, 52, 54, 53.
    static int mapKey(int keyCode) {
        // Codes 48 to 57 are '0' to '9', 42 is '*' and 35 is '#'; game actions are mapped onto the
        // keypad digits 2, 8, 4, 6 and 5 so handlers can test one set of codes.
        if (keyCode >= 48 && keyCode <= 57 || keyCode == 42 || keyCode == 35) {
            return keyCode;
        }
        try {
            switch (canvas.getGameAction(keyCode)) {
                case Canvas.UP:
                    return 50;
                case Canvas.DOWN:
                    return 56;
                case Canvas.LEFT:
                    return 52;
                case Canvas.RIGHT:
                    return 54;
                case Canvas.FIRE:
                    return 53;
                default:
                    break;
            }
        } catch (IllegalArgumentException e) {
        }
        return keyCode;
    }

    // A command's type: 0 positive (left soft key), 1 negative (right soft key).
    static int getCommandType(int command) {
        int[] c = (int[]) commands.get(new Integer(command));
        // Without a defineCommand entry, ids 5, 6 and 9 count as negative and every other id as
        // positive.
        return c != null ? c[1] : command == 5 || command == 6 || command == 9 ? 1 : 0;
    }

    // 0 for the left soft key, 1 for the right one, -1 for other keys.
    static int softKey(int keyCode) {
        return keyCode == -6 ? 0 : keyCode == -7 ? 1 : -1;
    }

    static void clearCommands() {
        leftCommand = -1;
        rightCommand = -1;
    }

    // A command goes on the side its type asks for, or on the other one if that is taken.
    static void addCommand(int id, int priority) {
        // Positive goes left if left is free, else right; negative goes right if right is free,
        // else left. With two positive commands the first takes left and the second right, and a
        // third positive one replaces the right.
        if (getCommandType(id) == 0 ? leftCommand < 0 : rightCommand >= 0) {
            leftCommand = id;
        } else {
            rightCommand = id;
        }
    }

    static void defineCommand(int id, int textId, int type) {
        // An entry overrides both the label rule in commandLabel and the type rule in
        // getCommandType.
        commands.put(new Integer(id), new int[] {textId, type});
    }

    // Labels are text 100 + id unless defineCommand gave one.
    static String commandLabel(int id) {
        int[] c = (int[]) commands.get(new Integer(id));
        // Command 3 with no definition is labelled with text 103; a missing text gives an empty
        // label.
        String label = getText(c != null ? c[0] : 100 + id);
        return label != null ? label : "";
    }

    static byte[] loadRecord(String name) {
        // The memory copy wins over the store, so a mode-0 save is what later loads see; only
        // record 1 of each store is used.
        byte[] kept = (byte[]) records.get(name);
        if (kept != null) {
            return kept;
        }
        try {
            RecordStore store = RecordStore.openRecordStore(name, false);
            // Opening without create throws when the store does not exist, which ends in the catch
            // and returns null.
            byte[] data = store.getNumRecords() > 0 ? store.getRecord(1) : null;
            store.closeRecordStore();
            return data;
        } catch (Exception e) {
            return null;
        }
    }

    // Mode 0 keeps the data in memory only (null drops that copy); mode 1 also
    // writes the record store (null deletes the record).
    static void saveRecord(String name, byte[] data, int mode) {
        // Memory is updated before the store, so the new data is what loadRecord returns even when
        // the store write fails.
        if (data == null) {
            records.remove(name);
        } else {
            records.put(name, data);
        }
        if (mode == 0) {
            return;
        }
        try {
            if (data == null) {
                // Deleting a store that does not exist throws, which the outer catch absorbs.
                RecordStore.deleteRecordStore(name);
                return;
            }
            RecordStore store = RecordStore.openRecordStore(name, true);
            try {
                // A store with no records takes the data as its first record, which in a new store
                // has id 1, matching getRecord(1) in loadRecord; later saves overwrite that
                // record.
                if (store.getNumRecords() == 0) {
                    store.addRecord(data, 0, data.length);
                } else {
                    store.setRecord(1, data, 0, data.length);
                }
            } finally {
                store.closeRecordStore();
            }
        } catch (Exception e) {
        }
    }

    private static InputStream open(int id) {
        // The unsigned shift keeps the bank non-negative: id 0x00020005 opens /r/2/5, and -1 opens
        // nothing.
        return id == -1 ? null : Platform.class.getResourceAsStream("/r/" + (id >>> 16) + "/" + (id & 0xFFFF));
    }

    static Image getImage(int id) {
        InputStream in = open(id);
        try {
            return in == null ? null : Image.createImage(in);
        } catch (Exception e) {
            return null;
        } finally {
            try {
                if (in != null) {
                    in.close();
                }
            } catch (Exception e) {
            }
        }
    }

    static byte[] loadBytes(int id) {
        try {
            InputStream in = open(id);
            if (in == null) {
                return null;
            }
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[1024];
            int n;
            // read returns -1 at end of stream, which ends the loop.
            while ((n = in.read(buffer)) > 0) {
                out.write(buffer, 0, n);
            }
            in.close();
            return out.toByteArray();
        } catch (Exception e) {
            return null;
        }
    }

    static DataInputStream openStream(int id) {
        InputStream in = open(id);
        // The caller gets the open stream and must close it.
        return in == null ? null : new DataInputStream(in);
    }

    // A framework text (menus, system screens) by id; -1 or an unknown id gives null.
    static String getText(int id) {
        // Ids are those setLanguageIndex parsed from the current language file; changing language
        // replaces the whole table.
        return id == -1 ? null : (String) texts.get(new Integer(id));
    }

    // A game string by packed id (bank 2).
    static String loadString(int id) {
        return getText(id);
    }

    // Replaces %U1, %U2, ... (or a bare %U for the first) with the values.
    static String formatString(String text, String[] values) {
        StringBuffer out = new StringBuffer();
        int i = 0;
        int at;
        // With values {"a", "b"}, "Hi %U2 and %U" becomes "Hi b and a"; only one digit is read, so
        // %U10 is value 1 followed by "0", and a number beyond the array gives an empty string.
        while ((at = text.indexOf("%U", i)) >= 0) {
            out.append(text.substring(i, at));
            i = at + 2;
            int n = 0;
            if (i < text.length() && text.charAt(i) >= '1' && text.charAt(i) <= '9') {
                n = text.charAt(i++) - '1';
            }
            out.append(n < values.length ? values[n] : "");
        }
        return out.append(text.substring(i)).toString();
    }

    // Line breaks closing a text block.
    static String getSuffix(int lines) {
        StringBuffer out = new StringBuffer();
        while (lines-- > 0) {
            // Appends a backslash and the letter n, two characters per line, not a newline
            // character.
            out.append("\\n");
        }
        return out.toString();
    }

    static String getVendor() {
        String name = midlet.getAppProperty("MIDlet-Vendor");
        return name != null ? name : "";
    }

    // MIDlet attribute DC-id; see the README for the ids.
    static String getProperty(int id) {
        // Id 3 reads attribute DC-3; an empty value is treated like a missing one and gives null.
        String value = midlet.getAppProperty("DC-" + id);
        return value != null && value.length() > 0 ? value : null;
    }

    // The languages the resources hold: {label, code}.
    static String[][] getLanguages() {
        return languages;
    }

    static int getLanguageIndex() {
        return languageIndex;
    }

    static void setLanguageIndex(int index) {
        // An index outside the list falls back to language 0, so languages must already be loaded.
        languageIndex = index < 0 || index >= languages.length ? 0 : index;
        texts = new Hashtable();
        String[][] lines = readLines("/lang/" + languages[languageIndex][1] + ".txt");
        for (int i = 0; i < lines.length; i++) {
            String key = lines[i][1];
            int colon = key.indexOf(':');
            // Key "2:7" becomes 2 << 16 | 7 = 131079, the packed form loadString uses for bank 2;
            // key "15" stays 15. A key that is not a number throws out of this method.
            int id = colon < 0 ? Integer.parseInt(key) : Integer.parseInt(key.substring(0, colon)) << 16 | Integer.parseInt(key.substring(colon + 1));
            texts.put(new Integer(id), lines[i][0]);
        }
    }

    // Shows the texts of the language with this code.
    static void selectLanguage(String code) {
        for (int i = 0; i < languages.length; i++) {
            if (languages[i][1].equals(code)) {
                // The loop does not stop at a match, so the last matching code wins; an unknown
                // code leaves the language unchanged.
                setLanguageIndex(i);
            }
        }
    }

    // Lines "key=text" of a UTF-8 resource as {text, key}; '#' starts a comment.
    private static String[][] readLines(String name) {
        String all = "";
        try {
            InputStream in = Platform.class.getResourceAsStream(name);
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            int c;
            // A missing resource fails here and is caught, leaving the text empty so the result is
            // an empty array.
            while ((c = in.read()) != -1) {
                out.write(c);
            }
            in.close();
            all = new String(out.toByteArray(), "UTF-8");
        } catch (Exception e) {
        }
        Vector lines = new Vector();
        int start = 0;
        while (start < all.length()) {
            int end = all.indexOf('\n', start);
            if (end < 0) {
                end = all.length();
            }
            // Trimming also drops the carriage return of CRLF lines; a line needs a non-empty key
            // before its first '=', and rows come back as {text, key}, so languages.txt lines read
            // CODE=label.
            String line = all.substring(start, end).trim();
            int eq = line.indexOf('=');
            if (line.length() > 0 && line.charAt(0) != '#' && eq > 0) {
                lines.addElement(new String[] {line.substring(eq + 1), line.substring(0, eq).trim()});
            }
            start = end + 1;
        }
        String[][] result = new String[lines.size()][];
        lines.copyInto(result);
        return result;
    }

    private static Player createPlayer(int id) {
        try {
            InputStream in = open(id);
            if (in == null) {
                return null;
            }
            // Every sound is opened as WAV and realized now so that starting it later is quicker;
            // the 0 to 5 volume scales to a 0 to 100 level.
            Player player = Manager.createPlayer(in, "audio/x-wav");
            player.realize();
            VolumeControl control = (VolumeControl) player.getControl("VolumeControl");
            if (control != null) {
                control.setLevel(volume * 20);
            }
            return player;
        } catch (Throwable e) {
            return null;
        }
    }

    private static void start(Player player, int loops) {
        try {
            // With the volume at 0 or the run state 0, nothing plays and no error is reported.
            if (player != null && volume != 0 && runState != 0) {
                player.setLoopCount(loops);
                player.start();
            }
        } catch (Throwable e) {
        }
    }

    private static void close(Player player) {
        try {
            if (player != null) {
                player.close();
            }
        } catch (Throwable e) {
        }
    }

    // Plays a sound effect once.
    static void playSound(int id) {
        playSound(id, 1);
    }

    static void stopSound() {
        close(sound);
        sound = null;
    }

    static void loadMusic(int id, int loops) {
        stopMusic();
        // The previous music is closed first, so only one music player exists at a time.
        music = createPlayer(id);
        musicLoops = loops;
        if (music != null) {
            try {
                music.setLoopCount(loops);
            } catch (Throwable e) {
            }
        }
    }

    static void startMusic() {
        start(music, musicLoops);
    }

    static void stopMusic() {
        close(music);
        music = null;
    }

    static void pauseAudio() {
        try {
            if (music != null) {
                // Stopping instead of closing keeps the player, so startMusic can start it again.
                music.stop();
            }
        } catch (Throwable e) {
        }
    }

    // Preloads a sound so that it starts without delay.
    static void preloadSound(int id) {
        // One player is kept per id; playSound takes it out of the table, so each preload serves a
        // single play and later plays create a fresh player.
        if (id != -1 && sounds.get(new Integer(id)) == null) {
            Player player = createPlayer(id);
            if (player != null) {
                sounds.put(new Integer(id), player);
            }
        }
    }

    // Plays a sound effect the given number of times.
    static void playSound(int id, int loops) {
        if (id == -1) {
            return;
        }
        // Only one effect plays at a time: starting one closes the previous player, including one
        // that was preloaded.
        stopSound();
        Player player = (Player) sounds.remove(new Integer(id));
        sound = player != null ? player : createPlayer(id);
        start(sound, loops);
    }

    // The sound volume: 0 off, up to 5 loudest.
    static int getVolume() {
        return volume;
    }

    static void setVolume(int volume) {
        // Players already created keep their level; only those created afterwards use the new
        // value.
        Platform.volume = volume;
    }

    static void setMusicVolume(int volume) {
        // Only the current music is adjusted; volume 0 closes it, so loadMusic is needed before it
        // can play again.
        VolumeControl control = music == null ? null : (VolumeControl) music.getControl("VolumeControl");
        if (control != null) {
            control.setLevel(volume * 20);
        }
        if (volume == 0) {
            stopMusic();
        }
    }

    static TrialManager getTrialManager() {
        // Created on first request and shared afterwards.
        if (trialManager == null) {
            trialManager = new TrialManager();
        }
        return trialManager;
    }

    static void beginTransition() {
    }

    static void endTransition() {
    }

    static void handleTrialCancel() {
    }

    static void finishTrialScreen() {
    }

    static void resumeAfterAd() {
    }

    static void updateLoadingState() {
    }

    static void releaseMemory() {
        // Only asks the VM to collect garbage; nothing here is freed explicitly.
        System.gc();
    }
}
