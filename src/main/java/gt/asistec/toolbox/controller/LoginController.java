package gt.asistec.toolbox.controller;

import gt.asistec.toolbox.config.AppConfig;
import gt.asistec.toolbox.model.User;
import gt.asistec.toolbox.service.AuthService;
import gt.asistec.toolbox.util.ClipboardUtil;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.Consumer;

import javafx.application.Platform;
import javafx.fxml.FXML;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.PasswordField;
import javafx.scene.control.TextField;
import javafx.scene.control.TextInputControl;
import javafx.stage.Stage;

public class LoginController {

    @FXML private TextField     txtEmail;
    @FXML private PasswordField txtPassword;
    @FXML private TextField     txtDescription;
    @FXML private Button        btnLogin;
    @FXML private Label         lblError;

    private Consumer<User> onSuccess;

    @FXML
    public void initialize() {
        // Pre-llenar el correo guardado y la descripción de esta PC; la contraseña no se guarda.
        String acc = AppConfig.get(AppConfig.ACCOUNT, "");
        // A blank saved account leaves the field empty.
        if (!acc.isBlank()) txtEmail.setText(acc);
        if (txtDescription != null) txtDescription.setText(AppConfig.deviceDescription());
    }

    // Un solo hilo: el login va al servidor fuera del hilo de JavaFX.
    // Los setters de UI se devuelven con Platform.runLater.
    private final ExecutorService executor = Executors.newSingleThreadExecutor(r -> {
        Thread t = new Thread(r, "auth-login");
        t.setDaemon(true);
        return t;
    });

    /** Registra el callback que se llama al autenticar o al saltar el login. */
    public void setOnSuccess(Consumer<User> callback) {
        this.onSuccess = callback;
    }

    @FXML
    private void onLogin() {
        String email    = txtEmail.getText().trim();
        String password = txtPassword.getText();

        // The password is not trimmed; it is only checked for being blank.
        if (email.isBlank() || password.isBlank()) {
            showError("Ingrese correo y contraseña");
            return;
        }

        String desc = txtDescription.getText() != null ? txtDescription.getText().trim() : "";
        // Keeps at most 150 characters: a 200-character text keeps its first 150.
        if (desc.length() > 150) desc = desc.substring(0, 150);
        final String deviceDesc = desc;

        setLoading(true);
        hideError();

        executor.submit(() -> {
            try {
                User user = AuthService.login(email, password);
                // Persistir la descripción de esta PC para el siguiente login.
                AppConfig.set(AppConfig.DEVICE_DESC, deviceDesc);
                // A save failure is ignored so the login still completes.
                try { AppConfig.save(); } catch (Exception ignored) { }
                // The window is closed before the callback runs.
                Platform.runLater(() -> { setLoading(false); closeWindow(); if (onSuccess != null) onSuccess.accept(user); });
            } catch (Throwable e) {
                // Cualquier fallo se muestra como mensaje en vez de dejar colgado "Iniciando sesión...".
                String msg = (e.getMessage() != null && !e.getMessage().isBlank())
                        ? e.getMessage()
                        : "No se pudo conectar con el servidor. Revisa tu conexion e intenta de nuevo.";
                Platform.runLater(() -> { setLoading(false); showError(msg); });
            }
        });
    }

    /** Pega el portapapeles en el campo de correo (sin espacios al inicio ni al final). */
    @FXML
    private void onPasteEmail() {
        pasteInto(txtEmail, true);
    }

    /** Pega el portapapeles en el campo de contraseña (tal cual, sin recortar). */
    @FXML
    private void onPastePassword() {
        pasteInto(txtPassword, false);
    }

    private void pasteInto(TextInputControl field, boolean trim) {
        String text = ClipboardUtil.readText();
        if (text != null) {
            // The email is stripped, but the password is kept verbatim so spaces in it survive.
            // Null clipboard text leaves the field unchanged.
            field.setText(trim ? text.strip() : text);
            field.requestFocus();
            field.end();
        }
    }

    /** Salta el login — funciona sin sesión. */
    @FXML
    private void onSkip() {
        closeWindow();
        // A null user tells the callback there is no session.
        if (onSuccess != null) onSuccess.accept(null);
    }

    @FXML
    private void onClose() {
        closeWindow();
    }

    private void closeWindow() {
        // After shutdown this controller accepts no new logins. A login already running is allowed
        // to finish.
        executor.shutdown();
        Stage stage = (Stage) btnLogin.getScene().getWindow();
        stage.close();
    }

    private void setLoading(boolean loading) {
        btnLogin.setDisable(loading);
        btnLogin.setText(loading ? "Iniciando sesión..." : "Iniciar sesión");
        txtEmail.setDisable(loading);
        txtPassword.setDisable(loading);
        txtDescription.setDisable(loading);
    }

    private void showError(String msg) {
        lblError.setText(msg);
        lblError.setVisible(true);
        lblError.setManaged(true);
    }

    private void hideError() {
        lblError.setVisible(false);
        lblError.setManaged(false);
    }
}
