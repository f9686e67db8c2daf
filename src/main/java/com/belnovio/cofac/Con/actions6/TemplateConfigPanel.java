/*
 * Session-aware panel for editing two email templates, one for stamped CFDIs and one for cancelled
 * ones; each has a title field and a ContactForm body editor on its own tab. createComponent
 * builds the fields, the tabs and a save button built from SaveChangesAction2. reloadData fills or
 * clears the fields according to edit permission, and saveSelectedTemplate writes only the tab in
 * view. Each template is stored under a title key and a body key: "__061__"/"__278__" for stamped
 * and "__063__"/"__380__" for cancelled. These are read through the catalog DAO and written
 * through the record service.
 */
package com.belnovio.cofac.Con.actions6;

import com.belnovio.cofac.ui.editor.ContactForm;
import com.belnovio.cofac.Con.actions.SessionAwarePanel;
import com.belnovio.common.util.GuiUtils;
import com.jgoodies.forms.factories.DefaultComponentFactory;

import javax.swing.JComponent;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTabbedPane;
import javax.swing.JTextField;

import net.miginfocom.swing.MigLayout;

import org.apache.commons.lang3.StringUtils;

public class TemplateConfigPanel extends SessionAwarePanel {
	@Override
	public String getTitle() {
		return "";
	}
	@Override
	public String getDescription() {
		return "";
	}	
	JTextField signedTitleField;
	ContactForm signedTemplateEditor;
	
	JTextField cancelledTitleField;
	ContactForm cancelledTemplateEditor;
	
	JTabbedPane tabs;
	
	@Override
	protected JComponent createComponent() {
		// reloadData and saveSelectedTemplate dereference these fields without null checks, so
		// neither may run before createComponent.
		this.signedTitleField=GuiUtils.createTextField();
		this.signedTemplateEditor=new ContactForm();

		this.cancelledTitleField=GuiUtils.createTextField();
		this.cancelledTemplateEditor=new ContactForm();
		
		this.tabs=new JTabbedPane();
		
		// The layout has one stretching column and three natural-height rows separated by 3 px
		// gaps; a last row fills the remaining height and holds the growing details panel.
		JPanel content1=new JPanel(new MigLayout("insets 5","[fill,grow]","[]3[]3[]3[fill,grow]"));
		content1.add(this.signedTemplateEditor.createHeaderPanel(),"grow 0, wrap");
		content1.add(this.signedTemplateEditor.createAddressPanel(),"grow 0, wrap");
		content1.add(this.signedTitleField,"growx, wrap");
		content1.add(this.signedTemplateEditor.createDetailsPanel(),"grow");

		JPanel content2=new JPanel(new MigLayout("insets 5","[fill,grow]","[]3[]3[]3[fill,grow]"));
		content2.add(this.cancelledTemplateEditor.createHeaderPanel(),"grow 0, wrap");
		content2.add(this.cancelledTemplateEditor.createAddressPanel(),"grow 0, wrap");
		content2.add(this.cancelledTitleField,"growx, wrap");
		content2.add(this.cancelledTemplateEditor.createDetailsPanel(),"grow");
		
		// Tab order matters. Index 0 is the stamped tab, and saveSelectedTemplate uses it to pick
		// which pair of keys to save.
		this.tabs.addTab("CFDI's Timbrados", content1);
		this.tabs.addTab("CFDI's Cancelados", content2);

		// Outer layout: separator on top, the tab pane taking all spare height, then the save
		// button centred without growing.
		final JPanel content=new JPanel(new MigLayout("insets 5","[fill,grow]","[]3[fill,grow]3[]"));
        content.add(DefaultComponentFactory.getInstance().createSeparator("Configuracion de las plantillas para el Envio de Correos Electrónicos"),"growx, wrap");
        content.add(this.tabs,"grow, wrap");
        content.add(GuiUtils.reporteForm(GuiUtils.createButton(new SaveChangesAction2(this))), "grow 0, al c");
        return content;
	}

	@Override
	protected void reloadData() {
		// Edit permission is read separately for each field, but all four follow the same canEdit
		// result.
		this.signedTitleField.setEnabled(this.getAccessControl().canEdit());
		// setEditable also turns the editor's tool bars on or off.
		this.signedTemplateEditor.setEditable(this.getAccessControl().canEdit());
		this.cancelledTitleField.setEnabled(this.getAccessControl().canEdit());
		this.cancelledTemplateEditor.setEditable(this.getAccessControl().canEdit());
		// Without edit permission the stored templates are not read at all; titles are set to null
		// and editors get empty data, so no saved text is shown.
		if(this.getAccessControl().canEdit()) {
			this.signedTitleField.setText(this.getCatalogoDao().nombrePorClave("__061__"));
			this.signedTemplateEditor.setData(this.getCatalogoDao().nombrePorClave("__278__"));

			final String cancelled=this.getCatalogoDao().nombrePorClave("__380__");
			this.cancelledTitleField.setText(this.getCatalogoDao().nombrePorClave("__063__"));
			this.cancelledTemplateEditor.setData(cancelled);
		}else {
			this.signedTitleField.setText(null);
			this.signedTemplateEditor.setData("");
			
			this.cancelledTitleField.setText(null);
			this.cancelledTemplateEditor.setData("");
		}
	}	

	// Saves the title and body of the template shown in the selected tab
	final void saveSelectedTemplate() {
		if(this.tabs.getSelectedIndex()==0) {
			// trimToEmpty turns null into empty and strips spaces, so "  " fails the check while "
			// Aviso " is saved as "Aviso"; the body is saved exactly as the editor returns it.
			final String signed_title=StringUtils.trimToEmpty(this.signedTitleField.getText());
			if(signed_title.length()==0) {
				// Throwing before any write leaves both keys unchanged and skips the confirmation;
				// the exception propagates to the caller.
				throw new RuntimeException("El título es inválido");
			}
			final String signed_body=this.signedTemplateEditor.getData();
			// The title is written before the body, so if the body write throws, the title has
			// already been passed to the record service.
			this.getRecordService().setConfiguracionTexto("__061__", signed_title);
			this.getRecordService().setConfiguracionTexto("__278__", signed_body);
		}else {
			// Any selected index other than 0 saves the cancelled pair; with the two tabs built in
			// createComponent, that is index 1.
			final String cancelled_title=StringUtils.trimToEmpty(this.cancelledTitleField.getText());
			if(cancelled_title.length()==0) {
				throw new RuntimeException("El título es inválido");
			}
			final String cancelled_body=this.cancelledTemplateEditor.getData();
			this.getRecordService().setConfiguracionTexto("__063__", cancelled_title);
			this.getRecordService().setConfiguracionTexto("__380__", cancelled_body);
		}
		// The confirmation is reached only after both writes for the selected tab return without
		// an exception.
		JOptionPane.showMessageDialog(this.getWindow(), "La plantilla de envio ha sido guardada","Información",JOptionPane.INFORMATION_MESSAGE);
	}
}
