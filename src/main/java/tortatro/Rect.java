/*
 * Mutable rectangle of four int coordinates. Edges are not kept ordered: mirroring negates
 * coordinates around 0 and can leave left greater than right. For that reason width, height and
 * intersects accept both orders, and SpritePart swaps them back before drawing.
 */
package tortatro;

public final class Rect {
   int left;
   int top;
   int right;
   int bottom;

   public Rect() {
      this.left = this.top = this.right = this.bottom = 0;
   }

   /**
    * A null source yields an all-zero rectangle instead of failing.
    */
   public Rect(Rect other) {
      if (other != null) {
         this.left = other.left;
         this.top = other.top;
         this.right = other.right;
         this.bottom = other.bottom;
      } else {
         this.left = this.top = this.right = this.bottom = 0;
      }

   }

   public final void set(int left, int top, int right, int bottom) {
      this.left = left;
      this.top = top;
      this.right = right;
      this.bottom = bottom;
   }

   /**
    * Absolute difference, so edge order does not matter: left 10 and right 4 give 6.
    */
   public final int width() {
      return this.left < this.right ? this.right - this.left : this.left - this.right;
   }

   public final int height() {
      return this.top < this.bottom ? this.bottom - this.top : this.top - this.bottom;
   }

   public final void translate(int dx, int dy) {
      this.left += dx;
      this.top += dy;
      this.right += dx;
      this.bottom += dy;
   }

   // Bit 2 mirrors horizontally, bit 1 mirrors vertically, bit 4 swaps the axes.
   public final void transform(int mode) {
      if (mode != 0) {
         int swap;
         if ((mode & 2) != 0) {
            this.left = -this.left;
            this.right = -this.right;
         }

         if ((mode & 1) != 0) {
            this.top = -this.top;
            this.bottom = -this.bottom;
         }

         if ((mode & 4) != 0) {
            swap = this.left;
            this.left = this.top;
            this.top = swap;
            swap = this.right;
            this.right = this.bottom;
            this.bottom = swap;
         }

      }
   }

   // Factors are in units of 1/10000.
   public final void scale(int factorX, int factorY) {
      this.left = this.left * factorX / 10000;
      this.top = this.top * factorY / 10000;
      this.right = this.right * factorX / 10000;
      this.bottom = this.bottom * factorY / 10000;
   }

   /**
    * Both rectangles are normalised first. Edges are inclusive, so rectangles that only touch
    * count as intersecting, e.g. (0,0,10,10) and (10,5,20,8). A null argument gives false.
    */
   public final boolean intersects(Rect other) {
      if (other == null) {
         return false;
      } else {
         int otherLeft = other.left;
         int otherTop = other.top;
         int otherRight = other.right;
         int otherBottom = other.bottom;
         int maxX;
         int minX;
         if (this.left < this.right) {
            minX = this.left;
            maxX = this.right;
         } else {
            minX = this.right;
            maxX = this.left;
         }

         int maxY;
         int minY;
         if (this.top < this.bottom) {
            minY = this.top;
            maxY = this.bottom;
         } else {
            minY = this.bottom;
            maxY = this.top;
         }

         int swap;
         if (otherLeft > otherRight) {
            swap = otherLeft;
            otherLeft = otherRight;
            otherRight = swap;
         }

         if (otherTop > otherBottom) {
            swap = otherTop;
            otherTop = otherBottom;
            otherBottom = swap;
         }

         return otherBottom >= minY && otherTop <= maxY && otherRight >= minX && otherLeft <= maxX;
      }
   }

   /**
    * Midpoints use an arithmetic shift, which rounds toward negative infinity: left -3 and right 0
    * give -2.
    */
   public final int[] center() {
      return new int[]{this.left + this.right >> 1, this.top + this.bottom >> 1};
   }
}
