import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.media.control.ToneControl;
import javax.microedition.media.control.VolumeControl;

public final class GameScreen extends GameCanvas implements
		PlayerListener, Runnable, CommandListener {
	private static void sleepMillis(long millis) {
		try {
			Thread.sleep(millis);
		} catch (Exception e) {
		}
	}

	private void setActive(boolean active) {
		if (this.active == active) {
			return;
		}
		this.active = active;
	}

	private void initInput() {
		GameMidlet.setMode(1);
		codeCount = 0;
		codeSequence = new int[10];
		codeSequence[codeCount++] = 226097;
		codeSequence[codeCount++] = 226099;
		codeSequence[codeCount++] = 226103;
		codeSequence[codeCount++] = 226105;
		codeSequence[codeCount++] = 550545;
		codeSequence[codeCount++] = 550546;
		codeSequence[codeCount++] = 550547;
		codeSequence[codeCount++] = 41370216;
		pendingState = 0;
		stateChangePending = false;
		loaderPending = false;
		itemFlags = GameMidlet.loadIntArray(110);
		clearStateBuffer();
		setActive(true);
	}

	private void clearStateBuffer() {
		// Clearing also deactivates input; initInput reactivates it afterwards.
		setActive(false);
		if (stateBuffer == null) {
			stateBuffer = new int[12];
			return;
		}
		for (int n = 0; n < stateBuffer.length; n++) {
			stateBuffer[n] = 0;
		}
	}

	public final void commandAction(Command c, Displayable d) {
	}

	private int openMenu(int menuId, int cursor) {
		loadMenu(menuId);
		menuCursor = cursor;
		return menuId;
	}

	private void popMenu() {
		if (menuDepth > 1) {
			// drop the current menu and the parent, which is pushed again on opening
			menuDepth--;
			menuDepth--;
			openMenu(menuStack[menuDepth], cursorStack[menuDepth]);
		}
	}

	private void selectMenuItem(int index) {
		// Menus with flag 0x1000 do not remember the cursor position.
		if ((menuData[1] & 0x1000) == 0) {
			cursorStack[menuDepth - 1] = index;
		}
		// Items start after a 4-int header, with 4 ints per item, and the last of the 4 is the
		// action. For example, index 2 reads menuData[15].
		performAction(menuData[4 + index * 4 + 3]);
	}

	public final void hideNotify() {
		// The first hide during startup only advances startupStage and leaves sound alone.
		if (startupStage == 1) {
			startupStage++;
			return;
		}
		if (hidden) {
			return;
		}
		hidden = true;
		stopSound();
		// Sound is stopped once per hide; resumePending lets the main loop resume via tryResume.
		resumePending = true;
	}

	public final void showNotify() {
		hidden = false;
	}

	private void playSound(int channel, int soundId, int loops,
			boolean releaseWhenDone) {
		playSoundAtVolume(channel, soundId, loops, releaseWhenDone, soundVolume);
	}

	private void playSoundAtVolume(int channel, int soundId, int loops,
			boolean releaseWhenDone, int volume) {
		// channel 0 is music, the others are effects
		if (channel == 0 && !appHost.musicEnabled
				|| channel >= 1 && !appHost.effectsEnabled
				|| !appHost.musicEnabled && !appHost.effectsEnabled || hidden
				|| volume <= 0) {
			return;
		}
		try {
			// Everything else is stopped first, so only one sound plays at a time.
			stopSound();
			int slot = acquirePlayer(soundId);
			releaseOnEnd[slot] = releaseWhenDone;
			loopsLeft = loops;
			players[slot].setLoopCount(loops);
			if (volume < 100) {
				try {
					((VolumeControl) players[slot].getControl("VolumeControl"))
							.setLevel(volume);
				} catch (Exception e) {
				}
			}
			try {
				// Rewinds reused players so they start from the beginning.
				players[slot].setMediaTime(0L);
			} catch (Exception e) {
			}
			players[slot].start();
			playCounts[slot]++;
		} catch (Exception e) {
		}
	}

	public final void stopAllPlayers() {
		loopsLeft = 0;
		for (int n = 0; n < 6; n++) {
			if (players[n] != null) {
				try {
					players[n].stop();
				} catch (Exception e) {
				}
			}
		}
		releaseAllPlayers();
	}

	public final void stopSound() {
		stopAllPlayers();
	}

	public final void playerUpdate(Player player, String event,
			Object eventData) {
		int slot = -1;
		for (int n = 0; n < 6; n++) {
			if (players[n] == player) {
				slot = n;
				break;
			}
		}
		if (slot != -1) {
			event.equals("started");
		}
		if ((event.equals("endOfMedia") || event.equals("stopped")
				|| event.equals("deviceUnavailable") || event.equals("closed"))
				&& slot != -1 && releaseOnEnd[slot]) {
			if (event.equals("endOfMedia") && loopsLeft == -1) {
				return;
			}
			// loopsLeft counts down once per end or stop event, and the slot is released when it
			// reaches zero. A count of -1 (loop forever) never releases on endOfMedia.
			if (--loopsLeft > 0) {
				return;
			}
			releaseOnEnd[slot] = false;
			releasePlayer(playerIds[slot]);
		}
		if (event.equals("deviceUnavailable")) {
			try {
				player.stop();
			} catch (MediaException e) {
			}
			return;
		}
		if (event.equals("deviceAvailable")) {
			try {
				player.start();
			} catch (Exception e) {
			}
			return;
		}
	}

	private int acquirePlayer(int soundId) throws IOException {
		int slot = -1;
		for (int n = 0; n < 6; n++) {
			if (playerIds[n] == soundId) {
				slot = n;
				break;
			}
		}
		if (slot == -1) {
			// take the first free slot
			for (int n = 0; n < 6; n++) {
				// A sound id of 0 marks a free slot.
				if (playerIds[n] == 0) {
					slot = n;
					break;
				}
			}
		}
		if (players[slot] == null) {
			InputStream stream = streams[slot];
			if (stream == null) {
				byte[] data;
				int format;
				if ((data = GameMidlet.loadSoundData(soundId)) != null) {
					// The type from loadSoundData is shifted by 3 to index soundContentTypes.
					// Format 6 is the tone sequence.
					format = GameMidlet.lastSoundType() - 3;
				} else {
					// try each known file suffix until one resource exists
					for (format = 0; format < soundFileSuffixes.length
							&& (data = GameMidlet.readResource(GameMidlet.soundPath(
									soundId, soundFileSuffixes[format]))) == null; format++) {
					}
					if (data == null) {
						throw new IOException();
					}
				}
				int length = data.length;
				stream = new ByteArrayInputStream(data);
				playerFormats[slot] = format;
				bufferedBytes += length;
			}
			// Rewinds to the start, so a cached stream can back a newly created player.
			stream.reset();
			try {
				if (playerFormats[slot] == 6) {
					// tone sequence: hand the raw bytes to the tone player
					ByteArrayOutputStream out = new ByteArrayOutputStream();
					int read;
					while ((read = stream.read()) != -1) {
						out.write(read);
					}
					players[slot] = Manager.createPlayer("device://tone");
					players[slot].realize();
					((ToneControl) players[slot].getControl("ToneControl"))
							.setSequence(out.toByteArray());
				} else {
					players[slot] = Manager.createPlayer(stream,
							soundContentTypes[playerFormats[slot]]);
				}
			} catch (MediaException e) {
				throw new IOException(e.toString());
			}
			streams[slot] = stream;
			players[slot].addPlayerListener(this);
		}
		playerIds[slot] = (short) soundId;
		playCounts[slot] = 0;
		int state = players[slot].getState();
		if (state != Player.PREFETCHED && state != Player.STARTED) {
			// free the least used players until another prefetch fits
			while (prefetchedCount >= 1 || bufferedBytes > 32768) {
				int victim = -1;
				int fewestPlays = Integer.MAX_VALUE;
				for (int n = 0; n < 6; n++) {
					int otherState;
					if (slot != n
							&& players[n] != null
							&& ((otherState = players[n].getState()) == Player.PREFETCHED
									|| otherState == Player.STARTED || bufferedBytes > 32768)
							&& playCounts[n] < fewestPlays) {
						victim = n;
						fewestPlays = playCounts[n];
					}
				}
				if (victim == -1) {
					break;
				}
				Player player = players[victim];
				if (player != null) {
					int oldState = player.getState();
					boolean wasPrefetched = oldState == Player.PREFETCHED
							|| oldState == Player.STARTED;
					player.close();
					if (player.getState() == Player.CLOSED) {
						int newState = player.getState();
						if (wasPrefetched && newState != Player.PREFETCHED
								&& newState != Player.STARTED) {
							prefetchedCount--;
						}
						players[victim] = null;
						playCounts[victim] = 0;
					}
				}
				InputStream victimStream = streams[victim];
				if (victimStream != null) {
					try {
						victimStream.reset();
						// After reset, available() on a ByteArrayInputStream is the whole data
						// length, so this subtracts exactly what was added when the stream was
						// created.
						bufferedBytes -= victimStream.available();
						streams[victim] = null;
					} catch (Exception e) {
					}
				}
				playerIds[victim] = 0;
			}
			try {
				players[slot].prefetch();
				prefetchedCount++;
			} catch (Exception e) {
			}
		}
		resetTimer();
		return slot;
	}

	private void releasePlayer(int soundId) {
		int slot = -1;
		for (int n = 0; n < 6; n++) {
			if (playerIds[n] == soundId) {
				slot = n;
				break;
			}
		}
		if (slot != -1) {
			try {
				Player player = players[slot];
				if (player != null) {
					int oldState = player.getState();
					boolean wasPrefetched = oldState == Player.PREFETCHED
							|| oldState == Player.STARTED;
					player.close();
					if (player.getState() == Player.CLOSED) {
						int newState = player.getState();
						if (wasPrefetched && newState != Player.PREFETCHED
								&& newState != Player.STARTED) {
							prefetchedCount--;
						}
						players[slot] = null;
						playCounts[slot] = 0;
					}
				}
				InputStream stream = streams[slot];
				if (stream != null) {
					try {
						stream.reset();
						bufferedBytes -= stream.available();
						streams[slot] = null;
					} catch (Exception e) {
					}
				}
				playerIds[slot] = 0;
			} catch (Exception e) {
			}
		}
	}

	public final void releaseAllPlayers() {
		for (int n = 0; n < playerIds.length; n++) {
			if (playerIds[n] != 0) {
				releasePlayer(playerIds[n]);
			}
		}
	}

	public final void startMainThread() {
		if (GameMidlet.mainThread == null) {
			GameMidlet.mainThread = new Thread(this);
			// Priority 1 is Thread.MIN_PRIORITY; the loader at 5 is NORM_PRIORITY.
			GameMidlet.mainThread.setPriority(1);
			GameMidlet.mainThread.start();
		}
	}

	public static void stopMainThread() {
		GameMidlet.mainThread = null;
	}

	public final void run() {
		// The same run method serves three threads: the splash/startup pass, the loader thread,
		// and the main game loop.
		if (GameScreen.startupStage < 1) {
			while (GameScreen.elapsedMillis < splashEndTime) {
				if (isShown()) {
					long startMillis = System.currentTimeMillis();
					updateSplash();
					repaint();
					serviceRepaints();
					int spent = (int) (System.currentTimeMillis() - startMillis);
					if (spent < fps) {
						try {
							Thread.sleep(fps - spent);
						} catch (Exception e) {
						}
						// Splash time advances by fps per shown frame, not by wall time, and not
						// at all while the screen is hidden.
						GameScreen.elapsedMillis += fps;
					} else {
						GameScreen.elapsedMillis += fps;
					}
				}
			}
			finishSplash();
			try {
				startGame();
			} catch (Exception e) {
			}
			return;
		}
		if (Thread.currentThread() != GameMidlet.mainThread) {
			// loader thread
			resumePending = false;
			try {
				loadResource(loadIndex);
			} catch (IOException e) {
			}
			if (loaderCancelled) {
				loaderCancelled = false;
				return;
			}
			loadProgress = 100;
			loaderThread = null;
			finishLoading();
			return;
		}
		lastFrameTime = System.currentTimeMillis();
		new GameSession(GameMidlet.display, GameMidlet.settings);
		while (GameMidlet.mainThread != null) {
			long now = System.currentTimeMillis();
			long elapsed = (int) (now - lastFrameTime);
			lastFrameTime = now;
			totalTime += elapsed;
			// Pending state changes are applied only once no loader thread is running. A loader
			// queued by startLoader is started only after its state has been entered.
			if (!isLoaderAlive() && stateChangePending) {
				previousState = currentState;
				currentState = pendingState;
				pendingState = 0;
				stateChangePending = false;
				enterState(previousState, currentState);
				if (loaderPending) {
					loaderPending = false;
					loaderThread.start();
				}
			}
			// keysReleased ^ -1L is its bitwise complement, so released keys are cleared from
			// keysHeld once per frame.
			keysHeld &= keysReleased ^ -1L;
			keysReleased = 0L;
			if (resumePending && tryResume()) {
				resumePending = false;
				continue;
			}
			// Frames more than 500 ms apart, or a clock that went backwards, skip game logic and
			// input for that frame, but the frame is still drawn.
			if (elapsed >= 0L && elapsed < 500) {
				try {
					long keyMask = keysHeld;
					long events = keysPressed;
					keysPressed = 0L;
					if (checkFlagEvents(events)) {
						continue;
					}
					if (!hidden) {
						updateGame(elapsed, currentState, keyMask, events);
					}
				} catch (Exception e) {
					continue;
				}
			}
			if (!hidden) {
				renderFrame();
			}
			// A short sleep yields the processor each frame.
			sleepMillis(5);
		}
	}

	private boolean checkFlagEvents(long flags) {
		// Bits 0x4000 and 0x8000 are soft keys 0 and 1; they are only handled while input is
		// active.
		if ((flags & 16384) != 0L && active) {
			return handleSoftKey(0);
		}
		if ((flags & 0x8000L) != 0L && active) {
			return handleSoftKey(1);
		}
		return false;
	}

	private void setLoadProgress(int loadProgress) {
		this.loadProgress = loadProgress;
		// Off the main thread, progress is drawn immediately, since the main loop does not render
		// during loading.
		if (Thread.currentThread() != GameMidlet.mainThread) {
			renderFrame();
		}
	}

	private void resetTimer() {
		Object pending = null;
		long offset = 0L;
		Object result = null;
		lastFrameTime = currentTime();
	}

	public final void setState(int state) {
		// The state buffer is cleared only when the low 16 bits change, so changes to the top bits
		// alone keep it.
		if ((currentState & 0xFFFF) != (state & 0xFFFF)) {
			clearStateBuffer();
		}
		// A change still pending is committed first, so two calls within one frame leave only the
		// last one pending.
		if (stateChangePending) {
			previousState = pendingState;
			currentState = pendingState;
		}
		// A top nibble of 0x1 marks the loading state set by startLoader; leaving it cancels a
		// running loader.
		if ((currentState & 0xF0000000) == 0x10000000) {
			cancelLoader();
		}
		pendingState = state;
		stateChangePending = true;
	}

	private void setStateMasked(int value) {
		if (stateChangePending) {
			previousState = pendingState;
			currentState = pendingState;
		}
		// Keeps all but the low 12 bits. For example, currentState 0x20000123 with value 0x45
		// gives 0x20000045.
		setState((currentState & ~0xFFF) | value);
	}

	private final void setStateHigh(int value) {
		if (stateChangePending) {
			previousState = pendingState;
			currentState = pendingState;
		} else {
			previousState = currentState;
		}
		// Keeps the low 28 bits and ORs value into the top nibble. For example, 0x10000000 marks
		// loading and 0x20000000 marks loaded.
		setState((currentState & 0xFFFFFFF) | value);
	}

	private void finishLoading() {
		resetCounters();
		setStateHigh(536870912);
	}

	private int mapKeyToMask(int key) {
		int mask = 0;
		int[] codes = keyCodes;
		int[] masks = GameScreen.keyMasks;
		for (int n = codes.length - 1; n >= 0; n--) {
			// Every matching entry contributes, so one key can set several mask bits.
			if (key == codes[n]) {
				mask |= masks[n];
			}
		}
		return mask;
	}

	public final void keyRepeated(int keyCode) {
		super.keyRepeated(keyCode);
	}

	private void resetCounters() {
		keysReleased = 0L;
		keysPressed = 0L;
		keysHeld = 0L;
	}

	public final void pointerPressed(int x, int y) {
	}

	public final void pointerReleased(int x, int y) {
	}

	public final void pointerDragged(int x, int y) {
	}

	private void exitApp() {
		running = false;
		setActive(false);
		appHost.destroyApp(true);
	}

	private void startLoader(int index) {
		synchronized (lock) {
			// Does nothing while a cancellation is still pending; the thread is created here but
			// started by the main loop.
			if (loaderCancelled) {
				return;
			}
			loadIndex = index;
			loadProgress = 0;
			setStateHigh(268435456);
			loaderThread = new Thread(this);
			loaderThread.setPriority(5);
			loaderPending = true;
		}
	}

	private void cancelLoader() {
		synchronized (lock) {
			if (isLoaderAlive()) {
				loaderCancelled = true;
			}
			loaderPending = false;
		}
	}

	private boolean isLoaderAlive() {
		if (loaderThread != null && loaderThread.isAlive()) {
			return true;
		}
		return false;
	}

	private String getString(int id) {
		return appHost.getText(id);
	}

	private static int computeCrc(byte[] data, int offset, int length) {
		// Reflected CRC-32 with initial value -1 and a final inversion; "123456789" gives
		// 0xCBF43926. The table is built once on first use.
		int crc = -1;
		if (GameScreen.crcTable == null) {
			GameScreen.crcTable = new int[256];
			for (int n = 0; n < 256; n++) {
				int c = n;
				for (int k = 0; k < 8; k++) {
					if ((c & 0x1) == 0x1) {
						c = 0xEDB88320 ^ (c >>> 1);
					} else {
						c >>>= 1;
					}
				}
				GameScreen.crcTable[n] = c;
			}
		}
		// offset is the end index: the bytes from offset - length up to offset are hashed.
		for (int n = offset - length; n < offset; n++) {
			crc = GameScreen.crcTable[(crc ^ data[n]) & 0xFF] ^ (crc >>> 8);
		}
		return ~crc;
	}

	/**
	 * Writes four bytes big-endian and returns offset + 4. For example, 0x01020304 becomes 01 02
	 * 03 04.
	 */
	private static int writeInt3(byte[] buffer, int offset, int value) {
		buffer[offset++] = (byte) (value >> 24);
		buffer[offset++] = (byte) (value >> 16);
		buffer[offset++] = (byte) (value >> 8);
		buffer[offset++] = (byte) value;
		return offset;
	}

	public final void setFullScreenMode(boolean fullScreen) {
		super.setFullScreenMode(fullScreen);
	}

	private void renderFrame() {
		try {
			paintScreen(cachedGraphics, currentState);
			flushGraphics();
		} catch (Exception e) {
			// On any drawing failure the frame is dropped and the graphics context fetched again.
			cachedGraphics = getGraphics();
		}
	}

	public final void paint(Graphics graphics) {
		if (GameScreen.startupStage < 1) {
			// decode one table entry per splash frame
			if (stringCursor < 20) {
				GameScreen.stringTable[stringCursor] = decodeString(GameScreen.stringTable[stringCursor]);
				++stringCursor;
			}
			graphics.setColor(0);
			graphics.fillRect(0, 0, getWidth(), getHeight());
			graphics.setColor(16777215);
			if (splashImage != null) {
				graphics.drawImage(splashImage, getWidth() >> 1,
						getHeight() >> 1, 3);
			}
			return;
		}
		super.paint(graphics);
	}

	private void setTarget(int x, int y, int targetX, int targetY) {
		this.targetX = targetX;
		this.targetY = targetY;
	}

	public Image[][][] frames;
	public Image[][] images;
	public long lastTickTime;
	public boolean battleActive;
	public boolean redraw;
	public boolean layoutDirty;
	public int screenWidth;
	public int screenHeight;
	public short[] labelCodes;
	public int[] buttonIds;
	public int[] hintIds;
	public byte screenType;
	public int selectedIndex;
	public boolean highlight;
	public boolean blink;
	public Image backgroundImage;
	public static int tick;
	public int offsetX;
	public int offsetY;
	public static String statusText;
	public static byte[] mapData;
	public static Font smallFont;
	public int cursorX;
	public int cursorY;
	public int scrollX;
	public int scrollY;
	public int originX;
	public int originY;
	public int areaWidth;
	public int areaHeight;
	public int[] menuData;
	public int menuCursor;
	public int[] menuStack;
	public int[] cursorStack;
	public int menuDepth;
	public int[] itemFlags;
	public int[] stateBuffer;
	public static final String[] soundFileSuffixes;
	public static final String[] soundContentTypes;
	private Player[] players;
	private InputStream[] streams;
	private int[] playerFormats;
	private short[] playerIds;
	private short[] playCounts;
	private boolean[] releaseOnEnd;
	private int prefetchedCount;
	private int bufferedBytes;
	public int soundVolume;
	private int loopsLeft;
	public int previousState;
	private long lastFrameTime;
	public long totalTime;
	public boolean running;
	public boolean resumePending;
	public boolean hidden;
	private int loadIndex;
	public Thread loaderThread;
	public Object lock;
	public boolean loaderPending;
	private int pendingState;
	private boolean stateChangePending;
	private static final int[] keyMasks;
	private int[] keyCodes;
	public long keysHeld;
	public long keysReleased;
	public long keysPressed;
	private int[] codeSequence;
	private int codeCount;
	public int loadProgress;
	public boolean active;
	public boolean loaderCancelled;
	private static int[] crcTable;
	public int currentState;
	public GameMidlet appHost;
	private Graphics cachedGraphics;
	public int targetX;
	public int targetY;
	private static String[] stringTable;
	private int stringCursor = 0;
	private int fps;
	private long splashEndTime;
	private static long elapsedMillis;
	private Image splashImage;
	private byte dataVersion = 2;
	private int splashLeft;
	private int splashTop;
	private int splashFrame;
	private long splashStartTime;
	private static int startupStage;
}
