package app.galois;

/**
 * The finite field GF(size), size a power of two, built from a primitive polynomial: the
 * arithmetic that GfPoly needs for its coefficients.
 */
final class GaloisField {
    private final int[] expTable;
    private final int[] logTable;
    private final GfPoly zero;

    GaloisField(int primitive, int size) {
        expTable = new int[size];
        logTable = new int[size];
        int x = 1;
        for (int i = 0; i < size; i++) {
            expTable[i] = x;
            x <<= 1;
            if (x >= size) {
                x = (x ^ primitive) & (size - 1);
            }
        }
        for (int i = 0; i < size - 1; i++) {
            logTable[expTable[i]] = i;
        }
        zero = new GfPoly(this, new int[]{0});
    }

    GfPoly getZero() {
        return zero;
    }

    GfPoly buildMonomial(int degree, int coefficient) {
        if (coefficient == 0) {
            return zero;
        }
        int[] coefficients = new int[degree + 1];
        coefficients[0] = coefficient;
        return new GfPoly(this, coefficients);
    }

    // Addition and subtraction are the same in GF(2^n)
    static int addOrSubtract(int a, int b) {
        return a ^ b;
    }

    int log(int a) {
        return logTable[a];
    }

    int inverse(int a) {
        return expTable[expTable.length - 1 - logTable[a]];
    }

    int multiply(int a, int b) {
        if (a == 0 || b == 0) {
            return 0;
        }
        return expTable[(logTable[a] + logTable[b]) % (expTable.length - 1)];
    }
}
