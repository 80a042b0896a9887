/*
 * Turns one image into the application's icon set. The image is read from disk or the classpath,
 * its dark or transparent backdrop that touches the border is made see-through, and it is scaled
 * into six square sizes from 16 to 256 pixels. apply, ico and nativeFiles each pass through sizes,
 * which always runs transparentMatte first. The results go onto a window and, where supported, the
 * taskbar; into an ICO byte array holding PNG images; or into PNG files under a user data
 * directory.
 */
package com.rallato.ui;

import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.RenderingHints;
import java.awt.Window;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.List;

import javax.imageio.ImageIO;

/**
 * Builds the application icon in several sizes from one source image.
 */
public final class BrandIcon {
    private BrandIcon() {
    }

    /** Clears the alpha of the dark or transparent area connected to the image border. */
    public static BufferedImage transparentMatte(BufferedImage source) {
        int width = source.getWidth();
        int height = source.getHeight();
        // Drawing the source into a fresh ARGB buffer gives an alpha channel to write into even
        // when the source type has none; the flood fill below still tests the unchanged source
        // pixels.
        var result = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
        var copy = result.createGraphics();
        copy.drawImage(source, 0, 0, null);
        copy.dispose();
        // Pixels are addressed by one index, y * width + x; visited stops a pixel queued twice (a
        // corner, or one reached from two neighbours) from being processed again.
        var visited = new boolean[width * height];
        var pending = new ArrayDeque<Integer>();
        // Every border pixel seeds the queue, so the fill only reaches regions that touch an edge;
        // dark areas enclosed by brighter pixels keep their alpha.
        for (int x = 0; x < width; x++) {
            pending.add(x);
            pending.add((height - 1) * width + x);
        }
        for (int y = 0; y < height; y++) {
            pending.add(y * width);
            pending.add(y * width + width - 1);
        }
        while (!pending.isEmpty()) {
            int item = pending.removeFirst();
            if (visited[item]) {
                continue;
            }
            visited[item] = true;
            int color = source.getRGB(item % width, item / width);
            int red = (color >> 16) & 0xff;
            int green = (color >> 8) & 0xff;
            int blue = color & 0xff;
            // A pixel joins the matte when fully transparent or when its brightest channel is at
            // most 32; e.g. 0xFF101010 (max 16) becomes 0x00101010, keeping its RGB with alpha
            // zero. A pixel that fails the test is still marked visited but queues no neighbours,
            // so it bounds the fill.
            if (color >>> 24 == 0 || Math.max(red, Math.max(green, blue)) <= 32) {
                result.setRGB(item % width, item / width, color & 0x00ffffff);
                // The four bounds checks keep the fill 4-connected and stop it wrapping from the
                // end of one row to the start of the next.
                if (item % width > 0) {
                    pending.add(item - 1);
                }
                if (item % width < width - 1) {
                    pending.add(item + 1);
                }
                if (item >= width) {
                    pending.add(item - width);
                }
                if (item < width * (height - 1)) {
                    pending.add(item + width);
                }
            }
        }
        return result;
    }

    public static List<Image> sizes(BufferedImage original) {
        var source = transparentMatte(original);
        var images = new ArrayList<Image>();
        for (int size : new int[]{16, 32, 48, 64, 128, 256}) {
            var buffered = new BufferedImage(size, size, BufferedImage.TYPE_INT_ARGB);
            var graphics = buffered.createGraphics();
            graphics.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BICUBIC);
            // The longer side is fitted into size - 2, leaving about a pixel of margin; e.g. a
            // 500x400 source at 32 gives scale 0.06 and a 30x24 image drawn at (1, 4). Math.max
            // keeps a very thin side at least one pixel.
            float scale = (size - 2f) / Math.max(source.getWidth(), source.getHeight());
            int width = Math.max(1, Math.round(source.getWidth() * scale));
            int height = Math.max(1, Math.round(source.getHeight() * scale));
            graphics.drawImage(source, (size - width) / 2, (size - height) / 2, width, height, null);
            graphics.dispose();
            images.add(buffered);
        }
        return images;
    }

    /** Builds an ICO container with PNG image data. */
    public static byte[] ico(BufferedImage source) throws IOException {
        var images = sizes(source);
        var encoded = new ArrayList<byte[]>();
        // Total starts with the 6-byte ICO header plus one 16-byte directory entry per image, and
        // each PNG's length is added once encoded, so the buffer is allocated at its exact size.
        int total = 6 + 16 * images.size();
        for (var image : images) {
            var output = new ByteArrayOutputStream();
            ImageIO.write((BufferedImage) image, "png", output);
            encoded.add(output.toByteArray());
            total += output.size();
        }
        // ICO fields are little-endian; the header is reserved 0, type 1 for icons, then the image
        // count.
        var buffer = ByteBuffer.allocate(total).order(ByteOrder.LITTLE_ENDIAN);
        buffer.putShort((short) 0).putShort((short) 1).putShort((short) images.size());
        // The first image starts right after the directory, at 6 + 16 * 6 = 102 bytes for six
        // sizes, and each later offset adds the previous PNG's length.
        int offset = 6 + 16 * images.size();
        for (int index = 0; index < images.size(); index++) {
            int size = images.get(index).getWidth(null);
            // Width and height get one byte each, so 256 is written as 0, which ICO reads as 256;
            // then colour count 0, reserved 0, one plane, 32 bits per pixel, the data length and
            // its offset.
            buffer.put((byte) (size == 256 ? 0 : size))
                    .put((byte) (size == 256 ? 0 : size))
                    .put((byte) 0)
                    .put((byte) 0)
                    .putShort((short) 1)
                    .putShort((short) 32)
                    .putInt(encoded.get(index).length)
                    .putInt(offset);
            offset += encoded.get(index).length;
        }
        for (var bytes : encoded) {
            buffer.put(bytes);
        }
        return buffer.array();
    }

    public static BufferedImage load(Path root) throws IOException {
        // A file at assets/app-icon.png under root takes precedence over the bundled classpath
        // resource.
        var onDisk = root.resolve("assets/app-icon.png");
        if (Files.isRegularFile(onDisk)) {
            return ImageIO.read(onDisk.toFile());
        }
        try (InputStream input = BrandIcon.class.getResourceAsStream("/app-icon.png")) {
            if (input == null) {
                throw new FileNotFoundException("Icône RALLATO introuvable");
            }
            return ImageIO.read(input);
        }
    }

    public static void apply(Window window, Path root) {
        try {
            var images = sizes(load(root));
            window.setIconImages(images);
            try {
                // Taskbar is looked up and called by reflection, so a runtime without it, or a
                // call it rejects (wrapped in InvocationTargetException), lands in the inner catch
                // and leaves only the window icons set.
                var helper = Class.forName("java.awt.Taskbar");
                var supported = helper.getMethod("isTaskbarSupported").invoke(null);
                if (Boolean.TRUE.equals(supported)) {
                    // The taskbar gets the last and largest image, 256 pixels.
                    helper.getMethod("setIconImage", Image.class)
                            .invoke(helper.getMethod("getTaskbar").invoke(null), images.get(images.size() - 1));
                }
            } catch (ReflectiveOperationException ignored) {
                // Taskbar icon unavailable; the window icons stay.
            }
        } catch (Exception caught) {
            // Any other failure, such as a missing icon, is reported only by exception class name
            // and never propagates, so the window keeps whatever icon it had.
            System.err.println("Icône RALLATO : " + caught.getClass().getSimpleName());
        }
    }

    /** Writes each icon size as a PNG file under userdata and returns their absolute paths. */
    public static String[] nativeFiles(Path root, Path userdata) throws IOException {
        var images = sizes(load(root));
        var directory = userdata.resolve("brand-icon-v75");
        Files.createDirectories(directory);
        var result = new String[images.size()];
        for (int index = 0; index < images.size(); index++) {
            BufferedImage image = (BufferedImage) images.get(index);
            var destination = directory.resolve("rallato-" + image.getWidth() + ".png");
            // Each PNG is written to a temporary file in the same directory and then moved over
            // the destination, so a size's file is replaced only by a fully written one.
            var temporary = Files.createTempFile(directory, "icon-", ".png");
            try {
                ImageIO.write(image, "png", temporary.toFile());
                Files.move(temporary, destination, StandardCopyOption.REPLACE_EXISTING);
            } finally {
                // After a successful move the temporary file is gone and this does nothing; after
                // a failed write or move it removes the leftover.
                Files.deleteIfExists(temporary);
            }
            // Paths come back in the order of sizes, smallest (16) first.
            result[index] = destination.toAbsolutePath().toString();
        }
        return result;
    }
}
