"""Helpers that write the game's resources into src/main/resources/r (see README)."""
import os, struct, zlib

OUT = os.path.join(os.path.dirname(os.path.abspath(__file__)), '..', 'src', 'main', 'resources', 'r')


def png(width, height, rgba, pixels=None):
    """A PNG of one colour (r, g, b, a), or of pixels: rows of (r, g, b, a)."""
    rows = b''.join(b'\0' + b''.join(struct.pack('4B', *(pixels[y][x] if pixels else rgba))
                                     for x in range(width)) for y in range(height))

    def chunk(kind, data):
        return struct.pack('>I', len(data)) + kind + data + struct.pack('>I', zlib.crc32(kind + data))
    return (b'\x89PNG\r\n\x1a\n' + chunk(b'IHDR', struct.pack('>IIBBBBB', width, height, 8, 6, 0, 0, 0))
            + chunk(b'IDAT', zlib.compress(rows)) + chunk(b'IEND', b''))


def write(name, data):
    with open(os.path.join(OUT, name), 'wb') as f:
        f.write(data)


def image(rid, width, height, rgba=(0, 0, 0, 0)):
    write('%d.png' % rid, png(width, height, rgba))


def data_bytes(rid, values):
    write('%d.b' % rid, bytes(v & 255 for v in values))


def data_shorts(rid, values):
    write('%d.s' % rid, b''.join(struct.pack('>h', v) for v in values))


def data_ints(rid, values):
    write('%d.i' % rid, b''.join(struct.pack('>i', v) for v in values))


def two_colour(width, height, colour, pixels):
    """An image in decodeImage's two-colour format: pixels 1 in colour, 0 transparent (magenta)."""
    out = [width >> 8, width, height >> 8, height, 1, 255, 0, 255] + list(colour)
    i, n = 0, len(pixels)
    while i < n:
        ones = zeros = 0
        while i < n and pixels[i] == 1 and ones < 15:
            ones, i = ones + 1, i + 1
        while i < n and pixels[i] == 0 and zeros < 15:
            zeros, i = zeros + 1, i + 1
        out.append(ones << 4 | zeros)
    return out
