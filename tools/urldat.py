"""The jar file /url.dat that the more-games page (menu item -4000, layout 424) reads: a header byte
(bit 7: each entry has a URL, bits 4-6: the entry count), then per entry a 2-byte language code and
the title, text and URL, each as a length byte and UTF-8 bytes. One entry."""
import os

ENTRIES = [('zh', '精彩游戏推荐', '更多好玩的手机游戏，尽在游戏专区。', 'http://www.games.example')]


def field(text):
    data = text.encode('utf-8')
    assert len(data) < 256
    return bytes([len(data)]) + data


data = bytes([0x80 | len(ENTRIES) << 4])
for lang, title, text, url in ENTRIES:
    data += lang.encode('ascii') + field(title) + field(text) + field(url)
with open(os.path.join(os.path.dirname(os.path.abspath(__file__)), '..', 'src', 'main', 'resources', 'url.dat'), 'wb') as f:
    f.write(data)
