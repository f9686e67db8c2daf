/*
 * Lets the user pick pending CFDI cancellation requests from a table and either confirm or reject
 * them. The list passed to the constructor feeds a multi-selection table, and the button row
 * offers reject, cancel and confirm. Reject calls setMotivo, which runs confirm() and then stores
 * the motive; onConfirm refuses an empty selection. After showSelection returns, the caller reads
 * getMotivo for the choice and getUuids for the folios of the selected rows.
 */
package com.belnovio.cofac.dialogs;

import com.belnovio.cofac.dto.empresa.support.SolicitudCancelacionDto;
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
import java.util.List;
import java.util.stream.Collectors;

import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.ListSelectionModel;

import net.miginfocom.swing.MigLayout;

import com.belnovio.cofac.Con.base.FormDialog;

public class SolicitudesProcesoDialog extends FormDialog {

    /**
     * Requests shown in the table, handed to a LocalListPojoDataSource in createContent.
     */
    List<SolicitudCancelacionDto> solicitudes;
    PojoTable<SolicitudCancelacionDto> tabla;
    /**
     * Set by setMotivo; it stays null until a call to setMotivo gets past confirm().
     */
    String motivo;

    public SolicitudesProcesoDialog(Window owner, List<SolicitudCancelacionDto> solicitudes) {
        super(owner);
        this.solicitudes = solicitudes;

        setTitle("Solicitudes en Proceso");
        setFormTitle("Seleccione una o varias solicitudes y presione Confirmar o Rechazar");
        setFormDescription("Mantenga presionada la tecla Control mientas da clic sobre los CFDIs para seleccionar dos o más");
    }

    @Override
    protected JComponent createContent() {
        tabla = new PojoTable<>(SolicitudCancelacionDto.class,
                new PojoColumn[]{
                    new DefaultPojoColumn("serieFolio", "Serie/Folio"),
                    new DefaultPojoColumn("uuid", "UUID", "Folio fiscal"),
                    new DefaultPojoColumn("proveedor", "Proveedor", "Nombre del proveedor"),
                    new DefaultPojoColumn("proveedorRfc", "RFC", "RFC del proveedor"),
                    new DefaultPojoColumn("fechaExpedicion", "Fecha Expedición", "Fecha de expedición del CFDI",
                            CellRendererFactory.of(FormatUtils.FullDateTimeSecsFormat)),
                    new DefaultPojoColumn("fechaSolicitud", "Fecha Solicitud", "Fecha de solicitud de la cancelación",
                            CellRendererFactory.of(FormatUtils.FullDateTimeSecsFormat)),
                    new DefaultPojoColumn("total", "Total", "Monto total del CFDI",
                            CellRendererFactory.of(FormatUtils.MillionFormat)),
                    new DefaultPojoColumn("motivoCancelacion", "Motivo", "Motivo de cancelación"),
                    new DefaultPojoColumn("uuidSustitucion", "Sustitución", "Folio de sustitución")
                },
                false, true);
        // Multiple-interval selection lets Control-click pick rows that are not next to each
        // other, as the form description tells the user.
        tabla.getSelectionModel().setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);
        // A small preferred viewport keeps the table from imposing its own size, so the panel's
        // 800 by 250 growing cell decides the visible area.
        tabla.setPreferredScrollableViewportSize(new Dimension(100, 50));
        tabla.getPojoModel().setDataSource(new LocalListPojoDataSource(solicitudes));
        JScrollPane scrollPane = new JScrollPane(tabla);
        // This must follow the JScrollPane constructor, because only then is the table's parent
        // the viewport; its white background fills the space below the last row.
        tabla.getParent().setBackground(Color.white);
        JPanel contentPanel = new JPanel(new MigLayout("insets 10",
                "[800,grow]",
                "[250,grow]15[]"));
        contentPanel.add(scrollPane, "grow, wrap");
        contentPanel.add(createAcceptCancelPanel(), "al c");
        return contentPanel;
    }

    /**
     * Replaces the usual accept/cancel pair with reject, cancel and confirm buttons,
     * spaced 40 apart.
     */
    @Override
    protected JPanel createAcceptCancelPanel() {
        JPanel panel = new JPanel(new MigLayout("insets 0",
                "[]40[]40[]"));
        panel.add(GuiUtils.reporteForm(GuiUtils.createButton(new RejectAction(this))));
        panel.add(GuiUtils.reporteForm(GuiUtils.createButton(getCancelAction())));
        panel.add(GuiUtils.reporteForm(GuiUtils.createButton(new ConfirmCancelAction(this))));
        return panel;
    }

    /**
     * Returns showDialog's result; read getMotivo and getUuids afterwards.
     */
    public boolean showSelection() {
        return showDialog();
    }

    public String getMotivo() {
        return this.motivo;
    }

    @Override
    protected void onConfirm() {
        // An empty selection blocks confirmation, and the exception message gives the reason.
        if (tabla.getSelectedRowCount() == 0)
            throw new RuntimeException("No existen CFDI's seleccionados");
    }

    void setMotivo(String motivo) {
        // confirm() runs before the assignment, so if it throws, the motive keeps its previous
        // value.
        confirm();
        this.motivo = motivo;
    }

    public List<String> getUuids() {
        // Maps each selected request to its UUID, in the order getSelectedPojos yields them.
        return tabla.getSelectedPojos().stream().map(SolicitudCancelacionDto::getUuid).collect(Collectors.toList());
    }
}
