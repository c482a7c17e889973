/*
 * Drives a map creature that wanders in a small box around its home point, notices a target,
 * chases and attacks it, then walks back when it strays too far. Each tick update() first lets
 * handleKey() run the queued actionId according to the current animation, then runs the behaviour
 * for actionState (0 wandering, 1 and 2 chasing, 3 heading back to savedPos, 5 only stepping the
 * animation), moves one step with tryMove(), and advances the animation. When an animation ends,
 * queued combo hits fire and the animation held in pauseTicks plays. loadDefinition() fills stats
 * from ScriptParser entries, setHome() fixes the wander box and owner, and respawn() creates the
 * timestamps and timers the wander and chase code rely on. Hits flow through computeAttackRoll()
 * on the attacker and applyDamage() on the defender, and several events are reported through
 * GameManager.sendCommand.
 */
package tortatro;

import javax.microedition.lcdui.Graphics;

public final class Creature extends ChaseActor {
	/**
	 * Gap between approach attempts: tryInteract() starts it, and moveTowardTarget() and
	 * canActivate() do nothing while it runs; respawn() creates it with cooldownTime.
	 */
	private CooldownTimer cooldown;
	/**
	 * Zero makes tryInteract() use the packed range box directly; nonzero waits until
	 * moveTowardTarget() has rolled both xThreshold and yThreshold. Loaded from the AM key.
	 */
	private byte aggression;

	/**
	 * Per-roll percent chance of queueing an extra hit in performAttack(); loaded from LI and -1
	 * until then.
	 */
	private byte ambushChance;
	/**
	 * Extra default attacks still queued; updateAnimation() fires one each time an animation ends,
	 * and performAttack() stops rolling at 3.
	 */
	private byte ambushCount;
	/**
	 * Marks a running chain of queued hits; computeAttackRoll() tags hits made during it as kind
	 * 3.
	 */
	private boolean comboActive;
	/**
	 * A rolled critical; the next computeAttackRoll() doubles its damage and clears this flag.
	 */
	private boolean boosted;
	public boolean targetSet;
	/**
	 * Set by setHome() when the spawn or home id differs from the player's parsed label2; such
	 * creatures skip local damage, combo rolls and chase reports, and take damage from
	 * applyReward() instead.
	 */
	public boolean controlled;
	private boolean recovering;

	public String typeName;

	// home x, home y, last turn x, last turn y, wander area size, base step, current step limit
	public int[] home;
	/**
	 * Owner ids from setHome(); isCloser() sets both to 0 when the creature gets home.
	 */
	public int homeMap;
	public int spawnMap;

	/**
	 * Rolled horizontal and vertical stand-off distances for the current approach; 0 means not
	 * rolled yet, and resumeFromPause() zeroes both.
	 */
	private int xThreshold;
	private int yThreshold;

	/**
	 * Percent threshold (from US) for tryInteract() to choose the skill attack (-99) over the
	 * default attack (94) when skills are enabled.
	 */
	private byte rareness;

	/**
	 * Return point copied from home[0..1] by tryActivate(); while set, a second tryActivate() is
	 * refused. isCloser() clears it on arrival and resetState() on reset.
	 */
	public short[] savedPos;
	/**
	 * Copy written back into home by resetState().
	 */
	public int[] savedHome;

	public boolean flagged;
	public boolean marked;

	/**
	 * Picks the percent band for rolling yThreshold in moveTowardTarget(); respawn() sets it to 1.
	 */
	private byte sideMode;
	/**
	 * Set when AC is 0; resetState() and isCloser() copy it into isAttacking, applyReward() sets
	 * isAttacking only when it is false, and setControlled() uses it to pick labelFont.
	 */
	public boolean locked2;

	/**
	 * Length given to the inventory CooldownTimer that spaces attacks; loaded from HB.
	 */
	private short idleDelay;
	/**
	 * -1 until the first close overlap in checkCollision() computes it; moveTowardTarget() will
	 * not end a retreat until the horizontal gap exceeds it.
	 */
	private int chaseRange;
	/**
	 * Wander speed: half of defaultSpeed, at least 1 when defaultSpeed is positive.
	 */
	private byte halfSpeed;
	private short cooldownTime;
	public boolean logEnabled;
	/**
	 * Limits hitsTarget() to one hit per animation; updateAnimation() clears it.
	 */
	private boolean touched;
	public byte level2;
	/**
	 * Keeps notifyChase() to one MC command per chase; isCloser() clears it when the creature gets
	 * home.
	 */
	private boolean missLogged;

	/**
	 * Fields holding -1 (sideMode, chaseRange, ambushChance) are filled later by respawn(),
	 * checkCollision() or loadDefinition().
	 */
	public Creature() {
		this.savedPos = null;
		this.ambushChance = -1;
		this.ambushCount = 0;
		this.flagged = false;
		this.home = null;
		this.savedHome = null;
		this.xThreshold = 0;
		this.yThreshold = 0;
		this.sideMode = -1;
		this.cooldownTime = 1500;
		this.chaseRange = -1;
		this.logEnabled = true;
		this.kind = 1;
		super.isRendered = true;
	}

	public final void setActionId(final int actionId) {
		this.actionId = actionId;
	}

	/**
	 * Behaviour runs only while the creature is ready or visible and not silenced, but children,
	 * effects and overlay advance every tick. handleKey() runs first so it uses the command chosen
	 * last tick before the state code picks the next one; tryMove() then applies whichever
	 * moveDirection is set.
	 */
	public final void update() {
		if ((super.isReady || super.visible) && !super.isSilenced) {
			handleKey();
			// A hidden, attacking creature checks each tick whether its target has entered the
			// activation box.
			if (super.isAttacking && !super.stunned && !super.visible) {
				canActivate();
			}
			switch (super.actionState) {
			case 0: {
				// Wandering needs the timer array, home and wander box; until setHome() and
				// respawn() have run, the creature just stands still.
				if (!super.pending && !super.stunned && this.timestamps != null
						&& this.home != null && this.stepBuffer != null
						&& super.sprite != null) {
					// actionId 1 to 4 are the walk directions tryMove() uses (1 up, 2 right, 3
					// down, 4 left) and 86 is a timed pause. Each walk case clamps to the box edge
					// and keeps going while it has walked less than home[6] from the last turn
					// point and is still a quarter box width inside the edge. After that it picks
					// a new action at random and leaves out the direction that points at the near
					// edge.
					switch (this.actionId) {
					case 1: {
						if (super.lastDirection == super.lastAnimation
								&& super.sprite.y < this.stepBuffer[2]) {
							super.sprite.setPosition(super.sprite.x, this.stepBuffer[2]);
						}
						if (this.home[3] - super.sprite.y < this.home[6]
								&& super.sprite.y - (this.home[4] >> 2) >= this.stepBuffer[2]) {
							break;
						}
						byte[] arrayOfByte;
						// Example with home y 100: the box top is 92, so at y 95 the creature is
						// within 4 of the edge and up (1) is dropped from the choices.
						if (super.sprite.y - (this.home[4] >> 2) < this.stepBuffer[2]) {
							final byte[] actions = { 86, 3, 4, 2 };
							arrayOfByte = actions;
						} else {
							final byte[] actions = { 86, 3, 4, 2, 1 };
							arrayOfByte = actions;
						}
						this.actionId = arrayOfByte[GameUtil
						                            .randomIndex(arrayOfByte.length)];
						super.moveDirection = (byte) this.actionId;
						if (super.moveDirection == 2) {
							super.sprite.anchor = 2;
						} else if (super.moveDirection == 4) {
							super.sprite.anchor = 0;
						}
						// Each turn rerolls the walk length as home[5] plus a random part and
						// records the turn point for the distance test above.
						if (this.actionId != 0) {
							this.home[6] = this.home[5]
							                         + GameUtil.nextRandom(this.home[5] + 1);
							if (super.sprite.animIndex == 0) {
								super.playAnimation(10, -1);
							}
						} else if (super.sprite.animIndex != 0) {
							super.playAnimation(1, -1);
						}
						this.home[2] = super.sprite.x;
						this.home[3] = super.sprite.y;
						break;
					}
					// Same steps as moving up, mirrored against the right edge stepBuffer[1].
					case 2: {
						if (super.lastDirection == super.lastAnimation
								&& super.sprite.x > this.stepBuffer[1]) {
							super.sprite.setPosition(this.stepBuffer[1], super.sprite.y);
						}
						if (super.sprite.x - this.home[2] < this.home[6]
								&& super.sprite.x + (this.home[4] >> 2) <= this.stepBuffer[1]) {
							break;
						}
						byte[] arrayOfByte;
						if (super.sprite.x + (this.home[4] >> 2) > this.stepBuffer[1]) {
							final byte[] actions4 = { 86, 3, 4, 1 };
							arrayOfByte = actions4;
						} else {
							final byte[] actions4 = { 86, 3, 4, 2, 1 };
							arrayOfByte = actions4;
						}
						this.actionId = arrayOfByte[GameUtil
						                            .randomIndex(arrayOfByte.length)];
						super.moveDirection = (byte) this.actionId;
						if (super.moveDirection == 2) {
							super.sprite.anchor = 2;
						} else if (super.moveDirection == 4) {
							super.sprite.anchor = 0;
						}
						if (this.actionId != 0) {
							this.home[6] = this.home[5]
							                         + GameUtil.nextRandom(this.home[5] + 1);
							if (super.sprite.animIndex == 0) {
								super.playAnimation(10, -1);
							}
						} else if (super.sprite.animIndex != 0) {
							super.playAnimation(1, -1);
						}
						this.home[2] = super.sprite.x;
						this.home[3] = super.sprite.y;
						break;
					}
					// Same steps, against the bottom edge stepBuffer[3].
					case 3: {
						if (super.lastDirection == super.lastAnimation
								&& super.sprite.y > this.stepBuffer[3]) {
							super.sprite.setPosition(super.sprite.x, this.stepBuffer[3]);
						}
						if (super.sprite.y - this.home[3] < this.home[6]
								&& super.sprite.y + (this.home[4] >> 2) <= this.stepBuffer[3]) {
							break;
						}
						byte[] arrayOfByte;
						if (super.sprite.y + (this.home[4] >> 2) > this.stepBuffer[3]) {
							final byte[] actions7 = { 86, 1, 4, 2 };
							arrayOfByte = actions7;
						} else {
							final byte[] actions7 = { 86, 3, 4, 2, 1 };
							arrayOfByte = actions7;
						}
						this.actionId = arrayOfByte[GameUtil
						                            .randomIndex(arrayOfByte.length)];
						super.moveDirection = (byte) this.actionId;
						if (super.moveDirection == 2) {
							super.sprite.anchor = 2;
						} else if (super.moveDirection == 4) {
							super.sprite.anchor = 0;
						}
						if (this.actionId != 0) {
							this.home[6] = this.home[5]
							                         + GameUtil.nextRandom(this.home[5] + 1);
							if (super.sprite.animIndex == 0) {
								super.playAnimation(10, -1);
							}
						} else if (super.sprite.animIndex != 0) {
							super.playAnimation(1, -1);
						}
						this.home[2] = super.sprite.x;
						this.home[3] = super.sprite.y;
						break;
					}
					// Same steps, against the left edge stepBuffer[0].
					case 4: {
						if (super.lastDirection == super.lastAnimation
								&& super.sprite.x < this.stepBuffer[0]) {
							super.sprite.setPosition(this.stepBuffer[0], super.sprite.y);
						}
						if (this.home[2] - super.sprite.x < this.home[6]
								&& super.sprite.x - (this.home[4] >> 2) >= this.stepBuffer[0]) {
							break;
						}
						byte[] arrayOfByte;
						if (super.sprite.x - (this.home[4] >> 2) < this.stepBuffer[0]) {
							final byte[] actions10 = { 86, 3, 1, 2 };
							arrayOfByte = actions10;
						} else {
							final byte[] actions10 = { 86, 3, 4, 2, 1 };
							arrayOfByte = actions10;
						}
						this.actionId = arrayOfByte[GameUtil
						                            .randomIndex(arrayOfByte.length)];
						super.moveDirection = (byte) this.actionId;
						if (super.moveDirection == 2) {
							super.sprite.anchor = 2;
						} else if (super.moveDirection == 4) {
							super.sprite.anchor = 0;
						}
						if (this.actionId != 0) {
							this.home[6] = this.home[5]
							                         + GameUtil.nextRandom(this.home[5] + 1);
							if (super.sprite.animIndex == 0) {
								super.playAnimation(10, -1);
							}
						} else if (super.sprite.animIndex != 0) {
							super.playAnimation(1, -1);
						}
						this.home[2] = super.sprite.x;
						this.home[3] = super.sprite.y;
						break;
					}
					// timestamps[0] equal to timestamps[1] means no pause is running, and the else
					// branch starts one by storing the start time in [0] and the length in [3].
					// While a pause runs, the check waits until more than timestamps[3] ms have
					// passed, then picks the next action while avoiding a near edge in the current
					// direction, and sets [0] back to [1] to end the pause.
					case 86: {
						if (this.timestamps[0] != this.timestamps[1]) {
							if (System.currentTimeMillis() - this.timestamps[3] <= this.timestamps[0]) {
								break;
							}
							byte[] arrayOfByte;
							if (super.moveDirection == 1
									&& super.sprite.y - (this.home[4] >> 2) < this.stepBuffer[2]) {
								final byte[] actions13 = { 86, 3, 4, 2 };
								arrayOfByte = actions13;
							} else if (super.moveDirection == 3
									&& super.sprite.y + (this.home[4] >> 2) > this.stepBuffer[3]) {
								final byte[] actions13 = { 86, 1, 4, 2 };
								arrayOfByte = actions13;
							} else if (super.moveDirection == 4
									&& super.sprite.x - (this.home[4] >> 2) < this.stepBuffer[0]) {
								final byte[] actions13 = { 86, 3, 1, 2 };
								arrayOfByte = actions13;
							} else if (super.moveDirection == 2
									&& super.sprite.x + (this.home[4] >> 2) > this.stepBuffer[1]) {
								final byte[] actions13 = { 86, 3, 4, 1 };
								arrayOfByte = actions13;
							} else {
								final byte[] actions13 = { 86, 3, 4, 2, 1 };
								arrayOfByte = actions13;
							}
							this.actionId = arrayOfByte[GameUtil
							                            .randomIndex(arrayOfByte.length)];
							super.moveDirection = (byte) this.actionId;
							if (super.moveDirection == 2) {
								super.sprite.anchor = 2;
							} else if (super.moveDirection == 4) {
								super.sprite.anchor = 0;
							}
							this.timestamps[0] = this.timestamps[1];
							if (this.actionId != 0) {
								this.home[6] = this.home[5]
								                         + GameUtil.nextRandom(this.home[5] + 1);
								if (super.sprite.animIndex == 0) {
									super.playAnimation(10, -1);
								}
								break;
							}
							if (super.sprite.animIndex != 0) {
								super.playAnimation(1, -1);
							}
						} else {
							this.timestamps[0] = System.currentTimeMillis();
							// The length is the base in timestamps[2] (200 after respawn()) plus a
							// random part derived from that base.
							this.timestamps[3] = this.timestamps[2] + GameUtil.nextRandom((int) (this.timestamps[2] << GameUtil.nextRandom(1) + 1));
						}
						break;
					}
					}
				}
				break;
			}
			case 1:
			case 2: {
				// A target that is no longer ready ends the chase: action 100 makes handleKey()
				// call dismiss() on the next tick.
				if (super.target != null && !super.target.isReady) {
					this.actionId = 100;
					break;
				}
				// Out of attack reach: steer toward the target and report the chase once.
				if (super.isAttacking && !super.visible && !this.tryInteract()) {
					this.moveTowardTarget();
					this.notifyChase();
					break;
				}
				// A controlled creature that has become visible and stopped attacking is removed.
				if (this.controlled && !super.isAttacking && super.visible) {
					this.die();
				}
				break;
			}
			case 3: {
				this.updateTowardsTarget();
				break;
			}
			case 5: {
				super.stepAnimation();
				break;
			}
			}
			this.tryMove();
			this.updateAnimation();
			super.processQueue();
		}
		super.updateChildren();
		super.updateEffects();
		super.tickOverlay();
	}

	/**
	 * Takes a server result "damage|queued hits" for a controlled creature; for example "12|2"
	 * lowers currentHp by 12 and queues 2 extra hits. "0" and "null" are ignored, and so is any
	 * input while the creature is not controlled.
	 */
	public final void applyReward(final String s) {
		if (!s.equals("0") && !s.equals("null")) {
			if (!this.controlled) {
				return;
			}
			final String[] parts = GameUtil.splitString(s, '|');
			super.currentHp -= Integer.parseInt(parts[0]);
			this.ambushCount = (byte) Integer.parseInt(parts[1]);
			if (!this.locked2) {
				super.isAttacking = true;
			}
		}
	}

	/**
	 * Moves one step along moveDirection if the spot is free and returns true only when it moved.
	 * Vertical steps are half the horizontal ones, but at least 1 while defaultSpeed is positive:
	 * moveSpeed 3 with moveStep 2 gives 6 sideways and 2 vertically, and moveSpeed 1 gives 2 and
	 * 2. While engaged it also runs with no direction, so the collision checks still happen at the
	 * current spot.
	 */
	public final boolean tryMove() {
		if (super.moveDirection != -1 && super.moveDirection != 0 || super.engaged) {
			int n = 0;
			int n2 = 0;
			switch (super.moveDirection) {
			case 1: {
				n2 -= (super.moveSpeed >> 1 == 0 && super.defaultSpeed > 0 ? 1
						: (super.moveSpeed >> 1)) * super.moveStep;
				break;
			}
			case 2: {
				n += super.moveSpeed * super.moveStep;
				super.sprite.anchor = 2;
				break;
			}
			case 4: {
				super.sprite.anchor = 0;
				n -= super.moveSpeed * super.moveStep;
				break;
			}
			case 3: {
				n2 += (super.moveSpeed >> 1 == 0 && super.defaultSpeed > 0 ? 1
						: (super.moveSpeed >> 1)) * super.moveStep;
				break;
			}
			}
			final int n3 = this.getX() + n;
			final int n4 = this.getY() + n2;
			// A blocked step sets isDead and stops movement; outside wandering it also clears the
			// command unless waiting is set.
			if (!this.canPlaceAt(n3, n4) || !super.isWalkable) {
				super.isDead = true;
				super.moveDirection = -1;
				if (!super.waiting && super.actionState != 0) {
					this.actionId = -1;
				}
			} else {
				super.isDead = false;
				this.setPosition(this.getX() + n, this.getY() + n2);
				super.waiting = false;
				return true;
			}
		}
		return false;
	}

	/**
	 * A position counts only if it is passable (or engaged is set by dismiss()) and
	 * checkCollision() allows it. On impassable ground during a chase, a creature not in animation
	 * 1 switches to the pause action and to waiting, then faces the target and stops retreating.
	 */
	public final boolean canPlaceAt(final int n, final int n2) {
		if (this.isPassable(n, n2) || super.engaged) {
			if (!this.checkCollision(n, n2)) {
				return false;
			}
			return true;
		}
		if (super.actionState == 1 || super.actionState == 2) {
			if (this.getCurrentFrame() != 1) {
				super.actionId = 86;
				super.waiting = true;
			}
			if (super.waiting) {
				this.updateFacing2();
				super.retreating = false;
			}
		}
		return false;
	}

	/**
	 * Returns false only for the first close overlap with the target, while chaseRange is still
	 * -1; that call sets retreating and computes chaseRange. Later close overlaps, and any call
	 * with no target, set retreating but return true. No overlap, an existing retreat, or a
	 * vertical gap of at least the low word of range returns true and changes nothing.
	 */
	public final boolean checkCollision(final int n, final int n2) {
		if (super.target != null) {
			if (this == null || this.sprite == null || super.target == null || super.target.sprite == null) {
				return true;
			}
			// The hitbox is the current animation's bounds, flipped by anchor, scaled, then moved
			// to the candidate position.
			final Rect hitbox = new Rect(this.sprite.animData.actions[this.sprite.animIndex].bounds);
			hitbox.transform(this.sprite.anchor);
			hitbox.scale(this.sprite.scaleX, this.sprite.scaleY);
			hitbox.translate(n, n2);
			if (!hitbox.intersects(super.target.sprite.createCurrentFrame()) || super.target == null || super.retreating) {
				return true;
			}
			if (Math.abs(this.getY() - super.target.getY()) >= GameUtil.getLowWord(super.range)) {
				return true;
			}
		}
		super.retreating = true;
		if (super.target != null && this.chaseRange == -1 && this.sprite != null && super.target != null && super.target.sprite != null) {
			// chaseRange is 55 per cent, via calcPercentValue, of the summed widths of this
			// creature's animation 10 frame and the target's animation 4 frame.
			this.chaseRange = GameUtil.calcPercentValue(this.sprite.createSpriteFor(10).width() + super.target.sprite.createSpriteFor(4).width(), 55);
			return false;
		}
		return true;
	}

	/**
	 * Reports "MC" with the unit id once per chase, and only for a moving local creature that is
	 * neither waiting nor in the attack stance.
	 */
	protected final void notifyChase() {
		if (!this.missLogged && !super.waiting && !this.controlled && !super.stunned && super.defaultSpeed != 0) {
			GameManager.sendCommand("MC", String.valueOf(super.unitId), null, null, null);
			this.missLogged = true;
		}
	}

	/**
	 * Ignored while heading home or frozen. The first attacker that differs from the current
	 * target takes over as target, once per chase (targetSet), except for id 113. A bubble then
	 * shows the roll, and the [amount, kind] array from computeAttackRoll() is applied.
	 */
	public final void applyDamage(final Actor attacker, final int n, final int[] array) {
		if (super.engaged || super.isFrozen) {
			return;
		}
		if (attacker != super.target && !this.targetSet && n != 113) {
			super.target = attacker;
			this.targetSet = true;
		}
		this.addEffectBubble(array[1], array[0]);
		this.applyDamage(attacker, array, n);
	}

	/**
	 * Decides whether the target is inside the striking box and, if so, enters the attack stance.
	 * First, when the attack timer is idle, no hits are queued and there is no retreat, it picks
	 * the next attack: the first slot skill (-99) if skills are enabled and the roll is at most
	 * rareness, otherwise the default attack (94). Returns true only when it has just entered the
	 * stance.
	 */
	protected final boolean tryInteract() {
		if (this.cooldown != null) {
			this.cooldown.checkExpired();
		}
		if (super.inventory != null && !super.inventory.isActive() && this.ambushCount <= 0
				&& (this.aggression == 0 || this.xThreshold != 0 && this.yThreshold != 0) && !super.retreating) {
			final int roll = GameUtil.randomBelow(100);
			if (super.skillEnabled) {
				this.actionId = (roll <= this.rareness ? -99 : 94);
			} else {
				this.actionId = 94;
			}
			if (this.actionId == -99 && super.currentSpell == null) {
				super.currentSpell = super.slotRecords[0];
			} else if (this.actionId == 94) {
				super.currentSpell = super.defaultSpell;
			}
		} else if (this.ambushCount <= 0 && super.inventory != null) {
			super.inventory.checkExpired();
		}

		final Actor target = super.target;

		int n3;
		int n4;
		// Horizontal reach is the high word of range, replaced by the rolled xThreshold once an
		// aggressive creature has one and is not already in the stance.
		if (this.aggression == 0) {
			n3 = GameUtil.getHighWord(super.range);
		} else if (super.stunned) {
			n3 = GameUtil.getHighWord(super.range);
		} else if (this.xThreshold == 0) {
			n3 = GameUtil.getHighWord(super.range);
		} else {
			n3 = this.xThreshold;
		}
		// In the stance (stunned) the vertical reach is layer. Otherwise it narrows to an eighth,
		// at least 1, while paused and moving vertically: a low word of 40 gives 5, and 6 gives 1.
		if (this.aggression == 0) {
			n4 = GameUtil.getLowWord(super.range);
		} else if (super.stunned) {
			n4 = super.layer;
		} else if (this.yThreshold == 0) {
			if (super.paused && (super.moveDirection == 1 || super.moveDirection == 3)) {
				n4 = GameUtil.getLowWord(super.range) >> 3 == 0 ? 1 : (GameUtil.getLowWord(super.range) >> 3);
			} else {
				n4 = GameUtil.getLowWord(super.range);
			}
		} else {
			n4 = (super.paused && (super.moveDirection == 1 || super.moveDirection == 3)) ? (this.yThreshold >> 3 == 0 ? 1 : (this.yThreshold >> 3)) : this.yThreshold;
		}

		// Entering the stance needs no retreat and an idle cooldown; once the target is out of
		// reach, resumeFromPause() may end the stance instead.
		if (GameManager.canReach(this, target, n3, n4) && (this.aggression == 0 || this.xThreshold != 0 && this.yThreshold != 0)) {
			if (!super.retreating && !this.cooldown.isActive()) {
				this.pauseAction();
				super.moveDirection = -1;
				this.updateFacing2();
				this.cooldown.setActive(true);
				return true;
			}
		} else if (this.resumeFromPause()) {
			return false;
		}
		return false;
	}

	/**
	 * range packs two values (see AD in loadDefinition()): the high word is the horizontal reach
	 * and the low word the vertical one.
	 */
	protected final int getRange() {
		return GameUtil.getHighWord(super.range);
	}

	protected final int getSightRange() {
		return GameUtil.getLowWord(super.range);
	}

	/**
	 * Enters the attack stance (actionState 2) once: the creature stops, faces the target and
	 * idles. stunned marks the stance, so repeated calls do nothing and resumeFromPause() is the
	 * only way out. Queued hits are cleared, the attack timer is created from idleDelay if needed
	 * and started, and a missing target defaults to the player.
	 */
	public final void pauseAction() {
		if (!super.stunned) {
			super.moveDirection = -1;
			super.actionState = 2;
			this.updateFacing2();
			super.playAnimation(1, -1);
			super.stunned = true;
			this.ambushCount = 0;
			super.isAttacking = true;
			if (super.inventory == null) {
				super.inventory = new CooldownTimer(this.idleDelay);
			}
			super.inventory.setActive(true);
			super.retreating = false;
			super.paused = false;
			if (super.target == null) {
				super.target = GameManager.playerSprite;
			}
			if (!this.controlled && !this.locked2) {
				super.labelFont = 16711680;
			}
		}
	}

	/**
	 * Leaves the stance only in animation 1 or 10 and only after the cooldown has run out, so no
	 * attack animation is cut short. It then restarts the chase (pending, setAction(1), walking
	 * animation) with no target and fresh thresholds, and returns true.
	 */
	protected final boolean resumeFromPause() {
		if (super.stunned && (this.getCurrentFrame() == 1 || this.getCurrentFrame() == 10) &&
				this.cooldown != null && !this.cooldown.isActive()) {
			super.stunned = false;
			super.inventory.setActive(false);
			super.pending = true;
			this.removeTempChildren();
			this.setAction(1);
			super.playAnimation(10, -1);
			this.clearTarget();
			this.yThreshold = 0;
			this.xThreshold = 0;
			this.ambushCount = 0;
			return true;
		}
		return false;
	}

	/**
	 * Sets the next step toward or away from the target, one axis at a time. The horizontal branch
	 * runs while no xThreshold is rolled, while retreating, or while the x gap exceeds the
	 * threshold and also the y gap; otherwise the vertical branch lines up y. Example: high word
	 * 60, no threshold, x gap 50: since 50 is at most 60, xThreshold is rolled from 60 with a
	 * randomAtLeast(40, 99) percentage, and the creature steps toward the target.
	 */
	protected final void moveTowardTarget() {
		if (this.cooldown == null || this.cooldown.isActive() || super.stunned) {
			return;
		}
		if (super.target == null) {
			return;
		}
		final int x = super.target.getX();
		final int y = super.target.getY();
		final int abs = Math.abs(x - this.getX());
		final int abs2 = Math.abs(y - this.getY());

		final int n = GameUtil.getHighWord(super.range);
		final int n2 = GameUtil.getLowWord(super.range);
		if (super.retreating || abs > ((this.xThreshold == 0) ? n : this.xThreshold) - (super.retreating ? (super.moveSpeed << 1) : 0) && this.isCloser(x, y, false) || this.xThreshold == 0) {
			if (abs <= n && this.xThreshold == 0) {
				this.xThreshold = GameUtil.calcPercentValue(GameUtil.getHighWord(super.range), GameUtil.randomAtLeast(40, 99));
			}
			// A retreat ends once the x gap passes 70 per cent of the threshold (less twice the
			// speed) and also chaseRange; paused then lets the vertical branch roll yThreshold.
			if (super.retreating && abs > (((this.xThreshold == 0) ? GameUtil.calcPercentValue(n, 70) : GameUtil.calcPercentValue(this.xThreshold, 70)) - (super.moveSpeed << 1)) && abs > this.chaseRange) {
				super.retreating = false;
				super.paused = true;
				return;
			}
			// While retreating, moveDirection points directly away from the target; otherwise
			// actionId walks toward it, and handleKey() applies it on the next tick.
			if (x > this.getX()) {
				if (super.retreating) {
					super.moveDirection = 4;
					return;
				}
				this.actionId = (super.retreating ? 4 : 2);
				return;
			}
			if (super.retreating) {
				super.moveDirection = 2;
				return;
			}
			this.actionId = (super.retreating ? 2 : 4);
			return;
		}
		// y is aligned when the gap reaches the threshold, when the y gap dominates, or when no
		// yThreshold exists; yThreshold is only rolled once paused is set.
		if (abs2 >= (this.yThreshold == 0 ? n2 : this.yThreshold) || this.isCloser(x, y, true) || this.yThreshold == 0) {
			if (abs2 <= n2 && this.yThreshold == 0 && super.paused) {
				this.yThreshold = GameUtil.calcPercentValue(GameUtil.getLowWord(super.range), (this.sideMode == 0) ? GameUtil.randomAtLeast(25, 98) : GameUtil.randomAtLeast(0, 90));
			}
			if (y > this.getY()) {
				super.actionId = 3;
			} else {
				super.actionId = 1;
			}
			super.paused = true;
		}
	}

	/**
	 * Compares axis gaps to a point: with b false it returns true when the x gap is larger, with b
	 * true when the y gap is larger, and ties return false. While engaged it also detects arrival
	 * within moveSpeed on both axes and resets the creature to wandering: wander speed, state 0,
	 * no owner, no return point, pause action.
	 */
	protected final boolean isCloser(final int n, final int n2, final boolean b) {
		final int abs = Math.abs(this.getX() - n);
		final int abs2 = Math.abs(this.getY() - n2);
		if (super.engaged && abs <= super.moveSpeed && abs2 <= super.moveSpeed) {
			this.savedPos = null;
			super.moveSpeed = this.halfSpeed;
			super.engaged = false;
			super.actionState = 0;
			this.clearTarget();
			this.actionId = 86;
			this.targetSet = false;
			this.setControlled(false);
			super.isAttacking = this.locked2;
			this.spawnMap = (this.homeMap = 0);
			this.missLogged = false;
			return false;
		}
		if (!b) {
			if (abs > abs2) {
				return true;
			}
		} else if (abs < abs2) {
			return true;
		}
		return false;
	}

	/**
	 * Starts a chase when the cooldown is idle, the target (or the player, if there is none and
	 * the creature is not controlled) is inside a posX2 box, and the creature is within its leash;
	 * isOutOfRange() may call dismiss() as a side effect. Otherwise a pending, uncontrolled
	 * creature past its leash is sent home with action 100.
	 */
	public final boolean canActivate() {
		if (this.cooldown != null && !this.cooldown.isActive()
				&& GameManager.canReach(this, (super.target == null && !this.controlled) ? GameManager.playerSprite : super.target,
						super.posX2, super.posX2) && !this.isOutOfRange()) {
			this.tryActivate();
			return true;
		}
		if (this.cooldown != null) {
			this.cooldown.checkExpired();
		}
		if ((super.pending && this.isOutOfRange() || super.engaged) && !super.engaged && !this.controlled) {
			this.actionId = 100;
			this.dismiss();
		}
		return false;
	}

	/**
	 * Starts a chase once: it is refused while pending or while a return point exists. pauseTicks
	 * 10 queues the walking animation for when the current one ends, and speed goes back to the
	 * full defaultSpeed.
	 */
	public final boolean tryActivate() {
		if (super.pending || this.savedPos != null) {
			return false;
		}
		super.target = ((super.target == null) ? GameManager.playerSprite : super.target);
		if (this.controlled || this.home == null) {
			if (this.home != null) {
				this.savedPos = new short[]{(short) this.home[0], (short) this.home[1]};
			}
		} else {
			this.savedPos = new short[]{(short) this.home[0], (short) this.home[1]};
			this.clearTarget();
			if (!this.locked2) {
				super.labelFont = 16711680;
			}
		}
		super.pending = true;
		if (!super.visible) {
			super.actionState = 1;
		}
		if (this.getCurrentFrame() != 10) {
			super.playAnimation(10, -1);
		}
		super.pauseTicks = 10;
		super.isAttacking = true;
		this.ambushCount = 0;
		super.moveSpeed = super.defaultSpeed;
		return true;
	}

	public final void setTarget(final Actor target) {
		super.target = target;
	}

	/**
	 * Sends the creature back toward savedPos; it needs a return point and does nothing if already
	 * heading home. Speed is restored from prevDirection, which loadDefinition() sets to
	 * defaultSpeed. All chase flags are cleared, a local creature reports "BA", and setAction(3)
	 * starts the return with the walking animation.
	 */
	public final void dismiss() {
		if (super.engaged || this.savedPos == null) {
			return;
		}
		super.moveSpeed = super.prevDirection;
		super.engaged = true;
		super.isAttacking = false;
		super.pending = false;
		super.retreating = false;
		super.stunned = false;
		this.ambushCount = 0;
		if (!this.controlled) {
			GameManager.sendCommand("BA", String.valueOf(super.unitId), null, null, null);
		}
		this.setAction(3);
		if (this.getCurrentFrame() != 10) {
			super.playAnimation(10, -1);
		}
	}

	/**
	 * Walks home along x while the x gap dominates, then along y. The first isCloser() call may
	 * finish the return and clear savedPos, so the second branch checks it for null.
	 */
	public final void updateTowardsTarget() {
		if (super.engaged) {
			if (this.isCloser(this.savedPos[0], this.savedPos[1], false)) {
				if (this.savedPos[0] > this.getX()) {
					super.actionId = 2;
					super.moveDirection = 2;
				} else {
					super.actionId = 4;
					super.moveDirection = 4;
				}
			} else if (this.savedPos != null && !this.isCloser(this.savedPos[0], this.savedPos[1], false) && super.actionState != 0) {
				if (this.savedPos[1] > this.getY()) {
					super.actionId = 3;
					super.moveDirection = 3;
				} else {
					super.actionId = 1;
					super.moveDirection = 1;
				}
			}
		}
	}

	/**
	 * Prepares the creature to act again. It allocates the pause timestamps with a 200 ms base and
	 * equal marks (no pause running), and marks the creature ready only with a stored direction
	 * and positive hp. It resets actionState -1 or 5 to wandering and creates the attack timer and
	 * cooldown, starting the cooldown so the creature cannot engage at once. The default skill and
	 * an empty current spell are filled in if missing.
	 */
	protected final void respawn() {
		if (this.timestamps == null) {
			this.timestamps = new long[4];
			this.timestamps[0] = this.timestamps[1];
			this.timestamps[2] = 200L;
		}
		if (super.lastDirection != -1 && super.currentHp > 0) {
			super.isReady = true;
			super.lastAnimation = super.lastDirection;
		} else {
			super.isReady = false;
		}
		super.isOnScreen = true;
		super.pending = false;
		super.attachToScene();
		if (super.actionState == -1 || super.actionState == 5) {
			super.actionState = 0;
		}
		this.actionId = 86;
		super.playAnimation(10, -1);
		if (super.inventory == null) {
			super.inventory = new CooldownTimer(this.idleDelay);
		}
		super.stunned = false;
		if (this.cooldown == null) {
			this.cooldown = new CooldownTimer(this.cooldownTime);
		}
		this.cooldown.setActive(true);
		this.sideMode = 1;
		if (super.actionState == 0) {
			super.moveSpeed = this.halfSpeed;
		}
		if (super.visible) {
			super.visible = false;
		}
		if (this.ambushCount > 0) {
			this.ambushCount = 0;
		}
		if (super.defaultSpell.data == null) {
			this.loadDefaultSkill();
		}
		if (super.currentSpell == null) {
			super.currentSpell = new ObjectLayout(0);
		}
	}

	/**
	 * Leash check for local creatures: a square of half-width posY2 (from BR) around home[0..1].
	 * For example, home (100, 50) with 80 allows x from 20 to 180 and y from -30 to 130. Leaving
	 * it calls dismiss() and returns true.
	 */
	public final boolean isOutOfRange() {
		if (!this.controlled && this.home != null) {
			if (this.getX() > this.home[0] + super.posY2 || this.getX() < this.home[0] - super.posY2 || this.getY() > this.home[1] + super.posY2 || this.getY() < this.home[1] - super.posY2) {
				this.dismiss();
				return true;
			}
		}
		return false;
	}

	public final void paint(final Graphics graphics) {
		super.paint(graphics);
	}

	/**
	 * Works only while home is null; die() clears it. Input is [x, y, turn x, turn y, home id,
	 * spawn id]. The box is fixed at 16 wide, so the wander box is home ±8 on both axes, the base
	 * step home[5] is 4, and the first step limit is 4 plus a random part. A nonzero spawn id
	 * other than the player's parsed label2 makes the creature controlled. With no target, the
	 * owner (the spawn id, or the home id when spawn is 0) becomes the target unless it is a
	 * player or tower hiding its labels or status.
	 */
	public final void setHome(final int[] array) {
		if (this.home == null) {
			this.home = new int[7];
			this.home[0] = array[0];
			this.home[1] = array[1];
			this.home[2] = array[2];
			this.home[3] = array[3];
			this.home[4] = 16;
			this.home[5] = this.home[4] >> 2;
			this.home[6] = this.home[5] + GameUtil.nextRandom(this.home[5] + 1);
			this.stepBuffer = new int[]{this.home[0] - (this.home[4] >> 1),
					this.home[0] + (this.home[4] >> 1),
					this.home[1] - (this.home[4] >> 1),
					this.home[1] + (this.home[4] >> 1)};
			this.homeMap = array[4];
			this.spawnMap = array[5];
			final int int1 = Integer.parseInt(GameManager.playerSprite.label2);
			if (this.spawnMap != int1 && this.spawnMap != 0 && !this.targetSet) {
				this.setControlled(true);
				this.targetSet = true;
				super.actionState = 1;
			}
			if (super.target == null) {
				int int2;
				if (this.spawnMap == 0) {
					int2 = this.homeMap;
				} else {
					int2 = this.spawnMap;
				}
				Actor owner;
				if (int2 != int1) {
					owner = ScriptParser.findAltById(int2);
				} else {
					owner = GameManager.playerSprite;
				}
				super.target = owner;
				if (super.target != null) {
					if (super.target.isPlayer() && !super.target.showLabels) {
						super.target = null;
					} else if (super.target.isTower() && !super.target.showStatus) {
						super.target = null;
					}
				}
				if (this.homeMap != 0 && super.target != null) {
					if (this.homeMap != int1) {
						this.setControlled(true);
					}
					super.actionState = 1;
				}
			}
		}
	}

	/**
	 * Stores the flag and picks labelFont: one value for controlled with targetSet, another when
	 * locked2, and a third otherwise.
	 */
	public final void setControlled(final boolean controlled) {
		this.controlled = controlled;
		if (this.controlled && this.targetSet) {
			super.labelFont = 6908265;
		} else if (this.locked2) {
			super.labelFont = 16711680;
		} else {
			super.labelFont = 16776960;
		}
	}

	/**
	 * Plays hurt animation 50 once unless heading home, queues idle animation 1 through
	 * pauseTicks, and sets isAlive so onIdle() runs when the animation ends.
	 */
	public final void playHurt() {
		if (!super.engaged) {
			super.playAnimation(50, 1);
			super.pauseTicks = 1;
			super.isAlive = true;
		}
	}

	/**
	 * Runs after a hurt animation: a controlled creature left at exactly 1 hp dies now; otherwise
	 * isAttacking resumes if there is a target and the creature returns to the pause action.
	 */
	public final void onIdle() {
		if (super.isAlive) {
			boolean b = false;
			if (this.controlled && super.currentHp == 1) {
				super.playAnimation(80, 1);
				this.setAction(5);
				super.currentHp = 0;
				super.isAttacking = false;
				super.pauseTicks = -1;
				b = true;
			}
			if (!b) {
				if (super.target != null) {
					super.isAttacking = true;
				}
				this.actionId = 86;
				super.isAlive = false;
			}
		}
	}

	/**
	 * When the current animation has finished, it does the post-hurt handling, turns one queued
	 * combo hit into the next default attack (94), plays the animation id held in pauseTicks and
	 * resets pauseTicks to -1. Clearing touched here allows one hit per attack animation.
	 */
	public final void updateAnimation() {
		if (super.sprite != null) {
			super.sprite.update();
			if (super.sprite.playing) {
				return;
			}
			this.onIdle();
			if (this.ambushCount > 0) {
				--this.ambushCount;
				this.actionId = 94;
				if (!this.controlled) {
					super.inventory.start(this.idleDelay);
				}
			}
			super.startAnimation();
			super.playAnimation(super.pauseTicks, -1);
			super.pauseTicks = -1;
			super.childDirty = false;
			this.touched = false;
		}
	}

	/**
	 * An n other than -1 is a skill: it fires only within the skill's slot horizontally and half
	 * that vertically (slot 40 means 40 by 20) and is then passed to logEvent(). An n of -1 is the
	 * default attack: it plays the skill's minValue animation (20 without data) and queues idle. A
	 * local creature then rolls a critical against getAttack() and, failing that, up to 3 combo
	 * hits, each at ambushChance per cent.
	 */
	public final void performAttack(final int n) {
		if (n != -1) {
			boolean attacked;
			if (super.target == null || super.currentSpell == null || super.currentSpell.data == null
					|| (Math.abs(this.getX() - super.target.getX()) > super.currentSpell.data.slot
							|| Math.abs(this.getY() - super.target.getY()) > super.currentSpell.data.slot >> 1)) {
				attacked = false;
			} else {
				if (super.currentSpell != null && super.currentSpell.data != null && super.currentSpell.data.maxValue > 0) {
					this.showMessage();
				} else {
					this.playAttack();
				}
				attacked = true;
			}
			if (attacked) {
				this.logEvent(-99 - super.currentSpell.data.id, this.formatCombo("CC"), true, 0);
			}
			return;
		}
		super.playAnimation(super.defaultSpell.data != null ? super.defaultSpell.data.minValue : 20, 1);
		super.pauseTicks = 1;
		super.moveDirection = -1;
		if (this.controlled && super.inventory != null) {
			super.inventory.start(this.idleDelay);
		}
		if (!this.controlled) {
			// a critical roll is skipped while a combo is running
			if (this.comboActive || !(this.boosted = GameUtil.randomBelow(100) < super.getAttack())) {
				if (this.ambushCount <= 0 && super.inventory != null && !super.inventory.isActive()) {
					while (this.ambushCount < 3) {
						// Each success adds a queued hit; three successes stop the loop, and the
						// first failure after at least one success starts the attack timer.
						if (GameUtil.randomBelow(100) < this.ambushChance) {
							this.ambushCount++;
							this.comboActive = true;
							if (this.ambushCount >= 3) {
								this.logEvent(94, this.formatCombo(this.ambushCount <= 0 ? null : "CC"), true, 0);
							}
							continue;
						}
						if (this.ambushCount > 0) {
							super.inventory.start(this.idleDelay);
							this.logEvent(94, this.formatCombo(this.ambushCount <= 0 ? null : "CC"), true, 0);
						}
						break;
					}
				}
			}
			// With no hits queued the attack timer starts; a finished combo sets recovering so the
			// next landed hit still counts as a combo hit.
			if (this.ambushCount <= 0) {
				super.inventory.start(this.idleDelay);
				if (!this.comboActive) {
					this.logEvent(94, this.formatCombo("CC"), true, 0);
				}
				if (this.comboActive) {
					this.comboActive = false;
					this.recovering = true;
				}
			}
		}
	}

	/**
	 * Gives ambushCount as text, or the text "null" when s is null, because StringBuffer.append of
	 * a null String appends that word.
	 */
	private String formatCombo(final String s) {
		final StringBuffer buffer = new StringBuffer();
		buffer.append(s != null ? String.valueOf(this.ambushCount) : null);
		return buffer.toString();
	}

	/**
	 * Counts a hit only while isBlocked is set, once per animation (touched), when the vertical
	 * gap is within layer (set to 10 by TK) and this creature's attack frame overlaps the unit's
	 * hit frame.
	 */
	private boolean hitsTarget(final Actor unit) {
		if (unit != null) {
			unit.getHitFrame();
		}
		if (super.isBlocked && !this.touched && unit != null && Math.abs(this.getY() - unit.getY()) <= super.layer && unit.getHitFrame() != null) {
			final Rect hitbox = this.getAttackFrame();
			if (hitbox != null && hitbox.intersects(unit.getHitFrame())) {
				this.touched = true;
				return true;
			}
			return false;
		}
		return false;
	}

	/**
	 * Sends "ft" with the unit id, s and "n n2" only when b is false and logEnabled is set; for
	 * example n 89 and n2 5 send "89 5".
	 */
	private void logEvent(final int n, final String s, final boolean b, final int n2) {
		if (!b && (b || this.logEnabled)) {
			GameManager.sendCommand("ft", String.valueOf(0), String.valueOf(super.unitId), s,
					new StringBuffer().append(n).append(' ').append(n2).toString());
		}
	}

	public final int getActionId() {
		return this.actionId;
	}

	/**
	 * Runs the queued actionId according to the current animation: 1 and 10 are idle and walking,
	 * 20 to 22 the default attack, 30 to 32 and 40 to 43 effect phases, 50 hurt, 60 and 73 queue
	 * idle, and 80 death. Most handled commands reset actionId to -1 so they run once, and action
	 * 91 kills in any animation.
	 */
	public final void handleKey() {
		final int action = this.actionId;
		if (action == 91) {
			this.die();
			return;
		}
		switch (this.getCurrentFrame()) {
		case 1:
		case 10: {
			if (super.isDisabled()) {
				this.actionId = -1;
				return;
			}
			// Controlled creatures receive skills as negative ids, -99 minus the skill id, so -104
			// resolves to skill 5.
			if (this.controlled && action < 0 && action != -1) {
				super.currentSpell.data = super.getSkillData(Math.abs(action) - 99);
				this.performAttack(Math.abs(action) - 99);
				this.actionId = -1;
				return;
			}
			super.updateFacing();
			switch (action) {
			case -99:
				this.performAttack(super.currentSpell.count);
				this.actionId = -1;
				break;
			case 81:
				super.isStunned = true;
				this.actionId = -1;
				break;
			case 89:
				this.playHurt();
				if (action == 81) {
					this.actionId = 81;
				}
				this.actionId = -1;
				break;
			case 94:
				this.performAttack(-1);
				this.actionId = -1;
				break;
			case 100:
				this.dismiss();
				this.actionId = -1;
				break;
			case 300:
				super.onSpawn();
				this.actionId = -1;
				break;
			default:
				break;
			}
			// Only walk (1 to 4) and pause (86) commands continue here: they set the direction and
			// switch between the walking (10) and idle (1) animations. Wandering keeps actionId so
			// update() can measure the walk; other states clear it.
			if (action != 1 && action != 3 && action != 4 && action != 2 && action != 86) {
				break;
			}
			if (action != 86) {
				super.moveDirection = (byte) action;
			}
			if (action == 86 && this.getCurrentFrame() != 1) {
				super.playAnimation(1, -1);
			}
			if (action != 86 && this.getCurrentFrame() != 10 && !super.waiting) {
				super.playAnimation(10, -1);
			}
			if (super.actionState != 0) {
				this.actionId = -1;
				return;
			}
			break;
		}
		case 20:
		case 21:
		case 22:
			switch (action) {
			case 81:
				this.actionId = 81;
				this.actionId = -1;
				if (this.ambushCount > 0) {
					this.ambushCount = 0;
					super.inventory.start(this.idleDelay);
				}
				super.endAttack();
				return;
			case 85:
				super.endAttack();
				this.actionId = -1;
				return;
			case 100:
				this.dismiss();
				this.actionId = -1;
				super.endAttack();
				return;
			default:
				// During default attack frames a local creature deals the hit to its target, and
				// the default skill is loaded first if missing.
				if (!this.controlled && this.hitsTarget(super.target)) {
					super.target.applyDamage(this, (super.defaultSpell.data == null ? this.loadDefaultSkill() : super.defaultSpell.data).id, this.computeAttackRoll(super.target));
				}
				if (this.ambushCount < 0 && this.comboActive) {
					this.comboActive = false;
					return;
				}
				return;
			}
		case 30:
		case 31:
		case 32:
			switch (action) {
			case 81:
				this.actionId = 81;
			// 81 falls through, so both 81 and 85 end the effect phase by removing child 1.
			case 85:
				super.removeChildById(1);
				this.actionId = -1;
				break;
			default:
				break;
			}
			this.updateFacing2();
			// When the menu timer runs out, the spell animation plays; otherwise the effect is
			// spawned once per animation, guarded by childDirty.
			if (super.menu.checkExpired()) {
				this.playAttack();
				return;
			}
			if (super.isAlerted && !super.childDirty) {
				super.childIndex = 1;
				super.childDirty = true;
				super.spawnEffect(1, super.currentSpell.data, super.target);
				return;
			}
			break;
		case 40:
		case 41:
		case 42:
		case 43:
			if (action == 85) {
				super.playAnimation(60, 1);
				this.actionId = -1;
				super.pauseTicks = 1;
				super.endAttack();
				return;
			}
			if (action == 81) {
				this.actionId = 81;
				this.actionId = -1;
				super.endAttack();
				return;
			}
			if (action == 100) {
				this.dismiss();
				super.removeChildById(20);
				super.removeChildById(21);
				this.actionId = -1;
				return;
			}
			// Skills with range 0 or less also deal damage on contact; the effect starts once per
			// animation.
			if (super.currentSpell.data.range <= 0 && this.hitsTarget(super.target) && !this.controlled) {
				super.target.applyDamage(this, -1, this.computeAttackRoll(super.target));
			}
			if (super.isAlerted && !super.childDirty) {
				super.childIndex = 10;
				super.childDirty = true;
				super.beginEffect(super.currentSpell.data, super.target);
				return;
			}
			break;
		case 50:
			super.pauseTicks = 1;
			if (action == 81) {
				this.actionId = 81;
			}
			super.moveDirection = -1;
			return;
		case 60:
			super.pauseTicks = 1;
			return;
		case 73:
			super.pauseTicks = 1;
			break;
		// Action 84 calls onDie(), which restores readiness and 200 hp; any other action plays the
		// walking animation once. A controlled, visible, attacking creature with no hp and no home
		// is then removed.
		case 80: {
			if (action == 84) {
				this.onDie();
			} else {
				if (action == 81) {
					this.actionId = 81;
				}
				this.actionId = -1;
				super.playAnimation(10, 1);
				super.moveDirection = -1;
			}
			if (this.controlled && super.visible && super.isAttacking && super.isReady && super.actionState != 5 && super.currentHp <= 0 && this.home == null) {
				this.die();
			}
			return;
		}
		default:
			break;
		}
	}

	private void playAttack() {
		if (super.currentSpell != null && super.currentSpell.data != null) {
			super.playAnimation(super.currentSpell.data.minValue, 1);
			super.pauseTicks = 1;
			if (!this.controlled) {
				super.inventory.start(this.idleDelay);
			}
			super.childDirty = false;
			this.removeTempChildren();
			this.actionId = -1;
		}
	}

	/**
	 * Acts only on a visible creature: the player stops targeting it, temporary children go, death
	 * animation 80 plays once, and hp, flags and home are cleared so setHome() can run again.
	 */
	public final void die() {
		if (super.visible) {
			if (GameManager.playerSprite.target != null && this == GameManager.playerSprite.target) {
				GameManager.playerSprite.clearTarget();
			}
			this.removeTempChildren();
			super.playAnimation(80, 1);
			this.setAction(5);
			super.currentHp = 0;
			super.isAttacking = false;
			super.isStunned = false;
			super.pauseTicks = -1;
			super.moveDirection = -1;
			this.home = null;
			this.actionId = -1;
		}
	}

	public final void onDie() {
		super.isReady = true;
		super.currentHp = 200;
	}

	/**
	 * Returns [amount, kind]: kind 1 is a miss, 2 a doubled critical, 3 a combo hit and 0 a plain
	 * hit, and queued combo hits always connect. Damage is the spell score minus the defender's
	 * max step (tier 0) or defense, raised to 1 when negative: score 30 against defense 35 gives
	 * 1, or 2 when boosted.
	 */
	public final int[] computeAttackRoll(final Actor defender) {
		final int[] array = new int[2];
		final boolean b = GameUtil.randomBelow(100) < GameUtil.percentOf(3000, 3000 + defender.getCost());
		if (b || this.ambushCount > 0) {
			array[0] = ((super.tier == 0) ? (super.currentSpell.data.score - defender.getMaxStep())
					: (super.currentSpell.data.score - defender.getDefense()));
			if (array[0] < 0) {
				array[0] = 1;
			}
			if (this.boosted) {
				array[0] <<= 1;
				array[1] = 2;
				this.boosted = false;
			} else if (this.comboActive || (this.recovering && this.ambushCount <= 0)) {
				array[1] = 3;
				this.recovering = false;
			}
		} else {
			array[1] = 1;
		}
		return array;
	}

	/**
	 * Kind 13 heals, because the amount is negated in the array before being subtracted. Reaching
	 * 0 hp clears the bubbles and kills the creature. Any kind but 1 (a miss) makes it react: id 1
	 * gives action 81 and other ids the hurt action 89 (113 skips it). The attacker then spawns
	 * effect 3 on it, and any hit except 113 starts a chase and stops idleTimer.
	 */
	protected final void applyDamage(final Actor attacker, final int[] array, final int n) {
		if (array == null) {
			return;
		}
		super.currentHp -= (array[1] == 13) ? (array[0] = -array[0]) : array[0];
		if (super.currentHp <= 0) {
			super.currentHp = 0;
			super.bubbles.removeAllElements();
			this.die();
		}
		if (array[1] != 1) {
			if (n == 1) {
				this.actionId = 81;
				this.logEvent(81, this.formatCombo(null), false, n);
			} else {
				if (n != 113) {
					this.actionId = 89;
				}
				this.logEvent(89, this.formatCombo(null), false, n);
			}

			attacker.spawnEffect(3, attacker.currentSpell.data, this);
			if (n != 113 && this.tryActivate() && super.idleTimer != null) {
				super.idleTimer.setActive(false);
			}
		}
	}

	/**
	 * Returns the creature to a blank, unowned state: chase, combo and ownership flags are
	 * cleared, the timers are dropped so respawn() recreates them, hp is 0, and home is restored
	 * from savedHome when both exist.
	 */
	public final void resetState() {
		this.targetSet = false;
		this.setControlled(false);
		super.stunned = false;
		super.isAttacking = false;
		this.savedPos = null;
		super.retreating = false;
		this.ambushCount = 0;
		super.blinkTimer = null;
		this.boosted = false;
		this.comboActive = false;
		this.flagged = false;
		super.isReady = false;
		super.isOnScreen = false;
		super.menu = null;
		super.frame = 0;
		super.isDirty = false;
		super.pending = false;
		this.marked = false;
		super.lastDirection = -1;
		super.currentHp = 0;
		super.target = null;
		super.engaged = false;
		super.visible = false;
		super.isDirty = false;
		super.inventory = null;
		this.cooldown = null;
		this.actionId = -1;
		super.isAttacking = this.locked2;
		if (this.savedHome != null && this.home != null) {
			System.arraycopy(this.savedHome, 0, this.home, 0, this.savedHome.length);
		}
		this.removeEffectById(-1);
	}

	/**
	 * Reads the entry for typeName as alternating keys and values separated by '|'; for example
	 * "N|Name|SP|3" sets labelText and a defaultSpeed of 3 with halfSpeed 1. Unknown keys and NH
	 * are skipped, and lastDirection is stored at the end unless the entry is missing.
	 */
	public final void loadDefinition(final byte lastDirection) {
		final String[] splitString;
		if ((splitString = GameUtil.splitString((String) ScriptParser.entriesByKey.get(this.typeName), '|')) == null) {
			return;
		}
		for (int n = splitString.length, i = 0; i < n; ++i) {
			final String trim = splitString[i].trim();
			final String value = splitString[++i];
			if (trim.equals("TY")) {
				this.typeName = value;
			} else if (trim.equals("N")) {
				super.labelText = value;
				GameUtil.smallFont.stringWidth(value);
			} else if (trim.equals("LV")) {
				super.pathIndex = Integer.parseInt(value);
			} else if (trim.equals("BAO")) {
				super.attack = Byte.parseByte(value);
			} else if (trim.equals("LI")) {
				this.ambushChance = Byte.parseByte(value);
			} else if (trim.equals("AC")) {
				this.locked2 = Byte.parseByte(value) == 0;
				super.isAttacking = this.locked2;
				if (!super.isAttacking) {
					super.labelFont = 16776960;
				}
			} else if (trim.equals("AT")) {
				super.experience = Integer.parseInt(value);
			} else if (trim.equals("AY")) {
				super.tier = Byte.parseByte(value);
			} else if (trim.equals("PD")) {
				super.cost = Integer.parseInt(value);
			} else if (trim.equals("MD")) {
				super.attackRange = Integer.parseInt(value);
			} else if (trim.equals("AL")) {
				super.posX2 = Short.parseShort(value);
			} else if (trim.equals("AD")) {
				// AD packs the value and half of it (at least 1) into range: 40 gives 40 and 20,
				// and 1 gives 1 and 1.
				final int int1 = Integer.parseInt(value);
				final long packBits = GameUtil.packBits(super.range,
						new int[] { int1,
								int1 >> 1 == 0 ? 1 : (int1 >> 1) }, 'i');
				super.range = (int) packBits;
			} else if (trim.equals("BR")) {
				super.posY2 = Short.parseShort(value);
			} else if (trim.equals("AM")) {
				this.aggression = Byte.parseByte(value);
			} else if (trim.equals("SP")) {
				super.defaultSpeed = Byte.parseByte(value);
				// defaultSpeed 3 gives 1, 1 gives 1 because the result is kept above 0, and 0
				// gives 0.
				this.halfSpeed = (byte) (((super.defaultSpeed >> 1 == 0 && super.defaultSpeed > 0) ? 1
						: (super.defaultSpeed >> 1)));
				super.prevDirection = super.defaultSpeed;
			} else if (trim.equals("HB")) {
				this.idleDelay = Short.parseShort(value);
			} else if (trim.equals("NH")) {
				continue;
			} else if (trim.equals("NE")) {
				Byte.parseByte(value);
			} else if (trim.equals("NT")) {
				Byte.parseByte(value);
			} else if (trim.equals("NP")) {
				ScriptParser
				.loadAndShowText(this,
						value, "",
						ScriptParser.cache);
				this.updateScaling();
				super.spriteData = GameManager.skillRes;
				this.attachToScene();
			} else if (trim.equals("SK")) {
				final int[] skills = { 300 };
				super.skillEnabled = true;
				this.loadDefaultSkill();
				this.setPathPoints(skills);
				super.slotRecords = new ObjectLayout[super.pathPoints.length];
				for (int j = 0; j < super.pathPoints.length; ++j) {
					super.slotRecords[j] = SpriteTables.createItem(0);
					super.slotRecords[j].count = super.pathPoints[j];
					super.slotRecords[j].data = SpriteTables
							.getEntry(super.pathPoints[j]);
				}
			} else if (trim.equals("US")) {
				this.rareness = Byte.parseByte(value);
			} else if (trim.equals("TK")) {
				super.layer = 10;
			} else if (trim.equals("MAP")) {
				super.maxHp = Integer.parseInt(value);
				super.currentHp = super.maxHp;
			}
		}
		super.lastDirection = lastDirection;
	}

}
