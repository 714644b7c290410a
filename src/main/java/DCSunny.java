import java.util.Hashtable;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The MIDlet the host starts: it runs the flow of menu pages and screens
 * (SelectionState) with MenuScreens, frame by frame.
 */
public final class DCSunny extends GameMidlet {
    // the flow blob: nodes, links and the menu page records
    private static final int FLOW = 983056;
    // link followed when the trial time runs out
    private static final int TIME_OUT_LINK = 10;
    private MenuScreens screen;
    private SelectionState flow;
    // per menu page: the link of each item id, then of the left and right soft keys
    private int[][] pageLinks = new int[26][];
    // the trial time ran out: its screen is shown once the flow is still
    private boolean timedOut;

    public DCSunny() {
    }

    /**
     * Cases 0 and 1 use the screen that case 2 creates, so case 2 must come first.
     */
    public void changeState(int state) {
        switch (state) {
            case 2:
                this.screen = new MenuScreens(this);
                this.flow = new SelectionState(FLOW, this.screen);
                this.flow.beginSelect();
                break;
            case 0:
                this.screen.clearPending();
                break;
            case 1:
                this.screen.setSkipNextKey();
                break;
            case 5:
                this.timedOut = true;
                break;
            default:
                break;
        }
    }

    // Follows a link (or -2 first child, -3 back) and starts the move it sets.
    private void go(int link) {
        this.flow.moveTo(link);
        // beginSelect runs only when moveTo set a target and the flow is still in phase 0.
        if (this.flow.targetNode != -1 && this.flow.phase == 0) {
            this.flow.beginSelect();
        }
    }

    public void tick(int dt) {
        SelectionState flow = this.flow;
        int node = flow.currentNode;
        switch (flow.phase) {
            case 0:
                if (this.timedOut) {
                    // Cleared first so the time-out link is followed only once.
                    this.timedOut = false;
                    this.go(TIME_OUT_LINK);
                    break;
                }
                int result = this.screen.handleKey(node, dt);
                // Only menu pages (node below items.length) have a Form to poll; a page command
                // wins over the key result.
                int[] command = node < flow.items.length && flow.currentItem != null ? flow.currentItem.pollCommand(dt) : null;
                if (command != null) {
                    this.go(this.linkOf(node, command));
                } else if (result != -1 && result != 0) {
                    this.go(result);
                }
                break;
            case 3:
                // Loading runs in slices of about 20 ms per tick so frames keep coming; the
                // do-while does at least one step each tick.
                long end = System.currentTimeMillis() + 20;
                do {
                    this.loadStep(flow.workDone++);
                } while (flow.workDone < flow.pendingWork && System.currentTimeMillis() < end);
                if (flow.workDone >= flow.pendingWork) {
                    // finished is true only for the one runStateMachine call that ends the
                    // loading.
                    flow.finished = true;
                    flow.runStateMachine();
                    flow.finished = false;
                }
                break;
            default:
                // Timed phases count timeLeft down by dt; the clamp keeps paint's 400 - timeLeft
                // at 400 or below.
                if ((flow.timeLeft -= dt) <= 0) {
                    flow.timeLeft = 0;
                    flow.runStateMachine();
                }
                break;
        }
    }

    // One step of the loading work: resources, then pages, then the node's own data.
    private void loadStep(int step) {
        SelectionState flow = this.flow;
        int type = flow.nodeTypes[flow.targetNode];
        // Steps are numbered across three runs: with cost 3 and two pages, steps 0 to 2 load
        // resources, 3 and 4 build pages, and 5 on load level data from index 0.
        if (step < flow.cost) {
            this.screen.loadResources(type, step);
        } else if ((step -= flow.cost) < flow.selectionList.length) {
            this.buildPage(flow.selectionList[step]);
        } else {
            this.screen.loadLevelData(flow.targetNode, step - flow.selectionList.length);
        }
    }

    // The link a page command leads to: {0, item id} or {1, soft-key command}.
    private int linkOf(int node, int[] command) {
        int[] links = this.pageLinks[node];
        if (command[0] == 0) {
            return links[command[1]];
        }
        // The left soft key's command uses slot 256; any other command uses the right key's slot,
        // 257.
        return links[command[1] == this.flow.currentItem.softkeyActions[0] ? 256 : 257];
    }

    private static int link(byte b) {
        // Bytes 253, 254 and 255 become -3, -2 and -1; every other byte is a link from 0 to 252.
        int v = b & 0xFF;
        return v >= 253 ? v - 256 : v;
    }

    private static int readShort(byte[] d, int o) {
        // Big-endian and signed: bytes 0xFF 0xFE read as -2.
        return (short) ((d[o] & 0xFF) << 8 | d[o + 1] & 0xFF);
    }

    /*
     * Builds a menu page from its record in the flow: u8 rows, u8 style, s8 mode,
     * s16 title text, u8 title style, title images; two soft keys (u8 command, u8 link);
     * u8 link of the items not listed; u8 count of items, each u8 kind (0 entry, 1 text,
     * 2 range, 3 list of values), u8 id, s16 text, u8 style, u8 link, then u8 low and
     * u8 high (range) or u8 n and n s16 texts (list), then its images. Images are
     * u8 n and n (s32 id, u8 type) as SelectionState.loadImages reads them; a link
     * byte of 253 is back (-3), 255 none (-1).
     */
    private void buildPage(int node) {
        MenuScreens screen = this.screen;
        byte[] d = this.flow.data;
        int o = this.flow.nodeOffsets[node];
        // One-element arrays that loadImages fills with the images and item it read.
        Image[][] images = new Image[1][];
        Item[] items = new Item[1];
        if (SelectionState.imageCache == null) {
            SelectionState.imageCache = new Hashtable();
        }
        Form form = new Form();
        screen.addMenuItem(node, form, 1, d[o] & 0xFF, d[o + 1] & 0xFF);
        int mode = d[o + 2];
        String title = screen.getLabel(node, readShort(d, o + 3), -1);
        int titleStyle = d[o + 5];
        // The title image count is at o + 6 and the images follow; o then points past them.
        o = SelectionState.loadImages(d, o + 7, d[o + 6] & 0xFF, images, items);
        if (items[0] != null) {
            screen.setItemLabel(form, title, items[0], titleStyle);
        } else {
            MenuScreens.setItemImage(form, title, images[0] == null ? null : images[0][0], titleStyle);
        }
        if (mode >= 0) {
            MenuScreens.setItemMode(form, mode);
        }
        // Slots 0 to 255 hold the link of each item id, 256 and 257 the left and right soft keys.
        int[] links = new int[258];
        for (int key = 0; key < 2; ++key) {
            screen.setItemFlag(form, d[o++] & 0xFF, key);
            links[256 + key] = link(d[o++]);
        }
        // Every id starts with the shared link; the listed items overwrite their own slots.
        int listLink = link(d[o++]);
        for (int i = 0; i < 256; ++i) {
            links[i] = listLink;
        }
        int count = d[o++] & 0xFF;
        for (int i = 0; i < count; ++i) {
            // Read signed; any kind other than 2 or 3 goes to addImageItem unchanged.
            int kind = d[o];
            int id = d[o + 1] & 0xFF;
            String label = screen.getLabel(node, readShort(d, o + 2), i);
            int style = d[o + 4];
            links[id] = link(d[o + 5]);
            o += 6;
            int low = 0;
            int high = 0;
            String[] values = null;
            if (kind == 2) {
                low = d[o++] & 0xFF;
                high = d[o++] & 0xFF;
            } else if (kind == 3) {
                values = new String[d[o++] & 0xFF];
                for (int v = 0; v < values.length; ++v, o += 2) {
                    values[v] = screen.getLabel(node, readShort(d, o), v);
                }
            }
            // The item's image count byte sits at o, its images right after.
            o = SelectionState.loadImages(d, o + 1, d[o] & 0xFF, images, items);
            if (kind == 2) {
                screen.addTextItem(node, form, id, label, items[0], images[0], low, high, style);
            } else if (kind == 3) {
                screen.addDoubleItem(node, form, id, label, items[0], images[0], values, null, null, style);
            } else {
                screen.addImageItem(node, form, id, kind, label, items[0], images[0], style);
            }
        }
        screen.applyOption(node, form, 1);
        screen.layoutMenu(form);
        // pageLinks has 26 slots, so a page's node must be below 26.
        this.pageLinks[node] = links;
        this.flow.items[node] = form;
    }

    public void handleEvent(int event, int type) {
        SelectionState flow = this.flow;
        // Input is dropped while a transition or loading runs.
        if (flow.phase != 0) {
            return;
        }
        int node = flow.currentNode;
        this.screen.handleInput(node, event, type);
        if (node < flow.items.length && flow.currentItem != null) {
            flow.currentItem.handleEvent(event, type);
        }
    }

    public void paint(Graphics g) {
        SelectionState flow = this.flow;
        // progress rises as timeLeft falls: timeLeft 100 gives 300 of 400.
        int progress = 400 - flow.timeLeft;
        switch (flow.phase) {
            case 2:
                this.screen.paintOverlay(g, 0);
                this.screen.fadeScreen(flow.modeFlags, progress, g);
                break;
            case 3:
                this.screen.paintOverlay(g, flow.getProgress());
                break;
            case 4:
                this.screen.paintOverlay(g, 100);
                this.screen.fadeScreen(flow.modeFlags, progress, g);
                break;
            default:
                int node = flow.currentNode;
                // Node -1 shows a black screen.
                if (node == -1) {
                    g.setColor(0);
                    g.fillRect(0, 0, Platform.getWidth(), Platform.getHeight());
                } else if (node < flow.items.length) {
                    this.screen.paintMenu(node, g, flow.currentItem);
                } else {
                    this.screen.paintScreen(node, g);
                }
                if (flow.phase == 1) {
                    // Phase 1 fades from the current node to the target; phase 5 fades from the
                    // saved node to the current one.
                    this.screen.fadeStep(flow.modeFlags, node, flow.targetNode, progress, g);
                } else if (flow.phase == 5) {
                    this.screen.fadeStep(flow.modeFlags, flow.savedNode, node, progress, g);
                }
                break;
        }
    }

    final void setLanguage(int index) {
        Platform.setLanguageIndex(index);
    }

    // The loading bar drawn where the game's own art isn't there (language choice).
    static void paintLoadingBar(Graphics g, int progress) {
        int width = Platform.getWidth();
        int height = Platform.getHeight();
        g.setColor(0xFFFFFF);
        g.fillRect(0, 0, width, height);
        g.setColor(0);
        // The bar covers the middle three quarters: at width 240 it starts at x 30 and is 180
        // wide, and progress 50 fills 90.
        g.drawRect(width >> 3, (height >> 1) - 5, width - (width >> 2), 10);
        g.fillRect(width >> 3, (height >> 1) - 5, (width - (width >> 2)) * progress / 100, 10);
    }
}
