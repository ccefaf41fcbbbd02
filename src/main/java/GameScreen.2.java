import java.io.InputStream;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.media.PlayerListener;

/**
 * Serves as the game canvas and also receives player events, command events and its own thread
 * loop, with shared state held in static fields.
 */
public final class GameScreen extends GameCanvas implements PlayerListener, Runnable, CommandListener {
   public Image[][][] frames;
   public static int lastKey = 0;
   /**
    * Starts true, while every other flag here starts false.
    */
   public static boolean initialized = true;
   public static boolean effectsOn = false;
   public static boolean exitShown = false;
   public static boolean inGame = false;
   public static boolean connected = false;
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
   public static String unknownErrorText = "未知错误（状态码:9999）";
   public static String errorTail = "，重试吗？";
   public static String finalText = "网络故障，重试吗？";
   public static String confirmLabel = "确定";
   public static String exitLabel = "退出";
   public static String hintCenter = "确定";
   public static byte[] glyphs = new byte[]{(byte)104, (byte)82, (byte)101, (byte)116, (byte)61};
   public static byte[] collisionData = new byte[]{(byte)115, (byte)116, (byte)97, (byte)116, (byte)117, (byte)115, (byte)61};
   public static byte carriageReturn = 13;
   /**
    * Arguments are face 0, style 0, size 8, the MIDP constants FACE_SYSTEM, STYLE_PLAIN and
    * SIZE_SMALL. font and font2 are built the same way.
    */
   public static Font smallFont = Font.getFont(0, 0, 8);
   /**
    * Fixed at 37 slots, each null until an image is stored there.
    */
   public static final Image[] icons = new Image[37];
   /**
    * 58 state slots, all zero until written.
    */
   public static final int[] gameState = new int[58];
   /**
    * Two separate six-char buffers, so filling one leaves the other intact.
    */
   public static final char[] charBuffer = new char[6];
   public static final char[] charBuffer2 = new char[6];
   public static Font font = Font.getFont(0, 0, 8);
   // PNG signature followed by the start of an IHDR chunk
   public static final byte[] pngHeader = new byte[]{(byte)-119, (byte)80, (byte)78, (byte)71, (byte)13, (byte)10, (byte)26, (byte)10, (byte)0, (byte)0, (byte)0, (byte)13, (byte)73, (byte)72, (byte)68, (byte)82, (byte)0, (byte)0, (byte)0, (byte)0, (byte)0, (byte)0, (byte)0, (byte)0, (byte)8, (byte)3, (byte)0, (byte)0, (byte)0};
   // empty PNG IEND chunk
   public static final byte[] iconData = new byte[]{(byte)0, (byte)0, (byte)0, (byte)0, (byte)73, (byte)69, (byte)78, (byte)68, (byte)-82, (byte)66, (byte)96, (byte)-126};
   // PNG tRNS chunk with a single transparent palette entry
   public static final byte[] bannerData = new byte[]{(byte)0, (byte)0, (byte)0, (byte)1, (byte)116, (byte)82, (byte)78, (byte)83, (byte)0, (byte)64, (byte)-26, (byte)-40, (byte)102};
   public static Font font2 = Font.getFont(0, 0, 8);
   /**
    * Index-aligned with creditLines for the first six entries. creditLines is one shorter, so
    * index 6 has no matching type there.
    */
   public static final String[] helpLines = new String[]{"mid", "wav", "amr", "mmf", "spf", "mp3", "bin"};
   public static final String[] creditLines = new String[]{"audio/midi", "audio/x-wav", "audio/amr", "audio/mmf", "audio/x-smaf", "audio/mpeg"};
   /**
    * Entry i equals 1 << i for i from 0 to 25, so bitMasks[10] is 1024.
    */
   private static final int[] bitMasks = new int[]{1, 2, 4, 8, 16, 32, 64, 128, 256, 512, 1024, 2048, 4096, 8192, 16384, 32768, 65536, 131072, 262144, 524288, 1048576, 2097152, 4194304, 8388608, 16777216, 33554432};
   /**
    * Holds pngHeader (29 bytes), then iconData (12), then bannerData (13), back to back, 54 bytes
    * in all. The three zero bytes ending pngHeader and the four starting iconData form its run of
    * seven zeros.
    */
   public static final byte[] bitmapData = new byte[]{(byte)-119, (byte)80, (byte)78, (byte)71, (byte)13, (byte)10, (byte)26, (byte)10, (byte)0, (byte)0, (byte)0, (byte)13, (byte)73, (byte)72, (byte)68, (byte)82, (byte)0, (byte)0, (byte)0, (byte)0, (byte)0, (byte)0, (byte)0, (byte)0, (byte)8, (byte)3, (byte)0, (byte)0, (byte)0, (byte)0, (byte)0, (byte)0, (byte)0, (byte)73, (byte)69, (byte)78, (byte)68, (byte)-82, (byte)66, (byte)96, (byte)-126, (byte)0, (byte)0, (byte)0, (byte)1, (byte)116, (byte)82, (byte)78, (byte)83, (byte)0, (byte)64, (byte)-26, (byte)-40, (byte)102};
   /**
    * Twenty slots, null until filled.
    */
   private static String[] stringTable = new String[20];
   private static byte[] data = new byte[3213];
   private static int bufferSize = 0;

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
}
