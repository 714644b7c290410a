/*
 * Drives the game's front-end screens, each chosen by an integer state that the caller passes in:
 * a splash, a link-page browser, trial-panel screens, the game itself and the option menus. The
 * caller's frame loop calls handleKey to advance the current state, paintScreen or paintMenu to
 * draw it, and handleInput for each key event. changeScreen runs on every switch and picks the
 * music, the background and any restored menu selection. Link pages live in static AdLoader fields
 * that handleKey, handleInput and paintScreen all read and write, and the trial forms are reached
 * through the TrialManager held in panel. Settings persist as a four-byte "settings" record that
 * saveSettings writes and the constructor reads back, while getCounter, loadResources and
 * loadLevelData fill caches and build menus in numbered steps.
 */
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class MenuScreens {
    /**
     * Receives the language chosen at start-up or from the menus.
     */
    private DCSunny owner;
    private Image splashImage;
    /**
     * Milliseconds the splash has been shown; handleKey ends state 26 once this reaches 3000.
     */
    private int holdTime;
    /**
     * Set by a confirm key on the splash; states 26 and 27 both read it, but only state 26 clears
     * it.
     */
    private boolean exitRequested;
    private Form screen;
    private boolean pendingClear;
    /**
     * True when the last link-browser exit came from a URL that opened; changeScreen then leaves
     * the music alone for switches into or out of state 30.
     */
    private boolean pausedByMenu;
    private boolean soundEnabled;
    /**
     * Holds the previous state, written by changeScreen just before its music check reads it.
     */
    private int lastKey;
    /**
     * -1 means no language has been chosen yet, which is what enables command 43.
     */
    private int languageIndex = -1;
    /**
     * Key codes compared, oldest first, with the last seven keys pressed on state 0.
     */
    private static final int[] unlockSequence = {55, 52, 50, 56, 54, 57, 51};
    /**
     * Ring buffer of recent keys on state 0, created on first use; keyHistoryPos counts every key
     * and picks the slot to overwrite.
     */
    private int[] keyHistory;
    private int keyHistoryPos;
    private Form popup;
    /**
     * Milliseconds left before handleKey releases popup.
     */
    private int popupTimer;
    private boolean extraEnabled;
    private boolean hasOptionA;
    /**
     * Static so that getLabel and addImageItem can read the panel mode; it is refreshed whenever
     * the trial panel reports a result.
     */
    private static boolean modeFlag = false;
    private TrialManager panel;
    private boolean active;
    private boolean menuEnabled;
    /**
     * Set by setSkipNextKey so that the next handleKey call returns 0 and does nothing else.
     */
    private boolean skipNextKey;
    /**
     * Command font handed to menus 5 and 6; stays null if creating it throws.
     */
    private BitmapFont infoDialog;
    /**
     * One tile of identical ARGB pixels that fillFade stamps across the screen; its size is fixed
     * on first use from the screen size.
     */
    private int[] fadeBuffer;
    private int fadeTileW;
    private int fadeTileH;
    /**
     * Menu selection remembered by actions 3 to 5 and restored when changeScreen goes from state
     * 34 back to state 0.
     */
    private int savedIndex;
    /**
     * Shared millisecond counter that advances Globals.frameCounter roughly every 40 ms.
     */
    private static int frameTicks;
    /**
     * Cleared on entering state 6 and set again on leaving it; paintOverlay draws the HUD panel
     * when true and the owner's loading bar when false.
     */
    private boolean useDefaultBackground = true;

    public MenuScreens(DCSunny owner) {
        this.owner = owner;
        // Property 5 lets menu 0 show item 1 or item 8; property 23 enables item 11 and the
        // vendor-formatted text 47.
        this.hasOptionA = Platform.getProperty(5) != null;
        this.extraEnabled = Platform.getProperty(23) != null;
        this.panel = Platform.getTrialManager();
        // Ends up equal to panel.enabled, the same mode-4 test that handleKey later applies to
        // processEvent's result.
        modeFlag = (this.panel.enabled ? 4 : 2) == 4;
        this.menuEnabled = this.panel.handleCommand(2);

        try {
            // Font.getFont(32, 0, 8) asks MIDP for a monospace, plain, small font; an IOException
            // leaves infoDialog null.
            this.infoDialog = new BitmapFont(null, null, Font.getFont(32, 0, 8), 0, -1);
        } catch (IOException e) {
        }

        // The language starts as the platform's own choice when property 7 is set, as index 0 when
        // only one language exists, and otherwise stays -1 so that the picker command is offered.
        if (Platform.getProperty(7) != null) {
            this.languageIndex = Platform.getLanguageIndex();
        } else if (Platform.getLanguages().length == 1) {
            this.languageIndex = 0;
        }

        byte[] record;
        // A saved record overrides that choice: byte 0 is the language, byte 1 the volume applied
        // to both sound and music, and byte 3 the sound flag; byte 2 is not read.
        if ((record = Platform.loadRecord("settings")) != null) {
            this.languageIndex = record[0];
            this.owner.setLanguage(this.languageIndex);
            byte option;
            Platform.setVolume(option = record[1]);
            Platform.setMusicVolume(option);
            this.soundEnabled = record[3] == 1;
        }

        // The engine is initialised before the mode and debug flags are copied into Globals.
        GameEngine.init();
        Globals.modeFlag = modeFlag;
        Globals.debugFlag = false;
    }

    /**
     * Arms a one-shot check, so the next handleKey call in state 34 returns 7 at once if the
     * engine has an exit key; it also resets the current music to 0.
     */
    public final void clearPending() {
        this.pendingClear = true;
        GameEngine.currentMusic = 0;
    }

    /**
     * Advances the current state by elapsed milliseconds and reports the result: 0 for a skipped
     * call, 7 or 9 from the game state, -2 or -3 when a splash, link or trial screen finishes, and
     * -1 otherwise. After the switch it also steps the shared frame counter and the popup timer.
     */
    public final int handleKey(int state, int elapsed) {
        // skipFrame is set for every state except state 34 when the engine offers an exit key, and
        // set again whenever the screen is not active.
        if (!GameEngine.hasExitKey() || state != 34) {
            GameMidlet.skipFrame = true;
        }

        if (!this.active) {
            GameMidlet.skipFrame = true;
        }

        // This runs before pendingClear is checked, so a skipped call leaves a pending clear for
        // the next call.
        if (this.skipNextKey) {
            this.skipNextKey = false;
            return 0;
        }

        if (this.pendingClear) {
            this.pendingClear = false;
            if (state == 34 && GameEngine.hasExitKey()) {
                return 7;
            }
        }

        switch (state) {
            // On the splash, time accumulates until 3000 ms or a confirm; for example, with 40 ms
            // frames, 75 calls raise holdTime to 3000 and the 76th call returns -2.
            case 26:
                if (!this.exitRequested && this.holdTime < 3000) {
                    this.holdTime += elapsed;
                    break;
                }
                this.exitRequested = false;
                return -2;
            case 27: {
                // Engine status 2 or a pending exit request ends this state with -2.
                int status = GameEngine.update(elapsed);
                if (!this.exitRequested && status != 2) {
                    break;
                }
                return -2;
            }
            // Link-browser states: an outcome of 0 keeps browsing, 1 means a URL was opened and 2
            // means the browser closed.
            case 28:
            case 29:
            case 30:
            case 35:
            case 38: {
                GameMidlet.skipFrame = true;
                int result = 0;
                AdLoader.tick += elapsed;
                int outcome;
                // With no links the browser closes at once.
                if (AdLoader.links.length == 0) {
                    outcome = 2;
                } else {
                    // selectedIndex picks the page: a non-negative value indexes menuItem, -1
                    // picks the back page and -2 the exit page.
                    Form target = null;
                    if (AdLoader.selectedIndex >= 0) {
                        target = AdLoader.menuItem[AdLoader.selectedIndex];
                    } else if (AdLoader.selectedIndex == -1) {
                        target = AdLoader.backItem;
                    } else if (AdLoader.selectedIndex == -2) {
                        target = AdLoader.exitItem;
                    }

                    // A command is polled only once the selected page is the one showing;
                    // otherwise the pages are swapped and polling waits for the next call.
                    if (AdLoader.currentItem != null && AdLoader.currentItem == target) {
                        int[] command;
                        if ((command = AdLoader.currentItem.pollCommand(elapsed)) != null) {
                            // itemX is negative while the back or exit page shows: from the exit
                            // page the browser returns to the content page saved in itemY, and
                            // from the back page it closes with result 2.
                            if (AdLoader.itemX < 0) {
                                if (AdLoader.itemX == -2) {
                                    AdLoader.selectedIndex = AdLoader.itemY;
                                } else {
                                    result = 2;
                                }
                            } else if (command[1] == AdLoader.rowHeight) {
                                // The "nolink" marker means there is nothing to open, so the page
                                // index is saved in itemY and the exit page is shown instead.
                                if ((AdLoader.linkUrl = AdLoader.links[AdLoader.itemX]).equals("nolink")) {
                                    AdLoader.itemY = AdLoader.itemX;
                                    AdLoader.selectedIndex = -2;
                                } else {
                                    // A failed launch shows the back page instead of closing the
                                    // browser.
                                    boolean opened = GameMidlet.launchUrl(AdLoader.linkUrl);
                                    if (opened) {
                                        result = 1;
                                    } else {
                                        AdLoader.selectedIndex = -1;
                                    }
                                }
                            } else {
                                result = 2;
                            }
                        }
                    } else {
                        // switch the displayed page to the newly selected one
                        AdLoader.itemX = AdLoader.selectedIndex;
                        AdLoader.currentItem = target;
                        target.activate();
                    }

                    // Any final result resets both indexes to 0, resumes the platform and drops
                    // every page and arrow image, so paint and input find no current page until
                    // the pages are built again.
                    if (result != 0) {
                        AdLoader.itemX = 0;
                        AdLoader.selectedIndex = 0;
                        Platform.resumeAfterAd();
                        AdLoader.currentItem = null;
                        AdLoader.menuItem = null;
                        AdLoader.backItem = null;
                        AdLoader.exitItem = null;
                        AdLoader.arrowL = null;
                        AdLoader.arrowR = null;
                    }
                    outcome = result;
                }

                if (outcome != 0) {
                    // Only outcome 1 marks the exit as a URL launch, which changeScreen checks.
                    this.pausedByMenu = outcome == 1;
                    return -3;
                }
                break;
            }
            case 31:
            case 32:
            case 33:
            case 36:
            case 37: {
                int mode;
                // A non-zero panel result updates modeFlag (true for mode 4) and leaves the state,
                // returning -3 from state 33 and -2 from the others.
                if ((mode = this.panel.processEvent(elapsed)) != 0) {
                    modeFlag = mode == 4;
                    if (state == 33) {
                        return -3;
                    }
                    return -2;
                }
                break;
            }
            case 34: {
                int status;
                // In the game state, engine status 1 maps to 7 and status 2 maps to 9.
                if ((status = GameEngine.update(elapsed)) == 1) {
                    return 7;
                }
                if (status == 2) {
                    return 9;
                }
                break;
            }
            default:
                break;
        }

        // Outside state 6 the shared counter advances once more than 40 ms have built up; for
        // example, 25 ms frames give 25 then 50, which resets the ticks to 0 and bumps the
        // counter, so the extra 10 ms are dropped. The counter wraps to 0 once it passes the width
        // of sprite 35.
        if (state != 6) {
            if ((frameTicks += elapsed) > 40) {
                frameTicks = 0;
                Globals.frameCounter++;
            }

            if (Globals.frameCounter > ScreenGraphics.getSpriteWidth(35)) {
                Globals.frameCounter = 0;
            }
        }

        // A popup from the key sequence is released on the call that takes its timer to zero or
        // below.
        if (this.popupTimer > 0) {
            this.popupTimer -= elapsed;
            if (this.popupTimer <= 0 && this.popup != null) {
                this.popup.release();
                this.popup = null;
            }
        }

        return -1;
    }

    /**
     * Draws the states that are not menus; states 39 to 42 are filled black, and states with no
     * case draw nothing.
     */
    public final void paintScreen(int state, Graphics graphics) {
        switch (state) {
            case 26:
                graphics.setColor(16777215);
                graphics.fillRect(0, 0, Platform.getWidth(), Platform.getHeight());
                // Anchor 3 combines HCENTER and VCENTER, so the splash is centred on a white
                // screen.
                graphics.drawImage(this.splashImage, Platform.getWidth() >> 1, Platform.getHeight() >> 1, 3);
                return;
            case 27:
                GameEngine.render(graphics);
                return;
            case 28:
            case 29:
            case 30:
            case 35:
            case 38:
                paintBackground(graphics, state);
                // While the back page (-1) or exit page (-2) shows, only that page is drawn, at
                // the origin.
                if (AdLoader.itemX < 0) {
                    if (AdLoader.itemX == -1) {
                        AdLoader.backItem.paintAt(graphics, 0, 0);
                    }

                    if (AdLoader.itemX == -2) {
                        AdLoader.exitItem.paintAt(graphics, 0, 0);
                    }
                    return;
                }

                if (AdLoader.currentItem != null) {
                    int offsetX = 0;
                    // With more than one link, the page shifts right by the right arrow's width
                    // plus 5 pixels to leave room for the left arrow.
                    if (AdLoader.linkCount > 1) {
                        offsetX = AdLoader.arrowR.getWidth() + 5;
                    }

                    AdLoader.currentItem.paintAt(graphics, offsetX, 0);
                    if (AdLoader.itemX > -1 && AdLoader.linkCount > 1) {
                        // The arrows bob outward by 0 to 4 pixels, one step per 120 ms of
                        // AdLoader.tick; anchors 6 and 10 pair VCENTER with LEFT and RIGHT.
                        int shift = AdLoader.tick / 120 % 5;
                        graphics.drawImage(AdLoader.arrowL, 5 - shift, Platform.getHeight() / 2, 6);
                        graphics.drawImage(AdLoader.arrowR, Platform.getWidth() - 5 + shift, Platform.getHeight() / 2, 10);
                    }
                }
                return;
            case 31:
            case 32:
            case 33:
            case 36:
            case 37:
                paintBackground(graphics, state);
                TrialManager trial = this.panel;
                // The trial form is drawn only while the panel is enabled and the app has not been
                // destroyed.
                if (trial.enabled && !trial.appDestroyed) {
                    if (trial.currentForm != null) {
                        trial.currentForm.paintAt(graphics, 0, 0);
                    }
                }
                return;
            case 34:
                GameEngine.render(graphics);
                return;
            case 39:
            case 40:
            case 41:
            case 42:
                graphics.setColor(0);
                graphics.fillRect(0, 0, Platform.getWidth(), Platform.getHeight());
                break;
            default:
                break;
        }
    }

    /**
     * Runs on every state switch with the state being left, the state being entered and the new
     * form; it sets activity, restores menu selections, saves settings after state 3 and chooses
     * the music.
     */
    public final void changeScreen(int previous, int next, Form form) {
        if (next == 6) {
            this.useDefaultBackground = false;
        } else if (previous == 6) {
            this.useDefaultBackground = true;
        }

        switch (next) {
            case 0:
                this.active = false;
                // Returning to state 0 from state 30 selects entry 8; returning from the game
                // state 34 restores the entry remembered by onMenuAction.
                if (previous == 30) {
                    form.setSelection(8);
                    break;
                }
                if (previous == 34) {
                    form.setSelection(this.savedIndex);
                }
                break;
            case 3:
            case 8:
                this.active = false;
                GameEngine.playSound(0);
                break;
            case 34:
                this.active = true;
                // Coming from state 8, the engine runs action 10 before its state is cleared.
                if (previous == 8) {
                    GameEngine.runAction(10);
                }
                GameEngine.clearAll();
                break;
            case 42:
                GameMidlet.instance.stopped = true;
                break;
            default:
                break;
        }

        // Leaving state 3 stores the current language, volume and sound flag.
        if (previous == 3) {
            this.saveSettings();
        }

        this.lastKey = previous;
        // Because lastKey now equals previous, music is left alone on the 8-to-34 switch, and when
        // the last link exit opened a URL and either side of the switch is state 30; every other
        // switch picks music.
        if ((!this.pausedByMenu || previous != 30) && (previous != 8 || next != 34)
                && (!this.pausedByMenu || next != 30 && this.lastKey != 30)) {
            // Menu states get engine music 3, while state 34 and every unlisted state get 0, which
            // also begins a platform transition.
            int engineState = 0;
            switch (next) {
                case 0:
                case 1:
                case 2:
                case 13:
                case 14:
                case 15:
                case 16:
                case 17:
                case 18:
                case 19:
                case 20:
                case 21:
                case 22:
                case 23:
                case 24:
                case 25:
                    engineState = 3;
                    break;
                case 34:
                    engineState = 0;
                    break;
                default:
                    break;
            }

            if (engineState == 0) {
                Platform.beginTransition();
            }

            GameEngine.playMusic(engineState);
        }

        this.screen = form;
    }

    /**
     * Routes one key event to the current state; confirmed holds for eventType 0 with mapped key
     * 53, or for eventType 3 with a key whose command type is 0.
     */
    public final void handleInput(int state, int keyCode, int eventType) {
        int mappedKey = Platform.mapKey(keyCode);
        boolean confirmed = eventType == 0 && mappedKey == 53 || eventType == 3 && Platform.getCommandType(keyCode) == 0;
        switch (state) {
            case 0:
                // With property 16 set, each eventType 0 key on state 0 enters the ring buffer,
                // and the check starts at the slot after the newest, so only the last seven keys
                // in order can match.
                if (eventType == 0 && Platform.getProperty(16) != null) {
                    if (this.keyHistory == null) {
                        this.keyHistory = new int[unlockSequence.length];
                    }

                    // For example, at keyHistoryPos 9 the key goes to slot 2, and the loop reads
                    // slots 3, 4, 5, 6, 0, 1 and 2, oldest to newest.
                    this.keyHistory[this.keyHistoryPos % unlockSequence.length] = mappedKey;
                    boolean mismatch = false;
                    for (int pos = 0; pos < unlockSequence.length && !mismatch; pos++) {
                        if (this.keyHistory[(this.keyHistoryPos + pos + 1) % unlockSequence.length] != unlockSequence[pos]) {
                            mismatch = true;
                        }
                    }

                    // the last keys typed match the secret sequence: show a message popup
                    if (!mismatch) {
                        GameEngine.unlockAll();
                        // The popup is three quarters of the screen wide, three quarters high less
                        // the bar height, and centred; a 240-pixel width gives width 180 at x 30.
                        // It shows text 20 for 2000 ms.
                        int width = Platform.getWidth() - (Platform.getWidth() >> 2);
                        int height = Platform.getHeight() - (Platform.getHeight() >> 2) - Platform.getBarHeight();
                        int x = Platform.getWidth() - width >> 1;
                        int y = Platform.getHeight() - height >> 1;
                        this.popupTimer = 2000;
                        this.popup = new Form();
                        this.popup.init(1, 1, 3);
                        this.popup.addItem(0, 1, Platform.getText(20), null, -1);
                        this.popup.softkeyActions[0] = 1;
                        this.popup.setMode(4);
                        this.popup.setBounds(x, y, width, height);
                    }

                    ++this.keyHistoryPos;
                }
                break;
            case 6:
                // On the language screen, a press mapped to 50 or 56 applies the highlighted
                // language, using column 1 of its row in the platform's language table.
                if (eventType == 0 && (mappedKey == 50 || mappedKey == 56)) {
                    int selected = this.screen.selected;
                    Platform.selectLanguage(Platform.getLanguages()[selected][1]);
                    return;
                }
                break;
            case 26:
                // A confirm on the splash sets the flag that handleKey uses to end it on its next
                // call.
                if (confirmed) {
                    this.exitRequested = true;
                    return;
                }
                break;
            case 27:
                GameEngine.handleEvent(keyCode, eventType);
                return;
            case 28:
            case 29:
            case 30:
            case 35:
            case 38:
                if (AdLoader.currentItem != null) {
                    // While a content page shows, mapped keys 52 and 54 step selectedIndex back
                    // and forward with wrap-around; with three pages, 52 at index 0 gives 2.
                    // handleKey then activates the new page, and the event still goes to the
                    // current one.
                    if (AdLoader.menuItem != null) {
                        int key = 0;
                        if (eventType == 0) {
                            key = Platform.mapKey(keyCode);
                        }

                        if (AdLoader.itemX >= 0) {
                            if (key == 52) {
                                if (--AdLoader.selectedIndex < 0) {
                                    AdLoader.selectedIndex = AdLoader.menuItem.length - 1;
                                }
                            } else if (key == 54 && ++AdLoader.selectedIndex > AdLoader.menuItem.length - 1) {
                                AdLoader.selectedIndex = 0;
                            }
                        }
                    }

                    AdLoader.currentItem.handleEvent(keyCode, eventType);
                }
                return;
            case 31:
            case 32:
            case 33:
            case 36:
            case 37:
                TrialManager trial = this.panel;
                if (trial.enabled && !trial.appDestroyed) {
                    if (trial.currentForm != null) {
                        trial.currentForm.handleEvent(keyCode, eventType);
                    }
                }
                return;
            case 34:
            case 39:
            case 40:
            case 41:
                GameEngine.handleEvent(keyCode, eventType);
                return;
            default:
                break;
        }
    }

    /**
     * Command 43 is enabled only before a language is chosen, 44 follows the panel's answer at
     * construction, 45 always, 47 and 48 ask the panel on each call, and the rest never.
     */
    public final boolean isCommandEnabled(int command) {
        switch (command) {
            case 43:
                return this.languageIndex == -1;
            case 44:
                return this.menuEnabled;
            case 45:
                return true;
            case 46:
                return false;
            case 47:
                return this.panel.handleCommand(3);
            case 48:
                return this.panel.handleCommand(5);
            case 49:
                return false;
            case 50:
                return false;
            default:
                return false;
        }
    }

    /**
     * Tab-style menus get a plain white background and the others the HUD background; a pending
     * popup is drawn over state 0 only.
     */
    public final void paintMenu(int state, Graphics graphics, Form form) {
        if (isTabMenu(form)) {
            graphics.setColor(16777215);
            graphics.fillRect(0, 0, Platform.getWidth(), Platform.getHeight());
        } else {
            paintBackground(graphics, state);
        }

        form.paint(graphics);
        if (state == 0 && this.popup != null) {
            this.popup.paint(graphics);
        }
    }

    /**
     * State 6 gets plain white; every other state gets the HUD bar drawn with the current frame
     * counter.
     */
    private static void paintBackground(Graphics graphics, int state) {
        if (state != 6) {
            ScreenGraphics.setTarget(graphics, Platform.getWidth(), Platform.getHeight());
            GameHud.drawBar(Globals.frameCounter);
        } else {
            graphics.setColor(16777215);
            graphics.fillRect(0, 0, Platform.getWidth(), Platform.getHeight());
        }
    }

    /**
     * Applies a chosen menu action; actions without a case do nothing.
     */
    public final void onMenuAction(int action) {
        switch (action) {
            case 2:
                // With property 5 present, this swaps item 1 for item 8 in menu 0 the next time it
                // is built, and saveSettings stores it as byte 3.
                this.soundEnabled = true;
                break;
            case 3:
                // Actions 3 to 5 run the same-numbered engine action and remember the selection
                // for changeScreen to restore.
                GameEngine.runAction(3);
                this.savedIndex = this.screen.selected;
                return;
            case 4:
                GameEngine.runAction(4);
                this.savedIndex = this.screen.selected;
                return;
            case 5:
                GameEngine.runAction(5);
                this.savedIndex = this.screen.selected;
                return;
            case 9:
            case 15:
                GameEngine.clearCommands();
                return;
            case 11:
            case 12:
            case 16:
            case 17: {
                // Action 17 reads option slot 1 and the others slot 2, the slots that applyOption
                // fills for menus 3 and 8; the value sets both volumes, plays a sample sound and
                // is saved.
                int slot = action == 17 ? 1 : 2;
                int option;
                Platform.setVolume(option = this.screen.optionValues[slot]);
                Platform.setMusicVolume(option);
                Platform.playSound(851991, 1);
                this.saveSettings();
                return;
            }
            case 13:
            case 14:
            case 18:
            case 19:
            case 21:
                GameEngine.returnToMenu();
                return;
            case 20:
                // A language pick is applied, saved and the string cache cleared only when it
                // differs from the platform's current language.
                this.languageIndex = this.screen.selected;
                if (this.languageIndex != Platform.getLanguageIndex()) {
                    this.owner.setLanguage(this.languageIndex);
                    this.saveSettings();
                    ResourceCache.clearStrings();
                    return;
                }
                break;
            case 22:
                setSoundOption(true);
                return;
            case 23:
                setSoundOption(false);
                return;
            case 24:
                // Unlike action 20, this applies and saves the pick without comparing it or
                // clearing strings.
                this.languageIndex = this.screen.selected;
                this.owner.setLanguage(this.languageIndex);
                this.saveSettings();
                return;
            default:
                break;
        }
    }

    /**
     * Resolves the text for a menu item, returning null in place of an empty string.
     */
    public final String getLabel(int menuId, int textId, int index) {
        // Menu 2's first item uses text 19 when modeFlag is set, and menu 0's first item always
        // shows the trial panel's link label.
        if (menuId == 2) {
            if (index == 0 && modeFlag) {
                textId = 19;
            }
        } else if (menuId == 0) {
            if (index == 0) {
                return this.panel.getLinkLabel();
            }
        } else if ((textId != -2 || (menuId != 3 || index != 3) && (menuId != 8 || index != 3))
                && textId == 47 && this.extraEnabled) {
            return Platform.formatString(Platform.getText(textId), new String[]{Platform.getVendor()});
        }

        String text;
        if ((text = Platform.getText(textId)) != null && text.length() == 0) {
            return null;
        }
        return text;
    }

    /**
     * Phase 0 does nothing; phase 1 gives menus 5 and 6 the info font for their commands, and
     * phase 2 copies the current volume into slot 1 of menu 3 or slot 2 of menu 8.
     */
    public final void applyOption(int menuId, Form form, int phase) {
        if (phase != 0) {
            if (phase == 1) {
                switch (menuId) {
                    case 5:
                        form.setCommands(null, this.infoDialog, this.infoDialog);
                        break;
                    case 6:
                        form.setCommands(null, this.infoDialog, this.infoDialog);
                        return;
                    default:
                        break;
                }
                return;
            }

            if (phase == 2) {
                int option = Platform.getVolume();
                switch (menuId) {
                    case 3:
                        form.optionValues[1] = option;
                        break;
                    case 8:
                        form.optionValues[2] = option;
                        return;
                    default:
                        break;
                }
            }
        }
    }

    /**
     * Menu 7 is unavailable when there is only one language.
     */
    public static boolean isAvailable(int menuId) {
        return menuId != 7 || Platform.getLanguages().length != 1;
    }

    public static boolean isMenuKey(int first, int second) {
        return second == 1 || first == 1;
    }

    /**
     * Returns the number of load steps for a stage: stages 3 and 4 add three fixed steps to the
     * cache count, taken after stage 3 marks the cache dirty at level 1 or after stage 4 runs
     * engine action 2.
     */
    public final int getCounter(int stage) {
        int count;
        switch (stage) {
            case 2:
                count = ResourceCache.getCount();
                break;
            case 3:
                ResourceCache.markDirty();
                ResourceCache.setLevel(1);
                count = 3 + ResourceCache.getCount();
                break;
            case 4:
                GameEngine.runAction(2);
                count = ResourceCache.getCount();
                count += 3;
                break;
            default:
                count = 0;
        }

        return count;
    }

    /**
     * Performs one load step; each stage's fixed first steps come before the cache steps counted
     * by getCounter.
     */
    public final void loadResources(int stage, int step) {
        switch (stage) {
            case 2:
                ResourceCache.advanceIndex();
                return;
            case 3:
                if (step == 0) {
                    if (this.menuEnabled) {
                        this.panel.buildForms();
                    }
                    return;
                } else if (step != 1 && step != 2 && step >= 3) {
                    ResourceCache.advanceIndex();
                }
                break;
            case 4:
                // In stage 4, step 0 loads the splash image, step 1 does nothing, step 2 preloads
                // the sound set, and later steps advance the cache and reset it when it is
                // exhausted.
                if (step == 0) {
                    this.splashImage = Platform.getImage(65537);
                    return;
                }

                if (step != 1) {
                    if (step != 2) {
                        ResourceCache.advanceIndex();
                        ResourceCache.resetIfExhausted();
                        return;
                    }

                    Platform.preloadSound(851990);
                    Platform.preloadSound(851994);
                    Platform.preloadSound(851991);
                    Platform.preloadSound(851995);
                    Platform.preloadSound(-1);
                    Platform.preloadSound(-1);
                    Platform.preloadSound(-1);
                    Platform.preloadSound(851992);
                    Platform.preloadSound(851993);
                    Platform.preloadSound(851996);
                    Platform.preloadSound(851997);
                    Platform.preloadSound(917504);
                    Platform.preloadSound(917505);
                    Platform.preloadSound(917506);
                    Platform.preloadSound(917507);
                    Platform.preloadSound(917508);
                    Platform.preloadSound(983040);
                }
        }
    }

    /**
     * Stage 2 unwinds the state stack, and stage 4 drops the splash image loaded in its step 0.
     */
    public final void releaseResource(int stage) {
        switch (stage) {
            case 2:
                StateStack.unwind();
                break;
            case 4:
                this.splashImage = null;
        }
    }

    /**
     * Only states 28, 29, 30, 33 and 41 get a 100 ms repeat delay.
     */
    public static int getRepeatDelay(int state) {
        return state != 28 && state != 29 && state != 30 && state != 33 && state != 41 ? 0 : 100;
    }

    /**
     * Pausing runs a full begin and end transition and plays music 0; resuming reinitialises the
     * midlet's frame times.
     */
    public static void setPaused(boolean paused) {
        if (paused) {
            Platform.beginTransition();
            Platform.endTransition();
            GameEngine.playMusic(0);
        } else {
            GameMidlet.instance.initFrameTimes();
        }
    }

    public final void loadLevelData(int state, int step) {
        switch (state) {
            case 28:
            case 33:
                // For trial states 28 and 33, step 1 sends command 4 to the panel and rebuilds its
                // forms.
                if (step == 1) {
                    this.panel.handleCommand(4);
                    this.panel.buildForms();
                }
                break;
            case 29:
            case 30:
                if (step == 1) {
                    // The resource starts with a signed count byte followed by four ints per item;
                    // they are stored item by item but kept channel by channel, so with count 2
                    // they fill [0][0], [1][0], [2][0], [3][0], [0][1] and so on.
                    byte[] data = Platform.loadBytes(983052);
                    ByteArrayInputStream byteStream = new ByteArrayInputStream(data);
                    DataInputStream input = new DataInputStream(byteStream);

                    try {
                        byte count = input.readByte();
                        AdLoader.itemColors = new int[4][count];

                        for (int item = 0; item < count; ++item) {
                            for (int channel = 0; channel < 4; ++channel) {
                                AdLoader.itemColors[channel][item] = input.readInt();
                            }
                        }

                        input.close();
                        byteStream.close();
                    } catch (IOException e) {
                    }

                    // The link pages are built from the itemColors rows in the order 1, 3, 0, 2,
                    // together with the loaded links.
                    Platform.defineCommand(34, 196, 0);
                    String[] links = AdLoader.loadLinks();
                    AdLoader.buildMenu(AdLoader.itemColors[1], AdLoader.itemColors[3], AdLoader.itemColors[0], AdLoader.itemColors[2], links, 34, 5);
                } else if (step == 2) {
                    this.saveSettings();
                }
        }
    }

    /**
     * Enabling raises the volume to 3 only when it is 0, so a non-zero level is kept; disabling
     * sets it to 0, and music and sound always get the same value.
     */
    private static void setSoundOption(boolean enabled) {
        int option = Platform.getVolume();
        if (enabled) {
            if (option == 0) {
                option = 3;
            }
        } else {
            option = 0;
        }

        Platform.setMusicVolume(option);
        Platform.setVolume(option);
    }

    /**
     * Writes the four-byte record that the constructor reads: language in byte 0, volume in byte
     * 1, byte 2 left zero and the sound flag in byte 3.
     */
    private void saveSettings() {
        byte[] data;
        (data = new byte[4])[0] = (byte) this.languageIndex;
        data[1] = (byte) Platform.getVolume();
        data[3] = this.soundEnabled ? (byte) 1 : (byte) 0;
        Platform.saveRecord("settings", data, 1);
    }

    public final void setSkipNextKey() {
        this.skipNextKey = true;
    }

    /**
     * Kinds 4 and 5 get a white background and a size fitted to their contents.
     */
    private static boolean isTabMenu(Form form) {
        return form.menuKind == 4 || form.menuKind == 5;
    }

    /**
     * Items in unlisted menus, and unlisted items, are visible; in menu 0, items 1 and 8 show on
     * opposite values of soundEnabled, and only when property 5 was present.
     */
    private boolean isOptionVisible(int menuId, int itemId) {
        boolean visible = true;
        switch (menuId) {
            case 0:
                if (itemId == 9) {
                    visible = false;
                } else if (itemId == 1) {
                    visible = this.hasOptionA && !this.soundEnabled;
                } else if (itemId == 8) {
                    visible = this.hasOptionA && this.soundEnabled;
                } else if (itemId == 5) {
                    visible = false;
                } else if (itemId == 0) {
                    // Item 0 of menu 0 needs a link label from the trial panel.
                    visible = this.panel.getLinkLabel() != null;
                } else if (itemId == 13) {
                    visible = false;
                } else if (itemId == 6) {
                    visible = false;
                } else if (itemId == 11) {
                    visible = this.extraEnabled;
                } else if (itemId == 3) {
                    visible = true;
                } else if (itemId == 4) {
                    visible = true;
                }
                break;
            case 3:
                if (itemId == 0) {
                    visible = false;
                } else if (itemId == 1) {
                    visible = true;
                } else if (itemId == 2) {
                    visible = false;
                } else if (itemId == 4) {
                    // The language item shows only when there is more than one language.
                    visible = Platform.getLanguages().length > 1;
                } else if (itemId == 3) {
                    visible = false;
                }
                break;
            case 8:
                if (itemId == 1) {
                    visible = false;
                } else if (itemId == 2) {
                    visible = true;
                } else if (itemId == 4) {
                    visible = false;
                } else if (itemId == 3) {
                    visible = false;
                } else if (itemId == 5) {
                    visible = true;
                }
                break;
            // Item 1 is hidden in menus 14 to 25.
            case 14:
            case 15:
            case 16:
            case 17:
            case 18:
            case 19:
            case 20:
            case 21:
            case 22:
            case 23:
            case 24:
            case 25:
                if (itemId == 1) {
                    visible = false;
                }
                break;
            default:
                visible = true;
        }

        return visible;
    }

    /**
     * Menus 6 and 7 get one row per language, labelled from column 0 of the language table, and
     * the rows argument is ignored; menu 6 wraps around and uses item style 24, while menu 7 uses
     * 20.
     */
    public final void addMenuItem(int menuId, Form form, int columns, int rows, int style) {
        if (menuId != 6 && menuId != 7) {
            form.init(columns, rows, style);
        } else {
            String[][] levels = Platform.getLanguages();
            if (menuId == 6) {
                form.circular = true;
            }

            form.init(columns, levels.length, style);
            int itemStyle = menuId == 6 ? 24 : 20;

            for (int index = 0; index < levels.length; ++index) {
                form.addItem(index, 0, levels[index][0], null, itemStyle);
            }
        }
    }

    /**
     * The text label is set only when no item is given, and once any item has been given,
     * hasSubtitle stays true.
     */
    public final void setItemLabel(Form form, String label, Item item, int style) {
        String text = item == null ? label : null;
        form.setLabel(text, null, style);
        form.hasSubtitle = form.hasSubtitle || item != null;
        form.labelItem = item;
    }

    public static void setItemImage(Form form, String label, Image image, int style) {
        form.setLabel(image == null ? label : null, image, style);
    }

    public final void setItemFlag(Form form, int value, int index) {
        form.softkeyActions[index] = value;
    }

    public static void setItemMode(Form form, int mode) {
        form.setMode(mode);
    }

    /**
     * Items rejected by isOptionVisible are skipped; a given item object replaces the images and
     * is stored by id in textItems.
     */
    public final void addTextItem(int menuId, Form form, int itemId, String label, Item item, Image[] images, int first, int second, int style) {
        if (isOptionVisible(menuId, itemId)) {
            if (item != null) {
                form.addItem(itemId, label, null, first, second, style);
                form.textItems[itemId] = item;
                return;
            }
            form.addItem(itemId, label, images, first, second, style);
        }
    }

    /**
     * With either item object, the images are dropped, the column width grows to at least the
     * value item's width and both objects are stored by id.
     */
    public final void addDoubleItem(int menuId, Form form, int itemId, String label, Item item, Image[] images, String[] values, Item valueItem, Image[] valueImages, int style) {
        if (isOptionVisible(menuId, itemId)) {
            if (item != null || valueItem != null) {
                form.addItem(itemId, label, null, values, null, style);
                form.widths[itemId] = Math.max(form.widths[itemId], valueItem != null ? valueItem.getWidth() : 0);
                form.textItems[itemId] = item;
                form.icons[itemId] = valueItem;
                return;
            }
            form.addItem(itemId, label, images, values, valueImages, style);
        }
    }

    /**
     * Menu 0 items may get frame delays; because item 1 already passed the same visibility test,
     * it is animated only when modeFlag is off, and item 0 only when it is on.
     */
    public final void addImageItem(int menuId, Form form, int itemId, int column, String label, Item item, Image[] images, int style) {
        if (isOptionVisible(menuId, itemId)) {
            if (item != null) {
                form.addItem(itemId, column, label, null, style);
                form.textItems[itemId] = item;
            } else {
                form.addItem(itemId, column, label, images, style);
            }

            if (menuId == 0) {
                boolean animated = false;
                if (itemId == 1) {
                    if (!this.isOptionVisible(0, 1) || !modeFlag) {
                        animated = true;
                    }
                } else if (itemId == 0 && modeFlag) {
                    animated = true;
                }

                if (animated) {
                    // There are six frames, with the fifth held 1000 ms and the others 300 ms, a
                    // 2500 ms cycle; the array is sized to the item count at the first animated
                    // item.
                    int[] delays = {300, 300, 300, 300, 1000, 300};
                    if (form.frameDelays == null) {
                        form.frameDelays = new int[form.itemCount][];
                    }

                    form.frameDelays[itemId] = delays;
                }
            }
        }
    }

    /**
     * Non-tab menus fill the screen from the origin; tab menus are measured, sized to fit and
     * centred above the bar.
     */
    public final void layoutMenu(Form form) {
        int width = Platform.getWidth();
        int height = Platform.getHeight();
        int x = 0;
        int y = 0;
        if (isTabMenu(form)) {
            int screenWidth = Platform.getWidth();
            int screenHeight = Platform.getHeight() - Platform.getBarHeight();
            // This first layout, with unbounded height, only measures; the width is then the
            // larger of the padding and maxHeight less totalHeight plus the largest third bounds
            // value, plus 8 with a border.
            form.layout(screenWidth, Integer.MAX_VALUE, true);
            int padding = 0;
            if (!form.scrollable) {
                padding = Math.max(0, form.padTop + form.padBottom);
            }

            int widest = 0;
            for (int index = 0; index < form.itemCount; ++index) {
                // Each item has four bounds values, and index*4+2 picks the third.
                widest = Math.max(widest, form.itemBounds[(index << 2) + 2]);
            }

            int fitted = Math.max(padding, form.maxHeight - (form.totalHeight - widest));
            if (form.hasBorder) {
                fitted += 8;
            }

            width = fitted;
            form.layout(width, screenHeight, true);
            // Mode 1 with any item image rounds the height up to a multiple of itemGap+1, so 95
            // with gap 9 becomes 100; mode 0 rounds down to a multiple of rowSpan, so 95 with
            // rowSpan 20 becomes 80.
            int visible = Math.min(form.visibleHeight, form.limitHeight);
            if (form.layoutMode == 1) {
                boolean hasImages = false;
                int index = form.itemCount;

                while (--index >= 0) {
                    hasImages = hasImages || form.itemImages[index] != null;
                }

                if (hasImages) {
                    int step = form.itemGap + 1;
                    int rounded;
                    if ((rounded = visible / step * step) < visible) {
                        rounded += step;
                    }

                    visible = rounded;
                }
            } else if (form.layoutMode == 0) {
                int rowSpan = form.rowSpan;
                visible = visible / rowSpan * rowSpan;
            }

            // Content height shrinks or grows by the amount the rounding changed the visible
            // height, gains 8 with a border, and the result is centred; for example, width 180 on
            // a 240-pixel screen gives x 30.
            int fittedHeight = form.contentHeight - (form.visibleHeight - visible);
            if (form.hasBorder) {
                fittedHeight += 8;
            }

            height = fittedHeight;
            x = screenWidth - width >> 1;
            y = screenHeight - height >> 1;
        }

        form.setBounds(x, y, width, height);
    }

    /**
     * Only states 5, 6, 26 and 27 return false.
     */
    public static boolean isReservedKey(int state) {
        switch (state) {
            case 5:
            case 6:
            case 26:
            case 27:
                return false;
            default:
                return true;
        }
    }

    /**
     * Draws loading progress out of 100 on the HUD panel, or on the owner's bar while state 6 has
     * turned the default background off.
     */
    public final void paintOverlay(Graphics graphics, int progress) {
        if (this.useDefaultBackground) {
            ScreenGraphics.setTarget(graphics, Platform.getWidth(), Platform.getHeight());
            GameHud.drawPanel(progress, 100);
        } else {
            DCSunny.paintLoadingBar(graphics, progress);
        }
    }

    /**
     * Covers the screen with a translucent colour by drawing one tile repeatedly, with alpha on a
     * 0 to 400 scale mapped to 0 to 255.
     */
    private void fillFade(int color, int alpha, int maxAlpha, Graphics graphics) {
        int width = Platform.getWidth();
        int height = Platform.getHeight();
        if (this.fadeBuffer == null) {
            // A tile is a quarter of the screen plus the remainder of dividing by that quarter; a
            // 130-pixel width gives 32 + 2 = 34, and a 240-pixel width gives 60.
            this.fadeTileW = width >> 2;
            this.fadeTileW += width % this.fadeTileW;
            this.fadeTileH = height >> 2;
            this.fadeTileH += height % this.fadeTileH;
            this.fadeBuffer = new int[this.fadeTileW * this.fadeTileH];
        }

        // For example, alpha 200 gives 200*255/400 = 127 in the top byte, about half opacity.
        int argb = color & 16777215 | alpha * 255 / 400 << 24;

        int index = this.fadeBuffer.length;
        while (--index >= 0) {
            this.fadeBuffer[index] = argb;
        }

        // A full-screen clip lets tiles reach every edge, and parts of the last row and column
        // past the screen are clipped away.
        graphics.setClip(0, 0, width, height);

        for (int tileY = 0; tileY < height; tileY += this.fadeTileH) {
            for (int tileX = 0; tileX < width; tileX += this.fadeTileW) {
                graphics.drawRGB(this.fadeBuffer, 0, this.fadeTileW, tileX, tileY, this.fadeTileW, this.fadeTileH, true);
            }
        }
    }

    /**
     * The low bit of direction picks the fade-in path, where opacity falls as progress rises to
     * 400, or the fade-out path, where it rises; fades toward state 42 use black and all others
     * use white.
     */
    public final void fadeStep(int direction, int from, int to, int progress, Graphics graphics) {
        boolean fadingIn = (direction & 1) != 0;
        int color = 16777215;
        if (to == 42) {
            color = 0;
        }

        if (fadingIn) {
            this.fillFade(color, 400 - progress, 400, graphics);
        } else {
            this.fillFade(color, progress, 400, graphics);
        }
    }

    /**
     * Works like fadeStep, but always fades in white.
     */
    public final void fadeScreen(int direction, int progress, Graphics graphics) {
        if ((direction & 1) != 0) {
            this.fillFade(16777215, 400 - progress, 400, graphics);
        } else {
            this.fillFade(16777215, progress, 400, graphics);
        }
    }
}
