package tortatro;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.TextField;

import org.junit.Test;
import org.junit.runner.RunWith;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static tortatro.Phone.*;

/** The register form's own checks: nothing is sent until the account and both passwords are valid. */
@RunWith(InPhone.class)
public class RegisterFormTest {

    @Test
    public void shortAccountShortPasswordOrForbiddenCharactersAreRefusedWithTheirOwnAlert() throws Exception {
        String loginName = GameScreen.loginName;
        refused(new String[] {"ab", "secret1", "secret1"}, "3-11");
        refused(new String[] {"abcd", "short", "short"}, "пароль 6-8");
        refused(new String[] {"abc#d", "secret1", "secret1"}, "недопустимые");
        assertEquals("no request was sent", 0, standInLogged("Clogin abc"));
        assertEquals(loginName, GameScreen.loginName);
    }

    private static void refused(String[] values, String alertText) {
        final Object before = current();
        MenuForm form = new MenuForm((byte) 20, null, "register");
        for (int i = 0; i < values.length; i++) {
            ((TextField) form.get(i)).setString(values[i]);
        }
        command(form, "okCommand");
        await("an alert", new Phone() {
            boolean met() {
                return current() instanceof Alert;
            }
        });
        String alert = ((Alert) current()).getString();
        assertTrue(alert, alert.indexOf(alertText) >= 0);
        await("the alert times out", new Phone() {
            boolean met() {
                return current() == before;
            }
        });
    }
}
