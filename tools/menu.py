"""Int resource 110, the menu table. A layout at offset i is [title text, type|flags,
n items, default item], n items [text, 0, style, command], then two soft keys
[text, side 1/2, x, command] (side 0: none). Style 1 is a selectable item."""
from reslib import data_ints

SELECT, BACK, MENU = 1048576, 524288, 262144

LAYOUTS = {
    # the main menu; copyLayout inserts 1000 (more games) after the first item
    440: [300, 0, [(301, 1, 1073741824), (302, 1, MENU | 328), (303, 1, MENU | 16), (304, 1, MENU | 72),
                   (305, 1, MENU | 40)],
          [(307, 1, 0, SELECT), (305, 2, 0, MENU | 40)]],
}
OFFSETS = [16, 40, 72, 84, 100, 116, 132, 148, 204, 220, 244, 280, 292, 328, 388, 424, 440, 496]


def build(layouts):
    table = [0] * (max(OFFSETS) + 4 + 4 * 10)
    for offset, (title, kind, items, keys) in layouts.items():
        words = [title, kind, len(items), 0]
        for text, style, command in items:
            words += [text, 0, style, command]
        for text, side, x, command in keys:
            words += [text, side, x, command]
        nxt = min([o for o in OFFSETS if o > offset] + [len(table)])
        assert offset + len(words) <= nxt, offset
        table[offset:offset + len(words)] = words
    return table


data_ints(110, build(LAYOUTS))
