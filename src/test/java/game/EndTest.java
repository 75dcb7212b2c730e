/*
 * Drives a game from a fresh start to the end of a run: death by lingering damage, the continue
 * and give-up commands on the form that follows, the name box for a table score, and victory after
 * the final boss. The @Before step starts a game in the first slot and then zeroes
 * GameEngine.highScores, so a test begins with an empty table unless it fills the table itself.
 * die and enterName are shared steps. die must be called during play and leaves the form titled
 * 你倒下了 on screen. enterName must follow a command that opens the name box.
 */
package game;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import javax.microedition.lcdui.TextBox;

import org.junit.Before;
import org.junit.Test;

/** Job 15 and the end of job 14: death, the continue form, giving up, victory and the table. */
public class EndTest {

    @Before
    public void newGame() throws Exception {
        Phone.toMenu();
        Dungeon.newGame();
        // Zeroing happens after the new game, so any positive score goes on the table, by the
        // strictly-above-the-fifth rule shown in the last test.
        Arrays.fill(GameEngine.highScores, 0);
    }

    /** Lingering damage takes the last HP on the player's next turn. */
    static void die() throws Exception {
        // The arena walls the map and shuts every other monster in a cell, so only the lingering
        // damage can hurt the player: with 1 HP and one linger turn, a single step right kills.
        Dungeon.arena();
        Dungeon.player().hp = 1;
        Dungeon.set("lingerTurns", 1);
        Phone.key(Dungeon.RIGHT);
        // The step uses Phone.key, not Dungeon.play. Play waits for state 0 or 10, so it would
        // time out once the state turns to 13.
        Phone.waitUntil(() -> Dungeon.number("state") == 13);
        Phone.waitUntil(() -> Phone.seen(0x550000));
        // The slot is emptied on death, before the player picks continue or give up.
        assertEquals("slot emptied", 0, GameEngine.saveData[0]);
        Phone.key(Dungeon.FIRE);
        Phone.form("你倒下了");
    }

    /** From the name box: types the name and confirms, then waits for the title. */
    static void enterName(String name) throws Exception {
        Phone.waitUntil(() -> Phone.current() instanceof TextBox);
        ((TextBox) Phone.current()).setString(name);
        Phone.command(GameEngine.okCommand);
        // Returns only when state is 6 and the canvas is current again, so a FIRE key that follows
        // reaches the canvas, not the text box.
        Phone.waitUntil(() -> Dungeon.number("state") == 6 && Phone.current() instanceof GameCanvas);
    }

    @Test
    public void continuingAfterDeathCostsExpAndRefillsAtTheSameDepth() throws Exception {
        // Traced with 1000 exp: continuing leaves 950, so the cost here is 50. HP, pills and
        // elixirs are refilled, and the slot is written again with 24 in its first byte.
        Monster player = Dungeon.player();
        player.exp = 1000;
        die();
        Phone.command(GameEngine.continueCommand);
        Dungeon.waitForPlay();
        assertEquals(1, Dungeon.number("depth"));
        assertEquals(950, player.exp);
        assertEquals(player.maxHp, player.hp);
        assertEquals(1, Dungeon.number("healingPills"));
        assertEquals(1, Dungeon.number("elixirCount"));
        assertEquals("saved again", 24, GameEngine.saveData[0]);
    }

    @Test
    public void givingUpWithATableScoreAsksForANameKeptAfterARestart() throws Exception {
        Dungeon.player().exp = 5000;
        die();
        Phone.command(GameEngine.giveUpCommand);
        // With the table zeroed, 5000 is a table score, so giving up opens the name box.
        enterName("ZED");
        Phone.key(Dungeon.FIRE);
        Phone.choose("排行榜");
        assertEquals(Arrays.asList("005000 ZED\n"), MenuTest.scores(Phone.form("排行榜")));
        // Clearing the array and restarting shows that the entry is read back from the record
        // store, which Phone.start keeps across MIDlets.
        Arrays.fill(GameEngine.highScores, 0);
        Phone.toMenu();
        Phone.choose("排行榜");
        assertEquals(Arrays.asList("005000 ZED\n"), MenuTest.scores(Phone.form("排行榜")));
    }

    @Test
    public void givingUpWithoutATableScoreReturnsToTheTitleAndANewGameStartsClean() throws Exception {
        // Every entry is 9999, so this death's score misses the table and giving up goes straight
        // to the title without a name box.
        Arrays.fill(GameEngine.highScores, 9999);
        die();
        // Lingering damage and stun are set after death, so the next new game has to clear both
        // itself.
        Dungeon.set("lingerTurns", 9);
        Dungeon.set("stunTicks", 3);
        Phone.command(GameEngine.giveUpCommand);
        Phone.waitUntil(() -> Dungeon.number("state") == 6 && Phone.current() instanceof GameCanvas);
        Phone.key(Dungeon.FIRE);
        Dungeon.newGame();
        assertEquals("no lingering damage", 0, Dungeon.number("lingerTurns"));
        assertEquals("no stun", 0, Dungeon.number("stunTicks"));
    }

    @Test
    public void theFinalBossLeadsToVictoryAndTheNameBox() throws Exception {
        // Depth 50 holds the final boss, portrait 20. continueAt returns the next-to-last active
        // monster, because the player is last.
        Monster boss = Dungeon.continueAt(50);
        assertEquals(20, boss.portrait);
        Dungeon.enterBossRoom(boss);
        Dungeon.player().exp = 7000;
        Dungeon.killBossAndTakeTheStairs(boss);
        Phone.waitUntil(() -> Dungeon.number("state") == 19);
        Phone.waitUntil(() -> Phone.seen(0x777700));
        Phone.key(Dungeon.FIRE);
        enterName("WIN");
        // The expected top score is 7000 plus the boss's exp, taken when the boss dies.
        assertEquals(7000 + boss.exp, GameEngine.highScores[0]);
    }

    @Test
    public void theTableStaysDescendingDropsItsFifthAndPutsATieBelow() {
        // Five descending scores, each named after its value, so the names show where every entry
        // moved.
        int[] scores = {500, 300, 200, 100, 50};
        for (int i = 0; i < 5; i++) {
            GameEngine.highScores[i] = scores[i];
            GameEngine.highScoreNames[i] = "N" + scores[i];
        }
        assertTrue(GameEngine.isHighScore(51));
        // The fifth score is 50, so 51 enters the table and a tie at 50 does not.
        assertTrue(!GameEngine.isHighScore(50));
        // 250 slots in between 300 and 200. It pushes 200 and 100 down and drops 50.
        GameEngine.insertHighScore(250, "NEW");
        assertArrayEquals(new int[] {500, 300, 250, 200, 100}, GameEngine.highScores);
        // A second 300 goes below the existing 300, so the older entry keeps its rank and NEW
        // falls to fourth.
        GameEngine.insertHighScore(300, "TIE");
        assertArrayEquals(new int[] {500, 300, 300, 250, 200}, GameEngine.highScores);
        assertArrayEquals(new String[] {"N500", "N300", "TIE", "NEW", "N200"}, GameEngine.highScoreNames);
    }
}
