/*
 * On each reload, unless CfdiReportUtils reports dev mode, it selects companies and then generated
 * CFDIs whose notificado column is null. It hands each one to the AppService notifier and stamps
 * notificado with the current time only after the notifier call returns. Rows whose notification
 * fails keep a null notificado, so the next reload picks them up again. Companies are processed
 * before CFDIs.
 */
package com.belnovio.cofac.config.store;

import com.belnovio.cofac.dao2.CacheReloader;
import com.belnovio.cofac.dao.BaseQueryDao;
import com.belnovio.cofac.service.rowmapper.CfdiGeneradoDtoMapper;
import com.belnovio.cofac.service.rowmapper.EmpresaDtoMapper;
import com.belnovio.cofac.dto.global.CfdiGeneradoDto;
import com.belnovio.cofac.dto.global.EmpresaDto;
import com.belnovio.cofac.facade2.AppService;
import com.belnovio.cofac.util2.CfdiReportUtils;
import com.belnovio.cofac.spring.main.GlobalDataContext;
import com.belnovio.querier.Query;
import com.belnovio.querier.projection.Projections;
import com.belnovio.querier.restriction.Restrictions;

import java.util.Date;
import java.util.List;

import org.apache.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * Aplica todas las notificaciones pendientes, es decir:
 * 1. Nuevas empresas: Cada empresa nueva con notificación pendiente se notificará y marcará como procesada.
 * 2. Nuevos CFDI: Cada CFDI encontrado con notificación pendiente se notificará y marcará como procesado.
 */
public class PendingNotificationJob extends BaseQueryDao implements CacheReloader {

    static final Logger logger = Logger.getLogger(PendingNotificationJob.class);
    static final int ONE=1;

    @Autowired
    GlobalDataContext globalDataContext;

    @Autowired
    AppService cfdiNotifier;

    @Override
    public void reload() {
        // In dev mode nothing is queried or notified.
        if(CfdiReportUtils.isDevMode()) return;

        List<EmpresaDto> PENDING_ACCOUNTS = queryList(Query.select("empresa")
                .setProjection(Projections.createList()
                        .add(Projections.property("id"))
                        .add(Projections.property("alias"))
                        .add(Projections.property("rfc"))
                        .add(Projections.property("nombre"))
                        .add(Projections.property("inactiva")))
                .add(Restrictions.isNull("notificado"))
                , new EmpresaDtoMapper());
        if(PENDING_ACCOUNTS.size() > 0) {
            for (EmpresaDto data : PENDING_ACCOUNTS) {
                // A failure for one company is printed and the loop moves on; that company stays
                // pending.
                try {
                    cfdiNotifier.createCompany(data);
                    Date today = new Date();
                    // The stamp is written only after createCompany returns, so a notified company
                    // is not selected again.
                    executeUpdate2(Query.update("empresa")
                            .addValue("notificado", today)
                            .add(Restrictions.eq("id", data.getId())));
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        }

        // Pending CFDIs are processed oldest emission date first.
        List<CfdiGeneradoDto> PENDING_CFDIS = queryList(Query.select("cfdigenerado")
                .setProjection(Projections.createList()
                        .add(Projections.property("uuid"))
                        .add(Projections.property("empresa_id","empresaId"))
                        .add(Projections.property("rfcemisor", "rfcEmisor"))
                        .add(Projections.property("nombreemisor", "nombreEmisor"))
                        .add(Projections.property("rfcreceptor", "rfcReceptor"))
                        .add(Projections.property("nombrereceptor", "nombreReceptor"))
                        .add(Projections.property("fechaemision", "fechaEmision"))
                        .add(Projections.property("fechacertificacion", "fechaCertificacion"))
                        .add(Projections.property("total"))
                        .add(Projections.property("efecto"))
                        .add(Projections.property("status"))
                        .add(Projections.property("notificado"))
                        .add(Projections.property("nomina"))
                        .add(Projections.property("trs")))
                .add(Restrictions.isNull("notificado"))
                .sortAsc("fechaemision")
                , new CfdiGeneradoDtoMapper());
        if(PENDING_CFDIS.size() > 0) {
            for (CfdiGeneradoDto data : PENDING_CFDIS) {
                try {
                    cfdiNotifier.createGeneratedCfdi(data);
                    Date today = new Date();
                    executeUpdate2(Query.update("cfdigenerado")
                            .addValue("notificado", today)
                            .add(Restrictions.eq("uuid", data.getUuid())));
                } catch (Exception ex) {
                    // Unlike companies, a CFDI failure is rethrown and stops the remaining CFDIs.
                    // Those already stamped in this run stay stamped.
                    ex.printStackTrace();
                    throw new RuntimeException(ex);
                }
            }
        }
    }
}
