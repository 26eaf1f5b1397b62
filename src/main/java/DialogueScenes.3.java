public final class DialogueScenes extends GameEngine {
    /**
     * This handles the car selection screen by delegate: 0 builds the list, 2 handles input and
     * labels each update, and 4 draws.
     */
    public static void onCarSetupScreen(int delegateIndex) {
        if (delegateIndex == 0) {
            GameEngine.carModel = new CarModel();
            ensureLayer(27);
            ensureLayer(28);
            GameEngine.resetStage();
            // The current entry is flagged before the title and slots are set up.
            setFlag(findIndexById(GameEngine.currentId), true);
            markFlagged(findIndexById(GameEngine.currentId));
            // The title string is chosen per stage, starting at index 296.
            GameEngine.setSceneTitle(true, 65, false, GameEngine.getString(296 + GameEngine.stageIndex));
            GameEngine.prevSlot = 0;
            GameEngine.slot = 0;
            GameEngine.fillArray(GameEngine.stageBounds, 28, 0);
            int player = GameEngine.stageBounds[2] - GameEngine.stageBounds[0];
            int bright = GameEngine.stageBounds[3] - GameEngine.stageBounds[1];
            GameEngine.carModel.clearState();
            GameEngine.carModel.setSpeed(1);
            GameEngine.carModel.setMode(1);
            GameEngine.carModel.setX(GameEngine.stageData[27][3][8]);
            GameEngine.carModel.setY(GameEngine.stageData[27][3][9]);
            // The visible count starts as the full string range and is then trimmed: with a range
            // of 10 to 15 and strings 13 and 14 equal to string 15, the loop stops at 12 and five
            // entries become three.
            int visible = GameEngine.stageRanges[GameEngine.stageIndex][2] - GameEngine.stageRanges[GameEngine.stageIndex][1];
            // trailing entries that repeat the last string are not shown
            for (int i = GameEngine.stageRanges[GameEngine.stageIndex][2] - 1;
            i >= GameEngine.stageRanges[GameEngine.stageIndex][1] &&
                    GameEngine.getString(GameEngine.stageRanges[GameEngine.stageIndex][2]).equals(GameEngine.getString(i));
            i--) {
                visible--;
            }
            GameEngine.carModel.setCount(visible);
            GameEngine.carModel.setWidth(player + 1);
            GameEngine.carModel.setHeight(bright + 1);
            GameEngine.carModel.setLeft(GameEngine.stageData[27][3][10] + player);
            GameEngine.carModel.setTop(bright);
            GameEngine.setActiveSlots(28);
            // Slot 0 of layer 28 already exists, so only visible - 1 extra slots are added. With
            // one visible entry the count is unchanged.
            GameEngine.setSlotCount(28, GameEngine.getSlotCount(28) + 1 * (visible - 1));
            // Slot 0 keeps its authored position. Every later slot starts from slot 0's position
            // and is shifted by the car model's offset for its index.
            for (int i = 0; i < visible; i++) {
                if (i != 0) {
                    GameEngine.setSlotFlag(28, 0, i);
                    short x = GameEngine.stageData[28][0][2];
                    short y = GameEngine.stageData[28][0][3];
                    GameEngine.setSlotState(28, i, 2, x + GameEngine.carModel.getOffsetX(i));
                    GameEngine.setSlotState(28, i, 3, y + GameEngine.carModel.getOffsetY(i));
                }
                int idx = i;
                String str = GameEngine.getString(GameEngine.stageRanges[GameEngine.stageIndex][1] + idx);
                // On stage 0 the first entry shows string 303 instead of the first string of the
                // stage range.
                if (GameEngine.stageIndex == 0 && idx == 0) {
                    str = GameEngine.getString(303);
                }
                GameEngine.setSlotText(28, idx, str);
            }
            GameEngine.carModel.setVisible(false);
            GameEngine.carModel.setActive(true);
            // The touch area is the position of element 3 of layer 27 plus its offset, with its
            // width and height.
            GameEngine.cameraRect[0] = GameEngine.stageData[27][3][2] + GameEngine.stageData[27][3][6];
            GameEngine.cameraRect[1] = GameEngine.stageData[27][3][3] + GameEngine.stageData[27][3][7];
            GameEngine.cameraRect[2] = GameEngine.stageData[27][3][8];
            GameEngine.cameraRect[3] = GameEngine.stageData[27][3][9];
            GameEngine.carModel.clearState();
        }
        if (delegateIndex == 2) {
            GameEngine.updateSlots(GameEngine.currentId);
            if (!GameEngine.isSlotLocked(6, 2)) {
                GameEngine.carModel.stopMove();
                // Drag and release are handled only inside the touch area.
                if (GameEngine.isInside(GameEngine.touchX, GameEngine.touchY, GameEngine.cameraRect)) {
                    if (GameEngine.hasTouchHold()) {
                        GameEngine.carModel.startDrag(GameEngine.tapX, GameEngine.tapY);
                    }
                    if (isPointerReleased(GameEngine.touchFlag)) {
                        GameEngine.carModel.moveTo(GameEngine.tapX, GameEngine.tapY);
                        int total = GameEngine.stageRanges[GameEngine.stageIndex][2] - GameEngine.stageRanges[GameEngine.stageIndex][1];
                        int step = GameEngine.carModel.getSize();
                        // nearest slot to the current scroll position
                        int idx = (GameEngine.carModel.getDragOffset() * -1 + (step / 2)) / step;
                        if (idx < 0) {
                            idx = 0;
                        } else if (idx > total - 1) {
                            idx = total - 1;
                        }
                        // The previous slot is kept so that the change handler runs only when the
                        // chosen slot differs.
                        GameEngine.prevSlot = GameEngine.slot;
                        GameEngine.slot = idx;
                        if (GameEngine.prevSlot != GameEngine.slot) {
                            GameEngine.onStageChange(25);
                        }
                        if (idx >= 0) {
                            GameEngine.dragging = true;
                        }
                    }
                    if (GameEngine.dragging) {
                        // The target is the scroll position that centres the chosen slot. The
                        // difference from the current snap offset is the distance still to go.
                        int dest = -(GameEngine.carModel.getOffsetX(GameEngine.slot) - GameEngine.carModel.snapOffset);
                        // Each frame moves half the remaining distance, so the motion eases out. A
                        // distance of 40 moves 20, then 10, then 5.
                        int speed = (dest - GameEngine.carModel.snapOffset) / 2;
                        // Within 5 units of the target, snapping stops and movement is zeroed.
                        // Halving alone would keep producing 1- and 2-unit moves and never settle.
                        if (dest - GameEngine.carModel.snapOffset >= -5 && dest - GameEngine.carModel.snapOffset <= 5) {
                            GameEngine.dragging = false;
                            GameEngine.carModel.moveTo(0, 0);
                        } else {
                            GameEngine.carModel.moveTo(speed, 0);
                        }
                    }
                }
            }
            int off = GameEngine.carModel.getDragOffset();
            // The two indicators switch state only after scrolling 100 units beyond either end.
            // The first compares against -100, the second against the span between the model's
            // maximum and minimum offsets plus 100.
            if (off >= -100) {
                GameEngine.setSlotState(27, 5, 11, 0);
            } else {
                GameEngine.setSlotState(27, 5, 11, 1);
            }
            if (off <= (GameEngine.carModel.getMaxOffset() - GameEngine.carModel.getMinOffset()) + 100) {
                GameEngine.setSlotState(27, 6, 11, 0);
            } else {
                GameEngine.setSlotState(27, 6, 11, 1);
            }
            int count = GameEngine.carModel.getCount();
            int step = GameEngine.carModel.getSize();
            // This uses the same nearest-slot rounding as the release handler, but clamps to the
            // car model's count, which excludes trailing repeated strings. With a step of 100 and
            // a drag offset of -349, (349 + 50) / 100 = 3, and the label shows "4".
            int cur = (GameEngine.carModel.getDragOffset() * -1 + (step / 2)) / step;
            if (cur < 0) {
                cur = 0;
            } else if (cur > count - 1) {
                cur = count - 1;
            }
            String str = GameEngine.getString(6);
            // The text is filled in two passes. '#' receives the 1-based current index and '%'
            // receives the total.
            GameEngine.labelArgs[0] = FileUtil.formatValue(cur + 1, GameEngine.locale);
            str = GameEngine.fillArgs(str, GameEngine.labelArgs, '#');
            GameEngine.labelArgs[0] = FileUtil.formatValue(count, GameEngine.locale);
            str = GameEngine.fillArgs(str, GameEngine.labelArgs, '%');
            GameEngine.setSlotText(27, 7, str);
        }
        if (delegateIndex == 4) {
            GameEngine.setBounds(GameEngine.cameraRect[0], GameEngine.cameraRect[1], GameEngine.cameraRect[2], GameEngine.cameraRect[3]);
            GameEngine.updateCarView(28, GameEngine.carModel.getDragOffset(), GameEngine.carModel.getViewSize());
            GameEngine.refreshView();
            if (GameEngine.inited) {
                for (int i = 0; i < GameEngine.carPositions.length; i++) {
                    int x = GameEngine.carPositions[i][0];
                    int y = GameEngine.carPositions[i][1];
                    GameEngine.viewRect[0] = x;
                    GameEngine.viewRect[1] = y;
                    // Each view rectangle is 120 by 120 with inclusive corners, spanning x to x +
                    // 119.
                    GameEngine.viewRect[2] = x + 120 - 1;
                    GameEngine.viewRect[3] = y + 120 - 1;
                }
            }
        }
    }

    public static void onSlideScreen(int delegateIndex) {
        if (delegateIndex == 6) {
            GameEngine.onStageChange(21);
            // Direction 1 starts the panel 800 units to the left and direction 2 starts it 800
            // units to the right; both move toward 0. Direction 3 starts it 200 units down on the
            // vertical axis.
            if (GameEngine.slideDir == 1) {
                GameEngine.slideState[25] = 1;
                GameEngine.slideLimit = 800;
                GameEngine.slideSpeed = 500;
                GameEngine.slideDuration = 600;
                GameEngine.slideOffset[25][0] = -GameEngine.slideLimit;
            } else if (GameEngine.slideDir == 2) {
                GameEngine.slideState[25] = 1;
                GameEngine.slideLimit = 800;
                GameEngine.slideSpeed = 500;
                GameEngine.slideDuration = 600;
                GameEngine.slideOffset[25][0] = GameEngine.slideLimit;
            } else if (GameEngine.slideDir == 3) {
                GameEngine.slideState[25] = 1;
                GameEngine.slideLimit = 200;
                GameEngine.slideSpeed = 500;
                GameEngine.slideDuration = 600;
                GameEngine.slideOffset[25][1] = GameEngine.slideLimit;
            } else if (GameEngine.slideDir == 0) {
                GameEngine.slideOffset[25][0] = 0;
                GameEngine.slideOffset[25][1] = 0;
                GameEngine.slideState[25] = 0;
            }
        }
        if (delegateIndex == 7) {
            // Slide-out always starts from the origin, whatever offset the slide-in left.
            GameEngine.slideOffset[25][0] = 0;
            GameEngine.slideOffset[25][1] = 0;
            if (GameEngine.slideMode == 1) {
                GameEngine.slideState[25] = 2;
                GameEngine.slideLimit = 800;
                GameEngine.slideSpeed = 500;
                GameEngine.slideDuration = 600;
            } else if (GameEngine.slideMode == 2) {
                GameEngine.slideState[25] = 2;
                GameEngine.slideLimit = 800;
                GameEngine.slideSpeed = 500;
                GameEngine.slideDuration = 600;
            } else if (GameEngine.slideMode == 3) {
                GameEngine.slideState[25] = 2;
                GameEngine.slideLimit = 200;
                GameEngine.slideSpeed = 500;
                GameEngine.slideDuration = 600;
            } else if (GameEngine.slideMode == 0) {
                GameEngine.slideDir = 0;
                GameEngine.slideMode = 0;
                GameEngine.setScene(25, false, false);
            }
        }
        if (delegateIndex == 0) {
            GameEngine.resetStage();
            GameEngine.slideTimer = 0;
        }
        if (delegateIndex == 2) {
            int d;
            // State 0 waits and then changes scene. State 1 slides the panel in toward offset 0.
            // State 2 slides it out until it reaches slideLimit.
            switch (GameEngine.slideState[25]) {
                case 0:
                    GameEngine.slideTimer = GameEngine.slideTimer + FileUtil.frameTime;
                    // After 2000 ms idle the scene advances, passing true as the third argument,
                    // unlike the slide-out exits, which pass false.
                    if (GameEngine.slideTimer >= 2000) {
                        GameEngine.setScene(25, false, true);
                    }
                    break;
                case 1:
                    // The movement per frame is frameTime * 500 / 600 with integer division. A 33
                    // ms frame moves 27 units, and a frame of 1 ms moves nothing.
                    d = FileUtil.frameTime * GameEngine.slideSpeed / GameEngine.slideDuration;
                    if (GameEngine.slideDir == 1) {
                        GameEngine.slideOffset[25][0] = GameEngine.slideOffset[25][0] + d;
                        // The offset is clamped to exactly 0 on arrival, so an overshooting step
                        // never leaves the panel displaced. The state then returns to idle, which
                        // restarts nothing: slideTimer is reset only on delegate 0.
                        if (GameEngine.slideOffset[25][0] >= 0) {
                            GameEngine.slideOffset[25][0] = 0;
                            GameEngine.slideState[25] = 0;
                        }
                    } else if (GameEngine.slideDir == 2) {
                        GameEngine.slideOffset[25][0] = GameEngine.slideOffset[25][0] - d;
                        if (GameEngine.slideOffset[25][0] <= 0) {
                            GameEngine.slideOffset[25][0] = 0;
                            GameEngine.slideState[25] = 0;
                        }
                    } else if (GameEngine.slideDir == 3) {
                        GameEngine.slideOffset[25][1] = GameEngine.slideOffset[25][1] - d;
                        if (GameEngine.slideOffset[25][1] <= 0) {
                            GameEngine.slideOffset[25][1] = 0;
                            GameEngine.slideState[25] = 0;
                        }
                    }
                    break;
                case 2:
                    d = FileUtil.frameTime * GameEngine.slideSpeed / GameEngine.slideDuration;
                    if (GameEngine.slideMode == 1) {
                        GameEngine.slideOffset[25][0] = GameEngine.slideOffset[25][0] - d;
                        // Mode 1 exits leftward until the offset reaches -slideLimit, and mode 2
                        // exits rightward until it reaches +slideLimit. Direction and mode are
                        // both cleared before the scene changes, so the next entry starts fresh.
                        if (GameEngine.slideOffset[25][0] <= -GameEngine.slideLimit) {
                            GameEngine.slideDir = 0;
                            GameEngine.slideMode = 0;
                            GameEngine.setScene(25, false, false);
                        }
                    } else if (GameEngine.slideMode == 2) {
                        GameEngine.slideOffset[25][0] = GameEngine.slideOffset[25][0] + d;
                        if (GameEngine.slideOffset[25][0] >= GameEngine.slideLimit) {
                            GameEngine.slideDir = 0;
                            GameEngine.slideMode = 0;
                            GameEngine.setScene(25, false, false);
                        }
                    } else if (GameEngine.slideMode == 3) {
                        GameEngine.slideOffset[25][1] = GameEngine.slideOffset[25][1] + d;
                        if (GameEngine.slideOffset[25][1] >= GameEngine.slideLimit) {
                            GameEngine.slideDir = 0;
                            GameEngine.slideMode = 0;
                            GameEngine.setScene(25, false, false);
                        }
                    }
                    break;
            }
            // The frame counter of layer 29 advances every update, in every slide state.
            GameEngine.addFrame(29, FileUtil.frameTime);
        }
    }

    /**
     * State 0 labels the debug menu buttons of layer 31. State 5 handles a press.
     */
    public static void onDebugMenu(int state, int button) {
        if (state == 0) {
            GameEngine.resetStage();
            setFlag(findIndexById(GameEngine.currentId), true);
            GameEngine.setLabel(31, 1, "Instant Win");
            GameEngine.setLabel(31, 2, "Instant Lose");
            GameEngine.setLabel(31, 3, "Add 100 Coins");
            GameEngine.setLabel(31, 6, "Add 1000 Coins");
            GameEngine.setLabel(31, 9, "Add 10000 Coins");
            GameEngine.setLabel(31, 4, "Add 100 Rims");
            GameEngine.setLabel(31, 7, "Add 1000 Rims");
            GameEngine.setLabel(31, 10, "Add 10000 Rims");
            GameEngine.setLabel(31, 5, "Unlock next chapter");
            GameEngine.setLabel(31, 8, "Show FPS");
            GameEngine.setLabel(31, 11, "Toggle Collision " + (Car.collisionMode + 1));
            GameEngine.setLabel(31, 12, "Unlock next achievement");
            GameEngine.setLabel(31, 13, "Progress 99");
            GameEngine.setLabel(31, 14, "Nitro Full");
            GameEngine.setLabel(31, 17, "Debug");
            GameEngine.setLabel(31, 15, "Unlock all");
            GameEngine.setLabel(31, 18, "Time warp: 1 min");
            GameEngine.setLabel(31, 19, "Time warp: 5 min");
            GameEngine.setLabel(31, 16, "Add 10 stars");
        }
        if (state == 5) {
            // When claimFirstFlag reports true, the press is treated as button 20. Button 20
            // closes the menu, whichever button was actually pressed.
            if (claimFirstFlag()) {
                button = 20;
            }
            switch (button) {
                case 1:
                    // Forcing a result only has an effect in mode 5. Elsewhere the button does
                    // nothing.
                    if (GameEngine.mode == 5) {
                        GameEngine.startRace = true;
                        GameEngine.restartRace = false;
                        GameEngine.car.resetOnRace = false;
                        GameEngine.car.setCoins(99999);
                        GameEngine.raceStarted = true;
                        GameEngine.raceEnded = true;
                        GameEngine.raceTime = 0;
                        // A fresh random race setup is drawn for the forced win. The forced loss
                        // keeps the current setup.
                        GameEngine.raceSetup = GameEngine.randomInt(0);
                        GameEngine.startRaceNow();
                    }
                    break;
                case 2:
                    if (GameEngine.mode == 5) {
                        GameEngine.startRace = false;
                        GameEngine.restartRace = true;
                        GameEngine.car.resetOnRace = false;
                        GameEngine.car.setCoins(99999);
                        GameEngine.raceStarted = true;
                        GameEngine.raceTime = 0;
                        GameEngine.raceEnded = true;
                        GameEngine.startRaceNow();
                    }
                    break;
                case 3:
                    addCounter(0, 100);
                    break;
                case 4:
                    addCounter(1, 100);
                    break;
                case 5:
                    GameEngine.unlockChapter();
                    break;
                case 6:
                    addCounter(0, 1000);
                    break;
                case 7:
                    addCounter(1, 1000);
                    break;
                case 8:
                    GameEngine.showFps = !GameEngine.showFps;
                    break;
                case 9:
                    addCounter(0, 10000);
                    break;
                case 10:
                    addCounter(1, 10000);
                    break;
                case 11:
                    GameEngine.toggleCollision();
                    break;
                case 13:
                    // Every panel level is set to 5, including levels already above or below it.
                    DialogueScenes.maxAllPanels();
                    break;
                case 14:
                    GameEngine.nitroFull = !GameEngine.nitroFull;
                    break;
                case 15:
                    DialogueScenes.unlockEverything();
                    break;
                case 17:
                    // Debug mode turns the FPS display and the debug flag on and off together with
                    // it.
                    GameEngine.debugOn = !GameEngine.debugOn;
                    if (GameEngine.debugOn) {
                        GameEngine.showFps = true;
                        GameEngine.debugFlag = true;
                    } else {
                        GameEngine.showFps = false;
                        GameEngine.debugFlag = false;
                    }
                    break;
                case 20:
                    GameEngine.onStageChange(23);
                    GameEngine.setSceneFlag(12, false);
                    break;
            }
        }
    }

    private static void maxAllPanels() {
        for (int i = 0; i < GameEngine.panelLevels.length; i++) {
            GameEngine.panelLevels[i] = 5;
        }
    }

    /**
     * Panels already above level 0 keep their level. Only locked panels, at 0, are raised to 5.
     */
    private static void unlockEverything() {
        GameEngine.allUnlocked = true;
        for (int i = 0; i < GameEngine.panelLevels.length; i++) {
            if (GameEngine.panelLevels[i] == 0) {
                GameEngine.panelLevels[i] = 5;
            }
        }
        for (int i = 0; i < GameEngine.rewardsA.length; i++) {
            GameEngine.rewardsA[i] = GameEngine.randomInt(2);
        }
        for (int i = 0; i < GameEngine.rewardTypesB.length; i++) {
            GameEngine.rewardsB[i] = GameEngine.randomInt(2);
        }
        for (int i = 0; i < GameEngine.carTables.length; i++) {
            // The first column of each car table row is the id passed to setTableValue.
            int id = GameEngine.carTables[i][0];
            DialogueScenes.setTableValue(id, 0, 1);
        }
        for (int i = 0; i < GameEngine.rewardsC.length; i++) {
            GameEngine.rewardsC[i] = GameEngine.randomInt(2);
        }
        // Both stores are written after all changes, so the unlocks persist.
        saveSettings();
        saveCarTables();
    }

    public static void onTuningMenu(int state, int button) {
        if (state == 0) {
            GameEngine.resetStage();
            setFlag(findIndexById(GameEngine.currentId), true);
            DialogueScenes.showTuningLabels();
        }
        if (state == 5) {
            if (claimFirstFlag()) {
                button = 20;
            }
            switch (button) {
                case 2:
                    // Each tuning button pair changes one car setting by 5 in either direction.
                    // The labels are then rebuilt, which also copies the new values onto the car.
                    Car.adjust(GameEngine.car.settings, 4, 5);
                    DialogueScenes.showTuningLabels();
                    break;
                case 4:
                    Car.adjust(GameEngine.car.settings, 4, -5);
                    DialogueScenes.showTuningLabels();
                    break;
                case 5:
                    GameEngine.onStageChange(23);
                    GameEngine.setSceneFlag(13, false);
                    break;
                case 6:
                    Car.adjust(GameEngine.car.settings, 5, -5);
                    DialogueScenes.showTuningLabels();
                    break;
                case 8:
                    Car.adjust(GameEngine.car.settings, 5, 5);
                    DialogueScenes.showTuningLabels();
                    break;
                case 10:
                    Car.adjust(GameEngine.car.settings, 7, -5);
                    DialogueScenes.showTuningLabels();
                    break;
                case 12:
                    Car.adjust(GameEngine.car.settings, 7, 5);
                    DialogueScenes.showTuningLabels();
                    break;
                case 14:
                    Car.adjust(GameEngine.car.settings, 11, -5);
                    DialogueScenes.showTuningLabels();
                    break;
                case 15:
                    Car.adjust(GameEngine.car.settings, 21, -5);
                    DialogueScenes.showTuningLabels();
                    break;
                case 18:
                    Car.adjust(GameEngine.car.settings, 11, 5);
                    DialogueScenes.showTuningLabels();
                    break;
                case 19:
                    Car.adjust(GameEngine.car.settings, 21, 5);
                    DialogueScenes.showTuningLabels();
                    break;
                case 22:
                    Car.adjust(GameEngine.car.settings, 16, -5);
                    DialogueScenes.showTuningLabels();
                    break;
                case 23:
                    Car.adjust(GameEngine.car.settings, 22, -5);
                    DialogueScenes.showTuningLabels();
                    break;
                case 26:
                    Car.adjust(GameEngine.car.settings, 16, 5);
                    DialogueScenes.showTuningLabels();
                    break;
                case 27:
                    Car.adjust(GameEngine.car.settings, 22, 5);
                    DialogueScenes.showTuningLabels();
                    break;
                case 30:
                    Car.adjust(GameEngine.car.settings, 17, -5);
                    DialogueScenes.showTuningLabels();
                    break;
                case 31:
                    Car.adjust(GameEngine.car.settings, 23, -5);
                    DialogueScenes.showTuningLabels();
                    break;
                case 34:
                    Car.adjust(GameEngine.car.settings, 17, 5);
                    DialogueScenes.showTuningLabels();
                    break;
                case 35:
                    Car.adjust(GameEngine.car.settings, 23, 5);
                    DialogueScenes.showTuningLabels();
                    break;
                case 38:
                    Car.adjust(GameEngine.car.settings, 18, -5);
                    DialogueScenes.showTuningLabels();
                    break;
                case 39:
                    Car.adjust(GameEngine.car.settings, 24, -5);
                    DialogueScenes.showTuningLabels();
                    break;
                case 40:
                    // The pivot offset is a static field on Car rather than an entry of the
                    // settings array, and it moves in steps of 50.
                    Car.pivotOffset -= 50;
                    DialogueScenes.showTuningLabels();
                    break;
                case 41:
                    Car.adjust(GameEngine.car.settings, 28, -5);
                    DialogueScenes.showTuningLabels();
                    break;
                case 46:
                    Car.adjust(GameEngine.car.settings, 18, 5);
                    DialogueScenes.showTuningLabels();
                    break;
                case 47:
                    Car.adjust(GameEngine.car.settings, 24, 5);
                    DialogueScenes.showTuningLabels();
                    break;
                case 48:
                    Car.pivotOffset += 50;
                    DialogueScenes.showTuningLabels();
                    break;
                case 49:
                    Car.adjust(GameEngine.car.settings, 28, 5);
                    DialogueScenes.showTuningLabels();
                    break;
                case 54:
                    Car.adjust(GameEngine.car.settings, 19, -5);
                    DialogueScenes.showTuningLabels();
                    break;
                case 56:
                    Car.adjust(GameEngine.car.settings, 19, 5);
                    DialogueScenes.showTuningLabels();
                    break;
                case 58:
                    Car.adjust(GameEngine.car.settings, 10, -5);
                    DialogueScenes.showTuningLabels();
                    break;
                case 60:
                    Car.adjust(GameEngine.car.settings, 10, 5);
                    DialogueScenes.showTuningLabels();
                    break;
                case 62:
                    Car.adjust(GameEngine.car.settings, 20, -5);
                    DialogueScenes.showTuningLabels();
                    break;
                case 64:
                    Car.adjust(GameEngine.car.settings, 20, 5);
                    DialogueScenes.showTuningLabels();
                    break;
            }
        }
    }

    /**
     * This rebuilds the tuning screen, layer 37. Each row has a "-" button, the current value, a
     * "+" button and a caption. The button indices must match the cases in onTuningMenu.
     */
    private static void showTuningLabels() {
        GameEngine.setLabel(37, 4, "-");
        GameEngine.setSlotText(37, 3, "" + Car.getSetting(GameEngine.car.settings, 4));
        GameEngine.setLabel(37, 2, "+");
        GameEngine.setSlotText(37, 1, "Drift Input Time");
        GameEngine.setLabel(37, 6, "-");
        GameEngine.setSlotText(37, 7, "" + Car.getSetting(GameEngine.car.settings, 5));
        GameEngine.setLabel(37, 8, "+");
        GameEngine.setSlotText(37, 9, "Drift Release Time");
        GameEngine.setLabel(37, 10, "-");
        GameEngine.setSlotText(37, 11, "" + Car.getSetting(GameEngine.car.settings, 7));
        GameEngine.setLabel(37, 12, "+");
        GameEngine.setSlotText(37, 13, "Max Speed Reduction");
        GameEngine.setLabel(37, 14, "-");
        GameEngine.setSlotText(37, 16, "" + Car.getSetting(GameEngine.car.settings, 11));
        GameEngine.setLabel(37, 18, "+");
        GameEngine.setSlotText(37, 20, "End Drift Grip");
        GameEngine.setLabel(37, 22, "-");
        GameEngine.setSlotText(37, 24, "" + Car.getSetting(GameEngine.car.settings, 16));
        GameEngine.setLabel(37, 26, "+");
        GameEngine.setSlotText(37, 28, "Min Turn Speed");
        GameEngine.setLabel(37, 30, "-");
        GameEngine.setSlotText(37, 32, "" + Car.getSetting(GameEngine.car.settings, 17));
        GameEngine.setLabel(37, 34, "+");
        GameEngine.setSlotText(37, 36, "Max Turn Speed");
        GameEngine.setLabel(37, 38, "-");
        GameEngine.setSlotText(37, 42, "" + Car.getSetting(GameEngine.car.settings, 18));
        GameEngine.setLabel(37, 46, "+");
        GameEngine.setSlotText(37, 50, "Wheel Turn Speed");
        GameEngine.setLabel(37, 54, "-");
        GameEngine.setSlotText(37, 55, "" + Car.getSetting(GameEngine.car.settings, 19));
        GameEngine.setLabel(37, 56, "+");
        GameEngine.setSlotText(37, 57, "Wheel Max Angle");
        GameEngine.setLabel(37, 58, "-");
        GameEngine.setSlotText(37, 59, "" + Car.getSetting(GameEngine.car.settings, 10));
        GameEngine.setLabel(37, 60, "+");
        GameEngine.setSlotText(37, 61, "Drift Grip");
        GameEngine.setLabel(37, 62, "-");
        GameEngine.setSlotText(37, 63, "" + Car.getSetting(GameEngine.car.settings, 20));
        GameEngine.setLabel(37, 64, "+");
        GameEngine.setSlotText(37, 65, "Drift Decel");
        GameEngine.setLabel(37, 15, "-");
        GameEngine.setSlotText(37, 17, "" + Car.getSetting(GameEngine.car.settings, 21));
        GameEngine.setLabel(37, 19, "+");
        GameEngine.setSlotText(37, 21, "Drift Wheel Red.");
        GameEngine.setLabel(37, 23, "-");
        GameEngine.setSlotText(37, 25, "" + Car.getSetting(GameEngine.car.settings, 22));
        GameEngine.setLabel(37, 27, "+");
        GameEngine.setSlotText(37, 29, "Drift Wheel Red. Final");
        GameEngine.setLabel(37, 31, "-");
        GameEngine.setSlotText(37, 33, "" + Car.getSetting(GameEngine.car.settings, 23));
        GameEngine.setLabel(37, 35, "+");
        GameEngine.setSlotText(37, 37, "Drift Wheel Red. Interval");
        GameEngine.setLabel(37, 39, "-");
        GameEngine.setSlotText(37, 43, "" + Car.getSetting(GameEngine.car.settings, 24));
        GameEngine.setLabel(37, 47, "+");
        GameEngine.setSlotText(37, 51, "Drift Wheel Release Red.");
        GameEngine.setLabel(37, 41, "-");
        GameEngine.setSlotText(37, 45, "" + Car.getSetting(GameEngine.car.settings, 28));
        GameEngine.setLabel(37, 49, "+");
        GameEngine.setSlotText(37, 53, "Pivot Point Modifier");
        GameEngine.setLabel(37, 40, "-");
        // This row shows Car.pivotOffset, the value changed by buttons 40 and 48.
        GameEngine.setSlotText(37, 44, "" + Car.pivotOffset);
        GameEngine.setLabel(37, 48, "+");
        GameEngine.setSlotText(37, 52, "Speed Turn Red. Interval");
        // Values are copied into the live car so that tuning takes effect right away.
        if (GameEngine.car != null) {
            GameEngine.car.endDriftGrip = Car.getSetting(GameEngine.car.settings, 11);
            GameEngine.car.driftInputTime = Car.getSetting(GameEngine.car.settings, 4);
            GameEngine.car.driftReleaseTime = Car.getSetting(GameEngine.car.settings, 5);
            // Max speed reduction is a percentage of the model's scale. With a scale of 200 and a
            // setting of 50, the reduction is 100.
            GameEngine.car.maxSpeedReduction = Car.scale(GameEngine.car.model) * Car.getSetting(GameEngine.car.settings, 7) / 100;
            GameEngine.car.wheelTurnSpeed = Car.getSetting(GameEngine.car.settings, 18);
            GameEngine.car.wheelMaxAngle = Car.getSetting(GameEngine.car.settings, 19);
            GameEngine.car.driftGrip = Car.getSetting(GameEngine.car.settings, 10);
            GameEngine.car.driftDecel = Car.getSetting(GameEngine.car.settings, 20);
            GameEngine.car.driftWheelReduction = Car.getSetting(GameEngine.car.settings, 21);
            GameEngine.car.driftWheelReductionFinal = Car.getSetting(GameEngine.car.settings, 22);
            GameEngine.car.driftWheelReductionInterval = Car.getSetting(GameEngine.car.settings, 23);
            GameEngine.car.driftWheelReleaseReduction = Car.getSetting(GameEngine.car.settings, 24);
        }
    }
}
