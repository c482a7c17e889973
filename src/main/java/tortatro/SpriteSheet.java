package tortatro;

import javax.microedition.lcdui.Image;

/**
 * Frame layout data for one sprite; count starts at 1.
 */
final class SpriteSheet {
    byte layer;
    byte offsetX;
    byte offsetY;
    byte passable;
    short firstImage;
    byte flags;
    byte count = 1;
    Image[] images;
}
