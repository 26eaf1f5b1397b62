/*
 * Resets, saves and loads the game's persistent state, and adds helpers for race geometry and
 * collision feedback, all working on static fields inherited from GameState. Each persisted group
 * is a byte record named "Cars" plus a SlotNames suffix, and each save method has a load
 * counterpart that must use the same offsets in the same order. Callers mark groups by setting
 * bits in GameState.pendingSaves, and flushPendingSaves writes the marked groups under saveLock
 * and then clears the mask. Most writers catch every exception and drop it, so a failed save
 * leaves no trace. The geometry helpers read endpoint columns of racerData rows chosen by a gate
 * index.
 */
import javax.microedition.rms.RecordStoreException;

final class SaveManager extends GameState {

    /**
     * Puts the tables and flags back to new-game values and ends with persistState. When resume is
     * true it also marks a restore: stageIndex always ends at 0, and stageLocked is set to true
     * only when no entry of stageIds is 0.
     */
    static void resetGame(final boolean resume) {
        // Clears the first 36 entries of each of these seventeen tables, the same row count that
        // saveCars and loadCars walk.
        for (short i = 0; i < 36; ++i) {
            GameState.tableA[i] = 0;
            GameState.tableB[i] = 0;
            GameState.tableC[i] = 0;
            GameState.tableD[i] = 0;
            GameState.tableE[i] = 0;
            GameState.tableF[i] = 0;
            GameState.tableG[i] = 0;
            GameState.tableH[i] = 0;
            GameState.tableI[i] = 0;
            GameState.tableJ[i] = 0;
            GameState.tableK[i] = 0;
            GameState.tableL[i] = 0;
            GameState.tableM[i] = 0;
            GameState.tableN[i] = 0;
            GameState.tableO[i] = 0;
            GameState.tableP[i] = 0;
            GameState.tableQ[i] = 0;
        }
        for (int i = 0; i < GameState.slotRank.length; ++i) {
            GameState.slotRank[i] = 0;
        }
        // Slot 0 starts with rank 1, and every other slot stays at 0.
        GameState.slotRank[0] = 1;
        GameState.difficulty = 1;
        GameState.bonusTime = 1;
        GameState.bonusTimer = 1;
        GameState.knockbackTimer = -1;
        for (int i = 0; i < 59; ++i) {
            GameFlow.setTableValue(2, 0, 0);
        }
        GameState.spawnCount = 3;
        GameFlow.setTableValue(20, 0, 1);
        GameFlow.setTableValue(1, 0, 1);
        GameFlow.setTableValue(13, 0, 1);
        GameFlow.setResource(1, 50);
        GameFlow.setResource(0, 0);
        GameFlow.setResource(2, 6);
        // Each reset makes a new key, and writeRecord passes saveKey to saveRecord on every later
        // keyed write.
        GameState.saveKey = GameState.generateKey();
        GameState.lastSaveTime = System.currentTimeMillis();
        if (resume) {
            GameState.resumed = true;
            // Searches stageIds for a 0 entry. stageIndex ends at 0 either way, and the -1 marker
            // only sends the no-zero case on to set stageLocked.
            boolean hasZeroStage = false;
            for (int i = 0; i < GameState.stageIds.length; ++i) {
                if (GameState.stageIds[i] == 0) {
                    hasZeroStage = true;
                    break;
                }
            }
            GameState.stageIndex = (hasZeroStage ? 0 : -1);
            if (GameState.stageIndex == -1) {
                GameState.stageIndex = 0;
                GameState.stageLocked = true;
            }
            GameState.needsRestore = true;
        }
        GameState.pendingEvent = false;
        GameState.paused = false;
        GameState.selectedItem = 0;
        GameState.musicOn = false;
        GameState.currentScreen = 0;
        GameState.carAvailable = true;
        GameState.lastCarSlot = -1;
        GameState.lastCarFlag = -1;
        // eventStates always gets a fresh 50-entry array, because saveFlags and loadFlags both index
        // it up to 49.
        GameState.eventStates = new int[50];
        for (int i = 0; i < 50; ++i) {
            GameState.eventStates[i] = 0;
        }
        // Each levelStatus entry gets the value newCarRecord(0) builds. The array keeps whatever
        // length loadArrays last gave it.
        for (int i = 0; i < GameState.levelStatus.length; ++i) {
            GameState.levelStatus[i] = GameState.newCarRecord(0);
        }
        // carTable is walked as 60 rows of 3, which is the shape the 721-byte table record stores
        // (1 version byte plus 60 × 12 bytes).
        for (int i = 0; i < 60; ++i) {
            for (int j = 0; j < 3; ++j) {
                GameState.carTable[i][j] = 0;
            }
        }
        GameState.hasSave = false;
        GameState.tutorialComplete = false;
        GameState.tutorialStep = 0;
        // The car screen opens on the first car again, as on a first start.
        GameState.pendingStage = 0;
        GameState.cooldownTimer = 0;
        GameState.scoreBase = 0;
        GameState.skidLevel = 0;
        GameState.nitroDecay = 0;
        GameState.persistState();
    }

    /**
     * Builds a 24-byte progress record: byte 0 holds the version, byte 4 the profileId, then the
     * save key from offset 5 and the save time from offset 15. It goes through storeRecord rather
     * than writeRecord, and any error is dropped.
     */
    static void saveProgress() {
        try {
            final byte[] record = new byte[24];
            record[0] = (byte)GameState.saveVersion;
            record[4] = (byte)GameState.profileId;
            record[5] = 1;
            GameCanvas.writeValue(record, 5, GameState.saveKey);
            // lastSaveTime is refreshed before it is written, so the record carries the time of
            // this save.
            GameState.lastSaveTime = System.currentTimeMillis();
            GameCanvas.writeValue(record, 15, GameState.lastSaveTime);
            try {
                GameCanvas.storeRecord(new StringBuffer().append("Cars").append(SlotNames.progressSuffix).toString(), record);
            } catch (RecordStoreException ex) {
            }
        } catch (Exception ex) {
            return;
        }
    }

    /**
     * Reads five length-prefixed int arrays in this order: slotStates, levelStatus, spawnFlags,
     * limitA, limitB. Each array is replaced by a new one sized by its 4-byte count, and
     * byteOffset moves 4 bytes per value. A missing record leaves all five arrays as they were.
     */
    static void loadArrays() {
        final byte[] record = GameState.loadRecord(new StringBuffer().append("Cars").append(SlotNames.carsSuffix).toString());
        if (record != null) {
            int byteOffset = 0;
            GameState.slotStates = new int[GameCanvas.readInt(record, byteOffset)];
            byteOffset += 4;
            for (int i = 0; i < GameState.slotStates.length; ++i) {
                GameState.slotStates[i] = GameCanvas.readInt(record, byteOffset);
                byteOffset += 4;
            }
            GameState.levelStatus = new int[GameCanvas.readInt(record, byteOffset)];
            byteOffset += 4;
            for (int j = 0; j < GameState.levelStatus.length; ++j) {
                GameState.levelStatus[j] = GameCanvas.readInt(record, byteOffset);
                byteOffset += 4;
            }
            GameState.spawnFlags = new int[GameCanvas.readInt(record, byteOffset)];
            byteOffset += 4;
            for (int k = 0; k < GameState.spawnFlags.length; ++k) {
                GameState.spawnFlags[k] = GameCanvas.readInt(record, byteOffset);
                byteOffset += 4;
            }
            GameState.limitA = new int[GameCanvas.readInt(record, byteOffset)];
            byteOffset += 4;
            for (int l = 0; l < GameState.limitA.length; ++l) {
                GameState.limitA[l] = GameCanvas.readInt(record, byteOffset);
                byteOffset += 4;
            }
            GameState.limitB = new int[GameCanvas.readInt(record, byteOffset)];
            byteOffset += 4;
            for (int n = 0; n < GameState.limitB.length; ++n) {
                GameState.limitB[n] = GameCanvas.readInt(record, byteOffset);
                byteOffset += 4;
            }
        }
    }

    /**
     * Writes the layout that loadArrays reads, in the same order. The size is (sum of lengths + 5)
     * << 2, since + binds tighter than <<: one 4-byte count per array plus 4 bytes per value.
     * Lengths 10, 4, 2, 3 and 1 give (20 + 5) × 4 = 100 bytes.
     */
    static void saveArrays() {
        try {
            int byteOffset = 0;
            final byte[] record = new byte[GameState.slotStates.length + GameState.spawnFlags.length + GameState.levelStatus.length + GameState.limitA.length + GameState.limitB.length + 5 << 2];
            GameCanvas.writeInt(record, byteOffset, GameState.slotStates.length);
            byteOffset += 4;
            for (int i = 0; i < GameState.slotStates.length; ++i) {
                GameCanvas.writeInt(record, byteOffset, GameState.slotStates[i]);
                byteOffset += 4;
            }
            GameCanvas.writeInt(record, byteOffset, GameState.levelStatus.length);
            byteOffset += 4;
            for (int j = 0; j < GameState.levelStatus.length; ++j) {
                GameCanvas.writeInt(record, byteOffset, GameState.levelStatus[j]);
                byteOffset += 4;
            }
            GameCanvas.writeInt(record, byteOffset, GameState.spawnFlags.length);
            byteOffset += 4;
            for (int k = 0; k < GameState.spawnFlags.length; ++k) {
                GameCanvas.writeInt(record, byteOffset, GameState.spawnFlags[k]);
                byteOffset += 4;
            }
            GameCanvas.writeInt(record, byteOffset, GameState.limitA.length);
            byteOffset += 4;
            for (int l = 0; l < GameState.limitA.length; ++l) {
                GameCanvas.writeInt(record, byteOffset, GameState.limitA[l]);
                byteOffset += 4;
            }
            GameCanvas.writeInt(record, byteOffset, GameState.limitB.length);
            byteOffset += 4;
            for (int n = 0; n < GameState.limitB.length; ++n) {
                GameCanvas.writeInt(record, byteOffset, GameState.limitB[n]);
                byteOffset += 4;
            }
            writeRecord(new StringBuffer().append("Cars").append(SlotNames.carsSuffix).toString(), record);
        } catch (Exception ex) {
        }
    }

    /**
     * Reads the settings record at fixed offsets: difficulty at 1, bonusTime at 5, spawnCount at
     * 9, skidLevel at 11, cooldownTimer at 13, and one byte per slotRank entry from 15. bonusTimer
     * restarts from the loaded bonusTime.
     */
    static void loadSettings() {
        final byte[] record = GameState.loadRecord(new StringBuffer().append("Cars").append(SlotNames.settingsSuffix).toString());
        for (int i = 0; i < GameState.slotRank.length; ++i) {
            GameState.slotRank[i] = GameCanvas.readByte(record, i + 15);
        }
        GameState.spawnCount = GameCanvas.readShort(record, 9);
        GameState.difficulty = GameCanvas.readInt(record, 1);
        GameState.bonusTime = GameCanvas.readInt(record, 5);
        GameState.skidLevel = GameCanvas.readShort(record, 11);
        GameState.cooldownTimer = GameCanvas.readShort(record, 13);
        GameState.bonusTimer = GameState.bonusTime;
    }

    /**
     * Writes the offsets that loadSettings reads, with the version in byte 0. The 215-byte record
     * leaves room for 200 slotRank bytes from offset 15.
     */
    static void saveSettings() {
        try {
            final byte[] record = new byte[215];
            GameCanvas.writeValue(record, 0, (byte)GameState.saveVersion);
            for (int i = 0; i < GameState.slotRank.length; ++i) {
                GameCanvas.writeValue(record, i + 15, GameState.slotRank[i]);
            }
            GameCanvas.writeValue(record, 9, (short)GameState.spawnCount);
            GameCanvas.writeInt(record, 1, GameState.difficulty);
            GameCanvas.writeInt(record, 5, GameState.bonusTime);
            GameCanvas.writeValue(record, 11, (short)GameState.skidLevel);
            GameCanvas.writeValue(record, 13, (short)GameState.cooldownTimer);
            writeRecord(new StringBuffer().append("Cars").append(SlotNames.settingsSuffix).toString(), record);
        } catch (Exception ex) {
        }
    }

    /**
     * Writes one version byte, resource 0 as an int, then 36 blocks of 80 bytes: 16 table columns
     * as ints, carDataA and carDataB in 4-byte slots, and 8 skipped bytes. Column 6 is not stored,
     * and column 4 comes before column 3. loadCars reads in exactly this order, so any change must
     * be made in both. The blocks end at 1 + 4 + 36 × 80 = 2885 of the 4063 bytes allocated.
     */
    static void saveCars() {
        try {
            final byte[] record = new byte[4063];
            GameCanvas.writeValue(record, 0, (byte)GameState.saveVersion);
            int byteOffset = 1;
            GameCanvas.writeInt(record, byteOffset, GameFlow.getResource(0));
            byteOffset += 4;
            for (int i = 0; i < 36; ++i) {
                GameCanvas.writeInt(record, byteOffset, GameFlow.getTableValue(i, 0));
                byteOffset += 4;
                GameCanvas.writeInt(record, byteOffset, GameFlow.getTableValue(i, 1));
                byteOffset += 4;
                GameCanvas.writeInt(record, byteOffset, GameFlow.getTableValue(i, 2));
                byteOffset += 4;
                GameCanvas.writeInt(record, byteOffset, GameFlow.getTableValue(i, 4));
                byteOffset += 4;
                GameCanvas.writeInt(record, byteOffset, GameFlow.getTableValue(i, 3));
                byteOffset += 4;
                GameCanvas.writeInt(record, byteOffset, GameFlow.getTableValue(i, 5));
                byteOffset += 4;
                GameCanvas.writeInt(record, byteOffset, GameFlow.getTableValue(i, 7));
                byteOffset += 4;
                GameCanvas.writeInt(record, byteOffset, GameFlow.getTableValue(i, 8));
                byteOffset += 4;
                GameCanvas.writeInt(record, byteOffset, GameFlow.getTableValue(i, 9));
                byteOffset += 4;
                GameCanvas.writeInt(record, byteOffset, GameFlow.getTableValue(i, 10));
                byteOffset += 4;
                GameCanvas.writeInt(record, byteOffset, GameFlow.getTableValue(i, 11));
                byteOffset += 4;
                GameCanvas.writeInt(record, byteOffset, GameFlow.getTableValue(i, 12));
                byteOffset += 4;
                GameCanvas.writeInt(record, byteOffset, GameFlow.getTableValue(i, 13));
                byteOffset += 4;
                GameCanvas.writeInt(record, byteOffset, GameFlow.getTableValue(i, 14));
                byteOffset += 4;
                GameCanvas.writeInt(record, byteOffset, GameFlow.getTableValue(i, 15));
                byteOffset += 4;
                GameCanvas.writeInt(record, byteOffset, GameFlow.getTableValue(i, 16));
                byteOffset += 4;
                GameCanvas.writeValue(record, byteOffset, GameState.carDataA[i]);
                byteOffset += 4;
                GameCanvas.writeValue(record, byteOffset, GameState.carDataB[i]);
                // The extra 8 bytes are skipped here and in loadCars, which keeps every block at
                // 80 bytes.
                byteOffset += 4 + 8;
            }
            writeRecord(new StringBuffer().append("Cars").append(SlotNames.garageSuffix).toString(), record);
        } catch (Exception ex) {
        }
    }

    /**
     * Restores what saveCars wrote, starting at offset 1, just after the version byte. carDataA
     * and carDataB are read with readShort from the start of their 4-byte slots.
     */
    static void loadCars() {
        final byte[] record = GameState.loadRecord(new StringBuffer().append("Cars").append(SlotNames.garageSuffix).toString());
        int byteOffset = 1;
        GameFlow.setResource(0, GameCanvas.readInt(record, byteOffset));
        byteOffset += 4;
        for (int i = 0; i < 36; ++i) {
            GameFlow.setTableValue(i, 0, GameCanvas.readInt(record, byteOffset));
            byteOffset += 4;
            GameFlow.setTableValue(i, 1, GameCanvas.readInt(record, byteOffset));
            byteOffset += 4;
            GameFlow.setTableValue(i, 2, GameCanvas.readInt(record, byteOffset));
            byteOffset += 4;
            GameFlow.setTableValue(i, 4, GameCanvas.readInt(record, byteOffset));
            byteOffset += 4;
            GameFlow.setTableValue(i, 3, GameCanvas.readInt(record, byteOffset));
            byteOffset += 4;
            GameFlow.setTableValue(i, 5, GameCanvas.readInt(record, byteOffset));
            byteOffset += 4;
            GameFlow.setTableValue(i, 7, GameCanvas.readInt(record, byteOffset));
            byteOffset += 4;
            GameFlow.setTableValue(i, 8, GameCanvas.readInt(record, byteOffset));
            byteOffset += 4;
            GameFlow.setTableValue(i, 9, GameCanvas.readInt(record, byteOffset));
            byteOffset += 4;
            GameFlow.setTableValue(i, 10, GameCanvas.readInt(record, byteOffset));
            byteOffset += 4;
            GameFlow.setTableValue(i, 11, GameCanvas.readInt(record, byteOffset));
            byteOffset += 4;
            GameFlow.setTableValue(i, 12, GameCanvas.readInt(record, byteOffset));
            byteOffset += 4;
            GameFlow.setTableValue(i, 13, GameCanvas.readInt(record, byteOffset));
            byteOffset += 4;
            GameFlow.setTableValue(i, 14, GameCanvas.readInt(record, byteOffset));
            byteOffset += 4;
            GameFlow.setTableValue(i, 15, GameCanvas.readInt(record, byteOffset));
            byteOffset += 4;
            GameFlow.setTableValue(i, 16, GameCanvas.readInt(record, byteOffset));
            byteOffset += 4;
            GameState.carDataA[i] = GameCanvas.readShort(record, byteOffset);
            byteOffset += 4;
            GameState.carDataB[i] = GameCanvas.readShort(record, byteOffset);
            byteOffset += 4 + 8;
        }
    }

    /**
     * Builds the 104-byte flags record. Byte 0 stays 0, bytes 1 to 3 hold carAvailable,
     * lastCarSlot and lastCarFlag, and bytes 4 to 53 hold the 50 eventStates. Each value is cast
     * to a byte, so only its low 8 bits survive. flagRecord is a shared buffer that is dropped
     * again after the write.
     */
    public static void saveFlags() {
        try {
            GameState.flagRecord = new byte[104];
            GameCanvas.writeValue(GameState.flagRecord, 1, (byte)(GameState.carAvailable == true ? 1 : 0));
            GameCanvas.writeValue(GameState.flagRecord, 2, (byte)GameState.lastCarSlot);
            GameCanvas.writeValue(GameState.flagRecord, 3, (byte)GameState.lastCarFlag);
            // A null eventStates is replaced by zeros, so a save made before any load writes 50
            // zero bytes.
            if (GameState.eventStates == null) {
                GameState.eventStates = new int[50];
            }
            for (int i = 0; i < 50; ++i) {
                GameCanvas.writeValue(GameState.flagRecord, i + 4, (byte)GameState.eventStates[i]);
            }
            writeRecord(new StringBuffer().append("Cars").append(SlotNames.flagsSuffix).toString(), GameState.flagRecord);
            GameState.flagRecord = null;
        } catch (Exception ex) {
        }
    }

    /**
     * Always replaces eventStates with 50 zeros first. A missing record, or one not exactly 104
     * bytes long, therefore leaves every event cleared and the car fields untouched. Byte 3 is
     * never read back.
     */
    public static boolean loadFlags() {
        final byte[] record = GameState.loadRecord(new StringBuffer().append("Cars").append(SlotNames.flagsSuffix).toString());
        GameState.eventStates = new int[50];
        if (record != null && record.length == 104) {
            GameState.carAvailable = (1 == GameCanvas.readByte(record, 1));
            GameState.lastCarSlot = GameCanvas.readByte(record, 2);
            GameState.lastCarFlag = 0;
            for (int i = 0; i < 50; ++i) {
                GameState.eventStates[i] = GameCanvas.readByte(record, i + 4);
            }
            // A stored slot moves that event's value into lastCarValue and clears the event. Slot
            // 7 with eventStates[7] = 3 gives lastCarValue 3 and eventStates[7] = 0. Both paths
            // end with lastCarSlot and lastCarFlag at -1.
            if (GameState.lastCarSlot != -1) {
                GameState.lastCarValue = GameState.eventStates[GameState.lastCarSlot];
                GameState.eventStates[GameState.lastCarSlot] = 0;
                GameState.lastCarSlot = -1;
                GameState.lastCarFlag = -1;
            }
            else {
                GameState.lastCarFlag = (GameState.lastCarValue = -1);
            }
        }
        // The result depends only on Validator.allRequiredDone and GameState.isReady, not on
        // whether the record loaded.
        boolean b = false;
        if (Validator.allRequiredDone() && GameState.isReady()) {
            b = true;
        }
        return b;
    }

    /**
     * Accepts only a 721-byte record, the size the table save in flushPendingSaves writes; any
     * other size leaves carTable unchanged. Parsed values are copied three columns at a time into
     * the existing rows of carTable.
     */
    static void loadTable() {
        final byte[] record = GameState.loadRecord(new StringBuffer().append("Cars").append(SlotNames.tableSuffix).toString());
        if (record == null || record.length != 721) {
            return;
        }
        final int[][] table = GameState.parseTable(record);
        for (int i = 0; i < GameState.carTable.length; ++i) {
            for (int j = 0; j < 3; ++j) {
                GameState.carTable[i][j] = table[i][j];
            }
        }
    }

    /**
     * Every keyed record write goes through here with the current saveKey. Any exception is
     * dropped, so callers cannot tell that a write failed.
     */
    static void writeRecord(final String s, final byte[] record) {
        try {
            GameCanvas.saveRecord(s, record, GameState.saveKey);
        } catch (Exception ex) {
        }
    }

    // Each set bit of pendingSaves selects one record to write.
    static void flushPendingSaves() {
        try {
            // The whole loop and the final clear run while holding saveLock. Bits are tested from
            // low to high, so groups are written in this order: progress (1), settings with arrays
            // (2), table (4), cars (8), flags (128). For pendingSaves = 138 that means settings
            // with arrays, then cars, then flags. Any other set bit is ignored, and bit 31 is
            // never tested.
            synchronized (GameState.saveLock) {
                for (int i = 0; i < 31; ++i) {
                    final int bit = 1 << i;
                    if ((GameState.pendingSaves & bit) != 0x0) {
                        switch (bit) {
                            case 1: {
                                saveProgress();
                                break;
                            }
                            case 2: {
                                saveSettings();
                                saveArrays();
                                GameState.refreshScreen();
                                break;
                            }
                            case 8: {
                                saveCars();
                                break;
                            }
                            case 4: {
                                try {
                                    // Table record layout is a version byte, then 12 bytes (three
                                    // ints) per carTable row, so 60 rows give 1 + 60 × 12 = 721
                                    // bytes. A null row still advances 12 bytes and leaves them
                                    // zero, so later rows keep their offsets.
                                    final byte[] record = new byte[721];
                                    // The offset returned by each write is kept as byteOffset,
                                    // which carries the position forward without separate
                                    // increments.
                                    int byteOffset = GameCanvas.writeValue(record, 0, (byte)GameState.saveVersion);
                                    for (int j = 0; j < GameState.carTable.length; ++j) {
                                        if (GameState.carTable[j] == null) {
                                            byteOffset += 12;
                                        }
                                        else {
                                            for (int k = 0; k < 3; ++k) {
                                                byteOffset = GameCanvas.writeInt(record, byteOffset, GameState.carTable[j][k]);
                                            }
                                        }
                                    }
                                    writeRecord(new StringBuffer().append("Cars").append(SlotNames.tableSuffix).toString(), record);
                                    break;
                                } catch (Exception ex) {
                                    break;
                                }
                            }
                            case 128: {
                                saveFlags();
                                break;
                            }
                            default:
                                break;
                        }
                    }
                }
                // The mask is cleared after the loop, so bits that map to no group are discarded
                // as well.
                GameState.pendingSaves = 0;
            }
        } catch (Exception ex) {
            return;
        }
    }

    /**
     * Builds saveVersion from the characters at positions 0, 2 and 4 of the MIDlet-Version
     * property: "1.2.3" gives "123" and so 123. The int is cast to byte, so values above 127 wrap.
     * If the digits do not parse, saveVersion keeps its old value; with no property it becomes 0
     * and exitCode is set to -1.
     */
    static void readVersion() {
        final String version = GameCanvas.getAppProperty("MIDlet-Version");
        if (version != null) {
            final String digits = new StringBuffer().append(version.charAt(0)).append("").append(version.charAt(2)).append("").append(version.charAt(4)).toString();
            try {
                GameState.saveVersion = (byte)Integer.parseInt(digits);
            }
            catch (NumberFormatException ex) {
                return;
            }
        }
        else {
            GameState.saveVersion = 0;
            GameCanvas.exitCode = -1;
        }
    }

    /**
     * A collision takes effect only if each non-null car has an elapsedTime of at least 700 and
     * isActive; otherwise nothing changes. Each affected car restarts its elapsedTime and loses
     * 30000 nitro but never drops below 50000. So 70000 ends at 50000, and 100000 ends at 70000.
     */
    static void handleCollision(final RacerCar car, final RacerCar other) {
        if (car != null && (car.elapsedTime < 700 || !car.isActive())) {
            return;
        }
        if (other != null && (other.elapsedTime < 700 || !other.isActive())) {
            return;
        }
        if (car != null) {
            car.elapsedTime = 0;
            car.nitroLevel -= 30000;
            if (car.nitroLevel < 50000) {
                car.nitroLevel = 50000;
            }
        }
        if (other != null) {
            other.elapsedTime = 0;
            other.nitroLevel -= 30000;
            if (other.nitroLevel < 50000) {
                other.nitroLevel = 50000;
            }
        }
        // Feedback is stronger, 85 instead of 70, when the player's car is one of the two.
        final int strength = (car == GameState.playerCar || other == GameState.playerCar) ? 85 : 70;
        if (other == null) {
            // contactIndex 1 and 2 both play sound 20, and any other value shakes the device.
            if (car.contactIndex == 1) {
                GameState.playSound(20);
            }
            else if (car.contactIndex == 2) {
                GameState.playSound(20);
            }
            else {
                GameState.vibrate(strength);
            }
        }
        else if (car == null) {
            if (other.contactIndex == 1) {
                GameState.playSound(20);
            }
            else if (other.contactIndex == 2) {
                GameState.playSound(20);
            }
            else {
                GameState.vibrate(strength);
            }
        }
        else {
            GameState.vibrate(strength);
        }
    }

    /**
     * Switches into race mode. Both sprites are loaded while pack "/9" is open, flag 20 is cleared
     * if set and flag 19 is set, and then stage 2, race data and the race UI are set up in that
     * order.
     */
    static void enterRace() {
        GameFlow.setLanguage(2);
        GameFlow.setLanguage(0);
        GameState.raceMode = true;
        GameCanvas.openPack("/9");
        SceneController.loadSprite(38, 4, 1);
        SceneController.loadSprite(40, 6, 1);
        GameCanvas.closePack();
        if (GameState.enabledFlags[20]) {
            GameState.setFlag(20, false);
        }
        GameState.setFlag(19, true);
        GameState.setStage(2);
        GameState.loadRaceData();
        GameState.initRaceUi();
    }

    /**
     * Leaves race mode by clearing raceMode and flag 19, resetting race state and restoring
     * defaultOption.
     */
    static void exitRace() {
        GameState.raceMode = false;
        GameState.setFlag(19, false);
        GameState.setRaceState(false, 0, false);
        GameState.setOption(GameState.defaultOption, true);
        GameCanvas.loadFont(2);
    }

    /**
     * Holds two key/value pairs, each key at an even index with its value at the next odd index. A
     * key of 0 marks a free pair.
     */
    static void initSlots() {
        GameState.slotPairs = new int[] { 0, 0, 0, 0 };
    }

    /**
     * Stores into the first pair whose key is 0, and does nothing when both pairs are taken.
     * Adding key 0 leaves that pair still looking free, so the next add overwrites it.
     */
    static void addSlot(final int key, final int value) {
        for (int i = 0; i < GameState.slotPairs.length; i += 2) {
            if (GameState.slotPairs[i] == 0) {
                GameState.slotPairs[i] = key;
                GameState.slotPairs[i + 1] = value;
                break;
            }
        }
    }

    /**
     * A node counts as stopped when field 6 is nonzero or field 7 is positive.
     */
    static boolean isStopped(final int[] node) {
        return node[6] != 0 || node[7] > 0;
    }

    /**
     * Field 13 at 0 or above counts as placed, and any negative value as not placed.
     */
    static boolean isPlaced(final int[] node) {
        return node[13] >= 0;
    }

    /**
     * For each of the racerCount rows, swaps columns 16-18 with 19-21, so getCarField and
     * getCarAux then return each other's former values.
     */
    static void swapPairs() {
        for (int i = 0; i < GameState.racerCount; ++i) {
            final int firstAux = GameState.racerData[i][19];
            GameState.racerData[i][19] = GameState.racerData[i][16];
            GameState.racerData[i][16] = firstAux;
            final int secondAux = GameState.racerData[i][20];
            GameState.racerData[i][20] = GameState.racerData[i][17];
            GameState.racerData[i][17] = secondAux;
            final int thirdAux = GameState.racerData[i][21];
            GameState.racerData[i][21] = GameState.racerData[i][18];
            GameState.racerData[i][18] = thirdAux;
        }
    }

    /**
     * Returns the pairB value matched to this row, or 0 if there is none. kind is 2, or 3 when
     * statusFlags[13] is positive, and only a row whose column 15 equals kind is searched. Among
     * the first pairCount entries, the first pairA equal to column 0 or column 1 wins.
     */
    static int findOwner(final int gate) {
        // The index is range-checked only in gameMode 5. Elsewhere gate must already be a valid
        // racerData row.
        if (GameState.gameMode == 5 && (gate < 0 || gate > GameState.maxIndex)) {
            return 0;
        }
        final int[] row = GameState.racerData[gate];
        int kind = 2;
        if (GameState.statusFlags[13] > 0) {
            kind = 3;
        }
        if (row[15] == kind) {
            for (int i = 0; i < GameState.pairCount; ++i) {
                if (row[0] == GameState.pairA[i] || row[1] == GameState.pairA[i]) {
                    return GameState.pairB[i];
                }
            }
        }
        return 0;
    }

    /**
     * Returns column 16 + index % 3 of the row, or -1 when the gameMode 5 range check fails or
     * racerCount is not positive. Index 0, 1 and 2 give columns 16, 17 and 18, and index 4 wraps
     * to 17. isSameSide uses column 16 as the index of another racerData row.
     */
    static int getCarField(final int gate, final int index) {
        if (GameState.gameMode == 5 && (gate < 0 || gate > GameState.maxIndex)) {
            return -1;
        }
        if (GameState.racerCount <= 0) {
            return -1;
        }
        final int[] row = GameState.racerData[gate];
        // index % 3 keeps its sign, so -1 maps to 15 and -2 to 14 instead of a column in 16-18.
        final int column = 16 + index % 3;
        if (column <= 0) {
            return -1;
        }
        return row[column];
    }

    /**
     * Makes the same checks as getCarField but reads columns 19 to 21, so index 5 reads column 21.
     */
    static int getCarAux(final int gate, final int index) {
        if (GameState.gameMode == 5 && (gate < 0 || gate > GameState.maxIndex)) {
            return -1;
        }
        if (GameState.racerCount <= 0) {
            return -1;
        }
        // Columns 19-21 for non-negative index. Negative index reaches 17 or 18.
        return GameState.racerData[gate][19 + index % 3];
    }

    static boolean isOnTrack(final int gate, final int x1, final int y1, final int x2, final int y2) {
        if (GameState.gameMode == 5 && (GameState.maxIndex < gate || gate < 0)) {
            return false;
        }
        // Tests the racer's segment (2,3)-(4,5) against the segment from (x1,y1) to (x2,y2), both
        // shifted so (x1,y1) is the origin. True only when crossTest returns exactly 1.
        return GameCanvas.crossTest(GameState.racerData[gate][2] - x1, GameState.racerData[gate][3] - y1, GameState.racerData[gate][4] - x1, GameState.racerData[gate][5] - y1, 0, 0, x2 - x1, y2 - y1) == 1;
    }

    /**
     * Writes a point on the row's segment (8,9)-(10,11) into out[0] and out[1]: its midpoint plus
     * scaleOffset of the half-extent by offset. The offset is negated when crossSign puts (x,y) on
     * the negative side. If the gameMode 5 range check fails, out is left unchanged.
     */
    static void computeOffset(final int gate, final int x, final int y, final int offset, final int[] out) {
        if (GameState.gameMode == 5 && (GameState.maxIndex < gate || gate < 0)) {
            return;
        }
        final int[] row = GameState.racerData[gate];
        // The subtraction happens before >> 1, which rounds toward negative infinity. Ends 0 and
        // 10 give a half-extent of 5 and a midpoint of 5, while ends 0 and -5 give -3 and a
        // midpoint of -3.
        final int halfX = row[10] - row[8] >> 1;
        final int halfY = row[11] - row[9] >> 1;
        final int crossSign = crossSign(gate, x, y);
        out[0] = row[8] + halfX + GameCanvas.scaleOffset(halfX, ((crossSign < 0) ? -1 : 1) * offset);
        out[1] = row[9] + halfY + GameCanvas.scaleOffset(halfY, ((crossSign < 0) ? -1 : 1) * offset);
    }

    static int getDistance(final int gate, final int x, final int y) {
        // No range check here, so gate must be a valid row. For ends 0 and -5 the midpoint is -2,
        // one more than computeOffset's -3, because / rounds toward zero.
        final int[] row = GameState.racerData[gate];
        // Distance from the midpoint of (8,9)-(10,11), with integer division.
        return SceneController.pointDistance((row[8] + row[10]) / 2, (row[9] + row[11]) / 2, x, y);
    }

    /**
     * Returns the cross product of the vectors from (x,y) to the segment's two ends. Its sign
     * tells which side of the line through (8,9)-(10,11) the point is on, and it is 0 when the
     * rounded vectors are parallel. Coordinates use 4096 as one unit and are rounded to whole
     * units by adding 2048 and shifting right by 12, so 6143 gives 1 and 6144 gives 2. The product
     * is shifted back by 12: ends at (4096,0) and (0,4096) from the point give 1 × 1 − 0 × 0 = 1,
     * returned as 4096.
     */
    static int crossSign(final int gate, final int x, final int y) {
        final int[] row = GameState.racerData[gate];
        final int x1 = row[8] - x;
        final int y1 = row[9] - y;
        final int x2 = row[10] - x;
        final int y2 = row[11] - y;
        final int one = 4096;
        final int unitX1 = x1 + (one >> 1) >> 12;
        final int unitY2 = y2 + (one >> 1) >> 12;
        final int unitX2 = x2 + (one >> 1) >> 12;
        final int unitY1 = y1 + (one >> 1) >> 12;
        return unitX1 * unitY2 - unitY1 * unitX2 << 12;
    }

    /**
     * lineStart and lineEnd are shared GameState buffers that computeOffset fills with offset 0,
     * first for this row and then for the row named by its column 16. If the gameMode 5 check
     * makes computeOffset return early, a buffer keeps its earlier contents. dirX and dirY round
     * the racer's direction (2,3)-(4,5) to whole 4096 units.
     */
    static boolean isSameSide(final int gate, final int x1, final int y1, final int x2, final int y2) {
        final int[] lineStart = GameState.lineStart;
        final int[] lineEnd = GameState.lineEnd;
        computeOffset(gate, 0, 0, 0, lineStart);
        computeOffset(getCarField(gate, 0), 0, 0, 0, lineEnd);
        final int one = 4096;
        final int dirX = GameState.racerData[gate][4] - GameState.racerData[gate][2] + (one >> 1) >> 12;
        final int dirY = GameState.racerData[gate][5] - GameState.racerData[gate][3] + (one >> 1) >> 12;
        final int lineX = lineEnd[0] - lineStart[0] + (one >> 1) >> 12;
        final int lineY = lineEnd[1] - lineStart[1] + (one >> 1) >> 12;
        // Compares the racer direction's turn toward the line between the two midpoints with its
        // turn toward (x1,y1)-(x2,y2). A zero cross product counts as positive.
        return ((dirX * lineY - lineX * dirY < 0) ? -1 : 1) == (((GameState.racerData[gate][4] - GameState.racerData[gate][2] + (one >> 1) >> 12) * (y2 - y1 + (one >> 1) >> 12) - (GameState.racerData[gate][5] - GameState.racerData[gate][3] + (one >> 1) >> 12) * (x2 - x1 + (one >> 1) >> 12) < 0) ? -1 : 1);
    }

    /**
     * boundsNow stores the rectangle as left, top, right, bottom, so (10, 20, 30, 40) gives 10,
     * 20, 40, 60. boundsMin copies it only while its right and bottom are both 0, so after they
     * are zeroed, normally just the next call fills it.
     */
    static void setBounds(final int x, final int y, final int w, final int h) {
        GameState.boundsNow[0] = x;
        GameState.boundsNow[1] = y;
        GameState.boundsNow[2] = x + w;
        GameState.boundsNow[3] = y + h;
        if (GameState.boundsMin[2] == 0 && GameState.boundsMin[3] == 0) {
            GameState.boundsMin[0] = x;
            GameState.boundsMin[1] = y;
            GameState.boundsMin[2] = x + w;
            GameState.boundsMin[3] = y + h;
        }
    }
}
