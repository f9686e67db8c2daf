/*
 * Turns printer commands into a vertical list of Renderable children and draws them stacked. Each
 * add method builds a text or image element using the font, line height and scale supplied by the
 * subclass, then appends it through add. add keeps a running total of the content height, and draw
 * lays out the children using the same per-child heights. Barcodes and QR codes are first encoded
 * with ZXing into bitmaps.
 */
package com.belnovio.cofac.receipt.render;

import com.belnovio.cofac.printer.Alignment;
import com.belnovio.cofac.printer.BarcodeFormat2;
import com.belnovio.cofac.printer.BorderStyle2;
import com.belnovio.cofac.printer.Code128Set;
import com.belnovio.cofac.printer.Color2;
import com.belnovio.cofac.printer.QrModel;
import com.belnovio.cofac.printer.TextPosition;
import com.belnovio.cofac.printer.TextSize;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.WriterException;
import com.google.zxing.client.j2se.MatrixToImageWriter;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.oned.Code128Writer;
import com.google.zxing.oned.Code39Writer;
import com.google.zxing.oned.Code93Writer;
import com.google.zxing.oned.OneDimensionalCodeWriter;
import com.google.zxing.qrcode.QRCodeWriter;

import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.geom.AffineTransform;
import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Componente de nivel superior en la composición visual del
 * comprobante.
 */
public abstract class Block implements Renderable {
	
	/**
	 * Children in drawing order, top to bottom.
	 */
	List<Renderable> children;
	
	int width;
	int height;
	int padding;
	/**
	 * Sum of the children's heights taken when each was added. It is never recomputed, so a
	 * child's height should not change after add.
	 */
	int contentHeight;
	
	public Block(int width, int height, int padding) {
		super();
		this.width = width;
		this.height = height;
		this.padding = padding;
		children = new ArrayList<>();
		contentHeight = 0;
	}

	/**
	 * @return the width
	 */
	public int getWidth() {
		return width;
	}

	/**
	 * @return the height
	 */
	public int getHeight() {
		return height;
	}

	/**
	 * @return the padding
	 */
	public int getPadding() {
		return padding;
	}

	protected abstract Font getFont();
	protected abstract int getLineHeight();
	protected abstract double getScale();
	
	/* (non-Javadoc)
	 * @see com.belnovio.cofac.receipt.render.Renderable#draw(java.awt.Graphics2D, int, int, int)
	 */
	@Override
	public void draw(Graphics2D g, int x, int y, int width) {
		int yy = y;
		for(Renderable child: children) {
			child.draw(g, x, yy, width);
			// Each child starts where the previous one's height ends, and all share x and width.
			yy += child.getContentHeight();
		}
		
	}
	
	/* (non-Javadoc)
	 * @see com.belnovio.cofac.receipt.render.Renderable#getContentHeight()
	 */
	@Override
	public int getContentHeight() {
		return contentHeight;
	}

	public List<Renderable> getChildren() {
		return children;		
	}

	public void add(Renderable child) {
		children.add(child);
		contentHeight += child.getContentHeight();
	}

	public void addImage(BufferedImage image, Alignment alignment) {
		add(new ImageBlock(image, alignment, getScale()));
	}

	public void addBarcode(BarcodeFormat2 encoding, String data, Integer maxWidth, Integer maxHeight,
			Alignment alignment, TextPosition detail) {

		BufferedImage barcode;
		// Defaults are 180 by 60 pixels. The compound *= assignments that follow multiply by the
		// scale and truncate back to int.
		int width = (maxWidth != null) ? maxWidth : 180;
		int height = (maxHeight != null) ? maxHeight : 60;
		
		width *= getScale();
		height *= getScale();
		
		OneDimensionalCodeWriter barcodeWriter = null;
		BarcodeFormat jzxFormat = null;
		
		switch(encoding) {
			case Code128:
				barcodeWriter = new Code128Writer();
				jzxFormat = BarcodeFormat.CODE_128;
				break;
			case Code39:
			case Code39B:
				barcodeWriter = new Code39Writer();
				jzxFormat = BarcodeFormat.CODE_39;
				break;
			case Code93:
				barcodeWriter = new Code93Writer();
				jzxFormat = BarcodeFormat.CODE_93;
				break;
			default:
		}
		
		BitMatrix matrix = null;
		try {
			// The line height is taken off the bar height to leave room for the caption: 60 - 20 =
			// 40 pixels with MonospacedBlock. Any failure is printed and rethrown unchecked.
			matrix = barcodeWriter.encode(data, jzxFormat, width, height - getLineHeight());
		} catch (Exception e) {
			e.printStackTrace();
			throw new RuntimeException(e);
		}
		
		
		barcode = MatrixToImageWriter.toBufferedImage(matrix);

		// The line height is passed as the caption gap, so the caption's space is counted in this
		// element's height.
		add(new LabeledImage(barcode, alignment, data, getFont(), getLineHeight(), detail));
		
	}

	/**
	 * Imprime el código QR entregado
	 * @param qrModel
	 * @param data
	 * @param size
	 * @param alignment
	 */
	public void addQrCode(QrModel qrModel, String data, Integer size, Alignment alignment) {
		HashMap<EncodeHintType,Object> codeHints = new HashMap<>();
		// Characters are encoded as ISO-8859-1, and a zero margin removes the white quiet zone
		// around the symbol.
		codeHints.put(EncodeHintType.CHARACTER_SET, "ISO-8859-1");
		codeHints.put(EncodeHintType.MARGIN, new Integer(0));
	
		// Fifteen pixels per size step, kept square: size 6 gives 90x90, and a null size gives
		// 120x120.
		int width = (size != null) ? size * 15 : 120;
		int height = width;
		BitMatrix matrix = null;
		try {
			matrix = new QRCodeWriter().encode(data, BarcodeFormat.QR_CODE, width, height, codeHints);
		} catch (WriterException e) {
			e.printStackTrace();
			throw new RuntimeException(e);
		}
		BufferedImage qrcode = MatrixToImageWriter.toBufferedImage(matrix);
		
		add(new ImageBlock(qrcode, alignment, getScale()));

	}

	public void addText(String text, TextSize textSize,
			Code128Set codePage, Boolean bold, BorderStyle2 border, Alignment alignment,
			Color2 colour, Integer justDistance) {
		
		AffineTransform transformador = null;
		// Normal and double-width text use one line height. Taller sizes use the height less 23
		// percent, doubled: with 20, 20 - (int)4.6 = 16, times 2 = 32.
		int altura = getLineHeight();
      switch(textSize) {
	      case DoubleWidth:
	          transformador = AffineTransform.getScaleInstance(2.0, 1.0);
	          break;
	        case DoubleHeight:
	          transformador = AffineTransform.getScaleInstance(1.0, 2.0);
	          altura = getLineHeight() - (int)(getLineHeight() * 0.23);
	          altura *= 2;
	          break;
	        case Quadruple:
	          transformador = AffineTransform.getScaleInstance(2.0, 2.0);
	          altura = getLineHeight() - (int)(getLineHeight() * 0.23);
	          altura *= 2;
	          break;
	        default:
	      }
      
		Font font = getFont();
	      if (transformador != null) {
	          if (font.isTransformed()) {
	            // Keeps an existing font transform: the new scale applies first and the font's own
	            // after, so MonospacedBlock's 1.4 vertical stretch becomes 2.8 for double height.
	            transformador.preConcatenate(font.getTransform());
	          }
	          font = font.deriveFont(transformador);
	        }
		// A null bold keeps the font's current style; otherwise bold or plain is set explicitly.
		if (bold != null ) {
			font = font.deriveFont(bold ? Font.BOLD : Font.PLAIN);
		}
  		// No wrapping happens here; ReceiptView.printLine has already cut the text to the column
  		// width.
  		add(new TextLine(text, font, altura));

		
	}


}
