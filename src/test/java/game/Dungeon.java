package game;

import java.lang.reflect.Field;
import java.util.ArrayList;

/** Reads and arranges the running game's dungeon for the play tests. */
final class Dungeon {

    static final int UP = -1;
    static final int DOWN = -2;
    static final int LEFT = -3;
    static final int RIGHT = -4;
    static final int FIRE = 53;
    static final byte[] tiles = GameTables.tiles;
    static final byte[] flags = GameTables.flags;

    static Object get(String name) throws Exception {
        Field field = GameEngine.class.getDeclaredField(name);
        field.setAccessible(true);
        return field.get(Phone.engine());
    }

    static void set(String name, Object value) throws Exception {
        Field field = GameEngine.class.getDeclaredField(name);
        field.setAccessible(true);
        field.set(Phone.engine(), value);
    }

    static int number(String name) throws Exception {
        return ((Number) get(name)).intValue();
    }

    static Monster player() throws Exception {
        return Phone.engine().player;
    }

    /** The monsters on the active list, the player last. */
    static java.util.List<Monster> monsters() throws Exception {
        java.util.List<Monster> list = new ArrayList<Monster>();
        for (Monster m = (Monster) get("activeMonsters"); m != null; m = m.nextMonster) {
            list.add(m);
        }
        return list;
    }

    /** The items on the ground list. */
    static java.util.List<Equipment> items() throws Exception {
        java.util.List<Equipment> list = new ArrayList<Equipment>();
        for (Equipment e = (Equipment) get("groundItems"); e != null; e = e.nextItem) {
            list.add(e);
        }
        return list;
    }

    /** From the menu: Select, then the first slot, emptied first, and on into play. */
    static void newGame() throws Exception {
        Phone.choose("选择");
        Phone.list().setSelectedIndex(0, true);
        Phone.command(GameEngine.deleteCommand);
        Phone.choose(Phone.labels(Phone.list())[0]);
        waitForPlay();
    }

    /** In play: opens the slot list from the pause menu and reads the first slot's label. */
    static String slotLabel() throws Exception {
        Phone.key(-6);
        Phone.choose("选择");
        return Phone.labels(Phone.list())[0];
    }

    /** In play: continues the first slot as if saved at this boss depth, and returns the boss. */
    static Monster continueAt(int depth) throws Exception {
        GameEngine.saveData[7] = (byte) depth;
        slotLabel();
        Phone.choose("1. 等级 1 暗牢 " + depth);
        waitForPlay();
        java.util.List<Monster> monsters = monsters();
        return monsters.get(monsters.size() - 2);
    }

    /**
     * Puts the boss in the corner of its room away from the door and the player on the door,
     * then steps in; the boss is put back there and the player beside it.
     */
    static void enterBossRoom(Monster boss) throws Exception {
        int[] area = GameTables.bossArea;
        int doorX = GameTables.doorX;
        int doorY = GameTables.doorY;
        boolean far = doorX < area[0] || doorY <= area[1];
        int x = far ? area[2] - 1 : area[0];
        int y = far ? area[3] - 2 : area[1] + 1;
        moveBoss(boss, x, y);
        put(player(), doorX, doorY);
        play(doorX < area[0] ? RIGHT : doorX > area[2] ? LEFT : doorY <= area[1] ? DOWN : UP);
        moveBoss(boss, x, y);
        put(player(), far ? x - 1 : x + 2, far ? y + 1 : y);
        player().hp = 100;
        player().maxHp = 100;
    }

    static void moveBoss(Monster boss, int x, int y) {
        int at = boss.posX + boss.posY * 32;
        for (int tile : new int[] {at, at + 1, at + 32, at + 33}) {
            flags[tile] &= ~0x40;
        }
        boss.posX = x;
        boss.posY = y;
        at = x + y * 32;
        for (int tile : new int[] {at, at + 1, at + 32, at + 33}) {
            flags[tile] |= 0x40;
        }
    }

    /** Beside the boss: strikes it until it dies, then walks onto the stairs it leaves. */
    static void killBossAndTakeTheStairs(Monster boss) throws Exception {
        boss.hp = 1;
        boss.dexterity = 0;
        player().dexterity = 50;
        int toward = player().posX < boss.posX ? RIGHT : LEFT;
        for (int turn = 0; turn < 60 && boss.hp > 0; turn++) {
            play(toward);
        }
        Equipment stairs = null;
        for (Equipment item : items()) {
            stairs = item.kind == 5 ? item : stairs;
        }
        int[] area = GameTables.bossArea;
        if (!(stairs.tileX >= area[0] && stairs.tileX <= area[2] && stairs.tileY > area[1] && stairs.tileY < area[3])) {
            throw new AssertionError("stairs outside the boss area");
        }
        boolean fromLeft = stairs.tileX > area[0];
        put(player(), stairs.tileX + (fromLeft ? -1 : 1), stairs.tileY);
        Phone.key(fromLeft ? RIGHT : LEFT);
    }

    /** Waits for the wipe or screen that leaves this level, then for play on the next. */
    static void descend() throws Exception {
        Phone.waitUntil(() -> number("state") != 0);
        waitForPlay();
    }

    static void waitForPlay() throws Exception {
        Phone.waitUntil(() -> number("state") == 0 && Phone.current() instanceof GameCanvas);
    }

    /**
     * Walls everything but an open floor from (4, 4) to (20, 20), with the player at (10, 10)
     * facing right; every other monster is shut in a cell of its own along row 28 and every item
     * taken off the map.
     */
    static Monster arena() throws Exception {
        for (int i = 0; i < 32 * 32; i++) {
            int x = i % 32;
            int y = i / 32;
            tiles[i] = (byte) (x >= 4 && x <= 20 && y >= 4 && y <= 20 ? 4 : 1);
            flags[i] = 0;
        }
        int cell = 1;
        for (Monster m : monsters()) {
            if (m != player()) {
                put(m, cell, 28);
                tiles[cell + 28 * 32] = 4;
                cell += 2;
            }
        }
        put(player(), 10, 10);
        player().facing = 0;
        set("itemUnderfoot", null);
        return player();
    }

    /** Moves a monster to x, y, keeping the 0x40 flags in step. */
    static void put(Monster m, int x, int y) {
        if (m.posX >= 0) {
            flags[m.posX + m.posY * 32] &= ~0x40;
        }
        m.posX = x;
        m.posY = y;
        flags[x + y * 32] |= 0x40;
    }

    /** Lays a new item of the kind at x, y. */
    static Equipment drop(int kind, int x, int y) throws Exception {
        Equipment item = Phone.engine().takeItem();
        item.kind = kind;
        item.generate(1);
        item.tileX = x;
        item.tileY = y;
        flags[x + y * 32] |= 0x80;
        return item;
    }

    /** Presses a key in play and waits until the move is taken and it is the player's again. */
    static void play(int key) throws Exception {
        Phone.key(key);
        Phone.waitUntil(() -> {
            synchronized (Phone.engine()) {
                int state = number("state");
                return number("pendingKey") == -1 && (state == 0 || state == 10);
            }
        });
    }
}
