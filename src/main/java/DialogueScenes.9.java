public final class DialogueScenes extends GameEngine {

    static void loadCarTables() {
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
            // Size is one 4-byte count plus four bytes per value for each of the five tables; e.g.
            // tables of 3, 3, 3, 3 and 3 entries give (5 + 15) << 2 = 80 bytes.
            byte[] data = new byte[(5 + GameEngine.carSpeeds.length + GameEngine.carWeights.length + GameEngine.carHandling.length + GameEngine.carTiers.length + GameEngine.carPrices.length) << 2];
            int pos = 0;
            // Tables go out as speeds, handling, weights, tiers, prices, the same order
            // loadCarTables reads them, so the two must change together.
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

    /**
     * Settings file layout: byte 0 format, int at 1 version, int at 5 seed, shorts at 9, 11 and 13
     * for the three volumes, then one byte per setting from offset 15.
     */
    static void loadSettings() {
        byte[] data;
        data = GameEngine.loadBytes("Cars" + SaveNames.settingsSuffix);
        for (int i = 0; i < GameEngine.settingValues.length; i++) GameEngine.settingValues[i] = FileUtil.readByte(data, i + 15);
        GameEngine.musicVolume = FileUtil.readShort(data, 9) ;
        GameEngine.gameVersion = FileUtil.readInt(data, 1);
        GameEngine.sessionSeed = FileUtil.readInt(data, 5);
        GameEngine.soundVolume = FileUtil.readShort(data, 11);
        GameEngine.effectsVolume = FileUtil.readShort(data, 13);
        // The seed just loaded is also kept as the last session seed, so the two start out equal.
        GameEngine.lastSessionSeed = GameEngine.sessionSeed;
    }

    static void saveSettings() {
        try {
            // 215 bytes leaves room for 200 setting bytes after the 15-byte header.
            byte[] data = new byte[55 + 160];
            int i = 0;
            byte b = (byte)GameEngine.fileFormat;
            FileUtil.writeByte(data, i, b);
            for (i = 0; i < GameEngine.settingValues.length; i++) {
                FileUtil.writeByte(data, i + 15, GameEngine.settingValues[i]);
            }
            int sh = GameEngine.musicVolume;
            FileUtil.writeShort(data, 9, (short)sh);
            int in = GameEngine.gameVersion;
            FileUtil.writeInt(data, 1, in);
            int in2 = GameEngine.sessionSeed;
            FileUtil.writeInt(data, 5, in2);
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
            // Used part is 1 format byte, a 4-byte counter, then 36 rows of 80 bytes (16 ints, two
            // coordinates, 8 spare), 2885 bytes in all; the rest stays zero.
            byte[] data = new byte[4063];
            int i = 0;
            byte b = (byte)GameEngine.fileFormat;
            FileUtil.writeByte(data, i, b);
            int pos = 1;
            int in = getCounter(0);
            FileUtil.writeInt(data, pos, in);
            pos += 4;
            // Each row: 16 table columns, two slot coordinates, then 8 unused bytes
            for (int i2 = 0; i2 < 36; i2++) {
                FileUtil.writeInt(data, pos, getTableValue(i2, 0));
                pos += 4;
                FileUtil.writeInt(data, pos, getTableValue(i2, 1));
                pos += 4;
                FileUtil.writeInt(data, pos, getTableValue(i2, 2));
                pos += 4;
                // Column 4 is written before column 3; loadTrackData reads them back in the same
                // swapped order, so keep both in step.
                FileUtil.writeInt(data, pos, getTableValue(i2, 4));
                pos += 4;
                FileUtil.writeInt(data, pos, getTableValue(i2, 3));
                pos += 4;
                FileUtil.writeInt(data, pos, getTableValue(i2, 5));
                pos += 4;
                FileUtil.writeInt(data, pos, getTableValue(i2, 7));
                pos += 4;
                FileUtil.writeInt(data, pos, getTableValue(i2, 8));
                pos += 4;
                FileUtil.writeInt(data, pos, getTableValue(i2, 9));
                pos += 4;
                FileUtil.writeInt(data, pos, getTableValue(i2, 10));
                pos += 4;
                FileUtil.writeInt(data, pos, getTableValue(i2, 11));
                pos += 4;
                FileUtil.writeInt(data, pos, getTableValue(i2, 12));
                pos += 4;
                FileUtil.writeInt(data, pos, getTableValue(i2, 13));
                pos += 4;
                FileUtil.writeInt(data, pos, getTableValue(i2, 14));
                pos += 4;
                FileUtil.writeInt(data, pos, getTableValue(i2, 15));
                pos += 4;
                FileUtil.writeInt(data, pos, getTableValue(i2, 16));
                pos += 4;
                FileUtil.writeInt(data, pos, GameEngine.slotX[i2]);
                pos += 4;
                FileUtil.writeInt(data, pos, GameEngine.slotY[i2]);
                pos += 4;
                pos += 8;
            }
            try {
                FileUtil.writeFile("Cars" + SaveNames.tracksSuffix, data);
            } catch (Exception e) {}
        } catch (Exception e) {}
    }

    static void loadTrackData() {
        int pos = 0;
        byte[] data = GameEngine.loadBytes("Cars" + SaveNames.tracksSuffix);
        // The pre-increment skips the format byte, so the counter is read at offset 1 and rows
        // start at offset 5.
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
            GameEngine.slotX[i] = FileUtil.readShort(data, pos);
            pos += 4;
            GameEngine.slotY[i] = FileUtil.readShort(data, pos);
            pos += 4;
            // Skips the 8 spare bytes so the next row starts 80 bytes after this one.
            pos += 8;
        }
    }

    /**
     * Flags file layout: byte 1 music on/off, byte 2 pending slot, byte 3 pending flag, bytes 4 to
     * 53 one byte per extra flag, 104 bytes in all.
     */
    private static void saveFlags() {
        try {
            GameEngine.saveBuffer = new byte[104];
            if (true == GameEngine.musicOn) {
                FileUtil.writeByte(GameEngine.saveBuffer, 1, (byte)1);
            } else {
                FileUtil.writeByte(GameEngine.saveBuffer, 1, (byte)0);
            }
            FileUtil.writeByte(GameEngine.saveBuffer, 2, (byte)GameEngine.pendingSlot);
            FileUtil.writeByte(GameEngine.saveBuffer, 3, (byte)GameEngine.pendingFlag);
            // Writing before anything was restored still produces 50 zero flags rather than
            // failing.
            if (GameEngine.extraFlags == null) {
                GameEngine.extraFlags = new int[50];
            }
            for (int i = 0; i < 50; i++) {
                FileUtil.writeByte(GameEngine.saveBuffer, 4 + i, (byte)GameEngine.extraFlags[i]);
            }
            try {
                FileUtil.writeFile("Cars" + SaveNames.flagsSuffix, GameEngine.saveBuffer);
            } catch (Exception e) {}
            // The buffer is dropped after the write so it is not held between saves.
            GameEngine.saveBuffer = null;
        } catch (Exception e) {}
    }

    /**
     * Reads the flags file if present and exactly 104 bytes; any other length leaves music and
     * pending state unchanged but still clears the extra flags to zero.
     */
    public static boolean restoreState() {
        int pos = 0;
        byte[] data = GameEngine.loadBytes("Cars" + SaveNames.flagsSuffix);
        GameEngine.extraFlags = new int[50];
        boolean valid = true;
        if (data != null && data.length == 104) {
            GameEngine.musicOn = 1 == FileUtil.readByte(data, ++pos);
            GameEngine.pendingSlot = FileUtil.readByte(data, ++pos);
            GameEngine.pendingFlag = 0;
            for (int i = 0; i < 50; i++) GameEngine.extraFlags[i] = FileUtil.readByte(data, i + 4);
            // A recorded slot is consumed: its flag value is kept in lastSlotValue and then zeroed
            // so it is not applied twice.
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
        // The result depends only on idle characters and the engine's own validity check, not on
        // whether the file was read.
        if (!allCharactersIdle() || !GameEngine.isSaveValid()) valid = false;
        return valid;
    }

    static void loadLayout() {
        byte[] data;
        // 721 bytes is one format byte plus rows of three 4-byte ints, the same size
        // flushPendingSaves writes.
        if ((data = GameEngine.loadBytes("Cars" + SaveNames.layoutSuffix)) == null || data.length != 721) return;
        int[][] tmp = GameEngine.parseTable(data);
        for (int i = 0; i < GameEngine.saveSlots.length; i++)
            for (int j = 0; j < 3; j++)
                GameEngine.saveSlots[i][j] = tmp[i][j];
    }

    /**
     * Writes every save file whose bit is set in pendingSaveMask, holding saveLock so the mask
     * cannot change mid-flush.
     */
    static void flushPendingSaves() {
        try {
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
                                    int i = FileUtil.writeByte(buf, 0, (byte)GameEngine.fileFormat);
                                    for (int r = 0; r < GameEngine.saveSlots.length; r++) {
                                        int[] row = GameEngine.saveSlots[r];
                                        // A missing row leaves its 12 bytes zero so later rows
                                        // keep their fixed offsets.
                                        if (null == row) { i += 12; continue; }
                                        // writeInt returns the next write position, which is how i
                                        // advances through the row.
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
                // Cleared only after all files are attempted; an exception escaping the loop skips
                // this, leaving the bits set for the next flush.
                GameEngine.pendingSaveMask = 0;
            }
        } catch (Exception e) {}
    }

    /**
     * Applies a hit penalty only when every non-null car is busy and has a hit timer of at least
     * 700.
     */
    static void resolveCollision(Car a, Car b) {
        if (a != null && (a.hitTimer < 700 || !a.isBusy())) return;
        if (b != null && (b.hitTimer < 700 || !b.isBusy())) return;
        // Each hit costs 30000 but never drops balance below 50000; e.g. 70000 becomes 50000, and
        // 60000 also becomes 50000.
        if (a != null) { a.hitTimer = 0; a.balance -= 30000; if (a.balance < 50000) a.balance = 50000; }
        if (b != null) { b.hitTimer = 0; b.balance -= 30000; if (b.balance < 50000) b.balance = 50000; }
        // With one car null the other is assumed non-null; modes 1 and 2 get a popup, any other
        // mode ends the game.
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
        GameEngine.playerActive = false;
        GameEngine.setFlagOn(19, false);
        GameEngine.setViewport(false, 0, false);
        GameEngine.setTrackState(GameEngine.pendingAction, true);
        FileUtil.setDisplayMode(2);
    }

    private static void clearSlots() {
        // Two key/value pairs; a key of 0 marks a free pair.
        GameEngine.slotPairs = new int[]{0, 0, 0, 0};
    }

    /**
     * Fills the first free pair; when both are taken the entry is silently dropped, and a key of 0
     * would look free again.
     */
    private static void addSlot(int key, int value) {
        for (int i = 0; i < GameEngine.slotPairs.length; i += 2) {
            if (0 == GameEngine.slotPairs[i]) {
                GameEngine.slotPairs[i] = key;
                GameEngine.slotPairs[i + 1] = value;
                return;
            }
        }
    }

    private static boolean isActive(int[] char_) {
        return 0 != char_[6] || char_[7] > 0;
    }

    private static boolean isReady(int[] char_) {
        return char_[13] >= 0;
    }

    /**
     * Exchanges columns 16-18 with 19-21 in every entry; calling it twice restores the original
     * layout.
     */
    static void swapSlotPairs() {
        for (int slot = 0; slot < GameEngine.entryCount; slot++) {
            int temp = GameEngine.entries[slot][19];
            GameEngine.entries[slot][19] = GameEngine.entries[slot][16];
            GameEngine.entries[slot][16] = temp;
            temp = GameEngine.entries[slot][20];
            GameEngine.entries[slot][20] = GameEngine.entries[slot][17];
            GameEngine.entries[slot][17] = temp;
            temp = GameEngine.entries[slot][21];
            GameEngine.entries[slot][21] = GameEngine.entries[slot][18];
            GameEngine.entries[slot][18] = temp;
        }
    }

    static int getBonusAt(int slot) {
        // The slot range is checked only in mode 5; elsewhere the caller must pass a valid index.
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
        if (5 == GameEngine.mode && (slot < 0 || slot > GameEngine.maxIndex)) return -1;
        if (!(GameEngine.entryCount > 0)) return -1;
        int[] entry = GameEngine.entries[slot];
        int idx = 0;
        // offset % 3 keeps the column in 16..18 for non-negative offsets; negative offsets give
        // 14..16, still positive, so the -1 return is not reached.
        if ((idx = 16 + (offset % 3)) > 0) return entry[idx];
        return -1;
    }

    static int getSlotAlt(int slot, int n) {
        if (5 == GameEngine.mode && (slot < 0 || slot > GameEngine.maxIndex)) return -1;
        if (!(GameEngine.entryCount > 0)) return -1;
        // n % 3 picks one of columns 19..21 for non-negative n.
        return GameEngine.entries[slot][19 + n % 3];
    }

    static boolean isPointInside(int slot, int from, int to, int x, int y) {
        if (5 == GameEngine.mode && (GameEngine.maxIndex < slot || slot < 0)) return false;
        // Points are shifted so (from, to) is the origin before the winding test; only a result of
        // exactly 1 counts as inside.
        if (FileUtil.windingSign(GameEngine.entries[slot][2] - from, GameEngine.entries[slot][3] - to, GameEngine.entries[slot][4] - from, GameEngine.entries[slot][5] - to, 0, x - from, y - to) == 1)
            return true;
        return false;
    }

    static void computeOffsetPoint(int slot, int direction, int index, int segment, int[] perp) {
        if (5 == GameEngine.mode && (GameEngine.maxIndex < slot || slot < 0)) return;
        int[] entry = GameEngine.entries[slot];
        // Half extents of the box in columns 8-11; the base point is the box centre.
        int halfWidth = entry[10] - entry[8] >> 1;
        int halfHeight = entry[11] - entry[9] >> 1;
        int sign = computeCrossSign(slot, direction, index);
        // Only the sign of the cross product matters, with zero treated as positive.
        if (sign < 0) sign = -1;
        else sign = 1;
        perp[0] = entry[8] + halfWidth + FileUtil.jitter(halfWidth, sign * segment);
        perp[1] = entry[9] + halfHeight + FileUtil.jitter(halfHeight, sign * segment);
    }

    static int getCenterDistance(int slot, int from, int to) {
        int[] entry = GameEngine.entries[slot];
        return cellDistance((entry[8] + entry[10]) / 2, (entry[9] + entry[11]) / 2, from, to);
    }

    static int computeCrossSign(int edge, int index, int segment) {
        int[] entry;
        // Each coordinate difference is rounded to the nearest 4096 unit before multiplying, to
        // keep the product in int range; e.g. 6144 + 2048 >> 12 = 2. The result is scaled back up
        // by << 12.
        return ((entry = GameEngine.entries[edge])[8] - index + 2048 >> 12) *
                (entry[11] - segment + 2048 >> 12) -
                (entry[9] - segment + 2048 >> 12) *
                (entry[10] - index + 2048 >> 12) << 12;
    }

    static boolean isOnSameSide(int entry, int n1, int n2, int x, int y) {
        int[] a = GameEngine.pointA, b = GameEngine.pointB;
        computeOffsetPoint(entry, 0, 0, 0, a);
        computeOffsetPoint(getSlotValue(entry, 0), 0, 0, 0, b);
        int cross1 = (GameEngine.entries[entry][4] - GameEngine.entries[entry][2] + 2048 >> 12) *
                (b[1] - a[1] + 2048 >> 12) - (GameEngine.entries[entry][5] - GameEngine.entries[entry][3] + 2048 >> 12) *
                (b[0] - a[0] + 2048 >> 12);
        int cross2 = (GameEngine.entries[entry][4] - GameEngine.entries[entry][2] + 2048 >> 12) *
                (y - n2 + 2048 >> 12) - (GameEngine.entries[entry][5] - GameEngine.entries[entry][3] + 2048 >> 12) *
                (x - n1 + 2048 >> 12);
        // Zero counts as positive, so a point exactly on the line matches the positive side.
        if (cross1 < 0) cross1 = -1;
        else cross1 = 1;
        if (cross2 < 0) cross2 = -1;
        else cross2 = 1;
        if (cross1 == cross2) return true;
        return false;
    }

    static void setBounds(int x, int y, int w, int h) {
        GameEngine.currentBounds[0] = x;
        GameEngine.currentBounds[1] = y;
        GameEngine.currentBounds[2] = x + w;
        GameEngine.currentBounds[3] = y + h;
        // Saved bounds are taken only while their right and bottom are both zero, so the first
        // call wins until they are reset.
        if (0 == GameEngine.savedBounds[2] && GameEngine.savedBounds[3] == 0) {
            GameEngine.savedBounds[0] = x;
            GameEngine.savedBounds[1] = y;
            GameEngine.savedBounds[2] = x + w;
            GameEngine.savedBounds[3] = y + h;
        }
        // Temporary bounds are reset on every call.
        GameEngine.tempBounds = new int[]{0, 0, 0, 0};
    }

    static int getBaseX() {
        return GameEngine.baseX;
    }

    static int getBaseY() {
        return GameEngine.baseY;
    }

    static void handleMenuEvent(int type) {
        if (2 == type) {
            ensureLayer(30);
            if (5 != GameEngine.stageType) {
                FileUtil.setBasePath("/" + 9);
                for (int i2 = 0; i2 < GameEngine.menuTracks.length; i2++)
                    loadSoundClip(GameEngine.menuTracks[i2][0], GameEngine.menuTracks[i2][1]);
                FileUtil.flushFiles();
            }
            GameEngine.clearScreen();
            GameEngine.setFlagOn(18, true);
            GameEngine.stageFlags[19] = false;
            GameEngine.showMessage(true, 65, false, GameEngine.getText(2102) );
        }
        if (4 == type) {
            // The tile key is compared before the event is raised: a mismatch just saves, a match
            // with a nonzero neighbour raises event 24 and then saves.
            if (hasExtraFlag(GameEngine.extraFlagIndex) && GameEngine.hasTile) {
                short s7 = GameEngine.tileMap[30][7][27], s8 = GameEngine.tileMap[30][8][27];
                if (s7 != GameEngine.tileKey) saveGame();
                else if (0 != s8) {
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
        if (6 == type && !GameEngine.isPaused) GameEngine.resumeGame();
        if (3 == type) {
            if (2 == GameEngine.variant) GameEngine.showMessage(true, 192, false, GameEngine.getText(2089) );
            else GameEngine.showMessage(true, 193, false, GameEngine.getText(2089) );
            GameEngine.setFlagOn(18, false);
            GameEngine.stageFlags[19] = true;
        }
        int eventId;
        // Queues the event only when one is pending; -1 means none.
        if (1001 == type && (eventId = GameEngine.findPendingEvent()) != -1)
            GameEngine.queueEvent(eventId);
    }

    static void handleGameEvent(int type) {
        if (type == 2) {
            GameEngine.loadAssetPack(17, 3, GameEngine.assetPack);
            GameEngine.setRule(34, 65535, 1, 0);
            FileUtil.setBasePath("/" + 9);
            for (int i2 = 0; i2 < GameEngine.introTracks.length; i2++)
                loadSoundClip(GameEngine.introTracks[i2][0], GameEngine.introTracks[i2][1]);
            loadSoundClip(52, 19);
            FileUtil.flushFiles();
            clearActiveStates(false);
            applyPendingActions();
            GameEngine.clearScreen();
            GameEngine.setFlagOn(27, true);
            boolean bLast = GameEngine.isUnlocked(3);
            clearSlots2();
            // The four moves use growing offsets and delays, so each piece starts 200 further up
            // and 100 later than the one before.
            startMoveByY(2, 17, 4, -200, 0, 100);
            startMoveByY(3, 17, 5, -400, 0, 200);
            startMoveByY(4, 17, 7, -600, 0, 300);
            startMoveByY(5, 17, 6, -800, 0, 400);
            // Track 6 is switched off only when nothing is unlocked at index 3, no game is over or
            // running, and the stage is neither 25 nor 12.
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
            if (GameEngine.stageFlags[6] || GameEngine.stageFlags[8] ||
                    GameEngine.stageFlags[9] || GameEngine.stageFlags[10] ||
                    GameEngine.stageFlags[10]) {
                GameEngine.stageFlags[27] = false;
                // Flag 15 is cleared unless flag 10 caused the change.
                if (!GameEngine.stageFlags[10]) GameEngine.stageFlags[15] = false;
            } else GameEngine.stageFlags[27] = true;
        }
        if (type == 5) {
            refreshEntryLayout();
            if (GameEngine.needsRedraw) GameEngine.needsRedraw = false;
        }
        if (type == 7) GameEngine.pauseGame();
        if (type == 6) GameEngine.resumeGame();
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
        if (2 == type) {
            FileUtil.setBasePath("/" + 9);
            for (int i = 0; i < GameEngine.outroTracks.length; i++)
                loadSoundClip(GameEngine.outroTracks[i][0], GameEngine.outroTracks[i][1]);
            // Clips 52 and 34 are released before the flush so they are not kept for the next
            // stage.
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
        return GameEngine.itemTable[row][2];
    }
}
