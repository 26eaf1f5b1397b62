/*
 * Drives many screens and gameplay services through static methods that share GameEngine's static
 * state: the race HUD, the garage with four upgrade slots and purchases, car and location lists,
 * the scrolling about list, slide transitions, dialogue panels, the step-by-step script runner and
 * the message queue. Screen handlers take an event code (0 set up, 2 per-frame update, 3 and 4
 * extra drawing, 5 a pressed element, 13 render, 1 leave) and call shared helpers that keep
 * per-entry values in seventeen short arrays and currencies in four counters, which save
 * themselves on every change. Scripts built by loadScripts advance through runScript, and screens
 * resume a waiting script through restoreSceneIfActive after the action it waits for. Loading runs
 * in numbered steps through loadStage, which opens packs with useResource, fills tables and turns
 * route data into navigation links in buildNavigation. Each save file has a fixed byte layout that
 * its loader must read in the same order.
 */
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStoreException;

/**
 * Declares only static methods and no fields of its own. Unqualified names that are not declared
 * here resolve to static members inherited from GameEngine or its supertypes, so the same state is
 * written both as GameEngine.x and as plain x; a rename must follow both spellings.
 */
public final class DialogueScenes extends GameEngine {

    /**
     * Copies the first two values of the array that GameEngine.lookupPair returns into the
     * caller's own pair, so the caller keeps its array and does not hold on to the returned one.
     * pair must have room for two values, and the result must hold at least two.
     */
    static void copyPair(int[] pair, int hash, int seed) {
        int[] result = GameEngine.lookupPair(hash, seed, true);
        pair[0] = result[0];
        pair[1] = result[1];
    }

    /**
     * Refreshes the in-race HUD each time it is called: stage and lap text in panel 2, an extra
     * gauge for modes 12, 13 and 17, the off-course warning, the nitro gauge in panel 1 and
     * finally the race clock through drawTime. It only writes values; nothing here advances the
     * race.
     */
    static void drawStatus() {
        // Text 3236 is filled in two passes through the shared textArgs scratch array, '%' with
        // the 1-based stage index and then '#' with stageCount. Each argument must be set right
        // before its replaceToken call, because the next assignment overwrites slot 0. Stage index
        // 2 of 5 puts 3 and 5 into the template.
        String label = GameEngine.getText(3236);
        GameEngine.textArgs[0] = FileUtil.formatNumber(Car.getStageIndex() + 1, GameEngine.numberFormat);
        String withStage = GameEngine.replaceToken(label, GameEngine.textArgs, '%');
        GameEngine.textArgs[0] = FileUtil.formatNumber(GameEngine.stageCount, GameEngine.numberFormat);
        GameEngine.setPanelText(2, 3, GameEngine.replaceToken(withStage, GameEngine.textArgs, '#'));

        int current;
        // With a lap total the lap shows as current/total, and current is clamped to the total so
        // a player who has already crossed the last line reads 3/3 rather than 4/3. Without a
        // total only the 1-based lap number follows label text 3096 and labelSeparator.
        if (GameEngine.getTotalLaps() > 0) {
            GameEngine.textBuilder.setLength(0);
            current = GameEngine.playerCar.getLapIndex() + 1;
            if (current > GameEngine.getTotalLaps()) {
                current = GameEngine.getTotalLaps();
            }

            // The literal format has '#' replaced by the current lap first and '%' by the total
            // next; lap index 1 with three laps gives "2/3". The result is appended after text
            // 3096 and the separator in panel 2, element 2.
            String format = "#/%";
            GameEngine.textArgs[0] = FileUtil.formatNumber(current, GameEngine.numberFormat);
            String withLap = GameEngine.replaceToken(format, GameEngine.textArgs, '#');
            GameEngine.textArgs[0] = FileUtil.formatNumber(GameEngine.getTotalLaps(), GameEngine.numberFormat);
            String lapText = GameEngine.replaceToken(withLap, GameEngine.textArgs, '%');
            GameEngine.setPanelText(2, 2, GameEngine.textBuilder.append(GameEngine.getText(3096)).append(GameEngine.labelSeparator).append(lapText).toString());
        } else {
            GameEngine.textBuilder.setLength(0);
            GameEngine.setPanelText(2, 2, GameEngine.textBuilder.append(GameEngine.getText(3096)).append(GameEngine.labelSeparator).append(GameEngine.playerCar.getLapIndex() + 1).toString());
        }

        // Only game modes 12, 13 and 17 add an extra readout; every other mode leaves those panel
        // elements as the last call wrote them.
        switch (GameEngine.gameMode) {
            case 12:
                // Mode 12 computes the percent of progressTarget reached, fixed at 100 once
                // progress reaches the target, and the bar shows the share still missing: progress
                // 30 of 120 gives 25 percent and a bar of 75. The division needs a non-zero
                // progressTarget while progress is below it.
                current = 100;
                if (GameEngine.playerCar.getProgress() < GameEngine.progressTarget) {
                    current = GameEngine.playerCar.getProgress() * 100 / GameEngine.progressTarget;
                }

                GameEngine.setBarValue(2, 9, 100 - current);
                // Element 10 shows how much progress is still missing, floored at zero so
                // overshooting the target never prints a negative amount.
                current = GameEngine.progressTarget - GameEngine.playerCar.getProgress();
                if (current < 0) {
                    current = 0;
                }

                GameEngine.setItemText(2, 10, FileUtil.formatNumber(current, GameEngine.numberFormat));
                break;
            case 13:
                // Mode 13 computes the percent of collectTarget collected; 97 to 99 are pulled
                // down to 96 so the bar only reads full when the target is truly met. For example
                // 49 of 50 gives 98, shown as 96, while 50 of 50 skips the division and stays 100.
                current = 100;
                if (GameEngine.playerCar.collectedCount < GameEngine.collectTarget) {
                    current = GameEngine.playerCar.collectedCount * 100 / GameEngine.collectTarget;
                }

                if (current > 96 && current < 100) {
                    current = 96;
                }

                GameEngine.setBarValue(2, 5, current);
                break;
            case 17:
                // Mode 17 writes the score in units of scoreValue / 100000 into text 366, so
                // 2,500,000 shows as 25. It writes panel 2 element 2, overwriting the lap text set
                // a few steps earlier.
                GameEngine.textBuilder.setLength(0);
                String format = GameEngine.getText(366);
                GameEngine.textArgs[0] = FileUtil.formatNumber(GameEngine.scoreValue / 100000, GameEngine.numberFormat);
                GameEngine.setPanelText(2, 2, GameEngine.replaceToken(format, GameEngine.textArgs, '%'));
                break;
        }

        // Element 6 of panel 1 is shown while the car is off course. warningShown makes alert 29
        // play once per excursion, and only when no other alert is current (currentAlert -1).
        // Coming back on course clears the flag and resumes music, but only when sound, music and
        // a volume above 2 are all on.
        if (GameEngine.playerCar.onCourse) {
            GameEngine.setElementVisible(1, 6, false);
            if (GameEngine.warningShown) {
                GameEngine.warningShown = false;
                if (GameEngine.isSoundEnabled() && GameEngine.musicEnabled && GameEngine.getVolume() > 2) {
                    GameEngine.resumeMusic();
                }
            }
        } else {
            GameEngine.setElementVisible(1, 6, true);
            if (!GameEngine.warningShown && GameEngine.currentAlert == -1) {
                GameEngine.warningShown = true;
                GameEngine.playAlert(29);
            }
        }

        // The whole nitro gauge block is skipped in mode 14; in other modes element 7 of panel 1
        // is enabled first.
        if (GameEngine.gameMode != 14) {
            GameEngine.setEnabled(1, 7, true);
            if (GameEngine.playerCar.isNitroActive()) {
                // While nitro runs, the fill is the remaining share of nitroDuration in percent,
                // scaled by nitroCharge / 100 and capped at 11. Remaining 500 of 1000 with charge
                // 20 gives 50 * 20 / 100 = 10. Every step is integer division, so the result
                // truncates, and nitroDuration must be non-zero.
                current = GameEngine.playerCar.nitroRemaining * 100 / GameEngine.playerCar.nitroDuration * GameEngine.playerCar.nitroCharge / 100;
                if (current > 11) {
                    current = 11;
                }

                GameEngine.setElementProperty(1, 7, 7, current);
                GameEngine.setElementProperty(1, 7, 9, current);
                // Property 8 is 0 once nitroCharge reaches 9 and 1 below that; element 15 of panel
                // 1 stays hidden while nitro is active.
                GameEngine.setElementProperty(1, 7, 8, GameEngine.playerCar.nitroCharge >= 9 ? 0 : 1);
                GameEngine.setElementVisible(1, 15, false);
            } else if (GameEngine.playerCar.nitroStock == 9) {
                GameEngine.setElementProperty(1, 7, 7, 10);
                GameEngine.setElementProperty(1, 7, 9, 10);
                GameEngine.setElementProperty(1, 7, 8, 0);
                GameEngine.setElementVisible(1, 15, true);
            } else {
                GameEngine.setElementProperty(1, 7, 7, 0 + GameEngine.playerCar.nitroStock);
                GameEngine.setElementProperty(1, 7, 9, 0 + GameEngine.playerCar.nitroStock);
                GameEngine.setElementProperty(1, 7, 8, 1);
                GameEngine.setElementVisible(1, 15, false);
            }
        }

        // Mode 17 shows the remaining countdown; every other mode shows the elapsed race time.
        if (GameEngine.gameMode == 17) {
            drawTime(GameEngine.countdownTime);
        } else {
            drawTime(GameEngine.elapsedTime);
        }

    }

    // Shows a time in milliseconds as minutes, seconds and hundredths.
    private static void drawTime(int timeMillis) {
        // Splits the time in milliseconds: 83,456 gives hundredths 45, total seconds 83, seconds
        // 23 and minutes 1, written as "01", "23" and "45" into items 21, 23 and 25 with
        // timeSeparator in items 22 and 24. The shared timeBuilder is emptied before each part.
        GameEngine.timeBuilder.setLength(0);
        long hundredths = (long)(timeMillis % 1000 / 10);
        long totalSeconds = (long)(timeMillis / 1000);
        long seconds = totalSeconds % 60L;
        totalSeconds /= 60L;
        int minutes;
        // Minutes are taken modulo 60, so one hour or more shows only the minutes past the hour;
        // every part below 10 gets a leading zero so the clock keeps two digits per field.
        if ((minutes = (int)(totalSeconds % 60L)) < 10) {
            GameEngine.timeBuilder.append(0).append((long)minutes);
        } else {
            GameEngine.timeBuilder.append((long)minutes);
        }

        GameEngine.setItemText(1, 21, GameEngine.timeBuilder.toString());
        GameEngine.setItemText(1, 22, GameEngine.timeSeparator);
        GameEngine.timeBuilder.setLength(0);
        if (seconds < 10L) {
            GameEngine.timeBuilder.append(0).append(seconds);
        } else {
            GameEngine.timeBuilder.append(seconds);
        }

        GameEngine.setItemText(1, 23, GameEngine.timeBuilder.toString());
        GameEngine.setItemText(1, 24, GameEngine.timeSeparator);
        GameEngine.timeBuilder.append(GameEngine.timeSeparator);
        GameEngine.timeBuilder.setLength(0);
        if (hundredths < 10L) {
            GameEngine.timeBuilder.append(0).append(hundredths);
        } else {
            GameEngine.timeBuilder.append(hundredths);
        }

        GameEngine.setItemText(1, 25, GameEngine.timeBuilder.toString());
    }

    /**
     * Shows frame 22 + countdownStep on element 1 of panel 0. While the step is below
     * countdownLength the countdown stays active and countdownDelay is reset to 300; once the step
     * reaches the length the countdown stops. countdownStep itself is not changed here.
     */
    static void checkTimeLimit() {
        GameEngine.setElementProperty(0, 1, 7, 22 + GameEngine.countdownStep);
        if (GameEngine.countdownStep >= GameEngine.countdownLength) {
            GameEngine.countdownActive = false;
        } else {
            GameEngine.countdownActive = true;
            GameEngine.countdownDelay = 300;
        }
    }

    public static void handleEvent(int eventId, int param) {
        // Event 0 builds the garage screen: it resets the cursor and input, clears the move slots
        // before starting the name slide, prepares the car scroller with one item per carTable
        // row, copies one row of template layer 7 per car into layer 8, marks the cars with table
        // column 0 at 0, loads sounds and selects the starting car.
        if (eventId == 0) {
            GameEngine.menuCursor = 0;
            GameEngine.resetInput();
            clearMoveSlots();
            // Starts element 6 of layer 4 at its layout x minus 350 and moves it back to its own x
            // over a duration of 250, using move slot 1.
            startMoveByX(1, 4, 6, 350, 0, 250);
            // The scroller object is created on the first entry and reused on later entries, so
            // its item count and indices are reset here each time.
            if (GameEngine.carScroller == null) {
                GameEngine.carScroller = new CarModel();
            }
            
            int count = GameEngine.carTable.length;
            GameEngine.carScroller.setItemCount(count);
            GameEngine.attachScroller(4, 8, GameEngine.carScroller);
            // Max and last index are both set to the final row; an empty carTable would give -1
            // for both.
            GameEngine.carScroller.setMaxIndex(count - 1);
            GameEngine.carScroller.setLastIndex(count - 1);
            GameEngine.carScroller.resetScroll();
            
            count = GameEngine.carTable.length;
            int rowHeight = GameEngine.getRowHeight(7);
            int offset = 0;
            // delta is the spacing between scroller items. Layers 8 and 7 are cleared first and
            // layer 8 is sized to rowHeight rows per car so that every copied row fits.
            int delta = GameEngine.carScroller.getItemSpacing();
            GameEngine.clearLayer(8);
            GameEngine.clearLayer(7);
            GameEngine.setLayerHeight(8, rowHeight * count);
            
            for (int i = 0; i < count; i++) {
                // Template element 1 takes two sprite values of the car in carTable column 0:
                // value 2 for property 6 and value 4 plus 4 for property 8.
                GameEngine.setElementProperty(7, 1, 6, GameEngine.getSpriteValue(0, GameEngine.carTable[i][0], 2));
                GameEngine.setElementProperty(7, 1, 8, GameEngine.getSpriteValue(0, GameEngine.carTable[i][0], 4) + 4);
                // Every row after the first adds delta to the x of template elements 1 and 2,
                // reading their current x back from layoutData before the copy.
                if (i > 0) {
                    GameEngine.setElementProperty(7, 1, 2, GameEngine.layoutData[7][1][2] + delta);
                    GameEngine.setElementProperty(7, 2, 2, GameEngine.layoutData[7][2][2] + delta);
                }
                // Copies rowHeight rows of template layer 7 into layer 8 at offset, which grows by
                // rowHeight, so car i starts at i * rowHeight. With rowHeight 3 the third car
                // lands at offset 6.
                GameEngine.copyLayoutRows(7, 8, 0, offset, rowHeight);
                offset += rowHeight;
            }
            
            count = GameEngine.carTable.length;
            rowHeight = GameEngine.getRowHeight(7);
            
            // Second pass over the cars: a car whose table column 0 is 0 gets property 11 set to 1
            // on element 2 + rowHeight * i of layer 8, the element at index 2 within its block.
            for (int i = 0; i < count; i++) {
                if (getTableValue(GameEngine.carTable[i][0], 0) == 0) {
                    GameEngine.setElementProperty(8, 2 + rowHeight * i, 11, 1);
                }
            }
            
            // With no pending car the list moves to the already selected car and the shared clips
            // are loaded. A pending car is selected instead, its own clip loaded (all ten clips 7
            // to 16 in game type 1), the view refreshed for carIndex and pendingCarId set back to
            // -1 so it is only applied once.
            if (GameEngine.pendingCarId == -1) {
                selectLevel(GameEngine.selectedCarId);
                // Each archive is opened just before the clips that come from it and closed right
                // after; loadSoundClip switches packs by itself only when a clip is not yet
                // loaded.
                FileUtil.openArchive("/7");
                loadSoundClip(7, 0);
                FileUtil.closeArchive();
                FileUtil.openArchive("/9");
                loadSoundClip(63, 30);
                loadSoundClip(45, 11);
                loadSoundClip(54, 21);
                loadSoundClip(38, 4);
                loadSoundClip(41, 7);
                loadSoundClip(37, 3);
                FileUtil.closeArchive();
            } else {
                selectLevel(GameEngine.pendingCarId);
                int selected = GameEngine.carCursor;
                GameEngine.selectedCarId = GameEngine.carTable[selected][0];
                FileUtil.openArchive("/7");
                if (GameEngine.gameType == 1) {
                    // Clip i is loaded with parameter i - 7, so ids 7 to 16 map to 0 to 9.
                    for (int i = 7; i < 17; i++) {
                        loadSoundClip(i, i - 7);
                    }
                } else {
                    loadSoundClip(Car.getSoundIndex(GameEngine.pendingCarId), Car.getSoundIndex(GameEngine.pendingCarId) - 7);
                }
                FileUtil.closeArchive();
                FileUtil.openArchive("/9");
                loadSoundClip(54, 21);
                loadSoundClip(63, 30);
                loadSoundClip(45, 11);
                loadSoundClip(38, 4);
                loadSoundClip(41, 7);
                loadSoundClip(37, 3);
                FileUtil.closeArchive();
                refreshLevelView(GameEngine.carIndex);
                GameEngine.pendingCarId = -1;
            }
            
            // Clears property 11 on elements 11 and 12. In game type 0 it also clears elements 87
            // and 88, the ones whose presses step carIndex down and up, and sets navigationLocked,
            // which event 1 clears again.
            GameEngine.setElementProperty(4, 11, 11, 0);
            GameEngine.setElementProperty(4, 12, 11, 0);
            if (GameEngine.gameType == 0) {
                GameEngine.setElementProperty(4, 87, 11, 0);
                GameEngine.setElementProperty(4, 88, 11, 0);
                GameEngine.navigationLocked = true;
            }
            // Lets a running script continue if its current step waits for stage 1.
            restoreSceneIfActive(1);
        }

        // Event 2 is the per-frame update. While navigation is unlocked the scroller is updated
        // and eased toward carIndex; then the upgrade row, three upgrade panels and stat texts are
        // redrawn for carCursor, and the arrows are shown only where another car exists.
        if (eventId == 2) {
            if (!GameEngine.navigationLocked) {
                GameEngine.carScroller.update();
                GameEngine.getElementBounds(new int[4], 4, 86);
                // Easing runs only while no scene target is set and scrolling was requested by an
                // arrow press.
                if (!hasTarget() && GameEngine.scrolling) {
                    // Eases the list halfway towards the selected car each frame.
                    int distance = -(GameEngine.carScroller.getItemOffset(GameEngine.carIndex) - GameEngine.carScroller.scrollPosition);
                    // Each frame applies half the gap distance - scrollPosition, so a gap of 40
                    // moves 20, then 10, then 5. Once the gap is within 4 either way the list gets
                    // a zero step and scrolling stops, which keeps integer halving from stalling
                    // at 1.
                    int step = (distance - GameEngine.carScroller.scrollPosition) / 2;
                    if (distance - GameEngine.carScroller.scrollPosition >= -4 && distance - GameEngine.carScroller.scrollPosition <= 4) {
                        GameEngine.scrolling = false;
                        GameEngine.carScroller.scrollBy(0, 0);
                    } else {
                        GameEngine.carScroller.scrollBy(step, 0);
                    }
                }
            }

            // Layer 8 is filled with the background colour before the rows and panels are drawn
            // over it.
            GameEngine.fillLayer(8, FileUtil.backgroundColor);
            updateItemRow(GameEngine.carCursor);
            drawUpgradeOne(GameEngine.carCursor);
            drawUpgradeTwo(GameEngine.carCursor);
            drawUpgradeThree(GameEngine.carCursor);
            updateInfoText();
            if (!GameEngine.navigationLocked) {
                // Element 87 is set only when the cursor is past the first car and element 88 only
                // when it is before the last car.
                GameEngine.setElementProperty(4, 87, 11, GameEngine.carCursor > 0 ? 1 : 0);
                GameEngine.setElementProperty(4, 88, 11, GameEngine.carCursor < GameEngine.carTable.length - 1 ? 1 : 0);
            }
        }

        // Event 3 opens the screen stored in returnScreen.
        if (eventId == 3) {
            GameEngine.openScreen(GameEngine.returnScreen);
        }

        // Event 5 handles a pressed element whose id is in param. levelId is taken from the cursor
        // row before the switch; the cases below read it again. A first claimFirstFlag press while
        // some character is not idle re-activates layer 1.
        if (eventId == 5) {
            int selected = GameEngine.carCursor;
            int levelId = GameEngine.carTable[selected][0];
            if (claimFirstFlag() && !allCharactersIdle()) {
                GameEngine.setLayerActive(1, true);
            }

            int index;
            int value;
            int baseIndex;
            int index2;
            int value2;
            switch (param) {
                // Element 38 buys the next level of the upgrade whose level is in table column 8.
                // Level L reads a five-column block at 17 + 5L: cost at +0, a flag at +1, an
                // amount at +2 and a wait in seconds at +3. With level 2 that is cost column 27,
                // flag 28, amount 29 and wait 30.
                case 38:
                    selected = GameEngine.carCursor;
                    levelId = GameEngine.carTable[selected][0];
                    baseIndex = 18 + getTableValue(GameEngine.carTable[selected][0], 8) * 5;
                    // A zero flag means the price is paid from counter 0 (spendCounter shows the
                    // missing amount when short); a non-zero flag pays from counter 1 and applies
                    // the upgrade at once. purchaseSlot records that upgrade 1 is being bought.
                    if (GameEngine.carTable[selected][baseIndex] == 0) {
                        GameEngine.purchaseSlot = 1;
                        index2 = 17 + getTableValue(GameEngine.carTable[selected][0], 8) * 5;
                        value2 = GameEngine.carTable[selected][index2];
                        if (spendCounter(0, value2)) {
                            GameEngine.playSfx(33);
                            index = 20 + getTableValue(GameEngine.carTable[selected][0], 8) * 5;
                            int delay;
                            // A positive wait is stored in milliseconds in table column 12 and the
                            // level is not raised here; with no wait the amount is added to column
                            // 1 and the level in column 8 rises by one, after which the view
                            // refreshes, button 38 is disabled and the track data is saved.
                            if ((delay = GameEngine.carTable[selected][index] * 1000) > 0) {
                                setTableValue(levelId, 12, delay);
                            } else {
                                // value and value2 both hold the carTable row of levelId, found by
                                // indexOfLevel; the amount column is chosen from the level of that
                                // row's id.
                                value = indexOfLevel(levelId);
                                value2 = indexOfLevel(levelId);
                                index = 19 + getTableValue(GameEngine.carTable[value2][0], 8) * 5;
                                addTableValue(levelId, 1, GameEngine.carTable[value][index]);
                                addTableValue(levelId, 8, 1);
                                refreshLevelView(GameEngine.carCursor);
                                GameEngine.setEnabled(4, 38, false);
                                saveTrackData();
                            }
                        }
                    } else {
                        // The counter-1 path uses the same cost column, adds the amount to column
                        // 1 and one level to column 8, then refreshes only the first slot's icons
                        // and all buy button states.
                        index2 = 17 + getTableValue(GameEngine.carTable[selected][0], 8) * 5;
                        value2 = GameEngine.carTable[selected][index2];
                        if (spendCounter(1, value2)) {
                            GameEngine.playSfx(33);
                            index = 19 + getTableValue(GameEngine.carTable[selected][0], 8) * 5;
                            addTableValue(levelId, 1, GameEngine.carTable[selected][index]);
                            addTableValue(levelId, 8, 1);
                            refreshSlotGroup1(true);
                            refreshPieceStates(GameEngine.carCursor);
                        }
                    }

                    // Lets a script waiting on stage 8 continue after every press of element 38,
                    // whether or not the purchase succeeded.
                    restoreSceneIfActive(8);
                    break;
                case 39:
                    // Element 39 selects the first upgrade. If meetsRequirements passes for its
                    // level, buy button 38 is enabled and highlighted and 39 is disabled; every
                    // other slot whose buy button is off gets its select button (44, 49, 54) back.
                    // Otherwise the tier tip for that level is shown.
                    index2 = getTableValue(levelId, 8);
                    if (meetsRequirements(0, index2)) {
                        GameEngine.playSfx(24);
                        GameEngine.setEnabled(4, 38, true);
                        GameEngine.setHighlighted(4, 38, true);
                        GameEngine.setEnabled(4, 39, false);
                        if (!GameEngine.isEnabled(4, 43)) {
                            GameEngine.setEnabled(4, 43, false);
                            GameEngine.setEnabled(4, 44, true);
                        }

                        if (!GameEngine.isEnabled(4, 48)) {
                            GameEngine.setEnabled(4, 48, false);
                            GameEngine.setEnabled(4, 49, true);
                        }

                        if (!GameEngine.isEnabled(4, 53)) {
                            GameEngine.setEnabled(4, 53, false);
                            GameEngine.setEnabled(4, 54, true);
                        }

                        // Lets a script waiting on stage 7 continue once the first upgrade has
                        // been selected.
                        restoreSceneIfActive(7);
                    } else {
                        showTip(index2);
                    }
                    break;
                case 43:
                    int column;
                    int amount;
                    int position;
                    selected = GameEngine.carCursor;
                    levelId = GameEngine.carTable[selected][0];
                    // Same purchase flow for the second upgrade: level in column 9, block at 42
                    // (cost 42 + 5L, flag 43 + 5L, amount 44 + 5L, wait 45 + 5L), wait stored in
                    // column 13, amount added to column 2 and purchaseSlot 2.
                    baseIndex = 18 + getTableValue(GameEngine.carTable[selected][0], 9) * 5;
                    if (GameEngine.carTable[selected][baseIndex] == 0) {
                        GameEngine.purchaseSlot = 2;
                        index = 42 + getTableValue(GameEngine.carTable[selected][0], 9) * 5;
                        value = GameEngine.carTable[selected][index];
                        if (spendCounter(0, value)) {
                            GameEngine.playSfx(33);
                            position = 45 + getTableValue(GameEngine.carTable[selected][0], 9) * 5;
                            if ((amount = GameEngine.carTable[selected][position] * 1000) > 0) {
                                setTableValue(levelId, 13, amount);
                            } else {
                                position = indexOfLevel(levelId);
                                amount = indexOfLevel(levelId);
                                column = 44 + getTableValue(GameEngine.carTable[amount][0], 9) * 5;
                                addTableValue(levelId, 2, GameEngine.carTable[position][column]);
                                addTableValue(levelId, 9, 1);
                                refreshLevelView(GameEngine.carCursor);
                                GameEngine.setEnabled(4, 43, false);
                                saveTrackData();
                            }
                        }
                    } else {
                        index = 42 + getTableValue(GameEngine.carTable[selected][0], 9) * 5;
                        value = GameEngine.carTable[selected][index];
                        if (spendCounter(1, value)) {
                            GameEngine.playSfx(33);
                            position = 44 + getTableValue(GameEngine.carTable[selected][0], 9) * 5;
                            addTableValue(levelId, 2, GameEngine.carTable[selected][position]);
                            addTableValue(levelId, 9, 1);
                            refreshSlotGroup2(true);
                            refreshPieceStates(GameEngine.carCursor);
                        }
                    }
                    break;
                case 44:
                    // Selecting the second upgrade mirrors element 39 with slot 1 of
                    // meetsRequirements, swapping buy button 43 in and handing select buttons back
                    // to the other slots.
                    int secondSlotLevel = getTableValue(levelId, 9);
                    if (meetsRequirements(1, secondSlotLevel)) {
                        GameEngine.playSfx(24);
                        GameEngine.setEnabled(4, 43, true);
                        GameEngine.setHighlighted(4, 43, true);
                        GameEngine.setEnabled(4, 44, false);
                        if (!GameEngine.isEnabled(4, 38)) {
                            GameEngine.setEnabled(4, 38, false);
                            GameEngine.setEnabled(4, 39, true);
                        }

                        if (!GameEngine.isEnabled(4, 48)) {
                            GameEngine.setEnabled(4, 48, false);
                            GameEngine.setEnabled(4, 49, true);
                        }

                        if (!GameEngine.isEnabled(4, 53)) {
                            GameEngine.setEnabled(4, 53, false);
                            GameEngine.setEnabled(4, 54, true);
                        }
                    } else {
                        showTip(secondSlotLevel);
                    }
                    break;
                case 48:
                    selected = GameEngine.carCursor;
                    levelId = GameEngine.carTable[selected][0];
                    // Third upgrade: level in column 11, block at 67 (cost 67, flag 68, amount 69,
                    // wait 70, each plus 5L), wait stored in column 15, amount added to column 4
                    // and purchaseSlot 3.
                    baseIndex = 18 + getTableValue(GameEngine.carTable[selected][0], 11) * 5;
                    if (GameEngine.carTable[selected][baseIndex] == 0) {
                        GameEngine.purchaseSlot = 3;
                        index = 67 + getTableValue(GameEngine.carTable[selected][0], 11) * 5;
                        value = GameEngine.carTable[selected][index];
                        if (spendCounter(0, value)) {
                            GameEngine.playSfx(33);
                            position = 70 + getTableValue(GameEngine.carTable[selected][0], 11) * 5;
                            if ((amount = GameEngine.carTable[selected][position] * 1000) > 0) {
                                setTableValue(levelId, 15, amount);
                            } else {
                                position = indexOfLevel(levelId);
                                amount = indexOfLevel(levelId);
                                column = 69 + getTableValue(GameEngine.carTable[amount][0], 11) * 5;
                                addTableValue(levelId, 4, GameEngine.carTable[position][column]);
                                addTableValue(levelId, 11, 1);
                                refreshLevelView(GameEngine.carCursor);
                                GameEngine.setEnabled(4, 48, false);
                                saveTrackData();
                            }
                        }
                    } else {
                        index = 67 + getTableValue(GameEngine.carTable[selected][0], 11) * 5;
                        value = GameEngine.carTable[selected][index];
                        if (spendCounter(1, value)) {
                            GameEngine.playSfx(33);
                            position = 69 + getTableValue(GameEngine.carTable[selected][0], 11) * 5;
                            addTableValue(levelId, 4, GameEngine.carTable[selected][position]);
                            addTableValue(levelId, 11, 1);
                            refreshSlotGroup3(true);
                            refreshPieceStates(GameEngine.carCursor);
                        }
                    }
                    break;
                case 49:
                    // Selecting the third upgrade uses slot 2 of meetsRequirements and swaps buy
                    // button 48 in.
                    int thirdSlotLevel = getTableValue(levelId, 11);
                    if (meetsRequirements(2, thirdSlotLevel)) {
                        GameEngine.playSfx(24);
                        GameEngine.setEnabled(4, 48, true);
                        GameEngine.setHighlighted(4, 48, true);
                        GameEngine.setEnabled(4, 49, false);
                        if (!GameEngine.isEnabled(4, 38)) {
                            GameEngine.setEnabled(4, 38, false);
                            GameEngine.setEnabled(4, 39, true);
                        }

                        if (!GameEngine.isEnabled(4, 43)) {
                            GameEngine.setEnabled(4, 43, false);
                            GameEngine.setEnabled(4, 44, true);
                        }

                        if (!GameEngine.isEnabled(4, 53)) {
                            GameEngine.setEnabled(4, 53, false);
                            GameEngine.setEnabled(4, 54, true);
                        }
                    } else {
                        showTip(thirdSlotLevel);
                    }
                    break;
                case 53:
                    selected = GameEngine.carCursor;
                    levelId = GameEngine.carTable[selected][0];
                    // Fourth upgrade: level in column 10, block at 92 (cost 92, flag 93, amount
                    // 94, wait 95, each plus 5L), wait stored in column 14, amount added to column
                    // 3 and purchaseSlot 4.
                    baseIndex = 18 + getTableValue(GameEngine.carTable[selected][0], 10) * 5;
                    if (GameEngine.carTable[selected][baseIndex] == 0) {
                        GameEngine.purchaseSlot = 4;
                        index = 92 + getTableValue(GameEngine.carTable[selected][0], 10) * 5;
                        value = GameEngine.carTable[selected][index];
                        if (spendCounter(0, value)) {
                            GameEngine.playSfx(33);
                            position = 95 + getTableValue(GameEngine.carTable[selected][0], 10) * 5;
                            if ((amount = GameEngine.carTable[selected][position] * 1000) > 0) {
                                setTableValue(levelId, 14, amount);
                            } else {
                                position = indexOfLevel(levelId);
                                amount = indexOfLevel(levelId);
                                column = 94 + getTableValue(GameEngine.carTable[amount][0], 10) * 5;
                                addTableValue(levelId, 3, GameEngine.carTable[position][column]);
                                addTableValue(levelId, 10, 1);
                                refreshLevelView(GameEngine.carCursor);
                                GameEngine.setEnabled(4, 53, false);
                                saveTrackData();
                            }
                        }
                    } else {
                        index = 92 + getTableValue(GameEngine.carTable[selected][0], 10) * 5;
                        value = GameEngine.carTable[selected][index];
                        if (spendCounter(1, value)) {
                            GameEngine.playSfx(33);
                            position = 94 + getTableValue(GameEngine.carTable[selected][0], 10) * 5;
                            addTableValue(levelId, 3, GameEngine.carTable[selected][position]);
                            addTableValue(levelId, 10, 1);
                            refreshSlotGroup4(true);
                            refreshPieceStates(GameEngine.carCursor);
                        }
                    }
                    break;
                case 54:
                    // Selecting the fourth upgrade uses slot 3 of meetsRequirements and swaps buy
                    // button 53 in.
                    int fourthSlotLevel = getTableValue(levelId, 10);
                    if (meetsRequirements(3, fourthSlotLevel)) {
                        GameEngine.playSfx(24);
                        GameEngine.setEnabled(4, 53, true);
                        GameEngine.setHighlighted(4, 53, true);
                        GameEngine.setEnabled(4, 54, false);
                        if (!GameEngine.isEnabled(4, 38)) {
                            GameEngine.setEnabled(4, 38, false);
                            GameEngine.setEnabled(4, 39, true);
                        }

                        if (!GameEngine.isEnabled(4, 48)) {
                            GameEngine.setEnabled(4, 48, false);
                            GameEngine.setEnabled(4, 49, true);
                        }

                        if (!GameEngine.isEnabled(4, 43)) {
                            GameEngine.setEnabled(4, 43, false);
                            GameEngine.setEnabled(4, 44, true);
                        }
                    } else {
                        showTip(fourthSlotLevel);
                    }
                    break;
                case 74:
                    // Element 74 confirms the car under the cursor. A car with table column 0 at 1
                    // starts only when the track's column 14 is -1 or resolves to the chosen car;
                    // other cars show a message instead.
                    selected = GameEngine.carCursor;
                    GameEngine.selectedCarId = GameEngine.carTable[selected][0];
                    selected = GameEngine.carCursor;
                    if (getTableValue(GameEngine.carTable[selected][0], 0) == 1) {
                        if (Car.resolveCarId(GameEngine.trackTable[GameEngine.trackIndex][14]) == GameEngine.selectedCarId || GameEngine.trackTable[GameEngine.trackIndex][14] == -1) {
                            GameEngine.prepareRace();
                            restoreSceneIfActive(2);
                            // In career mode the race starts only when getPlayerRank reaches
                            // eventRequirements[eventIndex][1] and the event state is not 3; every
                            // other outcome, and non-career play, clears selectionPending, plays
                            // sound 27 and shows screen 2007.
                            if (GameEngine.careerMode) {
                                amount = GameEngine.getPlayerRank();
                                position = GameEngine.eventIndex;
                                if (amount >= GameEngine.eventRequirements[position][1]) {
                                    position = GameEngine.eventIndex;
                                    if (GameEngine.eventStates[position] != 3) {
                                        GameEngine.setLayerActive(15, false);
                                        // Fills the whole 320 by 240 area with the colour set on
                                        // the line above before the event loads and the game
                                        // switches to state 15.
                                        FileUtil.graphics.setColor(-16777216);
                                        FileUtil.fillArea(FileUtil.graphics, 0, 0, 320, 240, true);
                                        GameEngine.loadEvent(GameEngine.eventIndex);
                                        GameEngine.changeState(15);
                                        GameEngine.playSfx(24);
                                    } else {
                                        GameEngine.selectionPending = false;
                                        GameEngine.playSfx(27);
                                        GameEngine.showScreen(2007);
                                    }
                                } else {
                                    GameEngine.selectionPending = false;
                                    GameEngine.playSfx(27);
                                    GameEngine.showScreen(2007);
                                }
                            } else {
                                GameEngine.selectionPending = false;
                                GameEngine.playSfx(27);
                                GameEngine.showScreen(2007);
                            }
                        }
                    } else {
                        // For a car with column 0 not at 1, id 9 shows text 370 and every other id
                        // fills text 5134 with carTable column 4 of the cursor row. If a selection
                        // was pending, selectedCarId goes back to previousCarId.
                        if (GameEngine.selectedCarId == 9) {
                            GameEngine.showMessage(0, GameEngine.getText(370), 1, GameEngine.getText(2163));
                        } else {
                            GameEngine.textArgs[0] = String.valueOf(GameEngine.carTable[GameEngine.carCursor][4]);
                            GameEngine.showMessage(0, FileUtil.fillTemplate(GameEngine.getText(5134), GameEngine.textArgs), 1, GameEngine.getText(2163));
                        }

                        if (GameEngine.selectionPending) {
                            GameEngine.selectedCarId = GameEngine.previousCarId;
                        }
                    }

                    // Every confirm attempt ends by refreshing the view for the cursor row.
                    refreshLevelView(GameEngine.carCursor);
                    break;
                case 87:
                    // Element 87 steps carIndex down unless it is already 0, records the car it
                    // came from and asks the scroller to ease. When the index differs from the
                    // previous one all four buy buttons are disabled before the view is rebuilt;
                    // savedCarIndex always follows carIndex.
                    if (GameEngine.carIndex > 0) {
                        GameEngine.playSfx(25);
                        --GameEngine.carIndex;
                        GameEngine.previousCarIndex = GameEngine.carIndex + 1;
                        GameEngine.scrolling = true;
                    }

                    if (GameEngine.previousCarIndex != GameEngine.carIndex) {
                        GameEngine.setEnabled(4, 38, false);
                        GameEngine.setEnabled(4, 43, false);
                        GameEngine.setEnabled(4, 48, false);
                        GameEngine.setEnabled(4, 53, false);
                        refreshLevelView(GameEngine.carIndex);
                    }

                    GameEngine.savedCarIndex = GameEngine.carIndex;
                    break;
                case 88:
                    // Element 88 steps carIndex up unless it is on the last row, with the same
                    // bookkeeping as element 87.
                    if (GameEngine.carIndex < GameEngine.carTable.length - 1) {
                        GameEngine.playSfx(25);
                        ++GameEngine.carIndex;
                        GameEngine.previousCarIndex = GameEngine.carIndex - 1;
                        GameEngine.scrolling = true;
                    }

                    if (GameEngine.previousCarIndex != GameEngine.carIndex) {
                        GameEngine.setEnabled(4, 38, false);
                        GameEngine.setEnabled(4, 43, false);
                        GameEngine.setEnabled(4, 48, false);
                        GameEngine.setEnabled(4, 53, false);
                        refreshLevelView(GameEngine.carIndex);
                    }

                    GameEngine.savedCarIndex = GameEngine.carIndex;
            }
        }

        // Event 13 renders. Outside game type 1, only slots 3 * carCursor and 3 * carCursor + 1 of
        // layer 8 stay visible; then layer 8 is drawn at the scroller position and the full 320 by
        // 240 area is flushed.
        if (eventId == 13) {
            if (GameEngine.gameType != 1) {
                for (int slot = 0; slot < GameEngine.getSlotCount(); ++slot) {
                    if (slot != 3 * GameEngine.carCursor && slot != 3 * GameEngine.carCursor + 1) {
                        GameEngine.setElementVisible(8, slot, false);
                    } else {
                        GameEngine.setElementVisible(8, slot, true);
                    }
                }
            }

            GameEngine.drawLayerAt(8, GameEngine.carScroller.getScrollX(), GameEngine.carScroller.getScrollY());
            FileUtil.flushArea(FileUtil.graphics, 0, 0, 320, 240, true);
        }

        // Event 1 clears the navigation lock that event 0 sets in game type 0.
        if (eventId == 1) {
            GameEngine.navigationLocked = false;
        }

    }

    /**
     * Scans every row and keeps the last one whose id matches, then scrolls so that item sits at
     * the list start and refreshes the view. An unknown id selects row 0 and leaves the scroll
     * position as it was.
     */
    private static void selectLevel(int levelId) {
        int index = -1;

        for(int i = 0; i < GameEngine.carTable.length; ++i) {
            if (GameEngine.carTable[i][0] == levelId) {
                index = i;
            }
        }

        if (index != -1) {
            GameEngine.carScroller.scrollPosition = -GameEngine.carScroller.getItemOffset(index);
        } else {
            index = 0;
        }

        GameEngine.carIndex = index;
        refreshLevelView(index);
    }

    /**
     * Returns the first row whose column 0 equals levelId, or -1; unlike selectLevel it stops at
     * the first match.
     */
    private static int indexOfLevel(int levelId) {
        for(int i = 0; i < GameEngine.carTable.length; ++i) {
            if (GameEngine.carTable[i][0] == levelId) {
                return i;
            }
        }

        return -1;
    }

    /**
     * Draws the first upgrade's buy button, element 38, for row selectedIndex: a running wait
     * shows its time, a level below getMaxLevel shows the price with an optional discount line,
     * and a maxed level locks the slot with text 5121.
     */
    private static void updateItemRow(int selectedIndex) {
        int levelId = GameEngine.carTable[selectedIndex][0];
        int carLevel = getTableValue(levelId, 8);
        // Discount elements 40 to 42 are reset first so a discount from the previously shown car
        // does not stay visible.
        GameEngine.resetElement(4, 41);
        GameEngine.resetElement(4, 40);
        GameEngine.resetElement(4, 42);
        updateSlotLabels(0);
        int slotColumn;
        if (carLevel < GameEngine.getMaxLevel(selectedIndex, 0)) {
            GameEngine.setSlotLocked(38, false);
            int bonusValue;
            // A positive column 12 is the wait stored by the counter-0 purchase path, in
            // milliseconds. The button shows it through formatTime, property 19 becomes -1 and
            // select button 39 is disabled.
            if ((bonusValue = getTableValue(levelId, 12)) > 0) {
                GameEngine.setElementProperty(4, 38, 19, -1);
                GameEngine.setElementLabel(4, 38, GameEngine.formatTime(bonusValue, false));
                GameEngine.setEnabled(4, 38, true);
                GameEngine.setEnabled(4, 39, false);
            } else {
                // Element 58 is visible when meetsRequirements fails for this level, that is when
                // some other upgrade is below the required tier.
                GameEngine.setElementVisible(4, 58, !meetsRequirements(0, carLevel));
                refreshSlotGroup1(true);
                // The flag and cost come from the five-column block of the current level; the base
                // cost is read from the same column of baseCarTable, so the two tables must share
                // the layout.
                slotColumn = 18 + getTableValue(GameEngine.carTable[selectedIndex][0], 8) * 5;
                int slotValue = GameEngine.carTable[selectedIndex][slotColumn];
                int costColumn = 17 + getTableValue(GameEngine.carTable[selectedIndex][0], 8) * 5;
                int upgradeCost = GameEngine.carTable[selectedIndex][costColumn];
                costColumn = 17 + getTableValue(GameEngine.carTable[selectedIndex][0], 8) * 5;
                int baseCost = GameEngine.baseCarTable[selectedIndex][costColumn];
                GameEngine.setElementLabel(4, 38, FileUtil.formatNumber(upgradeCost, GameEngine.numberFormat));
                GameEngine.setElementProperty(4, 38, 19, 39);
                // Flag 0 marks the counter-0 price path of handleEvent; property 20 is set to 2
                // for it and 1 for the counter-1 path.
                if (slotValue == 0) {
                    GameEngine.setElementProperty(4, 38, 20, 2);
                } else {
                    GameEngine.setElementProperty(4, 38, 20, 1);
                }

                // A cost below the base price shows the discount and the crossed-out base price.
                if (upgradeCost < baseCost) {
                    GameEngine.setEnabled(4, 41, true);
                    GameEngine.setStrikethrough(4, 40, true);
                    GameEngine.setElementVisible(4, 42, true);
                    // The discount is a negative percent: cost 750 of base 1000 gives -(100 - 75)
                    // = -25. The ratio is truncated before subtracting, so 999 of 1000 gives 99
                    // and shows -1. baseCost is above upgradeCost here, so it is not zero for
                    // non-negative costs.
                    int discount = -(100 - upgradeCost * 100 / baseCost);
                    GameEngine.setElementLabel(4, 41, formatLabel(discount));
                    GameEngine.setItemText(4, 40, FileUtil.formatNumber(baseCost, GameEngine.numberFormat));
                    GameEngine.setElementProperty(4, 38, 17, 10);
                }
            }
        } else {
            // A maxed first upgrade enables button 38 with text 5121, disables select 39, locks
            // the slot, hides element 58 and sets property 19 to -1.
            GameEngine.setEnabled(4, 38, true);
            GameEngine.setEnabled(4, 39, false);
            GameEngine.setSlotLocked(38, true);
            GameEngine.setElementLabel(4, 38, GameEngine.getText(5121));
            GameEngine.setElementVisible(4, 58, false);
            GameEngine.setElementProperty(4, 38, 19, -1);
        }

    }



    /**
     * Draws the second upgrade the same way as updateItemRow: level in table column 9, buy control
     * 43, select 44, discount controls 45 to 47, hint 59, a running wait in column 13 and prices
     * in the block at 42. It returns early after showing a running wait.
     */
    private static void drawUpgradeOne(int i) {
        int car = garageData[i][0];
        int level = getTableValue(car, 9);
        resetControl(4, 45);
        resetControl(4, 46);
        resetControl(4, 47);
        updateSlotLabels(1);
        if(level < getUpgradeLimit(i, 1))
        {
            setFlag(43, false);
            int pending;
            if((pending = getTableValue(car, 13)) > 0)
            {
                setIntAttribute(4, 43, 19, -1);
                setCaption(4, 43, formatAmount(pending, false));
                setVisible(4, 43, true);
                setVisible(4, 44, false);
                return;
            }
            // Control 59 is enabled only when meetsRequirements fails for this slot at its level.
            setEnabled(4, 59, !meetsRequirements(1, level));
            refreshSlotGroup2(true);
            // Flag column 43 + 5L and cost column 42 + 5L of the level's block; the base price for
            // the discount test comes from the same column of garageDefaults.
            int flagColumn = 43 + getTableValue(garageData[i][0], 9) * 5;
            int flag = garageData[i][flagColumn];
            int costColumn = 42 + getTableValue(garageData[i][0], 9) * 5;
            int upgradeCost = garageData[i][costColumn];
            int baseColumn = 42 + getTableValue(garageData[i][0], 9) * 5;
            int baseCost = garageDefaults[i][baseColumn];
            setCaption(4, 43, Platform.formatNumber(upgradeCost, language));
            setIntAttribute(4, 43, 19, 39);
            if(flag == 0)
                setIntAttribute(4, 43, 20, 2);
            else
                setIntAttribute(4, 43, 20, 1);
            if(upgradeCost < baseCost)
            {
                setVisible(4, 45, true);
                setHighlighted(4, 46, true);
                setEnabled(4, 47, true);
                // Integer division truncates; baseCost is at least upgradeCost + 1 here, so it is
                // positive whenever upgradeCost is not negative.
                setCaption(4, 45, formatLabel(-(100 - (upgradeCost * 100) / baseCost)));
                setText(4, 46, Platform.formatNumber(baseCost, language));
                setIntAttribute(4, 43, 17, 10);
            }
        } else
        {
            setVisible(4, 43, true);
            setVisible(4, 44, false);
            setFlag(43, true);
            setCaption(4, 43, getString(5121));
            setEnabled(4, 59, false);
            setIntAttribute(4, 43, 19, -1);
        }
    }

    /**
     * Draws the third upgrade: level in table column 11, buy control 48, select 49, discount
     * controls 50 to 52, hint 60, a running wait in column 15 and prices in the block at 67.
     */
    private static void drawUpgradeTwo(int i) {
        int car = garageData[i][0];
        int level = getTableValue(car, 11);
        resetControl(4, 51);
        resetControl(4, 50);
        resetControl(4, 52);
        updateSlotLabels(2);
        if(level < getUpgradeLimit(i, 2))
        {
            setFlag(48, false);
            int pending;
            if((pending = getTableValue(car, 15)) > 0)
            {
                setIntAttribute(4, 48, 19, -1);
                setCaption(4, 48, formatAmount(pending, false));
                setVisible(4, 48, true);
                setVisible(4, 49, false);
                return;
            }
            setEnabled(4, 60, !meetsRequirements(2, level));
            refreshSlotGroup3(true);
            // Level 1 reads flag column 73 and cost column 72.
            int flagColumn = 68 + getTableValue(garageData[i][0], 11) * 5;
            int flag = garageData[i][flagColumn];
            int costColumn = 67 + getTableValue(garageData[i][0], 11) * 5;
            int upgradeCost = garageData[i][costColumn];
            int baseColumn = 67 + getTableValue(garageData[i][0], 11) * 5;
            int baseCost = garageDefaults[i][baseColumn];
            setCaption(4, 48, Platform.formatNumber(upgradeCost, language));
            setIntAttribute(4, 48, 19, 39);
            if(flag == 0)
                setIntAttribute(4, 48, 20, 2);
            else
                setIntAttribute(4, 48, 20, 1);
            if(upgradeCost < baseCost)
            {
                setVisible(4, 51, true);
                setHighlighted(4, 50, true);
                setEnabled(4, 52, true);
                setCaption(4, 51, formatLabel(-(100 - (upgradeCost * 100) / baseCost)));
                setText(4, 50, Platform.formatNumber(baseCost, language));
                setIntAttribute(4, 48, 17, 10);
            }
        } else
        {
            setVisible(4, 48, true);
            setVisible(4, 49, false);
            setFlag(48, true);
            setCaption(4, 48, getString(5121));
            setEnabled(4, 60, false);
            setIntAttribute(4, 48, 19, -1);
        }
    }

    /**
     * Draws the fourth upgrade: level in table column 10, buy control 53, select 54, discount
     * controls 55 to 57, hint 61, a running wait in column 14 and prices in the block at 92.
     */
    private static void drawUpgradeThree(int i) {
        int car = garageData[i][0];
        int level = getTableValue(car, 10);
        resetControl(4, 55);
        resetControl(4, 56);
        resetControl(4, 57);
        updateSlotLabels(3);
        if(level < getUpgradeLimit(i, 3))
        {
            setFlag(53, false);
            int pending;
            if((pending = getTableValue(car, 14)) > 0)
            {
                setIntAttribute(4, 53, 19, -1);
                setCaption(4, 53, formatAmount(pending, false));
                setVisible(4, 53, true);
                setVisible(4, 54, false);
                return;
            }
            setEnabled(4, 61, !meetsRequirements(3, level));
            refreshSlotGroup4(true);
            // Level 0 reads flag column 93 and cost column 92.
            int flagColumn = 93 + getTableValue(garageData[i][0], 10) * 5;
            int flag = garageData[i][flagColumn];
            int costColumn = 92 + getTableValue(garageData[i][0], 10) * 5;
            int upgradeCost = garageData[i][costColumn];
            int baseColumn = 92 + getTableValue(garageData[i][0], 10) * 5;
            int baseCost = garageDefaults[i][baseColumn];
            setCaption(4, 53, Platform.formatNumber(upgradeCost, language));
            setIntAttribute(4, 53, 19, 39);
            if(flag == 0)
                setIntAttribute(4, 53, 20, 2);
            else
                setIntAttribute(4, 53, 20, 1);
            if(upgradeCost < baseCost)
            {
                setVisible(4, 55, true);
                setHighlighted(4, 56, true);
                setEnabled(4, 57, true);
                setCaption(4, 55, formatLabel(-(100 - (upgradeCost * 100) / baseCost)));
                setText(4, 56, Platform.formatNumber(baseCost, language));
                setIntAttribute(4, 53, 17, 10);
            }
        } else
        {
            setVisible(4, 53, true);
            setVisible(4, 54, false);
            setFlag(53, true);
            setCaption(4, 53, getString(5121));
            setEnabled(4, 61, false);
            setIntAttribute(4, 53, 19, -1);
        }
    }

    /**
     * Maps levels 1 to 5 to tier 0 and every other value, 0 included, to -1. With tier -1 a
     * requirement check passes whenever the other levels are -1 or higher.
     */
    private static int mapTier(int i) {
        switch(i)
        {
        default:
            return -1;

        case 1:
            return 0;

        case 2:
            return 0;

        case 3:
            return 0;

        case 4:
            return 0;

        case 5:
            return 0;
        }
    }

    private static void showTip(int i) {
        // Shows text 341 with '#' replaced by mapTier(level) + 1, which is 1 for levels 1 to 5 and
        // 0 for every other level.
        int shownTier = mapTier(i) + 1;
        String s = getString(341);
        tokens[0] = Platform.formatNumber(shownTier, language);
        showMessage(replaceTokens(s, tokens, '#'));
    }

    private static void updateSlotLabels(int i) {
        // Copies the highlight of each select button (39, 44, 49, 54) to its label element (27,
        // 30, 33, 36), then writes a level text for upgrade i. Both numbers are shown one higher
        // than stored: level 2 of limit 4 puts 3 into '#' and 5 into '%' of text 342.
        int j = currentCar;
        int k = garageData[j][0];
        setHighlighted(4, 27, isHighlighted(4, 39));
        setHighlighted(4, 30, isHighlighted(4, 44));
        setHighlighted(4, 33, isHighlighted(4, 49));
        setHighlighted(4, 36, isHighlighted(4, 54));
        int level = -1;
        int limit = -1;
        // Upgrades 0 to 3 read their level from table columns 8, 9, 11 and 10. For any other i
        // level and limit stay -1 and no element is written.
        if(i == 0)
        {
            level = getTableValue(k, 8);
            limit = getUpgradeLimit(currentCar, 0);
        } else
        if(i == 1)
        {
            level = getTableValue(k, 9);
            limit = getUpgradeLimit(currentCar, 1);
        } else
        if(i == 2)
        {
            level = getTableValue(k, 11);
            limit = getUpgradeLimit(currentCar, 2);
        } else
        if(i == 3)
        {
            level = getTableValue(k, 10);
            limit = getUpgradeLimit(currentCar, 3);
        }
        String s = getString(342);
        tokens[0] = Platform.formatNumber(level + 1, language);
        String withLevel = replaceTokens(s, tokens, '#');
        tokens[0] = Platform.formatNumber(limit + 1, language);
        String label = replaceTokens(withLevel, tokens, '%');
        if(i == 0)
            setText(4, 27, label);
        else
        if(i == 1)
            setText(4, 30, label);
        else
        if(i == 2)
            setText(4, 33, label);
        else
        if(i == 3)
            setText(4, 36, label);
    }

    private static boolean meetsRequirements(int i, int j) {
        // Upgrade i passes when each of the other three upgrade levels of the current car is at
        // least mapTier(j). Levels come from table columns 8, 9, 11 and 10 for upgrades 0 to 3; an
        // i outside 0 to 3 returns false.
        int tier = mapTier(j);
        boolean reached = false;
        int l = currentCar;
        int carEntry = garageData[l][0];
        if(i == 0)
        {
            int slot1Level = getTableValue(carEntry, 9);
            int slot2Level = getTableValue(carEntry, 11);
            int slot3Level = getTableValue(carEntry, 10);
            if(slot1Level >= tier && slot2Level >= tier && slot3Level >= tier)
                reached = true;
        } else
        if(i == 1)
        {
            int slot0Level = getTableValue(carEntry, 8);
            int slot2Level = getTableValue(carEntry, 11);
            int slot3Level = getTableValue(carEntry, 10);
            if(slot0Level >= tier && slot2Level >= tier && slot3Level >= tier)
                reached = true;
        } else
        if(i == 2)
        {
            int slot0Level = getTableValue(carEntry, 8);
            int slot1Level = getTableValue(carEntry, 9);
            int slot3Level = getTableValue(carEntry, 10);
            if(slot1Level >= tier && slot0Level >= tier && slot3Level >= tier)
                reached = true;
        } else
        if(i == 3)
        {
            int slot0Level = getTableValue(carEntry, 8);
            int slot1Level = getTableValue(carEntry, 9);
            int slot2Level = getTableValue(carEntry, 11);
            if(slot1Level >= tier && slot2Level >= tier && slot0Level >= tier)
                reached = true;
        }
        return reached;
    }

    static void checkFullVersion() {
        // Language 17 sets property 17 of element 2 on screen 6 to -3.
        if(language == 17)
            setIntAttribute(6, 2, 17, -3);
        // Element 11 shows counter 0 capped at 999999.
        setText(6, 11, Platform.formatNumber(Math.min(999999, getCounter(0)), language));
        // Element 5 appears when bit 4 of features is set and the application property
        // URL-TEMPLATE-GAME is not the string "0"; getAppProperty returns null for a missing
        // property, and that also counts as not "0".
        if((features & 4) != 0 && !"0".equals(((MIDlet)GloftCRSM.instance).getAppProperty("URL-TEMPLATE-GAME")))
            setVisible(6, 5, true);
        else
            setVisible(6, 5, false);
    }

    /**
     * Fills page 11 for catalog entry catalogIndex; the owned branch reads from selectedSlot, the
     * other from selectedSlot and selectedVariant via findEntryModel.
     */
    static void drawDetails() {
        // ai is the catalog row; its column 11 is the type that selects text ids 3189 + j and 3207
        // + j and the goal texts at the end. offset is the frame offset for this catalog entry.
        int[] ai = carCatalog[catalogIndex];
        int j = ai[11];
        int offset = getFrameOffset(catalogIndex);
        if(viewingOwned)
        {
            // The owned view disables the three goal rows (19 to 21) and clears their highlights
            // (22 to 24), enables element 5 and disables element 4. Element 5 takes frame 0 when
            // the slot status is 3 and frame 2 otherwise.
            for(int i = 0; i < 3; i++) {
                setEnabled(11, i + 19, false);
                setHighlighted(11, i + 22, false);
            }
            setEnabled(11, 5, true);
            setEnabled(11, 4, false);
            int k = selectedSlot;
            if(slotStatus[k] == 3)
                setIntAttribute(11, 5, 7, 0);
            else
                setIntAttribute(11, 5, 7, 2);
            setEnabled(11, 8, true);
            // l is field 0 of the owned slot's column 3 through extractField; clip l is loaded
            // from pack /7 with parameter l - 7, clip 62 from /9, and l also becomes the frame of
            // element 8, where id 9 sets property 8 to 2.
            int l = extractField(0, slotData[selectedSlot][3], 2);
            Platform.openPack("/7");
            loadSoundClip(l, l - 7);
            Platform.closePack();
            Platform.openPack("/9");
            loadSoundClip(62, 29);
            Platform.closePack();
            setFrame(11, 8, l);
            if(l == 9)
                setIntAttribute(11, 8, 8, 2);
        } else
        {
            // A catalog entry moves element 4 by adding the frame offset to the value in its
            // layout column 7 and enables and highlights the three goal rows.
            setValue(11, 4, controls[11][4][7] + offset);
            for(int i = 0; i < 3; i++) {
                setEnabled(11, i + 19, true);
                setHighlighted(11, i + 22, true);
            }
        }
        setText(11, 14, getString(j + 3189));
        String s = getString(j + 3207);
        // Type 11 fills the '#' of text 3207 + j with column 12, every other type with column 23.
        if(ai[11] == 11)
            tokens[0] = Platform.formatNumber(ai[12], language);
        else
            tokens[0] = Platform.formatNumber(ai[23], language);
        setText(11, 15, replaceTokens(s, tokens, '#'));
        setIntAttribute(11, 17, 7, getIconIndex(ai[0], ai[1]));
        // The model code comes from the owned slot's column 2, or for a catalog entry from
        // findEntryModel(selectedSlot, selectedVariant), the column 3 of that occurrence in the
        // element table.
        int modelCode;
        if(viewingOwned)
        {
            modelCode = slotData[selectedSlot][2];
        } else
        {
            modelCode = findEntryModel(selectedSlot, selectedVariant);
        }
        // Field 0 of the model code picks the clip, loaded from /7 with parameter id - 7, and the
        // same id goes into property 6 of element 7.
        int clipIndex = extractField(0, modelCode, 2);
        Platform.openPack("/7");
        loadSoundClip(clipIndex, clipIndex - 7);
        Platform.closePack();
        setIntAttribute(11, 7, 6, clipIndex);
        setIntAttribute(11, 7, 8, 6);
        setText(11, 18, Car.getModelName(modelCode));
        setText(11, 16, getString(5140 + ai[3]));
        int[] ai1;
        // Goal texts by type: types 0 and 1 use fixed texts 3156 to 3158; types 11, 12, 13 and 16
        // put the times of columns 19, 20 and 21 (seconds times 1000) into '%'; type 10 uses
        // column 19 for the first two lines and 20 for the third; type 17 shows plain numbers from
        // columns 21, 20 and 19. Other types leave the three texts unchanged.
        switch((ai1 = carCatalog[catalogIndex])[11])
        {
        default:
            return;

        case 0:
            setText(11, 22, getString(3156));
            setText(11, 23, getString(3157));
            setText(11, 24, getString(3158));
            return;

        case 1:
            setText(11, 22, getString(3156));
            setText(11, 23, getString(3157));
            setText(11, 24, getString(3158));
            return;

        case 10:
            setText(11, 22, replaceToken(getString(3159), formatTime(ai1[19] * 1000, false), '%'));
            setText(11, 23, replaceToken(getString(3160), formatTime(ai1[19] * 1000, false), '%'));
            setText(11, 24, replaceToken(getString(3160), formatTime(ai1[20] * 1000, false), '%'));
            return;

        case 11:
            setText(11, 22, replaceToken(getString(3163), formatTime(ai1[19] * 1000, false), '%'));
            setText(11, 23, replaceToken(getString(3163), formatTime(ai1[20] * 1000, false), '%'));
            setText(11, 24, replaceToken(getString(3163), formatTime(ai1[21] * 1000, false), '%'));
            return;

        case 12:
            setText(11, 22, replaceToken(getString(3163), formatTime(ai1[19] * 1000, false), '%'));
            setText(11, 23, replaceToken(getString(3163), formatTime(ai1[20] * 1000, false), '%'));
            setText(11, 24, replaceToken(getString(3163), formatTime(ai1[21] * 1000, false), '%'));
            return;

        case 13:
            setText(11, 22, replaceToken(getString(3163), formatTime(ai1[19] * 1000, false), '%'));
            setText(11, 23, replaceToken(getString(3163), formatTime(ai1[20] * 1000, false), '%'));
            setText(11, 24, replaceToken(getString(3163), formatTime(ai1[21] * 1000, false), '%'));
            return;

        case 16:
            setText(11, 22, replaceToken(getString(3162), formatTime(ai1[19] * 1000, false), '%'));
            setText(11, 23, replaceToken(getString(3162), formatTime(ai1[20] * 1000, false), '%'));
            setText(11, 24, replaceToken(getString(3162), formatTime(ai1[21] * 1000, false), '%'));
            return;

        case 17:
            setText(11, 22, replaceToken(getString(3235), Platform.formatNumber(ai1[21], language), '%'));
            setText(11, 23, replaceToken(getString(3235), Platform.formatNumber(ai1[20], language), '%'));
            setText(11, 24, replaceToken(getString(3235), Platform.formatNumber(ai1[19], language), '%'));
            return;
        }
    }

    static void updateScroll() {
        // Shows frame 22 + scrollPos on element 23 of page 43; while scrollPos is below
        // scrollLimit scrolling stays active and scrollTimer is reset to 300, otherwise scrolling
        // stops. scrollPos is not changed here.
        setIntAttribute(43, 23, 7, 22 + scrollPos);
        if(scrollPos >= scrollLimit)
        {
            scrollActive = false;
            return;
        } else {
            scrollActive = true;
            scrollTimer = 300;
            return;
        }
    }

    static void refreshItems() {
        // For each item, a definition with -1 in column 2 uses the text id in column 0 as caption;
        // otherwise columns 2 and 3 go into properties 19 and 20. The item's current value from
        // itemValues is written in both cases.
        for(int i = 0; i < itemCount; i++) {
            int[] ai;
            if((ai = itemDefs[itemIds[i]])[2] == -1)
            {
                setCaption(8, i, getString(ai[0]));
            } else
            {
                setIntAttribute(8, i, 19, ai[2]);
                setIntAttribute(8, i, 20, ai[3]);
            }
            setValue(8, i, itemValues[i]);
        }
    }

    /**
     * Page 15 is a template of templateSize controls; each item receives one copy, so page 8 must
     * hold templateSize * itemCount controls.
     */
    static void layoutItems() {
        int templateSize = getControlCount(15);
        int target = 0;
        clearPage(8);
        clearPage(15);
        setControlCount(8, templateSize * itemCount);
        for(int i = 0; i < itemCount; i++) {
            // Element 0 of page 15 is reset and rewritten for item i before the whole template is
            // copied, so each copy carries that item's caption or frame, value and y.
            resetControl(15, 0);
            int[] ai;
            if((ai = itemDefs[itemIds[i]])[2] == -1)
            {
                setCaption(15, 0, getString(ai[0]));
            } else
            {
                setIntAttribute(15, 0, 19, ai[2]);
                setIntAttribute(15, 0, 20, ai[3]);
            }
            setValue(15, 0, itemValues[i]);
            // Items after the first add itemList.getItemY(i) to the template's y as read from
            // controls.
            if(i > 0)
                setIntAttribute(15, 0, 3, controls[15][0][3] + itemList.getItemY(i));
            // copy the template controls of page 15 into the item list page
            for(int j = 0; j < templateSize; j++) {
                // target counts copied controls and ends at templateSize * itemCount, the size
                // given to page 8 above.
                copyToPage(15, 8, j, target, 1);
                target++;
            }

        }

    }

    static void rebuildList() {
        // Saves first, then looks for the first item whose id is 18 or 19 and sets it to 18 when
        // optionEnabled and 19 otherwise. The list is rebuilt with the scroll offset read before
        // the reset restored afterwards, so the view does not jump. Without such an item only the
        // save happens.
        saveGame();
        int index = -1;
        for(int i = 0; i < itemCount; i++)
        {
            if(itemIds[i] != 18 && itemIds[i] != 19)
                continue;
            index = i;
            break;
        }

        if(index >= 0)
        {
            int[] ai = itemIds;
            int itemId;
            if(optionEnabled)
                itemId = 18;
            else
                itemId = 19;
            ai[index] = itemId;
            int offset = itemList.getOffset();
            itemList.reset();
            layoutItems();
            itemList.setOffset(offset);
        }
    }

    public static void handleAboutScreen(int i) {
        // Event 0 builds a scrolling list of up to 260 text lines starting at text 35 on pages 25
        // and 26; event 2 scrolls it automatically and by drag; event 13 draws page 26; event 1
        // drops the list.
        if(i == 0)
        {
            if(aboutList == null)
                aboutList = new ScrollList();
            resetState();
            loadPage(25);
            setEnabled(25, 8, false);
            setEnabled(25, 9, false);
            showMenu(findIndexById(currentPage), true);
            markFlagged(findIndexById(currentPage));
            setHeader(true, 65, true, getString(2100));
            // j is pageRect[2] - pageRect[0]; the list uses j + 1 as page size and j as content
            // size.
            int j = pageRect[2] - pageRect[0];
            aboutList.reset();
            aboutList.setColumns(1);
            aboutList.setFirstIndex(0);
            aboutList.setWidth(controls[25][2][8]);
            aboutList.setHeight(controls[25][2][9]);
            int lineCount = 0;
            // count the text lines that are not marked "VOID"
            for(int l = 0; l < 260; l++)
                if(getString(l + 35) != null && getString(l + 35).compareTo("VOID") == 0);
                else
                    lineCount++;

            // lineCount also counts lines whose text is null, which are shown as a single space
            // below.
            aboutList.setItemCount(lineCount);
            aboutList.setPageSize(j + 1);
            aboutList.setDefaultItemHeight(39);
            aboutList.setContentSize(j);
            aboutList.setViewSize(controls[25][2][11] + 38);
            clearPage(26);
            // Page 26 holds three controls per entry, so lineCount entries need
            // 3 * (lineCount - 1) more after the template's first three.
            setControlCount(26, getControlCount(26) + 3 * (lineCount - 1));
            // Entry 0 uses the template controls themselves; each later entry copies them to 3 *
            // entry and moves each copy to the template position plus the list's position for that
            // entry.
            for(int entry = 0; entry < lineCount; entry++)
            {
                if(entry != 0)
                {
                    copyControl(26, 0, entry * 3);
                    copyControl(26, 1, entry * 3 + 1);
                    copyControl(26, 2, entry * 3 + 2);
                    short baseX = controls[26][0][2];
                    short baseY = controls[26][0][3];
                    setIntAttribute(26, entry * 3, 2, baseX + aboutList.getItemX(entry));
                    setIntAttribute(26, entry * 3, 3, baseY + aboutList.getItemY(entry));
                    baseX = controls[26][1][2];
                    baseY = controls[26][1][3];
                    setIntAttribute(26, entry * 3 + 1, 2, baseX + aboutList.getItemX(entry));
                    setIntAttribute(26, entry * 3 + 1, 3, baseY + aboutList.getItemY(entry));
                    baseX = controls[26][2][2];
                    baseY = controls[26][2][3];
                    setIntAttribute(26, entry * 3 + 2, 2, baseX + aboutList.getItemX(entry));
                    setIntAttribute(26, entry * 3 + 2, 3, baseY + aboutList.getItemY(entry));
                }
                selectFont(0);
                String s = getString(entry + 35);
                // line 37 gets the application version in place of its '%'
                if(entry + 35 == 37 && (s = getString(37)) != null)
                {
                    // Only the first '%' of text 37 is replaced with the MIDlet-Version property;
                    // without a '%' the line stays as it is.
                    int k = s.indexOf('%');
                    if(k != -1)
                        s = s.substring(0, k) + Platform.getAppProperty("MIDlet-Version") + s.substring(k + 1);
                }
                char marker = '0';
                if(s == null)
                    s = " ";
                // A line that starts with a backslash takes its second character as a marker.
                // Markers '2' and '3' make a heading from the text after those two characters,
                // written to controls 1 and 2 of the entry with control 1 highlighted and property
                // 9 of control 2 set to 1; every other line goes to control 2 with control 1 not
                // highlighted.
                if(s.length() >= 2 && s.charAt(0) == '\\')
                    marker = s.charAt(1);
                switch(marker)
                {
                case '2':
                case '3':
                    String heading = s.substring(2);
                    setText(26, 2 + entry * 3, heading);
                    setIntAttribute(26, 2 + entry * 3, 9, 1);
                    setHighlighted(26, 1 + entry * 3, true);
                    setText(26, 1 + entry * 3, heading);
                    break;

                default:
                    setText(26, 2 + entry * 3, s);
                    setHighlighted(26, 1 + entry * 3, false);
                    break;
                }
                // The text control's height is compared with the wrapped height; wrapped[0] holds
                // the line count returned by wrapText for that control's width.
                int textControl = 2 + entry * 3;
                short width = controls[26][textControl][6];
                short height = controls[26][textControl][7];
                short wrapped[] = font.wrapText(s, width, false);
                int lineStep = font.getLineHeight() + font.getLineSpacing();
                // grow the entry when the wrapped text is taller than its control
                if(height < wrapped[0] * lineStep)
                {
                    aboutList.setItemHeight(entry, wrapped[0] * lineStep);
                    aboutList.setItemExtent(entry, wrapped[0] * lineStep);
                    short baseX = controls[26][2][2];
                    short baseY = controls[26][2][3];
                    setIntAttribute(26, entry * 3 + 2, 2, baseX + aboutList.getItemX(entry));
                    setIntAttribute(26, entry * 3 + 2, 3, baseY + aboutList.getItemY(entry) + (wrapped[0] * lineStep) / 2 - 20);
                    baseX = controls[26][1][2];
                    baseY = controls[26][1][3];
                    setIntAttribute(26, entry * 3 + 1, 2, baseX + aboutList.getItemX(entry));
                    setIntAttribute(26, entry * 3 + 1, 3, baseY + aboutList.getItemY(entry) + (wrapped[0] * lineStep) / 2);
                }
            }

            aboutList.setWrap(true);
            aboutList.setSelectable(false);
            // listX and listY turn touch points into list coordinates for hitTest; listBounds is
            // the drag area taken from control 2 of page 25 (x and y plus their offsets, then the
            // sizes in columns 8 and 9).
            listX = pageRect[0];
            listY = pageRect[1];
            listBounds[0] = controls[25][2][2] + controls[25][2][6];
            listBounds[1] = controls[25][2][3] + controls[25][2][7];
            listBounds[2] = controls[25][2][8];
            listBounds[3] = controls[25][2][9];
            aboutList.reset();
            // abort(6) runs when the screen is not ready or not loaded; autoScroll starts on.
            if(!isReady() || !isLoaded())
                abort(6);
            autoScroll = true;
        }
        if(i == 2)
        {
            // Each update also aborts with 6 when the game is not running, not ready or not
            // loaded.
            if(!isRunning())
                abort(6);
            if(!isReady() || !isLoaded())
                abort(6);
            setDisplayPage(currentPage);
            aboutList.update();
            int x = touchX;
            int y = touchY;
            // A press outside control 2 of page 6 stops auto-scroll; a release, or a press in the
            // top strip whose height comes from control 1 of page 6, starts it again.
            if(hasExtraFlag(keysPressed) && !isControlTouched(6, 2))
                autoScroll = false;
            if(hasExtraFlag(keysReleased))
                autoScroll = true;
            if(hasExtraFlag(keysPressed) && inRect(x, y, 0, 0, 320, controls[6][1][7]))
                autoScroll = true;
            if(inBounds(x, y, listBounds))
            {
                if(isDragging())
                {
                    aboutList.drag(touchMoveX, touchMoveY);
                    // The horizontal distance from the start to the last touch is taken as an
                    // absolute value; more than 20 cancels the tap so that a drag does not
                    // activate an item on release.
                    int dragDistance = (touchLastX - touchStartX < 0 ? -(touchLastX - touchStartX) : touchLastX - touchStartX);
                    if(dragDistance > 20)
                        tapValid = false;
                }
                if(isTouchStarted())
                    tapValid = true;
                if(tapValid && hasFlag(keysReleased))
                {
                    aboutList.release(touchMoveX, touchMoveY);
                    if(aboutList.hitTest(touchX - listX, touchY - listY) >= 0)
                        aboutList.activate();
                }
            }
            // Auto-scroll moves the list by one unit per update; once the offset reaches viewSize
            // - contentSize or beyond, the list resets to its start, so the text loops.
            if(autoScroll)
                aboutList.setOffset(aboutList.getOffset() - 1);
            if(aboutList.getOffset() <= aboutList.getViewSize() - aboutList.getContentSize())
                aboutList.reset();
        }
        if(i == 13)
        {
            // Event 13 draws page 26 from the first visible entry at the list offset and flushes
            // the full 320 by 240 area.
            drawPage(26, aboutList.getFirstVisible(), aboutList.getOffset());
            Platform.drawBuffer(Platform.backBuffer, 0, 0, 320, 240, true);
        }
        if(i == 1)
            aboutList = null;
    }

    public static void onCarSetupScreen(int delegateIndex) {
        // Event 0 builds a horizontal list of stage entries on layer 28 inside element 3 of layer
        // 27; event 2 handles dragging, snapping, the arrows and the position label; event 4 sets
        // bounds and draws.
        if (delegateIndex == 0) {
            GameEngine.carModel = new CarModel();
            ensureLayer(27);
            ensureLayer(28);
            GameEngine.resetStage();
            setFlag(findIndexById(GameEngine.currentId), true);
            markFlagged(findIndexById(GameEngine.currentId));
            GameEngine.setSceneTitle(true, 65, false, GameEngine.getString(296 + GameEngine.stageIndex));
            GameEngine.prevSlot = 0;
            GameEngine.slot = 0;
            GameEngine.fillArray(GameEngine.stageBounds, 28, 0);
            // player is the width (2 - 0) and bright the height (3 - 1) of stageBounds after
            // fillArray; the model gets both plus one as its size.
            int player = GameEngine.stageBounds[2] - GameEngine.stageBounds[0];
            int bright = GameEngine.stageBounds[3] - GameEngine.stageBounds[1];
            GameEngine.carModel.clearState();
            GameEngine.carModel.setSpeed(1);
            GameEngine.carModel.setMode(1);
            GameEngine.carModel.setX(GameEngine.stageData[27][3][8]);
            GameEngine.carModel.setY(GameEngine.stageData[27][3][9]);
            int visible = GameEngine.stageRanges[GameEngine.stageIndex][2] - GameEngine.stageRanges[GameEngine.stageIndex][1];
            // trailing entries that repeat the last string are not shown
            for (int i = GameEngine.stageRanges[GameEngine.stageIndex][2] - 1;
            i >= GameEngine.stageRanges[GameEngine.stageIndex][1] &&
                    GameEngine.getString(GameEngine.stageRanges[GameEngine.stageIndex][2]).equals(GameEngine.getString(i));
            i--) {
                // visible starts as the size of the stage's text range from index 1 up to (not
                // including) index 2 and loses one for each trailing text equal to the text at the
                // end index. With range 10 to 15 and texts 13 and 14 equal to text 15, visible is
                // 3.
                visible--;
            }
            GameEngine.carModel.setCount(visible);
            GameEngine.carModel.setWidth(player + 1);
            GameEngine.carModel.setHeight(bright + 1);
            GameEngine.carModel.setLeft(GameEngine.stageData[27][3][10] + player);
            GameEngine.carModel.setTop(bright);
            GameEngine.setActiveSlots(28);
            // Layer 28 gets one extra slot per entry after the first; each copies slot 0 and is
            // placed at slot 0's position plus the model's offset for that entry.
            GameEngine.setSlotCount(28, GameEngine.getSlotCount(28) + 1 * (visible - 1));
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
                // Stage 0's first entry shows text 303 instead of its range text.
                if (GameEngine.stageIndex == 0 && idx == 0) {
                    str = GameEngine.getString(303);
                }
                GameEngine.setSlotText(28, idx, str);
            }
            GameEngine.carModel.setVisible(false);
            GameEngine.carModel.setActive(true);
            // cameraRect is the touch area: element 3's position plus its offsets, then its size
            // from columns 8 and 9.
            GameEngine.cameraRect[0] = GameEngine.stageData[27][3][2] + GameEngine.stageData[27][3][6];
            GameEngine.cameraRect[1] = GameEngine.stageData[27][3][3] + GameEngine.stageData[27][3][7];
            GameEngine.cameraRect[2] = GameEngine.stageData[27][3][8];
            GameEngine.cameraRect[3] = GameEngine.stageData[27][3][9];
            GameEngine.carModel.clearState();
        }
        if (delegateIndex == 2) {
            GameEngine.updateSlots(GameEngine.currentId);
            // Touch handling is skipped while slot 2 of layer 6 is locked; the arrow states and
            // label below are still updated.
            if (!GameEngine.isSlotLocked(6, 2)) {
                GameEngine.carModel.stopMove();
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
                        // Rounds to the nearest entry: with size 100 and drag offset -260, (260 +
                        // 50) / 100 = 3. The index is then clamped to 0 .. total - 1 so a drag
                        // past either end still picks a real entry.
                        if (idx < 0) {
                            idx = 0;
                        } else if (idx > total - 1) {
                            idx = total - 1;
                        }
                        GameEngine.prevSlot = GameEngine.slot;
                        GameEngine.slot = idx;
                        // A slot change calls onStageChange(25); a release always turns snapping
                        // on, since idx is never negative after the clamp.
                        if (GameEngine.prevSlot != GameEngine.slot) {
                            GameEngine.onStageChange(25);
                        }
                        if (idx >= 0) {
                            GameEngine.dragging = true;
                        }
                    }
                    if (GameEngine.dragging) {
                        // Snapping moves half the gap between dest and snapOffset each frame, so a
                        // gap of 40 moves 20, then 10; within 5 either way the model stops and
                        // dragging ends.
                        int dest = -(GameEngine.carModel.getOffsetX(GameEngine.slot) - GameEngine.carModel.snapOffset);
                        int speed = (dest - GameEngine.carModel.snapOffset) / 2;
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
            // Property 11 of element 5 is 0 while the drag offset is -100 or more and 1 beyond
            // that; element 6 is 0 while the offset is at most getMaxOffset - getMinOffset + 100.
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
            // The current entry for the label is computed like the release index but clamped by
            // getCount; text 6 gets '#' = current + 1 and '%' = count, so the third of seven
            // entries shows 3 and 7.
            int cur = (GameEngine.carModel.getDragOffset() * -1 + (step / 2)) / step;
            if (cur < 0) {
                cur = 0;
            } else if (cur > count - 1) {
                cur = count - 1;
            }
            String str = GameEngine.getString(6);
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
            // When inited, viewRect is set to a 120 by 120 box at each car position in turn, so
            // after the loop it holds the box of the last position.
            if (GameEngine.inited) {
                for (int i = 0; i < GameEngine.carPositions.length; i++) {
                    int x = GameEngine.carPositions[i][0];
                    int y = GameEngine.carPositions[i][1];
                    GameEngine.viewRect[0] = x;
                    GameEngine.viewRect[1] = y;
                    GameEngine.viewRect[2] = x + 120 - 1;
                    GameEngine.viewRect[3] = y + 120 - 1;
                }
            }
        }
    }

    public static void onSlideScreen(int delegateIndex) {
        // Slide transitions for scene 25. Event 6 prepares a slide in by slideDir, event 7 a slide
        // out by slideMode, event 0 resets the timer, and event 2 animates. slideState[25] is 0
        // while waiting, 1 while sliding in and 2 while sliding out.
        if (delegateIndex == 6) {
            GameEngine.onStageChange(21);
            // Direction 1 starts 800 to the negative side on x, 2 800 to the positive side, 3 200
            // on y; 0 puts the scene at rest with no slide.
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
            GameEngine.slideOffset[25][0] = 0;
            GameEngine.slideOffset[25][1] = 0;
            // Modes 1 to 3 start the matching slide out from rest; mode 0 clears direction and
            // mode and closes the scene at once.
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
            switch (GameEngine.slideState[25]) {
                case 0:
                    // In state 0 the timer adds frame time and after 2000 calls setScene(25,
                    // false, true).
                    GameEngine.slideTimer = GameEngine.slideTimer + FileUtil.frameTime;
                    if (GameEngine.slideTimer >= 2000) {
                        GameEngine.setScene(25, false, true);
                    }
                    break;
                case 1:
                    // The step is frame time * 500 / 600: a 60 ms frame moves 50 units, so an 800
                    // slide takes 16 such frames. Each slide in moves toward 0, clamps there and
                    // returns to state 0.
                    d = FileUtil.frameTime * GameEngine.slideSpeed / GameEngine.slideDuration;
                    if (GameEngine.slideDir == 1) {
                        GameEngine.slideOffset[25][0] = GameEngine.slideOffset[25][0] + d;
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
                    // Slide out moves away from 0 until slideLimit is reached in the mode's
                    // direction, then clears direction and mode and closes the scene.
                    if (GameEngine.slideMode == 1) {
                        GameEngine.slideOffset[25][0] = GameEngine.slideOffset[25][0] - d;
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
            // Sprite 29 is advanced by the frame time on every update, whatever the slide state.
            GameEngine.addFrame(29, FileUtil.frameTime);
        }
    }

    public static void onDebugMenu(int state, int button) {
        // Event 0 writes fixed labels for the buttons of layer 31; event 5 runs the action of the
        // pressed button.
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
            // A first claimFirstFlag press turns the press into button 20, which leaves the menu.
            if (claimFirstFlag()) {
                button = 20;
            }
            switch (button) {
                case 1:
                    // Buttons 1 and 2 act only in mode 5: both set the car's coins to 99999, clear
                    // resetOnRace, mark the race started and ended with time 0 and end it at once.
                    // Button 1 sets startRace and a random setup, button 2 sets restartRace.
                    if (GameEngine.mode == 5) {
                        GameEngine.startRace = true;
                        GameEngine.restartRace = false;
                        GameEngine.car.resetOnRace = false;
                        GameEngine.car.setCoins(99999);
                        GameEngine.raceStarted = true;
                        GameEngine.raceEnded = true;
                        GameEngine.raceTime = 0;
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
                // Counter additions go through addCounter, which saves the track data each time
                // and keeps counter 0 at most 999999.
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
                    DialogueScenes.maxAllPanels();
                    break;
                case 14:
                    GameEngine.nitroFull = !GameEngine.nitroFull;
                    break;
                case 15:
                    DialogueScenes.unlockEverything();
                    break;
                case 17:
                    GameEngine.debugOn = !GameEngine.debugOn;
                    // Debug mode sets showFps and debugFlag to its own new state in both
                    // directions.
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

    /**
     * Sets every entry of panelLevels to 5.
     */
    private static void maxAllPanels() {
        for (int i = 0; i < GameEngine.panelLevels.length; i++) {
            GameEngine.panelLevels[i] = 5;
        }
    }

    /**
     * Sets allUnlocked, raises panel levels that are 0 to 5 and fills the reward arrays with
     * randomInt(2) values. Every carTables id gets table column 0 set to 1, the value that confirm
     * element 74 of handleEvent accepts for starting, then settings and car tables are saved.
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
            int id = GameEngine.carTables[i][0];
            DialogueScenes.setTableValue(id, 0, 1);
        }
        for (int i = 0; i < GameEngine.rewardsC.length; i++) {
            GameEngine.rewardsC[i] = GameEngine.randomInt(2);
        }
        saveSettings();
        saveCarTables();
    }

    public static void onTuningMenu(int state, int button) {
        // Event 0 shows the tuning labels. Event 5 changes one setting per button: each pair of
        // buttons calls Car.adjust on one settings index by -5 or +5, and buttons 40 and 48 move
        // Car.pivotOffset by 50; every change redraws the labels.
        if (state == 0) {
            GameEngine.resetStage();
            setFlag(findIndexById(GameEngine.currentId), true);
            DialogueScenes.showTuningLabels();
        }
        if (state == 5) {
            // the back key acts like the exit button
            if (claimFirstFlag()) {
                button = 5;
            }
            switch (button) {
                case 2:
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
     * Writes a '-' and '+' label, the current value and a caption for each setting on layer 37,
     * then copies the settings into the car's fields, so every adjustment takes effect at once.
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
        GameEngine.setSlotText(37, 44, "" + Car.pivotOffset);
        GameEngine.setLabel(37, 48, "+");
        GameEngine.setSlotText(37, 52, "Speed Turn Red. Interval");
        // Fields are copied only when a car exists. maxSpeedReduction is Car.scale(model) times
        // the percent in setting 7 over 100: a scale of 2000 with setting 25 gives 500.
        if (GameEngine.car != null) {
            GameEngine.car.endDriftGrip = Car.getSetting(GameEngine.car.settings, 11);
            GameEngine.car.driftInputTime = Car.getSetting(GameEngine.car.settings, 4);
            GameEngine.car.driftReleaseTime = Car.getSetting(GameEngine.car.settings, 5);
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


//--------------------------------------------------------------------------------------------------------------------------------------------------------------

	public static void updateSlide(int phase)
	{
		// A second slide controller, for stage 21. Event 6 slides in by introMode, event 7 out by
		// outMode, event 0 resets, event 2 animates. Modes 4 and 5 change slideCounter instead of
		// an offset.
		if(phase == 6)
		{
			setScene(30);

			// introMode 1 to 3 start 800 off on x to the negative or positive side or 200 off on
			// y; mode 4 starts the counter at 1000 and mode 5 at 0; mode 0 puts the stage at rest.
			if(introMode == 1)
			{
				stageState[21] = 1;
				slideWidth = 800;
				slideTimeA = 500;
				slideTimeB = 600;
				offsets[21][0] = -slideWidth;
			}
			else if(introMode == 2)
			{
				stageState[21] = 1;
				slideWidth = 800;
				slideTimeA = 500;
				slideTimeB = 600;
				offsets[21][0] = slideWidth;
			}
			else if(introMode == 3)
			{
				stageState[21] = 1;
				slideWidth = 200;
				slideTimeA = 500;
				slideTimeB = 600;
				offsets[21][1] = slideWidth;
			}
			else if(introMode == 4)
			{
				stageState[21] = 1;
				slideCounter = 1000;
			}
			else if(introMode == 5)
			{
				stageState[21] = 1;
				slideCounter = 0;
			}
			else if(introMode == 0)
			{
				offsets[21][0] = 0;
				offsets[21][1] = 0;
				stageState[21] = 0;
			}
		}

		if(phase == 7)
		{
			// slideCounter is set to 100 before the slide out is chosen. outMode 0 ends the scene
			// at once with sceneDone and onSceneEnd; introMode 4 and 5 are only checked when
			// outMode is none of 0 to 3.
			slideCounter = 100;
			offsets[21][0] = 0;
			offsets[21][1] = 0;

			if(outMode == 1)
			{
				stageState[21] = 2;
				slideWidth = 800;
				slideTimeA = 500;
				slideTimeB = 600;
			}
			else if(outMode == 2)
			{
				stageState[21] = 2;
				slideWidth = 800;
				slideTimeA = 500;
				slideTimeB = 600;
			}
			else if(outMode == 3)
			{
				stageState[21] = 2;
				slideWidth = 200;
				slideTimeA = 500;
				slideTimeB = 600;
			}
			else if(outMode == 0)
			{
				introMode = 0;
				outMode = 0;
				setStageState(21,false,false);
				sceneDone = true;
				onSceneEnd();
			}
			else if(introMode == 4)
			{
				stageState[21] = 2; 
			}
			else if(introMode == 5)
			{
				stageState[21] = 2;
			}
		}
		if(phase == 0)
		{
			resetState();
			elapsed = 0;
		}
		if(phase == 2)
		{
			switch(stageState[21])
			{
				case 0:
					// In state 0 the accumulated frame time closes the stage after 1500.
					if((elapsed += FileUtil.frameDelta) >= 1500)
					{
						setStageState(21,false,true);
					}
				break;
				case 1:
				{
					int movement = FileUtil.frameDelta * slideTimeA / slideTimeB;

					if(introMode == 1)
					{
						offsets[21][0] += movement;
						if(offsets[21][0] >= 0)
						{
							offsets[21][0] = 0;
							stageState[21] = 0;
						}
					}
					else if(introMode == 2)
					{
						offsets[21][0] -= movement;

						if(offsets[21][0] <= 0)
						{
							offsets[21][0] = 0;
							stageState[21] = 0;
						}
					}
					else if(introMode == 3)
					{
						offsets[21][1] -= movement;

						if(offsets[21][1] <= 0)
						{
							offsets[21][1] = 0;
							stageState[21] = 0;
						}
					}
					else if(introMode == 4)
					{
						// Mode 4 lowers the counter by 900 * frame / 600 per update, 90 for a 60
						// ms frame, so 1000 reaches 100 in 10 such frames; mode 5 raises it by 100
						// * frame / 600 until it reaches 100.
						movement = 900 * FileUtil.frameDelta / slideTimeB;

						if((slideCounter -= movement) <= 100)
						{
							stageState[21] = 0;
						}
					}
					else if(introMode == 5)
					{
						movement = 100 * FileUtil.frameDelta / slideTimeB;

						if((slideCounter += movement) >= 100)
						{
							stageState[21] = 0;	
						}
					}
				}
				break;

				case 2:
				{
					int movement = FileUtil.frameDelta * slideTimeA / slideTimeB;

					if(outMode == 1)
					{
						offsets[21][0] -= movement;

						if(offsets[21][0] <= -slideWidth)
						{
							introMode = 0;
							outMode = 0;
							setStageState(21,false,false);
							sceneDone = true;
							onSceneEnd();
						}
					}
					else if(outMode == 2)
					{
						offsets[21][0] += movement;

						if(offsets[21][0] >= slideWidth)
						{
							introMode = 0;
							outMode = 0;
							setStageState(21,false,false);
							sceneDone = true;
							onSceneEnd();
						}
					}
					else if(outMode == 3)
					{
						offsets[21][1] += movement;

						if(offsets[21][1] >= slideWidth)
						{
							introMode = 0;
							outMode = 0;
							setStageState(21,false,false);
							sceneDone = true;
							onSceneEnd();
						}
					}
					else if(introMode == 4)
					{
						// Slide out runs mode 4's counter back up to 1000 and mode 5's down to 0.
						// Every ending clears both modes, turns stage 21 off, sets sceneDone and
						// calls onSceneEnd.
						movement = 900 * FileUtil.frameDelta / slideTimeB;

						if((slideCounter += movement) >= 1000)
						{
							introMode = 0;
							outMode = 0;
							setStageState(21,false,false);
							sceneDone = true;
							onSceneEnd();
						}
					}
					else if(introMode == 5)
					{
						movement = 100 * FileUtil.frameDelta / slideTimeB;

						if((slideCounter -= movement) <= 0)
						{
							introMode = 0;
							outMode = 0;
							setStageState(21,false,false);
							sceneDone = true;
							onSceneEnd();
						}
					}
				}
				break;
			}

			// Sprite 38 is advanced by the frame delta on every update.
			updateSprite(38,FileUtil.frameDelta);
		}

		return;
	}

//--------------------------------------------------------------------------------------------------------------------------------------------------------------
	
	static void setStage(int stage)
	{
		// Records the stage and its stageTable column 0 value. Stages 1 to 3 reset, enter play
		// state 10 and set playing; stage 4 only resets; stage 5 sets flagA and resets only when
		// trackId is not 1 and locked is 0.
		GameEngine.stage = stage;
		GameEngine.stageValue = GameEngine.stageTable[stage][0];

		if(stage > 0 && stage < 4)
		{
			resetAll();
			setPlayState(10);
			playing = 1;
		}
		else if(stage == 4)
		{
			resetAll();
		}
		else if(stage == 5)
		{
			GameEngine.flagA = 1;
			if(trackId != 1)
			{
				if(locked == 0)
				{
					resetAll();
				}
			}
		}

		return;
	}
	
//--------------------------------------------------------------------------------------------------------------------------------------------------------------
	
	public static void updateDialogue(int phase)
	{
		
		// Event 6 puts the stage 6 panel at rest in state 0; the panel does not slide.
		if(phase == 6)
		{
			GameEngine.offsets[6][0] = 0;
			GameEngine.offsets[6][1] = 0;
			GameEngine.stageState[6] = 0;
		}
		if(phase == 5)
		{
			// A first claimFirstFlag press sets option 1.
			if (claimFirstFlag())
			{
				setOption(1, true);
			}
			
		}
		
		
		if(phase == 7)
		{
			// Event 7 turns stage 6 off, pops the current message and lets the script move to its
			// next step.
			offsets[6][0] = 0;
			offsets[6][1] = 0;
			setStageState(6,false,false);
			popMessage();
			runScript(false);
		}
		if(phase == 0)
		{
			
			GameEngine.resetState();
			// Event 0 resets, flags the current character's scene, restarts speechTimer, disables
			// element 0 and fills the portrait slots 4 (left) and 5 (right) of group 20.
			setFlag(findIndexById(currentCharacter), true);
			GameEngine.speechTimer = 0;
			setSpriteValue(20,2,stageId);
			setSpriteEnabled(20,0,false);
			int i;
			// A slot is filled only when charSprites holds an id and findCharSprite finds its
			// sprite, setting property 6 to the sprite and 7 to 0; otherwise that slot is
			// disabled.
			if (charSprites[0] != -1)
			{
				"DIALOGUE - Char left:".concat(String.valueOf(charSprites[0]));
				if((i = findCharSprite(0, charSprites[0], 6)) >= 0)
				{
					
					"DIALOGUE - iCharSpriteLeft:".concat(String.valueOf(i));	
					setSpriteValue(20,4,6,i);
					setSpriteValue(20,4,7,0);
				}
				else
				{
					setSpriteEnabled(20,4,false);	
				}
			}
			else
			{
				setSpriteEnabled(20,4,false);	
			}
			if (charSprites[1] != -1)
			{
				"DIALOGUE - Char right:".concat(String.valueOf(charSprites[1]));
				if((i = findCharSprite(0, charSprites[1], 6)) >= 0)
				{
			
					"DIALOGUE - iCharSpriteRight:".concat(String.valueOf(i));			
					setSpriteValue(20,5,6,i);
					setSpriteValue(20,5,7,0);
				}
				else
				{
					setSpriteEnabled(20,5,false);	
				}
			} 
			else
			{
				setSpriteEnabled(20,5,false);		
			}
			
			
		}
		
		if(phase == 2)
		{
			switch(stageState[6])
			{
				case 0:
					// speechTimer stops growing once it reaches 200, and element 6 is enabled on
					// the update it crosses 200.
					if(speechTimer < 200 && (speechTimer += FileUtil.frameDelta) >= 200)
					{
						setSpriteEnabled(20,6,true);
					}
					
					if(speechTimer >= 200)
					{
						fillRect(GameEngine.rect,20,7);
						// After 200, a pointer event inside element 7's rect closes the panel.
						// When matrix[0][1] is 0 or more, handleMessageResult(0) runs first, which
						// counts as accepting the message.
						if (hasExtraFlag(pointerId) && inRange(pointerX,pointerY,rect[0],rect[1],rect[2],rect[3]))
						{
							if (GameEngine.matrix[0][1] >= 0)
							{
								handleMessageResult(0);
							}
							setStageState(6,false,true);
						}
					}
				break;
			}
			
			// Group 20 is animated every update, in every state.
			updateSprite(20,FileUtil.frameDelta);
		}
		if (phase == 3)
		{
			// Event 3 moves sprite 0 of group 20 to the origin while a slot is active.
			if(activeSlot != -1)
			{
				moveSprite(20,0,0,0);
			}
		}

		return;
	}
	
//--------------------------------------------------------------------------------------------------------------------------------------------------------------
	
	public static void handleSceneEvent(int phase, int event)
	{
		// Stage 7 panel on sprite group 23 with a blinking marker. Events 6 and 7 slide it in and
		// out by menuMode and menuOutMode; 0 loads sounds, sizes the panel and sets portraits; 5
		// handles event 16; 2 animates and waits for a tap; 3 and 4 draw highlights.
		if(phase == 6)
		{
			if(menuMode == 1)
			{
				stageState[7] = 1;
				menuWidth = 800;
				menuTimeA = 500;
				menuTimeB = 600;
				offsets[7][0] = -menuWidth;
			}
			else if(menuMode == 2)
			{
				stageState[7] = 1;
				menuWidth = 800;
				menuTimeA = 500;
				menuTimeB = 600;
				offsets[7][0] = menuWidth;
			}
			else if(menuMode == 3)
			{
				stageState[7] = 1;
				menuWidth = 200;
				menuTimeA = 500;
				menuTimeB = 600;
				offsets[7][1] = menuWidth;
			}
			else if(menuMode == 0)
			{
				offsets[7][0] = 0;
				offsets[7][1] = 0;
				stageState[7] = 0;
				// A panel that starts at rest turns the overlay elements back on at once.
				resetSceneOverlay();
			}
		}
		if(phase == 7)
		{
			offsets[7][0] = 0;
			offsets[7][1] = 0;

			if(menuOutMode == 1)
			{
				stageState[7] = 2;
				menuWidth = 800;
				menuTimeA = 500;
				menuTimeB = 600;
			}
			else if(menuOutMode == 2)
			{
				stageState[7] = 2;
				menuWidth = 800;
				menuTimeA = 500;
				menuTimeB = 600;
			}
			else if(menuOutMode == 3)
			{
				stageState[7] = 2;
				menuWidth = 200;
				menuTimeA = 500;
				menuTimeB = 600;
			}
			else if(menuOutMode == 0)
			{
				// An immediate close restores the overlay elements, clears both modes and stops
				// stage 7; with hasSpecial the scene advances, otherwise the message is popped and
				// the script continues.
				clearSceneLayers();
				menuMode = 0;
				menuOutMode = 0;
				setStageState(7,false,false);

				if(hasSpecial)
				{
					advance();
				}
				else
				{
					popMessage();
					runScript(false);
				}
			}
		}
		if(phase == 0)
		{
			int i,j = -1;
			
			flag5 = 0;
			
			// With a target, every clip pair in targetPairs is loaded from bank /9; without one
			// only clip 37.
			if(target != -1)
			{
				FileUtil.loadBank("/9");
				
				for(i = 0; i < targetPairs.length; i++)
				{
					loadSoundClip(targetPairs[i][0],targetPairs[i][1]);
				}
				FileUtil.flushBank();
			}
			else
			{
				loadSoundClip(37,3);
			}
			
			resetState();
			// The scene flag is set only when no item is selected.
			setFlag(findIndexById(currentCharacter), selectedItem == -1);
			menuElapsed = 0;
			setSpriteValue(23,5,stageId);
			
			// The value read back from element 5 picks the panel frame: 3 or less uses frame 70, 4
			// and 5 frame 71, 6 and more frame 72, each with its own layout values. j keeps the
			// frame for the rect lookups below.
			if((i = getSpriteValue(23,5,stageId)) <= 3)
			{
				setSpriteFrame(23,4,70);
				setSpriteValue(23,9,3,306);
				setSpriteValue(23,5,10,4);	
				j = 70;
			}
			else if(i > 3 && i <= 5)
			{
				setSpriteFrame(23,4,71);
				setSpriteValue(23,9,3,362);
				setSpriteValue(23,5,10,4);
				j = 71;
			}
			else if(i > 5 && i <= 8)
			{
				setSpriteFrame(23,4,72);
				setSpriteValue(23,5,7,191);
				setSpriteValue(23,9,3,428);
				setSpriteValue(23,5,10,4);
				j = 72;
			}
			else if(i > 8)
			{
				setSpriteFrame(23,4,72);
				setSpriteValue(23,5,7,191);
				setSpriteValue(23,5,10,3);
				setSpriteValue(23,5,12,4);
				j = 72;
			}
		
			int x = spriteTable[23][4][2];
			int y = spriteTable[23][4][3];
		
			final int[] spriteData;
			// frameX and frameY are element 4's position plus the rect of variant 80 of frame j in
			// layer 37; they place the blinking marker of event 4. Without that rect they keep
			// their earlier values.
			if((spriteData = layers[37].getFrameRect(j,null,0,80)) != null)
			{
				frameX = x + spriteData[0];
				frameY = y + spriteData[1];
			}
			
			int[] frameBounds;
			CLayerHolder layer = getLayer(spriteTable[23][4][6]);
			// Property 7 of element 5 becomes the height (3 minus 1) of frame j's bounds.
			if((frameBounds = layer.getFrameBounds(j)) != null)
			{
				setSpriteValue(23,5,7,frameBounds[3] - frameBounds[1]);
			}
			setSpriteEnabled(23,0,false);
			
			if (charSprites[0] == -1)
			{
				setSpriteEnabled(23,2,false);
				resetDialog();
				
				int[] altRect;
				// With no left character, the cursor x is shifted by the difference between the
				// frame rects of variants 80 and 79 (none when variant 80 had no rect). The
				// variant 79 lookup assumes getFrameRect returns non-null.
				altRect = layer.getFrameRect(j,null,0,79);
				// If rect 80 starts at x 12 and rect 79 at 4, frameX moves back by 8; with no rect
				// 80 the difference is 0.
				x = spriteData != null ? spriteData[0] : altRect[0];
				frameX -= x - altRect[0];
				setSpriteValue(23,9,2,400);
			}
			else
			{
				"DIALOGUE2 - Char left:".concat(String.valueOf(charSprites[0]));
				// Clip 42 comes from bank /9 with parameter 8; every other clip comes from /7 with
				// parameter id - 7. Portrait 13 sets property 7 to 10, every other portrait to 11.
				if((i = findCharSprite(0, charSprites[0], 2)) >= 0)
				{
					"DIALOGUE2 - iCharSpriteLeft:".concat(String.valueOf(i));
					
					if (i == 42)
					{
						FileUtil.loadBank("/9");
						loadSoundClip(i,8);
						FileUtil.flushBank();
					}
					else
					{
						FileUtil.loadBank("/7");
						loadSoundClip(i,i-7);
						FileUtil.flushBank();
					}
					
					setSpriteValue(23,2,6,i);
					if (i == 13)
					{
						setSpriteValue(23,2,7,10);	
					}
					else
					{
						setSpriteValue(23,2,7,11);
					}
				}
				else
				{
					setSpriteEnabled(23,2,false);	
				}
				// Property 2 of element 9 is 410 with a left character and 400 without one.
				setSpriteValue(23,9,2,410);
			}
		
			// With no right character, the left slot is switched back on when there is a left
			// character. A right character that is found replaces the left one.
			if(charSprites[1] == -1)
			{
				setSpriteEnabled(23,3,false);
				setSpriteEnabled(23,2,charSprites[0] != -1);
			}
			else
			{
				"DIALOGUE2 - Char right:".concat(String.valueOf(charSprites[1]));
				if((i = findCharSprite(0, charSprites[1], 2)) >= 0)
				{
					"DIALOGUE2 - iCharSpriteRight:".concat(String.valueOf(i));
					
					FileUtil.loadBank(i == 42 ? "/9" : "/7");
					loadSoundClip(i,i == 42 ? 8 : i-7);
					FileUtil.flushBank();
					setSpriteValue(23,3,6,i);
					setSpriteValue(23,3,7,11);
					setSpriteEnabled(23,3,true);
					
					setSpriteEnabled(23,2,false);				
				}
			}
		
			// frameRect holds element 7's rect as left, top, right and bottom.
			frameRect[0] = spriteTable[23][7][2];
			frameRect[1] = spriteTable[23][7][3];
			frameRect[2] = frameRect[0] + spriteTable[23][7][6];
			frameRect[3] = frameRect[1] + spriteTable[23][7][7];
			// Element 16 takes the value of spriteRef, and element 17 is enabled according to it.
			setSpriteValue(23,16,spriteRef);
			setSpriteEnabled(23,17,spriteRef);
		}
		
		if(phase == 5)
		{
			switch(event)
			{
				// Event 16 stops music and changes scene: 19 when the current scene is 5,
				// otherwise 24 unless paused or the scene is 25. It then blocks the calling thread
				// for one second.
				case 16:
					stopMusic();
					if(currentScene != 5)
					{
						if(!isPaused())
						{
							if (currentScene != 25)
							setScene(24);
						}
					}
					else
					{
						setScene(19);
					}
					try {
						Thread.sleep(1000);
					} catch (Exception e) {
					}
				break;
			}
		}
		if(phase == 2)
		{
			// Element 16 is written from spriteRef on every update.
			setSpriteValue(23,16,spriteRef);
				
			switch(stageState[7])
			{
				case 0:
					// Taps are accepted after 500 of accumulated frame time, only while no item is
					// selected and only when element 16 is not flagged; a tap inside element 8's
					// rect starts the first move.
					if(menuElapsed < 500)
					{
						menuElapsed += FileUtil.frameDelta;
					}
					
					if(menuElapsed >= 500)
					{
						fillRect(GameEngine.rect,23,8);
						if (selectedItem == -1 && hasExtraFlag(pointerId) && inRange(pointerX,pointerY,rect[0],rect[1],rect[2],rect[3]))	
						{
							if(!isFlagSet(23,16))
							{
								startFirstMove();
							} 
						}	
					}
					
				break;

				case 1:
				{
					// Slide in moves by frame * menuTimeA / menuTimeB like updateSlide; reaching
					// rest also turns the overlay elements back on.
					int movement = FileUtil.frameDelta * menuTimeA / menuTimeB;

					if(menuMode == 1)
					{
						offsets[7][0] += movement;

						if(offsets[7][0] >= 0)
						{
							offsets[7][0] = 0;
							stageState[7] = 0;
							resetSceneOverlay();
						}
					}
					else if(menuMode == 2)
					{
						offsets[7][0] -= movement;

						if(offsets[7][0] <= 0)
						{
							offsets[7][0] = 0;
							stageState[7] = 0;
							resetSceneOverlay();
						}
					}
					else if(menuMode == 3)
					{
						offsets[7][1] -= movement;

						if(offsets[7][1] <= 0)
						{
							offsets[7][1] = 0;
							stageState[7] = 0;
							resetSceneOverlay();
						}
					}
				}
				break;

				case 2:
				{
					// Slide out ends by clearing both modes, turning stage 7 off, popping the
					// message and continuing the script.
					int movement = FileUtil.frameDelta * menuTimeA / menuTimeB;

					if(menuOutMode == 1)
					{
						offsets[7][0] -= movement;

						if(offsets[7][0] <= -menuWidth)
						{
							menuMode = 0;
							menuOutMode = 0;
							setStageState(7,false,false);
							popMessage();
							runScript(false);
						}
					}
					else if(menuOutMode == 2)
					{
						offsets[7][0] += movement;

						if(offsets[7][0] >= menuWidth)
						{
							menuMode = 0;
							menuOutMode = 0;
							setStageState(7,false,false);
							popMessage();
							runScript(false);
						}
					}
					else if(menuOutMode == 3)
					{
						offsets[7][1] += movement;

						if(offsets[7][1] >= menuWidth)
						{
							menuMode = 0;
							menuOutMode = 0;
							setStageState(7,false,false);
							popMessage();
							runScript(false);
						}
					}
				}
				break;
			}
			updateSprite(23,FileUtil.frameDelta);
		}
		if (phase == 3)
		{
			// With an item selected, its sprite is moved by its group's offset (type 1 ids 0 and 1
			// through moveSprite, others through setSpriteRect and setSpriteFrame), and sprite 4
			// of group 21 follows stage 21's offset.
			if(selectedItem != -1)
			{
				int type = itemTable[selectedItem][0];
				int id = itemTable[selectedItem][1];

				if(type == 1 && (id == 1 || id == 0))
				{
					moveSprite(type,id,offsets[type][0],offsets[type][1]);
				}
				else
				{
					setSpriteRect(posRect,type,id);
					setSpriteFrame(type,id,offsets[type][0],offsets[type][1]);
				}
				moveSprite(21,4,offsets[21][0],offsets[21][1]);	
			}
		}
		if( phase == 4)
		{
			// Event 4 draws the cue highlights: cues A to C only while some character is not idle,
			// D, E and F whenever set. Cue D picks element 9 or 10 of group 1 by whether
			// selectorValue is 0.
			if(!allCharactersIdle())
			{
				if(cueA)
				{
					moveSprite(1,0,0,0);
					setSpriteEnabled(23,10,true);
				}
				if(cueB)
				{
					moveSprite(1,1,0,0);
					setSpriteEnabled(23,11,true);
				}
				if(cueC)
				{
					setSpriteFrame(1,8,0,0);
					setSpriteEnabled(23,12,true);
				}
			}
			
			if(cueD)
			{
				if(selectorValue == 0)
				{
					setSpriteFrame(1,9,0,0);
					setSpriteEnabled(23,12,true);
				}
				else
				{
					setSpriteFrame(1,10,0,0);
					setSpriteEnabled(23,11,true);
				}
			}
			if(cueE)
			{
				moveSprite(2,8,0,0);
				setSpriteEnabled(23,13,true);
			}
			if(cueF)
			{
				setSpriteState(1,27);
				setSpriteEnabled(23,14,true);
			}
			// Scene 22 with target 6 returns before the marker is drawn.
			if(sceneIndex == 22 && target == 6)
			{
				return;
			}
			// blinking cursor: frame alternates every 256 ms
			layers[37].drawFrame(FileUtil.drawMode,4,(System.currentTimeMillis() & 256) != 0L ? 0 : 1,frameX, frameY,0);
		}
	}

//--------------------------------------------------------------------------------------------------------------------------------------------------------------
	
	private static void resetSceneOverlay()
	{
		// Activates element 5 and enables element 4 of group 23.
		setSpriteActive(23,5,true);
		setSpriteEnabled(23,4,true);
		return;
	}

//--------------------------------------------------------------------------------------------------------------------------------------------------------------

	static void clearSceneLayers()
	{
		// Performs the same two steps as resetSceneOverlay.
		setSpriteActive(23,5,true);
		setSpriteEnabled(23,4,true);
		
	}

//--------------------------------------------------------------------------------------------------------------------------------------------------------------
	
	static void positionSpeechBubble()
	{
		// Places bubble group 21 around posRect (left, top, right, bottom, filled by
		// offsetSpriteRect). Element 4 is centred on the rect and raised by its own height; with
		// posRect 100 to 200 its x is 150. Element 4's frame is 43 in scene 5 and 41 elsewhere.
		int type = 21;
		int id = 4;
		copySprite(rectA,type,id);
		
		setSpriteValue(type,id,2,(posRect[0] + posRect[2]) / 2);
		setSpriteValue(type,id,3,posRect[1] - rectA[3]);

		if(currentScene == 5)
		{
			copySprite(type,id,43);
			setSpriteOffset(type,id);
		}
		else
		{
			copySprite(type,id,41);		
			setSpriteOffset(type,id);
		}

		// Elements 0 to 3 sit at the top, left, right and bottom edges, each pulled 5 inward,
		// using the rect of element 0 as their size.
		setSpriteRect(rectB,21,0);
		setSpriteValue(21,0,3,posRect[1] - rectB[3] + 5);
		setSpriteValue(type,1,2,posRect[0] - rectB[2] + 5);
		setSpriteValue(type,2,2,posRect[2] - rectB[0] - 5);
		setSpriteValue(type,3,3,posRect[3] - rectB[1] - 5);

		return;
	}
	
//--------------------------------------------------------------------------------------------------------------------------------------------------------------
	
	private static void offsetSpriteRect(int type, int id)
	{
		// Fills posRect with the rect of sprite (type, id) and shifts all four values by the
		// sprite's x and y from spriteTable, giving positions on screen; type 1 ids 0 and 1 use
		// copySprite, all others setSpriteRect.
		if(type == 1 && (id == 1 || id == 0))
		{
			copySprite(posRect,type,id);
		}
		else
		{
			setSpriteRect(posRect,type,id);
		}

		posRect[0] += spriteTable[type][id][2];
		posRect[1] += spriteTable[type][id][3];
		posRect[2] += spriteTable[type][id][2];
		posRect[3] += spriteTable[type][id][3];

		return;
	}

//--------------------------------------------------------------------------------------------------------------------------------------------------------------
	
	public static boolean hasTarget()
	{
		// A target of -1 means no scene target is set.
		return target != -1;
		
	}
	
//--------------------------------------------------------------------------------------------------------------------------------------------------------------
	

	public static boolean allCharactersIdle()
	{
		// True when every active character is in state 2; inactive ones are ignored and an empty
		// list gives true. The loop runs over charList's length, so charState and charActive need
		// at least that many entries.
		int i = 0;
		int max = charList.length;
		for(i = 0; i < max; i++)
		{
			if(charState[i] != 2 && charActive[i])
			{
				return false;
			} 
			
		}
		return true;
	}
	
//--------------------------------------------------------------------------------------------------------------------------------------------------------------

	public static void restoreSceneIfActive(int stageId)
	{
		// Continues the script only when a scene is set and its entry for the current target is a
		// wait step (kind 2 in column 0) for this stageId (column 1). Screens call it with their
		// own stage ids right after the action the script waits for.
		if(sceneIndex == -1)
		{
			return;
		}

		if(sceneTable[sceneIndex][target][0] == 2 && sceneTable[sceneIndex][target][1] == stageId)
		{
			runScript(false);
		}

		return;
	}


    // Advances the running script by one step; command steps chain straight into the next step.
    public static void runScript(boolean silent) {
        boolean advance = false;
        // A negative currentScript means no script, and a step below -1 blocks advancing. The step
        // index moves first, so the first call after a start at -1 runs step 0.
        if ((currentScript < 0) || (scriptStep < -1)) {
            return;
        }
        scriptStep += 1;
        // Past the last step all cues and the lock are cleared, the end action runs, the script is
        // marked done (state 2), indices are reset, layers 8 to 11 are hidden, and outside stage 5
        // clip 14 is released, plus clip 13 when the stage is not 26 and the character is not 1.
        if (scriptStep >= scriptSteps[currentScript].length) {
            scriptCue14 = false;
            scriptCue15 = false;
            scriptCue16 = false;
            scriptCue22 = false;
            scriptCue21 = false;
            scriptCue24 = false;
            scriptLock = false;
            switch (scriptEndActions[currentScript]) {
                // End action 1 closes view 3 unless the script is 1 and the step is 4; action 4
                // closes it unless keepView is set; action 6 closes it, shows screen 19 and, past
                // chapter 1, screen 27.
                case 1:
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
            // Kind 2 waits for a stage id and points the bubble at the speaker in column 1. When
            // column 2 is 1 and all characters are idle it continues at once instead of waiting.
            if ((scriptSteps[currentScript][scriptStep][2] != 1) || (!allCharactersIdle())) {
                int speaker = scriptSteps[currentScript][scriptStep][1];
                offsetSpriteRect(speakerPositions[speaker][0], speakerPositions[speaker][1]);
                positionSpeechBubble();
                setLayerVisible(11, true);
                advance = false;
                scriptStates[currentScript] = (scriptState = 1);
            } else {
                scriptStates[currentScript] = (scriptState = 1);
                advance = true;
            }
        } else if (scriptSteps[currentScript][scriptStep][0] == 3) {
            // Kind 3 runs command j from column 1: input lock, all cues and highlight items are
            // cleared first, onScriptCommand(j) runs, the switch applies the built-in effect, the
            // bubble is hidden and the script continues straight away.
            int j = scriptSteps[currentScript][scriptStep][1];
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
            onScriptCommand(j);
            switch (j) {
                case 0:
                    selectLevel(1);
                    break;
                // Command 1 hides the backgrounds, starts music and starts level type 5 on
                // currentMapId with transition 55; command 2 stops music and starts type 6 with
                // transition 5.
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
                    // Command 3 grants the current character: its column 16 is cleared and column
                    // 0 set to 1, it becomes the current map and the view is refreshed; entry 2
                    // has its column 0 cleared.
                    setTableValue(characters[currentCharacter][0], 16, 0);
                    setTableValue(characters[currentCharacter][0], 0, 1);
                    currentMapId = characters[currentCharacter][0];
                    refreshLevelView(currentCharacter);
                    setTableValue(2, 0, 0);
                    break;
                case 4: {
                    // Commands 4 to 6 load a background from pack /25 (entries 1 to 3, 5 to 7 or 9
                    // to 11) into tile layer 0 with 32 by 32 tiles, then show layer 8, 9 or 10 and
                    // hide the others. The data buffer is layer values 5 and 6 multiplied and
                    // shifted right by 9.
                    activeScene = 0;
                    setLayerVisible(9, false);
                    setLayerVisible(10, false);
                    setLayerVisible(30, false);
                    FileUtil.graphics.setColor(-16777216);
                    FileUtil.fillRect(FileUtil.graphics, 0, 0, 320, 240, true);
                    loadImages(17, 65535);
                    resetView(false);
                    loadImage(68, 1, 1, 24);
                    TileRenderer.setTileSize(32, 32);
                    SpriteLayer layer = getSpriteLayer(68);
                    useResource("/25");
                    TileRenderer.loadLayer(0, FileUtil.entry(1), FileUtil.entry(2), FileUtil.entry(3), layer, -1);
                    byte[] data = new byte[TileRenderer.layers[0][5] * TileRenderer.layers[0][6] >> 9];
                    TileRenderer.resetBuffers();
                    TileRenderer.setLayerData(0, data);
                    FileUtil.close();
                    currentResource = null;
                    setLayerVisible(8, true);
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
                    // Commands 5 and 6 release resource 66 first when it is loaded.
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
                    // Commands 14, 15, 16, 21, 22 and 24 raise a cue only while cues are enabled;
                    // every command and the script end clear them again.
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
                case 20: {
                    // collect the ids of the characters flagged as party members
                    int[] party = new int[3];
                    // party has three places, so at most three characters may be flagged with 1 in
                    // column 4; unused places stay 0 and are passed as 0. Each flagged character
                    // also gets column 0 set to 1.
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
            scriptStates[currentScript] = (scriptState = 1);
            advance = true;
        }
        // Steps that advance call runScript again at once, so a chain of commands runs within one
        // call; the flags are saved after every step, those in the chain included.
        if (advance) {
            runScript(silent);
        }
        saveFlags();
    }

    // First pass counts the steps of each script, second pass copies them into the step tables.
    private static void loadScripts(int[][] entries) {
        // Rows of kind 0 open a script, kind 4 closes it and kinds 1 to 3 are steps; stepCounts
        // has room for 50 scripts. Row kinds other than 0 to 4 are skipped in both passes.
        currentScript = -1;
        scriptStep = -1;
        scriptState = -1;
        int i = 0;
        int[] stepCounts = new int[50];
        int j = 0;
        for (int k = 0; k < entries.length; k++) {
            if (entries[k][0] == 0) {
                j = 0;
            } else if (entries[k][0] == 4) {
                stepCounts[(i++)] = j;
            } else if ((entries[k][0] == 1) || (entries[k][0] == 2) || (entries[k][0] == 3)) {
                j++;
            }
        }
        // Per script: trigger from column 2 of its opening row, map from column 1, repeat when
        // column 3 is 1, start action from column 9, and end action from column 9 of its closing
        // row.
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
                scriptSteps[m][j][1] = entries[k][3];
                scriptSteps[m][j][2] = entries[k][1];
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
        // Sound on uses frames 7 and 39 with text 2129 for item 3 of layer 30, off uses 48 and 49
        // with text 2130; item 3 is selected when optionsCursor is 0. Item 9 shows vibration the
        // same way.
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

    public static void handleSlotsForm(int event, int item) {
        // Event 0 loads clip 40 and draws the save slots of form 39. Event 2 shows screen 32 once
        // after drawSlots changed a slot state, when no panel is open and the form is ready. Event
        // 5 opens a slot's menu or warns about an empty one. Event 3 unloads the form.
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
                    // Items 2 to 6 map to slots 0 to 4. An empty slot (state 0) shows text 349;
                    // any other state opens menu 2047 for it and lets a script waiting on stage 15
                    // continue.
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

    static void drawSlots() {
        // Does nothing until form 39 is loaded.
        if (forms[39] == null) {
            return;
        }
        for (int i = 0; i < slots.length; i++) {
            int k = slotStates[i];
            String progressText;
            // State 0 shows element 7 + i, disables the slot and shows text 5122. Outside trial,
            // state 2 becomes 1 through encodeSlotState, sets slotsChanged and shows elements 12 +
            // i and 17 + i. Other states just show progress.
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
                // Progress uses text 6 with '%' for getSlotProgress and '#' for sumEntryCost of
                // the slot.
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
            formatArgs[0] = FileUtil.formatNumber(i + 1, numberFormat);
            label = formatText(label, formatArgs, '#');
            setItemLabel(39, 57 + i, label);
            // State 3 also shows element 37 + i.
            if (k == 3) {
                setItemVisible(39, 37 + i, true);
            }
            // Achievement 11 is requested on every pass while slot 0 is in state 3.
            if (slotStates[0] == 3) {
                unlockAchievement(11);
            }
        }
    }


    public static void updateScreen(int screenId) {
        int carCount, panelCount, row, col;
        String offText;

        // Event 0 builds the location screen on layers 41 and 42: one 9-element panel per car
        // entry of currentLocation, in a horizontal list. Event 2 handles dragging and taps, 5
        // handles back, 1 drops the scroller and 13 draws.
        if (screenId == 0) {
            inputDelay = 0;
            resetInput();
            FileUtil.openPack("/9");
            loadPackEntries(40, 6);
            FileUtil.closePack();
            setFlag(findIndexById(currentSceneId), true);
            // The first visit triggers event 14 and marks the location as visited.
            if (getVisitCount(currentLocation) == 0) {
                FileUtil.openPack("/7");
                triggerEvent(14);
                markVisited(currentLocation);
                FileUtil.closePack();
            }
            // The header uses text 6 with '#' for the sum of entry costs and '%' for getMaxCost of
            // the location.
            offText = getText(6);
            textArgs[0] = FileUtil.formatNumber(sumEntryCost(currentLocation), numberFormat);

            offText = formatText(offText, textArgs, '#');
            textArgs[0] = FileUtil.formatNumber(getMaxCost(currentLocation), numberFormat);

            setElementText(41, 8, formatText(offText, textArgs, '%'));
            Float_loadTexture(33, true, false);

            if (carScroller == null) carScroller = new CarModel();

            savedLayoutValue = layoutData[41][3][8];
            setElementProperty(41, 3, 8, savedLayoutValue);
            carCount = 0;
            // carCount counts rows of carEntries whose column 0 is the current location; that is
            // the number of panels.
            for (row = 0; row < carEntries.length; row++) {
                if (carEntries[row][0] == currentLocation) carCount++;
            }
            carScroller.setItemCount(carCount);
            attachScroller(41, 3, carScroller);
            carScroller.setOrientation(2);
            carScroller.setStep(1);
            carScroller.layout();
            computeBounds(listBounds, 41);
            panelCount = carCount; // Keep the count

            reloadLayout(42);
            // The template of layer 42 has 9 elements; every further panel copies all 9 and shifts
            // them by the scroller's item position, so panel k owns elements 9k to 9k + 8.
            setElementCount(42, getElementCount(42) + (panelCount - 1) * 9);
            for (int carIdx = 0; carIdx < panelCount; carIdx++) {
                if (carIdx != 0) {
                    for (int i = 0; i < 9; i++) {
                        copyElement(42, i, carIdx * 9 + i);
                    }
                    for (int i = 0; i < 9; i++) {
                        short baseX = layoutData[42][i][2];
                        short baseY = layoutData[42][i][3];
                        setElementProperty(42, carIdx * 9 + i, 2, baseX + carScroller.getItemX(carIdx));
                        setElementProperty(42, carIdx * 9 + i, 3, baseY + carScroller.getItemY(carIdx));
                    }
                }
            }
            for (int carIdx = 0; carIdx < panelCount; carIdx++) {
                row = findEntryItem(currentLocation, carIdx);
                if (sumEntryCost(currentLocation) >= findEntryRequirement(currentLocation, carIdx)) {
                    // Mark the entry as available once the requirement is met
                    int remaining = carIdx;
                    // Walks to the carIdx-th entry for this location. remaining drops below zero
                    // exactly on that match, so with carIdx 2 the third matching row is chosen.
                    for (col = 0; col < carEntries.length; col++) {
                        if (carEntries[col][0] == currentLocation) {
                            if (--remaining < 0) {
                                carStates[col] = makeState(1);
                                break;
                            }
                        }
                    }
                }

                // The state of the same occurrence is read back to pick the layout; remaining
                // drops below zero exactly at the carIdx-th match, as in the loop above.
                col = -1;
                int remaining = carIdx;
                for (int i = 0; i < carEntries.length; i++) {
                    if (carEntries[i][0] == currentLocation) {
                        if (--remaining < 0) {
                            col = carStates[i];
                            break;
                        }
                    }
                }
                // State 0 hides element 3, disables 1 and shows the requirement in element 8
                // through text 7; any other state, -1 for a missing row included, hides 4 and 6
                // and clears the highlight of 8.
                if (col == 0) {
                    setVisible(42, 3 + carIdx * 9, false);
                    setEnabled(42, 1 + carIdx * 9, false);
                    offText = getText(7);
                    textArgs[0] = FileUtil.formatNumber(findEntryRequirement(currentLocation, carIdx), numberFormat);
                    setElementText(42, 8 + carIdx * 9, formatText(offText, textArgs, '#'));
                }
                else {
                    setVisible(42, 6 + carIdx * 9, false);
                    setVisible(42, 4 + carIdx * 9, false);
                    setHighlighted(42, 8 + carIdx * 9, false);
                }
                // Element 3 shows frame 37 plus the stars from getLevelFromByte(row).
                setFrame(42, 3 + carIdx * 9, getLevelFromByte(row) + 37);
                int carType = carSpecs[row][11];
                // Models 0 to 2 set frame and palette of element 5; the clamp keeps the model
                // within 0 to 11, and 3 to 11 match no case. The frame of element 5 is then set
                // again from the car type: 6, 7, 10, 8 or 9, or -1 for a type not listed.
                switch (clamp(0, findEntryModel(currentLocation, carIdx), 11)) {
                    case 0:
                        setFrame(42, 5 + carIdx * 9, 0);
                        setPalette(42, 5 + carIdx * 9, 1);
                        break;
                    case 1:
                        setFrame(42, 5 + carIdx * 9, 1);
                        setPalette(42, 5 + carIdx * 9, 0);
                        break;
                    case 2:
                        setFrame(42, 5 + carIdx * 9, 2);
                        setPalette(42, 5 + carIdx * 9, 2);
                        break;
                }
                setElementText(42, 7 + carIdx * 9, getText(3189 + carType));
                col = -1;
                switch (carType) {
                    case 0: col = 6; break;
                    case 1: col = 7; break;
                    case 11: col = 10; break;
                    case 12: col = 8; break;
                    case 17: col = 9; break;
                }
                setFrame(42, 5 + carIdx * 9, col);
            }
            // A car remembered from an earlier visit is scrolled into view, limited to the list
            // end, and then forgotten by setting selectedCar to -1.
            if (selectedCar != -1) {
                col = carScroller.getItemX(selectedCar);
                if (col > -(carScroller.getLimit() - carScroller.getContentSize())) col = -(carScroller.getLimit() - carScroller.getContentSize());
                carScroller.targetOffset = -col;
            }
            selectedCar = -1;
            triggerEvent(8);
            if (hintsEnabled) triggerEvent(24);
            setElementProperty(41, 5, 11, 1);
            setElementProperty(41, 6, 11, 1);
        }
        if (screenId == 2) {
            // Element 6 shows while more content lies beyond the right edge and element 5 once the
            // list is scrolled from its start.
            setVisible(41, 6, carScroller.getScrollX() > -(carScroller.getContentSize() - carScroller.viewSize));
            setVisible(41, 5, carScroller.getScrollX() < 0);
            updateScene(currentSceneId);
            carScroller.update();
            if (isInside(pointerX, pointerY, listBounds)) {
                // A drag starts moving the list only while all characters are idle.
                if(allCharactersIdle() && isDragging()) {
                    carScroller.beginDrag(dragX, dragY);
                }
                if (isPressed()) isTap = true;
                if (isPressed()) handleTapAt(0, 0, pressEvent);
                if (isDragging()) {
                    handleTapAt(0, 0, dragEvent);
                    // A drag that stays within 5 of the press on both axes still counts as a tap.
                    row = pressX - lastX;
                    col = pressY - lastY;
                    if (row < 0) row = -row;
                    if (col < 0) col = -col;
                    if (row < 5 && col < 5) isTap = true;
                    else isTap = false;
                }
                if (isReleased()) {
                    carScroller.dragTo(dragX, dragY);
                    if (!isTap) {
                        setVisible(41, 6, carScroller.getScrollX() > -(carScroller.getContentSize() - carScroller.viewSize));
                        setVisible(41, 5, carScroller.getScrollX() < 0);
                        // A release after a real drag, in the middle of the list, plays sound 25
                        // when the motion was more horizontal than vertical; the release is then
                        // sent to a far-off point so no element is hit.
                        if (carScroller.getScrollX() < 0 && carScroller.getScrollX() > carScroller.viewSize - carScroller.getContentSize()) {
                            if (dragStartY > dragEndY) row = dragStartY - dragEndY;
                            else row = dragEndY - dragStartY;
                            if (dragStartX > dragEndX) col = dragStartX - dragEndX;
                            else col = dragEndX - dragStartX;
                            if (col > row) playSound(25);
                        }
                        handleTapAt(10000, 10000, releaseEvent);
                    }
                    else handleTapAt(0, 0, releaseEvent);
                }
            }
            else {
                handleTapAt(10000, 10000, releaseEvent);
            }
            // idleTime is reset to 0 while the list moves; handleTapAt accepts a release only once
            // idleTime is 400 or more.
            if (CarModel.isMoving) idleTime = 0;
        }
        if (screenId == 5) {
            if (claimFirstFlag() && !allCharactersIdle()) {
                goToScreen(1, true);
            }
        }
        if (screenId == 1) { // Release memory
            carScroller = null;
        }
        if (screenId == 13) {
            drawScene(42, carScroller.getScrollX(), carScroller.getScrollY());
            FileUtil.repaintArea(FileUtil.graphics, 0, 0, 320, 240, true);
        }
    }

    private static void handleTapAt(int x, int y, int eventType) {
        // Finds the element under the point shifted by the scroll. Only releases count, and only
        // while the list is still and idleTime is at least 400. index / 9 is the panel and index %
        // 9 the part within it; part 1 opens screen 2003 for that entry's item.
        int index = findElementAt(carScroller.getScrollX() + x, carScroller.getScrollY() + y);
        int entryIdx;
        if (index != -1) {
            if (eventType == releaseEvent) {
                if (!CarModel.isMoving && idleTime >= 400) {
                    entryIdx = index / 9;
                    int part = index % 9;
                    switch (part) {
                        case 1:
                            playSound(24);
                            buyingLocation = false;

                            purchaseItemId = findEntryItem(currentLocation, entryIdx);
                            selectedCar = entryIdx;
                            restoreSceneIfActive(16);
                            restoreSceneIfActive(18);
                            openScreen(2003);
                            break;
                    }
                }
            }
        }
    }

    public static void updateStoreScreen(int screenId, int menu) {
        int minColas, cost, diff, entryCost, row;
        // Event 0 compares the location's total entry cost with its price in column 1. Reaching it
        // triggers event 10 and moves a state of 1 to 5 and then to 4 in the same call, setting
        // newUnlock and showing element 17.
        if (screenId == 0) {
            resetInput();
            newUnlock = false;
            minColas = locations[currentLocation][3];
            cost = locations[currentLocation][1];
            entryCost = sumEntryCost(currentLocation);
            diff = locations[currentLocation][2];
            if (entryCost >= cost) {
                triggerEvent(10);
                if (locationStates[currentLocation] == 1) {
                    locationStates[currentLocation] = makeState(5);
                }
            }
            if (locationStates[currentLocation] == 5 && entryCost >= cost) {
                newUnlock = true;
                setVisible(44, 17, true);
                locationStates[currentLocation] = makeState(4);
            }
            // Element 16 and soft key 14 show while the price is not reached; element 0 is enabled
            // once it is.
            setVisible(44, 16, entryCost < cost);
            setEnabled(44, 0, entryCost >= cost);
            setSoftKeyEnabled(14, entryCost < cost);
            if (entryCost >= cost) {
                // A reached location in state 3 uses frame 0 and shows element 19; other reached
                // states use frame 2.
                if (locationStates[currentLocation] == 3) {
                    setFrame(44, 8, 0);
                    setHighlighted(44, 7, false);
                    setSelected(44, 4, true);
                    setHighlighted(44, 6, false);
                    setVisible(44, 5, false);
                    setVisible(44, 19, true);
                }
                else {
                    setFrame(44, 8, 2);
                    setHighlighted(44, 7, false);
                    setSelected(44, 3, true);
                    setHighlighted(44, 6, false);
                    setVisible(44, 5, false);
                }
            }
            else {
                setFrame(44, 8, 2);
            }
            setElementText(44, 6, FileUtil.formatNumber(cost, numberFormat));
            // Column 3 is clamped to 0 to 2 and used as clip id (parameter id - 7) and as image
            // row of element 10.
            row = clamp(0, minColas, 2);
            FileUtil.openPack("/7");
            loadPackEntries(row, row - 7);
            FileUtil.closePack();
            setImageRow(44, 10, clamp(0, minColas, 2));
            switch (clamp(0, diff, 11)) {
                case 0:
                    setFrame(44, 13, 0);
                    setPalette(44, 13, 1);
                    break;
                case 1:
                    setFrame(44, 13, 1);
                    setPalette(44, 13, 0);
                    break;
                case 2:
                    setFrame(44, 13, 2);
                    setPalette(44, 13, 2);
                    break;
            }
        }
        if (screenId == 2) {
            // A new unlock plays sound 32 once, after the transition is done and no panel is open.
            if (newUnlock && !hasAnyPanel()) {
                if(isTransitionDone()) {
                    playSound(32);
                    newUnlock = false;
                }
            }
            updateScene(currentSceneId);
            // Soft key 15 follows element 0's enabled state once the total score reaches the
            // price, and is off otherwise.
            if (getTotalScore() >= locations[currentLocation][1]) {
                if(isElementEnabled(44, 0)) setSoftKeyEnabled(15, true);
                else setSoftKeyEnabled(15, false);
            }
            else {
                setSoftKeyEnabled(15, false);
            }

        }
        if (screenId == 5) {
            switch (menu) {
                // Menu items 3 and 4 open purchase screen 2003 for the location itself.
                case 4:
                case 3:
                    playSound(24);
                    buyingLocation = true;
                    purchaseItemId = locations[currentLocation][0];
                    openScreen(2003);
                    break;
            }
        }
    }

    static boolean isActive(int index) {
        return activeScenes[index];
    }

    static void setActiveState(int index, boolean active) {
        // The previous value is kept so refreshEntryLayout can find scenes that turned inactive
        // since the last frame.
        prevActiveScenes[index] = activeScenes[index];
        activeScenes[index] = active;
    }

    static void setFlag(int index, boolean enabled) {
        // Bit 2 of sceneFlags: processActiveEntries and notifyActiveEntries stop scanning at a
        // scene with this bit, so later scenes get no input or update events.
        if (enabled) {
            sceneFlags[index] |= 0x2;
            return;
        }
        sceneFlags[index] &= ~0x2;
    }

    private static void markFlagged(int index) {
        // Bit 4 marks the last scene refreshEntryLayout draws; scenes with a higher index are
        // hidden.
        sceneFlags[index] |= 0x4;
    }

    static void clearActiveStates(boolean force) {
        // Sets every scene inactive, keeping each old value for the next layout pass.
        for (int i = 0; i < sceneCount; i++) {
            setActiveState(i, false);
        }
    }

    static int getLevel(int index) {
        return sceneLevels[index];
    }
    static void setLevel(int index, byte val) {
        sceneLevels[index] = val;
    }

    static int findIndexById(int entryId) {
        // Returns the first index whose id matches, or -1.
        for (int i = 0; i < sceneCount; i++) {
            if (sceneIds[i] == entryId) return i;
        }
        return -1;
    }

    static void applyPendingActions() {
        // Reloads the layout of each scene index for which isLocked is true, that is every index
        // other than 0, 1, 4, 11, 14, 17, 18 and 39.
        for (int i = 0; i < sceneCount; i++) {
            if (isLocked(i)) {
                reloadLayout(i);
            }
        }
    }

    static void processActiveEntries() {
        boolean bl = false;
        int entryId, tx, ty, hoverElement, pressElement;
        // Dispatches pointer input in index order. Each active scene without bit 1, and matching
        // focusedSceneId when one is set, gets its hover and press elements in values 11 and 5.
        // The scan stops after a scene that took input or an active scene with bit 2.
        for (int i = 0; i < sceneCount; i++) {
            if (isActive(i)) {
                entryId = sceneIds[i];
                if ((focusedSceneId >= 0) && (focusedSceneId != entryId)) {
                    bl = false;
                }
                else if (isActive(i) && (sceneFlags[i] & 1) == 0) {
                    tx = sceneOffsets[i][0];
                    ty = sceneOffsets[i][1];

                    hoverElement = findHoverElement(entryId, tx, ty);
                    pressElement = findPressedElement(entryId, tx, ty, pointerState);

                    setSceneValue(entryId, 11, hoverElement);
                    setSceneValue(entryId, 5, pressElement);

                    if (hoverElement >= 0 || pressElement >= 0 || hasPendingEvent(entryId)) {
                        if (pressElement >= 0 || heldElement != -1) {
                            refreshFocus();
                        }
                        bl = true;
                    }
                }
            }
            if (isActive(i) && (sceneFlags[i] & 2) != 0 || bl) {
                break;
            }
        }
        // When no events are queued and the game state is not 5, input is reset after the pass.
        if (FileUtil.getQueuedCount() == 0 && gameState != 5) {
            resetInput();
        }
    }

    static void notifyActiveEntries() {
        // Sends event 2 to each active scene in index order and stops after the first scene with
        // bit 2, active or not.
        for (int i = 0; i < sceneCount; i++) {
            if (isActive(i)) {
                sendSceneEvent(sceneIds[i], 2);
            }
            if ((sceneFlags[i] & 2) != 0) {
                return;
            }
        }
    }

    static void refreshEntryLayout() {
        int i, j, entryId;
        boolean handled;

        // i starts at the last scene and becomes the first scene with bit 4. Scenes are drawn from
        // the highest index down, so lower indices end up drawn over higher ones.
        i = sceneCount - 1;
        for (j = 0; j < sceneCount; j++) {
            if ((sceneFlags[j] & 0x4) != 0) {
                i = j;
                break;
            }
        }
        handled = false;
        for (j = sceneCount - 1; j >= 0; j--) {
            entryId = sceneIds[j];
            // Scenes past i or inactive get event 10 once when they are hidden; visible ones get 9
            // once when they appear, then 3, drawing and 4 every frame.
            if ((j > i) || (!isActive(j))) {
                // Deactivate
                if (sceneVisible[j]) {
                    sceneVisible[j] = false;
                    sendSceneEvent(entryId, 10);
                }
            }
            else {
                // Active
                if (false == sceneVisible[j]) {
                    sceneVisible[j] = true;
                    sendSceneEvent(entryId, 9);
                }
                sendSceneEvent(sceneIds[j], 3);
                drawScene(sceneIds[j], sceneOffsets[j][0], sceneOffsets[j][1]);
                sendSceneEvent(sceneIds[j], 4);
                if ((sceneFlags[j] & 0x10) != 0) {
                    handled = true;
                }
            }
            // A scene that was active last frame and is not now receives event 1 once per pending
            // count, which drains the count to 0.
            if (prevActiveScenes[j]) {
                if (!isActive(j)) {
                    while (pendingCounts[j] > 0) {
                        pendingCounts[j]--;
                        sendSceneEvent(entryId, 1);
                    }
                }
            }
            setActiveState(j, isActive(j));
        }
        // A drawn scene with bit 0x10 makes the frame print a notice at the top left.
        if (handled) {
            font.drawString(FileUtil.graphics, "(Layout in progress)", 0, 0, 0);
        }
    }


    static void processMessageQueue() {
        // Drops queued messages whose scene is inactive. At the first message whose scene (column
        // 3) is active it adds the frame time to msgTimer, wrapping at 65536, and returns.
        while (msgCount > 0) {
            int k = msgQueue[0][3];
            if (isActive(k) != false) {
               msgTimer = (msgTimer + FileUtil.frameTime) & 0xFFFF;
               return;
            }
            popMessage();
        }
    }

    static void initMessageBox() {
        // Maps the box type in column 0 to a scene stored in column 3 and loads it: 0 to 2, 1 to
        // 3, 2 to 4, 4 to 6, 5 to 7, 7 to 14 and 8 to 5. Types 3 and 6 leave column 3 as it was.
        int writeElement = msgQueue[0][0];

        msgTimer = 0;
        new StringBuffer().append("msgBox_InitializeMsgBox() - msgBoxType:").append(writeElement);
        switch (writeElement) {
            case 0:
                msgQueue[0][3] = 2;
                Float_loadTexture(2, true, true);
                break;
            case 1:
                msgQueue[0][3] = 3;
                Float_loadTexture(3, true, true);
                break;
            case 2:
                msgQueue[0][3] = 4;
                Float_loadTexture(4, true, true);
                break;
            case 4:
                msgQueue[0][3] = 6;
                Float_loadTexture(6, true, true);
                break;
            case 5:
                msgQueue[0][3] = 7;
                Float_loadTexture(7, true, true);
                break;
            case 7:
                msgQueue[0][3] = 14;
                Float_loadTexture(14, true, true);
                break;
            case 8:
                msgQueue[0][3] = 5;
                Float_loadTexture(5, true, true);
                break;
            default:
        }

        // Sound 22 plays when column 1 is 1, or 0 during game state 7; otherwise sound 25 plays,
        // except for box types 0, 1, 2 and 7.
        if (msgQueue[0][1] != 1 && (msgQueue[0][1] != 0 || gameState != 7)) {
            if (writeElement == 0 || writeElement == 1 || writeElement == 2 || writeElement == 7) {
                return;
            }
            playSound(25);
            return;
        }
        playSound(22);
    }


    static boolean popMessage() {
        // Shifts the 20-entry queue down by one and copies the new head into the current-message
        // fields, then sets up its box when one remains. Returns whether messages remain; the last
        // slot keeps its old contents after the shift.
        if (msgCount > 0) {
            for (int i = 0; i < 20 - 1; i++) {
                for (int j = 0; j < 4; j++) {
                    msgQueue[i][j] = msgQueue[i + 1][j];
                }
                msgTexts[i] = msgTexts[i + 1];
                msgTitles[i] = msgTitles[i + 1];
                msgExtras[i] = msgExtras[i + 1];
                msgValues[i] = msgValues[i + 1];
            }
            msgCount--;
            msgText = msgTexts[0];
            msgTitle = msgTitles[0];
            msgExtra = msgExtras[0];
            msgValue = msgValues[0];
            if (msgCount > 0) {
                initMessageBox();
            }
        }
        if (msgCount > 0) {
            return true;
        }
        return false;
    }


    static void refreshMessageIcons() {
        // Message types 11 and 12 copy the current text into element 2 of scenes 9 and 10.
        switch (msgQueue[0][1]) {
            case 11:
            case 12:
                setElementText(9, 2, msgText);
                setElementText(10, 2, msgText);
                break;
        }
    }

    static int getMessageType() {
        return msgQueue[0][1];
    }

    static void handleMessageResult(int option) {
        // Option 0 means accept; any other option plays sound 23 first. The message type in column
        // 1 picks the effect.
        int type = msgQueue[0][1];
        int accepted = (option == 0) ? 1 : 0;

        if (accepted == 0) {
            playSound(23);
        }

        switch (type) {
            case 0:
            case 1:
                if (accepted != 0) {
                    playSound(24);
                }
                break;
            // Type 10 confirms a purchase: it needs spendCounter(1, 0) and then charges counter 0
            // with getCounterValue(0). purchaseType picks the wait: 0 starts wait 16 from column 2
            // and applies the purchase; 1 to 4 start waits 12, 13, 15 and 14 from column 20, 45,
            // 70 or 95 plus 5 times the level, in seconds times 1000.
            case 10:
                if (accepted != 0 && spendCounter(1, 0)) {
                    spendCounter(0, getCounterValue(0));
                    int itemId = items[selectedItem][0];
                    switch (purchaseType) {
                        case 0:
                            playSound(24);
                            startTimer(items[selectedItem][0], 16, items[selectedItem][2] * 1000);
                            applyPurchase();
                            finishPurchase(selectedItem);
                            break;
                        case 1:
                            playSound(33);
                            startTimer(itemId, 12, items[selectedItem][20 + getItemStat(itemId, 8) * 5] * 1000);
                            break;
                        case 2:
                            playSound(33);
                            startTimer(itemId, 13, items[selectedItem][45 + getItemStat(itemId, 9) * 5] * 1000);
                            break;
                        case 3:
                            playSound(33);
                            startTimer(itemId, 15, items[selectedItem][70 + getItemStat(itemId, 11) * 5] * 1000);
                            break;
                        case 4:
                            playSound(33);
                            startTimer(itemId, 14, items[selectedItem][95 + getItemStat(itemId, 10) * 5] * 1000);
                            break;
                    }
                }
                break;
            case 11:
                playSound(24);
                closeMessage();
                break;
            case 12:
                break;
            // Type 13: with exitPending, set by showStartupMessage, accepting closes the box,
            // starts a BackgroundTask thread and waits 300 ms; otherwise accepting waits 50 ms and
            // calls confirmExit. Declining clears exitPending.
            case 13: {
                if (accepted != 0) {
                    if (exitPending) {
                        exitPending = false;
                        closeMessage();
                        try {
                            new Thread(new BackgroundTask()).start();
                            Thread.sleep(300);
                        }
                        catch (Exception e) {
                        }
                    } else {
                        try {
                            Thread.sleep(50);
                        }
                        catch (Exception e) {
                        }
                        confirmExit();
                    }
                } else {
                    exitPending = false;
                }
                break;
            }
            case 14:
                if (accepted != 0) {
                    pendingMode = 1;
                    playSound(24);
                    nextMenu = 8;
                    nextSubMenu = 3;
                }
                break;
            case 20:
                if (accepted != 0) {
                    playSound(24);
                    resetMenu();
                    playSound(24);
                    savedSelection = selection;
                    setMenu(3, true);
                }
                break;
            case 23:
                if (accepted != 0) {
                    gameMode = 1;
                    resetMenu();
                    selectedLevel = -1;
                    playSound(24);
                    startLevel(0, currentStage);
                    if (raceType == 1) {
                        setVisible(1, 0, true);
                        setVisible(1, 1, true);
                    }
                }
                break;
            case 29:
                if (accepted != 0) {
                    playSound(24);
                }
                break;
            case 31:
                if (accepted != 0) {
                    playSound(24);
                    nextMenu = 8;
                    nextSubMenu = 3;
                    returnToMenu = true;
                }
                break;
            // Type 32: accepting sets quitRequested and blocks one second between two sounds;
            // declining clears pendingSave and puts every changed slot back to state 2.
            case 32:
                if (accepted != 0) {
                    quitRequested = true;
                    playSound(24);
                    try {
                        Thread.sleep(1000L);
                    }
                    catch (Exception e) {
                    }

                    playSound(3);
                }
                else {
                    pendingSave = false;
                    resetMenu();
                    playSound(24);
                    for (int i = 0; i < changedSlots.length; i++) {
                        if (changedSlots[i]) {
                            slotStates[i] = 2;
                        }
                    }
                }
                break;
            case 33:
                if (accepted != 0) {
                    playSound(32);
                    spendCounter(1, 20);
                    saveProgress();
                }
                break;
            case 34:
                if (accepted != 0) {
                    playSound(24);
                    saveProgress();
                }
                break;
            case 35:
                if (accepted != 0) {
                    FileUtil.openLink(linkTarget);
                }
                break;
            // Other types report the answer to the box's scene as value 8: 0 for accept and 1 for
            // decline.
            default: {
                int sceneIndex = msgQueue[0][3];
                setSceneValue(sceneIds[sceneIndex], 8, accepted != 0 ? 0 : 1);
            }
        }
    }


    static void showStartupMessage() {
        try {
            // Queues the exit question (type 13) with exitPending set, so accepting it takes the
            // background-task path of handleMessageResult.
            exitPending = true;
            pushMessage(1, getText(2165), 13, getText(2101));
        }
        catch (Exception e) {
        }
    }


   static void loadStage( int stage ) {
      // One loading step per stage id; steps open or close packs, fill tables and create objects.
      // Ids without a case, and 51 after its own work, log the unknown message.
      switch( stage ) {
      case 0:
         logStage( "CLOSING PACKAGE" );
         FileUtil.closePack();
         break;
      case 6:
         logStage( "OPEN PACK (SPRITES)" );
         FileUtil.openPack( "/6" );
         break;
      case 7:
         logStage( "OPEN PACK (GUI)" );
         break;
      case 20:
         logStage( "RELEASING ALL SPRITES" );
         GameEngine.releaseSprites();
         break;
      case 21:
         logStage( "RELEASING TILESETS" );
         TileRenderer.releaseTilesets();
         break;
      case 22:
         logStage( "RELEASING ACTORS" );
         CarFactory.releaseAll();
         GameEngine.sceneCache = null;

         for( int i = 0; i < GameEngine.sceneSlots.length; ++i ) {
            GameEngine.sceneSlots[ i ] = null;
         }

         GameEngine.sceneSlotCount = 0;
         GameEngine.clearScene();
         GameEngine.groupCount = 0;

         for( int i = 0; i < GameEngine.actorSlots.length; ++i ) {
            GameEngine.actorSlots[ i ] = null;
         }

         GameEngine.actorCount = 0;
         if( GameEngine.flagArray != null ) {
            for( int i = 0; i < GameEngine.flagArray.length; ++i ) {
               GameEngine.flagArray[ i ] = 0;
            }
         }

         GameEngine.activeActor = 0;
         CarFactory.reset();
         GameEngine.menuCache = null;
         GameEngine.menuIndex = 0;
         break;
      case 24:
         logStage( "RELEASE MENUS" );
         GameEngine.releaseMenus();
         break;
      case 30:
         logStage( "LANGUAGE TEXT" );
         FileUtil.loadLanguage( "/EN", 0 );
         FileUtil.loadLanguage( "/EN", 2 );
         FileUtil.loadLanguage( "/EN", 1 );
         FileUtil.loadLanguage( "/EN", 7 );
         FileUtil.loadLanguage( "/EN", 3 );
         FileUtil.loadLanguage( "/EN", 4 );
         FileUtil.loadLanguage( "/EN", 5 );
         FileUtil.loadLanguage( "/EN", 6 );
         if( currentState == expectedState && playerIndex != 55 && playerIndex != 5 ) {
            if( stageIndex != 17 ) {
               FileUtil.loadLanguageSlot( 0 );
            }

            FileUtil.loadLanguageSlot( 2 );
            FileUtil.loadLanguageSlot( 1 );
            FileUtil.loadLanguageSlot( 5 );
            FileUtil.loadLanguageSlot( 6 );
         }
         break;
      case 31:
         logStage( "LANGUAGE FONTS" );
         int lang = languageId;
         FileUtil.openPack( "/2" );
         // Languages 11, 15, 16 and 17 set spacing 9 on font 0, and language 15 then 10.
         GameEngine.fontArray[ 0 ] = GameEngine.createFont( 0, 0xFFFF, true, true );
         int[] fontData = ( int[] )FileUtil.readObject( 1 );
         GameEngine.fontArray[ 0 ].setData( fontData );
         GameEngine.fontArray[ 0 ] = GameEngine.createFont( 0, 0xFFFF, true, true );
         GameEngine.fontArray[ 0 ].setData( fontData );
         if( lang == 17 || lang == 15 || lang == 16 || lang == 11 ) {
            GameEngine.fontArray[ 0 ].spacing = 9;
         }

         if( lang == 15 ) {
            GameEngine.fontArray[ 0 ].spacing = 10;
         }

         FileUtil.closePack();
         break;
      case 33:
         break;
      case 34:
         break;
      case 35:
         logStage( "READING JAD PARAMS" );
         break;
      case 36:
         logStage( "PICKING NEXT STATE" );
         if( nextIsBonus ) {
            nextState = 12;
         } else {
            nextState = 20;
         }
         break;
      case 37:
         logStage( "MATH TABLES" );
         FileUtil.loadMath( "/1" );
         break;
      case 38:
         GameEngine.prepareGame();
         GameEngine.prepareLevel();
         loadLayout();
         restoreState();
         break;
      case 39:
         logStage( "LOADING SOUNDS" );
         FileUtil.loadSounds( "/0" );

         for( int i = 0; i < 34; ++i ) {
            GameEngine.loadSound( i );
         }
         break;
      case 40:
         logStage( "LOAD SPRITE TABLE" );
         GameEngine.loadSpriteTable();
         break;
      case 41:
         // Reads tables 5, 15 and 9 from pack /17 for the slot table, element table and scripts,
         // then loads the menu layout and 48 GUI layers from pack /15.
         useResource( "/17" );
         GameEngine.loadPack( 5, true, -1 );
         int[][] table = GameEngine.pendingTable;
         if( table != null ) {
            initSlotTable( table );
         }

         GameEngine.loadPack( 15, true, -1 );
         table = GameEngine.pendingTable;
         if( table != null ) {
            loadElementTable( table );
         }

         GameEngine.loadPack( 9, true, -1 );
         table = GameEngine.pendingTable;
         if( ( GameEngine.scriptTable = table ) != null ) {
            loadScripts( GameEngine.scriptTable );
         }

         GameEngine.scriptTable = null;
         GameEngine.pendingTable = null;
         FileUtil.closePack();
         GameEngine.currentPack = null;
         logStage( "LOAD SYSTEM MENUS" );
         GameEngine.loadMenuLayout( GameEngine.menuLayout );
         FileUtil.openPack( "/15" );

         for( int i = 0; i < 48; ++i ) {
            new StringBuffer().append( "Loading GUI Layers " ).append( i );
            GameEngine.loadGuiLayer( i );
         }

         FileUtil.closePack();
         break;
      case 42:
         for( int i = 0; i < GameEngine.spriteRequests.length; ++i ) {
            GameEngine.requestSprite( GameEngine.spriteRequests[ i ][ 0 ], 0xFFFF );
         }
         break;
      case 44:
         logStage( "LOAD GAME DATA" );
         GameEngine.shortTables = new short[ 3 ][][];
         GameEngine.intTables = new int[ 3 ][][];
         loadGameData();
         break;
      case 45:
         logStage( "LOADING TABLES - GAMEPLAY" );
         break;
      case 46:
         logStage( "LOAD SYSTEM MENU SPRITES CACHE" );
         TileRenderer.releaseTilesets();
         break;
      case 47:
         logStage( "MENU FONTS" );
         break;
      case 51:
         useResource( "/21" );
         initObjects( 0 );
         FileUtil.closePack();
         currentPack = null;
         // falls through
      default:
         logStage( "UNKNOWN!!!" );
         break;
      case 80:
         logStage( "REQUESTING GAMEPLAY SPRITES" );
         applyCarPositions();
         GameEngine.requestSprite( 65, 0xFFFF );
         GameEngine.requestSprite( 5, 0xFFFF );
         GameEngine.requestSprite( 31, 0xFFFF );
         GameEngine.requestSprite( 36, 1 );
         GameEngine.requestSprite( 45, 1 );
         GameEngine.requestCar( carsA );
         GameEngine.requestCar( carsB );
         GameEngine.requestCar( carsC );
         GameEngine.requestSprite( 37, 0xFFFF );
         GameEngine.requestSprite( 38, 0xFFFF );
         GameEngine.requestSprite( 39, 0xFFFF );
         GameEngine.requestSprite( 41, 0xFFFF );
         GameEngine.requestSprite( 43, 0xFFFF );
         if( stageIndex == 12 ) {
            GameEngine.requestSprite( 46, 0xFFFF );
         }

         GameEngine.requestSprite( 44, 0xFFFF );
         GameEngine.requestSprite( 50, 0xFFFF );
         GameEngine.requestSprite( 62, 0xFFFF );
         GameEngine.requestSprite( 51, 0xFFFF );
         break;
      case 81: {
          logStage( "LOADING TILESETS" );
          SpriteLayer layer;
          if( tilesetMode == 1 ) {
             useResource( "/17" );
             GameEngine.loadPack( 18, true, -1 );
             int[][] tilesetTable = GameEngine.pendingTable;
             if( tilesetTable != null ) {
                loadSlotTable( tilesetTable );
             }

             GameEngine.pendingTable = null;
             FileUtil.closePack();
             currentPack = null;
          } else {
             GameEngine.tileset = null;
          }

          useResource( "/17" );
          GameEngine.loadPack( 11, true, -1 );
          int[][] carTable = GameEngine.pendingTable;
          if( carTable != null ) {
             Car.loadCarTable( carTable );
          }

          GameEngine.pendingTable = null;
          FileUtil.closePack();
          currentPack = null;
          GameEngine.loadTileset( getSpawnIndex(), 1, 1, 24 );
          TileRenderer.setTileSize( 32, 32 );
          if( ( layer = GameEngine.getTileset( getSpawnIndex() ) ) != null ) {
             loadWorld( layer, playerIndex, true );
          }
       }
       break;
      case 82:
         logStage( "CREATING ENTITIES - GAMEPLAY" );
         resetGameState();
         if( secondaryIndex >= 0 ) {
            resetRaceState();
            GameEngine.releaseCars( carsB );
            carsB = null;
         } else {
            GameEngine.releaseCars( carsA );
            carsA = null;
         }

         buildNavigation();
         if( resetFlag == 1 ) {
            useResource( "/17" );
            GameEngine.loadPack( 5, true, -1 );
            int[][] slotTable = GameEngine.pendingTable;
            if( slotTable != null ) {
               initSlotTable( slotTable );
            }

            FileUtil.closePack();
            currentPack = null;
            resetFlag = 0;
         }
         break;
      case 83:
         logStage( "LOADING MENUS - GAMEPLAY" );
         break;
      case 84:
         logStage( "LOADING GAMEPLAY SYSTEMS" );
         MathUtil.initTables();
         GameEngine.initCarPool();
         setRaceFlag( 1 );
         GameEngine.initRender();
         if( secondaryIndex >= 0 ) {
            centerCamera();
            cameraTarget = primaryTarget;
         } else {
            placeEntities();
            cameraTarget = fallbackTarget;
         }

         for( int i = 0; i < GameEngine.carSlots.length; ++i ) {
            if( i != playerIndex ) {
               GameEngine.carSlots[ i ] = null;
            }
         }
         break;
      case 85:
         logStage( "LOAD GAME LEVEL DATA" );
         Car.carType = FileUtil.randomRange( 0, 3 );

         for( int i = 0; i < 3; ++i ) {
            if( i != Car.carType ) {
               GameEngine.unloadCar( i );
            } else {
               GameEngine.loadCar( i );
            }
         }

         carsA = GameEngine.createCar( fallbackTarget, levelCarIndex );
         if( secondaryIndex >= 0 ) {
            cameraTarget = primaryTarget;
            carsB = GameEngine.createCar( primaryTarget, secondaryIndex );
         } else {
            cameraTarget = fallbackTarget;
         }

         if( tertiaryIndex >= 0 ) {
            carsC = GameEngine.createCar( tertiaryTarget, tertiaryIndex );
         }
         break;
      case 86:
         logStage( "LOADING GAMEPLAY TEXT" );
         break;
      case 87:
         GameEngine.setCarField( carsA, 4, 3 );
         GameEngine.setCarField( carsA, 8, 3 );
         GameEngine.setCarField( carsA, 9, 3 );
         GameEngine.setCarField( carsB, 4, 3 );
         GameEngine.setCarField( carsB, 9, 3 );
         GameEngine.setCarField( carsC, 4, 3 );
         GameEngine.setCarField( carsC, 9, 3 );
         GameEngine.setCarField( carsA, 4, 4 );
         GameEngine.setCarField( carsA, 8, 4 );
         GameEngine.setCarField( carsA, 9, 4 );
         GameEngine.setCarField( carsB, 4, 4 );
         GameEngine.setCarField( carsB, 9, 4 );
         GameEngine.setCarField( carsC, 4, 4 );
         GameEngine.setCarField( carsC, 9, 4 );
         break;
      case 140:
         // Sprite requests run across several calls: the first call counts them, every call runs
         // executeSpriteRequests, and finishSprites runs once it returns false.
         if( !spritesLoading ) {
            spritesLoading = true;
            loadTotal = GameEngine.countSprites();
            logStage( "[0/" + loadTotal + "] - EXECUTE SPRITE REQUESTS" );
         } else {
            logStage( "EXECUTE SPRITE REQUESTS" );
         }

         spritesLoading = GameEngine.executeSpriteRequests( false );
         if( !spritesLoading ) {
            finishSprites();
         }
         break;
      case 141:
         // Sound requests use the same spritesLoading flag and stop when executeSounds returns
         // false; no finishing step follows.
         if( !spritesLoading ) {
            spritesLoading = true;
            loadTotal = GameEngine.countSounds();
            logStage( "[0/" + loadTotal + "] - EXECUTE SOUND REQUESTS" );
         } else {
            logStage( "EXECUTE SOUND REQUESTS" );
         }

         spritesLoading = GameEngine.executeSounds();
         break;
      case 200:
         logStage( "LOADING RESET RMS" );
         GameEngine.resetRms();
         break;
      case 201:
         logStage( "PICKING NEXT STATE" );
         GameEngine.nextState = 20;
         break;
      case 202:
         break;
      }

   }

   // Builds a log line that is never printed
   private static void logStage( String message ) {
       new StringBuffer().append( logPrefix ).append( message );
   }

   static void useResource( String packName ) {
      // Opens a different pack only after closing the current one; a request for the pack already
      // current calls openPack again without closing it.
      if( !packName.equals( currentPack ) ) {
         FileUtil.closePack();
         currentPack = null;
         FileUtil.openPack( packName );
         currentPack = packName;
      } else {
         FileUtil.openPack( packName );
      }

   }

   private static void loadWorld( SpriteLayer layer, int worldIdx, boolean flag ) {
      // levelIds[0] is the world and levelIds[1] the level; worldTable gives the first of three
      // consecutive entries, passed to TileRenderer.setup as map, tile and attribute data. Entry
      // world of pack /24 then supplies the world data, and the map size in columns 2 and 3
      // becomes worldW and worldH.
      int level = levelIds[ 1 ];
      int world = levelIds[ 0 ];
      useResource( worldNames[ world ] );
      new StringBuffer().append( "worldIdx:" ).append( worldIdx );
      int entry = worldTable[ world ][ level ];
      byte[] mapData = FileUtil.readBytes( entry );
      byte[] tileData = FileUtil.readBytes( entry + 1 );
      byte[] attrData = FileUtil.readBytes( entry + 2 );
      TileRenderer.setup( 0, mapData, tileData, attrData, layer, 0 );
      layer.setLayerFlag( 3 );
      byte[] tiles = new byte[ TileRenderer.tileMap[ 0 ][ 5 ] * TileRenderer.tileMap[ 0 ][ 6 ] >> 9 ];
      TileRenderer.clearTiles();

      TileRenderer.fillTiles( 0, tiles );
      FileUtil.closePack();
      currentPack = null;
      useResource( "/24" );
      byte[] worldData = FileUtil.readBytes( world );
      String dump = "[";

      for( int i = 0; i < worldData.length; ++i ) {
          dump = new StringBuffer().append( dump ).append( "" ).append( worldData[ i ] ).append( "," ).toString();
      }

      new StringBuffer().append( dump ).append( "]" );
      setWorldData( FileUtil.readBytes( world ) );

      FileUtil.closePack();
      currentPack = null;

      worldW = TileRenderer.tileMap[ 0 ][ 2 ];
      worldH = TileRenderer.tileMap[ 0 ][ 3 ];
   }

   public static void setNextState( int state ) {
      nextState = state;
      currentState = defaultState;
      GameEngine.changeState(3, false);
   }


    private static void loadGameData() {
		// Reads three record tables from pack /16. Each record is a 2-byte key, a 1-byte count and
		// count values of fieldSizes[i] bytes (ints for 4, shorts otherwise), stored with key and
		// count in front: key 7 with values a and b becomes [7, 2, a, b]. Records with count 0 or
		// less are skipped after their header.
		useResource( "/16" );

		for (int i = 0; i < 3; ++i) {
			int levels = IndexBlockOffsets[i];
			switch (fieldSizes[i]) {
			case 4:
				intTables[i] = new int[levels][];
				break;
			default:
				shortTables[i] = new short[levels][];
			}
			int table = i;
			byte[] data = FileUtil.readBytes(i);
			int pos = 0;
			while (pos < data.length) {
				short recordKey = FileUtil.readShort(data, pos);
				pos += 2;
				byte count = FileUtil.readByte(data, pos);
				pos++;

				if (count > 0) {
					switch (fieldSizes[table]) {
					case 4:
						int[] intRec = new int[count + 2];
						intRec[0] = recordKey;
						intRec[1] = count;
						for (int k = 2; k < intRec.length; ++k) {
							intRec[k] = FileUtil.readInt(data, pos);
							pos += fieldSizes[table];
						}
						storeTable(table, intRec);
						break;
					default:
						short[] shortRec = new short[count + 2];
						shortRec[0] = (short) recordKey;
						shortRec[1] = (short) count;
						for (int k = 2; k < shortRec.length; ++k) {
							shortRec[k] = FileUtil.readShort(data, pos);
							pos += fieldSizes[table];
						}
						storeTable(table, shortRec);
					}
				}
			}
		}
		FileUtil.closePack();
		currentPack = null;
		useResource("/17");
		// Then table packs 5, 14, 15, 16, 17, 9, 3, 11 and 13 of /17 fill slot, stat, element,
		// bonus, auxiliary, script, level, car and model tables, and pack /21 creates the objects.
		GameEngine.loadPack( 5, true, -1 );
		int[][] loaded = pendingTable;
		if( loaded != null ) {
			initSlotTable( loaded );
		}

		GameEngine.loadPack( 14, true, -1 );
		loaded = pendingTable;
		if( loaded != null ) {
			int[][] rows = loaded;
			carStats = new int[ loaded.length ][];
			carIdx = new int[ rows.length ];
			carBase = new int[ rows.length ];

			// carStats keeps every column scaled, with columns 2 and 3 converted by Car.toFixed
			// first. carIdx ends up with column 4's value, since column 4 is written after column
			// 0 in each row.
			for( int r = 0; r < rows.length; ++r ) {
				carBase[ r ] = GameEngine.scaleValue( 0 );
				carStats[ r ] = new int[ rows[ r ].length ];

				for( int c = 0; c < rows[ r ].length; ++c ) {
					carStats[ r ][ c ] = GameEngine.scaleValue( rows[ r ][ c ] );
					if( c == 4 ) {
						carIdx[ r ] = GameEngine.scaleValue( rows[ r ][ c ] );
					}

					if( c == 0 ) {
						carIdx[ r ] = GameEngine.scaleValue( rows[ r ][ c ] );
					}

					if( c == 3 ) {
						carStats[ r ][ c ] = GameEngine.scaleValue( Car.toFixed( rows[ r ][ c ] ) );
					}

					if( c == 2 ) {
						carStats[ r ][ c ] = GameEngine.scaleValue( Car.toFixed( rows[ r ][ c ] ) );
					}
				}
			}
		}

		GameEngine.loadPack( 15, true, -1 );
		loaded = pendingTable;
		if( loaded != null ) {
			loadElementTable( loaded );
		}

		GameEngine.loadPack(16, true, -1);
		loaded = pendingTable;
		if( loaded != null ) {
			int[][] rows = loaded;
			carBonus = new int[ loaded.length ][];
			carBonusA = new int[ rows.length ];
			carBonusB = new int[ rows.length ];

			for( int r = 0; r < rows.length; ++r ) {
				carBonus[ r ] = new int[ rows[ r ].length ];

				for( int c = 0; c < rows[ r ].length; ++c ) {
					carBonus[ r ][ c ] = GameEngine.scaleValue( rows[ r ][ c ] );
				}

				carBonusA[ r ] = GameEngine.scaleValue( 0 );
			}

			// carBonusA is scaled 1 where column 1 is 0 or less and scaled 0 otherwise; carBonusB
			// is scaled -1 for every row.
			for( int r = 0; r < carBonus.length; ++r ) {
				if( 0 >= carBonus[ r ][ 1 ] ) {
					carBonusA[ r ] = GameEngine.scaleValue( 1 );
				}
			}

			for( int r = 0; r < carBonusB.length; ++r ) {
				carBonusB[ r ] = GameEngine.scaleValue( -1 );
			}
		}

		GameEngine.loadPack( 17, true, -1 );
		loaded = pendingTable;
		if( loaded != null ) {
			int[][] rows = loaded;
			carAux = new int[ loaded.length ][];

			for( int r = 0; r < rows.length; ++r ) {
				carAux[ r ] = new int[ rows[ r ].length ];

				for( int c = 0; c < rows[ r ].length; ++c ) {
					carAux[ r ][ c ] = GameEngine.scaleValue( rows[ r ][ c ] );
				}
			}
		}

		GameEngine.loadPack( 9, true, -1 );
		loaded = pendingTable;
		if( ( scriptTable = loaded ) != null ) {
			loadScripts( scriptTable );
		}

		scriptTable = null;
		GameEngine.loadPack( 3, true, -1 );
		loaded = pendingTable;
		if( loaded != null ) {
			// Car.carLevels has 14 places filled from column 1 of each row, so the table may have
			// at most 14 rows.
			Car.carLevels = new int[ 14 ];

			for( int r = 0; r < loaded.length; ++r ) {
				Car.carLevels[ r ] = loaded[ r ][ 1 ];
			}
		}

		GameEngine.loadPack( 11, true, -1 );
		loaded = pendingTable;
		if( loaded != null ) {
			Car.loadCarTable( loaded );
		}

		GameEngine.loadPack( 13, true, -1 );
		loaded = pendingTable;
		if( loaded != null ) {
			Car.carModels = loaded;
		}

		FileUtil.closePack();
		currentPack = null;
		useResource( "/21" );
		initObjects( 0 );
		pendingTable = null;
		FileUtil.closePack();
		currentPack = null;
	}


    private static void initObjects( int mode ) {
        // Keeps rows whose type in column 0 is neither 9 nor -1 and converts columns 4 to 10 with
        // Car.toFixed and scales columns 57 and 58. The rows are changed in place, so carSlots and
        // pendingTable share the same arrays until pendingTable is cleared.
        for(int i = 0; i < carSlots.length; ++i) {
            carSlots[i] = null;
        }

        slotCount = 0;
        resetSlots();
        int[][] records = pendingTable;

        // Records of type 9 or -1 are skipped
        for(int i = 0; i < records.length; ++i) {
            if(records[i][0] != 9 && records[i][0] != -1) {
                ++activeCount;
            }
        }

        carSlots = new int[activeCount][];

        for(int i = 0; i < records.length; ++i) {
            if(records[i][0] != 9 && records[i][0] != -1) {
                int[] record = records[i];
                carSlots[slotCount++] = record;

                for(int k = 4; k <= 8; ++k) {
                    record[k] = Car.toFixed(record[k]);
                }

                record[9] = Car.toFixed(record[9]);
                record[10] = Car.toFixed(record[10]);
                record[57] = scaleValue(record[57]);
                record[58] = scaleValue(record[58]);
            }
        }

        pendingTable = null;
    }


   static boolean isSpecialState( int state ) {
      // True only for states 22 and 23.
      return 22 <= state && state <= 22 || 23 <= state && state <= 23;
   }

   private static int getSpawnIndex() {
      // Race modes 5 and 6, and a missing player slot, use tileset 68; otherwise the sprite of the
      // player's car id from carSprite.
      if( raceMode == 5 ) {
         return 68;
      } else if( raceMode == 6 ) {
         return 68;
      } else {
         if( carSlots[playerIndex] != null ) {
            int carId = carSlots[playerIndex][0];
            return carSprite[carId];
         }
         return 68;
      }
   }

	public static void centerCamera() {
		// Positions are fixed point with 12 fraction bits: the camera goes to x -128 and y 64.
		GameEngine.setCameraX(0, -(128 << 12));
		GameEngine.setCameraY(0, 64 << 12);
	}

	private static void placeEntities() {
		// Places the car at the first actor whose id matches activeActor, 240 units away from
		// carPos along the actor's angle in column 4, converted by angleScale / 360.
		for (int i = 0; i < 6; ++i) {
			int[] actor;
			if ((actor = actorSlots[i]) != null && activeActor == actor[0]) {
				GameEngine.setCarPos(
						(carPos[2] << 12) + scaleByAngle(240 << 12, actor[4] * FileUtil.angleScale / 360),
						(carPos[3] << 12) + scaleByInverseAngle(240 << 12, actor[4] * FileUtil.angleScale / 360));
				break;
			}
		}
		rankCount = 0;

		// Copies up to 10 rank pairs from levelIds 30 and 31, 32 and 33 and so on, stopping at the
		// first id of 0 or less.
		for (int i = 0; i < 10; ++i) {
			int index = 30 + (i << 1);
			int scoreIndex = index + 1;
			int rankId;
			if ((rankId = levelIds[index]) <= 0) {
				break;
			}

			rankIds[rankCount] = rankId;
			rankScores[rankCount++] = levelIds[scoreIndex];
		}

		switch (stageIndex) {
		case 6:
			break;
		}
	}

   static void resetGameState() {
      // Clears pools, effects and particles, fills 20 markers of 7 values with Integer.MIN_VALUE,
      // and allocates fresh node, link and path buffers of 1024, 512 and 200 entries.
      CarFactory.clearPool();
      GameEngine.clearAll();
      clearSlots();

      while( effectCount > 0 ) {
         effectSlots[--effectCount] = null;
      }

      effectSlots = null;
      markers = new int[ 20 ][ 7 ];

      for( int i = 0; i < markers.length; ++i ) {
         for( int j = 0; j < markers[ i ].length; ++j ) {
            markers[ i ][ j ] = Integer.MIN_VALUE;
         }
      }

      markerCount = 0;
      markerCursor = 0;
      clearSlots();

      while( particleCount > 0 ) {
         particleSlots[--particleCount] = null;
      }

      eventCount = 0;
      GameEngine.resetAll();
      nodeBuffer = new int[ 1024 ][];
      linkBuffer = new int[ 512 ][];
      pathBuffer = new int[ 200 ][];
   }




	/**
	 * Converts the loaded route segments, node pairs and targets into the polygon, link and target
	 * tables used during the race, then releases the source arrays.
	 */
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
					// The search for the segment whose id (column 1) equals this one's next id
					// (column 4) starts at i itself and wraps around the route.
					int next[] = routeSegments[(i + j) % routeLength];
					if (segment[4] == next[1])
					{
						int startX = segment[2] << 12;
						int startY = segment[3] << 12;
						int endX = next[2] << 12;
						int endY = next[3] << 12;
						int segmentValue = segment[7];
						int y2 = endY;
						int x2 = endX;
						int y1 = startY;
						int x1 = startX;
						// At most 1023 polygons are stored; further matches are dropped.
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

		for (; routeLength > 0; routeSegments[--routeLength] = null);
		routeSegments = null;
		// Nodes come in pairs; pair (i, i + 1) becomes link i / 2 with both end points in fixed
		// point (shifted left by 12), the midpoint in 6 and 7 and a copy of the end points in 8 to
		// 11.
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
			// Columns 22 and 23 come from the level entry of the first node with a positive column
			// 10, else the second node's entry, else the first node's columns 11 and 12.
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
			// link[14] marks a start link: with overrideFlags[14] set it is 1 when either node id
			// matches it, otherwise the OR of both nodes' column 5. Start links add both end
			// points as slots.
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
			// Next links 16 to 18 come from the first active node. Each target id in its columns 7
			// to 9 is searched among the nodes after i and the node index halved into a link
			// index; with no target, slot 0 falls back to the next pair, (i + 2) % nodeCount >> 1,
			// so i 6 of 10 nodes gives link 4. A target not found gives -1.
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

				// Type 3 rotates the three next links: 16 takes the old 18, 18 the old 17 and 17
				// the old 16.
				if (link[15] == 3)
				{
					int firstNext = link[16];
					link[16] = link[18];
					link[18] = link[17];
					link[17] = firstNext;
				}
			}
			else
			{
				link[15] = 0;
				link[16] = (i + 2) % nodeCount >> 1;
				link[17] = -1;
				link[18] = -1;
			}
			// link[24] comes from the first ready node's column 13, else -1. With currentLevel[13]
			// above 0, values of 2 and up are lowered by 2 and 0 or 1 become -1; otherwise values
			// of 2 and up become -1.
			if (isReady(first))
				link[24] = first[13];
			else if (isReady(second))
				link[24] = second[13];
			else
				link[24] = -1;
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
			// A link that is not a start link and points to startLink sets currentLink; a start
			// link sets startLink itself. The comparison uses the startLink known at that point in
			// the loop.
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

		// Counts the links reached by following next link 0 from startLink, stopping at -1, back
		// at the start, or after 256.
		int cursor = startLink;
		int count = 0;
		do
		{
			if ((cursor = getSlotValue(cursor, 0)) >= 0)
				count++;
		} while (cursor >= 0 && cursor != startLink && count < 256);
		reachableCount = count;
		// Previous links 19 to 21: type 3 links take their own next links 17 and 18; others
		// collect up to three links whose next links point here, scanning idx - 1, idx - 2 and so
		// on around the table and stopping within a link at its first negative next link.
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
					for (int slot = 0; slot < 3 && filled < 3 && links[other][slot + 16] >= 0; slot++)
					{
						if (links[other][slot + 16] != idx)
							continue;
						links[idx][filled + 19] = other;
						filled++;
					}

				}

			}
		}

		// With currentLevel[13] above 0, swapSlotPairs exchanges the next and previous sets of
		// every link, and currentLink becomes the first previous link of the start.
		if (currentLevel != null && currentLevel[13] > 0)
			swapSlotPairs();
		if (linkCount > 0)
			currentLink = links[startLink][19];
		setLinkState(startLink, 0);
		for (; nodeCount > 0; nodes[--nodeCount] = null);
		nodes = null;
		// A target whose column 7 names another target's column 5 records it as next (column 8),
		// sets that target's previous (column 6) and stores the heading in 32 steps: the angle is
		// normalised to 0 to 359 and times 32 / 360, so 90 gives 8. A target with no next gets -1.
		for (int i = 0; i < targetCount; i++)
			if (targets[i][7] != 0)
			{
				for (int j = 0; j < targetCount; j++)
					if (targets[i][7] == targets[j][5])
					{
						targets[j][6] = targets[i][5];
						targets[i][8] = j;
						targets[i][9] = computeAngle(targets[i][1], targets[i][2], targets[j][1], targets[j][2], false);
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

		// Each chain head (column 6 is 0) walks its chain and assigns car types 0, then the last
		// type, then descending, wrapping below 0 to the last index again.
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
				if ((current = targets[current][8]) == -1)
					done = true;
			} while (true);
		}

		for (; targetCount > 0; targets[--targetCount] = null);
		targets = null;
	}

	public static void startLevel(int type, int option) {	
		// Sets up a race: resets flags and counters, picks the level data, derives the scene mode,
		// goals and limits from level columns 19 to 26, loads the car and enters state 3.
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
		// Types 2 to 7 call setActiveStats and then set columns 11 or 12 of currentLevel as
		// listed; any other type takes currentLevel straight from levelTable.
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
		
		// sceneMode is the level's column 11 when modeFlag is 0, and 0 otherwise.
		if (modeFlag == 0)
			sceneMode = currentLevel[11];
		else
			sceneMode = 0;
		// In mode 1 the pending value is set once per column 4 to 8 that is 0 or more, so the last
		// random pick is the one kept; modeFlag 1 uses the selected index, everything else column
		// 12.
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
		
		// Goal times are stored in whole seconds and multiplied by 1000 here; the third extra-time
		// goal is -1.
		timeLimit = currentLevel[22] * 1000;
		setMainGoal(currentLevel[19] * 1000);
		setMainGoal(currentLevel[20] * 1000);
		setMainGoal(currentLevel[21] * 1000);
		setScoreTimeGoal(0, currentLevel[19] * 1000);
		setScoreTimeGoal(1, currentLevel[20] * 1000);
		setScoreTimeGoal(2, currentLevel[21] * 1000);
		setTimeGoal(0, currentLevel[19] * 1000);
		setTimeGoal(1, currentLevel[20] * 1000);
		setTimeGoal(2, currentLevel[21] * 1000);
		setDistanceTimeGoal(0, currentLevel[19] * 1000);
		setDistanceTimeGoal(1, currentLevel[20] * 1000);
		setDistanceTimeGoal(2, currentLevel[21] * 1000);
		setProgressGoal(0, currentLevel[19] * 1000);
		setProgressGoal(1, currentLevel[20] * 1000);
		setProgressGoal(2, currentLevel[21] * 1000);
		setExtraTimeGoal(0, currentLevel[19] * 1000);
		setExtraTimeGoal(1, currentLevel[20] * 1000);
		// The third extra-time goal is set to -1, unlike the other per-slot setters.
		setExtraTimeGoal(2, -1);
		offsetA = clampValue(currentLevel[23]);
		offsetB = clampValue(currentLevel[23]);
		offsetC = clampValue(currentLevel[23]);
		offsetD = clampValue(currentLevel[22] * 1000);
		offsetE = clampValue(currentLevel[23]);
		setPointGoal(0, currentLevel[19]);
		setPointGoal(1, currentLevel[20]);
		setPointGoal(2, currentLevel[21]);
		startValue = offsetD;
		elapsed = 0;
		Car.loadCar(currentLevel);
		if (sceneMode == 5)
			timerLimit = 60000;
		limitValue = 0;
		int levelData[] = levelTable[levelIndex];
		int levelGroup = getLevelFromByte(levelIndex);

		// Modes 0, 1 and 10 use kind 0 with the saved star value for the level or, when that is 0,
		// column 24 (times 1000 with modeFlag 1 for levels 16 and 33). Modes 11 to 14 use kind 4
		// with column 19 in milliseconds for groups 0 to 3, kind 1 otherwise; mode 17 uses kind 5
		// with column 19; all other modes kind 1.
		switch (sceneMode) {
		case 0:
		case 1:
		case 10:
			limitKind = 0;
			if ((limitValue = levelStars[levelIndex][0]) == 0)
				limitValue = levelData[24];
			if (modeFlag == 1 && (levelIndex == 33 || levelIndex == 16))
				limitValue = levelData[24] * 1000;
			break;

		case 11:
		case 12:
		case 13:
		case 14:
			limitKind = 1;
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
		// paramB is 18 plus the level's column 0; the other parameters come from columns 1, 25 and
		// 26 or fixed values.
		paramA = currentLevel[1];
		paramB = 18 + currentLevel[0];
		paramC = currentLevel[25];
		paramD = currentLevel[26];
		paramE = 22;
		paramF = 23;
		paramG = 5;
		activeTable = defaultTable;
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
		// Values are cut to short, so 40000 is stored as -25536.
		short value = (short)k;
		// Column j picks one of 17 arrays of per-entry shorts; columns run 0 to 16, with 3 stored
		// in tableE and 4 in tableD. Unknown columns are ignored.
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
		else if (j == 15)
			tableP[i] = value;
		else if (j == 16)
			tableQ[i] = value;
	}

	private static void addTableValue(int i, int j, int k)
	{
		short value = (short)k;
		// Adds with short wrap-around, so 32767 plus 1 gives -32768. Column 0 has no branch here;
		// set it with setTableValue.
		if (j == 1)
		{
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
		// Unknown columns return -1; a stored value is widened from short.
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
	
		// Clears the 36 entries of all 17 tables and every flag, then sets the level indices to 1
		// and modeFlag to -1.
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
		for (int i = 0; i < 59; i++)
			setTableValue(2, 0, 0);

		startAmount = 3;
		// Entries 20, 1 and 13 start with column 0 set to 1; counters start at 50 for 1, 0 for 0
		// and 6 for 2, and each setCounter call saves the track data.
		setTableValue(20, 0, 1);
		setTableValue(1, 0, 1);
		setTableValue(13, 0, 1);
		setCounter(1, 50);
		setCounter(0, 0);
		setCounter(2, 6);
		seed = createSeed();
		startTime = System.currentTimeMillis();
		// With initial set, saveSlot always ends as 0; newSave is set when no save slot holds 0.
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

		// Clears the first 60 rows of levelStars, three values each, then resets the game state.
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
		// Writes a 24-byte record: version in byte 0, sequence in byte 4, 1 in byte 5, then the
		// seed and the current time through writeLong. All errors are swallowed, so a failed save
		// changes nothing else.
		try
		{
			String storeName = "Cars";
			byte byteSave[] = new byte[0x18];
			byteSave[0] = (byte)GameEngine.version;
			byteSave[4] = (byte)(GameEngine.sequence);
			byteSave[5] = 1;

			FileUtil.writeLong(byteSave, GameEngine.seed);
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



    static void loadCarTables() {
        // Reads five tables, each a 4-byte count followed by that many ints, in the order speeds,
        // handling, weights, tiers, prices; two speeds 10 and 20 take 12 bytes. A missing record
        // leaves the current tables.
        byte[] data;
        if ((data = GameEngine.loadBytes("Cars" + SaveNames.carsSuffix)) == null) return;
        // Five length-prefixed int tables, stored one after another
        int pos = 0, cnt = FileUtil.readInt(data, pos); pos += 4;
        GameEngine.carSpeeds = new int[cnt];
        for (int i = 0; i < cnt; i++, pos += 4) GameEngine.carSpeeds[i] = FileUtil.readInt(data, pos);
        cnt = FileUtil.readInt(data, pos); pos += 4;
        GameEngine.carHandling = new int[cnt];
        for (int i = 0; i < cnt; i++, pos += 4) GameEngine.carHandling[i] = FileUtil.readInt(data, pos);
        cnt = FileUtil.readInt(data, pos); pos += 4;
        GameEngine.carWeights = new int[cnt];
        for (int i = 0; i < cnt; i++, pos += 4) GameEngine.carWeights[i] = FileUtil.readInt(data, pos);
        cnt = FileUtil.readInt(data, pos); pos += 4;
        GameEngine.carTiers = new int[cnt];
        for (int i = 0; i < cnt; i++, pos += 4) GameEngine.carTiers[i] = FileUtil.readInt(data, pos);
        cnt = FileUtil.readInt(data, pos); pos += 4;
        GameEngine.carPrices = new int[cnt];
        for (int i = 0; i < cnt; i++, pos += 4) GameEngine.carPrices[i] = FileUtil.readInt(data, pos);
    }

    static void saveCarTables() {
        try {
            // The buffer holds five counts plus every value, 4 bytes each; the write order must
            // match loadCarTables.
            byte[] data = new byte[(5 + GameEngine.carSpeeds.length + GameEngine.carWeights.length + GameEngine.carHandling.length + GameEngine.carTiers.length + GameEngine.carPrices.length) << 2];
            int pos = 0;
            FileUtil.writeInt(data, pos, GameEngine.carSpeeds.length); pos += 4;
            for (int i = 0; i < GameEngine.carSpeeds.length; i++, pos += 4) FileUtil.writeInt(data, pos, GameEngine.carSpeeds[i]);
            FileUtil.writeInt(data, pos, GameEngine.carHandling.length); pos += 4;
            for (int i = 0; i < GameEngine.carHandling.length; i++, pos += 4) FileUtil.writeInt(data, pos, GameEngine.carHandling[i]);
            FileUtil.writeInt(data, pos, GameEngine.carWeights.length); pos += 4;
            for (int i = 0; i < GameEngine.carWeights.length; i++, pos += 4) FileUtil.writeInt(data, pos, GameEngine.carWeights[i]);
            FileUtil.writeInt(data, pos, GameEngine.carTiers.length); pos += 4;
            for (int i = 0; i < GameEngine.carTiers.length; i++, pos += 4) FileUtil.writeInt(data, pos, GameEngine.carTiers[i]);
            FileUtil.writeInt(data, pos, GameEngine.carPrices.length); pos += 4;
            for (int i = 0; i < GameEngine.carPrices.length; i++, pos += 4) FileUtil.writeInt(data, pos, GameEngine.carPrices[i]);
            try {
                FileUtil.writeFile("Cars" + SaveNames.carsSuffix, data);
            } catch (Exception e) {}
        } catch (Exception e) {}
    }

    static void loadSettings() {
        // Layout: byte 0 format, int at 1 version, int at 5 seed, shorts at 9, 11 and 13 for the
        // three volumes, and one byte per setting from offset 15. The previous seed is kept in
        // lastSessionSeed.
        byte[] data;
        if ((data = GameEngine.loadBytes("Cars" + SaveNames.settingsSuffix)) == null) return;
        for (int i = 0; i < GameEngine.settingValues.length; i++) GameEngine.settingValues[i] = FileUtil.readByte(data, i + 15);
        GameEngine.musicVolume = FileUtil.readShort(data, 9) ;
        GameEngine.gameVersion = FileUtil.readInt(data, 1);
        GameEngine.sessionSeed = FileUtil.readInt(data, 5);
        GameEngine.soundVolume = FileUtil.readShort(data, 11);
        GameEngine.effectsVolume = FileUtil.readShort(data, 13);
        GameEngine.lastSessionSeed = GameEngine.sessionSeed;
    }

    static void saveSettings() {
        try {
            // 215 bytes; settingValues must fit in the 200 bytes from offset 15, and the offsets
            // must match loadSettings.
            byte[] data = new byte[55 + 160];
            int i = 0;
            FileUtil.writeByte(data, i, (byte)GameEngine.fileFormat);
            for (i = 0; i < GameEngine.settingValues.length; i++) {
                FileUtil.writeByte(data, i + 15, GameEngine.settingValues[i]);
            }
            int sh = GameEngine.musicVolume;
            FileUtil.writeShort(data, 9, (short)sh);
            FileUtil.writeInt(data, 1, GameEngine.gameVersion);
            FileUtil.writeInt(data, 5, GameEngine.sessionSeed);
            sh = GameEngine.soundVolume;
            FileUtil.writeShort(data, 11, (short)sh);
            sh = GameEngine.effectsVolume;
            FileUtil.writeShort(data, 13, (short)sh);
            try {
                FileUtil.writeFile("Cars" + SaveNames.settingsSuffix, data);
            } catch (Exception ee) {}
        } catch (Exception e) {}
    }

    private static void saveTrackData() {
        try {
            // Layout: format byte, counter 0 at byte 1, then 36 rows of 18 ints and 8 spare bytes,
            // 80 bytes each, so 5 + 36 * 80 = 2885 bytes are used. Column 6 is neither written
            // here nor read back.
            byte[] data = new byte[4063];
            FileUtil.writeByte(data, 0, (byte)GameEngine.fileFormat);
            int pos = 1;
            FileUtil.writeInt(data, pos, getCounter(0));
            pos += 4;
            // Each row: 16 table columns, two slot coordinates, then 8 unused bytes
            for (int i = 0; i < 36; i++) {
                FileUtil.writeInt(data, pos, getTableValue(i, 0));
                pos += 4;
                FileUtil.writeInt(data, pos, getTableValue(i, 1));
                pos += 4;
                FileUtil.writeInt(data, pos, getTableValue(i, 2));
                pos += 4;
                FileUtil.writeInt(data, pos, getTableValue(i, 4));
                pos += 4;
                FileUtil.writeInt(data, pos, getTableValue(i, 3));
                pos += 4;
                FileUtil.writeInt(data, pos, getTableValue(i, 5));
                pos += 4;
                FileUtil.writeInt(data, pos, getTableValue(i, 7));
                pos += 4;
                FileUtil.writeInt(data, pos, getTableValue(i, 8));
                pos += 4;
                FileUtil.writeInt(data, pos, getTableValue(i, 9));
                pos += 4;
                FileUtil.writeInt(data, pos, getTableValue(i, 10));
                pos += 4;
                FileUtil.writeInt(data, pos, getTableValue(i, 11));
                pos += 4;
                FileUtil.writeInt(data, pos, getTableValue(i, 12));
                pos += 4;
                FileUtil.writeInt(data, pos, getTableValue(i, 13));
                pos += 4;
                FileUtil.writeInt(data, pos, getTableValue(i, 14));
                pos += 4;
                FileUtil.writeInt(data, pos, getTableValue(i, 15));
                pos += 4;
                FileUtil.writeInt(data, pos, getTableValue(i, 16));
                pos += 4;
                FileUtil.writeInt(data, pos, GameEngine.slotX[i]);
                pos += 4;
                FileUtil.writeInt(data, pos, GameEngine.slotY[i]);
                pos += 4;
                pos += 8;
            }
            try {
                FileUtil.writeFile("Cars" + SaveNames.tracksSuffix, data);
            } catch (Exception e) {}
        } catch (Exception e) {}
    }

    static void loadTrackData() {
        // Mirrors saveTrackData: counter 0 from byte 1, then the same row order. Values pass
        // through setTableValue and so are cut to short, and slot coordinates are cut to short
        // too.
        int pos = 0;
        byte[] data = GameEngine.loadBytes("Cars" + SaveNames.tracksSuffix);
        if (data == null) return;
        int value = FileUtil.readInt(data, ++pos);
        setCounter(0, value);
        pos += 4;
        for (int i = 0; i < 36; i++) {
            value = FileUtil.readInt(data, pos);
            setTableValue(i, 0, value);
            pos += 4;
            value = FileUtil.readInt(data, pos);
            setTableValue(i, 1, value);
            pos += 4;
            value = FileUtil.readInt(data, pos);
            setTableValue(i, 2, value);
            pos += 4;
            value = FileUtil.readInt(data, pos);
            setTableValue(i, 4, value);
            pos += 4;
            value = FileUtil.readInt(data, pos);
            setTableValue(i, 3, value);
            pos += 4;
            value = FileUtil.readInt(data, pos);
            setTableValue(i, 5, value);
            pos += 4;
            value = FileUtil.readInt(data, pos);
            setTableValue(i, 7, value);
            pos += 4;
            value = FileUtil.readInt(data, pos);
            setTableValue(i, 8, value);
            pos += 4;
            value = FileUtil.readInt(data, pos);
            setTableValue(i, 9, value);
            pos += 4;
            value = FileUtil.readInt(data, pos);
            setTableValue(i, 10, value);
            pos += 4;
            value = FileUtil.readInt(data, pos);
            setTableValue(i, 11, value);
            pos += 4;
            value = FileUtil.readInt(data, pos);
            setTableValue(i, 12, value);
            pos += 4;
            value = FileUtil.readInt(data, pos);
            setTableValue(i, 13, value);
            pos += 4;
            value = FileUtil.readInt(data, pos);
            setTableValue(i, 14, value);
            pos += 4;
            value = FileUtil.readInt(data, pos);
            setTableValue(i, 15, value);
            pos += 4;
            value = FileUtil.readInt(data, pos);
            setTableValue(i, 16, value);
            pos += 4;
            GameEngine.slotX[i] = (short)FileUtil.readInt(data, pos);
            pos += 4;
            GameEngine.slotY[i] = (short)FileUtil.readInt(data, pos);
            pos += 4;
            pos += 8;
        }
    }

    private static void saveFlags() {
        try {
            // 104 bytes: music flag at 1, pendingSlot at 2, pendingFlag at 3 and 50 flag bytes
            // from 4. A null flag array is replaced by 50 zeros before writing.
            GameEngine.saveBuffer = new byte[104];
            if (true == GameEngine.musicOn) {
                FileUtil.writeByte(GameEngine.saveBuffer, 1, (byte)1);
            } else {
                FileUtil.writeByte(GameEngine.saveBuffer, 1, (byte)0);
            }
            FileUtil.writeByte(GameEngine.saveBuffer, 2, (byte)GameEngine.pendingSlot);
            FileUtil.writeByte(GameEngine.saveBuffer, 3, (byte)GameEngine.pendingFlag);
            if (GameEngine.extraFlags == null) {
                GameEngine.extraFlags = new int[50];
            }
            for (int i = 0; i < 50; i++) {
                FileUtil.writeByte(GameEngine.saveBuffer, 4 + i, (byte)GameEngine.extraFlags[i]);
            }
            try {
                FileUtil.writeFile("Cars" + SaveNames.flagsSuffix, GameEngine.saveBuffer);
            } catch (Exception e) {}
            GameEngine.saveBuffer = null;
        } catch (Exception e) {}
    }

    public static boolean restoreState() {
        // Flags always restart as 50 zeros; only a record of exactly 104 bytes is read. A stored
        // pending slot moves its flag value into lastSlotValue and clears that flag, and
        // pendingFlag ends -1 in both branches.
        int pos = 0;
        byte[] data = GameEngine.loadBytes("Cars" + SaveNames.flagsSuffix);
        GameEngine.extraFlags = new int[50];
        boolean valid = true;
        if (data != null && data.length == 104) {
            GameEngine.musicOn = 1 == FileUtil.readByte(data, ++pos);
            GameEngine.pendingSlot = FileUtil.readByte(data, ++pos);
            GameEngine.pendingFlag = 0;
            for (int i = 0; i < 50; i++) GameEngine.extraFlags[i] = FileUtil.readByte(data, i + 4);
            if (GameEngine.pendingSlot != -1) {
                GameEngine.lastSlotValue = GameEngine.extraFlags[GameEngine.pendingSlot];
                GameEngine.extraFlags[GameEngine.pendingSlot] = 0;
                GameEngine.pendingSlot = -1;
                GameEngine.pendingFlag = -1;
            } else {
                GameEngine.lastSlotValue = -1;
                GameEngine.pendingFlag = -1;
            }
        }
        // Returns false while a character is busy or the save is not valid, whether or not a
        // record was found.
        if (!allCharactersIdle() || !GameEngine.isSaveValid()) valid = false;
        return valid;
    }

    static void loadLayout() {
        byte[] data;
        // Needs exactly 721 bytes, one format byte and 12 bytes per row; three values per save
        // slot are copied from the parsed rows.
        if ((data = GameEngine.loadBytes("Cars" + SaveNames.layoutSuffix)) == null || data.length != 721) return;
        int[][] rows = GameEngine.parseTable(data);
        for (int i = 0; i < GameEngine.saveSlots.length; i++)
            for (int j = 0; j < 3; j++)
                GameEngine.saveSlots[i][j] = rows[i][j];
    }

    static void flushPendingSaves() {
        try {
            // Under saveLock, writes each file whose bit is set in pendingSaveMask (1 game, 2
            // settings and car tables, 4 layout, 8 track data, 128 flags), then clears the whole
            // mask, even for bits without a case.
            synchronized (GameEngine.saveLock) {
                // Each set bit of the mask names one save file to write
                for (int bit = 0; bit < 31; bit++) {
                    int flag = 1 << bit;
                    if ((GameEngine.pendingSaveMask & flag) != 0) {
                        switch (flag) {
                            case 1: saveGame(); break;
                            case 128: saveFlags(); break;
                            case 8: saveTrackData(); break;
                            case 4:
                                try {
                                    byte[] buf = new byte[721];
                                    // The layout record is a format byte then three ints per save
                                    // slot; a null row leaves its 12 bytes zero. 721 bytes fit 60
                                    // rows.
                                    int i = FileUtil.writeByte(buf, 0, (byte)GameEngine.fileFormat);
                                    for (int r = 0; r < GameEngine.saveSlots.length; r++) {
                                        int[] row = GameEngine.saveSlots[r];
                                        if (null == row) { i += 12; continue; }
                                        for (int c = 0; c < 3; c++) i = FileUtil.writeInt(buf, i, row[c]);
                                    }
                                    try { FileUtil.writeFile("Cars" + SaveNames.layoutSuffix, buf); } catch (Exception e) {}
                                } catch (Exception e) {}
                                break;
                            case 2:
                                saveSettings();
                                saveCarTables();
                                GameEngine.flushSaveQueue();
                                break;
                        }
                    }
                }
                GameEngine.pendingSaveMask = 0;
            }
        } catch (Exception e) {}
    }

    static void resolveCollision(Car a, Car b) {
        // Acts only when each car given has hitTimer of 700 or more and is busy. Each car given
        // has its timer reset and balance lowered by 30000 with a floor of 50000, so 70000 becomes
        // 50000.
        if (a != null && (a.hitTimer < 700 || !a.isBusy())) return;
        if (b != null && (b.hitTimer < 700 || !b.isBusy())) return;
        if (a != null) { a.hitTimer = 0; a.balance -= 30000; if (a.balance < 50000) a.balance = 50000; }
        if (b != null) { b.hitTimer = 0; b.balance -= 30000; if (b.balance < 50000) b.balance = 50000; }
        // With a single car, mode 1 or 2 shows popup 20 and any other mode ends the game; with two
        // cars the game ends.
        if (b == null) {
            if (a.mode == 1) GameEngine.showPopup(20);
            else if (a.mode == 2) GameEngine.showPopup(20);
            else GameEngine.endGame();
            return;
        }
        if (a == null) {
            if (b.mode == 1) GameEngine.showPopup(20);
            else if (b.mode == 2) GameEngine.showPopup(20);
            else GameEngine.endGame();
            return;
        }
        GameEngine.endGame();
    }

    static void startLevel() {
        // Loads two language sets and clips 38 and 40 from /9, marks the player active, turns flag
        // 20 off if on and flag 19 on, and opens screen 2.
        FileUtil.setLanguage("/EN", 2);
        FileUtil.setLanguage("/EN", 0);
        GameEngine.playerActive = true;
        FileUtil.setBasePath("/" + 9);
        loadSoundClip(38, 4);
        loadSoundClip(40, 6);
        FileUtil.flushFiles();
        if (GameEngine.stageFlags[20])
            GameEngine.setFlagOn(20, false);
        GameEngine.setFlagOn(19, true);
        GameEngine.requestScreen(2);
        GameEngine.refreshScreen();
    }

    static void endLevel() {
        // Marks the player inactive, clears flag 19 and the viewport, applies the pending action
        // as a track state and switches display mode 2.
        GameEngine.playerActive = false;
        GameEngine.setFlagOn(19, false);
        GameEngine.setViewport(false, 0, false);
        GameEngine.setTrackState(GameEngine.pendingAction, true);
        FileUtil.setDisplayMode(2);
    }

    private static void clearSlots() {
        // Two key/value pairs, both empty.
        GameEngine.slotPairs = new int[]{0, 0, 0, 0};
    }

    private static void addSlot(int key, int value) {
        // Stores into the first pair whose key is 0; with both pairs used the call changes
        // nothing, and a key of 0 leaves the pair looking empty.
        for (int i = 0; i < GameEngine.slotPairs.length; i += 2) {
            if (0 == GameEngine.slotPairs[i]) {
                GameEngine.slotPairs[i] = key;
                GameEngine.slotPairs[i + 1] = value;
                return;
            }
        }
    }

    private static boolean isActive(int[] char_) {
        // A node counts as active when column 6 is non-zero or column 7 is positive.
        return 0 != char_[6] || char_[7] > 0;
    }

    private static boolean isReady(int[] char_) {
        // A node counts as ready when column 13 is 0 or more.
        return char_[13] >= 0;
    }

    static void swapSlotPairs() {
        // Swaps next links 16 to 18 with previous links 19 to 21 for every entry.
        for (int slot = 0; slot < GameEngine.entryCount; slot++) {
            int saved = GameEngine.entries[slot][19];
            GameEngine.entries[slot][19] = GameEngine.entries[slot][16];
            GameEngine.entries[slot][16] = saved;
            saved = GameEngine.entries[slot][20];
            GameEngine.entries[slot][20] = GameEngine.entries[slot][17];
            GameEngine.entries[slot][17] = saved;
            saved = GameEngine.entries[slot][21];
            GameEngine.entries[slot][21] = GameEngine.entries[slot][18];
            GameEngine.entries[slot][18] = saved;
        }
    }

    static int getBonusAt(int slot) {
        // In mode 5, slots outside 0 to maxIndex give 0. An entry whose type (column 15) is 3 when
        // levelFlags[13] is above 0, else 2, returns pairValueB of the first pair whose id A
        // matches either end id of the entry.
        if (5 == GameEngine.mode && (slot < 0 || slot > GameEngine.maxIndex)) return 0;
        int[] entry;
        if ((entry = GameEngine.entries[slot])[15] ==
                (GameEngine.levelFlags[13] > 0 ? 3 : 2)) {
            for (int j = 0; j < GameEngine.pairCount; j++)
                if (entry[0] == GameEngine.pairIdA[j] ||
                        entry[1] == GameEngine.pairIdA[j]) return GameEngine.pairValueB[j];
        }
        return 0;
    }

    static int getSlotValue(int slot, int offset) {
        // Returns next link offset % 3 (columns 16 to 18), or -1 in mode 5 for a slot out of range
        // or when there are no entries. A negative offset gives a negative remainder, so -1 reads
        // column 15.
        if (5 == GameEngine.mode && (slot < 0 || slot > GameEngine.maxIndex)) return -1;
        if (!(GameEngine.entryCount > 0)) return -1;
        int[] entry = GameEngine.entries[slot];
        int idx = 0;
        if ((idx = 16 + (offset % 3)) > 0) return entry[idx];
        return -1;
    }

    static int getSlotAlt(int slot, int n) {
        // Returns previous link n % 3 (columns 19 to 21), with the same range and empty checks as
        // getSlotValue.
        if (5 == GameEngine.mode && (slot < 0 || slot > GameEngine.maxIndex)) return -1;
        if (!(GameEngine.entryCount > 0)) return -1;
        return GameEngine.entries[slot][19 + n % 3];
    }

    static boolean isPointInside(int slot, int from, int to, int x, int y) {
        // True when FileUtil.windingSign returns 1 for the entry's two end points and the point,
        // all taken relative to (from, to).
        if (5 == GameEngine.mode && (GameEngine.maxIndex < slot || slot < 0)) return false;
        if (FileUtil.windingSign(GameEngine.entries[slot][2] - from, GameEngine.entries[slot][3] - to, GameEngine.entries[slot][4] - from, GameEngine.entries[slot][5] - to, 0, x - from, y - to) == 1)
            return true;
        return false;
    }

    static void computeOffsetPoint(int slot, int direction, int index, int segment, int[] perp) {
        // The point is the centre of the entry's 8 to 11 box plus jitter scaled to half its size,
        // with the sign from computeCrossSign; a negative cross gives -1, anything else 1.
        if (5 == GameEngine.mode && (GameEngine.maxIndex < slot || slot < 0)) return;
        int[] entry = GameEngine.entries[slot];
        int halfWidth = entry[10] - entry[8] >> 1;
        int halfHeight = entry[11] - entry[9] >> 1;
        int sign = computeCrossSign(slot, direction, index);
        if (sign < 0) sign = -1;
        else sign = 1;
        perp[0] = entry[8] + halfWidth + FileUtil.jitter(halfWidth, sign * segment);
        perp[1] = entry[9] + halfHeight + FileUtil.jitter(halfHeight, sign * segment);
    }

    static int getCenterDistance(int slot, int from, int to) {
        // Distance from the centre of the entry's 8 to 11 box to (from, to), in fixed point.
        int[] entry = GameEngine.entries[slot];
        return cellDistance((entry[8] + entry[10]) / 2, (entry[9] + entry[11]) / 2, from, to);
    }

    static int computeCrossSign(int edge, int index, int segment) {
        int[] entry;
        // Cross product in whole units: every difference is rounded (plus 2048, shifted right by
        // 12) before multiplying, and the result is shifted back to fixed point. Differences 3, 2,
        // 1 and 4 give (3 * 2 - 1 * 4) << 12 = 2 << 12.
        return ((entry = GameEngine.entries[edge])[8] - index + 2048 >> 12) *
                (entry[11] - segment + 2048 >> 12) -
                (entry[9] - segment + 2048 >> 12) *
                (entry[10] - index + 2048 >> 12) << 12;
    }

    static boolean isOnSameSide(int entry, int fromX, int fromY, int x, int y) {
        // Compares the side of the link direction on which the step from this link's point to the
        // next link's point falls with the side of (x, y) from (fromX, fromY); a zero cross counts
        // as positive.
        int[] a = GameEngine.pointA, b = GameEngine.pointB;
        computeOffsetPoint(entry, 0, 0, 0, a);
        computeOffsetPoint(getSlotValue(entry, 0), 0, 0, 0, b);
        int cross1 = (GameEngine.entries[entry][4] - GameEngine.entries[entry][2] + 2048 >> 12) *
                (b[1] - a[1] + 2048 >> 12) - (GameEngine.entries[entry][5] - GameEngine.entries[entry][3] + 2048 >> 12) *
                (b[0] - a[0] + 2048 >> 12);
        int cross2 = (GameEngine.entries[entry][4] - GameEngine.entries[entry][2] + 2048 >> 12) *
                (y - fromY + 2048 >> 12) - (GameEngine.entries[entry][5] - GameEngine.entries[entry][3] + 2048 >> 12) *
                (x - fromX + 2048 >> 12);
        if (cross1 < 0) cross1 = -1;
        else cross1 = 1;
        if (cross2 < 0) cross2 = -1;
        else cross2 = 1;
        if (cross1 == cross2) return true;
        return false;
    }

    static void setBounds(int x, int y, int w, int h) {
        // currentBounds becomes left, top, right, bottom. The first call while savedBounds right
        // and bottom are both 0 copies them there, and tempBounds is replaced with four zeros.
        GameEngine.currentBounds[0] = x;
        GameEngine.currentBounds[1] = y;
        GameEngine.currentBounds[2] = x + w;
        GameEngine.currentBounds[3] = y + h;
        if (0 == GameEngine.savedBounds[2] && GameEngine.savedBounds[3] == 0) {
            GameEngine.savedBounds[0] = x;
            GameEngine.savedBounds[1] = y;
            GameEngine.savedBounds[2] = x + w;
            GameEngine.savedBounds[3] = y + h;
        }
        GameEngine.tempBounds = new int[]{0, 0, 0, 0};
    }

    static int getBaseX() {
        return GameEngine.baseX;
    }

    static int getBaseY() {
        return GameEngine.baseY;
    }

    static void handleMenuEvent(int type) {
        // Event 2 loads menu layer 30 and, outside stage type 5, the menu clips, then sets flag 18
        // and shows text 2102. Event 4 handles input and queues, 5 draws, 7 and 6 pause and
        // resume, 3 shows text 2089 and resets the flags, and 1001 queues a pending event.
        if (2 == type) {
            ensureLayer(30);
            if (5 != GameEngine.stageType) {
                FileUtil.setBasePath("/" + 9);
                for (int i = 0; i < GameEngine.menuTracks.length; i++)
                    loadSoundClip(GameEngine.menuTracks[i][0], GameEngine.menuTracks[i][1]);
                FileUtil.flushFiles();
            }
            GameEngine.clearScreen();
            GameEngine.setFlagOn(18, true);
            GameEngine.stageFlags[19] = false;
            GameEngine.showMessage(true, 65, false, GameEngine.getText(2102) );
        }
        if (4 == type) {
            // When the extra flag is set and tiles exist, the game saves if the tile at
            // [30][7][27] differs from tileKey, or triggers event 24 and saves when it matches and
            // the next tile is non-zero.
            if (hasExtraFlag(GameEngine.extraFlagIndex) && GameEngine.hasTile) {
                short tile = GameEngine.tileMap[30][7][27], nextTile = GameEngine.tileMap[30][8][27];
                if (tile != GameEngine.tileKey) saveGame();
                else if (0 != nextTile) {
                    GameEngine.triggerEvent(24);
                    saveGame();
                }
            }
            processActiveEntries();
            processMessageQueue();
            notifyActiveEntries();
        }
        if (5 == type) refreshEntryLayout();
        if (7 == type && !GameEngine.isPaused) GameEngine.pauseGame();
        if (6 == type && GameEngine.isPaused) GameEngine.resumeGame();
        if (3 == type) {
            if (2 == GameEngine.variant) GameEngine.showMessage(true, 192, false, GameEngine.getText(2089) );
            else GameEngine.showMessage(true, 193, false, GameEngine.getText(2089) );
            GameEngine.setFlagOn(18, false);
            GameEngine.stageFlags[19] = true;
        }
        int eventId;
        if (1001 == type && (eventId = GameEngine.findPendingEvent()) != -1)
            GameEngine.queueEvent(eventId);
    }

    static void handleGameEvent(int type) {
        // Event 2 loads assets and clips, resets scenes and starts four elements of layer 17 at
        // their y minus -200, -400, -600 and -800, moving back over durations of 100 to 400. Track
        // state 6 is set only when unlock 3 is missing, the game is neither over nor running, and
        // the stage is not 25 or 12.
        if (type == 2) {
            GameEngine.loadAssetPack(17, 3, GameEngine.assetPack);
            GameEngine.setRule(34, 65535, 1, 0);
            FileUtil.setBasePath("/" + 9);
            for (int i = 0; i < GameEngine.introTracks.length; i++)
                loadSoundClip(GameEngine.introTracks[i][0], GameEngine.introTracks[i][1]);
            loadSoundClip(52, 19);
            FileUtil.flushFiles();
            clearActiveStates(false);
            applyPendingActions();
            GameEngine.clearScreen();
            GameEngine.setFlagOn(27, true);
            boolean bLast = GameEngine.isUnlocked(3);
            clearMoveSlots();
            startMoveByY(2, 17, 4, -200, 0, 100);
            startMoveByY(3, 17, 5, -400, 0, 200);
            startMoveByY(4, 17, 7, -600, 0, 300);
            startMoveByY(5, 17, 6, -800, 0, 400);
            if (!bLast && !GameEngine.isGameOver() && !GameEngine.isRunning() &&
                    25 != GameEngine.currentStage && 12 != GameEngine.currentStage)
                GameEngine.setTrackState(6, false);
            if (allCharactersIdle()) GameEngine.finishSetup();
        }
        if (type == 3) GameEngine.setRule(34, 65535, 2, 0);
        if (type == 4) {
            processActiveEntries();
            processMessageQueue();
            notifyActiveEntries();
            GameEngine.tickTimers();
            // Flag 27 is on only while none of stage flags 6, 8, 9 and 10 is set; flag 15 is
            // cleared when one of them is set but 10 is not.
            if (GameEngine.stageFlags[6] || GameEngine.stageFlags[8] ||
                    GameEngine.stageFlags[9] || GameEngine.stageFlags[10] ||
                    GameEngine.stageFlags[10]) {
                GameEngine.stageFlags[27] = false;
                if (!GameEngine.stageFlags[10]) GameEngine.stageFlags[15] = false;
            } else GameEngine.stageFlags[27] = true;
        }
        if (type == 5) {
            refreshEntryLayout();
            if (GameEngine.needsRedraw) GameEngine.needsRedraw = false;
        }
        if (type == 7) GameEngine.pauseGame();
        if (type == 6) GameEngine.resumeGame();
        // 1001 shows the current stage, 2006 stage 25 in stage mode 0, and 2048 stage 27 in stage
        // mode 1 with the intro enabled.
        if (type == 1001) GameEngine.showStage(GameEngine.currentStage);
        if (type == 2006) {
            GameEngine.stageMode = 0;
            GameEngine.showStage(25);
        }
        if (type == 2048) {
            GameEngine.skipIntro = false;
            GameEngine.stageMode = 1;
            GameEngine.showStage(27);
        }
    }

    static void handleLevelEvent(int type) {
        // Event 2 loads the outro clips, releases clips 52 and 34, resets scenes, shows text 2152,
        // sets flag 34 and clears the selected item. Events 4 and 5 run input and drawing; 2047
        // and 1001 show stages 26 and 20.
        if (2 == type) {
            FileUtil.setBasePath("/" + 9);
            for (int i = 0; i < GameEngine.outroTracks.length; i++)
                loadSoundClip(GameEngine.outroTracks[i][0], GameEngine.outroTracks[i][1]);
            releaseSoundClip(52);
            releaseSoundClip(34);
            FileUtil.flushFiles();
            clearActiveStates(false);
            applyPendingActions();
            GameEngine.clearScreen();
            GameEngine.showMessage(true, 255, false, GameEngine.getText(2152) );
            GameEngine.setFlagOn(34, true);
            GameEngine.isUnlocked(2);
            GameEngine.resetScene();
            GameEngine.selectedItem = -1;
        }
        if (4 == type) {
            processActiveEntries();
            processMessageQueue();
            notifyActiveEntries();
        }
        if (5 == type) refreshEntryLayout();
        if (7 == type) GameEngine.pauseGame();
        if (6 == type) GameEngine.resumeGame();
        if (2047 == type) GameEngine.showStage(26);
        if (1001 == type) GameEngine.showStage(20);
    }

    static int getRowValue(int row) {
        // Returns column 2 of the item table row.
        return GameEngine.itemTable[row][2];
    }


	/**
	 * Marks this round as state 3, opens the next one, unlocks the pieces and slots tied to
	 * round + 1, then shows popups and saves.
	 */
	static void prepareRound(int round) {
		// The round is marked state 3 through encodeValue; the next round opens in state 2 unless
		// this is the last row of roundTable.
		GameEngine.roundStates[round] = GameEngine.encodeValue(3);
		int i = 0;
		int[] type = new int[3];
		for (i = 0; i < type.length; i++) type[i] = -1;
		if (round < GameEngine.roundTable.length && round != GameEngine.roundTable.length - 1) GameEngine.roundStates[round + 1] = GameEngine.encodeValue(2);
		i = 0;
		boolean update = false;
		int len = GameEngine.pieceTable.length;
		int pieceType = 0;
		int count = 0;
		// Every piece whose unlock round (column 4) is round + 1 is unlocked by setting table
		// column 0 to 1 and noted in type, which has three places, so at most three pieces may
		// unlock per round.
		while (i < len) {
			pieceType = GameEngine.pieceTable[i][0];
			if (pieceType != 9) {
				if (round + 1 == GameEngine.pieceTable[i][4]) {
					update = true;
					type[count++] = pieceType;
					i++;
					setTableValue(pieceType, 0, 1);
				} else i++;
			} else {
				// type 9 also needs enough progress and must not be unlocked yet
				int n = GameEngine.pieceTable[i][4];
				// A type 9 piece also needs progress at or above the required amount and must
				// still be locked; when its round matches but those fail, handleLockedSpecial
				// runs.
				if (round + 1 == n && GameEngine.getProgress() >= GameEngine.getRequiredProgress() && getTableValue(pieceType, 0) == 0) {
					// A type 9 unlock takes the next free entry of type, as the other pieces do.
					type[count++] = pieceType;
					update = true;
					setTableValue(pieceType, 0, 1);
					i++;
				} else {
					i++;
					if (round + 1 == n) GameEngine.handleLockedSpecial();
				}
			}
		}
		// Every unlock row whose round in column 1 is at most round + 1 is set to 1.
		for (i = 0; i < GameEngine.unlockTable.length; i++) {
			if (round + 1 >= GameEngine.unlockTable[i][1]) GameEngine.unlockStates[i] = GameEngine.encodeValue(1);
		}
		// round > 0 keeps the unlock and reward popups from showing after round 0; unused
		// entries of type stay at -1.
		if (update && round > 0) GameEngine.showUnlockedPieces((byte) type[0], (byte) type[1], (byte) type[2]);
		// The reward popup appears for reward rounds after round 0; the track data is saved at the
		// end in every case.
		if (GameEngine.isRewardRound(round + 1) && round > 0) GameEngine.showReward();
		saveTrackData();
	}

	static void handleEvent(int event) {
		// Event 2 loads the scene clips, releases clips 52 and 34, resets scenes, shows text 2153
		// and sets option 35, then runs a pending action 1 once and clears it. 2003 and 1001 add
		// bonuses of 10 and 25; 2007 restarts the current level as type 0.
		if (event == 2) {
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
			if (GameEngine.pendingAction == 1) {
			    GameEngine.runPendingAction();
				GameEngine.pendingAction = -1;
			}
		}
		if (event == 4) {
			processActiveEntries();
			processMessageQueue();
			notifyActiveEntries();
		}
		if (event == 5) refreshEntryLayout();
		if (event == 7) GameEngine.handleNext();
		if (event == 6) GameEngine.handleBack();
		if (event == 2003) GameEngine.addBonus(10);
		if (event == 1001) GameEngine.addBonus(25);
		if (event == 2007) {
			GameEngine.prepareRestart();
			startLevel(0, GameEngine.currentLevel);
		}
	}

	private static void loadElementTable(int[][] t) {
		// Encodes every cell; column 4 also goes to elementLimits, and column 3 is converted by
		// PieceInfo.convertValue before encoding.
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
	 * Returns column 1 of the (occurrence+1)-th row whose id matches, counting from 0, or -1 when
	 * there are fewer matches.
	 */
	private static int findEntryItem(int id, int occurrence) {
		for (int i = 0; i < GameEngine.elementTable.length; i++) if (GameEngine.elementTable[i][0] == id && --occurrence < 0) return GameEngine.elementTable[i][1];
		return -1;
	}

	private static int findEntryRequirement(int id, int occurrence) {
		// Column 2 of the same occurrence as findEntryItem, or -1.
		for (int i = 0; i < GameEngine.elementTable.length; i++) if (GameEngine.elementTable[i][0] == id && --occurrence < 0) return GameEngine.elementTable[i][2];
		return -1;
	}

	static int findEntryModel(int id, int occurrence) {
		// Column 3 of the same occurrence as findEntryItem, or -1.
		for (int i = 0; i < GameEngine.elementTable.length; i++) if (GameEngine.elementTable[i][0] == id && --occurrence < 0) return GameEngine.elementTable[i][3];
		return -1;
	}

	/**
	 * Sums the cost of every row matching locationId by asking findEntryItem for each occurrence in
	 * turn, so the table is scanned once per match.
	 */
	private static int sumEntryCost(int locationId) {
		// Three rows for location 5 ask for occurrences 0, 1 and 2 and add the cost of each row's
		// item.
		int cost = 0;
		int count = 0;
		for (int i = 0; i < GameEngine.elementTable.length; i++) {
			if (GameEngine.elementTable[i][0] == locationId) {
				cost += getEntryCost(findEntryItem(locationId, count));
				count++;
			}
		}
		return cost;
	}

	static boolean isSlotEmpty(int i) { 
		// A slot is empty when its unlock state equals encodeValue(0).
		if (GameEngine.unlockStates[i] == GameEngine.encodeValue(0)) return true; 
		return false; 
	}

	private static void loadSlotTable(int[][] t) {
		// Encodes every cell of the slot table.
		GameEngine.slotTable = new int[t.length][];
		for (int j = 0; j < t.length; j++) {
			GameEngine.slotTable[j] = new int[t[j].length];
			for (int i = 0; i < t[j].length; i++) GameEngine.slotTable[j][i] = GameEngine.encodeValue(t[j][i]);
		}
	}

	/**
	 * Columns are offset by one, so index 0 reads column 1.
	 */
	private static int getSlotTableValue(int row, int index) { 
		// Index 0 reads column 1, so column 0 is never returned.
		return GameEngine.slotTable[row][index + 1]; 
	}

	static int scaleByAngle(int value, int angle) { 
		// Returns value times sin(angle) in fixed point.
		return GameCanvas.fixedMul(GameCanvas.sin(angle), value); 
	}

	static int scaleByInverseAngle(int value, int angle) { 
		// Returns value times sin(quarterTurn - angle), the cosine of angle, in fixed point.
		return GameCanvas.fixedMul(GameCanvas.sin(GameCanvas.quarterTurn - angle), value); 
	}

	static int cellDistance(int x1, int y1, int x2, int y2) {
		// Deltas are rounded to whole units first, their integer square root is taken and shifted
		// back to fixed point, so deltas of 3 and 4 units give 5 << 12.
		x1 = x2 - x1 + 2048 >> 12;
		y1 = y2 - y1 + 2048 >> 12;
		return GameCanvas.sqrt(x1 * x1 + y1 * y1) << 12;
	}

	/**
	 * Rotates the vector (x, y) by angle using sin and the quarter-turn shifted sin as
	 * cosine.
	 */
	static int offsetX(int x, int y, int angle) { 
		return GameCanvas.fixedMul(x, GameCanvas.sin(angle)) - GameCanvas.fixedMul(y, GameCanvas.sin(GameCanvas.quarterTurn - angle)); 
	}

	static int offsetY(int x, int y, int angle) { 
		// Second row of the same rotation as offsetX.
		return GameCanvas.fixedMul(x, GameCanvas.sin(GameCanvas.quarterTurn - angle)) + GameCanvas.fixedMul(y, GameCanvas.sin(angle)); 
	}

	static boolean clipRectangle(int[] rectOut, int x, int y, int w, int h1, int x2, int y2, int w_, int h2) {
		// Writes the overlap of (x, y, w, h1) and (x2, y2, w_, h2) as x, y, width and height and
		// returns true; rectangles that only touch at an edge give false and all zeros. (0, 0, 10,
		// 10) and (5, 5, 10, 10) give (5, 5, 5, 5).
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
		// Text 339 with '#' replaced by the amount, used for discount labels such as -25.
		String pattern = GameEngine.getText(339);
		GameEngine.formatArgs[0] = GameCanvas.formatNumber(amount, GameEngine.numberFormat);
		return GameEngine.replaceTokens(pattern, GameEngine.formatArgs, '#');
	}

	public static int leftStep(int key) {
		// Each of these key helpers maps -1 to 1 or true and every other value to -1 or false;
		// loadSoundClip feeds them its parameter.
		switch (key) {
			case -1:
				return 1;
			default:
				return -1;
		}
	}

	public static int rightStep(int key) {
		switch (key) {
			case -1:
				return 1;
			default:
				return -1;
		}
	}

	public static boolean isLeftKey(int key) {
		switch (key) {
			case -1:
				return true;
			default:
				return false;
		}
	}

	public static int upStep(int key) {
		switch (key) {
			case -1:
				return 1;
			default:
				return -1;
		}
	}

	public static boolean isRightKey(int key) {
		switch (key) {
			case -1:
				return true;
			default:
				return false;
		}
	}

	public static int downStep(int key) {
		switch (key) {
			case -1:
				return 1;
			default:
				return -1;
		}
	}

	public static boolean isUpKey(int key) {
		switch (key) {
			case -1:
				return true;
			default:
				return false;
		}
	}

	public static void loadSoundClip(int id, int repeats) {
		// Does nothing for a negative id or parameter, or when the clip is already loaded; before
		// creating a clip the resource pack is switched to the clip's pack when different.
		if (id < 0 || repeats < 0) return;
		if (GameEngine.soundClips[id] == null) {
			// switch to the resource pack that holds this clip
			if (GameCanvas.currentPack != GameEngine.getPackName(id)) {
			    GameCanvas.closeResourcePack();
			    GameCanvas.openResourcePack(GameEngine.getPackName(id));
			}
			// In the /9, /7 and /8 branches the key helpers always return -1 or false, because
			// negative parameters returned early, so those calls pass false for both flags; the
			// final call passes true for both.
			if (GameCanvas.currentPack == "/9") {
			    int n = repeats;
				GameEngine.soundClips[id] = GameEngine.createClip(n, 1, rightStep(n) < 0 ? false: true, isLeftKey(n) ? true: false);
				return;
			}
			if (GameCanvas.currentPack == "/7") {
			    int n = repeats;
				GameEngine.soundClips[id] = GameEngine.createClip(n, 1, upStep(n) < 0 ? false: true, isRightKey(n) ? true: false);
				return;
			}
			if (GameCanvas.currentPack == "/8") {
			    int n = repeats;
				GameEngine.soundClips[id] = GameEngine.createClip(n, 1, downStep(n) < 0 ? false: true, isUpKey(n) ? true: false);
				return;
			}
			GameEngine.soundClips[id] = GameEngine.createClip(repeats, 1, true, true);
		}
	}

	public static void releaseSoundClip(int id) {
			// Releases and forgets a loaded clip; negative ids and clips not loaded are ignored.
			if (id < 0) return;
			if (GameEngine.soundClips[id] != null) {
				GameEngine.soundClips[id].release();
				GameEngine.soundClips[id] = null;
			}
	}

	public static void onStageChange(int event) {
		int iteration;
		// Loads or frees GUI layers by current stage: event 2 ensures the stage's layers and event
		// 3 unloads those isLocked reports false for. Stages 1 to 3 with stage mode 5 unload every
		// layer not kept; stage 12 also loads on event 0.
		switch (GameEngine.currentStage) {
			case -1:
			case 1:
			case 2:
			case 3:
				if (event != 2) break;
				if (GameEngine.stageMode == 5) 
					for (iteration = 0; iteration < GameEngine.layerElements.length; iteration++) 
						if (!GameEngine.isLayerKept(iteration)) 
							GameEngine.unloadLayer(iteration, false);
				break;
			case 4:
				break;
			case 5:
				if (event == 2) {
					ensureLayer(18);
					ensureLayer(1);
					ensureLayer(0);
					ensureLayer(16);
					ensureLayer(38);
					ensureLayer(23); break;
				} else if (event == 3) {
					// Stage 5 keeps its layers while panel 19 is visible.
					if (GameEngine.panelVisible[19]) break;
					if (!isLocked(18)) GameEngine.unloadLayer(18, false);
					if (!isLocked(1)) GameEngine.unloadLayer(1, false);
					if (!isLocked(0)) GameEngine.unloadLayer(0, false);
					if (!isLocked(41)) GameEngine.unloadLayer(41, false); break;
				}
				break;
			case 7:
				if (event == 2) {
					ensureLayer(4); break;
				} else if (event == 3) {
					if (!isLocked(4)) GameEngine.unloadLayer(4, false); break;
				}
				break;
			case 8:
			case 9:
			case 10:
				break;
			case 12:
				if (event != 0) {
					if (event != 2) {
						if (event != 3) break;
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
				if (event == 2) {
					ensureLayer(17); break;
				}
				else if (event == 3) {
					if (isLocked(17)) break;
					GameEngine.unloadLayer(17, false); 
				} break;
			case 25:
				if (event == 2) {
					ensureLayer(39); break;
				} else if (event == 3) {
					if (!isLocked(39)) GameEngine.unloadLayer(39, false); break;
				}
				break;
			case 26:
				if (event == 2) {
					ensureLayer(41); break;
				} else if (event == 3) {
					if (!isLocked(41)) GameEngine.unloadLayer(41, false); break;
				}
				break;
		}
	}

	public static void ensureLayer(int layer) {
		// Loads the layer from pack /15 when either its elements or its image is missing.
		if (GameEngine.layerElements[layer] == null || GameEngine.layerImages[layer] == null) {
		    GameCanvas.openResourcePack("/15");
			GameEngine.loadLayer(layer);
			GameCanvas.closeResourcePack();
		}
	}

	public static boolean isLocked(int layer) {
		// False only for -1, 0, 1, 4, 11, 14, 17, 18 and 39, the layers onStageChange may unload.
		switch (layer) {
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

	public static boolean hasFlag(int flag) { 
		// True when any bit of flag is set in GameEngine.flags.
		if ((GameEngine.flags & flag) != 0) return true; 
		return false; 
	}

	public static boolean hasExtraFlag(int flag) { 
		// True when any bit of flag is set in GameEngine.extraFlags.
		if ((GameEngine.extraFlags & flag) != 0) return true; 
		return false; 
	}

	public static int getScoreBase() { 
		return GameEngine.scoreBase; 
	}

	public static int getScoreExtra() { 
		return GameEngine.scoreExtra; 
	}

	public static void resetFlags() {
		// Clears the pressed, held and extra input bits.
		GameEngine.flags = 0;
		GameEngine.heldFlags = 0;
		GameEngine.extraFlags = 0;
	}

	public static int keyToMask(int key) {
		// Maps key codes to input bits that can be combined: -1 to 1, -2 to 2, -4 to 4, -3 to 8,
		// 36 to 16, 35 to 128, -5 to 256, and any other key to 0.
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

	static boolean claimFirstFlag() {
		// Returns true only once while key 19 is pressed and the flag is not yet claimed, so a
		// single press is handled by only the first caller that asks.
		if (GameCanvas.isKeyPressed(19) && !GameEngine.firstFlagClaimed) {
			GameEngine.firstFlagClaimed = true;
			return true;
		} 
		return false;
	}

	private static boolean hasAnyPanel() {
		boolean result = false;
		// True when any of panels 2, 3, 4, 6, 7, 14, 16 or 17 is visible.
		if (GameEngine.panelVisible[4] || GameEngine.panelVisible[2] || GameEngine.panelVisible[3] || GameEngine.panelVisible[6] || GameEngine.panelVisible[7] || GameEngine.panelVisible[17] || GameEngine.panelVisible[14] || GameEngine.panelVisible[16]) result = true;
		return result;
	}

	static void clearMoveSlots() { 
		// Marks the first 8 move slots free by clearing column 0.
		for (int i = 0; i < 8; i++) GameEngine.moveSlots[i][0] = 0; 
	}

	/**
	 * Starts a horizontal slide in a move slot: the element jumps to its position minus distanceX
	 * and moves back to where it was. The direction is not used.
	 */
	static void startMoveByX(int slot, int elemType, int elemIndex, int distanceX, int direction, int duration) {
		GameEngine.moveSlots[slot][0] = 1;
		GameEngine.moveSlots[slot][1] = elemType;
		GameEngine.moveSlots[slot][2] = elemIndex;
		GameEngine.moveSlots[slot][3] = 0;
		int elemPosX = GameEngine.layerElements[elemType][elemIndex][2];
		// An element at x 100 with distance 350 starts at -250 and moves back to 100. Column 3
		// records axis 0, column 8 is reset to 0, column 9 holds the duration, and the element is
		// moved to its start at once.
		GameEngine.moveSlots[slot][4] = elemPosX - distanceX;
		GameEngine.moveSlots[slot][5] = elemPosX;
		// debug text, built but never printed
		StringBuffer log = new StringBuffer();
		log.append("movElem_StartX() - _iSlot:");
		log.append(slot);
		log.append("  _iElemLayer:");
		log.append(elemType);
		log.append("  _iElemIdx:");
		log.append(elemIndex);
		log.append("  _iDistanceX:");
		log.append(distanceX);
		log.append("  elem pos. x:");
		log.append(elemPosX);
		log.append("  start pos. x:");
		log.append(GameEngine.moveSlots[slot][4]);
		log.append("  end pos. x:");
		log.append(GameEngine.moveSlots[slot][4]);
		GameEngine.moveSlots[slot][8] = 0;
		GameEngine.moveSlots[slot][9] = duration;
		GameEngine.setElementProperty(GameEngine.moveSlots[slot][1], GameEngine.moveSlots[slot][2], 2, GameEngine.moveSlots[slot][4]);
	}

	static void startMoveByY(int slot, int elemType, int elemIndex, int distanceY, int direction, int duration) {
		// Vertical twin of startMoveByX using columns 6 and 7 for start and end y and axis 1; y 50
		// with distance -200 starts at 250.
		GameEngine.moveSlots[slot][0] = 1;
		GameEngine.moveSlots[slot][1] = elemType;
		GameEngine.moveSlots[slot][2] = elemIndex;
		GameEngine.moveSlots[slot][3] = 1;
		int elemPosY = GameEngine.layerElements[elemType][elemIndex][3];
		GameEngine.moveSlots[slot][6] = elemPosY - distanceY;
		GameEngine.moveSlots[slot][7] = elemPosY;
		// debug text, built but never printed
		StringBuffer log = new StringBuffer();
		log.append("movElem_StartY() - _iSlot:");
		log.append(slot);
		log.append("  _iElemLayer:");
		log.append(elemType);
		log.append("  _iElemIdx:");
		log.append(elemIndex);
		log.append("  _iDistanceX:");
		log.append(distanceY);
		log.append("  elem pos. y:");
		log.append(elemPosY);
		log.append("  start pos. y:");
		log.append(GameEngine.moveSlots[slot][6]);
		log.append("  end pos. y:");
		log.append(GameEngine.moveSlots[slot][6]);
		GameEngine.moveSlots[slot][8] = 0;
		GameEngine.moveSlots[slot][9] = duration;
		GameEngine.setElementProperty(GameEngine.moveSlots[slot][1], GameEngine.moveSlots[slot][2], 3, GameEngine.moveSlots[slot][6]);
	}

	private static void updateInfoText() {
	    // Shows four totals: base values from piece columns 5, 7, 9 and 11 plus the bought amounts
	    // in table columns 1, 2, 4 and 3; the third total gets 50 added.
	    int pieceId = GameEngine.pieceTable[GameEngine.selectedPiece][0];
	    int firstTotal = GameEngine.pieceTable[GameEngine.selectedPiece][5] + getTableValue(pieceId, 1);
	    int secondTotal = GameEngine.pieceTable[GameEngine.selectedPiece][7] + getTableValue(pieceId, 2);
	    int thirdTotal = GameEngine.pieceTable[GameEngine.selectedPiece][9] + getTableValue(pieceId, 4);
		thirdTotal += 50;
		int fourthTotal = GameEngine.pieceTable[GameEngine.selectedPiece][11] + getTableValue(pieceId, 3);
		GameEngine.setElementText(4, 28, GameCanvas.formatNumber(firstTotal, GameEngine.numberFormat));
		GameEngine.setElementText(4, 31, GameCanvas.formatNumber(secondTotal, GameEngine.numberFormat));
		GameEngine.setElementText(4, 34, GameCanvas.formatNumber(thirdTotal, GameEngine.numberFormat));
		GameEngine.setElementText(4, 37, GameCanvas.formatNumber(fourthTotal, GameEngine.numberFormat));
	}

	private static void refreshLevelView(int piece) {
	    // Remembers the previous piece, shows the new name and the class frame, style and text for
	    // attribute 11 values 0 to 2, and slides the texts in when the piece changed.
	    GameEngine.previousPiece = GameEngine.selectedPiece;
		GameEngine.selectedPiece = piece;
		GameEngine.resetElement(4, 6);
		String oldName = GameEngine.getElementText(4, 6);
		String newName = PieceInfo.getName(GameEngine.pieceTable[GameEngine.selectedPiece][0]);
		GameEngine.setElementText(4, 6, newName);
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
		if (oldName != newName && GameEngine.selectedPiece != GameEngine.previousPiece) {
			// A later piece starts element 6 at its x plus 100 and moves back over 50; an earlier
			// one starts at x minus 350 over 250. Element 7 always starts at x plus 100.
			if (GameEngine.selectedPiece > GameEngine.previousPiece) startMoveByX(1, 4, 6, -100, 0, 50); 
			else startMoveByX(1, 4, 6, 350, 0, 250);
			startMoveByX(2, 4, 7, -100, 0, 50);
		}
		// Pieces with column 0 at 1 hide lock text 4, enable select buttons 39, 44, 49 and 54 and
		// disable buy buttons 38, 43, 48 and 53; other pieces show the lock text (370 for id 9,
		// else text 5134 with column 4) and the reverse.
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
			GameEngine.setElementEnabled(4, 38, true);
			GameEngine.setElementEnabled(4, 43, true);
			GameEngine.setElementEnabled(4, 48, true);
			GameEngine.setElementEnabled(4, 53, true);
		}
		// All four slot icon groups, the buy row, the three upgrade panels and the totals are
		// redrawn for the new piece.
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

	private static void refreshSlotGroup1(boolean unusedArg) {
		// Rebuilds the icon stack of the first upgrade: element 16 gets the slot icon, 15 the
		// next-level icon below level 5 or the slot icon again at level 5, and 14 the frame,
		// linked to 73, 72 and 71.
		GameEngine.resetElement(4, 14);
		GameEngine.resetElement(4, 15);
		GameEngine.resetElement(4, 16);
		GameEngine.resetElement(4, 26);
		GameEngine.resetElement(4, 28);
		GameEngine.resetElement(4, 73);
		GameEngine.clearElement(4, 14);
		GameEngine.clearElement(4, 15);
		GameEngine.clearElement(4, 16);
		int icon = GameEngine.getSlotIcon(GameEngine.selectedPiece, 0);
		GameEngine.setElementImage(4, 16, icon);
		GameEngine.linkElements(4, 73, 16);
		if (getTableValue(GameEngine.pieceTable[GameEngine.selectedPiece][0], 8) < 5) icon = GameEngine.getUpgradeIcon(GameEngine.selectedPiece, 0);
		GameEngine.setElementImage(4, 15, icon);
		GameEngine.linkElements(4, 72, 15);
		GameEngine.setElementImage(4, 14, GameEngine.getSlotFrame(GameEngine.selectedPiece, 0));
		GameEngine.linkElements(4, 71, 14);
	}

	private static void refreshSlotGroup2(boolean unusedArg) {
		// Second upgrade icons on elements 17 to 19, linked to 68 to 70; level from table column
		// 9.
		GameEngine.resetElement(4, 17);
		GameEngine.resetElement(4, 18);
		GameEngine.resetElement(4, 19);
		GameEngine.resetElement(4, 29);
		GameEngine.resetElement(4, 31);
		GameEngine.resetElement(4, 70);
		GameEngine.clearElement(4, 17);
		GameEngine.clearElement(4, 18);
		GameEngine.clearElement(4, 19);
		int icon = GameEngine.getSlotIcon(GameEngine.selectedPiece, 1);
		GameEngine.setElementImage(4, 19, icon);
		GameEngine.linkElements(4, 70, 19);
		if (getTableValue(GameEngine.pieceTable[GameEngine.selectedPiece][0], 9) < 5) icon = GameEngine.getUpgradeIcon(GameEngine.selectedPiece, 1);
		GameEngine.setElementImage(4, 18, icon);
		GameEngine.linkElements(4, 69, 18);
		GameEngine.setElementImage(4, 17, GameEngine.getSlotFrame(GameEngine.selectedPiece, 1));
		GameEngine.linkElements(4, 68, 17);
	}

	private static void refreshSlotGroup3(boolean unusedArg) {
		// Third upgrade icons on elements 20 to 22, linked to 65 to 67; level from table column
		// 11.
		GameEngine.resetElement(4, 20);
		GameEngine.resetElement(4, 21);
		GameEngine.resetElement(4, 22);
		GameEngine.resetElement(4, 32);
		GameEngine.resetElement(4, 34);
		GameEngine.resetElement(4, 67);
		GameEngine.clearElement(4, 20);
		GameEngine.clearElement(4, 21);
		GameEngine.clearElement(4, 22);
		int icon = GameEngine.getSlotIcon(GameEngine.selectedPiece, 2);
		GameEngine.setElementImage(4, 22, icon);
		GameEngine.linkElements(4, 67, 22);
		if (getTableValue(GameEngine.pieceTable[GameEngine.selectedPiece][0], 11) < 5) icon = GameEngine.getUpgradeIcon(GameEngine.selectedPiece, 2);
		GameEngine.setElementImage(4, 21, icon);
		GameEngine.linkElements(4, 66, 21);
		GameEngine.setElementImage(4, 20, GameEngine.getSlotFrame(GameEngine.selectedPiece, 2));
		GameEngine.linkElements(4, 65, 20);
	}

	private static void refreshSlotGroup4(boolean unusedArg) {
		// Fourth upgrade icons on elements 23 to 25, linked to 62 to 64; level from table column
		// 10.
		GameEngine.resetElement(4, 23);
		GameEngine.resetElement(4, 24);
		GameEngine.resetElement(4, 25);
		GameEngine.resetElement(4, 35);
		GameEngine.resetElement(4, 37);
		GameEngine.resetElement(4, 64);
		GameEngine.clearElement(4, 23);
		GameEngine.clearElement(4, 24);
		GameEngine.clearElement(4, 25);
		int icon = GameEngine.getSlotIcon(GameEngine.selectedPiece, 3);
		GameEngine.setElementImage(4, 25, icon);
		GameEngine.linkElements(4, 64, 25);
		if (getTableValue(GameEngine.pieceTable[GameEngine.selectedPiece][0], 10) < 5) icon = GameEngine.getUpgradeIcon(GameEngine.selectedPiece, 3);
		GameEngine.setElementImage(4, 24, icon);
		GameEngine.linkElements(4, 63, 24);
		GameEngine.setElementImage(4, 23, GameEngine.getSlotFrame(GameEngine.selectedPiece, 3));
		GameEngine.linkElements(4, 62, 23);
	}

	/**
	 * Each of the four upgrades uses a block of five columns per level, starting at 17, 42, 67 and
	 * 92; level 2 of the first one reads label column 27 and flag column 28. A zero flag sets
	 * property 20 to 2 instead of 1.
	 */
	private static void refreshPieceStates(int row) {
	    int level = 0;
		// Each upgrade below level 5 unlocks its button, dims its hint through
		// meetsRequirements(0, level) and shows the price from row; at level 5 the button locks
		// with text 5121.
		if ((level = getTableValue(GameEngine.pieceTable[GameEngine.selectedPiece][0], 8)) < 5) {
			GameEngine.setElementDimmed(4, 58, !meetsRequirements(0, level));
			GameEngine.setButtonLocked(38, false);
			int flag = GameEngine.pieceTable[row][18 + getTableValue(GameEngine.pieceTable[GameEngine.selectedPiece][0], 8) * 5];
			int costColumn = 17 + getTableValue(GameEngine.pieceTable[GameEngine.selectedPiece][0], 8) * 5;
			GameEngine.setElementLabel(4, 38, GameCanvas.formatNumber(GameEngine.pieceTable[row][costColumn], GameEngine.numberFormat));
			if (flag == 0) GameEngine.setElementProperty(4, 38, 20, 2); 
			else GameEngine.setElementProperty(4, 38, 20, 1);
		} else {
			GameEngine.setButtonLocked(38, true);
			GameEngine.setElementLabel(4, 38, GameEngine.getText(5121));
		}
		if ((level = getTableValue(GameEngine.pieceTable[GameEngine.selectedPiece][0], 9)) < 5) {
			GameEngine.setElementDimmed(4, 59, !meetsRequirements(0, level));
			GameEngine.setButtonLocked(43, false);
			int flag = GameEngine.pieceTable[row][43 + getTableValue(GameEngine.pieceTable[GameEngine.selectedPiece][0], 9) * 5];
			int costColumn = 42 + getTableValue(GameEngine.pieceTable[GameEngine.selectedPiece][0], 9) * 5;
			GameEngine.setElementLabel(4, 43, GameCanvas.formatNumber(GameEngine.pieceTable[row][costColumn], GameEngine.numberFormat));
			if (flag == 0) GameEngine.setElementProperty(4, 43, 20, 2); 
			else GameEngine.setElementProperty(4, 43, 20, 1);
		} else {
			GameEngine.setButtonLocked(43, true);
			GameEngine.setElementLabel(4, 43, GameEngine.getText(5121));
		}
		if ((level = getTableValue(GameEngine.pieceTable[GameEngine.selectedPiece][0], 11)) < 5) {
			GameEngine.setElementDimmed(4, 60, !meetsRequirements(0, level));
			GameEngine.setButtonLocked(48, false);
			int flag = GameEngine.pieceTable[row][68 + getTableValue(GameEngine.pieceTable[GameEngine.selectedPiece][0], 11) * 5];
			int costColumn = 67 + getTableValue(GameEngine.pieceTable[GameEngine.selectedPiece][0], 11) * 5;
			GameEngine.setElementLabel(4, 48, GameCanvas.formatNumber(GameEngine.pieceTable[row][costColumn], GameEngine.numberFormat));
			if (flag == 0) GameEngine.setElementProperty(4, 48, 20, 2); 
			else GameEngine.setElementProperty(4, 48, 20, 1);
		} else {
			GameEngine.setButtonLocked(48, true);
			GameEngine.setElementLabel(4, 48, GameEngine.getText(5121));
		}
		if ((level = getTableValue(GameEngine.pieceTable[GameEngine.selectedPiece][0], 10)) < 5) {
			GameEngine.setElementDimmed(4, 61, !meetsRequirements(0, level));
			GameEngine.setButtonLocked(53, false);
			int flag = GameEngine.pieceTable[row][93 + getTableValue(GameEngine.pieceTable[GameEngine.selectedPiece][0], 10) * 5];
			int costColumn = 92 + getTableValue(GameEngine.pieceTable[GameEngine.selectedPiece][0], 10) * 5;
			GameEngine.setElementLabel(4, 53, GameCanvas.formatNumber(GameEngine.pieceTable[row][costColumn], GameEngine.numberFormat));
			if (flag == 0) GameEngine.setElementProperty(4, 53, 20, 2); 
			else GameEngine.setElementProperty(4, 53, 20, 1);
		} else {
			GameEngine.setButtonLocked(53, true);
			GameEngine.setElementLabel(4, 53, GameEngine.getText(5121));
		}
	}


    static void handleEventCode(int event) {
        // Event 2 loads the base clips plus the default or alternate set chosen by option 0, opens
        // screen 31, selects chosenCarIndex and scrolls the carousel to it, then runs a pending
        // command 1 once. 2004 keeps the viewed car in play mode 1 and moves to state 7.
        if (event == 2) {
            boolean optionEnabled = GameEngine.isOptionEnabled(0);
            FileUtil.loadTrucks("/9");
            for (int i = 0; i < GameEngine.baseSoundClips.length; ++i)
                loadSoundClip(GameEngine.baseSoundClips[i][0], GameEngine.baseSoundClips[i][1]);
            if (!optionEnabled) {
                for (int i = 0; i < GameEngine.defaultSoundClips.length; ++i)
                    loadSoundClip(GameEngine.defaultSoundClips[i][0], GameEngine.defaultSoundClips[i][1]);
            } else {
                for (int i = 0; i < GameEngine.alternateSoundClips.length; ++i)
                    loadSoundClip(GameEngine.alternateSoundClips[i][0], GameEngine.alternateSoundClips[i][1]);
            }

            releaseSoundClip(52);
            releaseSoundClip(34);

            FileUtil.loadTutorial();
            clearActiveStates(false);
            applyPendingActions();

            GameEngine.prepareMenu();
            GameEngine.openScreen(31, true, false);
            GameEngine.showTitle(true, 127, false, GameEngine.getText(2153));

            selectCar(GameEngine.viewedCarIndex = GameEngine.chosenCarIndex);
            GameEngine.carCarousel.scrollX = -GameEngine.carCarousel.offsetOf(GameEngine.viewedCarIndex);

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
        // Builds one tile per car in carOrder: template layer 46 takes the car's image, and every
        // tile after the first shifts both template items right by the carousel spacing before
        // being placed into layer 8 at x.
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
                GameEngine.setItemAttr(46, 0, 2, GameEngine.itemAttrs[46][0][2] + tilesDist);
                GameEngine.setItemAttr(46, 1, 2, GameEngine.itemAttrs[46][1][2] + tilesDist);
            }
            GameEngine.placeItem(46, 8, 0, x, width);
        }
    }

    static void selectCar(int idx) {
        // Updates name (text 5140 plus stats column 3), position text 6 with '#' for the 1-based
        // index and '%' for the car count, price or text 5139 when negative, and stats 3, 2 and 1
        // through getCarStat.
        GameEngine.previousCarSlot = GameEngine.currentCarSlot;
        GameEngine.currentCarSlot = idx;
        GameEngine.currentCarId = GameEngine.carOrder[idx][0];

        GameEngine.clearText(45, 13);
        String srcText = GameEngine.getTextAt(45, 13);
        String nameText = GameEngine.getText(5140 + GameEngine.carStats[GameEngine.currentCarId][3]);
        GameEngine.setTextAt(45, 13, nameText);

        String text = GameEngine.getText(6);
        GameEngine.textArgs[0] = FileUtil.formatNumber(idx + 1, GameEngine.numberFormat);
        text = GameEngine.fillPlaceholders(text, GameEngine.textArgs, '#');

        GameEngine.textArgs[0] = FileUtil.formatNumber(GameEngine.carOrder.length, GameEngine.numberFormat);
        text = GameEngine.fillPlaceholders(text, GameEngine.textArgs, '%');

        GameEngine.setTextAt(45, 6, text);

        int cost = GameEngine.carPrices[idx];
        if (cost >= 0)
            GameEngine.setTextAt(45, 11, GameEngine.formatPrice(cost));
        else
            GameEngine.setTextAt(45, 11, GameEngine.getText(5139));

        GameEngine.setTextAt(45, 23, FileUtil.formatNumber(getCarStat(GameEngine.currentCarId, 3), GameEngine.numberFormat));
        GameEngine.setTextAt(45, 25, FileUtil.formatNumber(getCarStat(GameEngine.currentCarId, 2), GameEngine.numberFormat));
        GameEngine.setTextAt(45, 27, FileUtil.formatNumber(getCarStat(GameEngine.currentCarId, 1), GameEngine.numberFormat));

        // When the name changed, it slides in from x plus 350 for a later car or x minus 350 for
        // an earlier one, over 250.
        if (srcText != nameText && GameEngine.currentCarSlot != GameEngine.previousCarSlot) {
            if (GameEngine.currentCarSlot > GameEngine.previousCarSlot)
                startMoveByX(1, 45, 13, -350, 0, 250);
            else
                startMoveByX(1, 45, 13, 350, 0, 250);
        }
    }

    static void drawActiveCars() {
        // x grows by the tile width per slot, and property 11 is set to 1 on element x + 1 of
        // layer 8 for each empty slot.
        int count = GameEngine.carSlots.length;

        int width = GameEngine.getItemWidth(46);
        int x = 0;

        for (int i = 0; i < count; ++i, x += (width)) {
            if (isSlotEmpty(i))
                GameEngine.setItemAttr(8, x + 1, 11, 1);
        }
    }

    static void resetRaceState() {
        // Starts a fresh table of 32 race records with count 0.
        GameEngine.raceRecords = new int[32][];
        GameEngine.raceRecordCount = 0;
    }

    private static void setActiveStats(int slotIdx) {
        // Copies the stats row into a buffer reused while it is large enough; activeStats refers
        // to that buffer, so a later call overwrites the stats of the previous one.
        int[] stats = GameEngine.carStats[slotIdx];

        if (GameEngine.statsBuffer == null || GameEngine.statsBuffer.length < stats.length)
            GameEngine.statsBuffer = new int[stats.length];

        System.arraycopy(stats, 0, GameEngine.statsBuffer, 0, stats.length);
        GameEngine.activeStats = GameEngine.statsBuffer;
    }

    private static boolean isAllowed(int gameModeCrash, int gameModeBtl) {

        // With a battle mode of 0 or more, allowed unless the current mode equals it, it is 4, or
        // it is 7 while activeStats[13] is non-zero. Otherwise allowed when the crash mode is
        // negative, equals the current mode, or is 7 with activeStats[13] positive.
        if (gameModeBtl >= 0)
            return !(GameEngine.gameMode == gameModeBtl
                    || 4 == gameModeBtl
                    || (7 == gameModeBtl && GameEngine.activeStats[13] != 0));

        return gameModeCrash < 0 || GameEngine.gameMode == gameModeCrash
                || (7 == gameModeCrash && GameEngine.activeStats[13] > 0);
    }

    static boolean checkCondition(int[] condition) {

        switch (condition[0]) {
            case 3:
                // Kind 3 is met when any of eventValues 8 to 13 equals condition[1], or at once
                // when there are no event values.
                for (int idx = 8; idx <= 13; ++idx)
                    if (GameEngine.eventValues == null || GameEngine.eventValues[idx] == condition[1])
                        return true;

                return false;
            case 4:
                return isAllowed(condition[10], condition[11]);
            // Kinds 4 to 7, 203 and 208 pass their own column pairs to isAllowed; kind 6 also
            // needs the last game mode to be none of 2, 3, 4 and 7. Kind 8 compares
            // activeStats[2], and kinds not listed pass.
            case 5:
                return isAllowed(condition[8], condition[9]);
            case 6: {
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
        return true;
    }

    static Car makeCarAt(int idx) {
        int num;

        // In play mode 1 the start point comes from the slot table row found by findSegmentIndex;
        // otherwise from activeStats column idx + 4.
        if (GameEngine.playMode == 1)
            num = Car.mapId(
                    getSlotTableValue(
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
        // spawnDir is the start point's spawn percent; 100 means no sideways shift.
        int spawnDir = GameEngine.getSpawnPercent(0, startPointId, 10);

        int carNum = Car.angleToSector(d);

        // the sideways shift is scaled by the direction sector of the start angle
        int SIDE_MAX = 100;
        // The sideways shift is scaled by the direction sector of the start angle: sectors 3, 13,
        // 19 and 29 use 75 percent, 8 and 24 use 45, and all others 100.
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
        int sideOffset = spawnDir - 100;

        // spawnDir 150 gives sideOffset 50, then 50 * 50 / 100 = 25 and 25 * 75 / 100 = 18 for a
        // 75 percent sector. The car starts at the point minus that shift turned by the start
        // angle.
        int xOffset_cm = (50) * sideOffset / 100 * SIDE_MAX / 100;
        int yOffset_cm = (50) * sideOffset / 100 * SIDE_MAX / 100;

        Car car = CarFactory.create(
                x - scaleByAngle(xOffset_cm, d)
                , y - scaleByInverseAngle(yOffset_cm, d)
                , startPointId, isAIPlayer, idx);
        // The car starts in state 2 facing the start angle, with zero speed and turnLimit from
        // start point column 5.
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
        // Modes 12, 13 and 17, and a lap limit of 0, never reach a limit; otherwise the limit is
        // reached once the lap count equals or passes it.
        if (GameEngine.gameMode == 12
                || GameEngine.gameMode == 13
                || GameEngine.gameMode == 17)
            return false;

        if (GameEngine.getLapLimit() == 0)
            return false;

        else if (_lap >= GameEngine.getLapLimit()) {
            return true; // Player has reached lap limit
        }

        return false; // Player haven't reached lap limit yet
    }

    static boolean checkPhaseEnd() {
        // Mode 1 ends with a top-three place, 5 when remaining reaches 0, 10 with first place, 11
        // and 16 within the slowest time goal, 12 once the target score is reached, 13 while race
        // time is below timeLimit, and 17 when points / 100000 reach the first point goal. Other
        // modes need a finished race and a top-three place.
        boolean phaseEnd = false;

        switch (GameEngine.gameMode) {
            case 1:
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
                phaseEnd = GameEngine.raceTime <= GameEngine.timeGoals[2];
                break;
            case 12: {
                boolean allDead = GameEngine.targetScore - GameEngine.playerCar.getScore() <= 0;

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
        // autoWin and autoLose both force the phase to end.
        if (GameEngine.autoWin
                || GameEngine.autoLose)
            phaseEnd = true;

        return phaseEnd;
    }

    private static void applyCarPositions() {
        // Caches the sprite of each racer's car. Slots 0 to 4 use the segment table in play mode 1
        // or activeStats column slot + 4; slot 5, or a slot with no racer, uses the player's car.
        // The loop ends after the player's car is cached.
        int PLAYER_SLOT = GameEngine.playerCarId;
        for (int carSlotIdx = 0; carSlotIdx <= 5; carSlotIdx++) {
            int carIdx;
            if (carSlotIdx < 5
                    && (GameEngine.playMode == 1 && carSlotIdx < GameEngine.getRacerCount(GameEngine.currentCarSlot)
                    || GameEngine.activeStats[carSlotIdx + 4] > -1)) {
                if (GameEngine.playMode == 1)
                    carIdx = Car.mapId(
                            getSlotTableValue(
                                    findSegmentIndex(PLAYER_SLOT), carSlotIdx));
                else
                    carIdx = GameEngine.activeStats[carSlotIdx + 4];
            } else {
                carIdx = PLAYER_SLOT;
            }

            if (carIdx >= 0)
                GameEngine.cacheSprite(GameEngine.getSpriteFrame(GameEngine.getCarSprite(0, carIdx), 2), 65535);

            // the player's car is handled last
            if (carIdx == PLAYER_SLOT)
                break;
        }
    }

    static int computeTier() {
        // Tier 0 to 3 by mode: places for mode 10, time goals for 11 and 16, score then time for
        // 12, distance then time for 13, point goals for 17, and for other modes 3 minus the place
        // of a finished race, floored at 0. autoWin gives 3 and autoLose 0.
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
                    tier = 3 - findCarIndex(GameEngine.playerCar);

                    if (tier < 0)
                        tier = 0;
                }
        }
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
        return -1;
    }

    private static void setMainGoal(int value) {
        // Every goal setter stores its value through encodeValue; setMainGoal always writes slot
        // 0, so the last of its calls wins.
        GameEngine.mainGoal[0] = GameEngine.encodeValue(value);
    }
    private static void setScoreTimeGoal(int placeIdx /*0-2*/, int value) {
        GameEngine.scoreTimeGoals[placeIdx] = GameEngine.encodeValue(value);
    }
    private static void setTimeGoal(int timeIdx /*0-2*/, int value) {
        GameEngine.timeGoals[timeIdx] = GameEngine.encodeValue(value);
    }
    private static void setDistanceTimeGoal(int speedIdx /*0-2*/, int value) {
        GameEngine.distanceTimeGoals[speedIdx] = GameEngine.encodeValue(value);
    }
    private static void setProgressGoal(int progressIdx, int value) {
        GameEngine.progressGoals[progressIdx] = GameEngine.encodeValue(value);
    }
    private static void setExtraTimeGoal(int timeIdx /*0-2*/, int value) {
        GameEngine.extraTimeGoals[timeIdx] = GameEngine.encodeValue(value);
    }
    private static void setPointGoal(int progressIdx, int value) {
        GameEngine.pointGoals[progressIdx] = GameEngine.encodeValue(value);
    }
    private static void setPendingValue(int value) {
        // Also marks that a pending value is present.
        GameEngine.pendingValue = GameEngine.encodeValue(value);
        GameEngine.hasPendingValue = true;
    }

    private static int findSegmentIndex(int row) {
        // Weighted sum of the four stat totals (base plus bought) of the selected upgrade row,
        // weighted 10, 10, 120 and 8: totals 5, 5, 1 and 10 give 50 + 50 + 120 + 80 = 300.
        int n = (getTableValue(GameEngine.upgradeTable[GameEngine.selectedUpgrade][0], 1) + GameEngine.upgradeTable[GameEngine.selectedUpgrade][5]) * 10
                + (getTableValue(GameEngine.upgradeTable[GameEngine.selectedUpgrade][0], 2) + GameEngine.upgradeTable[GameEngine.selectedUpgrade][7]) * 10
                + (getTableValue(GameEngine.upgradeTable[GameEngine.selectedUpgrade][0], 4) + GameEngine.upgradeTable[GameEngine.selectedUpgrade][9]) * 120
                + ((getTableValue(GameEngine.upgradeTable[GameEngine.selectedUpgrade][0], 3) + GameEngine.upgradeTable[GameEngine.selectedUpgrade][11]) << 3);

        // first threshold above the weighted sum, or the last one
        int selectedIdx = -1;
        // Returns the first threshold index whose value exceeds the sum, or the last index when
        // none does; an empty threshold table gives -1.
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

        // A stored value of 0 or less is always replaced, so the first result fills an empty slot
        // in every mode.
        int states[] = GameEngine.bestValues[idx];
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
                // Stars s are stored as s + 2, that is 3 to 5, which getLevelFromByte turns back
                // into 1 to 3. A better earlier result is kept, and a full result in career mode
                // calls prepareRound for the current level unless it is already in state 3.
                GameEngine.levelResults[id] = (byte) (selectedId + 3 - 1);

                int termlDetVal = GameEngine.levelInfo[GameEngine.currentLevel][1];
                if (GameEngine.getProgress() >= termlDetVal
                        && GameEngine.levelStates[GameEngine.currentLevel] == 1) {
                    GameEngine.levelStates[GameEngine.currentLevel] = GameEngine.encodeValue(5);
                }

                if (GameEngine.careerMode && selectedId == 3 && GameEngine.levelStates[GameEngine.currentLevel] != 3)
                    prepareRound(GameEngine.currentLevel);

                // Each upgrade row with id 9 that is still locked unlocks once progress reaches
                // the goal and level state 4 is 3, and notifyUnlock reports it.
                for (int i = 0; i < GameEngine.upgradeTable.length; ++i) {
                    int k = GameEngine.upgradeTable[i][0];
                    if (k == 9) {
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

    static int getCarStat(int carId, int statIndex) {
        // statIndex 1 and up reads column 14 + statIndex; 0 or less gives 0.
        if (statIndex <= 0)
            return 0;
        return GameEngine.carStats[carId][15 + statIndex - 1];
    }

    static int getLevelFromByte(int id) {
        // Stored values 3 to 5 become 1 to 3 stars; anything else reads as 0.
        int ach = GameEngine.levelResults[id];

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

        // Rows whose mapped id is 0 or less are dropped; if none remain, the tables are left as
        // they were.
        for (int j = 0; j < data.length; ++j) {
            data[j][0] = Car.mapId(data[j][0]);
            if (data[j][0] <= 0) {
                data[j] = null;
                --count;
                continue;
            }
        }

        if (count < 1)
            return;

        // Each default row gets the width of its own input row.
        GameEngine.upgradeTable = new int[count][];
        GameEngine.upgradeDefaults = new int[count][];

        int k = 0;
        // The kept rows are encoded in place and copied cell by cell into upgradeDefaults, so
        // later price changes in upgradeTable leave the defaults intact.
        for (int i = 0; i < data.length; ++i)
            if (data[i] != null) {
                GameEngine.upgradeDefaults[k] = new int[data[i].length];
                GameEngine.upgradeTable[k++] = data[i];
            }

        for (int i = 0; i < GameEngine.upgradeTable.length; ++i) {
            for (int j = 0; j < GameEngine.upgradeTable[i].length; ++j) {
                GameEngine.upgradeTable[i][j] = GameEngine.encodeValue(GameEngine.upgradeTable[i][j]);

                GameEngine.upgradeDefaults[i][j] = GameEngine.upgradeTable[i][j];
            }
        }
    }

    static int findSlotIndex(int asset) {
        // Returns the first row whose id column matches asset, or -1.
        for (int i = 0; i < GameEngine.upgradeTable.length; ++i) {
            if (GameEngine.upgradeTable[i][0] == asset) {
                return i;
            }
        }
        return -1; // Not found
    }

}
