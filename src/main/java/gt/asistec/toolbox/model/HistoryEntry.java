package gt.asistec.toolbox.model;

/** Historial de operaciones (instalación local). */
public record HistoryEntry(
        long id,
        String appId,
        String appName,
        String action,
        String version,
        boolean success,
        String errorMessage,
        long occurredAt) {}
