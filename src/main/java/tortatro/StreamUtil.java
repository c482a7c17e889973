/*
 * Static helpers for a non-negative millisecond clock, opening and closing resource streams, and
 * loading frame images into animation data or players through a cache. It also holds big-endian
 * readers for bytes, shorts, ints and rectangles; each reader throws IOException at end of stream.
 */
package tortatro;

import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;

import javax.microedition.lcdui.Image;

public final class StreamUtil
{
  public static final int[][] rotationTable = { { 0, 1, 2, 3, 4, 5, 6, 7 }, { 1, 0, 3, 2, 5, 4, 7, 6 } , { 2, 3, 0, 1, 6, 7, 4, 5 } , { 3, 2, 1, 0, 7, 6, 5, 4 } , { 4, 6, 5, 7, 0, 2, 1, 3 } , { 5, 7, 4, 6, 1, 3, 0, 2 } , { 6, 4, 7, 5, 2, 0, 3, 1 } , { 7, 5, 6, 4, 3, 1, 2, 0 } };
  static { final int[][] cornerTable = { { 6, 5, 2, 1 }, { 7, 4, 3, 0 }, { 4, 7, 0, 3 }, { 5, 6, 1, 2 }, { 1, 2, 5, 6 }, { 0, 3, 4, 7 }, { 3, 0, 7, 4 }, { 2, 1, 6, 5 } };  
    int[] sineTable = {0, 71, 142, 214, 285, 357, 428, 499, 570, 641,
      711, 781, 851, 921, 990, 1060, 1128, 1197, 1265, 1333, 1400, 1468,
      1534, 1600, 1665, 1730, 1795, 1859, 1922, 1985, 2048, 2109, 2170,
      2230, 2290, 2349, 2407, 2464, 2521, 2577, 2632, 2686, 2740, 2793,
      2845, 2896, 2946, 2995, 3043, 3091, 3137, 3183, 3227, 3271, 3313,
      3355, 3395, 3434, 3473, 3510, 3547, 3582, 3616, 3649, 3681, 3712,
      3741, 3770, 3797, 3823, 3849, 3872, 3895, 3917, 3937, 3956, 3974,
      3991, 4006, 4020, 4033, 4045, 4056, 4065, 4073, 4080, 4086, 4090,
      4093, 4095, 4096};
  }

  public static int currentTimeMillis()
  {
    // Keeps the low 31 bits, so the value is never negative and wraps to 0 about every 24.8 days
    // (2^31 ms).
    return (int)(System.currentTimeMillis() & 2147483647L);
  }

  public static InputStream getResourceStream(String path)
  {
    // A null path gives null without a lookup.
    return path == null ? null : path.getClass().getResourceAsStream(path);
  }

  public static boolean closeStream(InputStream stream)
  {
    // Returns true only when close succeeds; a null stream gives false, and an IOException is
    // logged and gives false.
    if (stream == null) return false;
    try
    {
      stream.close();
      return true;
    }
    catch (IOException e)
    {
      MenuForm.logException("Ошибка,закрыть IO.", e);
      return false;
    }
  }

  
  /**
   * name1 and name3 are only null-checked. With ap, ids come from GameManager.getHeadFrames and images
   * go to ap; otherwise sprite_sheet.ids drives loading and images are swapped into the sheet.
   */
  public static boolean loadImages(AnimationData sprite_sheet, String name1, String name2, String name3, Hashtable cache, AnimationPlayer ap, byte kindId, boolean visible){
    
    // Once the null checks pass, the result is true even if some images fail to load.
    if ((sprite_sheet != null) && (name1 != null) && (name2 != null) && (name3 != null))
    {
      short[] frame_ids=null;
      int ids_count = 0;    //count of frame_ids 
      if (ap != null) {
        frame_ids = GameManager.getHeadFrames(kindId,visible);
        // Existing frameIds on ap are kept; ids are copied in only when it has none.
        if (ap.frameIds == null)
        {
          ap.frameIds = new short[frame_ids.length];
          System.arraycopy(frame_ids, 0, ap.frameIds, 0, frame_ids.length);
        }
        ids_count = frame_ids.length;
      } else {
        ids_count = sprite_sheet.ids.length;
      }
      

      
      for (int i = 0; i < ids_count; i++)
      {
        Image img2 = null;

        // The cache key and load name is name2 joined with the id by GameUtil.concatTrimmed.
        String imgPathFull = GameUtil.concatTrimmed(name2, String.valueOf((frame_ids == null) ? sprite_sheet.ids[i] : frame_ids[i] ));
        if ((cache != null) && (cache.containsKey(imgPathFull)))
        {
          img2 = (Image)cache.get(imgPathFull);
        }
        else {
          img2 = GameUtil.loadCachedImage(Actor.spritePath, imgPathFull, 0,
            false);
          // A loaded image is stored only when cache is GameManager.imageCache; any other cache is
          // only read.
          if (cache == GameManager.imageCache) {
            GameManager.cacheMapImage(imgPathFull, img2);
          }
        }
        // Images that fail to load are skipped and leave that frame as it was.
        if (img2 != null)
        {
          if ((ap == null) || (frame_ids == null))
            sprite_sheet.swapImage(sprite_sheet.ids[i], img2);
          else {
            ap.setImage(frame_ids[i], img2);
          }
        }
      }
      return true;
    }
    return false;
  }
  // frame ids come from the unit when its kind is -1 or 0
  public static boolean loadImagesFor(AnimationData spriteSheet, String name1, String name2, String name3, Hashtable cache, Actor bu){ 
    if ((spriteSheet != null) && (name1 != null) && (name2 != null) && (name3 != null))
    {
      short[] frame_ids = null;     //ids for frames
      int ids_count = 0;    //count of frame_ids
      if ((bu != null) && ((bu.kind == -1) 
                        || (bu.kind == 0)))
      {
        frame_ids = GameManager.getHeadFrames(bu.kindId, bu.isVisible);
        if (bu.sprite.frameIds == null) {
          bu.sprite.frameIds = new short[frame_ids.length];
          System.arraycopy(frame_ids, 0, bu.sprite.frameIds, 0, frame_ids.length);
        }
        ids_count = frame_ids.length;
      } else {
        ids_count = spriteSheet.ids.length;
      }
      
      for (int i = 0; i < ids_count; i++){
        Image img = null;
        
        String imgPathFull = GameUtil.concatTrimmed(name2, String.valueOf((frame_ids == null) ? spriteSheet.ids[i] : frame_ids[i] ));
        // Unlike loadImages, a cache hit here also calls updateRefCount.
        if ((cache != null) && (cache.containsKey(imgPathFull)))
        {
          img = (Image)cache.get(imgPathFull);
          GameManager.updateRefCount(imgPathFull, true);
        }
        else {
          img = GameUtil.loadCachedImage(Actor.spritePath, imgPathFull, 0,
            false);
          // A miss is stored only when cache is GameManager.imageCache.
          if ((cache != null) && (cache == GameManager.imageCache)) {
            GameManager.cacheMapImage(imgPathFull, img);
          }
        }
        if (img != null)
        {
          if ((bu == null) || ((bu.kind != -1) && (bu.kind != 0)) || (frame_ids == null)) {
            spriteSheet.swapImage(spriteSheet.ids[i], img);
          }
          else {
            bu.sprite.setImage(frame_ids[i], img);
          }
        }
      }
      return true;
    }
    return false;
    
  }
  
  public static byte readByte(InputStream stream)
    throws IOException
  {
    int i;
    if ((i = stream.read()) == -1)
      throw new IOException();
    // Returns a signed byte, so input 200 gives -56.
    return (byte)(i & 0xFF);
  }

  public static int readUnsignedByte(InputStream stream) throws IOException
  {
    int i;
    if ((i = stream.read()) == -1)
      throw new IOException();
    // Returns 0 to 255.
    return i;
  }

  public static short readShort(InputStream stream) throws IOException {
    int i = stream.read();
    int j = stream.read();
    if ((i == -1) || (j == -1))
      throw new IOException();
    // Big-endian: bytes 0xFF, 0xFE give 0xFFFE, which is -2 as a short.
    return (short)((i << 8 | j) & 0xFFFF);
  }

  public static int readUnsignedShort(InputStream stream) throws IOException {
    int i = stream.read();
    int j = stream.read();
    if ((i == -1) || (j == -1))
      throw new IOException();
    // The same bytes give 65534 here, range 0 to 65535.
    return (i << 8 | j) & 0xFFFF;
  }

  public static int readInt(InputStream stream) throws IOException {
    int i = stream.read();
    int j = stream.read();
    int k = stream.read();
    int m = stream.read();
    // All four bytes are read before the check, so a short stream is still consumed.
    if ((i == -1) || (j == -1) || (k == -1) || (m == -1))
      throw new IOException();
    // Big-endian: bytes 0, 0, 1, 2 give 258.
    return i << 24 | j << 16 | k << 8 | m;
  }

  public static void readShorts(InputStream stream, short[] values, int offset, int count)
    throws IOException
  {
    // Reads count big-endian shorts in order; an IOException partway leaves the entries already
    // read in place.
    for (int i = 0; i < count; i++)
      values[(0 + i)] = readShort(stream);
  }

  public static void readInts(InputStream stream, int[] values, int offset, int count)
    throws IOException
  {
    // Reads count big-endian ints in order; an IOException partway leaves the entries already read
    // in place.
    for (int i = 0; i < count; i++)
      values[(0 + i)] = readInt(stream);
  }

  public static Rect readRect(InputStream stream)
    throws IOException
  {
    // Reads eight bytes as four signed shorts, in the order left, top, right, bottom.
    Rect rect = new Rect();
    rect.left = readShort(stream);
    rect.top = readShort(stream);
    rect.right = readShort(stream);
    rect.bottom = readShort(stream);
    return rect;
  }
}
