#!/usr/bin/env python3
"""Writes the game's binary resources into src/main/resources/r/BANK/INDEX.

Run from the project root: python3 tools/mkres.py
A packed id is bank << 16 | index; ints are big-endian. The art and sound
are placeholders: plain single-colour images and one-tone or silent sounds.
Texts are in src/main/resources/lang/; the menu pages are in tools/flow.txt.
"""
import os, struct, zlib

ROOT = os.path.join(os.path.dirname(__file__), '..', 'src', 'main', 'resources', 'r')


def put(rid, data):
    path = os.path.join(ROOT, str(rid >> 16), str(rid & 0xFFFF))
    os.makedirs(os.path.dirname(path), exist_ok=True)
    with open(path, 'wb') as f:
        f.write(data)


def ints(values):
    return b''.join(struct.pack('>i', v) for v in values)


def png(w, h, rgb):
    def chunk(kind, data):
        return struct.pack('>I', len(data)) + kind + data + struct.pack('>I', zlib.crc32(kind + data) & 0xffffffff)
    row = b'\0' + bytes(rgb) * w
    return (b'\x89PNG\r\n\x1a\n' + chunk(b'IHDR', struct.pack('>IIBBBBB', w, h, 8, 2, 0, 0, 0))
            + chunk(b'IDAT', zlib.compress(row * h)) + chunk(b'IEND', b''))


def wav(ms, hz):
    rate = 8000
    n = rate * ms // 1000
    if hz:
        samples = bytes(128 + (40 if (i * hz * 2 // rate) % 2 else -40) for i in range(n))
    else:
        samples = bytes([128]) * n
    return (b'RIFF' + struct.pack('<I', 36 + n) + b'WAVEfmt ' + struct.pack('<IHHIIHH', 16, 1, 1, rate, rate, 1, 8)
            + b'data' + struct.pack('<I', n) + samples)


def colour(i):
    return ((i * 97) % 200 + 40, (i * 57) % 200 + 40, (i * 151) % 200 + 40)


SPRITES = 495
SPRITE_BANK = 3
STRING_BANK = 2
# sprite index -> (width, height); the rest are 16 x 16
SIZES = {29: (96, 64), 30: (8, 20), 31: (8, 20), 32: (8, 20), 33: (8, 16), 34: (8, 16), 35: (32, 40)}

# region table (983042): 16 regions x 6 types; region r of type t is [P[r*6+t], P[(r+1)*6+t]).
# Region 1 (kept always, loaded at once) holds the loading screen's sprites 1-35, the texts
# and the fonts; region 3 (kept always, loaded with the bar) holds the other sprites.
counts = [7, 158, SPRITES, 16, 6, 2]
P = []
for r in range(16):
    for t in range(6):
        if r == 0:
            P.append(0)
        elif r == 1:
            P.append(1)
        elif r in (2, 3) and t == 2:
            P.append(36)
        else:
            P.append(counts[t])
put(983042, ints(P))

# font table (983049): [f] = offset of font f's record {2, blob, image, face|style|size, colour, shadow};
# blob and image index 0 have no resource, so every font is a system font.
records = [[2, 0, 0, 8 | 1, 0xFFFFFF, 0x000000],      # small bold, white with a shadow
           [2, 0, 0, 0 | 1, 0xFFFFFF, 0x000000],      # medium bold
           [2, 0, 0, 16 | 1, 0xFFFF00, 0x000000]]     # large bold, yellow
which = [0, 0, 1, 0, 2, 1]
table = [6 + 6 * which[f] for f in range(6)]
for rec in records:
    table += rec
put(983049, ints(table + [0] * (40 - len(table))))

put(983078, ints([-1] * 7))                                               # blobs
put(983077, ints([-1] + [STRING_BANK << 16 | n for n in range(1, 158)]))  # strings
put(983079, ints([-1] + [SPRITE_BANK << 16 | n for n in range(1, SPRITES)]))  # sprites
# sounds by table index: effects 0, 4, 9, 11; music 3 is the menu's
SOUNDS = [851990, 917505, 917506, 917504, 851994, 917507, 917508, 983040,
          851991, 851992, 851995, 851993, 851996, 851997, -1, -1]
put(983080, ints(SOUNDS))
put(983081, ints([983082, -1]))
# sprite rectangles {id, x, y, w, h}: draw offset and size of a sprite whose image is padded
put(983082, ints([494, 0, 0, 16, 16, 493, 0, 0, 16, 16]))

for i in range(1, SPRITES):
    w, h = SIZES.get(i, (16, 16))
    put(SPRITE_BANK << 16 | i, png(w, h, colour(i)))
put(65537, png(120, 60, (255, 160, 0)))     # framework splash
put(983050, png(8, 16, (255, 255, 255)))    # link page arrows
put(983051, png(8, 16, (255, 255, 255)))
for rid in SOUNDS:
    if rid != -1:
        put(rid, wav(1000, 0) if rid >> 16 != 13 else wav(150, 880))

# "more games" pages (983052): count, then per page {description text, caption text, extra image, icon}
put(983052, bytes([3]) + ints([210, 213, -1, -1, 211, 214, -1, -1, 212, 215, -1, -1]))

# The flow (983056): nodes 0-25 are menu pages, 26-42 screens, 43-50 decisions.
# A link id is both a move (to LINKS[id], -1 none) and the action MenuScreens.onMenuAction takes.
LINKS = {0: 33, 2: 29, 3: 34, 4: 34, 5: 34, 7: 8, 8: 30, 9: 0, 10: 32, 13: 0, 20: 3,
         22: 27, 23: 27, 24: 5, 25: 42, 26: 34, 27: 3, 28: 2, 29: 44, 30: 0, 31: 31,
         32: 7, 33: 43, 35: 6, 36: 5, 37: 29, 39: 37}
NLINKS = 40
BACK, NONE = 253, 255          # link -3 (back) and -1 (none) as bytes
# node -> type (-1 none): 1 overlay pages over the game, 2 the game, 3 menus and system screens, 4 start-up
TYPES = {0: 3, 2: 3, 3: 3, 5: 4, 6: 4, 7: 3, 8: 1, 26: 4, 27: 4, 28: 3, 29: 3, 30: 3, 31: 3, 32: 3,
         33: 3, 34: 2, 35: 3, 36: 3, 37: 3, 38: 3}
# screen -> the links it follows (the first when it is done)
CHILDREN = {26: [33], 27: [29], 31: [30], 32: [25], 36: [30], 37: [25]}
# decision -> links (condition holds, does not); 43 no language chosen, 44 trial on
DECISIONS = {43: [35, 36], 44: [31, 30]}
# menu page: rows, init style, mode (-1 none), title text, soft keys ((command, link), (command, link)),
# link of items not listed (lists of languages), items (kind, id, text, style, link[, low, high | values])
# kinds: 0 entry, 1 text, 2 value in a range, 3 value from a list
PAGES = {
    0: (12, 1, -1, 78, ((0, NONE), (0, NONE)), NONE,
        [(0, 0, -1, 0, 0), (0, 1, 66, 0, 2), (0, 8, 66, 0, 8), (0, 3, 61, 0, 3), (0, 4, 62, 0, 4),
         (0, 7, 63, 0, 5), (0, 11, 48, 0, 37), (0, 2, 64, 0, 27), (0, 10, 65, 0, 28)]),
    2: (2, 1, 4, 73, ((0, NONE), (5, BACK)), NONE, [(0, 0, 71, 0, 39), (0, 1, 72, 0, BACK)]),
    3: (5, 1, -1, 64, ((0, NONE), (5, BACK)), NONE, [(2, 1, 68, 0, 17, 0, 5), (0, 4, 69, 0, 32)]),
    5: (2, 1, 4, 70, ((0, NONE), (0, NONE)), NONE, [(0, 0, 71, 0, 22), (0, 1, 72, 0, 23)]),
    6: (0, 1, -1, 77, ((1, 24), (0, NONE)), 24, []),
    7: (0, 1, -1, 69, ((1, 20), (5, BACK)), 20, []),
    8: (6, 1, 4, 74, ((0, NONE), (0, NONE)), NONE,
        [(0, 0, 75, 0, 26), (2, 2, 68, 0, 16, 0, 5), (0, 5, 76, 0, 13)]),
}


def u16(v):
    return struct.pack('>H', v & 0xFFFF)


def page(p):
    rows, style, mode, title, keys, listlink, items = p
    out = bytes([rows, style, mode & 0xFF]) + u16(title) + bytes([0, 0])   # title style, no title image
    out += bytes([keys[0][0], keys[0][1], keys[1][0], keys[1][1], listlink, len(items)])
    for it in items:
        kind, iid, text, st, link = it[:5]
        out += bytes([kind, iid]) + u16(text) + bytes([st, link])
        if kind == 2:
            out += bytes([it[5], it[6]])
        elif kind == 3:
            out += bytes([len(it[5])]) + b''.join(u16(t) for t in it[5])
        out += bytes([0])                                                  # no item images
    return out


NODES = 51
head = bytes([NLINKS, 0]) + b''.join(u16(LINKS.get(i, -1)) for i in range(NLINKS))
head += bytes([5, 26, 17, 8]) + bytes(TYPES.get(n, -1) & 0xFF for n in range(NODES))
start = len(head) + 2 * NODES + 1
# offsets are positions in the blob
blob_offsets = []
acc = start
recs = []
for n in range(NODES):
    if n in PAGES:
        rec = page(PAGES[n])
    elif 26 <= n < 43:
        rec = bytes([len(CHILDREN.get(n, []))] + CHILDREN.get(n, []))
    elif n >= 43:
        rec = bytes(DECISIONS.get(n, [NONE, NONE]))
    else:
        rec = b''
    blob_offsets.append(acc)
    recs.append(rec)
    acc += len(rec)
put(983056, head + b''.join(u16(o) for o in blob_offsets) + bytes([26]) + b''.join(recs))
