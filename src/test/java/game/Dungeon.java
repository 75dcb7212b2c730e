package game;

import java.lang.reflect.Field;
import java.util.ArrayList;

/** Reads and arranges the running game's dungeon for the play tests. */
final class Dungeon {

    static final byte[] tiles = GameTables.defaultTiles;
    static final byte[] flags = GameTables.defaultFlags;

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
        for (Equipment e = (Equipment) get("groundItems"); e != null; e = e.backup) {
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

    /** Lays a new item of the tier at x, y. */
    static Equipment drop(int tier, int x, int y) throws Exception {
        Equipment item = Phone.engine().takeItem();
        item.tier = tier;
        item.generate(1);
        item.tile = x;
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
