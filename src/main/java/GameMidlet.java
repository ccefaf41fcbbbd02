import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.InputStream;
import java.util.Random;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

/**
 * The MIDlet: owns the screens, loads the resources by number from the jar's /r/ folder
 * (images id.png, bytes id.b, big-endian shorts id.s and ints id.i, sounds id.wav, texts
 * text.txt) and keeps the settings flags and the progress record in RMS.
 */
public class GameMidlet extends MIDlet {
   public static GameMidlet midlet;
   public static Display display;
   public static GameScreen screen;
   public static Thread mainThread;
   // the settings flags, 0 off and 1 on; flag 1 is music, flag 2 the effects
   public static int[] settings = new int[8];
   public boolean musicEnabled;
   public boolean effectsEnabled;
   // bitmap fonts: characters, widths (entry 0 for a missing char), glyph images and offsets
   public static String[] fontChars;
   public static int[][] fontWidths;
   public static int[] fontOffsets;
   public static int[] imageSlots;
   public static Image[][] frames;
   public static int[][] frameOffsets;
   public static int mode;
   private static final Random random = new Random();
   private static String[] texts;
   private RecordStore records;

   public GameMidlet() {
      midlet = this;
   }

   protected void startApp() {
      if (display != null) {
         return;
      }
      display = Display.getDisplay(this);
      new GameScreen(this, 0).startThread();
   }

   protected void pauseApp() {
   }

   public void destroyApp(boolean unconditional) {
      GameScreen.stopMainThread();
      try {
         records.closeRecordStore();
      } catch (Exception e) {
      }
      notifyDestroyed();
   }

   /** Called after the splash: opens the store of the settings flags and the progress record. */
   public void loadAssets() throws Exception {
      records = RecordStore.openRecordStore("RoboShootData", true);
      while (records.getNextRecordID() < 3) {
         records.addRecord(null, 0, 0);
      }
   }

   /** Builds the game screen, shows it and starts its main loop. */
   public void startGame() throws Exception {
      screen = new GameScreen(this);
      display.setCurrent(screen);
      screen.startMainThread();
   }

   public static void setMode(int m) {
      mode = m;
   }

   /** Loads the settings flags. */
   public void prepare() {
      byte[] data = readRecord(-1);
      settings[1] = settings[2] = 1;
      for (int i = 0; data != null && i < data.length && i < settings.length; i++) {
         settings[i] = data[i];
      }
      musicEnabled = settings[1] != 0;
      effectsEnabled = settings[2] != 0;
   }

   public int readFlag(int n) {
      return settings[n];
   }

   public void writeFlag(int n, int value) {
      settings[n] = value;
      musicEnabled = settings[1] != 0;
      effectsEnabled = settings[2] != 0;
   }

   /** The value that flips flag n. */
   public int toneLength(int n) {
      return readFlag(n) == 0 ? 1 : 0;
   }

   public void playTone(int n, int value) {
      writeFlag(n, value);
   }

   /** Record slot n (-1: the settings flags) of the game's store, null when empty. */
   public byte[] readRecord(int n) {
      try {
         return records.getRecord(n + 2);
      } catch (Exception e) {
         return null;
      }
   }

   /** Writes record slot n; withSettings also keeps the settings flags. */
   public void writeRecord(int n, byte[] data, boolean withSettings) {
      try {
         records.setRecord(n + 2, data, 0, data.length);
         if (withSettings) {
            byte[] flags = new byte[settings.length];
            for (int i = 0; i < flags.length; i++) {
               flags[i] = (byte) settings[i];
            }
            records.setRecord(1, flags, 0, flags.length);
         }
      } catch (Exception e) {
      }
   }

   public String getText(int id) {
      if (texts == null) {
         texts = new String[1200];
         try {
            String all = new String(readResource("/r/text.txt"), "UTF-8");
            for (int start = 0, end; start < all.length(); start = end + 1) {
               if ((end = all.indexOf('\n', start)) < 0) {
                  end = all.length();
               }
               int tab = all.indexOf('\t', start);
               if (tab > start && tab < end) {
                  texts[Integer.parseInt(all.substring(start, tab))] = all.substring(tab + 1, end);
               }
            }
         } catch (Exception e) {
         }
      }
      return texts[id] == null ? "" : texts[id];
   }

   /** The digit font: the characters of text 24 cut from image 24, cells of equal width. */
   public static void init() {
      String chars = midlet.getText(24);
      Image strip = loadImage(24);
      int w = strip.getWidth() / chars.length();
      fontChars = new String[]{chars};
      fontWidths = new int[1][chars.length() + 1];
      fontOffsets = new int[1];
      imageSlots = new int[8];
      frames = new Image[1][chars.length()];
      frameOffsets = new int[1][chars.length() * 2];
      // a character the font lacks (the texts' Chinese, the space) is drawn in the small system font
      fontWidths[0][0] = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL).charWidth('\u4e2d');
      for (int i = 0; i < chars.length(); i++) {
         fontWidths[0][i + 1] = w;
         frames[0][i] = Image.createImage(strip, i * w, 0, w, strip.getHeight(), 0);
      }
   }

   /** The first int of int resource id. */
   public static int getInt(int id) {
      return loadInts(id)[0];
   }

   public static int randomInt(int n) {
      return (random.nextInt() & 0x7fffffff) % n;
   }

   public static Image loadImage(int id) {
      try {
         return Image.createImage("/r/" + id + ".png");
      } catch (Exception e) {
         return null;
      }
   }

   /** A jar file's bytes, null when it is absent. */
   public static byte[] readResource(String path) {
      try {
         InputStream in = GameMidlet.class.getResourceAsStream(path);
         ByteArrayOutputStream out = new ByteArrayOutputStream();
         byte[] buffer = new byte[1024];
         for (int n; (n = in.read(buffer)) > 0;) {
            out.write(buffer, 0, n);
         }
         in.close();
         return out.toByteArray();
      } catch (Exception e) {
         return null;
      }
   }

   public static byte[] loadBytes(int id) {
      return readResource("/r/" + id + ".b");
   }

   public static short[] loadShorts(int id) {
      int[] values = loadInts(id);
      short[] shorts = new short[values.length];
      for (int i = 0; i < values.length; i++) {
         shorts[i] = (short) values[i];
      }
      return shorts;
   }

   /** One int per stored element of an int, short or byte resource. */
   public static int[] loadInts(int id) {
      int size = 4;
      byte[] data = readResource("/r/" + id + ".i");
      if (data == null) {
         size = 2;
         data = readResource("/r/" + id + ".s");
      }
      if (data == null) {
         size = 1;
         data = loadBytes(id);
      }
      int[] values = new int[data.length / size];
      try {
         DataInputStream in = new DataInputStream(new java.io.ByteArrayInputStream(data));
         for (int i = 0; i < values.length; i++) {
            values[i] = size == 4 ? in.readInt() : size == 2 ? in.readShort() : in.readByte();
         }
      } catch (Exception e) {
      }
      return values;
   }

   /** Packed sound data; sounds ship as jar files named by soundPath, so none is packed. */
   public static byte[] loadSoundData(int id) {
      return null;
   }

   public static int lastSoundType() {
      return 0;
   }

   public static String soundPath(int id, String suffix) {
      return "/r/" + id + "." + suffix;
   }
}
