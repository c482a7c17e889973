/*
 * Checks NetworkClient.chooseServer on one entry holding two addresses split on 'p'. Network mode
 * 2 takes the address before the 'p' and mode 0 the one after it. An entry with no 'p' gives its
 * only address in mode 0.
 */
package tortatro;

import org.junit.Test;
import org.junit.runner.RunWith;

import static org.junit.Assert.assertEquals;

/** Which socket a server-list entry "hostA:portApHostB:portB" opens, by network type. */
@RunWith(InPhone.class)
public class ServerChoiceTest {

    @Test
    public void internetTakesTheFirstAddressAndWapTheSecondWhenThereIsOne() {
        byte mode = NetworkClient.networkMode;
        String url = NetworkClient.activeUrl;
        // Mode and URL are static, so they are put back in finally for the tests that run later.
        try {
            NetworkClient.networkMode = 2;
            NetworkClient.chooseServer("10.0.0.1:81p10.0.0.2:82");
            assertEquals("socket://10.0.0.1:81", NetworkClient.activeUrl);
            NetworkClient.networkMode = 0;
            NetworkClient.chooseServer("10.0.0.1:81p10.0.0.2:82");
            assertEquals("socket://10.0.0.2:82", NetworkClient.activeUrl);
            NetworkClient.chooseServer("10.0.0.1:81");
            assertEquals("socket://10.0.0.1:81", NetworkClient.activeUrl);
        } finally {
            NetworkClient.networkMode = mode;
            NetworkClient.activeUrl = url;
        }
    }
}
