/*
 * Dialog to create or edit a till (caja). It offers a branch picker over the given sucursales, a
 * three-character name, a Ventas/Remisiones type, three flags and an optional master-till picker
 * over the given cajas. loadCaja fills the form from an existing CajaDto, or leaves it empty, and
 * shows the dialog. The type and presale controls depend on each other: presale can only be
 * enabled for Remisiones, and checking it clears and disables the master picker. onConfirm
 * validates the input, builds a CajaDto and passes it to the RecordService. For a new till, the id
 * returned by saveCaja is stored so that getCajaId can report it.
 */
package com.belnovio.cofac.Con.config.forms;

import com.belnovio.cofac.Con.base.FormDialog;
import com.belnovio.cofac.dto.empresa.SucursalDto;
import com.belnovio.cofac.dto.empresa.ventas.CajaDto;
import com.belnovio.cofac.report.RecordService;
import com.belnovio.cofac.ui.AutoCompletePanel;
import com.belnovio.cofac.util.FormUtils;
import com.belnovio.common.util.CollectionUtils;
import com.belnovio.common.util.GuiUtils;
import com.belnovio.swing.table.DefaultPojoColumn;
import com.belnovio.swing.table.model.PojoColumn;

import java.awt.Window;
import java.util.List;

import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JTextField;

import net.miginfocom.swing.MigLayout;

import org.apache.commons.lang3.StringUtils;

public class TerminalForm extends FormDialog {
    RecordService service;
    List<SucursalDto> sucursales;
    List<CajaDto> cajas;
    AutoCompletePanel<SucursalDto> sucursalPicker;
    JTextField nameField;
    JComboBox typeCombo;
    JCheckBox soloPreventaCheck;
    JCheckBox variosVendedoresCheck;
    JCheckBox disabledCheck;
    AutoCompletePanel<CajaDto> cajaMaestraPicker;
    /**
     * 0 marks a new till. loadCaja copies the id of an existing one, and onConfirm replaces 0 with
     * the id returned by saveCaja.
     */
    int cajaId;

    public TerminalForm(Window parent, RecordService service, List<SucursalDto> sucursales, List<CajaDto> cas) {
        super(parent);
        this.service = service;
        this.sucursales = sucursales;
        this.cajas = cas;
        setTitle("Terminal");
        setFormTitle("displayName");
        setFormDescription("Los campos con asterisco son obligatorios");
    }

    @Override
    protected JComponent createContent() {
        PojoColumn[] sucursalColumns = {
                new DefaultPojoColumn("alias", "Alias").setSize("250")
        };
        // The branch picker lists one 250px "Alias" column.
        sucursalPicker = new AutoCompletePanel<>(SucursalDto.class, sucursales, sucursalColumns, new BranchAliasFormatter(this));

        nameField = GuiUtils.createTextField();
        typeCombo = GuiUtils.createComboBox(CollectionUtils.toList("Ventas", "Remisiones"));
        soloPreventaCheck = GuiUtils.createCheckBox("Solo Preventa");
        variosVendedoresCheck = GuiUtils.createCheckBox("Permitir que la Caja la Puedan Trabajar Diferentes Personas");
        disabledCheck = GuiUtils.createCheckBox("Deshabilitar el Uso de la Caja");

        PojoColumn[] cajaColumns = {
                new DefaultPojoColumn("nombre", "Nombre").setSize("100"),
                new DefaultPojoColumn("tipo", "Tipo").setSize("100"),
                new DefaultPojoColumn("soloPreventa", "Solo Preventa").setSize("100")
        };
        // The master-till picker shows name, type and presale columns, with row text produced by
        // CajaTextFormatter.
        cajaMaestraPicker = new AutoCompletePanel<>(CajaDto.class, cajas, cajaColumns, new CajaTextFormatter(this));

        // Three columns: labels, a fixed 150px field column and a fixed 200px column for hints
        // such as "(sólo 3 caracteres)".
        JPanel panel = new JPanel(new MigLayout("insets 10", "[]3[150!]0[200!]"));
        panel.add(GuiUtils.createBoldLabel("Sucursal *"), "al r");
        panel.add(sucursalPicker, "span, growx, wrap");
        panel.add(GuiUtils.createBoldLabel("Nombre *"), "al r");
        panel.add(nameField, "growx");
        panel.add(GuiUtils.createSimpleLabel("(sólo 3 caracteres)"), "gapleft 10, wrap");
        panel.add(GuiUtils.createBoldLabel("Tipo *"), "al r");
        panel.add(typeCombo, "growx, wrap");
        panel.add(soloPreventaCheck, "skip 1, wrap");
        panel.add(variosVendedoresCheck, "skip 1, wrap");
        panel.add(disabledCheck, "skip 1, wrap");
        panel.add(GuiUtils.createSimpleLabel("Caja Maestra"), "al r");
        panel.add(cajaMaestraPicker, "span, growx, wrap");
        panel.add(GuiUtils.createSimpleLabel("(indica que aunque ésta terminal cobre, la venta se cargará a la caja maestra)"), "span, wrap 15");
        panel.add(createAcceptCancelPanel(), "span, al c");

        // Enter walks from the branch search field through every control to the accept button.
        bindEnterNavigation(sucursalPicker.getSearchField(), nameField);
        bindEnterNavigation(nameField, typeCombo);
        bindEnterNavigation(typeCombo, soloPreventaCheck);
        bindEnterNavigation(soloPreventaCheck, variosVendedoresCheck);
        bindEnterNavigation(variosVendedoresCheck, disabledCheck);
        bindEnterNavigation(disabledCheck, cajaMaestraPicker.getSearchField());
        bindEnterNavigation(cajaMaestraPicker.getSearchField(), getAcceptButton());

        // Ventas is selected before the listener is attached, so onTipoChanged does not run while
        // building. The presale checkbox starts disabled to match Ventas.
        typeCombo.setSelectedIndex(0);
        soloPreventaCheck.setEnabled(false);
        typeCombo.addActionListener(e -> onTipoChanged());
        soloPreventaCheck.addActionListener(e -> updateCajaMaestra());
        return panel;
    }

    /**
     * For any type other than Remisiones the presale flag is also unchecked, so a Ventas till
     * cannot be saved as presale-only. updateCajaMaestra then re-enables the master picker.
     */
    private void onTipoChanged() {
        if ("Remisiones".equals(typeCombo.getSelectedItem()))
            soloPreventaCheck.setEnabled(true);
        else {
            soloPreventaCheck.setEnabled(false);
            soloPreventaCheck.setSelected(false);
        }
        updateCajaMaestra();
    }

    /**
     * When presale is checked, the master picker is cleared and disabled, so the saved
     * cajaMaestraId becomes 0.
     */
    private void updateCajaMaestra() {
        if (soloPreventaCheck.isSelected()) {
            cajaMaestraPicker.select((CajaDto) null);
            cajaMaestraPicker.setEnabled(false);
        } else
            cajaMaestraPicker.setEnabled(true);
    }

    /**
     * Branch and master till are matched by id with a linear scan, and no match leaves that picker
     * empty. setSelectedItem on the type fires onTipoChanged, which can uncheck presale, so the
     * presale flag is set after it. The master picker's enabled state is set directly because
     * setSelected does not fire the checkbox's action listener.
     */
    public boolean loadCaja(CajaDto value) {
        buildLayout();
        if (value != null) {
            cajaId = value.getId();
            for (SucursalDto sucursal : sucursales) {
                if (sucursal.getId() == value.getSucursalId()) {
                    sucursalPicker.select(sucursal);
                    break;
                }
            }
            nameField.setText(value.getNombre());
            typeCombo.setSelectedItem(value.getTipo());
            soloPreventaCheck.setSelected(value.isSoloPreventa());
            variosVendedoresCheck.setSelected(value.isVariosVendedores());
            disabledCheck.setSelected(value.isDeshabilitada());
            cajaMaestraPicker.setEnabled(!value.isSoloPreventa());

            for (CajaDto caja : cajas) {
                if (caja.getId() == value.getCajaMaestraId()) {
                    cajaMaestraPicker.select(caja);
                    break;
                }
            }
        }
        sucursalPicker.getSearchField().requestFocus();
        return showDialog();
    }

    public int getCajaId() {
        return cajaId;
    }

    @Override
    public void onConfirm() {
        if (sucursalPicker.getValue() == null)
            throw new RuntimeException("La sucursal es inválida");

        // trimToNull turns blank or whitespace-only input into null, so it fails as invalid before
        // the length check.
        String name = StringUtils.trimToNull(nameField.getText());
        if (name == null)
            throw new RuntimeException("El nombre es inválido");
        // Length is counted after trimming: " AB1 " passes as "AB1", while "AB" or "ABCD" fail.
        // The stored name uses trimToEmpty, which gives the same three characters.
        if (name.length() != 3)
            throw new RuntimeException("El nombre debe ser de solo 3 caracteres");
        // Each character must be alphabetic or accepted by FormUtils.isNumericKey.
        for (char c : name.toCharArray()) {
            if (!Character.isAlphabetic(c) && !FormUtils.isNumericKey(c))
                throw new RuntimeException("El nombre debe contener sólo caracteres alfanuméricos");
        }
        String tipo = (String) typeCombo.getSelectedItem();
        if (tipo == null)
            throw new RuntimeException("El tipo es requerido");
        CajaDto cajaMaestra = cajaMaestraPicker.getValue();

        CajaDto caja = new CajaDto();
        caja.setId(cajaId);
        caja.setSucursalId(sucursalPicker.getValue().getId());
        caja.setNombre(StringUtils.trimToEmpty(nameField.getText()));
        caja.setTipo(tipo);
        caja.setSoloPreventa(soloPreventaCheck.isSelected());
        caja.setVariosVendedores(variosVendedoresCheck.isSelected());
        caja.setDeshabilitada(disabledCheck.isSelected());
        // 0 is stored when no master till is selected.
        caja.setCajaMaestraId(cajaMaestra != null ? cajaMaestra.getId() : 0);

        // A new till (id 0) is saved, and the returned id is kept in cajaId for getCajaId.
        if (caja.getId() == 0)
            cajaId = service.saveCaja(caja);
        else
            service.deleteCaja(caja);
    }
}
