package gt.asistec.toolbox.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import gt.asistec.toolbox.TestSupport;

import java.nio.file.Path;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;

class SingleInstanceTest {

    /** Segunda instancia en otro proceso: sale con 3 si fue rechazada (tras señalizar), 0 si no. */
    public static void main(String[] args) {
        if (SingleInstance.acquire()) System.exit(0);
        SingleInstance.signalShow();
        System.exit(3);
    }

    @Test
    void secondProcessIsRefusedAndItsSignalReachesTheFirst() throws Exception {
        Path home = TestSupport.freshHome();
        TestSupport.startFx();
        assertTrue(SingleInstance.acquire(), "la primera instancia toma el lock");
        CountDownLatch shown = new CountDownLatch(1);
        SingleInstance.startWatching(shown::countDown);
        Thread.sleep(300); // el WatchService ya vigila

        Process second = new ProcessBuilder(
                Path.of(System.getProperty("java.home"), "bin", "java").toString(),
                "-Duser.home=" + home, "-cp", System.getProperty("java.class.path"),
                SingleInstanceTest.class.getName())
                .inheritIO().start();
        assertTrue(second.waitFor(60, TimeUnit.SECONDS));
        assertEquals(3, second.exitValue(), "la segunda instancia es rechazada");
        assertTrue(shown.await(20, TimeUnit.SECONDS), "la señal de mostrar llega a la primera");
    }
}
