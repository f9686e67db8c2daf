/*
 * Reserves poliza numbers and marks polizas under edit, using rows in poliza_numero tagged with
 * "<empresaId>:Apartado" or "<empresaId>:Editando" in the funcion column. Reservations record the
 * calling thread id, so setPrefix can release all of them for that thread, and setActive removes
 * an edit mark. Each read-then-insert sequence runs under one of two monitors on this instance.
 * The table is emptied when the bean is initialised, so no reservation or edit mark survives a
 * restart.
 */
package com.belnovio.cofac.config.store;

import com.belnovio.cofac.dao2.SecuenciaDao;
import com.belnovio.cofac.dao.BaseQueryDao;
import com.belnovio.cofac.spring.main.EmpresaDataContext;
import com.belnovio.common.util.DateUtils;
import com.belnovio.querier.Query;
import com.belnovio.querier.projection.Projections;
import com.belnovio.querier.restriction.Restrictions;

import java.util.Calendar;
import java.util.Date;
import java.util.List;

import javax.annotation.PostConstruct;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.util.Assert;

/**
 * Clase que implementa las interfaces responsables de reservar folio con base de datos
 */
public class PolizaNumberReservation extends BaseQueryDao implements SecuenciaDao {

    /**
     * Separate monitors let folio reservation and edit checks run without blocking each other.
     */
    private final Object reserveLock = new Object();
    private final Object editLock = new Object();

    @Autowired
    private EmpresaDataContext empresaDataContext;

    @PostConstruct
    public void clearReservations() {
        // Deletes every row at startup, for all companies and both kinds of mark.
        executeUpdate2(Query.delete("poliza_numero"));
    }

    @Override
    public int reserveFolio(int empresaId, String thread, Date fecha, int tipo, String periodicidad, int folio){
        Assert.hasText(thread,"El id para apartar el número es inválido");
        Assert.notNull(fecha,"La fecha es inválida");

        Calendar cal = DateUtils.getCalendar();
        cal.setTime(fecha);
        int ejercicio=cal.get(Calendar.YEAR);
        // The month is 1–12 only for "Periodo"; otherwise it is 0, and the period filter below is
        // left out.
        int periodo= "Periodo".equals(periodicidad)?cal.get(Calendar.MONTH)+1:0;
        synchronized (reserveLock){
            String funcion=Integer.toString(empresaId)+":"+"Apartado";
            int nuevo=folio;
            if(nuevo==0) {
                // Starts from the highest saved poliza number and skips numbers already reserved
                // above it. Example: ultimo 10 and reserved [11, 12, 14] advance ultimo to 12,
                // giving nuevo 13.
                int ultimo = empresaDataContext.polizaDao().findMaxNumero(ejercicio, tipo, periodo);
                Query query = Query.select("poliza_numero")
                        .setProjection(Projections.property("numero"))
                        .add(Restrictions.eq("ejercicio", ejercicio))
                        .add(Restrictions.eq("tipo", tipo))
                        .add(Restrictions.eq("funcion", funcion))
                        .add(Restrictions.gt("numero", ultimo))
                        .sortAsc("numero");
                if(periodo>0)
                    query.add(Restrictions.eq("periodo", periodo));
                List<Integer> usados = queryIntegers(query);
                // Avanza mientras el siguiente número ya esté apartado
                while (usados.contains(ultimo+1))
                    ultimo++;
                nuevo=ultimo+1;
            } else {
                // An explicit folio is accepted unless it is already reserved for the same
                // company, type, year and period. In that case 0 is returned and nothing is
                // inserted.
                Query query = Query.select("poliza_numero")
                        .setProjection(Projections.count("*","count"))
                        .add(Restrictions.eq("funcion", funcion))
                        .add(Restrictions.eq("tipo", tipo))
                        .add(Restrictions.eq("ejercicio", ejercicio))
                        .add(Restrictions.eq("numero", nuevo));
                if(periodo>0)
                    query.add(Restrictions.eq("periodo", periodo));
                if(queryInt(query)>0)
                    return 0;
            }
            // The thread id is stored so that setPrefix can later release this reservation.
            executeUpdate2(Query.insert("poliza_numero")
                    .addValue("thread", thread)
                    .addValue("ejercicio", ejercicio)
                    .addValue("periodo", periodo)
                    .addValue("tipo", tipo)
                    .addValue("funcion", funcion)
                    .addValue("numero", nuevo));
            return nuevo;
        }
    }

    @Override
    public void setPrefix(int empresaId, String thread) {
        executeUpdate2(Query.delete("poliza_numero")
                .add(Restrictions.eq("thread", thread))
                .add(Restrictions.eq("funcion", Integer.toString(empresaId)+":"+"Apartado")));
    }

    @Override
    public boolean checkActive(int empresaId, int polizaId) {
        Assert.isTrue(polizaId>0,"El id de la póliza es inválido");
        synchronized (editLock) {
            String funcion=Integer.toString(empresaId)+":"+"Editando";
            // The first caller for a poliza gets false and leaves a mark. Later callers get true
            // until setActive removes it. The unused columns are filled with "" and zeros.
            if(queryInt(Query.select("poliza_numero")
                    .setProjection(Projections.count("*", "count"))
                    .add(Restrictions.eq("funcion", funcion))
                    .add(Restrictions.eq("numero", polizaId)))>0) {
                return true;
            } else {
                executeUpdate2(Query.insert("poliza_numero")
                        .addValue("thread", "")
                        .addValue("ejercicio", 0)
                        .addValue("periodo", 0)
                        .addValue("tipo", 0)
                        .addValue("funcion", funcion)
                        .addValue("numero", polizaId));
                return false;
            }
        }
    }

    @Override
    public void setActive(int empresaId, int polizaId) {
        executeUpdate2(Query.delete("poliza_numero")
                .add(Restrictions.eq("funcion", Integer.toString(empresaId)+":"+"Editando"))
                .add(Restrictions.eq("numero", polizaId)));
    }
}
