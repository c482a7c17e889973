/*
 * Parses a binary sprite-animation resource into these sections, in stream order: image IDs, a
 * size table in version 12 only, action IDs, tilesets, patches and actions. The data comes from a
 * resource path or a byte array. read returns null on any format error or exception, so callers
 * get either a fully filled object or nothing. Runtime images are attached afterwards per image ID
 * through swapImage. render draws one frame: it maps the frame's entry to a patch and draws each
 * of that patch's parts.
 */
package tortatro;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Image;

// 精灵动画数据：图片、tileset、patch 与 action
public final class AnimationData {

    /** 图片 ID 列表 */
    short[] ids;

    /** action ID 表，下标与 actions 对应 */
    short[] indices; 


    /**
     * Filled in step 4. After loading, each tileset's originX holds the position in ids whose
     * value equals its height field, which ties the tileset to an image slot.
     */
    FrameGroup[] tilesets;


    /**
     * Frame layouts, indexed by the short that an action's pixelData stores for a frame.
     */
    Layout[] patches;


    /**
     * Parallel to indices: getAction finds an ID's position in indices and returns the action at
     * that same position.
     */
    FrameData[] actions;

    /** 与 ids 一一对应的运行时图片 */
    Image[] images;

    /** v12 的图片尺寸，每个 ID 两个 short */
    private short[] sizes;

    /**
     * Read only in swapImage, and only when a version 12 size table and a non-null image are both
     * present.
     */
    private static boolean checkSizes = true;


    /**
     * read fills every field after construction.
     */
    AnimationData() {
    }

    /**
     * Returns null for a null stream, a wrong header magic, a version other than 11 or 12, an
     * unmatched tileset ID, or any exception (logged under "spritex"), including unknown mode
     * bytes. It does not close the stream; both loaders do that.
     */
    private static AnimationData read(InputStream in) {
        if (in == null) {
            return null;
        }
        try {
            // 1. 校验文件头标识 (1397774387 = 0x53505833 = "SPX3")
            if (StreamUtil.readInt(in) != 1397774387) {
                return null;
            }

            int version = StreamUtil.readUnsignedByte(in);
            if (version < 11 || version > 12) {
                return null;
            }

            // 2. 读取图片 ID 表
            int idCount = StreamUtil.readUnsignedShort(in);
            short[] ids = new short[idCount];
            StreamUtil.readShorts(in, ids, 0, idCount);

            // 仅 v12 带有尺寸表 (idCount << 1 个 short)
            short[] sizes = null;
            if (version == 12) {
                // Two shorts per image ID, so idCount 3 reads 6 shorts; swapImage reads the first
                // of each pair at index * 2.
                sizes = new short[idCount << 1];
                StreamUtil.readShorts(in, sizes, 0, idCount << 1);
            }

            // 3. 读取 action ID 表
            int indicesCount = StreamUtil.readUnsignedShort(in);
            short[] indices = new short[indicesCount];
            StreamUtil.readShorts(in, indices, 0, indicesCount);

            // 4. 读取 tileset 列表
            int frameGroupCount = StreamUtil.readUnsignedShort(in);
            FrameGroup[] frameGroups = new FrameGroup[frameGroupCount];

            FrameGroup[] tileArray = frameGroups;
            int arrayLength = frameGroups.length;
            FrameGroup currentTile = null;
            InputStream dataStream = in;
            int currentIndex = 0;

            if (currentIndex < arrayLength) {
				do {
					currentTile = new FrameGroup();
					// This first byte acts as a mode. Mode 1 reads four shorts, discards two, and
					// keeps frameDelay and originY. Mode 2 reads a counted list of rects. Any
					// other value throws, so read returns null.
					currentTile.width = StreamUtil.readUnsignedByte(dataStream);

					// height holds an image ID, which step 5 matches against ids.
					currentTile.height = StreamUtil.readUnsignedShort(dataStream);
					if (currentTile.width == 1) {
						StreamUtil.readUnsignedShort(dataStream);
						StreamUtil.readUnsignedShort(dataStream);

						currentTile.frameDelay = StreamUtil.readUnsignedShort(dataStream);

						currentTile.originY = StreamUtil.readUnsignedShort(dataStream);
					}
					else {
						if (currentTile.width != 2) {
							throw new Exception("Invalid tileset mode");
						}

						int rectCount = StreamUtil.readUnsignedShort(dataStream);
						Rect[] rects = new Rect[rectCount];
						for (int i = 0; i < rects.length; ++i) {
							rects[i] = StreamUtil.readRect(dataStream);
						}
						currentTile.frames = rects;
					}

					tileArray[currentIndex] = currentTile;
					++currentIndex;
				} while (currentIndex < arrayLength);
			}

            // 5. 把每个 tileset 关联到它在 ids 中的下标，找不到则失败
            for (int i = 0; i < frameGroups.length; ++i) {
                // -1 marks "not found"; one unmatched tileset fails the whole load. Example: ids
                // {5, 9} and height 9 give originX 1.
                frameGroups[i].originX = -1;
                for (int j = 0; j < ids.length; ++j) {
                    if (frameGroups[i].height == ids[j]) {
                        frameGroups[i].originX = j;
                        break;
                    }
                }
                if (frameGroups[i].originX == -1) {
                    return null;
                }
            }

            // 6. 读取 patch 列表
            int patchesCount = StreamUtil.readUnsignedShort(in);
            Layout[] patches = new Layout[patchesCount];
            // The stream is sequential, so patches must be read after tilesets and actions after
            // patches.
            readPatches(in, patches);

            // 7. 读取 action 列表
            int actionsCount = StreamUtil.readUnsignedShort(in);
            FrameData[] actions = new FrameData[actionsCount];
            readActions(in, actions);

            // 8. 组装结果
            AnimationData sheet = new AnimationData();
            sheet.ids = ids;
            sheet.sizes = sizes;
            sheet.indices = indices;
            sheet.tilesets = frameGroups;
            sheet.patches = patches;
            sheet.actions = actions;
            // One slot per image ID, all null until swapImage fills them.
            sheet.images = new Image[idCount];

            return sheet;
        } catch (Exception e) {
            MenuForm.logException("spritex", e);
            return null;
        }
    }


    /**
     * A null or empty path, or a missing resource, gives null. Once opened, the stream is closed
     * whatever read returns.
     */
    public static AnimationData loadFromPath(String path) {
        if (path == null || path.equals("")) {
            return null;
        }
        InputStream in = StreamUtil.getResourceStream(path);
        if (in == null) {
            return null;
        }
        AnimationData sheet = read(in);
        StreamUtil.closeStream(in);
        return sheet;
    }
    

    /**
     * Wraps the bytes in a stream, parses it, then closes it.
     */
    public static AnimationData loadFromBytes(byte[] data) {
        if (data == null) {
            return null;
        }
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(data));
        AnimationData sheet = read(in);
        StreamUtil.closeStream(in);
        return sheet;
    }

 
    /**
     * Each call makes a new player that refers to this data, so many players can share one sheet.
     */
    public final AnimationPlayer createState() {
        AnimationPlayer state = new AnimationPlayer();
        state.animData = this;
        return state;
    }

    /**
     * 替换图片 ID 对应的运行时图片，返回旧图片；ID 不存在时返回 null。
     */
    public final Image swapImage(int tileId, Image image) {
        // Searches ids, not indices. Example: with ids {5, 9}, swapImage(9, img) stores img at
        // images[1] and returns the previous occupant, which is null the first time. An unknown ID
        // returns null and stores nothing, so the result alone does not show whether the ID
        // existed.
        int index = -1;
        for (int i = 0; i < ids.length; ++i) {
            if (ids[i] == tileId) {
                index = i;
                break;
            }
        }
        if (index == -1) {
            return null;
        }

        int tileIndex = index;

        if (tileIndex >= 0 && tileIndex < ids.length) {
            if (sizes != null && image != null) {
                 // Masking reads the stored width as unsigned.
                 int w = sizes[tileIndex << 1] & 0xFFFF;
                 if (checkSizes && image.getWidth() == w) {
                     image.getHeight();
                 }
            }
            Image prev = this.images[tileIndex];
            this.images[tileIndex] = image;
            image = prev;
        } else {
            return null;
        }

        return image;
    }

    /**
     * Searches the action ID table, not the image IDs. The first match wins when IDs repeat, and
     * -1 means absent.
     */
    public final int indexOfTile(int tileId) {
        for (int i = 0; i < indices.length; ++i) {
            if (indices[i] == tileId) {
                return i;
            }
        }
        return -1;
    }


    public final FrameData getAction(int tileId) {
        int index = indexOfTile(tileId);
        if (index == -1) {
            return null;
        }
        return actions[index];
    }

    /**
     * actionIndex is a position in actions, not an ID. frameIndex must lie within that action's
     * pixelData, since it is not checked here. An action with no frames draws nothing.
     */
    final void render(AnimationPlayer state, RegionDrawer target, Image[] images,
                      int playerX, int playerY, int actionIndex, int frameIndex) {
        FrameData action = this.actions[actionIndex];

        // Check if action has frames
        if (action.pixelData.length == 0) {
            return;
        }

        // A frame entry is a patch index into patches.
        short patchIndex = action.pixelData[frameIndex];
        Layout patch = patches[patchIndex];

        // 绘制该帧 patch 的所有部件
        SpritePart[] parts = patch.parts;
        for (int i = 0; i < parts.length; ++i) {
            if (parts[i] != null) {
                parts[i].draw(this, state, target, images, playerX, playerY);
            }
        }
    }


    /**
     * Each patch is read as an int count, one rect that is discarded, a counted list of parts,
     * then a counted list of rects stored as boxes. Only part type 1 is accepted; the method
     * returns true or throws.
     */
    private static boolean readPatches(InputStream in, Layout[] patches) throws Exception {
        for (int i = 0; i < patches.length; ++i) {
            Layout patch = new Layout();
            patch.count = StreamUtil.readInt(in);
            // 跳过一个矩形
            StreamUtil.readRect(in);

            // 部件数量
            int boxCount = StreamUtil.readUnsignedShort(in);
            SpritePart[] parts = new SpritePart[boxCount];

            for (int j = 0; j < boxCount; ++j) {
                int type = StreamUtil.readUnsignedByte(in);
                switch (type) {
                    case 1:
                        SpritePart part = new SpritePart();
                        part.frameIndex = StreamUtil.readShort(in);
                        part.partIndex = StreamUtil.readShort(in);
                        // Part fields are read as signed values in this fixed order: frameIndex,
                        // partIndex, flags, x, y.
                        part.flags = StreamUtil.readByte(in);
                        part.x = StreamUtil.readShort(in);
                        part.y = StreamUtil.readShort(in);
                        parts[j] = part;
                        break;
                    default:
                        throw new Exception("Invalid patch type");
                }
            }

            int rectCount = StreamUtil.readUnsignedShort(in);
            Rect[] rects = new Rect[rectCount];
            for (int k = 0; k < rects.length; ++k) {
                rects[k] = StreamUtil.readRect(in);
            }

            patch.parts = parts;
            patch.boxes = rects;
            patches[i] = patch;
        }
        return true;
    }

    /**
     * The leading byte, stored in frameCount, selects the layout after the bounds rect. Mode 1
     * reads count shorts followed by count ints as offsets. Mode 2 reads only the shorts, leaving
     * offsets null.
     */
    private static boolean readActions(InputStream in, FrameData[] actions) throws Exception {
        for (int i = 0; i < actions.length; ++i) {
            FrameData action = new FrameData();
            action.frameCount = StreamUtil.readByte(in);
            action.bounds = StreamUtil.readRect(in);
            // Masks the signed byte to 0..255 before comparing it with the mode values.
            int delayMode = action.frameCount & 0xFF;
            if (delayMode == 1) {
                int count = StreamUtil.readUnsignedShort(in);
                short[] pixelData = new short[count];
                int[] offsets = new int[count];
                StreamUtil.readShorts(in, pixelData, 0, count);
                StreamUtil.readInts(in, offsets, 0, count);
                action.pixelData = pixelData;
                action.offsets = offsets;
            } else {
                if (delayMode != 2) {
                    throw new Exception("Invalid action delay mode");
                }
                int count2 = StreamUtil.readUnsignedShort(in);
                short[] shorts = new short[count2];
                StreamUtil.readShorts(in, shorts, 0, count2);
                action.pixelData = shorts;
            }
            actions[i] = action;
        }
        return true;
    }
}
