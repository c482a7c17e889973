/*
 * Plays one skill animation over several frames. init picks an origin point near the actors and
 * chooses a frameTable row by the skill's rarity. update, called once per tick, spawns hits at
 * that frame's offsets on the first tick of each frame and moves to the next frame every five
 * ticks. Types above 11 add PathMover children to the target, while lower types ask the target to
 * spawn effect 2. After the last frame the effect marks itself finished and clears a player
 * target's combo data. frameTable is static, so the row 12 that init rebuilds is shared by every
 * effect.
 */
package tortatro;

final class SkillEffect {

 private Actor target;
 private Actor source;
 SkillData skill;
 private byte skillType;
 private byte frameIndex;
 private byte frameCount;
 private int originX;
 private int originY;
 private boolean facingRight               = false;
 boolean finished                           = false;
 // Per skill type: frames of (dx, dy) offset pairs at which hits are spawned
 private static short[][][] frameTable      = 
                                     {{{0, 0}}, {{0, 0}}, {{0, 0}}, {{0, 0}}, 
                                            {{0, 0}}, {{0, 0}}, {{0, 0}}, 
                                            {{0, 0}}, {{0, 0}}, {{0, 0}}, 
                                            {{0, 0}}, {{0, 0}}, {{0, 0}, {40, 
                                            0}, {80, 0}, {120, 0}}, {{0, 0}, 
                                            {40, 0, -40, 0, 0, 40, 0, -40}, 
                                            {80, 0, -80, 0}}, {{0, 0}, {40, 0, 
                                            -40, 0, 0, 40, 0, -40}, {80, 0, 
                                            -80, 0}}, {{0, 0, 0, 0, 0, 0}}, {
                                            {0, -40, 0, 0, 0, 40}}};
 private int tickCounter                   = 0;

 /**
  * With a null skill nothing is set and frameCount stays 0, so the first update marks the effect
  * finished.
  */
 SkillEffect(SkillData skill, Actor source, Actor target) {
 if(skill == null) {
 return;
 } else {
 init(skill, source, target);
 }
 }

 /**
  * skill.rarity must be 0 to 16 to index frameTable, and target must be non-null. Types outside 12
  * to 16 keep their previous origin.
  */
 public final void init(SkillData skill, Actor source, Actor target) {
 if(skill == null) {
 return;
 } else {
 finished = false;
 this.target = target;
 this.source = source;
 this.skill = skill;
 skillType = skill.rarity;
 frameIndex = 0;
 frameCount = (byte)frameTable[skillType].length;
 facingRight = target.isFlipped();
 switch(skillType) {
 // Example: source at (100, 50) and target at (20, 10) give dx 40 and dy 20, so hits go at offsets
 // (0,0), (40,20), (80,40) and (120,60). dx is an absolute distance that update mirrors by facing,
 // while dy keeps its sign.
 case 12:
 originX = target.getX();
 originY = target.getY();
 int dx = 0;
 int dy = 0;
 if(source != null) {
 dx = Math.abs(source.getX() - target.getX()) >> 1;
 dy = source.getY() - target.getY() >> 1;
 }

 frameTable[12] = new short[4][2];
 frameTable[12][0][0] = 0;
 frameTable[12][0][1] = 0;
 frameTable[12][1][0] = (short)dx;
 frameTable[12][1][1] = (short)dy;
 frameTable[12][2][0] = (short)(dx << 1);
 frameTable[12][2][1] = (short)(dy << 1);
 frameTable[12][3][0] = (short)(dx * 3);
 frameTable[12][3][1] = (short)(dy * 3);
 break;
 case 13:
 if(source != null) {
 originX = source.getX();
 originY = source.getY();
 } else {
 // Without a source the effect starts 50 pixels to the target's facing side.
 originX = target.getX() + (facingRight? 50 : -50);
 originY = target.getY();
 }
 break;
 case 14:
 originX = target.getX();
 originY = target.getY();
 break;
 case 15:
 if(target.getHitFrame() != null) {
 originX = target.getHitFrame().center()[0];
 originY = target.getHitFrame().center()[1];
 } else {
 originX = target.getX();
 originY = target.getY();
 }
 break;
 case 16:
 target.getHitFrame();
 originX = target.getX();
 originY = target.getY();
 break;
 default:
 return;
 }

 }
 }

 public final void update() {
 if(finished) {
 return;
 }
 if(frameIndex > frameCount - 1) {
 finished = true;
 tickCounter = 0;
 if(target != null && target.isPlayer()) {
 ((Player)target).comboState = null;
 ((Player)target).comboMap = null;
 }
 return;
 }
 int pointCount;
 // Rows hold flat (dx, dy) pairs, so a row of length 8 yields four hit points. Hits spawn only on
 // tick 0 of a frame.
 if((pointCount = frameTable[skillType][frameIndex].length / 2) > 0 && tickCounter == 0) {
 for(int idx = 0; idx < pointCount; idx++) {
 // The x offset is negated when not facing right; y is never mirrored.
 int px = originX + (facingRight? (int)frameTable[skillType][frameIndex][idx << 1] : -frameTable[skillType][frameIndex][idx << 1]);
 int py = originY + frameTable[skillType][frameIndex][(idx << 1) + 1];
 if(skillType > 11) {
 PathMover hit = PathMover.createAt(skill, px, py, target, source);
 // Type 15 sends its three hits 200 pixels ahead, to 120 above, level with and 120 below their
 // start. Type 16 sends its hits straight ahead. Types 13 and 14 get no goal here.
 if(skillType == 15) {
 hit.goalX = px + (facingRight? 200 : -200);
 hit.goalY = py - 120 + idx * 120;
 } else if(skillType == 16) {
 hit.goalX = px + (facingRight? 200 : -200);
 hit.goalY = py;
 } else if(skillType == 12) {
 hit.goalX = px;
 hit.goalY = py;
 }

 target.addChild(hit);
 } else {
 target.spawnEffect(2, skill, source);
 }
 }
 }

 // Each frame lasts five updates, so a four-frame type 12 effect finishes on its 21st update.
 ++tickCounter;
 if(tickCounter >= 5) {
 ++frameIndex;
 tickCounter = 0;
 }
 }

}
