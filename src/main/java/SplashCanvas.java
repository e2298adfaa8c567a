/*
 * Shows a centred logo on a black full-screen canvas for about two seconds of visible time, then
 * binds the owning CMidlet and starts its game. The logo bytes come from a resource that
 * readEncrypted reads whole and unwrap decrypts. unwrap hashes the file header with a 16-byte key,
 * seeds RC4 with that digest, decrypts, and checks a stored SHA-1 digest. The RC4 and SHA-1
 * routines keep their state in instance fields, so each hash must start with resetSha1 and end
 * with computeDigest. The MIDlet constructor loads the image and makes the canvas current, and
 * startThread then runs the timing loop.
 */
import java.io.ByteArrayOutputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

public class SplashCanvas extends Canvas implements Runnable {
	/**
	 * Target frame period in milliseconds; run sleeps out whatever part of it painting did not
	 * use.
	 */
	private int frameDelay;
	/**
	 * Visible time in milliseconds that elapsed must pass before run ends the splash.
	 */
	private long duration;
	private long elapsed;
	/**
	 * Static so that getOtherDisplayable can reach the display; set by the MIDlet constructor.
	 */
	public static MIDlet midlet;
	private Image logo;
	/**
	 * Format byte that unwrap requires as the first byte of the resource.
	 */
	private byte magic;
	/**
	 * RC4 permutation; rc4I and rc4J carry the stream indices between crypt calls.
	 */
	private final byte[] rc4State;
	private int rc4I;
	/**
	 * rc4J is the second RC4 index; digestA to digestE are the five SHA-1 chaining words.
	 */
	private int rc4J;    private int digestA;
	private int digestB;
	private int digestC;
	private int digestD;
	private int digestE;
	/**
	 * Bits hashed so far in whole blocks; processBlock adds 512 per block.
	 */
	private long byteCount;
	/**
	 * Bytes waiting in buffer, always below 64 between calls; buffer and wordBuffer become null
	 * once a digest is written.
	 */
	private int bufferLength;
	private byte[] buffer;
	private int[] wordBuffer;
	/**
	 * Three strings unmasked by the static block and passed through xorDecode at use: a resource
	 * name and two key halves.
	 */
	private static String[] strings;
	public static int[] keys =new int[20];
	/**
	 * Next keys entry for decodeNextKey; it keeps counting past 20, but only indices below 20 are
	 * changed.
	 */
	private int keyIndex= 0;
	 static {
		 keys[0]= 1541615233;
		 keys[1]= -469725577;
		 keys[2]= 1465968376;
		 keys[3]= 1723977705;
		 keys[4]= -1099866278;
		 keys[5]= 2012958618;
		 keys[6]= 1517446783;
		 keys[7]= 1713789923;
		 keys[8]= 270646183;
		 keys[9]= 9336827;
		 keys[10]= 1454944204;
		 keys[11]= 519212625;
		 keys[12]= 270646183;
		 keys[13]= 565946352;
		 keys[14]= -871241114;
		 keys[15]= -78669282;
		 keys[16]= -1860601863;
		 keys[17]= 27644611;
		 keys[18]= -1860601863;
		 keys[19]= 1106360004;
		// Resource name and key halves, unmasked with a repeating five-value pattern
		String[] decoded = new String[3];	char[] chars1 =		"".toCharArray();
	String msg;
	for (int i = 0, j = chars1.length; i < j; i++) {
			// The mask repeats every five characters: 48, 105, 50, 80 and 53 for positions 0 to 4
			// modulo 5.
			char ch = chars1[i]; int mod = (i % 5); int mask = (mod == 0 ? 48 : mod == 2 ? 50 :							  	     mod == 1 ? 105 : mod == 3 ? 80 : 53);
			chars1[i] = ((char)(ch ^ mask));
	}
	msg = new String(chars1); decoded[0] = msg;
	System.out.println("good");
	char[] chars2 =		"".toCharArray();
	 for (int i = 0, j = chars2.length; i < j; i++) {
		 	char ch = chars2[i]; int mod = (i % 5); int mask = (mod == 0 ? 48 : mod == 2 ? 50 :							  
		 	  	  																	  	     mod == 1 ? 105 : mod == 3 ? 80 : 53);
		 	chars2[i] = (char)(ch ^ mask);
		 }

	 msg = new String(chars2); decoded[1] = msg;
	 System.out.println("good");
	 char[] chars3 =		"".toCharArray();
	 for (int i = 0, j = chars3.length; i < j; i++) {
		 	char ch = chars3[i]; int mod = (i % 5); int mask = (mod == 0 ? 48 : mod == 2 ? 50 :							  	
		 	mod == 1 ? 105 : mod == 3 ? 80 : 53);
		 	chars3[i] = (char)(ch ^ mask);
		 }

	 msg = new String(chars3); decoded[2] = msg;
	 System.out.println("good");
	strings = decoded;
   }

	/**
	 * RC4 key schedule: an identity permutation, then 256 swaps driven by the key, which is reused
	 * cyclically through i % key.length so the 20-byte digest fits. Adding signed bytes is
	 * harmless because & 0xFF, applied after the additions, keeps only low bits the sign does not
	 * affect. Both stream indices are reset.
	 */
	private final  void initKey(
	  byte[] key) {
		int i = 0;

		for (; i < 256; i++) {
			rc4State[i] = (byte) i;
		}
		i = 0;

		for (int j = 0; i < 256; i++) {
			j = j + rc4State[i] + key[(i % key.length)]
					& 0xFF;
			byte swap = rc4State[i];
			rc4State[i] = rc4State[j];
			rc4State[j] = swap;
		}
		rc4I = 0;
		rc4J = 0;
	}

	private final  void cryptInPlace(
	  byte[] data, int offset,
	  int length) {
		crypt(data, offset, data, offset,
				length);
	}

	/**
	 * XORs each byte with the next keystream byte. Saving i and j back lets consecutive calls
	 * continue one stream, and src and dest may be the same array, as in cryptInPlace.
	 */
	private final  void crypt(byte[] src, int srcOffset,
	  byte[] dest, int destOffset, int length) {
		int i = rc4I;
		int j = rc4J;

		for (int k = 0; k < length; k++) {
			i = i + 1 & 0xFF;
			j = j + rc4State[i] & 0xFF;
			byte swap = rc4State[i];
			rc4State[i] = rc4State[j];
			rc4State[j] = swap;
			dest[(destOffset + k)] = ((byte) (src[(srcOffset + k)] ^ rc4State[(rc4State[i] + rc4State[j] & 0xFF)]));
		}
		rc4I = i;
		rc4J = j;
	}

	/**
	 * Must run before any updateDigest, since writeDigest nulls the buffers.
	 */
	private final  void resetSha1() {
		digestA = 1732584193;
		digestB = -271733879;
		digestC = -1732584194;
		digestD = 271733878;
		// Together these two statements leave digestE at the fifth standard SHA-1 start value.
		digestE = -3009378;
		digestE -= 1006580398;
		byteCount = 0L;
		bufferLength = 0;
		buffer = new byte[64];
		wordBuffer = new int[80];
	}

	private final  void updateDigest(byte[] data, int offset,
	  int length) {
		int j;
		// Top up a partly filled buffer first; if data cannot fill it, nothing is hashed here and
		// all of it is appended below. For example, 50 buffered and 20 given hashes the 14 that
		// complete the block and leaves 6 buffered.
		if (bufferLength > 0) {
			j = 64 - bufferLength;

			if (length >= j) {
				System.arraycopy(data, offset, buffer,
						bufferLength, j);
				processBlock(buffer, 0);
				bufferLength = 0;
				offset += j;
				length -= j;
			}
		}
		// Whole blocks are hashed straight from data without copying.
		for (; length >= 64; length -= 64) {
			processBlock(data, offset);
			offset += 64;
		}
		System.arraycopy(data, offset, buffer, bufferLength,
				length);
		bufferLength += length;
	}

	private final  byte[] computeDigest() {
		byte[] digest = new byte[20];
		writeDigest(digest, 0);
		return digest;
	}

	private final  void writeDigest(byte[] dest, int offset) {
		// Pad and process the last block once, then keep only the result
		if (buffer != null) {
			int i = bufferLength;
			// Total message length in bits: bits of the completed blocks plus 8 per buffered byte.
			long l = byteCount + ((i << 3));
			// Append the 0x80 marker. If more than 56 bytes are then used, the 8-byte length no
			// longer fits, so this block is zero-filled and hashed and the length goes in a fresh
			// block. For example, 60 buffered makes i 61 and forces the extra block, while 55
			// buffered makes i 56, which still fits.
			buffer[(i++)] = -128;
			if (i > 56) {
				for (; i < 64; i++) {
					buffer[i] = 0;
				}
				processBlock(buffer, 0);
				i = 0;
			}
			for (; i < 56; i++) {
				buffer[i] = 0;
			}
			writeInt(buffer, 56, (int) (l >> 32));
			writeInt(buffer, 60, (int) l);
			processBlock(buffer, 0);
			// After this, later calls only rewrite the same digest, and hashing again needs
			// resetSha1.
			buffer = null;
			wordBuffer = null;
		}
		writeInt(dest, offset, digestA);
		writeInt(dest, offset + 4, digestB);
		writeInt(dest, offset + 8, digestC);
		writeInt(dest, offset + 12, digestD);
		writeInt(dest, offset + 16, digestE);
	}

	/**
	 * One SHA-1 compression of the 64 bytes at offset into the five chaining words.
	 */
	private final  void processBlock(byte[] block, int offset) {
		int i = digestA;
		int j = digestB;
		int k = digestC;
		int m = digestD;
		int n = digestE;
		int[] words = wordBuffer;
		int i1;
		for (i1 = 0; i1 < 16; i1++) {
			// Big-endian words; the top byte needs no mask because its sign bits shift out.
			words[i1] = (block[offset] << 24
					| ((block[(offset + 1)] & 0xFF) << 16)
					| ((block[(offset + 2)] & 0xFF) << 8) | (block[(offset + 3)] & 0xFF));
			offset += 4;
		}
		// The schedule expands to 80 words, each rotated left by one.
		for (i1 = 16; i1 < 80; i1++) {
			words[i1] = words[(i1 - 3)]
					^ words[(i1 - 8)] ^ words[(i1 - 14)]
					^ words[(i1 - 16)];
			words[i1] = (words[i1] << 1 | words[i1] >>> 31);
		}
		// Four rounds of 20 steps, each with its own mixing function and constant; each step
		// shifts the working words along and rotates the old j left by 30.
		for (i1 = 0; i1 < 20; i1++) {
			int i2 = (i << 5 | i >>> 27) + (j & k | (j ^ 0xFFFFFFFF) & m) + n
					+ words[i1] + 1518500249;
			n = m;
			m = k;

			k = j << 30 | j >>> 2;
			j = i;

			i = i2;
		}
		for (; i1 < 40; i1++) {
			int i2 = (i << 5 | i >>> 27) + (j ^ k ^ m) + n + words[i1]
					+ 1859775393;
			n = m;
			m = k;

			k = j << 30 | j >>> 2;
			j = i;

			i = i2;
		}
		for (; i1 < 60; i1++) {
			int i2 = (i << 5 | i >>> 27)
					+ (j & k | j & m | k & m) + n + words[i1]
					- 1894007588;
			n = m;
			m = k;

			k = j << 30 | j >>> 2;
			j = i;

			i = i2;
		}
		for (; i1 < 80; i1++) {
			int i2 = (i << 5 | i >>> 27) + (j ^ k ^ m) + n + words[i1]
					- 899497514;
			n = m;
			m = k;

			k = j << 30 | j >>> 2;
			j = i;

			i = i2;
		}
		digestA += i;
		digestB += j;
		digestC += k;
		digestD += m;
		digestE += n;
		byteCount += 512L;
	}

	/**
	 * Big-endian, high byte first; readInt is its inverse.
	 */
	private static  void writeInt(byte[] dest, int offset,
	  int value) {
		dest[offset] = (byte) (value >>> 24);
		dest[(offset + 1)] = (byte) (value >>> 16);
		dest[(offset + 2)] = (byte) (value >>> 8);
		dest[(offset + 3)] = (byte) value;
	}

	/**
	 * Sets up only the cipher state, with no image or display change.
	 */
	public SplashCanvas() {
		
		magic = 2;
		rc4State = new byte[256];
	}
	public SplashCanvas(MIDlet owner) {
		
		magic = 2;
		rc4State = new byte[256];
		frameDelay = 50;
		duration = 2000L;
		elapsed = 0L;
		midlet = owner;
		loadImage();
		setFullScreenMode(true);
		// Making this canvas current lets isShown become true, so run starts counting.
		Display.getDisplay(midlet).setCurrent(this);
	}

	/**
	 * Returns the current displayable, or null when there is none or when it is a SplashCanvas.
	 */
	public static  Displayable getOtherDisplayable() {
		return Display.getDisplay(midlet).getCurrent() == null ? null
				: (Display.getDisplay(midlet).getCurrent() instanceof SplashCanvas) ? null
						: Display.getDisplay(midlet).getCurrent();
	}

	public final void startThread() {
		new Thread(this).start();
	}

	public final void run() {
		// Time only advances while the splash is visible. The yield lets the wait see the host
		// show the splash.
		while (elapsed <= duration) {
			Thread.yield();
			if (isShown()) {

				long l = System.currentTimeMillis();
				decodeNextKey();
				repaint();
				serviceRepaints();
				// Only slept time counts: a 10 ms paint sleeps 40 and adds 40, so elapsed passes
				// 2000 after 51 such frames; a paint of 50 ms or more adds the full 50.
				int spent = (int) (System.currentTimeMillis() - l);
				if (spent < frameDelay) {
					try {
						Thread.sleep(frameDelay - spent);
					} catch (Exception e) {
					}
					elapsed += frameDelay - spent;
					continue;
				}
				elapsed += frameDelay;
			}
		}
		onFinished();
		// Any failure while starting the game is swallowed.
		try {
			startGame();
		} catch (Exception e) {
		}
	}
	private final  void onFinished() {
	}
	private final  void loadImage() {
		try {
			// Loads the resource through Class.getResourceAsStream using the decoded name. On any
			// failure, including a null from readEncrypted, logo stays null and paint shows plain
			// black.
			byte[] imageData = readEncrypted(xorDecode("")                           
			  .getClass().getResourceAsStream(
					xorDecode(strings[0])));
			logo = Image.createImage(imageData, 0, imageData.length);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Reads the stream to its end and builds a 16-byte key from strings[2] then strings[1], each
	 * of which must yield at least 8 bytes. Returns the unwrapped bytes, or null on any exception.
	 */
	public final byte[] readEncrypted(InputStream inputStream) {
		byte[] chunk = new byte[1024];
		int i = -1;
		int index=0;
		try {
			ByteArrayOutputStream out = new ByteArrayOutputStream();

			while ((index = inputStream.read(chunk)) > 0) {
				out.write(chunk, 0, index);
			}
			byte[] key = new byte[16];
			
			System.arraycopy(xorDecode(strings[2]).getBytes(), 0, key, 0, 8);

			System.arraycopy(xorDecode(strings[1]).getBytes(), 0, key, 8, 8);

			return unwrap(key, out.toByteArray()); 
		} catch (Exception e) {
		}
		return null;
	}

	/**
	 * Called once per visible frame; for the first 20 frames it replaces keys[keyIndex] with
	 * xorDecode of its low 16 bits as one char, which at index 0 is that value minus one.
	 */
	private final  void decodeNextKey() {
		if (keyIndex < 20)
			keys[keyIndex] = xorDecode(String.valueOf((char) keys[keyIndex]))
					.charAt(0);
		keyIndex= keyIndex+1;
	}
	/**
	 * Binds CMidlet.instance before creating the game, so a later startApp takes its resume
	 * branch; midlet must be a CMidlet.
	 */
	public final void startGame() throws Exception {
		((CMidlet) midlet).setInstance();
		((CMidlet) midlet).initGame();
	}
   protected final void paint(Graphics g) {
		g.setColor(0);
		g.fillRect(0, 0, getWidth(), getHeight());
		g.setColor(16777215);
		// logo stays null when loading failed.
		if (logo != null) {
			g.drawImage(logo, getWidth() / 2, getHeight() / 2, 3);
		}
	}
	// Decrypts a resource with an RC4 key derived by SHA-1 from its header and the key,
	// then checks the SHA-1 checksum stored before the last 20 bytes
	private final  byte[] unwrap(byte[] key,
	  byte[] data) {

		// The shortest accepted input is 36 bytes: an 8-byte header, 8 bytes of length fields and
		// a 20-byte checksum.
		int i = data.length;

		if ((i < 5 + 20 + 8 + 3)
				|| (data[0] != magic)) {
			throw new IllegalArgumentException();
		}
		// The key-derivation digest covers header bytes 1 to 7 followed by the 16-byte key.
		resetSha1();
		updateDigest(data, 1, 7);

		updateDigest(key, 0, key.length);

		byte[] digest = computeDigest();
		initKey(digest);
		digest = null;
		// Everything after the 8-byte header is decrypted, checksum included.
		byte[] plain = new byte[i - 8];
		crypt(data, 8, plain, 0, i - 8);
		// The checksum covers the full 8-byte header and the plaintext minus its last 20 bytes,
		// which hold the expected digest.
		resetSha1();
		updateDigest(data, 0, 8);
		updateDigest(plain, 0, i - 8 - 20);
		digest = computeDigest();

		for (int k = 0; k < 20; k++) {
			if (digest[k] != plain[(i - 8 - 20 + k)]) {
				throw new IllegalArgumentException();
			}
		}
		// Plaintext starts with the result length and a marker that must be -1. The payload is i −
		// 36 bytes, so j must be at least that. For example, a 100-byte file decrypts 92 bytes,
		// checks bytes 0 to 71 against 72 to 91, and returns plaintext bytes 8 to 71.
		int j = readInt(plain, 0);
		int k = readInt(plain, 4);

		byte[] result = new byte[j];

		if (k != -1) {
			throw new IllegalArgumentException();
		}
		System.arraycopy(plain, 8, result, 0, i - 8 - 20 - 8);
		return result;
	}

	private static  int readInt(byte[] src, int offset) {
		return (src[offset] & 0xFF) << 24
				| ((src[(offset + 1)] & 0xFF) << 16)
				| ((src[(offset + 2)] & 0xFF) << 8) | (src[(offset + 3)] & 0xFF);
	}
	/**
	 * Subtracts one from each char, then XORs it with its index, since subtraction binds tighter
	 * than ^. For example, 'b' at index 0 becomes 'a'.
	 */
	public static String xorDecode(String s) {
		char[] chars = new char[s.length()];
		s.getChars(0, s.length(), chars, 0);
		char mask = '\0';
		for (int i = 0; i < chars.length; i++) {
			chars[i] = ((char) (chars[i] - '\001' ^ mask++));
		}
		return new String(chars);
	}
}
