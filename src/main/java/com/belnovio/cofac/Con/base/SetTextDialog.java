/*
 * Dialog that shows a block of text read-only in a monospaced, scrollable area, with only a close
 * button beneath it. createContent builds the text area and the layout. setText and
 * disableLineWrap then act on that area, so they depend on createContent having run first.
 */
package com.belnovio.cofac.Con.base;

import com.belnovio.common.util.GuiUtils;
import com.jgoodies.forms.builder.PanelBuilder;
import com.jgoodies.forms.layout.CellConstraints;
import com.jgoodies.forms.layout.FormLayout;

import java.awt.Font;
import java.awt.Window;

import javax.swing.JComponent;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;

public class SetTextDialog extends FormDialog {

    JTextArea textArea;

    public SetTextDialog(Window window) {
        super(window);
        setTitle("Set Text");
        setFormTitle("Set Display Name");
        setFormDescription("Set Description");
    }

    @Override
    protected JComponent createContent() {
        // textArea is created here, not in the constructor, so it stays null until the content has
        // been built.
        textArea = GuiUtils.createTextArea();
        textArea.setFont(new Font("Monospaced", Font.PLAIN, 12));

        // One growing column. Rows: the text area with a 50dlu minimum that grows, a fixed 10dlu
        // gap, then the button panel at its preferred height.
        FormLayout layout = new FormLayout(
                "50dlu:grow",
                " 50dlu:grow, 10dlu, p");
        PanelBuilder builder = new PanelBuilder(layout);
        CellConstraints cc = new CellConstraints();
        builder.setDefaultDialogBorder();
        // "f, f" makes the scroll pane fill its cell both ways; the button row at row 3 is centred
        // instead.
        builder.add(new JScrollPane(GuiUtils.setReadOnly(textArea)), cc.xy(1, 1, "f, f"));
        builder.add(createCloseOnlyPanel(), cc.xy(1, 3, "c, c"));
        return builder.getPanel();

    }

    public void disableLineWrap() {
        textArea.setLineWrap(false);
    }


    public void setText(String content) {
        textArea.setText(content);
    }
}
