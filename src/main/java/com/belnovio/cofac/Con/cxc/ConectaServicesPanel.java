/*
 * A settings page with one checkbox and a save button. The checkbox starts checked only if the
 * company service already has an entry under the key it uses. saveSettings stores the checkbox
 * state back under that same key with setFlag and asks the user to restart. The panel applies
 * nothing else itself.
 */
package com.belnovio.cofac.Con.cxc;

import com.belnovio.cofac.Con.actions.AbstractController;
import com.belnovio.common.util.GuiUtils;
import com.jgoodies.forms.factories.DefaultComponentFactory;

import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JOptionPane;
import javax.swing.JPanel;

import net.miginfocom.swing.MigLayout;

public class ConectaServicesPanel extends AbstractController {
    public ConectaServicesPanel() {
    }

    @Override
    public String getTitle() {
        return null;
    }

    @Override
    public String getDescription() {
        return null;
    }

    @Override
    protected JComponent createComponent() {
        conectaCheckBox = GuiUtils.createCheckBox("Mostrar 'CoFac Enlace' en la barra de estado (solo necesario cuando se contrata el servicio)");
        // The initial state comes from whether the key exists, which matches how saveSettings
        // stores it, so a save followed by a reopen shows the same state.
        conectaCheckBox.setSelected(getCompanyService().existsByName("__360__"));
        JPanel jPanel = new JPanel(new MigLayout("insets 10", "[]3[fill,grow]"));
        jPanel.add(DefaultComponentFactory.getInstance().createTitle("Servicios CoFac Conecta"), "spanx, growx, wrap 15");
        jPanel.add(conectaCheckBox, "spanx, wrap 15");
        jPanel.add(GuiUtils.reporteForm(GuiUtils.createButton(new SaveConnectAction(this))), "spanx");
        return jPanel;
    }

    /**
     * This reads conectaCheckBox, so createComponent must already have run; SaveConnectAction can
     * call this only after that button has been built.
     */
    final void saveSettings() {
        getCompanyService().setFlag("__360__", conectaCheckBox.isSelected());
        JOptionPane.showMessageDialog(getWindow(), "Las configuraciones han sido guardadas, necesita reiniciar CoFac para que surtan efecto", "Información", JOptionPane.INFORMATION_MESSAGE);
    }

    /**
     * Package-private and set only in createComponent; it stays null before that.
     */
    JCheckBox conectaCheckBox;
}
