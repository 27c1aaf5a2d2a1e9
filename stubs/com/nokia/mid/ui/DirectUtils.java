// Stand-in for the Nokia UI API (com.nokia.mid.ui), which no registry serves: a DirectGraphics
// on top of a MIDP 2 Graphics, drawing through drawRegion with the matching Sprite transform.
package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public class DirectUtils
{
    public static DirectGraphics getDirectGraphics(final Graphics g)
    {
        return new DirectGraphics()
        {
            public void drawImage(Image img, int x, int y, int anchor, int manipulation)
            {
                g.drawRegion(img, 0, 0, img.getWidth(), img.getHeight(), transform(manipulation), x, y,
                        anchor == 0 ? Graphics.TOP | Graphics.LEFT : anchor);
            }
        };
    }

    /**
     * Nokia rotates counter-clockwise and flips after rotating; a vertical flip is a horizontal
     * one turned by 180 degrees, and a rotation followed by a mirror is Sprite's mirror followed
     * by the same angle clockwise.
     */
    static int transform(int manipulation)
    {
        int angle = (manipulation & ~(DirectGraphics.FLIP_HORIZONTAL | DirectGraphics.FLIP_VERTICAL)) % 360;
        boolean mirror = (manipulation & DirectGraphics.FLIP_HORIZONTAL) != 0;

        if((manipulation & DirectGraphics.FLIP_VERTICAL) != 0)
        {
            mirror = !mirror;
            angle = (angle + 180) % 360;
        }

        if(mirror)
        {
            return angle == 0 ? Sprite.TRANS_MIRROR : angle == 90 ? Sprite.TRANS_MIRROR_ROT90
                    : angle == 180 ? Sprite.TRANS_MIRROR_ROT180 : Sprite.TRANS_MIRROR_ROT270;
        }

        return angle == 0 ? Sprite.TRANS_NONE : angle == 90 ? Sprite.TRANS_ROT270
                : angle == 180 ? Sprite.TRANS_ROT180 : Sprite.TRANS_ROT90;
    }
}
