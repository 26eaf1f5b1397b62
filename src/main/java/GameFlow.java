/**
 * Runs the shared game state inherited from GameState: per-target activity and flag arrays for
 * on-screen targets, a queue of message boxes, a table-driven loading sequence, construction of
 * the track graph and world, race setup, and saved resources and 16-bit tables. Input and drawing
 * go through updateTargets, updateLayout and clearMarkedTargets, which walk the same active,
 * flags, wasActive and marked arrays. Loading is a list of step codes in loadSteps. runStep
 * executes one code per call through runLoadStep and only advances when sprite or sound requests
 * are not still pending. changeState and enterState choose a step list and start it with
 * setState(3, ...), and the gameplay steps call clearWorld, buildLinks, loadWorld and the camera
 * setup. Resource changes and some table updates are persisted through SaveManager.saveArrays.
 */
public final class GameFlow extends GameState {
    static boolean isActive(int index) {
        return active[index];
    }

    /**
     * The old value is copied into wasActive before it is overwritten. updateLayout compares the
     * two arrays to spot the change from active to inactive and flush that target's pending events
     * once, so writing active[] directly would skip that flush.
     */
    static void setActive(int index, boolean active) {
        wasActive[index] = GameState.active[index];
        GameState.active[index] = active;
    }

    /**
     * Bit 0x2 makes a target end the scans in updateTargets and clearMarkedTargets at its index.
     * -3 is every bit except 0x2 in two's complement, so the AND clears only that bit and keeps
     * 0x1, 0x4 and 0x10.
     */
    static void setMarked(int index, boolean marked) {
        if (marked) {
            flags[index] = (flags[index] | 0x2);
        } else {
            flags[index] = (flags[index] & -3);
        }
    }

    /**
     * Sets bit 0x4. The lowest index carrying it becomes the last index that updateLayout lays
     * out.
     */
    static void markFlagged(int index, boolean flagged) {
        flags[index] = (flags[index] | 0x4);
    }

    /**
     * Goes through setActive so that each target's previous state is kept in wasActive. A target
     * that was active therefore has its pending events drained on the next updateLayout.
     */
    static void clearAllActive(boolean b) {
        for (int i = 0; i < targetCount; i++) {
            setActive(i, false);
        }
    }

    static int getLevel(int target) {
        return levels[target];
    }

    static void setLevel(int target, byte level) {
        levels[target] = level;
    }

    /**
     * Linear search over the first targetCount ids. It returns the first index whose id matches,
     * or -1 when none does, including when targetCount is 0.
     */
    static int indexOfTarget(int targetId) {
        for (int i = 0; i < targetCount; i++) {
            if (targetIds[i] == targetId) {
                return i;
            }
        }

        return -1;
    }

    static void refreshAll() {
        for (int i = 0; i < targetCount; i++) {
            refreshTarget(i);
        }

    }

    /**
     * Hands pointer input to targets in index order. At most one target handles input per call,
     * and the scan stops early at the first active target with bit 0x2, so later targets get
     * nothing that frame.
     */
    static void updateTargets() {
        boolean done = false;
        for (int targetIdx = 0; targetIdx < targetCount; targetIdx++) {
            if (active[targetIdx]) {
                // done is always false here, because the loop breaks as soon as it becomes true,
                // so changed effectively starts at false.
                boolean changed = done;
                int target = targetIds[targetIdx];
                // A non-negative lockTarget limits input to the target with that id. Any other
                // target is passed over with changed left false, and the loop goes on to the next
                // index.
                if (lockTarget >= 0 && lockTarget != target) {
                    changed = false;
                } else if (active[targetIdx] && (flags[targetIdx] & 0x1) == 0) {
                    // positions holds each target's x in column 0 and y in column 1. These are
                    // passed as the origin for both element lookups.
                    int x = positions[targetIdx][0];
                    int y = positions[targetIdx][1];
                    int offset = heldElementAt(target, x, y);
                    int distance = releasedElementAt(target, x, y, pointerPhase);
                    // Both lookup results are stored on the target, in fields 11 and 5, before the
                    // check below. A target therefore sees -1 or another negative value when the
                    // pointer hit nothing.
                    setTargetValue(target, 11, offset);
                    setTargetValue(target, 5, distance);
                    // Triggers when either value is non-negative or the target is blocked. The
                    // key selection restarts only if distance is non-negative or an element is held.
                    if (offset >= 0 || distance >= 0 || isBlocked(target)) {
                        if (distance >= 0 || heldElement != -1) {
                            GameState.resetKeySelection();
                        }
                        changed = true;
                    }
                }
                // Once a target has handled input, done becomes true and the break below stops the
                // scan after this index.
                done = changed;
            }

            // && binds tighter than ||, so this reads as (active and bit 0x2 set) or done. An
            // inactive target with bit 0x2 does not stop the scan here, unlike in
            // clearMarkedTargets.
            if (active[targetIdx] && (flags[targetIdx] & 0x2) != 0 || done) {
                break;
            }
        }
        // clearFrameInput runs unless keyState(0) is non-zero or the state is 5.
        if (GameCanvas.keyState(0) == 0 && GameState.state != 5) {
            clearFrameInput();
        }
    }

    /**
     * Sends event 2 to each active target from index 0 up to and including the first target with
     * bit 0x2. That target stops the walk whether or not it is active.
     */
    static void clearMarkedTargets() {
        int targetIdx = 0;
        while (targetIdx < targetCount) {
            if (active[targetIdx]) {
                sendEvent(targetIds[targetIdx], 2);
            }
            if ((flags[targetIdx] & 0x2) != 0) {
                // Setting the index to targetCount ends the while loop without break, after this
                // target has already received its event.
                targetIdx = targetCount;
            } else {
                targetIdx++;
            }

        }

        return;
    }

    /**
     * Lays out active targets from the last index down, covering indexes up to the first carrying
     * 0x4 (all when none does). A newly laid-out target gets event 9 once, then 3, drawTarget
     * and 4 on every call. Targets outside that set lose their mark with event 10 once.
     */
    static void updateLayout() {
        // Example: with five targets and bit 0x4 on index 2, limit is 2. Indexes 2, 1 and 0 are
        // laid out in that order, and indexes 3 and 4 are treated as outside the set.
        int limit = targetCount - 1;
        int targetIdx = 0;
        while (targetIdx < targetCount) {
            if ((flags[targetIdx] & 0x4) != 0) {
                limit = targetIdx;
                break;
            }
            targetIdx++;
        }
        boolean showStatus = false;
        // Walks from the highest index down, so index 0 is drawn last in each frame.
        for (targetIdx = targetCount - 1; targetIdx >= 0; targetIdx--) {
            int id = targetIds[targetIdx];
            if (targetIdx <= limit && active[targetIdx]) {
                // marked records that event 9 has already been sent, which keeps it to once per
                // entry into the laid-out set. Leaving the set clears marked and sends event 10,
                // so a later return sends 9 again.
                if (!marked[targetIdx]) {
                    marked[targetIdx] = true;
                    sendEvent(id, 9);
                }
                sendEvent(id, 3);
                int x = positions[targetIdx][0];
                int y = positions[targetIdx][1];
                drawTarget(id, x, y);
                sendEvent(id, 4);
                // A single laid-out target with bit 0x10 is enough to draw the status string once
                // after the loop.
                if ((flags[targetIdx] & 0x10) != 0) {
                    showStatus = true;
                }
            } else if (marked[targetIdx]) {
                marked[targetIdx] = false;
                sendEvent(id, 10);
            }
            // Only on the change from active to inactive does pending count down to 0. Event 1 is
            // sent once per pending unit, so a count of 3 sends event 1 three times.
            if (wasActive[targetIdx] && !active[targetIdx]) {
                while (pending[targetIdx] > 0) {
                    pending[targetIdx]--;
                    sendEvent(id, 1);
                }

            }
            // Brings wasActive into line with active, so the drain above does not repeat on the
            // next call.
            wasActive[targetIdx] = active[targetIdx];
        }

        if (showStatus) {
            layerCanvas.drawString(GameCanvas.graphics, "(Layout in progress)", 0, 0, 0);
        }
        return;
    }

    /**
     * The loop's update step is dequeueMessage, so each head message whose column 3 names an
     * inactive target is discarded. It stops at the first head whose target is active, or when the
     * queue is empty.
     */
    static void drainMessages() {
        for (; msgCount > 0; dequeueMessage()) {
            if (active[msgTable[0][3]]) {
                // The timer wraps at 16 bits. For example, 65530 plus a frame time of 10 gives
                // 65540 & 0xffff = 4.
                msgTimer = (msgTimer + GameCanvas.frameTime) & 0xffff;
                return;
            }
        }

    }

    /**
     * Reads the head message's type from column 0 and resets msgTimer for the new box.
     */
    static void initMessageBox() {
        int msgType = msgTable[0][0];
        msgTimer = 0;
        (new StringBuffer()).append("msgBox_InitializeMsgBox() - msgBoxType:").append(msgType);
        // Each handled type writes a target index into column 3 of the head row and opens that
        // menu with the same index. Types without a case, such as 3 and 6, leave column 3 and the
        // menus as they were.
        switch (msgType) {
            case 0:
                msgTable[0][3] = 2;
                setMenuOpen(2, true, true);
                break;

            case 1:
                msgTable[0][3] = 3;
                setMenuOpen(3, true, true);
                break;

            case 2:
                msgTable[0][3] = 4;
                setMenuOpen(4, true, true);
                break;

            case 4:
                msgTable[0][3] = 6;
                setMenuOpen(6, true, true);
                break;

            case 5:
                msgTable[0][3] = 7;
                setMenuOpen(7, true, true);
                break;

            case 8:
                msgTable[0][3] = 5;
                setMenuOpen(5, true, true);
                break;

            case 7:
                msgTable[0][3] = 14;
                setMenuOpen(14, true, true);
                break;

            default:
                break;
        }
        // && binds tighter than ||, so sound 22 plays when column 1 is 1, or when column 1 is 0
        // and the state is 7. Otherwise sound 25 plays for types outside 0, 1, 2 and 7, unless
        // pendingAction is 1.
        if (msgTable[0][1] == 1 || msgTable[0][1] == 0 && state ==  7) {
            playSound(22);
        } else if (msgType != 0 && msgType != 1 && msgType != 2 && msgType != 7 && pendingAction != 1) {
            playSound(25);
        }
        // pendingAction is cleared each time, so it can only suppress the sound for the single box
        // opened right after it was set.
        pendingAction = -1;
    }

    /**
     * The type is read before the shift below overwrites row 0. The check after the queue empties
     * needs to know what the removed message was.
     */
    static boolean dequeueMessage() {
        int msgType = msgTable[0][0];
        if (msgCount > 0) {
            // Moves rows 1 through 19 down by one. The message table and the four parallel arrays
            // therefore need at least 20 entries each, or index i + 1 goes out of range.
            for (int i = 0; i < 19; i++) {
                for (int j = 0; j < 4; j++) {
                    msgTable[i][j] = msgTable[i + 1][j];
                }

                msgA[i] = msgA[i + 1];
                msgB[i] = msgB[i + 1];
                msgC[i] = msgC[i + 1];
                msgD[i] = msgD[i + 1];
            }

            msgCount--;
            // The cur fields take the new head's extra values, or the values shifted in from row 1
            // when the queue is now empty.
            curA = msgA[0];
            curB = msgB[0];
            curC = msgC[0];
            curD = msgD[0];
            // If more messages remain, the next box is opened at once, with its menu and sound,
            // inside the same call.
            if (msgCount > 0) {
                initMessageBox();
            } else if (state != 5 && msgType == 5 && Validator.allRequiredDone()) {
                // true on the second-to-last stage of the current level, or on one of the listed
                // level and stage pairs. For example, if levelTable[currentLevel] has 7 entries,
                // stage 5 qualifies.
                boolean flag = (currentStage == levelTable[currentLevel].length - 2)
                		|| currentLevel == 32 && currentStage == 5
                        || currentLevel == 30 && currentStage == 4 || currentLevel == 28 && currentStage == 4
                        || currentLevel == 26 && currentStage == 4 || currentLevel == 24 && currentStage == 3 || currentLevel == 18 && currentStage == 0;
                if (flag) {
                    playSound(25);
                }
            }
        }
        // The result tells the caller whether a message is still queued after this call.
        // drainMessages ignores it and relies on msgCount.
        if (msgCount > 0) {
            return true;
        }
        return false;
    }

    /**
     * Only message box states 11 and 12 redraw anything: targets 9 and 10, at x 2 and at y from
     * curA of the current head message.
     */
    static void refreshGauges() {
        switch (msgTable[0][1]) {
            default:
                break;

            case 11:
            case 12:
                drawTarget(9, 2, curA);
                drawTarget(10, 2, curA);
                break;
        }
    }

    static int getMsgBoxState() {
        return msgTable[0][1];
    }

    /**
     * Option 0 confirms the current message box, and any other option cancels it and plays sound
     * 23 first. Column 1 of the head row decides which action runs.
     */
    static void handleAction(int option) {
        int action = msgTable[0][1];
        boolean confirmed = option == 0;
        if (!confirmed) {
            playSound(23);
        }
        switch (action) {
            default:
                // Any state without its own case writes 0 on confirm or 1 on cancel into field 8
                // of the target whose index is in column 3 of the head row.
                setTargetValue(targetIds[msgTable[0][3]], 8, confirmed ? 0 : 1);
                break;

            case 0:
            case 1:
                if (confirmed) {
                    playSound(24);
                }
                // States 0 and 1 only play the confirm sound. They return before the switch can
                // reach the default field write.
                return;

            case 31:
                if (confirmed) {
                    playSound(24);
                    menuCode = 8;
                    menuPage = 3;
                    showInfo = true;
                }
                break;

            case 29:
                if (confirmed) {
                    playSound(24);
                }
                break;

            case 12:
                break;

            case 13:
                if (confirmed) {
                    // loadRequested is set by startLoading. Confirming with it set leaves the
                    // level, starts UrlSupportTask on its own thread and waits 300 ms instead of
                    // quitting, and the flag is cleared first so this happens once per request.
                    if (loadRequested) {
                        loadRequested = false;
                        exitLevel();
                        try {
                            (new Thread(new UrlSupportTask())).start();
                            Thread.sleep(300L);
                        } catch (Exception e) {
                            return;
                        }
                        return;
                    }
                    // Without a load request, confirming waits 50 ms and then quits the game.
                    // Cancelling only clears the request.
                    try {
                        Thread.sleep(50L);
                    } catch (Exception e) {
                    }
                    quitGame();
                } else {
                    loadRequested = false;
                }
                break;

            case 10:
                // spendResource(1, 0) succeeds whenever resource 1 is at least 0, and it deducts
                // nothing. The next call then spends the whole balance of resource 0, leaving it
                // at 0.
                if (confirmed && spendResource(1, 0)) {
                    spendResource(0, getResource(0));
                    int trackEntry = RaceTrack.getTrackEntry(selected, 0);
                    // subStage picks which upgrade is bought. Stage 0 stores track column 2 into
                    // table field 16 and saves. Stages 1 to 4 read a column chosen by the current
                    // level stored in field 8, 9, 11 or 10.
                    switch (subStage) {
                    	default:
                            break;

                        case 0:
                            playSound(24);
                            setTableValue(RaceTrack.getTrackEntry(selected, 0), 16, RaceTrack.getTrackEntry(selected, 2) * 1000);
                            SaveManager.saveArrays();
                            ScreenLayout.applyScreenState(selected);
                            break;

                        case 1:
                            playSound(36);
                            // Columns are five apart per level. With field 8 at 2 the column is 20
                            // + 2 * 5 = 30, and its value times 1000 is stored as a short, so a
                            // column value of 33 becomes 33000, which wraps to -32536.
                            setTableValue(trackEntry, 12, RaceTrack.getTrackEntry(selected, 20 + getTableValue(trackEntry, 8) * 5) * 1000);
                            break;

                        case 2:
                            playSound(36);
                            setTableValue(trackEntry, 13, RaceTrack.getTrackEntry(selected, 45 + getTableValue(trackEntry, 9) * 5) * 1000);
                            break;

                        case 3:
                            playSound(36);
                            setTableValue(trackEntry, 15, RaceTrack.getTrackEntry(selected, 70 + getTableValue(trackEntry, 11) * 5) * 1000);
                            break;

                        case 4:
                            playSound(36);
                            setTableValue(trackEntry, 14, RaceTrack.getTrackEntry(selected, 95 + getTableValue(trackEntry, 10) * 5) * 1000);
                            break;
                    }
                }
                // pendingBonus is cleared whether or not the purchase went through.
                pendingBonus = 0;
                return;

            case 11:
                // State 11 exits the level on both confirm and cancel. A cancel also plays sound
                // 23 first.
                playSound(24);
                exitLevel();
                return;

            case 14:
                if (confirmed) {
                    nextState = 1;
                    playSound(24);
                    menuCode = 8;
                    menuPage = 3;
                }
                break;

            case 20:
                if (confirmed) {
                    playSound(24);
                    resetAll();
                    playSound(24);
                    // Points the loader at the new-game step list before entering state 3, so the
                    // next runStep calls follow that list.
                    loadSteps = newGameSteps;
                    setState(3, true);
                }
                break;

            case 23:
                if (confirmed) {
                    pauseFlag = 1;
                    resetAll();
                    exitCode = -1;
                    playSound(24);
                    // changeState sets raceType from the new stage data, so the test that follows
                    // sees the race just selected, not the previous one.
                    changeState(0, levelSelection);
                    if (raceType == 1) {
                        setFlag(1, 0, true);
                        setFlag(1, 1, true);
                    }
                }
                break;

            case 32:
                if (confirmed) {
                    // On confirm only the quit flag is set. On cancel the layers are reset and
                    // every car whose carFlags entry is set gets carStates 2.
                    quitRequested = true;
                } else {
                    resumeFlag = false;
                    resetAll();
                    showLayer(3, false);
                    for (int i = 0; i < carFlags.length; i++) {
                        if (carFlags[i]) {
                            carStates[i] = 2;
                        }
                    }

                }
                break;

            case 33:
                if (confirmed) {
                    playSound(35);
                    // spendResource returns false and deducts nothing when resource 1 is below 20.
                    // exitRace runs either way.
                    spendResource(1, 20);
                    exitRace();
                }
                break;

            case 34:
                if (confirmed) {
                    playSound(24);
                    exitRace();
                }
                break;
        }
    }

    public static void setLanguage(int language) {
        // The text pack name stays fixed, and the argument only selects what loadText reads from
        // it.
        GameCanvas.loadText("/EN", language);
    }

    static void startLoading() {
        try {
            // The flag is set before the dialog is shown, so it is already in place when
            // handleAction case 13 checks it. An exception from the dialog leaves the flag set.
            loadRequested = true;
            showDialog(1, getText(2165), 13, getText(2101));
        } catch (Exception e) {
            return;
        }
    }

    static void runLoadStep(int stepCode) {
        // Each step code performs one stage of loading. Codes without a case only log, and codes
        // 33, 34, 45, 47, 83, 86, 202 and 7 do nothing beyond their log.
        switch (stepCode) {
        	case 0:
                logStep("CLOSING PACKAGE");
                GameCanvas.closePack();
                break;

        	case 6:
                logStep("OPEN PACK (SPRITES)");
                GameCanvas.openPack("/6");
                break;

        	case 7:
                logStep("OPEN PACK (GUI)");
                break;

        	case 20:
                logStep("RELEASING ALL SPRITES");
                releaseSprites();
                break;

        	case 21:
                logStep("RELEASING TILESETS");
                TileMap.release(0);
                break;

        	case 22:
                logStep("RELEASING ACTORS");
                CarFactory.releaseAll();
                // Drops every actor slot, link and counter and resets CarFactory, so actors must
                // be rebuilt by later steps before gameplay uses them.
                actorTable = null;
                for (int i = 0; i < actorSlots.length; i++) {
                    actorSlots[i] = null;
                }

                actorCount = 0;
                clearActors();
                actorFlags = 0;
                for (int i = 0; i < actorLinks.length; i++) {
                    actorLinks[i] = null;
                }

                linkCount = 0;
                if (actorCounters != null) {
                    for (int i = 0; i < actorCounters.length; i++) {
                        actorCounters[i] = 0;
                    }

                }
                actorCounter = 0;
                CarFactory.reset();
                GameState.stageCache = null;
                extraLinkId = 0;
                extraLinkCount = 0;
                break;

        	case 24:
                logStep("RELEASE MENUS");
                releaseMenus();
                break;

        	case 31:
                {
                	logStep("LANGUAGE FONTS");
                    int lang = language;
                    GameCanvas.openPack("/2");
                    // fonts[0] ends up as the second font created. Both instances get the same
                    // glyph data read from entry 1 of pack "/2".
                    fonts[0] = GameState.createFont(0, 0xffff, true, true);
                    int fontdata[] = (int[])GameCanvas.getFontData(1);
                    fonts[0].setData(fontdata);
                    fonts[0] = GameState.createFont(0, 0xffff, true, true);
                    fonts[0].setData(fontdata);
                    // Languages 11, 15, 16 and 17 get spacing 9. The check after it then raises 15
                    // to 10, so the order of these two tests matters.
                    if (lang == 17 || lang == 15 || lang == 16 || lang == 11) {
                        fonts[0].spacing = 9;
                    }
                    if (lang == 15) {
                        fonts[0].spacing = 10;
                    }
                    GameCanvas.closePack();
                }
                break;

        	case 30:
                {
                    logStep("LANGUAGE TEXT");
                    // Loads the text entries in the fixed order 0, 2, 1, 7, 3, 4, 5, 6. Extra
                    // fonts load only for the race step list and only when the track is neither 55
                    // nor 5.
                    setLanguage(0);
                    setLanguage(2);
                    setLanguage(1);
                    setLanguage(7);
                    setLanguage(3);
                    setLanguage(4);
                    setLanguage(5);
                    setLanguage(6);
                    if (loadSteps != raceSteps || trackIndex == 55 || trackIndex == 5) {
                        break;
                    }
                    // Font 0 is skipped only for race type 17. Fonts 2, 1, 5 and 6 load for every
                    // race that reaches this point.
                    if (raceType != 17) {
                        GameCanvas.loadFont(0);
                    }
                    GameCanvas.loadFont(2);
                    GameCanvas.loadFont(1);
                    GameCanvas.loadFont(5);
                    GameCanvas.loadFont(6);
                }
                break;

        	case 33:
        	case 34:
                break;

        	case 35:
                logStep("READING JAD PARAMS");
                SaveManager.readVersion();
                break;

        	case 36:
                logStep("PICKING NEXT STATE");
                // Sets where the loader continues. A demo build goes to step 12 and others go to
                // step 20.
                if (isDemo) {
                    nextLoadStep = 12;
                    break;
                } else {
                    nextLoadStep = 20;
                    break;
                }

        	case 37:
                logStep("MATH TABLES");
                GameCanvas.loadData("/1", 0, 1);
                break;

        	case 38:
            {
            	GameState.clearLevel();
                exitLevel();
                SaveManager.loadTable();
                SaveManager.loadFlags();
                loadProgress();
                break;
            }

        	case 39:
                logStep("LOADING SOUNDS");
                GameCanvas.loadSounds("/0");
                // Registers the 37 sounds with indexes 0 to 36, each with a second argument of 0,
                // after the sound pack has loaded.
                for (int i = 0; i < 37; i++) {
                    loadSound(i, 0);
                }

                break;

        	case 40:
                logStep("LOAD SPRITE TABLE");
                loadSpriteTable();
                break;

        	case 41:
                // Reads sections 5, 15 and 9 of pack "/17" into the track table, spawn list and
                // events. Each section is skipped when sectionData comes back null.
                loadResource("/17");
                loadSection(5, true, -1);
                if (sectionData != null) {
                    RaceTrack.loadTrackTable(sectionData);
                }
                loadSection(15, true, -1);
                if (sectionData != null) {
                    SceneController.loadSpawns(sectionData);
                }
                loadSection(9, true, -1);
                eventData = sectionData;
                if (eventData != null) {
                    Validator.loadEvents(eventData);
                }
                eventData = null;
                sectionData = null;
                GameCanvas.closePack();
                GameState.currentText = null;
                logStep("LOAD SYSTEM MENUS");
                // The system menus are requested before pack "/15" is opened. Every GUI layer up
                // to LAYOUT_COUNT is then loaded from that pack before it closes.
                requestLayer(menuData);
                GameCanvas.openPack("/15");
                for (int i = 0; i < LAYOUT_COUNT; i++) {
        	        (new StringBuffer()).append("Loading GUI Layers ").append(i);
                    loadLayer(i);
                }

                GameCanvas.closePack();
                break;

        	case 42:
                // Requests the resource named in column 0 of each sectionTable row, always with
                // 65535 and 24 as the other arguments.
                for (int i = 0; i < sectionTable.length; i++) {
                    loadResourceSlot(sectionTable[i][0], 65535, 24);
                }

                break;

        	case 44:
                logStep("LOAD GAME DATA");
                // Three slots each, one per table type read by loadGameData. Only the type-size
                // rule there decides which array a type fills.
                gameShorts = new short[3][][];
                gameInts = new int[3][][];
                loadGameData();
                break;

        	case 45:
                logStep("LOADING TABLES - GAMEPLAY");
                break;

        	case 46:
                logStep("LOAD SYSTEM MENU SPRITES CACHE");
                TileMap.release(0);
                break;

        	case 47:
                logStep("MENU FONTS");
                break;

        	case 51:
                loadResource("/21");
                loadSection(0, true, -1);
                buildEntities(0);
                GameCanvas.closePack();
                currentText = null;

        	default:
                logStep("UNKNOWN!!!");
                break;

        	case 80:
                logStep("REQUESTING GAMEPLAY SPRITES");
                RaceTrack.refreshStartPoints();
                loadResourceSlot(65, 65535, 24);
                loadResourceSlot(5, 65535, 24);
                loadResourceSlot(31, 65535, 24);
                loadResourceSlot(36, 1, 24);
                loadResourceSlot(45, 1, 24);
                requestLayer(layerA);
                requestLayer(layerB);
                requestLayer(layerC);
                loadResourceSlot(37, 65535, 24);
                loadResourceSlot(38, 65535, 24);
                loadResourceSlot(39, 65535, 24);
                loadResourceSlot(41, 65535, 24);
                loadResourceSlot(43, 65535, 24);
                if (raceType == 12) {
                    loadResourceSlot(46, 65535, 24);
                }
                loadResourceSlot(44, 65535, 24);
                loadResourceSlot(50, 65535, 24);
                loadResourceSlot(62, 65535, 24);
                loadResourceSlot(51, 65535, 24);
                break;

        	case 81:
                logStep("LOADING TILESETS");
                // trackMode 1 loads track chunks from section 18. Otherwise the cached tileset is
                // dropped. Both paths then load the car pairs from section 11.
                if (trackMode == 1) {
                    loadResource("/17");
                    loadSection(18, true, -1);
                    if (sectionData != null) {
                        SceneController.loadChunks(sectionData);
                    }
                    sectionData = null;
                    GameCanvas.closePack();
                    currentText = null;
                } else {
                    tilesetCache = null;
                }
                loadResource("/17");
                loadSection(11, true, -1);
                if (sectionData != null) {
                    RacerCar.loadPairs(sectionData);
                }
                sectionData = null;
                GameCanvas.closePack();
                currentText = null;
                loadTileset(getSpriteId(), 1, 1, 24);
                // The map grid uses 32 by 32 cells over the screen size. It must be set up before
                // loadWorld fills layer 0.
                TileMap.init(SCREEN_WIDTH, SCREEN_HEIGHT, 32, 32);
                SpriteSheet tileset = getTileset(getSpriteId());
                // When no tileset was found for the sprite id, the world is not loaded, and
                // mapWidth and mapHeight keep their earlier values.
                if (tileset != null) {
                    loadWorld(tileset, trackIndex, true);
                }
                break;

        	case 82:
                logStep("CREATING ENTITIES - GAMEPLAY");
                // clearWorld allocates fresh raw buffers, and buildLinks consumes and releases
                // them, so this order is required.
                clearWorld();
                // A non-negative currentSlot keeps layer A and drops layer B, and a negative one
                // drops layer A. Step 85 later loads the layer that matches.
                if (currentSlot >= 0) {
                    RaceTrack.resetTables();
                    releaseLayer(layerB);
                    layerB = null;
                } else {
                    releaseLayer(layerA);
                    layerA = null;
                }
                buildLinks();
                // pauseFlag 1 comes from handleAction state 23. The track table is reread once and
                // the flag is cleared so the next load skips it.
                if (pauseFlag == 1) {
                    loadResource("/17");
                    loadSection(5, true, -1);
                    if (sectionData != null) {
                        RaceTrack.loadTrackTable(sectionData);
                    }
                    GameCanvas.closePack();
                    currentText = null;
                    pauseFlag = 0;
                }
                break;

        	case 83:
                logStep("LOADING MENUS - GAMEPLAY");
                break;

        	case 84:
                logStep("LOADING GAMEPLAY SYSTEMS");
                // The midpoint table is built before physics and camera setup. initCamera uses
                // trig helpers and offsets that later gameplay depends on.
                Trig.buildMidpointTable();
                initPhysics();
                setPhysics(1);
                resetPhysics();
                if (currentSlot >= 0) {
                    resetCamera();
                    activeLayerPack = layerBPack;
                } else {
                    initCamera();
                    activeLayerPack = layerAPack;
                }
                // Every entity row except the current track's is released. Rebuilding them needs
                // the entity section loaded again, as step 51 and loadGameData do.
                for (int i = 0; i < entities.length; i++) {
                    if (i != trackIndex) {
                        entities[i] = null;
                    }
                }

                break;

        	case 85:
                logStep("LOAD GAME LEVEL DATA");
                layerA = GameState.loadLayerData(layerAPack, layerAIndex);
                // The same currentSlot test as steps 82 and 84 decides whether layer B is loaded,
                // so the three steps stay consistent. Layer C loads only for a non-negative index.
                if (currentSlot >= 0) {
                    activeLayerPack = layerBPack;
                    layerB = GameState.loadLayerData(layerBPack, currentSlot);
                } else {
                    activeLayerPack = layerAPack;
                }
                if (layerCIndex >= 0) {
                    layerC = GameState.loadLayerData(layerCPack, layerCIndex);
                }
                break;

        	case 86:
                logStep("LOADING GAMEPLAY TEXT");
                break;

        	case 87:
                // Applies flags 4 and 9 to all three layers and flag 8 to layer A only, once with
                // 3 as the third argument and once with 4.
                setLayerFlag(layerA, 4, 3);
                setLayerFlag(layerA, 8, 3);
                setLayerFlag(layerA, 9, 3);
                setLayerFlag(layerB, 4, 3);
                setLayerFlag(layerB, 9, 3);
                setLayerFlag(layerC, 4, 3);
                setLayerFlag(layerC, 9, 3);
                setLayerFlag(layerA, 4, 4);
                setLayerFlag(layerA, 8, 4);
                setLayerFlag(layerA, 9, 4);
                setLayerFlag(layerB, 4, 4);
                setLayerFlag(layerB, 9, 4);
                setLayerFlag(layerC, 4, 4);
                setLayerFlag(layerC, 9, 4);
                break;

        	case 140:
                // On the first pass the total is counted and logged as [0/total]. The result of
                // executeSpriteRequests then keeps spriteRequestsStarted true while work remains,
                // which holds runStep on this step.
                if (!spriteRequestsStarted) {
                    spriteRequestsStarted = true;
                    requestTotal = countSpriteRequests();
                    logStep(new StringBuffer().append("[0/").append(requestTotal).append("] - EXECUTE SPRITE REQUESTS").toString());
                } else {
                    logStep("EXECUTE SPRITE REQUESTS");
                }
                spriteRequestsStarted = executeSpriteRequests(false);
                // finishSpriteRequests runs once, on the pass where the requests report
                // completion.
                if (!spriteRequestsStarted) {
                    finishSpriteRequests();
                }
                break;

        	case 141:
                if (!spriteRequestsStarted) {
                    spriteRequestsStarted = true;
                    requestTotal = countSoundRequests();
                    logStep(new StringBuffer().append("[0/").append(requestTotal).append("] - EXECUTE SOUND REQUESTS").toString());
                } else {
                    logStep("EXECUTE SOUND REQUESTS");
                }
                // Sound requests reuse the same flag and counters as sprite requests, with no
                // finishing call when they complete.
                spriteRequestsStarted = executeSoundRequests();
                break;

        	case 200:
                logStep("LOADING RESET RMS");
                resetRms();
                break;

        	case 201:
                logStep("PICKING NEXT STATE");
                nextLoadStep = 20;
                break;

        	case 202:
                break;
        }
        return;
    }

    /**
     * Runs one load step per call. While a request step (140 or 141) leaves spriteRequestsStarted
     * set, stepIndex stays put and requestDone counts the passes; the label then reads like "Step
     * [3/10] - [2/5] - ". An exception sets GameCanvas.exitCode to -1, but the step still
     * advances.
     */
    static void runStep() {
        // The label carries a 1-based count only if stepIndex is 1-based. Here it shows the raw
        // index, so the first step reads "Step [0/n]".
        stepLabel = "Step [" + stepIndex + "/" + stepCount + "] - ";
        if (spriteRequestsStarted) {
            stepLabel = (new StringBuffer()).append(stepLabel).append("[").append(requestDone).append("/").append(requestTotal).append("] - ").toString();
        }
        try
        {
            // A null or empty step list runs nothing, but the counters below still advance each
            // call.
            if (loadSteps != null && loadSteps.length > 0) {
            	runLoadStep(loadSteps[stepIndex]);
            }
        }
        catch (Exception e) {
        	GameCanvas.exitCode = -1;
        }
        if (!stepsDone) {
            // While requests are pending, stepIndex stays put and only requestDone grows. When
            // they finish, the index moves on and requestDone is reset for the next request step.
            if (spriteRequestsStarted) {
                requestDone++;
            } else {
                stepIndex++;
                requestDone = 0;
                // Completion is judged against stepCount, not loadSteps.length, so the two must
                // agree.
                if (stepIndex >= stepCount) {
                    stepsDone = true;
                }
            }
        }
        return;
    }

    private static void logStep(String message) {
        (new StringBuffer()).append(stepLabel).append(message);
    }

    static void loadResource(String name) {
        // currentText holds the name of the pack that is open. A different name closes the current
        // pack first. Every caller that closes a pack directly also nulls currentText so that the
        // next call does not treat it as still open.
        if (!name.equals(currentText)) {
            GameCanvas.closePack();
            currentText = null;
            GameCanvas.openPack(name);
            currentText = name;
        } else {
            // The same name is opened again without closing first.
            GameCanvas.openPack(name);
        }
    }

    /**
     * Loads the world named by stageData[0] and stageData[1]. Three consecutive entries starting
     * at worldOffsets[worldPack][worldId] feed TileMap.loadLayer, and entry worldPack of pack "/24"
     * supplies the tileset table.
     */
    private static void loadWorld(SpriteSheet tileset, int worldIndex, boolean loadSprite) {
        // Column 0 of stageData selects the pack and its offset row, and column 1 selects the
        // world within it. worldIndex only feeds the log string.
        int worldId = stageData[1];
        int worldPack = stageData[0];
    	loadResource(worldNames[worldPack]);
        (new StringBuffer()).append("worldIdx:").append(worldIndex);
        int entry = worldOffsets[worldPack][worldId];
        TileMap.loadLayer(0, GameCanvas.getBytes(entry), GameCanvas.getBytes(entry + 1), GameCanvas.getBytes(entry + 2), tileset, 0, 16, 1, 1);
        byte tileData[] = GameCanvas.getBytes(entry + 1);
        // Layer 0 stores its column count in slot 2 and its row count in slot 3. Both are read
        // after loadLayer has filled them.
        int cols = TileMap.layers[0][2];
        int rows = TileMap.layers[0][3];
        for (int col = 0; col < cols; col++) {
            for (int row = 0; row < rows; row++) {
                // "row * cols + col << 1" parses as (row * cols + col) << 1. This is the byte
                // offset of a 16-bit entry in a row-major grid cols wide: with cols = 30, row 2,
                // col 5 it is 65 << 1 = 130. The & 0xffff reads the entry as unsigned.
                int tile = GameCanvas.readShort(tileData, row * cols + col << 1) & 0xffff;
                // Each tile is applied on its own, so a tile the tileset rejects is skipped and
                // the rest still load.
                try {
                	tileset.setTile(0, tile, -1);
                } catch (Exception exception) {
                }
            }

        }

        // The tileset is made visible only after every tile has been applied.
        tileset.setVisible(true);
        // The buffer size is the product of layer slots 5 and 6 shifted right by 9, that is
        // divided by 512. For example, 1024 by 512 gives 524288 >> 9 = 1024 bytes.
        byte fillData[] = new byte[(TileMap.layers[0][5] * TileMap.layers[0][6]) >> 9];
        TileMap.setLayerMode(0, 1, 3);
        TileMap.setCollisionData(0, fillData);
        GameCanvas.closePack();
        GameState.currentText = null;
        // The world pack is closed and "/24" opened in its place, because the tileset table comes
        // from a different pack than the world data.
        loadResource("/24");
        byte tilesetData[] = GameCanvas.getBytes(worldPack);
        String s = "[";
        for (int n = 0; n < tilesetData.length; n++) {
            s = (new StringBuffer()).append(s).append("").append(tilesetData[n]).append(",").toString();
        }

        (new StringBuffer()).append(s).append("]");
        setTilesetTable(0, GameCanvas.getBytes(worldPack));
        GameCanvas.closePack();
        GameState.currentText = null;
        // mapWidth and mapHeight are only valid after TileMap.loadLayer has filled layers[0].
        mapWidth = TileMap.layers[0][2];
        mapHeight = TileMap.layers[0][3];
    }

    public static void enterState(int next) {
        // Starts the menu step list at the given code and enters state 3. changeState does the
        // same for races, with the race list and step 5.
        nextLoadStep = next;
        loadSteps = menuSteps;
        setState(3, false);
    }

    private static void loadGameData() {
        // Reads tables of three types from pack "/16", one entry per type. Sections of "/17" and
        // "/21" are then turned into the track, limit, extra, class and entity tables.
        loadResource("/16");
    	int offset;
        for (int typeIdx = 0; typeIdx < 3; typeIdx++) {
            int count = tableRecordCounts[typeIdx];
            // A value size of 4 fills the int tables. Any other size fills the short tables, and
            // each record's stride still follows that size.
            switch (tableValueSizes[typeIdx]) {
                case 4:
                	gameInts[typeIdx] = new int[count][];
                    break;

                default:
                	gameShorts[typeIdx] = new short[count][];
                    break;
            }
            byte data[] = GameCanvas.getBytes(typeIdx);
            // A record is a 16-bit id, a signed byte count n, then n values spaced tableValueSizes
            // bytes apart; it becomes [id, n, values...]. With n = 3 and a 2-byte stride, a record
            // takes 2 + 1 + 3 * 2 = 9 bytes. A count of 0 or below, which includes bytes 128 to 255
            // read as negative, consumes only the 3 header bytes and adds nothing.
            for (offset = 0; offset < data.length;) {
                short id = GameCanvas.readShort(data, offset);
                offset += 2;
                byte valueCount = GameCanvas.readByte(data, offset);
                offset++;
                if (valueCount > 0) {
                    switch (tableValueSizes[typeIdx]) {
                    case 4:
                    	int intValues[] = new int[valueCount + 2];
                        intValues[0] = id;
                        intValues[1] = valueCount;
                        for (int k = 2; k < intValues.length; k++) {
                            // Int values are read as four bytes at each step, matching the 4-byte
                            // stride.
                            intValues[k] = GameCanvas.readInt(data, offset);
                            offset += tableValueSizes[typeIdx];
                        }

                        // Each record is added in file order as [id, count, values...]. A record
                        // with a non-positive count is dropped.
                        addGameInts(typeIdx, intValues);
                        break;

                    default:
                    	short shortValues[] = new short[valueCount + 2];
                        shortValues[0] = id;
                        shortValues[1] = valueCount;
                        for (int k = 2; k < shortValues.length; k++) {
                            shortValues[k] = GameCanvas.readShort(data, offset);
                            offset += tableValueSizes[typeIdx];
                        }

                        addGameShorts(typeIdx, shortValues);
                        break;
                    }
                }
            }

        }
        GameCanvas.closePack();
        GameState.currentText = null;
        loadResource("/17");
        loadSection(5, true, -1);
        if (sectionData != null) {
            RaceTrack.loadTrackTable(sectionData);
        }
        // Section 14 becomes trackRows, with one converted copy per row. Columns 2 and 3 are
        // mapped through RacerCar.findIndexByValue before conversion.
        loadSection(14, true, -1);
        int rows[][];
        if (sectionData != null) {
        	rows = sectionData;
            trackRows = new int[rows.length][];
            spawnCounts = new int[rows.length];
            spawnIds = new int[rows.length];
            for (int i = 0; i < rows.length; i++) {
            	// Every spawnIds entry starts from the converted value of 0.
            	spawnIds[i] = convertValue(0);
                trackRows[i] = new int[rows[i].length];
                for (int col = 0; col < rows[i].length; col++) {
                	trackRows[i][col] = convertValue(rows[i][col]);
                    // Columns run in ascending order, so column 0 sets spawnCounts first and
                    // column 4 then overwrites it. A row with five or more columns keeps column 4,
                    // and a shorter row keeps column 0.
                    if (col == 4) {
                    	spawnCounts[i] = convertValue(rows[i][col]);
                    }
                    if (col == 0) {
                    	spawnCounts[i] = convertValue(rows[i][col]);
                    }
                    if (col == 3) {
                    	trackRows[i][col] = convertValue(RacerCar.findIndexByValue(rows[i][col]));
                    }
                    if (col == 2) {
                    	trackRows[i][col] = convertValue(RacerCar.findIndexByValue(rows[i][col]));
                    }
                }

            }

        }
        loadSection(15, true, -1);
        if (sectionData != null) {
            SceneController.loadSpawns(sectionData);
        }
        // Section 16 becomes limitTable, a converted copy of each row, along with the two per-row
        // arrays set just below.
        loadSection(16, true, -1);
        if (sectionData != null) {
        	rows = sectionData;
            limitTable = new int[rows.length][];
            limitA = new int[rows.length];
            limitB = new int[rows.length];
            for (int i = 0; i < rows.length; i++) {
            	limitTable[i] = new int[rows[i].length];
                for (int col = 0; col < rows[i].length; col++) {
                	limitTable[i][col] = convertValue(rows[i][col]);
                }

                limitA[i] = convertValue(0);
            }

            // limitA starts at 0 for every row and becomes 1 where getStageUnlockLevel for that row
            // is not positive. Every limitB starts at -1.
            for (int k = 0; k < limitTable.length; k++) {
                if (0 >= SceneController.getStageUnlockLevel(k)) {
                	limitA[k] = convertValue(1);
                }
            }

            for (int k = 0; k < limitB.length; k++) {
            	limitB[k] = convertValue(-1);
            }

        }
        // Section 17 is copied into extraTable value by value, each through convertValue.
        loadSection(17, true, -1);
        if (sectionData != null) {
        	rows = sectionData;
            extraTable = new int[rows.length][];
            for (int i = 0; i < rows.length; i++) {
            	extraTable[i] = new int[rows[i].length];
                for (int col = 0; col < rows[i].length; col++) {
                	extraTable[i][col] = convertValue(rows[i][col]);
                }

            }

        }
        loadSection(9, true, -1);
        eventData = sectionData;
        if (eventData != null) {
            Validator.loadEvents(eventData);
        }
        eventData = null;
        // Column 1 of each section 3 row goes into a fixed 14-slot array, so that section must
        // have at most 14 rows.
        loadSection(3, true, -1);
        int classRows[][];
        if ((classRows = sectionData) != null) {
        	RacerCar.classes = new int[14];
            for (int i = 0; i < classRows.length; i++) {
            	RacerCar.classes[i] = classRows[i][1];
            }

        }
        loadSection(11, true, -1);
        if (sectionData != null) {
            RacerCar.loadPairs(sectionData);
        }
        // The car stats keep the section's array as it is, without conversion.
        loadSection(13, true, -1);
        if (sectionData != null) {
        	RacerCar.carStats = sectionData;
        }
        GameCanvas.closePack();
        GameState.currentText = null;
        // The entity rows come last, from section 0 of pack "/21", before the pack is closed.
        loadResource("/21");
        loadSection(0, true, -1);
        buildEntities(0);
        sectionData = null;
        GameCanvas.closePack();
        GameState.currentText = null;
    }

    private static void buildEntities(int kind) {
        for (int i = 0; i < entities.length; i++) {
            entities[i] = null;
        }

        // Clears the entity count and state before rebuilding. The entity array itself is
        // reallocated below.
        entityCount = 0;
        clearEntityStates(0);
        int rows[][] = sectionData;
        // Rows whose column 0 is 9 or -1 are left out. entityTotal is increased from whatever
        // value it already holds, and that total sizes the new array.
        for (int k = 0; k < rows.length; k++) {
            if (rows[k][0] != 9 && rows[k][0] != -1) {
                entityTotal++;
            }
        }

        entities = new int[entityTotal][];
        for (int j = 0; j < rows.length; j++) {
            if (rows[j][0] != 9 && rows[j][0] != -1) {
            	// Each entity is the section row itself, changed in place. Rows must have at least
            	// 59 columns, because columns 57 and 58 are written.
            	int entity[] = rows[j];
                entities[entityCount++] = entity;
                // Columns 4 to 10 hold values that are replaced by their RacerCar indexes.
                for (int l = 4; l <= 8; l++) {
                    entity[l] = RacerCar.findIndexByValue(entity[l]);
                }

                entity[9] = RacerCar.findIndexByValue(entity[9]);
                entity[10] = RacerCar.findIndexByValue(entity[10]);
                entity[57] = convertValue(entity[57]);
                entity[58] = convertValue(entity[58]);
            }
        }

        sectionData = null;
    }

    static boolean isSpecialState(int state) {
        // true only for states 22 and 23.
        return (state >= 22 && state <= 22)
                || (state >= 23 && state <= 23);
    }

    private static int getSpriteId() {
        // Race kinds 5 and 6 and a missing track entity all give 68. Otherwise the id comes from
        // spriteIds, indexed by column 0 of the current track's entity.
        int spriteId = 68;
        if (raceKind == 5) {
            spriteId = 68;
        } else if (raceKind == 6) {
            spriteId = 68;
        } else if (entities[trackIndex] != null) {
            spriteId = spriteIds[entities[trackIndex][0]];
        }
        return spriteId;
    }

    public static void resetCamera() {
        // Values are fixed point with 12 fraction bits. -(128 << 12) is -524288, which stands for
        // -128, and 64 << 12 is 262144, which stands for 64.
        setCamera(0, -(128 << 12), false);
        setViewport(0, 0, 0, 64 << 12, false);
    }

    private static void initCamera() {
        // Takes the first of the six actor links whose column 0 equals actorCounter. If none
        // matches, the camera is left where it was.
        for (int i = 0; i < 6; i++) {
            int link[] = actorLinks[i];
            if (link != null && actorCounter == link[0]) {
                // Places the camera 320 units from the point in offsets[2] and offsets[3], along
                // the angle in degrees from link[4], converted into fullCircle units. For example,
                // 90 degrees becomes a quarter of fullCircle.
                setCamera((offsets[2] << 12) + SceneController.cosScale(320 << 12, link[4] * GameCanvas.fullCircle / 360),
                		(offsets[3] << 12) + SceneController.sinScale(320 << 12, link[4] * GameCanvas.fullCircle / 360), false);
                break;
            }
        }

        linkTotal = 0;
        // Reads up to ten value pairs from stageData columns 30 and 31, 32 and 33, and so on. It
        // stops at the first non-positive first value, and linkTotal counts the pairs kept.
        for (int j = 0; j < 10; j++) {
        	int index = 30 + j * 2;
            int value = stageData[index];
            if (value <= 0) {
                break;
            }
            linkA[linkTotal] = value;
            linkB[linkTotal++] = stageData[index + 1];
        }

        linkFlag = false;
        switch (raceType) {
        default:
            break;

        case 1:
            linkFlag = false;
            break;

        case 6:
            return;
        }
    }

    static void clearWorld() {
        // Resets cars, general state and slots before the track is rebuilt. The raw buffers
        // allocated at the end must exist before the raw links, nodes and points are filled in.
        CarFactory.clearAll();
        GameState.reset();
        SaveManager.initSlots();
        while (nodeCount > 0) {
            trackNodes[--nodeCount] = null;
        }
        trackNodes = null;
        // Twenty slots of seven fields, each starting at Integer.MIN_VALUE.
        slotTable = new int[20][7];
        for (int i = 0; i < slotTable.length; i++) {
            for (int j = 0; j < slotTable[i].length; j++) {
                slotTable[i][j] = 0x80000000;
            }

        }

        slotCount = 0;
        slotCursor = 0;
        SaveManager.initSlots();
        while (segmentCount > 0) {
            segments[--segmentCount] = null;
        }
        activeSegment = 0;
        GameState.clearTargets();
        // Buffers for 1024 raw links, 512 raw nodes and 200 path points. buildLinks converts them
        // and sets them to null.
        rawLinks = new int[1024][];
        rawNodes = new int[512][];
        pathPoints = new int[200][];
    }

    static void buildLinks() {
		// For each raw link with a non-zero column 4, it searches cyclically, starting with the
		// link itself, for the first raw link whose column 1 equals that value. It then records a
		// segment from this link's position to that one's, with column 7 as its value.
		for (int i = 0; i < rawLinkCount; i++) {
			int values[] = rawLinks[i];
			if (values[4] != 0) {
				for (int j = 0; j < rawLinkCount; j++) {
					int target = (i + j) % rawLinkCount;
					int nextValues[] = rawLinks[target];
					if (values[4] == nextValues[1]) {
						int centerX = values[2] << 12;
						int centerY = values[3] << 12;
						int nextCenterX = nextValues[2] << 12;
						int nextCenterY = nextValues[3] << 12;
						int value = values[7];
						// At most 1023 segments are kept, and further matches are skipped.
						if (segmentCount < 1023) {
							segments[segmentCount++] = (new int[] { centerX, centerY, nextCenterX, nextCenterY, value });
						}
						break;
					}
				}
			}
		}

		while (rawLinkCount > 0) {
			rawLinks[--rawLinkCount] = null;
		}
		rawLinks = null;
		// Raw nodes are taken in pairs (i and i + 1), and each pair becomes one track node of 26
		// ints. Node n therefore comes from raw entries 2n and 2n + 1, and rawNodeCount is
		// expected to be even.
		for (int i = 0; i < rawNodeCount; i += 2) {
			int values[] = rawNodes[i];
			int nextValues[] = rawNodes[i + 1];
			int linkValues[] = new int[26];
			linkValues[0] = values[1];
			linkValues[1] = nextValues[1];
			linkValues[2] = values[2] << 12;
			linkValues[3] = values[3] << 12;
			linkValues[4] = nextValues[2] << 12;
			linkValues[5] = nextValues[3] << 12;
			// The midpoint is averaged before the shift, so odd sums truncate. Positions 3 and 6
			// give 4 << 12 = 16384, while fields 12 and 13 average the shifted copies and give
			// 18432.
			linkValues[6] = (values[2] + nextValues[2]) / 2 << 12;
			linkValues[7] = (values[3] + nextValues[3]) / 2 << 12;
			linkValues[8] = linkValues[2];
			linkValues[9] = linkValues[3];
			linkValues[10] = linkValues[4];
			linkValues[11] = linkValues[5];
			linkValues[25] = -1;
			// Only the second pair of assignments survives. linkVector and linkAngle end up
			// pointing from the pair's second node back to its first.
			linkVector = Trig.newVec(linkValues[4] - linkValues[2], linkValues[5] - linkValues[3]);
			linkAngle = Trig.vecAngle(linkVector);
			linkVector = Trig.newVec(linkValues[2] - linkValues[4], linkValues[3] - linkValues[5]);
			linkAngle = Trig.vecAngle(linkVector);
			linkValues[12] = (linkValues[8] + linkValues[10]) / 2;
			linkValues[13] = (linkValues[9] + linkValues[11]) / 2;
			// The width pair in fields 22 and 23 comes from the segment named in column 10 of the
			// first node, else of the second. Without either, it comes from columns 11 and 12 of
			// the first node.
			if (values[10] > 0) {
				int segment[] = GameState.getSegment(values[10]);
				linkValues[22] = segment[1];
				linkValues[23] = segment[2] / 2;
			} else if (nextValues[10] > 0) {
				int segment[] = GameState.getSegment(nextValues[10]);
				linkValues[22] = segment[1];
				linkValues[23] = segment[2] / 2;
			} else {
				linkValues[22] = values[11];
				linkValues[23] = values[12];
			}
			// A non-zero offsets[14] marks only the pair containing that node id as the start.
			// Otherwise field 14 is the OR of both nodes' column 5.
			if (offsets != null && offsets[14] != 0) {
				linkValues[14] = offsets[14] == values[1] || offsets[14] == nextValues[1] ? 1 : 0;
			} else {
				linkValues[14] = values[5] | nextValues[5];
			}
			// A start node registers both of its endpoints as slots.
			if (linkValues[14] == 1) {
				SaveManager.addSlot(linkValues[2], linkValues[3]);
				SaveManager.addSlot(linkValues[4], linkValues[5]);
			}
			// The first node in the pair that SaveManager reports as stopped supplies the branch
			// type in field 15 and up to three successor ids.
			int branchNode[] = null;
			if (SaveManager.isStopped(values)) {
				branchNode = values;
			} else if (SaveManager.isStopped(nextValues)) {
				branchNode = nextValues;
			}
			if (branchNode != null) {
				linkValues[15] = branchNode[6];
				for (int k = 0; k < 3; k++) {
					linkValues[16 + k] = -1;
					int target = branchNode[7 + k];
					if (target > 0) {
						int matchIndex = -1;
						// The search starts at l = 2 so the node's own pair (i and i + 1) never
						// matches. When nothing matches, matchIndex stays -1, and -1 >> 1 is still
						// -1, so the successor is stored as none.
						for (int l = 2; l < rawNodeCount; l++) {
							// A raw index is turned into a node index by shifting right by one,
							// because each node uses two raw entries. Raw entry 6 gives node 3.
							int rawIndex = (i + l) % rawNodeCount;
							if (target != rawNodes[rawIndex][1]) {
								continue;
							}
							matchIndex = rawIndex;
							break;
						}

						linkValues[16 + k] = matchIndex >> 1;
					} else if (k == 0) {
						// A missing first successor defaults to the next node, wrapping at the
						// end. With rawNodeCount 10 and i at 8 it is (10 % 10) >> 1 = 0.
						linkValues[16 + k] = (i + 2) % rawNodeCount >> 1;
					}
				}

				// Type 3 rotates the successors from [a, b, c] to [c, a, b].
				if (linkValues[15] == 3) {
					int old = linkValues[16];
					linkValues[16] = linkValues[18];
					linkValues[18] = linkValues[17];
					linkValues[17] = old;
				}
			} else {
				// A node with no branch has one successor, the next node wrapping around, and no
				// others.
				linkValues[15] = 0;
				linkValues[16] = (i + 2) % rawNodeCount >> 1;
				linkValues[17] = -1;
				linkValues[18] = -1;
			}
			if (SaveManager.isPlaced(values)) {
				linkValues[24] = values[13];
			} else if (SaveManager.isPlaced(nextValues)) {
				linkValues[24] = nextValues[13];
			} else {
				linkValues[24] = -1;
			}
			// With stageData[13] positive, a value of 2 or more drops by 2 and 0 or 1 becomes -1,
			// so 3 becomes 1. Otherwise values of 2 or more become -1 and 0 and 1 stay.
			if (stageData[13] > 0) {
				if (linkValues[24] >= 0) {
					if (linkValues[24] >= 2) {
						linkValues[24] -= 2;
					} else {
						linkValues[24] = -1;
					}
				}
			} else if (linkValues[24] >= 2) {
				linkValues[24] = -1;
			}
			if (linkValues[14] == 0) {
				for (int j = 0; j < 3; j++) {
					int successor = linkValues[16 + j];
					if (successor == startNode) {
						prevNode = nodeCount;
						break;
					}
				}

			} else {
				startNode = nodeCount;
			}
			// trackNodes must already hold room for every node. nodeCount doubles as the index of
			// the node being added.
			trackNodes[nodeCount++] = linkValues;
		}

		// Counts the steps from the start node along successors from SaveManager until a negative
		// successor appears, the walk returns to the start, or 256 steps are reached.
		int count = 0;
		int linkIndex = startNode;
		do {
			int successor = SaveManager.getCarField(linkIndex, 0);
			if (successor < 0) {
				break;
			}
			linkIndex = successor;
			count++;
		} while (linkIndex >= 0 && linkIndex != startNode && count < 256);
		loopLength = count;
		// Fills predecessor fields 19 to 21, which are -1 when unused. A type 3 node copies its
		// second and third successors. Other nodes scan every other node backward from j - 1,
		// cyclically, for up to three that list j as a successor.
		for (int j = 0; j < nodeCount; j++) {
			count = 0;
			trackNodes[j][19] = -1;
			trackNodes[j][20] = -1;
			trackNodes[j][21] = -1;
			int nodeType = trackNodes[j][15];
			if (nodeType == 3) {
				trackNodes[j][19] = trackNodes[j][17];
				trackNodes[j][20] = trackNodes[j][18];
			} else {
				// With nodeCount 5 and j 0, k runs 4, 3, 2, 1 and checks nodes 4, 3, 2 and 1. Each
				// node's successor list is read only up to its first negative entry.
				for (int k = nodeCount - 1; k > 0 && count < 3; k--) {
					int nextLink = (j + k) % nodeCount;
					for (int l = 0; l < 3 && count < 3; l++) {
						if (trackNodes[nextLink][l + 16] < 0) {
							break;
						}
						if (trackNodes[nextLink][l + 16] == j) {
							trackNodes[j][count + 19] = nextLink;
							count++;
						}
					}

				}

			}
		}

		if (stageData != null && stageData[13] > 0) {
			SaveManager.initSlots();
		}
		if (nodeCount > 0) {
			// prevNode becomes the start node's first predecessor, or -1 when it has none.
			prevNode = trackNodes[startNode][19];
		}
		GameState.resetTrack(startNode, 0);
		while (rawNodeCount > 0) {
			rawNodes[--rawNodeCount] = null;
		}
		rawNodes = null;
		// Column 7 names the next point by its column 5 id. Linking sets the next point's column 6
		// to this point's id, this point's column 8 to the next point's index, and column 9 to the
		// direction between them.
		for (int i = 0; i < pathPointCount; i++) {
			if (pathPoints[i][7] != 0) {
				for (int j = 0; j < pathPointCount; j++) {
					if (pathPoints[i][7] != pathPoints[j][5]) {
						continue;
					}
					pathPoints[j][6] = pathPoints[i][5];
					pathPoints[i][8] = j;
					// The angle is normalized to 0 to 359 and then scaled to 32 steps. For
					// example, 100 degrees gives (100 << 5) / 360 = 3200 / 360 = 8.
					pathPoints[i][9] = GameState.computeAngle(pathPoints[i][1], pathPoints[i][2], pathPoints[j][1], pathPoints[j][2], false);
					while (pathPoints[i][9] >= 360) {
						pathPoints[i][9] -= 360;
					}
					while (pathPoints[i][9] < 0) {
						pathPoints[i][9] += 360;
					}
					pathPoints[i][9] = (pathPoints[i][9] << 5) / 360;
					// A final point takes its predecessor's direction. It keeps that direction
					// only if the predecessor comes later in the array, because the final point's
					// own pass through the else branch sets -1.
					if (pathPoints[j][7] == 0) {
						pathPoints[j][9] = pathPoints[i][9];
					}
					break;
				}

			} else {
				pathPoints[i][9] = -1;
			}
		}

		// Chains start at points whose column 6 is still 0. Walking column 8, they number the
		// steps 0, then angleTable.length - 1 counting down. With a table of 8 that gives 0, 7, 6,
		// and so on.
		for (int i = 0; i < pathPointCount; i++) {
			if (pathPoints[i][6] == 0) {
				int depth = 0;
				int lastIndex = i;
				boolean done = false;
				while (!done) {
					pathPoints[lastIndex][10] = depth;
					if (--depth < 0) {
						depth = CarFactory.angleTable.length - 1;
					}
					// The walk ends only at a column 8 of -1, so each chain must end that way.
					if ((lastIndex = pathPoints[lastIndex][8]) == -1) {
						done = true;
					}
				}

			}
		}

		while (pathPointCount > 0) {
			pathPoints[--pathPointCount] = null;
		}
		pathPoints = null;
		return;
    }

    /**
     * Resets race state, selects stageData for the race kind, and derives race type, credits,
     * times and goal. It then enters state 3 with the gameplay load list, starting at step 5.
     */
    public static void changeState(int kind, int levelId) {
        selectedLevel = levelId;
        raceKind = kind;
        // raceLevel is taken from the current trackIndex, not from levelId. levelId is only stored
        // in selectedLevel.
        int prevTarget = trackIndex;
        raceStarted = false;
        raceFinished = false;
        racePaused = false;
        raceAborted = false;
        raceTimer = 0;
        bonusShown = false;
        lapCount = 0;
        lapTime = 0;
        score = 0;
        combo = 0;
        bonusScore = 0;
        raceLevel = prevTarget;
        // Race kinds 2 to 7 take stageData from RaceTrack.loadTrack, and any other kind uses the
        // current track's entity row. Kinds 2 and 3 force field 12 to 4. Kind 5 forces field 12
        // to 2 and race type 0, and kind 7 forces race type 16.
        if (raceKind == 3 || raceKind == 2) {
            RaceTrack.loadTrack(raceLevel);
            stageData[12] = 4;
        } else if (raceKind == 5) {
            RaceTrack.loadTrack(raceLevel);
            stageData[12] = 2;
            stageData[11] = 0;
        } else if (raceKind == 6 || raceKind == 4) {
            RaceTrack.loadTrack(raceLevel);
        } else if (raceKind == 7) {
            RaceTrack.loadTrack(raceLevel);
            stageData[11] = 16;
        } else {
            stageData = entities[raceLevel];
        }
        // trackMode 0 takes the race type from column 11. Any other mode forces type 0, overriding
        // the values set for kinds 5 and 7.
        if (trackMode == 0) {
            raceType = stageData[11];
        } else {
            raceType = 0;
        }
        // Race type 1 sets the credit to the entity count plus one if any of columns 4 to 8 is
        // non-negative, and to 0 otherwise. Mode 1 uses the career level count, and the rest use
        // column 12.
        if (raceType == 1) {
            RaceTrack.setCredit(0);
            for (int k = 0; k < 5; k++) {
                if (stageData[k + 4] >= 0) {
                    RaceTrack.setCredit(GameState.getEntityCount() + 1);
                }
            }

        } else if (trackMode == 1) {
            RaceTrack.setCredit(GameState.getLevelCount(careerLevel));
        } else {
            RaceTrack.setCredit(stageData[12]);
        }
        // Stage times are whole units multiplied by 1000. A column 22 value of 90 gives 90000.
        raceTimeLimit = stageData[22] * 1000;
        RaceTrack.setStartValue(0, stageData[19] * 1000);
        RaceTrack.setStartValue(1, stageData[20] * 1000);
        RaceTrack.setStartValue(2, stageData[21] * 1000);
        RaceTrack.setThreshold(0, stageData[19] * 1000);
        RaceTrack.setThreshold(1, stageData[20] * 1000);
        RaceTrack.setThreshold(2, stageData[21] * 1000);
        RaceTrack.setTimeLimit(0, stageData[19] * 1000);
        RaceTrack.setTimeLimit(1, stageData[20] * 1000);
        RaceTrack.setTimeLimit(2, stageData[21] * 1000);
        RaceTrack.setLimitAt(0, stageData[19] * 1000);
        RaceTrack.setLimitAt(1, stageData[20] * 1000);
        RaceTrack.setLimitAt(2, stageData[21] * 1000);
        RaceTrack.setLapValue(0, stageData[19] * 1000);
        RaceTrack.setLapValue(1, stageData[20] * 1000);
        RaceTrack.setLapValue(2, stageData[21] * 1000);
        RaceTrack.setLapCount(0, stageData[19] * 1000);
        RaceTrack.setLapCount(1, stageData[20] * 1000);
        // Slot 2 of the lap counts is set to -1, while slots 0 and 1 take the column 19 and 20
        // times.
        RaceTrack.setLapCount(2, -1);
        // All four goal fields come from column 23 and are converted the same way.
        goalFirst = convertValue(stageData[23]);
        goalSecond = convertValue(stageData[23]);
        goalThird = convertValue(stageData[23]);
        timeLimit = convertValue(stageData[22] * 1000);
        goalTotal = convertValue(stageData[23]);
        RaceTrack.setScoreAt(0, stageData[19]);
        RaceTrack.setScoreAt(1, stageData[20]);
        RaceTrack.setScoreAt(2, stageData[21]);
        timeLeft = timeLimit;
        timeElapsed = 0;
        RacerCar.initSlots(stageData);
        // Only race type 5 sets the countdown here, to 60000. Other types keep any earlier
        // countdown value.
        if (raceType == 5) {
            countdown = 60000;
        }
        targetScore = 0;
        // Goal targets always read the current track's entity row, even for kinds 2 to 7, whose
        // stageData comes from RaceTrack.
        int entity[] = entities[trackIndex];
        int stageIndex = RaceTrack.findStageIndex(trackIndex);
        switch (raceType) {
        case 0:
        case 1:
        case 10:
            goalType = 0;
            // A saved score of 0 falls back to entity column 24. Tracks 33 and 16 in mode 1 use
            // that column times 1000 instead.
            if ((targetScore = savedScores[trackIndex][0]) == 0) {
                targetScore = entity[24];
            }
            if (trackMode == 1 && (trackIndex == 33 || trackIndex == 16)) {
                targetScore = entity[24] * 1000;
            }
            break;

        case 17:
            // Type 17 sets goalType 5 only for stage indexes 0 to 3. Other stages keep the
            // previous goalType, and targetScore stays 0.
            switch (stageIndex) {
            default:
                break;

            case 0:
            case 1:
            case 2:
            case 3:
                goalType = 5;
                targetScore = entity[19];
                break;
            }
            break;

        case 16:
            goalType = 0;
            break;

        case 11:
        case 12:
        case 13:
        case 14:
            goalType = 1;
            // Types 11 to 14 use goal type 1, or type 4 with entity column 19 times 1000 for stage
            // indexes 0 to 3.
            switch (stageIndex) {
            default:
                break;

            case 0:
            case 1:
            case 2:
            case 3:
                goalType = 4;
                targetScore = entity[19] * 1000;
                break;
            }
            break;

        default:
            goalType = 1;
            if ((targetScore = savedScores[trackIndex][0]) == 0) {
                targetScore = entity[24];
            }
            break;
        }
        layerAIndex = stageData[1];
        // The layer A pack is offset from 18 by column 0, so column 0 at 2 gives pack 20.
        layerAPack = 18 + stageData[0];
        // A negative column 25 makes the later load steps use layer A alone. A non-negative value
        // loads layer B from that slot.
        currentSlot = stageData[25];
        layerCIndex = stageData[26];
        layerBPack = 22;
        layerCPack = 23;
        // Starts the race step list at code 5 and enters state 3. runStep then drives the load one
        // step per call.
        nextLoadStep = 5;
        loadSteps = raceSteps;
        setState(3, false);
    }

    static int getResource(int resource) {
        // Returns -1 for an id outside 0 to 3.
        int value = -1;
        switch (resource) {
            case 0:
                value = resourceA;
                break;

            case 1:
                value = resourceB;
                break;

            case 2:
                value = resourceC;
                break;

            case 3:
                value = resourceD;
                break;
        }
        return value;
    }

    static void setResource(int resource, int value) {
        switch (resource) {
            case 0:
                // Only resource 0 is capped, at 999999, so 1200000 is stored as 999999. Every call
                // ends with a save, even when the id matches no case.
                resourceA = value > 999999 ? convertValue(999999) : convertValue(value);
                break;

            case 1:
                resourceB = convertValue(value);
                break;

            case 2:
                resourceC = convertValue(value);
                break;

            case 3:
                resourceD = convertValue(value);
                break;
        }
        SaveManager.saveArrays();
    }

    static void addResource(int resource, int amount) {
        switch (resource) {
            case 0:
                // The cap applies to the sum, so 999000 plus 5000 stores 999999. The other
                // resources add without a cap.
                resourceA = resourceA + amount > 999999 ? convertValue(999999) : convertValue(resourceA + amount);
                break;

            case 1:
                resourceB = convertValue(resourceB + amount);
                break;

            case 2:
                resourceC = convertValue(resourceC + amount);
                break;

            case 3:
                resourceD = convertValue(resourceD + amount);
                break;
        }
        SaveManager.saveArrays();
    }

    static boolean spendResource(int resource, int cost) {
        boolean canAfford = false;
        // For resource 0, a shortfall opens a dialog showing the amount missing. A balance of 300
        // against a cost of 500 shows 200.
        if (resource == 0) {
            int balance = getResource(0);
            canAfford = balance >= cost;
            if (!canAfford) {
                textArgs[0] = GameCanvas.formatNumber(cost - balance, language);
                String msg = GameCanvas.formatText(getText(2161), textArgs);
                showDialog(0, msg, 0, getText(2160));
            }
        } else {
            // Resources other than 0 are refused quietly, without a dialog.
            canAfford = getResource(1) >= cost;
        }
        if (!canAfford) {
            return false;
        }
        // Deduction and saving happen only after the check passes. A refused spend changes nothing
        // and returns false.
        switch (resource) {
            case 0:
                resourceA = convertValue(resourceA - cost);
                break;

            case 1:
                resourceB = convertValue(resourceB - cost);
                break;

            case 2:
                resourceC = convertValue(resourceC - cost);
                break;

            case 3:
                resourceD = convertValue(resourceD - cost);
                break;
        }
        SaveManager.saveArrays();
        return true;
    }

    /**
     * Keeps only the low 16 bits, so 40000 is stored as -25536. Fields without a branch here are
     * ignored.
     */
    static void setTableValue(int target, int field, int raw) {
        short value = (short) raw;
        if (field == 0) {
            tableA[target] = value;
        } else if (field == 1) {
            tableB[target] = value;
        } else if (field == 2) {
            tableC[target] = value;
        } else if (field == 4) {
            tableE[target] = value;
        } else if (field == 3) {
            tableD[target] = value;
        } else if (field == 5) {
            tableF[target] = value;
        } else if (field == 6) {
            tableG[target] = value;
        } else if (field == 7) {
            tableH[target] = value;
        } else if (field == 8) {
            tableI[target] = value;
        } else if (field == 9) {
            tableJ[target] = value;
        } else if (field == 10) {
            tableK[target] = value;
        } else if (field == 11) {
            tableL[target] = value;
        } else if (field == 12) {
            tableM[target] = value;
        } else if (field == 13) {
            tableN[target] = value;
        } else if (field == 14) {
            tableO[target] = value;
        } else if (field == 15) {
            tableP[target] = value;
        } else if (field == 16) {
            tableQ[target] = value;
        }
    }

    /**
     * Adds with 16-bit wraparound: 32767 + 1 gives -32768. Field 0 is ignored.
     */
    static void addTableValue(int target, int field, int amount) {
        // The amount is also cut to 16 bits before adding, so 65537 adds 1.
        short value = (short) amount;
        if (field == 1) {
            tableB[target] = (short) (tableB[target] + value);
        } else if (field == 2) {
            tableC[target] = (short) (tableC[target] + value);
        } else if (field == 4) {
            tableE[target] = (short) (tableE[target] + value);
        } else if (field == 3) {
            tableD[target] = (short) (tableD[target] + value);
        } else if (field == 5) {
            tableF[target] = (short) (tableF[target] + value);
        } else if (field == 6) {
            tableG[target] = (short) (tableG[target] + value);
        } else if (field == 7) {
            tableH[target] = (short) (tableH[target] + value);
        } else if (field == 8) {
            tableI[target] = (short) (tableI[target] + value);
        } else if (field == 9) {
            tableJ[target] = (short) (tableJ[target] + value);
        } else if (field == 10) {
            tableK[target] = (short) (tableK[target] + value);
        } else if (field == 11) {
            tableL[target] = (short) (tableL[target] + value);
        } else if (field == 12) {
            tableM[target] = (short) (tableM[target] + value);
        } else if (field == 13) {
            tableN[target] = (short) (tableN[target] + value);
        } else if (field == 14) {
            tableO[target] = (short) (tableO[target] + value);
        } else if (field == 15) {
            tableP[target] = (short) (tableP[target] + value);
        } else if (field == 16) {
            tableQ[target] = (short) (tableQ[target] + value);
        }
    }

    /**
     * Returns -1 for an unknown field.
     */
    static int getTableValue(int target, int field) {
        // Stored values come back sign-extended, so a field set from 40000 reads as -25536, not
        // 40000.
        short value = -1;
        if (field == 0) {
            value = tableA[target];
        } else if (field == 1) {
            value = tableB[target];
        } else if (field == 2) {
            value = tableC[target];
        } else if (field == 4) {
            value = tableE[target];
        } else if (field == 3) {
            value = tableD[target];
        } else if (field == 5) {
            value = tableF[target];
        } else if (field == 6) {
            value = tableG[target];
        } else if (field == 7) {
            value = tableH[target];
        } else if (field == 8) {
            value = tableI[target];
        } else if (field == 9) {
            value = tableJ[target];
        } else if (field == 10) {
            value = tableK[target];
        } else if (field == 11) {
            value = tableL[target];
        } else if (field == 12) {
            value = tableM[target];
        } else if (field == 13) {
            value = tableN[target];
        } else if (field == 14) {
            value = tableO[target];
        } else if (field == 15) {
            value = tableP[target];
        } else if (field == 16) {
            value = tableQ[target];
        }
        return value;
    }
}
