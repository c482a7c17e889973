/*
 * Fetches the server list over HTTP on its own thread, using the connection mode in
 * NetworkClient.networkMode. The body is decoded as UTF-8 and split on '|' into three sections.
 * The first holds server entries separated by '#', each split on 's' into a label and an address.
 * The second is a notice that is logged, stored and wrapped for display, and the third is a
 * version string passed to GameMidlet.checkVersion. lastCode and adLoadingMessage report the
 * outcome, and GameMidlet.sessionB accumulates the time spent.
 */
package tortatro;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;

import javax.microedition.io.Connector;
import javax.microedition.io.ContentConnection;
import javax.microedition.io.HttpConnection;
import javax.microedition.io.InputConnection;

public final class ServerConfigLoader extends Thread {

    // The address of the server list; GameMidlet replaces it from the Server-Address property.
    static String configUrl = "http://203.0.113.10:80";

    /**
     * The boolean result is discarded; the outcome is left in NetworkClient.lastCode and
     * adLoadingMessage.
     */
    public final void run() {
        fetchConfig(NetworkClient.networkMode);
    }

    /**
     * Returns false when no usable HTTP response arrives, and true once the body has been read,
     * even if parsing then fails. lastCode tells the cases apart: -1 for a connection or status
     * failure, 201 for an unknown mode or an exception while parsing, and otherwise the HTTP
     * status.
     */
    private static boolean fetchConfig(int m) {
        // Incremented on every call, before any outcome is known.
        GameMidlet.flagA++;
        NetworkClient.lastCode = 0;
        HttpConnection hc = null;
        DataInputStream in = null;
        byte[] bytedata = null;
        int rc;
        // Start time for the sessionB total. The elapsed time is added after an exception or a
        // completed read, but not after the early returns for an unknown mode or a bad status.
        long requestStarted = System.currentTimeMillis();
        try {
            switch (m) {
                // Mode 0 opens with default access and no timeout flag.
                case 0:
                    hc = (HttpConnection) Connector.open(configUrl);
                    hc.setRequestMethod(HttpConnection.GET);
                    hc.setRequestProperty("accept", "**");
                    break;
                case 1:
                    // READ mode with timeouts enabled; cases 1 and 2 currently make the same
                    // request.
                    hc = (HttpConnection) Connector.open(configUrl, Connector.READ, true);
                    hc.setRequestMethod(HttpConnection.GET);
                    hc.setRequestProperty("accept", "**");
                    break;
                case 2:
                    hc = (HttpConnection) Connector.open(configUrl, Connector.READ, true);
                    hc.setRequestMethod(HttpConnection.GET);
                    hc.setRequestProperty("accept", "**");
                    break;
                // Any other mode fails before a connection is opened.
                default:
                    NetworkClient.lastCode = 201;
                    NetworkClient.adLoadingMessage =
                            "\u041d\u0435 \u0443\u0434\u0430\u043b\u043e\u0441\u044c \u043f\u043e\u043b\u0443\u0447\u0438\u0442\u044c \u0430\u0434\u0440\u0435\u0441 \u0441\u0435\u0440\u0432\u0435\u0440\u0430,\u0438\u0437\u043c\u0435\u043d\u0438\u0442\u0435 \u0440\u0435\u0436\u0438\u043c \u0441\u0435\u0442\u0438!";
                    return false;
            }

            // Only statuses 200, 201 and 202 go on; any other status fails with lastCode -1.
            if ((rc = hc.getResponseCode()) != HttpConnection.HTTP_OK && rc != HttpConnection.HTTP_ACCEPTED && rc != HttpConnection.HTTP_CREATED) {
                NetworkClient.adLoadingMessage =
                        "\u041f\u043e\u0434\u043a\u043b\u044e\u0447\u0435\u043d\u0438\u0435 \u043a \u0441\u0435\u0440\u0432\u0435\u0440\u0443 \u0434\u0430\u043d\u043d\u044b\u0435 \u043d\u0435\u0432\u0435\u0440\u043d\u044b,\u043e\u0431\u0440\u0430\u0442\u0438\u0442\u0435\u0441\u044c \u0432 \u0441\u043b\u0443\u0436\u0431\u0443 \u0437\u0430\u043a\u0430\u0437\u0447\u0438\u043a:(0000)12345678";
                NetworkClient.lastCode = -1;
                return false;
            }

            in = ((InputConnection) hc).openDataInputStream();
            // getLength gives -1 when the server sends no length, and readBody then reads until
            // the stream ends.
            bytedata = readBody(in, ((ContentConnection) hc).getLength());
        } catch (Exception e) {
            NetworkClient.adLoadingMessage =
                    "\u041d\u0435 \u0443\u0434\u0430\u0435\u0442\u0441\u044f \u043f\u043e\u0434\u043a\u043b\u044e\u0447\u0438\u0442\u044c\u0441\u044f \u043a \u0441\u0435\u0440\u0432\u0435\u0440\u0443, \u0438\u0437\u043c\u0435\u043d\u0438\u0442\u0435 \u0441\u0435\u0442\u044c \u043d\u0430 CMNET !";
            NetworkClient.lastCode = -1;
            GameMidlet.sessionB = (int) (GameMidlet.sessionB + (System.currentTimeMillis() - requestStarted) / 100);
            return false;

        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (IOException ignored) {
                }
            }
            if (hc != null) {
                try {
                    hc.close();
                } catch (IOException ignored) {
                }
            }
        }

        String body = null;
        try {
            body = new String(bytedata, "UTF-8");
            String[] sections;
            if ((sections = GameUtil.splitString(body,'|')) != null) {
                String[] serverEntryLines;
                int count;
                if (sections[0] != null
                        && (count = (serverEntryLines = GameUtil.splitString(sections[0], '#')).length) > 1) {
                    NetworkClient.textLabels = new String[count];
                    NetworkClient.serverAddresses = new String[count];
                    for (int k = 0; k < count; ++k) {
                        String[] entryParts = GameUtil.splitString(serverEntryLines[k],
                                's');
                        // If an entry splits into fewer than two parts, the index throws and the
                        // catch below sets lastCode 201.
                        NetworkClient.textLabels[k] = entryParts[0];
                        NetworkClient.serverAddresses[k] =
                                entryParts[1];
                    }
                    // Labels and addresses share indices, and widget 4 shows the labels.
                    MainScreen.widgets[4].setItems(NetworkClient.textLabels);
                }
                if (sections[1] != null) {
                    NetworkClient.adLoadingMessage = sections[1];
                    MenuForm.logException(
                            new StringBuffer().append("\u0421\u0438\u0441\u0442\u0435\u043c\u0430 \u0443\u0432\u0435\u0434\u043e\u043c\u043b\u0435\u043d\u0438\u0435:").append(
                                    NetworkClient.adLoadingMessage).toString(),
                            null);

                    GameScreen.serverList = GameUtil.wrapColoredText(
                            sections[1], GameScreen.screenWidth - 20);
                    // Places the wrapped notice 25 pixels below the bottom of widget 4.
                    GameScreen.userListScroll = MainScreen.widgets[4].top + MainScreen.widgets[4].getHeight() + 25;

                }
                if (sections[2] != null) {
                    String versionText;
                    GameMidlet.checkVersion((versionText = sections[2]));
                }
            } else {
                NetworkClient.adLoadingMessage =
                        "\u0410\u043d\u043e\u043c\u0430\u043b\u044c\u043d\u044b\u0439 \u0434\u043e\u0441\u0442\u0443\u043f \u043a \u0434\u0430\u043d\u043d\u044b\u043c \u0441\u0435\u0440\u0432\u0435\u0440\u0430,\u043e\u0431\u0440\u0430\u0442\u0438\u0442\u0435\u0441\u044c \u0432 \u0441\u043b\u0443\u0436\u0431\u0443 \u0437\u0430\u043a\u0430\u0437\u0447\u0438\u043a\u0430:(0000)12345678";
                NetworkClient.lastCode = 201;
            }
            // Whenever parsing finishes without an exception, lastCode ends as the HTTP status,
            // for example 200.
            NetworkClient.lastCode = rc;
        } catch (Exception e2) {
            NetworkClient.adLoadingMessage =
                    "\u0414\u043e\u0441\u0442\u0443\u043f \u043a \u0434\u0430\u043d\u043d\u044b\u043c \u0441\u0435\u0440\u0432\u0435\u0440\u0430 \u043d\u0435\u043d\u043e\u0440\u043c\u0430\u043b\u044c\u043d\u043e,\u043f\u0440\u043e\u0432\u0435\u0440\u044c\u0442\u0435 \u0432\u0435\u0440\u0441\u0438\u044e!";
            NetworkClient.lastCode = 201;
        }
        // Time is added in tenths of a second, so a 2350 ms fetch adds 23.
        GameMidlet.sessionB = (int) (GameMidlet.sessionB + (System.currentTimeMillis() - requestStarted) / 100);
        return true;
    }

    /**
     * Reads length bytes in chunks of up to 1024; for example, 2500 bytes are read as 1024, 1024
     * and 452. It throws EOFException if the stream ends first. A negative length reads until the
     * end of the stream, and zero returns an empty array.
     */
    private static byte[] readBody(DataInputStream in, long length) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] chunk = new byte[1024];
        long remaining = length;
        while (length < 0 || remaining > 0) {
            int want = (length < 0 || remaining > chunk.length) ? chunk.length : (int) remaining;
            int n = in.read(chunk, 0, want);
            if (n < 0) {
                if (length < 0) {
                    break;
                }
                throw new EOFException();
            }
            out.write(chunk, 0, n);
            remaining -= n;
        }
        return out.toByteArray();
    }
}
