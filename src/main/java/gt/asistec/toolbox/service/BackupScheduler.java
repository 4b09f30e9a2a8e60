package gt.asistec.toolbox.service;

import gt.asistec.toolbox.model.AppManifest;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

/**
 * Respaldo automático de apps (24 h). Para cada app instalada con autoBackup=true,
 * un hilo daemon cada 24 h llama a BackupService.backup(appId).
 *
 * Una app que falla se loguea y no detiene a las demás. Llamar a start() más de
 * una vez no crea un segundo scheduler.
 */
public class BackupScheduler {

    private static final long INITIAL_DELAY_SEC = 60;          // 1 min tras el arranque
    private static final long PERIOD_HOURS      = 24;          // luego cada 24 h

    /**
     * This stays null until start(). start() returns early once it is set, so each instance has at
     * most one executor.
     */
    private ScheduledExecutorService exec;

    public void start() {
        if (exec != null) return;
        exec = Executors.newSingleThreadScheduledExecutor(r -> {
            Thread t = new Thread(r, "backup-scheduler");
            t.setDaemon(true);   // no impide que la app salga
            return t;
        });
        // The first run is 60 s after start(), then every 24 × 3600 = 86400 s. A single thread
        // means runs never overlap, and a late run delays the next one.
        exec.scheduleAtFixedRate(this::runOnce,
                INITIAL_DELAY_SEC, PERIOD_HOURS * 3600, TimeUnit.SECONDS);
    }

    public void shutdown() {
        // shutdownNow interrupts a backup in progress. exec stays non-null, so a later start()
        // does nothing.
        if (exec != null) exec.shutdownNow();
    }

    private void runOnce() {
        // Everything is caught because an exception escaping a scheduleAtFixedRate task cancels
        // all later runs.
        try {
            if (!AuthService.isLoggedIn()) return;   // sin sesión no se puede subir

            for (String appId : InstallerService.installedAppIds()) {
                try {
                    AppManifest m = InstallerService.loadManifest(appId);
                    if (m == null || !m.autoBackup) continue;   // app sin auto-respaldo: omitir
                    BackupService.backup(appId);
                    System.out.println("✓ Respaldo automático subido: " + appId);
                } catch (Exception e) {
                    System.err.println("Respaldo automático falló para " + appId + ": " + e.getMessage());
                }
            }
        } catch (Exception e) {
            System.err.println("Ciclo de respaldo automático falló: " + e.getMessage());
        }
    }
}
