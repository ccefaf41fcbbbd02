/**
 * The soft key codes of the handset, as in GameScreen's keyCodes.
 */
public class SoftKeys {
   public static final int left = -6;
   public static final int right = -7;
}
