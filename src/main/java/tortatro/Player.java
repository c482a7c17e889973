/*
 * Drives the locally controlled character: each frame updateTarget expires cooldowns, turns polled
 * keys and hotkeys into an action id, and then runs processInput, updateState and stepToward in
 * that order. processInput acts on the pending action according to the current actionState, either
 * walking a packed path or handing skill requests to onTargetAction. onTargetAction checks reach,
 * cooldown and mana, paths toward targets that are too far away, and reports each cast to the
 * server through logBattle. The hang mode cycles through MainScreen.equippedSkills on autoTimer,
 * uses potions automatically, and teleports back to hangOrigin when the character strays.
 * collectTargets and findNextTarget cycle through nearby candidates laid out in segments chosen by
 * GameScreen.pkMode.
 */
package tortatro;

import java.util.Hashtable;

import javax.microedition.lcdui.Graphics;

public final class Player extends MoveUnit {

    String label2;

    protected String[] skillNames = null;

    /**
     * Three cost values; costTable copies them when the object is built, because field
     * initializers run in order and baseCosts is assigned first.
     */
    protected int[] baseCosts = { 5000, 8666, 6600 };
    protected int[] costResults = new int[3];

    /**
     * Holds copies of the numbers, not a reference, so later writes to baseCosts do not show up
     * here.
     */
    protected int[] costTable = { baseCosts[0], baseCosts[1], baseCosts[2] };
    protected int baseRange = 8000;
    protected int maxRange = 20000;

    protected int rangeFactor = 80;

    /**
     * Evaluated once at construction from the three fields above: (80 * 8000) / 20000 = 32;
     * changing rangeFactor, baseRange or maxRange later does not update it.
     */
    protected int rangeScale = (rangeFactor * baseRange) / maxRange;

    protected int pendingAction2 = 0;

    protected int phase = 0;

    protected int tickCount = 0;

    // Profile values sent by the server (V, PER, CST, I, D, S, FO, SP, AA, DF, DM, LJ, BJ, SHJC, MZ,
    // SD, HJ, MB, JS); they are stored for the character screens.
    public byte variant;
    public int perception, castTime, regen, defensePercent, defenseAdd, force, speed;
    public int aaStat, dfStat, dmStat, ljStat, bjStat, shjcStat, mzStat, sdStat, hjStat, mbStat, jsStat;

    /**
     * Static, so it is shared by every Player; setCurrentTarget, stepMove, clearTarget and
     * stopPath keep it in step with whether target is set.
     */
    static boolean hasTarget = false; // 玩家当前是否有目标
    static boolean isFollowing = false; // 跟随模式
    static int counter = 0;

    private boolean flanking = false; // 战斗包是否附带技能落点坐标

    /**
     * Index 0 goes with type 11 and index 1 with type 12; updateTarget clears an entry 30000 ms
     * after it was stamped, and autoUsePotions reads the same stamps.
     */
    public static long[] cooldownStart = new long[2]; // 类型11/12物品的使用时间
    public static boolean[] cooling = new boolean[2]; // 类型11/12物品是否处于CD中
    public static Ability[] nearbyItems;
    /**
     * Starts at 8, but findItems resets it to 0 and counts the matches it stores in nearbyItems.
     */
    public static byte nearbyCount = 8;

    /**
     * initSkills fills each empty slot with a skill record of id 94 whose stats come from
     * SpriteTables.table; hotSlot picks which of the four a basic attack uses.
     */
    public ObjectLayout[] equippedSkills = new ObjectLayout[4]; // 4种普通攻击
    /**
     * Static table of 10 slots; initRideSkills always rebuilds slot 0 and allocRideSkill hands out
     * the first empty one.
     */
    public static ObjectLayout[] rideSkills = new ObjectLayout[10];

    /**
     * Built by collectTargets, one entry per candidate position holding an array index or -1; null
     * means the next findNextTarget call collects afresh.
     */
    public int[] candidateIndices = null;
    /**
     * Position in candidateIndices; -1 means before the first entry, which is why clearTarget and
     * resetState reset it to -1.
     */
    private int candidateCursor = 0;
    public boolean markFlag = false;

    /**
     * Index is key - 1 + page * 8, so key 3 on page 1 reads hotkeys[10]. In updateTarget, 0 is
     * empty, 94 is a basic attack, a negative value is used as the action id directly, 1 to 99 is
     * a bag item and 100 or more is a skill id.
     */
    public static int[] hotkeys = new int[16]; // 两页快捷键, 每页8个
    static int hotkeyPage = 0;

    /**
     * Example of the packing: x = 100, y = 200 gives 200 << 15 | 100 = 6553700, and processInput
     * unpacks it with & 0x7fff and >> 15 & 0x7fff.
     */
    public int[] path; // 寻路结果, 每个点低15位为x, 其上15位为y
    /**
     * Index of the waypoint being walked; moveTo and stopPath reset it to 0 and processInput
     * advances it once scale reaches 0.
     */
    public byte pathIndex2;
    public static byte currentFloor;
    /**
     * Counter and previous floor used only by setLayer to decide when monsters of an old floor can
     * be dropped.
     */
    public byte moveCounter;
    public byte previousFloor;

    public boolean autoEnabled;
    /**
     * Created lazily by advanceRoute with autoInterval and set to null again when auto or hang
     * mode ends; every hang branch in updateTarget checks it for null first.
     */
    private CooldownTimer autoTimer;
    private short autoInterval = 1200; // 自动攻击间隔(ms)

    public boolean hanging = false; // 挂机中
    /**
     * Index into MainScreen.equippedSkills; each rotation step wraps it to 0 at the end of the
     * list and skips null entries.
     */
    private int cycleIndex = 0; // 挂机技能列表中的当前位置

    /**
     * Recorded only on the first entry into hang mode; checkLeash and returnToOrigin teleport
     * here, and handleHangEvent sets it back to null.
     */
    private int[] hangOrigin; // 挂机起点
    public int pendingSkill;

    /**
     * Created with comboMap by onTargetAction the first time a skill with an even data.slot is
     * cast while both are null; slot 0 keeps that skill's id.
     */
    public int[] comboState;

    /**
     * Counted up by updateTarget each time it flushes a zone; from the second time on, monsters
     * more than one floor away are removed.
     */
    public byte idleTicks;

    /**
     * 1000 ms timer created on entering hang mode; when it expires while autoTimer is idle,
     * updateTarget restarts autoTimer with 1 ms to force the next rotation.
     */
    public CooldownTimer hangTimer;
    /**
     * 400 ms timer made in the constructor; onTargetAction arms it after every cast and refuses
     * new casts while it is active, and updateTarget polls it each frame.
     */
    private CooldownTimer skillTimer;
    /**
     * -1 means none. A hotkey of 100 or more, or a hang rotation step, stores a skill id here, and
     * onTargetReached passes it to onTargetAction.
     */
    private int pendingSkillId = -1;
    /**
     * Time of the last basic attack; onTargetAction refuses another within 1000 ms, and a charged
     * basic attack measures its charge time from this value.
     */
    private long lastCastTime = 0;
    /**
     * Which of the four equippedSkills a basic attack uses; a new value is drawn only when more
     * than 1000 ms have passed since the last basic attack.
     */
    private int hotSlot = 0;

    /**
     * When false during hang mode, updateTarget may retry the current rotation entry right away;
     * paths that end a cast attempt or give up on a target clear it.
     */
    public boolean needsRetarget;
    /**
     * When false during hang mode, updateTarget casts the next rotation entry right away and sets
     * it back to true, so this runs once per clear.
     */
    private boolean skillBlocked;
    public Hashtable comboMap;
    /**
     * Reach of a skill whose cast is waiting until the path ends; processInput checks it on
     * arrival and resets it to -1.
     */
    private short pendingRange = -1; // -1 = 无
    /**
     * Square half-width used by collectTargets and by findNextTarget's re-collect test; initSkills
     * raises it to the largest basic-attack reach.
     */
    private short searchRange = 80;
    public boolean manualMode;

    /**
     * Static; processInput reads it when a path ends: 0 runs GameManager.interactWithTarget, any
     * other value other than -1 is cast on the target, and it is then reset to -1.
     */
    public static int queuedSkill = -1; // 寻路到达后要施放的技能
    public static boolean wideDoors; // doubles the area around a door marker that takes the player through
    public static boolean firstLogin; // set when the character logs out
    public static Ability[] petList; // the shop's pet tab
    public boolean autoMove; // GameScreen: on after a double tap, cleared by the next release
    public boolean inMoveMode;
    // Character data dropped by GameManager.resetPlayer and logout.
    public Object items, equipment, friends, team, quests, mail, pet, mount;
    public int gold, exp;
    /**
     * Not read anywhere in this class.
     */
    private static boolean initialized = false;

    /**
     * Player position at the last collectTargets call; findNextTarget collects again once the
     * player is more than searchRange away from it on either axis.
     */
    private int[] anchorPos;
    /**
     * Static and set back to true by the constructor; while false, setCurrentTarget, clearTarget
     * and findNextTarget refuse to change the target.
     */
    public static boolean canAct = true; // 被嘲讽时为false

    /**
     * Marks the new player ready, on screen and rendered, with the shared skill sprite data and
     * white label; skillTimer is created here, so later calls can use it without a null check.
     */
    public Player() {
        kind = -1;
        isReady = true;
        isOnScreen = true;
        isRendered = true;
        spriteData = GameManager.skillRes;
        labelFont = 0xFFFFFF;
        moveCounter = 0;
        spriteLoaded = true;
        canAct = true;
        skillTimer = new CooldownTimer(400);
    }

    /** 进入自动攻击 / 挂机状态 */
    public final void advanceRoute() {
        // Starting hang mode ends follow mode, and the player is told so.
        if (isFollowing && hanging) {
            isFollowing = false;
            ScriptParser.queueNotice("你已经离开跟随！");
        }
        // Action ids 1 to 4 are the direction moves that processInput handles as key walking, so
        // neither auto attack nor hang starts while a direction is pending.
        int actionId = getActionId();
        // Auto attack is switched on only in keyboard mode; the timer is made once and reused on
        // later calls.
        if (GameScreen.useKeyboard && actionId != 1 && actionId != 3 && actionId != 4 && actionId != 2) {
            if (autoTimer == null)
                autoTimer = new CooldownTimer(autoInterval);
            autoEnabled = true;
        }
        if (hanging) {
            // With no monster list on the map, hang mode is refused and turned off again at once.
            if (GameManager.mapNpcs == null) {
                ScriptParser.queueNotice("本场景没有怪物，不能挂机");
                hanging = false;
                return;
            }
            if (MainScreen.equippedSkills != null && MainScreen.equippedSkills != null
                    && actionId != 1 && actionId != 3 && actionId != 4 && actionId != 2) {
                // Restarts the rotation at the first entry; setting both flags to true leaves only
                // autoTimer expiry in updateTarget to drive the next cast.
                this.cycleIndex = 0;
                this.skillBlocked = true;
                this.needsRetarget = true;
                // A second call while already hanging keeps the first origin, so the leash range
                // does not move.
                if (this.hangOrigin == null) {
                    this.hangOrigin = new int[] { this.getX(), this.getY() };
                }
                this.isSelected = false;
                // Stops any walk or path in progress, so the character stands still as hang mode
                // starts.
                resetTarget();
                if (this.hangTimer == null) {
                    this.hangTimer = new CooldownTimer(1000);
                }
                ScriptParser.queueNotice("进入挂机状态！！！");
                // Sends the same battle command with 300 that onTargetAction sends when it finds
                // isCasting set.
                if (GameManager.playerSprite.isCasting) {
                    GameManager.sendCommand("battle", "0",
                            String.valueOf(GameManager.playerSprite.label2), "300", "0");
                }
            }
        }
    }

    /** 退出自动攻击 / 挂机状态 */
    public final void handleHangEvent(int code) {
        // With code -1 (from clearTarget) nothing changes while hanging; a direction code ends
        // hang mode. When not hanging but auto is on, any code drops auto.
        if (this.hanging || !this.autoEnabled) {
            if (this.hanging && this.autoEnabled && code != -1) {
                if (MainScreen.equippedSkills != null) {
                    this.hanging = false;
                    // The game settings are applied again once the player leaves hang mode.
                    GameScreen.applyGameSettings();
                    ScriptParser.queueNotice("你已经离开挂机状态！！！");
                }
                // autoEnabled is cleared only when a timer exists; the timers and origin are
                // dropped in every case, so the next advanceRoute builds them again.
                if (autoTimer != null)
                    this.autoEnabled = false;
                this.autoTimer = null;
                this.hangTimer = null;
                this.hangOrigin = null;
                // Both flags are set to true, so none of the immediate-retry branches in
                // updateTarget can fire after leaving.
                this.skillBlocked = true;
                this.needsRetarget = true;
                // Tells the server that hang mode has ended.
                GameManager.sendCommand("HU", "2", null, null, null);
            }
        } else {
            if (this.autoTimer != null) {
                this.autoEnabled = false;
                this.autoTimer = null;
            }
        }
    }

    /**
     * slot must be in 0..15 or the array store throws ArrayIndexOutOfBoundsException; the change
     * is local until saveHotkeys sends the table.
     */
    public static void setHotkey(int slot, int key) {
        hotkeys[slot] = key;
    }

    /** 保存快捷键, 以"|"分隔 */
    public static void saveHotkeys() {
        StringBuffer buffer = new StringBuffer();
        // Sends all 16 slots in index order, page 0 first; with every slot 0 the payload is
        // "0|0|...|0" with 16 values and 15 separators.
        for (int index = 0; index < 16; index++) {
            buffer.append(Integer.toString(hotkeys[index])).append("|");
        }
        // Removes the separator left after the last value.
        buffer.deleteCharAt(buffer.length() - 1);
        GameManager.sendCommand("savekey", "0", buffer.toString(), null, null);
    }

    public final void tapTo(int x, int y) {
        // Picks the animation with the same precedence as resetTarget: busy first, then isCasting,
        // then the normal idle animation.
        if (isBusy()) {
            playAnimation(80, 1);
        } else if (isCasting) {
            playAnimation(getSpeedClass(), -1);
        } else {
            playAnimation(getAttackRange(), -1);
        }
        // Moves directly to the point without pathing, then rebuilds the hit box and registers
        // this player as listener 128 before the sprite starts.
        setPosition(x, y);
        initHitBox();
        sprite.setListener(this, 128);
        sprite.play();
    }

    /** 初始化技能与普通攻击 */
    public final void initSkills() {
        // The class's row of skill ids becomes the skill list.
        setPathPoints(SpriteTables.getCodes(kindId));
        // One record per skill id, in the order the id row gives them; record.count holds the id,
        // which findSkillSlot and onTargetAction compare against.
        this.slotRecords = new ObjectLayout[this.pathPoints.length];
        for (int index = 0; index < this.pathPoints.length; index++) {
            this.slotRecords[index] = SpriteTables.createItem(1);
            this.slotRecords[index].count = this.pathPoints[index];
            this.slotRecords[index].data = SpriteTables.getEntry(this.pathPoints[index]);
        }
        Player self = this;
        // The field initializer already allocates this array, so the check only matters if it has
        // been set to null since.
        if (self.equippedSkills == null) {
            self.equippedSkills = new ObjectLayout[4];
        }
        for (int index = 0; index < 4; index++) {
            // Only empty slots are filled, so calling initSkills again keeps existing basic-attack
            // records.
            if (self.equippedSkills[index] == null) {
                self.equippedSkills[index] = SpriteTables.createItem(0);
                self.equippedSkills[index].data = new SkillData();
                self.equippedSkills[index].count = 94;
                self.equippedSkills[index].data.id = 94;
                // Each class owns four consecutive rows: the row is index + ((kindId - 1) << 2),
                // so kindId 2 with index 3 reads row 7.
                short[] stats = SpriteTables.table[index + (self.kindId - 1 << 2)];
                self.equippedSkills[index].data.maxValue = stats[0];
                self.equippedSkills[index].data.power = stats[1];
                self.equippedSkills[index].data.minValue = stats[2];
                self.equippedSkills[index].data.range = stats[3];
                self.equippedSkills[index].data.cooldown = stats[4];
                self.equippedSkills[index].data.score = stats[5];
                self.equippedSkills[index].data.slot = stats[6];
                // searchRange grows to the widest basic-attack reach, so target collection covers
                // at least that distance.
                if (self.equippedSkills[index].data.slot > self.searchRange) {
                    self.searchRange = self.equippedSkills[index].data.slot;
                }
                self.equippedSkills[index].data.rarity = (byte) stats[7];
                self.equippedSkills[index].data.enabled = stats[8] != 0;
                self.equippedSkills[index].data.cost = stats[9];
                self.equippedSkills[index].data.title = "普通攻击";
            }
        }
        // Always rebuilds ride slot 0, even when the table already exists.
        initRideSkills();
    }

    /** 每帧更新 */
    public final void updateTarget() {
        // Lets skillTimer expire so the 400 ms cast lockout ends on time.
        skillTimer.checkExpired();
        long now = System.currentTimeMillis();
        // A visible record is cooling down; data.price is the cooldown in ms. With timestamp 10000
        // and price 3000, it clears on the first frame after 13000.
        if (this.slotRecords != null) {
            for (int slot = 0; slot < this.slotRecords.length; slot++) {
                if (this.slotRecords[slot] != null && this.slotRecords[slot].visible) {
                    if (now - this.slotRecords[slot].timestamp > this.slotRecords[slot].data.price) {
                        this.slotRecords[slot].visible = false;
                        this.slotRecords[slot].timestamp = 0;
                    }
                }
            }
        }
        if (rideSkills != null) {
            for (int slot = 0; slot < rideSkills.length; slot++) {
                if (rideSkills[slot] != null && rideSkills[slot].visible) {
                    if (now - rideSkills[slot].timestamp > rideSkills[slot].data.price) {
                        rideSkills[slot].visible = false;
                        rideSkills[slot].timestamp = 0;
                    }
                }
            }
        }
        // Item cooldowns last a fixed 30000 ms, whatever the item is.
        if (cooling != null) {
            for (int slot = 0; slot < cooling.length; slot++) {
                if (cooling[slot]) {
                    if (now - cooldownStart[slot] >= 30000) {
                        cooling[slot] = false;
                        cooldownStart[slot] = 0;
                    }
                }
            }
        }
        Player self = this;
        if (GameManager.keyEnabled) {
            int action = -1;
            int key;
            // A poll result of -1 means no key this frame.
            if ((key = GameScreen.pollKey()) == -1) {
                // action stays -1
            } else if (key > 0 && key < 9) {
                // 快捷键1-8
                int slot = key;
                Player self2 = self;
                int code;
                // Looks up the slot on the current page: key 3 on page 1 reads hotkeys[3 - 1 + 8]
                // = hotkeys[10].
                if ((code = hotkeys[slot - 1 + (hotkeyPage << 3)]) == 0) {
                    action = -1;
                } else if (code == 94) {
                    action = 94;
                } else if (code < 0) {
                    action = code;
                } else if (code < 100) {
                    int itemIndex = code;
                    Player self3 = self2;
                    Ability item;
                    String targetId;
                    // The hotkey value is used as a bag index, looked up as a string key in list 2
                    // of ScriptParser.findEntry.
                    if (itemIndex < 100 && (item = ScriptParser.findEntry(Integer.toString(itemIndex), 2)) != null) {
                        // Items of height 12 share cooldown slot 1 and items of height 11 share
                        // slot 0; using one starts the 30000 ms lock for its whole group.
                        if (item.height == 12) {
                            if (cooling[1]) {
                                ScriptParser.queueNotice("物品CD中");
                            } else {
                                cooling[1] = true;
                                cooldownStart[1] = System.currentTimeMillis();
                                targetId = "0";
                                // Only items of width 12 are aimed at the current target's unitId;
                                // all others are sent with target "0".
                                if (item.width == 12)
                                    if (GameManager.playerSprite.target != null)
                                        targetId = Integer.toString(GameManager.playerSprite.target.unitId);
                                logEvent("use", item.label, targetId,
                                        String.valueOf(GameManager.playerSprite.getX()),
                                        String.valueOf(GameManager.playerSprite.getY()), false);
                            }
                        } else if (item.height == 11) {
                            if (cooling[0]) {
                                ScriptParser.queueNotice("物品CD中");
                            } else {
                                cooling[0] = true;
                                cooldownStart[0] = System.currentTimeMillis();
                                targetId = "0";
                                if (item.width == 12)
                                    if (GameManager.playerSprite.target != null)
                                        targetId = Integer.toString(GameManager.playerSprite.target.unitId);
                                logEvent("use", item.label, targetId,
                                        String.valueOf(GameManager.playerSprite.getX()),
                                        String.valueOf(GameManager.playerSprite.getY()), false);
                            }
                        } else {
                            // Items of other heights have no local cooldown and are sent straight
                            // away.
                            targetId = "0";
                            if (item.width == 12)
                                if (GameManager.playerSprite.target != null)
                                    targetId = Integer.toString(GameManager.playerSprite.target.unitId);
                            logEvent("use", item.label, targetId,
                                    String.valueOf(GameManager.playerSprite.getX()),
                                    String.valueOf(GameManager.playerSprite.getY()), false);
                        }
                        // Using an item never starts an action, so advanceRoute is not called for
                        // it.
                        action = -1;
                    } else {
                        action = -1;
                    }
                } else {
                    // Skill ids of 100 or more are cast through action -99, which processInput
                    // sends to onTargetReached with this pending id.
                    self2.pendingSkillId = code;
                    action = -99;
                }
            } else {
                // Keys outside 1..8 map fixed codes to the four direction actions; -99 maps to the
                // basic attack 94.
                switch (key) {
                case 12:
                    action = 1;
                    break;
                case 13:
                    action = 3;
                    break;
                case 14:
                    action = 4;
                    break;
                case 15:
                    action = 2;
                    break;
                case -99:
                    action = 94;
                    break;
                default:
                    action = -1;
                    break;
                }
            }
            // Any key action drops path following and calls advanceRoute, which can switch on auto
            // attack in keyboard mode.
            if (action != -1) {
                self.setActionId(action);
                self.isSelected = false;
                self.advanceRoute();
            }
        }
        // Input runs before children, effects, animation state and movement, so the action chosen
        // this frame is acted on before stepToward.
        processInput();

        Player self2 = this;
        updateChildren();
        updateEffects();
        tickOverlay();
        updateState();
        stepToward();

        Player self3 = this;
        // Both shared timers are polled here, so longTimer can be inactive on the check below.
        GameManager.shortTimer.checkExpired();
        GameManager.longTimer.checkExpired();
        // Runs at most once per longTimer period, and only when the current floor's flag is unset;
        // flushZone is called and the timer re-armed.
        if (GameManager.partyCount > 0 && !GameManager.longTimer.isActive()) {
            if (currentFloor > 0 && !ScriptParser.flags[currentFloor - 1]) {
                GameManager.flushZone();
                GameManager.longTimer.setActive(true);
                self3.idleTicks++;
                Player self4 = self3;
                // From the second flush on, drops monsters more than one floor away: on floor 3,
                // level2 5 (difference 2) is removed and level2 4 is kept.
                if (self3.idleTicks >= 2) {
                    if (GameManager.mapNpcs != null) {
                        int index = GameManager.mapNpcs.length;
                        while (--index >= 0) {
                            if (GameManager.mapNpcs[index] != null
                                    && Math.abs(GameManager.mapNpcs[index].level2 - currentFloor) > 1) {
                                GameManager.mapNpcs[index] = null;
                            }
                        }
                    }
                }
            }
        }

        // 挂机: 定时轮换挂机技能列表中的技能
        Player self4 = this;
        // When autoTimer fires it is restarted with autoInterval and marked inactive, then the
        // next hang skill or a plain basic attack is queued.
        if (autoEnabled && self4.autoTimer != null && self4.autoTimer.checkExpired()) {
            self4.autoTimer.start(self4.autoInterval);
            self4.autoTimer.setActive(false);
            if (self4.hanging && MainScreen.equippedSkills != null) {
                // A leash teleport ends this frame's rotation.
                if (self4.checkLeash()) {
                    return;
                }
                // Advances with wrap-around and then skips null entries: with size 3 and
                // cycleIndex 2 it goes to 0, and to 1 if entry 0 is null.
                if (++self4.cycleIndex >= MainScreen.equippedSkills.size()) {
                    self4.cycleIndex = 0;
                }
                while (MainScreen.equippedSkills.elementAt(self4.cycleIndex) == null) {
                    self4.cycleIndex++;
                    if (self4.cycleIndex >= MainScreen.equippedSkills.size()) {
                        self4.cycleIndex = 0;
                    }
                }
                // Rotation entries are parsed from their string form; 94 goes through the
                // basic-attack action and any other id through -99 with pendingSkillId.
                self4.pendingSkillId = Integer.parseInt(
                        MainScreen.equippedSkills.elementAt(self4.cycleIndex).toString());
                self4.setActionId(self4.pendingSkillId == 94 ? 94 : -99);
                // A target that has left the screen is dropped and given action 100.
                if (self4.target != null && self4.target.isOffScreen()) {
                    Actor previous = self4.target;
                    self4.clearTarget();
                    previous.setActionId(100);
                }
            } else {
                // Outside hang mode the auto timer only repeats basic attacks.
                self4.setActionId(94);
            }
            self4.isSelected = false;
            self4.resetTarget();
            // hangTimer is paused once a rotation step is queued.
            if (self4.hangTimer != null) {
                self4.hangTimer.setActive(false);
                return;
            }
        } else if (!self4.skillBlocked && self4.hanging && self4.autoEnabled && self4.autoTimer != null
                && !self4.autoTimer.isActive() && MainScreen.equippedSkills != null) {
            if (!self4.checkLeash()) {
                if (++self4.cycleIndex >= MainScreen.equippedSkills.size()) {
                    self4.cycleIndex = 0;
                }
                while (MainScreen.equippedSkills.elementAt(self4.cycleIndex) == null) {
                    self4.cycleIndex++;
                    if (self4.cycleIndex >= MainScreen.equippedSkills.size()) {
                        self4.cycleIndex = 0;
                    }
                }
                self4.pendingSkillId = Integer.parseInt(
                        MainScreen.equippedSkills.elementAt(self4.cycleIndex).toString());
                self4.setActionId(self4.pendingSkillId == 94 ? 94 : -99);
                self4.isSelected = false;
                self4.skillBlocked = true;
                self4.resetTarget();
                if (self4.hangTimer != null)
                    self4.hangTimer.setActive(false);
                if (self4.target != null && self4.target.isOffScreen()) {
                    Actor previous = self4.target;
                    self4.clearTarget();
                    previous.setActionId(100);
                    return;
                }
            }
        } else if (!self4.needsRetarget && self4.hanging && self4.autoEnabled && self4.autoTimer != null
                && !self4.autoTimer.isActive() && MainScreen.equippedSkills != null) {
            if (!self4.checkLeash()) {
                if (self4.cycleIndex >= MainScreen.equippedSkills.size()) {
                    self4.cycleIndex = MainScreen.equippedSkills.size() - 1;
                } else if (self4.cycleIndex < 0) {
                    self4.cycleIndex = 0;
                }
                while (MainScreen.equippedSkills.elementAt(self4.cycleIndex) == null) {
                    self4.cycleIndex++;
                    if (self4.cycleIndex >= MainScreen.equippedSkills.size()) {
                        self4.cycleIndex = 0;
                    }
                }
                self4.pendingSkillId = Integer.parseInt(
                        MainScreen.equippedSkills.elementAt(self4.cycleIndex).toString());
                self4.setActionId(self4.pendingSkillId == 94 ? 94 : -99);
                self4.isSelected = false;
                self4.needsRetarget = true;
                self4.resetTarget();
                // Moves the last basic-attack time back 1000 ms so the retry passes the 1000 ms
                // gate: a cast 500 ms ago counts as 1500 ms ago.
                self4.lastCastTime -= 1000;
                if (self4.hangTimer != null)
                    self4.hangTimer.setActive(false);
                if (self4.target != null && self4.target.isOffScreen()) {
                    Actor previous = self4.target;
                    self4.clearTarget();
                    previous.setActionId(100);
                    return;
                }
            }
        } else if (self4.hangTimer != null && self4.hangTimer.checkExpired() && !self4.autoTimer.isActive()
                && (self4.currentSpell == null || self4.currentSpell.count != 113)) {
            self4.autoTimer.start(1L);
        }
    }

    /** GameScreen: a double tap selects skillId (the last skill used), -1 clears it. */
    public final void selectSkill(int skillId) {
    }

    /** A system record (TY, VA) for this player. */
    public final void updateStat(int type, int value) {
    }

    /** A system record (TY, VA, NA) of type 11 or 12 for this player. */
    public final void updateNamedStat(int type, int value, String name) {
    }

    public final void disableAuto() {
        this.autoEnabled = false;
    }

    public final void enableAuto() {
        // Only sets the flag; every auto or hang branch in updateTarget also needs autoTimer,
        // which advanceRoute creates.
        this.autoEnabled = true;
    }

    protected final void attachTo(Creature owner) {
        // Records the owner and queues this player on it with argument -1.
        this.owner = owner;
        owner.queueAction(this, -1);
    }

    /** 在自身技能表中查找技能, 未找到返回-1 */
    public final int findSkillSlot(int skillId) {
        // Linear scan that returns the first record whose count equals skillId; an absent table
        // reads as not found.
        if (this.slotRecords == null)
            return -1;
        for (int slot = 0; slot < this.slotRecords.length; slot++) {
            if (this.slotRecords[slot] != null && this.slotRecords[slot].count == skillId) {
                return slot;
            }
        }
        return -1;
    }

    /** 在骑乘技能表中查找技能, 未找到返回-1 */
    public static int findRideSlot(int skillId) {
        // Same scan as findSkillSlot, over the static ride table.
        if (rideSkills == null)
            return -1;
        for (int slot = 0; slot < rideSkills.length; slot++) {
            if (rideSkills[slot] != null && rideSkills[slot].count == skillId) {
                return slot;
            }
        }
        return -1;
    }

    /** 分配一个空的骑乘技能槽, 已满返回null */
    public static ObjectLayout allocRideSkill() {
        // When the table has to be built, slot 0 is taken by the built-in entry, so at most slots
        // 1 to 9 can be handed out.
        if (rideSkills == null) {
            initRideSkills();
        }
        for (int slot = 0; slot < rideSkills.length; slot++) {
            if (rideSkills[slot] == null) {
                // The new record is stored in the table before it is returned, so the caller fills
                // in a slot that is already taken.
                rideSkills[slot] = SpriteTables.createItem(1);
                return rideSkills[slot];
            }
        }
        return null;
    }

    private static void initRideSkills() {
        // The array is made only if missing, but slot 0 is replaced on every call, which drops any
        // state the old slot-0 record held.
        if (rideSkills == null)
            rideSkills = new ObjectLayout[10];
        rideSkills[0] = SpriteTables.createItem(1);
        rideSkills[0].data = new SkillData();
        rideSkills[0].count = 94;
        rideSkills[0].data.id = 94;
        rideSkills[0].data.type = 63;
        rideSkills[0].data.title = "普通攻击";
        rideSkills[0].setKind((byte) 1);
    }

    /** 动作播放完毕后的状态切换 */
    public final void updateState() {
        // A hidden frame skips one sprite update and clears the flag, so the sprite stays still
        // for that frame.
        if (this.isHidden || this.sprite == null) {
            this.isHidden = false;
        } else {
            this.sprite.update();
        }
        if (!isEnabled()) {
            return;
        }
        // Temporary children are removed before the state switch, on every frame the player is
        // enabled.
        removeTempChildren();
        switch (actionState) {
        // After a cast animation the player goes back to action 86 with the idle animation; auto
        // mode re-arms autoTimer unless the target is not a creature or the spell is 113, 101 or
        // has an even slot.
        case -99:
        case 94:
            playAnimation(getAttackRange(), -1);
            setAction(86);
            childDirty = false;
            if (autoEnabled && autoTimer != null && !autoTimer.isActive()
                    && (target == null || target.isCreature())
                    && (currentSpell == null || currentSpell.count != 113 && currentSpell.count != 101
                            && currentSpell.data.slot % 2 != 0)) {
                autoTimer.setActive(true);
                return;
            }
            break;
        // Idle states need no change.
        case 0:
        case 86:
            return;
        // The first pass plays animation 95 once and queues this player on its owner; the next
        // pass, seeing frame 95, returns to action 86.
        case 15:
            if (getCurrentFrame() == 95) {
                setAction(86);
                childDirty = false;
                return;
            }
            if (getCurrentFrame() != 95) {
                playAnimation(95, 1);
                if (owner != null) {
                    ((Creature) owner).queueAction(this, -1);
                    return;
                }
            }
            break;
        // Goes back to the idle animation and action 86 at once.
        case 89:
            playAnimation(getAttackRange(), -1);
            setAction(86);
            return;
        // Removes the child with id 2 and leaves actionState as it is.
        case 91:
            removeChildById(2);
            return;
        // The charge state is finished by processInput, so only the effect flag is reset here.
        case 95:
            childDirty = false;
            return;
        case 101:
            playAnimation(getAttackRange(), -1);
            setAction(86);
            removeChildById(2);
            break;
        default:
            break;
        }
    }

    public final void setFlipped(boolean flipped) {
        // Anchor 2 when flipped, anchor 0 otherwise; onTargetAction passes getX() < target x, so
        // the sprite faces the target.
        if (flipped) {
            sprite.anchor = 2;
        } else {
            sprite.anchor = 0;
        }
    }

    /** 待处理动作优先, 否则返回当前动作 */
    public final int getActionId() {
        // A pending action (not -1) takes precedence over the current action id.
        if (this.pendingAction != -1) {
            return this.pendingAction;
        }
        return this.actionId;
    }

    private void resetTarget() {
        // Ends any direction walking before the idle animation is chosen.
        this.moveDirection = -1;
        this.isMoving = false;
        if (isBusy()) {
            playAnimation(80, 1);
            return;
        }
        // Only the non-casting branch also sets action 86; while busy or casting, the action state
        // is left alone.
        if (this.isCasting) {
            playAnimation(getSpeedClass(), -1);
        } else {
            this.setAction(86);
            playAnimation(getAttackRange(), -1);
        }
    }

    /** 处理当前动作 */
    public final void processInput() {
        int action;
        // Action 91 runs die() at once, before the state switch, and clears both the current and
        // pending action.
        if ((action = getActionId()) == 91) {
            die();
            setActionId(-1);
            if (this.pendingAction != -1) {
                this.pendingAction = -1;
            }
            return;
        }
        switch (actionState) {
        case -99:
        case 94:
            // The effect is started once per cast: childDirty stays true until the state changes,
            // and skills with range 0 start none.
            if (isAlerted && !childDirty) {
                if (currentSpell.data.range > 0) {
                    beginEffect(currentSpell.data, target);
                }
                childDirty = true;
            }
            // Action 101 triggers castBasic in every state except idle, where it also plays
            // animation 74 and switches to state 101.
            if (action == 101) {
                castBasic((byte) 10);
            }
            break;
        case 0:
        case 86: {
            // A disabled player in an idle state ignores actions, and they are not cleared here,
            // so they wait for a later frame.
            if (isDisabled())
                return;
            // Non-direction actions are handled here; actions 1 to 4 fall through to the key
            // walking further down.
            if (action != 1 && action != 3 && action != 4 && action != 2) {
                if (action == 86) {
                    stopMoving();
                } else if (action == 94) {
                    // Basic attack; facing is set inside onTargetAction, and any direction walk is
                    // cancelled.
                    onTargetAction(target, 94);
                    this.moveDirection = -1;
                } else if (action != 89) {
                    if (action == 300) {
                        onSpawn();
                    } else if (action == -99) {
                        // Casts pendingSkillId through onTargetReached, which also runs the hang
                        // potion check.
                        onTargetReached(target);
                        this.isMoving = false;
                    } else if (action == 85) {
                        resetToIdle();
                    } else if (action == 87) {
                        startStep();
                    } else if (action == 101) {
                        castBasic((byte) 10);
                        playAnimation(74, 1);
                        setAction(101);
                    } else if (this.isMoving) {
                        if (this.isCasting) {
                            this.playAnimation(getSpeedClass(), -1);
                        } else {
                            this.playAnimation(getCooldown(), -1);
                        }
                        if (this.overlaySprite != null) {
                            this.overlaySprite.playSequence(10, -1);
                        }
                        stepMove();
                        return;
                    } else if (this.isSelected) {
                        // 沿寻路路径前进
                        if (this.isCasting) {
                            this.playAnimation(getSpeedClass(), -1);
                        } else {
                            this.playAnimation(getCooldown(), -1);
                        }
                        if (this.overlaySprite != null) {
                            this.overlaySprite.playSequence(10, -1);
                        }
                        Player self = this;
                        // A cleared path ends path following without any arrival handling.
                        if (self.path == null) {
                            self.isSelected = false;
                            return;
                        }
                        // With moveSpeed 0 the player stays where it is, but path following stays
                        // on.
                        if (self.moveSpeed > 0) {
                            if (self.scale <= 0) {
                                self.pathIndex2++;
                                // Past the last waypoint: following ends and the final point is
                                // aimed at once more before the arrival checks.
                                if (self.pathIndex2 >= self.path.length) {
                                    self.isSelected = false;
                                    int last = self.path.length - 1;
                                    self.headTo(self.path[last] & 0x7fff, self.path[last] >> 15 & 0x7fff);
                                    // Arriving with no target sends a hanging player back to the
                                    // origin; outside hang mode returnToOrigin does nothing.
                                    if (self.target == null) {
                                        self.pendingRange = -1;
                                        self.needsRetarget = false;
                                        self.returnToOrigin();
                                        return;
                                    }
                                    // Arrival check: with no queued skill the target must be
                                    // within 50 px on both axes; for 94 with a valid hotSlot the
                                    // reach is that attack's slot plus reachPadding; otherwise
                                    // pendingRange is used if set, and if it is not set the skill
                                    // is cast without a check.
                                    if ((queuedSkill == -1 && !self.inRange(self.target, 50, 50))
                                            || (queuedSkill != -1
                                                    && (queuedSkill == 94
                                                            ? self.equippedSkills != null
                                                                    && self.hotSlot >= 0
                                                                    && self.hotSlot < self.equippedSkills.length
                                                                    && self.equippedSkills[self.hotSlot] != null
                                                                    && self.equippedSkills[self.hotSlot].data != null
                                                                            ? !self.inRange(self.target,
                                                                                    self.equippedSkills[self.hotSlot].data.slot
                                                                                            + GameManager.reachPadding,
                                                                                    self.equippedSkills[self.hotSlot].data.slot
                                                                                            + GameManager.reachPadding)
                                                                            : self.pendingRange != -1
                                                                                    && !self.inRange(self.target,
                                                                                            self.pendingRange,
                                                                                            self.pendingRange)
                                                            : self.pendingRange != -1
                                                                    && !self.inRange(self.target, self.pendingRange,
                                                                            self.pendingRange)))) {
                                        // Still out of reach after the path: the queued cast is
                                        // dropped and a hanging player returns to the origin.
                                        self.pendingRange = -1;
                                        self.needsRetarget = false;
                                        self.returnToOrigin();
                                        return;
                                    }
                                    self.pendingRange = -1;
                                    // 0 means interact with the target; any other queued value
                                    // enters auto or hang through advanceRoute and is cast on
                                    // arrival.
                                    if (queuedSkill == 0) {
                                        GameManager.interactWithTarget();
                                    } else if (queuedSkill != -1) {
                                        self.advanceRoute();
                                        self.onTargetAction(self.target, queuedSkill);
                                    }
                                    queuedSkill = -1;
                                    self.needsRetarget = false;
                                } else {
                                    self.headTo(self.path[self.pathIndex2] & 0x7fff,
                                            self.path[self.pathIndex2] >> 15 & 0x7fff);
                                }
                            } else {
                                // Steps remain on this leg, so headTo recomputes them from the
                                // current distance to the same waypoint.
                                self.headTo(self.path[self.pathIndex2] & 0x7fff,
                                        self.path[self.pathIndex2] >> 15 & 0x7fff);
                            }
                            isTargetLocked = false;
                        }
                        return;
                    } else {
                        // No walk and no path: stands idle and resets the overlay to sequence 1.
                        resetTarget();
                        if (this.overlaySprite != null) {
                            this.overlaySprite.playSequence(1, -1);
                        }
                    }
                }
                break;
            }
            // 方向键移动
            this.isMoving = true;
            this.moveDirection = GameScreen.pendingAction;
            if (this.isCasting && this.overlaySprite != null) {
                this.overlaySprite.playSequence(10, -1);
            }
            stepMove();
            if (isFollowing) {
                isFollowing = false;
                ScriptParser.queueNotice("你已经离开跟随！");
            }
            // A real direction code ends hang mode or auto attack through handleHangEvent.
            handleHangEvent(this.moveDirection);
            break;
        }
        case 15:
            if (action == 101) {
                castBasic((byte) 10);
            }
            break;
        case 18:
            if (action == 101) {
                castBasic((byte) 10);
            }
            break;
        case 91:
            // Action 84 in the dead state calls onDie, which also resets the main screen during
            // battle.
            if (action == 84) {
                onDie();
            } else if (action == 101) {
                castBasic((byte) 10);
            }
            break;
        // Charge state: the release effect is spawned once, then the cast fires when the charge
        // time (data.cost ms) has passed since it started.
        case 95: {
            // 蓄力施法
            if (this.currentSpell.data.power > 0 && isAlerted && !this.childDirty) {
                spawnEffect(1, this.currentSpell.data, this.target);
                this.childDirty = true;
            }
            {
                // Basic attacks time their charge from lastCastTime, other skills from their
                // record timestamp. With cost 1500 and a start of 10000, release happens at 11500.
                long castTime = this.currentSpell.count == 94
                        ? this.lastCastTime
                        : this.currentSpell.timestamp;
                if (System.currentTimeMillis() - castTime >= this.currentSpell.data.cost) {
                    this.removeTempChildren();
                    this.childDirty = false;
                    this.setAction(-99);
                    playAnimation(this.currentSpell.data.minValue, 1);
                    // Rarity 8 puts the player on the target and lets stepToward case 6 settle at
                    // the target's y.
                    if (this.currentSpell.data.rarity == 8) {
                        if (this.target != null) {
                            this.setPosition(this.target.getX(), this.target.getY());
                            this.pathStep = this.target.getY();
                            this.moveState = 6;
                            this.pathPending = true;
                        }
                    } else if (this.currentSpell.data.rarity == 9) {
                        if (this.target != null) {
                            if (this.getX() > this.target.getX()) {
                                this.setPosition(this.target.getX() + 30, this.target.getY());
                            } else {
                                this.setPosition(this.target.getX() - 30, this.target.getY());
                            }
                            if (!canPlaceAt(this.getX(), this.getY())) {
                                this.setPosition(this.target.getX(), this.target.getY());
                            }
                        }
                    } else if (this.currentSpell.data.rarity == 10) {
                        if (this.target != null) {
                            if (this.getX() > this.target.getX()) {
                                this.setPosition(this.target.getX() - 30, this.target.getY());
                            } else {
                                this.setPosition(this.target.getX() + 30, this.target.getY());
                            }
                            if (!canPlaceAt(this.getX(), this.getY())) {
                                this.setPosition(this.target.getX(), this.target.getY());
                            }
                            if ((this.currentSpell.count == 151 || this.currentSpell.count == 131)
                                    && this.target.isCreature()) {
                                this.target.applyDamage(this, this.currentSpell.count,
                                        calcDamage((Creature) this.target, this.currentSpell.data));
                                this.spawnEffect(3, this.currentSpell.data, this.target);
                                this.tryAttack((Creature) this.target, false);
                                // After this hit, auto mode re-arms the timer so the rotation goes
                                // on.
                                if (this.autoEnabled && this.autoTimer != null && !this.autoTimer.isActive()) {
                                    this.childDirty = false;
                                    this.autoTimer.setActive(true);
                                }
                            }
                        }
                    } else {
                        this.flanking = false;
                    }
                }
            }
            if (action == 101) {
                castBasic((byte) 10);
            }
        }
            break;
        case 101:
            if (action == 101) {
                castBasic((byte) 10);
            }
            break;
        default:
            break;
        }

        // The action is consumed every frame, so each request is handled once even if the state
        // switch ignored it.
        setActionId(-1);
        if (this.pendingAction != -1) {
            this.pendingAction = -1;
        }
    }

    /** 应用技能效果 */
    public final void beginEffect(SkillData effectData, Actor source) {
        // The behavior object is reused when one exists; clearing isAlerted stops processInput
        // from starting the effect again.
        if (this.behavior == null) {
            this.behavior = new SkillEffect(effectData, source, this);
        } else {
            this.behavior.init(effectData, source, this);
        }
        this.isAlerted = false;
    }

    /** 施放中技能的蓄力条 */
    public final void drawSkillBar(Graphics graphics) {

        // Drawn only while charging a skill that has a charge animation and a positive charge
        // time, so the division below never divides by zero.
        if (actionState != 95)
            return;
        if (currentSpell == null || currentSpell.data == null)
            return;
        if (currentSpell.data.maxValue <= 0)
            return;
        if (currentSpell.data.cost <= 0)
            return;
        long now = System.currentTimeMillis();
        int elapsed;
        if (currentSpell.count == 94) {
            elapsed = (int) (now - lastCastTime);
        } else {
            elapsed = (int) (now - currentSpell.timestamp);
        }
        // Bar length scales to 96 px: cost 2000 and 500 ms elapsed give 24 px; overruns are capped
        // at 96.
        int width = elapsed * 96 / currentSpell.data.cost;
        if (width > 96)
            width = 96;
        // Resets the clip to the full screen before drawing the label, the black box and the
        // yellow progress line between the two green lines.
        graphics.setClip(0, 0, GameScreen.screenWidth, GameScreen.screenHeight);
        graphics.setColor(0xFFFF);
        graphics.drawString(
                new StringBuffer().append("施放技能:").append(currentSpell.data.title).toString(),
                GameScreen.screenWidth / 2 - 50, GameScreen.screenHeight - 100, 0);
        graphics.setColor(0);
        graphics.fillRect(GameScreen.screenWidth / 2 - 50, GameScreen.screenHeight - 80, 100, 5);
        graphics.setColor(0xFF00);
        graphics.drawLine(GameScreen.screenWidth / 2 - 48, GameScreen.screenHeight - 79,
                GameScreen.screenWidth / 2 + 48, GameScreen.screenHeight - 79);
        graphics.drawLine(GameScreen.screenWidth / 2 - 48, GameScreen.screenHeight - 77,
                GameScreen.screenWidth / 2 + 48, GameScreen.screenHeight - 77);
        graphics.setColor(0xFFFF00);
        graphics.drawLine(GameScreen.screenWidth / 2 - 48, GameScreen.screenHeight - 78,
                GameScreen.screenWidth / 2 - 48 + width, GameScreen.screenHeight - 78);
    }

    /** 计算位移类技能的落点 */
    private void computeTargetPos() {
        // Sets the spot that logBattle sends with the cast. Rarity 8 aims 40 px above the target,
        // or at the target when that spot is blocked, and leaves flanking as it was.
        if (currentSpell.data.rarity == 8) {
            if (target != null) {
                moveX = target.getX();
                moveY = target.getY() - 40;
                if (!canPlaceAt(moveX, moveY)) {
                    moveX = target.getX();
                    moveY = target.getY();
                    return;
                }
            }
        } else if (currentSpell.data.rarity == 9) {
            // Same side of the target as the player, 30 px away, with the target's own position as
            // the fallback.
            if (target != null) {
                if (getX() > target.getX()) {
                    moveX = target.getX() + 30;
                    moveY = target.getY();
                } else {
                    moveX = target.getX() - 30;
                    moveY = target.getY();
                }
                if (!canPlaceAt(moveX, moveY)) {
                    moveX = target.getX();
                    moveY = target.getY();
                }
                flanking = true;
                return;
            }
        } else if (currentSpell.data.rarity == 10) {
            // Far side of the target, 30 px away; flanking makes logBattle append moveX and moveY.
            if (target != null) {
                if (getX() > target.getX()) {
                    moveX = target.getX() - 30;
                    moveY = target.getY();
                } else {
                    moveX = target.getX() + 30;
                    moveY = target.getY();
                }
                if (!canPlaceAt(moveX, moveY)) {
                    moveX = target.getX();
                    moveY = target.getY();
                }
                flanking = true;
                return;
            }
        } else {
            // Other rarities send no landing point.
            flanking = false;
        }
    }

    /** 对目标使用技能, code为94时为普通攻击 */
    public final void onTargetAction(Actor unit, int code) {
        // While isCasting, any code other than 300 only sends the 300 battle command; clearing
        // skillBlocked lets the hang rotation try again at once.
        if (isCasting && code != 300) {
            ScriptParser.queueNotice("已离开座骑，可继续攻击!使用乘骑技能后可再次骑上");
            GameManager.sendCommand("battle", "0", String.valueOf(GameManager.playerSprite.label2), "300", "0");
            Player self = this;
            self.skillBlocked = false;
            return;
        }
        // Casts start only from the idle states 0 and 86.
        if (this.actionState != 86 && this.actionState != 0) {
            Player self = this;
            self.skillBlocked = false;
            return;
        }
        // A player who cannot move may only use basic attacks, and inactive targets can only
        // receive codes 300 and 301; failing either drops the target.
        if (!this.isMovable && code != 94
                || unit != null && !unit.isActiveState() && code != 301 && code != 300) {
            Player self = this;
            self.skillBlocked = false;
            ScriptParser.queueNotice("不能攻击当前目标");
            clearTarget();
            return;
        }
        if (code == 94) {
            // A basic attack without a ready target picks the nearest monster; if there is none,
            // needsRetarget is cleared so the hang loop retries.
            if (unit == null || !unit.isReady) {
                Creature creature;
                if ((creature = findNearestMonster()) == null) {
                    this.needsRetarget = false;
                    return;
                }
                if (!creature.isReady || creature.isDead) {
                    this.needsRetarget = false;
                    return;
                }
                unit = creature;
                this.target = creature;
            }
            boolean flipped = getX() < unit.getX();
            setFlipped(flipped);
        }
        // 检查能否施放
        Actor focus = unit;
        int actionCode = code;
        Player self = this;
        boolean ok = false;
        // Every exit from this block except the ones that set ok leaves the cast refused; pathing
        // toward the target also leaves ok false.
        fin: {
            // Only codes from -1 to 999 are accepted.
            if (actionCode < -1 || actionCode >= 1000) {
                ScriptParser.queueNotice("被动技能不能使用！！！");
                break fin;
            }
            if (self.isCasting && actionCode != 300) {
                break fin;
            }
            Actor focusUnit = self;
            // Casting is refused during the 400 ms skillTimer lock, or while the active skill
            // effect has an even slot.
            if (self.skillTimer.isActive() || (focusUnit.behavior != null && focusUnit.behavior.skill != null
                    && focusUnit.behavior.skill.slot % 2 == 0)) {
                break fin;
            }
            int slot = 0;
            ObjectLayout skill = null;
            if (actionCode != 94) {
                // Codes in ObjectLayout's range are looked up in the static ride table; the rest
                // in the class skill list, where getKind() <= 0 means not learned.
                if (ObjectLayout.isInRange(actionCode)) {
                    slot = findRideSlot(actionCode);
                    if (slot == -1) {
                        ScriptParser.queueNotice("没有该技能");
                        self.skillBlocked = false;
                        break fin;
                    }
                    skill = rideSkills[slot];
                } else {
                    slot = self.findSkillSlot(actionCode);
                    if (slot == -1) {
                        ScriptParser.queueNotice("没有该技能");
                        self.skillBlocked = false;
                        break fin;
                    }
                    skill = self.slotRecords[slot];
                    if (skill.getKind() <= 0) {
                        ScriptParser.queueNotice("你还不会这个技能");
                        self.skillBlocked = false;
                        break fin;
                    }
                }
            }
            // Rarities 1, 6, 7, 8, 9, 10 and 13 need a target and go on to the reach checks; all
            // others are handled here without a distance check.
            if (actionCode != 94
                    && skill.data.rarity != 1 && skill.data.rarity != 6 && skill.data.rarity != 7
                    && skill.data.rarity != 8 && skill.data.rarity != 9 && skill.data.rarity != 10
                    && skill.data.rarity != 13) {
                // 无需目标的技能
                if (ObjectLayout.isInRange(actionCode)) {
                    // For ride skills a visible record means a cooldown; shieldPoints is compared
                    // against the record's mana cost.
                    if (rideSkills[slot].visible) {
                        self.skillBlocked = false;
                    } else if (self.shieldPoints < rideSkills[slot].getManaCost()) {
                        ScriptParser.queueNotice("法力不够了 ");
                        self.skillBlocked = false;
                    } else if (rideSkills[slot].count == 300) {
                        if (self.spriteId < 2800) {
                            ScriptParser.queueNotice("您当前没有坐骑");
                            self.skillBlocked = false;
                        } else if (GameManager.tileYs != null) {
                            int[] route = PathFinder.findPath(self.getX(), self.getY(), GameManager.tileYs[0],
                                    GameManager.tileAttrs[0]);
                            if (route == null) {
                                ScriptParser.queueNotice("此地无法下坐骑");
                            } else {
                                ok = true;
                            }
                        } else {
                            ok = true;
                        }
                    } else if (rideSkills[slot].count == 301) {
                        // Code 301 succeeds if any aux mob of kind2 6 to 11 lies within the
                        // skill's data.slot radius; the notice below is reached only when none
                        // does.
                        if (GameManager.auxMobs != null) {
                            int index = GameManager.auxMobs.length;
                            while (--index >= 0) {
                                if (GameManager.auxMobs[index] != null
                                        && (GameManager.auxMobs[index].kind2 == 9
                                                || GameManager.auxMobs[index].kind2 == 8
                                                || GameManager.auxMobs[index].kind2 == 7
                                                || GameManager.auxMobs[index].kind2 == 6
                                                || GameManager.auxMobs[index].kind2 == 11
                                                || GameManager.auxMobs[index].kind2 == 10)
                                        && GameManager.isInRadius(self, GameManager.auxMobs[index],
                                                rideSkills[slot].data.slot)) {
                                    ok = true;
                                    break fin;
                                }
                            }
                        }
                        ScriptParser.queueNotice("附近没东西可以采集啊!");
                    } else {
                        ScriptParser.queueNotice("此技能暂未开放");
                    }
                } else if (self.slotRecords[slot].visible) {
                    self.skillBlocked = false;
                } else if (self.shieldPoints < self.slotRecords[slot].getManaCost()) {
                    ScriptParser.queueNotice("法力不够了 ");
                    self.skillBlocked = false;
                } else if (self.hanging && self.slotRecords[slot].data != null
                        && self.slotRecords[slot].data.slot % 2 != 1 && focus == null) {
                    Creature nearest;
                    if ((nearest = self.findNearestMonster()) == null || nearest.isDead) {
                        self.needsRetarget = false;
                    } else {
                        self.target = nearest;
                        ok = true;
                    }
                } else {
                    ok = true;
                }
                break fin;
            }
            // Targeted skills with no focus take the nearest live monster; if there is none, the
            // hang loop is told to retry.
            if (focus == null) {
                Creature nearest;
                if ((nearest = self.findNearestMonster()) == null || nearest.isDead) {
                    self.needsRetarget = false;
                    break fin;
                }
                focus = nearest;
                self.target = nearest;
            }
            if (actionCode == 94) {
                // Basic attacks are limited to one per 1000 ms.
                if (System.currentTimeMillis() - self.lastCastTime < 1000L) {
                    self.needsRetarget = false;
                } else {
                    short reach = self.equippedSkills[self.hotSlot].data.slot;
                    int reachY = self.getStatScaled(self.equippedSkills[self.hotSlot].data.slot);
                    // The x reach is the attack's slot and the y reach comes from getStatScaled of
                    // the same slot; out of reach, the player paths to a point slot -
                    // reachPadding/2 from the target on the near side, for example target x 300,
                    // slot 60, padding 20 gives 250.
                    if (!(Math.abs(self.getX() - focus.getX()) <= reach
                            && Math.abs(self.getY() - focus.getY()) <= reachY)) {
                        // 不在攻击范围内, 先寻路靠近
                        if (self.target.getX() > self.getX()) {
                            queuedSkill = 94;
                            self.moveTo(self.target.getX() - self.equippedSkills[self.hotSlot].data.slot
                                    + (GameManager.reachPadding >> 1), self.target.getY());
                        } else {
                            queuedSkill = 94;
                            self.moveTo(self.target.getX() + self.equippedSkills[self.hotSlot].data.slot
                                    - (GameManager.reachPadding >> 1), self.target.getY());
                        }
                    } else {
                        self.currentSpell = self.equippedSkills[self.hotSlot];
                        ok = true;
                    }
                }
            } else if (Math.abs(self.getX() - focus.getX()) > skill.data.slot
                    || Math.abs(self.getY() - focus.getY()) > skill.data.slot) {
                self.pendingRange = skill.data.slot;
                queuedSkill = actionCode;
                if (self.target.getX() > self.getX()) {
                    self.moveTo(self.target.getX() - skill.data.slot + GameManager.reachPadding, self.target.getY());
                } else {
                    self.moveTo(self.target.getX() + skill.data.slot - GameManager.reachPadding, self.target.getY());
                }
            } else {
                int dx = self.getX() - focus.getX();
                int dy = self.getY() - focus.getY();
                // Skills with enabled set turn to face the target before the placement check.
                if (skill.data.enabled) {
                    self.setFlipped(self.getX() < focus.getX());
                }
                if (skill.data.slot >= Math.abs(dx) && skill.data.slot >= Math.abs(dy) && skill.findPlacement(self, focus)) {
                    if (!focus.isReady || focus.isCreature() && ((Creature) focus).isDead) {
                        // In hang mode a dead or not-ready target makes the index step back one
                        // and re-arms the timer, so the next rotation retries the same entry on a
                        // new target.
                        if (self.hanging && self.autoEnabled && self.autoTimer != null
                                && !self.autoTimer.isActive()) {
                            self.cycleIndex = self.cycleIndex < 0 ? 0 : self.cycleIndex - 1;
                            self.clearTarget();
                            self.autoTimer.setActive(true);
                        }
                    } else if (skill.visible) {
                        if (!self.hanging) {
                            // The cooldown notice is shown only outside hang mode.
                            ScriptParser.queueNotice("技能处于CD中");
                        }
                        self.skillBlocked = false;
                    } else if (self.shieldPoints < skill.getManaCost()) {
                        ScriptParser.queueNotice("法力不够了 ");
                        self.skillBlocked = false;
                    } else {
                        ok = true;
                    }
                }
            }
        }
        if (!ok)
            return;

        if (code == 94) {
            long now = System.currentTimeMillis();
            // Within 1000 ms of the last basic attack the same hotSlot is reused; after that a new
            // one is drawn from GameUtil.nextRandom(4).
            if (System.currentTimeMillis() - this.lastCastTime > 1000) {
                this.hotSlot = 0;
                this.hotSlot = GameUtil.nextRandom(4);
            }
            this.currentSpell = this.equippedSkills[this.hotSlot];
            this.computeTargetPos();
            this.lastCastTime = now;
            this.logBattle(unit, 94);
        } else {
            // The slot is looked up again from the code and then marked visible with the current
            // time, which starts the cooldown that updateTarget ends after data.price ms.
            if (ObjectLayout.isInRange(code)) {
                int found = findRideSlot(code);
                if (found == -1) {
                    return;
                }
                this.currentSpell = rideSkills[findRideSlot(code)];
            } else {
                int found = this.findSkillSlot(code);
                if (found == -1) {
                    return;
                }
                this.currentSpell = this.slotRecords[found];
            }
            this.currentSpell.visible = true;
            this.currentSpell.timestamp = System.currentTimeMillis();
            this.computeTargetPos();
            this.logBattle(this.target, this.currentSpell.count);
            // A cast with an even slot starts the combo state once, holding its id in
            // comboState[0].
            if (this.currentSpell.data != null && this.currentSpell.data.slot % 2 == 0
                    && this.comboState == null && this.comboMap == null) {
                this.comboState = new int[2];
                this.comboState[0] = this.currentSpell.count;
                this.comboMap = new Hashtable();
            }
            if (this.currentSpell.data.rarity == 10 && GameScreen.touchMode) {
                GameManager.startEffect((byte) 6);
            }
        }
        // Skills with a charge animation go to state 95, where processInput releases them after
        // data.cost ms; the rest fire at once unless handleKey takes the id.
        if (this.currentSpell.data.maxValue > 0) {
            this.setAction(95);
            playAnimation(this.currentSpell.data.maxValue, -1);
        } else if (!this.handleKey(this.currentSpell.count)) {
            this.setAction(-99);
            playAnimation(this.currentSpell.data.minValue, 1);
            this.currentSpell.applyLayout(this, unit);
        }
        // Every cast that gets this far starts the 400 ms lock, basic attacks included.
        this.skillTimer.setActive(true);
    }

    public final void onTargetReached(Actor unit) {
        // Casts the stored pendingSkillId, then lets hang mode check its potion thresholds.
        onTargetAction(unit, pendingSkillId);
        autoUsePotions();
    }

    public final void onDie() {
        // Runs the base handling first; during battle the main screen is also reset.
        super.onDie();
        if (GameManager.inBattle) {
            MainScreen.reset();
        }
    }

    public final void stopMoving() {
        // The base stop runs first, then the stop is reported as battle code 86 with no target.
        super.stopMoving();
        logBattle(null, 86);
    }

    public final void resetToIdle() {
        // The base reset runs first, then it is reported as battle code 85.
        super.resetToIdle();
        logBattle(null, 85);
    }

    /** 移动到指定位置, 不可通行时限制在地图边界内 */
    public final void moveClamped(int x, int y) {
        // Only a spot that is not passable is clamped to a 15 px margin: x -3 becomes 15, and x
        // 790 on an 800 px map becomes 785. An impassable spot inside the margins is used as
        // given.
        if (!isPassable(x, y)) {
            if (x > GameManager.mapWidthPx - 15) {
                x = GameManager.mapWidthPx - 15;
            } else if (x < 15) {
                x = 15;
            }
            if (y > GameManager.mapPixelH - 15) {
                y = GameManager.mapPixelH - 15;
            } else if (y < 15) {
                y = 15;
            }
        }
        setPosition(x, y);
    }

    public final void refreshLayout() {
        updateChildren();
    }

    public final void updateEffects() {
        // A finished or missing behavior is dropped, so beginEffect builds or reinitializes one
        // for the next cast.
        if (behavior != null && !behavior.finished) {
            behavior.update();
        } else {
            behavior = null;
        }
    }

    /** 技能位移 */
    public final void stepToward() {
        // Runs only while a move set up by a skill is pending, one step per frame.
        if (!pathPending)
            return;
        switch (moveState) {
        // Case 1 ends the move at once and recentres the camera.
        case 1:
            sightRange = 0;
            moveRangeY = 0;
            pathPending = false;
            GameManager.updateCamera();
            break;
        case 2: {
            // 向目标点水平匀速移动
            int dx = sightRange - getX();
            int dy = moveRangeY - getY();
            int step = Math.abs(dx / MoveUnit.stepSize);
            int stepY = step == 0 ? dy : dy / step;
            if (dx >= MoveUnit.stepSize) {
                moveClamped(getX() + MoveUnit.stepSize, getY() + stepY);
            } else if (dx <= -MoveUnit.stepSize) {
                moveClamped(getX() - MoveUnit.stepSize, getY() + stepY);
            } else {
                sightRange = 0;
                moveRangeY = 0;
                pathPending = false;
            }
            GameManager.updateCamera();
            break;
        }
        // Cases 3 and 4 push the player 20 px toward larger x each frame and never clear
        // pathPending here.
        case 3:
            setPosition(getX() + 20, getY());
            break;
        case 4:
            setPosition(getX() + 20, getY());
            break;
        case 6:
            // 下落到 pathStep
            if (getY() < pathStep) {
                setPosition(getX(), getY() + 8);
            } else {
                pathPending = false;
                setPosition(getX(), pathStep);
                playAnimation(getAttackRange(), -1);
                setAction(86);
                GameManager.updateCamera();
            }
            break;
        default:
            break;
        }
    }

    /** 计算伤害, 返回 {伤害值, 类型} */
    public final int[] calcDamage(Creature creature, SkillData data) {
        // Damage starts from experience, adds the skill score for ids other than 0 and 94, and is
        // zeroed for 113.
        int casterPower = experience;
        if (data.id > 0 && data.id != 94) {
            casterPower += data.score;
        }
        if (data.id == 113) {
            casterPower = 0;
        }
        // The defence subtracted comes from getCost when isOddKind is true, and from getMaxStep
        // otherwise; negative results become 0, for example 120 + 30 - 100 = 50.
        boolean isControl = isOddKind();
        int casterCost = isControl ? creature.getCost() : creature.getMaxStep();
        int damage = casterPower - casterCost;
        if (damage < 0) {
            damage = 0;
        }
        // The second element, the hit type, is always 0 here.
        return new int[] { damage, 0 };
    }

    private void castBasic(byte kind) {
        // A new effect record with rarity 3, range 2 and quality 10 is built on every call and
        // spawned as effect 2 with no target.
        SkillData basic = new SkillData();
        basic.rarity = 3;
        basic.range = 2;
        basic.quality = 10;
        spawnEffect(2, basic, null);
    }

    /** 查找背包中指定类型与等级的物品, 最多8个 */
    public static Ability[] findItems(int type, int level) {
        // Writes into the shared static array and resets the count, so each call overwrites the
        // previous result.
        nearbyItems = new Ability[8];
        nearbyCount = 0;
        if (GameManager.itemSlots[0] != null) {
            // Scans from the second-to-last bag slot down to slot 0, so the last slot is never
            // matched: a 30-slot bag is read from index 28 down.
            for (int index = GameManager.itemSlots[0].length - 2; index >= 0; --index) {
                if (GameManager.itemSlots[0][index] != null && GameManager.itemSlots[0][index].height == type
                        && GameManager.itemSlots[0][index].rating == level) {
                    nearbyItems[nearbyCount] = GameManager.itemSlots[0][index];
                    nearbyCount++;
                }
                // Stops at eight matches, which fills the array.
                if (nearbyCount >= 8) {
                    return nearbyItems;
                }
            }
            return nearbyItems;
        } else {
            // No bag means null, not an empty array.
            return null;
        }
    }

    public final void setCurrentTarget(Actor unit) {
        Actor candidate = unit;
        // Outside game state 2 the target is left alone when the candidate is null, a hero whose
        // kind2 is 61, 3, 4 or 64, a tower while hanging, or when canAct is false.
        if ((!(candidate != null
                && (!candidate.isHero() || ((BattleUnit) candidate).kind2 != 61
                        && ((BattleUnit) candidate).kind2 != 3 && ((BattleUnit) candidate).kind2 != 4
                        && ((BattleUnit) candidate).kind2 != 64)
                && (!this.hanging || !candidate.isTower())) || !canAct)
                && GameManager.gameState != 2) {
            return;
        }
        this.target = unit;
        // Targeting oneself counts as having no target.
        if (this.target == this) {
            this.target = null;
            hasTarget = false;
        }
        if (this.target != null) {
            hasTarget = true;
            return;
        }
        hasTarget = false;
    }

    /** 受到攻击 */
    public final void applyDamage(Actor attacker, int code, int[] damage) {
        // Nothing happens without damage data or while frozen.
        if (damage == null || isFrozen)
            return;
        // With a target already set, the attacker is taken as the new target only under the tower
        // or wall rule below; with no target, any attacker becomes the target.
        if (this.target != null) {
            if (!this.target.isTower() && !this.target.isWall() && attacker != null
                    && (isTowerOf(attacker) || this.isWall())) {
                setCurrentTarget(attacker);
            }
        } else {
            setCurrentTarget(attacker);
        }
        Actor sourceUnit = null;
        if (attacker != null) {
            String sourceId = Integer.toString(attacker.unitId);
            // Only hits from creatures are reported to the server, with "damage|type" as the
            // payload.
            if (isCreatureOf(attacker)) {
                String info = new StringBuffer().append(damage[0]).append("|").append(damage[1]).toString();
                logEvent("behit", sourceId, Integer.toString(code), info, null, false);
            }
            // Zero damage and types 10 and 13 show no hit effect from the attacker.
            if (damage[0] != 0 && damage[1] != 10 && damage[1] != 13) {
                SkillData skillData = attacker.getSkillData(code);
                attacker.spawnEffect(3, skillData, this);
            }
        }
        // Potions are checked before HP changes, against the health the player had before this
        // hit.
        autoUsePotions();
        addEffectBubble(damage[1], damage[0]);
        updateFacingTo(attacker);
        // 类型13为治疗
        currentHp -= (damage[1] == 13) ? (damage[0] = -damage[0]) : damage[0];
        if (currentHp < 0) {
            // Any negative HP is set to -1, and logBattle stops reporting once HP is below 0.
            currentHp = -1;
        }
        MainScreen.loadInfoLines(0);
        if (MainScreen.mode == -18 && MainScreen.columnCount == 0) {
            MainScreen.widgets[27].setItems(MainScreen.actionLabels);
        }
        // Types 0, 2 and 3 from another unit during battle start effect 32.
        if ((damage[1] == 0 || damage[1] == 2 || damage[1] == 3) && GameManager.inBattle && attacker != null
                && attacker != this) {
            GameManager.startEffect((byte) 32);
        }
    }

    /** 挂机时按设置自动使用药品 */
    private void autoUsePotions() {
        // Runs only in hang mode; MainScreen.cachedBytes holds four potion rules of three bytes
        // each: threshold percent, bag index and an enabled flag, at offsets 0, 3, 6 and 9.
        if (!this.hanging)
            return;
        if (MainScreen.cachedBytes[2] != 0) {
            // A bag index above maxItems is reset to 0 and ends the whole check, so the later
            // rules are skipped this time.
            if (MainScreen.cachedBytes[1] > MainScreen.maxItems) {
                MainScreen.cachedBytes[1] = 0;
                return;
            }
            if (GameManager.itemSlots[0][MainScreen.cachedBytes[1]] != null) {
                // Integer percentage: 300 of 1000 HP is 30, below a threshold of 40, so the potion
                // is used if cooldown slot 0 last started more than 30000 ms ago.
                if (this.currentHp * 100 / this.maxHp < MainScreen.cachedBytes[0]
                        && System.currentTimeMillis() - cooldownStart[0] > 30000) {
                    GameManager.sendCommand("use", GameManager.itemSlots[0][MainScreen.cachedBytes[1]].label,
                            "0", String.valueOf(GameManager.playerSprite.getX()),
                            String.valueOf(GameManager.playerSprite.getY()));
                }
            } else {
                // An empty configured slot turns the rule off and tells the player.
                MainScreen.cachedBytes[2] = 0;
                ScriptParser.queueNotice("自动挂机HP药品已使用完，请购买后设置。");
            }
        }
        if (MainScreen.cachedBytes[5] != 0) {
            if (MainScreen.cachedBytes[4] > MainScreen.maxItems) {
                MainScreen.cachedBytes[4] = 0;
                return;
            }
            if (GameManager.itemSlots[0][MainScreen.cachedBytes[4]] != null) {
                // The second rule compares shieldPoints against maxMana and waits on cooldown slot
                // 1.
                if (this.shieldPoints * 100 / this.maxMana < MainScreen.cachedBytes[3]
                        && System.currentTimeMillis() - cooldownStart[1] > 30000) {
                    GameManager.sendCommand("use", GameManager.itemSlots[0][MainScreen.cachedBytes[4]].label,
                            "0", String.valueOf(GameManager.playerSprite.getX()),
                            String.valueOf(GameManager.playerSprite.getY()));
                }
            } else {
                MainScreen.cachedBytes[5] = 0;
                ScriptParser.queueNotice("自动挂机HP药品已使用完，请购买后设置。");
            }
        }
        if (MainScreen.cachedBytes[8] != 0) {
            if (MainScreen.cachedBytes[7] > MainScreen.maxItems) {
                MainScreen.cachedBytes[7] = 0;
                return;
            }
            if (GameManager.itemSlots[0][MainScreen.cachedBytes[7]] != null) {
                // The third rule repeats the HP check with its own threshold and bag index.
                if (this.currentHp * 100 / this.maxHp < MainScreen.cachedBytes[6]
                        && System.currentTimeMillis() - cooldownStart[0] > 30000) {
                    GameManager.sendCommand("use", GameManager.itemSlots[0][MainScreen.cachedBytes[7]].label,
                            "0", String.valueOf(GameManager.playerSprite.getX()),
                            String.valueOf(GameManager.playerSprite.getY()));
                }
            } else {
                MainScreen.cachedBytes[8] = 0;
                ScriptParser.queueNotice("自动挂机HP药品已使用完，请购买后设置。");
            }
        }
        if (MainScreen.cachedBytes[11] != 0) {
            if (MainScreen.cachedBytes[10] > MainScreen.maxItems) {
                MainScreen.cachedBytes[10] = 0;
                return;
            }
            if (GameManager.itemSlots[0][MainScreen.cachedBytes[10]] != null) {
                // The fourth rule repeats the shieldPoints check with its own threshold and bag
                // index.
                if (this.shieldPoints * 100 / this.maxMana < MainScreen.cachedBytes[9]
                        && System.currentTimeMillis() - cooldownStart[1] > 30000) {
                    GameManager.sendCommand("use", GameManager.itemSlots[0][MainScreen.cachedBytes[10]].label,
                            "0", String.valueOf(GameManager.playerSprite.getX()),
                            String.valueOf(GameManager.playerSprite.getY()));
                }
            } else {
                MainScreen.cachedBytes[11] = 0;
                ScriptParser.queueNotice("自动挂机HP药品已使用完，请购买后设置。");
            }
        }
    }

    public final void layoutItems() {
        if (effects != null) {
            for (int index = 0; index < effects.size(); index++) {
                SceneObject sceneObject = (SceneObject) effects.elementAt(index);
                // Entries with level -1 are skipped; the others get index * 22 in hp (entry 3 gets
                // 66) and screenHeight - 57 in maxHp.
                if (sceneObject != null && sceneObject.level != -1) {
                    sceneObject.hp = index * 22;
                    sceneObject.maxHp = GameScreen.screenHeight - 35 - 22;
                }
            }
        }
    }

    protected final void boostFollowers() {
        if (GameManager.mapNpcs == null)
            return;
        int index = GameManager.mapNpcs.length;
        while (--index >= 0) {
            // Monsters that are ready, target this player and are in action state 1 or 2 get
            // actionId 100.
            if (GameManager.mapNpcs[index] != null && GameManager.mapNpcs[index].isReady
                    && GameManager.mapNpcs[index].target == this
                    && (GameManager.mapNpcs[index].actionState == 1 || GameManager.mapNpcs[index].actionState == 2)) {
                Actor follower = GameManager.mapNpcs[index];
                int value = 100;
                Creature creature = (Creature) follower;
                follower.actionId = value;
            }
        }
    }

    /** 发送战斗包 */
    private void logBattle(Actor unit, int code) {
        // Target type codes: 1 creature, 2 tower, 3 wall, 4 hero, 0 for no target or none of
        // these; behType carries the target's unitId or "0".
        String behType = "0";
        int bt = 0;
        if (unit != null) {
            behType = Integer.toString(unit.unitId);
            if (isCreatureOf(unit)) {
                bt = 1;
            } else if (isTowerOf(unit)) {
                bt = 2;
            } else if (isWallOf(unit)) {
                bt = 3;
            } else if (isHeroOf(unit)) {
                bt = 4;
            }
        }
        // The extra field is "flip|x|y", plus "|moveX|moveY" for a flanking cast, for example
        // "1|120|340|150|340".
        int f = isFlipped() ? 1 : 0;
        StringBuffer sb = new StringBuffer();
        sb.append(Integer.toString(f)).append("|").append(getX()).append("|").append(getY());
        if (flanking) {
            sb.append("|").append(moveX).append("|").append(moveY);
        }
        // Code 300 also starts the main screen timer.
        if (code == 300) {
            MainScreen.startTimer();
        }
        // Nothing is sent once HP is negative, but the label and pendingSkill updates below still
        // happen.
        if (currentHp >= 0)
            logEvent("battle", Integer.toString(bt), behType, Integer.toString(code), sb.toString(), false);
        showLabels = true;
        pendingSkill = -1;
    }

    public static void logEvent(String type, String behType, String targetId, String code, String extra, boolean flag) {
        // Passes the first five values straight to GameManager.sendCommand.
        GameManager.sendCommand(type, behType, targetId, code, extra);
    }

    public final void startStep() {
        // The step is reported before the base class starts it.
        logBattle(null, 87);
        super.startStep();
    }

    public final boolean inRange(Actor unit, int rangeX, int rangeY) {
        // A square box, not a circle, with both edges included: dx 50 with range 50 is in range.
        if (Math.abs(getX() - unit.getX()) <= rangeX && Math.abs(getY() - unit.getY()) <= rangeY) {
            return true;
        }
        return false;
    }

    /** 收集搜索范围内可选的目标, 有任一目标时返回true */
    private boolean collectTargets(int count) {
        boolean flag = false;
        // Rebuilds the list and records the position it was taken from, so findNextTarget can tell
        // when the player has moved too far from it.
        this.candidateIndices = null;
        // Candidate indices are laid out in segments by pkMode. In mode 0 the segments are mapMonsters,
        // mapNpcs, mapMobs, then mapUnits. Each entry holds an index into its segment's array, or -1.
        this.candidateIndices = new int[count];
        this.anchorPos = null;
        this.anchorPos = new int[] { this.getX(), this.getY() };

        int slot;
        if (GameScreen.pkMode == 0) {
            for (int index = 0; index < count; index++) {
                slot = index;
                // Mode 0 segments: with monsterCount 2 and partyCount 3, index 4 maps to mapNpcs[4
                // - 2] = mapNpcs[2].
                if (index < GameManager.monsterCount) {
                    if (GameManager.mapMonsters != null && slot >= 0 && slot < GameManager.mapMonsters.length
                            && GameManager.mapMonsters[slot] != null && GameManager.mapMonsters[slot].isReady) {
                        if (this.inRange(GameManager.mapMonsters[slot], this.searchRange, this.searchRange)) {
                            this.candidateIndices[index] = slot;
                            flag = true;
                        } else {
                            this.candidateIndices[index] = -1;
                        }
                    } else {
                        this.candidateIndices[index] = -1;
                    }
                } else if (index < GameManager.partyCount + GameManager.monsterCount) {
                    slot = index - GameManager.monsterCount;
                    // Party-segment and mob-segment entries must also be on screen, locked and
                    // alive; unit entries only need showStatus.
                    if (GameManager.mapNpcs != null && slot >= 0 && slot < GameManager.mapNpcs.length
                            && GameManager.mapNpcs[slot] != null && GameManager.mapNpcs[slot].isOnScreen
                            && GameManager.mapNpcs[slot].isLocked
                            && GameManager.mapNpcs[slot].isReady && !GameManager.mapNpcs[slot].isDead) {
                        if (this.inRange(GameManager.mapNpcs[slot], this.searchRange, this.searchRange)) {
                            this.candidateIndices[index] = slot;
                            flag = true;
                        } else {
                            this.candidateIndices[index] = -1;
                        }
                    } else {
                        this.candidateIndices[index] = -1;
                    }
                } else if (index < GameManager.partyCount + GameManager.monsterCount + GameManager.npcCount) {
                    slot = index - GameManager.monsterCount - GameManager.partyCount;
                    if (GameManager.mapMobs != null && slot >= 0 && slot < GameManager.mapMobs.length
                            && GameManager.mapMobs[slot] != null && GameManager.mapMobs[slot].isOnScreen
                            && GameManager.mapMobs[slot].isLocked
                            && GameManager.mapMobs[slot].isReady && !GameManager.mapMobs[slot].isDead) {
                        if (this.inRange(GameManager.mapMobs[slot], this.searchRange, this.searchRange)) {
                            this.candidateIndices[index] = slot;
                            flag = true;
                        } else {
                            this.candidateIndices[index] = -1;
                        }
                    } else {
                        this.candidateIndices[index] = -1;
                    }
                } else if (index < GameManager.partyCount + GameManager.monsterCount + GameManager.slotCount
                        + GameManager.npcCount) {
                    slot = index - GameManager.partyCount - GameManager.monsterCount - GameManager.npcCount;
                    if (GameManager.mapUnits != null && slot >= 0 && slot < GameManager.mapUnits.length
                            && GameManager.mapUnits[slot] != null && GameManager.mapUnits[slot].showStatus) {
                        if (this.inRange(GameManager.mapUnits[slot], this.searchRange, this.searchRange)) {
                            this.candidateIndices[index] = slot;
                            flag = true;
                        } else {
                            this.candidateIndices[index] = -1;
                        }
                    } else {
                        this.candidateIndices[index] = -1;
                    }
                }
            }
        } else if (GameScreen.pkMode == 1) {
            // Records the mapUnits indices already listed, so the last segment can fill in the
            // ones no earlier segment named.
            Hashtable checked = new Hashtable();
            for (int index = 0; index < count; index++) {
                slot = index;
                // Mode 1 segments: monsters, then units named in changedIndices, then units named
                // in events, then the remaining unit indices.
                if (index < GameManager.monsterCount) {
                    if (GameManager.mapMonsters != null && slot >= 0 && slot < GameManager.mapMonsters.length
                            && GameManager.mapMonsters[slot] != null && GameManager.mapMonsters[slot].isReady) {
                        if (this.inRange(GameManager.mapMonsters[slot], this.searchRange, this.searchRange)) {
                            this.candidateIndices[index] = slot;
                            flag = true;
                        } else {
                            this.candidateIndices[index] = -1;
                        }
                    } else {
                        this.candidateIndices[index] = -1;
                    }
                } else if (index < GameManager.monsterCount + ScriptParser.changedIndices.size()) {
                    slot = (Integer) ScriptParser.changedIndices.elementAt(index - GameManager.monsterCount);
                    if (!checked.containsKey(slot)) {
                        checked.put(slot, slot);
                    }
                    if (GameManager.mapUnits != null && slot >= 0 && slot < GameManager.mapUnits.length
                            && GameManager.mapUnits[slot] != null && GameManager.mapUnits[slot].isReady
                            && GameManager.mapUnits[slot].showStatus) {
                        if (this.inRange(GameManager.mapUnits[slot], this.searchRange, this.searchRange)) {
                            this.candidateIndices[index] = slot;
                            flag = true;
                        } else {
                            this.candidateIndices[index] = -1;
                        }
                    } else {
                        this.candidateIndices[index] = -1;
                    }
                } else if (index < GameManager.monsterCount + ScriptParser.changedIndices.size()
                        + (GameManager.chatCache != null && ScriptParser.events.size() == 0
                                ? ScriptParser.collectSelected() : ScriptParser.events.size())) {
                    slot = (Integer) ScriptParser.events
                            .elementAt(index - GameManager.monsterCount - ScriptParser.changedIndices.size());
                    if (!checked.containsKey(slot)) {
                        checked.put(slot, slot);
                    }
                    if (GameManager.mapUnits != null && slot >= 0 && slot < GameManager.mapUnits.length
                            && GameManager.mapUnits[slot] != null && GameManager.mapUnits[slot].isReady
                            && GameManager.mapUnits[slot].showStatus) {
                        if (this.inRange(GameManager.mapUnits[slot], this.searchRange, this.searchRange)) {
                            this.candidateIndices[index] = slot;
                            flag = true;
                        } else {
                            this.candidateIndices[index] = -1;
                        }
                    } else {
                        this.candidateIndices[index] = -1;
                    }
                } else if (index < GameManager.monsterCount + ScriptParser.changedIndices.size()
                        + ScriptParser.events.size()
                        + (GameManager.slotCount - ScriptParser.changedIndices.size() - ScriptParser.events.size())) {
                    // 取尚未使用的最小下标
                    for (slot = 0; checked.containsKey(new Integer(slot)); slot++) {
                    }
                    checked.put(new Integer(slot), new Integer(slot));
                    if (GameManager.mapUnits != null && slot >= 0 && slot < GameManager.mapUnits.length
                            && GameManager.mapUnits[slot] != null && GameManager.mapUnits[slot].isReady
                            && GameManager.mapUnits[slot].showStatus) {
                        if (this.inRange(GameManager.mapUnits[slot], this.searchRange, this.searchRange)) {
                            this.candidateIndices[index] = slot;
                            flag = true;
                        } else {
                            this.candidateIndices[index] = -1;
                        }
                    } else {
                        this.candidateIndices[index] = -1;
                    }
                }
            }
        } else if (GameScreen.pkMode == 2) {
            // Mode 2 lists only the units named in changedIndices.
            Hashtable checked = new Hashtable();
            for (int index = 0; index < count; index++) {
                if (index < ScriptParser.changedIndices.size()) {
                    slot = (Integer) ScriptParser.changedIndices.elementAt(index);
                    if (!checked.containsKey(slot)) {
                        checked.put(slot, slot);
                    }
                    if (GameManager.mapUnits != null && slot >= 0 && slot < GameManager.mapUnits.length
                            && GameManager.mapUnits[slot] != null && GameManager.mapUnits[slot].isReady
                            && GameManager.mapUnits[slot].showStatus) {
                        if (this.inRange(GameManager.mapUnits[slot], this.searchRange, this.searchRange)) {
                            this.candidateIndices[index] = slot;
                            flag = true;
                        } else {
                            this.candidateIndices[index] = -1;
                        }
                    } else {
                        this.candidateIndices[index] = -1;
                    }
                }
            }
        }
        return flag;
    }

    /** 切换到下一个目标 */
    public final void findNextTarget() {
        // Switching targets is refused while taunted.
        if (!canAct) {
            ScriptParser.queueNotice("你已经被嘲讽,暂时不能清除和切换目标!");
            return;
        }

        Player self = this;
        int count = 0;
        // The total must match the segment layout collectTargets uses for the same mode.
        if (GameScreen.pkMode == 0) {
            count = GameManager.monsterCount + GameManager.partyCount + GameManager.slotCount + GameManager.npcCount;
        } else if (GameScreen.pkMode == 1) {
            count = GameManager.monsterCount + ScriptParser.changedIndices.size()
                    + ScriptParser.events.size()
                    + (GameManager.slotCount - ScriptParser.changedIndices.size() - ScriptParser.events.size());
        } else if (GameScreen.pkMode == 2) {
            count = ScriptParser.changedIndices.size();
        }
        Actor fNewCandidate = null;
        search: {
            // The list is built on the first call only; later calls continue from candidateCursor.
            if (self.candidateIndices == null) {
                boolean ready = self.collectTargets(count);
                self.candidateCursor = -1;
                if (!ready) {
                    break search;
                }
            }
            boolean wrapped = false;
            // Hitting the end of the list, or moving more than searchRange from the anchor,
            // collects the list again; wrapped allows this once per call, so a list with no usable
            // entries ends the search.
            while (self.candidateCursor <= count) {
                // 遍历完或离开收集位置过远时重新收集
                if (self.candidateCursor == count || self.anchorPos != null
                        && (Math.abs(self.getX() - self.anchorPos[0]) > self.searchRange
                                || Math.abs(self.getY() - self.anchorPos[1]) > self.searchRange)) {
                    self.clearTarget();
                    if (wrapped || !self.collectTargets(count)) {
                        break;
                    }
                    wrapped = true;
                    self.candidateCursor = -1;
                }
                self.candidateCursor++;
                // Each candidate is checked again when picked, because the lists were built on an
                // earlier frame.
                if (self.candidateCursor >= 0 && self.candidateCursor < self.candidateIndices.length
                        && self.candidateIndices[self.candidateCursor] != -1) {
                    if (GameScreen.pkMode == 0) {
                        if (GameManager.mapNpcs != null && self.candidateCursor < GameManager.monsterCount) {
                            if (self.candidateIndices[self.candidateCursor] >= 0
                                    && self.candidateIndices[self.candidateCursor] < GameManager.mapMonsters.length
                                    && GameManager.mapMonsters[self.candidateIndices[self.candidateCursor]] != null
                                    && GameManager.mapMonsters[self.candidateIndices[self.candidateCursor]].isLocked) {
                                fNewCandidate = GameManager.mapMonsters[self.candidateIndices[self.candidateCursor]];
                                break search;
                            }
                        } else if (GameManager.mapNpcs != null && self.candidateCursor < GameManager.partyCount
                                + GameManager.monsterCount) {
                            if (self.candidateIndices[self.candidateCursor] >= 0
                                    && self.candidateIndices[self.candidateCursor] < GameManager.mapNpcs.length
                                    && GameManager.mapNpcs[self.candidateIndices[self.candidateCursor]] != null
                                    && GameManager.mapNpcs[self.candidateIndices[self.candidateCursor]].isLocked) {
                                fNewCandidate = GameManager.mapNpcs[self.candidateIndices[self.candidateCursor]];
                                break search;
                            }
                        } else if (GameManager.mapMobs != null
                                && self.candidateCursor < GameManager.partyCount + GameManager.monsterCount
                                        + GameManager.npcCount) {
                            if (self.candidateIndices[self.candidateCursor] >= 0
                                    && self.candidateIndices[self.candidateCursor] < GameManager.mapMobs.length
                                    && GameManager.mapMobs[self.candidateIndices[self.candidateCursor]] != null
                                    && GameManager.mapMobs[self.candidateIndices[self.candidateCursor]].isLocked) {
                                fNewCandidate = GameManager.mapMobs[self.candidateIndices[self.candidateCursor]];
                                break search;
                            }
                        } else if (GameManager.mapUnits != null
                                && self.candidateCursor < GameManager.partyCount + GameManager.monsterCount
                                        + GameManager.slotCount + GameManager.npcCount) {
                            if (self.candidateIndices[self.candidateCursor] >= 0
                                    && self.candidateIndices[self.candidateCursor] < GameManager.mapUnits.length
                                    && GameManager.mapUnits[self.candidateIndices[self.candidateCursor]] != null
                                    && GameManager.mapUnits[self.candidateIndices[self.candidateCursor]].isOnScreen
                                    && GameManager.mapUnits[self.candidateIndices[self.candidateCursor]].showStatus) {
                                fNewCandidate = GameManager.mapUnits[self.candidateIndices[self.candidateCursor]];
                                break search;
                            }
                        }
                    } else if (GameScreen.pkMode == 1) {
                        if (GameManager.mapMonsters != null && self.candidateCursor < GameManager.monsterCount) {
                            if (self.candidateIndices[self.candidateCursor] >= 0
                                    && self.candidateIndices[self.candidateCursor] < GameManager.mapMonsters.length
                                    && GameManager.mapMonsters[self.candidateIndices[self.candidateCursor]] != null
                                    && GameManager.mapMonsters[self.candidateIndices[self.candidateCursor]].isLocked) {
                                fNewCandidate = GameManager.mapMonsters[self.candidateIndices[self.candidateCursor]];
                                break search;
                            }
                        } else if (GameManager.mapUnits != null && self.candidateCursor < GameManager.monsterCount
                                + ScriptParser.changedIndices.size()) {
                            if (self.candidateIndices[self.candidateCursor] >= 0
                                    && self.candidateIndices[self.candidateCursor] < GameManager.mapUnits.length
                                    && GameManager.mapUnits[self.candidateIndices[self.candidateCursor]] != null
                                    && GameManager.mapUnits[self.candidateIndices[self.candidateCursor]].isOnScreen
                                    && GameManager.mapUnits[self.candidateIndices[self.candidateCursor]].showStatus) {
                                fNewCandidate = GameManager.mapUnits[self.candidateIndices[self.candidateCursor]];
                                break search;
                            }
                        } else if (GameManager.mapUnits != null && self.candidateCursor < GameManager.monsterCount
                                + ScriptParser.changedIndices.size() + ScriptParser.events.size()) {
                            if (self.candidateIndices[self.candidateCursor] >= 0
                                    && self.candidateIndices[self.candidateCursor] < GameManager.mapUnits.length
                                    && GameManager.mapUnits[self.candidateIndices[self.candidateCursor]] != null
                                    && GameManager.mapUnits[self.candidateIndices[self.candidateCursor]].isOnScreen
                                    && GameManager.mapUnits[self.candidateIndices[self.candidateCursor]].showStatus) {
                                fNewCandidate = GameManager.mapUnits[self.candidateIndices[self.candidateCursor]];
                                break search;
                            }
                        } else if (GameManager.mapUnits != null && self.candidateCursor < GameManager.monsterCount
                                + ScriptParser.changedIndices.size() + ScriptParser.events.size()
                                + (GameManager.slotCount - ScriptParser.changedIndices.size()
                                        - ScriptParser.events.size())) {
                            if (self.candidateIndices[self.candidateCursor] >= 0
                                    && self.candidateIndices[self.candidateCursor] < GameManager.mapUnits.length
                                    && GameManager.mapUnits[self.candidateIndices[self.candidateCursor]] != null
                                    && GameManager.mapUnits[self.candidateIndices[self.candidateCursor]].isOnScreen
                                    && GameManager.mapUnits[self.candidateIndices[self.candidateCursor]].showStatus) {
                                fNewCandidate = GameManager.mapUnits[self.candidateIndices[self.candidateCursor]];
                                break search;
                            }
                        }
                    } else if (GameScreen.pkMode == 2 && GameManager.mapUnits != null
                            && self.candidateCursor < ScriptParser.changedIndices.size()) {
                        if (self.candidateIndices[self.candidateCursor] >= 0
                                && self.candidateIndices[self.candidateCursor] < GameManager.mapUnits.length
                                && GameManager.mapUnits[self.candidateIndices[self.candidateCursor]] != null
                                && GameManager.mapUnits[self.candidateIndices[self.candidateCursor]].isOnScreen
                                && GameManager.mapUnits[self.candidateIndices[self.candidateCursor]].showStatus) {
                            fNewCandidate = GameManager.mapUnits[self.candidateIndices[self.candidateCursor]];
                            break search;
                        }
                    }
                }
            }
            // Reached only when the loop ends without a pick.
            fNewCandidate = null;
        }

        Actor next = fNewCandidate;
        if (fNewCandidate != null) {
            // Towers, walls and passive heroes go through setCurrentTarget and its filters; any
            // other pick is stored directly and leaves hasTarget as it was.
            if (!next.isTower() && !next.isWall()) {
                if (next.isHero() && ((BattleUnit) next).isPassive()) {
                    setCurrentTarget(next);
                    return;
                }
                target = next;
                return;
            }
            setCurrentTarget(next);
            return;
        }
        hasTarget = false;
    }

    /** 查找最近的怪物 */
    public final Creature findNearestMonster() {
        // While idle or walking by direction and not in manualMode, the reach is the first basic
        // attack's slot capped at 60; otherwise it is 120.
        short reach = equippedSkills != null && equippedSkills[0] != null && equippedSkills[0].data != null
                && (getActionId() == -1 || getActionId() == 1 || getActionId() == 3 || getActionId() == 4
                        || getActionId() == 2)
                && !manualMode
                        ? equippedSkills[0].data.slot > 60 ? (short) 60 : equippedSkills[0].data.slot
                        : (short) 120;
        // Squared distances avoid a square root: with reach 60 the limit is 3600, so a monster at
        // dx 30, dy 40 (2500) qualifies.
        int bestDistance = reach * reach;
        int bestIndex = -1;
        if (GameManager.mapNpcs == null) {
            return null;
        }
        // Only the first partyCount entries of mapNpcs are searched.
        for (int index = 0; index < GameManager.partyCount; index++) {
            Creature creature;
            if ((creature = GameManager.mapNpcs[index]) != null && creature.isReady && creature.isOnScreen
                    && !creature.isDead && creature.currentHp >= 0) {
                int dx = creature.getX() - getX();
                int dy = creature.getY() - getY();
                int distance = dx * dx + dy * dy;
                if (bestDistance > distance) {
                    bestDistance = distance;
                    bestIndex = index;
                }
            }
        }
        if (bestIndex == -1) {
            return null;
        }
        return GameManager.mapNpcs[bestIndex];
    }

    /** 按路径点移动一步的方向与步数 */
    private void headTo(int x, int y) {
        // Moves along the larger gap and sets scale to the number of whole steps: 45 px at
        // moveSpeed 10 gives 4.
        int distanceX = x > getX() ? x - getX() : getX() - x;
        int distanceY = y > getY() ? y - getY() : getY() - y;
        if (distanceX > distanceY) {
            scale = distanceX / moveSpeed;
            if (x > getX()) {
                // Direction 2 goes toward larger x, 4 toward smaller x, 3 toward larger y and 1
                // toward smaller y; on ties the y axis is used.
                moveDirection = 2;
            } else if (x < getX()) {
                moveDirection = 4;
            }
        } else {
            scale = distanceY / moveSpeed;
            if (y > getY()) {
                moveDirection = 3;
            } else if (y < getY()) {
                moveDirection = 1;
            }
        }
        stepMove();
    }

    public final void stopPath() {
        // Also clears queuedSkill and hasTarget, so no arrival action is left behind.
        isSelected = false;
        moveDirection = -1;
        path = null;
        scale = 0;
        pathIndex2 = 0;
        queuedSkill = -1;
        hasTarget = false;
    }

    /** 寻路移动到指定位置 */
    public final void moveTo(int x, int y) {
        // A player with moveSpeed 0 never starts a path.
        if (moveSpeed == 0) {
            return;
        }
        path = null;
        path = PathFinder.findPath(getX(), getY(), x, y);
        // In hang mode an unreachable point sends the player back to the origin instead of showing
        // a notice.
        if (path == null && hanging) {
            returnToOrigin();
            return;
        }
        if (path == null) {
            ScriptParser.queueNotice("无法寻路到目标点！");
            return;
        }
        isSelected = true;
        pathIndex2 = 0;
        // A scale of at least 1 makes processInput's first path step aim at path[0] instead of
        // advancing past it.
        if (scale == 0) {
            scale = 1;
        }
        setActionId(-1);
    }

    public final boolean stepMove() {
        // The leash check runs after every step, so a step past the limit is undone by the
        // teleport.
        boolean moved = super.tryMove();
        if (checkLeash()) {
            return false;
        }
        if (moved) {
            GameManager.playerTileX = (short) getX();
            GameManager.playerTileY = (short) getY();
            // With no target, walking picks the nearest monster, or failing that the nearest NPC
            // within 50 px.
            if (target == null) {
                hasTarget = false;
                Creature creature;
                if ((creature = findNearestMonster()) != null) {
                    target = creature;
                } else {
                    BattleUnit npc;
                    if ((npc = findNearestNpc()) != null) {
                        target = npc;
                    }
                }
            } else if (!hasTarget) {
                if (isHeroOf(target)) {
                    if (!inRange(target, 50, 50)) {
                        clearTarget();
                    }
                } else if (isTowerOf(target)) {
                    if (!inRange(target, 50, 50)) {
                        clearTarget();
                    }
                } else if (isCreatureOf(target)) {
                    short range = (((Creature) target).actionState != 1 && ((Creature) target).actionState != 2
                            || ((Creature) target).target != this) && queuedSkill == -1
                                    ? equippedSkills != null && equippedSkills[0] != null
                                            && equippedSkills[0].data != null && equippedSkills[0].data.slot <= 60
                                                    ? equippedSkills[0].data.slot
                                                    : (short) 60
                                    : (short) 120;
                    if (!inRange(target, range, range)) {
                        clearTarget();
                    }
                }
            } else if (isHeroOf(target) && !isSelected && !inRange(target, 50, 50)) {
                clearTarget();
            }
        } else if (isSelected && path != null) {
            scale = 0;
            needsRetarget = false;
        }
        return moved;
    }

    /** 挂机时离开起点过远则传回起点 */
    private boolean checkLeash() {
        // Only horizontal distance counts: origin x 400 and x 551 gives 151, which triggers the
        // teleport; leaving the screen does too.
        if (hanging && hangOrigin != null && (Math.abs(getX() - hangOrigin[0]) > 150 || isOffScreen())) {
            // The terrain check runs before the position jump.
            checkTerrainChange(hangOrigin[0]);
            setPosition(hangOrigin[0], hangOrigin[1]);
            clearTarget();
            isSelected = false;
            needsRetarget = false;
            setActionId(-1);
            resetTarget();
            ScriptParser.queueNotice("你因自动跑出了挂机范围而被自动传回初始挂机点！！!");
            return true;
        }
        return false;
    }

    /** 挂机时无法攻击到目标则传回起点 */
    private boolean returnToOrigin() {
        // Does nothing outside hang mode or without an origin, so path failures elsewhere just
        // stop.
        if (hanging && hangOrigin != null) {
            checkTerrainChange(hangOrigin[0]);
            setPosition(hangOrigin[0], hangOrigin[1]);
            clearTarget();
            isSelected = false;
            needsRetarget = false;
            setActionId(-1);
            resetTarget();
            ScriptParser.queueNotice("你因攻击不到目标而被自动传回初始挂机点！！!");
            return true;
        }
        return false;
    }

    /** 查找最近的可选NPC */
    public final BattleUnit findNearestNpc() {
        // 2500 is 50 squared, so only NPCs closer than 50 px are found.
        int bestDistance = 2500;
        int bestIndex = -1;
        for (int index = 0; index < GameManager.npcCount; ++index) {
            if (GameManager.mapMobs == null) {
                return null;
            }
            if (GameManager.mapMobs[index] != null && GameManager.mapMobs[index].isReady) {
                int dx = Math.abs(this.getX() - GameManager.mapMobs[index].getX());
                int dy = Math.abs(this.getY() - GameManager.mapMobs[index].getY());
                int distance = dx * dx + dy * dy;
                if (distance < bestDistance) {
                    bestDistance = distance;
                    bestIndex = index;
                }
            }
        }
        if (bestIndex == -1) {
            return null;
        }
        return GameManager.mapMobs[bestIndex];
    }

    public final void clearTarget() {
        // Clearing the target is refused while taunted, so the hang mode update also does not run.
        if (!canAct) {
            ScriptParser.queueNotice("你已经被嘲讽,暂时不能清除和切换目标!");
            return;
        }
        this.candidateCursor = -1;
        this.target = null;
        hasTarget = false;
        // Code -1 leaves hang mode running but ends plain auto attack.
        handleHangEvent(-1);
    }

    public final void resetState() {
        // Outside game state 2, setCurrentTarget ignores null, so the target set before this call
        // stays.
        resetTarget();
        this.currentSpell = null;
        this.pendingSkillId = -1;
        this.pendingSkill = -1;
        setCurrentTarget((Actor) null);
        this.candidateCursor = -1;
        this.candidateIndices = null;
    }

    /** 切换楼层, 相隔两层时卸载旧楼层的怪物 */
    public final void setLayer(int newFloor, int floor, boolean floorChange) {
        // The first call only records previousFloor; from the second call on, the counter is 2 or
        // more.
        ++this.moveCounter;
        if (this.moveCounter >= 2) {
            // Going back to the previous floor undoes the count and records the new floor.
            if (floor == this.previousFloor) {
                --this.moveCounter;
                this.previousFloor = (byte) newFloor;
                return;
            }
            // Without a floor change two floors apart, the call returns before previousFloor is
            // updated.
            if (GameManager.mapNpcs == null || !floorChange || Math.abs(floor - this.previousFloor) != 2) {
                return;
            }
            // Two floors apart (for example from 1 to 3) clears the old floor's flag and drops its
            // monsters; the counter goes back to 1.
            ScriptParser.flags[this.previousFloor - 1] = false;
            int index = GameManager.mapNpcs.length;
            while (--index >= 0) {
                if (GameManager.mapNpcs[index] != null && GameManager.mapNpcs[index].level2 == this.previousFloor) {
                    GameManager.mapNpcs[index] = null;
                }
            }
            this.moveCounter = 1;
        }
        this.previousFloor = (byte) newFloor;
    }
}
