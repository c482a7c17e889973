/*
 * Forwards region draws to a Graphics supplied through setGraphics, logging and swallowing any
 * exception instead of passing it on. setGraphics must be called before drawing, or the call fails
 * and is only logged.
 */
package tortatro;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class RegionDrawer {
   Graphics graphics;

   // The anchor argument is ignored; regions are always drawn top-left anchored.
   public void drawRegion(Image image, int srcX, int srcY, int width, int height, int transform, int destX, int destY, int anchor) {
      try {
         this.graphics.drawRegion(image, srcX, srcY, width, height, transform, destX, destY, 20);
      } catch (Exception e) {
         MenuForm.logException("\u041e\u0448\u0438\u0431\u043a\u0430 \u043d\u0438\u0447\u044c\u044f \u044d\u043b\u044c\u0444\u043e\u0432", e);
      }

   }

   public void setGraphics(Graphics graphics) {
      this.graphics = graphics;
   }
}
