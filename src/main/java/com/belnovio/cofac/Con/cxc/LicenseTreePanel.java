/*
 * Shows the installed licenses as a tree table and refreshes their consumed stamp counts.
 * createComponent reads the license list under __501__ and the per-code consumed stamps under
 * __502__ from the company service. It groups licenses under their parent code, fills a
 * CofacTreeTableModel and wraps it in a LicenseTreeTable with an update button.
 * updateLicenseTimbres either replaces both stored keys with a fresh copy from the app service, or
 * asks for the consumed count of the selected row and writes it into __502__ and the row. It reads
 * licenseTable, so createComponent must run first.
 */
package com.belnovio.cofac.Con.cxc;

import com.belnovio.cofac.Con.actions.AbstractController;
import com.belnovio.cofac.partidas.table.CofacTreeTableModel;
import com.belnovio.cofac.dto.global.LicenciaDto;
import com.belnovio.cofac.dto.tree.LicenciaTreeNode;
import com.belnovio.cofac.util2.VentaJsonUtils;
import com.belnovio.common.util.GuiUtils;
import com.belnovio.common.util.LocalDateUtils;
import com.belnovio.swing.table.DefaultPojoColumn;
import com.belnovio.swing.table.helper.CellRendererFactory;
import com.jgoodies.forms.factories.DefaultComponentFactory;

import java.awt.Color;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.Month;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.swing.JComponent;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.ListSelectionModel;
import javax.swing.SwingConstants;
import javax.swing.tree.TreePath;
import javax.swing.tree.TreeSelectionModel;

import net.miginfocom.swing.MigLayout;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.tuple.Pair;
import org.jdesktop.swingx.JXTreeTable;
import org.json.JSONObject;

/**
 * Provides access to license settings
 */
public class LicenseTreePanel extends AbstractController {

    JXTreeTable licenseTable;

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
        // __501__ holds a JSON list of licenses, and __502__ maps a license code to its consumed
        // stamp count.
        String licenciasJson = getCompanyService().findNameToken("__501__");
        JSONObject timbresJson = getCompanyService().findJsonObjectByName("__502__");

        List<LicenciaDto> licencias = VentaJsonUtils.readJsonParametric(getObjectMapper(),
                licenciasJson, List.class, LicenciaDto.class);

        // Column order fixes the indices used by the renderers below. Indices 3, 4 and 6 are the
        // installation, start and expiry dates, and 8 to 12 are the stamp counts.
        CofacTreeTableModel model = new CofacTreeTableModel(LicenciaTreeNode.class, Arrays.asList(
                new DefaultPojoColumn("codigo",
                        "Código",
                        "Código de instalación de la licencia"),
                new DefaultPojoColumn("tipo",
                        "Tipo",
                        "Tipo de licencia"),
                new DefaultPojoColumn("modulos",
                        "Módulos",
                        "Módulos activados en la licencia"),
                new DefaultPojoColumn("instalacion",
                        "Instalación",
                        "Fecha de instalación de la licencia"),
                new DefaultPojoColumn("comienzo",
                        "Inicio",
                        "Fecha de inicio de vigencia"),
                new DefaultPojoColumn("duracion",
                        "Duración",
                        "Duración de la licencia"),
                new DefaultPojoColumn("vencimiento",
                        "Término",
                        "Fecha de término de vigencia"),
                new DefaultPojoColumn("status",
                        "Status"),
                new DefaultPojoColumn("timbresFac",
                        "T. Fac",
                        "Timbres incluidos por módulo de facturación"),
                new DefaultPojoColumn("timbresPdv",
                        "T. Pdv",
                        "Timbres incluidos por módulo punto de venta"),
                new DefaultPojoColumn("timbresNom",
                        "T. Nom",
                        "Timbres incluidos por módulo de nóminas"),
                new DefaultPojoColumn("timbresConsumidos",
                        "Consumidos",
                        "Timbres consumidos en la licencia"),
                new DefaultPojoColumn("timbresDisponibles",
                        "Disponibles",
                        "Timbres disponibles en la licencia"),
                new DefaultPojoColumn("distribuidor",
                        "Distribuidor",
                        "Nombre de su distribuidor")));

        List<LicenciaDto> raices = new ArrayList<>();
        Map<String, List<LicenciaDto>> mapa = new HashMap<>();

        // Agrupa las licencias hijas bajo el código de su licencia padre
        for (LicenciaDto licencia : licencias) {
            if (StringUtils.isBlank(licencia.getPadre())) {
                // Roots are inserted at index 0, so they appear in the reverse of their JSON
                // order. Children keep their JSON order within each list.
                raices.add(0, licencia);
            } else {
                if (!mapa.containsKey(licencia.getPadre())) {
                    mapa.put(licencia.getPadre(), new ArrayList<LicenciaDto>());
                }
                mapa.get(licencia.getPadre()).add(licencia);
            }
        }

        // Children whose parent code matches no root are never added to the tree.
        for (LicenciaDto licencia : raices) {
            LicenciaTreeNode node;
            if (mapa.containsKey(licencia.getCodigo())) {
                // The group lists the root first and then its children. ultima is the last child
                // listed and supplies the modules and stamp allowances. Type, dates, duration and
                // distributor come from the root.
                List<LicenciaDto> grupo = new ArrayList<>();
                grupo.add(licencia);
                grupo.addAll(mapa.get(licencia.getCodigo()));
                LicenciaDto ultima = grupo.get(grupo.size() - 1);

                node = new LicenciaTreeNode();
                // For example, a root with two children shows "3 códigos".
                node.setCodigo(String.format("%s códigos", grupo.size()));
                node.setTipo(licencia.getTipo());
                node.setModulos(ultima.getModulos());
                node.setInstalacion(licencia.getInstalacion());
                node.setComienzo(licencia.getComienzo());
                node.setVencimiento(licencia.getVencimiento());
                node.setDuracion(String.format("%s %s", licencia.getDuracion(), licencia.getUnidad()));
                node.setTimbresFac(ultima.getTimbresFac());
                node.setTimbresPdv(ultima.getTimbresPdv());
                node.setTimbresNom(ultima.getTimbresNom());
                // Consumed stamps are looked up by the root's code, and optInt yields 0 when the
                // code is absent. With allowances of 100, 50 and 0 and 30 consumed, 120 are
                // available.
                node.setTimbresConsumidos(timbresJson.optInt(licencia.getCodigo()));
                node.setTimbresDisponibles(node.getTimbresFac() + node.getTimbresPdv() + node.getTimbresNom() - node.getTimbresConsumidos());
                node.setDistribuidor(licencia.getDistribuidor());
                // If the current time is before the root's expiry the status is "Vigente";
                // otherwise it is "Expirada".
                node.setStatus(LocalDateTime.now().isBefore(node.getVencimiento()) ? "Vigente" : "Expirada");

                // Every group member, the root included, becomes a leaf. Dates, duration and stamp
                // balances are cleared on the leaves so only the group row shows them.
                for (LicenciaDto hija : grupo) {
                    LicenciaTreeNode child = new LicenciaTreeNode(hija);
                    child.setComienzo(null);
                    child.setVencimiento(null);
                    child.setDuracion(null);
                    child.setTimbresConsumidos(null);
                    child.setTimbresDisponibles(null);
                    node.add(child);
                }
            } else {
                // A license without children is updated directly on its DTO before it is wrapped
                // in a node.
                licencia.setTimbresConsumidos(timbresJson.optInt(licencia.getCodigo()));
                licencia.setTimbresDisponibles(licencia.getTimbresFac() + licencia.getTimbresPdv() + licencia.getTimbresNom() - licencia.getTimbresConsumidos());
                node = new LicenciaTreeNode(licencia);
                node.setStatus(LocalDateTime.now().isBefore(licencia.getVencimiento()) ? "Vigente" : "Expirada");
            }

            model.getRootNode().add(node);
        }

        licenseTable = new LicenseTreeTable(this, model, model);

        licenseTable.setRootVisible(false);
        licenseTable.setShowsRootHandles(true);
        licenseTable.setShowHorizontalLines(true);
        licenseTable.setShowVerticalLines(true);
        // Single selection in both the row and the tree selection models means
        // updateLicenseTimbres works on exactly one path.
        licenseTable.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        licenseTable.getTreeSelectionModel().setSelectionMode(TreeSelectionModel.SINGLE_TREE_SELECTION);
        // Setting the three icons to null leaves tree rows without folder or leaf icons.
        licenseTable.setOpenIcon(null);
        licenseTable.setClosedIcon(null);
        licenseTable.setLeafIcon(null);

        licenseTable.getColumnModel().getColumn(3).setCellRenderer(CellRendererFactory.of(LocalDateUtils.FullDateTimeFormat));
        licenseTable.getColumnModel().getColumn(4).setCellRenderer(CellRendererFactory.of(LocalDateUtils.FullDateTimeFormat));
        licenseTable.getColumnModel().getColumn(6).setCellRenderer(CellRendererFactory.of(LocalDateUtils.FullDateTimeFormat));
        licenseTable.getColumnModel().getColumn(8).setCellRenderer(CellRendererFactory.ofAlignment(SwingConstants.CENTER));
        licenseTable.getColumnModel().getColumn(9).setCellRenderer(CellRendererFactory.ofAlignment(SwingConstants.CENTER));
        licenseTable.getColumnModel().getColumn(10).setCellRenderer(CellRendererFactory.ofAlignment(SwingConstants.CENTER));
        licenseTable.getColumnModel().getColumn(11).setCellRenderer(CellRendererFactory.ofAlignment(SwingConstants.CENTER));
        licenseTable.getColumnModel().getColumn(12).setCellRenderer(CellRendererFactory.ofAlignment(SwingConstants.CENTER));

        JScrollPane scroll = new JScrollPane(licenseTable);
        // Once the table is wrapped, its parent is the scroll pane's viewport, so the empty area
        // below the rows is painted white.
        licenseTable.getParent().setBackground(Color.white);
        JPanel buttonPanel = new JPanel(new MigLayout("insets 0"));
        buttonPanel.add(GuiUtils.reporteForm(GuiUtils.createButton(new UpdateStampAction(this))));

        // The last row holds the table at a 200 px preferred height. The button panel spans three
        // rows beside the note labels.
        JPanel panel = new JPanel(new MigLayout("insets 10",
                "[]10[500,fill,grow]",
                "[][][][][200,fill,grow]"));
        panel.add(DefaultComponentFactory.getInstance().createSeparator("Licencias CoFac Instaladas"), "span, growx, wrap 10");
        panel.add(GuiUtils.createSimpleLabel("Nota: Los timbres consumidos no se actualizan automáticamente, debe seleccionar la licencia y presionar 'Actualizar'."));
        panel.add(buttonPanel, "al l, spany 3, aligny top, wrap");
        panel.add(GuiUtils.createSimpleLabel("Solo se actualizan licencias que su fecha de vencimiento es mayor al 20 de mayo del 2024, fecha en que CoFac"), "wrap");
        panel.add(GuiUtils.createSimpleLabel("entró en el modo de timbrado con PAC y dejó de utilizar/mantener el mecanismo de timbrado con el SAT."), "wrap");
        panel.add(scroll, "span, grow, hmin 100");
        return panel;
    }

    /**
     * Permite la actualización de timbres consumidos por licencias.
     */
    final void updateLicenseTimbres(final boolean all, final boolean updatable, final boolean hasEntitle) {
        // The full reload is offered only when all three flags hold. Any other combination updates
        // just the selected row.
        if (all && updatable && hasEntitle) {
            // The dialog is OK/Cancel, and JOptionPane.OK_OPTION equals YES_OPTION, so pressing OK
            // passes this test.
            if (JOptionPane.showConfirmDialog(getWindow(), "¿Desea consultar al servidor de licencias por todas sus licencias nuevamente?", "Confirmación",
                    JOptionPane.OK_CANCEL_OPTION, JOptionPane.QUESTION_MESSAGE) == JOptionPane.YES_OPTION) {
                // The left side of the pair is the license list, serialized and stored under
                // __501__. The right side is the stamps object, stored under __502__. These are
                // the two keys createComponent reads, but the table is not rebuilt here, hence the
                // message asking the user to reopen the screen.
                Pair licenciasData = getAppService().getLicenses();
                String licenciasJson = VentaJsonUtils.toJsonString(getObjectMapper(), licenciasData.getLeft());
                getCompanyService().setText("__501__", licenciasJson);
                getCompanyService().setJsonObject("__502__", (JSONObject) licenciasData.getRight());

                JOptionPane.showMessageDialog(getWindow(), "Todas las licencias han sido reemplazadas, cierre y abra la pantalla para ver el cambio",
                        "Información", JOptionPane.INFORMATION_MESSAGE);
            }
        } else {
            // Relies on a selected row. The last component of the path is that row's node, either
            // a group or a leaf.
            TreePath path = licenseTable.getPathForRow(licenseTable.getSelectedRow());
            LicenciaTreeNode node = (LicenciaTreeNode) path.getLastPathComponent();

            // The date limits apply unless both updatable and hasEntitle hold. An expiry before
            // the cutoff date in the code is refused, and so is an expiry more than a year before
            // now. For example, a license that ended thirteen months ago is refused, while one
            // that ended eleven months ago passes this check.
            if (!updatable || !hasEntitle) {
                if (node.getVencimiento().toLocalDate().isBefore(LocalDate.of(2024, Month.MAY, 20))) {
                    throw new RuntimeException("La licencia seleccionada no se encuentra en el periodo donde se tuvo timbrado ilimitado con el PAC");
                }
                LocalDateTime limitDate = LocalDateTime.now().minusYears(1);
                if (node.getVencimiento().isBefore(limitDate)) {
                    throw new RuntimeException("El periodo para actualizar la cantidad de timbres usados en la licencia ha terminado (un año atrás a partir de hoy)");
                }
            }

            String codigo = node.getCodigo();

            // A group row's code is the text "N códigos", so its first child supplies the real
            // code. That child is the root license itself, which matches the key createComponent
            // used for consumed stamps.
            if (node.getChildCount() > 0) {
                codigo = node.getChildAt(0).getCodigo();
            }

            int timbresUsados = getAppService().getLicenseTimbresConsumed(codigo);

            // Storage and the row change only when the server count differs. __502__ is re-read
            // here so the entries for other codes are kept when the object is saved back.
            if (node.getTimbresConsumidos() != timbresUsados) {
                JSONObject timbresJson = getCompanyService().findJsonObjectByName("__502__");
                timbresJson.put(codigo, timbresUsados);
                getCompanyService().setJsonObject("__502__", timbresJson);
                node.setTimbresConsumidos(timbresUsados);
                // Available stamps are recomputed with the new count, for example 150 allowed and
                // 40 used gives 110. The model is then notified through valueForPathChanged for
                // this path.
                node.setTimbresDisponibles(node.getTimbresFac() + node.getTimbresPdv() + node.getTimbresNom() - timbresUsados);
                ((CofacTreeTableModel) licenseTable.getTreeTableModel()).valueForPathChanged(path, node);
            }

            // The count is reported whether or not it changed.
            JOptionPane.showMessageDialog(getWindow(), String.format("Los timbres utilizados son: %s", timbresUsados), "Información", JOptionPane.INFORMATION_MESSAGE);
        }
    }
}
