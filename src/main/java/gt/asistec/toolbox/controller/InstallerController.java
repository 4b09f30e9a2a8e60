/*
 * Runs the self-install window: onInstall calls SelfInstallService.install inside a JavaFX Task on
 * a daemon thread and sends each status message to lblStatus through runLater. On success it
 * records an INSTALL history entry, launches the installed copy and exits the process. On failure
 * it records the failed attempt, re-enables the controls and shows the error. setBusy switches the
 * controls between these states, and the header drag handlers share the dragX and dragY offsets.
 */
package gt.asistec.toolbox.controller;

import gt.asistec.toolbox.config.AppConfig;
import gt.asistec.toolbox.service.HistoryService;
import gt.asistec.toolbox.service.SelfInstallService;
import gt.asistec.toolbox.service.SelfUpdateService;
import gt.asistec.toolbox.util.PlatformUtil;

import java.nio.file.Path;

import javafx.application.Platform;
import javafx.concurrent.Task;
import javafx.fxml.FXML;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.Label;
import javafx.scene.control.ProgressBar;
import javafx.scene.layout.HBox;
import javafx.stage.Stage;

/**
 * Controller de la ventana de auto-instalación. Instala el toolbox (ver
 * {@link SelfInstallService}), lanza la copia instalada y cierra este proceso. Si la
 * instalación falla, muestra el error y deja al usuario reintentar o cancelar.
 */
public class InstallerController {

    @FXML private HBox        header;
    @FXML private Label       lblDest;
    @FXML private Label       lblStatus;
    @FXML private CheckBox    chkAutoStart;
    @FXML private ProgressBar progress;
    @FXML private Button      btnInstall;
    @FXML private Button      btnCancel;

    /**
     * Offset from the pointer to the window corner, captured when the mouse is pressed and
     * re-applied while dragging, so the window moves without jumping under the cursor.
     */
    private double dragX, dragY;

    @FXML
    public void initialize() {
        lblDest.setText(PlatformUtil.getInstallDir().toString());

        // Arrastre de la ventana desde la cabecera.
        header.setOnMousePressed(e -> {
            Stage s = stage();
            dragX = s.getX() - e.getScreenX();
            dragY = s.getY() - e.getScreenY();
        });
        header.setOnMouseDragged(e -> {
            Stage s = stage();
            s.setX(e.getScreenX() + dragX);
            s.setY(e.getScreenY() + dragY);
        });
    }

    @FXML
    private void onInstall() {
        boolean autoStart = chkAutoStart.isSelected();
        // The controls are disabled before the task starts, so a second click cannot start another
        // install.
        setBusy(true);

        // Running the work in a Task makes the succeeded and failed handlers run on the JavaFX
        // thread, where they can safely touch the controls.
        Task<Path> task = new Task<>() {
            @Override
            protected Path call() throws Exception {
                return SelfInstallService.install(autoStart,
                        msg -> Platform.runLater(() -> lblStatus.setText(msg)));
            }
        };

        task.setOnSucceeded(ev -> {
            // A success entry is recorded with the running version before launching, so it is
            // saved even if the launch fails.
            HistoryService.record(SelfUpdateService.TOOLBOX_APP_ID, "AsisTec ToolBox", "INSTALL",
                    AppConfig.TOOLBOX_VERSION, true, null);
            // Lanzar la copia instalada y cerrar el instalador.
            try {
                SelfInstallService.launchInstalled(task.getValue());
            } catch (Exception ex) {
                // The install succeeded but the launch failed, so the window stays open with its
                // controls re-enabled; the next setBusy(true) clears the error style.
                setBusy(false);
                lblStatus.getStyleClass().add("login-error");
                lblStatus.setText("Se instaló, pero no se pudo abrir: " + ex.getMessage());
                return;
            }
            lblStatus.setText("¡Listo! AsisTec ToolBox está corriendo en la bandeja.");
            // Both calls are made so the JavaFX runtime and the JVM both stop, leaving only the
            // launched copy running.
            Platform.exit();
            System.exit(0);
        });

        task.setOnFailed(ev -> {
            setBusy(false);
            Throwable ex = task.getException();
            String msg = ex != null && ex.getMessage() != null ? ex.getMessage() : "Error desconocido";
            HistoryService.record(SelfUpdateService.TOOLBOX_APP_ID, "AsisTec ToolBox", "INSTALL", null, false, msg);
            // The check keeps the error style class from being added twice after a launch failure
            // or an earlier failed attempt.
            if (!lblStatus.getStyleClass().contains("login-error")) {
                lblStatus.getStyleClass().add("login-error");
            }
            lblStatus.setText("No se pudo instalar: " + msg);
        });

        Thread t = new Thread(task, "self-install");
        t.setDaemon(true);
        t.start();
    }

    @FXML
    private void onCancel() {
        Platform.exit();
        System.exit(0);
    }

    /**
     * setBusy(false) only re-enables the controls and hides the progress bar; the status text and
     * error style are left to the caller.
     */
    private void setBusy(boolean busy) {
        btnInstall.setDisable(busy);
        btnCancel.setDisable(busy);
        chkAutoStart.setDisable(busy);
        progress.setVisible(busy);
        progress.setManaged(busy);
        if (busy) {
            progress.setProgress(-1); // indeterminado mientras instala
            lblStatus.getStyleClass().remove("login-error");
            lblStatus.setText("Instalando...");
        }
    }

    private Stage stage() {
        return (Stage) lblStatus.getScene().getWindow();
    }
}
