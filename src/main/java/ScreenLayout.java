/**
 * Reads the input flags and pointer coordinates kept in GameState, and fills two UI layers from
 * game tables: layer 4 (car name, category, four stat groups, upgrade buttons with prices and
 * totals) and layer 45 (stage name, page text, record and track values). applyScreenState drives
 * the whole car-screen refresh, and the stat group and total methods read GameState.selectedCar,
 * so it must be set first. Sliding text is started by writing a record into a GameState.moveSlots
 * row and snapping the element to its start position. handleEventCode dispatches numeric event
 * codes, and code 2 rebuilds the stage screen through selectItem.
 */
public final class ScreenLayout extends GameState {
	/**
	 * True when any bit of mask is set in the pressed flags; a mask with several bits passes if
	 * just one of them is set.
	 */
	public static boolean isKeyPressed(int mask) {
		return (GameState.keysPressed & mask) != 0;
	}

	/**
	 * Same test as isKeyPressed, against the released flags.
	 */
	public static boolean isKeyReleased(int mask) {
		return (GameState.keysReleased & mask) != 0;
	}

	public static int getPointerX() {
		return GameState.pointerX;
	}

	public static int getPointerY() {
		return GameState.pointerY;
	}

	public static int getPressX() {
		return GameState.pressX;
	}

	public static int getPressY() {
		return GameState.pressY;
	}

	/**
	 * Zeroes the pressed, held and released masks so no key tests true until new flags are
	 * written; pointer and press coordinates are left as they were.
	 */
	public static void clearFlags() {
		GameState.keysPressed = 0;
		GameState.keysHeld = 0;
		GameState.keysReleased = 0;
	}

	// Maps a key code to its bit in the key flag masks.
	public static int flagForCode(int keyCode) {
		// Unlisted codes return 0, and a mask test with 0 is never true. Example: code 36 gives 16
		// and -3 gives 8, while -4 gives 4, so the bit order does not follow the code order. No
		// code maps to 32 or 64.
		int flags = 0;
		switch (keyCode) {
		case -1:
			flags = 1;
			break;
		case -2:
			flags = 2;
			break;
		case -4:
			flags = 4;
			break;
		case -3:
			flags = 8;
			break;
		case 36:
			flags = 16;
			break;
		case 35:
			flags = 128;
			break;
		case -5:
			flags = 256;
			break;
		}
		return flags;
	}

	/**
	 * Returns true at most once while triggerUsed stays set: the first call with action 19 active
	 * sets the flag, and later calls return false until other code clears it.
	 */
	static boolean tryTriggerOnce() {
		if (GameCanvas.isActionActive(19) && !GameState.triggerUsed) {
			GameState.triggerUsed = true;
			return true;
		}
		return false;
	}

	/**
	 * True if any of the eight listed restriction indices is set; all other indices are ignored.
	 */
	static boolean anyRestrictionSet() {
		return GameState.restrictions[4] || GameState.restrictions[2]
				|| GameState.restrictions[3] || GameState.restrictions[6]
				|| GameState.restrictions[7] || GameState.restrictions[17]
				|| GameState.restrictions[14] || GameState.restrictions[16];
	}

	/**
	 * Clears only field 0 (the active flag) of slots 0 to 7; the other fields keep old values
	 * until a begin call overwrites them.
	 */
	static void clearSlotStates() {
		for (int slot = 0; slot < 8; slot++) {
			GameState.moveSlots[slot][0] = 0;
		}
	}

	/**
	 * Slot fields: [0] active, [1] layer, [2] element, [3] axis (0 here), [4] start x, [5] end x,
	 * [8] zeroed, [9] duration. The end is the element's current x and the start is x minus
	 * distance. Example: x 120 and distance -100 give start 220 and end 120. unusedArg is not
	 * read.
	 */
	static void beginMoveElementX(int slot, int layer, int elemId,
			int distance, int unusedArg, int duration) {
		GameState.moveSlots[slot][0] = 1;
		GameState.moveSlots[slot][1] = layer;
		GameState.moveSlots[slot][2] = elemId;
		GameState.moveSlots[slot][3] = 0;
		// Read before field 2 is overwritten below, so the end value keeps the element's resting
		// x.
		short x = GameState.elements[layer][elemId][2];
		GameState.moveSlots[slot][4] = x - distance;
		GameState.moveSlots[slot][5] = x;
		new StringBuffer().append("movElem_StartX() - _iSlot:").append(slot).append("  _iElemLayer:").append(layer).append("  _iElemIdx:").append(elemId).append("  _iDistanceX:").append(distance).append("  elem pos. x:").append(x).append("  start pos. x:").append(GameState.moveSlots[slot][4]).append("  end pos. x:").append(GameState.moveSlots[slot][4]);
		GameState.moveSlots[slot][8] = 0;
		GameState.moveSlots[slot][9] = duration;
		// Moves the element's field 2 to the start x at once, so it is drawn at the offset before
		// any slot update.
		GameState.setElementValue(GameState.moveSlots[slot][1], GameState.moveSlots[slot][2], 2, GameState.moveSlots[slot][4]);
	}

	/**
	 * Y counterpart of beginMoveElementX: axis 1, fields 6 and 7 and element field 3, leaving x
	 * fields 4 and 5 untouched. Example: y 40 and distance 30 give start 10 and end 40.
	 */
	static void beginMoveElementY(int slot, int layer, int elemId,
			int distance, int unusedArg, int duration) {
		GameState.moveSlots[slot][0] = 1;
		GameState.moveSlots[slot][1] = layer;
		GameState.moveSlots[slot][2] = elemId;
		GameState.moveSlots[slot][3] = 1;
		short y = GameState.elements[layer][elemId][3];
		GameState.moveSlots[slot][6] = y - distance;
		GameState.moveSlots[slot][7] = y;
		new StringBuffer().append("movElem_StartY() - _iSlot:").append(slot)
				.append("  _iElemLayer:").append(layer)
				.append("  _iElemIdx:").append(elemId)
				.append("  _iDistanceX:").append(distance)
				.append("  elem pos. y:").append(y)
				.append("  start pos. y:").append(GameState.moveSlots[slot][6])
				.append("  end pos. y:").append(GameState.moveSlots[slot][6]);
		GameState.moveSlots[slot][8] = 0;
		GameState.moveSlots[slot][9] = duration;
		GameState.setElementValue(GameState.moveSlots[slot][1], GameState.moveSlots[slot][2],
				3, GameState.moveSlots[slot][6]);
	}

	/**
	 * The argument is ignored; the selection index always goes back to 0.
	 */
	static void resetSelection(byte unusedArg) {
		GameState.selectionIndex = 0;
	}

	/**
	 * Each total is one of the car's entries plus a table value for its track id: entries 5, 7, 9
	 * and 11 pair with columns 1, 2, 4 and 3, so the third and fourth swap column order. Only the
	 * third gets a fixed 50. Example: entry 9 = 200 and column 4 = 30 give 280, shown in element
	 * 32.
	 */
	static void updateStatTotals() {
		int trackId = RaceTrack.getTrackEntry(GameState.selectedCar, 0);
		int firstTotal = RaceTrack.getTrackEntry(GameState.selectedCar, 5) + GameFlow.getTableValue(trackId, 1);
		int secondTotal = RaceTrack.getTrackEntry(GameState.selectedCar, 7) + GameFlow.getTableValue(trackId, 2);
		int thirdTotal = RaceTrack.getTrackEntry(GameState.selectedCar, 9) + GameFlow.getTableValue(trackId, 4);
		thirdTotal += 50;
		int fourthTotal = RaceTrack.getTrackEntry(GameState.selectedCar, 11) + GameFlow.getTableValue(trackId, 3);
		GameState.setElementText(4, 26, GameCanvas.formatNumber(firstTotal, GameState.numberFormat));
		GameState.setElementText(4, 29, GameCanvas.formatNumber(secondTotal, GameState.numberFormat));
		GameState.setElementText(4, 32, GameCanvas.formatNumber(thirdTotal, GameState.numberFormat));
		GameState.setElementText(4, 35, GameCanvas.formatNumber(fourthTotal, GameState.numberFormat));
	}

	/**
	 * Step order: keep the previous car, set selected and current index, update name and category,
	 * slide text, set lock state, lay out the four stat groups, update the four garage slots, then
	 * the totals.
	 */
	static void applyScreenState(int car) {
		GameState.previousCar = GameState.selectedCar;
		GameState.selectedCar = car;
		GameState.currentIndex = car;
		// The element is reset before its old text is read, and that text is kept only for the
		// slide check below.
		GameState.resetElement(4, 4);
		String oldCarName = GameState.getElementText(4, 4);
		String newCarName = RacerCar.getCarName(RaceTrack.getTrackEntry(GameState.selectedCar, 0));
		GameState.setElementText(4, 4, newCarName);
		int category = GameState.getTableValue(0, RaceTrack.getTrackEntry(GameState.selectedCar, 0), 11);
		// Any other category leaves element 11's image and style and element 5's text as they were.
		switch (category) {
		case 0:
			GameState.setElementFrame(4, 11, 3);
			GameState.setElementStyle(4, 11, 1);
			GameState.setElementText(4, 5, GameState.getText(362));
			break;
		case 1:
			GameState.setElementFrame(4, 11, 4);
			GameState.setElementStyle(4, 11, 0);
			GameState.setElementText(4, 5, GameState.getText(361));
			break;
		case 2:
			GameState.setElementFrame(4, 11, 5);
			GameState.setElementStyle(4, 11, 2);
			GameState.setElementText(4, 5, GameState.getText(363));
			break;
		}
		// != compares String references, not contents. A slide starts only if the name object
		// changed and the car index changed. Moving to a higher index slides the name from x+100
		// over 50, a lower index from x-350 over 250; element 5 always uses x+100 over 50.
		if (oldCarName != newCarName && GameState.selectedCar != GameState.previousCar) {
			if (GameState.selectedCar > GameState.previousCar) {
				beginMoveElementX(1, 4, 4, -100, 0, 50);
			} else {
				beginMoveElementX(1, 4, 4, 350, 0, 250);
			}
			beginMoveElementX(2, 4, 5, -100, 0, 50);
		}
		// Column 0 of the track-id row equal to 1 hides element 2, sets 37, 42, 47 and 52 active
		// and 36, 41, 46 and 51 inactive; any other value shows element 2 and reverses both sets.
		if (GameFlow.getTableValue(RaceTrack.getTrackEntry(GameState.selectedCar, 0), 0) == 1) {
			GameState.setElementVisible(4, 2, false);
			GameState.setElementActive(4, 37, true);
			GameState.setElementActive(4, 42, true);
			GameState.setElementActive(4, 47, true);
			GameState.setElementActive(4, 52, true);
			GameState.setElementActive(4, 36, false);
			GameState.setElementActive(4, 41, false);
			GameState.setElementActive(4, 46, false);
			GameState.setElementActive(4, 51, false);
		} else {
			GameState.setElementVisible(4, 2, true);
			int trackId = RaceTrack.getTrackEntry(GameState.selectedCar, 0);
			// Track id 9 gets the fixed text 370; any other id fills text 5134 with entry 4 of the
			// car as its first argument.
			if (trackId == 9) {
				GameState.setElementText(4, 2, GameState.getText(370));
			} else {
				GameState.textArgs[0] = String
						.valueOf(RaceTrack.getTrackEntry(GameState.selectedCar, 4));
				GameState.setElementText(4, 2, GameCanvas.formatText(
						GameState.getText(5134), GameState.textArgs));
			}
			GameState.setElementActive(4, 37, false);
			GameState.setElementActive(4, 42, false);
			GameState.setElementActive(4, 47, false);
			GameState.setElementActive(4, 52, false);
			GameState.setElementActive(4, 36, true);
			GameState.setElementActive(4, 41, true);
			GameState.setElementActive(4, 46, true);
			GameState.setElementActive(4, 51, true);
		}
		layoutFirstGroup(true);
		layoutSecondGroup(true);
		layoutThirdGroup(true);
		layoutFourthGroup(true);

		GarageScreen.updateSlot0(GameState.selectedCar);
		GarageScreen.updateSlot1(GameState.selectedCar);
		GarageScreen.updateSlot2(GameState.selectedCar);
		GarageScreen.updateSlot3(GameState.selectedCar);
		updateStatTotals();
	}

	/**
	 * Stat 0 group: element 14 gets the base stat, 13 the upgraded stat, 12 the max stat, each
	 * then attached with 71, 70 and 69. Elements 24, 26 and 71 are reset too; 26 is written again
	 * by updateStatTotals. The argument is not read.
	 */
	static void layoutFirstGroup(boolean unusedArg) {
		GameState.resetElement(4, 12);
		GameState.resetElement(4, 13);
		GameState.resetElement(4, 14);
		GameState.resetElement(4, 24);
		GameState.resetElement(4, 26);
		GameState.resetElement(4, 71);
		GameState.setElementState(4, 12, true);
		GameState.setElementState(4, 13, true);
		GameState.setElementState(4, 14, true);

		int stat = GameState.getBaseStat(GameState.selectedCar, 0);
		GameState.setElementValue(4, 14, stat);
		GameState.attachElement(4, 71, 14, 0);

		// At level 5 or more of column 8 the middle element keeps the base stat instead of the
		// upgraded one.
		if (GameFlow.getTableValue(RaceTrack.getTrackEntry(GameState.selectedCar, 0), 8) < 5) {
			stat = GameState.getUpgradedStat(GameState.selectedCar, 0);
		}
		GameState.setElementValue(4, 13, stat);
		GameState.attachElement(4, 70, 13, 0);

		stat = GameState.getMaxStat(GameState.selectedCar, 0);
		GameState.setElementValue(4, 12, stat);
		GameState.attachElement(4, 69, 12, 0);
	}

	/**
	 * Same pattern as layoutFirstGroup for stat 1: elements 15 to 17, level from column 9,
	 * attachments 68, 67 and 66.
	 */
	static void layoutSecondGroup(boolean unusedArg) {
		GameState.resetElement(4, 15);
		GameState.resetElement(4, 16);
		GameState.resetElement(4, 17);
		GameState.resetElement(4, 27);
		GameState.resetElement(4, 29);
		GameState.resetElement(4, 68);
		GameState.setElementState(4, 15, true);
		GameState.setElementState(4, 16, true);
		GameState.setElementState(4, 17, true);

		int stat = GameState.getBaseStat(GameState.selectedCar, 1);
		GameState.setElementValue(4, 17, stat);
		GameState.attachElement(4, 68, 17, 0);
		if (GameFlow.getTableValue(RaceTrack.getTrackEntry(GameState.selectedCar, 0), 9) < 5) {
			stat = GameState.getUpgradedStat(GameState.selectedCar, 1);
		}
		GameState.setElementValue(4, 16, stat);
		GameState.attachElement(4, 67, 16, 0);

		stat = GameState.getMaxStat(GameState.selectedCar, 1);
		GameState.setElementValue(4, 15, stat);
		GameState.attachElement(4, 66, 15, 0);
	}

	/**
	 * Same pattern for stat 2: elements 18 to 20, level from column 11, attachments 65, 64 and 63.
	 */
	static void layoutThirdGroup(boolean unusedArg) {
		GameState.resetElement(4, 18);
		GameState.resetElement(4, 19);
		GameState.resetElement(4, 20);
		GameState.resetElement(4, 30);
		GameState.resetElement(4, 32);
		GameState.resetElement(4, 65);
		GameState.setElementState(4, 18, true);
		GameState.setElementState(4, 19, true);
		GameState.setElementState(4, 20, true);

		int stat = GameState.getBaseStat(GameState.selectedCar, 2);
		GameState.setElementValue(4, 20, stat);
		GameState.attachElement(4, 65, 20, 0);

		if (GameFlow.getTableValue(RaceTrack.getTrackEntry(GameState.selectedCar, 0), 11) < 5) {
			stat = GameState.getUpgradedStat(GameState.selectedCar, 2);
		}
		GameState.setElementValue(4, 19, stat);
		GameState.attachElement(4, 64, 19, 0);

		stat = GameState.getMaxStat(GameState.selectedCar, 2);
		GameState.setElementValue(4, 18, stat);
		GameState.attachElement(4, 63, 18, 0);
	}

	/**
	 * Same pattern for stat 3: elements 21 to 23, level from column 10. The third and fourth
	 * groups read columns 11 and 10, the same order refreshElementStates uses.
	 */
	static void layoutFourthGroup(boolean unusedArg) {
		GameState.resetElement(4, 21);
		GameState.resetElement(4, 22);
		GameState.resetElement(4, 23);
		GameState.resetElement(4, 33);
		GameState.resetElement(4, 35);
		GameState.resetElement(4, 62);
		GameState.setElementState(4, 21, true);
		GameState.setElementState(4, 22, true);
		GameState.setElementState(4, 23, true);

		int stat = GameState.getBaseStat(GameState.selectedCar, 3);
		GameState.setElementValue(4, 23, stat);
		GameState.attachElement(4, 62, 23, 0);

		if (GameFlow.getTableValue(RaceTrack.getTrackEntry(GameState.selectedCar, 0), 10) < 5) {
			stat = GameState.getUpgradedStat(GameState.selectedCar, 3);
		}
		GameState.setElementValue(4, 22, stat);
		GameState.attachElement(4, 61, 22, 0);

		stat = GameState.getMaxStat(GameState.selectedCar, 3);
		GameState.setElementValue(4, 21, stat);
		GameState.attachElement(4, 60, 21, 0);
	}

	/**
	 * Handles four upgrade columns (8, 9, 11, 10) in turn, each with a button (36, 41, 46, 51) and
	 * a partner element (56 to 59). Levels are read from selectedCar's track row, but prices and
	 * currencies come from the car argument. A level of 5 or more marks the button empty and
	 * labels it with text 5121.
	 */
	static void refreshElementStates(int car) {
		int level = GameFlow.getTableValue(
				RaceTrack.getTrackEntry(GameState.selectedCar, 0), 8);
		if (level < 5) {
			// The partner is disabled unless GarageScreen.allUpgradesAtLeast(0, level) holds.
			GameState.setElementDisabled(4, 56, !GarageScreen.allUpgradesAtLeast(0, level));
			GameState.setElementEmpty(4, 36, false);

			// Car data holds five fields per upgrade level, so level times 5 picks the record. At
			// level 2 the first group reads its label from 17 + 10 = 27 and its currency from 28. The
			// four groups start 25 apart (17, 42, 67, 92), five levels each.
			int currency = RaceTrack.getTrackEntry(
					car,
					18 + GameFlow.getTableValue(
							RaceTrack.getTrackEntry(GameState.selectedCar, 0), 8) * 5);
			GameState.setElementLabel(4, 36, GameCanvas.formatNumber(
					RaceTrack.getTrackEntry(
							car,
							17 + GameFlow.getTableValue(
									RaceTrack.getTrackEntry(GameState.selectedCar, 0), 8) * 5),
					GameState.numberFormat));

			// Currency 0 selects property value 2, any other currency 1.
			if (currency == 0) {
				GameState.setElementValue(4, 36, 20, 2);
			} else {
				GameState.setElementValue(4, 36, 20, 1);
			}
		} else {
			GameState.setElementEmpty(4, 36, true);
			GameState.setElementLabel(4, 36, GameState.getText(5121));
		}

		// Slot 1
		level = GameFlow.getTableValue(
				RaceTrack.getTrackEntry(GameState.selectedCar, 0), 9);
		if (level < 5) {
			GameState.setElementDisabled(4, 57, !GarageScreen.allUpgradesAtLeast(0, level));
			GameState.setElementEmpty(4, 41, false);

			// Second group: currency at 43 + level*5 and price at 42 + level*5. Example: level 3
			// reads 58 and 57.
			int currency = RaceTrack.getTrackEntry(
					car,
					43 + GameFlow.getTableValue(
							RaceTrack.getTrackEntry(GameState.selectedCar, 0), 9) * 5);
			int price = RaceTrack.getTrackEntry(
					car,
					42 + GameFlow.getTableValue(
							RaceTrack.getTrackEntry(GameState.selectedCar, 0), 9) * 5);
			GameState.setElementLabel(4, 41, GameCanvas.formatNumber(price, GameState.numberFormat));

			if (currency == 0) {
				GameState.setElementValue(4, 41, 20, 2);
			} else {
				GameState.setElementValue(4, 41, 20, 1);
			}
		} else {
			GameState.setElementEmpty(4, 41, true);
			GameState.setElementLabel(4, 41, GameState.getText(5121));
		}

		// Slot 2
		level = GameFlow.getTableValue(
				RaceTrack.getTrackEntry(GameState.selectedCar, 0), 11);
		if (level < 5) {
			GameState.setElementDisabled(4, 58, !GarageScreen.allUpgradesAtLeast(0, level));
			GameState.setElementEmpty(4, 46, false);

			// Third group: currency at 68 + level*5 and price at 67 + level*5. Example: level 0
			// reads 68 and 67.
			int currency = RaceTrack.getTrackEntry(
					car,
					68 + GameFlow.getTableValue(
							RaceTrack.getTrackEntry(GameState.selectedCar, 0), 11) * 5);
			int price = RaceTrack.getTrackEntry(
					car,
					67 + GameFlow.getTableValue(
							RaceTrack.getTrackEntry(GameState.selectedCar, 0), 11) * 5);
			GameState.setElementLabel(4, 46, GameCanvas.formatNumber(price, GameState.numberFormat));

			if (currency == 0) {
				GameState.setElementValue(4, 46, 20, 2);
			} else {
				GameState.setElementValue(4, 46, 20, 1);
			}
		} else {
			GameState.setElementEmpty(4, 46, true);
			GameState.setElementLabel(4, 46, GameState.getText(5121));
		}

		// Slot 3
		level = GameFlow.getTableValue(
				RaceTrack.getTrackEntry(GameState.selectedCar, 0), 10);
		if (level < 5) {
			GameState.setElementDisabled(4, 59, !GarageScreen.allUpgradesAtLeast(0, level));
			GameState.setElementEmpty(4, 51, false);

			// Fourth group: currency at 93 + level*5 and price at 92 + level*5. Example: level 4
			// reads 113 and 112, the last record below the level-5 cutoff.
			int currency = RaceTrack.getTrackEntry(
					car,
					93 + GameFlow.getTableValue(
							RaceTrack.getTrackEntry(GameState.selectedCar, 0), 10) * 5);
			int price = RaceTrack.getTrackEntry(
					car,
					92 + GameFlow.getTableValue(
							RaceTrack.getTrackEntry(GameState.selectedCar, 0), 10) * 5);
			GameState.setElementLabel(4, 51, GameCanvas.formatNumber(price, GameState.numberFormat));

			if (currency == 0) {
				GameState.setElementValue(4, 51, 20, 2);
			} else {
				GameState.setElementValue(4, 51, 20, 1);
			}
		} else {
			GameState.setElementEmpty(4, 51, true);
			GameState.setElementLabel(4, 51, GameState.getText(5121));
		}
	}

	/**
	 * Codes are tested in separate ifs, but since they differ, each call runs at most one branch;
	 * unlisted codes do nothing. Code 2 rebuilds the stage screen, 4 and 5 run update calls, 1001
	 * and 2004 switch scenes, 7 and 6 route to the right and left softkey handlers.
	 */
	static void handleEventCode(int eventCode) {
		if (eventCode == 2) {
			// Ownership is read before the pack opens and picks the default or the owned sprite
			// set.
			boolean hasCar = GameState.isOwned(0);
			// Sprite loading and the two releases must stay between openPack and
			// closePack.
			GameCanvas.openPack("/9");
			for (int i = 0; i < GameState.commonSprites.length; i++) {
				SceneController.loadSprite(GameState.commonSprites[i][0], GameState.commonSprites[i][1], 1);
			}
			if (!hasCar) {
				for (int i = 0; i < GameState.defaultSprites.length; i++) {
					SceneController.loadSprite(GameState.defaultSprites[i][0], GameState.defaultSprites[i][1], 1);
				}
			} else {
				for (int i = 0; i < GameState.ownedSprites.length; i++) {
					SceneController.loadSprite(GameState.ownedSprites[i][0], GameState.ownedSprites[i][1], 1);
				}
			}
			SceneController.releaseSprite(52);
			SceneController.releaseSprite(34);
			GameCanvas.closePack();
			// These steps run only after closePack, once loading is done.
			GameFlow.clearAllActive(false);
			GameFlow.refreshAll();
			GameState.resetScreen();
			GameState.setMenuOpen(31, true, false);
			GameState.setHeader(true, 127, false, GameState.getText(2153));
			// Restores the saved stage and selects it, then scrolls the list by the negated cell
			// offset. Example: cell offset 240 gives offsetX -240.
			selectItem(GameState.currentStage = GameState.savedStage);
			GameState.stageList.offsetX = -GameState.stageList.getCellOffsetX(GameState.currentStage);
			// Value 1 resets the race and starts music 6, then -1 is stored so later code-2 events
			// skip this.
			if (GameState.pendingDialog == 1) {
				GameState.resetRace();
				GameState.startMusic(6, false);
				GameState.pendingDialog = -1;
			}

		}
		if (eventCode == 4) {
			GameState.updateSlides();
			GameFlow.updateTargets();
			GameFlow.drainMessages();
			GameFlow.clearMarkedTargets();
		}
		if (eventCode == 5) {
			GameFlow.updateLayout();
		}
		if (eventCode == 1001) {
			GameState.selectionIndex = 0;
			GameState.switchScene(20);
		}
		if (eventCode == 2004) {
			// Only confirm mode 1 stores the stage, which a later code-2 event restores.
			if (GameState.confirmMode == 1) {
				GameState.savedStage = GameState.currentStage;
			}
			GameState.switchScene(7);
		}
		if (eventCode == 7) {
			GameState.onRightSoftkey();
		}
		if (eventCode == 6) {
			GameState.onLeftSoftkey();
		}
	}

	/**
	 * Fills the stage screen on layer 45. The name text id is 5140 plus column 3 of the stage's
	 * track row. Page text replaces '#' with itemIndex + 1 and '%' with limitTable's length.
	 * Example: index 2 of 8 entries gives 3 and 8.
	 */
	static void selectItem(int itemIndex) {
		GameState.previousIndex = GameState.selectedIndex;
		GameState.selectedIndex = itemIndex;
		GameState.stageId = SceneController.getStageRow(itemIndex);
		GameState.resetElement(45, 13);
		String oldItemName = GameState.getElementText(45, 13);
		String newItemName = GameState.getText(5140 + GameState.trackRows[GameState.stageId][3]);
		GameState.setElementText(45, 13, newItemName);
		GameState.textArgs[0] = GameCanvas.formatNumber(itemIndex + 1, GameState.numberFormat);
		String pageText = GameState.replaceArg(GameState.getText(6), GameState.textArgs, '#');
		GameState.textArgs[0] = GameCanvas.formatNumber(GameState.limitTable.length,
				GameState.numberFormat);
		pageText = GameState.replaceArg(pageText, GameState.textArgs, '%');
		GameState.setElementText(45, 6, pageText);
		// A negative entry means no record and shows text 5139 instead.
		int record = GameState.limitB[itemIndex];
		if (record >= 0) {
			GameState.setElementText(45, 11, GameState.formatRecord(record));
		} else {
			GameState.setElementText(45, 11, GameState.getText(5139));
		}
		// Track values 3, 2 and 1 fill elements 23, 25 and 27 in that order.
		GameState.setElementText(45, 23, GameCanvas.formatNumber(RaceTrack.getTrackValue(GameState.stageId, 3), GameState.numberFormat));
		GameState.setElementText(45, 25, GameCanvas.formatNumber(RaceTrack.getTrackValue(GameState.stageId, 2), GameState.numberFormat));
		GameState.setElementText(45, 27, GameCanvas.formatNumber(RaceTrack.getTrackValue(GameState.stageId, 1), GameState.numberFormat));
		// Same reference check as applyScreenState. A higher index slides the name from x+350 and
		// a lower one from x-350, both over 250.
		if (oldItemName != newItemName && GameState.selectedIndex != GameState.previousIndex) {
			if (GameState.selectedIndex > GameState.previousIndex) {
				beginMoveElementX(1, 45, 13, -350, 0, 250);
			} else {
				beginMoveElementX(1, 45, 13, 350, 0, 250);
			}
		}
	}
}
