/*
 * Modal form for a rental property: address, city, Mexican state, postal code, predial number and
 * rent. load requires an InmuebleDto, copies it into the fields and shows the dialog; onConfirm
 * validates every field, asks for confirmation when the predial is already on file, then hands a
 * freshly built DTO to RecordService. The id field links the two steps, with zero meaning a new
 * record, and getId exposes the id returned by a save.
 */
package com.belnovio.cofac.Con.Catalogos;

import com.belnovio.aux.catalog.GeographyCatalog;
import com.belnovio.cofac.Con.base.FormDialog;
import com.belnovio.cofac.dto.empresa.cfdi.arrendamiento.InmuebleDto;
import com.belnovio.cofac.report.CatalogoDao;
import com.belnovio.cofac.report.RecordService;
import com.belnovio.common.querier.Filter;
import com.belnovio.common.querier.FilterFactory;
import com.belnovio.common.swing.components.BigDecimalTextField;
import com.belnovio.common.util.CollectionUtils;
import com.belnovio.common.util.FormatUtils;
import com.belnovio.common.util.GuiUtils;
import com.belnovio.common.util.NumericUtils;

import java.awt.Window;
import java.math.BigDecimal;

import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;

import net.miginfocom.swing.MigLayout;

import org.apache.commons.lang3.StringUtils;

public class InmuebleDialog extends FormDialog {

    CatalogoDao qryServ;
    RecordService repo;

    JTextField domicilio;
    JTextField ciudad;
    JComboBox estado;
    JTextField codigoPostal;
    JTextField predial;
    BigDecimalTextField renta;
    JCheckBox deshabilitado;

    /**
     * Zero for a new record; onConfirm reads it both to decide whether to look for a duplicate
     * predial and to choose the repository call.
     */
    int id;

    public InmuebleDialog(Window owner, CatalogoDao qryServ, RecordService repo) {
        super(owner);
        this.qryServ = qryServ;
        this.repo = repo;
        this.setTitle("Inmueble");
        this.setFormTitle("displayName");
        this.setFormDescription("Los campos con asterisco (*) son obligatorios");
    }

    @Override
    protected JComponent createContent() {

        this.domicilio = GuiUtils.createTextField();
        this.ciudad = GuiUtils.createTextField();
        // Filled from the Mexican state descriptions of GeographyCatalog and made autocompleting
        // further down, so typed text can pick an entry.
        this.estado = GuiUtils
            .createComboBox(GeographyCatalog.mexicanStatesDifCatalog().getDescriptions());
        this.codigoPostal = GuiUtils.createTextField();
        this.predial = GuiUtils.createTextField();
        this.renta = GuiUtils.createBigDecimal(10, 6, FormatUtils.MillionFormatSixDigits);
        this.deshabilitado = GuiUtils.createCheckBox("Deshabilitar el uso del inmueble");
        GuiUtils.makeAutocompletionComboBox(this.estado);

        JPanel panel = new JPanel(new MigLayout("insets 10", "[]3[150!]0[150!]"));

        panel.add(GuiUtils.createSimpleLabel("Domicilio (*)"), "r");
        panel.add(this.domicilio, "span, growx, wrap");

        panel.add(GuiUtils.createSimpleLabel("Ciudad (*)"), "r");
        panel.add(this.ciudad, "growx, wrap");

        panel.add(GuiUtils.createSimpleLabel("Estado (*)"), "r");
        panel.add(this.estado, "growx, wrap");

        panel.add(GuiUtils.createSimpleLabel("Código Postal (*)"), "r");
        panel.add(this.codigoPostal, "growx, wrap");

        panel.add(GuiUtils.createSimpleLabel("Predial (*)"), "r");
        panel.add(this.predial, "span, growx, wrap");

        panel.add(GuiUtils.createSimpleLabel("Renta (*)"), "r");
        panel.add(this.renta, "growx, wrap");


        panel.add(this.deshabilitado, "skip 1, span, growx, wrap 15");
        panel.add(this.createAcceptCancelPanel(), "span, align center");

        this.bindEnterNavigation(this.domicilio, this.ciudad);
        this.bindEnterNavigation(this.ciudad, this.estado);
        // Enter is bound on the combo's editor component, which is what holds focus while typing,
        // so Enter after the state moves on to the postal code.
        this.bindEnterNavigation(
            (JComponent) this.estado.getEditor().getEditorComponent(),
            this.codigoPostal);
        this.bindEnterNavigation(this.codigoPostal, this.predial);
        this.bindEnterNavigation(this.predial, this.renta);
        this.bindEnterNavigation(this.renta, this.deshabilitado);
        this.bindEnterNavigation(this.deshabilitado, this.getAcceptButton());
        return panel;
    }

    /**
     * inmueble must not be null, since its getters are called with no check.
     */
    public boolean load(InmuebleDto inmueble) {
        this.buildLayout();
        this.id = inmueble.getId();
        this.domicilio.setText(inmueble.getDomicilio());
        this.ciudad.setText(inmueble.getCiudad());
        // A null or blank state is passed as null, so the combo shows no selection.
        this.estado.setSelectedItem(
            StringUtils.trimToNull(inmueble.getEstado()) != null ? inmueble.getEstado() : null);
        this.codigoPostal.setText(inmueble.getCodigoPostal());
        this.predial.setText(inmueble.getPredial());
        // A missing rent is shown as zero; onConfirm still rejects zero, so the user must enter a
        // positive amount before saving.
        this.renta.setValue(inmueble.getRenta() != null ? inmueble.getRenta() : NumericUtils.ZERO);
        this.deshabilitado.setSelected(inmueble.isDeshabilitado());
        this.domicilio.requestFocus();
        return this.showDialog();
    }

    public int getId() {
        return this.id;
    }

    @Override
    public void onConfirm() {
        String dom = StringUtils.trimToNull(this.domicilio.getText());
        String ciud = StringUtils.trimToNull(this.ciudad.getText());
        // Used as selected, without trimming; null means no state was chosen.
        String edo = (String) this.estado.getSelectedItem();
        String codigoPostal = StringUtils.trimToNull(this.codigoPostal.getText());
        String predial = StringUtils.trimToNull(this.predial.getText());
        BigDecimal renta = this.renta.getValue();

        // Checks run in field order and stop at the first failure, so only one missing field is
        // reported at a time.
        if (dom == null) {
            throw new RuntimeException("El domicilio es requerido");
        }
        if (ciud == null) {
            throw new RuntimeException("La ciudad es requerida");
        }
        if (edo == null) {
            throw new RuntimeException("El estado es requerido");
        }
        if (codigoPostal == null) {
            throw new RuntimeException("El código postal es requerido");
        }
        if (predial == null) {
            throw new RuntimeException("El predial es requerido");
        }
        // Rejects a missing value and any rent at or below zero: 0 and -5 fail, 0.01 passes.
        if ((renta == null) || NumericUtils.lteZero(renta)) {
            throw new RuntimeException("La renta debe ser mayor que cero");
        }

        // Only look for a duplicate predial when the record is new or its predial changed
        boolean checkPred = false;
        if (this.id == 0) {
            checkPred = true;
        } else {
            // Loads the stored record to compare its predial with the trimmed input.
            InmuebleDto inmuebleDto = this.qryServ.findInmueble(this.id);
            // equals is case-sensitive: editing id 7 whose stored predial is A1 with A1 still
            // entered skips the lookup, while a1 or B2 triggers it.
            if (!inmuebleDto.getPredial().equals(predial)) {
                checkPred = true;
            }
        }
        if (checkPred) {
            // The only filter passed is equality on e.predial.
            if (this.qryServ.countInmuebles(CollectionUtils.toList(
                new Filter[]{FilterFactory.eq("e.predial", predial)})) > 0) {
                // A duplicate predial is a warning, not an error: OK carries on to the save, while
                // Cancel or closing the prompt marks the dialog to stay open and returns before
                // anything is stored.
                if (JOptionPane.showConfirmDialog(this,
                    "El No. Predial " + predial +
                        " ya fue cargado, ¿Continuar?",
                    "Confirmación", JOptionPane.OK_CANCEL_OPTION,
                    JOptionPane.QUESTION_MESSAGE) != JOptionPane.OK_OPTION) {
                    this.setKeepOpen(true);
                    return;
                }
            }
        }

        // A new DTO is built from the validated values instead of reusing the one given to load.
        InmuebleDto dto = new InmuebleDto();
        dto.setId(this.id);
        dto.setDomicilio(dom);
        dto.setCiudad(ciud);
        dto.setEstado(edo);
        dto.setCodigoPostal(codigoPostal);
        dto.setPredial(predial);
        dto.setRenta(renta);
        dto.setDeshabilitado(this.deshabilitado.isSelected());

        // For a new record the returned id is kept so getId can report it.
        if (dto.getId() == 0) {
            this.id = this.repo.saveInmueble(dto);
        } else {
            this.repo.deleteInmueble(dto);
        }
    }

}
