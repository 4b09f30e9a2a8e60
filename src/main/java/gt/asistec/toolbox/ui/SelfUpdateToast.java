package gt.asistec.toolbox.ui;

import gt.asistec.toolbox.util.AppIcon;
import gt.asistec.toolbox.util.ThemeAccent;

import java.net.URL;

import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.geometry.Rectangle2D;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.ProgressBar;
import javafx.scene.layout.HBox;
import javafx.scene.layout.VBox;
import javafx.scene.paint.Color;
import javafx.stage.Screen;
import javafx.stage.Stage;
import javafx.stage.StageStyle;

/**
 * Aviso pequeño (abajo a la derecha, siempre encima) con el progreso de la
 * actualización del propio ToolBox. Todos los métodos van en el hilo FX.
 */
public final class SelfUpdateToast {

    private static final double WIDTH  = 340;
    private static final double PAD    = 18; // margen interno lateral
    private static final double MARGIN = 16; // separación con el borde de la pantalla

    private final Stage stage;
    private final ProgressBar bar;
    private final Label lblStats;
    private final Label lblError;
    private final HBox closeRow;

    private SelfUpdateToast() {
        stage = new Stage(StageStyle.TRANSPARENT);
        stage.setAlwaysOnTop(true);
        stage.setResizable(false);
        stage.setTitle("Actualizando AsisTec ToolBox");

        Label title = new Label("Actualizando AsisTec ToolBox");
        title.setStyle("-fx-font-weight: bold; -fx-font-size: 13px;");

        bar = new ProgressBar(-1); // indeterminada hasta tener datos
        bar.setMaxWidth(Double.MAX_VALUE);

        lblStats = new Label("");
        lblStats.getStyleClass().add("settings-hint");

        lblError = new Label();
        lblError.getStyleClass().add("login-error");
        lblError.setWrapText(true);
        lblError.setVisible(false);
        lblError.setManaged(false);

        Button btnClose = new Button("Cerrar");
        btnClose.getStyleClass().add("btn-secondary");
        btnClose.setOnAction(e -> stage.close());
        closeRow = new HBox(btnClose);
        closeRow.setAlignment(Pos.CENTER_RIGHT);
        closeRow.setVisible(false);
        closeRow.setManaged(false);

        VBox root = new VBox(10, title, bar, lblStats, lblError, closeRow);
        root.getStyleClass().add("window-root");
        root.setPadding(new Insets(16, PAD, 16, PAD));
        root.setPrefWidth(WIDTH);

        Scene scene = new Scene(root);
        URL css = SelfUpdateToast.class.getResource("/gt/asistec/toolbox/css/dark-theme.css");
        if (css != null) scene.getStylesheets().add(css.toExternalForm());
        ThemeAccent.apply(scene);
        scene.setFill(Color.TRANSPARENT); // ventana sin marco; la forma la da la raíz

        stage.setScene(scene);
        AppIcon.apply(stage);
    }

    /** Abre el aviso cerca de la esquina inferior derecha de la pantalla principal. */
    public static SelfUpdateToast show() {
        SelfUpdateToast toast = new SelfUpdateToast();
        toast.stage.show();
        toast.reposition();
        return toast;
    }

    /** Fracción de la barra; negativa = indeterminada. */
    public void setProgress(double f) {
        bar.setProgress(f < 0 ? -1 : Math.min(f, 1.0));
    }

    /** Línea de volumen/velocidad (p. ej. "4.2 MB/s · 12/40 MB"). */
    public void setStats(String s) {
        lblStats.setText(s != null ? s : "");
    }

    /** Muestra el error y un botón para cerrar el aviso. */
    public void showError(String msg) {
        bar.setProgress(0);
        lblError.setText(msg);
        lblError.setVisible(true);
        lblError.setManaged(true);
        closeRow.setVisible(true);
        closeRow.setManaged(true);
        stage.getScene().getRoot().applyCss(); // estilos del error antes de medir
        stage.sizeToScene();
        reposition();
    }

    /** Coloca la ventana abajo a la derecha del área visible. */
    private void reposition() {
        Rectangle2D screen = Screen.getPrimary().getVisualBounds();
        stage.setX(screen.getMaxX() - stage.getWidth() - MARGIN);
        stage.setY(screen.getMaxY() - stage.getHeight() - MARGIN);
    }
}
