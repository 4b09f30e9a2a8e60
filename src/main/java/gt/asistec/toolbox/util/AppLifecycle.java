package gt.asistec.toolbox.util;

import javafx.application.Platform;

/** Cierre ordenado del ToolBox. */
public final class AppLifecycle {

    private AppLifecycle() {}

    /**
     * Termina el programa: JavaFX llama a {@code MainApp.stop()} y, como el ícono de la
     * bandeja (AWT) mantiene viva la JVM, el proceso se cierra poco después.
     */
    public static void exit() {
        Platform.exit();
        Thread t = new Thread(() -> {
            try { Thread.sleep(2000); } catch (InterruptedException ignored) {}
            System.exit(0);
        }, "app-exit");
        t.setDaemon(true);
        t.start();
    }
}
