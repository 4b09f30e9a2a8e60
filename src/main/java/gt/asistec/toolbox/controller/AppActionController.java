package gt.asistec.toolbox.controller;

import gt.asistec.toolbox.model.AppInfo;
import gt.asistec.toolbox.model.Artifact;
import gt.asistec.toolbox.service.ApiService;
import gt.asistec.toolbox.service.AppUpdateExecutor;
import gt.asistec.toolbox.service.AuthService;
import gt.asistec.toolbox.ui.DuotoneIcon;
import gt.asistec.toolbox.util.AppIcon;
import gt.asistec.toolbox.util.ClipboardUtil;
import gt.asistec.toolbox.util.ColorUtil;
import gt.asistec.toolbox.util.PlatformUtil;
import gt.asistec.toolbox.util.ThemeAccent;

import java.net.URL;

import javafx.application.Platform;
import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.scene.Cursor;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.PasswordField;
import javafx.scene.control.ProgressBar;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;
import javafx.scene.paint.Color;
import javafx.stage.Stage;
import javafx.stage.StageStyle;
import javafx.stage.Window;

/**
 * Ventana de acción (dos columnas). Reutilizable para las tres fases:
 *  1) autenticación (resumen por acción + contraseña)   -> beginAuth / beginAuthCustom
 *  2) novedades/cerrar app (auto-actualización)         -> beginNotes / showClosePrompt
 *  3) progreso del trabajo (instalar / actualizar / desinstalar) -> showProgress / finish*
 *
 * Salvo en beginAuthCustom, la ventana queda abierta entre el éxito de la contraseña
 * y el inicio del trabajo, pasando directamente al panel de progreso.
 *
 * El progreso no muestra porcentajes: un estado de fase + barra (indeterminada si la
 * fracción es negativa) + un "stats" libre (p.ej. "Descargando 238 MB") alimentado
 * por el executor.
 */
public class AppActionController {

    /** Acción a la que accede la contraseña. Dicta el verbo de confirmar y la versión mostrada. */
    public enum Action {
        /**
         * The verb is the confirm button's text and, lowercased, part of the hint and version
         * prefix.
         */
        INSTALL("Instalar"),
        UPDATE("Actualizar"),
        UNINSTALL("Desinstalar"),
        BACKUP("Respaldar"),
        RESTORE("Restaurar"),
        REINSTALL("Reinstalar");

        final String verbo;
        Action(String v) { this.verbo = v; }
    }

    // --- Layout ---
    @FXML private VBox sidebar;
    @FXML private StackPane logoBadge;
    @FXML private Label sideName;
    @FXML private Label sideTag;
    @FXML private Label lblTitle;
    @FXML private Button btnTopClose;

    // --- Autenticación ---
    @FXML private VBox authPane;
    @FXML private Label lblAuthDesc;
    @FXML private Label lblHint;
    /** Versión de la app de la que trata la acción (instalación, actualización, la instalada...). */
    @FXML private Label lblAuthVersion;
    private AppInfo app; // app en curso: fuente de la versión a mostrar
    @FXML private Label lblError;
    @FXML private PasswordField txtPassword;
    @FXML private ProgressBar progress;
    @FXML private Button btnConfirm;

    // --- Novedades + cerrar app ---
    @FXML private VBox notesPane;
    @FXML private Label lblNotesTitle;
    @FXML private Label lblNotes;
    @FXML private Button btnNotesConfirm;
    @FXML private Button btnNotesSecondary;
    @FXML private VBox closePane;
    @FXML private Label lblClosePrompt;
    @FXML private Button btnCloseApp;

    // --- Progreso del trabajo ---
    @FXML private VBox progressPane;
    @FXML private Label lblPhase;
    @FXML private ProgressBar jobBar;
    @FXML private Label lblStats;
    @FXML private Label lblJobError;
    @FXML private Button btnRetry;
    @FXML private Button btnReinstall;
    @FXML private Button btnProgressClose;

    // --- Handlers / estado ---
    private Runnable authConfirmedAction;
    private Runnable notesConfirmAction;
    private Runnable notesSecondaryAction;
    private Runnable forceCloseAction;
    private Runnable retryAction;
    private Runnable reinstallAction;
    private Runnable onHiddenCallback;
    private boolean authClosesWindow = false;
    /**
     * Volatile because isCancelled can be read from a worker thread while onCancel writes it on
     * the FX thread.
     */
    private volatile boolean cancelled = false;

    private double dragX, dragY;

    public void initialize() {
        // The stage has no native title bar, so the sidebar is the drag handle.
        sidebar.setCursor(Cursor.MOVE);
        sidebar.setOnMousePressed(e -> {
            Window w = sidebar.getScene().getWindow();
            // This stores the window offset from the cursor, so the window moves without jumping
            // to the pointer.
            dragX = w.getX() - e.getScreenX();
            dragY = w.getY() - e.getScreenY();
        });
        sidebar.setOnMouseDragged(e -> {
            Window w = sidebar.getScene().getWindow();
            w.setX(e.getScreenX() + dragX);
            w.setY(e.getScreenY() + dragY);
        });
    }

    public boolean isCancelled() { return cancelled; }

    public void setOnHiddenCallback(Runnable r) { this.onHiddenCallback = r; }

    /** Consumidor de progreso para el executor (hilo de fondo -> Platform.runLater). Sin %. */
    public AppUpdateExecutor.ProgressSink asProgressSink() {
        return new AppUpdateExecutor.ProgressSink() {
            // The executor calls these from a background thread, so each update goes through
            // Platform.runLater. Updates run on the FX thread in the order they were sent, so the
            // last phase or stats text wins.
            @Override public void phase(String t)        { Platform.runLater(() -> AppActionController.this.phase(t)); }
            @Override public void progress(double frac)  { Platform.runLater(() -> AppActionController.this.setProgress(frac)); }
            @Override public void stats(String t)        { Platform.runLater(() -> AppActionController.this.stats(t)); }
        };
    }

    /** Prepara el rebrand (nombre + color + logo) cada vez que cambia la app en curso. */
    public void setApp(AppInfo app) {
        // versionFor reads this field, so switching apps must go through here before beginAuth.
        this.app = app; // beginAuth lo usa para mostrar su versión
        // La descripción solo se muestra si existe (no se deja vacía).
        boolean hasDesc = app.description != null && !app.description.isBlank();
        sideName.setText(app.name);
        lblAuthDesc.setText(hasDesc ? app.description : "");
        lblAuthDesc.setVisible(hasDesc);
        lblAuthDesc.setManaged(hasDesc);
        loadLogo(app);
    }

    /**
     * Identidad del PROPIO toolbox para la autenticación (auto-actualización):
     * sin descripción, sin versión, y con el logo del toolbox en vez del iconUrl.
     */
    public void setToolboxIdentity() {
        this.app = null;
        sideName.setText("Orvel Kit");
        // Oculta la descripción.
        lblAuthDesc.setVisible(false);
        lblAuthDesc.setManaged(false);

        logoBadge.getChildren().clear();
        URL u = getClass().getResource("/gt/asistec/toolbox/images/tray-icon.png");
        if (u == null) { showLogoFallback(); return; }
        // Loaded at 96 and shown at 70, in full color as the toolbox brand.
        ImageView iv = new ImageView(new Image(u.toExternalForm(), 96, 96, true, true, true));
        iv.setFitWidth(70);
        iv.setFitHeight(70);
        iv.setPreserveRatio(true);
        iv.setSmooth(true);
        // a color, sin recolorear: es la marca real del toolbox
        logoBadge.getChildren().add(iv);
    }

    /** Abre la ventana. Devuelve el controlador para que el caller la maneje (null si falla). */
    public static AppActionController openWindow() {
        try {
            URL fxml = AppActionController.class.getResource("/gt/asistec/toolbox/fxml/app-action.fxml");
            FXMLLoader loader = new FXMLLoader(fxml);
            Scene scene = new Scene(loader.load());
            URL css = AppActionController.class.getResource("/gt/asistec/toolbox/css/dark-theme.css");
            if (css != null) scene.getStylesheets().add(css.toExternalForm());
            ThemeAccent.apply(scene); // aplica el color de acento
            // A transparent stage needs a transparent fill, or the scene background paints over
            // the rounded frame.
            scene.setFill(Color.TRANSPARENT); // ventana sin marco
            AppActionController ctrl = loader.getController();
            Stage stage = new Stage(StageStyle.TRANSPARENT);
            stage.setScene(scene);
            stage.setAlwaysOnTop(true);
            stage.setResizable(false);
            AppIcon.apply(stage);
            // This runs on every hide, including close(), so the callback sees success, error and
            // cancel alike. It is read at hide time, so it can be set after openWindow returns.
            stage.setOnHidden(e -> { if (ctrl.onHiddenCallback != null) ctrl.onHiddenCallback.run(); });
            stage.show();
            stage.centerOnScreen();
            return ctrl;
        } catch (Exception e) {
            System.err.println("Error abriendo ventana de acción: " + e.getMessage());
            return null;
        }
    }

    /** Paso 1 con acción genérica (verbo + "Para X esta aplicación necesitas la contraseña de tu cuenta").
     *  Muestra la versión de la app según la acción. */
    public void beginAuth(Action action, Runnable onConfirmed) {
        this.authConfirmedAction = onConfirmed;
        this.authClosesWindow = false;
        sideTag.setText("Acción protegida");
        // The title takes sideName's current text, so setApp or setToolboxIdentity must run first.
        lblTitle.setText(action.verbo + " " + sideName.getText());
        lblHint.setText("Para " + action.verbo.toLowerCase()
                + " esta aplicación necesitas la contraseña de tu cuenta Orvel.");
        btnConfirm.setText(action.verbo);
        showVersion(action);
        showOnly(authPane);
        // Focus is deferred so it is requested after the auth pane becomes visible and managed.
        Platform.runLater(() -> txtPassword.requestFocus());
    }

    /** Muestra la versión de la app que trata esta acción (o la oculta si no aplica).
     *  El label lleva prefijo según lo que ES esa versión. */
    private void showVersion(Action action) {
        String ver = versionFor(action);
        if (ver == null || ver.isBlank()) { lblAuthVersion.setVisible(false); lblAuthVersion.setManaged(false); return; }
        // Uninstall, backup and restore act on what is installed. The other actions name the
        // target version, e.g. UPDATE with 2.1 gives "Versión a actualizar: v2.1".
        boolean instalada = action == Action.UNINSTALL || action == Action.BACKUP || action == Action.RESTORE;
        String prefix = instalada ? "Versión instalada: v" : ("Versión a " + action.verbo.toLowerCase() + ": v");
        lblAuthVersion.setText(prefix + ver);
        lblAuthVersion.setVisible(true);
        lblAuthVersion.setManaged(true);
    }

    /** Versión relevante según la acción: la que se va a instalar/actualizar, o la ya instalada. */
    private String versionFor(Action action) {
        // app is null after setToolboxIdentity, so the self-update flow never shows a version.
        if (app == null) return null;
        return switch (action) {
            // With no installer for this OS key, the installed version is shown instead. It may be
            // null, which hides the label.
            case INSTALL, REINSTALL -> { // versión del instalador; si no hay, la instalada
                Artifact art = app.installerFor(PlatformUtil.osKey());
                yield art != null ? art.version : app.installedVersion;
            }
            case UPDATE -> app.update != null ? app.update.version : null;
            case UNINSTALL, BACKUP, RESTORE -> app.installedVersion;
        };
    }

    /** Paso 1 con título/hint/verbo a medida (p.ej. auto-actualización).
     *  Sin versión (no aplica). Al confirmar, cierra la ventana. */
    public void beginAuthCustom(String title, String hint, String confirmLabel, Runnable onConfirmed) {
        this.authConfirmedAction = onConfirmed;
        this.authClosesWindow = true;
        sideTag.setText("Acción protegida");
        lblTitle.setText(title);
        lblHint.setText(hint);
        btnConfirm.setText(confirmLabel);
        lblAuthVersion.setVisible(false);
        lblAuthVersion.setManaged(false);
        showOnly(authPane);
        Platform.runLater(() -> txtPassword.requestFocus());
    }

    /** Muestra las novedades con los botones "Actualizar" y "Ahora no". */
    public void beginNotes(String version, String changelog, Runnable onConfirm) {
        beginUpdatePrompt(version, changelog, "Actualizar", onConfirm, "Ahora no", null);
    }

    /**
     * Muestra las novedades con DOS botones: el principal y el secundario.
     * El secundario cierra la ventana y luego ejecuta {@code onSecondary} si no es null.
     */
    public void beginUpdatePrompt(String version, String changelog, String primaryLabel, Runnable onPrimary,
                                  String secondaryLabel, Runnable onSecondary) {
        this.notesConfirmAction = onPrimary;
        this.notesSecondaryAction = onSecondary;
        sideTag.setText("Actualización");
        lblTitle.setText("Actualizar " + sideName.getText());
        lblNotesTitle.setText("Novedades v" + version);
        // An empty or blank changelog is replaced with a generic line, so the notes never appear
        // empty.
        lblNotes.setText(changelog != null && !changelog.isBlank() ? changelog : "Mejoras y correcciones.");
        btnNotesConfirm.setText(primaryLabel);
        if (btnNotesSecondary != null) btnNotesSecondary.setText(secondaryLabel); // puede faltar en el FXML
        showOnly(notesPane);
    }

    /** Muestra el aviso para cerrar la app abierta (auto-actualización). */
    public void showClosePrompt(String appName, Runnable onForceClose) {
        this.forceCloseAction = onForceClose;
        lblClosePrompt.setText(appName + " está abierta. Para aplicar la actualización "
                + "debe cerrarse.\nCiérrala tú o usa el botón (guarda tu trabajo antes).");
        showOnly(closePane);
    }

    /** Muestra el panel de progreso en estado inicial (fase + barra + stats). */
    public void showProgress() {
        // deja el error y los botones de salida ocultos para la corrida nueva
        lblJobError.setVisible(false); lblJobError.setManaged(false);
        btnRetry.setVisible(false); btnRetry.setManaged(false);
        btnReinstall.setVisible(false); btnReinstall.setManaged(false);
        btnProgressClose.setVisible(false); btnProgressClose.setManaged(false);
        // The top close stays disabled for the whole job. finishError re-enables it, and finishOk
        // closes the window.
        if (btnTopClose != null) btnTopClose.setDisable(true); // durante el trabajo no se cierra
        showOnly(progressPane);
    }

    public void phase(String text) { lblPhase.setText(text); }

    /** Fracción de la barra. Negativo = indeterminada (sin datos). No se muestran porcentajes. */
    public void setProgress(double fraction) {
        // Negative input becomes -1, which the bar shows as indeterminate; anything above 1 is
        // capped. For example, -0.5 gives indeterminate, 0.4 stays 0.4 and 1.3 becomes 1.0.
        jobBar.setProgress(fraction < 0 ? -1 : Math.min(fraction, 1.0));
    }

    /** Línea libre de velocidad/volumen (p.ej. "4.2 MB/s · 238/450 MB"). */
    public void stats(String text) { lblStats.setText(text); }

    /** Termina bien: cierra la ventana. */
    public void finishOk() {
        close();
    }

    /** Termina con error y muestra el mensaje y los botones de salida.
     *  {@code onRetry} si tiene valor muestra el botón "Reintentar"; null lo oculta.
     *  {@code onReinstall} si tiene valor muestra el botón "Reinstalar". */
    public void finishError(String msg, Runnable onRetry, Runnable onReinstall) {
        this.retryAction = onRetry;
        this.reinstallAction = onReinstall;
        // Setting 0 leaves indeterminate mode so the bar stops animating on error.
        jobBar.setProgress(0);
        lblPhase.setText("No se pudo completar");
        lblStats.setText("");
        lblJobError.setText(msg);
        lblJobError.setVisible(true);
        lblJobError.setManaged(true);
        toggle(btnRetry, onRetry != null);
        toggle(btnReinstall, onReinstall != null);
        // Close is always shown on error, even when retry and reinstall are both null.
        toggle(btnProgressClose, true);   // siempre hay forma de salir del flujo
        if (btnTopClose != null) btnTopClose.setDisable(false); // al terminar (error) ya se puede cerrar
    }

    // ============================================================
    // Handlers
    // ============================================================

    @FXML
    private void onAuthConfirm() {
        // The password is read on the FX thread before the worker starts; the worker only uses
        // this copy.
        String pwd = txtPassword.getText();
        if (pwd == null || pwd.isEmpty()) {
            showError("Ingresa tu contraseña.");
            return;
        }
        // This disables confirm and the field, so a second click can't start another verification.
        setBusy(true);
        // La verificación se hace FUERA del hilo de JavaFX para que la barrita
        // indeterminada siga animando durante el check.
        Thread t = new Thread(() -> {
            // A null result means the password is valid; any other value is the message shown to
            // the user.
            String err = AuthService.verifyPassword(pwd);
            Platform.runLater(() -> {
                if (err == null) {
                    if (authClosesWindow) {
                        // cerrar y delegar
                        close();
                        if (authConfirmedAction != null) authConfirmedAction.run();
                    } else {
                        // se mantiene la ventana: ahora pasa al progreso del trabajo
                        showProgress();
                        if (authConfirmedAction != null) authConfirmedAction.run();
                    }
                } else {
                    // Re-enabling runs before showError because setBusy(true) had hidden lblError.
                    setBusy(false);
                    showError(err);
                    txtPassword.clear();
                    txtPassword.requestFocus();
                }
            });
        }, "auth-verify");
        // Daemon, so a pending verification never keeps the JVM alive on exit.
        t.setDaemon(true);
        t.start();
    }

    @FXML
    private void onNotesConfirm() {
        if (notesConfirmAction != null) notesConfirmAction.run();
    }

    @FXML
    private void onNotesSecondary() {
        // Read before close(), because closing the stage runs the onHidden callback before the
        // action does.
        Runnable action = notesSecondaryAction;
        close();
        if (action != null) action.run(); // null = solo cierra la ventana
    }

    @FXML
    private void onCloseApp() {
        if (forceCloseAction != null) forceCloseAction.run();
    }

    @FXML
    private void onRetry() {
        // This window closes before the retry runs, so the retry starts from a closed window.
        close();
        if (retryAction != null) retryAction.run();
    }

    @FXML
    private void onReinstall() {
        close();
        if (reinstallAction != null) reinstallAction.run();
    }

    @FXML
    private void onCancel() { // botón de cancelar del panel
        // Set first so any reader of isCancelled sees it even after the window closes. This flag
        // does not stop running work by itself.
        cancelled = true;
        // In the notes pane, cancel acts like the secondary button when one has an action.
        // Everywhere else it only closes, which also fires onHidden.
        if (notesPane.isVisible() && notesSecondaryAction != null) onNotesSecondary();
        else close();
    }

    @FXML
    private void onPaste() {
        String clip = ClipboardUtil.readText();
        if (clip != null) {
            // Clipboard text is trimmed to drop trailing newlines or spaces, and the caret goes to
            // the end.
            txtPassword.setText(clip.trim());
            txtPassword.positionCaret(txtPassword.getText().length());
        }
    }

    // ============================================================
    // Helpers
    // ============================================================

    /** Carga el logo de la app; fallback al ícono genérico.
     *  Si logra el icono real, tiñe el panel con su color dominante. */
    private void loadLogo(AppInfo app) {
        logoBadge.getChildren().clear();
        // resolveUrl is called only with a non-null iconUrl. A null or blank result shows the
        // fallback icon.
        String url = app.iconUrl != null ? ApiService.resolveUrl(app.iconUrl) : null;
        if (url == null || url.isBlank()) { showLogoFallback(); return; }

        ImageView iv = new ImageView();
        iv.setFitWidth(70);
        iv.setFitHeight(70);
        iv.setPreserveRatio(true);
        iv.setSmooth(true);
        // carga en segundo plano, escalada y con filtrado alto
        Image img = new Image(url, 96, 96, true, true, true);
        iv.setImage(img);
        logoBadge.getChildren().add(iv);

        // An error can already be set right after construction, before any listener is attached.
        if (img.isError()) {
            showLogoFallback();
            return;
        }
        // A background load can fail after this point. The listener then swaps the ImageView for
        // the generic cube.
        img.errorProperty().addListener((o, was, isErr) -> { if (isErr) showLogoFallback(); });
        // Al terminar de cargar, tiñe el panel con el color dominante del icono.
        img.progressProperty().addListener((o, was, p) -> { if (p.doubleValue() >= 1.0 && !img.isError()) personalize(img); });
        // If the image finished loading before the listener above was added, no progress change
        // will ever fire, so personalization is applied here directly.
        if (img.getProgress() >= 1.0) personalize(img); // ya estaba cargada
    }

    private void showLogoFallback() {
        logoBadge.getChildren().clear();
        DuotoneIcon cube = new DuotoneIcon("cube");
        cube.setSize(40);
        cube.getStyleClass().add("ic-accent");
        logoBadge.getChildren().add(cube);
    }

    /** Tiñe el PANEL con el color dominante del icono REAL: recolorea el gradiente de la
     *  barra lateral y el acento de sus botones. El color de los botones y el de la barra
     *  de progreso son EL MISMO. Sin color dominante queda el estilo del CSS. */
    private void personalize(Image img) {
        Color base = ColorUtil.dominant(img);
        if (base == null) return; // sin dominante -> queda el estilo por defecto
        double hue = base.getHue();
        // Saturation is clamped to 0.45–0.95 so gray icons still give a visible tint and vivid
        // ones stay moderate. For example, 0.2 becomes 0.45 and 1.0 becomes 0.95. Hue is kept, and
        // brightness is fixed per role below.
        double sat = ColorUtil.clamp(base.getSaturation(), 0.45, 0.95);
        String top  = ColorUtil.hex(Color.hsb(hue, sat, 0.66)); // tono claro
        String bot  = ColorUtil.hex(Color.hsb(hue, sat, 0.40)); // tono oscuro
        String btn  = ColorUtil.hex(Color.hsb(hue, sat, 0.70)); // botones
        if (sidebar != null) sidebar.setStyle(
                "-fx-background-color: linear-gradient(to bottom right, " + top + ", " + bot + ");");
        if (sideTag != null) sideTag.setStyle("-fx-text-fill: rgba(255,255,255,0.80);"); // blanco translúcido
        String btnStyle = "-fx-background-color: " + btn + ";";
        if (btnConfirm != null) btnConfirm.setStyle(btnStyle);        // confirmar (autenticación)
        if (btnNotesConfirm != null) btnNotesConfirm.setStyle(btnStyle); // principal (novedades)
        if (btnCloseApp != null) btnCloseApp.setStyle(btnStyle);
        if (btnRetry != null) btnRetry.setStyle(btnStyle);            // Reintentar
        if (jobBar != null) jobBar.setStyle("-fx-accent: " + btn + ";"); // barra del mismo acento
    }

    private void showOnly(VBox pane) {
        // Exactly one pane is visible at a time. Unmanaged panes take no layout space in the
        // shared column.
        for (VBox p : new VBox[]{authPane, notesPane, closePane, progressPane}) {
            boolean on = p == pane;
            p.setVisible(on);
            p.setManaged(on);
        }
    }

    private void toggle(Button b, boolean on) {
        b.setVisible(on);
        b.setManaged(on);
    }

    private void setBusy(boolean busy) {
        btnConfirm.setDisable(busy);
        txtPassword.setDisable(busy);
        progress.setVisible(busy);
        progress.setManaged(busy);
        if (busy) {
            lblError.setVisible(false);
            lblError.setManaged(false);
        }
    }

    private void showError(String msg) {
        lblError.setText(msg);
        lblError.setVisible(true);
        lblError.setManaged(true);
    }

    private void close() {
        // Does nothing when the controller is not attached to a shown window.
        if (btnTopClose.getScene() == null || btnTopClose.getScene().getWindow() == null) return; // evita NPE
        ((Stage) btnTopClose.getScene().getWindow()).close();
    }
}
