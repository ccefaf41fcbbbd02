import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.lcdui.game.Sprite;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.media.control.ToneControl;
import javax.microedition.media.control.VolumeControl;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

/**
 * Being final and not abstract, this class must itself implement playerUpdate, run and
 * commandAction for the three interfaces it declares.
 *
 * Serves as the game canvas and also receives player events, command events and its own thread
 * loop, with shared state held in static fields.
 *
 * Canvas that loads a stage's tile banks and paints its layered scene in back-to-front layer
 * order.
 *
 * Main game canvas.
 */
public final class GameScreen extends GameCanvas implements PlayerListener, Runnable, CommandListener
{
   public Image[][][] frames;
   public Image[][] tileImages;
   // time of the last timed tick
   public long lastTickTime;
   // matched soft-key slot, -1 if none
   public int matchedSoftKeySlot;
   // pending menu command (-1 = none)
   public int pendingMenu;
   public boolean pauseMenuPending;
   public boolean catchUpAllowed;
   public boolean refreshMenuText;
   public boolean dirty;
   public boolean sideJustCleared;
   public boolean sideJustPerfected;
   // accumulated time not yet consumed in 50-unit steps
   public int pendingTime;
   // held key bits collected between steps
   public int pendingHeldKeys;
   // pressed key bits collected between steps
   public int pendingPressedKeys;
   public int animFrame;
   public int helpPage;
   // index into the 11-frame strip
   public int saveProgressFrame;
   // command to run after the current one
   public int queuedCommand;
   public short[] packedLanguageCodes;
   // two-character language codes, one per /url.dat language
   public String[] languageCodes;
   public int[] resultTextIds;
   public String[] softKeyLabels;
   public int[] softKeyTextIds;
   public byte moreGamesState;
   public String[] moreGamesInfo;
   public int languageIndex;
   public boolean tutorialSeen;
   public boolean challengeUnlocked;
   // three values per stage: best low, best high, rank
   public int[] stageRecords;
   /**
    * carriedPressedKeys and carriedHeldKeys are static, so every GameScreen shares them and they keep their
    * values when a new screen is created in the same VM.
    */
   public static long carriedPressedKeys;
   public static long carriedHeldKeys;
   public Image logoImage;
   /**
    * lastKey and the flags below are static as well, so their values carry over to any later
    * GameScreen instance.
    */
   public static int lastKey = 0;
   public int counter;
   public int loadingTicks;
   public int exitStep;
   /**
    * Starts true, while every other flag here starts false.
    */
   public static boolean initialized = true;
   public static boolean effectsOn = false;
   public static boolean exitShown = false;
   public static boolean inGame = false;
   public static boolean connected = false;
   private int menuTop;
   private int menuHeight;
   private int step;
   /**
    * Values strictly ascend with no duplicates, from 100 up to 9999.
    */
   public static int[] itemCounts = new int[]{100, 101, 102, 103, 104, 105, 106, 107, 108, 109, 110, 111, 112, 113, 114, 115, 116, 117, 118, 119, 120, 121, 122, 123, 124, 125, 126, 127, 128, 129, 130, 131, 132, 133, 134, 135, 136, 139, 140, 141, 142, 143, 201, 202, 203, 204, 205, 206, 207, 208, 280, 281, 282, 1111, 1112, 1113, 1114, 1115, 1116, 1118, 1120, 1121, 1122, 1170, 1171, 1172, 1173, 1175, 1176, 1177, 1178, 1180, 1181, 1182, 1183, 1184, 1185, 1186, 1199, 1270, 1271, 1272, 1273, 1274, 1275, 1276, 1277, 1278, 1281, 1282, 1288, 1297, 1311, 1312, 1316, 1318, 1320, 1322, 1323, 1324, 1325, 1328, 1399, 1611, 1615, 1616, 1670, 1671, 1672, 1673, 1674, 1675, 1677, 1678, 1680, 1681, 1682, 1691, 1693, 1694, 1695, 1699, 1801, 1813, 1814, 1817, 1818, 1819, 1831, 1832, 1833, 1835, 1836, 1838, 1839, 1853, 1854, 1855, 1856, 1857, 1858, 1859, 1874, 1875, 1876, 1877, 1878, 1883, 1885, 1886, 1889, 9000, 9001, 9002, 9003, 9005, 9007, 9008, 9009, 9010, 9011, 9012, 9013, 9014, 9015, 9017, 9598, 9599, 9601, 9602, 9701, 9801, 9802, 9902, 9999};
   public static String[] errorMessages = new String[]{"您的手机号码不存在，购买失败", "您的手机号码有错误，购买失败", "您的手机号码已停机，购买失败", "您的手机号码欠费，请缴费后再次购买", "您没有使用本业务的权限", "业务代码错误", "服务代码错误", "业务不存在", "本业务已经暂停服务，请使用其它业务", "该服务种类不存在", "该服务种类尚未开通", "该业务尚未开通，敬请期待", "游戏提供商的合作代码错误", "游戏提供商不存在", "该业务已暂停服务", "您还没有订购本业务，请先订购", "用户暂停定购该套餐业务", "您没有使用本业务的权限", "您已经订购本业务", "您承诺的服务期未到期，不能退订本业务", "系统异常", "没有该类业务", "系统异常", "业务价格为负", "业务价格格式错误", "业务价格超出范围", "您的手机号码无法使用本业务", "您的手机号码余额不足", "系统异常", "您已经是注册用户", "您的手机号码无法使用本业务", "系统异常", "您的手机号码无法使用本业务", "系统异常", "系统异常", "系统异常", "您的密码错误", "您的手机号码无法使用本业务", "您没有点播本业务", "您的手机号码无法使用本业务", "您的手机号码无法使用本业务", "您的手机号码无法使用本业务", "点卡账户已经存在", "您的点数余额不足", "系统异常", "您点数充值已经超过当天的最大限额", "您点数充值已经超过当月的最大限额", "您的点数消费已经超出每次的最大限额", "您的点数消费已经超出当日的最大限额", "您的点数消费已经超出当月的最大限额", "系统异常", "系统异常", "系统异常", "计费代码错误", "充值代码无效", "充值代码过有效期", "您的手机号码现在无法充值", "系统异常", "系统异常", "充值代码错误", "网络错误", "网络错误", "网络错误", "未知的查询类型", "起始序号不应该小于1.", "记录数量应大于0", "查询开始日期应大于截至日期", "WAP单机", "WAP网游", "客户端单机", "客户端网游", "登录失败，请重行登录", "您的手机号码欠费，请缴费后再次购买", "您的点数余额不足", "您点数充值已经超过当天的最大限额", "您点数充值已经超过当月的最大限额", "由于计费子系统引起的逻辑错误", "您的点数消费已经超出当月的最大限额", "控制鉴权失败", "网络繁忙，请稍候再试", "网络繁忙，请稍候再试", "网络繁忙，请稍候再试", "网络繁忙，请稍候再试", "网络繁忙，请稍候再试", "网络繁忙，请稍候再试", "网络繁忙，请稍候再试", "登录失败，请重行登录", "登录失败，请重行登录", "用户不存在-用户管理", "点数账户开户失败", "用户已经是注册用户", "用户请求消费业务所属的套餐为非商用状态", "用户请求消费业务所属的套餐不存在订购关系", "用户不存在该套餐订购关系", "用户请求消费业务所属的套餐为下线状态", "已存在订购关系", "用户请求消费业务所属的套餐不存在", "未找到用户下载记录，请重新下载。", "单机业务没有付费", "用户向servlet发送请求时参数不全", "用户状态暂停不能使用业务", "未知错误", "用户控制-日期格式不对", "用户控制-email格式不正确", "用户密码为空", "查询用户信息失败", "查询用户密码失败", "用户冻结", "用户注销", "修改用户信息失败", "修改用户密码失败", "注册用户失败", "用户登录失败", "用户不存在-用户控制", "手机号码错误", "用户密码错误", "用户控制通讯鉴权失败", "用户控制-接口名称不存在", "用户控制-接口不可用", "用户控制-接口配置错误", "用户控制-性别不在范围内", "网络繁忙，请稍候再试", "游戏提供商已下线", "网络繁忙，请稍候再试", "网络繁忙，请稍候再试", "网络繁忙，请稍候再试", "游戏提供商不存在", "此业务已暂停", "此业务未上线，敬请期待", "此业务已下线", "此业务待下线", "此业务代测试", "网络繁忙，请稍候再试", "此业务不存在", "此业务已下线", "信息录入中", "此业务待测试", "此业务已暂停", "此业务待下线", "网络繁忙，请稍候再试", "此业务不存在", "您的手机号码无法使用本业务", "无法获取您的手机号，请稍候再试", "请使用中国移动手机号码使用本业务", "请使用手机访问", "您的手机号码无法使用本业务", "此业务已下线", "网络繁忙，请稍候再试", "网络繁忙，请稍候再试", "此业务不存在", "系统繁忙,现在无法使用,请您稍后再试", "系统繁忙,现在无法使用,请您稍后再试", "系统繁忙,现在无法使用,请您稍后再试", "系统繁忙,现在无法使用,请您稍后再试", "系统繁忙,现在无法使用,请您稍后再试", "系统繁忙,现在无法使用,请您稍后再试", "系统繁忙,现在无法使用,请您稍后再试", "系统繁忙,现在无法使用,请您稍后再试", "系统繁忙,现在无法使用,请您稍后再试", "系统繁忙,现在无法使用,请您稍后再试", "系统繁忙,现在无法使用,请您稍后再试", "系统繁忙,现在无法使用,请您稍后再试", "系统繁忙,现在无法使用,请您稍后再试", "系统繁忙,现在无法使用,请您稍后再试", "您的网络地址未经允许,无法访问", "系统繁忙,现在无法使用,请您稍后再试", "系统繁忙,现在无法使用,请您稍后再试", "系统繁忙,现在无法使用,请您稍后再试", "请您使用CMWAP方式连接网络", "系统繁忙,现在无法使用,请您稍后再试", "系统繁忙,现在无法使用,请您稍后再试", "系统繁忙,现在无法使用,请您稍后再试", "WAP网关错误", "未知错误"};
   public static String baseUrl = "YOUR_SERVICE_CODE";
   public static String activationHint = "游戏尚未激活，选择“确定”将进行联网激活，本游戏收费10元，一次激活可终身使用。（请确定您的联网方式为cmwap）";
   public static String activatingText = "激活中，请稍候";
   public static String blankText = "";
   public static String errorHead = "";
   public static String errorMessage = "未知错误（状态码:9999）";
   public static String errorTail = "，重试吗？";
   public static String finalText = "网络故障，重试吗？";
   public static String confirmLabel = "确定";
   public static String exitLabel = "退出";
   public static String hintCenter = "确定";
   public static int pageIndex;
   public static byte[] mapData;
   public static int payFlag;
   public static int statusCode;
   public static byte[] glyphs = new byte[]{(byte)104, (byte)82, (byte)101, (byte)116, (byte)61};
   public static byte[] collisionData = new byte[]{(byte)115, (byte)116, (byte)97, (byte)116, (byte)117, (byte)115, (byte)61};
   public static byte carriageReturn = 13;
   /**
    * Arguments are face 0, style 0, size 8, the MIDP constants FACE_SYSTEM, STYLE_PLAIN and
    * SIZE_SMALL. font and font2 are built the same way.
    */
   public static Font smallFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
   public int fontIndex;
   public int currentTrack;
   public boolean dialogVisible;
   public boolean promptConfirmed;
   public boolean tablesLoaded;
   public short[] rankTimeLimits;
   public byte[] scoreTable;
   /**
    * This static final field has no initializer, so it must be assigned exactly once in a static
    * initializer. Only the reference is fixed; the array's elements stay writable from any code,
    * because the field is public.
    */
   /**
    * Fixed at 37 slots, each null until an image is stored there.
    */
   public static final Image[] icons = new Image[37];
   /**
    * 58 state slots, all zero until written.
    */
   public static final int[] gameState = new int[58];
   public String message;
   public String scorePopup;
   public String[][] wrappedLines;
   public String[] messages;
   public String[] rankNames;
   /**
    * Two separate six-char buffers, so filling one leaves the other intact.
    */
   public static final char[] scoreDigits = new char[6];
   public static final char[] timeDigits = new char[6];
   public static Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
   public char difficultyChar;
   public int stageLength;
   public int readPos;
   public int decodedPos;
   public int[] rowCache;
   public int splitEvent;
   public boolean keyRound;
   public boolean balanceRound;
   public byte[] laneOrder;
   public byte[] laneKeyCounts;
   public byte[] keySequence;
   public int decodedStage;
   public int loadedStage;
   public boolean cursorVisible;
   public int[] streamBounds;
   public int decodeCount;
   public byte[] palette;
   public byte[] tileInfo;
   public byte[] decoTable;
   public short[] layerScales;
   public byte[][] layerObjects;
   public int currentEvent;
   public int scrollY;
   public int currentRecord;
   public int recordKind;
   public int recordFlags;
   public int recordSize;
   public int startTime;
   public int duration;
   public int endTime;
   public int startX;
   public int startY;
   public int endX;
   public int endY;
   public int repeatCount;
   public boolean firstRun;
   public int playTime;
   // the actor's world position on its path
   public int actorX;
   public int actorY;
   public boolean useBaseTiles;
   public int viewX;
   public int viewY;
   /**
    * Bone positions as x, y pairs, bone n at 2n and 2n + 1, in 1/256 units.
    */
   // Point coordinates, x and y interleaved
   public int[] bonePositions;
   public int groundAngle;
   public int groundHeight;
   /**
    * Slot 0 holds the clock at the last animate call; slot 1 keeps the earlier mark when a pose
    * changes.
    */
   public int[] animClock;
   /**
    * Bone velocities in the same pairs, per 50 clock units.
    */
   public int[] boneVelocities;
   /**
    * Slots 0..49 hold the latest animated pose and 50..99 the one before it.
    */
   public int[] poseHistory;
   /**
    * Per bone: parent index, then mirror index, -1 for none.
    */
   public byte[] boneLinks;
   public byte[] boneLengths;
   // Segment table: point index pairs and sprite descriptors
   public byte[] segmentTable;
   // Sprite variant table searched for the closest match
   public byte[] spriteVariants;
   public byte[] animationData;
   public byte[] poseData;
   /**
    * Cached bit width of each bone's length scale, 0 until computed.
    */
   public byte[] boneScaleBits;
   public short[] animationOffsets;
   // Frame data passed to drawFrame
   public int[][][] frameBoxes;
   // Image decoding data
   public int imageWidth;
   public int imageHeight;
   public int paletteSize;
   public byte[] stageData;
   public byte[] imagePalette;
   public byte[] pixelIndices;
   public byte[] layerVisible;
   // Tile width and height per [sprite][level * 2]
   public int[][] tileSizes;
   /**
    * The three direction arrays are static final in the same way: each reference is set once when
    * the class loads, but the bytes inside can still be changed.
    */
   // PNG signature followed by the start of an IHDR chunk
   // PNG signature followed by the IHDR chunk (29 bytes)
   public static final byte[] pngHeader = new byte[]{(byte)-119, (byte)80, (byte)78, (byte)71, (byte)13, (byte)10, (byte)26, (byte)10, (byte)0, (byte)0, (byte)0, (byte)13, (byte)73, (byte)72, (byte)68, (byte)82, (byte)0, (byte)0, (byte)0, (byte)0, (byte)0, (byte)0, (byte)0, (byte)0, (byte)8, (byte)3, (byte)0, (byte)0, (byte)0};
   // empty PNG IEND chunk
   // IEND chunk with its CRC (12 bytes)
   public static final byte[] iendChunk = new byte[]{(byte)0, (byte)0, (byte)0, (byte)0, (byte)73, (byte)69, (byte)78, (byte)68, (byte)-82, (byte)66, (byte)96, (byte)-126};
   // PNG tRNS chunk with a single transparent palette entry
   // Transparency chunk inserted after PLTE (13 bytes)
   public static final byte[] trnsChunk = new byte[]{(byte)0, (byte)0, (byte)0, (byte)1, (byte)116, (byte)82, (byte)78, (byte)83, (byte)0, (byte)64, (byte)-26, (byte)-40, (byte)102};
   public static int[] randomTable;
   public int[] menuLayout;
   public int currentMenuId;
   public int selectedItem;
   public int[] history;
   public int[] cursorStack;
   public int historyDepth;
   public int[] menuLayouts;
   public int[] softKeySlots;
   public static Font font2 = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
   /**
    * Index-aligned with creditLines for the first six entries. creditLines is one shorter, so
    * index 6 has no matching type there.
    */
   public static final String[] soundFileSuffixes = new String[]{"mid", "wav", "amr", "mmf", "spf", "mp3", "bin"};
   public static final String[] soundContentTypes = new String[]{"audio/midi", "audio/x-wav", "audio/amr", "audio/mmf", "audio/x-smaf", "audio/mpeg"};
   private Player[] players;
   private InputStream[] streams;
   private int[] playerFormats;
   private short[] playerIds;
   private short[] playCounts;
   private boolean[] releaseOnEnd;
   private int prefetchedCount;
   private int bufferedBytes;
   public int volume;
   private int loopsLeft;
   public int previousState;
   public int vibrationStrength;
   private long lastFrameTime;
   public long introMillis;
   public boolean running;
   public boolean resumePending;
   public boolean hidden;
   private int loadIndex;
   public Thread loaderThread;
   public Object lock;
   public boolean loaderPending;
   private int pendingState;
   private boolean stateChangePending;
   /**
    * keyMasks is private static final, so only this class can change its contents. Every instance
    * shares the one array.
    */
   /**
    * Entry i equals 1 << i for i from 0 to 25, so bitMasks[10] is 1024.
    */
   private static final int[] keyMasks = new int[]{1, 2, 4, 8, 16, 32, 64, 128, 256, 512, 1024, 2048, 4096, 8192, 16384, 32768, 65536, 131072, 262144, 524288, 1048576, 2097152, 4194304, 8388608, 16777216, 33554432};
   private int[] keyCodes;
   public long keysHeld;
   public long keysReleased;
   public long keysPressed;
   private int typedDigits;
   private int[] secretCodes;
   private int secretCodeCount;
   public int enteredCodeBits;
   public int loadProgress;
   public Image splashLogo;
   public Image titleImage;
   public boolean active;
   public boolean loaderCancelled;
   /**
    * Holds pngHeader (29 bytes), then iendChunk (12), then trnsChunk (13), back to back, 54 bytes
    * in all. The three zero bytes ending pngHeader and the four starting iendChunk form its run of
    * seven zeros.
    */
   /** Template PNG: signature and IHDR in the first 29 bytes, IEND chunk in the 12 bytes after them. */
   public static final byte[] pngTemplate = new byte[]{(byte)-119, (byte)80, (byte)78, (byte)71, (byte)13, (byte)10, (byte)26, (byte)10, (byte)0, (byte)0, (byte)0, (byte)13, (byte)73, (byte)72, (byte)68, (byte)82, (byte)0, (byte)0, (byte)0, (byte)0, (byte)0, (byte)0, (byte)0, (byte)0, (byte)8, (byte)3, (byte)0, (byte)0, (byte)0, (byte)0, (byte)0, (byte)0, (byte)0, (byte)73, (byte)69, (byte)78, (byte)68, (byte)-82, (byte)66, (byte)96, (byte)-126, (byte)0, (byte)0, (byte)0, (byte)1, (byte)116, (byte)82, (byte)78, (byte)83, (byte)0, (byte)64, (byte)-26, (byte)-40, (byte)102};
   // Lookup table for the PNG CRC32
   private static int[] crcTable;
   public int currentState;
   public GameMidlet appHost;
   private Graphics cachedGraphics;
   public int targetX;
   public int targetY;
   /**
    * Twenty slots, null until filled.
    */
   private static String[] stringTable = new String[20];
   private static byte[] data = new byte[3213];
   private int stringCursor = 0;
   private int fps;
   private long splashEndTime;
   private static long elapsedMillis;
   private static MIDlet midlet;
   private Image splashImage;
   /**
    * formatVersion starts at 2 instead of the default 0 for a byte.
    */
   private byte formatVersion = 2;
   /**
    * The reference is fixed when each instance is built, so the length is always 256 and valid
    * indexes run from 0 to 255. The contents can still be overwritten.
    */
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
   private static int startupStage = 0;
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
   private static int checkHash4 = 299178279;
   private static long longStep = 19526;
   private static int maskBase = 19526;
   private static long longBase = -1882539868;
   private static int maskFactor = 19526;
   private static long longFactor = -1814324598;
   private static int maskLimit = 1181748058;
   private static long checkHash11 = 1204128796;
   private static int maskShift = -270746416;
   private static long longShift = 163930757;
   private static int checkHash14 = -1814324598;
   private static long longFlip = -1357843586;
   private static int maskTwist = -500986963;
   private static long longTwist = 19526;
   private static int maskTail = 1204128796;
   private static long longTail = -1634563036;


   static {
      Object placeholder = null;
      byte[] buffer = new byte[3213];
      // load the packed resource blob into data
      try {
         // String.class with a leading slash resolves from the archive root. If the resource is
         // absent or reading fails, the catch leaves data all zeros.
         InputStream resourceAsStream = "".getClass().getResourceAsStream("/_bb");
         // One read call may return fewer than data.length bytes, and any unread tail of data
         // stays zero.
         resourceAsStream.read(data);
         resourceAsStream.close();
      } catch (Exception e) {}
   }



    public GameScreen(GameMidlet appHost) throws IOException
    {
        super(false);
        this.appHost = appHost;
        setFullScreenMode(true);
        setFullScreenMode(true);
        setTarget(0, 0, 240, 320);
        cachedGraphics = getGraphics();
        lock = new Object();
        keyCodes = new int[]{48, 49, 50, 51, 52, 53, 54, 55, 56, 57, 42, 35, -10, -12, -6, -7, -3, -4, -1, -2, -5, -5, 42,
                48, 35, 0};
        volume = 100;
        this.appHost = appHost;
        players = new Player[6];
        playerIds = new short[6];
        releaseOnEnd = new boolean[6];
        playCounts = new short[6];
        streams = new InputStream[6];
        playerFormats = new int[6];
        history = new int[8];
        cursorStack = new int[8];
        softKeySlots = new int[12];
        bonePositions = new int[50];
        animClock = new int[2];
        boneVelocities = new int[50];
        poseHistory = new int[100];
        boneScaleBits = new byte[25];
        layerObjects = new byte[5][];
        firstRun = true;
        decodedPos = -2;
        decodedStage = -2;
        streamBounds = new int[4];
        fontIndex = -1;
        currentTrack = -1;
        wrappedLines = new String[13][];
        super.getHeight();
        matchedSoftKeySlot = -1;
        pendingMenu = -1;
        resultTextIds = new int[6];
        softKeyLabels = new String[2];
        softKeyTextIds = new int[2];
        stageRecords = new int[72];
        counter = 0;
        loadingTicks = 0;
        exitStep = 0;
        menuTop = 5;
        menuHeight = 10;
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

    private void createFrameImages(int spriteCount, int variantCount, int sprite, int variant, int frameCount, int[][][] boxes)
    {
        int i;
        setTileSize(spriteCount, variantCount,sprite,variant, frameCount);

        // The outer arrays are created only on first use, so later calls cannot grow them past the
        // sizes given then.
        if (frames == null)
        {
            frames = new Image[spriteCount][][];
        }

        if (frames[sprite] == null)
        {
            frames[sprite] = new Image[variantCount][];
        }

        if (frames[sprite][variant] == null)
        {

            frames[sprite][variant] = new Image[frameCount];

        }

        int mirrorCount =frameCount;
        for (i = 0; i < mirrorCount; i++)
        {
            // Frame i's pixels begin i box-widths to the right in pixelIndices. Each frame is cut
            // out from its inclusive rectangle.
            int frameOffsetX = i * tileSizes[sprite][variant << 1];
            // Each frame has four unsigned bytes: minX, minY, maxX, maxY, inclusive. For example,
            // minX 2 and maxX 9 give an 8-pixel-wide frame.
            int minX = boxes[sprite][variant][i << 2] & 0xFF;
            int minY = boxes[sprite][variant][(i << 2) + 1] & 0xFF;
            int maxX = boxes[sprite][variant][(i << 2) + 2] & 0xFF;
            int maxY = boxes[sprite][variant][(i << 2) + 3] & 0xFF;
            int sourceImageWidth = maxX + 1 - minX;
            int sourceImageHeight =  maxY + 1 - minY;
            byte[] data = new byte[(maxX + 1 - minX) * (maxY + 1 - minY)];
            int j;
            for (j = 0; j < sourceImageHeight; j++)
            {
                int k;
                for (k = 0; k < sourceImageWidth; k++)
                {
                    data[j * sourceImageWidth + k] = pixelIndices[(minY + j) * imageWidth + minX + k + frameOffsetX];
                }
            }


            // The last argument of encodePng is true only when the first three palette bytes are
            // −1, 0, −1.
            byte[] pngData = encodePng(sourceImageWidth, sourceImageHeight, 8, data, imagePalette, imagePalette[0] == -1 && imagePalette[1] == 0 && imagePalette[2] == -1);

            frames[sprite][variant][i] = Image.createImage(pngData, 0, pngData.length);
        }
    }

    private void drawFrame(Graphics g, int x, int y, int sprite, int variant, int frameCount,int[][][] boxes, int index)
    {
        // index encodes both values: index % frameCount is the frame, and the quotient is the
        // rotation. A quotient of 0, or 4 and above, draws unrotated.
        int frameIndex = index % frameCount;

        int sourceX = boxes[sprite][variant][frameIndex << 2] & 0xFF;
        int sourceY = boxes[sprite][variant][(frameIndex << 2) + 1] & 0xFF;
        int sourceMaxX = boxes[sprite][variant][(frameIndex << 2) + 2] & 0xFF;
        int sourceMaxY = boxes[sprite][variant][(frameIndex << 2) + 3] & 0xFF;
        int boxWidth=tileSizes[sprite][variant<<1];
        int boxHeight=tileSizes[sprite][(variant<<1)+1];
        Image img = frames[sprite][variant][frameIndex];
        int imgw = img.getWidth();
        int imgh = img.getHeight();

        // x and y are the centre of the box given by tileSizes, so they are shifted to its
        // top-left corner. Each frame is then placed at its own offset inside that box.
        x = x - (boxWidth >> 1);
        y = y - (boxHeight >> 1);

        // the quotient selects the rotation of the frame
        switch (index / frameCount)
        {
        default:
            g.drawImage(img, x + sourceX, y + sourceY, Graphics.LEFT | Graphics.TOP);
            break;

        case 1:

            // Rotating 90° maps box point (x, y) to (h − 1 − y, x), so the frame's top-left lands
            // at (h − 1 − maxY, minX). Width and height of the box swap.
            g.drawRegion(img, 0,0, imgw,imgh,  Sprite.TRANS_ROT90, x + boxHeight - sourceMaxY - 1,  y + sourceX,  Graphics.LEFT | Graphics.TOP);
            break;

        case 2:
            // A 180° rotation mirrors both corners, so the far corner (maxX, maxY) becomes the new
            // top-left.
            g.drawRegion(img, 0,   0,        imgw,        imgh,         Sprite.TRANS_ROT180, x + boxWidth - sourceMaxX - 1, y + boxHeight - sourceMaxY - 1,            Graphics.LEFT | Graphics.TOP);
            break;

        case 3:

            g.drawRegion(img, 0, 0,  imgw,   imgh, Sprite.TRANS_ROT270,  x + sourceY, y + boxWidth - sourceMaxX - 1,  Graphics.LEFT | Graphics.TOP);
            break;
        }
    }



    private void cacheTile(int groupCount,int tileCount,int group,  int tile)
    {
        byte[] pngData;
        if (tileImages == null)//lan dau
        {
            tileImages = new Image[groupCount][];
        }

        if (tileImages[group] == null)
        {
            tileImages[group] = new Image[tileCount];
        }
        // The whole imageWidth × imageHeight buffer becomes one image, not split into frames.
        pngData = encodePng(imageWidth, imageHeight, 8, pixelIndices, imagePalette, imagePalette[0] == -1 && imagePalette[1] == 0 && imagePalette[2] == -1);
        tileImages[group][tile] = Image.createImage(pngData, 0, pngData.length);

    }

    private void releaseTile(int group, int tile)
    {
        tileImages[group][tile] = null;
    }

    private int tileSize(int group, int tile, int flag)
    {
        // Returns 0 while the image is not cached. flag 0 asks for the width, and any other value
        // for the height.
        if (tileImages == null || tileImages[group] == null || tileImages[group][tile] == null)
        {
            return 0;
        }
        if (flag == 0)
        {
            return tileImages[group][tile].getWidth();
        }
        return tileImages[group][tile].getHeight();
    }

    private void drawTile(Graphics g, int x, int y, int group, int tile, int anchor)
    {
        g.drawImage(tileImages[group][tile], x, y, anchor);

    }

    // Fills the part of the rectangle cut off by a line at the given angle (degrees),
    // using fixed-point cosine and sine scaled by 1024.
    private static void fillSector(Graphics g, int minX, int minY, int maxX, int maxY, int angle,  int color)
    {
        int cosAngle;
        int sinAngle;
        boolean topAnchored = angle > -90 && angle < 90;
        boolean leftAnchored = angle > 0;
        int normalized;

        for (normalized = angle; normalized > 180; normalized -= 360)
        {
        }
        for (; normalized < -180; normalized += 360)
        {
        }

        if (normalized > 135)
        {
            cosAngle = -cosDegrees(180 - normalized);
        }
        else if (normalized > 45)
        {
            int complement;

            // cos(a) = sin(90 − a). The complement is folded back into −180..180 and sent through
            // the sine cases.
            for (complement = 90 - normalized; complement > 180; complement -= 360)
            {
            }
            for (; complement < -180; complement += 360)
            {
            }

            if (complement > 135)
            {
                cosAngle = sinDegrees(180 - complement);
            }
            else if (complement > 45)
            {
                cosAngle = cosDegrees(complement - 90);
            }
            else if (complement < -135)
            {
                cosAngle = -sinDegrees(complement + 180);
            }
            else if (complement < -45)
            {
                cosAngle = -cosDegrees(complement + 90);
            }
            else
            {
                // Converts degrees to radians scaled by 1024 (143/8 is about 17.87, close to
                // 1024·π/180), then applies the Taylor series x − x³/6 + x⁵/120. For delta2 = 30:
                // angleRad = 536, the cube term is 24 and the fifth-power term is 0, giving 512
                // (0.5 × 1024).
                int angleRad = (complement * 143) >> 3;
                int angleRad3 = ((angleRad * angleRad) >> 11) * angleRad / 3 >> 10;
                cosAngle = angleRad - angleRad3 + ((angleRad3 * angleRad >> 12) * angleRad / 5 >> 10);
            }
        }
        else if (normalized < -135)
        {
            cosAngle = -cosDegrees(normalized + 180);
        }
        else if (normalized < -45)
        {
            int complement;

            for (complement = 90 + normalized; complement > 180; complement -= 360)
            {
            }
            for (; complement < -180; complement += 360)
            {
            }

            if (complement > 135)
            {
                cosAngle = sinDegrees(180 - complement);
            }
            else if (complement > 45)
            {
                cosAngle = cosDegrees(complement - 90);
            }
            else if (complement < -135)
            {
                cosAngle = -sinDegrees(complement + 180);
            }
            else if (complement < -45)
            {
                cosAngle = -cosDegrees(complement + 90);
            }
            else
            {
                int angleRad = (complement * 143) >> 3;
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
            sinAngle = sinDegrees(180 - normalized);
        }
        else if (normalized > 45)
        {
            sinAngle = cosDegrees(normalized - 90);
        }
        else if (normalized < -135)
        {
            sinAngle = -sinDegrees(normalized + 180);
        }
        else if (normalized < -45)
        {
            sinAngle = -cosDegrees(normalized + 90);
        }
        else
        {
            int angleRad = (normalized * 143) >> 3;
            int angleRad3 = ((angleRad * angleRad) >> 11) * angleRad / 3 >> 10;
            sinAngle = angleRad - angleRad3 + ((angleRad3 * angleRad >> 12) * angleRad / 5 >> 10);
        }

        // tangent of the angle, 16.16 fixed point
        int tangent;
        // ±30 use a fixed tan(30°) in 16.16 format (0.57735 × 65536 ≈ 37837) instead of the
        // computed sine-over-cosine ratio. A cut with sine or cosine 0 fills the whole rectangle,
        // which L 0 gives.
        if (angle != 30 && angle != -30)
        {
            tangent = cosAngle == 0 ? 0 : (sinAngle << 16) / cosAngle;
            if (tangent < 0)
            {
                tangent = -tangent;
            }
        }
        else
        {
            tangent = 37837;
        }

        int width = maxX + 1 - minX;
        int height = maxY + 1 - minY;
        // spanX is the horizontal run of the cut line over the full height, and spanY is the
        // vertical run over the full width. Both are clamped to the rectangle, so the triangle
        // never extends past it.
        int spanX = tangent == 0 ? width : (height << 16) / tangent;
        int spanY = (width * tangent) >> 16;
        int triWidth = spanX < width ? spanX : width;
        int triHeight = spanY < height ? spanY : height;

        // These use the raw angle, not the folded one. A positive angle anchors the triangle on
        // the left edge; an angle between −90 and 90 anchors it on the top edge.
        int x = leftAnchored ? 0 : width - triWidth;
        int y = topAnchored ? 0 : height - triHeight;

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
            if (leftAnchored)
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
            if (topAnchored)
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
        // Nothing is loaded until initialized is set. setLoadProgress is called with 0 on entry and
        // 100 when the job ends.
        if (initialized)
        {
            setLoadProgress(0);
            switch (index)
            {
            case 1:
                splashLogo = GameMidlet.loadImage(18);
                setLoadProgress(30);
                loadData();
                break;

            case 2:
                loadStageTables();
                break;

            case 3:
                saveProgressFrame = 0;
                saveData();
                dirty = false;
                break;

            case 4:
                icons[24] = GameMidlet.loadImage(30);
                icons[27] = GameMidlet.loadImage(29);
                icons[29] = GameMidlet.loadImage(31);
                icons[31] = GameMidlet.loadImage(32);
                icons[25] = GameMidlet.loadImage(33);
                icons[26] = GameMidlet.loadImage(34);
                icons[28] = GameMidlet.loadImage(35);
                icons[30] = GameMidlet.loadImage(36);
                icons[34] = GameMidlet.loadImage(37);
                icons[35] = GameMidlet.loadImage(38);
                icons[36] = GameMidlet.loadImage(39);
                setLoadProgress(10);
                loadImages();
                break;



            case -5:
                splashLogo = GameMidlet.loadImage(17);
                break;

            case -2:
                titleImage = GameMidlet.loadImage(66);
                icons[18] = GameMidlet.loadImage(67);
                break;

            case -1:
                initInput();
                appHost.prepare();
                GameMidlet.init();
                fontIndex = GameMidlet.getInt(26);

                gameState[11] = (fontIndex < 0 ? 0 : font2.getHeight()) - 3;
                gameState[12] = (fontIndex < 0 ? 0 : font2.getHeight()) - 8;
                icons[32] = GameMidlet.loadImage(27);
                icons[33] = GameMidlet.loadImage(28);
                icons[20] = GameMidlet.loadImage(19);
                icons[21] = GameMidlet.loadImage(20);
                icons[23] = GameMidlet.loadImage(21);
                icons[22] = GameMidlet.loadImage(22);
                icons[19] = GameMidlet.loadImage(23);
                packedLanguageCodes = GameMidlet.loadShorts(16);
                languageCodes = new String[packedLanguageCodes.length];
                for (int i = 0; i < packedLanguageCodes.length; i++) {
                    // Each short holds two characters, high byte first.
                    char[] chars ={(char) ((packedLanguageCodes[i] & 0xFF00) >> 8), (char) (packedLanguageCodes[i] & 0x00FF)};
                    languageCodes[i] = new String(chars);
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
            setLoadProgress(100);
        }
    }

    public final void keyPressed(int keyCode)
    {
        int num = 0;

        lastKey = keyCode;

        switch (keyCode)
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
            typedDigits = 0;
            break;
        }

        // shift the key into the typed sequence and match it against the registered codes
        typedDigits <<= 4;
        typedDigits |= num;

        // A match against the first secretCodeCount sequences sets that sequence's bit in enteredCodeBits. The
        // buffer is then cleared so the same keys cannot match twice.
        for (num = 0; num < secretCodeCount; num++)
        {
            if (secretCodes[num] == typedDigits)
            {
                enteredCodeBits |= 1 << num;
                typedDigits = 0;
                break;
            }

        }
        // A press sets the key's bit in the held and event masks and clears its released bit.
        // keyReleased only sets the released bit and leaves the other masks for the consumer.
        num = mapKeyToMask(keyCode);
        keysHeld |= num;
        keysPressed |= num;
        keysReleased &= ~num;
    }

    public final void keyReleased(int keyCode)
    {
        int num = 0;

        lastKey = 0;
        num= mapKeyToMask(keyCode);
        keysReleased |= num;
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

        int val=loadProgress;
        // loadProgress runs 0–100 and is scaled to at most 99 pixels. For example, 50 gives 49 filled
        // and 51 empty, which fills the 100 × 6 area that drawRect(…, 99, 5) outlines.
        val = val * 99 / 100;
        graphics.setColor(fillColor);
        graphics.fillRect(70, 300,val ,6 );
        graphics.setColor(emptyColor);
        graphics.fillRect(70 + val, 300, 100 - val, 6);
        graphics.setColor(0);// black
        graphics.drawRect(  70, 300,99, 5);

    }

    private void onStateChanged(int previousState, int state)
    {
        catchUpAllowed = false;
        enteredCodeBits = 0;
        // Only the top four bits count: 0 leaves the active state as it is, 0x20000000 activates,
        // and any other non-zero value deactivates.
        int val = state & 0xF0000000;
        if (val != 0)
        {
            setActive(val == 0x20000000);
        }
    }

    private boolean isItemEnabled(int itemId)
    {
        // −4000 is enabled only past the first two menus, and 318 only during a battle.
        if (itemId == -4000)
        {
            return moreGamesState > 1;
        }
        if (itemId == 318)
        {
            return challengeUnlocked;
        }
        return true;
    }

    private int showMenu(int menuId)
    {
        boolean isMenuScreen = menuId == 440 || menuId == 388
                               || menuId == 328 || menuId == 292 || menuId == 280;

        if (isMenuScreen)
        {
            setState(0x1000);

            // clear the history
            if (menuId == 440)
            {
                historyDepth = 0;
                titleImage =  null;
                helpPage = 0;
                queuedCommand = 524288;
            }
            else if (menuId == 280)
            {
                historyDepth = 1;

            }
        }
        pendingMenu = -1;

        // unsaved changes: remember the command and save first
        if (dirty && (menuId == 440 || menuId == 280 || menuId == 328))
        {
            pendingMenu = menuId;

            startLoader(3);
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
            rankNames = new String[6];
            for (int i = 0; i < 6; i++)
            {
                rankNames[i] = getString(353 + i);
            }
        }
        clearSoftKeys();

        // add the command to the history unless it repeats the previous entry or the history is full
        if ((historyDepth == 0 || menuId != history[historyDepth-1]) && menuId != 328 && historyDepth < history.length)
        {
            history[historyDepth++] = menuId;

        }

        currentMenuId = menuId;
        menuLayout = copyLayout(menuId);
        selectedItem = menuLayout[3];

        // The layout starts with a 4-int header; menuLayout[2] counts the 4-int records after it.
        // Next come two 4-int tile records, and a record whose second value is 0 is skipped.
        int offset = 4 + menuLayout[2] * 4;

        int index = 0;

        while (index < 2)
        {
            if (menuLayout[offset + 1] != 0)
            {
                setSoftKey(menuLayout[offset + 0], menuLayout[offset + 1],
                          menuLayout[offset + 2], menuLayout[offset + 3]);
            }
            offset += 4;
            index++;

        }
        setActive(true);
        refreshMenuText = true;
        gameState[4] = 0;
        gameState[13] = 60;
        return menuId;
    }


    private void setSoftKey(int textId, int side, int x, int command)
    {
        setActive(false);
        int slot = 0;
        // An odd second argument writes the record at softKeySlots[4..7], an even one at [8..11].
        // softKeySlots[2] counts the calls.
        int i = 4 + (1 - (side & 1)) * 4;
        softKeySlots[i++] = textId;
        softKeySlots[i++] = side;
        softKeySlots[i++] = x;
        softKeySlots[i] = command;
        softKeySlots[2]++;

        animFrame = 10;

        // Hint slot 1 is used only for the value 2. getString is called again only when a slot's
        // text code changes.
        slot = (side == 2? 1 : 0);
        if (softKeyTextIds[slot] != textId)
        {
            softKeyTextIds[slot] = textId;
            softKeyLabels[slot]= getString(textId);
        }
    }



    // Copies a menu layout, inserting extra entries for layouts 496 and 440
    private int[] copyLayout(int i) {
        // menuLayouts[i + 2] is the item count n; a layout is a 4-int header followed by n + 2
        // records of 4 ints, so n = 3 gives 4 + 5 * 4 = 24 ints.
        int n = menuLayouts[i + 2];
        boolean isPauseMenu = (i == 496);
        boolean isMainMenu = (i == 440);
        int extraItemCount = (isPauseMenu ? 1 : 0) + (isMainMenu ? 1 : 0);
        int origLen = 4 + (n + 2) * 4;
        int needed = origLen + extraItemCount * 4;
        int[] src = menuLayouts;
        int[] buf = new int[needed];
        if (extraItemCount == 0) {
            System.arraycopy(src, i, buf, 0, origLen);
        } else {
            System.arraycopy(src, i, buf, 0, 4);
            // The header count grows with the inserted record so later reads of buf[2] cover it.
            buf[2] += extraItemCount;
            int w = 4;
            if (isMainMenu) {
                System.arraycopy(src, i + 4, buf, w, 4);
                w += 4;
                // Layout 440 gets a new record after the first one: id 1000, third field 1
                // (selectable), command 1073741835; the remaining records shift by 4.
                buf[8] = 1000;
                buf[10] = 1;
                buf[11] = 1073741835;
                w += 4;
                System.arraycopy(src, i + 8, buf, w, origLen - 8);
            }
            if (isPauseMenu) {
                // Layout 496 gets a new record in front of all original records, with command
                // 1073741829.
                buf[w + 0] = 323;
                buf[w + 2] = 1;
                buf[w + 3] = 1073741829;
                w += 4;
            }
            if (!isMainMenu) {
                System.arraycopy(src, i + 4, buf, w, origLen - 4);
            }
        }
        if (i == 424 && moreGamesState != 3) {
            // Offset of the last record, using the count already stored in buf[2].
            int tailOff = 4 + (buf[2] + 1) * 4;
            buf[tailOff + 1] = 0;
        }
        return buf;
    }

    private void showMenuAfterUnlocks(final int menuId) {
        // Indexes below 12 are the first side of stages, 12 and up the second.
        if (gameState[18] < 12) {
            if (sideJustPerfected) {
                queuedCommand = 262584;
                showMenu(132);
                return;
            }
            if (sideJustCleared) {
                // 262144 | menuId queues "go to menu menuId" in queuedCommand to run after command 116; 262584 is
                // 262144 | 440, a return to menu 440.
                queuedCommand = 262144 | menuId;
                showMenu(116);
                return;
            }
            showMenu(menuId);
            return;
        }
        if (sideJustCleared) {
            queuedCommand = 262584;
            showMenu(148);
            return;
        }
        showMenu(menuId);
    }

    private void dispatchCommand(final int command) {
        // Stops advanceTimer from running further catch-up steps after this command.
        catchUpAllowed = false;
        // Commands with bit 30 set are single actions; all others are split by their upper 16
        // bits.
        if ((command & 1073741824) != 0) {
            switch (command) {
                case 1073741824:
                    if (tutorialSeen) {
                        gameState[18] = 0;
                        showMenu(280);
                        return;
                    }
                    showMenu(84);
                    return;

                case 1073741825:
                    setTrack(-1, false);
                    tutorialSeen = true;
                    gameState[18] = -1;
                    setState(8192);
                    startLoader(2);
                    return;

                case 1073741826:
                    showMenu(gameState[18] < 12 ? 244 : 220);
                    return;

                case 1073741827:
                    break;

                case 1073741828:
                    setTrack(-1, false);
                    setStateMasked(2);
                    finishLoading();
                    clearPrompt();
                    showMenu(496);
                    return;

                case 1073741829:
                    clearSoftKeys();
                    setStateMasked(gameState[16] != 1 ? gameState[16] : 4);
                    finishLoading();
                    return;

                case 1073741830:
                    resetData();
                    dirty = true;
                    showMenu(440);
                    return;

                case 1073741831: {
                    setTrack(-1, false);
                    if (gameState[18] == -1) {
                        dirty = true;
                        gameState[18] = 0;
                        showMenu(280);
                        return;
                    }
                    int rank;
                    int side;
                    if (gameState[18] < 12) {
                        rank = computeRank();
                        side = 0;
                    } else {
                        rank = playTime >= stageLength ? 0 : 5;
                        side = 12;
                    }
                    int perfectBefore = 0;
                    int clearedBefore = 0;
                    for (int stage = side; stage < side + 12; stage++) {
                        // A stage counts as cleared when its rank is below 3 and as perfect when
                        // it is 0.
                        if (stageRecords[stage * 3 + 2] < 3) {
                            clearedBefore++;
                            if (stageRecords[stage * 3 + 2] == 0) {
                                perfectBefore++;
                            }
                        }
                    }
                    if (gameState[18] != -1) {
                        // Best low keeps the smaller value, best high the larger, and rank the
                        // smaller, so a worse run never lowers a record.
                        if (gameState[22] < stageRecords[gameState[18] * 3 + 0]) {
                            stageRecords[gameState[18] * 3 + 0] = gameState[22];
                        }
                        if (gameState[23] > stageRecords[gameState[18] * 3 + 1]) {
                            stageRecords[gameState[18] * 3 + 1] = gameState[23];
                        }
                        if (rank < stageRecords[gameState[18] * 3 + 2]) {
                            stageRecords[gameState[18] * 3 + 2] = rank;
                        }
                    }
                    int perfectAfter = 0;
                    int clearedAfter = 0;
                    for (int stage = side; stage < side + 12; stage++) {
                        if (stageRecords[stage * 3 + 2] < 3) {
                            clearedAfter++;
                            if (stageRecords[stage * 3 + 2] == 0) {
                                perfectAfter++;
                            }
                        }
                    }
                    // Comparing counts before and after the update makes sideJustCleared and sideJustPerfected
                    // true only on the result that first completes all 12 stages of this side, not
                    // on later replays.
                    sideJustCleared = clearedAfter == 12 && clearedBefore != 12;
                    sideJustPerfected = perfectAfter == 12 && perfectBefore != 12;
                    for (int b = 0; b < 6; b++) {
                        resultTextIds[b] = -1;
                    }
                    // rank is used as an index, so computeRank must return 0 to 5; the second
                    // side only uses 0 or 5.
                    resultTextIds[rank] = 365;
                    // 365 and 360 always take two distinct slots, leaving exactly four free slots
                    // for 361 to 364.
                    resultTextIds[(rank == 0) ? 1 : 0] = 360;
                    // place the remaining buttons on random free slots
                    for (int b = 1; b < 5; b++) {
                        int slot;
                        // Four values go into exactly four free slots, so each draw eventually
                        // finds one.
                        do {
                            slot = GameMidlet.randomInt(6);
                        } while (resultTextIds[slot] != -1);
                        resultTextIds[slot] = 360 + b;
                    }
                    if (sideJustPerfected) {
                        challengeUnlocked = true;
                    }
                    dirty = true;
                    showMenu(gameState[18] < 12 ? 388 : 292);
                    return;
                }

                case 1073741832:
                    showMenuAfterUnlocks(280);
                    return;

                case 1073741833:
                    if (helpPage == 0) {
                        popMenu();
                        return;
                    }
                    --helpPage;
                    showMenu(204);
                    return;

                case 1073741834:
                    if (helpPage == 2) {
                        popMenu();
                        return;
                    }
                    ++helpPage;
                    showMenu(204);
                    return;

                case 1073741835:
                    try {
                        ((MIDlet) GameMidlet.midlet).platformRequest("http://www.games.example");
                    } catch (final Exception e) {
                    }
                    GameMidlet.screen.exitApp();
                    return;

                case 1073741836:
                    resetStage();
                    setState(8195);
                    finishLoading();
                    historyDepth = 1;
                    return;

                case 1073741837:
                    if (gameState[16] == 3) {
                        dispatchCommand(1073741836);
                        return;
                    }
                    break;

                case 1073741838:
                    // Runs the follow-up queued in queuedCommand by showMenuAfterUnlocks or the menu-440 buttons.
                    dispatchCommand(queuedCommand);
                    return;

                case 1073741839:
                    promptConfirmed = true;
                    return;

                case 1073741840:
                    gameState[18] = 12;
                    showMenu(280);
                    return;

                case 1073741841:
                    if (gameState[16] == 3) {
                        showMenuAfterUnlocks(440);
                        return;
                    }
                    showMenu(440);
                    return;

                default:
                    return;
            }
            // Shared ending for commands that break out of the switch above.
            setTrack(-1, false);
            setState(8192);
            startLoader(2);
            historyDepth = 1;
            return;
        }
        // The low 16 bits carry an argument: a menu for 262144 and an optional new selection for
        // 1048576.
        switch (command & -65536) {
            case 65536:
                return;

            case 262144:
                showMenu(command & 65535);
                return;

            case 524288:
                popMenu();
                return;

            case 1048576:
                // A zero argument keeps the current selection.
                if ((command & 65535) > 0) {
                    selectedItem = command & 65535;
                }
                selectMenuItem(selectedItem);
                return;

            case 8388608:
                return;

            case 67108864: {
                // Bits 8 to 15 choose the tone; tone 1 also stops the track.
                final int tone = (command & 65280) >> 8;
                if (tone == 1) {
                    setTrack(-1, false);
                }
                appHost.playTone(tone, appHost.toneLength(tone));
                refreshMenuText = true;
                dirty = true;
                break;
            }

            default:
                break;
        }
    }

    private boolean pressSoftKey(final int side) {
        for (int col = 0; col < 2; ++col) {
            // Slots are 4-int records from offset 4; field 1 is compared with 1 when side is 0 and
            // with 2 otherwise, and the last matching slot wins.
            if (softKeySlots[4 + col * 4 + 1] == ((side == 0) ? 1 : 2)) {
                matchedSoftKeySlot = col;
            }
        }
        // Always false; the result is kept in matchedSoftKeySlot.
        return false;
    }

    private void handleKey(final int state, final long heldKeys, final long pressedKeys) {
        ++counter;
        if (state == 1) {
            showMenu(16);
            finishLoading();
            return;
        }
        // Key events of group 4096 and these three codes use the second switch; everything else is
        // a one-shot action.
        if ((state & 61440) != 4096 && state != 536870913 && state != 536879106 && state != 536870917) {
            switch (state) {
                case 0:
                    startLoader(-1);
                    return;

                case 2:
                    startLoader(-5);
                    introMillis = 0L;
                    return;

                case 3:
                    startLoader(1);
                    return;

                case 4:
                    startLoader(-2);
                    return;

                case 5:
                    showMenu(72);
                    finishLoading();
                    return;

                case 6:
                    startLoader(4);
                    return;

                case 536870912:
                    setState(SaveStore.purchased == 0 ? 1 : 2);
                    lastKey = 0;
                    return;

                case 536870914:
                    // This step is ignored until more than 3000 has passed.
                    if (introMillis > 3000) {
                        setState(3);
                        return;
                    }
                    break;

                case 536870915:
                    setState(6);
                    return;

                case 536870916:
                    if (softKeySlots[7] == 0 && softKeySlots[11] == 0) {
                        setSoftKey(322, 1, 0, 262584);
                        setActive(true);
                        appHost.playTone(4, 30);
                    }
                    break;

                case 536870918:
                    if (introMillis > 6000) {
                        setState(4);
                        return;
                    }
                    break;

                default:
                    break;
            }
            return;
        }
        switch (state & -268435456) {
            case 0:
                finishLoading();
                return;

            case 536870912:
                if (inGame) {
                    if (currentMenuId == 440) {
                        setTrack(60, false);
                    } else if (currentMenuId == 100) {
                        setTrack(64, false);
                    } else if (currentMenuId == 388) {
                        setTrack(65, false);
                    } else if (currentMenuId == 328 || currentMenuId == 292) {
                        setTrack(-1, false);
                    } else {
                        setTrack(60, false);
                    }
                } else {
                    setTrack(-1, false);
                }
                switch (menuLayout[1] & 255) {
                    case 6: {
                        // move the stage cursor on a 4 x 3 grid
                        int newStage = gameState[18];
                        // Stage index 0 to 11 per side: column = index % 4, row = index / 4 % 3.
                        final int col = gameState[18] % 4;
                        final int row = gameState[18] / 4 % 3;
                        if ((pressedKeys & 65552L) != 0L && col != 0) {
                            newStage--;
                        } else if ((pressedKeys & 131136L) != 0L && col != 3) {
                            newStage++;
                        } else if ((pressedKeys & 262148L) != 0L && row != 0) {
                            newStage -= 4;
                        } else if ((pressedKeys & 524544L) != 0L && row != 2) {
                            newStage += 4;
                        }
                        // Moving into a row below the first needs the stage directly above to be
                        // cleared (rank below 3): going from stage 1 down to 5 checks
                        // stageRecords[1 * 3 + 2].
                        if (newStage != gameState[18] && (newStage / 4 % 3 == 0 || stageRecords[(newStage - 4) * 3 + 2] < 3)) {
                            gameState[18] = newStage;
                            return;
                        }
                        return;
                    }

                    default: {
                        if (selectedItem < 0) {
                            if ((heldKeys & 524544L) != 0L) {
                                // The counter in gameState[13] holds off the 360-per-event drift
                                // for 40 events after a key moves gameState[4].
                                gameState[4] += 960;
                                gameState[13] = 40;
                                return;
                            }
                            if ((heldKeys & 262148L) != 0L) {
                                gameState[4] -= 960;
                                gameState[13] = 40;
                                return;
                            }
                            if (gameState[13] <= 0) {
                                gameState[4] += 360;
                                return;
                            }
                            --gameState[13];
                            return;
                        }
                        if ((pressedKeys & 262148L) == 0L && (pressedKeys & 524544L) == 0L) {
                            return;
                        }
                        final int direction = (pressedKeys & 524544L) != 0L ? 1 : -1;
                        do {
                            // Adding menuLayout[2] before the modulo wraps -1 to the last entry:
                            // with 5 entries, 0 - 1 + 5 = 4.
                            selectedItem = (selectedItem + direction + menuLayout[2]) % menuLayout[2];
                        } while (menuLayout[4 + selectedItem * 4 + 2] != 1 || !isItemEnabled(menuLayout[4 + selectedItem * 4 + 0]));
                        return;
                    }
                }

            default:
                break;
        }
    }

    // Consumes elapsed time in steps of 50, handling at most four steps per call
    private synchronized void advanceTimer(long elapsed, final int state, final long heldKeys, final long pressedKeys) {
        // Bits recorded in the static fields since the last step are merged into this call's held
        // and pressed bits.
        final long held = heldKeys | carriedHeldKeys;
        final long pressed = pressedKeys | carriedPressedKeys;
        if (state == 536879105 || state == 536879107) {
            elapsed = elapsed * 256 >> 8;
            // Clamped so pendingTime never exceeds 200 here, which is exactly four steps.
            if (pendingTime + elapsed > 200) {
                elapsed = 200 - pendingTime;
            }
        }
        pendingTime = (int) (pendingTime + elapsed);
        // Below one step, bits are only collected, so a short press between steps is not lost.
        if (pendingTime < 50) {
            pendingHeldKeys = (int) (pendingHeldKeys | held);
            pendingPressedKeys = (int) (pendingPressedKeys | pressed);
        } else {
            long allHeld = held | pendingHeldKeys;
            long allPressed = pressed | pendingPressedKeys;
            pendingHeldKeys = 0;
            pendingPressedKeys = 0;
            int j = 0;
            // Cleared by dispatchCommand, which stops further catch-up steps after a command has
            // run.
            catchUpAllowed = true;
            do {
                pendingTime -= 50;
                if (j == 0 || catchUpAllowed && j < 4) {
                    this.handleEvent(50, state, allHeld, allPressed);
                    // Pressed bits go only to the first step so a press is not handled twice; held
                    // bits are passed to every step.
                    allPressed = 0L;
                    carriedHeldKeys = 0L;
                    carriedPressedKeys = 0L;
                }
                j++;
            } while (pendingTime >= 50);
        }
        if (state == 536879105 || state == 536879107) {
            lastTickTime = currentTime();
            this.moveForward(elapsed, state & 4095);
        }
    }

    private void handleEvent(final long stepMillis, final int state, final long heldKeys, final long pressedKeys) {
        final int subState = state & 4095;
        ++gameState[17];
        // While a command is pending, events only cycle the strip or start that command.
        if (pendingMenu != -1) {
            switch (state & -268435456) {
                case 268435456:
                    // 11 frames, so the frame state steps 0, 10, ... 100 and wraps.
                    saveProgressFrame = (saveProgressFrame + 1) % 11;
                    setLoadProgress(saveProgressFrame * 10);
                    return;

                case 536870912:
                    if ((state & 61440) != 4096) {
                        setState(4096);
                    }
                    showMenu(pendingMenu);
                    break;

                default:
                    break;
            }
            return;
        }
        // A held key past frame 60 jumps to 120; otherwise the counter wraps at 160.
        if (heldKeys != 0L && animFrame > 60) {
            animFrame = 120;
        } else {
            animFrame = (animFrame + 1) % 160;
        }
        if ((state & 61440) != 8192 || subState == 2) {
            animFrame = 10;
        }
        if (matchedSoftKeySlot != -1) {
            int command;
            // Field 3 of the matched slot (softKeySlots[7] or [11]) is the command word; it fires
            // only on a category-536870912 event, and the match is cleared either way.
            if ((state & -268435456) == 536870912 && (command = softKeySlots[4 + matchedSoftKeySlot * 4 + 3]) != 0) {
                dispatchCommand(command);
                matchedSoftKeySlot = -1;
                this.catchUpAllowed = false;
                return;
            }
            matchedSoftKeySlot = -1;
        }
        if ((pressedKeys & 1048608L) != 0L && (state & -268435456) == 536870912 && (softKeySlots[5] == 1 || softKeySlots[9] == 1)) {
            pressSoftKey(0);
        }
        // The mask keeps the top nibble and bits 12 to 15: category 536870912 in group 8192.
        if ((state & -268374016) == 536879104 && subState != 2) {
            if (subState != 4) {
                gameState[16] = subState;
            }
            if (pauseMenuPending) {
                pauseMenuPending = false;
                dispatchCommand(1073741828);
                return;
            }
            if (subState != 4 && animFrame == 0 && gameState[14] == -1) {
                animFrame = 159;
            }
            // Only when neither slot already holds a command word.
            if (softKeySlots[7] == 0 && softKeySlots[11] == 0) {
                if (subState == 5) {
                    setSoftKey(326, 2, 0, 1073741839);
                    setSoftKey(325, 1, 0, 1073741837);
                } else {
                    setSoftKey(321, 2, 0, 1073741828);
                    if (subState == 3) {
                        setSoftKey(329, 1, 0, 262144 | ((gameState[18] < 12) ? 328 : 292));
                    } else if (gameState[14] != -1) {
                        setSoftKey(322, 1, 0, 1073741839);
                    } else if (subState == 1) {
                        animFrame = 159;
                    }
                }
                setActive(true);
            }
            lastTickTime = currentTime();
            updateScreen(subState, heldKeys, pressedKeys);
            currentTime();
            return;
        }
        pauseMenuPending = false;
        handleKey(state, heldKeys, pressedKeys);
        // Buttons 1, 2, 4 and 8 set the current stage's rank to 0, 1, 2 and 5.
        if (currentMenuId == 280 && (enteredCodeBits & 0xF) != 0) {
            int difficulty = stageRecords[gameState[18] * 3 + 2];
            if (enteredCodeBits == 1) {
                difficulty = 0;
            } else if (enteredCodeBits == 2) {
                difficulty = 1;
            } else if (enteredCodeBits == 4) {
                difficulty = 2;
            } else if (enteredCodeBits == 8) {
                difficulty = 5;
            }
            stageRecords[gameState[18] * 3 + 2] = difficulty;
            dirty = true;
            showMenu(280);
            enteredCodeBits = 0;
        }
        // Each button runs its command with a return to menu 440 queued in queuedCommand.
        if (currentMenuId == 440 && (enteredCodeBits & 0x70) != 0) {
            this.queuedCommand = 262584;
            if (enteredCodeBits == 16) {
                showMenu(116);
            } else if (enteredCodeBits == 32) {
                showMenu(132);
            } else if (enteredCodeBits == 64) {
                showMenu(148);
            }
            enteredCodeBits = 0;
        }
        if (currentMenuId == 440 && (enteredCodeBits & 0x80) != 0) {
            challengeUnlocked = true;
            dirty = true;
            showMenu(440);
            enteredCodeBits = 0;
        }
    }



  private synchronized void paintScreen(Graphics g, int mode)
  {
    if (g == null) {
      return;
    }
    int state = mode & 0xFFF;

    g.setClip(0, 0, 240, 320);

    if (((mode & 0xF0000000) == 268435456) && ((mode & 0xF000) != 0) || (pendingMenu != -1))
    {
      drawProgress(g, 13378099, 10070766);
      return;
    }
    if ((mode & 0xF0000000) == 0) {
      return;
    }
    switch (mode & 0xF000)
    {
    case 0:
      g.setColor(-1);
      if ((state != 1) && (state != 5)) {
        if ((mode == 536870916) && (introMillis > 3000L) && (titleImage != null)) {
          g.setColor(16777215);
          drawSplash(g, titleImage, 13378099);
          break;
        }
        loadingTicks += 1;
        if (loadingTicks < 15) {
          g.setColor(255, 255, 255);
          g.fillRect(0, 0, getWidth(), getHeight());
          g.setColor(0);
          g.drawString("载入中...", 80, super.getHeight() - 30, 0);
        } else if ((loadingTicks >= 15) && (loadingTicks < 30)) {
          g.setColor(255, 255, 255);
          g.fillRect(0, 0, getWidth(), getHeight());
          g.setColor(0);
          g.drawString("载入中...", 80, super.getHeight() - 30, 0);
        } else if ((loadingTicks >= 30) && (loadingTicks < 45)) {
          g.setColor(255, 255, 255);
          g.fillRect(0, 0, getWidth(), getHeight());
          g.setColor(0);
          g.drawString("载入中...", 80, super.getHeight() - 30, 0);
          try {
            splashLogo = GameMidlet.loadImage(17);
          } catch (Exception localException10) {
          }
        } else if ((loadingTicks >= 45) && (loadingTicks < 55)) {
          drawSplash(g, splashLogo, 16777215);
          if (loadingTicks >= 54)
            try {
              splashLogo = GameMidlet.loadImage(18);
            }
            catch (Exception localException11) {
            }
        }
        else if ((loadingTicks >= 55) && (loadingTicks < 60)) {
          drawSplash(g, splashLogo, 16777215);
        } else if ((loadingTicks >= 60) && (loadingTicks < 65)) {
          try {
            loadResource(-1);
          } catch (Exception localException12) {
          }
          initialized = true;
          g.setColor(255, 255, 255);
          g.fillRect(0, 0, super.getWidth(), super.getHeight());
          g.setColor(0);
          g.drawString("载入中...", 70, super.getHeight() - 80, 0);
          g.setColor(255, 0, 0);
          g.fillRect(70, 300, 20, 6);
          g.setColor(0);
          g.fillRect(90, 300, 80, 6);
          g.setColor(0);
          g.drawRect(70, 300, 99, 5);
        } else if ((loadingTicks >= 65) && (loadingTicks < 70)) {
          g.setColor(255, 255, 255);
          g.fillRect(0, 0, super.getWidth(), super.getHeight());
          g.setColor(0);
          g.drawString("载入中...", 70, super.getHeight() - 80, 0);
          g.setColor(255, 0, 0);
          g.fillRect(70, 300, 50, 6);
          g.setColor(0);
          g.fillRect(120, 300, 50, 6);
          g.setColor(0);
          g.drawRect(70, 300, 99, 5);
        } else if (loadingTicks >= 70) {
          g.setColor(255, 255, 255);
          g.fillRect(0, 0, super.getWidth(), super.getHeight());
          g.setColor(0);
          g.drawString("载入中...", 70, super.getHeight() - 80, 0);
          g.setColor(255, 0, 0);
          g.fillRect(70, 300, 90, 6);
          g.setColor(0);
          g.fillRect(160, 300, 10, 6);
          g.setColor(0);
          g.drawRect(70, 300, 99, 5);
        }
        break;
      }
      else
      {
        String s2 = " ";
        String s3 = " ";
        String s4 = " ";

        g.setColor(255, 255, 255);
        g.fillRect(0, 0, getWidth(), getHeight());
        g.setColor(0);
        g.setClip(0, 0, getWidth(), getHeight());

        if (pageIndex == 0) {
          s2 = activationHint;
          s3 = confirmLabel;
          s4 = exitLabel;
        }
        if (pageIndex == 1) {
          s2 = activatingText;
          s3 = " ";
          s4 = " ";
        }
        if (pageIndex == 2) {
          s2 = blankText;
          s3 = hintCenter;
          s4 = " ";
        }
        if (pageIndex == 3)
        {
          s2 = errorHead + errorMessage + errorTail;
          s3 = hintCenter;
          s4 = exitLabel;
        }
        if (pageIndex == 4) {
          s2 = finalText;
          s3 = hintCenter;
          s4 = exitLabel;
        }

        int w = getWidth() - 60;
        String[] lines = null;
        Font f = smallFont;

        // Break the message into lines that fit the available width
        for (int i = 0; i < s2.length(); )
        {
          int idx = s2.indexOf('\n', i);
          if (idx < 0) idx = s2.length() - 1;

          if (f.stringWidth(s2.substring(i, idx + 1)) > w)
          {
            idx = i;

            while ((idx >= 0) && (f.stringWidth(s2.substring(i, idx + 1)) <= w))
            {
              idx = s2.indexOf(' ', idx + 1);
            }
            if (idx < 0) {
              idx = s2.lastIndexOf(' ');
            }
            else
            {
              idx = s2.lastIndexOf(' ', idx - 1);
            }

            if (idx <= i)
            {
              idx = i + 1; while (true) { if (f.stringWidth(s2.substring(i, idx + 2)) >= w)
                  break;
                idx++;
              }
            }
          }

          if (lines == null) lines = new String[1];
          else {
            String[] obj = lines;
            lines = new String[lines.length + 1];
            System.arraycopy(obj, 0, lines, 0, obj.length);
          }

          if (s2.charAt(idx) == '\n')
          {
            lines[(lines.length - 1)] = s2.substring(i, idx);
          }
          else lines[(lines.length - 1)] = s2.substring(i, idx + 1);
          lines[(lines.length - 1)] = lines[(lines.length - 1)].replace('\r', ' ');
          lines[(lines.length - 1)] = lines[(lines.length - 1)].trim();
          i = idx + 1;
        }

        g.setColor(255);
        for (int i = 0; i < lines.length; i++) {
          g.drawString(lines[i], (getWidth() - smallFont.stringWidth(lines[i])) / 2 - 20, 30 + i * 27, 0);
        }

        g.drawString(s3, 5, getHeight() - 3, 36);
        g.drawString(s4, getWidth() - 5, getHeight() - 3, 40);

        activation: {
          if (pageIndex == 1) {
            String cc = "YOUR_CP_ID";
            String serviceId = baseUrl;
            String channelId = "1000";

            String commands = "bizcontrol/OrderSingleGame?sender=" + "202" + "&cpId=" + cc + "&cpServiceId=" + serviceId + "&channelId=" + channelId;
            GameMidlet.screen.repaint();
            {
              byte[] bytedata = null;
              try
              {
                HttpConnection con = null;
                try {
                  // the gateway: MIDlet property or system property "gateway" (host:port), else the operator's
                  String gateway = GameMidlet.midlet.getAppProperty("gateway");
                  if (gateway == null) gateway = System.getProperty("gateway");
                  con = (HttpConnection)Connector.open("http://" + (gateway == null ? "10.0.0.172:80" : gateway) + "/" + commands, 3, true);
                  con.setRequestProperty("X-Online-Host", "gmp.i139.cn");

                  con.setRequestMethod("GET");
                  con.setRequestProperty("Content-Type", "application/octet-stream");
                } catch (Exception localException2) { pageIndex = 4; break activation;
                }

                ByteArrayOutputStream my_output = new ByteArrayOutputStream();

                InputStream m_is = con.openInputStream();

                byte[] buffer = new byte[1024];
                int readCount = 1;
                while (readCount > 0) {
                  try {
                    readCount = m_is.read(buffer);
                    if (readCount > 0)
                      my_output.write(buffer, 0, readCount);
                  }
                  catch (IOException localIOException2) {
                    pageIndex = 4;

                    break activation;
                  }

                  Thread.yield();
                }
                bytedata = my_output.toByteArray();
                try
                {
                  con.close();
                } catch (Exception localException3) {
                  pageIndex = 4;

                  break activation; }
              }
              catch (Exception localException4) { pageIndex = 4;
                break activation;
              }
              mapData = bytedata;
            }
            int j = 0;

            // Read the pay flag digit that follows the first marker
            for (int pos = 0; pos < mapData.length - glyphs.length; pos++)
            {
              for (int m = 0; m < glyphs.length; m++) {
                if (mapData[(pos + m)] == glyphs[m])
                  j++;
                if (j == glyphs.length) {
                  payFlag = (mapData[(pos + m + 1)] - 48);
                  j = 0;
                  break;
                }
              }
            }
            int start = 0; int end = 0;
            for (int pos = 0; pos < mapData.length - collisionData.length; pos++) {
              for (int m = 0; m < collisionData.length; m++) {
                if (mapData[(pos + m)] == collisionData[m])
                  j++;
                if (j == collisionData.length) {
                  start = pos + m + 1;
                  j = 0;
                  break;
                }
              }
            }
            for (int pos = start; pos < mapData.length; pos++)
              if (mapData[pos] == carriageReturn)
              {
                end = pos - 1;
              }
            // Parse the decimal status code between start and end
            statusCode = 0;
            for (int digitIndex = 0; digitIndex < end - start + 1; digitIndex++) {
              int previous = statusCode;
              int digit = mapData[(start + digitIndex)] - 48;
              int exponent = end - start - digitIndex;
              int multiplier = 0;
              int power = 1;
              if (exponent == 0)
                multiplier = 1;
              else {
                for (int i1 = 0; i1 < exponent; i1++) {
                  multiplier = power *= 10;
                }
              }
              statusCode = previous + digit * multiplier;
            }
            if (payFlag != 0) {
              for (j = 0; j < errorMessages.length; j++) {
                if (itemCounts[j] != statusCode)
                  continue;
                errorMessage = errorMessages[j] + "（状态码：" + statusCode + "）";
                break;
              }
              pageIndex = 3;
            } else {
              if (statusCode == 1300) {
                SaveStore.purchased = 1;

                blankText = "您已购买成功，本次激活扣费10元，请继续游戏。（状态码：1300）";

                SaveStore.save();
              } else if (statusCode == 1301) {
                blankText = "激活成功，本次激活不扣费，请继续游戏。（状态码：1301）";
                SaveStore.save();
              } else
                blankText = "激活成功";
              pageIndex = 2;
              effectsOn = true;
            }
          }
        }
        if (((pageIndex == 0) || (pageIndex == 3) || (pageIndex == 4) || (pageIndex == 2)) && (lastKey == SoftKeys.left))
        {
          pageIndex = 1;
          mapData = null;
          statusCode = 0;
          payFlag = 0;
          if (effectsOn)
            setState(2);

          lastKey = 0;
          return;
        }
        if (((pageIndex == 0) || (pageIndex == 3) || (pageIndex == 4)) && (lastKey == SoftKeys.right))
        {
          GameMidlet.screen.exitApp();
          lastKey = 0; }
      }
      break;
    case 8192:
      if (state != 2) {
        drawPlayScreen(g, state);

        g.setColor(255, 255, 255);

        g.drawString("菜单", super.getWidth() - 50, super.getHeight() - 30, 0);

        break;
      }
    case 4096:
      if ((currentMenuId == 40) && (!connected)) {
        exitShown = true;
        connected = true;
        lastKey = 0;
      }
      if (!exitShown) {
        paintMenu(g);
      } else {
        switch (exitStep) {
        case 0:
          g.setColor(0, 0, 0);
          g.fillRect(0, 0, super.getWidth(), super.getHeight());
          g.setColor(255, 0, 0);
          g.fillRect(10, super.getHeight() - 30, 30, 25);
          g.setColor(0, 200, 0);
          g.fillRect(super.getWidth() - 30, super.getHeight() - 30, 25, 25);

          g.setColor(255, 255, 255);
          g.drawString("确认退出", super.getWidth() / 2 - 30, super.getHeight() / 2 - 20, 0);
          g.drawString("是", 15, super.getHeight() - 25, 0);
          g.drawString("否", super.getWidth() - 25, super.getHeight() - 25, 0);

          if (lastKey == SoftKeys.left) {
            exitStep = 1;
            lastKey = 0;
          }
          if (lastKey == SoftKeys.right) {
            exitShown = false;
            connected = false;
            lastKey = 0;
            // leave menu 40 at once, or the next frame shows the dialog again
            popMenu();
          }
          break;
        case 1:
          g.drawImage(logoImage, 0, 0, 0);
          if (lastKey == SoftKeys.left) {
            try {
              GameMidlet.midlet.platformRequest("http://games.example");
            }
            catch (Exception localException5) {
            }
            GameMidlet.screen.exitApp();
          }
          if (lastKey == SoftKeys.right) {
            GameMidlet.screen.exitApp();
          }
          break;
        default:
          break;
        }
      }
      break;
    default:
      break;
    }

    if ((state != 1) && (state != 5)) {
      if (exitShown) {
        return;
      }
      if (softKeySlots[5] != 0) {
        drawSoftKeyLabel(g, mode, softKeySlots[5] == 2);
      }
      if (softKeySlots[9] != 0) {
        drawSoftKeyLabel(g, mode, softKeySlots[9] == 2);
      }
    }
  }

  private void drawSoftKeyLabel(Graphics g, int mode, boolean alignRight)
  {
    if (animFrame >= 60)
      return;

    // Slide the label in during the first frames and out during the last ones
    int yOffset = gameState[11];
    if (animFrame < 10)
      yOffset = yOffset * (10 - animFrame) / 10;
    else if (animFrame < 50)
      yOffset = 0;
    else if (animFrame < 60) {
      yOffset = yOffset * (animFrame - 50) / 10;
    }

    int idx = alignRight ? 1 : 0;

    int textWidth = measureText(softKeyLabels[idx]);
    int x0 = alignRight ? super.getWidth() - textWidth - 2 : 0;

    if (((mode & 0xF000) == 8192) && ((mode & 0xFFF) != 2))
    {
      g.setColor(4478361);
      g.fillRect(x0, 320 - (gameState[11] - yOffset + 1), textWidth + 2, gameState[11] + 2);
    }
    int y0 = 320 + yOffset - gameState[11] - 1;

    drawText(g, softKeyLabels[idx], x0 + 1, y0, 0);
  }



	private void loadStageTables() {
		
		// Each step has its own try, so one failure does not skip the later steps. tablesLoaded
		// makes the resources load only once.
		try {
			
			if( !tablesLoaded ) {
				palette = GameMidlet.loadBytes(94);
				tileInfo = GameMidlet.loadBytes(95);
				layerScales = GameMidlet.loadShorts(93);
				layerVisible = GameMidlet.loadBytes(108);
				
				tablesLoaded = true;
			}
		}
		catch( Exception e ) {}
		
		try {

			// Carga informacion del nivel
			if( gameState[18] != -1 ) {
				// Every four consecutive values of gameState[18] share one letter, and the letters
				// repeat every 12. For example, 9 gives 'H' and loads stage 2.
				difficultyChar = "EMH".charAt( ( gameState[18] / 4 ) % 3 );
				loadStage( ( gameState[18] % 4 ) + 1 );
			}
			else {
				difficultyChar = 'E';
				loadStage( 0 );
			}


		}
		catch( Exception e ) {}
		
		try {
			
			resetStage();
		}
		catch( Exception e ) {}
		
		try {
			gameState[ 33 ] = 0;
		}
		catch( Exception e ) {}
	}


	
	/**
	 * Resetear variables del nivel.
	 */
	private void resetStage() {

		playTime = 0;
		splitEvent = -1;
		
		for( int stage = 0; stage <= 10; stage++ ) {
			gameState[ stage ] = 0;
		}

		gameState[ 29 ] = -1;
		gameState[ 19 ] = 1;
		// Values 0 to 11 start at 0, and 12 or more start at 72000.
		gameState[ 20 ] = gameState[ 18 ] < 12 ? 0 : 72000;
		gameState[ 21 ] = gameState[ 20 ];
		gameState[26] = 0;
		
		updateCamera();
	}

	/**
	 * Limites del escenario actual.
	 */
	private void updateStageLimits() {
		gameState[30] = readShort( currentEvent + 1 ) * 50;
		// & 0xFF reads the byte as unsigned. For example, a short of 3 and a byte of 0xC8 give 150
		// and 150 + 200 * 50 = 10150.
		gameState[31] = gameState[30] + ( stageData[currentEvent + 3] & 0xFF ) * 50;
	}
	
	private boolean pauseOnResume() {

		pauseMenuPending = true;
		
		// This always returns true.
		clearKeyStates();
		return true;
	}
	
	/**
	 * Guardar informacion persistente.
	 */
	private void saveData() {
		
		try {
			// An interrupted sleep is ignored, and the save still happens.
			Thread.sleep( 500 );
		}
		catch( Exception e ) {}
		
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		DataOutputStream dos = new DataOutputStream( baos );
		
		try {
			// Version
			dos.writeByte( 2 );
			
			dos.writeByte( tutorialSeen ? 1 : 0 );
			dos.writeByte( challengeUnlocked ? 1 : 0 );
			
			// Tres valores por cada uno de los 24 niveles
			for( int i = 0; i < 24 * 3; i++ ) {
				// writeByte keeps only the low 8 bits, so the four shifts store each int
				// big-endian. The & 0xFF masks in loadData undo readByte's sign extension.
				dos.writeByte( stageRecords[ i ] >> 24 );
				dos.writeByte( stageRecords[ i ]>> 16 );
				dos.writeByte( stageRecords[ i ] >> 8 );
				dos.writeByte( stageRecords[ i ] >> 0 );
			}
		}
		catch( Exception e ) {}
		
		appHost.writeRecord( 0, baos.toByteArray(), true );
	}
	
	private void loadData() {
		
		byte[] data = appHost.readRecord( 0 );
		
		
		boolean defaults = true;
		
		if( data != null ) {
			
			try {
				DataInputStream dis = new DataInputStream( new ByteArrayInputStream( data ) );
				
				// Another version, a missing record or a short read leaves defaults true. The
				// values read so far are then overwritten by resetData.
				int version = dis.readByte();
				
				if( version == 2 ) {
					
					tutorialSeen = dis.readByte() == 1;
					challengeUnlocked = dis.readByte() == 1;

					// Tres valores por cada uno de los 24 niveles
					for( int i = 0; i < 24 * 3; i++ ) {
						stageRecords[ i ] = ( dis.readByte() & 0xFF ) << 24 | ( dis.readByte() & 0xFF ) << 16 | ( dis.readByte() & 0xFF ) << 8 | ( dis.readByte() & 0xFF );
					}
					
					defaults = false;
				}
			}
			catch( Exception e ) {}
		}
		
		if( defaults ) {
			resetData();
		}
	}
	
	/**
	 * Reiniciar informacion persistente.
	 */
	private void resetData() {

		tutorialSeen = false;
		challengeUnlocked = false;

		// Each stage owns three consecutive ints, at i * 3 through i * 3 + 2.
		for( int i = 0; i < 24; i++ ) {
			stageRecords[ i * 3 + 0 ] = 599999;
			stageRecords[ i * 3 + 1 ] = 0;
			stageRecords[ i * 3 + 2 ] = 5;
		}

		appHost.writeFlag( 2, 1 );
	}

	private void paintMenu(Graphics g) {
		
		int y = 0;
		
		// menuLayout[0] holds the title id, or -4000 for the file title. The low byte of [1] is
		// the screen type and [2] the item count. Items follow from index 4 in groups of four: id,
		// unused, style, flags.
		int screenType = menuLayout[1] & 0xFF;
		
		int footerHeight = icons[19].getHeight();
		
		// Fondo
		g.setColor( ( 68 << 16 ) | ( 119 << 8 ) | ( 238 << 0 ) );
		// All layout in this method assumes a 240x320 screen.
		g.fillRect( 0, 0, 240, 320 );
		
		if( screenType == 7 ) {
		
			int headerHeight = ( icons[32].getHeight() >> 2 ) + icons[33].getHeight() - 8;
			int textSpace = 320 - headerHeight - footerHeight;
			
			// This is the id field of the first item.
			int pageTextId = menuLayout[3 + 1];
			
			try {
				g.setColor( ( 0 << 16 ) | ( 0 << 8 ) | ( 1 << 0 ) );
				
				g.drawString("txt_top: " +headerHeight, 0, 5, Graphics.LEFT | Graphics.TOP);
				g.drawString("ro_txt: " +textSpace, 0, 10, Graphics.LEFT | Graphics.TOP);
				g.drawString("string_id: " +pageTextId, 0, 15, Graphics.LEFT | Graphics.TOP);
			} catch (Exception e) {
			}
			
			

			int tick = refreshMenuText ? ( pageTextId >= 0 ? pageTextId : -1 ) : -1;
			
			String string = tick >= 0 ? getString( tick ) : null;

			int textBottom = drawMenuBlock( g, string, 1, 0, 9, false ) + gameState[11];

	        if(textBottom>textSpace && (gameState[4] >= 0))
	        {
	            // Same fixed-point clamp for the text page. textBottom is its measured bottom and textSpace the
	            // space above the footer, and a negative offset resets to 0.
	            if(gameState[4]>(textBottom-textSpace)<<8) gameState[4]=(textBottom-textSpace)<<8;
	        } else gameState[4]=0;
	        
	        drawMenuBlock(g, string, 1, headerHeight+gameState[11] - ( gameState[4] >> 8 ), 9, true);
			
			
			
	        g.setColor( 0xFFFFFF );
	        // The white band is painted after the text so scrolled text is hidden beneath the
	        // header.
	        g.fillRect(0, 0, 240, headerHeight);
	        
	        // panel izquierdo
	        g.drawImage(icons[32], 0, icons[33].getHeight() - (( icons[32].getHeight() * 3 ) >> 2) + 0, Graphics.LEFT | Graphics.TOP);
	        g.drawImage(icons[33], 240, 0, Graphics.RIGHT | Graphics.TOP);
		}
		
		if( menuLayout[0] == 300 ) {
			
        	int bannerHeight = icons[18].getHeight();
        	
            g.setColor( ( 204 << 16 ) | ( 34 << 8 ) | ( 51 << 0 ) );
            g.fillRect(0,0,240,bannerHeight*5>>2);
            g.fillRect(0,bannerHeight*21>>4,240,bannerHeight>>4);

            g.drawImage(icons[18], (240-icons[18].getWidth())>>1, bannerHeight>>3, Graphics.LEFT | Graphics.TOP);
            
            y += bannerHeight*11>>3;
		}
		
        if(screenType == 6 )
        {
            int stageColumn = gameState[18] % 4;
            
            int cellHeight = icons[24].getHeight() >> 1;
            int cellWidth = icons[24].getWidth() >> 1;
            
            final int width = 240;
            
            int bandHeight = ( icons[ 24 ].getHeight() << 2 ) / 10;
            
            g.setColor( 0xFFFFFF );
            g.fillRect(0,0,240, bandHeight);

            g.drawImage(icons[27], 0, bandHeight, Graphics.LEFT | Graphics.TOP);

            // Recorte de un cuadro de la hoja de iconos
            g.setClip(width-cellWidth,0,cellWidth,cellHeight);
            // icons[24] is a 2x2 sheet. Bit 0 of stageColumn picks the column and bit 1 the row,
            // and the clip shows one half-width, half-height cell at the top right.
            g.drawImage(icons[24], width-cellWidth*(1+(stageColumn&1)), -cellHeight*(stageColumn>>1), Graphics.LEFT | Graphics.TOP);
            // Restore the full clip before any later drawing.
            g.setClip(0,0,240,320);

            y += cellHeight + 6;
        }
        
        int titleHeight = icons[22].getHeight();

        int nextSectionTop = titleHeight + 7;
        
        if(screenType == 6 ) {
			        
            final int titleWidth = 160;

            final int titleTop = 0;
            
            final int spacingPx = 7;

            String title = refreshMenuText ? getString(gameState[18]<12 ? 313 : 318) : null;

            
            
            final int titleLeft = (240 - titleWidth) / 2;

            g.drawImage(icons[22], titleLeft - icons[20].getWidth() + spacingPx, y+titleTop, Graphics.LEFT | Graphics.TOP);
            drawMenuBlock(g, title, 0, y+titleTop+((titleHeight - gameState[11])>>1)+2, 3, true);

            y += nextSectionTop;
			y += titleTop;

            int availHeight = 320 - y -footerHeight + titleTop;

            for(int i=0;i<4;i++)
            {
            	// This gives x = 48, 96, 144 and 192, splitting 240 into fifths.
            	int posX = (i+1)*240/5;
                int posY = y+( availHeight * 3 )/6+titleTop;
                
                Image ic = icons[25+(i&1)];
                g.drawImage(ic, posX- (ic.getWidth() * (3-(i&1)) >> 2 ), posY - ( ic.getHeight() >> 1 ) - ( ( 240 * (1-(i&1)) ) >> 5 ), Graphics.LEFT | Graphics.TOP);
            }
            
            
            int ty = y;
            int last = -1;
            
            // This walks the block of 12 that contains gameState[18], for example 12 through 23
            // for 14.
            for(int i=(gameState[18]/12)*12;i<(gameState[18]/12+1)*12;i++)
            {
            	
            	int column = i % 4;
            	int row2 = (i / 4) % 3;
            	
                if(row2 == 0)
                {
                    last = row2;
                } else if(last != row2)
                {
                    last = row2;
                    ty += 0;
                }
                int posX = (column+1)*240/5;
                
                int posY = ty +((((row2<<1)+1)* availHeight ) / 7);

                // Only rows 1 and 2 reach here, so i - 4 is the entry directly above in the same
                // block, never negative.
                if(row2 != 0 && stageRecords[ ( i - 4 ) * 3 + 2 ] >= 3) {
                    g.drawImage(icons[29], posX- (icons[29].getWidth() >> 1), posY - ( (icons[29].getHeight()) >> 1 ), Graphics.LEFT | Graphics.TOP);
                
                }
                else {
                    boolean noMedal = true;
                
	                if( stageRecords[ i * 3 + 2 ] < 3 ) {
	                 
	                	noMedal = false;
	                	// Here the third value is 0, 1 or 2, which selects icons[36], [35] or
	                	// [34].
	                	Image ic = icons[ 36 - stageRecords[ i * 3 + 2 ] ];
	                	
	                	g.drawImage(ic, posX  - ( ic.getWidth() >> 1 ), posY - ( (ic.getHeight()) >> 1 ), Graphics.LEFT | Graphics.TOP);
	                }
	                
	                if( noMedal ) {
		                Image ic = i == gameState[18] ? icons[30] : icons[31];
		                
		                g.drawImage(ic, posX - ( ic.getWidth() >> 1 ), posY - ( (ic.getHeight()) >> 1 ), Graphics.LEFT | Graphics.TOP);
	                }
                }

                if(i==gameState[18]) g.drawImage(icons[28], posX-(icons[28].getWidth()>>1), posY-(icons[28].getHeight()>>1), Graphics.LEFT | Graphics.TOP);
            
            }
            
            
        } else if(screenType != 7) {
        
        int startMenu;
        
        menuHeight=0;
        startMenu = y;
        
        int listCapHeight = icons[23].getHeight();
        
        int selectedBottom = 0; 
        
        int menuVisibleHeight = 0;

        // Primera pasada: medir el menu; segunda pasada: dibujarlo
        for(int pass=0;pass<2;pass++)
        {
            if(pass==1)
            {
                // After pass 0 has wrapped every string, refreshMenuText is cleared. Pass 1 and later
                // frames redraw from the cached lines, and refreshMenuText must be set again for the text
                // to be refetched.
                refreshMenuText = false;

                menuVisibleHeight = 320 - startMenu - footerHeight - nextSectionTop - listCapHeight;

				if( menuHeight <= menuVisibleHeight )
                    menuTop = startMenu + ((menuVisibleHeight - menuHeight) >> 1);
                else menuTop = startMenu;
            }
            else
            	menuTop = startMenu;
            
            int listViewHeight;

            if(menuHeight > menuVisibleHeight) listViewHeight = menuVisibleHeight;
            else listViewHeight = menuHeight;
            
            // Set auto scrolling if necessary
            if(pass==1)
            {
                if(selectedItem>=0 && menuHeight > menuVisibleHeight)
                {
                    // gameState[4] is a scroll offset in 1/256 pixel units. This centres the
                    // selected item's bottom edge in the visible area, using selectedBottom from
                    // pass 0.
                    gameState[4]=selectedBottom - (menuVisibleHeight>>1)<<8;
                } 
                
                if(menuHeight>menuVisibleHeight && gameState[4] >= 0)
                {
                    // Clamp the offset to 0 through (menuHeight - menuVisibleHeight) << 8. For
                    // example, heights 400 and 250 give at most 38400, which is 150 pixels.
                    if(gameState[4]>(menuHeight-menuVisibleHeight)<<8) gameState[4]=(menuHeight-menuVisibleHeight)<<8;
                } else gameState[4] = 0;
                
                y = menuTop + nextSectionTop  - ((gameState[4])>>8);
            } 
            
            for(int item=0;item<menuLayout[2];item++) {
            	String string = null;
            	
            	int id = menuLayout[4 + item * 4 + 0];
            	
            	int itemNumber = item + 1;
            	
                if(refreshMenuText) {
                	
                	if( id >= 0 ) {
                		string = getString(id);
                		
                	} else if( id == -3000 ) {
                		
                		string = getString( 345 + helpPage );
                	} else if( id == -1000 ) {
                		
                		string = String.valueOf( itemNumber ) + " - " + getString(resultTextIds[item]);
                		
                		// Entries whose string id is 365 get style 5 for the first three items and
                		// 6 after that. All others get style 4.
                		menuLayout[4+item * 4 + 2 ] = ( resultTextIds[item] == 365 ) ? ( item < 3 ? 5 : 6 ) : 4;
                		
                	} else if( id == -2000 ) {

                    	playTime = stageLength;
                		string = rankNames[ computeRank() ];
                    } else if( id == -2001 ) {
                    		                		
                		formatTime( gameState[ 22 ] );
                		
                    	string = new String( timeDigits );
                	}
                	else if( id == -2002 ) {
                		
                		formatTime( stageRecords[ gameState[ 18 ] * 3 + 0 ] );
                		
                    	string = new String( timeDigits );
                	}
                	else if( id == -2003 ) {
                		// The table is indexed by position within the block of 12 and is shown as
                		// the denominator.
                		byte[] totals = new byte[] {10, 9, 8, 10, 9+4, 8+3, 9+4, 10+2, 9+4, 8+3, 9+4, 10+2 };
                		
                		string = "" + gameState[ 33 ] + "/" + totals[gameState[ 18 ] % 12 ];
                	}
                	else if( id == -2004 ) {
                		
                    	string = rankNames[ 2 ];
                	}
                	else if( id == -2005 ) {
                				
                    	string = rankNames[ stageRecords[ gameState[ 18 ] * 3 + 2 ] ];
                	}
                	else if( id == -2006 ) {
                		
                		string = String.valueOf( stageRecords[ gameState[ 18 ] * 3 + 1 ] );
                		
                    } else if( id == -2007 ) {
                    						                    	
                    	string = String.valueOf( gameState[23] );
                    } else if( id == -2008 ) {
                    	
                		string = getString( gameState[16] == 3 ? 340 : 336 );
                    } else if( id == -4000 ) {
                    	
                    	// The file is read only while moreGamesState is 0. It is left at 1, 2 or 3
                    	// depending on how far parsing got, so later frames reuse moreGamesInfo.
                    	if( moreGamesState == 0 ) {
                    		moreGamesState = 1;
                    		
                    		moreGamesInfo = new String[3];
                            
	                        try {
	                        	InputStream dis = openResource( getClass(), "/url.dat" );
	                        	
	                        	if( dis != null ) {
	                        	
	                            int header = dis.read();
	                            
	                            boolean hasURL;
	                            
	                            // The header byte packs two fields. Bit 7 says each entry carries
	                            // its own URL, and bits 4 to 6 give the entry count (0 to 7). For
	                            // example 0xA0 means URLs are present and there are 2 entries.
	                            hasURL = ( ( header & 128 ) >> 7 ) == 1;
	                            
	                            int entryCount = ( header & 112 ) >> 4;
	                            
	                            if(entryCount>0)
	                            {
	                                // Each entry holds a 2-byte language code, then a title and a
	                                // paragraph, each prefixed by a one-byte length. When bit 7 is
	                                // set, a length-prefixed URL follows too. The first entry is
	                                // always taken, and a later one overwrites it only when its
	                                // code equals languageCodes[languageIndex].
	                                for ( int entry=0; entry < entryCount; entry++)
	                                {
	                                    
	                                    byte[] bytes = new byte[2];
	                                    dis.read(bytes);
	                                    String lang = new String(bytes);
	                                    
	                                    System.out.println("MyLang " + lang);
	                                    
	                                    // el primer idioma o el idioma seleccionado
	                                    boolean useEntry = (entry==0) || (languageCodes!=null && lang.equals(languageCodes[languageIndex]));
	                                    
	                                    
		                                int titleLength = dis.read();
	
		                                byte[] title = new byte[titleLength];
	
		                                dis.read(title);
	                                    
	                                    if(useEntry)
	                                    {
	                                        moreGamesInfo[0] = new String(title);
	                                        System.out.println("MyMenu " + moreGamesInfo[0]);
	                                    }
	                            
	                                int textLength = dis.read();
	
		                                byte[] paragraph = new byte[textLength];
	
	                                    dis.read(paragraph);
	                                    
	                                    if(useEntry)
	                                    {
	                                        moreGamesInfo[1] = new String(paragraph);
	                                        
	                                        System.out.println("MyText " + moreGamesInfo[1]);
	                                        moreGamesState = 2;
	                                    }
	                                
	                                if( hasURL ) {
		                                
		                                int urlLength = dis.read();
		                                
		                                byte[] url = new byte[urlLength];
		                                dis.read(url);
		                                    
		                               if(useEntry)
		                                {
		                                    moreGamesInfo[2] = new String(url);
		                                        
		                                        System.out.println("MyLangURL " + moreGamesInfo[2]);
		                                        
		                                        moreGamesState = 3;
		                                }
	                                }
	                                }
	                              // Without bit 7, one shared length-prefixed URL follows after
	                              // all the entries.
	                              if(!hasURL)
	                               {
	                              	// URL guardada directamente sin deteccion de lenguajes
	                                  byte[] bytes = new byte[dis.read()];
	                                  dis.read(bytes);
	                                  moreGamesInfo[2] = new String(bytes);
	                                  
	                                  System.out.println("MyURL " + moreGamesInfo[2]);
	                                  
	                                  moreGamesState = 3;
	                              }
	                              dis.close();
	                          }
	                        	}
	                      }
	                      catch(Exception e)
	                      {
	                      }
           			}
                    
                		string = moreGamesInfo[0];
                	}
                	else if( id == -4001)
                	{
                		if(moreGamesState == 3)
                			string = getString( 339 );
                		else
                			string = moreGamesInfo[1];
                	}
                	// Bit 26 of the flags word appends string 326 or 325, chosen by the readFlag
                	// value at bits 8 to 15. For example, 0x04000300 tests flag 3.
                	if( ( menuLayout[ 4 + item * 4 + 3 ] & 67108864 ) > 0 ) {
                		string = string + ": " + getString( appHost.readFlag( ( menuLayout[ 4 + item * 4 + 3 ] & 65280 ) >> 8) == 0 ? 326 : 325 );
                	}
                	
               }

                
                if(isItemEnabled(id)) 
                {
                    // The selected item is always drawn with style 2, and selectedBottom records
                    // its bottom edge.
                    y = drawMenuBlock(g, string, itemNumber, y, (selectedItem==item) ? 2 : menuLayout[ 4 + item * 4 + 2 ], pass == 1);
                    
                    if(selectedItem==item)
                        selectedBottom = y - startMenu;
                }
            }
	            	
            if(pass==0) {
            	
            			menuHeight =  y-startMenu;
            }
	
	        String menuTitle;
	        
	        
	        if(refreshMenuText) {
	        	
	        	
	            int titleId = menuLayout[0];
	            
	            if(titleId == -4000) {
	            	menuTitle = moreGamesInfo[0];
	            } else menuTitle = getString(titleId);
	        } else menuTitle = null;
	    
	        
	        
	        if(pass==1) {
	            
	            
	            g.setColor( ( 68 << 16 ) | ( 119 << 8 ) | ( 238 << 0 ) );
		        
		        // The title band is repainted so items scrolled upward slide under it.
		        g.fillRect(0,menuTop,240,titleHeight+7);
		        final int aimG = menuTop;
		        
		        g.drawImage(icons[22], 40-icons[20].getWidth() + 7, aimG, Graphics.LEFT | Graphics.TOP);
	        }
	        
	        drawMenuBlock(g, menuTitle, 0, menuTop + ((titleHeight - gameState[11])>>1)+2, 3, pass==1);
	        
	        if(pass==1)
	        {
	            g.setClip(0,0,240,menuTop+nextSectionTop+listViewHeight);
	            
	            // The side tiles overlap by a quarter of their height and are clipped to the menu
	            // area.
	            for(int m=-3;m<listViewHeight;m += ( icons[20].getHeight() * 3 ) >> 2 ) {
	                g.drawImage(icons[20],40,menuTop+nextSectionTop+m,Graphics.RIGHT | Graphics.TOP);
	                g.drawImage(icons[21],200,menuTop+nextSectionTop+m,Graphics.LEFT | Graphics.TOP);
	            }
	            
	            g.setClip(0,0,240,320);
	            
	            g.drawImage(icons[23], (240-icons[23].getWidth())>>1, menuTop+nextSectionTop+listViewHeight, Graphics.LEFT | Graphics.TOP);
	            
	            // Flechas de desplazamiento
	            if((gameState[17]&0x8)==0x8 && menuHeight > menuVisibleHeight)
	            {
	                final int m=gameState[12]>>1;
	                
	                final int x = (80-icons[20].getWidth())>>1;
	                
	                g.setColor(0x440011);
	                
	                if(gameState[4]!=0) {
		                for(int i=0;i<m;i++)
		                	g.drawLine(x-i,menuTop+nextSectionTop+i, x+i, menuTop+nextSectionTop+i);
	                }	
	                
	                if(gameState[4]!=(menuHeight - menuVisibleHeight) << 8) {
		                for(int i=0;i<m;i++)
		                	g.drawLine(x-i,menuTop+nextSectionTop+listViewHeight-i-1, x+i, menuTop+nextSectionTop+listViewHeight-i-1);
	                }
	            }
	        }
        }
        
        }
		
		// Pie de pantalla
        g.drawImage(icons[19], 0, 320 - footerHeight, Graphics.LEFT | Graphics.TOP);
	}
	 
	/**
     * Dibuja un bloque de texto del menu y devuelve la siguiente posicion vertical.
     */
	private int drawMenuBlock( Graphics g, String text, int slot, int y, int style, boolean paint ) {
		
		 	int posY = y;
		 	
				
			if( text != null ) {
				
				// The text is wrapped to 152 px into wrappedLines[slot]. A null text reuses wrappedLines[slot]
				// from an earlier call with the same slot.
				wrapText( text, slot, 152 );
			}
			
			// These styles take 1 px of padding above and below.
			boolean padded = style == 1 || style == 2 || style == 4 || style == 7 || style == 8 || style == 5 || style == 6;
			
			
			if( padded ) {
				posY++;
			}
			
			if( paint ) {
	            
				int fillColor = -1;
				
				// Styles 3 and 8 get no background fill.
				if( style == 1 ) {
                    fillColor = 85 << 16 | 68 << 8 | 68 << 0;
                } else if( style == 2 ) {
             	   
                    fillColor = 221 << 16 | 17 << 8 | 51 << 0;
                } else if( style == 0 || style == 4 || style == 7 ) {
                	
                    fillColor = 0x445599;
                } else if( style == 5 ) {
                    fillColor = 34 << 16 | 170 << 8 | 68 << 0;
                } else if( style == 6 ) {
                    fillColor = 170 << 16 | 34 << 8 | 68 << 0;
                }
				
				if( fillColor != -1 ) {
					
					g.setColor( fillColor );
					
		            // fondo del bloque
					g.fillRect( ((super.getWidth()-160)>>1), posY, 160, wrappedLines[slot].length * (gameState[11] + 1) - 1 );
	            
				}
				
				
	            for(int line=0;line<wrappedLines[slot].length;line++)
	            {
	                int lineX = (super.getWidth()-160)>>1;

	                if( paint ) {
	                
		                if(style == 8) { //align right    
		                    // Style 8 right-aligns each line within the 152 px wrap width.
		                    lineX += 152 - measureText( wrappedLines[slot][line] );
		                }

		                
		               drawText( g, wrappedLines[slot][line], lineX +4, posY-1, Graphics.LEFT | Graphics.TOP );
	                }
	                posY += gameState[11] + 1;
	            }
	            
			} else
				posY += wrappedLines[slot].length * ( gameState[11] + 1 );
	            
			// The return value is y + n * (gameState[11] + 1) - 1, plus 2 for padded styles. For
			// example, 2 lines of height 10 in style 1 give y + 23.
			posY--;
			
			if(padded) {
	            posY++;
			}
			
			// Style 7 takes no vertical space.
			if( style == 7 ) posY = y;
			
			return posY;
	}



    private void startKeyRound() {
        keyRound = true;
        gameState[34] = 0;
        gameState[35] = 0;
        // Clears the per-slot marks that updateScreen ages and fades.
        for (int i = 0; i < 16; i++) {
            gameState[42 + i] = 0;
        }
        // From stage 12 on, each call appends keySequence[1] to the sequence, so laneKeyCounts[1] grows by
        // one per round.
        if (gameState[18] >= 12) {
            keySequence[laneKeyCounts[1]] = keySequence[1];
            laneKeyCounts[1]++;
        }
        gameState[29] = 1;
        updateStageLimits();
    }

    private void startBalanceRound() {
        balanceRound = true;
        // (r << 1) - 1 turns 0/1 into -1/+1, so the balance starts at half the ±65536 limit on
        // either side.
        gameState[36] = ((GameMidlet.randomInt(2) << 1) - 1) * 32768;
        gameState[37] = 0;
        gameState[38] = 0;
        gameState[39] = 0;
        gameState[40] = 0;
        gameState[41] = 0;
        gameState[29] = 2;
        updateStageLimits();
    }

    private void moveForward(long dt, int state) {
        // Command 388 freezes all movement and scoring.
        if (currentMenuId == 388) {
            return;
        }
        switch (state) {
            case 1:
            case 3: {
                if (gameState[9] > 0) {
                    // While gameState[9] is positive, time runs slowed. At 1000 the factor is
                    // 32/256 (1/8 speed) and near 0 it is 128/256 (1/2). The counter drains by the
                    // slowed dt.
                    dt = dt * (128 - gameState[9] * 96 / 1000) >> 8;
                    gameState[9] = (int) (gameState[9] - dt);
                }
                // timerStep feeds the timer (gameState[0]) and keeps the slowdown but not the boost. cameraStep
                // moves the camera and gets up to 1.25x: with gameState[20] at its 72000 cap, (256
                // + 64) >> 8.
                int timerStep = (int) dt;
                long cameraStep = dt * (256 + (gameState[20] << 6) / 72000) >> 8;
                if (currentEvent != -1) {
                    int eventStart = readShort(currentEvent + 1) * 50;
                    int type = stageData[currentEvent];
                    int eventLength = (stageData[currentEvent + 3] & 0xff) * 50;
                    if (playTime >= eventStart) {
                        if (type == 3 || type == 2) {
                            // Tiles of type 2 and 3 hold the camera at their centre. cameraStep is clamped
                            // so one step never passes it, and at the exact centre both camera and
                            // timer stop. updateScreen nudges playTime past the centre so toCentre goes
                            // negative and the hold ends.
                            int toCentre = eventStart + (eventLength >> 1) - playTime;
                            if (toCentre != 0) {
                                if (toCentre > 0) {
                                    if (cameraStep > toCentre) {
                                        cameraStep = toCentre;
                                    }
                                }
                            } else {
                                timerStep = 0;
                                cameraStep = 0;
                            }
                        } else if (type == 4) {
                            // Scores only on the single step that crosses the tile's end eventStart + eventLength,
                            // so each type-4 tile is judged once.
                            if (splitEvent == currentEvent && (balanceRound || keyRound) && (playTime < eventStart + eventLength) && (playTime + cameraStep >= eventStart + eventLength)) {
                                int recordPos = 4;

                                int stageColumn = (gameState[18] % 4);
                                int difficulty = (gameState[18] / 4 % 3);
                                int baseScore;

                                if (gameState[18] == -1) {
                                    baseScore = 2000;
                                } else {
                                    // recordPos starts past a 4-byte header and skips stageColumn groups, each
                                    // scoreTable[n] records of 4 bytes long.
                                    for (int n = 0; n < stageColumn; n++) {
                                        recordPos += scoreTable[n] << 2;
                                    }
                                    int matched = -1;
                                    // The loop walks 4-byte records until it has passed the
                                    // (gameState[10] + 1)-th one whose mask byte (+3) has the bit
                                    // for difficulty. After it, recordPos - 4 .. recordPos - 1 are that record: two
                                    // message indices (-1 for none), base score / 50, and the
                                    // mask.
                                    while (matched < gameState[10]) {
                                        if ((scoreTable[recordPos + 3] & (1 << difficulty)) != 0) {
                                            matched++;
                                        }
                                        recordPos += 4;
                                    }
                                    baseScore = (scoreTable[recordPos - 2] & 0xff) * 50;
                                }
                                int rate;
                                if (state == 1) {
                                    int accuracy;
                                    if (balanceRound) {
                                        int balanceScore;
                                        if (gameState[36] > 0) {
                                            // |gameState[36]| within 65536 maps to 100 at centre,
                                            // 50 at ±32768 and 0 at the clamp. accuracy then spans
                                            // -90..90, like the hand-played average hit
                                            // below.
                                            balanceScore = 100 - ((gameState[36] * 100) >> 16);
                                        } else {
                                            balanceScore = 100 + ((gameState[36] * 100) >> 16);
                                        }
                                        accuracy = ((balanceScore - 50) * 90) / 50;
                                    } else {
                                        accuracy = ((gameState[35] / laneKeyCounts[1]) - 50) * 90 / 50;
                                    }
                                    if (accuracy >= 0) {
                                        // Rounds up to a multiple of 7 with a floor of 14. For
                                        // example, accuracy 0 gives 14 and accuracy 90 gives 98,
                                        // so rate / 7 always fits a nibble.
                                        rate = ((accuracy + 14) / 7) * 7;
                                        gameState[33]++;
                                    } else {
                                        rate = 0;
                                    }
                                    // rate 0 selects messages[33]. Otherwise 432 - rate / 26 gives
                                    // 32 for 14..25, 31 for 26..51, 30 for 52..77 and 29 for
                                    // 78..98.
                                    wrapText(messages[(rate == 0 ? 433 : 432 - rate / 26) - 400], 11, 160);
                                    gameState[8] = 40;
                                } else if ((rate = ((stageData[currentEvent + 4 + ((stageData[currentEvent + 4] > 5) ? 4 : 2)] >> 4) & 0xf) * 7) != 0) {
                                    String resultText = messages[scoreTable[recordPos - 4]];
                                    if (scoreTable[recordPos - 3] != -1) {
                                        resultText = resultText + " + " + messages[scoreTable[recordPos - 3]];
                                    }

                                    wrapText(resultText, 11, 160);
                                    gameState[8] = 50;
                                }
                                gameState[10]++;
                                if (rate != 0) {
                                    // eventStart % 7 adds -4..+2 depending on the tile position. For
                                    // example, rate 98 at eventStart % 7 == 6 gives 100 points.
                                    int points = rate + eventStart % 7 - 4;
                                    if (state == 3 && points >= 75 && !balanceRound) {
                                        gameState[9] = 1000;
                                    }
                                    // gameState[26] is pending score that updateScreen drains into
                                    // gameState[1]. gameState[21] is the speed-boost target,
                                    // capped at 72000 below. The multiplier in gameState[19] goes
                                    // up to 8.
                                    gameState[26] += (points * baseScore) / 100 * gameState[19];
                                    gameState[21] += (points * baseScore) / 100 * gameState[19];
                                    scorePopup = String.valueOf((points * baseScore) / 100) + " X " + String.valueOf(gameState[19]);
                                    if (gameState[21] > 72000) {
                                        gameState[21] = 72000;
                                    }
                                    if (gameState[19] < 8) {
                                        gameState[19]++;
                                    }
                                    if (state == 1) {
                                        gameState[2] = 19;
                                    }
                                } else {
                                    // A miss drops pending score, resets the multiplier to 1 and
                                    // the boost target to 0, and starts the gameState[25]
                                    // countdown that updateScreen checks at 40.
                                    gameState[26] = 0;
                                    scorePopup = String.valueOf(baseScore >> 1) + " X " + String.valueOf(gameState[19]);
                                    gameState[3] = 30;
                                    gameState[19] = 1;
                                    gameState[21] = 0;
                                    gameState[25] = 80;
                                }
                                gameState[7] = 60;
                                gameState[27] = measureText(scorePopup);
                                if (state == 1) {
                                    // result mark: counter in the low bits, rating in the high nibble
                                    byte mark = (byte) (laneOrder[(rate != 0) ? 1 : 0] + 1 | rate / 7 << 4);

                                    byte markCount = stageData[currentEvent + 4];
                                    if (markCount > 5) {
                                        for (int markPos = 3; markPos < markCount; markPos += 5) {
                                            stageData[currentEvent + 4 + 1 + markPos] = mark;
                                        }
                                    } else {
                                        stageData[currentEvent + 4 + 2] = mark;
                                    }
                                }

                                if (balanceRound) {
                                    gameState[29] = -1;
                                }
                            }
                        }
                    }
                }
                gameState[0] += timerStep;
                playTime = (int) (playTime + cameraStep);

                // gameState[22] follows the timer only before the final 5100 units. After that it
                // stays frozen as the finish time used by the HUD and by computeRank.
                if (state == 1 && playTime < stageLength - 5100) {
                    gameState[22] = gameState[0];
                }
                updateCamera();
                break;
            }
            default:
                break;
        }

    }

    private void showPrompt(long heldKeys, int textId) {
        //dialog
        final int textFocusShiftingSpeed = 0xF0,
                textFocusShiftingSpeedFast = 0x3C0;

        // The text is reloaded and measured only when the id changes. clearPrompt sets -1 so
        // the next call always reloads.
        if (textId != gameState[14]) {
            gameState[14] = textId;
            message = stripTildes(getString(textId));
            gameState[15] = measureText(message);
            gameState[4] = -(600 + textFocusShiftingSpeed);
            gameState[13] = 0;
            if (!dialogVisible) {
                clearSoftKeys();
            }
            promptConfirmed = false;
        }

        // After a manual scroll, auto-scroll waits 40 ticks (gameState[13]).
        if ((heldKeys & 0x10010L) != 0L) {
            gameState[4] += textFocusShiftingSpeedFast;
            gameState[13] = 40;
        } else if ((heldKeys & 0x20040L) != 0L) {
            gameState[4] -= textFocusShiftingSpeedFast;
            gameState[13] = 40;
        } else if (gameState[13] <= 0) {
            // Auto-scroll runs fast (2880, 11.25 px a tick) until 180 px, then slow (360, about
            // 1.4 px).
            if (gameState[4] < (180 << 8)) {
                gameState[4] += textFocusShiftingSpeed * 12;
            } else {
                gameState[4] += textFocusShiftingSpeed * 3 / 2;
            }
        } else {
            gameState[13]--;
        }

        // limit
        {
            // Precedence makes this (272 + gameState[15]) << 8, the full scroll span in 8.8 fixed
            // point. The modulo wraps the offset into [0, diff) as long as it is not below -diff.
            // The start value of -840 is well above that.
            int diff = 272 + gameState[15] << 8;
            gameState[4] = (gameState[4] + diff) % diff;
        }
    }

    private void clearPrompt() {
        gameState[14] = -1;
        promptConfirmed = false;
        message = null;
        if (!dialogVisible) {
            clearSoftKeys();
        }
    }

    private void setTrack(int track, boolean loop) {
        if (track == -1) {
            if (currentTrack != -1) {
                stopAllPlayers();
                currentTrack = -1;
            }
            return;
        }
        if (track != currentTrack) {
            if (currentTrack != -1) {
                stopAllPlayers();
            }
            currentTrack = track;
            // loop passes -1 as the count, otherwise 1. Asking for the current track never restarts
            // it.
            playSound(0, track, loop ? -1 : 1, false);
        }
    }

    private void updateScreen(int stateId, long heldKeys, long pressedKeys) {
        switch (stateId) {
            case 0:
                showPrompt(heldKeys, 350);
                if (promptConfirmed) {
                    gameState[25] = 40;
                    clearPrompt();
                    setStateMasked(1);
                    finishLoading();
                    return;
                }
                break;
            case 1:
            case 3: {
                if (!dialogVisible) {
                    int ph = (gameState[18] / 4 % 3);
                    if (gameState[18] != -1 && ph != 0) {
                        if (ph == 1) {
                            setTrack(62, true);
                        } else {
                            setTrack(63, true);
                        }
                    } else {
                        setTrack(61, true);
                    }
                }
                if (playTime < stageLength) {
                    if (gameState[20] != gameState[21]) {
                        // Eases by a quarter of the gap. The extra +1 closes positive gaps under
                        // 4, where >> 2 would give 0.
                        gameState[20] += (gameState[21] - gameState[20]) >> 2;
                    }
                    if (gameState[20] < gameState[21]) {
                        gameState[20]++;
                    }

                    if (gameState[2] != 0) {
                        gameState[2]--;
                    }

                    if (gameState[5] != 0) {
                        gameState[5]--;
                    }
                    if (gameState[25] != 0 && currentRecord >= 3) {
                        gameState[25]--;
                        if (gameState[18] >= 12 && gameState[25] == 40 && playTime > 5000) {
                            setStateMasked(5);
                            finishLoading();
                        }
                    }
                    if (gameState[6] >= 256 && gameState[6] < 512) {
                        gameState[6] += 13;
                    }
                    if (gameState[7] > 0) {
                        if (gameState[7] <= 10) {
                            // Over the last 10 ticks, pending score is paid out in equal parts. At
                            // gameState[7] == 1 the remainder goes in whole, so nothing is lost to
                            // rounding.
                            int part = gameState[26] / gameState[7];
                            gameState[1] += part;
                            gameState[26] -= part;
                        }
                        gameState[7]--;
                    }

                    if (gameState[8] > 0) {
                        gameState[8]--;
                    }

                    if (currentEvent != -1 && (stageData[currentEvent] == 3 || stageData[currentEvent] == 2)) {
                        int center = readShort(currentEvent + 1) * 50 + ((stageData[currentEvent + 3] & 0xff) * 50 >> 1) - playTime;
                        if (center == 0) {
                            showPrompt(heldKeys, 500 + (stageData[currentEvent + 4] & 0xff));
                            if (promptConfirmed) {
                                // Moves one unit past the centre so moveForward stops holding the
                                // camera.
                                playTime++;
                                clearPrompt();
                            }
                        }
                    } else if (gameState[29] != -1) {
                        if (playTime >= gameState[30]) {
                            if (gameState[29] == 2) {
                                // Once the position reaches ±65536 it stays there for the rest of
                                // the round.
                                if (gameState[36] != 65536 && gameState[36] != -65536) {
                                    gameState[36] += gameState[37] * 256 >> 8;
                                    if (gameState[36] > 65536) {
                                        gameState[36] = 65536;
                                    } else if (gameState[36] < -65536) {
                                        gameState[36] = -65536;
                                    } else {
                                        int tilS = gameState[18] == -1 ? 0 : gameState[18] / 4 % 3;
                                        int hw = (heldKeys & 0x10010L) != 0L ? -1
                                                : (heldKeys & 0x20040L) != 0L ? 1 : 0;

                                        // With gameState[18] == -1 the keys are overridden. It
                                        // steers back whenever position leaves ±8192 or velocity
                                        // leaves ±1024.
                                        if (gameState[18] == -1) {
                                            if (gameState[36] <= 8192 && gameState[37] <= 1024) {
                                                if (gameState[36] >= -8192 && gameState[37] >= -1024) {
                                                    hw = 0;
                                                } else {
                                                    hw = 1;
                                                }
                                            } else {
                                                hw = -1;
                                            }
                                        }

                                        int id;
                                        int cid;
                                        if (hw != 0) {
                                            if (hw != gameState[38]) {
                                                gameState[38] = hw;
                                                gameState[39] = 0;
                                            } else {
                                                gameState[39]++;
                                            }
                                            gameState[41] = 0;
                                            id = gameState[38];
                                            cid = gameState[39];
                                        } else {
                                            // When no key is held, a new drift is chosen after a
                                            // random 4..9 idle ticks. It pushes outward when
                                            // randomInt(8 - 2 * tilS) is 0, so later phases push
                                            // outward more often.
                                            if (gameState[41] > GameMidlet.randomInt(6) + 4) {
                                                gameState[41] = 0;
                                                if (GameMidlet.randomInt(8 - (tilS << 1)) == 0) {
                                                    gameState[40] = gameState[36] > 0 ? 1 : -1;
                                                } else {
                                                    gameState[40] = GameMidlet.randomInt(3) - 1;
                                                }
                                            } else {
                                                gameState[41]++;
                                            }
                                            gameState[39] = 0;
                                            id = gameState[40];
                                            cid = gameState[41];
                                        }

                                        // The velocity cap doubles per phase. For example, phase 2
                                        // gives 4096, or 4520 from stage 12 on.
                                        int maxSpeed = (gameState[18] >= 12 ? 1130 : 1024) << tilS;
                                        gameState[37] += id * (64 + cid * 32);

                                        if (gameState[37] > maxSpeed) {
                                            gameState[37] = maxSpeed;
                                        } else if (gameState[37] < -maxSpeed) {
                                            gameState[37] = -maxSpeed;
                                        }
                                    }
                                }
                                gameState[6] = 256;
                            } else {
                                // Slot layout: bits 24+ are the fade age (it grows until 20), bits
                                // 8..23 the scaled offset, and bits 0..7 the hit value.
                                for (int i = 0; i < laneKeyCounts[1]; i++) {
                                    if (gameState[42 + i] >> 24 < 20 && gameState[42 + i] >> 24 != 0) {
                                        //fade out
                                        gameState[42 + i] += 16777216;
                                    }
                                }
                                if (gameState[34] < laneKeyCounts[1]) {
                                    int k = -1;
                                    // This is the slot under the camera. For example, a 1000-unit
                                    // window with 4 slots and the camera 600 in gives i = 2.
                                    int i = (playTime - gameState[30])
                                            * laneKeyCounts[1] / (gameState[31] - gameState[30]);

                                    if (gameState[18] != -1) {
                                        if ((pressedKeys & 0x40004L) != 0L) {
                                            k = 0;
                                        } else if ((pressedKeys & 0x80100L) != 0L) {
                                            k = 1;
                                        } else if ((pressedKeys & 0x10010L) != 0L) {
                                            k = 2;
                                        } else if ((pressedKeys & 0x20040L) != 0L) {
                                            k = 3;
                                        }
                                    }
                                    // A slot passed without a key counts as a miss: age 1, hit 0.
                                    if (gameState[18] != -1 && k == -1) {
                                        if (i > gameState[34]) {
                                            gameState[42 + i - 1] = 16842496;
                                            gameState[34] = i;
                                            gameState[5] = 5;
                                            gameState[24] = 16711680;
                                        }
                                    } else if (i >= gameState[34]) {
                                        int s = (gameState[31] - gameState[30]) / laneKeyCounts[1];
                                        int offset = playTime - gameState[30] - i * s - (s >> 1);
                                        int r = -1;
                                        // A wrong key scores 0. With gameState[18] == -1 no key is
                                        // read (k stays -1), so a slot is scored as soon as offset
                                        // passes -25, unless the expected key is -1.
                                        if ((gameState[18] != -1 || offset <= -25) && k != keySequence[gameState[34]]) {
                                            if (gameState[18] != -1) {
                                                r = 0;
                                            }
                                        } else {
                                            //success attempt
                                            int hit;
                                            if (offset < 0) {
                                                // The hit is 100 at the slot centre and falls
                                                // linearly to 0 at ±s/2. For example, s = 200 and
                                                // offset -50 give 50.
                                                hit = 100 + 100 * offset / (s >> 1);
                                            } else {
                                                hit = 100 - 100 * offset / (s >> 1);
                                            }
                                            gameState[35] += hit;
                                            r = hit;
                                        }
                                        if (r != -1) {
                                            gameState[42 + i] = r | ((offset << 8) / (s >> 1) & 0xffff) << 8 | 0x1000000;
                                            gameState[34] = i + 1;
                                            gameState[5] = 5;
                                            // Blends the flash colour from 0xFF0100 at hit 0 to
                                            // 0x01FF00 at hit 100.
                                            int K = r * 255 / 100;
                                            gameState[24] = 16711680 - (K * K >> 8) * 65536
                                                    + (255 - ((255 - K) * (255 - K) >> 8)) * 256;
                                        }
                                    }
                                }
                            }
                        } else if (gameState[29] == 2 && playTime >= gameState[30] - 1000 && playTime <= gameState[30]) {
                            // Fades gameState[6] from 0 to 256 over the 1000 units before the
                            // window opens.
                            gameState[6] = (playTime - gameState[30] + 1000 << 8) / 1000;
                        }
                    }

                    if (gameState[3] > 0) {
                        gameState[3]--;
                        return;
                    }
                    break;
                }
                // State 1 saves the final score in gameState[23] before dispatching.
                if (stateId == 1) {
                    gameState[23] = gameState[1];
                    dispatchCommand(1073741831);
                    return;
                }
                showMenu(gameState[18] < 12 ? 328 : 292);
                break;
            }
            case 4:
                showPrompt(heldKeys, 351);
                if (promptConfirmed) {
                    clearPrompt();
                    setStateMasked(gameState[16]);
                    finishLoading();
                    return;
                }
                break;
            case 5:
                showPrompt(heldKeys, 352);
                if (promptConfirmed) {
                    clearPrompt();
                    gameState[23] = gameState[1];
                    dispatchCommand(1073741831);
                    return;
                }
                break;
            default:
                break;
        }
    }

    private int computeRank() {
        if (gameState[18] == -1) {
            return 0;
        }

        int time, limit;
        int progress;
        if (playTime > stageLength - 5100) {
            time = gameState[22];
            progress = 16384;
        } else {
            time = gameState[0];
            progress = (playTime << 14) / (stageLength - 5100);
        }
        // A slight curve that keeps both ends: 16384 stays 16384, and 8192 becomes 7936.
        progress = (progress * 15) + (progress * progress >> 14) >> 4;
        for (int i = 0; i < 5; i++) {
            // At full progress the threshold is rankTimeLimits * 100. The first threshold above the
            // elapsed time decides the rank, and 5 is returned if none is.
            limit = rankTimeLimits[gameState[18] * 5 + i] * progress * 25 >> 12;
            if (time < limit) {
                return i;
            }
        }
        return 5;
    }

    private static void formatTime(int millis) {
        // Equal to the input unless it is 2^23 or more, where the high bits are lost.
        millis = ((millis << 8) / 256);
        // Minutes are a single digit and wrap after 9. For example, 83456 gives "1:23.4".
        timeDigits[0] = (char) (48 + (millis / (60000) % 10));
        timeDigits[1] = ':';
        timeDigits[2] = (char) (48 + (millis / (10000) % 6));
        timeDigits[3] = (char) (48 + (millis / (1000) % 10));
        timeDigits[4] = '.';
        timeDigits[5] = (char) (48 + (millis / (100) % 10));
    }

    private void drawHud(Graphics g, int layer) {
        //drawing
        if (layer == 2) {
            g.drawImage(icons[12], 240 - icons[12].getWidth(), 0, Graphics.LEFT | Graphics.TOP);

            if (gameState[7] > 20) {
                int popupX = 120, popupY = 80;
                if (gameState[7] > 50) {
                    // gameState[7] runs 60 to 0. From 60 to 50 the popup slides in from x = -120
                    // to 120. Below 30 it either flies toward the score corner (reaching 180, 18
                    // at 20) or drops off the bottom when nothing is pending.
                    popupX = 120 - (240) * (gameState[7] - 50) / 10;
                } else if (gameState[7] < 30) {
                    if (gameState[26] != 0) {
                        popupX = 120 - (60) * (gameState[7] - 30) / 10;
                        popupY = 80 + (62) * (gameState[7] - 30) / 10;
                    } else {
                        popupY = 80 - (320) * (gameState[7] - 30) / 10;
                    }
                }
                g.setClip(0, 18, 240, 320);
                g.setColor(0xFF4400);
                g.fillRect(popupX - (gameState[27] >> 1) - 10, popupY - (gameState[12] >> 1) - 5, gameState[27] + 20, gameState[12] + 10);
                g.setClip(0, 0, 240, 320);

                drawText(g, scorePopup, popupX, popupY - 4 - (gameState[12] >> 1), Graphics.HCENTER | Graphics.TOP);
            }

            int score = gameState[1];
            // Only the low six digits are shown.
            for (int i = 0; i < 6; i++) {
                scoreDigits[5 - i] = (char) (48 + score % 10);
                score /= 10;
            }

            g.drawImage(icons[15], super.getWidth() - icons[15].getWidth(), 6, Graphics.LEFT | Graphics.TOP);
            drawGlyphs(g, scoreDigits, 20 + super.getWidth() - 24, 14 - (gameState[12] >> 1), Graphics.RIGHT | Graphics.TOP);
            // While dialog 509 is up, bit 8 of gameState[17] hides the time and rank.
            if (gameState[14] != 509 || (gameState[17] & 8) == 0) {
                formatTime(((playTime > stageLength - 5100) ? gameState[22] : gameState[0]));
                drawGlyphs(g, timeDigits, 20 + super.getWidth() - 117, 18 - (gameState[12] >> 1), Graphics.RIGHT | Graphics.TOP);
            }

            //rank code
            if (gameState[18] < 12) {
                g.drawImage(icons[13], 0, 6, Graphics.LEFT | Graphics.TOP);
                if (gameState[14] != 509 || (gameState[17] & 8) == 0) {
                    String rankText = rankNames[computeRank()];
                    drawPlainTextIfVisible(g, rankText, 29 - (measureText(rankText) >> 1), 21 - (gameState[12] >> 1), Graphics.LEFT | Graphics.TOP);
                }
            }
        }

        // pointer trail
        if (layer == 3 && (recordKind == 52 || recordKind == 53 || recordKind == 71)) {
            int dx = (bonePositions[38] * 10 >> 8) + actorX - viewX;
            int dy = (bonePositions[39] * 10 >> 8) + viewY - actorY;

            // The mapping is 240 px per 6000 world units, with y flipped so up is up on screen.
            int tx = (super.getWidth() >> 1) + dx * 240 / 6000;
            int ty = (super.getHeight() >> 1) - dy * 240 / 6000;

            for (int i = 71; i >= 0; i--) {
                int tx1 = tx - i * 240 / 864,
                        tx2 = ty - i * (GameMidlet.randomInt(120) - 30) / 864;
                if (i < 36) {
                    g.setColor(16777215 - 1 * ((i << 8) / 36));
                } else {
                    g.setColor(16776960 - 66048 * ((i - 36 << 7) / 36));
                }
                g.drawLine(tx1, tx2, tx1, tx2);
            }
        }
    }



	private void drawPlayScreen(Graphics g, int stateId) {
		int shakeX = 0, shakeY = 0;
		// screen shake applied to the scene while it is painted
		if (gameState[3] != 0) {
			shakeX = (GameMidlet.randomInt(7) - 3) * 600 * 10 / 240;
			shakeY = (GameMidlet.randomInt(10) - 5) * 600 * 10 / 240;
		}
		// While gameState[18] is below 12, the rating picks the mode: 0 keeps 102, 1 or 2 gives
		// 103, and 3 or more gives 104.
		if (this.recordKind == 102 && gameState[18] < 12) {
			int rating;
			if ((rating = computeRank()) == 0) this.recordKind = 102;
			else if (rating < 3) this.recordKind = 103;
			else this.recordKind = 104;
		}
		// The shake is added only for the duration of paintScene and then undone, so viewX and
		// viewY never drift. Each random unit moves the scene 25 units (600*10/240).
		viewX -= shakeX;
		viewY -= shakeY;
		paintScene(g, 0, 0, 240, 320);
		viewX += shakeX;
		viewY += shakeY;
		g.setClip(0, 0, 240, 320);
		switch (stateId) {
			case 0:
			case 1:
			case 4:
			case 5: {
				// bannerDistance is the distance of gameState[6] from 256. For example, 128 gives bannerDistance 128, and
				// 256 gives 0.
				int bannerDistance = (gameState[6] < 256) ? 256 - gameState[6] : gameState[6] - 256;
				// From 512 on, the slide is 0 and the dock sits fully up. At gameState[6] == 256
				// the slide is 256, so the dock is pushed off the bottom while the banner shows.
				int hudSlideOff = (gameState[6] < 512) ? 256 - bannerDistance : 0;
				// banner sliding in above the dock
				if (gameState[6] > 0 && gameState[6] < 512) {
					// The + binds before >>, so this is the mean of the dock height and the banner
					// height.
					int bannerOff = gameState[32] + icons[0].getHeight() >> 1;
					// Centres the two banner halves, drawn side by side.
					int bx = 240 - (icons[0].getWidth() << 1) >> 1;
					int bannerY = 320 - bannerOff + (bannerOff * bannerDistance >> 8);
					int bannerShakeX = 0, bannerShakeY = 0;
					if (gameState[36] == 65536 || gameState[36] == -65536) {
						bannerShakeX = GameMidlet.randomInt(7) - 3;
						bannerShakeY = GameMidlet.randomInt(10) - 5;
					}
					g.translate(bannerShakeX, bannerShakeY);
					g.drawImage(icons[0], bx, bannerY + 0, Graphics.LEFT | Graphics.TOP);
					g.drawImage(icons[1], bx + icons[0].getWidth() - 1, bannerY + 0, Graphics.LEFT | Graphics.TOP);
					// gameState[36] is fixed point with 65536 as one. A value of ±65536 maps to ±49
					// px of red, growing left of 120 or right of it, and makes the banner shake.
					int balanceBar = gameState[36] * 49 >> 16;
					if (gameState[6] == 256) {
						g.setColor(0x00ff0000);
						if (gameState[36] < 0) {
							g.fillRect(119 + balanceBar, bannerY + 12, -balanceBar, 10);
						} else {
							g.fillRect(120, bannerY + 12, balanceBar, 10);
						}
						g.setClip(0, 0, 240, 320);
					}
					g.translate(-bannerShakeX, -bannerShakeY);
				}
				int hudOff = gameState[32] + 19;
				int dockY = 320 - hudOff + (hudOff * hudSlideOff >> 8);
				int flashColor = -1;
				g.drawImage(icons[11], 0, dockY + 19, Graphics.LEFT | Graphics.TOP);
				if (gameState[5] != 0) flashColor = gameState[24];
				if (gameState[14] == 506 && (gameState[17] & 8) == 0) flashColor = 0x0000ff00;
				if (flashColor != -1) {
					g.setColor(flashColor);
					g.fillRect(15, dockY + 25, 41, 41);
				}
				if (gameState[14] != 507 || (gameState[17] & 8) != 0) {
					int barWidth = icons[14].getWidth();
					int barHeight = icons[14].getHeight();
					g.drawImage(icons[14], 0, dockY + 13, Graphics.LEFT | Graphics.TOP);
					g.setColor(0x00ff0000);
					// The red fill shrinks as gameState[20] rises. At 36000 it covers half the bar,
					// and at 72000 none.
					g.fillRect(0, dockY + 13, barWidth * (72000 - gameState[20]) / 72000, barHeight);
					g.drawLine(0, dockY + 13 - 1, barWidth, dockY + 13 - 1);
					g.drawLine(0, dockY + 13 + barHeight, barWidth, dockY + 13 + barHeight);
				}
				if (gameState[29] == 1 && gameState[6] != 256) {
					byte keyCount = laneKeyCounts[1];
					int j;
					// Negative offsets get a cubic ease. For j = -64: 64*64>>8 = 16, then
					// 16*-64>>11 = -1, so j becomes -65. keyCount must be non-zero, and so must
					// gameState[31] - gameState[30] on the next line.
					if ((j = playTime - gameState[30] - (gameState[31] - gameState[30]) / (keyCount << 1)) < 0) j += (j * j >> 8) * j >> 11;
					int xOff = -(j * 240 * keyCount) / ((gameState[31] - gameState[30]) * 5);
					for (int i = 0; i < keyCount; i++) {
						int keyX = 35 + xOff + i * 240 / 5, keyY = dockY + 25 + 20;
						// Each gameState[42+i] packs an animation step in the top byte, a signed
						// 16-bit x offset in bits 8 to 23, and a direction flag in the low byte (0
						// means downward). At step 20 the item is gone, and once the last one
						// reaches that step the row is switched off.
						if (gameState[42 + i] >> 24 < 20) {
							if (gameState[42 + i] >> 24 != 0) {
								keyX = 35 - (short) ((gameState[42 + i] >> 8) & 0xffff) * 240 / 2560;
								keyY += ((gameState[42 + i] >> 24) * 320 >> 8) * ((gameState[42 + i] & 0xff) == 0 ? 1 : -1);
							}
							if (i < gameState[34] && (gameState[42 + i] & 0xff) == 0) g.drawImage(icons[10], keyX - (icons[10].getWidth() >> 1), keyY - (icons[10].getHeight() >> 1), Graphics.LEFT | Graphics.TOP);
							else {
								int frame = keySequence[i];
								// Steps 1 to 9 use the second image set, icons[6..9], instead
								// of icons[2..5].
								if (gameState[42 + i] >> 24 != 0 && gameState[42 + i] >> 24 < 10) frame += 4;
								g.drawImage(icons[2 + frame], keyX - 12, keyY - 12, Graphics.LEFT | Graphics.TOP);
							}
						} else if (i == keyCount - 1) gameState[29] = -1;
					}
				}
				if ((gameState[2] & 4) == 0) g.drawImage(icons[16], icons[14].getWidth(), dockY, Graphics.LEFT | Graphics.TOP);
				break;
			}
			default:
				break;
		}
		if ((gameState[18] == -1 || stateId == 3) && (gameState[17] & 8) == 0) {
			// Anchor 24 is TOP|RIGHT, so half of the image hangs past the right edge.
			g.drawImage(icons[17], 240 - (icons[17].getWidth() >> 1), 22 + gameState[12], Graphics.RIGHT | Graphics.TOP);
		}
		if (gameState[8] > 0) {
			String[] s;
			int boxHeight = (s = wrappedLines[11]).length * (gameState[12] + 1) + 3;
			int boxY = 320 - boxHeight;
			if (stateId != 3) boxY -= gameState[32];
			else boxY -= gameState[11];
			g.setColor(39406);
			g.fillRect(38, boxY - 3, 164, boxHeight + 3);
			for (int i = 0; i < s.length; i++) {
				drawText(g, s[i], 120, boxY + 2 - 4 + i * (gameState[12] + 1), Graphics.HCENTER | Graphics.TOP);
			}
		}
		if (message != null) {
			// The popup slides in from the right as gameState[4] grows, 256 units per pixel.
			int messageX = 248 - (gameState[4] >> 8);
			int messageY = 106 - (gameState[11] >> 1);
			g.setColor(39406);
			g.fillRect(5 + messageX - 10, messageY - 5, gameState[15] + 20, gameState[11] + 10);
			drawText(g, message, messageX, messageY - 1, Graphics.LEFT | Graphics.TOP);
		}
	}

	private void loadImages() throws IOException {
		Image dockImage = GameMidlet.loadImage(52);
		// the dock background is composed into a single mutable image
		icons[11] = Image.createImage(dockImage.getWidth(), dockImage.getHeight());
		Graphics g = icons[11].getGraphics();
		g.drawImage(dockImage, 0, 0, Graphics.LEFT | Graphics.TOP);
		g.drawImage(GameMidlet.loadImage(53), 15, 6, Graphics.LEFT | Graphics.TOP);
		gameState[32] = icons[11].getHeight();
		icons[0] = GameMidlet.loadImage(40);
		icons[1] = GameMidlet.loadImage(41);
		setLoadProgress(15);
		icons[2] = GameMidlet.loadImage(45);
		icons[3] = GameMidlet.loadImage(47);
		icons[4] = GameMidlet.loadImage(44);
		icons[5] = GameMidlet.loadImage(46);
		icons[6] = GameMidlet.loadImage(49);
		icons[7] = GameMidlet.loadImage(51);
		icons[8] = GameMidlet.loadImage(48);
		icons[9] = GameMidlet.loadImage(50);
		setLoadProgress(20);
		icons[10] = GameMidlet.loadImage(42);
		icons[17] = GameMidlet.loadImage(43);
		icons[12] = GameMidlet.loadImage(54);
		icons[15] = GameMidlet.loadImage(55);
		icons[13] = GameMidlet.loadImage(56);
		icons[16] = GameMidlet.loadImage(57);
		setLoadProgress(25);
		// gradient bar image
		int barWidth = 236 - icons[16].getWidth();
		icons[14] = Image.createImage(barWidth, 5);
		Graphics barGraphics = icons[14].getGraphics();
		for (int i = 0; i < barWidth; i++) {
			// Starts at 0xFFFF00 and shifts by a fixed step, in 50 bands across the width.
			barGraphics.setColor(16776960 + i * 50 / barWidth * -262399);
			barGraphics.drawLine(i, 0, i, 4);
		}
		rankTimeLimits = GameMidlet.loadShorts(58);
		scoreTable = GameMidlet.loadBytes(59);
		// widest digit
		for (char c = '0'; c <= '9'; c++) {
			int digitWidth;
			// The widest digit becomes the fixed advance drawGlyphs uses, so numbers do not
			// jitter.
			if ((digitWidth = charWidth(c)) > gameState[28]) gameState[28] = digitWidth;
		}
		boneLinks = GameMidlet.loadBytes(68);
		boneLengths = GameMidlet.loadBytes(69);
		spriteVariants = GameMidlet.loadBytes(71);
		segmentTable = GameMidlet.loadBytes(70);
		animationData = GameMidlet.loadBytes(72);
		animationOffsets = GameMidlet.loadShorts(73);
		poseData = GameMidlet.loadBytes(74);
		setLoadProgress(30);
		byte[] sprites = GameMidlet.loadBytes(75);
		frameBoxes = new int[30][][];
		int pos = 0;
		for (int i = 0; i < 2; i++) {
			for (int segment = 0; segment < 15; segment++) {
				int sprite = segment + i * 15;
				// segmentTable holds big-endian 16-bit offsets into spriteVariants, 4 bytes per segment and
				// 2 per i.
				int variantList = (segmentTable[(segment << 2) + (i << 1)] & 0xff) << 8 | segmentTable[(segment << 2) + (i << 1) + 1] & 0xff;
				byte variantCount = spriteVariants[variantList];
				frameBoxes[sprite] = new int[variantCount][];
				for (int variant = 0; variant < variantCount; variant++) {
					// Header entries are 6 bytes each. Their count is at variantList, and each entry's
					// frame count sits at offset 2.
					byte frameCount = spriteVariants[variantList + variant * 6 + 2];
					frameBoxes[sprite][variant] = new int[frameCount << 2];
					for (int k = 0; k < frameCount << 2; k++) frameBoxes[sprite][variant][k] = sprites[pos++];
					int imgLen;
					// Java evaluates left to right, so the high byte is read first. A length of 0
					// means no image follows.
					if ((imgLen = (sprites[pos++] & 0xff) << 8 | sprites[pos++] & 0xff) != 0) {
						decodeImage(sprites, pos);
						pos += imgLen;
						createFrameImages(30, variantCount, sprite, variant, frameCount, frameBoxes);
					}
					// Progress runs from 30 toward 95. For example, segment = 14, variantCount = 2 and variant =
					// 1 give 30 + 29*65/30 = 92.
					setLoadProgress(30 + (segment * variantCount + variant) * 65 / (15 * variantCount));
				}
			}
		}
		finishLoading();
	}

	private void wrapText(String s, int slot, int width) {
		int h, spaceWidth;
		// A single line needs no split, and its '~' still becomes a space.
		if ((h = measureText(s)) <= width && s.indexOf('\n') == -1) {
			wrappedLines[slot] = new String[1];
			wrappedLines[slot][0] = stripTildes(s);
			return;
		}
		char[] str = s.toCharArray();
		spaceWidth = charWidth(' ');
		// first pass counts the lines, second pass fills them
		for (int pass = 0; pass < 2; pass++) {
			int lineCount = 0;
			int lineWidth = 0, wordChars = 0, lineStart = 0, wordWidth = 0;
			for (int pos = 0; pos < str.length; pos++) {
				if (str[pos] != ' ' && str[pos] != '\n') {
					if (str[pos] == '~') {
						// '~' is a non-breaking space
						wordWidth += spaceWidth;
					} else wordWidth += charWidth(str[pos]);
					wordChars++;
				}
				// end of a word
				if (pos == str.length - 1 || str[pos] == ' ' || str[pos] == '\n') {
					// A word that would pass the width starts a new line. The stored line excludes
					// the space before that word.
					if (lineWidth + wordWidth + spaceWidth > width) {
						int wordStart = pos - wordChars + (pos == str.length - 1 ? 1 : 0);
						if (lineWidth != 0) {
							if (pass == 1) wrappedLines[slot][lineCount] = new String(str, lineStart, (wordStart - 1) - lineStart);
							lineCount++;
						}
						lineStart = wordStart;
						lineWidth = 0;
					} else lineWidth = lineWidth + spaceWidth;
					lineWidth += wordWidth;
					wordWidth = 0;
					wordChars = 0;
					// end of the line
					if (pos == str.length - 1 || str[pos] == '\n') {
						if (pass == 1) wrappedLines[slot][lineCount] = new String(str, lineStart, pos - lineStart + (pos == str.length - 1 ? 1 : 0));
						lineStart = pos + 1;
						lineCount++;
						lineWidth = 0;
					}
				}
			}
			// Both passes make the same breaks, so the count from the first pass sizes the array
			// the second pass fills.
			if (pass == 0) wrappedLines[slot] = new String[lineCount];
		}
		for (int i = 0; i < wrappedLines[slot].length; i++) wrappedLines[slot][i] = stripTildes(wrappedLines[slot][i]);
	}

	private static String stripTildes(String s) {
		String replaced;
		for (; s.indexOf('~') != -1; s = replaced) {
			String replaceStr = " ";
			String strToReplace = "~";
			int i;
			if ((i = s.indexOf(strToReplace)) == -1) {
				replaced = s;
			} else {
				String strReplaced = new StringBuffer().append(s.substring(0, i)).append(replaceStr).toString();
				if (i != s.length() - strToReplace.length()) strReplaced = new StringBuffer().append(strReplaced).append(s.substring(i + strToReplace.length())).toString();
				replaced = strReplaced;
			}
		}
		return s;
	}

	private int measureText(String str) {
		int fontId = this.fontIndex;
		if (fontId < 0) return 0;
		String s = GameMidlet.fontChars[fontId];
		int w = 0;
		int length = str.length();
		char c;
		// Measures only up to the first '\n', using font2 widths.
		for (int i = 0; i < length && (c = str.charAt(i)) != '\n'; i++) {
			s.indexOf(c);
			w += font2.charWidth(c);
		}
		return w;
	}

	private int charWidth(char c) {
		// The +1 makes a character missing from fontChars read entry 0.
		return GameMidlet.fontWidths[fontIndex][GameMidlet.fontChars[fontIndex].indexOf(c) + 1];
	}

	private static void drawPlainText(Graphics g, String s, int x, int y, int anchor) {
		g.setFont(font);
		g.setColor(0);
		g.drawString(s, x, y, anchor);
	}

	private static void drawHighlightText(Graphics g, String s, int x, int y, int anchor) {
		g.setFont(font);
		if (s.equals("更多游戏")) g.setColor(255, 255, 0);
		else g.setColor(255, 255, 255);
		g.drawString(s, x, y, anchor);
	}

	// draws the text only when its line is near the screen
	private void drawText(Graphics g, String s, int x, int y, int anchor) {
		// Skips lines outside -80..400, a margin around the 320 px screen.
		if (y >= -80 && y <= 400) {
			drawHighlightText(g, s, x, y, anchor);
		}
	}

	private void drawPlainTextIfVisible(Graphics g, String s, int x, int y, int anchor) {
		if (y >= -80 && y <= 400) {
			drawPlainText(g, s, x, y, anchor);
		}
	}

	private void drawGlyphs(Graphics g, char[] c, int x, int y, int anchor) {
		int count = c.length, glyphX;
		// With n = 3 and advance 10, RIGHT starts at x-25 and puts glyph centres at x-25, x-15 and
		// x-5.
		if ((anchor & 8) != 0) glyphX = x - (gameState[28] * ((count << 1) - 1) >> 1);
		else if ((anchor & 1) != 0) glyphX = x - (gameState[28] * (count - 1) >> 1);
		else glyphX = x + (gameState[28] >> 1);
		// Clears LEFT, RIGHT and HCENTER, then centres each glyph on its slot.
		int glyphAnchor = anchor & ~0xd | 1;
		int glyphSet = GameMidlet.imageSlots[GameMidlet.fontOffsets[fontIndex] + 7];
		for (int i = 0; i < count; i++) {
			int glyph = GameMidlet.fontChars[fontIndex].indexOf(c[i]);
			g.drawImage(GameMidlet.frames[glyphSet][glyph], glyphX + i * gameState[28], y + GameMidlet.frameOffsets[glyphSet][(glyph << 1) + 1], glyphAnchor);
		}
	}

	private void updateCamera() {
		decodeCount = 0;
		currentEvent = -1;
		computePositionAt(playTime, 375, false);
		int nearX = actorX;
		int nearY = actorY;
		computePositionAt(playTime, 750, false);
		int farX = actorX;
		int farY = actorY;
		computePositionAt(playTime, 0, true);
		// Weighted average of the three samples with the last counted twice, (a + b + 2c) / 4. The
		// final computePositionAt must run last, since actorY is read after it.
		viewX = nearX + farX + (actorX << 1) >> 2;
		viewY = (nearY + farY + (actorY << 1) >> 2) - 2000;
		viewY += 500;
		actorY += 12;
	}

	private void loadStage(int stage) {
		this.loadedStage = stage;
		stageData = GameMidlet.loadBytes(GameMidlet.loadInts(92)[stage]);
		stageLength = readShort(0) * 50;
		loadStageTiles(stage);
		byte j = stageData[2];
		rowCache = new int[j * 11];
		for (int k = 0; k < j; k++) {
			rowCache[k * 11 + 0] = 0xffffff;
			rowCache[k * 11 + 3] = 0xffffff;
		}
		// updateCamera reads playTime, so it has to be zeroed first.
		playTime = 0;
		updateCamera();
		decodedPos = -1;
		splitEvent = -1;
		laneOrder = new byte[j];
		laneKeyCounts = new byte[j];
		keySequence = new byte[j * 32];
	}

	// returns the part after "<difficultyChar>:" up to the next '/', or the whole range
	private byte[] difficultyPart(byte[] bytes, int start, int length) {
		byte[] out = new byte[length];
		if (length > 5) {
			int partLength = 0;
			for (int m = 1; m < length; m++) {
				if (bytes[start + m - 1] == difficultyChar && bytes[start + m] == ':') {
					for (int m2 = m + 1; m2 < length && bytes[start + m2] != '/'; m2++) {
						out[m2 - m - 1] = bytes[start + m2];
						partLength = m2 - m;
					}
				}
			}
			// For the range "A:12/B:34" with difficultyChar 'B', this returns "34". With no match,
			// an empty match or length <= 5, the whole range is copied.
			if (partLength != length && partLength != 0) {
				byte[] part = new byte[partLength];
				for (int n = 0; n < partLength; n++) part[n] = out[n];
				return part;
			}
		}
		for (int l = 0; l < length; l++) {
			out[l] = bytes[start + l];
		}
		return out;
	}

	private int readShort(int i) {
		return ((stageData[i] & 0xff) << 8) | (stageData[i + 1] & 0xff);
	}



    private void decodeRecord(int pos, int inheritedTime, int inheritedX, int inheritedY) {
        // Skips the decode when this record was the last one decoded for the same loadedStage;
        // decodeCount counts only real decodes.
        if (decodedPos == pos && decodedStage == loadedStage)
            return;
        decodeCount++;
        decodedPos = pos;
        decodedStage = loadedStage;

        // --- header: type byte and flags byte ---
        recordKind = stageData[pos] & 0xFF;
        recordFlags = stageData[pos + 1] & 0xFF;
        // The top two flag bits give a repeat count of 1..4. It scales both the table duration and
        // the table movement.
        repeatCount = ((recordFlags >> 6) & 3) + 1;
        readPos = pos + 2;

        // --- duration: explicit byte, or taken from the animation table ---
        if ((recordFlags & 0x20) == 0) {
            if (recordKind >= 3)
                duration = (animationData[animationOffsets[recordKind - 3] + 2] & 0xFF) * 50 * repeatCount;
            else
                duration = 0;
        } else {
            duration = 50 * (stageData[readPos++] & 0xFF);
        }

        // --- start time ---
        startTime = inheritedTime;
        // The start time is inherited from the caller, normally the previous record's end. When
        // flag bit 0 is clear, an explicit short in units of 50 follows instead.
        if ((recordFlags & 1) == 0) {
            startTime = 50 * readShort(readPos);
            readPos += 2;
        }
        endTime = startTime + duration;

        // --- start position ---
        startX = inheritedX;
        startY  = inheritedY;
        // Likewise the start position is inherited unless flag bit 1 is clear; explicit
        // coordinates are shorts scaled by 10.
        if ((recordFlags & 2) == 0) {
            startX = readShort(readPos) * 10;
            readPos += 2;
            startY = readShort(readPos) * 10;
            readPos += 2;
        }

        // --- end position defaults to start position ---
        endX  = startX;
        endY = startY;

        // --- animated records add their movement, scaled by the repeat count ---
        if (recordKind >= 3) {
            int index = animationOffsets[recordKind - 3];
            byte facingFlags = animationData[index];
            // Flag bit 2 mirrors only the X movement; Y is applied unchanged.
            int facingSign = ((recordFlags & 4) == 0 ? 1 : -1);
            index += 3;

            int xFacing = (facingFlags & 0x30) >> 4;
            if (xFacing == 2) {
                endX += facingSign * (short) ((animationData[index] & 0xFF) << 8 | animationData[index + 1] & 0xFF) * 10 * repeatCount;
            } else if (xFacing == 1) {
                endX += facingSign * animationData[index] * 10 * repeatCount;
            }

            // The X delta's width in bytes equals xFacing (0, 1 or 2), so the Y delta starts right
            // after it.
            int yIndex = index + xFacing;
            int yFacing = (facingFlags & 0xC0) >> 6;
            if (yFacing == 2) {
                endY += (short) ((animationData[yIndex] & 0xFF) << 8 | animationData[yIndex + 1] & 0xFF) * 10 * repeatCount;
            } else if (yFacing == 1) {
                endY += animationData[yIndex] * 10 * repeatCount;
            }
        }

        // --- optional signed X offset (7 or 15 bits) ---
        if ((recordFlags & 8) != 0) {
            byte lead = stageData[readPos++];
            int delta;
            if ((lead & 1) == 1) {
                // Long form: the lead byte's upper seven bits become bits 8..14 and the next byte
                // bits 0..7, giving a 15-bit value whose bit 14 is the sign. Lead 0xFF with next
                // 0xFF gives 0x7FFF, which sign-extends to -1.
                delta = (lead & 0xFE) << 7 | stageData[readPos++] & 0xFF;
                if ((delta & 0x4000) != 0)
                    delta = (short) (delta | 0x8000);
            } else {
                // Short form: an arithmetic shift of the signed lead byte leaves a value in
                // -64..63, so lead 0xFE gives -1.
                delta = lead >> 1;
            }
            endX += delta * 10;
        }

        // --- optional signed Y offset (7 or 15 bits) ---
        if ((recordFlags & 0x10) != 0) {
            byte lead = stageData[readPos++];
            int delta;
            if ((lead & 1) == 1) {
                delta = (lead & 0xFE) << 7 | stageData[readPos++] & 0xFF;
                if ((delta & 0x4000) != 0)
                    delta = (short) (delta | 0x8000);
            } else {
                delta = lead >> 1;
            }
            endY += delta * 10;
        }

        // --- type-2 extra params ---
        if (recordKind == 2) {
            groundAngle = stageData[readPos++] * 5;
            groundHeight = (short) readShort(readPos) * 10;
            readPos += 2;
        }

        // Total bytes consumed. Callers advance the main stream by this, so every optional field
        // read above must also advance readPos.
        recordSize = readPos - pos;
    }

    private int recordLength(int pos) {
        // Event layout: type byte, start short, duration byte. Types 0, 1 and 4 then carry a
        // length byte at offset 4 and that many payload bytes; types 2 and 3 have one extra byte;
        // type 5 has a short at offset 4. Other types count as 4 bytes.
        int byteLength = 4;
        switch (stageData[pos]) {
            default:
                break;
            case 0:
            case 1:
            case 4: {
                byteLength += 1 + (stageData[pos + 4] & 0xFF);
                break;
            }
            case 2:
            case 3: {
                ++byteLength;
                break;
            }
            case 5: {
                byteLength += 2;
                break;
            }
        }
        return byteLength;
    }

    private int findSegment(int[] state, int startRow) {
        int currentRow = startRow;
        boolean shouldIncrement = true;
        while (shouldIncrement) {
            shouldIncrement = false;

            // Follows the redirect chain while the row's checkpoint lies between the start time
            // and the target. A row that redirects to itself is final and seeds the current and
            // accumulated time from its checkpoint.
            if (state[8] >= this.rowCache[currentRow * 11 + 0] && state[7] <= this.rowCache[currentRow * 11 + 0]) {
                if (this.rowCache[currentRow * 11 + 2] == currentRow) {
                    state[7] = this.rowCache[currentRow * 11 + 0];
                    state[10] = this.rowCache[currentRow * 11 + 1];
                } else {
                    currentRow = this.rowCache[currentRow * 11 + 2];
                    shouldIncrement = true;
                }
            }
        }

        for (int column = 0; column < 4; ++column) {
            // Four shorts per row, starting at byte 4. streamBounds[0..2] are the start offsets of the
            // main, marker and event streams, and streamBounds[1..3] double as their end bounds.
            this.streamBounds[column] = this.readShort(4 + (currentRow * 4 + column << 1));
        }

        // Resumes from the cached scan snapshot only when it is not ahead of the start time.
        // Otherwise each stream starts at its beginning with no previous record (-1).
        if (state[7] >= this.rowCache[currentRow * 11 + 3]) {
            state[0] = this.rowCache[currentRow * 11 + 4];
            state[1] = this.rowCache[currentRow * 11 + 5];
            state[2] = this.rowCache[currentRow * 11 + 6];
            state[3] = this.rowCache[currentRow * 11 + 7];
            state[4] = this.rowCache[currentRow * 11 + 8];
            state[5] = this.rowCache[currentRow * 11 + 9];
            state[6] = this.rowCache[currentRow * 11 + 10];
        } else {
            state[0] = this.streamBounds[0];
            state[1] = this.streamBounds[1];
            state[2] = this.streamBounds[2];
            state[3] = -1;
            state[4] = 0;
            state[5] = 0;
            state[6] = 0;
        }

        return currentRow;
    }

    private void scanSegments(int[] state, int row) {
        int safety = 1;

        // Stops at the first main record that ends at or after the current time, leaving that
        // record unconsumed.
        while (state[0] < this.streamBounds[1] && safety != 0) {
            this.decodeRecord(state[0], state[4], state[5], state[6]);
            if (this.endTime >= state[7]) {
                safety = 0;
            }

            if (safety != 0) {
                state[3] = state[0];
                state[4] = this.endTime;
                state[5] = this.endX;
                state[6] = this.endY;
                state[0] += this.recordSize;
            }

            // Refreshes the row's cached snapshot only while the scan is more than 4500 time units
            // before the target, so a later search can resume from it.
            if (state[4] < state[8] - 4500) {
                this.rowCache[row * 11 + 3] = state[7];
                this.rowCache[row * 11 + 4] = state[0];
                this.rowCache[row * 11 + 5] = state[1];
                this.rowCache[row * 11 + 6] = state[2];
                this.rowCache[row * 11 + 7] = state[3];
                this.rowCache[row * 11 + 8] = state[4];
                this.rowCache[row * 11 + 9] = state[5];
                this.rowCache[row * 11 + 10] = state[6];
            }
        }

        // Marker records are a fixed 5 bytes: flags, start short and duration short. Markers
        // already over before the current time are skipped.
        while (state[1] < this.streamBounds[2]
                && (this.readShort(state[1] + 1) + this.readShort(state[1] + 3)) * 50 < state[7]) {
            state[1] += 5;
        }

        while (state[2] < this.streamBounds[3]
                && (this.readShort(state[2] + 1) + (this.stageData[state[2] + 3] & 255)) * 50 < state[7]) {
            state[2] += this.recordLength(state[2]);
        }
    }

    private void prepareLanes(int[] state, int row, int time) {
        this.currentEvent = state[2];
        // Only a type-4 event that is not already being handled starts a lane split.
        boolean addAfterCollision = this.stageData[state[2]] == 4 && this.splitEvent != state[2];
        if (addAfterCollision) {
            int i;
            // A split still in progress, meaning its event has not ended by playTime, blocks a new
            // one if it has more than one lane.
            if (this.splitEvent != -1 && this.playTime <= (this.readShort(this.splitEvent + 1) + (this.stageData[this.splitEvent + 3] & 255)) * 50) {
                byte[] splitLanes = this.difficultyPart(this.stageData, this.splitEvent + 3 + 1 + 1, this.stageData[this.splitEvent + 3 + 1] & 255);
                i = 0;

                for (int template = 0; template < 8; ++template) {
                    if ((splitLanes[0] & 1 << template) != 0) {
                        ++i;
                    }
                }

                if (i > 1) {
                    addAfterCollision = false;
                }
            }
        }

        if (addAfterCollision) {
            byte[] collisionFlags = this.difficultyPart(this.stageData, state[2] + 3 + 1 + 1, this.stageData[state[2] + 3 + 1] & 255);
            this.splitEvent = state[2];
            this.balanceRound = false;
            this.keyRound = false;
            int laneCount = 0;

            int laneIndex;
            for (laneIndex = 0; laneIndex < 8; ++laneIndex) {
                if ((collisionFlags[0] & 1 << laneIndex) != 0) {
                    ++laneCount;
                }
            }

            if (laneCount > 1) {
                // -1 marks unused slots. laneOrder lists the lanes in bitmask order, and laneKeyCounts holds
                // 0 for the current row.
                for (laneIndex = 0; laneIndex < this.laneOrder.length; ++laneIndex) {
                    this.laneOrder[laneIndex] = -1;
                }

                laneIndex = 0;

                for (int lane = 0; lane < 8; ++lane) {
                    if ((collisionFlags[0] & 1 << lane) != 0) {
                        this.laneOrder[laneIndex] = (byte)lane;
                        if (lane != row) {
                            boolean found = false;

                            int ptr;
                            // Looks up the event in the other lane that starts at the same time.
                            // The search has no end bound, so every lane in the mask must hold
                            // such an event.
                            for (ptr = this.readShort(4 + (lane * 4 + 2 << 1)); !found; ptr += this.recordLength(ptr)) {
                                if (this.readShort(ptr + 1) * 50 == time) {
                                    found = true;
                                    byte[] laneData = this.difficultyPart(this.stageData, ptr + 3 + 1 + 1, this.stageData[ptr + 3 + 1] & 255);
                                    this.laneKeyCounts[laneIndex] = (byte)laneData.length;

                                    for (int laneRow = 0; laneRow < this.laneKeyCounts[laneIndex]; ++laneRow) {
                                        this.keySequence[laneRow] = laneData[laneRow];
                                    }

                                    if (this.stageData[ptr] == 0) {
                                        this.startKeyRound();
                                    } else {
                                        this.startBalanceRound();
                                    }
                                }
                            }
                        } else {
                            this.laneKeyCounts[laneIndex] = 0;
                        }

                        ++laneIndex;
                    }
                }
            }
        }
    }

    private int stepSegment(int[] state, int row, int origin, boolean commit, int segmentEnd, boolean track, int overlap) {
        byte[] laneFlags = this.difficultyPart(this.stageData, state[2] + 3 + 1 + 1, this.stageData[state[2] + 3 + 1] & 255);
        int lane = row;
        // A nonzero low nibble in payload byte 1 picks lane nibble - 1 instead of the current row.
        if ((laneFlags[1] & 15) != 0) {
            lane = (laneFlags[1] & 15) - 1;
        }

        this.cursorVisible = false;
        int result = this.computeSegment(origin, lane, state[7] + 1, state[8], state[9], state[10] + 1, track, false);
        // Time spent past the split. At 1125 or more the result counts as fully committed to the
        // chosen lane.
        int span = result - state[10];
        if (commit && span >= 1125) {
            this.computeSegment(origin, lane, state[7] + 1, state[8], state[9], state[10] + 1, false, true);
        }

        if ((segmentEnd >= state[8] || state[9] != 0) && span < 1125) {
            int laneCount = 1;
            int sumX = this.actorX;
            int sumY = this.actorY;
            int laneX = this.actorX;
            int laneY = this.actorY;
            int lanePos = this.currentRecord;
            if (!this.cursorVisible) {
                for (int other = 0; other < 8; ++other) {
                    if ((laneFlags[0] & 1 << other) != 0 && other != lane) {
                        // Each computeSegment call overwrites actorX and actorY, so they
                        // are summed right after each call.
                        if (segmentEnd > state[8]) {
                            this.computeSegment(other, other, state[7] + 1, state[8], state[9], state[10] + 1, false, false);
                        } else {
                            this.computeSegment(other, other, state[7] + 1, state[7], result - state[10], state[10] + 1, false, false);
                        }

                        ++laneCount;
                        sumX += this.actorX;
                        sumY += this.actorY;
                        if (other == lane) {
                            laneX = this.actorX;
                            laneY = this.actorY;
                            lanePos = this.currentRecord;
                        }
                    }
                }
            }

            this.currentRecord = lanePos;
            if (laneCount > 1 && overlap > 0) {
                int avgX = sumX / laneCount;
                int avgY = sumY / laneCount;
                // blend from the lane average towards the chosen lane over the last 375 time units
                if (span > 750) {
                    // Example: span 900 weighs the lane by 150 and the average by 225 out of 375,
                    // giving 40% lane. Shifting right by 4 before multiplying keeps the products
                    // in int range, at the cost of the low four bits.
                    this.actorX = ((laneX >> 4) * (span - 750) + (avgX >> 4) * (1125 - span)) / 375 << 4;
                    this.actorY = ((laneY >> 4) * (span - 750) + (avgY >> 4) * (1125 - span)) / 375 << 4;
                } else {
                    this.actorX = avgX;
                    this.actorY = avgY;
                }

                // Re-decodes this stream's current record, since the other lanes' passes left
                // decodeRecord's fields describing their own records.
                this.decodeRecord(state[0], state[4], state[5], state[6]);
            } else {
                this.actorX = laneX;
                this.actorY = laneY;
            }
        }

        return result;
    }

    private int startSegment(int[] state, int time, boolean save, boolean commit) {
        // Type-5 event: the short at offset 4, in units of 50, is the time to jump to. The
        // computation restarts from row 0.
        int timeOffset = this.readShort(state[2] + 4) * 50;
        if (save) {
            this.playTime = timeOffset;
            this.splitEvent = -1;
        }
        return computeSegment(0, 0, 0, timeOffset, 0, 0, false, commit);
    }

    private void interpolatePosition(int[] state, int endTime) {
        int elapsed = endTime - this.startTime;
        if (this.recordKind >= 3) {
            // Linear interpolation by elapsed/duration, where a zero duration throws
            // ArithmeticException. Example: start 0, end 100 and 25 of 50 elapsed give 50.
            this.actorX = this.startX + (this.endX - this.startX) * elapsed / this.duration;
            this.actorY = this.startY + (this.endY - this.startY) * elapsed / this.duration;
        } else if (this.recordKind == 2) {
            this.actorX = state[5];
            this.actorY = state[6];
        } else {
            int nextX = this.endX;
            int nextY = this.endY;
            boolean hasStart = false;
            boolean hasEnd = false;
            if (state[3] != -1) {
                hasStart = true;
            }

            int buffer;
            // Kinds 0 and 1 move toward the next main record's start. Its header is skipped in the
            // same order decodeRecord reads it: type and flags, optional duration byte, optional
            // start short.
            if (state[0] + this.recordSize < this.streamBounds[1]) {
                buffer = state[0] + this.recordSize;
                byte nextFlags;
                // If the next record inherits its position, the goal stays this record's end.
                if (((nextFlags = this.stageData[buffer + 1]) & 2) == 0) {
                    buffer += 2;
                    if ((nextFlags & '\u0020') != 0) {
                        ++buffer;
                    }

                    if ((nextFlags & 1) == 0) {
                        buffer += 2;
                    }

                    nextX = this.readShort(buffer) * 10;
                    nextY = this.readShort(buffer + 2) * 10;
                }

                hasEnd = true;
            }

            // With no previous record (state[3] == -1) the position jumps to the next start. With
            // no next record it holds the previous end.
            if (hasStart && hasEnd) {
                this.actorX = state[5] + (nextX - state[5]) * elapsed / this.duration;
                this.actorY = state[6] + (nextY - state[6]) * elapsed / this.duration;
            } else if (hasEnd) {
                this.actorX = nextX;
                this.actorY = nextY;
            } else if (hasStart) {
                this.actorX = state[5];
                this.actorY = state[6];
            }
        }

    }

    private int saveNode(int[] state, int row, int[] saved, int level, int historyStep, boolean goal) {
        this.currentRecord = state[0];
        int newRow;
        if (goal) {
            // stageData[2] is the row count. A committed result sets every row's checkpoint to
            // the target and redirects it to this row.
            for(newRow = 0; newRow < this.stageData[2]; ++newRow) {
                this.rowCache[newRow * 11 + 0] = state[8];
                // Accumulated time at the target. Example: level 1000 at historyStep 400 with
                // target 700 gives 1300.
                this.rowCache[newRow * 11 + 1] = level + state[8] - historyStep;
                this.rowCache[newRow * 11 + 2] = row;
            }

            this.rowCache[row * 11 + 3] = saved[7];
            this.rowCache[row * 11 + 4] = saved[0];
            this.rowCache[row * 11 + 5] = saved[1];
            this.rowCache[row * 11 + 6] = saved[2];
            this.rowCache[row * 11 + 7] = saved[3];
            this.rowCache[row * 11 + 8] = saved[4];
            this.rowCache[row * 11 + 9] = saved[5];
            this.rowCache[row * 11 + 10] = saved[6];
        } else if (this.rowCache[row * 11 + 0] > state[8]) {
            this.rowCache[row * 11 + 0] = state[8];
            this.rowCache[row * 11 + 1] = level + state[8] - historyStep;
            this.rowCache[row * 11 + 2] = row;
        }

        // Accumulated time plus whatever remains until target plus offset.
        newRow = state[10] + state[8] + state[9] - state[7];
        return newRow;
    }

    private int finishAt(int time) {
        // Recomputes from the start up to two units before the marker.
        return this.computeSegment(0, 0, 0, time - 2, 0, 0, false, false);
    }

    private int computeSegment(int origin, int row, int fromTime, int targetTime, int offset, int elapsed, boolean track, boolean commit) {
      // state: 0..2 read positions of the three record streams, 3 previous record,
      // 4..6 previous time/x/y, 7 current time, 8 target time, 9 target offset, 10 accumulated time
      int[] state = new int[11];
      state[7] = fromTime;
      state[8] = targetTime;
      state[9] = offset;
      state[10] = elapsed;
      int segment = this.findSegment(state, row);
      this.scanSegments(state, segment);
      int[] saved = new int[8];
      saved[7] = state[7];
      saved[0] = state[0];
      saved[1] = state[1];
      saved[2] = state[2];
      saved[3] = state[3];
      saved[4] = state[4];
      saved[5] = state[5];
      saved[6] = state[6];

      while(true) {
         boolean advanceMain = false;
         boolean advanceMarker = false;
         boolean advanceEvent = false;
         if (state[0] >= this.streamBounds[1]) {
            // stageLength << 1 acts as an end-of-stream time, so an exhausted stream only wins the
            // ordering below as a fallback.
            this.endTime = stageLength << 1;
         } else {
            this.decodeRecord(state[0], state[4], state[5], state[6]);
         }

         int markerTime;
         if (state[1] < this.streamBounds[2]) {
            markerTime = this.readShort(state[1] + 1) * 50;
         } else {
            markerTime = stageLength << 1;
         }

         int eventStart;
         if (state[2] < this.streamBounds[3]) {
            eventStart = this.readShort(state[2] + 1) * 50;
         } else {
            eventStart = stageLength << 1;
         }

         int eventEnd;
         if (state[2] < this.streamBounds[3]) {
            eventEnd = eventStart + (this.stageData[state[2] + 3] & 255) * 50;
         } else {
            eventEnd = stageLength << 1;
         }

         if (state[2] < this.streamBounds[3] && eventStart <= state[8] + state[9] && eventEnd >= state[8] + state[9]) {
            this.prepareLanes(state, segment, eventStart);
         }

         int previousTotal;
         int previousTime;
         // Markers win ties with the main record's end and the event end. Events go first only
         // when they end strictly earliest.
         if (markerTime <= this.endTime && markerTime <= eventEnd) {
            advanceMarker = true;
         } else if (eventEnd < this.endTime && eventEnd < markerTime) {
            advanceEvent = true;
         } else if (this.endTime < eventEnd && this.endTime < markerTime) {
            advanceMain = true;
         } else if (state[0] < this.streamBounds[1] && this.recordKind == 1) {
            advanceMain = true;
         } else if (state[2] < this.streamBounds[3]) {
            advanceEvent = true;
         } else {
            advanceMain = true;
         }

         if (advanceEvent) {
            // Time spent in an event adds to the accumulated total.
            state[10] += eventEnd - state[7];
            state[7] = eventEnd;
            if (this.stageData[state[2]] == 4) {
               int remaining = state[8] + state[9] - eventEnd;
               if (remaining >= 0) {
                  return this.stepSegment(state, segment, origin, commit, eventEnd, track, remaining);
               }
            } else if (this.stageData[state[2]] == 5 && eventStart <= state[8] && eventEnd > state[8]) {
               return this.startSegment(state, eventStart, track, commit);
            }

            // A type-4 event ending after target plus offset, or a type-5 event not spanning the
            // target, is passed over.
            state[2] += this.recordLength(state[2]);
         }

         if (state[0] < this.streamBounds[1] && advanceMain) {
            // Kind-1 records add nothing to the accumulated time. If one ends past the target, the
            // target moves later by its duration.
            if (this.recordKind == 1) {
               if (this.endTime > state[8]) {
                  state[8] += this.duration;
                  if (track) {
                     this.playTime += this.duration;
                  }
               }

               state[7] = this.endTime;
            } else {
               previousTotal = state[10];
               previousTime = state[7];
               state[10] += this.endTime - state[7];
               state[7] = this.endTime;
               int target = state[8] + state[9];
               boolean reached = false;
               // The target must lie within the record. Kind 0 must be strictly inside, kind 2
               // excludes its start but includes its end, and kinds 3 and up include both ends.
               if (this.startTime > target) {
                  reached = false;
               } else if (this.startTime == target && this.recordKind < 3) {
                  reached = false;
               } else if (this.endTime < target) {
                  reached = false;
               } else if (this.endTime == target && this.recordKind < 3 && this.recordKind != 2) {
                  reached = false;
               } else {
                  reached = true;
               }

               if (reached) {
                  this.interpolatePosition(state, target);
                  return this.saveNode(state, segment, saved, previousTotal, previousTime, commit);
               }

               if (this.recordKind >= 3) {
                  this.actorX = this.endX;
                  this.actorY = this.endY;
                  this.currentRecord = state[0];
                  if (commit) {
                     this.rowCache[segment * 11 + 3] = saved[7];
                     this.rowCache[segment * 11 + 4] = saved[0];
                     this.rowCache[segment * 11 + 5] = saved[1];
                     this.rowCache[segment * 11 + 6] = saved[2];
                     this.rowCache[segment * 11 + 7] = saved[3];
                     this.rowCache[segment * 11 + 8] = saved[4];
                     this.rowCache[segment * 11 + 9] = saved[5];
                     this.rowCache[segment * 11 + 10] = saved[6];
                  }
               }
            }

            state[3] = state[0];
            state[4] = this.endTime;
            state[5] = this.endX;
            state[6] = this.endY;
            state[0] += this.recordSize;
         }

         if (state[1] < this.streamBounds[2] && advanceMarker) {
            if (markerTime <= state[8] + state[9]) {
               if ((this.stageData[state[1]] & 2) != 0) {
                  // Marker bit 1 makes the cursor visible while the marker lasts. Such a marker at
                  // or after the target stops the computation there.
                  if (markerTime + this.readShort(state[1] + 3) * 50 >= state[7]) {
                     this.cursorVisible = true;
                  }

                  if (markerTime >= state[8]) {
                     return this.finishAt(markerTime);
                  }
               }

               // Bit 0 of the latest marker at or before target plus offset decides useBaseTiles.
               this.useBaseTiles = (this.stageData[state[1]] & 1) == 1;
            }

            state[1] += 5;
         }

         // Ends once both the main and event streams are exhausted; remaining markers alone do not
         // keep the loop going.
         if (state[0] >= this.streamBounds[1] && state[2] >= this.streamBounds[3]) {
            return state[10] + state[8] + state[9] - state[7];
         }
      }
   }

   private void computePositionAt(int time, int offset, boolean track) {
      this.currentRecord = -1;
      // These are the defaults before any marker is reached. Tracking also commits the result to
      // the row cache.
      this.useBaseTiles = true;
      this.computeSegment(0, 0, 0, time, offset, 0, track, track);
   }



    private void loadStageTiles(int stage)
    {
        scrollY = 0;
        setLoadProgress(10);
        int layerResIds[] = GameMidlet.loadInts(91);//layerObjectsID
        // Cleared first so a layer with no resource for this stage stays null instead of keeping
        // the previous stage's frames.
        for(int j = 0; j < 5; j++)
            layerObjects[j] = null;

        for(int k = 0; k < 5; k++)
            if(layerResIds[stage * 5 + k] != -1)
                layerObjects[k] = GameMidlet.loadBytes(layerResIds[stage * 5 + k]);

        decoTable = GameMidlet.loadBytes(0x6d);//decoTableID
        setLoadProgress(15);
        int imageResIds[] = GameMidlet.loadInts(0x6a);//tileID
        int offsetResIds[] = GameMidlet.loadInts(0x6b);//tableID
        for(int bank = 0; bank < 10; bank++)
            if(imageResIds[bank] != -1)
            {
                byte imageData[] = GameMidlet.loadBytes(imageResIds[bank]);
                byte offsets[] = GameMidlet.loadBytes(offsetResIds[bank]);
                boolean needed[] = new boolean[offsets.length >> 1];
                // Each level has a 16-bit big-endian pointer into decoTable. At that entry sit
                // the decoration layer, its source layer, then one 16-bit decoration pointer per
                // tile, where 0 means no decoration.
                int stageEntry = ((decoTable[(int)(stageData[3] << 1)] & 255) << 8 | decoTable[(int)(stageData[3] << 1) + 1] & 255);
                byte decoLayer = decoTable[stageEntry];
                // Banks 0 to 4 and 5 to 9 both map to layers 0 to 4. They are cached under groups
                // bank + 2, so 2 to 11.
                int layer = bank % 5;
                // mark the tiles used by the stage decorations and by the layer's frames
                if(layer == decoLayer)
                {
                    // Only the length of this array is used, to bound how many decoration pointer
                    // slots are read.
                    int decoOffsets[] = GameMidlet.loadInts(offsetResIds[decoTable[stageEntry + 1]]);
                    for(int n = 0; n < decoOffsets.length >> 1; n++)
                    {
                        int entry;
                        if((entry = (decoTable[stageEntry + 2 + (n << 1)] & 255) << 8 | decoTable[stageEntry + 3 + (n << 1)] & 255) != 0)
                            for(int m = 0; m < decoTable[entry + 2]; m++)
                                needed[decoTable[entry + 3 + m * 3]] = true;
                    }

                }
                if(layerObjects[layer] != null && layerVisible[layer + 1] == 1)
                {
                    // Each layer has a 16-bit pointer to a count byte, followed by 16-bit pointers
                    // to per-tile info records. The increment skips the count.
                    int frameBase = (tileInfo[layer << 1] & 255) << 8 | tileInfo[(layer << 1) + 1] & 255;
                    frameBase++;
                    for(int pos = 0; pos < layerObjects[layer].length;)
                    {
                        int tileIndex = layerObjects[layer][pos] & 0x7f;
                        int info = (tileInfo[frameBase + (tileIndex << 1)] & 255) << 8 | tileInfo[frameBase + (tileIndex << 1) + 1] & 255;
                        byte tileFlags = tileInfo[info];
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
                        pos += 5 + (tileFlags & 1) * (2 + ((layerObjects[layer][pos] & 0x80) >> 6));
                    }

                }
                for(int tile = 0; tile < offsets.length >> 1; tile++)
                {
                    int start = ((offsets[tile << 1] & 255) << 8) + (offsets[(tile << 1) + 1] & 255);
                    int size;
                    // A tile's size runs to the next offset or, for the last one, to the end of
                    // the data. Empty tiles are never decoded or cleared.
                    if((size = tile + 1 < offsets.length >> 1 ? ((offsets[tile + 1 << 1] & 255) << 8) + (offsets[(tile + 1 << 1) + 1] & 255) - start : imageData.length - start) > 0)
                        if(needed[tile] && tileSize(bank + 2, tile, 0) == 0)
                        {
                            // The image starts two bytes after the tile's offset.
                            decodeImage(imageData, start + 2);
                            cacheTile(12, offsets.length >> 1, bank + 2, tile);
                            releaseDecodeBuffers();
                            // Progress runs from 15 up to 75. Bank 2 halfway through its tiles
                            // gives 15 + (120 + 30) / 5 = 45.
                            setLoadProgress(15 + (bank % 5 * 60 + tile * 60 / (offsets.length >> 1)) / 5);
                        } else
                        if(!needed[tile] && tileSize(bank + 2, tile, 0) != 0)
                            releaseTile(bank + 2, tile);
                }

            }
        for(int layer = 0; layer < 5; layer++)
        {
            int ptr = (tileInfo[layer << 1] & 255) << 8 | tileInfo[(layer << 1) + 1] & 255;
            int entryCount = tileInfo[ptr] & 255;
            ptr++;
            for(int n = 0; n < entryCount; n++)
            {
                int info = (tileInfo[ptr] & 255) << 8 | tileInfo[ptr + 1] & 255;
                byte tileFlags;
                // releaseDecodeBuffers runs once for every info record flagged as a filled sector (bit 1).
                if(((tileFlags = tileInfo[info]) & 2) != 0)
                    releaseDecodeBuffers();
                ptr += 2;
            }

        }

        setLoadProgress(95);
    }

    private void paintScene(Graphics g, int clipX, int clipY, int clipRight, int clipBottom)
    {
        // The clip is given as corners, with clipRight and clipBottom as exclusive right and bottom
        // edges.
        g.setClip(clipX, clipY, clipRight - clipX, clipBottom - clipY);
        int reserved = 0;
        byte level;
        int stageEntry = ((decoTable[(int)((level = stageData[3]) << 1)] & 255) << 8 | decoTable[(int)(level << 1) + 1] & 255);
        byte decoLayer = decoTable[stageEntry];
        // Places the horizon 160 pixels down minus viewY over 25 times the factor, for example
        // viewY 100 and factor 256 give 160 - 4 = 156. A zero factor leaves it at the screen
        // centre.
        int horizonY = 160 - (layerScales[1] == 0 ? 0 : (viewY << 8) / (25 * layerScales[1] * 256 >> 8));
        if(horizonY - scrollY > 0)
        {
            // Each level owns 6 palette bytes: sky RGB then ground RGB.
            g.setColor((palette[level * 6] & 255) << 16 | (palette[level * 6 + 1] & 255) << 8 | palette[level * 6 + 2] & 255);
            // The sky band follows scrollY but the ground band below does not.
            g.fillRect(0, 0, 240, horizonY - scrollY);
        }
        if(horizonY < 320)
        {
            g.setColor((palette[level * 6 + 3] & 255) << 16 | (palette[level * 6 + 4] & 255) << 8 | palette[level * 6 + 5] & 255);
            g.fillRect(0, horizonY, 240, 320 - horizonY);
        }
        for(int layer = 0; layer < 5; layer++)
        {
            // drawHud runs before each layer, so later layers paint over its output.
            drawHud(g, layer);
            switch(layer)
            {
            default:
                if(layerObjects[layer] != null || layer == decoLayer)
                    if(layerVisible[layer + 1] == 1)
                    {
                        int tileGroup = layer + 2;
                        int scale = 0x1900;
                        if(layer != 0 && !useBaseTiles)
                        {
                            // Groups 7 to 11 hold the tiles of banks 5 to 9, used until
                            // useBaseTiles for every layer but 0.
                            tileGroup += 5;
                        }
                        // With factor 256 the scale is 6400, so one screen pixel covers 25 world
                        // units and offsetX becomes viewX / 25, which centres the anchor at x
                        // 120.
                        int scaleX = scale * layerScales[(layer + 1 << 1) + 0] >> 8;
                        int scaleY = scale * layerScales[(layer + 1 << 1) + 1] >> 8;
                        int offsetX = (viewX << 8) / scaleX;
                        int offsetY = (viewY << 8) / scaleY;
                        // The cull window reaches a full 240 and 320 screen pixels each side of
                        // the anchor, twice the visible half-size, so objects near the edge are
                        // kept.
                        int viewLeft = viewX - (240 * scaleX >> 8);
                        int viewTop = viewY - (320 * scaleY >> 8);
                        int viewRight = viewX + (240 * scaleX >> 8);
                        int viewBottom = viewY + (320 * scaleY >> 8);
                        if(layer == decoLayer)
                        {
                            byte srcLayer = decoTable[stageEntry + 1];
                            int frameBase = (tileInfo[srcLayer << 1] & 255) << 8 | tileInfo[(srcLayer << 1) + 1] & 255;
                            frameBase++;
                            for(int pos = 0; pos < layerObjects[srcLayer].length;)
                            {
                                int tileIndex = layerObjects[srcLayer][pos] & 0x7f;
                                int info = (tileInfo[frameBase + (tileIndex << 1)] & 255) << 8 | tileInfo[frameBase + (tileIndex << 1) + 1] & 255;
                                byte tileFlags = tileInfo[info];
                                int deco;
                                int worldX;
                                int worldY;
                                if((deco = (decoTable[stageEntry + 2 + (tileIndex << 1)] & 255) << 8 | decoTable[stageEntry + 3 + (tileIndex << 1)] & 255) != 0 && (tileFlags & 1) != 0 && (worldX = ((layerObjects[srcLayer][pos + 1] & 255) << 8 | layerObjects[srcLayer][pos + 2] & 255) * 10) < viewRight && (worldY = ((layerObjects[srcLayer][pos + 3] & 255) << 8 | layerObjects[srcLayer][pos + 4] & 255) * 10) < viewBottom)
                                {
                                    int fieldBytes;
                                    int worldRight;
                                    if((fieldBytes = ((layerObjects[srcLayer][pos] & 0x80) >> 7) + 1) == 1)
                                        worldRight = worldX + (layerObjects[srcLayer][pos + 5] & 255) * 10;
                                    else
                                        worldRight = worldX + ((layerObjects[srcLayer][pos + 5] & 255) << 8 | layerObjects[srcLayer][pos + 6] & 255) * 10;
                                    if(worldRight > viewLeft)
                                    {
                                        int worldBottom;
                                        if(fieldBytes == 1)
                                            worldBottom = worldY + (layerObjects[srcLayer][pos + 6] & 255) * 10;
                                        else
                                            worldBottom = worldY + ((layerObjects[srcLayer][pos + 7] & 255) << 8 | layerObjects[srcLayer][pos + 8] & 255) * 10;
                                        if(worldBottom > viewTop)
                                        {
                                            int left = 120 + (worldX << 8) / scaleX - offsetX;
                                            int top = 160 + (worldY << 8) / scaleY - offsetY;
                                            int right = 120 + (worldRight << 8) / scaleX - offsetX;
                                            int bottom = 160 + (worldBottom << 8) / scaleY - offsetY;
                                            // The spacing is 16-bit with 256 meaning the full
                                            // 240-pixel width, so 128 gives 120 pixels between
                                            // repetitions.
                                            int spacing = ((decoTable[deco] & 255) << 8 | decoTable[deco + 1] & 255) * 240 >> 8;
                                            int slope = 0;
                                            if((tileFlags & 2) != 0)
                                            {
                                                int angle;
                                                // Angles are stored in 5-degree steps as a signed
                                                // byte. Only angles strictly between -90 and 90 that
                                                // are not multiples of 90 tilt the row, so 0 leaves
                                                // slope at 0.
                                                if((angle = tileInfo[info + 4] * 5) % 90 != 0 && angle > -90 && angle < 90)
                                                {
                                                    int sinValue;
                                                    int normAngle = angle;
                                                    for(; normAngle > 180; normAngle -= 360);
                                                    for(; normAngle < -180; normAngle += 360);
                                                    if(normAngle > 135)
                                                        sinValue = sinDegrees(180 - normAngle);
                                                    else
                                                    if(normAngle > 45)
                                                        sinValue = cosDegrees(normAngle - 90);
                                                    else
                                                    if(normAngle < -135)
                                                        sinValue = -sinDegrees(normAngle + 180);
                                                    else
                                                    if(normAngle < -45)
                                                        sinValue = -cosDegrees(normAngle + 90);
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
                                                        cosValue = -cosDegrees(180 - angle);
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
                                                            cosValue = cosDegrees(shifted - 90);
                                                        else
                                                        if(shifted < -135)
                                                            cosValue = -sinDegrees(shifted + 180);
                                                        else
                                                        if(shifted < -45)
                                                            cosValue = -cosDegrees(shifted + 90);
                                                        else
                                                        {
                                                            int rad = shifted * 143 >> 3;
                                                            int cube = (rad * rad >> 11) * rad / 3 >> 10;
                                                            cosValue = 0 + rad - cube + ((cube * rad >> 12) * rad / 5 >> 10);
                                                        }
                                                    } else
                                                    if(angle < -135)
                                                        cosValue = -cosDegrees(angle + 180);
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
                                                            cosValue = cosDegrees(shifted - 90);
                                                        else
                                                        if(shifted < -135)
                                                            cosValue = -sinDegrees(shifted + 180);
                                                        else
                                                        if(shifted < -45)
                                                            cosValue = -cosDegrees(shifted + 90);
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
                                            int lineStartX = left;
                                            // Skips repetitions lying more than one spacing off
                                            // either side of the 240-pixel screen, in whole
                                            // spacings, so the ones that remain stay on the same
                                            // grid.
                                            for(; left < -(120 + spacing); left += spacing);
                                            for(; right > 360 + spacing; right -= spacing);
                                            for(; left < right; left += spacing)
                                            {
                                                for(int d = 0; d < decoTable[deco + 2]; d++)
                                                {
                                                    byte decoTile = decoTable[deco + d * 3 + 3];
                                                    int tileW;
                                                    int drawX;
                                                    // Each decoration entry is 3 bytes: tile id, x
                                                    // position as a fraction of spacing (128 is half),
                                                    // and a signed y offset in the same units. An
                                                    // uncached tile (width 0) is skipped.
                                                    if((tileW = tileSize(tileGroup, decoTile, 0)) != 0 && (drawX = left + ((decoTable[deco + d * 3 + 4] & 255) * spacing >> 8)) < right)
                                                    {
                                                        int drawY = top;
                                                        if(drawX - lineStartX > flatLength)
                                                            drawY -= (drawX - lineStartX - flatLength) * slope >> 10;
                                                        drawTile(g, drawX - (tileW >> 1), drawY + (decoTable[deco + d * 3 + 5] * spacing >> 8) - (tileSize(tileGroup, decoTile, 1) >> 1), tileGroup, decoTile, Graphics.LEFT | Graphics.TOP);
                                                    }
                                                }

                                            }

                                        }
                                    }
                                }
                                pos += 5 + (tileFlags & 1) * (2 + ((layerObjects[srcLayer][pos] & 0x80) >> 6));
                            }

                            // A decoration layer with no frames of its own stops here, since the
                            // loop below would index a null array.
                            if(layerObjects[layer] == null)
                                break;
                        }
                        int frameBase = (tileInfo[layer << 1] & 255) << 8 | tileInfo[(layer << 1) + 1] & 255;
                        frameBase++;
                        for(int pos = 0; pos < layerObjects[layer].length;)
                        {
                            int tileIndex = layerObjects[layer][pos] & 0x7f;
                            int info = (tileInfo[frameBase + (tileIndex << 1)] & 255) << 8 | tileInfo[frameBase + (tileIndex << 1) + 1] & 255;
                            byte tileFlags = tileInfo[info];
                            int worldX;
                            int worldY;
                            if((worldX = ((layerObjects[layer][pos + 1] & 255) << 8 | layerObjects[layer][pos + 2] & 255) * 10) < viewRight && (worldY = ((layerObjects[layer][pos + 3] & 255) << 8 | layerObjects[layer][pos + 4] & 255) * 10) < viewBottom)
                            {
                                if((tileFlags & 1) != 0)
                                {
                                    int fieldBytes;
                                    int worldRight;
                                    if((fieldBytes = ((layerObjects[layer][pos] & 0x80) >> 7) + 1) == 1)
                                        worldRight = worldX + (layerObjects[layer][pos + 5] & 255) * 10;
                                    else
                                        worldRight = worldX + ((layerObjects[layer][pos + 5] & 255) << 8 | layerObjects[layer][pos + 6] & 255) * 10;
                                    if(worldRight > viewLeft)
                                    {
                                        int worldBottom;
                                        if(fieldBytes == 1)
                                            worldBottom = worldY + (layerObjects[layer][pos + 6] & 255) * 10;
                                        else
                                            worldBottom = worldY + ((layerObjects[layer][pos + 7] & 255) << 8 | layerObjects[layer][pos + 8] & 255) * 10;
                                        if(worldBottom > viewTop)
                                        {
                                            int left = 120 + (worldX << 8) / scaleX - offsetX;
                                            int top = 160 + (worldY << 8) / scaleY - offsetY;
                                            int right = 120 + (worldRight << 8) / scaleX - offsetX;
                                            int bottom = 160 + (worldBottom << 8) / scaleY - offsetY;
                                            if(left < clipRight && top < clipBottom && right > clipX && bottom > clipY)
                                            {
                                                // Bit 1 draws a filled sector using the record's
                                                // angle (times 5 degrees) and its RGB colour from
                                                // bytes 1 to 3.
                                                if((tileFlags & 2) != 0)
                                                    fillSector(g, left, top, right, bottom, tileInfo[info + 4] * 5, (tileInfo[info + 1] & 255) << 16 | (tileInfo[info + 2] & 255) << 8 | tileInfo[info + 3] & 255);
                                                else
                                                {
                                                    int tileW;
                                                    if((tileW = tileSize(tileGroup, tileIndex, 0)) != 0)
                                                    {
                                                        int tileH = tileSize(tileGroup, tileIndex, 1);
                                                        if((tileFlags & 4) != 0)
                                                        {
                                                            // sloped strip: left cap, repeated middle tiles, right cap
                                                            int capLeft = tileSize(tileGroup, tileIndex + 1, 0);
                                                            int capRight = tileSize(tileGroup, tileIndex + 2, 0);
                                                            int run = tileInfo[info + 4] & 255;
                                                            byte rise = tileInfo[info + 5];
                                                            // A zero run would divide by zero in the rise below,
                                                            // so it is treated as 1.
                                                            if(run == 0)
                                                                run = 1;
                                                            if(capLeft != 0)
                                                                drawTile(g, left, top, tileGroup, tileIndex + 1, Graphics.LEFT | Graphics.TOP);
                                                            // Clips the middle tiles between the two caps so the
                                                            // last repeated tile cannot spill over the right
                                                            // cap. The caller's clip is restored right after.
                                                            g.setClip(left + capLeft, 0, (right - left) - capLeft - capRight, 320);
                                                            for(int x = left + capLeft; x < right - capRight; x += tileW)
                                                                drawTile(g, x, top + ((x - left) * rise) / run, tileGroup, tileIndex, Graphics.LEFT | Graphics.TOP);

                                                            g.setClip(clipX, clipY, clipRight - clipX, clipBottom - clipY);
                                                            if(capRight != 0)
                                                                drawTile(g, right - capRight, top + ((right - capRight - left) * rise) / run, tileGroup, tileIndex + 2, Graphics.LEFT | Graphics.TOP);
                                                        } else
                                                        {
                                                            g.setClip(left, top, right - left, bottom - top);
                                                            for(int y = top; y < bottom; y += tileH)
                                                            {
                                                                for(int x = left; x < right; x += tileW)
                                                                    drawTile(g, x, y, tileGroup, tileIndex, Graphics.LEFT | Graphics.TOP);

                                                            }

                                                            g.setClip(clipX, clipY, clipRight - clipX, clipBottom - clipY);
                                                        }
                                                    } else
                                                    {
                                                        g.setColor((tileInfo[info + 1] & 255) << 16 | (tileInfo[info + 2] & 255) << 8 | tileInfo[info + 3] & 255);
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
                                    if(worldX > viewLeft && worldY > viewTop && (tileW = tileSize(tileGroup, tileIndex, 0)) != 0)
                                    {
                                        int tileH = tileSize(tileGroup, tileIndex, 1);
                                        int screenX = 120 + (worldX << 8) / scaleX - offsetX - (tileW >> 1);
                                        // Point objects are anchored at bottom centre: the tile is
                                        // centred on worldX and its bottom row sits on worldY.
                                        int screenY = 160 + (worldY << 8) / scaleY - offsetY - tileH + 1;
                                        if(screenX < clipRight && screenY < clipBottom && screenX + tileW > clipX && screenY + tileH > clipY)
                                            drawTile(g, screenX, screenY, tileGroup, tileIndex, Graphics.LEFT | Graphics.TOP);
                                    }
                                }
                            }
                            pos += 5 + (tileFlags & 1) * (2 + ((layerObjects[layer][pos] & 0x80) >> 6));
                        }

                    }
                break;

            // Layer 3 reaches only this case, so it never draws frame tiles and only shows the
            // animated sprite.
            case 3:
                if(currentRecord != -1 && firstRun && recordKind != 0 && recordKind != 1)
                {
                    // Maps playTime from startTime to endTime onto 0..256*repeatCount, then shifts it
                    // to 16.16 fixed point. With 0, 100, playTime 50 and repeatCount 1 the result is
                    // 32768, half of 65536. endTime must differ from startTime.
                    int progress = (playTime - startTime << 8) * repeatCount / (endTime - startTime) << 8;
                    // With more than one pass only the fraction is kept, so the animation repeats
                    // repeatCount times over the same span.
                    if(repeatCount != 1)
                        progress &= 0xffff;
                    animate(recordKind, progress, (recordFlags & 4) != 0);
                    drawSprites(g);
                }
                break;
            }
        }

    }



    /**
     * Updates the 25-bone skeleton. Index 2 runs the free physics step, indices from 3 play
     * a keyframed animation at the given 16-bit time, optionally mirrored horizontally.
     */
    private void animate(int animIndex, int time, boolean mirrored) {
        // Indices 0 and 1 change nothing but the clock mark at the end.
        if (animIndex < 3) {
            if (animIndex == 2) {
                // playTime is read as the current clock and animClock[0] as the clock at the previous
                // call.
                int elapsed = playTime - animClock[0];
                int angle;
                for (angle = groundAngle; angle > 180; angle -= 360) {}
                for (; angle < -180; angle += 360) {}
                int sine;
                // The angle is folded with sin(a) = sin(180 - a) and sin(a) = cos(a - 90), so the
                // inline series only sees -45..45.
                if (angle > 135) {
                    sine = sinDegrees(180 - angle);
                } else if (angle > 45) {
                    sine = cosDegrees(angle - 90);
                } else if (angle < -135) {
                    sine = -sinDegrees(angle + 180);
                } else if (angle < -45) {
                    sine = -cosDegrees(angle + 90);
                } else {
                    // fixed-point Taylor series around zero
                    int x = angle * 143 >> 3;
                    int sum = 0 + x;
                    // cube is x³/6 and the last term x⁵/120, both kept at the 1024 scale.
                    int cube = (x * x >> 11) * x / 3 >> 10;
                    sine = sum - cube + ((cube * x >> 12) * x / 5 >> 10);
                }
                int scaledSine = sine << 10;
                int cosAngle;
                for (cosAngle = groundAngle; cosAngle > 180; cosAngle -= 360) {}
                for (; cosAngle < -180; cosAngle += 360) {}
                int cosine;
                // Cosine is folded with cos(a) = -cos(180 - a) and, beyond ±45, cos(a) = sin(90 -
                // a) or sin(90 + a), each going through the same sine fold.
                if (cosAngle > 135) {
                    cosine = -cosDegrees(180 - cosAngle);
                } else if (cosAngle > 45) {
                    int shifted;
                    for (shifted = 90 - cosAngle; shifted > 180; shifted -= 360) {}
                    for (; shifted < -180; shifted += 360) {}
                    if (shifted > 135) {
                        cosine = sinDegrees(180 - shifted);
                    } else if (shifted > 45) {
                        cosine = cosDegrees(shifted - 90);
                    } else if (shifted < -135) {
                        cosine = -sinDegrees(shifted + 180);
                    } else if (shifted < -45) {
                        cosine = -cosDegrees(shifted + 90);
                    } else {
                        int x = shifted * 143 >> 3;
                        int sum = 0 + x;
                        int cube = (x * x >> 11) * x / 3 >> 10;
                        cosine = sum - cube + ((cube * x >> 12) * x / 5 >> 10);
                    }
                } else if (cosAngle < -135) {
                    cosine = -cosDegrees(cosAngle + 180);
                } else if (cosAngle < -45) {
                    int shifted;
                    for (shifted = 90 + cosAngle; shifted > 180; shifted -= 360) {}
                    for (; shifted < -180; shifted += 360) {}
                    if (shifted > 135) {
                        cosine = sinDegrees(180 - shifted);
                    } else if (shifted > 45) {
                        cosine = cosDegrees(shifted - 90);
                    } else if (shifted < -135) {
                        cosine = -sinDegrees(shifted + 180);
                    } else if (shifted < -45) {
                        cosine = -cosDegrees(shifted + 90);
                    } else {
                        int x = shifted * 143 >> 3;
                        int sum = 0 + x;
                        int cube = (x * x >> 11) * x / 3 >> 10;
                        cosine = sum - cube + ((cube * x >> 12) * x / 5 >> 10);
                    }
                } else {
                    int x = cosAngle * 143 >> 3;
                    int square = x * x >> 11;
                    // square is x²/2 and the last term x⁴/24; 30 degrees gives 887, about
                    // 0.866·1024.
                    cosine = 1024 - square + ((square * x / 3 >> 10) * x >> 12);
                }
                // slope of the ground as a fixed-point tangent
                int slope = scaledSine / cosine;
                for (int bone = 0; bone < 25; bone++) {
                    // x in 1/256 units times a 1024-scaled slope, shifted by 18, gives whole
                    // units, so the ground line tilts with groundAngle and sits at groundHeight / 10 +
                    // 8.
                    int ground = groundHeight / 10 + (this.bonePositions[bone << 1] * slope >> 18) + 8;
                    // Gravity lowers the y velocity in proportion to elapsed; y grows upward here.
                    boneVelocities[(bone << 1) + 1] -= 1280 * elapsed / 50;
                    // Bounce only when the bone is below the ground and still falling.
                    if (this.bonePositions[(bone << 1) + 1] < ground << 8 && boneVelocities[(bone << 1) + 1] < 0) {
                        // bounce off the ground with damping
                        boneVelocities[bone << 1] = boneVelocities[bone << 1] * 3 >> 2;
                        boneVelocities[(bone << 1) + 1] = -boneVelocities[(bone << 1) + 1] >> 1;
                        // On a bounce the bone is not moved by its velocity; its y is pulled
                        // halfway back to the ground line.
                        this.bonePositions[(bone << 1) + 1] = (ground << 8) + (this.bonePositions[(bone << 1) + 1] - (ground << 8) >> 1);
                    } else {
                        this.bonePositions[bone << 1] += boneVelocities[bone << 1] * elapsed / 50;
                        this.bonePositions[(bone << 1) + 1] += boneVelocities[(bone << 1) + 1] * elapsed / 50;
                    }
                }
                // keep each bone within its length of its parent
                int lengthIndex = 0;
                for (int bone = 0; bone < 25; bone++) {
                    byte parent;
                    if ((parent = boneLinks[bone << 1]) != -1) {
                        int length = boneLengths[lengthIndex] & 0xff;
                        int dx = this.bonePositions[bone << 1] - this.bonePositions[parent << 1] >> 8;
                        int dy = this.bonePositions[(bone << 1) + 1] - this.bonePositions[(parent << 1) + 1] >> 8;
                        int distSq;
                        // Only stretched links are corrected, so bones may come closer than their
                        // length but never stay farther apart.
                        if ((distSq = dx * dx + dy * dy) > length * length) {
                            // integer square root by Newton's method
                            int dist = distSq;
                            // distSq exceeds length² here, so it is at least 1 and dist stays
                            // positive for the divisions below. The estimate starts at distSq and
                            // stops once it no longer falls.
                            if (distSq > 0) {
                                int previous;
                                do {
                                    previous = dist;
                                } while ((dist = dist + distSq / previous >> 1) < previous && dist > 0);
                            }
                            this.bonePositions[bone << 1] = this.bonePositions[parent << 1] + (dx * length << 8) / dist;
                            this.bonePositions[(bone << 1) + 1] = this.bonePositions[(parent << 1) + 1] + (dy * length << 8) / dist;
                            // Parent and child end with the same velocity, the average of both.
                            boneVelocities[bone << 1] = boneVelocities[bone << 1] + boneVelocities[parent << 1] >> 1;
                            boneVelocities[(bone << 1) + 1] = boneVelocities[(bone << 1) + 1] + boneVelocities[(parent << 1) + 1] >> 1;
                            boneVelocities[parent << 1] = boneVelocities[bone << 1];
                            boneVelocities[(parent << 1) + 1] = boneVelocities[(bone << 1) + 1];
                        }
                        lengthIndex++;
                    } else {
                        // Roots take two bytes in boneLengths, matching the animation branch.
                        lengthIndex += 2;
                    }
                }
            }
        } else {
            // animationOffsets is indexed from animIndex 3.
            short base = animationOffsets[animIndex - 3];
            // the low nibble of the header selects how time is wrapped
            switch (animationData[base] & 0xf) {
                case 0:
                    // Mode 0 loops: time wraps into 0..65535.
                    for (; time < 0; time += 65536) {}
                    for (; time >= 65536; time -= 65536) {}
                    break;
                case 1:
                    if (time < 0) {
                        time = 0;
                    } else if (time >= 65536) {
                        time = 65535;
                    }
                    if ((time <<= 1) >= 65536) {
                        time = 131071 - time;
                    }
                    break;
                // Mode 2 clamps to 0..65535; values above 2 leave time as passed.
                case 2:
                    if (time < 0) {
                        time = 0;
                    } else if (time >= 65536) {
                        time = 65535;
                    }
                    break;
                default:
                    break;
            }
            // Bits 4-5 and 6-7 of the header each add 0..3 bytes before the first keyframe.
            int headerSize = 3 + ((animationData[base] & 0x30) >> 4) + ((animationData[base] & 0xc0) >> 6);
            // The second header byte is the stored key count.
            int keyCount = animationData[base + 1] & 0xff;
            if ((animationData[base] & 0xf) == 0) {
                // In loop mode the count is raised by one so the search can settle on the last
                // stored key, which then blends back into the first. In other modes the search
                // stops one short, so key + 16 always names a stored record.
                keyCount++;
            }
            // find the last keyframe at or before the current time
            int key = base + headerSize;
            int keyIndex;
            // The loop ends early by jumping keyIndex to keyCount << 1, which can never equal
            // keyCount - 1, so the test below sees keyCount - 1 only when every stored key up to
            // the last was at or before the time.
            for (keyIndex = 1; keyIndex < keyCount - 1; keyIndex++) {
                int candidate = base + headerSize + keyIndex * 16;
                if (time >= ((animationData[candidate + 2] & 0xff) << 8) + (animationData[candidate + 3] & 0xff)) {
                    key = candidate;
                } else {
                    keyIndex = keyCount << 1;
                }
            }
            int keyTime = ((animationData[key + 2] & 0xff) << 8) + (animationData[key + 3] & 0xff);
            int nextKey;
            int blend;
            if ((animationData[base] & 0xf) == 0 && keyIndex == keyCount - 1) {
                nextKey = base + headerSize;
                // After the last key the blend runs toward the first key over the rest of the
                // 16-bit range.
                blend = (time - keyTime << 8) / (65535 - keyTime);
            } else {
                // Each keyframe record is 16 bytes: a big-endian pose index, a big-endian time,
                // then 12 bytes of easing nibbles, so key + 16 is the next record.
                nextKey = key + 12 + 4;
                // blend runs 0..256; e.g. keyTime 1000, next key time 3000 and time 2000 give 128.
                blend = (time - keyTime << 8) / (((animationData[nextKey + 2] & 0xff) << 8) + (animationData[nextKey + 3] & 0xff) - keyTime);
            }
            // Poses are 36-byte records in poseData: one angle byte per channel from offset 0,
            // and packed length scales from offset 23.
            int poseFrom = (((animationData[key] & 0xff) << 8) + (animationData[key + 1] & 0xff)) * 36;
            int poseTo = (((animationData[nextKey] & 0xff) << 8) + (animationData[nextKey + 1] & 0xff)) * 36;
            key += 4;
            int lengthIndex = 0;
            int bitPos = 0;
            int channel = 0;
            for (int bone = 0; bone < 25; bone++) {
                byte parent = boneLinks[bone << 1];
                byte mirror;
                if ((mirror = boneLinks[(bone << 1) + 1]) == -1) {
                    int length;
                    if (parent != -1) {
                        length = boneLengths[lengthIndex] & 0xff;
                        // The bone starts at its parent's position, so a parent must have a lower
                        // index than its children and be placed first.
                        this.bonePositions[bone << 1] = this.bonePositions[parent << 1];
                        this.bonePositions[(bone << 1) + 1] = this.bonePositions[(parent << 1) + 1];
                        lengthIndex++;
                    } else {
                        // A root takes two bytes of boneLengths as a 16-bit distance from the origin;
                        // other bones take one byte. The physics step advances lengthIndex the
                        // same way, so both branches rely on this layout.
                        length = (boneLengths[lengthIndex] & 0xff) << 8 | boneLengths[lengthIndex + 1] & 0xff;
                        this.bonePositions[bone << 1] = 0;
                        this.bonePositions[(bone << 1) + 1] = 0;
                        lengthIndex += 2;
                    }
                    // An angle byte maps 0..255 onto 0..358 degrees; 64 gives 90.
                    int angleFrom = (poseData[poseFrom + channel] & 0xff) * 360 >> 8;
                    int angleTo = (poseData[poseTo + channel] & 0xff) * 360 >> 8;
                    // cache the bit width needed for this bone's length
                    if (boneScaleBits[bone] == 0) {
                        int rest = length;
                        boneScaleBits[bone] = 0;
                        for (; rest > 1; rest >>= 1) {
                            boneScaleBits[bone]++;
                        }
                    }
                    int bitsLeft = boneScaleBits[bone];
                    int scaleFrom = 0;
                    int scaleTo = 0;
                    // read the packed length scale of both poses
                    do {
                        int bitsInByte = 8 - (bitPos & 7);
                        if (bitsLeft >= bitsInByte) {
                            scaleFrom |= (poseData[poseFrom + 23 + (bitPos >> 3)] & (1 << bitsInByte) - 1) << bitsLeft - bitsInByte;
                            scaleTo |= (poseData[poseTo + 23 + (bitPos >> 3)] & (1 << bitsInByte) - 1) << bitsLeft - bitsInByte;
                            bitPos += bitsInByte;
                            bitsLeft -= bitsInByte;
                        } else {
                            scaleFrom |= poseData[poseFrom + 23 + (bitPos >> 3)] >> bitsInByte - bitsLeft & (1 << bitsLeft) - 1;
                            scaleTo |= poseData[poseTo + 23 + (bitPos >> 3)] >> bitsInByte - bitsLeft & (1 << bitsLeft) - 1;
                            bitPos += bitsLeft;
                            bitsLeft = 0;
                        }
                    } while (bitsLeft != 0);
                    // The scale becomes a 0..256 fraction of the bone length; with 5 bits, 31
                    // gives 256 and 15 gives 123.
                    int ratioFrom = (scaleFrom << 8) / ((1 << boneScaleBits[bone]) - 1);
                    int ratioTo = (scaleTo << 8) / ((1 << boneScaleBits[bone]) - 1);
                    // Easing nibbles follow the 4-byte key head, two per byte: even channels use
                    // the high nibble, odd channels the low one. channel counts only bones without
                    // a mirror, so angles and nibbles are stored in that order.
                    int easing = animationData[key + (channel >> 1)] >> ((channel + 1 & 1) << 2) & 0xf;
                    int t = blend;
                    channel++;
                    // Low three bits: 0 and 5 linear, 1 and 6 ease in, 2 and 7 ease out, 3 holds
                    // the start pose, 4 jumps to the end pose. Values 5 to 7 take the end-point
                    // branch below.
                    switch (easing & 7) {
                        case 1:
                        case 6:
                            t = t * t >> 8;
                            break;
                        case 2:
                        case 7:
                            t = 256 - ((256 - t) * (256 - t) >> 8);
                            break;
                        case 3:
                            t = 0;
                            break;
                        case 4:
                            t = 256;
                            break;
                        default:
                            break;
                    }
                    if ((easing & 7) <= 4) {
                        // interpolate the angle and length, then place the bone
                        int delta = angleTo - angleFrom;
                        // With bit 8 clear the bone turns the short way. With it set the loops
                        // push delta the long way round, so going from 10 to 60 degrees, delta 50
                        // becomes -310.
                        if ((easing & 8) == 0) {
                            for (; delta < -180; delta += 360) {}
                            for (; delta > 180; delta -= 360) {}
                        } else {
                            for (; delta < 0 && delta > -180 || delta < -360; delta += 360) {}
                            for (; delta > 0 && delta < 180 || delta > 360; delta -= 360) {}
                        }
                        int angle = angleFrom + (delta * t >> 8);
                        int boneLength = length * (ratioFrom + ((ratioTo - ratioFrom) * t >> 8)) >> 8;
                        int[] coordsX = this.bonePositions;
                        int xIndex = bone << 1;
                        int oldX = coordsX[xIndex];
                        int wrapped;
                        for (wrapped = angle; wrapped > 180; wrapped -= 360) {}
                        for (; wrapped < -180; wrapped += 360) {}
                        int sine;
                        if (wrapped > 135) {
                            sine = sinDegrees(180 - wrapped);
                        } else if (wrapped > 45) {
                            sine = cosDegrees(wrapped - 90);
                        } else if (wrapped < -135) {
                            sine = -sinDegrees(wrapped + 180);
                        } else if (wrapped < -45) {
                            sine = -cosDegrees(wrapped + 90);
                        } else {
                            int x = wrapped * 143 >> 3;
                            int sum = 0 + x;
                            int cube = (x * x >> 11) * x / 3 >> 10;
                            sine = sum - cube + ((cube * x >> 12) * x / 5 >> 10);
                        }
                        // sine is scaled by 1024 and the length is in whole units, so >> 2 leaves
                        // the offset in 1/256 units like the rest of bonePositions. Angle 0 points along
                        // +y.
                        coordsX[xIndex] = oldX + (sine * boneLength >> 2);
                        int[] coordsY = this.bonePositions;
                        int yIndex = (bone << 1) + 1;
                        int oldY = coordsY[yIndex];
                        for (; angle > 180; angle -= 360) {}
                        for (; angle < -180; angle += 360) {}
                        int cosine;
                        if (angle > 135) {
                            cosine = -cosDegrees(180 - angle);
                        } else if (angle > 45) {
                            int shifted;
                            for (shifted = 90 - angle; shifted > 180; shifted -= 360) {}
                            for (; shifted < -180; shifted += 360) {}
                            if (shifted > 135) {
                                cosine = sinDegrees(180 - shifted);
                            } else if (shifted > 45) {
                                cosine = cosDegrees(shifted - 90);
                            } else if (shifted < -135) {
                                cosine = -sinDegrees(shifted + 180);
                            } else if (shifted < -45) {
                                cosine = -cosDegrees(shifted + 90);
                            } else {
                                int x = shifted * 143 >> 3;
                                int sum = 0 + x;
                                int cube = (x * x >> 11) * x / 3 >> 10;
                                cosine = sum - cube + ((cube * x >> 12) * x / 5 >> 10);
                            }
                        } else if (angle < -135) {
                            cosine = -cosDegrees(angle + 180);
                        } else if (angle < -45) {
                            int shifted;
                            for (shifted = 90 + angle; shifted > 180; shifted -= 360) {}
                            for (; shifted < -180; shifted += 360) {}
                            if (shifted > 135) {
                                cosine = sinDegrees(180 - shifted);
                            } else if (shifted > 45) {
                                cosine = cosDegrees(shifted - 90);
                            } else if (shifted < -135) {
                                cosine = -sinDegrees(shifted + 180);
                            } else if (shifted < -45) {
                                cosine = -cosDegrees(shifted + 90);
                            } else {
                                int x = shifted * 143 >> 3;
                                int sum = 0 + x;
                                int cube = (x * x >> 11) * x / 3 >> 10;
                                cosine = sum - cube + ((cube * x >> 12) * x / 5 >> 10);
                            }
                        } else {
                            int x = angle * 143 >> 3;
                            int square = x * x >> 11;
                            cosine = 1024 - square + ((square * x / 3 >> 10) * x >> 12);
                        }
                        coordsY[yIndex] = oldY + (cosine * boneLength >> 2);
                    } else {
                        // interpolate the end points of both poses linearly
                        int wrapped;
                        for (wrapped = angleFrom; wrapped > 180; wrapped -= 360) {}
                        for (; wrapped < -180; wrapped += 360) {}
                        int sineFrom;
                        if (wrapped > 135) {
                            sineFrom = sinDegrees(180 - wrapped);
                        } else if (wrapped > 45) {
                            sineFrom = cosDegrees(wrapped - 90);
                        } else if (wrapped < -135) {
                            sineFrom = -sinDegrees(wrapped + 180);
                        } else if (wrapped < -45) {
                            sineFrom = -cosDegrees(wrapped + 90);
                        } else {
                            int x = wrapped * 143 >> 3;
                            int sum = 0 + x;
                            int cube = (x * x >> 11) * x / 3 >> 10;
                            sineFrom = sum - cube + ((cube * x >> 12) * x / 5 >> 10);
                        }
                        int xFrom = sineFrom * ratioFrom * length >> 10;
                        for (; angleFrom > 180; angleFrom -= 360) {}
                        for (; angleFrom < -180; angleFrom += 360) {}
                        int cosineFrom;
                        if (angleFrom > 135) {
                            cosineFrom = -cosDegrees(180 - angleFrom);
                        } else if (angleFrom > 45) {
                            int shifted;
                            for (shifted = 90 - angleFrom; shifted > 180; shifted -= 360) {}
                            for (; shifted < -180; shifted += 360) {}
                            if (shifted > 135) {
                                cosineFrom = sinDegrees(180 - shifted);
                            } else if (shifted > 45) {
                                cosineFrom = cosDegrees(shifted - 90);
                            } else if (shifted < -135) {
                                cosineFrom = -sinDegrees(shifted + 180);
                            } else if (shifted < -45) {
                                cosineFrom = -cosDegrees(shifted + 90);
                            } else {
                                int x = shifted * 143 >> 3;
                                int sum = 0 + x;
                                int cube = (x * x >> 11) * x / 3 >> 10;
                                cosineFrom = sum - cube + ((cube * x >> 12) * x / 5 >> 10);
                            }
                        } else if (angleFrom < -135) {
                            cosineFrom = -cosDegrees(angleFrom + 180);
                        } else if (angleFrom < -45) {
                            int shifted;
                            for (shifted = 90 + angleFrom; shifted > 180; shifted -= 360) {}
                            for (; shifted < -180; shifted += 360) {}
                            if (shifted > 135) {
                                cosineFrom = sinDegrees(180 - shifted);
                            } else if (shifted > 45) {
                                cosineFrom = cosDegrees(shifted - 90);
                            } else if (shifted < -135) {
                                cosineFrom = -sinDegrees(shifted + 180);
                            } else if (shifted < -45) {
                                cosineFrom = -cosDegrees(shifted + 90);
                            } else {
                                int x = shifted * 143 >> 3;
                                int sum = 0 + x;
                                int cube = (x * x >> 11) * x / 3 >> 10;
                                cosineFrom = sum - cube + ((cube * x >> 12) * x / 5 >> 10);
                            }
                        } else {
                            int x = angleFrom * 143 >> 3;
                            int square = x * x >> 11;
                            cosineFrom = 1024 - square + ((square * x / 3 >> 10) * x >> 12);
                        }
                        int yFrom = cosineFrom * ratioFrom * length >> 10;
                        int wrappedTo;
                        for (wrappedTo = angleTo; wrappedTo > 180; wrappedTo -= 360) {}
                        for (; wrappedTo < -180; wrappedTo += 360) {}
                        int sineTo;
                        if (wrappedTo > 135) {
                            sineTo = sinDegrees(180 - wrappedTo);
                        } else if (wrappedTo > 45) {
                            sineTo = cosDegrees(wrappedTo - 90);
                        } else if (wrappedTo < -135) {
                            sineTo = -sinDegrees(wrappedTo + 180);
                        } else if (wrappedTo < -45) {
                            sineTo = -cosDegrees(wrappedTo + 90);
                        } else {
                            int x = wrappedTo * 143 >> 3;
                            int sum = 0 + x;
                            int cube = (x * x >> 11) * x / 3 >> 10;
                            sineTo = sum - cube + ((cube * x >> 12) * x / 5 >> 10);
                        }
                        int xTo = sineTo * ratioTo * length >> 10;
                        for (; angleTo > 180; angleTo -= 360) {}
                        for (; angleTo < -180; angleTo += 360) {}
                        int cosineTo;
                        if (angleTo > 135) {
                            cosineTo = -cosDegrees(180 - angleTo);
                        } else if (angleTo > 45) {
                            int shifted;
                            for (shifted = 90 - angleTo; shifted > 180; shifted -= 360) {}
                            for (; shifted < -180; shifted += 360) {}
                            if (shifted > 135) {
                                cosineTo = sinDegrees(180 - shifted);
                            } else if (shifted > 45) {
                                cosineTo = cosDegrees(shifted - 90);
                            } else if (shifted < -135) {
                                cosineTo = -sinDegrees(shifted + 180);
                            } else if (shifted < -45) {
                                cosineTo = -cosDegrees(shifted + 90);
                            } else {
                                int x = shifted * 143 >> 3;
                                int sum = 0 + x;
                                int cube = (x * x >> 11) * x / 3 >> 10;
                                cosineTo = sum - cube + ((cube * x >> 12) * x / 5 >> 10);
                            }
                        } else if (angleTo < -135) {
                            cosineTo = -cosDegrees(angleTo + 180);
                        } else if (angleTo < -45) {
                            int shifted;
                            for (shifted = 90 + angleTo; shifted > 180; shifted -= 360) {}
                            for (; shifted < -180; shifted += 360) {}
                            if (shifted > 135) {
                                cosineTo = sinDegrees(180 - shifted);
                            } else if (shifted > 45) {
                                cosineTo = cosDegrees(shifted - 90);
                            } else if (shifted < -135) {
                                cosineTo = -sinDegrees(shifted + 180);
                            } else if (shifted < -45) {
                                cosineTo = -cosDegrees(shifted + 90);
                            } else {
                                int x = shifted * 143 >> 3;
                                int sum = 0 + x;
                                int cube = (x * x >> 11) * x / 3 >> 10;
                                cosineTo = sum - cube + ((cube * x >> 12) * x / 5 >> 10);
                            }
                        } else {
                            int x = angleTo * 143 >> 3;
                            int square = x * x >> 11;
                            cosineTo = 1024 - square + ((square * x / 3 >> 10) * x >> 12);
                        }
                        int yTo = cosineTo * ratioTo * length >> 10;
                        // Interpolating the two end points rather than the angle moves the tip
                        // along the chord, so the bone looks shorter midway.
                        this.bonePositions[bone << 1] += xFrom + (xTo - xFrom >> 8) * t;
                        this.bonePositions[(bone << 1) + 1] += yFrom + (yTo - yFrom >> 8) * t;
                    }
                } else {
                    // reflect the parent through the mirror bone
                    this.bonePositions[bone << 1] = (this.bonePositions[parent << 1] << 1) - this.bonePositions[mirror << 1];
                    this.bonePositions[(bone << 1) + 1] = (this.bonePositions[(parent << 1) + 1] << 1) - this.bonePositions[(mirror << 1) + 1];
                    lengthIndex++;
                }
            }
            // x is negated only after the whole chain is built, so parents and reflected bones
            // flip together.
            if (mirrored) {
                for (int bone = 0; bone < 25; bone++) {
                    this.bonePositions[bone << 1] = -this.bonePositions[bone << 1];
                }
            }
            // remember the previous pose and derive velocities for the physics step
            int elapsed;
            // Skipped when no time has passed, which avoids dividing by zero and keeps the
            // previous pose and velocities.
            if ((elapsed = playTime - animClock[0]) != 0) {
                animClock[1] = animClock[0];
                for (int i = 0; i < 50; i++) {
                    poseHistory[50 + i] = poseHistory[i];
                    poseHistory[i] = this.bonePositions[i];
                    // Velocities are per 50 clock units, the same scale the physics step
                    // multiplies by elapsed / 50, so switching to index 2 carries the motion on;
                    // e.g. a move of 512 over 25 units gives 1024.
                    boneVelocities[i] = (poseHistory[i] - poseHistory[50 + i]) * 50 / elapsed;
                }
            }
        }
        // Runs for every index, so calls with 0 or 1 only move the clock mark.
        animClock[0] = playTime;
    }



    // World-to-screen scale: screen = (world * SCREEN_SPAN + WORLD_HALF_SPAN) / WORLD_SPAN
    private static final int SCREEN_SPAN = 240;
    private static final int WORLD_HALF_SPAN = 3000;
    private static final int WORLD_SPAN = 6000;

    // Draws the 26 segments described in segmentTable starting at offset 60
    private void drawSprites(Graphics graphics)
    {
        int recordOffset = 60;
        for (int spriteIndex = 0; spriteIndex < 26; ++spriteIndex)
        {
            // === LOAD SPRITE PATH DATA ===
            byte spriteType = segmentTable[recordOffset++];
            byte spriteFlags = segmentTable[recordOffset++];

            // Calculate direction vector between path points
            int deltaX = bonePositions[segmentTable[recordOffset + 1] << 1] - bonePositions[segmentTable[recordOffset] << 1] >> 8;
            int deltaY = bonePositions[(segmentTable[recordOffset + 1] << 1) + 1] - bonePositions[(segmentTable[recordOffset] << 1) + 1] >> 8;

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
            int scaledY = -deltaY;
            int scaledX = deltaX;
            int rotationAngle;
            if (deltaX != 0 || scaledY != 0)
            {
                // Scale the vector into a fixed range
                for (; scaledX < 2048 && scaledY < 2048 && scaledX > -2048 && scaledY > -2048; scaledX <<= 1, scaledY <<= 1) {}
                // Bringing the larger component to between 2048 and 4096 keeps the squared
                // magnitude far from int overflow while leaving the ratio enough precision.
                for (; scaledX > 4096 || scaledY > 4096 || scaledX < -4096 || scaledY < -4096; scaledX >>= 1, scaledY >>= 1) {}

                int absX = scaledX > 0 ? scaledX : -scaledX;
                int absY = scaledY > 0 ? scaledY : -scaledY;
                // Base angle in 1/16 degrees: 0 or 2880 when y dominates, -1440 or 1440 when x
                // dominates.
                int baseAngle = absY > absX ? 0 : -1440;
                // Dividing by the magnitude below gives the sine of the angle from the dominant
                // axis in 1/1024 units, at most about 724 (45 degrees).
                int numerator = (absY > absX ? scaledX : scaledY) << 10;

                // Magnitude of the scaled vector
                int magnitudeSquared;
                int magnitude = magnitudeSquared = scaledX * scaledX + scaledY * scaledY;
                if (magnitudeSquared > 0)
                {
                    int lastGuess;
                    do
                    {
                        lastGuess = magnitude;
                    }
                    while ((magnitude = magnitude + magnitudeSquared / lastGuess >> 1) < lastGuess && magnitude > 0);
                }

                // The series below maps this ratio to radians scaled by 65536. Multiplying by 3667
                // and shifting by 18 converts to 1/16 degrees, about 916.7 per radian, and 131072
                // rounds.
                int ratio = numerator / magnitude;
                if (absY > absX)
                {
                    if (scaledY > 0) baseAngle += 2880;
                    else ratio = -ratio;
                }
                else
                {
                    if (scaledX > 0) baseAngle += 2880;
                    else ratio = -ratio;
                }

                // Arcsine series of the ratio, converted to 1/16 degrees
                rotationAngle = baseAngle + (absY > absX ? -1 : 1) * ((ratio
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
            int relativeX = ((bonePositions[segmentTable[recordOffset + 1] << 1] + bonePositions[segmentTable[recordOffset] << 1]) * 5 >> 8) + actorX - viewX;
            int relativeY = ((bonePositions[(segmentTable[recordOffset + 1] << 1) + 1] + bonePositions[(segmentTable[recordOffset] << 1) + 1]) * 5 >> 8) + viewY - actorY;

            // Scale to screen coordinates
            int screenCenterX = (super.getWidth() >> 1) + (relativeX * SCREEN_SPAN + WORLD_HALF_SPAN) / WORLD_SPAN;
            // Subtracted because screen y grows downward.
            int screenCenterY = (super.getHeight() >> 1) - (relativeY * SCREEN_SPAN + WORLD_HALF_SPAN) / WORLD_SPAN;

            // === ANIMATION STATE LOOKUP ===
            // Offset of this sprite type's variant list in spriteVariants
            int variantListOffset = (segmentTable[(spriteType << 2) + 0] & 0xFF) << 8 | segmentTable[(spriteType << 2) + 0 + 1] & 0xFF;
            // Skips the main segment's point pair. Each record is type, flags, one pair, plus one
            // pair per flag bit set.
            recordOffset += 2;

            // Optional signed length of a second segment
            int signedSideLength;
            if ((spriteFlags & 1) != 0)
            {
                int sideX = bonePositions[segmentTable[recordOffset + 1] << 1] - bonePositions[segmentTable[recordOffset] << 1] >> 8;
                int sideY = bonePositions[(segmentTable[recordOffset + 1] << 1) + 1] - bonePositions[(segmentTable[recordOffset] << 1) + 1] >> 8;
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
                recordOffset += 2;
            }
            else
            {
                signedSideLength = 0;
            }

            // Optional length of a third segment
            int secondSideLength;
            if ((spriteFlags & 2) != 0)
            {
                int sideX = bonePositions[segmentTable[recordOffset + 1] << 1] - bonePositions[segmentTable[recordOffset] << 1] >> 8;
                int sideY = bonePositions[(segmentTable[recordOffset + 1] << 1) + 1] - bonePositions[(segmentTable[recordOffset] << 1) + 1] >> 8;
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
                recordOffset += 2;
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
            byte variantCount = spriteVariants[variantListOffset];
            for (int variant = 0; variant < variantCount; variant++)
            {
                int variantLength = (spriteVariants[variantListOffset + variant * 6 + 3] & 0xFF) << 8 | spriteVariants[variantListOffset + variant * 6 + 4] & 0xFF;
                byte variantSide = spriteVariants[variantListOffset + variant * 6 + 5];
                int variantSecondSide = spriteVariants[variantListOffset + variant * 6 + 6] & 0xFF;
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
            if (bestMatch != -1 && (rotationCount = spriteVariants[variantListOffset + bestMatch * 6 + 1]) != 0)
            {
                // === RENDER THE SPRITE ===
                int rotationStep;
                // Rounds the angle to the nearest of rotationCount steps. A result equal to the
                // count wraps to 0: count 8 and angle 5400 give 46080 / 5760 = 8, so 0.
                if ((rotationStep = (normalizedAngle * rotationCount + 2880) / 5760) == rotationCount) rotationStep = 0;

                drawFrame(graphics, screenCenterX, screenCenterY, spriteType + 0, bestMatch, spriteVariants[variantListOffset + bestMatch * 6 + 2], frameBoxes, rotationStep);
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
        imagePalette = new byte[paletteSize * 3];  // RGB triplets
        
        for (int i = 0; i < paletteSize * 3; ++i)
            imagePalette[i] = from[offset++];
            
        // Allocate pixel buffer
        pixelIndices = new byte[imageWidth * imageHeight];
        
        // The runs must add up exactly to totalPixels, or the writes run past pixelIndices. A zero
        // byte advances without writing.
        if (paletteSize == 2)  // Optimized mode for 2-color images
        {
            int pixelIndex = 0;
            while (pixelIndex < totalPixels)
            {
                // Each byte holds a run of 1s (high nibble) then a run of 0s (low nibble)
                int runLength = (from[offset] & 0xF0) >> 4;
                while (runLength-- > 0)
                    pixelIndices[pixelIndex++] = 1;
                    
                runLength = from[offset] & 0xF;
                while (runLength-- > 0)
                    pixelIndices[pixelIndex++] = 0;
                    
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
                        pixelIndices[pixelIndex++] = (byte)paletteIndex;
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
                    pixelIndices[pixelIndex] = (byte)((from[offset + (bitOffset >> 3)] >> (bitOffset & 7)) & bitMask);
                }
            }
        }
    }
    
    // Clean up image data after creating Image object
    private void releaseDecodeBuffers()
    {
        imagePalette = null;
        pixelIndices = null;
    }
    
    // Store the tile size of the decoded image for a sprite and variant
    private void setTileSize(int spriteCount, int variantCount, int sprite, int variant, int frameCount)
    {
        // Initialize the table if needed
        if (tileSizes == null)
            tileSizes = new int[spriteCount][];
        
        // Initialize the sprite's entry
        if (tileSizes[sprite] == null)
            tileSizes[sprite] = new int[variantCount << 1];  // width and height per variant
            
        // frameCount must be nonzero. The remainder is dropped: width 100 and frameCount 3 give 33. The
        // table is sized only on first use, so later spriteCount or variantCount values do not resize it.
        tileSizes[sprite][(variant << 1) + 0] = imageWidth / frameCount;  // Width of one of frameCount tiles
        tileSizes[sprite][(variant << 1) + 1] = imageHeight;         // Tile height
    }
    
    // Generate a complete PNG file from raw image data
    private static byte[] encodePng(int w, int h, int bitDepth, byte[] pixels, byte[] palette, boolean isTransparent)
    {
        // Calculate image buffer sizes
        int lineSize = (w * bitDepth + 7) >> 3;  // Bytes per line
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
        pngData[24] = (byte)bitDepth;          // Bit depth
        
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
            System.arraycopy(trnsChunk, 0, pngData, offs, 13);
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
                System.arraycopy(pixels, i * lineSize, pngData, offs, lineSize);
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
        System.arraycopy(iendChunk, 0, pngData, offs, 12);
        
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
    private static int crc32(byte buf[], int end, int size)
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
        for (int n = end - size; n < end; n++)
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
        if (d > 45) return cosDegrees(d - 90);
        if (d < -135) return -sinDegrees(d + 180);
        if (d < -45) return -cosDegrees(d + 90);
        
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



	// Cosine of an angle in degrees, in fixed point scaled by 1024.
	// Angles are folded into [-45, 45] and evaluated with a short Taylor series.
	private static int cosDegrees(int degree) {
		// Brings the angle into (-180, 180] before the folding below.
		while(degree > 180) {
			degree -= 360;
		}
		while(degree < -180) {
			degree += 360;
		}

		if(degree > 135) {
			return -cosDegrees (180-degree);
		} else if(degree > 45) {
			return sinDegrees (90-degree);
		} else if(degree < -135) {
			return -cosDegrees (180+degree);
		} else if(degree < -45) {
			return sinDegrees (90+degree);
		}

		// degrees to radians, scaled by 1024
		int x = degree * 143 >> 3;
		// x squared over two, still scaled by 1024; 45 degrees gives x = 804, halfSquare = 315.
		int halfSquare = x * x >> 11;
		// Adds the x^4/24 term: at 45 degrees, 1024 - 315 + 16 = 725.
		return 1024 - halfSquare + ((halfSquare * x / 3 >> 10) * x >> 12);
	}


	private static void sleepMillis(long millis) {
		try {
			Thread.sleep(millis);
		} catch (Exception e) {
		}
	}

	private void setActive(boolean active) {
		if (this.active == active) {
			return;
		}
		this.active = active;
	}

	private void initInput() {
		GameMidlet.setMode(1);
		secretCodeCount = 0;
		secretCodes = new int[10];
		secretCodes[secretCodeCount++] = 226097;
		secretCodes[secretCodeCount++] = 226099;
		secretCodes[secretCodeCount++] = 226103;
		secretCodes[secretCodeCount++] = 226105;
		secretCodes[secretCodeCount++] = 550545;
		secretCodes[secretCodeCount++] = 550546;
		secretCodes[secretCodeCount++] = 550547;
		secretCodes[secretCodeCount++] = 41370216;
		pendingState = 0;
		stateChangePending = false;
		loaderPending = false;
		menuLayouts = GameMidlet.loadInts(110);
		clearSoftKeys();
		setActive(true);
	}

	private void clearSoftKeys() {
		// Clearing also deactivates input; initInput reactivates it afterwards.
		setActive(false);
		if (softKeySlots == null) {
			softKeySlots = new int[12];
			return;
		}
		for (int n = 0; n < softKeySlots.length; n++) {
			softKeySlots[n] = 0;
		}
	}

	public final void commandAction(Command c, Displayable d) {
	}

	private int openMenu(int menuId, int item) {
		showMenu(menuId);
		selectedItem = item;
		return menuId;
	}

	private void popMenu() {
		if (historyDepth > 1) {
			// drop the current menu and the parent, which is pushed again on opening
			historyDepth--;
			historyDepth--;
			openMenu(history[historyDepth], cursorStack[historyDepth]);
		}
	}

	private void selectMenuItem(int index) {
		// Menus with flag 0x1000 do not remember the cursor position.
		if ((menuLayout[1] & 0x1000) == 0) {
			cursorStack[historyDepth - 1] = index;
		}
		// Items start after a 4-int header, with 4 ints per item, and the last of the 4 is the
		// action. For example, index 2 reads menuLayout[15].
		dispatchCommand(menuLayout[4 + index * 4 + 3]);
	}

	public final void hideNotify() {
		// The first hide during startup only advances startupStage and leaves sound alone.
		if (startupStage == 1) {
			startupStage++;
			return;
		}
		if (hidden) {
			return;
		}
		hidden = true;
		stopSound();
		// Sound is stopped once per hide; resumePending lets the main loop resume via pauseOnResume.
		resumePending = true;
	}

	public final void showNotify() {
		hidden = false;
	}

	private void playSound(int channel, int soundId, int loops,
			boolean releaseWhenDone) {
		playSoundAtVolume(channel, soundId, loops, releaseWhenDone, volume);
	}

	private void playSoundAtVolume(int channel, int soundId, int loops,
			boolean releaseWhenDone, int volume) {
		// channel 0 is music, the others are effects
		if (channel == 0 && !appHost.musicEnabled
				|| channel >= 1 && !appHost.effectsEnabled
				|| !appHost.musicEnabled && !appHost.effectsEnabled || hidden
				|| volume <= 0) {
			return;
		}
		try {
			// Everything else is stopped first, so only one sound plays at a time.
			stopSound();
			int slot = acquirePlayer(soundId);
			releaseOnEnd[slot] = releaseWhenDone;
			loopsLeft = loops;
			players[slot].setLoopCount(loops);
			if (volume < 100) {
				try {
					((VolumeControl) players[slot].getControl("VolumeControl"))
							.setLevel(volume);
				} catch (Exception e) {
				}
			}
			try {
				// Rewinds reused players so they start from the beginning.
				players[slot].setMediaTime(0L);
			} catch (Exception e) {
			}
			players[slot].start();
			playCounts[slot]++;
		} catch (Exception e) {
		}
	}

	public final void stopAllPlayers() {
		loopsLeft = 0;
		for (int n = 0; n < 6; n++) {
			if (players[n] != null) {
				try {
					players[n].stop();
				} catch (Exception e) {
				}
			}
		}
		releaseAllPlayers();
	}

	public final void stopSound() {
		stopAllPlayers();
	}

	public final void playerUpdate(Player player, String event,
			Object eventData) {
		int slot = -1;
		for (int n = 0; n < 6; n++) {
			if (players[n] == player) {
				slot = n;
				break;
			}
		}
		if (slot != -1) {
			event.equals(STARTED);
		}
		if ((event.equals(END_OF_MEDIA) || event.equals(STOPPED)
				|| event.equals(DEVICE_UNAVAILABLE) || event.equals(CLOSED))
				&& slot != -1 && releaseOnEnd[slot]) {
			if (event.equals(END_OF_MEDIA) && loopsLeft == -1) {
				return;
			}
			// loopsLeft counts down once per end or stop event, and the slot is released when it
			// reaches zero. A count of -1 (loop forever) never releases on endOfMedia.
			if (--loopsLeft > 0) {
				return;
			}
			releaseOnEnd[slot] = false;
			releasePlayer(playerIds[slot]);
		}
		if (event.equals(DEVICE_UNAVAILABLE)) {
			try {
				player.stop();
			} catch (MediaException e) {
			}
			return;
		}
		if (event.equals(DEVICE_AVAILABLE)) {
			try {
				player.start();
			} catch (Exception e) {
			}
			return;
		}
	}

	private int acquirePlayer(int soundId) throws IOException {
		int slot = -1;
		for (int n = 0; n < 6; n++) {
			if (playerIds[n] == soundId) {
				slot = n;
				break;
			}
		}
		if (slot == -1) {
			// take the first free slot
			for (int n = 0; n < 6; n++) {
				// A sound id of 0 marks a free slot.
				if (playerIds[n] == 0) {
					slot = n;
					break;
				}
			}
		}
		if (players[slot] == null) {
			InputStream stream = streams[slot];
			if (stream == null) {
				byte[] data;
				int format;
				if ((data = GameMidlet.loadSoundData(soundId)) != null) {
					// The type from loadSoundData is shifted by 3 to index soundContentTypes.
					// Format 6 is the tone sequence.
					format = GameMidlet.lastSoundType() - 3;
				} else {
					// try each known file suffix until one resource exists
					for (format = 0; format < soundFileSuffixes.length
							&& (data = GameMidlet.readResource(GameMidlet.soundPath(
									soundId, soundFileSuffixes[format]))) == null; format++) {
					}
					if (data == null) {
						throw new IOException();
					}
				}
				int length = data.length;
				stream = new ByteArrayInputStream(data);
				playerFormats[slot] = format;
				bufferedBytes += length;
			}
			// Rewinds to the start, so a cached stream can back a newly created player.
			stream.reset();
			try {
				if (playerFormats[slot] == 6) {
					// tone sequence: hand the raw bytes to the tone player
					ByteArrayOutputStream out = new ByteArrayOutputStream();
					int read;
					while ((read = stream.read()) != -1) {
						out.write(read);
					}
					players[slot] = Manager.createPlayer("device://tone");
					players[slot].realize();
					((ToneControl) players[slot].getControl("ToneControl"))
							.setSequence(out.toByteArray());
				} else {
					players[slot] = Manager.createPlayer(stream,
							soundContentTypes[playerFormats[slot]]);
				}
			} catch (MediaException e) {
				throw new IOException(e.toString());
			}
			streams[slot] = stream;
			players[slot].addPlayerListener(this);
		}
		playerIds[slot] = (short) soundId;
		playCounts[slot] = 0;
		int state = players[slot].getState();
		if (state != Player.PREFETCHED && state != Player.STARTED) {
			// free the least used players until another prefetch fits
			while (prefetchedCount >= 1 || bufferedBytes > 32768) {
				int victim = -1;
				int fewestPlays = Integer.MAX_VALUE;
				for (int n = 0; n < 6; n++) {
					int otherState;
					if (slot != n
							&& players[n] != null
							&& ((otherState = players[n].getState()) == Player.PREFETCHED
									|| otherState == Player.STARTED || bufferedBytes > 32768)
							&& playCounts[n] < fewestPlays) {
						victim = n;
						fewestPlays = playCounts[n];
					}
				}
				if (victim == -1) {
					break;
				}
				Player player = players[victim];
				if (player != null) {
					int oldState = player.getState();
					boolean wasPrefetched = oldState == Player.PREFETCHED
							|| oldState == Player.STARTED;
					player.close();
					if (player.getState() == Player.CLOSED) {
						int newState = player.getState();
						if (wasPrefetched && newState != Player.PREFETCHED
								&& newState != Player.STARTED) {
							prefetchedCount--;
						}
						players[victim] = null;
						playCounts[victim] = 0;
					}
				}
				InputStream victimStream = streams[victim];
				if (victimStream != null) {
					try {
						victimStream.reset();
						// After reset, available() on a ByteArrayInputStream is the whole data
						// length, so this subtracts exactly what was added when the stream was
						// created.
						bufferedBytes -= victimStream.available();
						streams[victim] = null;
					} catch (Exception e) {
					}
				}
				playerIds[victim] = 0;
			}
			try {
				players[slot].prefetch();
				prefetchedCount++;
			} catch (Exception e) {
			}
		}
		resetFrameClock();
		return slot;
	}

	private void releasePlayer(int soundId) {
		int slot = -1;
		for (int n = 0; n < 6; n++) {
			if (playerIds[n] == soundId) {
				slot = n;
				break;
			}
		}
		if (slot != -1) {
			try {
				Player player = players[slot];
				if (player != null) {
					int oldState = player.getState();
					boolean wasPrefetched = oldState == Player.PREFETCHED
							|| oldState == Player.STARTED;
					player.close();
					if (player.getState() == Player.CLOSED) {
						int newState = player.getState();
						if (wasPrefetched && newState != Player.PREFETCHED
								&& newState != Player.STARTED) {
							prefetchedCount--;
						}
						players[slot] = null;
						playCounts[slot] = 0;
					}
				}
				InputStream stream = streams[slot];
				if (stream != null) {
					try {
						stream.reset();
						bufferedBytes -= stream.available();
						streams[slot] = null;
					} catch (Exception e) {
					}
				}
				playerIds[slot] = 0;
			} catch (Exception e) {
			}
		}
	}

	public final void releaseAllPlayers() {
		for (int n = 0; n < playerIds.length; n++) {
			if (playerIds[n] != 0) {
				releasePlayer(playerIds[n]);
			}
		}
	}

	public final void startMainThread() {
		if (GameMidlet.mainThread == null) {
			GameMidlet.mainThread = new Thread(this);
			// Priority 1 is Thread.MIN_PRIORITY; the loader at 5 is NORM_PRIORITY.
			GameMidlet.mainThread.setPriority(Thread.MIN_PRIORITY);
			GameMidlet.mainThread.start();
		}
	}

	public static void stopMainThread() {
		GameMidlet.mainThread = null;
	}

	public final void run() {
		// The same run method serves three threads: the splash/startup pass, the loader thread,
		// and the main game loop.
		if (GameScreen.startupStage < 1) {
			while (GameScreen.elapsedMillis < splashEndTime) {
				if (isShown()) {
					long startMillis = System.currentTimeMillis();
					idle();
					repaint();
					serviceRepaints();
					int spent = (int) (System.currentTimeMillis() - startMillis);
					if (spent < fps) {
						try {
							Thread.sleep(fps - spent);
						} catch (Exception e) {
						}
						// Splash time advances by fps per shown frame, not by wall time, and not
						// at all while the screen is hidden.
						GameScreen.elapsedMillis += fps;
					} else {
						GameScreen.elapsedMillis += fps;
					}
				}
			}
			activate();
			try {
				initGame();
			} catch (Exception e) {
			}
			return;
		}
		if (Thread.currentThread() != GameMidlet.mainThread) {
			// loader thread
			resumePending = false;
			try {
				loadResource(loadIndex);
			} catch (IOException e) {
			}
			if (loaderCancelled) {
				loaderCancelled = false;
				return;
			}
			loadProgress = 100;
			loaderThread = null;
			finishLoading();
			return;
		}
		lastFrameTime = System.currentTimeMillis();
		new GameSession(GameMidlet.display, GameMidlet.settings);
		while (GameMidlet.mainThread != null) {
			long now = System.currentTimeMillis();
			long elapsed = (int) (now - lastFrameTime);
			lastFrameTime = now;
			introMillis += elapsed;
			// Pending state changes are applied only once no loader thread is running. A loader
			// queued by startLoader is started only after its state has been entered.
			if (!isLoaderAlive() && stateChangePending) {
				previousState = currentState;
				currentState = pendingState;
				pendingState = 0;
				stateChangePending = false;
				onStateChanged(previousState, currentState);
				if (loaderPending) {
					loaderPending = false;
					loaderThread.start();
				}
			}
			// keysReleased ^ -1L is its bitwise complement, so released keys are cleared from
			// keysHeld once per frame.
			keysHeld &= keysReleased ^ -1L;
			keysReleased = 0L;
			if (resumePending && pauseOnResume()) {
				resumePending = false;
				continue;
			}
			// Frames more than 500 ms apart, or a clock that went backwards, skip game logic and
			// input for that frame, but the frame is still drawn.
			if (elapsed >= 0L && elapsed < 500) {
				try {
					long keyMask = keysHeld;
					long events = keysPressed;
					keysPressed = 0L;
					if (handleSoftKeys(events)) {
						continue;
					}
					if (!hidden) {
						advanceTimer(elapsed, currentState, keyMask, events);
					}
				} catch (Exception e) {
					sleepMillis(5);
					continue;
				}
			}
			if (!hidden) {
				renderFrame();
			}
			// A short sleep yields the processor each frame.
			sleepMillis(5);
		}
	}

	private boolean handleSoftKeys(long pressedKeys) {
		// Bits 0x4000 and 0x8000 are soft keys 0 and 1; they are only handled while input is
		// active.
		if ((pressedKeys & 16384) != 0L && active) {
			return pressSoftKey(0);
		}
		if ((pressedKeys & 0x8000L) != 0L && active) {
			return pressSoftKey(1);
		}
		return false;
	}

	private void setLoadProgress(int loadProgress) {
		this.loadProgress = loadProgress;
		// Off the main thread, progress is drawn immediately, since the main loop does not render
		// during loading.
		if (Thread.currentThread() != GameMidlet.mainThread) {
			renderFrame();
		}
	}

	private void resetFrameClock() {
		Object pending = null;
		long offset = 0L;
		Object result = null;
		lastFrameTime = currentTime();
	}

	public final void setState(int state) {
		// The state buffer is cleared only when the low 16 bits change, so changes to the top bits
		// alone keep it.
		if ((currentState & 0xFFFF) != (state & 0xFFFF)) {
			clearSoftKeys();
		}
		// A change still pending is committed first, so two calls within one frame leave only the
		// last one pending.
		if (stateChangePending) {
			previousState = pendingState;
			currentState = pendingState;
		}
		// A top nibble of 0x1 marks the loading state set by startLoader; leaving it cancels a
		// running loader.
		if ((currentState & 0xF0000000) == 0x10000000) {
			cancelLoader();
		}
		pendingState = state;
		stateChangePending = true;
	}

	private void setStateMasked(int value) {
		if (stateChangePending) {
			previousState = pendingState;
			currentState = pendingState;
		}
		// Keeps all but the low 12 bits. For example, currentState 0x20000123 with value 0x45
		// gives 0x20000045.
		setState((currentState & ~0xFFF) | value);
	}

	private final void setStateHigh(int value) {
		if (stateChangePending) {
			previousState = pendingState;
			currentState = pendingState;
		} else {
			previousState = currentState;
		}
		// Keeps the low 28 bits and ORs value into the top nibble. For example, 0x10000000 marks
		// loading and 0x20000000 marks loaded.
		setState((currentState & 0xFFFFFFF) | value);
	}

	private void finishLoading() {
		clearKeyStates();
		setStateHigh(536870912);
	}

	private int mapKeyToMask(int key) {
		int mask = 0;
		int[] codes = keyCodes;
		int[] masks = GameScreen.keyMasks;
		for (int n = codes.length - 1; n >= 0; n--) {
			// Every matching entry contributes, so one key can set several mask bits.
			if (key == codes[n]) {
				mask |= masks[n];
			}
		}
		return mask;
	}

	public final void keyRepeated(int keyCode) {
		super.keyRepeated(keyCode);
	}

	private void clearKeyStates() {
		keysReleased = 0L;
		keysPressed = 0L;
		keysHeld = 0L;
	}

	public final void pointerPressed(int x, int y) {
	}

	public final void pointerReleased(int x, int y) {
	}

	public final void pointerDragged(int x, int y) {
	}

	private void exitApp() {
		running = false;
		setActive(false);
		appHost.destroyApp(true);
	}

	private void startLoader(int index) {
		synchronized (lock) {
			// Does nothing while a cancellation is still pending; the thread is created here but
			// started by the main loop.
			if (loaderCancelled) {
				return;
			}
			loadIndex = index;
			loadProgress = 0;
			setStateHigh(268435456);
			loaderThread = new Thread(this);
			loaderThread.setPriority(Thread.NORM_PRIORITY);
			loaderPending = true;
		}
	}

	private void cancelLoader() {
		synchronized (lock) {
			if (isLoaderAlive()) {
				loaderCancelled = true;
			}
			loaderPending = false;
		}
	}

	private boolean isLoaderAlive() {
		// One read: the loader thread sets the field to null when it finishes.
		Thread loader = loaderThread;
		if (loader != null && loader.isAlive()) {
			return true;
		}
		return false;
	}

	private String getString(int id) {
		return appHost.getText(id);
	}

	private static int computeCrc(byte[] data, int offset, int length) {
		// Reflected CRC-32 with initial value -1 and a final inversion; "123456789" gives
		// 0xCBF43926. The table is built once on first use.
		int crc = -1;
		if (GameScreen.crcTable == null) {
			GameScreen.crcTable = new int[256];
			for (int n = 0; n < 256; n++) {
				int c = n;
				for (int k = 0; k < 8; k++) {
					if ((c & 0x1) == 0x1) {
						c = 0xEDB88320 ^ (c >>> 1);
					} else {
						c >>>= 1;
					}
				}
				GameScreen.crcTable[n] = c;
			}
		}
		// offset is the end index: the bytes from offset - length up to offset are hashed.
		for (int n = offset - length; n < offset; n++) {
			crc = GameScreen.crcTable[(crc ^ data[n]) & 0xFF] ^ (crc >>> 8);
		}
		return ~crc;
	}

	/**
	 * Writes four bytes big-endian and returns offset + 4. For example, 0x01020304 becomes 01 02
	 * 03 04.
	 */
	private static int writeInt3(byte[] buffer, int offset, int value) {
		buffer[offset++] = (byte) (value >> 24);
		buffer[offset++] = (byte) (value >> 16);
		buffer[offset++] = (byte) (value >> 8);
		buffer[offset++] = (byte) value;
		return offset;
	}

	public final void setFullScreenMode(boolean fullScreen) {
		super.setFullScreenMode(fullScreen);
	}

	private void renderFrame() {
		try {
			paintScreen(cachedGraphics, currentState);
			flushGraphics();
		} catch (Exception e) {
			// On any drawing failure the frame is dropped and the graphics context fetched again.
			cachedGraphics = getGraphics();
		}
	}

	public final void paint(Graphics graphics) {
		if (GameScreen.startupStage < 1) {
			// decode one table entry per splash frame
			if (stringCursor < 20) {
				GameScreen.stringTable[stringCursor] = decodeString(GameScreen.stringTable[stringCursor]);
				++stringCursor;
			}
			graphics.setColor(0);
			graphics.fillRect(0, 0, getWidth(), getHeight());
			graphics.setColor(16777215);
			if (splashImage != null) {
				graphics.drawImage(splashImage, getWidth() >> 1,
						getHeight() >> 1, 3);
			}
			return;
		}
		super.paint(graphics);
	}

	private void setTarget(int x, int y, int targetX, int targetY) {
		this.targetX = targetX;
		this.targetY = targetY;
	}



    public GameScreen(MIDlet midlet, int type) {
        // false keeps game keys delivered as normal key events.
        super(false);
        fps = 64;
        splashEndTime = 2048L;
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
        System.arraycopy(pngTemplate, 0, png_file, 0, 29);

        /* Correct image size fields. */
        png_file[18] = (byte) (width >> 8);
        png_file[19] = (byte) width;
        png_file[22] = (byte) (height >> 8);
        png_file[23] = (byte) height;
        png_file[24] = (byte) bits;

        /* IHDR CRC, then the palette chunk. */
        int pos = writeInt3(png_file, writeInt3(png_file, writeInt3(png_file, 29, computeCrc(png_file, 29, 17)),
                palette.length), 0x504C5445); //"PLTE"
        System.arraycopy(palette, 0, png_file, pos, palette.length);
        int paletteEnd = pos + palette.length;
        int trnsPos = writeInt3(png_file, writeInt3(png_file, writeInt3(png_file, paletteEnd,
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
        int idatPos = writeInt3(png_file, trnsPos, computeCrc(png_file, trnsPos, paletteSize + 4));

        int iendPos;
        if ((options & 0x01) != 0) {
            int dataPos = writeInt3(png_file, writeInt3(png_file, idatPos, rawLen), 0x49444154); // "IDAT"
            System.arraycopy(pixels, 0, png_file, dataPos, rawLen);
            int dataEnd = dataPos + rawLen;
            iendPos = writeInt3(png_file, dataEnd, computeCrc(png_file, dataEnd, 4 + imageDataSize));
        } else {
            // Stored rows plus 2 zlib header bytes, 4 Adler-32 bytes and 5 header bytes per block.
            int dataPos = writeInt3(png_file, writeInt3(png_file, idatPos, imageDataSize + 6 + 5 * numBlocks),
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
            int crcPos = writeInt3(png_file, iend, (b << 16) + a);
            // 15 is 4 type bytes, 2 zlib header bytes, 4 Adler-32 bytes and the first block
            // header; the later headers and the data follow.
            iendPos = writeInt3(png_file, crcPos, computeCrc(png_file, crcPos,
                    15 + imageDataSize + 5 * ((imageDataSize - 1) / defblockSize)));
        }

        // Bytes 29 to 40 of the template are the whole IEND chunk.
        System.arraycopy(pngTemplate, 29, png_file, iendPos, 12);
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
        if (startupStage >= 1) {
            return System.currentTimeMillis();
        }
        return 0L;
    }

    public static InputStream openResource(Class type, String name) {
        // Resources, time and the current screen are only given out after activate() has run at
        // least once.
        if (startupStage >= 1) {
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
                : startupStage < 1 ? null : Display.getDisplay(midlet).getCurrent();
    }

    private void activate() {
        startupStage++;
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
    private static final void drawOutlinedText(Graphics graphics, String s, int x, int y) {
        // Anchor 20 is TOP | LEFT. The four black copies are drawn first, so the white text lands
        // on top.
        graphics.setColor(0);
        graphics.drawString(s, x, y - 1, Graphics.LEFT | Graphics.TOP);
        graphics.drawString(s, x - 1, y, Graphics.LEFT | Graphics.TOP);
        graphics.drawString(s, x + 1, y, Graphics.LEFT | Graphics.TOP);
        graphics.drawString(s, x, y + 1, Graphics.LEFT | Graphics.TOP);
        graphics.setColor(16777215);
        graphics.drawString(s, x, y, Graphics.LEFT | Graphics.TOP);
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
