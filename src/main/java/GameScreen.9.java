import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.media.PlayerListener;

public final class GameScreen extends GameCanvas implements PlayerListener, Runnable, CommandListener {
    public Image[][][] frames;
    public int cameraX3, cameraY;
    public short[] labelCodes;

    public String[] labels2;
    public int bonus;
    public int combo;
    public int comboCount;
    public int cursor2;

    public int baseSpeed;
    public int[] bonusTimers;
    public int hover;
    public boolean isLocked;
    public boolean autoPlay;
    public byte[] flags2;
    public byte[] counts;
    public byte[] effectData;
    public int cursorX;
    public int currentIndex;
    public boolean cursorVisible;

    public int[] angles;
    public int pathLength;
    public int currentTile;

    public int lastPos;
    public int kind;
    public int flags;

    public int deathCount;

    public int ammoCount;
    public int duration;
    public int endTime;
    public int coinCount;
    public int gemCount;
    public int endX;

    public int doorIndex;
    public int exitIndex;
    public int cameraX;
    public int cameraX2;
    public int accuracyBonus;
    public boolean bossDefeated;
    public int heading;
    public int horizon;
    public byte[] animationData;
    public short[] animationOffsets;
    public byte[] levelIndex;

    private void decodeRecord(int pos, int sX, int sY, int sZ) {
        // Skips the decode when this record was the last one decoded for the same currentIndex;
        // pathLength counts only real decodes.
        if (baseSpeed == pos && cursorX == currentIndex)
            return;
        pathLength++;
        baseSpeed = pos;
        cursorX = currentIndex;

        // --- header: type byte and flags byte ---
        kind = levelIndex[pos] & 0xFF;
        flags = levelIndex[pos + 1] & 0xFF;
        // The top two flag bits give a repeat count of 1..4. It scales both the table duration and
        // the table movement.
        exitIndex = ((flags >> 6) & 3) + 1;
        cursor2 = pos + 2;

        // --- duration: explicit byte, or taken from the animation table ---
        if ((flags & 0x20) == 0) {
            if (kind >= 3)
                duration = (animationData[animationOffsets[kind - 3] + 2] & 0xFF) * 50 * exitIndex;
            else
                duration = 0;
        } else {
            duration = 50 * (levelIndex[cursor2++] & 0xFF);
        }

        // --- start time ---
        ammoCount = sX;
        // The start time is inherited from the caller, normally the previous record's end. When
        // flag bit 0 is clear, an explicit short in units of 50 follows instead.
        if ((flags & 1) == 0) {
            ammoCount = 50 * readShort(cursor2);
            cursor2 += 2;
        }
        endTime = ammoCount + duration;

        // --- start position ---
        coinCount = sY;
        gemCount  = sZ;
        // Likewise the start position is inherited unless flag bit 1 is clear; explicit
        // coordinates are shorts scaled by 10.
        if ((flags & 2) == 0) {
            int startX = readShort(cursor2);
            cursor2 += 2;
            coinCount = startX * 10;
            int startY = readShort(cursor2);
            cursor2 += 2;
            gemCount = startY * 10;
        }

        // --- end position defaults to start position ---
        endX  = coinCount;
        doorIndex = gemCount;

        // --- animated records add their movement, scaled by the repeat count ---
        if (kind >= 3) {
            int index = animationOffsets[kind - 3];
            byte facingFlags = animationData[index];
            // Flag bit 2 mirrors only the X movement; Y is applied unchanged.
            int facingSign = ((flags & 4) == 0 ? 1 : -1);
            index += 3;

            int xFacing = (facingFlags & 0x30) >> 4;
            if (xFacing == 2) {
                endX += facingSign * (short) ((animationData[index] & 0xFF) << 8 | animationData[index + 1] & 0xFF) * 10 * exitIndex;
            } else if (xFacing == 1) {
                endX += facingSign * animationData[index] * 10 * exitIndex;
            }

            // The X delta's width in bytes equals xFacing (0, 1 or 2), so the Y delta starts right
            // after it.
            int yIndex = index + xFacing;
            int yFacing = (facingFlags & 0xC0) >> 6;
            if (yFacing == 2) {
                doorIndex += (short) ((animationData[yIndex] & 0xFF) << 8 | animationData[yIndex + 1] & 0xFF) * 10 * exitIndex;
            } else if (yFacing == 1) {
                doorIndex += animationData[yIndex] * 10 * exitIndex;
            }
        }

        // --- optional signed X offset (7 or 15 bits) ---
        if ((flags & 8) != 0) {
            byte lead = levelIndex[cursor2++];
            int delta;
            if ((lead & 1) == 1) {
                // Long form: the lead byte's upper seven bits become bits 8..14 and the next byte
                // bits 0..7, giving a 15-bit value whose bit 14 is the sign. Lead 0xFF with next
                // 0xFF gives 0x7FFF, which sign-extends to -1.
                delta = (lead & 0xFE) << 7 | levelIndex[cursor2++] & 0xFF;
                if ((delta & 0x4000) != 0)
                    delta = (short) (delta | 0x8000);
            } else {
                // Short form: an arithmetic shift of the signed lead byte leaves a value in
                // -64..63, so lead 0xFE gives -1.
                delta = lead >> 1;
            }
            endX += delta * 10;
        }

        // --- optional signed Y offset (7 or 15 bits) ---
        if ((flags & 0x10) != 0) {
            byte lead = levelIndex[cursor2++];
            int delta;
            if ((lead & 1) == 1) {
                delta = (lead & 0xFE) << 7 | levelIndex[cursor2++] & 0xFF;
                if ((delta & 0x4000) != 0)
                    delta = (short) (delta | 0x8000);
            } else {
                delta = lead >> 1;
            }
            doorIndex += delta * 10;
        }

        // --- type-2 extra params ---
        if (kind == 2) {
            heading = levelIndex[cursor2++] * 5;
            horizon = (short) readShort(cursor2) * 10;
            cursor2 += 2;
        }

        // Total bytes consumed. Callers advance the main stream by this, so every optional field
        // read above must also advance cursor2.
        deathCount = cursor2 - pos;
    }

    private int recordLength(int numId) {
        // Event layout: type byte, start short, duration byte. Types 0, 1 and 4 then carry a
        // length byte at offset 4 and that many payload bytes; types 2 and 3 have one extra byte;
        // type 5 has a short at offset 4. Other types count as 4 bytes.
        int byteLength = 4;
        switch (levelIndex[numId]) {
            default:
                break;
            case 0:
            case 1:
            case 4: {
                byteLength += 1 + (levelIndex[numId + 4] & 0xFF);
                break;
            }
            case 2:
            case 3: {
                ++byteLength;
                break;
            }
            case 5: {
                byteLength += 2;
                break;
            }
        }
        return byteLength;
    }

    private int findSegment(int[] state, int startRow) {
        int currentRow = startRow;
        boolean shouldIncrement = true;
        while (shouldIncrement) {
            shouldIncrement = false;

            // Follows the redirect chain while the row's checkpoint lies between the start time
            // and the target. A row that redirects to itself is final and seeds the current and
            // accumulated time from its checkpoint.
            if (state[8] >= this.bonusTimers[currentRow * 11 + 0] && state[7] <= this.bonusTimers[currentRow * 11 + 0]) {
                if (this.bonusTimers[currentRow * 11 + 2] == currentRow) {
                    state[7] = this.bonusTimers[currentRow * 11 + 0];
                    state[10] = this.bonusTimers[currentRow * 11 + 1];
                } else {
                    currentRow = this.bonusTimers[currentRow * 11 + 2];
                    shouldIncrement = true;
                }
            }
        }

        for (int column = 0; column < 4; ++column) {
            // Four shorts per row, starting at byte 4. angles[0..2] are the start offsets of the
            // main, marker and event streams, and angles[1..3] double as their end bounds.
            this.angles[column] = this.readShort(4 + (currentRow * 4 + column << 1));
        }

        // Resumes from the cached scan snapshot only when it is not ahead of the start time.
        // Otherwise each stream starts at its beginning with no previous record (-1).
        if (state[7] >= this.bonusTimers[currentRow * 11 + 3]) {
            state[0] = this.bonusTimers[currentRow * 11 + 4];
            state[1] = this.bonusTimers[currentRow * 11 + 5];
            state[2] = this.bonusTimers[currentRow * 11 + 6];
            state[3] = this.bonusTimers[currentRow * 11 + 7];
            state[4] = this.bonusTimers[currentRow * 11 + 8];
            state[5] = this.bonusTimers[currentRow * 11 + 9];
            state[6] = this.bonusTimers[currentRow * 11 + 10];
        } else {
            state[0] = this.angles[0];
            state[1] = this.angles[1];
            state[2] = this.angles[2];
            state[3] = -1;
            state[4] = 0;
            state[5] = 0;
            state[6] = 0;
        }

        return currentRow;
    }

    private void scanSegments(int[] state, int row) {
        int safety = 1;

        // Stops at the first main record that ends at or after the current time, leaving that
        // record unconsumed.
        while (state[0] < this.angles[1] && safety != 0) {
            this.decodeRecord(state[0], state[4], state[5], state[6]);
            if (this.endTime >= state[7]) {
                safety = 0;
            }

            if (safety != 0) {
                state[3] = state[0];
                state[4] = this.endTime;
                state[5] = this.endX;
                state[6] = this.doorIndex;
                state[0] += this.deathCount;
            }

            // Refreshes the row's cached snapshot only while the scan is more than 4500 time units
            // before the target, so a later search can resume from it.
            if (state[4] < state[8] - 4500) {
                this.bonusTimers[row * 11 + 3] = state[7];
                this.bonusTimers[row * 11 + 4] = state[0];
                this.bonusTimers[row * 11 + 5] = state[1];
                this.bonusTimers[row * 11 + 6] = state[2];
                this.bonusTimers[row * 11 + 7] = state[3];
                this.bonusTimers[row * 11 + 8] = state[4];
                this.bonusTimers[row * 11 + 9] = state[5];
                this.bonusTimers[row * 11 + 10] = state[6];
            }
        }

        // Marker records are a fixed 5 bytes: flags, start short and duration short. Markers
        // already over before the current time are skipped.
        while (state[1] < this.angles[2]
                && (this.readShort(state[1] + 1) + this.readShort(state[1] + 3)) * 50 < state[7]) {
            state[1] += 5;
        }

        while (state[2] < this.angles[3]
                && (this.readShort(state[2] + 1) + (this.levelIndex[state[2] + 3] & 255)) * 50 < state[7]) {
            state[2] += this.recordLength(state[2]);
        }
    }

    private void prepareLanes(int[] state, int row, int time) {
        this.currentTile = state[2];
        // Only a type-4 event that is not already being handled starts a lane split.
        boolean addAfterCollision = this.levelIndex[state[2]] == 4 && this.hover != state[2];
        if (addAfterCollision) {
            int i;
            // A split still in progress, meaning its event has not ended by cameraX, blocks a new
            // one if it has more than one lane.
            if (this.hover != -1 && this.cameraX <= (this.readShort(this.hover + 1) + (this.levelIndex[this.hover + 3] & 255)) * 50) {
                byte[] flags = this.extractName(this.levelIndex, this.hover + 3 + 1 + 1, this.levelIndex[this.hover + 3 + 1] & 255);
                i = 0;

                for (int template = 0; template < 8; ++template) {
                    if ((flags[0] & 1 << template) != 0) {
                        ++i;
                    }
                }

                if (i > 1) {
                    addAfterCollision = false;
                }
            }
        }

        if (addAfterCollision) {
            byte[] collisionFlags = this.extractName(this.levelIndex, state[2] + 3 + 1 + 1, this.levelIndex[state[2] + 3 + 1] & 255);
            this.hover = state[2];
            this.autoPlay = false;
            this.isLocked = false;
            int laneCount = 0;

            int laneIndex;
            for (laneIndex = 0; laneIndex < 8; ++laneIndex) {
                if ((collisionFlags[0] & 1 << laneIndex) != 0) {
                    ++laneCount;
                }
            }

            if (laneCount > 1) {
                // -1 marks unused slots. flags2 lists the lanes in bitmask order, and counts holds
                // 0 for the current row.
                for (laneIndex = 0; laneIndex < this.flags2.length; ++laneIndex) {
                    this.flags2[laneIndex] = -1;
                }

                laneIndex = 0;

                for (int lane = 0; lane < 8; ++lane) {
                    if ((collisionFlags[0] & 1 << lane) != 0) {
                        this.flags2[laneIndex] = (byte)lane;
                        if (lane != row) {
                            boolean found = false;

                            int ptr;
                            // Looks up the event in the other lane that starts at the same time.
                            // The search has no end bound, so every lane in the mask must hold
                            // such an event.
                            for (ptr = this.readShort(4 + (lane * 4 + 2 << 1)); !found; ptr += this.recordLength(ptr)) {
                                if (this.readShort(ptr + 1) * 50 == time) {
                                    found = true;
                                    byte[] laneData = this.extractName(this.levelIndex, ptr + 3 + 1 + 1, this.levelIndex[ptr + 3 + 1] & 255);
                                    this.counts[laneIndex] = (byte)laneData.length;

                                    for (int laneRow = 0; laneRow < this.counts[laneIndex]; ++laneRow) {
                                        this.effectData[laneRow] = laneData[laneRow];
                                    }

                                    if (this.levelIndex[ptr] == 0) {
                                        this.startRound();
                                    } else {
                                        this.startAutoPlay();
                                    }
                                }
                            }
                        } else {
                            this.counts[laneIndex] = 0;
                        }

                        ++laneIndex;
                    }
                }
            }
        }
    }

    private int stepSegment(int[] state, int row, int origin, boolean commit, int segmentEnd, boolean track, int overlap) {
        byte[] laneFlags = this.extractName(this.levelIndex, state[2] + 3 + 1 + 1, this.levelIndex[state[2] + 3 + 1] & 255);
        int lane = row;
        // A nonzero low nibble in payload byte 1 picks lane nibble - 1 instead of the current row.
        if ((laneFlags[1] & 15) != 0) {
            lane = (laneFlags[1] & 15) - 1;
        }

        this.cursorVisible = false;
        int result = this.computeSegment(origin, lane, state[7] + 1, state[8], state[9], state[10] + 1, track, false);
        // Time spent past the split. At 1125 or more the result counts as fully committed to the
        // chosen lane.
        int span = result - state[10];
        if (commit && span >= 1125) {
            this.computeSegment(origin, lane, state[7] + 1, state[8], state[9], state[10] + 1, false, true);
        }

        if ((segmentEnd >= state[8] || state[9] != 0) && span < 1125) {
            int laneCount = 1;
            int sumX = this.cameraX2;
            int sumY = this.accuracyBonus;
            int laneX = this.cameraX2;
            int laneY = this.accuracyBonus;
            int lanePos = this.lastPos;
            if (!this.cursorVisible) {
                for (int other = 0; other < 8; ++other) {
                    if ((laneFlags[0] & 1 << other) != 0 && other != lane) {
                        // Each computeSegment call overwrites cameraX2 and accuracyBonus, so they
                        // are summed right after each call.
                        if (segmentEnd > state[8]) {
                            this.computeSegment(other, other, state[7] + 1, state[8], state[9], state[10] + 1, false, false);
                        } else {
                            this.computeSegment(other, other, state[7] + 1, state[7], result - state[10], state[10] + 1, false, false);
                        }

                        ++laneCount;
                        sumX += this.cameraX2;
                        sumY += this.accuracyBonus;
                        if (other == lane) {
                            laneX = this.cameraX2;
                            laneY = this.accuracyBonus;
                            lanePos = this.lastPos;
                        }
                    }
                }
            }

            this.lastPos = lanePos;
            if (laneCount > 1 && overlap > 0) {
                int avgX = sumX / laneCount;
                int avgY = sumY / laneCount;
                // blend from the lane average towards the chosen lane over the last 375 time units
                if (span > 750) {
                    // Example: span 900 weighs the lane by 150 and the average by 225 out of 375,
                    // giving 40% lane. Shifting right by 4 before multiplying keeps the products
                    // in int range, at the cost of the low four bits.
                    this.cameraX2 = ((laneX >> 4) * (span - 750) + (avgX >> 4) * (1125 - span)) / 375 << 4;
                    this.accuracyBonus = ((laneY >> 4) * (span - 750) + (avgY >> 4) * (1125 - span)) / 375 << 4;
                } else {
                    this.cameraX2 = avgX;
                    this.accuracyBonus = avgY;
                }

                // Re-decodes this stream's current record, since the other lanes' passes left
                // decodeRecord's fields describing their own records.
                this.decodeRecord(state[0], state[4], state[5], state[6]);
            } else {
                this.cameraX2 = laneX;
                this.accuracyBonus = laneY;
            }
        }

        return result;
    }

    private int startSegment(int[] state, int time, boolean save, boolean commit) {
        // Type-5 event: the short at offset 4, in units of 50, is the time to jump to. The
        // computation restarts from row 0.
        int timeOffset = this.readShort(state[2] + 4) * 50;
        if (save) {
            this.cameraX = timeOffset;
            this.hover = -1;
        }
        return computeSegment(0, 0, 0, timeOffset, 0, 0, false, commit);
    }

    private void interpolatePosition(int[] state, int endTime) {
        int elapsed = endTime - this.ammoCount;
        if (this.kind >= 3) {
            // Linear interpolation by elapsed/duration, where a zero duration throws
            // ArithmeticException. Example: start 0, end 100 and 25 of 50 elapsed give 50.
            this.cameraX2 = this.coinCount + (this.endX - this.coinCount) * elapsed / this.duration;
            this.accuracyBonus = this.gemCount + (this.doorIndex - this.gemCount) * elapsed / this.duration;
        } else if (this.kind == 2) {
            this.cameraX2 = state[5];
            this.accuracyBonus = state[6];
        } else {
            int nextX = this.endX;
            int nextY = this.doorIndex;
            boolean hasStart = false;
            boolean hasEnd = false;
            if (state[3] != -1) {
                hasStart = true;
            }

            int buffer;
            // Kinds 0 and 1 move toward the next main record's start. Its header is skipped in the
            // same order decodeRecord reads it: type and flags, optional duration byte, optional
            // start short.
            if (state[0] + this.deathCount < this.angles[1]) {
                buffer = state[0] + this.deathCount;
                byte flags;
                // If the next record inherits its position, the goal stays this record's end.
                if (((flags = this.levelIndex[buffer + 1]) & 2) == 0) {
                    buffer += 2;
                    if ((flags & '\u0020') != 0) {
                        ++buffer;
                    }

                    if ((flags & 1) == 0) {
                        buffer += 2;
                    }

                    nextX = this.readShort(buffer) * 10;
                    nextY = this.readShort(buffer + 2) * 10;
                }

                hasEnd = true;
            }

            // With no previous record (state[3] == -1) the position jumps to the next start. With
            // no next record it holds the previous end.
            if (hasStart && hasEnd) {
                this.cameraX2 = state[5] + (nextX - state[5]) * elapsed / this.duration;
                this.accuracyBonus = state[6] + (nextY - state[6]) * elapsed / this.duration;
            } else if (hasEnd) {
                this.cameraX2 = nextX;
                this.accuracyBonus = nextY;
            } else if (hasStart) {
                this.cameraX2 = state[5];
                this.accuracyBonus = state[6];
            }
        }

    }

    private int saveNode(int[] state, int row, int[] saved, int level, int historyStep, boolean goal) {
        this.lastPos = state[0];
        int newRow;
        if (goal) {
            // levelIndex[2] is the row count. A committed result sets every row's checkpoint to
            // the target and redirects it to this row.
            for(newRow = 0; newRow < this.levelIndex[2]; ++newRow) {
                this.bonusTimers[newRow * 11 + 0] = state[8];
                // Accumulated time at the target. Example: level 1000 at historyStep 400 with
                // target 700 gives 1300.
                this.bonusTimers[newRow * 11 + 1] = level + state[8] - historyStep;
                this.bonusTimers[newRow * 11 + 2] = row;
            }

            this.bonusTimers[row * 11 + 3] = saved[7];
            this.bonusTimers[row * 11 + 4] = saved[0];
            this.bonusTimers[row * 11 + 5] = saved[1];
            this.bonusTimers[row * 11 + 6] = saved[2];
            this.bonusTimers[row * 11 + 7] = saved[3];
            this.bonusTimers[row * 11 + 8] = saved[4];
            this.bonusTimers[row * 11 + 9] = saved[5];
            this.bonusTimers[row * 11 + 10] = saved[6];
        } else if (this.bonusTimers[row * 11 + 0] > state[8]) {
            this.bonusTimers[row * 11 + 0] = state[8];
            this.bonusTimers[row * 11 + 1] = level + state[8] - historyStep;
            this.bonusTimers[row * 11 + 2] = row;
        }

        // Accumulated time plus whatever remains until target plus offset.
        newRow = state[10] + state[8] + state[9] - state[7];
        return newRow;
    }

    private int finishAt(int time) {
        // Recomputes from the start up to two units before the marker.
        return this.computeSegment(0, 0, 0, time - 2, 0, 0, false, false);
    }

    private int computeSegment(int origin, int row, int fromTime, int targetTime, int offset, int elapsed, boolean track, boolean commit) {
      // state: 0..2 read positions of the three record streams, 3 previous record,
      // 4..6 previous time/x/y, 7 current time, 8 target time, 9 target offset, 10 accumulated time
      int[] state = new int[11];
      state[7] = fromTime;
      state[8] = targetTime;
      state[9] = offset;
      state[10] = elapsed;
      int segment = this.findSegment(state, row);
      this.scanSegments(state, segment);
      int[] saved = new int[8];
      saved[7] = state[7];
      saved[0] = state[0];
      saved[1] = state[1];
      saved[2] = state[2];
      saved[3] = state[3];
      saved[4] = state[4];
      saved[5] = state[5];
      saved[6] = state[6];

      while(true) {
         boolean advanceMain = false;
         boolean advanceMarker = false;
         boolean advanceEvent = false;
         if (state[0] >= this.angles[1]) {
            // comboCount << 1 acts as an end-of-stream time, so an exhausted stream only wins the
            // ordering below as a fallback.
            this.endTime = comboCount << 1;
         } else {
            this.decodeRecord(state[0], state[4], state[5], state[6]);
         }

         int markerTime;
         if (state[1] < this.angles[2]) {
            markerTime = this.readShort(state[1] + 1) * 50;
         } else {
            markerTime = comboCount << 1;
         }

         int eventStart;
         if (state[2] < this.angles[3]) {
            eventStart = this.readShort(state[2] + 1) * 50;
         } else {
            eventStart = comboCount << 1;
         }

         int eventEnd;
         if (state[2] < this.angles[3]) {
            eventEnd = eventStart + (this.levelIndex[state[2] + 3] & 255) * 50;
         } else {
            eventEnd = comboCount << 1;
         }

         if (state[2] < this.angles[3] && eventStart <= state[8] + state[9] && eventEnd >= state[8] + state[9]) {
            this.prepareLanes(state, segment, eventStart);
         }

         int previousTotal;
         int previousTime;
         // Markers win ties with the main record's end and the event end. Events go first only
         // when they end strictly earliest.
         if (markerTime <= this.endTime && markerTime <= eventEnd) {
            advanceMarker = true;
         } else if (eventEnd < this.endTime && eventEnd < markerTime) {
            advanceEvent = true;
         } else if (this.endTime < eventEnd && this.endTime < markerTime) {
            advanceMain = true;
         } else if (state[0] < this.angles[1] && this.kind == 1) {
            advanceMain = true;
         } else if (state[2] < this.angles[3]) {
            advanceEvent = true;
         } else {
            advanceMain = true;
         }

         if (advanceEvent) {
            // Time spent in an event adds to the accumulated total.
            state[10] += eventEnd - state[7];
            state[7] = eventEnd;
            if (this.levelIndex[state[2]] == 4) {
               int remaining = state[8] + state[9] - eventEnd;
               if (remaining >= 0) {
                  return this.stepSegment(state, segment, origin, commit, eventEnd, track, remaining);
               }
            } else if (this.levelIndex[state[2]] == 5 && eventStart <= state[8] && eventEnd > state[8]) {
               return this.startSegment(state, eventStart, track, commit);
            }

            // A type-4 event ending after target plus offset, or a type-5 event not spanning the
            // target, is passed over.
            state[2] += this.recordLength(state[2]);
         }

         if (state[0] < this.angles[1] && advanceMain) {
            // Kind-1 records add nothing to the accumulated time. If one ends past the target, the
            // target moves later by its duration.
            if (this.kind == 1) {
               if (this.endTime > state[8]) {
                  state[8] += this.duration;
                  if (track) {
                     this.cameraX += this.duration;
                  }
               }

               state[7] = this.endTime;
            } else {
               previousTotal = state[10];
               previousTime = state[7];
               state[10] += this.endTime - state[7];
               state[7] = this.endTime;
               int target = state[8] + state[9];
               boolean reached = false;
               // The target must lie within the record. Kind 0 must be strictly inside, kind 2
               // excludes its start but includes its end, and kinds 3 and up include both ends.
               if (this.ammoCount > target) {
                  reached = false;
               } else if (this.ammoCount == target && this.kind < 3) {
                  reached = false;
               } else if (this.endTime < target) {
                  reached = false;
               } else if (this.endTime == target && this.kind < 3 && this.kind != 2) {
                  reached = false;
               } else {
                  reached = true;
               }

               if (reached) {
                  this.interpolatePosition(state, target);
                  return this.saveNode(state, segment, saved, previousTotal, previousTime, commit);
               }

               if (this.kind >= 3) {
                  this.cameraX2 = this.endX;
                  this.accuracyBonus = this.doorIndex;
                  this.lastPos = state[0];
                  if (commit) {
                     this.bonusTimers[segment * 11 + 3] = saved[7];
                     this.bonusTimers[segment * 11 + 4] = saved[0];
                     this.bonusTimers[segment * 11 + 5] = saved[1];
                     this.bonusTimers[segment * 11 + 6] = saved[2];
                     this.bonusTimers[segment * 11 + 7] = saved[3];
                     this.bonusTimers[segment * 11 + 8] = saved[4];
                     this.bonusTimers[segment * 11 + 9] = saved[5];
                     this.bonusTimers[segment * 11 + 10] = saved[6];
                  }
               }
            }

            state[3] = state[0];
            state[4] = this.endTime;
            state[5] = this.endX;
            state[6] = this.doorIndex;
            state[0] += this.deathCount;
         }

         if (state[1] < this.angles[2] && advanceMarker) {
            if (markerTime <= state[8] + state[9]) {
               if ((this.levelIndex[state[1]] & 2) != 0) {
                  // Marker bit 1 makes the cursor visible while the marker lasts. Such a marker at
                  // or after the target stops the computation there.
                  if (markerTime + this.readShort(state[1] + 3) * 50 >= state[7]) {
                     this.cursorVisible = true;
                  }

                  if (markerTime >= state[8]) {
                     return this.finishAt(markerTime);
                  }
               }

               // Bit 0 of the latest marker at or before target plus offset decides bossDefeated.
               this.bossDefeated = (this.levelIndex[state[1]] & 1) == 1;
            }

            state[1] += 5;
         }

         // Ends once both the main and event streams are exhausted; remaining markers alone do not
         // keep the loop going.
         if (state[0] >= this.angles[1] && state[2] >= this.angles[3]) {
            return state[10] + state[8] + state[9] - state[7];
         }
      }
   }

   private void startMove(int time, int offset, boolean track) {
      this.lastPos = -1;
      // These are the defaults before any marker is reached. Tracking also commits the result to
      // the row cache.
      this.bossDefeated = true;
      this.computeSegment(0, 0, 0, time, offset, 0, track, track);
   }
}
