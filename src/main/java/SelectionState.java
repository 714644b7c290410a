/*
 * Drives navigation through a screen graph loaded from one byte resource. Nodes below leafCount
 * are leaves with a Form slot in items, the next childCount nodes hold child lists, and the rest
 * are two-way branch nodes whose choice depends on owner.isCommandEnabled. moveTo sets targetNode
 * and keeps a back stack, and beginSelect resolves branches and works out which leaves need work.
 * runStateMachine then steps through phases 1 to 5: releasing what the old screen held, waiting on
 * timed steps and pending work, and making the target current.
 */
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Image;

public final class SelectionState {

	MenuScreens owner;
	byte[] data;
	/**
	 * Maps an action index given to moveTo to a target node, or to -1 when the action leads to no
	 * node.
	 */
	private short[] nodeIds;
	short[] nodeOffsets;
	/**
	 * Type of each node. Nodes of one type share resources that are released together, and -1
	 * means no type.
	 */
	byte[] nodeTypes;
	int currentNode;
	int targetNode;
	Form currentItem;
	private short[] childList;
	private short[] pendingList;
	Form[] items;
	short[][] itemIds;
	private short[][] childTable;
	/**
	 * Two entries per branch node: the action taken when the command is enabled, then the one
	 * taken otherwise.
	 */
	private short[][] extraTable;
	private int leafCount;
	private int firstChild;
	private int childCount;
	private int childEnd;
	private int extraCount;
	private boolean flagA;
	private boolean flagB;
	/**
	 * Nodes to return to: moveTo pushes when flagB is set, and the -3 action pops.
	 */
	private short[] pathStack;
	private int stackTop;
	int pendingWork;
	int workDone;
	int cost;
	int extraCost;
	private int weight;
	boolean flagC;
	short[] selectionList;
	/**
	 * Saved selection of each leaf, restored on return unless flagA asks for a fresh start at 0.
	 */
	byte[] heights;
	/**
	 * One flag per node type whose resources are held.
	 */
	private boolean[] visited;
	boolean finished;
	long startTime;
	static Hashtable imageCache;
	int modeFlags;
	int subMode;
	int timeLeft;
	int phase;
	int savedNode;
	int prevNode;
	boolean dirtyFlag;

	public SelectionState(final int n, final MenuScreens owner) {
		this.currentNode = -1;
		this.targetNode = -1;
		this.load(n, owner);
	}

	final boolean isActivePhase() {
		return this.phase >= 2 && this.phase <= 4;
	}

	/**
	 * Byte 0 is the action count and byte 1 is skipped. Then come that many big-endian shorts of
	 * nodeIds, then bytes for the type count, leafCount, childCount and branch count. Next are one
	 * type byte and one big-endian offset per node, and finally the starting target node.
	 */
	private void load(final int n, final MenuScreens owner) {
		this.owner = owner;
		final byte[] bytes = Platform.loadBytes(n);
		final int n2 = (this.data = bytes)[0] & 0xFF;
		int n3 = 2;
		this.nodeIds = new short[n2];
		for (int i = 0; i < n2; ++i) {
			this.nodeIds[i] = (short) ((bytes[n3++] & 0xFF) << 8 | (bytes[n3++] & 0xFF));
		}
		this.visited = new boolean[bytes[n3++] & 0xFF];
		this.leafCount = (bytes[n3++] & 0xFF);
		this.firstChild = this.leafCount;
		this.childCount = (bytes[n3++] & 0xFF);
		this.childEnd = this.firstChild + this.childCount;
		final int n4 = bytes[n3++] & 0xFF;
		final int n5 = this.leafCount + this.childCount + n4;
		this.nodeTypes = new byte[n5];
		for (int j = 0; j < n5; ++j) {
			this.nodeTypes[j] = bytes[n3++];
		}
		this.nodeOffsets = new short[n5];
		for (int k = 0; k < n5; ++k) {
			this.nodeOffsets[k] = (short) ((bytes[n3++] & 0xFF) << 8 | (bytes[n3++] & 0xFF));
		}
		this.targetNode = (bytes[n3] & 0xFF);
		this.items = new Form[this.leafCount];
		this.itemIds = new short[this.leafCount][];
		this.childTable = new short[this.childCount][];
		this.extraTable = new short[n4][];
		this.heights = new byte[this.leafCount];
		int l = this.leafCount;
		// Every child node's list is built now. For example, leafCount 3 and childCount 2 make
		// nodes 3 and 4 child nodes, and branch nodes start at 5.
		for (int n6 = 0; n6 < this.childCount; ++n6, ++l) {
			this.buildChildList(l);
		}
		for (int n7 = 0; n7 < n4; ++n7, ++l) {
			final short[][] extraTable = this.extraTable;
			final int childEnd = this.childEnd;
			final byte[] data = this.data;
			int nodeOffset;
			final short[] array = new short[2];
			// The index works out to l itself, since childEnd equals leafCount plus childCount.
			// The two bytes at that offset are the branch's two actions.
			array[0] = toUnsigned(data[nodeOffset = this.nodeOffsets[this.leafCount
			                                                          + this.childCount + (l - this.childEnd)]]);
			array[1] = toUnsigned(data[++nodeOffset]);
			extraTable[l - childEnd] = array;
		}
		this.extraCount = n4;
		// Large enough for every node to be on the stack once.
		this.pathStack = new short[this.leafCount + n4 + this.childCount];
		this.stackTop = 0;
		this.flagB = false;
	}

	private void setPhase(final int phase) {
		this.subMode = 0;
		this.phase = phase;
	}

	private boolean hasPending() {
		return this.pendingWork > 0;
	}

	// Runs the current phase and moves on until a phase has to wait.
	final void runStateMachine() {
		int phase = this.phase;
		while (true) {
			switch (phase) {
			case 1: {
				// Phase 1 tears down the screen being left; with no current node there is nothing
				// to release.
				if (this.currentNode == -1) {
					break;
				}
				// dirtyFlag drops every built leaf item and the image cache together.
				if (this.dirtyFlag) {
					this.dirtyFlag = false;
					for (int leafCount = this.leafCount; --leafCount >= 0;) {
						this.releaseBlock(leafCount);
					}
					SelectionState.imageCache = null;
					this.currentItem = null;
				}
				final byte n = this.nodeTypes[this.targetNode];
				byte b = -1;
				if (this.currentNode != -1) {
					b = this.nodeTypes[this.currentNode];
				}
				if (b != -1) {
					// When leaving for a different type that isMenuKey does not pair with it,
					// every held type except the target's is released, along with the leaf items
					// of that type.
					if (b != n && !MenuScreens.isMenuKey(b, n)) {
						for (int visited = this.visited.length; --visited >= 0;) {
							if (this.visited[visited] && visited != n) {
								this.owner.releaseResource(visited);
								int nodeTypes = this.nodeTypes.length;
								while (--nodeTypes >= 0) {
									if (this.nodeTypes[nodeTypes] == visited
											&& this.isInRange(nodeTypes)) {
										this.releaseBlock(nodeTypes);
									}
								}
								this.visited[visited] = false;
							}
						}
					}
				} else if (this.isInRange(this.currentNode)) {
					// A current node without a type frees only its own leaf item.
					this.releaseBlock(this.currentNode);
				}
				this.currentItem = null;
				this.childList = null;
				this.pendingList = null;
				Platform.releaseMemory();
				break;
			}
			// Phase 4 makes the target current.
			case 4: {
				final byte n2 = this.nodeTypes[this.targetNode];
				if (n2 != -1) {
					this.visited[n2] = true;
				}
				SelectionState.imageCache = null;
				MenuScreens.setPaused(false);
				final int currentNode = this.currentNode;
				this.currentNode = this.targetNode;
				this.targetNode = -1;
				// If the new node is already on the back stack, the stack is cut to below that
				// entry, so returning to a screen discards the path above it.
				for (int stackTop = this.stackTop; --stackTop >= 0;) {
					if (this.pathStack[stackTop] == this.currentNode) {
						this.stackTop = stackTop;
						break;
					}
				}
				final int currentNode2 = this.currentNode;
				if (this.isInRange(currentNode2)) {
					final int n3 = currentNode2;
					this.currentItem = this.items[n3];
					// flagA, set by a forward move, starts the item at selection 0; a back move
					// restores the stored height.
					if (this.flagA) {
						this.currentItem.setSelection(0);
					} else {
						this.currentItem
						.setSelection(this.heights[this.currentNode] & 0xFF);
					}
					// The owner is called with 2 before activate and with 3 after it.
					this.owner.applyOption(n3, this.currentItem, 2);
					this.currentItem.activate();
					this.owner.applyOption(n3, this.currentItem, 3);
					this.flagB = MenuScreens.isReservedKey(n3);
				} else if ((currentNode2 >= this.firstChild && currentNode2 < this.firstChild
						+ this.childCount)) {
					final int n4 = currentNode2;
					// A child list is rebuilt only if its slot is empty.
					if (this.childTable[n4 - this.firstChild] == null) {
						this.buildChildList(n4);
					}
					this.childList = this.childTable[n4
					                                 - this.firstChild];
					this.flagB = MenuScreens.isReservedKey(n4);
				} else {
					// Any other node is a branch, and only its two actions are loaded.
					this.selectChild(currentNode2);
				}
				this.owner.changeScreen(currentNode, this.currentNode,
						this.currentItem);
				break;
			}
			// Phase 5 ends the run: phase returns to 0 and the midlet is told.
			case 5: {
				this.setPhase(0);
				GameMidlet.instance.onTransitionComplete();
				return;
			}
			}
			// For example, a call from beginSelect in phase 0 with savedNode 2, prevNode 5 and
			// pending work does nothing in case 0. phase becomes 1, the nodes differ and savedNode
			// is not -1, so phase 1 waits with modeFlags 2.
			++phase;
			// n6 is the node the selection started from and prevNode is the resolved target. The
			// checks below run only when these differ or work is pending; phase 3 alone waits
			// exactly while work is pending.
			final int n5 = this.savedNode;
			final int prevNode = this.prevNode;
			final int n6 = n5;
			final int n7 = phase;
			boolean b2 = false;
			decided: {
				switch (n7) {
				case 3: {
					b2 = this.hasPending();
					break decided;
				}
				default: {
					if (n6 != prevNode || this.hasPending()) {
						switch (n7) {
						// Phase 1 waits 400 units, with 2 or'd into modeFlags when work is
						// pending, unless there was no starting node.
						case 1: {
							if (n6 == -1) {
								break;
							}
							this.modeFlags = 0;
							if (this.hasPending()) {
								this.modeFlags |= 0x2;
							}
							this.timeLeft = 400;
							b2 = (this.timeLeft > 0);
							break decided;
						}
						case 2: {
							// Phase 2 waits only with a starting node and pending work, then falls
							// into the shared 400-unit wait.
							if (n6 == -1 || !this.hasPending()) {
								break;
							}
							this.modeFlags = 3;
						}
						case 4: {
							// Phase 4 waits only when this.phase, still the phase the call began
							// in, is 3.
							if (n7 == 4) {
								if (this.phase != 3) {
									break;
								}
								this.modeFlags = 2;
							}
							this.timeLeft = 400;
							b2 = (this.timeLeft > 0);
							break decided;
						}
						case 5: {
							this.modeFlags = 1;
							if (this.hasPending()) {
								this.modeFlags |= 0x2;
							}
							this.timeLeft = 400;
							b2 = (this.timeLeft > 0);
							break decided;
						}
						}
					}
					break;
				}
				}
				// Every path that gets here without break decided does not wait, so the loop goes
				// on to that phase's work.
				b2 = false;
			}
			// Entering phase 3 pauses the menus and zeroes workDone and flagC before waiting.
			if (b2) {
				switch (phase) {
				case 3: {
					MenuScreens.setPaused(true);
					this.workDone = 0;
					this.flagC = false;
					Platform.releaseMemory();
					break;
				}
				}
				this.setPhase(phase);
				return;
			}
		}
	}

	/**
	 * While the target lies in the branch range, it becomes current just long enough for
	 * selectChild and moveTo to pick the next target. Chained branches therefore resolve to a leaf
	 * or a child node before anything is counted.
	 */
	final void beginSelect() {
		this.savedNode = this.currentNode;
		while (true) {
			final int targetNode = this.targetNode;
			final int n = this.firstChild + this.childCount;
			if (targetNode < n || targetNode >= n + this.extraCount) {
				break;
			}
			this.currentNode = this.targetNode;
			this.selectChild(this.targetNode);
			if (this.owner.isCommandEnabled(this.targetNode)) {
				this.moveTo(this.pendingList[0]);
			} else {
				this.moveTo(this.pendingList[1]);
			}
		}
		// currentNode goes back to where the selection started, and prevNode keeps the resolved
		// target for runStateMachine.
		this.currentNode = this.savedNode;
		this.prevNode = this.targetNode;
		this.cost = 0;
		final byte n2 = this.nodeTypes[this.targetNode];
		byte b = -1;
		if (!this.dirtyFlag && this.currentNode != -1) {
			b = this.nodeTypes[this.currentNode];
		}
		// With the same type or no type, only the target leaf needs work, and only if its item is
		// not built.
		if (n2 == -1 || n2 == b) {
			final int targetNode2 = this.targetNode;
			if (this.isInRange(targetNode2) && this.items[targetNode2] == null) {
				this.selectionList = new short[] { (short) targetNode2 };
			} else {
				this.selectionList = new short[0];
			}
		} else {
			// A new type costs owner.getCounter for that type unless isMenuKey pairs the two
			// types. Every available leaf of that type without an item is queued, or every one
			// when dirtyFlag is set.
			if (!MenuScreens.isMenuKey(n2,
					b)) {
				this.cost = this.owner.getCounter(n2);
			}
			final Vector vector = new Vector();
			for (int i = 0; i < this.nodeTypes.length; ++i) {
				if (this.nodeTypes[i] == n2 && this.isInRange(i) && (this.items[i] == null || this.dirtyFlag == true) && MenuScreens.isAvailable(i)) {
					vector.addElement(new Short((short) i));
				}
			}
			final int size = vector.size();
			this.selectionList = new short[size];
			for (int j = 0; j < size; ++j) {
				this.selectionList[j] = (Short) vector.elementAt(j);
			}
		}
		this.extraCost = MenuScreens.getRepeatDelay(this.targetNode);
		// For example, cost 2, extraCost 1 and three queued leaves give pendingWork 6; weight
		// keeps 5 percent of progress for the last step.
		this.pendingWork = this.cost + this.extraCost + this.selectionList.length;
		this.weight = 5;
		this.runStateMachine();
	}

	private boolean isInRange(final int n) {
		return n < this.leafCount;
	}

	/**
	 * Branch nodes index extraTable from childEnd. flagB is cleared, so moves made from a branch
	 * are not pushed on the back stack.
	 */
	private void selectChild(final int n) {
		this.pendingList = this.extraTable[n - this.childEnd];
		this.flagB = false;
	}

	/**
	 * The node's offset points at a count byte followed by that many action bytes, each read
	 * through toUnsigned.
	 */
	private void buildChildList(final int n) {
		final byte[] data = this.data;
		int nodeOffset;
		final int n2 = data[nodeOffset = this.nodeOffsets[this.leafCount
		                                                  + (n - this.firstChild)]] & 0xFF;
		final short[] array = new short[n2];
		for (int i = 0; i < n2; ++i) {
			array[i] = toUnsigned(data[++nodeOffset]);
		}
		this.childTable[n - this.firstChild] = array;
	}

	/**
	 * 255 is the no-action marker and maps to -1; other bytes read as 0 to 254.
	 */
	static short toUnsigned(final byte b) {
		final short n = (short) (b & 0xFF);
		return (n == 255) ? -1 : n;
	}

	/**
	 * Big-endian; the top byte is left signed, so the int takes its sign from it.
	 */
	public static int readInt(final byte[] array, int index) {
		return array[index++] << 24 | (array[index++] & 0xFF) << 16
				| (array[index++] & 0xFF) << 8 | (array[index] & 0xFF);
	}

	/**
	 * Reads n records of a 4-byte id and a kind byte from index on, and returns the index 5n bytes
	 * later. If any kind is 2 or 3, every id becomes a SpriteSheet wrapped in an Item in
	 * array3[0]. Otherwise array2[0] gets an Image array, with kind 0 from Platform and kind 1
	 * from ImageCache. If every id is -1, both slots stay null. Loaded objects are shared through
	 * the static imageCache, keyed by id.
	 */
	static int loadImages(final byte[] array, int index, final int n,
			final Image[][] array2, final Item[] array3) {
		array2[0] = null;
		array3[0] = null;
		final int[] array4 = new int[n];
		final byte[] array5 = new byte[n];
		int hasSheets = 0;
		int anyValid = 0;
		for (int i = 0; i < n; ++i) {
			array4[i] = readInt(array, index);
			index += 4;
			// Becomes 1 at the first id other than -1 and then stays 1; the kind check below works
			// the same way for kinds 2 and 3.
			anyValid = (anyValid == 0 && array4[i] == -1) ? 0 : 1;
			array5[i] = array[index++];
			hasSheets = (hasSheets == 0 && array5[i] != 2
					&& array5[i] != 3) ? 0 : 1;
		}
		if (anyValid != 0) {
			if (hasSheets != 0) {
				final SpriteSheet[] sheets = new SpriteSheet[n];
				for (int j = 0; j < n; ++j) {
					final int n2 = array4[j];
					final Integer value = new Integer(n2);
					SpriteSheet sheet;
					if ((sheet = (SpriteSheet) SelectionState.imageCache.get(value)) == null) {
						sheet = ImageCache.loadSpriteSheet(n2);
						SelectionState.imageCache.put(value, sheet);
					}
					sheets[j] = sheet;
				}
				array3[0] = new Item(sheets, true);
			} else {
				array2[0] = new Image[n];
				for (int k = 0; k < n; ++k) {
					final int n3 = array4[k];
					final Integer value2 = new Integer(n3);
					Image image;
					if ((image = (Image) SelectionState.imageCache.get(value2)) == null) {
						if (array5[k] == 0) {
							image = Platform.getImage(n3);
						} else if (array5[k] == 1) {
							image = ImageCache.getImage(n3);
						}
						// Kinds other than 0 and 1 leave a null image, which is not cached.
						if (image != null) {
							SelectionState.imageCache.put(value2, image);
						}
					}
					array2[0][k] = image;
				}
			}
		}
		return index;
	}

	/**
	 * Special values: -1 does nothing, -2 follows the first entry of the current child list, and
	 * -3 returns to the node on top of the stack. A non-negative action is looked up in nodeIds.
	 * If it leads to a node, the current leaf's selection is saved. A target equal to the stack
	 * top counts as going back and pops it; otherwise the current node is pushed when flagB
	 * allows. The owner hears of every non-negative action, even one with no target.
	 */
	final void moveTo(int n) {
		short n2 = -1;
		if (this.stackTop > 0) {
			n2 = this.pathStack[this.stackTop - 1];
		}
		if (n == -1) {
			return;
		}
		if (n == -2) {
			if (this.childList == null || this.childList.length <= 0) {
				return;
			}
			this.moveTo(this.childList[0]);
		} else if (n == -3) {
			this.flagA = false;
			this.targetNode = n2;
			--this.stackTop;
		} else if (n >= 0) {
			final short n3;
			if ((n3 = this.nodeIds[n]) != -1) {
				this.flagA = true;
				this.targetNode = n3;
				if (this.isInRange(this.currentNode)) {
					this.heights[this.currentNode] = (byte) this.currentItem.selected;
				}
				if (n2 == n3) {
					this.flagA = false;
					--this.stackTop;
				} else if (this.flagB) {
					this.pathStack[this.stackTop++] = (short) this.currentNode;
				}
			}
			this.owner.onMenuAction(n);
		}
	}

	/**
	 * Emptying the slot lets beginSelect queue this leaf again.
	 */
	private void releaseBlock(final int n) {
		if (this.items[n] != null) {
			this.items[n].release();
			this.items[n] = null;
		}
	}

	/**
	 * Percent for the transition: 0 in phase 2, 100 in phase 4 or once finished, and -1 outside
	 * phases 2 to 4. During loading, workDone fills 100 minus weight, which is 95 with the weight
	 * of 5 from beginSelect; once flagC is set, the last share fills. With pendingWork 10 and
	 * workDone 4, that is 4*95/10 = 38, or 95+4*5/10 = 97 with flagC.
	 */
	public final int getProgress() {
		final int phase = this.phase;
		if (phase == 2) {
			return 0;
		}
		if (phase == 4) {
			return 100;
		}
		int n = -1;
		if (phase == 3) {
			if (this.finished) {
				return 100;
			}
			final int n2 = 100 - this.weight;
			if (this.flagC) {
				n = n2 + this.workDone * this.weight / this.pendingWork;
			} else {
				n = this.workDone * n2 / this.pendingWork;
			}
		}
		return n;
	}

}
