/*
 * Plays one skill's visual effect: an AnimationPlayer built from AnimationData is placed at a
 * start point taken from the attacker, the target or the skill data, then moved, tested for hits
 * and ended tick by tick. A caller gets an instance from create or createAt, then calls update and
 * draw each tick. update tests hits, but only while onChanged holds the hit window open. It then
 * advances the animation, moves the body according to the skill's rarity, and marks the effect
 * finished once the animation stops playing. onChanged runs as the animation's listener and turns
 * per-frame flag bits into the hit window and one-shot effects. Hits are kept in hitTable keyed by
 * unit id and reported by sendHits, which also turns logging back on for the NPCs that were
 * damaged.
 */
package tortatro;

import java.util.Hashtable;

import javax.microedition.lcdui.Graphics;

/**
 * Instances are single-use: only the constructor clears finished, so once finished is set again,
 * update and draw do nothing.
 */
public final class PathMover implements AnimationListener {
    private AnimationPlayer body;
    private boolean isFlipped = false;
    /**
     * Direction value handed to playSequence for kind 2 effects, 1 or -1 by rarity; a nonzero
     * item.quality replaces it.
     */
    private int speed = 1;
    /**
     * Pixels moved along x per tick by rarities 7, 11, 15 and 16; it also divides the remaining x
     * distance to count the steps left.
     */
    private byte stepSize = 20;
    public int goalX;
    public int posY;
    public int goalY;
    /**
     * Victim actor; kinds 1 and 2 work without one, and kind 3 ends in update as soon as it is
     * null.
     */
    private Actor target;
    /**
     * Mirror of the last setPosition x; rarity 11 steps from this value while the other rarities
     * read body.x, which setPosition keeps equal to it.
     */
    private int posX;
    /**
     * Effect kind from the factory: 1 follows the attacker, 2 is placed and moved by
     * template.rarity, 3 aims at the target.
     */
    public byte kind;
    private SkillData template;
    private AnimationData world;
    /**
     * Starts true and is cleared only at the end of the constructor, so an instance whose
     * constructor returns early stays finished.
     */
    public boolean finished = true;
    private int startX;
    // bit set of frame events already fired for this animation
    private int firedEvents;
    /**
     * Unit id mapped to a mapNpcs index (0 for single targets) for everything hit; null until the
     * first hit window opens, and nulled again once sendHits reports a mob list.
     */
    private Hashtable hitTable;
    /**
     * True once hitTable holds template.stack distinct ids; it blocks the even-slot multi-hit scan
     * until sendHits clears it.
     */
    private boolean saturated;
    /**
     * Makes the first update show the constructor's frame without advancing the animation.
     */
    private boolean firstUpdate;
    private Actor actor;
    private int startY;
    /**
     * Hit window flag, set and cleared only by onChanged from frame flag bit 0x200.
     */
    private boolean hitEnabled = false;
    private static final int[] BOUNCE_OFFSETS = new int[]{0, 3, 6, 9, 12, 15, 18, 21, 24, 27, 30, 33, 36, 39, 36, 33, 30, 27, 24, 21, 18, 15, 12, 9, 6, 3, 0};

    /**
     * Builds a kind-2 effect from the attacker's own sprite data, then replaces the rarity-chosen
     * start with x and y; unlike create it does not check item.range or the sprite data first.
     */
    public static PathMover createAt(SkillData item, int x, int y, Actor attacker, Actor victim) {
        PathMover dm = new PathMover(attacker, victim, 2, item, attacker.spriteData);
        dm.startX = x;
        dm.startY = y;
        // The constructor has already placed the body at its own start, and this call moves it to
        // the given point; goalX and goalY keep whatever the rarity case set.
        dm.setPosition(x, y);
        return dm;
    }

    /**
     * Returns null unless the skill has a positive sequence code for the requested kind and world
     * holds a tile for it: power for kind 1, range for kind 2, and cooldown for kind 3, which also
     * needs a victim. For example, kind 2 with item.range 0 gives null, as does any kind other
     * than 1, 2 or 3.
     */
    public static PathMover create(SkillData item, int kind, Actor attacker, Actor victim, AnimationData world) {
        if (item == null) return null;
        if (world == null) return null;
        switch (kind) {
            case 1:
                if (item.power <= 0) return null;
                if (world.indexOfTile(item.power) == -1) return null;
                return new PathMover(attacker, victim, kind, item, world);
            case 2:
                if (item.range <= 0) return null;
                if (world.indexOfTile(item.range) == -1) return null;
                return new PathMover(attacker, victim, kind, item, world);
            case 3:
                if (item.cooldown <= 0) return null;
                if (world.indexOfTile(item.cooldown) == -1) return null;
                if (victim == null) return null;
                return new PathMover(attacker, victim, kind, item, world);
        }
        return null;
    }

    /**
     * Only the middle argument is tested; callers pass template.range, so a range of 2 makes the
     * moving rarities stay at their goal instead of dropping the animation's repeat count.
     */
    private static boolean matchesKind(int kind, int rarity, int unused) {
        if (rarity == 2) return true;
        return false;
    }

    private PathMover(Actor attacker, Actor target, int kind, SkillData item, AnimationData world) {
        this.world = world;
        this.body = this.world.createState();
        this.actor = attacker;
        this.target = target;
        this.template = item;
        this.kind = (byte) kind;
        short power = item.power;
        short range = item.range;
        short cooldown = item.cooldown;
        // When any of the three codes is 2, isFlipped stays false here; rarities 2 and 11 set it
        // again from the attacker below.
        boolean hasPositionalAnim = (power == 2 || range == 2 || cooldown == 2);
        if (!hasPositionalAnim) {
            this.isFlipped = attacker.isFlipped();
        }
        switch (kind) {
            case 3:
                // Returning here skips the closing lines of the constructor, so finished stays
                // true and no listener is registered.
                if (target == null) return;
                Rect frame = target.getDefaultFrame();
                if (frame != null) {
                    // Centre of the target's default frame when it has one, else its raw position.
                    this.setPosition(target.getDefaultFrame().center()[0], target.getDefaultFrame().center()[1]);
                } else {
                    this.setPosition(target.getX(), target.getY());
                }
                this.kind = 3;
                this.body.playSequence(item.cooldown, 1);
                setFrameForCode(item.cooldown, this.body, this.isFlipped);
                break;
            case 1:
                // Starts at the top-left of the attacker's move frame; update later tracks the
                // attacker's hit frame instead.
                if (attacker.getMoveFrame() != null) {
                    this.setPosition(attacker.getMoveFrame().left, attacker.getMoveFrame().top);
                } else {
                    this.setPosition(attacker.getX(), attacker.getY());
                }
                this.kind = 1;
                if (item.cost <= 0) {
                    this.body.playSequence(item.power, 1);
                }
                this.body.playSequence(item.power, -1);
                setFrameForCode(item.power, this.body, this.isFlipped);
                break;
            case 2:
                // Each rarity picks a start point, sometimes a goal, and the play direction; the
                // shared code after the switch starts the range sequence at that start. Rarities 1
                // to 6 and 12 to 14 get no movement in update, and 3 to 6 are also left out of its
                // hit tests.
                switch (item.rarity) {
                    case 0: {
                        if (attacker.getHitFrame() != null) {
                            this.startX = attacker.getHitFrame().left;
                            this.startY = attacker.getHitFrame().top;
                        } else {
                            this.startX = attacker.getX();
                            this.startY = attacker.getY();
                        }
                        this.speed = 1;
                        break;
                    }
                    case 1: {
                        if (target != null) {
                            this.startX = target.getX();
                            this.startY = target.getY();
                        } else {
                            // Without a target, the start is 50 px from the attacker: added when
                            // the attacker is flipped, subtracted otherwise, so an attacker at x
                            // 100 gives 150 or 50.
                            this.startX = attacker.getX() + (attacker.isFlipped() ? 50 : -50);
                            this.startY = attacker.getY();
                        }
                        this.speed = 1;
                        break;
                    }
                    case 2: {
                        this.isFlipped = attacker.isFlipped();
                        if (attacker.getHitFrame() == null) {
                            this.startX = attacker.getX() + (attacker.isFlipped() ? 40 : -40);
                            this.startY = attacker.getY();
                            this.goalX = this.startX;
                            this.goalY = this.startY;
                        } else {
                            // Offset 40 px from the hit frame's left edge in the flip direction,
                            // while y still comes from the attacker.
                            this.startX = attacker.getHitFrame().left + (attacker.isFlipped() ? 40 : -40);
                            this.startY = attacker.getY();
                            this.goalX = this.startX;
                            this.goalY = this.startY;
                        }
                        this.speed = 1;
                        break;
                    }
                    case 3: {
                        // Without a default frame, start and goal keep their earlier values.
                        if (attacker.getDefaultFrame() != null) {
                            int[] anchor = attacker.getDefaultFrame().center();
                            this.startX = anchor[0];
                            this.startY = anchor[1];
                            this.goalX = this.startX;
                            this.goalY = this.startY;
                        }
                        this.speed = 1;
                        break;
                    }
                    case 4: {
                        this.startX = attacker.getX();
                        if (attacker.getDefaultFrame() != null) {
                            this.startY = attacker.getDefaultFrame().bottom;
                        } else {
                            this.startY = attacker.getY();
                        }
                        this.goalX = this.startX;
                        this.goalX = this.startY;
                        this.speed = 1;
                        break;
                    }
                    case 5: {
                        if (attacker.getDefaultFrame() != null) {
                            int[] anchor = attacker.getDefaultFrame().center();
                            this.startX = anchor[0];
                            this.startY = anchor[1];
                            this.goalX = this.startX;
                            this.goalY = this.startY;
                        }
                        this.speed = 1;
                        break;
                    }
                    // Starts at the target's default-frame bottom and stores the frame centre as
                    // goal; with no target it uses the same 50 px offset from the attacker as
                    // rarity 1.
                    case 6: {
                        if (target != null) {
                            this.startX = target.getX();
                            if (target.getDefaultFrame() != null) {
                                this.startY = target.getDefaultFrame().bottom;
                                this.goalX = target.getDefaultFrame().center()[0];
                                this.goalY = target.getDefaultFrame().center()[1];
                            } else {
                                this.startY = target.getY();
                                this.goalX = target.getX();
                                this.goalY = target.getY();
                            }
                        } else {
                            this.startX = attacker.getX() + (attacker.isFlipped() ? 50 : -50);
                            this.startY = attacker.getY();
                            this.goalX = attacker.getX() + (attacker.isFlipped() ? 50 : -50);
                            this.goalY = attacker.getY();
                        }
                        this.speed = 1;
                        break;
                    }
                    // Homing shot: update re-reads the target each tick, so these are only the
                    // first goal values.
                    case 7: {
                        Rect hit = attacker.getHitFrame();
                        if (hit == null) {
                            this.startX = attacker.getX();
                            this.startY = attacker.getY();
                        } else {
                            this.startX = attacker.getHitFrame().left;
                            this.startY = attacker.getHitFrame().top;
                        }
                        if (target == null) {
                            this.goalX = attacker.getX() + (attacker.isFlipped() ? 50 : -50);
                            this.goalY = attacker.getY();
                        } else {
                            this.goalX = target.getX();
                            this.goalY = target.getY();
                        }
                        this.speed = -1;
                        break;
                    }
                    case 8: {
                        Rect hit = attacker.getHitFrame();
                        if (hit == null) {
                            this.startX = attacker.getX();
                            this.startY = attacker.getY();
                        } else {
                            this.startX = attacker.getHitFrame().left;
                            this.startY = attacker.getHitFrame().top;
                        }
                        this.speed = 1;
                        break;
                    }
                    case 9: {
                        Rect hit = attacker.getHitFrame();
                        if (hit == null) {
                            this.startX = attacker.getX();
                            this.startY = attacker.getY();
                        } else {
                            this.startX = attacker.getHitFrame().left;
                            this.startY = attacker.getHitFrame().top;
                        }
                        this.speed = 1;
                        break;
                    }
                    case 10: {
                        Rect hit = attacker.getHitFrame();
                        if (hit == null) {
                            this.startX = attacker.getX();
                            this.startY = attacker.getY();
                        } else {
                            this.startX = attacker.getHitFrame().left;
                            this.startY = attacker.getHitFrame().top;
                        }
                        this.speed = 1;
                        break;
                    }
                    case 11: {
                        this.isFlipped = attacker.isFlipped();
                        if (attacker.getHitFrame() == null) {
                            this.startX = attacker.getX();
                            this.startY = attacker.getY();
                            // Travels item.slot px from the attacker along the flip direction: x
                            // 100 with slot 60 gives goal 160 when flipped, else 40.
                            this.goalX = attacker.getX() + (this.isFlipped ? (int) item.slot : -item.slot);
                            this.goalY = attacker.getY();
                        } else {
                            this.startX = attacker.getHitFrame().left;
                            this.startY = attacker.getY();
                            this.goalX = attacker.getHitFrame().left + (this.isFlipped ? (int) item.slot : -item.slot);
                            this.goalY = attacker.getY();
                        }
                        this.speed = -1;
                        break;
                    }
                    // Rarities 12 to 16 set only speed, so start and goal stay as they were (zero
                    // on a fresh object) unless createAt moves the start afterwards.
                    case 12: {
                        this.speed = 1;
                        break;
                    }
                    case 13: {
                        this.speed = 1;
                        break;
                    }
                    case 14: {
                        this.speed = 1;
                        break;
                    }
                    case 15: {
                        this.speed = -1;
                        break;
                    }
                    case 16: {
                        this.speed = -1;
                        break;
                    }
                }
                // A nonzero item.quality overrides the rarity's direction.
                this.body.playSequence(item.range, item.quality == 0 ? this.speed : (int) item.quality);
                this.setPosition(this.startX, this.startY);
                setFrameForCode(item.range, this.body, this.isFlipped);
                break;
        }
        // Clearing finished turns update and draw on, and firstUpdate holds the first frame for
        // one tick. The listener registered with 128 is what feeds onChanged, and onChanged is the
        // only way the hit window opens.
        this.finished = false;
        this.firstUpdate = true;
        this.body.setListener(this, 128);
    }

    /**
     * Picks the body's anchor from the hundreds band of the sequence code: the 200s give 2, the
     * 300s 3, the 500s 5, and the 600s 6, or 5 if flipped. Any other code sets 2 when flipped and
     * otherwise leaves the anchor as created. For example, code 650 with isFlipped true ends with
     * anchor 5.
     */
    private static void setFrameForCode(int code, AnimationPlayer body, boolean isFlipped) {
        if (code >= 200 && code <= 299) {
            body.anchor = 2;
        } else if (code >= 300 && code <= 399) {
            body.anchor = 3;
        } else if (code >= 500 && code <= 599) {
            body.anchor = 5;
        } else if (code >= 600 && code <= 699) {
            body.anchor = 6;
            if (isFlipped) {
                body.anchor = 5;
            }
        } else if (isFlipped) {
            body.anchor = 2;
        }
    }

    public final int getFrame() {
        return this.body.getSequenceId(this.body.animIndex);
    }

    /**
     * One tick, in fixed order: hit tests against the current frame, then the animation step, then
     * movement, then the end check. Hits are therefore tested at the position reached on the
     * previous tick.
     */
    public final void update() {
        PathMover dm;
        if (!this.finished) {
            dm = this;
            // Hit tests run only for kind 2 while the hit window is open, and skip rarities 3 to
            // 6. hitTable is created when the window opens, so recordHit below has a table. An odd
            // template.slot means one target per effect; an even slot lets the last loop hit
            // several NPCs.
            if (this.hitEnabled && dm.kind == 2 && dm.actor != null && (dm.template.rarity != 3 && dm.template.rarity != 4 && dm.template.rarity != 5 && dm.template.rarity != 6)) {
                Rect bbox;
                if (dm.template.slot % 2 == 1) {
                    if (dm.target != null) {
                    	// Creature attacking the player: the target must be within 40 px
                    	// vertically and the body's frame-0 box must overlap the target's default
                    	// frame; the damage goes to GameManager.playerSprite using the creature's
                    	// attack roll.
                    	if (dm.actor.isCreature() && dm.target.isPlayer()) {
                            if (dm.isNear(40, dm.target) && dm.target.getDefaultFrame() != null && (bbox = dm.body.createFrame(0)) != null && bbox.intersects(dm.target.getDefaultFrame())) {
                                // 94 is the fallback skill id
                                if (dm.template.id == 0) {
                                	dm.template.id = 0x5e;
                                }
                                if (!dm.hasHit(dm.target)) {
                                    GameManager.playerSprite.applyDamage(dm.actor, dm.template.id, ((Creature) dm.actor).computeAttackRoll(dm.target));
                                    dm.recordHit(dm.target.unitId, 0);
                                    // After a hit, the body's repeat count drops to 1, the same
                                    // step the moving rarities take on reaching their goal.
                                    dm.body.repeatCount = 1;
                                }
                            }
                        } else if (dm.actor.isPlayer() && dm.target.isCreature() && dm.template.id != ((Player) dm.actor).pendingSkill) {
                            if (dm.isNear(40, dm.target) && dm.target.getDefaultFrame() != null && dm.target.currentHp >= 0 && (bbox = dm.body.createFrame(0)) != null && bbox.intersects(dm.target.getDefaultFrame())) {
                                if (dm.template.id == 0) {
                                	dm.template.id = 0x5e;
                                }
                                if (!dm.hasHit(dm.target)) {
                                	((Creature) dm.target).logEnabled = false;
                                	dm.target.applyDamage(dm.actor, dm.template.id, ((Player) dm.actor).calcDamage((Creature) dm.target, dm.template));
                                    if (dm.template.id != ((Player) dm.actor).pendingSkill) {
                                        ((Player) dm.actor).pendingSkill = dm.template.id;
                                    }
                                    dm.recordHit(dm.target.unitId, 0);
                                    dm.actor.spawnEffect(3, dm.template, dm.target);
                                    dm.body.repeatCount = 1;
                                    // A current spell whose count is one of these two values adds
                                    // a follow-up tryAttack on the same creature.
                                    if (dm.actor.currentSpell != null && (dm.actor.currentSpell.count == 151 || dm.actor.currentSpell.count == 111)) {
                                    	if (dm.target.isCreature()) {
                                            dm.actor.tryAttack((Creature) dm.target, false);
                                        }
                                    }
                                }
                            }
                        } else if (dm.actor.isPlayer() && dm.target.isTower()) {
                        	// Towers use a 20 px vertical window; the hit is recorded and the
                        	// effect spawned, but no damage is applied here.
                        	if (dm.isNear(20, dm.target) && (bbox = dm.target.getDefaultFrame()) != null && dm.target.currentHp >= 0) {
                                Rect pos = dm.body.createFrame(0);
                                if (pos != null && pos.intersects(bbox)) {
                                    if (dm.template.id == 0) {
                                    	dm.template.id = 0x5e;
                                    }
                                    if (!dm.hasHit(dm.target)) {
                                    	dm.recordHit(dm.target.unitId, 0);
                                    	dm.actor.spawnEffect(3, dm.template, dm.target);
                                    }
                                }
                            }
                        }
                    } else if (dm.actor.currentSpell != null && dm.actor.currentSpell.data.rarity != 1 && dm.template.id != ((Player) dm.actor).pendingSkill && dm.actor.isPlayer() && (bbox = dm.body.createFrame(0)) != null) {
                        // Targetless single-target case: scans the first partyCount mapNpcs
                        // entries and damages only the first one that is ready, alive, not yet
                        // hit, within 20 px vertically and overlapping the body's frame-0 box.
                        for (int i = 0; i < GameManager.partyCount; ++i) {
                            if (GameManager.mapNpcs[i] == null || !GameManager.mapNpcs[i].isReady || GameManager.mapNpcs[i].isDead || dm.hasHit(GameManager.mapNpcs[i]) || GameManager.mapNpcs[i].getDefaultFrame() == null || !dm.isNear(20, GameManager.mapNpcs[i]) || !bbox.intersects(GameManager.mapNpcs[i].getDefaultFrame())) continue;
                            if (dm.template.id == 0) {
                            	dm.template.id = 0x5e;
                            }
                            GameManager.mapNpcs[i].logEnabled = false;
                            GameManager.mapNpcs[i].applyDamage(dm.actor, dm.template.id, ((Player) dm.actor).calcDamage(GameManager.mapNpcs[i], dm.template));
                            if (dm.template.id != ((Player) dm.actor).pendingSkill) {
                                ((Player) dm.actor).pendingSkill = dm.template.id;
                            }
                            // The mapNpcs index is kept as the table value so sendHits can find
                            // the NPC again.
                            dm.recordHit(GameManager.mapNpcs[i].unitId, i);
                            dm.body.repeatCount = 1;
                            break;
                        }
                    }
                } else if (dm.actor.isPlayer() && !dm.saturated && (bbox = dm.body.createFrame(0)) != null) {
                    for (int i = 0; i < GameManager.partyCount; ++i) {
                        if (GameManager.mapNpcs[i] == null || !GameManager.mapNpcs[i].isReady || GameManager.mapNpcs[i].isDead || dm.template == null || dm.hasHit(GameManager.mapNpcs[i]) || ((Player) dm.actor).comboState == null || ((Player) dm.actor).comboState[0] != dm.template.id || ((Player) dm.actor).comboMap == null || ((Player) dm.actor).comboMap.containsKey(new Integer(GameManager.mapNpcs[i].unitId)) || ((Player) dm.actor).comboState[1] >= dm.template.stack || GameManager.mapNpcs[i].getDefaultFrame() == null || !dm.isNear(20, GameManager.mapNpcs[i]) || !bbox.intersects(GameManager.mapNpcs[i].getDefaultFrame())) continue;
                        if (dm.template.id == 0) {
                        	dm.template.id = 0x5e;
                        }
                        GameManager.mapNpcs[i].logEnabled = false;
                        GameManager.mapNpcs[i].applyDamage(dm.actor, dm.template.id, ((Player) dm.actor).calcDamage(GameManager.mapNpcs[i], dm.template));
                        dm.recordHit(GameManager.mapNpcs[i].unitId, i);
                        // Counting the hit in comboState[1] and listing the unit in comboMap ties
                        // the limit to the player rather than to this effect. With stack 3 and
                        // comboState[1] already at 2, the next match is hit and every later
                        // candidate fails the count check.
                        int[] combo = ((Player) dm.actor).comboState;
                        combo[1] = combo[1] + 1;
                        Integer x = new Integer(GameManager.mapNpcs[i].unitId);
                        ((Player) dm.actor).comboMap.put(x, x);
                    }
                }
            }
            dm = this;
            // On the first tick the constructor's frame is shown rather than advanced past.
            if (!dm.firstUpdate) {
                dm.body.update();
            } else {
                dm.firstUpdate = false;
            }
            dm = this;
            if (dm.kind == 2) {
                switch (dm.template.rarity) {
                    // Straight-line move: x advances stepSize toward goalX, and y shares the
                    // remaining y gap over the remaining steps. From (0,0) to (100,50): count 5,
                    // dy 10, next point (20,10). Within stepSize of goalX the body snaps to the
                    // goal and, unless range is 2, the repeat count drops to 1.
                    case 15: {
                        int dy = dm.goalY - dm.body.y;
                        int count = Math.abs(dm.goalX - dm.body.x) / dm.stepSize;
                        // With less than stepSize of x distance, count is 0 and the division is
                        // skipped, leaving dy as the whole remaining y gap.
                        if (count == 0 && !PathMover.matchesKind(0, dm.template.range, 0)) {
                            dm.body.repeatCount = 1;
                        } else if (count != 0) {
                            dy = (dm.goalY - dm.body.y) / count;
                        }
                        if (dm.goalX - dm.body.x >= dm.stepSize) {
                        	dm.setPosition(dm.body.x + dm.stepSize, dm.body.y + dy);
                            break;
                        }
                        if (dm.body.x - dm.goalX >= dm.stepSize) {
                        	dm.setPosition(dm.body.x - dm.stepSize, dm.body.y + dy);
                            break;
                        }
                        dm.setPosition(dm.goalX, dm.goalY);
                        if (PathMover.matchesKind(0, dm.template.range, 0)) {
                            break;
                        }
                        dm.body.repeatCount = 1;
                        break;
                    }
                    // Rarity 11 steps posX in the flip direction and sets finished itself once
                    // posX reaches or passes goalX, without waiting for the animation: from 100 to
                    // a flipped goal of 160 it takes three ticks, 120, 140 and 160.
                    case 11: {
                        if (dm.isFlipped) {
                        	dm.setPosition(dm.posX + dm.stepSize, dm.posY);
                            if (dm.posX < dm.goalX) break;
                            dm.finished = true;
                            break;
                        }
                        dm.setPosition(dm.posX - dm.stepSize, dm.posY);
                        if (dm.posX > dm.goalX) break;
                        dm.finished = true;
                        break;
                    }
                    case 7: {
                        // Homing: the goal is refreshed from the target each tick, then the body
                        // steps toward it as in rarity 15.
                        if (dm.target != null) {
                            dm.goalX = dm.target.getX();
                            dm.goalY = dm.target.getY();
                        }
                        int dy = dm.goalY - dm.body.y;
                        int count = Math.abs(dm.goalX - dm.body.x) / dm.stepSize;
                        if (count == 0 && !PathMover.matchesKind(0, dm.template.range, 0)) {
                            dm.body.repeatCount = 1;
                        } else if (count != 0) {
                            dy = (dm.goalY - dm.body.y) / count;
                        }
                        if (dm.goalX - dm.body.x >= dm.stepSize) {
                            dm.setPosition(dm.body.x + dm.stepSize, dm.body.y + dy);
                            break;
                        }
                        if (dm.body.x - dm.goalX >= dm.stepSize) {
                            dm.setPosition(dm.body.x - dm.stepSize, dm.body.y + dy);
                            break;
                        }
                        dm.setPosition(dm.goalX, dm.goalY);
                        if (PathMover.matchesKind(0, dm.template.range, 0)) {
                            break;
                        }
                        dm.body.repeatCount = 1;
                        break;
                    }
                    case 9: 
                    case 10: {
                        // Rarities 9 and 10 follow the attacker only when it has no hit frame;
                        // otherwise they store the hit frame's top-left as the goal and leave the
                        // body where it is.
                        if (dm.actor.getHitFrame() == null) {
                            dm.setPosition(dm.actor.getX(), dm.actor.getY());
                            break;
                        }
                        dm.goalX = dm.actor.getHitFrame().left;
                        dm.goalY = dm.actor.getHitFrame().top;
                        break;
                    }
                    case 8: {
                        // Rarity 8 stays on the attacker's position every tick.
                        dm.setPosition(dm.actor.getX(), dm.actor.getY());
                        break;
                    }
                    case 16: {
                        // Rarity 16 is the horizontal-only form of 15: y stays where it is until
                        // the final snap to (goalX, goalY).
                        int count = Math.abs(dm.goalX - dm.body.x) / dm.stepSize;
                        if (count == 0 && !PathMover.matchesKind(0, dm.template.range, 0)) {
                            dm.body.repeatCount = 1;
                        }
                        if (dm.goalX - dm.body.x >= dm.stepSize) {
                        	dm.setPosition(dm.body.x + dm.stepSize, dm.body.y);
                            break;
                        }
                        if (dm.body.x - dm.goalX >= dm.stepSize) {
                        	dm.setPosition(dm.body.x - dm.stepSize, dm.body.y);
                            break;
                        }
                        dm.setPosition(dm.goalX, dm.goalY);
                        if (PathMover.matchesKind(0, dm.template.range, 0)) {
                            break;
                        }
                        dm.body.repeatCount = 1;
                    }
                }
            } else if (dm.kind == 3) {
                // Kind 3 keeps its goal 20 px above the target, but only the goal changes; the
                // body stays where the constructor put it. Losing the target ends the effect at
                // once and skips the playing check.
                if (dm.target != null) {
                    dm.goalX = dm.target.getX();
                    dm.goalY = dm.target.getY() - 20;
                } else {
                    dm.finished = true;
                    return;
                }
            }else if (dm.kind == 1 && dm.actor != null && dm.actor.getHitFrame() != null) {
            	// Kind 1 rides along with the top-left of the attacker's hit frame.
            	dm.setPosition(dm.actor.getHitFrame().left, dm.actor.getHitFrame().top);
            }
            dm = this;
            // Apart from the early endings above, an effect ends on the first tick after the body
            // stops playing.
            if (!dm.body.playing) {
                dm.finished = true;
            }
        }
    }

    /**
     * Listener callback registered by the constructor; it reads the current frame id as a flag
     * word. Nothing happens for non-player actors, so their effects never open the hit window.
     */
    public final void onChanged() {
        int flags = this.body.getFrameId();
        PathMover dm = this;
        if (dm.actor.isPlayer()) {
            // bit 0x200 of the frame flags opens the hit window
            if ((flags & 512) != 0) {
                // The table is created on the first opening only and kept across later openings,
                // so hits stay recorded for the whole effect until sendHits drops it.
                if (!dm.hitEnabled) {
                    dm.hitEnabled = true;
                    if (dm.hitTable == null) {
                        dm.hitTable = new Hashtable();
                    }
                }
            } else {
                dm.hitEnabled = false;
            }
            // each remaining flag fires its event once per animation
            if ((flags & 8) != 0 && (dm.firedEvents >> 3 & 1) != 1) {
                GameManager.startEffect((byte) 3);
                dm.firedEvents |= 8;
            } else if ((flags & 32) != 0 && (dm.firedEvents >> 5 & 1) != 1) {
                GameManager.startEffect((byte) 5);
                dm.firedEvents = GameUtil.setBit(dm.firedEvents, (byte) 5);
            } else if ((flags & 16) != 0 && (dm.firedEvents >> 4 & 1) != 1) {
                GameManager.startEffect((byte) 4);
                dm.firedEvents = GameUtil.setBit(dm.firedEvents, (byte) 4);
            } else if ((flags & 8192) != 0 && (dm.firedEvents >> 13 & 1) != 1) {
                GameManager.startEffect((byte) 13);
                dm.firedEvents = GameUtil.setBit(dm.firedEvents, (byte) 13);
            } else if ((flags & 524288) != 0 && (dm.firedEvents >> 19 & 1) != 1) {
                GameManager.startEffect((byte) 19);
                dm.firedEvents = GameUtil.setBit(dm.firedEvents, (byte) 19);
            } else if ((flags & 1048576) != 0 && (dm.firedEvents >> 20 & 1) != 1) {
                GameManager.startEffect((byte) 20);
                dm.firedEvents = GameUtil.setBit(dm.firedEvents, (byte) 20);
            } else if ((flags & 0x200000) != 0 && (dm.firedEvents >> 21 & 1) != 1) {
                GameManager.startEffect((byte) 21);
                dm.firedEvents = GameUtil.setBit(dm.firedEvents, (byte) 21);
            } else if ((flags & 0x400000) != 0 && (dm.firedEvents >> 22 & 1) != 1) {
                GameManager.startEffect((byte) 22);
                dm.firedEvents = GameUtil.setBit(dm.firedEvents, (byte) 22);
            } else if ((flags & 0x800000) != 0 && (dm.firedEvents >> 23 & 1) != 1) {
                GameManager.startEffect((byte) 23);
                dm.firedEvents = GameUtil.setBit(dm.firedEvents, (byte) 23);
            } else if ((flags & 0x1000000) != 0 && (dm.firedEvents >> 24 & 1) != 1) {
                GameManager.startEffect((byte) 24);
                dm.firedEvents = GameUtil.setBit(dm.firedEvents, (byte) 24);
            } else if ((flags & 0x2000000) != 0 && (dm.firedEvents >> 25 & 1) != 1) {
                GameManager.startEffect((byte) 25);
                dm.firedEvents = GameUtil.setBit(dm.firedEvents, (byte) 25);
            } else if ((flags & 0x20000000) != 0 && (dm.firedEvents >> 29 & 1) != 1) {
                GameManager.startEffect((byte) 29);
                dm.firedEvents = GameUtil.setBit(dm.firedEvents, (byte) 29);
            } else if ((flags & 0x40000000) != 0 && (dm.firedEvents >> 30 & 1) != 1) {
                GameManager.startEffect((byte) 30);
                dm.firedEvents = GameUtil.setBit(dm.firedEvents, (byte) 30);
            } else if ((flags & 0x80000000) != 0 && (dm.firedEvents >> 31 & 1) != 1) {
                GameManager.startEffect((byte) 31);
                dm.firedEvents = GameUtil.setBit(dm.firedEvents, (byte) 31);
            }
        }
    }

    /**
     * Stores the unit id once, with its mapNpcs index as value; a repeated id changes nothing.
     * hitTable must exist. saturated becomes true when the count of distinct ids reaches
     * template.stack: with stack 2, the second new id sets it.
     */
    private void recordHit(int uid, int index) {
        Integer key = new Integer(uid);
        if (!this.hitTable.containsKey(key)) {
            this.hitTable.put(key, new Integer(index));
            this.saturated = this.hitTable.size() >= this.template.stack;
        }
    }

    /**
     * Compares only the vertical distance between body and target; x is not checked. With body y
     * 100 and target y 130, range 20 fails and range 40 passes; a null target fails.
     */
    private boolean isNear(int range, Actor target) {
        if (target == null) return false;
        if (Math.abs(this.body.y - target.getY()) > range) {
            return false;
        }
        return true;
    }

    /**
     * False while no table exists, that is, before the first hit window opens or after sendHits
     * has dropped the table.
     */
    private boolean hasHit(Actor target) {
        if (this.hitTable == null) return false;
        if (this.hitTable.containsKey(new Integer(target.unitId))) {
            return true;
        }
        return false;
    }

    /**
     * Keeps posX and posY equal to the body's position; every move in this class goes through
     * here.
     */
    public final void setPosition(int x, int y) {
        this.posX = x;
        this.posY = y;
        this.body.setPosition(this.posX, this.posY);
    }

    /**
     * Converts world coordinates to screen coordinates by subtracting the view's top-left, and
     * returns false, drawing nothing, once finished.
     */
    public final boolean draw(Graphics g) {
        if (!this.finished) {
            GameManager.scratchCanvas.setGraphics(g);
            this.body.draw(GameManager.scratchCanvas, this.body.x - GameManager.viewLeft, this.body.y - GameManager.viewTop);
            return true;
        }
        return false;
    }

    /**
     * Reports recorded hits and resets per-effect state. It sends nothing when there is no table,
     * when a target exists but is not a creature, or when a targetless odd-slot effect has no
     * current spell or one of rarity 1, which is the case in which update records no targetless
     * hits.
     */
    public final void sendHits() {
        if (this.hitTable == null) return;
        if (this.target == null || !this.target.isCreature()) {
            if (this.target != null) return;
            if (this.template.slot % 2 != 0 && (this.actor.currentSpell == null || this.actor.currentSpell.data.rarity == 1)) {
                return;
            }
        }
        // Both strings come from the same table with different flags; the first is split on '|'
        // below and parsed as mapNpcs indices.
        String players = GameUtil.joinTableValues(this.hitTable, false, false);
        String mobList = GameUtil.joinTableValues(this.hitTable, true, true);
        String packet = "ft";
        if (mobList != null) {
            // The mob list goes out as an "ft" command whose last field is 89, a space and the
            // skill id, for example "89 94" for the fallback id. The table is dropped only when a
            // mob list was built.
            GameManager.sendCommand(packet, "0", mobList, null, "" + 89 + ' ' + this.template.id);
            this.hitTable = null;
        }
        if (players != null) {
            String[] ids = GameUtil.splitString(players, '|');
            // Walks the indices from last to first, skipping negatives and empty slots, and turns
            // logging back on for each NPC.
            for (int i = ids.length; --i >= 0; ) {
                int id = Integer.parseInt(ids[i]);
                if (id < 0) continue;
                if (GameManager.mapNpcs == null) continue;
                if (GameManager.mapNpcs[id] == null) continue;
                GameManager.mapNpcs[id].logEnabled = true;
            }
        }
        // Clearing saturated lets an even-slot effect hit again; hitTable may still be set if no
        // mob list was built.
        this.saturated = false;
    }
}
