/*
 * Prompts for a password of at least five characters after trimming. showDialog3 builds the
 * layout, focuses the field and returns showDialog's result; getPassword then returns the trimmed
 * text.
 */
package com.belnovio.cofac.Con.addenda.attribute;

import com.belnovio.cofac.Con.base.FormDialog;
import com.belnovio.common.util.GuiUtils;

import java.awt.Window;

import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JPasswordField;

import net.miginfocom.swing.MigLayout;

public class PasswordDialog extends FormDialog {
    JPasswordField    passwordField;

    public PasswordDialog(Window window){
        super(window);
        setTitle("Contraseña de Acceso");
        setFormTitle("Contraseña de Acceso");
        setFormDescription("Acceso Privado");
    }

    @Override
    protected JComponent createContent() {
        passwordField     = GuiUtils.createPasswordField();

        JPanel p = new JPanel(new MigLayout("insets 10", "[150!]"));
        p.add(passwordField,"growx, wrap 15");
        p.add(createAcceptCancelPanel(), "al c");

        return p;
    }

    /**
     * buildLayout runs first because passwordField is only created in createContent.
     */
    public boolean showDialog3() {
        buildLayout();
        passwordField.requestFocus();
        return showDialog();
    }

    /**
     * Devuelve la contraseña del campo, sin espacios al inicio ni al final.
     * @return la contraseña capturada
     */
    public String getPassword() {
        return new String(passwordField.getPassword()).trim();
    }

    @Override
    protected void onConfirm() {
        // Length is measured after trimming, the same way getPassword reads it, so "  abcd  "
        // counts as four characters and is rejected.
        if (new String(passwordField.getPassword()).trim().length() < 5){
            throw new RuntimeException("La clave debe ser minima de 5 carácteres");
        }
    }
}
