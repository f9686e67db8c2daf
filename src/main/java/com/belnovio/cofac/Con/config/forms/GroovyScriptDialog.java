/*
 * Dialog with a syntax-highlighted editor for Groovy text. It sends the text through the
 * RecordService callback and shows the returned value. createContent registers the "cofac/groovy"
 * content type with jsyntaxpane before the editor uses it. onConfirm rejects blank text, passes
 * the text to findEjercicioByClave, shows the result in a message box and keeps the dialog open.
 */
package com.belnovio.cofac.Con.config.forms;

import com.belnovio.cofac.Con.base.FormDialog;
import com.belnovio.cofac.report.RecordService;
import com.belnovio.cofac.jsyntaxpane.GroovySyntaxKit;

import java.awt.Dimension;
import java.awt.Font;
import java.awt.Window;

import javax.swing.Action;
import javax.swing.JComponent;
import javax.swing.JEditorPane;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;

import jsyntaxpane.DefaultSyntaxKit;

import net.miginfocom.swing.MigLayout;

import org.apache.commons.lang3.StringUtils;

public class GroovyScriptDialog extends FormDialog {
    RecordService callback;
    JEditorPane editor;

    public GroovyScriptDialog(final Window parent, final RecordService callback) {
        super(parent);
        this.callback = callback;
        this.setTitle("Ejecución Groovy");
        this.setFormTitle("Ejecución Groovy");
        this.setFormDescription("Ejecución manual de código Groovy en el Servidor");
    }

    @Override
    protected JComponent createContent() {
        // Registering first lets the later setContentType resolve this type to GroovySyntaxKit.
        DefaultSyntaxKit.registerContentType("cofac/groovy", GroovySyntaxKit.class.getName());
        this.editor = new JEditorPane();
        JScrollPane pane = new JScrollPane(this.editor);
        pane.setPreferredSize(new Dimension(50, 150));
        this.editor.setContentType("cofac/groovy");
        this.editor.setFont(new Font(Font.MONOSPACED, Font.PLAIN, 12));

        JPanel panel = new JPanel(new MigLayout("insets 10", "[800,fill,grow]", "[500,fill,grow][]"));
        panel.add(pane, "span, grow, wrap 15");
        panel.add(createAcceptCancelPanel(), "growx 0, al c");
        return panel;
    }

    @Override
    protected void onConfirm() {
        String str = this.editor.getText();
        if (StringUtils.isBlank(str)) {
            throw new RuntimeException("El script está vacío");
        }
        Object obj = this.callback.findEjercicioByClave(str);
        JOptionPane.showMessageDialog(this, "Valor retornado: " + obj, "Resultado", JOptionPane.INFORMATION_MESSAGE);

        // Keeps the dialog open after each run so the text can be edited and sent again.
        this.setKeepOpen(true);
    }

    @Override
    protected Action getAcceptAction() {
        return new ExecuteScriptAction(this);
    }
}
