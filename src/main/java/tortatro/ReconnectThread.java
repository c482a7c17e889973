/*
 * Runs one reconnection attempt off the calling thread. It drops the current connection, restarts
 * GameScreen.startTime and calls NetworkClient.connect. The result is published through
 * GameManager.smsFailed, and on failure a toast is shown whose wording depends on whether
 * loginType is 4.
 */
package tortatro;

public final class ReconnectThread extends Thread {

    public final void run() {
        NetworkClient.disconnect();
        // Marks the start of this attempt before connect is called.
        GameScreen.startTime = System.currentTimeMillis();

        // Both outcomes clear exitRequested, so the retry request is used up whichever way the attempt
        // goes.
        if (NetworkClient.connect())
        {
            GameManager.smsFailed = false;
            GameManager.exitRequested = false;
        } else {
            // A failed attempt sets smsFailed, and a successful one clears it.
            GameManager.smsFailed = true;
            GameManager.exitRequested = false;
            if (GameScreen.loginType == 4) {
                GameManager.showToast(
                        "\u0421\u043d\u043e\u0432\u0430 \u043d\u0435 \u043c\u043e\u0436\u0435\u0442\u0435 \u043f\u043e\u0434\u043a\u043b\u044e\u0447\u0438\u0442\u044c\u0441\u044f \u043a \u0438\u0433\u0440\u043e\u0432\u043e\u043c\u0443 \u0441\u0435\u0440\u0432\u0435\u0440\u0443,\u043f\u043e\u043f\u0440\u043e\u0431\u0443\u0439\u0442\u0435 \u043f\u043e\u043c\u0435\u043d\u044f\u0442\u044c \u0441\u0435\u0440\u0432\u0435\u0440!");
            } else {
                GameManager.showToast(
                        "\u0412\u0441\u0435 \u0435\u0449\u0435 \u043d\u0435 \u043c\u043e\u0436\u0435\u0442\u0435 \u043f\u043e\u0434\u043a\u043b\u044e\u0447\u0438\u0442\u044c\u0441\u044f \u043a \u0441\u0435\u0440\u0432\u0435\u0440\u0443,\u043e\u0431\u0440\u0430\u0449\u0430\u0439\u0442\u0435 \u0432 \u0441\u043b\u0443\u0436\u0431\u0443(0000)12345678");
            }
        }
    }
}
