import java.io.InputStream;
import java.util.Vector;
import javax.microedition.media.Controllable;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.media.control.VolumeControl;
import javax.microedition.midlet.MIDlet;

public class Townsmen4 extends MIDlet implements PlayerListener {
	short[] commandTable;
	short[][] grid;
	public Display2 canvas;
	public int screenId;
	public int selectedIndex;

	public static byte[] bytesP;

	private static char[] val;

	static short[] flagIndex;

	public boolean[] imageLoaded;
	private boolean[] buttonStates;

	// per sound: [0] id, [1] file number, [2] mime index, [3] priority, [4] flag bits, [5] group
	public static final int[][] buildingTypes;

	public static Object[] eventQueue;
	public static int[][] resourceTable;
	public static byte[] states;
	public static int[] dayTable;
	public static long[] timeStamps;

	public static short startX;
	public static short startY;

	public static final String[] fileSuffixes;

	public static final String[] mimeTypes;

	public static int soundCount;
	public static SoundWorker audioPlayer;
	static boolean reverseOrder;
	static boolean musicEnabled;
	static boolean useGroupMode;
	static int lastSoundId;
	public static int currentMusicId;
	static boolean initialized;
	static int lastMusicId;
	public static String currentMessage;

	public static Townsmen4 instance;

	// integrity keys, compared against GuardTable.values at the start of each method
	public static int guardKey0 = 57360;
	public static int guardKey1 = 46846;
	public static int guardKey2 = 657;
	public static int guardKey3 = 47954;
	public static int guardKey5 = 54115;
	public static int guardKey6 = 61861;
	public static int guardKey7 = 42901;

	public void markAllLoaded() {
		if (guardKey1 != GuardTable.values[1]) return;
		for (int i = 0; i < 62; i++) {
			buttonStates[i] = true;
		}
	}

	public void markFlagged(int i) {
		if (guardKey0 != GuardTable.values[0]) return;
		if (i >= 0 && i < 62) {
			// flagIndex holds 5 entries per button; the first gives the image index. Indices
			// outside 0..61 are ignored.
			short f = flagIndex[i * 5 + 0];
			imageLoaded[f] = true;
			buttonStates[i] = true;
		}
	}

	public static void loadPlayer(int slot) {
		if (guardKey2 != GuardTable.values[2]) return;
		try {
			if (slot >= 0) {
				int type = buildingTypes[slot][0];
				int fileIdx = buildingTypes[slot][1];
				int mimeIdx = buildingTypes[slot][2];
				// Column meaning: [0] sound id, [1] file number, [2] slot whose player is used. A
				// sound whose file is already loaded in slot k gets [2] = k and no player of its
				// own.
				boolean needLoad = resourceTable[slot][1] == -1;
				if (needLoad) {
					// reuse a player that already holds the same file
					for (int k = 0; k < soundCount; k++) {
						if (resourceTable[k][1] == fileIdx) {
							needLoad = false;
							resourceTable[slot][0] = type;
							resourceTable[slot][1] = resourceTable[k][1];
							resourceTable[slot][2] = k;
							break;
						}
					}
				}
				if (needLoad) {
					String prefix = "s";
					if (fileIdx < 10) {
						prefix = prefix + "0";
					}
					// For file 7 this gives "/s07" plus the suffix; for file 12 it gives "/s12"
					// plus the suffix.
					String resourcePath = "/" + prefix + fileIdx + fileSuffixes[mimeIdx];
					String mime = mimeTypes[mimeIdx];
					InputStream in = null;
					try {
						in = openResource("".getClass(), resourcePath);
					} catch (Exception unused) {
						// ignore
					}
					try {
						in.available();
						eventQueue[slot] = Manager.createPlayer(in, mime);
					} catch (Exception unused) {
						// ignore
					}
					Player p = (Player) eventQueue[slot];
					try {
						p.realize();
					} catch (Exception unused) {
					}
					try {
						p.prefetch();
					} catch (Exception unused) {
					}
					try {
						p.addPlayerListener(instance);
					} catch (Exception unused) {
					}
					eventQueue[slot] = p;
					resourceTable[slot][0] = type;
					resourceTable[slot][2] = slot;
					resourceTable[slot][1] = fileIdx;
					try {
						in.close();
					} catch (Exception unused) {
					}
				}
				// The slot's player index points at a slot without a player, so every entry
				// sharing this file number is reset to -1 and loading is retried. The recursion
				// continues only while lastSoundId is at most 2.
				if (eventQueue[resourceTable[slot][2]] == null) {
					for (int k = 0; k < soundCount; k++) {
						if (resourceTable[k][1] == resourceTable[slot][1]) {
							resourceTable[k][2] = -1;
							resourceTable[k][1] = -1;
							resourceTable[k][0] = -1;
						}
					}
					lastSoundId++;
					if (lastSoundId <= 2) {
						loadPlayer(slot);
					}
				}
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	public static void playSound(int buildingId) {
		if (guardKey1 != GuardTable.values[1]) return;
		Player p = null;
		try {
			int idx = findIndex(buildingId);
			// Only slots in state 0 (started) count. With none playing, maxPri stays
			// Integer.MIN_VALUE, so almost any priority may play.
			int maxPri = Integer.MIN_VALUE;
			if (idx >= 0) {
				for (int k = 0; k < soundCount; k++) {
					if (states[k] == 0) {
						int pri = buildingTypes[k][3];
						if (maxPri < pri) {
							maxPri = pri;
						}
					}
				}
				boolean canPlay = false;
				if (idx >= 0) {
					int myPri = buildingTypes[idx][3];
					if (reverseOrder) {
						// With reverseOrder, equal priority may interrupt; otherwise it must be
						// strictly higher.
						canPlay = myPri >= maxPri;
					} else {
						canPlay = myPri > maxPri;
					}
				}
				if (canPlay) {
					stopLowerPriority(buildingId);
					int resourceIdx = resourceTable[idx][2];
					boolean playing = false;
					// currentMusicId counts attempts here, up to 3, and is reset to 0 afterwards.
					// A player that is not PREFETCHED causes all channels to be released before
					// the next try.
					while (!playing && currentMusicId < 3) {
						if (resourceIdx < 0) {
							loadPlayer(idx);
							resourceIdx = resourceTable[idx][2];
						}
						if (resourceIdx >= 0 && eventQueue[resourceIdx] != null) {
							p = (Player) eventQueue[resourceIdx];
							playing = p.getState() == Player.PREFETCHED;
							if (!playing) {
								releaseAll();
							}
						}
						currentMusicId++;
					}
					currentMusicId = 0;
					if (playing) {
						try {
							int state = p.getState();
							if (state != Player.PREFETCHED && state != Player.CLOSED) {
								p.prefetch();
							}
						} catch (Exception ex) {
							return;
						}
						try {
							if (musicEnabled) {
								p.setMediaTime(0L);
							}
						} catch (Exception unused) {
						}
						try {
							p.setLoopCount(1);
							p.start();
							states[idx] = 0;
						} catch (Exception unused) {
						}
						try {
							VolumeControl vc = (VolumeControl) ((Controllable) p).getControl("VolumeControl");
							// Flag bit 5 selects startY instead of startX. Both are scaled from
							// 0..125 to 0..255, multiplying first to keep precision: startX 50
							// gives 255*50/125 = 102.
							boolean panLeft = (((1 << 5) & buildingTypes[idx][4]) >> 5) == 1;
							if (!panLeft) {
								vc.setLevel(0 + 255 * startX / 125);
							} else {
								vc.setLevel(0 + 255 * startY / 125);
							}
						} catch (Exception unused) {
						}
					}
				}
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	public static void stopSound(int buildingId) {
		if (guardKey2 != GuardTable.values[2]) return;
		try {
			if (buildingId >= 0) {
				int idx = findIndex(buildingId);
				int resourceIdx = resourceTable[idx][2];
				if (resourceIdx >= 0) {
					Player p = (Player) eventQueue[resourceIdx];
					try {
						if (p.getState() != Player.CLOSED) {
							p.stop();
						}
					} catch (Exception unused) {
						// ignore
					}
					states[idx] = 1;
					// Flag bit 1 keeps the player loaded after stopping. Without it the player is
					// released and the slot is reset to -1, so loadPlayer must run again before
					// the next play.
					boolean shouldCleanup = !(((1 << 1) & buildingTypes[idx][4]) >> 1 == 1);
					if (shouldCleanup) {
						try {
							// Order matters: deallocate moves a PREFETCHED player back to
							// REALIZED, so the next check then closes it. A player that was never
							// prefetched is closed directly.
							if (p.getState() == Player.PREFETCHED) {
								p.deallocate();
							}
							if (p.getState() == Player.REALIZED || p.getState() == Player.UNREALIZED) {
								p.close();
							}
						} catch (Exception unused) {
							// ignore
						}
						eventQueue[idx] = null;
						resourceTable[idx][0] = -1;
						resourceTable[idx][1] = -1;
						resourceTable[idx][2] = -1;
						states[idx] = -1;
					}
				}
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	public void playerUpdate(Player p, String event, Object data) {
		if (guardKey1 != GuardTable.values[1]) return;
		try {
			int playerSlot = -1;
			for (int k = 0; k < soundCount; k++) {
				if (p == (Player) eventQueue[k]) {
					playerSlot = k;
					break;
				}
			}
			int buildingId = -1;
			int slot = -1;
			// Players can be shared between slots, so the slot is found through column [2], and
			// only a slot in state 0 counts.
			for (int k = 0; k < soundCount; k++) {
				if (playerSlot == resourceTable[k][2] && states[k] == 0) {
					buildingId = resourceTable[k][0];
					slot = findIndex(buildingId);
					break;
				}
			}
			if (slot >= 0) {
				if (event == PlayerListener.STOPPED) {
					releaseChannel(buildingId);
					return;
				}
				if (event == PlayerListener.END_OF_MEDIA) {
					releaseChannel(buildingId);
					// State 2 marks a natural end. tryChainNext acts only on exclusive sounds in
					// this state.
					states[slot] = 2;
					tryChainNext(slot);
					return;
				}
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	public static void initSounds() {
		if (guardKey1 != GuardTable.values[1]) return;
		try {
			soundCount = buildingTypes.length;
			// The arrays are allocated once; each call resets every slot to -1 and drops all
			// players.
			if (eventQueue == null) {
				eventQueue = new Object[soundCount];
				resourceTable = new int[soundCount][4];
				states = new byte[soundCount];
				dayTable = new int[soundCount];
				timeStamps = new long[soundCount];
			}
			for (int i = 0; i < soundCount; i++) {
				resourceTable[i][0] = -1;
				resourceTable[i][1] = -1;
				resourceTable[i][2] = -1;
				states[i] = -1;
				dayTable[i] = -1;
				timeStamps[i] = -1;
				eventQueue[i] = null;
			}
			System.gc();
			boolean needsAsync = false;
			for (int i = 0; i < soundCount; i++) {
				int flags = buildingTypes[i][4];
				// Flag bit 0 loads the player now; any bit 2 sound starts the SoundWorker thread.
				boolean isAutoLoad = ((1 << 2) & flags) >> 2 == 1;
				boolean shouldLoad = ((1 << 0) & flags) >> 0 == 1;
				if (shouldLoad && eventQueue[i] == null) {
					loadPlayer(i);
				}
				if (isAutoLoad) {
					needsAsync = true;
				}
			}
			if (needsAsync) {
				if (audioPlayer == null) {
					audioPlayer = new SoundWorker();
				}
				audioPlayer.start();
			}
			initialized = true;
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	public static void requestPlay(int buildingId) {
		if (guardKey0 != GuardTable.values[0]) return;
		try {
			if (buildingId < 0) {
				return;
			}
			int idx = findIndex(buildingId);
			if (idx < 0) {
				return;
			}
			int flags = buildingTypes[idx][4];
			boolean isAutoLoad = ((1 << 2) & flags) >> 2 == 1;
			boolean isExclusive = (((1 << 3) & flags) >> 3) == 1;
			if (bytesP[0] != 1) {
				return;
			}
			// Having passed the bytesP check, only slot 0 or exclusive sounds go on.
			boolean shouldPlay = idx <= 0 || isExclusive || bytesP[0] != 1;
			if (!shouldPlay) {
				return;
			}
			int targetId = buildingId;
			// Group -1 means no group. Otherwise a random member, possibly the same sound, is
			// picked, unless the sound is exclusive.
			if (buildingTypes[idx][5] >= 0) {
				// pick a random sound from the same group
				Vector candidates = new Vector(1, 1);
				int group = buildingTypes[idx][5];
				for (int k = 0; k < soundCount; k++) {
					if (buildingTypes[idx][5] >= 0 && buildingTypes[k][5] == group) {
						candidates.addElement(new Integer(buildingTypes[k][0]));
					}
				}
				int cnt = candidates.size();
				if (cnt > 1 && !isExclusive) {
					targetId = ((Integer) candidates.elementAt(randomBetween(0, cnt - 1))).intValue();
				}
			}
			int chosenId = targetId;
			// Flag bit 2 routes playback through SoundWorker, restarting it if it is not running.
			// Other sounds go through setPending.
			if (isAutoLoad) {
				if (!SoundWorker.running) {
					audioPlayer = new SoundWorker();
					audioPlayer.start();
				}
				SoundWorker.play(chosenId);
			} else {
				setPending(chosenId);
			}
			// State 4 marks a requested sound that is not yet playing, so stopLowerPriority still
			// treats it as active.
			if (states[idx] != 0) {
				states[idx] = 4;
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	public static void stopLowerPriority(int buildingId) {
		if (guardKey3 != GuardTable.values[3]) return;
		try {
			int idx = findIndex(buildingId);
			if (idx >= 0) {
				int myPri = buildingTypes[idx][3];
				boolean myExclusive = (((1 << 3) & buildingTypes[idx][4]) >> 3) == 1;
				for (int k = 0; k < soundCount; k++) {
					boolean mustStop;
					if (reverseOrder) {
						mustStop = buildingTypes[k][3] <= myPri;
					} else {
						mustStop = buildingTypes[k][3] < myPri;
					}
					// Only started (0) or requested (4) sounds are stopped by priority; ended
					// sounds (2) are always stopped.
					if (states[k] != 0 && states[k] != 4) {
						mustStop = false;
					}
					if (states[k] == 2) {
						mustStop = true;
					}
					if (mustStop) {
						int targetId = resourceTable[k][0];
						int flags2 = buildingTypes[k][4];
						boolean otherEx = (((1 << 3) & flags2) >> 3) == 1;
						boolean stopAllowed = (((1 << 4) & flags2) >> 4) == 1;
						boolean shouldStop = false;
						// Flag bit 4 limits stopping to sounds with the same exclusive bit (bit 3)
						// as the new one.
						if (stopAllowed) {
							shouldStop = (otherEx && myExclusive) || (!otherEx && !myExclusive);
						} else {
							shouldStop = true;
						}
						if (shouldStop) {
							dispatchStop(targetId, buildingId);
						}
					}
				}
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	public static void dispatchStop(int soundId, int fromId) {
		if (guardKey0 != GuardTable.values[0]) return;
		try {
			int idx = findIndex(soundId);
			// The test is idx > 0, so the sound in slot 0 is never stopped from here.
			if (idx > 0) {
				if (useGroupMode) {
					releaseAll();
				} else {
					states[idx] = 1;
					releaseChannel(soundId);
				}
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	public static void releaseChannel(int buildingId) {
		if (guardKey5 != GuardTable.values[5]) return;
		try {
			if (buildingId >= 0) {
				int idx = findIndex(buildingId);
				boolean isAutoLoad = ((1 << 2) & buildingTypes[idx][4]) >> 2 == 1;
				if (!isAutoLoad) {
					stopSound(buildingId);
				} else {
					SoundWorker.stop(buildingId);
				}
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	public static boolean tryChainNext(int idx) {
		if (guardKey5 != GuardTable.values[5]) return false;
		boolean chained = false;
		try {
			int currentId = resourceTable[idx][0];
			if (idx >= 0) {
				boolean isExclusive = (((1 << 3) & buildingTypes[idx][4]) >> 3) == 1;
				boolean reachedEnd = states[idx] == 2;
				if (isExclusive && reachedEnd) {
					int nextId = currentId;
					if (buildingTypes[idx][5] >= 0) {
						Vector choices = new Vector(1, 1);
						int group = buildingTypes[idx][5];
						for (int k = 0; k < soundCount; k++) {
							// The current id is excluded, so the loop below always ends on a
							// different sound. With fewer than two other members, nextId stays
							// currentId and the same sound is requested again.
							if (buildingTypes[idx][5] >= 0 && buildingTypes[k][5] == group && currentId != buildingTypes[k][0]) {
								choices.addElement(new Integer(buildingTypes[k][0]));
							}
						}
						int cnt = choices.size();
						if (cnt > 1) {
							for (nextId = currentId; nextId == currentId; nextId = ((Integer) choices.elementAt(randomBetween(0, cnt - 1))).intValue()) {
							}
						}
					}
					if (nextId < 0) {
						nextId = buildingTypes[idx][0];
					}
					states[idx] = 2;
					requestPlay(nextId);
					chained = true;
				}
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return chained;
	}

	public static void releaseAll() {
		if (guardKey2 != GuardTable.values[2]) return;
		try {
			for (int k = 0; k < soundCount; k++) {
				int id = resourceTable[k][0];
				releaseChannel(id);
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	public static void setPending(int buildingId) {
		if (guardKey2 != GuardTable.values[2]) return;
		try {
			// In group mode only one pending id is kept until flushPending plays it. A lower
			// priority never replaces it; an equal one replaces it only with reverseOrder.
			if (useGroupMode) {
				boolean replace = true;
				if (lastMusicId >= 0) {
					int curIdx = findIndex(lastMusicId);
					int newIdx = findIndex(buildingId);
					int curPri = buildingTypes[curIdx][3];
					int newPri = buildingTypes[newIdx][3];
					boolean worse = reverseOrder ? newPri < curPri : newPri <= curPri;
					if (worse) {
						replace = false;
					}
				}
				if (replace) {
					lastMusicId = buildingId;
				}
			} else {
				playSound(buildingId);
			}
			findIndex(lastMusicId);
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	public static void flushPending() {
		if (guardKey1 != GuardTable.values[1]) return;
		try {
			if (lastMusicId >= 0) {
				findIndex(lastMusicId);
				playSound(lastMusicId);
				lastMusicId = -1;
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	public static int findIndex(int buildingId) {
		// Returns 0, not -1, when the guard check fails.
		if (guardKey6 != GuardTable.values[6]) return 0;
		int idx = -1;
		try {
			for (int k = 0; k < soundCount; k++) {
				// Loaded ids in resourceTable are searched first, then the static table. The
				// result is -1 when neither holds the id.
				if (resourceTable[k][0] == buildingId) {
					idx = k;
					break;
				}
			}
			if (idx == -1) {
				for (int k = 0; k < soundCount; k++) {
					if (buildingTypes[k][0] == buildingId) {
						idx = k;
						break;
					}
				}
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return idx;
	}

	public void loadDescriptor() {
		if (guardKey0 != GuardTable.values[0]) return;
		InputStream in = null;
		currentMessage = null;
		try {
			in = openResource(getClass(), "/mi");
			byte[] buf = new byte[2];
			in.read(buf);
			// "/mi" starts with a two-byte big-endian length: bytes 0x01 0x2C give 300. The text
			// is kept only if a single read returns all of it.
			int len = ((buf[0] & 0xff) << 8) | (buf[1] & 0xff);
			if (len > 0) {
				byte[] data = new byte[len];
				int got = in.read(data);
				if (got == len) {
					currentMessage = new String(data);
				}
			}
		} catch (Exception unused) {
		} finally {
			try {
				in.close();
			} catch (Exception unused) {
			}
		}
		// grid[3] is replaced only when a message was read.
		if (currentMessage != null) {
			grid[3] = commandTable;
		}
	}

	public boolean requestPlatform() {
		if (guardKey2 != GuardTable.values[2]) return false;
		boolean success = false;
		if (currentMessage != null) {
			try {
				success = platformRequest(currentMessage);
			} catch (Exception unused) {
			}
		}
		return success;
	}

	public void initLocale() {
		if (guardKey7 != GuardTable.values[7]) return;
		int result = loadHeader();
		exitIfNegative(result);
		String locale = System.getProperty("microedition.locale");
		// When the property is absent, null is passed to loadLanguage.
		if (locale != null) {
			locale = locale.toUpperCase();
		}
		result = loadLanguage(locale);
		exitIfNegative(result);
	}

	public void reserved() {
		if (guardKey3 != GuardTable.values[3]) return;
	}
}
