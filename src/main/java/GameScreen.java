import java.io.InputStream;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.midlet.MIDlet;

/**
 * Being final and not abstract, this class must itself implement playerUpdate, run and
 * commandAction for the three interfaces it declares.
 */
public final class GameScreen extends GameCanvas implements PlayerListener, Runnable, CommandListener
{
   public Image[][][] imageSets;
   public Image[][] imageTable;
   public long lastTick;
   public int viewWidth;
   public int viewHeight;
   public boolean running;
   public boolean paused;
   public boolean loaded;
   public boolean visible;
   public boolean active;
   public boolean ready;
   public int state;
   public int nextState;
   public int subState;
   public int counter;
   public int frame;
   public int menuIndex;
   public int menuCount;
   public short[] mapData;
   public String[] menuItems;
   public int[] menuValues;
   public String[] labels;
   public int[] labelValues;
   public byte mode;
   public String[] messages;
   public int messageIndex;
   public boolean soundOn;
   public boolean vibrationOn;
   public int[] settings;
   /**
    * startTime and elapsedTime are static, so every GameScreen shares them and they keep their
    * values when a new screen is created in the same VM.
    */
   public static long startTime;
   public static long elapsedTime;
   public Image backgroundImage;
   /**
    * level and the flags below are static as well, so their values carry over to any later
    * GameScreen instance.
    */
   public static int level;
   public int score;
   public int highScore;
   public int lives;
   public static boolean firstRun;
   public static boolean gameOver;
   public static boolean levelComplete;
   public static boolean musicEnabled;
   public static boolean soundEnabled;
   private int keyCode;
   private int keyState;
   private int lastKey;
   public static int[] records;
   public static String[] recordNames;
   public static String titleText;
   public static String startText;
   public static String optionsText;
   public static String helpText;
   public static String aboutText;
   public static String exitText;
   public static String backText;
   public static String okText;
   public static String yesText;
   public static String noText;
   public static String loadingText;
   public static int languageIndex;
   public static byte[] saveData;
   public static int saveSize;
   public static int saveVersion;
   public static byte[] unlockedLevels;
   public static byte[] levelStars;
   public static byte difficulty;
   public static Font smallFont;
   public int scrollX;
   public int scrollY;
   public boolean scrolling;
   public boolean dragging;
   public boolean pressed;
   public short[] tileMap;
   public byte[] tileFlags;
   /**
    * This static final field has no initializer, so it must be assigned exactly once in a static
    * initializer. Only the reference is fixed; the array's elements stay writable from any code,
    * because the field is public.
    */
   public static final Image[] sharedImages;
   public static final int[] colors;
   public String title;
   public String subtitle;
   public String[][] textPages;
   public String[] textLines;
   public String[] wrappedLines;
   public static final char[] fontChars;
   public static final char[] digitChars;
   public static Font mediumFont;
   public char inputChar;
   public int textX;
   public int textY;
   public int lineHeight;
   public int[] lineWidths;
   public int pageIndex;
   public boolean textDone;
   public boolean textScrolling;
   public byte[] objectTypes;
   public byte[] objectStates;
   public byte[] objectFrames;
   public int objectCount;
   public int selectedObject;
   public boolean selectionActive;
   public int[] objectPositions;
   public int targetIndex;
   public byte[] enemyTypes;
   public byte[] enemyStates;
   public byte[] enemyFrames;
   public short[] enemyPositions;
   public byte[][] enemyPaths;
   public int playerX;
   public int playerY;
   public int playerSpeedX;
   public int playerSpeedY;
   public int playerFrame;
   public int playerState;
   public int playerDirection;
   public int playerTimer;
   public int cameraX;
   public int cameraY;
   public int mapWidth;
   public int mapHeight;
   public int tileWidth;
   public int tileHeight;
   public boolean cameraLocked;
   public int bonusCount;
   public int bonusTimer;
   public int comboCount;
   public boolean bonusActive;
   public int timeLeft;
   public int timeLimit;
   public int[] scoreTable;
   public int effectX;
   public int effectY;
   public int[] effectTypes;
   public int[] effectTimers;
   public int[] effectPositions;
   public byte[] itemTypes;
   public byte[] itemStates;
   public byte[] itemCounts;
   public byte[] itemFlags;
   public byte[] slotTypes;
   public byte[] slotStates;
   public byte[] slotCounts;
   public short[] slotValues;
   public int[][][] animationData;
   public int animationIndex;
   public int animationFrame;
   public int animationTimer;
   public byte[] levelData;
   public byte[] levelObjects;
   public byte[] levelEnemies;
   public byte[] levelItems;
   public int[][] levelGrid;
   /**
    * The three direction arrays are static final in the same way: each reference is set once when
    * the class loads, but the bytes inside can still be changed.
    */
   public static final byte[] directionX;
   public static final byte[] directionY;
   public static final byte[] directionOrder;
   public static int[] randomTable;
   public int[] particleData;
   public int particleCount;
   public int particleIndex;
   public int[] popupValues;
   public int[] popupTimers;
   public int popupCount;
   public int[] hudValues;
   public int[] hudTargets;
   public static Font largeFont;
   public static final String[] soundFiles;
   public static final String[] soundTypes;
   private Player[] players;
   private InputStream[] soundStreams;
   private int[] soundLoops;
   private short[] soundDurations;
   private short[] soundPriorities;
   private boolean[] soundLoaded;
   private int currentSound;
   private int queuedSound;
   public int volume;
   private int soundDelay;
   public int vibrationTime;
   public int vibrationStrength;
   private long soundStartTime;
   public long frameTime;
   public boolean keyPressed;
   public boolean keyReleased;
   public boolean keyRepeated;
   private int pressedKey;
   public Thread thread;
   public Object lock;
   public boolean threadRunning;
   private int sleepTime;
   private boolean interrupted;
   /**
    * keyCodes is private static final, so only this class can change its contents. Every instance
    * shares the one array.
    */
   private static final int[] keyCodes;
   private int[] keyTimes;
   public long fpsTime;
   public long lastFrameTime;
   public long deltaTime;
   private int fpsCount;
   private int[] fpsHistory;
   private int fps;
   public int loadProgress;
   public int loadTotal;
   public Image bufferImage;
   public Image splashImage;
   public boolean bufferDirty;
   public boolean splashShown;
   public static final byte[] keyMap;
   private static int[] sinTable;
   public int blinkTimer;
   public GameData gameData;
   private Graphics graphics;
   public int offsetX;
   public int offsetY;
   private static String[] stringPool;
   private static byte[] data;
   private int checkCounter = 0;
   private int checkIndex;
   private long checkTime;
   private static long checkSeed;
   private static MIDlet midlet;
   private Image checkImage;
   /**
    * checkMode starts at 2 instead of the default 0 for a byte.
    */
   private byte checkMode = 2;
   /**
    * The reference is fixed when each instance is built, so the length is always 256 and valid
    * indexes run from 0 to 255. The contents can still be overwritten.
    */
   private final byte[] checkBuffer = new byte[256];
   private int bufferPos;
   private int bufferLength;
   private int bufferMark;
   private int bitCount;
   private int bitBuffer;
   private int chunkSize;
   private int chunkIndex;
   private long checksum;
   private int checkResult;
   private byte[] checkData;
   private int[] checkTable;
   private static int checkState;
   /**
    * These seeds are static and not final, so a change made through any instance is seen by every
    * other instance and lasts for the life of the class. Each long here is set from an int literal
    * without an L suffix, so the value is widened with its sign. For example, -779149751 becomes a
    * long whose upper 32 bits are all ones.
    */
   private static int maskSeed = -1867857405;
   private static long longSeed = -779149751;
   private static int maskOffset = -1597112596;
   private static long longOffset = -664336614;
   private static int maskStep = 299178279;
   private static long longStep = 19526;
   private static int maskBase = 19526;
   private static long longBase = -1882539868;
   private static int maskFactor = 19526;
   private static long longFactor = -1814324598;
   private static int maskLimit = 1181748058;
   private static long longLimit = 1204128796;
   private static int maskShift = -270746416;
   private static long longShift = 163930757;
   private static int maskFlip = -1814324598;
   private static long longFlip = -1357843586;
   private static int maskTwist = -500986963;
   private static long longTwist = 19526;
   private static int maskTail = 1204128796;
   private static long longTail = -1634563036;
}
