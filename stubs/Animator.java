import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Random;
import java.util.Vector;

import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

/**
 * Stand-in for the client of the game's online service (JAD FW-Enabled=1), which cannot be had.
 * It plays the service itself: accounts, codes and uploads are kept here, the accounts and codes
 * in the record store "fwservice" so they outlive a run. Each request is answered after a short
 * delay on a thread of its own, through MenuScreen's static callbacks:
 *   register -> onCodeReceived(code)   | onRegisterFailed(ERR_NAME_TAKEN)
 *   login    -> onListReceived(codes)  | onLoginFailed(ERR_UNKNOWN_NAME, ERR_WRONG_CODE, ERR_CODE_USED)
 *   redeem   -> onRedeemed()           | onRedeemFailed(ERR_WRONG_CODE, ERR_CODE_USED)
 *   upload   -> onCancelled() (done)   | onUploadFailed(ERR_REFUSED)
 *   a request while another runs, or bad arguments -> onRequestFailed()
 * Registering issues the account one code; login lists the account's codes not yet redeemed; a
 * code can be redeemed once. The error numbers are guesses: MenuScreen shows message code - 1 on
 * state 36, and uses 6 itself for a cancel.
 */
public final class Animator
{
	public static final int ERR_REFUSED = 1;
	public static final int ERR_UNKNOWN_NAME = 2;
	public static final int ERR_WRONG_CODE = 3;
	public static final int ERR_NAME_TAKEN = 4;
	public static final int ERR_CODE_USED = 5;

	private static final String STORE = "fwservice";
	private static final long DELAY = 800L;
	private static final int UPLOAD_SIZE = 1501;
	private static final int LIST_MAX = 8;
	private static final String CODE_CHARS = "ABCDEFGHJKLMNPQRSTUVWXYZ23456789";

	private static final int OP_REGISTER = 1;
	private static final int OP_LOGIN = 2;
	private static final int OP_REDEEM = 3;
	private static final int OP_UPLOAD = 4;
	private static final int OP_BUSY = 5;

	// The service's data is shared by every Animator: MenuScreen makes a new one after a cancel.
	private static boolean loaded;
	private static Vector accounts = new Vector();
	private static Vector codes = new Vector();
	// The last four uploads are kept in memory.
	private static byte uploads[][] = new byte[4][];
	private static int uploadCount;
	private static Random random = new Random();

	private final MIDlet midlet;
	private final GameListener listener;
	private Request current;

	public Animator(MIDlet midlet, GameListener listener)
	{
		this.midlet = midlet;
		this.listener = listener;
	}

	public void register(byte[] name, int nameLen, byte[] code, int codeLen, int accountId)
	{
		start(new Request(OP_REGISTER, text(name, nameLen), text(code, codeLen), accountId, null));
	}

	public void login(byte[] name, int nameLen, byte[] code, int codeLen)
	{
		start(new Request(OP_LOGIN, text(name, nameLen), text(code, codeLen), 0, null));
	}

	public void redeem(byte[] code, int codeLen)
	{
		start(new Request(OP_REDEEM, text(code, codeLen), null, 0, null));
	}

	public void upload(byte[] data)
	{
		byte copy[] = null;
		if (data != null) {
			copy = new byte[data.length];
			System.arraycopy(data, 0, copy, 0, data.length);
		}
		start(new Request(OP_UPLOAD, null, null, 0, copy));
	}

	/**
	 * Drops the answer of the request in flight. No callback: MenuScreen.tick shows the cancel
	 * (code 6) itself and replaces this Animator, so an onCancelled from here would arrive after it
	 * and move the menu to state 37.
	 */
	public synchronized void cancel()
	{
		if (current != null) {
			current.cancelled = true;
			current = null;
		}
	}

	private synchronized void start(Request r)
	{
		if (current != null && !current.finished) {
			r = new Request(OP_BUSY, null, null, 0, null);
		} else {
			current = r;
		}
		new Thread(r).start();
	}

	/* Null for a missing or malformed argument */
	private static String text(byte[] b, int len)
	{
		if (b == null || len <= 0 || len > b.length) {
			return null;
		}
		return new String(b, 0, len);
	}

	private final class Request implements Runnable
	{
		final int op;
		final String a;
		final String b;
		final int id;
		final byte data[];
		volatile boolean cancelled;
		volatile boolean finished;

		Request(int op, String a, String b, int id, byte[] data)
		{
			this.op = op;
			this.a = a;
			this.b = b;
			this.id = id;
			this.data = data;
		}

		public void run()
		{
			try {
				Thread.sleep(DELAY);
			} catch (InterruptedException e) {
			}
			// MenuScreen sets busy after the request call returns, so every answer needs the delay.
			if (cancelled) {
				finished = true;
				return;
			}
			switch (op) {
			case OP_REGISTER:
				doRegister();
				break;
			case OP_LOGIN:
				doLogin();
				break;
			case OP_REDEEM:
				doRedeem();
				break;
			case OP_UPLOAD:
				doUpload();
				break;
			default:
				MenuScreen.onRequestFailed();
				break;
			}
			finished = true;
		}

		private void doRegister()
		{
			if (a == null || b == null) {
				MenuScreen.onRequestFailed();
				return;
			}
			byte code[];
			synchronized (Animator.class) {
				load();
				if (account(a) != null) {
					code = null;
				} else {
					accounts.addElement(new Account(a, b, id));
					code = newCode(a).getBytes();
					save();
				}
			}
			if (cancelled) {
				return;
			}
			if (code == null) {
				MenuScreen.onRegisterFailed(ERR_NAME_TAKEN);
			} else {
				MenuScreen.onCodeReceived(code);
			}
		}

		private void doLogin()
		{
			if (a == null || b == null) {
				MenuScreen.onRequestFailed();
				return;
			}
			int error = 0;
			byte list[][] = new byte[LIST_MAX][];
			int n = 0;
			synchronized (Animator.class) {
				load();
				Account account = account(a);
				if (account == null) {
					error = ERR_UNKNOWN_NAME;
				} else if (!account.password.equals(b)) {
					error = ERR_WRONG_CODE;
				} else {
					for (int k = 0; k < codes.size() && n < LIST_MAX; k++) {
						Code c = (Code) codes.elementAt(k);
						if (c.owner.equals(a) && !c.used) {
							list[n++] = c.code.getBytes();
						}
					}
					// An empty list would leave MenuScreen's list state without an entry to pick.
					if (n == 0) {
						error = ERR_CODE_USED;
					}
				}
			}
			if (cancelled) {
				return;
			}
			if (error != 0) {
				MenuScreen.onLoginFailed(error);
				return;
			}
			byte entries[][] = new byte[n][];
			System.arraycopy(list, 0, entries, 0, n);
			MenuScreen.onListReceived(entries);
		}

		private void doRedeem()
		{
			if (a == null) {
				MenuScreen.onRequestFailed();
				return;
			}
			int error = 0;
			synchronized (Animator.class) {
				load();
				Code c = code(a.toUpperCase());
				if (c == null) {
					error = ERR_WRONG_CODE;
				} else if (c.used) {
					error = ERR_CODE_USED;
				} else {
					c.used = true;
					save();
				}
			}
			if (cancelled) {
				return;
			}
			if (error != 0) {
				MenuScreen.onRedeemFailed(error);
			} else {
				MenuScreen.onRedeemed();
			}
		}

		private void doUpload()
		{
			boolean ok = data != null && data.length == UPLOAD_SIZE;
			if (ok) {
				synchronized (Animator.class) {
					uploads[uploadCount % uploads.length] = data;
					uploadCount++;
				}
			}
			if (cancelled) {
				return;
			}
			if (!ok) {
				MenuScreen.onUploadFailed(ERR_REFUSED);
				return;
			}
			// upload has no success callback of its own; onCancelled ends the busy state (state 37).
			MenuScreen.onCancelled();
		}
	}

	/* Issues a fresh unused code for the account; the caller holds the lock */
	private static String newCode(String owner)
	{
		String c;
		do {
			StringBuffer sb = new StringBuffer(8);
			for (int i = 0; i < 8; i++) {
				sb.append(CODE_CHARS.charAt((random.nextInt() & 0x7fffffff) % CODE_CHARS.length()));
			}
			c = sb.toString();
		} while (code(c) != null);
		codes.addElement(new Code(c, owner, false));
		return c;
	}

	private static Account account(String name)
	{
		for (int i = 0; i < accounts.size(); i++) {
			Account a = (Account) accounts.elementAt(i);
			if (a.name.equals(name)) {
				return a;
			}
		}
		return null;
	}

	private static Code code(String code)
	{
		for (int i = 0; i < codes.size(); i++) {
			Code c = (Code) codes.elementAt(i);
			if (c.code.equals(code)) {
				return c;
			}
		}
		return null;
	}

	private static final class Account
	{
		final String name;
		final String password;
		final int id;

		Account(String name, String password, int id)
		{
			this.name = name;
			this.password = password;
			this.id = id;
		}
	}

	private static final class Code
	{
		final String code;
		final String owner;
		boolean used;

		Code(String code, String owner, boolean used)
		{
			this.code = code;
			this.owner = owner;
			this.used = used;
		}
	}

	/* Reads the accounts and codes once; a missing or broken store starts empty */
	private static void load()
	{
		if (loaded) {
			return;
		}
		loaded = true;
		RecordStore rs = null;
		try {
			rs = RecordStore.openRecordStore(STORE, false);
			DataInputStream in = new DataInputStream(new ByteArrayInputStream(rs.getRecord(1)));
			int n = in.readInt();
			for (int i = 0; i < n; i++) {
				accounts.addElement(new Account(in.readUTF(), in.readUTF(), in.readInt()));
			}
			n = in.readInt();
			for (int i = 0; i < n; i++) {
				codes.addElement(new Code(in.readUTF(), in.readUTF(), in.readBoolean()));
			}
			uploadCount = in.readInt();
		} catch (Exception e) {
			accounts.removeAllElements();
			codes.removeAllElements();
		}
		close(rs);
	}

	/* Writes the accounts and codes as record 1; a failure keeps them in memory only */
	private static void save()
	{
		RecordStore rs = null;
		try {
			ByteArrayOutputStream bo = new ByteArrayOutputStream();
			DataOutputStream out = new DataOutputStream(bo);
			out.writeInt(accounts.size());
			for (int i = 0; i < accounts.size(); i++) {
				Account a = (Account) accounts.elementAt(i);
				out.writeUTF(a.name);
				out.writeUTF(a.password);
				out.writeInt(a.id);
			}
			out.writeInt(codes.size());
			for (int i = 0; i < codes.size(); i++) {
				Code c = (Code) codes.elementAt(i);
				out.writeUTF(c.code);
				out.writeUTF(c.owner);
				out.writeBoolean(c.used);
			}
			out.writeInt(uploadCount);
			byte b[] = bo.toByteArray();
			rs = RecordStore.openRecordStore(STORE, true);
			if (rs.getNumRecords() == 0) {
				rs.addRecord(b, 0, b.length);
			} else {
				rs.setRecord(1, b, 0, b.length);
			}
		} catch (Exception e) {
		}
		close(rs);
	}

	private static void close(RecordStore rs)
	{
		if (rs != null) {
			try {
				rs.closeRecordStore();
			} catch (Exception e) {
			}
		}
	}
}
