package gt.asistec.toolbox.db;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import gt.asistec.toolbox.TestSupport;
import gt.asistec.toolbox.config.AppConfig;
import gt.asistec.toolbox.model.AppInfo;
import gt.asistec.toolbox.model.HistoryEntry;
import gt.asistec.toolbox.service.AppRegistryService;
import gt.asistec.toolbox.service.HistoryService;

import java.sql.PreparedStatement;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

class LocalDatabaseTest {

    @Test
    void historyIsRecordedAndReadNewestFirst() throws Exception {
        TestSupport.freshHome();
        HistoryService.record("app-a", "App A", "INSTALL", "1.0.0", true, null);
        Thread.sleep(5);
        HistoryService.record("app-a", "App A", "UPDATE", "1.1.0", false, "Checksum SHA-256 no coincide.");

        List<HistoryEntry> all = HistoryService.loadAll(10);
        assertEquals(2, all.size());
        HistoryEntry newest = all.get(0);
        assertEquals("UPDATE", newest.action());
        assertFalse(newest.success());
        assertEquals("Checksum SHA-256 no coincide.", newest.errorMessage());
        assertTrue(all.get(1).success());
        assertEquals(1, HistoryService.loadAll(1).size());
    }

    @Test
    void registryTakesInstalledVersionsFromTheDatabase() throws Exception {
        TestSupport.freshHome();
        try (PreparedStatement ps = LocalDatabase.get().prepareStatement(
                "INSERT INTO installed_apps (app_id, app_name, version, install_path, installed_at) VALUES (?,?,?,?,?)")) {
            ps.setString(1, "asistec-contable");
            ps.setString(2, "AsisTec Contable");
            ps.setString(3, "1.0.0");
            ps.setString(4, "apps/asistec-contable");
            ps.setLong(5, System.currentTimeMillis());
            ps.executeUpdate();
        }
        Map<String, AppInfo> apps = new AppRegistryService().loadFromMock().stream()
                .collect(Collectors.toMap(a -> a.id, a -> a));
        assertEquals("1.0.0", apps.get("asistec-contable").installedVersion);
        assertTrue(apps.get("asistec-contable").hasUpdate());
        assertNull(apps.get("asistec-runtime").installedVersion);
        assertEquals(AppConfig.TOOLBOX_VERSION, apps.get("asistec-toolbox").installedVersion);
    }
}
