import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;

/**
 * The core: the game's static state and logic. The MIDlet creates the one instance, the canvas
 * on which the game runs; the screens extend it for its statics.
 */
class GameState extends GameCanvas {
    /**
     * The current state of the game.
     */
    static int state;
    /**
     * The link that the support task opens.
     */
    static String linkTarget;

    GameState() {
    }

    GameState(MIDlet m, Display d) {
        super(m, d);
        startBoot();
    }

    /**
     * Takes the game up again after the MIDlet was paused.
     */
    static void resumeGame() {
        paused = false;
    }

    final void applyInput(int kind, int a, int b) {
        takeInput(kind, a, b);
    }

    /**
     * A frame's input lasts until the next frame that takes none, so the panels and the state see
     * it once.
     */
    final void updateFrame() {
        if (GameCanvas.keyState(0) == 0) {
            clearFrameInput();
        }
        touchX = pointerX - lastPointerX;
        touchY = pointerY - lastPointerY;
        lastPointerX = pointerX;
        lastPointerY = pointerY;
        // The time since a list last moved (the slot list takes a tap only after 400 ms at rest).
        inputCooldown += GameCanvas.frameTime;
        runStateMachine();
    }

    final void drawFrame(Graphics g) {
        drawState(g);
    }

    static int wrapAngle(int angle, int turn) {
        angle %= turn;
        return angle < 0 ? angle + turn : angle;
    }

    /**
     * Heading from (x1, y1) to (x2, y2) in fullCircle units.
     */
    static int angleBetween(int x1, int y1, int x2, int y2, boolean wrap) {
        int a = Trig.angleOf(x2 - x1, y2 - y1);
        return wrap ? wrapAngle(a, fullCircle) : a;
    }

    // ---- states ----

    /**
     * The race kind of the race set up last (GameFlow.changeState(kind, level)); the app state is
     * `state`.
     */
    static int raceKind;
    /**
     * The state left when the current one was entered.
     */
    static int returnState = -1;
    /**
     * The screen a dialog asks for next (dialog action 14).
     */
    static int nextState;
    /**
     * The state that the next frame switches to, -1 for none.
     */
    private static int pendingState = -1;
    private static boolean pendingForce;
    /**
     * Events posted to the current state (changeScreen, startMessage), delivered at the next
     * update.
     */
    private static final int[] stateEvents = new int[16];
    private static int stateEventCount;

    /**
     * Switches to state s at the start of the next frame: the old state gets 3, the new one 2.
     * For state 3 the load list in loadSteps starts over. With force the state is entered again
     * even when it is the current one.
     */
    static void setState(int s, boolean force) {
        if (s == 3) {
            stepIndex = 0;
            stepCount = loadSteps == null ? 0 : loadSteps.length;
            stepsDone = stepCount == 0;
            requestDone = 0;
            spriteRequestsStarted = false;
        }
        pendingState = s;
        pendingForce = force;
    }

    static void switchScene(int s) {
        setState(s, false);
    }

    /**
     * Posts event ev (20xx) to the current state's handler.
     */
    static void changeScreen(int ev) {
        if (stateEventCount < stateEvents.length) {
            stateEvents[stateEventCount++] = ev;
        }
    }

    static void startMessage(int ev) {
        changeScreen(ev);
    }

    /**
     * Sends event ev to the handler of state s.
     */
    private static void stateEvent(int s, int ev) {
        switch (s) {
            case 3:
                break;
            case 5:
                raceEvent(ev);
                break;
            case 7:
            case 10:
                carScreenEvent(s, ev);
                break;
            case 9:
                SceneController.onStateChange(ev);
                break;
            case 11:
                afterRaceEvent(ev);
                break;
            case 12:
                listStateEvent(ev);
                break;
            case 15:
                if (ev == 2) {
                    GameFlow.changeState(0, trackIndex);
                }
                break;
            case 20:
                SceneController.onPhase(ev);
                break;
            case 25:
                SceneController.onMenuEvent(ev);
                break;
            case 26:
                SceneController.onRetryEvent(ev);
                break;
            case 27:
                ScreenLayout.handleEventCode(ev);
                break;
        }
    }

    /**
     * The per-frame work every menu state does, as the handlers in the screen files do it.
     */
    private static void updatePanels() {
        GameFlow.updateTargets();
        GameFlow.drainMessages();
        GameFlow.clearMarkedTargets();
    }

    /**
     * State 5: the race. The panels (HUD 26, popups) run as in the menus; the driving itself is
     * updateRace and drawRace.
     */
    private static void raceEvent(int ev) {
        if (ev == 2) {
            // The race's goals and timers from its stage row, and no forced result left from the
            // last race; the panels it raises give way to the race's own below.
            SaveManager.enterRace();
            GameFlow.clearAllActive(false);
            showLayer(26, true);
            showLayer(28, true);
        }
        if (ev == 3) {
            showLayer(26, false);
            showLayer(28, false);
        }
        if (ev == 4) {
            if (quitRequested) {
                quitRequested = false;
                exitRace();
            }
            if ((keysPressed & 128) != 0) {
                showLayer(13, true);
            }
            updateRace();
            GarageScreen.updateProgress();
            updatePanels();
        }
        if (ev == 5) {
            drawRace(GameCanvas.graphics);
            GameFlow.updateLayout();
        }
        if (ev == 1001) {
            pauseRace(true, 0, true);
        }
    }

    /**
     * States 7 (car screen) and 10 (the car of a slot item): panel 24, GarageScreen.onEvent.
     * Race goes through event 2007 (career) or state 15; back returns to the slot lists from
     * state 10, to the carousel from state 7.
     */
    private static void carScreenEvent(int s, int ev) {
        if (ev == 2) {
            // The race of the screen: the career slot's race chosen in the slot list (10, its
            // stage selectedItem, entered through state 15), the carousel's stage in a quick race
            // (7, through event 2007).
            rankLocked = s == 10;
            currentLevel = pendingLevel = s == 10 ? selectedSlot : currentStage;
            retryTarget = trackIndex = s == 10 ? selectedItem : currentStage;
            GameFlow.clearAllActive(false);
            GameFlow.refreshAll();
            showLayer(24, true);
        }
        if (ev == 3) {
            showLayer(24, false);
        }
        if (ev == 4) {
            updatePanels();
            updateSlides();
        }
        if (ev == 5) {
            GameFlow.updateLayout();
        }
        if (ev == 6) {
            onLeftSoftkey();
        }
        if (ev == 7) {
            onRightSoftkey();
        }
        if (ev == 1001) {
            switchScene(s == 10 ? 26 : 27);
        }
        if (ev == 2007) {
            SceneController.onRetryEvent(2007);
        }
    }

    /**
     * State 11: back from a race with a story event pending; the event's dialogues run on the
     * main-menu panels, then the main menu follows.
     */
    private static void afterRaceEvent(int ev) {
        if (ev == 2) {
            GameFlow.clearAllActive(false);
            GameFlow.refreshAll();
            pendingEvent = false;
        }
        if (ev == 4) {
            updatePanels();
            if (msgCount == 0 && !Validator.hasActiveEvent()) {
                switchScene(20);
            }
        }
        if (ev == 5) {
            GameFlow.updateLayout();
        }
        if (ev == 1001) {
            switchScene(20);
        }
    }

    /**
     * State 12: the item list of panel 19 (demo start); its back event 2018 leads to the main
     * menu.
     */
    private static void listStateEvent(int ev) {
        if (ev == 2) {
            GameFlow.clearAllActive(false);
            GameFlow.refreshAll();
            showLayer(19, true);
        }
        if (ev == 3) {
            showLayer(19, false);
        }
        if (ev == 4) {
            updatePanels();
        }
        if (ev == 5) {
            GameFlow.updateLayout();
        }
        if (ev == 2018 || ev == 1001) {
            switchScene(20);
        }
    }

    /**
     * The state machine's frame: a pending switch (3 leave, 2 enter), the posted events, then
     * loading (state 3) or the state's update (4). Back (1001) goes to the state before the
     * panels run, and once more after them for a back that a panel raised (the title bar's).
     */
    static void runStateMachine() {
        if (pendingState >= 0 && (pendingState != state || pendingForce)) {
            int next = pendingState;
            pendingState = -1;
            stateEvent(state, 3);
            returnState = state;
            state = next;
            stateEventCount = 0;
            clearInput();
            // The new screen's panels start without the marks of the last one.
            for (int i = 0; i < PANEL_COUNT; i++) {
                flags[i] &= ~0x6;
            }
            stateEvent(state, 2);
        }
        pendingState = pendingState == state ? -1 : pendingState;
        sendBack();
        int count = stateEventCount;
        for (int i = 0; i < count; i++) {
            stateEvent(state, stateEvents[i]);
        }
        System.arraycopy(stateEvents, count, stateEvents, 0, stateEventCount - count);
        stateEventCount -= count;
        if (state == 3) {
            GameFlow.runStep();
            if (stepsDone) {
                switchScene(nextLoadStep);
            }
        } else {
            stateEvent(state, 4);
        }
        sendBack();
    }

    /**
     * Back (action 19) to the state as 1001, unless a panel took it or a box is up.
     */
    private static void sendBack() {
        if (GameCanvas.isActionActive(19) && !triggerUsed && !isModalOpen()) {
            GameCanvas.actionsPressed &= ~(1 << 19);
            stateEvent(state, 1001);
        }
    }

    /**
     * True while a message or dialogue box (panels 2 to 7 and 14), the debug or tuning menu (12,
     * 13) or the about or help pages (22, 23) are up: back then goes to them
     * (ScreenLayout.tryTriggerOnce) and not to the state.
     */
    private static boolean isModalOpen() {
        for (int i = 2; i < 24; i++) {
            if (active[i] && (i <= 7 || i >= 12 && i <= 14 || i >= 22)) {
                return true;
            }
        }
        return false;
    }

    static void drawState(javax.microedition.lcdui.Graphics g) {
        g.setClip(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
        g.setColor(0);
        g.fillRect(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
        if (state == 3) {
            g.setColor(0xffffff);
            g.drawRect(40, SCREEN_HEIGHT - 40, SCREEN_WIDTH - 80, 10);
            if (stepCount > 0) {
                g.fillRect(40, SCREEN_HEIGHT - 40, (SCREEN_WIDTH - 80) * stepIndex / stepCount, 10);
            }
        } else {
            stateEvent(state, 5);
        }
    }

    // ---- panels ----

    static final int PANEL_COUNT = 36;
    static int targetCount = PANEL_COUNT;
    static int[] targetIds = new int[PANEL_COUNT];
    static boolean[] active = new boolean[PANEL_COUNT];
    static boolean[] wasActive = new boolean[PANEL_COUNT];
    static boolean[] marked = new boolean[PANEL_COUNT];
    static int[] flags = new int[PANEL_COUNT];
    static byte[] levels = new byte[PANEL_COUNT];
    static int[] pending = new int[PANEL_COUNT];
    static int[][] positions = new int[PANEL_COUNT][2];
    /**
     * The panel that alone takes input while it is set, -1 for none.
     */
    static int lockTarget = -1;
    /**
     * The layout drawn for each panel, -1 where the handler draws (26 and 28 are the race HUD).
     */
    static final byte[] panelLayouts = {
        -1, 35, 9, 9, 9, 19, 20, 23, -1, -1, -1, 21, 31, 37, 9, -1,
        6, -1, 30, 14, 16, 38, 25, 27, 4, 29, 1, 17, 2, -1, -1, 45,
        -1, 44, 39, 41
    };

    static {
        for (int i = 0; i < PANEL_COUNT; i++) {
            targetIds[i] = i;
        }
    }

    static void sendEvent(int id, int ev) {
        setTargetValue(id, ev, -1);
    }

    /**
     * Calls the handler of panel id with (mode, data). Element presses (5) reach it when an
     * element was pressed or back is down; 11 (the hovered element) is kept in hoverElements.
     */
    static void setTargetValue(int id, int mode, int data) {
        if (mode == 11) {
            hoverElements[id] = data;
            return;
        }
        if (mode == 5 && data < 0 && !GameCanvas.isActionActive(19)) {
            return;
        }
        switch (id) {
            case 1:
                Validator.updateTimerScreen(mode);
                break;
            case 2:
            case 3:
            case 4:
            case 14:
                messageBox(id, mode, data);
                break;
            case 5:
                if (mode == 0) {
                    setHeadTexts();
                }
                Validator.updateTextScreen(mode);
                break;
            case 6:
                if (mode == 0) {
                    setHeadTexts();
                }
                Validator.updateDialogue(mode);
                break;
            case 7:
                if (mode == 0) {
                    setHeadTexts();
                }
                Validator.updateRaceIntro(mode, data);
                break;
            case 8:
                Validator.updateFirstMapPanel(mode);
                break;
            case 9:
                Validator.updateSecondMapPanel(mode);
                break;
            case 10:
                Validator.updateThirdMapPanel(mode);
                break;
            case 12:
                currentMenu = 12;
                Validator.handleDebugMenu(mode, data);
                break;
            case 13:
                currentMenu = 13;
                Validator.handleTuningMenu(mode, data);
                break;
            case 16:
                if (mode == 2) {
                    GarageScreen.updateMenuInfo();
                }
                if (mode == 5 && data == 2) {
                    pressBack();
                }
                if (mode == 5 && data == 5) {
                    linkTarget = getAppProperty("URL-TEMPLATE-GAME");
                    new Thread(new UrlSupportTaskA()).start();
                }
                break;
            case 18:
                if (mode == 5 && data == 10) {
                    showDialog(1, getText(2190), 20, getText(2191));
                }
                Validator.handleOptionsMenu(mode, data);
                break;
            case 19:
                GarageScreen.onStateChange(mode);
                break;
            case 20:
                GarageScreen.updatePanelSlide(mode);
                break;
            case 21:
                Validator.updateNitroPanel(mode);
                break;
            case 22:
            case 23:
                currentScreen = id;
                if (mode == 2 && ScreenLayout.tryTriggerOnce()) {
                    // Back closes the about or help pages and their title bar.
                    showLayer(id, false);
                    showLayer(16, false);
                    break;
                }
                if (id == 22) {
                    GarageScreen.showInfoPanel(mode);
                } else {
                    GarageScreen.showStatsPanel(mode);
                }
                break;
            case 24:
                currentScreen = 24;
                GarageScreen.onEvent(mode, data);
                break;
            case 25:
                Validator.updateSlidePanel(mode);
                break;
            case 26:
                if (mode == 2) {
                    GarageScreen.updateHud();
                }
                break;
            case 27:
                if (mode == 5) {
                    mainMenuPressed(data);
                }
                if (mode == 2 && (keysPressed & 128) != 0) {
                    showLayer(12, true);
                }
                break;
            case 31:
                stageCarousel(mode, data);
                break;
            case 33:
                currentMenu = 33;
                Validator.updateRepairScreen(mode, data);
                break;
            case 34:
                currentMenu = 34;
                Validator.handleGarageMenu(mode, data);
                break;
            case 35:
                currentMenu = 35;
                Validator.updateUpgradeScreen(mode);
                break;
        }
    }

    /**
     * The element each panel's pointer is over (mode 11), -1 for none.
     */
    static int[] hoverElements = new int[PANEL_COUNT];

    /**
     * Main menu, layout 17: elements 4 to 7 are its buttons.
     */
    private static void mainMenuPressed(int element) {
        switch (element) {
            case 4:
                playSound(24);
                changeScreen(2006);
                break;
            case 5:
                playSound(24);
                changeScreen(2048);
                break;
            case 6:
                playSound(24);
                switchScene(9);
                break;
            case 7:
                playSound(24);
                statsPage = 0;
                showLayer(23, true);
                break;
            case 8:
                playSound(24);
                showLayer(22, true);
                break;
            case 9:
                GameFlow.startLoading();
                break;
            case 10:
                showDialog(1, getText(2188), 13, getText(2189));
                break;
        }
    }

    /**
     * The stage carousel of state 27 (layout 45): stageList has a cell a stage of the race list.
     * Left and right (keys, or elements 0 and 1) pick the stage, fire or the stage name (element
     * 13) goes on to the car screen (2004).
     */
    private static void stageCarousel(int mode, int data) {
        if (mode == 0) {
            stageList = new ScrollLayout(0, 0, 0);
            stageList.allocate(limitTable.length);
            stageList.setSpacing(limitTable.length);
            stageList.fillWidths(SCREEN_WIDTH);
        }
        int step = 0;
        if (mode == 2) {
            step = (keysPressed & 8) != 0 ? -1 : (keysPressed & 4) != 0 ? 1 : 0;
            if ((keysPressed & 256) != 0) {
                changeScreen(2004);
            }
        }
        if (mode == 5) {
            step = data == 0 ? -1 : data == 1 ? 1 : 0;
            if (data == 13) {
                changeScreen(2004);
            }
        }
        if (step != 0 && currentStage + step >= 0 && currentStage + step < limitTable.length) {
            currentStage += step;
            ScreenLayout.selectItem(currentStage);
            stageList.offsetX = -stageList.getCellOffsetX(currentStage);
        }
    }

    /**
     * The message boxes without a handler of their own (types 0, 1, 2, 7): text and title of the
     * head message; element 3 confirms, element 4 (and back) cancels.
     */
    private static void messageBox(int id, int mode, int data) {
        if (mode == 0) {
            clearInput();
            GameFlow.setMarked(id, true);
            setHeadTexts();
            setElementLabel(panelLayouts[id], 1, dialogueText);
            setElementLabel(panelLayouts[id], 2, panelText);
            setElementVisible(panelLayouts[id], 4, msgTable[0][0] == 1);
        }
        if (mode == 1) {
            GameFlow.setMarked(id, false);
        }
        if (mode == 5) {
            int option = -1;
            if (data == 3) {
                option = 0;
            } else if (data == 4 || ScreenLayout.tryTriggerOnce()) {
                option = msgTable[0][0] == 1 ? 1 : 0;
            }
            if (option >= 0) {
                closeMessage(id, option);
            }
        }
    }

    /**
     * Ends the head message with option (0 confirm, 1 cancel): its action runs, its box closes
     * and the next message opens.
     */
    private static void closeMessage(int id, int option) {
        dialogResult = option;
        GameFlow.handleAction(option);
        setMenuOpen(id, false, false);
        GameFlow.dequeueMessage();
    }

    /**
     * The pointer element under (x, y) of panel target's layout while the pointer is down, else -1.
     */
    static int heldElementAt(int target, int x, int y) {
        int layout = panelLayouts[target];
        heldElement = layout < 0 || !isTouchHeld() ? -1 : findElementAt(layout, pointerX - x, pointerY - y);
        return heldElement;
    }

    /**
     * The element under the held pointer in the panel updateTargets looked at last, -1 for none.
     */
    static int heldElement = -1;

    /**
     * A modal panel takes the back key as its own input.
     */
    static boolean isBlocked(int target) {
        return (flags[target] & 0x2) != 0 && GameCanvas.isActionActive(19);
    }

    /**
     * No panel holds the input alone any more.
     */
    static void clearTargets() {
        lockTarget = -1;
    }

    // ---- messages and dialogs ----

    /**
     * The message queue: per row type, action, text slot, box; msgA..msgD the four numbers of
     * each message; the texts are in msgTexts by the row's text slot.
     */
    static int[][] msgTable = new int[21][4];
    static int[] msgA = new int[21];
    static int[] msgB = new int[21];
    static int[] msgC = new int[21];
    static int[] msgD = new int[21];
    static int msgCount;
    static int msgTimer;
    private static String[][] msgTexts = new String[21][2];
    private static int nextTextSlot;
    /**
     * The option that closed the last dialog (0 confirm, 1 cancel), -1 while one is open.
     */
    static int dialogResult = -1;
    /**
     * The action that SceneController runs when it is 1 (see onRetryEvent), -1 for none.
     */
    static int pendingAction = -1;
    static int pendingDialog = -1;
    static boolean loadRequested;
    static boolean quitRequested;

    /**
     * Queues a message of type (box by GameFlow.initMessageBox) with its text, action (column 1,
     * GameFlow.handleAction) and title; the box opens at once when the queue was empty.
     */
    static void showDialog(int type, String text, int action, String title) {
        queueMessage(type, text, action, title, null);
    }

    /**
     * A dialogue line (type 4 dialogue box, 5 tutorial box) with its numbers in msgA..msgC.
     */
    static void showDialogue(int type, String text, int action, String title, int[] params, int[] extra) {
        queueMessage(type, text, action, title, params);
    }

    private static void queueMessage(int type, String text, int action, String title, int[] params) {
        if (msgCount >= 20) {
            return;
        }
        int row = msgCount;
        int slot = nextTextSlot;
        nextTextSlot = (nextTextSlot + 1) % msgTexts.length;
        msgTexts[slot][0] = text;
        msgTexts[slot][1] = title;
        msgTable[row][0] = type;
        msgTable[row][1] = action;
        msgTable[row][2] = slot;
        msgTable[row][3] = -1;
        msgA[row] = params != null && params.length > 0 ? params[0] : 0;
        msgB[row] = params != null && params.length > 1 ? params[1] : 0;
        msgC[row] = params != null && params.length > 2 ? params[2] : 0;
        msgD[row] = params != null && params.length > 3 ? params[3] : 0;
        msgCount++;
        if (row == 0) {
            dialogResult = -1;
            curA = msgA[0];
            curB = msgB[0];
            curC = msgC[0];
            curD = msgD[0];
            GameFlow.initMessageBox();
        }
    }

    /**
     * Text and title of the head message into dialogueText and panelText, for the box opening.
     */
    private static void setHeadTexts() {
        if (msgCount > 0) {
            dialogueText = msgTexts[msgTable[0][2]][0];
            panelText = msgTexts[msgTable[0][2]][1];
        }
    }

    /**
     * The head dialogue is tapped away: the box of the head message slides out, and its handler
     * moves the queue and the event on.
     */
    static void dismissDialogue() {
        if (msgCount > 0 && msgTable[0][3] >= 0) {
            setMenuOpen(msgTable[0][3], false, true);
        }
    }

    /**
     * The tutorial box's skip button: the rest of the current event is skipped.
     */
    static void onSkipPressed() {
        skipIntro();
        dismissDialogue();
    }

    static boolean isDialogClosed() {
        return msgCount == 0;
    }

    static boolean isPopupClosed() {
        return !active[25] && !active[20];
    }

    /**
     * Records the action of a tutorial step for the dialog result path: a step with a dialog
     * action answers it as confirmed.
     */
    static void notifyAction(int action) {
        lastAction = action;
    }

    static int lastAction = -1;

    // ---- input ----

    static int keysPressed;
    static int keysHeld;
    static int keysReleased;
    /**
     * Pointer events as bits of keysReleased (tested by ScreenLayout.isKeyReleased).
     */
    static int pressEvent = 1 << 10;
    static int moveEvent = 1 << 11;
    static int releaseEvent = 1 << 12;
    static int dragEvent = 1 << 11;
    static int pointerX;
    static int pointerY;
    static int pressX;
    static int pressY;
    /**
     * The pointer's movement in this frame: the scroll lists are dragged and flung by it.
     */
    static int touchX;
    static int touchY;
    private static int lastPointerX;
    private static int lastPointerY;
    static int dragX;
    static int dragY;
    static int dragStartX;
    static int dragStartY;
    static int penX;
    static int penY;
    static int dragActive;
    /**
     * Pointer state for the pressed-element test: 0 none, 1 pressed, 2 dragged, 3 released.
     */
    static int pointerPhase;
    private static boolean pointerDown;
    private static boolean pointerPressed;
    private static boolean pointerDragged;
    private static boolean pointerReleased;
    static boolean inputAllowed = true;
    static int inputCooldown;
    static boolean inputLocked;
    static boolean tapCandidate;
    static boolean triggerUsed;

    /**
     * One queued input event of GameCanvas: 0 key down, 1 key up, 2 pointer down, 3 drag, 4 up.
     */
    static void takeInput(int kind, int a, int b) {
        switch (kind) {
            case 0: {
                int bit = ScreenLayout.flagForCode(a);
                keysPressed |= bit;
                keysHeld |= bit;
                if (a == -6) {
                    stateEvent(state, 6);
                } else if (a == -7) {
                    stateEvent(state, 7);
                } else if (a == 42 && state == 5) {
                    // '*' in a race: the debug menu, whose first entries act only there.
                    showLayer(12, true);
                }
                break;
            }
            case 1: {
                int bit = ScreenLayout.flagForCode(a);
                keysHeld &= ~bit;
                keysReleased |= bit;
                break;
            }
            case 2:
                pointerDown = true;
                pointerPressed = true;
                pointerX = penX = dragX = pressX = lastPointerX = a;
                pointerY = penY = dragY = pressY = lastPointerY = b;
                keysReleased |= pressEvent;
                pointerPhase = 1;
                break;
            case 3:
                pointerDragged = true;
                pointerX = penX = dragX = a;
                pointerY = penY = dragY = b;
                keysReleased |= moveEvent;
                pointerPhase = 2;
                break;
            case 4:
                pointerDown = false;
                pointerReleased = true;
                pointerX = penX = a;
                pointerY = penY = b;
                keysReleased |= releaseEvent;
                pointerPhase = 3;
                break;
        }
    }

    /**
     * Clears the one-frame input: pressed and released keys, pointer events, the back action.
     */
    static void clearFrameInput() {
        keysPressed = 0;
        keysReleased = 0;
        pointerPressed = false;
        pointerDragged = false;
        pointerReleased = false;
        pointerPhase = pointerDown ? 2 : 0;
        triggerUsed = false;
        GameCanvas.actionsPressed = 0;
    }

    /**
     * Forgets all input, held keys and a held pointer included.
     */
    static void clearInput() {
        clearFrameInput();
        keysHeld = 0;
        pointerDown = false;
        pointerPhase = 0;
    }

    static boolean isPressed() {
        return pointerPressed;
    }

    static boolean isDragged() {
        return pointerDragged;
    }

    static boolean isReleased() {
        return pointerReleased;
    }

    static boolean isTouchHeld() {
        return pointerDown;
    }

    static boolean isTouchPressedOnce() {
        return pointerPressed;
    }

    /**
     * True when (x, y) lies in rect {x1, y1, x2, y2} (getElementRect's corners) while the pointer
     * is down or just released.
     */
    static boolean isTouchPressed(int x, int y, int[] rect) {
        return (pointerDown || pointerReleased) && x >= rect[0] && x < rect[2] && y >= rect[1] && y < rect[3];
    }

    /**
     * The right softkey (event 7) is back: the state gets 1001 in this frame.
     */
    static void pressBack() {
        GameCanvas.actionsPressed |= 1 << 19;
    }

    /**
     * The left softkey (event 6) selects, as fire does.
     */
    static void pressFire() {
        keysPressed |= 256;
        keysReleased |= 256;
    }

    static void onLeftSoftkey() {
        pressFire();
    }

    static void onRightSoftkey() {
        pressBack();
    }

    // ---- loading ----

    static int[] loadSteps;
    private static final int[] bootSteps = {35, 37, 30, 31, 39, 40, 41, 44, 38, 42, 140, 141, 0, 36};
    /**
     * Back to the menus after a race (GameFlow.enterState(next)).
     */
    static int[] menuSteps = {0, 20, 21, 22, 30, 38, 42, 51, 140, 0};
    /**
     * A race (GameFlow.changeState(kind, level)); step 30 loads fonts for this list only.
     */
    static int[] raceSteps = {0, 20, 21, 22, 30, 85, 80, 81, 82, 83, 84, 86, 87, 140, 141, 0};
    /**
     * New game (dialog action 20): the tables again, reset the records, then the main menu.
     */
    static int[] newGameSteps = {44, 200, 201};
    static int stepIndex;
    static int stepCount;
    static boolean stepsDone;
    static int nextLoadStep = 20;
    static boolean spriteRequestsStarted;
    static int requestTotal;
    static int requestDone;
    /**
     * "/16" entries: records per table and bytes per value (4: ints).
     */
    static int[] tableRecordCounts = {4, 4, 4};
    static int[] tableValueSizes = {2, 2, 4};
    /**
     * Sprites requested at start-up (column 0: sprite id).
     */
    static int[][] sectionTable = {{37}, {38}, {40}};
    static int[][] sectionData;

    /**
     * Starts the boot load list.
     */
    static void startBoot() {
        loadSteps = bootSteps;
        nextLoadStep = 20;
        setState(3, true);
    }

    static void addGameInts(int type, int[] record) {
        int[][] table = gameInts[type];
        if (record[0] >= table.length) {
            int[][] grown = new int[record[0] + 1][];
            System.arraycopy(table, 0, grown, 0, table.length);
            gameInts[type] = table = grown;
        }
        table[record[0]] = record;
    }

    static void addGameShorts(int type, short[] record) {
        short[][] table = gameShorts[type];
        if (record[0] >= table.length) {
            short[][] grown = new short[record[0] + 1][];
            System.arraycopy(table, 0, grown, 0, table.length);
            gameShorts[type] = table = grown;
        }
        table[record[0]] = record;
    }

    /**
     * Entry section of the open pack as rows into sectionData: int rowCount, then per row int n and
     * n ints. An empty or missing entry gives null.
     */
    static void loadSection(int section, boolean rows, int unused) {
        byte[] b = GameCanvas.getBytes(section);
        if (b == null || b.length < 4) {
            sectionData = null;
            return;
        }
        sectionData = parseRows(b, 0);
    }

    private static int[][] parseRows(byte[] b, int at) {
        int count = GameCanvas.readInt(b, at);
        at += 4;
        int[][] out = new int[count][];
        for (int i = 0; i < count; i++) {
            int n = GameCanvas.readInt(b, at);
            at += 4;
            out[i] = new int[n];
            for (int j = 0; j < n; j++) {
                out[i][j] = GameCanvas.readInt(b, at);
                at += 4;
            }
        }
        return out;
    }

    /**
     * The car table record: a version byte, then rows of 3 ints.
     */
    static int[][] parseTable(byte[] record) {
        int rows = (record.length - 1) / 12;
        int[][] out = new int[rows][3];
        for (int i = 0; i < rows; i++) {
            for (int j = 0; j < 3; j++) {
                out[i][j] = GameCanvas.readInt(record, 1 + (i * 3 + j) * 4);
            }
        }
        return out;
    }

    /**
     * Resets the per-kind entity state before the entities are built again.
     */
    static void clearEntityStates(int kind) {
        entityTotal = 0;
    }

    // ---- sprites ----

    static SpriteSheet[] sprites = new SpriteSheet[96];
    private static boolean[] spriteRequests = new boolean[96];
    private static boolean[] soundRequests = new boolean[37];
    static byte[][] soundBank = new byte[37][];
    /**
     * Sprite preload lists {sprite id, entry of "/9"}: main menu, options, slot lists, the
     * carousel (always, without a car, with a car).
     */
    static int[][] phaseSprites = {{37, 3}, {38, 4}, {41, 7}, {45, 11}, {54, 21}, {63, 30}};
    static int[][] stateSprites = {{37, 3}, {38, 4}, {41, 7}, {45, 11}};
    static int[][] retrySprites = {{37, 3}, {38, 4}, {40, 6}, {41, 7}, {45, 11}, {63, 30}};
    static int[][] commonSprites = {{37, 3}, {38, 4}, {41, 7}, {45, 11}, {54, 21}};
    static int[][] defaultSprites = {{63, 30}};
    static int[][] ownedSprites = {{40, 6}, {63, 30}};

    static String packForSprite(int id) {
        if (id >= 7 && id < 34) {
            return "/7";
        }
        if (id >= 34 && id < 66) {
            return "/9";
        }
        return "/6";
    }

    private static int entryForSprite(int id) {
        if (id >= 7 && id < 34) {
            return id - 7;
        }
        if (id >= 34 && id < 66) {
            return id - 34;
        }
        return id;
    }

    /**
     * A sprite from entry of the open pack; the flags are the callers' (frames kept, no palette
     * copies), which a sheet without palettes does not need.
     */
    static SpriteSheet createSprite(int entry, int palettes, boolean keepFrames, boolean shared) {
        return new SpriteSheet(GameCanvas.getBytes(entry));
    }

    /**
     * Loads sprite id from its pack now, if it is not loaded.
     */
    static void loadSpriteRange(int id, int palettes, int count, int flags) {
        if (sprites[id] == null) {
            String pack = GameCanvas.currentPack;
            GameCanvas.openPack(packForSprite(id));
            sprites[id] = createSprite(entryForSprite(id), palettes, true, true);
            if (pack != null) {
                GameCanvas.openPack(pack);
            } else {
                GameCanvas.closePack();
            }
        }
    }

    static void loadTileset(int id, int palettes, int count, int flags) {
        loadSpriteRange(id, palettes, count, flags);
    }

    static SpriteSheet getSprite(int id) {
        return sprites[id];
    }

    static SpriteSheet getTileset(int id) {
        return sprites[id];
    }

    /**
     * Requests sprite id for the next sprite-request step (140).
     */
    static void loadResourceSlot(int id, int palettes, int flags) {
        spriteRequests[id] = true;
    }

    static void releaseSprite(int id, int palettes, int flags) {
        SceneController.releaseSprite(id);
    }

    static void releaseSprites() {
        for (int i = 0; i < sprites.length; i++) {
            SceneController.releaseSprite(i);
        }
    }

    static int countSpriteRequests() {
        int count = 0;
        for (int i = 0; i < spriteRequests.length; i++) {
            if (spriteRequests[i]) {
                count++;
            }
        }
        return count;
    }

    /**
     * Loads up to four requested sprites; true while requests remain.
     */
    static boolean executeSpriteRequests(boolean all) {
        int done = 0;
        for (int i = 0; i < spriteRequests.length && (all || done < 4); i++) {
            if (spriteRequests[i]) {
                spriteRequests[i] = false;
                loadSpriteRange(i, 65535, 1, 24);
                done++;
            }
        }
        return countSpriteRequests() > 0;
    }

    static void finishSpriteRequests() {
        GameCanvas.closePack();
        currentText = null;
    }

    /**
     * Registers clip i of the open sound bank ("/0") and requests its player.
     */
    static void loadSound(int i, int bank) {
        soundBank[i] = GameCanvas.getBytes(i);
        soundRequests[i] = soundBank[i] != null;
    }

    static int countSoundRequests() {
        int count = 0;
        for (int i = 0; i < soundRequests.length; i++) {
            if (soundRequests[i]) {
                count++;
            }
        }
        return count;
    }

    /**
     * Makes the players of up to four requested clips; true while requests remain.
     */
    static boolean executeSoundRequests() {
        int done = 0;
        for (int i = 0; i < soundRequests.length && done < 4; i++) {
            if (soundRequests[i]) {
                soundRequests[i] = false;
                getPlayer(i);
                done++;
            }
        }
        return countSoundRequests() > 0;
    }

    // ---- screen state the handlers share ----

    /**
     * A story event waits to run once the race is left (state 11).
     */
    static boolean pendingEvent;
    static boolean restartRequested;
    static boolean[] stateFlags = new boolean[32];
    static boolean[] enabledFlags = new boolean[PANEL_COUNT];
    static boolean[] lockFlags = new boolean[PANEL_COUNT];
    static int[] statusFlags = new int[32];
    static int sceneMode;
    static int retryTarget;
    static int confirmMode;
    static int shownState;
    static boolean checkPending;
    static boolean popupPending;
    static int popupTimer;
    static boolean timerActive;
    static int trackPending;
    /**
     * Characters of the dialogue box: left and right portrait, -1 for none.
     */
    static int[] dialogueCharacters = {-1, -1};
    static int dialogueTimer;
    /**
     * Dialogue lines waiting: per row {text id, next row or -1}.
     */
    static int[][] dialogueQueue = {{-1, -1}};

    /**
     * True while the sound system plays (the callers restart their music otherwise).
     */
    static boolean isActive() {
        return isAnySoundPlaying();
    }

    static boolean hasPendingDialog() {
        return msgCount > 0;
    }

    static boolean hasPendingPopup() {
        return active[25] || active[20];
    }

    /**
     * Opens the slide popup (panel 25).
     */
    static void showPopup() {
        setMenuOpen(25, true, false);
    }

    /**
     * The boost hint was followed: its dialogue goes.
     */
    static void confirm() {
        dismissDialogue();
    }

    /**
     * Every required tutorial step is done.
     */
    static void onAllDone() {
        tutorialComplete = true;
        tutorialStep = 1;
    }

    /**
     * A reward that needs more progress was reached.
     */
    static void notifyLocked() {
        playSound(22);
    }

    /**
     * The flags record was read and the game has progress to continue.
     */
    static boolean isReady() {
        return hasSave;
    }

    /**
     * Step 40: the sprite table starts empty, with no requests.
     */
    static void loadSpriteTable() {
        for (int i = 0; i < spriteRequests.length; i++) {
            spriteRequests[i] = false;
        }
    }

    /**
     * Queues the reward box (type 2) for up to three cars won; -1 marks an empty place.
     */
    static void queueEvent(byte first, byte second, byte third) {
        int[] cars = {first, second, third};
        String names = null;
        for (int i = 0; i < cars.length; i++) {
            if (cars[i] >= 0) {
                names = (names == null ? "" : names + ", ") + RacerCar.getCarName(cars[i]);
            }
        }
        queueMessage(2, getText(4105), -1, names, cars);
    }

    /**
     * Queues the reward box for one racer, none for -1.
     */
    static void queueEvent(int racer) {
        if (racer >= 0) {
            queueEvent((byte)racer, (byte)-1, (byte)-1);
        }
    }

    // ---- GUI layouts: "/15" entry l is layout l, one row of PROPERTIES shorts per element ----

    static final int LAYOUT_COUNT = 48;
    static final int PROPERTIES = 28;
    static final int TYPE_BOX = 1;
    static final int TYPE_SPRITE = 2;
    static final int TYPE_TEXT = 3;
    static final int TYPE_BUTTON = 4;
    static final int TYPE_TEXT_AREA = 5;
    static final int TYPE_SCROLL_AREA = 6;
    static final int TYPE_BAR = 7;
    static final int FLAG_VISIBLE = 1;
    static final int FLAG_ENABLED = 2;
    static final int FLAG_ACTIVE = 4;
    static final int FLAG_LOCKED = 8;
    static final int FLAG_HIGHLIGHTED = 16;
    static final int FLAG_STATE = 32;
    static final int FLAG_BLINK = 64;
    static final int FLAG_DISABLED = 128;
    static final int FLAG_EMPTY = 256;
    static final int FLAG_MARK = 512;

    /**
     * The layouts as loaded, which the screens restore elements from.
     */
    static short[][][] defaultLayouts = new short[LAYOUT_COUNT][][];
    /**
     * The current element rows of each layout.
     */
    static short[][][] elements = new short[LAYOUT_COUNT][][];
    static String[][] elementTexts = new String[LAYOUT_COUNT][];
    static String[][] elementLabels = new String[LAYOUT_COUNT][];
    static ScrollLayout[][] elementScrolls = new ScrollLayout[LAYOUT_COUNT][];
    /**
     * Milliseconds each layout has run, for blinking and animated elements.
     */
    static int[] layoutTime = new int[LAYOUT_COUNT];
    /**
     * How each layout shows (configureLayer): 2 is not drawn.
     */
    static int[] layoutModes = new int[LAYOUT_COUNT];
    /**
     * Element colours by colour index (property 14).
     */
    static int[] colours = {0xffffff, 0x40ff40, 0xff4040, 0xffd000, 0x000000, 0x808080};

    /**
     * Slide offset and slide state of each panel (GameFlow's panels; panelLayouts gives the
     * layout that each draws).
     */
    static int[][] menuOffsets = new int[PANEL_COUNT][2];
    static int[] menuStates = new int[PANEL_COUNT];

    /**
     * Element slides: [0] active, [1] layout, [2] element, [3] axis (0 x, 1 y), [4] [5] start and end
     * x, [6] [7] start and end y, [8] elapsed ms, [9] duration ms.
     */
    static int[][] moveSlots = new int[8][10];

    static SpriteSheet[] fonts = new SpriteSheet[2];
    static SpriteSheet layerCanvas;
    static int textAlign;

    static void loadLayer(int l) {
        byte[] b = GameCanvas.getBytes(l);
        int count = b == null ? 0 : GameCanvas.readShort(b, 0);
        short[][] rows = new short[count][PROPERTIES];
        int at = 2;
        for (int e = 0; e < count; e++) {
            for (int p = 0; p < PROPERTIES; p++) {
                rows[e][p] = GameCanvas.readShort(b, at);
                at += 2;
            }
        }
        defaultLayouts[l] = rows;
        clearLayer(l);
    }

    /**
     * Puts layout l back as it was loaded: its elements, their texts, and no scroll attached.
     */
    static void clearLayer(int l) {
        short[][] rows = defaultLayouts[l];
        int count = rows == null ? 0 : rows.length;
        elements[l] = new short[count][];
        elementTexts[l] = new String[count];
        elementLabels[l] = new String[count];
        elementScrolls[l] = new ScrollLayout[count];
        for (int e = 0; e < count; e++) {
            elements[l][e] = new short[PROPERTIES];
            resetElement(l, e);
        }
    }

    static void resetElement(int l, int e) {
        short[] row = defaultLayouts[l][e < defaultLayouts[l].length ? e : 0];
        System.arraycopy(row, 0, elements[l][e], 0, PROPERTIES);
        elementTexts[l][e] = row[12] >= 0 ? getText(row[12]) : null;
        elementLabels[l][e] = null;
    }

    /**
     * Copies template element from of layout l over element to: its values now and as loaded,
     * with the text it was loaded with.
     */
    static void copyElement(int l, int from, int to) {
        System.arraycopy(elements[l][from], 0, elements[l][to], 0, PROPERTIES);
        if (to < defaultLayouts[l].length) {
            System.arraycopy(defaultLayouts[l][from], 0, defaultLayouts[l][to], 0, PROPERTIES);
        }
        elementTexts[l][to] = elements[l][to][12] >= 0 ? getText(elements[l][to][12]) : null;
        elementLabels[l][to] = null;
    }

    /**
     * Number of elements of layout l: the cell size when the layout is a template.
     */
    static int getCellSize(int l) {
        return elements[l].length;
    }

    /**
     * Gives layout l count elements; new ones are copies of its first default element.
     */
    static void setContentSize(int l, int count) {
        int old = elements[l].length;
        short[][] rows = new short[count][];
        String[] texts = new String[count];
        String[] labels = new String[count];
        ScrollLayout[] scrolls = new ScrollLayout[count];
        for (int e = 0; e < count; e++) {
            if (e < old) {
                rows[e] = elements[l][e];
                texts[e] = elementTexts[l][e];
                labels[e] = elementLabels[l][e];
                scrolls[e] = elementScrolls[l][e];
            } else {
                rows[e] = new short[PROPERTIES];
            }
        }
        elements[l] = rows;
        elementTexts[l] = texts;
        elementLabels[l] = labels;
        elementScrolls[l] = scrolls;
        if (defaultLayouts[l] != null && defaultLayouts[l].length > 0 && defaultLayouts[l].length < count) {
            short[][] defaults = new short[count][];
            for (int e = 0; e < count; e++) {
                defaults[e] = e < defaultLayouts[l].length ? defaultLayouts[l][e] : defaultLayouts[l][0].clone();
            }
            defaultLayouts[l] = defaults;
        }
        for (int e = old; e < count; e++) {
            if (defaultLayouts[l] != null && defaultLayouts[l].length > 0) {
                resetElement(l, e);
            }
        }
    }

    /**
     * Copies count elements of template layout from, starting at element first, into layout to at
     * element start.
     */
    static void setCellLayout(int from, int to, int first, int start, int count) {
        for (int i = 0; i < count && first + i < elements[from].length && start + i < elements[to].length; i++) {
            System.arraycopy(elements[from][first + i], 0, elements[to][start + i], 0, PROPERTIES);
            elementTexts[to][start + i] = elementTexts[from][first + i];
            elementLabels[to][start + i] = elementLabels[from][first + i];
        }
    }

    /**
     * Sets up layout l for its screen: screenBounds becomes the clip of its first scroll area (the
     * whole screen when it has none).
     */
    static void applyScreenLayout(int l) {
        screenBounds[0] = 0;
        screenBounds[1] = 0;
        screenBounds[2] = SCREEN_WIDTH;
        screenBounds[3] = SCREEN_HEIGHT;
        for (int e = 0; e < elements[l].length; e++) {
            if (elements[l][e][0] == TYPE_SCROLL_AREA) {
                getElementClipRect(screenBounds, l, e);
                return;
            }
        }
    }

    /**
     * Sets how layout l shows: mode 1 drawn, 2 not drawn; a colour other than 65535 recolours its
     * elements. Its clock restarts.
     */
    static void configureLayer(int l, int colour, int mode, int unused) {
        layoutModes[l] = mode;
        if (colour != 0xffff) {
            for (int e = 0; e < elements[l].length; e++) {
                setElementColor(l, e, colour);
            }
        }
        layoutTime[l] = 0;
    }

    /**
     * Places element e of layout l after the end of the bar target, offset by dx.
     */
    static void attachElement(int l, int e, int target, int dx) {
        short[] bar = elements[l][target];
        elements[l][e][23] = (short)target;
        elements[l][e][24] = (short)dx;
        elements[l][e][2] = (short)(bar[2] + barWidth(bar) + dx);
        elements[l][e][3] = bar[3];
    }

    private static int barWidth(short[] row) {
        int max = row[22] == 0 ? 100 : row[22];
        int value = row[21] < 0 ? 0 : row[21] > max ? max : row[21];
        return row[4] * value / max;
    }

    // ---- element setters and getters ----

    static void setElementValue(int l, int e, int property, int value) {
        elements[l][e][property] = (short)value;
    }

    /**
     * The element's value: a bar's fill, out of its maximum (property 22, 100 when 0).
     */
    static void setElementValue(int l, int e, int value) {
        elements[l][e][21] = (short)value;
    }

    private static void setFlag(int l, int e, int flag, boolean on) {
        if (on) {
            elements[l][e][1] |= flag;
        } else {
            elements[l][e][1] &= ~flag;
        }
    }

    private static boolean hasFlag(int l, int e, int flag) {
        return (elements[l][e][1] & flag) != 0;
    }

    static void setElementText(int l, int e, String text) {
        elementTexts[l][e] = text;
    }

    static String getElementText(int l, int e) {
        return elementTexts[l][e];
    }

    /**
     * The label drawn over a button or an element's box.
     */
    static void setElementLabel(int l, int e, String label) {
        elementLabels[l][e] = label;
    }

    static void setElementVisible(int l, int e, boolean visible) {
        setFlag(l, e, FLAG_VISIBLE, visible);
    }

    static boolean isElementVisible(int l, int e) {
        return hasFlag(l, e, FLAG_VISIBLE);
    }

    static void setElementEnabled(int l, int e, boolean enabled) {
        setFlag(l, e, FLAG_ENABLED, enabled);
    }

    static void setElementActive(int l, int e, boolean active) {
        setFlag(l, e, FLAG_ACTIVE, active);
    }

    static void setElementLocked(int l, int e, boolean locked) {
        setFlag(l, e, FLAG_LOCKED, locked);
    }

    static void setElementHighlighted(int l, int e, boolean highlighted) {
        setFlag(l, e, FLAG_HIGHLIGHTED, highlighted);
    }

    static void setElementState(int l, int e, boolean on) {
        setFlag(l, e, FLAG_STATE, on);
    }

    static void setElementBlink(int l, int e, boolean blink) {
        setFlag(l, e, FLAG_BLINK, blink);
    }

    static void setElementDisabled(int l, int e, boolean disabled) {
        setFlag(l, e, FLAG_DISABLED, disabled);
    }

    static void setElementEmpty(int l, int e, boolean empty) {
        setFlag(l, e, FLAG_EMPTY, empty);
    }

    static void setElementFlag(int l, int e, boolean on) {
        setFlag(l, e, FLAG_MARK, on);
    }

    static void setElementFrame(int l, int e, int frame) {
        elements[l][e][7] = (short)frame;
    }

    static void setElementSprite(int l, int e, int sprite) {
        elements[l][e][6] = (short)sprite;
    }

    static void setElementAnimation(int l, int e, int animation) {
        elements[l][e][8] = (short)animation;
    }

    static void setElementStyle(int l, int e, int style) {
        elements[l][e][13] = (short)style;
    }

    static void setElementColor(int l, int e, int colour) {
        elements[l][e][14] = (short)colour;
    }

    /**
     * Width of element e of layout l: the text's width for texts, else its box width.
     */
    static int getElementWidth(int l, int e) {
        short[] row = elements[l][e];
        String s = elementLabels[l][e] != null ? elementLabels[l][e] : elementTexts[l][e];
        if ((row[0] == TYPE_TEXT || row[0] == TYPE_TEXT_AREA) && s != null) {
            return getFont(row).getTextWidth(s);
        }
        return row[4];
    }

    /**
     * Fills out with the corners x1, y1, x2, y2 of element e's box on the screen.
     */
    static void getElementRect(int[] out, int l, int e) {
        short[] row = elements[l][e];
        int w = row[4];
        int h = row[5];
        if (row[0] == TYPE_SCROLL_AREA) {
            getElementClipRect(out, l, e);
            return;
        }
        if ((row[0] == TYPE_SPRITE || row[0] == TYPE_BUTTON) && w == 0 && h == 0) {
            getElementImageRect(out, l, e);
            out[0] += row[2];
            out[1] += row[3];
            out[2] += row[2];
            out[3] += row[3];
            return;
        }
        if (row[0] == TYPE_TEXT_AREA && w == 0) {
            w = row[6];
            h = row[7];
        }
        int x = anchoredX(row[2], w, row[15]);
        int y = anchoredY(row[3], h, row[15]);
        out[0] = x;
        out[1] = y;
        out[2] = x + w;
        out[3] = y + h;
    }

    /**
     * Box of element e relative to its position: corners 0, 0, w, h (the sprite frame's box for a
     * sprite without a size).
     */
    static void getElementArea(int[] out, int l, int e) {
        getElementRect(out, l, e);
        short[] row = elements[l][e];
        out[0] -= row[2];
        out[1] -= row[3];
        out[2] -= row[2];
        out[3] -= row[3];
    }

    /**
     * Box of element e's sprite frame relative to its position, zeros when it has none.
     */
    static void getElementImageRect(int[] out, int l, int e) {
        short[] row = elements[l][e];
        SpriteSheet s = row[6] >= 0 && row[6] < sprites.length ? sprites[row[6]] : null;
        int[] r = s == null ? null : s.getFrameRect(row[7]);
        for (int i = 0; i < 4; i++) {
            out[i] = r == null ? 0 : r[i];
        }
    }

    /**
     * Corners of a scroll area's clip on the screen.
     */
    static void getElementClipRect(int[] out, int l, int e) {
        short[] row = elements[l][e];
        out[0] = row[2] + row[6];
        out[1] = row[3] + row[7];
        out[2] = out[0] + row[8];
        out[3] = out[1] + row[9];
    }

    private static int anchoredX(int x, int w, int anchor) {
        if ((anchor & Graphics.HCENTER) != 0) {
            return x - w / 2;
        }
        return (anchor & Graphics.RIGHT) != 0 ? x - w : x;
    }

    private static int anchoredY(int y, int h, int anchor) {
        if ((anchor & Graphics.VCENTER) != 0) {
            return y - h / 2;
        }
        return (anchor & Graphics.BOTTOM) != 0 ? y - h : y;
    }

    private static boolean contains(int l, int e, int x, int y) {
        getElementRect(hitRect, l, e);
        return x >= hitRect[0] && y >= hitRect[1] && x < hitRect[2] && y < hitRect[3];
    }

    static int[] hitRect = new int[4];

    /**
     * The topmost visible, enabled element of layout l at (x, y), or -1.
     */
    static int findElementAt(int l, int x, int y) {
        for (int e = elements[l].length - 1; e >= 0; e--) {
            if (hasFlag(l, e, FLAG_VISIBLE) && hasFlag(l, e, FLAG_ENABLED) && contains(l, e, x, y)) {
                return e;
            }
        }
        return -1;
    }

    /**
     * The element of layout l under the pointer, with the layout drawn moved by (dx, dy), as a
     * scrolled list draws its content.
     */
    static int hitTestEntry(int l, int dx, int dy) {
        return findElementAt(l, pointerX - dx, pointerY - dy);
    }

    /**
     * True when (x, y) lies in the box with corners (x1, y1) and (x2, y2).
     */
    static boolean pointInBox(int x, int y, int x1, int y1, int x2, int y2) {
        return x >= x1 && y >= y1 && x < x2 && y < y2;
    }

    /**
     * True when (x, y) lies in the w x h box at (bx, by).
     */
    static boolean isInRect(int x, int y, int bx, int by, int w, int h) {
        return x >= bx && y >= by && x < bx + w && y < by + h;
    }

    /**
     * The keys on panel id's menu: up and left select the previous visible, enabled element, down
     * and right the next, fire presses the selected one (mode 5).
     */
    static void handleMenuInput(int id) {
        int l = id >= 0 && id < panelLayouts.length ? panelLayouts[id] : -1;
        if (l < 0 || elements[l].length == 0) {
            return;
        }
        int step = ScreenLayout.isKeyPressed(1 | 4) ? -1 : ScreenLayout.isKeyPressed(2 | 8) ? 1 : 0;
        int count = elements[l].length;
        for (int i = 1; step != 0 && i <= count; i++) {
            int e = ((selectionIndex + step * i) % count + count) % count;
            if (hasFlag(l, e, FLAG_VISIBLE) && hasFlag(l, e, FLAG_ENABLED)) {
                setElementHighlighted(l, selectionIndex % count, false);
                selectionIndex = e;
                setElementHighlighted(l, e, true);
                break;
            }
        }
        if (ScreenLayout.isKeyPressed(256) && selectionIndex < count && hasFlag(l, selectionIndex, FLAG_ENABLED)) {
            setTargetValue(id, 5, selectionIndex);
        }
    }

    /**
     * True while the pointer is held down on element e, pressed there.
     */
    static boolean isElementPressed(int l, int e) {
        return isPressed() && isElementVisible(l, e) && contains(l, e, pressX, pressY) && contains(l, e, pointerX, pointerY);
    }

    // ---- element slides ----

    /**
     * Moves the sliding elements on by the frame time; a slide ends at its end position.
     */
    static void updateSlides() {
        for (int i = 0; i < moveSlots.length; i++) {
            int[] slot = moveSlots[i];
            if (slot[0] == 0) {
                continue;
            }
            slot[8] += GameCanvas.frameTime;
            int t = slot[8] >= slot[9] ? slot[9] : slot[8];
            int from = slot[3] == 0 ? slot[4] : slot[6];
            int to = slot[3] == 0 ? slot[5] : slot[7];
            int at = slot[9] <= 0 ? to : from + (to - from) * t / slot[9];
            setElementValue(slot[1], slot[2], 2 + slot[3], at);
            if (slot[8] >= slot[9]) {
                slot[0] = 0;
            }
        }
    }

    /**
     * Advances the clock of layout l (blinking and animated elements) by ms.
     */
    static void updateMenu(int l, int ms) {
        layoutTime[l] += ms;
    }

    // ---- scroll lists ----

    /**
     * Ties scroll to the scroll area e of layout l: its view is the area's clip, its cells the
     * area's cell size, and its cells one row (or column) of all of them unless the caller sets
     * their columns.
     */
    static void attachScroll(int l, int e, ScrollLayout scroll) {
        short[] row = elements[l][e];
        elementScrolls[l][e] = scroll;
        scroll.setSpacing(scroll.getSize());
        scroll.setContentWidth(row[8]);
        scroll.setContentHeight(row[9]);
        scroll.fillWidths(row[10]);
        scroll.fillHeights(row[11]);
        scroll.fillCellX(row[10]);
        scroll.fillCellY(row[11]);
    }

    /**
     * Puts layout l back as loaded and its scroll lists at their start.
     */
    static void resetScroll(int l) {
        for (int e = 0; e < elementScrolls[l].length; e++) {
            if (elementScrolls[l][e] != null) {
                elementScrolls[l][e].resetPosition();
            }
        }
        ScrollLayout[] kept = elementScrolls[l];
        clearLayer(l);
        elementScrolls[l] = kept;
    }

    /**
     * Pointer input on the list of layout l: event is the pointer event (pressEvent, moveEvent or
     * releaseEvent) and (dx, dy) moves the point, 10000 putting it outside. The element of the
     * list's content layout (row 25 of the scroll area) under the point is highlighted while pressed;
     * a release on it sends the layout's panel mode 5 with that element.
     */
    static void handleScrollInput(ScrollLayout scroll, int l, int dx, int dy, int event) {
        int area = -1;
        for (int e = 0; e < elements[l].length; e++) {
            if (elements[l][e][0] == TYPE_SCROLL_AREA && (area < 0 || elementScrolls[l][e] == scroll)) {
                area = e;
            }
        }
        if (area < 0) {
            return;
        }
        int content = elements[l][area][25];
        int hit = hitTestEntry(content, scroll.getOffsetX() - dx, scroll.getOffsetY() - dy);
        for (int e = 0; e < elements[content].length; e++) {
            setElementHighlighted(content, e, e == hit && event != releaseEvent);
        }
        int panel = panelOfLayout(l);
        if (hit >= 0 && event == releaseEvent && panel >= 0) {
            setTargetValue(panel, 5, hit);
        }
    }

    /**
     * Panel that draws layout l, or -1.
     */
    static int panelOfLayout(int l) {
        for (int id = 0; id < panelLayouts.length; id++) {
            if (panelLayouts[id] == l) {
                return id;
            }
        }
        return -1;
    }

    // ---- panels ----

    /**
     * Opens or closes panel id at once. An opened panel becomes the current menu and gets mode 0; a
     * closed one gets mode 1 from GameFlow.updateLayout.
     */
    static void showLayer(int id, boolean show) {
        if (show == GameFlow.isActive(id)) {
            return;
        }
        GameFlow.setActive(id, show);
        if (show) {
            menuOffsets[id][0] = 0;
            menuOffsets[id][1] = 0;
            menuStates[id] = 0;
            currentMenu = id;
            setTargetValue(id, 0, 0);
        } else {
            // A closed panel no longer holds the input (0x2) nor hides the panels under it (0x4).
            flags[id] &= ~0x6;
            pending[id]++;
        }
    }

    /**
     * open: opens panel id, with slide mode 6 then sets up its slide in. Closing with slide sends
     * mode 7, which sets up the slide out, and leaves the panel open until its handler closes it;
     * closing without slide closes it at once.
     */
    static void setMenuOpen(int id, boolean open, boolean slide) {
        if (open) {
            showLayer(id, true);
            if (slide) {
                setTargetValue(id, 6, 0);
            }
        } else if (slide) {
            setTargetValue(id, 7, 0);
        } else {
            showLayer(id, false);
        }
    }

    /**
     * Lays out panel i of the target table again: its layout back as loaded and no slide offset.
     */
    static void refreshTarget(int i) {
        menuOffsets[i][0] = 0;
        menuOffsets[i][1] = 0;
        menuStates[i] = 0;
    }

    /**
     * Every layout back as loaded, element slides stopped, panel offsets cleared.
     */
    static void resetScreen() {
        for (int l = 0; l < LAYOUT_COUNT; l++) {
            if (defaultLayouts[l] != null) {
                clearLayer(l);
                layoutTime[l] = 0;
            }
        }
        for (int i = 0; i < moveSlots.length; i++) {
            moveSlots[i][0] = 0;
        }
        for (int id = 0; id < PANEL_COUNT; id++) {
            refreshTarget(id);
        }
    }

    /**
     * Releases the menu sprites (load step 24) and puts the menus back as loaded.
     */
    static void releaseMenus() {
        for (int i = 0; i < menuSprites.length; i++) {
            SceneController.releaseSprite(menuSprites[i][0]);
        }
        resetScreen();
    }

    /**
     * The title bar (panel 16, layout 6 with the title in element 0): shown or not, sliding in or
     * not, its text. The shade argument is not read: the bar has one look.
     */
    static void setHeader(boolean show, int shade, boolean slide, String title) {
        if (elements[6].length > 0) {
            setElementText(6, 0, title);
        }
        setMenuOpen(16, show, slide && show);
    }

    /**
     * The state that back leads to from the current one (the state it was entered from), -1 for
     * none.
     */
    static int getBackState() {
        return returnState == state ? -1 : returnState;
    }

    /**
     * Goes back to state s.
     */
    static void goBack(int s) {
        switchScene(s);
    }

    // ---- drawing ----

    /**
     * Draws panel id's layout at (x, y) plus its slide offset.
     */
    static void drawTarget(int id, int x, int y) {
        int l = id < panelLayouts.length ? panelLayouts[id] : -1;
        if (l < 0 || elements[l] == null) {
            return;
        }
        if (layoutModes[l] != 2) {
            drawPanel(id, l, x + menuOffsets[id][0], y + menuOffsets[id][1]);
        }
    }

    private static void drawPanel(int id, int l, int x, int y) {
        Graphics g = GameCanvas.graphics;
        for (int e = 0; e < elements[l].length; e++) {
            if (!isElementVisible(l, e)) {
                continue;
            }
            if (elements[l][e][0] == TYPE_SCROLL_AREA) {
                getElementClipRect(hitRect, l, e);
                g.setClip(hitRect[0] + x, hitRect[1] + y, hitRect[2] - hitRect[0], hitRect[3] - hitRect[1]);
                setTargetValue(id, 13, e);
                resetClip();
            } else {
                drawElement(g, l, e, x, y, false);
            }
        }
    }

    /**
     * Draws layout l with every element moved by (dx, dy): a list's content at its scroll offset.
     */
    static void drawLayer(int l, int dx, int dy) {
        for (int e = 0; e < elements[l].length; e++) {
            if (isElementVisible(l, e)) {
                drawElement(GameCanvas.graphics, l, e, dx, dy, false);
            }
        }
    }

    static void drawMenu(int l) {
        drawLayer(l, 0, 0);
    }

    static void drawEntry(int l, int e, int dx, int dy) {
        drawElement(GameCanvas.graphics, l, e, dx, dy, false);
    }

    static void drawEntryHighlighted(int l, int e, int dx, int dy) {
        drawElement(GameCanvas.graphics, l, e, dx, dy, true);
    }

    /**
     * Draws element e of layout l as loaded.
     */
    static void drawEntryDefault(int l, int e) {
        short[] row = elements[l][e];
        String text = elementTexts[l][e];
        String label = elementLabels[l][e];
        elements[l][e] = defaultLayouts[l][e];
        elementTexts[l][e] = defaultLayouts[l][e][12] >= 0 ? getText(defaultLayouts[l][e][12]) : null;
        elementLabels[l][e] = null;
        drawElement(GameCanvas.graphics, l, e, 0, 0, false);
        elements[l][e] = row;
        elementTexts[l][e] = text;
        elementLabels[l][e] = label;
    }

    static void setVisibleRect(int x, int y, int w, int h) {
        GameCanvas.graphics.setClip(x, y, w, h);
    }

    static void resetClip() {
        GameCanvas.setClip(GameCanvas.graphics, 0, 0, SCREEN_WIDTH, SCREEN_HEIGHT, true);
    }

    private static SpriteSheet getFont(short[] row) {
        SpriteSheet f = row[13] > 0 && row[13] < fonts.length ? fonts[row[13]] : null;
        if (f == null) {
            f = fonts[0];
        }
        if (f == null) {
            f = fonts[0] = createFont(0, 0xffff, true, true);
        }
        return f;
    }

    private static void drawElement(Graphics g, int l, int e, int dx, int dy, boolean highlight) {
        short[] row = elements[l][e];
        int flags = row[1];
        if ((flags & FLAG_BLINK) != 0 && (layoutTime[l] / 250 & 1) != 0) {
            return;
        }
        boolean lit = highlight || (flags & (FLAG_HIGHLIGHTED | FLAG_STATE)) != 0 || isElementPressed(l, e);
        int x = row[2] + dx;
        int y = row[3] + dy;
        int colour = colours[row[14] >= 0 && row[14] < colours.length ? row[14] : 0];
        if ((flags & (FLAG_DISABLED | FLAG_LOCKED)) != 0) {
            colour = colours[5];
        }
        getElementRect(hitRect, l, e);
        int bx = hitRect[0] + dx;
        int by = hitRect[1] + dy;
        int bw = hitRect[2] - hitRect[0];
        int bh = hitRect[3] - hitRect[1];
        switch (row[0]) {
            case TYPE_BOX:
                g.setColor(colour);
                g.fillRect(bx, by, bw, bh);
                break;
            case TYPE_SPRITE:
            case TYPE_BUTTON:
                if (row[6] >= 0 && row[6] < sprites.length && sprites[row[6]] != null && row[11] != 0) {
                    int frame = lit && row[9] > 0 ? row[9] : row[7];
                    if (row[8] == 1 && row[9] > row[7]) {
                        frame = row[7] + layoutTime[l] / 100 % (row[9] - row[7] + 1);
                    }
                    sprites[row[6]].drawFrame(g, frame, 0, x, y, 0);
                } else if (row[0] == TYPE_BUTTON || row[11] != 0 && bw > 0) {
                    g.setColor(lit ? colours[3] : colour);
                    g.drawRect(bx, by, bw - 1, bh - 1);
                }
                if (row[19] >= 0 && row[19] < sprites.length && sprites[row[19]] != null && row[19] != 0) {
                    sprites[row[19]].drawFrame(g, row[20], 0, bx + bw / 2, by + bh / 2, 0);
                }
                break;
            case TYPE_TEXT:
                if (elementTexts[l][e] != null) {
                    g.setColor(lit ? colours[3] : colour);
                    getFont(row).drawString(g, elementTexts[l][e], x, y, row[15]);
                }
                break;
            case TYPE_TEXT_AREA:
                if (elementTexts[l][e] != null) {
                    g.setColor(lit ? colours[3] : colour);
                    drawWrapped(g, getFont(row), elementTexts[l][e], bx, by, row[6], row[10]);
                }
                break;
            case TYPE_BAR:
                g.setColor(colours[5]);
                g.drawRect(bx, by, bw - 1, bh - 1);
                g.setColor(colour);
                g.fillRect(bx, by, barWidth(row), bh);
                break;
            default:
                break;
        }
        String label = elementLabels[l][e];
        if (label != null && (flags & FLAG_EMPTY) == 0) {
            g.setColor(lit ? colours[3] : colour);
            getFont(row).drawString(g, label, bx + bw / 2 + row[18], by + bh / 2 + row[17], Graphics.HCENTER | Graphics.TOP);
        }
    }

    private static void drawWrapped(Graphics g, SpriteSheet font, String text, int x, int y, int width, int maxLines) {
        short[] lines = font.layoutText(text, width, false);
        int step = font.getLineHeight() + font.getSpacing();
        int count = maxLines > 0 && lines[0] > maxLines ? maxLines : lines[0];
        for (int i = 0; i < count; i++) {
            font.drawString(g, text.substring(lines[1 + i * 2], lines[2 + i * 2]), x, y + i * step, 0);
        }
    }

    /**
     * Lines that text takes when wrapped in element e of layout l.
     */
    static int countLines(int l, int e, String text) {
        short[] row = elements[l][e];
        return getFont(row).layoutText(text, row[6] > 0 ? row[6] : row[4], false)[0];
    }

    /**
     * A font: a sprite sheet without frames that draws text with the system font.
     */
    static SpriteSheet createFont(int id, int colour, boolean a, boolean b) {
        return new SpriteSheet(null);
    }

    static void setTextAlign(int align) {
        textAlign = align;
    }

    // ---- texts ----

    static String getText(int id) {
        String[] chunk = texts[id >> 10];
        return chunk == null ? null : chunk[id & 1023];
    }

    /**
     * Replaces each token of text with the next of args.
     */
    static String replaceArg(String text, String[] args, char token) {
        StringBuffer sb = new StringBuffer();
        int next = 0;
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            if (c == token && next < args.length && args[next] != null) {
                sb.append(args[next++]);
            } else {
                sb.append(c);
            }
        }
        return sb.toString();
    }

    /**
     * Milliseconds as m:ss, with hours as h:mm:ss when withHours, hundredths when withHundredths,
     * and the minutes padded to two digits when padMinutes.
     */
    static String formatTime(int millis, boolean withHours, boolean withHundredths, boolean padMinutes) {
        timeBuffer.setLength(0);
        int seconds = millis / 1000;
        int minutes = seconds / 60;
        if (withHours) {
            timeBuffer.append(minutes / 60).append(colonText);
            minutes %= 60;
            padMinutes = true;
        }
        if (padMinutes && minutes < 10) {
            timeBuffer.append('0');
        }
        timeBuffer.append(minutes).append(colonText);
        if (seconds % 60 < 10) {
            timeBuffer.append('0');
        }
        timeBuffer.append(seconds % 60);
        if (withHundredths) {
            int h = millis % 1000 / 10;
            timeBuffer.append('.').append(h < 10 ? "0" : "").append(h);
        }
        return timeBuffer.toString();
    }

    /**
     * A stage record (a best time in ms) as text.
     */
    static String formatRecord(int millis) {
        return formatTime(millis, false, true, false);
    }

    static String[] formatArgs = new String[4];
    static String[] textArgs = new String[4];
    static StringBuffer textBuffer = new StringBuffer();
    static StringBuffer timeBuffer = new StringBuffer();
    static String separator = " ";
    static String colonText = ":";
    static int language;
    static int numberFormat;
    static int numberStyle;

    // ---- screen state of the handlers ----

    static int[] screenBounds = new int[4];
    static int[] hitBox = new int[4];
    static int[] listHitBox = new int[4];
    static int[] cellRect = new int[4];
    static int[][] gridCells = new int[0][2];
    static int[] arrowRect = new int[4];
    static int[] frameRect = new int[4];
    static int[] highlightRect = new int[4];
    static int[] dialogueRect = new int[4];
    static int[] tempRect = new int[4];
    static int[] listRect = new int[4];
    static int listHeight;
    static int listOriginX;
    static int listOriginY;
    static int currentMenu = -1;
    static int currentScreen;
    static int nextScreen;
    static int menuSource;
    static int menuCode;
    static int menuPage;
    static int selectionIndex;
    static Object selectionCache;
    static int activeLayout = 256;
    static int sliderValue;
    static int scrollIndex;
    static int scrollOffset;
    static int scrollPos;
    static int scrollTarget = -1;
    static boolean scrollActive;
    static boolean iconOn;
    static boolean infoPanelOpen;
    static String listLabel;
    static String itemLabel;
    static String itemSubLabel;
    static String titleLabel;
    static String dialogueText;
    static String panelText;
    static String currentText;
    static String stepLabel = "";
    static ScrollLayout garageScroll;
    static ScrollLayout itemScroll;
    static ScrollLayout infoList;
    static ScrollLayout statsList;
    static int statsPage;
    static int statsX;
    static int statsY;
    static final int[][] statsRange = {{0, 303, 306}, {1, 306, 309}, {2, 309, 312}, {3, 312, 315}};
    static boolean[] restrictions = new boolean[20];
    static int highlightTarget = -1;
    /**
     * The element (layout, element) that a tutorial step highlights, by trigger id: the one whose
     * press fires that trigger (1 garage arrows, 2 race button, 7 and 8 the buy buttons, 15 a
     * career slot, 16 and 18 an upgrade list item; the others the main menu's first button).
     */
    static final int[][] targetEntries = {
        {17, 4}, {4, 9}, {4, 72}, {17, 4}, {17, 4}, {17, 4}, {17, 4}, {4, 37}, {4, 36}, {17, 4},
        {17, 4}, {17, 4}, {17, 4}, {17, 4}, {17, 4}, {39, 2}, {42, 1}, {17, 4}, {42, 1}};
    /**
     * The race view set by setViewport: x, y, angle, distance (12-bit fixed point), and whether it
     * eases there.
     */
    static int[] viewport = new int[4];
    static boolean viewportEased;

    static void setViewport(int x, int y, int angle, int distance, boolean eased) {
        viewport[0] = x;
        viewport[1] = y;
        viewport[2] = angle;
        viewport[3] = distance;
        viewportEased = eased;
    }
    static int timerScreenTime;
    static int timerScreenDuration = 3000;
    static int[][] menuSprites = new int[0][2];
    static int[][] menuData;
    static int[][] layerA;
    static int[][] layerB;
    static int[][] layerC;
    static int layerAIndex;
    static int layerCIndex = -1;
    static int layerAPack;
    static int layerBPack;
    static int layerCPack;
    static int activeLayerPack;

    // slides of the panels: toast 20, popup 25, intro dialogue 7, race overlay 21, dialogue 6
    static int panelDir;
    static int panelDirB;
    static int panelDist;
    static int panelSpeed;
    static int panelTime;
    static int panelElapsed;
    static boolean panelMoving;
    static boolean panelOpen;
    static int panelX;
    static int panelY;
    static int panelW;
    static int panelH;
    static byte popupInDirection;
    static byte popupOutDirection;
    static int popupSlideDistance;
    static int popupSlideSpeed;
    static int popupSlideDuration;
    static byte introInDirection;
    static byte introOutDirection;
    static int introSlideDistance;
    static int introSlideSpeed;
    static int introSlideDuration;
    static byte overlayInDirection;
    static byte overlayOutDirection;
    static int overlaySlideDistance;
    static int overlaySlideSpeed;
    static int overlaySlideDuration;
    static byte dialogueInDirection;
    static byte dialogueOutDirection;

    /**
     * Repaints the canvas from the back buffer: a save in the flush can take longer than a frame.
     */
    static void refreshScreen() {
        if (canvas != null) {
            canvas.repaint();
        }
    }

    // ---- values and tables ----

    /**
     * Values the tables store as they are: the checks compare stored values with plain numbers
     * (a slot state with 1, a stage state with 0), so the stored form is the value itself.
     */
    static int encodeValue(int value) {
        return value;
    }

    static int encodeStatus(int value) {
        return value;
    }

    static int convertValue(int value) {
        return value;
    }

    static int scaleValue(int value) {
        return value;
    }

    /**
     * Column col of the record with id in table t of pack "/16" (records are stored as
     * [id, n, v2, v3, ...], so col 2 is the first value), 0 when there is none.
     */
    static int getTableValue(int t, int id, int col) {
        int[] row = findRecord(t, id);
        return row == null || col >= row.length ? 0 : row[col];
    }

    private static int[] findRecord(int t, int id) {
        if (gameInts != null && gameInts[t] != null) {
            int[][] rows = gameInts[t];
            for (int i = 0; i < rows.length; i++) {
                if (rows[i] != null && rows[i][0] == id) {
                    return rows[i];
                }
            }
        }
        if (gameShorts != null && gameShorts[t] != null) {
            short[][] rows = gameShorts[t];
            for (int i = 0; i < rows.length; i++) {
                if (rows[i] != null && rows[i][0] == id) {
                    int[] row = new int[rows[i].length];
                    for (int j = 0; j < row.length; j++) {
                        row[j] = rows[i][j];
                    }
                    return row;
                }
            }
        }
        return null;
    }

    /**
     * Start-point row of racer index: [1] x, [2] y, [4] heading, [5] steer bias.
     */
    static int[] getCarRow(int index) {
        return startPoints[index];
    }

    /**
     * Star cost of career slot.
     */
    static int getSlotCost(int slot) {
        return garageSlots[slot][1];
    }

    /**
     * Upgrade levels that car row index offers in upgrade slot (0..3): the levels whose price
     * column (17 + 25 * slot + 5 * level) is set.
     */
    static int getSlotCount(int index, int slot) {
        int count = 0;
        while (count < 5 && 17 + 25 * slot + 5 * count < carList[index].length
                && RaceTrack.getTrackEntry(index, 17 + 25 * slot + 5 * count) > 0) {
            count++;
        }
        return count;
    }

    /**
     * Number of items of list panel id (8: the settings list).
     */
    static int getItemCount(int id) {
        return id == 8 ? itemCount : 0;
    }

    static int getEntityCount() {
        return entityCount;
    }

    /**
     * True when the player owns car row index (its table flag 0 is set).
     */
    static boolean isOwned(int index) {
        return GameFlow.getTableValue(RaceTrack.getTrackEntry(index, 0), 0) == 1;
    }

    /**
     * A fresh per-car record: level as given, nothing bought.
     */
    static int newCarRecord(int level) {
        return level;
    }

    // ---- saves ----

    /**
     * Record 1 of store name, null when the store is missing or empty.
     */
    static byte[] loadRecord(String name) {
        javax.microedition.rms.RecordStore rs = null;
        try {
            rs = javax.microedition.rms.RecordStore.openRecordStore(name, false);
            return rs.getNumRecords() > 0 ? rs.getRecord(1) : null;
        } catch (Exception e) {
            return null;
        } finally {
            if (rs != null) {
                try {
                    rs.closeRecordStore();
                } catch (Exception e) {
                }
            }
        }
    }

    /**
     * Writes every part of the progress to the record stores.
     */
    static void persistState() {
        pendingSaves |= 1 | 2 | 4 | 8 | 128;
        SaveManager.flushPendingSaves();
    }

    /**
     * The saved progress after the tables are loaded (boot step 38), or a new game where no
     * progress is saved: the first career slot open, the rest as SaveManager.resetGame sets it.
     */
    static void loadProgress() {
        if (loadRecord("Cars" + SlotNames.settingsSuffix) == null) {
            for (int i = 0; i < slotStates.length; i++) {
                slotStates[i] = encodeStatus(i == 0 ? 2 : 0);
            }
            SaveManager.resetGame(false);
        } else {
            hasSave = true;
            SaveManager.loadSettings();
            SaveManager.loadArrays();
            SaveManager.loadCars();
        }
    }

    /**
     * Deletes the game's record stores and starts a new game.
     */
    static void resetRms() {
        String[] names = javax.microedition.rms.RecordStore.listRecordStores();
        for (int i = 0; names != null && i < names.length; i++) {
            if (names[i].startsWith("Cars")) {
                try {
                    javax.microedition.rms.RecordStore.deleteRecordStore(names[i]);
                } catch (Exception e) {
                }
            }
        }
        hasSave = false;
        loadProgress();
    }

    /**
     * A new key for the save, from the time and the random source.
     */
    static long generateKey() {
        return System.currentTimeMillis() ^ ((long)random.nextInt() << 20);
    }

    // ---- sound ----

    /**
     * Plays sound effect id of the "/0" bank once, while sound is on.
     */
    static void playSound(int id) {
        if (soundEnabled) {
            startPlayer(id, 1);
        }
    }

    /**
     * Plays jingle id once, while music is on; a looping jingle becomes the current music.
     */
    static void playJingle(int id, boolean loop) {
        if (musicEnabled) {
            startPlayer(id, loop ? -1 : 1);
            if (loop) {
                currentMusic = id;
            }
        }
    }

    /**
     * Plays music track id, times over (any other count than 1 loops it), while music is on.
     */
    static void playTrack(int id, int times) {
        if (musicEnabled) {
            startPlayer(id, times == 1 ? 1 : -1);
            currentMusic = id;
        }
    }

    /**
     * Starts menu music id, looping; once makes it play a single time.
     */
    static void startMusic(int id, boolean once) {
        playTrack(id, once ? 1 : -1);
    }

    static void stopMusic() {
        if (currentMusic >= 0) {
            stopPlayer(currentMusic);
            currentMusic = -1;
        }
    }

    /**
     * Stops every sound that plays, music included.
     */
    static void stopAudio() {
        for (int i = 0; i < players.length; i++) {
            stopPlayer(i);
        }
        currentMusic = -1;
    }

    static void stopAllSounds() {
        stopAudio();
    }

    static boolean isSoundPlaying(int id) {
        return id >= 0 && id < players.length && players[id] != null
                && players[id].getState() == javax.microedition.media.Player.STARTED;
    }

    static boolean isMusicPlaying() {
        return currentMusic >= 0 && isSoundPlaying(currentMusic);
    }

    /**
     * True while any sound plays.
     */
    static boolean isAnySoundPlaying() {
        for (int i = 0; i < players.length; i++) {
            if (isSoundPlaying(i)) {
                return true;
            }
        }
        return false;
    }

    /**
     * The player of clip id, made from the bank on first use; null where the bank has no clip
     * or the device cannot play it.
     */
    static javax.microedition.media.Player getPlayer(int id) {
        if (id < 0 || id >= players.length || soundBank == null || id >= soundBank.length) {
            return null;
        }
        if (players[id] == null && soundBank[id] != null && soundBank[id].length > 0) {
            try {
                javax.microedition.media.Player p = javax.microedition.media.Manager.createPlayer(new java.io.ByteArrayInputStream(soundBank[id]), soundType(soundBank[id]));
                p.realize();
                p.prefetch();
                players[id] = p;
            } catch (Exception e) {
                soundBank[id] = null;
            }
        }
        return players[id];
    }

    private static String soundType(byte[] clip) {
        if (clip.length > 3 && clip[0] == 'M' && clip[1] == 'T' && clip[2] == 'h' && clip[3] == 'd') {
            return "audio/midi";
        }
        if (clip.length > 3 && clip[0] == 'R' && clip[1] == 'I' && clip[2] == 'F' && clip[3] == 'F') {
            return "audio/x-wav";
        }
        return "audio/amr";
    }

    private static void startPlayer(int id, int loops) {
        javax.microedition.media.Player p = getPlayer(id);
        if (p == null) {
            return;
        }
        try {
            if (p.getState() == javax.microedition.media.Player.STARTED) {
                p.stop();
            }
            p.setMediaTime(0);
            p.setLoopCount(loops);
            p.start();
        } catch (Exception e) {
        }
    }

    private static void stopPlayer(int id) {
        if (id >= 0 && id < players.length && players[id] != null) {
            try {
                players[id].stop();
            } catch (Exception e) {
            }
        }
    }

    // ---- race state ----

    /**
     * The shake of a contact between two cars, strength ms long (85 when the player's car took
     * part, else 70). The race goes on: the contact has cost the cars nitro.
     */
    static void vibrate(int strength) {
        display.vibrate(strength);
    }

    /**
     * Holds the race: the cars stop and the timers with them. With hide the race HUD goes off.
     */
    static void pauseRace(boolean hide, int delay, boolean stopCars) {
        racePaused = true;
        raceActive = false;
        finishDelay = delay;
        if (hide) {
            setFlag(19, false);
        }
        if (stopCars) {
            for (int i = 0; i < carFlags.length; i++) {
                if (carFlags[i]) {
                    carStates[i] = 1;
                }
            }
        }
    }

    /**
     * Takes the race up again: the cars that were held get state 2.
     */
    static void resumeRace() {
        racePaused = false;
        for (int i = 0; i < carFlags.length; i++) {
            if (carFlags[i]) {
                carStates[i] = 2;
            }
        }
    }

    static void setPaused(boolean on) {
        if (on) {
            pauseRace(false, 0, true);
        } else {
            resumeRace();
        }
    }

    /**
     * Sets whether a race runs, its finish delay and whether the race HUD shows.
     */
    static void setRaceState(boolean active, int delay, boolean hud) {
        raceActive = active;
        finishDelay = delay;
        raceStarted = active;
        setFlag(19, hud);
    }

    /**
     * Starts the count before the start: three seconds, the cars held until it runs out.
     */
    static void startCountdown() {
        countdown = 3000;
        raceStarted = false;
        raceActive = true;
        playSound(19);
    }

    /**
     * Race HUD values for a new race.
     */
    static void initRaceUi() {
        hintShown = false;
        pendingTransition = -1;
        progress = 0;
        scoreGoal = targetCheckpoints;
        timeGoal = targetScore;
        raceTime = 0;
        modeTime = 0;
    }

    /**
     * The race's timers and goals from the stage row.
     */
    static void loadRaceData() {
        elapsedTime = 0;
        raceTime = 0;
        raceTimer = 0;
        points = 0;
        lapDone = false;
        forceSuccess = false;
        forceFailure = false;
        targetTime = raceTimeLimit;
        targetCheckpoints = stageData != null && stageData.length > 23 ? stageData[23] : 0;
        raceActive = true;
    }

    /**
     * Saves the progress after a paid or plain leave of the race.
     */
    static void exitRace() {
        persistState();
    }

    /**
     * Leaves the level to the menus: race over, music off, progress saved.
     */
    static void exitLevel() {
        raceActive = false;
        raceStarted = false;
        racePaused = false;
        stopAudio();
        pendingSaves |= 1 | 2 | 8;
    }

    /**
     * Leaves the game (dialog action 13 confirmed): the MIDlet saves as it is destroyed.
     */
    static void quitGame() {
        GloftCRSM.instance.destroyApp(true);
        exit();
    }

    static void resetRace() {
        lapCount = 0;
        lapTime = 0;
        raceTimer = 0;
        elapsedTime = 0;
        points = 0;
        score = 0;
        combo = 0;
        bonusScore = 0;
        lapDone = false;
        raceFinished = false;
        raceWon = false;
        raceLost = false;
        countdown = 0;
    }

    static void resetRaceProgress() {
        lapCount = 0;
        lapTime = 0;
        lapDone = false;
        points = 0;
    }

    static void resetRaceState() {
        resetRace();
        raceActive = false;
        racePaused = false;
        raceStarted = false;
    }

    /**
     * Clears the pause state and the held cars.
     */
    static void resetAll() {
        racePaused = false;
        raceActive = false;
        for (int i = 0; i < carFlags.length; i++) {
            carFlags[i] = false;
        }
    }

    /**
     * Clears the per-race buffers before a new world is built.
     */
    static void reset() {
        actorCount = 0;
        actorCounter = 0;
        linkTotal = 0;
        linkCount = 0;
        entityTotal = 0;
    }

    static void clearActors() {
        for (int i = 0; i < carFlags.length; i++) {
            carFlags[i] = false;
            carStates[i] = 0;
        }
    }

    static void clearLevel() {
        stageData = null;
        currentLevel = -1;
        currentStage = 0;
    }

    /**
     * The pointer took a panel's input: the key selection starts again from the first element.
     */
    static void resetKeySelection() {
        selectionIndex = 0;
    }

    static void prepareRetry() {
        retryStage = pendingStage;
        needsRetry = true;
    }

    static void initPhysics() {
        cameraX = 0;
        cameraY = 0;
    }

    static void setPhysics(int mode) {
        physicsMode = mode;
    }

    static void resetPhysics() {
        elapsedTime = 0;
    }

    /**
     * Camera position in 12-bit fixed point; with follow set the camera follows the player.
     */
    static void setCamera(int x, int y, boolean follow) {
        cameraX = x;
        cameraY = y;
        cameraFollow = follow;
    }

    /**
     * Screen position of world point (x, y) in the reused buffer; with fixed the point is in
     * 12-bit fixed point.
     */
    static int[] computePosition(int x, int y, boolean fixed) {
        if (fixed) {
            x >>= 12;
            y >>= 12;
        }
        positionBuffer[0] = x - (cameraX >> 12);
        positionBuffer[1] = y - (cameraY >> 12);
        return positionBuffer;
    }

    static int getRacerTotal() {
        return RacerCar.racers == null ? 0 : RacerCar.racers.length;
    }

    /**
     * Laps of the race: column 13 of the stage row, 0 for a race without laps.
     */
    static int getLapCount() {
        return stageData == null ? 0 : stageData[12];
    }

    static int getScore() {
        return points;
    }

    /**
     * The career's total score: the stars won, which levelTable[..][1] asks of a level.
     */
    static int getTotalScore() {
        return getTotalStars();
    }

    static int getRequiredScore() {
        return targetScore;
    }

    static int getRequiredCount() {
        return goalTotal;
    }

    static int getCollectedCount() {
        return playerCar == null ? 0 : playerCar.scoreTotal;
    }

    /**
     * The segment whose value is id, null when there is none.
     */
    static int[] getSegment(int id) {
        for (int i = 0; i < segmentCount; i++) {
            if (segments[i][4] == id) {
                return segments[i];
            }
        }
        return null;
    }

    /**
     * Keeps the tileset table of world slot.
     */
    static void setTilesetTable(int slot, byte[] table) {
        tilesetCache = table;
    }

    // ---- career and tutorial ----

    static int getTotalStars() {
        int stars = 0;
        for (int i = 0; i < garageSlots.length; i++) {
            stars += SceneController.sumSpawnValue(i);
        }
        return stars;
    }

    /**
     * Opens the next career slot still closed.
     */
    static void unlockNextChapter() {
        for (int i = 0; i < garageSlots.length; i++) {
            if (slotStates[i] == 0) {
                slotStates[i] = encodeStatus(2);
                break;
            }
        }
        SaveManager.saveArrays();
    }

    /**
     * Marks achievement id as reached and tells the player once.
     */
    static void unlockAchievement(int id) {
        if (achievements[id]) {
            return;
        }
        achievements[id] = true;
        playSound(35);
        pendingSaves |= 2;
    }

    /**
     * Queues the cars won for the reward screen (-1 marks an empty place).
     */
    static void showRewards(byte first, byte second, byte third) {
        rewardIds[0] = first;
        rewardIds[1] = second;
        rewardIds[2] = third;
        queueEvent(first, second, third);
    }

    static void showUnlock() {
        unlockSeen = false;
        playSound(35);
    }

    static boolean hasSeenUnlock() {
        boolean seen = unlockSeen;
        unlockSeen = true;
        return seen;
    }

    /**
     * True when a career slot opens at level lvl.
     */
    static boolean hasUnlockAt(int lvl) {
        for (int i = 0; i < garageSlots.length; i++) {
            if (garageSlots[i][1] == lvl) {
                return true;
            }
        }
        return false;
    }

    static boolean isTutorialActive() {
        return currentEvent >= 0 && !skipTutorial;
    }

    static int getTutorialStage() {
        return tutorialStep;
    }

    /**
     * Leaves the tutorial intro: the open event is closed as done.
     */
    static void skipIntro() {
        if (currentEvent >= 0) {
            eventStates[currentEvent] = eventStatus = 2;
        }
        currentEvent = eventStep = mapMode = -1;
        GameFlow.dequeueMessage();
    }

    static void toggleCollision() {
        RacerCar.collisionMode = RacerCar.collisionMode == 0 ? 1 : 0;
    }

    /**
     * Keeps the options screen in step with the audio: music that should play plays.
     */
    static void updateOptions() {
        if (musicEnabled && !isMusicPlaying() && currentMusic >= 0) {
            playTrack(currentMusic, -1);
        }
    }

    /**
     * The three rival cars of the race.
     */
    static void setRivals(byte first, byte second, byte third) {
        rivals[0] = first;
        rivals[1] = second;
        rivals[2] = third;
    }

    /**
     * Shows (on) or hides career slot's lock on the hub.
     */
    static void setSlotUnlocked(int slot, boolean on) {
        setElementVisible(39, slot + 37, !on);
        setElementVisible(39, slot + 57, on);
    }

    static void setFlag(int id, boolean on) {
        enabledFlags[id] = on;
        GameFlow.setActive(id, on);
    }

    /**
     * Sets or clears bit index of panel id's flags.
     */
    static void setFlag(int id, int index, boolean on) {
        if (on) {
            panelBits[id] |= 1 << index;
        } else {
            panelBits[id] &= ~(1 << index);
        }
    }

    static void clearSlot(int id, boolean on) {
        setFlag(id, on);
    }

    /**
     * Requests screen stage of the race UI.
     */
    static void setStage(int stage) {
        raceStage = stage;
    }

    // ---- sound state ----

    /**
     * Players of the "/0" clips, made on first use.
     */
    static javax.microedition.media.Player[] players = new javax.microedition.media.Player[37];
    /**
     * Clip of the current music, -1 when none.
     */
    static int currentMusic = -1;
    static int musicLock;
    static int musicContext;
    static boolean musicEnabled = true;
    static boolean soundEnabled = true;
    static boolean musicOn;
    static int pathMusicState;
    static int stageMusicState;
    static int selectedPath;
    static int selectedStage;
    static int stageCount;

    // ---- saves ----

    /**
     * Records still to write, a bit each: 1 progress, 2 settings and arrays, 4 table, 8 garage,
     * 128 flags (SaveManager.flushPendingSaves).
     */
    static int pendingSaves;
    static final Object saveLock = new Object();
    static long saveKey;
    static int saveVersion;
    static long lastSaveTime;
    static int profileId;
    static boolean hasSave;
    static boolean resumed;
    static boolean needsRestore;
    static boolean stageLocked;
    static int[] stageIds = new int[36];
    static int stageIndex;
    static int difficulty;
    static int bonusTime;
    static int bonusTimer;
    static int knockbackTimer;
    static int spawnCount;
    static int skidLevel;
    static int cooldownTimer;
    static int scoreBase;
    static int nitroDecay;
    static boolean carAvailable;
    static int lastCarSlot = -1;
    static int lastCarFlag = -1;
    static int lastCarValue = -1;
    static byte[] flagRecord;
    static short[] carDataA = new short[36];
    static short[] carDataB = new short[36];
    static int[][] carTable = new int[60][3];
    /**
     * Per-car values of GameFlow.setTableValue, one table per field.
     */
    static short[] tableA = new short[36];
    static short[] tableB = new short[36];
    static short[] tableC = new short[36];
    static short[] tableD = new short[36];
    static short[] tableE = new short[36];
    static short[] tableF = new short[36];
    static short[] tableG = new short[36];
    static short[] tableH = new short[36];
    static short[] tableI = new short[36];
    static short[] tableJ = new short[36];
    static short[] tableK = new short[36];
    static short[] tableL = new short[36];
    static short[] tableM = new short[36];
    static short[] tableN = new short[36];
    static short[] tableO = new short[36];
    static short[] tableP = new short[36];
    static short[] tableQ = new short[36];
    static int resourceA;
    static int resourceB;
    static int resourceC;
    static int resourceD;

    // ---- loaded tables (GameFlow.loadGameData) ----

    static int[][][] gameInts;
    static short[][][] gameShorts;
    /**
     * Section 5 of "/17": the car list, one row per car (RaceTrack.getTrackEntry).
     */
    static int[][] carList;
    static int[][] spawnOriginal;
    /**
     * Section 14: the stage rows (RaceTrack.loadTrack copies one into stageData).
     */
    static int[][] trackRows;
    static int[] spawnCounts;
    static int[] spawnIds;
    /**
     * Section 15: the career slots' cars (SceneController.loadSpawns).
     */
    static int[][] spawnTable;
    static int[] spawnFlags;
    /**
     * Section 16: [0] stage row, [1] unlock level; limitA the stage states, limitB their values.
     */
    static int[][] limitTable;
    static int[] limitA;
    static int[] limitB;
    static int[][] extraTable;
    static int[][] eventData;
    /** The quick race's rivals per tier of the player's car ("/17" section 18). */
    static int[][] chunkTable = new int[32][];
    static int[][] raceRecords;
    static int[][] entities = new int[0][];
    static int entityCount;
    static int entityTotal;

    // ---- events (Validator.loadEvents) ----

    static int[][][] eventSteps = new int[0][][];
    static int[] eventIds = new int[0];
    static int[] eventTriggers = new int[0];
    static boolean[] eventRequired = new boolean[0];
    static byte[] eventFlags = new byte[0];
    static byte[] eventEndActions = new byte[0];
    static int[] eventStates = new int[50];
    static int eventStatus = -1;
    static int currentEvent = -1;
    static int eventStep = -1;
    static int mapMode = -1;
    static boolean skipTutorial;
    static boolean tutorialComplete;
    static boolean tutorialEnabled = true;
    static int tutorialStep;
    static boolean tutorialHintAction;
    static boolean tutorialHintControl;
    static boolean tutorialHintExtra;
    static boolean tutorialHintLeft;
    static boolean tutorialHintPanel;
    static boolean tutorialHintRight;
    static boolean autoUnlockControls;
    static boolean controlsLocked;
    static int controlScheme;
    static boolean showSkip;
    static int introFrame;
    static int introTimer;
    static int arrowX;
    static int arrowY;
    static byte[] levelData;
    static int overlayScale = 100;
    static int overlayTimer;
    static boolean upgradeTutorialPending;
    static int upgradeTimer;

    // ---- career ----

    static int[] slotStates = new int[5];
    static byte[] slotRank = new byte[161];
    static int[] levelStatus = new int[5];
    static boolean[] achievements = new boolean[32];
    static int[] rewardIds = new int[3];
    static int[] rivals = new int[3];
    static boolean unlockSeen = true;
    static boolean allUnlocked;
    static boolean newSlotUnlocked;
    static boolean repairUnlocked;
    static int[] repairCache;
    static boolean openedFromRepair;
    static int selectedSlot;
    /**
     * The car that the car screen's strip is on (GarageScreen); selectedSlot is the career slot.
     */
    static int carIndex;
    static int selectedItem;
    static int selectedCar;
    static int previousCar;
    static int currentCarId;
    static int currentIndex;
    static int activeCarIndex = -1;
    static int pendingStage;
    static int pendingLevel;
    static int retryStage;
    static boolean needsRetry;
    static int pendingTier;
    static int prevSlot;
    static int lastSelected;
    static boolean needsRecenter;
    static boolean skipNextEvent;
    static int currentLevel = -1;
    static int currentStage;
    static int savedStage;
    static ScrollLayout stageList;
    static ScrollLayout upgradeList;
    static int stageId;
    static int selectedIndex;
    static int previousIndex;
    static boolean pendingResume;
    static int statusValue;
    static int progressValue;
    static int expectedTile;
    static int defaultOption;
    static int creditValue;
    static int itemCount;
    static boolean[] itemStates = new boolean[20];
    static int startX;
    static int startY;
    static int endX;
    static int endY;
    static int currentY;
    static int mapOriginX;
    static int mapOriginY;
    static boolean showGrid;
    static boolean showInfo;
    static int timerValue;
    static int timerGoal;
    static boolean timerDone;
    static int timerDelay;
    static int progress;
    static int progressGoal;
    static boolean hintShown;
    static int pendingTransition = -1;
    static int settingsLocked;
    static boolean debugMode;
    static boolean showFps;
    static boolean showDebugInfo;
    static boolean nitroFull;
    static int finishDelay;

    // ---- race ----

    static RacerCar playerCar;
    static int[] stageData;
    static int[] rowBuffer;
    static int trackIndex;
    static int raceLevel;
    static int raceType;
    static int gameMode;
    static int careerLevel;
    static int selectedLevel;
    static int levelSelection;
    static boolean isDemo;
    static int subStage;
    static int selected;
    static boolean raceActive;
    static boolean raceStarted;
    static boolean raceFinished;
    static boolean racePaused;
    static boolean raceAborted;
    static boolean raceWon;
    static boolean raceLost;
    static boolean raceMode;
    static int raceResult;
    static int raceTimer;
    static int raceTime;
    static int modeTime;
    static int raceTimeLimit;
    static int raceStage;
    static int countdown;
    static int elapsedTime;
    static int targetTime;
    static int targetCheckpoints;
    static int targetScore;
    static int scoreGoal;
    static int timeGoal;
    static int points;
    static int score;
    static int combo;
    static int bonusScore;
    static boolean bonusShown;
    static int pendingBonus;
    static int lapCount;
    static int lapTime;
    static boolean lapDone;
    static int goalType;
    static int goalFirst;
    static int goalSecond;
    static int goalThird;
    static int goalTotal;
    static int timeLimit;
    static int timeLeft;
    static int timeElapsed;
    static boolean forceSuccess;
    static boolean forceFailure;
    static int credit;
    static boolean creditDirty;
    static int[] startValues = new int[3];
    static int[] thresholds = new int[3];
    static int[] timeLimits = new int[3];
    static int[] limitValues = new int[3];
    static int[] lapValues = new int[3];
    static int[] lapCounts = new int[3];
    static int[] scoreValues = new int[3];
    static int[][] savedScores = new int[64][1];
    /** The mode chosen on the main menu: 0 career, 1 quick race. */
    static int trackMode;
    static int rankBase;
    static int rankLevel;
    static boolean rankLocked;
    static int initFlag;
    static int boostStep;
    static int boostWindow;
    static int recoverTime;
    static int nitroTimer;
    static int nitroFrames;
    /**
     * Event queued when the race restarts in place, -1 for none.
     */
    static int pendingRacer = -1;
    static boolean[] flagsSet = new boolean[32];
    static int pauseFlag;
    static boolean resumeFlag;
    static boolean[] carFlags = new boolean[8];
    static int[] carStates = new int[8];
    static int startSlot;
    static int currentSlot = -1;
    static int[][] startPoints = new int[6][6];
    static int[] startPointIds = new int[6];
    static int physicsMode;
    static int cameraX;
    static int cameraY;
    static boolean cameraFollow;
    static int[] positionBuffer = new int[2];
    static int[] boundsMin = new int[4];
    static int[] boundsNow = new int[4];
    static int[] lineStart = new int[2];
    static int[] lineEnd = new int[2];
    static int[] panelBits = new int[64];
    static byte[] tilesetCache;
    static int mapWidth;
    static int mapHeight;
    static int loadedStart;
    static int loadedCount;
    static int[][] racerData = new int[512][];
    static int racerCount;
    static int maxIndex;

    // ---- track building (GameFlow.clearWorld, buildLinks) ----

    static int[][] trackNodes;
    static int nodeCount;
    static int startNode;
    static int prevNode;
    static int loopLength;
    static int[][] slotTable;
    static int[] slotPairs;
    static int slotCount;
    static int slotCursor;
    static int[][] segments = new int[1024][];
    static int segmentCount;
    static int activeSegment;
    static int[][] rawLinks;
    static int rawLinkCount;
    static int[][] rawNodes;
    static int rawNodeCount;
    static int[][] pathPoints;
    static int pathPointCount;
    static int[] linkVector;
    static int linkAngle;
    static int[] linkA = new int[10];
    static int[] linkB = new int[10];
    static int linkTotal;
    static int linkCount;
    static boolean linkFlag;
    static int[] offsets;
    static int actorCount;
    static int actorCounter;
    static int[] actorCounters;
    static int actorFlags;
    static int[][] actorLinks = new int[6][];
    static Object[] actorSlots = new Object[8];
    static int[][] actorTable;
    static int extraLinkId;
    static int extraLinkCount;
    static int[][] stageCache;
    static int curA;
    static int curB;
    static int curC;
    static int curD;

    // ---- constant tables ----

    /**
     * Career levels: [1] total score (stars) to enter, three for each level before it, [2] and
     * [3] level parameters, [14] the car the level needs (-1 any owned car). A row has one column
     * per stage, plus two.
     */
    static int[][] levelTable = {
        {0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, -1, 0},
        {1, 3, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, -1, 0},
        {2, 6, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, -1, 0},
        {3, 9, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, -1, 0},
        {4, 12, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, -1, 0}
    };
    /**
     * Rating thresholds of a car's performance value (RaceTrack.findStageIndex), ascending: the
     * four cars as won rate 8340, 8620, 10100 and 11580, and upgrades raise a car's value.
     */
    static int[][] stageTable = {{8400}, {9000}, {10500}, {12000}};
    /**
     * Career slots: [0] first car (the rival's level), [1] stars of the slot's own race that the
     * rival asks for (none: the slot's race is the rival's), [2] rival, [3] driver.
     */
    static int[][] garageSlots = {
        {0, 0, 1, 0},
        {1, 0, 2, 1},
        {2, 0, 3, 2},
        {3, 0, 4, 3},
        {4, 0, 5, 4}
    };
    /**
     * First stage of each path of Validator.selectStage (paths 0 to 5).
     */
    static int[][] pathStages = {{0}, {1}, {2}, {3}, {4}, {5}};
    /**
     * Sprites of the tutorial screens from pack "/9": {sprite id, entry}.
     */
    static int[][] tutorialSprites = {{66, 33}, {67, 34}};
    /**
     * Items of the settings list: [0] text id, [2] icon frame or -1 for text, [3] icon frame.
     */
    static int[][] itemTable = new int[20][4];
    static int[] itemIds = new int[0];
    /**
     * World packs by stageData[0], and the first of the three entries of map stageData[1].
     */
    static String[] worldNames = {"/18", "/19", "/20"};
    static int[][] worldOffsets = {
        {0, 3, 6, 9, 12, 15, 18, 21},
        {0, 3, 6, 9, 12, 15, 18, 21},
        {0, 3, 6, 9, 12, 15, 18, 21}
    };
    /**
     * Loading-screen sprite by entity type (column 0 of the track's entity row).
     */
    static int[] spriteIds = {68, 68, 68, 68, 68, 68, 68, 68, 68, 68};
    static int[] filterIds;
    static int[] pairA = new int[16];
    static int[] pairB = new int[16];
    static int pairCount;

    // ---- car screen stat bars (ScreenLayout.layoutFirstGroup..layoutFourthGroup) ----

    /**
     * Per stat i: its base column in carList, the GameFlow table of its bought gains, the table of
     * its upgrade level and the first column of its upgrade blocks (five levels of five columns:
     * price, currency, gain, duration, spare).
     */
    private static final int[] statColumns = {5, 7, 9, 11};
    private static final int[] statGainTables = {1, 2, 4, 3};
    private static final int[] statLevelTables = {8, 9, 11, 10};
    private static final int[] statUpgradeColumns = {17, 42, 67, 92};

    /**
     * Stat i of car row car as it stands: its base value plus the gains bought so far.
     */
    static int getBaseStat(int car, int i) {
        return RaceTrack.getTrackEntry(car, statColumns[i])
                + GameFlow.getTableValue(RaceTrack.getTrackEntry(car, 0), statGainTables[i]);
    }

    /**
     * Stat i of car row car once its next upgrade level is bought (the caller asks only below
     * level 5).
     */
    static int getUpgradedStat(int car, int i) {
        int level = GameFlow.getTableValue(RaceTrack.getTrackEntry(car, 0), statLevelTables[i]);
        return getBaseStat(car, i) + RaceTrack.getTrackEntry(car, statUpgradeColumns[i] + 2 + level * 5);
    }

    /**
     * Stat i of car row car with all five upgrade levels bought.
     */
    static int getMaxStat(int car, int i) {
        int value = RaceTrack.getTrackEntry(car, statColumns[i]);
        for (int level = 0; level < 5; level++) {
            value += RaceTrack.getTrackEntry(car, statUpgradeColumns[i] + 2 + level * 5);
        }
        return value;
    }

    // ---- career slots ----

    /**
     * Visits of each career slot's list in this run (Validator.updateUpgradeScreen).
     */
    static int[] slotVisits = new int[5];

    static int getSlotVisits(int slot) {
        return slotVisits[slot];
    }

    static void markSlotVisited(int slot) {
        slotVisits[slot]++;
    }

    /**
     * The race the garage starts for career level (slot) level: the stage chosen in its list;
     * state 15 then runs GameFlow.changeState(0, trackIndex), which loads that stage's row.
     */
    static void setupLevel(int level) {
        trackIndex = selectedItem;
    }

    /**
     * Laps of stage level (column 12 of its "/21" row), for game mode 1.
     */
    static int getLevelCount(int level) {
        return entities[level][12];
    }

    /**
     * Feature bits of the build; bit 4 shows the garage's "more games" link (GarageScreen).
     */
    static int featureFlags = 4;

    // ---- track building (GameFlow.buildLinks) ----

    /**
     * Heading from (x1, y1) to (x2, y2) in degrees; with wrap it is brought into 0..359.
     */
    static int computeAngle(int x1, int y1, int x2, int y2, boolean wrap) {
        return angleBetween(x1, y1, x2, y2, wrap) * 360 / GameCanvas.fullCircle;
    }

    /**
     * Numbers the track nodes from node on: field 25 (preset to -1) gets the fewest successor
     * steps from node, starting at step.
     */
    static void resetTrack(int node, int step) {
        if (node < 0 || node >= nodeCount || trackNodes[node][25] >= 0 && trackNodes[node][25] <= step) {
            return;
        }
        trackNodes[node][25] = step;
        for (int i = 16; i < 19 && trackNodes[node][i] >= 0; i++) {
            resetTrack(trackNodes[node][i], step + 1);
        }
    }

    // ---- panel input (GameFlow.updateTargets) ----

    /**
     * The element of panel target's layout (panel drawn at x, y) the pointer was released on this
     * frame, when the press started on that element too; -1 otherwise. Keys go through
     * handleMenuInput.
     */
    static int releasedElementAt(int target, int x, int y, int phase) {
        int layout = panelLayouts[target];
        if (layout < 0 || phase != 3) {
            return -1;
        }
        int element = findElementAt(layout, pointerX - x, pointerY - y);
        if (element >= 0 && findElementAt(layout, pressX - x, pressY - y) == element) {
            return element;
        }
        return -1;
    }

    // ---- track layers: object tables of a world pack ----

    /**
     * Layer index of pack number pack: a table of objects (the "/17" section format), one row each,
     * column 0 the kind: 0 raw track node, 1 raw link, 2 path point, 3 sprite (column 1 its id).
     * Null when the pack has no such entry.
     */
    static int[][] loadLayerData(int pack, int index) {
        GameCanvas.openPack("/" + pack);
        loadSection(index, true, -1);
        GameCanvas.closePack();
        int[][] layer = sectionData;
        sectionData = null;
        return layer;
    }

    /**
     * Requests the sprites that the layer's sprite objects name.
     */
    static void requestLayer(int[][] layer) {
        for (int i = 0; layer != null && i < layer.length; i++) {
            if (layer[i][0] == 3) {
                loadResourceSlot(layer[i][1], 65535, 24);
            }
        }
    }

    /**
     * Hands the layer's track objects to the world being built: nodes, links and path points go
     * into the raw buffers that GameFlow.buildLinks consumes, with room for the track nodes.
     */
    static void releaseLayer(int[][] layer) {
        for (int i = 0; layer != null && i < layer.length; i++) {
            int[] row = layer[i];
            if (row[0] == 0 && rawNodeCount < rawNodes.length) {
                rawNodes[rawNodeCount++] = row;
            } else if (row[0] == 1 && rawLinkCount < rawLinks.length) {
                rawLinks[rawLinkCount++] = row;
            } else if (row[0] == 2 && pathPointCount < pathPoints.length) {
                pathPoints[pathPointCount++] = row;
            }
        }
        trackNodes = new int[rawNodeCount / 2][];
    }

    /**
     * Sets bit flag of every object of kind in the layer (column 14 holds the bits).
     */
    static void setLayerFlag(int[][] layer, int kind, int flag) {
        for (int i = 0; layer != null && i < layer.length; i++) {
            if (layer[i][0] == kind && layer[i].length > 14) {
                layer[i][14] |= 1 << flag;
            }
        }
    }

    /**
     * Turns option (a panel flag) on or off as the race display closes.
     */
    static void setOption(int option, boolean on) {
        setFlag(option, on);
    }

    // ---- the race (state 5): spawn, countdown, driving, gates, order, finish, camera ----

    /**
     * The quit dialog (action 32) that the back key's pause opened is up.
     */
    private static boolean quitAsked;
    private static int[] aimPoint = new int[2];
    private static final int[] carColours = {0xffd020, 0xe03030, 0x3060e0, 0x30c060, 0xc040c0, 0xe08020};

    /**
     * State 5's update: the cars of a newly built world are spawned and the countdown starts;
     * then every frame the cars drive, gates and laps are counted, the order is kept and the
     * finish leads through RaceTrack.finishSession.
     */
    static void updateRace() {
        if (RacerCar.racers.length == 0) {
            if (TileMap.grids[0] == null) {
                return;
            }
            spawnRacers();
        }
        if (racePaused) {
            if (!quitAsked && msgCount == 0 && !Validator.hasActiveEvent()) {
                quitAsked = true;
                showDialog(1, getText(2166), 32, getText(2167));
            } else if (quitAsked && msgCount == 0) {
                quitAsked = false;
                exitLevel();
                RaceTrack.finishSession();
            }
            return;
        }
        if (quitAsked) {
            // The quit dialog was cancelled (action 32 resumes the cars): the race goes on.
            quitAsked = false;
            raceActive = true;
        }
        if (!raceActive) {
            return;
        }
        int dt = GameCanvas.frameTime;
        if (!raceStarted) {
            countdown -= dt;
            if (countdown > 0) {
                return;
            }
            countdown = 0;
            raceStarted = true;
        }
        if (!raceFinished) {
            elapsedTime += dt;
            raceTime = elapsedTime;
        }
        for (int i = 0; i < RacerCar.racers.length; i++) {
            driveCar(RacerCar.racers[i], dt);
        }
        checkContacts();
        sortRacers();
        if (!raceFinished && isRaceOver()) {
            playerCar.controllable = false;
            if (playerCar.finishTime == 0) {
                playerCar.setFinishTime(elapsedTime);
            }
            raceFinished = true;
            finishDelay = 60;
        }
        // A forced result (the debug menu) sets the delay to 0: the result comes at once.
        if (raceFinished && (finishDelay == 0 || --finishDelay == 0)) {
            finishDelay = -1;
            RaceTrack.updateCar(selectedLevel);
            // A quick race's time is its stage's record when it is the first or a better one,
            // and the race pays the coins that its card shows.
            if (trackMode == 1) {
                if (limitB[currentStage] < 0 || playerCar.finishTime < limitB[currentStage]) {
                    limitB[currentStage] = playerCar.finishTime;
                }
                GameFlow.addResource(0, RaceTrack.getTrackValue(stageId, 1));
            }
            // Saved now: the menus' load steps read the records back.
            persistState();
            // The result: place and time, and the stars the race gave.
            formatArgs[0] = GameCanvas.formatNumber(playerCar.getRank() + 1, numberFormat);
            String result = replaceArg(getText(2196), formatArgs, '#');
            formatArgs[0] = formatTime(playerCar.finishTime, false, true, true);
            result = replaceArg(result, formatArgs, '%');
            formatArgs[0] = GameCanvas.formatNumber(rankLevel, numberFormat);
            showDialog(0, replaceArg(result, formatArgs, '@'), 0, getText(2195));
        }
        if (raceFinished && finishDelay < 0 && msgCount == 0) {
            raceActive = false;
            RaceTrack.finishSession();
        }
    }

    /**
     * The racers of the stage row (columns 4..8, -1 none) and the player's car (racer index 5,
     * the car selected in the car list) on a grid behind the start gate; the player's car is
     * playerCar. The countdown starts.
     */
    private static void spawnRacers() {
        linkTrack();
        startSlot = RaceTrack.getTrackEntry(selectedCar, 0);
        int count = 0;
        for (int i = 0; i < 5; i++) {
            if (trackMode == 1 ? i < RaceTrack.countSlots(slotCount) : stageData[i + 4] >= 0) {
                placeStart(i, count++);
                RaceTrack.spawnCar(i);
            }
        }
        placeStart(5, count);
        playerCar = RaceTrack.createCarAt(5, startSlot, true);
        for (int i = 0; i < RacerCar.racers.length; i++) {
            RacerCar.racers[i].gate = startNode;
            RacerCar.racers[i].elapsedTime = 0;
        }
        lapCount = getLapCount();
        elapsedTime = 0;
        raceTime = 0;
        raceFinished = false;
        quitAsked = false;
        startCountdown();
    }

    /**
     * Start row of racer index: grid place `place`, two cars a row, rows 40 pixels apart behind
     * the start gate, heading along the track ([1] x, [2] y fixed-point, [4] heading).
     */
    private static void placeStart(int index, int place) {
        int[] row = startPoints[index];
        int[] gate = racerData[startNode];
        int[] before = racerData[racerData[startNode][19] >= 0 ? racerData[startNode][19] : startNode];
        int heading = angleBetween(before[12], before[13], gate[12], gate[13], true);
        int back = (place / 2 + 1) * (40 << 12);
        int sign = (place & 1) == 0 ? 1 : -1;
        int x = gate[12] + (gate[4] - gate[12]) / 2 * sign;
        int y = gate[13] + (gate[5] - gate[13]) / 2 * sign;
        row[1] = x - SceneController.cosScale(back, heading);
        row[2] = y - SceneController.sinScale(back, heading);
        row[4] = heading;
        row[5] = 0;
        startPointIds[index] = index;
    }

    /**
     * One car's frame: the player's car from the keys (1 up and 256 fire accelerate, 2 down
     * brakes, 4 right, 8 left, fire with a full gauge starts the nitro), the others toward their
     * next gate; an edge contact is charged through SaveManager.handleCollision; gate crossings
     * count checkpoints, score and laps.
     */
    private static void driveCar(RacerCar car, int dt) {
        int oldX = car.x;
        int oldY = car.y;
        if (car == playerCar) {
            if (car.controllable) {
                int keys = keysHeld;
                car.drive(dt, (keys & (1 | 256)) != 0, (keys & 2) != 0,
                        ((keys & 4) != 0 ? 1 : 0) - ((keys & 8) != 0 ? 1 : 0), (keysPressed & 256) != 0);
            } else {
                car.drive(dt, false, true, 0, false);
            }
        } else if (car.controllable) {
            // Each rival keeps its own lane across the gates: offsets -0.5, 0, 0.5 of the half width.
            SaveManager.computeOffset(car.gate, 0, 0, (car.index % 3 - 1) * 2048, aimPoint);
            int turn = angleBetween(car.x, car.y, aimPoint[0], aimPoint[1], true) - car.heading;
            turn = wrapAngle(turn + GameCanvas.fullCircle / 2, GameCanvas.fullCircle) - GameCanvas.fullCircle / 2;
            int abs = Math.abs(turn);
            int top = car.maxSpeed * (85 + 3 * car.index) / 100;
            car.drive(dt, abs < 700 && car.speed < top && !isBlockedAhead(car), abs > 900 && car.speed > car.maxSpeed / 2,
                    turn > 40 ? 1 : (turn < -40 ? -1 : 0), car.nitroStock == 9);
        } else {
            car.drive(dt, false, true, 0, false);
        }
        car.elapsedTime += dt;
        if (car.move(dt)) {
            car.contactIndex = 1;
            SaveManager.handleCollision(car, null);
        }
        if (racerCount > 0 && SaveManager.isOnTrack(car.gate, oldX, oldY, car.x, car.y)) {
            passGate(car);
        }
    }

    /**
     * A rival car close ahead (within 48 pixels, in front of the heading) holds this one back.
     */
    private static boolean isBlockedAhead(RacerCar car) {
        for (int i = 0; i < RacerCar.racers.length; i++) {
            RacerCar other = RacerCar.racers[i];
            int dx = (other.x - car.x) >> 12;
            int dy = (other.y - car.y) >> 12;
            if (other != car && dx * dx + dy * dy < 48 * 48
                    && dx * GameCanvas.cos(car.heading) + dy * GameCanvas.cos(car.heading - GameCanvas.quarterTurn) > 0) {
                return true;
            }
        }
        return false;
    }

    /**
     * The car crossed its next gate: a checkpoint and 1000 points; crossing the start gate after
     * the rest of the lap ends a lap, and the lap limit (RaceTrack.isLimitReached) finishes the car.
     */
    private static void passGate(RacerCar car) {
        if (car.gate == startNode && car.gatesPassed >= racerCount / 2) {
            car.lap++;
            car.gatesPassed = 0;
            if (car == playerCar) {
                lapTime = elapsedTime;
            }
            if (RaceTrack.isLimitReached(car.lap) && car.controllable) {
                car.controllable = false;
                car.setFinishTime(elapsedTime);
                if (car == playerCar) {
                    lapDone = true;
                }
            }
        } else if (car.gate != startNode) {
            car.gatesPassed++;
        }
        if (car.controllable) {
            car.checkpoints++;
            car.scoreTotal += 1000;
        }
        car.gate = SaveManager.getCarField(car.gate, 0);
        if (car.gate < 0) {
            car.gate = startNode;
        }
    }

    /**
     * Cars closer than 24 pixels are pushed apart, never into a blocked cell, and charged through
     * handleCollision.
     */
    private static void checkContacts() {
        RacerCar[] cars = RacerCar.racers;
        for (int i = 0; i < cars.length; i++) {
            for (int j = i + 1; j < cars.length; j++) {
                int dx = (cars[j].x - cars[i].x) >> 12;
                int dy = (cars[j].y - cars[i].y) >> 12;
                int d = GameCanvas.vectorLength(dx, dy);
                if (d < 24) {
                    int push = ((24 - d) << 12) / 2;
                    int a = d == 0 ? cars[i].heading : angleBetween(0, 0, dx, dy, true);
                    int px = SceneController.cosScale(push, a);
                    int py = SceneController.sinScale(push, a);
                    pushCar(cars[i], -px, -py);
                    pushCar(cars[j], px, py);
                    SaveManager.handleCollision(cars[i], cars[j]);
                }
            }
        }
    }

    private static void pushCar(RacerCar car, int dx, int dy) {
        if (!TileMap.isBlocked(0, (car.x + dx) >> 12, (car.y + dy) >> 12)) {
            car.x += dx;
            car.y += dy;
        }
    }

    /**
     * Keeps RacerCar.racers in race order: finished cars by finish time, then by laps and gates,
     * then the one nearer its next gate.
     */
    private static void sortRacers() {
        RacerCar[] cars = RacerCar.racers;
        for (int i = 1; i < cars.length; i++) {
            RacerCar car = cars[i];
            int j = i;
            while (j > 0 && isAhead(car, cars[j - 1])) {
                cars[j] = cars[j - 1];
                j--;
            }
            cars[j] = car;
        }
    }

    private static boolean isAhead(RacerCar a, RacerCar b) {
        if (a.finishTime > 0 || b.finishTime > 0) {
            return a.finishTime > 0 && (b.finishTime == 0 || a.finishTime < b.finishTime);
        }
        int pa = a.lap * racerCount + a.gatesPassed;
        int pb = b.lap * racerCount + b.gatesPassed;
        if (pa != pb || racerCount == 0) {
            return pa > pb;
        }
        return SaveManager.getDistance(a.gate, a.x >> 12, a.y >> 12) < SaveManager.getDistance(b.gate, b.x >> 12, b.y >> 12);
    }

    /**
     * The race kind's end (raceType): the player's car out of control (finished or forced), the
     * checkpoints passed (12, RaceTrack.canProceed), the score goal reached (13), or the time
     * limit of the row passed.
     */
    private static boolean isRaceOver() {
        if (!playerCar.controllable) {
            return true;
        }
        if (raceType == 12 && RaceTrack.canProceed()) {
            return true;
        }
        if (raceType == 13 && targetScore > 0 && playerCar.scoreTotal >= targetScore) {
            return true;
        }
        return raceTimeLimit > 0 && elapsedTime >= raceTimeLimit;
    }

    /**
     * State 5's paint: the camera on the player's car, the world, the cars by heading sector
     * (their race sprite, table 0 column 2, or a coloured box while it has no image) and the
     * countdown; the HUD panels are drawn after this.
     */
    static void drawRace(Graphics g) {
        g.setColor(0);
        g.fillRect(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
        if (TileMap.grids[0] == null) {
            return;
        }
        if (playerCar != null) {
            int maxX = Math.max(0, TileMap.layers[0][5] - SCREEN_WIDTH) << 12;
            int maxY = Math.max(0, TileMap.layers[0][6] - SCREEN_HEIGHT) << 12;
            setCamera(Math.max(0, Math.min(maxX, playerCar.x - (SCREEN_WIDTH / 2 << 12))),
                    Math.max(0, Math.min(maxY, playerCar.y - (SCREEN_HEIGHT / 2 << 12))), true);
        }
        TileMap.viewX = cameraX >> 12;
        TileMap.viewY = cameraY >> 12;
        TileMap.draw(g, 0, 0, 0);
        for (int i = RacerCar.racers.length - 1; i >= 0; i--) {
            RacerCar car = RacerCar.racers[i];
            int[] p = computePosition(car.x, car.y, true);
            int sector = RacerCar.nearestAngleIndex(car.heading);
            SpriteSheet sprite = sprites[getTableValue(0, car.model, 2)];
            if (sprite != null && sprite.hasImage()) {
                sprite.drawFrame(g, sector, 0, p[0], p[1], 0);
            } else {
                int angle = CarFactory.angleTable[sector];
                g.setColor(carColours[car == playerCar ? 0 : 1 + car.index % 5]);
                g.fillRect(p[0] - 8, p[1] - 8, 16, 16);
                g.setColor(0xffffff);
                g.drawLine(p[0], p[1], p[0] + SceneController.cosScale(12, angle), p[1] + SceneController.sinScale(12, angle));
            }
        }
        if (raceActive && !raceStarted && countdown > 0) {
            g.setColor(0xffffff);
            g.drawString(String.valueOf((countdown + 999) / 1000), SCREEN_WIDTH / 2, SCREEN_HEIGHT / 2,
                    Graphics.HCENTER | Graphics.BASELINE);
        }
    }

    // ---- the track: gates from buildLinks, or from the map when the world has none ----

    /**
     * The gate helpers (SaveManager: getCarField, isOnTrack, computeOffset...) read racerData:
     * they get the track nodes that buildLinks made. A world without track nodes gets 32 gates
     * across its road, walked clockwise around the map's centre from the top.
     */
    private static void linkTrack() {
        if (nodeCount == 0) {
            buildGates(32);
        }
        racerData = trackNodes;
        racerCount = nodeCount;
        maxIndex = nodeCount - 1;
    }

    /**
     * Gate k crosses the first stretch of road on the ray from the map's centre at k/count of a
     * turn past straight up; node fields as buildLinks writes them (12-bit fixed point).
     */
    private static void buildGates(int count) {
        int width = TileMap.layers[0][5];
        int height = TileMap.layers[0][6];
        int cx = width / 2;
        int cy = height / 2;
        int reach = Math.max(width, height);
        trackNodes = new int[count][];
        nodeCount = 0;
        for (int k = 0; k < count; k++) {
            int angle = wrapAngle(3 * GameCanvas.quarterTurn + k * GameCanvas.fullCircle / count, GameCanvas.fullCircle);
            int inner = -1;
            int outer = -1;
            for (int r = 0; r < reach; r += 4) {
                boolean road = !TileMap.isBlocked(0, cx + SceneController.cosScale(r, angle), cy + SceneController.sinScale(r, angle));
                if (road && inner < 0) {
                    inner = r;
                }
                if (road) {
                    outer = r;
                } else if (inner >= 0) {
                    break;
                }
            }
            if (inner < 0) {
                continue;
            }
            int[] node = new int[26];
            node[0] = node[1] = nodeCount;
            node[2] = node[8] = cx + SceneController.cosScale(inner, angle) << 12;
            node[3] = node[9] = cy + SceneController.sinScale(inner, angle) << 12;
            node[4] = node[10] = cx + SceneController.cosScale(outer, angle) << 12;
            node[5] = node[11] = cy + SceneController.sinScale(outer, angle) << 12;
            node[6] = node[12] = (node[2] + node[4]) / 2;
            node[7] = node[13] = (node[3] + node[5]) / 2;
            node[14] = nodeCount == 0 ? 1 : 0;
            node[17] = node[18] = node[20] = node[21] = node[24] = node[25] = -1;
            trackNodes[nodeCount++] = node;
        }
        for (int k = 0; k < nodeCount; k++) {
            trackNodes[k][16] = (k + 1) % nodeCount;
            trackNodes[k][19] = (k + nodeCount - 1) % nodeCount;
        }
        startNode = 0;
        prevNode = nodeCount - 1;
        loopLength = nodeCount;
    }
}
