/*
 * Plays a new game through the phone's keys and commands. It checks walking, sight, chasing,
 * fighting, levelling, items, the status screen, doors and stairs, the boss room and the pause
 * menu. The @Before step runs Dungeon.newGame from the menu, so each test opens in play at depth 1
 * with the first slot freshly saved. Most tests first call Dungeon.arena to get a walled floor
 * with the player at (10, 10), then lay tiles, monsters and items by hand. They move with
 * Dungeon.play, which returns only after the move is done and it is the player's turn again.
 */
package game;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.List;

import org.junit.Before;
import org.junit.Test;

/** Jobs 6-14 and 16: a new game played from the menu with the phone's keys. */
public class PlayTest {

    /**
     * Key codes shared with Dungeon: negative codes for directions and 53 for fire.
     */
    static final int UP = Dungeon.UP;
    static final int DOWN = Dungeon.DOWN;
    static final int LEFT = Dungeon.LEFT;
    static final int RIGHT = Dungeon.RIGHT;
    static final int FIRE = Dungeon.FIRE;

    @Before
    public void newGame() throws Exception {
        Phone.toMenu();
        Dungeon.newGame();
    }

    @Test
    public void newGameStartsAtDepthOneWithAFreshCharacterAndSavesTheSlot() throws Exception {
        // The new-game colour must have shown, and the slot label must read level 1 at depth 1.
        assertTrue("new-game screen", Phone.seen(0x225533));
        assertEquals(11, GameTables.progress);
        assertEquals(1, Dungeon.number("depth"));
        assertEquals(1, Dungeon.number("level"));
        Monster player = Dungeon.player();
        assertEquals(24, player.maxHp);
        assertEquals(24, player.hp);
        assertEquals(1, Dungeon.number("healingPills"));
        assertEquals(1, Dungeon.number("elixirCount"));
        assertEquals("1. 等级 1 暗牢 1", Dungeon.slotLabel());
    }

    @Test
    public void aSavedSlotContinuesAtItsDepth() throws Exception {
        Dungeon.player().maxHp = 130;
        Dungeon.player().hp = 100;
        // The slot is saved with the changed HP, then saveData[7] is set to 7 so that continuing
        // loads depth 7 with maxHp 130 and hp 100 kept.
        Phone.engine().saveSlot();
        GameEngine.saveData[7] = 7;
        assertEquals("1. 等级 1 暗牢 7", Dungeon.slotLabel());
        Phone.choose("1. 等级 1 暗牢 7");
        Dungeon.waitForPlay();
        assertTrue("entry screen", Phone.seen(0x443333));
        assertEquals(7, Dungeon.number("depth"));
        assertEquals(130, Dungeon.player().maxHp);
        assertEquals(100, Dungeon.player().hp);
    }

    @Test
    public void deleteEmptiesTheSlot() throws Exception {
        Dungeon.slotLabel();
        // Delete acts on the slot list that slotLabel left on screen. The label becomes 1. 空 and
        // the slot's first byte becomes 0.
        Phone.command(GameEngine.deleteCommand);
        assertEquals("1. 空", Phone.labels(Phone.list())[0]);
        assertEquals(0, GameEngine.saveData[0]);
    }

    @Test
    public void thePlayerWalksTurnsSeesAndIsChased() throws Exception {
        Monster player = Dungeon.arena();
        // seenCells counts tiles with flag bit 8, so stepping must raise the count.
        int seen = seenCells();
        Dungeon.play(RIGHT);
        assertEquals(11, player.posX);
        WorldMap map = (WorldMap) Dungeon.get("map");
        // Stepping from x 10 to 11 puts the view's left edge at 11 - 5 = 6.
        assertEquals(11 - 5, map.viewX);
        assertTrue("cells come into sight", seenCells() > seen);
        // With walls at (11, 10) and (10, 11) beside the viewer at (10, 10), neither (14, 11) nor
        // (11, 14) is in sight.
        Dungeon.tiles[11 + 10 * 32] = 1;
        Dungeon.tiles[10 + 11 * 32] = 1;
        assertFalse("a wall beside the viewer hides four across, one down", map.canSee(14, 11, 10, 10));
        assertFalse("and one across, four down", map.canSee(11, 14, 10, 10));
        // x 20 is the arena's last floor column, so a step right leaves the player there.
        Dungeon.put(player, 20, 10);
        Dungeon.play(RIGHT);
        assertEquals(20, player.posX);
        // Up turns the player to facing 3 and moves it to row 9.
        Dungeon.play(UP);
        assertEquals(3, player.facing);
        assertEquals(9, player.posY);
        // Any monster works. arena shut each one in a cell on row 28, and put moves this one out.
        Monster monster = Dungeon.monsters().get(0);
        Dungeon.put(monster, 17, 8);
        // Walls on its other three sides: a random wander can't move it off row 8 or leftward.
        Dungeon.tiles[16 + 8 * 32] = 1;
        Dungeon.tiles[17 + 7 * 32] = 1;
        Dungeon.tiles[17 + 9 * 32] = 1;
        // Alternating down and up keeps the player at (20, 9) and (20, 10). The loop ends once the
        // monster leaves column 17, and its only open side is (18, 8).
        for (int turn = 0; turn < 20 && monster.posX == 17; turn++) {
            Dungeon.play(turn % 2 == 0 ? DOWN : UP);
        }
        assertEquals("the monster chases", 18, monster.posX);
    }

    static int seenCells() {
        int count = 0;
        // Bit 8 of a tile's flags marks it as seen.
        for (byte flag : Dungeon.flags) {
            count += (flag & 8) != 0 ? 1 : 0;
        }
        return count;
    }

    @Test
    public void fightsHurtBothSidesAndAKillGivesExpAndALevel() throws Exception {
        Monster player = Dungeon.arena();
        // Both sides have 100 HP, so each has up to 60 turns to land a hit before either could
        // die.
        player.maxHp = 100;
        player.hp = 100;
        Monster monster = Dungeon.monsters().get(0);
        Dungeon.put(monster, 11, 10);
        monster.hp = 100;
        for (int turn = 0; turn < 60 && (monster.hp == 100 || player.hp == 100); turn++) {
            Dungeon.play(RIGHT);
        }
        assertTrue("the player hits", monster.hp < 100);
        assertTrue("the monster hits back", player.hp < 100);
        monster.hp = 1;
        // The player is one exp short of expForLevel(1). The kill lifts level 1 to 2, and max HP
        // rises from 100 to 103 with HP refilled to match.
        player.exp = Phone.engine().expForLevel(1) - 1;
        int exp = player.exp + monster.exp;
        for (int turn = 0; turn < 60 && monster.hp > 0; turn++) {
            Dungeon.play(RIGHT);
        }
        assertFalse(Dungeon.monsters().contains(monster));
        assertEquals(exp, player.exp);
        assertEquals(2, Dungeon.number("level"));
        assertEquals(103, player.maxHp);
        assertEquals(103, player.hp);
    }

    @Test
    public void itemsAreTakenWornAndUsed() throws Exception {
        Monster player = Dungeon.arena();
        // Kinds 14, 15 and 16 on the next three tiles are taken by walking over them, adding one
        // pill, one elixir and the key.
        Dungeon.drop(14, 11, 10);
        Dungeon.drop(15, 12, 10);
        Dungeon.drop(16, 13, 10);
        Dungeon.play(RIGHT);
        Dungeon.play(RIGHT);
        Dungeon.play(RIGHT);
        assertEquals(2, Dungeon.number("healingPills"));
        assertEquals(2, Dungeon.number("elixirCount"));
        assertEquals(true, Dungeon.get("hasKey"));
        // Kind 11 stays underfoot rather than being taken. FIRE wears it, setting weaponTier to 1
        // and the player's kind to 1.
        Equipment mace = Dungeon.drop(11, 14, 10);
        Dungeon.play(RIGHT);
        assertSame(mace, Dungeon.get("itemUnderfoot"));
        Dungeon.play(FIRE);
        assertEquals(1, Dungeon.number("weaponTier"));
        assertEquals(1, player.kind);
        Dungeon.drop(12, 15, 10);
        Dungeon.play(RIGHT);
        Dungeon.play(FIRE);
        assertEquals(2, Dungeon.number("weaponTier"));
        // Wearing kind 12 at (15, 10) leaves the mace on that same tile.
        boolean maceDropped = false;
        for (Equipment item : Dungeon.items()) {
            maceDropped |= item.kind == 11 && item.tileX == 15 && item.tileY == 10;
        }
        assertTrue(maceDropped);
        Dungeon.drop(10, 16, 10);
        Dungeon.play(RIGHT);
        Dungeon.play(FIRE);
        assertTrue(Dungeon.number("armorTier") > 0);
        player.hp = 5;
        // Key 55 uses a pill, raising HP from 5 and leaving one pill. Key 57 uses the elixir and
        // fills HP to the maximum.
        Dungeon.play(55);
        assertTrue(player.hp > 5);
        assertEquals(1, Dungeon.number("healingPills"));
        Dungeon.play(57);
        assertEquals(player.maxHp, player.hp);
        assertEquals(1, Dungeon.number("elixirCount"));
        // With nine pills, walking onto another pill leaves the count at nine.
        Dungeon.set("healingPills", (byte) 9);
        Dungeon.drop(14, 17, 10);
        Dungeon.play(RIGHT);
        assertEquals("pills stop at nine", 9, Dungeon.number("healingPills"));
    }

    @Test
    public void statusScreenOpensOnFireAndStarThriceAddsAnElixir() throws Exception {
        Dungeon.arena();
        // arena cleared itemUnderfoot, so FIRE opens the status screen, state 10, which
        // Dungeon.play also waits for.
        Dungeon.play(FIRE);
        assertEquals(10, Dungeon.number("state"));
        for (int i = 0; i < 3; i++) {
            // Three presses of key 42 on the status screen raise the elixirs from 1 to 2.
            Dungeon.play(42);
        }
        assertEquals(2, Dungeon.number("elixirCount"));
        Dungeon.play(FIRE);
        assertEquals(0, Dungeon.number("state"));
    }

    @Test
    public void theKeyOpensTheDoorAndTheStairsLeadOneDeeper() throws Exception {
        Dungeon.arena();
        // A wall down column 15 with the door at (15, 10) puts the key at (11, 10) before it and
        // the stairs at (17, 10) behind it.
        for (int y = 4; y <= 20; y++) {
            Dungeon.tiles[15 + y * 32] = 1;
        }
        Dungeon.tiles[15 + 10 * 32] = 3;
        Dungeon.drop(16, 11, 10);
        Dungeon.drop(5, 17, 10);
        for (int step = 0; step < 5; step++) {
            Dungeon.play(RIGHT);
        }
        // After five steps right, the door tile has become floor and the key is used up.
        assertEquals(4, Dungeon.tiles[15 + 10 * 32]);
        assertEquals(false, Dungeon.get("hasKey"));
        Dungeon.play(RIGHT);
        // The step onto the stairs uses Phone.key, because Dungeon.play waits for state 0 or 10
        // and the descent leaves both.
        Phone.key(RIGHT);
        Phone.waitUntil(() -> Dungeon.player().posX == 17);
        Phone.key(LEFT); // a quick key after the stairs must not undo the descent
        // descend waits for the state to leave 0 and then return to play, which shows that the
        // LEFT key did not cancel the descent.
        Dungeon.descend();
        assertEquals(2, Dungeon.number("depth"));
        assertEquals(2, GameEngine.saveData[7]);
        assertEquals("1. 等级 1 暗牢 2", Dungeon.slotLabel());
    }

    @Test
    public void theBossRoomLocksAndItsStairsLeadPastTheBossScreen() throws Exception {
        // Depth 10 holds the first boss, portrait 16. After it dies, the stairs lead to state 14
        // and, after FIRE, to depth 11.
        Monster boss = Dungeon.continueAt(10);
        assertEquals(16, boss.portrait);
        Dungeon.enterBossRoom(boss);
        // Once enterBossRoom has stepped the player in, the door tile reads 3.
        assertEquals("the door locks behind", 3, Dungeon.tiles[GameTables.doorX + GameTables.doorY * 32]);
        Dungeon.killBossAndTakeTheStairs(boss);
        Phone.waitUntil(() -> Dungeon.number("state") == 14);
        Phone.waitUntil(() -> Phone.seen(0x555522));
        Phone.key(FIRE);
        Dungeon.descend();
        assertEquals(11, Dungeon.number("depth"));
    }

    @Test
    public void aSoftKeyPausesAndResumeGoesBackToPlay() throws Exception {
        Monster player = Dungeon.player();
        int x = player.posX;
        // Key -6 opens the pause list, which adds one entry ahead of the menu labels. Resuming
        // must leave the player where it stood.
        Phone.key(-6);
        List pause = Phone.list();
        assertArrayEquals(new String[] {"回到游戏", "选择", "说明", "排行榜", "关于", "退出"}, Phone.labels(pause));
        Phone.choose("回到游戏");
        Dungeon.waitForPlay();
        assertEquals(x, player.posX);
    }
}
