package tortatro;

import javax.microedition.lcdui.Image;

/**
 * Named entry with image ids; loads its images into a pooled animation player.
 */
public final class ResourceEntry {
  String name;
  byte state = 1;
  boolean loaded;
  byte flag;
  AnimationPlayer imageCache;
  public short[] ids;
  
  public ResourceEntry() {

  }
  
  public ResourceEntry(String str){
    this.name = str;
  }
  
  /**
   * Nothing happens when ids is null. An entry acquires a pooled player and fills frameIds and
   * images only where the player has none yet.
   */
  public final void loadImages(){
    if (ids != null){
      this.imageCache = GameManager.animPool.acquire();
      if (imageCache.frameIds == null){
        this.imageCache.frameIds = new short[this.ids.length];
        System.arraycopy(ids, 0, this.imageCache.frameIds, 0, this.ids.length);
      }
      if (imageCache.images==null){ 
        int ids_count = ids.length;
        for (int i=0;i<ids_count;i++){
          String id_str=String.valueOf(ids[i]);
          // On a cache hit the image is marked as in use; otherwise it is loaded and stored, and
          // then both paths read it back from GameManager.imageCache.
          if ((GameManager.imageCache != null)
            && (GameManager.imageCache.containsKey(id_str))) {
            GameManager.imageCache.get(id_str);
            GameManager.markCached(id_str, true);
          }
          else
            GameManager.cacheImage(id_str, GameUtil.loadCachedImage(BattleUnit2.spritePath, id_str, 0, false));
          imageCache.setImage(ids[i], (Image)GameManager.imageCache.get(id_str));
       }    
      }
    }
  }
  
}
