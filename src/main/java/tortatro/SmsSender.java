/*
 * Sends text messages through the shared output stream, each encoded by encode and followed by a
 * separator. The thread wakes every 3 seconds and, once requestPoll has built pollReply, sends it.
 * In game state 1 the user id and name are added; in state 2 during mode 3 it is sent as is.
 * sendPending connects and sends a login request, and halt ends the loop.
 */
package tortatro;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;

public final class SmsSender extends Thread {

    /**
     * Assigned outside this class; while it is null, every write returns false without reporting
     * anything.
     */
    public static DataOutputStream output;
    /**
     * Set by the constructor and cleared by halt. The loop checks it once per cycle, so a stop
     * takes effect after the current sleep.
     */
    private static boolean running;
    private static StringBuffer sendBuffer = new StringBuffer();
    private static StringBuffer messageBuffer = new StringBuffer();
    /**
     * Built by requestPoll; until then the loop sends nothing. It is cleared when the loop ends.
     */
    private static String pollReply;
    /**
     * Indexed by the high nibble of an ASCII character in encode.
     */
    private static final byte[] prefixBytes = new byte[]{
        (byte) 0xa0, (byte) 0xa0, (byte) 0xa0, (byte) 0xb0,
        (byte) 0xc0, (byte) 0xd0, (byte) 0xe0, (byte) 0x10,
        (byte) 0xa0, (byte) 0xa0, (byte) 0xa0, (byte) 0xa0,
        (byte) 0xa0, (byte) 0xa0, (byte) 0xa0, (byte) 0xa0
    };

    public SmsSender() {
        running = true;
    }

    public final void run() {
        MenuForm.logException("***********************\u041e\u0442\u043f\u0440\u0430\u0432\u043a\u0430 \u043f\u043e\u0442\u043e\u043a \u043e\u0442\u043a\u0440\u044b\u0442", null);
        this.setPriority(MIN_PRIORITY);
        while (running) {
            // messageBuffer is cleared only after a successful send, so after a failure its text
            // is still there on the next cycle.
            if ((GameManager.gameState == 1) && (pollReply != null)) {
                messageBuffer.append(pollReply);
                // Drops the trailing 0x7E terminator that finish() added, so name and token
                // go in front of a fresh terminator.
                messageBuffer.deleteCharAt(messageBuffer.length() - 1);
                messageBuffer.append(' ').append(GameScreen.userId).append(' ').append(
                        GameScreen.userName).append((char) 0x7E);
                if (sendMessage(messageBuffer.toString())) {
                    messageBuffer.setLength(0);
                }
            } else if ((GameManager.gameState == 2) && (GameScreen.mode == 3) && (pollReply != null) && (sendMessage(
                    pollReply)) == true) {
                messageBuffer.setLength(0);
            }

            try {
                Thread.sleep(3000);
            } catch (InterruptedException e) {
            }
        }

        pollReply = null;
    }

    static void requestPoll() {
        MessageBuilder messageBuilder = new MessageBuilder();
        messageBuilder.append("poll");
        // With label2 "7", this yields C, poll, a space, 7 and char 0x7E. GameManager.playerSprite
        // must be non-null here.
        pollReply = messageBuilder.finish(GameManager.playerSprite.label2);
    }

    private static boolean sendMessage(String message) {
        byte[] data = encode(message);
        boolean sent = writeBytes(data);
        return sent;
    }

    public static void sendPending() {
        // The request is built before connecting and sent only when NetworkClient.connect
        // succeeds. Otherwise a toast is shown, and menuCursor is set to 5 when loginType is not
        // 4.
        String loginRequest = LoginRequest.buildRequest(GameScreen.loginType);
        GameScreen.serverEntries = null;
        GameScreen.startTime = GameScreen.getTimeStamp();
        if (GameScreen.serverEntries == null) {
            if (NetworkClient.connect()) {
                sendMessage(loginRequest);
            } else if (GameScreen.loginType != 4) {
                GameManager.showToast(
                        "\u0412\u0441\u0435 \u0435\u0449\u0435 \u043d\u0435 \u043c\u043e\u0436\u0435\u0442\u0435 \u043f\u043e\u0434\u043a\u043b\u044e\u0447\u0438\u0442\u044c\u0441\u044f, \u043e\u0431\u0440\u0430\u0449\u0430\u0439\u0442\u0435\u0441\u044c \u0432 \u0441\u043b\u0443\u0436\u0431\u0443 \u0437\u0430\u043a\u0430\u0437\u0447\u0438\u043a\u0430(0000)12345678");
                GameScreen.menuCursor = 5;
            } else {
                GameManager.showToast(
                        "\u041d\u0435 \u0443\u0434\u0430\u0435\u0442\u0441\u044f \u043f\u043e\u0434\u043a\u043b\u044e\u0447\u0438\u0442\u044c\u0441\u044f \u043a \u0438\u0433\u0440\u043e\u0432\u043e\u043c\u0443 \u0441\u0435\u0440\u0432\u0435\u0440\u0443, \u043f\u043e\u043f\u0440\u043e\u0431\u0443\u0439\u0442\u0435 \u0441\u043c\u0435\u043d\u0438\u0442\u044c \u0441\u0435\u0440\u0432\u0435\u0440!");
            }
        } else {
            sendMessage(loginRequest);
        }
    }

    /**
     * Writes the encoded message, then the two characters backslash and 1, then flushes. It
     * returns false for null data, a null stream or any write exception. After an exception it
     * shows a toast, sets smsFailed and calls MainScreen.stopWaiting; in mode 3 it also empties
     * sendBuffer.
     */
    private static boolean writeBytes(byte[] data) {
        if (data == null) {
            return false;
        }
        try {
            if (output == null) {
                return false;
            }
            output.write(data);
            output.write("\\1".getBytes());
            output.flush();
        } catch (Exception e) {
            MenuForm.logException("", e);
            // In mode 3 the notice is shown only once, guarded by smsFailed; in other modes it
            // is shown on every failure.
            if (GameScreen.mode == 3) {
                sendBuffer.delete(0, sendBuffer.length());
                if (!GameManager.smsFailed) {
                    GameManager.showToast("1001 \u041e\u0442\u043f\u0440\u0430\u0432\u043a\u0430 \u0421\u041c\u0421 \u043e\u0448\u0438\u0431\u043a\u0430,\u043f\u043e\u043f\u0440\u043e\u0431\u0443\u0439\u0442\u0435 \u0435\u0449\u0435 \u0440\u0430\u0437");
                    GameManager.smsFailed = true;
                }
            } else {
                GameManager.showToast("1002 \u041e\u0442\u043f\u0440\u0430\u0432\u0438\u0442\u044c \u0421\u041c\u0421 \u043e\u0448\u0438\u0431\u043a\u0430,\u043f\u043e\u043f\u0440\u043e\u0431\u0443\u0439\u0442\u0435 \u0435\u0449\u0435 \u0440\u0430\u0437");
                GameManager.smsFailed = true;
            }
            MainScreen.stopWaiting();
            return false;
        }
        return true;
    }
    private static ByteArrayOutputStream byteBuffer = new ByteArrayOutputStream();

    // Non-ASCII characters become two bytes (high, low); ASCII keeps its low nibble under a table prefix.
    private static synchronized byte[] encode(String text) {
        // Synchronized because every caller shares byteBuffer; toByteArray returns a copy, so the
        // buffer can be reset for the next call.
        byteBuffer.reset();
        char[] chars = text.toCharArray();
        for (int i = 0; i < chars.length; i++) {

            if (chars[i] >= 128) {
                // A non-ASCII char is written big-endian: U+00E9 pads to 00e9 and gives bytes 0x00
                // and 0xE9.
                String hex = Integer.toHexString(chars[i]);
                while (hex.length() < 4) {
                    hex = "0" + hex;
                }
                byteBuffer.write((byte) Integer.parseInt(hex.substring(0, 2), 16));
                byteBuffer.write((byte) Integer.parseInt(hex.substring(2), 16));
            } else {
                // The high nibble picks a prefixBytes entry, which is ORed with the low nibble;
                // 'A' (0x41) uses entry 4 with nibble 1. write keeps only the low 8 bits of the
                // int.
                byteBuffer.write((byte) (chars[i] & 0xf) | prefixBytes[(chars[i] >> 4)]);
            }
        }
        return byteBuffer.toByteArray();
    }

    public static void halt() {
        running = false;
    }

    /**
     * Drops the poll text left over from a failed send, so the next cycle starts a fresh poll.
     */
    public static void reset() {
        messageBuffer.setLength(0);
    }

    /**
     * writeBytes also empties sendBuffer after a failure in mode 3.
     */
    public static void clearBuffer() {
        sendBuffer.delete(0, sendBuffer.length());
    }

    /**
     * Logs the message through MenuForm.logException before sending; the send result is discarded.
     */
    public static void send(String message) {
        MenuForm.logException(message, null);
        sendMessage(message);
    }
}
