/**
 * Provides fixed-point math with 12 fraction bits, where 4096 means 1.0; angleOf also counts 4096
 * as a full turn. angleOf turns coordinates into an angle through a double-precision arctangent
 * approximation. segmentHit combines a line-distance test with endpoint distances, and the vector
 * helpers work on two-element int arrays. Most vector helpers change the array passed in and
 * return it, while addInto, subtractInto and divScaleVec build a new array only when asked.
 * Rotations take the sine as GameCanvas.cos(quarterTurn - angle).
 */
final class Trig {
    /**
     * Both shifts are 12, so 1 << 12 = 4096 stands for 1.0 in scaleVec, divScaleVec, vecLengthSq
     * and rotateVec.
     */
    private static int fracBits = 12;
    private static int precisionBits = 12;
    private static int one;
    /**
     * one and scale become 4096. angleOf treats scale as a full turn, half (2048) as half a turn
     * and quarter (1024) as a quarter turn.
     */
    private static int scale = one = 1 << precisionBits;
    private static int half = one >> 1;
    private static int quarter = one >> 2;

    private static byte[] midpointTable = null;

    public static void buildMidpointTable()
    {
        // Both arrays hold size + 1 = 1025 entries; an odd idx is at most 1023, so idx / 2 + 1
        // never exceeds 512 and source reads stay in range.
        byte[] source = new byte[Sizes.size+1];
        midpointTable = new byte[Sizes.size+1];

        // even slots copy the source, odd slots hold the average of their neighbours
        for(int idx = 0; idx < midpointTable.length; idx++)
        {
            if((idx & 1) == 0)
            {
                midpointTable[idx] = source[idx/2];
            }else{
                int sum = ((midpointTable[idx-1]) & 0xff) + ((source[idx/2 + 1]) & 0xff);
                midpointTable[idx] = (byte)(sum/2);
            }
        }
    }

    public static int divide(int numerator, int denominator)
    {
        return GameCanvas.divide(numerator, denominator);
    }

    /**
     * Returns an arctangent in radians. Negative input is mirrored, and input above 1 uses atan(x)
     * = pi/2 - atan(1/x), so the reduction loop only sees values from 0 to 1.
     */
    private static double atanApprox(double input) {
        boolean negInput = false;
        boolean flippedInput = false;
        int scaleSteps = 0;
        if (input < 0.0) {
            input = -input;
            negInput = true;
        }
        if (input > 1.0) {
            input = 1.0 / input;
            flippedInput = true;
        }
        double currentInput = input;
        // reduce the argument by steps of pi/6 until it is below pi/12
        while (currentInput > 0.2617993877991494) {
            // Each pass applies tan(a - pi/6) = (t * sqrt(3) - 1) / (t + sqrt(3)) and counts a
            // step for the later loop to add back. For example, input 1 goes to about 0.268, still
            // above the bound, then to about -0.268. The small-argument formula gives about
            // -0.262, and two steps of pi/6 bring it to about 0.785, which is pi/4.
            currentInput = ((currentInput * 1.7320508075688772) - 1.0) * (1.0 / (currentInput + 1.7320508075688772));
            ++scaleSteps;
        }
        double squared = currentInput * currentInput;
        double result = currentInput * (((0.55913709 / (squared + 1.4087812)) + 0.60310579) - (squared * 0.05160454));
        while (scaleSteps > 0) {
            result += 0.5235987755982988;
            --scaleSteps;
        }
        if (flippedInput) {
            result = 1.5707963267948966 - result;
        }
        if (negInput) {
            result = -result;
        }
        return result;
    }
    /**
     * x > 0 gives -1024 to 1024, and x < 0 with y >= 0 gives 1024 to 2048. x < 0 with y < 0 gives
     * a negative value; for example, (-1, -1) gives -(2048 * (pi - pi/4) / pi) = -1536. x = 0
     * returns 1024 or 3072.
     */
    public static int angleOf(int x, int y) {
        if (x == 0) {
            if (y >= 0) {
                return quarter;
            }
            return (scale * 3) / 4;
        }
        if (x > 0) {
            return (int) ((half * atanApprox(y / (double) x)) / 3.141592653589793);
        }
        if (x < 0) {
            if (y < 0) {
                return -((int) ((half * (3.141592653589793 - atanApprox(y / (double) x))) / 3.141592653589793));
            }
            return (int) ((half * (3.141592653589793 - atanApprox(-(double) y / x))) / 3.141592653589793);
        }
        if (y < 0) {
            return -quarter;
        }
        return quarter;
    }

    public static int normalizeAngle(int angle) {
        // Subtracts or adds one fullCircle per pass until the angle lies from 0 to fullCircle,
        // with fullCircle itself included; the work grows with how many turns the angle is away.
        while (angle > (360 * GameCanvas.fullCircle) / 360) {
            angle -= (360 * GameCanvas.fullCircle) / 360;
        }
        while (angle < 0) {
            angle += (360 * GameCanvas.fullCircle) / 360;
        }
        return angle;
    }

    /**
     * Only segment[0..3] are read, as two endpoints.
     */
    public static boolean segmentHit(int[] segment, int x, int y, int epsilon) {
        // A point that passes GameCanvas.pointNearLine counts as a hit only when it is no farther
        // from either endpoint than the segment is long. For example, with segment (0, 0)-(10, 0)
        // and point (15, 0), the distance 15 to the start exceeds 10, so the result is false.
        if (GameCanvas.pointNearLine(segment[0], segment[1], segment[2], segment[3], x, y, epsilon) != 0) {
            int[] toStart = { segment[0] - x, segment[1] - y };
            int[] toEnd = { segment[2] - x, segment[3] - y };
            int[] span = { segment[0] - segment[2], segment[1] - segment[3] };
            int startDistance = vecLength(toStart);
            int endDistance = vecLength(toEnd);
            int spanLength = vecLength(span);
            return startDistance <= spanLength && endDistance <= spanLength;
        }
        return false;
    }

    static int[] newZeroVec() {
        return new int[] { 0, 0 };
    }

    static int[] newVec(int x, int y) {
        return new int[] { x, y };
    }

    static void clearVec(int[] v) {
        v[0] = 0;
        v[1] = 0;
    }

    static void setVec(int[] v, int x, int y) {
        v[0] = x;
        v[1] = y;
    }

    static int[] setX(int[] v, int x) {
        v[0] = x;
        return v;
    }

    static int[] setY(int[] v, int y) {
        v[1] = y;
        return v;
    }

    static int vecAngle(int[] v) {
        return GameState.wrapAngle(GameState.angleBetween(0, 0, v[0], v[1], true), GameCanvas.fullCircle);
    }

    static int vecLength(int[] v) {
        return GameCanvas.vectorLength(v[0], v[1]);
    }

    static int vecLengthSq(int[] v) {
        int x = v[0];
        int y = v[1];
        // Squares are taken in long and shifted back to 12 fraction bits, and the sum is clamped
        // to Integer.MAX_VALUE instead of wrapping. For example, x = 8192 (2.0) gives 16384 (4.0).
        long lenSq = ((long)x*(long)x)>>fracBits;
        long lenSqY = ((long)y*(long)y)>>fracBits;
        lenSq = lenSq + lenSqY;
        if(lenSq > 0x7fffffff) {lenSq = 0x7fffffff;}
        return (int)lenSq;
    }

    static int[] normalizeVec(int[] v) {
        int len = vecLength(v);
        if (len != 0) {
            // inv is 1/len in fixed point, so scaling both parts by it gives length 4096; a zero
            // vector stays zero.
            int inv = (len == 0) ? 0 : GameCanvas.fixedDiv(4096, len);
            v[0] = GameCanvas.fixedMul(v[0], inv);
            v[1] = GameCanvas.fixedMul(v[1], inv);
        } else {
            v[0] = 0;
            v[1] = 0;
        }
        return v;
    }

    static int[] addVec(int[] a, int[] b) {
        return addInto(a, b, false);
    }

    static int[] addInto(int[] dst, int[] src, boolean copyIfNeeded) {
        int[] target = dst;
        // With copyIfNeeded false the sum goes into dst, which is what addVec relies on; true
        // leaves dst as it was and returns a new array. subtractInto and divScaleVec follow the
        // same rule.
        if (copyIfNeeded) {
            target = new int[2];
            target[0] = dst[0];
            target[1] = dst[1];
        }
        target[0] += src[0];
        target[1] += src[1];
        return target;
    }

    static int[] subtractInto(int[] dst, int[] src, boolean copyIfNeeded) {
        int[] target = dst;
        if (copyIfNeeded) {
            target = new int[2];
            target[0] = dst[0];
            target[1] = dst[1];
        }
        target[0] -= src[0];
        target[1] -= src[1];
        return target;
    }

    static int[] scaleVec(int[] v, int scale) {
        v[0] = (int)(((long)(v[0]) * (long)(scale))>>fracBits);
        v[1] = (int)(((long)(v[1]) * (long)(scale))>>fracBits);
        return v;
    }

    static int[] divideVec(int[] v, int scale) {
        return divScaleVec(v, scale, false);
    }

    static int[] divScaleVec(int[] v, int scale, boolean copyIfNeeded) {
        int[] target = v;
        if (copyIfNeeded) {
            target = new int[2];
            target[0] = v[0];
            target[1] = v[1];
        }
        // Shifting up 24 bits before the division keeps 12 extra fraction bits, and the shift back
        // leaves a 12-bit result. For example, for 4096 / 8192, (4096 << 24) / 8192 = 1 << 23, and
        // >> 12 gives 2048 (0.5). A scale of 0 throws ArithmeticException.
        target[0] = (int)((((long)(target[0])<<(fracBits<<1))/scale)>>fracBits);
        target[1] = (int)((((long)(target[1])<<(fracBits<<1))/scale)>>fracBits);
        return target;
    }

    static int dotVec(int[] a, int[] b) {
        int ax = a[0];
        int ay = a[1];
        int bx = b[0];
        int by = b[1];
        return GameCanvas.fixedMul(ax, bx) + GameCanvas.fixedMul(ay, by);
    }

    static void rotateVec(int[] v, int angle) {
        int cos = GameCanvas.cos(angle);
        int sin = GameCanvas.cos(GameCanvas.quarterTurn - angle);
        int x = v[0];
        int y = v[1];
        // The products use long so that large components do not overflow before the shift.
        v[0] = ((int)(((long)x * (long)cos) >> precisionBits)) -
                ((int)(((long)y * (long)sin) >> precisionBits));
        v[1] = ((int)(((long)x * (long)sin) >> precisionBits)) +
                ((int)(((long)y * (long)cos) >> precisionBits));
    }

    static void setVecHeading(int[] v, int heading) {
        // Keeps the length and replaces the direction with heading: the length is laid on the x
        // axis and then rotated.
        v[0] = vecLength(v);
        v[1] = 0;
        rotateVec(v, heading);
    }

    static void setVecLength(int[] v, int length) {
        // The angle is read before v is overwritten, and the final rotation points the new length
        // along it.
        int angle = vecAngle(v);
        rotateVec(v, -angle);
        // The result has magnitude length along v's original direction.
        v[0] = length;
        v[1] = 0;
        rotateVec(v, angle);
    }
}
