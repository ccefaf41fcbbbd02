import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.media.PlayerListener;
import javax.microedition.midlet.MIDlet;

public final class GameScreen extends GameCanvas implements PlayerListener, Runnable,
        CommandListener {

    public Image[][][] frames;
    public Image[][] spriteRows;
    public long lastTickTime;          // time of the last timed tick
    public int lastSinValue;           // matched soft-key slot, -1 if none
    public int commandId;              // pending menu command (-1 = none)
    public boolean paused;
    public boolean busy;
    public boolean loaded;
    public boolean dirty;
    public boolean soundOn;
    public boolean redrawNeeded;
    public int cameraX3;               // accumulated time not yet consumed in 50-unit steps
    public int cameraY;                // held key bits collected between steps
    public int pendingKeys;            // pressed key bits collected between steps
    public int animFrame;
    public int cursor;
    public int currentTile2;           // index into the 11-frame strip
    public int flags3;                 // command to run after the current one
    public int[] buttonIds;
    public byte playMode;
    public int stepIndex;
    public boolean hasSavedGame;
    public boolean battleActive;
    public int[] enemyHealth;          // three values per stage: best low, best high, rank
    public static long lastKeyBitsA;
    public static long elapsedTime;
    public static int lastKey;
    public int bonus;
    public int markIndex;
    public int levelIndex;
    public static boolean inGame;
    public static String baseUrl;
    public int scoreValue;
    public boolean done;
    public static final int[] gameState;
    public int comboCount;
    public int viewIndex;
    public int posX;
    public int cameraX;
    public int[] commandData;
    public int currentMenu;
    public int commandCount;
    public int historyDepth;
    public int[] itemFlags;
    public int[] counterBuffer;
    public long elapsedMillis2;
    public int buttonX;
    public GameMidlet appHost;
    private int tickCounter;

    // Copies a menu layout, inserting extra entries for layouts 496 and 440
    private int[] copyLayout(int i) {
        // itemFlags[i + 2] is the item count n; a layout is a 4-int header followed by n + 2
        // records of 4 ints, so n = 3 gives 4 + 5 * 4 = 24 ints.
        int n = itemFlags[i + 2];
        boolean ex1 = (i == 496);
        boolean ex2 = (i == 440);
        int extraItemCount = (ex1 ? 1 : 0) + (ex2 ? 1 : 0);
        int origLen = 4 + (n + 2) * 4;
        int needed = origLen + extraItemCount * 4;
        int[] src = itemFlags;
        int[] buf = new int[needed];
        if (extraItemCount == 0) {
            System.arraycopy(src, i, buf, 0, origLen);
        } else {
            System.arraycopy(src, i, buf, 0, 4);
            // The header count grows with the inserted record so later reads of buf[2] cover it.
            buf[2] += extraItemCount;
            int w = 4;
            if (ex2) {
                System.arraycopy(src, i + 4, buf, w, 4);
                w += 4;
                // Layout 440 gets a new record after the first one: id 1000, third field 1
                // (selectable), command 1073741835; the remaining records shift by 4.
                buf[8] = 1000;
                buf[10] = 1;
                buf[11] = (int)1073741835;
                w += 4;
                System.arraycopy(src, i + 8, buf, w, origLen - 8);
            }
            if (ex1) {
                // Layout 496 gets a new record in front of all original records, with command
                // 1073741829.
                buf[w + 0] = 323;
                buf[w + 2] = 1;
                buf[w + 3] = (int)1073741829;
                w += 4;
            }
            if (!ex2) {
                System.arraycopy(src, i + 4, buf, w, origLen - 4);
            }
        }
        if (i == 424 && playMode != 3) {
            // Offset of the last record, using the count already stored in buf[2].
            int tailOff = 4 + (buf[2] + 1) * 4;
            buf[tailOff + 1] = 0;
        }
        return buf;
    }

    private void resetSlot(final int i) {
        // Indexes below 12 are the first side of stages, 12 and up the second.
        if (gameState[18] < 12) {
            if (redrawNeeded) {
                flags3 = 262584;
                beginCommand(132);
                return;
            }
            if (soundOn) {
                // 262144 | i queues "go to menu i" in flags3 to run after command 116; 262584 is
                // 262144 | 440, a return to menu 440.
                flags3 = 262144 | i;
                beginCommand(116);
                return;
            }
            beginCommand(i);
            return;
        }
        if (soundOn) {
            flags3 = 262584;
            beginCommand(148);
            return;
        }
        beginCommand(i);
    }

    private void dispatchCommand(final int i) {
        // Stops advanceTimer from running further catch-up steps after this command.
        busy = false;
        // Commands with bit 30 set are single actions; all others are split by their upper 16
        // bits.
        if ((i & 1073741824) != 0) {
            switch (i) {
                case 1073741824:
                    if (hasSavedGame) {
                        gameState[18] = 0;
                        beginCommand(280);
                        return;
                    }
                    beginCommand(84);
                    return;

                case 1073741825:
                    setTrack(-1, false);
                    hasSavedGame = true;
                    gameState[18] = -1;
                    setState(8192);
                    startWorker(2);
                    return;

                case 1073741826:
                    beginCommand(gameState[18] < 12 ? 244 : 220);
                    return;

                case 1073741827:
                    break;

                case 1073741828:
                    setTrack(-1, false);
                    setStateMasked(2);
                    finishGame();
                    resetSelection();
                    beginCommand(496);
                    return;

                case 1073741829:
                    clearStateBuffer();
                    setStateMasked(gameState[16] != 1 ? gameState[16] : 4);
                    finishGame();
                    return;

                case 1073741830:
                    resetData();
                    dirty = true;
                    beginCommand(440);
                    return;

                case 1073741831: {
                    setTrack(-1, false);
                    if (gameState[18] == -1) {
                        dirty = true;
                        gameState[18] = 0;
                        beginCommand(280);
                        return;
                    }
                    int minHp;
                    int side;
                    if (gameState[18] < 12) {
                        minHp = computeRank();
                        side = 0;
                    } else {
                        minHp = cameraX >= comboCount ? 0 : 5;
                        side = 12;
                    }
                    int perfectBefore = 0;
                    int clearedBefore = 0;
                    for (int stage = side; stage < side + 12; stage++) {
                        // A stage counts as cleared when its rank is below 3 and as perfect when
                        // it is 0.
                        if (enemyHealth[stage * 3 + 2] < 3) {
                            clearedBefore++;
                            if (enemyHealth[stage * 3 + 2] == 0) {
                                perfectBefore++;
                            }
                        }
                    }
                    if (gameState[18] != -1) {
                        // Best low keeps the smaller value, best high the larger, and rank the
                        // smaller, so a worse run never lowers a record.
                        if (gameState[22] < enemyHealth[gameState[18] * 3 + 0]) {
                            enemyHealth[gameState[18] * 3 + 0] = gameState[22];
                        }
                        if (gameState[23] > enemyHealth[gameState[18] * 3 + 1]) {
                            enemyHealth[gameState[18] * 3 + 1] = gameState[23];
                        }
                        if (minHp < enemyHealth[gameState[18] * 3 + 2]) {
                            enemyHealth[gameState[18] * 3 + 2] = minHp;
                        }
                    }
                    int perfectAfter = 0;
                    int clearedAfter = 0;
                    for (int stage = side; stage < side + 12; stage++) {
                        if (enemyHealth[stage * 3 + 2] < 3) {
                            clearedAfter++;
                            if (enemyHealth[stage * 3 + 2] == 0) {
                                perfectAfter++;
                            }
                        }
                    }
                    // Comparing counts before and after the update makes soundOn and redrawNeeded
                    // true only on the result that first completes all 12 stages of this side, not
                    // on later replays.
                    soundOn = clearedAfter == 12 && clearedBefore != 12;
                    redrawNeeded = perfectAfter == 12 && perfectBefore != 12;
                    for (int b = 0; b < 6; b++) {
                        buttonIds[b] = -1;
                    }
                    // minHp is used as an index, so computeRank must return 0 to 5; the second
                    // side only uses 0 or 5.
                    buttonIds[minHp] = 365;
                    // 365 and 360 always take two distinct slots, leaving exactly four free slots
                    // for 361 to 364.
                    buttonIds[(minHp == 0) ? 1 : 0] = 360;
                    // place the remaining buttons on random free slots
                    for (int b = 1; b < 5; b++) {
                        int slot;
                        // Four values go into exactly four free slots, so each draw eventually
                        // finds one.
                        do {
                            slot = GameMidlet.randomIndex(6);
                        } while (buttonIds[slot] != -1);
                        buttonIds[slot] = 360 + b;
                    }
                    if (redrawNeeded) {
                        battleActive = true;
                    }
                    dirty = true;
                    beginCommand(gameState[18] < 12 ? 388 : 292);
                    return;
                }

                case 1073741832:
                    resetSlot(280);
                    return;

                case 1073741833:
                    if (cursor == 0) {
                        popStack();
                        return;
                    }
                    --cursor;
                    beginCommand(204);
                    return;

                case 1073741834:
                    if (cursor == 2) {
                        popStack();
                        return;
                    }
                    ++cursor;
                    beginCommand(204);
                    return;

                case 1073741835:
                    try {
                        ((MIDlet) GameMidlet.midlet).platformRequest("http://www.games.example");
                    } catch (final Exception e) {
                    }
                    GameMidlet.gameScreen.exitApp();
                    return;

                case 1073741836:
                    resetStage();
                    setState(8195);
                    finishGame();
                    historyDepth = 1;
                    return;

                case 1073741837:
                    if (gameState[16] == 3) {
                        dispatchCommand(1073741836);
                        return;
                    }
                    break;

                case 1073741838:
                    // Runs the follow-up queued in flags3 by resetSlot or the menu-440 buttons.
                    dispatchCommand(flags3);
                    return;

                case 1073741839:
                    done = true;
                    return;

                case 1073741840:
                    gameState[18] = 12;
                    beginCommand(280);
                    return;

                case 1073741841:
                    if (gameState[16] == 3) {
                        resetSlot(440);
                        return;
                    }
                    beginCommand(440);
                    return;

                default:
                    return;
            }
            // Shared ending for commands that break out of the switch above.
            setTrack(-1, false);
            setState(8192);
            startWorker(2);
            historyDepth = 1;
            return;
        }
        // The low 16 bits carry an argument: a menu for 262144 and an optional new selection for
        // 1048576.
        switch (i & -65536) {
            case 65536:
                return;

            case 262144:
                beginCommand(i & 65535);
                return;

            case 524288:
                popStack();
                return;

            case 1048576:
                // A zero argument keeps the current selection.
                if ((i & 65535) > 0) {
                    commandCount = i & 65535;
                }
                applyOp(commandCount);
                return;

            case 8388608:
                return;

            case 67108864: {
                // Bits 8 to 15 choose the tone; tone 1 also stops the track.
                final int screen = (i & 65280) >> 8;
                if (screen == 1) {
                    setTrack(-1, false);
                }
                appHost.playTone(screen, appHost.toneLength(screen));
                loaded = true;
                dirty = true;
                break;
            }

            default:
                break;
        }
    }

    private boolean findMatchingSlot(final int i) {
        for (int col = 0; col < 2; ++col) {
            // Slots are 4-int records from offset 4; field 1 is compared with 1 when i is 0 and
            // with 2 otherwise, and the last matching slot wins.
            if (counterBuffer[4 + col * 4 + 1] == ((i == 0) ? 1 : 2)) {
                lastSinValue = col;
            }
        }
        // Always false; the result is kept in lastSinValue.
        return false;
    }

    private void handleKey(final int n, final long n2, final long n3) {
        ++bonus;
        if (n == 1) {
            beginCommand(16);
            finishGame();
            return;
        }
        // Key events of group 4096 and these three codes use the second switch; everything else is
        // a one-shot action.
        if ((n & 61440) != 4096 && n != 536870913 && n != 536879106 && n != 536870917) {
            switch (n) {
                case 0:
                    startWorker(-1);
                    return;

                case 2:
                    startWorker(-5);
                    elapsedMillis2 = 0L;
                    return;

                case 3:
                    startWorker(1);
                    return;

                case 4:
                    startWorker(-2);
                    return;

                case 5:
                    beginCommand(72);
                    finishGame();
                    return;

                case 6:
                    startWorker(4);
                    return;

                case 536870912:
                    setState(2);
                    lastKey = 0;
                    return;

                case 536870914:
                    // This step is ignored until more than 3000 has passed.
                    if (elapsedMillis2 > 3000) {
                        setState(3);
                        return;
                    }
                    break;

                case 536870915:
                    setState(6);
                    return;

                case 536870916:
                    if (counterBuffer[7] == 0 && counterBuffer[11] == 0) {
                        fillTiles(322, 1, 0, 262584);
                        setActive(true);
                        appHost.playTone(4, 30);
                    }
                    break;

                case 536870918:
                    if (elapsedMillis2 > 6000) {
                        setState(4);
                        return;
                    }
                    break;

                default:
                    break;
            }
            return;
        }
        switch (n & -268435456) {
            case 0:
                finishGame();
                return;

            case 536870912:
                if (inGame) {
                    if (currentMenu == 440) {
                        setTrack(60, false);
                    } else if (currentMenu == 100) {
                        setTrack(64, false);
                    } else if (currentMenu == 388) {
                        setTrack(65, false);
                    } else if (currentMenu == 328 || currentMenu == 292) {
                        setTrack(-1, false);
                    }
                    setTrack(60, false);
                } else {
                    setTrack(-1, false);
                }
                switch (commandData[1] & 255) {
                    case 6: {
                        // move the stage cursor on a 4 x 3 grid
                        int newRow = gameState[18];
                        // Stage index 0 to 11 per side: column = index % 4, row = index / 4 % 3.
                        final int col = gameState[18] % 4;
                        final int row = gameState[18] / 4 % 3;
                        if ((n3 & 65552L) != 0L && col != 0) {
                            newRow--;
                        } else if ((n3 & 131136L) != 0L && col != 3) {
                            newRow++;
                        } else if ((n3 & 262148L) != 0L && row != 0) {
                            newRow -= 4;
                        } else if ((n3 & 524544L) != 0L && row != 2) {
                            newRow += 4;
                        }
                        // Moving into a row below the first needs the stage directly above to be
                        // cleared (rank below 3): going from stage 1 down to 5 checks
                        // enemyHealth[1 * 3 + 2].
                        if (newRow != gameState[18] && (newRow / 4 % 3 == 0 || enemyHealth[(newRow - 4) * 3 + 2] < 3)) {
                            gameState[18] = newRow;
                            return;
                        }
                        return;
                    }

                    default: {
                        if (commandCount < 0) {
                            if ((n2 & 524544L) != 0L) {
                                // The counter in gameState[13] holds off the 360-per-event drift
                                // for 40 events after a key moves gameState[4].
                                gameState[4] += 960;
                                gameState[13] = 40;
                                return;
                            }
                            if ((n2 & 262148L) != 0L) {
                                gameState[4] -= 960;
                                gameState[13] = 40;
                                return;
                            }
                            if (gameState[13] <= 0) {
                                gameState[4] += 360;
                                return;
                            }
                            --gameState[13];
                            return;
                        }
                        if ((n3 & 262148L) == 0L && (n3 & 524544L) == 0L) {
                            return;
                        }
                        final int v = (n3 & 524544L) != 0L ? 1 : -1;
                        do {
                            // Adding commandData[2] before the modulo wraps -1 to the last entry:
                            // with 5 entries, 0 - 1 + 5 = 4.
                            commandCount = (commandCount + v + commandData[2]) % commandData[2];
                        } while (commandData[4 + commandCount * 4 + 2] != 1 || !isSelectable(commandData[4 + commandCount * 4 + 0]));
                        return;
                    }
                }

            default:
                break;
        }
    }

    // Consumes elapsed time in steps of 50, handling at most four steps per call
    private synchronized void advanceTimer(long i, final int n, final long i2, final long i3) {
        // Bits recorded in the static fields since the last step are merged into this call's held
        // and pressed bits.
        final long i4 = i2 | elapsedTime;
        final long i5 = i3 | lastKeyBitsA;
        if (n == 536879105 || n == 536879107) {
            i = i * 256 >> 8;
            // Clamped so cameraX3 never exceeds 200 here, which is exactly four steps.
            if (cameraX3 + i > 200) {
                i = 200 - cameraX3;
            }
        }
        cameraX3 = (int) (cameraX3 + i);
        // Below one step, bits are only collected, so a short press between steps is not lost.
        if (cameraX3 < 50) {
            cameraY = (int) (cameraY | i4);
            pendingKeys = (int) (pendingKeys | i5);
        } else {
            long i6 = i4 | cameraY;
            long i7 = i5 | pendingKeys;
            cameraY = 0;
            pendingKeys = 0;
            int j = 0;
            // Cleared by dispatchCommand, which stops further catch-up steps after a command has
            // run.
            busy = true;
            do {
                cameraX3 -= 50;
                if (j == 0 || busy && j < 4) {
                    this.handleEvent(50, n, i6, i7);
                    // Pressed bits go only to the first step so a press is not handled twice; held
                    // bits are passed to every step.
                    i7 = 0L;
                    elapsedTime = 0L;
                    lastKeyBitsA = 0L;
                }
                j++;
            } while (cameraX3 >= 50);
        }
        if (n == 536879105 || n == 536879107) {
            lastTickTime = currentTime();
            this.moveForward(i, n & 4095);
        }
    }

    private void handleEvent(final long i, final int n, final long i2, final long i3) {
        final int n2 = n & 4095;
        ++gameState[17];
        // While a command is pending, events only cycle the strip or start that command.
        if (commandId != -1) {
            switch (n & -268435456) {
                case 268435456:
                    // 11 frames, so the frame state steps 0, 10, ... 100 and wraps.
                    currentTile2 = (currentTile2 + 1) % 11;
                    setFrameState(currentTile2 * 10);
                    return;

                case 536870912:
                    if ((n & 61440) != 4096) {
                        setState(4096);
                    }
                    beginCommand(commandId);
                    break;

                default:
                    break;
            }
            return;
        }
        // A held key past frame 60 jumps to 120; otherwise the counter wraps at 160.
        if (i2 != 0L && animFrame > 60) {
            animFrame = 120;
        } else {
            animFrame = (animFrame + 1) % 160;
        }
        if ((n & 61440) != 8192 || n2 == 2) {
            animFrame = 10;
        }
        if (lastSinValue != -1) {
            int command;
            // Field 3 of the matched slot (counterBuffer[7] or [11]) is the command word; it fires
            // only on a category-536870912 event, and the match is cleared either way.
            if ((n & -268435456) == 536870912 && (command = counterBuffer[4 + lastSinValue * 4 + 3]) != 0) {
                dispatchCommand(command);
                lastSinValue = -1;
                this.busy = false;
                return;
            }
            lastSinValue = -1;
        }
        if ((i3 & 1048608L) != 0L && (n & -268435456) == 536870912 && (counterBuffer[5] == 1 || counterBuffer[9] == 1)) {
            findMatchingSlot(0);
        }
        // The mask keeps the top nibble and bits 12 to 15: category 536870912 in group 8192.
        if ((n & -268374016) == 536879104 && n2 != 2) {
            if (n2 != 4) {
                gameState[16] = n2;
            }
            if (paused) {
                paused = false;
                dispatchCommand(1073741828);
                return;
            }
            if (n2 != 4 && animFrame == 0 && gameState[14] == -1) {
                animFrame = 159;
            }
            // Only when neither slot already holds a command word.
            if (counterBuffer[7] == 0 && counterBuffer[11] == 0) {
                if (n2 == 5) {
                    fillTiles(326, 2, 0, (int) 1073741839);
                    fillTiles(325, 1, 0, (int) 1073741837);
                } else {
                    fillTiles(321, 2, 0, (int) 1073741828);
                    if (n2 == 3) {
                        fillTiles(329, 1, 0, 262144 | ((gameState[18] < 12) ? 328 : 292));
                    } else if (gameState[14] != -1) {
                        fillTiles(322, 1, 0, (int) 1073741839);
                    } else if (n2 == 1) {
                        animFrame = 159;
                    }
                }
                setActive(true);
            }
            lastTickTime = currentTime();
            updateScreen(n2, i2, i3);
            currentTime();
            return;
        }
        paused = false;
        handleKey(n, i2, i3);
        // Buttons 1, 2, 4 and 8 set the current stage's rank to 0, 1, 2 and 5.
        if (currentMenu == 280 && (buttonX & 0xF) != 0) {
            int difficulty = enemyHealth[gameState[18] * 3 + 2];
            if (buttonX == 1) {
                difficulty = 0;
            } else if (buttonX == 2) {
                difficulty = 1;
            } else if (buttonX == 4) {
                difficulty = 2;
            } else if (buttonX == 8) {
                difficulty = 5;
            }
            enemyHealth[gameState[18] * 3 + 2] = difficulty;
            dirty = true;
            beginCommand(280);
            buttonX = 0;
        }
        // Each button runs its command with a return to menu 440 queued in flags3.
        if (currentMenu == 440 && (buttonX & 0x70) != 0) {
            this.flags3 = 262584;
            if (buttonX == 16) {
                beginCommand(116);
            } else if (buttonX == 32) {
                beginCommand(132);
            } else if (buttonX == 64) {
                beginCommand(148);
            }
            buttonX = 0;
        }
        if (currentMenu == 440 && (buttonX & 0x80) != 0) {
            battleActive = true;
            dirty = true;
            beginCommand(440);
            buttonX = 0;
        }
    }

}
