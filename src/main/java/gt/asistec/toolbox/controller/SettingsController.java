/*
 * Backs the settings window: initialize copies AppConfig values into whichever controls were
 * injected, then locks the settings body when a session exists. Unlocking checks the password on a
 * background thread and returns to the FX thread to apply the result. Checkbox and text handlers
 * write to AppConfig and call save, which reports to lblStatus. Auto-start goes through
 * StartupService instead of AppConfig, and exiting the whole program is gated by AuthGate.
 */
package gt.asistec.toolbox.controller;

import gt.asistec.toolbox.config.AppConfig;
import gt.asistec.toolbox.service.AuthService;
import gt.asistec.toolbox.service.InventoryService;
import gt.asistec.toolbox.service.StartupService;
import gt.asistec.toolbox.util.AppLifecycle;
import gt.asistec.toolbox.util.ClipboardUtil;

import javafx.application.Platform;
import javafx.fxml.FXML;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.Label;
import javafx.scene.control.PasswordField;
import javafx.scene.control.ProgressBar;
import javafx.scene.control.TextField;
import javafx.scene.layout.VBox;
import javafx.stage.Stage;

public class SettingsController {

    @FXML private CheckBox  chkAutoStart;
    @FXML private CheckBox  chkAutoUpdate;
    @FXML private CheckBox  chkSilentUpdate;
    @FXML private TextField txtServerUrl;
    @FXML private TextField txtDeviceDesc;
    @FXML private Label     lblStatus;

    // ── Acceso bloqueado ─────────────────────────────────────────────────────
    @FXML private VBox          lockBanner;
    @FXML private VBox          settingsBody;
    @FXML private PasswordField txtUnlock;
    @FXML private Button        btnUnlock;
    @FXML private Label         lblUnlockError;
    @FXML private ProgressBar   progressUnlock;

    @FXML
    public void initialize() {
        // Each control is filled only if it was injected; a null field is skipped instead of
        // failing.
        if (chkAutoStart != null) chkAutoStart.setSelected(AppConfig.autoStart());
        if (chkAutoUpdate != null) chkAutoUpdate.setSelected(AppConfig.autoUpdate());
        if (chkSilentUpdate != null) chkSilentUpdate.setSelected(AppConfig.silentUpdate());
        if (txtServerUrl != null) txtServerUrl.setText(AppConfig.serverUrl());
        if (txtDeviceDesc != null) txtDeviceDesc.setText(AppConfig.deviceDescription());
        // Solo se bloquea si hay sesión.
        setLocked(AuthService.isLoggedIn());
    }

    /**
     * Locked shows the banner, includes it in layout via managed, and disables the body; unlocked
     * reverses all three.
     */
    private void setLocked(boolean locked) {
        lockBanner.setVisible(locked);
        lockBanner.setManaged(locked);
        settingsBody.setDisable(locked);
        // Focus is requested through runLater, so it runs after the current event handling
        // finishes.
        if (locked) Platform.runLater(() -> txtUnlock.requestFocus());
    }

    /** Desbloquea verificando la contraseña AsisTec en un hilo aparte. */
    @FXML
    private void onUnlock() {
        String pwd = txtUnlock.getText();
        // A null or empty password shows an error and returns without starting a thread.
        if (pwd == null || pwd.isEmpty()) { showUnlockError("Ingresa tu contraseña."); return; }
        setUnlockBusy(true);
        // AuthService.verifyPassword is called off the FX thread; a null result means success and
        // any other value is the message shown to the user.
        Thread t = new Thread(() -> {
            String err = AuthService.verifyPassword(pwd);
            // Control changes must run on the FX thread, so both outcomes are posted back with
            // runLater.
            Platform.runLater(() -> {
                if (err == null) {
                    txtUnlock.clear();
                    // Busy is cleared before unlocking so the field and button are enabled again.
                    setUnlockBusy(false);
                    setLocked(false);
                    showStatus("Configuración desbloqueada");
                } else {
                    setUnlockBusy(false);
                    showUnlockError(err);
                    txtUnlock.clear();
                    txtUnlock.requestFocus();
                }
            });
        }, "settings-unlock");
        // Daemon, so a pending check does not keep the JVM alive when the app exits.
        t.setDaemon(true);
        t.start();
    }

    @FXML
    private void onPasteUnlock() {
        String clip = ClipboardUtil.readText();
        // A null clipboard leaves the field as it is; otherwise the text is trimmed and the caret
        // placed at its end.
        if (clip != null) {
            txtUnlock.setText(clip.trim());
            txtUnlock.positionCaret(txtUnlock.getText().length());
        }
    }

    private void setUnlockBusy(boolean busy) {
        btnUnlock.setDisable(busy);
        txtUnlock.setDisable(busy);
        progressUnlock.setVisible(busy);
        progressUnlock.setManaged(busy);
        // Starting a check hides any earlier error; clearing busy does not bring it back, only
        // showUnlockError does.
        if (busy) { lblUnlockError.setVisible(false); lblUnlockError.setManaged(false); }
    }

    private void showUnlockError(String msg) {
        lblUnlockError.setText(msg);
        lblUnlockError.setVisible(true);
        lblUnlockError.setManaged(true);
    }

    @FXML
    private void onAutoStartChanged() {
        boolean enable = chkAutoStart.isSelected();
        try {
            if (enable) StartupService.enable();
            else        StartupService.disable();
            showStatus(enable ? "Auto-inicio activado" : "Auto-inicio desactivado");
        } catch (Exception e) {
            // On failure the checkbox is set back to its previous state, so it matches what
            // StartupService still has.
            chkAutoStart.setSelected(!enable);
            showStatus("Error: " + e.getMessage());
        }
    }

    @FXML
    private void onAutoUpdateChanged() {
        AppConfig.set(AppConfig.AUTO_UPDATE, chkAutoUpdate.isSelected());
        save();
    }

    @FXML
    private void onSilentUpdateChanged() {
        AppConfig.set(AppConfig.SILENT_UPDATE, chkSilentUpdate.isSelected());
        save();
    }

    /**
     * Valida y guarda la URL del servidor. Exige HTTPS, salvo http sobre loopback.
     */
    @FXML
    private void onSaveServerUrl() {
        // Leading and trailing spaces are removed before both the empty check and the save.
        String url = txtServerUrl.getText().trim();
        if (url.isEmpty()) {
            showStatus("Ingresa una URL válida");
            return;
        }
        if (!url.startsWith("https://") && !AppConfig.isLoopbackHttp(url)) {
            showStatus("La URL del servidor debe usar HTTPS");
            return;
        }
        AppConfig.set(AppConfig.SERVER_URL, url);
        save();
    }

    @FXML
    private void onSaveDeviceDesc() {
        // A null text becomes empty, and longer text keeps only its first 150 characters; a
        // 200-character entry saves characters 0 to 149.
        String desc = txtDeviceDesc.getText() != null ? txtDeviceDesc.getText().trim() : "";
        if (desc.length() > 150) desc = desc.substring(0, 150);
        AppConfig.set(AppConfig.DEVICE_DESC, desc);
        save();
        // Runs after save, so the report is sent once the new description is in AppConfig.
        InventoryService.reportAsync();
    }

    /**
     * Closes only the window that holds lblStatus.
     */
    @FXML
    private void onClose() {
        ((Stage) lblStatus.getScene().getWindow()).close();
    }

    @FXML
    private void onExitSystem() {
        // AppLifecycle::exit is passed to AuthGate as the action to run after confirmation.
        AuthGate.confirm(
            "Cerrar el ToolBox",
            "Para cerrar AsisTec ToolBox por completo necesitas la contraseña de tu cuenta AsisTec.",
            "Cerrar el ToolBox",
            AppLifecycle::exit);
    }

    /**
     * Persists every AppConfig value; on failure the exception message is shown and nothing is
     * rethrown.
     */
    private void save() {
        try {
            AppConfig.save();
            showStatus("Guardado");
        } catch (Exception e) {
            showStatus("Error al guardar: " + e.getMessage());
        }
    }

    private void showStatus(String text) {
        lblStatus.setText(text);
    }
}
