/*
 * Keeps saved progress: twelve slot values with defaults, twelve slot flags defaulting to -1,
 * twenty results, a last index and a counter. save writes these as 46 big-endian ints in that
 * order, and load reads them back in the same order. Career.unlocked is not stored; load derives
 * it from the results after reset restores the defaults.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public class SaveData {
	public static int[] slotValues;
	public static int[] results;
	public static int[] slotFlags;
	private static boolean[] initialFlags;
	public static int counter;
	public static int lastIndex;
	private static int[] defaultValues;

	static {

		// Only the first three career entries start unlocked.
		SaveData.initialFlags = new boolean[] { true, true, true, false, false,
				false, false, false, false, false, false, false, false, false,
				false, false, false, false, false, false };
		SaveData.defaultValues = new int[] { 57, 314, 5580, 16620, 875, 16024,
				37560, 5560, 5180, 13080, 55040, 56480 };
	}

	public static final void reset() {
		SaveData.slotValues = new int[12];
		SaveData.slotFlags = new int[12];
		SaveData.results = new int[20];
		Career.unlocked = new boolean[20];
		SaveData.lastIndex = -1;
		GameEngine.arraycopy(SaveData.initialFlags, 0, Career.unlocked,
				0, 20);
		SaveData.counter = 0;
		GameEngine.arraycopy(SaveData.defaultValues, 0, SaveData.slotValues, 0,
				12);
		GameEngine.fill(SaveData.slotFlags, 0, 12, -1);
	}

	public static final void load() {
		try {
			// Resetting first means that when there is no save data, the defaults stay in place.
			SaveData.reset();
			byte[] data;
			if ((data = GameEngine.loadData()) != null) {
				final DataInputStream dis = new DataInputStream(
						new ByteArrayInputStream(data));
				for (int n = 0, i = 0; (i < 12); ++i, n++) {
					SaveData.slotValues[n] = dis.readInt();
				}
				for (int j = 0, k = 0; j < 12; ++j, k++) {
					SaveData.slotFlags[k] = dis.readInt();
				}
				for (int n = 0, j = 0; j < 20; ++j, n++) {
					SaveData.results[n] = dis.readInt();
				}
				// Entries 3, 7, 11, 15 and 19 open when all three results just before them are in
				// 1 to 3. Every other entry depends on the result at the nearest index of the form
				// 4m-1 below it, e.g. k 4, 5 and 6 use results[3] and k 8 uses results[7].
				for (int k = 3; k < 20; ++k) {
					if (GameEngine.isAllUnlocked()) {
						Career.unlocked[k] = true;
					} else {
						if ((k + 1) % 4 == 0) {
							int r = 0;
							for (int n = 1; n <= 3; ++n) {
								if (SaveData.results[k - n] > 0
										&& SaveData.results[k - n] <= 3) {
									++r;
								}
							}
							Career.unlocked[k] = r == 3;
						} else {
							final int n2 = ((k + 1) / 4 << 2) - 1;
							Career.unlocked[k] = SaveData.results[n2] > 0
									&& SaveData.results[n2] <= 3;
						}
					}
				}
				SaveData.lastIndex = dis.readInt();
				SaveData.counter = dis.readInt();
				dis.close();
				// The bytes just read are handed to saveDataSlot 0 unchanged.
				GameEngine.saveDataSlot(0, data);
			}
		} catch (IOException ex) {
		}
	}

	public static final void save() {
		try {
			final ByteArrayOutputStream baos = new ByteArrayOutputStream();
			final DataOutputStream dos = new DataOutputStream(baos);
			for (int k = 0; k < 12; ++k) {
				dos.writeInt(SaveData.slotValues[k]);
			}
			for (int k = 0; k < 12; ++k) {
				dos.writeInt(SaveData.slotFlags[k]);
			}
			for (int k = 0; k < 20; ++k) {
				dos.writeInt(SaveData.results[k]);
			}
			// lastIndex and counter follow the arrays, matching the read order in load.
			dos.writeInt(SaveData.lastIndex);
			dos.writeInt(SaveData.counter);
			dos.close();
			GameEngine.saveData(baos.toByteArray());
		} catch (IOException ex) {
		}
	}

}
