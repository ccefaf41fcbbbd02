"""The character: rank thresholds 58, the 25-bone skeleton 68/69, its poses 74, keyframed
animations 72 at offsets 73, and the sprites drawn along it: index 70, variants 71, frames 75.
Placeholder art: every frame is one plain colour on a transparent ground.

Units. Bone positions (GameScreen.bonePositions) are in 1/256 of a bone unit, y up; a bone unit is 10
stage units, and 25 stage units are one pixel (drawSprites: 240 px per 6000), so 1 unit = 0.4 px.
The actor's origin is the ground point between the feet.

58  shorts, 24 stages x 5: stage s (gameState[18]) rank i's time limit in 1/10 s at the end of the
    stage (computeRank scales it by the progress). The first limit above the time gives the rank
    (0 best .. 5), so the five rise. Made from the stage's length: stage s plays stage data
    (s % 4) + 1 (ids in 92); its stageLength = first short x 50 ms, of which stageLength - 5100
    is timed; limits = that x 0.95, 0.965, 0.98, 0.99, 1.00. The camera runs 1x without the
    score's boost (the time equals the timed part: rank 5) and up to 1.25x with it; flawless play
    on the stages of stage.py ends at about 0.91-0.94 of it (rank 0). Without the stage data (92
    or its file absent) a 60 s stage is assumed. Rerun after the stage data changes.
68  bytes, per bone: parent, mirror (signed, -1 none). A parent has a lower index than its child.
    A bone with a mirror is placed at 2 x parent - mirror (the mirror bone reflected through
    the parent) and has no channel; bone 0 is the root (parent -1).
69  bytes, lengths in bone order: the root 2 bytes (big-endian), every other bone 1 byte
    (a mirror bone's byte is its distance to the parent, the bound the physics step keeps).
74  poses, 36 bytes each: an angle byte per channel (a channel per bone without mirror, in bone
    order; 23 here) at 0..22, 256 = 360 degrees, absolute, 0 = up (+y), 64 = forward (+x); from
    byte 23 a big-endian bit stream of length scales, per channel floor(log2(length)) bits,
    all ones = full length (the root's 192 x scale is the pelvis height).
72  animations. At each offset: header byte (bits 0-3 time mode: 0 loop, 1 there and back,
    2 clamp; bits 4-5 / 6-7 the byte count 0-2 of the x / y move), key count, duration in 50 ms,
    the x then the y move (signed, x 10 stage units per pass), then the keys, 16 bytes each:
    pose index (2 bytes), time 0..65535 (2 bytes; the first 0, and in modes 1/2 the last 65535),
    12 bytes of easing nibbles, channel c in byte c/2, even c high nibble (0 linear, 1 ease in,
    2 ease out, 3 hold, 4 jump, 5-7 move the end point along the chord, +8 the long way round).
73  shorts: offset in 72 of the animation of record kind k at k - 3, kinds 3..104.
    3 stand, 4 run (and every kind not named here), 5 jump, 52 kick, 53 high kick, 71 flying
    kick (the HUD trails bone 19, the right ankle, in 52/53/71), 102 cheer, 103 wave,
    104 slump: a kind-102 record becomes 102/103/104 by the rank (drawPlayScreen), so these three
    share duration and move.
70  bytes 0..59: per sprite type t (15) two big-endian offsets into 71, side 0 then side 1
    (loadImages reads both sides, drawSprites draws side 0; side 1 points at an empty list).
    From byte 60 the 26 segments, drawn in order: type, flags, the main point pair (bone a,
    bone b: drawn at their midpoint, turned along a->b), if flags & 1 a pair whose signed length
    (negative when it lies right of a->b) picks the variant, if flags & 2 a pair whose length does.
71  bytes, a variant list: count, then 6 bytes per variant: rotation count R, frame count F,
    length (2 bytes), signed side, unsigned second side. drawSprites takes the variant nearest
    to the measured lengths and draws rotation step round(angle x R / 360) (angle clockwise on
    screen from up): frame step % F turned by 90 x (step / F) degrees; R = 0 draws nothing.
75  bytes, per type (side 0 then side 1) per variant: F frame boxes (minX, minY, maxX, maxY,
    inclusive, in the frame's cell), a 2-byte image length (0: none), then the image in
    decodeImage's format: width, height (2 bytes each), palette size - 1, RGB palette, pixels.
    The image is the F cells (square, side S) in a row; frame f is the segment turned 90 f / F
    degrees clockwise from up, centred in its cell. Palette [FF00FF transparent, colour] with
    2-colour runs: per byte a run of 1s (high nibble) then a run of 0s (low nibble).
"""
import math
import os
from reslib import *

# ---- bones: name, parent, mirror, length (units) ----
BONES = [
    ('pelvis', -1, -1, 192), ('belly', 0, -1, 28), ('chest', 1, -1, 28), ('neck', 2, -1, 10),
    ('head', 3, -1, 30), ('face', 3, -1, 12), ('lshoulder', 2, -1, 12), ('rshoulder', 2, 6, 12),
    ('lelbow', 6, -1, 28), ('lwrist', 8, -1, 26), ('lfinger', 9, -1, 10),
    ('relbow', 7, -1, 28), ('rwrist', 11, -1, 26), ('rfinger', 12, -1, 10),
    ('lhip', 0, -1, 10), ('rhip', 0, 14, 10), ('lknee', 14, -1, 44), ('lankle', 16, -1, 44),
    ('rknee', 15, -1, 44), ('rankle', 18, -1, 44), ('ltoe', 17, -1, 16), ('rtoe', 19, -1, 16),
    ('lheel', 17, -1, 8), ('rheel', 19, -1, 8), ('antenna', 4, -1, 20),
]
assert len(BONES) == 25 and BONES[19][0] == 'rankle'
INDEX = {b[0]: i for i, b in enumerate(BONES)}
CHANNELS = [b for b in BONES if b[2] == -1]
assert len(CHANNELS) <= 23


def bits(length):
    n = 0
    while length > 1:
        length >>= 1
        n += 1
    return n


assert sum(bits(b[3]) for b in CHANNELS) <= 13 * 8

# ---- poses: angles in degrees, scales 0..1 ----
STAND = dict(pelvis=0, belly=0, chest=0, neck=0, head=0, face=60, lshoulder=90, lelbow=175, lwrist=180,
             lfinger=180, relbow=185, rwrist=180, rfinger=180, lhip=90, lknee=180, lankle=180, rknee=180,
             rankle=180, ltoe=105, rtoe=105, lheel=200, rheel=200, antenna=-15)
STAND_SCALE = dict(pelvis=0.5, lshoulder=0.5, lhip=0.5)


def pose(scale=None, **angles):
    a = dict(STAND)
    a.update(angles)
    s = dict(STAND_SCALE)
    s.update(scale or {})
    return a, s


def swap(p):
    """The pose with left and right limbs exchanged."""
    a, s = p
    out = {}
    for k, v in a.items():
        out[{'l': 'r', 'r': 'l'}.get(k[0], k[0]) + k[1:] if k[1:] in ('elbow', 'wrist', 'finger', 'knee', 'ankle', 'toe',
                                                                  'heel') else k] = v
    return out, dict(s)


POSES = [
    pose(),                                                                      # 0 stand
    pose(chest=4, head=6, lelbow=168, relbow=192),                               # 1 breathe
    pose({'pelvis': 0.47}, belly=10, chest=15, neck=15, head=10, face=70,        # 2 run, left leg forward
         lknee=140, lankle=175, ltoe=100, lheel=195, rknee=215, rankle=260, rtoe=190, rheel=290,
         relbow=140, rwrist=60, rfinger=60, lelbow=215, lwrist=160, lfinger=160),
    None,                                                                        # 3 run, right leg forward
    pose({'pelvis': 0.34}, belly=20, chest=20, neck=20, head=15, face=75,        # 4 crouch
         lknee=130, lankle=210, rknee=135, rankle=212, lelbow=120, lwrist=100, relbow=130, rwrist=105),
    pose({'pelvis': 0.8}, lknee=120, lankle=200, rknee=125, rankle=205,          # 5 in the air
         lelbow=20, lwrist=10, lfinger=10, relbow=-20, rwrist=-10, rfinger=-10),
    pose(belly=-8, chest=-10, rknee=100, rankle=190, rtoe=110, rheel=170,         # 6 knee up
         lelbow=230, lwrist=200, relbow=140, rwrist=90),
    pose(belly=-15, chest=-20, neck=-10, head=-5, rknee=85, rankle=85, rtoe=30,  # 7 leg out
         rheel=150, lelbow=240, lwrist=250, relbow=210, rwrist=230),
    pose({'lshoulder': 1.0, 'lhip': 1.0}, lelbow=25, lwrist=15, lfinger=10,      # 8 arms up, facing out
         relbow=-25, rwrist=-15, rfinger=-10, lknee=165, rknee=195),
    pose(relbow=80, rwrist=20, rfinger=20),                                      # 9 wave, hand out
    pose({'pelvis': 0.47}, belly=25, chest=40, neck=70, head=100, face=150,      # 10 slump
         lelbow=160, lwrist=175, relbow=165, rwrist=180, lknee=170, lankle=185, rknee=172, rankle=186),
    pose(relbow=80, rwrist=-20, rfinger=-20),                                    # 11 wave, hand in
    pose(belly=-25, chest=-30, neck=-20, head=-15, rknee=50, rankle=45, rtoe=-20,  # 12 high kick
         lelbow=270, lwrist=270, relbow=90, rwrist=100),
    pose({'pelvis': 0.75}, belly=-12, chest=-15, rknee=80, rankle=80, rtoe=20,   # 13 flying kick
         lknee=150, lankle=230, lelbow=230, lwrist=240, relbow=60, rwrist=70),
    pose({'pelvis': 0.7, 'lshoulder': 1.0, 'lhip': 1.0}, lelbow=20, lwrist=10,   # 14 cheering jump
         lfinger=10, relbow=-20, rwrist=-10, rfinger=-10, lknee=150, lankle=200, rknee=210, rankle=160),
]
POSES[3] = swap(POSES[2])


def pose_bytes(p):
    angles, scales = p
    out = [round(angles[name] * 256 / 360) & 255 for name, _, _, _ in CHANNELS]
    out += [0] * (23 - len(out))
    bitstream = ''
    for name, _, _, length in CHANNELS:
        n = bits(length)
        bitstream += format(round(scales.get(name, 1.0) * ((1 << n) - 1)), '0%db' % n)
    bitstream += '0' * (13 * 8 - len(bitstream))
    out += [int(bitstream[i:i + 8], 2) for i in range(0, 13 * 8, 8)]
    assert len(out) == 36
    return out


# ---- animations: (mode, duration/50ms, x move, y move, keys [(pose, time, easing {channel name: nibble})]) ----
def anim(mode, duration, keys, dx=0, dy=0):
    def move(v):
        if v == 0:
            return 0, []
        if -128 <= v < 128:
            return 1, [v]
        return 2, [v >> 8, v]
    nx, bx = move(dx)
    ny, by = move(dy)
    out = [mode | nx << 4 | ny << 6, len(keys), duration] + bx + by
    for p, t, easing in keys:
        nibbles = [0] * 24
        for name, e in (easing or {}).items():
            nibbles[[c[0] for c in CHANNELS].index(name)] = e
        out += [p >> 8, p, t >> 8, t] + [nibbles[i] << 4 | nibbles[i + 1] for i in range(0, 24, 2)]
    return out


LOOP, BACK, CLAMP = 0, 1, 2
ANIMS = {
    'stand': anim(LOOP, 20, [(0, 0, None), (1, 32768, None)]),
    'run': anim(LOOP, 12, [(2, 0, None), (3, 32768, None)], dx=75),
    'jump': anim(CLAMP, 16, [(4, 0, None), (5, 20000, {'pelvis': 2}), (5, 40000, None), (4, 56000, {'pelvis': 1}),
                             (0, 65535, None)], dx=60),
    'kick': anim(CLAMP, 12, [(0, 0, None), (6, 16000, None), (7, 32000, None), (7, 44000, None), (0, 65535, None)]),
    'highkick': anim(CLAMP, 16, [(0, 0, None), (6, 12000, None), (12, 36000, {'rknee': 2, 'rankle': 2}),
                                 (6, 50000, None), (0, 65535, None)]),
    'flykick': anim(CLAMP, 16, [(4, 0, None), (13, 16000, {'pelvis': 2}), (13, 36000, None),
                                (4, 56000, {'pelvis': 1}), (0, 65535, None)], dx=160),
    'cheer': anim(CLAMP, 30, [(0, 0, None), (4, 12000, None), (14, 28000, {'pelvis': 2}), (8, 45000, {'pelvis': 1}),
                              (8, 65535, None)]),
    'wave': anim(BACK, 30, [(9, 0, {'rwrist': 2, 'rfinger': 2}), (11, 65535, None)]),
    'slump': anim(CLAMP, 30, [(0, 0, None), (10, 30000, {'head': 1, 'neck': 1}), (10, 65535, None)]),
}
KINDS = {3: 'stand', 4: 'run', 5: 'jump', 52: 'kick', 53: 'highkick', 71: 'flykick', 102: 'cheer', 103: 'wave',
         104: 'slump'}

# ---- sprites: per type (colour, thickness px, variants [(R, F, length, side, second side[, thickness])]) ----
SKIN, SHIRT, TROUSERS, SHOES, METAL = (240, 200, 150), (50, 110, 210), (40, 40, 110), (30, 30, 30), (200, 200, 200)
TYPES = [
    (SKIN, 12, [(16, 4, 30, -12, 0), (16, 4, 30, 12, 0)]),      # 0 head (side pair: neck -> face)
    (SHIRT, 16, [(16, 4, 56, 0, 24), (16, 4, 56, 0, 12, 12)]),  # 1 torso (second pair: shoulder to shoulder)
    (SKIN, 4, [(8, 2, 10, 0, 0)]),                               # 2 neck
    (SHIRT, 6, [(16, 4, 28, 0, 0), (16, 4, 14, 0, 0)]),          # 3 upper arm
    (SKIN, 4, [(16, 4, 26, 0, 0), (16, 4, 13, 0, 0)]),           # 4 forearm
    (SKIN, 5, [(8, 2, 10, 0, 0)]),                               # 5 hand
    (TROUSERS, 8, [(16, 4, 44, 0, 0), (16, 4, 22, 0, 0)]),       # 6 thigh
    (TROUSERS, 6, [(16, 4, 44, 0, 0), (16, 4, 22, 0, 0)]),       # 7 shin
    (SHOES, 4, [(16, 4, 16, 0, 0)]),                             # 8 foot
    (SHOES, 4, [(8, 2, 8, 0, 0)]),                               # 9 heel
    (SHIRT, 7, [(8, 2, 6, 0, 0)]),                               # 10 shoulder
    (TROUSERS, 8, [(8, 2, 5, 0, 0)]),                            # 11 hip
    (METAL, 2, [(16, 4, 20, 0, 0)]),                             # 12 antenna
    ((120, 70, 20), 4, [(16, 4, 10, 0, 0)]),                     # 13 belt
    (None, 0, [(0, 0, 0, 0, 0)]),                                # 14 not drawn
]
B = INDEX
SEGMENTS = [  # (type, main pair, side pair, second pair), back to front
    (10, ('chest', 'lshoulder')), (3, ('lshoulder', 'lelbow')), (4, ('lelbow', 'lwrist')), (5, ('lwrist', 'lfinger')),
    (11, ('pelvis', 'lhip')), (6, ('lhip', 'lknee')), (7, ('lknee', 'lankle')), (9, ('lankle', 'lheel')),
    (8, ('lankle', 'ltoe')), (14, ('pelvis', 'belly')), (14, ('belly', 'chest')),
    (1, ('pelvis', 'chest'), None, ('lshoulder', 'rshoulder')), (13, ('lhip', 'rhip')), (2, ('chest', 'neck')),
    (14, ('neck', 'face')), (0, ('neck', 'head'), ('neck', 'face')), (12, ('head', 'antenna')),
    (11, ('pelvis', 'rhip')), (6, ('rhip', 'rknee')), (7, ('rknee', 'rankle')), (9, ('rankle', 'rheel')),
    (8, ('rankle', 'rtoe')), (10, ('chest', 'rshoulder')), (3, ('rshoulder', 'relbow')), (4, ('relbow', 'rwrist')),
    (5, ('rwrist', 'rfinger')),
]
assert len(SEGMENTS) == 26 and len(TYPES) == 15


def frames(thickness, length, side, count):
    """The variant's image: count square cells, the segment turned 90 f / count degrees in cell f, a
    capsule of the given thickness round it; a head (side != 0) spans just its bone and gets a nose on
    the side its side pair lies. Returns boxes, width, height, pixels."""
    lp, r = length * 0.4, thickness / 2
    core = max(lp - thickness, 0) if side else lp
    size = int(math.ceil(lp + 2 * r)) + 4
    size += size & 1
    width = size * count
    pixels = [0] * (width * size)
    boxes = []
    for f in range(count):
        a = math.radians(90 * f / count)
        ux, uy = math.sin(a), -math.cos(a)          # along the segment, screen y down
        nx, ny = -uy, ux                             # its right-hand side on screen
        c = size / 2
        xs, ys = [], []
        for y in range(size):
            for x in range(size):
                px, py = x + 0.5 - c, y + 0.5 - c
                t = max(-core / 2, min(core / 2, px * ux + py * uy))
                inside = (px - t * ux) ** 2 + (py - t * uy) ** 2 <= r * r
                if side:
                    # the side pair lies right of a->b when its signed length is negative
                    s = 1 if side < 0 else -1
                    bx, by = c + s * nx * r + 0.2 * lp * ux, c + s * ny * r + 0.2 * lp * uy
                    inside = inside or (x + 0.5 - bx) ** 2 + (y + 0.5 - by) ** 2 <= 4
                if inside:
                    pixels[y * width + f * size + x] = 1
                    xs.append(x)
                    ys.append(y)
        boxes += [min(xs), min(ys), max(xs), max(ys)]
    return boxes, width, size, pixels


def stage_lengths():
    """stageLength (ms) of stage data 1..4, or 60 s where it is not there yet."""
    lengths = {}
    path = os.path.join(OUT, '92.i')
    ids = []
    if os.path.exists(path):
        data = open(path, 'rb').read()
        ids = [struct.unpack('>i', data[i:i + 4])[0] for i in range(0, len(data), 4)]
    for n in range(1, 5):
        f = os.path.join(OUT, '%d.b' % ids[n]) if n < len(ids) else None
        lengths[n] = struct.unpack('>H', open(f, 'rb').read()[:2])[0] * 50 if f and os.path.exists(f) else 60000
    return lengths


if __name__ == '__main__':
    lengths = stage_lengths()
    limits = []
    for s in range(24):
        timed = max(lengths[s % 4 + 1] - 5100, 1000)
        limits += [round(timed * f / 100) for f in (0.95, 0.965, 0.98, 0.99, 1.00)]
    data_shorts(58, limits)

    data_bytes(68, sum([[p, m] for _, p, m, _ in BONES], []))
    data_bytes(69, sum([[l >> 8, l] if p == -1 else [l] for _, p, _, l in BONES], []))
    data_bytes(74, sum([pose_bytes(p) for p in POSES], []))

    data72, offsets = [], {}
    for name, a in ANIMS.items():
        offsets[name] = len(data72)
        data72 += a
    data_bytes(72, data72)
    data_shorts(73, [offsets[KINDS.get(k, 'run')] for k in range(3, 105)])

    index, data71, data75 = [], [], []
    for colour, thickness, variants in TYPES:
        index.append(len(data71))
        data71.append(len(variants))
        for rot, count, length, side, second, *thick in variants:
            data71 += [rot, count, length >> 8, length, side, second]
            if count == 0:
                data75 += [0, 0]
                continue
            boxes, w, h, pixels = frames((thick or [thickness])[0], length, side, count)
            image = two_colour(w, h, colour, pixels)
            data75 += boxes + [len(image) >> 8, len(image)] + image
    empty = len(data71)
    data71.append(0)  # side 1: no variants
    data70 = sum([[o >> 8, o, empty >> 8, empty] for o in index], [])
    for seg in SEGMENTS:
        kind, main = seg[0], seg[1]
        side = seg[2] if len(seg) > 2 else None
        second = seg[3] if len(seg) > 3 else None
        data70 += [kind, (1 if side else 0) | (2 if second else 0), B[main[0]], B[main[1]]]
        for pair in (side, second):
            if pair:
                data70 += [B[pair[0]], B[pair[1]]]
    data_bytes(70, data70)
    data_bytes(71, data71)
    data_bytes(75, data75)
