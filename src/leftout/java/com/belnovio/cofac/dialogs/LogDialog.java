/*
 * Application-modal window that shows a read-only, growing text log and also acts as a
 * ProgressListener and LogAppender. Its content is built lazily on the first showLog, so logArea
 * is null until then, and appendLog needs showLog to have run first. appendLog builds the complete
 * new text and hands it to SwingInvoker in an AppendLogRunnable, and clearLog queues a
 * ClearLogRunnable the same way.
 */
package com.belnovio.cofac.dialogs;

import com.belnovio.cofac.accounting2.SwingInvoker;
import com.belnovio.cofac.egreso.importacion.progress.ProgressListener;
import com.belnovio.cofac.main.logging.LogAppender;
import com.belnovio.common.util.GuiUtils;
import com.belnovio.common.util.LocationUtils;

import java.awt.Dialog;

import javax.swing.Action;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.WindowConstants;

import net.miginfocom.swing.MigLayout;

/**
 * Muestra el registro de actualización en un cuadro de texto
 */
public class LogDialog extends JDialog implements ProgressListener, LogAppender {
    
    JTextArea logArea;
    String lineSeparator;
    Action newAction;
    JPanel buttonPanel;
    
    public LogDialog() {
        setModalityType(Dialog.ModalityType.APPLICATION_MODAL);
        setTitle("Registro de Actualización");
        // The platform separator is read once and reused by appendLog between entries.
        lineSeparator = System.getProperty("line.separator");
        // The window's close control does nothing. Hiding the dialog is left to code such as
        // hideDialog or the action on the close button.
        setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);
    }
    
    private void buildContent() {
        logArea = GuiUtils.createTextArea();
        JPanel formPanel = new JPanel(new MigLayout(
            "insets 10",
            "[600!]",
            "[400!]10[]"
        ));
        formPanel.add(new JScrollPane(
                GuiUtils.setReadOnly(logArea)), "grow, wrap");
        formPanel.add(createButtonPanel(), "center");
        getContentPane().add(formPanel);
        pack();
    }

    protected JPanel createButtonPanel() {
        // The panel and its action are built once and cached, so getNewAction returns null until
        // this method has run.
        if (buttonPanel == null) {
            newAction = new CloseWindowAction(this);
            JButton closeButton = GuiUtils.createButton(newAction);
            buttonPanel = new JPanel();
            buttonPanel.setLayout(new BoxLayout(buttonPanel, BoxLayout.X_AXIS));
            buttonPanel.add(closeButton);
        }
        return buttonPanel;
    }
    
    public JTextArea getLogArea() {
        return logArea;
    }

    final Action getNewAction() {
        return newAction;
    }
    
    public void showLog() {
        // The content is built on the first call to showLog.
        if (logArea == null) {
            buildContent();
        }
        LocationUtils.centerToParent(this);
        setVisible(true);
    }

    @Override
    public void appendLog(String message) {
        // The new full text is computed from the current text. Example: text "a" plus message "b"
        // gives "a", the separator, then "b". An empty area gives just "b", with no leading
        // separator.
        final StringBuilder sb = new StringBuilder(logArea.getText());
        if (sb.length() > 0) {
            sb.append(lineSeparator);
        }
        sb.append(message);
        SwingInvoker.invoke(new AppendLogRunnable(this, sb));
    }

    public void clearLog() {
        SwingInvoker.invoke(new ClearLogRunnable(this));
    }

    protected void hideDialog() {
        setVisible(false);
    }

    protected void validateInput() {
        throw new RuntimeException("TODO");
    }
}
