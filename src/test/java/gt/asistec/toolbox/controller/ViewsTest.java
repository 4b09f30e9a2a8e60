package gt.asistec.toolbox.controller;

import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import gt.asistec.toolbox.TestSupport;

import java.lang.reflect.Field;

import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;

import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.ValueSource;

class ViewsTest {

    /** Cada vista carga con su controlador (un handler faltante falla) y llena todos sus nodos @FXML. */
    @ParameterizedTest
    @ValueSource(strings = {"popup", "login", "settings-panel", "history", "installer", "app-action", "app-card"})
    void viewLoadsWithEveryNodeOfItsController(String view) throws Exception {
        TestSupport.freshHome();
        TestSupport.startFx();
        Object controller = TestSupport.onFx(() -> {
            FXMLLoader loader = new FXMLLoader(getClass().getResource("/gt/asistec/toolbox/fxml/" + view + ".fxml"));
            loader.load();
            return loader.getController();
        });
        assertNotNull(controller, view + " sin controlador");
        int nodes = 0;
        for (Field f : controller.getClass().getDeclaredFields()) {
            if (!f.isAnnotationPresent(FXML.class)) continue;
            f.setAccessible(true);
            assertNotNull(f.get(controller), view + ": falta el nodo " + f.getName());
            nodes++;
        }
        assertTrue(nodes > 0);
    }
}
