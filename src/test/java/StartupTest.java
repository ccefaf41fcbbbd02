import static org.junit.Assert.*;

import org.junit.Test;

public class StartupTest {
   @Test
   public void startUpReachesTheMainMenuWithItsTexts() throws Exception {
      final GameScreen screen = Game.start();
      Game.waitFor("the title", 30, () -> Game.getInt("currentState") == 0x20000004);
      Game.waitFor("the soft key", 15, () -> ((int[]) Game.get(screen, "softKeyTextIds"))[0] == 322);
      assertNotNull("the loaders ran: HUD and stage-select images", GameScreen.icons[16]);
      Game.press(SoftKeys.left);
      Game.waitFor("menu 440", 10, () -> Game.getInt("currentMenuId") == 440);
      int[] layout = (int[]) Game.get(screen, "menuLayout");
      assertEquals(300, layout[0]);
      assertEquals("the inserted more-games item", 1000, layout[8]);
      for (int i = 0; i < layout[2]; i++) {
         assertNotEquals("text " + layout[4 + i * 4], "", GameMidlet.midlet.getText(layout[4 + i * 4]));
      }
      assertEquals(GameMidlet.midlet.getText(307), ((String[]) Game.get(screen, "softKeyLabels"))[0]);
      Thread.sleep(300);
      Game.shot("menu440");
   }
}
