package gt.asistec.toolbox.service;

import gt.asistec.toolbox.model.AppInfo;
import gt.asistec.toolbox.model.AppManifest;
import gt.asistec.toolbox.model.Artifact;
import gt.asistec.toolbox.util.DownloadFormat;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.ExecutionException;
import java.util.function.Function;

/**
 * Orquestación compartida de actualizar una app: descargar (con un reintento),
 * aplicar y cerrar antes de tocar si sigue corriendo.
 * <p>Si {@link UpdateService} aún no existe, las consultas de pendientes no
 * tienen efecto.
 */
public class AppUpdateExecutor {

    /**
     * Callback de progreso: fase actual, fracción (0..1) y un texto de estado
     * ya formateado.
     */
    public interface ProgressSink {
        void phase(String label);
        void progress(double fraction);
        /** Estado del paso actual, ya formateado; "" si no aplica. */
        void stats(String text);
    }

    private AppUpdateExecutor() {}

    /**
     * Cierra la instalación por ruta si sigue corriendo. Devuelve {@code true}
     * si ya no queda ningún proceso.
     */
    public static boolean closeIfRunning(Path installDir) {
        // Checked first so a closed install skips closeRunning's 800 ms pause.
        if (!AppProcessService.isRunning(installDir)) return true;
        return AppProcessService.closeRunning(installDir);
    }

    /**
     * Refresca la app desde el registro y devuelve el artefacto elegido por
     * {@code pick}. Copia {@code update} fresco en {@code app}. Lanza
     * {@link IOException} con {@code noneMsg} si no hay artefacto con url.
     */
    public static Artifact pickFresh(AppInfo app,
                                     Function<AppInfo, Artifact> pick,
                                     String noneMsg) throws Exception {
        AppInfo fresh = new AppRegistryService().loadAppFresh(app.id);
        Artifact art = fresh != null ? pick.apply(fresh) : null;
        // A null fresh also ends up here, because art is null in that case.
        if (art == null || art.url == null || art.url.isBlank()) throw new IOException(noneMsg);
        // Only update is copied back. The installer artifacts in app keep their old values.
        if (fresh.update != null) app.update = fresh.update;
        return art;
    }

    /**
     * Ruta de una descarga pendiente, si existe y coincide con el sha dado.
     */
    public static Path cachedIfMatches(String appId, String sha) {
        UpdateService svc = UpdateService.get();
        UpdateService.PendingUpdate pending = svc != null ? svc.pendingUpdate(appId) : null;
        // A pending file is reused only if it exists and its hash verifies. Otherwise, or with no
        // UpdateService, null is returned and the caller downloads again.
        return pending != null && pending.file() != null && Files.exists(pending.file())
                && DownloadService.verifyFile(pending.file(), sha) ? pending.file() : null;
    }

    /**
     * Descarga el artefacto; si el primer intento falla, refresca el artefacto
     * con {@code pick} y vuelve a descargar una sola vez.
     */
    public static Path downloadWithRetry(AppInfo app,
                                         Path dest,
                                         String phase,
                                         Artifact initial,
                                         Function<AppInfo, Artifact> pick,
                                         String noneMsg,
                                         ProgressSink sink) throws Exception {
        try {
            // The first attempt uses the caller's artifact. On failure the registry is re-read,
            // since the url or hash may have changed.
            return doDownload(initial.url, initial.sha256, initial.signature, dest, phase, sink);
        } catch (Exception firstFail) {
            Artifact again;
            try { again = pickFresh(app, pick, noneMsg); }
            catch (Exception reFetch) { throw firstFail; }   // conserva el error original si el refresco también cae
            return doDownload(again.url, again.sha256, again.signature, dest, phase, sink);
        }
    }

    public static Path doDownload(String url, String sha, String signature, Path dest,
                                  String phase,
                                  ProgressSink sink) throws Exception {
        // The sink is optional. Progress and stats are reset so values from a previous phase are
        // not shown.
        if (sink != null) { sink.phase(phase); sink.progress(0); sink.stats(""); }
        try {
            return DownloadService.downloadTracked(url, sha, signature, dest,
                pr -> {
                    if (sink != null) {
                        sink.progress(pr.fraction());
                        sink.stats(DownloadFormat.stats(pr));
                    }
                })
                .get();
        } catch (ExecutionException ee) {
            // Unwraps ExecutionException so the message is the download's own. The cause is kept.
            Throwable c = ee.getCause() != null ? ee.getCause() : ee;
            throw new Exception(c.getMessage(), c);
        }
    }

    /**
     * Aplica el archivo descargado sobre la instalación, con backup previo si hay
     * sesión, y opcionalmente relanza la app.
     */
    public static AppManifest apply(AppInfo app,
                                    Path installDir,
                                    Path file,
                                    boolean relaunchAfter,
                                    ProgressSink sink) throws Exception {
        if (sink != null) { sink.phase("Instalando " + app.name + "…"); sink.progress(0); sink.stats(""); }
        // A backup is taken only with a session. A backup failure is ignored and does not stop the
        // update.
        if (AuthService.isLoggedIn()) {
            try { BackupService.backup(app.id); } catch (Exception ignored) {}
        }

        AppManifest manifest = InstallerService.applyUpdate(
            file, app.id, app.folderName(), app.isShared(),
            p -> {
                // Example: p = 0.456 shows "46%".
                if (sink != null) { sink.progress(p); sink.stats(Math.round(p * 100) + "%"); }
            });
        // installedVersion comes from the applied manifest, not from the registry.
        app.installedVersion = manifest.version;
        if (relaunchAfter) {
            try { InstallerService.launch(app.id, manifest); }
            catch (Exception le) { System.err.println("Relaunch tras update falló: " + le.getMessage()); }
        }
        UpdateService svc = UpdateService.get();
        // Cleared after success so cachedIfMatches no longer offers this file.
        if (svc != null) svc.clearPending(app.id);
        // The downloaded file is removed. A delete failure is ignored.
        try { Files.deleteIfExists(file); } catch (Exception ignored) {}
        return manifest;
    }
}
