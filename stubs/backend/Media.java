// A small replacement for the app's backend, which can't be had here: builds the files it serves
// from its data (PNG images for products and the banner, the H5 bundle zip, the app package).
package backend;

import javax.imageio.ImageIO;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

final class Media {
    private Media() {
    }

    /**
     * A width x height RGB PNG for a name: a colour taken from the name's hash with a lighter
     * diagonal band, so two names give two different images.
     */
    static byte[] png(String name, int width, int height) {
        int hash = name.hashCode();
        int r = 64 + ((hash >>> 16) & 0x7f);
        int g = 64 + ((hash >>> 8) & 0x7f);
        int b = 64 + (hash & 0x7f);
        int plain = r << 16 | g << 8 | b;
        int light = Math.min(255, r + 80) << 16 | Math.min(255, g + 80) << 8 | Math.min(255, b + 80);
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                boolean band = Math.abs(x * height / Math.max(1, width) - y) < Math.max(2, height / 10);
                image.setRGB(x, y, band ? light : plain);
            }
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            ImageIO.write(image, "png", out);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return out.toByteArray();
    }

    /** A zip of the given entries (path -> text), in the given order. */
    static byte[] zip(Map<String, String> entries) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(out)) {
            for (Map.Entry<String, String> e : entries.entrySet()) {
                zip.putNextEntry(new ZipEntry(e.getKey()));
                zip.write(e.getValue().getBytes(StandardCharsets.UTF_8));
                zip.closeEntry();
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return out.toByteArray();
    }

    /** Content type by file name suffix. */
    static String contentType(String name) {
        String lower = name.toLowerCase();
        if (lower.endsWith(".png")) {
            return "image/png";
        } else if (lower.endsWith(".jpg") || lower.endsWith(".jpeg")) {
            return "image/jpeg";
        } else if (lower.endsWith(".gif")) {
            return "image/gif";
        } else if (lower.endsWith(".webp")) {
            return "image/webp";
        } else if (lower.endsWith(".mp4")) {
            return "video/mp4";
        } else if (lower.endsWith(".zip")) {
            return "application/zip";
        } else if (lower.endsWith(".apk")) {
            return "application/vnd.android.package-archive";
        } else if (lower.endsWith(".json")) {
            return "application/json";
        } else if (lower.endsWith(".html")) {
            return "text/html; charset=utf-8";
        }
        return "application/octet-stream";
    }
}
