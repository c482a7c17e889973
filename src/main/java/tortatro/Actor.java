/*
 * Abstract base for every unit on the map: it holds position, combat stats, animation state,
 * per-slot skill sprites, status effects and child effect movers, and it draws itself in paint.
 * The type tests compare the kind byte: 0 is a tower, 1 a creature, 2 a wall and 3 a hero.
 * isPlayer instead checks identity against the battle sprite when gameState is 78, and against the
 * player sprite otherwise. Movement runs tryMove or canMoveDir, then canPlaceAt (isPassable, then
 * checkCollision), then setPosition, which also moves the selection sprite and the active effect.
 * Adding and removing SceneObject effects switches unit flags on and off through applyFlag.
 */
package tortatro;

import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Subclasses supply applyDamage; the other behaviour is shared, and several methods downcast to
 * Player or BattleUnit once isPlayer or isHero has matched.
 */
public abstract class Actor implements AnimationListener
{
	/**
	 * Main body animation. getX reads its x when it exists and falls back to posX otherwise;
	 * setFlipped, isEnabled and playAnimation use it directly.
	 */
	AnimationPlayer sprite;
	/**
	 * Running skill effect. updateEffects advances it until finished and then drops it;
	 * beginEffect creates it or re-initialises it in place.
	 */
	SkillEffect behavior = null;
	/**
	 * Sheet handed to PathMover.create by spawnEffect; set through setSpriteSet.
	 */
	AnimationData spriteData;
	/**
	 * Built by loadSpriteByName. While isCasting is set, paint draws it and places the body
	 * relative to its frame 0.
	 */
	public AnimationPlayer overlaySprite = null;
	public short spriteId = 0;
	/**
	 * isAlerted and isBlocked mirror bits 0x100 and 0x200 of the current frame id, refreshed in
	 * onChanged.
	 */
	boolean isAlerted = false;
	boolean isBlocked = false;
	protected int unitId;
	public String alignmentLabel = "Нейтральный";
	/**
	 * labelOffset starts equal to this base. updateScaling grows it only while the two are still
	 * equal, so it grows at most once.
	 */
	protected byte baseLabelOffset = 15;
	protected byte labelOffset = baseLabelOffset;
	/**
	 * FloatingText bubbles, newest at index 0; invisible ones are trimmed from the tail when a new
	 * one is added.
	 */
	Vector bubbles = new Vector();
	/**
	 * Pixels per move step are moveSpeed * moveStep, which is 6 * 1 = 6 by default.
	 */
	protected byte moveSpeed = 6;
	protected int moveStep = 1;
	protected String labelText;
	protected int currentHp;
	/**
	 * The constructor overwrites this default with 120.
	 */
	protected int maxHp = 1;
	protected int shieldPoints;
	protected int attackPower;
	protected int armor;
	protected int critChance;
	protected int evasion;
	protected int speedBonus;
	protected int rangeBonus;
	protected int level = 1;
	protected int experience;
	protected byte tier;
	protected int cost;
	protected int attackRange;
	protected int defense;
	protected int maxMana = 100;
	protected int attack;
	protected int spawnCost;
	protected int respawnTime;
	public byte kindId = 0;
	protected int skillCooldown;
	protected int skillPower;
	protected int skillRange;
	protected int skillCharges;
	protected Actor target = null;
	protected int moveDirection;
	public int scale = 1;
	/**
	 * Derived in setPosition from posY and the tile size settings.
	 */
	protected byte tileRow;
	public volatile int actionId = -1;
	public int pathIndex = 0;
	/**
	 * Action code; 86 and 95 have special handling in setAction, addEffect, drawSkillBar and
	 * applyFlag.
	 */
	public int actionState = 0;
	public boolean isSelected;
	protected boolean isLocked;
	public byte lastDirection = -1;
	public byte lastAnimation = -1;
	public int pauseTicks = 0;
	public boolean isWalkable = true;
	public int[] pathPoints;
	public byte kind = -1;
	public boolean isDead;
	public CooldownTimer inventory;
	/**
	 * PathMover children, updated and pruned by updateChildren and drawn by drawChildren around
	 * the body sprite.
	 */
	protected Vector children = new Vector();
	protected byte childIndex;
	protected boolean childDirty;
	/**
	 * Mover stored on the source unit by spawnEffect for type 3; tickOverlay advances it and paint
	 * draws it.
	 */
	protected PathMover overlayEffect;
	public static String spritePath = "/spx/";
	public static String spriteExt = ".sprite";
	public static String imageExt = ".png";
	ObjectLayout[] slotRecords;
	public boolean isVisible;
	public boolean isRightSide;
	public Vector waypoints;
	private byte facing = 30;
	public byte layer;
	public Actor owner;
	public int spawnX;
	public int posX;
	public int posY;
	public int pathStep = 0;
	protected int labelFont;
	protected Vector effects;
	public byte width;
	public byte height;
	public boolean spriteLoaded;
	public Hashtable slotSkills;
	public Hashtable slotSprites;
	boolean isHidden;
	/**
	 * Shared by all units. The first unit whose frame contains the pointer sets it in paint, and
	 * while it is true no other unit handles a pick.
	 */
	public static boolean isTargetLocked = false;
	/**
	 * Effect whose sprite paint draws over the unit; chosen in addEffect and replaced in
	 * removeEffectById.
	 */
	protected SceneObject activeEffect;
	/**
	 * Flipped on each new bubble, so consecutive bubbles alternate their mirrored side.
	 */
	private boolean toggle = false;
	public ObjectLayout currentSpell;
	public ObjectLayout defaultSpell = SpriteTables.createItem(0);
	/**
	 * Label height used while casting, computed from the overlay frame in loadSpriteByName.
	 */
	private int labelHeight = 0;
	/**
	 * Holds the overlay's frame 0 rectangle from the latest casting draw.
	 */
	private Rect behaviorState;
	private short animTimer = 0;
	boolean isDirty = false;
	/**
	 * Set to -1 or 1 by updateFacing.
	 */
	private byte moveDir = 0;
	public boolean isAttacking;
	public boolean isReady;
	public boolean isOnScreen;
	protected boolean isAlive;
	protected boolean isStunned;
	public boolean isSilenced;
	protected boolean isFrozen;
	protected boolean isMovable = true;
	/**
	 * Cleared by flag 16, which makes tryMove refuse every move.
	 */
	private boolean canUpdate = true;
	public boolean isPathClear = true;
	/**
	 * Created by flag 5 from sheet 93. While set, it is drawn in place of the body and slot
	 * sprites are neither drawn nor advanced.
	 */
	private AnimationPlayer selectionSprite;
	public boolean showLabels = true;
	public boolean isRendered;
	public boolean isCasting = false;
	public boolean showStatus = true;
	private int hitOffsetX = -8;
	private int hitOffsetY = 0;
	private int hitOffsetZ = 0;

	/**
	 * Every new unit starts at 70 of 120 hit points.
	 */
	public Actor()
	{
		maxHp = 120;
		currentHp = 70;
	}
	
	/**
	 * No-op when the slot has no sprite or no slot table exists yet.
	 */
	public final void setSlotPosition(Integer slot, int x, int y)
	{
		AnimationPlayer slotSprite = null;
		if(slotSprites != null)
		{
			if(slotSprites.containsKey(slot))
			{
				slotSprite = ((AnimationPlayer)slotSprites.get(slot));
			}
		}
                if(slotSprite!=null){
                    slotSprite.anchor = slotSprite.anchor;
                    slotSprite.setPosition(x,y);
                }
	}

	/**
	 * Accepts slot+sequence pairs joined by '-'. For example, "3+12-5+7" gives slot 3 sequence 12
	 * and slot 5 sequence 7. Null, "-1" or "" is ignored, and a pair without '+' is skipped. A
	 * slot that already exists keeps its first value. Non-numeric parts raise
	 * NumberFormatException from Integer.parseInt.
	 */
	public final void parseSkillSlots(String skill)
	{
		String[] list;
		Integer index;
		String[] part;
		if(skill != null && !skill.equals("-1") && !skill.equals(""))
                    if((list = GameUtil.splitString(skill, '-')) != null){
			for(int i = 0; i < list.length; i++){
                            if((part = GameUtil.splitString(list[i], '+')) != null && part.length > 1){
				if(slotSkills == null)
				{
					slotSkills = new Hashtable();
				}
				index = new Integer(Integer.parseInt(part[0]));
				if(!slotSkills.containsKey(index)){
                                    slotSkills.put(index, new Integer(Integer.parseInt(part[1])));
                                    if(slotSprites == null)
					{
					slotSprites = new Hashtable();
					}
					// A sprite is built only for a new slot. It comes from the shared res89 sheet
					// and loops the given sequence forever (repeat -1).
					if(!slotSprites.containsKey(index))
											{
					AnimationPlayer ash = GameManager.res89.createState();
					ash.playSequence(Integer.parseInt(part[1]), -1);
					slotSprites.put(index, ash);
                                    }
                                }
                            }
                        }
                    }
	}

	/**
	 * Both tables must exist; otherwise nothing is removed.
	 */
	public final void removeSlot(Integer slot)
	{
		if(slotSkills != null && slotSprites != null)
		{
			if(slotSkills.containsKey(slot))
			{
				slotSkills.remove(slot);
			}
			if(slotSprites.containsKey(slot))
			{
				slotSprites.remove(slot);
			}
		}
	}

	/**
	 * Reads elements 0 and 1 of the array from GameUtil.splitWord as inclusive bounds. With bounds
	 * 5 and 9, a value of 5 or 9 passes and 10 fails. A null array gives false.
	 */
	public static boolean isInRange(int destroy, int monsterHit)
	{
		int[] mask;
		if((mask = GameUtil.splitWord(monsterHit)) != null)
		{
			if(destroy >= mask[0] && destroy <= mask[1])
			{
				return true;
			}
		}
		else
		{
			return false;
		}
		return false;
	}

	/**
	 * Runs only while width or height is still 0, so sizes set earlier are kept. The first patch
	 * box, after anchor, scale and translation, decides only whether createSpriteFor is consulted.
	 * That call uses mode 2 for the player or a tower and mode 1 otherwise. Without a box the
	 * defaults are 20 by 40. Both fields are bytes, so sizes above 127 do not fit.
	 */
	public final void initHitBox()
	{
		AnimationPlayer animationPlayer;
		if(sprite != null && sprite.animData != null)
		if(width == 0 || height == 0)
		{
			Rect rect = null;
			animationPlayer = sprite;
			// An empty sequence gives no box, and the 20 by 40 defaults apply.
			if(0 >= animationPlayer.getSequenceLength())
			{
				rect = null;
			}
			else
			{
				Rect bounds;
				(bounds = new Rect(animationPlayer.animData.patches[0].boxes[0])).transform(animationPlayer.anchor);
				bounds.scale(animationPlayer.scaleX, animationPlayer.scaleY);
				bounds.translate(animationPlayer.x, animationPlayer.y);
				Rect rect2 = bounds;
				rect = rect2;
			}
			Rect hit = rect;
			if(rect != null)
			{
				hit = sprite.createSpriteFor(!(isPlayer()||isTower())?1:2);
			}
			if(width == 0)
			{
				width = (byte)((hit != null) ? hit.width() : 20);
			}
			if(height == 0)
			{
				height = (byte)((hit != null) ? hit.height() : 40);
			}
		}
	}

	public int getActionId()
	{
		return actionId;
	}

	public void setActionId(int actionId)
	{
		this.actionId = actionId;
	}

	public final int getMaxHp()
	{
		return maxHp;
	}

	public final int getLevel()
	{
		return level;
	}

	public final void setMoveSpeed(byte speed)
	{
		moveSpeed = speed;
	}

	public final Actor getTarget()
	{
		return target;
	}

	public void setTarget(Actor target)
	{
		this.target = target;
	}

	/**
	 * The x comes from the sprite when there is one, but getY always returns posY.
	 */
	public final int getX()
	{
		if(sprite == null)
		{
			return posX;
		}
		return sprite.x;
	}

	/**
	 * Updates only sprite.x. posX and tileRow are unchanged, and without a sprite the call does
	 * nothing.
	 */
	public final void setX(int x)
	{
		if(sprite != null){
			sprite.x = x;
                }
	}

	/**
	 * Sprite, posX and posY move together. tileRow is posY divided by (tileSizeY / tileStepX):
	 * with 32 and 2 the divisor is 16, so posY 100 gives row 6. The check skips this while either
	 * setting is 0.
	 */
	public final void setPosition(int x, int y)
	{
		if(sprite != null)
		{
			sprite.setPosition(x, y);
		}
		posX = x;
		posY = y;
		if(GameManager.tileSizeY != 0 && GameManager.tileStepX != 0)
		{
			tileRow = (byte)(posY / (GameManager.tileSizeY / GameManager.tileStepX));
		}
		if(activeEffect != null)
		{
			activeEffect.updatePosition();
		}
		if(selectionSprite != null)
		{
			selectionSprite.setPosition(x, y);
			selectionSprite.anchor = sprite.anchor;
		}
	}
	
	protected final void onReset()
	{
	}

	public final int getY()
	{
		return posY;
	}

	public final void setY(int y)
	{
		posY = y;
	}

	public final void setMoveDirection(int dir)
	{
		moveDirection = dir;
	}

	/**
	 * Only the first sheet is used; once a sprite exists, later calls change nothing.
	 */
	public void loadSprite(AnimationData spriteSheet)
	{
		if(sprite == null)
		{
			if(spriteSheet != null)
			{
				sprite = spriteSheet.createState();
				spriteLoaded = true;
			}
		}
	}
	
	/**
	 * Reads the frame id as a bitmask. isBlocked is set only when bit 0x200 is on and it was
	 * clear, so two calls in a row on such frames set it and then clear it. Effect bits are tested
	 * in a fixed order and only the first match starts an effect, because each branch returns. The
	 * effect id equals the bit position: 0x8 gives 3, 0x2000 gives 13 and 0x80000000 gives 31. A
	 * frame with both 0x8 and 0x20 starts only effect 3.
	 */
	public final void onChanged()
	{
		if(sprite != null)
		{
			int mask = sprite.getFrameId();
                        if((mask & 0x200) != 0 && !isBlocked){
			    isBlocked = true;
                        }else{
                            isBlocked = false;
                        }
                        if((mask & 0x100) != 0){
                            if(!isAlerted)
			    {
			    isAlerted = true;
                            }
                        }else{
                            isAlerted = false;
                        }
                        if((mask & 0x8) !=0){
                        GameManager.startEffect((byte)3);
                        return;
                        }
                        if((mask & 0x20) !=0){
                        GameManager.startEffect((byte)5);
                        return;
                        }
                        if((mask & 0x10)!=0){
                        GameManager.startEffect((byte)4);
                        return;
                        }
                        if((mask & 0x2000) !=0){
                        GameManager.startEffect((byte)13);
                        return;
                        }
                        if((mask & 0x80000)!=0){
                        GameManager.startEffect((byte)19);
                        return;
                        }
                        if((mask & 0x100000)!=0){
                        GameManager.startEffect((byte)20);
                        return;
                        }
                        if((mask & 0x200000)!=0){
                        GameManager.startEffect((byte)21);
                        return;
                        }
                        if((mask & 0x400000)!=0){
                        GameManager.startEffect((byte)22);
                        return;
                        }
                        if((mask & 0x800000)!=0){
                        GameManager.startEffect((byte)23);
                        return;
                        }
                        if((mask & 0x1000000)!=0){
                        GameManager.startEffect((byte)24);
                        return;
                        }
                        if((mask & 0x2000000)!=0){
                        GameManager.startEffect((byte)25);
                        return;
                        }
                        if((mask & 0x20000000)!=0){
                        GameManager.startEffect((byte)29);
                        return;
                        }
                        if((mask & 0x40000000)!=0){
                        GameManager.startEffect((byte)30);
                        return;
                        }
                        if((mask & 0x80000000)!=0){
                        GameManager.startEffect((byte)31);
                        return;
                        }
		}
	}

	/**
	 * Requesting the current state again returns early, but it still runs the hang timer check. So
	 * a hanging player with auto enabled gets an inactive hangTimer switched on whenever action 86
	 * is requested, changed or not.
	 */
	public final void setAction(int state)
	{
		if(actionState == state)
		{
			if(isPlayer())
			{
			if(actionState==86){	
			if(((Player)this).hanging){
			if(((Player)this).autoEnabled){
			if(((Player)this).hangTimer!=null){
			if(!((Player)this).hangTimer.isActive()){
			((Player)this).hangTimer.setActive(true);			
			}
			}
			}
			}
			}
			}
			return;
		}
		actionState = state;
		if(isPlayer())
		{
			if(actionState==86){		
			if(((Player)this).hanging){
			if(((Player)this).autoEnabled){
			if(((Player)this).hangTimer!=null){
			if(!((Player)this).hangTimer.isActive()){
			((Player)this).hangTimer.setActive(true);			
			}	
			}
			}
			}
			}
		}
	}

	/**
	 * A target to the right gives anchor 2 (flipped) and moveDir -1; a target at the same x or to
	 * the left gives anchor 0 and 1.
	 */
	public final void updateFacing()
	{
		if(target == null)
		{
			return;
		}
		if(target.posX > posX)
		{
			setFlipped(true);
			moveDir = -1;
		}
		else
		{
			setFlipped(false);
			moveDir = 1;
		}
	}

	/**
	 * True once the body animation has stopped playing.
	 */
	public final boolean isEnabled()
	{
		if(!sprite.playing)
		{
			return true;
		}
		return false;
	}

	/**
	 * The frame is in map coordinates and the point in screen coordinates, so the camera offset is
	 * subtracted. For example, left 100 and right 140 with cameraX 60 accept x from 40 to 80.
	 * Reversed frames (left > right) are accepted too. Edges count as inside, and a missing frame
	 * gives false.
	 */
	public final boolean containsPoint(int x, int y)
	{
		int left, right, top, bottom;
		if(getFrame(0) != null)
		{
			int cameraX = GameManager.cameraX;
			int cameraY = GameManager.cameraY;
			left = getFrame(0).left - cameraX;
			right = getFrame(0).right - cameraX;
			top = getFrame(0).top - cameraY;
			bottom = getFrame(0).bottom - cameraY;
			if(left < right && x >= left && x <= right && top < bottom && y >= top && y <= bottom)
			{
				return true;
			}
			else if(left > right && x >= right && x <= left && top < bottom && y >= top && y <= bottom)
			{
				return true;
			}
		}
		else
		{
			return false;
		}
		return false;
	}

	/**
	 * Only the player draws these: one item icon per stored effect, from its hp, maxHp and level.
	 */
	public final void drawBubbles(Graphics g)
	{
		if(isPlayer())
		{
			if(effects != null)
			{
				SceneObject item;
				for(int i = 0; i < (effects.size() > 0?effects.size():0); i++)
				{
					if((item = (SceneObject)effects.elementAt(i)) != null){
						GameUtil.drawItemIcon(g, item.hp, item.maxHp, item.level);
					}
				}
			}
		}
	}

	/**
	 * Shown only for the player in action 95 with a spell whose maxValue and cost are both
	 * positive. Fill length is elapsed ms * 96 / cost, capped at 96; cost 2000 with 500 ms elapsed
	 * gives 24 pixels. The 100 by 5 black box gets two green rows with the yellow progress row
	 * between them.
	 */
	public void drawSkillBar(Graphics g)
	{
		if(isPlayer())
		{
			if(actionState == 95)
			{
				if(currentSpell == null || currentSpell.data == null)
				{
					return;
				}
				if(currentSpell.data.maxValue <= 0)
				{
					return;
				}
				if(currentSpell.data.cost <= 0)
				{
					return;
				}
				long now = System.currentTimeMillis();
				int elapsed = (int)(now - currentSpell.timestamp);	
				int progress = elapsed * 96 / currentSpell.data.cost;
                                int barLength = progress > 96 ? 96 : progress;
				g.setClip(0, 0, GameScreen.screenWidth, GameScreen.screenHeight);
				g.setColor(65535);
				g.drawString("Боец навыки:" + currentSpell.data.title, GameScreen.screenWidth / 2 - 50, GameScreen.screenHeight - 100, 0);
                                g.setColor(0);
				g.fillRect(GameScreen.screenWidth / 2 - 50, GameScreen.screenHeight - 80, 100, 5);
				g.setColor(65280);
				g.drawLine(GameScreen.screenWidth / 2 - 48, GameScreen.screenHeight - 79, GameScreen.screenWidth / 2 + 48, GameScreen.screenHeight - 79);
				g.drawLine(GameScreen.screenWidth / 2 - 48, GameScreen.screenHeight - 77, GameScreen.screenWidth / 2 + 48, GameScreen.screenHeight - 77);
				g.setColor(16776960);
				g.drawLine(GameScreen.screenWidth / 2 - 48, GameScreen.screenHeight - 78, GameScreen.screenWidth / 2 - 48 + barLength, GameScreen.screenHeight - 78);
        		}
		}
	}

	/**
	 * With auto set, the sheet comes from cacheA or from /spx/<name>.sprite and is cached. Its
	 * image comes from imageCache, bumping its count, or is loaded and cached. The filename must
	 * parse as a short for spriteId. The overlay loops sequence 1, and labelHeight is 50 minus its
	 * frame 0 top, so top -40 gives 90. With auto clear, only updateRefCount(false) runs and
	 * isCasting is cleared.
	 */
	public final void loadSpriteByName(String filename, boolean auto)
	{
		AnimationData spriteSheet = null;
		if(auto)
		{
			if(GameManager.cacheA.containsKey(filename))
			{
				spriteSheet = (AnimationData)GameManager.cacheA.get(filename);
			}else
			{
				spriteSheet = AnimationData.loadFromPath(GameUtil.concatTrimmed("/spx/", filename, ".sprite"));
			}
			if(spriteSheet != null)
			{
				if(!GameManager.cacheA.containsKey(filename))
				{
					GameManager.cacheA.put(filename, spriteSheet);
				}
				StringBuffer buf;
				(buf = new StringBuffer()).append(spritePath).append(filename).append(imageExt);
				Image sprite;
				if(GameManager.imageCache.containsKey(filename))
				{
					sprite = (Image)GameManager.imageCache.get(filename);
					GameManager.updateRefCount(filename, true);
				}
				else
				{
					GameManager.cacheMapImage(filename, GameUtil.loadCachedImage(spritePath, filename, 0, false));
					sprite = (Image)GameManager.imageCache.get(filename);
				}
				spriteSheet.images[0] = sprite;
				spriteId = Short.parseShort(filename);
				overlaySprite = spriteSheet.createState();
				overlaySprite.playSequence(1, -1);
				labelHeight = -overlaySprite.createFrame(0).top + 50;
			}
		}
		else
		{
			GameManager.updateRefCount(filename, false);
			isCasting = false;
		}
	}
        /**
         * Draw order is: status base and target cursor, touch picking, back children, the body (or
         * overlay or selection sprite), slot animation ticks, front children, overlay mover,
         * labels and hp bar, bubbles, and finally the active effect.
         */
        public void paint(Graphics g)
	{
		// Applies only in focus mode. There, a unit other than the player and the player's target
		// is skipped, and in gameState 78 every unit is skipped unless storyStep is 4 or 8.
		if(GameManager.focusMode && (this != (GameManager.gameState == 78 ? (Actor)GameManager.battleSprite : (Actor)GameManager.playerSprite).target && !isPlayer() || GameManager.gameState == 78 && GameManager.storyStep != 4 && GameManager.storyStep != 8))
		{
			return;
		}
		// For the player, creatures and walls, isOnScreen is not recomputed here and keeps its
		// current value.
		if(!isPlayer() && !isCreature() && !isWall())
		{
			isOnScreen = (GameManager.isOnScreen(getX(), posY, width, height));
		}
		// Heroes with kind2 4, 13, 64, 3, 61, 62 or 12 draw nothing until spriteLoaded is set.
		if(isOnScreen && (spriteLoaded || !isHero() || ((BattleUnit)this).kind2 != 4 && ((BattleUnit)this).kind2 != 13 && ((BattleUnit)this).kind2 != 64 && ((BattleUnit)this).kind2 != 3 && ((BattleUnit)this).kind2 != 61 && ((BattleUnit)this).kind2 != 62 && ((BattleUnit)this).kind2 != 12))
		{
			// A tower whose side mode is 2 skips its base sprite and cursor. The player's base
			// uses uiSprite4 and every other unit uses uiSprite1.
			if((!isTower() || ((this.isRightSide) ? GameManager.rightTowerMode != 2 : GameManager.leftTowerMode != 2)) && isRendered && showStatus)
			{
				GameManager.scratchCanvas.setGraphics(g);
				if(isCreature())
				{
					GameManager.uiSprite1.draw(GameManager.scratchCanvas, getX() - GameManager.cameraX + GameManager.shakeY, posY - GameManager.cameraY + GameManager.shakeX);
				}
				else if(isTower())
				{
					GameManager.uiSprite1.draw(GameManager.scratchCanvas, getX() - GameManager.cameraX + GameManager.shakeY, posY - GameManager.cameraY + GameManager.shakeX);
				}
				else if(isPlayer())
				{
					GameManager.uiSprite4.draw(GameManager.scratchCanvas, getX() - GameManager.cameraX + GameManager.shakeY, posY - GameManager.cameraY + GameManager.shakeX);
				}
				else
				{
					GameManager.uiSprite1.draw(GameManager.scratchCanvas, posX - GameManager.cameraX + GameManager.shakeY, posY - GameManager.cameraY + GameManager.shakeX);
				}
				if(GameManager.playerSprite != null && GameManager.playerSprite.target != null)
				{
					if(this == GameManager.playerSprite.target)
					{
						GameManager.scratchCanvas.setGraphics(g);
						// The cursor is drawn under the player's current target and advanced one
						// frame each paint.
						GameManager.cursorA.draw(GameManager.scratchCanvas, getX() - GameManager.cameraX + GameManager.shakeY, posY - GameManager.cameraY + GameManager.shakeX);
						GameManager.cursorA.update();
					}
				}
			}
			// Picking needs mode 3 with no menu, dialog or pause, and a pointer inside the view. A
			// first tap on a unit makes it the player's target; a second tap on the same unit acts
			// on it.
			if(GameScreen.touchMode && !isPlayer())
			{
				if(GameScreen.touchMode && !GameManager.menuOpen && !GameManager.dialogOpen && !GameScreen.paused && GameScreen.mode == 3)
				{
					int pickX = GameScreen.pointerX;
					int pickY = GameScreen.pointerY;
					if(pickX > 0 && pickY > 0 && pickX <= GameScreen.screenWidth && pickY <= GameScreen.viewHeight)
					{
						if(containsPoint(pickX, pickY) && !isTargetLocked)
						{
							isTargetLocked = true;
							if(isTower())
							{
								// A left-side tower cannot be picked under system setting 0 = 2,
								// which shows a notice. Otherwise game settings 1 and 2 restrict
								// picking to the right side and the left side respectively.
								if(GameScreen.systemSettings[0] == 2 && !this.isRightSide)
								{
									ScriptParser.queueNotice("Переключатель режима лагерь,может заблокировать враждебные лагеря и бойцов!");
								}
								else if((GameScreen.gameSettings[1] == 0 || this.isRightSide) && (GameScreen.gameSettings[2] == 0 || !this.isRightSide))
								{
									if(GameManager.playerSprite.target != this)
									{
										GameManager.playerSprite.setCurrentTarget(this);
										Player.hasTarget = true;
									}
									else
									{
										GameManager.interactWithTarget();
									}
								}
							}
							else if(isWall())
							{
								if(GameManager.playerSprite.target != this)
								{
									GameManager.playerSprite.setCurrentTarget(this);
									Player.hasTarget = true;
								}
								else
								{
									// A second tap on a wall queues skill 94 and walks the player
									// to it.
									Player.queuedSkill = 94;
									isSelected = true;
									GameManager.playerSprite.moveTo(posX, posY);
									GameScreen.pendingAction = 8;
								}
							}
							else if(isHero())
							{
								boolean abort;
								// Heroes react only when their abort() returns true; a second tap
								// queues skill 0.
								if((abort = ((BattleUnit)this).abort()))
								{
									if(GameManager.playerSprite.target != this)
									{
										GameManager.playerSprite.setCurrentTarget(this);
										Player.hasTarget = true;
									}
									else
									{
										GameScreen.pendingAction = 8;
										Player.queuedSkill = 0;
										isSelected = true;
										GameManager.playerSprite.moveTo(posX, posY);
									}
								}
							}
							else if(GameScreen.systemSettings[0] == 1)
							{
								// Under system setting 0 = 1, creatures cannot be picked and a
								// notice is queued instead.
								ScriptParser.queueNotice("PK модель не может заблокировать монстра, перейти!");
							}
							else if(isCreature())
							{	
								if(GameManager.playerSprite.target != this)
								{
									GameManager.playerSprite.setCurrentTarget(this);
									Player.hasTarget = true;
								}
								else
								{  
									GameScreen.pendingAction = 8;
									Player.queuedSkill = 94;
									isSelected = true;
									GameManager.playerSprite.moveTo(posX, posY);
								}
							}
						}
					}
				}
			}
			// Back pass first, so children behind the unit are covered by the body drawn next.
			drawChildren(g, false);
			// The body is skipped for heroes while heroDrawMode is 1 and for towers whose side
			// mode is not 0.
			if(this.sprite != null && (!isHero() || GameManager.heroDrawMode != 1) && (!isTower() || ((this.isRightSide) ? GameManager.rightTowerMode == 0 : GameManager.leftTowerMode == 0)))
			{
				// While casting, the overlay anchor follows the body's facing and the body is
				// drawn offset by the overlay's frame 0 top-left. The overlay advances only when
				// that frame exists.
				if(this.isCasting)
				{
					if(this.overlaySprite != null)
					{
						if(this.isFlipped())
							this.overlaySprite.anchor = 2;
                                                else
							this.overlaySprite.anchor = 0;
                                                this.overlaySprite.draw(GameManager.scratchCanvas, getX() - GameManager.cameraX, this.posY - GameManager.cameraY);
                                                this.behaviorState = this.overlaySprite.createFrame(0);
						if(this.behaviorState != null)
						{
							this.sprite.draw(GameManager.scratchCanvas, getX() + this.behaviorState.left - GameManager.cameraX, this.posY + this.behaviorState.top - GameManager.cameraY);
							this.overlaySprite.update();
						}

					}
				}
				else
				{
					// A selection sprite replaces the body. Otherwise the body draws only while
					// showLabels is true, which flag 18 clears.
					boolean selectionDrawn = false;
					if(this.selectionSprite != null)
					{
						this.selectionSprite.draw(GameManager.scratchCanvas, this.selectionSprite.x - GameManager.cameraX + GameManager.shakeY, this.selectionSprite.y - GameManager.cameraY + GameManager.shakeX);
						this.selectionSprite.update();
						selectionDrawn = true;
					}
					if(!selectionDrawn && this.sprite != null && this.showLabels)
					{
						this.sprite.draw(GameManager.scratchCanvas, getX() - GameManager.cameraX + GameManager.shakeY, this.posY - GameManager.cameraY + GameManager.shakeX);
					}
        			}
			}
			this.updateSlots();
			drawChildren(g, true);
			if(this.overlayEffect != null)
			{
				this.overlayEffect.draw(g);
			}
			// Creatures show their bar and label only when damaged, or when the player's target
			// has the same unitId. Other kinds never show a bar.
			if(!this.isCreature() || this.currentHp < this.maxHp || GameManager.playerSprite.target != null && GameManager.playerSprite.target.unitId == this.unitId)
			{
				int drawX = this.getX() - GameManager.cameraX;
				int drawY = this.posY - this.getLabelY() - GameManager.cameraY;
				if(this.isCreature())
				{
					// maxHp + 1 keeps the divisor above zero. 60 of 120 hp gives 3000 / 121 = 24
					// pixels of the 50-pixel bar.
					int hpBarWidth = (this.currentHp * 50) / (this.maxHp + 1);
					g.setColor(16711680);
					g.fillRect(drawX - 25, drawY + GameUtil.lineHeight, hpBarWidth, 4);
					g.setColor(0);
					g.drawRect(drawX - 25, drawY + GameUtil.lineHeight, 50, 4);
					if(this.labelText != null && this.showStatus && GameScreen.gameSettings != null)
					{
					    GameUtil.drawOutlinedString(g, this.labelFont, 0, this.labelText, drawX, drawY, 17);
					}
				}
				else if((this.isHero() || this.isWall()) && this.labelText != null && this.showStatus && GameScreen.gameSettings != null)
				{
				GameUtil.drawOutlinedString(g, this.labelFont, 0, this.labelText, drawX, drawY, 17);
				}
			}

			// Every bubble gets the same anchor, 24 left of and 50 above the unit; each
			// FloatingText offsets itself.
			if(this.bubbles != null)
			{
				int bubbleX = this.getX() - GameManager.cameraX - 24;
				int bubbleY = this.posY - GameManager.cameraY - 50;
				for(int i = 0; i < this.bubbles.size(); i++)
				{
					FloatingText bubble = (FloatingText)this.bubbles.elementAt(i);
					bubble.draw(g, bubbleX, bubbleY);
				}
			}
			if(this.activeEffect != null && this.showStatus)
			{
				SceneObject thing = this.activeEffect;
				if(thing.sprite != null)
				{
					thing.sprite.draw(GameManager.scratchCanvas, thing.sprite.x - GameManager.cameraX + GameManager.shakeY, thing.sprite.y - GameManager.cameraY + GameManager.shakeX);
					thing.sprite.update();
				}
			}
		}
	}
        /**
         * No position is passed, so each slot sprite draws where setSlotPosition last put it.
         * Nothing is drawn while a selection sprite is shown.
         */
        public final void drawSlot(Integer slotId)
	{
		if(slotSprites != null && slotSkills != null && selectionSprite == null)
		{
			if(slotSprites.containsKey(slotId))
			{
				AnimationPlayer slotSprite = (AnimationPlayer)slotSprites.get(slotId);
				slotSprite.draw(GameManager.scratchCanvas);
			}
		}
	}
        /**
         * Only units other than creatures, walls and heroes animate slots. The slot table is
         * joined into a '|'-separated string whose tokens are parsed back as integer keys, and the
         * matching sprites advance one frame. Tokens must be numeric.
         */
        public final void updateSlots()
	{
			if(!isCreature() && !isWall() && !isHero())
			{
					String skillIds;
					String[] tokens;
					if(showLabels && showStatus && slotSprites != null && slotSkills != null && selectionSprite == null
							&& (skillIds = GameUtil.joinTableValues(slotSprites, false, true)) != null && !skillIds.equals("-1") && !skillIds.equals("")
							&& (tokens = GameUtil.splitString(skillIds, '|')) != null)
					{
						int i = tokens.length;
						while(--i >= 0)
						{
							if(tokens[i] != null && !tokens[i].equals("-1") && !tokens[i].equals(""))
							{
								Integer slotKey = new Integer(Integer.parseInt(tokens[i]));
								if(slotSprites.containsKey(slotKey))
								{
									AnimationPlayer slotSprite = (AnimationPlayer)slotSprites.get(slotKey);
									slotSprite.update();
								}
							}
						}
					}
			}
		}
	/**
	 * Off-screen units get no bubble. After inserting at the front, invisible bubbles are dropped
	 * from the tail until a visible one is found or the loop index reaches the shrinking size.
	 * With [new, a visible, b hidden, c hidden], c and then b are removed and a stops the loop.
	 */
	public final void addEffectBubble(int type, int level)
	{
		if(!this.isOnScreen)
			return;
		FloatingText bubble = FloatingText.create(type, level);
		bubble.mirrored = this.toggle;
		bubble.target = this;
		this.toggle = !this.toggle;
		this.bubbles.insertElementAt(bubble, 0);
		for(int i = 0; i < this.bubbles.size(); i++)
		{
			FloatingText last = (FloatingText)this.bubbles.lastElement();
			if(last.visible)
				break;
			this.bubbles.removeElement(last);
		}

	}

	/**
	 * Differs from addEffectBubble: no on-screen check, no target is set, and a null vector is
	 * recreated.
	 */
	public final void addNamedBubble(int kind, int amount, String label)
	{
		FloatingText bubble = FloatingText.createWithText(kind, amount, label);
		bubble.mirrored = this.toggle;
		this.toggle = !this.toggle;
		if(this.bubbles == null)
		{
			this.bubbles = new Vector();
		}
		this.bubbles.insertElementAt(bubble, 0);
		for(int i = 0; i < this.bubbles.size(); i++)
		{
			FloatingText last = (FloatingText)this.bubbles.lastElement();
			if(last.visible)
			{
				break;
			}
			this.bubbles.removeElement(last);
		}
	}

	// Children behind the unit are drawn in the back pass, the rest in the front pass.
	private void drawChildren(Graphics g, boolean front)
	{
		// Children other than kind 1 are split by y. Those above the unit (smaller posY) draw in
		// the back pass and the rest in the front pass. Kind 1 children pass the else-if test
		// whatever their y.
		if(this.children == null)
		{
			return;
		}
		int count = this.children.size();
		if(count <= 0)
		{
			return;
		}
		for(int i = 0; i < count; i++)
		{
			PathMover child = (PathMover)this.children.elementAt(i);
			if(!front && child.kind != 1)
			{
				if(child.posY < this.posY)
				{
					child.draw(g);
				}
			}
			else if(child.posY >= this.posY || child.kind == 1)
			{
				child.draw(g);
			}
		}
	}

	/**
	 * False for heroes whose kind2 is 2 or 5, or 1 while dirty; every other unit is active.
	 */
	public final boolean isActiveState()
	{
		if(this.isHero() && (((BattleUnit)this).kind2 == 2 || ((BattleUnit)this).kind2 == 1 && ((BattleUnit)this).dirty || ((BattleUnit)this).kind2 == 5))
		{
			return false;
		}
		return true;
	}

	/**
	 * All children update first; then a backward pass sends hits for finished children and removes
	 * them. Going backwards keeps unvisited indices stable after removal. The size check stops the
	 * pass if an update shrank the vector. Children appended during an update lie beyond count and
	 * wait until the next tick.
	 */
	public final void updateChildren()
	{
		if(this.children == null)
		return;
	  int count = this.children.size();
                if(count <= 0)  {
                    return;
                }
                for(int i = 0; i < count; i++) {
                  ((PathMover)this.children.elementAt(i)).update();
                }
                for(int i = count; (i > 0) & (i <= this.children.size()); i--) {
                        PathMover child;
                        if((child = (PathMover)children.elementAt(i - 1)).finished)  {
                                child.sendHits();
                                children.removeElementAt(i - 1);
                        }
                }
	}

	/**
	 * Removes only the first child whose frame equals id, and resets the alert, child index (-1)
	 * and dirty markers.
	 */
	protected final void removeChildById(int id)
	{
        for(int i = 0; i < this.children.size(); i++)
		{
			if(this.getChild(i).getFrame() == id)
			{
				this.children.removeElementAt(i);
				this.children.trimToSize();
				this.isAlerted = false;
				this.childIndex = (-1);
				this.childDirty = false;
				break;
			}
		}
	}
        /**
         * Scans backwards so removals do not skip entries. Each kind 1 child is flagged finished
         * before removal, so holders of a reference see it as done.
         */
        protected final void removeTempChildren()
	{
		if(this.children == null)
		{
			return;
		}
        for(int size = this.children.size(); --size >= 0;)
		{
			if(this.getChild(size).kind == 1)
			{
				this.getChild(size).finished = true;
				this.childDirty = false;
				this.children.removeElementAt(size);
			}
		}
	}

	protected final void clearOverlay()
	{
		this.overlayEffect = null;
	}

	/**
	 * Anchor 2 is what isFlipped reports as flipped.
	 */
	public void setFlipped(boolean flip)
	{
		if(flip)
		{
			this.sprite.anchor = 2;
		}
		else
		{
			this.sprite.anchor = 0;
		}
	}

	public final boolean isFlipped()
	{
		if(this.sprite != null && this.sprite.anchor == 2)
		{
			return true;
		}
		return false;
	}

	/**
	 * Returns the sequence id at the current animIndex, which playAnimation compares against;
	 * without a sprite it returns -1.
	 */
	public final int getCurrentFrame()
	{
		if(this.sprite != null)
		{
			int seqId;
			return seqId = (this.sprite.getSequenceId(this.sprite.animIndex));
		}
        else
		{
			return -1;
		}
	}

	/**
	 * Directions are 1 up, 2 right, 3 down and 4 left; moving right sets anchor 2 and moving left
	 * anchor 0. Needs isReady and canUpdate. Any other direction leaves both deltas at 0, so the
	 * current spot itself is tested.
	 */
	public boolean tryMove()
	{
		if(this.isReady && this.canUpdate)
        {
			if (this.moveDirection != -1)
            {
				int deltaX = 0;
                int deltaY = 0;
                switch(this.moveDirection)
				{
				case 1:
				   deltaY = -(this.moveSpeed * this.moveStep);
					break;
				case 2:
				   deltaX = this.moveSpeed * this.moveStep;
                    this.sprite.anchor = 2;
					break;
				case 3:
                    this.moveDirection = 3;
                    deltaY = this.moveSpeed * this.moveStep;
					break;
				case 4:
				    this.moveDirection = 4;
                    this.sprite.anchor = 0;
					deltaX = -(this.moveSpeed * this.moveStep);
					break;
				}
				if(this.canPlaceAt(this.getX() + deltaX, this.posY + deltaY))
				{
					// This runs before setPosition, because it compares the zone of the old x with
					// the new one.
					this.checkTerrainChange(this.getX() + deltaX);
					this.setPosition(this.getX() + deltaX, this.posY + deltaY);
					this.isPathClear = true;
					return true;
				}
			}
        }
		return false;
	}

	/**
	 * Same step rules as tryMove but with no side effects: no facing change and no movement.
	 */
	public final boolean canMoveDir(int dir)
	{
		if(dir != -1)
		{
			int deltaX = 0;
                        int deltaY = 0;
				switch(dir)
				{
				case 1:
				   deltaY = -(this.moveSpeed * this.moveStep);
					break;
				case 2:
				   deltaX = this.moveSpeed * this.moveStep;
					break;
				case 3:
                    deltaY = this.moveSpeed * this.moveStep;
					break;
				case 4:
					deltaX = -(this.moveSpeed * this.moveStep);
					break;
				}
			    if(this.canPlaceAt(this.getX() + deltaX, this.posY + deltaY))
				{
					return true;
				}
        }
		return false;
	}

	/**
	 * Only the player with zoomLevel above 0 is affected. While longTimer is idle, a zone crossing
	 * switches layers, records the floor, sends flushm with the new floor and starts both timers.
	 * While it runs, crossings only switch layers, passing false.
	 */
	public final void checkTerrainChange(int newX)
	{
		if(!GameManager.longTimer.isActive() && this instanceof Player && GameManager.zoomLevel > 0)
        {
			byte fromFloor;
			byte toFloor;
			if((fromFloor = GameManager.zoneOf(this.getX())) != (toFloor = GameManager.zoneOf(newX)))
            {
				((Player)this).setLayer(fromFloor, toFloor, true);
				Player.currentFloor = toFloor;
				GameManager.sendCommand("flushm", String.valueOf(0), String.valueOf(toFloor), null, null);
				GameManager.longTimer.setActive(true);
				GameManager.shortTimer.setActive(true);
			}
		}
		else if(this instanceof Player && GameManager.zoomLevel > 0)
        {
			byte fromFloor;
			byte toFloor;
			if((fromFloor = GameManager.zoneOf(this.getX())) != (toFloor = GameManager.zoneOf(newX)))
            {
				((Player)this).setLayer(fromFloor, toFloor, false);
			}
		}
	}

	/**
	 * A type already present is refreshed by hasEffect (with level -1, so count is kept) and not
	 * added twice. eff.owner is this unit, so applyFlag on the owner changes this unit. For the
	 * player, flag 1 during action 95 drops temporary children and returns to action 86. A level
	 * other than -1 makes the effect the drawn one and restarts its sprite.
	 */
	public final void addEffect(int type, int level, byte flags, String name, short duration)
	{
		if(this.hasEffect(type, -1, flags))
        {
			return;
		}
		SceneObject eff;
		if((eff = SceneObject.create(type, level, flags, name, duration)) != null)
		{
			eff.owner = this;
			eff.updatePosition();
			if(this.isPlayer())
            {
				if(this.effects == null)
                {
					this.effects = new Vector();
				}
				this.effects.addElement(eff);
				((Player)this).layoutItems();
				if(flags != -1)
                {
					if(flags == 1)
                    {
						if(this.actionState == 95)
                        {
							Actor unit = (Actor)this;
							unit.removeTempChildren();
							if(!unit.isPlayer()&&!unit.isTower())
                            {
								unit.playAnimation(1, -1);
								unit.actionState = 86;
							}
							else
                            {
								// The animation index comes from getTypeRank, for example kindId 6
								// plays sequence 3.
								unit.playAnimation(Actor.getTypeRank(unit.kindId), -1);
								unit.actionState = 86;
							}
						}
					}
					((Actor)(Player)eff.owner).applyFlag(-1, flags, true);
				}
			}
			else
            {
				if(this.effects == null)
                {
					this.effects = new Vector();
				}
				this.effects.addElement(eff);
				if(flags != -1)
                {
					eff.owner.applyFlag(-1, flags, true);
				}
			}
			if(level != -1)
            {
				this.activeEffect = eff;
				this.activeEffect.sprite.setFrameIndex(0);
			}
		}
	}

	/**
	 * Units other than the player and towers only compare the active effect's kind, with no side
	 * effects. The player and towers scan newest first; a match restarts its sprite, stores level
	 * as count unless it is -1, and reapplies flags unless they are -1.
	 */
	public final boolean hasEffect(int type, int level, short flags)
	{
		if(!isPlayer()&&!isTower())
		{
			if(this.activeEffect != null)
			{
				if(this.activeEffect.kind == type)
				{
					return true;
				}
			}
		}
		else if (this.effects != null)
        {
			int size = this.effects.size();
			while(--size >= 0)
			{
				if(((SceneObject)this.effects.elementAt(size)).kind == type)
				{
					SceneObject eff;
					(eff = (SceneObject)this.effects.elementAt(size)).sprite.setFrameIndex(0);
					if(level != -1)
					{
						eff.count = level;
					}
					if(flags != -1)
					{
						eff.owner.applyFlag(-1, flags, true);
					}
					return true;
				}
			}
		}
		return false;
	}
	
	/**
	 * The player with a target always gets 4; otherwise the kindId table applies, with 1 for
	 * unknown kinds.
	 */
	public final int getAttackRange()
	{
		if(this.isPlayer() && this.target != null)
		{
			return 4;
		}
		switch(this.kindId)
		{
		case 1:
			return 1;
		case 2:
			return 2;
		case 3:
			return 2;
		case 4:
			return 2;
		case 5:
			return 1;
		case 6:
			return 3;
		default:
			return 1;
		}
	}

	/**
	 * Unknown kinds, including kindId 0, get 10.
	 */
	public final int getCooldown()
	{
		switch(this.kindId)
		{
		case 1:
			return 7;
		case 2:
			return 7;
		case 3:
			return 5;
		case 4:
			return 5;
		case 5:
			return 7;
		case 6:
			return 6;
		default:
			return 10;
		}
	}

	/**
	 * Kinds 1, 3 and 5 keep the input, and every other kind returns 20. Input 35 gives 35 for kind
	 * 3 and 20 for kind 2.
	 */
	public final int getStatScaled(int value)
	{
		switch(this.kindId)
		{
		case 1:
			value *= 1;
			break;
		case 2:
			value = 20;
			break;
		case 3:
			value *= 1;
			break;
		case 4:
			value = 20;
			break;
		case 5:
			value *= 1;
			break;
		case 6:
			value = 20;
			break;
		default:
			value = 20;
			break;
		}
		return value;
	}

	public final int getSpeedClass()
	{
		int clazz;
		if(this.kindId == 0)
		{
			clazz = 1;
		}
		else
		{
			clazz = 75;
		}
		return clazz;
	}

	/**
	 * Same table as getAttackRange without the player case; unknown kinds give 1.
	 */
	public static int getTypeRank(byte kind)
	{
		int result = 1;
		switch(kind)
		{
		case 1:
			result = 1;
			break;
		case 2:
			result = 2;
			break;
		case 3:
			result = 2;
			break;
		case 4:
			result = 2;
			break;
		case 5:
			result = 1;
			break;
		case 6:
			result = 3;
			break;
		}
		return result;
	}

	/**
	 * Frame slots: 2 for attack, 1 for move and hit, 0 for the default box.
	 */
	public final Rect getAttackFrame()
	{
		return this.getFrame(2);
	}

	public final Rect getMoveFrame()
	{
		return this.getFrame(1);
	}

	public final Rect getHitFrame()
	{
		return this.getFrame(1);
	}

	public final Rect getDefaultFrame()
	{
		return this.getFrame(0);
	}

	/**
	 * Null when there is no sprite or sheet, or when the current action has no pixel data.
	 */
	private Rect getFrame(int type)
	{
		Rect frame = null;
		if(this.sprite != null)
		{
			if(this.sprite.animData != null)
			{
				if(this.sprite.animData.actions[this.sprite.animIndex].pixelData.length == 0)
				{
					return null;
				}
				frame = this.sprite.createFrame(type);
			}
		}
		return frame;
	}

	public final boolean isPlayer()
	{
		boolean result;
		if(this == (GameManager.gameState == 78 ? (Actor)GameManager.battleSprite : (Actor)GameManager.playerSprite))
		{
			result = true;
		}
		else
		{
			result = false;
		}
		return result;
	}

	/**
	 * Unset units (kind -1) match none of the four kind tests.
	 */
	public final boolean isCreature()
	{
		boolean ok;
		if(kind == 1)
		{
			ok = true;
		}
		else
		{
			ok = false;
		}
		return ok;
	}

	public final boolean isTower()
	{
		boolean ok;
		if(kind == 0)
		{
			ok = true;
		}
		else
		{
			ok = false;
		}
		return ok;
	}

	public final boolean isWall()
	{
		boolean ok;
		if(kind == 2)
		{
			ok = true;
		}
		else
		{
			ok = false;
		}
		return ok;
	}

	public final boolean isHero()
	{
		boolean ok;
		if(kind == 3)
		{
			ok = true;
		}
		else
		{
			ok = false;
		}
		return ok;
	}

	/**
	 * While casting, the label sits above the overlay rather than at labelOffset.
	 */
	public final int getLabelY()
	{
		if(isCasting)
		{
		return labelHeight;
		}
		return labelOffset;
	}

	/**
	 * Called with the source unit, the amount and extra data; each subclass defines how damage
	 * applies.
	 */
	public abstract void applyDamage(Actor source, int value, int[] data);

	/**
	 * Tests against the map width, not the camera. With width 20 and x -15 the right edge is -5,
	 * so the unit counts as off.
	 */
	protected final boolean isOffScreen()
	{
		int centerX = getX() + (width >> 1);
                int centerX2 = getX() - (width >> 1);
		boolean off = false;
		if(centerX >= 0 && centerX2 <= GameManager.mapWidthPx)
                {
			off = false;
                }
		else
                {
			off = true;
                }
                return off;
	}

	public void onDie()
	{
	}

	public final boolean isDisabled()
	{
		return false;
	}

	public final int getAttack()
	{
		return this.attack;
	}

	public final int getDefense()
	{
		return this.defense;
	}

	public final int getMaxStep()
	{
		return this.attackRange;
	}

	public final int getCost()
	{
		return this.cost;
	}
	/**
	 * A negative odd kindId gives a remainder of -1 and so returns false.
	 */
	public final boolean isOddKind()
	{
		boolean massive = false;
		if(kindId % 2 ==1){
		massive = true;
		}
		return massive;
	}

	public void onSpawn()
	{
	}

	/**
	 * Units that are not walkable always pass. Only the player is blocked, by a ready, invisible
	 * auxiliary mob with kind2 13 whose current frame contains the point; that sets isPathClear
	 * false and returns false.
	 */
	public boolean checkCollision(int x, int y)
	{
		if(!isWalkable)
			return true;
		if(isPlayer())
		{
			if(GameManager.auxMobs != null)
			{
				int i = GameManager.auxMobs.length;
				while(--i >= 0)
				{
					if(GameManager.auxMobs[i] != null)
					{
						if(GameManager.auxMobs[i].kind2 == 13 && GameManager.auxMobs[i].isReady && !GameManager.auxMobs[i].visible)
						{
							Rect frame = (GameManager.auxMobs[i]).sprite.createCurrentFrame();
							int px = x;
							int py = y;
							boolean overlapX = false;
                            boolean overlapX2 = false;
                            overlapX2 = frame.left < frame.right && px >= frame.left && px <= frame.right;
							if(overlapX2 && frame.top < frame.bottom)
							{
								overlapX = (py >= frame.top && py <= frame.bottom);
							}
							else if(frame.left > frame.right && px >= frame.right && px <= frame.left && frame.top < frame.bottom)
							{
								overlapX = (py >= frame.top && py <= frame.bottom);
							}
							if(overlapX)
							{
								isPathClear = false;
								return isPathClear;
							}
						}
					}
				}
			}
		}
		return true;
	}

	/**
	 * Needs the other creature to be ready, invisible, alive (currentHp >= 0), not in action 0 and
	 * overlapping this sprite, and this unit's target to be it. A controlled creature must also be
	 * targeting this unit. On success, this unit, which must be a Player for the cast, attaches to
	 * it.
	 */
	protected final boolean tryAttack(Creature other, boolean flag) {
        if(other != null && (!other.controlled || this == other.target) && target == other && other.isReady && other.currentHp >= 0 && !other.visible && other.actionState != 0
        		&& other.sprite.createCurrentFrame().intersects(this.sprite.createCurrentFrame())){
	other.isAttacking = false;
	((Player)this).attachTo(other);
	return true;
	}
        return false;
	}
        /**
         * Map bounds and tiles are checked before unit collisions, so a tile block returns before
         * any mob is scanned.
         */
        public boolean canPlaceAt(int x, int y)
	{
		boolean result = isPassable(x, y);
		if(!result)
                {
			return false;
                }
		if(!checkCollision(x, y))
                {
			return false;
                }
		return true;
	}

	/**
	 * Null-safe static forms of the kind tests: a null gives false.
	 */
	public static boolean isCreatureOf(Actor obj)
	{
		boolean kindCreature = false;
		if(obj == null)
			return false;
		
		if(obj.kind == 1)
			kindCreature = true;
		return kindCreature;
	}

	public static boolean isTowerOf(Actor obj)
	{
		boolean isTower = false;
		if(obj == null)
			return false;
		
		if(obj.kind == 0)
			isTower = true;
		return isTower;
	}

	public static boolean isWallOf(Actor obj)
	{
		boolean result = false;
		if(obj == null)
		{
			result = false;
			return result;
		}
		
		if(obj.kind == 2)
			result = true;

		return result;
	}

	public static boolean isHeroOf(Actor obj)
	{
		boolean isHero = false;
		if(obj == null)
			return false;
		
		if(obj.kind == 3)
			isHero = true;
		return isHero;
	}

	/**
	 * x must lie in [10, mapWidthPx) and y in (10, mapPixelH) for every unit. Units that are not
	 * walkable, or that are casting, skip the tile test. A cell yields two 1-based object indices,
	 * with 0 meaning none, and either object with passable 0 blocks.
	 */
	public final boolean isPassable(int x, int y) {
	    if(x >= GameManager.mapWidthPx||x < 10){
            return false;
            }
	    if(y >= GameManager.mapPixelH||y <= 10){
            return false;
            }
	    if(!isWalkable){
            return true;
            }
	    if(isCasting){
            return true;
            }
	    int cell = GameManager.tileGrid[GameManager.tileIndexAt(x, y)];
	    int lowerTile = GameManager.getTileIndex(cell) - 1;
	    int upperTile = GameManager.getTileFlag(cell) - 1;
            if(lowerTile != -1){
            if(GameManager.mapObjects[lowerTile].passable==0){
            return false;
            }
            }
            if(upperTile != -1){
            if(GameManager.mapObjects[upperTile].passable==0){
            return false;
            }
            }
            return true;
	}

	/**
	 * Stores the caller's array itself, so later changes by the caller show through.
	 */
	public final void setPathPoints(int[] pathPoints)
	{
		this.pathPoints = null;
		this.pathPoints = pathPoints;
	}

	/**
	 * Applies once, while labelOffset still equals its base of 15. With a frame 48 high it becomes
	 * 63; with no frame it becomes 15 << 2 = 60. The byte field holds values only up to 127.
	 */
	public final void updateScaling()
	{
		if(sprite != null)
		if(labelOffset == baseLabelOffset)
		{
			if(getFrame(0)!= null)
			{
					labelOffset = (byte)(labelOffset + getFrame(0).height());
					return;
			}
			labelOffset = (byte)(labelOffset << 2);
		}
	}

	/**
	 * The shared uiSprite1 is never driven from here. A different sequence resets the sprite to
	 * frame 0 before playing, while the same sequence only goes through playSequence.
	 */
	public void playAnimation(int seqIndex, int repeat)
	{
		if(sprite == GameManager.uiSprite1)
		{
			return;
		}
		if(seqIndex != getCurrentFrame())
		{
			sprite.reset();
			sprite.setFrameIndex(0);
			sprite.setAnimation(seqIndex);
			sprite.repeatCount = repeat;
			sprite.play();
		}
		else
		{
			sprite.playSequence(seqIndex, repeat);
		}
	}

	public final void addChild(PathMover pathMover)
	{
		children.addElement(pathMover);
	}

	public final PathMover getChild(int index)
	{
		return (PathMover)children.elementAt(index);
	}

	/**
	 * A null mover is ignored. Type 3 replaces the source's overlay mover instead of becoming a
	 * child of this unit.
	 */
	public final void spawnEffect(int type, SkillData def, Actor src)
	{
		PathMover mover;
		if((mover = PathMover.create(def, type, this, src, spriteData)) != null)
		{
			if(type == 3)
			{
				src.overlayEffect = mover;
				return;
			}
			addChild(mover);
		}
	}

	public void updateEffects()
	{
		if(this.behavior != null && !this.behavior.finished)
		{
			this.behavior.update();
		}
		else
		{
			this.behavior = null;
		}
	}
	/**
	 * A finished overlay is dropped without a final update.
	 */
	public final void tickOverlay()
	{
		if(this.overlayEffect != null)
		{
			if(this.overlayEffect.finished)
			{
				this.overlayEffect = null;
				return;
			}
			this.overlayEffect.update();
		}
	}

	/**
	 * An existing effect object is re-initialised rather than replaced.
	 */
	public void beginEffect(SkillData def, Actor src)
	{
		if(this.behavior == null)
		{
			this.behavior = new SkillEffect(def, src, this);
		}
		else
		{
			this.behavior.init(def, src, this);
		}
	}

	public final void setSpriteSet(AnimationData ssd)
	{
		spriteData = ssd;
	}

	// Skill 94 resolves to the unit's own spell; every other id comes from the shared table.
	public final SkillData getSkillData(int skillId)
	{
		// The fallback order is the default spell, then the player's first equipped skill, then
		// the current spell, then null.
		if(skillId == 94)
		{
			if(defaultSpell.data != null)
			{
				return defaultSpell.data;
			}
			if(isPlayer() && ((Player)this).equippedSkills != null && ((Player)this).equippedSkills[0] != null)
			{
				return ((Player)this).equippedSkills[0].data;
			}
			if(currentSpell != null)
			{
				return currentSpell.data;
			}
			return null;
		}
		return (SkillData)SpriteTables.cache.get(new Integer(skillId));
	}

	/**
	 * A positive id removes only the first match and clears its flag. If its sprite was visible,
	 * the newest remaining effect becomes active with its frame reset. An empty list sets both
	 * fields to null. id -1 removes everything backwards, clearing flags, and any other id does
	 * nothing.
	 */
	public final void removeEffectById(int id)
	{
		if(effects != null && id > 0)
		{
			boolean wasActive = false;
			for(int i = 0; i < effects.size(); i++)
			{
				SceneObject obj;
				if((obj = (SceneObject)effects.elementAt(i)).kind != id)
				{
					continue;
				}
				applyFlag(-1, (short)obj.flags, false);
				if(obj.sprite != null)
				{
					if(obj.sprite.visible)
					{
						wasActive = true;
					}
				}
				effects.removeElementAt(i);
				break;
			}
			if(effects.size() == 0)
			{
				effects = null;
				activeEffect = null;
			}
			else if(wasActive)
			{
				activeEffect = (SceneObject)effects.elementAt(effects.size() - 1);
				activeEffect.sprite.setFrameIndex(0);
			}
			// The player's item layout is redone only while an active effect remains.
			if(activeEffect != null)
			{
				if(GameManager.playerSprite != null)
				{
					if (this == GameManager.playerSprite)
                    {
						((Player)this).layoutItems();
					}
				}
			}
		}
		else if(effects != null && id == -1)
		{
			for(int i = effects.size() - 1; i >= 0; i--)
			{
				applyFlag(-1, (short)((SceneObject)effects.elementAt(i)).flags, false);
				effects.removeElementAt(i);
			}
			if(effects.size() == 0)
			{
				effects = null;
				activeEffect = null;
			}
		}
	}

	/**
	 * The first argument is not read. Codes 1, 2 and 4 set frozen, silenced and immobile; 5 and 16
	 * also lock input through MainScreen.busy; 17 does nothing; 18 hides the body. Turning a flag
	 * off restores its fields.
	 */
	private void applyFlag(int slot, short flag, boolean on)
	{
		switch(flag)
		{
		case 1:
			isFrozen = on;
			break;
		case 2:
			isSilenced = on;
			break;
		case 4:
			boolean movable;
			if(on)
			{
				movable = false;
			}
			else
			{
				movable = true;
			}
			isMovable = movable;
			break;
		// Turning flag 5 on clears temporary children, freezes movement and shows sheet 93,
		// looping sequence 10 at the unit's spot. It also stops the player's auto mode; the player
		// and towers return to action 86. Turning it off removes the sprite and reverses these
		// steps.
		case 5:
			if(on)
        {
				removeTempChildren();
				MainScreen.busy = false;
				isMovable = false;
				if(selectionSprite == null)
				{
					AnimationData sheet = null;
					// Sheet 93 comes from the ScriptParser cache when registered; otherwise it is
					// loaded and then registered with its images.
					if(ScriptParser.cache == null || !ScriptParser.cache.containsKey("93"))
					{
						sheet = AnimationData.loadFromPath(new StringBuffer().append(spritePath).append("93").append(spriteExt).toString());
					}
					else
					{
						sheet = ScriptParser.getSheet(ScriptParser.cache, "93");
					}
					if(sheet != null)
					{
						StreamUtil.loadImagesFor(sheet, spritePath, "", imageExt, null, null);
						ScriptParser.register("93", sheet, ScriptParser.cache);
						selectionSprite = sheet.createState();
					}
					selectionSprite.setPosition(getX(), posY);
					posX = getX();
					posY = posY;
					selectionSprite.playSequence(10, -1);
				}
				if(isPlayer())
				{
					((Player)this).disableAuto();
				}
				if(isPlayer() || isTower())
				{
					setAction(86);
					return;
				}
				else
				{
					return;
				}
			}
			selectionSprite = null;
			MainScreen.busy = true;
			isMovable = true;
			if(isPlayer())
			{
				((Player)this).enableAuto();
			}
			if(isPlayer() || isTower())
			{
				setAction(86);
				return;
			}
			return;
		// Flag 16 also clears canUpdate, so tryMove fails until the flag is removed.
		case 16:
			if(on)
            {
				MainScreen.busy = false;
				isMovable = false;
				canUpdate = false;
				removeTempChildren();
			}
			else
            {
				MainScreen.busy = true;
				isMovable = true;
				canUpdate = true;
			}
			break;
		case 17:
            break;
		case 18:
			boolean visible;
			if(on)
			{
				visible = false;
			}
			else
			{
				visible = true;
			}
			showLabels = visible;
                        if(on)
			{
				visible = false;
			}
			else
			{
				visible = true;
			}
                        // Towers also hide their status and drop out of the player's targeting.
                        // For the player, boostFollowers runs both when the flag turns on and when
                        // it turns off.
                        if(isTower()){
			showStatus = visible;
			if(!showStatus&&GameManager.playerSprite.target != null){
				if(GameManager.playerSprite.target==this){
					GameManager.playerSprite.clearTarget();
					}
				}
			break;
                        }else if(isPlayer()){
                        ((Player)this).boostFollowers();
			break;
                        }
		}
	}

	/**
	 * The newest bubble is mirrored when this unit is at or left of the other. For kinds 10 and
	 * 13, when the other is this unit itself, the comparison uses the target's x instead.
	 */
	protected final void updateFacingTo(Actor other)
	{
		if(other == null || this.bubbles == null || this.bubbles.size() <= 0)
		{
			return;
		}
		FloatingText first = (FloatingText)this.bubbles.elementAt(0);
		first.mirrored = this.getX() <= other.getX();
		if(first.kind != 10 && first.kind != 13)
		{
			return;
		}
		if(other != this)
		{
			return;
		}
		if(this.target == null)
		{
			return;
		}
		first.mirrored = this.getX() <= this.target.getX();
	}
}
