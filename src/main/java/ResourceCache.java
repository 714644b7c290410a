/*
 * Loads game resources on demand from numbered platform resources, using id tables that init reads
 * once. Each resource type has an id table in sections, where -1 marks an entry with no resource.
 * Loaded data goes into names, blobs, or the image and font slots of ScreenGraphics. setLevel and
 * setFrame mark what is wanted and set dirty; refresh then recounts the load batches and calls
 * unloadUnmarked. index counts finished batches for drawProgress.
 */
import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Image;

public final class ResourceCache {

	/**
	 * Entry count of each type's id table in sections, by type; type 4 has no table, so its size
	 * is 0.
	 */
	private static final int[] sizeTable = { 7, 158, 495, 16, 0, 2 };

	/**
	 * Platform resource numbers from which ensureSection reads each type's id table; init never
	 * reads the 0 listed for type 4.
	 */
	private static final int[] codeTable = { 983078, 983077, 983079, 983080, 0,
			983081 };
	private static String[] names;
	/**
	 * Type 0 data uses slots 0 to 6 and type 5 data uses slots 7 and 8, matching table sizes 7 and
	 * 2.
	 */
	private static byte[][] blobs;
	private static int[] pageOffsets;
	private static int[] indexTable;
	private static int index;
	private static int count;
	private static boolean dirty;
	private static int[][] sections = new int[6][];

	public static final void resetIfExhausted() {
		// Once index has caught up with count, all batches are done. count drops to 0, so refresh
		// returns false until something is marked dirty again.
		if (ResourceCache.index >= ResourceCache.count) {
			ResourceCache.count = 0;
			Platform.updateLoadingState();
		}
	}

	public static final void advanceIndex() {
		UiUtil.loadNextBatch();
		++ResourceCache.index;
	}

	public static final void drawProgress() {
		StateStack.drawProgress(ResourceCache.index, ResourceCache.count);
	}

	public static final boolean refresh() {
		// The count is redone only after a mark, and index restarts at 0 so that drawProgress
		// shows the new run from the start.
		if (ResourceCache.dirty) {
			ResourceCache.dirty = false;
			ResourceCache.count = UiUtil.countLoadBatches();
			ResourceCache.index = 0;
			UiUtil.unloadUnmarked();
			Platform.updateLoadingState();
		}
		return ResourceCache.count > 0;
	}

	public static final int getCount() {
		if (ResourceCache.dirty) {
			refresh();
		}
		return ResourceCache.count;
	}

	public static final void markDirty() {
		UiUtil.clearAllBits();
		ResourceCache.dirty = true;
	}

	public static final void setLevel(final int level) {
		UiUtil.markRegion(level);
		ResourceCache.dirty = true;
	}

	public static final void setFrame(final int frame) {
		UiUtil.markSlot(4, frame);
		ResourceCache.dirty = true;
	}

	public static final String getString(int n) {
		String s;
		// A cached string is returned as is. Otherwise the id table gives the resource number and
		// the string is loaded without being cached; an id of -1 yields null.
		if ((s = ResourceCache.names[n]) == null
				&& (n = ResourceCache.sections[1][n]) != -1) {
			s = Platform.loadString(n);
		}
		return s;
	}

	/**
	 * The argument is not used. This decodes the first type 5 blob as big-endian 4-byte ints,
	 * taking it from cache slot 7 if loaded, else straight from its resource. Trailing bytes short
	 * of a full int are dropped, so 10 bytes give 2 ints.
	 */
	public static int[] loadSection(final int n) {
		byte[] data;
		if ((data = ResourceCache.blobs[7]) == null) {
			data = Platform.loadBytes(ResourceCache.sections[5][0]);
		}
		final byte[] d = data;
		final int[] data2 = new int[d.length >> 2];
		int i = 0;
		int n2 = 0;
		final int length = data2.length;
		for (; n2 < length; ++n2) {
			data2[n2] = ((d[i++] & 0xFF) << 24 | (d[i++] & 0xFF) << 16
					| (d[i++] & 0xFF) << 8 | (d[i++] & 0xFF));
		}
		return data2;
	}

	private static void ensureSection(final int n) {
		if (ResourceCache.sections[n] == null) {
			int[] sec = new int[sizeTable[n]];
			ResourceCache.sections[n] = sec;
			readInts(ResourceCache.sections[n], codeTable[n]);
		}
	}

	public static final void init() {
		// pageOffsets doubles as the done flag, so the tables are read only once.
		if (ResourceCache.pageOffsets != null) {
			return;
		}
		readInts(ResourceCache.pageOffsets = new int[96], 983042);
		readInts(ResourceCache.indexTable = new int[40], 983049);
		ResourceCache.names = new String[158];
		ResourceCache.blobs = new byte[9][];
		ensureSection(0);
		ensureSection(1);
		ensureSection(2);
		ensureSection(3);
		ensureSection(5);
	}

	/**
	 * Steps through frame numbers for group n, slot n2. The start is pageOffsets[n*6+n2] and the
	 * end is the same slot in the next group of six. An n3 of 0 asks for the first frame, which is
	 * start, or 1 if start is 0; any other n3 gives n3+1, and reaching the end returns 0. With
	 * start 0 and end 3: 0 gives 1, 1 gives 2, and 2 gives 3, which hits the end and returns 0.
	 */
	public static final int getFrameIndex(final int n, final int n2, int n3) {
		final int n4 = n * 6;
		final int n5 = ResourceCache.pageOffsets[n4 + n2];
		final int n6 = ResourceCache.pageOffsets[n4 + n2 + 6];
		if (n3 != 0) {
			++n3;
		} else {
			n3 = n5;
			if (n5 == 0) {
				++n3;
			}
		}
		return (n3 >= n6) ? 0 : n3;
	}

	public static boolean isValidType(final int n) {
		return n == 2 || n == 1 || n == 4 || n == 0 || n == 5;
	}

	/**
	 * Type 4 skips the id-table test because init never fills sections[4]. Every other type checks
	 * the same slot that loadResource fills.
	 */
	public static final boolean isLoaded(final int n, final int n2) {
		// entries without a resource id count as loaded
		return (n != 4 && ResourceCache.sections[n][n2] == -1)
				|| switch (n) {
				case 0 -> ResourceCache.blobs[n2] != null;
				case 2 -> ScreenGraphics.getImage(n2) != null;
				case 5 -> ResourceCache.blobs[n2 + 7] != null;
				case 1 -> ResourceCache.names[n2] != null;
				case 4 -> ScreenGraphics.hasFont(n2);
				default -> false;
				};
	}

	public static final void loadResource(final int n, final int n2) {
		switch (n) {
		case 2 -> ScreenGraphics.setImage(n2,
				Platform.getImage(ResourceCache.sections[2][n2]));

		case 5 -> ResourceCache.blobs[n2 + 7] = Platform
				.loadBytes(ResourceCache.sections[5][n2]);
		case 0 -> ResourceCache.blobs[n2] = Platform
				.loadBytes(ResourceCache.sections[0][n2]);
		case 1 -> ResourceCache.names[n2] = Platform
				.loadString(ResourceCache.sections[1][n2]);

		case 4 -> {
			// indexTable[n2] is an offset into indexTable itself. The record there starts with a
			// kind, and only kind 2 builds a font, from five values: the stream's entry in the
			// type 0 ids, the image's entry in the type 2 ids, the packed font bits, and two ints
			// passed to BitmapFont.
			final int index = ResourceCache.indexTable[n2];
			if (ResourceCache.indexTable[index] == 2) {
				final int n3 = ResourceCache.indexTable[index + 1];
				final int n4 = ResourceCache.indexTable[index + 2];
				final int n5 = ResourceCache.indexTable[index + 3];
				final int n6 = ResourceCache.indexTable[index + 4];
				final int n7 = ResourceCache.indexTable[index + 5];
				final Image image = Platform.getImage(ResourceCache.sections[2][n4]);
				final DataInputStream dis = Platform
						.openStream(ResourceCache.sections[0][n3]);
				// The masks take MIDP face bits 0x60, style bits 0x7 and size bits 0x18; on
				// IOException no font is set for slot n2.
				try {
					// face, style and size are packed into one value
					final Font font = Font.getFont(n5 & 0x60,
							n5 & 0x7, n5 & 0x18);
					ScreenGraphics.setFont(n2, new BitmapFont(image,
							dis, font, n6, n7));
				} catch (IOException ex) {
				}
			}
		}
		}
	}

	/**
	 * Fonts, type 4, are left in place here.
	 */
	public static final void unloadResource(final int n, final int n2) {
		switch (n) {
		case 2 -> ScreenGraphics.clearImage(n2);
		case 5 -> ResourceCache.blobs[n2 + 7] = null;
		case 0 -> ResourceCache.blobs[n2] = null;
		case 1 -> ResourceCache.names[n2] = null;
		default -> {
		}
		}
	}

	public static int getSoundId(final int n) {
		return ResourceCache.sections[3][n];
	}

	public static final void clearStrings() {
		ResourceCache.names = null;
		ResourceCache.names = new String[158];
	}

	/**
	 * Reads exactly array.length big-endian ints. If the stream fails, GameEngine.resetState is
	 * called and the rest of the array keeps what it had.
	 */
	private static void readInts(final int[] array, final int n) {
		try {
			final DataInputStream dataInputStream = Platform
					.openStream(n);
			for (int length = array.length, i = 0; i < length; ++i) {
				array[i] = dataInputStream.readInt();
			}
			dataInputStream.close();
		} catch (IOException ex) {
			GameEngine.resetState();
		}
	}

}
