/**
 * One car of a race: position, heading, tuning parameters, nitro, laps and checkpoints; the
 * statics hold the car tables of pack "/17". Car ids index carStats, whose row holds the garage
 * sprite id (column 1), the top speed (2) and the tuning parameters at their own indexes
 * (4 Drift Input Time ... 28 Pivot Point Modifier). The name of car id is text 3100 + id.
 */
final class RacerCar {
    /**
     * The cars of the race in race order: index 0 leads.
     */
    static RacerCar[] racers = new RacerCar[0];
    /**
     * Column 1 of section 3.
     */
    static int[] classes;
    /**
     * Section 13, one row per car id.
     */
    static int[][] carStats;
    /**
     * Section 11: rows of [raw id, car id].
     */
    static int[][] pairs;
    static int speedTurnReductionInterval;
    static int collisionMode;

    int x;
    int y;
    int model;
    boolean isPlayer;
    /**
     * Racer index the car was spawned for.
     */
    int index;
    int state;
    int heading;
    int aimAngle;
    int speed;
    int steerBias;
    int detourTimer;
    /**
     * Milliseconds since the last hit.
     */
    int elapsedTime;
    int contactIndex;
    int nitroLevel;
    int cruiseSpeed;
    int nitroBase;
    int nitroStock;
    boolean nitroActive;
    boolean boosting;
    boolean controllable;
    int finishTime;
    /**
     * Laps completed.
     */
    int lap;
    int checkpoints;
    int scoreTotal;
    /**
     * Tuning parameters: a copy of the car's carStats row.
     */
    int[] params;
    int maxSpeed;
    int driftInputTime;
    int driftReleaseTime;
    int driftGrip;
    int endDriftGrip;
    int wheelTurnSpeed;
    int wheelMaxAngle;
    int driftDecel;
    int driftWheelReduction;
    int driftWheelReductionFinal;
    int driftWheelReductionInterval;
    int driftWheelReleaseReduction;
    /**
     * The next gate (track node) to cross and the gates crossed in this lap.
     */
    int gate;
    int gatesPassed;
    /**
     * Wheel angle in degrees (right positive) and the time the drift input is held, ms.
     */
    int wheel;
    int driftTime;

    /**
     * Puts the car at (x, y) as a fresh car of model carId.
     */
    void init(int x, int y, int carId, boolean isPlayer, int index) {
        this.x = x;
        this.y = y;
        this.model = carId;
        this.isPlayer = isPlayer;
        this.index = index;
        state = heading = aimAngle = speed = steerBias = detourTimer = 0;
        elapsedTime = contactIndex = nitroLevel = nitroBase = nitroStock = 0;
        lap = checkpoints = scoreTotal = finishTime = 0;
        gate = gatesPassed = wheel = driftTime = 0;
        nitroActive = false;
        clearFlags();
        params = new int[carStats[carId].length];
        System.arraycopy(carStats[carId], 0, params, 0, params.length);
        cruiseSpeed = getTopSpeed(carId);
        maxSpeed = cruiseSpeed * params[7] / 100;
        driftInputTime = params[4];
        driftReleaseTime = params[5];
        driftGrip = params[10];
        endDriftGrip = params[11];
        wheelTurnSpeed = params[18];
        wheelMaxAngle = params[19];
        driftDecel = params[20];
        driftWheelReduction = params[21];
        driftWheelReductionFinal = params[22];
        driftWheelReductionInterval = params[23];
        driftWheelReleaseReduction = params[24];
    }

    /**
     * One frame of driving (dt ms): throttle accelerates, brake slows, steer -1 left .. 1 right;
     * braking while steering at speed for driftInputTime drifts (sharper turn, driftDecel, and each
     * driftReleaseTime of drift fills the nitro gauge `nitroStock` one step up to 9); nitro with a
     * full gauge starts the boost (nitroActive, boosting) that nitroLevel runs down from
     * cruiseSpeed. Speed is in carStats units, 15 to a pixel per second; the heading in fullCircle
     * units.
     */
    void drive(int dt, boolean throttle, boolean brake, int steer, boolean nitro) {
        if (nitro && nitroStock == 9 && !nitroActive) {
            nitroActive = boosting = true;
            nitroBase = 10;
            nitroLevel = cruiseSpeed;
            nitroStock = 0;
        }
        if (nitroActive) {
            if (nitroLevel > cruiseSpeed) {
                nitroLevel = cruiseSpeed;
            }
            nitroLevel -= cruiseSpeed * dt / 2000;
            if (nitroLevel <= 0) {
                nitroLevel = nitroBase = 0;
                nitroActive = boosting = false;
            }
        }
        int top = nitroActive ? maxSpeed * 13 / 10 : maxSpeed;
        if (brake && steer != 0 && speed > maxSpeed / 3) {
            driftTime += dt;
        } else {
            driftTime = 0;
        }
        boolean drifting = driftTime >= driftInputTime && driftTime > 0;
        if (drifting) {
            speed -= driftDecel * dt / 10;
            if (nitroStock < 9 && driftTime >= driftInputTime + driftReleaseTime * (nitroStock + 1)) {
                nitroStock++;
            }
        } else if (brake) {
            speed -= maxSpeed * dt / 500;
        } else if (throttle || nitroActive) {
            speed += top * dt / (nitroActive ? 1000 : 2500);
        } else {
            speed -= maxSpeed * dt / 4000;
        }
        if (speed > top) {
            speed = Math.max(top, speed - maxSpeed * dt / 2000);
        }
        if (speed < 0) {
            speed = 0;
        }
        int target = steer * wheelMaxAngle;
        int step = wheelTurnSpeed * 10 * dt / 1000 + 1;
        wheel = wheel < target ? Math.min(target, wheel + step) : Math.max(target, wheel - step);
        // Degrees a second at full wheel: 5 x max turn speed when slow, 5 x min turn speed at top.
        int limit = Math.max(1, maxSpeed);
        int turn = params[17] - (params[17] - params[16]) * Math.min(speed, limit) / limit;
        int rate = wheel * turn * 5 / Math.max(1, wheelMaxAngle);
        if (drifting) {
            rate = rate * (200 - driftGrip) / 100;
        }
        if (speed < limit / 8) {
            rate = rate * speed / Math.max(1, limit / 8);
        }
        heading = GameState.wrapAngle(heading + rate * dt * GameCanvas.fullCircle / 360000, GameCanvas.fullCircle);
        aimAngle = heading;
    }

    /**
     * Moves the car one frame along its heading; a blocked map cell (TileMap layer 0) stops it or
     * lets it slide along the edge. True when the car touched an edge.
     */
    boolean move(int dt) {
        int nx = x + (int)((long)GameCanvas.cos(heading) * speed * dt / 15000);
        int ny = y + (int)((long)GameCanvas.cos(heading - GameCanvas.quarterTurn) * speed * dt / 15000);
        if (!TileMap.isBlocked(0, nx >> 12, ny >> 12)) {
            x = nx;
            y = ny;
            return false;
        }
        if (!TileMap.isBlocked(0, nx >> 12, y >> 12)) {
            x = nx;
            speed = speed * 3 / 4;
        } else if (!TileMap.isBlocked(0, x >> 12, ny >> 12)) {
            y = ny;
            speed = speed * 3 / 4;
        } else {
            speed /= 2;
        }
        return true;
    }

    void setState(int state) {
        this.state = state;
    }

    void setHeading(int heading) {
        this.heading = heading;
    }

    void setSpeed(int speed) {
        this.speed = speed;
    }

    /**
     * The car races again under control, without boost.
     */
    void clearFlags() {
        boosting = false;
        controllable = true;
    }

    void setFinishTime(int time) {
        finishTime = time;
    }

    /**
     * A car takes part in collisions while it races (state 2).
     */
    boolean isActive() {
        return state == 2;
    }

    /**
     * True while the nitro gauge runs.
     */
    boolean isNitroActive() {
        return nitroActive;
    }

    int getCheckpoints() {
        return checkpoints;
    }

    /**
     * Place in the race, 0 for the leader.
     */
    int getRank() {
        return RaceTrack.indexOfCar(this);
    }

    /**
     * Laps the player's car has completed; past the finish, the last lap.
     */
    static int getCurrentLap() {
        return Math.min(GameState.playerCar.lap, GameState.lapCount - 1);
    }

    static void loadPairs(int[][] rows) {
        pairs = rows;
    }

    /**
     * The car id of a raw id from the data files: the id itself while the car table ("/16" table 0)
     * holds a record for it, else -1.
     */
    static int findIndexByValue(int value) {
        return value > 0 && GameState.getTableValue(0, value, 0) == value ? value : -1;
    }

    /**
     * The sector (0..31, 0 along +x) whose angle in CarFactory.angleTable is nearest the heading.
     */
    static int nearestAngleIndex(int angle) {
        int step = GameCanvas.fullCircle / CarFactory.angleTable.length;
        angle = GameState.wrapAngle(angle + step / 2, GameCanvas.fullCircle);
        int sector = 0;
        while (sector + 1 < CarFactory.angleTable.length && CarFactory.angleTable[sector + 1] <= angle) {
            sector++;
        }
        return sector;
    }

    /**
     * A new race starts with no car in its order; the row's racers (columns 4 to 8) join it as
     * they spawn.
     */
    static void initSlots(int[] stageRow) {
        racers = new RacerCar[0];
    }

    static int getParam(int[] params, int i) {
        return params[i];
    }

    static void adjustParam(int[] params, int i, int delta) {
        params[i] += delta;
    }

    static int getTopSpeed(int model) {
        return carStats[model][2];
    }

    /**
     * The car's garage sprite id (7..16).
     */
    static int getGarageSprite(int carId) {
        return carStats[carId][1];
    }

    static String getCarName(int carId) {
        return GameState.getText(3100 + carId);
    }
}
