/*
 * Asks for a user and password and checks that the pair holds the permission named by the license
 * string. checkLicense skips the prompt when Roles.hasRole(license) is true. Otherwise onConfirm
 * validates the input, hashes the password with MD5 and asks DataAccess.existsByThreeKeys for a
 * match. The user widget is a sorted combo of enabled remote users plus Administrador when
 * existsByName("__063__") is true, and a plain text field otherwise.
 */
package com.belnovio.cofac.Con.dialogs2;

import com.belnovio.cofac.Con.base.FormDialog;
import com.belnovio.cofac.dto.global.RemotoDto;
import com.belnovio.cofac.report.DataAccess;
import com.belnovio.cofac.util2.CfdiReportUtils;
import com.belnovio.cofac.util2.FilterBuilders;
import com.belnovio.cofac.util2.Roles;
import com.belnovio.common.util.EncryptionUtils;
import com.belnovio.common.util.GuiUtils;
import com.belnovio.common.util.ResourceUtils;
import com.jgoodies.forms.builder.PanelBuilder;
import com.jgoodies.forms.layout.CellConstraints;
import com.jgoodies.forms.layout.FormLayout;

import java.awt.Window;
import java.util.List;
import java.util.stream.Collectors;

import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPasswordField;
import javax.swing.JTextField;

public class PermissionDialog extends FormDialog {

	/**
	 * license2 supplies both the user list and the credential lookup. license is the permission
	 * key passed to Roles.hasRole and existsByThreeKeys.
	 */
	DataAccess license2;
	String license;
	JTextField userField;
	JComboBox<String> userCombo;
	JPasswordField passwordField;
	/**
	 * Only the role shortcut in checkLicense sets this to true. A prompt that passes leaves it
	 * false, and that outcome is known only from checkLicense's return value.
	 */
	boolean authorized;

	public PermissionDialog(Window padre, DataAccess license2, String license) {
		super(null);
		this.license2 = license2;
		this.license = license;
		setTitle("Validar Permiso");
		setFormTitle("Validar Permiso");
		setFormDescription("Escriba el usuario y contraseña");
	}

	@Override
	protected JComponent createContent() {
		boolean catalog = license2.existsByName("__063__");
		JComponent userComponent = null;
		if (catalog) {
			// Only remote users whose deshabilitado flag is false are listed, and just their user
			// names are kept.
			List<String> names = license2
					.findRemotos(FilterBuilders.eq("e.deshabilitado", false), null, -1, -1).stream()
					.map(RemotoDto::getUsuario).collect(Collectors.toList());
			// Administrador is always offered alongside the remote users, and then the whole list
			// is sorted in natural String order. For example, [zeta, beta] plus Administrador
			// becomes [Administrador, beta, zeta].
			names.add("Administrador");
			names = names.stream().sorted().collect(Collectors.toList());
			userCombo = GuiUtils.createComboBox(names);
			GuiUtils.makeAutocompletionComboBox(userCombo);
			userComponent = userCombo;
		} else {
			userField = GuiUtils.createTextField();
			// Outside the remote method the field is prefilled with Administrador, and in remote
			// mode it starts empty.
			if (!CfdiReportUtils.isRemoteMethod()) {
				userField.setText("Administrador");
			}
			userComponent = userField;
		}
		passwordField = GuiUtils.createPasswordField();

		// Image
		JLabel lockLabel = new JLabel();
		lockLabel.setIcon(ResourceUtils.getImage("com/belnovio/cofac/remoto/resources/login.png"));

		// form
		FormLayout layout = new FormLayout("p, 3dlu, p, 3dlu, 120dlu", "p, 5dlu, p, 10dlu, p");
		PanelBuilder builder = new PanelBuilder(layout);
		builder.setDefaultDialogBorder();
		CellConstraints cc = new CellConstraints();

		builder.add(lockLabel, cc.xywh(1, 1, 1, 3, "c, c"));
		builder.addLabel("Usuario", cc.xy(3, 1));
		builder.add(userComponent, cc.xy(5, 1));
		builder.addLabel("Clave", cc.xy(3, 3));
		builder.add(passwordField, cc.xy(5, 3));
		builder.add(createAcceptCancelPanel(), cc.xyw(1, 5, 5, "c, c"));

		// Enter in the user input moves focus to the password field. For the combo, the binding
		// goes on its editor component, which receives the keystrokes.
		if (userField != null) {
			bindEnterNavigation(userField, passwordField);
		} else {
			bindEnterNavigation(
					(JComponent) userCombo.getEditor().getEditorComponent(), passwordField);
		}

		return builder.getPanel();
	}

	public boolean checkLicense() {
		// Reset on every call so that an earlier grant does not carry over.
		authorized = false;
		if (Roles.hasRole(license)) {
			authorized = true;
			return true;
		}
		return showDialog();
	}

	public boolean isAuthorized() {
		return authorized;
	}

	/**
	 * The user comes from whichever widget createContent built. For the combo it is the selected
	 * item, which is null when nothing is chosen. The password is compared as its MD5 digest, and
	 * the field is cleared only when the lookup rejects the credentials.
	 */
	@Override
	public void onConfirm() {
		String user = null;
		if (userField != null) {
			user = userField.getText().trim();
			if (user.length() <= 3) {
				throw new RuntimeException("El usuario debe ser de al menos 3 dígitos");
			}
		} else {
			user = (String) userCombo.getSelectedItem();
			if (user == null) {
				throw new RuntimeException("Seleccione un usuario válido");
			}
		}
		String passwd = new String(passwordField.getPassword());
		if (passwd.length() <= 3) {
			throw new RuntimeException("La contraseña debe ser de al menos 3 dígitos");
		}
		passwd = EncryptionUtils.getMd5(passwd);
		if (!license2.existsByThreeKeys(user, passwd, license)) {
			passwordField.setText(null);
			throw new RuntimeException("El usuario proporcionado no tiene permiso");
		}
	}
}
