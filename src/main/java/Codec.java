/**
 * Decoder for the FW-WAPURL application property. Encoding: plain. The property holds the URL
 * itself (ASCII, as written in the JAD), and decode only hands the bytes back in a fresh array;
 * the caller builds a String from them for MIDlet.platformRequest. This is not the scheme of the
 * game's own hidden strings.
 */
public final class Codec
{
	private Codec()
	{
	}

	/**
	 * Returns the URL bytes of a FW-WAPURL value (the caller trims it first). Null gives an empty
	 * array.
	 */
	public static byte[] decode(byte[] data)
	{
		if (data == null) {
			return new byte[0];
		}
		byte out[] = new byte[data.length];
		System.arraycopy(data, 0, out, 0, data.length);
		return out;
	}
}
