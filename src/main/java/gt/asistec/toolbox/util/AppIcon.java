package gt.asistec.toolbox.util;

import java.awt.Taskbar;
import java.awt.Toolkit;
import java.net.URL;

import javafx.scene.image.Image;
import javafx.stage.Stage;

/** Ícono de la app en la barra de tareas / dock y en las ventanas. */
public final class AppIcon {

    private static final URL ICON = AppIcon.class.getResource("/gt/asistec/toolbox/images/tray-icon.png");

    private AppIcon() {}

    /** Ícono de la barra de tareas / dock, donde {@link Taskbar} lo soporta. */
    public static void applyTaskbar() {
        try {
            if (ICON != null && Taskbar.isTaskbarSupported()
                    && Taskbar.getTaskbar().isSupported(Taskbar.Feature.ICON_IMAGE)) {
                Taskbar.getTaskbar().setIconImage(Toolkit.getDefaultToolkit().getImage(ICON));
            }
        } catch (Exception e) {
            System.err.println("No se pudo aplicar el ícono de la barra de tareas: " + e.getMessage());
        }
    }

    public static void apply(Stage stage) {
        if (ICON != null && stage != null) stage.getIcons().add(new Image(ICON.toExternalForm()));
    }
}
