public final class RaceTrack extends GameState {

    /**
     * Resets the race records to a fresh 32-element array and clears
     * its loaded-range markers (loadedStart / loadedCount).
     */
    static void resetTables() {
        // The table always starts with 32 empty slots, and a zero count means no range is marked
        // as loaded.
        raceRecords = new int[32][];
        loadedStart = 0;
        loadedCount = 0;
    }

    /**
     * Copies the row for one track definition out of trackRows[trackIndex]
     * into rowBuffer. If rowBuffer is missing or too small to hold the row,
     * it is reallocated to exactly fit. Afterwards stageData is rowBuffer.
     */
    static void loadTrack(int trackIndex) {
        int[] trackRow = trackRows[trackIndex];
        // The buffer only ever grows. After a shorter row is loaded, entries past trackRow.length
        // keep the values of an earlier, longer row.
        if (rowBuffer == null || rowBuffer.length < trackRow.length) {
            rowBuffer = new int[trackRow.length];
        }
        System.arraycopy(trackRow, 0, rowBuffer, 0, trackRow.length);
        // stageData aliases rowBuffer rather than trackRows, so writes through stageData leave
        // the source rows unchanged.
        stageData = rowBuffer;
    }

    /**
     * True if a state gate does not hold.
     * With a state id (stateId >= 0) the gate fails when that state is the
     * current state, when it is state 4, or when it is state 7 and
     * stageData[13] is nonzero.
     * Otherwise the gate fails only for a valid siteId that is not the
     * current state and is not state 7 with a positive stageData[13].
     */
    private static boolean isBlockedFor(int siteId, int stateId) {
        boolean blocked;

        if (stateId >= 0) {
            blocked = ((raceType == stateId) || (4 == stateId) || ((7 == stateId) && (stageData[13] != 0)));
        } else {
            // With both ids negative the gate never blocks. State 7 stays open while
            // stageData[13] is positive.
            blocked = ((siteId >= 0) && (raceType != siteId) && ((7 != siteId) || (stageData[13] <= 0)));
        }

        return blocked;
    }

    /**
     * checkCondition - evaluates a condition descriptor and returns whether
     * it is currently satisfied. The first element of rule[] is the
     * evaluator kind (the switch key):
     * -  3: filterIds is null or one of filterIds[8..13] equals rule[1]
     * -  4, 5, 7, 203, 208: state gate via isBlockedFor on a kind-specific
     * pair of rule entries
     * -  6: same gate, but always false in phases 2, 3, 4 and 7
     * -  8: stageData[2] equals rule[1]
     * -  9: unconditional -> true
     * - default: true
     */
    static boolean checkCondition(int[] rule) {
        switch (rule[0]) {
            case 3:
                // filterIds needs at least 14 entries. A null filterIds passes on the first pass
                // of the loop.
                for (int k = 8; k <= 13; k++) {
                    if (filterIds == null
                            || (filterIds[k]) == rule[1]) {
                        return true;
                    }
                }

                return false;
            case 8:
                if (stageData[2] == rule[1]) {
                    return true;
                }

                return false;

            case 9:
                return true;

            // Kinds 203 and 208 read entries 5 and 6, kind 5 reads 8 and 9, kind 4 reads 10 and
            // 11, and kinds 6 and 7 read 11 and 12. The rule array must be long enough for its
            // kind.
            case 203: {
                return !(isBlockedFor(rule[5], rule[6]));
            }
            case 4: {
                return !(isBlockedFor(rule[10], rule[11]));
            }
            case 5: {
                return !(isBlockedFor(rule[8], rule[9]));
            }
            case 208: {
                return !(isBlockedFor(rule[5], rule[6]));
            }
            case 6: {
                // In phases 2, 3, 4 and 7 the gate is not consulted at all.
                if (!((raceKind == 3) || (raceKind == 2) || (raceKind == 4) || (raceKind == 7))) {
                    return !(isBlockedFor(rule[11], rule[12]));
                }

                return false;
            }

            case 7: {
                return !(isBlockedFor(rule[11], rule[12]));
            }
            // Unknown kinds count as satisfied.
            default:
                break;
        }

        return true;
    }

    /**
     * Creates the car with the given index.
     * In trackMode 1 its start-point id is decoded from the stage-table
     * chunk of the start slot, otherwise it is stageData[carIndex + 4].
     * The car itself is built by createCarAt.
     */
    static RacerCar spawnCar(int carIndex) {
        int startPointId;
        if (trackMode == 1) {
            startPointId = RacerCar.findIndexByValue(
                    SceneController.getChunkValue(findStageIndex(startSlot), carIndex));
        } else {
            startPointId = stageData[carIndex + 4];
        }
        return RaceTrack.createCarAt(carIndex, startPointId, false);
    }

    /**
     * Creates a car at the start position of car `index`.
     * The position from the car row is pulled back along the start heading
     * by an amount depending on column 10 of startPointId in table 0 and on how
     * diagonal the heading is. The new car gets state 2, the heading and aim
     * angle from the row, zero speed, cleared flags, the row's steer bias and
     * a zero detour timer; the aim angle is then normalized into one turn.
     *
     * @param index        car index (row in the car table)
     * @param startPointId start-point id
     * @param isPlayer     passed on to CarFactory.create
     * @return the constructed RacerCar
     */
    static RacerCar createCarAt(int index, int startPointId, boolean isPlayer) {
        int baseY;
        int baseX;
        int heading;
        int steerBias;
        int pullback;
        int angleScale;

        new StringBuffer().append("CAR:").append(index);
        new StringBuffer().append("s_carStartPoints:").append(startPoints.length).append("  track_startPointIDs:")
                .append(startPointIds);

        int[] cfg = GameState.getCarRow(index);
        baseX = cfg[1];
        baseY = cfg[2];
        heading = cfg[4];
        steerBias = cfg[5];

        pullback = getTableValue(0, startPointId, 10);

        angleScale = 100;
        int angleIdx = RacerCar.nearestAngleIndex(heading);

        // Angle indices 0 and 16 keep the full pullback, 3/13/19/29 keep 75% and 8/24 keep 45%.
        // Every other index keeps the initial 100.
        switch (angleIdx) {
            case 0:
            case 16:
                angleScale = 100;
                break;

            case 3:
            case 13:
            case 19:
            case 29:
                angleScale = 75;
                break;

            case 8:
            case 24:
                angleScale = 45;
                break;
        }

        // Integer steps run left to right. With pullback 140 and angleScale 75: 50*40/100 = 20,
        // then 20*75/100 = 15. pullback 100 gives no offset, and below 100 moves the car forward.
        RacerCar car = CarFactory.create(
                baseX - SceneController.cosScale(50 * (pullback - 100) / 100 * angleScale / 100, heading),
                baseY - SceneController.sinScale(50 * (pullback - 100) / 100 * angleScale / 100, heading),
                startPointId, isPlayer, index);

        car.setState(2);

        car.setHeading(heading);

        car.setSpeed(0);

        car.clearFlags();

        car.aimAngle = heading;

        car.steerBias = steerBias;

        car.detourTimer = 0;
        // One turn is fullCircle units. A value exactly one turn out stays as is, so the result
        // lies in [-turn, turn]. Only aimAngle is normalized; the heading is not.
        for (; car.aimAngle > 360 * GameCanvas.fullCircle / 360;
             car.aimAngle -= 360 * GameCanvas.fullCircle / 360) {
            ;
        }
        for (; car.aimAngle < -360 * GameCanvas.fullCircle / 360;
             car.aimAngle += 360 * GameCanvas.fullCircle / 360) {
            ;
        }

        return car;
    }

    /**
     * True when `lapCount` has reached the row's lap count, unless the
     * state is one of 12/13/17 or the lap count is 0.
     */
    static boolean isLimitReached(int lapCount) {
        // States 12, 13 and 17 end through their own checks in canProceed, so the lap limit never
        // applies to them.
        if ((raceType != 12) && (raceType != 13) && (raceType != 17)) {
            // A lap count of 0 means no lap limit.
            if ((0 != getLapCount()) && (lapCount >= getLapCount())) {
                return true;
            }

        }

        return false;
    }

    /**
     * Tells whether the current race counts as passed.
     * Per-state gate:
     * -  1: player rank 0..2.
     * -  5: countdown <= 0.
     * - 10: player rank 0.
     * - 11/16: elapsed time <= getTimeLimit(2).
     * - 12: (targetCheckpoints - player.getCheckpoints()) <= 0; the result is
     * also stored in lapDone.
     * - 13: elapsed time < targetTime.
     * - 17: points/100000 >= getScoreAt(0).
     * - default: lapDone && player rank 0..2.
     * forceSuccess or forceFailure always make the result true.
     *
     * @return true when the gate is open
     */
    static boolean canProceed() {
        boolean passed;

        switch (raceType) {
            case 1: {
                // indexOfCar returns -1 for a car missing from racers, and that fails the range
                // check.
                passed = (indexOfCar(playerCar) >= 0) && (indexOfCar(playerCar) < 3);
                break;
            }
            case 16:
            case 11: {
                passed = elapsedTime <= RaceTrack.getTimeLimit(2);
                break;
            }
            case 10: {
                passed = indexOfCar(playerCar) == 0;
                break;
            }
            case 5: {
                passed = countdown <= 0;
                break;
            }
            case 12:
                // The chained assignment also overwrites lapDone every time state 12 is checked.
                passed = lapDone = ((targetCheckpoints - playerCar.getCheckpoints()) <= 0);
                break;
            case 17: {
                // The division truncates, so 250000 points count as 2.
                passed = (points / 100000) >= RaceTrack.getScoreAt(0);
                break;
            }
            case 13: {
                passed = elapsedTime < targetTime;
                break;
            }
            default: {
                passed = lapDone && (indexOfCar(playerCar) >= 0) && (indexOfCar(playerCar) < 3);
            }
        }

        // A forced failure still lets the race proceed; computeRank then reports rank 0 for it.
        if (forceSuccess || forceFailure) {
            passed = true;
        }

        return passed;
    }

    /**
     * Walks the car start points (carIndex = 0..4) and finally the start slot
     * itself. In trackMode 1 the first countSlots(slotCount) points are
     * decoded from the stage table, otherwise stageData[carIndex + 4] is used
     * when it is not -1; any other point falls back to the start slot.
     * For each valid point the car's sprite (table 0, column 2) is requested
     * through loadResourceSlot(sprite, 65535, 24). The walk stops once the start
     * slot has been handled.
     */
    static void refreshStartPoints() {
        int start;
        int slot;

        start = startSlot;

        // The walk visits at most six points. At carIndex 5 the slot is always the start slot, so
        // the loop breaks there.
        for (int carIndex = 0; carIndex <= 5; carIndex++) {

            // A car start point of -1 in the row, or a carIndex at or beyond countSlots in
            // trackMode 1, falls back to the start slot.
            if (((carIndex >= 5) || !(((trackMode == 1) && (carIndex < RaceTrack.countSlots(slotCount))) || (stageData[carIndex + 4] > -1)))) {
                slot = start;
            } else {
                if (trackMode == 1) {
                    slot = RacerCar.findIndexByValue(SceneController.getChunkValue(findStageIndex(start), carIndex));
                } else {
                    slot = stageData[carIndex + 4];

                }

            }

            // Negative slots are skipped and nothing is written for them.
            if (slot >= 0) {
                loadResourceSlot(getTableValue(0, slot, 2), 65535, 24);

            }
            // A car point equal to the start slot also ends the walk, so later car points are not
            // refreshed.
            if (slot == start) {
                break;
            }
        }
    }

    /**
     * Maps the current race outcome to a rank of 0..3 (raceType).
     * - 10: 3 when the player finished first, 2 when second, else 0.
     * - 11/16: elapsed time against getTimeLimit(0..2).
     * - 12: once the player has targetCheckpoints, elapsed time against
     * getThreshold(0..2).
     * - 13: once the player's scoreTotal reaches targetScore, elapsed time
     * against getLimitAt(0..2).
     * - 17: points/100000 against getScoreAt(2..0).
     * - default: 3 - indexOfCar(playerCar) when lapDone and the car is
     * placed, else 0.
     * forceSuccess returns 3, forceFailure returns 0.
     */
    static int computeRank() {

        int result;
        switch (raceType) {
            case 10: {

                result = 0;

                // In state 10 third place scores 0, while state 1 still lets third place proceed.
                if (indexOfCar(playerCar) == 0) {
                    result = 3;
                } else if (indexOfCar(playerCar) == 1) {
                    result = 2;
                }
                break;
            }
            case 11:
            case 16:
                result = 0;

                // Limits are tried from index 0 upward. With limits 60, 90, 120 an elapsed time of
                // 95 gives rank 1.
                if (elapsedTime <= RaceTrack.getTimeLimit(0)) {
                    result = 3;
                } else if (elapsedTime <= RaceTrack.getTimeLimit(1)) {
                    result = 2;
                } else if (elapsedTime <= RaceTrack.getTimeLimit(2)) {
                    result = 1;
                }

                break;

            case 12:
                result = 0;

                if (playerCar.getCheckpoints() >= targetCheckpoints) {
                    if (elapsedTime <= RaceTrack.getThreshold(0)) {
                        result = 3;
                    } else if (elapsedTime <= RaceTrack.getThreshold(1)) {
                        result = 2;
                    } else if (elapsedTime <= RaceTrack.getThreshold(2)) {
                        result = 1;
                    }
                }

                break;

            case 13:
                result = 0;

                if (playerCar.scoreTotal >= targetScore) {
                    if (elapsedTime <= RaceTrack.getLimitAt(0)) {
                        result = 3;
                    } else if (elapsedTime <= RaceTrack.getLimitAt(1)) {
                        result = 2;
                    } else if (elapsedTime <= RaceTrack.getLimitAt(2)) {
                        result = 1;
                    }
                }

                break;

            case 17:
                result = 0;

                // Score thresholds run the other way: index 2 is the bar for rank 3.
                if ((points / 100000) >= RaceTrack.getScoreAt(2)) {
                    result = 3;
                } else if ((points / 100000) >= RaceTrack.getScoreAt(1)) {
                    result = 2;
                } else if ((points / 100000) >= RaceTrack.getScoreAt(0)) {
                    result = 1;
                }

                break;

            default:
                // The assignment inside the condition sets result to 3 - index. Index 0 gives 3
                // and index 3 gives 0; a larger index goes negative and falls to the else branch.
                if ((lapDone) && ((indexOfCar(playerCar) >= 0) && ((result = 3 - indexOfCar(playerCar)) >= 0))) {
                } else {
                    result = 0;
                }

                break;
        }

        // forceSuccess wins when both flags are set.
        if (forceSuccess) {
            return 3;
        }
        if (forceFailure) {
            return 0;
        }

        return result;

    }

    /**
     * Exits the active session.
     * When stageData[26] holds a slot (>= 0), runs load step 22, copies
     * recoverTime into boostStep, clears the world, resets the race and the
     * chunk tables, queues the pending racer, rebuilds the links, resets the
     * camera and sets boostWindow to 255.
     * Otherwise the next state depends on the phase (5 -> 7, 6 -> 20), a
     * pending unseen event (-> 11), a restart request (-> 20) or the track
     * mode (0 -> 26, else 27). The pending racer is cleared afterwards.
     */
    static void finishSession() {
        if (stageData[26] >= 0) {

            try {

                // A failing load step is ignored so the reset below still runs.
                GameFlow.runLoadStep(22);
            } catch (Exception ex) {
            }

            boostStep = recoverTime;

            GameFlow.clearWorld();

            GameState.resetRace();

            resetTables();

            GameState.queueEvent(pendingRacer);

            GameFlow.buildLinks();

            GameFlow.resetCamera();

            boostWindow = 255;

        } else if (raceKind == 5) {
            GameFlow.enterState(7);
        } else if (raceKind == 6) {
            GameFlow.enterState(20);
        } else if ((pendingEvent) && !(flagsSet[26])) {
            nitroTimer = nitroFrames;

            GameFlow.enterState(11);
        } else if (restartRequested) {
            // The restart request is consumed here, so it triggers only once.
            restartRequested = false;

            GameFlow.enterState(20);
        } else if (trackMode == 0) {
            GameFlow.enterState(26);
        } else {
            GameFlow.enterState(27);
        }

        // Cleared on every path, after the first branch has already queued it.
        pendingRacer = -1;

    }

    /**
     * Number of racers in the stage-table chunk row of the slot (its columns
     * after column 0).
     */
    static int countSlots(int slot) {
        return chunkTable[findStageIndex(slot)].length - 1;
    }

    /**
     * Returns the index of the car in RacerCar.racers, or -1 when it is not
     * there.
     */
    static int indexOfCar(RacerCar racer) {
        for (int k = 0; k < RacerCar.racers.length; k++) {
            if (RacerCar.racers[k] == racer) {
                return k;
            }
        }

        return -1;
    }

    /**
     * Setters for the race tables; each stores the value scaled through
     * scaleValue.
     */
    static void setStartValue(int r, int v) {
        startValues[r] = (scaleValue(v));
    }

    private static int getThreshold(int r) {
        return thresholds[r];
    }

    static void setThreshold(int r, int v) {
        thresholds[r] = (scaleValue(v));
    }

    private static int getTimeLimit(int r) {
        return timeLimits[r];
    }

    static void setTimeLimit(int r, int v) {

        timeLimits[r] = (scaleValue(v));

    }

    private static int getLimitAt(int r) {
        return limitValues[r];
    }

    static void setLimitAt(int r, int v) {

        limitValues[r] = (scaleValue(v));

    }

    static void setLapValue(int r, int v) {

        lapValues[r] = (scaleValue(v));

    }

    static void setLapCount(int r, int v) {

        lapCounts[r] = (scaleValue(v));

    }

    private static int getScoreAt(int r) {
        return scoreValues[r];
    }

    static void setScoreAt(int r, int v) {

        scoreValues[r] = (scaleValue(v));

    }

    /**
     * Returns targetCheckpoints.
     */
    static int getTargetCheckpoints() {
        return targetCheckpoints;
    }

    static void setCredit(int v) {
        credit = (scaleValue(v));
        // creditDirty marks that credit changed since it was last cleared.
        creditDirty = true;
    }

    /**
     * Builds a value from the player's car (its row in the car list and its
     * upgrades) and returns the first stageTable index whose threshold
     * exceeds it, the last index when none does, or -1 for an empty table.
     * The argument is not used.
     */
    static int findStageIndex(int row) {

        // Weights are 10, 10, 120 and 8, the last one from the shift. Parts 1, 2, 3, 4 give 10 +
        // 20 + 360 + 32 = 422.
        int carRating = (GameFlow.getTableValue(getTrackEntry(selectedCar, 0), 1) + getTrackEntry(selectedCar, 5)) * 10
                + (GameFlow.getTableValue(getTrackEntry(selectedCar, 0), 2) + getTrackEntry(selectedCar, 7)) * 10
                + (GameFlow.getTableValue(getTrackEntry(selectedCar, 0), 4) + getTrackEntry(selectedCar, 9)) * 120
                + ((GameFlow.getTableValue(getTrackEntry(selectedCar, 0), 3) + getTrackEntry(selectedCar, 11)) << 3);

        int found = -1;
        for (int i = 0; i < stageTable.length; i++) {
            // found is set before the test, so when no threshold exceeds the value the last index
            // is returned.
            found = i;
            if (stageTable[i][0] > carRating) {
                break;
            }
        }

        return found;
    }

    /**
     * Returns the first value of a track record (carTable[record][0]).
     */
    static int getTrackFlag(int record, int page) {
        // page is not read.
        return carTable[record][0];
    }

    /**
     * Stores `value` at carTable[record][column] when no value is stored yet
     * (<= 0), when direction is -1 and it is smaller, when direction is 1
     * and it is larger, or always when direction is 0.
     */
    static void updateRecord(int record, int column, int value, int direction) {
        // A stored value of 0 or less counts as empty and is always replaced. Direction -1 keeps
        // the minimum, 1 keeps the maximum and 0 always overwrites.
        if ((carTable[record][column] <= 0)
                || ((direction == -1) && (value < carTable[record][column]))
                || ((direction == 1) && (value > carTable[record][column]))
                || (direction == 0)) {
            carTable[record][column] = value;
        }

    }

    /**
     * Records the result for the given level (below 161).
     * The rank comes from rankBase, or from computeRank() when rankLocked or
     * in trackMode 1. For a rank of at least 1 the best rank is stored in
     * slotRank, the current slot state is updated, and spawn entries of kind
     * 9 whose conditions are met are unlocked and queued.
     * Sets initFlag to 1 afterwards.
     *
     * @param level level index
     */
    static void updateCar(int level) {
        if (level < 161) {
            int oldRank = getStatusLevel(level);
            // rankBase is used only when rankLocked is off and trackMode is not 1.
            if (!(rankLocked || (trackMode == 1))) {
                rankLevel = rankBase;
            } else {
                rankLevel = computeRank();
            }
            int bestRank = oldRank;
            if (rankLevel > oldRank) {
                bestRank = rankLevel;
            }
            if (rankLevel >= 1) {
                // Ranks 1..3 are stored as 3..5; getStatusLevel decodes the same range. bestRank
                // keeps an older, higher rank.
                slotRank[level] = (byte) (bestRank + 3 - 1);
                // Only a slot in state 1 advances, and only once the score reaches the level's
                // first parameter.
                if ((getScore() >= SceneController.getLevelEntryScore(currentSlot))
                        && (slotStates[currentSlot] == 1)) {
                    slotStates[currentSlot] = scaleValue(5);

                }

                if (rankLocked && (bestRank == 3) && (slotStates[currentSlot] != 3)) {
                    SceneController.initLevel(currentSlot);
                }
                for (int i = 0; i < carList.length; i++) {
                    int carId;
                    if (((carId = getTrackEntry(i, 0)) == 9) &&
                            (GameFlow.getTableValue(carId, 0) == 0) && (getScore() >= getRequiredScore())) {
                        if (slotStates[4] == 3) {
                            GameFlow.setTableValue(carId, 0, 1);

                            GameState.showRewards((byte) carId, (byte) -1, (byte) -1);

                        }
                    }
                }

            }

        }

        // Set even when level is 161 or more.
        initFlag = 1;
    }

    /**
     * Returns column entry + 14 of trackRows[trackRow], or 0 when entry is not
     * positive.
     *
     * @param trackRow track row index
     * @param entry    entry number, starting at 1
     */
    static int getTrackValue(int trackRow, int entry) {

        if (entry <= 0) {
            return 0;
        }
        // The index is entry + 14, so entry 1 reads column 15.
        return trackRows[trackRow][entry + 15 - 1];

    }

    static int getStatusLevel(int level) {

        // Any stored value outside 3..5, including the default 0, means no rank yet.
        if ((slotRank[level] >= 3) && (slotRank[level] <= 5)) {
            return slotRank[level] - 3 + 1;
        }

        return 0;
    }

    static int getMode() {
        return trackMode;
    }

    static void loadTrackTable(int[][] t) {
        int rowCount = t.length;
        for (int k = 0; k < t.length; k++) {
            // This changes the caller's array: column 0 is resolved in place, and rows with a
            // result of 0 or less are replaced by null.
            t[k][0] = RacerCar.findIndexByValue(t[k][0]);
            if ((t[k][0]) <= 0) {
                t[k] = null;
                rowCount--;
            }
        }
        // When no row survives, carList and spawnOriginal keep their previous contents.
        if (rowCount < 1) {
            return;
        }
        carList = new int[rowCount][];
        spawnOriginal = new int[rowCount][];
        int next = 0;
        for (int i = 0; i < t.length; i++) {
            if (t[i] != null) {
                // The kept rows are the caller's own arrays, so the scaling below also changes t's
                // rows. Only spawnOriginal holds separate values.
                spawnOriginal[next] = new int[t[i].length];
                carList[next++] = t[i];

            }
        }
        for (int i = 0; i < carList.length; i++) {
            for (int j = 0; j < carList[i].length; j++) {
                // Column 0 is scaled after being resolved, and findTrackIndex compares against
                // that scaled value.
                carList[i][j] = scaleValue(carList[i][j]);
                spawnOriginal[i][j] = carList[i][j];
            }
        }
    }

    static int getTrackEntry(int row, int column) {
        return carList[row][column];
    }

    static int getTrackOriginal(int row, int column) {
        return spawnOriginal[row][column];
    }

    static int findTrackIndex(int level) {
        for (int i = 0; i < carList.length; i++) {
            if (getTrackEntry(i, 0) == level) {
                return i;
            }
        }

        // -1 means no entry has that level.
        return -1;
    }
}
