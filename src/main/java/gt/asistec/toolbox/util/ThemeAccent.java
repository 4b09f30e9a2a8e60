package gt.asistec.toolbox.util;

import gt.asistec.toolbox.config.AppConfig;
import gt.asistec.toolbox.service.AuthService;

import javafx.scene.Parent;
import javafx.scene.Scene;

/**
 * Acento visual según el canal de la sesión activa (por defecto azul, LTS verde,
 * Insider ámbar, Developer violeta). Se expone como la variable CSS "-acc".
 */
public final class ThemeAccent {

    private ThemeAccent() {}

    /** Hex del canal vigente; azul por defecto si no hay sesión o canal. */
    public static String color() {
        // The channel is consulted only with an active session. A logged-out user always gets the
        // default blue.
        String channel = AuthService.isLoggedIn() ? AppConfig.channel() : null;
        if (channel == null) return "#2a7ef0";
        // Matching ignores case. Unknown channel names fall back to the default blue.
        return switch (channel.toLowerCase()) {
            case "lts"       -> "#2faf6e";
            case "insider"   -> "#d9952a";
            case "developer" -> "#8b5cf6";
            default          -> "#2a7ef0";
        };
    }

    /** Define la variable CSS -acc en la escena dada. */
    public static void apply(Scene scene) {
        if (scene != null) apply(scene.getRoot());
    }

    /** Define la variable CSS -acc en el nodo raíz dado. */
    public static void apply(Parent root) {
        // setStyle replaces the root's entire inline style, so any other inline rule on the root
        // is dropped.
        if (root != null) root.setStyle("-acc: " + color() + ";");
    }
}
