package dev.brivezo.commander.ui.filePanel.common;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Groups file extensions into the kinds a theme can colour: a theme names the colour of a kind
 * under {@code file-hilight-<kind>}, or of one extension under {@code file-hilight-ext-<extension>}.
 */
public final class FileTypes {

    /**
     * Maps an extension to its full theme key. Filled once in the static block; an extension
     * registered twice keeps the later kind.
     */
    private static final Map<String, String> KINDS = new HashMap<>();

    static {
        register("archive", List.of("zip", "jar", "war", "tar", "gz", "tgz", "bz2", "xz", "7z", "rar", "zst"));
        register("image", List.of("png", "jpg", "jpeg", "gif", "bmp", "svg", "webp", "ico", "tif", "tiff"));
        register("media", List.of("mp3", "wav", "ogg", "flac", "mp4", "mkv", "avi", "mov", "webm"));
        register("document", List.of("txt", "md", "pdf", "doc", "docx", "odt", "xls", "xlsx", "rtf", "csv"));
        register("source", List.of("java", "kt", "py", "js", "ts", "c", "h", "cpp", "rs", "go", "sh",
                "gd", "json", "xml", "yml", "yaml", "html", "css", "properties"));
    }

    private FileTypes() {
    }

    private static void register(String kind, List<String> extensions) {
        extensions.forEach(extension -> KINDS.put(extension, "file-hilight-" + kind));
    }

    /**
     * The theme key colouring files with this lower-case extension.
     *
     * @param lowerExt the extension without the dot, lower case; may be empty
     */
    public static String colorKeyFor(String lowerExt) {
        String kind = KINDS.get(lowerExt);
        // Lookup is exact, so callers must lower-case first. "zip" gives "file-hilight-archive"
        // and "log" gives "file-hilight-ext-log".
        return kind != null ? kind : "file-hilight-ext-" + lowerExt;
    }
}
