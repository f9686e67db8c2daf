/*
 * Models a receipt printer as a sequence of commands: configuration, logo, barcodes, QR codes,
 * styled text lines and a final feed-and-cut, plus a beep; setStyle changes what later printLine
 * calls use.
 */
package com.belnovio.cofac.printer;

import java.util.Map;

public interface ReceiptPrinter {
    void reset();
    void configure(Map<String,String> options);
    void printLogo(Map<String,String> options);
    void printBarcode(BarcodeFormat2 format, String data, Integer height, Integer width, Code128Set charSet, Alignment alignment, TextPosition position);
    void printQrCode(QrModel model, String data, Integer version, Alignment alignment, ErrorCorrectionLevel ecc);
    void setDefaults();
    void setStyle(TextSize textSize, Code128Set charSet, Boolean bold, BorderStyle2 border, Alignment alignment, Color2 color, Integer spacing);
    void printLine(String line);
    void feedAndCut(Integer lines, Integer feed, CutMode cutMode);
    void beep();
}
