import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.Test;

/** The rules play rests on, through the game's own methods on stage data loaded or made here. */
public class PlayRulesTest {
   static GameScreen screen;
   static final int[] gs = GameScreen.gameState;
   static final long UP = 0x40000, DOWN = 0x80000, LEFT = 0x10000, RIGHT = 0x20000;
   static final long[] KEYS = {UP, DOWN, LEFT, RIGHT};

   @BeforeClass
   public static void toTheMainMenu() throws Exception {
      PlayTest.toTheMainMenu();
      screen = PlayTest.screen;
   }

   static Object call(String name, Object... args) throws Exception {
      return PlayTest.call(name, args);
   }

   static byte[] bytes(int... values) {
      byte[] b = new byte[values.length];
      for (int i = 0; i < b.length; i++) {
         b[i] = (byte) values[i];
      }
      return b;
   }

   /** Two rows: row 0 stands at (1000, 5000) for 10 s with a round (type 4, lanes 0 and 1) over
    * 2000-3000 whose lane byte is given; row 1 rises to y 3000 over the 10 s and holds the keys
    * right, left, down, up at 2000. */
   static void twoRows(int lane) {
      screen.stageData = bytes(1, 144, 2, 0, 0, 20, 0, 29, 0, 29, 0, 36, 0, 36, 0, 47, 0, 47, 0, 56,
            3, 0x20, 200, 0, 0, 0, 100, 1, 244,
            4, 0, 40, 20, 2, 3, lane,
            3, 0x30, 200, 0, 0, 0, 100, 1, 244, 0xFF, 0x38,
            0, 0, 40, 1, 4, 3, 2, 1, 0);
      screen.rowCache = new int[]{0xffffff, 0, 0, 0xffffff, 0, 0, 0, 0, 0, 0, 0, 0xffffff, 0, 0, 0xffffff, 0, 0, 0, 0, 0, 0, 0};
      screen.laneOrder = new byte[2];
      screen.laneKeyCounts = new byte[2];
      screen.keySequence = new byte[64];
      screen.stageLength = 20000;
      screen.splitEvent = -1;
      screen.decodedPos = -1;
   }

   static void at(int time, int offset) throws Exception {
      call("computeSegment", 0, 0, 0, time, offset, 0, false, false);
   }

   @Test
   public void tokenTakesThePartOfTheDifficulty() throws Exception {
      byte[] data = "##E:ab/M:cde/H:f".getBytes();
      for (String part : new String[]{"Eab", "Mcde", "Hf"}) {
         screen.difficultyChar = part.charAt(0);
         assertEquals(part.substring(1), new String((byte[]) call("difficultyPart", data, 2, 14)));
      }
      assertEquals("no part of the letter: all", "#E:ab/M:", new String((byte[]) call("difficultyPart", data, 1, 8)));
      assertEquals("5 bytes or fewer: all", "H:f", new String((byte[]) call("difficultyPart", data, 13, 3)));
   }

   @Test
   public void decodeRecordReadsItsOptionalFields() throws Exception {
      screen.stageData = bytes(0, 0x38, 4, 0, 10, 0, 100, 0, 50, 0xFA, 3, 44,
            2, 0x1B, 0xFF, 0xFF, 0xFA, 0xFF, 0xFF, 0xF6,
            4, 0x47);
      screen.decodedPos = -1;
      call("decodeRecord", 0, 0, 0, 0);
      // explicit duration, start, position; x offset -3 (7 bits), y offset 300 (15 bits)
      assertArrayEquals(new int[]{200, 500, 700, 1000, 500, 970, 3500, 12}, new int[]{screen.duration, screen.startTime,
            screen.endTime, screen.startX, screen.startY, screen.endX, screen.endY, screen.recordSize});
      call("decodeRecord", 12, 900, 40, 50);
      // start and position from the caller; x offset -1 (15 bits), y -3; kind 2: groundAngle, groundHeight
      assertArrayEquals(new int[]{900, 900, 40, 50, 30, 20, -5, -100, 8}, new int[]{screen.startTime, screen.endTime,
            screen.startX, screen.startY, screen.endX, screen.endY, screen.groundAngle, screen.groundHeight, screen.recordSize});
      call("decodeRecord", 20, 900, 40, 50);
      // kind 4 (run: 600 ms and 750 units a pass) twice, mirrored
      assertArrayEquals(new int[]{2, 1200, 2100, 40 - 1500, 50, 2}, new int[]{screen.repeatCount, screen.duration,
            screen.endTime, screen.endX, screen.endY, screen.recordSize});
   }

   @Test
   public void computeSegmentFollowsThePathAndBlendsTheLanes() throws Exception {
      gs[18] = 0;
      call("loadStageTables");
      at(500, 0);
      assertEquals("stage 1 stands first", 2000, screen.actorX);
      at(1000 + 1200, 0);
      assertArrayEquals("half way through the first run", new int[]{3500, 5000}, new int[]{screen.actorX, screen.actorY});

      twoRows(2);
      // the actor: row 0 in the round, the chosen lane (row 1) right after it
      int[] expected = {2500, 0, 5000, 3500, 0, 4300,
            // the camera's look-ahead past the round's end: up to 750 the mean of the lanes,
            // from 1125 the chosen one
            2600, 900, 4650, 2600, 1900, 4100};
      for (int i = 0; i < expected.length; i += 3) {
         at(expected[i], expected[i + 1]);
         assertEquals("y at " + expected[i] + " + " + expected[i + 1], expected[i + 2], screen.actorY);
         assertEquals(1000, screen.actorX);
      }
      // 900 past the round: 40 % the chosen lane (4220), 60 % the mean of both (4610)
      at(2600, 1300);
      assertEquals(4454, screen.actorY, 16);
      twoRows(1);
      at(2600, 1900);
      assertEquals("lane 0 chosen", 5000, screen.actorY);
   }

   static void key(int x, long keys) throws Exception {
      screen.playTime = x;
      screen.currentEvent = 29;
      call("updateScreen", 1, 0L, keys);
   }

   static void judge() throws Exception {
      screen.playTime = 2990;
      screen.currentEvent = 29;
      gs[20] = 0;
      gs[10] = 0;
      call("moveForward", 20L, 1);
   }

   static void newRound() throws Exception {
      screen.currentEvent = 29;
      call("startKeyRound");
   }

   @Test
   public void aKeyRoundScoresByTimingAndTheMultiplier() throws Exception {
      twoRows(0);
      gs[18] = 0;
      at(2000, 0);
      assertEquals("a key round over 2000-3000", 1, gs[29]);
      assertArrayEquals(new int[]{4, 3, 2, 1, 0}, new int[]{screen.laneKeyCounts[1], screen.keySequence[0], screen.keySequence[1],
            screen.keySequence[2], screen.keySequence[3]});
      // slots of 250: on time, a wrong key, 62 early (51 = 100 - 100 x 62 / 125), on time
      key(2125, RIGHT);
      key(2375, UP);
      key(2563, DOWN);
      key(2875, UP);
      assertArrayEquals(new int[]{100, 0, 51, 100}, new int[]{gs[42] & 255, gs[43] & 255, gs[44] & 255, gs[45] & 255});
      gs[19] = 1;
      gs[26] = 0;
      judge();
      // mean 62 gives rate 35, points 35 + 2000 % 7 - 4 = 36 of base 4000
      assertEquals("1440 X 1", screen.scorePopup);
      assertArrayEquals(new int[]{1440, 2, 1}, new int[]{gs[26], gs[19], gs[10]});
      assertEquals("the mark: rate / 7, then the row taken next + 1", 0x52, screen.stageData[35]);

      newRound();
      gs[19] = 8;
      for (int i = 0; i < 4; i++) {
         key(2125 + i * 250, KEYS[screen.keySequence[i]]);
      }
      judge();
      assertEquals("no higher than 8", 8, gs[19]);

      newRound();
      key(2260, 0);
      assertEquals("a slot passed without a key: a miss", 16842496, gs[42]);
      judge();
      assertEquals("2000 X 8", screen.scorePopup);
      assertArrayEquals(new int[]{0, 1, 0}, new int[]{gs[26], gs[19], gs[21]});
   }

   @Test
   public void aTypeTwoEventHoldsTheCameraAtItsMiddleUntilItsDialogIsDone() throws Exception {
      // a type-2 event at 500 for 1000 (text byte 0): the middle is 1000
      screen.stageData = bytes(2, 0, 10, 20, 0);
      screen.currentEvent = 0;
      screen.stageLength = 20000;
      screen.playTime = 1000;
      call("updateScreen", 1, 0L, 0L);
      assertEquals(1000, screen.playTime);
      screen.promptConfirmed = true;
      call("updateScreen", 1, 0L, 0L);
      assertEquals("moved past the middle", 1001, screen.playTime);
   }

   @Test
   public void aSectorWithAFlatOrUprightCutFillsItsRectangle() throws Exception {
      for (int angle : new int[]{0, 90}) {
         javax.microedition.lcdui.Image image = javax.microedition.lcdui.Image.createImage(10, 10);
         call("fillSector", image.getGraphics(), 0, 0, 9, 9, angle, 0xFF0000);
         int[] rgb = new int[100];
         image.getRGB(rgb, 0, 10, 0, 0, 10, 10);
         for (int i = 0; i < 100; i++) {
            assertEquals(angle + " degrees, pixel " + i, 0xFFFF0000, rgb[i]);
         }
      }
   }
}
