/**
 * Text entry on the game canvas, for MenuScreen's name and code fields (screen 1, states 40 and
 * 41). The characters come from the phone keypad by multi-tap: GameEngine.keyPressed has to pass
 * each raw key code to keyPressed(int) below, which takes the key while a field is being edited.
 * A field keeps its length in byte 0 and its characters from byte 1; MenuScreen stores the length
 * that commitText returns.
 */
public final class InputHandler
{
	/** Nokia's clear key. */
	private static final int KEY_CLEAR = -8;

	/** A second press of the same key within this time cycles the last character. */
	private static final long TAP_TIME = 1000L;

	/** Multi-tap letters of keys 0-9, then '*'. */
	private static final String TAPS[] = {
		" 0", ".,-_@'!?1", "abc2", "def3", "ghi4", "jkl5", "mno6", "pqrs7", "tuv8", "wxyz9", "*+/=&#%()"
	};

	private static byte field[];
	private static byte text[] = new byte[64];
	private static int length;
	private static int maxLen;
	private static boolean upper;
	private static boolean dirty;

	/** Key of the character still open to multi-tap, -1 for none. */
	private static int tapKey = -1;
	private static int tapIndex;
	private static long tapTime;

	private InputHandler()
	{
	}

	/**
	 * Starts editing field[offset..offset+length). A null field or mode 0 stops editing; any other
	 * mode edits by multi-tap. maxLen caps the text (40 for the name, 12 for the code).
	 */
	public static synchronized void startEdit(byte[] f, int offset, int len, int mode, int max)
	{
		tapKey = -1;
		if (f == null || mode == 0) {
			field = null;
			length = 0;
			return;
		}
		maxLen = Math.min(max, text.length);
		if (maxLen > f.length - offset) {
			maxLen = f.length - offset;
		}
		length = Math.max(0, Math.min(len, maxLen));
		System.arraycopy(f, offset, text, 0, length);
		field = f;
		upper = false;
	}

	/**
	 * Writes the text into f[offset..] and returns its length. live = true leaves a multi-tap
	 * character open (a redraw while typing); false closes it. A field that is not being edited is
	 * left as it is, and its stored length (byte offset - 1) is returned.
	 */
	public static synchronized int commitText(byte[] f, int offset, boolean live)
	{
		if (f == null) {
			return 0;
		}
		if (f != field) {
			return offset > 0 ? f[offset - 1] & 0xff : 0;
		}
		if (!live) {
			tapKey = -1;
		}
		System.arraycopy(text, 0, f, offset, length);
		dirty = false;
		return length;
	}

	/**
	 * True once after the text changed; MenuScreen polls it each tick and redraws the field.
	 */
	public static synchronized boolean isTextDirty()
	{
		boolean d = dirty;
		dirty = false;
		return d;
	}

	/**
	 * Key hook for GameEngine.keyPressed. Digits and '*' type by multi-tap, '#' switches case,
	 * clear deletes, and a printable code (a PC keyboard in the emulator) is typed as it is.
	 * Returns true when the key was used, so the game ignores it; always false when no field is
	 * being edited.
	 */
	public static synchronized boolean keyPressed(int code)
	{
		if (field == null) {
			return false;
		}
		long now = System.currentTimeMillis();
		if (code == KEY_CLEAR || code == 8) {
			if (length > 0) {
				length--;
			}
			tapKey = -1;
			dirty = true;
			return true;
		}
		if (code == '#') {
			upper = !upper;
			tapKey = -1;
			return true;
		}
		if ((code >= '0' && code <= '9') || code == '*') {
			String taps = TAPS[code == '*' ? 10 : code - '0'];
			if (code == tapKey && now - tapTime < TAP_TIME && length > 0) {
				tapIndex = (tapIndex + 1) % taps.length();
				text[length - 1] = toCase(taps.charAt(tapIndex));
			} else {
				if (length >= maxLen) {
					tapKey = -1;
					return true;
				}
				tapIndex = 0;
				text[length++] = toCase(taps.charAt(0));
			}
			tapKey = code;
			tapTime = now;
			dirty = true;
			return true;
		}
		if (code >= ' ' && code < 127) {
			if (length < maxLen) {
				text[length++] = (byte) code;
				dirty = true;
			}
			tapKey = -1;
			return true;
		}
		return false;
	}

	private static byte toCase(char c)
	{
		if (upper && c >= 'a' && c <= 'z') {
			c -= 32;
		}
		return (byte) c;
	}
}
