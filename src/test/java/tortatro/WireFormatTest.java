/*
 * Tests how text is packed into bytes (SmsSender.encode checked against
 * NetworkClient.decodeBytes), how MessageBuilder frames outgoing commands and dispatches incoming
 * ones, and what NetworkClient.readMessage does at end of stream. Private static members are
 * reached by reflection, and each static a test changes is restored in finally.
 */
package tortatro;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;

import org.junit.Test;
import org.junit.runner.RunWith;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

/** The text packing and the command framing that every exchange with the servers rests on. */
@RunWith(InPhone.class)
public class WireFormatTest {

    @Test
    public void textIsPackedOneByteAnAsciiCharAndTwoBytesAnyOther() throws Exception {
        // An ASCII char packs into one byte and any other char into two big-endian bytes: 'C'
        // gives 0xC3, '~' gives 0x1E, and 'Я' (U+042F) gives 0x04 0x2F. Decoding the result must
        // return the same text.
        byte[] packed = (byte[]) call(SmsSender.class, "encode", String.class, "C=30 Яд~");
        assertArrayEquals(new byte[] {(byte) 0xC3, (byte) 0xBD, (byte) 0xB3, (byte) 0xB0, (byte) 0xA0,
                0x04, 0x2F, 0x04, 0x34, 0x1E}, packed);
        assertEquals("C=30 Яд~", call(NetworkClient.class, "decodeBytes", byte[].class, packed));
    }

    @Test
    public void outgoingCommandIsCThenSpaceSeparatedFieldsThenTilde() {
        MessageBuilder builder = new MessageBuilder();
        builder.append("poll");
        builder.append("10001");
        // The token passed to finish becomes the last field before the '~'.
        assertEquals("Cpoll 10001 token~", builder.finish("token"));
    }

    @Test
    public void onlyIncomingLinesThatStartWithCAreRunAndEveryLineIsDropped() {
        String saved = GameManager.serverTarget;
        try {
            // The first line starts with X and is skipped; the second line's code 5 sets
            // serverTarget from CMD.
            String[] lines = {"X=5=CMD=ignored", "C=5=CMD=target1"};
            MessageBuilder.parseAll(lines);
            assertEquals("target1", GameManager.serverTarget);
            assertNull(lines[0]);
            assertNull(lines[1]);
        } finally {
            GameManager.serverTarget = saved;
        }
    }

    @Test(timeout = 5000)
    public void aConnectionClosedBeforeTheNextFrameEndsTheReader() throws Exception {
        Field input = NetworkClient.class.getDeclaredField("input");
        Field running = NetworkClient.class.getDeclaredField("running");
        input.setAccessible(true);
        running.setAccessible(true);
        Object savedInput = input.get(null), savedRunning = running.get(null);
        try {
            input.set(null, new DataInputStream(new ByteArrayInputStream(new byte[0])));
            running.setBoolean(null, true);
            Method read = NetworkClient.class.getDeclaredMethod("readMessage", new Class[0]);
            read.setAccessible(true);
            // At end of stream readMessage returns null and clears running. The timeout fails a
            // reader that keeps looping instead.
            assertNull(read.invoke(null, new Object[0]));
            assertFalse(running.getBoolean(null));
        } finally {
            input.set(null, savedInput);
            running.set(null, savedRunning);
        }
    }

    /**
     * Invokes a private static one-argument method by name; the null target works only because the
     * method is static.
     */
    static Object call(Class type, String name, Class parameter, Object argument) throws Exception {
        Method method = type.getDeclaredMethod(name, new Class[] {parameter});
        method.setAccessible(true);
        return method.invoke(null, new Object[] {argument});
    }
}
