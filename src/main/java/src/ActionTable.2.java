/*
 * Tracks up to 13 missions and rolls random stats for equipment entries. Each mission has a state
 * in flags: startMission claims a free slot in availableFlags, progress updates the counters in
 * extraB, and finishMission frees the slot and builds the reward text. loadData must run first,
 * because it allocates the slot arrays and loads the NPC rows that these methods read. encodeStage
 * and encodeStageWide turn a code into a packed word plus rolled values, and page mode in setState
 * filters stored entries by the code in that word's high byte. loadTitle and setDescription wrap
 * dialog text, and render draws it while dirty is set.
 */
package src;

public final class ActionTable
{
	GameContext game;
	private short baseValues[];
	byte actionTable[][];
	private short baseStats[][];
	private short armorSlots[][];
	byte pageIndex;
	byte bonusSlotCount = 24;
	byte startIndex = 1;
	private byte levelThresholds[] = {
		20, 30, 40, 50
	};
	final String challengeNames[] = {
		"Ti\u1EC3u th\u00E1ch th\u1EE9c", "Trung c\u1EA5p Challenge", "Senior Challenge", "Nghi\u00EAn c\u1EE9u nh\u1EEFng th\u00E1ch th\u1EE9c c\u1EA5p"
	};
	private String cellNames[][];
	byte categoryIds[][] = {
		{
			0, 1, 2, 3, 4, 5, 6, 7
		}, {
			8, 9, 10, 11, 12, 13, 14, 15
		}, {
			16, 17, 18, 19, 20, 21, 22, 23
		}, {
			24, 25, 26, 27, 28, 29, 30, 31
		}, {
			32, 33, 34, 35, 36, 37, 38, 39
		}
	};
	/**
	 * Per-mission reward tables, indexed by mission id. finishMission reads them: for mission 0,
	 * the text shows 200 and item 0 is added five times.
	 */
	private short expRewards[] = {
		200, 1000, 500, 200, 300, 100, 100, 2000, 3000, 100, 
		5000, 4000, 200
	};
	private byte cooldowns[] = {
		0, -80, 10, 7, -64, 4, 6, -23, -41, 2, 
		-119, -29, 5
	};
	private short counts[] = {
		5, 1, 5, 5, 1, 5, 5, 1, 1, 5, 
		1, 1, 5
	};
	private byte categoryIds2[] = {
		1, 6, 7, 10
	};
	private byte itemIds[] = {
		1, 69, 70, 71, 72
	};
	private byte armorIds[] = {
		1, 6, 75, 76, 77, 78, 79
	};
	short attributeTables[][][];
	short altLevelTable[][][];
	String itemNames2[];
	String title;
	byte pageIndex2;
	byte currentKind;
	byte lineCount;
	byte charCount;
	boolean dirty;
	private String descriptionLines[];
	private String descriptions[][];
	private String hints[][];
	byte lootTable[][];
	/**
	 * Maps each of the 13 slots to an active mission id; -1 marks a free slot.
	 */
	private byte availableFlags[];
	/**
	 * Progress count per mission id, not per slot; it is capped at the mission's required amount
	 * in npcRows1[id][6].
	 */
	private byte extraB[];
	byte npcRows1[][];
	byte flags[] = {
		0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 
		0, 0, 0
	};
	private byte phase;
	private byte bonusValues[];
	private byte activeSlot;
	private byte optionIndex;
	byte choice;
	byte flagL;
	byte flagN;
	private byte baseX;
	private byte baseY;
	private byte equipCursor;
	private byte attributeCursor;
	private byte selectedSlot;
	private byte attributeIndexes[];
	private byte maxValue;
	byte count;
	byte flagQ;
	private byte pendingIds[];
	private byte defaultQty = 1;
	private byte bonusB;
	private byte bonusD;
	private byte bonusE;
	byte bodyOrder[];
	byte stageTable[][];
	short iconPositions[][];
	short iconSizes[][];
	private short formationRows[][];
	private byte cursorRow;
	private byte cursorPage;
	private byte cooldowns2[];
	private byte hitCount;
	private byte checkoutStage;
	private byte buyCount;
	private String comboNames[];
	private byte comboIndex;
	private byte spawnH;
	byte flagY;
	private byte screenMode;

	/**
	 * Always includes index 0, because the mask starts at 1. When picks is positive, one random
	 * lead index is chosen, plus picks-1 further distinct indices. The lead takes the upper bound
	 * of its range. Every other included index takes randomRange(low, high) + 1, and its high is
	 * lowered by one unless it is index 0. Level 2 reads columns 4 and 5. The returned array is
	 * the lead (-1 when picks is 0) followed by the seven values.
	 */
	public final short[] rollLevels(byte row, byte level, byte picks)
	{
		byte lead = -1;
		short levels[] = new short[7];
		int spare0 = 0;
		byte chosen = 0;
		int spare1 = 0;
		int spare2 = 0;
		int spare3 = 0;
		for (int i = 0; i < levels.length; i++)
			levels[i] = 0;

		byte mask = 1;
		if (picks > 0)
		{
			lead = (byte)ResourceLoader.randomRange(1, 7);
			mask = (byte)((byte)mask | (byte)(1 << lead));
			chosen = 1;
		}
		for (; chosen < picks; chosen++)
		{
			byte pick;
			do
				pick = (byte)ResourceLoader.randomRange(1, 7);
			while ((mask & (1 << pick)) != 0);
			mask = (byte)(mask | (1 << pick));
		}

		for (int i = 0; i < 7; i++)
			if ((mask & (1 << i)) != 0)
				if (i == lead)
				{
					levels[i] = attributeTables[row][i][(level << 1) + 1];
				} else
				{
					short low = attributeTables[row][i][level << 1];
					short high = attributeTables[row][i][(level << 1) + 1];
					if (i > 0)
						high--;

					levels[i] = (short)(ResourceLoader.randomRange(low, high) + 1);
				}

		short result[] = new short[levels.length + 1];
		result[0] = (short)lead;
		for (int i = 0; i < levels.length; i++)
			result[i + 1] = levels[i];

		return result;
	}

	/**
	 * Same scheme as rollLevels for four slots with altLevelTable, but with no lead: slot 0 is
	 * always set, and picks adds that many distinct slots from randomRange(1, 4).
	 */
	public final short[] rollSlots(byte row, byte level, byte picks)
	{
		short slots[] = new short[4];
		int spare0 = 0;
		byte chosen = 0;
		int spare1 = 0;
		int spare2 = 0;
		int spare3 = 0;
		for (int i = 0; i < slots.length; i++)
			slots[i] = 0;

		short mask = 1;
		for (; chosen < picks; chosen++)
		{
			byte pick;
			do
				pick = (byte)ResourceLoader.randomRange(1, 4);
			while ((mask & (1 << pick)) != 0);
			mask = (short)(mask | (1 << pick));
		}

		for (int i = 0; i < 4; i++)
			if ((mask & (1 << i)) != 0)
				slots[i] = (short)(ResourceLoader.randomRange(altLevelTable[row][i][level << 1], altLevelTable[row][i][(level << 1) + 1]) + 1);

		return slots;
	}

	/**
	 * Returns the packed word code<<8|level followed by four rolled slots. Codes 11 and above give
	 * level 0, row (code-11)/5 and column (code-11)%5. Note that the column goes to rollSlots as
	 * its level and the level as its picks count.
	 */
	public final short[] encodeStage(byte code)
	{
		short result[] = new short[5];
		byte row = 0;
		byte col = 0;
		byte level = 0;
		int spare0 = 0;
		int spare1 = 0;
		int spare2 = 0;
		int spare3 = 0;
		if (code < 0)
		{
			// negative codes also carry a level in their offset
			byte offset = (byte)-(byte)(code + 1);
			code = (byte)(offset / 3 + 11);
			row = (byte)(offset / 15);
			col = (byte)(offset % 15 / 3);
			level = (byte)(offset % 3 + 1);
		} else
		{
			row = (byte)((code - 11) / 5);
			col = (byte)((code - 11) % 5);
			level = 0;
		}
		short part[] = rollSlots(row, col, level);
		result[0] = (short)(code << 8 | level);
		for (int i = 0; i < part.length; i++)
			result[i + 1] = part[i];

		return result;
	}

	/**
	 * The wide form of encodeStage, for codes from 31 and negative codes from -61 down, using
	 * rollLevels. Element 1 packs the column with the lead index. Elements 2 to 8 hold the seven
	 * rolled values.
	 */
	public final short[] encodeStageWide(byte code)
	{
		short result[] = new short[9];
		byte row = 0;
		byte col = 0;
		byte level = 0;
		int spare0 = 0;
		int spare1 = 0;
		int spare2 = 0;
		int spare3 = 0;
		if (code < 0)
		{
			// negative codes also carry a level in their offset
			byte offset = (byte)-(byte)(code + 61);
			code = (byte)(offset / 3 + 31);
			row = (byte)(offset / 15);
			col = (byte)(offset % 15 / 3);
			level = (byte)(offset % 3 + 1);
		} else
		{
			row = (byte)((code - 31) / 5);
			col = (byte)((code - 31) % 5);
			level = 0;
		}
		short part[] = rollLevels(row, col, level);
		result[0] = (short)(code << 8 | level);
		// At level 0 no lead is drawn and part[0] is -1. Sign extension of the byte then makes
		// this whole word -1.
		result[1] = (short)(col << 8 | (byte)part[0]);
		for (int i = 1; i < part.length; i++)
			result[i + 1] = part[i];

		return result;
	}

	public final void loadTitle(String s)
	{
		// 65306 is the fullwidth colon. The text before it becomes the title, and the rest is
		// wrapped to width 220. A string without that colon makes indexOf return -1, and substring
		// then throws.
		int sep = s.indexOf(65306);
		title = s.substring(0, sep);
		itemNames2 = game.wrapText(s.substring(sep + 1), 220);
		// Maps a known title to a portrait kind. Several titles share a kind, and an unknown title
		// gives -1.
		if (title.equals("Monkey King"))
			currentKind = 0;
		else
		if (title.equals("Zang"))
			currentKind = 1;
		else
		if (title.equals("Heo"))
			currentKind = 2;
		else
		if (title.equals("Sand \u609F\u51C0"))
			currentKind = 3;
		else
		if (title.equals("Monkey"))
			currentKind = 0;
		else
		if (title.equals("Heo con qu\u1EF7"))
			currentKind = 2;
		else
		if (title.equals("Guanyin"))
			currentKind = 4;
		else
			currentKind = -1;
		pageIndex2 = 0;
		countChars();
	}

	/**
	 * Sums the visible characters of the two wrapped lines starting at pageIndex2. Each '#' is
	 * skipped together with the character after it, so "a#bc" counts 2. The sum is stored as a
	 * byte, so totals above 127 wrap.
	 */
	public final void countChars()
	{
		lineCount = 0;
		charCount = 0;
		for (int i = pageIndex2; i < pageIndex2 + 2; i++)
			if (i < itemNames2.length)
			{
				byte before = charCount;
				String s = itemNames2[i];
				int chars = 0;
				for (int k = 0; k < s.length(); k++)
					if (s.charAt(k) == '#')
						k++;
					else
						chars++;

				charCount = (byte)(before + chars);
			}

	}

	public final void setDescription(String s)
	{
		descriptionLines = game.wrapText(s, 220);
		dirty = true;
	}

	public final void resetPending()
	{
		// Input mask 0x40020 dismisses the description panel that render shows.
		if (Input.isPressed(0x40020))
			dirty = false;
	}

	public final void render()
	{
		if (dirty)
		{
			// Covers the lower 82 pixels of the 240-wide screen before the frame and text lines
			// are drawn over it.
			game.fillRect(0xf2fecf, 0, 118, 240, 82);
			game.drawFrame(3, 0, 118);
			game.drawLines(descriptionLines, 10, 126, 20, 0, descriptionLines.length);
			drawDialogText(120, 220);
		}
	}

	public final void loadData()
	{
		// Each load replaces the shared ResourceLoader grid, so its reference has to be stored
		// before the next load call.
		ResourceLoader.loadStringGrid("/data/mission0.data");
		descriptions = ResourceLoader.stringGrid;
		ResourceLoader.loadStringGrid("/data/mission1.data");
		hints = ResourceLoader.stringGrid;
		ResourceLoader.loadStringGrid("/data/wdhinfo.data");
		cellNames = ResourceLoader.stringGrid;
		ResourceLoader.clearStringGrid();
		ResourceLoader.loadByteGrid("/data/missionnpc0.data");
		lootTable = ResourceLoader.byteGrid;
		ResourceLoader.loadByteGrid("/data/missionnpc1.data");
		npcRows1 = ResourceLoader.byteGrid;
		ResourceLoader.clearByteGrid();
		availableFlags = new byte[13];
		extraB = new byte[13];
		for (int i = 0; i < availableFlags.length; i++)
		{
			availableFlags[i] = -1;
			extraB[i] = 0;
		}

	}

	/**
	 * Records the mission in the first free slot, or in none if all 13 are taken, and then sets
	 * its state from the NPC row's type column. Type 0 is ready at once (state 2). Types 1 and 2
	 * start at state 1, and type 2 is checked right away against the current baseValues count. The
	 * list is rebuilt, and the cursor moves to the mission's position in bonusValues.
	 */
	public final void startMission(byte mission)
	{
		for (byte slot = 0; slot < availableFlags.length; slot++)
			if (availableFlags[slot] == -1)
			{
				availableFlags[slot] = mission;
				extraB[mission] = 0;
				break;
			}

		flags[mission] = 1;
		switch (npcRows1[mission][4])
		{
		case 0:
			flags[mission] = 2;
			break;

		case 1:
			flags[mission] = 1;
			break;

		case 2:
			flags[mission] = 1;
			progress(2, npcRows1[mission][5], baseValues[npcRows1[mission][5]]);
			break;
		}
		setState(1);
		resetPhase();
		choice = 1;
		flagL = 1;
		buildVisibleList();
		// Turns the mission id into its position in the visible list. If it is not found, the id
		// itself is used.
		for (byte slot = 0; slot < bonusValues.length; slot++)
			if (bonusValues[slot] == mission)
			{
				mission = slot;
				break;
			}

		activeSlot = mission;
		// Keeps the cursor on the third visible row and scrolls the rest. For example, position 5
		// becomes optionIndex 3 and activeSlot 2.
		if (activeSlot > 2)
		{
			optionIndex = (byte)(activeSlot - 2);
			activeSlot = 2;
		}
		drawSelectedInfo();
		game.setState(12);
	}

	/**
	 * The index must be in an active slot; otherwise found stays -1 and the store into
	 * availableFlags throws. Type-2 missions take the required count of their item from the
	 * inventory. The method then frees the slot, grants the items, and wraps the reward and item
	 * text to width 156 for state 9.
	 */
	public final void finishMission(byte index)
	{
		comboIndex = index;
		flags[index] = 3;
		switch (npcRows1[index][4])
		{
		case 2:
			consumeItem(findSlot(npcRows1[index][5]), npcRows1[index][5], npcRows1[index][6]);
			break;
		}
		byte target = index;
		ActionTable table = this;
		byte found = -1;
		for (byte slot = 0; slot < table.availableFlags.length; slot++)
			if (table.availableFlags[slot] == target)
			{
				found = slot;
				break;
			}

		byte foundSlot = found;
		availableFlags[foundSlot] = -1;
		rebuildUnits();
		ActionTable table2 = this;
		comboNames = null;
		table2.stageTable = null;
		table2.iconPositions = null;
		table2.iconSizes = null;
		String s = (new StringBuffer()).append("Kinh nghi\u1EC7m:").append(table2.expRewards[table2.comboIndex]).append("|").toString();
		// Adds counts[index] copies of the reward item, for example five copies for mission 0.
		for (int i = 0; i < table2.counts[table2.comboIndex]; i++)
			table2.game.battle.addItem(table2.cooldowns[table2.comboIndex]);

		String s1 = (new StringBuffer()).append(s).append("C\u00E1c b\u00E0i vi\u1EBFt:").append(table2.buildCombinedText()).toString();
		table2.comboNames = table2.game.wrapText(s1, 156);
		bodyOrder = null;
		refreshLists();
		setState(9);
		game.setState(12);
	}

	/**
	 * Applies an event to every active mission whose state is below 3. Kind 1 adds value to the
	 * counter, but only while the mission is in state 1. Kind 2 sets the counter to value, capped
	 * at 127 to fit a byte, and can move a ready mission back to state 1 when the count drops
	 * below the requirement.
	 */
	public final void progress(int kind, byte index, short value)
	{
		for (int i = 0; i < availableFlags.length; i++)
			if (availableFlags[i] > -1 && flags[availableFlags[i]] < 3)
				switch (kind)
				{
				case 1: 
					if (flags[availableFlags[i]] == 1 && kind == npcRows1[availableFlags[i]][4] && index == npcRows1[availableFlags[i]][5])
					{
						// Compound byte addition, so the running count can wrap past 127 before
						// the cap check.
						extraB[availableFlags[i]] += value;
						if (extraB[availableFlags[i]] >= npcRows1[availableFlags[i]][6])
						{
							extraB[availableFlags[i]] = npcRows1[availableFlags[i]][6];
							flags[availableFlags[i]] = 2;
						}
					}
					break;

				case 2: 
					if (kind == npcRows1[availableFlags[i]][4] && index == npcRows1[availableFlags[i]][5])
					{
						value = value <= 127 ? value : (short)127;
						extraB[availableFlags[i]] = (byte)value;
						if (extraB[availableFlags[i]] >= npcRows1[availableFlags[i]][6])
						{
							extraB[availableFlags[i]] = npcRows1[availableFlags[i]][6];
							flags[availableFlags[i]] = 2;
						} else
						{
							flags[availableFlags[i]] = 1;
						}
					}
					break;
				}

	}

	/**
	 * Stores the phase and resets the cursors and counters that the phase uses; phases 0, 9, 10
	 * and 12 change nothing else.
	 */
	public final void setState(int state)
	{
		phase = (byte)state;
		switch (phase)
		{
		case 0:
			return;

		case 1:
			choice = 0;
			buildVisibleList();
			drawSelectedInfo();
			return;

		case 2:
			flagN = 0;
			selectedSlot = 0;
			equipCursor = 0;
			baseX = 0;
			defaultQty = 1;
			rebuildUnits();
			return;

		case 3:
			maxValue = 0;
			count = 0;
			rebuildUnits();
			return;

		case 4:
			flagQ = 0;
			return;

		case 5:
			bonusB = 0;
			game.choice = 1;
			return;

		case 6:
			bonusD = 0;
			game.choice = 1;
			return;

		case 7:
			bonusE = 0;
			return;

		case 8:
			buyCount = 0;
			// The entry shown is chosen by checkoutStage offset by hitCount.
			showEntryInfo(cooldowns2[checkoutStage + hitCount]);
			return;

		case 9:
		case 10:
			return;

		case 11:
			spawnH = 0;
			return;

		case 12:
			return;

		case 13:
			screenMode = 0;
			resetPhase();
			return;

		// Page mode: fills the page list with stored entries whose packed code, in the high byte,
		// falls in one five-code group. formationRows is cleared before appending. With baseY at
		// 0, baseStats is filtered by the group in pendingIds[selectedSlot], codes 11 to 30.
		// Otherwise armorSlots is filtered by baseY 1 to 4, codes 31 to 50, matching the codes
		// from encodeStage and encodeStageWide.
		case 14:
			cursorRow = 0;
			cursorPage = 0;
			if (baseY == 0)
			{
				ActionTable table = this;
				formationRows = null;
				int spare = 0;
				for (byte slot = 0; slot < table.baseStats.length; slot++)
				{
					byte id = (byte)(table.baseStats[slot][0] >> 8);
					switch (table.pendingIds[table.selectedSlot])
					{
					case 0:
						if (id >= 11 && id <= 15)
							table.appendPageItem(table.baseStats[slot]);
						break;

					case 1:
						if (id >= 16 && id <= 20)
							table.appendPageItem(table.baseStats[slot]);
						break;

					case 2:
						if (id >= 21 && id <= 25)
							table.appendPageItem(table.baseStats[slot]);
						break;

					case 3:
						if (id >= 26 && id <= 30)
							table.appendPageItem(table.baseStats[slot]);
						break;
					}
				}

			} else
			{
				ActionTable table = this;
				formationRows = null;
				int spare = 0;
				for (byte slot = 0; slot < table.armorSlots.length; slot++)
				{
					byte id = (byte)(table.armorSlots[slot][0] >> 8);
					switch (table.baseY)
					{
					case 1:
						if (id >= 31 && id <= 35)
							table.appendPageItem(table.armorSlots[slot]);
						break;

					case 2:
						if (id >= 36 && id <= 40)
							table.appendPageItem(table.armorSlots[slot]);
						break;

					case 3:
						if (id >= 41 && id <= 45)
							table.appendPageItem(table.armorSlots[slot]);
						break;

					case 4:
						if (id >= 46 && id <= 50)
							table.appendPageItem(table.armorSlots[slot]);
						break;
					}
				}

			}
			return;
		}
	}
}
