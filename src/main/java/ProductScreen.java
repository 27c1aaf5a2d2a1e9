/*
 * Runs a product catalogue screen inside a MIDlet, with all state held in static fields. start
 * reads the MG_Impl and MG_PRODUCTS application properties, plus the MG_BUYURI_ and MG_CATURI_
 * entries for each product, into parallel arrays. paint draws a header and then the product, info
 * or help view chosen by screenState. handleKey changes the product, the focus or the state.
 * Selecting on the help screen passes targetUrl to platformRequest and ends the MIDlet. start must
 * have filled products before paint or handleKey runs.
 */
import java.io.IOException;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

final public class ProductScreen {

    //implementation modes read from MG_Impl
    final static private int MG_STATIC = 1;
    final static private int MG_WAP = 2;
    final static private int MG_WAPSTATIC = 3;

    //states of screen
    final static private int SCREEN_PRODUCT = 0;
    final static private int SCREEN_INFO = 1;
    final static private int SCREEN_HELP = 2;

    static public boolean standalone;
    /**
     * Zero matches none of the MG_ modes, and start forces it back to zero when the product list
     * is missing or blank.
     */
    static public int implMode = 0;
    static public int screenState = SCREEN_PRODUCT;
    /**
     * The left arrow is drawn at 15 - offset and the right at 161 + offset, so they move in mirror
     * image. Starting at 0 with step -1, the offset runs 0, -1, -2, -3, the step flips, and it
     * climbs back to 3, so it stays within -3..3.
     */
    static public int arrowOffset = 0;
    static public int arrowStep = -1;
    /**
     * These are parallel arrays indexed by productIndex; a URI entry is null when its property is
     * absent.
     */
    static public String[] products;
    static public String[] buyUris;
    static public String[] catUris;

    /**
     * Both flags are rewritten on every product-view paint, so handleKey acts on the buttons drawn
     * in the most recent frame.
     */
    static public boolean buyVisible;
    static public boolean catVisible;
    static public int productIndex = 0;
    /**
     * 0 is the upper (buy) button and 1 the lower one; drawPurchaseButtons also accepts -1 and
     * turns it into the first visible button.
     */
    static public int focusIndex = 0;
    static public MIDlet midlet;
    static public Image productImage;
    static public String targetUrl;

    // What the old Ui class held and this build lacks. MenuScreen takes the font on each call and
    // its fonts have no background mode, so textBackground is kept but nothing reads it.
    private static int font;
    private static boolean textBackground = true;

    // Draws text index id (entry 0) with MenuScreen's fonts, as MenuScreen.paint does its soft keys.
    private static void drawText(Graphics g, int id, int x, int y, int anchor) {
        // formatLine fills the shared MenuScreen.txtBuf and returns the character count, which
        // drawText then draws with the current font.
        int len = MenuScreen.formatLine(MenuScreen.txtBuf, 0, id, 0);
        MenuScreen.drawText(g, x, y, font, MenuScreen.txtBuf, 0, len, 0, 0, anchor);
    }

    // Arrowhead of bars size, size-2, ... stepping by dir (-1 points left, 1 right).
    private static void drawArrow(Graphics g, int x, int y, int size, int dir) {
        // For size 10 and dir -1 the bars are 10, 8, 6, 4 and 2 pixels tall, each one column
        // further left and one pixel lower, which makes a triangle with its tip on the left.
        for (; size > 0; size -= 2, x += dir, y++) {
            g.fillRect(x, y, 1, size);
        }
    }

    public static void start(MIDlet midlet, boolean standalone) {
        ProductScreen.midlet = midlet;
        ProductScreen.standalone = standalone;

        // Resetting first means a later call never keeps the mode from an earlier one.
        implMode = 0;
        String prop = midlet.getAppProperty("MG_Impl");
        if (prop != null) {
            prop = prop.trim();
            prop = prop.toLowerCase();

            // The value is trimmed and lower-cased before comparison, so " WAP " selects MG_WAP;
            // anything unrecognised leaves the mode at 0.
            if (prop.compareTo("static") == 0) {
                implMode = MG_STATIC;
            }

            if (prop.compareTo("wapstatic") == 0) {
                implMode = MG_WAPSTATIC;
            }

            if (prop.compareTo("wap") == 0) {
                implMode = MG_WAP;
            }
        }

        prop = midlet.getAppProperty("MG_PRODUCTS");
        // On these early returns the product arrays keep whatever they held before, which is null
        // on the first call.
        if (prop == null) {
            implMode = 0;
            return;
        } else {
            prop = prop.trim();
            if (prop.compareTo("") == 0) {
                implMode = 0;
                return;
            }
        }

        //comma-separated product list
        products = splitList(prop, ',');
        buyUris = new String[products.length];
        catUris = new String[products.length];
        for (int i = 0; i < products.length; i++) {
            // Keys use the trimmed product name, so "Foo" reads MG_BUYURI_Foo and MG_CATURI_Foo.
            buyUris[i] = midlet.getAppProperty("MG_BUYURI_" + products[i]);
            catUris[i] = midlet.getAppProperty("MG_CATURI_" + products[i]);
        }
    }

    //split a string at the given delimiter, trimming each part
    private static String[] splitList(String str, char delim) {

        // The count is the number of delimiters plus one, so "a,,b" yields three parts with an
        // empty middle one, and "" yields a single empty part.
        int count = 1;
        for (int i = 0; i < str.length(); i++) {
            if (str.charAt(i) == delim) {
                count++;
            }
        }

        String[] arr = new String[count];

        int pos = -1;
        int idx = 0;
        for (int i = 0; i < str.length(); i++) {
            if (str.charAt(i) == delim) {
                // pos holds the index of the previous delimiter, so for "a, b" this stores "a",
                // and the line after the loop stores "b".
                arr[idx] = str.substring(pos + 1, i).trim();
                pos = i;
                idx++;
            }
        }
        arr[idx] = str.substring(pos + 1, str.length()).trim();
        return arr;
    }

    public static void paint(Graphics g) {
        // The screen size is fixed, and the other hard-coded coordinates (88 as the centre, 174
        // and 161 near the right edge) follow from it.
        int w = 176;
        int h = 204;
        final int mgcolor = 0x5588;

        g.setClip(0, 0, w, h);

        g.setColor(0xffffff);
        g.fillRect(0, 0, w, h);

        g.setColor(mgcolor);
        g.fillRect(0, 0, w, 16);

        // font is a shared static, so every drawing step sets it before drawing text.
        font = 2;
        drawText(g, 119, w >> 1, 0, Graphics.HCENTER | Graphics.TOP);

        g.setClip(0, 0, w, h);

        if (screenState == SCREEN_PRODUCT) {
            drawProductView(g, productIndex);

        } else if (screenState == SCREEN_INFO) {
            drawInfoScreen(g);

        } else if (screenState == SCREEN_HELP) {
            drawHelpScreen(g);
        }
    }

    private static void drawSoftKeys(Graphics g, int lskIdx, int rskIdx) {
        font = 0;
        if (lskIdx != -1) {
            drawText(g, lskIdx, 1, 188, Graphics.TOP | Graphics.LEFT);
        }
        if (rskIdx != -1) {
            drawText(g, rskIdx, 174, 191, Graphics.TOP | Graphics.RIGHT);
        }
    }

    private static void drawProductView(Graphics g, int index) {
        drawProductImage(g, index);
        drawPurchaseButtons(g, index);
        drawSoftKeys(g, 0x16, 0x14);
    }

    private static void drawProductImage(Graphics g, int index) {
        // The image is loaded once per product and kept until a product change clears it; "Foo"
        // loads "/mmgfoo.png". A product without one gets a blank image.
        if (productImage == null) {
            try {
                productImage = Image.createImage("/mmg" + products[index].toLowerCase() + ".png");
            } catch (IOException ex) {
                productImage = Image.createImage(1, 1);
            }
        }

        g.drawImage(productImage, 88, 24, Graphics.HCENTER | Graphics.TOP);
        font = 0;

        textBackground = false;
        // Product names are consecutive text ids from 104, drawn at y 124, which is 100 pixels
        // below the image top.
        drawText(g, 104 + index, 88, 100 + 24, Graphics.HCENTER | Graphics.TOP);
        textBackground = true;

        g.setClip(0, 0, 176, 204);
        g.setColor(0x5588);

        if (products.length > 1) {
            // The 10-pixel-tall arrows are centred on the image height: y = 24 + height/2 - 5.
            drawArrow(g, 15 - arrowOffset, 24 + (productImage.getHeight() >> 1) - 5, 10, -1);
            drawArrow(g, 161 + arrowOffset, 24 + (productImage.getHeight() >> 1) - 5, 10, 1);

            // The animation advances only when the view is painted, so its speed follows the
            // repaint rate.
            arrowOffset += arrowStep;

            if (Math.abs(arrowOffset) > 2) {
                arrowStep = -arrowStep;
            }
        }
    }

    private static void drawPurchaseButtons(Graphics g, int index) {

        buyVisible = false;
        catVisible = false;

        if (standalone) {

            //buy button
            if (!(implMode == MG_WAP && catUris[index] == null)) {
                drawBuyButton(g, 107 + index, focusIndex == 0);
            }

            //more info button
            if (!(implMode == MG_STATIC || buyUris[index] == null)) {
                drawCatButton(g, 103, focusIndex == 1);
            }
        } else {
            // When not standalone there is at most one button, text 103, always highlighted and
            // left out in WAP mode.
            if (implMode != MG_WAP) {
                drawBuyButton(g, 103, true);
            }
        }

        //focus handling
        if (focusIndex == -1) {
            if (buyVisible) {
                focusIndex = 0;
            } else if (catVisible) {
                focusIndex = 1;
            }
        }

        // These checks move focus onto a visible button. If neither button is visible, focus 0
        // becomes 1 and then 0 again, so it ends at 0.
        if (!buyVisible && focusIndex == 0) {
            focusIndex = 1;
        }

        if (!catVisible && focusIndex == 1) {
            focusIndex = 0;
        }
    }

    private static void drawBuyButton(Graphics g, int textId, boolean hilite) {
        drawButton(g, textId, 10, 148, 156, 16, hilite);
        buyVisible = true;
    }

    private static void drawCatButton(Graphics g, int textId, boolean hilite) {
        drawButton(g, textId, 10, 172, 156, 16, hilite);
        catVisible = true;
    }

    /**
     * Draws the fill, a border, and a shadow line along the bottom edge. The label is always
     * centred at x 88, whatever x is passed.
     */
    private static void drawButton(Graphics g, int textId, int x, int y, int w, int h, boolean hilite) {
        if (hilite) {
            g.setColor(0x5588);
        } else {
            g.setColor(0xFFFFFF);
        }

        g.fillRect(x, y, w, h);

        //border
        g.setColor(0x3673A6);
        g.drawRect(x, y, w, h);

        //shadow
        g.setColor(0xAAC4CA);
        g.drawLine(x, y + h, x + w, y + h);

        if (hilite) {
            font = 2;
        } else {
            font = 0;
        }
        drawText(g, textId, 88, y, Graphics.HCENTER | Graphics.TOP);
        g.setClip(0, 0, 176, 204);
    }

    //4/6 switch product, 2/8 move focus, 5 selects, -22 goes back
    public static void handleKey(int keyCode) {
        
        // The index wraps by modulo. Clearing the image makes drawProductImage load the new one,
        // and System.gc asks the VM to reclaim the dropped image first.
        if (keyCode == Canvas.KEY_NUM6 || keyCode == -5) {
            productIndex++;
            productIndex %= products.length;
            productImage = null;
            System.gc();
        }

        if (keyCode == Canvas.KEY_NUM4 || keyCode == -2) {
            productIndex--;

            if (productIndex < 0) {
                productIndex = products.length - 1;
            }
            productImage = null;
            System.gc();
        }

        // With only two buttons, both the up and the down keys simply toggle the focus, and only
        // while both buttons are shown.
        if ((keyCode == Canvas.KEY_NUM2 || keyCode == -1 || keyCode == Canvas.KEY_NUM8 || keyCode == -6) && (buyVisible && catVisible)) {
            focusIndex++;
            focusIndex %= 2;
        }

        // On the info screen a select key does nothing; on the help screen it opens targetUrl.
        if (keyCode == Canvas.KEY_NUM5 || keyCode == -20 || keyCode == -21) {
            if (screenState == SCREEN_PRODUCT) {
                if (focusIndex == 0 && buyVisible) {
                    chooseTarget();
                }

                if (focusIndex == 1 && catVisible) {
                    openBuyUri();
                }

            } else if (screenState == SCREEN_HELP) {
                launchUrl();
            }
        }

        // Back from the product view returns to the main menu (MenuScreen state 2, where the
        // "more games" entry lives); from the info or help screen it returns to the product view.
        if (keyCode == -22) {
            if (screenState == SCREEN_PRODUCT) {
                MenuScreen.setScreen(2);
            } else {
                screenState = SCREEN_PRODUCT;
            }
        }
    }

    private static void chooseTarget() {
        // Static mode, or wapstatic mode without a catalogue URI, shows the info text with no
        // link; otherwise the help screen waits for confirmation of the catalogue URI.
        if (implMode == MG_STATIC || (implMode == MG_WAPSTATIC && catUris[productIndex] == null)) {
            screenState = SCREEN_INFO;
        } else {
            screenState = SCREEN_HELP;
            targetUrl = catUris[productIndex];
        }
    }

    private static void openBuyUri() {
        // The URI is only stored here and is opened when select is pressed on the help screen.
        screenState = SCREEN_HELP;
        targetUrl = buyUris[productIndex];
    }

    private static void drawInfoScreen(Graphics g) {
        

        font = 0;
        // Three lines, text ids 116 to 118, are drawn 15 pixels apart from y 36, with only the
        // right soft key shown.
        for (int i = 0; i < 3; i++) {
            drawText(g, 116 + i, 88, 36 + (i * 15), Graphics.HCENTER | Graphics.TOP);
        }

        drawSoftKeys(g, -1, 0x14);
    }

    private static void drawHelpScreen(Graphics g) {
        

        font = 0;
        for (int i = 0; i < 3; i++) {
            // Text ids 113 to 115 use the same layout as the info screen, but both soft keys are
            // shown.
            drawText(g, 113 + i, 88, 36 + (i * 15), Graphics.HCENTER | Graphics.TOP);
        }

        drawSoftKeys(g, 0x22, 0x23);
    }

    private static void launchUrl() {
        try {
            System.out.println("Going to url: " + targetUrl);
            // If platformRequest throws, notifyDestroyed is skipped and the exception is
            // discarded, so the help screen stays up.
            midlet.platformRequest(targetUrl);
            midlet.notifyDestroyed();
        } catch (Exception e) {
        }
    }
}
