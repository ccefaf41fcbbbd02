import javax.microedition.lcdui.Display;

/**
 * A plain stand-in for the session of one run of the main loop: it holds the display and the
 * settings flags that the loop hands it.
 */
public class GameSession {
   public final Display display;
   public final int[] settings;

   public GameSession(Display display, int[] settings) {
      this.display = display;
      this.settings = settings;
   }
}
