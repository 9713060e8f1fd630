import java.util.Vector;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.PlayerListener;
import javax.microedition.midlet.MIDlet;

public class Townsmen4 extends MIDlet implements PlayerListener
{
	public int screenId;
	public boolean paused;
	public int counter;

	public static byte[] bytesP;

	private static char[] charBuffer;

	static short[] itemNameIds;

	public int focusIndex;
	public int scrollOffset;

	static short[] flagIndex;
	static short[] dialogIds;
	static short[] buildingIds;
	static short[] itemIds;

	private String[] activeItems;
	private String[] choiceLabels;
	private boolean dirty2;
	private int lineCount;
	private int cursor;
	/** index of the first enabled item */
	private int minCursor;
	private boolean active;

	public boolean dialogOpen;

	public Image[] images;

	byte[] drawType;
	short[] spriteX, spriteY;

	public static String currentMessage;

	static int screenWidth, screenHeight;

	public static Font font;

	/** key code of the pending key press, 0 when none */
	public int dialogIndex;

	public int coins;
	public int coinLevel;
	public boolean exist;
	public boolean isSpeedUp;
	public int eventDelay;
	public int answerIndex;
	public int answerStartTick;
	public boolean answerSelected;
	public boolean answerConfirmed;
	public String currentText;
	public Cell command;
	public byte satisfaction;
	public boolean carryOver;
	public int populationCount;
	public int foodCount;
	public int playerCount;
	public byte dayLevel;
	public byte dayPhase;
	public boolean flagN;
	public boolean autumn;
	public Cell player;

	byte[] saveData;

	int endingKind;
	boolean nextLevel;
	boolean levelReady;
	boolean levelIntro;
	byte level;
	boolean campaign;

	String messageText;

	public boolean fastForward;
	public int hp;
	public int introFrames;
	public GameMenu game;
	public byte id;
	public boolean busy;

	// key sequence state
	boolean[] eventFlags;
	int eventTimer;

	/**
	 * effect groups: [0] frames left, [1] particle count, [2]/[3] cell column/row,
	 * [4..11] spawn parameters, [12..19] indexes of the particle slots
	 */
	private short[][] effectGroups;
	/**
	 * particle slots: [0] wait before showing, [1]/[2] offset, [3] frame,
	 * [4] frame span, [5] ticks left of the current frame
	 */
	private short[][] effectSlots;

	Vector eventQueue2;
	int pageCount;
	int autoSaveTicks;
	int caravanTarget;
	byte[][] caravanRoutes;
	byte caravanState;
	boolean eventPending2;
	int maxTicks;

	public int mapWidth2;
	public int mapHeight2;
	public Cell[][] cellRect1;
	public int cursorCol;
	public int cursorRow;

	int activeGroup;

	public Vector activeTasks;
	public int minDelay;
	public int autumnCooldown;

	Vector pendingTasks;

	byte[] mapBuffer;
	byte forecastDays;
	int forecastIndex;
	boolean fastScroll;

	public int[][] exclusives;
	public Cell[] morm;
	public int cellIndex;

	Vector animalEvents;

	/**
	 * Every method below starts by comparing one of these values with Guard.tokens at the same
	 * index and returns without doing anything on a mismatch, so changing a value here disables
	 * the methods that check it.
	 */
	public static int guardToken1 = 46846;
	public static int guardToken2 = 657;
	public static int guardToken3 = 47954;
	public static int guardToken4 = 57360;
	public static int guardToken5 = 54115;
	public static int guardToken6 = 61861;
	public static int guardToken7 = 42901;

	/**
	 * The cursor stays within minCursor-1 .. lineCount. Up and down keys are ignored, and left
	 * unconsumed, until the choices are shown.
	 */
	public void navigateMenu()
	{
		if(guardToken2 != Guard.tokens[2])
			return;

		switch(dialogIndex)
		{
			case -5:
			case 53:
				// On the last page with the choices already shown, confirming closes the text and
				// drops all queued pages.
				if(pageCount <= 1 && dirty2)
				{
					eventQueue2 = new Vector();
					paused = false;
					startLevel(26);
					break;
				}

				if(!dirty2)
				{
					// The first confirm on a page reveals the choice labels instead of advancing.
					cursor = minCursor-1;
					dirty2 = true;
					active = true;
					activeItems = choiceLabels;
					break;
				}

				// pageCount counts the pages still to show, including the current one, so pages
				// are read from the front. For example, with 3 queued and pageCount 3, this shows
				// element 3-2 = 1.
				pageCount--;
				initText((short[])eventQueue2.elementAt(eventQueue2.size()-pageCount));
				reserved();
				break;

			case -2:
			case 56:
				if(!dirty2) return;

				// move cursor down
				if(cursor < lineCount)
				{
					cursor++;
					active = true;
				}

				break;

			case -1:
			case 50:
				if(!dirty2) return;

				// move cursor up
				if(cursor >= minCursor)
				{
					cursor--;
					active = true;
				}

				break;
		}

		dialogIndex = 0;
	}

	public void handleFire()
	{
		if(guardToken4 != Guard.tokens[4])
			return;

		// Key -6 during fast forward only stops it. Clearing dialogIndex keeps the -6 case below
		// from starting another round.
		if(fastForward && dialogIndex == -6)
		{
			fastForward = false;
			busy = false;
			dialogIndex = 0;
		}

		if(dialogIndex == 48)
		{
			// A sound is played only on resume. Screens above 23 get a random one from 2..10, and
			// screens 3..23 get sound 1.
			if(paused)
			{
				if(screenId > 23)
					requestPlay(randomBetween(2, 10));
				else if(screenId > 2)
					requestPlay(1);
			}

			paused = !paused;
			dialogOpen = false;
			introFrames = 0;

			active = true;
			game.redraw = true;
		}

		// While paused, busy or showing a dialog, keys are swallowed without moving the cursor.
		if(busy || paused || dialogOpen)
		{
			dialogIndex = 0;
			return;
		}

		// move the control
		if(bytesP[3] == 1)
			moveCursor();
		else moveCursorKeypad();

		switch(dialogIndex)
		{
			case -6:
				// Shows the first of the 3 exclusive slots with a positive [1]. Setting [1] to 0
				// means each slot is shown once. If none is pending, fast forward starts instead.
				cellIndex = -1;

				// Get the first exclusive unit
				for(int i = 0; i < 3; i++)
					if(exclusives[i][1] > 0)
					{
						cellIndex = i;
						break;
					}

				if(cellIndex != -1)
				{
					exclusives[cellIndex][1] = 0;

					currentText =
							(new StringBuffer())
							.append(getString(33))
							.append(" ").append(exclusives[cellIndex][2]+1).append(":\n")
							.append(getString(exclusives[cellIndex][7]))
							.toString();
					int pic = 38;

					// Message 45 also names an item ([3]) and an amount ([4]) and uses picture 37
					// instead of 38.
					if (exclusives[cellIndex][7] == 45)
					{
						currentText =  (new StringBuffer()).append(currentText).append("\n").append(getString(itemNameIds[exclusives[cellIndex][3]])).append(" ").append(exclusives[cellIndex][4]).toString();
						pic = 37;
					}

					if ((morm[cellIndex]) != null)
					{
						setCursor(morm[cellIndex].col, morm[cellIndex].row);
						queueRequest(0, -2);
						busy = true;
					}

					requestPlay(pic);
				}
				else
				{
					fastForward = true;
					hp = coinLevel;
				}

				busy = true;
				break;

			case -5:
			case 53:
				game.previous = 0;
				game.open(cellRect1[cursorRow][cursorCol].type);
				break;

			case 35:
				setCursor(player.col, player.row);
				break;

			case 42:
				game.open(143);
				break;
		}

		updateCursor();
		dialogIndex = 0;
	}

	/** typing 0-8-3-6-7-5-2-7 raises the unlocked level in the save data to 13 */
	public void checkKeySequence()
	{
		if(guardToken6 != Guard.tokens[6])
			return;

		switch(dialogIndex)
		{
			// '0' always restarts the sequence and consumes the key, even in the middle of an
			// earlier attempt.
			case 48:
				for(int i = 0; i < eventFlags.length; i++)
					eventFlags[i] = false;

				eventFlags[0] = true;
				eventTimer = 1;
				dialogIndex = 0;
				break;

			case 50:
				if((eventTimer != 0) && (eventFlags[(eventTimer - 1)] == true) && (eventTimer == 6))
				{
					eventFlags[eventTimer] = true;
					eventTimer += 1;
					dialogIndex = 0;
					break;
				}

				for(int i = 0; i < eventFlags.length; i++)
					eventFlags[i] = false;

				eventTimer = 0;
				break;

			case 51:
				if((eventTimer != 0) && (eventFlags[(eventTimer - 1)] == true) && (eventTimer == 2))
				{
					eventFlags[eventTimer] = true;
					eventTimer += 1;
					dialogIndex = 0;
					break;
				}

				for(int i = 0; i < eventFlags.length; i++)
					eventFlags[i] = false;

				eventTimer = 0;
				break;

			case 53:
				if((eventTimer != 0) && (eventFlags[(eventTimer - 1)] == true) && (eventTimer == 5))
				{
					eventFlags[eventTimer] = true;
					eventTimer += 1;
					dialogIndex = 0;
					break;
				}

				for(int i = 0; i < eventFlags.length; i++)
					eventFlags[i] = false;

				eventTimer = 0;
				break;

			case 54:
				if((eventTimer != 0) && (eventFlags[(eventTimer - 1)] == true) && (eventTimer == 3))
				{
					eventFlags[eventTimer] = true;
					eventTimer += 1;
					dialogIndex = 0;
					break;
				}

				for(int i = 0; i < eventFlags.length; i++)
					eventFlags[i] = false;

				eventTimer = 0;
				break;

			case 55:
				if((eventTimer != 0) && (eventFlags[(eventTimer - 1)] == true) && (eventTimer == 4))
				{
					eventFlags[eventTimer] = true;
					eventTimer += 1;
					dialogIndex = 0;
					break;
				}
				else if((eventTimer != 0) && (eventFlags[(eventTimer - 1)] == true) && (eventTimer == 7))
				{
					saveData[1] = 13;
					processSaveState();
					Display.getDisplay(this).vibrate(300);

					for(int i = 0; i < eventFlags.length; i++)
						eventFlags[i] = false;

					eventTimer = 0;
					break;
				}

				for(int i = 0; i < eventFlags.length; i++)
					eventFlags[i] = false;

				eventTimer = 0;
				break;

			case 56:
				if((eventTimer != 0) && (eventFlags[(eventTimer - 1)] == true) && (eventTimer == 1))
				{
					eventFlags[eventTimer] = true;
					eventTimer += 1;
					dialogIndex = 0;
					break;
				}

				for(int i = 0; i < eventFlags.length; i++)
					eventFlags[i] = false;

				eventTimer = 0;
				break;

			default:
				if(dialogIndex != 0)
				{
					for(int i = 0; i < eventFlags.length; i++)
						eventFlags[i] = false;
					eventTimer = 0;
				}

				break;
		}
	}

	/**
	 * game.items holds pairs whose odd entries are target modes, so forecastIndex always steps by
	 * 2 and points at a pair. mapBuffer is a stack of saved forecastIndex values with forecastDays
	 * as its depth.
	 */
	public void processArrowKeys()
	{
		if(guardToken2 != Guard.tokens[2])
			return;

		switch(dialogIndex)
		{
			case -7:
				if(game.current == 115)
					break;

				// Target 100 ends the dialog instead of opening a mode.
				if(game.items[1] == 100)
				{
					f_handleDialogAction();
					break;
				}

				// "save" current mode
				fastScroll = true;
				game.previous = game.current;

				// set forecastIndex to previous mode and retrieve it
				if(forecastDays > 0)
					forecastDays--;

				// Back pops one saved position and opens the mode in game.items[1]. The stack
				// never goes below depth 0.
				forecastIndex = mapBuffer[forecastDays];
				game.open(game.items[1]);

				break;

			case -6:
			case -5:
			case 53:
				dialogIndex = 0;

				if(forecastIndex == 0)
					fastScroll = true;
				else fastScroll = false;

				if(game.items[(forecastIndex + 1)] == 100)
				{
					f_handleDialogAction();
					break;
				}

				// Targets 181..188 open directly and leave the stack untouched.
				if(((game.items[(forecastIndex + 1)] >= 185) && (game.items[(forecastIndex + 1)] <= 188)) ||
						((game.items[(forecastIndex + 1)] >= 181) && (game.items[(forecastIndex + 1)] <= 184)))
				{
					game.open(game.items[(forecastIndex + 1)]);
					break;
				}

				// These modes replace the current one instead of nesting, so the stack is popped
				// rather than pushed. Leaving mode 174 from a non-first entry pops twice.
				if ((game.items[(forecastIndex + 1)] != 111) && ((fastScroll) || (game.items[(forecastIndex + 1)] == cellRect1[cursorRow][cursorCol].type) || ((game.current >= 168) && (game.current <= 173)) || ((game.current >= 126) && (game.current <= 138))))
				{
					// "save" current mode
					game.previous = game.current;
					game.open(game.items[(forecastIndex + 1)]);

					// set forecastIndex to previous mode and retrieve it
					if(forecastDays > 0)
					{
						forecastDays--;

						if((game.previous == 174) && (forecastIndex != 0))
						{
							forecastDays--;
						}
					}

					forecastIndex = mapBuffer[forecastDays];
					// The restored index is checked against game.items after the open and falls
					// back to 0 when out of range.
					if(game.items.length-1 < forecastIndex)
					{
						forecastIndex = 0;
					}

					break;
				}

				// "save" current mode
				game.previous = game.current;

				// set current mode without clear the mode list
				game.open(game.items[(forecastIndex + 1)]);
				// The position is pushed only after the open. forecastIndex still holds the entry
				// chosen in the old list.
				mapBuffer[forecastDays] = (byte)forecastIndex;
				forecastDays++;
				forecastIndex = 0;

				break;

			case -4:
			case 54:
				// The selection wraps: with 6 entries the indexes run 0, 2, 4, then back to 0.
				// Going back from 0 lands on 4.
				if(forecastIndex >= (game.items.length-2))
				{
					forecastIndex = 0;
					break;
				}

				forecastIndex += 2;
				break;

			case -3:
			case 52:
				if(forecastIndex <= 0)
				{
					forecastIndex = game.items.length-2;
					break;
				}

				forecastIndex -= 2;
				break;

			case -2:
			case 56:
				// Down and up jump straight to the entry whose target is 181 or 185, if the list
				// has one.
				for(int i = 0; i < game.items.length; i += 2)
				{
					if(game.items[i+1] == 181)
					{
						game.open(game.items[i+1]);
						break;
					}
				}

				break;

			case -1:
			case 50:
				for(int i = 0; i < game.items.length; i += 2)
				{
					if(game.items[i+1] == 185)
					{
						game.open(game.items[i+1]);
						break;
					}
				}

				break;

			case 42:
				if(game.current == 143)
					startLevel(26);

				break;

			case 48:
				if(game.current == 145)
					startLevel(26);

				break;
		}

		dialogIndex = 0;
	}

	public void layoutTextScreen()
	{
		if(guardToken3 != Guard.tokens[3])
			return;

		reserved();

		// number of text lines that fit on the screen
		game.visibleLines = (screenHeight - flagIndex[92] - 72) / font.getHeight();

		paused = false;
		introFrames = 0;
		active = true;
	}

	/**
	 * Handles confirming the open dialog.
	 */
	public void f_handleDialogAction() {
		if (guardToken6 != Guard.tokens[6]) {
			return;
		}

		if (game.current == 144) {
			noop();

			// Mode 144 advances the campaign up to level 13. carryOver is set before
			// resetGameState so satisfaction and dayLevel survive into the next level.
			if (campaign && level < 13) {
				nextLevel = true;
				levelIntro = true;
				carryOver = true;

				level++;
				coins = 0;

				resetGameState();

				// Any exception while loading is ignored and play continues with whatever state
				// was set.
				try {
					loadLevel(level);
				} catch (Exception e) {
				}

				// The unlocked level in saveData[1] only ever rises, and it is written out only
				// when it does.
				if (saveData[1] < level) {
					saveData[1] = level;

					processSaveState();
				}

				levelReady = true;

				startLevel(26);
			}
			else {
				focusIndex = 0;
				scrollOffset = 0;

				startLevel(3);
				requestPlay(1);
			}
		}
		else {
			if (game.kind == 11 && cellIndex != -1) {
			}

			startLevel(26);

			if (!eventQueue2.isEmpty()) {
				startLevel(32);
			}
		}

		// current -1 marks that no menu mode is open.
		game.previous = 0;
		game.current = -1;
	}

	public void renderZLayer() {
		if (guardToken2 != Guard.tokens[2]) {
			return;
		}

		for (int i = 0; i < itemIds.length; i++) {
			markFlagged(itemIds[i]);
		}
	}

	public void renderXLayer() {
		if (guardToken6 != Guard.tokens[6]) {
			return;
		}

		for (int i = 0; i < dialogIds.length; i++) {
			markFlagged(dialogIds[i]);
		}
	}

	public void idleStageTwo() {
		if (guardToken2 != Guard.tokens[2]) {
			return;
		}
	}

	public void renderYLayer() {
		if (guardToken5 != Guard.tokens[5]) {
			return;
		}

		for (int i = 0; i < buildingIds.length; i++) {
			markFlagged(buildingIds[i]);
		}
	}

	public void idleStageThree() {
		if (guardToken5 != Guard.tokens[5]) {
			return;
		}
	}

	/** gives a cell of an animated type its tasks */
	public void attachAnimator(Cell cell) {
		if (guardToken5 != Guard.tokens[5]) {
			return;
		}

		switch (cell.type) {
			case 5:
			case 6:
			case 7:
			case 8:
			case 9:
			case 14:
				cell.mainTask = new Task(this, 1, cell, player);
				break;

			case 15:
				cell.mainTask = new Task(this, 1, cell, player);
				cell.extraTask = new Task(this, 0, cell, null);
				break;
		}
	}

	/**
	 * Only types 5 and above can have tasks. attachAnimator gives tasks to types 5..9, 14 and 15
	 * and ignores the rest.
	 */
	public void attachAllAnimators() {
		if (guardToken2 != Guard.tokens[2]) {
			return;
		}

		int i = mapHeight2, j;

		while (--i >= 0) {
			j = mapWidth2;

			while (--j >= 0) {
				Cell cell = cellRect1[i][j];

				if (cell.type >= 5) {
					attachAnimator(cell);
				}
			}
		}
	}

	public void resetCell(Cell cell) {
		if (guardToken2 != Guard.tokens[2]) {
			return;
		}

		cell.type = 0;
		if (cell.type >= 0 && cell.type < 5)
		{
			cell.variant = (byte)randomBetween(0, 3);
		}
		cell.state = 0;
		cell.stage = 0;

		for (int i = 0; i < 3; i++) {
			cell.stock[i] = 0;
			cell.orders[i] = 0;
		}

		for (int i = 14; --i >= 0; )
			cell.counters[i] = 0;

		cell.workers = 0;
		cell.timer = 0;
		cell.progress = 0;
		cell.delay = 0;

		cell.level = 0;

		// Tasks are cancelled before being dropped so they stop acting on the reset cell.
		if (cell.extraTask != null) {
			cell.extraTask.cancel(true);
			cell.extraTask = null;
		}

		if (cell.mainTask != null) {
			cell.mainTask.cancel(true);
			cell.mainTask = null;
		}
	}

	/** reset game to afresh session */
	private void resetGameState() {
		if (guardToken3 != Guard.tokens[3]) {
			return;
		}

		activeGroup = 0;
		animalEvents.removeAllElements();
		coins = 0;
		coinLevel = 0;
		resetState();
		cellIndex = -1;
		isSpeedUp = false;
		exist = false;
		eventPending2 = false;
		answerConfirmed = true;
		eventDelay = -1;
		answerIndex = -1;
		answerStartTick = -1;
		answerSelected = true;
		// carryOver keeps satisfaction and dayLevel for a single reset, then is cleared.
		if (!carryOver) {
			satisfaction = 50;
			dayLevel = 0;
		}
		carryOver = false;
		populationCount = 0;
		foodCount = 0;
		playerCount = 0;
		dayPhase = 0;
		game.scroll = 0;
		autoSaveTicks = 0;
		caravanTarget = 0;
		busy = false;
		fastForward = false;
		currentText = null;
		command = null;
		caravanRoutes = new byte[8][2];
		caravanState = 0;
		eventQueue2 = new Vector();
		activeTasks = new Vector();
		pendingTasks = new Vector();
		endingKind = 0;
		flagN = true;
		autumn = false;
		minDelay = 450;
		autumnCooldown = 1050;
		id = -1;
		maxTicks = 4500;
	}

	private void initEffects()
	{
		if(guardToken7 != Guard.tokens[7])
			return;

		effectGroups = new short[8][20];
		effectSlots = new short[64][6];
		clearEffectSlots();
	}

	/** marks all effect groups and particle slots as free */
	private void clearEffectSlots()
	{
		if(guardToken5 != Guard.tokens[5])
			return;

		int i = 8;
		while(--i >= 0)
			effectGroups[i][0] = -1;

		int j = 64;
		while(--j >= 0)
			effectSlots[j][0] = -1;
	}

	private void tickEffectSlot(int effectSlotId)
	{
		if(guardToken2 != Guard.tokens[2])
			return;

		// -1 in [0] marks a free slot. The slot first waits, then shows frames 3, 2, 1, 0 for
		// [4]+1 ticks each, then frees itself. For example, with a span of 2 a particle lasts 12
		// ticks after its wait.
		if(effectSlots[effectSlotId][0] != -1)
		{
			if(effectSlots[effectSlotId][0] > 0)
			{
				effectSlots[effectSlotId][0]--;
			}
			else if(effectSlots[effectSlotId][5] > 0)
			{
				effectSlots[effectSlotId][5]--;
			}
			else if(effectSlots[effectSlotId][3] == 0)
			{
				effectSlots[effectSlotId][0] = -1;
			}
			else
			{
				effectSlots[effectSlotId][3]--;
				effectSlots[effectSlotId][5] = effectSlots[effectSlotId][4];
			}
		}
	}

	/** recalculate params of effect by effectSlot index */
	private void spawnEffect(int effectSlotId, int baseX, int baseY, int rangeX, int rangeY, int minWait, int maxWait, int minFrameSpan, int maxFrameSpan)
	{
		if(guardToken3 != Guard.tokens[3])
			return;

		effectSlots[effectSlotId][0] = (short)randomBetween(minWait, maxWait);
		effectSlots[effectSlotId][1] = (short)(baseX+randomBetween(0, rangeX));
		effectSlots[effectSlotId][2] = (short)(baseY+randomBetween(0, rangeY));
		effectSlots[effectSlotId][3] = 3;
		effectSlots[effectSlotId][4] = (short)randomBetween(minFrameSpan, maxFrameSpan);
		effectSlots[effectSlotId][5] = effectSlots[effectSlotId][4];
	}

	private void updateEffects()
	{
		if(guardToken6 != Guard.tokens[6])
			return;

		int i = 8;
		int j;

		while(--i >= 0)
		{
			// j counts particle references already dropped. While [0] frames remain, finished
			// particles are respawned in the same slot. After that they are dropped, and the group
			// is freed once all are gone.
			if(effectGroups[i][0] != -1)
			{
				j = 0;

				for(int k = 0; k < effectGroups[i][1]; k++)
				{
					short n = effectGroups[i][12+k];
					if(n == -1)
					{
						j++;
					}
					else if(effectSlots[n][0] != -1)
					{
						tickEffectSlot(n);
					}
					else if(effectGroups[i][0] > 0)
					{
						spawnEffect(n, effectGroups[i][4], effectGroups[i][5], effectGroups[i][6], effectGroups[i][7], effectGroups[i][8], effectGroups[i][9], effectGroups[i][10], effectGroups[i][11]);
					}
					else
					{
						effectGroups[i][12+k] = -1;
					}
				}

				if(effectGroups[i][0] > 0)
				{
					effectGroups[i][0]--;
					continue;
				}

				if(j == effectGroups[i][1])
				{
					effectGroups[i][0] = -1;
					unregisterEffectFromCell(i);
				}
			}
		}
	}

	private void drawEffectSlot(Graphics graphics, int effectGroupId)
	{
		if(guardToken5 != Guard.tokens[5])
			return;

		if(effectGroups[effectGroupId][0] != -1)
		{
			for(int j = 0; j < effectGroups[effectGroupId][1]; j++)
			{
				short effectSlotId = effectGroups[effectGroupId][12 + j];

				// Particles are drawn only after their wait has run out. Sprite slot 28 is
				// overwritten as scratch for each one.
				if((effectSlotId != -1) && (effectSlots[effectSlotId][0] != -1) && (effectSlots[effectSlotId][0] == 0))
				{
					final int x = cellPixelX(effectGroups[effectGroupId][2], effectGroups[effectGroupId][3]) + effectSlots[effectSlotId][1];
					final int y = cellPixelY(effectGroups[effectGroupId][3]) + effectSlots[effectSlotId][2];

					drawType[28] = (byte)effectSlots[effectSlotId][3];
					spriteX[28] = (short)x;
					spriteY[28] = (short)y;

					drawSprite(graphics, 28);
				}
			}
		}
	}

	/** starts a group of at most 8 particles in a free group slot */
	public void spawnEffectGroup(int effectFrames, int particleCount, int cellCol, int cellRow, int baseX, int baseY, int rangeX, int rangeY, int minWait, int maxWait, int minFrameSpan, int maxFrameSpan)
	{
		if(guardToken1 != Guard.tokens[1])
			return;

		int i = 8;
		int n;

		// At most 8 particles, because the group has only entries [12..19] for slot indexes.
		if(particleCount < 8)
			n = particleCount;
		else n = 8;

		// The first free group is taken, searching from 7 down. If all 8 groups are busy, nothing
		// is started.
		while(--i >= 0)
		{
			if(effectGroups[i][0] != -1)
				continue;

			effectGroups[i][1] = 0;
			effectGroups[i][2] = (short)cellCol;
			effectGroups[i][3] = (short)cellRow;
			effectGroups[i][4] = (short)baseX;
			effectGroups[i][5] = (short)baseY;
			effectGroups[i][6] = (short)rangeX;
			effectGroups[i][7] = (short)rangeY;
			effectGroups[i][8] = (short)minWait;
			effectGroups[i][9] = (short)maxWait;
			effectGroups[i][10] = (short)minFrameSpan;
			effectGroups[i][11] = (short)maxFrameSpan;

			short m = 0;

			for(short l = 0; (l < 64) && (m < n); l++)
			{
				if(effectSlots[l][0] == -1)
				{
					spawnEffect(l, baseX, baseY, rangeX, rangeY, minWait, maxWait, minFrameSpan, maxFrameSpan);
					effectGroups[i][12+m] = l;
					m++;
				}
			}

			// When no particle slot is free, [0] stays -1 and the group remains unused.
			if (m != 0)
			{
				effectGroups[i][0] = (short)effectFrames;
				effectGroups[i][1] = m;
				registerEffectOnCell(i);
			}

			for(; m < 8; m++)
				effectGroups[i][12+m] = -1;

			break;
		}
	}

	private void registerEffectOnCell(int effectGroupId)
	{
		if(guardToken7 != Guard.tokens[7])
			return;

		Cell cell = cellRect1[effectGroups[effectGroupId][3]][effectGroups[effectGroupId][2]];

		int i = 8;
		while(--i >= 0)
		{
			// A cell holds at most 8 effect ids. When all are taken, the group is not recorded and
			// effectCount does not change.
			if(cell.effectIds[i] == -1)
			{
				cell.effectIds[i] = (byte)effectGroupId;
				cell.effectCount++;
				break;
			}
		}
	}

	private void unregisterEffectFromCell(int effectGroupId)
	{
		if(guardToken1 != Guard.tokens[1])
			return;

		// The cell is looked up only when the stored row and column pass this bounds check. An id
		// that is not found leaves the cell unchanged.
		if(effectGroups[effectGroupId][3] >= 0 && effectGroups[effectGroupId][3] < cellRect1.length && effectGroups[effectGroupId][2] > 0 && effectGroups[effectGroupId][2] < cellRect1[0].length)
		{
			Cell cell = cellRect1[effectGroups[effectGroupId][3]][effectGroups[effectGroupId][2]];

			int i = 8;
			do
			{
				i--;
				if(i < 0)
					return;
			}
			while (cell.effectIds[i] != effectGroupId);
			cell.effectIds[i] = -1;
			cell.effectCount--;
		}
	}

	public void paintScreen(Graphics graphics) {
		if (guardToken2 != Guard.tokens[2]) {
			return;
		}

		graphics.setFont(font);

		switch(screenId) {
			case 0:
				String info_text = messageText;

				graphics.setColor(0x0000);
				graphics.fillRect(0, 0, screenWidth, screenHeight);
				graphics.setColor(0xffffff);
				graphics.drawString(info_text, screenWidth / 2 - font.stringWidth(info_text) / 2, screenHeight / 2 - font.getHeight() / 2, Graphics.LEFT | Graphics.TOP);

				break;

			case 1:
				graphics.setColor(0xffffff);
				graphics.fillRect(0, 0, screenWidth, screenHeight);

				if(images[38] != null)
				{
					graphics.drawImage(images[38], screenWidth / 2, screenHeight / 2, Graphics.VCENTER | Graphics.HCENTER);
				}

				break;
		}

		// Screens 0 and 1 are drawn here; every higher screen is drawn by paintScreen2.
		if (screenId > 1) {
			paintScreen2(graphics);
		}
	}

}
