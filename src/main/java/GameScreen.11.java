import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.media.PlayerListener;

public final class GameScreen extends GameCanvas implements PlayerListener, Runnable, CommandListener {

    public Image[][][] images;
    /**
     * Per bone: parent index, then mirror index, -1 for none.
     */
    public byte[] dataA;
    public byte[] dataB;
    public short[] animationOffsets;
    public byte[] animationData;
    /**
     * Cached bit width of each bone's length scale, 0 until computed.
     */
    public byte[] actorFlags;
    /**
     * Slots 0..49 hold the latest animated pose and 50..99 the one before it.
     */
    public int[] actorAnim;
    /**
     * Bone velocities in the same pairs, per 50 clock units.
     */
    public int[] actorState;
    /**
     * Slot 0 holds the clock at the last animate call; slot 1 keeps the earlier mark when a pose
     * changes.
     */
    public int[] actorY;
    /**
     * Bone positions as x, y pairs, bone n at 2n and 2n + 1, in 1/256 units.
     */
    public int[] accel;
    public int horizon;
    public int heading;
    public int cameraX;
    public int camY;
    public int animFrame;
    public int lastSinValue;
    public byte[] creditData;

    /**
     * Updates the 25-bone skeleton. Index 2 runs the free physics step, indices from 3 play
     * a keyframed animation at the given 16-bit time, optionally mirrored horizontally.
     */
    private void animate(int animIndex, int time, boolean mirrored) {
        // Indices 0 and 1 change nothing but the clock mark at the end.
        if (animIndex < 3) {
            if (animIndex == 2) {
                // cameraX is read as the current clock and actorY[0] as the clock at the previous
                // call.
                int elapsed = cameraX - actorY[0];
                int angle;
                for (angle = heading; angle > 180; angle -= 360) {}
                for (; angle < -180; angle += 360) {}
                int sine;
                // The angle is folded with sin(a) = sin(180 - a) and sin(a) = cos(a - 90), so the
                // inline series only sees -45..45.
                if (angle > 135) {
                    sine = sinDegrees(180 - angle);
                } else if (angle > 45) {
                    sine = cosDegrees(angle - 90);
                } else if (angle < -135) {
                    sine = -sinDegrees(angle + 180);
                } else if (angle < -45) {
                    sine = -cosDegrees(angle + 90);
                } else {
                    // fixed-point Taylor series around zero
                    int x = angle * 143 >> 3;
                    int sum = 0 + x;
                    // cube is x³/6 and the last term x⁵/120, both kept at the 1024 scale.
                    int cube = (x * x >> 11) * x / 3 >> 10;
                    sine = sum - cube + ((cube * x >> 12) * x / 5 >> 10);
                }
                int scaledSine = sine << 10;
                int cosAngle;
                for (cosAngle = heading; cosAngle > 180; cosAngle -= 360) {}
                for (; cosAngle < -180; cosAngle += 360) {}
                int cosine;
                // Cosine is folded with cos(a) = -cos(180 - a) and, beyond ±45, cos(a) = sin(90 -
                // a) or sin(90 + a), each going through the same sine fold.
                if (cosAngle > 135) {
                    cosine = -cosDegrees(180 - cosAngle);
                } else if (cosAngle > 45) {
                    int shifted;
                    for (shifted = 90 - cosAngle; shifted > 180; shifted -= 360) {}
                    for (; shifted < -180; shifted += 360) {}
                    if (shifted > 135) {
                        cosine = sinDegrees(180 - shifted);
                    } else if (shifted > 45) {
                        cosine = cosDegrees(shifted - 90);
                    } else if (shifted < -135) {
                        cosine = -sinDegrees(shifted + 180);
                    } else if (shifted < -45) {
                        cosine = -cosDegrees(shifted + 90);
                    } else {
                        int x = shifted * 143 >> 3;
                        int sum = 0 + x;
                        int cube = (x * x >> 11) * x / 3 >> 10;
                        cosine = sum - cube + ((cube * x >> 12) * x / 5 >> 10);
                    }
                } else if (cosAngle < -135) {
                    cosine = -cosDegrees(cosAngle + 180);
                } else if (cosAngle < -45) {
                    int shifted;
                    for (shifted = 90 + cosAngle; shifted > 180; shifted -= 360) {}
                    for (; shifted < -180; shifted += 360) {}
                    if (shifted > 135) {
                        cosine = sinDegrees(180 - shifted);
                    } else if (shifted > 45) {
                        cosine = cosDegrees(shifted - 90);
                    } else if (shifted < -135) {
                        cosine = -sinDegrees(shifted + 180);
                    } else if (shifted < -45) {
                        cosine = -cosDegrees(shifted + 90);
                    } else {
                        int x = shifted * 143 >> 3;
                        int sum = 0 + x;
                        int cube = (x * x >> 11) * x / 3 >> 10;
                        cosine = sum - cube + ((cube * x >> 12) * x / 5 >> 10);
                    }
                } else {
                    int x = cosAngle * 143 >> 3;
                    int square = x * x >> 11;
                    // square is x²/2 and the last term x⁴/24; 30 degrees gives 887, about
                    // 0.866·1024.
                    cosine = 1024 - square + ((square * x / 3 >> 10) * x >> 12);
                }
                // slope of the ground as a fixed-point tangent
                int slope = scaledSine / cosine;
                for (int bone = 0; bone < 25; bone++) {
                    // x in 1/256 units times a 1024-scaled slope, shifted by 18, gives whole
                    // units, so the ground line tilts with the heading and sits at horizon / 10 +
                    // 8.
                    int ground = horizon / 10 + (this.accel[bone << 1] * slope >> 18) + 8;
                    // Gravity lowers the y velocity in proportion to elapsed; y grows upward here.
                    actorState[(bone << 1) + 1] -= 1280 * elapsed / 50;
                    // Bounce only when the bone is below the ground and still falling.
                    if (this.accel[(bone << 1) + 1] < ground << 8 && actorState[(bone << 1) + 1] < 0) {
                        // bounce off the ground with damping
                        actorState[bone << 1] = actorState[bone << 1] * 3 >> 2;
                        actorState[(bone << 1) + 1] = -actorState[(bone << 1) + 1] >> 1;
                        // On a bounce the bone is not moved by its velocity; its y is pulled
                        // halfway back to the ground line.
                        this.accel[(bone << 1) + 1] = (ground << 8) + (this.accel[(bone << 1) + 1] - (ground << 8) >> 1);
                    } else {
                        this.accel[bone << 1] += actorState[bone << 1] * elapsed / 50;
                        this.accel[(bone << 1) + 1] += actorState[(bone << 1) + 1] * elapsed / 50;
                    }
                }
                // keep each bone within its length of its parent
                int lengthIndex = 0;
                for (int bone = 0; bone < 25; bone++) {
                    byte parent;
                    if ((parent = dataA[bone << 1]) != -1) {
                        int length = dataB[lengthIndex] & 0xff;
                        int dx = this.accel[bone << 1] - this.accel[parent << 1] >> 8;
                        int dy = this.accel[(bone << 1) + 1] - this.accel[(parent << 1) + 1] >> 8;
                        int distSq;
                        // Only stretched links are corrected, so bones may come closer than their
                        // length but never stay farther apart.
                        if ((distSq = dx * dx + dy * dy) > length * length) {
                            // integer square root by Newton's method
                            int dist = distSq;
                            // distSq exceeds length² here, so it is at least 1 and dist stays
                            // positive for the divisions below. The estimate starts at distSq and
                            // stops once it no longer falls.
                            if (distSq > 0) {
                                int previous;
                                do {
                                    previous = dist;
                                } while ((dist = dist + distSq / previous >> 1) < previous && dist > 0);
                            }
                            this.accel[bone << 1] = this.accel[parent << 1] + (dx * length << 8) / dist;
                            this.accel[(bone << 1) + 1] = this.accel[(parent << 1) + 1] + (dy * length << 8) / dist;
                            // Parent and child end with the same velocity, the average of both.
                            actorState[bone << 1] = actorState[bone << 1] + actorState[parent << 1] >> 1;
                            actorState[(bone << 1) + 1] = actorState[(bone << 1) + 1] + actorState[(parent << 1) + 1] >> 1;
                            actorState[parent << 1] = actorState[bone << 1];
                            actorState[(parent << 1) + 1] = actorState[(bone << 1) + 1];
                        }
                        lengthIndex++;
                    } else {
                        // Roots take two bytes in dataB, matching the animation branch.
                        lengthIndex += 2;
                    }
                }
            }
        } else {
            // animationOffsets is indexed from animIndex 3.
            short base = animationOffsets[animIndex - 3];
            // the low nibble of the header selects how time is wrapped
            switch (animationData[base] & 0xf) {
                case 0:
                    // Mode 0 loops: time wraps into 0..65535.
                    for (; time < 0; time += 65536) {}
                    for (; time >= 65536; time -= 65536) {}
                    break;
                case 1:
                    if (time < 0) {
                        time = 0;
                    } else if (time >= 65536) {
                        time = 65535;
                    }
                    if ((time <<= 1) >= 65536) {
                        time = 65536 - time;
                    }
                    break;
                // Mode 2 clamps to 0..65535; values above 2 leave time as passed.
                case 2:
                    if (time < 0) {
                        time = 0;
                    } else if (time >= 65536) {
                        time = 65535;
                    }
                    break;
                default:
                    break;
            }
            // Bits 4-5 and 6-7 of the header each add 0..3 bytes before the first keyframe.
            int headerSize = 3 + ((animationData[base] & 0x30) >> 4) + ((animationData[base] & 0xc0) >> 6);
            // The second header byte is the stored key count.
            int keyCount = animationData[base + 1] & 0xff;
            if ((animationData[base] & 0xf) == 0) {
                // In loop mode the count is raised by one so the search can settle on the last
                // stored key, which then blends back into the first. In other modes the search
                // stops one short, so key + 16 always names a stored record.
                keyCount++;
            }
            // find the last keyframe at or before the current time
            int key = base + headerSize;
            int keyIndex;
            // The loop ends early by jumping keyIndex to keyCount << 1, which can never equal
            // keyCount - 1, so the test below sees keyCount - 1 only when every stored key up to
            // the last was at or before the time.
            for (keyIndex = 1; keyIndex < keyCount - 1; keyIndex++) {
                int candidate = base + headerSize + keyIndex * 16;
                if (time >= ((animationData[candidate + 2] & 0xff) << 8) + (animationData[candidate + 3] & 0xff)) {
                    key = candidate;
                } else {
                    keyIndex = keyCount << 1;
                }
            }
            int keyTime = ((animationData[key + 2] & 0xff) << 8) + (animationData[key + 3] & 0xff);
            int nextKey;
            int blend;
            if ((animationData[base] & 0xf) == 0 && keyIndex == keyCount - 1) {
                nextKey = base + headerSize;
                // After the last key the blend runs toward the first key over the rest of the
                // 16-bit range.
                blend = (time - keyTime << 8) / (65535 - keyTime);
            } else {
                // Each keyframe record is 16 bytes: a big-endian pose index, a big-endian time,
                // then 12 bytes of easing nibbles, so key + 16 is the next record.
                nextKey = key + 12 + 4;
                // blend runs 0..256; e.g. keyTime 1000, next key time 3000 and time 2000 give 128.
                blend = (time - keyTime << 8) / (((animationData[nextKey + 2] & 0xff) << 8) + (animationData[nextKey + 3] & 0xff) - keyTime);
            }
            // Poses are 36-byte records in creditData: one angle byte per channel from offset 0,
            // and packed length scales from offset 23.
            int poseFrom = (((animationData[key] & 0xff) << 8) + (animationData[key + 1] & 0xff)) * 36;
            int poseTo = (((animationData[nextKey] & 0xff) << 8) + (animationData[nextKey + 1] & 0xff)) * 36;
            key += 4;
            int lengthIndex = 0;
            int bitPos = 0;
            int channel = 0;
            for (int bone = 0; bone < 25; bone++) {
                byte parent = dataA[bone << 1];
                byte mirror;
                if ((mirror = dataA[(bone << 1) + 1]) == -1) {
                    int length;
                    if (parent != -1) {
                        length = dataB[lengthIndex] & 0xff;
                        // The bone starts at its parent's position, so a parent must have a lower
                        // index than its children and be placed first.
                        this.accel[bone << 1] = this.accel[parent << 1];
                        this.accel[(bone << 1) + 1] = this.accel[(parent << 1) + 1];
                        lengthIndex++;
                    } else {
                        // A root takes two bytes of dataB as a 16-bit distance from the origin;
                        // other bones take one byte. The physics step advances lengthIndex the
                        // same way, so both branches rely on this layout.
                        length = (dataB[lengthIndex] & 0xff) << 8 | dataB[lengthIndex + 1] & 0xff;
                        this.accel[bone << 1] = 0;
                        this.accel[(bone << 1) + 1] = 0;
                        lengthIndex += 2;
                    }
                    // An angle byte maps 0..255 onto 0..358 degrees; 64 gives 90.
                    int angleFrom = (creditData[poseFrom + channel] & 0xff) * 360 >> 8;
                    int angleTo = (creditData[poseTo + channel] & 0xff) * 360 >> 8;
                    // cache the bit width needed for this bone's length
                    if (actorFlags[bone] == 0) {
                        int rest = length;
                        actorFlags[bone] = 0;
                        for (; rest > 1; rest >>= 1) {
                            actorFlags[bone]++;
                        }
                    }
                    int bitsLeft = actorFlags[bone];
                    int scaleFrom = 0;
                    int scaleTo = 0;
                    // read the packed length scale of both poses
                    do {
                        int bitsInByte = 8 - (bitPos & 7);
                        if (bitsLeft >= bitsInByte) {
                            scaleFrom |= (creditData[poseFrom + 23 + (bitPos >> 3)] & (1 << bitsInByte) - 1) << bitsLeft - bitsInByte;
                            scaleTo |= (creditData[poseTo + 23 + (bitPos >> 3)] & (1 << bitsInByte) - 1) << bitsLeft - bitsInByte;
                            bitPos += bitsInByte;
                            bitsLeft -= bitsInByte;
                        } else {
                            scaleFrom |= creditData[poseFrom + 23 + (bitPos >> 3)] >> bitsInByte - bitsLeft & (1 << bitsLeft) - 1;
                            scaleTo |= creditData[poseTo + 23 + (bitPos >> 3)] >> bitsInByte - bitsLeft & (1 << bitsLeft) - 1;
                            bitPos += bitsLeft;
                            bitsLeft = 0;
                        }
                    } while (bitsLeft != 0);
                    // The scale becomes a 0..256 fraction of the bone length; with 5 bits, 31
                    // gives 256 and 15 gives 123.
                    int ratioFrom = (scaleFrom << 8) / ((1 << actorFlags[bone]) - 1);
                    int ratioTo = (scaleTo << 8) / ((1 << actorFlags[bone]) - 1);
                    // Easing nibbles follow the 4-byte key head, two per byte: even channels use
                    // the high nibble, odd channels the low one. channel counts only bones without
                    // a mirror, so angles and nibbles are stored in that order.
                    int easing = animationData[key + (channel >> 1)] >> ((channel + 1 & 1) << 2) & 0xf;
                    int t = blend;
                    channel++;
                    // Low three bits: 0 and 5 linear, 1 and 6 ease in, 2 and 7 ease out, 3 holds
                    // the start pose, 4 jumps to the end pose. Values 5 to 7 take the end-point
                    // branch below.
                    switch (easing & 7) {
                        case 1:
                        case 6:
                            t = t * t >> 8;
                            break;
                        case 2:
                        case 7:
                            t = 256 - ((256 - t) * (256 - t) >> 8);
                            break;
                        case 3:
                            t = 0;
                            break;
                        case 4:
                            t = 256;
                            break;
                        default:
                            break;
                    }
                    if ((easing & 7) <= 4) {
                        // interpolate the angle and length, then place the bone
                        int delta = angleTo - angleFrom;
                        // With bit 8 clear the bone turns the short way. With it set the loops
                        // push delta the long way round, so going from 10 to 60 degrees, delta 50
                        // becomes -310.
                        if ((easing & 8) == 0) {
                            for (; delta < -180; delta += 360) {}
                            for (; delta > 180; delta -= 360) {}
                        } else {
                            for (; delta < 0 && delta > -180 || delta < -360; delta += 360) {}
                            for (; delta > 0 && delta < 180 || delta > 360; delta -= 360) {}
                        }
                        int angle = angleFrom + (delta * t >> 8);
                        int boneLength = length * (ratioFrom + ((ratioTo - ratioFrom) * t >> 8)) >> 8;
                        int[] coordsX = this.accel;
                        int xIndex = bone << 1;
                        int oldX = coordsX[xIndex];
                        int wrapped;
                        for (wrapped = angle; wrapped > 180; wrapped -= 360) {}
                        for (; wrapped < -180; wrapped += 360) {}
                        int sine;
                        if (wrapped > 135) {
                            sine = sinDegrees(180 - wrapped);
                        } else if (wrapped > 45) {
                            sine = cosDegrees(wrapped - 90);
                        } else if (wrapped < -135) {
                            sine = -sinDegrees(wrapped + 180);
                        } else if (wrapped < -45) {
                            sine = -cosDegrees(wrapped + 90);
                        } else {
                            int x = wrapped * 143 >> 3;
                            int sum = 0 + x;
                            int cube = (x * x >> 11) * x / 3 >> 10;
                            sine = sum - cube + ((cube * x >> 12) * x / 5 >> 10);
                        }
                        // sine is scaled by 1024 and the length is in whole units, so >> 2 leaves
                        // the offset in 1/256 units like the rest of accel. Angle 0 points along
                        // +y.
                        coordsX[xIndex] = oldX + (sine * boneLength >> 2);
                        int[] coordsY = this.accel;
                        int yIndex = (bone << 1) + 1;
                        int oldY = coordsY[yIndex];
                        for (; angle > 180; angle -= 360) {}
                        for (; angle < -180; angle += 360) {}
                        int cosine;
                        if (angle > 135) {
                            cosine = -cosDegrees(180 - angle);
                        } else if (angle > 45) {
                            int shifted;
                            for (shifted = 90 - angle; shifted > 180; shifted -= 360) {}
                            for (; shifted < -180; shifted += 360) {}
                            if (shifted > 135) {
                                cosine = sinDegrees(180 - shifted);
                            } else if (shifted > 45) {
                                cosine = cosDegrees(shifted - 90);
                            } else if (shifted < -135) {
                                cosine = -sinDegrees(shifted + 180);
                            } else if (shifted < -45) {
                                cosine = -cosDegrees(shifted + 90);
                            } else {
                                int x = shifted * 143 >> 3;
                                int sum = 0 + x;
                                int cube = (x * x >> 11) * x / 3 >> 10;
                                cosine = sum - cube + ((cube * x >> 12) * x / 5 >> 10);
                            }
                        } else if (angle < -135) {
                            cosine = -cosDegrees(angle + 180);
                        } else if (angle < -45) {
                            int shifted;
                            for (shifted = 90 + angle; shifted > 180; shifted -= 360) {}
                            for (; shifted < -180; shifted += 360) {}
                            if (shifted > 135) {
                                cosine = sinDegrees(180 - shifted);
                            } else if (shifted > 45) {
                                cosine = cosDegrees(shifted - 90);
                            } else if (shifted < -135) {
                                cosine = -sinDegrees(shifted + 180);
                            } else if (shifted < -45) {
                                cosine = -cosDegrees(shifted + 90);
                            } else {
                                int x = shifted * 143 >> 3;
                                int sum = 0 + x;
                                int cube = (x * x >> 11) * x / 3 >> 10;
                                cosine = sum - cube + ((cube * x >> 12) * x / 5 >> 10);
                            }
                        } else {
                            int x = angle * 143 >> 3;
                            int square = x * x >> 11;
                            cosine = 1024 - square + ((square * x / 3 >> 10) * x >> 12);
                        }
                        coordsY[yIndex] = oldY + (cosine * boneLength >> 2);
                    } else {
                        // interpolate the end points of both poses linearly
                        int wrapped;
                        for (wrapped = angleFrom; wrapped > 180; wrapped -= 360) {}
                        for (; wrapped < -180; wrapped += 360) {}
                        int sineFrom;
                        if (wrapped > 135) {
                            sineFrom = sinDegrees(180 - wrapped);
                        } else if (wrapped > 45) {
                            sineFrom = cosDegrees(wrapped - 90);
                        } else if (wrapped < -135) {
                            sineFrom = -sinDegrees(wrapped + 180);
                        } else if (wrapped < -45) {
                            sineFrom = -cosDegrees(wrapped + 90);
                        } else {
                            int x = wrapped * 143 >> 3;
                            int sum = 0 + x;
                            int cube = (x * x >> 11) * x / 3 >> 10;
                            sineFrom = sum - cube + ((cube * x >> 12) * x / 5 >> 10);
                        }
                        int xFrom = sineFrom * ratioFrom * length >> 10;
                        for (; angleFrom > 180; angleFrom -= 360) {}
                        for (; angleFrom < -180; angleFrom += 360) {}
                        int cosineFrom;
                        if (angleFrom > 135) {
                            cosineFrom = -cosDegrees(180 - angleFrom);
                        } else if (angleFrom > 45) {
                            int shifted;
                            for (shifted = 90 - angleFrom; shifted > 180; shifted -= 360) {}
                            for (; shifted < -180; shifted += 360) {}
                            if (shifted > 135) {
                                cosineFrom = sinDegrees(180 - shifted);
                            } else if (shifted > 45) {
                                cosineFrom = cosDegrees(shifted - 90);
                            } else if (shifted < -135) {
                                cosineFrom = -sinDegrees(shifted + 180);
                            } else if (shifted < -45) {
                                cosineFrom = -cosDegrees(shifted + 90);
                            } else {
                                int x = shifted * 143 >> 3;
                                int sum = 0 + x;
                                int cube = (x * x >> 11) * x / 3 >> 10;
                                cosineFrom = sum - cube + ((cube * x >> 12) * x / 5 >> 10);
                            }
                        } else if (angleFrom < -135) {
                            cosineFrom = -cosDegrees(angleFrom + 180);
                        } else if (angleFrom < -45) {
                            int shifted;
                            for (shifted = 90 + angleFrom; shifted > 180; shifted -= 360) {}
                            for (; shifted < -180; shifted += 360) {}
                            if (shifted > 135) {
                                cosineFrom = sinDegrees(180 - shifted);
                            } else if (shifted > 45) {
                                cosineFrom = cosDegrees(shifted - 90);
                            } else if (shifted < -135) {
                                cosineFrom = -sinDegrees(shifted + 180);
                            } else if (shifted < -45) {
                                cosineFrom = -cosDegrees(shifted + 90);
                            } else {
                                int x = shifted * 143 >> 3;
                                int sum = 0 + x;
                                int cube = (x * x >> 11) * x / 3 >> 10;
                                cosineFrom = sum - cube + ((cube * x >> 12) * x / 5 >> 10);
                            }
                        } else {
                            int x = angleFrom * 143 >> 3;
                            int square = x * x >> 11;
                            cosineFrom = 1024 - square + ((square * x / 3 >> 10) * x >> 12);
                        }
                        int yFrom = cosineFrom * ratioFrom * length >> 10;
                        int wrappedTo;
                        for (wrappedTo = angleTo; wrappedTo > 180; wrappedTo -= 360) {}
                        for (; wrappedTo < -180; wrappedTo += 360) {}
                        int sineTo;
                        if (wrappedTo > 135) {
                            sineTo = sinDegrees(180 - wrappedTo);
                        } else if (wrappedTo > 45) {
                            sineTo = cosDegrees(wrappedTo - 90);
                        } else if (wrappedTo < -135) {
                            sineTo = -sinDegrees(wrappedTo + 180);
                        } else if (wrappedTo < -45) {
                            sineTo = -cosDegrees(wrappedTo + 90);
                        } else {
                            int x = wrappedTo * 143 >> 3;
                            int sum = 0 + x;
                            int cube = (x * x >> 11) * x / 3 >> 10;
                            sineTo = sum - cube + ((cube * x >> 12) * x / 5 >> 10);
                        }
                        int xTo = sineTo * ratioTo * length >> 10;
                        for (; angleTo > 180; angleTo -= 360) {}
                        for (; angleTo < -180; angleTo += 360) {}
                        int cosineTo;
                        if (angleTo > 135) {
                            cosineTo = -cosDegrees(180 - angleTo);
                        } else if (angleTo > 45) {
                            int shifted;
                            for (shifted = 90 - angleTo; shifted > 180; shifted -= 360) {}
                            for (; shifted < -180; shifted += 360) {}
                            if (shifted > 135) {
                                cosineTo = sinDegrees(180 - shifted);
                            } else if (shifted > 45) {
                                cosineTo = cosDegrees(shifted - 90);
                            } else if (shifted < -135) {
                                cosineTo = -sinDegrees(shifted + 180);
                            } else if (shifted < -45) {
                                cosineTo = -cosDegrees(shifted + 90);
                            } else {
                                int x = shifted * 143 >> 3;
                                int sum = 0 + x;
                                int cube = (x * x >> 11) * x / 3 >> 10;
                                cosineTo = sum - cube + ((cube * x >> 12) * x / 5 >> 10);
                            }
                        } else if (angleTo < -135) {
                            cosineTo = -cosDegrees(angleTo + 180);
                        } else if (angleTo < -45) {
                            int shifted;
                            for (shifted = 90 + angleTo; shifted > 180; shifted -= 360) {}
                            for (; shifted < -180; shifted += 360) {}
                            if (shifted > 135) {
                                cosineTo = sinDegrees(180 - shifted);
                            } else if (shifted > 45) {
                                cosineTo = cosDegrees(shifted - 90);
                            } else if (shifted < -135) {
                                cosineTo = -sinDegrees(shifted + 180);
                            } else if (shifted < -45) {
                                cosineTo = -cosDegrees(shifted + 90);
                            } else {
                                int x = shifted * 143 >> 3;
                                int sum = 0 + x;
                                int cube = (x * x >> 11) * x / 3 >> 10;
                                cosineTo = sum - cube + ((cube * x >> 12) * x / 5 >> 10);
                            }
                        } else {
                            int x = angleTo * 143 >> 3;
                            int square = x * x >> 11;
                            cosineTo = 1024 - square + ((square * x / 3 >> 10) * x >> 12);
                        }
                        int yTo = cosineTo * ratioTo * length >> 10;
                        // Interpolating the two end points rather than the angle moves the tip
                        // along the chord, so the bone looks shorter midway.
                        this.accel[bone << 1] += xFrom + (xTo - xFrom >> 8) * t;
                        this.accel[(bone << 1) + 1] += yFrom + (yTo - yFrom >> 8) * t;
                    }
                } else {
                    // reflect the parent through the mirror bone
                    this.accel[bone << 1] = (this.accel[parent << 1] << 1) - this.accel[mirror << 1];
                    this.accel[(bone << 1) + 1] = (this.accel[(parent << 1) + 1] << 1) - this.accel[(mirror << 1) + 1];
                    lengthIndex++;
                }
            }
            // x is negated only after the whole chain is built, so parents and reflected bones
            // flip together.
            if (mirrored) {
                for (int bone = 0; bone < 25; bone++) {
                    this.accel[bone << 1] = -this.accel[bone << 1];
                }
            }
            // remember the previous pose and derive velocities for the physics step
            int elapsed;
            // Skipped when no time has passed, which avoids dividing by zero and keeps the
            // previous pose and velocities.
            if ((elapsed = cameraX - actorY[0]) != 0) {
                actorY[1] = actorY[0];
                for (int i = 0; i < 50; i++) {
                    actorAnim[50 + i] = actorAnim[i];
                    actorAnim[i] = this.accel[i];
                    // Velocities are per 50 clock units, the same scale the physics step
                    // multiplies by elapsed / 50, so switching to index 2 carries the motion on;
                    // e.g. a move of 512 over 25 units gives 1024.
                    actorState[i] = (actorAnim[i] - actorAnim[50 + i]) * 50 / elapsed;
                }
            }
        }
        // Runs for every index, so calls with 0 or 1 only move the clock mark.
        actorY[0] = cameraX;
    }
}
