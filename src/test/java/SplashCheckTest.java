import static org.junit.Assert.*;

import org.junit.Test;
import org.microemu.MIDletBridge;

public class SplashCheckTest {
   @Test
   public void theStartFailsTheSplashCheckAndQuits() throws Exception {
      Game.launch("GameMidlet");
      assertNotNull("the MIDlet started", GameMidlet.midlet);
      assertNull("the MIDlet quit", MIDletBridge.getMIDletContext(GameMidlet.midlet));
      assertNull("no game screen", GameMidlet.screen);
   }
}
