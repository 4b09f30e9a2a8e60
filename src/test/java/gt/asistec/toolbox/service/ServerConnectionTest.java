package gt.asistec.toolbox.service;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import gt.asistec.toolbox.TestSupport;
import gt.asistec.toolbox.config.AppConfig;
import gt.asistec.toolbox.model.AppInfo;
import gt.asistec.toolbox.model.User;

import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.ExecutionException;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class ServerConnectionTest {

    @BeforeEach
    void setUp() throws Exception {
        TestSupport.freshHome();
        AppConfig.set(AppConfig.SERVER_URL, TestSupport.stubUrl());
    }

    @Test
    void loginSavesTheSessionAndRejectsWrongOrUnreachable() throws Exception {
        Exception wrong = assertThrows(Exception.class, () -> AuthService.login(TestSupport.USER, "otra"));
        assertEquals("Credenciales incorrectas", wrong.getMessage());
        assertFalse(AuthService.isLoggedIn());

        User user = AuthService.login(TestSupport.USER, TestSupport.PASSWORD);
        assertTrue(AuthService.isLoggedIn());
        assertEquals("lts", user.channel);
        assertEquals("lts", AppConfig.channel());
        assertEquals(TestSupport.USER, AuthService.currentAccount());

        int closedPort;
        try (ServerSocket s = new ServerSocket(0)) { closedPort = s.getLocalPort(); }
        AppConfig.set(AppConfig.SERVER_URL, "http://127.0.0.1:" + closedPort);
        Exception down = assertThrows(Exception.class, () -> AuthService.login(TestSupport.USER, TestSupport.PASSWORD));
        assertTrue(down.getMessage().startsWith("No se pudo conectar con el servidor"), down.getMessage());
    }

    @Test
    void registryLoadsWithSessionAndAnUnknownTokenExpiresIt() throws Exception {
        TestSupport.login();
        List<AppInfo> apps = new AppRegistryService().loadFromServer();
        AppInfo contable = apps.stream().filter(a -> "asistec-contable".equals(a.id)).findFirst().orElseThrow();
        assertNotNull(contable.update.sha256);
        assertFalse(contable.isInstalled());

        AppConfig.set(AppConfig.AUTH_TOKEN, "a.b.c");
        assertThrows(AppRegistryService.SessionExpiredException.class,
                () -> new AppRegistryService().loadFromServer());
    }

    @Test
    void downloadChecksChecksumAndHost() throws Exception {
        Path dir = Files.createTempDirectory("asistec-dl-");
        Path dest = dir.resolve("libs.7z");
        String url = "/files/asistec-libs-1.0.0.7z";

        ExecutionException bad = assertThrows(ExecutionException.class,
                () -> DownloadService.download(url, "0".repeat(64), dest, null).get());
        assertTrue(bad.getCause().getMessage().contains("Checksum SHA-256 no coincide"));
        assertFalse(Files.exists(dest));
        assertFalse(Files.exists(dir.resolve("libs.7z.part")));

        String sha = java.util.HexFormat.of().formatHex(java.security.MessageDigest.getInstance("SHA-256")
                .digest(Files.readAllBytes(TestSupport.stubData().resolve("files/asistec-libs-1.0.0.7z"))));
        assertEquals(dest, DownloadService.download(url, sha, dest, null).get());

        ExecutionException foreign = assertThrows(ExecutionException.class,
                () -> DownloadService.download("https://otro-servidor.example/files/x.7z", sha,
                        dir.resolve("x.7z"), null).get());
        assertTrue(foreign.getCause().getMessage().contains("no confiable"));
    }

    @Test
    void inventoryReachesTheServer() throws Exception {
        TestSupport.login();
        String deviceId = AppConfig.deviceId();
        Path report = TestSupport.stubData().resolve("inventario").resolve(deviceId + ".json");
        Files.deleteIfExists(report);
        InventoryService.reportAsync();
        for (int i = 0; i < 100 && !Files.exists(report); i++) Thread.sleep(100);
        assertTrue(Files.readString(report).contains(deviceId));
    }
}
