package gt.asistec.toolbox.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import javafx.scene.image.PixelWriter;
import javafx.scene.image.WritableImage;
import javafx.scene.paint.Color;

import org.junit.jupiter.api.Test;

class ColorUtilTest {

    /** Imagen de 10x10 con {@code counts[i]} píxeles de {@code colors[i]}. */
    private static WritableImage image(Color[] colors, int[] counts) {
        WritableImage img = new WritableImage(10, 10);
        PixelWriter w = img.getPixelWriter();
        int k = 0;
        for (int i = 0; i < colors.length; i++) {
            for (int n = 0; n < counts[i]; n++, k++) w.setColor(k % 10, k / 10, colors[i]);
        }
        return img;
    }

    @Test
    void mostFrequentSaturatedColourWinsOverTransparentGreyAndBlack() {
        Color red = Color.rgb(200, 30, 30);
        WritableImage img = image(
                new Color[] {Color.color(0, 0, 1, 0.1), Color.GRAY, Color.rgb(5, 5, 5), red, Color.rgb(30, 160, 40)},
                new int[] {40, 25, 10, 15, 10});
        assertEquals("#c81e1e", ColorUtil.hex(ColorUtil.dominant(img)));
    }

    @Test
    void noSaturatedPixelsMeansNoDominant() {
        assertNull(ColorUtil.dominant(image(new Color[] {Color.TRANSPARENT, Color.LIGHTGRAY, Color.BLACK},
                new int[] {30, 40, 30})));
    }
}
