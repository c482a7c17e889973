/*
 * Builds minimal sprite files in memory with DataOutputStream and loads them through
 * AnimationData.loadFromBytes. The well-formed file yields a usable sheet. Each of three
 * single-value changes makes the loader return null rather than throw.
 */
package tortatro;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import org.junit.Test;
import org.junit.runner.RunWith;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

/** The SPX3 sprite files that every unit and the UI are drawn from (AnimationData.read). */
@RunWith(InPhone.class)
public class SpriteFileTest {

    @Test
    public void aWellFormedFileGivesItsImagesSequencesAndActions() throws IOException {
        // Magic 0x53505833 and version 11 are the values this file passes with. Image id 7 is both
        // the only listed image and the tileset's image, so the reference resolves.
        AnimationData sheet = AnimationData.loadFromBytes(sprite(0x53505833, 11, 7, 7));
        assertNotNull(sheet);
        assertEquals(7, sheet.ids[0]);
        assertEquals(1, sheet.actions.length);
        assertEquals(0, sheet.tilesets[0].originX);
        assertNotNull(sheet.createState());
    }

    @Test
    public void aWrongMagicAnUnknownVersionOrAMissingTilesetImageRejectTheFile() throws IOException {
        // Each call changes one value of the good file: the magic's lowest byte, the version to
        // 13, and the tileset's image to 8, an id the file does not list.
        assertNull(AnimationData.loadFromBytes(sprite(0x53505832, 11, 7, 7)));
        assertNull(AnimationData.loadFromBytes(sprite(0x53505833, 13, 7, 7)));
        assertNull(AnimationData.loadFromBytes(sprite(0x53505833, 11, 7, 8)));
    }

    /** One image id, one sequence, one tileset of one rect on image tilesetImage, one patch, one action. */
    private static byte[] sprite(int magic, int version, int imageId, int tilesetImage) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeInt(magic);
        out.writeByte(version);
        out.writeShort(1);
        out.writeShort(imageId);
        out.writeShort(1);
        out.writeShort(0);
        out.writeShort(1);
        out.writeByte(2);
        // The image id this tileset draws from; the rejection test sets it to an id missing from
        // the image list.
        out.writeShort(tilesetImage);
        out.writeShort(1);
        rect(out);
        out.writeShort(1);
        out.writeInt(0);
        rect(out);
        out.writeShort(1);
        out.writeByte(1);
        out.writeShort(0);
        out.writeShort(0);
        out.writeByte(0);
        out.writeShort(0);
        out.writeShort(0);
        out.writeShort(1);
        rect(out);
        out.writeShort(1);
        out.writeByte(2);
        rect(out);
        out.writeShort(1);
        out.writeShort(0);
        return bytes.toByteArray();
    }

    /**
     * One rect written as four shorts; every rect in the file is this same one.
     */
    private static void rect(DataOutputStream out) throws IOException {
        out.writeShort(-8);
        out.writeShort(-16);
        out.writeShort(8);
        out.writeShort(0);
    }
}
