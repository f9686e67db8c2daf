/*
 * Shows text in a read-only area above the detail buttons. It serves either as a one-off display
 * through showText and showTextAndToggle, or as a log fed through appendLog and clearArea in its
 * ProgressListener and LogAppender roles. textArea is created in createContentPanel, so appendLog
 * and getTextArea need the content built first. appendLog builds the complete new text and queues
 * an AppendTextRunnable through SwingInvoker.
 */
package com.belnovio.cofac.dialogs;

import com.belnovio.cofac.accounting2.SwingInvoker;
import com.belnovio.cofac.egreso.importacion.progress.ProgressListener;
import com.belnovio.cofac.main.base.BaseDialog;
import com.belnovio.cofac.main.logging.LogAppender;
import com.belnovio.common.util.GuiUtils;
import com.jgoodies.forms.builder.PanelBuilder;
import com.jgoodies.forms.layout.CellConstraints;
import com.jgoodies.forms.layout.FormLayout;

import java.awt.Window;

import javax.swing.JComponent;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.WindowConstants;

/**
 * Muestra las operaciones en un cuadro de texto
 */
public class TextDialog extends BaseDialog implements ProgressListener, LogAppender {
    
    JTextArea textArea;
    String lineSeparator;
    
    public TextDialog(Window owner) {
        super(owner);
        lineSeparator = System.getProperty("line.separator");
        // The window's close control does nothing, so the dialog is dismissed through its own
        // buttons or code.
        setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);
    }

    @Override
    protected JComponent createContentPanel() {
        textArea = GuiUtils.createTextArea();
        // A single growing column. Row one holds the text and grows, row two is a 10dlu gap, and
        // row three takes the buttons at their preferred height.
        FormLayout layout = new FormLayout( "50dlu:grow", "12dlu:grow, 10dlu, p");
        PanelBuilder builder = new PanelBuilder(layout);
        CellConstraints cc = new CellConstraints();
        builder.setDefaultDialogBorder();
        builder.add(new JScrollPane(
                GuiUtils.setReadOnly(textArea)
            ), cc.xy(1, 1, "f, f"));
        builder.add( buildDetailButtons(), cc.xy(1, 3, "c, c"));
        return builder.getPanel();
    }

    @Override
    public void setDefaultSize() {
        // Fixed size of 650 by 450 pixels.
        setSize( 650, 450 );
    }

    public JTextArea getTextArea() {
        return textArea;
    }

    public void clear() {
        reset();
        showText( null );
    }
    
    public void showText(String text) {
        showTextAndToggle(text, false);
    }
    
    public void showTextAndToggle(String text, boolean toggle) {
        reset();
        getTextArea().setText(text);
        // The flag decides whether the detail toggle is enabled; showText always passes false.
        getDetailToggle().setEnabled( toggle );
        showDialog();
    }
    
    @Override
    public void appendLog(String txt) {
        // Same joining rule as a log: an empty area plus "x" gives "x", and "a" plus "x" gives
        // "a", the separator, then "x".
        final StringBuilder sb = new StringBuilder(textArea.getText());
        if (sb.length() > 0) {
            sb.append(lineSeparator);
        }
        sb.append(txt);
        SwingInvoker.invoke(new AppendTextRunnable(this, sb));
    }
    
    public void clearArea() {
        SwingInvoker.invoke(new ClearTextRunnable(this));
    }

}
