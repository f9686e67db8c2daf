/*
 * Renders receipts on screen as a Swing panel that takes the same calls a ReceiptPrinter receives.
 * configure starts a receipt by resetting the style and creating a MonospacedBlock. The logo,
 * barcode, QR and text calls then append rendered elements to that block, and each text line uses
 * the style fields as they stand at that moment. feedAndCut adds blank feed lines and a closing
 * banner, wraps the block in a BlockPanel and stacks it under earlier receipts in a scrolling
 * VerticalPanel. Print calls therefore need configure first, and again after every feedAndCut or
 * reset.
 */
package com.belnovio.cofac.receipt.layout;

import com.belnovio.cofac.printer.Alignment;
import com.belnovio.cofac.printer.BarcodeFormat2;
import com.belnovio.cofac.printer.BorderStyle2;
import com.belnovio.cofac.printer.Code128Set;
import com.belnovio.cofac.printer.Color2;
import com.belnovio.cofac.printer.CutMode;
import com.belnovio.cofac.printer.ErrorCorrectionLevel;
import com.belnovio.cofac.printer.QrModel;
import com.belnovio.cofac.printer.ReceiptPrinter;
import com.belnovio.cofac.printer.TextPosition;
import com.belnovio.cofac.printer.TextSize;
import com.belnovio.cofac.receipt.render.MonospacedBlock;
import com.belnovio.cofac.report.CatalogoDao;

import java.awt.BorderLayout;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.Base64;
import java.util.Map;

import javax.imageio.ImageIO;
import javax.swing.BorderFactory;
import javax.swing.JPanel;
import javax.swing.JScrollPane;

import org.apache.commons.lang3.StringUtils;

public class ReceiptView extends JPanel implements ReceiptPrinter {
	
	/**
	 * Only printLogo reads from it, to fetch the stored logo.
	 */
	CatalogoDao dao;
	
	final JScrollPane scrollPane;
	/**
	 * Holds one BlockPanel per finished receipt, stacked top to bottom inside the scroll pane.
	 */
	final VerticalPanel content;
	
	/**
	 * Receipt under construction. configure creates it and feedAndCut hands it off and clears it,
	 * so print calls only have a target between those two points.
	 */
	MonospacedBlock currentBlock;
	/**
	 * Characters per printed line. printLine wraps at this count and the closing banner is centred
	 * to it; it is zero after reset.
	 */
	int columns;

	/**
	 * Current text style, applied by printLine to every line. setDefaults sets all of it, and
	 * setStyle changes it field by field.
	 */
	TextSize textSize;
	Code128Set codePage;
	Alignment alignment;
	boolean bold;
	BorderStyle2 decoration;
	Color2 colour;
	
	/**
	 * Create the panel.
	 */
	public ReceiptView(CatalogoDao dao) {
		this.dao = dao;
		
	    scrollPane = new JScrollPane();
	    scrollPane.setBorder(BorderFactory.createEmptyBorder(0, 0, 0, 0));
	    setLayout(new BorderLayout());
	    add(scrollPane, BorderLayout.CENTER);
	    scrollPane.setViewportView(content = new VerticalPanel());
	    // Scrolls eight pixels per wheel or arrow step.
	    scrollPane.getVerticalScrollBar().setUnitIncrement(8);
		
	}

	/* (non-Javadoc)
	 * @see com.belnovio.cofac.printer.ReceiptPrinter#reset()
	 */
	@Override
	public void reset() {
		// Drops any unfinished receipt and every displayed one; configure must run again before
		// printing.
		currentBlock = null;
		columns = 0;
		content.clearItems();
		content.repaint();
	}

	/* (non-Javadoc)
	 * @see com.belnovio.cofac.printer.ReceiptPrinter#configure(java.util.Map)
	 */
	@Override
	public void configure(Map<String, String> parameters) {
		// The style returns to its defaults at the start of each receipt, so the centre alignment
		// left by the previous feedAndCut does not carry over.
		setDefaults();
		// Values are parsed with new Integer, so a non-numeric entry throws NumberFormatException;
		// missing keys fall back to 10, 10 and 42.
		int leftMargin = new Integer(parameters.getOrDefault("mls", "10"));
		int topMargin = new Integer(parameters.getOrDefault("mts", "10"));
		columns = new Integer(parameters.getOrDefault("col", "42"));		
		// Seven pixels per column, so the default 42 columns give 294 pixels.
		int pixelsWide = columns * 7;

		currentBlock = new MonospacedBlock(leftMargin, topMargin, pixelsWide);
	}

	/* (non-Javadoc)
	 * @see com.belnovio.cofac.printer.ReceiptPrinter#printLogo(java.util.Map)
	 */
	@Override
	public void printLogo(Map<String, String> parameters) {
		BufferedImage logo = null;;
		// The logo is stored as Base64 text under a fixed key; a null or blank value means no
		// logo, and nothing is added.
		String logoBase64 = StringUtils.trimToNull(dao.nombrePorClave("__020__"));
		if( logoBase64 == null ) {
			return;
		}
		try {
			byte[] imageData = Base64.getDecoder().decode(logoBase64);			
			logo = ImageIO.read(new ByteArrayInputStream(imageData));
		} catch (IOException e) {
			e.printStackTrace();
		}
		
		String just = parameters.get("j");
		// Any value of j other than l, c or r, including none, falls back to left. This local
		// alignment applies only to the logo and leaves the text alignment field untouched.
		Alignment alignment = "l".equals(just) ? Alignment.Left : "c".equals(just) ? Alignment.Center : "r".equals(just) ? Alignment.Right : Alignment.Left;
		currentBlock.addImage(logo, alignment);
	}

	/* (non-Javadoc)
	 * @see com.belnovio.cofac.printer.ReceiptPrinter#printBarcode(com.belnovio.cofac.printer.BarcodeFormat2, java.lang.String, java.lang.Integer, java.lang.Integer, com.belnovio.cofac.printer.Code128Set, com.belnovio.cofac.printer.Alignment, com.belnovio.cofac.printer.TextPosition)
	 */
	@Override
	public void printBarcode(BarcodeFormat2 encoding, String data, Integer maxWidth, Integer maxHeight, Code128Set codePage,
			Alignment alignment, TextPosition detail) {
		// The block encodes the symbol into a bitmap and adds it with its data printed as a
		// caption.
		currentBlock.addBarcode(encoding, data, maxWidth, maxHeight, alignment, detail);
	}

	/* (non-Javadoc)
	 * @see com.belnovio.cofac.printer.ReceiptPrinter#printQrCode(com.belnovio.cofac.printer.QrModel, java.lang.String, java.lang.Integer, com.belnovio.cofac.printer.Alignment, com.belnovio.cofac.printer.ErrorCorrectionLevel)
	 */
	@Override
	public void printQrCode(QrModel model, String data, Integer size, Alignment alignment, ErrorCorrectionLevel corrtionLevel) {
		currentBlock.addQrCode(model, data, size, alignment);
	}

	/* (non-Javadoc)
	 * @see com.belnovio.cofac.printer.ReceiptPrinter#setDefaults()
	 */
	@Override
	public void setDefaults() {
		textSize = TextSize.Normal;
		codePage = Code128Set.A;
		alignment = Alignment.Left;
		bold = false;
		decoration = BorderStyle2.None;
		colour = Color2.White;
	}

	/* (non-Javadoc)
	 * @see com.belnovio.cofac.printer.ReceiptPrinter#setStyle(com.belnovio.cofac.printer.TextSize, com.belnovio.cofac.printer.Code128Set, java.lang.Boolean, com.belnovio.cofac.printer.BorderStyle2, com.belnovio.cofac.printer.Alignment, com.belnovio.cofac.printer.Color2, java.lang.Integer)
	 */
	@Override
	public void setStyle(TextSize textSize, Code128Set codePage, Boolean bold, BorderStyle2 decoration, Alignment alignment,
			Color2 colour, Integer justDistance) {
		// A null argument keeps the current value, so callers can change one attribute at a time.
		if( textSize != null ) {
			this.textSize = textSize;
		}
		if( codePage != null ) {
			this.codePage = codePage;
		}
		if( bold != null) {
			this.bold = bold;
		}
		if( decoration != null ) {
			this.decoration = decoration;
		}
		if( alignment != null ) {
			this.alignment = alignment;
		}
		if( colour != null ) {
			this.colour = colour;
		}
	}

	/* (non-Javadoc)
	 * @see com.belnovio.cofac.printer.ReceiptPrinter#printLine(java.lang.String)
	 */
	@Override
	public void printLine(String line) {
	    String frag;
		// Cuts the text into chunks of at most columns characters: with 42 columns, a
		// 100-character line becomes lines of 42, 42 and 16. The do-while still emits one line for
		// an empty string, which is how blank feed lines are produced.
		do {
		    frag = StringUtils.substring(line, 0, this.columns);
		    currentBlock.addText(frag, this.textSize, this.codePage, bold, this.decoration, this.alignment, this.colour, null);
		    line = StringUtils.substring(line, this.columns);
		} while (line.length() > 0);
		
	}

	/* (non-Javadoc)
	 * @see com.belnovio.cofac.printer.ReceiptPrinter#feedAndCut(java.lang.Integer, java.lang.Integer, com.belnovio.cofac.printer.CutMode)
	 */
	@Override
	public void feedAndCut(Integer before, Integer after, CutMode mode) {
		// Preâmbulo
		int lineas = (before != null) ? before :1;
		// With before null, one blank line is fed; a value of zero feeds none.
		for(int i = 0; i < lineas; i++) {
			printLine("");
		}
		// Switches the shared alignment to centre, and it stays so until setStyle or the next
		// configure changes it.
		alignment = Alignment.Center;
		// The banner is padded with spaces to the full column width, so it sits in the middle of
		// the monospaced line.
		printLine(StringUtils.center("*** CoFac v4.7001 ***", columns));
		// Fin
		if( after != null ) {
			for(int i = 0; i < after; i++) {
				printLine("");
			}
		}
		// Completes the receipt: the block is wrapped for display and appended below earlier
		// receipts, and currentBlock is cleared so the next receipt needs configure first.
		content.addItem(new BlockPanel(currentBlock));
		currentBlock = null;
	}

	/* (non-Javadoc)
	 * @see com.belnovio.cofac.printer.ReceiptPrinter#beep()
	 */
	@Override
	public void beep() {
		// No hay beep
	}
	
	public BlockPanel getFirstBlock() {
		// Expects at least one finished receipt, because Container.getComponent throws
		// ArrayIndexOutOfBoundsException on an empty panel.
		return (BlockPanel)content.getComponent(0);
	}
	

}
