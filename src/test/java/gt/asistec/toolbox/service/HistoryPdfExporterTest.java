package gt.asistec.toolbox.service;

import static org.junit.jupiter.api.Assertions.assertTrue;

import com.lowagie.text.pdf.PdfReader;
import com.lowagie.text.pdf.parser.PdfTextExtractor;

import gt.asistec.toolbox.controller.HistoryController;
import gt.asistec.toolbox.model.HistoryEntry;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;

class HistoryPdfExporterTest {

    @Test
    void pdfHoldsEachRowsLabels() throws Exception {
        long t = System.currentTimeMillis();
        List<HistoryEntry> rows = List.of(
                new HistoryEntry(1, "asistec-contable", "AsisTec Contable", "INSTALL", "1.0.0", true, null, t),
                new HistoryEntry(2, "asistec-contable", "AsisTec Contable", "UPDATE", "1.1.0", false, "Sin espacio", t),
                new HistoryEntry(3, "asistec-libs", null, "POSTPONED", null, true, null, t));
        Path pdf = Files.createTempFile("historial-", ".pdf");
        HistoryPdfExporter.export(rows, pdf);

        PdfReader reader = new PdfReader(pdf.toString());
        StringBuilder text = new StringBuilder();
        for (int p = 1; p <= reader.getNumberOfPages(); p++) {
            text.append(new PdfTextExtractor(reader).getTextFromPage(p));
        }
        reader.close();
        String all = text.toString();
        for (HistoryEntry e : rows) {
            for (String label : new String[] {HistoryController.appLabel(e), HistoryController.actionLabel(e),
                    HistoryController.versionLabel(e), HistoryController.resultLabel(e)}) {
                assertTrue(all.contains(label), "falta '" + label + "' en el PDF");
            }
        }
        assertTrue(all.contains(HistoryController.formatDate(t)));
    }
}
