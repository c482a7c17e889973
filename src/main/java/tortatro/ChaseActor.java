/*
 * Drives a unit that waits near a fixed anchor, approaches and attacks a target, and walks back
 * home when it strays too far. Each tick, update() first consumes the pending action id in
 * handleKey, chosen by the current animation, then advances the actionState machine in
 * updateByState: 0 waits, 1 and 2 approach, 3 returns home, 5 blinks out after death. It then
 * steps the sprite, effects, children, the knockback queue and the overlay. Server commands become
 * action ids through handleCommand. Progress is reported through GameManager.sendCommand as "bc",
 * "bf" and "bsa", each guarded by a flag or timer so it is not resent every tick.
 */
package tortatro;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public class ChaseActor extends Actor {

  /**
   * Home anchor written by setTarget; the high word is read as x and the low word as y, and -1
   * means no anchor, so startChase does nothing and updateTowardsTarget skips vertical steps.
   */
  private int packedPos;
  /**
   * Base distance: tryInteract stops at 70% of it and moveTowardTarget lines up within 50% of it.
   */
  public int range;
  /**
   * While true, moveTowardTarget steps away from the target horizontally until the gap is almost
   * half the range.
   */
  public boolean retreating;
  public boolean paused;
  /**
   * True while walking back to the anchor after startChase; it lets canPlaceAt ignore impassable
   * tiles and makes damage, rest and canActivate do nothing.
   */
  public boolean engaged;
  public CooldownTimer menu;
  /**
   * Set once "bc" has been sent, so that command goes out once per activation; tryActivate, abort
   * and reset clear it.
   */
  private boolean hasHit;
  /**
   * Set once "bsa" has been sent for leaving the anchor box; it also stops updateFollow sending
   * "bf", and only abort clears it.
   */
  private boolean alarmSent;
  public boolean pending;
  /**
   * Loaded from data[4]; a locked unit starts with isAttacking false and tryActivate refuses it
   * while pending.
   */
  private boolean locked;
  /**
   * Throttles the "bf" position reports in updateFollow; updateIdle creates it and clearTarget
   * drops it.
   */
  public CooldownTimer idleTimer;
  /**
   * Unit id of the last target from loadState; when non-zero, finish enters state 1 even without a
   * resolved target, and canActivate does not fall back to the player.
   */
  public int lastTarget;
  /**
   * Set by pauseAction when the target is within reach and cleared by resumeFromPause, so the
   * pause runs only once per stop.
   */
  protected boolean stunned;
  public boolean dirty;
  public boolean visible;
  /**
   * Created at death by startAnimation and driven by stepAnimation to blink the unit before reset.
   */
  public CooldownTimer blinkTimer;
  /**
   * Counts blink steps in stepAnimation.
   */
  public byte frame;
  /**
   * Blink period; the first wait after death is four times this, 30 << 2 = 120.
   */
  private short blinkDuration;
  /**
   * Set when updateFacing2 flips the sprite, so updateLinkedPositions moves the attached children
   * only after a flip.
   */
  private boolean needsRefresh;
  /**
   * Speed saved by loadState (equal to defaultSpeed) and put back into moveSpeed by startChase.
   */
  protected byte prevDirection;
  /**
   * Half-size of the box around the anchor in isOutOfRange.
   */
  public short posY2;
  /**
   * Radius passed to GameManager.isInRadius in canActivate.
   */
  protected short posX2;
  public String statusText;
  public boolean waiting;
  public byte type;
  public int[] stepBuffer;
  public byte defaultSpeed;
  public long[] timestamps;
  // Display state sent by the server: 0 when the unit is dropped, -1 when it is hidden ("H").
  public byte displayState;
  // Set once the definition lists skills ("SK"); tryInteract then may pick a slot skill.
  protected boolean skillEnabled;

  /**
   * Sets kind 2 and starts with no timers; loadDefaultSkill runs last, after the fields above are
   * set.
   */
  public ChaseActor() {
    posY2 = 0;
    frame = 0;
    packedPos = 0;
    range = 0;
    retreating = false;
    pending = false;
    stunned = false;
    paused = false;
    engaged = false;
    dirty = false;
    alarmSent = false;
    visible = false;
    locked = false;
    kind = 2;
    waiting = false;
    labelFont = 0xff0000;

    isRendered = true;
    idleTimer = null;
    blinkTimer = null;
    menu = null;
    stepBuffer = null;
    timestamps = null;
    blinkDuration = 30;
    lastTarget = 0;
    loadDefaultSkill();
  }

  /**
   * Builds a new SkillData with id 94, takes its min value, range and cooldown from
   * SpriteTables.defaults entries 2 to 4 and its score from experience, then returns it.
   */
  public final SkillData loadDefaultSkill() {
    if (defaultSpell != null) {
      defaultSpell.data = new SkillData();
      defaultSpell.data.id = 94;
      defaultSpell.data.minValue = SpriteTables.defaults[2];
      defaultSpell.data.range = SpriteTables.defaults[3];
      defaultSpell.data.cooldown = SpriteTables.defaults[4];
      defaultSpell.data.score = experience;
    }
    return defaultSpell.data;
  }

  /**
   * Registers this unit as the sprite's listener with flag 128 and stores it in sprite.cache;
   * updateState calls this again whenever the listener is missing.
   */
  public final void attachToScene() {
    if (sprite != null) {
      sprite.setListener(this, 128);
      sprite.cache = this;
    }
  }

  /**
   * Only for a wall unit that targets the player: the first call creates the timer and starts it
   * at 1000; each later call deactivates it, which lets updateFollow send a fresh "bf".
   */
  protected final void updateIdle() {
    if (isWall() && target != null &&
        target == GameManager.playerSprite) {
      if (idleTimer == null) {
        idleTimer = new CooldownTimer();
        idleTimer.start(1000L);
      } else {
        idleTimer.setActive(false);
      }
    }
  }

  /**
   * The anchor is packed in mode 'i'; getTargetX and getTargetY read the two halves back.
   */
  public final void setTarget(int t1, int t2) {
    packedPos = (int) GameUtil.packBits(packedPos, new int[] { t1, t2 }, 'i');
  }

  public final int getTargetX() {
    return GameUtil.getHighWord(packedPos);
  }

  public final int getTargetY() {
    return GameUtil.getLowWord(packedPos);
  }

  /**
   * The order matters: the action id queued in the previous tick is handled before the state
   * machine can queue a new one, and the sprite advances only after both have run.
   */
  public void update() {
    handleKey();
    updateByState();
    updateState();
    updateEffects();
    updateChildren();
    processQueue();
    tickOverlay();
  }

  /**
   * Parses a numeric server command; a non-number makes Integer.parseInt throw. Negative codes are
   * kept as the action id, to be decoded later by handleKey. Code 11 becomes 91, and handleKey
   * runs at once so the unit is dismissed this call. 12 becomes 94 (plain attack), 21 becomes 89
   * (rest) and 23 becomes 81. Other codes are ignored.
   */
  public final void handleCommand(String command) {
    int code = Integer.parseInt(command);
    updateFacing2();
    if (code < 0) {
      setActionId(code);
      return;
    }
    switch (code) {
      case 11:
        setActionId(91);
        handleKey();
        return;
      case 12:
        setActionId(94);
        break;
      case 21:
        setActionId(89);
        break;
      case 23:
        setActionId(81);
        break;
    }
  }

  public boolean tryMove() {
    // 有移动步子和方向的先移动
    if (moveDirection != -1 && moveDirection != 0) {
      int dX = 0;
      int dY = 0;
      switch (moveDirection) {
        case 1:
          dY = -moveSpeed * moveStep;
          break;
        case 2:
          dX = moveSpeed * moveStep;
          sprite.anchor = 2;
          break;
        case 3:
          dY = moveSpeed * moveStep;
          break;
        case 4:
          sprite.anchor = 0;
          dX = -(moveSpeed * moveStep);
          break;
      }
      // The move needs both canPlaceAt and isWalkable. isDead records whether this attempt was
      // blocked, and a successful move clears waiting.
      if (canPlaceAt(getX() + dX, getY() + dY) && isWalkable) {
        isDead = false;
        setPosition(getX() + dX, getY() + dY);
        waiting = false;
        return true;
      } else {
        isDead = true;
      }
    }
    return false;
  }

  /**
   * Impassable tiles block only while not engaged. When blocked during approach (states 1 or 2),
   * the unit queues action 86 (stand) unless it is already on frame 1, and turns to face its
   * target. checkCollision must also pass.
   */
  public boolean canPlaceAt(int x, int y2) {
    if (!isPassable(x, y2) && !engaged) {
      if (actionState == 1 || actionState == 2) {
        if (getCurrentFrame() != 1) {
          setActionId(86);
          waiting = true;
        }
        if (waiting) {
          updateFacing2();
        }
      }
      return false;
    } else if (!checkCollision(x, y2)) {
      return false;
    }
    return true;
  }

  protected void updateState() {
    if (sprite != null) {
      // 未添加添加
      if (sprite.listener == null) {
        attachToScene();
      }

      // playAnimation sets isHidden when it starts a new sequence, so the sprite skips one update
      // and frame 0 is shown first.
      if (!isHidden) {
        sprite.update();
      } else {
        isHidden = false;
      }
      // When the sprite stops, pauseTicks is used as the next animation id. getFrame sets it to 1,
      // so an attack returns to standing; dismiss sets -1, so after the death animation 80 nothing
      // restarts.
      if (!sprite.playing) {
        onIdle();
        startAnimation();
        playAnimation(pauseTicks, -1);
        pauseTicks = -1;
        childDirty = false;
      }
    }
  }

  /**
   * Does nothing for a missing sprite or GameManager.uiSprite1. Asking again for the current
   * sequence changes nothing. Action -1, or a sequence the sprite lacks, replays the current one
   * with the given repeat count, except that a missing 80 replays it once. A new sequence is
   * refused while 80 plays and visible is true.
   */
  public final void playAnimation(int action, int loops) {
    if ((sprite == null || sprite == GameManager.uiSprite1)) {
      return;
    }

    if (action == getCurrentFrame() ||
        action == -1 ||
        !sprite.containsSequence(action)) {
      if (action == 80 &&
          !sprite.containsSequence(action)) {
        sprite.setFrameIndex(0);
        sprite.setAnimation(getCurrentFrame());
        sprite.reset();
        sprite.repeatCount = 1;
        sprite.play();

      } else if (action != getCurrentFrame() &&
          getCurrentFrame() != 80) {
        sprite.reset();
        sprite.repeatCount = loops;
        sprite.play();
      }
    } else {
      // 换新动画
      if (getCurrentFrame() != 80 || !visible) {
        sprite.setFrameIndex(0);
        sprite.setAnimation(action);
        sprite.reset();
        sprite.repeatCount = loops;
        sprite.play();
        isHidden = true;
        return;
      }
    }
  }

  /**
   * Acts only when isReady is set. At zero HP with visible set: a BattleUnit hero that is not
   * interactive is reset at once; otherwise, the first time through, the blink timer starts, frame
   * is reset if it reached 9, and the unit enters state 5.
   */
  protected final void startAnimation() {
    if (!isReady) {
      return;
    }

    if (currentHp <= 0 && visible) {
      if (isHero()) {
        if (!((BattleUnit) this).interactive) {
          reset();
          return;
        }
      }
      if (blinkTimer == null) {
        blinkTimer = new CooldownTimer((blinkDuration << 2));
        blinkTimer.setActive(true);
        if (frame >= 9) {
          frame = 0;
        }
        if (actionState != 5) {
          actionState = 5;
        }
      }
    }
  }

  /**
   * The timer is created even when there is no spell data. With data, it runs for the skill's cost
   * while the skill's maxValue sequence plays with repeat count -1; handleKey frames 30 to 32
   * watch it.
   */
  public final void showMessage() {
    if (menu == null) {
      menu = new CooldownTimer();
    }
    if (currentSpell == null || currentSpell.data == null) {
      return;
    }
    menu.start((currentSpell.data.cost));
    playAnimation(currentSpell.data.maxValue, -1);
  }

  public void paint(Graphics g) {
    super.paint(g);
  }

  /**
   * Skill attack for any id other than -1. Skill data already present is kept, and getSkillData
   * runs only when it is missing. The sequence falls back from 40 plus a random offset, to 20 plus
   * a random offset, to 20. pauseTicks 1 returns to standing afterwards, and childDirty false lets
   * the attack frames fire the effect once.
   */
  public void getFrame(int id) {
    if (id != -1) {
      if (currentSpell == null) {
        currentSpell = new ObjectLayout(0);
      }
      if (currentSpell.data == null) {
        currentSpell.data = getSkillData(id);
      }
      int attackFrame = 40 + GameUtil.randomBelow(1);
      if (!sprite.containsSequence(attackFrame)) {
        attackFrame = 20 + GameUtil.randomBelow(1);
        if (!sprite.containsSequence(attackFrame)) {
          attackFrame = 20;
        }
      }

      playAnimation(attackFrame, 1);
      pauseTicks = 1;
      childDirty = false;
      setActionId(-1);
      return;
    } else if (currentSpell == null) {
      currentSpell = new ObjectLayout(0);
    }
    // 没拿到技能,普通攻击
    int attackFrame = 20 + GameUtil.randomBelow(1);
    if (!sprite.containsSequence(attackFrame)) {
      attackFrame = 20;
    }
    playAnimation(attackFrame, 1);
    pauseTicks = 1;
  }

  /**
   * Ignored while returning home; plays sequence 50 once, whose handler in handleKey just keeps
   * pauseTicks at 1.
   */
  public void rest() {
    if (engaged) {
      return;
    }
    playAnimation(50, 1);
    isAttacking = false;
    pauseTicks = 1;
    isAlive = true;
  }

  /**
   * Starts the walk home: needs an anchor and not already engaged. Type 62 calls abort and is
   * placed on the anchor at once. Other types enter state 3 and walk, restoring the saved speed
   * first.
   */
  public void startChase() {
    if (engaged || packedPos == -1) {
      return;
    }
    moveSpeed = prevDirection;
    engaged = true;
    pending = false;
    retreating = false;
    stunned = false;
    if (type == 62) {
      abort();
    } else {
      setAction(3);
      if (getCurrentFrame() != 10) {
        playAnimation(10, -1);
      }
    }
    // 移除气泡
    removeChildById(1);
    removeChildById(2);
  }

  /**
   * Only a visible unit plays 80 once, enters state 5 and drops to zero HP. pauseTicks -1 keeps
   * any sequence from following, and the player drops this unit as its target.
   */
  public void dismiss() {
    if (!visible) {
      return;
    }
    playAnimation(80, 1);
    setAction(5);
    currentHp = 0;
    pauseTicks = -1;
    if (this == GameManager.playerSprite.target) {
      GameManager.playerSprite.clearTarget();
    }
    if (GameManager.playerSprite.target == this) {
      GameManager.playerSprite.clearTarget();
    }
  }

  // 处理按键
  public void handleKey() {
    // The action id is read once; each case decides whether to clear it with setActionId(-1) or
    // leave it for the next tick.
    int key = getActionId();

    if (key == 91) {
      dismiss();
      setActionId(-1);
      return;
    }

    // Dispatches on the current animation: 1 and 10 stand or walk, 20 to 22 and 40 to 43 attack,
    // 30 to 32 cast, 50 and 60 rest, 73 pause, 80 death.
    switch (getCurrentFrame()) {
      case 1:
      case 10:
        if (isDisabled()) {
          setActionId(-1);
          break;
        }
        // Any negative key except -1 is a skill attack with id |key| - 99, so -105 calls
        // getFrame(6) and -100 calls getFrame(1).
        if (key < 0 && key != -1) {
          getFrame(Math.abs(key) - 99);
          setActionId(-1);
          break;
        }
        switch (key) {
          case -99:
            getFrame(1);
            setActionId(-1);
            break;
          case 81:
            playAnimation(80, 1);
            break;
          case 89:
            rest();
            break;
          case 94:
            getFrame(-1);
            setActionId(-1);
            break;
          case 100:
            startChase();
            setActionId(-1);
            break;
          case 300:
            onSpawn();
            setActionId(-1);
            break;
          default:
            break;
        }
        if (key == 1 ||
            key == 2 ||
            key == 3 ||
            key == 4 ||
            key == 86) {
          if (key != 86) {
            moveDirection = key;
          }
          if (key == 86 &&
              getCurrentFrame() != 1) {
            playAnimation(1, -1);
            setActionId(-1);
          }
          if (key != 86 &&
              getCurrentFrame() != 10 &&
              !waiting) {
            playAnimation(10, -1);
          }
          // While actionState is 0, a movement key stays queued; in any other state it is cleared
          // after one use.
          if (actionState != 0) {
            setActionId(-1);
            break;
          }
        }
        break;
      case 20:
      case 21:
      case 22:
        switch (key) {
          case 81:
            setActionId(-1);
            removeChildById(20);
            removeChildById(21);
            break;
          case 85:
            removeChildById(20);
            removeChildById(21);
            setActionId(-1);
            break;
          case 100:
            startChase();
            setActionId(-1);
            removeChildById(20);
            removeChildById(21);
            break;
          // Fires the skill effect at most once per attack: childDirty blocks repeats until
          // getFrame or frame 41 clears it, and a skill with range 0 only sets the flag.
          default:
            // 释放中的技能
            if (isAlerted &&
                target != null &&
                !childDirty &&
                currentSpell != null &&
                currentSpell.data != null) {
              if (currentSpell.data.range > 0) {
                beginEffect(currentSpell.data, target);
              }
              childDirty = true;
            }
            setActionId(-1);
            break;
        }
        break;
      case 30:
      case 31:
      case 32:
        switch (key) {
          case 81:
            removeChildById(1);
            setActionId(-1);
            break;
          case 85:
            removeChildById(1);
            setActionId(-1);
            break;
        }
        updateFacing2();
        // When the cast timer ends, sequence 41 plays once and the unit returns to standing;
        // bubble child 1 is removed.
        if (menu.checkExpired()) {
          playAnimation(41, 1);
          pauseTicks = 1;
          childDirty = false;
          removeChildById(1);
          setActionId(-1);
          break;
        }
        if (isAlerted && !childDirty) {
          childIndex = 1;
          childDirty = true;
          if (isAlerted && childIndex != -1) {
            // The path points are set first, so pathPoints[0] is 121 when its skill data is looked
            // up for effect slot 1.
            setPathPoints(new int[] { 121, 122 });
            spawnEffect(1, getSkillData(pathPoints[0]), null);
            isAlerted = false;
            childIndex = -1;
          }
          break;
        }
        break;
      case 40:
      case 41:
      case 42:
      case 43:
        if (key == 85) {
          playAnimation(60, 1);
          setActionId(-1);
          pauseTicks = 1;
          removeChildById(20);
          removeChildById(21);
          break;
        }
        if (key == 81) {
          setActionId(-1);
          removeChildById(20);
          removeChildById(21);
          return;
        }
        if (key == 100) {
          startChase();
          removeChildById(20);
          removeChildById(21);
          setActionId(-1);
          break;
        }
        // The same once-per-attack guard as above, but with childIndex 10; it returns without
        // clearing the action id.
        if (isAlerted && !childDirty) {
          childIndex = 10;
          childDirty = true;
          beginEffect(currentSpell.data, target);
          return;
        }
        break;
      case 50:
        pauseTicks = 1;
        return;
      case 60:
        pauseTicks = 1;
        return;
      case 73:
        pauseTicks = 1;
        break;
      // During the death animation, key 84 triggers onDie; any other key is just dropped.
      case 80:
        if (key == 84) {
          onDie();
        }
        setActionId(-1);
        break;
    }
  }

  /**
   * Returns early when isAttacking, isReady and isOnScreen are all set already. Otherwise it sets
   * them, enters state 1 if a target or lastTarget exists and state 0 if not, stands, and attaches
   * to the scene.
   */
  public final void finish() {
    if (isAttacking && isReady && isOnScreen) {
      return;
    }
    isOnScreen = true;
    isReady = true;
    isAttacking = true;
    if (target != null || lastTarget != 0) {
      setAction(1);
    } else {
      actionState = 0;
    }
    playAnimation(1, -1);
    attachToScene();
    if (visible) {
      visible = false;
    }
  }

  /**
   * The radius check uses the target; without one, it uses the player only when lastTarget is 0
   * and null otherwise. The unit must also be inside its anchor box and not returning.
   */
  public boolean canActivate() {
    if (!GameManager.isInRadius(this,
        target == null ? (lastTarget == 0 ? GameManager.playerSprite : null) : target,
        posX2)) {
      return false;
    }
    if (isOutOfRange()) {
      return false;
    }
    if (engaged) {
      return false;
    }
    return true;
  }

  /**
   * A pending unit is refused unless it has already sent "bc" and is not locked. Non-62 units
   * queue walk (10) as the next animation, reset speed and restart the follow timer.
   */
  public boolean tryActivate() {
    if (pending && (!hasHit || locked)) {
      return false;
    }
    pending = true;
    actionState = 1;
    hasHit = false;
    if (type != 62) {
      pauseTicks = 10;
      moveSpeed = defaultSpeed;
      updateIdle();
    }
    return true;
  }

  /**
   * The box spans posY2 on each side of the anchor: for anchor (100, 50) and posY2 20, x 80 to 120
   * and y 30 to 70 are inside, so x 121 is out. "bsa" is sent once, only while the player is the
   * target.
   */
  protected boolean isOutOfRange() {
    if (getX() > GameUtil.getHighWord(packedPos) + posY2 ||
        getX() < GameUtil.getHighWord(packedPos) - posY2 ||
        getY() > GameUtil.getLowWord(packedPos) + posY2 ||
        getY() < GameUtil.getLowWord(packedPos) - posY2) {
      if (target == GameManager.playerSprite && !alarmSent) {
        GameManager.sendCommand("bsa", String.valueOf(unitId),
            null, null, null);
        alarmSent = true;
      }
      return true;
    }
    return false;
  }

  public void updateByState() {
    switch (actionState) {
      case 0:
        // In state 0, "bc" goes out once when the unit can activate, or when its target is the
        // player and the player is not busy.
        if (!stunned && isAttacking) {
          if ((canActivate() && actionState != 1 && !hasHit) ||
              (target != null &&
                  target == GameManager.playerSprite &&
                  !hasHit &&
                  !((Player) target).isBusy())) {

            GameManager.sendCommand("bc", String.valueOf(unitId),
                null, null, null);
            hasHit = true;
          }
        }
        break;
      case 1:
      case 2:
        // While the target is in reach the unit holds still; a unit that is not attacking neither
        // steers nor reports.
        if (tryInteract() || !isAttacking) {
          break;
        }
        moveTowardTarget();
        updateFollow();
        break;
      case 3:
        updateTowardsTarget();
        return;
      case 5:
        stepAnimation();
        break;
    }

  }

  /**
   * Until frame reaches 7: whenever the timer is inactive, visibility toggles and the timer
   * restarts for blinkDuration, and a toggle at frame 6 or more ends with reset. While the timer
   * is active, frame advances each time checkExpired reports true.
   */
  public final void stepAnimation() {
    if (frame >= 7 ||
        blinkTimer == null || blinkTimer.isActive()) {
      if (blinkTimer != null && blinkTimer.checkExpired()) {
        frame++;
      }
    } else {
      // 切换闪动和不闪动状态
      isOnScreen = !isOnScreen;
      blinkTimer.start(blinkDuration);

      if (frame >= 6) {
        reset();
      }
    }
  }

  /**
   * Clears combat, death and timer state and removes every effect through id -1; the anchor and
   * loaded settings are kept.
   */
  public void reset() {
    stunned = false;
    retreating = false;
    menu = null;
    isReady = false;
    isOnScreen = false;
    blinkTimer = null;
    frame = 0;
    currentHp = 0;
    target = null;
    engaged = false;
    visible = false;
    isLocked = false;
    dirty = false;
    hasHit = false;
    removeEffectById(-1);
  }

  /**
   * "bf" carries the current x and y and is sent only when the unit is not waiting, the timer is
   * inactive, the target is the player and no alarm was sent. Marking the timer active holds back
   * the next report.
   */
  protected void updateFollow() {
    if (type == 62) {
      return;
    }
    if (!waiting &&
        idleTimer != null &&
        !idleTimer.isActive() &&
        target == GameManager.playerSprite &&
        !alarmSent) {
      GameManager.sendCommand("bf", String.valueOf(unitId),
          String.valueOf(getX()),
          String.valueOf(getY()), null);
      idleTimer.setActive(true);
      return;
    }
    if (!waiting && idleTimer != null) {
      idleTimer.checkExpired();
    }
  }

  /**
   * Moves along the axis with the larger gap to the anchor. From (130, 60) to anchor (100, 50), dx
   * 30 beats dy 10, so action 4 steps left. Vertical steps need an anchor and a non-zero state.
   * Arriving is detected inside isCloser.
   */
  public void updateTowardsTarget() {
    if (engaged) {
      if (isCloser(GameUtil.getHighWord(packedPos),
          GameUtil.getLowWord(packedPos), false)) {
        if (GameUtil.getHighWord(packedPos) > getX()) {
          setActionId(2);
          moveDirection = 2;
        } else {
          setActionId(4);
          moveDirection = 4;
        }
      } else if (packedPos != -1 &&
          !isCloser(GameUtil.getHighWord(packedPos),
              GameUtil.getLowWord(packedPos), false) &&
          actionState != 0) {
        if (GameUtil.getLowWord(packedPos) > getY()) {
          setActionId(3);
          moveDirection = 3;
        } else {
          setActionId(1);
          moveDirection = 1;
        }
      }
    }
  }

  // 目标进入范围则停下
  protected boolean tryInteract() {
    // With range 100, the reach is 70 and the sight value passed is 100 >> 2 = 25. Both paths
    // after the reach check return false, so only reach stops the approach.
    int weaponRange = GameUtil.calcPercentValue(getRange(), 70);
    if (GameManager.canReach(this, target, weaponRange,
        getSightRange() >> 2)) {
      pauseAction();
      return true;
    }

    if (resumeFromPause()) {
      return false;
    }
    return false;
  }

  /**
   * Faces right (anchor 2) when the target is strictly to the right and left (anchor 0) otherwise;
   * a flip marks the children for repositioning.
   */
  public final void updateFacing2() {
    if (target != null && sprite != null) {
      if (target.getX() > getX()) {
        if (sprite.anchor != 2) {
          sprite.anchor = 2;
          needsRefresh = true;
        }
        updateLinkedPositions();
      } else {
        if (sprite.anchor != 0) {
          sprite.anchor = 0;
          needsRefresh = true;
        }
        updateLinkedPositions();
      }
    }
  }

  /**
   * Children on frame 1 or 2 move to the center of the hit frame; the flag is cleared only once a
   * hit frame exists.
   */
  private void updateLinkedPositions() {
    if (children == null || !needsRefresh) {
      return;
    }
    int size = children.size();
    for (int i = 0; i < size; i++) {
      if ((getChild(i).getFrame() == 1 ||
          getChild(i).getFrame() == 2)) {
        Rect frameRect = getHitFrame();
        if (frameRect != null) {
          int[] center = frameRect.center();
          getChild(i).setPosition(center[0], center[1]);
          needsRefresh = false;
        }
      }
    }
  }

  /**
   * Runs once per stop: the stunned flag guards repeats. It stands, clears the direction, enters
   * state 2, faces the target and deactivates the follow timer.
   */
  public void pauseAction() {
    if (stunned) {
      return;
    }
    setActionId(86);
    moveDirection = -1;
    actionState = 2;
    updateFacing2();
    stunned = true;
    if (idleTimer != null) {
      idleTimer.setActive(false);
    }
  }

  /**
   * Resumes only after the stand or walk animation is showing: back to state 1 with pending set
   * and temporary children removed; non-62 units walk and restart the follow timer.
   */
  protected boolean resumeFromPause() {
    if (stunned &&
        (getCurrentFrame() == 1 ||
            getCurrentFrame() == 10)) {
      stunned = false;
      pending = true;
      removeTempChildren();
      setAction(1);
      if (type != 62) {
        playAnimation(10, -1);
        updateIdle();
      }
      return true;
    }
    return false;
  }

  /**
   * Returns whether the x gap is larger (isW false) or the y gap is larger (isW true); a tie
   * returns false in both modes. While returning home, both gaps being under moveSpeed counts as
   * arrival: abort runs and false is returned, so speed 4 at gaps of 3 and 3 ends the trip.
   */
  protected boolean isCloser(int x, int y, boolean isW) {
    int dx = Math.abs(getX() - x);
    int dy = Math.abs(getY() - y);
    if (engaged && dx < moveSpeed && dy < moveSpeed) {
      abort();
      return false;
    }
    if (!isW) {
      return dx > dy;
    } else {
      return dx < dy;
    }
  }

  /**
   * Ends the trip home in idle state 0: speed and target are dropped, the unit stands still, and
   * the alarm and "bc" flags are cleared so both commands can be sent again.
   */
  private void abort() {
    moveSpeed = defaultSpeed;
    engaged = false;
    actionState = 0;
    clearTarget();
    setActionId(86);
    moveDirection = -1;
    // abort() snaps the unit exactly onto its anchor, packed as x in the high word and y in the
    // low word, and restores HP to maxHp.
    setPosition(GameUtil.getHighWord(packedPos),
        GameUtil.getLowWord(packedPos));
    alarmSent = false;
    hasHit = false;
    clearMoved();
    lastTarget = 0;
    currentHp = maxHp;
  }

  // Ends an attack: its effects 20 and 21 are removed, as in handleKey's attack frames.
  protected final void endAttack() {
    removeChildById(20);
    removeChildById(21);
  }

  public final void clearMoved() {
    if (dirty) {
      dirty = false;
    }
  }

  /**
   * Dropping the target also drops the follow timer, so no "bf" is sent until updateIdle makes a
   * new one.
   */
  public final void clearTarget() {
    if (target != null) {
      target = null;
      if (idleTimer != null) {
        idleTimer = null;
      }
    }
  }

  /**
   * Overridable; tryInteract and moveTowardTarget scale this value.
   */
  protected int getRange() {
    return range;
  }

  /**
   * Overridable; tryInteract passes a quarter of it to GameManager.canReach.
   */
  protected int getSightRange() {
    return range;
  }

  protected void moveTowardTarget() {
    if (target == null) {
      return;
    } else if (type == 62) {
      return;
    }

    // dx and dy hold the target's position, not gaps; dX and dY are the gaps.
    int dx = target.getX();
    int dy = target.getY();

    int dX = Math.abs(dx - getX());
    int dY = Math.abs(dy - getY());

    int weaponRange = GameUtil.calcPercentValue(getRange(), 50);
    int heroRange = GameUtil.calcPercentValue(getRange(), 50);

    // 只走水平方向
    if (retreating || dX > weaponRange - (retreating ? (moveSpeed << 1) : 0) && isCloser(dx, dy, false)) {
      if (retreating && dX >= weaponRange - (moveSpeed << 1)) {
        retreating = false;
        return;
      }

      if (dx > getX()) {
        setActionId(retreating ? 4 : 2);
      } else {
        setActionId(retreating ? 2 : 4);
      }
      return;
    } else if (!(dY >= heroRange || isCloser(dx, dy, true))) {
      return;
    } else {
      if (dy > getY()) {
        setActionId(3);
        return;
      }
      setActionId(1);
      return;
    }
  }

  /**
   * Layout: [0] radius, [1] box half-size, [2] speed, [3] range, [4] locked flag (1), [5] target
   * unit id. The player's id resolves to the player sprite and other ids through
   * ScriptParser.findAltById. A 0 id leaves lastTarget unchanged, and null data changes nothing.
   */
  public final void loadState(int[] data) {
    if (data != null) {
      posX2 = (short) data[0];
      posY2 = (short) data[1];
      defaultSpeed = (byte) data[2];
      prevDirection = defaultSpeed;
      range = data[3];
      locked = data[4] == 1 ? true : false;
      isAttacking = !locked;
      target = data[5] == GameManager.playerSprite.unitId ? GameManager.playerSprite
          : ScriptParser.findAltById(data[5]);
      if (data[5] != 0) {
        lastTarget = data[5];
      }
    }
  }

  protected void applyDamage(Actor sp, int[] spInfo, int weapon) {
    if (spInfo == null) {
      return;
    }
    int hpBefore = currentHp;
    // Type 13 negates the amount in the caller's array, so the subtraction heals; HP is floored at
    // 0 but not capped at maxHp.
    if (spInfo[1] == 13) {
      spInfo[0] = -spInfo[0];
    }
    currentHp = hpBefore - spInfo[0];
    if (currentHp <= 0) {
      currentHp = 0;
    }

    // A hit of any type but 1 with weapon 1 queues action 81, which handleKey handles according to
    // the current animation.
    if (spInfo[1] != 1) {
      if (weapon == 1) {
        setActionId(81);
      }
    }
  }

  /**
   * Ignored while returning home. Only player attacks show a bubble. Types 10 and 13 stop after
   * the HP change; other hits from a player or tower attacker spawn effect 3 on this unit.
   */
  public void applyDamage(Actor attacker, int spType, int[] info) {
    if (engaged || attacker == null || info == null) {
      return;
    }

    if (attacker.isPlayer()) {
      int hp = info[0];
      int type = info[1];
      addEffectBubble(type, hp);
    }

    updateFacingTo(attacker);
    applyDamage(attacker, info, spType);
    if (info[1] == 10 || info[1] == 13) {
      return;
    }

    if (attacker.isPlayer() || attacker.isTower()) {
      attacker.spawnEffect(3, attacker.getSkillData(spType), this);
    }
  }

  /**
   * Hook that updateState calls when the sprite stops, before the death check.
   */
  public void onIdle() {}

  /**
   * Only type 1104 is queued: an entry of {1104, direction away from the attacker, 50, start x};
   * an attacker to the right gives 4, so the unit is pushed left.
   */
  public final void queueAction(Actor attacker, int spType) {
    if (waypoints == null) {
      waypoints = new Vector<int[]>();
    }
    switch (spType) {
      case 1104:
        // 停止内部逻辑,直接移动
        isAttacking = false;
        moveDirection = -1;
        int dir = attacker.getX() > getX() ? 4 : 2;
        int it4[] = { spType, dir, 50, getX() };
        waypoints.addElement(it4);
        removeTempChildren();
        break;
      default:
        break;
    }
  }

  /**
   * For each 1104 entry, the unit slides ObjectLayout.type pixels per tick until it has moved 50
   * from its start x; from x 200 going left, it stops once x is 150 or less. A wall ends the slide
   * early.
   */
  public final void processQueue() {
    if (waypoints == null || waypoints.size() <= 0) {
      return;
    }
    for (int i = 0; i < waypoints.size(); i++) {
      switch (((int[]) waypoints.elementAt(i))[0]) {
        case 1104:
          int x = ((int[]) waypoints.elementAt(i))[((int[]) waypoints.elementAt(i)).length - 1];
          int d = ((int[]) waypoints.elementAt(i))[1];
          int w = ((int[]) waypoints.elementAt(i))[2];
          if ((d == 4 && x - w >= getX()) ||
              (d == 2 && x + w <= getX())) {
            // At the end of a slide, attacking resumes in state 1; an uncontrolled Creature that
            // is now outside its box and not already returning heads home.
            actionState = 1;
            isAttacking = true;
            if (isCreature() && !((Creature) (this)).controlled &&
                isOutOfRange() &&
                !engaged) {
              setActionId(100);
              startChase();
            }
            waypoints.removeElementAt(i);
            waypoints.trimToSize();
          } else {
            // 撞墙,不再移动
            if (!isPassable(d == 4 ? getX() -
                ObjectLayout.type : getX() + ObjectLayout.type, getY())) {
              actionState = 1;
              isAttacking = true;
              if (isCreature() && !((Creature) (this)).controlled &&
                  isOutOfRange() && !engaged) {
                setActionId(100);
                startChase();
              }
              waypoints.removeElementAt(i);
              waypoints.trimToSize();
              if (waypoints.size() == 0) {
                waypoints = null;
                return;
              }
              continue;
            } else {
              setX(d == 4 ? getX() - ObjectLayout.type : getX()
                  + ObjectLayout.type);
            }
          }
          break;
      }
    }
  }
}
