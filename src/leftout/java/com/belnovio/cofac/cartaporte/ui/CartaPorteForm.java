/*
 * Extends the ingreso editor with a carta porte tab for load date, operator, tractor and trailer
 * with their plates, quantity, weight, contents, origin, destination and a contract flag.
 * buildPanel creates the widgets, fills them from the options passed in, builds the inherited
 * panel and then appends the tab. cargarValores copies a stored CartaPorteDto from the extras map
 * into the widgets. guardar checks each required value, builds a new CartaPorteDto, and inserts or
 * updates it together with the ingreso, its lines and its related CFDIs. Changing the trailer
 * refills the trailer plate list through TrailerSelectionListener.
 */
package com.belnovio.cofac.cartaporte.ui;

import com.belnovio.cofac.dto.empresa.CfdiRelacionadoDto;
import com.belnovio.cofac.dto.empresa.ImpuestoDto;
import com.belnovio.cofac.dto.empresa.IngresoDto;
import com.belnovio.cofac.dto.empresa.PartidaIngresoDto;
import com.belnovio.cofac.dto.empresa.PersonaDto;
import com.belnovio.cofac.dto.empresa.SucursalDto;
import com.belnovio.cofac.dto.empresa.cfdi.cartaporte.CartaPorteDto;
import com.belnovio.cofac.dto.empresa.support.OpcionesParaCartaPorteDto;
import com.belnovio.cofac.cartaporte.transporte.CatalogoCache;
import com.belnovio.common.swing.components.ActionEventDisableableComboBox;
import com.belnovio.common.swing.components.EditableComboBoxAutoCompletion;
import com.belnovio.common.util.FormatUtils;
import com.belnovio.common.util.GuiUtils;
import com.belnovio.common.util.ResourceUtils;

import java.awt.Window;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;

import net.miginfocom.swing.MigLayout;

import org.apache.commons.lang3.StringUtils;
import org.jdesktop.swingx.JXDatePicker;

public class CartaPorteForm extends IngresoEditorPanel {

	public CartaPorteForm(
			Window owner,
			CatalogoCache catalogos_,
			IngresoDto documento,
			List<PartidaIngresoDto> partidas_,
			Map<String,Object> extra_,
			List<SucursalDto> sucursales_,
			List<PersonaDto> clientes_,
			List<ImpuestoDto> impuestos_,
			List<String> leyendas_,
			OpcionesParaCartaPorteDto cartaPorteOptions_,
			boolean esSoloLectura,
			boolean esNuevo,
			boolean esEditable) {
		super(owner,catalogos_,documento,partidas_,extra_,sucursales_,clientes_,null,esSoloLectura,esNuevo,esEditable,impuestos_,leyendas_,Collections.EMPTY_LIST);
		cartaPorteOptions=cartaPorteOptions_;
	}
	/**
	 * Supplies operator names plus tractor and trailer maps, each keyed by unit name with that
	 * unit's list of plates; it is read in buildPanel and on every unit change.
	 */
	OpcionesParaCartaPorteDto cartaPorteOptions;
	JXDatePicker fechaCargaPicker;
	JComboBox operadorCombo;
	/**
	 * ActionEventDisableableComboBox lets cargarValores mute this combo's action events while it
	 * loads stored values; the trailer combo below works the same way.
	 */
	ActionEventDisableableComboBox tractorCombo;
	JComboBox placaTractorCombo;
	ActionEventDisableableComboBox remolqueCombo;
	JComboBox placaRemolqueCombo;
	JTextField cantidadField;
	JTextField pesoField;
	JTextField diceContieneField;
	JTextArea origenArea;
	JTextArea destinoArea;
	JCheckBox incluirContratoCheck;

	@Override
	protected JComponent buildPanel() {
		fechaCargaPicker=GuiUtils.createDatePicker(FormatUtils.SimpleDateFormat,null);
		operadorCombo=GuiUtils.createComboBox();
		tractorCombo=new ActionEventDisableableComboBox();
		placaTractorCombo=GuiUtils.createComboBox();
		remolqueCombo=new ActionEventDisableableComboBox();
		placaRemolqueCombo=GuiUtils.createComboBox();
		cantidadField=GuiUtils.createTextField();
		pesoField=GuiUtils.createTextField();
		diceContieneField=GuiUtils.createTextField();
		origenArea=GuiUtils.createTextArea();
		destinoArea=GuiUtils.createTextArea();
		incluirContratoCheck=GuiUtils.createCheckBox("Incluir Contrato de Servicios");

		// Unit names come from map keys, so they are copied into lists and sorted before being
		// shown; operator names keep the order of the options list.
		List<String> listaTractores=cartaPorteOptions.getTractores().keySet().stream().collect(Collectors.toList());
		List<String> listaRemolques=cartaPorteOptions.getRemolques().keySet().stream().collect(Collectors.toList());
		Collections.sort(listaTractores);
		Collections.sort(listaRemolques);

		for(String opcion:cartaPorteOptions.getOperadores()) {
			operadorCombo.addItem(opcion);
		}
		for(String opcion:listaTractores) {
			tractorCombo.addItem(opcion);
		}
		for(String opcion:listaRemolques) {
			remolqueCombo.addItem(opcion);
		}
		// Autocompletion is attached to every combo, and each combo is made editable so values not
		// in the lists can be typed. The plate combos start empty and are filled only when a unit
		// is chosen.
		new EditableComboBoxAutoCompletion(operadorCombo);
		operadorCombo.setEditable(true);
		new EditableComboBoxAutoCompletion(tractorCombo);
		tractorCombo.setEditable(true);
		new EditableComboBoxAutoCompletion(placaTractorCombo);
		placaTractorCombo.setEditable(true);
		new EditableComboBoxAutoCompletion(remolqueCombo);
		remolqueCombo.setEditable(true);
		new EditableComboBoxAutoCompletion(placaRemolqueCombo);
		placaRemolqueCombo.setEditable(true);

		// Four columns: right-aligned labels, a fixed 150-pixel field column, then origin and
		// destination at 270 pixels each, with 30- and 10-pixel gaps.
		JPanel cartaPorte=new JPanel(new MigLayout("insets 10","[][150!]30[270]10[270]"));
		cartaPorte.add(GuiUtils.createSimpleLabel("Fecha de Carga"),"right");
		cartaPorte.add(fechaCargaPicker,"w 100!");
		cartaPorte.add(GuiUtils.createSimpleLabel("Origen"),"left");
		cartaPorte.add(GuiUtils.createSimpleLabel("Destino (opcional)"),"left, wrap");

		cartaPorte.add(GuiUtils.createSimpleLabel("Operador"),"right");
		cartaPorte.add(operadorCombo,"growx");
		// Origin and destination each span three rows, so the tractor and tractor plate rows that
		// follow fill only the first two columns beside them.
		cartaPorte.add(new JScrollPane(origenArea),"span 1 3, grow");
		cartaPorte.add(new JScrollPane(destinoArea),"span 1 3, grow, wrap");

		cartaPorte.add(GuiUtils.createSimpleLabel("Tractor"),"right");
		cartaPorte.add(tractorCombo, "growx, wrap");
		cartaPorte.add(GuiUtils.createSimpleLabel("Placa Tractor"),"right");
		cartaPorte.add(placaTractorCombo, "growx, wrap");

		cartaPorte.add(GuiUtils.createSimpleLabel("Remolque"),"right");
		cartaPorte.add(remolqueCombo, "growx, wrap");
		cartaPorte.add(GuiUtils.createSimpleLabel("Placa Remolque"),"right");
		cartaPorte.add(placaRemolqueCombo, "growx, wrap");
		cartaPorte.add(GuiUtils.createSimpleLabel("Cantidad / Unidad"),"right");
		cartaPorte.add(cantidadField,"growx, wrap");
		cartaPorte.add(GuiUtils.createSimpleLabel("Peso / Medidas"),"right");
		cartaPorte.add(pesoField,"growx, wrap");
		cartaPorte.add(GuiUtils.createSimpleLabel("Dice Contiene"),"right");
		cartaPorte.add(diceContieneField,"span 3, growx, wrap");
		// skip leaves the label column empty so the checkbox lines up with the fields.
		cartaPorte.add(incluirContratoCheck,"skip, span 3, wrap");


		// The tab is appended only after the inherited panel is built, and the inherited result,
		// not the carta porte panel, is what gets returned.
		JComponent base=super.buildPanel();
		tabs.addTab("Carta Porte", ResourceUtils.getImage("com/famfamfam/silk/application_form.png"),cartaPorte, "Datos de la Carta Porte");

		// Chains focus through the fields in form order. For combos the editor component is linked
		// because editable combos take typed input there, and the destination area hands focus on
		// to the inherited form's next component.
		linkFocus(fechaCargaPicker.getEditor(), operadorCombo);
		linkFocus((JComponent)operadorCombo.getEditor().getEditorComponent(), tractorCombo);
		linkFocus((JComponent)tractorCombo.getEditor().getEditorComponent(), placaTractorCombo);
		linkFocus((JComponent)placaTractorCombo.getEditor().getEditorComponent(), remolqueCombo);
		linkFocus((JComponent)remolqueCombo.getEditor().getEditorComponent(), placaRemolqueCombo);
		linkFocus((JComponent)placaRemolqueCombo.getEditor().getEditorComponent(), cantidadField);
		linkFocus(cantidadField, pesoField);
		linkFocus(pesoField,diceContieneField);
		linkFocus(diceContieneField, origenArea);
		linkFocus(origenArea, destinoArea);
		linkFocus(destinoArea, getFocusNext());

		// These listeners refill the plate combos when a unit changes; cargarValores turns events
		// off on both combos while it loads.
		tractorCombo.addActionListener(new InvokeActionListener(this));
		remolqueCombo.addActionListener(new TrailerSelectionListener(this));

		return base;
	}
	// Refills the tractor plates with those registered for the selected tractor
	final void onTractorChanged() {
		// Cleared first so plates of the previous tractor never remain. A null selection, or a
		// typed name that is not in the map, leaves the list empty.
		placaTractorCombo.removeAllItems();
		String tractor=(String)tractorCombo.getSelectedItem();
		if(tractor!=null) {
			List<String> placas=cartaPorteOptions.getTractores().get(tractor);
			if(placas!=null) {
				for(String placa:placas) {
					placaTractorCombo.addItem(placa);
				}
				// A single plate is selected automatically. With zero or two or more plates, index
				// -1 leaves nothing selected; for example, two plates force the user to pick one.
				placaTractorCombo.setSelectedIndex(placas.size()==1?0:-1);
			}
		}
	}
	// Refills the trailer plates with those registered for the selected trailer
	final void onRemolqueChanged() {
		// Mirrors onTractorChanged using the trailer map; a typed trailer name that is not in the
		// map leaves the plate list empty.
		placaRemolqueCombo.removeAllItems();
		String remolque=(String)remolqueCombo.getSelectedItem();
		if(remolque!=null) {
			List<String> placas=cartaPorteOptions.getRemolques().get(remolque);
			if(placas!=null) {
				for(String placa:placas) {
					placaRemolqueCombo.addItem(placa);
				}
				placaRemolqueCombo.setSelectedIndex(placas.size()==1?0:-1);
			}
		}
	}

	@Override
	public void cargarValores() {
		super.cargarValores();
		// Requires a CartaPorteDto under the "cartaPorte" key of extras; without it data is null
		// and the first getter throws NullPointerException.
		CartaPorteDto data=(CartaPorteDto)extras.get("cartaPorte");
		// Events are muted so that setting the tractor and trailer does not refill and clear the
		// plate combos before the stored plates are applied. Because the combos are editable,
		// setSelectedItem still shows a stored plate that is not in the list.
		tractorCombo.setEventEnabled(false);
		remolqueCombo.setEventEnabled(false);
		fechaCargaPicker.setDate(data.getFechaCarga());
		operadorCombo.setSelectedItem(data.getOperador());
		tractorCombo.setSelectedItem(data.getTractor());
		placaTractorCombo.setSelectedItem(data.getPlacaTractor());
		remolqueCombo.setSelectedItem(data.getRemolque());
		placaRemolqueCombo.setSelectedItem(data.getPlacaRemolque());
		cantidadField.setText(data.getCantidad());
		pesoField.setText(data.getPeso());
		diceContieneField.setText(data.getDiceContiene());
		origenArea.setText(data.getOrigen());
		destinoArea.setText(data.getDestino());
		incluirContratoCheck.setSelected(data.isIncluirContrato());
		tractorCombo.setEventEnabled(true);
		remolqueCombo.setEventEnabled(true);
	}

	@Override
	protected void guardar() {
		// Returns without saving when the inherited validation fails.
		if(!validar()) {
			setBusy(true);
			return;
		}
		// Each required value is trimmed with trimToNull, so an empty or blank entry counts as
		// missing. The first missing value, in form order, throws with its message and nothing is
		// persisted.
		Date fechaCarga=fechaCargaPicker.getDate();
		if(fechaCarga==null)
			throw new RuntimeException("La fecha de carga es requerida");
		String operador=StringUtils.trimToNull((String)operadorCombo.getSelectedItem());
		if(operador==null)
			throw new RuntimeException("El operador es requerido");
		String tractor=StringUtils.trimToNull((String)tractorCombo.getSelectedItem());
		if(tractor==null)
			throw new RuntimeException("El tractor es requerido");
		String placaTractor=StringUtils.trimToNull((String)placaTractorCombo.getSelectedItem());
		if(placaTractor==null)
			throw new RuntimeException("Las placas del tractor son requeridas");
		String remolque=StringUtils.trimToNull((String)remolqueCombo.getSelectedItem());
		if(remolque==null)
			throw new RuntimeException("El remolque es requerido");
		String placaRemolque=StringUtils.trimToNull((String)placaRemolqueCombo.getSelectedItem());
		if(placaRemolque==null)
			throw new RuntimeException("Las placas del remolque son requeridas");
		String cantidad=StringUtils.trimToNull(cantidadField.getText());
		if(cantidad==null)
			throw new RuntimeException("La cantidad/unidad es requerida");
		String peso=StringUtils.trimToNull(pesoField.getText());
		if(peso==null)
			throw new RuntimeException("El peso/medidas es requerido");
		String diceContiene=StringUtils.trimToNull(diceContieneField.getText());
		if(diceContiene==null)
			throw new RuntimeException("El contenido es requerido");
		String origen=StringUtils.trimToNull(origenArea.getText());
		if(origen==null)
			throw new RuntimeException("El origen es requerido");
		// Destination is optional; a blank entry becomes an empty string, never null.
		String destino=StringUtils.trimToEmpty(destinoArea.getText());
		final CartaPorteDto cartaPorte=new CartaPorteDto();
		// For a new ingreso the id copied here is still 0 when the DTO is passed to insertar.
		cartaPorte.setId(ingreso.getId());
		cartaPorte.setFechaCarga(fechaCarga);
		cartaPorte.setOperador(operador);
		cartaPorte.setTractor(tractor);
		cartaPorte.setPlacaTractor(placaTractor);
		cartaPorte.setRemolque(remolque);
		cartaPorte.setPlacaRemolque(placaRemolque);
		cartaPorte.setCantidad(cantidad);
		cartaPorte.setPeso(peso);
		cartaPorte.setDiceContiene(diceContiene);
		cartaPorte.setOrigen(origen);
		cartaPorte.setDestino(destino);
		cartaPorte.setIncluirContrato(incluirContratoCheck.isSelected());
		// Lines and related CFDIs come from the inherited form, so the ingreso, its lines, its
		// related CFDIs and the carta porte are saved in one call.
		List<PartidaIngresoDto> ingresoPartidas=getPartidas();
		List<CfdiRelacionadoDto> cfdiRelacionados=getRelacionados();
		// an id of 0 means the ingreso has not been stored yet
		if(ingreso.getId()==0) {
			// The generated id is written back so the next save takes the update branch instead of
			// inserting again.
			final int id=catalogos.getPersistencia().insertar(ingreso,ingresoPartidas,cfdiRelacionados,cartaPorte);
			ingreso.setId(id);
		}else {
			catalogos.getPersistencia().actualizar(ingreso,ingresoPartidas,cfdiRelacionados,cartaPorte);
		}
	}
}
