import java.awt.image.BufferedImage;
import java.io.File;
import java.lang.reflect.Field;
import javax.imageio.ImageIO;
import javax.microedition.lcdui.Image;
import org.microemu.app.Headless;

/**
 * Runs the game in-process in MicroEmulator on the 240x320 device. start() begins behind the
 * splash check: the state activate() leaves (startupStage 1, midlet set), then initGame()'s work.
 */
public class Game extends GameMidlet {
   static GameScreen screen;
   /** What startApp sets SaveStore.purchased to: tests begin behind the purchase check unless they set 0. */
   static int purchased = 1;

   protected void startApp() {
      display = javax.microedition.lcdui.Display.getDisplay(this);
      try {
         set(null, "midlet", this);
         set(null, "startupStage", Integer.valueOf(1));
         loadAssets();
         startGame();
         SaveStore.purchased = purchased;
      } catch (Exception e) {
         throw new RuntimeException(e);
      }
   }

   /** Starts the MIDlet class named in MicroEmulator. */
   static void launch(String midletClass) {
      System.setProperty("java.awt.headless", "true");
      Headless.main(new String[]{"--device", "org/microemu/device/large/device.xml", "--appclassloader", "system", midletClass});
   }

   /** Starts the game behind the splash check and waits for its screen. */
   static GameScreen start() {
      launch("Game");
      screen = GameMidlet.screen;
      return screen;
   }

   /** Starts the game and goes from the title by the left soft key to the main menu 440. */
   static GameScreen toTheMainMenu() throws Exception {
      start();
      waitFor("the title", 30, () -> screen.currentState == 0x20000004);
      waitFor("the soft key", 15, () -> screen.softKeyTextIds[0] == 322);
      press(SoftKeys.left);
      waitFor("menu 440", 10, () -> screen.currentMenuId == 440);
      return screen;
   }

   /** Calls the screen's method of that name and arity, under the screen's lock. */
   static Object call(String name, Object... args) throws Exception {
      for (java.lang.reflect.Method m : GameScreen.class.getDeclaredMethods()) {
         if (m.getName().equals(name) && m.getParameterCount() == args.length) {
            m.setAccessible(true);
            try {
               synchronized (screen) {
                  return m.invoke(screen, args);
               }
            } catch (java.lang.reflect.InvocationTargetException e) {
               throw (Exception) e.getCause();
            }
         }
      }
      throw new NoSuchMethodException(name);
   }

   static Object get(Object target, String name) {
      try {
         return field(name).get(target == null ? null : target);
      } catch (Exception e) {
         throw new RuntimeException(e);
      }
   }

   static int getInt(String name) {
      return ((Number) get(screen, name)).intValue();
   }

   static void set(Object target, String name, Object value) {
      try {
         field(name).set(target, value);
      } catch (Exception e) {
         throw new RuntimeException(e);
      }
   }

   static Field field(String name) throws NoSuchFieldException {
      Field f = GameScreen.class.getDeclaredField(name);
      f.setAccessible(true);
      return f;
   }

   /** Waits until the condition holds, failing after the seconds given. */
   static void waitFor(String what, int seconds, java.util.concurrent.Callable<Boolean> condition) throws Exception {
      long end = System.currentTimeMillis() + seconds * 1000L;
      while (!condition.call()) {
         if (System.currentTimeMillis() > end) {
            throw new AssertionError("timed out waiting for " + what);
         }
         Thread.sleep(50);
      }
   }

   /** Presses and releases a key, then lets the main loop take it. */
   static void press(int keyCode) throws InterruptedException {
      screen.keyPressed(keyCode);
      Thread.sleep(120);
      screen.keyReleased(keyCode);
      Thread.sleep(120);
   }

   /** Writes what the screen shows to target/name.png. */
   static void shot(String name) throws Exception {
      Image image = Image.createImage(240, 320);
      screen.paint(image.getGraphics());
      int[] rgb = new int[240 * 320];
      image.getRGB(rgb, 0, 240, 0, 0, 240, 320);
      BufferedImage out = new BufferedImage(240, 320, BufferedImage.TYPE_INT_RGB);
      out.setRGB(0, 0, 240, 320, rgb, 0, 240);
      ImageIO.write(out, "png", new File("target/" + name + ".png"));
   }
}
