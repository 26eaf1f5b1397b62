public final class DialogueScenes extends GameEngine {

    static void copyPair(int[] pair, int hash, int seed) {
        int[] result = GameEngine.lookupPair(hash, seed, true);
        pair[0] = result[0];
        pair[1] = result[1];
    }

    static void drawStatus() {
        String label = GameEngine.getText(3236);
        GameEngine.textArgs[0] = FileUtil.formatNumber(Car.getStageIndex() + 1, GameEngine.numberFormat);
        String text1 = GameEngine.replaceToken(label, GameEngine.textArgs, '%');
        GameEngine.textArgs[0] = FileUtil.formatNumber(GameEngine.stageCount, GameEngine.numberFormat);
        GameEngine.setPanelText(2, 3, GameEngine.replaceToken(text1, GameEngine.textArgs, '#'));

        int current;
        if (GameEngine.getTotalLaps() > 0) {
            GameEngine.textBuilder.setLength(0);
            current = GameEngine.playerCar.getLapIndex() + 1;
            // The lap index can pass the total after the final lap, so the display is held at the
            // last lap.
            if (current > GameEngine.getTotalLaps()) {
                current = GameEngine.getTotalLaps();
            }

            String format = "#/%";
            GameEngine.textArgs[0] = FileUtil.formatNumber(current, GameEngine.numberFormat);
            String text2 = GameEngine.replaceToken(format, GameEngine.textArgs, '#');
            GameEngine.textArgs[0] = FileUtil.formatNumber(GameEngine.getTotalLaps(), GameEngine.numberFormat);
            String text3 = GameEngine.replaceToken(text2, GameEngine.textArgs, '%');
            GameEngine.setPanelText(2, 2, GameEngine.textBuilder.append(GameEngine.getText(3096)).append(GameEngine.labelSeparator).append(text3).toString());
        } else {
            GameEngine.textBuilder.setLength(0);
            GameEngine.setPanelText(2, 2, GameEngine.textBuilder.append(GameEngine.getText(3096)).append(GameEngine.labelSeparator).append(GameEngine.playerCar.getLapIndex() + 1).toString());
        }

        switch (GameEngine.gameMode) {
            case 12:
                current = 100;
                // Only reached while progress is below the target, so the division cannot go above
                // 100.
                if (GameEngine.playerCar.getProgress() < GameEngine.progressTarget) {
                    current = GameEngine.playerCar.getProgress() * 100 / GameEngine.progressTarget;
                }

                // The bar shows the part still to go, so it drains as progress rises.
                GameEngine.setBarValue(2, 9, 100 - current);
                current = GameEngine.progressTarget - GameEngine.playerCar.getProgress();
                // Progress past the target would otherwise show a negative remainder.
                if (current < 0) {
                    current = 0;
                }

                GameEngine.setItemText(2, 10, FileUtil.formatNumber(current, GameEngine.numberFormat));
                break;
            case 13:
                current = 100;
                // The division is reached only while the count is below the target, which keeps
                // the percentage at or below 99 here and never divides by zero when the target is
                // 0.
                if (GameEngine.playerCar.collectedCount < GameEngine.collectTarget) {
                    current = GameEngine.playerCar.collectedCount * 100 / GameEngine.collectTarget;
                }

                // A nearly finished target never shows 97 to 99, so the bar only reaches the top
                // frame at exactly 100 percent.
                if (current > 96 && current < 100) {
                    current = 96;
                }

                GameEngine.setBarValue(2, 5, current);
                break;
            case 17:
                GameEngine.textBuilder.setLength(0);
                String format = GameEngine.getText(366);
                // The score is shown in units of 100000, truncated.
                GameEngine.textArgs[0] = FileUtil.formatNumber(GameEngine.scoreValue / 100000, GameEngine.numberFormat);
                GameEngine.setPanelText(2, 2, GameEngine.replaceToken(format, GameEngine.textArgs, '%'));
                break;
        }

        if (GameEngine.playerCar.onCourse) {
            GameEngine.setElementVisible(1, 6, false);
            // The warning flag makes the off-course alert play once per excursion and lets music
            // resume only once on return.
            if (GameEngine.warningShown) {
                GameEngine.warningShown = false;
                if (GameEngine.isSoundEnabled() && GameEngine.musicEnabled && GameEngine.getVolume() > 2) {
                    GameEngine.resumeMusic();
                }
            }
        } else {
            GameEngine.setElementVisible(1, 6, true);
            // The alert is not started while another alert is still current.
            if (!GameEngine.warningShown && GameEngine.currentAlert == -1) {
                GameEngine.warningShown = true;
                GameEngine.playAlert(29);
            }
        }

        if (GameEngine.gameMode != 14) {
            GameEngine.setEnabled(1, 7, true);
            if (GameEngine.playerCar.isNitroActive()) {
                // The remaining fraction is taken as a whole percent before scaling by the charge,
                // so 300 of 1000 remaining with a charge of 20 gives 30 * 20 / 100 = 6; reordering
                // the operations changes the rounding.
                current = GameEngine.playerCar.nitroRemaining * 100 / GameEngine.playerCar.nitroDuration * GameEngine.playerCar.nitroCharge / 100;
                // The gauge has 12 frames, 0 to 11, so larger values are clamped.
                if (current > 11) {
                    current = 11;
                }

                GameEngine.setElementProperty(1, 7, 7, current);
                GameEngine.setElementProperty(1, 7, 9, current);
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

        if (GameEngine.gameMode == 17) {
            // This mode counts down, so the remaining time is shown instead of the elapsed time.
            drawTime(GameEngine.countdownTime);
        } else {
            drawTime(GameEngine.elapsedTime);
        }

    }

    // Shows a time in milliseconds as minutes, seconds and hundredths.
    private static void drawTime(int timeMillis) {
        GameEngine.timeBuilder.setLength(0);
        // Hundredths come from the millisecond remainder, so 83456 ms gives 45 hundredths, 23
        // seconds and 1 minute, shown as 01, 23 and 45.
        long hundredths = (long)(timeMillis % 1000 / 10);
        long totalSeconds = (long)(timeMillis / 1000);
        long seconds = totalSeconds % 60L;
        totalSeconds /= 60L;
        int minutes;
        // Minutes wrap at 60, so an hour or more shows only the minutes within the hour.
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
        // This append is discarded by the reset on the next line.
        GameEngine.timeBuilder.append(GameEngine.timeSeparator);
        GameEngine.timeBuilder.setLength(0);
        if (hundredths < 10L) {
            GameEngine.timeBuilder.append(0).append(hundredths);
        } else {
            GameEngine.timeBuilder.append(hundredths);
        }

        GameEngine.setItemText(1, 25, GameEngine.timeBuilder.toString());
    }

    static void checkTimeLimit() {
        // The displayed frame advances with the countdown step, starting at frame 22.
        GameEngine.setElementProperty(0, 1, 7, 22 + GameEngine.countdownStep);
        // Once the step reaches the length the countdown stops; otherwise the next step is delayed
        // by 300.
        if (GameEngine.countdownStep >= GameEngine.countdownLength) {
            GameEngine.countdownActive = false;
        } else {
            GameEngine.countdownActive = true;
            GameEngine.countdownDelay = 300;
        }
    }

    public static void handleEvent(int eventId, int param) {
        if (eventId == 0) {
            GameEngine.menuCursor = 0;
            GameEngine.resetInput();
            clearSlots2();
            // Event 0 builds the car list: scroller, one rendered row per car, lock markers, then
            // sounds for the chosen car.
            startMoveByX(1, 4, 6, 350, 0, 250);
            if (GameEngine.carScroller == null) {
                GameEngine.carScroller = new CarModel();
            }
            
            int count = GameEngine.carTable.length;
            GameEngine.carScroller.setItemCount(count);
            GameEngine.attachScroller(4, 8, GameEngine.carScroller);
            // Both bounds are set to the last row, so an empty car table gives -1 here.
            GameEngine.carScroller.setMaxIndex(count - 1);
            GameEngine.carScroller.setLastIndex(count - 1);
            GameEngine.carScroller.resetScroll();
            
            count = GameEngine.carTable.length;
            int rowHeight = GameEngine.getRowHeight(7);
            int offset = 0;
            int delta = GameEngine.carScroller.getItemSpacing();
            GameEngine.clearLayer(8);
            GameEngine.clearLayer(7);
            GameEngine.setLayerHeight(8, rowHeight * count);
            
            // Each row is drawn from the same template in layer 7; from the second row on, two
            // template elements are shifted by the item spacing before the row is copied, so the
            // shift accumulates over the rows.
            for (int i = 0; i < count; i++) {
                GameEngine.setElementProperty(7, 1, 6, GameEngine.getSpriteValue(0, GameEngine.carTable[i][0], 2));
                GameEngine.setElementProperty(7, 1, 8, GameEngine.getSpriteValue(0, GameEngine.carTable[i][0], 4) + 4);
                if (i > 0) {
                    GameEngine.setElementProperty(7, 1, 2, GameEngine.layoutData[7][1][2] + delta);
                    GameEngine.setElementProperty(7, 2, 2, GameEngine.layoutData[7][2][2] + delta);
                }
                GameEngine.copyLayoutRows(7, 8, 0, offset, rowHeight);
                offset += rowHeight;
            }
            
            count = GameEngine.carTable.length;
            rowHeight = GameEngine.getRowHeight(7);
            
            for (int i = 0; i < count; i++) {
                // Cars whose value at column 0 is 0 get the marker at element 2 of their row,
                // matching the cars that cannot be started below.
                if (getTableValue(GameEngine.carTable[i][0], 0) == 0) {
                    GameEngine.setElementProperty(8, 2 + rowHeight * i, 11, 1);
                }
            }
            
            // A pending id of -1 means no car came in from elsewhere, so the list opens on the
            // selected car.
            if (GameEngine.pendingCarId == -1) {
                selectLevel(GameEngine.selectedCarId);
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
                    // In this game type all ten clips from entries 7 to 16 are loaded into slots 0
                    // to 9, one per car.
                    for (int i = 7; i < 17; i++) {
                        loadSoundClip(i, i - 7);
                    }
                } else {
                    // Otherwise only the pending car's clip is loaded, at its entry minus 7, the
                    // same slot mapping as the loop above.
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
                // The pending id is consumed so the next opening falls back to the selected car.
                GameEngine.pendingCarId = -1;
            }
            
            GameEngine.setElementProperty(4, 11, 11, 0);
            GameEngine.setElementProperty(4, 12, 11, 0);
            if (GameEngine.gameType == 0) {
                GameEngine.setElementProperty(4, 87, 11, 0);
                GameEngine.setElementProperty(4, 88, 11, 0);
                // Navigation stays locked until event 1 arrives.
                GameEngine.navigationLocked = true;
            }
            restoreSceneIfActive(1);
        }

        if (eventId == 2) {
            if (!GameEngine.navigationLocked) {
                GameEngine.carScroller.update();
                GameEngine.getElementBounds(new int[4], 4, 86);
                if (!hasTarget() && GameEngine.scrolling) {
                    // Eases the list halfway towards the selected car each frame.
                    int distance = -(GameEngine.carScroller.getItemOffset(GameEngine.carIndex) - GameEngine.carScroller.scrollPosition);
                    // The step is half the remaining gap, truncated toward zero, so a gap of 9
                    // moves 4 and the next frame starts from the new position.
                    int step = (distance - GameEngine.carScroller.scrollPosition) / 2;
                    // Stopping inside a window of 4 either way ends the easing; halving alone
                    // could leave a one-pixel gap that never closes because integer division
                    // yields a step of 0.
                    if (distance - GameEngine.carScroller.scrollPosition >= -4 && distance - GameEngine.carScroller.scrollPosition <= 4) {
                        GameEngine.scrolling = false;
                        // A zero scroll is still issued so the scroller registers that movement
                        // has ended.
                        GameEngine.carScroller.scrollBy(0, 0);
                    } else {
                        GameEngine.carScroller.scrollBy(step, 0);
                    }
                }
            }

            // Event 2 runs each frame: scroll easing, then redrawing the row and upgrade panels.
            GameEngine.fillLayer(8, FileUtil.backgroundColor);
            updateItemRow(GameEngine.carCursor);
            drawUpgradeOne(GameEngine.carCursor);
            drawUpgradeTwo(GameEngine.carCursor);
            drawUpgradeThree(GameEngine.carCursor);
            updateInfoText();
            if (!GameEngine.navigationLocked) {
                // The arrows are shown only where a further car exists in that direction.
                GameEngine.setElementProperty(4, 87, 11, GameEngine.carCursor > 0 ? 1 : 0);
                GameEngine.setElementProperty(4, 88, 11, GameEngine.carCursor < GameEngine.carTable.length - 1 ? 1 : 0);
            }
        }

        if (eventId == 3) {
            GameEngine.openScreen(GameEngine.returnScreen);
        }

        if (eventId == 5) {
            int selected = GameEngine.carCursor;
            int levelId = GameEngine.carTable[selected][0];
            // The layer is activated only on the first claim while some character is not idle.
            if (claimFirstFlag() && !allCharactersIdle()) {
                GameEngine.setLayerActive(1, true);
            }

            int index;
            int value;
            int baseIndex;
            int index2;
            int value2;
            switch (param) {
                case 38:
                    selected = GameEngine.carCursor;
                    levelId = GameEngine.carTable[selected][0];
                    // Each upgrade step uses a block of 5 columns, so the column is a base plus 5
                    // times the current level; a level of 2 reads column 28 here.
                    baseIndex = 18 + getTableValue(GameEngine.carTable[selected][0], 8) * 5;
                    // A zero in the step's column selects the first counter as currency and may
                    // start a timed upgrade; otherwise the second counter is spent and the upgrade
                    // applies at once.
                    if (GameEngine.carTable[selected][baseIndex] == 0) {
                        GameEngine.purchaseSlot = 1;
                        index2 = 17 + getTableValue(GameEngine.carTable[selected][0], 8) * 5;
                        value2 = GameEngine.carTable[selected][index2];
                        if (spendCounter(0, value2)) {
                            GameEngine.playSfx(33);
                            index = 20 + getTableValue(GameEngine.carTable[selected][0], 8) * 5;
                            int delay;
                            // A positive duration in seconds is stored in milliseconds as a
                            // running timer instead of applying the upgrade immediately.
                            if ((delay = GameEngine.carTable[selected][index] * 1000) > 0) {
                                setTableValue(levelId, 12, delay);
                            } else {
                                // The row index is looked up again by id instead of reusing the
                                // selected row; both point to the same row while ids are unique.
                                value = indexOfLevel(levelId);
                                value2 = indexOfLevel(levelId);
                                index = 19 + getTableValue(GameEngine.carTable[value2][0], 8) * 5;
                                addTableValue(levelId, 1, GameEngine.carTable[value][index]);
                                // The level is raised only after the stat gain, because the gain's
                                // column is derived from the level before the raise.
                                addTableValue(levelId, 8, 1);
                                refreshLevelView(GameEngine.carCursor);
                                GameEngine.setEnabled(4, 38, false);
                                saveTrackData();
                            }
                        }
                    } else {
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

                    restoreSceneIfActive(8);
                    break;
                case 39:
                    // This button only unlocks buying the first upgrade if its requirements are
                    // met, and disables the buy buttons of the other slots that are not already
                    // active.
                    index2 = getTableValue(levelId, 8);
                    if (meetsRequirements(0, index2)) {
                        GameEngine.playSfx(24);
                        GameEngine.setEnabled(4, 38, true);
                        GameEngine.setHighlighted(4, 38, true);
                        GameEngine.setEnabled(4, 39, false);
                        // The buy button of another slot is switched back to its unlock button
                        // only when it is not already enabled.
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
                    // The second upgrade uses level column 9, timer column 13 and a column block
                    // starting at 42.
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
                    // The third upgrade uses level column 11, timer column 15 and a column block
                    // starting at 67.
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
                    // The fourth upgrade uses level column 10, timer column 14 and a column block
                    // starting at 92.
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
                    selected = GameEngine.carCursor;
                    GameEngine.selectedCarId = GameEngine.carTable[selected][0];
                    selected = GameEngine.carCursor;
                    // A car can only be raced when its column 0 value is 1; otherwise a message is
                    // shown and the previous car is restored if a selection was pending.
                    if (getTableValue(GameEngine.carTable[selected][0], 0) == 1) {
                        // The track may require one car; -1 in its column means any car is
                        // allowed.
                        if (Car.resolveCarId(GameEngine.trackTable[GameEngine.trackIndex][14]) == GameEngine.selectedCarId || GameEngine.trackTable[GameEngine.trackIndex][14] == -1) {
                            GameEngine.prepareRace();
                            restoreSceneIfActive(2);
                            if (GameEngine.careerMode) {
                                amount = GameEngine.getPlayerRank();
                                position = GameEngine.eventIndex;
                                // In career mode the event is entered only if the player rank
                                // meets the event's requirement and the event is not in state 3.
                                if (amount >= GameEngine.eventRequirements[position][1]) {
                                    position = GameEngine.eventIndex;
                                    if (GameEngine.eventStates[position] != 3) {
                                        GameEngine.setLayerActive(15, false);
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
                        // Car 9 gets its own message; others show a template filled from column 4
                        // of their row.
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

                    refreshLevelView(GameEngine.carCursor);
                    break;
                case 87:
                    // The index moves only within the list; at either end it stays put and the
                    // panels are not reset.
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

        if (eventId == 13) {
            if (GameEngine.gameType != 1) {
                for (int slot = 0; slot < GameEngine.getSlotCount(); ++slot) {
                    // Only the two slots belonging to the current car, at 3 times its index and
                    // the next one, stay visible.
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

        if (eventId == 1) {
            GameEngine.navigationLocked = false;
        }

    }

    private static void selectLevel(int levelId) {
        int index = -1;

        // The loop does not stop at the first match, so with duplicate ids the last row wins.
        for(int i = 0; i < GameEngine.carTable.length; ++i) {
            if (GameEngine.carTable[i][0] == levelId) {
                index = i;
            }
        }

        // An unknown id falls back to the first row without moving the scroll position.
        if (index != -1) {
            GameEngine.carScroller.scrollPosition = -GameEngine.carScroller.getItemOffset(index);
        } else {
            index = 0;
        }

        GameEngine.carIndex = index;
        refreshLevelView(index);
    }

    private static int indexOfLevel(int levelId) {
        for(int i = 0; i < GameEngine.carTable.length; ++i) {
            if (GameEngine.carTable[i][0] == levelId) {
                return i;
            }
        }

        // Returns -1 when no row has the id; callers use the result as an index without checking
        // it.
        return -1;
    }

    private static void updateItemRow(int selectedIndex) {
        int levelId = GameEngine.carTable[selectedIndex][0];
        int carLevel = getTableValue(levelId, 8);
        GameEngine.resetElement(4, 41);
        GameEngine.resetElement(4, 40);
        GameEngine.resetElement(4, 42);
        updateSlotLabels(0);
        int slotColumn;
        // While the car is below its maximum level the first upgrade can be bought or is running;
        // at the maximum the button shows a fixed label.
        if (carLevel < GameEngine.getMaxLevel(selectedIndex, 0)) {
            GameEngine.setSlotLocked(38, false);
            int bonusValue;
            // A positive timer value means an upgrade is in progress, so the remaining time is
            // shown instead of a price.
            if ((bonusValue = getTableValue(levelId, 12)) > 0) {
                GameEngine.setElementProperty(4, 38, 19, -1);
                GameEngine.setElementLabel(4, 38, GameEngine.formatTime(bonusValue, false));
                GameEngine.setEnabled(4, 38, true);
                GameEngine.setEnabled(4, 39, false);
            } else {
                GameEngine.setElementVisible(4, 58, !meetsRequirements(0, carLevel));
                refreshSlotGroup1(true);
                slotColumn = 18 + getTableValue(GameEngine.carTable[selectedIndex][0], 8) * 5;
                int slotValue = GameEngine.carTable[selectedIndex][slotColumn];
                int costColumn = 17 + getTableValue(GameEngine.carTable[selectedIndex][0], 8) * 5;
                int upgradeCost = GameEngine.carTable[selectedIndex][costColumn];
                costColumn = 17 + getTableValue(GameEngine.carTable[selectedIndex][0], 8) * 5;
                int maxCost = GameEngine.baseCarTable[selectedIndex][costColumn];
                GameEngine.setElementLabel(4, 38, FileUtil.formatNumber(upgradeCost, GameEngine.numberFormat));
                GameEngine.setElementProperty(4, 38, 19, 39);
                if (slotValue == 0) {
                    GameEngine.setElementProperty(4, 38, 20, 2);
                } else {
                    GameEngine.setElementProperty(4, 38, 20, 1);
                }

                // A cost below the base price shows the discount and the crossed-out base price.
                if (upgradeCost < maxCost) {
                    GameEngine.setEnabled(4, 41, true);
                    GameEngine.setStrikethrough(4, 40, true);
                    GameEngine.setElementVisible(4, 42, true);
                    // The discount is a negative whole percent: a cost of 750 against a base of
                    // 1000 shows -25.
                    int discount = -(100 - upgradeCost * 100 / maxCost);
                    GameEngine.setElementLabel(4, 41, formatLabel(discount));
                    GameEngine.setItemText(4, 40, FileUtil.formatNumber(maxCost, GameEngine.numberFormat));
                    GameEngine.setElementProperty(4, 38, 17, 10);
                }
            }
        } else {
            GameEngine.setEnabled(4, 38, true);
            GameEngine.setEnabled(4, 39, false);
            GameEngine.setSlotLocked(38, true);
            GameEngine.setElementLabel(4, 38, GameEngine.getText(5121));
            GameEngine.setElementVisible(4, 58, false);
            GameEngine.setElementProperty(4, 38, 19, -1);
        }

    }

}
