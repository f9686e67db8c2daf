/*
 * Drives ReceiptView headless with a 32-column setting through a run of print commands. It then
 * checks the first block's preferred size against the heights the commands add up to, and paints
 * the block into an image to count its dark pixels.
 */
package com.belnovio.cofac.receipt.layout;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.belnovio.cofac.printer.Alignment;
import com.belnovio.cofac.printer.BarcodeFormat2;
import com.belnovio.cofac.printer.CutMode;
import com.belnovio.cofac.printer.ErrorCorrectionLevel;
import com.belnovio.cofac.printer.QrModel;
import com.belnovio.cofac.printer.TextPosition;
import com.belnovio.cofac.printer.TextSize;

import java.awt.Dimension;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.util.Map;

import org.junit.jupiter.api.Test;

/**
 * A sales ticket drawn on screen through the receipt printer commands: lines cut to the paper's
 * columns, double-height text, a barcode with its caption and a QR code, laid out one under the
 * other.
 */
class ReceiptViewTest {

	@Test
	void drawsATicket() {
		// Set before the view is built, since the test only paints into an offscreen image.
		System.setProperty("java.awt.headless", "true");
		ReceiptView view = new ReceiptView(null);
		view.reset();
		view.configure(Map.of("col", "32"));
		view.printLine("VENTA 17                    TOTAL 1,160.00");
		view.setStyle(TextSize.DoubleHeight, null, true, null, Alignment.Center, null, null);
		view.printLine("GRACIAS");
		view.printBarcode(BarcodeFormat2.Code128, "V-000017", null, null, null, Alignment.Center, TextPosition.None);
		view.printQrCode(QrModel.M2, "https://verificacfdi.facturaelectronica.sat.gob.mx/?id=5E2C7B1A", 4, Alignment.Center,
				ErrorCorrectionLevel.values()[0]);
		view.feedAndCut(null, null, CutMode.values()[0]);

		BlockPanel ticket = view.getFirstBlock();
		// 2 normal lines (42 chars over 32 columns), 1 double-height line, a barcode of 40 px with its
		// caption, a 60 px QR, and the feed and signature lines of the cut, still double height
		int content = 2 * 20 + 32 + (5 + 40 + 20) + (60 + 5) + 2 * 32;
		// Both axes add 2 × 10; the width is the 32 columns times 7, so 20 + 224 = 244.
		assertEquals(new Dimension(2 * 10 + 32 * 7, 2 * 10 + content), ticket.getPreferredSize());

		Dimension size = ticket.getPreferredSize();
		// The panel has no parent to lay it out, so it is sized to its preferred size before
		// painting.
		ticket.setSize(size);
		BufferedImage image = new BufferedImage(size.width, size.height, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = image.createGraphics();
		ticket.paint(g);
		g.dispose();
		int dark = 0;
		for (int y = 0; y < size.height; y++) {
			for (int x = 0; x < size.width; x++) {
				// The low byte of getRGB is blue; a pixel below 128 there counts as dark.
				dark += (image.getRGB(x, y) & 0xFF) < 128 ? 1 : 0;
			}
		}
		// More than 1000 dark pixels are required, and the count is shown on failure.
		assertTrue(dark > 1000, "nothing drawn: " + dark);
	}
}
