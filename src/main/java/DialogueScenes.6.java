public final class DialogueScenes extends GameEngine {

    public static void updateScreen(int screenId) {
        int carCount, panelCount, row, col;
        String offText;

        if (screenId == 0) {
            inputDelay = 0;
            resetInput();
            FileUtil.openPack("/9");
            loadPackEntries(40, 6);
            FileUtil.closePack();
            setFlag(findIndexById(currentSceneId), true);
            if (getVisitCount(currentLocation) == 0) {
                FileUtil.openPack("/7");
                triggerEvent(14);
                markVisited(currentLocation);
            }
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
            // Panel group 42 holds one 9-element template. It grows by 9 elements for each car
            // after the first, so 3 cars need 18 extra slots on top of the template.
            setElementCount(42, getElementCount(42) + (panelCount - 1) * 9);
            for (int carIdx = 0; carIdx < panelCount; carIdx++) {
                if (carIdx != 0) {
                    for (int i = 0; i < 9; i++) {
                        // Panel n reuses template element i at index n*9+i. Every later per-car
                        // access uses this "part + carIdx * 9" layout.
                        copyElement(42, i, carIdx * 9 + i);
                    }
                    for (int i = 0; i < 9; i++) {
                        short baseX = layoutData[42][i][2];
                        short baseY = layoutData[42][i][3];
                        // The copies are placed relative to the template's own position plus the
                        // item offset the scroller computed. Because of this, carScroller.layout()
                        // must run before this loop.
                        setElementProperty(42, carIdx * 9 + i, 2, baseX + carScroller.getItemX(carIdx));
                        setElementProperty(42, carIdx * 9 + i, 3, baseY + carScroller.getItemY(carIdx));
                    }
                }
            }
            for (int carIdx = 0; carIdx < panelCount; carIdx++) {
                // Entries are addressed by their rank among rows whose column 0 equals
                // currentLocation, not by their absolute row in carEntries.
                row = findEntryField1(currentLocation, carIdx);
                if (sumEntryCost(currentLocation) >= findEntryField2(currentLocation, carIdx)) {
                    // Mark the entry as available once the requirement is met
                    int tempIdx = carIdx;
                    // Walks to the carIdx-th entry for this location. tempIdx drops below zero
                    // exactly on that match, so with carIdx 2 the third matching row is chosen.
                    for (col = 0; col < carEntries.length; col++) {
                        if (carEntries[col][0] == currentLocation) {
                            if (--tempIdx < 0) {
                                // This unlock is never undone here. Once the location's total
                                // reaches the entry's requirement, the state is overwritten every
                                // time the screen opens.
                                carStates[col] = makeState(1);
                                break;
                            }
                        }
                    }
                }

                // A col of -1 means no matching row was found. That value falls into the unlocked
                // branch below, not the locked one.
                col = -1;
                int tempIdx = carIdx;
                for (int i = 0; i < carEntries.length; i++) {
                    if (carEntries[i][0] == currentLocation) {
                        if (--tempIdx < 0) {
                            col = carStates[i];
                            break;
                        }
                    }
                }
                // State 0 is locked. Parts 3 and 1 are hidden and disabled, and part 8 shows the
                // requirement through the '#' placeholder.
                if (col == 0) {
                    setVisible(42, 3 + carIdx * 9, false);
                    setEnabled(42, 1 + carIdx * 9, false);
                    offText = getText(7);
                    textArgs[0] = FileUtil.formatNumber(findEntryField2(currentLocation, carIdx), numberFormat);
                    setElementText(42, 8 + carIdx * 9, formatText(offText, textArgs, '#'));
                }
                else {
                    setVisible(42, 6 + carIdx * 9, false);
                    setVisible(42, 4 + carIdx * 9, false);
                    setHighlighted(42, 8 + carIdx * 9, false);
                }
                setFrame(42, 3 + carIdx * 9, getLevelFromByte(row) + 37);
                int carType = carSpecs[row][11];
                // Only values 0 to 2 change frame 5 here. Any later frame set on the same element
                // overrides this choice.
                switch (clamp(0, findEntryField3(currentLocation, carIdx), 11)) {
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
                // Car types other than 0, 1, 11, 12 and 17 leave col at -1, and that value is
                // passed to setFrame as is.
                switch (carType) {
                    case 0: col = 6; break;
                    case 1: col = 7; break;
                    case 11: col = 10; break;
                    case 12: col = 8; break;
                    case 17: col = 9; break;
                }
                // This overwrites the frame chosen by the switch on field 3 above, because both
                // target part 5.
                setFrame(42, 5 + carIdx * 9, col);
            }
            if (selectedCar != -1) {
                col = carScroller.getItemX(selectedCar);
                // The offset is kept within the scrollable range, so reopening the screen after a
                // purchase scrolls back toward the chosen car without scrolling past the end.
                if (col > -(carScroller.getLimit() - carScroller.getContentSize())) col = -(carScroller.getLimit() - carScroller.getContentSize());
                carScroller.targetOffset = -col;
            }
            // The selection is consumed once it has been used to restore the scroll position. It
            // is set again only when a buy button is tapped.
            selectedCar = -1;
            triggerEvent(8);
            if (hintsEnabled) triggerEvent(24);
            setElementProperty(41, 5, 11, 1);
            setElementProperty(41, 6, 11, 1);
        }
        if (screenId == 2) {
            // Arrow 6 shows while content remains to the right and arrow 5 while it remains to the
            // left. The scroll runs from 0 down to -(contentSize - viewSize).
            setVisible(41, 6, carScroller.getScrollX() > -(carScroller.getContentSize() - carScroller.viewSize));
            setVisible(41, 5, carScroller.getScrollX() < 0);
            updateScene(currentSceneId);
            carScroller.update();
            if (isInside(pointerX, pointerY, listBounds)) {
                if(allCharactersIdle() && isDragging()) {
                    carScroller.beginDrag(dragX, dragY);
                }
                if (isPressed()) isTap = true;
                if (isPressed()) handleTapAt(0, 0, pressEvent);
                if (isDragging()) {
                    handleTapAt(0, 0, dragEvent);
                    // Movement of under 5 pixels on both axes since the press still counts as a
                    // tap, so a small jitter does not cancel the buy action.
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
                        // The swipe sound plays only on a mainly horizontal drag that ends
                        // strictly inside the scroll range, not at either end.
                        if (carScroller.getScrollX() < 0 && carScroller.getScrollX() > carScroller.viewSize - carScroller.getContentSize()) {
                            if (dragStartY > dragEndY) row = dragStartY - dragEndY;
                            else row = dragEndY - dragStartY;
                            if (dragStartX > dragEndX) col = dragStartX - dragEndX;
                            else col = dragEndX - dragStartX;
                            if (col > row) playSound(25);
                        }
                        // Offsetting the hit test by 10000 puts it outside every element, so the
                        // release cancels any pressed state without firing a button.
                        handleTapAt(10000, 10000, releaseEvent);
                    }
                    else handleTapAt(0, 0, releaseEvent);
                }
            }
            else {
                handleTapAt(10000, 10000, releaseEvent);
            }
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
            // Panels are drawn at the scroller offset, so list content moves with the scroll while
            // the rest of the screen stays put.
            drawScene(42, carScroller.getScrollX(), carScroller.getScrollY());
            FileUtil.repaintArea(FileUtil.graphics, 0, 0, 320, 240, true);
        }
    }

    private static void handleTapAt(int x, int y, int eventType) {
        // Pointer coordinates are converted into list space by adding the scroll offset, so hits
        // line up with the panels placed at scrolled positions.
        int index = findElementAt(carScroller.getScrollX() + x, carScroller.getScrollY() + y);
        int entryIdx;
        if (index != -1) {
            if (eventType == releaseEvent) {
                // Taps are ignored while the list is still coasting or until idleTime reaches 400.
                // Any scroller motion resets idleTime to 0.
                if (!CarModel.isMoving && idleTime >= 400) {
                    // The index is decoded into car rank and part with the same 9-per-panel layout
                    // used when the panels were built. Only part 1, the buy button, does anything.
                    entryIdx = index / 9;
                    int part = index % 9;
                    switch (part) {
                        case 1:
                            playSound(24);
                            buyingLocation = false;

                            purchaseItemId = findEntryField1(currentLocation, entryIdx);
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
        if (screenId == 0) {
            resetInput();
            newUnlock = false;
            minColas = locations[currentLocation][3];
            cost = locations[currentLocation][1];
            entryCost = sumEntryCost(currentLocation);
            diff = locations[currentLocation][2];
            // State 1 moves to 5 once the location's total reaches its cost. State 5 then becomes
            // 4 in the same pass and sets newUnlock, so the unlock sound plays only once.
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
            setVisible(44, 16, entryCost < cost);
            setEnabled(44, 0, entryCost >= cost);
            setSoftKeyEnabled(14, entryCost < cost);
            if (entryCost >= cost) {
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
            row = clamp(0, minColas, 2);
            FileUtil.openPack("/7");
            // The second argument is row - 7, which is negative for every clamped row from 0 to 2.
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
            if (newUnlock && !hasAnyPanel()) {
                // The unlock sound waits until no panel is open and the transition has finished,
                // so it is not lost under an overlay.
                if(isTransitionDone()) {
                    playSound(32);
                    newUnlock = false;
                }
            }
            updateScene(currentSceneId);
            // This uses getTotalScore, while the setup above compares against sumEntryCost. Soft
            // key 15 also needs element 0 to be enabled.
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
        // The previous value is saved so refreshEntryLayout can see which scenes just became
        // inactive and flush their pending events.
        prevActiveScenes[index] = activeScenes[index];
        activeScenes[index] = active;
    }

    static void setFlag(int index, boolean enabled) {
        if (enabled) {
            // Bit 0x2 marks a scene that blocks input and notifications from reaching the scenes
            // after it in the list.
            sceneFlags[index] |= 0x2;
            return;
        }
        sceneFlags[index] &= ~0x2;
    }

    private static void markFlagged(int index) {
        sceneFlags[index] |= 0x4;
    }

    static void clearActiveStates(boolean force) {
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
        for (int i = 0; i < sceneCount; i++) {
            if (sceneIds[i] == entryId) return i;
        }
        return -1;
    }

    static void applyPendingActions() {
        for (int i = 0; i < sceneCount; i++) {
            if (isLocked(i)) {
                reloadLayout(i);
            }
        }
    }

    static void processActiveEntries() {
        boolean bl = false;
        int entryId, tx, ty, hoverElement, pressElement;
        for (int i = 0; i < sceneCount; i++) {
            if (isActive(i)) {
                entryId = sceneIds[i];
                // While a scene holds focus, every other scene is skipped for input.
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
            // Scanning stops at the first active blocking scene or once a scene has taken the
            // input. Later scenes never see that input.
            if (isActive(i) && (sceneFlags[i] & 2) != 0 || bl) {
                break;
            }
        }
        // Input is cleared only when no queued events remain, and never in game state 5.
        if (FileUtil.getQueuedCount() == 0 && gameState != 5) {
            resetInput();
        }
    }

    static void notifyActiveEntries() {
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

        // By default every scene is a candidate. The first scene with bit 0x4 caps drawing, so
        // scenes after it are treated as hidden.
        i = sceneCount - 1;
        for (j = 0; j < sceneCount; j++) {
            if ((sceneFlags[j] & 0x4) != 0) {
                i = j;
                break;
            }
        }
        handled = false;
        // Scenes are walked from last to first, so lower indices are drawn later and end up on
        // top.
        for (j = sceneCount - 1; j >= 0; j--) {
            entryId = sceneIds[j];
            if ((j > i) || (!isActive(j))) {
                // Deactivate
                if (sceneVisible[j]) {
                    sceneVisible[j] = false;
                    // Events 9 and 10 fire only when visibility changes. Events 3 and 4 wrap each
                    // draw.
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
            if (prevActiveScenes[j]) {
                if (!isActive(j)) {
                    // A scene that has just turned inactive receives one event 1 for each pending
                    // count, so no counted item is dropped.
                    while (pendingCounts[j] > 0) {
                        pendingCounts[j]--;
                        sendSceneEvent(entryId, 1);
                    }
                }
            }
            // The current state is copied into the previous state, which ends the transition for
            // the next frame.
            setActiveState(j, isActive(j));
        }
        if (handled) {
            font.drawString(FileUtil.graphics, "(Layout in progress)", 0, 0, 0);
        }
    }


    static void processMessageQueue() {
        while (msgCount > 0) {
            int k = msgQueue[0][3];
            if (isActive(k) != false) {
               // While the front message's scene is active, its timer advances and the queue stops
               // here. The & 0xFFFF keeps the timer within 16 bits, so it wraps after 65535.
               msgTimer = (msgTimer + FileUtil.frameTime) & 0xFFFF;
               return;
            }
            popMessage();
        }
    }

    static void initMessageBox() {
        int writeElement = msgQueue[0][0];

        msgTimer = 0;
        new StringBuffer().append("msgBox_InitializeMsgBox() - msgBoxType:").append(writeElement);
        switch (writeElement) {
            case 0:
                // Column 3 of the front entry records which scene index shows this box type.
                // processMessageQueue and the default result case both read it back.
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

        // Type 1, or type 0 while the game is in state 7, plays sound 22. Otherwise only box kinds
        // 4, 5 and 8 play sound 25.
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
        if (msgCount > 0) {
            // The fixed 20-entry queue is shifted down by one. The last slot keeps its old
            // contents, and msgCount marks how many entries are valid.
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
                // The next message is set up straight away, so its box and sound begin in the same
                // step.
                initMessageBox();
            }
        }
        if (msgCount > 0) {
            return true;
        }
        return false;
    }


    static void refreshMessageIcons() {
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
        int type = msgQueue[0][1];
        // Only option 0 counts as acceptance. Every other option counts as a decline and plays
        // sound 23.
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
            case 10:
                if (accepted != 0 && spendCounter(1, 0)) {
                    // Counter 0 is emptied by spending its entire current value.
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
                            // Item rows keep per-level durations for each upgrade kind in blocks
                            // of 5 columns, starting at 20, 45, 70 and 95. The values are in
                            // seconds, so 3 becomes 3000 ms.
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
            case 13: {
                if (accepted != 0) {
                    if (exitPending) {
                        exitPending = false;
                        closeMessage();
                        try {
                            // The pause gives the background task time to start before the handler
                            // returns.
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
                    // On a decline, every changed slot is set to state 2.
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
            default: {
                // Unlisted types hand the result back to the owning scene as value 8. There, 0
                // means accepted and 1 means declined.
                int sceneIndex = msgQueue[0][3];
                setSceneValue(sceneIds[sceneIndex], 8, accepted != 0 ? 0 : 1);
            }
        }
    }


    static void showStartupMessage() {
        try {
            // Setting exitPending first makes the later type-13 accept start the background task
            // and not confirm the exit.
            exitPending = true;
            pushMessage(1, getText(2165), 13, getText(2101));
        }
        catch (Exception e) {
        }
    }
}
