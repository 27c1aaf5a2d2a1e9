import org.junit.Test;

import static org.junit.Assert.assertEquals;

/**
 * "More games" from the JAD's MG_* properties: the product page follows the links each product
 * has, and a link leaves the game through MIDlet.platformRequest. It ends the MIDlet, so this
 * class has a JVM to itself.
 */
public class MenuLinksTest
{
    @Test
    public void aMoreGamesLinkIsRequestedFromThePlatform() throws Exception
    {
        MenuHarness.start(null, null);
        // FW-Enabled is 0: one extra entry (more games), no online account
        assertEquals(3, MenuScreen.state);
        assertEquals(77, MenuScreen.vars[208]);
        assertEquals(0, MenuScreen.vars[209]);
        final String[] requested = new String[1];
        org.microemu.app.ui.Message.addListener(new org.microemu.app.ui.MessageListener() {
            public void showMessage(int level, String title, String text, Throwable t) {
                requested[0] = text;
            }
        });
        MenuHarness.press(MenuHarness.DOWN, MenuHarness.DOWN, MenuHarness.DOWN, MenuHarness.DOWN,
                MenuHarness.DOWN, MenuHarness.DOWN, MenuHarness.DOWN, MenuHarness.DOWN, MenuHarness.FIRE);
        MenuHarness.waitMenu(1, 50);                  // TET: both links
        assertEquals(0, MenuScreen.regs[11]);
        MenuHarness.press(MenuHarness.RIGHT);         // the next product, BUR: its buy link only
        MenuHarness.waitMenu(1, 52);
        assertEquals(1, MenuScreen.regs[11]);
        MenuHarness.press(MenuHarness.FIRE);          // BUY
        MenuHarness.waitFor("the platform request", new MenuHarness.Condition() {
            boolean met() { return requested[0] != null; }
        });
        assertEquals(true, requested[0].endsWith("http://example.com/buy/bur"));
    }
}
