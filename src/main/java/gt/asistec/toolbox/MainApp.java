package gt.asistec.toolbox;

import gt.asistec.toolbox.config.AppConfig;
import gt.asistec.toolbox.db.LocalDatabase;
import gt.asistec.toolbox.service.BackupScheduler;
import gt.asistec.toolbox.service.InventoryService;
import gt.asistec.toolbox.service.SelfInstallService;
import gt.asistec.toolbox.service.SelfUpdateService;
import gt.asistec.toolbox.service.TrayService;
import gt.asistec.toolbox.service.UpdateService;
import gt.asistec.toolbox.util.AppIcon;
import gt.asistec.toolbox.util.PlatformUtil;
import gt.asistec.toolbox.util.SingleInstance;

import java.io.FileOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import javafx.application.Application;
import javafx.application.Platform;
import javafx.stage.Stage;

/**
 * Clase principal de ToolBox.
 * Ejecuta como una aplicación silenciosa en la barra de tareas (System Tray).
 * Administra actualizaciones en segundo plano.
 */
public class MainApp extends Application {

    private TrayService trayService;
    private UpdateService updateService;
    private BackupScheduler backupScheduler;

    @Override
    public void init() throws Exception {
        // Redirect first, so the version banner and every later message go to the log file when
        // there is no console.
        redirectLogToFile();
        System.out.println("=== Orbit ToolBox v" + AppConfig.TOOLBOX_VERSION
                + " | entorno=" + PlatformUtil.ENVIRONMENT
                + " | datos=" + PlatformUtil.getAppDataDir()
                + " | apps=" + PlatformUtil.getAppsBaseDir() + " ===");
        AppConfig.load();
        LocalDatabase.initialize();
        // serverUrl() reads the loaded properties, so it must come after AppConfig.load().
        System.out.println("Servidor configurado: " + AppConfig.serverUrl());
    }

    /** Envía stdout/stderr a un archivo (útil cuando corre sin consola, ej. Windows). */
    private static void redirectLogToFile() {
        try {
            Files.createDirectories(PlatformUtil.getAppDataDir());
            // Append mode keeps earlier runs in the same log. Autoflush writes each line out
            // before a System.exit call can end the process.
            PrintStream ps = new PrintStream(
                    new FileOutputStream(
                            PlatformUtil.getAppDataDir().resolve("toolbox.log").toFile(), true),
                    true, StandardCharsets.UTF_8);
            System.setOut(ps);
            System.setErr(ps);
        } catch (Exception e) { /* sin consola / sin permisos — no crítico */ }
    }

    @Override
    public void start(Stage primaryStage) throws Exception {
        // La app sobrevive a todas las ventanas (tienda / instalador): no cerrar por "último stage"
        Platform.setImplicitExit(false);

        // Ícono de la app: taskbar/dock + (fallback) ventanas
        AppIcon.applyTaskbar();
        AppIcon.apply(primaryStage);

        // ── Modo INSTALADOR: el JAR se está ejecutando fuera de la ruta de instalación ─────────
        if (SelfInstallService.shouldShowInstaller()) {
            if (SelfInstallService.newerVersionInstalled()) {
                // Ya hay una instalación MÁS RECIENTE: nunca instalar una copia vieja sobre ella.
                // Abro la nueva y me cierro.
                System.out.println(">>> Ya hay una versión MÁS RECIENTE instalada ("
                        + SelfInstallService.installedVersion()
                        + ") -> abro esa y cierro esta copia vieja (anti-downgrade)");
                try {
                    SelfInstallService.launchInstalled(SelfInstallService.installedJarPath());
                } catch (Exception e) {
                    System.err.println("No se pudo abrir la versión instalada: " + e.getMessage());
                }
                // Implicit exit is off, so Platform.exit alone is not relied on. System.exit also
                // ends any remaining non-daemon threads.
                Platform.exit();
                System.exit(0);
                return;
            }
            System.out.println(">>> MODO INSTALADOR (el JAR está fuera de la ruta de instalación)");
            // Installer mode returns here without creating the tray, update or backup services.
            // stop() relies on its null checks for this path.
            SelfInstallService.showInstaller(primaryStage);
            return;
        }

        System.out.println(">>> MODO BANDEJA (arranque normal)");
        // Exact match against the raw arguments, so only the literal "--minimized" counts.
        boolean minimized = getParameters().getRaw().contains("--minimized");
        // --updated: relanzamiento automático tras una actualización. El nuevo proceso cierra las
        // instancias viejas del JAR actual y arranca sin abrir la tienda.
        boolean justUpdated = getParameters().getRaw().contains("--updated");

        if (justUpdated) {
            // Runs before SingleInstance.acquire, so an old process of the same JAR that still
            // holds the lock does not make this relaunch exit. A failure is only logged, and
            // startup continues.
            try { SelfInstallService.closeOtherInstancesOf(SelfUpdateService.resolveCurrentJar()); }
            catch (Exception e) { System.out.println("Auto-sanación post-update falló: " + e.getMessage()); }
        }
        // Instancia única: si otra instancia viva tiene el lock, esta le pide mostrar su tienda
        // vía señal y se cierra.
        if (!SingleInstance.acquire()) {
            System.out.println(">>> Ya hay una instancia viva -> pido mostrar la tienda y salgo");
            SingleInstance.signalShow();
            Platform.exit();
            System.exit(0);
            return;
        }

        // Icono y menú en la barra de tareas + updates en segundo plano
        trayService = new TrayService(primaryStage);
        // Instanciamos el update service primero para que el item del menú que busca
        // actualizaciones tenga a quién despertar.
        updateService = new UpdateService();
        // Wired before initialize(), so the tray menu item already has a target when it becomes
        // clickable.
        trayService.setOnCheckUpdates(updateService::checkNow);

        // Lanza el icono de bandeja del sistema
        trayService.initialize();

        // Arranca el servicio de actualizaciones
        updateService.start(trayService);

        // Respaldos programados + reporte de inventario
        backupScheduler = new BackupScheduler();
        backupScheduler.start();
        InventoryService.reportAsync();

        // Una segunda ejecución pide mostrar la tienda (señal) en vez de abrir otra
        SingleInstance.startWatching(() -> trayService.showPopup());

        // Si ya había una señal pendiente de mostrar, se atiende; además se abre la tienda
        // salvo --minimized / --updated
        if (SingleInstance.consumePendingShow()) {
            // A pending signal is handled on the FX thread after start() returns, independently of
            // the --minimized check below.
            Platform.runLater(trayService::showPopup);
        }
        if (!minimized && !justUpdated) {
            trayService.showPopup();
        }
    }

    @Override
    public void stop() throws Exception {
        // Each service is shut down only if start() got far enough to create it.
        if (backupScheduler != null) backupScheduler.shutdown();
        if (updateService != null) updateService.shutdown();
        LocalDatabase.close();
    }

    public static void main(String[] args) {
        launch(args);
    }
}
