/*
 * Drives a walking combat unit through a per-frame loop in updateTarget. While idle (actionState 0
 * or 86), it moves one axis at a time toward a target taken from targetPos or the packed
 * targetCode, and on arrival turns pendingAction into an action id. processInput then maps that id
 * against actionState to start a charge (95) or a release (-99 or 94), reset to idle, die (91) or
 * revive. stepToward carries out the scripted moves set through pathPending and moveState, and
 * updateState advances the sprite and sends finished states back to 86. Labels, damage and
 * head-frame image swaps are handled alongside.
 */
package tortatro;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * 移动战斗单位。
 */

public class MoveUnit extends Actor
{
    public boolean isMoving = false;
    /**
     * -1 means no action waits for arrival. 94 is the default attack and values of 100 or more are
     * skill ids. On arrival, a skill is rewritten to -99 before it is passed on as the action id.
     */
    public int pendingAction = -1;
    /**
     * Read as [facing flag, x, y] or [facing flag, x, y, next x, next y]; it is cleared once the
     * pending action fires.
     */
    public int[] targetPos;
    /**
     * Packs x into bits 0 to 14 and y into bits 15 to 29, so each must stay below 32768. For
     * example, x = 100 and y = 200 give 100 | 200 << 15 = 6553700, and decoding with & 0x7FFF and
     * >> 15 returns both values.
     */
    int targetCode = -1;
    Actor pendingTarget = null; // 待执行目标引用。
    public String label = ""; // 标签显示文本。
    public String subLabel = null; // 副标签文本。
    /**
     * pathPending enables stepToward, and moveState chooses which move it makes; modes 1 and 2 use
     * sightRange and moveRangeY as the destination x and y.
     */
    public boolean pathPending = false; // 路径待处理标志。
    public byte moveState = 0;
    public int sightRange = 80;
    public int moveRangeY = 20;
    public int moveX = 0;
    public int moveY = 0;
    /**
     * Static, so one value sets the horizontal step of every unit gliding in moveState 2.
     */
    public static int stepSize = 20;
    
    public MoveUnit()
    {
        this.kind = 0;
        this.isReady = true;
        this.isOnScreen = true;
        this.isRendered = true;
        this.labelFont = 255;
        this.spriteLoaded = true;
    }
    
     /**
      * The sprite is built only once from the shared sheet. The frame id array is copied so that
      * replaceFrame in showImage changes this unit's ids, not the sheet's. Skill resources,
      * listener, idle animation and speed are set on every call, with speed copied from the player
      * sprite, or 6 when none exists yet.
      */
     public final void spawn() {
        if (this.sprite == null) {
            this.sprite = GameManager.spriteSheet.createState();
            StreamUtil.loadImagesFor(GameManager.spriteSheet, Actor.spritePath, "", Actor.imageExt, GameManager.imageCache, this);
            if (this.sprite.frameIds == null) {
                this.sprite.frameIds = new short[GameManager.spriteSheet.ids.length];
                System.arraycopy(GameManager.spriteSheet.ids, 0, this.sprite.frameIds, 0, GameManager.spriteSheet.ids.length);
            }
            this.updateScaling();
        }
        this.spriteData = GameManager.skillRes;
        this.sprite.cache = this;
        this.sprite.setListener(this, 128);
        this.playAnimation(this.getAttackRange(), -1);
        this.setMoveSpeed((GameManager.playerSprite != null) ? GameManager.playerSprite.moveSpeed : 6);
    }
     
     /**
      * Kinds 1 to 6 select rows 0 to 5 and anything else selects row 0. The row is read from every
      * fourth table entry, so kindId 3 reads SpriteTables.table[8]. That entry needs at least ten
      * values, which are copied in order into the default attack's skill data with id 94.
      */
     public final void getFrame(final int n) {
        this.kindId = (byte)n;
        MoveUnit MoveUnit = this;
        byte b = 0;
        Label_0192: {
            switch (MoveUnit.kindId) {
                case 1: {
                    b = 0;
                    break Label_0192;
                }
                case 2: {
                    b = 1;
                    break Label_0192;
                }
                case 3: {
                    b = 2;
                    break Label_0192;
                }
                case 4: {
                    b = 3;
                    break Label_0192;
                }
                case 5: {
                    b = 4;
                    break Label_0192;
                }
                case 6: {
                    b = 5;
                    break Label_0192;
                }
                default: {
                    b = 0;
                    break;
                }
            }
        }
        final short[] array = SpriteTables.table[b << 2];
        // The spell item is created once and kept, while its data is replaced on every call.
        if (MoveUnit.defaultSpell == null) {
            MoveUnit.defaultSpell = SpriteTables.createItem(0);
        }
        final MoveUnit Actor = MoveUnit;
        Actor.defaultSpell.data = new SkillData();
        Actor.defaultSpell.count = 94;
        Actor.defaultSpell.data.id = 94;
        Actor.defaultSpell.data.maxValue = array[0];
        Actor.defaultSpell.data.power = array[1];
        Actor.defaultSpell.data.minValue = array[2];
        Actor.defaultSpell.data.range = array[3];
        Actor.defaultSpell.data.cooldown = array[4];
        Actor.defaultSpell.data.score = array[5];
        Actor.defaultSpell.data.slot = array[6];
        Actor.defaultSpell.data.rarity = (byte)array[7];
        Actor.defaultSpell.data.enabled = (array[8] != 0);
        Actor.defaultSpell.data.cost = array[9];
        Actor.defaultSpell.data.title = "\u041e\u0431\u0449\u0430\u044f \u0410\u0442\u0430\u043a\u0430";
    }

    public void updateTarget() {
        MoveUnit m = this;
        // Movement and arrival are handled only in idle states 0 and 86; the update steps at the
        // end run in every state.
        if (m.actionState == 86 || m.actionState == 0) {
            int x = 0, y = 0;
            if (m.targetPos != null) {
                x = m.targetPos[1];
                y = m.targetPos[2];
                m.targetCode = x | y << 15;
                // With five entries, x and y still come from positions 1 and 2 for this walk, but
                // targetCode is set to the extra pair. After arrival clears targetPos, later
                // frames walk on to that second point.
                if (m.targetPos.length == 5) {
                    m.moveX = m.targetPos[3];
                    m.moveY = m.targetPos[4];
                    m.targetCode = m.moveX | m.moveY << 15;
                }
            }
            else {
                x = (m.targetCode & 0x7FFF);
                y = (m.targetCode >> 15 & 0x7FFF);
            }
            // X is settled before y, and an axis is stepped only while the unit is at least
            // moveSpeed away on it. For example, at x = 100 heading for 112 with moveSpeed 6, the
            // unit steps right; at 108 the gap is 4, so if y also matches it snaps straight to
            // 112.
            if (m.getX() - x >= m.moveSpeed) {
                m.setMoveDirection(4);
                m.isMoving = true;
                m.advanceRoute();
            } 
            else 
            if (x - m.getX() >= m.moveSpeed) {
                m.setMoveDirection(2);
                m.isMoving = true;
                m.advanceRoute();
            } 
            else 
            if (m.getY() - y >= m.moveSpeed) {
                m.setMoveDirection(1);
                m.isMoving = true;
                m.advanceRoute();
            } 
            else 
            if (y - m.getY() >= m.moveSpeed) {
                m.setMoveDirection(3);
                m.isMoving = true;
                m.advanceRoute();
            } 
            // 坐标点一致
            else {
                // Arrival snaps to the exact target, which can be up to moveSpeed - 1 away on each
                // axis.
                m.setPosition(x, y);
                if (m.isCasting && m.overlaySprite != null) {
                    m.overlaySprite.playSequence(1, -1);
                }
                if (m.targetPos != null) {
                    // The pending action fires only when the point stored in targetPos itself was
                    // reached. For a skill, spawnX keeps the skill id and pendingAction becomes
                    // -99, so processInput sees -99 and calls onTargetReached. Ids other than 94
                    // and those of 100 or more are passed on unchanged without setting a spell.
                    if (x == m.targetPos[1] && y == m.targetPos[2] && m.pendingAction != -1) {
                        m.setFlipped(m.targetPos[0] != 0);
                        MoveUnit Actor = m;
                        // 94 为默认攻击
                        if (m.pendingAction == 94) {
                            Actor.currentSpell = Actor.defaultSpell;
                            Actor.spawnX = 0;
                            Actor.target = Actor.pendingTarget;
                        }
                        // 不小于 100 时按技能数据处理
                        else if (Actor.pendingAction >= 100) {
                            Actor.spawnX = Actor.pendingAction;
                            final SkillData getSkillData;
                            // If the skill id has no data, currentSpell is null, and
                            // onTargetReached then starts nothing.
                            if ((getSkillData = Actor.getSkillData(Actor.spawnX)) == null) {
                                Actor.currentSpell = null;
                            }
                            else {
                                Actor.currentSpell = SpriteTables.createItem(0);
                                Actor.currentSpell.data = getSkillData;
                            }
                            Actor.pendingAction = -99;
                            Actor.target = Actor.pendingTarget;
                        }
                        m.setActionId(m.pendingAction);
                        m.pendingTarget = null;
                        m.pendingAction = -1;
                        m.targetPos = null;
                    }
                }
                else if (m.isCasting) {
                    m.onSpawn();
                }
                else {
                    m.stopMoving();
                }
            }
        }
        this.processInput();
        this.updateEffects();
        this.updateChildren();
        this.tickOverlay();
        this.stepToward();
        this.updateState();
    }

  public void stepToward() {
        if (!this.pathPending) {
            return;
        }
        
        // Mode 1 jumps to the destination and refreshes the view, mode 2 glides, and mode 6 drops
        // down to pathStep. Modes 3 and 4 shift right 20 pixels per frame without clearing
        // pathPending.
        switch (this.moveState) {
            case 1: {
                this.moveClamped(this.sightRange, this.moveRangeY);
                this.pathPending = false;
                GameManager.updateView();
                break;
            }
            case 2: {
            	// 计算距离大概的位置
                final int n = this.sightRange - this.getX();
                final int n2 = this.moveRangeY - this.getY();
                final int abs;
                // The vertical step is the remaining y divided by the remaining whole steps in x.
                // From (0, 0) to (100, 50) with stepSize 20: n = 100, abs = 5 and the y step is
                // 10, giving (20, 10), then (40, 20) and so on. abs is 0 only when less than one
                // step remains, and then the snap below is taken.
                final int n3 = ((abs = Math.abs(n / MoveUnit.stepSize)) == 0) ? n2 : (n2 / abs);
                if (n >= MoveUnit.stepSize) {
                    this.moveClamped(this.getX() + MoveUnit.stepSize, this.getY() + n3);
                    return;
                }
                if (n <= -MoveUnit.stepSize) {
                    this.moveClamped(this.getX() - MoveUnit.stepSize, this.getY() + n3);
                    return;
                }
                this.moveClamped(this.sightRange, this.moveRangeY);
                this.pathPending = false;
                break;
            }
            case 6: {
                 // Falls 8 pixels per frame. When y reaches pathStep, it is set exactly and the
                 // unit returns to its idle animation and action 86.
                 if (this.getY() < this.pathStep) {
                    this.setPosition(this.getX(), this.getY() + 8);
                    return;
                }
                this.pathPending = false;
                this.setPosition(this.getX(), this.pathStep);
                this.playAnimation(this.getAttackRange(), -1);
                this.setAction(86);
                break;
            }
            case 3: {
                this.setPosition(this.getX() + 20, this.getY());
                break;
                
            }
            case 4: {
                 this.setPosition(this.getX() + 20, this.getY());
                break;
                
            }
        }
    }

    public void moveClamped(final int newX, final int newY) {
        int clampX = newX, clampY = newY;
        // Clamping happens only when canPlaceAt rejects the point, and only on an axis outside the
        // 15-pixel margin; a rejected point inside the margins is still used. For example, with
        // mapWidthPx 640, a rejected x of 700 becomes 625.
        if (!this.canPlaceAt(newX, newY)) {
            if (newX > GameManager.mapWidthPx - 15) {
                clampX = GameManager.mapWidthPx - 15;
            }
            else if (newX < 15) {
                clampX = 15;
            }
            if (newY > GameManager.mapPixelH - 15) {
                clampY = GameManager.mapPixelH - 15;
            }
            else if (newY < 15) {
                clampY = 15;
            }
        }
        this.setPosition(clampX, clampY);
    }
    
    public void stopMoving() {
        this.moveDirection = -1;
        this.isMoving = false;
        this.playAnimation(this.getAttackRange(), -1);
        this.isCasting = false;
    }
    
    /**
     * Action 89 is picked up by updateState, which later returns the unit to its idle animation
     * and action 86.
     */
    public void resetToIdle() {
        this.moveDirection = -1;
        this.isMoving = false;
        this.setAction(89);
        this.playAnimation(60, 1);
    }

    /**
     * Direction 1 moves up, 2 right, 3 down and 4 left by moveSpeed pixels, and the sprite anchor
     * follows the horizontal direction. A casting unit plays overlay sequence 10 instead of its
     * walk animation.
     */
    private void advanceRoute() {
        if (this.moveDirection == -1) return;
        int oX = 0;
        int oY = 0;
        switch (this.moveDirection) {
            case 1: oY = -moveSpeed; break;
            case 2: oX = moveSpeed; if (this.sprite != null) this.sprite.anchor = 2; break;
            case 3: this.moveDirection = 3; oY = moveSpeed; break;
            case 4: this.moveDirection = 4; if (this.sprite != null) this.sprite.anchor = 0; oX = -moveSpeed; break;
        }
        this.setPosition(this.getX() + oX, this.getY() + oY);
        if (!isCasting) {
            this.playAnimation(this.getCooldown(), -1);
        } else if (this.overlaySprite != null) {
            this.overlaySprite.playSequence(10, -1);
        }
     }
    
     public void updateState() {
        if (this.sprite == null) {
            return;
        }
        // A new animation sets isHidden in playAnimation, so the sprite is not advanced on that
        // frame and its first frame is shown once.
        if (!this.isHidden) {
            this.sprite.update();
        }
        else {
            this.isHidden = false;
        }
        if (!this.isEnabled()) {
            return;
        }
        // When isEnabled allows, the attack states 94 and -99 and the reset state 89 return to the
        // idle animation and action 86, while 91 is left as it is.
        switch (this.actionState) {
            case 94:
            case -99: {
                this.playAnimation(this.getAttackRange(), -1);
                this.setAction(86);
                break;
            }
            case 89: {
                this.playAnimation(this.getAttackRange(), -1);
                this.setAction(86);
                break;
            }
            case 91: {
                break;
            }
        }
    }

    /**
     * 播放动画。
     */
    public final void playAnimation(final int n, final int n2) {
        // Does nothing without a sprite, or when the sprite is the shared uiSprite1. A sequence
        // the sprite lacks falls back to the idle animation and action 86. Asking for the
        // animation already playing only changes the repeat count and resumes, keeping the current
        // frame; a different animation is rewound to frame 0. childDirty is cleared either way,
        // which re-arms the once-per-state effect checks in processInput.
        if (this.sprite == null) {
            return;
        }
        if (this.sprite == GameManager.uiSprite1) {
            return;
        }
        if (this.sprite.indexOfSequence(n) == -1) {
            this.playAnimation(this.getAttackRange(), -1);
            this.setAction(86);
            this.removeTempChildren();
            return;
        }
        if (n != this.getCurrentFrame()) {
            this.removeTempChildren();
            this.sprite.reset();
            this.sprite.setAnimation(n);
            this.sprite.repeatCount = n2;
            this.sprite.setFrameIndex(0);
            this.sprite.play();
            if (this.activeEffect != null) {
                this.activeEffect.updatePosition();
            }
            this.onReset();
            this.isHidden = true;
        } else {
            this.sprite.repeatCount = n2;
            this.sprite.play();
        }
        this.childDirty = false;
    }

    public final void loadSprite(AnimationData n) {
        if (this.sprite == null) {
            if (n != null)
               this.sprite = n.createState();
        }
    }

    public final void onSpawn() {
        if (!this.isReady) {
            return;
        }
        this.isCasting = true;
        this.playAnimation(this.getSpeedClass(), -1);
    }

    /**
     * Key 300 toggles casting only in gameState 78, but is reported as handled in any state. 301
     * is swallowed, and any other key returns false.
     */
    public final boolean handleKey(final int target) {
        if (target == 300) {
            if (GameManager.gameState == 78) {
                this.isCasting = !this.isCasting;
                if (this.isCasting) {
                    this.playAnimation(this.getSpeedClass(), -1);
                    this.isCasting = true;
                } else {
                    this.playAnimation(this.getAttackRange(), -1);
                    this.isCasting = false;
                }
            }
            return true;
        }
        if (target == 301) {
            return true;
        }
        return false;
    }

    public final void exitFollowMode() {
    	isCasting = false;
        this.playAnimation(this.getAttackRange(), -1);
    }

    public void startStep() {
       this.playAnimation(73, 1);
    }

    /**
     * Revives the unit to idle and resets targetCode to the current position, so updateTarget does
     * not walk back to a target from before death.
     */
    public void onDie() {
        this.isReady = true;
        this.playAnimation(this.getAttackRange(), -1);
        this.setAction(86);
	   	targetCode = getX() | (getY() << 15);
    }
    
    /**
     * True while dead (action 91) or not ready.
     */
    public final boolean isBusy() {
        if (this.actionState != 91 && this.isReady) {
           return false;
        }
        return true;
    }
    
    /**
     * array[0] is the amount and array[1] the type. Type 13 heals and every other type subtracts,
     * so {25, 13} adds 25 hp. For types other than 10 and 13, a non-player attacker that is not
     * this unit spawns effect 3 with skill n, passing this unit.
     */
    public void applyDamage(Actor t, final int n, final int[] array) {
        if (array == null) {
            return;
        }
        if (t == GameManager.playerSprite) {
            this.addEffectBubble(array[1], array[0]);
            this.updateFacingTo(t);
        }
        if (array[1] == 13) {
            this.currentHp += array[0];
        }
        else {
        	this.currentHp -= array[0];
        }
        if ((array[1] != 10 && array[1] != 13) && !t.isPlayer()) {
            if (t == this) {
                return;
            }
            t.spawnEffect(3, t.getSkillData(n), this);
        }
    }
    
    /**
     * 进入死亡状态。
     */
    public final void die() {
        this.setAction(91);
        this.isReady = false;
        this.currentHp = -1;
        this.removeTempChildren();
        this.playAnimation(80, 1);
        if (this.isCasting) {
            this.isCasting = false;
        }
        this.pendingAction = -1;
        // Only players continue past this point; the casts below rely on isPlayer being true only
        // for Player objects.
        if (!this.isPlayer()) {
            return;
        }
        ((Player)this).boostFollowers();
        ((Player)this).handleHangEvent(0);
        if (GameScreen.touchMode) {
            GameManager.startEffect((byte) 11);
        }
    }
    
    public void clearTarget() {
        this.target = null;
    }
    
    /**
     * 映像名称FOR。
     */
    public static String imageNameFor(final byte b) {
        // Kinds 1 to 6 map to their own file names, and any other value gets the kind 1 name.
        switch (b) {
            case 1: return "jn1.png";
            case 2: return "jn2.png";
            case 3: return "jn3.png";
            case 4: return "jn4.png";
            case 5: return "jn5.png";
            case 6: return "jn6.png";
        }
        return "jn1.png";
    }
    
    /**
     * 绘制当前内容。
     */
    public final void paintLabel(final Graphics graphics) {
        // The label is centred 10 pixels above getLabelY, in view coordinates. Towers hide labels
        // when setting 4 is 1, and otherwise take their colour from the friend list or from their
        // side.
        final int n = this.getX() - GameManager.viewLeft;
        final int n2 = this.getY() - this.getLabelY() - GameManager.viewTop - 10;
        if (this.labelText == null || !this.showStatus || GameScreen.gameSettings == null) {
            return;
        }
        if (this.isTower()) {
            if (GameScreen.gameSettings[4] == 1) {
                return;
            }
            if (MainScreen.containsFriend(this.labelText)) {
                this.labelFont = 65280;
            }
            else {
                if (!this.isRightSide) {
                    this.labelFont = 16777215;
                }
                else {
                    if (this.isRightSide) {
                        this.labelFont = 16711680;
                    }
                }
            }
        }
        GameUtil.drawOutlinedString(graphics, this.labelFont, 0, this.labelText, n, n2, 17);
        // With setting 5 at 0, non-creatures draw the name again and add label one line higher and
        // subLabel two lines higher. Each of these is skipped when null or equal to a fixed
        // string.
        switch (GameScreen.gameSettings[5]) {
            case 0: {
                if (this.isCreature()) {
                    break;
                }
                GameUtil.drawOutlinedString(graphics, this.labelFont, 0, this.labelText, n, n2, 17);
                if (this.label != null && !this.label.equals("\u041d\u0435\u0442")) {
                    GameUtil.drawOutlinedString(graphics, 16776960, 0, this.label, n, n2 - GameUtil.lineHeight, 17);
                }
                if (this.subLabel != null && !this.subLabel.equals("\u041d\u0435\u0442")) {
                    GameUtil.drawOutlinedString(graphics, this.labelFont, 0, this.subLabel, n, n2 - (GameUtil.lineHeight << 1), 17);
                }
            }
        }
    }
    
    public void onTargetReached(final Actor unit) {
        // spawnX -1 or 94 selects the default attack, and the start time is stamped for the charge
        // timing in processInput. A positive maxValue starts a charge animation and action 95. Ids
        // that ObjectLayout reports in range go to handleKey, and any other spell plays its
        // minValue animation once and moves straight to -99.
        if (this.spawnX == -1 || this.spawnX == 94) {
            this.currentSpell = this.defaultSpell;
        }
        if (this.currentSpell != null && this.currentSpell.data != null) {
            this.currentSpell.timestamp = System.currentTimeMillis();
            if (this.currentSpell.data.maxValue > 0) {
                this.playAnimation(this.currentSpell.data.maxValue, -1);
                this.setAction(95);
            }
            else if (ObjectLayout.isInRange(this.spawnX)) {
                this.handleKey(this.spawnX);
            }
            else {
                this.playAnimation(this.currentSpell.data.minValue, 1);
                this.setAction(-99);
            }
        }
    }
    
    public void onTargetAction(final Actor target, final int n) {
        // Uses the same branching as onTargetReached but without the ObjectLayout check, taking
        // the target from the caller; n -1 selects the default attack.
        if (n == -1) {
            this.currentSpell = this.defaultSpell;
        }
        if (this.currentSpell == null) {
            return;
        }
        if (this.currentSpell.data == null) {
            return;
        }
        if (this.currentSpell.data.maxValue > 0) {
            this.target = target;
            this.playAnimation(this.currentSpell.data.maxValue, -1);
            this.setAction(95);
        }
        else {
            this.target = target;
            this.playAnimation(this.currentSpell.data.minValue, 1);
            this.setAction(-99);
        }
    }
    
     public void processInput() {
        int getActionId;
        // A death request wins over every state and clears any pending action.
        if ((getActionId = this.getActionId()) == 91) {
            this.die();
            this.setActionId(-1);
            if (this.pendingAction != -1) {
                this.pendingAction = -1;
            }
            return;
        }
        switch (this.actionState) {
            case 95: {
                // During a charge, the projectile effect is spawned once while the unit is
                // alerted, if power is positive; childDirty stops repeats.
                if (this.currentSpell.data.power > 0 && this.isAlerted && !this.childDirty) {
                    this.spawnEffect(1, this.currentSpell.data, this.target);
                    this.childDirty = true;
                }
                // Once cost milliseconds have passed since the timestamp, the charge ends,
                // switches to -99 and plays the release animation once. Rarity 8 places the unit
                // on the target and sets a moveState 6 drop to the target's y, which ends on the
                // next stepToward since y already matches. Rarity 9 and 10 land 30 pixels past the
                // target on the side away from the unit; for example, a unit at x 200 and a target
                // at 150 give 120. If isPassable rejects that spot, the unit lands on the target
                // instead.
                if (System.currentTimeMillis() - this.currentSpell.timestamp > this.currentSpell.data.cost) {
                    this.removeTempChildren();
                    this.childDirty = false;
                	// 进入判断类型   
                    this.setAction(-99); 
                    this.playAnimation(this.currentSpell.data.minValue, 1);
                    if (this.currentSpell.data.rarity == 8) {
                        if (this.target != null) {
                            this.setPosition(this.target.getX(), this.target.getY());
                            this.pathStep = this.target.getY();
                            this.moveState = 6;
                            this.pathPending = true;
                        }
                    }
                    else if (this.currentSpell.data.rarity == 9) {
                        if (this.target != null) {
                            if (this.getX() > this.target.getX()) {
                                if (isPassable(this.target.getX() - 30, this.target.getY())) {
                                    this.setPosition(this.target.getX() - 30, this.target.getY());
                                }
                                else {
                                    this.setPosition(this.target.getX(), this.target.getY());
                                }
                            }
                            else if (isPassable(this.target.getX() + 30, this.target.getY())) {
                                this.setPosition(this.target.getX() + 30, this.target.getY());
                            }
                            else {
                                this.setPosition(this.target.getX(), this.target.getY());
                            }
                        }
                    }
                    else if (this.currentSpell.data.rarity == 10 && this.target != null) {
                        if (this.getX() > this.target.getX()) {
                            if (isPassable(this.target.getX() - 30, this.target.getY())) {
                                this.setPosition(this.target.getX() - 30, this.target.getY());
                            }
                            else {
                                this.setPosition(this.target.getX(), this.target.getY());
                            }
                        }
                        else if (isPassable(this.target.getX() + 30, this.target.getY())) {
                            this.setPosition(this.target.getX() + 30, this.target.getY());
                        }
                        else {
                            this.setPosition(this.target.getX(), this.target.getY());
                        }
                    }
                }
                if (getActionId == 81) {
                    this.removeTempChildren();
                    this.childDirty = false;
                    this.resetToIdle();
                    break;
                }
                break;
            }
            case 94:
            case -99: {
                // The hit effect starts once per state, when the unit is alerted and the spell has
                // a positive range; 81 or 85 cancel back to idle.
                if (this.isAlerted && !this.childDirty && this.currentSpell != null && this.currentSpell.data.range > 0) {
                    this.beginEffect(this.currentSpell.data, this.target);
                    this.childDirty = true;
                }
                if (getActionId == 81 || getActionId == 85) {
                    this.resetToIdle();
                    break;
                }
                break;
            }
            case 0:
            case 86: {
                // Returning here skips the final setActionId(-1), so the request stays queued
                // until the unit is enabled again.
                if (this.isDisabled()) {
                    return;
                }
                if (getActionId == 81) {
                    this.resetToIdle();
                    break;
                }
                if (getActionId == 94) {
                    this.onTargetReached(this.target);
                    break;
                }
                if (getActionId == 89) {
                    break;
                }
                if (getActionId == 300) {
                    this.onSpawn();
                    break;
                }
                if (getActionId == -99) {
                    this.onTargetReached(this.target);
                    break;
                }
                if (getActionId == 85) {
                    this.resetToIdle();
                    break;
                }
                if (getActionId == 91) {
                    this.die();
                    break;
                }
                if (getActionId == 87) {
                    this.startStep();
                    break;
                }
                if (getActionId == 86) {
                    this.exitFollowMode();
                    break;
                }
                break;
            }
            case 91: {
                // While dead, only 84 is acted on, reviving the unit through onDie.
                if (getActionId == 84) {
                    this.onDie();
                    break;
                }
                break;
            }
        }
        // Every request handled here is consumed, so each action id acts only once.
        this.setActionId(-1);
    }
    
    public final void showImage(final int n, final boolean b, final boolean b2) {
        // Towers are skipped when memory is low. The new frame id n must fall in one of the
        // head-frame tiers, and pinned ids are left alone when b is true.
        if (!GameUtil.hasEnoughMemory() && this.isTower()) {
            return;
        }
        final short[] seq = GameManager.getHeadFrames(this.kindId, this.isVisible);
        final int findSeq;
        if ((findSeq = findFrame(seq, n, this.sprite)) == -1 || (GameManager.isPinnedImage(n) && b)) {
            return;
        }
        
        final String string = String.valueOf(n);
        final StringBuffer buffer = new StringBuffer();
        buffer.append(Actor.spritePath).append(string).append(Actor.imageExt);
        Image image; 
        // 缓存信息
        if (GameManager.imageCache.containsKey(string)) {
            image = (Image)GameManager.imageCache.get(string);
            GameManager.updateRefCount(string, true);
        }
        else {
            image = GameUtil.loadCachedImage(Actor.spritePath, string, 0, false);
            GameManager.cacheMapImage(string, image);
        }
        if (image == null) {
            return;
        }
        // The found slot gets the new image and id, and the player's sprite is also published as
        // MainScreen.activeForm. The reference for the old slot key is then released and the slot
        // removed.
        this.sprite.setImage(findSeq, image);
        this.sprite.replaceFrame((short)findSeq, (short)n);
        if( this instanceof Player ){
        	MainScreen.activeForm = this.sprite;
        }
        GameManager.updateRefCount(String.valueOf(findSeq), false);
        this.removeSlot(new Integer(findSeq));
    }
    
    public static int findFrame(final short[] array, final int n, final AnimationPlayer state) {
        int findFrameIn;
        // Tiers are tried in a fixed order, 7, 5, 1, 2, 9, 10 and then 0, and the first match
        // wins.
        if ((findFrameIn = findFrameIn(GameConfig.unitIdTier7, array, n, state)) == -1 && (findFrameIn = findFrameIn(GameConfig.unitIdTier5, array, n, state)) == -1 && (findFrameIn = findFrameIn(GameConfig.unitIdTier1, array, n, state)) == -1 && (findFrameIn = findFrameIn(GameConfig.unitIdTier2, array, n, state)) == -1 && (findFrameIn = findFrameIn(GameConfig.unitIdTier9, array, n, state)) == -1 && (findFrameIn = findFrameIn(GameConfig.unitIdTier10, array, n, state)) == -1) {
            findFrameIn = findFrameIn(GameConfig.unitIdTier0, array, n, state);
        }
        return findFrameIn;
    }
    
    public static int findFrameIn(final int n, final short[] array, final int n2, final AnimationPlayer state) {
        int n3;
        int n4;
        // n packs an id range that splitWord returns as low and high, and ids outside it fail at
        // once. The array is scanned from its end, and when the unit's own frameIds differ at the
        // matching index, the replacement id is returned. For example, range 100 to 199 and array
        // {50, 120, 130} match 130 at index 2, but if frameIds[2] is 140 the result is 140.
        if (n2 < (n3 = GameUtil.splitWord(n)[0]) || n2 > (n4 = GameUtil.splitWord(n)[1])) {
            return -1;
        }
        for (int i = array.length; --i >= 0; ) {
            if (array[i] >= n3 && array[i] <= n4) {
                if (state != null && state.frameIds != null && state.frameIds[i] != array[i]) {
                    return state.frameIds[i];
                }
                return array[i];
            }
        }
        return -1;
    }
    
}
