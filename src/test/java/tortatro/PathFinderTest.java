/*
 * Builds a 10x10 map of 16-pixel tiles before each test and asks PathFinder for a path around its
 * wall. The wall is cell value 1 in column 3, rows 0 to 7, and its sprite has passable set to 0.
 * Rows 8 and 9 stay open, so the only way past the wall is below it. Each point of a path packs x
 * into the low 15 bits and y above them. After each test the saved map fields are put back, so the
 * game's shared state is the same for the tests that run next.
 */
package tortatro;

import java.lang.reflect.Field;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** Tap-to-walk's path search on a 10x10 map of 16-px tiles with a wall in column 3. */
@RunWith(InPhone.class)
public class PathFinderTest {
    /**
     * Holds the map fields in the order restoreTheMap reads them back.
     */
    private Object[] saved;

    @Before
    public void tenByTenMapWithAWall() throws Exception {
        saved = new Object[] {new Byte(GameManager.tileSizeX), new Byte(GameManager.tileSizeY), columns(),
                new Short(GameManager.mapPixelW), new Integer(GameManager.mapWidthPx),
                new Short(GameManager.mapPixelH), GameManager.tileGrid, GameManager.mapObjects};
        GameManager.tileSizeX = 16;
        GameManager.tileSizeY = 16;
        setColumns((byte) 10);
        GameManager.mapPixelW = 160;
        GameManager.mapWidthPx = 160;
        GameManager.mapPixelH = 160;
        GameManager.tileGrid = new int[100];
        SpriteSheet wall = new SpriteSheet();
        wall.passable = 0;
        GameManager.mapObjects = new SpriteSheet[] {wall};
        for (int row = 0; row < 8; row++) {
            GameManager.tileGrid[row * 10 + 3] = 1;
        }
    }

    @After
    public void restoreTheMap() throws Exception {
        GameManager.tileSizeX = ((Byte) saved[0]).byteValue();
        GameManager.tileSizeY = ((Byte) saved[1]).byteValue();
        setColumns(((Byte) saved[2]).byteValue());
        GameManager.mapPixelW = ((Short) saved[3]).shortValue();
        GameManager.mapWidthPx = ((Integer) saved[4]).intValue();
        GameManager.mapPixelH = ((Short) saved[5]).shortValue();
        GameManager.tileGrid = (int[]) saved[6];
        GameManager.mapObjects = (SpriteSheet[]) saved[7];
    }

    @Test
    public void thePathGoesAroundTheWallAndEndsOnTheTappedPoint() {
        int[] path = PathFinder.findPath(40, 40, 90, 42);
        // The last point must be the tapped one: 90 | 42 << 15 is 90 + 42 * 32768 = 1376346.
        assertEquals(90 | 42 << 15, path[path.length - 1]);
        boolean below = false;
        for (int i = 0; i < path.length; i++) {
            int x = path[i] & 0x7fff, y = path[i] >> 15;
            // A point is inside the wall when x / 16 is 3 and y / 16 is below 8; for example, (50,
            // 40) gives column 3 and row 2.
            assertFalse("turning point in the wall: " + x + "," + y, x / 16 == 3 && y / 16 < 8);
            // y of 128 or more means row 8 or below, the only gap through column 3.
            below |= y >= 128;
        }
        assertTrue("the path turns below the wall", below);
    }

    @Test
    public void aWalledOffPointHasNoPath() {
        // Closing rows 8 and 9 walls off column 3 from top to bottom, so no path can reach x 90
        // from x 40.
        GameManager.tileGrid[8 * 10 + 3] = 1;
        GameManager.tileGrid[9 * 10 + 3] = 1;
        assertNull(PathFinder.findPath(40, 40, 90, 42));
    }

    private static Byte columns() throws Exception {
        return (Byte) field().get(null);
    }

    private static void setColumns(byte value) throws Exception {
        field().setByte(null, value);
    }

    private static Field field() throws Exception {
        // mapColumns is reached through reflection with setAccessible, for both reading and
        // writing.
        Field field = GameManager.class.getDeclaredField("mapColumns");
        field.setAccessible(true);
        return field;
    }
}
