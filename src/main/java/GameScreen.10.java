import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.media.PlayerListener;

/**
 * Canvas that loads a stage's tile banks and paints its layered scene in back-to-front layer
 * order.
 */
public final class GameScreen extends GameCanvas implements PlayerListener, Runnable, CommandListener
{



    public Image[][][] images;
    public boolean busy;
    public int lastSinValue;
    public int animFrame;
    public int cursor;
    public int count;
    public static int frame;
    public static Font smallFont;
    public byte[] palette;
    public byte[] spriteData;
    public byte[] tableIndex;
    public short[] enemyTypes;
    public byte[][] animationFrames;
    public int scrollY;
    public int lastPos;
    public int kind;
    public int flags;
    public int ammoCount;
    public int endTime;
    public int exitIndex;
    public boolean exitOpen;
    public int cameraX;
    public boolean bossDefeated;
    public int anchorX;
    public int anchorY;
    public byte[] levelIndex;
    public byte[] layerVisible;

    private void loadStage2(int stage)
    {
        scrollY = 0;
        setFrameState(10);
        int layerResIds[] = Resources.readIntArray(91);//animationID
        // Cleared first so a layer with no resource for this stage stays null instead of keeping
        // the previous stage's frames.
        for(int j = 0; j < 5; j++)
            animationFrames[j] = null;

        for(int k = 0; k < 5; k++)
            if(layerResIds[stage * 5 + k] != -1)
                animationFrames[k] = Resources.readBytes(layerResIds[stage * 5 + k]);

        tableIndex = Resources.readBytes(0x6d);//tableIndexID
        setFrameState(15);
        int imageResIds[] = Resources.readIntArray(0x6a);//tileID
        int offsetResIds[] = Resources.readIntArray(0x6b);//tableID
        for(int bank = 0; bank < 10; bank++)
            if(imageResIds[bank] != -1)
            {
                byte imageData[] = Resources.readBytes(imageResIds[bank]);
                byte offsets[] = Resources.readBytes(offsetResIds[bank]);
                boolean needed[] = new boolean[offsets.length >> 1];
                // Each level has a 16-bit big-endian pointer into tableIndex. At that entry sit
                // the decoration layer, its source layer, then one 16-bit decoration pointer per
                // tile, where 0 means no decoration.
                int stageEntry = ((tableIndex[(int)(levelIndex[3] << 1)] & 255) << 8 | tableIndex[(int)(levelIndex[3] << 1) + 1] & 255);
                byte decoLayer = tableIndex[stageEntry];
                // Banks 0 to 4 and 5 to 9 both map to layers 0 to 4. They are cached under groups
                // bank + 2, so 2 to 11.
                int layer = bank % 5;
                // mark the tiles used by the stage decorations and by the layer's frames
                if(layer == decoLayer)
                {
                    // Only the length of this array is used, to bound how many decoration pointer
                    // slots are read.
                    int decoOffsets[] = Resources.readIntArray(offsetResIds[tableIndex[stageEntry + 1]]);
                    for(int n = 0; n < decoOffsets.length >> 1; n++)
                    {
                        int entry;
                        if((entry = (tableIndex[stageEntry + 2 + (n << 1)] & 255) << 8 | tableIndex[stageEntry + 3 + (n << 1)] & 255) != 0)
                            for(int m = 0; m < tableIndex[entry + 2]; m++)
                                needed[tableIndex[entry + 3 + m * 3]] = true;
                    }

                }
                if(animationFrames[layer] != null && layerVisible[layer + 1] == 1)
                {
                    // Each layer has a 16-bit pointer to a count byte, followed by 16-bit pointers
                    // to per-tile info records. The increment skips the count.
                    int frameBase = (spriteData[layer << 1] & 255) << 8 | spriteData[(layer << 1) + 1] & 255;
                    frameBase++;
                    for(int pos = 0; pos < animationFrames[layer].length;)
                    {
                        int tileIndex = animationFrames[layer][pos] & 0x7f;
                        int info = (spriteData[frameBase + (tileIndex << 1)] & 255) << 8 | spriteData[frameBase + (tileIndex << 1) + 1] & 255;
                        byte tileFlags = spriteData[info];
                        needed[tileIndex] = true;
                        // Strip tiles (flag bit 2) also need their left and right caps, the next
                        // two tile ids.
                        if((tileFlags & 4) != 0)
                        {
                            needed[tileIndex + 1] = true;
                            needed[tileIndex + 2] = true;
                        }
                        // Frame records are 5 bytes (tile, x, y) when flag bit 0 is clear, 7 when
                        // it is set with one-byte width and height, and 9 when byte 0 also has its
                        // high bit set (two-byte width and height). This stride must match the
                        // reads in paintScene.
                        pos += 5 + (tileFlags & 1) * (2 + ((animationFrames[layer][pos] & 0x80) >> 6));
                    }

                }
                for(int tile = 0; tile < offsets.length >> 1; tile++)
                {
                    int start = ((offsets[tile << 1] & 255) << 8) + (offsets[(tile << 1) + 1] & 255);
                    int size;
                    // A tile's size runs to the next offset or, for the last one, to the end of
                    // the data. Empty tiles are never decoded or cleared.
                    if((size = tile + 1 < offsets.length >> 1 ? ((offsets[tile + 1 << 1] & 255) << 8) + (offsets[(tile + 1 << 1) + 1] & 255) - start : imageData.length - start) > 0)
                        if(needed[tile] && findTile(bank + 2, tile, 0) == 0)
                        {
                            // The image starts two bytes after the tile's offset.
                            decodeImage(imageData, start + 2);
                            cacheImage(12, offsets.length >> 1, bank + 2, tile);
                            cleanup();
                            // Progress runs from 15 up to 75. Bank 2 halfway through its tiles
                            // gives 15 + (120 + 30) / 5 = 45.
                            setFrameState(15 + (bank % 5 * 60 + tile * 60 / (offsets.length >> 1)) / 5);
                        } else
                        if(!needed[tile] && findTile(bank + 2, tile, 0) != 0)
                            clearImage(bank + 2, tile);
                }

            }
        for(int layer = 0; layer < 5; layer++)
        {
            int ptr = (spriteData[layer << 1] & 255) << 8 | spriteData[(layer << 1) + 1] & 255;
            int entryCount = spriteData[ptr] & 255;
            ptr++;
            for(int n = 0; n < entryCount; n++)
            {
                int info = (spriteData[ptr] & 255) << 8 | spriteData[ptr + 1] & 255;
                byte tileFlags;
                // cleanup runs once for every info record flagged as a filled sector (bit 1).
                if(((tileFlags = spriteData[info]) & 2) != 0)
                    cleanup();
                ptr += 2;
            }

        }

        setFrameState(95);
    }

    private void paintScene(Graphics g, int clip_x, int clip_y, int clip_a, int clip_b)
    {
        // The clip is given as corners, with clip_a and clip_b as exclusive right and bottom
        // edges.
        g.setClip(clip_x, clip_y, clip_a - clip_x, clip_b - clip_y);
        int reserved = 0;
        byte level;
        int stageEntry = ((tableIndex[(int)((level = levelIndex[3]) << 1)] & 255) << 8 | tableIndex[(int)(level << 1) + 1] & 255);
        byte decoLayer = tableIndex[stageEntry];
        // Places the horizon 160 pixels down minus anchorY over 25 times the factor, for example
        // anchorY 100 and factor 256 give 160 - 4 = 156. A zero factor leaves it at the screen
        // centre.
        int horizon = 160 - (enemyTypes[1] == 0 ? 0 : (anchorY << 8) / (25 * enemyTypes[1] * 256 >> 8));
        if(horizon - scrollY > 0)
        {
            // Each level owns 6 palette bytes: sky RGB then ground RGB.
            g.setColor((palette[level * 6] & 255) << 16 | (palette[level * 6 + 1] & 255) << 8 | palette[level * 6 + 2] & 255);
            // The sky band follows scrollY but the ground band below does not.
            g.fillRect(0, 0, 240, horizon - scrollY);
        }
        if(horizon < 320)
        {
            g.setColor((palette[level * 6 + 3] & 255) << 16 | (palette[level * 6 + 4] & 255) << 8 | palette[level * 6 + 5] & 255);
            g.fillRect(0, horizon, 240, 320 - horizon);
        }
        for(int layer = 0; layer < 5; layer++)
        {
            // drawHud runs before each layer, so later layers paint over its output.
            drawHud(g, layer);
            switch(layer)
            {
            default:
                if(animationFrames[layer] != null || layer == decoLayer)
                    if(layerVisible[layer + 1] == 1)
                    {
                        int tileGroup = layer + 2;
                        int scale = 0x1900;
                        if(layer != 0 && !bossDefeated)
                        {
                            // Groups 7 to 11 hold the tiles of banks 5 to 9, used until
                            // bossDefeated for every layer but 0.
                            tileGroup += 5;
                            scale = 0 / 0;
                        }
                        // With factor 256 the scale is 6400, so one screen pixel covers 25 world
                        // units and offsetX becomes anchorX / 25, which centres the anchor at x
                        // 120.
                        int scaleX = scale * enemyTypes[(layer + 1 << 1) + 0] >> 8;
                        int scaleY = scale * enemyTypes[(layer + 1 << 1) + 1] >> 8;
                        int offsetX = (anchorX << 8) / scaleX;
                        int offsetY = (anchorY << 8) / scaleY;
                        // The cull window reaches a full 240 and 320 screen pixels each side of
                        // the anchor, twice the visible half-size, so objects near the edge are
                        // kept.
                        int viewLeft = anchorX - (240 * scaleX >> 8);
                        int viewTop = anchorY - (320 * scaleY >> 8);
                        int viewRight = anchorX + (240 * scaleX >> 8);
                        int viewBottom = anchorY + (320 * scaleY >> 8);
                        if(layer == decoLayer)
                        {
                            byte srcLayer = tableIndex[stageEntry + 1];
                            int frameBase = (spriteData[srcLayer << 1] & 255) << 8 | spriteData[(srcLayer << 1) + 1] & 255;
                            frameBase++;
                            for(int pos = 0; pos < animationFrames[srcLayer].length;)
                            {
                                int tileIndex = animationFrames[srcLayer][pos] & 0x7f;
                                int info = (spriteData[frameBase + (tileIndex << 1)] & 255) << 8 | spriteData[frameBase + (tileIndex << 1) + 1] & 255;
                                byte tileFlags = spriteData[info];
                                int deco;
                                int worldX;
                                int worldY;
                                if((deco = (tableIndex[stageEntry + 2 + (tileIndex << 1)] & 255) << 8 | tableIndex[stageEntry + 3 + (tileIndex << 1)] & 255) != 0 && (tileFlags & 1) != 0 && (worldX = ((animationFrames[srcLayer][pos + 1] & 255) << 8 | animationFrames[srcLayer][pos + 2] & 255) * 10) < viewRight && (worldY = ((animationFrames[srcLayer][pos + 3] & 255) << 8 | animationFrames[srcLayer][pos + 4] & 255) * 10) < viewBottom)
                                {
                                    int fieldBytes;
                                    int worldRight;
                                    if((fieldBytes = ((animationFrames[srcLayer][pos] & 0x80) >> 7) + 1) == 1)
                                        worldRight = worldX + (animationFrames[srcLayer][pos + 5] & 255) * 10;
                                    else
                                        worldRight = worldX + ((animationFrames[srcLayer][pos + 5] & 255) << 8 | animationFrames[srcLayer][pos + 6] & 255) * 10;
                                    if(worldRight > viewLeft)
                                    {
                                        int worldBottom;
                                        if(fieldBytes == 1)
                                            worldBottom = worldY + (animationFrames[srcLayer][pos + 6] & 255) * 10;
                                        else
                                            worldBottom = worldY + ((animationFrames[srcLayer][pos + 7] & 255) << 8 | animationFrames[srcLayer][pos + 8] & 255) * 10;
                                        if(worldBottom > viewTop)
                                        {
                                            int left = 120 + (worldX << 8) / scaleX - offsetX;
                                            int top = 160 + (worldY << 8) / scaleY - offsetY;
                                            int right = 120 + (worldRight << 8) / scaleX - offsetX;
                                            int bottom = 160 + (worldBottom << 8) / scaleY - offsetY;
                                            // The spacing is 16-bit with 256 meaning the full
                                            // 240-pixel width, so 128 gives 120 pixels between
                                            // repetitions.
                                            int spacing = ((tableIndex[deco] & 255) << 8 | tableIndex[deco + 1] & 255) * 240 >> 8;
                                            int slope = 0;
                                            if((tileFlags & 2) != 0)
                                            {
                                                int angle;
                                                // Angles are stored in 5-degree steps as a signed
                                                // byte. Only angles strictly between -90 and 90 that
                                                // are not multiples of 90 tilt the row, so 0 leaves
                                                // slope at 0.
                                                if((angle = spriteData[info + 4] * 5) % 90 != 0 && angle > -90 && angle < 90)
                                                {
                                                    int sinValue;
                                                    int normAngle = angle;
                                                    for(; normAngle > 180; normAngle -= 360);
                                                    for(; normAngle < -180; normAngle += 360);
                                                    if(normAngle > 135)
                                                        sinValue = sinDegrees(180 - normAngle);
                                                    else
                                                    if(normAngle > 45)
                                                        sinValue = sinFixed(normAngle - 90);
                                                    else
                                                    if(normAngle < -135)
                                                        sinValue = -sinDegrees(normAngle + 180);
                                                    else
                                                    if(normAngle < -45)
                                                        sinValue = -sinFixed(normAngle + 90);
                                                    else
                                                    {
                                                        // series x - x^3/6 + x^5/120 in 10-bit fixed point
                                                        int rad = normAngle * 143 >> 3;
                                                        int cube = (rad * rad >> 11) * rad / 3 >> 10;
                                                        sinValue = 0 + rad - cube + ((cube * rad >> 12) * rad / 5 >> 10);
                                                    }
                                                    sinValue <<= 10;
                                                    for(; angle > 180; angle -= 360);
                                                    for(; angle < -180; angle += 360);
                                                    int cosValue;
                                                    if(angle > 135)
                                                        cosValue = -sinFixed(180 - angle);
                                                    else
                                                    if(angle > 45)
                                                    {
                                                        int shifted;
                                                        for(shifted = 90 - angle; shifted > 180; shifted -= 360);
                                                        for(; shifted < -180; shifted += 360);
                                                        if(shifted > 135)
                                                            cosValue = sinDegrees(180 - shifted);
                                                        else
                                                        if(shifted > 45)
                                                            cosValue = sinFixed(shifted - 90);
                                                        else
                                                        if(shifted < -135)
                                                            cosValue = -sinDegrees(shifted + 180);
                                                        else
                                                        if(shifted < -45)
                                                            cosValue = -sinFixed(shifted + 90);
                                                        else
                                                        {
                                                            int rad = shifted * 143 >> 3;
                                                            int cube = (rad * rad >> 11) * rad / 3 >> 10;
                                                            cosValue = 0 + rad - cube + ((cube * rad >> 12) * rad / 5 >> 10);
                                                        }
                                                    } else
                                                    if(angle < -135)
                                                        cosValue = -sinFixed(angle + 180);
                                                    else
                                                    if(angle < -45)
                                                    {
                                                        int shifted;
                                                        for(shifted = 90 + angle; shifted > 180; shifted -= 360);
                                                        for(; shifted < -180; shifted += 360);
                                                        if(shifted > 135)
                                                            cosValue = sinDegrees(180 - shifted);
                                                        else
                                                        if(shifted > 45)
                                                            cosValue = sinFixed(shifted - 90);
                                                        else
                                                        if(shifted < -135)
                                                            cosValue = -sinDegrees(shifted + 180);
                                                        else
                                                        if(shifted < -45)
                                                            cosValue = -sinFixed(shifted + 90);
                                                        else
                                                        {
                                                            int rad = shifted * 143 >> 3;
                                                            int cube = (rad * rad >> 11) * rad / 3 >> 10;
                                                            cosValue = 0 + rad - cube + ((cube * rad >> 12) * rad / 5 >> 10);
                                                        }
                                                    } else
                                                    {
                                                        // series 1 - x^2/2 + x^4/24 in 10-bit fixed point
                                                        int rad = angle * 143 >> 3;
                                                        int square = rad * rad >> 11;
                                                        cosValue = 0x400 - square + ((square * rad / 3 >> 10) * rad >> 12);
                                                    }
                                                    // sinValue is 20-bit fixed and cosValue 10-bit, so
                                                    // slope is tan(angle) scaled by 1024. At 45 degrees
                                                    // both are about 724 and slope is about 1024.
                                                    slope = sinValue / cosValue;
                                                }
                                            }
                                            int flatLength = 0;
                                            // The row stays flat for flatLength pixels from the
                                            // object's original left edge. After that each drawn
                                            // tile is lifted by its extra distance times slope
                                            // over 1024. A negative length is clamped so the rise
                                            // starts at the edge.
                                            if(slope != 0 && (flatLength = ((right - left) + ((bottom - top) << 10) / slope)) < 0)
                                                flatLength = 0;
                                            // Taken before left is advanced, so the rise is
                                            // measured from the object's true left edge and not
                                            // from the first repetition that gets drawn.
                                            int startX = left;
                                            // Skips repetitions lying more than one spacing off
                                            // either side of the 240-pixel screen, in whole
                                            // spacings, so the ones that remain stay on the same
                                            // grid.
                                            for(; left < -(120 + spacing); left += spacing);
                                            for(; right > 360 + spacing; right -= spacing);
                                            for(; left < right; left += spacing)
                                            {
                                                for(int d = 0; d < tableIndex[deco + 2]; d++)
                                                {
                                                    byte decoTile = tableIndex[deco + d * 3 + 3];
                                                    int tileW;
                                                    int drawX;
                                                    // Each decoration entry is 3 bytes: tile id, x
                                                    // position as a fraction of spacing (128 is half),
                                                    // and a signed y offset in the same units. An
                                                    // uncached tile (width 0) is skipped.
                                                    if((tileW = findTile(tileGroup, decoTile, 0)) != 0 && (drawX = left + ((tableIndex[deco + d * 3 + 4] & 255) * spacing >> 8)) < right)
                                                    {
                                                        int drawY = top;
                                                        if(drawX - startX > flatLength)
                                                            drawY -= (drawX - startX - flatLength) * slope >> 10;
                                                        drawBox(g, drawX - (tileW >> 1), drawY + (tableIndex[deco + d * 3 + 5] * spacing >> 8) - (findTile(tileGroup, decoTile, 1) >> 1), tileGroup, decoTile, 0x14);
                                                    }
                                                }

                                            }

                                        }
                                    }
                                }
                                pos += 5 + (tileFlags & 1) * (2 + ((animationFrames[srcLayer][pos] & 0x80) >> 6));
                            }

                            // A decoration layer with no frames of its own stops here, since the
                            // loop below would index a null array.
                            if(animationFrames[layer] == null)
                                break;
                        }
                        int frameBase = (spriteData[layer << 1] & 255) << 8 | spriteData[(layer << 1) + 1] & 255;
                        frameBase++;
                        for(int pos = 0; pos < animationFrames[layer].length;)
                        {
                            int tileIndex = animationFrames[layer][pos] & 0x7f;
                            int info = (spriteData[frameBase + (tileIndex << 1)] & 255) << 8 | spriteData[frameBase + (tileIndex << 1) + 1] & 255;
                            byte tileFlags = spriteData[info];
                            int worldX;
                            int worldY;
                            if((worldX = ((animationFrames[layer][pos + 1] & 255) << 8 | animationFrames[layer][pos + 2] & 255) * 10) < viewRight && (worldY = ((animationFrames[layer][pos + 3] & 255) << 8 | animationFrames[layer][pos + 4] & 255) * 10) < viewBottom)
                            {
                                if((tileFlags & 1) != 0)
                                {
                                    int fieldBytes;
                                    int worldRight;
                                    if((fieldBytes = ((animationFrames[layer][pos] & 0x80) >> 7) + 1) == 1)
                                        worldRight = worldX + (animationFrames[layer][pos + 5] & 255) * 10;
                                    else
                                        worldRight = worldX + ((animationFrames[layer][pos + 5] & 255) << 8 | animationFrames[layer][pos + 6] & 255) * 10;
                                    if(worldRight > viewLeft)
                                    {
                                        int worldBottom;
                                        if(fieldBytes == 1)
                                            worldBottom = worldY + (animationFrames[layer][pos + 6] & 255) * 10;
                                        else
                                            worldBottom = worldY + ((animationFrames[layer][pos + 7] & 255) << 8 | animationFrames[layer][pos + 8] & 255) * 10;
                                        if(worldBottom > viewTop)
                                        {
                                            int left = 120 + (worldX << 8) / scaleX - offsetX;
                                            int top = 160 + (worldY << 8) / scaleY - offsetY;
                                            int right = 120 + (worldRight << 8) / scaleX - offsetX;
                                            int bottom = 160 + (worldBottom << 8) / scaleY - offsetY;
                                            if(left < clip_a && top < clip_b && right > clip_x && bottom > clip_y)
                                            {
                                                // Bit 1 draws a filled sector using the record's
                                                // angle (times 5 degrees) and its RGB colour from
                                                // bytes 1 to 3.
                                                if((tileFlags & 2) != 0)
                                                    fillSector(g, left, top, right, bottom, spriteData[info + 4] * 5, (spriteData[info + 1] & 255) << 16 | (spriteData[info + 2] & 255) << 8 | spriteData[info + 3] & 255);
                                                else
                                                {
                                                    int tileW;
                                                    if((tileW = findTile(tileGroup, tileIndex, 0)) != 0)
                                                    {
                                                        int tileH = findTile(tileGroup, tileIndex, 1);
                                                        if((tileFlags & 4) != 0)
                                                        {
                                                            // sloped strip: left cap, repeated middle tiles, right cap
                                                            int capLeft = findTile(tileGroup, tileIndex + 1, 0);
                                                            int capRight = findTile(tileGroup, tileIndex + 2, 0);
                                                            int run = spriteData[info + 4] & 255;
                                                            byte rise = spriteData[info + 5];
                                                            // A zero run would divide by zero in the rise below,
                                                            // so it is treated as 1.
                                                            if(run == 0)
                                                                run = 1;
                                                            if(capLeft != 0)
                                                                drawBox(g, left, top, tileGroup, tileIndex + 1, 20);
                                                            // Clips the middle tiles between the two caps so the
                                                            // last repeated tile cannot spill over the right
                                                            // cap. The caller's clip is restored right after.
                                                            g.setClip(left + capLeft, 0, (right - left) - capLeft - capRight, 320);
                                                            for(int x = left + capLeft; x < right - capRight; x += tileW)
                                                                drawBox(g, x, top + ((x - left) * rise) / run, tileGroup, tileIndex, 20);

                                                            g.setClip(clip_x, clip_y, clip_a - clip_x, clip_b - clip_y);
                                                            if(capRight != 0)
                                                                drawBox(g, right - capRight, top + ((right - capRight - left) * rise) / run, tileGroup, tileIndex + 2, 20);
                                                        } else
                                                        {
                                                            g.setClip(left, top, right - left, bottom - top);
                                                            for(int y = top; y < bottom; y += tileH)
                                                            {
                                                                for(int x = left; x < right; x += tileW)
                                                                    drawBox(g, x, y, tileGroup, tileIndex, 20);

                                                            }

                                                            g.setClip(clip_x, clip_y, clip_a - clip_x, clip_b - clip_y);
                                                        }
                                                    } else
                                                    {
                                                        g.setColor((spriteData[info + 1] & 255) << 16 | (spriteData[info + 2] & 255) << 8 | spriteData[info + 3] & 255);
                                                        g.fillRect(left, top, right - left, bottom - top);
                                                    }
                                                }
                                            }
                                        }
                                    }
                                } else
                                {
                                    int tileW;
                                    // Unlike sized objects, point objects also need their anchor
                                    // past the left and top cull edges.
                                    if(worldX > viewLeft && worldY > viewTop && (tileW = findTile(tileGroup, tileIndex, 0)) != 0)
                                    {
                                        int tileH = findTile(tileGroup, tileIndex, 1);
                                        int screenX = 120 + (worldX << 8) / scaleX - offsetX - (tileW >> 1);
                                        // Point objects are anchored at bottom centre: the tile is
                                        // centred on worldX and its bottom row sits on worldY.
                                        int screenY = 160 + (worldY << 8) / scaleY - offsetY - tileH + 1;
                                        if(screenX < clip_a && screenY < clip_b && screenX + tileW > clip_x && screenY + tileH > clip_y)
                                            drawBox(g, screenX, screenY, tileGroup, tileIndex, 0x14);
                                    }
                                }
                            }
                            pos += 5 + (tileFlags & 1) * (2 + ((animationFrames[layer][pos] & 0x80) >> 6));
                        }

                    }
                break;

            // Layer 3 reaches only this case, so it never draws frame tiles and only shows the
            // animated sprite.
            case 3:
                if(lastPos != -1 && exitOpen && kind != 0 && kind != 1)
                {
                    // Maps cameraX from ammoCount to endTime onto 0..256*exitIndex, then shifts it
                    // to 16.16 fixed point. With 0, 100, cameraX 50 and exitIndex 1 the result is
                    // 32768, half of 65536. endTime must differ from ammoCount.
                    int progress = (cameraX - ammoCount << 8) * exitIndex / (endTime - ammoCount) << 8;
                    // With more than one pass only the fraction is kept, so the animation repeats
                    // exitIndex times over the same span.
                    if(exitIndex != 1)
                        progress &= 0xffff;
                    animate(kind, progress, (flags & 4) != 0);
                    drawSprites(g);
                }
                break;
            }
        }

    }

}
