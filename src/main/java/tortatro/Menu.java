/*
 * Draws a grid of square cells from GameUtil.faceImage, nine per row, and turns key presses into
 * character codes sent to GameMidlet.forwardKey. The static cursorIndex (0 to 26, three rows) is
 * shared by keyPressed, which moves it and picks codes, and paint, which frames the cell under it.
 * paint also covers the two rows other than the cursor's and shows digit hints 1 to 9 on the
 * cursor's row. GameScreen.keyMode picks the key scheme: modes 0 to 2 match fixed negative codes,
 * mode 3 uses Canvas game actions.
 */
package tortatro;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public final class Menu
  extends Canvas
{
  /**
   * Static, so the position outlives any one instance; rows are 0-8, 9-17 and 18-26.
   */
  private static int cursorIndex = 0;
  
  protected final void keyPressed(int keyCode)
  {
    // Modes 0, 1 and 2 run identical code; mode 3 differs only in which codes send a space and how
    // moves and selection are matched.
    if (GameScreen.keyMode == 0)
    {
      // -7 sends a space and returns before the repaint at the end.
      if (keyCode == -7)
      {
        GameMidlet.forwardKey(' ');
        return;
      }
      int k;
      // k = keyCode - 49 maps KEY_NUM1..KEY_NUM9 (49..57) to 0..8, and the cursor's row picks the
      // offset. Example: key 3 gives k = 2, so row 0 sends 35 and row 2 sends 63.
      for (k = 0; k < 9; k++) {
        if (k == keyCode - 49) {
          if (cursorIndex > 17) {
            GameMidlet.forwardKey((char)(k + 61));
          } else if (cursorIndex > 8) {
            // In the middle row keys 7 to 9 (k 6 to 8) add 52 and the rest add 42, so key 6 sends
            // 47 and key 7 sends 58.
            if (k > 5) {
              GameMidlet.forwardKey((char)(k + 52));
            } else {
              GameMidlet.forwardKey((char)(k + 42));
            }
          }
          else {
            GameMidlet.forwardKey((char)(k + 33));
          }
        }
      }
      // Vertical moves step by 9 and stop at the first and last rows; horizontal moves step by 1
      // and run across row ends inside 0..26, so right from 8 lands on 9.
      if (keyCode == -2)
      {
        if (cursorIndex < 18) {
          cursorIndex += 9;
        }
      }
      else if (keyCode == -1)
      {
        if (cursorIndex > 8) {
          cursorIndex -= 9;
        }
      }
      else if (keyCode == -3)
      {
        if (cursorIndex > 0) {
          cursorIndex--;
        }
      }
      else if (keyCode == -4)
      {
        if (cursorIndex < 26) {
          cursorIndex++;
        }
      }
      else if (keyCode == -5) {
        // Selecting sends the cursor's own cell: below 15 it adds 33, otherwise 43, so cell 14
        // sends 47 and cell 15 sends 58. It returns without a repaint.
        if (cursorIndex < 15) {
          GameMidlet.forwardKey((char)(cursorIndex + 33));
        } else {
          GameMidlet.forwardKey((char)(cursorIndex + 43));
        }
        return;
      }
    }
    else if ((GameScreen.keyMode == 1) || (GameScreen.keyMode == 2))
    {
      if (keyCode == -7)
      {
        GameMidlet.forwardKey(' ');
        return;
      }
      int k;
      for (k = 0; k < 9; k++) {
        if (k == keyCode - 49) {
          if (cursorIndex > 17) {
            GameMidlet.forwardKey((char)(k + 61));
          } else if (cursorIndex > 8) {
            if (k > 5) {
              GameMidlet.forwardKey((char)(k + 52));
            } else {
              GameMidlet.forwardKey((char)(k + 42));
            }
          }
          else {
            GameMidlet.forwardKey((char)(k + 33));
          }
        }
      }
      if (keyCode == -2)
      {
        if (cursorIndex < 18) {
          cursorIndex += 9;
        }
      }
      else if (keyCode == -1)
      {
        if (cursorIndex > 8) {
          cursorIndex -= 9;
        }
      }
      else if (keyCode == -3)
      {
        if (cursorIndex > 0) {
          cursorIndex--;
        }
      }
      else if (keyCode == -4)
      {
        if (cursorIndex < 26) {
          cursorIndex++;
        }
      }
      else if (keyCode == -5) {
        if (cursorIndex < 15) {
          GameMidlet.forwardKey((char)(cursorIndex + 33));
        } else {
          GameMidlet.forwardKey((char)(cursorIndex + 43));
        }
        return;
      }
    }
    else if (GameScreen.keyMode == 3)
    {
      int k;
      // Here codes 22, -22 and -16 send the space instead of -7.
      if ((keyCode == 22) || (keyCode == -22) || (keyCode == -16))
      {
        GameMidlet.forwardKey(' ');
        return;
      }
      for (k = 0; k < 9; k++) {
        if (k == keyCode - 49) {
          if (cursorIndex > 17) {
            GameMidlet.forwardKey((char)(k + 61));
          } else if (cursorIndex > 8) {
            if (k > 5) {
              GameMidlet.forwardKey((char)(k + 52));
            } else {
              GameMidlet.forwardKey((char)(k + 42));
            }
          }
          else {
            GameMidlet.forwardKey((char)(k + 33));
          }
        }
      }
      // 6, -6 or getKeyCode(6) (Canvas.DOWN) moves down; getKeyCode of UP (1), LEFT (2), RIGHT (5)
      // and FIRE (8) handle the other moves and selection.
      if ((keyCode == 6) || (keyCode == -6) || (keyCode == getKeyCode(6)))
      {
        if (cursorIndex < 18) {
          cursorIndex += 9;
        }
      }
      else if (keyCode == getKeyCode(1))
      {
        if (cursorIndex > 8) {
          cursorIndex -= 9;
        }
      }
      else if (keyCode == getKeyCode(2))
      {
        if (cursorIndex > 0) {
          cursorIndex--;
        }
      }
      else if (keyCode == getKeyCode(5))
      {
        if (cursorIndex < 26) {
          cursorIndex++;
        }
      }
      else if (keyCode == getKeyCode(8)) {
        if (cursorIndex < 15) {
          GameMidlet.forwardKey((char)(cursorIndex + 33));
        } else {
          GameMidlet.forwardKey((char)(cursorIndex + 43));
        }
        return;
      }
    }
    // Reached after digit keys, moves and unmatched keys; repaints only a 146-pixel-wide strip
    // centred on the screen, full height.
    repaint((GameScreen.screenWidth - 146 >> 1), 0, 146, GameScreen.screenHeight);
  }
  
  protected final void paint(Graphics g)
  {
    int imgwidth = GameUtil.faceImage.getWidth();
    int imgheight = GameUtil.faceImage.getHeight();
    // Cells are square, each one ninth of the image width.
    int char_width = imgwidth / 9;
    int char_height = char_width;
    // Centres the image horizontally in screenWidth and vertically in viewHeight.
    int x = GameScreen.screenWidth - imgwidth >> 1;
    int y = GameScreen.viewHeight - imgheight >> 1;
    if (y < 2) {
      y = 4;
    }
    // A white box with a black one-pixel outline sits behind the image.
    g.setColor(16777215);
    g.fillRect(x - 1, y - 1, imgwidth + 2, imgheight + 2);
    g.setColor(0);
    g.drawRect(x - 1, y - 1, imgwidth + 2, imgheight + 2);
    g.drawImage(GameUtil.faceImage, x, y, 0);
    int k;
    // Digits 1 to 9 are drawn 16 pixels apart, starting 2 pixels in, along the row the cursor is
    // on.
    if (cursorIndex > 17)
    {
      GameUtil.fillBackground(x, y, imgwidth, char_height << 1, g);
      for (k = 1; k < 10; k++) {
        GameUtil.drawNumber(g, k, (k - 1 << 4) + 2 + x, (char_height << 1) + 1 + y, 0);
      }
    } else if (cursorIndex > 8) {
      GameUtil.fillBackground(x, y, imgwidth, char_height, g);
      GameUtil.fillBackground(x, y + char_height + char_height, imgwidth, char_height, g);
      for (k = 1; k < 10; k++) {
        GameUtil.drawNumber(g, k, (k - 1 << 4) + 2 + x, char_height + 1 + y, 0);
      }
    } else {
      GameUtil.fillBackground(x, char_height + y, imgwidth, char_height << 1, g);
      for (k = 1; k < 10; k++) {
        GameUtil.drawNumber(g, k, (k - 1 << 4) + 2 + x, 1 + y, 0);
      }
    }
    g.setColor(0);
    
    // Cell position from the index: column index % 9, row index / 9, so 20 gives column 2, row 2.
    // Two black outlines and an inner white one frame the cell.
    int cursor_x = x + cursorIndex % 9 * char_width;
    int cursor_y = y + cursorIndex / 9 * char_height;
    g.drawRect(cursor_x, cursor_y, char_width, char_height);
    g.drawRect(cursor_x - 1, cursor_y - 1, char_width + 2, char_height + 2);
    g.setColor(16777215);
    g.drawRect(cursor_x + 1, cursor_y + 1, char_width - 2, char_height - 2);
  }
}
