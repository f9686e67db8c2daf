/*
 * Lays out a page with a header in the north, made of a TitledDialogPane above a separator, and
 * the subclass body in the center with the standard dialog border. createComponent reads getTitle
 * and getDescription only once, so later changes to them do not reach the header.
 */
package com.belnovio.cofac.Con.actions;

import com.belnovio.cofac.ui.TitledDialogPane;
import com.jgoodies.forms.factories.Borders;

import java.awt.BorderLayout;

import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JSeparator;

/**
 * Subclasses supply only the body; the header takes its title and subtitle from getTitle and
 * getDescription.
 */
public abstract class BaseContentPanel extends AbstractController {
    @Override
    protected JComponent createComponent() {
        TitledDialogPane dialogPane = new TitledDialogPane();
        dialogPane.setTitle(getTitle());
        dialogPane.setSubtitle(getDescription());

        JPanel header = new JPanel(new BorderLayout());
        header.add(dialogPane.getPane(), BorderLayout.CENTER);
        header.add(new JSeparator(), BorderLayout.SOUTH);

        JComponent body = buildBody();
        // buildBody must return a non-null component; any border it set is replaced by the dialog
        // border.
        body.setBorder(Borders.DIALOG_BORDER);

        JPanel panel = new JPanel(new BorderLayout());
        panel.add(header, BorderLayout.NORTH);
        panel.add(body, BorderLayout.CENTER);
        return panel;
    }

    protected abstract JComponent buildBody();
}
