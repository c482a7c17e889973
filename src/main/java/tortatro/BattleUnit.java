/*
 * Configures and runs a battle object on the map whose behaviour is chosen by its kind2 code.
 * setKindBattle must run first: it sets rendering, loads a status text for kinds 6 to 11 and
 * clears interactive for several kinds. Each frame, update calls the inherited steps in a fixed
 * order. Within that, updateByState dispatches on kind2 to proximity checks, to one-shot or
 * timer-gated contact hits that log a "behit" event against the player sprite, or to a two-phase
 * attack for kind 61. computeMarkLevel turns the parallel frameFlags and animFrames arrays into
 * markLevel, which paint uses to pick one of three markers drawn above the unit.
 */
package tortatro;

import javax.microedition.lcdui.Graphics;

/**
 * 单位类型。
 */

public final class BattleUnit extends ChaseActor {
    /**
     * markLevel -1 means no marker is drawn. hitDone makes the kind 12 contact hit fire only once
     * for the life of the object.
     */
    public byte kind2; protected byte markLevel = -1; public boolean hitDone;
    protected String[] animFrames , dialogLines , hitFrames, deathFrames, frameFlags; public byte subKind;
    /**
     * actionTimer is not created in this class; kinds 61 and 64 read it, and kind 61 uses it
     * directly, so it must be assigned before such a unit updates.
     */
    public CooldownTimer actionTimer;
    /**
     * Created at 4000 ms the first time a kind 61 unit sees the player, then reused as the gap
     * between its contact hits.
     */
    private CooldownTimer cooldownTimer;
    protected boolean interactive = true;
    protected byte animIndex;

    public BattleUnit() { kind = 3; labelFont = 65535; }

    /**
     * 设置KindBattle。
     */
    public final void setKindBattle( byte b ) {
        kind2 = b;
        if( kind2 == 1 || kind2 == 4 || kind2 == 2 || kind2 == 13 || kind2 == 6 || kind2 == 9 ||
                kind2 == 8 || kind2 == 7 || kind2 == 11 || kind2 == 10 ) {
            this.isRendered = true;
        }
        // Kinds 6 to 11 each load a fixed text code through ScriptParser and then call finish().
        // labelOffset 30 lifts the marker drawn by paint 30 pixels above the unit's y.
        switch (kind2) {
            case 6: statusText = "2900"; ScriptParser.loadAndShowText(this, statusText, "",ScriptParser.cache); finish( );  labelOffset = 30; break;
            case 7: statusText = "2902"; ScriptParser.loadAndShowText(this, statusText, "",ScriptParser.cache); finish( ); labelOffset = 30; break;
            case 8: statusText = "2903"; ScriptParser.loadAndShowText(this, statusText, "",ScriptParser.cache); finish( ); labelOffset = 30; break;
            case 9: statusText = "2901"; ScriptParser.loadAndShowText(this, statusText, "",ScriptParser.cache); finish( ); labelOffset = 30; break;
            case 10: statusText = "2905"; ScriptParser.loadAndShowText(this, statusText, "",ScriptParser.cache); finish( ); labelOffset = 30; break;
            case 11: statusText = "2906"; ScriptParser.loadAndShowText(this, statusText, "",ScriptParser.cache); finish( ); labelOffset = 30; break;
        }
        // Kinds 6 to 11 appear in both lists, so they are rendered yet not interactive.
        if( kind2 == 12 || kind2 == 5 || kind2 == 64 || kind2 == 9 || kind2 == 8 || kind2 == 7 || kind2 == 6 || kind2 == 11 || kind2 == 10 ) {
            this.interactive = false;
        }
    }
    
    /**
     * Only the first call has an effect: it marks the unit dirty and sets actionState 1, and later
     * calls do nothing until dirty is cleared. For kind 1, dirty switches updateByState from the
     * proximity check to the inherited behaviour.
     */
    public final void updateLinkedPositions() {
        if (!dirty) {
            dirty = true;
            actionState = 1;
        }
    }
      
    /**
     * Derives markLevel from entries whose matching animFrames entry is "1". The value 2 wins at
     * once, 1 replaces 0, and 0 is used only while nothing else has been found. For example,
     * flagged values {0, 1} give 1, and {1, 2} give 2. If no entry is flagged, markLevel stays -1.
     */
    protected final void computeMarkLevel() {
        markLevel = -1;
        if (this.frameFlags == null) {
            return;
        }
        for (int i = 0; i < frameFlags.length; ++i) {
            // animFrames must be at least as long as frameFlags, since it is indexed with the
            // same i. Null entries in either array are skipped.
            if (this.frameFlags[i] == null || this.animFrames[i] == null || !this.animFrames[i].equals("1")) continue;
            final byte b;
            // Integer.parseInt throws NumberFormatException if a flagged entry is not a decimal
            // number, and the byte cast keeps only its low 8 bits.
            if ((b = (byte)Integer.parseInt(this.frameFlags[i])) == 2) {
                this.markLevel = 2;
                return;
            }
            if (b == 1) {
                this.markLevel = 1;
                continue;
            }
            if (b == 0 && this.markLevel == -1) {
                this.markLevel = 0;
            }
        }
    }
    
    /**
     * 绘制当前内容。
     */
    public final void paint(final Graphics graphics) {
        // The marker goes onto GameManager.scratchCanvas, not the passed graphics. It is placed at
        // the world position minus the view origin, 3 pixels right and labelOffset pixels up.
        super.paint(graphics);
        final BattleUnit BattleUnit;
        if ((BattleUnit = this).markLevel == 0) {
            GameManager.uiSprite5.draw(GameManager.scratchCanvas, BattleUnit.getX() - GameManager.viewLeft + 3, BattleUnit.getY() - GameManager.viewTop - BattleUnit.labelOffset);
            return;
        }
        if (BattleUnit.markLevel == 1) {
            GameManager.uiSprite6.draw(GameManager.scratchCanvas, BattleUnit.getX() - GameManager.viewLeft + 3, BattleUnit.getY() - GameManager.viewTop - BattleUnit.labelOffset);
            return;
        }
        if (BattleUnit.markLevel == 2) {
            GameManager.uiSprite7.draw(GameManager.scratchCanvas, BattleUnit.getX() - GameManager.viewLeft + 3, BattleUnit.getY() - GameManager.viewTop - BattleUnit.labelOffset);
        }
    }
    
    public final void update() {
        this.handleKey();
        this.updateByState();
        this.tryMove();
        this.updateState();
        this.updateEffects();
        this.updateChildren();
        this.processQueue();
        this.tickOverlay();
    }

    /**
     * Returns false whenever the unit is not ready; otherwise the answer depends only on kind2,
     * and unlisted codes give true. It differs from isPassive in that ready check and for kind 2,
     * which is true here and false there.
     */
    public final boolean abort() {
        if (!this.isReady) {
            return false;
        }
        switch (this.kind2) {
            case 1:
            case 2:
            case 5:
            case 12:
            case 13: 
            case 62:	return true;
            case 3:
            case 4:
            case 6:
            case 7:
            case 8:
            case 9:
            case 10:
            case 11:
            case 61:
            case 64:	return false;
        }
        return true;
    }

    /**
     * Uses the same table as abort but without the ready check, and kind 2 gives false; unlisted
     * codes give true.
     */
    public final boolean isPassive() {
        switch (kind2) {
            case 1:
            case 5:
            case 12: 
            case 13:
            case 62:	return true;
            case 2:
            case 3:
            case 4:
            case 6:
            case 7:
            case 8:
            case 9:
            case 10:
            case 11:
            case 61:
            case 64:	return false;
        }
        return true;
    }
    
    public final void updateByState() {
        switch (kind2) {
            case 5: {
                // Kind 5 plays animation 1 once, but only while ready, on screen and with the
                // player outside a box posX2 wide and posX2/2 tall on each side. For example, with
                // posX2 = 40 and the player 30 pixels away in x and 25 in y, 25 > 20, so the
                // player is outside and the animation plays.
                if (!this.isReady || !this.isOnScreen || (Math.abs(this.getX() - GameManager.playerSprite.getX()) <= this.posX2 && Math.abs(this.getY() - GameManager.playerSprite.getY()) <= (this.posX2 >> 1))) {
                    break;
                }
                this.playAnimation(1, 1);
                return;
            }
            case 1: {
                // Until updateLinkedPositions sets dirty, kind 1 only tests the player's distance
                // against its own width and height; afterwards it runs the inherited behaviour.
                if (!this.dirty) {
                    GameManager.isWithin(this, GameManager.playerSprite, this.width, this.height);
                    return;
                }
                super.updateByState();
                return;
            }
            case 12: {
                // Kind 12 hits the player once, when their current frames overlap and the player
                // is not frozen; hitDone then blocks every later hit.
                if (GameManager.playerSprite.isFrozen || this.sprite == null || this.hitDone || !this.sprite.createCurrentFrame().intersects(GameManager.playerSprite.sprite.createCurrentFrame())) {
                    break;
                }
                final int[] arie = new int[2];
                // The event payload is experience and 0 joined by '|', so experience 15 gives
                // "15|0".
                arie[0] = this.experience;
                arie[1] = 0;
                Player.logEvent("behit", String.valueOf(this.unitId), "-65", (String.valueOf(arie[0]) + '|' + String.valueOf(arie[1])).trim(), null, false);
                this.hitDone = true;
                return;
            }
            case 2: 
            case 3: 
            case 4: 
            case 6: 
            case 7: 
            case 8: 
            case 9:
            case 10: 
            case 11: 
            	return;
            case 62:
                super.updateByState();
                return;
            case 64:
                // Kind 64 uses actionTimer as a cooldown. A hit is logged on overlap only while
                // the timer is inactive and the player is not busy, and the timer is then started;
                // on other frames checkExpired lets it run out. While the player is frozen, the
                // timer does not advance.
                if (!GameManager.playerSprite.isFrozen) {
                    if (this.actionTimer != null && !this.actionTimer.isActive() && !GameManager.playerSprite.isBusy() && this.sprite.createCurrentFrame().intersects(GameManager.playerSprite.sprite.createCurrentFrame())) {
                        Player.logEvent("behit", String.valueOf(this.unitId), "-65",null, null, false);
                        this.actionTimer.setActive(true);
                    	return;
                    }
                    if (this.actionTimer != null) {
                        this.actionTimer.checkExpired();
                        break;
                    }
                }
                break;
            case 13: {
                // A kind 13 unit that is ready, has no hp left, is visible and has a blink timer
                // runs the inherited behaviour. Otherwise it logs a hit on every update where the
                // player is not frozen, not busy and isPathClear is false, with no overlap test.
                if (this.isReady && this.currentHp <= 0 && this.visible && this.blinkTimer != null) {
                    super.updateByState();
                    return;
                }
                if (!GameManager.playerSprite.isFrozen && !GameManager.playerSprite.isPathClear && !GameManager.playerSprite.isBusy()) {
                    final int[] arie2 = new int[2];
                    arie2[0] = this.experience;
                    arie2[1] = 0;
                    Player.logEvent("behit", String.valueOf(this.unitId), "-65", (String.valueOf(arie2[0]) + '|' + String.valueOf(arie2[1])).trim(), null, false);
                    return;
                }
                break;
            }
            case 61: {
                // Kind 61 has two phases. Before attacking, it waits for the player inside a posX2
                // square. Once attacking, it keeps its animation going, returns to its target
                // point when dead or off the map, and alternates contact hits with actionTimer
                // cycles. When not ready, nothing happens.
                if (this.isAttacking || !this.isReady) {
                    if (this.isReady) {
                        if (this.getCurrentFrame() == 1) {
                            this.playAnimation((this.subKind==12||this.subKind==13) ? (this.subKind==12 ? 14 : 11) : this.subKind, -1);
                        }
                        // A dead unit, or one at or past any map edge, is put back at
                        // getTargetX/getTargetY, isDead is cleared and effect 19 starts; no hit is
                        // tested on that frame.
                        if (this.isDead || this.getX()<=0 || this.getX()>GameManager.mapWidthPx || this.getY()<=0 || this.getY()>GameManager.mapPixelH) {
                            this.setPosition(this.getTargetX(), this.getTargetY());
                            this.isDead = false;
                            GameManager.startEffect((byte) 19);
                        }
                        else 
                        if( !GameManager.playerSprite.isFrozen && !GameManager.playerSprite.isBusy() && !this.cooldownTimer.isActive() && this.sprite.createCurrentFrame().intersects(GameManager.playerSprite.sprite.createCurrentFrame())) {
                            // A contact hit needs the player free and cooldownTimer inactive; the
                            // timer then blocks further hits for its 4000 ms.
                            final int[] arie3 = new int[2];
                            arie3[0] = this.experience;
                            arie3[1] = 0;
                            Player.logEvent("behit", String.valueOf(this.unitId), "-65", (String.valueOf(arie3[0]) + '|' + String.valueOf(arie3[1])).trim(), null, false);
                            this.cooldownTimer.setActive(true);
                        }
                        else {
                            // With no hit, actionTimer repeats: when it is inactive, effect 19
                            // starts again and the timer restarts, otherwise it is ticked.
                            // cooldownTimer only counts down while the player is not frozen.
                            if (!this.actionTimer.isActive()) {
                                GameManager.startEffect((byte) 19);
                                this.actionTimer.setActive(true);
                            }
                            else {
                                this.actionTimer.checkExpired();
                            }
                            if (!GameManager.playerSprite.isFrozen) {
                                this.cooldownTimer.checkExpired();
                            }
                        }
                    }
                    break;
                }
                if (GameManager.isWithin(this, GameManager.playerSprite, this.posX2, this.posX2)) {
                    // subKind 12 maps to animation 14 and subKind 13 to animation 11; any other
                    // subKind is used directly. moveDirection is subKind minus 10, so subKind 13
                    // gives 3 and also sets sprite anchor 1.
                    this.playAnimation((this.subKind==12 || this.subKind==13) ? (this.subKind==12 ? 14 : 11) : this.subKind, -1);
                    this.isAttacking = true;
                    this.moveDirection = this.subKind - 10;
                    if (3 == this.moveDirection) {
                        this.sprite.anchor = 1;
                    }
                    this.actionTimer.setActive(true);
                    GameManager.startEffect((byte) 19);
                    if (this.cooldownTimer == null) {
                        this.cooldownTimer = new CooldownTimer(4000L);
                    }
                    this.cooldownTimer.setActive(true);
                    return;
                }
                break;
            }    
        }
    }
    
    
	
}
