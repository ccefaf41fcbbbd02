"""The play data: the five stage files (int resource 92 names them), their layers (91), the
layer scales 93, sky/ground colours 94, layer tile info 95, tile banks 106/107, layer
visibility 108, decorations 109 and the score table 59. Art is blank placeholders, one flat colour each.

Units. Time ("playTime") in ms, stored in 50 ms steps; world x/y in stage units, stored in tens;
25 stage units are one pixel at layer scale 256; y grows downwards. The path runs at Y0, the
ground point between the actor's feet; paintScene puts the view so that the path shows at
screen y 220.

Stage file (stageData; loadStage, decodeRecord, recordLength, scanSegments, computeSegment):
  0  short  length / 50 (stageLength); the last 5100 ms are the finish, untimed
  2  byte   row count R (3 here)
  3  byte   level: the colours of 94, the decorations of 109
  4  R x 4 shorts: per row the offsets of its main, marker and event streams and of their end
     (the next stream's start bounds each one)
  main records (decodeRecord): kind, flags, [duration/50 if flags & 0x20],
     [start/50 short if flags & 1 == 0], [x/10, y/10 shorts if flags & 2 == 0],
     [x offset if flags & 8], [y offset if flags & 0x10] (7 bits: byte (v << 1), or 15 bits: two
     bytes (v >> 7 | 1, v & 255)), [groundAngle/5 byte, groundHeight/10 short if kind 2].
     flags & 1 / & 2 take start / position from the previous record's end; bits 6-7 are the
     repeat count - 1; kinds >= 3 take the duration (x repeat) and move from animation kind - 3
     (72/73: 3 stand, 4 run, 102 the finish, shown as 102/103/104 by the rank).
     Here: stand 1 s, runs to the finish, 102 for 3 passes, then stand past the end.
  markers, 5 bytes: flags, start/50 short, duration/50 short. The last marker at or before the
     time decides useBaseTiles by bit 0: clear draws layers 1-4 from the second tile banks.
  events (recordLength): type, start/50 short, duration/50 byte, then
     type 3: the dialog text 500 + byte, shown while the camera waits at the event's middle
     until the left soft key; only the tutorial has them, as a demo (state 3) offers no key
     to go on;
     types 0, 1, 4: a length byte and that many payload bytes, read through difficultyPart(): a payload
     longer than 5 bytes "E:../M:../H:.." gives the part of the difficulty letter.
     type 4 (a round): payload part = lane mask, lane byte. The mask names the rows taking part;
     each other row in it must hold, first in its stream at the same start, a type-0 event (a
     key round, payload part = the keys 0 up, 1 down, 2 left, 3 right) or a type-1 event (a
     balance round). The key UI reads the second row of the mask, so the current row is the
     lowest or (with three) the highest. When the round is judged, the lane byte gets the mark:
     the row taken next, success the second row of the mask, a miss the first.
     A mask of the current row alone leaves the round out of that difficulty.
     After a round the actor follows the lane's row at once; the camera's look-ahead blends the
     rows of the mask (their mean up to 750 ms past the round, then towards the lane by 1125).
  Rows here: all three have the same path, dialogs and rounds. At each round every row has a
  1-unit type-0/1 event (found by the others) followed by the type-4 event used when the row is
  current: row 0 mask {0,1} (success -> 1, miss -> 0), row 1 {1,2} (-> 2, -> 1), row 2 {0,1,2}
  (-> 1, -> 0). Rows hold at most 8 lanes (a mask byte), so the rows cannot grow per round.
  The tutorial: 9 dialogs, key, balance and key rounds. Stages 1-4: rounds of 2 s every 3.5 s
  from 5 s, every third a balance round, keys 4 / 5 / 6 for E / M / H; the rounds of E follow
  the table of paintMenu (-2003): 10, 9, 8, 10 of 13, 11, 13, 12. The marker of the second half
  turns to the second tile banks.

92  ints: the stage file ids, 0 the tutorial, 1-4 the stages (stage s plays file s % 4 + 1 with
    difficulty "EMH"[s / 4 % 3]).
91  ints, 5 per stage file: the layer data id of layers 0-4 (-1 none; layer 3 is the actor's).
    Layer data: per object tile | 0x80, x/10, y/10 (shorts); if the tile's info flags & 1, the
    width/10 and height/10, one byte each, or shorts when tile & 0x80.
93  shorts: unused, the horizon factor, then x/y scale of layers 0-4 (256 = 25 units a pixel;
    larger is farther and slower). The horizon factor equals layer 0's, so y 0 there is the
    horizon.
94  bytes, 6 per level: sky RGB, ground RGB.
95  bytes: 5 shorts pointing at each layer's table: count, then a short per tile pointing at its
    info: flags (1 sized, 2 filled sector, 4 strip), RGB (a sized tile without image is filled
    with it), angle/5 (sector) or run, rise (strip).
106/107 ints, 10 banks: image data id, offsets id (-1 none). Bank b holds the tiles of layer
    b % 5, banks 5-9 are the second set. Offsets: a short per tile into the image data; a tile
    runs to the next offset; 2 bytes then decodeImage's format (width, height shorts, palette
    size - 1, RGB palette, then for 2 colours runs: per byte 1s (high nibble) then 0s (low);
    else 0 and run-length bytes, index in the top bits, run - 1 below). Colour FF00FF is clear.
108 bytes: layer l is drawn when byte l + 1 is 1.
109 bytes: a short per level pointing at [decoration layer, source layer, a short per tile of
    the source layer's bank: its decoration (0 none)]; a decoration: spacing (short, 256 = the
    screen width), count, then per tile: tile of the decoration layer's bank, x as a fraction of
    the spacing (256 = 1), y offset (signed, same units).
59  bytes: the round counts of the four stage files, then per file per round in time order:
    text 400 + a, 400 + b (-1 none; the move names shown in a replay), base score / 50, the
    difficulties having the round (bit 0 E, 1 M, 2 H). The tutorial scores 2000 a round; the
    stages 4000 a key round, 5000 a balance round. Score adds to the speed boost (capped 72000).
Layers: 0 mountains on the horizon, 1 trees, 2 the ground (grass strip, earth) with a flag at
each round's start, 4 grass tufts decorating the grass strip (109). Every tile is a blank placeholder of one colour.
Run after changing the stage lengths: skeleton.py, whose rank thresholds 58 follow them.
"""
from reslib import *

STAGE_IDS = [120, 121, 122, 123, 124]
BANK_IMAGES = [150, 151, 152, -1, 154, -1, 156, 157, -1, 159]
BANK_OFFSETS = [160, 161, 162, -1, 164, -1, 166, 167, -1, 169]
X0, Y0 = 2000, 5000
RUN_MS, RUN_X = 600, 750           # animation 4 (run): one pass
STAND_MS = 1000                    # animation 3 (stand): one pass
ROUND_MS, PERIOD, FIRST = 2000, 3500, 5000
UP, DOWN, LEFT, RIGHT = 0, 1, 2, 3


def short(v):
    return [(v >> 8) & 255, v & 255]


# ---- the stage files ----
def main_records(run_passes):
    """Stand, runs (4 passes a record), the finish (kind 102, 3 passes), stand past the end."""
    out = [3, 0x00] + short(0) + short(X0 // 10) + short(Y0 // 10)
    for _ in range(run_passes // 4):
        out += [4, 0xC3]
    if run_passes % 4:
        out += [4, 0x03 | (run_passes % 4 - 1) << 6]
    return out + [102, 0x83, 3, 0xC3]


def token(parts):
    return list(b'E:' + bytes(parts[0]) + b'/M:' + bytes(parts[1]) + b'/H:' + bytes(parts[2]))


MASKS = [0b011, 0b110, 0b111]


def stage_file(level, rounds, dialogs, run_passes, turn):
    """rounds: (start, keys per difficulty or None for balance, difficulties bits); turn: whether
    the second half draws the second tile banks."""
    length = STAND_MS + run_passes * RUN_MS + 5100
    half = length // 100 * 50 if turn else 2 * length
    rows = []
    for row in range(3):
        events = [(t, [3] + short(t // 50) + [dur // 50, text]) for t, dur, text in dialogs]
        for t, keys, diffs in rounds:
            lane = [1, 0] if keys is None else [0, len(keys[0])]
            pay = [0] if keys is None else token(keys)
            parts = [[MASKS[row] if diffs >> d & 1 else 1 << row, 0] for d in range(3)]
            events.append((t, [lane[0]] + short(t // 50) + [1, len(pay)] + pay))
            events.append((t, [4] + short(t // 50) + [ROUND_MS // 50, 14] + token(parts)))
        events.sort(key=lambda e: e[0])
        markers = [1] + short(0) + short(half // 50)
        if turn:
            markers += [0] + short(half // 50) + short((2 * length - half) // 50)
        rows.append((main_records(run_passes), markers, sum([e for _, e in events], [])))
    out = short(length // 50) + [3, level]
    pos = 4 + 8 * len(rows)
    table, body = [], []
    for main, markers, events in rows:
        for part in (main, markers, events):
            table += short(pos)
            body += part
            pos += len(part)
        table += short(pos)
    return out + table + body, length


def path_x(t):
    """The actor's x at time t on the run."""
    return X0 + max(0, t - STAND_MS) * RUN_X // RUN_MS


class Rng:
    def __init__(self, seed):
        self.v = seed

    def next(self, n):
        self.v = (self.v * 1103515245 + 12345) & 0x7fffffff
        return (self.v >> 16) % n


def stage_rounds(n, left_out_of_e, seed):
    rng, out = Rng(seed), []
    for j in range(n):
        t = FIRST + j * PERIOD
        diffs = 0b110 | (0 if j in left_out_of_e else 1)
        if j % 3 == 2:
            out.append((t, None, diffs))
        else:
            out.append((t, [[rng.next(4) for _ in range(c)] for c in (4, 5, 6)], diffs))
    return out


def passes_to(t):
    """Run passes after the first stand that reach past time t."""
    return -(-(t - STAND_MS) // RUN_MS)


TUTORIAL_ROUNDS = [(7500, [[UP, DOWN, LEFT, RIGHT]] * 3, 7), (16500, None, 7),
                   (23000, [[RIGHT, LEFT, UP, UP, DOWN, RIGHT]] * 3, 7)]
TUTORIAL_DIALOGS = [(1000, 1000, 0), (3000, 1000, 6), (5000, 1000, 1), (10500, 1000, 2), (12500, 1000, 7),
                    (14500, 1000, 3), (20500, 1000, 9), (26000, 1000, 5), (27500, 1000, 4)]
# the rounds per difficulty follow the table of paintMenu (-2003): E 10, 9, 8, 10; M, H 13, 11, 13, 12
STAGES = [(13, {4, 8, 11}), (11, {5, 9}), (13, {3, 6, 8, 10, 12}), (12, {4, 9})]

files, lengths, rounds_of = [], [], []
passes = passes_to(29000)
data, length = stage_file(0, TUTORIAL_ROUNDS, TUTORIAL_DIALOGS, passes, False)
files.append(data)
lengths.append((length, passes))
rounds_of.append(TUTORIAL_ROUNDS)
for f, (n, left_out) in enumerate(STAGES):
    rounds = stage_rounds(n, left_out, 17 + f)
    passes = passes_to(rounds[-1][0] + ROUND_MS + 1000)
    data, length = stage_file(f + 1, rounds, [], passes, True)
    files.append(data)
    lengths.append((length, passes))
    rounds_of.append(rounds)
for rid, data in zip(STAGE_IDS, files):
    data_bytes(rid, data)
data_ints(92, STAGE_IDS)

# ---- score table: counts, then per round (move a, move b, base / 50, difficulties) ----
score = [len(r) for r in rounds_of[1:]]
for rounds in rounds_of[1:]:
    for j, (t, keys, diffs) in enumerate(rounds):
        score += [(2 * j) % 29, -1 if j % 2 else (2 * j + 1) % 29, 100 if keys is None else 80, diffs]
data_bytes(59, score)


# ---- layers ----
def point(tile, x, y):
    return [tile] + short(x // 10) + short(y // 10)


def sized(tile, x, y, w, h):
    return [tile | 0x80] + short(x // 10) + short(y // 10) + short(w // 10) + short(h // 10)


layer_ids = []
for s, (length, passes) in enumerate(lengths):
    end_x = path_x(STAND_MS + passes * RUN_MS) + 12000
    far = sum([point(0, x, 0) for x in range(0, end_x + 16000, 6000)], [])
    mid = sum([point(0, x, 4500) for x in range(700, end_x + 8000, 2600)], [])
    ground = []
    for x in range(0, end_x, 24000):
        ground += sized(1, x, Y0, 24000, 200) + sized(0, x, Y0 + 200, 24000, 4800)
    for t, keys, diffs in rounds_of[s]:
        ground += point(2, path_x(t), Y0)
    ids = [130 + s * 3 + k for k in range(3)]
    for rid, data in zip(ids, (far, mid, ground)):
        data_bytes(rid, data)
    layer_ids += ids + [-1, -1]
data_ints(91, layer_ids)

data_shorts(93, [256, 1024, 1024, 1024, 512, 512, 256, 256, 256, 256, 256, 256])
data_bytes(94, [150, 200, 240, 90, 150, 70,
                110, 170, 250, 80, 140, 60,
                250, 190, 130, 150, 110, 60,
                70, 70, 130, 40, 70, 50,
                200, 220, 250, 220, 225, 235])
data_bytes(108, [1, 1, 1, 1, 1, 1])

# layer tile info: per layer the infos of its tiles (flags, RGB, angle or run, rise)
INFOS = [[[0, 110, 120, 160, 0, 0]],
         [[0, 40, 120, 40, 0, 0]],
         [[1, 120, 85, 50, 0, 0], [1, 60, 160, 60, 0, 0], [0, 200, 200, 200, 0, 0]],
         [],
         [[0, 60, 160, 60, 0, 0]]]
info95 = []
pos = 10 + sum(1 + 2 * len(t) for t in INFOS)
tables, records = [], []
for tiles in INFOS:
    info95 += short(10 + len(tables))
    tables += [len(tiles)]
    for rec in tiles:
        tables += short(pos + len(records))
        records += rec
data_bytes(95, info95 + tables + records)

# decorations: every level: layer 4 decorates layer 2's grass strip (tile 1) with tufts
deco = [0, 64, 2, 0, 0, -12, 0, 128, -12]
entry = 10
data_bytes(109, short(entry) * 5 + [4, 2] + short(0) + short(entry + 8) + short(0) + deco)


# ---- tile banks ----
def bank(tiles):
    offsets, data = [], []
    for t in tiles:
        offsets += short(len(data))
        if t:
            data += [0, 0] + t
    return data, offsets


def flat(w, h, colour):
    """A blank tile of one colour."""
    return two_colour(w, h, colour, [1] * (w * h))


# mountain 64x32, tree 20x32, grass 16x8, flag post 14x40, tuft 10x6
BANKS = {
    0: [flat(64, 32, (110, 120, 160))],
    1: [flat(20, 32, (40, 120, 40))],
    2: [None, flat(16, 8, (70, 170, 60)), flat(14, 40, (220, 40, 40))],
    4: [flat(10, 6, (50, 140, 40))],
    6: [flat(20, 32, (200, 120, 40))],
    7: [None, flat(16, 8, (190, 160, 70)), flat(14, 40, (40, 40, 220))],
    9: [flat(10, 6, (170, 130, 50))],
}
for b, tiles in BANKS.items():
    data, offsets = bank(tiles)
    data_bytes(BANK_IMAGES[b], data)
    data_bytes(BANK_OFFSETS[b], offsets)
data_ints(106, BANK_IMAGES)
data_ints(107, BANK_OFFSETS)
