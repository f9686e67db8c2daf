/*
 * Collects receipt content into a ReceiptLayout and sends it to a print service only at the end.
 * configure must run first, since it creates the layout and sets the column width that the
 * printing methods rely on; style setters change fields that later printLine calls read.
 * feedAndCut appends trailing lines and a footer, submits the layout as one Printable job, then
 * calls reset, so the next receipt needs configure again.
 */
package com.belnovio.cofac.printer;

import com.belnovio.common.util.ImageUtils;

import java.awt.Toolkit;
import java.awt.image.BufferedImage;
import java.util.Base64;
import java.util.Map;

import javax.print.Doc;
import javax.print.DocFlavor;
import javax.print.DocPrintJob;
import javax.print.PrintException;
import javax.print.PrintService;
import javax.print.SimpleDoc;
import javax.print.attribute.HashPrintRequestAttributeSet;
import javax.print.attribute.PrintRequestAttributeSet;
import javax.print.attribute.standard.JobName;
import javax.print.attribute.standard.OrientationRequested;

import org.apache.commons.lang3.StringUtils;

import com.belnovio.cofac.receipt.render.ReceiptLayout;
import com.belnovio.cofac.report.CatalogoDao;

public class ReceiptPrinterImpl implements ReceiptPrinter {

    CatalogoDao document;
    PrintService printService;
    ReceiptLayout layout;
    int columnChars;
    PaperSize paperSize;
    TextSize fontSize;
    Code128Set charSet;
    Alignment alignment;
    boolean bold;
    BorderStyle2 border;
    Color2 color;

    public ReceiptPrinterImpl(CatalogoDao document, PrintService service) {
        this.document = document;
        printService = service;
    }

    @Override
    public void reset() {
        layout = null;
        columnChars = 0;
    }

    @Override
    public void configure(Map<String, String> options) {
        setDefaults();
        paperSize = PaperSize.Letter;
        // Margins and column count default to 58, 58 and 42; a non-numeric option throws
        // NumberFormatException.
        int marginLeft = new Integer(options.getOrDefault("mlp","58"));
        int marginTop = new Integer(options.getOrDefault("mtp","58"));
        columnChars = new Integer(options.getOrDefault("col","42"));
        // The default 42 columns gives 200.8125, truncated to 200 pixels for the layout column
        // width.
        double columnPixels = columnChars * 4.78125;
        layout = new ReceiptLayout(
                marginLeft,
                marginTop,
                paperSize.getWidthPoints() - (marginLeft * 2),
                paperSize.getHeightPoints() - (marginTop * 2),
                (int) columnPixels
        );
    }

    @Override
    public void printLogo(Map<String, String> options) {
        // The logo is fetched from document as a Base64 string under this key; a blank or missing
        // value adds nothing.
        String base64 = StringUtils.trimToNull(document.nombrePorClave("__020__"));
        if (base64 != null) {
            // Decoding throws IllegalArgumentException on invalid Base64; the layout's maximum
            // image size is passed for both dimensions.
            BufferedImage image = ImageUtils.readAndScaleIfNeeded(
                    Base64.getDecoder().decode(base64),
                    layout.getMaxImageSize(), layout.getMaxImageSize()
            );
            // Option j accepts l, c or r; anything else, including no value, gives left alignment.
            String justify = options.get("j");
            Alignment logoAlignment;
            if ("l".equals(justify)) {
                logoAlignment = Alignment.Left;
            } else if ("c".equals(justify)) {
                logoAlignment = Alignment.Center;
            } else if ("r".equals(justify)) {
                logoAlignment = Alignment.Right;
            } else {
                logoAlignment = Alignment.Left;
            }
            layout.addImage(image, logoAlignment);
        }
    }

    @Override
    public void printBarcode(BarcodeFormat2 format, String data, Integer height, Integer width, Code128Set charSet, Alignment alignment, TextPosition position) {
        layout.addBarcode(format, data, height, width, alignment, position);
    }

    @Override
    public void printQrCode(QrModel model, String data, Integer version, Alignment alignment, ErrorCorrectionLevel ecc) {
        layout.addQrCode(model, data, version, alignment);
    }

    @Override
    public void setDefaults() {
        // Restores style fields only; the layout and column count are untouched.
        fontSize = TextSize.Normal;
        charSet = Code128Set.A;
        alignment = Alignment.Left;
        bold = false;
        border = BorderStyle2.None;
        color = Color2.White;
    }

    @Override
    public void setStyle(TextSize textSize, Code128Set charSet, Boolean bold, BorderStyle2 border, Alignment alignment, Color2 color, Integer spacing) {
        // A null argument keeps the current value, so callers can change one style attribute at a
        // time.
        if (textSize != null)
            fontSize = textSize;
        if (charSet != null)
            this.charSet = charSet;
        if (bold != null)
            this.bold = bold;
        if (border != null)
            this.border = border;
        if (alignment != null)
            this.alignment = alignment;
        if (color != null)
            this.color = color;
    }

    @Override
    public void printLine(String line) {
        // Splits the line into columnChars-wide chunks, each added with the current style: 100
        // characters at 42 columns become 42, 42 and 16. The do-while adds one empty item for an
        // empty string, which is how blank lines are fed; line must be non-null and columnChars
        // positive.
        String remaining = line;
        do {
            layout.addText(
                    StringUtils.substring(remaining, 0, columnChars),
                    fontSize,
                    charSet,
                    bold,
                    border,
                    alignment,
                    color,
                    null
            );
            remaining = StringUtils.substring(remaining, columnChars);
        }
        while (remaining.length() > 0);
    }

    @Override
    public void feedAndCut(Integer lines, Integer feed, CutMode cutMode) {
        // Null lines means one blank line before the footer.
        int n = lines != null ? lines : 1;
        for (int i = 0; i < n; i++) {
            printLine("");
        }
        // This alignment persists, so later text stays centered until setStyle or setDefaults
        // changes it.
        alignment = Alignment.Center;
        printLine(StringUtils.center("*** CoFac v4.7001 ***", columnChars));
        if (feed != null) {
            n = feed;
            for (int i = 0; i < n; i++) {
                printLine("");
            }
        }
        try {
            // The job asks for portrait orientation and the paper size's media, and hands over the
            // LinePrintable so the print system drives pagination.
            PrintRequestAttributeSet aset = new HashPrintRequestAttributeSet();
            aset.add(OrientationRequested.PORTRAIT);
            aset.add(new JobName("CoFac - Document", null));
            aset.add(paperSize.getMediaName());
            Doc doc = new SimpleDoc(
                    new LinePrintable(layout),
                    DocFlavor.SERVICE_FORMATTED.PRINTABLE,
                    null
            );
            DocPrintJob job = printService.createPrintJob();
            job.print(doc, aset);
        }catch (PrintException e) {
            e.printStackTrace();
            throw new RuntimeException(e);
        }
        reset();
    }

    @Override
    public void beep() {
        Toolkit.getDefaultToolkit().beep();
    }
}
