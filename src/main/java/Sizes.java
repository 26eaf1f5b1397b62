/**
 * Holds one constant, 1024, from initSize; Trig sizes its midpoint arrays from it.
 */
interface Sizes {
    static final int size = initSize();

    static int initSize() {
        return 1024;
    }
}
