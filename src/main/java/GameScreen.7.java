import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.media.PlayerListener;

public final class GameScreen extends GameCanvas implements PlayerListener, Runnable, CommandListener {

    public Image[][][] frames;
    public Image[][] tiles;
    public int currentPauseIndex;
    public boolean paused;
    public boolean soundOn;
    public boolean calib;
    public int switchCount;
    public String[] titles;
    public static int lastKey;
    public int bossTimer;
    public int yawTimeout;
    public int menuIndex;
    public static byte[] mapData;
    public static int tickCount;
    public int curMap;
    public boolean dialogVisible;
    public boolean done;
    public short[] bossXs;
    public byte[] bossFlags;
    public static final Image[] icons;
    public static final int[] gameState;
    public String message;
    public String password;
    public String[] messages;
    public String[] menuLabels;
    public static final char[] charBuffer;
    public static final char[] charBuffer2;
    public int comboCount;
    public int stageCounter;
    public int hover;
    public boolean isLocked;
    public boolean autoPlay;
    public byte[] flags2;
    public byte[] counts;
    public byte[] effectData;
    public int currentTile;
    public int lastPos;
    public int kind;
    public int cameraX;
    public int anchorX;
    public int cameraY;
    public int cameraX2;
    public int anchorY;
    public int[] sensorValues;
    public byte[] levelIndex;
    public int currentCommand;

    private void startRound() {
        isLocked = true;
        gameState[34] = 0;
        gameState[35] = 0;
        // Clears the per-slot marks that line 437 ages and fades.
        for (int i = 0; i < 16; i++) {
            gameState[42 + i] = 0;
        }
        // From stage 12 on, each call appends effectData[1] to the sequence, so counts[1] grows by
        // one per round.
        if (gameState[18] >= 12) {
            effectData[counts[1]] = effectData[1];
            counts[1]++;
        }
        gameState[29] = 1;
        updateStageLimits();
    }

    private void startAutoPlay() {
        autoPlay = true;
        // (r << 1) - 1 turns 0/1 into -1/+1, so the balance starts at half the ±65536 limit on
        // either side.
        gameState[36] = ((GameMidlet.randomInt(2) << 1) - 1) * 32768;
        gameState[37] = 0;
        gameState[38] = 0;
        gameState[39] = 0;
        gameState[40] = 0;
        gameState[41] = 0;
        gameState[29] = 2;
        updateStageLimits();
    }

    private void moveForward(long dt, int state) {
        // Command 388 freezes all movement and scoring.
        if (currentCommand == 388) {
            return;
        }
        switch (state) {
            case 1:
            case 3: {
                if (gameState[9] > 0) {
                    // While gameState[9] is positive, time runs slowed. At 1000 the factor is
                    // 32/256 (1/8 speed) and near 0 it is 128/256 (1/2). The counter drains by the
                    // slowed dt.
                    dt = dt * (128 - gameState[9] * 96 / 1000) >> 8;
                    gameState[9] = (int) (gameState[9] - dt);
                }
                // k2 feeds the timer (gameState[0]) and keeps the slowdown but not the boost. k
                // moves the camera and gets up to 1.25x: with gameState[20] at its 72000 cap, (256
                // + 64) >> 8.
                int k2 = (int) dt;
                long k = dt * (256 + (gameState[20] << 6) / 72000) >> 8;
                if (currentTile != -1) {
                    int x2 = tilePosition(currentTile + 1) * 50;
                    int type = levelIndex[currentTile];
                    int l = (levelIndex[currentTile + 3] & 0xff) * 50;
                    if (cameraX >= x2) {
                        if (type == 3 || type == 2) {
                            // Tiles of type 2 and 3 hold the camera at their centre. k is clamped
                            // so one step never passes it, and at the exact centre both camera and
                            // timer stop. Line 367 nudges cameraX past the centre so errVal goes
                            // negative and the hold ends.
                            int errVal = x2 + (l >> 1) - cameraX;
                            if (errVal != 0) {
                                if (errVal > 0) {
                                    if (k > errVal) {
                                        k = errVal;
                                    }
                                }
                            } else {
                                k2 = 0;
                                k = 0;
                            }
                        } else if (type == 4) {
                            // Scores only on the single step that crosses the tile's end x2 + l,
                            // so each type-4 tile is judged once.
                            if (hover == currentTile && (autoPlay || isLocked) && (cameraX < x2 + l) && (cameraX + k >= x2 + l)) {
                                int s = 4;

                                int jam = (gameState[18] % 4);
                                int ophase = (gameState[18] / 4 % 3);
                                int baseScore;

                                if (gameState[18] == -1) {
                                    baseScore = 2000;
                                } else {
                                    // s starts past a 4-byte header and skips jam groups, each
                                    // bossFlags[n] records of 4 bytes long.
                                    for (int n = 0; n < jam; n++) {
                                        s += bossFlags[n] << 2;
                                    }
                                    int eph = -1;
                                    // The loop walks 4-byte records until it has passed the
                                    // (gameState[10] + 1)-th one whose mask byte (+3) has the bit
                                    // for ophase. After it, s - 4 .. s - 1 are that record: two
                                    // message indices (-1 for none), base score / 50, and the
                                    // mask.
                                    while (eph < gameState[10]) {
                                        if ((bossFlags[s + 3] & (1 << ophase)) != 0) {
                                            eph++;
                                        }
                                        s += 4;
                                    }
                                    baseScore = (bossFlags[s - 2] & 0xff) * 50;
                                }
                                int rate;
                                if (state == 1) {
                                    int accuracy;
                                    if (autoPlay) {
                                        int otherOne;
                                        if (gameState[36] > 0) {
                                            // |gameState[36]| within 65536 maps to 100 at centre,
                                            // 50 at ±32768 and 0 at the clamp. accuracy then spans
                                            // -90..90, like the hand-played average hit in line
                                            // 149.
                                            otherOne = 100 - ((gameState[36] * 100) >> 16);
                                        } else {
                                            otherOne = 100 + ((gameState[36] * 100) >> 16);
                                        }
                                        accuracy = ((otherOne - 50) * 90) / 50;
                                    } else {
                                        accuracy = ((gameState[35] / counts[1]) - 50) * 90 / 50;
                                    }
                                    if (accuracy >= 0) {
                                        // Rounds up to a multiple of 7 with a floor of 14. For
                                        // example, accuracy 0 gives 14 and accuracy 90 gives 98,
                                        // so rate / 7 always fits a nibble.
                                        rate = ((accuracy + 14) / 7) * 7;
                                        gameState[33]++;
                                    } else {
                                        rate = 0;
                                    }
                                    // rate 0 selects messages[33]. Otherwise 432 - rate / 26 gives
                                    // 32 for 14..25, 31 for 26..51, 30 for 52..77 and 29 for
                                    // 78..98.
                                    wrapText(messages[(rate == 0 ? 433 : 432 - rate / 26) - 400], 11, 160);
                                    gameState[8] = 40;
                                } else if ((rate = ((levelIndex[currentTile + 4 + ((levelIndex[currentTile + 4] > 5) ? 4 : 2)] >> 4) & 0xf) * 7) != 0) {
                                    String textObs = messages[bossFlags[s - 4]];
                                    if (bossFlags[s - 3] != -1) {
                                        textObs = textObs + " + " + messages[bossFlags[s - 3]];
                                    }

                                    wrapText(textObs, 11, 160);
                                    gameState[8] = 50;
                                }
                                gameState[10]++;
                                if (rate != 0) {
                                    // x2 % 7 adds -4..+2 depending on the tile position. For
                                    // example, rate 98 at x2 % 7 == 6 gives 100 points.
                                    int points = rate + x2 % 7 - 4;
                                    if (state == 3 && points >= 75 && !autoPlay) {
                                        gameState[9] = 1000;
                                    }
                                    // gameState[26] is pending score that lines 349-353 drain into
                                    // gameState[1]. gameState[21] is the speed-boost target,
                                    // capped at 72000 below. The multiplier in gameState[19] goes
                                    // up to 8.
                                    gameState[26] += (points * baseScore) / 100 * gameState[19];
                                    gameState[21] += (points * baseScore) / 100 * gameState[19];
                                    password = String.valueOf((points * baseScore) / 100) + " X " + String.valueOf(gameState[19]);
                                    if (gameState[21] > 72000) {
                                        gameState[21] = 72000;
                                    }
                                    if (gameState[19] < 8) {
                                        gameState[19]++;
                                    }
                                    if (state == 1) {
                                        gameState[2] = 19;
                                    }
                                } else {
                                    // A miss drops pending score, resets the multiplier to 1 and
                                    // the boost target to 0, and starts the gameState[25]
                                    // countdown that line 341 checks at 40.
                                    gameState[26] = 0;
                                    password = String.valueOf(baseScore >> 1) + " X " + String.valueOf(gameState[19]);
                                    gameState[3] = 30;
                                    gameState[19] = 1;
                                    gameState[21] = 0;
                                    gameState[25] = 80;
                                }
                                gameState[7] = 60;
                                gameState[27] = measureText(password);
                                if (state == 1) {
                                    // result mark: counter in the low bits, rating in the high nibble
                                    byte mark = (byte) (flags2[(rate != 0) ? 1 : 0] + 1 | rate / 7 << 4);

                                    byte markCount = levelIndex[currentTile + 4];
                                    if (markCount > 5) {
                                        for (int k3 = 3; k3 < markCount; k3 += 5) {
                                            levelIndex[currentTile + 4 + 1 + k3] = mark;
                                        }
                                    } else {
                                        levelIndex[currentTile + 4 + 2] = mark;
                                    }
                                }

                                if (autoPlay) {
                                    gameState[29] = -1;
                                }
                            }
                        }
                    }
                }
                gameState[0] += k2;
                cameraX = (int) (cameraX + k);

                // gameState[22] follows the timer only before the final 5100 units. After that it
                // stays frozen as the finish time used by the HUD and by computeRank.
                if (state == 1 && cameraX < comboCount - 5100) {
                    gameState[22] = gameState[0];
                }
                resetScroll();
                break;
            }
            default:
                break;
        }

    }

    private void scheduleDelay(long pressedKeys, int dlgText) {
        //dialog
        final int textFocusShiftingSpeed = 0xF0,
                textFocusShiftingSpeedFast = 0x3C0;

        // The text is reloaded and measured only when the id changes. resetSelection sets -1 so
        // the next call always reloads.
        if (dlgText != gameState[14]) {
            gameState[14] = dlgText;
            message = stripTildes(getString(dlgText));
            gameState[15] = measureText(message);
            gameState[4] = -(600 + textFocusShiftingSpeed);
            gameState[13] = 0;
            if (!dialogVisible) {
                clearStateBuffer();
            }
            done = false;
        }

        // After a manual scroll, auto-scroll waits 40 ticks (gameState[13]).
        if ((pressedKeys & 0x10010L) != 0L) {
            gameState[4] += textFocusShiftingSpeedFast;
            gameState[13] = 40;
        } else if ((pressedKeys & 0x20040L) != 0L) {
            gameState[4] -= textFocusShiftingSpeedFast;
            gameState[13] = 40;
        } else if (gameState[13] <= 0) {
            // Auto-scroll runs fast (2880, 11.25 px a tick) until 180 px, then slow (360, about
            // 1.4 px).
            if (gameState[4] < (180 << 8)) {
                gameState[4] += textFocusShiftingSpeed * 12;
            } else {
                gameState[4] += textFocusShiftingSpeed * 3 / 2;
            }
        } else {
            gameState[13]--;
        }

        // limit
        {
            // Precedence makes this (272 + gameState[15]) << 8, the full scroll span in 8.8 fixed
            // point. The modulo wraps the offset into [0, diff) as long as it is not below -diff.
            // The start value of -840 is well above that.
            int diff = 272 + gameState[15] << 8;
            gameState[4] = (gameState[4] + diff) % diff;
        }
    }

    private void resetSelection() {
        gameState[14] = -1;
        done = false;
        message = null;
        if (!dialogVisible) {
            clearStateBuffer();
        }
    }

    private void setTrack(int trId, boolean sp) {
        if (trId == -1) {
            if (curMap != -1) {
                stopPlayback();
                curMap = -1;
            }
            return;
        }
        if (trId != curMap) {
            if (curMap != -1) {
                stopPlayback();
            }
            curMap = trId;
            // sp passes -1 as the count, otherwise 1. Asking for the current track never restarts
            // it.
            playSound(0, trId, sp ? -1 : 1, false);
        }
    }

    private void updateScreen(int stateId, long kch, long kph) {
        switch (stateId) {
            case 0:
                scheduleDelay(kch, 350);
                if (done) {
                    gameState[25] = 40;
                    resetSelection();
                    setStateMasked(1);
                    finishGame();
                    return;
                }
                break;
            case 1:
            case 3: {
                if (!dialogVisible) {
                    int ph = (gameState[18] / 4 % 3);
                    if (gameState[18] != -1 && ph != 0) {
                        if (ph == 1) {
                            setTrack(62, true);
                        } else {
                            setTrack(63, true);
                        }
                    } else {
                        setTrack(61, true);
                    }
                }
                if (cameraX < comboCount) {
                    if (gameState[20] != gameState[21]) {
                        // Eases by a quarter of the gap. The extra +1 closes positive gaps under
                        // 4, where >> 2 would give 0.
                        gameState[20] += (gameState[21] - gameState[20]) >> 2;
                    }
                    if (gameState[20] < gameState[21]) {
                        gameState[20]++;
                    }

                    if (gameState[2] != 0) {
                        gameState[2]--;
                    }

                    if (gameState[5] != 0) {
                        gameState[5]--;
                    }
                    if (gameState[25] != 0 && lastPos >= 3) {
                        gameState[25]--;
                        if (gameState[18] >= 12 && gameState[25] == 40 && cameraX > 5000) {
                            setStateMasked(5);
                            finishGame();
                        }
                    }
                    if (gameState[6] >= 256 && gameState[6] < 512) {
                        gameState[6] += 13;
                    }
                    if (gameState[7] > 0) {
                        if (gameState[7] <= 10) {
                            // Over the last 10 ticks, pending score is paid out in equal parts. At
                            // gameState[7] == 1 the remainder goes in whole, so nothing is lost to
                            // rounding.
                            int part = gameState[26] / gameState[7];
                            gameState[1] += part;
                            gameState[26] -= part;
                        }
                        gameState[7]--;
                    }

                    if (gameState[8] > 0) {
                        gameState[8]--;
                    }

                    if (currentTile != -1 && levelIndex[currentTile] == 3) {
                        int center = tilePosition(currentTile + 1) * 50 + ((levelIndex[currentTile + 3] & 0xff) * 50 >> 1) - cameraX;
                        if (center == 0) {
                            scheduleDelay(kch, 500 + (levelIndex[currentTile + 4] & 0xff));
                            if (done) {
                                // Moves one unit past the centre so line 104 stops holding the
                                // camera.
                                cameraX++;
                                resetSelection();
                            }
                        }
                    } else if (gameState[29] != -1) {
                        if (cameraX >= gameState[30]) {
                            if (gameState[29] == 2) {
                                // Once the position reaches ±65536 it stays there for the rest of
                                // the round.
                                if (gameState[36] != 65536 && gameState[36] != -65536) {
                                    gameState[36] += gameState[37] * 256 >> 8;
                                    if (gameState[36] > 65536) {
                                        gameState[36] = 65536;
                                    } else if (gameState[36] < -65536) {
                                        gameState[36] = -65536;
                                    } else {
                                        int tilS = gameState[18] == -1 ? 0 : gameState[18] / 4 % 3;
                                        int hw = (kch & 0x10010L) != 0L ? -1
                                                : (kch & 0x20040L) != 0L ? 1 : 0;

                                        // With gameState[18] == -1 the keys are overridden. It
                                        // steers back whenever position leaves ±8192 or velocity
                                        // leaves ±1024.
                                        if (gameState[18] == -1) {
                                            if (gameState[36] <= 8192 && gameState[37] <= 1024) {
                                                if (gameState[36] >= -8192 && gameState[37] >= -1024) {
                                                    hw = 0;
                                                } else {
                                                    hw = 1;
                                                }
                                            } else {
                                                hw = -1;
                                            }
                                        }

                                        int id;
                                        int cid;
                                        if (hw != 0) {
                                            if (hw != gameState[38]) {
                                                gameState[38] = hw;
                                                gameState[39] = 0;
                                            } else {
                                                gameState[39]++;
                                            }
                                            gameState[41] = 0;
                                            id = gameState[38];
                                            cid = gameState[39];
                                        } else {
                                            // When no key is held, a new drift is chosen after a
                                            // random 4..9 idle ticks. It pushes outward when
                                            // randomInt(8 - 2 * tilS) is 0, so later phases push
                                            // outward more often.
                                            if (gameState[41] > GameMidlet.randomInt(6) + 4) {
                                                gameState[41] = 0;
                                                if (GameMidlet.randomInt(8 - (tilS << 1)) == 0) {
                                                    gameState[40] = gameState[36] > 0 ? 1 : -1;
                                                } else {
                                                    gameState[40] = GameMidlet.randomInt(3) - 1;
                                                }
                                            } else {
                                                gameState[41]++;
                                            }
                                            gameState[39] = 0;
                                            id = gameState[40];
                                            cid = gameState[41];
                                        }

                                        // The velocity cap doubles per phase. For example, phase 2
                                        // gives 4096, or 4520 from stage 12 on.
                                        int maxSpeed = (gameState[18] >= 12 ? 1130 : 1024) << tilS;
                                        gameState[37] += id * (64 + cid * 32);

                                        if (gameState[37] > maxSpeed) {
                                            gameState[37] = maxSpeed;
                                        } else if (gameState[37] < -maxSpeed) {
                                            gameState[37] = -maxSpeed;
                                        }
                                    }
                                }
                                gameState[6] = 256;
                            } else {
                                // Slot layout: bits 24+ are the fade age (it grows until 20), bits
                                // 8..23 the scaled offset, and bits 0..7 the hit value.
                                for (int i = 0; i < counts[1]; i++) {
                                    if (gameState[42 + i] >> 24 < 20 && gameState[42 + i] >> 24 != 0) {
                                        //fade out
                                        gameState[42 + i] += 16777216;
                                    }
                                }
                                if (gameState[34] < counts[1]) {
                                    int k = -1;
                                    // This is the slot under the camera. For example, a 1000-unit
                                    // window with 4 slots and the camera 600 in gives i = 2.
                                    int i = (cameraX - gameState[30])
                                            * counts[1] / (gameState[31] - gameState[30]);

                                    if (gameState[18] != -1) {
                                        if ((kph & 0x40004L) != 0L) {
                                            k = 0;
                                        } else if ((kph & 0x80100L) != 0L) {
                                            k = 1;
                                        } else if ((kph & 0x10010L) != 0L) {
                                            k = 2;
                                        } else if ((kph & 0x20040L) != 0L) {
                                            k = 3;
                                        }
                                    }
                                    // A slot passed without a key counts as a miss: age 1, hit 0.
                                    if (gameState[18] != -1 && k == -1) {
                                        if (i > gameState[34]) {
                                            gameState[42 + i - 1] = 16842496;
                                            gameState[34] = i;
                                            gameState[5] = 5;
                                            gameState[24] = 16711680;
                                        }
                                    } else if (i >= gameState[34]) {
                                        int s = (gameState[31] - gameState[30]) / counts[1];
                                        int offset = cameraX - gameState[30] - i * s - (s >> 1);
                                        int r = -1;
                                        // A wrong key scores 0. With gameState[18] == -1 no key is
                                        // read (k stays -1), so a slot is scored as soon as offset
                                        // passes -25, unless the expected key is -1.
                                        if ((gameState[18] != -1 || offset <= -25) && k != effectData[gameState[34]]) {
                                            if (gameState[18] != -1) {
                                                r = 0;
                                            }
                                        } else {
                                            //success attempt
                                            int hit;
                                            if (offset < 0) {
                                                // The hit is 100 at the slot centre and falls
                                                // linearly to 0 at ±s/2. For example, s = 200 and
                                                // offset -50 give 50.
                                                hit = 100 + 100 * offset / (s >> 1);
                                            } else {
                                                hit = 100 - 100 * offset / (s >> 1);
                                            }
                                            gameState[35] += hit;
                                            r = hit;
                                        }
                                        if (r != -1) {
                                            gameState[42 + i] = r | ((offset << 8) / (s >> 1) & 0xffff) << 8 | 0x1000000;
                                            gameState[34] = i + 1;
                                            gameState[5] = 5;
                                            // Blends the flash colour from 0xFF0100 at hit 0 to
                                            // 0x01FF00 at hit 100.
                                            int K = r * 255 / 100;
                                            gameState[24] = 16711680 - (K * K >> 8) * 65536
                                                    + (255 - ((255 - K) * (255 - K) >> 8)) * 256;
                                        }
                                    }
                                }
                            }
                        } else if (gameState[29] == 2 && cameraX >= gameState[30] - 1000 && cameraX <= gameState[30]) {
                            // Fades gameState[6] from 0 to 256 over the 1000 units before the
                            // window opens.
                            gameState[6] = (cameraX - gameState[30] + 1000 << 8) / 1000;
                        }
                    }

                    if (gameState[3] > 0) {
                        gameState[3]--;
                        return;
                    }
                    break;
                }
                // State 1 saves the final score in gameState[23] before dispatching.
                if (stateId == 1) {
                    gameState[23] = gameState[1];
                    dispatchCommand(1073741831);
                    return;
                }
                beginCommand(gameState[18] < 12 ? 328 : 292);
                break;
            }
            case 4:
                scheduleDelay(kch, 351);
                if (done) {
                    resetSelection();
                    setStateMasked(gameState[16]);
                    finishGame();
                    return;
                }
                break;
            case 5:
                scheduleDelay(kch, 352);
                if (done) {
                    resetSelection();
                    gameState[23] = gameState[1];
                    dispatchCommand(1073741831);
                    return;
                }
                break;
            default:
                break;
        }
    }

    private int computeRank() {
        if (gameState[18] == -1) {
            return 0;
        }

        int from, to;
        int m;
        if (cameraX > comboCount - 5100) {
            from = gameState[22];
            m = 16384;
        } else {
            from = gameState[0];
            m = (cameraX << 14) / (comboCount - 5100);
        }
        // A slight curve that keeps both ends: 16384 stays 16384, and 8192 becomes 7936.
        m = (m * 15) + (m * m >> 14) >> 4;
        for (int i = 0; i < 5; i++) {
            // At full progress the threshold is bossXs * 100. The first threshold above the
            // elapsed time decides the rank, and 5 is returned if none is.
            to = bossXs[gameState[18] * 5 + i] * m * 25 >> 12;
            if (from < to) {
                return i;
            }
        }
        return 5;
    }

    private static void formatTime(int fromTime) {
        // Equal to the input unless it is 2^23 or more, where the high bits are lost.
        fromTime = ((fromTime << 8) / 256);
        // Minutes are a single digit and wrap after 9. For example, 83456 gives "1:23.4".
        charBuffer2[0] = (char) (48 + (fromTime / (60000) % 10));
        charBuffer2[1] = ':';
        charBuffer2[2] = (char) (48 + (fromTime / (10000) % 6));
        charBuffer2[3] = (char) (48 + (fromTime / (1000) % 10));
        charBuffer2[4] = '.';
        charBuffer2[5] = (char) (48 + (fromTime / (100) % 10));
    }

    private void drawHud(Graphics g, int stateId) {
        //drawing
        if (stateId == 2) {
            g.drawImage(icons[12], 240 - icons[12].getWidth(), 0, 20);

            if (gameState[7] > 20) {
                int K2 = 120, K3 = 80;
                if (gameState[7] > 50) {
                    // gameState[7] runs 60 to 0. From 60 to 50 the popup slides in from x = -120
                    // to 120. Below 30 it either flies toward the score corner (reaching 180, 18
                    // at 20) or drops off the bottom when nothing is pending.
                    K2 = 120 - (240) * (gameState[7] - 50) / 10;
                } else if (gameState[7] < 30) {
                    if (gameState[26] != 0) {
                        K2 = 120 - (60) * (gameState[7] - 30) / 10;
                        K3 = 80 + (62) * (gameState[7] - 30) / 10;
                    } else {
                        K3 = 80 - (320) * (gameState[7] - 30) / 10;
                    }
                }
                g.setClip(0, 18, 240, 320);
                g.setColor(0xFF4400);
                g.fillRect(K2 - (gameState[27] >> 1) - 10, K3 - (gameState[12] >> 1) - 5, gameState[27] + 20, gameState[12] + 10);
                g.setClip(0, 0, 240, 320);

                drawText(g, password, K2, K3 - 4 - (gameState[12] >> 1), 0x11);
            }

            int sscore = gameState[1];
            // Only the low six digits are shown.
            for (int i = 0; i < 6; i++) {
                charBuffer[5 - i] = (char) (48 + sscore % 10);
                sscore /= 10;
            }

            g.drawImage(icons[15], super.getWidth() - icons[15].getWidth(), 6, 20);
            drawGlyphs(g, charBuffer, 20 + super.getWidth() - 24, 14 - (gameState[12] >> 1), 24);
            // While dialog 509 is up, bit 8 of gameState[17] hides the time and rank.
            if (gameState[14] != 509 || (gameState[17] & 8) == 0) {
                formatTime(((cameraX > comboCount - 5100) ? gameState[22] : gameState[0]));
                drawGlyphs(g, charBuffer2, 20 + super.getWidth() - 117, 18 - (gameState[12] >> 1), 24);
            }

            //rank code
            if (gameState[18] < 12) {
                g.drawImage(icons[13], 0, 6, 20);
                if (gameState[14] != 509 || (gameState[17] & 8) == 0) {
                    String textc = menuLabels[computeRank()];
                    drawPlainTextIfVisible(g, textc, 29 - (measureText(textc) >> 1), 21 - (gameState[12] >> 1), 20);
                }
            }
        }

        // pointer trail
        if (stateId == 3 && (kind == 52 || kind == 53 || kind == 71)) {
            int dx = (sensorValues[38] * 10 >> 8) + anchorX - cameraX2;
            int dy = (sensorValues[39] * 10 >> 8) + anchorY - cameraY;

            // The mapping is 240 px per 6000 world units, with y flipped so up is up on screen.
            int tx = (super.getWidth() >> 1) + dx * 240 / 6000;
            int ty = (super.getHeight() >> 1) - dy * 240 / 6000;

            for (int i = 71; i >= 0; i--) {
                int tx1 = tx - i * 240 / 864,
                        tx2 = ty - i * (GameMidlet.randomInt(120) - 30) / 864;
                if (i < 36) {
                    g.setColor(16777215 - 1 * ((i << 8) / 36));
                } else {
                    g.setColor(16776960 - 66048 * ((i - 36 << 7) / 36));
                }
                g.drawLine(tx1, tx2, tx1, tx2);
            }
        }
    }
}
