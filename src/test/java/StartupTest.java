import static org.junit.Assert.*;

import org.junit.Test;

public class StartupTest {
   @Test
   public void startUpReachesTheMainMenuWithItsTexts() throws Exception {
      final GameScreen screen = Game.start();
      Game.waitFor("the title", 30, () -> Game.getInt("currentState") == 0x20000004 && Game.getInt("counter") > 0);
      Game.shot("title");
      Game.waitFor("the soft key", 15, () -> ((int[]) Game.get(screen, "hintIds"))[0] == 322);
      Game.press(SoftKeys.left);
      Game.waitFor("menu 440", 10, () -> Game.getInt("currentCommand") == 440);
      Thread.sleep(500);
      Game.shot("menu440");
   }
}
