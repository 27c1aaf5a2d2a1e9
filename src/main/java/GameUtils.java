/*
 * Static helpers for the game: resource reading through GameEngine.openResource (raw bytes, a
 * fixed block of little-endian shorts, and entries of the packed /files.bin archive), image and
 * sprite loading, clipped and transformed drawing through Nokia DirectGraphics, and integer math
 * for random numbers, square roots, angles and line intersection. Constructing a GameUtils stores
 * the MIDlet whose class locates resources, so that must happen before any read. Several helpers
 * return a neutral value at once when GameEngine.isBlockedA or isBlockedB reports true. The three
 * read methods catch failures and return null instead of throwing.
 */
import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;

import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

public final class GameUtils implements GameConfig
{
    /*
     * MIDlet
     */
    private static MIDlet midlet;

    /*
     * Random
     */
    static long randomSeed;

    /*
     * Table of atan2 8-bit angles
     */
    static byte[] atanTable;

    /*
     * Constructor
     */
    public GameUtils(MIDlet midlet)
    {
        // Stored statically, so the latest constructor call decides which MIDlet class every read
        // method uses to open resources.
        GameUtils.midlet = midlet;
    }

    /*
     * Read data
     */
    private static void readFully(InputStream stream, byte[] buffer, int offset, int length)
    {
        try
        {
            // Loops because read may return fewer bytes than asked; at end of stream it returns
            // quietly, leaving the rest of the buffer unchanged, and exceptions are swallowed, so
            // callers cannot tell a short read.
            while(length > 0)
            {
                int r = stream.read(buffer, offset, length);

                if(r < 0)
                {
                    return;
                }

                offset += r;
                length -= r;
            }
        }
        catch(Exception e)
        {}
    }

    /*
     * Read bytes from file
     */
    public static byte[] readBytes(String fileName, int size)
    {
        try
        {
            InputStream stream = GameEngine.openResource(midlet.getClass(), fileName);
            // The array is always size bytes long; if the stream holds fewer, the tail stays zero.
            byte[] data = new byte[size];

            readFully(stream, data, 0, size);
            stream.close();

            return data;
        }
        catch(Exception e)
        {
            return null;
        }
    }

    /*
     * Read data into array of shorts from file
     */
    public static short[] readShorts(String fileName, int size)
    {
        short[] data = null;

        if(GameEngine.isBlockedA())
        {
            return null;
        }

        byte[] buffer = { 0, 0 };

        try
        {
            InputStream stream = GameEngine.openResource(midlet.getClass(), fileName);

            // Always reads 4284 values whatever size is passed, two bytes each, 8568 bytes in all.
            data = new short[4284];

            for(int i = 0; i < 4284; i++)
            {
                readFully(stream, buffer, 0, 2);

                // Little-endian, low byte first: bytes 0x34 then 0x12 give 0x1234, and values from
                // 0x8000 up wrap to negative shorts.
                data[i] = (short) (((buffer[0] & 0xFF) << 0) | ((buffer[1] & 0xFF) << 8));
            }

            stream.close();
        }
        catch(Exception e)
        {
            data = null;
        }

        return data;
    }

    public static String filesPath = "/files.bin";

    /**
     * Read file from files.bin
     */
    public static byte[] readEntry(int index)
    {
        byte[] buffer = { 0, 0 };
        byte[] data = null;

        try
        {
            InputStream stream = GameEngine.openResource(midlet.getClass(), filesPath);

            // Archive layout: two skipped bytes, a little-endian 16-bit entry count, one 16-bit
            // size per entry, then the entry data back to back in table order.
            stream.skip(2);

            readFully(stream, buffer, 0, 2);

            int count = (buffer[0] & 0xFF) | ((buffer[1] & 0xFF) << 8);

            int offset = 0;
            int fileSize = 0;

            // Every size is read, even past index, so the stream ends at the start of the data;
            // offset sums the sizes before index and fileSize keeps the size at index. For sizes
            // 100, 50, 30 and index 2, offset becomes 150 and fileSize 30. An index at or past
            // count picks the last entry, and a negative index gives an empty array.
            for(int i = 0; i < count; i++)
            {
                readFully(stream, buffer, 0, 2);

                if(i <= index)
                {
                    offset += fileSize;

                    fileSize = (buffer[0] & 0xFF) | ((buffer[1] & 0xFF) << 8);
                }
            }

            int n;

            // skip may move fewer bytes than asked, so it repeats until the whole offset is
            // consumed.
            while(offset > 0)
            {
                if((n = (int) stream.skip(offset)) < 0)
                {
                    break;
                }

                offset -= n;
            }

            data = new byte[fileSize];

            readFully(stream, data, 0, fileSize);

            stream.close();
        }
        catch(Exception e)
        {
            data = null;
        }

        return data;
    }

    /*
     * Load image
     */
    public static Image loadImage(String imageName)
    {
        try
        {
            return Image.createImage(imageName);
        }
        catch(Exception e)
        {
            return null;
        }
    }

    /**
     * Draw rotated image
     */
    public static void drawRotatedInClip(Graphics g, Image image, int ix, int iy, int iw, int ih, int trans, int ox, int oy)
    {
        // The caller's clip is saved here and put back after the draw, so the temporary clip does
        // not carry over to later drawing.
        int clipX = g.getClipX();
        int clipY = g.getClipY();
        int clipWidth = g.getClipWidth();
        int clipHeight = g.getClipHeight();

        DirectGraphics dg = DirectUtils.getDirectGraphics(g);

        // Cases 0 to 3 keep the iw by ih shape; cases 4 to 7 rotate by 90 or 270 degrees, so the
        // clip becomes ih by iw. In every case the draw point is shifted so the transformed source
        // rectangle lands at (ox, oy); any other trans value draws untransformed.
        switch(trans)
        {
            case 0:
                g.setClip(ox, oy, iw, ih);
                dg.drawImage(image, ox - ix, oy - iy, 0, 0);
                break;

            case 1:
                g.setClip(ox, oy, iw, ih);
                dg.drawImage(image, ox - ix, oy - (image.getHeight() - iy - ih), 0, DirectGraphics.FLIP_VERTICAL);
                break;

            case 2:
                g.setClip(ox, oy, iw, ih);
                // A horizontal flip mirrors x, so the source rectangle starts at width - ix - iw:
                // with width 100, ix 10 and iw 20 it sits at 70, and the image is drawn at ox - 70
                // so that column lands on ox.
                dg.drawImage(image, ox - (image.getWidth() - ix - iw), oy - iy, 0, DirectGraphics.FLIP_HORIZONTAL);
                break;

            case 3:
                g.setClip(ox, oy, iw, ih);
                dg.drawImage(image, ox - (image.getWidth() - ix - iw), oy - (image.getHeight() - iy - ih), 0, DirectGraphics.ROTATE_180);
                break;

            case 4:
                g.setClip(ox, oy, ih, iw);
                dg.drawImage(image, ox - iy, oy - ix, 0, DirectGraphics.FLIP_HORIZONTAL | DirectGraphics.ROTATE_270);
                break;

            case 5:
                g.setClip(ox, oy, ih, iw);
                dg.drawImage(image, ox - (image.getHeight() - iy - ih), oy - ix, 0, DirectGraphics.ROTATE_270);
                break;

            case 6:
                g.setClip(ox, oy, ih, iw);
                dg.drawImage(image, ox - iy, oy - (image.getWidth() - ix - iw), 0, DirectGraphics.ROTATE_90);
                break;

            case 7:
                g.setClip(ox, oy, ih, iw);
                dg.drawImage(image, ox - (image.getHeight() - iy - ih), oy - (image.getWidth() - ix - iw), 0, DirectGraphics.FLIP_HORIZONTAL | DirectGraphics.ROTATE_90);
                break;

            default:
                g.setClip(ox, oy, iw, ih);
                dg.drawImage(image, ox - ix, oy - iy, 0, 0);
                break;
        }
        g.setClip(clipX, clipY, clipWidth, clipHeight);
    }

    /**
     * Draw rotated image
     */
    public static void drawRotatedInClipSwapped(Graphics g, Image image, int ox, int oy, int iw, int ih, int ix, int iy, int trans, boolean swapped)
    {
        // Only reorders the arguments into the drawRotatedInClip order.
        drawRotatedInClip(g, image, ix, iy, iw, ih, trans, ox, oy);
    }

    /*
     * Get pseudo random value
     */
    public static int nextRandom()
    {
        // When blocked, returns 0 without advancing the seed.
        if(GameEngine.isBlockedA())
        {
            return 0;
        }

        // One 64-bit linear congruential step; the shift drops the low 16 bits and the cast keeps
        // the next 32, so the result may be negative.
        return (int) ((randomSeed = 1103515245L * randomSeed + 12345L) >> 16);
    }

    /*
     * Calculates square root
     */
    public static int isqrt(int n)
    {
        // Zero and negative inputs give 1, not 0.
        if(n <= 0)
        {
            return 1;
        }

        int old = n;
        int nx = n;

        for(;;)
        {
            // Newton step starting from nx = n, stopping once the estimate no longer falls: for n
            // = 10 it goes 5, 3, then 3 again, so 3 is returned.
            nx = (nx + (n / nx)) >> 1;

            if(nx >= old || nx <= 0)
            {
                break;
            }

            old = nx;
        }

        return nx;
    }

    /*
     * Calculates angle from inclinations
     */
    public static int atan2Angle(int dx, int dy)
    {
        if(GameEngine.isBlockedB())
        {
            return 0;
        }

        int angle = 0;

        // Any exception, such as a null or too short atanTable, leaves angle at 0.
        try
        {
            // quadrant builds a table base from sign and octant bits: 256 for negative dx, 128 for
            // negative dy, and 64 once the two are swapped so dx is the smaller.
            int quadrant;

            if(dx >= 0)
            {
                quadrant = 0;
            }
            else
            {
                quadrant = 256;
                dx = -dx;
            }

            if(dy < 0)
            {
                quadrant |= 128;
                dy = -dy;
            }

            if(dx == dy)
            {
                // Diagonals use extra entries after the first 512: quadrant >> 6 is 0, 2, 4 or 6
                // here, so the index runs 512 to 518 and the table needs at least 519 bytes.
                angle = atanTable[512 + (quadrant >> 6)] & 0xFF;
            }
            else
            {
                if(dy < dx)
                {
                    quadrant |= 64;

                    int tmp = dx;
                    dx = dy;
                    dy = tmp;
                }

                if(dy == 0)
                {
                    angle = atanTable[quadrant] & 0xFF;
                }
                else
                {
                    // dx is now below dy, so (dx << 6) / dy falls in 0 to 63 within a 64-entry
                    // block. For dx 3 and dy -6: quadrant is 128, dy becomes 6, and the index is
                    // 32 + 128 = 160.
                    angle = atanTable[(dx << 6) / dy + quadrant] & 0xFF;
                }
            }
        }
        catch(Exception e)
        {}

        return angle;
    }

    /*
     * Computes the intersection point of two lines; false if they are parallel
     */
    public static boolean intersectLines(int[][] points, int[] result)
    {
        if(GameEngine.isBlockedA())
        {
            return false;
        }

        int det;
        int u;
        int k1;

        // points[0] to points[1] is the first line and points[2] to points[3] the second; u and
        // det are the cross products that give the parameter along the first line as u / det.
        u = ((points[3][0] - points[2][0]) * (points[0][1] - points[2][1])) - ((points[3][1] - points[2][1]) * (points[0][0] - points[2][0]));

        if((det = ((points[1][0] - points[0][0]) * (points[3][1] - points[2][1])) - ((points[1][1] - points[0][1]) * (points[3][0] - points[2][0]))) == 0)
        {
            return false;
        }

        // k1 is that parameter in 8-bit fixed point, 256 meaning points[1]. Example: first line
        // (0,0)-(10,0), second (5,-5)-(5,5): det 100, u 50, k1 128, result (5,0).
        k1 = (u << 8) / det;

        result[0] = points[0][0] + ((k1 * (points[1][0] - points[0][0])) >> 8);
        result[1] = points[0][1] + ((k1 * (points[1][1] - points[0][1])) >> 8);

        return true;
    }

    /*
     * Load sprite image
     */
    public static Image loadSprite(byte[] dataBuff, byte[] relDataBuff, int fileSize, int imgIdx)
    {
        // relDataBuff header: bytes 0-1 give where in dataBuff the chunk goes and bytes 4-5 the
        // chunk size, both little-endian; chunks start at byte 8.
        int dataOffset = (relDataBuff[0] & 255) | ((relDataBuff[1] & 255) << 8);
        int chunkSize = (relDataBuff[4] & 255) | ((relDataBuff[5] & 255) << 8);

        // Copy the selected chunk into the image data
        int idx = 8 + (imgIdx * chunkSize);
        // dataBuff is patched in place, so each call overwrites the previous chunk; with chunkSize
        // 48 and imgIdx 2 the copy starts at byte 104.
        System.arraycopy(relDataBuff, idx, dataBuff, dataOffset, chunkSize);

        // The image is decoded from the first fileSize bytes of the patched buffer.
        return Image.createImage(dataBuff, 0, fileSize);
    }

    /*
     * Build table with offsets to animation frames
     */
    public static byte[] buildOffsetTable(String fileName, int size)
    {
        byte[] data;

        // A failed read returns null here, and the next line then throws NullPointerException.
        data = readBytes(fileName, size);

        int offset = 4;
        // The frame count sits little-endian in bytes 1-2; a two-byte slot per frame follows from
        // byte 4, and frame records begin right after the slots.
        int nFrames = (data[1] & 255) | ((data[2] & 255) << 8);
        int relOffset = offset + (nFrames << 1);

        for(int frame = 0; frame < nFrames; frame++)
        {
            if((data[relOffset + 0] & (1 << 7)) == 0)
            {
                // Frame holding nImgs entries of 6 bytes each
                int nImgs = data[relOffset + 0] & 63;

                // The slot is overwritten with the record's absolute byte offset, little-endian
                // and cut to 16 bits. With 3 frames the records start at 10, and a first frame of
                // 2 images puts the next record at 10 + 2 + 12 = 24.
                data[offset + (frame << 1) + 0] = (byte) (relOffset);
                data[offset + (frame << 1) + 1] = (byte) (relOffset >> 8);

                // Go forward to next frame
                relOffset += 2 + nImgs * 6;
            }
            else
            {
                // Flagged frame takes a fixed 4 bytes
                data[offset + (frame << 1) + 0] = (byte) (relOffset);
                data[offset + (frame << 1) + 1] = (byte) (relOffset >> 8);

                relOffset += 4;
            }
        }

        return data;
    }

    /*
     * Load non-critical image
     */
    public static Image loadImageQuiet(String imageName)
    {
        try
        {
            return Image.createImage(imageName);
        }
        catch(Exception e)
        {
            return null;
        }
    }

    /*
     * Draw image at a desired offset
     */
    public static void drawImageAtOffset(Graphics g, Image image, int ix, int iy, int iw, int ih, int ox, int oy, int x, int y, int flags)
    {
        if(GameEngine.isBlockedA())
        {
            return;
        }

        // x and y become the top-left corner once the origin offset is removed; the clip is left
        // at this rectangle afterwards, unlike drawRotatedInClip, which restores it.
        x -= ox;
        y -= oy;

        g.setClip(x, y, iw, ih);
        // Drawing the whole image shifted by (ix, iy) lets the clip cut out just the iw by ih
        // source area.
        g.drawImage(image, x - ix, y - iy, Graphics.TOP | Graphics.LEFT);
    }

    /*
     * Draw sprite frame
     */
    public static void drawSpriteFrame(Graphics g, Image image, byte[] inputBuff, int offset, int maskType, int x, int y)
    {
        // Each 6-byte entry holds width and height, unsigned source x and y, then an origin offset
        // that only maskType 6 applies; other types draw with no offset.
        if(maskType == 6)
        {
            GameUtils.drawImageAtOffset(g, image, inputBuff[offset + 2] & 0xff, inputBuff[offset + 3] & 0xff, inputBuff[offset + 0], inputBuff[offset + 1], inputBuff[offset + 4], inputBuff[offset + 5], x, y, Graphics.TOP | Graphics.LEFT);
        }
        else
        {
            GameUtils.drawImageAtOffset(g, image, inputBuff[offset + 2] & 0xff, inputBuff[offset + 3] & 0xff, inputBuff[offset + 0], inputBuff[offset + 1], 0, 0, x, y, Graphics.TOP | Graphics.LEFT);
        }
    }

}
