/*
 * Builds a two-tone vector icon as a JavaFX node. The constructor looks up a pair of SVG path
 * strings by name and stacks three things in an inner group: a transparent 24x24 frame, a faded
 * secondary path and a full-strength primary path. One shared Scale transform on that group maps
 * the 24-unit drawing box to the requested pixel side. Both paths start with a fixed grey fill and
 * carry style classes, so a stylesheet can recolour them. setSize only rewrites that Scale, so the
 * icon can be resized in place at any time after construction.
 */
package gt.asistec.toolbox.ui;

import java.util.Map;

import javafx.beans.NamedArg;
import javafx.scene.Group;
import javafx.scene.paint.Color;
import javafx.scene.shape.Rectangle;
import javafx.scene.shape.SVGPath;
import javafx.scene.transform.Scale;

/**
 * Ícono de dos capas dibujado en una caja de 24x24: una capa secundaria
 * (clase CSS "duo-secondary", tenue) y una primaria ("duo-primary").
 * El color lo dan las clases ic-* del tema (ic-accent, ic-neutral, ...).
 *
 * Uso en FXML: {@code <DuotoneIcon icon="cube"/>}. Un nombre desconocido
 * dibuja el cubo.
 */
public class DuotoneIcon extends Group {

    /** Tamaño por defecto en píxeles. */
    private static final double DEFAULT_SIZE = 18;
    /** Relleno de las capas cuando no aplica ninguna clase ic-*. */
    private static final Color DEFAULT_FILL = Color.web("#c8ccd2");

    /** Nombre → { capa secundaria, capa primaria } (trazos propios en 24x24). */
    private static final Map<String, String[]> PATHS = Map.ofEntries(
            Map.entry("cube", new String[] {
                    "M12 2 L21 7 L21 17 L12 22 L3 17 L3 7 Z",
                    "M12 2 L21 7 L12 12 L3 7 Z" }),
            Map.entry("circle-up", new String[] {
                    "M2 12 A10 10 0 1 0 22 12 A10 10 0 1 0 2 12 Z",
                    "M12 5.5 L17.5 11.5 L14 11.5 L14 18 L10 18 L10 11.5 L6.5 11.5 Z" }),
            Map.entry("user", new String[] {
                    "M3.5 21 C3.5 16.3 7.3 13.5 12 13.5 C16.7 13.5 20.5 16.3 20.5 21 Z",
                    "M7.5 7.5 A4.5 4.5 0 1 0 16.5 7.5 A4.5 4.5 0 1 0 7.5 7.5 Z" }),
            Map.entry("right-from-bracket", new String[] {
                    "M3 3 L12 3 L12 6.5 L6.5 6.5 L6.5 17.5 L12 17.5 L12 21 L3 21 Z",
                    "M9 10.3 L15 10.3 L15 6.5 L21.5 12 L15 17.5 L15 13.7 L9 13.7 Z" }),
            Map.entry("right-to-bracket", new String[] {
                    "M12 3 L21 3 L21 21 L12 21 L12 17.5 L17.5 17.5 L17.5 6.5 L12 6.5 Z",
                    "M2.5 10.3 L8.5 10.3 L8.5 6.5 L15 12 L8.5 17.5 L8.5 13.7 L2.5 13.7 Z" }),
            Map.entry("grid", new String[] {
                    "M13 3 L21 3 L21 11 L13 11 Z M3 13 L11 13 L11 21 L3 21 Z",
                    "M3 3 L11 3 L11 11 L3 11 Z M13 13 L21 13 L21 21 L13 21 Z" }),
            Map.entry("cloud", new String[] {
                    "M6.5 19.5 A4.5 4.5 0 0 1 6 10.5 A6 6 0 0 1 17.6 9 A5.2 5.2 0 0 1 18 19.5 Z",
                    "M12 10 L15.5 13.8 L13.2 13.8 L13.2 17.5 L10.8 17.5 L10.8 13.8 L8.5 13.8 Z" }),
            Map.entry("toolbox", new String[] {
                    "M2.5 8 L21.5 8 L21.5 20 L2.5 20 Z",
                    "M8.5 3.5 L15.5 3.5 L15.5 8 L13.5 8 L13.5 5.5 L10.5 5.5 L10.5 8 L8.5 8 Z"
                            + " M2.5 12 L21.5 12 L21.5 14 L2.5 14 Z M10.5 11 L13.5 11 L13.5 15.5 L10.5 15.5 Z" }),
            Map.entry("bell", new String[] {
                    "M12 2.5 C8 2.5 6 5.5 6 9.5 L6 14.5 L3.5 18 L20.5 18 L18 14.5 L18 9.5 C18 5.5 16 2.5 12 2.5 Z",
                    "M9 19.3 L15 19.3 A3 3 0 0 1 9 19.3 Z" }),
            Map.entry("gear", new String[] {
                    "M19.64 9.64 L22.35 10.22 L22.35 13.78 L19.64 14.36 L19.08 15.73 L20.57 18.06 L18.06 20.57"
                            + " L15.73 19.08 L14.36 19.64 L13.78 22.35 L10.22 22.35 L9.64 19.64 L8.27 19.08"
                            + " L5.94 20.57 L3.43 18.06 L4.92 15.73 L4.36 14.36 L1.65 13.78 L1.65 10.22"
                            + " L4.36 9.64 L4.92 8.27 L3.43 5.94 L5.94 3.43 L8.27 4.92 L9.64 4.36 L10.22 1.65"
                            + " L13.78 1.65 L14.36 4.36 L15.73 4.92 L18.06 3.43 L20.57 5.94 L19.08 8.27 Z",
                    "M8.5 12 A3.5 3.5 0 1 0 15.5 12 A3.5 3.5 0 1 0 8.5 12 Z" }),
            Map.entry("clock", new String[] {
                    "M2 12 A10 10 0 1 0 22 12 A10 10 0 1 0 2 12 Z",
                    "M10.8 5.5 L13.2 5.5 L13.2 11.5 L16.8 15 L15.1 16.7 L10.8 12.4 Z" }),
            Map.entry("folder", new String[] {
                    "M2 4.5 L9 4.5 L11 6.8 L22 6.8 L22 19.5 L2 19.5 Z",
                    "M2 10 L22 10 L22 19.5 L2 19.5 Z" }),
            Map.entry("globe", new String[] {
                    "M2 12 A10 10 0 1 0 22 12 A10 10 0 1 0 2 12 Z",
                    // Meridiano (anillo) y ecuador, ambos en el mismo sentido de giro.
                    "M12 2 A4.8 10 0 1 0 12 22 A4.8 10 0 1 0 12 2 Z"
                            + " M12 3.9 A2.9 8.1 0 1 1 12 20.1 A2.9 8.1 0 1 1 12 3.9 Z"
                            + " M2.4 11 L2.4 13 L21.6 13 L21.6 11 Z" }),
            Map.entry("rotate", new String[] {
                    "M2 12 A10 10 0 1 0 22 12 A10 10 0 1 0 2 12 Z",
                    "M15.75 5.5 A7.5 7.5 0 1 1 4.95 9.43 L6.83 10.12 A5.5 5.5 0 1 0 14.75 7.24 Z"
                            + " M2.7 8.61 L7.26 6.02 L9.09 10.94 Z" }),
            Map.entry("xmark", new String[] {
                    "M2 12 A10 10 0 1 0 22 12 A10 10 0 1 0 2 12 Z",
                    "M15.04 7.26 L16.74 8.96 L13.7 12 L16.74 15.04 L15.04 16.74 L12 13.7 L8.96 16.74"
                            + " L7.26 15.04 L10.3 12 L7.26 8.96 L8.96 7.26 L12 10.3 Z" }));

    /**
     * A single Scale is shared by the constructor and setSize. Its pivot is at (0,0), so scaling
     * grows the drawing right and down while the top-left corner stays put. The initial 1,1
     * factors are replaced in the constructor by setSize(DEFAULT_SIZE).
     */
    private final Scale scale = new Scale(1, 1, 0, 0);

    public DuotoneIcon(@NamedArg("icon") String icon) {
        // Every entry holds exactly two strings: index 0 is the secondary layer and index 1 the
        // primary. A name that is not a key falls back to the cube pair. A null name throws
        // NullPointerException, because maps built with Map.ofEntries reject null keys even in
        // getOrDefault.
        String[] p = PATHS.getOrDefault(icon, PATHS.get("cube"));

        // Marco transparente: todos los íconos ocupan la misma caja de 24x24.
        Rectangle frame = new Rectangle(24, 24, Color.TRANSPARENT);

        // The secondary layer is added to the group before the primary one, so it paints
        // underneath wherever the two shapes overlap.
        SVGPath secondary = new SVGPath();
        secondary.setContent(p[0]);
        secondary.getStyleClass().add("duo-secondary");
        // This grey only shows when no stylesheet rule matches. An author stylesheet rule on
        // duo-secondary or an ic-* class replaces a fill set from code.
        secondary.setFill(DEFAULT_FILL);
        // The 0.4 opacity sits on the node itself rather than in the colour. The layer therefore
        // stays faint even when the theme gives both layers the same fill, which keeps the two
        // tones apart.
        secondary.setOpacity(0.4);

        SVGPath primary = new SVGPath();
        primary.setContent(p[1]);
        primary.getStyleClass().add("duo-primary");
        // The primary layer keeps full opacity and is drawn last, so it reads as the stronger
        // shape on top of the secondary.
        primary.setFill(DEFAULT_FILL);

        // La escala va en un grupo interno para que los límites del ícono la incluyan.
        Group inner = new Group(frame, secondary, primary);
        // The transform is the same Scale object that setSize edits later, so resizing never needs
        // to rebuild the paths.
        inner.getTransforms().add(scale);
        getChildren().add(inner);
        // The default of 18 px gives a factor of 18/24 = 0.75 on both axes, so the 24x24 box
        // renders as 18x18.
        setSize(DEFAULT_SIZE);
    }

    /** Lado del ícono en píxeles. */
    public void setSize(double px) {
        // Both axes get the same factor, so the aspect ratio is kept. For example, setSize(32)
        // gives 32/24 ≈ 1.333. A value of 0 collapses the icon to nothing, and a negative value
        // mirrors it around the origin.
        scale.setX(px / 24.0);
        scale.setY(px / 24.0);
    }
}
