/*
 * Runs a turn-based dungeon game on a MIDP canvas. One game thread calls update every tick; update
 * advances a numeric state machine, and paint draws whatever the current state shows. Key presses
 * arrive as a single pending key, and menu and form actions arrive through commandAction; both
 * mostly just set state or pendingAction, which processPendingState turns into the next state at
 * the end of a tick. Creatures and ground items come from fixed pools kept on free and active
 * linked lists, and their positions are mirrored by occupied and item bits in the shared 32x32
 * tile flag grid, so every move, pickup or death must update both. Save slots and high scores live
 * in static arrays written to one record-store record as a whole.
 */
package game;

import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;
import javax.microedition.rms.RecordStore;

/**
 * Runnable for the game thread that startGame launches, and CommandListener for every list and
 * form it builds.
 */
public class GameEngine implements CommandListener, Runnable {

    GameMidlet midlet;
    /**
     * Same array object as GameTables.tiles: a 32x32 grid indexed x + y * 32. isPassable treats
     * ids 4 and above as floor and 3 as a locked door.
     */
    byte[] tiles = GameTables.tiles;
    /**
     * Same array object as GameTables.flags, indexed like tiles. Bit 0x40 marks a tile held by a
     * creature, 0x80 marks one or more ground items, and bit 8 gates whether items, monsters and
     * tile art on it are drawn.
     */
    byte[] tileFlags = GameTables.flags;
    public static short[] spriteSheet; // scr.bin image
    /**
     * Digits 0 to 9 sit in slots 0-9, the minus sign in 10 and the plus sign in 11, as drawNumber
     * uses them; gameCanvas.readDigits fills them during loadGame.
     */
    private Image[] digitImages = new Image[12];
    public GameCanvas gameCanvas;
    /**
     * 32x32 portraits stored back to back, 1024 shorts each, indexed by a creature's or item's
     * portrait number; entry 0 is the one drawn on the status screen.
     */
    short[] portraits;
    short[] monsterSheet;
    public int screenWidth;
    public int screenHeight;
    private WorldMap map = new WorldMap(this);
    /**
     * 16x16 hit marker that paint draws beside an attacker whose last swing hit.
     */
    short[] markerPixels;
    /**
     * Every creature, the player included, comes from this pool. linkMonsterPool threads all
     * entries onto freeMonsters, and takeMonster moves one to activeMonsters, the list that paint,
     * isPassable and the turn rotation walk.
     */
    Monster[] monsterPool = new Monster[32];
    Monster player;	// monsterPool[0]
    private Monster freeMonsters;
    private Monster activeMonsters;
    /**
     * Pool for ground items, stairs included. linkItemPool threads it onto freeItems, takeItem
     * moves entries to groundItems, and pickUpItem returns them.
     */
    Equipment[] itemPool = new Equipment[28];
    private Equipment freeItems;
    private Equipment groundItems;
    /**
     * Lets the player walk onto locked door tile 3, which then becomes floor tile 4 and uses the
     * key up; enterLevel clears it for each new level.
     */
    private boolean hasKey = false;
    /**
     * Current screen or phase, read by both update and paint: 0 player's move, 1 wipe, 2 level
     * build, 3 and 5 attack animation, 4 creature turns, 6 title, 7 and 8 entry screens, 9 startup
     * load, 10 status, 22 short pause before play.
     */
    private int state = 6;
    /**
     * Step that processPendingState applies at the end of the tick, or -1 for none. The
     * constructor sets 9, so the first tick runs loadGame.
     */
    private int pendingAction = -1;
    /**
     * Grows by 3 px for each painted frame of a wipe; update ends the wipe once it passes half the
     * screen width.
     */
    private int wipeWidth = 0;
    /**
     * Set by isPassable when the probed tile holds a creature; handleAction then attacks
     * collidedMonster instead of moving.
     */
    private boolean bumped;
    private Monster collidedMonster;        // monster standing on the last checked tile
    /**
     * Result of the last attack roll; paint draws the hit marker only while it is true.
     */
    private boolean tookHit;
    private Monster focusMonster;   // the monster currently attacking
    /**
     * Ticks since the last reset. The attack phases reset it on entry, and pendingAction 1 only
     * starts a wipe once it exceeds 1.
     */
    private int stateTicks = 0;
    /**
     * Whose turn it is in the rotation over activeMonsters; pendingAction 4 advances it.
     */
    private Monster currentActor;
    /**
     * Four portrait slots: 0 is the player at top left, 1 top right, 2 bottom left, 3 bottom
     * right. Bit 0 of the index picks the right side and bit 1 the bottom.
     */
    private Monster[] attackers = new Monster[4];
    /**
     * Ticks left before a slot is cleared; update counts a slot down only while its monster cannot
     * see the player.
     */
    private int[] attackerTimers = new int[4];
    // 10 entries per slot: values 0-3, timers 4-7, count 8
    private short[] damagePopups = new short[40];
    /**
     * Set at the end of every paint. States 7 and 8 wait for it, so the entry image is on screen
     * before the level build blocks the game thread.
     */
    private boolean painted = false;
    /**
     * Steps done in loadGame, 0 to 14, drawn as the startup progress bar.
     */
    private int loadStep = 0;

    public static Command okCommand;
    public static Command nextCommand;	// game guide
    public static Command backCommand;
    public static Command deleteCommand;
    public static Command exitCommand;
    public static Command selectCommand;
    public static Command aboutCommand;
    public static Command scoresCommand;
    public static Command guideCommand;
    public static Command returnCommand;
    public static Command resumeCommand;
    public static Command continueCommand;
    public static Command giveUpCommand;
    /**
     * Equipment on the player's tile that centre or 5 would pick up; any move or bump clears it.
     */
    private Equipment itemUnderfoot = null;
    /**
     * 0 means no armour; 1 to 4 are the armour grades named on the status screen.
     */
    private byte armorTier;
    /**
     * 0 means no weapon; 1 to 3 match item kinds 11 to 13 and also serve as the player's sprite
     * index.
     */
    private byte weaponTier;
    /**
     * Dungeon level. Stepping onto stairs raises it before enterLevel builds the next level. Every
     * tenth depth has a boss area, and a boss killed at depth 50 ends the game.
     */
    private byte depth;
    private byte level;
    /**
     * Total exp at which levelUp next runs. exp is not reduced on level-up, so this is a
     * cumulative threshold from expForLevel.
     */
    private int nextLevelExp;
    /**
     * Regeneration counter: each step adds to it, every 100 points heals 1 hp, and a bump attack
     * takes 4 points off.
     */
    private byte fatigue;
    /**
     * Player turns of lingering damage left; pills halve it and elixirs clear it.
     */
    private int lingerTurns = 0;
    /**
     * Player turns still to skip; the turn rotation passes over the player while it is positive.
     */
    private int stunTicks = 0;
    /**
     * Carried elixirs and pills; pickups stop at 9 of each.
     */
    private byte elixirCount = 0;
    private byte healingPills = 0;
    /**
     * State entered when the current wipe finishes.
     */
    private int nextStateAfterAnim;
    /**
     * Damage the player took on the current level, summed in attack and handed to
     * GameTables.buildLevel by enterLevel.
     */
    private int damageTaken = 0;
// 13: death, 14: boss killed, 19: final boss killed, -1: none
    private int transitionKind;
    /**
     * Set when a boss dies on this level; the stairs then lead to the boss screen that
     * transitionKind names instead of the entry screen.
     */
    private boolean bossDefeated;
    private int selectedPage = 0;
    private List slotList;
    private Form[] guidePages = new Form[4];
    private Form aboutForm;
    /**
     * Shown after the death screen: Continue rebuilds the same depth and Give up calls gameOver.
     */
    private Form continueForm;
    private Form scoreForm = null;
    private TextBox nameBox;

    /**
     * Same object as gameCanvas, used through the Canvas API for commands, size and getGameAction.
     */
    private Canvas canvas;

    private String emptySlotText;
    private String scoreTitle;

    /**
     * Open only while loadGame runs; each loader reads its part in file order.
     */
    private DataInputStream dataStream;

    /**
     * Counts update calls; lastStateFrame stores it when a timed state begins.
     */
    private int frameCount = 0;
    private int lastStateFrame;
    /**
     * Pixel offset of the map view on screen, copied from WorldMap after loading. paint translates
     * by it, and clipToView uses it to test what is visible.
     */
    private int offsetX;
    private int offsetY;
    public Font font;
    /**
     * Lets the title's idle timeout open the menu only once.
     */
    private boolean idleArmed = true;
    /**
     * State to return to when a menu form, the slot list or the guide is closed.
     */
    private int previousState;
    /**
     * Set by startGame; the title's 3-second idle and the 8-second end screens count ticks against
     * it.
     */
    private int ticksPerSecond;
    /**
     * Written by pause and resume and read by the game thread at the start of each update, hence
     * volatile.
     */
    volatile boolean running = true;

    static int[] powersOfTen = new int[7];
    /**
     * Last key pressed, or -1. Only one key is kept per tick, and each state consumes it.
     */
    private int pendingKey = -1;

    /**
     * Presses of '*' on the status screen since the last elixir was added.
     */
    int comboCount = 0;

    static {
        // Fills powersOfTen from the end: index 6 is 1, index 5 is 10, up to index 0 at 1000000.
        // drawNumber can then take digit i as value / powersOfTen[i].
        int value = 1;

        for (int index = 6; index >= 0; index--) {
            powersOfTen[index] = value;
            value *= 10;
        }
        // Thresholds for GameTables.pick: a drop is kind 10 + the index picked, so armour,
        // mace, axe, sword, pill or elixir, in 3, 1, 1, 1, 4 and 2 twelfths.
        dropTypes = new int[]{3, 4, 5, 6, 10, 12};
    }

    static int[] dropTypes;
    /**
     * Cached result of detectLocale, -1 until first computed.
     */
    private static int localeIndex = -1;
    /**
     * Milliseconds per tick, set by startGame and used by run to pace update.
     */
    private int tickMillis;
    /**
     * Record that saveRecord overwrites. loadRecord sets it to -1 on an empty store, and
     * saveRecord then adds a record and keeps the new id.
     */
    private static int recordId = 1;

    /**
     * Creates the canvas and reads its size but loads nothing. State 9 with pendingAction 9 makes
     * the first update run loadGame, and only that load creates the commands through initCommands.
     */
    public GameEngine(GameMidlet midlet) throws Exception {
        this.midlet = midlet;
        font = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_SMALL);
        gameCanvas = new GameCanvas();
        canvas = gameCanvas;
        screenWidth = canvas.getWidth();
        screenHeight = canvas.getHeight();
        gameCanvas.init(midlet, this);
        state = 9;
        pendingAction = 9;
    }

    /**
     * Removes every command either menu can add, so re-adding never duplicates one.
     */
    private void removeGameCommands() {
        canvas.removeCommand(aboutCommand);
        canvas.removeCommand(scoresCommand);
        canvas.removeCommand(guideCommand);
        canvas.removeCommand(selectCommand);
        canvas.removeCommand(resumeCommand);
        canvas.removeCommand(exitCommand);
    }

    /**
     * Title menu: the same commands as the pause menu, minus resume.
     */
    private void addGameCommands() {
        removeGameCommands();
        canvas.addCommand(selectCommand);
        canvas.addCommand(guideCommand);
        canvas.addCommand(scoresCommand);
        canvas.addCommand(aboutCommand);
        canvas.addCommand(exitCommand);
        gameCanvas.setMenuTitle("入暗传说");
    }

    /**
     * Clearing scoreForm makes the next scores request rebuild it. Shown once a level has been
     * built.
     */
    private void showPauseMenu() {
        scoreForm = null;
        removeGameCommands();
        canvas.addCommand(resumeCommand);
        canvas.addCommand(selectCommand);
        canvas.addCommand(guideCommand);
        canvas.addCommand(scoresCommand);
        canvas.addCommand(aboutCommand);
        canvas.addCommand(exitCommand);
        gameCanvas.setMenuTitle("游戏暂停");
    }

    /**
     * Rebuilds only when insertHighScore has marked the table dirty or no form exists. Each
     * non-zero score is padded to six digits, so 1234 appears as 001234, followed by its name.
     */
    private void buildScoreForm() {
        if (!scoreDirty && scoreForm != null) {
            return;
        } // nothing changed since the last build

        scoreForm = new Form(scoreTitle);
        scoreForm.addCommand(backCommand);
        scoreForm.setCommandListener(this);
        boolean hasScores = false;

        for (int j = 0; j < 5; j++) {
            if (highScores[j] > 0) {
                hasScores = true;
                String line = "" + highScores[j];

                for (int i = 6 - line.length(); i > 0; i--) {
                    line = "0" + line;
                }

                final String entry = line + " " + highScoreNames[j] + "\n";
                scoreForm.append(entry);
            }
        }

        // With no scores, the form gets one empty string item.
        if (!hasScores) {
            scoreForm.append("");
        }

        scoreDirty = false;
    }

    /**
     * scr.bin is read strictly in sequence: sprites, marker, digits, the two monster sheets,
     * portraits. Each header must precede its palette and pixels. loadStep reaches 14,
     * counting initCommands' three steps, which fills the 87-pixel bar.
     */
    private void loadGame() throws Exception {
        System.gc();
        int i;
        gameCanvas.showLoading(true);
        map.init();
        // The loading picture, sheet 6, must be on the backdrop before paint draws the state 9
        // progress bar over it.
        loadMapImage(6);
        offsetX = map.mapOffsetX;
        offsetY = map.mapOffsetY;
        System.gc();
        // Progress restarts here; each loadStep++ followed by requestRepaint moves the bar about 6
        // of its 87 px.
        loadStep = 0;
        requestRepaint();
        // Reads saves and high scores before anything can be saved. On an empty store it sets
        // recordId to -1 so that saveRecord adds a record.
        loadRecord(this);
        loadStep++;
        requestRepaint();
        openDataStream();
        loadStep++;
        requestRepaint();
        // The header sets paletteSize for readPalette; one palette-index byte per pixel follows
        // the palette.
        gameCanvas.readHeader(dataStream);
        final short[] spriteSheetPal = readPalette(dataStream);
        // 5120 shorts hold 20 sprites of 16x16. Item kinds and status icons index it as kind *
        // 256: armour 10, weapons 11-13, pill 14, elixir 15, key 19.
        spriteSheet = new short[5120];
        for (i = 0; i < spriteSheet.length; i++) {
            // read() returns each byte as 0 to 255, so it indexes the palette directly.
            spriteSheet[i] = spriteSheetPal[dataStream.read()];
        }

        loadStep++;
        requestRepaint();
        gameCanvas.readHeader(dataStream);
        short[] markerSheetPal = readPalette(dataStream);
        markerPixels = new short[16 * 16];
        for (i = 0; i < markerPixels.length; i++) {
            markerPixels[i] = markerSheetPal[dataStream.read()];
        }
        System.gc();
        loadStep++;
        requestRepaint();
        gameCanvas.readDigits(dataStream, digitImages);
        loadStep++;
        requestRepaint();
        loadMonsterSheets();
        loadStep++;
        requestRepaint();
        loadAuxiliary();
        loadStep++;
        requestRepaint();
        loadPortraits();
        System.gc();
        loadStep++;
        requestRepaint();
        loadExtra();
        loadOptional();
        loadStep++;
        requestRepaint();
        dataStream.close();
        dataStream = null;
        // allocMonsters also links its pool and takes the player. The item pool is only allocated
        // here and must be linked by linkItemPool before takeItem is used.
        allocItems();
        allocMonsters();
        System.gc();
        loadStep++;
        requestRepaint();
        initCommands();
        gameCanvas.setLeftCommand(exitCommand, true);
        gameCanvas.setRightCommand(okCommand);
        addGameCommands();
        loadStep++;
        requestRepaint();
    }

    public static void debugLog(String text) {
    }

    /**
     * Builds every command and form from TextResources.texts. The texts are loaded at the start
     * and cleared at the end, so every text lookup must stay inside this method.
     */
    private void initCommands() {
        TextResources.load();
        loadStep++;
        requestRepaint();
        okCommand = new Command(TextResources.texts[14], Command.OK, 1);
        nextCommand = new Command(TextResources.texts[15], Command.BACK, 1);
        backCommand = new Command(TextResources.texts[16], Command.BACK, 2);
        deleteCommand = new Command(TextResources.texts[17], Command.ITEM, 3);
        exitCommand = new Command(TextResources.texts[18], Command.EXIT, 5);
        resumeCommand = new Command(TextResources.texts[26], Command.ITEM, 1);
        selectCommand = new Command(TextResources.texts[4], Command.ITEM, 2);
        returnCommand = new Command(TextResources.texts[20], Command.ITEM, 1);
        continueCommand = new Command(TextResources.texts[21], Command.ITEM, 1);
        giveUpCommand = new Command(TextResources.texts[22], Command.ITEM, 10);
        aboutCommand = new Command(TextResources.texts[10], Command.ITEM, 5);
        guideCommand = new Command(TextResources.texts[13], Command.ITEM, 4);
        scoresCommand = new Command(TextResources.texts[11], Command.ITEM, 3);
        loadStep++;
        requestRepaint();
        // Three entries, one per 32-byte block of saveData; refreshSlotLabels rewrites their
        // labels each time the list opens.
        slotList = new List(TextResources.texts[4], List.IMPLICIT);
        slotList.append("1. " + TextResources.texts[5], null);
        slotList.append("2. " + TextResources.texts[5], null);
        slotList.append("3. " + TextResources.texts[5], null);
        slotList.addCommand(backCommand);
        slotList.addCommand(selectCommand);
        slotList.addCommand(deleteCommand);
        slotList.setCommandListener(this);
        // Guide pages 0-3 take their titles from texts 6-9 and their bodies from texts 0-3. Only
        // the first three get the next command, so paging stops at the last page.
        for (int p = 0; p < 4; p++) {
            final Form f = new Form(TextResources.texts[6 + p]);
            guidePages[p] = f;
            f.append(TextResources.texts[p]);
            if (p < 3) {

                f.addCommand(nextCommand);
            }
            f.addCommand(returnCommand);
            f.setCommandListener(this);
        }
        guidePages[3].addCommand(backCommand);	// back to menu = last page
        aboutForm = new Form(TextResources.texts[10]);
        aboutForm.append("入暗传说\n版本 1.01\n2003 Example Studio 版权所有\nExample Team 汉化");
        continueForm = new Form(TextResources.texts[23]);
        continueForm.append(TextResources.texts[24]);
        scoreTitle = TextResources.texts[11];
        emptySlotText = TextResources.texts[5];
        scoreDirty = true; // force score form creation
        buildScoreForm();
        // Name entry for a new high score, at most 8 characters.
        nameBox = new TextBox(TextResources.texts[25], "", 8, TextField.ANY);
        aboutForm.addCommand(backCommand);
        aboutForm.setCommandListener(this);
        continueForm.addCommand(continueCommand);
        continueForm.addCommand(giveUpCommand);
        continueForm.setCommandListener(this);
        nameBox.addCommand(okCommand);
        nameBox.setCommandListener(this);
        TextResources.clear();
        loadStep++;
        requestRepaint();
    }

    // Prepare the next dungeon level
    private void enterLevel() {
        // progress is reset before buildLevel, so paint state 2 draws the bar from zero while the
        // level is built on this thread.
        GameTables.progress = 0;
        // The third argument is the last level's damage as a percent of maxHp. After Continue,
        // damageTaken is 100, so with maxHp 40 this passes 250.
        GameTables.buildLevel(this, this.depth, 100 * this.damageTaken / this.player.maxHp);
        gameCanvas.showLoading(true);
        // Only the player keeps a portrait slot into the new level.
        attackers[3] = null;
        attackers[2] = null;
        attackers[1] = null;
        attackers[0] = player;
        map.reset();
        map.centerOn(player.posX, player.posY);
        map.markVisited(player.posX, player.posY);
        // The rotation restarts at the player, so the next pendingAction 4 moves the player's
        // successor, or the head of activeMonsters when the player is last.
        currentActor = player;
        damageTaken = 0;
        bossDefeated = false;
        hasKey = false;
    }

    /**
     * Starting values for a new game. When a slot is loaded, loadSlot runs after this and
     * overwrites the saved fields, so fatigue and stun start at zero either way.
     */
    private void initPlayer() {
        player.portrait = 0; //From portraits[0].
        player.setLevel(1);
        // Enchant -1 means none; saveSlot stores it as nibble 15, and loadSlot maps 15 back to -1.
        player.armorEnchant = -1;
        player.weaponEnchant = -1;
        armorTier = 0;
        weaponTier = 0;
        depth = 1;
        level = 1;
        healingPills = 1;
        elixirCount = 1;
        // expForLevel(1) is 100, the exp needed to reach level 2.
        nextLevelExp = expForLevel(level);
        hasKey = false;
        fatigue = 0;
        lingerTurns = 0;
        stunTicks = 0;
    }

    public void allocMonsters() {
        int index;

        for (index = 0; index < monsterPool.length; index++) {
            monsterPool[index] = new Monster();
        }

        linkMonsterPool();
    }

    /**
     * Chains all entries in index order onto freeMonsters, empties activeMonsters, and takes
     * monsterPool[0] as the player. takeMonster pushes at the head, so creatures taken later sit
     * before the player; a rotation round runs them first, then wraps to the player.
     */
    public void linkMonsterPool() { // link up free monster list
        int index;

        for (index = 0; index < this.monsterPool.length; index++) {
            this.monsterPool[index].nextMonster = null;

            if (index > 0) {
                this.monsterPool[index - 1].nextMonster = this.monsterPool[index];
            }
        }

        freeMonsters = this.monsterPool[0];
        activeMonsters = null;
        player = takeMonster();
    }

    public void allocItems() {
        for (int index = 0; index < itemPool.length; index++) {
            itemPool[index] = new Equipment();
        }
    }

    public void linkItemPool() {
        for (int index = 0; index < itemPool.length; index++) {  // link up free item list
            itemPool[index].nextItem = null;

            if (index > 0) {
                itemPool[index - 1].nextItem = itemPool[index];
            }
        }

        freeItems = itemPool[0];
        groundItems = null;
    }

    // Moves the first free monster to the active list
    public Monster takeMonster() {
        Monster monster = freeMonsters;
        freeMonsters = freeMonsters.nextMonster;
        monster.nextMonster = activeMonsters;
        activeMonsters = monster;
        // -1 marks the creature as not yet placed; placeMonster or the caller sets real
        // coordinates.
        monster.posX = -1;
        monster.posY = -1;

        return monster;
    }

    // Moves the first free item to the ground list
    public Equipment takeItem() {
        // Pushes at the head of groundItems, so itemAt finds the newest item on a tile first.
        Equipment item = this.freeItems;
        this.freeItems = this.freeItems.nextItem;
        item.nextItem = this.groundItems;
        this.groundItems = item;
        item.tileX = -1;
        item.tileY = -1;

        return item;
    }

// Render the game world.
    public void paint(Graphics graphics) {
        // All states share one font and one DirectGraphics wrapper. Any exception is reported
        // through midlet.showError instead of leaving paint.
        graphics.setFont(font);
        DirectGraphics dg = DirectUtils.getDirectGraphics(graphics);

        try {
            switch (state) {
                case 0:
                case 3:
                case 4:
                // States 0, 3, 4 and 5 show the dungeon in layers: tiles, items, idle creatures,
                // the creature now attacking, then overlays in screen coordinates.
                case 5: {
                    int mapX = map.viewX;
                    int mapY = map.viewY;
                    int pixelWidth = map.pixelWidth;
                    // Until the matching translate back, drawing uses map-relative pixels, with
                    // mapX and mapY as the first visible tile.
                    graphics.translate(offsetX, offsetY);
                    map.updateView();
                    map.drawView(graphics);
// draw items first (lowest layer)
                    for (Equipment item = groundItems;
                            item != null;
                            item = item.nextItem) {
                        // Only tiles with flag bit 8 show their contents. Each 16x16 sprite is 256
                        // shorts, hence the kind * 256 offset. 444 is
                        // DirectGraphics.TYPE_USHORT_444_RGB, the format the sheets were decoded
                        // into.
                        if ((tileFlags[item.tileX + item.tileY * 32] & 8) != 0) {
                            int screenX = item.tileX - mapX;
                            int screenY = item.tileY - mapY;
                            dg.drawPixels(spriteSheet, true,
                                    item.kind * 16 * 16, 16,
                                    screenX * 16, screenY * 16, 16, 16,
                                    0, 444);
                        }
                    }

                    for (Monster mon = activeMonsters; mon != null; mon = mon.nextMonster) {
                        // The attacking creature is skipped here and drawn last, shifted toward
                        // its target. Dead creatures still on the list are not drawn.
                        if ((tileFlags[mon.posX + mon.posY * 32] & 8) != 0
                                && focusMonster != mon
                                && mon.hp > 0) {
                            paintMonster(graphics, dg, mon, (mon.posX - mapX) * 16, (mon.posY - mapY) * 16);
                        }
                    }

                    if (focusMonster != null) {
                        int x = (focusMonster.posX - mapX) * 16;
                        int y = (focusMonster.posY - mapY) * 16;
                        int hitX = x;
                        int hitY = y;
                        // A boss is 32 px across, so a marker to its right or below it must clear
                        // 16 extra pixels.
                        int offset = focusMonster.kind >= 90 ? 16 : 0;
                        // The attacker lunges 4 px toward its facing, and the marker sits 8 px
                        // beyond. A small creature at x 48 facing right is drawn at 52, with the
                        // marker at 56.
                        switch (focusMonster.facing) {
                            case 3: // moving up
                                y -= 4;
                                hitY -= 8;
                                break;
                            case 0: // moving right
                                x += 4;
                                hitX += 8 + offset;
                                break;
                            case 1: // moving down
                                y += 4;
                                hitY += 8 + offset;
                                break;
                            case 2: // moving left
                                x -= 4;
                                hitX -= 8;
                                break;
                        }

                        paintMonster(graphics, dg, focusMonster, x, y);

                        if (tookHit) {
                            // paintMonster left the clip on the attacker's box; it is widened so
                            // the marker can fall outside it. 4444 is TYPE_USHORT_4444_ARGB, so
                            // the marker's transparent pixels are kept.
                            graphics.setClip(0, 0, screenWidth, screenHeight);
                            dg.drawPixels(markerPixels, true, 0, 16, hitX, hitY, 16, 16, 0, 4444);
                        }
                    }

                    graphics.setClip(0, 0, screenWidth, screenHeight);
                    graphics.translate(-offsetX, -offsetY);

                    // The item panel only shows on the player's turn: the item's portrait centred
                    // at the top in a white frame, and its name on a black bar at the bottom
                    // (anchor 33 is HCENTER | BOTTOM).
                    if (currentActor == player && itemUnderfoot != null) {
                        int portraitX = (pixelWidth - 32) / 2;
                        dg.drawPixels(this.portraits, false,
                                itemUnderfoot.portrait * 32 * 32, 32,
                                portraitX, 0, 32, 32,
                                0, 444);
                        graphics.setGrayScale(255);
                        graphics.drawRect(portraitX - 1, -1, 33, 33);
                        graphics.setGrayScale(0);
                        final int barHeight = font.getHeight() + 2;
                        graphics.fillRect(0, this.screenHeight - barHeight, this.screenWidth, barHeight);
                        graphics.setGrayScale(255);
                        graphics.drawString(itemUnderfoot.name, this.screenWidth / 2, this.screenHeight - 1, 33);
                    }

                    // The player's timer is pinned to 1 here so paintAttacker always draws slot 0.
                    attackerTimers[0] = 1;

                    for (int slot = 0; slot < 4; slot++) {
                        this.paintAttacker(graphics, slot);
                    }

                    // Status icons fill a two-column grid from y 35: key (sprite 19), lingering
                    // damage (18) and stun (17). The row wraps after the second icon.
                    int statusCol = 0;
                    int spriteYBase = 35;

                    if (hasKey) {
                        dg.drawPixels(spriteSheet, true, 19 * 16 * 16, 16, statusCol, spriteYBase, 16, 16, 0, 444);
                        statusCol += 16;
                    }

                    if (lingerTurns > 0) {
                        dg.drawPixels(spriteSheet, true, 18 * 16 * 16, 16, statusCol, spriteYBase, 16, 16, 0, 444);
                        statusCol += 16;
                        if (statusCol == 32) {
                            statusCol = 0;
                            spriteYBase += 16;
                        }
                    }

                    if (this.stunTicks > 0) {
                        dg.drawPixels(spriteSheet, true, 17 * 16 * 16, 16, statusCol, spriteYBase, 16, 16, 0, 444);
                    }

                    graphics.setClip(0, 0, this.screenWidth, this.screenHeight);
                    break;
                }
                case 1: // Wipe transition
                    graphics.setGrayScale(0);
                    switch (this.transitionKind) {
                        case 13: // Death
                            paintWipe(4, graphics);
                            break;
                        case 14: // Boss killed
                            paintWipe(3, graphics);
                            break;
                        case 19: // Final boss killed
                            paintWipe(5, graphics);
                            break;
                        default:
                            // Descend transition sequence
                            for (int frame = 0; frame < 3; frame++) {
                                graphics.drawRect(this.wipeWidth, this.wipeWidth, this.screenWidth - 2 * this.wipeWidth, this.canvas.getHeight() - 2 * this.wipeWidth);
                                wipeWidth++;
                            }
                            break;
                    }
                    break;
                case 2: // Loading dungeon with progress bar
                {
                    // The bar reaches full width when progress is 11. At 11, shade is 256: red
                    // 200, green (8192 + 208 * 256) >> 8 = 240, blue (32768 + 127 * 256) >> 8 =
                    // 255. At 0 the colour is 0, 32, 128.
                    int barWidth = GameTables.progress * (this.screenWidth - 2) / 11;
                    int shade = 256 * GameTables.progress / 11;
                    int green = 8192 + 208 * shade >> 8;
                    int blue = 32768 + 127 * shade >> 8;
                    dg.setARGBColor((200 * shade >> 8 << 16) | green << 8 | blue);
                    graphics.fillRect(1, 1, barWidth, 2);

                    // The level name appears once progress passes 8, anchored at RIGHT | BOTTOM
                    // (40).
                    if (GameTables.progress > 8) {
                        String showName = "暗牢" + this.depth;
                        this.drawShadowText(graphics, showName, this.screenWidth - 3, this.screenHeight - 3, 40);
                    }
                    break;
                }
                case 6: // Title screen
                    graphics.setGrayScale(0);
                    graphics.fillRect(0, 0, this.screenWidth, this.screenHeight);
                    // These screens repaint from the shared backdrop: sheet 0 title, 1 new game, 2
                    // entry. loadMapImage decodes only when a different sheet was loaded since.
                    loadMapImage(0);
                    graphics.drawImage(this.map.backdrop, 0, 0, 20);
                    break;
                case 7: // New game screen
                    graphics.setGrayScale(0);
                    graphics.fillRect(0, 0, this.screenWidth, this.screenHeight);
                    loadMapImage(1);
                    graphics.drawImage(this.map.backdrop, 0, 0, 20);
                    break;
                case 8: // Dungeon entry screen
                    graphics.setGrayScale(0);
                    graphics.fillRect(0, 0, this.screenWidth, this.screenHeight);
                    loadMapImage(2);
                    graphics.drawImage(this.map.backdrop, 0, 0, 20);
                    break;
                case 9: // Loading screen
                    // The backdrop exists only after map.init in loadGame; until then the screen
                    // is left as it was. The bar is 87 px at loadStep 14, so step 7 draws 43 px.
                    if (this.map.backdrop != null) {
                        loadMapImage(6);
                        graphics.drawImage(this.map.backdrop, 0, 0, 20);
                        graphics.setGrayScale(0);
                        int barWidth = loadStep * 87 / 14;
                        graphics.fillRect((this.canvas.getWidth() - 87) / 2, (this.canvas.getHeight() - 2) / 2, barWidth, 2);
                    }
                    break;
                case 10: { // Character status screen
                    // The box is 140 px wide and 111 px tall, plus 20 per equipment row. With both
                    // a weapon and armour it is 151 px, centred on a black screen.
                    int boxHeight = 111;
                    if (this.weaponTier > 0) {
                        boxHeight += 20;
                    }

                    if (this.armorTier > 0) {
                        boxHeight += 20;
                    }

                    int boxX = (this.screenWidth - 140) / 2;
                    int boxY = (this.screenHeight - boxHeight) / 2;
                    graphics.setGrayScale(0);
                    graphics.fillRect(0, 0, this.screenWidth, this.screenHeight);
                    graphics.translate(boxX, boxY);
                    graphics.setGrayScale(111);
                    graphics.fillRect(0, 0, 140, boxHeight);
                    graphics.setGrayScale(255);
                    // Portrait 0 goes in the box's corner; text uses drawShadowText with anchor 20
                    // (TOP | LEFT).
                    dg.drawPixels(this.portraits, false, 0, 32, 4, 4, 32, 32, 0, 444);
                    this.drawShadowText(graphics, "强壮" + this.player.strength, 40, 4, 20);
                    this.drawShadowText(graphics, "灵巧" + this.player.dexterity, 90, 4, 20);
                    this.drawShadowText(graphics, "体质" + this.player.constitution, 40, 17, 20);
                    this.drawShadowText(graphics, "等级" + this.level, 90, 17, 20);
                    this.drawShadowText(graphics, "命" + this.player.hp + "/" + this.player.maxHp, 40, 30, 20);
                    this.drawShadowText(graphics, "经验" + this.player.exp, 40, 43, 20);
                    this.drawShadowText(graphics, "升级" + this.nextLevelExp, 40, 56, 20);
                    int rowY = 71;
                    if (this.weaponTier > 0) {
                        String weaponName = "重锤";
                        if (this.weaponTier == 2) {
                            weaponName = "大斧";
                        } else if (this.weaponTier == 3) {
                            weaponName = "长剑";
                        }
                        // The enchant is shown only when positive, so -1 (none) and 0 both give
                        // the bare name.
                        if (this.player.weaponEnchant > 0) {
                            weaponName = weaponName + " +" + this.player.weaponEnchant;
                        }

                        this.drawShadowText(graphics, weaponName, 24, 73, 20);
                        // Weapon sprites follow the armour sprite at 10: tier 1 uses sprite 11 and
                        // tier 3 uses sprite 13.
                        dg.drawPixels(spriteSheet, true, (11 + this.weaponTier - 1) * 16 * 16, 16, 4, 71, 16, 16, 0, 444);
                        rowY += 20;
                    }

                    if (this.armorTier > 0) {
                        String armorName = "皮甲";
                        if (this.armorTier == 2) {
                            armorName = "鳞甲";
                        } else if (this.armorTier == 3) {
                            armorName = "链甲";
                        } else if (this.armorTier == 4) {
                            armorName = "板甲";
                        }
                        if (this.player.armorEnchant > 0) {
                            armorName = armorName + " +" + this.player.armorEnchant;
                        }

                        this.drawShadowText(graphics, armorName, 24, rowY + 2, 20);
                        // 2560, 3584 and 3840 are sprites 10, 14 and 15 times 256: armour, pill
                        // and elixir.
                        dg.drawPixels(spriteSheet, true, 2560, 16, 4, rowY, 16, 16, 0, 444);
                        rowY += 20;
                    }

                    String pillText = "" + this.healingPills + "伤药";
                    if (this.healingPills != 1) {
                        pillText = pillText + 's';
                    }

                    this.drawShadowText(graphics, pillText, 24, rowY + 2, 20);
                    dg.drawPixels(spriteSheet, true, 3584, 16, 4, rowY, 16, 16, 0, 444);
                    rowY += 20;
                    String elixirText = "" + this.elixirCount + "仙药";
                    if (this.elixirCount != 1) {
                        elixirText = elixirText + 's';
                    }

                    this.drawShadowText(graphics, elixirText, 24, rowY + 2, 20);
                    dg.drawPixels(spriteSheet, true, 3840, 16, 4, rowY, 16, 16, 0, 444);
                    rowY += 20;
                    graphics.translate(-boxX, -boxY);
                    break;
                }
            }

            // States 7 and 8 in update wait for this before starting the level build.
            this.painted = true;
        } catch (Exception e) {
            this.midlet.showError("paint (state " + this.state + ")", e);
        }
    }

    /**
     * Draws the text in black 1 px down and right, then in white on top, so it reads on any
     * background.
     */
    private static void drawShadowText(Graphics graphics, String text, int x, int y, int anchor) {
        graphics.setGrayScale(0);
        graphics.drawString(text, x + 1, y + 1, anchor);
        graphics.setGrayScale(255);
        graphics.drawString(text, x, y, anchor);
    }

    /**
     * Decodes /t<index>.bin into the shared backdrop row by row: header, palette, then one byte
     * per pixel. map.loadedSheet caches the last index; paint calls this every frame and relies on
     * the cache to skip decoding.
     */
    private void loadMapImage(int index) throws Exception {
        if (this.map.loadedSheet == index) {
            return;
        } // already loaded

        DataInputStream input = new DataInputStream(this.getClass().getResourceAsStream("/t" + index + ".bin"));
        gameCanvas.readHeader(input);
        int width = this.gameCanvas.imageWidth;
        int height = this.gameCanvas.imageHeight;

        System.out.println("image " + width + "x" + height);
        System.out.println("screen " + screenWidth + "x" + screenHeight);
        short[] palette = readPalette(input);
        short[] line = new short[width];
        byte[] data = new byte[width];

        for (int i = 0; i < height; i++) {
            input.read(data);

            for (int j = 0; j < width; j++) {
                line[j] = palette[data[j]];
            }

            // Each row goes straight into the backdrop through map.directGraphics, reusing one
            // line buffer.
            this.map.directGraphics.drawPixels(line, false, 0, width, 0, i, width, 1, 0, 444);
        }

        input.close();
        this.map.loadedSheet = index;
    }

    /**
     * Small creatures use sprite kind in the first part of monsterSheet. Kinds 90 and up use the
     * 32x32 boss images from offset 19 * 256, four 256-short tiles per boss. Rotation is 90 * ((4
     * - facing) & 3): right 0, down 270, left 180, up 90 degrees.
     */
    private void paintMonster(Graphics graphics, DirectGraphics directGraphics, Monster monster, int x, int y) {
        if (monster.kind >= 90) {
            if (clipToView(graphics, x, y, 32, 32)) {
                directGraphics.drawPixels(monsterSheet, true,
                        19 * 16 * 16 + (monster.kind - 90) * 2 * 2 * 16 * 16, 32, // boss sprites follow the small ones
                        x, y, 32, 32,
                        90 * (4 - monster.facing & 3), // rotate
                        4444);
            }
        } else if (clipToView(graphics, x, y, 16, 16)) {
            directGraphics.drawPixels(monsterSheet, true, monster.kind * 16 * 16, 16, x, y, 16, 16, 90 * (4 - monster.facing & 3), 4444);
        }
    }

    /**
     * Returns false, drawing nothing, when the sprite's box lies fully off screen in map-relative
     * coordinates. Otherwise it narrows the clip to that box so drawPixels cannot spill past it.
     */
    private boolean clipToView(Graphics graphics, int x, int y, int width, int height) {
        if (x + width <= -this.offsetX || y + height <= -this.offsetY
                || x >= this.screenWidth - this.offsetX || y >= this.screenHeight - this.offsetY) {
            return false;
        }
        graphics.setClip(-this.offsetX, -this.offsetY, this.screenWidth - this.offsetX, this.screenHeight - this.offsetY);
        graphics.clipRect(x, y, width, height);
        return true;
    }

    /**
     * Each call grows the border by 3 px and draws the chosen backdrop through four strips (top,
     * left, bottom, right), each wipeWidth wide. On a 128 px wide screen, update ends the wipe
     * after 22 frames, when 66 exceeds 64.
     */
    private void paintWipe(int sheet, Graphics graphics) throws Exception {
        this.wipeWidth += 3;
        this.loadMapImage(sheet);
        Image backdrop = this.map.backdrop;
        graphics.setGrayScale(255);
        graphics.setClip(0, 0, this.screenWidth, this.wipeWidth);
        graphics.drawImage(backdrop, 0, 0, 0);
        graphics.setClip(0, 0, this.wipeWidth, this.screenHeight);
        graphics.drawImage(backdrop, 0, 0, 0);
        graphics.setClip(0, this.screenHeight - this.wipeWidth, this.screenWidth, this.wipeWidth);
        graphics.drawImage(backdrop, 0, 0, 0);
        graphics.setClip(this.screenWidth - this.wipeWidth, 0, this.wipeWidth, this.screenHeight);
        graphics.drawImage(backdrop, 0, 0, 0);
        graphics.setClip(0, 0, this.screenWidth, this.screenHeight);
    }

    /**
     * The portrait sheet comes last in scr.bin; its size comes from its own header, one byte per
     * pixel.
     */
    private void loadPortraits() throws Exception {
        gameCanvas.readHeader(dataStream);
        short[] palette = readPalette(dataStream);
        int size = this.gameCanvas.imageHeight * this.gameCanvas.imageWidth;
        this.portraits = new short[size];

        for (int i = 0; i < size; i++) {
            this.portraits[i] = palette[dataStream.read()];
        }
    }

    private void loadOptional() throws Exception {
    }

    private void loadExtra() throws Exception {
    }

    /**
     * Two sheets fill monsterSheet in turn: first imageCount small sprites of 256 bytes each,
     * then, after a second header and palette, imageCount bosses of four 256-byte chunks. The 9984
     * shorts hold 39 tiles, room for the 19 small sprites paintMonster expects plus five bosses.
     */
    public void loadMonsterSheets() throws Exception {
        int tileOffset = 0;

        gameCanvas.readHeader(dataStream);
        monsterSheet = new short[9984];
        short[] basePalette = readPalette(dataStream);

        byte[] tilePixels = new byte[256];

        for (int rowIndex = 0; rowIndex < gameCanvas.imageCount; rowIndex++) {
            dataStream.read(tilePixels);

            for (int tileIndex = 0; tileIndex < 256; tileIndex++) {
                monsterSheet[tileOffset++] = basePalette[tilePixels[tileIndex]];
            }
        }
        gameCanvas.readHeader(dataStream);
        // The second palette uses the same format readPalette reads, one short per entry.
        short[] largePalette = new short[gameCanvas.paletteSize];

        for (int paletteIndex = 0; paletteIndex < gameCanvas.paletteSize; paletteIndex++) {
            largePalette[paletteIndex] = dataStream.readShort();
        }

        // Each boss's four chunks land back to back as 1024 shorts, which paintMonster reads with
        // a 32 px scan length as one 32x32 image.
        for (int rowIndex = 0; rowIndex < gameCanvas.imageCount; rowIndex++) {
            for (int spriteRow = 0; spriteRow < 4; spriteRow++) {
                dataStream.read(tilePixels);

                for (int tileIndex = 0; tileIndex < 256; tileIndex++) {
                    monsterSheet[tileOffset++] = largePalette[tilePixels[tileIndex]];
                }
            }
        }
    }

    /**
     * The size comes from the last header read, so readHeader must be called first.
     */
    private short[] readPalette(DataInputStream input) throws IOException {
        short[] palette = new short[gameCanvas.paletteSize];

        for (int i = 0; i < gameCanvas.paletteSize; i++) {
            // Each entry is one 16-bit colour, read big-endian as DataInputStream does.
            palette[i] = input.readShort();
        }

        return palette;
    }

    /**
     * Opens scr.bin only when no stream is open; loadGame closes it and sets the field to null
     * after the last sheet.
     */
    private void openDataStream() throws Exception {
        if (dataStream == null) {
            dataStream = new DataInputStream(this.getClass().getResourceAsStream("/scr.bin"));
        }
    }

    /**
     * Draws one slot: the 32x32 portrait in its corner, a 30 px health bar below it (above it for
     * bottom slots), and the slot's damage numbers stacked beside it.
     */
    private void paintAttacker(Graphics graphics, int slot) {
        Monster attacker = this.attackers[slot];
        if (attacker == null || this.attackerTimers[slot] <= 0) {
            return;
        }

        DirectGraphics dg = DirectUtils.getDirectGraphics(graphics);
        boolean isTop = (slot & 2) == 0;
        int startX = 0;
        int startY = 0;
        int step = 1;
        int nameY = 31;
        if ((slot & 1) != 0) {
            startX = this.map.pixelWidth - 32;
        }
        if ((slot & 2) != 0) {
            step = -1;
            startY = this.map.pixelHeight - 32;
            nameY = startY - 3;
        }
        // 8192 is DirectGraphics.FLIP_HORIZONTAL: portraits in slots 0 and 2 on the left are
        // mirrored, those in 1 and 3 are not.
        dg.drawPixels(this.portraits, false, 32 * 32 * attacker.portrait, 32, startX, startY, 32, 32, 8192 * (slot + 1 & 1), 444);
        int barWidth = 0;
        // Width is 30 * hp / maxHp, at least 1 while alive and never negative; hp 1 of 40 gives 0,
        // which is raised to 1.
        if (attacker.maxHp > 0) {
            barWidth = 30 * attacker.hp / attacker.maxHp;
        }
        if (barWidth == 0 && attacker.hp > 0) {
            ++barWidth;
        }
        if (barWidth < 0) {
            barWidth = 0;
        }
        dg.setARGBColor(0);
        graphics.fillRect(startX, nameY, 32, 4);
        // Red stays at 255 while green and blue follow remaining health: full health is white, and
        // hp 20 of 40 gives 127 for both.
        int colorValue = 255 * attacker.hp / attacker.maxHp;
        dg.setARGBColor(16711680 | colorValue << 8 | colorValue);
        graphics.fillRect(startX + 1, nameY + 1, barWidth, 2);
        // The rest of the 30 px bar is filled dark grey.
        dg.setARGBColor(4342338);
        graphics.fillRect(startX + 1 + barWidth, nameY + 1, 30 - barWidth, 2);

// Draw popup
        boolean rightSide = (slot & 1) != 0;
        // Numbers sit just outside the portrait, to its right for left slots and right-aligned to
        // its left for right slots. They stack downward for top slots and upward for bottom ones.
        int popupX = startX + (rightSide ? -1 : 32);
        int popupY = startY + (isTop ? 0 : 24);

        int popupCount = this.damagePopups[slot * 10 + 8];
        int firstTimer = this.damagePopups[slot * 10 + 4];
        // Once the oldest number's timer goes negative, the stack slides by that much, up to 6 px,
        // before update drops that number.
        if (firstTimer < 0) {
            popupY += firstTimer * step;
        }

        for (int n = 0; n < popupCount; n++) {
            this.drawNumber(graphics, this.damagePopups[slot * 10 + n], popupX, popupY, rightSide, true);
            popupY += step * 7;
        }
    }

    // Draw popup number (delta size, position, direction)
    private int drawNumber(Graphics graphics, int value, int drawX, int drawY, boolean alignRight, boolean showSign) {
        // Digit images are drawn 6 px apart on a 7 px tall black box, with a sign first when
        // showSign is set or the value is negative. The return value is the far edge: the right
        // edge when drawing rightward, the new left edge when right-aligned.
        int digits = 1;

        // Clamping to seven digits keeps every digit index within powersOfTen's seven entries.
        if (value < -9999999) {
            value = -9999999;
        } else if (value > 9999999) {
            value = 9999999;
        }

        boolean isNegative = value < 0;
        if (isNegative) {
            value = -value;
        }

        // Calculate digit count
        if (value >= 1000000) {
            digits = 7;
        } else if (value >= 100000) {
            digits = 6;
        } else if (value >= 10000) {
            digits = 5;
        } else if (value >= 1000) {
            digits = 4;
        } else if (value >= 100) {
            digits = 3;
        } else if (value >= 10) {
            digits = 2;
        }

        // Compute total drawing width (with sign, with +/-)
        int totalWidth = digits * 6 + (showSign || isNegative ? 6 : 0);

        // Align drawX properly based on alignment flag
        int endX = drawX + totalWidth;
        if (alignRight) {
            drawX -= totalWidth;
            endX = drawX;
        }

        // Fill black background box
        graphics.setGrayScale(0);
        graphics.fillRect(drawX, drawY, totalWidth + 1, 7);
        drawX++;
        drawY++;

        if (showSign || isNegative) {
            graphics.drawImage(digitImages[isNegative ? 10 : 11], drawX, drawY, 0);
            drawX += 6;
        }

        // Runs from the highest needed power down: for 42, i is 5 (divisor 10, digit 4) and then 6
        // (divisor 1, digit 2).
        for (int i = 7 - digits; i < 7; i++) {
            int digitValue = value / powersOfTen[i];
            graphics.drawImage(digitImages[digitValue], drawX, drawY, 0);
            value -= digitValue * powersOfTen[i];
            drawX += 6;
        }

        return endX;
    }

    /**
     * Menu commands common to every screen are handled first; each switches screen and remembers
     * previousState. Other commands are read by the current state. Returning to the canvas menu
     * restores previousState through gameCanvas.showMenu.
     */
    public void commandAction(Command command, Displayable displayable) {
        if (command == resumeCommand) {
            showScreen(canvas);
            return;
        }
        if (command == exitCommand) {
            midlet.quit();
            return;
        }
        // A null command jumps ahead: depth 10, the top weapon and armour tiers, levelUp repeated
        // to level 20, then the entry screen with pendingAction 2 to build the level.
        if (command == null) {
            depth = 10;
            weaponTier = 3;
            armorTier = 4;
            while (level < 20) {
                levelUp();
            }
            state = 8;
            painted = false;
            showScreen(canvas);
            gameCanvas.refresh();
            pendingAction = 2;
            return;
        }
        if (command == returnCommand) {
            state = previousState;
            gameCanvas.showMenu();
            return;
        }
        // Select is also on slotList, so while that list is open (state 11) it must fall through
        // and pick a slot instead of reopening the list.
        if (command == selectCommand && state != 11) {
            previousState = state;
            state = 11;
            refreshSlotLabels();
            showScreen(slotList);
            return;
        }
        if (command == aboutCommand) {
            previousState = state;
            state = 17;
            showScreen(aboutForm);
            return;
        }
        if (command == guideCommand) {
            selectedPage = 0;
            previousState = state;
            state = 16;
            showScreen(guidePages[0]);
            return;
        }
        if (command == scoresCommand) {
            previousState = state;
            state = 20;
            buildScoreForm();
            showScreen(scoreForm);
            return;
        }
        switch (state) {
            case 11: {
                // base is the start of the chosen 32-byte slot, whose byte 0 is non-zero for a
                // used slot.
                int base = (selectedSlot = slotList.getSelectedIndex()) * 32;
                if (command != List.SELECT_COMMAND && command != selectCommand) {
                    if (command == backCommand) {
                        state = previousState;
                        gameCanvas.showMenu();
                    }
                    if (command == deleteCommand) {
                        // Zeroing byte 0 marks the slot empty in memory only; the store is
                        // rewritten on the next saveRecord.
                        saveData[base] = 0;
                        refreshSlotLabels();
                    }
                    break;
                }
                painted = false;
                // An empty slot starts a new game on screen 7. A used one restores its fields over
                // initPlayer's defaults and opens screen 8. Both screens start the level build
                // once painted.
                if (saveData[base] == 0) {
                    initPlayer();
                    state = 7;
                } else {
                    initPlayer();
                    loadSlot();
                    state = 8;
                }
                loadStep = 0;
                painted = false;
                removeGameCommands();
                showScreen(canvas);
                gameCanvas.refresh();
                return;
            }
            case 16:
                if (command == nextCommand) {
                    // & 3 keeps the page within 0 to 3.
                    selectedPage = selectedPage + 1 & 3;
                    showScreen(guidePages[selectedPage]);
                    return;
                }
                // fall through
            case 17:
            case 20:
                // The back command on the last guide page, the about form or the scores form
                // returns to the screen shown before.
                System.out.println("returning to " + previousState);
                state = previousState;
                gameCanvas.showMenu();
                break;
            case 18:
                if (command == continueCommand) {
                    // Continue costs 5% of exp (1000 becomes 950), refills hp, restores one pill
                    // and one elixir, and clears lingering damage and stun. damageTaken of 100
                    // feeds the rebuilt level. depth is unchanged, so the same depth is built
                    // again.
                    player.exp = player.exp * 95 / 100;
                    player.hp = player.maxHp;
                    damageTaken = 100;
                    state = 8;
                    healingPills = 1;
                    elixirCount = 1;
                    lingerTurns = 0;
                    stunTicks = 0;
                    requestRepaint();
                    showScreen(canvas);
                    break;
                }
                if (command == giveUpCommand) {
                    gameOver();
                }
                break;
            case 21:
                if (command == okCommand) {
                    state = 6;
                    // The score is inserted before saveRecord, so the record written contains it.
                    insertHighScore(player.exp, nameBox.getString());
                    addGameCommands();
                    showScreen(canvas);
                    canvas.repaint();
                    saveRecord(this);
                }
                break;
            default:
                break;
        }
    }

    private void showScreen(Displayable newScreen) {
        this.midlet.display.setCurrent(newScreen);
    }

    /**
     * Ends the run. The slot is emptied and saved at once; then the name box opens if exp beats
     * any table entry, otherwise play returns to the title.
     */
    private void gameOver() {
        player.maxHp = 0;
        saveData[selectedSlot * 32] = 0;
        saveRecord(this);
        if (isHighScore(player.exp)) {
            state = 21;
            showScreen(nameBox);
        } else {
            addGameCommands();
            state = 6;
            showScreen(canvas);
        }
    }

    /**
     * Slot layout, 32 bytes: 0 maxHp (non-zero marks the slot used), 1-3 stats, 4,5,8,9 exp
     * little-endian, 6 level, 7 depth, 10 and 11 tier<<4 | enchant nibble, 12 pills, 13 elixirs,
     * 14-15 damageTaken, 16 hp, 17 lingerTurns. maxHp and hp are read back unsigned, so they
     * round-trip within 1..255.
     */
    public void saveSlot() {
        int base = selectedSlot * 32;
        byte[] save = saveData;
        save[base] = (byte) player.maxHp;
        save[base + 1] = player.strength;
        save[base + 2] = player.dexterity;
        save[base + 3] = player.constitution;
        // exp is split into bytes 4, 5, 8 and 9, from low byte to high; loadSlot reassembles them
        // in the same order.
        save[base + 4] = (byte) (player.exp & 0xFF);
        save[base + 5] = (byte) ((player.exp >> 8) & 0xFF);
        save[base + 6] = level;
        save[base + 7] = depth;
        save[base + 8] = (byte) ((player.exp >> 16) & 0xFF);
        save[base + 9] = (byte) ((player.exp >> 24) & 0xFF);
        // The low nibble holds the enchant: -1 & 0xF is 15, which loadSlot turns back into -1, and
        // enchants 0 to 14 round-trip unchanged.
        save[base + 10] = (byte) ((armorTier << 4) | (player.armorEnchant & 0xF));
        save[base + 11] = (byte) ((weaponTier << 4) | (player.weaponEnchant & 0xF));
        save[base + 12] = healingPills;
        save[base + 13] = elixirCount;
        save[base + 14] = (byte) (damageTaken & 0xFF);
        save[base + 15] = (byte) ((damageTaken >> 8) & 0xFF);
        save[base + 16] = (byte) player.hp;
        if (lingerTurns < -1) {
            lingerTurns = -1;
        }
        save[base + 17] = (byte) lingerTurns;
    }

    /**
     * Reads a slot in saveSlot's layout. It must follow initPlayer, which sets the fields a slot
     * does not hold.
     */
    private void loadSlot() {
        int base = selectedSlot * 32;
        player.hp = player.maxHp = saveData[base] & 0xFF;
        player.strength = saveData[base + 1];
        player.dexterity = saveData[base + 2];
        player.constitution = saveData[base + 3];
        player.exp = (saveData[base + 4] & 0xFF)
                | ((saveData[base + 5] & 0xFF) << 8)
                | ((saveData[base + 8] & 0xFF) << 16)
                | ((saveData[base + 9] & 0xFF) << 24);
        level = saveData[base + 6];
        depth = saveData[base + 7];
        byte armorByte = saveData[base + 10];
        // The shift works on the signed byte; tiers up to 7 come back intact, so tier 4 with
        // enchant 2 (0x42) gives 4 and 2.
        armorTier = (byte) (armorByte >> 4);
        player.armorEnchant = (byte) (armorByte & 15);
        if (player.armorEnchant == 15) {
            player.armorEnchant = -1;
        }
        byte weaponByte = saveData[base + 11];
        weaponTier = (byte) (weaponByte >> 4);
        // The player's sprite in monsterSheet is indexed by weapon tier, so the hero drawn changes
        // with the weapon.
        player.kind = weaponTier;
        player.weaponEnchant = (byte) (weaponByte & 15);
        if (player.weaponEnchant == 15) {
            player.weaponEnchant = -1;
        }
        healingPills = saveData[base + 12];
        elixirCount = saveData[base + 13];
        nextLevelExp = expForLevel(level);
        damageTaken = (saveData[base + 14] & 0xFF) | ((saveData[base + 15] & 0xFF) << 8);
        player.hp = saveData[base + 16] & 0xFF;
        if (player.hp == 0 || player.hp > player.maxHp) {
            player.hp = (byte) (player.maxHp / 2);
        }
        lingerTurns = saveData[base + 17];
    }

    // Key input: convert key code to game action and apply pending key
    public void keyEvent(int keyCode, boolean pressed) {
        if (pressed) {
            // Negative device codes become game actions such as UP 1 or FIRE 8. Positive codes,
            // such as KEY_NUM 48-57 and KEY_STAR 42, are kept. Only the last key before a tick is
            // used.
            if (keyCode < 0) {
                keyCode = canvas.getGameAction(keyCode);
            }
            pendingKey = keyCode;
        }
    }

    /**
     * Turns one key into the player's action and returns whether to repaint. Direction keys turn
     * the player even when the step is blocked; 7 and 9 use a pill or an elixir; centre or 5 picks
     * up equipment or opens the status screen.
     */
    private boolean handleAction(int action) {
        final int OP_IGNORE = -1;
        final int OP_DPAD_UP = 1;
        final int OP_DPAD_LEFT = 2;
        final int OP_DPAD_RIGHT = 5;
        final int OP_DPAD_DOWN = 6;
        final int OP_DPAD_CENTER = 8;
        final int OP_DIGIT_2 = 50;
        final int OP_DIGIT_4 = 52;
        final int OP_DIGIT_5 = 53;
        final int OP_DIGIT_6 = 54;
        final int OP_DIGIT_7 = 55;
        final int OP_DIGIT_8 = 56;
        final int OP_DIGIT_9 = 57;
        final int ACTION_DESCEND = 1;
        final int PHASE_MOVE = 4;
        final int ACTION_STATUS = 10;

        if (action == OP_IGNORE) {
            return false;
        }
        boolean stateChanged = false;
        boolean moved = false;
        boolean didUseItem = false;
        int destX = player.posX;
        int destY = player.posY;
        int posX = player.posX;
        int posY = player.posY;
        // Cleared first because isPassable only sets it when the probed tile holds a creature.
        bumped = false;

        switch (action) {
            case OP_DPAD_UP:
            case OP_DIGIT_2:
                if (isPassable(posX, posY - 1, true)) {
                    --destY;
                    moved = true;
                }
                player.facing = 3; // up
                stateChanged = true;
                break;

            case OP_DPAD_DOWN:
            case OP_DIGIT_8:
                if (isPassable(posX, posY + 1, true)) {
                    moved = true;
                    ++destY;
                }
                player.facing = 1; // down
                stateChanged = true;
                break;

            case OP_DPAD_LEFT:
            case OP_DIGIT_4:
                if (isPassable(posX - 1, posY, true)) {
                    moved = true;
                    --destX;
                }
                player.facing = 2; // left
                stateChanged = true;
                break;

            case OP_DPAD_RIGHT:
            case OP_DIGIT_6:
                if (isPassable(posX + 1, posY, true)) {
                    moved = true;
                    ++destX;
                }
                player.facing = 0; // right
                stateChanged = true;
                break;

            case OP_DIGIT_7:
                if (this.healingPills > 0 && this.player.hp < this.player.maxHp) {
                    this.healingPills--;
                    this.lingerTurns /= 2;
                    int missingHp = this.player.maxHp - this.player.hp;
                    // A pill heals 30 plus GameTables.random(18) percent of maxHp, capped at the
                    // missing hp: maxHp 50 with a roll of 10 heals 20. It also halves lingering
                    // damage.
                    int heal = this.player.maxHp * (GameTables.random(18) + 30) / 100;
                    if (missingHp < heal) heal = missingHp;
                    addDamagePopup(0, heal);
                    this.player.hp += heal;
                    didUseItem = true;
                    stateChanged = true;
                }
                break;

            case OP_DIGIT_9:
                if (this.elixirCount > 0 && this.player.hp < this.player.maxHp) {
                    this.elixirCount--;
                    this.lingerTurns = 0;
                    // An elixir heals exactly the missing hp and ends lingering damage.
                    int heal = this.player.maxHp - this.player.hp;
                    addDamagePopup(0, heal);
                    this.player.hp += heal;
                    didUseItem = true;
                    stateChanged = true;
                }
                break;

            case OP_DPAD_CENTER:
            case OP_DIGIT_5:
                if (this.itemUnderfoot != null) {
                    Equipment item = itemUnderfoot;

                    if (item.kind == 10) {
                        // Armor item pickup logic
                        if (this.armorTier > 0) {
                            // The worn armour is dropped as a new item on this tile. That item is
                            // on groundItems at the same tile, so pickUpItem below leaves the
                            // tile's 0x80 flag set.
                            Equipment existing = takeItem();
                            existing.tileX = this.player.posX;
                            existing.tileY = this.player.posY;
                            existing.kind = 10;
                            existing.setArmor(this.armorTier - 1, this.player.armorEnchant);
                        }
                        // An armour item's bonus carries grade minus 1 in its high byte and the
                        // enchant in its low byte: 0x0203 gives tier 3 with enchant 3.
                        this.armorTier = (byte) ((item.bonus >> 8) + 1);
                        this.player.armorEnchant = (byte) (item.bonus & 0xFF);
                        pickUpItem(item);
                    } else if (item.kind == 13 || item.kind == 11 || item.kind == 12) {
                        // Weapon item pickup logic
                        if (this.weaponTier > 0) {
                            Equipment existing = takeItem();
                            existing.tileX = this.player.posX;
                            existing.tileY = this.player.posY;
                            existing.kind = 10 + this.weaponTier;
                            existing.setWeapon(this.weaponTier - 1, this.player.weaponEnchant);
                        }
                        // Weapon kinds 11, 12 and 13 become tiers 1, 2 and 3; only the low byte of
                        // bonus is the enchant.
                        this.weaponTier = (byte) (item.kind - 11 + 1);
                        this.player.weaponEnchant = (byte) (item.bonus & 0xFF);
                        pickUpItem(item);
                        this.player.kind = this.weaponTier;
                    }

                    this.itemUnderfoot = null;
                } else {
                    // With nothing to pick up, the centre key opens the status screen as the
                    // pending step.
                    pendingAction = ACTION_STATUS;
                }
                stateChanged = true;
                break;
        }

        if (moved) {
            // A move passes the turn; only the stairs below replace this with a descent.
            pendingAction = PHASE_MOVE;
            int destIndex = destX + destY * 32;
            // The occupied bit must follow the player. Otherwise isPassable would keep blocking
            // the old tile and let creatures into the new one.
            tileFlags[posX + posY * 32] &= ~0x40; // clear occupied flag
            tileFlags[destIndex] |= 0x40;

            // Every tenth depth: entering the boss area sets the door tile
            if ((tileFlags[destIndex] & 7) == 0 && (depth % 10 == 0) && destX >= GameTables.bossArea[0] && destY > GameTables.bossArea[1] && destX <= GameTables.bossArea[2] && destY < GameTables.bossArea[3]) {
                setTile(GameTables.doorX, GameTables.doorY, 3);
            }

            // Regeneration counter
            int constMod = player.constitution - 5;
            // Constitution 5 adds 5 per step, one hp every 20 steps; constitution 11 adds 11 + 36
            // / 15 = 13.
            fatigue += player.constitution + constMod * constMod / 15;

            if (fatigue > 99) {
                fatigue -= 100;
                if (player.hp < player.maxHp) {
                    addDamagePopup(0, 1);
                    player.hp++;
                }
            }

            // Walking through a locked door uses up the key
            if (tiles[destIndex] == 3) {
                setTile(destX, destY, 4);
                hasKey = false;
            }

            map.markVisited(destX, destY);
            itemUnderfoot = null;
            if ((tileFlags[destIndex] & 0x80) != 0) {  // items on this tile
                // itemAt returns the first list entry on this tile; findStackedItem yields the
                // later ones in list order.
                Equipment item = itemAt(destX, destY);

                // nextItem is fetched before the switch because pickUpItem relinks item.nextItem
                // into the free list, so the walk could not go on through item afterwards.
                do {
                    Equipment nextItem = findStackedItem(item);

                    switch (item.kind) {
                        // Stairs end the level. depth goes up here, before enterLevel builds the
                        // next level. After a boss kill, the wipe leads to the boss screen (14 or
                        // 19) instead of the entry screen 8.
                        case 5: // Stairs down
                            pendingAction = ACTION_DESCEND;
                            if (!bossDefeated) {
                                transitionKind = -1;
                                nextStateAfterAnim = 8;
                            } else {
                                nextStateAfterAnim = transitionKind;
                            }
                            // As on death, stateTicks = 2 starts the wipe in this same tick, so
                            // no key is taken as a move between the step and the wipe.
                            stateTicks = 2;
                            depth++;
                            break;

                        case 14: // Healing Pill
                            // Pills and elixirs stop at 9; at the cap the item stays on the floor.
                            if (healingPills < 9) {
                                healingPills++;
                                pickUpItem(item);
                            }
                            break;

                        case 15: // Elixir
                            if (elixirCount < 9) {
                                elixirCount++;
                                pickUpItem(item);
                            }
                            break;

                        case 16: // Key
                            hasKey = true;
                            pickUpItem(item);
                            break;

                        default:
                            // Store the item as collectible/selectable
                            itemUnderfoot = item;
                            // Moved to the head so itemAt finds it first on this tile. When
                            // several equipment items share the tile, the last one walked becomes
                            // itemUnderfoot.
                            moveItemToFront(item);
                            break;
                    }
                    item = nextItem;
                } while (item != null);
            }
            player.posX = destX;
            player.posY = destY;
            map.centerOn(player.posX, player.posY);
        } else if (bumped) {
            // Walked into a monster: attack it
            fatigue -= 4;
            if (fatigue < 0) fatigue = 0;
            itemUnderfoot = null;
            attack(player, collidedMonster);
        } else if (didUseItem) {
            // Using a pill or an elixir passes the turn without moving.
            pendingAction = PHASE_MOVE;
        }

        return stateChanged;
    }

    /**
     * item must already be on groundItems. A missing item would make the list skip from its head
     * to item.nextItem.
     */
    private void moveItemToFront(Equipment item) {
        Equipment itemBefore = null;
        Equipment prev = null;
        Equipment current = groundItems;

        // Find the previous node and the one to move
        while (current != null) {
            if (current == item) {
                itemBefore = prev;
            }
            prev = current;
            current = current.nextItem;
        }

        // Remove item from the list
        if (itemBefore != null) {
            itemBefore.nextItem = item.nextItem;
        } else {
            groundItems = item.nextItem;
        }

        // Move to front
        item.nextItem = groundItems;
        groundItems = item;
    }

    /**
     * Any key but '*' returns to play. Three presses of '*' add one elixir and restart the count.
     * Returns whether to repaint.
     */
    private boolean handleStatusKey(int keyCode) {
        final int KEY_STAR = 42; // '*'
        final int KEY_NONE = -1;

        if (keyCode == KEY_STAR) {
            comboCount++;

            if (comboCount > 2) {
                elixirCount++;
                comboCount = 0;
            }
        } else if (keyCode != KEY_NONE) {
            state = 0;
            return true; // redraw
        }
        return false; // no change
    }

    // Refresh save slot labels
    private void refreshSlotLabels() {
        for (int slot = 0; slot < 3; slot++) {
            // Used slots show level (byte 6) and depth (byte 7) from their block; empty ones show
            // the empty-slot text.
            if (saveData[slot * 32] == 0) {
                slotList.set(slot, (1 + slot) + ". " + emptySlotText, null);
            } else {
                slotList.set(slot, (1 + slot) + ". \u7b49\u7ea7 " + saveData[slot * 32 + 6] + " \u6697\u7262 " + saveData[slot * 32 + 7], null);
            }
        }
    }

    /**
     * Returns the next entry after item in groundItems on the same tile, or null; entries before
     * item are not searched.
     */
    private Equipment findStackedItem(Equipment item) {
        Equipment current = item.nextItem;

        // Find other items with the same tileX and tileY
        while (current != null) {
            if (current.tileX == item.tileX && current.tileY == item.tileY) {
                return current;
            }
            current = current.nextItem;
        }

        return null;
    }

    /**
     * One pass unlinks item from groundItems and notes whether any other item shares its tile; the
     * item then goes onto freeItems. The 0x80 flag is cleared only when nothing else is left on
     * the tile. item must be on groundItems.
     */
    private void pickUpItem(Equipment item) {
        Equipment previous = null;
        Equipment current = groundItems;
        Equipment itemBefore = null;
        boolean shouldClearFlag = true;

        // Scan the list for the item to remove and check if another item is at same tileX and tileY
        while (current != null) {
            if (current == item) {
                itemBefore = previous;
            } else if (current.tileX == item.tileX && current.tileY == item.tileY) {
                shouldClearFlag = false;
            }

            previous = current;
            current = current.nextItem;
        }

        // Remove the item from the list
        if (itemBefore != null) {
            itemBefore.nextItem = item.nextItem;
        } else {
            groundItems = item.nextItem;
        }

        // Reclaim it to the pool
        item.nextItem = freeItems;
        freeItems = item;

        // Remove flag if no more items on tile
        if (shouldClearFlag) {
            tileFlags[item.tileX + item.tileY * 32] &= ~0x80;
        }
    }

    /**
     * The 0x80 flag is checked first, so empty tiles skip the list walk. Returns the matching
     * entry nearest the head.
     */
    private Equipment itemAt(int posX, int posY) {
        if ((tileFlags[posX + posY * 32] & 0x80) == 0) {
            return null;
        }
        Equipment search = groundItems;
        while (search != null) {
            if (search.tileX == posX && search.tileY == posY) {
                break;
            }
            search = search.nextItem;
        }
        return search;
    }

    /**
     * One turn for a creature other than the player; returns whether a visible change needs a
     * repaint. It chases the player in sight and toward the last spot seen for a few turns,
     * attacks when orthogonally adjacent, may skip turns against a more dexterous player, and
     * otherwise wanders or steps greedily.
     */
    private boolean moveMonster(Monster mon) {
        int sizeSubtraction = mon.kind >= 90 ? 1 : 0;
        // Set first so that, whatever follows, the next tick or the chained processPendingState
        // call gives the turn to the next creature.
        pendingAction = 4;

        // Creatures with portrait 0 do not act, and none act once the player is dead.
        if (mon.portrait > 0 && this.player.hp > 0) {
            mon.pathTimer--;

            mon.canSee = this.map.canSee(mon.posX, mon.posY, this.player.posX, this.player.posY);

            if (mon.canSee) {
                // Seeing the player renews a 10-turn memory. The decrement above runs first, so
                // after losing sight the creature chases for 9 more turns.
                mon.pathTimer = 10;
                mon.targetX = this.player.posX;
                mon.targetY = this.player.posY;
            }

            if (mon.pathTimer > 0) {
                int dx = mon.targetX - mon.posX;
                int dy = mon.targetY - mon.posY;

                // A boss covers its position plus one tile to the right and one below, so each
                // positive gap is one tile shorter.
                if (sizeSubtraction != 0 && (dx > 0 || dy > 0)) {
                    dx -= dx > 0 ? 1 : 0;
                    dy -= dy > 0 ? 1 : 0;
                }

                int stepX = 0;
                int stepY = 0;

                if (dx > 0) {
                    stepX = 1;
                } else if (dx < 0) {
                    stepX = -1;
                    dx = -dx;
                }

                if (dy > 0) {
                    stepY = 1;
                } else if (dy < 0) {
                    stepY = -1;
                    dy = -dy;
                }

                int destX = mon.posX;
                int destY = mon.posY;
                byte originalFacing = mon.facing;

                // Attacks only from exactly one tile away on one axis, and only when the target is
                // the player's current position rather than a remembered one.
                if ((dx == 1 && dy == 0 || dx == 0 && dy == 1)
                        && mon.targetX == this.player.posX
                        && mon.targetY == this.player.posY) {

                    if (stepX > 0) {
                        mon.facing = 0;
                    } else if (stepX < 0) {
                        mon.facing = 2;
                    } else if (stepY > 0) {
                        mon.facing = 1;
                    } else {
                        mon.facing = 3;
                    }

                    this.attack(mon, this.player);
                    return false;
                }

                // Against a player with more dexterity, the creature acts with chance 100 minus 8
                // per point, floored at 15: a gap of 3 gives 76.
                int playerDex = this.player.dexterity - mon.dexterity;
                if (playerDex > 0) {
                    int chance = 100 - playerDex * 8;
                    if (chance < 15) {
                        chance = 15;
                    }

                    if (!GameTables.chance(chance)) {
                        return false;
                    }
                }

                // 20% chance to move randomly if visible, 40% if not visible
                if (mon.canSee && GameTables.chance(20) || !mon.canSee && GameTables.chance(40)) {
                    // Wandering turns the facing by GameTables.random(3) - 1 and tries one tile
                    // that way; & 3 keeps the facing within 0 to 3.
                    int adjust = GameTables.random(3) - 1;
                    int newFacing = originalFacing + adjust & 3;

                    switch (newFacing) {
                        case 0: destX++; break;
                        case 1: destY++; break;
                        case 2: destX--; break;
                        case 3: destY--; break;
                    }

                    if (canStep(mon, newFacing, destX, destY) && tryStep(mon, newFacing, destX, destY)) {
                        return true;
                    }
                } else {
                    if (dx > 0 || dy > 0) {
                        int newDir;
                        // The larger gap is closed first, falling back to the other axis; when the
                        // gaps are equal, the vertical step is tried first.
                        if (dx > dy) {
                            newDir = stepX < 0 ? 2 : 0;
                            if (canStep(mon, newDir, destX + stepX, destY)) {
                                destX += stepX;
                            } else {
                                newDir = stepY < 0 ? 3 : 1;
                                if (canStep(mon, newDir, destX, destY + stepY)) {
                                    destY += stepY;
                                }
                            }
                        } else {
                            newDir = stepY < 0 ? 3 : 1;
                            if (canStep(mon, newDir, destX, destY + stepY)) {
                                destY += stepY;
                            } else {
                                newDir = stepX < 0 ? 2 : 0;
                                if (canStep(mon, newDir, destX + stepX, destY)) {
                                    destX += stepX;
                                }
                            }
                        }

                        mon.facing = (byte) newDir;

                        if ((destX != mon.posX || destY != mon.posY)
                                && tryStep(mon, newDir, destX, destY)) {
                            return true;
                        }
                    }
                }
            }

            // Blocked creatures, and moves that tryStep reports out of view, fall through here, so
            // pendingAction 4 runs the next creature within this tick. Only visible moves, attacks
            // and skipped turns end the tick. An exception counts as no repaint.
            try {
                return processPendingState();
            } catch (Exception e) {
                return false;
            }
        }

        return false;
    }

    // Try to move monster to a new position
    private boolean tryStep(Monster mon, int direction, int newX, int newY) {
        // A 2x2 boss frees its trailing edge and takes its leading edge. From (5,5) going east,
        // tiles 165 and 197 are freed and 167 and 199, that is (7,5) and (7,6), are taken.
        if (mon.kind >= 90) { // large monsters cover 2x2 tiles
            int vacated1 = mon.posX + mon.posY * 32;
            int vacated2;
            int occupied1;
            int occupied2;

            if (direction == 0) { // east
                vacated2 = vacated1 + 32;
                occupied1 = vacated1 + 2;
                occupied2 = vacated2 + 2;
            } else if (direction == 1) { // south
                vacated2 = vacated1 + 1;
                occupied1 = vacated1 + 64;
                occupied2 = vacated2 + 64;
            } else if (direction == 2) { // west
                vacated1++;
                vacated2 = vacated1 + 32;
                occupied1 = vacated1 - 2;
                occupied2 = vacated2 - 2;
            } else { // north
                vacated1 += 32;
                vacated2 = vacated1 + 1;
                occupied1 = vacated1 - 64;
                occupied2 = vacated2 - 64;
            }

            tileFlags[vacated1] &= ~0x40;
            tileFlags[vacated2] &= ~0x40;
            tileFlags[occupied1] |= 0x40;
            tileFlags[occupied2] |= 0x40;
            mon.facing = (byte) direction;
            mon.posX = newX;
            mon.posY = newY;

            // Whether the creature is now in view decides whether the move ends the tick with a
            // repaint.
            return this.map.isVisible(mon.posX, mon.posY);
        }

        tileFlags[mon.posX + mon.posY * 32] &= ~0x40;
        mon.facing = (byte) direction;
        mon.posX = newX;
        mon.posY = newY;
        tileFlags[mon.posX + mon.posY * 32] |= 0x40;

        return this.map.isVisible(mon.posX, mon.posY);
    }

    // Check if a monster can move safely in the direction
    private boolean canStep(Monster mon, int direction, int targetX, int targetY) {
        boolean isClear;

        // For a boss, targetX and targetY are the new top-left corner. Only the two tiles entering
        // its body are checked, because the other two are its own and carry the occupied bit. East
        // checks column targetX + 1, west column targetX, south row targetY + 1, north row
        // targetY.
        if (mon.kind >= 90) { // large monsters cover 2x2 tiles
            if (direction == 0) { // east
                isClear = this.isPassable(targetX + 1, targetY, false);
                isClear = isClear && this.isPassable(targetX + 1, targetY + 1, false);
            } else if (direction == 2) { // west
                isClear = this.isPassable(targetX, targetY, false);
                isClear = isClear && this.isPassable(targetX, targetY + 1, false);
            } else if (direction == 1) { // south
                isClear = this.isPassable(targetX, targetY + 1, false);
                isClear = isClear && this.isPassable(targetX + 1, targetY + 1, false);
            } else { // north
                isClear = this.isPassable(targetX, targetY, false);
                isClear = isClear && this.isPassable(targetX + 1, targetY, false);
            }
        } else {
            isClear = this.isPassable(targetX, targetY, false);
        }

        return isClear;
    }

    // One melee attack from attacker against target
    private void attack(Monster attacker, Monster target) {
        // pendingAction 3 starts the attack animation, two ticks in state 3 and two in state 5,
        // after which pendingAction 4 passes the turn.
        pendingAction = 3;
        focusMonster = attacker;
        // Both sides get a portrait slot; the numbers go to the target's slot.
        int popupIndex = assignAttackSlot(target);
        assignAttackSlot(attacker);

        // The attack hits when GameTables.random(accuracy) falls below twice the attacker's
        // dexterity: dexterity 5 against 5 hits on 10 of 15. Armour on the player lowers accuracy
        // by (armorTier + 1) / 2, so tier 3 lowers it by 2.
        int accuracy = attacker.dexterity * 2 + target.dexterity;

        // Adjust for target's armor if the target is the player
        if (target == player) {
            accuracy -= (armorTier + 1) / 2;
        }

        // Resolve hit checking
        if (GameTables.random(accuracy) < attacker.dexterity * 2) {
            int maxDamage = attacker.strength + 1;
            if (maxDamage < 1) {
                maxDamage = 1;
            }

            // Two rolls of GameTables.random(strength + 1), plus the weapon enchant. The player
            // doubles this with chance weaponTier * 2.
            int damage = GameTables.random(maxDamage) + GameTables.random(maxDamage) + attacker.weaponEnchant;

            // Critical effect for player weapons
            if (attacker == player && GameTables.chance(weaponTier * 2)) {
                damage *= 2;
            }

            // Reduce by target's defense
            int netDamage = damage - target.armorEnchant;
            if (netDamage < 1) {
                netDamage = 1;
            }

            int constitutionFactor = target.constitution + 1;
            if (target == player) {
                constitutionFactor += armorTier;
            }

            // Constitution, plus armour tier for the player, absorbs a random part: net 6 against
            // constitution 3 loses GameTables.random(4).
            int finalDamage = netDamage - GameTables.random(constitutionFactor < netDamage ? constitutionFactor : netDamage);

            // Track damage taken by the player
            if (target == player) {
                damageTaken += finalDamage;
            }

            // damageTaken sums the damage the player takes this level. enterLevel reports it to
            // GameTables.buildLevel as a percent of maxHp: 30 damage with maxHp 60 gives 50.
            target.hp -= finalDamage;
            tookHit = true;
            addDamagePopup(popupIndex, -finalDamage);

            // Stun chance
            if (target == player && attacker.stunChance > 0 && stunTicks <= 0 && GameTables.chance(attacker.stunChance)) {
                // Each stun weakens its source to a third of its chance. A new stun cannot start
                // while the player is still stunned, and each stun skips four player turns.
                attacker.stunChance /= 3;
                stunTicks = 4;
            }

            // Lingering damage chance
            if (target == player && attacker.lingerChance > 0 && GameTables.chance(attacker.lingerChance)) {
                // lingerChance 25 at depth 5 adds (15 + 25) * 70 / 400 = 7 turns, and the source's
                // chance halves.
                lingerTurns += (15 + attacker.lingerChance) * (this.depth * 4 + 50) / 400;
                attacker.lingerChance /= 2;
            }

            // Check death and reward exp if target dies
            if (handleDeath(target)) {
                // The killer, creature or player, gains the target's exp; a player kill raises at
                // most one level here.
                attacker.exp += target.exp;
                if (attacker == player && player.exp >= nextLevelExp) {
                    levelUp();
                }
            }
        } else {
            tookHit = false;
        }
    }

    // Handle monster death logic
    private boolean handleDeath(Monster mon) {
        if (mon.hp > 0) {
            return false; // still alive
        }

        if (mon != player) {
            releaseMonster(mon);
        }

        // chance to drop an item where the monster died
        if (GameTables.chance(15 + depth / 6)) {
            Equipment item = takeItem();
            item.tileX = mon.posX;
            item.tileY = mon.posY;
            item.kind = 10 + GameTables.pick(dropTypes);
            item.generate(depth);
            tileFlags[item.tileX + item.tileY * 32] |= 0x80;
        }

        return true;
    }

    /**
     * Raises one random stat, adds 3 maxHp and heals fully, showing the heal in slot 0; each call
     * gains exactly one level.
     */
    private void levelUp() {
// raise a random stat
        int stat = GameTables.random(3);
        if (stat == 0) {
            player.strength++;
        } else if (stat == 1) {
            player.dexterity++;
        } else if (stat == 2) {
            player.constitution++;
        }
        player.maxHp += 3;
        addDamagePopup(0, player.maxHp - player.hp);
        player.hp = player.maxHp;
        level++;
        nextLevelExp = expForLevel(level);
    }

    // Experience formula
    public int expForLevel(int level) {
        // The base grows by half per level with integer division, then is rounded down to a
        // multiple of 5, minus 300. Levels 1 to 5 give 100, 300, 600, 1050 and 1725.
        int expBase = 400;
        for (int i = 1; i < level; i++) {
            expBase = expBase * 3 / 2;
        }

        return expBase / 5 * 5 - 300;
    }

    // Add a damage popup to the visual feedback queue
    private void addDamagePopup(int actorIndex, int damage) {
        int popupCount = damagePopups[actorIndex * 10 + 8];

        // A slot already holding four numbers drops its oldest by shifting values and timers down.
        if (popupCount > 3) {
            for (int i = 0; i < 3; i++) {
                damagePopups[actorIndex * 10 + i] = damagePopups[actorIndex * 10 + i + 1];
                damagePopups[actorIndex * 10 + i + 4] = damagePopups[actorIndex * 10 + i + 1 + 4];
            }

            popupCount = 3;
        }

        damagePopups[actorIndex * 10 + popupCount] = (short) damage;
        // A new number lives 20 ticks before update starts sliding it out.
        damagePopups[actorIndex * 10 + popupCount + 4] = 20;
        damagePopups[actorIndex * 10 + 8] = (short) (popupCount + 1);
    }

    // Assign a slot for combat feedback (damage popups)
    private int assignAttackSlot(Monster target) {
        int slot;

        if (target == player) {
            return 0; // main player slot
        }

        if (attackers[1] == target) {
            return 1;
        }

        if (attackers[2] == target) {
            return 2;
        }

        if (attackers[3] == target) {
            return 3;
        }

        // A new creature takes the first of slots 1 and 2 that is empty or expired, or else slot
        // 3, replacing what was there. Its timer restarts at 25, and the slot's old numbers are
        // discarded.
        slot = 1;
        while (slot < 3 && (attackerTimers[slot] > 0 && attackers[slot] != null)) {
            ++slot;
        }

        if (slot > 3) {
            slot = 3;
        }

        attackerTimers[slot] = 25;
        attackers[slot] = target;
        damagePopups[slot * 10 + 8] = 0; // reset popup list

        return slot;
    }

    // Remove monster from game
    private void releaseMonster(Monster mon) {
        int tileIndex = mon.posX + mon.posY * 32;
        final int OCCUPIED_FLAG = 64;
        final int BOSS_TYPE_THRESHOLD = 90;
        final int BOSS_TILE_OFFSET = 32;
        final int TILE_EXIT = 5;
        final int TRANSITION_WIN = 19;
        final int TRANSITION_VICTORY = 14;
        final int ITEM_FLAG = 0x80;

        tileFlags[tileIndex] &= ~OCCUPIED_FLAG;

        // A boss frees all four of its tiles and decides the end-of-level screen: 19 at depth 50,
        // otherwise 14. It spawns the stairs (kind 5) at a random tile.
        if (mon.kind >= BOSS_TYPE_THRESHOLD) {
            this.bossDefeated = true;

            tileFlags[tileIndex + 1] &= ~OCCUPIED_FLAG;
            tileFlags[tileIndex + BOSS_TILE_OFFSET] &= ~OCCUPIED_FLAG;
            tileFlags[tileIndex + BOSS_TILE_OFFSET + 1] &= ~OCCUPIED_FLAG;

            this.transitionKind = (this.depth == 50) ? TRANSITION_WIN : TRANSITION_VICTORY;

            // The stairs go to GameTables.randomX/randomY, not the boss's tile. Setting the item
            // flag lets the step onto them find the stairs.
            Equipment item = takeItem();
            item.tileX = GameTables.randomX();
            item.tileY = GameTables.randomY();
            item.kind = TILE_EXIT;
            tileFlags[item.tileX + item.tileY * 32] |= ITEM_FLAG;
            item.generate(this.depth);
        }

        // Unlink monster from active list
        Monster monsterBefore = null;
        Monster link = activeMonsters;

        while (link != mon && link != null) {
            monsterBefore = link;
            link = link.nextMonster;
        }

        // A creature not on the active list returns early, so it is not pushed onto the free list
        // a second time.
        if (link == null) {
            return;
        }

        if (monsterBefore != null) {
            monsterBefore.nextMonster = mon.nextMonster;
        } else {
            activeMonsters = mon.nextMonster;
        }

        // Add monster to freeMonsters list
        mon.nextMonster = freeMonsters;
        freeMonsters = mon;

        // Reset visibility
        mon.canSee = false;
    }

    // parameters tile x tile
    private void setTile(int xTile, int yTile, int tile) {
        debugLog("setting tile " + tile + " at " + xTile + "x" + yTile);

        tiles[xTile + yTile * 32] = (byte) tile;

        // The grid always stores the new id, but a tile without flag bit 8 is drawn as tile 0.
        if ((tileFlags[xTile + yTile * 32] & 8) == 0) {
            tile = 0;
        }

        this.map.drawTile(xTile, yTile, tile);
    }

    // Returns true if the tile can be entered; records a monster standing there
    private boolean isPassable(int posX, int posY, boolean checkEntryTile) {
        if (posX < 0 || posY < 0 || posX >= 32 || posY >= 32) {
            return false;
        }
        byte tileID = tiles[posX + posY * 32];

        // Locked door but has key
        if (tileID == 3 && hasKey && checkEntryTile) {
            return true;
        }

        // Cleared after the door case, so each probe reports only on its own tile.
        bumped = false;
        collidedMonster = null;

        if ((tileFlags[posX + posY * 32] & 0x40) != 0) {
            Monster mon;

            for (mon = activeMonsters; mon != null; mon = mon.nextMonster) {
                // A boss is matched from any of its four tiles: its position, right, below or
                // diagonal.
                if ((posX == mon.posX && posY == mon.posY)
                        || (mon.kind >= 90 && ((posX == mon.posX + 1 && posY == mon.posY)
                        || (posX == mon.posX && posY == mon.posY + 1)
                        || (posX == mon.posX + 1 && posY == mon.posY + 1)))) {
                    break;
                }
            }

            if (mon != null) {
                bumped = true;
                collidedMonster = mon;
            }

            // An occupied tile is never passable, whether or not a creature is found on it.
            return false;
        }

        // Ids 0 to 3 block; 4 and above, opened doors included, are floor.
        return tileID >= 4;
    }

    /**
     * Game tick, called from the game thread.
     */
    public synchronized void update() {
        try {
            // While paused, each tick returns at once, but run keeps calling it.
            if (!running) {
                return;
            }

            this.frameCount++;

            boolean needsRepaint = false;

            switch (state) {
                case 0: // Waiting for the player's move
                    if (pendingKey != -1 || player.hp <= 0) {
                        // Death empties the save slot and saves at once, then queues a wipe to
                        // state 13; stateTicks 2 passes the wipe's > 1 test after this tick's
                        // increment.
                        if (player.hp <= 0) {
                            saveData[selectedSlot * 32] = 0x00;
                            saveRecord(this);
                            transitionKind = 13;
                            pendingAction = 1;
                            stateTicks = 2;
                            nextStateAfterAnim = 13;
                            needsRepaint = true;
                        } else {
                            needsRepaint = handleAction(pendingKey);
                        }
                    }

                    // Any key that arrived is consumed, whether used or not.
                    pendingKey = -1;
                    break;
                case 1: // Wipe transition
                    needsRepaint = true;

                    // paint sets the wipe's speed by widening it; update only checks when it
                    // passes the middle, then switches to the queued state, showing the continue
                    // form for 18 or the title menu for 6.
                    if (this.wipeWidth > this.screenWidth / 2) {
                        this.pendingKey = -1;
                        this.state = this.nextStateAfterAnim;

                        if (this.state == 6) {
                            this.addGameCommands();
                        }
                        if (this.state == 18) {
                            this.showScreen(this.continueForm);
                            needsRepaint = false;
                        }
                        this.painted = false;
                    }
                    break;
                case 3: // Attack animation
                    // On the second tick here (stateTicks is reset to 0 on entry), the animation
                    // moves on and focusMonster stops being drawn apart.
                    if (stateTicks >= 1) {
                        pendingAction = 5;
                        focusMonster = null;
                    }
                    break;

                case 5:
                    if (stateTicks >= 1) {
                        pendingAction = 4;
                        focusMonster = null;
                    }
                    break;

                case 6: // Title screen
                    // The title opens the menu on any key, or once after 3 seconds idle.
                    if (pendingKey != -1
                            || this.frameCount - this.lastStateFrame > this.ticksPerSecond * 3 && this.idleArmed) {
                        this.idleArmed = false;
                        this.gameCanvas.showMenu();
                    }

                    needsRepaint = false;
                    this.pendingKey = -1;
                    break;
                case 7:
                case 8:
                    if (painted) { // wait until the screen was painted
                        pendingAction = 2;
                        needsRepaint = true;
                    }
                    break;
                case 10: // Status screen
                    needsRepaint = handleStatusKey(pendingKey);
                    pendingKey = -1;
                    break;
                case 12: // Waiting for a key before the wipe
                    // After at least one tick of waiting, a key starts the wipe.
                    if (stateTicks > 0) {
                        if (pendingKey != -1) {
                            pendingAction = 1;
                        }
                        needsRepaint = false;
                    }
                    pendingKey = -1;
                    break;
                case 13: // Death
                    // After the death wipe, a key or 8 seconds starts a plain wipe to the continue
                    // form, state 18.
                    this.transitionKind = -1;
                    this.nextStateAfterAnim = 18;

                    if (this.pendingKey != -1 || this.stateTicks > this.ticksPerSecond * 8) {
                        this.pendingAction = 1;
                    }

                    needsRepaint = false;
                    pendingKey = -1;
                    break;
                case 14: // Boss killed
                    // Boss screen: a key or 8 seconds goes to the entry screen, which then builds
                    // the next level.
                    if (pendingKey != -1 || stateTicks > ticksPerSecond * 8) {
                        state = 8;
                    }

                    needsRepaint = true;
                    pendingKey = -1;
                    break;
                case 19:
                    transitionKind = -1;

                    if (pendingKey != -1 || stateTicks > ticksPerSecond * 8) {
                        // After the final boss, gameOver ends the run and checks the high score.
                        gameOver();
                    }

                    needsRepaint = true;
                    pendingKey = -1;
                    break;
                case 22: // Short pause before play starts
                    // lastStateFrame was set when the level build began, so play starts 20 ticks
                    // after that.
                    if (frameCount - lastStateFrame > 20)
                    {
                        state = 0;
                        needsRepaint = true;
                    }
                    break;
            }

            this.stateTicks++;

            // Monster slots expire only while their creature cannot see the player. Number timers
            // fall every tick, and once the oldest reaches -6 the numbers shift down one place and
            // the count falls.
            for (int i = 0; i < 4; i++) {
                if (attackers[i] != null) {
                    if (i > 0) {
                        if (!attackers[i].canSee) {
                            this.attackerTimers[i]--;
                        }
                        if (this.attackerTimers[i] <= 0) {
                            needsRepaint = true;
                            this.attackers[i] = null;
                        }
                    }

                    for (int number = 0; number < 4; number++) {
                        this.damagePopups[i * 10 + number + 4]--;
                    }

                    if (this.damagePopups[i * 10 + 4] <= 0 && this.damagePopups[i * 10 + 8] > 0) {
                        if (this.damagePopups[i * 10 + 4] <= -6) {
                            for (int number = 0; number < 4; number++) {
                                this.damagePopups[i * 10 + number + 4] = this.damagePopups[i * 10 + number + 4 + 1];
                                this.damagePopups[i * 10 + number] = this.damagePopups[i * 10 + number + 1];
                            }

                            this.damagePopups[i * 10 + 8]--;
                        }

                        needsRepaint = true;
                    }
                }
            }

            // Pending steps run after the state's own handling and after stateTicks has risen, so
            // a step set this tick takes effect before the next paint.
            if (processPendingState()) {
                needsRepaint = true;
            }

            if (needsRepaint) {
                requestRepaint();
            }
        } catch (Exception e) {
            midlet.showError("in tick", e);
        }
    }

    /**
     * Applies pendingAction, the step queued by input, combat or a state, and returns whether to
     * repaint. Cases 2 and 9 load synchronously on the game thread, and case 4 hands the turn on
     * and may recurse through moveMonster.
     */
    private boolean processPendingState() throws Exception {
        boolean result = false;

        if (pendingAction != -1) {
            switch (pendingAction) {
                case 1:
                    // The request stays pending until stateTicks exceeds 1; the menu is disabled
                    // for the wipe.
                    if (stateTicks > 1) {
                        this.gameCanvas.setMenuEnabled(false);
                        this.wipeWidth = 0;
                        this.state = 1;
                        this.pendingAction = -1;
                    }
                    break;
                // State 2 and a repaint are set before enterLevel, which builds the level
                // synchronously on this thread. The progress bar can then draw against
                // GameTables.progress. Play resumes after the 20-tick pause of state 22.
                case 2:
                    this.gameCanvas.setMenuEnabled(false);
                    this.loadStep = 0;
                    GameTables.progress = 0;
                    this.lastStateFrame = this.frameCount;
                    this.state = 2;
                    this.pendingAction = -1;
                    this.requestRepaint();
                    this.enterLevel();
                    this.state = 22;
                    result = true;
                    this.showPauseMenu();
                    this.gameCanvas.setMenuEnabled(true);
                    break;
                case 3:
                    this.state = 3;
                    this.pendingAction = -1;
                    this.stateTicks = 0;
                    result = true;
                    break;
                case 4:
                    this.state = 4;
                    this.pendingAction = -1;
                    // The rotation wraps from the end of activeMonsters back to its head.
                    this.currentActor = this.currentActor.nextMonster;

                    if (this.currentActor == null) {
                        this.currentActor = this.activeMonsters;
                    }

                    if (this.currentActor == this.player) {
                        if (this.lingerTurns > 0) {
                            // Lingering damage costs 1 HP on turns where lingerTurns is odd, about
                            // every other turn. lingerTurns is still counted down every player
                            // turn.
                            if ((this.lingerTurns & 1) == 1) {
                                player.hp--;
                                addDamagePopup(0, -1);
                                this.handleDeath(this.player);
                                result = true;
                            }
                            this.lingerTurns--;
                        }
                        // A stunned player loses the turn: the request is renewed, so the next
                        // creature moves on the next tick.
                        if (this.stunTicks > 0) {
                            this.pendingAction = 4;
                            this.stunTicks--;
                            break;
                        }
                        this.state = 0;

                        // Repaint on the player's turn when an item is underfoot, because its
                        // panel is only drawn then.
                        if (this.itemUnderfoot != null) {
                            result = true;
                        }
                        break;
                    }
                    if (this.moveMonster(this.currentActor)) {
                        result = true;
                    }
                    break;
                case 5:
                    this.state = 5;
                    this.pendingAction = -1;
                    this.stateTicks = 0;
                    result = true;
                    break;
                case 9:
                    this.state = 9;
                    this.pendingAction = -1;
                    this.painted = false;
                    this.requestRepaint();
                    // State 9 and a repaint come first, so the loading screen can show before this
                    // blocking load.
                    this.loadGame();
                    this.state = 6;
                    this.lastStateFrame = this.frameCount;
                    this.painted = false;
                    result = true;
                    break;
                case 10:
                    this.state = 10;
                    this.pendingAction = -1;
                    result = true;
                    break;
                case 12:
                    this.state = 12;
                    this.pendingAction = -1;
                    break;
                // Cases 13, 14 and 19 wait in state 12 for a key, with transitionKind choosing the
                // backdrop the following wipe reveals.
                case 13:
                    this.pendingAction = -1;
                    this.transitionKind = 13;
                    this.stateTicks = 0;
                    this.state = 12;
                    break;
                case 14:
                    this.pendingAction = -1;
                    this.transitionKind = 14;
                    this.state = 12;
                    break;
                case 19:
                    this.pendingAction = -1;
                    this.transitionKind = 19;
                    this.state = 12;
                    break;
            }
        }

        return result;
    }

    /**
     * Starts at a random tile and, while it is not passable, steps 1 or 3 tiles along x or y,
     * wrapping to 1 at 31. Bit 0 picks the axis and bit 1 the distance, one bit per try. Bits
     * 0b110 give y += 3, then x += 3, then x += 1, then fresh bits.
     */
    public void placeMonster(Monster monster) {
        int posX = GameTables.randomRange(1, 31);
        int posY = GameTables.randomRange(1, 31);
        int bits = GameTables.randomBits();

        while (!isPassable(posX, posY, true)) {
            if ((bits & 1) == 1) {
                posX += 1 + (bits & 2);

                if (posX >= 31) {
                    posX = 1;
                }
            } else {
                posY += 1 + (bits & 2);

                if (posY >= 31) {
                    posY = 1;
                }
            }

            bits >>= 1;

            if (bits == 0) {
                bits = GameTables.randomBits();
            }
        }

        monster.posX = posX;
        monster.posY = posY;
    }

    /**
     * Same search as placeMonster, writing the item's tile instead.
     */
    public void placeItem(Equipment item) {
        int posX = GameTables.randomRange(1, 31);
        int posY = GameTables.randomRange(1, 31);
        int bits = GameTables.randomBits();

        while (!isPassable(posX, posY, true)) {
            if ((bits & 1) == 1) {
                posX += 1 + (bits & 2);

                if (posX >= 31) {
                    posX = 1;
                }
            } else {
                posY += 1 + (bits & 2);

                if (posY >= 31) {
                    posY = 1;
                }
            }

            bits >>= 1;

            if (bits == 0) {
                bits = GameTables.randomBits();
            }
        }

        item.tileX = posX;
        item.tileY = posY;
    }

    protected void requestRepaint() {
        this.gameCanvas.refresh();
    }

    /**
     * Sets the flag the game thread reads at the start of each update.
     */
    public void resume() {
        this.running = true;
    }

    public void pause() {
        this.running = false;
    }

    public void loadAuxiliary() throws IOException {
    }

    /**
     * The persisted state is only the static save block and score table, in writeSaveData's
     * format.
     */
    public void writeState(DataOutputStream output) throws IOException {
        writeSaveData(output);
    }

    public void readState(DataInputStream input) throws IOException {
        readSaveData(input);
    }

    /**
     * Computed once and cached: de 1, en 0, fr 2, es 3, fi 4, it 5; any other prefix gives 0.
     */
    public static int detectLocale() {
        if (localeIndex != -1) {
            return localeIndex;
        }

        localeIndex = 0;
        String locale = System.getProperty("microedition.locale");

        if (locale.startsWith("de"))
        {
            localeIndex = 1;
        } else if (locale.startsWith("en")) {
            localeIndex = 0;
        } else if (locale.startsWith("es")) {
            localeIndex = 3;
        } else if (locale.startsWith("fr")) {
            localeIndex = 2;
        } else if (locale.startsWith("it")) {
            localeIndex = 5;
        } else if (locale.startsWith("fi")) {
            localeIndex = 4;
        }

        return localeIndex;
    }

    /**
     * A tick lasts 1000 / fps ms, so 15 fps gives 66 ms; the new thread runs run, which calls
     * update without end.
     */
    public void startGame(GameEngine engine, int fps) {
        this.tickMillis = 1000 / fps;
        this.ticksPerSecond = fps;
        (new Thread(this)).start();
    }

    public void run() {
        while (true) {
            long startTime = System.currentTimeMillis();
            update();
            long endTime = System.currentTimeMillis();

            if (endTime < startTime) {
                // clock went backwards
                startTime = endTime;
            }

            // After each update the thread sleeps for what is left of the tick: 30 ms of work at
            // 50 ms per tick sleeps 20. Sleeps of 500 ms or more are skipped.
            long sleepTime = this.tickMillis - (endTime - startTime);

            try {
                if (sleepTime > 0L && sleepTime < 500L) {
                    Thread.sleep(sleepTime);
                }
            } catch (InterruptedException e) {
            }
        }
    }

    /**
     * The whole state goes into one record. recordId 1 is overwritten in place, and -1 (an empty
     * store) adds a new record and keeps its id. An error is printed and the store closed.
     */
    public static void saveRecord(GameEngine game) {
        RecordStore db = null;
        try {
            db = RecordStore.openRecordStore("gamestore", true);
            final ByteArrayOutputStream byteStream = new ByteArrayOutputStream();
            game.writeState(new DataOutputStream(byteStream));
            final byte[] data = byteStream.toByteArray();

            if (recordId != -1) {
                db.setRecord(recordId, data, 0, data.length);
            } else {
                recordId = db.addRecord(data, 0, data.length);
            }

            db.closeRecordStore();
        } catch (Exception e) {
            System.out.println(e);
            try {
                db.closeRecordStore();
            } catch (Exception ignored) {
            }
        }

    }

    /**
     * When the store has any record, reads record recordId; otherwise it sets recordId to -1 so
     * the next saveRecord adds one. Returns true when data was read; on an error the store is
     * closed and false is returned.
     */
    public static boolean loadRecord(GameEngine game) {
        RecordStore db = null;
        try {
            db = RecordStore.openRecordStore("gamestore", true);

            if (db.getNumRecords() > 0) {
                final ByteArrayInputStream byteStream = new ByteArrayInputStream(db.getRecord(recordId));
                game.readState(new DataInputStream(byteStream));
            } else {
                recordId = -1;
            }

            db.closeRecordStore();

            return recordId != -1;
        } catch (Exception e) {
            try {
                db.closeRecordStore();
            } catch (Exception ignored) {
            }
        }

        return false;
    }

    /**
     * Reads in writeSaveData's order: version byte, the 96 slot bytes, then five pairs of score
     * int and name UTF. A change to one side must be made on the other.
     */
    public static void readSaveData(DataInputStream input) throws IOException {
        saveVersion = input.read();
        input.read(saveData);

        for (int i = 0; i < 5; i++) {
            highScores[i] = input.readInt();
            highScoreNames[i] = input.readUTF();
        }
    }

    public static void writeSaveData(DataOutputStream output) throws IOException {
        output.write(saveVersion);
        output.write(saveData);

        for (int i = 0; i < 5; i++) {
            output.writeInt(highScores[i]);

            // writeUTF cannot take null, so unset names are stored as empty strings.
            if (highScoreNames[i] == null) {
                output.writeUTF("");
            } else {
                output.writeUTF(highScoreNames[i]);
            }
        }
    }

    /**
     * True when the score beats any of the five entries; while an entry is still 0, any positive
     * score qualifies.
     */
    public static boolean isHighScore(int score) {
        for (int i = 0; i < 5; i++) {
            if (score > highScores[i]) {
                return true;
            }
        }

        return false;
    }

    /**
     * Walks up from the last entry, shifting lower scores down until it finds a place below an
     * equal or higher score; the fifth entry falls off. Inserting 250 into 500, 300, 200, 0, 0
     * gives 500, 300, 250, 200, 0.
     */
    public static void insertHighScore(int score, String name) {
        for (int index = 4; index >= 0; index--) {
            if (index == 0 || score <= highScores[index - 1]) {
                highScores[index] = score;
                highScoreNames[index] = name;
                break;
            }

            highScores[index] = highScores[index - 1];
            highScoreNames[index] = highScoreNames[index - 1];
        }

        // Makes the next buildScoreForm rebuild the form.
        scoreDirty = true;
    }

    public static byte[] saveData = new byte[96]; // 3 slots of 32 bytes

    public static int[] highScores = new int[5];
    public static String[] highScoreNames = new String[5];
    /**
     * Save slot in play, set when a slot is chosen. saveSlot, loadSlot, death and gameOver use it
     * to find its 32 bytes.
     */
    public static int selectedSlot = 0;
    /**
     * Starts true so the first buildScoreForm builds the form.
     */
    public static boolean scoreDirty = true;

    /**
     * The first byte of the record: write and read keep only its low 8 bits.
     */
    public static int saveVersion;
}
