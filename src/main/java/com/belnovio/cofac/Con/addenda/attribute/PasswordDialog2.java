/*
 * Asks for a new password twice and accepts it only when the trimmed entries match and have at
 * least three characters. clearFields blanks both fields and opens the dialog, and getNewPassword
 * then returns the trimmed entry.
 */
package com.belnovio.cofac.Con.addenda.attribute;

import com.belnovio.cofac.Con.base.FormDialog;
import com.belnovio.common.util.GuiUtils;
import com.jgoodies.forms.builder.PanelBuilder;
import com.jgoodies.forms.layout.CellConstraints;
import com.jgoodies.forms.layout.FormLayout;

import java.awt.Window;

import javax.swing.JComponent;
import javax.swing.JPasswordField;

public class PasswordDialog2 extends FormDialog {
    
    JPasswordField newPassword;
    JPasswordField repeatPassword;
    
    public PasswordDialog2(Window parent) {
        super(parent);
        setTitle("Cambiar Clave");
        setFormTitle("Cambiar Clave");
        setFormDescription("Escriba la nueva clave");
    }
    
    @Override
    protected JComponent createContent() {
        newPassword = GuiUtils.createPasswordField();
        repeatPassword = GuiUtils.createPasswordField();
        FormLayout layout = new FormLayout("p, 3dlu, 120dlu", "p, 3dlu, p, 10dlu, p");
        PanelBuilder builder = new PanelBuilder(layout);
        CellConstraints cc = new CellConstraints();
        builder.setDefaultDialogBorder();
        builder.addLabel("Nueva Clave", cc.xy(1, 1));
        builder.add(newPassword, cc.xy(3, 1));
        builder.addLabel("Repetir Nueva Clave", cc.xy(1, 3));
        builder.add(repeatPassword, cc.xy(3, 3));
        builder.add(createAcceptCancelPanel(), cc.xyw(1, 5, 3, "c, c"));
        return builder.getPanel();
    }
    
    /**
     * Blanks both fields and focuses the first before showing, so a reused dialog shows no earlier
     * entry; returns the result of showDialog.
     */
    public boolean clearFields() {
        buildLayout();
        newPassword.setText(null);
        repeatPassword.setText(null);
        newPassword.requestFocus();
        return showDialog();
    }
    
    public String getNewPassword() {
        return new String(newPassword.getPassword()).trim();
    }
    
    @Override
    protected void onConfirm() {
        // Both entries are trimmed before the checks, so abc and abc with a trailing space count
        // as equal.
        String np = new String(newPassword.getPassword()).trim();
        String rp = new String(repeatPassword.getPassword()).trim();
        // Example: "  ab " trims to ab, which has length 2 and is rejected before the match check
        // runs.
        if(np.length() < 3) {
            throw new RuntimeException("La clave debe contener al menos 3 caracteres");
        }
        if(!np.equals(rp)) {
            throw new RuntimeException("La clave no coincide");
        }
    }
}
