package game;

import java.util.Random;

/**
 * The map the engine plays on, random numbers, and what happens on entering a depth.
 */
public class GameTables {

    /** 32x32, indexed x + y * 32; filled in place by each level build, never replaced. */
    public static final byte[] tiles = new byte[32 * 32];
    public static final byte[] flags = new byte[32 * 32];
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
     * builds the level for the depth in place, raising progress to 11 with a repaint each step.
     * A 3x3 grid of rooms is joined by a random spanning tree of corridors, so every floor tile is
     * reachable. One room with a single corridor is special: on a normal depth it holds the stairs
     * behind a locked door, on every tenth depth it is the boss room, whose entrance stays open
     * until the engine locks it behind the player. hurtPercent, the damage taken on the last
     * level in percent of maxHp, adds a pill for every 40.
     */
    public static void buildLevel(GameEngine engine, int depth, int hurtPercent) {
        engine.saveSlot();
        GameEngine.saveRecord(engine);
        progress(engine);
        for (int i = 0; i < 32 * 32; i++) {
            tiles[i] = 1;
            flags[i] = 0;
        }
        // Room interiors: cell c spans 1 + 10c .. 10 + 10c, a room keeps within 2 + 10c .. 8 + 10c,
        // so a free column or row stays between the walls of two neighbours.
        int[] rooms = new int[9 * 4];
        for (int room = 0; room < 9; room++) {
            int width = randomRange(3, 8);
            int height = randomRange(3, 8);
            int x0 = 2 + room % 3 * 10 + random(8 - width);
            int y0 = 2 + room / 3 * 10 + random(8 - height);
            rooms[room * 4] = x0;
            rooms[room * 4 + 1] = y0;
            rooms[room * 4 + 2] = x0 + width - 1;
            rooms[room * 4 + 3] = y0 + height - 1;
            fill(x0, y0, x0 + width - 1, y0 + height - 1, 4);
        }
        progress(engine);
        int[] links = new int[9];
        boolean[] joined = new boolean[9];
        int[] stack = new int[9];
        int top = 0;
        joined[0] = true;
        while (top >= 0) {
            int room = stack[top];
            int[] next = new int[4];
            int count = 0;
            for (int side = 0; side < 4; side++) {
                int other = neighbour(room, side);
                if (other >= 0 && !joined[other]) {
                    next[count++] = other;
                }
            }
            if (count == 0) {
                top--;
                continue;
            }
            int other = next[random(count)];
            joined[other] = true;
            links[room]++;
            links[other]++;
            corridor(rooms, room, other);
            stack[++top] = other;
        }
        progress(engine);
        // The special room has a single corridor; a tree of nine rooms has two such at least.
        int special = 8;
        while (links[special] != 1) {
            special--;
        }
        int x0 = rooms[special * 4];
        int y0 = rooms[special * 4 + 1];
        int x1 = rooms[special * 4 + 2];
        int y1 = rooms[special * 4 + 3];
        findDoor(x0, y0, x1, y1);
        boolean bossDepth = depth % 10 == 0;
        progress(engine);
        engine.linkMonsterPool();
        engine.linkItemPool();
        if (bossDepth) {
            bossArea[0] = x0;
            bossArea[1] = y0 - 1;
            bossArea[2] = x1;
            bossArea[3] = y1 + 1;
            Monster boss = engine.takeMonster();
            boss.portrait = (byte) (15 + depth / 10);
            boss.setLevel(depth);
            boss.facing = 2;
            boss.posX = randomRange(x0, x1);
            boss.posY = randomRange(y0, y1);
            int at = boss.posX + boss.posY * 32;
            flags[at] |= 0x40;
            flags[at + 1] |= 0x40;
            flags[at + 32] |= 0x40;
            flags[at + 33] |= 0x40;
        } else {
            tiles[doorX + doorY * 32] = 3;
        }
        progress(engine);
        place(engine, engine.player, x0, y0, x1, y1);
        progress(engine);
        int monsters = 6 + depth / 3;
        for (int i = 0; i < monsters; i++) {
            int type;
            do {
                type = randomRange(1, 16);
            } while (depth < Monster.statTable[type * 12 + 8] || depth > Monster.statTable[type * 12 + 9]);
            Monster monster = engine.takeMonster();
            monster.portrait = (byte) type;
            monster.setLevel(depth);
            monster.facing = (byte) random(4);
            place(engine, monster, x0, y0, x1, y1);
            if (i == monsters / 2) {
                progress(engine);
            }
        }
        progress(engine);
        int pills = 1 + Math.min(hurtPercent / 40, 4);
        for (int i = 0; i < pills; i++) {
            item(engine, 14, depth, x0, y0, x1, y1);
        }
        item(engine, 15, depth, x0, y0, x1, y1);
        progress(engine);
        int equipment = randomRange(2, 4);
        for (int i = 0; i < equipment; i++) {
            item(engine, randomRange(10, 14), depth, x0, y0, x1, y1);
        }
        progress(engine);
        if (!bossDepth) {
            item(engine, 16, depth, x0, y0, x1, y1);
            Equipment stairs = engine.takeItem();
            stairs.kind = 5;
            stairs.tileX = randomRange(x0, x1 + 1);
            stairs.tileY = randomRange(y0, y1 + 1);
            flags[stairs.tileX + stairs.tileY * 32] |= 0x80;
        }
        progress(engine);
    }

    private static void progress(GameEngine engine) {
        progress++;
        engine.requestRepaint();
    }

    private static void fill(int x0, int y0, int x1, int y1, int tile) {
        for (int y = Math.min(y0, y1); y <= Math.max(y0, y1); y++) {
            for (int x = Math.min(x0, x1); x <= Math.max(x0, x1); x++) {
                tiles[x + y * 32] = (byte) tile;
            }
        }
    }

    /** The room beside this one in the 3x3 grid on that side (right, down, left, up), or -1. */
    private static int neighbour(int room, int side) {
        int column = room % 3 + (side == 0 ? 1 : side == 2 ? -1 : 0);
        int row = room / 3 + (side == 1 ? 1 : side == 3 ? -1 : 0);
        return column < 0 || column > 2 || row < 0 || row > 2 ? -1 : column + row * 3;
    }

    /**
     * Joins two neighbouring rooms: straight out of each room's wall to a free column (or row)
     * between them, and along it. The corridor opens each room's wall in one tile.
     */
    private static void corridor(int[] rooms, int room, int other) {
        int a = Math.min(room, other) * 4;
        int b = Math.max(room, other) * 4;
        if (other - room == 1 || room - other == 1) {
            int ya = randomRange(rooms[a + 1], rooms[a + 3] + 1);
            int yb = randomRange(rooms[b + 1], rooms[b + 3] + 1);
            int middle = randomRange(rooms[a + 2] + 2, rooms[b] - 1);
            fill(rooms[a + 2] + 1, ya, middle, ya, 4);
            fill(middle, ya, middle, yb, 4);
            fill(middle, yb, rooms[b] - 1, yb, 4);
        } else {
            int xa = randomRange(rooms[a], rooms[a + 2] + 1);
            int xb = randomRange(rooms[b], rooms[b + 2] + 1);
            int middle = randomRange(rooms[a + 3] + 2, rooms[b + 1] - 1);
            fill(xa, rooms[a + 3] + 1, xa, middle, 4);
            fill(xa, middle, xb, middle, 4);
            fill(xb, middle, xb, rooms[b + 1] - 1, 4);
        }
    }

    /** Finds the one floor tile in the walls around a room: its entrance. */
    private static void findDoor(int x0, int y0, int x1, int y1) {
        for (int y = y0 - 1; y <= y1 + 1; y++) {
            for (int x = x0 - 1; x <= x1 + 1; x++) {
                if (tiles[x + y * 32] == 4 && inside(x, y, x0, y0, x1, y1)
                        && (x < x0 || x > x1 || y < y0 || y > y1)) {
                    doorX = x;
                    doorY = y;
                }
            }
        }
    }

    /** Whether x, y lies in the room or its walls. */
    private static boolean inside(int x, int y, int x0, int y0, int x1, int y1) {
        return x >= x0 - 1 && x <= x1 + 1 && y >= y0 - 1 && y <= y1 + 1;
    }

    /** Puts the monster or player on a floor tile outside the special room. */
    private static void place(GameEngine engine, Monster monster, int x0, int y0, int x1, int y1) {
        do {
            engine.placeMonster(monster);
        } while (inside(monster.posX, monster.posY, x0, y0, x1, y1));
        flags[monster.posX + monster.posY * 32] |= 0x40;
    }

    /** One item of the kind on a floor tile outside the special room. */
    private static void item(GameEngine engine, int kind, int depth, int x0, int y0, int x1, int y1) {
        Equipment item = engine.takeItem();
        item.kind = kind;
        item.generate(depth);
        do {
            engine.placeItem(item);
        } while (inside(item.tileX, item.tileY, x0, y0, x1, y1));
        flags[item.tileX + item.tileY * 32] |= 0x80;
    }
}
