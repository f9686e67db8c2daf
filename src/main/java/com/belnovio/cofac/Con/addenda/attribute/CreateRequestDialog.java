/*
 * Collects the parameters of a new download request: a company, the kind of documents (issued or
 * received) and a date-time range. The dialog works from the injected session, the per-company
 * call scope in AppContext, a catalog DAO and the preloaded company list. createContent lays out
 * the fields and chains Enter from one to the next, isAccepted shows the dialog, and the getters
 * read the values afterwards. onConfirm checks that the chosen company has the required
 * authentication setting before it validates the range.
 */
package com.belnovio.cofac.Con.addenda.attribute;

import com.belnovio.cofac.report.CatalogoDao;
import com.belnovio.cofac.report.DataAccess;
import com.belnovio.cofac.Con.base.FormDialog;
import com.belnovio.cofac.spring.context.AppContext;
import com.belnovio.cofac.update.UpdateBase;
import com.belnovio.cofac.ui.AutoCompletePanel;
import com.belnovio.cofac.ui.DateTimePanel2;
import com.belnovio.cofac.dto.global.EmpresaDto;
import com.belnovio.common.util.GuiUtils;
import com.belnovio.swing.table.DefaultPojoColumn;
import com.belnovio.swing.table.model.PojoColumn;

import java.awt.Window;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.util.List;
import java.util.Optional;

import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JPanel;

import net.miginfocom.swing.MigLayout;

import org.apache.commons.lang3.StringUtils;

public class CreateRequestDialog extends FormDialog {
    UpdateBase session;
    AppContext authService;
    DataAccess companyService;
    CatalogoDao credentialService;
    List<EmpresaDto> companies;
    AutoCompletePanel<EmpresaDto> companyPicker;
    JComboBox typeCombo;
    DateTimePanel2 fromDatePicker;
    DateTimePanel2 toDatePicker;

    public CreateRequestDialog(Window parent, UpdateBase session, AppContext authService, DataAccess dataAccess, CatalogoDao dao,
                               List<EmpresaDto> companies) {
        super(parent);
        this.session = session;
        this.authService = authService;
        this.companyService = dataAccess;
        this.credentialService = dao;
        this.companies = companies;
        setTitle("Crear Solicitud");
        setFormTitle("Crear Nueva Solicitud");
        setFormDescription("Los campos con asterico (*) son obligatorios");
    }

    @Override protected JComponent createContent() {
        // The picker lists RFC, alias and legal-name columns, and shows the chosen company as "RFC
        // - alias".
        companyPicker = new AutoCompletePanel<>(EmpresaDto.class, companies, new PojoColumn[]{
            new DefaultPojoColumn("rfc", "RFC", "Registro Federal de Contribuyentes").setSize("100"),
            new DefaultPojoColumn("alias", "Alias", "Alias de la empresa").setSize("400"),
            new DefaultPojoColumn("nombre", "Razón Social", "Razón Social").setSize("400")
        }, (t) -> String.format("%s - %s", t.getRfc(), t.getAlias()));
        typeCombo = GuiUtils.createAutocompletionComboBox();
        fromDatePicker = new DateTimePanel2();
        // The default range covers the last month up to the end of yesterday. If today is the
        // 15th, from is the 15th of the previous month at 00:00 and to is the 14th at 23:59:59,
        // because the start of today minus one second falls on the day before.
        fromDatePicker.setDateTime(LocalDate.now().minusMonths(1).atStartOfDay());
        toDatePicker = new DateTimePanel2();
        toDatePicker.setDateTime(LocalDate.now().atStartOfDay().minusSeconds(1));
        // Received documents are offered only when the license is pdv or contabilidad; any other
        // license gets just "Emitidos", which index 0 then selects.
        if (session.getLicense().isPdv() || session.getLicense().isContabilidad()) {
            typeCombo.addItem("Emitidos");
            typeCombo.addItem("Recibidos");
        } else {
            typeCombo.addItem("Emitidos");
        }
        typeCombo.setSelectedIndex(0);
        JPanel panel = new JPanel(new MigLayout("insets 10", "[]5[400!]"));
        panel.add(GuiUtils.createBoldLabel("Empresa (*)"), "al r");
        panel.add(companyPicker, "growx, wrap");
        panel.add(GuiUtils.createBoldLabel("Importar CFDI's (*)"));
        panel.add(typeCombo, "w 100!, wrap");
        panel.add(GuiUtils.createBoldLabel("Fecha Desde (*)"), "al r");
        panel.add(fromDatePicker, "growx, wrap");
        panel.add(GuiUtils.createBoldLabel("Fecha Hasta (*)"), "al r");
        panel.add(toDatePicker, "growx, wrap 15");
        panel.add(createAcceptCancelPanel(), "span, growx 0, al c");
        // Enter moves through the company search, the type editor, the from date and the to date,
        // then lands on the accept button, in that order.
        bindEnterNavigation(companyPicker.getSearchField(), typeCombo);
        bindEnterNavigation((JComponent) typeCombo.getEditor().getEditorComponent(), fromDatePicker.getDatePicker());
        bindEnterNavigation(fromDatePicker.getDatePicker(), toDatePicker.getDatePicker());
        bindEnterNavigation(toDatePicker.getDatePicker(), getAcceptButton());
        return panel;
    }

    public boolean isAccepted() {
        return showDialog();
    }

    public EmpresaDto getSelectedCompany() {
        return companyPicker.getValue();
    }

    public String getSelectedType() {
        return (String) typeCombo.getSelectedItem();
    }

    public LocalDateTime getFromDate() {
        return fromDatePicker.getLocalDateTime();
    }

    public LocalDateTime getToDate() {
        return toDatePicker.getLocalDateTime();
    }

    @Override protected void onConfirm() {
        EmpresaDto company = Optional.ofNullable(getSelectedCompany())
            .orElseThrow(() -> new RuntimeException("La empresa es requerida"));
        try {
            // The catalog lookup is made between startIsolatedCall with the company id and
            // endIsolatedCall. The finally block makes sure the scope is closed even when the
            // lookup or the check throws.
            authService.startIsolatedCall(company.getId());
            // The value is trimmed to null first, so a missing or blank entry fails the comparison
            // just like any text other than "Con Fiel".
            if (!"Con Fiel".equals(StringUtils.trimToNull(credentialService.nombrePorClave("__045__")))) {
                throw new RuntimeException("La empresa seleccionada no tiene configurado como método de autentificación 'FIEL'");
            }
        } finally {
            authService.endIsolatedCall();
        }
        LocalDateTime fromDate = Optional.ofNullable(getFromDate())
            .orElseThrow(() -> new RuntimeException("La fecha 'desde' es requerida"));
        LocalDateTime toDate = Optional.ofNullable(getToDate())
            .orElseThrow(() -> new RuntimeException("La fecha 'hasta' es requerida"));
        // Equal from and to dates pass; only a start strictly later than the end is rejected.
        if (fromDate.isAfter(toDate)) {
            throw new RuntimeException("La fecha 'desde' debe ser menor que la fecha 'hasta'");
        }
    }
}
