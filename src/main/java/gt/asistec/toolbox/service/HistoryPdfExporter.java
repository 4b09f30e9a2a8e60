/*
 * Writes the given history rows to a PDF with the com.lowagie classes, on landscape A4 with 36
 * point margins. A title, a line with the generation time and row count, and a spacer come first,
 * then a five-column table whose cells come from HistoryController's static label helpers so the
 * text matches the window. Files.newOutputStream creates or overwrites the file, and
 * try-with-resources closes it after doc.close.
 */
package gt.asistec.toolbox.service;

import com.lowagie.text.Document;
import com.lowagie.text.Element;
import com.lowagie.text.Font;
import com.lowagie.text.FontFactory;
import com.lowagie.text.PageSize;
import com.lowagie.text.Paragraph;
import com.lowagie.text.Phrase;
import com.lowagie.text.pdf.PdfPCell;
import com.lowagie.text.pdf.PdfPTable;
import com.lowagie.text.pdf.PdfWriter;

import gt.asistec.toolbox.controller.HistoryController;
import gt.asistec.toolbox.model.HistoryEntry;

import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

/**
 * Reporte PDF del historial con las mismas columnas y textos que la ventana.
 */
public final class HistoryPdfExporter {

    private HistoryPdfExporter() {}

    public static void export(List<HistoryEntry> rows, Path file) throws Exception {
        Font title = FontFactory.getFont(FontFactory.HELVETICA_BOLD, 16);
        Font head = FontFactory.getFont(FontFactory.HELVETICA_BOLD, 10);
        Font body = FontFactory.getFont(FontFactory.HELVETICA, 9);

        try (OutputStream out = Files.newOutputStream(file)) {
            Document doc = new Document(PageSize.A4.rotate(), 36, 36, 36, 36);
            PdfWriter.getInstance(doc, out);
            doc.open();
            doc.add(new Paragraph("AsisTec ToolBox — Historial", title));
            doc.add(new Paragraph("Generado: " + HistoryController.formatDate(System.currentTimeMillis())
                    + " · " + rows.size() + " registro(s)", body));
            doc.add(new Paragraph(" "));

            // Relative widths that sum to 12.5: Resultado gets 4/12.5, about 32 percent of the
            // width, and Versión 1.2/12.5, about 10 percent.
            PdfPTable table = new PdfPTable(new float[] {3, 2.5f, 1.2f, 1.8f, 4});
            table.setWidthPercentage(100);
            // The single header row repeats at the top of each page when the table spans several.
            table.setHeaderRows(1);
            for (String h : new String[] {"Aplicación", "Acción", "Versión", "Fecha", "Resultado"}) {
                PdfPCell c = new PdfPCell(new Phrase(h, head));
                c.setHorizontalAlignment(Element.ALIGN_LEFT);
                table.addCell(c);
            }
            // One row of five cells per entry, in the same order as the headers.
            for (HistoryEntry e : rows) {
                table.addCell(new Phrase(HistoryController.appLabel(e), body));
                table.addCell(new Phrase(HistoryController.actionLabel(e), body));
                table.addCell(new Phrase(HistoryController.versionLabel(e), body));
                table.addCell(new Phrase(HistoryController.formatDate(e.occurredAt()), body));
                table.addCell(new Phrase(HistoryController.resultLabel(e), body));
            }
            doc.add(table);
            // Closing the document writes the PDF out before the stream closes.
            doc.close();
        }
    }
}
