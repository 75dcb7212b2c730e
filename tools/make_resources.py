#!/usr/bin/env python3
"""Writes Program's resources into src/main/resources: blank placeholder art (every sprite, frame
and backdrop one flat colour) in the layouts the game's readers expect, and the 27 strings.
Run from the project root: python3 tools/make_resources.py"""
import struct

OUT = "src/main/resources/"


def image(width, height, colours, frames=1, pixels=None):
    """Header (105, format 2, width and height little-endian, frames, palette size - 1), the
    palette as big-endian shorts, then one byte a pixel: frame i all in colour i."""
    head = struct.pack("<BBHHBB", 105, 2, width, height, frames, len(colours) - 1)
    palette = b"".join(struct.pack(">H", c) for c in colours)
    return head + palette + (pixels or b"".join(bytes([i]) * (width * height) for i in range(frames)))


def shade(i, alpha=0):
    """A 12-bit colour for entry i, distinct for neighbours, with an alpha nibble for 4444."""
    return alpha << 12 | (3 + i * 5) % 16 << 8 | (7 + i * 3) % 16 << 4 | (11 + i * 7) % 16


# The sprite sheet: 20 sprites of 16x16, sprite = map tile or item kind.
TILES = {0: 0x000, 1: 0x666, 3: 0x840, 4: 0x221, 5: 0xEEE, 14: 0xE22, 15: 0x22E, 16: 0xEE2}
sprites = [TILES.get(i, shade(i)) for i in range(20)]
scr = image(16, 16, sprites, 20)
scr += image(16, 16, [0xFFFF], 1)                                 # hit marker, drawn as 4444
scr += image(5, 5, [0xF000 | shade(i) for i in range(12)], 12)    # digits 0-9, minus, plus
scr += image(16, 16, [shade(i, 15) for i in range(19)], 19)       # player by weapon tier, monsters
scr += image(32, 32, [shade(i + 19, 15) for i in range(5)], 5)    # bosses, kinds 90-94
scr += image(32, 32 * 25, [shade(i + 24) for i in range(25)],     # portraits 0-24
             1, b"".join(bytes([i]) * 1024 for i in range(25)))
open(OUT + "scr.bin", "wb").write(scr)

# Backdrops 0 title, 1 new game, 2 entry, 3 boss killed, 4 death, 5 victory, 6 loading.
for n, colour in enumerate([0x236, 0x253, 0x433, 0x552, 0x500, 0x770, 0x111]):
    open(OUT + "t%d.bin" % n, "wb").write(image(176, 220, [colour]))

TEXTS = [
    "方向键或2/4/6/8行走，走向怪物即攻击。", "站在装备上按5换上；7用伤药，9用仙药。",
    "拿到钥匙打开锁着的门，走下楼梯进入更深的暗牢。", "每十层有首领把守，击败它才会出现楼梯。",
    "选择", "空", "行走与战斗", "物品", "下楼", "首领",
    "关于", "排行榜", "", "说明", "确定", "下页", "返回", "删除", "退出", "", "菜单",
    "继续", "放弃", "你倒下了", "继续游戏将失去5%的经验。", "输入名字", "回到游戏",
]
for n in range(6):
    with open(OUT + "lang%d.dat" % n, "wb") as f:
        for text in TEXTS:
            data = text.encode("utf-8")
            f.write(struct.pack(">H", len(data)) + data)
