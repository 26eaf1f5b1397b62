import javax.microedition.rms.RecordStoreException;

public final class DialogueScenes extends GameEngine
{

	static void buildNavigation()
	{
		// turn each route segment and the segment it points at into a polygon
		for (int i = 0; i < routeLength; i++)
		{
			int segment[];
			if ((segment = routeSegments[i])[4] != 0)
			{
				for (int j = 0; j < routeLength; j++)
				{
					int next[] = routeSegments[(i + j) % routeLength];
					if (segment[4] == next[1])
					{
						// Coordinates are moved into 12-bit fixed point before storage; a raw 5
						// becomes 20480.
						int startX = segment[2] << 12;
						int startY = segment[3] << 12;
						int endX = next[2] << 12;
						int endY = next[3] << 12;
						int segmentValue = segment[7];
						int y2 = endY;
						int x2 = endX;
						int y1 = startY;
						int x1 = startX;
						// The polygon table holds at most 1023 entries; further segments are
						// dropped rather than overflowing the array.
						if (polygonCount < 1023)
							polygons[polygonCount++] = (new int[]
							{
									x1, y1, x2, y2, segmentValue
							});
						break;
					}
				}

			}
		}

		// Segment arrays are released once converted, so routeSegments is unusable after this
		// method.
		for (; routeLength > 0; routeSegments[--routeLength] = null);
		routeSegments = null;
		// Nodes are consumed in pairs, so nodeCount must be even; link index is the node index
		// halved, e.g. nodes 6 and 7 form link 3.
		for (int i = 0; i < nodeCount; i += 2)
		{
			int first[] = nodes[i];
			int second[] = nodes[i + 1];
			int link[] = new int[26];
			link[0] = first[1];
			link[1] = second[1];
			link[2] = first[2] << 12;
			link[3] = first[3] << 12;
			link[4] = second[2] << 12;
			link[5] = second[3] << 12;
			// Midpoint is taken before the shift, so odd sums round down: nodes at x 3 and 6 give
			// 4 << 12.
			link[6] = (first[2] + second[2]) / 2 << 12;
			link[7] = (first[3] + second[3]) / 2 << 12;
			link[8] = link[2];
			link[9] = link[3];
			link[10] = link[4];
			link[11] = link[5];
			link[25] = -1;
			int forwardAngle = MathUtil.vectorAngle(link[4] - link[2], link[5] - link[3]);
			MathUtil.recordAngle(forwardAngle);
			int backAngle = MathUtil.vectorAngle(link[2] - link[4], link[3] - link[5]);
			MathUtil.recordAngle(backAngle);
			link[12] = (link[8] + link[10]) / 2;
			link[13] = (link[9] + link[11]) / 2;
			// A level entry on either node overrides the node's own values; the first node takes
			// priority.
			if (first[10] > 0)
			{
				int entry[] = getLevelEntry(first[10]);
				link[22] = entry[1];
				link[23] = entry[2] / 2;
			}
			else if (second[10] > 0)
			{
				int entry[] = getLevelEntry(second[10]);
				link[22] = entry[1];
				link[23] = entry[2] / 2;
			}
			else
			{
				link[22] = first[11];
				link[23] = first[12];
			}
			// A nonzero override selects exactly the link whose node ids match it as the flagged
			// one, ignoring the nodes' own flags.
			if (overrideFlags != null && overrideFlags[14] != 0)
				link[14] = overrideFlags[14] == first[1] || overrideFlags[14] == second[1] ? 1 : 0;
			else
				link[14] = first[5] | second[5];
			if (link[14] == 1)
			{
				addSlot(link[2], link[3]);
				addSlot(link[4], link[5]);
			}
			int source[] = null;
			if (isActive(first))
				source = first;
			else if (isActive(second))
				source = second;
			if (source != null)
			{
				link[15] = source[6];
				for (int slot = 0; slot < 3; slot++)
				{
					link[16 + slot] = -1;
					int targetId;
					if ((targetId = source[7 + slot]) > 0)
					{
						// search the following nodes for the one carrying the wanted id
						int start = i;
						int wanted = targetId;
						int offset = 2;
						int found;
						do
						{
							if (offset < nodeCount)
							{
								int index = (start + offset) % nodeCount;
								if (wanted == nodes[index][1])
								{
									found = index;
									break;
								}
								offset++;
							}
							else
							{
								found = -1;
								break;
							}
						} while (true);
						link[16 + slot] = found >> 1;
					}
					else if (slot == 0)
						link[16 + slot] = (i + 2) % nodeCount >> 1;
				}

				// Type 3 rotates the three next-link slots so the third becomes the first.
				if (link[15] == 3)
				{
					int tmp = link[16];
					link[16] = link[18];
					link[18] = link[17];
					link[17] = tmp;
				}
			}
			else
			{
				link[15] = 0;
				link[16] = (i + 2) % nodeCount >> 1;
				link[17] = -1;
				link[18] = -1;
			}
			if (isReady(first))
				link[24] = first[13];
			else if (isReady(second))
				link[24] = second[13];
			else
				link[24] = -1;
			// When the level value at index 13 is positive, values 2 and up are shifted down by 2
			// and 0 or 1 become -1; otherwise only 0 and 1 survive.
			if (currentLevel[13] > 0)
			{
				if (link[24] >= 0)
					if (link[24] >= 2)
						link[24] -= 2;
					else
						link[24] = -1;
			}
			else if (link[24] >= 2)
				link[24] = -1;
			// A flagged link becomes the start; an unflagged link that points at the current start
			// becomes currentLink, so the result depends on link order.
			if (link[14] == 0)
			{
				for (int k = 0; k < 3; k++)
					if (link[16 + k] == startLink)
					{
						currentLink = linkCount;
						break;
					}

			}
			else
			{
				startLink = linkCount;
			}
			links[linkCount++] = link;
		}

		// Walks first next-links from the start until the loop closes, a dead end is hit, or 256
		// steps pass, which bounds a chain that never returns.
		int cursor = startLink;
		int count = 0;
		do
		{
			if ((cursor = getSlotValue(cursor, 0)) >= 0)
				count++;
		} while (cursor >= 0 && cursor != startLink && count < 256);
		reachableCount = count;
		for (int idx = 0; idx < linkCount; idx++)
		{
			int filled = 0;
			links[idx][19] = -1;
			links[idx][20] = -1;
			links[idx][21] = -1;
			if (links[idx][15] == 3)
			{
				links[idx][19] = links[idx][17];
				links[idx][20] = links[idx][18];
			}
			else
			{
				// store the links whose next-links point at this one
				for (int offset = linkCount - 1; offset > 0 && filled < 3; offset--)
				{
					int other = (idx + offset) % linkCount;
					for (int slot = 0; slot < 3 && links[other][slot + 16] >= 0; slot++)
					{
						if (links[other][slot + 16] != idx)
							continue;
						links[idx][filled + 19] = other;
						filled++;
					}

				}

			}
		}

		// swapSlotPairs runs after predecessors are filled so it sees complete slot data.
		if (currentLevel != null && currentLevel[13] > 0)
			swapSlotPairs();
		// currentLink is overwritten with the start link's first predecessor, which may be -1.
		if (linkCount > 0)
			currentLink = links[startLink][19];
		setLinkState(startLink, 0);
		for (; nodeCount > 0; nodes[--nodeCount] = null);
		nodes = null;
		// Targets are linked by id: field 7 names the id in another target's field 5, field 8
		// stores its index and field 6 the back reference.
		for (int i = 0; i < targetCount; i++)
			if (targets[i][7] != 0)
			{
				for (int j = 0; j < targetCount; j++)
					if (targets[i][7] == targets[j][5])
					{
						targets[j][6] = targets[i][5];
						targets[i][8] = j;
						targets[i][9] = computeAngle(targets[i][1], targets[i][2], targets[j][1], targets[j][2], false);
						// The angle is normalised to 0..359 and then scaled to 32 steps; 90
						// degrees becomes 8.
						for (; targets[i][9] >= 360; targets[i][9] -= 360);
						for (; targets[i][9] < 0; targets[i][9] += 360);
						targets[i][9] = (targets[i][9] << 5) / 360;
						if (targets[j][7] == 0)
							targets[j][9] = targets[i][9];
						break;
					}

			}
			else
			{
				targets[i][9] = -1;
			}

		// Only chain heads, those no target points at, start a walk; car types count down from 0
		// and wrap to the last type, so a chain gets 0, last, last-1 and so on.
		for (int i = 0; i < targetCount; i++)
		{
			if (targets[i][6] != 0)
				continue;
			int carType = 0;
			int current = i;
			boolean done = false;
			do
			{
				if (done)
					break;
				targets[current][10] = carType;
				if (--carType < 0)
					carType = CarFactory.carTypes.length - 1;
				// A cyclic chain with no head is never walked, and a chain reaching back into
				// itself would not terminate here.
				if ((current = targets[current][8]) == -1)
					done = true;
			} while (true);
		}

		for (; targetCount > 0; targets[--targetCount] = null);
		targets = null;
	}

	public static void startLevel(int type, int option) {	
		raceOption = option;
		raceType = type;

		int level = levelIndex;
		moveFlagA = false;
		moveFlagB = false;
		moveFlagC = false;
		moveFlagD = false;
		counterA = 0;
		moveFlagE = false;
		counterB = 0;
		counterC = 0;
		counterD = 0;
		counterE = 0;
		counterF = 0;
		currentSlot = level;
		// Types 2 to 7 take stats from setActiveStats and then adjust fields; any other type reads
		// the level table row directly.
		if (raceType == 3 || raceType == 2) {
			setActiveStats(currentSlot);
			currentLevel[12] = 4;
		} else if (raceType == 5) {
			setActiveStats(currentSlot);
			currentLevel[12] = 2;
			currentLevel[11] = 0;
		} else if (raceType == 6 || raceType == 4) {
			setActiveStats(currentSlot);
		} else if (raceType == 7) {
			setActiveStats(currentSlot);
			currentLevel[11] = 16;
		} else {
			currentLevel = levelTable[currentSlot];
		}
		
		// Mode flag 0 uses the level's own scene mode; every other flag forces mode 0.
		if (modeFlag == 0)
			sceneMode = currentLevel[11];
		else
			sceneMode = 0;
		if (sceneMode == 1) {
			setPendingValue(0);
			for (int i = 0; i < 5; i++)
				if (currentLevel[i + 4] >= 0)
					setPendingValue(getRandomIndex() + 1);

		} else if (modeFlag == 1) {
			setPendingValue(getSelectedIndex(selectedIndex));
		} else {
			setPendingValue(currentLevel[12]);
		}
		
		// Level times are stored in seconds and converted to milliseconds; 45 becomes 45000.
		timeLimit = currentLevel[22] * 1000;
		setJ0Value(currentLevel[19] * 1000);
		setJ0Value(currentLevel[20] * 1000);
		setJ0Value(currentLevel[21] * 1000);
		setKValue(0, currentLevel[19] * 1000);
		setKValue(1, currentLevel[20] * 1000);
		setKValue(2, currentLevel[21] * 1000);
		setMValue(0, currentLevel[19] * 1000);
		setMValue(1, currentLevel[20] * 1000);
		setMValue(2, currentLevel[21] * 1000);
		setNValue(0, currentLevel[19] * 1000);
		setNValue(1, currentLevel[20] * 1000);
		setNValue(2, currentLevel[21] * 1000);
		setQValue(0, currentLevel[19] * 1000);
		setQValue(1, currentLevel[20] * 1000);
		setQValue(2, currentLevel[21] * 1000);
		setOValue(0, currentLevel[19] * 1000);
		setOValue(1, currentLevel[20] * 1000);
		// Third O slot is set to -1, unlike the other per-slot setters.
		setOValue(2, -1);
		offsetA = clampValue(currentLevel[23]);
		offsetB = clampValue(currentLevel[23]);
		offsetC = clampValue(currentLevel[23]);
		offsetD = clampValue(currentLevel[22] * 1000);
		offsetE = clampValue(currentLevel[23]);
		setPValue(0, currentLevel[19]);
		setPValue(1, currentLevel[20]);
		setPValue(2, currentLevel[21]);
		startValue = offsetD;
		elapsed = 0;
		Car.loadCar(currentLevel);
		if (sceneMode == 5)
			timerLimit = 60000;
		limitValue = 0;
		int levelData[] = levelTable[levelIndex];
		int levelGroup = getLevelFromByte(levelIndex);

		switch (sceneMode) {
		case 0:
		case 1:
		case 10:
			limitKind = 0;
			// A stored star value takes precedence; the level table value is only used when it is
			// 0.
			if ((limitValue = levelStars[levelIndex][0]) == 0)
				limitValue = levelData[24];
			// For these two levels under mode flag 1 the table value is used in milliseconds,
			// replacing any stored value.
			if (modeFlag == 1 && (levelIndex == 33 || levelIndex == 16))
				limitValue = levelData[24] * 1000;
			break;

		case 11:
		case 12:
		case 13:
		case 14:
			limitKind = 1;
			// Level groups 0 to 3 use kind 4 with a millisecond limit; other groups keep kind 1
			// and limit 0.
			switch (levelGroup) {
			case 0:
			case 1:
			case 2:
			case 3:
				limitKind = 4;
				limitValue = levelData[19] * 1000;
				break;

			case 4:
			case 5:
			default:
				break;
			}
			break;

		case 16:
			limitKind = 0;
			break;

		case 17:
			switch (levelGroup) {
			case 0:
			case 1:
			case 2:
			case 3:
				limitKind = 5;
				limitValue = levelData[19];
				break;

			case 4:
			case 5:
			default:
				break;
			}
			break;

		case 2:
		case 3:
		case 4:
		case 5:
		case 6:
		case 7:
		case 8:
		case 9:
		default:
			limitKind = 1;
			if ((limitValue = levelStars[levelIndex][0]) == 0)
				limitValue = levelData[24];
			break;
		}
		paramA = currentLevel[1];
		paramB = 18 + currentLevel[0];
		paramC = currentLevel[25];
		paramD = currentLevel[26];
		paramE = 22;
		paramF = 23;
		paramG = 5;
		activeTable = defaultTable;
		// State 3 is entered only after every limit and parameter above is set.
		enterState(3, false);
	}
	private static int getCounter(int which)
	{
		int value = -1;
		switch (which)
		{
			case 0:
				value = counter0;
				break;

			case 2:
				value = counter2;
				break;

			case 3:
				value = counter3;
				break;

			case 1:
				value = counter1;
				break;
		}
		return value;
	}

	private static void setCounter(int which, int value)
	{
		switch (which)
		{
			default:
				break;

			case 0:
				// Counter 0 is capped at 999999 before clamping; other counters only go through
				// clampValue.
				counter0 = value > 999999 ? clampValue(999999) : clampValue(value);
				break;

			case 1:
				counter1 = clampValue(value);
				break;

			case 2:
				counter2 = clampValue(value);
				break;

			case 3:
				counter3 = clampValue(value);
				break;
		}
		// Each change is saved immediately.
		saveTrackData();
	}

	static void addCounter(int which, int amount)
	{
		switch (which)
		{
			default:
				break;

			case 0:
				counter0 = counter0 + amount > 999999 ? clampValue(999999) : clampValue(counter0 + amount);
				break;

			case 1:
				counter1 = clampValue(counter1 + amount);
				break;

			case 2:
				counter2 = clampValue(counter2 + amount);
				break;

			case 3:
				counter3 = clampValue(counter3 + amount);
				break;
		}
		saveTrackData();
	}

	/**
	 * Returns false and changes nothing when the balance is short; only counter 0 shows a message,
	 * counters 2 and 3 are checked against counter 1.
	 */
	private static boolean spendCounter(int which, int amount)
	{
		boolean enough;
		if (which == 0)
		{
			int current;
			if ((current = getCounter(0)) < amount)
			{
				messageArgs[0] = FileUtil.encodeValue(amount - current, saveSlot);
				showMessage(0, FileUtil.formatText(getString(2161), messageArgs), 0, getString(2160));
				enough = false;
			}
			else
			{
				enough = true;
			}
		}
		else
		{
			if (getCounter(1) < amount)
				enough = false;
			else
				enough = true;
		}
		if (!enough)
			return false;
		switch (which)
		{
			default:
				break;

			case 0:
				counter0 = clampValue(counter0 - amount);
				break;

			case 1:
				counter1 = clampValue(counter1 - amount);
				break;

			case 2:
				counter2 = clampValue(counter2 - amount);
				break;

			case 3:
				counter3 = clampValue(counter3 - amount);
				break;
		}
		saveTrackData();
		return true;
	}


	private static void setTableValue(int i, int j, int k)
	{
		// Values are cut to short, so 40000 is stored as -25536; index 15 has no setter and is
		// ignored.
		short value = (short)k;
		if (j == 0)
			tableA[i] = value;
		else if (j == 1)
			tableB[i] = value;
		else if (j == 2)
			tableC[i] = value;
		else if (j == 4)
			tableD[i] = value;
		else if (j == 3)
			tableE[i] = value;
		else if (j == 5)
			tableF[i] = value;
		else if (j == 6)
			tableG[i] = value;
		else if (j == 7)
			tableH[i] = value;
		else if (j == 8)
			tableI[i] = value;
		else if (j == 9)
			tableJ[i] = value;
		else if (j == 10)
			tableK[i] = value;
		else if (j == 11)
			tableL[i] = value;
		else if (j == 12)
			tableM[i] = value;
		else if (j == 13)
			tableN[i] = value;
		else if (j == 14)
			tableO[i] = value;
		else if (j == 16)
			tableQ[i] = value;
	}

	private static void addTableValue(int i, int j, int k)
	{
		short value = (short)k;
		if (j == 1)
		{
			// Sums wrap as shorts; index 0 is not handled and is ignored.
			value = (short)(tableB[i] + value);
			tableB[i] = value;
		}
		else if (j == 2)
		{
			value = (short)(tableC[i] + value);
			tableC[i] = value;
		}
		else if (j == 4)
		{
			value = (short)(tableD[i] + value);
			tableD[i] = value;
		}
		else if (j == 3)
		{
			value = (short)(tableE[i] + value);
			tableE[i] = value;
		}
		else if (j == 5)
		{
			value = (short)(tableF[i] + value);
			tableF[i] = value;
		}
		else if (j == 6)
		{
			value = (short)(tableG[i] + value);
			tableG[i] = value;
		}
		else if (j == 7)
		{
			value = (short)(tableH[i] + value);
			tableH[i] = value;
		}
		else if (j == 8)
		{
			value = (short)(tableI[i] + value);
			tableI[i] = value;
		}
		else if (j == 9)
		{
			value = (short)(tableJ[i] + value);
			tableJ[i] = value;
		}
		else if (j == 10)
		{
			value = (short)(tableK[i] + value);
			tableK[i] = value;
		}
		else if (j == 11)
		{
			value = (short)(tableL[i] + value);
			tableL[i] = value;
		}
		else if (j == 12)
		{
			value = (short)(tableM[i] + value);
			tableM[i] = value;
		}
		else if (j == 13)
		{
			value = (short)(tableN[i] + value);
			tableN[i] = value;
		}
		else if (j == 14)
		{
			value = (short)(tableO[i] + value);
			tableO[i] = value;
		}
		else if (j == 15)
		{
			value = (short)(tableP[i] + value);
			tableP[i] = value;
		}
		else if (j == 16)
		{
			value = (short)(tableQ[i] + value);
			tableQ[i] = value;
		}
	}

	static int getTableValue(int i, int j)
	{
		// Unknown indices return -1.
		short value = -1;
		if (j == 0)
			value = tableA[i];
		else if (j == 1)
			value = tableB[i];
		else if (j == 2)
			value = tableC[i];
		else if (j == 4)
			value = tableD[i];
		else if (j == 3)
			value = tableE[i];
		else if (j == 5)
			value = tableF[i];
		else if (j == 6)
			value = tableG[i];
		else if (j == 7)
			value = tableH[i];
		else if (j == 8)
			value = tableI[i];
		else if (j == 9)
			value = tableJ[i];
		else if (j == 10)
			value = tableK[i];
		else if (j == 11)
			value = tableL[i];
		else if (j == 12)
			value = tableM[i];
		else if (j == 13)
			value = tableN[i];
		else if (j == 14)
			value = tableO[i];
		else if (j == 15)
			value = tableP[i];
		else if (j == 16)
			value = tableQ[i];
		return value;
	}

	static void reset(boolean initial)
	{
	
		for (short n = 0; n < 36; n++)
		{
			tableA[n] = 0;
			tableB[n] = 0;
			tableC[n] = 0;
			tableD[n] = 0;
			tableE[n] = 0;
			tableF[n] = 0;
			tableG[n] = 0;
			tableH[n] = 0;
			tableI[n] = 0;
			tableJ[n] = 0;
			tableK[n] = 0;
			tableL[n] = 0;
			tableM[n] = 0;
			tableN[n] = 0;
			tableO[n] = 0;
			tableP[n] = 0;
			tableQ[n] = 0;
		}
	
		for (int i = 0; i < flags.length; i++)
			flags[i] = 0;
	
		flags[0] = 1;
		levelA = 1;
		levelB = 1;
		levelIndex = 1;
		modeFlag = -1;
		// The same cell is written 59 times; the loop variable is unused.
		for (int i = 0; i < 59; i++)
			setTableValue(2, 0, 0);

		startAmount = 3;
		setTableValue(20, 0, 1);
		setTableValue(1, 0, 1);
		setTableValue(13, 0, 1);
		setCounter(1, 50);
		setCounter(0, 0);
		setCounter(2, 6);
		seed = createSeed();
		startTime = System.currentTimeMillis();
		if (initial)
		{
			firstRun = true;
			// look for an empty save slot
			boolean found = false;
			for (int i = 0; i < saveSlots.length; i++)
			{
				if (saveSlots[i] == 0)
				{
					found = true;
					break;
				}
			}

			// saveSlot is 0 whether or not an empty slot exists; newSave is set only when none is
			// empty.
			saveSlot = found ? 0 : -1;
			if (saveSlot == -1)
			{
				saveSlot = 0;
				newSave = true;
			}
			dirty = true;
		}
		lastLevel = -1;
		paused = false;
		tick = 0;
		hasMenu = false;
		pendingMessage = null;
		ready = true;
		prevSelection = -1;
		selection = -1;
		valueCache = new int[50];
		for (int i = 0; i < valueCache.length; i++)
			valueCache[i] = 0;

		for (int i = 0; i < slotValues.length; i++)
			slotValues[i] = clampValue(0);

		for (int i = 0; i < 60; i++)
		{
			for (int j = 0; j < 3; j++)
				levelStars[i][j] = 0;

		}

		lockFlag = false;
		mode2 = 0;
		selectedIndex = 0;
		mode3 = 0;
		mode4 = 0;
		resetGameState();
	}


	static void saveGame()
	{
		try
		{
			String storeName = "Cars";
			// The 24-byte record holds version, sequence and a marker byte; writeLong places seed
			// and time as FileUtil decides.
			byte byteSave[] = new byte[0x18];
			byteSave[0] = (byte)GameEngine.version;
			byteSave[4] = (byte)(GameEngine.sequence);
			byteSave[5] = 1;

			FileUtil.writeLong(byteSave, GameEngine.seed);
			// Start time is reset at every save.
			GameEngine.startTime = System.currentTimeMillis();
			FileUtil.writeLong(byteSave, GameEngine.startTime);

			try
			{
				String recordName = storeName + SaveNames.saveSuffix;
				FileUtil.writeRecord(recordName, byteSave);
				return;
			}
			catch (RecordStoreException e)
			{
				return;
			}
		}
		catch (Exception e)
		{
			return;
		}
	}

}
