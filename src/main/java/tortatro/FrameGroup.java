/*
 * Plain holder for a frame delay, origin, size and its Rect regions.
 */
package tortatro;

// 一组帧区域
public final class FrameGroup {
    int frameDelay;
    int originX;
    int originY;
    int width;
    int height;
    Rect[] frames;
}
