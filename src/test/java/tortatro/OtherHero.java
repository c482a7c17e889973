package tortatro;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;

import static org.junit.Assert.fail;

/**
 * A second player on the stand-in (see InPhone): its own account and hero, on its own connections,
 * in the client's wire format (the game's SmsSender.encode and NetworkClient.decodeBytes).
 */
class OtherHero {
    final String name;
    final String id;
    private final Socket zone;

    /** Registers the account, creates the hero and enters the zone on the first map. */
    OtherHero(String account, String name) throws Exception {
        this.name = name;
        // Two requests on the account port: the first registers the account, the second creates
        // the hero named name.
        accountRequest(account + " secret1 * * * 15");
        accountRequest(account + " secret1 " + name + " 1 男性 2");
        // The zone link is on PORT + 1. The 15 s timeout bounds every read on it.
        zone = new Socket("127.0.0.1", Phone.PORT + 1);
        zone.setSoTimeout(15000);
        send("login " + account + " secret1 " + name + " * * 4");
        String entry = await("C=63=L=1=OB=");
        // The hero's id lies between "OB=" and "=ID=" in the entry frame.
        id = entry.substring(entry.indexOf("OB=") + 3, entry.indexOf("=ID="));
        send("loc " + id + " 0 100 100");
        await("C=79=SH=");
    }

    /** Sends one command ("cmd field ..."), framed as SmsSender.writeBytes does. */
    void send(String command) throws Exception {
        write(zone.getOutputStream(), command);
    }

    /** Reads frames until one holds the text, and returns it. */
    String await(String text) throws Exception {
        // The deadline is checked only between frames; a read blocked past the socket timeout
        // throws instead.
        for (long end = System.currentTimeMillis() + 15000; System.currentTimeMillis() < end; ) {
            String frame = read(zone.getInputStream());
            if (frame.indexOf(text) >= 0) {
                return frame;
            }
        }
        fail(name + " got no frame holding '" + text + "'");
        return null;
    }

    void close() throws Exception {
        zone.close();
    }

    private static void accountRequest(String fields) throws Exception {
        Socket socket = new Socket("127.0.0.1", Phone.PORT);
        try {
            socket.setSoTimeout(15000);
            write(socket.getOutputStream(), "login " + fields);
            read(socket.getInputStream());
        } finally {
            socket.close();
        }
    }

    private static void write(OutputStream out, String command) throws Exception {
        out.write((byte[]) WireFormatTest.call(SmsSender.class, "encode", String.class, "C" + command + "~"));
        // The trailer is two bytes: a backslash and '1'.
        out.write("\\1".getBytes());
        out.flush();
    }

    /** One frame: the decimal length, then that many bytes of packed text. */
    private static String read(InputStream in) throws Exception {
        int length = 0, b;
        // Digits make the length, e.g. "12" then 12 bytes. The first non-digit byte already
        // belongs to the body.
        while ((b = in.read()) >= '0' && b <= '9') {
            length = length * 10 + b - '0';
        }
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        // The loop starts by writing that first body byte, then reads until length bytes are held.
        for (body.write(b); body.size() < length; body.write(in.read())) {
        }
        return (String) WireFormatTest.call(NetworkClient.class, "decodeBytes", byte[].class, body.toByteArray());
    }
}
