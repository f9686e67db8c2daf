/*
 * Query screen listing payroll perception records together with their payroll period and CFDI
 * data. The base report panel drives paging: it asks countPojos for the total under the current
 * filter conditions and sortPojos for each page, and both delegate to the service. Column keys and
 * filter properties name the same query fields, such as em.numero, e.clave and i.uuid. Selected
 * rows are totalled into a header label by a selection listener. The list is reset whenever the
 * context reports a property change while the panel is shown.
 */
package com.belnovio.cofac.nomina.ui;

import com.belnovio.cofac.accountpicker.filter.FilterEntry;
import com.belnovio.cofac.con.table.KeyedPojoColumn;
import com.belnovio.cofac.dto.empresa.nominas.support.PercepcionConsultaDto;
import com.belnovio.cofac.empresa.ui.AgregarAction;
import com.belnovio.cofac.empresa.ui.BaseReportPanel;
import com.belnovio.cofac.empresa.ui.SplitPaneToggleAction;
import com.belnovio.common.dto.AbstractDto;
import com.belnovio.common.swing.filter.ComboFilterProperty;
import com.belnovio.common.swing.filter.IntegerFilterProperty;
import com.belnovio.common.swing.filter.RangeDateFilterProperty;
import com.belnovio.common.swing.filter.TextFilterProperty;
import com.belnovio.common.util.FormatUtils;
import com.belnovio.common.util.GuiUtils;
import com.belnovio.swing.table.LabelWithValueHeaderLabel;
import com.belnovio.swing.table.PojoTable;
import com.belnovio.swing.table.model.PojoColumn;

import java.awt.Color;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSplitPane;
import javax.swing.JToggleButton;

import net.miginfocom.swing.MigLayout;

public class PercepcionConsultaPanel extends BaseReportPanel implements PropertyChangeListener {
	public PercepcionConsultaPanel() {
		super(false, true);
	}

	@Override
	public String getTitle() {
		return "Nóminas » Percepciones (Consulta)";
	}

	@Override
	public String getDescription() {
		return "Muestra todos los registros de percepciones para consulta";
	}
	
	protected PercepcionConsultaDto getSelected() {
		return null;
	}
	

	protected PercepcionConsultaDto prepare(PercepcionConsultaDto dto) {
		return dto;
	}

	@Override
	protected JPanel buildToolbar(JPanel topPanel) {
		final var left = new JPanel(new MigLayout("insets 0"));
		left.add(GuiUtils.reporteForm(GuiUtils.createButton(new AgregarAction(this))));
		left.add(new JLabel(), "width 100%");
		left.add(GuiUtils.reporteForm(new JToggleButton(new SplitPaneToggleAction(this, (JSplitPane)getSplitComponent(), getTableComponent(), getDetailComponent()))));
		return left;
	}

	@Override
	protected PojoTable createTable() {
		final List<PojoColumn> columns = new ArrayList<>();
		// Each column pairs a DTO property with a header and a tooltip, plus a formatter for dates
		// and amounts. setKeys names the query field behind that column.
		columns.add(new KeyedPojoColumn("empleadoNumero", "No.", "Número de empleado").setKeys("em.numero"));
		columns.add(new KeyedPojoColumn("personaNombre", "Empleado", "Nombre del empleado").setKeys("p.nombre"));
		columns.add(new KeyedPojoColumn("nominaFechaInicialPago", "FIP", "Fecha inicial de pago (comienzo del periodo)", FormatUtils.SimpleDateFormat).setKeys("n.fechainicialpago"));
		columns.add(new KeyedPojoColumn("nominaFechaFinalPago", "FFP", "Fecha final de pago (término del periodo)", FormatUtils.SimpleDateFormat).setKeys("n.fechafinalpago"));
		columns.add(new KeyedPojoColumn("nominaFechaPago", "F. Pago", "Fecha de pago", FormatUtils.SimpleDateFormat).setKeys("n.fechapago"));
		columns.add(new KeyedPojoColumn("nominaDiasPagados", "NDP", "Número de dias pagados").setKeys("n.diaspagados"));
		columns.add(new KeyedPojoColumn("clave", "Concepto", "Clave del concepto").setKeys("e.clave"));
		columns.add(new KeyedPojoColumn("descripcion", "Descripción", "Descripción del concepto").setKeys("e.descripcion"));
		columns.add(new KeyedPojoColumn("satClave", "SAT", "Código agrupador del SAT").setKeys("e.satclave"));
		columns.add(new KeyedPojoColumn("importeGravado", "Gravado", "Importe gravado", FormatUtils.MillionFormatSixDigits).setKeys("e.importegravado"));
		columns.add(new KeyedPojoColumn("importeExento", "Exento", "Importe Exento", FormatUtils.MillionFormatSixDigits).setKeys("e.importeexento"));
		columns.add(new KeyedPojoColumn("ingresoFechaExpedicion", "Fecha CFDI", "Fecha de expedición del CFDI", FormatUtils.SimpleDateFormat).setKeys("i.fechaexpedicion"));
		// Serie/Folio carries two keys because the column stands for two fields at once.
		columns.add(new KeyedPojoColumn("ingresoSerieFolio", "Serie/Folio", "Serie/Folio del CFDI").setKeys("i.serie", "i.folio"));
		columns.add(new KeyedPojoColumn("ingresoUuid", "UUID", "Folio fiscal del CFDI").setKeys("i.uuid"));
		final var table = new PojoTable(PercepcionConsultaDto.class, columns.toArray(new PojoColumn[columns.size()]), false, true);
		final var color1 = new Color(0xFFFF99);
		final var color2 = new Color(0xFF9999);
		final var color3 = new Color(0xCCFFCC);
		final var color4 = new Color(0x66FF66);
		// Four colors go to the cell colorer together with this panel; which color applies to
		// which cell is decided inside the colorer.
		table.setCellColorer(new DeduccionCellColorer(this, color1, color2, color3, color4));
		// The label starts at zero and is rewritten only by the selection listener below. It
		// therefore shows the sum of the selected rows, not of the whole list.
		final var headerLabel = new LabelWithValueHeaderLabel("Totales:", "Gravado=0, Exento=0, Total=0");
		table.addHeaderLabel(headerLabel);
		table.getSelectionModel().addListSelectionListener(new PercepcionTotalsListener(this, headerLabel));
		return table;
	}

	@Override
	protected List<FilterEntry> createFilters() {
		List<FilterEntry> filters = new ArrayList<>();
		// Filter keys match the column keys above, so a column and its filter address the same
		// field.
		filters.add(new FilterEntry("No.", new IntegerFilterProperty("em.numero", this)));
		filters.add(new FilterEntry("Empleado", new TextFilterProperty("p.nombre", this)));
		filters.add(new FilterEntry("Fecha Inicial", new RangeDateFilterProperty("n.fechainicialpago", this, 1)));
		filters.add(new FilterEntry("Fecha Final", new RangeDateFilterProperty("n.fechafinalpago", this, 1)));
		filters.add(new FilterEntry("Fecha de Pago", new RangeDateFilterProperty("n.fechapago", this, 1)));
		filters.add(new FilterEntry("Concepto", new TextFilterProperty("e.clave", this)));
		filters.add(new FilterEntry("Descripción", new TextFilterProperty("e.descripcion", this)));
		filters.add(new FilterEntry("Código SAT", new TextFilterProperty("e.satclave", this)));
		// Status starts preselected as Vigente; the other two options can be chosen from the
		// combo.
		final var status = new ComboFilterProperty("i.status", this, new Object[]{"Vigente", "Cancelado", "Pendiente"});
		status.setValue("Vigente");
		filters.add(new FilterEntry("Status", status));
		filters.add(new FilterEntry("UUID", new TextFilterProperty("i.uuid", this)));
		return filters;
	}

	@Override
	public void onShow() {
		// Registration follows the base class's show handling and is undone in onHide, so context
		// changes reset the list only while the panel is visible. Without the removal, the panel
		// would keep listening after being hidden, and a second show would register it twice.
		super.onShow();
		getContext().addPropertyChangeListener(this);
	}

	@Override
	public void onHide() {
		super.onHide();
		getContext().removePropertyChangeListener(this);
	}

	@Override
	public void propertyChange(PropertyChangeEvent event) {
		// Any context property change, whatever its name or value, discards the loaded data
		// through reset.
		reset();
	}

	@Override
	protected int countPojos(List conditions) {
		return getService().countPercepciones(conditions);
	}

	@Override
	protected List sortPojos(List orderings, List conditions, int deep, int start) {
		// The service takes start before deep, the reverse of this method's own parameter order.
		return getService().findPercepciones(orderings, conditions, start, deep);
	}

	@Override
	protected AbstractDto prepare(AbstractDto abstractDto) {
		return prepare((PercepcionConsultaDto)abstractDto);
	}

	@Override
	protected AbstractDto getDto() {
		return getSelected();
	}
}
