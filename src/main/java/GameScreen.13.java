import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.media.PlayerListener;

public final class GameScreen extends GameCanvas implements PlayerListener,
						Runnable, CommandListener {

	public Image frames[][][];

	public int animFrame;
	public int frameTimer;

	// Cosine of an angle in degrees, in fixed point scaled by 1024.
	// Angles are folded into [-45, 45] and evaluated with a short Taylor series.
	private static int cosDegrees(int degree) {
		// Brings the angle into (-180, 180] before the folding below.
		while(degree > 180) {
			degree -= 360;
		}
		while(degree < -180) {
			degree += 360;
		}

		if(degree > 135) {
			return -cosDegrees (180-degree);
		} else if(degree > 45) {
			return sinDegrees (90-degree);
		} else if(degree < -135) {
			return -cosDegrees (180+degree);
		} else if(degree < -45) {
			return sinDegrees (90+degree);
		}

		// degrees to radians, scaled by 1024
		int x = degree * 143 >> 3;
		// x squared over two, still scaled by 1024; 45 degrees gives x = 804, halfSquare = 315.
		int halfSquare = x * x >> 11;
		// Adds the x^4/24 term: at 45 degrees, 1024 - 315 + 16 = 725.
		return 1024 - halfSquare + ((halfSquare * x / 3 >> 10) * x >> 12);
	}

}
