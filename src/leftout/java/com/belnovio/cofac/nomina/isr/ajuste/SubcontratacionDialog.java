/*
 * Creates or edits an outsourcing record that ties an employee to an outside company, its RFC, a
 * start and optional end date-time, and an activity. load fills the form from an existing record,
 * or leaves it empty for a new one, and shows the dialog. validateFields checks the fields, then
 * saves or updates through the CRUD service and keeps the resulting id for getId. The company
 * chooser offers the keys of the RFC map, a listener is attached to its elemento property, and
 * updateRfc fills the RFC from the same map.
 */
package com.belnovio.cofac.nomina.isr.ajuste;

import com.belnovio.cofac.accountpicker.EntityChooserPanel;
import com.belnovio.cofac.dto.common.support.StringDtoSupport;
import com.belnovio.cofac.dto.empresa.nominas.EmpleadoNominaDto;
import com.belnovio.cofac.dto.empresa.nominas.SubcontratacionNominaDto;
import com.belnovio.cofac.nomina.dialog.BaseDialog;
import com.belnovio.cofac.report.CrudFacade;
import com.belnovio.cofac.accounting2.RfcValidator;
import com.belnovio.common.util.FormatUtils;
import com.belnovio.common.util.GuiUtils;
import com.belnovio.swing.table.DefaultPojoColumn;
import com.belnovio.swing.table.model.PojoColumn;

import java.awt.Window;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;

import javax.swing.JComponent;
import javax.swing.JFormattedTextField;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.text.DefaultFormatterFactory;
import javax.swing.text.MaskFormatter;

import net.miginfocom.swing.MigLayout;

import org.apache.commons.lang3.StringUtils;

public class SubcontratacionDialog extends BaseDialog {

	CrudFacade service;

	List<EmpleadoNominaDto> empleados;

	/**
	 * Maps each company name to its known RFCs. The keys become the company choices, and updateRfc
	 * reads the first RFC of a list.
	 */
	Map<String, List<String>> rfcsByEmpresa;

	EntityChooserPanel<EmpleadoNominaDto> empleadoCombo;

	EntityChooserPanel<StringDtoSupport> empresaCombo;

	JTextField rfcField;

	JFormattedTextField desdeField;

	JFormattedTextField hastaField;

	JTextField actividadField;

	/**
	 * Id of the record being edited, or 0 for a new one. validateFields replaces 0 with the id
	 * returned by save, so a second validation in the same session updates instead of saving
	 * again.
	 */
	int subcontratacionId;

	public SubcontratacionDialog(Window parent, CrudFacade service,
			List<EmpleadoNominaDto> empleados, Map<String, List<String>> rfcsByEmpresa) {
		super(parent);
		this.service = service;
		this.empleados = empleados;
		this.rfcsByEmpresa = rfcsByEmpresa;

		setTitle("Subcontratación");
		setDescription("Los campos con (*) son requeridos");
	}

	@Override
	protected JComponent buildPanel() {
		PojoColumn[] columnas = { new DefaultPojoColumn("numero", "Número").setSize("50"),
				new DefaultPojoColumn("nombre", "Nombre").setSize("150"),
				new DefaultPojoColumn("paterno", "A. Paterno", "Apellido paterno").setSize("150"),
				new DefaultPojoColumn("materno", "A. Materno", "Apellido materno").setSize("150") };

		PojoColumn[] columnas2 = { new DefaultPojoColumn("valor", "Concepto").setSize("600") };

		List<StringDtoSupport> empresas = new ArrayList<StringDtoSupport>();
		for (String key : rfcsByEmpresa.keySet()) {
			empresas.add(new StringDtoSupport(key));
		}

		// Sorted so the company list does not depend on the map's iteration order.
		Collections.sort(empresas);

		empleadoCombo = new EntityChooserPanel<EmpleadoNominaDto>(EmpleadoNominaDto.class, empleados, columnas,
				new EmpleadoSearchListener(this));
		empresaCombo = new EntityChooserPanel<StringDtoSupport>(StringDtoSupport.class,
				empresas, columnas2, new EmpresaSearchListener(this), true);

		rfcField = GuiUtils.createTextField();
		desdeField = new JFormattedTextField();
		hastaField = new JFormattedTextField();
		actividadField = GuiUtils.createTextField();

		// COMMIT makes a focus change commit the typed text into the value when it fits the mask;
		// otherwise the text is left in place.
		desdeField.setFocusLostBehavior(JFormattedTextField.COMMIT);
		hastaField.setFocusLostBehavior(JFormattedTextField.COMMIT);

		try {
			// Both date fields share one factory built from this mask, with '_' shown in unfilled
			// positions. The mask pattern is constant, so the catch only rewraps the checked
			// ParseException.
			MaskFormatter formatter = new MaskFormatter("##/##/#### ##:##");
			formatter.setPlaceholderCharacter('_');
			DefaultFormatterFactory factory = new DefaultFormatterFactory(formatter);
			desdeField.setFormatterFactory(factory);
			hastaField.setFormatterFactory(factory);
		} catch (ParseException e) {
			throw new RuntimeException(e);
		}

		// A new form starts with the current date-time as its start, written as text in
		// FullDateTimeFormat so the mask can display it.
		desdeField.setValue(FormatUtils.FullDateTimeFormat.format(new Date()));

		JPanel panel = new JPanel(new MigLayout("insets 10", "[]3[150!]3[300!]"));

		panel.add(GuiUtils.createBoldLabel("Empleado (*)"), "al r");
		panel.add(empleadoCombo, "span, growx, wrap");
		panel.add(GuiUtils.createBoldLabel("Empresa (*)"), "al r");
		panel.add(empresaCombo, "span, growx, wrap");
		panel.add(GuiUtils.createBoldLabel("RFC (*)"), "al r");
		panel.add(rfcField, "growx");
		panel.add(GuiUtils.createSimpleLabel("(de la empresa que lo subcontrata)"), "al l, wrap");

		panel.add(GuiUtils.createBoldLabel("Desde (*)"), "al r");
		panel.add(desdeField, "growx, wrap");
		panel.add(GuiUtils.createSimpleLabel("Hasta"), "al r");
		panel.add(hastaField, "grow");
		panel.add(GuiUtils.createSimpleLabel("(en blanco si es indeterminado)"), "al l, wrap");

		panel.add(GuiUtils.createSimpleLabel("Actividad"), "al r");
		panel.add(actividadField, "span, growx, wrap");
		panel.add(buttonPanel(), "span, align center");

		// Chains focus in the visual order of the form, ending on the default button.
		chainFocus(empleadoCombo.getFocusComponent(), empresaCombo.getFocusComponent());
		chainFocus(empresaCombo.getFocusComponent(), rfcField);
		chainFocus(rfcField, desdeField);
		chainFocus(desdeField, hastaField);
		chainFocus(hastaField, actividadField);
		chainFocus(actividadField, getDefaultButton());

		this.empresaCombo.addPropertyChangeListener("elemento", new SubcontratacionListener(this));

		return panel;
	}

	// fills in the first known RFC of the chosen company
	final void updateRfc() {
		String empresa = StringUtils.trimToNull(empresaCombo.getText());
		// If the trimmed company name has no entry in the map, the RFC field is left unchanged.
		List<String> rfcs = this.rfcsByEmpresa.get(empresa);
		if (rfcs != null) {
			rfcField.setText(rfcs.get(0));
		}
	}

	public boolean load(SubcontratacionNominaDto subcontratacion) {
		clearFields();
		// Reset before loading so a new record (null argument) is saved rather than updating the
		// previously edited one.
		subcontratacionId = 0;

		if (subcontratacion != null) {
			subcontratacionId = subcontratacion.getId();

			EmpleadoNominaDto selected = null;
			// Matches the employee by id. If none matches, null is passed to select.
			for (EmpleadoNominaDto e : empleados) {
				if (e.getId() == subcontratacion.getEmpleadoId()) {
					selected = e;
					break;
				}
			}

			empleadoCombo.select(selected);
			empresaCombo.select(new StringDtoSupport(subcontratacion.getEmpresa()));
			rfcField.setText(subcontratacion.getRfc());

			desdeField.setValue(FormatUtils.FullDateTimeFormat.format(subcontratacion.getDesde()));

			// An open-ended record has no end date, and that leaves the field empty.
			hastaField.setValue(subcontratacion.getHasta() != null
					? FormatUtils.FullDateTimeFormat.format(subcontratacion.getHasta())
					: null);

			actividadField.setText(subcontratacion.getActividad());
		}

		return accepted();
	}

	public int getId() {
		return subcontratacionId;
	}

	/**
	 * commitEdit turns the typed text into the field's value. If the text does not parse, the
	 * value is cleared, and whatever value remains is parsed with FullDateTimeFormat.
	 */
	private Date parseFecha(JFormattedTextField field) {
		if (field.getValue() != null) {
			try {
				field.commitEdit();
			} catch (ParseException e) {
				field.setValue(null);
			}
		}

		return FormatUtils.parse(FormatUtils.FullDateTimeFormat, (String) field.getValue());
	}

	@Override
	protected void validateFields() {
		EmpleadoNominaDto empleado = empleadoCombo.getSelected();
		if (empleado == null) {
			throw new RuntimeException("El empleado es requerido");
		}

		String empresa = StringUtils.trimToNull(empresaCombo.getText());
		if (empresa == null) {
			throw new RuntimeException("La empresa es requerida");
		}

		String rfc = StringUtils.trimToNull(rfcField.getText());
		// Blank input reaches the validator as null.
		if (RfcValidator.isValid(rfc) == false) {
			throw new RuntimeException("El rfc es inválido");
		}

		Date desde = parseFecha(desdeField);
		if (desde == null) {
			throw new RuntimeException("La fecha inicial es requerida");
		}

		// The end date is optional: a null here is stored as-is, matching the form's label that
		// blank means an indefinite term.
		Date hasta = parseFecha(hastaField);
		String actividad = StringUtils.trimToNull(actividadField.getText());

		SubcontratacionNominaDto subcontratacion = new SubcontratacionNominaDto();
		subcontratacion.setId(subcontratacionId);
		subcontratacion.setEmpleadoId(empleado.getId());
		subcontratacion.setEmpresa((empresa));
		subcontratacion.setRfc(rfc);
		subcontratacion.setDesde(desde);
		subcontratacion.setHasta(hasta);
		subcontratacion.setActividad(actividad);

		// Saving runs only after every check above has passed. The id returned by save is kept, so
		// getId and later validations refer to the stored record.
		if (subcontratacion.getId() == 0) {
			this.subcontratacionId = service.saveSubcontratacionNomina(subcontratacion);
		} else {
			service.updateSubcontratacionNomina(subcontratacion);
		}
	}
}
