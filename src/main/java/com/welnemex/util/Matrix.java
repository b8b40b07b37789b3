/*
 * Static routines over double arrays: element-wise, matrix-vector and matrix-matrix products, a
 * sum, a transpose, an in-place inverse and a float copy. Every routine except invert allocates
 * its result and leaves its arguments unchanged; invert writes the inverse back into the array it
 * is given. No routine checks shapes. Sizes are taken from the first argument's lengths, and from
 * b[0] or m[0] where a row width is needed, so mismatched shapes either throw
 * ArrayIndexOutOfBoundsException or leave trailing elements unused.
 */
package com.welnemex.util;

/**
 * Small dense matrix and vector helpers for the colour calculations.
 */
public final class Matrix {

    private Matrix() {
    }

    /**
     * Element-wise product of two vectors of the same length.
     */
    public static double[] multiply(double[] a, double[] b) {
        // The length follows a, so b must be at least as long, and any extra elements of b are
        // ignored. For example, {1,2} and {3,4} give {3,8}.
        double[] result = new double[a.length];
        for (int i = 0; i < a.length; i++) {
            result[i] = a[i] * b[i];
        }
        return result;
    }

    /**
     * Matrix times column vector.
     */
    public static double[] multiply(double[][] m, double[] v) {
        // Row i of the result is the dot product of row i of m with v, so each row of m needs at
        // least v.length entries. For example, {{1,2},{3,4}} times {5,6} gives {17,39}.
        double[] result = new double[m.length];
        for (int i = 0; i < m.length; i++) {
            double sum = 0;
            for (int j = 0; j < v.length; j++) {
                sum += m[i][j] * v[j];
            }
            result[i] = sum;
        }
        return result;
    }

    /**
     * Matrix product a * b.
     */
    public static double[][] multiply(double[][] a, double[][] b) {
        // Here a is rows by inner and b is inner by cols, with cols read from b's first row. An
        // empty b therefore throws on b[0].
        int rows = a.length;
        int inner = b.length;
        int cols = b[0].length;
        double[][] result = new double[rows][cols];
        for (int i = 0; i < rows; i++) {
            // The i-k-j order walks b and result along their rows. It relies on a new double array
            // starting at zero, because each cell is accumulated with +=.
            for (int k = 0; k < inner; k++) {
                double aik = a[i][k];
                for (int j = 0; j < cols; j++) {
                    result[i][j] += aik * b[k][j];
                }
            }
        }
        return result;
    }

    /**
     * An empty array gives 0.
     */
    public static double sum(double[] values) {
        double sum = 0;
        for (double value : values) {
            sum += value;
        }
        return sum;
    }

    public static double[][] transpose(double[][] m) {
        // The result's shape comes from the first row, so every row must have m[0].length entries,
        // and an empty m throws.
        double[][] result = new double[m[0].length][m.length];
        for (int i = 0; i < m.length; i++) {
            for (int j = 0; j < m[i].length; j++) {
                result[j][i] = m[i][j];
            }
        }
        return result;
    }

    /**
     * Replaces the square matrix m by its inverse (Gauss-Jordan elimination with partial pivoting).
     *
     * @throws ArithmeticException if m is singular
     */
    public static void invert(double[][] m) {
        // Builds the n by 2n augmented matrix [m | I] and reduces its left half to the identity by
        // row operations; the right half then holds the inverse.
        int n = m.length;
        double[][] a = new double[n][2 * n];
        for (int i = 0; i < n; i++) {
            System.arraycopy(m[i], 0, a[i], 0, n);
            a[i][n + i] = 1;
        }
        for (int col = 0; col < n; col++) {
            // Partial pivoting picks the row at or below col with the largest absolute entry in
            // this column, so the divisor is as large as possible.
            int pivot = col;
            for (int row = col + 1; row < n; row++) {
                if (Math.abs(a[row][col]) > Math.abs(a[pivot][col])) {
                    pivot = row;
                }
            }
            // Only an exact zero counts as singular, so a nearly singular matrix passes and yields
            // very large values.
            if (a[pivot][col] == 0) {
                throw new ArithmeticException("singular matrix");
            }
            // The rows are swapped by reference, which costs no copying.
            double[] swap = a[col];
            a[col] = a[pivot];
            a[pivot] = swap;
            double p = a[col][col];
            // Dividing by the pivot makes a[col][col] exactly 1, so subtracting factor times this
            // row clears the column in every other row, above and below. For example, {{2}}
            // becomes {2,1}, then {1,0.5}, giving {{0.5}}.
            for (int j = 0; j < 2 * n; j++) {
                a[col][j] /= p;
            }
            for (int row = 0; row < n; row++) {
                if (row != col && a[row][col] != 0) {
                    double factor = a[row][col];
                    for (int j = 0; j < 2 * n; j++) {
                        a[row][j] -= factor * a[col][j];
                    }
                }
            }
        }
        // Only the right half is copied back into the caller's rows, so m is left untouched when
        // the singular exception is thrown.
        for (int i = 0; i < n; i++) {
            System.arraycopy(a[i], n, m[i], 0, n);
        }
    }

    /**
     * Copies the values into a new float array.
     */
    public static float[] copyF(double[] values) {
        // Each narrowing cast rounds to the nearest float, and values beyond float range become
        // infinities.
        float[] result = new float[values.length];
        for (int i = 0; i < values.length; i++) {
            result[i] = (float) values[i];
        }
        return result;
    }
}
