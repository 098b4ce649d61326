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


UI_SPRITES = list(range(61, 69))       # loading op 5 puts sprite UI_SPRITES[i] into slot i
LEVELS = [
    # levelInfo row: 8 shorts; [2] name text, [3] layer-data resource, [4] script resource
    [0, 0, 0x1500, 69, 70, 0, 0, 0],
]

TEXT_BANKS = 48
TEXTS = {
    10: 22,                           # UI strings (loading op 1), the sound question and the menu
    15: 6,                            # 15.0 window 8, 15.3 the menu's bonus entry
    17: 10,                           # 17.0-17.2 option labels, 4356 = 17.4 off, 4361 = 17.9 on
    21: 4,                            # 5379 = 21.3: the boot loading text
    23: 7,                            # 5894 = 23.6: the bottom bar's text while a dialog is open
    24: 29,                           # 6150 + d difficulty names, 6157 + d their descriptions,
                                      # 6160 the overwrite question, 6168 + k statistics labels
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
SCREENS[11] = [HIDDEN] * 7            # bottom bar: a dialog sets slot 6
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
SCREENS[25] = [WINDOW] + [HIDDEN] * 5 + [(0, -1, 0xa01, 0, 30, 176, 14, -1), HIDDEN,
                                         (16, 0, 0xa00, 8, 44, 160, 22, -1), (0, -1, 0x241, 0, 68, 176, 15, -1),
                                         (0, -1, 0x240, 12, 90, 152, 70, -1)]
SCREENS[27] = [WINDOW, (0, 0x0a0f, 0xa01, 0, 30, 176, 14, -1)] + [HIDDEN] * 6 + [
    (4, 0, 8, 8, 50, 160, 56, -1),    # 8: the list of menu 3
    HIDDEN,
    (0, 0x180d, 0x240, 12, 112, 152, 56, -1),   # 10: description 6157 + selection
]
# Soft keys per screen: intervalTable entry of the right (-7) and the left (-6) key, hint frame.
KEYS = [[(2, 2, 0)] for _ in range(28)]
KEYS[7] = [(2, 0, 0)]
KEYS[9] = [(1, 0, 0)]
KEYS[10] = [(5, 2, 0)]
KEYS[23] = [(3, 2, 0)]
KEYS[24] = [(3, 4, 0)]
KEYS[25] = [(3, 2, 0)]
KEYS[27] = [(3, 6, 0)]
SOFT_KEYS = [                         # label text, command, unused
    (0x0a00, 0, 0),                   # 0 OK: lists confirm with -6 themselves
    (0x0a15, 12, 0),                  # 1 Exit: save and quit
    (-1, 0, 0),                       # 2 none
    (0x0a01, 41, 0),                  # 3 Back to the main menu
    (0x0a00, 31, 0),                  # 4 OK: apply and save the options
    (0x0a01, 0, 0),                   # 5 Back: the credits leave on -7 themselves
    (0x0a00, 5, 0),                   # 6 OK: take the selected difficulty
    (0x0a01, 55, 0),                  # 7 Back: close the state on top
]
# Menus: entries of flags (1 hidden, 4 selectable), text, command, command flags.
MENUS = [
    [(4, 0x0a02, 1, 0), (4, 0x0a03, 2, 0)],                  # 0: sound on / off
    [(1, 0x0a0e, 11, 0), (4, 0x0a0f, 4, 0), (1, 0x0f03, 0, 0), (4, 0x0a10, 26, 0),
     (1, 0x0a12, 15, 0), (4, 0x0a11, 17, 0), (4, 0x0a13, 3, 0)],   # 1: the main menu
    [(4, 0x0a08, 45, 0), (1, 0x1811, 0, 0), (1, 0x1812, 8, 0), (1, 0x1813, 22, 0),
     (4, 0x0a10, 26, 0), (4, 0x1814, 42, 0), (4, 0x0a15, 19, 0)],   # 2: the pause menu
    [(4, 0x1806, 9, 0), (4, 0x1807, 9, 1), (4, 0x1808, 9, 2)],      # 3: difficulty, flags set by command 4
    [(4, 0x0a02, 44, 0), (4, 0x0a03, 55, 0)],                       # 4: yes / no of dialog template 8
]


def template(title, menu=-1, keys=(2, 2)):
    """Dialog: title, body, icon set, icon frame (-1 none), flags (4 centre), entry style, list mode,
    x, y, width, height limit of the list, menu (-1: confirm closes it), right and left soft keys."""
    return (title, -1, 134, -1, 4, 2560, 8, 16, 40, 144, 150, menu) + keys


TEMPLATES = [template(-1)] * 7 + [template(0x0a07, 2), template(0x1810, 4, (7, 2)), template(-1)]
# Save sections (resource 60): byte size of sections 0..31; loading op 13 sets 11.. per level.
SECTION_SIZES = [32, 2, 2, 2 * 17 + 2 * 4 + 2 * 12, 3, len(LEVELS), len(LEVELS), 0, 67 + 134 + 72] + [0] * 23

# resource id -> (data file, bytes); entries of one file keep the order of their ids
RESOURCES = {
    49: (10, shorts(UI_SPRITES)),
    50: (10, shorts([1] * len(UI_SPRITES))),
    52: (10, font(5, 7)),
    53: (10, font(6, 9)),
    51: (10, box((220, 220, 220), 64, 16)),   # loading op 9: dialogs[4]
    54: (10, matrix(KEYS, 3) + matrix(SCREENS, 8) + records(TEMPLATES, 14) + matrix(MENUS, 4) + records(SOFT_KEYS, 3)),
    55: (38, records(LEVELS, 8) + matrix([[] for _ in LEVELS]) + matrix([[] for _ in LEVELS])),
    56: (11, matrix([]) + records([], 12) + matrix([]) + matrix([])),
    57: (11, records([], 6)),
    58: (11, matrix([])),
    59: (11, matrix([])),
    60: (11, shorts(SECTION_SIZES)),
    69: (38, b''),                    # level 0 objects: none yet
    70: (38, bytes([0])),              # level 0 scripts: a mark count of 0
}
for bank in range(TEXT_BANKS):
    RESOURCES[bank] = (1 + bank // 12, text_bank(bank, TEXTS.get(bank, 0)))
RESOURCES[242] = (11, box((200, 160, 60), 32, 32))   # loading op 9: dialogs[7]
for i, res in enumerate(UI_SPRITES):
    RESOURCES[res] = (10, box((90 + 20 * i, 90, 200 - 10 * i), 8, 8, 24))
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
