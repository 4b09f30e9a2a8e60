package gt.asistec.toolbox.controller;

import gt.asistec.toolbox.config.AppConfig;
import gt.asistec.toolbox.model.AppInfo;
import gt.asistec.toolbox.model.User;
import gt.asistec.toolbox.service.AppRegistryService;
import gt.asistec.toolbox.service.AuthService;
import gt.asistec.toolbox.service.SelfUpdateService;
import gt.asistec.toolbox.service.UpdateService;
import gt.asistec.toolbox.ui.DuotoneIcon;
import gt.asistec.toolbox.util.PlatformUtil;
import gt.asistec.toolbox.util.ThemeAccent;

import java.awt.Desktop;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javafx.application.Platform;
import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.ScrollPane;
import javafx.scene.control.Separator;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;
import javafx.stage.Stage;
import javafx.stage.StageStyle;
import javafx.util.Duration;

public class PopupController {

    @FXML
    private Label statusLabel;

    @FXML
    private Label lblCopyright;
    @FXML
    private Label lblVersion;
    /** Título de la sección activa en el encabezado. */
    @FXML
    private Label lblSectionTitle;
    /** Pie global; se oculta en Configuración. */
    @FXML
    private VBox globalFooter;
    /** Stack que aloja todos los paneles; sólo uno es visible a la vez. */
    @FXML
    private StackPane sectionStack;
    @FXML
    private ScrollPane paneApps;
    @FXML
    private ScrollPane paneUpdates;
    @FXML
    private ScrollPane paneBackups;
    @FXML
    private ScrollPane paneNovedades;
    @FXML
    private ScrollPane paneUsuario;
    @FXML
    private ScrollPane paneUtilidades;
    @FXML
    private VBox paneSettings;

    @FXML
    private VBox appListContainer;
    @FXML
    private VBox updatesContainer;
    @FXML
    private VBox backupsContainer;
    @FXML
    private VBox novedadesContainer;
    @FXML
    private VBox usuarioContainer;
    @FXML
    private VBox utilidadesContainer;

    @FXML
    private Button railApps;
    @FXML
    private Button railUpdates;
    @FXML
    private Button railBackups;
    @FXML
    private Button railNovedades;
    @FXML
    private Button railUsuario;
    @FXML
    private Button railUtilidades;
    @FXML
    private Button railSettings;

    // Acciones del rail (historial, carpeta de apps, sitio web).
    @FXML
    private Button railHistorial;
    @FXML
    private Button railAppsFolder;
    @FXML
    private Button railWebsite;

    // Iconos del rail (swappables por estado activo/gris).
    @FXML
    private DuotoneIcon icApps;
    @FXML
    private DuotoneIcon icUpdates;
    @FXML
    private DuotoneIcon icBackups;
    @FXML
    private DuotoneIcon icNovedades;
    @FXML
    private DuotoneIcon icUsuario;
    @FXML
    private DuotoneIcon icUtilidades;
    @FXML
    private DuotoneIcon icSettings;

    @FXML
    private javafx.scene.image.ImageView railLogo;
    @FXML
    private HBox brandBand;

    /** Índices de sección. El orden coincide con los arreglos de selectSection. */
    private static final int APPS = 0, UPDATES = 1, BACKUPS = 2, NOVEDADES = 3, USUARIO = 4, UTILIDADES = 5,
            SETTINGS = 6;
    /**
     * Only selectSection writes this; reloadCurrentSection reads it.
     */
    private int currentSection = APPS;

    private final AppRegistryService registryService = new AppRegistryService();
    /**
     * A single daemon worker runs section loads one after another in submission order and never
     * keeps the JVM alive by itself. Results reach the UI only through Platform.runLater.
     */
    private final ExecutorService executor = Executors.newSingleThreadExecutor(r -> {
        Thread t = new Thread(r, "registry-loader");
        t.setDaemon(true);
        return t;
    });
    private Stage loginStage;
    private javafx.animation.FadeTransition bandFade;
    private javafx.animation.TranslateTransition bandSlide;

    @FXML
    public void initialize() {
        // Labels guarded by null checks are optional in the FXML. selectSection and showStatus use
        // their fields without checks, so those fields must be injected.
        if (lblVersion != null)
            lblVersion.setText("v" + AppConfig.TOOLBOX_VERSION);
        updateAccountLabel();
        setCopyright();
        setupBrandBand();
        setupRailKeyNav();
        // The section is selected before the first load, so only the Apps pane is shown when its
        // status appears.
        selectSection(APPS);
        loadApps();
    }

    /**
     * Navegación de teclado del rail: ↑/↓ mueven el foco entre los botones
     * (con wrap-around) y Enter/Espacio activan.
     */
    private void setupRailKeyNav() {
        // This keyboard order is separate from the section indices: Utilidades comes before
        // Novedades, and the three action buttons sit between Usuario and Settings. With ten
        // entries, UP on index 0 wraps to (0 - 1 + 10) % 10 = 9, which is railSettings, and DOWN
        // on 9 wraps to 0.
        Button[] btns = {railApps, railUpdates, railBackups, railUtilidades,
                railNovedades, railUsuario, railHistorial, railAppsFolder,
                railWebsite, railSettings };
        for (int i = 0; i < btns.length; i++) {
            if (btns[i] == null)
                continue;
            final int idx = i;
            btns[i].setOnKeyPressed(e -> {
                switch (e.getCode()) {
                case DOWN:
                    btns[(idx + 1) % btns.length].requestFocus();
                    e.consume();
                    break;
                case UP:
                    btns[(idx - 1 + btns.length) % btns.length].requestFocus();
                    e.consume();
                    break;
                case ENTER:
                case SPACE:
                    btns[idx].fire();
                    e.consume();
                    break;
                default:
                    break;
                }
            });
        }
    }

    /**
     * Slide-in fade del título de la marca con la animación. Solo aplica si el
     * logo está presente.
     */
    private void setupBrandBand() {
        if (railLogo == null || brandBand == null)
            return;
        // Estado inicial: oculto.
        brandBand.setOpacity(0);
        // The start offset matches the exit target used in animateBand, so the first hover slides
        // in from the same place later exits return to.
        brandBand.setTranslateX(-24);

        // Cada hover dispara la animación desde el estado actual → naturalmente
        // es un no-op si ya está totalmente visible.
        railLogo.setOnMouseEntered(e -> animateBand(1, 0, 180));
        railLogo.setOnMouseExited(e -> animateBand(0, -24, 160));
    }

    private void animateBand(double opacity, double translateX, int millis) {
        // Both running transitions are stopped first so an enter and an exit never animate the
        // band at the same time.
        if (bandFade != null)
            bandFade.stop();
        if (bandSlide != null)
            bandSlide.stop();
        bandFade = new javafx.animation.FadeTransition(Duration.millis(millis), brandBand);
        bandFade.setToValue(opacity);
        bandSlide = new javafx.animation.TranslateTransition(Duration.millis(millis), brandBand);
        bandSlide.setToX(translateX);
        bandFade.playFromStart();
        bandSlide.playFromStart();
    }

    /**
     * Activa la sección indicada: aplica estilos del rail (botón + icono), muestra
     * el panel y cambia el título superior. NO carga datos — cada acción pública
     * llama a esto antes de disparar su loader.
     */
    private void selectSection(int idx) {
        currentSection = idx;
        // These arrays are indexed by the section constants, so each must keep seven entries in
        // APPS..SETTINGS order. titles[idx] also requires idx in 0..6.
        Button[] btns = {railApps, railUpdates, railBackups, railNovedades, railUsuario, railUtilidades, railSettings};
        DuotoneIcon[] ics = {icApps, icUpdates, icBackups, icNovedades, icUsuario, icUtilidades, icSettings};
        Node[] panes = {paneApps, paneUpdates, paneBackups, paneNovedades, paneUsuario, paneUtilidades, paneSettings};
        String[] titles = {"Aplicaciones", "Actualizaciones", "Respaldos", "Novedades", "Usuario", "Utilidades",
                "Configuración"};
        for (int i = 0; i < panes.length; i++) {
            boolean on = i == idx;
            // setAll replaces every style class on the button and icon, so classes declared in the
            // FXML are dropped the first time a section is selected.
            btns[i].getStyleClass().setAll(on ? "rail-btn-active" : "rail-btn");
            ics[i].getStyleClass().setAll(on ? "ic-accent" : "ic-neutral");
            panes[i].setVisible(on);
            // Hidden panes are also unmanaged so they take no space in the stack's layout.
            panes[i].setManaged(on);
        }
        lblSectionTitle.setText(titles[idx]);
        // Ocultar status secundario fuera de la vista de aplicaciones (no hay
        // status general que mostrar en otras secciones).
        if (idx != APPS)
            hideStatus();
        // En Configuración no se muestra la barra inferior.
        boolean showFooter = (idx != SETTINGS);
        globalFooter.setVisible(showFooter);
        globalFooter.setManaged(showFooter);
    }

    // ── Rail / acciones públicas ──────────────────────────────────────────────

    @FXML
    private void onShowApps() {
        selectSection(APPS);
        loadApps();
    }

    @FXML
    private void onCheckUpdates() {
        selectSection(UPDATES);
        // The view renders the current registry state right away. checkNow then runs in the
        // background, and this method does not re-render when it finishes.
        loadUpdates(); // refiltra el estado actual
        UpdateService svc = UpdateService.get();
        if (svc != null)
            svc.checkNow(); // segundo plano
    }

    /**
     * Refrescar: pide una comprobación de actualizaciones en segundo plano y
     * recarga la vista actual.
     */
    @FXML
    private void onRefresh() {
        // The background check is requested before reloading. Whatever section is active is
        // reloaded, Settings included.
        UpdateService svc = UpdateService.get();
        if (svc != null)
            svc.checkNow();
        reloadCurrentSection();
    }

    /** Recarga la vista actualmente activa. */
    private void reloadCurrentSection() {
        // An unknown value falls back to Apps.
        switch (currentSection) {
        case UPDATES:
            loadUpdates();
            break;
        case BACKUPS:
            loadBackups();
            break;
        case NOVEDADES:
            loadNovedades();
            break;
        case USUARIO:
            loadUsuario();
            break;
        case UTILIDADES:
            loadUtilidades();
            break;
        case SETTINGS:
            loadSettingsPanel();
            break;
        case APPS:
        default:
            loadApps();
            break;
        }
    }

    /**
     * Hook para que el orquestador abra el popup parado en la pestaña
     * Actualizaciones. Usa selectSection (no los onClick) para no disparar
     * checkNow.
     */
    public void onPopupShown() {
        selectSection(UPDATES);
        loadUpdates();
    }

    @FXML
    private void onShowBackups() {
        selectSection(BACKUPS);
        loadBackups();
    }

    @FXML
    private void onShowNovedades() {
        selectSection(NOVEDADES);
        loadNovedades();
    }

    @FXML
    private void onShowUsuario() {
        selectSection(USUARIO);
        loadUsuario();
    }

    @FXML
    private void onShowUtilidades() {
        selectSection(UTILIDADES);
        loadUtilidades();
    }

    @FXML
    private void onSettings() {
        selectSection(SETTINGS);
        loadSettingsPanel();
    }

    /** Ver historial requiere confirmar la contraseña de la cuenta. */
    @FXML
    private void onShowHistorial() {
        AuthGate.confirm(
                "Ver historial",
                "Para ver el historial de instalaciones, actualizaciones y desinstalaciones "
                        + "necesitas la contraseña de tu cuenta Nexalia.",
                "Ver historial",
                HistoryController::openWindow);
    }

    /** Requiere confirmar la contraseña; abre la carpeta de apps con el explorador. */
    @FXML
    private void onOpenAppsFolder() {
        AuthGate.confirm(
                "Abrir carpeta de aplicaciones",
                "Para abrir la carpeta donde se instalan tus aplicaciones necesitas la "
                        + "contraseña de tu cuenta Nexalia.",
                "Abrir carpeta",
                this::openAppsFolder);
    }

    /** Se abre en un hilo aparte para no bloquear el hilo FX. */
    private void openAppsFolder() {
        Thread t = new Thread(() -> {
            try {
                Path dir = PlatformUtil.getAppsBaseDir();
                // Desktop.open fails on a path that does not exist, so the folder is created
                // first. Any error, including a platform without Desktop support, is only printed.
                Files.createDirectories(dir);
                Desktop.getDesktop().open(dir.toFile());
            } catch (Exception e) {
                System.err.println("No se pudo abrir la carpeta de aplicaciones: " + e.getMessage());
            }
        }, "open-apps-folder");
        t.setDaemon(true);
        t.start();
    }

    /**
     * Abre el sitio web en el navegador por defecto, en un hilo aparte para no
     * bloquear el hilo FX.
     */
    @FXML
    private void onWebsite() {
        // Each click starts a new daemon thread. An error is printed and nothing is shown to the
        // user.
        Thread t = new Thread(() -> {
            try {
                Desktop.getDesktop().browse(new java.net.URI("https://nexalia.example"));
            } catch (Exception e) {
                System.err.println("No se pudo abrir nexalia.example: " + e.getMessage());
            }
        }, "open-website");
        t.setDaemon(true);
        t.start();
    }

    // ── Loaders por sección ───────────────────────────────────────────────────

    private void loadApps() {
        showStatus("Cargando aplicaciones...");
        appListContainer.getChildren().clear();
        executor.submit(() -> {
            try {
                // Utilities and the toolbox's own entry are left out. This is the list renderApps
                // counts updates from.
                List<AppInfo> apps = fetchApps().stream().filter(a -> !a.isUtility()).filter(a -> !SelfUpdateService.TOOLBOX_APP_ID.equals(a.id)).toList();
                Platform.runLater(() -> renderApps(apps));
            } catch (AppRegistryService.SessionExpiredException e) {
                // Token vencido → ir directo al login.
                Platform.runLater(() -> clearAuthAndShowLogin("Sesión expirada. Ingrese nuevamente."));
            } catch (Exception e) {
                Platform.runLater(() -> showStatus("Error: " + e.getMessage()));
            }
        });
    }

    private void loadUpdates() {
        updatesContainer.getChildren().setAll(infoLabel("Buscando actualizaciones..."));
        executor.submit(() -> {
            try {
                List<AppInfo> ups = fetchApps().stream()
                        .filter(AppInfo::hasUpdate)
                        .filter(a -> !a.isUtility())
                        .filter(a -> !SelfUpdateService.TOOLBOX_APP_ID.equals(a.id)) // se excluye el propio toolbox
                        .toList();
                // isLoggedIn is read when this runnable executes on the FX thread, not when the
                // fetch started. The empty message therefore reflects the session state at render
                // time.
                Platform.runLater(() -> renderInto(updatesContainer, ups,
                        AuthService.isLoggedIn()
                                ? "Todo al día. No hay actualizaciones."
                                : "Inicia sesión para ver tus actualizaciones.",
                        AppCardController.CardMode.FULL));
            } catch (AppRegistryService.SessionExpiredException e) {
                // Token vencido → ir directo al login.
                Platform.runLater(() -> clearAuthAndShowLogin("Sesión expirada. Ingrese nuevamente."));
            } catch (Exception e) {
                Platform.runLater(() -> updatesContainer.getChildren().setAll(infoLabel("Error: " + e.getMessage())));
            }
        });
    }

    private void loadUtilidades() {
        // Without a session no request is queued and the container only shows the prompt.
        if (!AuthService.isLoggedIn()) {
            utilidadesContainer.getChildren().setAll(infoLabel("Inicia sesión para ver las utilidades."));
            return;
        }
        utilidadesContainer.getChildren().setAll(infoLabel("Cargando..."));
        executor.submit(() -> {
            try {
                List<AppInfo> utils = fetchApps().stream().filter(AppInfo::isUtility).toList();
                Platform.runLater(() -> renderInto(utilidadesContainer, utils,
                        "No hay utilidades en el catálogo.", AppCardController.CardMode.UTILITY));
            } catch (AppRegistryService.SessionExpiredException e) {
                // Token vencido → ir directo al login.
                Platform.runLater(() -> clearAuthAndShowLogin("Sesión expirada. Ingrese nuevamente."));
            } catch (Exception e) {
                Platform.runLater(
                        () -> utilidadesContainer.getChildren().setAll(infoLabel("Error: " + e.getMessage())));
            }
        });
    }

    private void loadBackups() {
        // Without a session no request is queued and the container only shows the prompt.
        if (!AuthService.isLoggedIn()) {
            backupsContainer.getChildren().setAll(infoLabel("Inicia sesión para gestionar tus respaldos."));
            return;
        }
        backupsContainer.getChildren().setAll(infoLabel("Cargando..."));
        executor.submit(() -> {
            try {
                List<AppInfo> inst = fetchApps().stream()
                        .filter(AppInfo::isInstalled)
                        .filter(a -> !a.isUtility())
                        .filter(a -> !SelfUpdateService.TOOLBOX_APP_ID.equals(a.id)) // se excluye el propio toolbox
                        .toList();
                Platform.runLater(() -> renderInto(backupsContainer, inst,
                        "No tienes apps instaladas para respaldar.", AppCardController.CardMode.BACKUP));
            } catch (AppRegistryService.SessionExpiredException e) {
                // Token vencido → ir directo al login.
                Platform.runLater(() -> clearAuthAndShowLogin("Sesión expirada. Ingrese nuevamente."));
            } catch (Exception e) {
                Platform.runLater(
                        () -> backupsContainer.getChildren().setAll(infoLabel("Error: " + e.getMessage())));
            }
        });
    }

    /**
     * Notas de versión desde changelog.json (empaquetado). Muestra hasta 8
     * versiones en el orden del archivo.
     */
    private void loadNovedades() {
        // The bundled JSON is read synchronously on the FX thread, unlike the network-backed
        // sections. Any parse error, including a top-level value that is not a list, lands in the
        // catch. Blocks added before a failure stay above the error label.
        novedadesContainer.getChildren().clear();
        try (java.io.InputStream in = getClass().getResourceAsStream("/gt/asistec/toolbox/changelog.json")) {
            if (in == null) {
                novedadesContainer.getChildren().add(infoLabel("Sin novedades por ahora."));
                return;
            }
            List<Map<String, Object>> versions = new com.fasterxml.jackson.databind.ObjectMapper()
                    .readValue(in, new com.fasterxml.jackson.core.type.TypeReference<List<Map<String, Object>>>() {
                    });
            int shown = 0;
            for (Map<String, Object> v : versions) {
                // The counter is bumped before the check, so with 10 versions it ends at 9 after 8
                // blocks. It is 0 only when the list is empty.
                if (shown++ >= 8)
                    break; // máximo 8 versiones
                novedadesContainer.getChildren().add(buildVersionBlock(v));
            }
            if (shown == 0)
                novedadesContainer.getChildren().add(infoLabel("Sin novedades por ahora."));
        } catch (Exception e) {
            novedadesContainer.getChildren().add(infoLabel("No se pudieron cargar las novedades."));
        }
    }

    /** Un bloque por versión: cabecera (versión + fecha) y sus items como viñetas. */
    private Node buildVersionBlock(Map<String, Object> v) {
        VBox block = new VBox(6);
        block.getStyleClass().add("settings-section"); // bloque con borde/padding reutilizado
        HBox head = new HBox(7);
        head.setAlignment(Pos.CENTER_LEFT);
        DuotoneIcon ic = new DuotoneIcon("circle-up");
        ic.setSize(13);
        ic.getStyleClass().add("ic-accent");
        Label ver = new Label("v" + v.get("version"));
        ver.setStyle("-fx-text-fill:#e8e8e8; -fx-font-size:13px; -fx-font-weight:bold;");
        head.getChildren().addAll(ic, ver);
        Object date = v.get("date");
        if (date != null) {
            Label d = new Label(String.valueOf(date));
            d.getStyleClass().add("settings-hint");
            head.getChildren().add(d);
        }
        block.getChildren().add(head);
        // Only a JSON array under "items" produces bullets; a missing key or any other type leaves
        // just the header. Each item is shown in its string form.
        if (v.get("items") instanceof List<?> items) {
            for (Object it : items) {
                Label l = new Label("•  " + it);
                l.getStyleClass().add("settings-hint");
                l.setWrapText(true);
                l.setMaxWidth(Double.MAX_VALUE);
                block.getChildren().add(l);
            }
        }
        return block;
    }

    /**
     * Sección "Usuario": datos de la sesión y del equipo, y un botón para
     * iniciar o cerrar sesión.
     */
    private void loadUsuario() {
        usuarioContainer.getChildren().clear();
        boolean logged = AuthService.isLoggedIn();
        // Usuario de la sesión actual (puede ser null).
        User user = AuthService.getCurrentUser();

        // ── Tarjeta de cuenta ───────────────────────────────────────────────
        VBox card = new VBox(18);
        card.getStyleClass().add("settings-section");
        card.setStyle("-fx-padding: 22 22 22 22;");

        // Cabecera: avatar (icono) + identidad.
        HBox head = new HBox(18);
        head.setAlignment(Pos.CENTER_LEFT);

        // Canal que se usa para colorear TODO el elemento (avatar + badge).
        String channel = logged
                ? (user != null && user.channel != null && !user.channel.isBlank() ? user.channel : AppConfig.channel())
                : "";
        // The session user's channel wins over AppConfig.channel() only when non-blank. When
        // logged out the channel is empty, so neither the coloured avatar nor the badge appears.
        // "none" in any letter case also counts as no channel.
        boolean hasChannel = channel != null && !channel.isBlank() && !"none".equalsIgnoreCase(channel);

        DuotoneIcon avatar = new DuotoneIcon("user");
        avatar.setSize(58);
        avatar.getStyleClass().add(logged ? (hasChannel ? channelIconClass(channel) : "ic-accent") : "ic-neutral");

        VBox who = new VBox(4);
        who.setAlignment(Pos.CENTER_LEFT);
        HBox.setHgrow(who, Priority.ALWAYS);

        // Nombre del CLIENTE arriba (principal). El identificador de la cuenta
        // queda como secundario debajo.
        String account = AuthService.currentAccount();
        // For the heading, the name comes from the session user, then AppConfig.userName(), then
        // the account identifier, and finally "Sesión activa".
        String clientName = user != null && user.name != null && !user.name.isBlank()
                ? user.name
                : AppConfig.userName();
        String primary = !logged ? "Sin sesión iniciada"
                : (clientName != null && !clientName.isBlank()) ? clientName
                : (account != null && !account.isBlank()) ? account : "Sesión activa";

        Label lName = new Label(primary);
        lName.setStyle("-fx-text-fill:#f0f0f0; -fx-font-size:26px; -fx-font-weight:bold;");
        lName.setWrapText(true);
        lName.setMaxWidth(Double.MAX_VALUE);
        who.getChildren().add(lName);
        if (logged) {
            // Identificador de la cuenta como secundario.
            if (account != null && !account.isBlank() && !account.equalsIgnoreCase(primary)) {
                // The account line is skipped when it would repeat the heading, compared ignoring
                // case.
                Label lAcc = new Label("Cuenta: " + account);
                lAcc.setStyle("-fx-text-fill:#aab0b8; -fx-font-size:15px;");
                who.getChildren().add(lAcc);
            }
            // Badge del canal — del mismo color que el avatar.
            if (hasChannel) {
                // channelColor and channelIconClass must map the same channel names, or the badge
                // and avatar colours diverge. derive(c, -62%) gives a darker shade of the same
                // colour for the badge background.
                String c = channelColor(channel);
                Label lCh = new Label(channel.toUpperCase());
                lCh.setStyle("-fx-text-fill:" + c + "; -fx-font-size:12.5px; -fx-font-weight:bold;"
                        + " -fx-background-color: derive(" + c + ", -62%); -fx-background-radius:6;"
                        + " -fx-padding:2 10 2 10;");
                who.getChildren().add(lCh);
            }
        }

        head.getChildren().addAll(avatar, who);
        card.getChildren().add(head);

        // ── Equipo ─────────────────────────────────────────────────────────
        Label secEquipo = new Label("EQUIPO");
        secEquipo.setStyle("-fx-text-fill:#8a9098; -fx-font-size:13px; -fx-font-weight:bold;");
        String desc = AppConfig.deviceDescription();
        Label lDesc = new Label((desc != null && !desc.isBlank()) ? desc : "Sin descripción");
        lDesc.setStyle("-fx-text-fill:#d6d6d6; -fx-font-size:17px;");
        lDesc.setWrapText(true);
        lDesc.setMaxWidth(Double.MAX_VALUE);
        Label lId = new Label("ID del equipo: " + AppConfig.deviceId());
        lId.setStyle("-fx-text-fill:#9aa0a8; -fx-font-size:14px;");
        lId.setWrapText(true);
        lId.setMaxWidth(Double.MAX_VALUE);
        VBox equipoBox = new VBox(7, secEquipo, lDesc, lId);
        card.getChildren().addAll(new Separator(), equipoBox);

        // ── Acción ──────────────────────────────────────────────────────────
        Button btn = new Button(logged ? "Cerrar sesión" : "Iniciar sesión");
        btn.getStyleClass().add(logged ? "btn-exit" : "btn-install");
        btn.setGraphicTextGap(8);
        btn.setMaxWidth(Double.MAX_VALUE);
        btn.setStyle("-fx-font-size:15px; -fx-padding: 11 18 11 18;");
        DuotoneIcon bi = new DuotoneIcon(logged ? "right-from-bracket" : "right-to-bracket");
        bi.setSize(15);
        bi.getStyleClass().add(logged ? "ic-danger" : "ic-onblue");
        btn.setGraphic(bi);
        btn.setOnAction(e -> onAccountAction());
        VBox btnBox = new VBox(btn);
        btnBox.setStyle("-fx-padding: 10 0 0 0;");
        card.getChildren().add(btnBox);

        usuarioContainer.getChildren().add(card);
    }

    /**
     * Clase CSS que tiñe el ÍCONO de la cuenta según el canal (Lts / Insider /
     * Developer). Otros valores usan el acento base.
     */
    private static String channelIconClass(String channel) {
        // Matching is case-insensitive through toLowerCase(). Null and unknown channels use the
        // base accent.
        if (channel == null)
            return "ic-accent";
        return switch (channel.toLowerCase()) {
        case "lts" -> "ic-lts";
        case "insider" -> "ic-insider";
        case "developer" -> "ic-dev";
        default -> "ic-accent";
        };
    }

    /** Color hex del canal (Lts verde / Insider amarillo / Developer morado). Acento base si no aplica. */
    private static String channelColor(String channel) {
        // These hex strings are spliced straight into inline styles in loadUsuario, so each value
        // must remain a valid CSS colour.
        if (channel == null)
            return "#6db1ff";
        return switch (channel.toLowerCase()) {
        case "lts" -> "#4cc38a";
        case "insider" -> "#e0a93a";
        case "developer" -> "#b388ff";
        default -> "#6db1ff";
        };
    }

    /** Panel de Configuración dentro del shell (carga settings-panel.fxml). */
    private void loadSettingsPanel() {
        // The FXML is loaded again on every visit and refresh, replacing the previous panel and
        // its controller.
        try {
            FXMLLoader loader = new FXMLLoader(
                    getClass().getResource("/gt/asistec/toolbox/fxml/settings-panel.fxml"));
            Node panel = loader.load();
            VBox.setVgrow(panel, Priority.ALWAYS);
            paneSettings.getChildren().setAll(panel);
        } catch (Exception e) {
            paneSettings.getChildren()
                    .setAll(infoLabel("Error al cargar configuración: " + e.getMessage()));
        }
    }

    // ── Datos ─────────────────────────────────────────────────────────────────

    /**
     * Obtiene la lista de apps: logueado → servidor (si falla la conexión, datos
     * locales del mock); sin sesión → mock solo en dev, lista vacía en release.
     */
    private List<AppInfo> fetchApps() throws Exception {
        // This runs on the registry-loader thread, so any UI change made from here must go through
        // Platform.runLater.
        if (AuthService.isLoggedIn()) {
            try {
                // The expired-session catch must stay ahead of the general one. Without it an
                // expired token would fall back to mock data instead of reaching the loaders,
                // which send the user to the login.
                return registryService.loadFromServer();
            } catch (AppRegistryService.SessionExpiredException e) {
                throw e; // token vencido se resuelve en UI (login), no con mock
            } catch (Exception e) {
                List<AppInfo> apps = registryService.loadFromMock();
                // This status is posted from the worker thread. In loadApps it is queued before
                // renderApps, which may then replace or hide it.
                Platform.runLater(() -> showStatus("Sin conexión al servidor — datos locales"));
                return apps;
            }
        }
        // Sin sesión: en release no se muestran apps hasta autenticar.
        return PlatformUtil.isDev() ? registryService.loadFromMock() : List.of();
    }

    // ── Renderizado ───────────────────────────────────────────────────────────

    /** Vista "Mis Aplicaciones": tarjeta completa; recuenta updates en el status. */
    private void renderApps(List<AppInfo> apps) {
        // For this view the status label doubles as the empty-state message, since
        // appListContainer gets no placeholder.
        appListContainer.getChildren().clear();
        if (apps.isEmpty()) {
            showStatus(AuthService.isLoggedIn()
                    ? "No hay aplicaciones disponibles por ahora."
                    : "Inicia sesión para ver e instalar tus aplicaciones.");
            return;
        }
        for (AppInfo app : apps)
            addCard(appListContainer, app, AppCardController.CardMode.FULL);
        // Only apps that passed the loadApps filters are counted. For example, 3 of 5 with
        // hasUpdate shows "↑ 3 actualización(es) disponible(s)".
        long updates = apps.stream().filter(AppInfo::hasUpdate).count();
        if (updates > 0)
            showStatus("↑ " + updates + " actualización(es) disponible(s)");
        else
            hideStatus();
    }

    /** Vistas secundarias reutilizables (updates / backups / utilidades). */
    private void renderInto(VBox container, List<AppInfo> apps, String emptyMsg, AppCardController.CardMode mode) {
        // The container is always cleared first, so a late result replaces the placeholder or an
        // earlier render instead of appending.
        container.getChildren().clear();
        if (apps.isEmpty()) {
            container.getChildren().add(infoLabel(emptyMsg));
            return;
        }
        for (AppInfo app : apps)
            addCard(container, app, mode);
    }

    /**
     * A card that fails to load is logged and skipped while the remaining cards still render. Each
     * card gets its own loader and controller.
     */
    private void addCard(VBox container, AppInfo app, AppCardController.CardMode mode) {
        try {
            FXMLLoader loader = new FXMLLoader(
                    getClass().getResource("/gt/asistec/toolbox/fxml/app-card.fxml"));
            Node card = loader.load();
            ((AppCardController) loader.getController()).setApp(app, mode);
            container.getChildren().add(card);
        } catch (Exception e) {
            System.err.println("Error cargando tarjeta para " + app.id + ": " + e.getMessage());
        }
    }

    /**
     * This is the shared style for the empty, loading and error messages in the section
     * containers.
     */
    private Label infoLabel(String text) {
        Label l = new Label(text);
        l.getStyleClass().add("status-label");
        l.setMaxWidth(Double.MAX_VALUE);
        l.setWrapText(true);
        return l;
    }

    // ── Auth ──────────────────────────────────────────────────────────────────

    /** Re-pinta el contenido reactivo de la sección "Usuario" si está visible. */
    private void updateAccountLabel() {
        // The section is rebuilt only while the Usuario pane is visible; otherwise loadUsuario
        // runs on the next visit.
        if (paneUsuario != null && paneUsuario.isVisible()) {
            loadUsuario();
        }
    }

    @FXML
    private void onAccountAction() {
        // Signing in opens the login directly; only signing out goes through the password gate.
        if (!AuthService.isLoggedIn()) {
            showLoginWindow();
            return;
        }
        // Cerrar sesión requiere re-ingresar la contraseña.
        AuthGate.confirm(
                "Cerrar sesión",
                "Para cerrar la sesión necesitas la contraseña de tu cuenta Nexalia.",
                "Cerrar sesión",
                this::doLogout);
    }

    private void doLogout() {
        try {
            // Logout errors are only logged; the UI still switches to the logged-out state and
            // returns to Apps.
            AuthService.logout();
        } catch (Exception e) {
            System.err.println("Error al cerrar sesión: " + e.getMessage());
        }
        updateAccountLabel();
        reapplyAccent();
        // Vuelve a "Mis Aplicaciones" y recarga el catálogo sin sesión.
        onShowApps();
    }

    /** Re-aplica el acento del tema a la escena tras un cambio de sesión. */
    private void reapplyAccent() {
        // The accent is skipped while the label is not attached to a scene.
        if (statusLabel != null && statusLabel.getScene() != null) {
            ThemeAccent.apply(statusLabel.getScene());
        }
    }

    /**
     * Only one login window exists at a time; a second request brings the open one to the front.
     * setOnHidden clears the reference so the next request builds a fresh stage.
     */
    private void showLoginWindow() {
        if (loginStage != null && loginStage.isShowing()) {
            loginStage.toFront();
            return;
        }
        try {
            var fxml = getClass().getResource("/gt/asistec/toolbox/fxml/login.fxml");
            var loader = new FXMLLoader(fxml);
            Scene scene = new Scene(loader.load());
            var css = getClass().getResource("/gt/asistec/toolbox/css/dark-theme.css");
            if (css != null)
                scene.getStylesheets().add(css.toExternalForm());
            ThemeAccent.apply(scene);

            LoginController ctrl = loader.getController();
            // Al loguear: re-pinta la sección de usuario, re-aplica el acento y
            // entra a "Mis Aplicaciones".
            ctrl.setOnSuccess(user -> {
                updateAccountLabel();
                reapplyAccent();
                onShowApps();
            });

            // Ventana sin bordes del SO para un login minimalista.
            scene.setFill(javafx.scene.paint.Color.TRANSPARENT);
            // A TRANSPARENT stage has no OS frame. With the scene fill also transparent, only what
            // the root paints is visible.
            Stage stage = new Stage(StageStyle.TRANSPARENT);
            stage.setScene(scene);
            stage.setAlwaysOnTop(true);
            stage.setResizable(false);
            // Mismo icono de marca que el popup.
            gt.asistec.toolbox.util.AppIcon.apply(stage);
            stage.setOnHidden(e -> loginStage = null);
            loginStage = stage;
            stage.show();
        } catch (Exception e) {
            System.err.println("Error abriendo login: " + e.getMessage());
        }
    }

    /** Token vencido: resetea la sesión y abre el login (sin exigir password extra). */
    private void clearAuthAndShowLogin(String reason) {
        // Logout failures are ignored because the session is being discarded anyway. The reason is
        // shown in the status label before the login window opens.
        try {
            AuthService.logout();
        } catch (Exception ignored) {
        }
        updateAccountLabel();
        showStatus(reason);
        showLoginWindow();
    }

    /** Texto de copyright hasta el año actual. */
    private void setCopyright() {
        if (lblCopyright != null) {
            int year = java.time.Year.now().getValue();
            // The year is read once from the system clock when initialize runs.
            lblCopyright.setText("© 2008–" + year + " Nexalia · Todos los derechos reservados");
        }
    }

    // ── Status ────────────────────────────────────────────────────────────────

    private void showStatus(String text) {
        // This must be called on the FX thread; workers reach it only through Platform.runLater.
        statusLabel.setText(text);
        statusLabel.setVisible(true);
        statusLabel.setManaged(true);
    }

    private void hideStatus() {
        statusLabel.setVisible(false);
        statusLabel.setManaged(false);
    }

    @FXML
    private void onClose() {
        // This only hides the window; the controller and its state are kept.
        if (statusLabel.getScene() != null && statusLabel.getScene().getWindow() != null) {
            statusLabel.getScene().getWindow().hide();
        }
    }
}
