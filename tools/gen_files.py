"""Writes /files.bin, /logos.bin and the other named in-match resources with placeholder content
that the loaders accept, into the folder given as argv[1].

Pack layout (GameUtils.readEntry): 2 spare bytes, LE16 entry count, one LE16 size per entry,
then the entries back to back. Sizes are 16-bit, so no entry may exceed 65535 bytes.
"""
import math
import re
import os
import struct
import sys

from pngutil import png, palette_swap_file

OUT = sys.argv[1] if len(sys.argv) > 1 else os.path.join(os.path.dirname(__file__), "..", "src", "main", "resources")
os.makedirs(OUT, exist_ok=True)
le16 = lambda v: struct.pack("<H", v & 0xFFFF)
le32 = lambda v: struct.pack("<i", v)


def w(name, data):
    with open(os.path.join(OUT, name.lstrip("/")), "wb") as f:
        f.write(data)


def pack(entries):
    out = b"\0\0" + le16(len(entries)) + b"".join(le16(len(e)) for e in entries) + b"".join(entries)
    assert all(len(e) < 65536 for e in entries)
    return out


def ints(values):
    return b"".join(le32(v) for v in values)


def frames6(n, wd=1, ht=1):
    """Generic frame table: n records of width, height, source x, source y, x offset, y offset."""
    return bytes([wd, ht, 0, 0, 0, 0]) * n


GREY = [(128, 128, 128)] * 16
BLANK_ALPHA = [0] * 16

E = {}
# --- data tables -----------------------------------------------------------------------------
# 0: laneBounds[10][3][3] (start, end, spare; 0..160 from the own goal line), then
#    grid5x6[5][6] (per tactic: percent and offset for each of the three lanes). Unsigned bytes.
lanes = [(8, 60, 0), (40, 110, 0), (90, 150, 0)]
E[0] = bytes(v for _ in range(10) for lane in lanes for v in lane) + bytes([100, 0] * 3) * 5
# 1: animTable[63][8] little-endian ints. Column use in the project: 1 last loop frame,
#    2 release frame, 3 one-shot frame count, 4 ticks per frame (divisor when 3 is 0), 7 next state.
E[1] = ints(v for s in range(63) for v in (s, 7, 4, 8, 1, 0, 0, s))
# 2: atan2 seed: 8 x (start, step), a shared 64-bit increment pattern, 8 diagonal angles.
A = lambda r: math.atan(r) * 128 / math.pi
bits = [1 if round(A((k + 1) / 64)) > round(A(k / 64)) else 0 for k in range(64)]
pattern = bytes(sum(bits[8 * i + j] << (7 - j) for j in range(8)) for i in range(8))
blocks = [(0, 1), (64, -1), (128, -1), (64, 1), (0, -1), (192, 1), (128, 1), (192, -1)]
E[2] = bytes((v & 0xFF) for b in blocks for v in b) + pattern + bytes([32, 0, 96, 0, 224, 0, 160, 0])
# 15: actorFlags[23 states 39..61][7]: anim if facing 0, anim otherwise, arc seed (-1 none,
#     1..3 curves), x offset, z offset, follow-up action, flag bits.
#     After a catch (landings 40, 42, 44, 46 and 53) the keeper holds the ball (29).
E[15] = ints(v for s in range(39, 62) for v in (-1, -1, -1, 0, 0, 29 if s in (40, 42, 44, 46, 53) else 0, 0))
# 38: formation table [5][6]: line count, then players per line (sum 10).
E[38] = ints(v for row in ([3, 4, 4, 2, 0, 0], [3, 4, 3, 3, 0, 0], [3, 3, 5, 2, 0, 0],
                           [3, 5, 3, 2, 0, 0], [4, 4, 2, 3, 1, 0]) for v in row)
# 42: actionTable[18][3]: flags, keeper follow-up action for a left / right aim. Every shot aims
#     at the centre and the keeper dives (39 left, 41 right) once the ball is near.
E[42] = ints(v for _ in range(18) for v in (1, 39, 41))
# 43: 64 little-endian 16-bit sine values, 65536 * sin(n * pi / 128).
E[43] = b"".join(le16(round(65536 * math.sin(n * math.pi / 128))) for n in range(64))
# 44: actionFlags2[104][4]: anim state (-1 keep), mode bits, timer, follow-up action (-1 keep).
#     Actions that walk to the target they are given take it as their waypoint (mode 4); those
#     that only stand or wait stop first (mode 1). 37 and 38 keep the pose their caller set.
#     Follow-ups: the set-piece walk 11 ends in the taker 12, the keeper's rush 84 in the dive at
#     the feet 85, which must end in 26 to gather the ball; every other action ends in 0 (idle).
WALK = (1, 3, 4, 5, 6, 11, 15, 17, 18, 20, 22, 68, 73, 74, 76, 78, 80)
STAND = (0, 12, 14, 16, 21, 23, 24, 25, 29, 30, 32, 72, 77, 79, 81, 83, 86)
NEXT = {11: 12, 84: 85, 85: 26}
act = bytearray()
for a in range(104):
    mode = 4 if a in WALK else 1 if a in STAND else 0
    act += bytes([0xFF if a in (37, 38) else a % 63, mode, 8, NEXT.get(a, 0)])
E[44] = bytes(act)

# --- images (exact byte counts fixed by the code) and their frame tables ---------------------
E[3] = png(16, 16, GREY, BLANK_ALPHA, pad_to=343)
E[5] = frames6(64)
E[6] = png(8, 8, GREY, BLANK_ALPHA, pad_to=202)
E[7] = frames6(64)
E[8] = png(8, 8, GREY, BLANK_ALPHA, pad_to=199)
E[11] = frames6(64)
E[12] = png(16, 16, GREY, BLANK_ALPHA, pad_to=713)
# 13/14: big banner glyphs (text 13 entry 16, e.g. a goal banner): 43 records of 12x16 cells
E[13] = b"".join(bytes([12, 16, (i % 8) * 12, (i // 8) * 16, 0, 0]) for i in range(43))
E[14] = png(96, 96, GREY, BLANK_ALPHA, pad_to=1015)
E[16] = frames6(64)
E[17] = png(32, 16, GREY, BLANK_ALPHA, pad_to=336)
E[18] = png(27, 23, GREY, BLANK_ALPHA, pad_to=210)
E[19] = png(78, 88, GREY, BLANK_ALPHA, pad_to=373)
E[20] = png(23, 19, GREY, BLANK_ALPHA, pad_to=262)  # palette entries 0..4 take the kit colours
E[24] = frames6(64)
E[25] = png(32, 32, GREY, BLANK_ALPHA, pad_to=1497)
E[26] = bytes([6, 6, 0, 0, 6, 6, 6, 0, 6, 6, 12, 0])  # shoot-out markers: empty, missed, scored
E[27] = png(18, 6, GREY, BLANK_ALPHA, pad_to=177)
pitch = png(64, 64, GREY, BLANK_ALPHA, pad_to=23935)
E[30] = palette_swap_file(pitch, [GREY] * 4)  # one variant per seedValue, 0..3 (MenuScreen picks one per match)
E[31] = frames6(64)
E[32] = png(32, 8, GREY, BLANK_ALPHA, pad_to=475)
E[33] = bytes(256)  # menuLayout: consumer missing
ball = png(8, 8, GREY, BLANK_ALPHA, pad_to=0xFD)
E[34] = ball
E[35] = bytes(256)  # blinkFrames: consumer missing
E[36] = png(8, 8, GREY, BLANK_ALPHA, pad_to=200)
E[37] = palette_swap_file(ball, [GREY, GREY])  # two variants: ballFrames[0] and [1]
entries = [E.get(i, b"") for i in range(45)]
w("/files.bin", pack(entries))

# --- named files --------------------------------------------------------------------------------
w("/pitch.png", pitch)
w("/pitch.chr", bytes(8568))  # 4284 little-endian tile numbers (126 x 34)
SHEETS = {"00": 0x60AF, "01": 1713, "02": 3843, "03": 1523}
MBN = {"00": 20146, "01": 10318, "02": 16804, "03": 5602}
# the sheet-name prefix spelt in GameEngine.loadStage
PREFIX = re.search(r'"/(\w+)_pg00_"', open(os.path.join(os.path.dirname(__file__), "..", "src", "main", "java", "GameEngine.java")).read()).group(1)
for k, size in SHEETS.items():
    w("/%s_pg%s_0.png" % (PREFIX, k), png(16, 16, GREY, BLANK_ALPHA, pad_to=size))
for k, size in MBN.items():
    nframes = 256
    w("/%s_pg%s_mb.mbn" % (PREFIX, k), bytes([0]) + le16(nframes) + b"\0" + bytes(2 * nframes) + bytes(2 * nframes))
w("/andygray.png", png(16, 16, GREY, BLANK_ALPHA))
logos = [png(64, 32, GREY, BLANK_ALPHA) for _ in range(4)]
w("/logos.bin", pack(logos))
w("/logo0.png", logos[0])
print("logoHeights =", [len(l) for l in logos])
# tutorial: 11 LE32 script lengths, then the scripts of levels 0-10 (runs 0-5 and 6-10), read by
#     GameEngine.update() in game mode 5. Opcodes used: 0 reset the units, 3 side, 1 slot field C D
#     (unit field = C << D; fields 0/1 are x/y in 16.16 on the 96 x 160 pitch, 17 the facing, 128
#     towards the goal at y = 0), 5 slot (that unit takes the ball, which also clears the charges),
#     11 slot 0/1 (receiver of a short / long pass), 9 0 (show the lesson's text, screen 3 text 22),
#     7 kind (wait: 0/1 short/long pass, 2/3 short/long shot, 4 shoot key, 5 a direction, 6 * or #),
#     16 end of the level.
def at(slot, x, y, facing=128):
    return bytes([1, slot, 0, x, 16, 1, slot, 1, y, 16, 1, slot, 17, facing, 0])


def ball_to(slot, x, y):  # our unit in slot, on the ball
    return bytes([0, 3, 0]) + at(slot, x, y) + bytes([5, slot])


def mate(slot, x, y, long_pass):
    return at(slot, x, y) + bytes([11, slot, long_pass])


KEEPER = bytes([3, 1]) + at(0, 48, 2, 0) + bytes([3, 0])


def wait(*kinds):
    return bytes([9, 0]) + b"".join(bytes([7, k]) for k in kinds) + bytes([16])


LESSONS = [ball_to(9, 48, 100) + wait(5),                                 # 0 move
           ball_to(9, 48, 100) + wait(6),                                 # 1 sprint with * or #
           ball_to(9, 48, 100) + mate(10, 64, 90, 0) + wait(0),           # 2 short pass
           ball_to(9, 48, 24) + KEEPER + wait(2),                         # 3 shot
           ball_to(9, 30, 110) + mate(7, 80, 50, 1) + wait(1),            # 4 long pass
           ball_to(9, 48, 50) + KEEPER + wait(3),                         # 5 power shot
           bytes([0, 3, 0]) + at(5, 48, 104) + bytes([3, 1]) + at(9, 48, 100, 0)
           + bytes([5, 9, 3, 0]) + wait(4),                               # 6 tackle
           ball_to(7, 88, 60) + mate(9, 48, 16, 1) + KEEPER + wait(5, 1),  # 7 run and cross
           ball_to(9, 48, 40) + mate(10, 62, 30, 0) + KEEPER + wait(0, 2),  # 8 one-two and shot
           ball_to(9, 48, 40) + KEEPER + wait(3),                         # 9 free kick
           ball_to(9, 48, 12) + KEEPER + wait(2)]                         # 10 penalty
TUTORIAL = ints(len(s) for s in LESSONS) + b"".join(LESSONS)
assert len(TUTORIAL) <= 1245
w("tutorial", TUTORIAL)
# --- sounds (GameEngine.12: "/" + sfxNames[i] + ".wav" as audio/x-wav, "/" + musicNames[0] + ".mid"
#     as audio/midi) ---------------------------------------------------------------------------
def wav(samples=1600, rate=8000):
    data = bytes([0x80]) * samples  # 8-bit unsigned PCM silence
    fmt = struct.pack("<HHIIHH", 1, 1, rate, rate, 1, 8)
    return b"RIFF" + struct.pack("<I", 4 + 8 + len(fmt) + 8 + len(data)) + b"WAVE" + \
        b"fmt " + struct.pack("<I", len(fmt)) + fmt + b"data" + struct.pack("<I", len(data)) + data


def midi():
    trk = bytes([0x00, 0xFF, 0x51, 0x03, 0x07, 0xA1, 0x20,  # tempo 500000 us per beat
                 0x00, 0xC0, 0x00,                          # program 0
                 0x00, 0x90, 0x3C, 0x01,                    # one very quiet note
                 0x60, 0x80, 0x3C, 0x00,                    # off after one beat (96 ticks)
                 0x00, 0xFF, 0x2F, 0x00])                   # end of track
    return b"MThd" + struct.pack(">IHHH", 6, 0, 1, 96) + b"MTrk" + struct.pack(">I", len(trk)) + trk


for n in ("whistle1", "whistle2", "crowd"):
    w("/%s.wav" % n, wav())
w("/music.mid", midi())
print("files written to", OUT)
