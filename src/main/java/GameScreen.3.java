import java.io.IOException;
import java.io.InputStream;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.lcdui.game.Sprite;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

public final class GameScreen extends GameCanvas implements PlayerListener, Runnable, CommandListener
{
    public Image[][][] frames;
    public Image[][] spriteRows;
    public long lastTime;
    public int activeIndex;
    public int pendingCommand;
    public boolean busy;
    public boolean loaded;
    public boolean dirty;
    public boolean paused;
    public boolean repaintPending;
    public int frameCount;
    public int animFrame;
    public int cursor;
    public int currentTile2;
    public int screenFlags;
    public short[] labelCodes;
    public String[] labels;
    public int[] slotValues;
    public String[] labels2;
    public int[] hintIds;
    public byte currentMenu;
    public int tick;
    public boolean battleActive;
    public int[] cells;
    public Image logoImage;
    public static int lastKey;
    public int counter;
    public int subCounter;
    public int phase;
    public static boolean initialized;
    private int minStep;
    private int maxStep;
    private int step;
    public static String statusText;
    public static int globalMode;
    public static byte[] dataBuffer;
    public int camX;
    public int camY;
    public static final Image[] icons;
    public static final int[] gameState;
    public String[][] textPages;
    public String[] messages;
    public String[] menuLabels;
    public int markerX;
    public int markerY;
    public int[] bounds;
    public byte[][] rawData;
    public boolean firstRun;
    public int[] entries;
    public int[] pair;
    public int[] entryTimes;
    public int[] table;
    public byte[] byteFlags;
    public int imageWidth;
    public int imageHeight;
    public byte[] palette2;
    public byte[] paletteData;
    public int[][] colorTable;
    public int[] commandData;
    public int currentCommand;
    public int commandCount;
    public int[] history;
    public int[] historyCursors;
    public int historyDepth;
    public int[] counterBuffer;
    public static Font font2;
    private Player[] players;
    private InputStream[] soundStreams;
    private int[] soundStates;
    private short[] soundIds;
    private short[] soundLengths;
    private boolean[] soundLoops;
    public int volume;
    public Object lock;
    private int[] keyCodes;
    public long keyPressedMask;
    public long consumedFlags;
    public long eventFlags;
    private int keyBuffer2;
    private int[] actionMap;
    private int actionState;
    public int buttonX;
    public int buttonY;
    public Image buttonUpImage;
    public Image buttonDownImage;
    public GameApp appHost;
    private Graphics screenGraphics;

    public GameScreen(GameApp appHost) throws IOException
    {
        super(false);
        this.appHost = appHost;
        setFullScreenMode(true);
        setFullScreenMode(true);
        setDimensions(0, 0, 240, 320);
        screenGraphics = getGraphics();
        lock = new Object();
        keyCodes = new int[]{48, 49, 50, 51, 52, 53, 54, 55, 56, 57, 42, 35, -10, -12, -6, -7, -3, -4, -1, -2, -5, -5, 42,
                48, 35, 0};
        int[] keyBits = {8388608, 327680, 262144, 393216, 65536, 1048576, 131072, 589824, 524288, 655360, 4194304, 16777216};
        volume = 100;
        this.appHost = appHost;
        players = new Player[6];
        soundIds = new short[6];
        soundLoops = new boolean[6];
        soundLengths = new short[6];
        soundStreams = new InputStream[6];
        soundStates = new int[6];
        int[] ones = {1, 1, 1, 1};
        history = new int[8];
        historyCursors = new int[8];
        counterBuffer = new int[12];
        entries = new int[50];
        pair = new int[2];
        entryTimes = new int[50];
        table = new int[100];
        byteFlags = new byte[25];
        rawData = new byte[5][];
        firstRun = true;
        markerX = -2;
        markerY = -2;
        bounds = new int[4];
        camX = -1;
        camY = -1;
        textPages = new String[13][];
        super.getHeight();
        activeIndex = -1;
        pendingCommand = -1;
        slotValues = new int[6];
        labels2 = new String[2];
        hintIds = new int[2];
        cells = new int[72];
        counter = 0;
        subCounter = 0;
        phase = 0;
        minStep = 5;
        maxStep = 10;
        step = 0;
        try
        {
            Image.createImage("/0.png");
            Image.createImage("/1.png");
            Image.createImage("/2.png");
            logoImage = Image.createImage("/logo/last.png");
        }
        catch (Exception e)
        {
        }
        // The store is created if it does not exist. If opening fails, the error is ignored and
        // SaveStore.load still runs.
        try
        {
            SaveStore.store = RecordStore.openRecordStore("RoboShootSave", true);
        }
        catch (RecordStoreException e)
        {
        }
        SaveStore.load();
    }

    private void fillTileGrid(int arrayIndex, int slotIndex, int dx, int w, int frameSetIndex, int[][][] allData)
    {
        int i;
        setTileSize(arrayIndex, slotIndex,dx,w, frameSetIndex);

        // The outer arrays are created only on first use, so later calls cannot grow them past the
        // sizes given then.
        if (frames == null)
        {
            frames = new Image[arrayIndex][][];
        }

        if (frames[dx] == null)
        {
            frames[dx] = new Image[slotIndex][];
        }

        if (frames[dx][w] == null)
        {

            frames[dx][w] = new Image[frameSetIndex];

        }

        int mirrorCount =frameSetIndex;
        for (i = 0; i < mirrorCount; i++)
        {
            // Frame i's pixels begin i box-widths to the right in paletteData. Each frame is cut
            // out from its inclusive rectangle.
            int mirrorOffset = i * colorTable[dx][w << 1];
            // Each frame has four unsigned bytes: minX, minY, maxX, maxY, inclusive. For example,
            // minX 2 and maxX 9 give an 8-pixel-wide frame.
            int minX = allData[dx][w][i << 2] & 0xFF;
            int minY = allData[dx][w][(i << 2) + 1] & 0xFF;
            int maxX = allData[dx][w][(i << 2) + 2] & 0xFF;
            int maxY = allData[dx][w][(i << 2) + 3] & 0xFF;
            int sourceImageWidth = maxX + 1 - minX;
            int sourceImageHeight =  maxY + 1 - minY;
            byte[] data = new byte[(maxX + 1 - minX) * (maxY + 1 - minY)];
            int j;
            for (j = 0; j < sourceImageHeight; j++)
            {
                int k;
                for (k = 0; k < sourceImageWidth; k++)
                {
                    data[j * sourceImageWidth + k] = paletteData[(minY + j) * imageWidth + minX + k + mirrorOffset];
                }
            }


            // The last argument of encodePng is true only when the first three palette bytes are
            // −1, 0, −1.
            byte[] pngData = encodePng(sourceImageWidth, sourceImageHeight, 8, data, palette2, palette2[0] == -1 && palette2[1] == 0 && palette2[2] == -1);

            frames[dx][w][i] = Image.createImage(pngData, 0, pngData.length);
        }
    }

    private void drawFrame(Graphics g, int x, int y, int dx, int w, int frameSetIndex,int[][][] allData, int index)
    {
        // index encodes both values: index % frameSetIndex is the frame, and the quotient is the
        // rotation. A quotient of 0, or 4 and above, draws unrotated.
        int frameIndex = index % frameSetIndex;

        int sourceX = allData[dx][w][frameIndex << 2] & 0xFF;
        int sourceY = allData[dx][w][(frameIndex << 2) + 1] & 0xFF;
        int sourceMaxX = allData[dx][w][(frameIndex << 2) + 2] & 0xFF;
        int sourceMaxY = allData[dx][w][(frameIndex << 2) + 3] & 0xFF;
        int dr_width=colorTable[dx][w<<1];
        int dr_height=colorTable[dx][(w<<1)+1];
        Image img = frames[dx][w][frameIndex];
        int imgw = img.getWidth();
        int imgh = img.getHeight();

        // x and y are the centre of the box given by colorTable, so they are shifted to its
        // top-left corner. Each frame is then placed at its own offset inside that box.
        x = x - (dr_width >> 1);
        y = y - (dr_height >> 1);

        // the quotient selects the rotation of the frame
        switch (index / frameSetIndex)
        {
        default:
            g.drawImage(img, x + sourceX, y + sourceY, Graphics.LEFT | Graphics.TOP);
            break;

        case 1:

            // Rotating 90° maps box point (x, y) to (h − 1 − y, x), so the frame's top-left lands
            // at (h − 1 − maxY, minX). Width and height of the box swap.
            g.drawRegion(img, 0,0, imgw,imgh,  Sprite.TRANS_ROT90, x + dr_height - sourceMaxY - 1,  y + sourceX,  Graphics.LEFT | Graphics.TOP);
            break;

        case 2:
            // A 180° rotation mirrors both corners, so the far corner (maxX, maxY) becomes the new
            // top-left.
            g.drawRegion(img, 0,   0,        imgw,        imgh,         Sprite.TRANS_ROT180, x + dr_width - sourceMaxX - 1, y + dr_height - sourceMaxY - 1,            Graphics.LEFT | Graphics.TOP);
            break;

        case 3:

            g.drawRegion(img, 0, 0,  imgw,   imgh, Sprite.TRANS_ROT270,  x + sourceY, y + dr_width - sourceMaxX - 1,  Graphics.LEFT | Graphics.TOP);
            break;
        }
    }



    private void cacheImage(int arrayIndex,int slotIndex,int dx,  int w)
    {
        byte[] pngData;
        if (spriteRows == null)//lan dau
        {
            spriteRows = new Image[arrayIndex][];
        }

        if (spriteRows[dx] == null)
        {
            spriteRows[dx] = new Image[slotIndex];
        }
        // The whole imageWidth × imageHeight buffer becomes one image, not split into frames.
        pngData = encodePng(imageWidth, imageHeight, 8, paletteData, palette2, palette2[0] == -1 && palette2[1] == 0 && palette2[2] == -1);
        spriteRows[dx][w] = Image.createImage(pngData, 0, pngData.length);

    }

    private void clearImage(int dx, int w)
    {
        spriteRows[dx][w] = null;
    }

    private int findTile(int dx, int w, int flag)
    {
        // Returns 0 while the image is not cached. flag 0 asks for the width, and any other value
        // for the height.
        if (spriteRows == null || spriteRows[dx] == null || spriteRows[dx][w] == null)
        {
            return 0;
        }
        if (flag == 0)
        {
            return spriteRows[dx][w].getWidth();
        }
        return spriteRows[dx][w].getHeight();
    }

    private void drawBox(Graphics g, int x, int y, int dx, int w, int anchor)
    {
        g.drawImage(spriteRows[dx][w], x, y, anchor);

    }

    // Fills the part of the rectangle cut off by a line at the given angle (degrees),
    // using fixed-point cosine and sine scaled by 1024.
    private static void fillSector(Graphics g, int minX, int minY, int maxX, int maxY, int angle,  int color)
    {
        int cosAngle;
        int sinAngle;
        boolean deltaFlag = angle > -90 && angle < 90;
        boolean flag2 = angle > 0;
        int normalized;

        for (normalized = angle; normalized > 180; normalized -= 360)
        {
        }
        for (; normalized < -180; normalized += 360)
        {
        }

        if (normalized > 135)
        {
            cosAngle = -fastCos(180 - normalized);
        }
        else if (normalized > 45)
        {
            int delta2;

            // cos(a) = sin(90 − a). The complement is folded back into −180..180 and sent through
            // the sine cases.
            for (delta2 = 90 - normalized; delta2 > 180; delta2 -= 360)
            {
            }
            for (; delta2 < -180; delta2 += 360)
            {
            }

            if (delta2 > 135)
            {
                cosAngle = fastSin(180 - delta2);
            }
            else if (delta2 > 45)
            {
                cosAngle = fastCos(delta2 - 90);
            }
            else if (delta2 < -135)
            {
                cosAngle = -fastSin(delta2 + 180);
            }
            else if (delta2 < -45)
            {
                cosAngle = -fastCos(delta2 + 90);
            }
            else
            {
                // Converts degrees to radians scaled by 1024 (143/8 is about 17.87, close to
                // 1024·π/180), then applies the Taylor series x − x³/6 + x⁵/120. For delta2 = 30:
                // angleRad = 536, the cube term is 24 and the fifth-power term is 0, giving 512
                // (0.5 × 1024).
                int angleRad = (delta2 * 143) >> 3;
                int angleRad3 = ((angleRad * angleRad) >> 11) * angleRad / 3 >> 10;
                cosAngle = angleRad - angleRad3 + ((angleRad3 * angleRad >> 12) * angleRad / 5 >> 10);
            }
        }
        else if (normalized < -135)
        {
            cosAngle = -fastCos(normalized + 180);
        }
        else if (normalized < -45)
        {
            int delta2;

            for (delta2 = 90 + normalized; delta2 > 180; delta2 -= 360)
            {
            }
            for (; delta2 < -180; delta2 += 360)
            {
            }

            if (delta2 > 135)
            {
                cosAngle = fastSin(180 - delta2);
            }
            else if (delta2 > 45)
            {
                cosAngle = fastCos(delta2 - 90);
            }
            else if (delta2 < -135)
            {
                cosAngle = -fastSin(delta2 + 180);
            }
            else if (delta2 < -45)
            {
                cosAngle = -fastCos(delta2 + 90);
            }
            else
            {
                int angleRad = (delta2 * 143) >> 3;
                int angleRad3 = ((angleRad * angleRad) >> 11) * angleRad / 3 >> 10;
                cosAngle = angleRad - angleRad3 + ((angleRad3 * angleRad >> 12) * angleRad / 5 >> 10);
            }
        }
        else
        {
            // Same degree-to-radian scaling, then the cosine series 1 − x²/2 + x⁴/24. The angle is
            // already folded into −45..45, where the series stays accurate.
            int angleRad = (normalized * 143) >> 3;
            int angleRad2 = (angleRad * angleRad) >> 11;
            cosAngle = 1024 - angleRad2 + ((((angleRad2 * angleRad) / 3 >> 10) * angleRad) >> 12);
        }

        for (normalized = angle; normalized > 180; normalized -= 360)
        {
        }
        for (; normalized < -180; normalized += 360)
        {
        }

        if (normalized > 135)
        {
            sinAngle = fastSin(180 - normalized);
        }
        else if (normalized > 45)
        {
            sinAngle = fastCos(normalized - 90);
        }
        else if (normalized < -135)
        {
            sinAngle = -fastSin(normalized + 180);
        }
        else if (normalized < -45)
        {
            sinAngle = -fastCos(normalized + 90);
        }
        else
        {
            int angleRad = (normalized * 143) >> 3;
            int angleRad3 = ((angleRad * angleRad) >> 11) * angleRad / 3 >> 10;
            sinAngle = angleRad - angleRad3 + ((angleRad3 * angleRad >> 12) * angleRad / 5 >> 10);
        }

        // tangent of the angle, 16.16 fixed point
        int L;
        // ±30 use a fixed tan(30°) in 16.16 format (0.57735 × 65536 ≈ 37837) instead of the
        // computed sine-over-cosine ratio.
        if (angle != 30 && angle != -30)
        {
            L = (sinAngle << 16) / cosAngle;
            if (L < 0)
            {
                L = -L;
            }
        }
        else
        {
            L = 37837;
        }

        int width = maxX + 1 - minX;
        int height = maxY + 1 - minY;
        // spanX is the horizontal run of the cut line over the full height, and spanY is the
        // vertical run over the full width. Both are clamped to the rectangle, so the triangle
        // never extends past it.
        int spanX = (height << 16) / L;
        int spanY = (width * L) >> 16;
        int triWidth = spanX < width ? spanX : width;
        int triHeight = spanY < height ? spanY : height;

        // These use the raw angle, not the folded one. A positive angle anchors the triangle on
        // the left edge; an angle between −90 and 90 anchors it on the top edge.
        int x = flag2 ? 0 : width - triWidth;
        int y = deltaFlag ? 0 : height - triHeight;

        g.setColor(color);
        if (angle > 90)
        {
            g.fillTriangle(minX + x, minY + y, minX + x + triWidth, minY + y, minX + x + triWidth, minY + y + triHeight);
        }
        else if (angle > 0)
        {
            g.fillTriangle(minX + x, minY + y + triHeight, minX + x + triWidth, minY + y, minX + x + triWidth, minY + y + triHeight);
        }
        else if (angle > -90)
        {
            g.fillTriangle(minX + x, minY + y, minX + x, minY + y + triHeight, minX + x + triWidth, minY + y + triHeight);
        }
        else
        {
            g.fillTriangle(minX + x, minY + y, minX + x, minY + y + triHeight, minX + x + triWidth, minY + y);
        }

        // When the triangle does not fill the whole width or height, a rectangle covers the
        // remaining strip beside it.
        if (triWidth != width)
        {
            if (flag2)
            {
                g.fillRect(minX + triWidth, minY, width - triWidth, triHeight);
            }
            else
            {
                g.fillRect(minX, minY, width - triWidth, triHeight);
            }
        }
        else if (triHeight != height)
        {
            if (deltaFlag)
            {
                g.fillRect(minX, minY + triHeight, triWidth, height - triHeight);
            }
            else
            {
                g.fillRect(minX, minY, triWidth, height - triHeight);
            }
        }

    }

    private void loadResource(int index) throws IOException
    {
        int prev0;
        // Nothing is loaded until initialized is set. setFrameState is called with 0 on entry and
        // 100 when the job ends.
        if (initialized)
        {
            setFrameState(0);
            switch (index)
            {
            case 1:
                buttonUpImage = GameApp.loadImage(18);
                setFrameState(30);
                loadData2();
                break;

            case 2:
                initGame2();
                break;

            case 3:
                currentTile2 = 0;
                saveData();
                dirty = false;
                break;

            case 4:
                icons[24] = GameApp.loadImage(30);
                icons[27] = GameApp.loadImage(29);
                icons[29] = GameApp.loadImage(31);
                icons[31] = GameApp.loadImage(32);
                icons[25] = GameApp.loadImage(33);
                icons[26] = GameApp.loadImage(34);
                icons[28] = GameApp.loadImage(35);
                icons[30] = GameApp.loadImage(36);
                icons[34] = GameApp.loadImage(37);
                icons[35] = GameApp.loadImage(38);
                icons[36] = GameApp.loadImage(39);
                setFrameState(10);
                loadImages();
                break;



            case -5:
                buttonUpImage = GameApp.loadImage(17);
                break;

            case -2:
                buttonDownImage = GameApp.loadImage(66);
                icons[18] = GameApp.loadImage(67);
                break;

            case -1:
                initGame3();
                appHost.prepare();
                GameApp.init();
                camX = GameApp.getInt(26);

                gameState[11] = (camX < 0 ? 0 : font2.getHeight()) - 3;
                gameState[12] = (camX < 0 ? 0 : font2.getHeight()) - 8;
                icons[32] = GameApp.loadImage(27);
                icons[33] = GameApp.loadImage(28);
                icons[20] = GameApp.loadImage(19);
                icons[21] = GameApp.loadImage(20);
                icons[23] = GameApp.loadImage(21);
                icons[22] = GameApp.loadImage(22);
                icons[19] = GameApp.loadImage(23);
                labelCodes = GameApp.loadShorts(16);
                labels = new String[labelCodes.length];
                for (int i = 0; i < labelCodes.length; i++) {
                    // Each short holds two characters, high byte first.
                    char[] chars ={(char) ((labelCodes[i] & 0xFF00) >> 8), (char) (labelCodes[i] & 0x00FF)};
                    labels[i] = new String(chars);
                }
                // Flag 1 is set to 1 only while this sound starts, then put back to its earlier
                // value.
                prev0 = appHost.readFlag(1);
                appHost.writeFlag(1, 1);
                playSound(0, 59, 0, false);
                appHost.writeFlag(1, prev0);
                break;

            default:
                break;
            }
            setFrameState(100);
        }
    }

    public final void keyPressed(int keyCode)
    {
        int num = 0;

        int s = keyCode;
        lastKey = s;

        switch (s)
        {
        case KEY_NUM0:
            num = 0;
            break;

        case KEY_NUM1:
            num = 1;
            break;

        case KEY_NUM2:
            num = 2;
            break;

        case KEY_NUM3:
            num = 3;
            break;

        case KEY_NUM4:
            num = 4;
            break;

        case KEY_NUM5:
            num = 5;
            break;

        case KEY_NUM6:
            num = 6;
            break;

        case KEY_NUM7:
            num = 7;
            break;

        case KEY_NUM8:
            num = 8;
            break;

        case KEY_NUM9:
            num = 9;
            break;

        case KEY_STAR:
            num = 10;
            break;

        case KEY_POUND:
            num = 11;
            break;

        default:
            keyBuffer2 = 0;
            break;
        }

        // shift the key into the typed sequence and match it against the registered codes
        keyBuffer2 <<= 4;
        keyBuffer2 |= num;
        s = keyBuffer2 | 0;

        // A match against the first actionState sequences sets that sequence's bit in buttonX. The
        // buffer is then cleared so the same keys cannot match twice.
        for (num = 0; num < actionState; num++)
        {
            if (actionMap[num] == s)
            {
                buttonX |= 1 << num;
                keyBuffer2 = 0;
                break;
            }

        }
        // A press sets the key's bit in the held and event masks and clears its released bit.
        // keyReleased only sets the released bit and leaves the other masks for the consumer.
        num = mapKeyToMask(keyCode);
        keyPressedMask |= num;
        eventFlags |= num;
        consumedFlags &= ~num;
    }

    public final void keyReleased(int keyCode)
    {
        int num = 0;

        lastKey = 0;
        num= mapKeyToMask(keyCode);
        consumedFlags |= num;
    }

    private void drawSplash(Graphics graphics, Image image, int color)
    {
        graphics.setColor(color);
        graphics.fillRect(0, 0, super.getWidth(), super.getHeight());
        // A null image, such as a logo that failed to load, still clears the screen.
        if (image != null)
        {
            graphics.drawImage( image, (super.getWidth() - image.getWidth()) >> 1, (super.getHeight() - image.getHeight()) >> 1, Graphics.LEFT | Graphics.TOP);
        }
    }

    private void drawProgress(Graphics graphics, int fillColor, int emptyColor)
    {

        int val=buttonY;
        // buttonY runs 0–100 and is scaled to at most 99 pixels. For example, 50 gives 49 filled
        // and 51 empty, which fills the 100 × 6 area that drawRect(…, 99, 5) outlines.
        val = val * 99 / 100;
        graphics.setColor(fillColor);
        graphics.fillRect(70, 300,val ,6 );
        graphics.setColor(emptyColor);
        graphics.fillRect(70 + val, 300, 100 - val, 6);
        graphics.setColor(0);// black
        graphics.drawRect(  70, 300,99, 5);

    }

    private void resetTurn(int type, int x)
    {
        busy = false;
        buttonX = 0;
        // Only the top four bits count: 0 leaves the active state as it is, 0x20000000 activates,
        // and any other non-zero value deactivates.
        int val = x & 0xF0000000;
        if (val != 0)
        {
            setActive(val == 0x20000000);
        }
    }

    private boolean isEnabled(int command)
    {
        // −4000 is enabled only past the first two menus, and 318 only during a battle.
        if (command == -4000)
        {
            return currentMenu > 1;
        }
        if (command == 318)
        {
            return battleActive;
        }
        return true;
    }

    private int beginCommand(int commandId)
    {
        boolean isMenuScreen = commandId == 440 || commandId == 388
                               || commandId == 328 || commandId == 292 || commandId == 280;

        if (isMenuScreen)
        {
            setState(0x1000);

            // clear the history
            if (commandId == 440)
            {
                historyDepth = 0;
                buttonDownImage =  null;
                cursor = 0;
                screenFlags = 524288;
            }
            else if (commandId == 280)
            {
                historyDepth = 1;

            }
        }
        pendingCommand = -1;

        // unsaved changes: remember the command and save first
        if (dirty && (commandId == 440 || commandId == 280 || commandId == 328))
        {
            pendingCommand = commandId;

            startWorker(3);
            return-1;
        }

        // Message and menu strings are loaded once, on the first command: ids 400–433 and 353–358.
        if (messages == null)
        {
            messages = new String[34];
            for (int i = 0; i <= 33; i++)
            {
                messages[i] = getString(400 + i);
            }
            menuLabels = new String[6];
            for (int i = 0; i < 6; i++)
            {
                menuLabels[i] = getString(353 + i);
            }
        }
        clearStateBuffer();

        // add the command to the history unless it repeats the previous entry
        if ((historyDepth == 0 || commandId != history[historyDepth-1]) && commandId != 328)
        {
            history[historyDepth++] = commandId;

        }

        currentCommand = commandId;
        commandData = copyLayout(commandId);
        commandCount = commandData[3];

        // The layout starts with a 4-int header; commandData[2] counts the 4-int records after it.
        // Next come two 4-int tile records, and a record whose second value is 0 is skipped.
        int offset = 4 + commandData[2] * 4;

        int index = 0;

        while (index < 2)
        {
            if (commandData[offset + 1] != 0)
            {
                fillTiles(commandData[offset + 0], commandData[offset + 1],
                          commandData[offset + 2], commandData[offset + 3]);
            }
            offset += 4;
            index++;

        }
        setActive(true);
        loaded = true;
        gameState[4] = 0;
        gameState[13] = 60;
        return commandId;
    }


    private void fillTiles(int textCode, int youtubeId, int x, int y)
    {
        setActive(false);
        int scrollIndex = 0;
        // An odd second argument writes the record at counterBuffer[4..7], an even one at [8..11].
        // counterBuffer[2] counts the calls.
        int i = 4 + (1 - (youtubeId & 1)) * 4;
        counterBuffer[i++] = textCode;
        counterBuffer[i++] = youtubeId;
        counterBuffer[i++] = x;
        counterBuffer[i] = y;
        counterBuffer[2]++;

        animFrame = 10;

        // Hint slot 1 is used only for the value 2. getString is called again only when a slot's
        // text code changes.
        scrollIndex = (youtubeId == 2? 1 : 0);
        if (hintIds[scrollIndex] != textCode)
        {
            hintIds[scrollIndex] = textCode;
            labels2[scrollIndex]= getString(textCode);
        }
    }


}
