/*
 * Dialog that captures a trailer or semitrailer: whether it is owned, its owner, a rental flag,
 * name, type, subtype, plate, and axle and tire counts. loadTransporte builds the form, fills it
 * from an existing record when one is given, and shows it. onConfirm validates the fields, then
 * either saves a new record and keeps the returned id or hands an existing one to the transport
 * service. The owner selector draws from the shared owners list, which the create and edit helpers
 * update in place through ClientSupplierDialog. A zero transporteId marks a new record.
 */
package com.belnovio.cofac.Con.Catalogos;

import com.belnovio.cofac.ui.AutoCompletePanel;
import com.belnovio.cofac.ui.ValueSelectorPanel;
import com.belnovio.cofac.ui.YesNoPanel;
import com.belnovio.cofac.dto.empresa.PersonaDto;
import com.belnovio.cofac.dto.empresa.cfdi.cartaporte.TransporteDto;
import com.belnovio.cofac.dto.global.cfdi.SubtipoRemolqueSatDto;
import com.belnovio.cofac.Con.base.FormDialog;
import com.belnovio.cofac.Con.dialogs.ListSelectorDialog;
import com.belnovio.cofac.report.CatalogoDao;
import com.belnovio.cofac.report.DataAccess;
import com.belnovio.cofac.report.RecordService;
import com.belnovio.cofac.util2.CfdiReportUtils;
import com.belnovio.cofac.util2.RfcValidator;
import com.belnovio.common.querier.FilterFactory;
import com.belnovio.common.querier.Filters;
import com.belnovio.common.querier.Orders;
import com.belnovio.common.swing.action.SoloNumerosKeyListener;
import com.belnovio.common.util.CollectionUtils;
import com.belnovio.common.util.GuiUtils;
import com.belnovio.swing.table.DefaultPojoColumn;
import com.belnovio.swing.table.model.PojoColumn;

import java.awt.Window;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JTextField;

import net.miginfocom.swing.MigLayout;

import org.apache.commons.lang3.StringUtils;

public class TrailerDialog extends FormDialog {

    DataAccess catalogs;
    CatalogoDao personas;
    RecordService transportes;
    /**
     * Supplied by the caller and changed here: created owners are appended, and edited ones
     * replace their entry in place.
     */
    List<PersonaDto> owners;
    List<SubtipoRemolqueSatDto> subtypes;
    boolean allowTrailer, allowSemitrailer;
    YesNoPanel ownToggle;
    ValueSelectorPanel<PersonaDto> ownerSelector;
    JCheckBox rented;
    JTextField name;
    JComboBox<String> typeBox;
    AutoCompletePanel<SubtipoRemolqueSatDto> subtypeSelector;
    JTextField plate, axles, tires;
    /**
     * Zero until an existing record is loaded or a new one is saved; getTransporteId reports it to
     * the caller once the dialog closes.
     */
    int transporteId;

    public TrailerDialog(Window owner, DataAccess catalogs, CatalogoDao personas, RecordService transportes, List<PersonaDto> owners, List<SubtipoRemolqueSatDto> subtypes) {
        // Convenience form that allows both trailer types.
        this(owner, catalogs, personas, transportes, owners, subtypes, true, true);
    }

    public TrailerDialog(Window owner, DataAccess catalogs, CatalogoDao personas, RecordService transportes, List<PersonaDto> owners, List<SubtipoRemolqueSatDto> subtypes, boolean allowTrailer, boolean allowSemitrailer) {
        super(owner);
        this.catalogs = catalogs;
        this.personas = personas;
        this.transportes = transportes;
        this.owners = owners;
        this.subtypes = subtypes;
        this.allowTrailer = allowTrailer;
        this.allowSemitrailer = allowSemitrailer;
        setTitle("Remolque-Semirremolque");
        setFormTitle("displayName");
        setFormDescription("Los campos con asterisco (*) son obligatorios");
    }

    @Override
    protected JComponent createContent() {
        ownToggle = new YesNoPanel(true);
        ownerSelector = new ValueSelectorPanel<>(
            t -> t.getRfc() + " - " + t.getNombre(),
            this::selectOwner);
        rented = GuiUtils.createCheckBox("Rentado");
        name = GuiUtils.createTextField();
        typeBox = GuiUtils.createComboBox();
        // At least one of allowTrailer and allowSemitrailer must be true, since selecting index
        // zero of an empty combo throws IllegalArgumentException.
        if (allowTrailer) {
            typeBox.addItem("Remolque");
        }
        if (allowSemitrailer) {
            typeBox.addItem("Semirremolque");
        }
        typeBox.setSelectedIndex(0);
        // Subtypes are shown and matched as clave/nombre, the same form that onConfirm stores and
        // loadTransporte splits.
        subtypeSelector = new AutoCompletePanel<>(SubtipoRemolqueSatDto.class, subtypes, new PojoColumn[]{
            new DefaultPojoColumn("clave", "Clave").setSize("120"),
            new DefaultPojoColumn("nombre", "Nombre").setSize("300")
        }, t -> t.getClave() + "/" + t.getNombre());
        plate = GuiUtils.createTextField();
        axles = GuiUtils.createTextField();
        tires = GuiUtils.createTextField();

        JPanel content = new JPanel(new MigLayout("insets 10", "[]3[180!]3[]3[180!]"));
        content.add(GuiUtils.createBoldLabel("¿Es Propio?"), "r");
        content.add(ownToggle.getCombo(), "w 80!, wrap");
        content.add(GuiUtils.createSimpleLabel("Propietario"), "r");
        content.add(ownerSelector, "span, growx, wrap");
        content.add(rented, "skip 1, wrap");
        content.add(GuiUtils.createBoldLabel("Nombre o Alias (*)"), "r");
        content.add(name, "growx");
        content.add(GuiUtils.createBoldLabel("Tipo (*)"), "r");
        content.add(typeBox, "growx, wrap");
        content.add(GuiUtils.createBoldLabel("Subtipo (*)"), "r");
        content.add(subtypeSelector, "span, growx, wrap");
        content.add(GuiUtils.createBoldLabel("Placa (*)"), "r");
        content.add(plate, "split 2, w 70!");
        content.add(GuiUtils.createSimpleLabel("(sin guiones)"), "al l, wrap");
        content.add(GuiUtils.createBoldLabel("Ejes (*)"), "r");
        content.add(axles, "w 100!");
        content.add(GuiUtils.createBoldLabel("Llantas (*)"), "r");
        content.add(tires, "w 100!, wrap 15");
        content.add(createAcceptCancelPanel(), "span, al c");

        // Enter moves focus through the fields in their visual order and ends on the accept
        // button.
        bindEnterNavigation(ownToggle.getCombo(), ownerSelector.getTextField());
        bindEnterNavigation(ownerSelector.getTextField(), rented);
        bindEnterNavigation(rented, name);
        bindEnterNavigation(name, typeBox);
        bindEnterNavigation(typeBox, subtypeSelector.getSearchField());
        bindEnterNavigation(subtypeSelector.getSearchField(), plate);
        bindEnterNavigation(plate, axles);
        bindEnterNavigation(axles, tires);
        bindEnterNavigation(tires, getAcceptButton());
        ownToggle.getCombo().addActionListener(event -> updateOwnerState());
        axles.addKeyListener(new SoloNumerosKeyListener());
        tires.addKeyListener(new SoloNumerosKeyListener());
        // Runs once at build time so the owner controls match the toggle's starting answer; after
        // that, the combo listener keeps them in step.
        updateOwnerState();
        return content;
    }

    /**
     * Supplier given to the owner selector panel; returns the chosen person, or null when the
     * selector closes without a choice.
     */
    private PersonaDto selectOwner() {
        ListSelectorDialog selector = new ListSelectorDialog<>(this, owners,
                t -> t.getRfc() + " - " + t.getNombre(), this::createOwner, this::editOwner);
        selector.setTitle("Selector de Persona");
        selector.setFormTitle("Selector de Persona");
        selector.setFormDescription("Seleccione un solo registro");
        if (selector.showSelector()) {
            return (PersonaDto) selector.getSelected();
        } else {
            return null;
        }
    }

    private PersonaDto createOwner() {
        // Starts from a blank person with empty name, RFC and CURP and no fiscal addresses. On
        // accept, the stored person is re-read by the id the dialog reports, so the list gets the
        // persisted record rather than this draft.
        PersonaDto dto = new PersonaDto();
        dto.setNombre("");
        dto.setRfc("");
        dto.setCurp("");
        ClientSupplierDialog dialog = new ClientSupplierDialog(this, catalogs, personas, transportes);
        dialog.setTitle("Agregar Propietario");
        dialog.setFormTitle("Agregar Propietario");
        dialog.setFormDescription("Rellene la información correspondiente");
        dialog.buildLayout();
        if (dialog.loadPerson(dto, new ArrayList<>())) {
            int personaId = dialog.getPersonId();
            PersonaDto created = personas.findPersona(CollectionUtils.toList(FilterFactory.eq("e.id", personaId)));
            owners.add(created);
            return created;
        }
        return null;
    }

    private PersonaDto editOwner(PersonaDto dto) {
        ClientSupplierDialog dialog = new ClientSupplierDialog(this, catalogs, personas, transportes);
        dialog.setTitle("Modificar Persona");
        dialog.setFormTitle("Modificar Propietario");
        dialog.setFormDescription("Rellene la información correspondiente");
        dialog.buildLayout();
        // The person's fiscal addresses are loaded sorted by street to prefill the dialog.
        if (dialog.loadPerson(dto, personas.findDomiciliosFiscales(
                Filters.on().eq("e.persona_id", dto.getId()).get(),
                Orders.on().asc("e.calle").get()))) {
            int personaId = dialog.getPersonId();
            PersonaDto edited = personas.findPersona(CollectionUtils.toList(
                FilterFactory.eq("e.id", personaId)));
            // dto must be an element of owners, because its index is looked up so that the re-read
            // record takes the same place in the list.
            int index = owners.indexOf(dto);
            owners.remove(index);
            owners.add(index, edited);
            return edited;
        }
        return null;
    }

    private void updateOwnerState() {
        // Choosing own clears any owner and the rented flag before disabling both, so onConfirm
        // later stores owner id zero.
        if (ownToggle.isYes()) {
            ownerSelector.setValue(null);
            rented.setSelected(false);
        }
        ownerSelector.setEnabled(!ownToggle.isYes());
        rented.setEnabled(!ownToggle.isYes());
    }

    public boolean loadTransporte(TransporteDto dto) {
        buildLayout();
        if (dto != null) {
            transporteId = dto.getId();
            // A zero owner id is read as own. updateOwnerState runs before the owner is set so
            // that its clearing cannot wipe the loaded owner.
            ownToggle.setYes(dto.getPropietarioId() == 0);
            updateOwnerState();
            if (dto.getPropietarioId() > 0) {
                // The owner must be present in owners, otherwise get() throws
                // NoSuchElementException.
                ownerSelector.setValue(owners.stream().filter(
                        t -> t.getId() == dto.getPropietarioId()).findFirst().get());
            }
            rented.setSelected(dto.isRentado());
            name.setText(dto.getNombre());
            typeBox.setSelectedItem(dto.getTipo());
            // The stored subtype is clave/nombre; for "X1/Caja" the key X1 is extracted and
            // matched against subtypes, which must contain it.
            String clave = StringUtils.substringBefore(dto.getSubtipo(), "/");
            subtypeSelector.select(subtypes.stream().filter(t -> 
                    t.getClave().equals(clave)).findFirst().get());
            plate.setText(dto.getPlaca());
            axles.setText(Integer.toString(dto.getEjes()));
            tires.setText(Integer.toString(dto.getLlantas()));
        }
        // Focus starts on the ownership toggle, the first link of the Enter chain.
        ownToggle.getCombo().requestFocus();
        return showDialog();
    }

    public int getTransporteId() {
        return transporteId;
    }

    @Override
    public void onConfirm() {
        // Checks run in form order and stop at the first failure, each throwing a RuntimeException
        // that carries the message for the user.
        if (!ownToggle.isYes() && ownerSelector.getValue() == null) {
            // Si no somos propietarios es necesario indicar al propietario
            throw new RuntimeException("El propietario del autotransporte es requerido cuando no somos el dueño del mismo");
        }
        if (name.getText().trim().length() < 3) throw new RuntimeException("El nombre es inválido debe contener al menos 3 caracteres");
        if (typeBox.getSelectedItem() == null) throw new RuntimeException("Seleccione un tipo válido");
        SubtipoRemolqueSatDto s = subtypeSelector.getValue();
        if (s == null) throw new RuntimeException("Seleccione un subtipo válido");
        // The plate is checked and stored trimmed, whereas the name is checked trimmed but stored
        // as typed.
        if (!RfcValidator.isValidPlaca(plate.getText().trim())) throw new RuntimeException("El formato de la placa es inválido");
        // Each count must parse to a positive number; zero or less is refused.
        int axleCount = CfdiReportUtils.parseIntOrZero(axles.getText().trim());
        if (axleCount <= 0) throw new RuntimeException("El número de ejes es inválido");
        int tireCount = CfdiReportUtils.parseIntOrZero(tires.getText().trim());
        if (tireCount <= 0) throw new RuntimeException("El número de llantas es inválido");
        TransporteDto record = new TransporteDto();
        record.setId(transporteId);
        // The owner id is zero when no owner is selected, which updateOwnerState guarantees for
        // owned trailers.
        record.setPropietarioId(ownerSelector.getValue() != null ? ownerSelector.getValue().getId() : 0);
        record.setNombre(name.getText());
        record.setTipo((String)typeBox.getSelectedItem());
        record.setSubtipo(s.getClave() + "/" + s.getNombre());
        record.setPlaca(plate.getText().trim());
        // The model and every insurance and policy field are always sent empty or null, so this
        // dialog never records them.
        record.setModelo("");
        record.setEjes(axleCount);
        record.setLlantas(tireCount);
        record.setRentado(rented.isSelected());
        record.setAseguradoraRc(null);
        record.setPolizaRc(null);
        record.setVencimientoPolizaRc(null);
        record.setAseguradoraMa(null);
        record.setPolizaMa(null);
        record.setVencimientoPolizaMa(null);
        record.setAseguradoraCarga(null);
        record.setPolizaCarga(null);
        record.setVencimientoPolizaCarga(null);
        // A new record gets its id from saveTransporte, and the id is kept so getTransporteId can
        // report it; an existing record keeps its id.
        if (record.getId() == 0) {
            transporteId = transportes.saveTransporte(record);
        } else {
            transportes.deleteTransporte(record);
        }
    }
}
