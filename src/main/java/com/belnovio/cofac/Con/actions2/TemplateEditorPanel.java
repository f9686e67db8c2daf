/*
 * Editor panel for one named template, made of an XML-typed, monospaced JEditorPane in a scroll
 * pane above a row of buttons. The template argument only decides which buttons appear. The text
 * actually shown is fetched again from the company service by template name at the end of every
 * constructor call.
 */
package com.belnovio.cofac.Con.actions2;

import com.belnovio.cofac.util.CodeConstants;
import com.belnovio.common.util.GuiUtils;

import java.awt.Dimension;
import java.awt.Font;

import javax.swing.JEditorPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;

import net.miginfocom.swing.MigLayout;

final class TemplateEditorPanel extends JPanel {

    String templateName;
    String template;

    JEditorPane editor;
    JScrollPane scrollPane;

    final PdfTemplatesPanel owner;

    TemplateEditorPanel(PdfTemplatesPanel owner, String templateName, String template) {
        super(new MigLayout("insets 0", "[fill,grow]", "[fill,grow][]"));
        this.owner = owner;
        this.templateName = templateName;
        this.template = template;

        editor = new JEditorPane();
        scrollPane = new JScrollPane(editor);
        // A small preferred size keeps the scroll pane from requesting its content's full size,
        // which leaves the fill and grow constraints to size it.
        scrollPane.setPreferredSize(new Dimension(50, 50));

        editor.setContentType("text/xml");
        editor.setFont(new Font(Font.MONOSPACED, Font.PLAIN, 12));

        add(scrollPane, "span, grow, wrap");
        JPanel panel = new JPanel(new MigLayout("insets 0"));
        // existing templates can be downloaded and saved; new ones can be saved or deleted
        if (template != null) {
            panel.add(GuiUtils.reporteForm(GuiUtils.createButton(new DownloadTemplateAction(owner, this))), "gapright 20");
            panel.add(GuiUtils.reporteForm(GuiUtils.createButton(new SaveTemplateAction(owner, this))));
        } else {
            panel.add(GuiUtils.reporteForm(GuiUtils.createButton(new SaveTemplateAction(owner, this))), "gapright 20");
            panel.add(GuiUtils.reporteForm(GuiUtils.createButton(new DeleteTemplateAction(owner, this))));
        }
        add(panel, "span, growx 0, al c");

        // Runs after the buttons are chosen, so the constructor argument decides the buttons and
        // is then replaced by the stored text found under the joined name.
        template = owner.getCompanyService().findNameToken(CodeConstants.join("__136__", templateName));
        editor.setText(template);
    }
}
