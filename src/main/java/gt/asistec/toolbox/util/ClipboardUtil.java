package gt.asistec.toolbox.util;

import javafx.scene.input.Clipboard;

/** Lectura del portapapeles (botones de pegar). */
public final class ClipboardUtil {

    private ClipboardUtil() {}

    /** Texto del portapapeles, o null si no hay texto. */
    public static String readText() {
        Clipboard cb = Clipboard.getSystemClipboard();
        return cb.hasString() ? cb.getString() : null;
    }
}
