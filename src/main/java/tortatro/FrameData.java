/*
 * Plain data holder for a frame count, a bounding Rect, short pixel data and int offsets.
 */
package tortatro;

public final class FrameData {
   int frameCount;
   Rect bounds;
   short[] pixelData;
   int[] offsets;
}
