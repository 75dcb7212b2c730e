/*
 * Builds levels directly with GameTables.buildLevel on the engine of a game left at the menu, then
 * checks the tiles, flags, items and monsters the build leaves. reach is a breadth-first fill from
 * the player's tile over tiles whose value is at least a threshold. Comparing the fills at 4 and
 * at 3 shows what lies behind the door tile. only returns the single ground item of a kind, or
 * null, and fails if there are two. Each test builds its own level before reading it.
 */
package game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

/** The rules of GameTables' level build, on the running game's engine while it waits on the menu. */
public class LevelTest {

    /**
     * Set once in toMenu and shared by every test. buildLevel writes its level into this engine.
     */
    static GameEngine engine;

    @BeforeClass
    public static void toMenu() throws Exception {
        Phone.toMenu();
        engine = Phone.engine();
    }

    /** The tiles reachable from the player over tiles at or above the lowest passable one. */
    static boolean[] reach(int lowest) throws Exception {
        boolean[] seen = new boolean[32 * 32];
        int[] queue = new int[32 * 32];
        int head = 0;
        int tail = 0;
        queue[tail++] = engine.player.posX + engine.player.posY * 32;
        // A tile is marked seen as it is queued, so each index is queued at most once and 32*32
        // slots always suffice.
        seen[queue[0]] = true;
        while (head < tail) {
            int at = queue[head++];
            // Steps of ±1 and ±32 move one tile across or down the 32-wide map. There is no bounds
            // check, so the fill expects the edge tiles to be below the threshold.
            for (int step : new int[] {1, -1, 32, -32}) {
                int next = at + step;
                // Tiles are compared by value: with 4, only floor passes; with 3, the door tile
                // passes too.
                if (Dungeon.tiles[next] >= lowest && !seen[next]) {
                    seen[next] = true;
                    queue[tail++] = next;
                }
            }
        }
        return seen;
    }

    static Equipment only(int kind) throws Exception {
        Equipment found = null;
        for (Equipment item : Dungeon.items()) {
            if (item.kind == kind) {
                // A second item of the same kind fails here, which is how the test proves there is
                // exactly one stairs and one key.
                assertEquals(null, found);
                found = item;
            }
        }
        return found;
    }

    @Test
    public void everyFloorIsReachableAndTheStairsLieBehindTheOneLockedDoor() throws Exception {
        int fewest = 99;
        int most = 0;
        for (int depth = 1; depth < 50; depth++) {
            // Depths 10, 20, 30 and 40 are boss depths and are tested separately, which leaves 45
            // ordinary depths.
            if (depth % 10 == 0) {
                continue;
            }
            // progress is reset first, so reading 11 afterwards shows that this build set it.
            GameTables.progress = 0;
            GameTables.buildLevel(engine, depth, 0);
            assertEquals(11, GameTables.progress);
            boolean[] open = reach(4);
            boolean[] withDoor = reach(3);
            int doors = 0;
            for (int i = 0; i < 32 * 32; i++) {
                doors += Dungeon.tiles[i] == 3 ? 1 : 0;
                // Every tile of value 4 or more must be reachable once the door counts as
                // passable.
                assertTrue("floor " + i + " at depth " + depth, Dungeon.tiles[i] < 4 || withDoor[i]);
            }
            assertEquals(1, doors);
            Equipment stairs = only(5);
            int at = stairs.tileX + stairs.tileY * 32;
            assertTrue(withDoor[at]);
            // The stairs are reachable through the door but not without it, while the key must lie
            // on the open side.
            assertFalse("stairs past the door", open[at]);
            Equipment key = only(16);
            assertTrue("key outside", open[key.tileX + key.tileY * 32]);
            for (Equipment item : Dungeon.items()) {
                // Each ground item's tile carries flag 0x80, and each monster's tile carries 0x40.
                assertTrue((Dungeon.flags[item.tileX + item.tileY * 32] & 0x80) != 0);
            }
            int monsters = 0;
            for (Monster m : Dungeon.monsters()) {
                assertTrue((Dungeon.flags[m.posX + m.posY * 32] & 0x40) != 0);
                assertEquals(4, Dungeon.tiles[m.posX + m.posY * 32]);
                if (m != engine.player) {
                    monsters++;
                    assertTrue(m.portrait >= 1 && m.portrait <= 15);
                    // A monster type's row in statTable has 12 entries: entry 8 must be at or
                    // below the depth and entry 9 at or above it.
                    assertTrue(Monster.statTable[m.portrait * 12 + 8] <= depth);
                    assertTrue(Monster.statTable[m.portrait * 12 + 9] >= depth);
                }
            }
            fewest = Math.min(fewest, monsters);
            most = Math.max(most, monsters);
        }
        // The monster count must differ between at least two of the 45 depths.
        assertTrue(most > fewest);
    }

    @Test
    public void bossDepthsShutTheBossInItsAreaWithNoStairsUntilItDies() throws Exception {
        // At depths 10 to 50 the boss portrait is 15 + depth / 10, for example 16 at depth 10 and
        // 20 at depth 50.
        for (int depth = 10; depth <= 50; depth += 10) {
            GameTables.buildLevel(engine, depth, 0);
            int[] area = GameTables.bossArea;
            Monster boss = null;
            for (Monster m : Dungeon.monsters()) {
                // A boss is any monster of kind 90 or more; if there were several, the last one
                // listed would be kept.
                if (m.kind >= 90) {
                    boss = m;
                }
            }
            assertEquals(15 + depth / 10, boss.portrait);
            assertTrue(boss.posX >= area[0] && boss.posX + 1 <= area[2]);
            // The boss fills a 2-by-2 block from its position. The block must fit within columns
            // area[0] to area[2] and strictly between rows area[1] and area[3].
            assertTrue(boss.posY > area[1] && boss.posY + 1 < area[3]);
            int at = boss.posX + boss.posY * 32;
            for (int tile : new int[] {at, at + 1, at + 32, at + 33}) {
                assertTrue((Dungeon.flags[tile] & 0x40) != 0);
            }
            Monster player = engine.player;
            assertFalse(player.posX >= area[0] && player.posX <= area[2] && player.posY > area[1] && player.posY < area[3]);
            // A boss level has no stairs or key on the ground until the boss dies.
            assertEquals(null, only(5));
            assertEquals(null, only(16));
            // The door tile is floor at build time, so the fill from the player reaches the boss.
            // It reads 3 only after the player steps in.
            assertEquals(4, Dungeon.tiles[GameTables.doorX + GameTables.doorY * 32]);
            boolean[] open = reach(4);
            assertTrue("boss room open", open[at]);
            // On a boss level, randomX and randomY must give floor inside the boss area, checked
            // twenty times per depth.
            for (int i = 0; i < 20; i++) {
                int x = GameTables.randomX();
                int y = GameTables.randomY();
                assertTrue(x >= area[0] && x <= area[2] && y > area[1] && y < area[3]);
                assertEquals(4, Dungeon.tiles[x + y * 32]);
            }
        }
    }

    @Test
    public void aLevelThatHurtLeavesMorePills() throws Exception {
        GameTables.buildLevel(engine, 5, 0);
        int unhurt = pills();
        // Both builds are at depth 5: 0 as the third argument leaves one pill, and 200 leaves
        // five.
        GameTables.buildLevel(engine, 5, 200);
        assertEquals(1, unhurt);
        assertEquals(5, pills());
    }

    static int pills() throws Exception {
        int pills = 0;
        for (Equipment item : Dungeon.items()) {
            pills += item.kind == 14 ? 1 : 0;
        }
        return pills;
    }

    @Test
    public void dropsAreArmourWeaponsPillsOrElixirs() {
        boolean[] seen = new boolean[6];
        // 2000 draws from dropTypes must hit each of the six indices at least once.
        for (int i = 0; i < 2000; i++) {
            seen[GameTables.pick(GameEngine.dropTypes)] = true;
        }
        for (boolean kind : seen) {
            assertTrue(kind);
        }
    }
}
