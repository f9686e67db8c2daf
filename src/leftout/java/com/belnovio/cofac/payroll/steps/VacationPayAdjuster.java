/*
 * Marks a vacation premium payment as paid in a calculation and refreshes the premium's paid-day
 * total. Run sends three statements through the template, each scoped to the context's company:
 * update the payment, sum the days of the premium's payments with a positive amount, then store
 * that sum on the premium. The first update must come first so the sum sees the new amount.
 */
package com.belnovio.cofac.payroll.steps;

import com.belnovio.cofac.payroll2.PayrollRecordSink;
import com.belnovio.cofac.dto.empresa.nominas.PagoPrimaVacacionalDto;
import com.belnovio.common.util.NumericUtils;
import com.belnovio.querier.Query;
import com.belnovio.querier.projection.Projections;
import com.belnovio.querier.restriction.Restrictions;
import com.belnovio.cofac.spring.context.AppContext;

import java.math.BigDecimal;

import org.springframework.jdbc.core.JdbcTemplate;

public class VacationPayAdjuster extends AbstractPayrollStep {

    AppContext context;
    PagoPrimaVacacionalDto dto;
    BigDecimal importe;

    public VacationPayAdjuster(AppContext context, PagoPrimaVacacionalDto dto, BigDecimal importe) {
        this.context = context;
        this.dto = dto;
        this.importe = importe;
    }

    public PagoPrimaVacacionalDto getDto() {
        return dto;
    }

    @Override
    public void run(JdbcTemplate template, PayrollRecordSink sink, int calculoId) {
        Query query;
        // A positive amount set here is what makes this row count in the sum below; zero or
        // negative leaves it out.
        query = Query.update(context.getCompanyId(), "pagoprimavacacional")
                .addValue("importepago", importe)
                .addValue("calculopago_id", calculoId)
                .add(Restrictions.eq("id", dto.getId()));
        template.update(query.getSql(), query.getArgs(), query.getTypes());

        // Recompute the paid days of the vacation premium from its paid payments
        query = Query.select(context.getCompanyId(), "pagoprimavacacional as e")
                .setProjection(Projections.sum("e.diaspago", "valor"))
                .add(Restrictions.eq("e.primavacacional_id", dto.getPrimaVacacionalId()))
                .add(Restrictions.gt("e.importepago", NumericUtils.ZERO));
        BigDecimal diasPagados = template.queryForObject(query.getSql(), query.getArgs(), query.getTypes(), BigDecimal.class);
        // SQL SUM over no matching rows gives null, e.g. when no payment of the premium has a
        // positive amount, so zero days is stored instead.
        if (diasPagados == null) {
            diasPagados = BigDecimal.ZERO;
        }

        query = Query.update(context.getCompanyId(), "primavacacional")
                .addValue("diaspagados", diasPagados)
                .add(Restrictions.eq("id", dto.getPrimaVacacionalId()));
        template.update(query.getSql(), query.getArgs(), query.getTypes());
    }
}
