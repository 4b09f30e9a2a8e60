/*
 * Puts an icon in the system tray and uses it to show or hide a transparent, always-on-top JavaFX
 * popup loaded from FXML, plus a right-click menu that runs a caller-supplied update-check
 * callback. initialize must run first: it builds the TrayIcon and registers it, retrying while the
 * tray is not ready. Mouse events arrive on the AWT thread and are handed to the JavaFX thread
 * with Platform.runLater before the popup stage is touched; that stage is built on first show and
 * then reused. The badge methods swap the tray image between the plain icon and a copy marked with
 * a red count circle.
 */
package gt.asistec.toolbox.service;

import gt.asistec.toolbox.controller.PopupController;
import gt.asistec.toolbox.util.AppIcon;
import gt.asistec.toolbox.util.PlatformUtil;
import gt.asistec.toolbox.util.ThemeAccent;

import java.awt.AWTException;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.MenuItem;
import java.awt.PopupMenu;
import java.awt.RenderingHints;
import java.awt.SystemTray;
import java.awt.Toolkit;
import java.awt.TrayIcon;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.net.URL;

import javafx.application.Platform;
import javafx.fxml.FXMLLoader;
import javafx.geometry.Rectangle2D;
import javafx.scene.Scene;
import javafx.scene.paint.Color;
import javafx.stage.Screen;
import javafx.stage.Stage;
import javafx.stage.StageStyle;

public class TrayService {

    private static final String BASE_TITLE = "AsisTec ToolBox" +
            (PlatformUtil.isDev() ? " [DEV]" : "");
    private final Stage primaryStage;
    /**
     * Null until the first showPopup; after that the same stage is only hidden and shown again,
     * never rebuilt.
     */
    private Stage popupStage;
    /**
     * Set from the FXML loader when the stage is built, so it stays null if loading fails.
     */
    private PopupController popupController;

    private TrayIcon trayIcon;
    /**
     * Kept so clearBadge can restore the plain image, and so each badge is drawn on the clean icon
     * rather than on an earlier badge.
     */
    private Image baseIcon;
    /**
     * May stay null, in which case the menu item does nothing; the lambda reads this field at
     * click time, so it can be set before or after initialize.
     */
    private Runnable onCheckUpdates;

    public TrayService(Stage primaryStage) {
        this.primaryStage = primaryStage;
    }

    public void setOnCheckUpdates(Runnable callback) {
        this.onCheckUpdates = callback;
    }

    public void initialize() {
        // Without tray support the app has no way to reach the popup, so this fails at once
        // instead of running with no visible entry point.
        if (!SystemTray.isSupported()) {
            throw new UnsupportedOperationException(
                    "System tray no soportado en este sistema operativo");
        }

        baseIcon = loadTrayIcon();

        trayIcon = new TrayIcon(baseIcon, BASE_TITLE);
        trayIcon.setImageAutoSize(true);

        // Solo un clic izquierdo simple alterna el popup
        trayIcon.addMouseListener(new MouseAdapter() {
            @Override
            public void mouseClicked(MouseEvent e) {
                // A double click first delivers a click with count 1 and then one with count 2, so
                // the popup toggles once, not twice.
                if (e.getButton() == MouseEvent.BUTTON1 && e.getClickCount() == 1) {
                    // togglePopup touches JavaFX stages, which must happen on the JavaFX
                    // application thread, not on the AWT event thread this listener runs on.
                    Platform.runLater(TrayService.this::togglePopup);
                }
            }
        });

        // Menú del ícono: buscar actualizaciones ahora
        PopupMenu menu = new PopupMenu();
        MenuItem checkItem = new MenuItem("Buscar actualizaciones");
        // The callback is run directly on the AWT event thread, so it must do its own hand-off if
        // it touches JavaFX.
        checkItem.addActionListener(e -> { if (onCheckUpdates != null) onCheckUpdates.run(); });
        menu.add(checkItem);
        trayIcon.setPopupMenu(menu);

        addToTrayWithRetry();
    }

    /**
     * Makes up to five attempts one second apart, because the tray can reject the icon while it is
     * still starting; an interrupt restores the interrupt flag, stops retrying, and the last
     * AWTException is wrapped in the thrown error.
     */
    private void addToTrayWithRetry() {
        AWTException last = null;
        for (int attempt = 0; attempt < 5; attempt++) {
            try {
                SystemTray.getSystemTray().add(trayIcon);
                return;
            } catch (AWTException e) {
                last = e;
                try { Thread.sleep(1000); } catch (InterruptedException ie) {
                    Thread.currentThread().interrupt();
                    break;
                }
            }
        }
        throw new RuntimeException("No se pudo agregar ícono a la bandeja del sistema", last);
    }

    /**
     * Must run on the JavaFX thread. Positioning is deferred with runLater until after show, when
     * the stage has its laid-out width and height.
     */
    public void showPopup() {
        if (popupStage == null) {
            popupStage = buildPopupStage();
        }
        if (popupController != null) popupController.onPopupShown();
        popupStage.show();
        Platform.runLater(() -> {
            positionNearTray(popupStage);
            popupStage.toFront();
            popupStage.requestFocus();
            System.out.println("[ToolBox] popup abierto: showing=" + popupStage.isShowing()
                    + " x=" + popupStage.getX() + " y=" + popupStage.getY());
        });
    }

    public void hidePopup() {
        if (popupStage != null && popupStage.isShowing()) {
            popupStage.hide();
        }
    }

    /**
     * Does nothing before initialize has created the icon, just like clearBadge.
     */
    public void showUpdateBadge(int count) {
        if (trayIcon == null) return;
        Image badged = generateBadgeIcon(baseIcon, count);
        trayIcon.setImage(badged);
        trayIcon.setToolTip(BASE_TITLE + " — " + count + " actualización(es) disponible(s)");
    }

    public void clearBadge() {
        if (trayIcon == null) return;
        trayIcon.setImage(baseIcon);
        trayIcon.setToolTip(BASE_TITLE);
    }

    public void showNotification(String title, String message, TrayIcon.MessageType type) {
        if (trayIcon != null) {
            trayIcon.displayMessage(title, message, type);
        }
    }

    public void setTooltip(String text) {
        if (trayIcon != null) trayIcon.setToolTip(text);
    }

    // ── Popup ─────────────────────────────────────────────────────────────────

    private void togglePopup() {
        if (popupStage != null && popupStage.isShowing()) {
            popupStage.hide();
        } else {
            showPopup();
        }
    }

    /**
     * load() must run before getController(); a missing stylesheet is skipped, and any other
     * failure is rethrown as a RuntimeException.
     */
    private Stage buildPopupStage() {
        try {
            URL fxml = getClass().getResource("/gt/asistec/toolbox/fxml/popup.fxml");
            FXMLLoader loader = new FXMLLoader(fxml);
            Scene scene = new Scene(loader.load());
            popupController = loader.getController();

            URL css = getClass().getResource("/gt/asistec/toolbox/css/dark-theme.css");
            if (css != null) scene.getStylesheets().add(css.toExternalForm());
            ThemeAccent.apply(scene);

            // A transparent scene fill combined with the TRANSPARENT stage style leaves only the
            // styled content visible, with no window frame.
            scene.setFill(Color.TRANSPARENT);

            Stage stage = new Stage(StageStyle.TRANSPARENT);
            stage.setScene(scene);
            stage.setAlwaysOnTop(true);
            stage.setResizable(false);
            AppIcon.apply(stage);

            return stage;
        } catch (Exception e) {
            throw new RuntimeException("Error creando ventana popup", e);
        }
    }

    /**
     * Example: visual bounds of 1920×1040 with a bottom taskbar and a 320×400 stage give x = 1920
     * − 320 − 16 = 1584 and y = 1040 − 400 − 16 = 624.
     */
    private void positionNearTray(Stage stage) {
        Rectangle2D screen = Screen.getPrimary().getVisualBounds();

        double x = screen.getMaxX() - stage.getWidth() - 16;
        double y;

        switch (PlatformUtil.CURRENT) {
            case MAC -> y = screen.getMinY() + 28;
            case LINUX -> {
                // Si hay una barra en la parte superior, usar la parte superior
                // Si no, usar la parte inferior
                double menuBarHeight = screen.getMinY();
                // A positive minY means space is reserved at the top of the screen, so the popup
                // goes 8 px below it; otherwise it sits 16 px above the bottom edge.
                y = menuBarHeight > 0
                    ? screen.getMinY() + 8
                    : screen.getMaxY() - stage.getHeight() - 16;
            }
            default -> y = screen.getMaxY() - stage.getHeight() - 16;
        }

        // Asegurar que no se salga de los bordes visibles
        x = Math.max(screen.getMinX(), Math.min(x, screen.getMaxX() - stage.getWidth()));
        // The clamp keeps the top-left corner inside the visual bounds; if the stage is taller
        // than the screen, the top edge wins.
        y = Math.max(screen.getMinY(), Math.min(y, screen.getMaxY() - stage.getHeight()));

        stage.setX(x);
        stage.setY(y);
    }

    // ── Íconos ────────────────────────────────────────────────────────────────

    private Image loadTrayIcon() {
        URL iconUrl = getClass().getResource("/gt/asistec/toolbox/images/tray-icon.png");
        if (iconUrl != null) {
            return Toolkit.getDefaultToolkit().getImage(iconUrl);
        }
        // Used only when the PNG resource is not on the classpath.
        return generateFallbackIcon();
    }

    private Image generateFallbackIcon() {
        int size = 32;
        BufferedImage img = new BufferedImage(size, size, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = img.createGraphics();
        g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        g.setColor(new java.awt.Color(0x1E6FD9));
        g.fillRoundRect(0, 0, size, size, 8, 8);
        g.setColor(java.awt.Color.WHITE);
        g.setFont(new Font("SansSerif", Font.BOLD, 18));
        FontMetrics fm = g.getFontMetrics();
        String letter = "A";
        int x = (size - fm.stringWidth(letter)) / 2;
        // Adding ascent and subtracting descent before halving places the baseline so the letter's
        // glyph box sits centred vertically in the 32 px square.
        int y = (size + fm.getAscent() - fm.getDescent()) / 2;
        g.drawString(letter, x, y);
        g.dispose();
        return img;
    }

    private Image generateBadgeIcon(Image base, int count) {
        int size = 32;
        BufferedImage img = new BufferedImage(size, size, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = img.createGraphics();
        g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);

        g.drawImage(base, 0, 0, size, size, null);

        // The badge is a 13 px circle inset 1 px from the top-right corner: bx = 32 − 13 − 1 = 18
        // and by = 1.
        int bSize = 13;
        int bx = size - bSize - 1;
        int by = 1;
        g.setColor(new java.awt.Color(0xC0392B));
        g.fillOval(bx, by, bSize, bSize);
        g.setColor(java.awt.Color.WHITE);
        g.setFont(new Font("SansSerif", Font.BOLD, 8));
        // Keeps the text within two characters so it fits the circle: a count of 12 shows "9+",
        // while 3 shows "3".
        String label = count > 9 ? "9+" : String.valueOf(count);
        FontMetrics fm = g.getFontMetrics();
        g.drawString(label, bx + (bSize - fm.stringWidth(label)) / 2,
                     by + bSize - fm.getDescent() - 1);

        g.dispose();
        return img;
    }
}
