public final class DialogueScenes extends GameEngine {

	/**
	 * Marks this round as state 3, opens the next one, unlocks the pieces and slots tied to round
	 * renderFlags + 1, then shows popups and saves.
	 */
	static void prepareRound(int renderFlags) {
		GameEngine.roundStates[renderFlags] = GameEngine.encodeValue(3);
		int i = 0;
		int[] type = new int[3];
		for (i = 0; i < type.length; i++) type[i] = -1;
		// The upper bound is redundant with the second test; together they mark the next round as
		// state 2 unless this is the last row of roundTable.
		if (renderFlags < GameEngine.roundTable.length && renderFlags != GameEngine.roundTable.length - 1) GameEngine.roundStates[renderFlags + 1] = GameEngine.encodeValue(2);
		i = 0;
		boolean update = false;
		int len = GameEngine.pieceTable.length;
		int type2 = 0;
		int count = 0;
		// Every branch advances i exactly once, so the loop visits each piece row once; type
		// collects at most three newly unlocked piece types, and a fourth match would overflow it.
		while (i < len) {
			type2 = GameEngine.pieceTable[i][0];
			if (type2 != 9) {
				if (renderFlags + 1 == GameEngine.pieceTable[i][4]) {
					update = true;
					type[count++] = type2;
					i++;
					setTableValue(type2, 0, 1);
				} else i++;
			} else {
				// type 9 also needs enough progress and must not be unlocked yet
				int n = GameEngine.pieceTable[i][4];
				if (renderFlags + 1 == n && GameEngine.getProgress() >= GameEngine.getRequiredProgress() && getTableValue(type2, 0) == 0) {
					// A type 9 unlock always goes into type[0], overwriting any earlier match
					// stored there.
					type[0] = type2;
					update = true;
					setTableValue(type2, 0, 1);
					i++;
				} else {
					i++;
					// Reached both when progress is short and when the piece is already unlocked,
					// as long as it belongs to the next round.
					if (renderFlags + 1 == n) GameEngine.handleLockedSpecial();
				}
			}
		}
		// Slots are only ever switched on here, never back off, so replaying an earlier round
		// leaves later unlocks in place.
		for (i = 0; i < GameEngine.unlockTable.length; i++) {
			if (renderFlags + 1 >= GameEngine.unlockTable[i][1]) GameEngine.unlockStates[i] = GameEngine.encodeValue(1);
		}
		// renderFlags > 0 keeps the unlock and reward popups from showing after round 0; unused
		// entries of type stay at -1.
		if (update && renderFlags > 0) GameEngine.showUnlockedPieces((byte) type[0], (byte) type[1], (byte) type[2]);
		if (GameEngine.isRewardRound(renderFlags + 1) && renderFlags > 0) GameEngine.showReward();
		// Saves after every state change above, so roundStates, unlock flags and table values are
		// written together.
		saveTrackData();
	}

	/**
	 * Event 2 loads every listed sound from pack "/9", then frees clips 52 and 34 before the pack
	 * is closed.
	 */
	static void handleEvent(int nEvent) {
		if (nEvent == 2) {
		    GameCanvas.openResourcePack("/9");
		    int count = 0;
			for (count = 0; count < GameEngine.soundList.length; count++) loadSoundClip(GameEngine.soundList[count][0], GameEngine.soundList[count][1]);
			releaseSoundClip(52);
			releaseSoundClip(34);
			GameCanvas.closeResourcePack();
			clearActiveStates(false);
			applyPendingActions();
			GameEngine.initGameScene();
			GameEngine.showBanner(true, 255, true, GameEngine.getText(2153));
			GameEngine.setOption(35, true);
			// pendingAction is reset to -1 after running so it fires only once.
			if (GameEngine.pendingAction == 1) {
			    GameEngine.runPendingAction();
				GameEngine.pendingAction = -1;
			}
		}
		if (nEvent == 4) {
			processActiveEntries();
			processMessageQueue();
			notifyActiveEntries();
		}
		if (nEvent == 5) refreshEntryLayout();
		if (nEvent == 7) GameEngine.handleNext();
		if (nEvent == 6) GameEngine.handleBack();
		if (nEvent == 2003) GameEngine.addBonus(10);
		if (nEvent == 1001) GameEngine.addBonus(25);
		if (nEvent == 2007) {
			GameEngine.prepareRestart();
			startLevel(0, GameEngine.currentLevel);
		}
	}

	/**
	 * Column 4 is also kept in elementLimits, and column 3 is stored after PieceInfo.convertValue
	 * instead of raw; all values are kept encoded.
	 */
	private static void loadElementTable(int[][] t) {
		GameEngine.elementTable = new int[t.length][];
		GameEngine.elementLimits = new int[t.length];
		for (int j = 0; j < t.length; j++) {
			GameEngine.elementTable[j] = new int[t[j].length];
			for (int i = 0; i < t[j].length; i++) {
				GameEngine.elementTable[j][i] = GameEngine.encodeValue(t[j][i]);
				if (i == 4) GameEngine.elementLimits[j] = GameEngine.encodeValue(t[j][i]);
				if (i == 3) GameEngine.elementTable[j][i] = GameEngine.encodeValue(PieceInfo.convertValue(t[j][i]));
			}
		}
	}

	/**
	 * Returns column 1 of the (nOcurrence+1)-th row whose id matches, counting from 0, or -1 when
	 * there are fewer matches.
	 */
	private static int findEntryField1(int aId, int nOcurrence) {
		for (int i = 0; i < GameEngine.elementTable.length; i++) if (GameEngine.elementTable[i][0] == aId && --nOcurrence < 0) return GameEngine.elementTable[i][1];
		return -1;
	}

	private static int findEntryField2(int aId, int nOcurrence) {
		for (int i = 0; i < GameEngine.elementTable.length; i++) if (GameEngine.elementTable[i][0] == aId && --nOcurrence < 0) return GameEngine.elementTable[i][2];
		return -1;
	}

	static int findEntryField3(int aId, int nOcurrence) {
		for (int i = 0; i < GameEngine.elementTable.length; i++) if (GameEngine.elementTable[i][0] == aId && --nOcurrence < 0) return GameEngine.elementTable[i][3];
		return -1;
	}

	/**
	 * Sums the cost of every row matching nAction by asking findEntryField1 for each occurrence in
	 * turn, so the table is scanned once per match.
	 */
	private static int sumEntryCost(int nAction) {
		int cost = 0;
		int count = 0;
		for (int i = 0; i < GameEngine.elementTable.length; i++) {
			if (GameEngine.elementTable[i][0] == nAction) {
				cost += getEntryCost(findEntryField1(nAction, count));
				count++;
			}
		}
		return cost;
	}

	static boolean isSlotEmpty(int i) { 
		// Slots hold encoded values, so the comparison is against encodeValue(0), not a plain 0.
		if (GameEngine.unlockStates[i] == GameEngine.encodeValue(0)) return true; 
		return false; 
	}

	private static void loadSlotTable(int[][] t) {
		GameEngine.slotTable = new int[t.length][];
		for (int j = 0; j < t.length; j++) {
			GameEngine.slotTable[j] = new int[t[j].length];
			for (int i = 0; i < t[j].length; i++) GameEngine.slotTable[j][i] = GameEngine.encodeValue(t[j][i]);
		}
	}

	/**
	 * Columns are offset by one, so nIndex 0 reads column 1.
	 */
	private static int getSlotValue3(int nFlags, int nIndex) { 
		return GameEngine.slotTable[nFlags][nIndex + 1]; 
	}

	static int scaleByAngle(int a1, int a2) { 
		return GameCanvas.fixedMul(GameCanvas.sin(a2), a1); 
	}

	static int scaleByInverseAngle(int a1, int a2) { 
		return GameCanvas.fixedMul(GameCanvas.sin(GameCanvas.quarterTurn - a2), a1); 
	}

	static int cellDistance(int x1, int y1, int x2, int y2) {
		// Rounds each delta to whole units of 4096 (adding 2048 before the shift) to keep the
		// squares from overflowing, then scales back; a delta of 6144 becomes 2, so the result is
		// a multiple of 4096.
		x1 = x2 - x1 + 2048 >> 12;
		y1 = y2 - y1 + 2048 >> 12;
		return GameCanvas.sqrt(x1 * x1 + y1 * y1) << 12;
	}

	/**
	 * Rotates the vector (a1, a2) by angle a2Scale using sin and the quarter-turn shifted sin as
	 * cosine.
	 */
	static int offsetX(int a1, int a2, int a2Scale) { 
		return GameCanvas.fixedMul(a1, GameCanvas.sin(a2Scale)) - GameCanvas.fixedMul(a2, GameCanvas.sin(GameCanvas.quarterTurn - a2Scale)); 
	}

	static int offsetY(int a1, int a2, int a2Scale) { 
		return GameCanvas.fixedMul(a1, GameCanvas.sin(GameCanvas.quarterTurn - a2Scale)) + GameCanvas.fixedMul(a2, GameCanvas.sin(a2Scale)); 
	}

	/**
	 * Writes the overlap of the two rectangles as x, y, w, h into rectOut; on no overlap it is all
	 * zeros and false is returned. Touching edges do not count as overlap.
	 */
	static boolean clipRectangle(int[] rectOut, int x, int y, int w, int h1, int x2, int y2, int w_, int h2) {
		rectOut[3] = 0;
		rectOut[2] = 0;
		rectOut[1] = 0;
		rectOut[0] = 0;
		boolean intersect = false;
		if (x2 + w_ > x && y2 + h2 > y && x2 < x + w && y2 < y + h1) intersect = true;
		if (intersect == false) return false;
		if (x < x2) {
			rectOut[0] = x2;
			if (x + w < x2 + w_) rectOut[2] = x + w - x2; 
			else rectOut[2] = w_;
		} else {
			rectOut[0] = x;
			if (x + w > x2 + w_) rectOut[2] = x2 + w_ - x; 
			else rectOut[2] = w;
		}
		if (y < y2) {
			rectOut[1] = y2;
			if (y + h1 < y2 + h2) rectOut[3] = y + h1 - y2; 
			else rectOut[3] = h2;
		} else { 
			rectOut[1] = y;
			if (y + h1 > y2 + h2) rectOut[3] = y2 + h2 - y; 
			else rectOut[3] = h1;
		}
		return true;
	}

	private static String formatLabel(int amount) {
		String s1 = GameEngine.getText(339);
		GameEngine.formatArgs[0] = GameCanvas.formatNumber(amount, GameEngine.numberFormat);
		return GameEngine.replaceTokens(s1, GameEngine.formatArgs, '#');
	}

	/**
	 * These key helpers only ever react to -1; any other key gives -1 or false.
	 */
	public static int leftStep(int aKey) {
		switch (aKey) {
			case -1:
				return 1;
			default:
				return -1;
		}
	}

	public static int rightStep(int aKey) {
		switch (aKey) {
			case -1:
				return 1;
			default:
				return -1;
		}
	}

	public static boolean isLeftKey(int aKey) {
		switch (aKey) {
			case -1:
				return true;
			default:
				return false;
		}
	}

	public static int upStep(int aKey) {
		switch (aKey) {
			case -1:
				return 1;
			default:
				return -1;
		}
	}

	public static boolean isRightKey(int aKey) {
		switch (aKey) {
			case -1:
				return true;
			default:
				return false;
		}
	}

	public static int downStep(int aKey) {
		switch (aKey) {
			case -1:
				return 1;
			default:
				return -1;
		}
	}

	public static boolean isUpKey(int aKey) {
		switch (aKey) {
			case -1:
				return true;
			default:
				return false;
		}
	}

	/**
	 * Negative ids or repeat counts are ignored, and a clip already loaded is kept as it is.
	 */
	public static void loadSoundClip(int aId, int nRepeats) {
		if (aId < 0 || nRepeats < 0) return;
		if (GameEngine.soundClips[aId] == null) {
			// switch to the resource pack that holds this clip
			if (GameCanvas.currentPack != GameEngine.getPackName(aId)) {
			    GameCanvas.closeResourcePack();
			    GameCanvas.openResourcePack(GameEngine.getPackName(aId));
			}
			// Pack names are compared by reference, so this only matches when currentPack holds
			// the same string instance as the literal.
			if (GameCanvas.currentPack == "/9") {
			    int n = nRepeats;
				GameEngine.soundClips[aId] = GameEngine.createClip(n, 1, rightStep(n) < 0 ? false: true, isLeftKey(n) ? true: false);
				return;
			}
			if (GameCanvas.currentPack == "/7") {
			    int n = nRepeats;
				GameEngine.soundClips[aId] = GameEngine.createClip(n, 1, upStep(n) < 0 ? false: true, isRightKey(n) ? true: false);
				return;
			}
			if (GameCanvas.currentPack == "/8") {
			    int n = nRepeats;
				GameEngine.soundClips[aId] = GameEngine.createClip(n, 1, downStep(n) < 0 ? false: true, isUpKey(n) ? true: false);
				return;
			}
			GameEngine.soundClips[aId] = GameEngine.createClip(nRepeats, 1, true, true);
		}
	}

	public static void releaseSoundClip(int aId) {
			if (aId < 0) return;
			if (GameEngine.soundClips[aId] != null) {
				GameEngine.soundClips[aId].release();
				GameEngine.soundClips[aId] = null;
			}
	}

	/**
	 * Event 2 loads the layers a stage needs and event 3 unloads them, skipping any layer isLocked
	 * reports as locked.
	 */
	public static void onStageChange(int aEvent) {
		int iteration;
		switch (GameEngine.currentStage) {
			case -1:
			case 1:
			case 2:
			case 3:
				if (aEvent != 2) break;
				if (GameEngine.stageMode == 5) 
					for (iteration = 0; iteration < GameEngine.layerElements.length; iteration++) 
						if (!GameEngine.isLayerKept(iteration)) 
							GameEngine.unloadLayer(iteration, false);
				break;
			case 4:
				break;
			case 5:
				if (aEvent == 2) {
					ensureLayer(18);
					ensureLayer(1);
					ensureLayer(0);
					ensureLayer(16);
					ensureLayer(38);
					ensureLayer(23); break;
				} else if (aEvent == 3) {
					// While panel 19 is showing, nothing is unloaded for this stage.
					if (GameEngine.panelVisible[19]) break;
					if (!isLocked(18)) GameEngine.unloadLayer(18, false);
					if (!isLocked(1)) GameEngine.unloadLayer(1, false);
					if (!isLocked(0)) GameEngine.unloadLayer(0, false);
					if (!isLocked(41)) GameEngine.unloadLayer(41, false); break;
				}
				break;
			case 7:
				if (aEvent == 2) {
					ensureLayer(4); break;
				} else if (aEvent == 3) {
					if (!isLocked(4)) GameEngine.unloadLayer(4, false); break;
				}
				break;
			case 8:
			case 9:
			case 10:
				break;
			case 12:
				// Events 0 and 2 both fall through to loading layer 14.
				if (aEvent != 0) {
					if (aEvent != 2) {
						if (aEvent != 3) break;
						if (isLocked(14) || GameEngine.currentScreen == 13) break;
						GameEngine.unloadLayer(14, false); break;
					}
				}
				ensureLayer(14); break;
			case 14:
			case 15:
			case 16:
			case 17:
			case 18:
			case 19:
				break;
			case 20:
				if (aEvent == 2) {
					ensureLayer(17); break;
				}
				else if (aEvent == 3) {
					if (isLocked(17)) break;
					GameEngine.unloadLayer(17, false); 
				} break;
			case 25:
				if (aEvent == 2) {
					ensureLayer(39); break;
				} else if (aEvent == 3) {
					if (!isLocked(39)) GameEngine.unloadLayer(39, false); break;
				}
				break;
			case 26:
				if (aEvent == 2) {
					ensureLayer(41); break;
				} else if (aEvent == 3) {
					if (!isLocked(41)) GameEngine.unloadLayer(41, false); break;
				}
				break;
		}
	}

	/**
	 * Loads the layer from pack "/15" if either its elements or its image are missing; the pack is
	 * closed afterwards whatever pack was open before.
	 */
	public static void ensureLayer(int aLayer) {
		if (GameEngine.layerElements[aLayer] == null || GameEngine.layerImages[aLayer] == null) {
		    GameCanvas.openResourcePack("/15");
			GameEngine.loadLayer(aLayer);
			GameCanvas.closeResourcePack();
		}
	}

	/**
	 * Only the listed layers count as unlocked and may be unloaded; any other id is treated as
	 * locked.
	 */
	public static boolean isLocked(int aLayer) {
		switch (aLayer) {
			case -1:
			case 0:
			case 1:
			case 4:
			case 11:
			case 14:
			case 17:
			case 18:
			case 39:
			    return false;
			default:
			    return true;
		}
	}

	public static boolean hasFlag(int nFlag) { 
		if ((GameEngine.flags & nFlag) != 0) return true; 
		return false; 
	}

	public static boolean hasExtraFlag(int nFlag) { 
		if ((GameEngine.extraFlags & nFlag) != 0) return true; 
		return false; 
	}

	public static int getScoreBase() { 
		return GameEngine.scoreBase; 
	}

	public static int getScoreExtra() { 
		return GameEngine.scoreExtra; 
	}

	public static void resetFlags() {
		GameEngine.flags = 0;
		GameEngine.heldFlags = 0;
		GameEngine.extraFlags = 0;
	}

	/**
	 * Maps a key code to its input bit; unknown keys map to 0 so they add no flag.
	 */
	public static int keyToMask(int key) {
		switch (key) {
			case -1:
				return 1;
			case -2:
				return 2;
			case -5:
				return 256;
			case -3:
				return 8;
			case -4:
				return 4;
			case 35:
				return 128;
			case 36:
				return 16;
			default:
				return 0;
		}
	}

	/**
	 * Returns true only on the first press of key 19 until firstFlagClaimed is cleared elsewhere.
	 */
	static boolean claimFirstFlag() {
		if (GameCanvas.isKeyPressed(19) && !GameEngine.firstFlagClaimed) {
			GameEngine.firstFlagClaimed = true;
			return true;
		} 
		return false;
	}

	private static boolean hasAnyPanel() {
		boolean result = false;
		if (GameEngine.panelVisible[4] || GameEngine.panelVisible[2] || GameEngine.panelVisible[3] || GameEngine.panelVisible[6] || GameEngine.panelVisible[7] || GameEngine.panelVisible[17] || GameEngine.panelVisible[14] || GameEngine.panelVisible[16]) result = true;
		return result;
	}

	static void clearSlots2() { 
		for (int i = 0; i < 8; i++) GameEngine.moveSlots[i][0] = 0; 
	}

	/**
	 * Starts a horizontal slide in a move slot: the element jumps to its position minus iDistanceX
	 * and moves back to where it was. iDirection is not used.
	 */
	static void startMoveByX(int nSlot, int iElemType, int iElemIdx, int iDistanceX, int iDirection, int nDuration) {
		GameEngine.moveSlots[nSlot][0] = 1;
		GameEngine.moveSlots[nSlot][1] = iElemType;
		GameEngine.moveSlots[nSlot][2] = iElemIdx;
		GameEngine.moveSlots[nSlot][3] = 0;
		int elemPosX = GameEngine.layerElements[iElemType][iElemIdx][2];
		GameEngine.moveSlots[nSlot][4] = elemPosX - iDistanceX;
		GameEngine.moveSlots[nSlot][5] = elemPosX;
		// debug text, built but never printed
		StringBuffer sbLog = new StringBuffer();
		sbLog.append("movElem_StartX() - _iSlot:");
		sbLog.append(nSlot);
		sbLog.append("  _iElemLayer:");
		sbLog.append(iElemType);
		sbLog.append("  _iElemIdx:");
		sbLog.append(iElemIdx);
		sbLog.append("  _iDistanceX:");
		sbLog.append(iDistanceX);
		sbLog.append("  elem pos. x:");
		sbLog.append(elemPosX);
		sbLog.append("  start pos. x:");
		sbLog.append(GameEngine.moveSlots[nSlot][4]);
		sbLog.append("  end pos. x:");
		sbLog.append(GameEngine.moveSlots[nSlot][4]);
		GameEngine.moveSlots[nSlot][8] = 0;
		GameEngine.moveSlots[nSlot][9] = nDuration;
		GameEngine.setElementProperty(GameEngine.moveSlots[nSlot][1], GameEngine.moveSlots[nSlot][2], 2, GameEngine.moveSlots[nSlot][4]);
	}

	/**
	 * Same as startMoveByX for the vertical axis, using columns 6 and 7 of the slot.
	 */
	static void startMoveByY(int nSlot, int iElemType, int iElemIdx, int iDistanceY, int iDirection, int nDuration) {
		GameEngine.moveSlots[nSlot][0] = 1;
		GameEngine.moveSlots[nSlot][1] = iElemType;
		GameEngine.moveSlots[nSlot][2] = iElemIdx;
		GameEngine.moveSlots[nSlot][3] = 1;
		int elemPosY = GameEngine.layerElements[iElemType][iElemIdx][3];
		GameEngine.moveSlots[nSlot][6] = elemPosY - iDistanceY;
		GameEngine.moveSlots[nSlot][7] = elemPosY;
		// debug text, built but never printed
		StringBuffer sbLog = new StringBuffer();
		sbLog.append("movElem_StartY() - _iSlot:");
		sbLog.append(nSlot);
		sbLog.append("  _iElemLayer:");
		sbLog.append(iElemType);
		sbLog.append("  _iElemIdx:");
		sbLog.append(iElemIdx);
		sbLog.append("  _iDistanceX:");
		sbLog.append(iDistanceY);
		sbLog.append("  elem pos. y:");
		sbLog.append(elemPosY);
		sbLog.append("  start pos. y:");
		sbLog.append(GameEngine.moveSlots[nSlot][6]);
		sbLog.append("  end pos. y:");
		sbLog.append(GameEngine.moveSlots[nSlot][6]);
		GameEngine.moveSlots[nSlot][8] = 0;
		GameEngine.moveSlots[nSlot][9] = nDuration;
		GameEngine.setElementProperty(GameEngine.moveSlots[nSlot][1], GameEngine.moveSlots[nSlot][2], 3, GameEngine.moveSlots[nSlot][6]);
	}

	private static void updateInfoText() {
	    int pieceId = GameEngine.pieceTable[GameEngine.selectedPiece][0];
	    int val1 = GameEngine.pieceTable[GameEngine.selectedPiece][5] + getTableValue(pieceId, 1);
	    int val2 = GameEngine.pieceTable[GameEngine.selectedPiece][7] + getTableValue(pieceId, 2);
	    int val4 = GameEngine.pieceTable[GameEngine.selectedPiece][9] + getTableValue(pieceId, 4);
		// The fourth stat is shown with a fixed 50 added.
		val4 += 50;
		int val3 = GameEngine.pieceTable[GameEngine.selectedPiece][11] + getTableValue(pieceId, 3);
		GameEngine.setElementText(4, 28, GameCanvas.formatNumber(val1, GameEngine.numberFormat));
		GameEngine.setElementText(4, 31, GameCanvas.formatNumber(val2, GameEngine.numberFormat));
		GameEngine.setElementText(4, 34, GameCanvas.formatNumber(val4, GameEngine.numberFormat));
		GameEngine.setElementText(4, 37, GameCanvas.formatNumber(val3, GameEngine.numberFormat));
	}

	private static void refreshLevelView(int nLevel) {
	    GameEngine.previousPiece = GameEngine.selectedPiece;
		GameEngine.selectedPiece = nLevel;
		GameEngine.resetElement(4, 6);
		String s1 = GameEngine.getElementText(4, 6);
		String s3 = PieceInfo.getName(GameEngine.pieceTable[GameEngine.selectedPiece][0]);
		GameEngine.setElementText(4, 6, s3);
		switch (GameEngine.getPieceAttribute(0, GameEngine.pieceTable[GameEngine.selectedPiece][0], 11)) {
			case 0:
			    GameEngine.setElementFrame(4, 13, 3);
				GameEngine.setElementStyle(4, 13, 1);
				GameEngine.setElementText(4, 7, GameEngine.getText(362));
				break;
			case 1:
			    GameEngine.setElementFrame(4, 13, 4);
				GameEngine.setElementStyle(4, 13, 0);
				GameEngine.setElementText(4, 7, GameEngine.getText(361));
				break;
			case 2:
			    GameEngine.setElementFrame(4, 13, 5);
				GameEngine.setElementStyle(4, 13, 2);
				GameEngine.setElementText(4, 7, GameEngine.getText(363));
				break;
		}
		// slide the name and description in from the side of the move
		if (s1 != s3 && GameEngine.selectedPiece != GameEngine.previousPiece) {
			if (GameEngine.selectedPiece > GameEngine.previousPiece) startMoveByX(1, 4, 6, -100, 0, 50); 
			else startMoveByX(1, 4, 6, 350, 0, 250);
			startMoveByX(2, 4, 7, -100, 0, 50);
		}
		// Table value 0 of 1 means the piece is unlocked, which hides the lock label and enables
		// the upgrade buttons.
		if (getTableValue(GameEngine.pieceTable[GameEngine.selectedPiece][0], 0) == 1) {
			GameEngine.setElementVisible(4, 4, false);
			GameEngine.setElementEnabled(4, 39, true);
			GameEngine.setElementEnabled(4, 44, true);
			GameEngine.setElementEnabled(4, 49, true);
			GameEngine.setElementEnabled(4, 54, true);
			GameEngine.setElementEnabled(4, 38, false);
			GameEngine.setElementEnabled(4, 43, false);
			GameEngine.setElementEnabled(4, 48, false);
			GameEngine.setElementEnabled(4, 53, false);
		} else {
			GameEngine.setElementVisible(4, 4, true);
			if (GameEngine.pieceTable[GameEngine.selectedPiece][0] == 9) {
			    GameEngine.setElementText(4, 4, GameEngine.getText(370));
			} else {
			    GameEngine.formatArgs[0] = String.valueOf(GameEngine.pieceTable[GameEngine.selectedPiece][4]);
				GameEngine.setElementText(4, 4, GameCanvas.format(GameEngine.getText(5134), GameEngine.formatArgs));
			}
			GameEngine.setElementEnabled(4, 39, false);
			GameEngine.setElementEnabled(4, 44, false);
			GameEngine.setElementEnabled(4, 49, false);
			GameEngine.setElementEnabled(4, 54, false);
		}
		refreshSlotGroup1(true);
		refreshSlotGroup2(true);
		refreshSlotGroup3(true);
		refreshSlotGroup4(true);
		updateItemRow(GameEngine.selectedPiece);
		drawUpgradeOne(GameEngine.selectedPiece);
		drawUpgradeTwo(GameEngine.selectedPiece);
		drawUpgradeThree(GameEngine.selectedPiece);
		updateInfoText();
	}

	private static void refreshSlotGroup1(boolean aForceUpdate) {
		GameEngine.resetElement(4, 14);
		GameEngine.resetElement(4, 15);
		GameEngine.resetElement(4, 16);
		GameEngine.resetElement(4, 26);
		GameEngine.resetElement(4, 28);
		GameEngine.resetElement(4, 73);
		GameEngine.clearElement(4, 14);
		GameEngine.clearElement(4, 15);
		GameEngine.clearElement(4, 16);
		int iPieceId = GameEngine.getSlotIcon(GameEngine.selectedPiece, 0);
		GameEngine.setElementImage(4, 16, iPieceId);
		GameEngine.linkElements(4, 73, 16);
		int n1 = GameEngine.selectedPiece;
		// The upgrade icon replaces the slot icon only while the upgrade level is below the cap of
		// 5.
		if (getTableValue(GameEngine.pieceTable[n1][0], 8) < 5) iPieceId = GameEngine.getUpgradeIcon(GameEngine.selectedPiece, 0);
		GameEngine.setElementImage(4, 15, iPieceId);
		GameEngine.linkElements(4, 72, 15);
		GameEngine.setElementImage(4, 14, GameEngine.getSlotFrame(GameEngine.selectedPiece, 0));
		GameEngine.linkElements(4, 71, 14);
	}

	private static void refreshSlotGroup2(boolean aForceUpdate) {
		GameEngine.resetElement(4, 17);
		GameEngine.resetElement(4, 18);
		GameEngine.resetElement(4, 19);
		GameEngine.resetElement(4, 29);
		GameEngine.resetElement(4, 31);
		GameEngine.resetElement(4, 70);
		GameEngine.clearElement(4, 17);
		GameEngine.clearElement(4, 18);
		GameEngine.clearElement(4, 19);
		int iPieceId = GameEngine.getSlotIcon(GameEngine.selectedPiece, 1);
		GameEngine.setElementImage(4, 19, iPieceId);
		GameEngine.linkElements(4, 70, 19);
		int n1 = GameEngine.selectedPiece;
		if (getTableValue(GameEngine.pieceTable[n1][0], 9) < 5) iPieceId = GameEngine.getUpgradeIcon(GameEngine.selectedPiece, 1);
		GameEngine.setElementImage(4, 18, iPieceId);
		GameEngine.linkElements(4, 69, 18);
		GameEngine.setElementImage(4, 17, GameEngine.getSlotFrame(GameEngine.selectedPiece, 1));
		GameEngine.linkElements(4, 68, 17);
	}

	private static void refreshSlotGroup3(boolean aForceUpdate) {
		GameEngine.resetElement(4, 20);
		GameEngine.resetElement(4, 21);
		GameEngine.resetElement(4, 22);
		GameEngine.resetElement(4, 32);
		GameEngine.resetElement(4, 34);
		GameEngine.resetElement(4, 67);
		GameEngine.clearElement(4, 20);
		GameEngine.clearElement(4, 21);
		GameEngine.clearElement(4, 22);
		int iPieceId = GameEngine.getSlotIcon(GameEngine.selectedPiece, 2);
		GameEngine.setElementImage(4, 22, iPieceId);
		GameEngine.linkElements(4, 67, 22);
		int n1 = GameEngine.selectedPiece;
		if (getTableValue(GameEngine.pieceTable[n1][0], 11) < 5) iPieceId = GameEngine.getUpgradeIcon(GameEngine.selectedPiece, 2);
		GameEngine.setElementImage(4, 21, iPieceId);
		GameEngine.linkElements(4, 66, 21);
		GameEngine.setElementImage(4, 20, GameEngine.getSlotFrame(GameEngine.selectedPiece, 2));
		GameEngine.linkElements(4, 65, 20);
	}

	private static void refreshSlotGroup4(boolean aForceUpdate) {
		GameEngine.resetElement(4, 23);
		GameEngine.resetElement(4, 24);
		GameEngine.resetElement(4, 25);
		GameEngine.resetElement(4, 35);
		GameEngine.resetElement(4, 37);
		GameEngine.resetElement(4, 64);
		GameEngine.clearElement(4, 23);
		GameEngine.clearElement(4, 24);
		GameEngine.clearElement(4, 25);
		int iPieceId = GameEngine.getSlotIcon(GameEngine.selectedPiece, 3);
		GameEngine.setElementImage(4, 25, iPieceId);
		GameEngine.linkElements(4, 64, 25);
		int n1 = GameEngine.selectedPiece;
		if (getTableValue(GameEngine.pieceTable[n1][0], 10) < 5) iPieceId = GameEngine.getUpgradeIcon(GameEngine.selectedPiece, 3);
		GameEngine.setElementImage(4, 24, iPieceId);
		GameEngine.linkElements(4, 63, 24);
		GameEngine.setElementImage(4, 23, GameEngine.getSlotFrame(GameEngine.selectedPiece, 3));
		GameEngine.linkElements(4, 62, 23);
	}

	/**
	 * Each of the four upgrades uses a block of five columns per level, starting at 17, 42, 67 and
	 * 92; level 2 of the first one reads label column 27 and cost column 28. A zero cost sets
	 * property 20 to 2 instead of 1.
	 */
	private static void refreshPieceStates(int nRow) {
	    int nIndex = 0;
		if ((nIndex = getTableValue(GameEngine.pieceTable[GameEngine.selectedPiece][0], 8)) < 5) {
			GameEngine.setElementDimmed(4, 58, !meetsRequirements(0, nIndex));
			GameEngine.setButtonLocked(38, false);
			int nCost = GameEngine.pieceTable[nRow][18 + getTableValue(GameEngine.pieceTable[GameEngine.selectedPiece][0], 8) * 5];
			int nLevel = 17 + getTableValue(GameEngine.pieceTable[GameEngine.selectedPiece][0], 8) * 5;
			GameEngine.setElementLabel(4, 38, GameCanvas.formatNumber(GameEngine.pieceTable[nRow][nLevel], GameEngine.numberFormat));
			if (nCost == 0) GameEngine.setElementProperty(4, 38, 20, 2); 
			else GameEngine.setElementProperty(4, 38, 20, 1);
		} else {
			// At level 5 the button is locked and shows the maxed label.
			GameEngine.setButtonLocked(38, true);
			GameEngine.setElementLabel(4, 38, GameEngine.getText(5121));
		}
		if ((nIndex = getTableValue(GameEngine.pieceTable[GameEngine.selectedPiece][0], 9)) < 5) {
			GameEngine.setElementDimmed(4, 59, !meetsRequirements(0, nIndex));
			GameEngine.setButtonLocked(43, false);
			int nCost = GameEngine.pieceTable[nRow][43 + getTableValue(GameEngine.pieceTable[GameEngine.selectedPiece][0], 9) * 5];
			int nLevel = 42 + getTableValue(GameEngine.pieceTable[GameEngine.selectedPiece][0], 9) * 5;
			GameEngine.setElementLabel(4, 43, GameCanvas.formatNumber(GameEngine.pieceTable[nRow][nLevel], GameEngine.numberFormat));
			if (nCost == 0) GameEngine.setElementProperty(4, 43, 20, 2); 
			else GameEngine.setElementProperty(4, 43, 20, 1);
		} else {
			GameEngine.setButtonLocked(43, true);
			GameEngine.setElementLabel(4, 43, GameEngine.getText(5121));
		}
		if ((nIndex = getTableValue(GameEngine.pieceTable[GameEngine.selectedPiece][0], 11)) < 5) {
			GameEngine.setElementDimmed(4, 60, !meetsRequirements(0, nIndex));
			GameEngine.setButtonLocked(48, false);
			int nCost = GameEngine.pieceTable[nRow][68 + getTableValue(GameEngine.pieceTable[GameEngine.selectedPiece][0], 11) * 5];
			int nLevel = 67 + getTableValue(GameEngine.pieceTable[GameEngine.selectedPiece][0], 11) * 5;
			GameEngine.setElementLabel(4, 48, GameCanvas.formatNumber(GameEngine.pieceTable[nRow][nLevel], GameEngine.numberFormat));
			if (nCost == 0) GameEngine.setElementProperty(4, 48, 20, 2); 
			else GameEngine.setElementProperty(4, 48, 20, 1);
		} else {
			GameEngine.setButtonLocked(48, true);
			GameEngine.setElementLabel(4, 48, GameEngine.getText(5121));
		}
		if ((nIndex = getTableValue(GameEngine.pieceTable[GameEngine.selectedPiece][0], 10)) < 5) {
			GameEngine.setElementDimmed(4, 61, !meetsRequirements(0, nIndex));
			GameEngine.setButtonLocked(53, false);
			int nCost = GameEngine.pieceTable[nRow][93 + getTableValue(GameEngine.pieceTable[GameEngine.selectedPiece][0], 10) * 5];
			int nLevel = 92 + getTableValue(GameEngine.pieceTable[GameEngine.selectedPiece][0], 10) * 5;
			GameEngine.setElementLabel(4, 53, GameCanvas.formatNumber(GameEngine.pieceTable[nRow][nLevel], GameEngine.numberFormat));
			if (nCost == 0) GameEngine.setElementProperty(4, 53, 20, 2); 
			else GameEngine.setElementProperty(4, 53, 20, 1);
		} else {
			GameEngine.setButtonLocked(53, true);
			GameEngine.setElementLabel(4, 53, GameEngine.getText(5121));
		}
	}
}
