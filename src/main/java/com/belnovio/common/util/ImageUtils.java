/*
 * Reads images from bytes or files with ImageIO and shrinks them to fit within a bounding box
 * while keeping their aspect ratio. read wraps I/O failure in an unchecked exception,
 * scaleIfNeeded picks one factor for both axes, and resize draws the source stretched onto a new
 * image. The WithOriginalSize variants also return the dimensions measured before scaling, bundled
 * in Scaled.
 */
package com.belnovio.common.util;

import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.nio.file.Path;

import javax.imageio.ImageIO;

public class ImageUtils {

    /**
     * Resize an image to a specified width and height.
     *
     * @param mat image to resize
     * @param width target width
     * @param height target height
     * @return image resized with bilinear interpolation
     */

    public static BufferedImage resize(BufferedImage mat, int width, int height) {

        BufferedImage scaledImage;
        // Type 0 is TYPE_CUSTOM, which the BufferedImage constructor rejects, so such sources are
        // drawn into an ARGB image instead; all other types are kept.
        int imageType = (mat.getType() == 0)? BufferedImage.TYPE_INT_ARGB
                : mat.getType();
        
        scaledImage = new BufferedImage(width, height, imageType);
        
        Graphics2D g = scaledImage.createGraphics();
        g.setRenderingHint(RenderingHints.KEY_INTERPOLATION,
                RenderingHints.VALUE_INTERPOLATION_BILINEAR);
        g.setRenderingHint(RenderingHints.KEY_RENDERING, 
                RenderingHints.VALUE_RENDER_QUALITY);
        g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, 
                RenderingHints.VALUE_ANTIALIAS_ON);
        // Draws the whole source stretched to width by height, so the aspect ratio is kept only if
        // the caller's sizes keep it; dispose then releases the graphics context.
        g.drawImage(mat, 0, 0, width, height, null);
        g.dispose();

        return scaledImage;
    }

    /**
     * Takes the smaller of the two axis ratios and caps it at 1.0, so images are only shrunk,
     * never enlarged. For example, 2000x1000 within 800x600 gives ratios 0.4 and 0.6, a factor of
     * 0.4 and a result of 800x400, while a 400x300 image gives a factor of 1.0 and the same
     * instance is returned. The int cast truncates, which can drop a pixel.
     */
    public static BufferedImage scaleIfNeeded(BufferedImage image, double MAX_IMAGE_WIDTH, double MAX_IMAGE_HEIGHT) {
        double scaleH = Math.min(MAX_IMAGE_WIDTH / image.getWidth(), MAX_IMAGE_HEIGHT / image.getHeight());
        double scaleFactor = Math.min(1.0, scaleH);

        if (scaleFactor < 1.0) {
            return resize(image, (int) (image.getWidth() * scaleFactor), (int) (image.getHeight() * scaleFactor));
        }

        return image;
    }

    /**
     * ImageIO.read returns null when no registered reader recognizes the data; an IOException is
     * rethrown unchecked with its cause.
     */
    public static BufferedImage read(byte[] data) {
        try {
            return ImageIO.read(new ByteArrayInputStream(data));
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    public static BufferedImage read(Path file) {
        try {
            return ImageIO.read(file.toFile());
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    public static BufferedImage readAndScaleIfNeeded(byte[] data, double MAX_IMAGE_WIDTH, double MAX_IMAGE_HEIGHT){
        return scaleIfNeeded(read(data), MAX_IMAGE_WIDTH, MAX_IMAGE_HEIGHT);
    }

    public static BufferedImage readAndScaleIfNeeded(Path file, double MAX_IMAGE_WIDTH, double MAX_IMAGE_HEIGHT){
        return scaleIfNeeded(read(file), MAX_IMAGE_WIDTH, MAX_IMAGE_HEIGHT);
    }

    /**
     * Holds the possibly scaled image together with the width and height of the image as it was
     * read; the private constructor leaves the factory methods below as the only way to create
     * one.
     */
    public static final class Scaled {
        BufferedImage image;
        int originalWidth;
        int originalHeight;

        private Scaled(BufferedImage image, int originalWidth, int originalHeight){
            this.image = image;
            this.originalWidth = originalWidth;
            this.originalHeight = originalHeight;
        }

        public BufferedImage getImage() {
            return image;
        }

        public int getOriginalWidth() {
            return originalWidth;
        }

        public int getOriginalHeight() {
            return originalHeight;
        }
    }

    /**
     * Keeps the unscaled image in a local so its size can still be recorded after scaling, which
     * may return a new, smaller image.
     */
    public static Scaled readAndScaleIfNeededWithOriginalSize(byte[] data, double MAX_IMAGE_WIDTH, double MAX_IMAGE_HEIGHT) {
        final BufferedImage image = read(data);
        return new Scaled(scaleIfNeeded(image, MAX_IMAGE_WIDTH, MAX_IMAGE_HEIGHT), image.getWidth(), image.getHeight());
    }

    public static Scaled readAndScaleIfNeededWithOriginalSize(Path file, double MAX_IMAGE_WIDTH, double MAX_IMAGE_HEIGHT) {
        final BufferedImage image = read(file);
        return new Scaled(scaleIfNeeded(image, MAX_IMAGE_WIDTH, MAX_IMAGE_HEIGHT), image.getWidth(), image.getHeight());
    }

}
