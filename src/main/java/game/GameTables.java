package game;

import java.util.Random;

/**
 * The map the engine plays on, random numbers, and what happens on entering a depth.
 */
public class GameTables {

    /** 32x32, indexed x + y * 32; filled in place by each level build, never replaced. */
    public static final byte[] defaultTiles = new byte[32 * 32];
    public static final byte[] defaultFlags = new byte[32 * 32];
    /** 0..11: how far the level build has come, drawn as the bar of state 2. */
    public static int progress;
    /** The boss room: x0 <= x <= x1 and y0 < y < y1 inside; its entrance is doorX, doorY. */
    public static final int[] bossArea = new int[4];
    public static int doorX;
    public static int doorY;

    private static final Random generator = new Random();

    /** 0..n-1. */
    public static int random(int n) {
        return (generator.nextInt() >>> 1) % n;
    }

    public static boolean chance(int percent) {
        return random(100) < percent;
    }

    /** lo..hi-1. */
    public static int randomRange(int lo, int hi) {
        return lo + random(hi - lo);
    }

    /** 31 random bits, never negative. */
    public static int randomBits() {
        return generator.nextInt() >>> 1;
    }

    /** The index of the first threshold above a roll below the last threshold. */
    public static int pick(int[] thresholds) {
        int roll = random(thresholds[thresholds.length - 1]);
        int index = 0;
        while (thresholds[index] <= roll) {
            index++;
        }
        return index;
    }

    /** A floor column inside the boss area. */
    public static int randomX() {
        return randomRange(bossArea[0], bossArea[2] + 1);
    }

    /** A floor row inside the boss area. */
    public static int randomY() {
        return randomRange(bossArea[1] + 1, bossArea[3]);
    }

    /**
     * Called on entering each level: saves the character to its slot and the record store, then
     * builds the level for the depth.
     */
    public static void recordDepth(GameEngine engine, int depth, int hurtPercent) {
        engine.saveSlot();
        GameEngine.saveRecord(engine);
    }
}
