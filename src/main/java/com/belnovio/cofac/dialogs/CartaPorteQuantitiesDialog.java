/*
 * Lets the user split one merchandise quantity across origin and destination location pairs, with
 * running totals. createContent builds three read-only amount fields (total, distributed,
 * remaining) and a table backed by the merchandise's existing quantities. The add, edit and remove
 * actions call addDistribution, editDistribution and deleteDistribution. Each of these changes the
 * table rows and then calls updateTotals, which keeps remaining equal to total minus the sum of
 * the rows. The remaining amount is what QuantityDialog is offered as available, and
 * getDistributions returns the rows as the result.
 */
package com.belnovio.cofac.dialogs;

import com.belnovio.cofac.util2.CfdiReportUtils;
import com.belnovio.common.util.NumericUtils;
import static com.belnovio.cofac.util2.CfdiReportUtils.pojoTableRows;
import static com.belnovio.cofac.util2.CfdiReportUtils.subtractAmounts;
import static com.belnovio.cofac.util2.CfdiReportUtils.sumAmounts;
import static com.belnovio.cofac.util2.SwingHelper.deleteSelectedRows;
import static com.belnovio.common.util.GuiUtils.createButton;
import static com.belnovio.common.util.GuiUtils.createSimpleLabel;
import static com.belnovio.common.util.GuiUtils.reporteForm;
import static com.belnovio.common.util.GuiUtils.setReadOnly;
import static com.belnovio.common.util.NumericUtils.ZERO;

import com.belnovio.cofac.Con.base.FormDialog;
import com.belnovio.cofac.dto.empresa.support.extra.cartaporte20.CartaPorte20MercanciaCantidadExtra;
import com.belnovio.cofac.dto.empresa.support.extra.cartaporte20.CartaPorte20UbicacionExtra;
import com.belnovio.cofac.dto.empresa.support.extra.cartaporte30.CartaPorte30MercanciaExtra;
import com.belnovio.common.swing.components.BigDecimalTextField;
import com.belnovio.common.util.FormatUtils;
import com.belnovio.common.util.GuiUtils;
import com.belnovio.swing.table.DefaultPojoColumn;
import com.belnovio.swing.table.LocalListPojoDataSource;
import com.belnovio.swing.table.PojoTable;
import com.belnovio.swing.table.helper.CellRendererFactory;
import com.belnovio.swing.table.model.PojoColumn;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Window;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.ListSelectionModel;

import net.miginfocom.swing.MigLayout;

import org.apache.commons.lang3.ObjectUtils;

/**
 * Distribuye la cantidad de una mercancia entre pares de origen y destino.
 */
public class CartaPorteQuantitiesDialog extends FormDialog {

	/**
	 * merchandise must be non-null because its description is read here for the title.
	 */
	public CartaPorteQuantitiesDialog(Window owner, List<CartaPorte20UbicacionExtra> locations, CartaPorte30MercanciaExtra merchandise) {
		super(owner);
		this.locations = locations;
		this.merchandise = merchandise;
		setTitle("Cantidades para " + merchandise.getDescripcion());
		setFormTitle("Indicar la distribución de cantidades cuando hay mas de un origen o destino");
		setFormDescription("Los campos con asterisco (*) son requeridos");
	}
	
	@Override
	protected JComponent createContent() {
		totalQuantity = GuiUtils.createBigDecimal(10, 6, FormatUtils.MillionFormatSixDigits);
		distributedQuantity = GuiUtils.createBigDecimal(10, 6, FormatUtils.MillionFormatSixDigits);
		remainingQuantity = GuiUtils.createBigDecimal(10, 6, FormatUtils.MillionFormatSixDigits);
		
		table = new PojoTable(CartaPorte20MercanciaCantidadExtra.class,
				new PojoColumn[] {
					new DefaultPojoColumn("origen", "Origen", "Ubicación origen"),
					new DefaultPojoColumn("destino", "Destino", "Ubicación destino"),
					new DefaultPojoColumn("cantidad", "Cantidad", CellRendererFactory.of(FormatUtils.MillionFormatSixDigits))
				},
				false,
				true);
		table.getSelectionModel().setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);
		table.setPreferredScrollableViewportSize(new Dimension(100, 50));
		// A null quantities list is replaced by a new empty list, so the table always has a data
		// source.
		table.getPojoModel().setDataSource(new LocalListPojoDataSource(ObjectUtils.firstNonNull(merchandise.getCantidades(), new ArrayList<>())));
		final JScrollPane scrollPane = new JScrollPane(table);
		// Must follow the JScrollPane construction: that constructor makes the viewport the
		// table's parent, and before it the parent is null.
		table.getParent().setBackground(Color.white);

		// Defaults assume nothing is distributed yet; the block below overrides them when the
		// merchandise already has quantities.
		totalQuantity.setValue(merchandise.getCantidad());
		distributedQuantity.setValue(ZERO);
		remainingQuantity.setValue(merchandise.getCantidad());
		
		// For example, a total of 10 with existing rows of 4 and 3.5 shows 7.5 distributed and 2.5
		// remaining.
		if (merchandise.getCantidades() != null && merchandise.getCantidades().size() > 0) {
			BigDecimal distributed = 
					merchandise.getCantidades()
					.stream()
					.map(q -> q.getCantidad())
					.reduce(ZERO, (a, b) -> sumAmounts(a, b));
			distributedQuantity.setValue(distributed);
			remainingQuantity.setValue(subtractAmounts(merchandise.getCantidad(), distributed));
		}
		
		JPanel actionPanel = new JPanel(new MigLayout("insets 10"));
		actionPanel.add(reporteForm(createButton(new AddAction(this))));
		actionPanel.add(reporteForm(createButton(new EditQuantityAction(this))));
		actionPanel.add(reporteForm(createButton(new RemoveAction(this))));
		
		// Three label/field pairs share the first row, each field fixed at 100 pixels wide; the
		// table row is fixed at 200 pixels high.
		JPanel panel = new JPanel(new MigLayout("insets 10", "[]5[100!] 20 []5[100!] 20 []5[100!]", "[]3[]3[200!]15[]"));
		panel.add(createSimpleLabel("Cantidad Total"));
		panel.add(setReadOnly(totalQuantity), "growx");
		panel.add(createSimpleLabel("Cantidad Distribuida"));
		panel.add(setReadOnly(distributedQuantity), "growx");
		panel.add(createSimpleLabel("Cantidad Por Distribuir"));
		panel.add(setReadOnly(remainingQuantity), "growx, wrap");
		panel.add(actionPanel, "span, al l, wrap");
		panel.add(scrollPane, "span, grow, wrap");
		panel.add(createAcceptCancelPanel(), "span, growx 0, gaptop 15, al c");
		bindEnterNavigation(totalQuantity, getAcceptButton());
		bindEnterNavigation(distributedQuantity, getAcceptButton());
		bindEnterNavigation(remainingQuantity, getAcceptButton());
		return panel;
	}
	
	public boolean open() {
		return showDialog();
	}
	
	/**
	 * Reads the current table rows, which reflect every add, edit and delete made in this dialog.
	 */
	public List<CartaPorte20MercanciaCantidadExtra> getDistributions() {
		return pojoTableRows(table);
	}
	
	/**
	 * Recomputes from all rows rather than adjusting by a delta, so insert, replace and delete all
	 * stay consistent through this one method.
	 */
	private void updateTotals() {
		BigDecimal distributed = 
				CfdiReportUtils.<CartaPorte20MercanciaCantidadExtra>pojoTableRows(table)
				.stream()
				.map(q -> q.getCantidad())
				.reduce(ZERO, (a, b) -> sumAmounts(a, b));
		distributedQuantity.setValue(distributed);
		remainingQuantity.setValue(subtractAmounts(merchandise.getCantidad(), distributed));
	}
	
	final void addDistribution() {
		// The current remaining amount is passed as the quantity available to the new row.
		QuantityDialog dialog = new QuantityDialog(this, locations, remainingQuantity.getValue());
		// The row is built and inserted only when loadExtra returns true; only the identifiers of
		// the chosen locations are stored.
		if (dialog.loadExtra(null)) {
			CartaPorte20MercanciaCantidadExtra extra = new CartaPorte20MercanciaCantidadExtra();
			extra.setOrigen((dialog.getOrigin().getIdentificador()));
			extra.setDestino(dialog.getDestination().getIdentificador());
			extra.setCantidad(dialog.getQuantity());
			table.getPojoModel().insertPojo(extra);
			updateTotals();
		}
	}
	
	final void editDistribution() {
		int selectedRow = table.getSelectedRow();
		CartaPorte20MercanciaCantidadExtra extra = (CartaPorte20MercanciaCantidadExtra) table.getPojoModel().getPojo(selectedRow); 
		// La cantidad disponible incluye la que ya tiene asignada el renglon
		BigDecimal quantity = sumAmounts(remainingQuantity.getValue(), extra.getCantidad()); 
		// With 2.5 remaining and a selected row holding 3, the dialog is offered 5.5.
		QuantityDialog dialog = new QuantityDialog(this, locations, quantity);
		if (dialog.loadExtra(extra)) {
			extra.setOrigen(dialog.getOrigin().getIdentificador());
			extra.setDestino(dialog.getDestination().getIdentificador());
			extra.setCantidad(dialog.getQuantity());
			// The same object is updated in place and then put back at its original row index.
			table.getPojoModel().replacePojo(extra, selectedRow);
			updateTotals();
		}
	}

	/**
	 * Removes every selected row at once, then recomputes both totals.
	 */
	final void deleteDistribution() {
		deleteSelectedRows(table);	
		updateTotals();
	}
	
	/**
	 * Passed to each QuantityDialog as the choices for origin and destination.
	 */
	List<CartaPorte20UbicacionExtra> locations;
	CartaPorte30MercanciaExtra merchandise;
	
	BigDecimalTextField totalQuantity;
	BigDecimalTextField distributedQuantity;
	BigDecimalTextField remainingQuantity;
	PojoTable table;

}
