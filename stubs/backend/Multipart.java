// A small replacement for the app's backend, which can't be had here: reads the file parts of a
// multipart/form-data body (okhttp's MultipartReader splits it).
package backend;

import okhttp3.MediaType;
import okhttp3.MultipartReader;
import okhttp3.ResponseBody;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

final class Multipart {
    private Multipart() {
    }

    /** One file part: its form name, file name, content type and bytes. */
    record Part(String name, String filename, String contentType, byte[] bytes) {
    }

    /** The file parts, in order; a body that is not multipart with a boundary throws BadRequest. */
    static List<Part> files(String contentType, byte[] body) {
        List<Part> files = new ArrayList<>();
        MediaType type = contentType == null ? null : MediaType.parse(contentType);
        try (MultipartReader reader = new MultipartReader(ResponseBody.create(body, type))) {
            for (MultipartReader.Part part = reader.nextPart(); part != null; part = reader.nextPart()) {
                String disposition = part.headers().get("Content-Disposition");
                String name = disposition == null ? null : param(disposition, "name");
                String filename = disposition == null ? null : param(disposition, "filename");
                String partType = part.headers().get("Content-Type");
                byte[] bytes = part.body().readByteArray();
                if (name != null && filename != null) {
                    files.add(new Part(name, filename, partType == null ? "application/octet-stream" : partType, bytes));
                }
            }
        } catch (IOException e) {
            throw new Request.BadRequest("expected a multipart/form-data body: " + e.getMessage());
        }
        return files;
    }

    private static String param(String header, String key) {
        for (String piece : header.split(";")) {
            String p = piece.trim();
            int eq = p.indexOf('=');
            if (eq > 0 && p.substring(0, eq).trim().equalsIgnoreCase(key)) {
                String value = p.substring(eq + 1).trim();
                if (value.length() >= 2 && value.startsWith("\"") && value.endsWith("\"")) {
                    value = value.substring(1, value.length() - 1);
                }
                return value;
            }
        }
        return null;
    }
}
