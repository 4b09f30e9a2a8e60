package gt.asistec.toolbox.util;

import java.util.ArrayList;
import java.util.List;

/**
 * Creación de accesos directos (.lnk) en Windows vía PowerShell/WScript.Shell.
 */
public final class ShortcutUtil {

    private ShortcutUtil() {}

    private static boolean isWindows() {
        return "windows".equals(PlatformUtil.osKey());
    }

    /** Escapa comillas simples para un literal PowerShell entre comillas simples. */
    private static String escape(String s) {
        // A null becomes an empty literal. Doubling the quote is how a single-quoted PowerShell
        // string holds one, so it's becomes 'it''s'.
        return s == null ? "" : s.replace("'", "''");
    }

    /**
     * Crea acceso(s) directo(s) para 'target'.
     * @param desktop  acceso en el Escritorio del usuario
     * @param startMenu acceso en el menú Inicio del usuario
     */
    public static void createWindows(String name, boolean desktop, boolean startMenu,
                                     String target, String arguments, String workingDir, String iconPath) {
        if (!isWindows()) return;
        // With neither location requested there is nothing to create, and the foreach list below
        // is never empty.
        if (!desktop && !startMenu) return;
        if (name == null || name.isBlank()) return;

        // Rutas destino (se resuelven en PowerShell para respetar carpetas reales del usuario)
        List<String> dests = new ArrayList<>();
        // The Start Menu entry goes first, the Desktop second. Each name is escaped because it is
        // placed inside a quoted Join-Path argument.
        if (startMenu) dests.add("(Join-Path $progs '" + escape(name) + ".lnk')");
        if (desktop)   dests.add("(Join-Path $desk '"  + escape(name) + ".lnk')");

        // A blank value leaves the whole assignment out, so the shortcut keeps its default
        // arguments and icon.
        String argsLine = (arguments == null || arguments.isBlank()) ? ""
                : "$s.Arguments='" + escape(arguments) + "';";
        String iconLine = (iconPath == null || iconPath.isBlank()) ? ""
                : "$s.IconLocation='" + escape(iconPath) + "';";

        String script =
                "$w=New-Object -ComObject WScript.Shell;" +
                "$progs=[Environment]::GetFolderPath('Programs');" +
                "$desk=[Environment]::GetFolderPath('Desktop');" +
                "foreach($p in @(" + String.join(",", dests) + ")){" +
                  "$s=$w.CreateShortcut($p);" +
                  "$s.TargetPath='" + escape(target) + "';" +
                  argsLine +
                  "$s.WorkingDirectory='" + escape(workingDir) + "';" +
                  "$s.Description='" + escape(name) + "';" +
                  iconLine +
                  "$s.Save();" +
                "}";
        PowerShellUtil.run(script);
    }

    /** Elimina los accesos directos del Escritorio y del menú Inicio con ese nombre. */
    public static void removeWindows(String name) {
        // Both locations are always tried, whichever were created. Test-Path skips a missing file
        // instead of raising an error.
        if (!isWindows() || name == null || name.isBlank()) return;
        String n = escape(name);
        String script =
                "$progs=[Environment]::GetFolderPath('Programs');" +
                "$desk=[Environment]::GetFolderPath('Desktop');" +
                "foreach($p in @((Join-Path $progs '" + n + ".lnk'),(Join-Path $desk '" + n + ".lnk'))){" +
                  "if(Test-Path -LiteralPath $p){Remove-Item -LiteralPath $p -Force}" +
                "}";
        PowerShellUtil.run(script);
    }
}
