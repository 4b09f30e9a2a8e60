/*
 * Builds one app card and runs its actions. setApp stores the app and mode, then showIcon and
 * render fill the labels and rebuild the button row from the install state, the pending updates
 * and the card mode. Protected buttons go through runProtected, which opens the action window,
 * shows release notes for updates, asks for the password when a session exists, and then has
 * startJob run runJob on a daemon thread. runJob dispatches to install, update, uninstall, backup
 * or restore, checks the window's cancel flag between steps, records history for install-type
 * actions and returns to the JavaFX thread through Platform.runLater, where render refreshes the
 * card.
 */
package gt.asistec.toolbox.controller;

import gt.asistec.toolbox.controller.AppActionController.Action;
import gt.asistec.toolbox.model.AppInfo;
import gt.asistec.toolbox.model.Artifact;
import gt.asistec.toolbox.service.ApiService;
import gt.asistec.toolbox.service.AppProcessService;
import gt.asistec.toolbox.service.AppRegistryService;
import gt.asistec.toolbox.service.AppUpdateExecutor;
import gt.asistec.toolbox.service.AuthService;
import gt.asistec.toolbox.service.BackupService;
import gt.asistec.toolbox.service.HistoryService;
import gt.asistec.toolbox.service.InstallerService;
import gt.asistec.toolbox.service.InventoryService;
import gt.asistec.toolbox.service.UpdateService;
import gt.asistec.toolbox.ui.DuotoneIcon;
import gt.asistec.toolbox.util.PlatformUtil;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.CancellationException;
import java.util.function.Function;

import javafx.application.Platform;
import javafx.fxml.FXML;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.layout.HBox;
import javafx.scene.layout.StackPane;

/**
 * Tarjeta de una app (app-card.fxml): ícono, nombre, descripción, versiones y
 * los botones que tocan según el modo y el estado. Las acciones protegidas
 * abren la ventana de acción (contraseña si hay sesión) y corren en un hilo
 * aparte con su progreso.
 */
public class AppCardController {

    /** Vista en la que se muestra la tarjeta. */
    public enum CardMode { FULL, UTILITY, BACKUP }

    /**
     * Messages handed to AppUpdateExecutor.pickFresh and downloadWithRetry together with the
     * matching pick function: NO_INSTALLER goes with installPick and NO_UPDATE with updatePick.
     */
    private static final String NO_INSTALLER = "No hay instalador para este sistema.";
    private static final String NO_UPDATE = "No hay actualización disponible.";

    @FXML private StackPane iconBox;
    @FXML private Label lblName;
    @FXML private Label lblDesc;
    @FXML private Label lblVersion;
    @FXML private Label lblReady;
    @FXML private Label lblMessage;
    @FXML private HBox actions;

    /**
     * Set only by setApp and read by render and every action, so setApp must run before any button
     * can exist.
     */
    private AppInfo app;
    private CardMode mode;

    /**
     * showIcon runs only here, while render also runs again after each job finishes, fails or is
     * cancelled.
     */
    public void setApp(AppInfo app, CardMode mode) {
        this.app = app;
        this.mode = mode;
        showIcon();
        render();
    }

    // ── Presentación ──────────────────────────────────────────────────────────

    /** Pinta textos y botones según el estado actual de la app. */
    private void render() {
        lblName.setText(app.name);
        boolean hasDesc = app.description != null && !app.description.isBlank();
        lblDesc.setText(hasDesc ? app.description : "");
        show(lblDesc, hasDesc);

        // For example, installed 1.2 and available 1.3 give "Instalada: v1.2 · Disponible: v1.3",
        // while an available version equal to the installed one, or a blank one, adds nothing.
        Artifact avail = availableArtifact();
        String available = avail != null ? avail.version : null;
        String text = app.isInstalled() ? "Instalada: v" + app.installedVersion : "No instalada";
        if (available != null && !available.isBlank() && !available.equals(app.installedVersion)) {
            text += " · Disponible: v" + available;
        }
        lblVersion.setText(text);
        // UpdateService.get() is checked for null before use, so the ready label stays hidden when
        // there is no update service.
        show(lblReady, UpdateService.get() != null && UpdateService.get().isUpdateReady(app.id));
        // Hides any message left from an earlier failed open each time the card is repainted.
        show(lblMessage, false);

        // The row is rebuilt from scratch so buttons from the previous state never survive a
        // change, for example after an uninstall.
        actions.getChildren().clear();
        switch (mode) {
            case FULL -> {
                if (!app.isInstalled()) {
                    addButton("Instalar", "btn-install", () -> runProtected(Action.INSTALL));
                } else {
                    // Abrir takes the primary style only when no update is pending; with an
                    // update, Actualizar takes it instead.
                    addButton("Abrir", app.hasUpdate() ? "btn-secondary" : "btn-install", this::open);
                    if (app.hasUpdate()) addButton("Actualizar", "btn-install", () -> runProtected(Action.UPDATE));
                    addButton("Desinstalar", "btn-exit", () -> runProtected(Action.UNINSTALL));
                }
            }
            case UTILITY -> {
                if (!app.isInstalled()) {
                    addButton("Instalar", "btn-install", () -> runProtected(Action.INSTALL));
                } else if (app.hasComponentUpdate(PlatformUtil.osKey())) {
                    addButton("Actualizar", "btn-install", () -> runProtected(Action.UPDATE));
                }
            }
            // Shown whatever the install state; for an app that is not installed, BackupService
            // fails later because loadManifest gives null and no config path is found.
            case BACKUP -> {
                addButton("Respaldar", "btn-install", () -> runProtected(Action.BACKUP));
                addButton("Restaurar", "btn-secondary", () -> runProtected(Action.RESTORE));
            }
        }
    }

    private void addButton(String text, String styleClass, Runnable onClick) {
        Button b = new Button(text);
        b.getStyleClass().add(styleClass);
        b.setOnAction(e -> onClick.run());
        actions.getChildren().add(b);
    }

    /**
     * Toggling managed as well as visible keeps hidden labels from taking layout space.
     */
    private static void show(Label l, boolean visible) {
        l.setVisible(visible);
        l.setManaged(visible);
    }

    /** Ícono del servidor; el cubo genérico si no hay o no carga. */
    private void showIcon() {
        // Anything already in the box is removed so repeated calls never stack icons.
        iconBox.getChildren().clear();
        if (app.iconUrl == null || app.iconUrl.isBlank()) { showCube(); return; }
        try {
            // Loads at 88x88, twice the 44 display size, with the last flag asking for background
            // loading, so errors can show up after this returns.
            Image img = new Image(ApiService.resolveUrl(app.iconUrl), 88, 88, true, true, true);
            // Catches failures that are already known at construction; later ones reach the
            // listener below.
            if (img.isError()) { showCube(); return; }
            ImageView iv = new ImageView(img);
            iv.setFitWidth(44);
            iv.setFitHeight(44);
            iv.setPreserveRatio(true);
            iv.setSmooth(true);
            iconBox.getChildren().add(iv);
            // A late load error swaps the image for the cube through showCube's setAll.
            img.errorProperty().addListener((o, was, isErr) -> { if (isErr) showCube(); });
        } catch (Exception e) {
            showCube();
        }
    }

    /**
     * setAll replaces an ImageView added earlier, which the late-error listener relies on.
     */
    private void showCube() {
        DuotoneIcon cube = new DuotoneIcon("cube");
        cube.setSize(30);
        cube.getStyleClass().add("ic-accent");
        iconBox.getChildren().setAll(cube);
    }

    /** Mensaje breve en la tarjeta (p. ej. si la app no se pudo abrir). */
    private void showMessage(String text) {
        lblMessage.setText(text);
        show(lblMessage, true);
    }

    // ── Artefactos ────────────────────────────────────────────────────────────

    /** Artefacto de instalación: libs → update; el resto → instalador del SO. */
    private static Function<AppInfo, Artifact> installPick(AppInfo a) {
        String os = PlatformUtil.osKey();
        return a.isLibs() ? f -> f.update : f -> f.installerFor(os);
    }

    /** Artefacto de actualización: utilidades → su instalación; apps → update. */
    private Function<AppInfo, Artifact> updatePick() {
        return app.isUtility() ? installPick(app) : f -> f.update;
    }

    /** Lo disponible en el servidor: la actualización si la app está instalada, si no el instalador. */
    private Artifact availableArtifact() {
        if (app.isUtility()) return installPick(app).apply(app);
        if (app.isInstalled()) return app.update;
        Artifact inst = app.installerFor(PlatformUtil.osKey());
        return inst != null ? inst : app.update;
    }

    // ── Acciones ──────────────────────────────────────────────────────────────

    /** "Abrir": sin contraseña, fuera del hilo de JavaFX. */
    private void open() {
        Thread t = new Thread(() -> {
            try {
                InstallerService.launch(app.id, InstallerService.loadManifest(app.id));
            } catch (Exception e) {
                Platform.runLater(() -> showMessage("No se pudo abrir " + app.name + ": " + e.getMessage()));
            }
        }, "app-launch");
        t.setDaemon(true);
        t.start();
    }

    /**
     * Acción protegida: ventana de acción, novedades (solo al actualizar),
     * contraseña si hay sesión y luego el trabajo con progreso.
     */
    private void runProtected(Action action) {
        // A null window drops the action with no feedback on the card.
        AppActionController win = AppActionController.openWindow();
        if (win == null) return;
        win.setApp(app);
        // The chain is notes (UPDATE only), then password or progress, then the job. With a
        // session, beginAuth receives the job and decides when it runs; without one, progress is
        // shown and the job starts at once.
        Runnable job = () -> startJob(win, action);
        Runnable authThenJob = () -> {
            if (AuthService.isLoggedIn()) {
                win.beginAuth(action, job);
            } else {
                win.showProgress();
                job.run();
            }
        };
        if (action == Action.UPDATE) {
            Artifact art = updatePick().apply(app);
            // Without an update artifact the notes step gets an empty version and no changelog.
            win.beginNotes(art != null ? art.version : "", art != null ? art.changelog : null, authThenJob);
        } else {
            authThenJob.run();
        }
    }

    private void startJob(AppActionController win, Action action) {
        // The thread name includes the action, for example "app-action-update".
        Thread t = new Thread(() -> runJob(win, action), "app-action-" + action.name().toLowerCase());
        t.setDaemon(true);
        t.start();
    }

    /** Cuerpo del trabajo (hilo de fondo). */
    private void runJob(AppActionController win, Action action) {
        AppUpdateExecutor.ProgressSink sink = win.asProgressSink();
        // BACKUP and RESTORE are excluded, so they write no history and trigger no inventory
        // report.
        boolean logged = action == Action.INSTALL || action == Action.UPDATE
                || action == Action.REINSTALL || action == Action.UNINSTALL;
        // Computed before the action runs because uninstall clears installedVersion; the uninstall
        // success record and every failure record use this earlier value.
        String version = targetVersion(action);
        try {
            switch (action) {
                case INSTALL -> install(win, sink);
                case UPDATE -> update(win, sink);
                case UNINSTALL -> uninstall(win, sink);
                case REINSTALL -> {
                    // The uninstall step runs only if the local registry lists the app, then
                    // install always follows.
                    if (InstallerService.installedAppIds().contains(app.id)) uninstall(win, sink);
                    install(win, sink);
                }
                case BACKUP -> {
                    step(sink, "Respaldando la configuración de " + app.name + "…");
                    BackupService.backup(app.id);
                }
                case RESTORE -> {
                    step(sink, "Restaurando la configuración de " + app.name + "…");
                    BackupService.restore(app.id);
                }
            }
            // Except for UNINSTALL, success records installedVersion as read after the job, not
            // the precomputed target.
            if (logged) {
                HistoryService.record(app.id, app.name, action.name(),
                        action == Action.UNINSTALL ? version : app.installedVersion, true, null);
                InventoryService.reportAsync();
            }
            Platform.runLater(() -> {
                win.finishOk();
                render();
            });
        } catch (CancellationException ce) {
            // La ventana ya se cerró: solo queda el registro y el estado nuevo.
            if (logged) {
                // A cancelled run is recorded as a failure with the earlier version, and no
                // finishOk or finishError is called.
                HistoryService.record(app.id, app.name, action.name(), version, false, "Cancelado por el usuario.");
                InventoryService.reportAsync();
            }
            Platform.runLater(this::render);
        } catch (Exception e) {
            // An exception without a message falls back to toString, which at least gives its
            // class name.
            String msg = e.getMessage() != null ? e.getMessage() : e.toString();
            if (logged) {
                HistoryService.record(app.id, app.name, action.name(), version, false, msg);
                InventoryService.reportAsync();
            }
            Platform.runLater(() -> {
                // The retry callback reruns the same action through the whole window flow; only a
                // failed UPDATE also offers REINSTALL, and other actions pass null for it.
                win.finishError(msg, () -> runProtected(action),
                        action == Action.UPDATE ? () -> runProtected(Action.REINSTALL) : null);
                render();
            });
        }
    }

    /** Versión de la que trata la acción, para el historial. */
    private String targetVersion(Action action) {
        // For example, UPDATE with an update artifact at 2.0 gives "2.0", while UNINSTALL, BACKUP,
        // RESTORE or a missing artifact falls back to installedVersion, which may be null.
        Artifact art = switch (action) {
            case INSTALL, REINSTALL -> installPick(app).apply(app);
            case UPDATE -> updatePick().apply(app);
            default -> null;
        };
        return art != null && art.version != null ? art.version : app.installedVersion;
    }

    /** Instala los runtimes requeridos que falten y luego la app. */
    private void install(AppActionController win, AppUpdateExecutor.ProgressSink sink) throws Exception {
        // Null ids and components already in the registry are skipped. Each missing component is
        // loaded fresh, installed first and logged under its own history entry, with an inventory
        // report in finally whatever the outcome. Cancellation is rethrown untouched so runJob
        // treats it as a cancel, while other errors are wrapped with the component's name and stop
        // the whole install.
        if (app.requires != null) {
            for (String reqId : app.requires) {
                checkCancelled(win);
                if (reqId == null || InstallerService.installedAppIds().contains(reqId)) continue;
                // Looks the component up again instead of using cached registry data; a null
                // result ends the install with an error.
                AppInfo req = new AppRegistryService().loadAppFresh(reqId);
                if (req == null) throw new IOException("No se encontró el componente requerido " + reqId + ".");
                Artifact art = installPick(req).apply(req);
                try {
                    installOne(req, win, sink);
                    HistoryService.record(req.id, req.name, "INSTALL", req.installedVersion, true, null);
                } catch (CancellationException ce) {
                    throw ce;
                } catch (Exception e) {
                    HistoryService.record(req.id, req.name, "INSTALL", art != null ? art.version : null, false, e.getMessage());
                    throw new IOException("No se pudo instalar " + req.name + ": " + e.getMessage(), e);
                } finally {
                    InventoryService.reportAsync();
                }
            }
        }
        // Checked again because installing the components can take long.
        checkCancelled(win);
        installOne(app, win, sink);
    }

    /** Descarga el instalador de {@code a} para este SO y lo aplica. */
    private static void installOne(AppInfo a, AppActionController win, AppUpdateExecutor.ProgressSink sink)
            throws Exception {
        Function<AppInfo, Artifact> pick = installPick(a);
        // The artifact is fetched fresh, and the same pick function goes with it to
        // downloadWithRetry.
        Artifact art = AppUpdateExecutor.pickFresh(a, pick, NO_INSTALLER);
        checkCancelled(win);
        // Each install gets its own temp folder, and finally deletes it after success, failure or
        // cancel.
        Path tmpDir = Files.createTempDirectory("asistec-install-");
        try {
            Path file = AppUpdateExecutor.downloadWithRetry(a, tmpDir.resolve(a.id + ".7z"),
                    "Descargando " + a.name + "…", art, pick, NO_INSTALLER, sink);
            checkCancelled(win);
            // A fresh install has no existing folder and nothing to reopen, hence null and false.
            AppUpdateExecutor.apply(a, null, file, false, sink);
        } finally {
            deleteTemp(tmpDir);
        }
    }

    /** Actualiza: usa la descarga previa si coincide; si la app está abierta pide cerrarla y la reabre al final. */
    private void update(AppActionController win, AppUpdateExecutor.ProgressSink sink) throws Exception {
        Function<AppInfo, Artifact> pick = updatePick();
        Artifact art = AppUpdateExecutor.pickFresh(app, pick, NO_UPDATE);
        checkCancelled(win);
        Path tmpDir = null;
        try {
            // When a previous download matches the artifact's sha256 it is reused, tmpDir stays
            // null, and deleteTemp then leaves that cached file alone.
            Path file = AppUpdateExecutor.cachedIfMatches(app.id, art.sha256);
            if (file == null) {
                tmpDir = Files.createTempDirectory("asistec-update-");
                file = AppUpdateExecutor.downloadWithRetry(app, tmpDir.resolve(app.id + "-update.7z"),
                        "Descargando " + app.name + "…", art, pick, NO_UPDATE, sink);
            }
            checkCancelled(win);
            Path installDir = InstallerService.installedDir(app.id);
            boolean wasRunning = AppProcessService.isRunning(installDir);
            if (wasRunning) {
                // The prompt runs on the JavaFX thread, and its confirm callback closes the app on
                // yet another daemon thread. This worker meanwhile polls once a second until the
                // process is gone or the window is cancelled, so it waits as long as the user
                // neither confirms nor cancels.
                Platform.runLater(() -> win.showClosePrompt(app.name, () -> {
                    Thread t = new Thread(() -> AppUpdateExecutor.closeIfRunning(installDir), "app-close");
                    t.setDaemon(true);
                    t.start();
                }));
                while (AppProcessService.isRunning(installDir) && !win.isCancelled()) Thread.sleep(1000);
                checkCancelled(win);
                Platform.runLater(win::showProgress);
            }
            // wasRunning tells apply that the app was closed for this update.
            AppUpdateExecutor.apply(app, installDir, file, wasRunning, sink);
        } finally {
            deleteTemp(tmpDir);
        }
    }

    /** Cierra la app si está abierta y la desinstala. */
    private void uninstall(AppActionController win, AppUpdateExecutor.ProgressSink sink) throws Exception {
        step(sink, "Desinstalando " + app.name + "…");
        Path installDir = InstallerService.installedDir(app.id);
        // When closeIfRunning reports false the job stops before any file is touched.
        if (!AppUpdateExecutor.closeIfRunning(installDir)) {
            throw new IOException(app.name + " sigue abierta. Ciérrala y vuelve a intentar.");
        }
        checkCancelled(win);
        InstallerService.uninstall(app.id);
        // Cleared in memory so the render that follows sees no installed version.
        app.installedVersion = null;
    }

    /**
     * Marks a step with no measured progress: progress is set to -1 and the stats text is cleared.
     */
    private static void step(AppUpdateExecutor.ProgressSink sink, String phase) {
        sink.phase(phase);
        sink.progress(-1);
        sink.stats("");
    }

    /** Borra la carpeta temporal de una descarga (best-effort). */
    private static void deleteTemp(Path tmpDir) {
        // Null is the cached-update case. Only files directly inside the folder are deleted before
        // the folder itself, and every error is swallowed so cleanup never replaces the job's own
        // result or exception.
        if (tmpDir == null) return;
        try (var s = Files.list(tmpDir)) {
            for (Path p : s.toList()) Files.deleteIfExists(p);
        } catch (Exception ignored) {}
        try { Files.deleteIfExists(tmpDir); } catch (Exception ignored) {}
    }

    /**
     * The CancellationException thrown here is caught on its own in runJob, which records the run
     * as cancelled instead of failed.
     */
    private static void checkCancelled(AppActionController win) {
        if (win.isCancelled()) throw new CancellationException();
    }
}
