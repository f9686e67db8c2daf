/*
 * Builds a form screen with a header panel at the top and the subclass's form below it. The header
 * shows getTitle and getDescription over a separator, and the form content is wrapped with the
 * standard dialog border.
 */
package com.belnovio.cofac.Con.actions;

import com.belnovio.cofac.ui.TitledDialogPane;
import com.jgoodies.forms.factories.Borders;

import java.awt.BorderLayout;

import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JSeparator;

public abstract class AbstractFormPanel extends SessionAwarePanel {

  @Override
  protected JComponent createComponent() {

    TitledDialogPane header = new TitledDialogPane();
    header.setTitle(getTitle());
    header.setSubtitle(getDescription());
    JPanel xPanel = new JPanel(new BorderLayout());
    xPanel.add(header.getPane(), BorderLayout.CENTER);
    xPanel.add(new JSeparator(), BorderLayout.SOUTH);
    // createFormContent runs each time this method runs. Setting the border replaces any border
    // the returned content already had.
    JComponent content = createFormContent();
    content.setBorder(Borders.DIALOG_BORDER);
    JPanel panel = new JPanel(new BorderLayout());
    panel.add(xPanel, BorderLayout.NORTH);
    panel.add(content, BorderLayout.CENTER);
    return panel;
  }

  protected abstract JComponent createFormContent();
}
