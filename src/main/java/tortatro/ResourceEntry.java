/*
 * Holds a name, level, sex flag, class and image ids. loadImages builds a new animation state from
 * GameManager.spriteSheet and fills it from the shared GameManager.imageCache.
 */
package tortatro;

import javax.microedition.lcdui.Image;

/**
 * Named entry with image ids; loads its images into a pooled animation player.
 */
public final class ResourceEntry {
  String name;
  byte level = 1;
  boolean male;
  byte classId;
  AnimationPlayer sprite;
  public short[] ids;
  
  public ResourceEntry() {

  }
  
  public ResourceEntry(String str){
    this.name = str;
  }
  
  public final void loadImages(){
    // Without ids, nothing is created and sprite keeps its old value.
    if (ids != null){
      this.sprite = GameManager.spriteSheet.createState();
      // frameIds and images already set on the new state are kept, and only missing ones are
      // filled.
      if (sprite.frameIds == null){
        this.sprite.frameIds = new short[this.ids.length];
        System.arraycopy(ids, 0, this.sprite.frameIds, 0, this.ids.length);
      }
      if (sprite.images==null){ 
        int ids_count = ids.length;
        for (int i=0;i<ids_count;i++){
          String id_str=String.valueOf(ids[i]);
          // Cache hits call updateRefCount; misses load from Actor.spritePath into the cache, and
          // each image is then read back from the cache.
          if ((GameManager.imageCache != null)
            && (GameManager.imageCache.containsKey(id_str))) {
            GameManager.imageCache.get(id_str);
            GameManager.updateRefCount(id_str, true);
          }
          else
            GameManager.cacheMapImage(id_str, GameUtil.loadCachedImage(Actor.spritePath, id_str, 0, false));
          sprite.setImage(ids[i], (Image)GameManager.imageCache.get(id_str));
       }    
      }
    }
  }
  
}
