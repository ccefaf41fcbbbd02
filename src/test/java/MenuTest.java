/*
 * Drives one game run through the menus with key presses, in name order, because each test starts
 * at the menu the previous one left and the exit test ends the MIDlet. Helpers read the screen's
 * private fields by reflection. at waits until a menu id is current with no pending menu and then
 * lets frames draw. open moves the cursor down to an item and fires. line and page read the text
 * the screen wrapped for each item.
 */
import static org.junit.Assert.*;

import java.lang.reflect.Method;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;

/** The menus, as a player walks them, in one game run (the exit comes last). */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MenuTest {
   static GameScreen screen;
   static final int UP = -1, DOWN = -2, FIRE = -5, LEFT = SoftKeys.left, RIGHT = SoftKeys.right;

   @BeforeClass
   public static void toTheMainMenu() throws Exception {
      screen = Game.toTheMainMenu();
      at(440);
   }

   static int cmd() {
      return Game.getInt("currentMenuId");
   }

   static int cursor() {
      return Game.getInt("selectedItem");
   }

   static int[] ints(String field) {
      return (int[]) Game.get(screen, field);
   }

   /** Waits for the layout (after any save it runs first) and a few frames of it. */
   static void at(int layout) throws Exception {
      // Also checking pendingMenu keeps a test from acting while a queued menu change, or the save
      // that runs before it, is still waiting.
      Game.waitFor("layout " + layout, 10, () -> cmd() == layout && Game.getInt("pendingMenu") == -1);
      Thread.sleep(300);
   }

   static void keys(int... codes) throws Exception {
      for (int code : codes) {
         Game.press(code);
      }
   }

   static void type(String digits) throws Exception {
      for (char c : digits.toCharArray()) {
         // Each digit char is sent as a key code, since the MIDP number key codes equal the
         // character codes of '0' to '9'.
         Game.press(c);
      }
   }

   /** Moves down to item i of the current menu and selects it with fire. */
   static void open(int i, int layout) throws Exception {
      // The cap of 12 presses ends the loop when item i can never be selected; the at that follows
      // then times out.
      for (int n = 0; n < 12 && cursor() != i; n++) {
         Game.press(DOWN);
      }
      Game.press(FIRE);
      at(layout);
   }

   static String line(int item) {
      return ((String[][]) Game.get(screen, "wrappedLines"))[item][0];
   }

   /** All the wrapped lines of an item (0: the title). */
   static String page(int item) {
      return String.join(" ", ((String[][]) Game.get(screen, "wrappedLines"))[item]);
   }

   static String text(int id) {
      return GameMidlet.midlet.getText(id);
   }

   @Test
   public void a_mainMenuSelectionSkipsAndWrapsAndSubmenusRestoreTheCursor() throws Exception {
      int[] menu = ints("menuLayout");
      assertEquals("7 items with 更多游戏 inserted second", 7, menu[2]);
      assertArrayEquals(new int[]{1000, 0, 1, 1073741835}, java.util.Arrays.copyOfRange(menu, 8, 12));
      assertEquals(301, menu[4]);
      // Up from item 0 wraps to 6. Three downs then go 0, 1 and past the locked item 2 to 3.
      keys(UP);
      assertEquals("up from the first wraps to 退出", 6, cursor());
      keys(DOWN, DOWN, DOWN);
      assertEquals("挑战模式 (318) is skipped while locked", 3, cursor());
      open(4, 548);
      assertEquals(2, Game.getInt("historyDepth"));
      open(1, 204);
      assertEquals(3, Game.getInt("historyDepth"));
      // Here the right soft key turns to the next text page (346, then 347). The lefts lead back
      // out to 548, where the cursor returns to the item the submenu was opened from.
      keys(RIGHT);
      assertEquals(text(346), page(1));
      keys(RIGHT);
      assertEquals(text(347), page(1));
      keys(LEFT, LEFT, LEFT);
      at(548);
      assertEquals("the parent's cursor is restored", 1, cursor());
      // On 548 the right soft key goes back one level: to 440, with the cursor on 4 and the
      // history one deep.
      keys(RIGHT);
      at(440);
      assertEquals(4, cursor());
      assertEquals(1, Game.getInt("historyDepth"));
      Game.shot("menu-main");
   }

   @Test
   public void b_settingsToggleAFlagThatIsSavedAndReadAgain() throws Exception {
      open(3, 524);
      assertEquals(text(327) + ": " + text(325), line(1));
      // Fire on item 1 flips flag 1 from its default 1 to 0 and relabels only that line.
      keys(FIRE);
      Thread.sleep(300);
      assertEquals(0, GameMidlet.midlet.readFlag(1));
      assertFalse("music off", GameMidlet.midlet.musicEnabled);
      assertEquals(text(327) + ": " + text(326), line(1));
      assertEquals("effects untouched", text(328) + ": " + text(325), line(2));
      Game.shot("menu-settings");
      keys(RIGHT);
      at(440);
      // Leaving the menu writes the flags and clears dirty. Setting the in-memory flag back to 1
      // before prepare proves that the 0 is read from the record.
      assertFalse("saved on the way back", (Boolean) Game.get(screen, "dirty"));
      GameMidlet.settings[1] = 1;
      GameMidlet.midlet.prepare();
      assertEquals("the next start reads it back", 0, GameMidlet.midlet.readFlag(1));
   }

   @Test
   public void c_helpPageWrapsAndScrollsByItselfAndWithTheKeys() throws Exception {
      open(4, 548);
      open(0, 572);
      String[] lines = ((String[][]) Game.get(screen, "wrappedLines"))[1];
      assertTrue(lines.length > 10);
      Method measure = GameScreen.class.getDeclaredMethod("measureText", String.class);
      measure.setAccessible(true);
      for (String l : lines) {
         // Each wrapped line must measure no wider than 164 (152 + 12).
         assertTrue(l, (Integer) measure.invoke(screen, l) <= 152 + 12);
      }
      // gameState[4] rises with no key held. Holding up for 400 ms must bring it back below the
      // value it had reached.
      Game.waitFor("the page to scroll by itself", 10, () -> ints("gameState")[4] > 0);
      int drifted = ints("gameState")[4];
      Game.screen.keyPressed(UP);
      Thread.sleep(400);
      Game.screen.keyReleased(UP);
      assertTrue("and back with up", ints("gameState")[4] < drifted);
      Game.shot("menu-help");
      keys(RIGHT);
      at(548);
   }

   @Test
   public void d_moreGamesPageShowsUrlDatAndItsSecondKeyOnlyWithAUrl() throws Exception {
      open(2, 424);
      assertEquals("精彩游戏推荐", line(0));
      assertEquals(text(339), page(1));
      assertEquals("the second soft key (左, 是)", 1, ints("softKeySlots")[5]);
      assertEquals(1073741835, ints("softKeySlots")[7]);
      Game.shot("menu-more-games");
      // With moreGamesState forced to 2, the page opened next must hide its second soft key and
      // show the plain text, as it does without a URL.
      Game.set(screen, "moreGamesState", Byte.valueOf((byte) 2));
      keys(RIGHT);
      at(548);
      keys(FIRE);
      at(424);
      assertEquals("hidden without a URL", 0, ints("softKeySlots")[5]);
      assertEquals("then the text", "更多好玩的手机游戏，尽在游戏专区。", page(1));
      keys(RIGHT);
      at(548);
      keys(RIGHT);
      at(440);
   }

   @Test
   public void e_resetProgressRestoresTheDefaultsAndSaves() throws Exception {
      // Spoiling stage record 2 and the tutorial flag first shows that the reset puts back the
      // default 5 and false.
      ints("stageRecords")[2] = 0;
      Game.set(screen, "tutorialSeen", true);
      open(3, 524);
      open(2, 588);
      keys(LEFT);
      at(440);
      assertEquals(5, ints("stageRecords")[2]);
      assertFalse((Boolean) Game.get(screen, "tutorialSeen"));
      byte[] record = GameMidlet.midlet.readRecord(0);
      assertEquals("saved: version 2, no game yet", 2, record[0]);
      assertEquals(0, record[1]);
      // After the reset, the first main item opens 84 with the tutorial text instead of stage
      // select 280, which f opens once tutorialSeen is true.
      open(0, 84);
      assertEquals("without progress: the tutorial page", text(314), page(1));
      keys(RIGHT);
      at(440);
   }

   @Test
   public void f_stageSelectLocksRowsAndCheatsSetRanksAndOpenScreens() throws Exception {
      Game.set(screen, "tutorialSeen", true);
      open(0, 280);
      assertEquals(0, ints("gameState")[18]);
      keys(-4, DOWN);
      assertEquals("row 2 locked until stage 1 is cleared", 1, ints("gameState")[18]);
      // The digit code 37331 sets the rank of stage 1 to 0. Records take three ints a stage, so
      // the rank is at 1 * 3 + 2, and down can then reach 5.
      type("37331");
      at(280);
      assertEquals("cheat: rank 0 (a medal)", 0, ints("stageRecords")[1 * 3 + 2]);
      keys(DOWN);
      assertEquals(5, ints("gameState")[18]);
      Game.shot("menu-stage-select");
      keys(FIRE);
      at(244);
      assertEquals("best time", "9:59.9", line(4));
      keys(RIGHT);
      at(280);
      keys(RIGHT);
      at(440);
      type("86692");
      at(132);
      assertEquals(262584, Game.getInt("queuedCommand"));
      keys(LEFT);
      at(440);
      // The code 2774268 unlocks challenge mode, so two downs now stop on item 2 instead of
      // passing over it.
      type("2774268");
      at(440);
      assertTrue((Boolean) Game.get(screen, "challengeUnlocked"));
      keys(DOWN, DOWN);
      assertEquals("挑战模式 now selectable", 2, cursor());
      keys(FIRE);
      at(280);
      assertEquals("side 2", 12, ints("gameState")[18]);
      keys(FIRE);
      at(220);
      keys(RIGHT);
      at(280);
      keys(RIGHT);
      at(440);
   }

   @Test
   public void g_resultsRankingAndRecords() throws Exception {
      // The results are reached directly: gameState gets stage 2, time 83456 and score 1234, and
      // then command 1073741831 is dispatched.
      int[] state = ints("gameState");
      state[18] = 2;
      state[22] = 83456;
      state[23] = 1234;
      Method dispatch = GameScreen.class.getDeclaredMethod("dispatchCommand", int.class);
      dispatch.setAccessible(true);
      dispatch.invoke(screen, 1073741831);
      at(388);
      assertEquals("1 - " + text(ints("resultTextIds")[0]), line(1));
      keys(LEFT);
      at(328);
      assertEquals(text(336), line(1));
      // 83456 shows as 1:23.4, one minute 23.456 seconds cut to tenths.
      assertEquals("1:23.4", line(5));
      assertEquals("1234", line(11));
      // The score lands at 2 * 3 + 1, the score slot of stage 2.
      assertEquals(1234, ints("stageRecords")[2 * 3 + 1]);
      Game.shot("menu-results");
      keys(LEFT);
      at(280);
      keys(RIGHT);
      at(440);
   }

   @Test
   public void h_pauseMenuGetsResumeAndReturnsToThePlay() throws Exception {
      open(0, 280);
      keys(FIRE);
      at(244);
      keys(LEFT);
      // The play is on once the second soft key shows text 321. Right then opens pause menu 496,
      // whose first item is 323.
      Game.waitFor("the play", 20, () -> ((int[]) Game.get(screen, "softKeyTextIds"))[1] == 321);
      keys(RIGHT);
      at(496);
      assertEquals(323, ints("menuLayout")[4]);
      assertEquals(0, cursor());
      assertEquals(0x20002002, Game.getInt("currentState"));
      Game.shot("menu-pause");
      keys(FIRE);
      // Only the low 16 bits are compared, so any upper bits pass; paused, the state was
      // 0x20002002.
      Game.waitFor("the play again", 10, () -> (Game.getInt("currentState") & 0xffff) == 0x2000);
      keys(RIGHT);
      at(496);
      // Item 4 of the pause menu returns to 440, which the exit test needs.
      open(4, 440);
   }

   @Test
   public void z_exitDialogNoReturnsYesShowsTheLastImageWhoseLeftKeyOpensTheGamesPageAndLeaves() throws Exception {
      // Item 6 opens exit dialog 40, and right answers no, back to 440. Left instead moves to
      // exitStep 1, and a second left ends the MIDlet.
      open(6, 40);
      Thread.sleep(300);
      assertTrue((Boolean) Game.get(null, "exitShown"));
      Game.shot("menu-exit");
      keys(RIGHT);
      at(440);
      assertFalse((Boolean) Game.get(null, "exitShown"));
      open(6, 40);
      keys(LEFT);
      assertEquals(1, Game.getInt("exitStep"));
      Game.shot("menu-last-image");
      // Output is captured before the last press, because the games page request is looked for in
      // what is printed.
      java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
      System.setOut(new java.io.PrintStream(out, true));
      keys(LEFT);
      Game.waitFor("the MIDlet ends", 5, () -> MIDletBridge.getMIDletContext(GameMidlet.midlet) == null);
      Game.waitFor("the games page", 5, () -> out.toString().contains("the following URL: http://games.example"));
   }
}
