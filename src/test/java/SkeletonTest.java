import static org.junit.Assert.*;

import java.awt.image.BufferedImage;
import java.io.File;
import javax.imageio.ImageIO;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** The character (resources 58, 68-75) through the game's own code, on a game started to the title. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class SkeletonTest {
   static GameScreen s;

   @BeforeClass
   public static void start() throws Exception {
      s = Game.start();
      Game.waitFor("the title", 30, () -> Game.getInt("currentState") == 0x20000004);
   }

   static Object call(String name, Object... args) throws Exception {
      return Game.call(name, args);
   }

   /** Direction of bone b from bone p, degrees clockwise from up. */
   static double angle(int b, int p) {
      return Math.toDegrees(Math.atan2(s.bonePositions[b * 2] - s.bonePositions[p * 2], s.bonePositions[b * 2 + 1] - s.bonePositions[p * 2 + 1]));  // -180..180
   }

   static int[] pose(int kind, int time, boolean mirrored) throws Exception {
      call("animate", kind, time, mirrored);
      return s.bonePositions.clone();
   }

   @Test
   public void a_rankIsTheFirstThresholdAboveTheTimeScaledByProgress() throws Exception {
      short[] limits = s.rankTimeLimits;
      int[] g = s.gameState;
      s.stageLength = 65100;
      s.playTime = 62000; // in the last 5100 units the frozen finish time counts against the full limits
      for (int stage = 0; stage < 12; stage++) {
         g[18] = stage;
         for (int i = 0; i < 5; i++) {
            g[22] = limits[stage * 5 + i] * 100 - 1;
            assertEquals(i, call("computeRank"));
            g[22] = limits[stage * 5 + i] * 100;
            assertEquals(i + 1, call("computeRank"));
         }
      }
      // halfway the limits shrink to 7936/16384 of their value and the running time counts
      s.playTime = 30000;
      g[18] = 5;
      g[0] = limits[25] * 7936 * 25 >> 12;
      assertEquals(1, call("computeRank"));
      g[0]--;
      assertEquals(0, call("computeRank"));
      g[18] = -1;
      g[0] = 999999;
      assertEquals(0, call("computeRank"));
   }

   @Test
   public void b_keyframesBlendByTimeModeAndEasing() throws Exception {
      s.playTime = 0;
      // run (kind 4, loop): left knee at 140 degrees at time 0, 215 at 32768, halfway between
      // on both the way there and the way back to the first key
      pose(4, 0, false);
      assertEquals(140, angle(16, 14), 1);
      pose(4, 32768, false);
      assertEquals(-145, angle(16, 14), 1);
      int[] quarter = pose(4, 16384, false);
      assertEquals(177, angle(16, 14), 1);
      pose(4, 49152, false);
      assertEquals(177, angle(16, 14), 1);
      assertArrayEquals(quarter, pose(4, 16384 + 65536, false));
      assertArrayEquals(quarter, pose(4, 16384 - 65536, false));
      int[] mirrored = pose(4, 16384, true);
      for (int i = 0; i < 50; i++) {
         assertEquals(i % 2 == 0 ? -quarter[i] : quarter[i], mirrored[i]);
      }
      // wave (kind 103, there and back): the way back retraces the way there; the wrist eases
      // out from 19 to -20 degrees, so halfway it is at -11 where a linear blend gives -1
      assertArrayEquals(pose(103, 0, false), pose(103, 65535, false));
      pose(103, 16384, false);
      assertEquals(-11, angle(12, 11), 1);
      assertEquals(80, angle(11, 7), 1);
      assertArrayEquals(pose(103, 16384, false), pose(103, 49151, false));
   }

   @Test
   public void c_physicsStepFallsBouncesAndKeepsBoneLengths() throws Exception {
      // all bones at rest at one point 100 units up, ground far below: one step of 50 drops
      // each by its velocity after gravity, 1280 (5 units)
      java.util.Arrays.fill(s.boneVelocities, 0);
      for (int b = 0; b < 25; b++) {
         s.bonePositions[b * 2] = 0;
         s.bonePositions[b * 2 + 1] = 100 << 8;
      }
      s.groundAngle = 0;
      s.groundHeight = -100000;
      s.animClock[0] = 1000;
      s.playTime = 1050;
      call("animate", 2, 0, false);
      for (int b = 0; b < 25; b++) {
         assertEquals(0, s.bonePositions[b * 2]);
         assertEquals((100 << 8) - 1280, s.bonePositions[b * 2 + 1]);
         assertEquals(-1280, s.boneVelocities[b * 2 + 1]);
      }
      // ground at 110 units (horizon / 10 + 8): still falling, each bone bounces at half speed
      // and is put halfway back to the ground
      s.groundHeight = 1020;
      s.playTime = 1100;
      call("animate", 2, 0, false);
      for (int b = 0; b < 25; b++) {
         assertEquals((110 << 8) + ((100 << 8) - 1280 - (110 << 8) >> 1), s.bonePositions[b * 2 + 1]);
         assertEquals(1280, s.boneVelocities[b * 2 + 1]);
      }
      // a fingertip (bone 10) 100 units off its wrist is put back at its length, 10
      s.groundHeight = -100000;
      s.bonePositions[20] = 100 << 8;
      s.playTime = 1150;
      call("animate", 2, 0, false);
      assertEquals(10 << 8, s.bonePositions[20] - s.bonePositions[18]);
      assertEquals(s.bonePositions[19], s.bonePositions[21]);
   }

   @Test(timeout = 30000)  // an image whose CRC is wrong never finishes loading
   public void d_decodedImagesBecomeImagesWithTheirPaletteAndTransparency() throws Exception {
      // a loaded frame: the head's first, as big as its box, skin on a transparent ground
      int[] box = s.frameBoxes[0][0];
      Image head = s.frames[0][0][0];
      assertEquals(box[2] - box[0] + 1, head.getWidth());
      assertEquals(box[3] - box[1] + 1, head.getHeight());
      int[] rgb = new int[head.getWidth() * head.getHeight()];
      head.getRGB(rgb, 0, head.getWidth(), 0, 0, head.getWidth(), head.getHeight());
      assertEquals(0, rgb[0] >>> 24);
      assertEquals(0xFFF0C896, rgb[rgb.length / 2]);
      // runs of a 4-colour palette (2-bit index, 6-bit run - 1), magenta first: transparent
      assertPixels(new byte[]{0, 4, 0, 2, 3, -1, 0, -1, -1, 0, 0, 0, -1, 0, 0, 0, -1, 0, 0x42, 0x00, (byte) 0x81, (byte) 0xC1},
            4, 2, new int[]{0xFFFF0000, 0xFFFF0000, 0xFFFF0000, 0, 0xFF00FF00, 0xFF00FF00, 0xFF0000FF, 0xFF0000FF});
      // 4-bit packed, low nibble first, a palette without magenta: all opaque
      assertPixels(new byte[]{0, 3, 0, 1, 4, 0, 0, 0, 1, 1, 1, 2, 2, 2, 3, 3, 3, 4, 4, 4, 1, 0x04, 0x02},
            3, 1, new int[]{0xFF040404, 0xFF000000, 0xFF020202});
      // a ready IDAT payload (option bit 0): two pixels of palette entries 1 and 0
      java.util.zip.Deflater z = new java.util.zip.Deflater();
      z.setInput(new byte[]{0, 1, 0});
      z.finish();
      byte[] idat = new byte[64];
      Image ready = GameScreen.createPngImage(2, 1, 8, idat, z.deflate(idat), new byte[]{0, 0, 0, -1, 0, 0}, 255, 1);
      int[] rgb2 = new int[2];
      ready.getRGB(rgb2, 0, 2, 0, 0, 2, 1);
      assertArrayEquals(new int[]{0xFFFF0000, 0xFF000000}, rgb2);
   }

   static void assertPixels(byte[] data, int w, int h, int[] expected) throws Exception {
      call("decodeImage", data, 0);
      assertEquals(w, s.imageWidth);
      assertEquals(h, s.imageHeight);
      byte[] png = (byte[]) call("encodePng", w, h, 8, s.pixelIndices, s.imagePalette,
            s.imagePalette[0] == -1 && s.imagePalette[1] == 0 && s.imagePalette[2] == -1);
      Image image = Image.createImage(png, 0, png.length);
      int[] rgb = new int[w * h];
      image.getRGB(rgb, 0, w, 0, 0, w, h);
      for (int i = 0; i < rgb.length; i++) {
         assertEquals("pixel " + i, expected[i], expected[i] == 0 ? rgb[i] >>> 24 : rgb[i]);
      }
   }

   @Test
   public void e_theCharacterIsDrawnAlongItsBones() throws Exception {
      Image image = Image.createImage(240, 320);
      Graphics g = image.getGraphics();
      g.setColor(0x8090A0);
      g.fillRect(0, 0, 240, 320);
      s.actorX = s.viewX = s.actorY = 0;
      s.viewY = -1500; // the actor's origin 60 px below the centre, as updateCamera places it
      Object[][] shots = {{-90, 3, 0, false}, {-30, 4, 16384, false}, {30, 52, 40000, false}, {90, 102, 30000, true}};
      for (Object[] p : shots) {
         g.translate((Integer) p[0], 0);
         call("animate", p[1], p[2], p[3]);
         call("drawSprites", g);
         g.translate(-(Integer) p[0], 0);
      }
      int[] rgb = new int[240 * 320];
      image.getRGB(rgb, 0, 240, 0, 0, 240, 320);
      BufferedImage out = new BufferedImage(240, 320, BufferedImage.TYPE_INT_RGB);
      out.setRGB(0, 0, 240, 320, rgb, 0, 240);
      ImageIO.write(out, "png", new File("target/skeleton.png"));
      // standing at x 30: shoes at the ground line (y 220), shirt above the hips, skin at the head
      assertEquals(0xFF1E1E1E, rgb[218 * 240 + 32] | 0xFF000000);
      assertEquals(0xFF326ED2, rgb[170 * 240 + 30] | 0xFF000000);
      assertEquals(0xFFF0C896, rgb[148 * 240 + 30] | 0xFF000000);
   }
}
