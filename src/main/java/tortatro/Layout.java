/*
 * Plain data holder: a count, a SpritePart array and a Rect array.
 */
package tortatro;

public final class Layout {
   int count;
   SpritePart[] parts;
   Rect[] boxes;
}
