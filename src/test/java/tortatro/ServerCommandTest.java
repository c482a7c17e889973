/*
 * Feeds server lines straight into MessageBuilder.parseAll and checks the effect on record stores
 * through GameUtil: code 4 deletes stores and code 98 rewrites the saved account record. Each test
 * undoes what it wrote, because record stores and GameScreen fields outlive a single test.
 */
package tortatro;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import org.junit.Test;
import org.junit.runner.RunWith;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

/** Server messages that act on the phone's record stores (codes 4 and 98), and a malformed one. */
@RunWith(InPhone.class)
public class ServerCommandTest {

    @Test
    public void code4DeletesTheNamedStoresOrAllButTheLoginAndMarkerStores() {
        byte[] one = {1};
        GameUtil.saveRecord("T1", one);
        GameUtil.saveRecord("T2", one);
        GameUtil.saveRecord("T3", one);
        // Store names after DEL are split on '|': T1 and T2 go, and T3, which is not named, stays.
        MessageBuilder.parseAll(new String[] {"C=4=DEL=T1|T2"});
        assertNull(GameUtil.loadRecord("T1"));
        assertNull(GameUtil.loadRecord("T2"));
        assertArrayEquals(one, GameUtil.loadRecord("T3"));

        GameUtil.saveRecord("L_T4", one);
        GameUtil.saveRecord("RT5", one);
        // With ALL, T3 goes while L_T4 and RT5 stay, which is why both are deleted by hand below.
        MessageBuilder.parseAll(new String[] {"C=4=DEL=ALL"});
        assertNull(GameUtil.loadRecord("T3"));
        assertNotNull(GameUtil.loadRecord("L_T4"));
        assertNotNull(GameUtil.loadRecord("RT5"));
        GameUtil.deleteRecordStore("L_T4");
        GameUtil.deleteRecordStore("RT5");
    }

    @Test
    public void code98ChangesThePasswordInTheSavedAccount() throws Exception {
        byte[] before = GameUtil.loadRecord("L_User");
        String id = GameScreen.userId, password = GameScreen.userName, player = GameScreen.playerName;
        try {
            GameScreen.userId = "rmstest";
            GameScreen.playerName = "Hero";
            MessageBuilder.parseAll(new String[] {"C=98=CP=newpass1"});
            // L_User holds, in order, a UTF user id, a boolean and a UTF password, and it is read
            // back here field by field.
            DataInputStream record = new DataInputStream(new ByteArrayInputStream(GameUtil.loadRecord("L_User")));
            assertEquals("rmstest", record.readUTF());
            assertTrue(record.readBoolean());  // rememberLogin starts true
            assertEquals("newpass1", record.readUTF());
        } finally {
            GameScreen.userId = id;
            GameScreen.userName = password;
            GameScreen.playerName = player;
            // The account record is restored to what it was, or removed if there was none before.
            if (before == null) {
                GameUtil.deleteRecordStore("L_User");
            } else {
                GameUtil.saveRecord("L_User", before);
            }
        }
    }

    @Test
    public void aMalformedMessageIsDroppedWithoutAnError() {
        // Passes as long as parseAll returns. A non-numeric code and a non-numeric ID value must
        // both be dropped instead of throwing.
        MessageBuilder.parseAll(new String[] {"C=notanumber=X=1", "C=43=ID=notanumber"});
    }
}
