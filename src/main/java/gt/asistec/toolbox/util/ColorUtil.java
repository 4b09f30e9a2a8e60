package gt.asistec.toolbox.util;

import javafx.scene.image.Image;
import javafx.scene.image.PixelReader;
import javafx.scene.paint.Color;

/**
 * Utilidades de color para personalizar ventanas según el ícono de una app.
 */
public final class ColorUtil {

    private ColorUtil() {}

    /** Cantidad de grupos de tono (de 15° cada uno). */
    private static final int HUE_BUCKETS = 24;
    /** Lado máximo muestreado: en imágenes grandes se salta con un paso. */
    private static final int MAX_SAMPLES_PER_SIDE = 64;

    private static final double MIN_ALPHA      = 0.5;
    private static final double MIN_SATURATION = 0.25;
    private static final double MIN_BRIGHTNESS = 0.15;

    /**
     * Color saturado más frecuente de la imagen: descarta píxeles transparentes,
     * grises y casi negros, agrupa el resto por tono y devuelve el promedio del
     * grupo más poblado. Null si la imagen no está cargada o no hay tal color.
     */
    public static Color dominant(Image img) {
        if (img == null || img.isError() || img.getProgress() < 1.0) return null;
        PixelReader reader = img.getPixelReader();
        int w = (int) img.getWidth();
        int h = (int) img.getHeight();
        if (reader == null || w <= 0 || h <= 0) return null;

        int step = Math.max(1, Math.max(w, h) / MAX_SAMPLES_PER_SIDE);
        int[] count = new int[HUE_BUCKETS];
        double[] sumR = new double[HUE_BUCKETS];
        double[] sumG = new double[HUE_BUCKETS];
        double[] sumB = new double[HUE_BUCKETS];

        for (int y = 0; y < h; y += step) {
            for (int x = 0; x < w; x += step) {
                Color c = reader.getColor(x, y);
                if (c.getOpacity() < MIN_ALPHA) continue;          // transparente
                if (c.getSaturation() < MIN_SATURATION) continue;  // casi gris
                if (c.getBrightness() < MIN_BRIGHTNESS) continue;  // casi negro
                int b = (int) (c.getHue() / 360.0 * HUE_BUCKETS) % HUE_BUCKETS;
                count[b]++;
                sumR[b] += c.getRed();
                sumG[b] += c.getGreen();
                sumB[b] += c.getBlue();
            }
        }

        int best = -1;
        for (int i = 0; i < HUE_BUCKETS; i++) {
            if (count[i] > 0 && (best < 0 || count[i] > count[best])) best = i;
        }
        if (best < 0) return null;
        int n = count[best];
        return Color.color(sumR[best] / n, sumG[best] / n, sumB[best] / n);
    }

    /** Limita v al rango [min, max]. */
    public static double clamp(double v, double min, double max) {
        return Math.max(min, Math.min(max, v));
    }

    /** Color en formato "#rrggbb" (sin alfa). */
    public static String hex(Color c) {
        return String.format("#%02x%02x%02x",
                (int) Math.round(c.getRed() * 255),
                (int) Math.round(c.getGreen() * 255),
                (int) Math.round(c.getBlue() * 255));
    }
}
