// Stand-in for the Nokia UI API (com.nokia.mid.ui), which no registry serves: a MIDP 2 Canvas
// that covers the whole screen, as Nokia's full canvas does.
package com.nokia.mid.ui;

import javax.microedition.lcdui.Canvas;

public abstract class FullCanvas extends Canvas
{
    protected FullCanvas()
    {
        setFullScreenMode(true);
    }
}
