package gt.asistec.toolbox.service;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;

import gt.asistec.toolbox.config.AppConfig;
import gt.asistec.toolbox.controller.AppActionController;
import gt.asistec.toolbox.model.AppInfo;
import gt.asistec.toolbox.model.AppManifest;
import gt.asistec.toolbox.model.Artifact;
import gt.asistec.toolbox.model.ToolboxRelease;
import gt.asistec.toolbox.ui.SelfUpdateToast;
import gt.asistec.toolbox.util.DownloadFormat;
import gt.asistec.toolbox.util.PlatformUtil;
import gt.asistec.toolbox.util.VersionComparator;

import java.awt.TrayIcon;
import java.io.InputStream;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Instant;
import java.util.ArrayDeque;
import java.util.Deque;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

import javafx.application.Platform;

public class UpdateService {

    /**
     * This is null until start() runs.
     */
    private static UpdateService instance;

    /** Obtiene la instancia singleton del servicio */
    public static UpdateService get() {
        return instance;
    }
    private static final int CHECK_INTERVAL_MINUTES = 30;
    private static final int REMIND_INTERVAL_MINUTES = 5;

    /**
     * One daemon thread runs every task in turn and does not keep the JVM alive on exit.
     */
    private final ScheduledExecutorService scheduler = Executors.newSingleThreadScheduledExecutor(r -> {
        Thread t = new Thread(r, "update-checker");
        t.setDaemon(true);
        return t;
    });

    private TrayService trayService;
    private final AtomicInteger pendingCount = new AtomicInteger(0);
    private final AtomicBoolean selfUpdating = new AtomicBoolean(false);
    private final AppRegistryService registryService = new AppRegistryService();

    /** Auto-update pendiente: descargado y verificado, listo para aplicar. */
    public record PendingUpdate(String version, String changelog, Path file) {}

    private final Map<String, PendingUpdate> ready = new ConcurrentHashMap<>();
    /** Versión por la que ya se mostró aviso de "actualización lista" (por app). */
    private final Set<String> notified = ConcurrentHashMap.newKeySet();

    // ---- Orquestación del update silencioso + snooze ----
    private final Map<String, Instant> snoozedUntil = new ConcurrentHashMap<>();
    private final Deque<AppInfo> promptQueue = new ArrayDeque<>();
    private final AtomicBoolean promptShowing = new AtomicBoolean(false);
    /** Minutos que la alerta se silencia al pulsar "Recordar en 30 minutos". */
    private static final long SNOOZE_MINUTES = Long.getLong("asistec.snoozeMinutes", 30L);

    /** Actualización lista para una app (o null si no hay/verificada). */
    public PendingUpdate pendingUpdate(String appId) {
        return ready.get(appId);
    }

    /** true si hay actualización verificada lista para instalar. */
    public boolean isUpdateReady(String appId) {
        PendingUpdate p = ready.get(appId);
        // A recorded update whose file was deleted does not count as ready.
        return p != null && p.file() != null && Files.exists(p.file());
    }

    /** La app quedó actualizada → ya no está pendiente. */
    public void clearPending(String appId) {
        // Only the ready entry is removed. The notified key stays, so the same version is not
        // announced again.
        ready.remove(appId);
    }

    public void start(TrayService tray) {
        this.trayService = tray;
        instance = this;
        announceSelfUpdateIfJustUpdated();
        // Primera revisión inmediata, luego cada 30 minutos
        scheduler.scheduleAtFixedRate(this::checkUpdates, 0, CHECK_INTERVAL_MINUTES, TimeUnit.MINUTES);
        scheduler.scheduleAtFixedRate(this::remindIfPending, REMIND_INTERVAL_MINUTES, REMIND_INTERVAL_MINUTES, TimeUnit.MINUTES);
    }

    public void notifyTray(String title, String message, TrayIcon.MessageType type) {
        if (trayService != null) {
            trayService.showNotification(title, message, type);
        }
    }

    /**
     * Tras un reinicio, si justo acabamos de actualizar el propio ToolBox
     * (la versión instalada coincide con la última que lanzamos a actualizar),
     * avisa al usuario en español y registra el resultado en History.
     */
    private void announceSelfUpdateIfJustUpdated() {
        String attempted = AppConfig.get(AppConfig.LAST_SELFUPDATE_ATTEMPT, "");
        // The notice only appears when the recorded attempt equals the running version. Any other
        // value, including empty, means no self-update just finished.
        if (attempted.isBlank() || !attempted.equals(AppConfig.TOOLBOX_VERSION)) return;
        HistoryService.record(SelfUpdateService.TOOLBOX_APP_ID, "AsisTec ToolBox", "UPDATE", AppConfig.TOOLBOX_VERSION, true, null);
        // "Actualización silenciosa": si está activa, no se muestra el globo de éxito.
        if (!AppConfig.silentUpdate()) {
            String resumen = changelogResumen(AppConfig.TOOLBOX_VERSION);
            String msg = "Ya estás en la v" + AppConfig.TOOLBOX_VERSION
                    + (resumen.isBlank() ? " — más fresco que nunca." : ". Novedad: " + resumen);
            notifyTray("AsisTec ToolBox se actualizó", msg, TrayIcon.MessageType.INFO);
        }
        // Limpiar el marcador para que no se repita el aviso.
        AppConfig.set(AppConfig.LAST_SELFUPDATE_ATTEMPT, "");
        // If the save fails, the marker may survive on disk and the notice could repeat on the
        // next start.
        try { AppConfig.save(); } catch (Exception ignored) {}
    }

    /** Primer punto ("resumen") de la novedad de una versión, según changelog.json. */
    private String changelogResumen(String version) {
        // An empty string comes back when the resource is missing, cannot be parsed, or has no
        // entry with a non-empty items list for this version.
        try (InputStream in = getClass().getResourceAsStream("/gt/asistec/toolbox/changelog.json")) {
            if (in == null) return "";
            List<Map<String, Object>> versions =
                    MAPPER.readValue(in, new TypeReference<List<Map<String, Object>>>() {});
            for (Map<String, Object> v : versions) {
                if (version.equals(String.valueOf(v.get("version")))
                        && v.get("items") instanceof List<?> items && !items.isEmpty()) {
                    return String.valueOf(items.get(0));
                }
            }
        } catch (Exception ignored) {}
        return "";
    }

    /** Fuerza una revisión inmediata (desde el botón del dashboard) */
    public void checkNow() {
        scheduler.submit(this::checkUpdates);
    }

    public int getPendingCount() {
        return pendingCount.get();
    }

    public void shutdown() {
        scheduler.shutdownNow();
    }

    private static final ObjectMapper MAPPER = new ObjectMapper();

    private void checkUpdates() {
        // The self-update check catches its own exceptions, so it never blocks the app check
        // below.
        checkToolboxSelfUpdate();
        try {
            List<AppInfo> apps;
            if (AuthService.isLoggedIn()) {
                try {
                    apps = registryService.loadFromServer();
                } catch (AppRegistryService.SessionExpiredException revoked) {
                    // Sesión revocada/inválida: limpiar sesión y avisar (no caer al mock).
                    try { AuthService.logout(); } catch (Exception ignored) {}
                    pendingCount.set(0);
                    ready.clear();
                    if (trayService != null) {
                        trayService.clearBadge();
                        trayService.showNotification("Sesión cerrada",
                                "Tu cuenta de AsisTec ya no está activa. Inicia sesión nuevamente.",
                                TrayIcon.MessageType.WARNING);
                    }
                    return;
                } catch (Exception netErr) {
                    // Error de red/servidor: usar mock como respaldo (en silencio)
                    apps = registryService.loadFromMock();
                }
            } else {
                apps = registryService.loadFromMock();
            }

            long updates = apps.stream().filter(AppInfo::hasUpdate).count();
            pendingCount.set((int) updates);

            if (updates > 0) {
                trayService.showUpdateBadge((int) updates);
            } else {
                trayService.clearBadge();
            }
            // Descarga + verifica (sha256) las actualizaciones ANTES de instalarlas,
            // para que al instalar sea todo local y no haya que esperar la descarga.
            for (AppInfo app : apps) {
                // Apps are only pre-downloaded when auto-update is on and the update has a
                // non-blank URL.
                if (AppConfig.autoUpdate() && app.hasUpdate() && app.update != null && app.update.url != null && !app.update.url.isBlank()) {
                    ensureDownloaded(app);
                }
            }
            // Heartbeat: reportar esta versión + "última conexión ahora".
            InventoryService.reportHeartbeat();
        } catch (Exception e) {
            // Any exception escaping a scheduleAtFixedRate task would cancel all later runs, so
            // everything is caught and logged here.
            System.err.println("Error buscando actualizaciones: " + e.getMessage());
        }
    }

    /** Descarga (con verificación sha256) una update si aún no está lista. Idempotente por versión. */
    private void ensureDownloaded(AppInfo app) {
        String appId = app.id;
        String version = app.update.version;
        if (version == null || version.isBlank()) return;

        PendingUpdate cur = ready.get(appId);
        // This is idempotent per version. A newer version replaces the entry, and a deleted file
        // is fetched again.
        if (cur != null && version.equals(cur.version()) && cur.file() != null && Files.exists(cur.file())) {
            return; // ya está lista y verificada
        }
        try {
            Path dir = PlatformUtil.getAppDataDir().resolve("updates").resolve(appId);
            Files.createDirectories(dir);
            Path file = dir.resolve(version + ".7z");

            // Si ya quedó descargada y verificada en una pasada anterior (o de una sesión anterior), no repetir.
            if (!Files.exists(file) || !DownloadService.verifyFile(file, app.update.sha256)) {
                // The get() call blocks the single scheduler thread, so downloads run one after
                // another. Checks, reminders and snooze callbacks wait until the download
                // finishes.
                DownloadService.download(app.update.url, app.update.sha256, app.update.signature, file, null).get();
            }
            if (!Files.exists(file)) { System.err.println("[Update] el archivo descargado desapareció: " + file); return; }

            ready.put(appId, new PendingUpdate(version, app.update.changelog, file));
            String key = appId + "@" + version;
            // The key is appId@version. The set lives only in memory, so each version is announced
            // at most once per session, even after clearPending.
            if (notified.add(key)) {
                notifyTray("Actualización lista", app.name + " v" + version + " está lista para actualizar.", TrayIcon.MessageType.INFO);
            }
            // ¡Lista y verificada! Orquestar: silencioso si está cerrada, alerta si está abierta.
            maybeAutoUpdateOrPrompt(app);
        } catch (Exception e) {
            System.err.println("[Update] no se pudo pre-descargar " + appId + " v" + version + ": " + e.getMessage());
        }
    }

    // ===== UPDATE SILENCIOSO + ALERTA =====

    /**
     * Decide qué hacer una vez que la update ya se pre-descargó y verificó.
     * <ul>
     *   <li>Si la app está cerrada → instalar EN SILENCIO (sin prompt).</li>
     *   <li>Si está abierta → mostrar la alerta (una a la vez; el resto en cola).</li>
     *   <li>Respeta snooze. El toolbox se auto-actualiza aparte (no entra acá).</li>
     * </ul>
     */
    private void maybeAutoUpdateOrPrompt(AppInfo app) {
        // Null ids, utilities and the ToolBox itself never enter the prompt or silent-install
        // flow.
        if (app.id == null || app.isUtility() || SelfUpdateService.TOOLBOX_APP_ID.equals(app.id)) return;
        // Snooze vigente → no molestar todavía.
        Instant until = snoozedUntil.get(app.id);
        if (until != null) {
            // A snooze that has not expired skips this app without taking the slot. An expired
            // entry is removed so it stops being checked.
            if (Instant.now().isBefore(until)) return;
            snoozedUntil.remove(app.id);
        }
        // Serializar: un solo prompt/auto-install a la vez; el resto en cola.
        // Bajo el candado de la cola, igual que onPromptClosed: la app no queda en cola sin prompt.
        synchronized (promptQueue) {
            // The flag is tested and set while holding the queue lock, and onPromptClosed clears
            // it and polls under the same lock. This means an app can never sit in the queue while
            // no prompt or install is running to drain it later.
            if (!promptShowing.compareAndSet(false, true)) {
                // The queue is deduplicated by id. Queued apps always passed the null-id check
                // above, so a.id is non-null.
                boolean already = promptQueue.stream().anyMatch(a -> a.id.equals(app.id));
                if (!already) promptQueue.addLast(app);
                return;
            }
        }
        // Resolver dir; necesitamos saber si está abierta para decidir silencioso vs prompt.
        Path installDir;
        try {
            installDir = InstallerService.installedDir(app.id);
        } catch (Exception e) {
            // The slot was claimed above, so every early exit must release it here. Otherwise the
            // queue would stall for the rest of the session.
            onPromptClosed();
            return;
        }
        if (AppProcessService.isRunning(installDir)) {
            // Windows are created on the JavaFX thread. An open app gets the prompt, and a closed
            // one is installed silently.
            Platform.runLater(() -> showUpdatePromptWindow(app));
        } else {
            Platform.runLater(() -> runSilentAutoUpdate(app, installDir));
        }
    }

    /** El prompt/installación de una app terminó → disparar el siguiente de la cola. */
    private void onPromptClosed() {
        AppInfo next;
        synchronized (promptQueue) {
            promptShowing.set(false);
            // The flag is cleared and the next app taken in one locked step. The next app is
            // started outside the lock, because maybeAutoUpdateOrPrompt takes the lock again.
            next = promptQueue.pollFirst();
        }
        if (next != null) maybeAutoUpdateOrPrompt(next);
    }

    /** Abre la ventana en modo alerta. */
    private void showUpdatePromptWindow(AppInfo app) {
        PendingUpdate pending = ready.get(app.id);
        String version = pending != null ? pending.version()
                : (app.update != null ? app.update.version : "");
        String changelog = pending != null ? pending.changelog()
                : (app.update != null ? app.update.changelog : null);

        AppActionController win = AppActionController.openWindow();
        // No window means nothing will ever fire the hidden callback, so the slot is released
        // right away.
        if (win == null) { onPromptClosed(); return; }

        win.setApp(app);
        // Cuando la ventana se cierre sin que el usuario eligiera flujo (X / Alt+F4),
        // desbloquear la cola — el mismo camino que onPromptClosed().
        win.setOnHiddenCallback(this::onPromptClosed);
        win.beginUpdatePrompt(version, changelog,
                "Actualizar",
                () -> onPromptUpdateClicked(win, app),
                "Recordar en 30 minutos",
                () -> scheduleSnooze(app));
    }

    /** Usuario eligió "Actualizar": cerrar la app y aplicar el update con progreso. */
    private void onPromptUpdateClicked(AppActionController win, AppInfo app) {
        win.showProgress();
        win.phase("Cerrando " + app.name + "…");
        win.setProgress(-1);
        win.stats("");
        // Closing the running app can block, so it happens off the FX thread.
        Thread t = new Thread(() -> {
            Path installDir;
            try { installDir = InstallerService.installedDir(app.id); }
            catch (Exception e) {
                Platform.runLater(() ->
                        win.finishError("No se encontró la instalación: " + e.getMessage(), null, null));
                return;
            }
            if (!AppUpdateExecutor.closeIfRunning(installDir)) {
                Platform.runLater(() ->
                        win.finishError(app.name + " sigue abierta. Ciérrala manualmente y presiona \"Reintentar\".",
                                () -> maybeAutoUpdateOrPrompt(app), null));
                return;
            }
            runSilentApply(win, app, installDir);
        }, "prompt-update-close");
        t.setDaemon(true);
        t.start();
    }

    /** "Recordar en 30 minutos": silenciar esta app y reactivar al vencer. */
    private void scheduleSnooze(AppInfo app) {
        HistoryService.record(app.id, app.name, "POSTPONED",
                app.update != null ? app.update.version : null, true, null);
        // With the default of 30 minutes, this sets the snooze to now plus 1800 seconds. It can be
        // overridden with the asistec.snoozeMinutes system property.
        snoozedUntil.put(app.id, Instant.now().plusSeconds(SNOOZE_MINUTES * 60));
        // Al vencer el snooze, reconsiderar (silencioso si ya está cerrada, alerta si sigue abierta).
        scheduler.schedule(() -> maybeAutoUpdateOrPrompt(app), SNOOZE_MINUTES, TimeUnit.MINUTES);
    }

    /** Update SILENCIOSA: app cerrada → abrir ventana en progreso y aplicar. */
    private void runSilentAutoUpdate(AppInfo app, Path installDir) {
        AppActionController win = AppActionController.openWindow();
        if (win == null) { onPromptClosed(); return; }
        win.setApp(app);
        // Misma red de seguridad que el prompt: si el usuario cierra la ventana
        // (X / Alt+F4) antes de que la instalación termine, desbloquear la cola.
        win.setOnHiddenCallback(this::onPromptClosed);
        runSilentApply(win, app, installDir);
    }

    /** Descargar (reutiliza pre-descarga) + apply con progreso en la ventana ya mostrada. */
    private void runSilentApply(AppActionController win, AppInfo app, Path installDir) {
        Platform.runLater(() -> {
            win.showProgress();
            win.phase("Actualizando " + app.name + "…");
            win.setProgress(-1);
            win.stats("");
        });
        Thread t = new Thread(() -> {
            try {
                Artifact art = AppUpdateExecutor.pickFresh(app, f -> f.update, "No hay actualización disponible.");
                // A pre-downloaded file is used only when its sha256 matches the current artifact.
                // Otherwise the update is downloaded into a fresh temp directory.
                Path file = AppUpdateExecutor.cachedIfMatches(app.id, art.sha256);
                if (file == null) {
                    Path tmpDir = Files.createTempDirectory("asistec-autoupd-");
                    Path dest = tmpDir.resolve(app.id + "-update.7z");
                    file = AppUpdateExecutor.downloadWithRetry(app, dest, "Descargando " + app.name + "…", art, f -> f.update, "No hay actualización disponible.", win.asProgressSink());
                }
                AppManifest manifest = AppUpdateExecutor.apply(app, installDir, file, false, win.asProgressSink());
                Platform.runLater(() -> {
                    win.finishOk();
                    notifyTray("Actualización completa",
                            app.name + " se actualizó a la v" + manifest.version + ".", TrayIcon.MessageType.INFO);
                    // Reportar el versionado nuevo al server al instante, sin esperar
                    // la siguiente revisión periódica.
                    InventoryService.reportAsync();
                });
            } catch (Exception e) {
                Platform.runLater(() ->
                        win.finishError("No se pudo actualizar " + app.name + ": " + e.getMessage(),
                                () -> maybeAutoUpdateOrPrompt(app), null));
            }
        }, "silent-auto-update");
        t.setDaemon(true);
        t.start();
    }

    private void checkToolboxSelfUpdate() {
        if (selfUpdating.get()) return;
        // En desarrollo no se auto-actualiza: solo el ToolBox instalado, no la copia dev.
        if (PlatformUtil.isDev()) return;
        try {
            HttpResponse<String> r = ApiService.get("/api/toolbox/latest");
            if (r.statusCode() != 200) return;

            ToolboxRelease latest = ApiService.parseBody(r, ToolboxRelease.class);
            if (latest == null || latest.version == null || latest.url == null) return;

            if (!VersionComparator.isNewer(latest.version, AppConfig.TOOLBOX_VERSION)) return;

            // Anti-bucle: si ya INTENTAMOS auto-actualizar justo a esta misma versión,
            // no reintentar en cada ciclo. Esto pasa si el JAR publicado no tiene el
            // mismo TOOLBOX_VERSION que la versión anunciada.
            if (latest.version.equals(AppConfig.get(AppConfig.LAST_SELFUPDATE_ATTEMPT, ""))) {
                System.out.println("Auto-update suspendido para " + latest.version
                        + ": ya se intentó y la versión instalada no cambió. Revisa que el JAR publicado tenga TOOLBOX_VERSION=" + latest.version + ".");
                return;
            }

            // Only one self-update can run at a time. On success the flag stays set, so later
            // cycles return early at the top of this method.
            if (selfUpdating.compareAndSet(false, true)) {
                // Registrar el intento antes de aplicar la actualización.
                AppConfig.set(AppConfig.LAST_SELFUPDATE_ATTEMPT, latest.version);
                try { AppConfig.save(); } catch (Exception ignored) {}
                if (trayService != null && !AppConfig.silentUpdate()) {
                    trayService.showNotification("AsisTec ToolBox",
                            "Actualizando a la versión " + latest.version + "...",
                            TrayIcon.MessageType.INFO);
                }
                String url = ApiService.resolveUrl(latest.url);
                runSelfUpdateWithProgress(url, latest.sha256, latest.signature, latest.version);
            }
        } catch (Exception e) {
            // An exception thrown before the compare-and-set also lands here, and it clears the
            // flag anyway.
            selfUpdating.set(false);
            System.err.println("Auto-update del ToolBox falló: " + e.getMessage());
        }
    }

    /**
     * Descarga + verifica + aplica la actualización del propio ToolBox, mostrando
     * el toast de progreso. Ante error, el flag se limpia para que el próximo
     * ciclo reintente.
     */
    private void runSelfUpdateWithProgress(String url, String sha256, String signature, String version) {
        // Con "actualización silenciosa" activa, se salta el toast de progreso.
        SelfUpdateToast toast = AppConfig.silentUpdate() ? null : showSelfUpdateToast();

        try {
            SelfUpdateService.applyUpdate(url, sha256, signature, pr -> {
                if (toast != null) {
                    Platform.runLater(() -> {
                        toast.setProgress(pr.fraction());
                        toast.setStats(DownloadFormat.stats(pr));
                    });
                }
            });
        } catch (Throwable dlErr) {
            // Error al descargar/verificar: liberar el flag para reintentar en el
            // próximo ciclo y mostrar el error en el toast.
            selfUpdating.set(false);
            // Clearing the marker lets the next cycle retry the same version. It also keeps the
            // restart check from announcing an update that never happened.
            AppConfig.set(AppConfig.LAST_SELFUPDATE_ATTEMPT, "");
            try { AppConfig.save(); } catch (Exception ignored) {}
            HistoryService.record(SelfUpdateService.TOOLBOX_APP_ID, "AsisTec ToolBox", "UPDATE", version, false, dlErr.getMessage());
            System.err.println("Auto-update del ToolBox falló: " + dlErr.getMessage());
            if (toast != null) {
                Platform.runLater(() ->
                        toast.showError("No se pudo descargar la actualización. Se reintentará."));
            }
        }
    }

    /** Crea el toast en el FX thread y devuelve la referencia (esperando, ≤10s). */
    private SelfUpdateToast showSelfUpdateToast() {
        // The one-element array carries the result out of the lambda.
        final SelfUpdateToast[] holder = new SelfUpdateToast[1];
        CountDownLatch ready = new CountDownLatch(1);
        Platform.runLater(() -> {
            try {
                holder[0] = SelfUpdateToast.show();
            } catch (Exception e) {
                System.err.println("No se pudo mostrar el toast de actualización: " + e.getMessage());
            } finally {
                ready.countDown();
            }
        });
        try {
            // This must not be called on the FX thread. If it were, the runLater task could not
            // run until the wait timed out, and null would be returned. A null toast just means no
            // progress is shown.
            ready.await(10, TimeUnit.SECONDS);
        } catch (InterruptedException ie) {
            Thread.currentThread().interrupt();
        }
        return holder[0];
    }

    /**
     * While any update is pending, this repeats every 5 minutes.
     */
    private void remindIfPending() {
        int count = pendingCount.get();
        if (count > 0) {
            trayService.showNotification(
                "Recordatorio — Actualizaciones pendientes",
                count + " aplicación(es) esperando actualización. Abra AsisTec ToolBox para instalar.",
                TrayIcon.MessageType.WARNING
            );
        }
    }
}
