/*
 * Fits images into a fixed width-by-height box, keeping their aspect ratio, and can overlay a text
 * band along the bottom. An optional default image is fitted once at construction. It is returned
 * whenever a source image is null, cannot be decoded or fails to load. Scaling goes through
 * fitToSize, which shrinks in halving steps with bilinear interpolation and then centres the
 * result on a transparent canvas of the box size. The export methods resolve an archive id to a
 * file through ReportCache, then follow the same file, scale and watermark path.
 */
package com.belnovio.cofac.util.image;

import com.belnovio.cofac.util2.ReportCache;
import com.belnovio.cofac.report.CatalogoDao;
import com.belnovio.cofac.spring.context.AppContext;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GradientPaint;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Point;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;

import javax.imageio.ImageIO;
import javax.swing.JLabel;

public class ImageProcessor {
    /**
     * Default image, already fitted to width by height. It is null if none was given or loading
     * failed.
     */
    private Image image;
    private int width;
    private int height;

    public ImageProcessor(int width, int height) {
        initialize(width, height, null);
    }

    public ImageProcessor(int width, int height, Image image) {
        initialize(width, height, image);
    }

    public ImageProcessor(int width, int height, String imageName) {
        try {
            // The resource is resolved through the context class loader; any exception here, such
            // as a missing resource, leaves the processor with no default image.
            Image image = javax.imageio.ImageIO.read(Thread.currentThread().getContextClassLoader().getResource(imageName));
            initialize(width, height, image);
        } catch (Exception e) {
            e.printStackTrace();
            initialize(width, height, null);
        }
    }

    private void initialize(int width, int height, Image image) {
        this.width = width;
        this.height = height;
        if (image == null) {
            this.image = null;
        } else {
            // The default image is fitted once here so that scale(null) can return it without
            // resizing again.
            this.image = this.fitToSize(image);
        }
    }

    public Image scale(Image image) {
        if (image == null) {
            return this.image;
        } else {
            return this.fitToSize(image);
        }
    }

    public Image watermark(Image source, String watermark) {
        Image image = this.scale(source);
        // The canvas takes the fitted image's size, so the band spans the whole image width.
        BufferedImage buffered = new BufferedImage(image.getWidth(null), image.getHeight(null), BufferedImage.TYPE_INT_ARGB);
        Graphics2D g2d = buffered.createGraphics();

        // Create a label to format the text as we pull it into a graphic
        JLabel label = new JLabel();
        label.setFont(new Font(null, Font.PLAIN, 12));
        label.setOpaque(false);
        label.setText(watermark);
        label.setHorizontalAlignment(JLabel.CENTER);
        label.setVerticalAlignment(JLabel.BOTTOM);
        // Ask the label how large it is... so we can create a rectangle large enough for the text to fit...
        Dimension size = label.getPreferredSize();
        // The label is stretched to the full image width so CENTER alignment centres the text
        // across the image, while its height stays at the text's preferred height.
        label.setBounds(0, 0, buffered.getWidth(), size.height);

        // Apply some transparency so we can see the original image as well...
        Color top = new Color(255, 255, 255, 160);
        Color bottom = new Color(255, 255, 255, 208);
        // The paint is cyclic, so alpha runs from 160 at the left edge to 208 at mid-width and
        // back toward 160 at the right edge.
        GradientPaint gp = new GradientPaint(new Point(0, 0), top, new Point(label.getWidth() / 2, 0), bottom, true);

        g2d.drawImage(image, 0, 0, null);
        // The origin moves to the top of the bottom band, so both fillRect and label.paint draw at
        // local y = 0.
        g2d.translate(0, buffered.getHeight() - label.getHeight());
        g2d.setPaint(gp);
        g2d.fillRect(0, 0, buffered.getWidth(), label.getHeight());
        g2d.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
        // The label is painted straight onto the image without any container, and setOpaque(false)
        // keeps it from covering the gradient with its own background.
        label.paint(g2d);

        g2d.dispose();

        return buffered;
    }

    public Image watermarkFile(File sourceFile, String watermark) {
        Image image = null;
        try {

            if (sourceFile != null) {
                image = javax.imageio.ImageIO.read(sourceFile);
            }
            // A null file, or one ImageIO cannot decode (read returns null), reaches watermark as
            // null, and scale then substitutes the default image.
            return this.watermark(image, watermark);
        } catch (IOException e) {
            e.printStackTrace();
            return this.watermark((Image) null, watermark);
        }
    }

    public Image scaleFile(File sourceFile) {
        Image image = null;
        try {

            if (sourceFile != null) {
                image = javax.imageio.ImageIO.read(sourceFile);
            }
            return this.scale(image);
        } catch (IOException e) {
            e.printStackTrace();
            return this.scale((Image) null);
        }
    }

    /**
     * An archivoId of zero or less uses the default image.
     */
    public Image exportWatermarked(CatalogoDao catalogoDao, AppContext appContext, int archivoId, String nombreArchivo, String aviso) {
        File file = null;
        // The file is looked up by the context's empresaId, the archivoId and nombreArchivo, and
        // aviso becomes the watermark text.
        if (archivoId > 0) {
            file = ReportCache.cachedFileFromBytes(catalogoDao, appContext.getEmpresaId(), archivoId, nombreArchivo);
        }
        return this.watermarkFile(file, aviso);
    }

    public Image exportScaled(CatalogoDao catalogoDao, AppContext appContext, int archivoId, String nombreArchivo) {
        File file = null;
        if (archivoId > 0) {
            file = ReportCache.cachedFileFromBytes(catalogoDao, appContext.getEmpresaId(), archivoId, nombreArchivo);
        }
        return this.scaleFile(file);
    }

    private Image fitToSize(Image image) {
        // Example: a 800x400 image in a 200x200 box gives factors 0.25 and 0.5, and the smaller
        // one wins, so the target is 200x100.
        double scaleToFitWidth = (double) width / image.getWidth(null);
        double scaleToFitHeight = (double) height / image.getHeight(null);
        int scaledWidth;
        int scaledHeight;

        // Using the smaller factor keeps both sides inside the box; on a tie the else branch takes
        // the height factor.
        if (scaleToFitWidth < scaleToFitHeight) {
            scaledWidth = width;
            scaledHeight = (int) (image.getHeight(null) * scaleToFitWidth);
        } else {
            scaledWidth = (int) (image.getWidth(null) * scaleToFitHeight);
            scaledHeight = height;
        }

        int iWidth = image.getWidth(null);
        int iHeight = image.getHeight(null);

        BufferedImage scaled = null;
        Graphics2D g = null;

        Image drawFrom = image;
        int lastW = image.getWidth(null);
        int lastH = image.getHeight(null);
        do {

            // Each pass halves a side that is still above its target, clamped at the target, while
            // a side already at or below target jumps straight to it. For example, 800x400 becomes
            // 400x200, then 200x100.
            if (iWidth > scaledWidth) {
                iWidth /= 2;
                if (iWidth < scaledWidth) {
                    iWidth = scaledWidth;
                }
            } else {
                iWidth = scaledWidth;
            }

            if (iHeight > scaledHeight) {
                iHeight /= 2;
                if (iHeight < scaledHeight) {
                    iHeight = scaledHeight;
                }
            } else {
                iHeight = scaledHeight;
            }

            // Only one buffer is allocated, sized by the first step; later passes redraw into its
            // top-left corner.
            if (scaled == null) {

                scaled = new BufferedImage(iWidth, iHeight, BufferedImage.TYPE_INT_ARGB);
                g = scaled.createGraphics();
                g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);

            }

            // The source rectangle is lastW by lastH, which covers the whole image on the first
            // pass and only the region filled by the previous pass after that.
            g.drawImage(drawFrom, 0, 0, iWidth, iHeight, 0, 0, lastW, lastH, null);

            lastW = iWidth;
            lastH = iHeight;
            drawFrom = scaled;

        } while (iWidth != scaledWidth || iHeight != scaledHeight);
        g.dispose();

        // The buffer can be larger than the final content, or the content can be smaller than the
        // box on one side. In either case the top-left scaledWidth by scaledHeight region is
        // copied, centred, onto a transparent width-by-height canvas. For example, 200x100 in a
        // 200x200 box gets dy1 = 50.
        if (width != scaled.getWidth() || height != scaled.getHeight()) {
            BufferedImage bufferedScaled = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);

            int dx1 = 0;
            int dy1 = 0;

            if (width > scaledWidth) {
                dx1 = (width - scaledWidth) / 2;
            }

            if (height > scaledHeight) {
                dy1 = (height - scaledHeight) / 2;
            }

            int dx2 = dx1 + scaledWidth;
            int dy2 = dy1 + scaledHeight;

            g = bufferedScaled.createGraphics();
            g.drawImage(drawFrom, dx1, dy1, dx2, dy2, 0, 0, scaledWidth, scaledHeight, null);
            g.dispose();

            drawFrom = bufferedScaled;
        }
        // In every path the returned image is width by height.
        return drawFrom;
    }
}
