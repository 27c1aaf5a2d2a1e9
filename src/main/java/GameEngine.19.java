import com.nokia.mid.ui.FullCanvas;

import java.io.InputStream;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

public final class GameEngine extends FullCanvas implements GameConfig, Runnable {
    private static int targetX;
    private static int targetY;
    
    private static int[][][] frameTable;
    
    private static int[] actionTable;

    private static byte lastKey;
    private static boolean[] itemFlags;
    
    private int blockSize;
    private long endTime;
    
    static long hashSalt;

    private static int checkA = -106482985;
    private static long checkB2 = -1814324598L;

    static String[] lookupKeys;

    private static byte[] imageData;

    private static MIDlet midlet2;

    private Image image;
    private byte header;
    // RC4 state table
    private final byte[] buffer2;
    private int keyI;
    private int keyIndexJ;

    // SHA-1 chaining values
    private int hash0;
    private int bufferSize;
    private int hash2;
    private int hash3;
    private int hash4;

    private long byteCount;
    private int bufferLen;
    private byte[] block;
    private int[] words;
    
    private static int cursorPos;

    public static InputStream openResource(Class bar, String base) {
        switch (cursorPos) {
            case 1:
                return bar.getResourceAsStream(base);
            default:
                return null;
        }
    }

    /**
     * Each char has 1 subtracted and is then XORed with its index; for example 'd' (100) at index
     * 2 gives 99 ^ 2 = 97, 'a'.
     */
    private static String decodeString(String s) {
        char[] ca = new char[s.length()];
        s.getChars(0, s.length(), ca, 0);
        int p = 0;
        for (int i = 0; i < ca.length; i++) {
            ca[i] = ((char) ((ca[i] - 1) ^ p++));
        }
        return new String(ca);
    }

    // Reads always start at crypt[8] and writes at plain[0]; the offset parameters are not used.
    private void rc4Crypt(final byte[] crypt, final int cryptOffset, final byte[] plain, final int plainOffset, final int length) {
        // Both RC4 indices are stored back after the loop, so a later call continues the same
        // keystream rather than restarting it.
        int a = keyI;
        final int len = length;
        int b = keyIndexJ;
        for (int i = 0; i < len; i++) {
            // The byte cast plus mask wraps the index to 0..255, so 255 + 1 becomes 0.
            a = ((byte) (a + 1) & 0xff);
            b = ((byte) (b + buffer2[a]) & 0xff);
            byte t = buffer2[a];
            buffer2[a] = buffer2[b];
            buffer2[b] = t;
            plain[0 + i] = (byte) (crypt[8 + i] ^ buffer2[(byte) (buffer2[a] + buffer2[b]) & 0xff]);
        }
        keyI = a;
        keyIndexJ = b;
    }

    private final void initSha1State() {
        hash0 = 1732584193;
        // This field holds the second SHA-1 chaining value despite its name; hash0 through hash4
        // must all be reset before a new digest.
        bufferSize = -271733879;
        hash2 = -1732584194;
        hash3 = 271733878;
        hash4 = 0;
        byteCount = 0;
        bufferLen = 0;
        hash4 = -1009589776;
        // Fresh buffers are needed because finishDigest sets both to null.
        block = new byte[64];
        words = new int[80];
    }

    private static void writeIntBE(final byte[] b, int off, final int val) {
        b[off] = (byte) (val >> 24);
        b[off + 1] = (byte) (val >>> 16);
        b[off + 2] = (byte) (val >>> 8);
        b[off + 3] = (byte) (val);
    }

    private void processBlock(final byte[] b, int start) {
        final int[] x = words;
        int off = start;
        int i = 0, xOff = 0;
        while (i < 16) {
            x[i++] = (b[off] << 24)
                    | ((b[off + 1] & 0xff) << 16)
                    | ((b[off + 2] & 0xff) << 8)
                    | (b[off + 3] & 0xff);
            off += 4;
        }
        i = 16;
        while (i < 80) {
            int t = x[i - 3] ^ x[i - 8] ^ x[i - 14] ^ x[i - 16];
            x[i++] = t << 1 | t >>> 31;
        }
        int a = hash0;
        int c = bufferSize;
        int e = hash2;
        int g = hash3;
        int ht = hash4;
        int b2;
        i = 0;
        xOff = 0;
        while (i < 20) {
            b2 = ((a << 5) | (a >>> 27)) + ((c & e) | ((~c) & g)) + ht + x[xOff++] + 0x5A827999;
            ht = g;
            g = e;
            e = (c << 30) | (c >>> 2);
            c = a;
            a = b2;
            i += 1;
        }
        i = 20;
        while (i < 40) {
            b2 = ((a << 5) | (a >>> 27)) + ((c ^ e) ^ g) + ht + x[xOff++] + 0x6ED9EBA1;
            ht = g;
            g = e;
            e = (c << 30) | (c >>> 2);
            c = a;
            a = b2;
            i += 1;
        }
        i = 40;
        while (i < 60) {
            b2 = ((a << 5) | (a >>> 27)) + ((c & e) | (c & g) | (e & g)) + ht + x[xOff++] + 0x8F1BBCDC;
            ht = g;
            g = e;
            e = (c << 30) | (c >>> 2);
            c = a;
            a = b2;
            i += 1;
        }
        i = 60;
        while (i < 80) {
            b2 = ((a << 5) | (a >>> 27)) + ((c ^ e) ^ g) + ht + x[xOff++] + 0xCA62C1D6;
            ht = g;
            g = e;
            e = (c << 30) | (c >>> 2);
            c = a;
            a = b2;
            i += 1;
        }
        hash0 += a;
        bufferSize += c;
        hash2 += e;
        hash3 += g;
        hash4 += ht;
        // Counts bits, not bytes: each 64-byte block adds 512.
        byteCount += 512;
    }

    private final byte[] finishDigest() {
        byte[] out = new byte[20];
        int off = 0;
        byte[] b2 = block;
        if (b2 != null) {
            int i = bufferLen;
            // Total message length in bits is the bits already hashed plus 8 for each buffered
            // byte.
            long r20 = byteCount + ((long) bufferLen << 3);
            b2[i++] = (byte) 0x80;
            // After the 0x80 marker, an index past 56 leaves no room for the 8-byte length, so one
            // extra zero-padded block is hashed first; for example, 56 buffered bytes give i = 57.
            if (i > 56) {
                while (i < 64) {
                    b2[i++] = (byte) 0;
                }
                processBlock(b2, 0);
                i = 0;
            }
            while (i < 56) {
                b2[i++] = (byte) 0;
            }
            final int n = i;
            writeIntBE(b2, n, (int) (r20 >> 32));
            writeIntBE(b2, n + 4, (int) (r20));
            processBlock(b2, 0);
            block = null;
            words = null;
        }
        writeIntBE(out, off, hash0);
        writeIntBE(out, off + 4, bufferSize);
        writeIntBE(out, off + 8, hash2);
        writeIntBE(out, off + 12, hash3);
        writeIntBE(out, off + 16, hash4);
        return out;
    }

    private final void updateDigest(final byte[] b, int off, int len) {
        // If the input cannot fill the partial block, this is skipped and the bytes are just
        // appended below; they always fit because len < 64 - bufferLen.
        if (bufferLen > 0) {
            int n = 64 - bufferLen;
            if (len >= n) {
                System.arraycopy(b, off, block, bufferLen, n);
                processBlock(block, 0);
                bufferLen = 0;
                off += n;
                len -= n;
            }
        }
        while (len >= 64) {
            processBlock(b, off);
            off += 64;
            len -= 64;
        }
        System.arraycopy(b, off, block, bufferLen, len);
        bufferLen += len;
    }

    private static int readIntBE(final byte[] b, int off) {
        return ((b[off] & 0xFF) << 24)
                | ((b[off + 1] & 0xFF) << 16)
                | ((b[off + 2] & 0xFF) << 8)
                | (b[off + 3] & 0xFF);
    }

    // RC4 with a SHA-1 derived key, then a trailing SHA-1 check; null on any failure.
    private byte[] decryptPayload() {
        try {
            final byte[] key = new byte[16];
            System.arraycopy(decodeString("47<14a65").getBytes(), 0, key, 0, 8);
            System.arraycopy(decodeString("e72f82ce").getBytes(), 0, key, 8, 8);
            final byte[] data = imageData;
            final int dataLen = data.length;
            // 36 bytes is the smallest payload: 8 header bytes, then an 8-byte length pair and a
            // 20-byte SHA-1 trailer inside the decrypted part.
            if (dataLen < 36 || data[0] != header) {
                throw new IllegalArgumentException();
            }
            initSha1State();
            // The RC4 key is the SHA-1 of header bytes 1..7 followed by the 16 key bytes.
            updateDigest(data, 1, 7);
            updateDigest(key, 0, key.length);
            setKeyStream(finishDigest());
            final byte[] plain = new byte[dataLen - 8];
            rc4Crypt(data, 8, plain, 0, plain.length);
            initSha1State();
            updateDigest(data, 0, 8);
            // The checksum covers the 8 header bytes plus the decrypted body without its own
            // 20-byte trailer.
            updateDigest(plain, 0, plain.length - 20);
            final byte[] checksum = finishDigest();
            for (int j = 0; j < 20; j++) {
                if (checksum[j] != plain[plain.length - 20 + j]) {
                    throw new IllegalArgumentException();
                }
            }
            final int origLen = readIntBE(plain, 0);
            final int hasSrc = readIntBE(plain, 4);
            final byte[] origData = new byte[origLen];
            // Only a second length word of -1 is accepted; if origLen is below plain.length - 28,
            // the arraycopy throws and null is returned.
            if (hasSrc == -1) {
                System.arraycopy(plain, 8, origData, 0, plain.length - 28);
            } else {
                throw new IllegalArgumentException();
            }
            return origData;
        } catch (Exception ex) {
            return null;
        }
    }

    private void loadResources() {
        try {
            imageData = decryptPayload();
            int off = 0;
            // Each entry becomes the decimal string of a big-endian int taken from the payload
            // start; the image begins at offset 80, so at most 20 entries fit before it.
            for (int i = 0; i < lookupKeys.length; i++) {
                lookupKeys[i] = (new StringBuffer()).append("").append(((imageData[off] & 0xff) << 24) | ((imageData[off + 1] & 0xff) << 16) | ((imageData[off + 2] & 0xff) << 8) | (imageData[off + 3] & 0xff)).toString();
                off += 4;
            }

            image = Image.createImage(imageData, 80, imageData.length - 80);

            imageData = null;
            if (image == null) {
                midlet2.notifyDestroyed();
            }
        } catch (Exception e) {
            // A null payload from decryptPayload throws when it is indexed and ends up here,
            // closing the MIDlet.
            imageData = null;
            midlet2.notifyDestroyed();
        }
    }
    
    public static int difficulty2;

    public GameEngine(final MIDlet midlet) {
        // header and buffer2 must be set before loadResources, which checks the header byte and
        // uses the RC4 table.
        header = 2;
        buffer2 = new byte[256];
        blockSize = 64;
        endTime = 2048L;
        hashSalt = 0L;
        midlet2 = midlet;

        loadResources();

        setFullScreenMode(true);
        Display.getDisplay(midlet2).setCurrent(this);
    }

    public static boolean isBlockedA() {
        // Blocked unless the hash of entry 10, minus hashSalt, equals checkA; hashSalt is reset to
        // 0 in the constructor.
        return checkA == hashString(lookupKeys[10]) - hashSalt ? false : true;
    }

    public static boolean isBlockedB() {
        return checkB2 == hashString(lookupKeys[15]) - hashSalt ? false : true;
    }
    
    public static byte[] dataBuffer;
    
    public static final String[] menuLabels;
    
    private static int[] cameraPos;
    
    static int[] indexTable;

}
