/*
 * Builds a title banner: a bold title over an indented subtitle, on a panel painted with a gray
 * matte, faint white pinstripes and a gloss. The panel is created lazily on the first getPane call
 * from the title and subtitle current at that moment. After that, the setters also push their text
 * into the labels. The image is only stored and returned.
 */
package com.belnovio.cofac.ui;

import java.awt.Color;
import java.awt.Font;
import java.awt.Image;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.SwingConstants;
import javax.swing.UIManager;

import net.miginfocom.swing.MigLayout;

import org.jdesktop.swingx.JXPanel;
import org.jdesktop.swingx.painter.CompoundPainter;
import org.jdesktop.swingx.painter.GlossPainter;
import org.jdesktop.swingx.painter.MattePainter;
import org.jdesktop.swingx.painter.PinstripePainter;

public class TitledDialogPane {

    public static final String TITLE_IMAGE_KEY = "titledDialog.image";
    /**
     * Default title until setTitle is called; subtitle starts null, which gives an empty label.
     */
    private String title = "Title Pane Title";
    private String subtitle;
    private Image image;
    private JLabel titleLabel;
    private JLabel subtitleLabel;
    private JComponent pane;

    /**
     * Sets the text of the title lable
     *
     * @param title the new title. Null or "" are valid.
     */
    public void setTitle(String title) {
        // Null becomes "", and the label is touched only once the pane exists, since the labels
        // are created with it.
        if (title == null) {
            title = "";
        }
        this.title = title;
        if (pane != null) {
            titleLabel.setText(title);
        }
    }

    /**
     * Sets the image
     *
     * @param image the new image. "Null" is valid.
     */
    public void setImage(Image image) {
        this.image = image;
    }

    /**
     * Sets the text of the subtitle lable
     */
    public void setSubtitle(String subtitle) {
        if (subtitle == null) {
            subtitle = "";
        }
        this.subtitle = subtitle;
        if (pane != null) {
            subtitleLabel.setText(subtitle);
        }
    }

    public JComponent getPane() {
        // Built once; later calls return the same component.
        if (pane == null) {
            pane = createPane();
        }
        return pane;
    }

    /**
     * Reads title and subtitle at call time and assigns the label fields that the setters update
     * later.
     */
    protected JComponent createPane() {
        titleLabel = new JLabel(title);
        titleLabel.setName("title");
        titleLabel.setOpaque(false);
        titleLabel.setFont(titleLabel.getFont().deriveFont(Font.BOLD));

        subtitleLabel = new JLabel(subtitle);
        subtitleLabel.setOpaque(false);
        subtitleLabel.setVerticalAlignment(SwingConstants.TOP);
        subtitleLabel.setVerticalTextPosition(SwingConstants.TOP);

        // The painters run in order: gray fill, then white stripes at 17% alpha every 5 pixels,
        // then the gloss on top.
        MattePainter mattePainter = new MattePainter(new Color(200, 200, 200));
        PinstripePainter stripePainter = new PinstripePainter();
        stripePainter.setPaint(new Color(1f, 1f, 1f, .17f));
        stripePainter.setSpacing(5.0);
        GlossPainter glossPainter = new GlossPainter();
        CompoundPainter comp = new CompoundPainter(mattePainter, stripePainter,
                glossPainter);

        // Insets are top 5, left 7, bottom 11, right 8; there is one column, and the rows are 3
        // pixels apart.
        JXPanel panel = new JXPanel(new MigLayout("insets 5 7 11 8", "[]",
                "[]3[]"));
        panel.setBackgroundPainter(comp);

        panel.setName("panel");
        // The background comes from the look-and-feel highlight color and lies beneath the
        // painter.
        panel.setBackground(getHighlightColor());

        panel.add(titleLabel, "growx, wrap");
        // The subtitle sits on a second row, indented 20 pixels.
        panel.add(subtitleLabel, "gapleft 20, growx");

        return panel;
    }

    private Color getHighlightColor() {
        // Looks in the look-and-feel's own defaults first, then falls back to the UIManager key;
        // both lookups may yield null.
        Color high = UIManager.getLookAndFeel().getDefaults()
                .getColor("primaryControlHighlight");
        if (high == null) {
            high = UIManager.getColor("controlLtHighlight");
        }
        return high;
    }

    public String getSubtitle() {
        return subtitle;
    }

    public Image getImage() {
        return image;
    }
}
