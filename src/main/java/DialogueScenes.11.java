public final class DialogueScenes extends GameEngine {

    static void handleEvent(int event) {
        if (event == 2) {
            boolean optionEnabled = GameEngine.isOptionEnabled(0);
            FileUtil.loadTrucks("/9");
            // Base clips always load. Option 0 then chooses between the default and the alternate
            // set.
            for (int i = 0; i < GameEngine.baseSoundClips.length; ++i)
                loadSoundClip(GameEngine.baseSoundClips[i][0], GameEngine.baseSoundClips[i][1]);
            if (!optionEnabled) {
                for (int i = 0; i < GameEngine.defaultSoundClips.length; ++i)
                    loadSoundClip(GameEngine.defaultSoundClips[i][0], GameEngine.defaultSoundClips[i][1]);
            } else {
                for (int i = 0; i < GameEngine.alternateSoundClips.length; ++i)
                    loadSoundClip(GameEngine.alternateSoundClips[i][0], GameEngine.alternateSoundClips[i][1]);
            }

            // These two clips are released after loading and are not kept for this screen.
            releaseSoundClip(52);
            releaseSoundClip(34);

            FileUtil.loadTutorial();
            clearActiveStates(false);
            applyPendingActions();

            GameEngine.prepareMenu();
            GameEngine.openScreen(31, true, false);
            GameEngine.showTitle(true, 127, false, GameEngine.getText(2153));

            // The viewed car is set to the chosen car before selecting, so the info panel and the
            // carousel start on it.
            selectCar(GameEngine.viewedCarIndex = GameEngine.chosenCarIndex);
            // The negative offset scrolls the carousel so the chosen tile is in view.
            GameEngine.carCarousel.scrollX = -GameEngine.carCarousel.offsetOf(GameEngine.viewedCarIndex);

            // A pending command 1 runs once here and is then cleared.
            if (GameEngine.pendingCommand == 1) {
                GameEngine.runPendingCommand();
                GameEngine.pendingCommand = -1;
            }
        }

        if (event == 4) {
            GameEngine.updateFrame();
            processActiveEntries();
            processMessageQueue();
            notifyActiveEntries();
        }

        if (event == 5)
            refreshEntryLayout();

        if (event == 1001)
            GameEngine.changeState(20);

        if (event == 2004) {
            // Only in play mode 1 does confirming turn the viewed car into the chosen car.
            if (GameEngine.playMode == 1)
                GameEngine.chosenCarIndex = GameEngine.viewedCarIndex;
            GameEngine.changeState(7);
        }

        if (event == 7)
            GameEngine.stepForward();

        if (event == 6)
            GameEngine.stepBack();
    }

    static void layoutGrid() {
        int count = GameEngine.carOrder.length;

        int width = GameEngine.getItemWidth(46);
        int x = 0;
        final int tilesDist = GameEngine.carCarousel.getSpacing();

        GameEngine.clearItems(8);
        GameEngine.clearItems(46);

        GameEngine.setContentWidth(8, width * count);

        for (int i = 0; i < count; ++i, x += (width)) {
            int[] stats = GameEngine.carStats[GameEngine.carOrder[i][0]];
            GameEngine.setItemAttr(46, 0, 7, GameEngine.packImageId(stats[0], stats[1]));

            // every tile after the first moves both rows by the spacing once more
            if (i > 0) {
                // The offset builds up from tile to tile. Tile n is shifted n times the spacing
                // from the first.
                GameEngine.setItemAttr(46, 0, 2, GameEngine.itemAttrs[46][0][2] + tilesDist);
                GameEngine.setItemAttr(46, 1, 2, GameEngine.itemAttrs[46][1][2] + tilesDist);
            }
            GameEngine.placeItem(46, 8, 0, x, width);
        }
    }

    static void selectCar(int idx) {
        GameEngine.previousCarSlot = GameEngine.currentCarSlot;
        GameEngine.currentCarSlot = idx;
        GameEngine.currentCarId = GameEngine.carOrder[idx][0];

        GameEngine.clearText(45, 13);
        String srcText = GameEngine.getTextAt(45, 13);
        String nameText = GameEngine.getText(5140 + GameEngine.carStats[GameEngine.currentCarId][3]);
        GameEngine.setTextAt(45, 13, nameText);

        String text = GameEngine.getText(6);
        // '#' becomes the one-based position and '%' becomes the total. For example, slot 2 of 12
        // cars reads 3 and 12.
        GameEngine.textArgs[0] = FileUtil.formatNumber(idx + 1, GameEngine.numberFormat);
        text = GameEngine.fillPlaceholders(text, GameEngine.textArgs, '#');

        GameEngine.textArgs[0] = FileUtil.formatNumber(GameEngine.carOrder.length, GameEngine.numberFormat);
        text = GameEngine.fillPlaceholders(text, GameEngine.textArgs, '%');

        GameEngine.setTextAt(45, 6, text);

        // A negative price shows text 5139 instead of an amount.
        int cost = GameEngine.carPrices[idx];
        if (cost >= 0)
            GameEngine.setTextAt(45, 11, GameEngine.formatPrice(cost));
        else
            GameEngine.setTextAt(45, 11, GameEngine.getText(5139));

        GameEngine.setTextAt(45, 23, FileUtil.formatNumber(getSlotValue2(GameEngine.currentCarId, 3), GameEngine.numberFormat));
        GameEngine.setTextAt(45, 25, FileUtil.formatNumber(getSlotValue2(GameEngine.currentCarId, 2), GameEngine.numberFormat));
        GameEngine.setTextAt(45, 27, FileUtil.formatNumber(getSlotValue2(GameEngine.currentCarId, 1), GameEngine.numberFormat));

        // This compares string references, not contents. The slide runs only when the slot changed
        // and a different string object went in. Its direction depends on whether the new slot is
        // after or before the old one.
        if (srcText != nameText && GameEngine.currentCarSlot != GameEngine.previousCarSlot) {
            if (GameEngine.currentCarSlot > GameEngine.previousCarSlot)
                startMoveByX(1, 45, 13, -350, 0, 250);
            else
                startMoveByX(1, 45, 13, 350, 0, 250);
        }
    }

    static void drawActiveCars() {
        int count = GameEngine.carSlots.length;

        int width = GameEngine.getItemWidth(46);
        int x = 0;

        for (int i = 0; i < count; ++i, x += (width)) {
            // Empty slots get attribute 11 set on item x + 1 of item 8.
            if (isSlotEmpty(i))
                GameEngine.setItemAttr(8, x + 1, 11, 1);
        }
    }

    static void resetRaceState() {
        GameEngine.raceRecords = new int[32][];
        GameEngine.raceRecordCount = 0;
    }

    private static void setActiveStats(int slotIdx) {
        int[] stats = GameEngine.carStats[slotIdx];

        // The buffer is reused and only grows. activeStats aliases it, so a later call overwrites
        // the previous stats.
        if (GameEngine.statsBuffer == null || GameEngine.statsBuffer.length < stats.length)
            GameEngine.statsBuffer = new int[stats.length];

        System.arraycopy(stats, 0, GameEngine.statsBuffer, 0, stats.length);
        GameEngine.activeStats = GameEngine.statsBuffer;
    }

    private static boolean isAllowed(int gameModeCrash, int gameModeBtl) {

        // A non-negative second value takes precedence. It excludes its own mode, all of mode 4,
        // and mode 7 when stat 13 is non-zero.
        if (gameModeBtl >= 0)
            return !(GameEngine.gameMode == gameModeBtl
                    || 4 == gameModeBtl
                    || (7 == gameModeBtl && GameEngine.activeStats[13] != 0));

        // A negative first value allows every mode. Mode 7 also passes when stat 13 is positive.
        return gameModeCrash < 0 || GameEngine.gameMode == gameModeCrash
                || (7 == gameModeCrash && GameEngine.activeStats[13] > 0);
    }

    static boolean checkCondition(int[] condition) {

        switch (condition[0]) {
            case 3:
                // A null eventValues matches at once. Otherwise any of entries 8 to 13 equal to
                // condition[1] matches.
                for (int idx = 8; idx <= 13; ++idx)
                    if (GameEngine.eventValues == null || GameEngine.eventValues[idx] == condition[1])
                        return true;

                return false;
            case 4:
                return isAllowed(condition[10], condition[11]);
            case 5:
                return isAllowed(condition[8], condition[9]);
            case 6: {
                // The last game modes 2, 3, 4 and 7 reject this condition outright, before the
                // per-mode check.
                boolean allowed = 3 != GameEngine.lastGameMode
                        && 2 != GameEngine.lastGameMode
                        && 4 != GameEngine.lastGameMode
                        && 7 != GameEngine.lastGameMode;

                return !allowed ? false : isAllowed(condition[11], condition[12]);
            }
            case 7:
                return isAllowed(condition[11], condition[12]);
            case 8:
                return (GameEngine.activeStats[2] == condition[1]) ? true : false;
            case 9:
                return true;
            case 203:
                return isAllowed(condition[5], condition[6]);
            case 208:
                return isAllowed(condition[5], condition[6]);
        }
        // Unknown condition types pass.
        return true;
    }

    static Car makeCarAt(int idx) {
        int num;

        // Play mode 1 picks the racer from the player's segment row. Other modes read stats column
        // idx + 4.
        if (GameEngine.playMode == 1)
            num = Car.mapId(
                    getSlotValue3(
                            findSegmentIndex(GameEngine.playerCarId), idx)
            );
        else
            num = GameEngine.activeStats[idx + 4];

        return spawnCar(idx, num, false);
    }

    static Car spawnCar(int idx, int startPointId, boolean isAIPlayer) {
        new StringBuffer().append("CAR:").append(idx);
        new StringBuffer().append("s_carStartPoints:").append(GameEngine.carStartPoints.length).append("  track_startPointIDs:").append(GameEngine.trackStartPointIds);

        int[] ip = GameEngine.getStartPoint(idx);
        int x = ip[1];
        int y = ip[2];
        int d = ip[4];
        int maxRotation = ip[5];
        int spawnDir = GameEngine.getSpawnPercent(0, startPointId, 10);

        int carNum = Car.angleToSector(d);

        // the sideways shift is scaled by the direction sector of the start angle
        int SIDE_MAX = 100;
        switch (carNum) {
            case 3: case 13: case 19: case 29:
                SIDE_MAX = 75;
                break;
            case 0: case 16:
                SIDE_MAX = 100;
                break;
            case 8: case 24:
                SIDE_MAX = 45;
                break;
        }
        // spawnDir is centred on 100. Values below 100 shift the car to one side, values above
        // shift it to the other, and 100 gives no shift.
        int sideOffset = spawnDir - 100;

        // Integer division truncates at each step, left to right. For example, spawnDir 150 in
        // sector 3 gives 50 * 50 / 100 = 25, then 25 * 75 / 100 = 18.
        int xOffset_cm = (50) * sideOffset / 100 * SIDE_MAX / 100;
        int yOffset_cm = (50) * sideOffset / 100 * SIDE_MAX / 100;

        Car car = CarFactory.create(
                x - scaleByAngle(xOffset_cm, d)
                , y - scaleByInverseAngle(yOffset_cm, d)
                , startPointId, isAIPlayer, idx);
        car.setState(2);
        car.setAngle(d);
        car.resetPosition();
        car.resetRotation();

        car.heading = d;
        car.turnLimit = maxRotation;

        car.speed = 0;

        // keep the heading within one full turn either way
        while (car.heading > 360 * FileUtil.angleSteps / 360)
            car.heading -= 360 * FileUtil.angleSteps / 360;
        while (car.heading < -360 * FileUtil.angleSteps / 360)
            car.heading += 360 * FileUtil.angleSteps / 360;

        return car;
    }

    static boolean hasReachedLimit(int _lap) {
        // Modes 12, 13 and 17 never end on laps.
        if (GameEngine.gameMode == 12
                || GameEngine.gameMode == 13
                || GameEngine.gameMode == 17)
            return false;

        // A lap limit of 0 means no limit.
        if (GameEngine.getLapLimit() == 0)
            return false;

        else if (_lap >= GameEngine.getLapLimit()) {
            return true; // Player has reached lap limit
        }

        return false; // Player haven't reached lap limit yet
    }

    static boolean checkPhaseEnd() {
        boolean phaseEnd = false;

        switch (GameEngine.gameMode) {
            case 1:
                // A win here means finishing in places 0 to 2.
                phaseEnd = findCarIndex(GameEngine.playerCar) >= 0 && findCarIndex(GameEngine.playerCar) < 3;
                break;
            case 5:
                phaseEnd = GameEngine.remaining <= 0;
                break;
            case 10:
                phaseEnd = findCarIndex(GameEngine.playerCar) == 0;
                break;
            case 11:
            case 16:
                // timeGoals[2] is the loosest time that still earns tier 1.
                phaseEnd = GameEngine.raceTime <= GameEngine.timeGoals[2];
                break;
            case 12: {
                boolean allDead = GameEngine.targetScore - GameEngine.playerCar.getScore() <= 0;

                // In mode 12, reaching the target score also marks the race finished.
                phaseEnd = GameEngine.raceFinished = allDead;
            } break;
            case 13: {
                int timeLeft = GameEngine.raceTime;

                phaseEnd = timeLeft < GameEngine.timeLimit;
            } break;
            case 17: {
                phaseEnd = GameEngine.points / 100000 >= GameEngine.pointGoals[0];
            } break;
            default:
                phaseEnd = GameEngine.raceFinished
                        && findCarIndex(GameEngine.playerCar) >= 0 && findCarIndex(GameEngine.playerCar) < 3;
        }
        // Either auto flag forces the phase to end.
        if (GameEngine.autoWin
                || GameEngine.autoLose)
            phaseEnd = true;

        return phaseEnd;
    }

    private static void applyCarPositions() {
        int PLAYER_SLOT = GameEngine.playerCarId;
        // Slots 0 to 4 are racers. Slot 5 always falls back to the player's car. The loop stops as
        // soon as the player's car is reached, so later slots are not cached.
        for (int carSlotIdx = 0; carSlotIdx <= 5; carSlotIdx++) {
            int carIdx;
            if (carSlotIdx < 5
                    && (GameEngine.playMode == 1 && carSlotIdx < GameEngine.getRacerCount(GameEngine.currentCarSlot)
                    || GameEngine.activeStats[carSlotIdx + 4] > -1)) {
                if (GameEngine.playMode == 1)
                    carIdx = Car.mapId(
                            getSlotValue3(
                                    findSegmentIndex(PLAYER_SLOT), carSlotIdx));
                else
                    carIdx = GameEngine.activeStats[carSlotIdx + 4];
            } else {
                carIdx = PLAYER_SLOT;
            }

            // Negative ids mean no car, and nothing is cached for them.
            if (carIdx >= 0)
                GameEngine.cacheSprite(GameEngine.getSpriteFrame(GameEngine.getCarSprite(0, carIdx), 2), 65535);

            // the player's car is handled last
            if (carIdx == PLAYER_SLOT)
                break;
        }
    }

    static int computeTier() {
        int tier = 0;

        switch (GameEngine.gameMode) {
            case 10:
                tier = 0;

                if (findCarIndex(GameEngine.playerCar) == 0) {
                    tier = 3;
                } else if (findCarIndex(GameEngine.playerCar) == 1) {
                    tier = 2;
                }
                break;

            case 11:
            case 16:
                tier = 0;
                if (GameEngine.raceTime <= GameEngine.timeGoals[0])
                    tier = 3;
                else if (GameEngine.raceTime <= GameEngine.timeGoals[1])
                    tier = 2;
                else if (GameEngine.raceTime <= GameEngine.timeGoals[2])
                    tier = 1;
                break;

            case 12: {
                tier = 0;
                if (GameEngine.playerCar.getScore() >= GameEngine.targetScore) {

                    if (GameEngine.raceTime <= GameEngine.scoreTimeGoals[0])
                        tier = 3;
                    else if (GameEngine.raceTime <= GameEngine.scoreTimeGoals[1])
                        tier = 2;
                    else if (GameEngine.raceTime <= GameEngine.scoreTimeGoals[2])
                        tier = 1;
                }
                break;
            }

            case 13: {
                tier = 0;
                if (GameEngine.playerCar.distance >= GameEngine.targetDistance) {

                    if (GameEngine.raceTime <= GameEngine.distanceTimeGoals[0])
                        tier = 3;
                    else if (GameEngine.raceTime <= GameEngine.distanceTimeGoals[1])
                        tier = 2;
                    else if (GameEngine.raceTime <= GameEngine.distanceTimeGoals[2])
                        tier = 1;
                }
                break;
            }

            case 17:
                tier = 0;

                // Points are compared in units of 100000. The highest goal is checked first, so
                // the best tier that applies wins.
                if (GameEngine.points / 100000 >= GameEngine.pointGoals[2]) {
                    tier = 3;
                }
                else if (GameEngine.points / 100000 >= GameEngine.pointGoals[1]) {
                    tier = 2;
                }
                else if (GameEngine.points / 100000 >= GameEngine.pointGoals[0]) {
                    tier = 1;
                }

                break;
            default:
                if (GameEngine.raceFinished
                        && findCarIndex(GameEngine.playerCar) >= 0) {
                    // Place 0 gives tier 3, place 1 gives 2 and place 2 gives 1. Any later place
                    // clamps to 0.
                    tier = 3 - findCarIndex(GameEngine.playerCar);

                    if (tier < 0)
                        tier = 0;
                }
        }
        // autoWin takes precedence over autoLose.
        if (GameEngine.autoWin)
            tier = 3;
        else
        if (GameEngine.autoLose)
            tier = 0;
        return tier;
    }

    static int findCarIndex(Car car) {
        for (int i = 0; i < Car.instances.length; ++i)
            if (Car.instances[i] == car)
                return i;
        // -1 means the car is not among the instances.
        return -1;
    }

    private static void setJ0Value(int value) {
        GameEngine.mainGoal[0] = GameEngine.encodeValue(value);
    }
    private static void setKValue(int placeIdx /*0-2*/, int value) {
        GameEngine.scoreTimeGoals[placeIdx] = GameEngine.encodeValue(value);
    }
    private static void setMValue(int timeIdx /*0-2*/, int value) {
        GameEngine.timeGoals[timeIdx] = GameEngine.encodeValue(value);
    }
    private static void setNValue(int speedIdx /*0-2*/, int value) {
        GameEngine.distanceTimeGoals[speedIdx] = GameEngine.encodeValue(value);
    }
    private static void setQValue(int progressIdx, int value) {
        GameEngine.progressGoals[progressIdx] = GameEngine.encodeValue(value);
    }
    private static void setOValue(int timeIdx /*0-2*/, int value) {
        GameEngine.extraTimeGoals[timeIdx] = GameEngine.encodeValue(value);
    }
    private static void setPValue(int progressIdx, int value) {
        GameEngine.pointGoals[progressIdx] = GameEngine.encodeValue(value);
    }
    private static void setPendingValue(int value) {
        GameEngine.pendingValue = GameEngine.encodeValue(value);
        GameEngine.hasPendingValue = true;
    }

    private static int findSegmentIndex(int offset10) {
        // This is a weighted sum of four table values, each plus its upgrade column. For example,
        // parts 1, 2, 4 and 3 at 2, 3, 1 and 1 give 20 + 30 + 120 + 8 = 178.
        int n = (getTableValue(GameEngine.upgradeTable[GameEngine.selectedUpgrade][0], 1) + GameEngine.upgradeTable[GameEngine.selectedUpgrade][5]) * 10
                + (getTableValue(GameEngine.upgradeTable[GameEngine.selectedUpgrade][0], 2) + GameEngine.upgradeTable[GameEngine.selectedUpgrade][7]) * 10
                + (getTableValue(GameEngine.upgradeTable[GameEngine.selectedUpgrade][0], 4) + GameEngine.upgradeTable[GameEngine.selectedUpgrade][9]) * 120
                + ((getTableValue(GameEngine.upgradeTable[GameEngine.selectedUpgrade][0], 3) + GameEngine.upgradeTable[GameEngine.selectedUpgrade][11]) << 3);

        // first threshold above the weighted sum, or the last one
        int selectedIdx = -1;
        // The result is the first row whose threshold exceeds n. If none does, it is the last row.
        // An empty threshold table returns -1.
        for (int i = 0; i < GameEngine.segmentThresholds.length; ++i) {
            selectedIdx = i;
            if (GameEngine.segmentThresholds[i][0] > n)
                break;
        }

        return (selectedIdx);
    }

    // Stores the value when the slot is still empty, or when it beats the stored one:
    // -1 keeps the lower, 1 keeps the higher, 0 always overwrites.
    static void updateBest(int idx, int bestIdx, int value, int isMinMode) {

        int states[] = GameEngine.bestValues[idx];
        // A stored value of zero or less counts as empty, so it is replaced whatever the mode.
        if (states[bestIdx] <= 0
                || isMinMode == -1 && value < states[bestIdx]
                || isMinMode == 1 && value > states[bestIdx]
                || isMinMode == 0
        ) {
            states[bestIdx] = value;
        }
    }

    static void applyItemRule(int id) {
        if (id < 161) {
            // Old level
            int selectedId = getLevelFromByte(id);
            // New level

            if (!GameEngine.careerMode && GameEngine.playMode != 1)
                GameEngine.lastTier = GameEngine.defaultTier;
            else
                GameEngine.lastTier = computeTier();

            // The better value is kept
            if (GameEngine.lastTier > selectedId)
                selectedId = GameEngine.lastTier;

            // Store
            if (GameEngine.lastTier >= 1) {
                // A tier of 1..3 is stored as 3..5. getLevelFromByte maps that range back to 1..3,
                // so both must change together.
                GameEngine.levelResults[id] = (byte) (selectedId + 3 - 1);

                int termlDetVal = GameEngine.levelInfo[GameEngine.currentLevel][1];
                if (GameEngine.getProgress() >= termlDetVal
                        && GameEngine.levelStates[GameEngine.currentLevel] == 1) {
                    // Level state 1 turns into an encoded 5 once progress reaches the level's
                    // threshold.
                    GameEngine.levelStates[GameEngine.currentLevel] = GameEngine.encodeValue(5);
                }

                if (GameEngine.careerMode && selectedId == 3 && GameEngine.levelStates[GameEngine.currentLevel] != 3)
                    prepareRound(GameEngine.currentLevel);

                for (int i = 0; i < GameEngine.upgradeTable.length; ++i) {
                    int k = GameEngine.upgradeTable[i][0];
                    if (k == 9) {
                        // Entry 9 unlocks once, when progress reaches the goal and level 4 is in
                        // state 3.
                        if (getTableValue(k, 0) == 0) {
                            if (GameEngine.getProgress() >= GameEngine.getProgressGoal()
                                    && GameEngine.levelStates[4] == 3) {
                                setTableValue(k, 0, 1);
                                GameEngine.notifyUnlock((byte) k, (byte) -1);
                            }
                        }
                    }
                } // for
            }
        }

        GameEngine.resultState = 1;
    }

    static int getSlotValue2(int _seg, int _p_idx) {
        // Index 0 or below reads as 0. Index 1 reads stats column 15, index 2 reads column 16, and
        // so on.
        if (_p_idx <= 0)
            return 0;
        int car = GameEngine.carStats[_seg][15 + _p_idx - 1];
        return car;
    }

    static int getLevelFromByte(int id) {
        int ach = GameEngine.levelResults[id];

        // Only stored values 3..5 count as a result, and they become tiers 1..3. Any other byte,
        // including an unplayed 0, reads as tier 0.
        if (ach >= 3
                && ach <= 3 + 2) {
            ach -= 3 - 1;
        } else
            ach = 0;

        return ach;
    }

    static int getMode() {
        return GameEngine.playMode;
    }

    private static void initSlotTable(int[][] data) {
        // count of non-null entries
        int count = data.length;

        // Ids that map to zero or less are dropped, and count tracks the rows that remain.
        for (int j = 0; j < data.length; ++j) {
            data[j][0] = Car.mapId(data[j][0]);
            if (data[j][0] <= 0) {
                data[j] = null;
                --count;
                continue;
            }
        }

        // With no rows left, the previous upgrade tables stay as they were.
        if (count < 1)
            return;

        // Every row gets the width of the first input row.
        GameEngine.upgradeTable = new int[count][data[0].length];
        GameEngine.upgradeDefaults = new int[count][data[0].length];

        int k = 0;
        for (int i = 0; i < data.length; ++i)
            if (data[i] != null)
                GameEngine.upgradeTable[k++] = data[i];

        for (int i = 0; i < GameEngine.upgradeTable.length; ++i) {
            for (int j = 0; j < GameEngine.upgradeTable[i].length; ++j) {
                // Values are stored encoded. The defaults hold the same encoded values, to use
                // later as a reset point.
                GameEngine.upgradeTable[i][j] = GameEngine.encodeValue(GameEngine.upgradeTable[i][j]);

                GameEngine.upgradeDefaults[i][j] = GameEngine.upgradeTable[i][j];
            }
        }
    }

    static int findSlotIndex(int asset) {
        for (int i = 0; i < GameEngine.upgradeTable.length; ++i) {
            if (GameEngine.upgradeTable[i][0] == asset) {
                return i;
            }
        }
        // Ids are compared as stored, in encoded form.
        return -1; // Not found
    }
}
