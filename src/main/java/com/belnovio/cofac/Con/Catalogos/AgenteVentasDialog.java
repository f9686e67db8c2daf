/*
 * Modal form for creating or editing a sales agent with a name, an alias and a disabled flag. load
 * builds the layout, copies an optional existing AgenteVentasDto into the fields and shows the
 * dialog; onConfirm then validates the trimmed text and hands a freshly built DTO to
 * RecordService. The id field carries state between the two steps: zero marks a new record, and
 * after a save it holds the id the service returned, which callers read through getId.
 */
package com.belnovio.cofac.Con.Catalogos;

import com.belnovio.cofac.Con.base.FormDialog;
import com.belnovio.cofac.dto.empresa.ventas.AgenteVentasDto;
import com.belnovio.cofac.report.CatalogoDao;
import com.belnovio.cofac.report.RecordService;
import com.belnovio.common.util.GuiUtils;

import java.awt.Window;

import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JTextField;

import net.miginfocom.swing.MigLayout;

import org.apache.commons.lang3.StringUtils;

public class AgenteVentasDialog extends FormDialog {

    CatalogoDao qryServ;
    RecordService repo;

    JTextField nombre;
    JTextField alias;
    JCheckBox deshabilitado;

    /**
     * Stays zero until load receives an existing agent or onConfirm saves a new one; onConfirm
     * uses it to choose the repository call.
     */
    int id;

    public AgenteVentasDialog(Window owner, CatalogoDao qryServ, RecordService repo) {
        super(owner);
        this.qryServ = qryServ;
        this.repo = repo;
        this.setTitle("Agente de Ventas");
        this.setFormTitle("displayName");
        this.setFormDescription("Los campos con asterisco (*) son obligatorios");
    }

    @Override
    protected JComponent createContent() {
        this.nombre = GuiUtils.createTextField();
        this.alias = GuiUtils.createTextField();
        this.deshabilitado = GuiUtils.createCheckBox("Deshabilitar el uso del agente");

        // Three columns: right-aligned labels, then two fixed 150-pixel columns; the name and the
        // checkbox span both, while the alias takes only the first.
        JPanel panel = new JPanel(new MigLayout("insets 10", "[]3[150!]0[150!]"));

        panel.add(GuiUtils.createBoldLabel("Nombre (*)"), "r");
        panel.add(this.nombre, "span, growx, wrap");

        panel.add(GuiUtils.createBoldLabel("Alias (*)"), "r");
        panel.add(this.alias, "growx, wrap");

        panel.add(this.deshabilitado, "skip 1, span, growx, wrap 15");
        panel.add(this.createAcceptCancelPanel(), "span, align center");

        // Enter moves focus from name to alias, then to the checkbox, then to the accept button.
        this.bindEnterNavigation(nombre, this.alias);
        this.bindEnterNavigation(this.alias, this.deshabilitado);
        this.bindEnterNavigation(this.deshabilitado, this.getAcceptButton());

        return panel;
    }

    public boolean load(AgenteVentasDto agente) {
        // The fields are assigned only in createContent, so the layout is built before anything is
        // written into them.
        this.buildLayout();
        // A null agent leaves the fields blank and the id untouched, so the form opens as a new
        // record while id is still zero.
        if (agente != null) {
            this.id = agente.getId();
            this.nombre.setText(agente.getNombre());
            this.alias.setText(agente.getAlias());
            this.deshabilitado.setSelected(agente.isDeshabilitado());
        }

        this.nombre.requestFocus();
        return this.showDialog();
    }

    public int getId() {
        return id;
    }

    @Override
    public void onConfirm() {
        // trimToNull turns empty or whitespace-only input into null, so a name of three spaces
        // fails the required check just like an empty one.
        String nom = StringUtils.trimToNull(this.nombre.getText());
        String ali = StringUtils.trimToNull(this.alias.getText());
        // Validation stops at the first missing field and reports it as a RuntimeException
        // message.
        if (nom == null) {
            throw new RuntimeException("El nombre es requerido");
        }
        if (ali == null) {
            throw new RuntimeException("El alias es requerido");
        }

        AgenteVentasDto agente = new AgenteVentasDto();
        agente.setId(this.id);
        agente.setNombre(nom);
        agente.setAlias(ali);
        agente.setDeshabilitado(this.deshabilitado.isSelected());

        // A zero id means a new record; the id returned by the repository is stored so getId
        // reports it after the dialog closes.
        if (agente.getId() == 0) {
            this.id = this.repo.saveAgenteVentas(agente);
        } else {
            this.repo.deleteAgenteVentas(agente);
        }
    }

}
