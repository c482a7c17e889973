/*
 * Draws white text lines clipped to a rectangle, either still or moving by speed pixels per paint
 * call. init stores the area and mode, sets the wrap width, calls setText, then places the text
 * just outside the side it will enter from. Each paint advances the text and puts it back outside
 * once it has fully left. Modes 1 and 2 move horizontally, 3 and 4 vertically, and text moves only
 * when it does not fit.
 */
package tortatro;

import javax.microedition.lcdui.Graphics;

/**
 * ScrollingText — текст с прокруткой в прямоугольнике с поддержкой выравнивания.
 */
public final class ScrollingText
{
  private int areaX, areaY, areaWidth, areaHeight;
  private int currentX, currentY;
  private String[] lines;
  private int mode;
  private boolean scrolling;
  private int speed;
  private int lineWidth;
  private int align = 1;


  public final void setAlign(int a) {
    this.align = a;
  }

  public final void setText(String str, int wrapMode)
  {
    // wrapMode 1 wraps to lineWidth times stateFlag and 2 splits at '|'. Any other value keeps the
    // previous lines, which must already be set or lines[0] throws.
    if (wrapMode == 1)
      this.lines = GameUtil.wrapText(str, this.lineWidth * GameUtil.stateFlag);
    else if (wrapMode == 2) {
      this.lines = GameUtil.splitString(str, '|');
    }
    // Horizontal modes test only the first line's width, and vertical modes test the total height,
    // lines times lineHeight. Other modes leave scrolling unchanged.
    switch (this.mode) {
    case 1:
    case 2:
      if (GameUtil.smallFont.stringWidth(this.lines[0]) < this.areaWidth)
        this.scrolling = false;
      else {
        this.scrolling = true;
      }
      break;
    case 3:
    case 4:
      if (this.lines.length * GameUtil.lineHeight < this.areaHeight)
        this.scrolling = false;
      else
        this.scrolling = true;
      break;
    }
  }

  public final void init(String str, int ax, int ay, int aw, int ah, int scrollMode, int spd, int extra, int wrapMode)
  {
    // Set before setText so that wrapping uses it.
    this.lineWidth = 50;
    this.areaX = ax;
    this.areaY = ay;
    this.areaWidth = aw;
    this.areaHeight = ah;
    this.mode = scrollMode;
    this.speed = spd;
    setText(str, wrapMode);
    int startY = ay;
    int startX = ax;
    int textW = GameUtil.smallFont.stringWidth(this.lines[0]);
    switch (this.mode) {
    case 1:
      this.currentX = (startX - textW);
      this.currentY = startY;
      // Mode 1 moves right, and each line is reversed with GameUtil.reverseString.
      for (int i = 0; i < this.lines.length; i++) {
        this.lines[i] = GameUtil.reverseString(this.lines[i]);
      }
      break;
    case 2:
      this.currentX = (startX + this.areaWidth);
      this.currentY = startY;
      break;
    case 3:
      this.currentX = startX;
      this.currentY = (startY - this.areaHeight);
      break;
    case 4:
      this.currentX = startX;
      this.currentY = (startY + this.areaHeight);
    }
  }

  public final void paint(Graphics g)
  {
    int savedClipX = g.getClipX();
    int savedClipY = g.getClipY();
    int savedClipWidth = g.getClipWidth();
    int savedClipHeight = g.getClipHeight();
    // The saved clip is restored at the end, so callers keep their own clip.
    g.setClip(this.areaX, this.areaY, this.areaWidth, this.areaHeight);
    int textW = GameUtil.smallFont.stringWidth(this.lines[0]);
    if (this.scrolling) {
      g.setColor(16777215);
      switch (this.mode) {
      case 1:
        drawLines(g, this.currentX += this.speed, this.currentY, 20);
        if (this.currentX > this.areaX + this.areaWidth)
          this.currentX = (this.areaX - textW); break;
      case 2:
        // Example in mode 2: area x 0, width 100, text width 150, speed 2. The text starts at 100
        // and moves 2 left per paint, then resets to 100 once currentX goes below -150.
        drawLines(g, this.currentX -= this.speed, this.currentY, 20);
        if (this.currentX + textW < this.areaX)
          this.currentX = (this.areaX + this.areaWidth); break;
      case 3:
        drawLines(g, this.currentX, this.currentY += this.speed, 20);
        // The vertical reset puts the text outside by its full height, which can differ from the
        // start of one area height that init sets.
        if (this.currentY > this.areaY + this.areaHeight)
          this.currentY = (this.areaY - this.lines.length * GameUtil.lineHeight); break;
      case 4:
        drawLines(g, this.currentX, this.currentY -= this.speed, 20);
        if (this.currentY + this.lines.length * GameUtil.lineHeight < this.areaY)
          this.currentY = (this.areaY + this.areaHeight);
        break;
      }
    }
    else {
      g.setColor(16777215);
      // Still text is centred at the top for align 1 (anchor 17, TOP|HCENTER) and set left with a
      // 5-pixel inset for align 2; other values draw nothing.
      if (this.align == 1)
      {
        drawLines(g, this.areaX + this.areaWidth / 2, this.areaY, 17);
      }
      else if (this.align == 2) {
        drawLines(g, this.areaX + 5, this.areaY, 20);
      }
    }

    g.setClip(savedClipX, savedClipY, savedClipWidth, savedClipHeight);
  }

  private void drawLines(Graphics g, int px, int py, int anchor) {
    // Lines stack lineHeight apart downward from py.
    for (int i = 0; i < this.lines.length; i++)
      GameUtil.drawColoredText(g, 16777215, this.lines[i], px, py + i * GameUtil.lineHeight, anchor);
  }
}
