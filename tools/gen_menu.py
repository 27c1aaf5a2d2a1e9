"""Writes the menu resources MenuScreen.java reads, into the folder given as argv[1].

Screens: 1 = main menu and every pre-match job (options, friendly, quick match, season, challenge,
training, team management, records, help, about, more games, online account), 2 = first-run
sound + language questions, 3 = in-match pause menu, period breaks, lesson texts and loading hint.
Every state the code handles gets the plainest layout: a title and a column of items. All texts
are upper case, so the sprite fonts (*.fnt, codes 97-118 and 120 only) can stay empty.
"""
import os
import struct
import sys

from lang import translated
from pngutil import png, palette_swap_file

OUT = sys.argv[1] if len(sys.argv) > 1 else os.path.join(os.path.dirname(__file__), "..", "src", "main", "resources")
os.makedirs(OUT, exist_ok=True)


def w(name, data):
    with open(os.path.join(OUT, name.lstrip("/")), "wb") as f:
        f.write(data)


le16 = lambda v: struct.pack("<H", v & 0xFFFF)
le32 = lambda v: struct.pack("<I", v & 0xFFFFFFFF)
solid = lambda wd, ht, rgb: png(wd, ht, palette=[rgb], alpha=[])  # placeholder art: one colour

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
# Five palette variants each: GameEngine draws font 0 with palette 4. A text's palette number must
# stay below this count and below the image count of the menu's font table (/mfontpal.bin).
PALS = [(255, 255, 255), (255, 255, 0), (0, 255, 0), (255, 128, 0), (255, 0, 0)]
w("/bigfontpal.bin", palette_swap_file(sheet, [[c] for c in PALS]))
w("/fftpal.bin", palette_swap_file(sheet, [[c] for c in PALS]))

# ---------------------------------------------------------------------------------------------
# Frame-table font (image table 3 of every screen): 4x6 cells, 16 per row, codes 32..127
# ---------------------------------------------------------------------------------------------
GW, GH = 4, 6
FONT_W, FONT_H = 16 * GW, 6 * GH
mfont = png(FONT_W, FONT_H, palette=[(255, 255, 255), (0, 0, 0)], alpha=[255, 0],
            pixels=lambda x, y: 1)  # blank (all transparent); replace with real glyphs
w("/mfont.png", mfont)
w("/mfontpal.bin", palette_swap_file(mfont, [[c, (0, 0, 0)] for c in PALS]))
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
# Colour table: RGB and a clash code in byte 3 (kits clash when the shirt codes are equal).
colours = [(0xFFFFFF, 1), (0xCC0000, 2), (0x0000CC, 3), (0x00AA00, 4), (0xFFCC00, 5), (0x111111, 6),
           (0x8800AA, 7), (0xFF7700, 8)]
# The shirt's code also indexes the match radar's colour table (GameEngine.palette, 9 entries).
NCOL = len(colours)
# Leagues 0..4: 18 teams (random matches read teams 0..10 of leagues 0..4, a challenge draws its
# opponent from 0..17). League 5 has 16 teams whose names are texts 129 and 130 of menu01. A season
# needs an even count of at most 22; the table and results lists are sized for 16 and 18.
LEAGUES = [18, 18, 18, 18, 18, 16]


def team(league, t):
    name = "L%d TEAM %02d" % (league + 1, t + 1)
    rec = name.ljust(16, "\0").encode("latin-1")[:16] + ("T%02d" % (t + 1)).encode("latin-1")
    c1, c2 = (t + league) % NCOL, (t + league + 3) % NCOL
    # kit bytes 19..26: home kit 19..22, away kit 23..26:
    # [shorts colour, shirt colour | style << 6, second shirt colour, socks colour]
    rec += bytes([c2, c1 | (t % 3) << 6, c2, c1, c1, c2 | (t % 2) << 6, c1, c2])
    # 27: formation (0..4, the rows of the match's formation table) << 4 | corner taker;
    # 28: penalty taker | free-kick taker << 4 (takers are outfield slots 0..9, vars[5..7])
    rec += bytes([(t % 5) << 4 | 9, 8 | 7 << 4, 60 + (t * 7 + league * 3) % 36])  # 29: strength
    for p in range(20):
        pname = ("P%d" % (p + 1)).encode("latin-1")
        role = 0 if p == 0 else (1 if p < 5 else (2 if p < 9 else 3))
        rec += bytes([(role << 4) | (len(pname) & 15)]) + pname
        s = 20 + (p * 5 + t) % 40  # ten 6-bit stats, five per word
        rec += le32(sum(s << (6 * k) for k in range(5))) + le32(sum((s + 3) << (6 * k) for k in range(5)))
        rec += bytes([p + 1])  # shirt number (low 7 bits)
    return rec


ctab = b"".join(struct.pack("<I", (rgb & 0xFFFFFF) | (code << 24)) for rgb, code in colours)
pos = 1 + 2 * len(LEAGUES) + len(ctab)
league_offs, body = [], b""
teams = [[team(lg, t) for t in range(n)] for lg, n in enumerate(LEAGUES)]
for lg, ts in enumerate(teams):
    league_offs.append(pos + len(body))
    first = pos + len(body) + 1 + 2 * len(ts)
    offs = []
    for t in ts:
        offs.append(first)
        first += len(t)
    body += bytes([len(ts)]) + b"".join(le16(o) for o in offs) + b"".join(ts)
blob = bytes([len(LEAGUES)]) + b"".join(le16(o) for o in league_offs) + ctab + body
assert len(blob) < 65536
w("teamdata.bin", blob)
# Shirt tinted by GameEngine.buildImage: palette entries 0..4 take the kit colours (1 shirt, 2 shorts,
# 4 socks); entry 5 is the transparent background.
w("mshirt.png", png(12, 16, palette=[(0, 0, 0)] * 6, alpha=[255] * 5 + [0],
                    pixels=lambda x, y: 1 if y < 9 else (2 if y < 13 else (4 if x % 6 < 4 else 5))))
for i in range(1, 7):  # league icons
    w("/mlb%02d.png" % i, solid(12, 12, colours[i][0].to_bytes(3, "big")))
for i in range(1, 4):  # "more games" product icons
    w("/mmg%d.png" % i, solid(24, 24, colours[i + 3][0].to_bytes(3, "big")))
w("/congrats.png", solid(120, 80, (255, 204, 0)))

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


def cmd_if(key, op, reg, arg, alt):
    """Conditional command: arg while regs[reg] != 0, otherwise alt."""
    return bytes([0x80 | (key << 4) | op, arg, reg, alt])


def node(fi, x, y, wd, ht):
    return bytes([fi]) + le16(x) + le16(y) + le16(wd) + le16(ht)


def container(x, y, wd, ht, children, elem=None, alt=None, scroll=False):
    """scroll: the children form a list moved by the state's vertical scroll table."""
    fi = (0x80 if elem is not None else 0) | (0x40 if alt is not None else 0) | (0x20 if scroll else 0)
    b = node(fi, x, y, wd, ht) + bytes([len(children)])
    if elem is not None:
        b += bytes([elem])
    if alt is not None:
        b += bytes([alt])
    if scroll:
        b += bytes([0])
    return b + b"".join(children)


def leaf(x, y, wd, ht, elem, fn=0):
    return node(2, x, y, wd, ht) + bytes([elem, fn])


def patch_lit(elem, off, *vals):
    return bytes([elem, off, len(vals)]) + bytes(vals)


def patch_reg(elem, off, reg, n=1):
    return bytes([elem, off, 0x80 | n, reg])


def instance(x, y, tpl, patches=(), item=None):
    """item = (handler, up, down, left, right, [commands]) makes the instance selectable."""
    b = node(0x83 if item else 0x03, x, y, 0, 0) + bytes([tpl, len(patches)]) + b"".join(patches)
    if item:
        hid, up, down, left, right, cmds = item
        packed = (hid << 24) | ((right & 63) << 18) | ((left & 63) << 12) | ((down & 63) << 6) | (up & 63)
        body = b"".join(cmds)
        b += le32(packed) + bytes([len(body)]) + body
    return b


def state(root, has_anim=1, bindings=(), font=0, pal=0, left_text=0, right_text=0, rows=None):
    """bindings: (register, flags, value); flags 0x40 ties the register to vars[value], 0x80 wraps,
    the low six bits are the count used by commands 4 and 5. rows = (count, visible, pitch) gives
    a vertical scroll table: max index count - visible, visible extent, one offset per index."""
    bind = b"".join(bytes([reg, flags]) + le32(val) for reg, flags, val in bindings)
    vs = b"\0"
    if rows:
        n, v, pitch = rows
        body = bytes([n - v]) + le16(v * pitch) + b"".join(le16(k * pitch) for k in range(n - v + 1))
        vs = bytes([len(body)]) + body
    return bytes([font, pal, left_text, right_text, 255, 0x35, has_anim, len(bind)]) + bind + \
        b"\0" + vs + root


def menu_bin(images, elements, fonts, templates, states, start):
    """states: list indexed by state number; the same record object may serve several states."""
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


def txb(texts, buf=512):
    """texts: list of lists of entries (str); missing indices are empty texts."""
    hdr = bytes([0, 0, 6, 0, 0, 0]) + le16(buf)
    pos = len(hdr) + 2 * len(texts)
    tab = b""
    body = b""
    for t in texts:
        tab += le16(pos + len(body))
        rec = bytes([len(t)])
        for e in t:
            eb = e.encode("latin-1") if isinstance(e, str) else e
            assert len(eb) < buf
            rec += le16(len(eb)) + eb
        body += rec
    return hdr + tab + body


def write_txb(screen, texts):
    for k, lang in enumerate(("en", "cz", "pt", "pl", "tr")):  # one file per language code MenuScreen knows
        w("/menu%02d_%s.txb" % (screen, lang), txb(translated(texts, k) if k else texts))


def texts(table):
    """{index: [entries]} -> list with empty texts in the gaps."""
    out = [[] for _ in range(max(table) + 1)]
    for k, v in table.items():
        out[k] = v
    return out


reg = lambda n: "{\x01%c" % (n + 1)   # prints regs[n]
arg = lambda n: "{\x02%c" % (n + 1)   # inserts entry n of text 255

# ---------------------------------------------------------------------------------------------
# Elements, shared by the three screens (index -> record)
# ---------------------------------------------------------------------------------------------
def rect(wd, ht, fill, inner):
    return bytes([5, 1, wd, ht]) + bytes(fill) + bytes(inner) + bytes([0, 0, 0, 0, 0])


def text(wd, ht, txt, entry=0, font=0, pal=0):
    return bytes([7, 1, wd, ht, txt, entry, font, pal, 0])


def wrapped(wd, ht, txt, entry=0, font=0, pal=0):
    return bytes([8, 1, wd, ht, txt, entry, font, pal, 1, 0, 0, 0, 0])


def number(digits, font=0, pal=0):
    return bytes([12, 1, digits, 0, font, pal, 0])


def image(table, variant=0):
    return bytes([3, 1, table, variant])


(E_BG, E_ITEM, E_SEL, E_TITLE, E_LABEL, E_TX0, E_TX1, E_BODY, E_ROW, E_N0, E_N1, E_IMG, E_DOT,
 E_PITCH, E_ARROW, E_FIELD) = range(16)
ELEMENTS = [rect(176, 208, (0, 40, 0), (0, 70, 0)),
            rect(150, 12, (20, 40, 120), (40, 80, 200)),
            rect(150, 12, (200, 150, 0), (255, 210, 60)),
            text(176, 10, 1), text(100, 10, 2), text(70, 10, 0), text(70, 10, 0),
            wrapped(160, 120, 5),
            rect(168, 8, (40, 40, 40), (60, 60, 60)),  # row; its fill may come from a register
            number(3), number(3),
            image(2),  # table and variant patched per instance
            rect(6, 6, (255, 255, 255), (220, 220, 220)),
            rect(166, 102, (0, 110, 0), (0, 130, 0)),
            rect(4, 4, (255, 210, 60), (255, 210, 60)),
            rect(150, 12, (0, 0, 0), (30, 30, 30))]  # text field
IMAGES = [("", "", ""), ("", "", ""), ("/mbg.png", "", ""), ("/mfont.png", "/mfontpal.bin", "/mfont.fnd")]
FONTS = [(3, 6, 8, 1, 2, 0)] * 3  # image table, height, line height, gap, extra spacing, flag

(T_BUTTON, T_OPTION, T_BODY, T_TITLE, T_LINE, T_ROW, T_TROW, T_RROW, T_IMG, T_FIELD) = range(10)
TEMPLATES = [
    # button: label on an item box, which turns into the highlight when selected
    bytes([0, 0]) + container(0, 0, 150, 12, [leaf(4, 2, 140, 8, E_LABEL)], E_ITEM, E_SEL),
    # option row: label + value text
    bytes([0, 0]) + container(0, 0, 150, 12, [leaf(4, 2, 70, 8, E_LABEL), leaf(76, 2, 70, 8, E_TX0)],
                              E_ITEM, E_SEL),
    bytes([0, 0]) + leaf(0, 0, 160, 120, E_BODY, 0),
    bytes([0, 0]) + leaf(0, 0, 176, 10, E_TITLE, 2),
    bytes([0, 0]) + leaf(0, 0, 160, 8, E_TX0, 0),  # one line of text
    # squad row: box (fill from the row's colour register), name, a number
    bytes([0, 0]) + container(0, 0, 168, 8, [leaf(2, 1, 110, 6, E_TX0), leaf(140, 1, 20, 6, E_N0)], E_ROW, E_SEL),
    # table row: name, two numbers
    bytes([0, 0]) + container(0, 0, 168, 7, [leaf(2, 0, 110, 7, E_TX0), leaf(120, 0, 20, 7, E_N0),
                                             leaf(144, 0, 20, 7, E_N1)], E_ROW),
    # result row: home name, goals, goals, away name
    bytes([0, 0]) + container(0, 0, 168, 8, [leaf(2, 0, 70, 8, E_TX0), leaf(74, 0, 12, 8, E_N0),
                                             leaf(88, 0, 12, 8, E_N1), leaf(102, 0, 66, 8, E_TX1)], E_ROW),
    bytes([0, 0]) + leaf(0, 0, 24, 24, E_IMG, 2),  # image at its own size
    # text field: label + the typed text
    bytes([0, 0]) + container(0, 0, 150, 12, [leaf(4, 2, 40, 8, E_LABEL), leaf(46, 2, 100, 8, E_TX0)],
                              E_FIELD, E_SEL),
    bytes([0, 0]) + leaf(0, 0, 120, 80, E_IMG, 2),  # the congratulations picture, /congrats.png's size
]
T_PICTURE = 10


def tx(elem, txt, entry=None, entry_reg=None):
    """Patches pointing a text element at text txt, entry literal or from a register."""
    p = [patch_lit(elem, 3, txt)]
    if entry_reg is not None:
        p.append(patch_reg(elem, 4, entry_reg))
    elif entry is not None:
        p.append(patch_lit(elem, 4, entry))
    return p


def steps(i, n):
    return (-1 if i > 0 else 0), (1 if i < n - 1 else 0)


class Column:
    """A vertical list of selectable items; each method returns the next item's instance bytes."""

    def __init__(self, n, y0=24, pitch=14, x=13):
        self.n, self.y0, self.pitch, self.x, self.i = n, y0, pitch, x, 0
        self.made = []

    def _keep(self, b, cmds, label=None):
        """BACK gives its right-soft-key command to the items made before it, so that key goes back
        whichever item is selected (an item's command byte count sits just before its commands)."""
        b = bytearray(b)
        if label == LABELS.index("BACK"):
            rs = b"".join(c for c in cmds if c[0] >> 4 & 7 == KEY_RSOFT)
            for item, at in self.made:
                item[at] += len(rs)
                item.extend(rs)
        self.made.append((b, len(b) - 1 - len(b"".join(cmds))))
        return b

    def _pos(self):
        i = self.i
        self.i += 1
        return i, self.y0 + self.pitch * i

    def button(self, label, cmds, handler=255):
        i, y = self._pos()
        up, down = steps(i, self.n)
        return self._keep(instance(self.x, y, T_BUTTON, [patch_lit(E_LABEL, 4, label)], (handler, up, down, 0, 0, cmds)),
                          cmds, label)

    def option(self, label, reg_, value_txt, handler=255, entry=None, extra=()):
        """Left/right step the register; the value shows entry regs[reg_] (or entry) of value_txt."""
        i, y = self._pos()
        up, down = steps(i, self.n)
        cmds = [cmd(KEY_LEFT, DEC, reg_), cmd(KEY_RIGHT, INC, reg_)] + list(extra)
        value = tx(E_TX0, value_txt, entry) if entry is not None else tx(E_TX0, value_txt, entry_reg=reg_)
        return self._keep(instance(self.x, y, T_OPTION, [patch_lit(E_LABEL, 4, label)] + value,
                                   (handler, up, down, 0, 0, cmds)), cmds)

    def field(self, label, entry, handler, up, down):
        i, y = self._pos()
        return self._keep(instance(self.x, y, T_FIELD, [patch_lit(E_LABEL, 4, label)] + tx(E_TX0, 255, entry),
                                   (handler, up, down, 0, 0, [])), [])


def line(x, y, txt, entry=None, entry_reg=None, visible_reg=None):
    p = tx(E_TX0, txt, entry, entry_reg)
    if visible_reg is not None:
        p.append(patch_reg(E_TX0, 0, visible_reg))
    return instance(x, y, T_LINE, p)


def img(x, y, table, variant, tpl=T_IMG):
    return instance(x, y, tpl, [patch_lit(E_IMG, 1, table, variant)])


def screen_root(title_entry, items, extra=(), after=()):
    """Title, extra (non-selectable) instances, the items, then nodes that may fail to draw
    (images filled by the code) so that a missing one cannot leave the items deaf."""
    return container(0, 0, 176, 208, [instance(0, 4, T_TITLE, [patch_lit(E_TITLE, 4, title_entry)])]
                     + list(extra) + list(items) + list(after), E_BG)


# ---------------------------------------------------------------------------------------------
# Screen 1: main menu and every pre-match job
# ---------------------------------------------------------------------------------------------
(X_TITLE, X_LABEL, X_ONOFF, X_LANG, X_HELP, X_ABOUT, X_TACTIC, X_FORM, X_LEVEL, X_CHAL, X_ROUND,
 X_RATING, X_RECORD, X_ONLINE, X_MSG, X_NUM, X_LEAGUE) = range(1, 18)
X_DRAW = 20
TITLES = ["MAIN MENU", "OPTIONS", "HELP", "ABOUT", "FRIENDLY", "QUICK MATCH", "SEASON", "NEW SEASON",
          "CHALLENGE", "NEW CHALLENGE", "TRAINING", "EDIT TEAM", "SQUAD", "TACTICS", "SET PIECES", "TABLE",
          "RESULTS", "NEXT MATCH", "FINAL TABLE", "RECORDS", "SAVED", "CONGRATULATIONS", "MORE GAMES",
          "ONLINE", "REGISTER", "LOG IN", "ENTER CODE", "CHOOSE A CODE", "UPLOAD RESULTS", "PLEASE WAIT",
          "RESULT", "DONE", "PRIVACY AND TERMS", "CANCELLED", "KICK OFF", "PLAYER STATS"]
LABELS = ["FRIENDLY", "QUICK MATCH", "SEASON", "CHALLENGE", "TRAINING", "OPTIONS", "HELP", "ABOUT",
          "MORE", "ONLINE", "EXIT", "SOUND", "VIBRATION", "LANGUAGE", "LEVEL", "BACK", "START", "PLAY",
          "LEAGUE", "TEAM", "OPP. LEAGUE", "OPPONENT", "SQUAD", "TACTICS", "SET PIECES", "NEXT MATCH",
          "TABLE", "STATS", "RECORDS", "SAVE", "NEW SEASON", "MAIN MENU", "CONTINUE", "OK",
          "NEW CHALLENGE", "LESSONS 1-6", "LESSONS 7-11", "TACTIC", "FORMATION", "PENALTIES",
          "FREE KICKS", "CORNERS", "DONE", "CONTINUE MATCH", "QUIT MATCH", "REGISTER", "LOG IN",
          "ENTER CODE", "PRIVACY", "WAP SITE", "NAME", "CODE", "UPLOAD", "BUY", "MORE INFO", "CHALLENGE",
          "IF DRAWN", "ATTACK V KEEPER", "FREE KICK PRACTICE", "PENALTY SHOOT-OUT"]
ti = TITLES.index
la = LABELS.index
TX1 = texts({
    X_TITLE: TITLES,
    X_LABEL: LABELS,
    X_ONOFF: ["OFF", "ON"],
    X_LANG: ["ENGLISH", "CESKY", "PORTUGUES", "POLSKI", "TURKCE"],
    X_HELP: ["USE 2 4 6 8 OR THE ARROWS TO MOVE AND 5 OR FIRE TO SELECT. LEFT AND RIGHT CHANGE A VALUE."],
    X_ABOUT: ["VERSION " + reg(200) + "." + reg(201) + "." + reg(202)],
    X_TACTIC: ["DEFENSIVE", "COUNTER", "BALANCED", "NORMAL", "ATTACKING"],
    X_FORM: ["4-4-2", "4-3-3", "3-5-2", "5-3-2", "4-2-3-1"],
    X_LEVEL: ["FULL BOARD", "SIDE BOARD"],
    # challenge page: number, the two teams, the minute and the score to start from (setupChallenge)
    X_CHAL: ["CHALLENGE " + reg(4), arg(0) + " V " + arg(1), "MINUTE " + arg(2), "SCORE " + arg(3)],
    X_ROUND: ["ROUND " + reg(100) + " OF " + reg(101)],
    X_RATING: [reg(10), reg(11)],
    # records: attr[40..51] in regs[0..11] (goals of the user's team are side 0)
    X_RECORD: ["MOST CONCEDED " + reg(0), "MOST SCORED " + reg(2), "WORST RESULT " + reg(6) + "-" + reg(5),
               "BEST RESULT " + reg(10) + "-" + reg(9)],
    # online results, entry regs[0] = result code - 1 (codes of the service; 6 = cancelled)
    X_ONLINE: ["REQUEST REFUSED", "UNKNOWN NAME", "WRONG CODE", "NAME TAKEN", "CODE ALREADY USED", "CANCELLED"],
    X_MSG: ["PLEASE WAIT", "SEASON SAVED", "INPUT CANCELLED", "REQUEST DONE", "CHAMPIONS!",
            "NO LINK FOR THIS GAME", "PRODUCT " + reg(11)],
    X_NUM: [reg(5), reg(6), reg(7)],
    X_LEAGUE: ["LEAGUE %d" % (k + 1) for k in range(len(LEAGUES))],
    X_DRAW: ["DRAW STANDS", "EXTRA TIME", "PENALTIES", "ET, PENALTIES"],
    # league 5: team names and short names come from the texts (setAttrs, prepareMatch)
    129: ["NATION %d" % (t + 1) for t in range(LEAGUES[5])],
    130: ["N%02d" % (t + 1) for t in range(LEAGUES[5])],
})

S = {}
back_to = lambda st: [cmd(KEY_SELECT, GOTO, st), cmd(KEY_RSOFT, GOTO, st)]
back_prev = [cmd(KEY_SELECT, BACK, 0), cmd(KEY_RSOFT, BACK, 0)]
msg = lambda title, entry, cmds: state(screen_root(ti(title), [Column(1, y0=120).button(la("OK"), cmds)],
                                                 [line(8, 60, X_MSG, entry)]))


def main_menu(extras):
    """State 2; setScreen turns it into 3 (one extra entry, handler 138) or 4 (two, 138 and 139).
    Season and challenge go on where they stopped: vars[184] / vars[240] (in regs 20 / 21)."""
    n = 9 + len(extras)
    c = Column(n, y0=18)
    items = [c.button(la("FRIENDLY"), [cmd(KEY_SELECT, GOTO, 12)]),
             c.button(la("QUICK MATCH"), [cmd(KEY_SELECT, GOTO, 13)]),
             c.button(la("SEASON"), [cmd_if(KEY_SELECT, GOTO, 20, 19, 28)]),
             c.button(la("CHALLENGE"), [cmd_if(KEY_SELECT, GOTO, 21, 7, 17)]),
             c.button(la("TRAINING"), [cmd(KEY_SELECT, GOTO, 15)]),
             c.button(la("OPTIONS"), [cmd(KEY_SELECT, GOTO, 8)]),
             c.button(la("HELP"), [cmd(KEY_SELECT, GOTO, 9)]),
             c.button(la("ABOUT"), [cmd(KEY_SELECT, GOTO, 6)])]
    items += [c.button(la(lbl), [], handler=h) for lbl, h in extras]
    items.append(c.button(la("EXIT"), [cmd(KEY_SELECT, CALL, 1)]))
    return state(screen_root(ti("MAIN MENU"), items), bindings=[(20, 0x40, 184), (21, 0x40, 240)])


S[2] = main_menu([])
S[3] = main_menu([("MORE", 138)])
S[4] = main_menu([("MORE", 138), ("ONLINE", 139)])
help_body = lambda txt: [instance(8, 24, T_BODY, [patch_lit(E_BODY, 3, txt)])]
S[6] = state(screen_root(ti("ABOUT"), [Column(1, y0=180).button(la("BACK"), back_to(2))], help_body(X_ABOUT)),
             has_anim=0)
S[9] = state(screen_root(ti("HELP"), [Column(1, y0=180).button(la("BACK"), back_to(2))], help_body(X_HELP)),
             has_anim=0)

# Options: sound, vibration, language, level (vars 0, 1, 2, 238); leaving saves the record and
# reloads the texts when the language changed, so BACK writes the bindings back.
c = Column(5)
S[8] = state(screen_root(ti("OPTIONS"), [
    c.option(la("SOUND"), 0, X_ONOFF, handler=33),
    c.option(la("VIBRATION"), 1, X_ONOFF, handler=35),
    c.option(la("LANGUAGE"), 2, X_LANG),
    c.option(la("LEVEL"), 3, X_LEVEL),
    c.button(la("BACK"), [cmd(KEY_SELECT, GOTO_SAVE, 2), cmd(KEY_RSOFT, GOTO_SAVE, 2)]),
]), bindings=[(0, 0xC2, 0), (1, 0xC2, 1), (2, 0xC5, 2), (3, 0xC2, 238)])

# Pre-match hub (friendly, quick match, challenge): start, or edit the team first.
c = Column(5)
S[10] = state(screen_root(ti("KICK OFF"), [
    c.button(la("START"), [cmd(KEY_SELECT, CALL, 0)]),
    c.button(la("SQUAD"), [cmd(KEY_SELECT, GOTO, 1)]),
    c.button(la("TACTICS"), [cmd(KEY_SELECT, GOTO, 21)]),
    c.button(la("SET PIECES"), [cmd(KEY_SELECT, GOTO, 22)]),
    c.button(la("BACK"), back_to(2)),
]))
c = Column(2)
S[11] = state(screen_root(ti("TRAINING"), [
    c.button(la("START"), [cmd(KEY_SELECT, CALL, 0)]),
    c.button(la("BACK"), back_to(15)),
]))


def team_rows(c, side, handler, cmds=()):
    """League row (register 2 * side) and team row (2 * side + 1); left/right step them and the
    handler's stepSlot checks the team against the league's count and refreshes kits."""
    lg, tm = 2 * side, 2 * side + 1
    names = 255 if side == 0 else 254
    return [c.option(la("LEAGUE") if side == 0 else la("OPP. LEAGUE"), lg, X_LEAGUE, handler, extra=cmds),
            c.option(la("TEAM") if side == 0 else la("OPPONENT"), tm, names, handler, extra=cmds)]


def setup_after(sides=2, y=116):
    """Shirts, league icons and ratings of the set-up states (filled by setupMatch / stepSlot)."""
    out = [line(100, y + 4 + 20 * s, X_RATING, s) for s in range(sides)]
    for s in range(sides):
        out += [img(60, y + 20 * s, 0, s), img(80, y + 2 + 20 * s, 1, s)]
    return out


# Friendly: both teams chosen (handler 29, stepSlot mode 2 keeps them apart); PLAY (handler 2) takes
# the formation and line-up of the team, then the pre-match hub.
# IF DRAWN (register 4, vars[9], which START hands to GameEngine.bonus outside a season): the draw
# stands, extra time, penalties, or extra time then penalties.
draw_rule = lambda c: c.option(la("IF DRAWN"), 4, X_DRAW)
c = Column(7)
friendly_binds = [(0, 0xC6, 230), (1, 0xD2, 200), (2, 0xC6, 232), (3, 0xD2, 201), (4, 0xC4, 9)]
S[12] = state(screen_root(ti("FRIENDLY"), team_rows(c, 0, 29) + team_rows(c, 1, 29) + [draw_rule(c),
    c.button(la("PLAY"), [cmd(KEY_SELECT, GOTO_SAVE, 10)], handler=2),
    c.button(la("BACK"), back_to(2)),
], after=setup_after(y=126)), bindings=friendly_binds)
# Quick match (12-14 draw a random opponent, leagues 0..4, teams 0..10): own team with handler 1,
# whose fire takes the team's formation and line-up.
c = Column(4)
play = [cmd(KEY_SELECT, GOTO_SAVE, 10)]
S[13] = S[14] = state(screen_root(ti("QUICK MATCH"), team_rows(c, 0, 1, play) + [draw_rule(c),
    c.button(la("BACK"), back_to(2))], [line(13, 84, 254, entry_reg=3)], after=setup_after()),
    bindings=[(0, 0xC6, 230), (1, 0xD2, 200), (2, 0x40, 232), (3, 0x40, 201), (4, 0xC4, 9)])
# New challenge (17 clears the progress): the challenge team (vars 241/242, also the match's home
# side 230/200) with handler 38; leagues 0..4 only, a challenge draws its opponent from 18 teams.
c = Column(3)
S[17] = state(screen_root(ti("NEW CHALLENGE"), team_rows(c, 0, 38, [cmd(KEY_SELECT, GOTO_SAVE, 7)]) + [
    c.button(la("BACK"), back_to(2))], after=setup_after(1)),
    bindings=[(0, 0xC5, 230), (0, 0xC5, 241), (1, 0xD2, 200), (1, 0xD2, 242)])
# Challenge page: up/down on the first item (handler 30) fill the scenario of challenge vars[231];
# PLAY (handler 4) takes the team's formation, then the pre-match hub.
c = Column(4, y0=90)
S[7] = state(screen_root(ti("CHALLENGE"), [
    c.button(la("CHALLENGE"), [], handler=30),
    c.button(la("PLAY"), [cmd(KEY_SELECT, GOTO, 10)], handler=4),
    c.button(la("NEW CHALLENGE"), [cmd(KEY_SELECT, GOTO, 17)]),
    c.button(la("BACK"), back_to(2)),
], [line(8, 20 + 12 * k, X_CHAL, k) for k in range(4)]), bindings=[(0, 0x40, 231)])
# Training: two runs of lessons (handlers 34 / 36, game mode 5); vars[194] := 1 so no season or
# challenge set-up applies. The practice modes the same way: handler 25 (mode 2) attacks against the
# opponent's keeper alone, restarting from the centre; 26 (mode 4) a free kick from a random point
# before goal, again after each; 27 (mode 3) a penalty shoot-out, which ends by itself; the other two
# end through QUIT in the pause menu.
c = Column(6)
S[15] = state(screen_root(ti("TRAINING"), [
    c.button(la(lbl), [cmd(KEY_SELECT, SETVAR, 1, 194), cmd(KEY_SELECT, GOTO, 11)], handler=h)
    for lbl, h in (("LESSONS 1-6", 34), ("LESSONS 7-11", 36), ("ATTACK V KEEPER", 25), ("FREE KICK PRACTICE", 26),
                   ("PENALTY SHOOT-OUT", 27))] + [
    c.button(la("BACK"), back_to(2)),
]))

# Squad (0 with the season's player counters, 1 to edit): 20 rows, handlers 5..24 swap two slots
# (the first press marks one, regs[9] = 255 for none); each row's colour is regs[10 + i], its
# number regs[81 + i] (a skill from the team data, or in state 0 the player's season counter).
rows = []
for i in range(20):
    up, down = steps(i, 21)
    patches = [patch_reg(E_ROW, 3, 10 + i, 3), patch_reg(E_ROW, 6, 10 + i, 3), patch_reg(E_N0, 5, 81 + i)]
    rows.append(instance(4, 14 + 9 * i, T_ROW, patches + tx(E_TX0, 255, i),
                         (5 + i, up, down, 0, 0, [cmd(KEY_RSOFT, BACK, 0)])))
rows.append(instance(13, 195, T_BUTTON, [patch_lit(E_LABEL, 4, la("DONE"))], (255, -1, 0, 0, 0, back_prev)))
S[0] = state(screen_root(ti("PLAYER STATS"), rows), bindings=[(9, 0, 255)])
S[1] = state(screen_root(ti("SQUAD"), rows), bindings=[(9, 0, 255)])

# Tactics (21): tactic vars[203] (handler 31) and formation vars[202] (handler 32), both 0..4; the
# pitch shows the ten outfield positions (kinds 2..11) and the three tactic marks (30..32).
pitch = container(5, 66, 166, 102, [leaf(0, 0, 6, 6, E_DOT, k << 2) for k in range(2, 12)] +
                  [leaf(0, 0, 4, 4, E_ARROW, k << 2) for k in (30, 31, 32)], E_PITCH)
c = Column(3, y0=20)
S[21] = state(screen_root(ti("TACTICS"), [
    c.option(la("TACTIC"), 1, X_TACTIC, handler=31),
    c.option(la("FORMATION"), 2, X_FORM, handler=32),
    instance(13, 185, T_BUTTON, [patch_lit(E_LABEL, 4, la("OK"))],
             (255, -1, 0, 0, 0, [cmd(KEY_SELECT, BACK_SAVE, 0), cmd(KEY_RSOFT, BACK_SAVE, 0)])),
], [pitch]), bindings=[(1, 0xC5, 203), (2, 0xC5, 202)])

# Set-piece takers (22): vars[5..7] are outfield slots 0..9, named from the 19 players after the
# keeper (loadSquad(true)). 29 is the same from the match (vars from the running match), shown by
# number, and its DONE goes back into the match (inputSlot 4).
takers_binds = [(5, 0xCA, 5), (6, 0xCA, 6), (7, 0xCA, 7)]
c = Column(4)
S[22] = state(screen_root(ti("SET PIECES"), [c.option(la(lbl), 5 + k, 255) for k, lbl in
                                             enumerate(("PENALTIES", "FREE KICKS", "CORNERS"))] +
                          [c.button(la("OK"), [cmd(KEY_SELECT, BACK_SAVE, 0), cmd(KEY_RSOFT, BACK_SAVE, 0)])]),
              bindings=takers_binds)
S[29] = state(screen_root(ti("SET PIECES"), [
    instance(13, 24 + 14 * k, T_OPTION, [patch_lit(E_LABEL, 4, la(lbl))] + tx(E_TX0, X_NUM, k),
             (255, -1 if k else 0, 1, 0, 0, [cmd(KEY_LEFT, DEC, 5 + k), cmd(KEY_RIGHT, INC, 5 + k)]))
    for k, lbl in enumerate(("PENALTIES", "FREE KICKS", "CORNERS"))] +
    [instance(13, 24 + 14 * 3, T_BUTTON, [patch_lit(E_LABEL, 4, la("DONE"))],
              (255, -1, 0, 0, 0, [cmd(KEY_SELECT, CALL, 4)]))]), bindings=takers_binds)

# Edit team from the match (5): the same editors, then back into the match or quit it.
c = Column(5)
S[5] = state(screen_root(ti("EDIT TEAM"), [
    c.button(la("SQUAD"), [cmd(KEY_SELECT, GOTO, 1)]),
    c.button(la("TACTICS"), [cmd(KEY_SELECT, GOTO, 21)]),
    c.button(la("SET PIECES"), [cmd(KEY_SELECT, GOTO, 22)]),
    c.button(la("CONTINUE MATCH"), [cmd(KEY_SELECT, CALL, 4)]),
    c.button(la("QUIT MATCH"), [cmd(KEY_SELECT, CALL, 3)]),
]))

# Season. 28: new season, league vars[191] and team vars[192] (handler 28 sets it up on fire).
c = Column(3)
S[28] = state(screen_root(ti("NEW SEASON"), team_rows(c, 0, 28, [cmd(KEY_SELECT, GOTO_SAVE, 19)]) + [
    c.button(la("BACK"), back_to(2))]), bindings=[(0, 0xC6, 191), (1, 0xD2, 192)])
# 19: the season's hub; handler 3 (league mode) runs on every tick while an item is selected.
c = Column(10, y0=18)
S[19] = state(screen_root(ti("SEASON"), [
    c.button(la("NEXT MATCH"), [cmd(KEY_SELECT, GOTO, 31)], 3),
    c.button(la("TABLE"), [cmd(KEY_SELECT, GOTO, 26)], 3),
    c.button(la("SQUAD"), [cmd(KEY_SELECT, GOTO, 1)], 3),
    c.button(la("STATS"), [cmd(KEY_SELECT, GOTO, 0)], 3),
    c.button(la("TACTICS"), [cmd(KEY_SELECT, GOTO, 21)], 3),
    c.button(la("SET PIECES"), [cmd(KEY_SELECT, GOTO, 22)], 3),
    c.button(la("RECORDS"), [cmd(KEY_SELECT, GOTO, 20)], 3),
    c.button(la("SAVE"), [cmd(KEY_SELECT, GOTO, 23)], 3),
    c.button(la("NEW SEASON"), [cmd(KEY_SELECT, GOTO, 28)], 3),
    c.button(la("MAIN MENU"), back_to(2), 3),
]))
# 31 / 33: the next fixture (regs 1 / 3 the teams of the season's league, regs 100 / 101 the round).
c = Column(2, y0=150)
S[31] = S[33] = state(screen_root(ti("NEXT MATCH"), [
    c.button(la("PLAY"), [cmd(KEY_SELECT, CALL, 0)]),
    c.button(la("BACK"), back_to(19)),
], [line(8, 20, X_ROUND, 0), line(13, 40, 255, entry_reg=1), line(13, 80, 254, entry_reg=3)],
    after=setup_after()), bindings=[(0, 0x40, 191), (2, 0x40, 191)])


def table_state(title, ok_cmds, extra=()):
    """League table (26, 32): 22 rows of sortPlayers' regs[10 + 6 i ..]: team, points, goal
    difference. 16 show at a time; runAction lowers the scroll limit by 22 - teams, so up/down
    reach the last team and no further."""
    rows = [instance(0, 7 * i, T_TROW, [patch_lit(E_TX0, 3, 255), patch_reg(E_TX0, 4, 10 + 6 * i),
                                        patch_reg(E_N0, 5, 11 + 6 * i), patch_reg(E_N1, 5, 15 + 6 * i)])
            for i in range(22)]
    ok = instance(13, 174, T_BUTTON, [patch_lit(E_LABEL, 4, la("OK"))], (255, 0, 0, 0, 0, ok_cmds))
    return state(screen_root(ti(title), [ok], [container(4, 16, 168, 7 * 16, rows, scroll=True)] + list(extra)),
                 has_anim=0, rows=(22, 16, 7))


S[26] = table_state("TABLE", back_prev)
S[32] = table_state("FINAL TABLE", back_to(2), [line(8, 190, X_MSG, 4, visible_reg=0)])  # regs[0]: champions
# 27: the round's results (the user's from the match, the rest simulated), saved with the round
# counted; CONTINUE leads to the final table after the last round (regs[0]), else to the hub. Eight
# pairs show at a time; runAction lowers the limit by (22 - teams) / 2.
S[27] = state(screen_root(ti("RESULTS"), [
    instance(13, 174, T_BUTTON, [patch_lit(E_LABEL, 4, la("CONTINUE"))],
             (255, 0, 0, 0, 0, [cmd_if(KEY_SELECT, GOTO, 0, 32, 19)]))],
    [container(4, 16, 168, 9 * 8, [
        instance(0, 9 * i, T_RROW, [patch_lit(E_TX0, 3, 255), patch_reg(E_TX0, 4, 10 + 4 * i),
                                    patch_reg(E_N0, 5, 12 + 4 * i), patch_reg(E_N1, 5, 13 + 4 * i),
                                    patch_lit(E_TX1, 3, 255), patch_reg(E_TX1, 4, 11 + 4 * i)])
        for i in range(11)], scroll=True)]), has_anim=0, rows=(11, 8, 9))
S[23] = msg("SAVED", 1, back_prev)
# 20: records of the season (attr[40..51]); each line shows while its flag regs[12..15] is set.
S[20] = state(screen_root(ti("RECORDS"), [Column(1, y0=180).button(la("BACK"), back_prev)],
                          [line(8, 24 + 24 * k, X_RECORD, k, visible_reg=12 + k) for k in range(4)] +
                          [line(16, 34 + 24 * k, 255, entry_reg=(1, 3, 7, 11)[k], visible_reg=12 + k)
                           for k in range(4)]))
# 34: congratulations (the 8th won challenge): /congrats.png in image table 2.
S[34] = state(screen_root(ti("CONGRATULATIONS"), [Column(1, y0=180).button(la("OK"), back_to(2))],
                          [img(28, 40, 2, 0, T_PICTURE)]))

# More games (50 both links, 51 the second only, 52 the first only, 53 none; checkTeam picks one).
# Handlers 53 / 54 set the link of the shown product on every tick, left/right change the product;
# CALL 5 saves and opens platformUrl. Handler 55 is for state 53, where it keeps the selection.
prod = [img(76, 30, 18, 0), line(8, 60, X_MSG, 6)]


def more_games(links, back_handler):
    c = Column(len(links) + 1, y0=90)
    items = [c.button(la(lbl), [cmd(KEY_SELECT, CALL, 5)], h) for lbl, h in links]
    items.append(c.button(la("BACK"), back_to(2), back_handler))
    return state(screen_root(ti("MORE GAMES"), items, prod + ([] if links else [line(8, 140, X_MSG, 5)])),
                 bindings=[(12, 0, 1)])


S[50] = more_games([("BUY", 53), ("MORE INFO", 54)], 53)
S[51] = more_games([("MORE INFO", 54)], 54)
S[52] = more_games([("BUY", 53)], 53)
S[53] = more_games([], 55)

# Online account (FW-Enabled: 1). 35: the entry for a player not registered yet (vars[199] = 0).
c = Column(6)
S[35] = state(screen_root(ti("ONLINE"), [
    c.button(la("REGISTER"), [cmd(KEY_SELECT, GOTO, 40)]),
    c.button(la("LOG IN"), [cmd(KEY_SELECT, GOTO, 41)]),
    c.button(la("ENTER CODE"), [cmd(KEY_SELECT, GOTO, 42)]),
    c.button(la("PRIVACY"), [cmd(KEY_SELECT, GOTO, 38)]),
    c.button(la("WAP SITE"), [cmd(KEY_SELECT, CALL, 7)]),
    c.button(la("BACK"), back_to(2)),
]))
# 40 / 41 / 42 open the phone's input form on entry; the same fields can be typed on the canvas
# (saveSlotOp: on 40 the fields are selections 0 and 4, on 41 selections 0 and 1).
text_field = lambda y, label, entry, up, down: instance(13, y, T_FIELD, [patch_lit(E_LABEL, 4, la(label))] +
                                                    tx(E_TX0, 255, entry), (50, up, down, 0, 0, [cmd(KEY_RSOFT, GOTO, 35)]))
button_at = lambda y, label, up, down, cmds: instance(13, y, T_BUTTON, [patch_lit(E_LABEL, 4, la(label))],
                                                      (255, up, down, 0, 0, cmds))
# selections in tree order 0..4, shown as NAME, CODE, PRIVACY, ENTER CODE, BACK
S[40] = state(screen_root(ti("REGISTER"), [
    text_field(24, "NAME", 0, 0, 4),
    button_at(52, "PRIVACY", 3, 1, [cmd(KEY_SELECT, GOTO, 38), cmd(KEY_RSOFT, GOTO, 35)]),
    button_at(66, "ENTER CODE", -1, 1, [cmd(KEY_SELECT, GOTO, 42), cmd(KEY_RSOFT, GOTO, 35)]),
    button_at(80, "BACK", -1, 0, back_to(35)),
    text_field(38, "CODE", 1, -4, -3),
]))
c = Column(3)
S[41] = state(screen_root(ti("LOG IN"), [
    c.field(la("NAME"), 0, 51, 0, 1),
    c.field(la("CODE"), 1, 51, -1, 1),
    c.button(la("BACK"), back_to(35)),
]))
c = Column(2)
S[42] = state(screen_root(ti("ENTER CODE"), [
    c.field(la("CODE"), 0, 56, 0, 1),
    c.button(la("BACK"), back_to(35)),
]))
# 43: the codes of the account (text 255); handler 57 steps regs[0] and redeems the one shown.
S[43] = state(screen_root(ti("CHOOSE A CODE"), [
    instance(13, 24, T_OPTION, [patch_lit(E_LABEL, 4, la("CODE"))] + tx(E_TX0, 255, entry_reg=0),
             (57, 0, 1, 0, 0, [cmd(KEY_RSOFT, GOTO, 2)])),
    button_at(38, "BACK", -1, 0, back_to(2)),
]))
c = Column(2)
S[44] = state(screen_root(ti("UPLOAD RESULTS"), [
    c.button(la("UPLOAD"), [], 60),
    c.button(la("BACK"), back_to(2)),
]))
# 48: busy; the right soft key cancels (MenuScreen.tick), so no item is needed.
S[48] = state(screen_root(ti("PLEASE WAIT"), [], [line(8, 60, X_MSG, 0)]), has_anim=0)
# 36: a result, message regs[0]; OK (handler 58) returns to where the request came from.
S[36] = state(screen_root(ti("RESULT"), [Column(1, y0=120).button(la("OK"), [], 58)],
                          [line(8, 60, X_ONLINE, entry_reg=0)]))
S[37] = msg("DONE", 3, back_to(2))
S[39] = msg("CANCELLED", 2, back_to(2))
# 38: the privacy and terms addresses from FW-PrivacyURL / FW-TermsURL (text 255).
S[38] = state(screen_root(ti("PRIVACY AND TERMS"), [Column(1, y0=180).button(la("BACK"), back_prev)],
                          [line(8, 30, 255, 0), line(8, 50, 255, 1)]))

N_STATES1 = 54
states1 = [S.get(i, S[2]) for i in range(N_STATES1)]  # states without a job share the main menu record
# Image tables: 0 shirts and 1 league icons (filled by the code), 2 background (/congrats.png in
# state 34), 3 the font, 18 the "more games" product icon (filled by the code).
IMAGES1 = IMAGES + [("", "", "")] * 14 + [("/mmg1.png", "", "")]
w("/menu01.bin", menu_bin(IMAGES1, ELEMENTS, FONTS, TEMPLATES, states1, 2))
write_txb(1, TX1)

# ---------------------------------------------------------------------------------------------
# Screen 2: first-run questions (state 0 sound, state 1 language)
# ---------------------------------------------------------------------------------------------
TX2 = [[], ["ENABLE SOUND?", "LANGUAGE"], ["YES", "NO", "LANGUAGE", "OK"], ["OFF", "ON"],
       ["ENGLISH", "CESKY", "PORTUGUES", "POLSKI", "TURKCE"]]
c = Column(2)
s2_sound = state(screen_root(0, [
    c.button(0, [cmd(KEY_SELECT, CALL, 1)]),
    c.button(1, [cmd(KEY_SELECT, CALL, 0)]),
]))
c = Column(2)
s2_lang = state(screen_root(1, [
    c.option(2, 0, 4),
    c.button(3, [cmd(KEY_SELECT, GOTO_SAVE, 0)]),
]), bindings=[(0, 0xC5, 0)])
w("/menu02.bin", menu_bin(IMAGES, ELEMENTS, FONTS, TEMPLATES, [s2_sound, s2_lang], 0))
write_txb(2, TX2)

# ---------------------------------------------------------------------------------------------
# Screen 3: pause and period breaks (0; 5 outside friendly and league play), full time (4),
# lesson text (2), loading hint (6), messages (1, 3)
# ---------------------------------------------------------------------------------------------
TX3 = [[] for _ in range(35)]
TX3[1] = ["PAUSED", "HALF TIME", "EXTRA TIME", "EXTRA TIME HALF TIME", "PENALTIES", "FULL TIME"]  # entry vars[1]
TX3[2] = ["CONTINUE", "QUIT", "SUBSTITUTIONS", "SET PIECES", "SOUND", "VIBRATION", "LEVEL"]
TX3[3] = ["OFF", "ON"]
TX3[4] = ["FULL BOARD", "SIDE BOARD"]
TX3[10] = [arg(0) + " " + reg(102) + "-" + reg(103) + " " + arg(1)]  # full time: names and goals
TX3[11] = ["FULL TIME", "HALF TIME", "FULL TIME", "EXTRA TIME HALF TIME", "END OF EXTRA TIME"]  # summary: entry vars[1]
# vars[2] = 22, vars[3] = the level: what tools/gen_files.py's lesson scripts wait for
TX3[22] = ["LESSON 1: MOVING. PRESS AN ARROW KEY (OR 2, 4, 6, 8) TO RUN WITH THE BALL. THE LEFT SOFT KEY"
           " PAUSES.",
           "LESSON 2: SPRINT. PRESS * OR # TO PUSH THE BALL AHEAD AND RUN AFTER IT.",
           "LESSON 3: SHORT PASS. TAP 5 QUICKLY TO PASS TO THE TEAM-MATE NEAR YOU.",
           "LESSON 4: SHOOTING. TAP THE RIGHT SOFT KEY QUICKLY TO SHOOT AT GOAL.",
           "LESSON 5: LONG PASS. HOLD 5 FOR A MOMENT TO PASS TO A TEAM-MATE FAR AWAY.",
           "LESSON 6: POWER SHOT. HOLD THE RIGHT SOFT KEY FOR A MOMENT TO SHOOT HARD FROM OUTSIDE THE BOX.",
           "LESSON 7: TACKLING. THE OTHER TEAM HAS THE BALL. PRESS THE RIGHT SOFT KEY TO TACKLE AND WIN"
           " IT BACK.",
           "LESSON 8: CROSSING. RUN DOWN THE WING WITH AN ARROW KEY, THEN HOLD 5 FOR A MOMENT TO"
           " CROSS INTO THE BOX.",
           "LESSON 9: ONE-TWO. TAP 5 TO PASS TO YOUR TEAM-MATE, THEN TAP THE RIGHT SOFT KEY TO SHOOT.",
           "LESSON 10: FREE KICK. HOLD THE RIGHT SOFT KEY FOR A MOMENT TO SHOOT HARD AT GOAL.",
           "LESSON 11: PENALTY. TAP THE RIGHT SOFT KEY QUICKLY TO SHOOT PAST THE KEEPER."]
TX3[27] = ["LOADING..."]  # runAction(3, 6) picks a random entry: needs at least one
# Texts the match code reads from the menu text loaded during a match (screen 3):
TX3[9] = ["{\x01\x65% {\x01\x66%"]          # possession line, regs[100] and regs[101]
TX3[12] = ["{\x02\x01 V {\x02\x02"]         # team names from text 255 entries 0 and 1
# match messages 0..19 (drawOverlay): the restart after a stoppage (throw-in 0, corner 1, goal kick 2,
# free kick 3, after offside 19), the kick-offs (4, 5, extra time 6), "V" between the names (7), the
# period ends (half time 8, won 9, drawn 10, lost 11, penalties 14, extra time's half time 18), the
# cards (12, 13), own goal (15), the goal banner (16: setState(3) fails if it is empty) and a penalty (17)
TX3[13] = ["THROW-IN", "CORNER", "GOAL KICK", "FREE KICK", "KICK OFF", "SECOND HALF", "EXTRA TIME", "V",
           "HALF TIME", "YOU WIN", "DRAW", "YOU LOSE", "YELLOW CARD", "RED CARD", "PENALTIES", "OWN GOAL",
           "GOAL", "PENALTY", "EXTRA TIME HALF TIME", "OFFSIDE"]
TX3[28] = ["{\x02\x01 {\x02\x02"] * 5        # summary lines with text 255 arguments
for t in range(29, 35):
    TX3[t] = ["COMMENT %d" % i for i in range(13)]  # commentary groups, entry = line number
# The lines setMenuChoice picks (the user's side is side 0); the others stay neutral. 29: half time
# behind; 30: the end of a period from full time on; 31: a goal, by the scorer's lead before it
# (-3 or less .. 3 or more); 32: half time (entry 0 with the lead in regs[100]); 33: the kick-off's
# line (season: by the places between the sides in the table; challenge 5; other matches 7); 34: a
# foul (0), a foul with a card (2), a sending-off (3), an own goal (5).
COMMENTS = {
    29: {0: "HALF TIME, AND YOU ARE BEHIND."},
    30: {0: "FULL TIME: A CLEAR WIN.", 1: "FULL TIME: WON BY ONE GOAL.", 2: "FULL TIME: A DRAW WITH FEW GOALS.",
         3: "FULL TIME: A DRAW FULL OF GOALS.", 4: "FULL TIME: THE HALF-TIME LEAD IS GONE.",
         5: "FULL TIME: A DEFEAT.", 6: "A DRAW: EXTRA TIME FOLLOWS.",
         7: "A DRAW: EXTRA TIME, THEN PENALTIES IF STILL LEVEL.", 8: "A DRAW: PENALTIES WILL DECIDE IT.",
         9: "HALF TIME IN EXTRA TIME.", 10: "STILL LEVEL: PENALTIES WILL DECIDE IT.", 11: "END OF EXTRA TIME.",
         12: "THE SHOOT-OUT IS OVER."},
    31: {0: "GOAL! BUT STILL A LONG WAY BEHIND.", 1: "GOAL! NOW ONLY ONE BEHIND.", 2: "GOAL! ALL LEVEL AGAIN.",
         3: "GOAL! THAT GIVES THEM THE LEAD.", 4: "GOAL! TWO CLEAR NOW.", 5: "GOAL! THREE CLEAR NOW.",
         6: "GOAL! ANOTHER ONE IN A ONE-SIDED GAME."},
    32: {0: "HALF TIME, AND YOU LEAD BY " + reg(100) + " GOALS.", 1: "HALF TIME, AND YOU LEAD BY ONE.",
         2: "HALF TIME: LEVEL, WITH FEW CHANCES TAKEN.", 3: "HALF TIME: LEVEL IN A LIVELY GAME."},
    33: {0: "A SIDE FAR ABOVE YOU IN THE TABLE TODAY.", 1: "TWO SIDES CLOSE IN THE TABLE.",
         2: "A FEW PLACES SEPARATE THESE TWO IN THE TABLE.", 3: "A WIDE GAP IN THE TABLE BETWEEN THESE TWO.",
         5: "A CHALLENGE: WIN IT FROM HERE.", 7: "A FRIENDLY MATCH TODAY."},
    34: {0: "A FOUL.", 2: "A FOUL, AND THE REFEREE REACHES FOR A CARD.", 3: "SENT OFF!", 5: "AN OWN GOAL!"},
}
for t, lines in COMMENTS.items():
    for k, v in lines.items():
        TX3[t][k] = v


def s3_title(entry=None, entry_reg=None):
    p = [patch_lit(E_TITLE, 3, 1)] + ([patch_reg(E_TITLE, 4, entry_reg)] if entry_reg is not None
                                      else [patch_lit(E_TITLE, 4, entry)])
    return instance(0, 4, T_TITLE, p)


def s3_menu(edit):
    """CONTINUE (0), with edit: SUBSTITUTIONS (3: screen 1 state 5) and SET PIECES (2: screen 1
    state 29), then sound (handler 1, vars[0]), vibration (4, vars[16]) and level (5, vars[17]),
    which apply on fire, and QUIT (1). The title is entry vars[1]: 0 paused, else the period."""
    options = [(4, 0, 3, 1), (5, 2, 3, 4), (6, 3, 4, 5)]
    c = Column(5 + len(options) - (0 if edit else 2), y0=24)
    items = [c.button(0, [cmd(KEY_SELECT, CALL, 0)])]
    if edit:
        items += [c.button(2, [cmd(KEY_SELECT, CALL, 3)]), c.button(3, [cmd(KEY_SELECT, CALL, 2)])]
    items += [c.option(lbl, r, vt, handler=h) for lbl, r, vt, h in options]
    items.append(c.button(1, [cmd(KEY_SELECT, CALL, 1)]))
    return state(container(0, 0, 176, 208, [s3_title(entry_reg=1)] + items, E_BG),
                 bindings=[(1, 0x40, 1), (0, 0xC2, 0), (2, 0xC2, 16), (3, 0xC2, 17)])


s3_msg = state(container(0, 0, 176, 208, [s3_title(0), Column(1, y0=120).button(0, [cmd(KEY_SELECT, CALL, 0)])], E_BG))
# The summary after each period: the match handles the key; names and goals come from
# buildTextPacket. Its title is entry vars[1] = the period that ended, under the names the match
# draws along the top.
s3_full = state(container(0, 0, 176, 208, [instance(0, 16, T_TITLE, [patch_lit(E_TITLE, 3, 11), patch_reg(E_TITLE, 4, 1)]),
                                          line(8, 60, 10, 0), line(8, 80, 9, 0)],
                          E_BG), has_anim=0, bindings=[(1, 0x40, 1)])
# Lesson text: text vars[2], entry vars[3]; the match itself waits for the key.
s3_lesson = state(container(0, 0, 176, 208, [instance(8, 40, T_BODY, [patch_reg(E_BODY, 3, 2), patch_reg(E_BODY, 4, 3)])],
                            E_BG), has_anim=0, bindings=[(2, 0x40, 2), (3, 0x40, 3)])
s3_hint = state(container(0, 0, 176, 208, [instance(8, 90, T_BODY, [patch_lit(E_BODY, 3, 27), patch_reg(E_BODY, 4, 0)])]),
                has_anim=0)
w("/menu03.bin", menu_bin(IMAGES, ELEMENTS, FONTS, TEMPLATES,
                          [s3_menu(True), s3_msg, s3_lesson, s3_msg, s3_full, s3_menu(False), s3_hint], 6))
write_txb(3, TX3)
print("menu files written to", OUT)
