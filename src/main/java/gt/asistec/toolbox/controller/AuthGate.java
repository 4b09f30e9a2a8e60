package gt.asistec.toolbox.controller;

import gt.asistec.toolbox.service.AuthService;
import gt.asistec.toolbox.util.AppIcon;
import gt.asistec.toolbox.util.ThemeAccent;

import java.net.URL;

import javafx.fxml.FXMLLoader;
import javafx.scene.Scene;
import javafx.scene.paint.Color;
import javafx.stage.Stage;
import javafx.stage.StageStyle;

/**
 * Confirmación con contraseña para las acciones sensibles de apps.
 *
 * Sin sesión en memoria la acción se ejecuta directamente. Con sesión se abre la ventana
 * de contraseña; si esa ventana no se puede abrir, la acción se cancela.
 */
public final class AuthGate {

    /**
     * Static helper only; no instances.
     */
    private AuthGate() {}

    /**
     * @param title        título de la ventana (p. ej. "Confirmar actualización")
     * @param hint         explicación de qué se va a hacer
     * @param confirmLabel texto del botón de confirmación
     * @param onConfirmed  se ejecuta tras verificar la contraseña, o de inmediato si no hay sesión
     */
    public static void confirm(String title, String hint, String confirmLabel, Runnable onConfirmed) {
        // With no session there is no password to check, so the action runs at once on the calling
        // thread.
        if (!AuthService.isLoggedIn()) {
            onConfirmed.run();
            return;
        }
        AppActionController win = openAuthWindow();
        if (win == null) {
            // No se abrió la ventana de contraseña: la acción se cancela en vez de ejecutarse sin confirmar.
            System.err.println("AuthGate: no se pudo abrir la ventana de contraseña; acción cancelada por seguridad.");
            return;
        }
        // The window is already showing at this point. onConfirmed is handed over and runs only
        // after the password is verified there.
        win.setToolboxIdentity();
        win.beginAuthCustom(title, hint, confirmLabel, onConfirmed);
    }

    /**
     * Returns null on any failure, such as a missing FXML or a load error. confirm treats null as
     * a cancel.
     */
    private static AppActionController openAuthWindow() {
        try {
            URL fxml = AuthGate.class.getResource("/gt/asistec/toolbox/fxml/app-action.fxml");
            FXMLLoader loader = new FXMLLoader(fxml);
            Scene scene = new Scene(loader.load());
            URL css = AuthGate.class.getResource("/gt/asistec/toolbox/css/dark-theme.css");
            if (css != null) scene.getStylesheets().add(css.toExternalForm());
            ThemeAccent.apply(scene);
            // Transparent fill and stage style let the FXML draw its own frame. It is kept on top
            // so the prompt stays visible over other windows.
            scene.setFill(Color.TRANSPARENT);

            AppActionController ctrl = loader.getController();
            Stage stage = new Stage(StageStyle.TRANSPARENT);
            stage.setScene(scene);
            stage.setAlwaysOnTop(true);
            stage.setResizable(false);
            AppIcon.apply(stage);
            stage.show();
            // Centering happens after show, once the stage has taken its size from the loaded
            // scene.
            stage.centerOnScreen();
            return ctrl;
        } catch (Exception e) {
            System.err.println("Error abriendo ventana de confirmación: " + e.getMessage());
            return null;
        }
    }
}
