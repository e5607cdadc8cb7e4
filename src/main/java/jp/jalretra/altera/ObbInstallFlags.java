/*
 * Keeps install progress as bits in a static int. setFlag(n) sets bit n, and checkFlags reports
 * only bit 0, e.g. true after setFlag(0).
 */
package jp.jalretra.altera;

public class ObbInstallFlags {

    public static final int obbfilecount = 1;
    public static final int assetpackfilecount = 4;

    private static int flags = 0;

    public static void initFlags() {
        flags = 0;
    }

    public static void setFlag(int code) {
        flags = flags | (1 << code);
    }

    public static boolean checkFlags() {
        return (flags & 0x01) == 0x01;
    }
}
