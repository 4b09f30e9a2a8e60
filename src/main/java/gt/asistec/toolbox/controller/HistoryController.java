/*
 * Shows a table of recorded install, update, reinstall, uninstall and postponed events, loads them
 * off the JavaFX thread, filters them by the search box and exports the visible rows to PDF.
 * openWindow builds the scene and stage, and FXMLLoader then calls initialize, which binds each
 * column to a static label helper, wraps allEntries in a FilteredList and starts the first load.
 * allEntries is the shared backing list: loadHistory replaces its contents on the JavaFX thread
 * and then re-runs applyFilter, so the current search text still applies. onGeneratePdf copies the
 * filtered view before handing it to a background thread.
 */
package gt.asistec.toolbox.controller;

import gt.asistec.toolbox.model.HistoryEntry;
import gt.asistec.toolbox.service.HistoryPdfExporter;
import gt.asistec.toolbox.service.HistoryService;
import gt.asistec.toolbox.service.UpdateService;
import gt.asistec.toolbox.util.AppIcon;
import gt.asistec.toolbox.util.ThemeAccent;

import java.awt.TrayIcon;
import java.io.File;
import java.net.URL;
import java.time.Instant;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.List;
import java.util.Locale;
import java.util.function.Function;

import javafx.application.Platform;
import javafx.beans.property.SimpleStringProperty;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.collections.transformation.FilteredList;
import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.TableCell;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;
import javafx.scene.control.Tooltip;
import javafx.stage.FileChooser;
import javafx.stage.Stage;
import javafx.stage.StageStyle;
import javafx.util.Callback;

/**
 * Ventana de historial de instalaciones/actualizaciones/desinstalaciones.
 *
 * Se abre con {@link #openWindow()} y carga su propio FXML + dark-theme + ícono.
 */
public class HistoryController {

    /**
     * Shared by every date cell through formatDate; it gives day/month/year with a 24-hour clock,
     * for example 05/03/2024 14:07.
     */
    private static final DateTimeFormatter DATE_FMT =
            DateTimeFormatter.ofPattern("dd/MM/yyyy HH:mm", Locale.forLanguageTag("es-GT"));

    @FXML private TableView<HistoryEntry>        table;
    @FXML private TableColumn<HistoryEntry,String> colApp;
    @FXML private TableColumn<HistoryEntry,String> colAction;
    @FXML private TableColumn<HistoryEntry,String> colVersion;
    @FXML private TableColumn<HistoryEntry,String> colDate;
    @FXML private TableColumn<HistoryEntry,String> colResult;
    @FXML private TextField txtSearch;
    @FXML private Label     lblFooter;
    @FXML private Button    btnRefresh;

    /**
     * Backing data for the table; it is only replaced through setAll inside Platform.runLater,
     * because the table observes it through filtered.
     */
    private final ObservableList<HistoryEntry> allEntries = FXCollections.observableArrayList();
    /**
     * Assigned in initialize; applyFilter dereferences it, so filtering can only run after FXML
     * injection has finished.
     */
    private FilteredList<HistoryEntry>         filtered;

    /** Abre la ventana independiente de historial. */
    public static void openWindow() {
        try {
            URL fxml = HistoryController.class.getResource("/gt/asistec/toolbox/fxml/history.fxml");
            FXMLLoader loader = new FXMLLoader(fxml);
            // The window opens at 900x560, and the minimum size set below keeps the user from
            // shrinking it under 640x400.
            Scene scene = new Scene(loader.load(), 900, 560);

            URL css = HistoryController.class.getResource("/gt/asistec/toolbox/css/dark-theme.css");
            if (css != null) scene.getStylesheets().add(css.toExternalForm());
            ThemeAccent.apply(scene);

            Stage stage = new Stage(StageStyle.DECORATED);
            stage.setTitle("AsisTec ToolBox — Historial");
            stage.setScene(scene);
            stage.setResizable(true);
            stage.setMinWidth(640);
            stage.setMinHeight(400);
            AppIcon.apply(stage);
            stage.show();
            stage.centerOnScreen();
            stage.toFront();
            stage.requestFocus();
        } catch (Exception e) {
            // A failure is logged with its stack trace, and a tray notification is shown only if
            // UpdateService.get() returns an instance; otherwise the error is only logged.
            System.err.println("Error abriendo la ventana de historial: " + e.getMessage());
            e.printStackTrace();
            UpdateService svc = UpdateService.get();
            if (svc != null) svc.notifyTray("No se pudo abrir el historial",
                    "Ocurrió un error al abrir la ventana: " + e.getMessage(),
                    TrayIcon.MessageType.ERROR);
        }
    }

    @FXML
    private void initialize() {
        // Columns fill the table width, and the last column takes up any extra space.
        table.setColumnResizePolicy(TableView.CONSTRAINED_RESIZE_POLICY_FLEX_LAST_COLUMN);
        // Altura de fila variable, para que el texto con wrap se vea completo.
        table.setFixedCellSize(-1);

        // Las columnas de aplicación y resultado usan el cellFactory con wrap.
        colApp.setCellValueFactory(c -> new SimpleStringProperty(appLabel(c.getValue())));
        // A null color function makes application names wrap but keep the theme's text color, and
        // never gives them a tooltip.
        colApp.setCellFactory(wrappingCellFactory(null));
        colAction.setCellValueFactory(c -> new SimpleStringProperty(actionLabel(c.getValue())));
        colVersion.setCellValueFactory(c -> new SimpleStringProperty(versionLabel(c.getValue())));
        colDate.setCellValueFactory(c -> new SimpleStringProperty(formatDate(c.getValue().occurredAt())));
        colResult.setCellValueFactory(c -> new SimpleStringProperty(resultLabel(c.getValue())));
        // The result column colors its text with resultColor and, through the factory, adds a
        // tooltip to failed rows.
        colResult.setCellFactory(wrappingCellFactory(HistoryController::resultColor));

        // The predicate starts by accepting every row until the user types a search.
        filtered = new FilteredList<>(allEntries, e -> true);
        table.setItems(filtered);

        // Each keystroke re-applies the filter, so the row count in the footer stays current.
        txtSearch.textProperty().addListener((obs, old, val) -> applyFilter(val));

        loadHistory();
    }

    /**
     * Cell factory reutilizable: texto con wrap y color opcional.
     * El color depende del resultado de la fila y se resuelve vía {@code colorFn(entry)};
     * null = usar el estilo por defecto del tema.
     */
    private Callback<TableColumn<HistoryEntry, String>, TableCell<HistoryEntry, String>>
            wrappingCellFactory(Function<HistoryEntry, String> colorFn) {
        // Each call creates a new cell that owns one Label, and that Label is reused whenever the
        // table recycles the cell for another row.
        return col -> new TableCell<>() {
            private final Label label = new Label();
            {
                label.setWrapText(true);
                label.getStyleClass().add("history-cell-label");
                // El ancho de la etiqueta sigue al de la columna para que el wrap se ajuste.
                label.maxWidthProperty().bind(col.widthProperty().subtract(18));
                label.prefWidthProperty().bind(col.widthProperty().subtract(18));
            }

            @Override
            protected void updateItem(String text, boolean empty) {
                super.updateItem(text, empty);
                // getTableRow() puede ser null cuando la celda no está dentro de una fila.
                HistoryEntry e = (empty || getTableRow() == null) ? null : getTableRow().getItem();
                // An empty cell, null text or a missing row item clears both the graphic and the
                // tooltip, so a recycled cell does not keep the previous row's content.
                if (empty || text == null || e == null) { setGraphic(null); setTooltip(null); return; }
                label.setText(text);
                // Without a color function the style is set to an empty string, which clears any
                // color left from an earlier row.
                label.setStyle(colorFn != null ? "-fx-text-fill: " + colorFn.apply(e) + ";" : "");
                // A tooltip appears only in a colored column, on a failed row that has a non-blank
                // error message; a failed row with a null message gets none.
                setTooltip(colorFn != null && !e.success()
                        && e.errorMessage() != null && !e.errorMessage().isBlank()
                        ? new Tooltip(e.errorMessage()) : null);
                setGraphic(label);
            }
        };
    }

    @FXML
    private void onRefresh() { loadHistory(); }

    /**
     * The footer shows a loading state, HistoryService.loadAll(500) runs on a daemon thread, and
     * the result is posted back with runLater because allEntries backs the live table.
     */
    private void loadHistory() {
        lblFooter.setText("Cargando…");
        Thread t = new Thread(() -> {
            List<HistoryEntry> entries = HistoryService.loadAll(500);
            Platform.runLater(() -> {
                allEntries.setAll(entries);
                applyFilter(txtSearch.getText());
            });
        }, "history-load");
        // A daemon thread does not keep the JVM alive if the window closes during a load.
        t.setDaemon(true);
        t.start();
    }

    private void applyFilter(String text) {
        // A null or blank search becomes an empty needle that matches every row; other text is
        // trimmed and lowercased with Locale.ROOT so matching does not depend on the locale.
        String needle = text == null ? "" : text.trim().toLowerCase(Locale.ROOT);
        // A row matches when its app name or its app id contains the needle, ignoring case; for
        // example, "ed" matches a row whose appName is "Editor", and a null field is simply
        // skipped.
        filtered.setPredicate(e -> needle.isEmpty()
                || (e.appName() != null && e.appName().toLowerCase(Locale.ROOT).contains(needle))
                || (e.appId() != null && e.appId().toLowerCase(Locale.ROOT).contains(needle)));
        // The count is of filtered rows, and the "sin actividad" suffix depends only on
        // allEntries; for example, 12 loaded rows with none matching shows "0 registro(s)" with no
        // suffix.
        lblFooter.setText(filtered.size() + " registro(s)"
                + (allEntries.isEmpty() ? " — sin actividad registrada todavía." : ""));
    }

    @FXML
    private void onGeneratePdf() {
        FileChooser chooser = new FileChooser();
        chooser.setTitle("Guardar reporte de historial");
        // The suggested file name is stamped with the local time as year, month, day, hour and
        // minute.
        String fecha = DateTimeFormatter.ofPattern("yyyyMMdd-HHmm").format(LocalDateTime.now());
        chooser.setInitialFileName("historial-asistec-" + fecha + ".pdf");
        chooser.getExtensionFilters().add(new FileChooser.ExtensionFilter("PDF", "*.pdf"));

        File file = chooser.showSaveDialog(table.getScene().getWindow());
        // A null file means the user cancelled the dialog, so nothing is exported.
        if (file == null) return;

        // Exporta lo que el usuario ve ahora (filtrado por la búsqueda), no necesariamente todo.
        List<HistoryEntry> rows = List.copyOf(filtered);
        // The export runs on a daemon thread, and both outcomes are written back to the footer
        // through runLater; on failure the footer shows the exception message.
        Thread t = new Thread(() -> {
            try {
                HistoryPdfExporter.export(rows, file.toPath());
                Platform.runLater(() -> lblFooter.setText("PDF generado: " + file.getName()));
            } catch (Exception e) {
                Platform.runLater(() -> lblFooter.setText("No se pudo generar el PDF: " + e.getMessage()));
            }
        }, "history-pdf");
        t.setDaemon(true);
        t.start();
    }

    public static String appLabel(HistoryEntry e) {
        // A null or blank app name falls back to appId, which may itself be null.
        return e.appName() != null && !e.appName().isBlank() ? e.appName() : e.appId();
    }

    public static String versionLabel(HistoryEntry e) {
        // A null version shows an em dash; a version of "1.2" becomes "v1.2".
        return e.version() != null ? "v" + e.version() : "—";
    }

    public static String formatDate(long occurredAt) {
        // Epoch milliseconds are converted in the system's default time zone before formatting.
        return DATE_FMT.format(Instant.ofEpochMilli(occurredAt).atZone(ZoneId.systemDefault()));
    }

    public static String actionLabel(HistoryEntry e) {
        // The action must not be null, because a switch on a null String throws; any unknown code
        // is shown as it is.
        String base = switch (e.action()) {
            case "INSTALL"   -> "Instalada";
            case "UPDATE"    -> "Actualizada";
            case "REINSTALL" -> "Reinstalada";
            case "UNINSTALL" -> "Desinstalada";
            case "POSTPONED" -> "Actualización pospuesta";
            default          -> e.action();
        };
        // On failure the label is replaced, except for POSTPONED: a failed UPDATE reads "Error al
        // actualizar", and an unknown failed code "REPAIR" reads "Error al repair".
        if (!e.success() && !"POSTPONED".equals(e.action())) {
            // Diferenciar "Error al instalar" de "Error al actualizar" en vez de un genérico.
            String verbo = switch (e.action()) {
                case "INSTALL"   -> "instalar";
                case "UPDATE"    -> "actualizar";
                case "REINSTALL" -> "reinstalar";
                case "UNINSTALL" -> "desinstalar";
                default          -> e.action().toLowerCase(Locale.ROOT);
            };
            return "Error al " + verbo;
        }
        return base;
    }

    public static String resultLabel(HistoryEntry e) {
        // POSTPONED is checked first, so its text does not depend on the success flag.
        if ("POSTPONED".equals(e.action())) return "Pospuesta por el usuario";
        if (e.success()) return "Completado correctamente";
        // A failure shows the stored error message, or "Falló" when the message is null or blank.
        return e.errorMessage() != null && !e.errorMessage().isBlank() ? e.errorMessage() : "Falló";
    }

    private static String resultColor(HistoryEntry e) {
        // The checks follow the same order as resultLabel: amber for postponed, green for success
        // and pink for failure.
        if ("POSTPONED".equals(e.action())) return "#d9a020";
        return e.success() ? "#5a9a5a" : "#e98a94";
    }
}
