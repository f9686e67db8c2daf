/*
 * Modal form that edits contact data through a ContactForm, with optional email and title rows
 * chosen at construction. Each load overload builds the layout, fills the fields it takes and
 * shows the dialog, returning showDialog's result. The getters read the fields afterwards.
 * onConfirm rejects a blank email, an email without '@' or a blank title, but only when that row
 * is enabled.
 */
package com.belnovio.cofac.Con.dialogs;

import com.belnovio.common.util.GuiUtils;
import com.belnovio.cofac.Con.base.FormDialog;
import com.belnovio.cofac.ui.editor.ContactForm;

import java.awt.Window;

import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JTextField;

import net.miginfocom.swing.MigLayout;

import org.apache.commons.lang3.StringUtils;

public class ContactDialog extends FormDialog {

	/**
	 * Set once by the constructor; they decide which optional rows createContent adds and which
	 * checks onConfirm runs.
	 */
	boolean											withEmail, withTitle;
	/**
	 * Created in createContent whether or not their rows are shown, so load and the getters can
	 * set and read them even when hidden.
	 */
	JTextField									emailField, titleField;
	ContactForm									contactForm;

	public ContactDialog(Window owner) {
		this(owner, false, false);
	}

	public ContactDialog(Window owner, boolean withTitle) {
		this(owner, false, withTitle);
	}

	public ContactDialog(Window owner, boolean withEmail, boolean withTitle) {
		super(owner);
		this.withEmail = withEmail;
		this.withTitle = withTitle;

		setTitle("title");
		setFormTitle("displayName");
		setFormDescription("description");
	}

	@Override
	protected JComponent createContent() {
		emailField = GuiUtils.createTextField();
		titleField = GuiUtils.createTextField();
		contactForm = new ContactForm();
		// The row spec grows with the flags: with both on it is "[]1[]5[]5[]5[fill,grow]15[]", one
		// extra row before the details panel for each field added.
		final JPanel panel = new JPanel(new MigLayout("insets 10", "[50!][400!][fill,grow]", "[]1[]5" + (withEmail ? "[]5" : "")
				+ (withTitle ? "[]5" : "") + "[fill,grow]15[]"));

		panel.add(contactForm.createHeaderPanel(), "span, left, wrap");
		panel.add(contactForm.createAddressPanel(), "span, left, wrap");

		if (withEmail) {
			panel.add(GuiUtils.createSimpleLabel("Correo"));
			panel.add(emailField, "span, growx, wrap");
		}
		if (withTitle) {
			panel.add(GuiUtils.createSimpleLabel("Título"));
			panel.add(titleField, "span, growx, wrap");
		}
		panel.add(contactForm.createDetailsPanel(), "span, grow, w 800, h 300, wrap");
		panel.add(createAcceptCancelPanel(), "span, center");

		return panel;
	}

	public String getEmail() {
		return emailField.getText();
	}

	public String getSubject() {
		return titleField.getText();
	}

	public String getContactData() {
		return contactForm.getData();
	}

	public boolean load(String email, String title, String contactData) {
		buildLayout();
		emailField.setText(email);
		titleField.setText(title);
		// A null contactData reaches the form as an empty string.
		contactForm.setData((contactData == null) ? "" : contactData);
		return showDialog();
	}

	public boolean load(String title, String contactData) {
		buildLayout();
		titleField.setText(title);
		contactForm.setData((contactData == null) ? "" : contactData);
		return showDialog();
	}

	public boolean load(String contactData) {
		buildLayout();
		contactForm.setData((contactData == null) ? "" : contactData);
		return showDialog();
	}

	@Override
	public void onConfirm() {
		// Each failed check throws a RuntimeException carrying a user-facing message; a
		// whitespace-only email fails here before the '@' check runs.
		if (withEmail && (StringUtils.trimToNull(emailField.getText()) == null)) {
			throw new RuntimeException("El correo es obligatorio");
		}
		if (withEmail) {
			if (!(StringUtils.contains(emailField.getText(), '@'))) {
				throw new RuntimeException("El correo es inválido");
			}
		}
		if (withTitle && (StringUtils.trimToNull(titleField.getText()) == null)) {
			throw new RuntimeException("El titulo es obligatorio");
		}
	}
}
