/**
 * Builds two 360-entry lookup tables in 16.16 fixed point once, at class load. The recurrence
 * fills the first quarter starting from 65536 at index 0, and symmetry fills the rest. cosine[i]
 * copies sine[(i + 270) % 360].
 */
public final class SineTable {
    public static int[] sine;
    public static int[] cosine;

    static {
        // Fixed-point (2^30) recurrence: sin(n+1) = 2*cos(1 deg)*sin(n) - sin(n-1)
        long current = (1 << 30), previous = 1073578287L;
        sine = new int[360];
        cosine = new int[360];
        sine[0] = (int)(current >> 14);
        sine[1] = (int)(previous >> 14);
        for (int step = 2; step < 90; step++) {
            long sin = (previous * 2147156574L >> 30) - current;
            sine[step] = (int)(sin >> 14);
            current = previous;
            previous = sin;
        }
        sine[90] = 0;
        for (int i = 89; i > 0; i--)
            sine[90 + i] =- sine[90 - i];
        sine[180] =- (1 << 16);
        for (int i = 179; i > 0; i--)
            sine[180 + i] = sine[180 - i];

        for (int i = 359; i >= 0; i--)
            cosine[i] = sine[(i + 270) % 360];
    }
}
