import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.util.TreeSet;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Plays as a new player does, by keys from the main menu: the tutorial, a stage with its key and
 * balance rounds to the results, the records it leaves, pause, resume, restart and quit.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class PlayTest {
   static GameScreen screen;
   static final int[] gs = GameScreen.gameState;
   static final int PLAYING = 0x20002001, LEFT = -3, RIGHT = -4;
   static int rank;

   @BeforeClass
   public static void toTheMainMenu() throws Exception {
      screen = Game.toTheMainMenu();
   }

   static Object call(String name, Object... args) throws Exception {
      return Game.call(name, args);
   }

   static void waitMenu(int layout) throws Exception {
      Game.waitFor("menu " + layout, 20, () -> screen.currentMenuId == layout && (screen.currentState & 0xF0000000) == 0x20000000);
      Thread.sleep(300);
   }

   /** From the loaded stage: its dialog 350, then play. */
   static void begin() throws Exception {
      Game.waitFor("the stage", 20, () -> screen.currentState == 0x20002000 && gs[14] == 350);
      Game.press(SoftKeys.left);
      Game.waitFor("play", 5, () -> screen.currentState == PLAYING);
   }

   @Test
   public void a_tutorialShowsItsDialogsSteersTheBalanceAndEndsOnTheStageSelect() throws Exception {
      Game.press(SoftKeys.left);
      waitMenu(84);
      Game.press(SoftKeys.left);
      begin();
      TreeSet<Integer> dialogs = new TreeSet<>();
      int worstBalance = 0;
      long end = System.currentTimeMillis() + 90000;
      while (screen.currentMenuId != 280 && System.currentTimeMillis() < end) {
         if (screen.message != null && gs[14] >= 500) {
            dialogs.add(gs[14]);
            Game.press(SoftKeys.left);
         }
         if (gs[29] == 2 && screen.playTime >= gs[30]) {
            worstBalance = Math.max(worstBalance, Math.abs(gs[36]));
         }
         Thread.sleep(20);
      }
      assertEquals("[500, 501, 502, 503, 504, 505, 506, 507, 509]", dialogs.toString());
      assertTrue("balanced by itself: " + worstBalance, worstBalance > 0 && worstBalance < 65536);
      assertEquals("every round hit by itself", 3, gs[33]);
      assertTrue(screen.tutorialSeen);
      assertEquals(0, gs[18]);
   }

   @Test
   public void b_aStageScoresKeysByTimingAndEndsOnTheResults() throws Exception {
      waitMenu(280);
      Game.press(SoftKeys.left);
      waitMenu(244);
      Game.press(SoftKeys.left);
      begin();
      int judged = 0, maxMultiplier = 0;
      boolean steeredLeft = false, steeredRight = false;
      int held = 0;
      String[] popups = new String[20];
      int[] multipliers = new int[20];
      while (screen.currentMenuId != 388) {
         int x = screen.playTime, n = screen.laneKeyCounts[1];
         if (screen.message != null && gs[14] >= 500) {
            Game.press(SoftKeys.left);
         } else if (gs[29] == 1 && x >= gs[30] && gs[34] < n) {
            int slot = (gs[31] - gs[30]) / n, i = gs[34];
            // the last round (a key round) is left to pass: a miss
            if (judged != 9 && x >= gs[30] + i * slot + slot / 2 - 30) {
               int code = -1 - screen.keySequence[i];
               screen.keyPressed(code);
               Thread.sleep(40);
               screen.keyReleased(code);
               Game.waitFor("the key judged", 2, () -> gs[34] > i || gs[29] != 1);
            }
         } else if (gs[29] == 2 && x >= gs[30] && x < gs[31]) {
            int want = gs[36] > 0 ? LEFT : RIGHT;
            if (held != want) {
               if (held != 0) {
                  screen.keyReleased(held);
               }
               screen.keyPressed(held = want);
            }
            steeredLeft |= held == LEFT && gs[38] == -1;
            steeredRight |= held == RIGHT && gs[38] == 1;
         } else if (held != 0) {
            screen.keyReleased(held);
            held = 0;
         }
         // under the lock of advanceTimer, so a round's count and its popup are read together
         synchronized (screen) {
            if (gs[10] != judged) {
               judged = gs[10];
               popups[judged] = screen.scorePopup;
               multipliers[judged] = gs[19];
               maxMultiplier = Math.max(maxMultiplier, gs[19]);
               if (judged == 4) {
                  Game.shot("play");
               }
            }
         }
         Thread.sleep(5);
      }
      assertTrue("the balance follows left and right", steeredLeft && steeredRight);
      assertTrue("points of base 4000 at multiplier 1: " + popups[1], popups[1].matches("\\d+ X 1")
            && Integer.parseInt(popups[1].split(" ")[0]) % 40 == 0);
      assertEquals(2, multipliers[1]);
      assertEquals("the multiplier climbs to 8 and no higher", 8, maxMultiplier);
      assertEquals("rounds of difficulty E in stage 1", 10, judged);
      assertEquals("a miss pays half the base, shown with the multiplier, and resets it", "2000 X 8", popups[10]);
      assertEquals(1, multipliers[10]);
      Thread.sleep(500);
      Game.shot("results");
      rank = (Integer) call("computeRank");
      assertEquals("score", gs[1], gs[23]);
      assertArrayEquals("best time, score, rank", new int[]{gs[22], gs[23], rank}, java.util.Arrays.copyOf(screen.stageRecords, 3));
      assertEquals("the player's place in the ranking is the rank", 365, screen.resultTextIds[rank]);
      assertTrue("a well played stage is cleared: rank " + rank + " time " + gs[22], rank < 3);
   }

   @Test
   public void c_theRecordsAreSavedReadBackAndOpenTheNextRow() throws Exception {
      int[] records = screen.stageRecords.clone();
      Game.press(SoftKeys.left);
      waitMenu(328);
      Game.shot("results328");
      // the demo replays the run from the marks the rounds left in the stage data
      Game.press(SoftKeys.right);
      Game.waitFor("the demo", 10, () -> screen.currentState == 0x20002003 && screen.playTime > 1000);
      assertEquals("skip", 329, screen.softKeyTextIds[0]);
      Game.press(SoftKeys.left);
      waitMenu(328);
      Game.press(SoftKeys.left);
      waitMenu(280);
      assertFalse("saved", screen.dirty);
      DataInputStream in = new DataInputStream(new ByteArrayInputStream(screen.appHost.readRecord(0)));
      assertEquals("version", 2, in.readByte());
      assertEquals("tutorial seen", 1, in.readByte());
      in.readByte();
      for (int i = 0; i < 72; i++) {
         assertEquals(records[i], in.readInt());
      }
      call("resetData");
      call("loadData");
      assertArrayEquals("read back", records, screen.stageRecords);
      Game.shot("select");
      Game.press(-2);
      assertEquals("the cleared stage opens the row below", 4, gs[18]);
      Game.press(-1);
      // all 12 of the side cleared: the next results lead to the unlock screens
      for (int s = 1; s < 12; s++) {
         screen.stageRecords[s * 3 + 2] = 0;
      }
      screen.stageRecords[2] = 5;
      call("dispatchCommand", 1073741831);
      waitMenu(388);
      Game.press(SoftKeys.left);
      waitMenu(328);
      Game.press(SoftKeys.left);
      assertTrue(screen.sideJustCleared);
      waitMenu(rank == 0 ? 132 : 116);
      Game.shot("unlock");
      Game.press(SoftKeys.left);
      waitMenu(rank == 0 ? 440 : 280);
   }

   @Test
   public void d_pauseResumeRestartQuitAndTheMusic() throws Exception {
      if (screen.currentMenuId == 440) {
         Game.press(SoftKeys.left);
         waitMenu(280);
      }
      Game.press(SoftKeys.left);
      waitMenu(244);
      Game.press(SoftKeys.left);
      begin();
      Game.waitFor("the track of difficulty E", 2, () -> screen.currentTrack == 61);
      Game.waitFor("running", 5, () -> screen.playTime > 500);
      Game.press(SoftKeys.right);
      waitMenu(496);
      assertEquals("resume first", 323, screen.menuLayout[4]);
      assertEquals("music stopped", -1, screen.currentTrack);
      int x = screen.playTime;
      Thread.sleep(300);
      assertEquals("paused", x, screen.playTime);
      Game.press(SoftKeys.right);
      Game.waitFor("the resume dialog", 5, () -> gs[14] == 351);
      Game.press(SoftKeys.left);
      Game.waitFor("running again", 5, () -> screen.currentState == PLAYING && screen.playTime > x && screen.currentTrack == 61);
      // the first hide stands for the splash screen's, which the harness does not show
      screen.hideNotify();
      screen.hideNotify();
      int hiddenAt = screen.playTime;
      Thread.sleep(300);
      assertEquals("hidden: stopped", hiddenAt, screen.playTime);
      screen.showNotify();
      waitMenu(496);
      assertEquals("hidden: paused, music stopped", -1, screen.currentTrack);
      Game.press(-2);
      Game.press(SoftKeys.left);
      begin();
      assertTrue("restarted", screen.playTime < x);
      Game.press(SoftKeys.right);
      waitMenu(496);
      for (int i = 0; i < 4; i++) {
         Game.press(-2);
      }
      Game.press(SoftKeys.left);
      waitMenu(440);
      assertEquals(-1, screen.currentTrack);
   }
}
