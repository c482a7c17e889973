/*
 * Draws one positioned part of an animation frame. The part names a frame group and a source
 * rectangle inside it. It takes that group's image from the caller's array when present, or else
 * from the level. It picks a drawing transform from StreamUtil.rotationTable by its own flags and
 * the player's anchor. After drawing, it can update the player's slot cache for the part's id.
 */
package tortatro;

import javax.microedition.lcdui.Image;

public class SpritePart {
   short frameIndex;
   short partIndex;
   short x;
   short y;
   byte flags;

   public void draw(AnimationData level, AnimationPlayer player, RegionDrawer drawer, Image[] images, int offsetX, int offsetY) {
      FrameGroup tileset = level.tilesets[this.frameIndex];
      Rect source = tileset.frames[this.partIndex];
      Image image = images != null && images[tileset.originX] != null ? images[tileset.originX] : level.images[tileset.originX];
      int transform = StreamUtil.rotationTable[this.flags][player.anchor];
      Rect target = new Rect();
      // Flag bit 4 swaps the axes, so the target gets the source's height as its width; the
      // player's anchor then mirrors or swaps the target around the part origin before the offset
      // is added.
      if ((this.flags & 4) != 0) {
         target.set(this.x, this.y, this.x + source.height(), this.y + source.width());
      } else {
         target.set(this.x, this.y, this.x + source.width(), this.y + source.height());
      }

      target.transform(player.anchor);
      target.translate(offsetX, offsetY);
      int swap;
      if (image != null) {
         if (target.left > target.right) {
            swap = target.left;
            target.left = target.right;
            target.right = swap;
         }

         if (target.top > target.bottom) {
            swap = target.top;
            target.top = target.bottom;
            target.bottom = swap;
         }

         drawer.drawRegion(image, source.left, source.top, source.width(), source.height(), transform, target.left, target.top, 20);
         // Cache updates need the cache and both of its maps; the id comes from the player's
         // frameIds when set, else from the level's ids. When Actor.isInRange accepts the id
         // against GameConfig.unitIdTier10 on part 1, the slot is moved to the drawn centre and
         // drawn.
         if (player.cache != null && player.cache.slotSkills != null && player.cache.slotSprites != null) {
            Integer slotKey = new Integer(player.frameIds != null ? player.frameIds[tileset.originX] : level.ids[tileset.originX]);
            if (player.cache.slotSkills.containsKey(slotKey)) {
               if (Actor.isInRange(slotKey.intValue(), GameConfig.unitIdTier10) && this.partIndex == 1) {
                  int[] center = target.center();
                  player.cache.setSlotPosition(slotKey, center[0], center[1]);
                  player.cache.drawSlot(slotKey);
               } else if (this.partIndex == 0) {
                  target.center();
               }
            }
         }
      }

   }
}
