/*
 * Clickable image picker: a fixed-size preview cell above a caption, with clicks handled by a
 * separate listener that reaches chooseFile through the static selectFile hook. Choosing a file
 * shows a scaled preview and remembers the file, which getFileName and getFileBytes later read;
 * clearing removes the preview and forgets the file.
 */
package com.belnovio.cofac.ui;

import com.belnovio.common.util.GuiUtils;
import com.belnovio.common.util.ImageUtils;

import java.awt.Color;
import java.awt.Cursor;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;

import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.SwingConstants;

import net.miginfocom.swing.MigLayout;

import org.apache.commons.io.FileUtils;

import com.belnovio.cofac.util2.FileChooserHelper;

public class ImageFilePanel extends JPanel {

    /**
     * Preview cell size in pixels; the layout fixes the first column and row to these values, and
     * previews are scaled to fit the smaller of the two.
     */
    int maxWidth;
    int maxHeight;

    JLabel imageLabel;
    JLabel captionLabel;

    /**
     * Becomes true on the first successful selection or clear and is not set back to false
     * anywhere in this class.
     */
    boolean hasImage;

    File selectedFile;

    public ImageFilePanel() {
        this(250, 250);
    }

    public ImageFilePanel(int maxW, int maxH) {
        super();

        this.maxWidth = maxW;
        this.maxHeight = maxH;

        imageLabel = GuiUtils.createSimpleLabel();
        captionLabel = GuiUtils.createSimpleLabel("Seleccionar ...");

        captionLabel.setHorizontalAlignment(SwingConstants.CENTER);
        imageLabel.setHorizontalAlignment(SwingConstants.CENTER);
        imageLabel.setVerticalAlignment(SwingConstants.CENTER);

        imageLabel.setBorder(BorderFactory.createDashedBorder(Color.BLUE));
        setBorder(BorderFactory.createLineBorder(Color.BLACK));
        setBackground(Color.WHITE);

        setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));

        // No insets, one column fixed at maxW, a first row fixed at maxH, then a 2-pixel gap and a
        // row sized to the caption; the trailing ! makes those sizes fixed.
        setLayout(new MigLayout("insets 0", "[" + maxW + "!]", "[" + maxH + "!]2[]"));

        add(imageLabel, "align c, aligny c, wrap");
        add(captionLabel, "growx");

        addMouseListener(new ControlClickListener(this));
    }

    private void chooseFile(boolean clear) {
        if ( clear ){
            hasImage = true;
            showPreview(null);
            selectedFile = null;
            return;
        }

        // A null result means the chooser was dismissed, so the current preview and file are kept.
        File selected = FileChooserHelper.chooseImage(null);
        if (selected == null) {
            return;
        }

        if (selected.exists()) {
            hasImage = true;
            showPreview(selected);
            selectedFile = selected;
        } else {
            JOptionPane.showMessageDialog(null, "El archivo seleccionado no existe", "Error", JOptionPane.ERROR_MESSAGE);
        }
    }

    public void showPreview(File file) {
        if (file != null) {
            BufferedImage image = ImageUtils.read(file.toPath());

            double w = image.getWidth();
            double h = image.getHeight();

            // Scales within a square bound of the smaller side: with 300 by 200 both width and
            // height are limited to 200, while the caption still shows the original dimensions.
            int maxSize = Math.min(maxWidth,maxHeight);

            BufferedImage toDraw = ImageUtils.scaleIfNeeded(image, maxSize, maxSize);
            imageLabel.setIcon(new ImageIcon(toDraw));
            imageLabel.setText(null);
            captionLabel.setText(String.format("Real (%s x %s)", (int) w, (int) h));
            captionLabel.setToolTipText(captionLabel.getText());
        } else {
            //no mostrar una imagen
            imageLabel.setIcon(null);
            imageLabel.setText("Seleccionar ...");
            captionLabel.setText(null);
            captionLabel.setToolTipText(null);
        }
    }

    public boolean isLoaded() {
        return hasImage;
    }

    public String getFileName() {
        if (selectedFile == null) {
            return null;
        }
        return selectedFile.getName();
    }

    public byte[] getFileBytes() {
        if (selectedFile == null) {
            return null;
        }

        // Reads the whole file on every call; an IOException is printed and rethrown unchecked.
        try {
            return FileUtils.readFileToByteArray(selectedFile);
        } catch (IOException ex) {
            ex.printStackTrace();
            throw new RuntimeException(ex);
        }
    }

    // Lets the mouse listener reach the private file selection
    static void selectFile(ImageFilePanel panel, boolean clear) {
        panel.chooseFile(clear);
    }
}
