package gt.asistec.toolbox.util;

/** Comparación numérica de versiones con puntos ("1.10.0" es más nueva que "1.9.2"). */
public final class VersionComparator {

    private VersionComparator() {}

    /** true si {@code candidate} es estrictamente más nueva que {@code current}. */
    public static boolean isNewer(String candidate, String current) {
        if (candidate == null || candidate.isBlank()) return false;
        if (current == null || current.isBlank()) return true;
        int[] a = parts(candidate), b = parts(current);
        for (int i = 0; i < Math.max(a.length, b.length); i++) {
            int x = i < a.length ? a[i] : 0, y = i < b.length ? b[i] : 0;
            if (x != y) return x > y;
        }
        return false;
    }

    /** "0.0.0-dev" -> [0,0,0]: cada parte toma solo sus dígitos iniciales; faltantes = 0. */
    private static int[] parts(String v) {
        String[] raw = v.trim().replaceFirst("^[vV]", "").split("[.-]");
        int[] out = new int[raw.length];
        for (int i = 0; i < raw.length; i++) {
            String digits = raw[i].replaceFirst("^(\\d*).*$", "$1");
            out[i] = digits.isEmpty() ? 0 : Integer.parseInt(digits.length() > 9 ? digits.substring(0, 9) : digits);
        }
        return out;
    }
}
