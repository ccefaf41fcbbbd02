import java.io.InputStream;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.media.PlayerListener;
import javax.microedition.midlet.MIDlet;

/**
 * Main game canvas.
 */
public final class GameScreen extends GameCanvas implements PlayerListener, Runnable, CommandListener {
    public Image[][][] images;
    public int state;
    public int mode;
    /** Template PNG: signature and IHDR in the first 29 bytes, IEND chunk in the 12 bytes after them. */
    public static final byte[] bitmapData;
    private static String[] stringTable;
    private static byte[] data;
    private int chunkSize;
    private long bufferSize;
    private static long elapsedMillis;
    private static MIDlet midlet;
    private Image splashImage;
    private byte formatVersion = 2;
    private final byte[] rc4State = new byte[256];
    private int rc4I;
    private int rc4J;
    private int sha1H0;
    private int sha1H1;
    private int sha1H2;
    private int sha1H3;
    private int sha1H4;
    private long sha1BitCount;
    private int sha1BufferLength;
    private byte[] sha1Buffer;
    private int[] sha1Words;
    private static int activationCount;
    private static int checkHash4 = 299178279;
    private static long checkHash11 = 1204128796;
    private static int checkHash14 = -1814324598;

    public GameScreen(MIDlet midlet, int type) {
        // false keeps game keys delivered as normal key events.
        super(false);
        chunkSize = 64;
        bufferSize = 2048L;
        elapsedMillis = 0L;
        this.midlet = midlet;
        // Runs before the canvas is shown and may already have quit the MIDlet.
        loadResources();
        setFullScreenMode(true);
        Display.getDisplay(midlet).setCurrent(this);
    }

    public void startThread() {
        Thread thread = new Thread(this);
        thread.start();
    }

    public static boolean verifyHash14() {
        return checkHash14 != hashString(stringTable[14]) - elapsedMillis;
    }

    public static boolean verifyHash4() {
        return checkHash4 != hashString(stringTable[4]) - elapsedMillis;
    }

    public static boolean verifyHash11() {
        return checkHash11 != hashString(stringTable[11]) - elapsedMillis;
    }

    /**
     * Builds an indexed PNG image in memory from the template header, a palette, a transparency chunk and the
     * pixel data, which is either a ready IDAT payload or pixel rows stored in uncompressed deflate blocks.
     */
    public static Image createPngImage(int width, int height, int bits, byte[] pixels, int rawLen, byte[] palette,
                                       int transIndex, int options) {
        //Bytes per pixel row.
        //The +7 rounds up on the next byte if there are any bits remaining
        int lineWidth = (width * bits + 7) >> 3;

        // If option bit 0 is set the pixels already hold the IDAT payload, else the size of the filtered rows
        int imageDataSize = (options & 0x01) != 0 ? rawLen : (lineWidth + 1) * height;

        //Largest stored block size that holds whole rows
        int defblockSize = (64000 / (lineWidth + 1)) * (lineWidth + 1);

        // Rounds up. With width 10 and 4 bits, lineWidth is 5 and defblockSize is 63996, so 20
        // rows give 120 bytes and 1 block.
        int numBlocks = (imageDataSize + defblockSize - 1) / defblockSize;
        int paletteSize = palette.length / 3;

        // 33 is the 8-byte signature plus the 25-byte IHDR chunk, and 12 is each chunk's length,
        // type and CRC. IDAT adds 2 zlib header bytes, 4 Adler-32 bytes and 5 header bytes per
        // stored block.
        byte[] png_file = new byte[33
                + /* PLTE */ (12 + palette.length)
                + /* tRNS */ (12 + paletteSize)
                + /* IDAT */ (18 + 5 * numBlocks + imageDataSize)
                + /* IEND */ 12
        ];

        /* Copy the signature and IHDR chunk of the template PNG. Only the horizontal size, vertical size and
         * bit depth need modification; the CRC is recalculated afterwards.                                      */
        System.arraycopy(bitmapData, 0, png_file, 0, 29);

        /* Correct image size fields. */
        png_file[18] = (byte) (width >> 8);
        png_file[19] = (byte) width;
        png_file[22] = (byte) (height >> 8);
        png_file[23] = (byte) height;
        png_file[24] = (byte) bits;

        /* IHDR CRC, then the palette chunk. */
        int pos = writeInt(png_file, writeInt(png_file, writeInt(png_file, 29, computeCrc(png_file, 29, 17)),
                palette.length), 0x504C5445); //"PLTE"
        System.arraycopy(palette, 0, png_file, pos, palette.length);
        int paletteEnd = pos + palette.length;
        int trnsPos = writeInt(png_file, writeInt(png_file, writeInt(png_file, paletteEnd,
                computeCrc(png_file, paletteEnd, palette.length + 4)), paletteSize), 0x74524E53); //"tRNS"

        // tRNS holds one alpha per palette entry. Bit 2 makes entry 0 fully transparent, and
        // transIndex is written as the alpha of every other entry.
        if ((options & 0x04) != 0) {
            /* The first palette entry is fully transparent. */
            png_file[trnsPos++] = 0;
        } else {
            png_file[trnsPos++] = (byte) transIndex;
        }
        for (int i = 1; i < paletteSize; ++i) {
            png_file[trnsPos++] = (byte) transIndex;
        }
        int idatPos = writeInt(png_file, trnsPos, computeCrc(png_file, trnsPos, paletteSize + 4));

        int iendPos;
        if ((options & 0x01) != 0) {
            int dataPos = writeInt(png_file, writeInt(png_file, idatPos, rawLen), 0x49444154); // "IDAT"
            System.arraycopy(pixels, 0, png_file, dataPos, rawLen);
            int dataEnd = dataPos + rawLen;
            iendPos = writeInt(png_file, dataEnd, computeCrc(png_file, dataEnd, 8 + imageDataSize));
        } else {
            // Stored rows plus 2 zlib header bytes, 4 Adler-32 bytes and 5 header bytes per block.
            int dataPos = writeInt(png_file, writeInt(png_file, idatPos, imageDataSize + 6 + 5 * numBlocks),
                    0x49444154); // "IDAT"

            /* zlib header: deflate with 32k window, maximum compression level. */
            png_file[dataPos++] = (byte) 0x78;
            png_file[dataPos++] = (byte) 0xda;

            /* Store rows in uncompressed deflate blocks. */
            for (int offset = 0; offset < imageDataSize; offset += defblockSize) {
                int blocksize;
                if ((blocksize = imageDataSize - offset) > defblockSize) {
                    blocksize = defblockSize;
                }

                /* Is this the final block? */
                png_file[dataPos++] = (byte) (offset + blocksize == imageDataSize ? 1 : 0);

                /* Block size low byte. */
                png_file[dataPos++] = (byte) blocksize;

                /* Block size high byte. */
                png_file[dataPos++] = (byte) (blocksize >> 8);

                /* Check low byte. */
                png_file[dataPos++] = (byte) ~blocksize;

                /* Check high byte. */
                png_file[dataPos++] = (byte) (~blocksize >> 8);

                /* Each row is preceded by filter type 0 (none). */
                for (int i = offset / (lineWidth + 1); i < (offset + blocksize) / (lineWidth + 1); i++) {
                    png_file[dataPos++] = 0;
                    System.arraycopy(pixels, i * lineWidth, png_file, dataPos, lineWidth);
                    dataPos += lineWidth;
                }
            }

            /* Adler-32 over the stored data, skipping the block headers. */
            int iend = dataPos;
            // The first block's 5-byte header lies before the start of this range, so only the
            // headers of the later blocks are counted. With 130000 data bytes and blocks of 63996
            // that is 2 headers, giving 130010 bytes.
            int storedLength = imageDataSize + 5 * ((imageDataSize - 1) / defblockSize);
            int a = 1;
            int b = 0;
            int blocksize = defblockSize;
            // Adler-32 runs over the stored row bytes only. After every defblockSize bytes, i += 5
            // plus the loop's i++ steps over the next 5-byte block header.
            for (int i = dataPos - storedLength; i < dataPos; i++) {
                a = (a + (png_file[i] & 0xff)) % 65521;
                b = (b + a) % 65521;
                if (--blocksize == 0) {
                    i += 5;
                    blocksize = defblockSize;
                }
            }

            /* Store checksum. */
            int crcPos = writeInt(png_file, iend, (b << 16) + a);
            // 15 is 4 type bytes, 2 zlib header bytes, 4 Adler-32 bytes and the first block
            // header; the later headers and the data follow.
            iendPos = writeInt(png_file, crcPos, computeCrc(png_file, crcPos,
                    15 + imageDataSize + 5 * ((imageDataSize - 1) / defblockSize)));
        }

        // Bytes 29 to 40 of the template are the whole IEND chunk.
        System.arraycopy(bitmapData, 29, png_file, iendPos, 12);
        Image pl_img = Image.createImage(png_file, 0, png_file.length);
        return pl_img;
    }

    /** RC4 key schedule. */
    private void rc4Init(byte[] key) {
        for (int i = 0; i < 256; i++) {
            rc4State[i] = (byte) i;
        }
        int j = 0;
        for (int i = 0; i < 256; i++) {
            // + binds tighter than &, so the sum is masked to 0..255. An empty key throws
            // ArithmeticException.
            j = j + rc4State[i] + key[i % key.length] & 0xff;
            byte tmp = rc4State[i];
            rc4State[i] = rc4State[j];
            rc4State[j] = tmp;
        }
        rc4I = 0;
        rc4J = 0;
    }

    private static final int hashString(String s) {
        byte[] bytes = s.getBytes();
        int hash = 147;
        try {
            int length = bytes.length;
            while (length > 0) {
                length--;
                // ^ binds looser than *, giving (hash * 147) ^ byte. Bytes are read last to first
                // and sign-extended, and getBytes uses the platform default encoding.
                hash = hash * 147 ^ bytes[length];
            }
            return hash;
        } catch (Exception e) {
            return hash;
        }
    }

    public static long currentTime() {
        if (activationCount >= 1) {
            return System.currentTimeMillis();
        }
        return 0L;
    }

    public static InputStream openResource(Class type, String name) {
        // Resources, time and the current screen are only given out after activate() has run at
        // least once.
        if (activationCount >= 1) {
            if (type != null) {
                return type.getResourceAsStream(name);
            }
            if (!name.startsWith("/")) {
                name = new StringBuffer().append("/").append(name).toString();
            }
            // A name without a leading slash would resolve relative to the String class's package.
            return "".getClass().getResourceAsStream(name);
        }
        return null;
    }

    private String decodeString(String s) {
        char[] cs = new char[s.length()];
        s.getChars(0, s.length(), cs, 0);
        int key = (char) 0;
        for (int i = 0; i < cs.length; i++) {
            // - binds tighter than ^, so each char is (c - 1) ^ i, with i its index.
            cs[i] = (char) (cs[i] - 1 ^ key++);
        }
        return new String(cs);
    }

    /** RC4 keystream XOR of len bytes from src into dst. */
    private void rc4Crypt(byte[] src, int srcOffset, byte[] dst, int dstOffset, int len) {
        int i = rc4I;
        int j = rc4J;
        for (int k = 0; k < len; k++) {
            i = i + 1 & 0xff;
            j = j + rc4State[i] & 0xff;
            byte tmp = rc4State[i];
            rc4State[i] = rc4State[j];
            rc4State[j] = tmp;
            dst[dstOffset + k] = (byte) (src[srcOffset + k] ^ rc4State[rc4State[i] + rc4State[j] & 0xff]);
        }
        rc4I = i;
        rc4J = j;
    }

    private final void sha1Reset() {
        // SHA-1 initial values as signed ints; H4 gets its value below.
        sha1H0 = 1732584193;
        sha1H1 = -271733879;
        sha1H2 = -1732584194;
        sha1H3 = 271733878;
        sha1H4 = 0;
        sha1BitCount = 0L;
        sha1BufferLength = 0;
        sha1H4 = -1009589776;
        sha1Buffer = new byte[64];
        sha1Words = new int[80];
    }

    private static void putInt(byte[] bs, int offset, int value) {
        bs[offset] = (byte) (value >>> 24);
        bs[offset + 1] = (byte) (value >>> 16);
        bs[offset + 2] = (byte) (value >>> 8);
        bs[offset + 3] = (byte) value;
    }

    /** Processes one 64-byte SHA-1 block. */
    private void sha1Transform(byte[] bs, int offset) {
        int[] w = sha1Words;
        int n = 0;
        while (n < 16) {
            // The first byte needs no mask because the shift by 24 drops its sign bits.
            w[n] = bs[offset] << 24 | (bs[offset + 1] & 0xff) << 16 | (bs[offset + 2] & 0xff) << 8
                    | bs[offset + 3] & 0xff;
            n++;
            offset += 4;
        }
        for (int t = 16; t < 80; t++) {
            int x = w[t - 3] ^ w[t - 8] ^ w[t - 14] ^ w[t - 16];
            w[t] = x << 1 | x >>> 31;
        }
        int a = sha1H0;
        int b = sha1H1;
        int c = sha1H2;
        int d = sha1H3;
        int e = sha1H4;
        int t;
        for (t = 0; t < 20; t++) {
            // Each round group uses the SHA-1 round constant for its 20 steps, written as a signed
            // int.
            int tmp = (a << 5 | a >>> 27) + (b & c | ~b & d) + e + w[t] + 1518500249;
            e = d;
            d = c;
            c = b << 30 | b >>> 2;
            b = a;
            a = tmp;
        }
        for (; t < 40; t++) {
            int tmp = (a << 5 | a >>> 27) + (b ^ c ^ d) + e + w[t] + 1859775393;
            e = d;
            d = c;
            c = b << 30 | b >>> 2;
            b = a;
            a = tmp;
        }
        for (; t < 60; t++) {
            int tmp = (a << 5 | a >>> 27) + (b & c | b & d | c & d) + e + w[t] - 1894007588;
            e = d;
            d = c;
            c = b << 30 | b >>> 2;
            b = a;
            a = tmp;
        }
        for (; t < 80; t++) {
            int tmp = (a << 5 | a >>> 27) + (b ^ c ^ d) + e + w[t] - 899497514;
            e = d;
            d = c;
            c = b << 30 | b >>> 2;
            b = a;
            a = tmp;
        }
        sha1H0 += a;
        sha1H1 += b;
        sha1H2 += c;
        sha1H3 += d;
        sha1H4 += e;
        // Counts only full blocks; sha1Final adds the bytes still buffered.
        sha1BitCount += 512L;
    }

    /** Pads the last block (once) and writes the 20-byte digest at offset. */
    private final void sha1Final(byte[] out, int offset) {
        byte[] buffer = sha1Buffer;
        if (buffer != null) {
            int len = sha1BufferLength;
            long bitCount = sha1BitCount + (len << 3);
            buffer[len++] = (byte) -128;
            // With fewer than 8 bytes left after 0x80 the bit length does not fit, so an extra
            // padding block is needed.
            if (len > 56) {
                while (len < 64) {
                    buffer[len++] = (byte) 0;
                }
                sha1Transform(buffer, 0);
                len = 0;
            }
            while (len < 56) {
                buffer[len++] = (byte) 0;
            }
            putInt(buffer, 56, (int) (bitCount >> 32));
            putInt(buffer, 60, (int) bitCount);
            sha1Transform(buffer, 0);
            // Dropping the buffer makes later calls return the same digest. sha1Reset must run
            // before hashing again.
            sha1Buffer = null;
            sha1Words = null;
        }
        putInt(out, offset, sha1H0);
        putInt(out, offset + 4, sha1H1);
        putInt(out, offset + 8, sha1H2);
        putInt(out, offset + 12, sha1H3);
        putInt(out, offset + 16, sha1H4);
    }

    private final byte[] sha1Digest() {
        byte[] digest = new byte[20];
        sha1Final(digest, 0);
        return digest;
    }

    private final void sha1Update(byte[] bs, int offset, int len) {
        // If len is smaller than free, nothing is processed here, and the copy below appends the
        // bytes.
        if (sha1BufferLength > 0) {
            int free = 64 - sha1BufferLength;
            if (len >= free) {
                System.arraycopy(bs, offset, sha1Buffer, sha1BufferLength, free);
                sha1Transform(sha1Buffer, 0);
                sha1BufferLength = 0;
                offset += free;
                len -= free;
            }
        }
        for (; len >= 64; len -= 64) {
            sha1Transform(bs, offset);
            offset += 64;
        }
        System.arraycopy(bs, offset, sha1Buffer, sha1BufferLength, len);
        sha1BufferLength += len;
    }

    public static Displayable getCurrentDisplayable() {
        // Null when nothing is shown yet or activate() has not run.
        return Display.getDisplay(midlet).getCurrent() == null ? null
                : activationCount < 1 ? null : Display.getDisplay(midlet).getCurrent();
    }

    private void activate() {
        activationCount++;
    }

    private static int readInt(byte[] bs, int offset) {
        return (bs[offset] & 0xff) << 24 | (bs[offset + 1] & 0xff) << 16 | (bs[offset + 2] & 0xff) << 8
                | bs[offset + 3] & 0xff;
    }

    /**
     * Decrypts a blob: RC4 keyed with SHA-1 of header and key, verified by a trailing SHA-1 digest.
     * Throws IllegalArgumentException when the blob is malformed or does not verify.
     */
    private byte[] decrypt(byte[] key, byte[] input) {
        int length = input.length;
        // Layout: byte 0 is the format version, bytes 1 to 7 go into the key, and the rest is RC4
        // data. 36 is the 8 header bytes, 8 bytes of size and marker, and the 20-byte digest.
        if (length >= 36 && input[0] == formatVersion) {
            sha1Reset();
            sha1Update(input, 1, 7);
            sha1Update(key, 0, key.length);
            rc4Init(sha1Digest());
            byte[] plain = new byte[length - 8];
            rc4Crypt(input, 8, plain, 0, length - 8);
            sha1Reset();
            sha1Update(input, 0, 8);
            // The digest covers the 8 header bytes and the plaintext without its trailing 20-byte
            // digest.
            sha1Update(plain, 0, length - 28);
            byte[] digest = sha1Digest();
            for (int i = 0; i < 20; i++) {
                if (digest[i] != plain[length - 28 + i]) {
                    throw new IllegalArgumentException();
                }
            }
            int size = readInt(plain, 0);
            int marker = readInt(plain, 4);
            // size must be at least length - 36, or the copy below throws.
            byte[] result = new byte[size];
            if (marker == -1) {
                System.arraycopy(plain, 8, result, 0, length - 36);
                return result;
            }
            throw new IllegalArgumentException();
        }
        throw new IllegalArgumentException();
    }

    private byte[] decryptData() {
        try {
            byte[] key = new byte[16];
            // Each decoded string must give at least 8 bytes to fill its half of the 16-byte key.
            System.arraycopy(decodeString("62ba24@1").getBytes(), 0, key, 0, 8);
            System.arraycopy(decodeString("f8b<c858").getBytes(), 0, key, 8, 8);
            return decrypt(key, data);
        } catch (Exception e) {
            // Any failure, including a bad digest, ends as null. loadResources then throws while
            // reading it and quits the MIDlet.
            return null;
        }
    }

    /**
     * Decrypts the embedded data: the first 80 bytes fill the string table with numbers,
     * the rest is an image. Quits the MIDlet on failure.
     */
    private void loadResources() {
        try {
            data = decryptData();
            int offset = 0;
            // The image starts at offset 80, so the table can hold at most 20 entries. Each is the
            // decimal text of a signed big-endian int.
            for (int i = 0; i < stringTable.length; i++) {
                stringTable[i] = new StringBuffer().append("")
                        .append((data[offset] & 0xff) << 24 | (data[offset + 1] & 0xff) << 16
                        | (data[offset + 2] & 0xff) << 8 | data[offset + 3] & 0xff).toString();
                offset += 4;
            }
            splashImage = Image.createImage(data, 80, data.length - 80);
            // Frees the decrypted blob once the image has been built.
            data = null;
            if (splashImage == null) {
                midlet.notifyDestroyed();
            }
        } catch (Exception e) {
            data = null;
            midlet.notifyDestroyed();
        }
    }

    /** Draws white text with a black outline. */
    private static final void DrawEffect(Graphics graphics, String s, int x, int y) {
        // Anchor 20 is TOP | LEFT. The four black copies are drawn first, so the white text lands
        // on top.
        graphics.setColor(0);
        graphics.drawString(s, x, y - 1, 20);
        graphics.drawString(s, x - 1, y, 20);
        graphics.drawString(s, x + 1, y, 20);
        graphics.drawString(s, x, y + 1, 20);
        graphics.setColor(16777215);
        graphics.drawString(s, x, y, 20);
    }

    /**
     * Lets the MIDlet load its assets, then start the game.
     */
    public void initGame() throws Exception {
        ((GameMidlet) midlet).loadAssets();
        ((GameMidlet) midlet).startGame();
    }

    private void idle() {}

}
