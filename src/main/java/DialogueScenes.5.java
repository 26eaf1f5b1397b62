public final class DialogueScenes extends GameEngine {

    // Advances the running script by one step; command steps chain straight into the next step.
    public static void runScript(boolean silent) {
        boolean advance = false;
        // Nothing runs when no script is active or scriptStep is below -1; -1 is the "before first
        // step" position that the increment below turns into 0.
        if ((currentScript < 0) || (scriptStep < -1)) {
            return;
        }
        scriptStep += 1;
        // Running past the last step ends the script; an empty script (zero steps) ends on its
        // first call, since scriptStep goes from -1 to 0.
        if (scriptStep >= scriptSteps[currentScript].length) {
            scriptCue14 = false;
            scriptCue15 = false;
            scriptCue16 = false;
            scriptCue22 = false;
            scriptCue21 = false;
            scriptCue24 = false;
            scriptLock = false;
            switch (scriptEndActions[currentScript]) {
                case 1:
                    // The view stays open only when script 1 ends; scriptStep here equals the step
                    // count, so the second test is false only for a four-step script.
                    if ((currentScript != 1) && (scriptStep != 4)) {
                        closeView(3);
                    }
                    break;
                case 4:
                    if (!keepView) {
                        closeView(3);
                    }
                    break;
                case 6:
                    closeView(3);
                    showScreen(19);
                    if (chapter > 1) {
                        showScreen(27);
                    }
                    break;
                default:
                    break;
            }
            // Marks the finished script as state 2 in both the per-script table and the shared
            // scriptState before currentScript is cleared, because the index is needed for the
            // write.
            scriptStates[currentScript] = (scriptState = 2);
            currentScript = -1;
            scriptStep = -1;
            activeScene = -1;
            setLayerVisible(11, false);
            setLayerVisible(8, false);
            setLayerVisible(9, false);
            setLayerVisible(10, false);
            if (replayMode) {
                replayRunning = false;
            }
            if (stageId != 5) {
                if ((stageId != 26) && (currentCharacter != 1)) {
                    releaseSoundClip(13);
                }
                releaseSoundClip(14);
            }
        } else if (scriptSteps[currentScript][scriptStep][0] == 1) {
            if (!silent) {
                messageAlign = ((byte) scriptSteps[currentScript][scriptStep][6]);
                messageStyle = ((byte) scriptSteps[currentScript][scriptStep][7]);
                // A speaker of -1 hides the bubble layer instead of indexing speakerPositions.
                if ((speakerIndex = scriptSteps[currentScript][scriptStep][2]) != -1) {
                    offsetSpriteRect(speakerPositions[speakerIndex][0], speakerPositions[speakerIndex][1]);
                    positionSpeechBubble();
                    setLayerVisible(11, true);
                } else {
                    setLayerVisible(11, false);
                }
                String text = getText(4096 + scriptSteps[currentScript][scriptStep][1]);
                int i = ScreenLayout.scale(scriptSteps[currentScript][scriptStep][3]);
                int j = ScreenLayout.scale(scriptSteps[currentScript][scriptStep][4]);
                int k = scriptSteps[currentScript][scriptStep][5];
                showMessage(5, text, -1, null, new int[]{i, j, k});
            }
            scriptStates[currentScript] = (scriptState = 1);
        } else if (scriptSteps[currentScript][scriptStep][0] == 2) {
            // A wait step with flag 1 is skipped straight away when every character is idle;
            // otherwise the speaker bubble is shown and the script pauses here.
            if ((scriptSteps[currentScript][scriptStep][2] != 1) || (!allCharactersIdle())) {
                int i2 = scriptSteps[currentScript][scriptStep][1];
                offsetSpriteRect(speakerPositions[i2][0], speakerPositions[i2][1]);
                positionSpeechBubble();
                setLayerVisible(11, true);
                advance = false;
                scriptStates[currentScript] = (scriptState = 1);
            } else {
                scriptStates[currentScript] = (scriptState = 1);
                advance = true;
            }
        } else if (scriptSteps[currentScript][scriptStep][0] == 3) {
            int j = scriptSteps[currentScript][scriptStep][1];
            // Every command step first clears input lock, all cue flags and these form items, so a
            // cue set below stays set only until the next command step or script end.
            inputLock = false;
            scriptCue14 = false;
            scriptCue15 = false;
            scriptCue16 = false;
            scriptCue22 = false;
            scriptCue21 = false;
            scriptCue24 = false;
            setItemVisible(23, 10, false);
            setItemVisible(23, 11, false);
            setItemVisible(23, 12, false);
            setItemVisible(23, 13, false);
            setItemVisible(23, 15, false);
            // onScriptCommand runs before the built-in handling below, so it sees the cues already
            // cleared and the scene not yet changed.
            onScriptCommand(j);
            switch (j) {
                case 0:
                    selectLevel(1);
                    break;
                case 1:
                    setLayerVisible(8, false);
                    setLayerVisible(9, false);
                    setLayerVisible(10, false);
                    startMusic();
                    transitionMode = 55;
                    clearActiveStates(false);
                    startLevel(5, currentMapId);
                    break;
                case 2:
                    stopMusic();
                    transitionMode = 5;
                    clearActiveStates(false);
                    startLevel(6, currentMapId);
                    break;
                case 3:
                    setTableValue(characters[currentCharacter][0], 16, 0);
                    setTableValue(characters[currentCharacter][0], 0, 1);
                    currentMapId = characters[currentCharacter][0];
                    refreshLevelView(currentCharacter);
                    setTableValue(2, 0, 0);
                    break;
                case 4: {
                    activeScene = 0;
                    setLayerVisible(9, false);
                    setLayerVisible(10, false);
                    setLayerVisible(30, false);
                    // -16777216 is opaque black in ARGB; the fill covers a fixed 320 by 240 area.
                    FileUtil.graphics.setColor(-16777216);
                    FileUtil.fillRect(FileUtil.graphics, 0, 0, 320, 240, true);
                    loadImages(17, 65535);
                    resetView(false);
                    loadImage(68, 1, 1, 24);
                    TileRenderer.setTileSize(32, 32);
                    SpriteLayer layer = getSpriteLayer(68);
                    useResource("/25");
                    TileRenderer.loadLayer(0, FileUtil.entry(1), FileUtil.entry(2), FileUtil.entry(3), layer, -1);
                    // Buffer size is width times height shifted right by 9, so a 64 by 64 layer
                    // gets 4096 >> 9 = 8 bytes; the same formula is repeated in the other two
                    // scene cases.
                    byte[] data = new byte[TileRenderer.layers[0][5] * TileRenderer.layers[0][6] >> 9];
                    TileRenderer.resetBuffers();
                    TileRenderer.setLayerData(0, data);
                    FileUtil.close();
                    // The resource stream is closed and the reference dropped right after the
                    // layer data is read, so later loads reopen it.
                    currentResource = null;
                    setLayerVisible(8, true);
                    // Music keeps playing when script 0 opens this scene.
                    if ((currentScript != 0) && (isMusicPlaying())) {
                        stopMusic();
                    }
                    break;
                }
                case 5: {
                    activeScene = 1;
                    setLayerVisible(8, false);
                    setLayerVisible(10, false);
                    loadImage(68, 1, 1, 24);
                    TileRenderer.setTileSize(32, 32);
                    SpriteLayer layer = getSpriteLayer(68);
                    if (resources[66] != null) {
                        resources[66].release();
                        resources[66] = null;
                    }
                    useResource("/25");
                    TileRenderer.loadLayer(0, FileUtil.entry(5), FileUtil.entry(6), FileUtil.entry(7), layer, -1);
                    byte[] data = new byte[TileRenderer.layers[0][5] * TileRenderer.layers[0][6] >> 9];
                    TileRenderer.resetBuffers();
                    TileRenderer.setLayerData(0, data);
                    FileUtil.close();
                    currentResource = null;
                    setLayerVisible(9, true);
                    if (isMusicPlaying()) {
                        stopMusic();
                    }
                    break;
                }
                case 6: {
                    activeScene = 0;
                    setLayerVisible(8, false);
                    setLayerVisible(9, false);
                    loadImage(21, 65535, 1, 24);
                    loadImage(29, 65535, 1, 24);
                    loadImage(68, 1, 1, 24);
                    TileRenderer.setTileSize(32, 32);
                    SpriteLayer layer = getSpriteLayer(68);
                    if (resources[66] != null) {
                        resources[66].release();
                        resources[66] = null;
                    }
                    useResource("/25");
                    TileRenderer.loadLayer(0, FileUtil.entry(9), FileUtil.entry(10), FileUtil.entry(11), layer, 0);
                    byte[] data = new byte[TileRenderer.layers[0][5] * TileRenderer.layers[0][6] >> 9];
                    TileRenderer.resetBuffers();
                    TileRenderer.setLayerData(0, data);
                    FileUtil.close();
                    currentResource = null;
                    setLayerVisible(10, true);
                    if (isMusicPlaying()) {
                        stopMusic();
                    }
                    break;
                }
                case 7:
                    activeScene = -1;
                    setLayerVisible(8, false);
                    setLayerVisible(9, false);
                    setLayerVisible(10, false);
                    break;
                case 8:
                    setOption(1, 8, false);
                    break;
                case 9:
                    setOption(1, 8, true);
                    break;
                case 10:
                    openMenu(2004);
                    break;
                case 11:
                    openMenu(2007);
                    break;
                case 12:
                    resetBattle(false, 0, true);
                    changeState(20);
                    break;
                case 13:
                    showStatus();
                    break;
                case 14:
                    if (!cuesDisabled) {
                        scriptCue14 = true;
                    }
                    break;
                case 15:
                    if (!cuesDisabled) {
                        scriptCue15 = true;
                    }
                    break;
                case 16:
                    if (!cuesDisabled) {
                        scriptCue16 = true;
                    }
                    break;
                case 18:
                    autoSave();
                    break;
                case 19:
                    refreshParty();
                    refreshInventory();
                    break;
                default:
                    break;
                // Command 20 rebuilds the party from characters whose column 4 equals 1; more than
                // three such characters would overflow the three-slot array, and with fewer the
                // unused slots pass 0.
                case 20: {
                    // collect the ids of the characters flagged as party members
                    int[] party = new int[3];
                    int n = 0;
                    for (int m = 0; m < characters.length; m++) {
                        int k = characters[m][0];
                        if (1 == characters[m][4]) {
                            party[(n++)] = k;
                            setTableValue(k, 0, 1);
                        }
                    }
                    setParty((byte) party[0], (byte) party[1], (byte) party[2]);
                    break;
                }
                case 21:
                    if (!cuesDisabled) {
                        scriptCue21 = true;
                    }
                    break;
                case 22:
                    if (!cuesDisabled) {
                        scriptCue22 = true;
                    }
                    break;
                case 23:
                    if (!cuesDisabled) {}
                    break;
                case 24:
                    if (!cuesDisabled) {
                        scriptCue24 = true;
                    }
                    break;
            }
            setLayerVisible(11, false);
            // Command steps always set advance, so the script moves on without waiting for input.
            scriptStates[currentScript] = (scriptState = 1);
            advance = true;
        }
        if (advance) {
            // Recursion depth grows with each consecutive wait or command step, since each one
            // calls back in before saveFlags runs; a long chain of command steps nests that many
            // calls.
            runScript(silent);
        }
        // Runs on every call, including the early-ended path and each nested call of a chain.
        saveFlags();
    }

    // First pass counts the steps of each script, second pass copies them into the step tables.
    private static void loadScripts(int[][] entries) {
        currentScript = -1;
        scriptStep = -1;
        scriptState = -1;
        int i = 0;
        // At most 50 scripts can be counted; a 51st footer overflows this array.
        int[] stepCounts = new int[50];
        int j = 0;
        for (int k = 0; k < entries.length; k++) {
            if (entries[k][0] == 0) {
                j = 0;
            } else if (entries[k][0] == 4) {
                // The step count is stored at the footer, and the counter resets at each header.
                stepCounts[(i++)] = j;
            } else if ((entries[k][0] == 1) || (entries[k][0] == 2) || (entries[k][0] == 3)) {
                j++;
            }
        }
        scriptTriggers = new int[i];
        scriptMaps = new int[i];
        scriptRepeats = new boolean[i];
        scriptStartActions = new byte[i];
        scriptEndActions = new byte[i];
        scriptSteps = new int[i][][];
        for (int k = 0; k < i; k++) {
            scriptSteps[k] = new int[stepCounts[k]][9];
        }
        int m = 0;
        j = 0;
        // The second pass stops once all counted scripts are filled, ignoring trailing entries.
        for (int k = 0; (k < entries.length) && (m < i); k++) {
            if (entries[k][0] == 0) {
                scriptTriggers[m] = entries[k][2];
                scriptMaps[m] = entries[k][1];
                j = 0;
                scriptRepeats[m] = (entries[k][3] == 1);
                scriptStartActions[m] = ((byte) entries[k][9]);
            } else if (entries[k][0] == 4) {
                scriptEndActions[m] = ((byte) entries[k][9]);
                m++;
            } else if (entries[k][0] == 1) {
                scriptSteps[m][j][0] = entries[k][0];
                scriptSteps[m][j][1] = entries[k][1];
                scriptSteps[m][j][2] = entries[k][3];
                scriptSteps[m][j][3] = entries[k][4];
                scriptSteps[m][j][4] = entries[k][5];
                scriptSteps[m][j][5] = entries[k][6];
                scriptSteps[m][j][6] = entries[k][7];
                scriptSteps[m][j][7] = entries[k][8];
                j++;
            } else if (entries[k][0] == 2) {
                scriptSteps[m][j][0] = entries[k][0];
                // Wait steps swap columns so the speaker index lands in step column 1 and the idle
                // flag in column 2, matching what runScript reads.
                scriptSteps[m][j][1] = entries[k][3];
                scriptSteps[m][j][2] = entries[k][1];
                // Unused position and style columns get -1 and 0; column 8 of each nine-column
                // step is never written.
                scriptSteps[m][j][3] = -1;
                scriptSteps[m][j][4] = -1;
                scriptSteps[m][j][5] = -1;
                scriptSteps[m][j][6] = 0;
                scriptSteps[m][j][7] = 0;
                j++;
            } else if (entries[k][0] == 3) {
                scriptSteps[m][j][0] = entries[k][0];
                scriptSteps[m][j][1] = entries[k][3];
                scriptSteps[m][j][2] = entries[k][2];
                scriptSteps[m][j][3] = -1;
                scriptSteps[m][j][4] = -1;
                scriptSteps[m][j][5] = -1;
                scriptSteps[m][j][6] = 0;
                scriptSteps[m][j][7] = 0;
                j++;
            }
        }
    }

    static void drawLabels() {
        int i;
        // Both branches set the same selection from the cursor: item 3 is selected only when the
        // cursor is 0.
        if (soundEnabled) {
            setItemFrame(30, 3, 7, 7);
            setItemFrame(30, 3, 9, 39);
            setItemText(30, 3, getText(2129));
            i = optionsCursor == 0 ? 0 : 1;
            if (i == 0) {
                setItemSelected(30, 3, true);
            } else {
                setItemSelected(30, 3, false);
            }
        } else {
            setItemFrame(30, 3, 7, 48);
            setItemFrame(30, 3, 9, 49);
            setItemText(30, 3, getText(2130));
            i = optionsCursor == 0 ? 0 : 1;
            if (i == 0) {
                setItemSelected(30, 3, true);
            } else {
                setItemSelected(30, 3, false);
            }
        }
        if (vibrationEnabled) {
            setItemFrame(30, 9, 7, 7);
            setItemFrame(30, 9, 9, 39);
            setItemText(30, 9, getText(2129));
        } else {
            setItemFrame(30, 9, 7, 48);
            setItemFrame(30, 9, 9, 49);
            setItemText(30, 9, getText(2130));
        }
    }

    /**
     * Event 0 loads the form and sounds, 2 updates it each frame, 5 handles a tapped item, 3
     * unloads the form.
     */
    public static void handleEvent2(int event, int item) {
        if (event == 0) {
            FileUtil.open("/9");
            loadSoundClip(40, 6);
            FileUtil.close();
            clearInput();
            loadForm(39);
            slotsChanged = false;
            drawSlots();
        }
        if (event == 2) {
            updateForm(activeForm);
            // Screen 32 is shown only once per change to the slots, after panels close and the
            // form is ready.
            if ((slotsChanged) && (!hasAnyPanel()) && (isFormReady())) {
                if (!isMusicPlaying()) {
                    startMusic();
                }
                showScreen(32);
                slotsChanged = false;
            }
        }
        if (event == 5) {
            if ((claimFirstFlag()) && (!allCharactersIdle())) {
                setLayerVisible(1, true);
            }
            switch (item) {
                case 2:
                case 3:
                case 4:
                case 5:
                case 6:
                    // Items 2 to 6 map to slot indexes 0 to 4; an empty slot (state 0) shows a
                    // dialog instead of opening the menu.
                    item -= 2;
                    if (slotStates[item] == 0) {
                        if (slotStates[item] == 0) {
                            showDialog(0, getText(349), 1, getText(2156));
                        }
                    } else {
                        showScreen(24);
                        pendingSlot = -1;
                        selectedSlot = item;
                        openMenu(2047);
                        restoreSceneIfActive(15);
                    }
                    break;
                default:
            }
        }
        if (event == 3) {
            unloadForm(39);
        }
    }

    /**
     * Does nothing until form 39 is loaded; each slot drives items offset by its index from bases
     * 7, 12, 17, 27, 32, 37 and 57.
     */
    static void drawSlots() {
        if (forms[39] == null) {
            return;
        }
        for (int i = 0; i < slots.length; i++) {
            // k keeps the state read before a state-2 slot is re-encoded, so the state-3 check
            // below uses the old value.
            int k = slotStates[i];
            String progressText;
            if (k == 0) {
                setItemVisible(39, 7 + i, true);
                setSlotEnabled(i, false);
                setItemVisible(39, 32 + i, false);
                setItemLabel(39, 27 + i, getText(5122));
            } else if ((k == 2) && (!isTrial())) {
                slotStates[i] = encodeSlotState(1);
                slotsChanged = true;
                setItemVisible(39, 7 + i, false);
                setSlotEnabled(i, true);
                setItemVisible(39, 17 + i, true);
                setItemVisible(39, 12 + i, true);
                setItemVisible(39, 32 + i, true);
                int j = getSlotProgress(i);
                int m = sumEntryCost(i);
                progressText = getText(6);
                formatArgs[0] = FileUtil.formatNumber(j, numberFormat);
                progressText = formatText(progressText, formatArgs, '%');
                formatArgs[0] = FileUtil.formatNumber(m, numberFormat);
                progressText = formatText(progressText, formatArgs, '#');
                setItemLabel(39, 27 + i, progressText);
            } else {
                setItemVisible(39, 7 + i, false);
                setSlotEnabled(i, true);
                setItemVisible(39, 32 + i, true);
                int j = getSlotProgress(i);
                int m = sumEntryCost(i);
                progressText = getText(6);
                formatArgs[0] = FileUtil.formatNumber(j, numberFormat);
                progressText = formatText(progressText, formatArgs, '%');
                formatArgs[0] = FileUtil.formatNumber(m, numberFormat);
                progressText = formatText(progressText, formatArgs, '#');
                setItemLabel(39, 27 + i, progressText);
            }
            String label = getText(28);
            // Slot labels count from 1, so slot index 0 is shown as number 1.
            formatArgs[0] = FileUtil.formatNumber(i + 1, numberFormat);
            label = formatText(label, formatArgs, '#');
            setItemLabel(39, 57 + i, label);
            if (k == 3) {
                setItemVisible(39, 37 + i, true);
            }
            if (slotStates[0] == 3) {
                unlockAchievement(11);
            }
        }
    }
}
