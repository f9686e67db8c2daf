/*
 * Drives a receipt printer through the escpos-coffee library: the print methods map this program's
 * own enums and string parameters onto the library's barcode, QR, image and style objects and
 * write them to the single EscPos stream held in escPos. Printer behaviour comes from CatalogoDao
 * settings keys; wrapping and column count are read once at construction, while the logo and the
 * pulse values used by beep are read on each call. Text style lives on the stream's Style object,
 * so setStyle changes carry over to later lines until setDefaults runs or the stream closes. Write
 * failures are rethrown unchecked everywhere except in feedAndCut, which only logs them.
 */
package com.belnovio.cofac.printer;

import com.belnovio.cofac.report.CatalogoDao;
import com.belnovio.cofac.util2.CfdiReportUtils;

import com.github.anastaciocintra.escpos.EscPos;
import com.github.anastaciocintra.escpos.EscPosConst;
import com.github.anastaciocintra.escpos.Style;
import com.github.anastaciocintra.escpos.barcode.BarCode;
import com.github.anastaciocintra.escpos.barcode.QRCode;
import com.github.anastaciocintra.escpos.image.BitImageWrapper;
import com.github.anastaciocintra.escpos.image.Bitonal;
import com.github.anastaciocintra.escpos.image.BitonalOrderedDither;
import com.github.anastaciocintra.escpos.image.BitonalThreshold;
import com.github.anastaciocintra.escpos.image.CoffeeImageImpl;
import com.github.anastaciocintra.escpos.image.EscPosImage;
import com.github.anastaciocintra.escpos.image.GraphicsImageWrapper;
import com.github.anastaciocintra.escpos.image.ImageWrapperInterface;
import com.github.anastaciocintra.escpos.image.RasterBitImageWrapper;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.Base64;
import java.util.Map;

import javax.imageio.ImageIO;
import javax.print.PrintService;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.StringUtils;

import com.github.anastaciocintra.output.PrinterOutputStream;

/**
 * Sends ESC/POS commands to a receipt printer. One stream is opened by configure and closed by
 * feedAndCut or beep, so configure must run before each receipt.
 */
public class EscPosPrinter implements ReceiptPrinter {
    /**
     * Read at call time by printLogo and beep, unlike wrapText and columns, which are fixed when
     * the printer is built.
     */
    CatalogoDao settings;
    PrintService printService;
    /**
     * Switches printLine from line-feed output to fixed-width padded output without line feeds.
     */
    boolean wrapText;
    /**
     * Width used to pad and split text in wrap mode; zero or less turns the splitting off.
     */
    int columns;

    /**
     * Stream for the current receipt: null before configure and again after feedAndCut or beep,
     * which is how configure detects a stream still in use.
     */
    EscPos escPos;

    /**
     * Settings are read here only for wrapping (key __713__ present) and columns (count under
     * __714__), so later changes to those keys take effect only on a new instance.
     */
    public EscPosPrinter(CatalogoDao settings, PrintService printService) {
        this.settings = settings;

        this.wrapText = settings.existePorClave("__713__");
        this.columns = settings.countPorClave("__714__");

        this.printService = printService;
    }

    /**
     * No state needs clearing here; the stream is released by feedAndCut or beep instead.
     */
    @Override
    public void reset() {
    }

    /**
     * The configuration map is never read, which is why beep can pass null; opening the
     * PrinterOutputStream is the step that can fail, and its IOException is rethrown unchecked so
     * the caller stops before printing.
     */
    @Override
    public void configure(Map<String, String> configuration) {
        // A second configure without a closing feedAndCut or beep is rejected rather than opening
        // another stream to the same printer.
        if (escPos != null)
            throw new RuntimeException("ESC/POS ya fué inicializado");

        try {
            escPos = new EscPos(new PrinterOutputStream(this.printService));
        } catch (IOException e) {
            e.printStackTrace();
            throw new RuntimeException(e);
        }
    }

    /**
     * The image itself comes from the settings, not from bitImageParams; the map only tunes how it
     * is converted and sent.
     */
    @Override
    public void printLogo(Map<String, String> bitImageParams) {
        BufferedImage img = null;
        // trimToNull turns an absent, empty or blank logo setting into null, so nothing is written
        // at all in that case.
        String logoB64 = StringUtils.trimToNull(settings.nombrePorClave("__020__"));
        if (logoB64 != null) {
            try {
                byte[] imgBytes = Base64.getDecoder().decode(logoB64);
                // The setting holds the logo as Base64-encoded image bytes; an IOException while
                // reading them is only logged.
                img = ImageIO.read(new ByteArrayInputStream(imgBytes));
            } catch (IOException e) {
                e.printStackTrace();
            }


            // These three are filled by the parameter switches below and then combined in one
            // write.
            Bitonal algorithm = null;
            ImageWrapperInterface imageWrapper = null;
            EscPosConst.Justification justification = null;

            // Any alg value other than "bt" selects ordered dithering; with an empty map the
            // result is BitonalThreshold(127).
            String alg = bitImageParams.getOrDefault("alg", "bt");
            if ("bt".equals(alg)) {
                int th = CfdiReportUtils.parseIntOrZero(bitImageParams.getOrDefault("th", "127"));
                algorithm = new BitonalThreshold(th);
            } else {
                // Dither defaults are a 2 by 2 matrix with thresholds from 64 to 127, so alg=od
                // with no other keys gives BitonalOrderedDither(2, 2, 64, 127).
                int mw = CfdiReportUtils.parseIntOrZero(bitImageParams.getOrDefault("mw", "2"));
                int mh = CfdiReportUtils.parseIntOrZero(bitImageParams.getOrDefault("mh", "2"));
                int tmin = CfdiReportUtils.parseIntOrZero(bitImageParams.getOrDefault("tmin", "64"));
                int tmax = CfdiReportUtils.parseIntOrZero(bitImageParams.getOrDefault("tmax", "127"));
                algorithm = new BitonalOrderedDither(mw, mh, tmin, tmax);
            }

            // Justification codes are l, c and r, with l as the default.
            String j = bitImageParams.getOrDefault("j", "l");
            switch (j) {
                case "l":
                    justification = EscPosConst.Justification.Left_Default;
                    break;
                case "c":
                    justification = EscPosConst.Justification.Center;
                    break;
                case "r":
                    justification = EscPosConst.Justification.Right;
                    break;
            }
            // The wrapper chooses which ESC/POS image command is used: bit image, raster (the
            // default) or graphics; each reads the same scale codes n, dw, dh and dwh from key s.
            String wrap = bitImageParams.getOrDefault("wrap", "ras");
            switch (wrap) {
                case "bit": {
                    BitImageWrapper wrapper = new BitImageWrapper();
                    wrapper.setJustification(justification);
                    String s = bitImageParams.getOrDefault("s", "n");
                    switch (s) {
                        case "n":
                            wrapper.setMode(BitImageWrapper.BitImageMode._8DotSingleDensity);
                            break;
                        case "dw":
                            wrapper.setMode(BitImageWrapper.BitImageMode._8DotDoubleDensity);
                            break;
                        case "dh":
                            // For the bit-image wrapper the scale codes pick density modes
                            // instead: dh gives 24-dot single density and dwh 24-dot double
                            // density.
                            wrapper.setMode(BitImageWrapper.BitImageMode._24DotSingleDensity);
                            break;
                        case "dwh":
                            wrapper.setMode(BitImageWrapper.BitImageMode._24DotDoubleDensity_Default);
                            break;
                    }
                    imageWrapper = wrapper;
                    break;
                }
                // Raster codes map to Normal, DoubleWidth, DoubleHeight and Quadruple; an s value
                // outside these four leaves the wrapper's own default mode.
                case "ras": {
                    RasterBitImageWrapper wrapper = new RasterBitImageWrapper();
                    wrapper.setJustification(justification);
                    String s = bitImageParams.getOrDefault("s", "n");
                    switch (s) {
                        case "n":
                            wrapper.setRasterBitImageMode(RasterBitImageWrapper.RasterBitImageMode.Normal_Default);
                            break;
                        case "dw":
                            wrapper.setRasterBitImageMode(RasterBitImageWrapper.RasterBitImageMode.DoubleWidth);
                            break;
                        case "dh":
                            wrapper.setRasterBitImageMode(RasterBitImageWrapper.RasterBitImageMode.DoubleHeight);
                            break;
                        case "dwh":
                            wrapper.setRasterBitImageMode(RasterBitImageWrapper.RasterBitImageMode.Quadruple);
                            break;
                    }
                    imageWrapper = wrapper;
                    break;
                }
                case "gra": {
                    GraphicsImageWrapper wrapper = new GraphicsImageWrapper();
                    wrapper.setJustification(justification);
                    String s = bitImageParams.getOrDefault("s", "n");
                    switch (s) {
                        case "n":
                            wrapper.setGraphicsImageBxBy(GraphicsImageWrapper.GraphicsImageBxBy.Normal_Default);
                            break;
                        case "dw":
                            wrapper.setGraphicsImageBxBy(GraphicsImageWrapper.GraphicsImageBxBy.DoubleWidth);
                            break;
                        case "dh":
                            wrapper.setGraphicsImageBxBy(GraphicsImageWrapper.GraphicsImageBxBy.DoubleHeight);
                            break;
                        case "dwh":
                            wrapper.setGraphicsImageBxBy(GraphicsImageWrapper.GraphicsImageBxBy.Quadruple);
                            break;
                    }
                    imageWrapper = wrapper;
                    break;
                }
            }

            try {
                escPos.write(
                        imageWrapper,
                        new EscPosImage(new CoffeeImageImpl(img), algorithm)
                );
            } catch (IOException e) {
                e.printStackTrace();
                throw new RuntimeException(e);
            }
        }
    }

    /**
     * Any symbology other than the four listed keeps BarCode's own default system.
     */
    @Override
    public void printBarcode(BarcodeFormat2 symbology, String data, Integer width, Integer height, Code128Set textSet, Alignment alignment, TextPosition textPosition) {
        BarCode barcode = new BarCode();

        switch (symbology) {
            case Code39:
                barcode.setSystem(BarCode.BarCodeSystem.CODE39_A);
                break;
            case Code39B:
                barcode.setSystem(BarCode.BarCodeSystem.CODE39_B);
                break;
            case Code93:
                barcode.setSystem(BarCode.BarCodeSystem.CODE93_Default);
                break;
            case Code128:
                barcode.setSystem(BarCode.BarCodeSystem.CODE128);
                break;
        }

        // A null width or height falls back to 2 or 100, so width null with height 50 gives a size
        // of 2 by 50.
        int w = 2;
        int h = 100;
        if (width != null)
            w = width;
        if (height != null)
            h = height;
        barcode.setBarCodeSize(w, h);

        // Each null option from here on leaves the BarCode default for that setting in place.
        if (textPosition != null)
            switch (textPosition) {
                case None:
                    barcode.setHRIPosition(BarCode.BarCodeHRIPosition.NotPrinted_Default);
                    break;
                case Above:
                    barcode.setHRIPosition(BarCode.BarCodeHRIPosition.AboveBarCode);
                    break;
                case Below:
                    barcode.setHRIPosition(BarCode.BarCodeHRIPosition.BelowBarCode);
                    break;
            }

        // HRI is the human-readable text printed above or below the bars; the Code128Set values A,
        // B and C are reused here to pick its font.
        if (textSet != null)
            switch (textSet) {
                case A:
                    barcode.setHRIFont(BarCode.BarCodeHRIFont.Font_A_Default);
                    break;
                case B:
                    barcode.setHRIFont(BarCode.BarCodeHRIFont.Font_B);
                    break;
                case C:
                    barcode.setHRIFont(BarCode.BarCodeHRIFont.Font_C);
                    break;
            }

        if (alignment != null)
            switch (alignment) {
                case Left:
                    barcode.setJustification(EscPosConst.Justification.Left_Default);
                    break;
                case Center:
                    barcode.setJustification(EscPosConst.Justification.Center);
                    break;
                case Right:
                    barcode.setJustification(EscPosConst.Justification.Right);
                    break;
            }

        try {
            escPos.write(barcode, data);
        } catch (IOException e) {
            e.printStackTrace();
            throw new RuntimeException(e);
        }
    }

    @Override
    public void printQrCode(QrModel symbology, String data, Integer size, Alignment alignment, ErrorCorrectionLevel ECC) {

        QRCode code = new QRCode();

        // Only M1 selects model 1; M2 and a null symbology both give model 2, and a null size,
        // alignment or ECC keeps the QRCode default.
        if (QrModel.M1 == symbology)
            code.setModel(QRCode.QRModel._1_Default);
        else                                         // QrModel.M2
            code.setModel(QRCode.QRModel._2);

        if (size != null)
            code.setSize(size);

        if (alignment != null)
            switch (alignment) {
                case Left:
                    code.setJustification(EscPosConst.Justification.Left_Default);
                    break;
                case Center:
                    code.setJustification(EscPosConst.Justification.Center);
                    break;
                case Right:
                    code.setJustification(EscPosConst.Justification.Right);
                    break;
            }

        if (ECC != null)
            switch (ECC) {
                case L:
                    code.setErrorCorrectionLevel(QRCode.QRErrorCorrectionLevel.QR_ECLEVEL_L);
                    break;
                case M:
                    code.setErrorCorrectionLevel(QRCode.QRErrorCorrectionLevel.QR_ECLEVEL_M_Default);
                    break;
                case Q:
                    code.setErrorCorrectionLevel(QRCode.QRErrorCorrectionLevel.QR_ECLEVEL_Q);
                    break;
                case H:
                    code.setErrorCorrectionLevel(QRCode.QRErrorCorrectionLevel.QR_ECLEVEL_H);
                    break;
            }

        try {
            escPos.write(code, data);
        } catch (IOException e) {
            e.printStackTrace();
            throw new RuntimeException(e);
        }

    }

    /**
     * Resets only the Style held by the open stream, so configure must have run or escPos is still
     * null.
     */
    @Override
    public void setDefaults() {
        escPos.getStyle().reset();
    }

    /**
     * Every argument is optional: a null leaves that part of the current style unchanged, so calls
     * can be layered, e.g. passing only bold as true turns on bold and keeps size and alignment.
     */
    @Override
    public void setStyle(TextSize textSize, Code128Set font, Boolean bold, BorderStyle2 style, Alignment alignment, Color2 color, Integer leading) {
        if (textSize != null) {
            // setFontSize takes width first, then height, so DoubleWidth is (_2, _1) and Quadruple
            // doubles both.
            switch (textSize) {
                case Normal:
                    escPos.getStyle().setFontSize(Style.FontSize._1, Style.FontSize._1);
                    break;
                case DoubleWidth:
                    escPos.getStyle().setFontSize(Style.FontSize._2, Style.FontSize._1);
                    break;
                case DoubleHeight:
                    escPos.getStyle().setFontSize(Style.FontSize._1, Style.FontSize._2);
                    break;
                case Quadruple:
                    escPos.getStyle().setFontSize(Style.FontSize._2, Style.FontSize._2);
                    break;
            }
        }
        if (font != null) {
            switch (font) {
                case A:
                    escPos.getStyle().setFontName(Style.FontName.Font_A_Default);
                    break;
                case B:
                    escPos.getStyle().setFontName(Style.FontName.Font_B);
                    break;
                case C:
                    escPos.getStyle().setFontName(Style.FontName.Font_C);
                    break;
            }

        }
        if (bold != null) {
            escPos.getStyle().setBold(bold);
        }
        if (style != null) {
            switch (style) {
                case None:
                    escPos.getStyle().setUnderline(Style.Underline.None_Default);
                    break;
                case Simple:
                    // create a simple underline bit of two dots
                    escPos.getStyle().setUnderline(Style.Underline.OneDotThick);
                    escPos.getStyle().setUnderline(Style.Underline.TwoDotThick);
                    break;
                case Double:
                    escPos.getStyle().setUnderline(Style.Underline.TwoDotThick);
                    break;
            }
        }
        if (alignment != null) {
            switch (alignment) {
                case Left:
                    escPos.getStyle().setJustification(EscPosConst.Justification.Left_Default);
                    break;
                case Center:
                    escPos.getStyle().setJustification(EscPosConst.Justification.Center);
                    break;
                case Right:
                    escPos.getStyle().setJustification(EscPosConst.Justification.Right);
                    break;
            }
        }
        if (color != null) {
            switch (color) {
                case White:
                    escPos.getStyle().setColorMode(Style.ColorMode.WhiteOnBlack);
                    escPos.getStyle().setColorMode(Style.ColorMode.BlackOnWhite_Default);
                    break;
                case Black:
                    escPos.getStyle().setColorMode(Style.ColorMode.BlackOnWhite_Default);
                    break;
            }
        }
        // The leading value goes to the line-spacing setting unchecked.
        if (leading != null) {
            escPos.getStyle().setLineSpacing(leading);
        }
    }

    /**
     * In wrap mode text goes out without line feeds, padded to a whole multiple of columns, so the
     * printer breaks lines at its own width; otherwise writeLF ends each call with a line feed.
     */
    @Override
    public void printLine(String text) {
        try {
            if (wrapText) {
                // pad the text to whole lines of the configured column width
                String restante = text;
                // With columns 32, a 10-character text is padded to 32 and written as one full
                // line, and an empty string becomes 32 spaces, which is how feedAndCut's blank
                // lines appear in wrap mode.
                if (restante.length() < columns) {
                    restante = StringUtils.rightPad(restante, columns, ' ');
                }
                // Longer text is cut into parts of columns characters and the last part padded, so
                // 40 characters at 32 columns become 32 plus 8 padded to 32, 64 in all; with
                // columns at zero the text is written as given, and an empty line writes nothing.
                if (columns > 0 && restante.length() > columns) {
                    String resultado = "";
                    while (restante.length() > 0) {
                        String parte = StringUtils.substring(restante, 0, columns);
                        restante = StringUtils.substring(restante, columns);
                        if (parte.length() < columns) {
                            parte = StringUtils.rightPad(parte, columns, ' ');
                        }
                        resultado += parte;
                    }
                    restante = resultado;
                }
                escPos.write(restante);
            } else {
                escPos.writeLF(text);
            }
        } catch (IOException e) {
            e.printStackTrace();
            throw new RuntimeException(e);
        }
    }

    /**
     * Null feeds default to 1 blank line before the footer and 3 after it; a null cut skips the
     * cut command but still flushes.
     */
    @Override
    public void feedAndCut(Integer preCutFeed, Integer postCutFeed, CutMode cut) {
        try {
            int nFeed = preCutFeed != null ? preCutFeed : 1;
            for (int fd = 0; fd < nFeed; fd++)
                printLine("");
            // Centering is set only in line-feed mode; in wrap mode the padded footer already
            // fills the column width.
            if (!wrapText) {
                escPos.getStyle().setJustification(EscPosConst.Justification.Center);
            }
            printLine("*** CoFac v4.7001 ***");
            int nCut = postCutFeed != null ? postCutFeed : 3;
            for (int fd = 0; fd < nCut; fd++)
                printLine("");

            if (cut != null)
                escPos.cut(cut == CutMode.Full ? EscPos.CutMode.FULL : EscPos.CutMode.PART);
            escPos.flush();
        } catch (IOException e) {
            // Errors while feeding, cutting or flushing are logged and not rethrown.
            e.printStackTrace();
        } finally {
            // Closing and nulling run on success and on failure, so the next configure can open a
            // new stream.
            IOUtils.closeQuietly(escPos);
            escPos = null;
        }
    }

    /**
     * Does nothing unless setting key __712__ exists; it opens and closes its own stream, so
     * calling it between configure and feedAndCut makes configure throw.
     */
    @Override
    public void beep() {
        if (!settings.existePorClave("__712__")) {
            return;
        }

        this.configure(null);

        int pin = settings.countPorClave("__722__");
        int onTime = settings.countPorClave("__723__");
        int offTime = settings.countPorClave("__724__");

        try {
            // Pin 5 is used only when key __722__ holds exactly 5, any other value selects pin 2,
            // and zero on or off times fall back to 50 and 70, so settings 0 and 120 give
            // pulsePin(Pin_2, 50, 120).
            EscPos.PinConnector p = (pin == 5) ? EscPos.PinConnector.Pin_5 : EscPos.PinConnector.Pin_2;
            escPos.pulsePin(p, (onTime == 0) ? 50 : onTime, (offTime == 0) ? 70 : offTime);
            escPos.flush();
        } catch (IOException e) {
            e.printStackTrace();
            throw new RuntimeException(e);
        } finally {
            // The stream is released whether or not the pulse succeeded, leaving escPos null for
            // the next receipt.
            IOUtils.closeQuietly(escPos);
            escPos = null;
        }
    }


}
