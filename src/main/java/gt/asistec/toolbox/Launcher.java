package gt.asistec.toolbox;

/**
 * Clase de arranque del JAR: el lanzador de Java no acepta como Main-Class una
 * subclase de {@code Application} cuando JavaFX va en el class path.
 */
public class Launcher {
    public static void main(String[] args) {
        MainApp.main(args);
    }
}
