package tortatro;

import javax.microedition.lcdui.Image;

/**
 * Frame layout data for one sprite; frameCount starts at 1.
 */
final class SpriteSheet {
    byte frameHeight;
    byte columns;
    byte rows;
    byte spacing;
    short frameWidth;
    byte flags;
    byte frameCount = 1;
    Image[] frames;
}
