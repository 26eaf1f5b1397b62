import java.util.Vector;

/**
 * Creates the cars of a race and keeps released cars for reuse.
 */
final class CarFactory {
    /**
     * Headings of the 32 direction sectors, in fullCircle units.
     */
    static int[] angleTable = new int[32];
    /**
     * Released cars that create reuses.
     */
    private static Vector pool = new Vector();

    static {
        for (int i = 0; i < angleTable.length; i++) {
            angleTable[i] = i * GameCanvas.fullCircle / angleTable.length;
        }
    }

    /**
     * A car of model carId at (x, y), appended to RacerCar.racers.
     */
    static RacerCar create(int x, int y, int carId, boolean isPlayer, int index) {
        RacerCar car;
        if (pool.size() > 0) {
            car = (RacerCar) pool.lastElement();
            pool.removeElementAt(pool.size() - 1);
        } else {
            car = new RacerCar();
        }
        car.init(x, y, carId, isPlayer, index);
        RacerCar[] racers = new RacerCar[RacerCar.racers.length + 1];
        System.arraycopy(RacerCar.racers, 0, racers, 0, RacerCar.racers.length);
        racers[RacerCar.racers.length] = car;
        RacerCar.racers = racers;
        return car;
    }

    /**
     * Takes every car out of the race and keeps it for reuse.
     */
    static void releaseAll() {
        for (int i = 0; i < RacerCar.racers.length; i++) {
            pool.addElement(RacerCar.racers[i]);
        }
        RacerCar.racers = new RacerCar[0];
    }

    /**
     * Forgets the kept cars.
     */
    static void reset() {
        pool.removeAllElements();
    }

    /**
     * Drops the cars of the race and the kept ones.
     */
    static void clearAll() {
        RacerCar.racers = new RacerCar[0];
        reset();
    }
}
