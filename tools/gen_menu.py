"""Writes the smallest menu resources that MenuScreen.java accepts, into the folder given as argv[1].

Screens: 1 = main menu (play / options / help / about / exit), 2 = first-run sound + language
questions, 3 = in-match pause menu and loading hint. All texts are upper case, so the sprite
fonts (*.fnt, codes 97-118 and 120 only) can stay empty.
"""
import os
import struct
import sys

from pngutil import png, palette_swap_file

OUT = sys.argv[1] if len(sys.argv) > 1 else os.path.join(os.path.dirname(__file__), "..", "src", "main", "resources")
os.makedirs(OUT, exist_ok=True)


def w(name, data):
    with open(os.path.join(OUT, name.lstrip("/")), "wb") as f:
        f.write(data)


le16 = lambda v: struct.pack("<H", v & 0xFFFF)
le32 = lambda v: struct.pack("<I", v & 0xFFFFFFFF)

# ---------------------------------------------------------------------------------------------
# Fonts loaded by the MenuScreen constructor
# ---------------------------------------------------------------------------------------------
# .fnt: bytes 9..14 = format, passes, bytes/pixel, baseline, data offset, spacing; 15 = glyph count.
EMPTY_FNT = bytes(9) + bytes([0, 0, 0, 0, 0, 5, 0])
for n in ("bigfont", "fft", "gamefont"):
    w("/%s.fnt" % n, EMPTY_FNT)
sheet = png(8, 8, palette=[(255, 255, 255)], alpha=[0])
w("/bigfont.png", sheet)
w("/fft.png", sheet)
w("/gamefont.png", sheet)
w("/gamefont.bin", b"\0")  # read and thrown away
# one palette variant each; palette numbers used by text elements must stay below this count
w("/bigfontpal.bin", palette_swap_file(sheet, [[(255, 255, 255)]]))
w("/fftpal.bin", palette_swap_file(sheet, [[(255, 255, 255)]]))

# ---------------------------------------------------------------------------------------------
# Frame-table font (image table 3 of every screen): 4x6 cells, 16 per row, codes 32..127
# ---------------------------------------------------------------------------------------------
GW, GH = 4, 6
FONT_W, FONT_H = 16 * GW, 6 * GH
w("/mfont.png", png(FONT_W, FONT_H, palette=[(255, 255, 255), (0, 0, 0)], alpha=[255, 0],
                    pixels=lambda x, y: 1))  # blank (all transparent); replace with real glyphs
cmap = bytearray([255] * 256)
frames = bytearray()
for i, code in enumerate(range(32, 128)):
    cmap[code] = i
    # width, height, source x, source y, x offset, y offset (drawn at x - ox, baseline - oy)
    frames += bytes([GW, GH, (i % 16) * GW, (i // 16) * GH, 0, GH])
for acc in range(5):  # accent frames, read from the end of the file (keyTable 6..30)
    frames += bytes([GW, 2, 0, 0, 0, GH + 2])
w("/mfont.fnd", bytes(cmap) + bytes(frames))
w("/mbg.png", png(1, 1, palette=[(0, 0, 0)], alpha=[0]))

# ---------------------------------------------------------------------------------------------
# Team data and the images screen 1 loads in loadAssets(1)
# ---------------------------------------------------------------------------------------------
def team(name, short, strength, formation=0):
    rec = name.ljust(16, "\0").encode("latin-1")[:16] + short.encode("latin-1")[:3]
    # kit bytes 19..26: home kit 19..22, away kit 23..26:
    # [shorts colour, shirt colour | style << 6, second shirt colour, socks colour]
    rec += bytes([0, 1, 1, 0, 0, 2, 2, 0])
    rec += bytes([(formation << 4) | 1, 0x11, strength])  # 27, 28, 29 (strength 56..99)
    for p in range(20):
        pname = ("PLAYER%d" % (p + 1)).encode("latin-1")
        role = 0 if p == 0 else (1 if p < 5 else (2 if p < 9 else 3))
        rec += bytes([(role << 4) | (len(pname) & 15)]) + pname
        rec += le32(0x1F7DF7DF) + le32(0x01F7DF7D)  # ten 6-bit stats of 31 and 62
        rec += bytes([p + 1])  # shirt number (low 7 bits)
    return rec


colours = [(0xFFFFFF, 1), (0xCC0000, 2), (0x0000CC, 3)]  # RGB and a clash code in byte 3
teams = [team("HOME", "HOM", 80), team("AWAY", "AWY", 75)]
nleague = 1
ctab = b"".join(struct.pack("<I", (rgb & 0xFFFFFF) | (code << 24)) for rgb, code in colours)
league_off = 1 + 2 * nleague + len(ctab)
league = bytes([len(teams)])
team_off = league_off + 1 + 2 * len(teams)
offs = []
for t in teams:
    offs.append(team_off)
    team_off += len(t)
league += b"".join(le16(o) for o in offs)
blob = bytes([nleague]) + le16(league_off) + ctab + league + b"".join(teams)
w("teamdata.bin", blob)
w("mshirt.png", png(4, 4, palette=[(0, 0, 0)] * 5, alpha=[0]))
for i in range(1, 7):
    w("/mlb%02d.png" % i, png(1, 1, palette=[(0, 0, 0)], alpha=[0]))
for i in range(1, 4):
    w("/mmg%d.png" % i, png(1, 1, palette=[(0, 0, 0)], alpha=[0]))
w("/congrats.png", png(1, 1, palette=[(0, 0, 0)], alpha=[0]))

# ---------------------------------------------------------------------------------------------
# Menu binary builder
# ---------------------------------------------------------------------------------------------
KEY_LEFT, KEY_RIGHT, KEY_UP, KEY_DOWN, KEY_FIRE, KEY_RSOFT, KEY_SELECT, KEY_HASH = range(8)
GOTO, GOTO_SAVE, BACK_SAVE, BACK, INC, DEC, CALL, SETVAR = 1, 0, 2, 3, 4, 5, 6, 7


def cmd(key, op, arg, var=None):
    b = bytes([(key << 4) | op, arg])
    if op in (7, 8, 9):
        b += bytes([var])
    return b


def node(fi, x, y, wd, ht):
    return bytes([fi]) + le16(x) + le16(y) + le16(wd) + le16(ht)


def container(x, y, wd, ht, children, elem=None, alt=None):
    fi = (0x80 if elem is not None else 0) | (0x40 if alt is not None else 0)
    b = node(fi, x, y, wd, ht) + bytes([len(children)])
    if elem is not None:
        b += bytes([elem])
    if alt is not None:
        b += bytes([alt])
    return b + b"".join(children)


def leaf(x, y, wd, ht, elem, fn=0):
    return node(2, x, y, wd, ht) + bytes([elem, fn])


def patch_lit(elem, off, *vals):
    return bytes([elem, off, len(vals)]) + bytes(vals)


def patch_reg(elem, off, reg):
    return bytes([elem, off, 0x81, reg])


def instance(x, y, tpl, patches=(), item=None):
    """item = (handler, up, down, left, right, [commands]) makes the instance selectable."""
    b = node(0x83 if item else 0x03, x, y, 0, 0) + bytes([tpl, len(patches)]) + b"".join(patches)
    if item:
        hid, up, down, left, right, cmds = item
        packed = (hid << 24) | ((right & 63) << 18) | ((left & 63) << 12) | ((down & 63) << 6) | (up & 63)
        body = b"".join(cmds)
        b += le32(packed) + bytes([len(body)]) + body
    return b


def state(root, has_anim=1, bindings=(), font=0, pal=0, left_text=0, right_text=0):
    bind = b"".join(bytes([reg, flags]) + le32(val) for reg, flags, val in bindings)
    return bytes([font, pal, left_text, right_text, 255, 0x35, has_anim, len(bind)]) + bind + \
        bytes([0, 0]) + root


def menu_bin(images, elements, fonts, templates, states, start):
    """states: list indexed by state number; an entry may be an int naming another state whose
    record it shares."""
    hdr_len = 18
    st_tab = 1 + 2 * len(states)
    rec_list = []
    for s in states:  # identical record objects are stored once and shared
        if not any(r is s for r in rec_list):
            rec_list.append(s)
    pos = hdr_len + st_tab
    rec_off = []
    for r in rec_list:
        rec_off.append(pos)
        pos += len(r)
    st_offsets = [rec_off[[i for i, r in enumerate(rec_list) if r is s][0]] for s in states]
    tpl_tab = pos
    pos += 2 * len(templates)
    tpl_off = []
    for t in templates:
        tpl_off.append(pos)
        pos += len(t)
    elem_tab = pos
    e_index = bytearray()
    e_body = bytearray()
    base = 2 * len(elements)
    for e in elements:
        e_index += le16(base + len(e_body))
        e_body += e
    pos += len(e_index) + len(e_body)
    font_tab = pos
    fonts_b = b"".join(bytes(f) for f in fonts)
    pos += len(fonts_b)
    img_list = pos
    img_b = bytes([len(images)]) + b"".join(
        a.encode() + b"\0" + p.encode() + b"\0" + f.encode() + b"\0" for a, p, f in images)
    hdr = bytearray(hdr_len)
    hdr[2:4] = le16(hdr_len)
    hdr[4:6] = le16(tpl_tab)
    hdr[6:8] = le16(elem_tab)
    hdr[8:10] = le16(font_tab)
    hdr[12:14] = le16(img_list)
    hdr[16] = start
    out = bytes(hdr) + bytes([len(states)]) + b"".join(le16(o) for o in st_offsets) + \
        b"".join(rec_list) + b"".join(le16(o) for o in tpl_off) + b"".join(templates) + \
        bytes(e_index) + bytes(e_body) + fonts_b + img_b
    assert len(out) == pos + len(img_b) and len(out) < 65536
    return out


def txb(texts, buf=256):
    """texts: list of lists of entries (str). Index 0 should be an empty text (no entries)."""
    hdr = bytes([0, 0, 6, 0, 0, 0]) + le16(buf)
    pos = len(hdr) + 2 * len(texts)
    tab = b""
    body = b""
    for t in texts:
        tab += le16(pos + len(body))
        rec = bytes([len(t)])
        for e in t:
            eb = e.encode("latin-1") if isinstance(e, str) else e
            rec += le16(len(eb)) + eb
        body += rec
    return hdr + tab + body


def write_txb(screen, texts):
    for lang in ("en", "cz", "pt", "pl", "tr"):  # one file per language code MenuScreen knows
        w("/menu%02d_%s.txb" % (screen, lang), txb(texts))


# Shared element table: index -> record
def rect(wd, ht, fill, inner):
    return bytes([5, 1, wd, ht]) + bytes(fill) + bytes(inner) + bytes([0, 0, 0, 0, 0])


def text(wd, ht, txt, entry=0, font=0, pal=0):
    return bytes([7, 1, wd, ht, txt, entry, font, pal, 0])


def wrapped(wd, ht, txt, entry=0, font=0, pal=0):
    return bytes([8, 1, wd, ht, txt, entry, font, pal, 1, 0, 0, 0, 0])


E_BG, E_ITEM, E_ITEM_SEL, E_TITLE, E_LABEL, E_VALUE, E_BODY = range(7)
IMAGES = [("", "", ""), ("", "", ""), ("/mbg.png", "", ""), ("/mfont.png", "", "/mfont.fnd")]
FONTS = [(3, 6, 8, 1, 2, 0)] * 3  # image table, height, line height, gap, extra spacing, flag


def elements(title_txt, label_txt, value_txt, body_txt):
    return [rect(176, 208, (0, 40, 0), (0, 70, 0)),
            rect(150, 12, (20, 40, 120), (40, 80, 200)),
            rect(150, 12, (200, 150, 0), (255, 210, 60)),
            text(176, 10, title_txt), text(100, 10, label_txt), text(40, 10, value_txt),
            wrapped(160, 120, body_txt)]


# Template 0: one button (label only). Template 1: option row (label + value).
# Template 2: plain text leaf (used for the loading hint).
TEMPLATES = [
    bytes([0, 0]) + container(0, 0, 150, 12, [leaf(4, 2, 100, 8, E_LABEL)], E_ITEM, E_ITEM_SEL),
    bytes([0, 0]) + container(0, 0, 150, 12, [leaf(4, 2, 100, 8, E_LABEL), leaf(105, 2, 40, 8, E_VALUE)],
                              E_ITEM, E_ITEM_SEL),
    bytes([0, 0]) + leaf(0, 0, 176, 40, E_BODY, 0),
]


def button(i, n, label_entry, cmds, handler=255, x=13, y0=40):
    up = -1 if i > 0 else 0
    down = 1 if i < n - 1 else 0
    return instance(x, y0 + 16 * i, 0, [patch_lit(E_LABEL, 4, label_entry)], (handler, up, down, 0, 0, cmds))


def option(i, n, label_entry, reg, value_txt, handler=255, y0=40):
    up = -1 if i > 0 else 0
    down = 1 if i < n - 1 else 0
    cmds = [cmd(KEY_LEFT, DEC, reg), cmd(KEY_RIGHT, INC, reg)]
    return instance(13, y0 + 16 * i, 1,
                    [patch_lit(E_LABEL, 4, label_entry), patch_lit(E_VALUE, 3, value_txt), patch_reg(E_VALUE, 4, reg)],
                    (handler, up, down, 0, 0, cmds))


def screen_root(title_entry, items, extra=()):
    return container(0, 0, 176, 208,
                     [instance(0, 8, 3, [patch_lit(E_TITLE, 4, title_entry)])] + list(extra) + items, E_BG)


# Template 3: centred title leaf (non-selectable instance so its entry can be patched)
TEMPLATES.append(bytes([0, 0]) + leaf(0, 0, 176, 10, E_TITLE, 2))

# ---------------------------------------------------------------------------------------------
# Screen 1: main menu
# ---------------------------------------------------------------------------------------------
T_EMPTY, T_TITLE, T_LABEL, T_ONOFF, T_LANG, T_HELP = range(6)
TX1 = [
    [],
    ["MAIN MENU", "OPTIONS", "HELP", "ABOUT", "FRIENDLY"],
    ["PLAY", "OPTIONS", "HELP", "ABOUT", "EXIT", "SOUND", "VIBRATION", "LANGUAGE", "BACK", "START"],
    ["OFF", "ON"],
    ["ENGLISH", "CESKY", "PORTUGUES", "POLSKI", "TURKCE"],
    ["USE 2 4 6 8 OR THE ARROWS TO MOVE AND 5 OR FIRE TO SELECT. VERSION {\x01\xc9.{\x01\xca.{\x01\xcb"],
]
main_items = [
    button(0, 5, 0, [cmd(KEY_SELECT, GOTO, 10), cmd(KEY_SELECT, SETVAR, 1, 201)], handler=2),
    button(1, 5, 1, [cmd(KEY_SELECT, GOTO, 8)]),
    button(2, 5, 2, [cmd(KEY_SELECT, GOTO, 9)]),
    button(3, 5, 3, [cmd(KEY_SELECT, GOTO, 6)]),
    button(4, 5, 4, [cmd(KEY_SELECT, CALL, 1)]),
]
s_main = state(screen_root(0, main_items))
s_options = state(screen_root(1, [
    option(0, 4, 5, 0, T_ONOFF, handler=33),
    option(1, 4, 6, 1, T_ONOFF, handler=35),
    option(2, 4, 7, 2, T_LANG),
    button(3, 4, 8, [cmd(KEY_SELECT, GOTO_SAVE, 2)]),
]), bindings=[(0, 0xC2, 0), (1, 0xC2, 1), (2, 0xC5, 2)])
back = lambda i=0, n=1, y0=180: button(i, n, 8, [cmd(KEY_SELECT, GOTO, 2), cmd(KEY_RSOFT, GOTO, 2)], y0=y0)
help_body = [instance(8, 30, 2, [patch_lit(E_BODY, 3, T_HELP)])]
s_help = state(screen_root(2, [back()], help_body), has_anim=0)
s_about = state(screen_root(3, [back()], help_body), has_anim=0)
s_kick = state(screen_root(4, [
    button(0, 2, 9, [cmd(KEY_SELECT, CALL, 0)]),
    button(1, 2, 8, [cmd(KEY_SELECT, GOTO, 2)]),
]))
# states 0..10; 2 is the entry state, turned into 3 (saved slot) or 4 (FW-Enabled) by setScreen
states1 = [s_main, s_main, s_main, s_main, s_main, s_main, s_about, s_main, s_options, s_help, s_kick]
els1 = elements(T_TITLE, T_LABEL, T_ONOFF, T_HELP)
w("/menu01.bin", menu_bin(IMAGES, els1, FONTS, TEMPLATES, states1, 2))
write_txb(1, TX1)

# ---------------------------------------------------------------------------------------------
# Screen 2: first-run questions (state 0 sound, state 1 language)
# ---------------------------------------------------------------------------------------------
TX2 = [[], ["ENABLE SOUND?", "LANGUAGE"], ["YES", "NO", "LANGUAGE", "OK"], ["OFF", "ON"],
       ["ENGLISH", "CESKY", "PORTUGUES", "POLSKI", "TURKCE"]]
s2_sound = state(screen_root(0, [
    button(0, 2, 0, [cmd(KEY_SELECT, CALL, 1)]),
    button(1, 2, 1, [cmd(KEY_SELECT, CALL, 0)]),
]))
s2_lang = state(screen_root(1, [
    option(0, 2, 2, 0, T_LANG),
    button(1, 2, 3, [cmd(KEY_SELECT, GOTO_SAVE, 0)]),
]), bindings=[(0, 0xC5, 0)])
w("/menu02.bin", menu_bin(IMAGES, elements(T_TITLE, T_LABEL, T_ONOFF, T_HELP), FONTS, TEMPLATES,
                          [s2_sound, s2_lang], 0))
write_txb(2, TX2)

# ---------------------------------------------------------------------------------------------
# Screen 3: pause menu (states 0, 4, 5), messages (1, 2, 3) and loading hint (6)
# ---------------------------------------------------------------------------------------------
TX3 = [[] for _ in range(35)]
TX3[1] = ["PAUSED", "HALF TIME", "MESSAGE", "FULL TIME"]
TX3[2] = ["CONTINUE", "QUIT"]
TX3[27] = ["LOADING..."]  # runAction(3, 6) picks a random entry: needs at least one
# Texts the match code reads from the menu text loaded during a match (screen 3):
TX3[9] = ["{\x01\x65% {\x01\x66%"]          # possession line, regs[100] and regs[101]
TX3[12] = ["{\x02\x01 V {\x02\x02"]         # team names from text 255 entries 0 and 1
TX3[13] = ["MESSAGE %d" % i for i in range(20)]  # match messages 0..19
TX3[13][16] = "GOAL"                             # banner: setState(3) fails if entry 16 is empty
TX3[28] = ["{\x02\x01 {\x02\x02"] * 5        # summary lines with text 255 arguments
for t in range(29, 35):
    TX3[t] = ["COMMENT %d" % i for i in range(13)]  # commentary groups, entry = line number
TX3 += [[] for _ in range(35 - len(TX3))]
s3_pause = state(screen_root(0, [
    button(0, 2, 0, [cmd(KEY_SELECT, CALL, 0)]),
    button(1, 2, 1, [cmd(KEY_SELECT, CALL, 1)]),
]))
s3_msg = state(screen_root(2, [button(0, 1, 0, [cmd(KEY_SELECT, CALL, 0)])]))
s3_hint = state(container(0, 0, 176, 208, [instance(8, 90, 2, [patch_lit(E_BODY, 3, 27), patch_reg(E_BODY, 4, 0)])]),
                has_anim=0)
w("/menu03.bin", menu_bin(IMAGES, elements(1, 2, 3, 27), FONTS, TEMPLATES,
                          [s3_pause, s3_msg, s3_msg, s3_msg, s3_pause, s3_pause, s3_hint], 6))
write_txb(3, TX3)
print("menu files written to", OUT)
