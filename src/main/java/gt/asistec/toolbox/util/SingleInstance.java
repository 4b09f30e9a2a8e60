package gt.asistec.toolbox.util;

import java.io.IOException;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.nio.channels.OverlappingFileLockException;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.nio.file.StandardWatchEventKinds;
import java.nio.file.WatchEvent;
import java.nio.file.WatchKey;
import java.nio.file.WatchService;
import java.util.concurrent.atomic.AtomicBoolean;

import javafx.application.Platform;

/**
 * Garantía de UNA sola instancia + "traer al frente".
 *
 * Mecanismo (sin puertos, solo stdlib):
 *  1) Lockfile {dataDir}/toolbox.lock con FileChannel.tryLock() (advisory). Como
 *     el SO libera el lock al morir el proceso, no hacen falta pidfiles: un lock
 *     muerto se puede re-tomar limpio.
 *  2) Si otra instancia ya posee el lock → se señaliza escribiendo el archivo
 *     marcador {dataDir}/show.request.
 *  3) La instancia viva VIGILA {dataDir} con WatchService para detectar el
 *     marcador y volver a mostrar su ventana ("traer al frente").
 *
 * FAIL-OPEN: ante cualquier error inesperado (no se pudo crear el dir/lockfile,
 * excepción no anticipada, etc.) se devuelve TRUE (se sigue abriendo).
 * La ÚNICA negativa es la detección explícita de otra instancia ya viva.
 */
public final class SingleInstance {

    private SingleInstance() {}

    // --- Constantes ----------------------------------------------------------
    private static final String LOCK_FILE    = "toolbox.lock";
    private static final String SHOW_REQUEST = "show.request";

    /** Reintentos de tryLock y pausa entre ellos (~2.5 s de tolerancia). */
    private static final int  RETRY_ATTEMPTS = 25;
    /**
     * 25 attempts × 100 ms = 2.5 s before another instance is considered alive.
     */
    private static final long RETRY_SLEEP_MS = 100L;

    // --- Estado a nivel de clase (el lock vive mientras viva el proceso) -----
    private static FileChannel channel;
    private static FileLock lock;
    private static final AtomicBoolean watching = new AtomicBoolean(false);

    private static Path lockPath() { return PlatformUtil.getAppDataDir().resolve(LOCK_FILE); }
    private static Path showPath() { return PlatformUtil.getAppDataDir().resolve(SHOW_REQUEST); }

    // =========================================================================
    // acquire()
    // =========================================================================

    /**
     * true = seguir y abrir la UI (éramos la única instancia, o hubo error y
     * preferimos no bloquear el lanzamiento).
     * false = OTRA instancia ya está viva: llamar signalShow() y terminar SIN UI.
     */
    public static boolean acquire() {
        // crear dataDir; cualquier fallo → fail-open (seguir)
        try {
            Files.createDirectories(PlatformUtil.getAppDataDir());
        } catch (Exception e) {
            System.out.println("SingleInstance: no se pudo crear dataDir (" + e + ") -> fail-open");
            return true;
        }

        try {
            channel = FileChannel.open(lockPath(),
                    StandardOpenOption.CREATE, StandardOpenOption.WRITE, StandardOpenOption.READ);
        } catch (Exception e) {
            System.out.println("SingleInstance: no se pudo abrir lockfile (" + e + ") -> fail-open");
            return true;
        }

        // Retrying lets the lock be taken once a process that is still exiting lets it go within
        // the window.
        for (int i = 0; i < RETRY_ATTEMPTS; i++) {
            try {
                lock = channel.tryLock(); // null = otra instancia viva lo retiene
                if (lock != null) return true; // éramos los primeros → retenerlo y seguir
            } catch (OverlappingFileLockException e) {
                // el lock ya lo retiene este mismo proceso: tolerarlo
                return true;
            } catch (IOException e) {
                // error de E/S: fail-open
                System.out.println("SingleInstance: tryLock IOException (" + e + ") -> fail-open");
                return true;
            }
            try {
                Thread.sleep(RETRY_SLEEP_MS);
            } catch (InterruptedException ie) {
                Thread.currentThread().interrupt();
                return true; // fail-open
            }
        }

        // Agotamos reintentos: otra instancia realmente viva retiene el lock.
        closeQuietly();
        return false;
    }

    // =========================================================================
    // signalShow()
    // =========================================================================

    /** Para usar cuando acquire() == false (antes de salir, sin UI). */
    public static void signalShow() {
        try {
            Files.createDirectories(PlatformUtil.getAppDataDir());
            // The marker is an empty file. TRUNCATE_EXISTING rewrites an existing marker, which
            // raises a MODIFY event, so repeated launches still signal.
            Files.write(showPath(), new byte[0],
                    StandardOpenOption.CREATE, StandardOpenOption.TRUNCATE_EXISTING);
        } catch (Exception e) {
            System.out.println("SingleInstance: no se pudo escribir show.request (" + e + ")");
        }
    }

    /** Consume el marcador de traer-al-frente. true si había marcador. */
    public static boolean consumePendingShow() {
        try {
            // Deleting both checks and consumes the marker, so one marker triggers at most one
            // show.
            return Files.deleteIfExists(showPath());
        } catch (Exception e) {
            return false;
        }
    }

    // =========================================================================
    // startWatching(onShowRequested)
    // =========================================================================

    /**
     * Instancia viva: vigila {dataDir} (WatchService) y, al detectar el marcador
     * show.request, ejecuta onShowRequested en el hilo FX (Platform.runLater).
     * También consume un marcador ya pendiente al iniciar. Corre en un hilo daemon.
     */
    public static void startWatching(Runnable onShowRequested) {
        // compareAndSet guarantees a single watcher thread even if this is called repeatedly.
        if (!watching.compareAndSet(false, true)) return; // ya vigilando

        Thread w = new Thread(() -> watchLoop(onShowRequested), "single-instance-watch");
        // The thread is a daemon so it never keeps the JVM alive after the UI exits.
        w.setDaemon(true);
        w.start();
    }

    private static void watchLoop(Runnable onShowRequested) {
        Path dir = PlatformUtil.getAppDataDir();
        try (WatchService ws = FileSystems.getDefault().newWatchService()) {
            dir.register(ws, StandardWatchEventKinds.ENTRY_CREATE, StandardWatchEventKinds.ENTRY_MODIFY);

            // Marcador que ya estaba pendiente antes de empezar a vigilar.
            if (consumePendingShow()) {
                Platform.runLater(onShowRequested);
            }

            // Bucle sin fin; solo se sale por excepción (p. ej. interrupción).
            while (true) {
                WatchKey key = ws.take();
                boolean hit = false;
                for (WatchEvent<?> ev : key.pollEvents()) {
                    Object ctx = ev.context();
                    // The event context is the file name relative to the watched directory.
                    if (ctx instanceof Path p && SHOW_REQUEST.equals(p.getFileName().toString())) {
                        hit = true;
                    }
                }
                // Without reset() the key is not requeued and no further events arrive.
                key.reset();
                // hit is only a hint. The callback runs only when the delete succeeds, so CREATE
                // plus MODIFY for one write fires once.
                if (hit && consumePendingShow()) {
                    Platform.runLater(onShowRequested);
                }
            }
        } catch (Exception e) {
            // WatchService inactivo: se pierde "traer al frente" con elegancia.
            System.out.println("SingleInstance: WatchService inactivo (" + e + ") -> 'traer al frente' deshabilitado");
        }
    }

    // =========================================================================
    // Liberación del lock
    // =========================================================================

    /** Suelta el lock de forma defensiva (la propia muerte del proceso también lo libera). */
    private static void closeQuietly() {
        try { if (lock != null) lock.release(); } catch (Exception ignored) {}
        try { if (channel != null) channel.close(); } catch (Exception ignored) {}
        // The fields are cleared so the state no longer refers to the closed lock or channel.
        lock = null;
        channel = null;
    }
}
