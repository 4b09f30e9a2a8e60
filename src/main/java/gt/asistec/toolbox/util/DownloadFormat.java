package gt.asistec.toolbox.util;

import gt.asistec.toolbox.service.DownloadService;

import java.util.Locale;

/** Texto libre bajo las barras de progreso: velocidad y volumen, sin porcentajes. */
public final class DownloadFormat {

    private static final double MB = 1024.0 * 1024.0;

    private DownloadFormat() {}

    /** "4.2 MB/s · 238/450 MB", o "Descargando 238 MB" si el total es desconocido. */
    public static String stats(DownloadService.Progress p) {
        if (p.totalBytes() <= 0) return "Descargando " + mb(p.bytesRead()) + " MB";
        return String.format(Locale.ROOT, "%.1f MB/s · %s/%s MB",
                p.bytesPerSec() / MB, mb(p.bytesRead()), mb(p.totalBytes()));
    }

    /** Megabytes: con un decimal por debajo de 10 MB, enteros por encima. */
    private static String mb(long bytes) {
        double v = bytes / MB;
        return v < 10 ? String.format(Locale.ROOT, "%.1f", v) : String.valueOf(Math.round(v));
    }
}
