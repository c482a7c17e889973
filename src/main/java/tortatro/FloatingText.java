/*
 * Animates a short-lived popup, usually a number, above a point given at draw time. Each draw call
 * renders one step for the popup's kind, combining a sprite region from drawFrame with digit
 * images of value or with text, and then advances frame. Horizontally the popup drifts 2 pixels
 * per step, leftwards when mirrored. Vertically it follows yOffsets, so after 16 draws it hides
 * itself and rewinds frame to 0. Instances come only from the two factories, and draw must be
 * called each tick for the animation to progress.
 */
package tortatro;

import javax.microedition.lcdui.Graphics;

public final class FloatingText {

    /**
     * Selects the layout in draw and the sprite region in drawFrame; values outside 0 to 14 draw
     * nothing but still animate and expire.
     */
    int kind;
    private int value;
    private int frame;
    /**
     * Read only by kinds 11 and 12; the factory without text leaves it null, so those kinds then
     * draw nothing.
     */
    private String text = null;
    boolean visible = false;
    boolean mirrored = false;
    /**
     * Lift per step, subtracted from y together with a fixed 20. Step 0 draws at y - 18, step 7 at
     * y - 41 and step 15 at y - 5, so the popup rises and then sinks back.
     */
    private static int[] yOffsets = new int[]{
        -2, 5, 10, 15, 18, 20, 21, 21, 20, 18, 15, 11, 6, 0, -7, -15
    };
    /**
     * When this is the player's sprite, kinds 0 and 13 draw their digits with scoreDigitImage
     * instead of overlayImage.
     */
    public Actor target;

    private FloatingText(int kind, int value) {
        this.visible = true;
        this.kind = kind;
        this.value = value;
    }

    private FloatingText(int kind, int value, String text) {
        this.visible = true;
        this.kind = kind;
        this.value = value;
        this.text = null;
        this.text = new String(text);
    }

    public static FloatingText create(int kind, int value) {
        return new FloatingText(kind, value);
    }

    public static FloatingText createWithText(int kind, int value, String text) {
        return new FloatingText(kind, value, text);
    }

    /**
     * The sprite is drawn 30 pixels left of the digits. While hidden, or while GameUtil.frameImage
     * is null, it returns before advancing frame, so the animation pauses rather than skipping
     * ahead.
     */
    public final void draw(Graphics g, int x, int y) {
        if (!this.visible) {
            return;
        }
        if (GameUtil.frameImage == null) {
            return;
        }

        // Drift per step: at step 10 the digits sit 20 pixels right of x, or 20 pixels left when
        // mirrored.
        int delta = mirrored?-2:2;
        switch (this.kind) {
            case 0:

            {
                drawFrame(g, this.kind, x - 30 + this.frame * delta, y - yOffsets[this.frame] - 20);
                // value is negated here and in kinds 2 and 3, so a stored 30 reaches
                // drawDigitImages as -30.
                GameUtil.drawDigitImages(g,
                        GameManager.playerSprite != null && this.target != null && this.target == GameManager.playerSprite ? GameUtil.scoreDigitImage : GameUtil.overlayImage, -this.value,
                        x + this.frame * delta, y - yOffsets[this.frame] - 20, -1);
            }
            break;
            case 1:
            // drawFrame has no region for kind 4, so it shows nothing yet still uses up its 16
            // steps.
            case 4:

            {
                drawFrame(g, this.kind, x - 30 + this.frame * delta, y - yOffsets[this.frame] - 20);
            }
            break;

            case 2: {
                drawFrame(g, this.kind, x - 30 + this.frame * delta, y - yOffsets[this.frame] - 20);
                GameUtil.drawDigitImages(g, GameUtil.overlayImage, -this.value, x + this.frame * delta, y - yOffsets[this.frame] - 20, -1);
            }
            break;
            case 3: {
                drawFrame(g, this.kind, x - 30 + this.frame * delta, y - yOffsets[this.frame] - 20);
                GameUtil.drawDigitImages(g, GameUtil.overlayImage, -this.value, x + this.frame * delta, y - yOffsets[this.frame] - 20, -1);
            }
            break;
            case 5: {

                // Kind 5 does not drift; only y follows yOffsets.
                drawFrame(g, this.kind, x - 30, y - yOffsets[this.frame] - 20);
                GameUtil.drawDigitImages(g, GameUtil.overlayImage, this.value, x, y - yOffsets[this.frame] - 20, -1);
            }
            break;
            case 6:
                drawFrame(g, this.kind, x - 30 + this.frame * delta, y - yOffsets[this.frame] - 20);
                GameUtil.drawDigitImages(g, GameUtil.overlayImage, this.value, x + this.frame * delta, y - yOffsets[this.frame] - 20, -1);
                break;
            case 7:
                drawFrame(g, this.kind, x - 30 + this.frame * delta, y - yOffsets[this.frame] - 20);
                break;

            case 8: {
                drawFrame(g, this.kind, x - 30 + this.frame * delta, y - yOffsets[this.frame] - 20);
                GameUtil.drawDigitImages(g, GameUtil.overlayImage, this.value, x + this.frame * delta, y - yOffsets[this.frame] - 20, -1);
            }
            break;

            case 9: {

                drawFrame(g, this.kind, x - 30 + this.frame * delta, y - yOffsets[this.frame] - 20);
                GameUtil.drawDigitImages(g, GameUtil.overlayImage, this.value, x + this.frame * delta, y - yOffsets[this.frame] - 20, -1);
            }
            break;
            case 10:
                drawFrame(g, this.kind, x - 30 + this.frame * delta, y - yOffsets[this.frame] - 20);
                GameUtil.drawDigitImages(g, GameUtil.tileImage, this.value, x + this.frame * delta, y - yOffsets[this.frame] - 20, -1);
                break;
            case 11:
                if (this.text == null) {
                    break;
                }
                // Adds a fixed suffix to the label. The digits then start after it, offset by the
                // character count times GameUtil.stateFlag, and this kind does not drift.
                String s = new StringBuffer().append(this.text).append("\u58f0\u671b").toString();
                g.drawString(s, x - 30, y - yOffsets[this.frame] - 20, 0);
                GameUtil.drawDigitImages(g, GameUtil.overlayImage, this.value, x - 30 + s.length() * GameUtil.stateFlag, y - yOffsets[this.frame] - 20, -1);
                break;
            case 12:
                if (this.text != null) {
                    g.drawString(this.text, x - 30 + this.frame * delta, y - yOffsets[this.frame] - 20, 0);
                }
                break;
            case 13:
                // Zero or negative values draw nothing for this step, but the popup still ages and
                // expires.
                if (this.value > 0) {
                    drawFrame(g, this.kind, x - 30 + this.frame * delta, y - yOffsets[this.frame] - 20);
                    GameUtil.drawDigitImages(g,
                            GameManager.playerSprite != null && this.target != null && this.target == GameManager.playerSprite ? GameUtil.scoreDigitImage : GameUtil.overlayImage, this.value,
                            x + this.frame * delta, y - yOffsets[this.frame] - 20, -1);
                }
                break;

            case 14:
                drawFrame(g, this.kind, x - 30 + this.frame * delta, y - yOffsets[this.frame] - 20);
                GameUtil.drawDigitImages(g, GameUtil.tileImage, this.value, x + this.frame * delta, y - yOffsets[this.frame] - 20, -1);
                break;
        }
        // Advances after drawing: the 16th draw shows step 15, then frame reaches 16, which hides
        // the popup and rewinds it so a re-shown instance starts over.
        this.frame++;
        if (this.frame >= yOffsets.length) {
            this.visible = false;
            this.frame = 0;
        }
    }

    /**
     * Anchor 6 (LEFT | VCENTER in MIDP) centres frameImage slices vertically on y. Kinds 1, 10, 13
     * and 14 use anchor 0 (top-left) and are shifted 20 pixels right. Kinds without a case, such
     * as 0, 4, 11 and 12, draw nothing.
     */
    private static void drawFrame(Graphics g, int style, int x, int y) {
        if (GameUtil.frameImage == null) {
            return;
        }
        int frameH = GameUtil.frameImage.getHeight();
        switch (style) {
            default:
                return;

            case 1:

                g.drawRegion(GameUtil.frameImage, 0, 0, 28, frameH, 0, x + 20, y, 0);
                return;
            case 2:

                g.drawRegion(GameUtil.frameImage, 28, 0, 28, frameH, 0, x, y, 6);
                return;
            case 3:
                g.drawRegion(GameUtil.frameImage, 189, 0, 29, frameH, 0, x, y, 6);
                return;

            case 5:
                g.drawRegion(GameUtil.frameImage, 56, 0, 28, frameH, 0, x, y, 6);
                return;
            case 6:
                g.drawRegion(GameUtil.frameImage, 84, 0, 28, frameH, 0, x, y, 6);
                return;
            case 7:
                g.drawRegion(GameUtil.frameImage, 114, 0, 28, frameH, 0, x, y, 6);
                return;
            case 8:
                g.drawRegion(GameUtil.frameImage, 140, 0, 16, frameH, 0, x, y, 6);
                break;


            case 9:
                g.drawRegion(GameUtil.frameImage, 156, 0, 29, frameH, 0, x, y, 6);
                return;
            case 10:
                // tileImage is treated as 12 equal cells; kind 10 takes cell 10 and kind 14 takes
                // cell 11. For example, a 240-pixel-wide image gives 20-pixel cells starting at x
                // 200 and x 220, and half the cell height is subtracted to centre each cell on y.
                int w2 = GameUtil.tileImage.getWidth() / 12;
                int h2 = GameUtil.tileImage.getHeight();
                g.drawRegion(GameUtil.tileImage, w2 * 10, 0, w2, h2, 0, x + 20, y - (h2 >> 1), 0);
                return;

            case 13:
                w2 = GameUtil.overlayImage.getWidth() / 12;
                h2 = GameUtil.overlayImage.getHeight();
                g.drawRegion(GameUtil.overlayImage, w2 * 10, 0, w2, h2, 0, x + 20, y - (h2 >> 1), 0);
                return;
            case 14:
                w2 = GameUtil.tileImage.getWidth() / 12;
                h2 = GameUtil.tileImage.getHeight();
                g.drawRegion(GameUtil.tileImage, w2 * 11, 0, w2, h2, 0, x + 20, y - (h2 >> 1), 0);
                return;
        }
    }
}
