/**
 * Trial notice screens and the trial use counter.
 */
public final class TrialManager implements Runnable {
    /**
     * Platform property value: when non-null it switches the trial screens on, and unless it is
     * exactly "nolink" it is also the address opened by action 24.
     */
    private String linkUrl;
    /** Index of the form to show. */
    int formIndex = 0;
    int pendingCount;
    int timeoutMillis;
    boolean exitRequested;
    /**
     * Launch count read from record "pc", including the current launch; stays 0 when no use limit
     * is set.
     */
    private int useCount;
    private int maxUses;
    private boolean linkEnabled;
    Form currentForm;
    private Form[] forms;
    boolean enabled;
    /**
     * Once set, processEvent returns 0 at once on every later call, without building or polling
     * any form.
     */
    boolean appDestroyed;

    public TrialManager() {
        linkUrl = Platform.getProperty(10);
        enabled = linkUrl != null;
        linkEnabled = !"nolink".equals(linkUrl);

        String quitSeconds;
        // Seconds are turned into milliseconds, so "30" gives 30000; Integer.parseInt throws
        // NumberFormatException on text that is not a whole number.
        if ((quitSeconds = Platform.getProperty(11)) != null) {
            timeoutMillis = Integer.parseInt(quitSeconds) * 1000;
        }

        String usesValue;
        if ((usesValue = Platform.getProperty(12)) != null) {
            maxUses = Integer.parseInt(usesValue);
            // A limit of zero turns counting off: record "pc" is neither read nor written, and
            // formIndex stays 0.
            if (maxUses != 0) {
                // the use count is persisted as a single byte in record "pc"
                byte[] countData;
                if ((countData = Platform.loadRecord("pc")) != null) {
                    useCount = countData[0];
                } else {
                    countData = new byte[1];
                }
                // The count is raised before it is saved, so the first launch stores 1; with a
                // limit of 3, the fourth launch gives 4 > 3 and selects form 1.
                useCount++;
                // The cast keeps only the low eight bits, and the byte read back is sign-extended,
                // so counts above 127 come back negative.
                countData[0] = (byte) useCount;
                Platform.saveRecord("pc", countData, 1);
                if (useCount > maxUses) {
                    formIndex = 1;
                }
            }
        }
    }

    /**
     * Returns true only for the two commands it handles; when the screens are disabled it handles
     * nothing.
     */
    public final boolean handleCommand(int command) {
        if (!enabled) {
            return false;
        }
        if (command == 2) {
            Platform.handleTrialCancel();
            // Reselects form 0 or 1 from the same limit test as the constructor.
            if (useCount > maxUses) {
                formIndex = 1;
            } else {
                formIndex = 0;
            }
            return true;
        }
        if (command == 4) {
            exitRequested = false;
            formIndex = 2;
            return true;
        }
        return false;
    }

    /**
     * Returns 2 when disabled, 4 when the user chose to continue (action 1 or 5), and 0 otherwise.
     */
    public final int processEvent(int event) {
        if (!enabled) {
            return 2;
        }
        if (appDestroyed) {
            return 0;
        }

        int result = 0;

        if (forms == null) {
            buildForms();
        }

        // The call that switches forms only activates the new form and consumes the event;
        // commands are polled on later calls.
        if (currentForm == null || currentForm != forms[formIndex]) {
            currentForm = forms[formIndex];
            currentForm.activate();
        } else {
            int[] action;
            if ((action = currentForm.pollCommand(event)) != null) {
                if (action[1] == 1) {
                    exitRequested = true;
                    result = 4;
                } else if (action[1] == 24) {
                    GameMidlet.launchUrl(linkUrl);
                    appDestroyed = true;
                } else if (action[1] == 5) {
                    exitRequested = true;
                    result = 4;
                } else if (action[1] == 6) {
                    appDestroyed = true;
                }
            }
        }

        // On a result of 4, the forms are dropped and formIndex is reset to 0, so the next call
        // rebuilds them from the current counters.
        if (result != 0) {
            formIndex = 0;
            Platform.finishTrialScreen();
            currentForm = null;
            forms = null;
        }

        if (appDestroyed) {
            try {
                // Any exception from destroyApp is swallowed, and the method still returns its
                // result.
                GameMidlet.instance.destroyApp(false);
            } catch (Exception ex) {}
        }

        return result;
    }

    public final void run() {}

    public final void buildForms() {
        String welcomeMsg = Platform.getText(200);
        String nagUrl;
        String linkLabel;
        if (maxUses > 0) {
            // The shown remaining count includes the current launch: limit 3 with count 2 gives 2,
            // and once over the limit, count 4 gives 0.
            String numStr = Platform.formatString(Platform.getText(201),
                    new String[]{"" + (maxUses - useCount + 1)});
            // The Java literal "\\n" holds a backslash followed by n, not a newline character.
            welcomeMsg = welcomeMsg + "\\n" + numStr;
            if (useCount > maxUses) {
                nagUrl = Platform.getText(202);
            } else {
                nagUrl = Platform.getText(203);
            }
        } else {
            nagUrl = Platform.getText(203);
        }

        String failMsg;
        if (linkEnabled) {
            // The link command is defined only when linking is allowed, matching the softkeys set
            // to 24 below.
            Platform.defineCommand(24, 204, 0);
            linkLabel = nagUrl + "\\n" + Platform.getText(205);
            failMsg = Platform.getText(206);
        } else {
            failMsg = Platform.getText(207);
            linkLabel = nagUrl + "\\n" + failMsg;
        }

        forms = new Form[3];

        String closeBtn = Platform.getText(208);

        // Form 0: shown while uses remain
        forms[0] = new Form();
        forms[0].init(1, 2, 0);
        forms[0].setLabel(closeBtn, null, 1);
        forms[0].addItem(1, 1, welcomeMsg, null, 0);
        // Action 1 makes processEvent return 4, leaving the trial screens.
        forms[0].softkeyActions[0] = 1;
        forms[0].layout(Platform.getWidth(), Platform.getHeight(), false);

        // Form 1: shown once the use limit is exceeded
        forms[1] = new Form();
        forms[1].init(1, 2, 0);
        forms[1].setLabel(closeBtn, null, 1);
        forms[1].addItem(1, 1, linkLabel, null, 0);
        if (linkEnabled) {
            forms[1].softkeyActions[0] = 24;
        }
        forms[1].softkeyActions[1] = 6;
        forms[1].layout(Platform.getWidth(), Platform.getHeight(), false);

        // Form 2: shown after command 4
        forms[2] = new Form();
        forms[2].init(1, 2, 0);
        forms[2].setLabel(closeBtn, null, 1);
        forms[2].addItem(1, 1, failMsg, null, 0);
        if (linkEnabled) {
            forms[2].softkeyActions[0] = 24;
        }
        // While uses remain, form 2 offers continue (5); after the limit it only offers quit (6),
        // which destroys the app.
        if (useCount > maxUses) {
            forms[2].softkeyActions[1] = 6;
        } else {
            forms[2].softkeyActions[1] = 5;
        }
        forms[2].layout(Platform.getWidth(), Platform.getHeight(), false);
    }

    public final String getLinkLabel() {
        // Null when disabled; otherwise a fixed text entry, independent of the link value.
        if (!enabled) {
            return null;
        }
        return Platform.getText(43);
    }
}
