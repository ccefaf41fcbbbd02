"""Int resource 110, the menu table. A layout at offset i is [title text, type|flags,
n items, default item], n items [text, 0, style, command], then two soft keys
[text, side 1/2, x, command] (side 0: none). Style 1 is a selectable item; 7 draws a label
that takes no height, so a style 8 value (right-aligned) shares its row. Type 6 is the stage
select, 7 a text page (its first item is the text). A default item of -1 selects nothing:
up/down then scroll the page (needed where no item is selectable)."""
from reslib import data_ints

SELECT, BACK, MENU, FLAG = 1048576, 524288, 262144, 67108864
# single actions (dispatchCommand)
PLAY_FIRST, TUTORIAL, STAGE_INFO, PLAY, RESUME, RESET = 1073741824, 1073741825, 1073741826, 1073741827, 1073741829, 1073741830
CONTINUE, PAGE_BACK, PAGE_ON, GAMES, DEMO, QUEUED, SIDE2, TO_MENU = (
    1073741832, 1073741833, 1073741834, 1073741835, 1073741836, 1073741838, 1073741840, 1073741841)
NONE = (0, 0, 0, 0)
# layouts at offsets the code does not name, opened from the table
SETTINGS, HELP, HELP_TEXT, RESET_ASK = 524, 548, 572, 588


def label(text, value):
    """A row: label on the left, value on the right."""
    return [(text, 7, 0), (value, 8, 0)]


def page(title, text, keys):
    return [title, 7, [(text, 0, 0)], keys, -1]


LAYOUTS = {
    # activation pages: drawn and keyed by the group-0 states 1 and 5 themselves
    16: [0, 0, [], [NONE, NONE], -1],
    72: [0, 0, [], [NONE, NONE], -1],
    # exit: the paint shows 确认退出 (是/否) and reads the soft keys itself; no soft key here, nor a
    # right one on 440, or the key of 否 would run again on the menu it returns to
    40: [305, 0, [], [NONE, NONE], -1],
    # first start without progress: the tutorial
    84: page(301, 314, [(322, 1, 0, TUTORIAL), (306, 2, 0, BACK)]),
    100: page(304, 320, [NONE, (306, 2, 0, BACK)]),
    # unlock screens; 1073741838 runs the return queued in queuedCommand
    116: page(313, 315, [(310, 1, 0, QUEUED), NONE]),
    132: page(318, 316, [(310, 1, 0, QUEUED), NONE]),
    148: page(318, 317, [(310, 1, 0, QUEUED), NONE]),
    # controls: three pages 345-347 (-3000), the soft keys step back and on, leaving at either end
    204: [308, 0, [(-3000, 0, 0)], [(306, 1, 0, PAGE_BACK), (310, 2, 0, PAGE_ON)], -1],
    # the records of the selected stage, second side and first
    220: [349, 0, label(335, -2006), [(322, 1, 0, PLAY), (306, 2, 0, BACK)], -1],
    244: [349, 0, label(337, -2005) + label(332, -2002) + label(335, -2006),
          [(322, 1, 0, PLAY), (306, 2, 0, BACK)], -1],
    280: [313, 6, [], [(307, 1, 0, STAGE_INFO), (306, 2, 0, BACK)], -1],
    # results of the second side, and of the first (after 388 or a demo)
    292: [311, 0, [(-2008, 0, 0)] + label(334, -2007) + label(335, -2006),
          [(310, 1, 0, CONTINUE), (312, 2, 0, DEMO)], -1],
    328: [311, 0, [(-2008, 0, 0)] + label(330, -2000) + label(331, -2001) + label(332, -2002)
          + label(333, -2003) + label(334, -2007),
          [(310, 1, 0, CONTINUE), (312, 2, 0, DEMO)], -1],
    # the ranking after a stage of the first side (texts 360-365 placed by 1073741831)
    388: [309, 0, [(-1000, 4, 0)] * 6, [(310, 1, 0, MENU | 328), NONE], -1],
    # more games from /url.dat: the title and text (or 339 when a URL was read); the last soft key
    # is hidden by copyLayout unless a URL was read
    424: [-4000, 0, [(-4001, 0, 0)], [(306, 2, 0, BACK), (343, 1, 0, GAMES)], -1],
    # the main menu; copyLayout inserts 1000 (more games) after the first item
    440: [300, 0, [(301, 1, PLAY_FIRST), (318, 1, SIDE2), (302, 1, MENU | SETTINGS), (303, 1, MENU | HELP),
                   (304, 1, MENU | 100), (305, 1, MENU | 40)],
          [(307, 1, 0, SELECT), NONE], 0],
    # pause; copyLayout inserts 323 (resume) in front
    496: [321, 0, [(324, 1, PLAY), (302, 1, MENU | SETTINGS), (303, 1, MENU | HELP), (341, 1, TO_MENU)],
          [(307, 1, 0, SELECT), (306, 2, 0, RESUME)], 0],
    SETTINGS: [302, 0, [(327, 1, FLAG | 1 << 8), (328, 1, FLAG | 2 << 8), (338, 1, MENU | RESET_ASK)],
               [(307, 1, 0, SELECT), (306, 2, 0, BACK)], 0],
    HELP: [303, 0, [(348, 1, MENU | HELP_TEXT), (308, 1, MENU | 204), (-4000, 1, MENU | 424)],
           [(307, 1, 0, SELECT), (306, 2, 0, BACK)], 0],
    HELP_TEXT: page(348, 319, [NONE, (306, 2, 0, BACK)]),
    RESET_ASK: page(338, 342, [(343, 1, 0, RESET), (344, 2, 0, BACK)]),
}


def words(title, kind, items, keys, default):
    out = [title, kind, len(items), default]
    for text, style, command in items:
        out += [text, 0, style, command]
    for key in keys:
        out += list(key)
    return out


def build(layouts):
    offsets = sorted(layouts)
    ends = [o + len(words(*layouts[o])) for o in offsets]
    table = [0] * max(ends)
    for offset, end in zip(offsets, ends):
        nxt = min([o for o in offsets if o > offset] + [len(table)])
        assert end <= nxt, offset
        table[offset:end] = words(*layouts[offset])
    return table


data_ints(110, build(LAYOUTS))
