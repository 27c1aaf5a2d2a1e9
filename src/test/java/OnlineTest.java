import java.lang.reflect.Field;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.TextField;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

/**
 * The online account with FW-Enabled: 1: the phone's input form (TextScreen) is filled in as a
 * user would, and the stand-in service (Animator) answers through MenuScreen's callbacks.
 */
public class OnlineTest
{
    private static final int DOWN = MenuHarness.DOWN, FIRE = MenuHarness.FIRE;

    @BeforeClass
    public static void startMidlet() throws Exception
    {
        MenuHarness.start("FW-Enabled: 0", "FW-Enabled: 1");
    }

    /** Every test starts at the main menu as a player who has not registered on this phone. */
    @Before
    public void mainMenu() throws Exception
    {
        MenuHarness.toMainMenu();
        assertEquals(4, MenuScreen.state);   // more games and online: two extra entries
        MenuScreen.vars[199] = 0;
    }

    private static void online() throws Exception
    {
        MenuHarness.press(DOWN, DOWN, DOWN, DOWN, DOWN, DOWN, DOWN, DOWN, DOWN, FIRE);
    }

    private static Object field(Object o, String name) throws Exception
    {
        Field f = o.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f.get(o);
    }

    /**
     * Waits for the input form of state, types the values into its fields and presses OK; returns
     * the name the form offered, if it has one.
     */
    private static String form(int state, String name, String code, boolean ok) throws Exception
    {
        MenuHarness.waitMenu(1, state);
        MenuHarness.waitFor("the input form", new MenuHarness.Condition() {
            boolean met() throws Exception { return MenuHarness.get(MenuScreen.class, "screen") != null; }
        });
        Object screen = MenuHarness.get(MenuScreen.class, "screen");
        TextField offered = (TextField) field(screen, "name");
        String shown = offered == null ? null : offered.getString();
        if (name != null) {
            ((TextField) field(screen, "name")).setString(name);
        }
        ((TextField) field(screen, "code")).setString(code);
        ((TextScreen) screen).commandAction((Command) field(screen, ok ? "ok" : "cancel"), (Displayable) field(screen, "form"));
        return shown;
    }

    @Test
    public void registerThenLogInRedeemTheCodeAndUpload() throws Exception
    {
        online();
        MenuHarness.waitMenu(1, 35);
        MenuHarness.press(FIRE);                      // an earlier account with a longer name
        form(40, "PLAYERNUMBERONE", "SECRET0", true);
        MenuHarness.waitMenu(1, 44);
        MenuHarness.toMainMenu();
        MenuScreen.vars[199] = 0;
        online();
        MenuHarness.waitMenu(1, 35);
        MenuHarness.press(FIRE);                      // REGISTER
        form(40, "PLAYERONE", "SECRET1", true);
        MenuHarness.waitMenu(1, 44);                  // registered: the service issued a code
        assertEquals(1, MenuScreen.vars[199]);
        MenuHarness.press(DOWN, FIRE);                // BACK
        MenuHarness.waitMainMenu();
        online();                                     // registered now: straight to the log-in
        assertEquals("PLAYERONE", form(41, null, "SECRET1", true));   // the form offers the saved name
        MenuHarness.waitMenu(1, 43);
        assertEquals(1, MenuScreen.scriptBuf[0][0]);  // the account's one unused code
        MenuHarness.press(FIRE);                      // redeem it (handler 57)
        MenuHarness.waitMenu(1, 44);
        MenuHarness.press(FIRE);                      // UPLOAD (handler 60): 1501 bytes
        MenuHarness.waitMenu(1, 37);
    }

    @Test
    public void anUnknownNameAndAWrongCodeAreRefused() throws Exception
    {
        online();
        MenuHarness.waitMenu(1, 35);
        MenuHarness.press(DOWN, FIRE);                // LOG IN
        form(41, "NOBODY", "SECRET2", true);
        MenuHarness.waitMenu(1, 36);
        assertEquals(Animator.ERR_UNKNOWN_NAME - 1, MenuScreen.regs[0]);
        MenuHarness.press(FIRE);                      // OK (handler 58) returns to the log-in
        form(41, null, "", false);                    // cancel
        MenuHarness.waitMenu(1, 39);
        MenuHarness.press(FIRE);
        MenuHarness.waitMainMenu();
        online();
        MenuHarness.waitMenu(1, 35);
        MenuHarness.press(DOWN, DOWN, FIRE);          // ENTER CODE
        form(42, null, "WRONGCODE", true);
        MenuHarness.waitMenu(1, 36);
        assertEquals(Animator.ERR_WRONG_CODE - 1, MenuScreen.regs[0]);
        MenuHarness.press(FIRE);
        MenuHarness.waitMainMenu();
    }

    @Test
    public void cancellingAWaitingRequestReturnsToItsForm() throws Exception
    {
        online();
        MenuHarness.waitMenu(1, 35);
        MenuHarness.press(FIRE);
        form(40, "PLAYERTWO", "SECRET3", true);
        MenuHarness.waitMenu(1, 48);
        Thread.sleep(300);                            // the request has started
        MenuHarness.press(MenuHarness.SOFT_RIGHT);
        MenuHarness.waitMenu(1, 36);
        assertEquals(5, MenuScreen.regs[0]);          // code 6: cancelled
        MenuHarness.press(FIRE);
        form(40, "", "", false);                      // back at the register form
        MenuHarness.waitMenu(1, 39);
    }

    @Test
    public void theWapAddressIsHandedOnAsWritten()
    {
        byte[] url = "http://example.com/wap".getBytes();
        assertArrayEquals(url, Codec.decode(url));
        assertEquals(0, Codec.decode(null).length);
    }
}
