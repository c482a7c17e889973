package tortatro;

// 一组帧区域
public final class FrameGroup {
    int id;
    int x;
    int y;
    int width;
    int height;
    Rect[] rects;
}
