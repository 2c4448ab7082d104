/*
 * Replacement for gnujpdf's gnu.jpdf.PDFJob, which no registry serves.
 * Only the members ImageExporter calls; the drawing is handed on to OpenPDF.
 * Each getGraphics() starts a new US Letter page (612 x 792 points); end() writes
 * the document and closes the stream.
 */
package gnu.jpdf;

import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.PrintJob;
import java.io.IOException;
import java.io.OutputStream;

import com.lowagie.text.Document;
import com.lowagie.text.PageSize;
import com.lowagie.text.pdf.PdfWriter;

public class PDFJob extends PrintJob {

	private static final int PAGE_WIDTH = (int) PageSize.LETTER.getWidth();
	private static final int PAGE_HEIGHT = (int) PageSize.LETTER.getHeight();

	private final OutputStream os;
	private Document document;
	private PdfWriter writer;
	private Graphics2D current;

	public PDFJob(OutputStream os) {
		this.os = os;
	}

	@Override
	public Graphics getGraphics() {
		if (document == null) {
			document = new Document(PageSize.LETTER, 0, 0, 0, 0);
			writer = PdfWriter.getInstance(document, os);
			document.open();
		} else {
			current.dispose();
			document.newPage();
		}
		current = writer.getDirectContent().createGraphics(PAGE_WIDTH, PAGE_HEIGHT);
		return current;
	}

	@Override
	public Dimension getPageDimension() {
		return new Dimension(PAGE_WIDTH, PAGE_HEIGHT);
	}

	@Override
	public int getPageResolution() {
		return 72;
	}

	@Override
	public boolean lastPageFirst() {
		return false;
	}

	@Override
	public void end() {
		if (current != null) {
			current.dispose();
		}
		try {
			if (document != null) {
				document.close();
			} else {
				os.close();
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
}
