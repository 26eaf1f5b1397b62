import javax.microedition.midlet.MIDlet;

public final class DialogueScenes extends GameEngine {

    /**
     * Refreshes upgrade slot 1 on page 4 for garage entry i: table column 9 is the current level,
     * columns 13 for a pending amount, and garageData columns 42/43 plus level*5 hold the
     * per-level pair.
     */
    private static void drawUpgradeOne(int i) {
        int car = garageData[i][0];
        int i1 = getTableValue(car, 9);
        resetControl(4, 45);
        resetControl(4, 46);
        resetControl(4, 47);
        updateSlotLabels(1);
        // Below the limit the slot can still be upgraded; otherwise the else branch shows string
        // 5121 and disables control 59.
        if(i1 < getUpgradeLimit(i, 1))
        {
            setFlag(43, false);
            int i2;
            // A positive value in column 13 replaces the price with that amount and returns early,
            // so control 59 and the discount controls keep the state resetControl left them in.
            if((i2 = getTableValue(car, 13)) > 0)
            {
                setIntAttribute(4, 43, 19, -1);
                setCaption(4, 43, formatAmount(i2, false));
                setVisible(4, 43, true);
                setVisible(4, 44, false);
                return;
            }
            // Control 59 is enabled only when meetsRequirements fails for this slot at level i1.
            setEnabled(4, 59, !meetsRequirements(1, i1));
            refreshSlotGroup2(true);
            // Each level owns 5 columns starting at 42 for this slot, e.g. level 2 reads columns
            // 52 and 53.
            int i3 = 43 + getTableValue(garageData[i][0], 9) * 5;
            int j1 = garageData[i][i3];
            int i4 = 42 + getTableValue(garageData[i][0], 9) * 5;
            int k1 = garageData[i][i4];
            int i5 = 42 + getTableValue(garageData[i][0], 9) * 5;
            int j2 = garageDefaults[i][i5];
            setCaption(4, 43, Platform.formatNumber(k1, language));
            setIntAttribute(4, 43, 19, 39);
            if(j1 == 0)
                setIntAttribute(4, 43, 20, 2);
            else
                setIntAttribute(4, 43, 20, 1);
            // A value below the garageDefaults value counts as reduced; the caption shows the
            // percentage cut, e.g. 75 against 100 gives -(100 - 75) = -25.
            if(k1 < j2)
            {
                setVisible(4, 45, true);
                setHighlighted(4, 46, true);
                setEnabled(4, 47, true);
                // Integer division truncates; j2 is at least k1 + 1 here, so it is positive
                // whenever k1 is not negative.
                setCaption(4, 45, formatLabel(-(100 - (k1 * 100) / j2)));
                setText(4, 46, Platform.formatNumber(j2, language));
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
     * Same layout as drawUpgradeOne for slot 2: level in column 11, pending amount in column 15,
     * per-level columns starting at 67, controls 48 to 52 and 60.
     */
    private static void drawUpgradeTwo(int i) {
        int car = garageData[i][0];
        int i1 = getTableValue(car, 11);
        resetControl(4, 51);
        resetControl(4, 50);
        resetControl(4, 52);
        updateSlotLabels(2);
        if(i1 < getUpgradeLimit(i, 2))
        {
            setFlag(48, false);
            int i2;
            if((i2 = getTableValue(car, 15)) > 0)
            {
                setIntAttribute(4, 48, 19, -1);
                setCaption(4, 48, formatAmount(i2, false));
                setVisible(4, 48, true);
                setVisible(4, 49, false);
                return;
            }
            setEnabled(4, 60, !meetsRequirements(2, i1));
            refreshSlotGroup3(true);
            // Level 1 in this slot reads columns 73 and 72.
            int i3 = 68 + getTableValue(garageData[i][0], 11) * 5;
            int j1 = garageData[i][i3];
            int i4 = 67 + getTableValue(garageData[i][0], 11) * 5;
            int k1 = garageData[i][i4];
            int i5 = 67 + getTableValue(garageData[i][0], 11) * 5;
            int j2 = garageDefaults[i][i5];
            setCaption(4, 48, Platform.formatNumber(k1, language));
            setIntAttribute(4, 48, 19, 39);
            if(j1 == 0)
                setIntAttribute(4, 48, 20, 2);
            else
                setIntAttribute(4, 48, 20, 1);
            if(k1 < j2)
            {
                setVisible(4, 51, true);
                setHighlighted(4, 50, true);
                setEnabled(4, 52, true);
                setCaption(4, 51, formatLabel(-(100 - (k1 * 100) / j2)));
                setText(4, 50, Platform.formatNumber(j2, language));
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
     * Same layout for slot 3: level in column 10, pending amount in column 14, per-level columns
     * starting at 92, controls 53 to 57 and 61.
     */
    private static void drawUpgradeThree(int i) {
        int car = garageData[i][0];
        int i1 = getTableValue(car, 10);
        resetControl(4, 55);
        resetControl(4, 56);
        resetControl(4, 57);
        updateSlotLabels(3);
        if(i1 < getUpgradeLimit(i, 3))
        {
            setFlag(53, false);
            int i2;
            if((i2 = getTableValue(car, 14)) > 0)
            {
                setIntAttribute(4, 53, 19, -1);
                setCaption(4, 53, formatAmount(i2, false));
                setVisible(4, 53, true);
                setVisible(4, 54, false);
                return;
            }
            setEnabled(4, 61, !meetsRequirements(3, i1));
            refreshSlotGroup4(true);
            // Note the slot 3 level comes from column 10 while slot 2 uses 11; updateSlotLabels
            // and meetsRequirements follow the same mapping.
            int i3 = 93 + getTableValue(garageData[i][0], 10) * 5;
            int j1 = garageData[i][i3];
            int i4 = 92 + getTableValue(garageData[i][0], 10) * 5;
            int k1 = garageData[i][i4];
            int i5 = 92 + getTableValue(garageData[i][0], 10) * 5;
            int j2 = garageDefaults[i][i5];
            setCaption(4, 53, Platform.formatNumber(k1, language));
            setIntAttribute(4, 53, 19, 39);
            if(j1 == 0)
                setIntAttribute(4, 53, 20, 2);
            else
                setIntAttribute(4, 53, 20, 1);
            if(k1 < j2)
            {
                setVisible(4, 55, true);
                setHighlighted(4, 56, true);
                setEnabled(4, 57, true);
                setCaption(4, 55, formatLabel(-(100 - (k1 * 100) / j2)));
                setText(4, 56, Platform.formatNumber(j2, language));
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
     * Inputs 1 to 5 give 0 and anything else, including 0, gives -1, so with -1 every level passes
     * the >= checks in meetsRequirements.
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
        // Shown one-based, so a mapped tier of 0 prints as 1.
        int word0 = mapTier(i) + 1;
        String s = getString(341);
        tokens[0] = Platform.formatNumber(word0, language);
        showMessage(replaceTokens(s, tokens, '#'));
    }

    /**
     * Copies highlight state from controls 39/44/49/54 onto label controls 27/30/33/36, then
     * writes "level of limit" text for slot i into one of them.
     */
    private static void updateSlotLabels(int i) {
        int j = currentCar;
        int k = garageData[j][0];
        setHighlighted(4, 27, isHighlighted(4, 39));
        setHighlighted(4, 30, isHighlighted(4, 44));
        setHighlighted(4, 33, isHighlighted(4, 49));
        setHighlighted(4, 36, isHighlighted(4, 54));
        int word0 = -1;
        int word1 = -1;
        // Slot 0 uses column 8, 1 uses 9, 2 uses 11, 3 uses 10; any other i leaves both at -1,
        // which prints as 0, and sets no text.
        if(i == 0)
        {
            word0 = getTableValue(k, 8);
            word1 = getUpgradeLimit(currentCar, 0);
        } else
        if(i == 1)
        {
            word0 = getTableValue(k, 9);
            word1 = getUpgradeLimit(currentCar, 1);
        } else
        if(i == 2)
        {
            word0 = getTableValue(k, 11);
            word1 = getUpgradeLimit(currentCar, 2);
        } else
        if(i == 3)
        {
            word0 = getTableValue(k, 10);
            word1 = getUpgradeLimit(currentCar, 3);
        }
        String s = getString(342);
        // Both numbers are shown one-based: '#' takes the level and '%' the limit, e.g. level 2 of
        // limit 4 shows 3 and 5.
        tokens[0] = Platform.formatNumber(word0 + 1, language);
        String s1 = replaceTokens(s, tokens, '#');
        tokens[0] = Platform.formatNumber(word1 + 1, language);
        String s2 = replaceTokens(s1, tokens, '%');
        if(i == 0)
            setText(4, 27, s2);
        else
        if(i == 1)
            setText(4, 30, s2);
        else
        if(i == 2)
            setText(4, 33, s2);
        else
        if(i == 3)
            setText(4, 36, s2);
    }

    /**
     * True only when every other slot of the current car is at or above the tier for level j; the
     * slot i itself is not checked, and i outside 0 to 3 always gives false.
     */
    private static boolean meetsRequirements(int i, int j) {
        int k = mapTier(j);
        boolean flag = false;
        int l = currentCar;
        int i1 = garageData[l][0];
        if(i == 0)
        {
            int i2 = getTableValue(i1, 9);
            int l2 = getTableValue(i1, 11);
            int j3 = getTableValue(i1, 10);
            if(i2 >= k && l2 >= k && j3 >= k)
                flag = true;
        } else
        if(i == 1)
        {
            int j2 = getTableValue(i1, 8);
            int i3 = getTableValue(i1, 11);
            int k3 = getTableValue(i1, 10);
            if(j2 >= k && i3 >= k && k3 >= k)
                flag = true;
        } else
        if(i == 2)
        {
            int k2 = getTableValue(i1, 8);
            int j3 = getTableValue(i1, 9);
            int l3 = getTableValue(i1, 10);
            if(j3 >= k && k2 >= k && l3 >= k)
                flag = true;
        } else
        if(i == 3)
        {
            int l2 = getTableValue(i1, 8);
            int k3 = getTableValue(i1, 9);
            int i4 = getTableValue(i1, 11);
            if(k3 >= k && i4 >= k && l2 >= k)
                flag = true;
        }
        return flag;
    }

    static void checkFullVersion() {
        // Language 17 gets a -3 shift on control 2 of page 6.
        if(language == 17)
            setIntAttribute(6, 2, 17, -3);
        // The counter is capped at 999999 so the text fits its control.
        setText(6, 11, Platform.formatNumber(Math.min(999999, getCounter(0)), language));
        // Control 5 shows only when feature bit 4 is set and the URL-TEMPLATE-GAME property is not
        // exactly "0"; a missing property also passes the check.
        if((features & 4) != 0 && !"0".equals(((MIDlet)GloftCRSM.instance).getAppProperty("URL-TEMPLATE-GAME")))
            setVisible(6, 5, true);
        else
            setVisible(6, 5, false);
    }

    /**
     * Fills page 11 for catalog entry catalogIndex; the owned branch reads from selectedSlot, the
     * other from selectedSlot and selectedVariant via findEntryField3.
     */
    static void drawDetails() {
        int[] ai = carCatalog[catalogIndex];
        int j = ai[11];
        int offset = getFrameOffset(catalogIndex);
        if(viewingOwned)
        {
            for(int word1 = 0; word1 < 3; word1++) {
                setEnabled(11, word1 + 19, false);
                setHighlighted(11, word1 + 22, false);
            }
            setEnabled(11, 5, true);
            setEnabled(11, 4, false);
            int k = selectedSlot;
            if(slotStatus[k] == 3)
                setIntAttribute(11, 5, 7, 0);
            else
                setIntAttribute(11, 5, 7, 2);
            setEnabled(11, 8, true);
            int i1 = selectedSlot;
            // Each openPack must be paired with closePack before the next pack is opened; clip
            // index l comes from the low bits of slot field 3 and is loaded as l - 7.
            int l = extractField(0, slotData[i1][3], 2);
            Platform.openPack("/7");
            loadSoundClip(l, l - 7);
            Platform.closePack();
            Platform.openPack("/9");
            loadSoundClip(62, 29);
            Platform.closePack();
            setFrame(11, 8, l);
            // Frame 9 gets attribute 8 set to 2; other frames keep the template value.
            if(l == 9)
                setIntAttribute(11, 8, 8, 2);
        } else
        {
            // The unowned view adds the catalog frame offset to the template's base value.
            setValue(11, 4, controls[11][4][7] + offset);
            for(int word2 = 0; word2 < 3; word2++) {
                setEnabled(11, word2 + 19, true);
                setHighlighted(11, word2 + 22, true);
            }
        }
        setText(11, 14, getString(j + 3189));
        String s = getString(j + 3207);
        // Type 11 shows field 12; every other type shows field 23.
        if(ai[11] == 11)
            tokens[0] = Platform.formatNumber(ai[12], language);
        else
            tokens[0] = Platform.formatNumber(ai[23], language);
        setText(11, 15, replaceTokens(s, tokens, '#'));
        setIntAttribute(11, 17, 7, getIconIndex(ai[0], ai[1]));
        int word3;
        if(viewingOwned)
        {
            int i2 = selectedSlot;
            word3 = slotData[i2][2];
        } else
        {
            word3 = findEntryField3(selectedSlot, selectedVariant);
        }
        int j1 = extractField(0, word3, 2);
        Platform.openPack("/7");
        loadSoundClip(j1, j1 - 7);
        Platform.closePack();
        setIntAttribute(11, 7, 6, j1);
        setIntAttribute(11, 7, 8, 6);
        setText(11, 18, Car.getModelName(word3));
        setText(11, 16, getString(5140 + ai[3]));
        // Types missing from the switch return with controls 22 to 24 unchanged from their
        // previous text.
        int[] ai1;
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
            // Times are stored in seconds and passed to formatTime in milliseconds, e.g. 90
            // becomes 90000.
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
            // Type 17 lists fields 21, 20, 19 in that order, the reverse of the timed types.
            setText(11, 22, replaceToken(getString(3235), Platform.formatNumber(ai1[21], language), '%'));
            setText(11, 23, replaceToken(getString(3235), Platform.formatNumber(ai1[20], language), '%'));
            setText(11, 24, replaceToken(getString(3235), Platform.formatNumber(ai1[19], language), '%'));
            return;
        }
    }

    /**
     * Scrolling stops once scrollPos reaches scrollLimit; otherwise the timer restarts at 300 for
     * each step.
     */
    static void updateScroll() {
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
        for(int word0 = 0; word0 < itemCount; word0++) {
            int[] ai;
            // A -1 in field 2 means the item shows a text caption; otherwise fields 2 and 3 go to
            // attributes 19 and 20.
            if((ai = itemDefs[itemIds[word0]])[2] == -1)
            {
                setCaption(8, word0, getString(ai[0]));
            } else
            {
                setIntAttribute(8, word0, 19, ai[2]);
                setIntAttribute(8, word0, 20, ai[3]);
            }
            setValue(8, word0, itemValues[word0]);
        }
    }

    /**
     * Page 15 is a template of word0 controls; each item receives one copy, so page 8 must hold
     * word0 * itemCount controls.
     */
    static void layoutItems() {
        int word0 = getControlCount(15);
        int word1 = 0;
        clearPage(8);
        clearPage(15);
        setControlCount(8, word0 * itemCount);
        for(int word2 = 0; word2 < itemCount; word2++) {
            resetControl(15, 0);
            int[] ai;
            if((ai = itemDefs[itemIds[word2]])[2] == -1)
            {
                setCaption(15, 0, getString(ai[0]));
            } else
            {
                setIntAttribute(15, 0, 19, ai[2]);
                setIntAttribute(15, 0, 20, ai[3]);
            }
            setValue(15, 0, itemValues[word2]);
            // Item 0 keeps the template Y; later items are offset by their list row position.
            if(word2 > 0)
                setIntAttribute(15, 0, 3, controls[15][0][3] + itemList.getItemY(word2));
            // copy the template controls of page 15 into the item list page
            for(int word3 = 0; word3 < word0; word3++) {
                copyToPage(15, 8, word3, word1, word0);
                word1 += word0;
            }

        }

    }

    /**
     * Saves first, then toggles the first item whose id is 18 or 19 to match optionEnabled,
     * keeping the scroll offset across the rebuild.
     */
    static void rebuildList() {
        saveGame();
        int word0 = -1;
        for(int word1 = 0; word1 < itemCount; word1++)
        {
            if(itemIds[word1] != 18 && itemIds[word1] != 19)
                continue;
            word0 = word1;
            break;
        }

        if(word0 >= 0)
        {
            int[] ai = itemIds;
            int word2 = word0;
            int byte0;
            if(optionEnabled)
                byte0 = 18;
            else
                byte0 = 19;
            ai[word2] = byte0;
            int word5 = itemList.getOffset();
            itemList.reset();
            layoutItems();
            itemList.setOffset(word5);
        }
    }

    /**
     * Phase 0 sets up the page, 2 updates input and auto scroll, 13 draws, and 1 releases the
     * list.
     */
    public static void handleAboutScreen(int i) {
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
            int j = pageRect[2] - pageRect[0];
            aboutList.reset();
            aboutList.setColumns(1);
            aboutList.setFirstIndex(0);
            aboutList.setWidth(controls[25][2][8]);
            aboutList.setHeight(controls[25][2][9]);
            int word0 = 0;
            // count the text lines that are not marked "VOID"
            for(int l = 0; l < 260; l++)
                if(getString(l + 35) != null && getString(l + 35).compareTo("VOID") == 0);
                else
                    word0++;

            // Entries marked "VOID" are not counted; a null string still counts as a line.
            aboutList.setItemCount(word0);
            aboutList.setPageSize(j + 1);
            aboutList.setDefaultItemHeight(39);
            aboutList.setContentSize(j);
            aboutList.setViewSize(controls[25][2][11] + 38);
            clearPage(26);
            // Page 26 holds three controls per entry, so word0 entries need 3 * (word0 - 1) more
            // after the template's first three.
            setControlCount(26, getControlCount(26) + 3 * (word0 - 1));
            for(int word2 = 0; word2 < word0; word2++)
            {
                if(word2 != 0)
                {
                    copyControl(26, 0, word2 * 3);
                    copyControl(26, 1, word2 * 3 + 1);
                    copyControl(26, 2, word2 * 3 + 2);
                    short word3 = controls[26][0][2];
                    short word4 = controls[26][0][3];
                    setIntAttribute(26, word2 * 3, 2, word3 + aboutList.getItemX(word2));
                    setIntAttribute(26, word2 * 3, 3, word4 + aboutList.getItemY(word2));
                    word3 = controls[26][1][2];
                    word4 = controls[26][1][3];
                    setIntAttribute(26, word2 * 3 + 1, 2, word3 + aboutList.getItemX(word2));
                    setIntAttribute(26, word2 * 3 + 1, 3, word4 + aboutList.getItemY(word2));
                    word3 = controls[26][2][2];
                    word4 = controls[26][2][3];
                    setIntAttribute(26, word2 * 3 + 2, 2, word3 + aboutList.getItemX(word2));
                    setIntAttribute(26, word2 * 3 + 2, 3, word4 + aboutList.getItemY(word2));
                }
                int word6 = word2;
                selectFont(0);
                String s = getString(word6 + 35);
                // line 37 gets the application version in place of its '%'
                if(word6 + 35 == 37 && (s = getString(37)) != null)
                {
                    int k = s.indexOf('%');
                    if(k != -1)
                        s = s.substring(0, k) + Platform.getAppProperty("MIDlet-Version") + s.substring(k + 1);
                }
                char c1 = '0';
                if(s == null)
                    s = " ";
                // A leading backslash followed by 2 or 3 marks a heading, drawn in the highlighted
                // control without that two-character prefix.
                if(s.length() >= 2 && s.charAt(0) == '\\')
                    c1 = s.charAt(1);
                switch(c1)
                {
                case '2':
                case '3':
                    String s2 = s.substring(2);
                    setText(26, 2 + word6 * 3, s2);
                    setIntAttribute(26, 2 + word6 * 3, 9, 1);
                    setHighlighted(26, 1 + word6 * 3, true);
                    setText(26, 1 + word6 * 3, s2);
                    break;

                default:
                    setText(26, 2 + word6 * 3, s);
                    setHighlighted(26, 1 + word6 * 3, false);
                    break;
                }
                int word7 = 2 + word6 * 3;
                short word8 = controls[26][word7][6];
                short word9 = controls[26][word7][7];
                // Element 0 of the wrap result is used as the line count, so the entry height is
                // lines * (line height + spacing).
                short aword0[] = font.wrapText(s, word8, false);
                int i1 = font.getLineHeight() + font.getLineSpacing();
                // grow the entry when the wrapped text is taller than its control
                if(word9 < aword0[0] * i1)
                {
                    aboutList.setItemHeight(word6, aword0[0] * i1);
                    aboutList.setItemExtent(word6, aword0[0] * i1);
                    short word10 = controls[26][2][2];
                    short word11 = controls[26][2][3];
                    setIntAttribute(26, word6 * 3 + 2, 2, word10 + aboutList.getItemX(word6));
                    // Shifting by half the height centres the text vertically within a grown
                    // entry; the text control sits 20 above the other.
                    setIntAttribute(26, word6 * 3 + 2, 3, word11 + aboutList.getItemY(word6) + (aword0[0] * i1) / 2 - 20);
                    word10 = controls[26][1][2];
                    word11 = controls[26][1][3];
                    setIntAttribute(26, word6 * 3 + 1, 2, word10 + aboutList.getItemX(word6));
                    setIntAttribute(26, word6 * 3 + 1, 3, word11 + aboutList.getItemY(word6) + (aword0[0] * i1) / 2);
                }
            }

            aboutList.setWrap(true);
            aboutList.setSelectable(false);
            listX = pageRect[0];
            listY = pageRect[1];
            listBounds[0] = controls[25][2][2] + controls[25][2][6];
            listBounds[1] = controls[25][2][3] + controls[25][2][7];
            listBounds[2] = controls[25][2][8];
            listBounds[3] = controls[25][2][9];
            aboutList.reset();
            // Both checks run after setup; abort(6) is called if resources are not ready.
            if(!isReady() || !isLoaded())
                abort(6);
            autoScroll = true;
        }
        if(i == 2)
        {
            if(!isRunning())
                abort(6);
            if(!isReady() || !isLoaded())
                abort(6);
            setDisplayPage(currentPage);
            aboutList.update();
            int word12 = touchX;
            int word13 = touchY;
            // Touching anywhere other than control 2 of page 6 pauses auto scroll, and a release
            // or touch in the header band resumes it.
            if(hasExtraFlag(keysPressed) && !isControlTouched(6, 2))
                autoScroll = false;
            if(hasExtraFlag(keysReleased))
                autoScroll = true;
            if(hasExtraFlag(keysPressed) && inRect(word12, word13, 0, 0, 320, controls[6][1][7]))
                autoScroll = true;
            if(inBounds(word12, word13, listBounds))
            {
                if(isDragging())
                {
                    aboutList.drag(touchMoveX, touchMoveY);
                    // A horizontal drag of more than 20 pixels cancels the pending tap.
                    int word14 = (touchLastX - touchStartX < 0 ? -(touchLastX - touchStartX) : touchLastX - touchStartX);
                    if(word14 > 20)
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
            if(autoScroll)
                aboutList.setOffset(aboutList.getOffset() - 1);
            // Once the offset has scrolled past the content end the list wraps back to the start.
            if(aboutList.getOffset() <= aboutList.getContentSize() - aboutList.getViewSize())
                aboutList.reset();
        }
        if(i == 13)
        {
            drawPage(26, aboutList.getFirstVisible(), aboutList.getOffset());
            // 320 by 240 is the full screen size assumed throughout this screen.
            Platform.drawBuffer(Platform.backBuffer, 0, 0, 320, 240, true);
        }
        if(i == 1)
            aboutList = null;
    }
}
