/**
 * Drives a set of screens and overlays whose handlers take a mode number and do different work per
 * mode (setup, per-frame update, drawing, entry presses, and sliding or scaling a panel in and
 * out), all through shared static GameState fields. A second part runs the tutorial event engine:
 * loadEvents turns a flat row table into eventSteps, advanceEvent walks the current event's steps,
 * and checkTrigger, the dialogue close paths and the race intro close paths call back into
 * advanceEvent to move on. Panels that slide keep a per-menu state in menuStates (0 resting, 1
 * sliding in, 2 sliding out) and an x and y pair in menuOffsets, so the mode 6 or 7 setup has to
 * run before the mode 2 update that moves them. The garage, upgrade and repair screens read and
 * write slotStates and spawnFlags, and pass the chosen slot and item between screens through
 * selectedSlot, selectedItem and scrollTarget.
 */
public final class Validator extends GameState {

   /**
    * Runs popup menu 25. Mode 6 places it off screen by popupInDirection and sets state 1, mode 7
    * picks the exit by popupOutDirection and sets state 2, mode 0 clears input and the hold timer,
    * and mode 2 advances whichever state is current and then updates menu 29. With speed 500 and
    * duration 600 each frame moves 500 * frameTime / 600 pixels, so a 60 ms frame gives a step of
    * 50: the 800 pixel slide takes 16 frames and the 200 pixel vertical one takes 4.
    */
   public static void updateSlidePanel(int mode) {
      if(mode == 6) {
         GameState.playSound(21);
         // Direction 1 starts at x offset -800 and direction 2 at +800, both moving back to 0;
         // direction 3 starts at a y offset of +200. Every opening plays sound 21, whatever the
         // direction.
         if(GameState.popupInDirection == 1) {
            GameState.menuStates[25] = 1;
            GameState.popupSlideDistance = 800;
            GameState.popupSlideSpeed = 500;
            GameState.popupSlideDuration = 600;
            GameState.menuOffsets[25][0] = -GameState.popupSlideDistance;
         } else if(GameState.popupInDirection == 2) {
            GameState.menuStates[25] = 1;
            GameState.popupSlideDistance = 800;
            GameState.popupSlideSpeed = 500;
            GameState.popupSlideDuration = 600;
            GameState.menuOffsets[25][0] = GameState.popupSlideDistance;
         } else if(GameState.popupInDirection == 3) {
            GameState.menuStates[25] = 1;
            GameState.popupSlideDistance = 200;
            GameState.popupSlideSpeed = 500;
            GameState.popupSlideDuration = 600;
            GameState.menuOffsets[25][1] = GameState.popupSlideDistance;
         } else if(GameState.popupInDirection == 0) {
            // Direction 0 skips the slide: offsets are zeroed and state 0 starts the hold timer at
            // once.
            GameState.menuOffsets[25][0] = 0;
            GameState.menuOffsets[25][1] = 0;
            GameState.menuStates[25] = 0;
         }
      }

      if(mode == 7) {
         // Offsets are zeroed first so every exit slide starts from the resting position, even if
         // the popup was still part way through its entry slide.
         GameState.menuOffsets[25][0] = 0;
         GameState.menuOffsets[25][1] = 0;
         if(GameState.popupOutDirection == 1) {
            GameState.menuStates[25] = 2;
            GameState.popupSlideDistance = 800;
            GameState.popupSlideSpeed = 500;
            GameState.popupSlideDuration = 600;
         } else if(GameState.popupOutDirection == 2) {
            GameState.menuStates[25] = 2;
            GameState.popupSlideDistance = 800;
            GameState.popupSlideSpeed = 500;
            GameState.popupSlideDuration = 600;
         } else if(GameState.popupOutDirection == 3) {
            GameState.menuStates[25] = 2;
            GameState.popupSlideDistance = 200;
            GameState.popupSlideSpeed = 500;
            GameState.popupSlideDuration = 600;
         } else if(GameState.popupOutDirection == 0) {
            GameState.popupInDirection = 0;
            GameState.popupOutDirection = 0;
            GameState.setMenuOpen(25, false, false);
         }
      }

      if(mode == 0) {
         // Resets the hold timer that state 0 of the mode 2 update counts up.
         GameState.clearInput();
         GameState.popupTimer = 0;
      }

      if(mode == 2) {
         switch (GameState.menuStates[25]) {
            case 0:
               // State 0 holds the popup: frame times add up, and after 2000 ms setMenuOpen is
               // called with its last argument true, whereas the immediate close paths pass false.
               GameState.popupTimer += GameCanvas.frameTime;
               if(GameState.popupTimer >= 2000) {
                  GameState.setMenuOpen(25, false, true);
               }
               break;
            case 1:
               // Integer step per frame; a frame time of 1 ms gives 500 * 1 / 600 = 0, so the
               // panel only moves once frames reach 2 ms.
               int slideStep = GameState.popupSlideSpeed * GameCanvas.frameTime / GameState.popupSlideDuration;
               if(GameState.popupInDirection == 1) {
                  GameState.menuOffsets[25][0] += slideStep;
                  // The entry slide can overshoot by up to one step, so the offset is clamped back
                  // to 0 before the state drops to 0.
                  if(GameState.menuOffsets[25][0] >= 0) {
                     GameState.menuOffsets[25][0] = 0;
                     GameState.menuStates[25] = 0;
                  }
               } else if(GameState.popupInDirection == 2) {
                  GameState.menuOffsets[25][0] -= slideStep;
                  if(GameState.menuOffsets[25][0] <= 0) {
                     GameState.menuOffsets[25][0] = 0;
                     GameState.menuStates[25] = 0;
                  }
               } else if(GameState.popupInDirection == 3) {
                  GameState.menuOffsets[25][1] -= slideStep;
                  if(GameState.menuOffsets[25][1] <= 0) {
                     GameState.menuOffsets[25][1] = 0;
                     GameState.menuStates[25] = 0;
                  }
               }
               break;
            case 2:
               slideStep = GameState.popupSlideSpeed * GameCanvas.frameTime / GameState.popupSlideDuration;
               if(GameState.popupOutDirection == 1) {
                  GameState.menuOffsets[25][0] -= slideStep;
                  // Exit slides are not clamped; once the offset passes the slide distance the
                  // popup is closed and both directions are cleared.
                  if(GameState.menuOffsets[25][0] <= -GameState.popupSlideDistance) {
                     GameState.popupInDirection = 0;
                     GameState.popupOutDirection = 0;
                     GameState.setMenuOpen(25, false, false);
                  }
               } else if(GameState.popupOutDirection == 2) {
                  GameState.menuOffsets[25][0] += slideStep;
                  if(GameState.menuOffsets[25][0] >= GameState.popupSlideDistance) {
                     GameState.popupInDirection = 0;
                     GameState.popupOutDirection = 0;
                     GameState.setMenuOpen(25, false, false);
                  }
               } else if(GameState.popupOutDirection == 3) {
                  GameState.menuOffsets[25][1] += slideStep;
                  if(GameState.menuOffsets[25][1] >= GameState.popupSlideDistance) {
                     GameState.popupInDirection = 0;
                     GameState.popupOutDirection = 0;
                     GameState.setMenuOpen(25, false, false);
                  }
               }
         }

         // Menu 29 is updated on every mode 2 frame, whichever slide state is current.
         GameState.updateMenu(29, GameCanvas.frameTime);
      }

   }

   /**
    * Mode 0 resets the elapsed time and plays sound 22; mode 2 adds each frame time, keeps entry 1
    * of menu 35 active and entry 0 visible, and hides layer 1 once the time is strictly greater
    * than timerScreenDuration. With a duration of 3000 ms and 60 ms frames, 50 frames reach
    * exactly 3000, so the layer hides on the 51st frame, at 3060 ms.
    */
   public static void updateTimerScreen(int mode) {
      if(mode == 0) {
         GameState.timerScreenTime = 0;
         GameState.playSound(22);
      }

      if(mode == 2) {
         GameState.timerScreenTime += GameCanvas.frameTime;
         GameState.setElementActive(35, 1, true);
         GameState.setElementVisible(35, 0, true);
         if(GameState.timerScreenTime > GameState.timerScreenDuration) {
            GameState.showLayer(1, false);
         }
      }

   }

   /**
    * Debug menu 31: mode 0 labels the entries and mode 5 acts on the pressed entry id in data.
    * The ids follow the grid, so coin amounts sit at 3, 6 and 9 and rim amounts at 4, 7 and 10.
    */
   public static void handleDebugMenu(int mode, int data) {
      if(mode == 0) {
         GameState.clearInput();
         GameFlow.setMarked(GameFlow.indexOfTarget(GameState.currentMenu), true);
         GameState.setElementText(31, 1, "Instant Win");
         GameState.setElementText(31, 2, "Instant Lose");
         GameState.setElementText(31, 3, "Add 100 Coins");
         GameState.setElementText(31, 6, "Add 1000 Coins");
         GameState.setElementText(31, 9, "Add 10000 Coins");
         GameState.setElementText(31, 4, "Add 100 Rims");
         GameState.setElementText(31, 7, "Add 1000 Rims");
         GameState.setElementText(31, 10, "Add 10000 Rims");
         GameState.setElementText(31, 5, "Unlock next chapter");
         GameState.setElementText(31, 8, "Show FPS");
         // The collision label shows collisionMode + 1 and is written only in mode 0, so after
         // case 11 toggles the mode the text keeps its old number until the menu is set up again.
         GameState.setElementText(31, 11, "Toggle Collision " + (RacerCar.collisionMode + 1));
         GameState.setElementText(31, 12, "Unlock next achievement");
         GameState.setElementText(31, 13, "Progress 99");
         GameState.setElementText(31, 14, "Nitro Full");
         GameState.setElementText(31, 17, "Debug");
         GameState.setElementText(31, 15, "Unlock all");
         GameState.setElementText(31, 18, "Time warp: 1 min");
         GameState.setElementText(31, 19, "Time warp: 5 min");
         GameState.setElementText(31, 16, "Add 10 stars");
      }

      if(mode == 5) {
         // the back key acts like the exit entry
         if(ScreenLayout.tryTriggerOnce()) {
            data = 20;
         }

         switch (data) {
            case 1:
               // Cases 1 and 2 act only while state is 5; both take control from the player, give
               // it a finish time of 99999 and mark the race finished with no delay before
               // resumeRace. They differ in which force flag is set, and only case 1 stores
               // encodeStatus(0) as raceResult.
               if(GameState.state == 5) {
                  GameState.forceSuccess = true;
                  GameState.forceFailure = false;
                  GameState.playerCar.controllable = false;
                  GameState.playerCar.setFinishTime(99999);
                  GameState.raceActive = true;
                  GameState.raceFinished = true;
                  GameState.finishDelay = 0;
                  GameState.raceResult = GameState.encodeStatus(0);
                  GameState.resumeRace();
               }
               break;
            case 2:
               if(GameState.state == 5) {
                  GameState.forceSuccess = false;
                  GameState.forceFailure = true;
                  GameState.playerCar.controllable = false;
                  GameState.playerCar.setFinishTime(99999);
                  GameState.raceActive = true;
                  GameState.finishDelay = 0;
                  GameState.raceFinished = true;
                  GameState.resumeRace();
               }
               break;
            case 3:
               GameFlow.addResource(0, 100);
               break;
            case 4:
               GameFlow.addResource(1, 100);
               break;
            case 5:
               GameState.unlockNextChapter();
               break;
            case 6:
               GameFlow.addResource(0, 1000);
               break;
            case 7:
               GameFlow.addResource(1, 1000);
               break;
            case 8:
               GameState.showFps = !GameState.showFps;
               break;
            case 9:
               GameFlow.addResource(0, 10000);
               break;
            case 10:
               GameFlow.addResource(1, 10000);
               break;
            case 11:
               GameState.toggleCollision();
               break;
            default:
               break;
            case 13:
               setAllTiersMax();
               break;
            case 14:
               GameState.nitroFull = !GameState.nitroFull;
               break;
            case 15:
               unlockEverything();
               break;
            case 16:
               break;
            case 17:
               // The assignment inside the condition toggles debugMode and then tests the new
               // value, so FPS and debug info follow it: debug on forces both on and debug off
               // forces both off, overriding any earlier case 8 toggle of showFps.
               if((GameState.debugMode = !GameState.debugMode)) {
                  GameState.showFps = true;
                  GameState.showDebugInfo = true;
               } else {
                  GameState.showFps = false;
                  GameState.showDebugInfo = false;
               }
               break;
            // Case 20 is the only path in this handler that leaves the menu, by hiding layer 12
            // after sound 23.
            case 20:
               GameState.playSound(23);
               GameState.showLayer(12, false);
         }
      }

   }

   /**
    * Sets every slotRank entry to 5 whatever its current value; unlockEverything, by contrast,
    * raises only ranks that are 0.
    */
   private static void setAllTiersMax() {
      for(int i = 0; i < GameState.slotRank.length; ++i) {
         GameState.slotRank[i] = 5;
      }

   }

   /**
    * Sets allUnlocked and writes unlocked values into the rank, spawn, slot, car and level tables,
    * then calls both SaveManager saves after every table has been written, so the saves see every
    * change.
    */
   private static void unlockEverything() {
      GameState.allUnlocked = true;

      int i;
      for(i = 0; i < GameState.slotRank.length; ++i) {
         // Only ranks at 0 are raised to 5; ranks already set keep their value.
         if(GameState.slotRank[i] == 0) {
            GameState.slotRank[i] = 5;
         }
      }

      for(i = 0; i < GameState.spawnFlags.length; ++i) {
         GameState.spawnFlags[i] = GameState.encodeStatus(2);
      }

      for(i = 0; i < GameState.garageSlots.length; ++i) {
         GameState.slotStates[i] = GameState.encodeStatus(2);
      }

      // For each car index, the entry RaceTrack gives for column 0 has its table column 0 set to
      // 1.
      for(i = 0; i < GameState.carList.length; ++i) {
         GameFlow.setTableValue(RaceTrack.getTrackEntry(i, 0), 0, 1);
      }

      for(i = 0; i < GameState.levelStatus.length; ++i) {
         GameState.levelStatus[i] = GameState.encodeStatus(2);
      }

      SaveManager.saveSettings();
      SaveManager.saveArrays();
   }

   /**
    * Live tuning of the player car on menu 37. Each "-" and "+" pair moves one parameter by 5
    * through RacerCar.adjustParam, then buildTuningMenu relabels the menu and copies the values into
    * the car. The case numbers must match the entry ids laid out in buildTuningMenu.
    */
   public static void handleTuningMenu(int mode, int data) {
      // Setup builds the labels once; each tuning press in mode 5 rebuilds them so the numbers
      // shown follow the change.
      if(mode == 0) {
         GameState.clearInput();
         GameFlow.setMarked(GameFlow.indexOfTarget(GameState.currentMenu), true);
         buildTuningMenu();
      }

      if(mode == 5) {
         // the back key acts like the exit entry
         if(ScreenLayout.tryTriggerOnce()) {
            data = 5;
         }

         switch (data) {
            default:
               break;
            case 2:
               // Case 2 is the + of the Drift Input Time row (param 4) and case 4 its -, matching
               // the texts buildTuningMenu puts on entries 2 and 4. Pressing 2 asks adjustParam to
               // move param 4 by +5, and the rebuild then copies the result into driftInputTime.
               RacerCar.adjustParam(GameState.playerCar.params, 4, 5);
               buildTuningMenu();
               break;
            case 4:
               RacerCar.adjustParam(GameState.playerCar.params, 4, -5);
               buildTuningMenu();
               break;
            case 5:
               GameState.playSound(23);
               GameState.showLayer(13, false);
               break;
            case 6:
               RacerCar.adjustParam(GameState.playerCar.params, 5, -5);
               buildTuningMenu();
               break;
            case 8:
               RacerCar.adjustParam(GameState.playerCar.params, 5, 5);
               buildTuningMenu();
               break;
            case 10:
               RacerCar.adjustParam(GameState.playerCar.params, 7, -5);
               buildTuningMenu();
               break;
            case 12:
               RacerCar.adjustParam(GameState.playerCar.params, 7, 5);
               buildTuningMenu();
               break;
            case 14:
               RacerCar.adjustParam(GameState.playerCar.params, 11, -5);
               buildTuningMenu();
               break;
            case 15:
               RacerCar.adjustParam(GameState.playerCar.params, 21, -5);
               buildTuningMenu();
               break;
            case 18:
               RacerCar.adjustParam(GameState.playerCar.params, 11, 5);
               buildTuningMenu();
               break;
            case 19:
               RacerCar.adjustParam(GameState.playerCar.params, 21, 5);
               buildTuningMenu();
               break;
            case 22:
               RacerCar.adjustParam(GameState.playerCar.params, 16, -5);
               buildTuningMenu();
               break;
            case 23:
               RacerCar.adjustParam(GameState.playerCar.params, 22, -5);
               buildTuningMenu();
               break;
            case 26:
               RacerCar.adjustParam(GameState.playerCar.params, 16, 5);
               buildTuningMenu();
               break;
            case 27:
               RacerCar.adjustParam(GameState.playerCar.params, 22, 5);
               buildTuningMenu();
               break;
            case 30:
               RacerCar.adjustParam(GameState.playerCar.params, 17, -5);
               buildTuningMenu();
               break;
            case 31:
               RacerCar.adjustParam(GameState.playerCar.params, 23, -5);
               buildTuningMenu();
               break;
            case 34:
               RacerCar.adjustParam(GameState.playerCar.params, 17, 5);
               buildTuningMenu();
               break;
            case 35:
               RacerCar.adjustParam(GameState.playerCar.params, 23, 5);
               buildTuningMenu();
               break;
            case 38:
               RacerCar.adjustParam(GameState.playerCar.params, 18, -5);
               buildTuningMenu();
               break;
            case 39:
               RacerCar.adjustParam(GameState.playerCar.params, 24, -5);
               buildTuningMenu();
               break;
            case 40:
               // Speed Turn Red. Interval is a static on RacerCar rather than a params slot, so
               // its pair changes it directly in steps of 50, with no adjustParam call and no
               // bound in this code.
               RacerCar.speedTurnReductionInterval -= 50;
               buildTuningMenu();
               break;
            case 41:
               RacerCar.adjustParam(GameState.playerCar.params, 28, -5);
               buildTuningMenu();
               break;
            case 46:
               RacerCar.adjustParam(GameState.playerCar.params, 18, 5);
               buildTuningMenu();
               break;
            case 47:
               RacerCar.adjustParam(GameState.playerCar.params, 24, 5);
               buildTuningMenu();
               break;
            case 48:
               RacerCar.speedTurnReductionInterval += 50;
               buildTuningMenu();
               break;
            case 49:
               RacerCar.adjustParam(GameState.playerCar.params, 28, 5);
               buildTuningMenu();
               break;
            case 54:
               RacerCar.adjustParam(GameState.playerCar.params, 19, -5);
               buildTuningMenu();
               break;
            case 56:
               RacerCar.adjustParam(GameState.playerCar.params, 19, 5);
               buildTuningMenu();
               break;
            case 58:
               RacerCar.adjustParam(GameState.playerCar.params, 10, -5);
               buildTuningMenu();
               break;
            case 60:
               RacerCar.adjustParam(GameState.playerCar.params, 10, 5);
               buildTuningMenu();
               break;
            case 62:
               RacerCar.adjustParam(GameState.playerCar.params, 20, -5);
               buildTuningMenu();
               break;
            case 64:
               RacerCar.adjustParam(GameState.playerCar.params, 20, 5);
               buildTuningMenu();
         }
      }

   }

   /**
    * Writes each tuning row as four entries of menu 37 (a "-" text, the current value, a "+" text
    * and the name), then copies the tuned params into the player car's fields. The entry ids are
    * not in order: the rows for params 21 to 24 and 28 and the interval row sit interleaved with
    * the other rows' ids, so a new row needs ids no other row uses and a matching case in
    * handleTuningMenu.
    */
   private static void buildTuningMenu() {
      GameState.setElementText(37, 4, "-");
      // The first row's ids run downward (- at 4, value at 3, + at 2, name at 1) while the other
      // rows run upward, which is why case 2 is its + and case 4 its -.
      GameState.setElementLabel(37, 3, "" + RacerCar.getParam(GameState.playerCar.params, 4));
      GameState.setElementText(37, 2, "+");
      GameState.setElementLabel(37, 1, "Drift Input Time");
      GameState.setElementText(37, 6, "-");
      GameState.setElementLabel(37, 7, "" + RacerCar.getParam(GameState.playerCar.params, 5));
      GameState.setElementText(37, 8, "+");
      GameState.setElementLabel(37, 9, "Drift Release Time");
      GameState.setElementText(37, 10, "-");
      GameState.setElementLabel(37, 11, "" + RacerCar.getParam(GameState.playerCar.params, 7));
      GameState.setElementText(37, 12, "+");
      GameState.setElementLabel(37, 13, "Max Speed Reduction");
      GameState.setElementText(37, 14, "-");
      GameState.setElementLabel(37, 16, "" + RacerCar.getParam(GameState.playerCar.params, 11));
      GameState.setElementText(37, 18, "+");
      GameState.setElementLabel(37, 20, "End Drift Grip");
      GameState.setElementText(37, 22, "-");
      GameState.setElementLabel(37, 24, "" + RacerCar.getParam(GameState.playerCar.params, 16));
      GameState.setElementText(37, 26, "+");
      GameState.setElementLabel(37, 28, "Min Turn Speed");
      GameState.setElementText(37, 30, "-");
      GameState.setElementLabel(37, 32, "" + RacerCar.getParam(GameState.playerCar.params, 17));
      GameState.setElementText(37, 34, "+");
      GameState.setElementLabel(37, 36, "Max Turn Speed");
      GameState.setElementText(37, 38, "-");
      GameState.setElementLabel(37, 42, "" + RacerCar.getParam(GameState.playerCar.params, 18));
      GameState.setElementText(37, 46, "+");
      GameState.setElementLabel(37, 50, "Wheel Turn Speed");
      GameState.setElementText(37, 54, "-");
      GameState.setElementLabel(37, 55, "" + RacerCar.getParam(GameState.playerCar.params, 19));
      GameState.setElementText(37, 56, "+");
      GameState.setElementLabel(37, 57, "Wheel Max Angle");
      GameState.setElementText(37, 58, "-");
      GameState.setElementLabel(37, 59, "" + RacerCar.getParam(GameState.playerCar.params, 10));
      GameState.setElementText(37, 60, "+");
      GameState.setElementLabel(37, 61, "Drift Grip");
      GameState.setElementText(37, 62, "-");
      GameState.setElementLabel(37, 63, "" + RacerCar.getParam(GameState.playerCar.params, 20));
      GameState.setElementText(37, 64, "+");
      GameState.setElementLabel(37, 65, "Drift Decel");
      GameState.setElementText(37, 15, "-");
      GameState.setElementLabel(37, 17, "" + RacerCar.getParam(GameState.playerCar.params, 21));
      GameState.setElementText(37, 19, "+");
      GameState.setElementLabel(37, 21, "Drift Wheel Red.");
      GameState.setElementText(37, 23, "-");
      GameState.setElementLabel(37, 25, "" + RacerCar.getParam(GameState.playerCar.params, 22));
      GameState.setElementText(37, 27, "+");
      GameState.setElementLabel(37, 29, "Drift Wheel Red. Final");
      GameState.setElementText(37, 31, "-");
      GameState.setElementLabel(37, 33, "" + RacerCar.getParam(GameState.playerCar.params, 23));
      GameState.setElementText(37, 35, "+");
      GameState.setElementLabel(37, 37, "Drift Wheel Red. Interval");
      GameState.setElementText(37, 39, "-");
      GameState.setElementLabel(37, 43, "" + RacerCar.getParam(GameState.playerCar.params, 24));
      GameState.setElementText(37, 47, "+");
      GameState.setElementLabel(37, 51, "Drift Wheel Release Red.");
      GameState.setElementText(37, 41, "-");
      GameState.setElementLabel(37, 45, "" + RacerCar.getParam(GameState.playerCar.params, 28));
      GameState.setElementText(37, 49, "+");
      GameState.setElementLabel(37, 53, "Pivot Point Modifier");
      GameState.setElementText(37, 40, "-");
      // This row reads the RacerCar static rather than params, and nothing below copies it into
      // the car.
      GameState.setElementLabel(37, 44, "" + RacerCar.speedTurnReductionInterval);
      GameState.setElementText(37, 48, "+");
      GameState.setElementLabel(37, 52, "Speed Turn Red. Interval");
      // Only params 4, 5, 7, 10, 11 and 18 to 24 are copied into car fields here; params 16, 17
      // and 28 are shown and adjusted on the menu but not copied by this method.
      if(GameState.playerCar != null) {
         GameState.playerCar.endDriftGrip = RacerCar.getParam(GameState.playerCar.params, 11);
         GameState.playerCar.driftInputTime = RacerCar.getParam(GameState.playerCar.params, 4);
         GameState.playerCar.driftReleaseTime = RacerCar.getParam(GameState.playerCar.params, 5);
         // maxSpeed scales the model's top speed by param 7 as a percentage: a top speed of 300
         // with param 7 at 90 gives 300 * 90 / 100 = 270, rounded down by integer division.
         GameState.playerCar.maxSpeed = RacerCar.getTopSpeed(GameState.playerCar.model) * RacerCar.getParam(GameState.playerCar.params, 7) / 100;
         GameState.playerCar.wheelTurnSpeed = RacerCar.getParam(GameState.playerCar.params, 18);
         GameState.playerCar.wheelMaxAngle = RacerCar.getParam(GameState.playerCar.params, 19);
         GameState.playerCar.driftGrip = RacerCar.getParam(GameState.playerCar.params, 10);
         GameState.playerCar.driftDecel = RacerCar.getParam(GameState.playerCar.params, 20);
         GameState.playerCar.driftWheelReduction = RacerCar.getParam(GameState.playerCar.params, 21);
         GameState.playerCar.driftWheelReductionFinal = RacerCar.getParam(GameState.playerCar.params, 22);
         GameState.playerCar.driftWheelReductionInterval = RacerCar.getParam(GameState.playerCar.params, 23);
         GameState.playerCar.driftWheelReleaseReduction = RacerCar.getParam(GameState.playerCar.params, 24);
      }

   }

   /**
    * Runs overlay menu 21 the way updateSlidePanel runs menu 25, with two more entry styles:
    * direction 4 shrinks overlayScale from 1000 to 100 and direction 5 grows it from 0 to 100. The
    * hold lasts 1500 ms instead of 2000, and every path that closes the overlay also sets
    * raceActive and calls resumeRace, so in this method the race resumes only as the overlay
    * closes.
    */
   public static void updateNitroPanel(int mode) {
      if(mode == 6) {
         GameState.playSound(33);
         if(GameState.overlayInDirection == 1) {
            GameState.menuStates[21] = 1;
            GameState.overlaySlideDistance = 800;
            GameState.overlaySlideSpeed = 500;
            GameState.overlaySlideDuration = 600;
            GameState.menuOffsets[21][0] = -GameState.overlaySlideDistance;
         } else if(GameState.overlayInDirection == 2) {
            GameState.menuStates[21] = 1;
            GameState.overlaySlideDistance = 800;
            GameState.overlaySlideSpeed = 500;
            GameState.overlaySlideDuration = 600;
            GameState.menuOffsets[21][0] = GameState.overlaySlideDistance;
         } else if(GameState.overlayInDirection == 3) {
            GameState.menuStates[21] = 1;
            GameState.overlaySlideDistance = 200;
            GameState.overlaySlideSpeed = 500;
            GameState.overlaySlideDuration = 600;
            GameState.menuOffsets[21][1] = GameState.overlaySlideDistance;
         } else if(GameState.overlayInDirection == 4) {
            GameState.menuStates[21] = 1;
            GameState.overlayScale = 1000;
         } else if(GameState.overlayInDirection == 5) {
            GameState.menuStates[21] = 1;
            GameState.overlayScale = 0;
         } else if(GameState.overlayInDirection == 0) {
            GameState.menuOffsets[21][0] = 0;
            GameState.menuOffsets[21][1] = 0;
            GameState.menuStates[21] = 0;
         }
      }

      if(mode == 7) {
         // Every exit starts from scale 100 and zero offsets, whatever state the overlay was in.
         GameState.overlayScale = 100;
         GameState.menuOffsets[21][0] = 0;
         GameState.menuOffsets[21][1] = 0;
         if(GameState.overlayOutDirection == 1) {
            GameState.menuStates[21] = 2;
            GameState.overlaySlideDistance = 800;
            GameState.overlaySlideSpeed = 500;
            GameState.overlaySlideDuration = 600;
         } else if(GameState.overlayOutDirection == 2) {
            GameState.menuStates[21] = 2;
            GameState.overlaySlideDistance = 800;
            GameState.overlaySlideSpeed = 500;
            GameState.overlaySlideDuration = 600;
         } else if(GameState.overlayOutDirection == 3) {
            GameState.menuStates[21] = 2;
            GameState.overlaySlideDistance = 200;
            GameState.overlaySlideSpeed = 500;
            GameState.overlaySlideDuration = 600;
         } else if(GameState.overlayOutDirection == 0) {
            GameState.overlayInDirection = 0;
            GameState.overlayOutDirection = 0;
            GameState.setMenuOpen(21, false, false);
            GameState.raceActive = true;
            GameState.resumeRace();
         } else if(GameState.overlayInDirection == 4) {
            GameState.menuStates[21] = 2;
         } else if(GameState.overlayInDirection == 5) {
            GameState.menuStates[21] = 2;
         }
      }

      if(mode == 0) {
         GameState.clearInput();
         GameState.overlayTimer = 0;
      }

      if(mode == 2) {
         int slideStep;
         switch (GameState.menuStates[21]) {
            case 0:
               GameState.overlayTimer += GameCanvas.frameTime;
               if(GameState.overlayTimer >= 1500) {
                  GameState.setMenuOpen(21, false, true);
               }
               break;
            case 1:
               slideStep = GameState.overlaySlideSpeed * GameCanvas.frameTime / GameState.overlaySlideDuration;
               if(GameState.overlayInDirection == 1) {
                  GameState.menuOffsets[21][0] += slideStep;
                  if(GameState.menuOffsets[21][0] >= 0) {
                     GameState.menuOffsets[21][0] = 0;
                     GameState.menuStates[21] = 0;
                  }
               } else if(GameState.overlayInDirection == 2) {
                  GameState.menuOffsets[21][0] -= slideStep;
                  if(GameState.menuOffsets[21][0] <= 0) {
                     GameState.menuOffsets[21][0] = 0;
                     GameState.menuStates[21] = 0;
                  }
               } else if(GameState.overlayInDirection == 3) {
                  GameState.menuOffsets[21][1] -= slideStep;
                  if(GameState.menuOffsets[21][1] <= 0) {
                     GameState.menuOffsets[21][1] = 0;
                     GameState.menuStates[21] = 0;
                  }
               } else if(GameState.overlayInDirection == 4) {
                  // Direction 4 shrinks by 900 * frameTime / 600 per frame: at 60 ms that is 90,
                  // so 1000 reaches 100 after 10 frames. The state changes once the scale is at or
                  // below 100, with no clamp, so it can end a little under 100.
                  int scaleStep = 900 * GameCanvas.frameTime / GameState.overlaySlideDuration;
                  GameState.overlayScale -= scaleStep;
                  if(GameState.overlayScale <= 100) {
                     GameState.menuStates[21] = 0;
                  }
               } else if(GameState.overlayInDirection == 5) {
                  // Direction 5 grows by 100 * frameTime / 600, which is 10 per 60 ms frame, so 0
                  // reaches 100 after 10 frames, again with no clamp.
                  int scaleStep = 100 * GameCanvas.frameTime / GameState.overlaySlideDuration;
                  GameState.overlayScale += scaleStep;
                  if(GameState.overlayScale >= 100) {
                     GameState.menuStates[21] = 0;
                  }
               }
               break;
            case 2:
               slideStep = GameState.overlaySlideSpeed * GameCanvas.frameTime / GameState.overlaySlideDuration;
               if(GameState.overlayOutDirection == 1) {
                  GameState.menuOffsets[21][0] -= slideStep;
                  if(GameState.menuOffsets[21][0] <= -GameState.overlaySlideDistance) {
                     GameState.overlayInDirection = 0;
                     GameState.overlayOutDirection = 0;
                     GameState.setMenuOpen(21, false, false);
                     GameState.raceActive = true;
                     GameState.resumeRace();
                  }
               } else if(GameState.overlayOutDirection == 2) {
                  GameState.menuOffsets[21][0] += slideStep;
                  if(GameState.menuOffsets[21][0] >= GameState.overlaySlideDistance) {
                     GameState.overlayInDirection = 0;
                     GameState.overlayOutDirection = 0;
                     GameState.setMenuOpen(21, false, false);
                     GameState.raceActive = true;
                     GameState.resumeRace();
                  }
               } else if(GameState.overlayOutDirection == 3) {
                  GameState.menuOffsets[21][1] += slideStep;
                  if(GameState.menuOffsets[21][1] >= GameState.overlaySlideDistance) {
                     GameState.overlayInDirection = 0;
                     GameState.overlayOutDirection = 0;
                     GameState.setMenuOpen(21, false, false);
                     GameState.raceActive = true;
                     GameState.resumeRace();
                  }
               } else if(GameState.overlayInDirection == 4) {
                  int scaleStep = 900 * GameCanvas.frameTime / GameState.overlaySlideDuration;
                  GameState.overlayScale += scaleStep;
                  if(GameState.overlayScale >= 1000) {
                     GameState.overlayInDirection = 0;
                     GameState.overlayOutDirection = 0;
                     GameState.setMenuOpen(21, false, false);
                     GameState.raceActive = true;
                     GameState.resumeRace();
                  }
               } else if(GameState.overlayInDirection == 5) {
                  int scaleStep = 100 * GameCanvas.frameTime / GameState.overlaySlideDuration;
                  GameState.overlayScale -= scaleStep;
                  if(GameState.overlayScale <= 0) {
                     GameState.overlayInDirection = 0;
                     GameState.overlayOutDirection = 0;
                     GameState.setMenuOpen(21, false, false);
                     GameState.raceActive = true;
                     GameState.resumeRace();
                  }
               }
         }

         // Menu 38 is updated on every mode 2 frame.
         GameState.updateMenu(38, GameCanvas.frameTime);
      }

   }

   /**
    * Stores the path and its first stage, then sets audio by path. Paths 1 to 3 play jingle 10
    * once and set pathMusicState. Path 4 only stops audio. Path 5 sets stageMusicState and keeps
    * the current audio while music 1 plays or musicLock is held. Path 0 leaves audio as is. path
    * must index pathStages.
    */
   static void selectStage(int path) {
      GameState.selectedPath = path;
      // pathStages[path][0] is the path's first stage, so each path row needs at least one entry.
      GameState.selectedStage = GameState.pathStages[path][0];
      if(path > 0 && path < 4) {
         GameState.stopAudio();
         GameState.playJingle(10, false);
         GameState.pathMusicState = 1;
      } else if(path == 4) {
         GameState.stopAudio();
      } else if(path == 5) {
         GameState.stageMusicState = 1;
         if(GameState.currentMusic != 1 && GameState.musicLock == 0) {
            GameState.stopAudio();
         }

         // Sound 27 plays only when more than one stage exists; with stageCount 1, path 5 changes
         // only the music state.
         if(GameState.stageCount > 1) {
            GameState.playSound(27);
         }
      }

   }

   /**
    * Mode 0 clears input, marks target 5 and puts dialogueText into entry 2 of menu 19; mode 2
    * hands input to the current menu. The text is set only at setup, so a later change to
    * dialogueText shows only after mode 0 runs again.
    */
   public static void updateTextScreen(int mode) {
      if(mode == 0) {
         GameState.clearInput();
         GameFlow.setMarked(5, true);
         GameState.setElementLabel(19, 2, GameState.dialogueText);
      }

      if(mode == 2) {
         GameState.handleMenuInput(GameState.currentMenu);
      }

   }

   /**
    * Runs dialogue menu 20 with up to two character portraits. Mode 6 shows it in place with no
    * slide, mode 0 fills the text and portraits, mode 2 waits 200 ms before a release on entry 7
    * can close it, and mode 7 closes it, drops the current queued message and advances the
    * tutorial event. Mode 5 shows layer 1 when the back key fires, and mode 3 draws entry 0 only
    * while a map is shown.
    */
   public static void updateDialogue(int mode) {
      int spriteId;
      if(mode == 6) {
         GameState.menuOffsets[6][0] = 0;
         GameState.menuOffsets[6][1] = 0;
         GameState.menuStates[6] = 0;
      }

      if(mode == 5 && ScreenLayout.tryTriggerOnce()) {
         GameState.showLayer(1, true);
      }

      if(mode == 7) {
         GameState.menuOffsets[6][0] = 0;
         GameState.menuOffsets[6][1] = 0;
         GameState.dialogueInDirection = 0;
         GameState.dialogueOutDirection = 0;
         GameState.setMenuOpen(6, false, false);
         GameFlow.dequeueMessage();
         advanceEvent(false);
      }

      if(mode == 0) {
         GameState.clearInput();
         GameFlow.setMarked(GameFlow.indexOfTarget(GameState.currentMenu), true);
         GameState.dialogueTimer = 0;
         GameState.setElementLabel(20, 2, GameState.dialogueText);
         GameState.setElementVisible(20, 0, false);
         if(GameState.dialogueCharacters[0] != -1) {
            new StringBuffer().append("DIALOGUE - Char left:").append(GameState.dialogueCharacters[0]);
            // Portrait sprite ids come from table 0 column 6 for the character; a negative id
            // hides the portrait, as does a character of -1. Entries 4 and 5 hold the left and
            // right portraits.
            spriteId = GameState.getTableValue(0, GameState.dialogueCharacters[0], 6);
            new StringBuffer().append("DIALOGUE - iCharSpriteLeft:").append(spriteId);
            if(spriteId >= 0) {
               GameState.setElementValue(20, 4, 6, spriteId);
               GameState.setElementValue(20, 4, 7, 0);
            } else {
               GameState.setElementVisible(20, 4, false);
            }
         } else {
            GameState.setElementVisible(20, 4, false);
         }

         if(GameState.dialogueCharacters[1] != -1) {
            new StringBuffer().append("DIALOGUE - Char right:").append(GameState.dialogueCharacters[1]);
            spriteId = GameState.getTableValue(0, GameState.dialogueCharacters[1], 6);
            new StringBuffer().append("DIALOGUE - iCharSpriteRight:").append(spriteId);
            if(spriteId >= 0) {
               GameState.setElementValue(20, 5, 6, spriteId);
               GameState.setElementValue(20, 5, 7, 0);
            } else {
               GameState.setElementVisible(20, 5, false);
            }
         } else {
            GameState.setElementVisible(20, 5, false);
         }
      }

      if(mode == 2) {
         switch (GameState.menuStates[6]) {
            case 0:
               // Releases in the first 200 ms are ignored; entry 6 becomes visible on the frame
               // the timer crosses 200.
               if(GameState.dialogueTimer < 200) {
                  GameState.dialogueTimer += GameCanvas.frameTime;
                  if(GameState.dialogueTimer >= 200) {
                     GameState.setElementVisible(20, 6, true);
                  }
               }

               if(GameState.dialogueTimer >= 200) {
                  GameState.getElementRect(GameState.tempRect, 20, 7);
                  if(ScreenLayout.isKeyReleased(GameState.releaseEvent) && GameState.pointInBox(GameState.pointerX, GameState.pointerY, GameState.tempRect[0], GameState.tempRect[1], GameState.tempRect[2], GameState.tempRect[3])) {
                     // If the front queued message has an action (field 1 not negative),
                     // handleAction(0) runs before the menu starts closing.
                     if(GameState.dialogueQueue[0][1] >= 0) {
                        GameFlow.handleAction(0);
                     }

                     GameState.setMenuOpen(6, false, true);
                  }
               }
               break;
            default:
               break;
         }

         GameState.updateMenu(20, GameCanvas.frameTime);
      }

      // Drawn only while a map mode is set; advanceEvent sets mapMode back to -1 when an event
      // ends.
      if(mode == 3 && GameState.mapMode != -1) {
         GameState.drawEntry(20, 0, 0, 0);
      }

   }

   /**
    * Runs the tutorial text box, menu 23, which takes its slide directions from the dialogue steps
    * advanceEvent reads. Mode 0 loads sprites, sizes the box to the text's line count and places
    * the blinking arrow and the portraits; mode 2 slides the box and lets a release inside entry 8
    * dismiss it; mode 3 draws the target the step highlights and mode 4 the control hints. When
    * the box finishes sliding out, or closes at once through out direction 0, the current message
    * is dequeued and advanceEvent(false) moves to the next step.
    */
   public static void updateRaceIntro(int mode, int data) {
      if(mode == 6) {
         if(GameState.introInDirection == 1) {
            GameState.menuStates[7] = 1;
            GameState.introSlideDistance = 800;
            GameState.introSlideSpeed = 500;
            GameState.introSlideDuration = 600;
            GameState.menuOffsets[7][0] = -GameState.introSlideDistance;
         } else if(GameState.introInDirection == 2) {
            GameState.menuStates[7] = 1;
            GameState.introSlideDistance = 800;
            GameState.introSlideSpeed = 500;
            GameState.introSlideDuration = 600;
            GameState.menuOffsets[7][0] = GameState.introSlideDistance;
         } else if(GameState.introInDirection == 3) {
            GameState.menuStates[7] = 1;
            GameState.introSlideDistance = 200;
            GameState.introSlideSpeed = 500;
            GameState.introSlideDuration = 600;
            GameState.menuOffsets[7][1] = GameState.introSlideDistance;
         } else if(GameState.introInDirection == 0) {
            GameState.menuOffsets[7][0] = 0;
            GameState.menuOffsets[7][1] = 0;
            GameState.menuStates[7] = 0;
            // The direct entry also restores entries 5 and 4 through resetDriftPanel, as the slide
            // entries do when they arrive.
            resetDriftPanel();
         }
      }

      if(mode == 7) {
         GameState.menuOffsets[7][0] = 0;
         GameState.menuOffsets[7][1] = 0;
         if(GameState.introOutDirection == 1) {
            GameState.menuStates[7] = 2;
            GameState.introSlideDistance = 800;
            GameState.introSlideSpeed = 500;
            GameState.introSlideDuration = 600;
         } else if(GameState.introOutDirection == 2) {
            GameState.menuStates[7] = 2;
            GameState.introSlideDistance = 800;
            GameState.introSlideSpeed = 500;
            GameState.introSlideDuration = 600;
         } else if(GameState.introOutDirection == 3) {
            GameState.menuStates[7] = 2;
            GameState.introSlideDistance = 200;
            GameState.introSlideSpeed = 500;
            GameState.introSlideDuration = 600;
         } else if(GameState.introOutDirection == 0) {
            clearDriftPanel();
            GameState.introInDirection = 0;
            GameState.introOutDirection = 0;
            GameState.setMenuOpen(7, false, false);
            // With skipTutorial set, the direct close calls skipIntro instead of dequeuing the
            // message and advancing the event.
            if(GameState.skipTutorial) {
               GameState.skipIntro();
            } else {
               GameFlow.dequeueMessage();
               advanceEvent(false);
            }
         }
      }

      if(mode == 0) {
         GameState.introFrame = 0;
         // With no active event step only sprite 37, the one mode 4 draws the arrow from, is
         // loaded; during an event each tutorialSprites row supplies the first two loadSprite
         // arguments, read from pack /9, which is opened once for all rows and closed afterwards.
         if(GameState.eventStep == -1) {
            SceneController.loadSprite(37, 3, 1);
         } else {
            GameCanvas.openPack("/9");

            for(int i = 0; i < GameState.tutorialSprites.length; ++i) {
               SceneController.loadSprite(GameState.tutorialSprites[i][0], GameState.tutorialSprites[i][1], 1);
            }

            GameCanvas.closePack();
         }

         GameState.clearInput();
         GameFlow.setMarked(GameFlow.indexOfTarget(GameState.currentMenu), GameState.highlightTarget == -1);
         GameState.introTimer = 0;
         GameState.setElementLabel(23, 5, GameState.dialogueText);
         // The box frame is chosen by line count: up to 3 lines uses frames 70 and 125, 4 to 5
         // uses 71 and 126, 6 to 8 uses 72 and 127, and more than 8 keeps 72 and 127 but sets
         // entry 5's values 10 and 12 instead of entry 9's value 3. A 5-line text picks 71; the
         // second frame of each pair is the one used when there is no left character. The branches
         // cover every count, so frameId is never left at -1.
         int lineCount = GameState.countLines(23, 5, GameState.dialogueText);
         int frameId = -1;
         int altFrameId = -1;
         if(lineCount <= 3) {
            frameId = 70;
            altFrameId = 125;
            GameState.setElementFrame(23, 4, 70);
            GameState.setElementValue(23, 9, 3, 500);
            GameState.setElementValue(23, 5, 10, 4);
         } else if(lineCount > 3 && lineCount <= 5) {
            frameId = 71;
            altFrameId = 126;
            GameState.setElementFrame(23, 4, 71);
            GameState.setElementValue(23, 9, 3, 500);
            GameState.setElementValue(23, 5, 10, 4);
         } else if(lineCount > 5 && lineCount <= 8) {
            frameId = 72;
            altFrameId = 127;
            GameState.setElementFrame(23, 4, 72);
            GameState.setElementValue(23, 5, 7, 191);
            GameState.setElementValue(23, 9, 3, 500);
            GameState.setElementValue(23, 5, 10, 4);
         } else if(lineCount > 8) {
            frameId = 72;
            altFrameId = 127;
            GameState.setElementFrame(23, 4, 72);
            GameState.setElementValue(23, 5, 7, 191);
            GameState.setElementValue(23, 5, 10, 3);
            GameState.setElementValue(23, 5, 12, 4);
         }

         // The arrow goes to anchor 80 of the chosen frame in sprite 37, offset by entry 4's
         // layout position; if the frame has no such anchor, the previous arrowX and arrowY are
         // kept.
         short baseX = GameState.defaultLayouts[23][4][2];
         short baseY = GameState.defaultLayouts[23][4][3];
         int[] anchor = GameState.sprites[37].getAnchor(frameId, null, 0, 80);
         if(anchor != null) {
            GameState.arrowX = anchor[0] + baseX;
            GameState.arrowY = anchor[1] + baseY;
         }

         // Entry 5's value 7 becomes frameRect[3] - frameRect[1], so a rect {0, 10, 200, 150}
         // gives 140; this replaces the 191 set above for long texts whenever the rect is found.
         SpriteSheet sprite = GameState.getSprite(GameState.defaultLayouts[23][4][6]);
         int[] frameRect = sprite.getFrameRect(frameId);
         if(frameRect != null) {
            GameState.setElementValue(23, 5, 7, frameRect[3] - frameRect[1]);
         }

         GameState.setElementVisible(23, 0, false);
         // Only step 2 of event 0, with music on, sets trackPending.
         if(GameState.musicEnabled && GameState.currentEvent == 0 && GameState.eventStep == 2) {
            GameState.trackPending = 1;
         }

         int spriteId;
         // Without a left character the box switches to its alternate frame, and the arrow moves
         // by the change in anchor 79's x between the two frames: x 40 on frameId and 30 on
         // altFrameId make arrowX drop by 10.
         if(GameState.dialogueCharacters[0] == -1) {
            GameState.setElementVisible(23, 2, false);
            GameState.setElementFrame(23, 4, altFrameId);
            int[] altAnchor = sprite.getAnchor(frameId, null, 0, 79);
            int anchorX = altAnchor[0];
            altAnchor = sprite.getAnchor(altFrameId, altAnchor, 0, 79);
            GameState.arrowX -= anchorX - altAnchor[0];
            GameState.setElementValue(23, 9, 2, 400);
         } else {
            new StringBuffer().append("DIALOGUE2 - Char left:").append(GameState.dialogueCharacters[0]);
            // The left portrait uses table 0 column 2, where the dialogue menu uses column 6.
            // Sprite 42 is loaded from pack /9 with second argument 8, and any other id from /7
            // with the id minus 7, so 15 gives 8.
            spriteId = GameState.getTableValue(0, GameState.dialogueCharacters[0], 2);
            new StringBuffer().append("DIALOGUE2 - iCharSpriteLeft:").append(spriteId);
            if(spriteId >= 0) {
               if(spriteId == 42) {
                  GameCanvas.openPack("/9");
                  SceneController.loadSprite(spriteId, 8, 1);
                  GameCanvas.closePack();
               } else {
                  GameCanvas.openPack("/7");
                  SceneController.loadSprite(spriteId, spriteId - 7, 1);
                  GameCanvas.closePack();
               }

               GameState.setElementValue(23, 2, 6, spriteId);
               // Value 7 is 10 for sprite 13 and 11 for any other left portrait; the right
               // portrait always uses 11.
               if(spriteId == 13) {
                  GameState.setElementValue(23, 2, 7, 10);
               } else {
                  GameState.setElementValue(23, 2, 7, 11);
               }
            } else {
               GameState.setElementVisible(23, 2, false);
            }

            // Entry 9's value 2 is 410 with a left character and 400 without.
            GameState.setElementValue(23, 9, 2, 410);
         }

         // A right portrait replaces the left one: entry 3 is shown and entry 2 hidden. With no
         // right character, entry 2's visibility follows whether a left character exists.
         if(GameState.dialogueCharacters[1] == -1) {
            GameState.setElementVisible(23, 3, false);
            GameState.setElementVisible(23, 2, GameState.dialogueCharacters[0] != -1);
         } else {
            new StringBuffer().append("DIALOGUE2 - Char right:").append(GameState.dialogueCharacters[1]);
            spriteId = GameState.getTableValue(0, GameState.dialogueCharacters[1], 2);
            new StringBuffer().append("DIALOGUE2 - iCharSpriteRight:").append(spriteId);
            if(spriteId >= 0) {
               GameCanvas.openPack(spriteId == 42 ? "/9" : "/7");
               SceneController.loadSprite(spriteId, spriteId == 42 ? 8 : spriteId - 7, 1);
               GameCanvas.closePack();
               GameState.setElementValue(23, 3, 6, spriteId);
               GameState.setElementValue(23, 3, 7, 11);
               GameState.setElementVisible(23, 3, true);
               GameState.setElementVisible(23, 2, false);
            }
         }

         // dialogueRect holds corners, not sizes: left and top come from entry 7's layout
         // position, right and bottom from adding its layout values 6 and 7, so a layout at 20,
         // 300 sized 440 by 120 gives {20, 300, 460, 420}.
         GameState.dialogueRect[0] = GameState.defaultLayouts[23][7][2];
         GameState.dialogueRect[1] = GameState.defaultLayouts[23][7][3];
         GameState.dialogueRect[2] = GameState.dialogueRect[0] + GameState.defaultLayouts[23][7][6];
         GameState.dialogueRect[3] = GameState.dialogueRect[1] + GameState.defaultLayouts[23][7][7];
         // The skip entry is enabled and shown only when showSkip is set; mode 2 re-applies the
         // enabled state each frame because advanceEvent clears showSkip when an event ends.
         GameState.setElementEnabled(23, 16, GameState.showSkip);
         GameState.setElementVisible(23, 17, GameState.showSkip);
      }

      if(mode == 5) {
         switch (data) {
            default:
               break;
            case 16:
               // After onSkipPressed, sound 19 plays in state 5 and sound 24 elsewhere, except
               // while the tutorial is active or in state 25, when no sound plays.
               GameState.onSkipPressed();
               if(GameState.state != 5) {
                  if(!GameState.isTutorialActive() && GameState.state != 25) {
                     GameState.playSound(24);
                  }
               } else {
                  GameState.playSound(19);
               }
         }
      }

      if(mode == 2) {
         GameState.setElementEnabled(23, 16, GameState.showSkip);
         int slideStep;
         switch (GameState.menuStates[7]) {
            case 0:
               // Releases are ignored for the first 500 ms; after that a release inside entry 8
               // dismisses the box, but only when the step highlights no target and skip entry 16
               // is not being pressed, so tapping skip does not also dismiss.
               if(GameState.introTimer < 500) {
                  GameState.introTimer += GameCanvas.frameTime;
               }

               if(GameState.introTimer >= 500) {
                  GameState.getElementRect(GameState.tempRect, 23, 8);
                  if(GameState.highlightTarget == -1 && ScreenLayout.isKeyReleased(GameState.releaseEvent) && GameState.pointInBox(GameState.pointerX, GameState.pointerY, GameState.tempRect[0], GameState.tempRect[1], GameState.tempRect[2], GameState.tempRect[3]) && !GameState.isElementPressed(23, 16)) {
                     GameState.dismissDialogue();
                  }
               }
               break;
            default:
               break;
            case 1:
               // Same slide arithmetic as the popups: 500 * frameTime / 600 pixels per frame, over
               // 800 pixels horizontally or 200 vertically.
               slideStep = GameState.introSlideSpeed * GameCanvas.frameTime / GameState.introSlideDuration;
               if(GameState.introInDirection == 1) {
                  GameState.menuOffsets[7][0] += slideStep;
                  if(GameState.menuOffsets[7][0] >= 0) {
                     GameState.menuOffsets[7][0] = 0;
                     GameState.menuStates[7] = 0;
                     resetDriftPanel();
                  }
               } else if(GameState.introInDirection == 2) {
                  GameState.menuOffsets[7][0] -= slideStep;
                  if(GameState.menuOffsets[7][0] <= 0) {
                     GameState.menuOffsets[7][0] = 0;
                     GameState.menuStates[7] = 0;
                     resetDriftPanel();
                  }
               } else if(GameState.introInDirection == 3) {
                  GameState.menuOffsets[7][1] -= slideStep;
                  if(GameState.menuOffsets[7][1] <= 0) {
                     GameState.menuOffsets[7][1] = 0;
                     GameState.menuStates[7] = 0;
                     resetDriftPanel();
                  }
               }
               break;
            case 2:
               slideStep = GameState.introSlideSpeed * GameCanvas.frameTime / GameState.introSlideDuration;
               // Finishing the exit slide clears both directions, closes menu 23, drops the shown
               // message and advances the event; when the next step is a dialogue, advanceEvent
               // sets new directions for it.
               if(GameState.introOutDirection == 1) {
                  GameState.menuOffsets[7][0] -= slideStep;
                  if(GameState.menuOffsets[7][0] <= -GameState.introSlideDistance) {
                     GameState.introInDirection = 0;
                     GameState.introOutDirection = 0;
                     GameState.setMenuOpen(7, false, false);
                     GameFlow.dequeueMessage();
                     advanceEvent(false);
                  }
               } else if(GameState.introOutDirection == 2) {
                  GameState.menuOffsets[7][0] += slideStep;
                  if(GameState.menuOffsets[7][0] >= GameState.introSlideDistance) {
                     GameState.introInDirection = 0;
                     GameState.introOutDirection = 0;
                     GameState.setMenuOpen(7, false, false);
                     GameFlow.dequeueMessage();
                     advanceEvent(false);
                  }
               } else if(GameState.introOutDirection == 3) {
                  GameState.menuOffsets[7][1] += slideStep;
                  if(GameState.menuOffsets[7][1] >= GameState.introSlideDistance) {
                     GameState.introInDirection = 0;
                     GameState.introOutDirection = 0;
                     GameState.setMenuOpen(7, false, false);
                     GameFlow.dequeueMessage();
                     advanceEvent(false);
                  }
               }
         }

         GameState.updateMenu(23, GameCanvas.frameTime);
      }

      // targetEntries maps the highlight index to a menu and an entry. Entries 0 and 1 of menu 1
      // are drawn plain; any other target is drawn highlighted after highlightRect is refreshed,
      // and arrow entry 4 of menu 21 is drawn last with menu 21's offsets.
      if(mode == 3 && GameState.highlightTarget != -1) {
         int targetMenu = GameState.targetEntries[GameState.highlightTarget][0];
         int targetEntry = GameState.targetEntries[GameState.highlightTarget][1];
         if(targetMenu == 1 && (targetEntry == 1 || targetEntry == 0)) {
            GameState.drawEntry(targetMenu, targetEntry, GameState.menuOffsets[targetMenu][0], GameState.menuOffsets[targetMenu][1]);
         } else {
            GameState.getElementArea(GameState.highlightRect, targetMenu, targetEntry);
            GameState.drawEntryHighlighted(targetMenu, targetEntry, GameState.menuOffsets[targetMenu][0], GameState.menuOffsets[targetMenu][1]);
         }

         GameState.drawEntry(21, 4, GameState.menuOffsets[21][0], GameState.menuOffsets[21][1]);
      }

      if(mode == 4) {
         // The left, right and action hints show only while some required event is unfinished; the
         // control, panel and extra hints skip that test.
         if(!allRequiredDone()) {
            if(GameState.tutorialHintLeft) {
               GameState.drawEntry(1, 0, 0, 0);
               GameState.setElementVisible(23, 10, true);
            }

            if(GameState.tutorialHintRight) {
               GameState.drawEntry(1, 1, 0, 0);
               GameState.setElementVisible(23, 11, true);
            }

            if(GameState.tutorialHintAction) {
               GameState.drawEntryHighlighted(1, 8, 0, 0);
               GameState.setElementVisible(23, 12, true);
            }
         }

         if(GameState.tutorialHintControl) {
            // The control hint uses entry 9 and element 12 for controlScheme 0, and entry 10 and
            // element 11 otherwise.
            if(GameState.controlScheme == 0) {
               GameState.drawEntryHighlighted(1, 9, 0, 0);
               GameState.setElementVisible(23, 12, true);
            } else {
               GameState.drawEntryHighlighted(1, 10, 0, 0);
               GameState.setElementVisible(23, 11, true);
            }
         }

         if(GameState.tutorialHintPanel) {
            GameState.drawEntry(2, 8, 0, 0);
            GameState.setElementVisible(23, 13, true);
         }

         if(GameState.tutorialHintExtra) {
            GameState.drawEntryDefault(1, 27);
            GameState.setElementVisible(23, 14, true);
         }

         // The arrow is hidden only at step 6 of event 22.
         if(GameState.currentEvent != 22 || GameState.eventStep != 6) {
            // the arrow blinks with a period of 512 ms
            GameState.sprites[37].drawFrame(GameCanvas.graphics, 4, (System.currentTimeMillis() & 256L) != 0L ? 0 : 1, GameState.arrowX, GameState.arrowY, 0);
         }
      }

   }

   /**
    * Makes entry 5 of menu 23 active and entry 4 visible; called when the intro box arrives after
    * entering.
    */
   private static void resetDriftPanel() {
      GameState.setElementActive(23, 5, true);
      GameState.setElementVisible(23, 4, true);
   }

   /**
    * Sets the same two entries as resetDriftPanel; here it runs when the intro box closes at once
    * through out direction 0.
    */
   static void clearDriftPanel() {
      GameState.setElementActive(23, 5, true);
      GameState.setElementVisible(23, 4, true);
   }

   /**
    * Mode 0 only clears input. While mapMode is not -1, mode 2 calls TileMap.draw with null
    * graphics and mode 3 with the canvas graphics, both at 0, 0.
    */
   public static void updateFirstMapPanel(int mode) {
      if(mode == 0) {
         GameState.clearInput();
      }

      if(mode == 2 && GameState.mapMode != -1) {
         TileMap.draw(null, 0, 0, 0);
      }

      if(mode == 3 && GameState.mapMode != -1) {
         TileMap.draw(GameCanvas.graphics, 0, 0, 0);
      }

   }

   /**
    * Behaves like updateFirstMapPanel: input is cleared in mode 0, and TileMap is drawn with null
    * graphics in mode 2 and with the canvas in mode 3 while mapMode is not -1.
    */
   public static void updateSecondMapPanel(int mode) {
      if(mode == 0) {
         GameState.clearInput();
      }

      if(mode == 2 && GameState.mapMode != -1) {
         TileMap.draw(null, 0, 0, 0);
      }

      if(mode == 3 && GameState.mapMode != -1) {
         TileMap.draw(GameCanvas.graphics, 0, 0, 0);
      }

   }

   /**
    * Like the other map panels, but mode 0 also releases sprites 66 and 67 and nulls their slots,
    * so the null tests see them gone and a second pass does not release them again.
    */
   public static void updateThirdMapPanel(int mode) {
      if(mode == 0) {
         GameState.clearInput();
         if(GameState.sprites[66] != null) {
            GameState.sprites[66].release();
            GameState.sprites[66] = null;
         }

         if(GameState.sprites[67] != null) {
            GameState.sprites[67].release();
            GameState.sprites[67] = null;
         }
      }

      if(mode == 2 && GameState.mapMode != -1) {
         TileMap.draw(null, 0, 0, 0);
      }

      if(mode == 3 && GameState.mapMode != -1) {
         TileMap.draw(GameCanvas.graphics, 0, 0, 0);
      }

   }

   /**
    * Places the tutorial pointer entries of menu 21 around highlightRect, so applyBoundsOffset
    * must fill highlightRect first, as advanceEvent does. The arrow, entry 4, is centred on the
    * rectangle: highlightRect {100, 200, 180, 240} gives x (100 + 180) / 2 = 140 and y 200 minus
    * arrowRect[3]. Entries 0 to 3 go to the top, left, right and bottom edges, each pulled 5
    * pixels inward, sized by entry 0's area in frameRect. The arrow sprite is 43 in state 5 and 41
    * otherwise.
    */
   public static void layoutButtons() {
      GameState.getElementImageRect(GameState.arrowRect, 21, 4);
      GameState.setElementValue(21, 4, 2, (GameState.highlightRect[0] + GameState.highlightRect[2]) / 2);
      GameState.setElementValue(21, 4, 3, GameState.highlightRect[1] - GameState.arrowRect[3]);
      if(GameState.state == 5) {
         GameState.setElementSprite(21, 4, 43);
         GameState.setElementAnimation(21, 4, 0);
      } else {
         GameState.setElementSprite(21, 4, 41);
         GameState.setElementAnimation(21, 4, 0);
      }

      GameState.getElementArea(GameState.frameRect, 21, 0);
      GameState.setElementValue(21, 0, 3, GameState.highlightRect[1] - GameState.frameRect[3] + 5);
      GameState.setElementValue(21, 1, 2, GameState.highlightRect[0] - GameState.frameRect[2] + 5);
      GameState.setElementValue(21, 2, 2, GameState.highlightRect[2] - GameState.frameRect[0] - 5);
      GameState.setElementValue(21, 3, 3, GameState.highlightRect[3] - GameState.frameRect[1] - 5);
   }

   /**
    * Fills highlightRect for the target entry and shifts it by the entry's layout position;
    * entries 0 and 1 of menu 1 use the image rect, others the area. Both corners get the same
    * shift, so an area {0, 0, 40, 20} with layout x 100 and y 50 becomes {100, 50, 140, 70}.
    */
   private static void applyBoundsOffset(int menuID, int entryID) {
      if(menuID == 1 && (entryID == 1 || entryID == 0)) {
         GameState.getElementImageRect(GameState.highlightRect, menuID, entryID);
      } else {
         GameState.getElementArea(GameState.highlightRect, menuID, entryID);
      }

      GameState.highlightRect[0] += GameState.defaultLayouts[menuID][entryID][2];
      GameState.highlightRect[1] += GameState.defaultLayouts[menuID][entryID][3];
      GameState.highlightRect[2] += GameState.defaultLayouts[menuID][entryID][2];
      GameState.highlightRect[3] += GameState.defaultLayouts[menuID][entryID][3];
   }

   /**
    * True while a step of some event is in progress; advanceEvent and the upgrade screen's
    * tutorial exit set eventStep back to -1.
    */
   public static boolean hasActiveEvent() {
      return GameState.eventStep != -1;
   }

   /**
    * True when every event flagged required has state 2, the value advanceEvent stores when an
    * event runs past its last step. Events not required never block the result, and with no events
    * at all it is true.
    */
   public static boolean allRequiredDone() {
      for(int i = 0; i < GameState.eventIds.length; ++i) {
         if(GameState.eventStates[i] != 2 && GameState.eventRequired[i]) {
            return false;
         }
      }

      return true;
   }

   /**
    * Advances the running event only when its current step is a wait step (type 2) whose field 1
    * equals eventId; the garage, for example, calls it with 15 when a slot is opened. Any other
    * id, or no current event, does nothing. It indexes eventSteps with eventStep, so eventStep
    * must point at a step whenever currentEvent is set.
    */
   public static void checkTrigger(int eventId) {
      if(GameState.currentEvent != -1) {
         if(GameState.eventSteps[GameState.currentEvent][GameState.eventStep][0] == 2) {
            if(GameState.eventSteps[GameState.currentEvent][GameState.eventStep][1] == eventId) {
               advanceEvent(false);
               return;
            }
         }

      }
   }

   /**
    * Moves the current event to its next step and carries that step out by type: past the last
    * step the event ends, type 1 shows a dialogue and waits, type 2 waits for checkTrigger or
    * passes through, and type 3 runs an action and continues. Steps that continue call
    * advanceEvent again, so a run of action steps is handled in one call, one recursion level per
    * step, with saveFlags run once per level. skipDialogue keeps type 1 steps from showing their
    * text while still marking the event as started.
    */
   public static void advanceEvent(boolean skipDialogue) {
      boolean continueChain = false;
      // eventStep -1 is the state before the first step, so the first call moves to step 0.
      if(GameState.currentEvent >= 0 && GameState.eventStep >= -1) {
         ++GameState.eventStep;
         if(GameState.eventStep >= GameState.eventSteps[GameState.currentEvent].length) {
            GameState.tutorialHintLeft = false;
            GameState.tutorialHintRight = false;
            GameState.tutorialHintAction = false;
            GameState.tutorialHintControl = false;
            GameState.tutorialHintPanel = false;
            GameState.tutorialHintExtra = false;
            GameState.showSkip = false;
            // End action 4 switches to scene 3 only while tutorialComplete is unset; action 6
            // always switches and plays sound 19. Any other value does nothing here.
            switch (GameState.eventEndActions[GameState.currentEvent]) {
               case 4:
                  if(!GameState.tutorialComplete) {
                     GameState.switchScene(3);
                  }
                  break;
               case 6:
                  GameState.switchScene(3);
                  GameState.playSound(19);
            }

            // The event is stored as done (2) in its eventStates slot and in eventStatus before
            // currentEvent is cleared, since the slot is indexed by currentEvent.
            GameState.eventStates[GameState.currentEvent] = (GameState.eventStatus = 2);
            // Clearing mapMode stops the map panels and the dialogue from drawing the map.
            GameState.currentEvent = GameState.eventStep = GameState.mapMode = -1;
            if(allRequiredDone()) {
               GameState.onAllDone();
            }
            GameState.showLayer(11, false);
            GameState.showLayer(8, false);
            GameState.showLayer(9, false);
            GameState.showLayer(10, false);
            if(GameState.autoUnlockControls) {
               GameState.controlsLocked = false;
            }

            // Outside state 5 sprite 14 is released, and sprite 13 as well unless in state 26 or
            // with selectedCar 1.
            if(GameState.state != 5) {
               if(GameState.state != 26 && GameState.selectedCar != 1) {
                  SceneController.releaseSprite(13);
               }

               SceneController.releaseSprite(14);
            }
         } else if(GameState.eventSteps[GameState.currentEvent][GameState.eventStep][0] == 1) {
            if(!skipDialogue) {
               // Fields 6 and 7 of a dialogue step are the intro box's in and out directions, and
               // field 2 is the highlight target index or -1; the text id is 4096 plus field 1, so
               // field 1 = 12 reads text 4108.
               GameState.introInDirection = (byte)GameState.eventSteps[GameState.currentEvent][GameState.eventStep][6];
               GameState.introOutDirection = (byte)GameState.eventSteps[GameState.currentEvent][GameState.eventStep][7];
               GameState.highlightTarget = GameState.eventSteps[GameState.currentEvent][GameState.eventStep][2];
               if(GameState.highlightTarget != -1) {
                  applyBoundsOffset(GameState.targetEntries[GameState.highlightTarget][0], GameState.targetEntries[GameState.highlightTarget][1]);
                  layoutButtons();
                  GameState.showLayer(11, true);
               } else {
                  GameState.showLayer(11, false);
               }

               String text = GameState.getText(4096 + GameState.eventSteps[GameState.currentEvent][GameState.eventStep][1]);
               // Fields 3 and 4 go through RacerCar.findIndexByValue, while field 5 is passed as
               // stored.
               int[] params = new int[]{RacerCar.findIndexByValue(GameState.eventSteps[GameState.currentEvent][GameState.eventStep][3]), RacerCar.findIndexByValue(GameState.eventSteps[GameState.currentEvent][GameState.eventStep][4]), GameState.eventSteps[GameState.currentEvent][GameState.eventStep][5]};
               GameState.showDialogue(5, text, -1, null, params, null);
               // Step 1 of events 11 and 13 also starts track 3.
               if((GameState.currentEvent == 11 || GameState.currentEvent == 13) && GameState.eventStep == 1) {
                  GameState.playTrack(3, 1);
               }
            }

            // A dialogue step does not continue the chain; the event resumes when the intro box
            // closes and calls advanceEvent.
            GameState.eventStates[GameState.currentEvent] = (GameState.eventStatus = 1);
         } else if(GameState.eventSteps[GameState.currentEvent][GameState.eventStep][0] == 2) {
            // For a wait step, field 2 = 1 lets it pass straight through once every required event
            // is done; otherwise field 1 serves both as the highlight target here and as the id
            // checkTrigger compares.
            if(GameState.eventSteps[GameState.currentEvent][GameState.eventStep][2] == 1 && allRequiredDone()) {
               GameState.eventStates[GameState.currentEvent] = (GameState.eventStatus = 1);
               continueChain = true;
            } else {
               int target = GameState.eventSteps[GameState.currentEvent][GameState.eventStep][1];
               applyBoundsOffset(GameState.targetEntries[target][0], GameState.targetEntries[target][1]);
               layoutButtons();
               GameState.showLayer(11, true);
               GameState.eventStates[GameState.currentEvent] = (GameState.eventStatus = 1);
            }
         } else if(GameState.eventSteps[GameState.currentEvent][GameState.eventStep][0] == 3) {
            // Action steps first drop raceActive, clear every hint flag and hide hint entries 10
            // to 13 and 15 of menu 23, then report the action through notifyAction before running
            // it.
            int action = GameState.eventSteps[GameState.currentEvent][GameState.eventStep][1];
            GameState.raceActive = false;
            GameState.tutorialHintLeft = false;
            GameState.tutorialHintRight = false;
            GameState.tutorialHintAction = false;
            GameState.tutorialHintControl = false;
            GameState.tutorialHintPanel = false;
            GameState.tutorialHintExtra = false;
            GameState.setElementVisible(23, 10, false);
            GameState.setElementVisible(23, 11, false);
            GameState.setElementVisible(23, 12, false);
            GameState.setElementVisible(23, 13, false);
            GameState.setElementVisible(23, 15, false);
            GameState.notifyAction(action);
            switch (action) {
               case 0:
                  GarageScreen.scrollToItem(1);
                  break;
               case 1:
                  // Action 1 hides the map layers, plays jingle 24 and changes to state 5 with
                  // selectedItem 55; action 2 stops music and changes to state 6 with selectedItem
                  // 5.
                  GameState.showLayer(8, false);
                  GameState.showLayer(9, false);
                  GameState.showLayer(10, false);
                  GameState.stopAudio();
                  GameState.playJingle(24, false);
                  GameState.selectedItem = 55;
                  GameFlow.clearAllActive(false);
                  GameFlow.changeState(5, GameState.currentCarId);
                  break;
               case 2:
                  GameState.stopMusic();
                  GameState.selectedItem = 5;
                  GameFlow.clearAllActive(false);
                  GameFlow.changeState(6, GameState.currentCarId);
                  break;
               case 3:
                  // Action 3 sets columns 16 and 0 of the selected car's track entry to 0 and 1,
                  // makes that entry the current car and applies the screen state for selectedCar.
                  GameFlow.setTableValue(RaceTrack.getTrackEntry(GameState.selectedCar, 0), 16, 0);
                  GameFlow.setTableValue(RaceTrack.getTrackEntry(GameState.selectedCar, 0), 0, 1);
                  GameState.currentCarId = RaceTrack.getTrackEntry(GameState.selectedCar, 0);
                  ScreenLayout.applyScreenState(GameState.selectedCar);
                  GameFlow.setTableValue(2, 0, 0);
                  break;
               case 4:
                  // Actions 4, 5 and 6 each load one map from pack /25, using byte entries 1 to 3,
                  // 5 to 7 or 9 to 11, set mapMode to 0, 1 or 0, and show layer 8, 9 or 10 while
                  // hiding the others. Only action 4 paints the screen black first, and only it
                  // skips the music restart during event 0.
                  GameState.mapMode = 0;
                  GameState.showLayer(9, false);
                  GameState.showLayer(10, false);
                  GameState.showLayer(30, false);
                  GameCanvas.graphics.setColor(-16777216);
                  GameCanvas.fillRect(GameCanvas.graphics, 0, 0, GameCanvas.SCREEN_WIDTH, GameCanvas.SCREEN_HEIGHT, true);
                  GameState.releaseSprite(17, 65535, 24);
                  GameState.setPaused(false);
                  GameState.loadSpriteRange(68, 1, 1, 24);
                  TileMap.init(GameCanvas.SCREEN_WIDTH, GameCanvas.SCREEN_HEIGHT, 32, 32);
                  SpriteSheet mapSprite = GameState.getSprite(68);
                  GameFlow.loadResource("/25");
                  TileMap.loadLayer(0, GameCanvas.getBytes(1), GameCanvas.getBytes(2), GameCanvas.getBytes(3), mapSprite, -1, 16, 1, 1);
                  // The collision buffer has one byte per 512 of layers[0][5] times layers[0][6];
                  // values 640 and 480 give 307200 >> 9 = 600 bytes.
                  byte[] collision = new byte[TileMap.layers[0][5] * TileMap.layers[0][6] >> 9];
                  TileMap.setLayerMode(0, 1, 3);
                  TileMap.setCollisionData(0, collision);
                  GameCanvas.closePack();
                  GameState.levelData = null;
                  GameState.showLayer(8, true);
                  if(GameState.currentEvent != 0) {
                     if(GameState.isMusicPlaying()) {
                        GameState.stopMusic();
                     }

                     GameState.playTrack(3, 2);
                     GameState.trackPending = 1;
                  }
                  break;
               case 5:
                  GameState.mapMode = 1;
                  GameState.showLayer(8, false);
                  GameState.showLayer(10, false);
                  GameState.loadSpriteRange(68, 1, 1, 24);
                  TileMap.init(GameCanvas.SCREEN_WIDTH, GameCanvas.SCREEN_HEIGHT, 32, 32);
                  SpriteSheet secondMapSprite = GameState.getSprite(68);
                  if(GameState.sprites[66] != null) {
                     GameState.sprites[66].release();
                     GameState.sprites[66] = null;
                  }

                  GameFlow.loadResource("/25");
                  TileMap.loadLayer(0, GameCanvas.getBytes(5), GameCanvas.getBytes(6), GameCanvas.getBytes(7), secondMapSprite, -1, 16, 1, 1);
                  byte[] secondCollision = new byte[TileMap.layers[0][5] * TileMap.layers[0][6] >> 9];
                  TileMap.setLayerMode(0, 1, 3);
                  TileMap.setCollisionData(0, secondCollision);
                  GameCanvas.closePack();
                  GameState.levelData = null;
                  GameState.showLayer(9, true);
                  if(GameState.isMusicPlaying()) {
                     GameState.stopMusic();
                  }

                  GameState.playTrack(3, 2);
                  GameState.trackPending = 1;
                  break;
               case 6:
                  GameState.mapMode = 0;
                  GameState.showLayer(8, false);
                  GameState.showLayer(9, false);
                  GameState.loadSpriteRange(21, 65535, 1, 24);
                  GameState.loadSpriteRange(29, 65535, 1, 24);
                  GameState.loadSpriteRange(68, 1, 1, 24);
                  TileMap.init(GameCanvas.SCREEN_WIDTH, GameCanvas.SCREEN_HEIGHT, 32, 32);
                  SpriteSheet thirdMapSprite = GameState.getSprite(68);
                  if(GameState.sprites[66] != null) {
                     GameState.sprites[66].release();
                     GameState.sprites[66] = null;
                  }

                  GameFlow.loadResource("/25");
                  TileMap.loadLayer(0, GameCanvas.getBytes(9), GameCanvas.getBytes(10), GameCanvas.getBytes(11), thirdMapSprite, 0, 16, 1, 1);
                  byte[] thirdCollision = new byte[TileMap.layers[0][5] * TileMap.layers[0][6] >> 9];
                  TileMap.setLayerMode(0, 1, 3);
                  TileMap.setCollisionData(0, thirdCollision);
                  GameCanvas.closePack();
                  GameState.levelData = null;
                  GameState.showLayer(10, true);
                  if(GameState.isMusicPlaying()) {
                     GameState.stopMusic();
                  }

                  GameState.playTrack(3, 2);
                  GameState.trackPending = 1;
                  break;
               case 7:
                  // Action 7 leaves map mode and hides the three map layers, so the map panels
                  // stop drawing.
                  GameState.mapMode = -1;
                  GameState.showLayer(8, false);
                  GameState.showLayer(9, false);
                  GameState.showLayer(10, false);
                  break;
               case 8:
                  // Actions 8 and 9 clear or set the flag of entry 8 of menu 1, the entry
                  // updateRaceIntro mode 4 highlights for the action hint.
                  GameState.setElementFlag(1, 8, false);
                  break;
               case 9:
                  GameState.setElementFlag(1, 8, true);
                  break;
               case 10:
                  GameState.changeScreen(2004);
                  break;
               case 11:
                  GameState.changeScreen(2007);
                  break;
               case 12:
                  GameState.pauseRace(false, 0, true);
                  GameState.switchScene(20);
                  break;
               case 13:
                  GameState.startCountdown();
                  break;
               case 14:
                  // Hint actions 14 to 16, 21, 22 and 24 set their flag only when skipTutorial is
                  // clear; updateRaceIntro mode 4 draws the hints.
                  if(!GameState.skipTutorial) {
                     GameState.tutorialHintLeft = true;
                  }
                  break;
               case 15:
                  if(!GameState.skipTutorial) {
                     GameState.tutorialHintRight = true;
                  }
                  break;
               case 16:
                  if(!GameState.skipTutorial) {
                     GameState.tutorialHintAction = true;
                  }
                  break;
               default:
                  break;
               case 18:
                  GameState.resetRaceProgress();
                  break;
               case 19:
                  GameState.resetRaceState();
                  GameFlow.resetCamera();
                  break;
               case 20:
                  // Action 20 collects the car ids whose track entry column 4 is 1 and marks each;
                  // carIds has three slots, so at most three entries may be flagged, and any slot
                  // left unfilled passes 0 to setRivals.
                  int count = 0;
                  int[] carIds = new int[3];

                  for(int i = 0; i < GameState.carList.length; ++i) {
                     int carId = RaceTrack.getTrackEntry(i, 0);
                     if(1 == RaceTrack.getTrackEntry(i, 4)) {
                        carIds[count++] = carId;
                        GameFlow.setTableValue(carId, 0, 1);
                     }
                  }

                  GameState.setRivals((byte)carIds[0], (byte)carIds[1], (byte)carIds[2]);
                  break;
               case 21:
                  if(!GameState.skipTutorial) {
                     GameState.tutorialHintPanel = true;
                  }
                  break;
               case 22:
                  if(!GameState.skipTutorial) {
                     GameState.tutorialHintControl = true;
                  }
                  break;
               case 23:
                  if(!GameState.skipTutorial) {
                  }
                  break;
               case 24:
                  if(!GameState.skipTutorial) {
                     GameState.tutorialHintExtra = true;
                  }
            }

            // After an action the highlight layer 11 is hidden and the chain continues at once.
            GameState.showLayer(11, false);
            GameState.eventStates[GameState.currentEvent] = (GameState.eventStatus = 1);
            continueChain = true;
         }

         // The recursive call keeps the same skipDialogue value for the rest of the chain.
         if(continueChain) {
            advanceEvent(skipDialogue);
         }

         // Flags are saved after every step change, including an event's end.
         SaveManager.saveFlags();
      }
   }

   /**
    * Builds the event tables from rows whose column 0 gives the row type: 0 starts an event, 1, 2
    * and 3 are steps, and 4 ends the event. A first pass counts events and steps so every array
    * can be sized exactly, and a second pass fills them. Rows of types 0, 1, 3, 4 in that order
    * give one event with two steps.
    */
   public static void loadEvents(int[][] data) {
      GameState.currentEvent = -1;
      GameState.eventStep = -1;
      GameState.eventStatus = -1;
      int eventCount = 0;
      // stepCounts has 50 slots, so data may hold at most 50 end rows.
      int[] stepCounts = new int[50];
      int steps = 0;

      // first pass: count events and the steps of each one
      for(int row = 0; row < data.length; ++row) {
         // A start row resets the count, so each end row stores the steps seen since the last
         // start row.
         if(data[row][0] == 0) {
            steps = 0;
         } else if(data[row][0] == 4) {
            stepCounts[eventCount] = steps;
            ++eventCount;
         } else if(data[row][0] == 1 || data[row][0] == 2 || data[row][0] == 3) {
            ++steps;
         }
      }

      GameState.eventIds = new int[eventCount];
      GameState.eventTriggers = new int[eventCount];
      GameState.eventRequired = new boolean[eventCount];
      GameState.eventFlags = new byte[eventCount];
      GameState.eventEndActions = new byte[eventCount];
      GameState.eventSteps = new int[eventCount][][];

      for(int i = 0; i < eventCount; ++i) {
         // Each step has 9 ints; the rows below fill fields 0 to 7.
         GameState.eventSteps[i] = new int[stepCounts[i]][9];
      }

      int eventIndex = 0;
      int stepIndex = 0;

      // The fill stops once eventCount end rows have been read, so rows after the last end row are
      // ignored.
      for(int row = 0; row < data.length && eventIndex < eventCount; ++row) {
         if(data[row][0] == 0) {
            // Header columns: 2 is the event id, 1 its trigger, 3 equal to 1 marks it required,
            // and 9 holds its flags; the end row's column 9 is the event's end action.
            GameState.eventIds[eventIndex] = data[row][2];
            GameState.eventTriggers[eventIndex] = data[row][1];
            stepIndex = 0;
            GameState.eventRequired[eventIndex] = data[row][3] == 1;
            GameState.eventFlags[eventIndex] = (byte)data[row][9];
         } else if(data[row][0] == 4) {
            GameState.eventEndActions[eventIndex] = (byte)data[row][9];
            ++eventIndex;
         } else if(data[row][0] == 1) {
            // Dialogue rows keep the text at field 1 from column 1, the highlight target at field
            // 2 from column 3, three dialogue arguments at fields 3 to 5 from columns 4 to 6, and
            // the in and out directions at fields 6 and 7 from columns 7 and 8.
            GameState.eventSteps[eventIndex][stepIndex][0] = data[row][0];
            GameState.eventSteps[eventIndex][stepIndex][1] = data[row][1];
            GameState.eventSteps[eventIndex][stepIndex][2] = data[row][3];
            GameState.eventSteps[eventIndex][stepIndex][3] = data[row][4];
            GameState.eventSteps[eventIndex][stepIndex][4] = data[row][5];
            GameState.eventSteps[eventIndex][stepIndex][5] = data[row][6];
            GameState.eventSteps[eventIndex][stepIndex][6] = data[row][7];
            GameState.eventSteps[eventIndex][stepIndex][7] = data[row][8];
            ++stepIndex;
         } else if(data[row][0] == 2) {
            // Wait rows swap columns: column 3 becomes field 1, the target and trigger id, and
            // column 1 becomes field 2, the pass-through flag; unused fields get -1 or 0.
            GameState.eventSteps[eventIndex][stepIndex][0] = data[row][0];
            GameState.eventSteps[eventIndex][stepIndex][1] = data[row][3];
            GameState.eventSteps[eventIndex][stepIndex][2] = data[row][1];
            GameState.eventSteps[eventIndex][stepIndex][3] = -1;
            GameState.eventSteps[eventIndex][stepIndex][4] = -1;
            GameState.eventSteps[eventIndex][stepIndex][5] = -1;
            GameState.eventSteps[eventIndex][stepIndex][6] = 0;
            GameState.eventSteps[eventIndex][stepIndex][7] = 0;
            ++stepIndex;
         } else if(data[row][0] == 3) {
            // Action rows store the action number from column 3 in field 1 and column 2 in field
            // 2.
            GameState.eventSteps[eventIndex][stepIndex][0] = data[row][0];
            GameState.eventSteps[eventIndex][stepIndex][1] = data[row][3];
            GameState.eventSteps[eventIndex][stepIndex][2] = data[row][2];
            GameState.eventSteps[eventIndex][stepIndex][3] = -1;
            GameState.eventSteps[eventIndex][stepIndex][4] = -1;
            GameState.eventSteps[eventIndex][stepIndex][5] = -1;
            GameState.eventSteps[eventIndex][stepIndex][6] = 0;
            GameState.eventSteps[eventIndex][stepIndex][7] = 0;
            ++stepIndex;
         }
      }

   }

   /**
    * Options menu 30: mode 0 marks target 18, writes the toggle labels and sets slider entry 7 to
    * sliderValue and entry 8 to 0; mode 5 toggles music (entry 3) or sound (entry 9), saving
    * settings and relabelling after each; mode 2 runs updateOptions.
    */
   public static void handleOptionsMenu(int mode, int data) {
      if(mode == 0) {
         GameState.clearInput();
         GameFlow.setMarked(18, true);
         refreshOptionLabels();
         GameState.setElementValue(30, 7, 27, GameState.sliderValue);
         GameState.setElementValue(30, 8, 27, 0);
      }

      if(mode == 5) {
         switch (data) {
            case 3:
               // The assignment toggles musicEnabled and tests the new value. Turning music on
               // restarts it with track 7 when musicContext is 5 and track 6 otherwise; turning it
               // off stops both audio and music.
               if(GameState.musicEnabled = !GameState.musicEnabled) {
                  if(GameState.musicContext != 5) {
                     GameState.stopAudio();
                     GameState.startMusic(6, false);
                  } else {
                     GameState.stopAudio();
                     GameState.startMusic(7, false);
                  }
               } else {
                  GameState.stopAudio();
                  GameState.stopMusic();
               }

               SaveManager.saveSettings();
               refreshOptionLabels();
               break;
            case 9:
               // Turning sound on plays sound 24 right away; turning it off plays nothing.
               if(GameState.soundEnabled = !GameState.soundEnabled) {
                  GameState.stopAudio();
                  GameState.playSound(24);
               }

               SaveManager.saveSettings();
               refreshOptionLabels();
         }
      }

      if(mode == 2) {
         GameState.updateOptions();
      }

   }

   /**
    * Each toggle gets values 7 and 39 with text 2129 when on, or 48 and 49 with text 2130 when
    * off. Only the music toggle is highlighted, and only while settingsLocked is 0.
    */
   static void refreshOptionLabels() {
      if(GameState.musicEnabled) {
         GameState.setElementValue(30, 3, 7, 7);
         GameState.setElementValue(30, 3, 9, 39);
         GameState.setElementText(30, 3, GameState.getText(2129));
         if(GameState.settingsLocked == 0) {
            GameState.setElementHighlighted(30, 3, true);
         } else {
            GameState.setElementHighlighted(30, 3, false);
         }
      } else {
         GameState.setElementValue(30, 3, 7, 48);
         GameState.setElementValue(30, 3, 9, 49);
         GameState.setElementText(30, 3, GameState.getText(2130));
         if(GameState.settingsLocked == 0) {
            GameState.setElementHighlighted(30, 3, true);
         } else {
            GameState.setElementHighlighted(30, 3, false);
         }
      }

      if(GameState.soundEnabled) {
         GameState.setElementValue(30, 9, 7, 7);
         GameState.setElementValue(30, 9, 9, 39);
         GameState.setElementText(30, 9, GameState.getText(2129));
      } else {
         GameState.setElementValue(30, 9, 7, 48);
         GameState.setElementValue(30, 9, 9, 49);
         GameState.setElementText(30, 9, GameState.getText(2130));
      }

   }

   /**
    * Garage menu 39: mode 0 loads sprite 40 and fills the slots, 2 plays the unlock sound, 5
    * opens a slot, and 3 draws.
    */
   public static void handleGarageMenu(int mode, int data) {
      if(mode == 0) {
         GameCanvas.openPack("/9");
         SceneController.loadSprite(40, 6, 1);
         GameCanvas.closePack();
         GameState.clearInput();
         GameState.resetScroll(39);
         // Clearing newSlotUnlocked before refreshGarageSlots leaves that call alone to decide
         // whether the unlock sound plays on this visit.
         GameState.selectionCache = null;
         GameState.newSlotUnlocked = false;
         refreshGarageSlots();
      }

      if(mode == 2) {
         GameState.handleMenuInput(GameState.currentMenu);
         // The unlock sound waits until no restriction is set and the popup is closed, then plays
         // once and clears the flag.
         if(GameState.newSlotUnlocked && !ScreenLayout.anyRestrictionSet() && GameState.isPopupClosed()) {
            if(!GameState.isMusicPlaying()) {
               GameState.stopAudio();
            }

            GameState.playSound(35);
            GameState.newSlotUnlocked = false;
         }
      }

      if(mode == 5) {
         // The back key shows layer 1 only while a required tutorial event is unfinished.
         if(ScreenLayout.tryTriggerOnce() && !allRequiredDone()) {
            GameState.showLayer(1, true);
         }

         switch (data) {
            default:
               break;
            case 2:
            case 3:
            case 4:
            case 5:
            case 6:
               // Entries 2 to 6 are slots 0 to 4; a slot in state 0 shows a dialog with texts 349
               // and 2156, and any other state opens screen 2047 for it and fires tutorial trigger
               // 15.
               if(GameState.slotStates[data - 2] == 0) {
                  if(GameState.slotStates[data - 2] == 0) {
                     GameState.showDialog(0, GameState.getText(349), 1, GameState.getText(2156));
                  }
               } else {
                  GameState.playSound(24);
                  GameState.scrollTarget = -1;
                  GameState.selectedSlot = data - 2;
                  GameState.changeScreen(2047);
                  checkTrigger(15);
               }
         }
      }

      if(mode == 3) {
         GameState.drawMenu(39);
      }

   }

   /**
    * Updates each slot's entries of menu 39 from slotStates, with per-slot ids at fixed offsets,
    * so slot 2 uses entries 9, 14, 19, 29, 34, 39 and 59. A slot in state 2 not yet shown as
    * unlocked is moved to encodeStatus(1) and sets newSlotUnlocked, which handleGarageMenu mode 2
    * turns into a single sound.
    */
   static void refreshGarageSlots() {
      for(int slot = 0; slot < GameState.garageSlots.length; ++slot) {
         int slotState;
         if((slotState = GameState.slotStates[slot]) == 0) {
            GameState.setElementVisible(39, slot + 7, true);
            GameState.setSlotUnlocked(slot, false);
            GameState.setElementVisible(39, slot + 32, false);
            GameState.setElementLabel(39, slot + 27, GameState.getText(5122));
         } else if(slotState == 2 && !GameState.hasSeenUnlock()) {
            GameState.slotStates[slot] = GameState.encodeStatus(1);
            GameState.newSlotUnlocked = true;
            GameState.setElementVisible(39, slot + 7, false);
            GameState.setSlotUnlocked(slot, true);
            GameState.setElementVisible(39, slot + 17, true);
            GameState.setElementVisible(39, slot + 12, true);
            GameState.setElementVisible(39, slot + 32, true);
            // The label fills template 6 twice: the cost replaces % and the star sum replaces #,
            // so cost 20 and 7 stars put 20 where % was and 7 where # was.
            int cost = GameState.getSlotCost(slot);
            int stars = SceneController.sumSpawnValue(slot);
            String template = GameState.getText(6);
            GameState.formatArgs[0] = GameCanvas.formatNumber(cost, GameState.numberFormat);
            String withCost = GameState.replaceArg(template, GameState.formatArgs, '%');
            GameState.formatArgs[0] = GameCanvas.formatNumber(stars, GameState.numberFormat);
            GameState.setElementLabel(39, slot + 27, GameState.replaceArg(withCost, GameState.formatArgs, '#'));
         } else {
            GameState.setElementVisible(39, slot + 7, false);
            GameState.setSlotUnlocked(slot, true);
            GameState.setElementVisible(39, slot + 32, true);
            int cost = GameState.getSlotCost(slot);
            int stars = SceneController.sumSpawnValue(slot);
            String template = GameState.getText(6);
            GameState.formatArgs[0] = GameCanvas.formatNumber(cost, GameState.numberFormat);
            String withCost = GameState.replaceArg(template, GameState.formatArgs, '%');
            GameState.formatArgs[0] = GameCanvas.formatNumber(stars, GameState.numberFormat);
            GameState.setElementLabel(39, slot + 27, GameState.replaceArg(withCost, GameState.formatArgs, '#'));
         }

         String slotTitle = GameState.getText(28);
         GameState.formatArgs[0] = GameCanvas.formatNumber(slot + 1, GameState.numberFormat);
         GameState.setElementLabel(39, slot + 57, GameState.replaceArg(slotTitle, GameState.formatArgs, '#'));
         // slotState keeps the value read at the start of the iteration, so the state 2 rewrite
         // above does not change this test.
         if(slotState == 3) {
            GameState.setElementVisible(39, slot + 37, true);
         }

         // Achievement 11 depends on slot 0 only and is checked on every iteration.
         if(GameState.slotStates[0] == 3) {
            GameState.unlockAchievement(11);
         }
      }

   }

   /**
    * Shows the upgrade items of selectedSlot as a scroll list on menu 41, built from menu 42 cells
    * of nine entries each. Mode 0 builds the list, unlocks items whose star requirement is met and
    * scrolls back to scrollTarget; mode 2 handles scrolling and taps through handleTouchTarget;
    * mode 13 draws the list at its scroll offset; mode 1 drops the list.
    */
   public static void updateUpgradeScreen(int mode) {
      if(mode == 0) {
         GameState.upgradeTimer = 0;
         GameState.clearInput();
         GameCanvas.openPack("/9");
         SceneController.loadSprite(40, 6, 1);
         GameCanvas.closePack();
         GameFlow.setMarked(GameFlow.indexOfTarget(GameState.currentMenu), true);
         // Achievement 14 and the visit mark happen only on the first visit to the slot.
         if(GameState.getSlotVisits(GameState.selectedSlot) == 0) {
            GameCanvas.openPack("/7");
            GameState.unlockAchievement(14);
            GameState.markSlotVisited(GameState.selectedSlot);
            GameCanvas.closePack();
         }

         String template = GameState.getText(6);
         GameState.formatArgs[0] = GameCanvas.formatNumber(SceneController.sumSpawnValue(GameState.selectedSlot), GameState.numberFormat);
         // Here # gets the star sum and % the cost, the same placement refreshGarageSlots uses,
         // applied in the other order.
         String withStars = GameState.replaceArg(template, GameState.formatArgs, '#');
         GameState.formatArgs[0] = GameCanvas.formatNumber(GameState.getSlotCost(GameState.selectedSlot), GameState.numberFormat);
         GameState.setElementLabel(41, 8, GameState.replaceArg(withStars, GameState.formatArgs, '%'));
         GameState.setMenuOpen(33, true, false);
         // The scroll list is created once and reused; mode 1 sets it to null, so the next setup
         // creates a new one.
         if(GameState.upgradeList == null) {
            GameState.upgradeList = new ScrollLayout(0, 0, 0);
         }

         GameState.listHeight = GameState.defaultLayouts[41][3][8];
         GameState.setElementValue(41, 3, 8, GameState.listHeight);
         int slot = GameState.selectedSlot;
         int itemCount = 0;

         // itemCount is the number of spawnTable rows whose column 0 is the slot.
         for(int i = 0; i < GameState.spawnTable.length; ++i) {
            if(GameState.spawnTable[i][0] == slot) {
               ++itemCount;
            }
         }

         GameState.upgradeList.allocate(itemCount);
         GameState.attachScroll(41, 3, GameState.upgradeList);
         GameState.upgradeList.setSpacing(2);
         GameState.upgradeList.setOrientation(1);
         GameState.upgradeList.resetPosition();
         GameState.getElementClipRect(GameState.listRect, 41, 3);
         GameState.resetScroll(42);
         // Content size is one cell plus 9 per further item, so 4 items give the cell size plus
         // 27.
         GameState.setContentSize(42, GameState.getCellSize(42) + 9 * (itemCount - 1));

         // every item after the first gets its own copy of the nine template entries
         for(int item = 0; item < itemCount; ++item) {
            // Item n's entry k lives at id n * 9 + k, so item 2's entry 3 is 21; item 0 uses
            // template entries 0 to 8 as they are, and each copy is moved by its item's cell
            // offset in the list.
            if(item != 0) {
               for(int k = 0; k < 9; ++k) {
                  GameState.copyElement(42, k, item * 9 + k);
               }

               for(int k = 0; k < 9; ++k) {
                  short x = GameState.defaultLayouts[42][k][2];
                  short y = GameState.defaultLayouts[42][k][3];
                  GameState.setElementValue(42, item * 9 + k, 2, x + GameState.upgradeList.getCellOffsetX(item));
                  GameState.setElementValue(42, item * 9 + k, 3, y + GameState.upgradeList.getCellOffsetY(item));
               }
            }
         }

         for(int item = 0; item < itemCount; ++item) {
            int carId = SceneController.findSpawnX(GameState.selectedSlot, item);
            int upgradeSlot = GameState.selectedSlot;
            int remaining = item;
            // An item whose star requirement from findSpawnY is met by the slot's star sum gets
            // its spawnFlags row set to encodeStatus(1); the loop finds that row by counting
            // matching rows down from remaining, as getUpgradeState does.
            if(SceneController.sumSpawnValue(GameState.selectedSlot) >= SceneController.findSpawnY(upgradeSlot, remaining)) {
               for(int i = 0; i < GameState.spawnTable.length; ++i) {
                  if(GameState.spawnTable[i][0] == upgradeSlot && --remaining < 0) {
                     GameState.spawnFlags[i] = GameState.encodeStatus(1);
                     break;
                  }
               }
            }

            // State 0 items are locked: entry 3 is hidden, entry 1 gets value 8 = 1, and entry 8
            // shows text 7 with the requirement in place of #. Other items hide entries 6 and 4
            // and deactivate entry 8.
            if(getUpgradeState(GameState.selectedSlot, item) == 0) {
               GameState.setElementVisible(42, 3 + item * 9, false);
               GameState.setElementValue(42, 1 + item * 9, 8, 1);
               String requirementText = GameState.getText(7);
               GameState.formatArgs[0] = GameCanvas.formatNumber(SceneController.findSpawnY(GameState.selectedSlot, item), GameState.numberFormat);
               GameState.setElementLabel(42, 8 + item * 9, GameState.replaceArg(requirementText, GameState.formatArgs, '#'));
            } else {
               GameState.setElementVisible(42, 6 + item * 9, false);
               GameState.setElementVisible(42, 4 + item * 9, false);
               GameState.setElementActive(42, 8 + item * 9, false);
            }

            // Entry 3's frame is the item's status level plus 37.
            GameState.setElementFrame(42, 3 + item * 9, RaceTrack.getStatusLevel(carId) + 37);
            int category = GameState.getTableValue(0, carId, 11);
            switch (GameState.getTableValue(0, SceneController.findSpawnZ(GameState.selectedSlot, item), 11)) {
               case 0:
                  GameState.setElementFrame(42, 5 + item * 9, 0);
                  GameState.setElementColor(42, 5 + item * 9, 1);
                  break;
               case 1:
                  GameState.setElementFrame(42, 5 + item * 9, 1);
                  GameState.setElementColor(42, 5 + item * 9, 0);
                  break;
               case 2:
                  GameState.setElementFrame(42, 5 + item * 9, 2);
                  GameState.setElementColor(42, 5 + item * 9, 2);
            }

            GameState.setElementLabel(42, 7 + item * 9, GameState.getText(category + 3189));
            int frame = -1;
            // Category frames: 0 gives 6, 1 gives 7, 11 gives 10, 12 gives 8, 17 gives 9, and any
            // other -1; this setElementFrame on entry 5 is written last, so it is the frame entry
            // 5 keeps.
            switch (category) {
               case 0:
                  frame = 6;
                  break;
               case 1:
                  frame = 7;
                  break;
               case 11:
                  frame = 10;
                  break;
               case 12:
                  frame = 8;
                  break;
               case 17:
                  frame = 9;
            }

            GameState.setElementFrame(42, 5 + item * 9, frame);
         }

         // When an item was opened earlier, its cell offset, limited against the content width
         // minus the view width, is stored negated as offsetX; scrollTarget is cleared afterwards
         // so it applies only once.
         if(GameState.scrollTarget != -1) {
            int itemX = GameState.upgradeList.getCellOffsetX(GameState.scrollTarget);
            if(itemX > -(GameState.upgradeList.getContentWidth() - GameState.upgradeList.computeWidth())) {
               itemX = -(GameState.upgradeList.getContentWidth() - GameState.upgradeList.computeWidth());
            }

            GameState.upgradeList.offsetX = -itemX;
         }

         GameState.scrollTarget = -1;
         GameState.unlockAchievement(8);
         if(GameState.upgradeTutorialPending) {
            GameState.unlockAchievement(24);
         }

         GameState.setElementValue(41, 5, 11, 1);
         GameState.setElementValue(41, 6, 11, 1);
      }

      if(mode == 2) {
         // Entry 6 shows while the list can scroll further, and entry 5 while the offset is below
         // 0.
         GameState.setElementVisible(41, 6, GameState.upgradeList.getOffsetX() > -(GameState.upgradeList.computeWidth() - GameState.upgradeList.contentWidth));
         GameState.setElementVisible(41, 5, GameState.upgradeList.getOffsetX() < 0);
         GameState.handleMenuInput(GameState.currentMenu);
         // Scrolling, inertia and dragging are allowed only once every required tutorial event is
         // done.
         if(allRequiredDone()) {
            GameState.upgradeList.updateScroll();
         }

         if(GameState.pointInBox(GameState.pointerX, GameState.pointerY, GameState.listRect[0], GameState.listRect[1], GameState.listRect[2], GameState.listRect[3])) {
            if(allRequiredDone() && GameState.isDragged()) {
               GameState.upgradeList.scrollBy(GameState.touchX, GameState.touchY);
            }

            // A press starts a possible tap; a drag keeps it only while the press-to-drag distance
            // is under 5 pixels on both axes.
            if(GameState.isPressed()) {
               GameState.tapCandidate = true;
            }

            if(GameState.isPressed()) {
               handleTouchTarget(0, 0, GameState.pressEvent);
            }

            if(GameState.isDragged()) {
               handleTouchTarget(0, 0, GameState.dragEvent);
               int distX = GameState.pressX - GameState.dragX;
               if(distX < 0) {
                  distX = -distX;
               }

               int distY = GameState.pressY - GameState.dragY;
               if(distY < 0) {
                  distY = -distY;
               }

               // a drag of under 5 pixels still counts as a tap
               if(distX < 5 && distY < 5) {
                  GameState.tapCandidate = true;
               } else {
                  GameState.tapCandidate = false;
               }
            }

            // On release the scroll speed is set from the touch motion; a release that was a tap
            // is hit-tested at the real point, while one after a real drag is hit-tested with
            // offsets of 10000, as is any pointer outside the list.
            if(GameState.isReleased()) {
               GameState.upgradeList.setScrollSpeed(GameState.touchX, GameState.touchY, 4);
               if(!GameState.tapCandidate) {
                  GameState.setElementVisible(41, 6, GameState.upgradeList.getOffsetX() > -(GameState.upgradeList.computeWidth() - GameState.upgradeList.contentWidth));
                  GameState.setElementVisible(41, 5, GameState.upgradeList.getOffsetX() < 0);
                  if(GameState.upgradeList.getOffsetX() < 0 && GameState.upgradeList.getOffsetX() > GameState.upgradeList.contentWidth - GameState.upgradeList.computeWidth()) {
                     int deltaY;
                     // Inside the scroll range, a mostly horizontal drag plays sound 25: start 10,
                     // 50 to end 90, 60 gives deltaX 80 against deltaY 10.
                     if(GameState.startY > GameState.endY) {
                        deltaY = GameState.startY - GameState.endY;
                     } else {
                        deltaY = GameState.endY - GameState.startY;
                     }

                     int deltaX;
                     if(GameState.startX > GameState.endX) {
                        deltaX = GameState.startX - GameState.endX;
                     } else {
                        deltaX = GameState.endX - GameState.startX;
                     }

                     if(deltaX > deltaY) {
                        GameState.playSound(25);
                     }
                  }

                  handleTouchTarget(10000, 10000, GameState.releaseEvent);
               } else {
                  handleTouchTarget(0, 0, GameState.releaseEvent);
               }
            }
         } else {
            handleTouchTarget(10000, 10000, GameState.releaseEvent);
         }

         // While the list is still scrolling the cooldown is held at 0, and handleTouchTarget
         // accepts a tap only at 400 or more.
         if(ScrollLayout.scrolling) {
            GameState.inputCooldown = 0;
         }

         // At step 5 or 7 of event 24, before tutorialComplete is set, the event ends here: the
         // arrow is hidden and the event is marked done without running advanceEvent's end
         // actions.
         if(GameState.eventStep == 7 && GameState.currentEvent == 24 && !GameState.tutorialComplete || GameState.eventStep == 5 && GameState.currentEvent == 24 && !GameState.tutorialComplete) {
            GameState.setElementVisible(21, 4, false);
            GameState.eventStates[GameState.currentEvent] = (GameState.eventStatus = 2);
            GameState.currentEvent = GameState.eventStep = -1;
         }
      }

      // The back key shows layer 1 only while a required event is unfinished.
      if(mode == 5 && ScreenLayout.tryTriggerOnce() && !allRequiredDone()) {
         GameState.showLayer(1, true);
      }

      if(mode == 1) {
         GameState.upgradeList = null;
      }

      // Mode 13 draws layer 42 at the scroll offset, then resets the clip to the full screen.
      if(mode == 13) {
         GameState.drawLayer(42, GameState.upgradeList.getOffsetX(), GameState.upgradeList.getOffsetY());
         GameCanvas.setClip(GameCanvas.graphics, 0, 0, GameCanvas.SCREEN_WIDTH, GameCanvas.SCREEN_HEIGHT, true);
      }

   }

   /**
    * Acts only on a release that hits a menu 42 cell while the list is not scrolling and the
    * cooldown has reached 400. The hit point is shifted by the list's scroll offset plus the given
    * offsets, and the cell id splits into item cellIndex / 9 and entry cellIndex % 9, so id 19 is
    * item 2's entry 1. Only entry 1 responds: a locked item plays sound 22, and any other opens
    * screen 2003 for the item and fires triggers 16 and 18.
    */
   private static void handleTouchTarget(int offsetX, int offsetY, int pressType) {
      int cellIndex;
      if((cellIndex = GameState.hitTestEntry(42, GameState.upgradeList.getOffsetX() + offsetX, GameState.upgradeList.getOffsetY() + offsetY)) != -1 && pressType == GameState.releaseEvent && !ScrollLayout.scrolling && GameState.inputCooldown >= 400) {
         int item = cellIndex / 9;
         switch (cellIndex % 9) {
            default:
               break;
            case 1:
               if(getUpgradeState(GameState.selectedSlot, item) == 0) {
                  GameState.playSound(22);
               } else {
                  GameState.playSound(24);
                  GameState.openedFromRepair = false;
                  GameState.selectedItem = SceneController.findSpawnX(GameState.selectedSlot, item);
                  // scrollTarget is kept so that mode 0 scrolls back to this item when the screen
                  // is built again.
                  GameState.scrollTarget = item;
                  checkTrigger(16);
                  checkTrigger(18);
                  GameState.changeScreen(2003);
               }
         }
      }

   }

   /**
    * State of the item-th upgradeTable row of the slot, or -1 when the slot has fewer rows.
    */
   private static int getUpgradeState(int slot, int item) {
      for(int i = 0; i < GameState.spawnTable.length; ++i) {
         // --item counts matching rows down, so item 0 returns the slot's first row and item 2 its
         // third.
         if(GameState.spawnTable[i][0] == slot && --item < 0) {
            return GameState.spawnFlags[i];
         }
      }

      return -1;
   }

   /**
    * Repair screen, menu 44, for selectedSlot: mode 0 compares the slot's star sum with its cost,
    * advances the slot state when there are enough stars, and sets the entries, driver portrait
    * and rival category; mode 2 plays the unlock sound once and blinks entry 15 while entry 0 is
    * held with enough total stars; mode 5 entries 3 and 4 open screen 2003 for the slot's item.
    */
   public static void updateRepairScreen(int mode, int data) {
      if(mode == 0) {
         GameState.clearInput();
         GameState.selectionCache = null;
         GameState.repairCache = null;
         GameState.repairUnlocked = false;
         int driver = GameState.garageSlots[GameState.selectedSlot][3];
         int requiredStars = GameState.getSlotCost(GameState.selectedSlot);
         int stars = SceneController.sumSpawnValue(GameState.selectedSlot);
         int rival = GameState.garageSlots[GameState.selectedSlot][2];
         // With enough stars, a slot in state 1 moves to encodeStatus(5); a slot found at 5 with
         // enough stars then becomes encodeStatus(4) and sets repairUnlocked, which mode 2 turns
         // into sound 35 once the dialog is closed.
         if(stars >= requiredStars) {
            GameState.unlockAchievement(10);
            if(GameState.slotStates[GameState.selectedSlot] == 1) {
               GameState.slotStates[GameState.selectedSlot] = GameState.encodeStatus(5);
            }
         }

         if(GameState.slotStates[GameState.selectedSlot] == 5 && stars >= requiredStars) {
            GameState.repairUnlocked = true;
            GameState.setElementVisible(44, 17, true);
            GameState.slotStates[GameState.selectedSlot] = GameState.encodeStatus(4);
         }

         // Entry 16 is shown and entry 14 blinks only while stars are below the cost, and entry
         // 0's flag is the opposite.
         GameState.setElementVisible(44, 16, stars < requiredStars);
         GameState.setElementFlag(44, 0, stars >= requiredStars);
         GameState.setElementBlink(44, 14, stars < requiredStars);
         if(stars >= requiredStars) {
            // In state 3 entry 4 is enabled and entry 19 shown, otherwise entry 3 is enabled; both
            // branches deactivate entries 6 and 7, hide entry 5, and set entry 8's frame to 0 for
            // state 3 and 2 otherwise.
            if(GameState.slotStates[GameState.selectedSlot] == 3) {
               GameState.setElementFrame(44, 8, 0);
               GameState.setElementActive(44, 7, false);
               GameState.setElementEnabled(44, 4, true);
               GameState.setElementActive(44, 6, false);
               GameState.setElementVisible(44, 5, false);
               GameState.setElementVisible(44, 19, true);
            } else {
               GameState.setElementFrame(44, 8, 2);
               GameState.setElementActive(44, 7, false);
               GameState.setElementEnabled(44, 3, true);
               GameState.setElementActive(44, 6, false);
               GameState.setElementVisible(44, 5, false);
            }
         } else {
            GameState.setElementFrame(44, 8, 2);
         }

         GameState.setElementLabel(44, 6, GameCanvas.formatNumber(requiredStars, GameState.numberFormat));
         // The driver portrait comes from table 0 column 2 and is loaded from pack /7 with the id
         // minus 7 as second argument, like the non-42 portraits in updateRaceIntro.
         int spriteId = GameState.getTableValue(0, driver, 2);
         GameCanvas.openPack("/7");
         SceneController.loadSprite(spriteId, spriteId - 7, 1);
         GameCanvas.closePack();
         GameState.setElementSprite(44, 10, GameState.getTableValue(0, driver, 2));
         // The rival's category 0, 1 or 2 sets entry 13's frame to 0, 1 or 2 and its color to 1, 0
         // or 2, the same mapping the upgrade screen uses.
         switch (GameState.getTableValue(0, rival, 11)) {
            case 0:
               GameState.setElementFrame(44, 13, 0);
               GameState.setElementColor(44, 13, 1);
               break;
            case 1:
               GameState.setElementFrame(44, 13, 1);
               GameState.setElementColor(44, 13, 0);
               break;
            case 2:
               GameState.setElementFrame(44, 13, 2);
               GameState.setElementColor(44, 13, 2);
         }
      }

      if(mode == 2) {
         if(GameState.repairUnlocked && !ScreenLayout.anyRestrictionSet() && GameState.isDialogClosed()) {
            GameState.playSound(35);
            GameState.repairUnlocked = false;
         }

         GameState.handleMenuInput(GameState.currentMenu);
         if(GameState.getTotalStars() >= GameState.getSlotCost(GameState.selectedSlot) && GameState.isElementPressed(44, 0)) {
            GameState.setElementBlink(44, 15, true);
         } else {
            GameState.setElementBlink(44, 15, false);
         }
      }

      if(mode == 5) {
         switch (data) {
            default:
               break;
            case 3:
            case 4:
               GameState.playSound(24);
               GameState.openedFromRepair = true;
               // Both entries open the slot's garageSlots column 0 as selectedItem;
               // openedFromRepair is set here and cleared on the upgrade screen's item path.
               GameState.selectedItem = GameState.garageSlots[GameState.selectedSlot][0];
               GameState.changeScreen(2003);
         }
      }

   }
}
