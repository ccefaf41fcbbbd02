import javax.microedition.lcdui.Display;

/**
 * The session of one run of the main loop, on the display with the settings flags.
 */
public class GameSession {
   public final Display display;
   public final int[] settings;

   public GameSession(Display display, int[] settings) {
      this.display = display;
      this.settings = settings;
   }
}
