/**
 * Each handler tests the event code with separate ifs; any code matches at most one branch.
 */
public final class SceneController extends GameState {
    /**
     * Returns the field as stored, which is the encodeValue result that setStatusValue wrote, not
     * the raw number passed to it.
     */
    static int getStatusValue() {
        return statusValue;
    }

    static void setStatusValue(int value) {
        statusValue = encodeValue(value);
    }

    /**
     * Same pattern as getStatusValue: returns the encodeValue form that setProgressValue stored.
     */
    static int getProgressValue() {
        return progressValue;
    }

    static void setProgressValue(int value) {
        progressValue = encodeValue(value);
    }

    /**
     * Code 2 sets the scene up by showing layer 18 and clearing stateFlags[19], and code 3
     * reverses both by hiding layer 18 and setting the flag again. Code 4 runs the save check and
     * GameFlow updates, 5 the layout, 6 and 7 the fire and back presses, and 1001 the way back.
     */
    static void onStateChange(int code)
    {
        if (code == 2)
        {

            // With sceneMode 5 the sprite table is not loaded, but the rest of the setup still
            // runs.
            if (sceneMode != 5)
            {
                // Sprites load while pack /9 is open. loadSprite may close it and open another
                // pack, so closePack shuts whichever pack is current afterwards.
                GameCanvas.openPack("/9");
                for (int j = 0; j < stateSprites.length; j++)
                {
                    loadSprite(stateSprites[j][0], stateSprites[j][1], 1);
                }
                GameCanvas.closePack();
            }

            resetScreen();

            showLayer(18, true);
            stateFlags[19] = false;
            setHeader(true, 65, false, getText(2102));
        }
        if (code == 4)
        {
            if (ScreenLayout.isKeyReleased(activeLayout))
            {
                // A save happens only when the key is released and checkPending is set. A tile
                // that differs from expectedTile saves at once. A matching tile saves only when
                // the next tile is nonzero, after trigger 24 is checked. A matching tile beside a
                // zero saves nothing.
                if (checkPending)
                {
                    short tile = elements[30][7][27];
                    short nextTile = elements[30][8][27];
                    if (tile != expectedTile)
                    {
                        SaveManager.saveProgress();
                    } else if (nextTile != 0)
                    {
                        Validator.checkTrigger(24);
                        SaveManager.saveProgress();
                    }
                }
            }

            // Code 4 in every handler runs these three GameFlow calls in this order: update
            // targets, drain messages, then clear the marked ones.
            GameFlow.updateTargets();
            GameFlow.drainMessages();
            GameFlow.clearMarkedTargets();
        }
        if (code == 5)
        {
            GameFlow.updateLayout();
        }
        if (code == 7)
        {
            // inputLocked blocks back and fire only in this handler; onPhase, onMenuEvent and
            // onRetryEvent pass codes 6 and 7 through without checking it.
            if (!inputLocked)
            {
                pressBack();
            }
        }
        if (code == 6)
        {
            if (!inputLocked)
            {
                pressFire();
            }
        }
        if (code == 3)
        {
            // Header id 192 is used when gameMode is 2 and 193 otherwise; both take text 2089.
            if (gameMode == 2)
            {
                setHeader(true, 192, false, getText(2089));
            }
            else
            {
                setHeader(true, 193, false, getText(2089));
            }
            showLayer(18, false);
            stateFlags[19] = true;
        }
        if (code == 1001)
        {
            int selection;
            // getBackState returns -1 when there is no target, and then code 1001 does nothing.
            if ((selection = getBackState()) != -1){
                goBack(selection);
            }
        }
    }

    /**
     * Code 2 builds the scene and code 3 reconfigures layer 34. Code 4 updates targets, slides and
     * flags each time it arrives. Codes 1001, 2006 and 2048 leave for returnState, scene 25 or
     * scene 27.
     */
    static void onPhase(int code)
    {
        if (code == 2)
        {
            // Layer 34 is configured with 1 on entry and with 2 on code 3; the other arguments
            // stay 65535 and 0.
            configureLayer(34, 65535, 1, 0);
            GameCanvas.openPack("/9");

            for (int j = 0; j < phaseSprites.length; j++)
            {
                loadSprite(phaseSprites[j][0], phaseSprites[j][1], 1);
            }

            // Sprite 52 with resource 17 is loaded here; onMenuEvent and onRetryEvent release
            // sprites 52 and 34 again.
            loadSprite(52, 17, 1);
            GameCanvas.closePack();

            GameFlow.clearAllActive(false);
            GameFlow.refreshAll();

            resetScreen();
            showLayer(27, true);

            // The result gates the startMusic call below. It is false when another event is
            // already running or when event 3 is done.
            boolean eventStarted = startTutorialEvent(3);
            ScreenLayout.clearSlotStates();

            // Elements 4, 5, 7 and 6 of layout 17 get staggered moves that all end at 0. Their
            // start offsets run from -200 to -800 and their last argument from 100 to 400, in even
            // steps.
            ScreenLayout.beginMoveElementY(2, 17, 4, -200, 0, 100);
            ScreenLayout.beginMoveElementY(3, 17, 5, -400, 0, 200);
            ScreenLayout.beginMoveElementY(4, 17, 7, -600, 0, 300);
            ScreenLayout.beginMoveElementY(5, 17, 6, -800, 0, 400);

            // Popup 6 is shown only when event 3 does not start, no dialog or popup is pending, and
            // returnState is none of 25, 12, 9 or 27.
            if ((!eventStarted && !hasPendingDialog() && !hasPendingPopup()) && !(returnState == 25) && !(returnState == 12) && !(returnState == 9) && !(returnState == 27))
            {
                // This is startMusic with id 6 and false, the same call onRetryEvent makes after
                // resetRace.
                startMusic(6, false);
            }

            // onAllDone runs after all the entry setup, so the sprites and the layout moves are
            // already in place when it runs.
            if (Validator.allRequiredDone())
            {
                onAllDone();
            }
        }
        if (code == 3)
        {
            configureLayer(34, 65535, 2, 0);
        }
        
        if (code == 4)
        {
            GameFlow.updateTargets();
            GameFlow.drainMessages();
            GameFlow.clearMarkedTargets();
            updateSlides();

            // stateFlags[27] is recomputed on every code 4: false while any of flags 6, 8, 9 or 10
            // is set, and true otherwise. In the first case flag 15 is also cleared unless flag 10
            // is set. For example, only flag 8 set gives 27 false and 15 false, while only flag 10
            // set leaves 15 as it was.
            if(stateFlags[6] || stateFlags[8] || stateFlags[9] || stateFlags[10] || stateFlags[10]){
                stateFlags[27] = false;
                
                if(!stateFlags[10]){
                    stateFlags[15] = false;
                }
            }else{
                stateFlags[27] = true;
            }
        }
        if (code == 5)
        {
            GameFlow.updateLayout();
            if (popupPending)
            {
                // The flag is cleared before startMusic(3), so one pending request starts music 3
                // once on the next code 5 and not again.
                popupPending = false;
                startMusic(3, false);
            }
        }
        if (code == 7)
        {
            pressBack();
        }
        if (code == 6)
        {
            pressFire();
        }
        if (code == 1001)
        {
            switchScene(returnState);
        }
        // Both codes set trackMode before leaving: 0 for scene 25 and 1 for scene 27. Code 2048
        // also clears pendingResume.
        if (code == 2006)
        {
            trackMode = 0;
            switchScene(25);
        }
        if (code == 2048)
        {
            pendingResume = false;
            trackMode = 1;
            switchScene(27);
        }

    }

    /**
     * Entry loads the menu sprites and releases sprites 52 and 34. Code 2047 goes to scene 26 and
     * code 1001 to scene 20.
     */
    static void onMenuEvent(int code)
    {
        if (code == 2)
        {
            GameCanvas.openPack("/9");

            for (int j = 0; j < menuSprites.length; j++)
            {
                loadSprite(menuSprites[j][0], menuSprites[j][1], 1);
            }
            releaseSprite(52);
            releaseSprite(34);
            GameCanvas.closePack();

            GameFlow.clearAllActive(false);
            GameFlow.refreshAll();

            resetScreen();

            setHeader(true, 255, false, getText(2152));
            showLayer(34, true);

            // Unlike in onPhase, the result is ignored here.
            startTutorialEvent(2);

            // Each entry resets the selection to 0 and pendingAction to -1; onRetryEvent acts only
            // when pendingAction is 1.
            ScreenLayout.resetSelection((byte)0);
            pendingAction = -1;
        }
        if (code == 4)
        {
            GameFlow.updateTargets();
            GameFlow.drainMessages();
            GameFlow.clearMarkedTargets();
        }
        if (code == 5)
        {
            GameFlow.updateLayout();
        }
        if (code == 7)
        {
            pressBack();
        }
        if (code == 6)
        {
            pressFire();
        }
        if (code == 2047)
        {
            switchScene(26);
        }
        if (code == 1001)
        {
            switchScene(20);
        }
    }

    /**
     * Starts the tutorial event with this id when no event runs and it is not done (state 2).
     * True when it started.
     */
    static boolean startTutorialEvent(int eventId)
    {
        if (currentEvent != -1)
        {
            return false;
        }
        // The first index with a matching id and a state other than 2 wins, and currentEvent
        // stores that index, not the id. With no match, or with an empty eventIds, nothing changes
        // and false is returned.
        for (int i = 0; i < eventIds.length; i++)
        {
            if (eventIds[i] == eventId && eventStates[i] != 2)
            {
                currentEvent = i;
                // eventStep is reset before Validator.advanceEvent runs, so that call sees the new
                // event at step -1.
                eventStep = -1;
                Validator.advanceEvent(false);
                return true;
            }
        }
        return false;
    }

    /**
     * Returns column 3 of the level row, raw. getLevelParam2 and getLevelEntryScore read columns 2
     * and 1 the same way; none of the three reads column 0.
     */
    static int getLevelParam3(int i){
        return levelTable[i][3];
    }
    static int getLevelParam2(int i){
        return levelTable[i][2];
    }
    static int getLevelEntryScore(int i){
        return levelTable[i][1];
    }
    /**
     * Returns the encoded form, because initLevel writes slotStates through encodeValue.
     */
    static int getSlotState(int i){
        return slotStates[i];
    }

    /**
     * Grants the track entries tied to level lvl + 1 and updates stage limits. It shows dialogs
     * only when lvl is above 0 and always ends with SaveManager.saveCars.
     */
    static void initLevel(int lvl)
    {
        // The level's career slot gets status 3 (done) and, if one exists, the next slot gets
        // status 2 (just opened), as the hub reads them.
        slotStates[lvl] = encodeValue(3);
        // Unfilled slots stay -1 and reach showRewards as (byte)-1.
        int[] rewards = new int[3];

        for (int j = 0; j < rewards.length; j++)
        {
            rewards[j] = -1;
        }

        // For the last index there is no next slot, so only the current one changes.
        if (lvl < levelTable.length && lvl != (levelTable.length - 1))
        {
            slotStates[lvl + 1] = encodeValue(2);
        }

        int rewardCount = 0;
        boolean rewarded = false;
        int i = 0;

        // rewards has three slots with -1 as empty; a fourth matching entry would index past it.
        for (; i < carList.length; i++)
        {
            int entryId;
            // Entries whose column 0 is not 9 are granted whenever column 4 equals lvl + 1. Id 9
            // also needs getCollectedCount() to be at least getRequiredCount() and table value 0,
            // or notifyLocked runs instead. For example, with lvl 2 an entry with id 5 and column
            // 4 = 3 is granted, while id 9 with column 4 = 3 and too few collected calls
            // notifyLocked.
            if ((entryId = RaceTrack.getTrackEntry(i, 0)) != 9)
            {
                if (lvl + 1 == RaceTrack.getTrackEntry(i, 4))
                {
                    rewarded = true;
                    rewards[rewardCount++] = entryId;
                    // Setting table value 1 records the grant; for id 9 the == 0 test then keeps
                    // it from being granted twice.
                    GameFlow.setTableValue(entryId, 0, 1);
                }
            }
            else
            {
                int entryLevel = RaceTrack.getTrackEntry(i, 4);
                if (lvl + 1 == entryLevel && getCollectedCount() >= getRequiredCount() && GameFlow.getTableValue(entryId, 0) == 0)
                {
                    rewarded = true;
                    rewards[rewardCount++] = entryId;
                    GameFlow.setTableValue(entryId, 0, 1);
                }
                else if (lvl + 1 == entryLevel)
                {
                    notifyLocked();
                }
            }
        }

        // getStageUnlockLevel is compared with lvl + 1 unencoded, so limitTable holds plain
        // numbers. limitA, by contrast, gets encodeValue(1), not the encodeValue(0) that
        // isAvailable tests for.
        for (i = 0; i < limitTable.length; i++)
        {
            if ((lvl + 1) >= getStageUnlockLevel(i))
            {
                limitA[i] = encodeValue(1);
            }
        }

        // Level 0 changes state silently, because both the rewards and the unlock dialog need lvl
        // above 0.
        if (rewarded && lvl > 0)
        {
            showRewards((byte)rewards[0], (byte)rewards[1], (byte)rewards[2]);
        }

        if (hasUnlockAt(lvl + 1) && lvl > 0)
        {
            GameState.showUnlock();
        }

        SaveManager.saveCars();
    }

    /**
     * On entry the retry setup runs when pendingAction is 1. Code 2003 goes to scene 10 and code
     * 1001 to scene 25. Code 2007 goes to retryTarget through GameFlow.changeState.
     */
    static void onRetryEvent(int code)
    {
        if (code == 2)
        {
            GameCanvas.openPack("/9");

            for (int j = 0; j < retrySprites.length; j++)
            {
                loadSprite(retrySprites[j][0], retrySprites[j][1], 1);
            }

            releaseSprite(52);
            releaseSprite(34);
            GameCanvas.closePack();

            GameFlow.clearAllActive(false);
            GameFlow.refreshAll();

            resetScreen();
            setHeader(true, 255, true, getText(2153));
            showLayer(35, true);

            if (pendingAction == 1)
            {
                resetRace();
                startMusic(6, false);
                // Clearing pendingAction makes the reset and the music run once per request, not
                // on every re-entry.
                pendingAction = -1;
            }
        }
        if (code == 4)
        {
            GameFlow.updateTargets();
            GameFlow.drainMessages();
            GameFlow.clearMarkedTargets();
        }
        if (code == 5)
        {
            GameFlow.updateLayout();
        }
        if (code == 7)
        {
            pressBack();
        }
        if (code == 6)
        {
            pressFire();
        }
        if (code == 2003)
        {
            switchScene(10);
        }
        if (code == 1001)
        {
            switchScene(25);
        }
        if (code == 2007)
        {
            // prepareRetry runs before the state change, so its work is done by the time state 0
            // starts.
            prepareRetry();
            GameFlow.changeState(0, GameState.retryTarget);
        }
    }

    /**
     * Fills text 339 by replacing its '#' marker with formatArgs, after formatNumber has written
     * percent in GameState.numberStyle into slot 0. formatArgs is a shared static array, so each
     * call overwrites that slot.
     */
    static String formatPercent(int percent)
    {

        String message = getText(339);
        formatArgs[0] = GameCanvas.formatNumber(percent, GameState.numberStyle);
        return replaceArg(message, formatArgs,  '#');
    }

    public static void loadSprite(int id, int resId, int count)
    {

        // A negative id or resId loads nothing. A slot that is already filled is kept, so calling
        // again with another resId has no effect until releaseSprite empties it.
        if (id < 0 ||  resId < 0)
        {
            return;
        }

        if (sprites[id] == null)
        {
            // switch to the pack that holds this sprite
            if (GameCanvas.currentPack !=  packForSprite(id))
            {
                GameCanvas.closePack();
                GameCanvas.openPack(packForSprite(id));
            }

            // resId is at least 0 here, so the /9, /7 and /8 branches pass false for both flags,
            // while any other pack passes true for both.
            if (GameCanvas.currentPack == "/9")
            {
                sprites[id] = createSprite((resId), 1, resId == -1, resId == -1);
            }
            else if (GameCanvas.currentPack == "/7")
            {
                sprites[id] = createSprite((resId), 1, resId == -1, resId == -1);
            }
            else if (GameCanvas.currentPack == "/8")
            {
                sprites[id] = createSprite((resId), 1, resId == -1, resId == -1);
            }
            else
            {
                sprites[id] = createSprite(resId, 1, true, true);
            }
        }
    }

    public static void releaseSprite(int id) {
        if (id < 0) {
            return;
        }
        // The slot is set to null after release so that loadSprite creates the sprite again next
        // time; an empty slot is left alone.
        if (sprites[id] != null) {
            sprites[id].release();
            sprites[id] = null;
        }
    }

    /**
     * Builds spawnTable with every cell encoded and takes spawnFlags from column 4. Rows may
     * differ in length, and a row shorter than five cells leaves its spawnFlags entry at plain 0.
     */
    static void loadSpawns(int[][] table)
    {
        spawnTable = new int[table.length][];
        spawnFlags = new int[table.length];
        for (int j = 0; j < table.length; j++)
        {
            spawnTable[j] = new int[table[j].length];
            for (int k = 0; k < table[j].length; k++)
            {
                spawnTable[j][k] = encodeValue(table[j][k]);
                if (k == 4)
                {
                    spawnFlags[j] = encodeValue(table[j][k]);
                }
                if (k == 3)
                {
                    // Column 3 is overwritten: it holds the encoded RacerCar index found for the
                    // value, not the value itself.
                    spawnTable[j][k] = encodeValue(RacerCar.findIndexByValue(table[j][k]));
                }
            }
        }
    }

    /**
     * slot is compared with the encoded column 0; returns the encoded value of the item-th match
     * counting from 0, or -1 when there are fewer matches. The X, Y and Z lookups follow the same
     * rule.
     */
    static int findSpawnFlag(int slot, int item)
    {
        for (int k = 0; k < spawnTable.length; k++)
        {
            if (spawnTable[k][0] != slot)
            {
                continue;
            }
            // item counts down once per matching row, so the call returns the item-th match. For
            // example, if rows 2, 5 and 7 match and item is 1, row 2 drops item to 0, row 5 drops
            // it to -1, and row 5's flag is returned.
            if (--item < 0)
            {
                return spawnFlags[k];
            }
        }
        return -1;
    }

    static int findSpawnX(int slot, int item)
    {
        for (int k = 0; k < spawnTable.length; k++)
        {
            if (spawnTable[k][0] != slot)
            {
                continue;
            }
            if (--item < 0)
            {
                return spawnTable[k][1];
            }
        }
        return -1;
    }

    static int findSpawnY(int slot, int item)
    {
        for (int k = 0; k < spawnTable.length; k++)
        {
            if (spawnTable[k][0] != slot)
            {
                continue;
            }
            if (--item < 0)
            {
                return spawnTable[k][2];
            }
        }
        return -1;
    }

    static int findSpawnZ(int slot, int item)
    {
        for (int k = 0; k < spawnTable.length; k++)
        {
            if (spawnTable[k][0] != slot)
            {
                continue;
            }
            if (--item < 0)
            {
                return spawnTable[k][3];
            }
        }
        return -1;
    }

    /**
     * Adds RaceTrack.getStatusLevel of the encoded X of every row that matches slot; with no match
     * the sum is 0.
     */
    static int sumSpawnValue(int slot)
    {
        int stars = 0;
        int item = 0;
        for (int l = 0; l < spawnTable.length; l++)
        {
            if (spawnTable[l][0] != slot)
            {
                continue;
            }
            // item counts matches so far, so each lookup returns the next matching row; the total
            // cost is quadratic in table length.
            stars += RaceTrack.getStatusLevel(findSpawnX(slot, item));
            item++;
        }
        return stars;
    }

    /**
     * Compares with encodeValue(0) because limitA holds encoded values; the three getters below
     * return limitTable and limitB as stored.
     */
    static boolean isAvailable(int index) {
        return limitA[index] == encodeValue(0);
    }
    static int getStageRow(int index) {
        return limitTable[index][0];
    }
    static int getStageUnlockLevel(int index) {
        return limitTable[index][1];
    }
    static int getStageRecord(int index) {
        return limitB[index];
    }

    /**
     * Copies the table with every cell encoded; each row keeps its own length.
     */
    static void loadChunks(int[][] table)
    {
        chunkTable = new int[table.length][];
        for (int i = 0; i < table.length; i++)
        {
            chunkTable[i] = new int[table[i].length];
            for (int j = 0; j < table[i].length; j++)
            {
                chunkTable[i][j] = encodeValue(table[i][j]);
            }
        }
    }

    static int getChunkValue(int row, int column)
    {
        // Column 0 is skipped, so column = 0 reads column 1; the value stays encoded.
        return chunkTable[row][column + 1];
    }

    static int cosScale(int value, int angle)
    {
        // Returns value times cos(angle), both in fixed point; sinScale gets the sine as
        // cos(quarterTurn - angle).
        return GameCanvas.fixedMul(GameCanvas.cos(angle), value);
    }

    static int sinScale(int value, int angle)
    {
        return GameCanvas.fixedMul(GameCanvas.cos(GameCanvas.quarterTurn - angle), value);
    }

    static int pointDistance(int x1, int y1, int x2, int y2)
    {
        // drop the fixed-point fraction before squaring, restore it afterwards
        x2 = ((x2 - x1) + 2048) >> 12;
        y2 = ((y2 - y1) + 2048) >> 12;

        // Adding 2048 before the shift rounds to the nearest whole unit, and the squares stay
        // small. For example, offsets 3 << 12 and 4 << 12 become 3 and 4, sqrt(25) = 5, and 5 <<
        // 12 is returned, so the result is a whole number of units.
        return GameCanvas.sqrt(x2 * x2 + y2 * y2) << 12;
    }

    static int rotatedX(int xOffset, int yOffset, int angle)
    {
        // Rotates the offset by angle: x cos - y sin here and x sin + y cos in rotatedY, with the
        // sine taken as cos(quarterTurn - angle).
        return GameCanvas.fixedMul(xOffset, GameCanvas.cos(angle)) - GameCanvas.fixedMul(yOffset, GameCanvas.cos(GameCanvas.quarterTurn - angle));
    }

    static int rotatedY(int xOffset, int yOffset, int angle)
    {
        return GameCanvas.fixedMul(xOffset, GameCanvas.cos(GameCanvas.quarterTurn - angle)) + GameCanvas.fixedMul(yOffset, GameCanvas.cos(angle));
    }

    static boolean clipRect(int[] clipRect, int srcX, int srcY, int srcWidth, int srcHeight, int dstX, int dstY, int dstWidth, int dstHeight)
    {
        // The rectangle is zeroed first, so a false return leaves (0, 0, 0, 0).
        clipRect[3] = 0;
        clipRect[2] = clipRect[3];
        clipRect[1] = clipRect[2];
        clipRect[0] = clipRect[1];

        boolean overlap = false;

        // The comparisons are strict, so rectangles that only share an edge do not overlap.
        if (dstX + dstWidth > srcX && dstY + dstHeight > srcY && dstX < srcX + srcWidth && dstY < srcY + srcHeight)
        {
            overlap = true;
        }
        if(!overlap)
        {
            return false;
        }
        // Each axis starts at the larger origin and ends at the smaller far edge. For example, src
        // (0, 0, 10, 10) and dst (5, 5, 10, 10) give x = 5 and width 10 - 5 = 5, and the same on
        // y, so the result is (5, 5, 5, 5).
        if (srcX < dstX)
        {
            clipRect[0] = dstX;
            if (srcX + srcWidth < dstX + dstWidth)
            {
                clipRect[2] = srcX + srcWidth - dstX;
            }
            else
            {
                clipRect[2] = dstWidth;
            }
        }
        else
        {
            clipRect[0]= srcX;
            if (srcX + srcWidth > dstX + dstWidth)
            {
                clipRect[2] = dstX + dstWidth - srcX;
            }
            else
            {
                clipRect[2] = srcWidth;
            }
        }
        if(srcY < dstY)
        {
            clipRect[1] = dstY;

            if (srcY + srcHeight < dstY + dstHeight)
            {
                clipRect[3] = srcY + srcHeight - dstY;
            }
            else
            {
                clipRect[3] = dstHeight;
            }
        }
        else
        {
            clipRect[1] = srcY;
            if (dstY + dstHeight < srcY + srcHeight)
            {
                clipRect[3] = dstY + dstHeight - srcY;
            }
            else
            {
                clipRect[3] = srcHeight;
            }
        }
        return true;
    }
}
