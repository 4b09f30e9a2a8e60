package gt.asistec.toolbox;

import gt.asistec.toolbox.config.AppConfig;
import gt.asistec.toolbox.db.LocalDatabase;
import gt.asistec.toolbox.service.AuthService;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.Callable;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.stream.Stream;

import javafx.application.Platform;

/** Apoyo de las pruebas: carpeta de usuario temporal, stub del servidor y toolkit de JavaFX. */
public final class TestSupport {

    public static final String USER = "demo@asistec.example";
    public static final String PASSWORD = "demo123";

    private static Process stub;
    private static String stubUrl;
    private static Path stubData;

    private TestSupport() {}

    /** user.home en una carpeta temporal nueva, configuración cargada sin sesión y base inicializada. */
    public static Path freshHome() throws Exception {
        Path home = Files.createTempDirectory("asistec-home-");
        System.setProperty("user.home", home.toString());
        AppConfig.load();
        AuthService.logout();
        LocalDatabase.initialize();
        return home;
    }

    /** Arranca una vez el stub de stubs/ en un puerto libre, sobre una copia de sus datos; devuelve su URL. */
    public static synchronized String stubUrl() throws Exception {
        if (stub != null) return stubUrl;
        stubData = Files.createTempDirectory("asistec-stub-");
        try (Stream<Path> files = Files.walk(Path.of("stubs", "data"))) {
            for (Path p : (Iterable<Path>) files::iterator) {
                Path dest = stubData.resolve(Path.of("stubs", "data").relativize(p).toString());
                if (Files.isDirectory(p)) Files.createDirectories(dest);
                else Files.copy(p, dest);
            }
        }
        int port;
        try (ServerSocket s = new ServerSocket(0)) { port = s.getLocalPort(); }
        String java = Path.of(System.getProperty("java.home"), "bin", "java").toString();
        stub = new ProcessBuilder(java, "stubs/ToolboxServer.java", String.valueOf(port), stubData.toString())
                .redirectErrorStream(true).start();
        Runtime.getRuntime().addShutdownHook(new Thread(stub::destroy));
        BufferedReader out = new BufferedReader(new InputStreamReader(stub.getInputStream(), StandardCharsets.UTF_8));
        String first = CompletableFuture.supplyAsync(() -> {
            try { return out.readLine(); } catch (Exception e) { return null; }
        }).get(60, TimeUnit.SECONDS);
        if (first == null) throw new IllegalStateException("El stub no arrancó");
        Thread drain = new Thread(() -> out.lines().forEach(l -> {}), "stub-output");
        drain.setDaemon(true);
        drain.start();
        stubUrl = "http://127.0.0.1:" + port;
        return stubUrl;
    }

    /** Copia de los datos del stub en uso. */
    public static Path stubData() {
        return stubData;
    }

    /** Apunta la configuración al stub e inicia sesión con el usuario de ejemplo. */
    public static void login() throws Exception {
        AppConfig.set(AppConfig.SERVER_URL, stubUrl());
        AuthService.login(USER, PASSWORD);
    }

    /** Arranca el toolkit de JavaFX (una vez). */
    public static void startFx() {
        try {
            Platform.startup(() -> {});
        } catch (IllegalStateException alreadyStarted) {
            // ya estaba arrancado
        }
        Platform.setImplicitExit(false);
    }

    /** Ejecuta en el hilo de JavaFX y espera el resultado. */
    public static <T> T onFx(Callable<T> task) throws Exception {
        CompletableFuture<T> f = new CompletableFuture<>();
        Platform.runLater(() -> {
            try { f.complete(task.call()); } catch (Throwable t) { f.completeExceptionally(t); }
        });
        return f.get(30, TimeUnit.SECONDS);
    }
}
