/*
 * Tests BrandIcon on a tiny ringed image: the matte clears only the dark area connected to the
 * edge, the icon comes in six sizes, the ICO bytes follow the ICO layout with PNG data, an icon
 * under root/assets overrides the built-in one, and each size is written as a PNG file under
 * userdata.
 */
package com.rallato.ui;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.awt.Image;
import java.awt.image.BufferedImage;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import javax.imageio.ImageIO;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class BrandIconTest {
  @TempDir Path dir;

  /** 7×7: a dark border, a bright ring, and a dark centre that the ring encloses. */
  static BufferedImage ringed() {
    // TYPE_INT_RGB starts all black, so row and column 0 and 6 stay 0x000000 and form the dark
    // border.
    BufferedImage image = new BufferedImage(7, 7, BufferedImage.TYPE_INT_RGB);
    for (int y = 1; y < 6; y++) for (int x = 1; x < 6; x++) image.setRGB(x, y, 0xff8040);
    // The centre is set dark after the ring is filled, leaving it fully enclosed by bright pixels.
    image.setRGB(3, 3, 0x101010);
    return image;
  }

  @Test
  void matteClearsOnlyTheDarkAreaJoinedToTheBorder() {
    BufferedImage matte = BrandIcon.transparentMatte(ringed());
    // >>> 24 gives the alpha byte without sign extension: 0 means transparent, 255 means opaque.
    assertEquals(0, matte.getRGB(0, 0) >>> 24);
    assertEquals(0, matte.getRGB(6, 3) >>> 24);
    assertEquals(255, matte.getRGB(1, 1) >>> 24);
    assertEquals(255, matte.getRGB(3, 3) >>> 24, "an enclosed dark pixel keeps its alpha");
  }

  @Test
  void sizesIcoAndNativeFiles() throws Exception {
    List<Image> sizes = BrandIcon.sizes(ringed());
    assertArrayEquals(new int[] {16, 32, 48, 64, 128, 256}, sizes.stream().mapToInt(i -> i.getWidth(null)).toArray());

    ByteBuffer ico = ByteBuffer.wrap(BrandIcon.ico(ringed())).order(ByteOrder.LITTLE_ENDIAN);
    assertEquals(0, ico.getShort(0));
    assertEquals(1, ico.getShort(2));
    assertEquals(6, ico.getShort(4));
    // The PNG data starts after the 6-byte header and six 16-byte directory entries: 6 + 96 = 102.
    int offset = 6 + 16 * 6;
    for (int i = 0; i < 6; i++) {
      int entry = 6 + 16 * i, width = ico.get(entry) & 255, length = ico.getInt(entry + 8);
      // An ICO width byte cannot hold 256, so 0 stands for it in the last entry.
      assertEquals(i == 5 ? 0 : sizes.get(i).getWidth(null), width);
      assertEquals(offset, ico.getInt(entry + 12));
      // 0x89504e47 is the start of the PNG signature.
      assertEquals(0x89504e47, ByteBuffer.wrap(ico.array(), offset, 4).getInt(), "PNG data at the offset");
      offset += length;
    }
    // The data blocks follow each other with no gaps, and the last one ends exactly at the end of
    // the file.
    assertEquals(ico.capacity(), offset);

    Files.createDirectories(dir.resolve("assets"));
    ImageIO.write(ringed(), "png", dir.resolve("assets/app-icon.png").toFile());
    assertEquals(7, BrandIcon.load(dir).getWidth(), "root/assets/app-icon.png wins over the resource");
    // With no override file, the built-in icon is loaded, 256 pixels wide.
    assertEquals(256, BrandIcon.load(dir.resolve("none")).getWidth());
    String[] files = BrandIcon.nativeFiles(dir, dir.resolve("userdata"));
    assertEquals(6, files.length);
    for (int i = 0; i < 6; i++) {
      int size = sizes.get(i).getWidth(null);
      // One file per size, named by size, returned in the same order as sizes().
      assertEquals(dir.resolve("userdata/brand-icon-v75/rallato-" + size + ".png").toString(), files[i]);
      assertEquals(size, ImageIO.read(Path.of(files[i]).toFile()).getWidth());
    }
  }
}
