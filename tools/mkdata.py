#!/usr/bin/env python3
"""Writes the game's placeholder data, info.bar and dataNNN.bar, into src/main/resources.

Run by hand from the repository root after changing the tables below: python3 tools/mkdata.py

info.bar: u8 data file count, s32 resource count, then per resource s32 (file << 24 | entry).
dataNNN.bar: s32 entry count, then per entry s32 length and the bytes.
Table resources are read with DataInputStream (big-endian); sprites and records are little-endian.
The text banks are resources 0..TEXT_BANKS-1, held in order by data001..data004.bar; the block
cache is sized by the entry counts of data000..data007.bar, so no other resource is kept there.
"""
import os
import struct
import zlib

OUT = os.path.join(os.path.dirname(__file__), '..', 'src', 'main', 'resources')
FILE_COUNT = 39          # the loaders cache files up to data038.bar


def text_bank(bank, count):
    """Text bank: u8 entry count, then per entry u8 length (255: u16 follows) and the bytes.
    Each placeholder text names its own id, bank.entry, unless TEXT_CONTENT gives it."""
    out = bytes([count])
    for entry in range(count):
        data = TEXT_CONTENT.get((bank, entry), ('T%d.%d' % (bank, entry)).encode('ascii'))
        out += (bytes([len(data)]) if len(data) < 255 else bytes([255]) + struct.pack('>H', len(data))) + data
    return out


def shorts(values):
    """readShortArray with a record size of 1: s32 count, then the shorts."""
    return struct.pack('>i', len(values)) + b''.join(struct.pack('>h', v) for v in values)


def records(rows, size):
    """readShortArray with a record size: s32 record count, then size shorts per record."""
    out = struct.pack('>i', len(rows))
    for row in rows:
        assert len(row) == size
        out += b''.join(struct.pack('>h', v) for v in row)
    return out


def matrix(rows, size=1):
    """readShortMatrix: s32 row count, then each row as records() of size shorts."""
    return struct.pack('>i', len(rows)) + b''.join(records(row, size) for row in rows)


def sprite(palettes, modules, frames, animations):
    """Sprite: palettes [(r,g,b)], modules [(w,h)], frames [[(module,x,y)]], animations
    [[(frame, duration, dx, dy, flags)]]; see Sprite.java."""
    out = bytes([len(palettes)]) + b''.join(bytes(c) for c in palettes)
    out += struct.pack('<H', len(modules)) + b''.join(bytes(m) for m in modules)
    out += struct.pack('<H', len(frames))
    for parts in frames:
        out += bytes([len(parts)]) + b''.join(struct.pack('<Hhh', *p) for p in parts)
    out += struct.pack('<H', len(animations)) + bytes(len(a) for a in animations)
    for anim in animations:
        for frame, duration, dx, dy, flags in anim:
            out += struct.pack('<BBbbB', frame, duration, dx, dy, flags)
    return out


FONT_COLOURS = [(255, 255, 255), (255, 204, 0), (160, 160, 160), (255, 64, 64), (64, 200, 64), (0, 0, 0)]


def font(width, height):
    """Glyph i draws byte i + 32; glyph 0, the space, is narrower. Six styles."""
    modules = [(3, height)] + [(width, height)] * 223
    return sprite(FONT_COLOURS, modules, [[]], [[(0, 1, 0, 0, 0)]] * 6)


def box(colour, w, h, frames=1):
    """Frames of one rectangle each, and animation i showing frame i."""
    return sprite([colour], [(w, h)], [[(0, 0, 0)]] * frames, [[(i, 1, 0, 0, 0)] for i in range(frames)])


def silence():
    """A short silent 8 kHz mono WAV."""
    samples = b'\x80' * 800
    fmt = struct.pack('<HHIIHH', 1, 1, 8000, 8000, 1, 8)
    body = b'WAVE' + b'fmt ' + struct.pack('<I', len(fmt)) + fmt + b'data' + struct.pack('<I', len(samples)) + samples
    return b'RIFF' + struct.pack('<I', len(body)) + body


def png(colour, w, h):
    """A PNG of one colour (the background image, loading op 12)."""
    def chunk(kind, data):
        return struct.pack('>I', len(data)) + kind + data + struct.pack('>I', zlib.crc32(kind + data) & 0xffffffff)
    rows = b''.join(b'\0' + bytes(colour) * w for _ in range(h))
    return (b'\x89PNG\r\n\x1a\n' + chunk(b'IHDR', struct.pack('>IIBBBBB', w, h, 8, 2, 0, 0, 0))
            + chunk(b'IDAT', zlib.compress(rows)) + chunk(b'IEND', b''))


UI_SPRITES = list(range(61, 69)) + [74, 75, 76]   # loading op 5 puts sprite UI_SPRITES[i] into slot i

TEXT_BANKS = 48
TEXTS = {
    10: 22,                           # UI strings (loading op 1), the sound question and the menu
    15: 12,                           # 15.0 window 8, 15.3 the menu's bonus entry, 3845 = 15.5 help title, 15.6-15.11 its pages
    17: 10,                           # 17.0-17.2 option labels, 4356 = 17.4 off, 4361 = 17.9 on
    21: 21,                           # 5379 = 21.3: the boot loading text; 5393-5396 = 21.17-21.20 the browser's prompts
    23: 7,                            # 5894 = 23.6: the bottom bar's text while a dialog is open
    26: 4,                            # 6659 = 26.3: 'saved', the pause menu's save (command 42)
    24: 30,                           # 6150 + d difficulty names, 6157 + d their descriptions,
                                      # 6160 the overwrite question, 6168 + k statistics labels, 6173 quit?
    45: 1,                            # 11520 = 45.0: the credits
}
# The credits put the MIDlet's version in place of 'X.' and the room after it.
TEXT_CONTENT = {
    (45, 0): b'T45.0\nX.        \nT45.0',
}

# Screens (resource 54): per screen, slots of type, arg, flags, x, y, w, h, linked slot; see drawSlot.
# Flags: bits 0-1 font, 0x200 centre, 0x800 middle, 0x1000 hidden. Type 9 arg is a 0xRGB colour.
HIDDEN = (0, -1, 0x1000, 0, 0, 0, 0, -1)
SCREENS = [[] for _ in range(28)]
SCREENS[7] = [                        # state 18, the sound question
    (9, 0x124, 1, 0, 0, 176, 185, -1),
    (0, 0x0a14, 0xa01, 0, 30, 176, 20, -1),
    (4, 0, 16, 0, 70, 176, 80, -1),   # the list of menu 0
]
SCREENS[8] = [                        # window 8, shown over the main menu when it opens
    (5, 0, 0, 20, 60, 136, 60, -1),
    (0, 0x0f00, 0xa01, 20, 60, 136, 60, -1),
    HIDDEN,                           # 2: the memory game frees dialogs 5 and 6 while it is shown
]
SCREENS[9] = [(9, 0x012, 1, 0, 0, 176, 185, -1)] + [HIDDEN] * 6 + [
    (4, 0, 16, 0, 40, 176, 140, -1),  # the list of menu 1
    (0, 0x0a09, 0x1000, 0, 0, 21, 7, -1),  # the 'new' mark beside the bonus entry
]
WINDOW = (9, 0x236, 1, 8, 24, 160, 150, -1)
SCREENS[10] = [                       # state 7, the credits; the text scrolls in 0,24,176,144
    (9, 0x000, 1, 0, 0, 176, 185, -1),
    (0, 0x0a13, 0xa01, 0, 4, 176, 16, -1),
]
SCREENS[23] = [WINDOW] + [HIDDEN] * 6 + [(0, 0x1806, 0xa01, 0, 30, 176, 14, -1)]   # 7: 6150 + page
for k in range(4):                    # 8 + 3k label, 9 + 3k best score of case k
    SCREENS[23] += [(0, 0x1818 + k, 0x801, 16, 60 + 20 * k, 84, 12, -1), (3, 0, 0x901, 100, 60 + 20 * k, 60, 12, -1),
                    HIDDEN]
SCREENS[23] += [(0, 0x181c, 0x801, 16, 145, 84, 12, -1), (3, 0, 0x901, 100, 145, 60, 12, -1)]   # 20, 21: total
SCREENS[24] = [WINDOW, (9, 0x236, 1, 8, 24, 160, 150, -1), (0, 0x0a10, 0xa01, 0, 48, 176, 14, -1)] + [HIDDEN] * 4 + [
    (9, 0xfd5, 1, 0, 73, 176, 12, -1),                 # 7: highlight, moved to the selected row
]
SCREENS[24] += [(0, label, 517, 8, 73 + 25 * r, 100, 12, -1)                      # 8..11: row labels
                for r, label in enumerate([0x0a14, 0x1100, 0x1101, 0x1102])]
SCREENS[24] += [(0, 4361, 517, 108, 73 + 25 * r, 60, 12, -1) for r in range(4)]   # 12..15: on / off
SCREENS[25] = [WINDOW, WINDOW] + [HIDDEN] * 4 + [(0, -1, 0xa01, 0, 30, 176, 14, -1), HIDDEN,
                                         (16, 0, 0xa00, 8, 44, 160, 22, -1), (0, -1, 0x241, 0, 68, 176, 15, -1),
                                         (0, -1, 0x240, 12, 90, 152, 70, -1)]
SCREENS[27] = [WINDOW, (0, 0x0a0f, 0xa01, 0, 30, 176, 14, -1)] + [HIDDEN] * 6 + [
    (4, 0, 8, 8, 50, 160, 56, -1),    # 8: the list of menu 3
    HIDDEN,
    (0, 0x180d, 0x240, 12, 112, 152, 56, -1),   # 10: description 6157 + selection
]
SCREENS[20] = [WINDOW, (17, 0, 0, 64, 36, 48, 32, -1), HIDDEN, HIDDEN,
               (0, 0x1501, 0x814, 0, 80, 80, 14, -1), (0, 0x1705, 0x804, 0, 80, 80, 14, -1), HIDDEN,
               (0, -1, 0xa01, 0, 110, 176, 14, -1)]                       # 4/5 'case n' 'closed', 7 rank
SCREENS[21] = [WINDOW, (0, 0x1814, 0xa01, 0, 110, 176, 14, -1)]
SCREENS[22] = [WINDOW, (17, 0, 0, 64, 30, 48, 24, -1), HIDDEN, HIDDEN,
               (0, 0x1805, 0x801, 0, 60, 88, 12, -1), (0, -1, 0x801, 88, 60, 88, 12, -1)] + [HIDDEN] * 4
for k in range(3):                    # 10, 12, 14: the three ratings 0..10, 16: the score counting up
    SCREENS[22] += [(3, 0, 0x901, 100, 80 + 14 * k, 40, 12, -1), HIDDEN]
SCREENS[22] += [(3, 0, 0x901, 60, 130, 56, 12, -1)]
SCREENS[26] = [WINDOW, (0, 0x0f0b, 0xa01, 0, 80, 176, 14, -1)]
SCREENS[6] = [HIDDEN, (9, 0xf00, 1, 22, 160, 132, 4, -1)]   # the memory game's countdown bar (startTimer: 132 wide)
# Soft keys per screen: softKeyTable entry of the right (-7) and the left (-6) key, hint frame.
KEYS = [[(2, 2, 0)] for _ in range(28)]
KEYS[7] = [(2, 0, 0)]
KEYS[9] = [(1, 0, 0)]
KEYS[10] = [(5, 2, 0)]
KEYS[23] = [(8, 2, 0)]
KEYS[24] = [(8, 4, 0)]
KEYS[25] = [(8, 2, 0)]
KEYS[27] = [(3, 6, 0)]
KEYS[20] = KEYS[21] = KEYS[22] = KEYS[26] = [(2, 0, 0)]   # left OK; FIRE, 5 and -6 confirm
KEYS[13] = [(5, 2, 0)]                # the item list: Back
KEYS[2] = KEYS[5] = [(5, 2, 0)]       # the browser: Back
KEYS[3] = [(9, 2, 0)]                 # the interrogation: button A's menu, which travels out of the room
SOFT_KEYS = [                         # label text, command, unused
    (0x0a00, 0, 0),                   # 0 OK: lists confirm with -6 themselves
    (0x0a15, 12, 0),                  # 1 Exit: save and quit
    (-1, 0, 0),                       # 2 none
    (0x0a01, 0, 0),                   # 3 Back: the zoom view closes on -7 itself
    (0x0a00, 31, 0),                  # 4 OK: apply and save the options
    (0x0a01, 0, 0),                   # 5 Back: the credits leave on -7 themselves
    (0x0a00, 5, 0),                   # 6 OK: take the selected difficulty
    (0x0a01, 55, 0),                  # 7 Back: close the state on top
    (0x0a01, 41, 0),                  # 8 Back to the main menu
    (0x1901, 8, 0),                   # 9 button A's menu, with its label (25.1)
] + [(-1, 0, 0)] * 13 + [
    (0x0a01, 0, 0),                   # 23 the ending credits' key: the credits leave on -7 themselves
]
# Menus: entries of flags (1 hidden, 4 selectable), text, command, command flags.
MENUS = [
    [(4, 0x0a02, 1, 0), (4, 0x0a03, 2, 0)],                  # 0: sound on / off
    [(1, 0x0a0e, 11, 0), (4, 0x0a0f, 4, 0), (1, 0x0f03, 21, 0), (4, 0x0a10, 26, 0),
     (1, 0x0a12, 15, 0), (4, 0x0a11, 17, 0), (4, 0x0a13, 3, 0)],   # 1: the main menu
    [(4, 0x0a08, 45, 0), (1, 0x1811, 0, 0), (1, 0x1812, 8, 0), (1, 0x1813, 22, 0),
     (4, 0x0a10, 26, 0), (4, 0x1814, 42, 0), (4, 0x0a15, 19, 0)],   # 2: the pause menu
    [(4, 0x1806, 9, 0), (4, 0x1807, 9, 1), (4, 0x1808, 9, 2)],      # 3: difficulty, flags set by command 4
    [(4, 0x0a02, 44, 0), (4, 0x0a03, 55, 0)],                       # 4: yes / no of dialog template 8
    [(4, 0x1925, 40, 0), (4, 0x1926, 37, 0), (4, 0x1927, 20, 9), (4, 0x192b, 20, 10), (4, 0x192c, 46, 0),
     (4, 0x192d, 47, 0), (4, 0x192f, 20, 3), (4, 0x1928, 55, 0)],
    # 5: button A's menu (template 3): the lab's rooms 8 and 7, travel to location 9 or 10, the case's results and
    # score, travel to location 3, close
    [(4, 0x0a02, 41, 0), (4, 0x0a03, 55, 0)],                       # 6: yes (to the main menu) / no of template 9
    [(4, 0x192e, 48, 3), (4, 0x1928, 55, 0)],   # 7: location 3's scene view (setMenu(2, 3)) / close, template 10
]


def template(title, menu=-1, keys=(2, 2)):
    """Dialog: title, body, icon set, icon frame (-1 none), flags (4 centre), entry style, list mode,
    x, y, width, height limit of the list, menu (-1: confirm closes it), right and left soft keys."""
    return (title, -1, 134, -1, 4, 2560, 8, 16, 40, 144, 150, menu) + keys


TEMPLATES = [template(-1)] * 3 + [template(0x1924, 5)] + [template(-1)] * 3 + [template(0x0a07, 2), template(0x1810, 4, (7, 2)),
             template(0x181d, 6, (7, 2)),   # 9: the pause menu's quit (command 19)
             template(0x192e, 7)]           # 10: location 3's scene view, opened by its hotspot's script (115)
# ---- One location, level 9 (cmd 44 starts a new game there: setMenu(1, 9)) ----
# Text bank 25 holds the level's texts; bank 23 gets the bottom-bar prompts 5891 (23.3) and 5897 (23.9).
LEVEL_TEXT = 0x1900                       # 25.0 level name (levelInfo field 2: HUD 12/4 and loading panel 14/8)
TEXTS[23] = 10
TEXTS[25] = 48                            # 25.1/25.2 labels of A/B, 25.3 bar text of B, 25.4-25.6 tip, 25.7 press 5, 25.8 '/',
                                          # 25.9/25.10 the title and text of the entry script's message, 25.11-25.16 the
                                          # tools' name, top-bar and bottom-bar texts, 25.17 the desk's top-bar text with the list,
                                          # 25.18 the drawer's label, 25.19 the browser's title, 25.20-25.23 the evidence's
                                          # names and info, 25.24-25.28 the suspect's name, lines and info, 25.29 the board's label,
                                          # 25.30/25.31 the suspect's statements, 25.32/25.33 the evidence shown to him,
                                          # 25.34 the door's label, 25.35 the interrogation's title, 25.36 button A's menu title, 25.37-25.40 its entries,
                                          # 25.41 the exit's label, 25.42 a card's label, 25.43 travel to location 10,
                                          # 25.44/25.45 the case's results and score, 25.46 the scene view (location 3's
                                          # hotspot, its dialog), 25.47 travel to location 3
TEXTS[27] = 5                             # 6916 = 27.4: the memory game's 'all pairs found'
TEXTS[40] = 15                            # 10250-10254 = 40.10-40.14: the messages for a wrong tool
TEXTS[42] = 10                            # 10752-10761 = 42.0-42.9: room 15's lines for a failed link and a wrong item

# levelInfo rows (resource 55, 8 shorts): 0/1 progress (save sections 5/6), 2 name text, 3 layer-data resource
# (ops 24-31, op 47 countRecords), 4 script resource (op 22 reads byte 0, op 35 loadScripts), 5 text bank << 8
# (-1: op 42 loads nothing and leaving unloads nothing), 6 tile-map resource (op 16, -1 none), 7 map-marker cell
# id (-1 none). Every row is read by ops 22/47 at boot and new game, so rows 0..8 need valid resources too.
LEVELS = [[0, 0, LEVEL_TEXT, 69, 70, -1, -1, -1] for _ in range(18)]
LEVELS[9] = [1, 0, LEVEL_TEXT, 71, 72, -1, 73, 9]          # the new-game location; under way, so the case map
                                                            # marks it with its cell 9
LEVELS[1] = [0, 0, LEVEL_TEXT, 80, 81, -1, -1, -1]         # location 1, the case map (window 20 leads there)
LEVELS[10] = [0, 0, LEVEL_TEXT, 77, 78, -1, -1, -1]        # location 10: the memory game
LEVELS[3] = [0, 0, LEVEL_TEXT, 79, 82, -1, 73, -1]         # location 3, whose scene view (state 17) pans it
LEVELS[15] = [0, 0, LEVEL_TEXT, 69, 70, 42 << 8 | 0, -1, -1]   # room 15, the interrogation of record 67: text bank
                                                            # 42, character 0 (its portrait is animTable row 0)

# Object types (res 56, third matrix; row = type id): the definition words read by Cell.get(i).
# Entity (kind 4): 0 sprite -1, 2 kind, 3 sprite palette, 4/5 cursor start x/y, 6 cursor-mode word,
# 7 HUD name, 8/9 buttons A/B (1 shown), 10/11 right/left soft key (softKeyTable entries, both or none),
# 12 music (-1). Hotspot (kind 1/2): 0 sprite resource, 2 kind, 3/4 w/h, 5 layer class (0 normal,
# 14 special: its field 10 goes to the bar), 6 entryTable row, 7 hover script, 8 FIRE script (-1: none),
# 9 label (HUD 12/4), 10 bar text (11/6), 11 linked object.
CURSOR_MODE = 0x622                       # 2 free cursor, 0x20 camera follows, 0x200 clamped, 0x400 cursor sprite
TYPES = [
    [-1, 0, 4, 0, 88, 72, CURSOR_MODE, LEVEL_TEXT, 1, 1, 8, 2, 125],   # 0 entity of level 9 (buttons A and B, RSK = entry 8, Back, music 125)
    [138, 0, 1, 24, 24, 0, 0, -1, 4, LEVEL_TEXT + 1, LEVEL_TEXT + 17, -1],   # 1 hotspot 'Desk': tool row 0, then script 4
    [139, 0, 2, 24, 24, 14, -1, -1, 1, LEVEL_TEXT + 2, LEVEL_TEXT + 3, -1],    # 2 hotspot 'Phone' (class 14), FIRE: script 1
    [140, 0, 3, 0, 0],                    # 3 scenery drawn on layer 0 (kind 3: def 4 is its layer)
    [140, 0, 8, 0, 0, 0, 0, 10, 2],       # 4 trigger (kind 8): def 7 its conditions (script 10), def 8 the script it starts
    [140, 0, 8, 0, 0, 0, 0, 11, 3],       # 5 trigger: conditions of script 11, starts script 3
    [138, 0, 1, 24, 24, 0, -1, -1, 5, LEVEL_TEXT + 18, -1, -1],   # 6 hotspot 'Drawer': script 5 opens the zoom view
    [139, 0, 1, 24, 24, 0, -1, -1, 6, LEVEL_TEXT + 29, -1, -1],   # 7 hotspot 'Board': script 6 opens the suspects
    [LEVEL_TEXT + 30, 0, 7, -1, -1, -1],  # 8, 9 statements (kind 7): text, 2 the kind = the id of the record they
    [LEVEL_TEXT + 31, 0, 7, -1, -1, -1],  # link to (7), 4 the script when resolved, 5 the answer
    [-1, 0, 5, 0, 0, 1],                  # 10 the linked record (kind 5, id 7): 0 its script without evidence, 5 evidence needed
    [-1, -1, 6, 1, 0, 4, LEVEL_TEXT + 32],    # 11, 12 evidence to show (kind 6): 0/1 scripts picked / right, 3 right,
    [-1, -1, 6, 0, -1, 6, LEVEL_TEXT + 33],   # 4 portrait frame, 5 its record, 6 its row
    [138, 0, 1, 24, 24, 0, -1, -1, 7, LEVEL_TEXT + 34, -1, -1],   # 13 hotspot 'Door': script 7 opens room 15
    [138, 0, 1, 24, 24, 0, -1, -1, 8, LEVEL_TEXT + 41, -1, -1],   # 14 hotspot 'Exit': script 8 ends the level (160)
    [147, 0, 3, 0, 0, 0],                 # 15 a card of the memory game (scenery; def 3 its face, 5 set by the game)
    [149, 0, 1, 22, 22, 0, -1, -1, 12, LEVEL_TEXT + 42, -1, -1],   # 16 a card's hotspot: script 12 turns it (119)
    [140, 0, 8, 0, 0, 0, 0, 10, 13],      # 17 trigger: no conditions, starts script 13 (the memory game, 111)
    [151, 0, 3, 0, 0],                    # 18 a piece of location 3's backdrop (scenery on layer 0)
    [-1, 0, 4, 0, 88, 72, CURSOR_MODE + 1, LEVEL_TEXT, 1, 1, 8, 2, -1],   # 19 entity of the case map: cursor mode 3
    [138, 0, 1, 24, 24, 0, -1, -1, 1, LEVEL_TEXT, -1, -1],   # 20 a location's marker on the case map: script 1 travels
    [138, 0, 1, 24, 24, 0, -1, -1, 1, LEVEL_TEXT + 46, -1, -1],   # 21 location 3's hotspot: script 1 offers the scene view
]
TYPE_OFFSETS = [sum(len(row) for row in TYPES[:t]) for t in range(len(TYPES))]


def placement(type_id, words):
    """Layer-data record: u8 word count (type id included), u16 LE type id, then the words (LE):
    Cell attributes 1 id, 2 x, 3 y (world; y 0 = top of the view), 4 draw mask (& layerStyle 3/19),
    5 animation (entity: op 20 background sprite, -1 none), 6 state (mask 0x2 = can be hovered)."""
    return bytes([1 + len(words)]) + struct.pack('<H', type_id) + b''.join(struct.pack('<h', w) for w in words)


# State 1 (the scene view) animates records 9 and 10, its arrows; 3..8 are hidden scenery.
LEVEL9_OBJECTS = (placement(0, [1, 0, 0, 0, -1, 0])
                  + placement(1, [10, 40, 50, 1, 0, 2])
                  + placement(2, [11, 110, 80, 1, 0, 2])
                  + b''.join(placement(3, [20 + k, 0, 0, 1, 0, 0]) for k in range(6))
                  + placement(3, [30, 4, 60, 1, 0, 2]) + placement(3, [31, 164, 60, 1, 0, 2])
                  + placement(4, [40, 0, 0, 0, 0, 2]) + placement(5, [41, 0, 0, 0, 0, 2])   # triggers, not drawn
                  + placement(6, [12, 150, 30, 1, 0, 2]) + placement(7, [13, 60, 96, 1, 0, 2])
                  # the interrogation's statements, linked record and evidence: loading room 15 over this location
                  # finds no background for it and falls back to this set (clearLayers)
                  + placement(8, [2, 0, 0, 0, 0, 0]) + placement(9, [3, 0, 0, 0, 0, 0]) + placement(10, [7, 0, 0, 0, 0, 0])
                  + placement(11, [8, 0, 0, 0, 0, 0]) + placement(12, [9, 0, 0, 0, 0, 0])
                  + placement(13, [14, 10, 110, 1, 0, 2])
                  + placement(14, [15, 300, 40, 1, 0, 2]))
# Scripts (op 35): u8 count, then per script u16 LE id, u8 block count, two skipped bytes and the blocks.
def event(code, *args):
    """u16 LE code, then its arguments as LE shorts."""
    return struct.pack('<H', code) + b''.join(struct.pack('<h', a) for a in args)


def script(script_id, groups):
    """A script of one block (type 0: no cell, kind 0) of event groups (end time, events): a command of
    100 and up runs once, at its group's end time."""
    block = bytes([0, 0]) + struct.pack('<H', len(groups)) + b''.join(
        struct.pack('<HB', end, len(events)) + b''.join(events) for end, events in groups)
    return struct.pack('<H', script_id) + bytes([1, 0, 0]) + block


# 8: the exit's action ends the game (160).
# 7: the door's action pushes the interrogation of room 15 (123).
# 6: the board's action runs command 54 (136): the browser on the suspects.
# 5: the drawer's action opens the zoom view (124, popup type 6).
# 4: the desk's action, run by FIRE with the right tool chosen in the list (tool row 0), shows scenery 22.
# 1: FIRE on the phone hides the desk (103), which meets the condition of trigger 41 (script 11: 143, desk 10 in
# state 0), so trigger 41 starts script 3; 3 shows scenery 21 (157). 2: started by trigger 40 (no conditions) when
# the location loads: a message (127, kind 2: wait for it), then scenery 20 shown and trigger 40 switched off.
LEVEL9_SCRIPTS = bytes([10]) + script(1, [(0, [event(103, 10, 0)])]) + script(2, [
    (0, [event(127, LEVEL_TEXT + 9, 2, LEVEL_TEXT + 10, 134, -1)]),
    (1, [event(157, 20, 2), event(157, 40, 0)])]) + script(3, [(0, [event(157, 21, 2)])]) + script(
    4, [(0, [event(157, 22, 2)])]) + script(5, [(0, [event(124, 6)])]) + script(6, [(0, [event(136, 54, 0, 0)])]) + script(
    7, [(0, [event(123, 15)])]) + script(
    10, [(0, [])]) + script(11, [(0, [event(143, 0, 10)])]) + script(8, [(0, [event(160)])])
# Location 10: twelve cards (ids 60-71, under 73, as dealCards needs) and their hotspots in the same order, and a
# trigger whose script 13 switches it off and starts the memory game (111); FIRE on a card runs script 12 (119).
LEVEL10_OBJECTS = (placement(0, [1, 0, 0, 0, -1, 0])
                   + b''.join(placement(15, [60 + k, 0, 0, 1, 3, 2]) for k in range(12))
                   + b''.join(placement(16, [80 + k, 0, 0, 1, 0, 2]) for k in range(12))
                   + placement(17, [50, 0, 0, 0, 0, 2]))
LEVEL10_SCRIPTS = bytes([3]) + script(10, [(0, [])]) + script(12, [(0, [event(119)])]) + script(
    13, [(0, [event(157, 50, 0), event(111)])])
# Location 3: the entity, its backdrop in eight pieces across the map's width (the scene view draws layer 0
# only), the scene view's arrows as records 9 and 10, and under the cursor's start a hotspot whose FIRE script opens
# dialog template 10 (115), whose menu opens the scene view: command 48 closes the state on top, so only a menu runs it.
LEVEL3_OBJECTS = (placement(0, [1, 0, 0, 0, -1, 0])
                  + b''.join(placement(18, [20 + k, 44 * k, 0, 1, 0, 2]) for k in range(8))
                  + placement(3, [30, 4, 60, 1, 0, 2]) + placement(3, [31, 164, 60, 1, 0, 2])
                  + placement(21, [32, 76, 60, 1, 0, 2]))
LEVEL3_SCRIPTS = bytes([1]) + script(1, [(0, [event(115, 10)])])
# Location 1, the case map: its entity, and the marker of location 9 under the cursor's start, whose FIRE script
# travels there (136: command 20, flags 9).
LEVEL1_OBJECTS = placement(19, [1, 0, 0, 0, -1, 0]) + placement(20, [9, 76, 60, 1, 0, 2])
LEVEL1_SCRIPTS = bytes([1]) + script(1, [(0, [event(136, 20, 9, 0)])])
# Tile map (op 16): u8 columns, u8 rows, u16 LE tile sprite, then the tiles (frames of it) row by row, LE.
MAP_COLUMNS, MAP_ROWS = 22, 9
# Every cell holds a tile, as a background layer does: an empty cell (-1) is never drawn, so whatever was drawn into
# the map buffer there (the zoom view's tint) would stay.
LEVEL9_MAP = bytes([MAP_COLUMNS, MAP_ROWS]) + struct.pack('<H', 141) + struct.pack('<h', 0) * (MAP_COLUMNS * MAP_ROWS)
# Tools (entryTable, resource 57): flags (bit 0: owned), name, top-bar text, bottom-bar text, tool id (also its
# frame in the list), unused.
TOOLS = [(1, LEVEL_TEXT + 11, LEVEL_TEXT + 12, LEVEL_TEXT + 13, 1, 0), (1, LEVEL_TEXT + 14, LEVEL_TEXT + 15, LEVEL_TEXT + 16, 2, 0)]
# Records (recordTable, 70 of 12 shorts): word 0 flags (4: found), word 1 the definition row << 8. Records 4..65 are
# evidence, 67..69 suspects. Definitions (cellDefs, resource 56's first matrix): pairs; 1 name, 3/5/7 the suspect's
# lines (or scripts), 9 category, 11 icon frame, 13 group, and from pair 7 on (found flag, info text).
ACTOR_RECORDS = [(0,) * 12] * 70
ACTOR_RECORDS[4] = (4, 1 << 8) + (0,) * 10
ACTOR_RECORDS[6] = (4, 2 << 8) + (0,) * 10
ACTOR_RECORDS[67] = (4, 3 << 8, 3) + (0,) * 9   # word 2: statements 0 and 1 heard; word 7: none resolved
NO_DEF = [0, -1] * 7
CELL_DEFS = [NO_DEF,
             [0, LEVEL_TEXT + 20, 0, -1, 0, -1, 0, -1, 0, 0, 0, 0, 0, 0, 1, LEVEL_TEXT + 21],
             [0, LEVEL_TEXT + 22, 0, -1, 0, -1, 0, -1, 0, 0, 0, 1, 0, 0, 1, LEVEL_TEXT + 23],
             [0, LEVEL_TEXT + 24, 0, LEVEL_TEXT + 25, 0, LEVEL_TEXT + 26, 0, LEVEL_TEXT + 27, 0, 0, 0, -1, 0, -1, 1, LEVEL_TEXT + 28]]          # recordTable: save section 8 reads shorts 0..839
# animTable (res 59), the loading tips: >= 5 rows (tip = frameCounter % 5), each 3 + 2k shorts, k >= 1:
# 0/1 -> panel 14 slots 5/6 (texts), 2 portrait sprite (state 5 only), then (id, text) pairs -> 14/7.
TIPS = [(LEVEL_TEXT + 4, LEVEL_TEXT + 5, 146, 0, LEVEL_TEXT + 6)] + [(LEVEL_TEXT + 4, LEVEL_TEXT + 5, 0, 0, LEVEL_TEXT + 6)] * 4
TIPS[3] = (LEVEL_TEXT + 4, LEVEL_TEXT + 5, 146, 0, LEVEL_TEXT + 6)   # window 21's picture

HUD = 0x222
SCREENS[11] = [                           # bottom bar (y 168..185); setupButtonState, updateBottomBar
    (9, HUD, 1, 0, 168, 176, 17, -1),
    (16, 12, 0x1000, 2, 171, 10, 10, 0),  # 1 button A (enableButtonA)
    (16, 13, 0x1000, 164, 171, 10, 10, 0),    # 2 button B
    (16, 4, 0x1000, 150, 171, 10, 10, 0),     # 3 right button frame 4 / 10
    (16, 3, 0x1000, 16, 171, 10, 10, 0),      # 4 left button frame 3 / 9
    (16, 5, 0x1000, 30, 171, 10, 10, 0),      # 5 bar mode icon: frame 5 / 6 / 7 (setupButtons)
    (0, -1, 0x1a01, 42, 169, 106, 15, 0),     # 6 prompt text (5891, object field 10, 5894 ...)
]
SCREENS[12] = [                           # top HUD (y 0..24); setCursor, updateItemCounts, updateTileCounts
    (9, HUD, 1, 0, 0, 176, 24, -1),
    HIDDEN, HIDDEN,
    (16, 4, 1, 2, 6, 12, 12, 0),          # 3 icon frame (setCursor value 4)
    (0, -1, 0x801, 16, 0, 100, 24, 0),    # 4 location name / hovered object's label (field 9)
    (16, 11, 0x1000, 118, 1, 10, 10, 0),  # 5 evidence icon, 6 pending, 7 '/', 8 total
    (2, 0, 0x1101, 128, 1, 14, 10, 0), (0, LEVEL_TEXT + 8, 0x1201, 142, 1, 6, 10, 0), (2, 0, 0x1001, 148, 1, 14, 10, 0),
    (16, 15, 0x1000, 118, 12, 10, 10, 0), # 9 info icon, 10 count, 11 '/', 12 count
    (2, 0, 0x1101, 128, 12, 14, 10, 0), (0, LEVEL_TEXT + 8, 0x1201, 142, 12, 6, 10, 0), (2, 0, 0x1001, 148, 12, 14, 10, 0),
    HIDDEN, HIDDEN,                       # 13, 14: city map (location 1) only
]
SCREENS[14] = [                           # loading panel of a level (op 39 setWindow(14))
    (9, 0x000, 1, 0, 0, 176, 185, -1),
    HIDDEN, HIDDEN,
    (2, 0, 0x1100, 150, 30, 20, 10, 0),   # 3 tip index
    HIDDEN,
    (0, -1, 0x201, 0, 40, 176, 12, 0),    # 5 tip header [0]
    (0, -1, 0x200, 0, 54, 176, 12, 0),    # 6 tip header [1]
    (0, -1, 0x240, 12, 72, 152, 60, 0),   # 7 tip text
    (0, -1, 0xa01, 0, 8, 176, 20, 0),     # 8 level name
    (0, LEVEL_TEXT + 7, 0x1a01, 0, 146, 176, 14, 0),   # 9 'press 5' (op 10 shows 9 and 10, hides 11)
    (16, 2, 0x1000, 83, 160, 10, 10, 0),  # 10
    (9, 0x333, 0x1002, 8, 36, 160, 104, -1),           # 11 tip frame (outline)
]

# The browser (state 3): screen 5 for the suspects and the evidence, 2 for the case file. drawSelectionFrame and
# layoutSelection restyle slots 3-5, 8, 9 and 11; no slot of type 6 (its arrows have no actors).
BROWSER_TITLE = (0, LEVEL_TEXT + 19, 0xa01, 0, 28, 176, 14, -1)
SCREENS[5] = [
    (9, 0x000, 1, 0, 0, 176, 168, -1), BROWSER_TITLE,
    (9, 0x236, 1, 8, 46, 160, 18, -1),   # 2 record bar
    (2, 0, 0x1101, 124, 30, 14, 10, 0), (0, LEVEL_TEXT + 8, 0x1201, 138, 30, 6, 10, 0),
    (2, 0, 0x1001, 144, 30, 14, 10, 0),  # 3 record n, 4 '/', 5 count
    HIDDEN, HIDDEN,
    (0, -1, 0xa01, 20, 49, 136, 12, 2),  # 8 name
    (4, 0, 0x1000, 40, 72, 125, 70, 0),  # 9 info lines
    HIDDEN,
    (9, 0x555, 1, 5, 71, 31, 31, -1),    # 11 picture frame
]
SCREENS[2] = [(9, 0x000, 1, 0, 0, 176, 168, -1), BROWSER_TITLE, (9, 0x236, 1, 8, 46, 160, 18, -1), HIDDEN, HIDDEN,
              (0, -1, 0xa01, 20, 49, 136, 12, 2), (4, 0, 0x1000, 8, 72, 160, 90, 0)]

# The interrogation (state 5): screen 3, list 3 of statements or evidence, and a title.
SCREENS[3] = [(4, 3, 0, 4, 30, 120, 100, -1), (0, LEVEL_TEXT + 35, 0xa01, 0, 8, 176, 14, -1)]

# Level-info pages (resource 58, effectTable): row = the window's param (0: help, command 17; 1: command 18);
# per page: picture slot type (-1 none; 20 = UI sprite 3 in palette 3), its frame, heading text, body text.
EFFECT_PAGES = [
    [(20, 0, 0x0f06, 0x0f07), (-1, 0, 0x0f08, 0x0f09)],
    [(-1, 0, 0x0f0a, 0x0f0b)],
]

# Save sections (resource 60): byte size of sections 0..31; loading op 13 sets 11.. per level.
SECTION_SIZES = [32, 2, 2, 2 * 17 + 2 * 4 + 2 * 12, 3, len(LEVELS), len(LEVELS), 0, 67 + 134 + 72,
                 2 * sum(len(row) for row in CELL_DEFS)] + [0] * 22

# resource id -> (data file, bytes); entries of one file keep the order of their ids
RESOURCES = {
    49: (10, shorts(UI_SPRITES)),
    50: (10, shorts([1] * len(UI_SPRITES))),
    52: (10, font(5, 7)),
    53: (10, font(6, 9)),
    51: (10, box((220, 220, 220), 64, 16)),   # loading op 9: dialogs[4]
    54: (10, matrix(KEYS, 3) + matrix(SCREENS, 8) + records(TEMPLATES, 14) + matrix(MENUS, 4) + records(SOFT_KEYS, 3)),
    55: (38, records(LEVELS, 8) + matrix([[] for _ in LEVELS]) + matrix([[] for _ in LEVELS])),
    56: (11, matrix([[tuple(row[i:i + 2]) for i in range(0, len(row), 2)] for row in CELL_DEFS], 2) + records(ACTOR_RECORDS, 12) + shorts(TYPE_OFFSETS) + shorts(sum(TYPES, [])) + matrix([])
         + matrix([])),
    57: (11, records(TOOLS, 6)),
    58: (11, matrix(EFFECT_PAGES, 4)),
    59: (11, matrix([[(v,) for v in row] for row in TIPS])),
    60: (11, shorts(SECTION_SIZES)),
    69: (38, b''),                    # level 0 objects: none yet
    70: (38, bytes([0])),              # level 0 scripts: a mark count of 0
    71: (38, LEVEL9_OBJECTS),
    72: (38, LEVEL9_SCRIPTS),
    73: (38, LEVEL9_MAP),
    77: (38, LEVEL10_OBJECTS),
    78: (38, LEVEL10_SCRIPTS),
    79: (38, LEVEL3_OBJECTS),
    82: (38, LEVEL3_SCRIPTS),
    80: (38, LEVEL1_OBJECTS),
    81: (38, LEVEL1_SCRIPTS),
    147: (11, sprite([(230, 230, 230)], [(22, 22), (22, 11), (22, 4)], [[(0, 0, 0)], [(1, 0, 0)], [(2, 0, 9)], [(0, 0, 0)]],
                     [[(i, 1, 0, 0, 0)] for i in range(4)])),   # a card: 0 back and 3 face down whole, 1 turned half, 2 matched a bar
    149: (11, box((230, 230, 230), 1, 1)),        # the cards' hotspots: a dot
    151: (11, box((90, 110, 90), 44, 144)),       # a piece of location 3's backdrop
    150: (11, png((70, 70, 110), 176, 144)),      # the background image behind the view (loading op 12)
    138: (11, box((200, 60, 60), 24, 24)),   # sprite of hotspot type 1
    139: (11, box((60, 200, 60), 24, 24)),   # sprite of hotspot type 2
    142: (11, box((180, 150, 120), 50, 80, 5)),   # the suspect of record 67 (the browser shows frame 4)
    145: (11, box((120, 180, 220), 24, 24, 2)),   # the evidence icons
    146: (11, box((200, 120, 160), 40, 60, 2)),   # character 0's portrait (animTable row 0); anim 1 on window 20
    148: (11, box((100, 100, 160), 48, 32)),      # the picture of windows 20 and 22
    140: (11, box((240, 240, 60), 8, 8, 12)),  # scenery and the scene view's arrows (animations 5..10)
    141: (11, box((40, 40, 90), 16, 16)),   # the map's tile
}
for bank in range(TEXT_BANKS):
    # banks 45-47 are group 6, which only the credits load (and free again)
    RESOURCES[bank] = (6 if bank >= 45 else 1 + bank // 12, text_bank(bank, TEXTS.get(bank, 0)))
RESOURCES[242] = (11, box((200, 160, 60), 32, 32))   # loading op 9: dialogs[7]
for i, res in enumerate(UI_SPRITES):
    RESOURCES[res] = (10, box((90 + 15 * i, 90, 200 - 10 * i), 8, 8, 24))
RESOURCES[UI_SPRITES[5]] = (10, box((0, 0, 0), 176, 10, 24))   # the soft keys' strip under their labels (drawSoftKeyBar)
for res in range(125, 138):
    RESOURCES[res] = (16, silence())


def main():
    files = {f: [] for f in range(8)}  # the block cache counts the entries of data000..data007
    index = []
    for res in range(max(RESOURCES) + 1):
        if res not in RESOURCES:
            index.append(0)
            continue
        file, data = RESOURCES[res]
        index.append(file << 24 | len(files.setdefault(file, [])))
        files[file].append(data)
    os.makedirs(OUT, exist_ok=True)
    with open(os.path.join(OUT, 'info.bar'), 'wb') as f:
        f.write(bytes([FILE_COUNT]) + struct.pack('>i', len(index)))
        f.write(b''.join(struct.pack('>i', v) for v in index))
    for file, entries in files.items():
        with open(os.path.join(OUT, 'data%03d.bar' % file), 'wb') as f:
            f.write(struct.pack('>i', len(entries)))
            for data in entries:
                f.write(struct.pack('>i', len(data)) + data)


if __name__ == '__main__':
    main()
