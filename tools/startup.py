"""The resources of the start-up up to the main menu: placeholder art, the digit font,
language codes (the character's data is in skeleton.py)."""
from reslib import *

GREY, DARK, CLEAR = (90, 90, 110, 255), (30, 30, 60, 255), (0, 0, 0, 0)
# id: width, height, colour
IMAGES = {
    17: (240, 320, DARK), 18: (240, 320, DARK), 66: (240, 320, DARK), 67: (200, 60, GREY),
    19: (240, 30, GREY), 20: (40, 20, GREY), 21: (40, 20, GREY), 22: (160, 24, GREY), 23: (160, 20, GREY),
    27: (240, 40, GREY), 28: (80, 40, GREY), 29: (120, 60, GREY),
}
# stage select: markers, cursor, locked/current/open, medals, each its own flat colour
for rid in range(30, 40):
    IMAGES[rid] = (24, 24, (40 + 20 * (rid - 30), 200 - 15 * (rid - 30), 120, 255))
# HUD: banner halves 40/41, key icons 44-47 normal and 48-51 hit (one colour per
# direction), 42 a key done, 43 the tutorial mark, 52 the dock with its panel 53,
# 54-56 the top panels, 57 the bar's end
IMAGES.update({40: (110, 34, GREY), 41: (110, 34, GREY), 42: (24, 24, (60, 200, 60, 255)), 43: (40, 40, GREY),
               52: (240, 70, DARK), 53: (41, 41, GREY), 54: (60, 20, GREY), 55: (60, 16, GREY),
               56: (60, 16, GREY), 57: (4, 20, GREY)})
for d, colour in enumerate([(230, 80, 80), (80, 80, 230), (230, 230, 80), (80, 230, 230)]):
    IMAGES[44 + d] = (24, 24, colour + (255,))
    IMAGES[48 + d] = (24, 24, tuple(c // 2 for c in colour) + (255,))
for rid, (w, h, c) in IMAGES.items():
    image(rid, w, h, c)

# the digit font: text 24 holds its characters, image 24 the glyphs in cells of 8x10
GLYPHS = ['111101101101111', '010110010010111', '111001111100111', '111001111001111', '101101111001001',
          '111100111001111', '111100111101111', '111001001001001', '111101111101111', '111101111001111',
          '000010000010000', '000000000000010']
white = (255, 255, 255, 255)
rows = [[CLEAR] * (8 * len(GLYPHS)) for _ in range(10)]
for g, bits in enumerate(GLYPHS):
    for y in range(10):
        for x in range(6):
            if bits[(y // 2) * 3 + x // 2] == '1':
                rows[y][g * 8 + x] = white
write('24.png', png(8 * len(GLYPHS), 10, None, rows))
data_ints(26, [0])  # the font index

data_shorts(16, [ord('z') << 8 | ord('h'), ord('e') << 8 | ord('n')])

# silent sounds: the intro 59 and the tracks 60-65
silence = (b'RIFF' + struct.pack('<I', 36 + 800) + b'WAVEfmt ' + struct.pack('<IHHIIHH', 16, 1, 1, 8000, 8000, 1, 8)
           + b'data' + struct.pack('<I', 800) + b'\x80' * 800)
for rid in range(59, 66):
    write('%d.wav' % rid, silence)

# the jar files the game screen's constructor loads: /0.png to /2.png, and the last image
ROOT = os.path.join(OUT, '..')
os.makedirs(os.path.join(ROOT, 'logo'), exist_ok=True)
for name in ('0.png', '1.png', '2.png'):
    open(os.path.join(ROOT, name), 'wb').write(png(1, 1, CLEAR))
open(os.path.join(ROOT, 'logo', 'last.png'), 'wb').write(png(240, 320, DARK))
