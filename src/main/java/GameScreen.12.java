import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.media.PlayerListener;

public final class GameScreen extends GameCanvas implements PlayerListener, Runnable, CommandListener
{
    public Image[][][] spriteImages;

    public int cameraxyaw;
    public int cameraxtwo;

    // Level display names
    public String[] labels;

    public static int frame;

    // Camera position components subtracted from world coordinates when drawing
    public int cameraytwo;
    public int accuracyBonus;
    public int cameraztwo;
    public int lastSinValue;

    // Point coordinates, x and y interleaved
    public int[] accel;

    // Segment table: point index pairs and sprite descriptors
    public byte[] indexTable;

    // Sprite variant table searched for the closest match
    public byte[] reference_data;

    // Frame data passed to drawFrame
    public int[][][] frames;

    // Image decoding data
    public int imageWidth;
    public int imageHeight;
    public int paletteSize;
    public byte[] palette2;
    public byte[] paletteData;

    // Tile width and height per [sprite][level * 2]
    public int[][] colorTable;

    // PNG signature followed by the IHDR chunk (29 bytes)
    public static final byte[] pngHeader;
    // IEND chunk with its CRC (12 bytes)
    public static final byte[] iconData;
    // Transparency chunk inserted after PLTE (13 bytes)
    public static final byte[] bannerData;

    // Lookup table for the PNG CRC32
    public static int[] crcTable;

    // World-to-screen scale: screen = (world * SPRITE_SIZE + SPRITE_OFFSET) / SPRITE_BASE
    private static final int SPRITE_SIZE = 240;
    private static final int SPRITE_OFFSET = 3000;
    private static final int SPRITE_BASE = 6000;

    // Draws the 26 segments described in indexTable starting at offset 60
    private void drawSprites(Graphics graphics)
    {
        int nativeIndex = 60;
        for (int spriteIndex = 0; spriteIndex < 26; ++spriteIndex)
        {
            // === LOAD SPRITE PATH DATA ===
            byte spriteType = indexTable[nativeIndex++];
            byte spriteFlags = indexTable[nativeIndex++];

            // Calculate direction vector between path points
            int deltaX = accel[indexTable[nativeIndex + 1] << 1] - accel[indexTable[nativeIndex] << 1] >> 8;
            int deltaY = accel[(indexTable[nativeIndex + 1] << 1) + 1] - accel[(indexTable[nativeIndex] << 1) + 1] >> 8;

            // Calculate vector magnitude using Newton's method
            int lengthSquared;
            int vectorLength = lengthSquared = deltaX * deltaX + deltaY * deltaY;
            // A zero length skips the loop, which would otherwise divide by zero, and stays 0.
            if (lengthSquared > 0)
            {
                int lastGuess;
                // Newton iteration for the square root; it stops on the first guess that no longer
                // drops. Example: 10 gives 10, 5, 3, 3, so 3. Small values can finish one high: 3
                // gives 2.
                do
                {
                    lastGuess = vectorLength;
                }
                while ((vectorLength = vectorLength + lengthSquared / lastGuess >> 1) < lastGuess && vectorLength > 0);
            }

            // === CALCULATE SPRITE ROTATION ANGLE ===
            // Angle of the vector (deltaX, -deltaY) in 1/16 degrees
            int normalY = -deltaY;
            int normalX = deltaX;
            int rotationAngle;
            if (deltaX != 0 || normalY != 0)
            {
                // Scale the vector into a fixed range
                for (; normalX < 2048 && normalY < 2048 && normalX > -2048 && normalY > -2048; normalX <<= 1, normalY <<= 1) {}
                // Bringing the larger component to between 2048 and 4096 keeps the squared
                // magnitude far from int overflow while leaving the ratio enough precision.
                for (; normalX > 4096 || normalY > 4096 || normalX < -4096 || normalY < -4096; normalX >>= 1, normalY >>= 1) {}

                int absX = normalX > 0 ? normalX : -normalX;
                int absY = normalY > 0 ? normalY : -normalY;
                // Base angle in 1/16 degrees: 0 or 2880 when y dominates, -1440 or 1440 when x
                // dominates.
                int head = absY > absX ? 0 : -1440;
                // Dividing by the magnitude below gives the sine of the angle from the dominant
                // axis in 1/1024 units, at most about 724 (45 degrees).
                int numerator = (absY > absX ? normalX : normalY) << 10;

                // Magnitude of the scaled vector
                int dia;
                int magnitude = dia = normalX * normalX + normalY * normalY;
                if (dia > 0)
                {
                    int lastGuess;
                    do
                    {
                        lastGuess = magnitude;
                    }
                    while ((magnitude = magnitude + dia / lastGuess >> 1) < lastGuess && magnitude > 0);
                }

                // The series below maps this ratio to radians scaled by 65536. Multiplying by 3667
                // and shifting by 18 converts to 1/16 degrees, about 916.7 per radian, and 131072
                // rounds.
                int ratio = numerator / magnitude;
                if (absY > absX)
                {
                    if (normalY > 0) head += 2880;
                    else ratio = -ratio;
                }
                else
                {
                    if (normalX > 0) head += 2880;
                    else ratio = -ratio;
                }

                // Arcsine series of the ratio, converted to 1/16 degrees
                rotationAngle = head + (absY > absX ? -1 : 1) * ((ratio
                        * (1024 + (ratio * ratio * (171 + (ratio * ratio * (77 + (ratio * ratio * 46 >> 20)) >> 20)) >> 20)) >> 4)
                        * 3667 + 131072 >> 18);
            }
            else
            {
                rotationAngle = 0;
            }

            // Normalize angle to the 0..5759 range
            int normalizedAngle = rotationAngle;
            if (rotationAngle < 0)
                normalizedAngle += 360 * 16;

            // Midpoint of the segment relative to the camera
            int worldX = ((accel[indexTable[nativeIndex + 1] << 1] + accel[indexTable[nativeIndex] << 1]) * 5 >> 8) + cameraytwo - cameraztwo;
            int worldY = ((accel[(indexTable[nativeIndex + 1] << 1) + 1] + accel[(indexTable[nativeIndex] << 1) + 1]) * 5 >> 8) + lastSinValue - accuracyBonus;

            // Scale to screen coordinates
            int screenCenterX = (super.getWidth() >> 1) + (worldX * SPRITE_SIZE + SPRITE_OFFSET) / SPRITE_BASE;
            // Subtracted because screen y grows downward.
            int screenCenterY = (super.getHeight() >> 1) - (worldY * SPRITE_SIZE + SPRITE_OFFSET) / SPRITE_BASE;

            // === ANIMATION STATE LOOKUP ===
            // Offset of this sprite type's variant list in reference_data
            int referenceId = (indexTable[(spriteType << 2) + 0] & 0xFF) << 8 | indexTable[(spriteType << 2) + 0 + 1] & 0xFF;
            // Skips the main segment's point pair. Each record is type, flags, one pair, plus one
            // pair per flag bit set.
            nativeIndex += 2;

            // Optional signed length of a second segment
            int signedSideLength;
            if ((spriteFlags & 1) != 0)
            {
                int sideX = accel[indexTable[nativeIndex + 1] << 1] - accel[indexTable[nativeIndex] << 1] >> 8;
                int sideY = accel[(indexTable[nativeIndex + 1] << 1) + 1] - accel[(indexTable[nativeIndex] << 1) + 1] >> 8;
                int sideSquared;
                int sideLength = sideSquared = sideX * sideX + sideY * sideY;
                if (sideSquared > 0)
                {
                    int lastGuess;
                    do
                    {
                        lastGuess = sideLength;
                    }
                    while ((sideLength = sideLength + sideSquared / lastGuess >> 1) < lastGuess && sideLength > 0);
                }
                signedSideLength = sideLength;
                // The sign of the cross product tells which side of the main segment this one lies
                // on.
                if (sideX * deltaY - sideY * deltaX > 0) signedSideLength = -signedSideLength;
                nativeIndex += 2;
            }
            else
            {
                signedSideLength = 0;
            }

            // Optional length of a third segment
            int secondSideLength;
            if ((spriteFlags & 2) != 0)
            {
                int sideX = accel[indexTable[nativeIndex + 1] << 1] - accel[indexTable[nativeIndex] << 1] >> 8;
                int sideY = accel[(indexTable[nativeIndex + 1] << 1) + 1] - accel[(indexTable[nativeIndex] << 1) + 1] >> 8;
                int sideSquared;
                secondSideLength = sideSquared = sideX * sideX + sideY * sideY;
                if (sideSquared > 0)
                {
                    int lastGuess;
                    do
                    {
                        lastGuess = secondSideLength;
                    }
                    while ((secondSideLength = secondSideLength + sideSquared / lastGuess >> 1) < lastGuess && secondSideLength > 0);
                }
                nativeIndex += 2;
            }
            else
            {
                secondSideLength = 0;
            }

            // Pick the variant whose stored lengths are closest to the measured ones
            int bestMatch = -1;
            // Variants scoring 999999 or more are never picked; with none picked, nothing is
            // drawn.
            int leastDifference = 999999;
            // Each variant is 6 bytes after this count byte: rotation count, a byte passed to
            // drawFrame, a big-endian length, a signed side and an unsigned second side.
            byte variantCount = reference_data[referenceId];
            for (int variant = 0; variant < variantCount; variant++)
            {
                int variantLength = (reference_data[referenceId + variant * 6 + 3] & 0xFF) << 8 | reference_data[referenceId + variant * 6 + 4] & 0xFF;
                byte variantSide = reference_data[referenceId + variant * 6 + 5];
                int variantSecondSide = reference_data[referenceId + variant * 6 + 6] & 0xFF;
                int difference;
                // The strict comparison keeps the earliest variant on a tie.
                if ((difference = (vectorLength - variantLength) * (vectorLength - variantLength)
                        + (secondSideLength - variantSecondSide) * (secondSideLength - variantSecondSide)
                        + (signedSideLength - variantSide) * (signedSideLength - variantSide)) < leastDifference)
                {
                    bestMatch = variant;
                    leastDifference = difference;
                }
            }

            byte rotationCount;
            // A rotation count of 0 also skips drawing.
            if (bestMatch != -1 && (rotationCount = reference_data[referenceId + bestMatch * 6 + 1]) != 0)
            {
                // === RENDER THE SPRITE ===
                int animationIndex;
                // Rounds the angle to the nearest of rotationCount steps. A result equal to the
                // count wraps to 0: count 8 and angle 5400 give 46080 / 5760 = 8, so 0.
                if ((animationIndex = (normalizedAngle * rotationCount + 2880) / 5760) == rotationCount) animationIndex = 0;

                drawFrame(graphics, screenCenterX, screenCenterY, spriteType + 0, bestMatch, reference_data[referenceId + bestMatch * 6 + 2], frames, animationIndex);
            }
        }
    }

    private void decodeImage(byte[] from, int offset)
    {
        // Read image dimensions
        imageWidth = ((from[offset++] & 0xFF) << 8) | (from[offset++] & 0xFF);
        imageHeight = ((from[offset++] & 0xFF) << 8) | (from[offset++] & 0xFF);
        int totalPixels = imageWidth * imageHeight;
        
        // Read palette
        paletteSize = (from[offset++] & 0xFF) + 1;           
        palette2 = new byte[paletteSize * 3];  // RGB triplets
        
        for (int i = 0; i < paletteSize * 3; ++i)
            palette2[i] = from[offset++];
            
        // Allocate pixel buffer
        paletteData = new byte[imageWidth * imageHeight];
        
        // The runs must add up exactly to totalPixels, or the writes run past paletteData. A zero
        // byte advances without writing.
        if (paletteSize == 2)  // Optimized mode for 2-color images
        {
            int pixelIndex = 0;
            while (pixelIndex < totalPixels)
            {
                // Each byte holds a run of 1s (high nibble) then a run of 0s (low nibble)
                int runLength = (from[offset] & 0xF0) >> 4;
                while (runLength-- > 0)
                    paletteData[pixelIndex++] = 1;
                    
                runLength = from[offset] & 0xF;
                while (runLength-- > 0)
                    paletteData[pixelIndex++] = 0;
                    
                ++offset;
            }
        }
        else  // Multi-color palette image decoding
        {
            // Determine bits per pixel based on palette size
            int bitsPerPixel = 8;                    // Default: 8 bits (256 colors)
            if (paletteSize <= 2) bitsPerPixel = 1;       // 2 colors (1 bit)
            else if (paletteSize <= 4) bitsPerPixel = 2;  // 4 colors (2 bits)
            else if (paletteSize <= 16) bitsPerPixel = 4; // 16 colors (4 bits)
            
            // 0 selects run-length data; any other value selects bit-packed data.
            int encoding = from[offset++];  // Get encoding type
            
            if (encoding == 0)  // Run-length encoding
            {
                int pixelIndex = 0;
                while (pixelIndex < totalPixels)
                {
                    int paletteIndex;
                    int runLength;
                    
                    // Decode based on bit depth
                    if (bitsPerPixel == 8)
                    {
                        paletteIndex = from[offset++];
                        runLength = (from[offset++] & 0xFF) + 1;
                    }
                    else
                    {
                        // The index sits in the top bits and the run minus one in the rest.
                        // Example at 4 bits: 0x3A gives index 3 and run 11.
                        paletteIndex = (from[offset] & 0xFF) >> (8 - bitsPerPixel);
                        runLength = (from[offset++] & ((1 << (8 - bitsPerPixel)) - 1)) + 1;
                    }
                        
                    // Fill pixels with the same color
                    while (runLength-- > 0)
                        paletteData[pixelIndex++] = (byte)paletteIndex;
                }
            }
            else  // Direct bit-packed format
            {
                int bitMask = (1 << bitsPerPixel) - 1;
                for (int pixelIndex = 0; pixelIndex < totalPixels; ++pixelIndex)
                {
                    int bitOffset = pixelIndex * bitsPerPixel;
                    // Pixels fill each byte from the low bits up: at 4 bits, pixel 0 is the low
                    // nibble. The mask drops the sign extension of the byte.
                    paletteData[pixelIndex] = (byte)((from[offset + (bitOffset >> 3)] >> (bitOffset & 7)) & bitMask);
                }
            }
        }
    }
    
    // Clean up image data after creating Image object
    private void clearImage()
    {
        palette2 = null;
        paletteData = null;
    }
    
    // Store the tile size of the decoded image for a sprite and level
    private void setTileSize(int qc, int levels, int sprite, int level, int count)
    {
        // Initialize the table if needed
        if (colorTable == null)
            colorTable = new int[qc][];
        
        // Initialize the sprite's entry
        if (colorTable[sprite] == null)
            colorTable[sprite] = new int[levels << 1];  // width and height per level
            
        // count must be nonzero. The remainder is dropped: width 100 and count 3 give 33. The
        // table is sized only on first use, so later qc or levels values do not resize it.
        colorTable[sprite][(level << 1) + 0] = imageWidth / count;  // Width of one of count tiles
        colorTable[sprite][(level << 1) + 1] = imageHeight;         // Tile height
    }
    
    // Generate a complete PNG file from raw image data
    private static byte[] encodePng(int w, int h, int d, byte[] idata, byte[] palette, boolean isTransparent)
    {
        // Calculate image buffer sizes
        int lineSize = (w * d + 7) >> 3;  // Bytes per line
        // One filter byte per row. Example: w 10 at depth 4 gives lineSize 5, so 6 bytes per row.
        int dataSize = (lineSize + 1) * h; // Total raw data size (with filter bytes)
        // Largest multiple of the row size (filter byte included) not above 64000, so each stored
        // block holds whole rows and stays under the 65535-byte stored-block limit. A row longer
        // than 64000 bytes makes this 0 and the divisions below throw. Example: lineSize 99 gives
        // 640 rows per block.
        int blockSize = (64000 / (lineSize + 1)) * (lineSize + 1); // Size per deflate block
        
        // Create PNG byte array with enough space for all chunks
        byte[] pngData = new byte[
            33 /* signature, IHDR and its CRC */ + (12 + palette.length) +
            (isTransparent ? 13 : 0) +
            (18 /* chunk headers, zlib header, Adler-32 */ + ((dataSize + blockSize - 1) / blockSize) * 5 /* uncompressed deflate headers */ + dataSize) +
            12
        ];
        
        // Copy PNG header and modify dimensions
        System.arraycopy(pngHeader, 0, pngData, 0, 29);
        // Only the low 16 bits of each dimension are written; the upper bytes come from pngHeader,
        // so w and h must fit in 16 bits.
        pngData[18] = (byte)(w >> 8);   // Width (high byte)
        pngData[19] = (byte)(w);        // Width (low byte)
        pngData[22] = (byte)(h >> 8);   // Height (high byte)
        pngData[23] = (byte)(h);        // Height (low byte)
        pngData[24] = (byte)d;          // Bit depth
        
        // Write PNG header chunks (IHDR, PLTE)
        int offs = writeInt2(pngData, 29, crc32(pngData, 29, 17)); // IHDR CRC
        offs = writeInt2(pngData, offs, palette.length);             // PLTE size
        offs = writeInt2(pngData, offs, (('P' << 24) | ('L' << 16) | ('T' << 8) | 'E')); // PLTE type
        System.arraycopy(palette, 0, pngData, offs, palette.length); // Palette data
        offs += palette.length;
        offs = writeInt2(pngData, offs, crc32(pngData, offs, 4 + palette.length)); // PLTE CRC
        
        // Write transparency chunk if needed
        if (isTransparent)
        {
            System.arraycopy(bannerData, 0, pngData, offs, 13);
            offs += 13;
        }
        
        // Write IDAT chunk header with ZLIB compression info
        offs = writeInt2(pngData, offs, 6 /* zlib header + Adler-32 */ + dataSize + 5 * ((dataSize + blockSize - 1) / blockSize));
        offs = writeInt2(pngData, offs, (('I' << 24) | ('D' << 16) | ('A' << 8) | 'T'));
        // 0x78 0xDA forms a valid zlib header; the pair read as 16 bits is a multiple of 31.
        pngData[offs++] = (120);  // ZLIB header part 1
        pngData[offs++] = (-38);  // ZLIB header part 2
        
        // Write image data as uncompressed DEFLATE blocks
        for (int doffs = 0; doffs < dataSize; doffs += blockSize)
        {
            // Calculate block size with limit
            int len = dataSize - doffs;
            if (len > blockSize) len = blockSize;
            
            // DEFLATE non-compressed block header
            pngData[offs++] = (byte)((doffs + len == dataSize) ? 1 : 0);  // Final block flag
            // LEN and its one's complement NLEN are little-endian, unlike the chunk fields.
            pngData[offs++] = (byte)(len);                                // Length (low byte)
            pngData[offs++] = (byte)(len >> 8);                           // Length (high byte)
            pngData[offs++] = (byte)(~len);                               // One's complement length (low)
            pngData[offs++] = (byte)((~len) >> 8);                        // One's complement length (high)
            
            // Copy block data with filter byte at start of each scan line
            for (int i  = (doffs / (lineSize+1)); i < (doffs + len) / (lineSize+1); ++i)
            {
                pngData[offs++] = 0;  // Filter type (none)
                System.arraycopy(idata, i * lineSize, pngData, offs, lineSize);
                offs += lineSize;
            }
        }
        
        // Calculate and write Adler-32 checksum
        int doffs = offs;
        // Counts back from the end over the row data plus the headers of every block but the
        // first, so i starts on the first data byte after the first block header.
        int aoffs = dataSize + 5 * ((dataSize - 1) / blockSize);
        int s1 = 1;
        int s2 = 0;
        int j = blockSize;
        for (int i = doffs - aoffs; i < doffs; ++i)
        {
            s1 = (s1 + (pngData[i] & 0xFF)) % 65521;  // Sum modulo prime
            s2 = (s2 + s1) % 65521;                   // Running sum
            // After each full block, jump over the 5-byte stored-block header that follows, so
            // only row data feeds the checksum.
            if (--j == 0)
            {
                i += 5;     // Skip block headers in checksum calculation
                j = blockSize;
            }
        }
        // Write Adler-32 value and calculate CRC
        offs = writeInt2(pngData, doffs, (s2 << 16) + s1);  // Adler-32 value
        // The CRC span ends at offs and covers the IDAT type, zlib header, every 5-byte block
        // header, the row data and the Adler-32: 4 + 2 + 5 * blocks + dataSize + 4, which equals
        // 15 + dataSize + 5 * (blocks - 1).
        offs = writeInt2(pngData, offs, crc32(pngData, offs, 15 + dataSize + 5 * ((dataSize - 1) / blockSize))); // IDAT CRC
        
        // Write IEND chunk to mark end of PNG
        System.arraycopy(iconData, 0, pngData, offs, 12);
        
        // The array was sized exactly, so IEND fills its last 12 bytes and offs needs no update.
        return pngData;
    }
    
    // Write a 32-bit integer to the data array (used for PNG chunks)
    private static int writeInt2(byte[] data, int offs, int value)
    {
        // Big-endian, as PNG chunk fields require. Returns the offset after the value.
        data[offs++] = (byte)(value >> 24);
        data[offs++] = (byte)(value >> 16);
        data[offs++] = (byte)(value >> 8);
        data[offs++] = (byte)(value);
        return offs;
    }
    
    // Calculate CRC32 checksum of the size bytes that end before offs
    private static int crc32(byte buf[], int offs, int size)
    {
        int crc = -1;
        
        // Generate CRC table if not already done
        if (crcTable == null)
        {
            crcTable = new int[256];  // 256 entries for byte-wise CRC calculation
            
            for (int n = 0; n < 256; n++)
            {
                int c = n;
                for (int k = 0; k < 8; k++)
                    if ((c & 1) == 1)
                        c = 0xEDB88320 ^ (c >>> 1);  // PNG CRC uses this polynomial
                    else
                        c >>>= 1;
                        
                crcTable[n] = c;
            }
        }
        
        // Calculate CRC for data
        for (int n = offs - size; n < offs; n++)
            crc = crcTable[(crc ^ buf[n]) & 0xFF] ^ (crc >>> 8);
        
        // The register starts at all ones and ends inverted, as PNG's CRC-32 requires.
        return crc ^ 0xFFFFFFFF;
    }
    
    // Sine approximation using fixed-point math and a series expansion
    // Input: angle in degrees
    // Output: sine value in fixed point format (-1024..1024 = -1.0..1.0)
    private static int sinDegrees(int d)
    {
        // Normalize angle to -180..180 range
        while (d > 180) d -= 360;
        while (d < -180) d += 360;
        
        // Use symmetry to reduce calculation range
        if (d > 135) return sinDegrees(180 - d);
        // Every branch brings the angle into -45..45 before the series runs.
        if (d > 45) return sinFixed(d - 90);
        if (d < -135) return -sinDegrees(d + 180);
        if (d < -45) return -sinFixed(d + 90);
        
        // Convert degrees to radians in 1/1024 units: d * PI / 180 * 1024
        d = d * 143 >> 3;
        
        // x - x^3/6 + x^5/120
        int n1 = d,
            n2 = (d * d >> 11) * d / 3 >> 10,
            n3 = (n2 * d >> 12) * d / 5 >> 10,
            n5 = 0;
        
        // Example: 45 degrees gives d 804, n2 82 and n3 2, so 724, about 0.707 * 1024.
        return n5 + n1 - n2 + n3;
    }
}
