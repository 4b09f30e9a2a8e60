package gt.asistec.toolbox.service;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import gt.asistec.toolbox.TestSupport;
import gt.asistec.toolbox.model.AppInfo;
import gt.asistec.toolbox.model.AppManifest;
import gt.asistec.toolbox.model.Artifact;
import gt.asistec.toolbox.util.PlatformUtil;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.function.Function;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class InstallFlowTest {

    private static final String APP = "asistec-contable";

    @BeforeEach
    void setUp() throws Exception {
        TestSupport.freshHome();
        TestSupport.login();
    }

    private static AppInfo app() throws Exception {
        return new AppRegistryService().loadAppFresh(APP);
    }

    /** Descarga y aplica el artefacto elegido por {@code pick}, como la tarjeta. */
    private static AppManifest installWith(AppInfo app, Function<AppInfo, Artifact> pick) throws Exception {
        Artifact art = AppUpdateExecutor.pickFresh(app, pick, "sin artefacto");
        Path dest = Files.createTempDirectory("asistec-pkg-").resolve(app.id + ".7z");
        Path file = AppUpdateExecutor.downloadWithRetry(app, dest, "Descargando", art, pick, "sin artefacto", null);
        return AppUpdateExecutor.apply(app, null, file, false, null);
    }

    @Test
    void installUpdateAndUninstall() throws Exception {
        AppInfo app = app();
        AppManifest installed = installWith(app, a -> a.installerFor(PlatformUtil.osKey()));
        Path dir = InstallerService.installedDir(APP);
        assertEquals("1.0.0", installed.version);
        assertEquals(PlatformUtil.getAppsBaseDir().resolve(APP), dir);
        assertTrue(Files.exists(dir.resolve("obsoleto.txt")));
        assertTrue(Files.isExecutable(dir.resolve("run.sh")));
        assertTrue(app().hasUpdate(), "el registro cruza la versión instalada");

        AppManifest updated = installWith(app, a -> a.update);
        assertEquals("1.1.0", updated.version);
        assertEquals("1.1.0", InstallerService.loadManifest(APP).version);
        assertFalse(Files.exists(dir.resolve("obsoleto.txt")), "la entrada 'remove' se borra");
        assertTrue(Files.exists(dir.resolve("config")), "la configuración se conserva");
        assertFalse(app().hasUpdate());

        InstallerService.uninstall(APP);
        assertFalse(Files.exists(dir));
        assertFalse(InstallerService.installedAppIds().contains(APP));
        assertThrows(Exception.class, () -> InstallerService.installedDir(APP));
    }

    @Test
    void closingForAnUpdateSparesAnAppInASiblingFolder() throws Exception {
        AppManifest manifest = installWith(app(), a -> a.installerFor(PlatformUtil.osKey()));
        Path dir = InstallerService.installedDir(APP);
        Path sibling = Files.createDirectories(dir.resolveSibling(APP + "-pro"));
        Files.copy(dir.resolve("run.sh"), sibling.resolve("run.sh"));
        Process other = new ProcessBuilder("bash", sibling.resolve("run.sh").toString()).start();
        try {
            assertFalse(AppProcessService.isRunning(dir), "la carpeta hermana es otra app");
            InstallerService.launch(APP, manifest);
            assertTrue(AppProcessService.isRunning(dir));
            assertTrue(AppUpdateExecutor.closeIfRunning(dir));
            assertTrue(other.isAlive(), "la otra app sigue corriendo");
        } finally {
            other.destroyForcibly();
        }
    }

    @Test
    void backupAndRestoreRoundTrip() throws Exception {
        Path stored = TestSupport.stubData().resolve("backups").resolve(TestSupport.USER).resolve(APP + ".json");
        Files.deleteIfExists(stored);   // una actualización de otra prueba también respalda
        Exception none = assertThrows(Exception.class, () -> BackupService.restore(APP));
        assertEquals("No hay respaldo de esta aplicación en el servidor.", none.getMessage());
        installWith(app(), a -> a.installerFor(PlatformUtil.osKey()));

        Path settings = InstallerService.installedDir(APP).resolve("config").resolve("settings.ini");
        Files.writeString(settings, "moneda=GTQ\n");
        BackupService.backup(APP);
        Files.writeString(settings, "moneda=USD\n");
        BackupService.restore(APP);
        assertEquals("moneda=GTQ\n", Files.readString(settings));
    }

    @Test
    void badChecksumEndsTheInstallInErrorAndInstallsNothing() throws Exception {
        AppInfo app = app();
        Artifact bad = new Artifact();
        bad.url = app.installerFor(PlatformUtil.osKey()).url;
        bad.sha256 = "0".repeat(64);
        Path dest = Files.createTempDirectory("asistec-pkg-").resolve(APP + ".7z");

        Exception e = assertThrows(Exception.class, () ->
                AppUpdateExecutor.downloadWithRetry(app, dest, "Descargando", bad, a -> bad, "sin artefacto", null));
        assertTrue(e.getMessage().contains("Checksum SHA-256 no coincide"), e.getMessage());
        assertFalse(Files.exists(dest));
        assertFalse(Files.exists(PlatformUtil.getAppsBaseDir().resolve(APP)));
        assertFalse(InstallerService.installedAppIds().contains(APP));
    }
}
