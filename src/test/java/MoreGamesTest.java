/*
 * Starts a fresh game, goes from the title to main menu 440 and moves down once, onto the inserted
 * item, whose line must be text 1000. Firing that item must end the MIDlet, print a request for
 * the games page and leave mainThread null.
 */
import static org.junit.Assert.*;

import org.junit.Test;
import org.microemu.MIDletBridge;

public class MoreGamesTest {
   @Test
   public void theInsertedMoreGamesItemOpensTheGamesPageAndLeaves() throws Exception {
      final GameScreen screen = Game.start();
      Game.waitFor("the title", 40, () -> ((int[]) Game.get(screen, "softKeyTextIds"))[0] == 322);
      Game.press(SoftKeys.left);
      Game.waitFor("menu 440", 10, () -> Game.getInt("currentMenuId") == 440);
      Game.press(-2);
      assertEquals(GameMidlet.midlet.getText(1000), ((String[][]) Game.get(screen, "wrappedLines"))[2][0]);
      // Output is captured before firing, so the printed request can be found.
      java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
      System.setOut(new java.io.PrintStream(out, true));
      Game.press(-5);
      Game.waitFor("the MIDlet ends", 5, () -> MIDletBridge.getMIDletContext(GameMidlet.midlet) == null);
      Game.waitFor("the games page", 5, () -> out.toString().contains("handle the following URL: http://www.games.example"));
      assertNull(GameMidlet.mainThread);
   }
}
