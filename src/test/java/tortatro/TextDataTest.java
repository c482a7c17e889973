/*
 * Checks GameUtil's loading of a bundled text resource into records, and its pixel wrapping of a
 * mixed Cyrillic and Latin sentence.
 */
package tortatro;

import org.junit.Test;
import org.junit.runner.RunWith;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** The game's text data files and the wrapping of the texts it shows. */
@RunWith(InPhone.class)
public class TextDataTest {

    @Test
    public void dataFilesLoseTheirMarkWhitespaceAndCommentsAndSplitIntoRecords() {
        assertArrayEquals(new String[] {"a|b", "c|d"}, GameUtil.readStringArray("/tortatro/records.txt"));
    }

    @Test
    public void wrappedLinesFitTheWidthKeepEveryCharacterAndColourCodesTakeNoRoom() {
        String text = "@1Здравствуй, Hero! Монстры ждут тебя в поле за деревней.";
        String[] lines = GameUtil.wrapText(text, 100);
        for (int i = 0; i < lines.length; i++) {
            // A leading "@1" colour code is cut off before measuring, because it takes no width on
            // screen.
            int width = GameUtil.smallFont.stringWidth(lines[i].startsWith("@1") ? lines[i].substring(2) : lines[i]);
            assertTrue(lines[i], width <= 100);
        }
        assertTrue(lines.length > 1);
        // Joining the lines gives back the text exactly, so no character, spaces included, is lost
        // or added at a break.
        assertEquals(text, Phone.joined(lines));
    }
}
