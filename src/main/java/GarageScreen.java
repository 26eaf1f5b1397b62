/**
 * Drives several screens through shared static state in GameState: a horizontally scrolled car
 * garage with four upgrade slots per car, the race HUD, a scrolled item list, a sliding notice
 * panel, an auto-scrolling text panel and a paged stats panel. Each screen handler takes a
 * lifecycle code: 0 builds the layout, 2 runs once per frame, 5 reacts to a pressed element, 13 or
 * 4 draws the scroll layer, and 1 runs on leaving. Car data comes from two places. RaceTrack
 * entries are read by strip index, and GameFlow table values by car id. The slot refreshers
 * rebuild the purchase buttons each frame from those values, so a purchase only has to change the
 * tables.
 */
public final class GarageScreen extends GameState {

    // Copies the computed position of (x, y) into the first two slots of out
    static void storePosition(int[] out, int x, int y) {
        // computePosition is called with true as its third argument. Only the first two values of
        // its result are copied, so out needs at least two slots, and anything past them is left
        // as it was.
        int[] position = GameState.computePosition(x, y, true);
        out[0] = position[0];
        out[1] = position[1];
    }

    // Refreshes the race HUD: lap, rank, mode specific progress, nitro gauge and timer
    static void updateHud() {
        // Text 3236 gets the one-based current lap at its '%' marker and the lap count at '#', in
        // two passes that reuse formatArgs slot 0. For example, lap index 1 of a 3 lap race writes
        // 2 and then 3.
        String lapText = GameState.getText(3236);
        GameState.formatArgs[0] = GameCanvas.formatNumber(RacerCar.getCurrentLap() + 1, GameState.language);
        String lapPartial = GameState.replaceArg(lapText, GameState.formatArgs, '%');
        GameState.formatArgs[0] = GameCanvas.formatNumber(GameState.lapCount, GameState.language);
        GameState.setElementText(2, 3, GameState.replaceArg(lapPartial, GameState.formatArgs, '#'));
        if (GameState.getRacerTotal() > 0) {
            GameState.textBuffer.setLength(0);
            int rank;
            // getRank is zero-based. The shown rank is clamped to the racer total so it never
            // reads above it; for example, rank index 7 with 6 racers is shown as 6.
            if ((rank = GameState.playerCar.getRank() + 1) > GameState.getRacerTotal()) {
                rank = GameState.getRacerTotal();
            }
            // The '#' marker takes the rank and '%' the total, so the element reads the label of
            // text 3096, the separator and text such as 3/6.
            String pattern = "#/%";
            GameState.formatArgs[0] = GameCanvas.formatNumber(rank, GameState.language);
            String withRank = GameState.replaceArg(pattern, GameState.formatArgs, '#');
            GameState.formatArgs[0] = GameCanvas.formatNumber(GameState.getRacerTotal(), GameState.language);
            String rankText = GameState.replaceArg(withRank, GameState.formatArgs, '%');
            GameState.setElementText(2, 2, GameState.textBuffer.append(GameState.getText(3096)).append(GameState.separator).append(rankText).toString());
        } else {
            // With no racer total, the rank is appended alone, one-based and without clamping.
            GameState.textBuffer.setLength(0);
            GameState.setElementText(2, 2, GameState.textBuffer.append(GameState.getText(3096)).append(GameState.separator).append(GameState.playerCar.getRank() + 1).toString());
        }
        switch (GameState.raceType) {
            case 12: {
                // Once checkpoints reach the goal, percent stays 100 and no division happens; this
                // also keeps a goal of 0 from being divided by when checkpoints are not negative.
                // For example, 5 of 20 checkpoints gives 25 percent, so the bar gets 100 - 25 = 75
                // and 15 remaining is shown. Remaining is floored at 0 once the goal is passed.
                int percent = 100;
                if (GameState.playerCar.getCheckpoints() < GameState.scoreGoal) {
                    percent = GameState.playerCar.getCheckpoints() * 100 / GameState.scoreGoal;
                }
                GameState.setElementValue(2, 9, 100 - percent);
                int remaining;
                if ((remaining = GameState.scoreGoal - GameState.playerCar.getCheckpoints()) < 0) {
                    remaining = 0;
                }
                GameState.setElementText(2, 10, GameCanvas.formatNumber(remaining, GameState.language));
                break;
            }
            case 13: {
                int percent = 100;
                // A total of 49 against a goal of 50 gives 98, which the step below lowers to 96.
                // Only a total at or above the goal leaves percent at 100.
                if (GameState.playerCar.scoreTotal < GameState.timeGoal) {
                    percent = GameState.playerCar.scoreTotal * 100 / GameState.timeGoal;
                }
                // Never show a nearly full bar as full
                if (percent > 96 && percent < 100) {
                    percent = 96;
                }
                GameState.setElementValue(2, 5, percent);
                break;
            }
            case 17: {
                GameState.textBuffer.setLength(0);
                // creditValue is divided by 100000 before formatting. The result goes into element
                // 2,2 and replaces the rank text written above for this race type.
                String creditText = GameState.getText(366);
                GameState.formatArgs[0] = GameCanvas.formatNumber(GameState.creditValue / 100000, GameState.language);
                GameState.setElementText(2, 2, GameState.replaceArg(creditText, GameState.formatArgs, '%'));
                break;
            }
            default:
                break;
        }
        // hintShown makes each change of boost state act only once. The first boosting frame
        // clears the flag and, in an active tutorial past stage 2, calls confirm. The first frame
        // without boost and with no pending transition sets the flag again and clears slot 32.
        // Element 1,6 is hidden while boosting and shown otherwise.
        if (GameState.playerCar.boosting) {
            GameState.setElementVisible(1, 6, false);
            if (GameState.hintShown) {
                GameState.hintShown = false;
                if (GameState.isActive() && GameState.tutorialEnabled && GameState.getTutorialStage() > 2) {
                    GameState.confirm();
                }
            }
        } else {
            GameState.setElementVisible(1, 6, true);
            if (!GameState.hintShown && GameState.pendingTransition == -1) {
                GameState.hintShown = true;
                GameState.clearSlot(32, false);
            }
        }
        // Race type 14 leaves the nitro gauge element 1,7 untouched. Other race types have three
        // cases. Active nitro shows a level derived from the current nitro. A stock of exactly 9
        // shows the gauge at 10 with element 1,15 visible. Any other stock shows the stock count
        // itself.
        if (GameState.raceType != 14) {
            GameState.setElementVisible(1, 7, true);
            if (GameState.playerCar.isNitroActive()) {
                int percent;
                int level;
                // The level is nitroLevel as a percentage of cruiseSpeed, scaled by nitroBase over
                // 100 and capped at 11. For example, 60 of 100 gives 60 percent, and with a base
                // of 10 that is level 6.
                if ((level = (percent = GameState.playerCar.nitroLevel * 100 / GameState.playerCar.cruiseSpeed) * GameState.playerCar.nitroBase / 100) > 11) {
                    level = 11;
                }
                GameState.setElementValue(1, 7, 7, level);
                GameState.setElementValue(1, 7, 9, level);
                // Sub-value 8 is 0 when nitroBase is 9 or more and 1 otherwise.
                GameState.setElementValue(1, 7, 8, GameState.playerCar.nitroBase >= 9 ? 0 : 1);
                GameState.setElementVisible(1, 15, false);
            } else if (GameState.playerCar.nitroStock == 9) {
                GameState.setElementValue(1, 7, 7, 10);
                GameState.setElementValue(1, 7, 9, 10);
                GameState.setElementValue(1, 7, 8, 0);
                GameState.setElementVisible(1, 15, true);
            } else {
                GameState.setElementValue(1, 7, 7, GameState.playerCar.nitroStock);
                GameState.setElementValue(1, 7, 9, GameState.playerCar.nitroStock);
                GameState.setElementValue(1, 7, 8, 1);
                GameState.setElementVisible(1, 15, false);
            }
        }
        // Race type 17 shows modeTime; every other race type shows raceTime.
        if (GameState.raceType == 17) {
            drawTime(GameState.modeTime);
            return;
        }
        drawTime(GameState.raceTime);
    }

    // Writes minutes, seconds and hundredths of the given milliseconds into the HUD
    private static void drawTime(int millis) {
        // timeBuffer is shared, so it is emptied before each part to keep the minutes, seconds and
        // hundredths apart.
        GameState.timeBuffer.setLength(0);
        // All fields come from integer division. For example, 125340 ms gives hundredths 34, total
        // seconds 125, seconds 5 and minutes 2, shown as 02, colon, 05, colon, 34. Minutes are
        // taken modulo 60, so a time of an hour or more drops its hours. Each part is zero padded
        // to two digits and goes to element 21, 23 or 25, with colon text in 22 and 24.
        long hundredths = millis % 1000 / 10;
        long totalSeconds;
        long seconds = (totalSeconds = millis / 1000) % 60L;
        long minutes;
        if ((minutes = totalSeconds / 60L % 60L) < 10L) {
            GameState.timeBuffer.append(0).append(minutes);
        } else {
            GameState.timeBuffer.append(minutes);
        }
        GameState.setElementText(1, 21, GameState.timeBuffer.toString());
        GameState.setElementText(1, 22, GameState.colonText);
        GameState.timeBuffer.setLength(0);
        if (seconds < 10L) {
            GameState.timeBuffer.append(0).append(seconds);
        } else {
            GameState.timeBuffer.append(seconds);
        }
        GameState.setElementText(1, 23, GameState.timeBuffer.toString());
        GameState.setElementText(1, 24, GameState.colonText);
        GameState.timeBuffer.append(GameState.colonText);
        GameState.timeBuffer.setLength(0);
        if (hundredths < 10L) {
            GameState.timeBuffer.append(0).append(hundredths);
        } else {
            GameState.timeBuffer.append(hundredths);
        }
        GameState.setElementText(1, 25, GameState.timeBuffer.toString());
    }

    static void updateProgress() {
        // Value 7 of element 0,1 is set to 22 plus progress. Reaching progressGoal turns
        // timerActive off. Below the goal, timerActive is on and bonusTimer goes back to 300 on
        // every call.
        GameState.setElementValue(0, 1, 7, 22 + GameState.progress);
        if (GameState.progress >= GameState.progressGoal) {
            GameState.timerActive = false;
            return;
        }
        GameState.timerActive = true;
        GameState.bonusTimer = 300;
    }

    public static void onEvent(int code, int source) {
        // Code 0 builds the garage: it resets the labels and input, sizes the scroll strip to the
        // car list, copies one template block per car into layer 8, marks cars that are not owned,
        // centers on a car, loads sprites, and sets the tutorial lock.
        if (code == 0) {
            GameState.scrollIndex = 0;
            GameState.listLabel = null;
            GameState.itemLabel = null;
            GameState.itemSubLabel = null;
            GameState.titleLabel = null;
            GameState.clearInput();
            ScreenLayout.clearSlotStates();
            ScreenLayout.beginMoveElementX(1, 4, 4, 350, 0, 250);
            // The scroll layout is created on the first entry and reused after that; allocate
            // resizes it to the current car list on each entry.
            if (GameState.garageScroll == null) {
                GameState.garageScroll = new ScrollLayout(0, 0, 0);
            }
            int count = GameState.carList.length;
            GameState.garageScroll.allocate(count);
            GameState.attachScroll(4, 6, GameState.garageScroll);
            GameState.garageScroll.setWidthAt(count - 1, 0);
            GameState.garageScroll.setCellX(count - 1, 0);
            GameState.garageScroll.resetPosition();
            int cellCount = GameState.carList.length;
            int cellSize = GameState.getCellSize(7);
            int cellStart = 0;
            // spacing is the width of the first cell. It serves as the distance between cars both
            // in the layout below and in the nearest-car selection of code 2, so the two agree as
            // long as the cells are equal.
            int spacing = GameState.garageScroll.getFirstWidth(0);
            GameState.clearLayer(8);
            GameState.clearLayer(7);
            GameState.setContentSize(8, cellSize * cellCount);
            for (int item = 0; item < cellCount; item++) {
                // Element 1 of the layer 7 template gets sub-values 6 and 8 from table 0, columns
                // 2 and 4 (plus 4), of the car's id. setCellLayout then copies the template into
                // layer 8 at cellStart, so layer 8 holds cellSize elements per car in strip order.
                GameState.setElementValue(7, 1, 6, GameState.getTableValue(0, RaceTrack.getTrackEntry(item, 0), 2));
                GameState.setElementValue(7, 1, 8, GameState.getTableValue(0, RaceTrack.getTrackEntry(item, 0), 4) + 4);
                // From the second item on, both template elements are shifted from their defaults
                // by one item spacing per item, so each car stands in its own cell.
                if (item > 0) {
                    GameState.setElementValue(7, 1, 2, GameState.defaultLayouts[7][1][2] + spacing * item);
                    GameState.setElementValue(7, 2, 2, GameState.defaultLayouts[7][2][2] + spacing * item);
                }
                GameState.setCellLayout(7, 8, 0, cellStart, cellSize);
                cellStart += cellSize;
            }
            // A car counts as owned when GameFlow column 0 of its id is 1, as the race button
            // checks. For each car whose column 0 is 0, property 11 of element 2 of its block in
            // layer 8 is set to 1; the block starts lockSize elements per car in.
            int lockCount = GameState.carList.length;
            int lockSize = GameState.getCellSize(7);
            for (int item = 0; item < lockCount; item++) {
                if (GameFlow.getTableValue(RaceTrack.getTrackEntry(item, 0), 0) == 0) {
                    GameState.setElementValue(8, 2 + lockSize * item, 11, 1);
                }
            }
            // With activeCarIndex at -1, the strip centers on the car whose id is pendingStage,
            // and only the shared sprites of pack 9 are loaded beside sprite 7. Otherwise the
            // strip centers on the active car, pendingStage takes the id at currentIndex, and
            // activeCarIndex is reset to -1 so the next entry takes the first path.
            if (GameState.activeCarIndex == -1) {
                scrollToItem(GameState.pendingStage);
                // Each resource file is opened with openPack and closed with closePack before the
                // next one.
                GameCanvas.openPack("/7");
                SceneController.loadSprite(7, 0, 1);
                GameCanvas.closePack();
                GameCanvas.openPack("/9");
                SceneController.loadSprite(63, 30, 1);
                SceneController.loadSprite(45, 11, 1);
                SceneController.loadSprite(54, 21, 1);
                SceneController.loadSprite(38, 4, 1);
                SceneController.loadSprite(41, 7, 1);
                SceneController.loadSprite(37, 3, 1);
                GameCanvas.closePack();
            } else {
                scrollToItem(GameState.activeCarIndex);
                GameState.pendingStage = RaceTrack.getTrackEntry(GameState.currentIndex, 0);
                GameCanvas.openPack("/7");
                // In tutorial step 1, all garage sprites 7 to 16 load into slots 0 to 9. Otherwise
                // only the active car's garage sprite loads, into the slot 7 below its number.
                if (GameState.tutorialStep == 1) {
                    for (int sprite = 7; sprite < 17; sprite++) {
                        SceneController.loadSprite(sprite, sprite - 7, 1);
                    }
                } else {
                    SceneController.loadSprite(RacerCar.getGarageSprite(GameState.activeCarIndex), RacerCar.getGarageSprite(GameState.activeCarIndex) - 7, 1);
                }
                GameCanvas.closePack();
                GameCanvas.openPack("/9");
                SceneController.loadSprite(54, 21, 1);
                SceneController.loadSprite(63, 30, 1);
                SceneController.loadSprite(45, 11, 1);
                SceneController.loadSprite(38, 4, 1);
                SceneController.loadSprite(41, 7, 1);
                SceneController.loadSprite(37, 3, 1);
                GameCanvas.closePack();
                ScreenLayout.applyScreenState(GameState.carIndex);
                GameState.activeCarIndex = -1;
            }
            // Property 11 of elements 87 and 88 on layer 4 is cleared on each entry.
            GameState.setElementValue(4, 87, 11, 0);
            GameState.setElementValue(4, 88, 11, 0);
            // In tutorial step 0, the arrows are hidden and the list is locked until code 1; an
            // entry after the tutorial finds it free, however the last one was left.
            GameState.skipNextEvent = GameState.tutorialStep == 0;
            if (GameState.tutorialStep == 0) {
                GameState.setElementValue(4, 9, 11, 0);
                GameState.setElementValue(4, 10, 11, 0);
            }
            Validator.checkTrigger(1);
        }
        if (code == 2) {
            // While skipNextEvent is set, touch scrolling, inertia and recentering are skipped.
            // The arrow keys, slot refreshers and menu update below still run each frame.
            if (!GameState.skipNextEvent) {
                GameState.garageScroll.updateScroll();
                int penX = GameState.penX;
                int penY = GameState.penY;
                int[] rect;
                // rect receives the bounds of element 4,86. A first press inside it sets
                // scrollActive, which held touches and releases need.
                GameState.getElementRect(rect = new int[4], 4, 86);
                // No touch or glide handling runs while Validator has an active event.
                if (!Validator.hasActiveEvent()) {
                    // Inertia after release: ease the drag speed back to zero
                    if (GameState.dragActive == 1) {
                        // dragStartX moves 5 toward zero on each frame and is applied as that
                        // frame's scroll delta. For example, 23 becomes 18, 13, 8, 3, then -2,
                        // which is at or below 0 and ends the glide. dragStartY is applied
                        // unchanged on each of these frames.
                        if (GameState.dragStartX == 0) {
                            GameState.dragActive = 0;
                        }
                        if (GameState.dragStartX > 0) {
                            if ((GameState.dragStartX -= 5) <= 0) {
                                GameState.dragActive = 0;
                            }
                        } else if (GameState.dragStartX < 0 && (GameState.dragStartX += 5) >= 0) {
                            GameState.dragActive = 0;
                        }
                        GameState.garageScroll.scrollBy(GameState.dragStartX, GameState.dragStartY);
                        if (GameState.dragActive == 0) {
                            int length = GameState.carList.length;
                            int itemSpacing = GameState.garageScroll.getFirstWidth(0);
                            int index;
                            // When the glide ends, the car nearest the scroll offset is selected.
                            // The offset is negative when the strip has moved left, so -offset
                            // plus half a spacing, divided by spacing, rounds to the nearest cell.
                            // For example, offset -250 with spacing 100 gives (250 + 50) / 100 =
                            // 3. The result is then clamped to 0 and length - 1.
                            int selected = (index = (-GameState.garageScroll.getOffsetX() + itemSpacing / 2) / itemSpacing) < 0 ? 0 : index > length - 1 ? length - 1 : index;
                            new StringBuffer().append("## Selected garage item:").append(selected)
                                    .append("  s_SC_garage.GetScrollOffsetX():").append(GameState.garageScroll.getOffsetX())
                                    .append("  iScrollItemSpacingX:").append(itemSpacing);
                            // prevSlot keeps the old index so that the click sound and showCar run
                            // only on a real change.
                            GameState.prevSlot = GameState.carIndex;
                            GameState.carIndex = selected;
                            GameState.lastSelected = selected;
                            if (GameState.prevSlot != GameState.carIndex) {
                                GameState.playSound(25);
                            }
                            // After clamping, selected is -1 only when carList is empty,
                            // because length - 1 is then -1.
                            if (selected >= 0) {
                                GameState.needsRecenter = true;
                                // The new item is shown only when the selection really
                                // changed.
                                if (GameState.prevSlot != GameState.carIndex) {
                                    showCar(GameState.carIndex);
                                }
                            }
                        }
                    }
                    // A held touch after a press inside the rect scrolls directly by the touch
                    // delta and cancels any running inertia by clearing dragActive.
                    if (GameState.isTouchHeld() && GameState.scrollActive) {
                        GameState.dragActive = 0;
                        GameState.garageScroll.scrollBy(GameState.touchX, GameState.touchY);
                    }
                    if (GameState.isTouchPressedOnce() && GameState.isTouchPressed(penX, penY, rect)) {
                        GameState.scrollActive = true;
                    }
                    // On release, the last touch delta becomes both the scroll speed and the
                    // starting inertia value. dragActive 1 lets the inertia block ease it out on
                    // later frames.
                    if (ScreenLayout.isKeyReleased(GameState.releaseEvent) && GameState.scrollActive) {
                        GameState.scrollActive = false;
                        GameState.dragStartX = GameState.touchX;
                        GameState.dragStartY = GameState.touchY;
                        GameState.garageScroll.setScrollSpeed(GameState.touchX, GameState.touchY, 4);
                        GameState.dragActive = 1;
                    }
                    // Glide toward the selected item until it is within 4 pixels
                    if (GameState.needsRecenter) {
                        // distance minus offsetX reduces to the negated getCellOffsetX of the
                        // selected car, so the speed each frame is half of that. For example, a
                        // cell offset of 40 gives a speed of -20. The glide stops with speed 0
                        // once the value is within 4 either way.
                        int distance = -(GameState.garageScroll.getCellOffsetX(GameState.carIndex) - GameState.garageScroll.offsetX);
                        int step = (distance - GameState.garageScroll.offsetX) / 2;
                        if (distance - GameState.garageScroll.offsetX >= -4 && distance - GameState.garageScroll.offsetX <= 4) {
                            GameState.needsRecenter = false;
                            GameState.garageScroll.setScrollSpeed(0, 0, 4);
                        } else {
                            GameState.garageScroll.setScrollSpeed(step, 0, 4);
                        }
                    }
                }
            }
            // Left and right press the arrows.
            if (ScreenLayout.isKeyPressed(8 | 4)) {
                // Key 8 maps to button 9 and any other key of the mask to button 10. Both then
                // take the same path as a pressed arrow in code 5, including the tutorial lock
                // check.
                onEvent(5, ScreenLayout.isKeyPressed(8) ? 9 : 10);
            }
            GameState.updateMenu(8, GameCanvas.frameTime);
            // The four slot refreshers run on each frame with currentIndex, so price, timer and
            // maxed states always follow the current table values.
            updateSlot0(GameState.currentIndex);
            updateSlot1(GameState.currentIndex);
            updateSlot2(GameState.currentIndex);
            updateSlot3(GameState.currentIndex);
            ScreenLayout.updateStatTotals();
            if (!GameState.skipNextEvent) {
                // Arrow 9 shows only when a car exists before the current one, and arrow 10 only
                // when one exists after it. During the tutorial lock both stay as code 0 left
                // them.
                GameState.setElementValue(4, 9, 11, GameState.currentIndex > 0 ? 1 : 0);
                GameState.setElementValue(4, 10, 11, GameState.currentIndex < GameState.carList.length - 1 ? 1 : 0);
            }
        }
        if (code == 3) {
            GameState.handleMenuInput(GameState.currentScreen);
        }
        if (code == 5) {
            int trackId = RaceTrack.getTrackEntry(GameState.currentIndex, 0);
            // tryTriggerOnce is evaluated on every button press. Flag 1 is set only when it
            // returns true and Validator's required steps are not all done.
            if (ScreenLayout.tryTriggerOnce() && !Validator.allRequiredDone()) {
                GameState.setFlag(1, true);
            }
            switch (source) {
                case 36: {
                    // Buy the next upgrade of slot 0
                    int index;
                    // Slot 0 keeps five entries per level, starting at column 17 of the strip
                    // entry: price, currency, stat amount and duration. For example, level 2 reads
                    // columns 27, 28, 29 and 30. The level itself is GameFlow column 8, the stat
                    // column is 1 and the pending timer column is 12.
                    int id = RaceTrack.getTrackEntry(index = GameState.currentIndex, 0);
                    // Currency 0 pays with resource 0 and records pendingTier 1. With a duration,
                    // only the timer column is set, in seconds times 1000, and level and stat stay
                    // unchanged. Without one, the stat and level rise at once, the screen state is
                    // reapplied, the buy button is hidden and the cars are saved.
                    if (RaceTrack.getTrackEntry(index, 18 + GameFlow.getTableValue(RaceTrack.getTrackEntry(index, 0), 8) * 5) == 0) {
                        GameState.pendingTier = 1;
                        if (GameFlow.spendResource(0, RaceTrack.getTrackEntry(index, 17 + GameFlow.getTableValue(RaceTrack.getTrackEntry(index, 0), 8) * 5))) {
                            GameState.playSound(36);
                            int duration;
                            if ((duration = RaceTrack.getTrackEntry(index, 20 + GameFlow.getTableValue(RaceTrack.getTrackEntry(index, 0), 8) * 5) * 1000) > 0) {
                                GameFlow.setTableValue(id, 12, duration);
                            } else {
                                GameFlow.addTableValue(id, 1, RaceTrack.getTrackEntry(indexOfId(id), 19 + GameFlow.getTableValue(RaceTrack.getTrackEntry(indexOfId(id), 0), 8) * 5));
                                GameFlow.addTableValue(id, 8, 1);
                                ScreenLayout.applyScreenState(GameState.currentIndex);
                                GameState.setElementVisible(4, 36, false);
                                SaveManager.saveCars();
                            }
                        }
                    } else if (GameFlow.spendResource(1, RaceTrack.getTrackEntry(index, 17 + GameFlow.getTableValue(RaceTrack.getTrackEntry(index, 0), 8) * 5))) {
                        GameState.playSound(36);
                        GameFlow.addTableValue(id, 1, RaceTrack.getTrackEntry(index, 19 + GameFlow.getTableValue(RaceTrack.getTrackEntry(index, 0), 8) * 5));
                        GameFlow.addTableValue(id, 8, 1);
                        ScreenLayout.layoutFirstGroup(true);
                        ScreenLayout.refreshElementStates(GameState.currentIndex);
                    }
                    // Trigger 8 is checked after every slot 0 press, whether or not the payment
                    // went through.
                    Validator.checkTrigger(8);
                    break;
                }
                case 37: {
                    // Unlock slot 0 when the other slots reached the required tier
                    int level = GameFlow.getTableValue(trackId, 8);
                    // The other three slots must be at or above the tier of this slot's level. On
                    // success, this slot's buy button is shown and enabled and its lock element
                    // hidden. Each other slot whose buy button is hidden gets its lock element
                    // shown. Only slot 0 checks trigger 7. On failure, the locked message names
                    // the tier.
                    if (allUpgradesAtLeast(0, level)) {
                        GameState.playSound(24);
                        GameState.setElementVisible(4, 36, true);
                        GameState.setElementEnabled(4, 36, true);
                        GameState.setElementVisible(4, 37, false);
                        if (!GameState.isElementVisible(4, 41)) {
                            GameState.setElementVisible(4, 41, false);
                            GameState.setElementVisible(4, 42, true);
                        }
                        if (!GameState.isElementVisible(4, 46)) {
                            GameState.setElementVisible(4, 46, false);
                            GameState.setElementVisible(4, 47, true);
                        }
                        if (!GameState.isElementVisible(4, 51)) {
                            GameState.setElementVisible(4, 51, false);
                            GameState.setElementVisible(4, 52, true);
                        }
                        Validator.checkTrigger(7);
                        break;
                    }
                    showLockedMessage(level);
                    break;
                }
                case 41: {
                    // Buy the next upgrade of slot 1
                    int index;
                    // Follows the same purchase flow as slot 0, with strip columns 42 to 45 per
                    // level, GameFlow level column 9, stat column 2, timer column 13 and
                    // pendingTier 2. No Validator trigger follows.
                    int id = RaceTrack.getTrackEntry(index = GameState.currentIndex, 0);
                    if (RaceTrack.getTrackEntry(index, 43 + GameFlow.getTableValue(RaceTrack.getTrackEntry(index, 0), 9) * 5) == 0) {
                        GameState.pendingTier = 2;
                        if (GameFlow.spendResource(0, RaceTrack.getTrackEntry(index, 42 + GameFlow.getTableValue(RaceTrack.getTrackEntry(index, 0), 9) * 5))) {
                            GameState.playSound(36);
                            int duration;
                            if ((duration = RaceTrack.getTrackEntry(index, 45 + GameFlow.getTableValue(RaceTrack.getTrackEntry(index, 0), 9) * 5) * 1000) > 0) {
                                GameFlow.setTableValue(id, 13, duration);
                            } else {
                                GameFlow.addTableValue(id, 2, RaceTrack.getTrackEntry(indexOfId(id), 44 + GameFlow.getTableValue(RaceTrack.getTrackEntry(indexOfId(id), 0), 9) * 5));
                                GameFlow.addTableValue(id, 9, 1);
                                ScreenLayout.applyScreenState(GameState.currentIndex);
                                GameState.setElementVisible(4, 41, false);
                                SaveManager.saveCars();
                            }
                        }
                    } else if (GameFlow.spendResource(1, RaceTrack.getTrackEntry(index, 42 + GameFlow.getTableValue(RaceTrack.getTrackEntry(index, 0), 9) * 5))) {
                        GameState.playSound(36);
                        GameFlow.addTableValue(id, 2, RaceTrack.getTrackEntry(index, 44 + GameFlow.getTableValue(RaceTrack.getTrackEntry(index, 0), 9) * 5));
                        GameFlow.addTableValue(id, 9, 1);
                        ScreenLayout.layoutSecondGroup(true);
                        ScreenLayout.refreshElementStates(GameState.currentIndex);
                    }
                    break;
                }
                case 42: {
                    // Unlock slot 1 when the other slots reached the required tier
                    int level = GameFlow.getTableValue(trackId, 9);
                    // Follows the same unlock rule as slot 0, using level column 9 for slot 1, and
                    // checks no Validator trigger on success.
                    if (allUpgradesAtLeast(1, level)) {
                        GameState.playSound(24);
                        GameState.setElementVisible(4, 41, true);
                        GameState.setElementEnabled(4, 41, true);
                        GameState.setElementVisible(4, 42, false);
                        if (!GameState.isElementVisible(4, 36)) {
                            GameState.setElementVisible(4, 36, false);
                            GameState.setElementVisible(4, 37, true);
                        }
                        if (!GameState.isElementVisible(4, 46)) {
                            GameState.setElementVisible(4, 46, false);
                            GameState.setElementVisible(4, 47, true);
                        }
                        if (!GameState.isElementVisible(4, 51)) {
                            GameState.setElementVisible(4, 51, false);
                            GameState.setElementVisible(4, 52, true);
                        }
                        break;
                    }
                    showLockedMessage(level);
                    break;
                }
                case 46: {
                    // Buy the next upgrade of slot 2
                    int index;
                    // Slot 2 uses strip columns 67 to 70 per level, GameFlow level column 11, stat
                    // column 4, timer column 15 and pendingTier 3. Slots are 25 columns apart in
                    // the strip entry.
                    int id = RaceTrack.getTrackEntry(index = GameState.currentIndex, 0);
                    if (RaceTrack.getTrackEntry(index, 68 + GameFlow.getTableValue(RaceTrack.getTrackEntry(index, 0), 11) * 5) == 0) {
                        GameState.pendingTier = 3;
                        if (GameFlow.spendResource(0, RaceTrack.getTrackEntry(index, 67 + GameFlow.getTableValue(RaceTrack.getTrackEntry(index, 0), 11) * 5))) {
                            GameState.playSound(36);
                            int duration;
                            if ((duration = RaceTrack.getTrackEntry(index, 70 + GameFlow.getTableValue(RaceTrack.getTrackEntry(index, 0), 11) * 5) * 1000) > 0) {
                                GameFlow.setTableValue(id, 15, duration);
                            } else {
                                GameFlow.addTableValue(id, 4, RaceTrack.getTrackEntry(indexOfId(id), 69 + GameFlow.getTableValue(RaceTrack.getTrackEntry(indexOfId(id), 0), 11) * 5));
                                GameFlow.addTableValue(id, 11, 1);
                                ScreenLayout.applyScreenState(GameState.currentIndex);
                                GameState.setElementVisible(4, 46, false);
                                SaveManager.saveCars();
                            }
                        }
                    } else if (GameFlow.spendResource(1, RaceTrack.getTrackEntry(index, 67 + GameFlow.getTableValue(RaceTrack.getTrackEntry(index, 0), 11) * 5))) {
                        GameState.playSound(36);
                        GameFlow.addTableValue(id, 4, RaceTrack.getTrackEntry(index, 69 + GameFlow.getTableValue(RaceTrack.getTrackEntry(index, 0), 11) * 5));
                        GameFlow.addTableValue(id, 11, 1);
                        ScreenLayout.layoutThirdGroup(true);
                        ScreenLayout.refreshElementStates(GameState.currentIndex);
                    }
                    break;
                }
                case 47: {
                    // Unlock slot 2 when the other slots reached the required tier
                    int level = GameFlow.getTableValue(trackId, 11);
                    // Follows the same unlock rule for slot 2, with its level read from column 11.
                    if (allUpgradesAtLeast(2, level)) {
                        GameState.playSound(24);
                        GameState.setElementVisible(4, 46, true);
                        GameState.setElementEnabled(4, 46, true);
                        GameState.setElementVisible(4, 47, false);
                        if (!GameState.isElementVisible(4, 36)) {
                            GameState.setElementVisible(4, 36, false);
                            GameState.setElementVisible(4, 37, true);
                        }
                        if (!GameState.isElementVisible(4, 41)) {
                            GameState.setElementVisible(4, 41, false);
                            GameState.setElementVisible(4, 42, true);
                        }
                        if (!GameState.isElementVisible(4, 51)) {
                            GameState.setElementVisible(4, 51, false);
                            GameState.setElementVisible(4, 52, true);
                        }
                        break;
                    }
                    showLockedMessage(level);
                    break;
                }
                case 51: {
                    // Buy the next upgrade of slot 3
                    int index;
                    // Slot 3 uses strip columns 92 to 95 per level, GameFlow level column 10, stat
                    // column 3, timer column 14 and pendingTier 4. The level columns of slots 2
                    // and 3 are 11 and 10, in that order.
                    int id = RaceTrack.getTrackEntry(index = GameState.currentIndex, 0);
                    if (RaceTrack.getTrackEntry(index, 93 + GameFlow.getTableValue(RaceTrack.getTrackEntry(index, 0), 10) * 5) == 0) {
                        GameState.pendingTier = 4;
                        if (GameFlow.spendResource(0, RaceTrack.getTrackEntry(index, 92 + GameFlow.getTableValue(RaceTrack.getTrackEntry(index, 0), 10) * 5))) {
                            GameState.playSound(36);
                            int duration;
                            if ((duration = RaceTrack.getTrackEntry(index, 95 + GameFlow.getTableValue(RaceTrack.getTrackEntry(index, 0), 10) * 5) * 1000) > 0) {
                                GameFlow.setTableValue(id, 14, duration);
                            } else {
                                GameFlow.addTableValue(id, 3, RaceTrack.getTrackEntry(indexOfId(id), 94 + GameFlow.getTableValue(RaceTrack.getTrackEntry(indexOfId(id), 0), 10) * 5));
                                GameFlow.addTableValue(id, 10, 1);
                                ScreenLayout.applyScreenState(GameState.currentIndex);
                                GameState.setElementVisible(4, 51, false);
                                SaveManager.saveCars();
                            }
                        }
                    } else if (GameFlow.spendResource(1, RaceTrack.getTrackEntry(index, 92 + GameFlow.getTableValue(RaceTrack.getTrackEntry(index, 0), 10) * 5))) {
                        GameState.playSound(36);
                        GameFlow.addTableValue(id, 3, RaceTrack.getTrackEntry(index, 94 + GameFlow.getTableValue(RaceTrack.getTrackEntry(index, 0), 10) * 5));
                        GameFlow.addTableValue(id, 10, 1);
                        ScreenLayout.layoutFourthGroup(true);
                        ScreenLayout.refreshElementStates(GameState.currentIndex);
                    }
                    break;
                }
                case 52: {
                    // Unlock slot 3 when the other slots reached the required tier
                    int level = GameFlow.getTableValue(trackId, 10);
                    // Follows the same unlock rule for slot 3, with its level read from column 10.
                    if (allUpgradesAtLeast(3, level)) {
                        GameState.playSound(24);
                        GameState.setElementVisible(4, 51, true);
                        GameState.setElementEnabled(4, 51, true);
                        GameState.setElementVisible(4, 52, false);
                        if (!GameState.isElementVisible(4, 36)) {
                            GameState.setElementVisible(4, 36, false);
                            GameState.setElementVisible(4, 37, true);
                        }
                        if (!GameState.isElementVisible(4, 46)) {
                            GameState.setElementVisible(4, 46, false);
                            GameState.setElementVisible(4, 47, true);
                        }
                        if (!GameState.isElementVisible(4, 41)) {
                            GameState.setElementVisible(4, 41, false);
                            GameState.setElementVisible(4, 42, true);
                        }
                        break;
                    }
                    showLockedMessage(level);
                    break;
                }
                case 9:
                case 10:
                    // The arrows move the strip one car, within the list, once the tutorial lets
                    // go of it.
                    int next = GameState.currentIndex + (source == 9 ? -1 : 1);
                    if (!GameState.skipNextEvent && next >= 0 && next < GameState.carList.length) {
                        GameState.playSound(25);
                        GameState.carIndex = next;
                        GameState.needsRecenter = true;
                        showCar(next);
                    }
                    break;
                case 72:
                    // Race button: start the race with the selected car if it is owned
                    GameState.pendingStage = RaceTrack.getTrackEntry(GameState.currentIndex, 0);
                    if (GameFlow.getTableValue(RaceTrack.getTrackEntry(GameState.currentIndex, 0), 0) == 1) {
                        // Column 14 of the current level's row in levelTable names a required car,
                        // or -1 for any car. On a mismatch, the press only reapplies the screen
                        // state.
                        if (RacerCar.findIndexByValue(GameState.levelTable[GameState.currentLevel][14]) == GameState.pendingStage || GameState.levelTable[GameState.currentLevel][14] == -1) {
                            GameState.stopAllSounds();
                            Validator.checkTrigger(2);
                            // Entry needs career mode (rankLocked), enough total score for the pending level, and
                            // a slot state other than 3 (done) at that level. Otherwise message 2007 is
                            // shown.
                            if (GameState.rankLocked && GameState.getTotalScore() >= SceneController.getLevelEntryScore(GameState.pendingLevel) && SceneController.getSlotState(GameState.pendingLevel) != 3) {
                                GameState.setFlag(15, false);
                                // The screen is filled with opaque black before setupLevel and the
                                // switch to scene 15.
                                GameCanvas.graphics.setColor(-16777216);
                                GameCanvas.fillRect(GameCanvas.graphics, 0, 0, GameCanvas.SCREEN_WIDTH, GameCanvas.SCREEN_HEIGHT, true);
                                GameState.setupLevel(GameState.pendingLevel);
                                GameState.switchScene(15);
                                GameState.playSound(24);
                            } else {
                                GameState.needsRetry = false;
                                GameState.playSound(27);
                                GameState.startMessage(2007);
                            }
                        }
                    } else {
                        // For a car that is not owned, id 9 shows text 370 and any other car shows
                        // text 5134 with strip column 4 filled in. When needsRetry is set,
                        // pendingStage goes back to retryStage.
                        if (GameState.pendingStage == 9) {
                            GameState.showDialog(0, GameState.getText(370), 1, GameState.getText(2163));
                        } else {
                            GameState.formatArgs[0] = String.valueOf(RaceTrack.getTrackEntry(GameState.currentIndex, 4));
                            GameState.showDialog(0, GameCanvas.formatText(GameState.getText(5134), GameState.formatArgs), 1, GameState.getText(2163));
                        }
                        if (GameState.needsRetry) {
                            GameState.pendingStage = GameState.retryStage;
                        }
                    }
                    // The screen state is reapplied after every race button press, whichever
                    // branch ran.
                    ScreenLayout.applyScreenState(GameState.currentIndex);
                    break;
                default:
                    break;
            }
        }
        if (code == 13) {
            // With shownState 0 and outside tutorial step 1, only elements 3*i and 3*i+1 of layer
            // 8 stay visible for current car i; car 2, for example, shows elements 6 and 7. The
            // layer is drawn at the strip's scroll offsets, and the clip is then reset to the full
            // screen.
            if (GameState.shownState == 0) {
                if (GameState.tutorialStep != 1) {
                    for (int element = 0; element < GameState.getItemCount(8); element++) {
                        if (element != 3 * GameState.currentIndex && element != 3 * GameState.currentIndex + 1) {
                            GameState.setElementVisible(8, element, false);
                        } else {
                            GameState.setElementVisible(8, element, true);
                        }
                    }
                }
                GameState.drawLayer(8, GameState.garageScroll.getOffsetX(), GameState.garageScroll.getOffsetY());
                GameCanvas.setClip(GameCanvas.graphics, 0, 0, GameCanvas.SCREEN_WIDTH, GameCanvas.SCREEN_HEIGHT, true);
            } else {
                GameCanvas.setClip(GameCanvas.graphics, 0, 0, GameCanvas.SCREEN_WIDTH, GameCanvas.SCREEN_HEIGHT, true);
            }
        }
        if (code == 1) {
            // Code 1 clears skipNextEvent, which lets touch scrolling and the arrows work again.
            GameState.skipNextEvent = false;
        }
    }

    /**
     * Shows car item of the strip. The four purchase buttons are set before applyScreenState so
     * that the new item starts from a known state: shown for an owned car, as on entry, hidden
     * for one not yet won.
     */
    private static void showCar(int item) {
        // A car counts as owned when GameFlow column 0 of its id is exactly 1.
        boolean owned = GameFlow.getTableValue(RaceTrack.getTrackEntry(item, 0), 0) == 1;
        GameState.setElementVisible(4, 36, owned);
        GameState.setElementVisible(4, 41, owned);
        GameState.setElementVisible(4, 46, owned);
        GameState.setElementVisible(4, 51, owned);
        ScreenLayout.applyScreenState(item);
    }

    static void scrollToItem(int trackId) {
        // The loop does not stop at a match, so the last car with the given id wins. An id that is
        // not found selects car 0 and leaves the scroll offset unchanged. A found id sets the
        // offset to the negated cell offset of that car, and applyScreenState refreshes the screen
        // for it.
        int found = -1;
        for (int item = 0; item < GameState.carList.length; item++) {
            if (RaceTrack.getTrackEntry(item, 0) == trackId) {
                found = item;
            }
        }
        int item = found;
        if (found != -1) {
            GameState.garageScroll.offsetX = -GameState.garageScroll.getCellOffsetX(item);
        } else {
            item = 0;
        }
        GameState.carIndex = item;
        ScreenLayout.applyScreenState(item);
    }

    private static int indexOfId(int trackId) {
        // Returns the first strip index whose id equals trackId, or -1 when no car has it.
        for (int i = 0; i < GameState.carList.length; i++) {
            if (RaceTrack.getTrackEntry(i, 0) == trackId) {
                return i;
            }
        }
        return -1;
    }

    static void updateSlot0(int trackIndex) {
        int trackId;
        // Three states come from the level in GameFlow column 8 compared with getSlotCount:
        // purchasable with a price, waiting on a timer in column 12, or maxed. The discount
        // elements 38 to 40 are reset first, so no leftover discount from the previous car or
        // frame stays on screen.
        int level = GameFlow.getTableValue(trackId = RaceTrack.getTrackEntry(trackIndex, 0), 8);
        GameState.resetElement(4, 39);
        GameState.resetElement(4, 38);
        GameState.resetElement(4, 40);
        updateSlotLabels(0);
        if (level < GameState.getSlotCount(trackIndex, 0)) {
            GameState.setElementLocked(4, 36, false);
            int duration;
            if ((duration = GameFlow.getTableValue(trackId, 12)) <= 0) {
                // Lock hint 56 shows while the other slots are below this level's tier.
                GameState.setElementVisible(4, 56, !allUpgradesAtLeast(0, level));
                ScreenLayout.layoutFirstGroup(true);
                int currency = RaceTrack.getTrackEntry(trackIndex, 18 + GameFlow.getTableValue(RaceTrack.getTrackEntry(trackIndex, 0), 8) * 5);
                int price = RaceTrack.getTrackEntry(trackIndex, 17 + GameFlow.getTableValue(RaceTrack.getTrackEntry(trackIndex, 0), 8) * 5);
                int originalPrice = RaceTrack.getTrackOriginal(trackIndex, 17 + GameFlow.getTableValue(RaceTrack.getTrackEntry(trackIndex, 0), 8) * 5);
                GameState.setElementLabel(4, 36, GameCanvas.formatNumber(price, GameState.language));
                GameState.setElementValue(4, 36, 19, 39);
                // Sub-value 20 of the buy button selects between the two currencies: 2 for
                // currency 0, 1 otherwise.
                if (currency == 0) {
                    GameState.setElementValue(4, 36, 20, 2);
                } else {
                    GameState.setElementValue(4, 36, 20, 1);
                }
                // Discounted: show the percentage and the original price
                if (price < originalPrice) {
                    GameState.setElementVisible(4, 39, true);
                    GameState.setElementHighlighted(4, 38, true);
                    GameState.setElementVisible(4, 40, true);
                    // The discount is shown as a negative whole percent. For example, price 75 of
                    // 100 gives -(100 - 75) = -25, and price 2 of 3 gives 66 and so -34, because
                    // of integer division.
                    GameState.setElementLabel(4, 39, SceneController.formatPercent(-(100 - price * 100 / originalPrice)));
                    GameState.setElementText(4, 38, GameCanvas.formatNumber(originalPrice, GameState.language));
                    GameState.setElementValue(4, 36, 17, 10);
                }
                return;
            }
            // A positive timer replaces the price with the remaining time, clears sub-value 19,
            // and shows the button over its lock element.
            GameState.setElementValue(4, 36, 19, -1);
            GameState.setElementLabel(4, 36, GameState.formatTime(duration, false, false, false));
            GameState.setElementVisible(4, 36, true);
            GameState.setElementVisible(4, 37, false);
        } else {
            // At the slot count, the button shows text 5121, locked, with sub-value 19 cleared and
            // no lock hint.
            GameState.setElementVisible(4, 36, true);
            GameState.setElementVisible(4, 37, false);
            GameState.setElementLocked(4, 36, true);
            GameState.setElementLabel(4, 36, GameState.getText(5121));
            GameState.setElementVisible(4, 56, false);
            GameState.setElementValue(4, 36, 19, -1);
        }
    }

    static void updateSlot1(int trackIndex) {
        int trackId;
        // Works as updateSlot0 for slot 1: strip columns 42 to 44, GameFlow level column 9, timer
        // column 13, elements 41 to 45, and lock hint 57.
        int level = GameFlow.getTableValue(trackId = RaceTrack.getTrackEntry(trackIndex, 0), 9);
        GameState.resetElement(4, 43);
        GameState.resetElement(4, 44);
        GameState.resetElement(4, 45);
        updateSlotLabels(1);
        if (level < GameState.getSlotCount(trackIndex, 1)) {
            GameState.setElementLocked(4, 41, false);
            int duration;
            if ((duration = GameFlow.getTableValue(trackId, 13)) <= 0) {
                GameState.setElementVisible(4, 57, !allUpgradesAtLeast(1, level));
                ScreenLayout.layoutSecondGroup(true);
                int currency = RaceTrack.getTrackEntry(trackIndex, 43 + GameFlow.getTableValue(RaceTrack.getTrackEntry(trackIndex, 0), 9) * 5);
                int price = RaceTrack.getTrackEntry(trackIndex, 42 + GameFlow.getTableValue(RaceTrack.getTrackEntry(trackIndex, 0), 9) * 5);
                int originalPrice = RaceTrack.getTrackOriginal(trackIndex, 42 + GameFlow.getTableValue(RaceTrack.getTrackEntry(trackIndex, 0), 9) * 5);
                GameState.setElementLabel(4, 41, GameCanvas.formatNumber(price, GameState.language));
                GameState.setElementValue(4, 41, 19, 39);
                if (currency == 0) {
                    GameState.setElementValue(4, 41, 20, 2);
                } else {
                    GameState.setElementValue(4, 41, 20, 1);
                }
                if (price < originalPrice) {
                    GameState.setElementVisible(4, 43, true);
                    GameState.setElementHighlighted(4, 44, true);
                    GameState.setElementVisible(4, 45, true);
                    GameState.setElementLabel(4, 43, SceneController.formatPercent(-(100 - price * 100 / originalPrice)));
                    GameState.setElementText(4, 44, GameCanvas.formatNumber(originalPrice, GameState.language));
                    GameState.setElementValue(4, 41, 17, 10);
                }
                return;
            }
            GameState.setElementValue(4, 41, 19, -1);
            GameState.setElementLabel(4, 41, GameState.formatTime(duration, false, false, false));
            GameState.setElementVisible(4, 41, true);
            GameState.setElementVisible(4, 42, false);
        } else {
            GameState.setElementVisible(4, 41, true);
            GameState.setElementVisible(4, 42, false);
            GameState.setElementLocked(4, 41, true);
            GameState.setElementLabel(4, 41, GameState.getText(5121));
            GameState.setElementVisible(4, 57, false);
            GameState.setElementValue(4, 41, 19, -1);
        }
    }

    static void updateSlot2(int trackIndex) {
        int trackId;
        // Works as updateSlot0 for slot 2: strip columns 67 to 69, GameFlow level column 11, timer
        // column 15, elements 46 to 50, and lock hint 58.
        int level = GameFlow.getTableValue(trackId = RaceTrack.getTrackEntry(trackIndex, 0), 11);
        GameState.resetElement(4, 49);
        GameState.resetElement(4, 48);
        GameState.resetElement(4, 50);
        updateSlotLabels(2);
        if (level < GameState.getSlotCount(trackIndex, 2)) {
            GameState.setElementLocked(4, 46, false);
            int duration;
            if ((duration = GameFlow.getTableValue(trackId, 15)) <= 0) {
                GameState.setElementVisible(4, 58, !allUpgradesAtLeast(2, level));
                ScreenLayout.layoutThirdGroup(true);
                int currency = RaceTrack.getTrackEntry(trackIndex, 68 + GameFlow.getTableValue(RaceTrack.getTrackEntry(trackIndex, 0), 11) * 5);
                int price = RaceTrack.getTrackEntry(trackIndex, 67 + GameFlow.getTableValue(RaceTrack.getTrackEntry(trackIndex, 0), 11) * 5);
                int originalPrice = RaceTrack.getTrackOriginal(trackIndex, 67 + GameFlow.getTableValue(RaceTrack.getTrackEntry(trackIndex, 0), 11) * 5);
                GameState.setElementLabel(4, 46, GameCanvas.formatNumber(price, GameState.language));
                GameState.setElementValue(4, 46, 19, 39);
                if (currency == 0) {
                    GameState.setElementValue(4, 46, 20, 2);
                } else {
                    GameState.setElementValue(4, 46, 20, 1);
                }
                if (price < originalPrice) {
                    GameState.setElementVisible(4, 49, true);
                    GameState.setElementHighlighted(4, 48, true);
                    GameState.setElementVisible(4, 50, true);
                    GameState.setElementLabel(4, 49, SceneController.formatPercent(-(100 - price * 100 / originalPrice)));
                    GameState.setElementText(4, 48, GameCanvas.formatNumber(originalPrice, GameState.language));
                    GameState.setElementValue(4, 46, 17, 10);
                }
                return;
            }
            GameState.setElementValue(4, 46, 19, -1);
            GameState.setElementLabel(4, 46, GameState.formatTime(duration, false, false, false));
            GameState.setElementVisible(4, 46, true);
            GameState.setElementVisible(4, 47, false);
        } else {
            GameState.setElementVisible(4, 46, true);
            GameState.setElementVisible(4, 47, false);
            GameState.setElementLocked(4, 46, true);
            GameState.setElementLabel(4, 46, GameState.getText(5121));
            GameState.setElementVisible(4, 58, false);
            GameState.setElementValue(4, 46, 19, -1);
        }
    }

    static void updateSlot3(int trackIndex) {
        int trackId;
        // Works as updateSlot0 for slot 3: strip columns 92 to 94, GameFlow level column 10, timer
        // column 14, elements 51 to 55, and lock hint 59.
        int level = GameFlow.getTableValue(trackId = RaceTrack.getTrackEntry(trackIndex, 0), 10);
        GameState.resetElement(4, 53);
        GameState.resetElement(4, 54);
        GameState.resetElement(4, 55);
        updateSlotLabels(3);
        if (level < GameState.getSlotCount(trackIndex, 3)) {
            GameState.setElementLocked(4, 51, false);
            int duration;
            if ((duration = GameFlow.getTableValue(trackId, 14)) <= 0) {
                GameState.setElementVisible(4, 59, !allUpgradesAtLeast(3, level));
                ScreenLayout.layoutFourthGroup(true);
                int currency = RaceTrack.getTrackEntry(trackIndex, 93 + GameFlow.getTableValue(RaceTrack.getTrackEntry(trackIndex, 0), 10) * 5);
                int price = RaceTrack.getTrackEntry(trackIndex, 92 + GameFlow.getTableValue(RaceTrack.getTrackEntry(trackIndex, 0), 10) * 5);
                int originalPrice = RaceTrack.getTrackOriginal(trackIndex, 92 + GameFlow.getTableValue(RaceTrack.getTrackEntry(trackIndex, 0), 10) * 5);
                GameState.setElementLabel(4, 51, GameCanvas.formatNumber(price, GameState.language));
                GameState.setElementValue(4, 51, 19, 39);
                if (currency == 0) {
                    GameState.setElementValue(4, 51, 20, 2);
                } else {
                    GameState.setElementValue(4, 51, 20, 1);
                }
                if (price < originalPrice) {
                    GameState.setElementVisible(4, 53, true);
                    GameState.setElementHighlighted(4, 54, true);
                    GameState.setElementVisible(4, 55, true);
                    GameState.setElementLabel(4, 53, SceneController.formatPercent(-(100 - price * 100 / originalPrice)));
                    GameState.setElementText(4, 54, GameCanvas.formatNumber(originalPrice, GameState.language));
                    GameState.setElementValue(4, 51, 17, 10);
                }
                return;
            }
            GameState.setElementValue(4, 51, 19, -1);
            GameState.setElementLabel(4, 51, GameState.formatTime(duration, false, false, false));
            GameState.setElementVisible(4, 51, true);
            GameState.setElementVisible(4, 52, false);
        } else {
            GameState.setElementVisible(4, 51, true);
            GameState.setElementVisible(4, 52, false);
            GameState.setElementLocked(4, 51, true);
            GameState.setElementLabel(4, 51, GameState.getText(5121));
            GameState.setElementVisible(4, 59, false);
            GameState.setElementValue(4, 51, 19, -1);
        }
    }

    private static int tierIndex(int level) {
        // Levels 1 to 5 all map to tier 0, and any other level, including 0, maps to -1.
        // showLockedMessage therefore names tier 1 or 0, and allUpgradesAtLeast compares against 0
        // or -1.
        int tier = -1;
        switch (level) {
            case 1:
                tier = 0;
                break;
            case 2:
                tier = 0;
                break;
            case 3:
                tier = 0;
                break;
            case 4:
                tier = 0;
                break;
            case 5:
                tier = 0;
                break;
            default:
                break;
        }
        return tier;
    }

    private static void showLockedMessage(int level) {
        // Text 341 gets the one-based tier at its '#' marker and is shown in a dialog with no
        // second text.
        int tier = tierIndex(level);
        String pattern = GameState.getText(341);
        GameState.formatArgs[0] = GameCanvas.formatNumber(tier + 1, GameState.language);
        GameState.showDialog(0, GameState.replaceArg(pattern, GameState.formatArgs, '#'), 0, null);
    }

    private static void updateSlotLabels(int slotIndex) {
        int trackId = RaceTrack.getTrackEntry(GameState.currentIndex, 0);
        // Copies the widths of the four lock elements 37, 42, 47 and 52 into value 4 of label
        // elements 25, 28, 31 and 34 on each call, then writes the level text for one slot. An
        // unknown slotIndex leaves level and maxLevel at -1 and writes nothing.
        GameState.setElementValue(4, 25, 4, GameState.getElementWidth(4, 37));
        GameState.setElementValue(4, 28, 4, GameState.getElementWidth(4, 42));
        GameState.setElementValue(4, 31, 4, GameState.getElementWidth(4, 47));
        GameState.setElementValue(4, 34, 4, GameState.getElementWidth(4, 52));
        int level = -1;
        int maxLevel = -1;
        if (slotIndex == 0) {
            level = GameFlow.getTableValue(trackId, 8);
            maxLevel = GameState.getSlotCount(GameState.currentIndex, 0);
        } else if (slotIndex == 1) {
            level = GameFlow.getTableValue(trackId, 9);
            maxLevel = GameState.getSlotCount(GameState.currentIndex, 1);
        } else if (slotIndex == 2) {
            level = GameFlow.getTableValue(trackId, 11);
            maxLevel = GameState.getSlotCount(GameState.currentIndex, 2);
        } else if (slotIndex == 3) {
            level = GameFlow.getTableValue(trackId, 10);
            maxLevel = GameState.getSlotCount(GameState.currentIndex, 3);
        }
        String pattern = GameState.getText(342);
        // Both numbers are shown one-based. For example, level 2 with a slot count of 4 writes 3
        // at the '#' marker and 5 at '%' in text 342.
        GameState.formatArgs[0] = GameCanvas.formatNumber(level + 1, GameState.language);
        String withLevel = GameState.replaceArg(pattern, GameState.formatArgs, '#');
        GameState.formatArgs[0] = GameCanvas.formatNumber(maxLevel + 1, GameState.language);
        String text = GameState.replaceArg(withLevel, GameState.formatArgs, '%');
        if (slotIndex == 0) {
            GameState.setElementText(4, 25, text);
            return;
        }
        if (slotIndex == 1) {
            GameState.setElementText(4, 28, text);
            return;
        }
        if (slotIndex == 2) {
            GameState.setElementText(4, 31, text);
            return;
        }
        if (slotIndex == 3) {
            GameState.setElementText(4, 34, text);
        }
    }

    static boolean allUpgradesAtLeast(int slotIndex, int level) {
        // Compares the other three slots' levels with the tier of the given level; an unknown slot
        // index returns false. With tier 0 any levels of 0 or more pass, and with tier -1 any
        // level of -1 or more passes.
        int tier = tierIndex(level);
        boolean reached = false;
        int trackId = RaceTrack.getTrackEntry(GameState.currentIndex, 0);
        if (slotIndex == 0) {
            int k = GameFlow.getTableValue(trackId, 9);
            int m = GameFlow.getTableValue(trackId, 11);
            int n = GameFlow.getTableValue(trackId, 10);
            if (k >= tier && m >= tier && n >= tier) {
                reached = true;
            }
        } else if (slotIndex == 1) {
            int k = GameFlow.getTableValue(trackId, 8);
            int m = GameFlow.getTableValue(trackId, 11);
            int n = GameFlow.getTableValue(trackId, 10);
            if (k >= tier && m >= tier && n >= tier) {
                reached = true;
            }
        } else if (slotIndex == 2) {
            int k = GameFlow.getTableValue(trackId, 8);
            int m = GameFlow.getTableValue(trackId, 9);
            int n = GameFlow.getTableValue(trackId, 10);
            if (m >= tier && k >= tier && n >= tier) {
                reached = true;
            }
        } else if (slotIndex == 3) {
            int k = GameFlow.getTableValue(trackId, 8);
            int m = GameFlow.getTableValue(trackId, 9);
            int n = GameFlow.getTableValue(trackId, 11);
            if (m >= tier && n >= tier && k >= tier) {
                reached = true;
            }
        }
        return reached;
    }

    static void updateMenuInfo() {
        // Language 17 sets value 17 of element 6,2 to -3.
        if (GameState.language == 17) {
            GameState.setElementValue(6, 2, 17, -3);
        }
        int resource = GameFlow.getResource(0);
        // Resource 0 is shown capped at 999999.
        GameState.setElementText(6, 11, GameCanvas.formatNumber(Math.min(999999, resource), GameState.language));
        // Element 6,5 shows only when bit 4 of featureFlags is set and the application property is
        // anything but the string 0. A missing property also counts, since equals returns false
        // for null.
        if ((GameState.featureFlags & 4) != 0 && !"0".equals(GloftCRSM.instance.getAppProperty("URL-TEMPLATE-GAME"))) {
            GameState.setElementVisible(6, 5, true);
            return;
        }
        GameState.setElementVisible(6, 5, false);
    }

    static void updateTimerBar() {
        // Mirrors updateProgress for element 43,22: value 7 is 22 plus timerValue. Reaching
        // timerGoal sets timerDone false. Below the goal, timerDone is set true and timerDelay
        // goes back to 300.
        GameState.setElementValue(43, 22, 7, 22 + GameState.timerValue);
        if (GameState.timerValue >= GameState.timerGoal) {
            GameState.timerDone = false;
            return;
        }
        GameState.timerDone = true;
        GameState.timerDelay = 300;
    }

    // Lifecycle handler of the scrollable item list screen
    public static void onStateChange(int code) {
        if (code == 0) {
            // On entry, four layout values of layer 14 are restored from defaultLayouts, undoing
            // any changes left from an earlier visit, and GameFlow entry 19 is marked until code 1
            // unmarks it.
            GameState.scrollOffset = 0;
            GameState.clearInput();
            GameFlow.setMarked(19, true);
            GameState.setElementValue(14, 10, 3, GameState.defaultLayouts[14][10][3]);
            GameState.setElementValue(14, 8, 3, GameState.defaultLayouts[14][8][3]);
            GameState.setElementValue(14, 5, 9, GameState.defaultLayouts[14][5][9]);
            GameState.setElementValue(14, 4, 7, GameState.defaultLayouts[14][4][7]);
        }
        // Code 5 arriving with menuSource 2 shows message 2018, guarded by tryTriggerOnce.
        if (code == 5 && GameState.menuSource == 2 && ScreenLayout.tryTriggerOnce()) {
            GameState.playSound(23);
            GameState.startMessage(2018);
        }
        if (code == 1) {
            GameFlow.setMarked(19, false);
            // Leaving for screen 5 drops itemScroll, so whatever builds the list next must create
            // a new layout before code 2 runs again.
            if (GameState.nextScreen == 5) {
                GameState.itemScroll = null;
            }
        }
        if (code == 2) {
            GameState.itemScroll.updateScroll();
            int penX = GameState.penX;
            int penY = GameState.penY;
            int[] rect;
            GameState.getElementRect(rect = new int[4], 14, 4);
            // All touch handling needs the pen inside the bounds of element 14,4; a touch outside
            // is passed on with offsets of 10000.
            if (GameState.isTouchPressed(penX, penY, rect)) {
                if (GameState.isTouchHeld()) {
                    // Moving more than 5 pixels turns the touch into a scroll
                    if ((GameState.scrollPos - GameState.pointerY < 0 ? -(GameState.scrollPos - GameState.pointerY) : GameState.scrollPos - GameState.pointerY) >= 5) {
                        GameState.inputAllowed = false;
                    } else {
                        GameState.inputAllowed = true;
                    }
                    // scrollPos holds the pointer y of the last held frame, so the 5 pixel test
                    // compares one frame with the next rather than with the press point.
                    GameState.itemScroll.scrollBy(GameState.touchX, GameState.touchY);
                    GameState.scrollPos = GameState.pointerY;
                }
                if (GameState.isTouchPressedOnce()) {
                    GameState.inputAllowed = true;
                }
                // Press, move and release events are each passed to handleScrollInput when
                // released, so one frame can handle more than one of them.
                if (ScreenLayout.isKeyReleased(GameState.pressEvent)) {
                    GameState.handleScrollInput(GameState.itemScroll, 14, 0, 0, GameState.pressEvent);
                }
                if (ScreenLayout.isKeyReleased(GameState.moveEvent)) {
                    GameState.handleScrollInput(GameState.itemScroll, 14, 0, 0, GameState.moveEvent);
                }
                if (ScreenLayout.isKeyReleased(GameState.releaseEvent)) {
                    new StringBuffer().append("## SCROLL RELEASE ## - s_bAllowInputInScroll:").append(GameState.inputAllowed);
                    // On release, the touch delta becomes the fling speed. A drag passes offsets
                    // of 10000 to handleScrollInput. A tap passes 0, and plays the click sound
                    // only after more than 10 pixels between startY and currentY. In both cases
                    // the sound also needs the offset strictly inside the scroll range.
                    GameState.itemScroll.setScrollSpeed(GameState.touchX, GameState.touchY, 4);
                    if (!GameState.inputAllowed) {
                        GameState.handleScrollInput(GameState.itemScroll, 14, 10000, 10000, GameState.releaseEvent);
                        if (GameState.itemScroll.getOffsetY() < 0 && GameState.itemScroll.getOffsetY() > GameState.itemScroll.getContentHeight() - GameState.itemScroll.computeHeight()) {
                            GameState.playSound(25);
                        }
                    } else {
                        if (GameState.itemScroll.getOffsetY() < 0 && GameState.itemScroll.getOffsetY() > GameState.itemScroll.getContentHeight() - GameState.itemScroll.computeHeight()) {
                            int moved;
                            if (GameState.startY > GameState.currentY) {
                                moved = GameState.startY - GameState.currentY;
                            } else {
                                moved = GameState.currentY - GameState.startY;
                            }
                            if (moved > 10) {
                                GameState.playSound(25);
                            }
                        }
                        GameState.handleScrollInput(GameState.itemScroll, 14, 0, 0, GameState.releaseEvent);
                    }
                }
            } else {
                GameState.handleScrollInput(GameState.itemScroll, 14, 10000, 10000, GameState.releaseEvent);
            }
            GameState.updateMenu(14, GameCanvas.frameTime);
            int offsetY;
            // The up arrow 7 shows when the list is scrolled below its top, meaning an offset
            // under 0. The down arrow 8 shows when the offset has not yet reached the end of the
            // range. Both show only for 5 or more items.
            if ((offsetY = GameState.itemScroll.getOffsetY()) < 0 && GameState.itemCount >= 5) {
                GameState.setElementValue(14, 7, 11, 1);
            } else {
                GameState.setElementValue(14, 7, 11, 0);
            }
            if (offsetY > GameState.itemScroll.getContentHeight() - GameState.itemScroll.computeHeight() && GameState.itemCount >= 5) {
                GameState.setElementValue(14, 8, 11, 1);
            } else {
                GameState.setElementValue(14, 8, 11, 0);
            }
        }
        if (code == 13) {
            // Elements 11 and 12 of layer 14 get property 11 cleared before layer 8 is drawn at
            // the list's scroll offsets.
            GameState.setElementValue(14, 11, 11, 0);
            GameState.setElementValue(14, 12, 11, 0);
            GameState.drawLayer(8, GameState.itemScroll.getOffsetX(), GameState.itemScroll.getOffsetY());
        }
    }

    static void refreshItemList() {
        // Updates element item of layer 8 in place. Entries whose column 2 is -1 show text
        // entry[0]; the others set sub-values 19 and 20 from columns 2 and 3. The element state
        // comes from itemStates.
        for (int item = 0; item < GameState.itemCount; item++) {
            int[] entry;
            if ((entry = GameState.itemTable[GameState.itemIds[item]])[2] == -1) {
                GameState.setElementLabel(8, item, GameState.getText(entry[0]));
            } else {
                GameState.setElementValue(8, item, 19, entry[2]);
                GameState.setElementValue(8, item, 20, entry[3]);
            }
            GameState.setElementState(8, item, GameState.itemStates[item]);
        }
    }

    // Fills the scrollable list layer with one cell per item
    static void buildItemList() {
        // Element 0 of layer 15 is a template that is reset and filled for each item, moved down
        // by the item's cell offset from the second item on, then copied into layer 8 one cell at
        // a time. cellStart grows by cellSize per item; with 3 cells per item, for example, item 2
        // occupies 6 to 8. itemScroll must exist before the call.
        int cellSize = GameState.getCellSize(15);
        int cellStart = 0;
        GameState.clearLayer(8);
        GameState.clearLayer(15);
        GameState.setContentSize(8, cellSize * GameState.itemCount);
        for (int item = 0; item < GameState.itemCount; item++) {
            GameState.resetElement(15, 0);
            int[] entry;
            if ((entry = GameState.itemTable[GameState.itemIds[item]])[2] == -1) {
                GameState.setElementLabel(15, 0, GameState.getText(entry[0]));
            } else {
                GameState.setElementValue(15, 0, 19, entry[2]);
                GameState.setElementValue(15, 0, 20, entry[3]);
            }
            GameState.setElementState(15, 0, GameState.itemStates[item]);
            if (item > 0) {
                GameState.setElementValue(15, 0, 3, GameState.defaultLayouts[15][0][3] + GameState.itemScroll.getCellOffsetY(item));
            }
            for (int cell = 0; cell < cellSize; cell++) {
                GameState.setCellLayout(15, 8, cell, cellStart, 1);
                cellStart++;
            }
        }
    }

    // Saves progress and swaps the on/off icon item, keeping the scroll position
    static void toggleItemIcon() {
        // Progress is saved before the list changes. The first item with id 18 or 19 becomes 18
        // when iconOn is set and 19 otherwise. With neither id present, nothing is rebuilt.
        SaveManager.saveProgress();
        int found = -1;
        for (int item = 0; item < GameState.itemCount; item++) {
            if (GameState.itemIds[item] == 18 || GameState.itemIds[item] == 19) {
                found = item;
                break;
            }
        }
        if (found >= 0) {
            int iconId;
            if (GameState.iconOn) {
                iconId = 18;
            } else {
                iconId = 19;
            }
            GameState.itemIds[found] = iconId;
            // The offset is read before resetPosition and restored after the rebuild, so the list
            // keeps its scroll position.
            int offsetY = GameState.itemScroll.getOffsetY();
            GameState.itemScroll.resetPosition();
            buildItemList();
            GameState.itemScroll.setOffsetY(offsetY);
        }
    }

    public static void updatePanelSlide(int code) {
        // Code 6 starts the slide in. Direction 1 starts 800 to the left, 2 starts 800 to the
        // right, and 3 starts 200 below. Direction 0 puts the panel at rest in state 0. A speed of
        // 500 over a time of 600 drives the per-frame step in code 2.
        if (code == 6) {
            if (GameState.panelDir == 1) {
                GameState.menuStates[20] = 1;
                GameState.panelDist = 800;
                GameState.panelSpeed = 500;
                GameState.panelTime = 600;
                GameState.menuOffsets[20][0] = -GameState.panelDist;
            } else if (GameState.panelDir == 2) {
                GameState.menuStates[20] = 1;
                GameState.panelDist = 800;
                GameState.panelSpeed = 500;
                GameState.panelTime = 600;
                GameState.menuOffsets[20][0] = GameState.panelDist;
            } else if (GameState.panelDir == 3) {
                GameState.menuStates[20] = 1;
                GameState.panelDist = 200;
                GameState.panelSpeed = 500;
                GameState.panelTime = 600;
                GameState.menuOffsets[20][1] = GameState.panelDist;
            } else if (GameState.panelDir == 0) {
                GameState.menuOffsets[20][0] = 0;
                GameState.menuOffsets[20][1] = 0;
                GameState.menuStates[20] = 0;
            }
        }
        if (code == 7) {
            // Code 7 puts the panel at rest, then starts the slide out in panelDirB's direction.
            // Direction 0 clears both directions and closes menu 20 at once.
            GameState.menuOffsets[20][0] = 0;
            GameState.menuOffsets[20][1] = 0;
            if (GameState.panelDirB == 1) {
                GameState.menuStates[20] = 2;
                GameState.panelDist = 800;
                GameState.panelSpeed = 500;
                GameState.panelTime = 600;
            } else if (GameState.panelDirB == 2) {
                GameState.menuStates[20] = 2;
                GameState.panelDist = 800;
                GameState.panelSpeed = 500;
                GameState.panelTime = 600;
            } else if (GameState.panelDirB == 3) {
                GameState.menuStates[20] = 2;
                GameState.panelDist = 200;
                GameState.panelSpeed = 500;
                GameState.panelTime = 600;
            } else if (GameState.panelDirB == 0) {
                GameState.panelDir = 0;
                GameState.panelDirB = 0;
                GameState.setMenuOpen(20, false, false);
            }
        }
        if (code == 0) {
            // Code 0 restarts the auto-hide count, writes panelText into element 16,1, and shows
            // the frame element 16,2 at panelX, panelY, panelW and panelH only when panelOpen is
            // set.
            GameState.clearInput();
            GameState.panelElapsed = 0;
            GameState.panelMoving = false;
            GameState.setElementText(16, 1, GameState.panelText);
            if (GameState.panelOpen) {
                GameState.setElementVisible(16, 2, true);
                GameState.setElementValue(16, 2, 2, GameState.panelX);
                GameState.setElementValue(16, 2, 3, GameState.panelY);
                GameState.setElementValue(16, 2, 4, GameState.panelW);
                GameState.setElementValue(16, 2, 5, GameState.panelH);
            } else {
                GameState.setElementVisible(16, 2, false);
            }
        }
        if (code == 2) {
            // menuStates[20] selects idle (0), slide in (1) or slide out (2). Any other value only
            // updates the menu.
            switch (GameState.menuStates[20]) {
                case 0:
                    // Idle: hide the panel after three seconds
                    if ((GameState.panelElapsed += GameCanvas.frameTime) >= 3000) {
                        GameState.setMenuOpen(20, false, true);
                    }
                    break;
                case 1: {
                    // Slide in
                    if (GameState.lockFlags[25]) {
                        return;
                    }
                    if (!GameState.panelMoving) {
                        GameState.panelMoving = true;
                        GameState.playSound(33);
                    }
                    // The step is frameTime scaled by 500/600. For example, 30 ms frames move 25
                    // pixels, so the 800 pixel slide takes 32 frames. The offset is clamped at 0,
                    // and state 0 then resumes the auto-hide count.
                    int step = GameCanvas.frameTime * GameState.panelSpeed / GameState.panelTime;
                    if (GameState.panelDir == 1) {
                        GameState.menuOffsets[20][0] += step;
                        if (GameState.menuOffsets[20][0] >= 0) {
                            GameState.menuOffsets[20][0] = 0;
                            GameState.menuStates[20] = 0;
                        }
                        break;
                    }
                    if (GameState.panelDir == 2) {
                        GameState.menuOffsets[20][0] -= step;
                        if (GameState.menuOffsets[20][0] <= 0) {
                            GameState.menuOffsets[20][0] = 0;
                            GameState.menuStates[20] = 0;
                        }
                        break;
                    }
                    if (GameState.panelDir == 3) {
                        GameState.menuOffsets[20][1] -= step;
                        if (GameState.menuOffsets[20][1] <= 0) {
                            GameState.menuOffsets[20][1] = 0;
                            GameState.menuStates[20] = 0;
                        }
                    }
                    break;
                }
                case 2: {
                    // Slide out
                    int step = GameCanvas.frameTime * GameState.panelSpeed / GameState.panelTime;
                    if (GameState.panelDirB == 1) {
                        GameState.menuOffsets[20][0] -= step;
                        if (GameState.menuOffsets[20][0] <= -GameState.panelDist) {
                            GameState.panelDir = 0;
                            GameState.panelDirB = 0;
                            GameState.setMenuOpen(20, false, false);
                        }
                        break;
                    }
                    if (GameState.panelDirB == 2) {
                        GameState.menuOffsets[20][0] += step;
                        if (GameState.menuOffsets[20][0] >= GameState.panelDist) {
                            GameState.panelDir = 0;
                            GameState.panelDirB = 0;
                            GameState.setMenuOpen(20, false, false);
                        }
                        break;
                    }
                    if (GameState.panelDirB == 3) {
                        GameState.menuOffsets[20][1] += step;
                        if (GameState.menuOffsets[20][1] >= GameState.panelDist) {
                            GameState.panelDir = 0;
                            GameState.panelDirB = 0;
                            GameState.setMenuOpen(20, false, false);
                        }
                    }
                    break;
                }
                default:
                    break;
            }
            GameState.updateMenu(16, GameCanvas.frameTime);
        }
    }

    // Auto-scrolling info panel built from text entries 35 to 294
    public static void showInfoPanel(int code) {
        if (code == 0) {
            // infoList is created on the first entry and dropped by code 1, so each entry after a
            // code 1 builds a new one.
            if (GameState.infoList == null) {
                GameState.infoList = new ScrollLayout(0, 0, 0);
            }
            GameState.clearInput();
            GameState.applyScreenLayout(25);
            GameState.setElementVisible(25, 8, false);
            GameState.setElementVisible(25, 9, false);
            GameFlow.setMarked(GameFlow.indexOfTarget(GameState.currentScreen), true);
            GameFlow.markFlagged(GameFlow.indexOfTarget(GameState.currentScreen), true);
            GameState.setHeader(true, 65, true, GameState.getText(2100));
            int width = GameState.screenBounds[2] - GameState.screenBounds[0];
            GameState.infoList.resetPosition();
            GameState.infoList.setSpacing(1);
            GameState.infoList.setOrientation(0);
            GameState.infoList.setContentWidth(GameState.defaultLayouts[25][2][8]);
            GameState.infoList.setContentHeight(GameState.defaultLayouts[25][2][9]);
            int lineCount = 0;
            // Counts the entries 35 to 294 that are missing or differ from the string VOID. The
            // layout below then uses the first lineCount entries starting at 35, in order.
            for (int line = 0; line < 260; line++) {
                if (GameState.getText(line + 35) == null || GameState.getText(line + 35).compareTo("VOID") != 0) {
                    lineCount++;
                }
            }
            GameState.infoList.allocate(lineCount);
            GameState.infoList.fillWidths(width + 1);
            GameState.infoList.fillHeights(16);
            GameState.infoList.fillCellX(width);
            GameState.infoList.fillCellY(GameState.defaultLayouts[25][2][11] + 15);
            GameState.clearLayer(26);
            // Layer 26 is sized for the template cell plus three elements for each extra line.
            GameState.setContentSize(26, GameState.getCellSize(26) + 3 * (lineCount - 1));
            for (int line = 0; line < lineCount; line++) {
                if (line != 0) {
                    GameState.copyElement(26, 0, line * 3);
                    GameState.copyElement(26, 1, line * 3 + 1);
                    GameState.copyElement(26, 2, line * 3 + 2);
                    short x0 = GameState.defaultLayouts[26][0][2];
                    short y0 = GameState.defaultLayouts[26][0][3];
                    GameState.setElementValue(26, line * 3, 2, x0 + GameState.infoList.getCellOffsetX(line));
                    GameState.setElementValue(26, line * 3, 3, y0 + GameState.infoList.getCellOffsetY(line));
                    short x1 = GameState.defaultLayouts[26][1][2];
                    short y1 = GameState.defaultLayouts[26][1][3];
                    GameState.setElementValue(26, line * 3 + 1, 2, x1 + GameState.infoList.getCellOffsetX(line));
                    GameState.setElementValue(26, line * 3 + 1, 3, y1 + GameState.infoList.getCellOffsetY(line));
                    short x2 = GameState.defaultLayouts[26][2][2];
                    short y2 = GameState.defaultLayouts[26][2][3];
                    GameState.setElementValue(26, line * 3 + 2, 2, x2 + GameState.infoList.getCellOffsetX(line));
                    GameState.setElementValue(26, line * 3 + 2, 3, y2 + GameState.infoList.getCellOffsetY(line));
                }
                GameState.setTextAlign(0);
                String text = GameState.getText(line + 35);
                String versionText;
                int marker;
                // Entry 37 gets the application version in place of its '%' marker
                if (line + 35 == 37 && (versionText = GameState.getText(37)) != null && (marker = versionText.indexOf(37)) != -1) {
                    text = new StringBuffer().append(versionText.substring(0, marker)).append(GameCanvas.getAppProperty("MIDlet-Version"))
                            .append(versionText.substring(marker + 1)).toString();
                }
                // A missing text becomes a single space, so the style check and text layout never
                // see null.
                if (text == null) {
                    text = " ";
                }
                // A leading backslash and digit select the line style
                char style = '0';
                if (text.length() >= 2 && text.charAt(0) == '\\') {
                    style = text.charAt(1);
                }
                // Styles 2 and 3 drop the two prefix characters, set value 9 of the text element,
                // and show the same body highlighted in the middle element. Any other text is
                // shown whole, with the highlight off.
                switch (style) {
                    case '2':
                    case '3': {
                        String body = text.substring(2);
                        GameState.setElementText(26, 2 + line * 3, body);
                        GameState.setElementValue(26, 2 + line * 3, 9, 1);
                        GameState.setElementHighlighted(26, 1 + line * 3, true);
                        GameState.setElementText(26, 1 + line * 3, body);
                        break;
                    }
                    default:
                        GameState.setElementText(26, 2 + line * 3, text);
                        GameState.setElementHighlighted(26, 1 + line * 3, false);
                        break;
                }
                int element = 2 + line * 3;
                short maxWidth = GameState.defaultLayouts[26][element][6];
                short maxHeight = GameState.defaultLayouts[26][element][7];
                short[] lines = GameState.fonts[0].layoutText(text, maxWidth, false);
                int lineHeight = GameState.fonts[0].getLineHeight() + GameState.fonts[0].getSpacing();
                // Grow the cell when the wrapped text is taller than the element
                if (maxHeight < lines[0] * lineHeight) {
                    // The block height is lines[0] times the line height. For example, 3 lines at
                    // 14 pixels need 42; when that is more than the element height, the cell grows
                    // to 42, the text element sits 21 - 20 = 1 below its cell position, and the
                    // middle element 21 below.
                    GameState.infoList.setHeightAt(line, lines[0] * lineHeight);
                    GameState.infoList.setCellY(line, lines[0] * lineHeight);
                    short textX = GameState.defaultLayouts[26][2][2];
                    short textY = GameState.defaultLayouts[26][2][3];
                    GameState.setElementValue(26, line * 3 + 2, 2, textX + GameState.infoList.getCellOffsetX(line));
                    GameState.setElementValue(26, line * 3 + 2, 3, textY + GameState.infoList.getCellOffsetY(line) + lines[0] * lineHeight / 2 - 20);
                    short shadowX = GameState.defaultLayouts[26][1][2];
                    short shadowY = GameState.defaultLayouts[26][1][3];
                    GameState.setElementValue(26, line * 3 + 1, 2, shadowX + GameState.infoList.getCellOffsetX(line));
                    GameState.setElementValue(26, line * 3 + 1, 3, shadowY + GameState.infoList.getCellOffsetY(line) + lines[0] * lineHeight / 2);
                }
            }
            // The hit box is element 25,2's position plus values 6 and 7, with size values 8 and
            // 9. mapOrigin turns pen coordinates into list coordinates for findCellAt.
            GameState.infoList.setFixedX(true);
            GameState.infoList.setCentered(false);
            GameState.mapOriginX = GameState.screenBounds[0];
            GameState.mapOriginY = GameState.screenBounds[1];
            GameState.hitBox[0] = GameState.defaultLayouts[25][2][2] + GameState.defaultLayouts[25][2][6];
            GameState.hitBox[1] = GameState.defaultLayouts[25][2][3] + GameState.defaultLayouts[25][2][7];
            GameState.hitBox[2] = GameState.defaultLayouts[25][2][8];
            GameState.hitBox[3] = GameState.defaultLayouts[25][2][9];
            GameState.infoList.resetPosition();
            // The list starts at offset 170, and is reset to 170 whenever the auto-scroll wraps.
            GameState.infoList.setOffsetY(170);
            if (GameState.isActive() && GameState.getTutorialStage() == 3) {
                GameState.showPopup();
            }
            // Sound 6 starts on entry unless an active state is already playing it.
            if (!GameState.isActive() || !GameState.isSoundPlaying(6)) {
                GameState.playSound(6);
            }
            GameState.infoPanelOpen = true;
        }
        if (code == 2) {
            // Sound 6 is restarted whenever no sound is playing or sound 6 is not, so the music
            // keeps looping on this screen.
            if (!GameState.isAnySoundPlaying()) {
                GameState.playSound(6);
            }
            if (!GameState.isActive() || !GameState.isSoundPlaying(6)) {
                GameState.playSound(6);
            }
            GameState.handleMenuInput(GameState.currentScreen);
            int penX = GameState.penX;
            int penY = GameState.penY;
            // A press outside element 6,2 pauses the auto-scroll. Any release resumes it, as does
            // a press in the top band whose height is value 7 of element 6,1.
            if (ScreenLayout.isKeyReleased(GameState.pressEvent) && !GameState.isElementPressed(6, 2)) {
                GameState.infoPanelOpen = false;
            }
            if (ScreenLayout.isKeyReleased(GameState.releaseEvent)) {
                GameState.infoPanelOpen = true;
            }
            if (ScreenLayout.isKeyReleased(GameState.pressEvent) && GameState.isInRect(penX, penY, 0, 0, GameCanvas.SCREEN_WIDTH, GameState.defaultLayouts[6][1][7])) {
                GameState.infoPanelOpen = true;
            }
            if (GameState.isInRect(penX, penY, GameState.hitBox[0], GameState.hitBox[1], GameState.hitBox[2], GameState.hitBox[3])) {
                if (GameState.isTouchHeld()) {
                    GameState.infoList.scrollBy(GameState.touchX, GameState.touchY);
                    // Moving more than 20 pixels from the press point turns the touch into a drag,
                    // so its release does not stop the list.
                    if ((GameState.pointerY - GameState.pressY < 0 ? -(GameState.pointerY - GameState.pressY) : GameState.pointerY - GameState.pressY) > 20) {
                        GameState.inputAllowed = false;
                    }
                }
                if (GameState.isTouchPressedOnce()) {
                    GameState.inputAllowed = true;
                }
                // A tap release sets a fling speed from the touch delta, then stops the scroll at
                // once when the pen is over a cell.
                if (GameState.inputAllowed && ScreenLayout.isKeyPressed(GameState.releaseEvent)) {
                    GameState.infoList.setScrollSpeed(GameState.touchX, GameState.touchY, 4);
                    if (GameState.infoList.findCellAt(GameState.penX - GameState.mapOriginX, GameState.penY - GameState.mapOriginY) >= 0) {
                        GameState.infoList.stopScroll();
                    }
                }
            }
            // Auto-scroll one pixel per frame and wrap around at the end
            if (GameState.infoPanelOpen) {
                GameState.infoList.setOffsetY(GameState.infoList.getOffsetY() - 1);
            }
            // The offset falls by one per frame while open. Once it is 200 or more past the end of
            // the scroll range, the list restarts at 170.
            if (GameState.infoList.getOffsetY() <= GameState.infoList.getContentHeight() - GameState.infoList.computeHeight() - 200) {
                GameState.infoList.resetPosition();
                GameState.infoList.setOffsetY(170);
            }
        }
        if (code == 13) {
            GameState.drawLayer(26, GameState.infoList.getOffsetX(), GameState.infoList.getOffsetY());
            GameCanvas.setClip(GameCanvas.graphics, 0, 0, GameCanvas.SCREEN_WIDTH, GameCanvas.SCREEN_HEIGHT, true);
        }
        if (code == 1) {
            // Code 1 drops infoList; code 0 recreates it on the next entry.
            GameState.infoList = null;
        }
    }

    // Horizontally paged stats panel
    public static void showStatsPanel(int code) {
        if (code == 0) {
            // A new stats layout is made on every entry. statsX and statsY start at page 0 and
            // later hold the previous and the current page.
            GameState.statsList = new ScrollLayout(0, 0, 0);
            GameState.clearInput();
            GameFlow.setMarked(GameFlow.indexOfTarget(GameState.currentScreen), true);
            GameFlow.markFlagged(GameFlow.indexOfTarget(GameState.currentScreen), true);
            GameState.setHeader(true, 65, false, GameState.getText(296 + GameState.statsPage));
            GameState.statsX = 0;
            GameState.statsY = 0;
            // screenBounds receives the bounds of element 28,0, which give the page width and
            // height.
            GameState.getElementRect(GameState.screenBounds, 28, 0);
            int width = GameState.screenBounds[2] - GameState.screenBounds[0];
            int height = GameState.screenBounds[3] - GameState.screenBounds[1];
            GameState.statsList.resetPosition();
            GameState.statsList.setSpacing(1);
            GameState.statsList.setOrientation(1);
            GameState.statsList.setContentWidth(GameState.defaultLayouts[27][2][8]);
            GameState.statsList.setContentHeight(GameState.defaultLayouts[27][2][9]);
            // Pages run from the start entry of statsRange up to, but not including, the end
            // entry. Trailing entries equal to the end entry are dropped. For example, range 10 to
            // 16 with entries 14 and 15 equal to entry 16 gives 6 - 2 = 4 pages.
            int pageCount = GameState.statsRange[GameState.statsPage][2] - GameState.statsRange[GameState.statsPage][1];
            // Trailing entries equal to the end entry are not shown
            for (int entry = GameState.statsRange[GameState.statsPage][2] - 1; entry >= GameState.statsRange[GameState.statsPage][1] && GameState.getText(GameState.statsRange[GameState.statsPage][2]).equals(GameState.getText(entry)); entry--) {
                pageCount--;
            }
            GameState.statsList.allocate(pageCount);
            GameState.statsList.fillWidths(width + 1);
            GameState.statsList.fillHeights(height + 1);
            GameState.statsList.fillCellX(GameState.defaultLayouts[27][2][10] + width);
            GameState.statsList.fillCellY(height);
            GameState.clearLayer(28);
            GameState.setContentSize(28, GameState.getCellSize(28) + 1 * (pageCount - 1));
            for (int page = 0; page < pageCount; page++) {
                if (page != 0) {
                    GameState.copyElement(28, 0, page);
                    short baseX = GameState.defaultLayouts[28][0][2];
                    short baseY = GameState.defaultLayouts[28][0][3];
                    GameState.setElementValue(28, page, 2, baseX + GameState.statsList.getCellOffsetX(page));
                    GameState.setElementValue(28, page, 3, baseY + GameState.statsList.getCellOffsetY(page));
                }
                String text = GameState.getText(GameState.statsRange[GameState.statsPage][1] + page);
                // The first page of stats page 0 shows text 303 in place of its range entry.
                if (GameState.statsPage == 0 && page == 0) {
                    text = GameState.getText(303);
                }
                GameState.setElementText(28, page, text);
            }
            GameState.statsList.setFixedX(false);
            GameState.statsList.setCentered(true);
            GameState.listOriginX = GameState.screenBounds[0];
            GameState.listOriginY = GameState.screenBounds[1];
            GameState.listHitBox[0] = GameState.defaultLayouts[27][2][2] + GameState.defaultLayouts[27][2][6];
            GameState.listHitBox[1] = GameState.defaultLayouts[27][2][3] + GameState.defaultLayouts[27][2][7];
            GameState.listHitBox[2] = GameState.defaultLayouts[27][2][8];
            GameState.listHitBox[3] = GameState.defaultLayouts[27][2][9];
            GameState.statsList.resetPosition();
        }
        if (code == 2) {
            GameState.handleMenuInput(GameState.currentScreen);
            if (!GameState.isElementPressed(6, 2)) {
                GameState.statsList.updateScroll();
                if (GameState.isInRect(GameState.penX, GameState.penY, GameState.listHitBox[0], GameState.listHitBox[1], GameState.listHitBox[2], GameState.listHitBox[3])) {
                    if (GameState.isTouchHeld()) {
                        GameState.statsList.scrollBy(GameState.touchX, GameState.touchY);
                    }
                    if (ScreenLayout.isKeyReleased(GameState.releaseEvent)) {
                        GameState.statsList.setScrollSpeed(GameState.touchX, GameState.touchY, 4);
                        int pageCount = GameState.statsRange[GameState.statsPage][2] - GameState.statsRange[GameState.statsPage][1];
                        int spacing = GameState.statsList.getFirstWidth(0);
                        int index;
                        // Picks the page nearest the offset, in the same way as the garage strip:
                        // -offset plus half a width, divided by the width, clamped to the
                        // untrimmed page range.
                        int selected = (index = (-GameState.statsList.getOffsetX() + spacing / 2) / spacing) < 0 ? 0 : index > pageCount - 1 ? pageCount - 1 : index;
                        // statsX keeps the previous page and statsY the new one, so the click
                        // sound plays only on a change.
                        GameState.statsX = GameState.statsY;
                        GameState.statsY = selected;
                        if (GameState.statsX != GameState.statsY) {
                            GameState.playSound(25);
                        }
                        if (selected >= 0) {
                            GameState.needsRecenter = true;
                        }
                    }
                    // Glide toward the selected page until it is within 5 pixels
                    if (GameState.needsRecenter) {
                        // Works as the garage glide: half the negated cell offset per frame,
                        // stopping within 5 pixels.
                        int distance = -(GameState.statsList.getCellOffsetX(GameState.statsY) - GameState.statsList.offsetX);
                        int step = (distance - GameState.statsList.offsetX) / 2;
                        if (distance - GameState.statsList.offsetX >= -5 && distance - GameState.statsList.offsetX <= 5) {
                            GameState.needsRecenter = false;
                            GameState.statsList.setScrollSpeed(0, 0, 4);
                        } else {
                            GameState.statsList.setScrollSpeed(step, 0, 4);
                        }
                    }
                }
            }
            int offsetX;
            // Arrow 4 hides within 100 pixels of the start, and arrow 5 within 100 pixels of the
            // end. For example, an offset of -50 hides arrow 4.
            if ((offsetX = GameState.statsList.getOffsetX()) >= -100) {
                GameState.setElementValue(27, 4, 11, 0);
            } else {
                GameState.setElementValue(27, 4, 11, 1);
            }
            if (offsetX <= GameState.statsList.getContentWidth() - GameState.statsList.computeWidth() + 100) {
                GameState.setElementValue(27, 5, 11, 0);
            } else {
                GameState.setElementValue(27, 5, 11, 1);
            }
            int size = GameState.statsList.getSize();
            int spacing = GameState.statsList.getFirstWidth(0);
            int index;
            // The counter uses getSize and text 6, with the current page at '#' and the page count
            // at '%'. For example, offset -230 with width 100 gives (230 + 50) / 100 = 2, shown as
            // page 3.
            int current = (index = (-GameState.statsList.getOffsetX() + spacing / 2) / spacing) < 0 ? 0 : index > size - 1 ? size - 1 : index;
            String pattern = GameState.getText(6);
            GameState.formatArgs[0] = GameCanvas.formatNumber(current + 1, GameState.language);
            String withPage = GameState.replaceArg(pattern, GameState.formatArgs, '#');
            GameState.formatArgs[0] = GameCanvas.formatNumber(size, GameState.language);
            GameState.setElementText(27, 7, GameState.replaceArg(withPage, GameState.formatArgs, '%'));
        }
        if (code == 4) {
            // Drawing is clipped to the list hit box, and the clip is reset afterwards so later
            // drawing is not cut.
            GameState.setVisibleRect(GameState.listHitBox[0], GameState.listHitBox[1], GameState.listHitBox[2], GameState.listHitBox[3]);
            GameState.drawLayer(28, GameState.statsList.getOffsetX(), GameState.statsList.getOffsetY());
            GameState.resetClip();
            if (GameState.showGrid) {
                for (int cell = 0; cell < GameState.gridCells.length; cell++) {
                    int x = GameState.gridCells[cell][0];
                    int y = GameState.gridCells[cell][1];
                    GameState.cellRect[0] = x;
                    GameState.cellRect[1] = y;
                    GameState.cellRect[2] = x + 120 - 1;
                    GameState.cellRect[3] = y + 120 - 1;
                }
            }
        }
    }
}
