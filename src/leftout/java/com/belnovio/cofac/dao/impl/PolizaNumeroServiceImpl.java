/*
 * Hands out póliza numbers and edit marks by means of rows in poliza_numero. The funcion column
 * holds "ownerId:Apartado" for a reserved number or "ownerId:Editando" for an edit mark, in which
 * case numero holds the póliza id. clearReservations empties the table once after the bean is
 * initialised, so no row outlives a restart. reserveNumber and lockForEdit each run under their
 * own monitor, which orders callers within this instance only, while releaseReservation and
 * unlockEdit delete the matching rows.
 */
package com.belnovio.cofac.dao.impl;

import com.belnovio.cofac.ingreso.QueryDaoSupport;
import com.belnovio.cofac.dao.api.service.ContabilidadDao;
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

@SuppressWarnings({ "unchecked", "rawtypes" })
public class PolizaNumeroServiceImpl extends QueryDaoSupport implements ContabilidadDao {
	
	// Separate monitors let reservations and edit marks proceed independently of each other.
	private final Object reservaLock = new Object();
	private final Object editLock = new Object();
	
	@Autowired
	private EmpresaDataContext empresaDataContext;
	
	@PostConstruct
	public void clearReservations() {
		executeUpdate(Query.delete("poliza_numero"));
	}
	
	@Override
    public int reserveNumber(int ownerId, String thread, Date fecha, int tipo, String modo, int numero) {
        Assert.hasText(thread, "El id para apartar el número es inválido");
        Assert.notNull(fecha, "La fecha es inválida");
        // ejercicio is the year of fecha; periodo is its month from 1 to 12 when modo is "Periodo"
        // and 0 otherwise, so a fecha in March gives 3.
        Calendar cal = DateUtils.getCalendar();
        cal.setTime(fecha);
        int ejercicio = cal.get(Calendar.YEAR);
        int periodo =  "Periodo".equals(modo) ? cal.get(Calendar.MONTH)+1 : 0;
        
        synchronized (reservaLock) {
        	String funcion = Integer.toString(ownerId) + ":" + "Apartado";
	        if( 0 == numero) {
	        	// With numero 0 the search starts after the highest stored number and skips this
	        	// owner's consecutive reservations; for example, max 10 with reservations 11, 12
	        	// and 14 gives 13. With periodo 0 the periodo restriction is omitted, so
	        	// reservations in any period count.
	        	int max = empresaDataContext.polizaDao().getMaxNumero(ejercicio,tipo,periodo);
	        	Query query = Query.select("poliza_numero")
	        			.setProjection(Projections.property("numero"))
	        			.add(Restrictions.eq("ejercicio", ejercicio))
	        			.add(Restrictions.eq("tipo", tipo))
	        			.add(Restrictions.eq("funcion", funcion))
	        			.add(Restrictions.gt("numero", max))
	        			.orderAsc("numero");
	        	if ( periodo>0 ) {
	        		query.add(Restrictions.eq("periodo", periodo));
	        	}
	        	List<Integer> ocupados = queryIntegers(query);
	        	while ( ocupados.contains(max+1)) {
	        		max++;
	        	}
	        	numero=max+1;
	        } else {
	        	// For an explicit number, 0 is returned without inserting when this owner has
	        	// already reserved it, so a 0 result means refusal.
	        	Query query = Query.select("poliza_numero")
	        			.setProjection(Projections.count("*","count"))
	        			.add(Restrictions.eq("funcion", funcion))
	        			.add(Restrictions.eq("tipo", tipo))
	        			.add(Restrictions.eq("ejercicio", ejercicio))
	        			.add(Restrictions.eq("numero", numero));
	        	if ( periodo>0 ) {
	        		query.add(Restrictions.eq("periodo", periodo));
	        	}
	        	int count = queryInt(query);
	        	if( count > 0 ) {
	        		return 0;
	        	}
	        }
	        
	        // The row records thread so releaseReservation can remove all reservations of one
	        // thread and owner together.
	        executeUpdate(Query.insert("poliza_numero")
	        		.addValue("thread", thread)
	        		.addValue("ejercicio", ejercicio)
	        		.addValue("periodo", periodo)
	        		.addValue("tipo", tipo)
	        		.addValue("funcion", funcion)
	        		.addValue("numero", numero));
	        return numero;
        }
    }

	@Override
	public void releaseReservation(int ownerId, String thread) {
		executeUpdate(Query.delete("poliza_numero")
				.add(Restrictions.eq("thread", thread))
    			.add(Restrictions.eq("funcion", Integer.toString(ownerId) + ":" + "Apartado"))
				);
	}

	@Override
	public boolean lockForEdit(int ownerId, int polizaId) {
		Assert.isTrue(polizaId>0,"El id de la póliza es inválido");
		synchronized (editLock) {
			String funcion = Integer.toString(ownerId) + ":" + "Editando";
			Query query = Query.select("poliza_numero")
					.setProjection(Projections.count("*","count"))
					.add(Restrictions.eq("funcion", funcion))
					.add(Restrictions.eq("numero", polizaId))
					;
			int count = queryInt(query);
			if( count > 0 ) {
				return true;
			}
			
			executeUpdate(Query.insert("poliza_numero")
        		.addValue("thread", "")
        		.addValue("ejercicio", 0)
        		.addValue("periodo", 0)
        		.addValue("tipo", 0)
        		.addValue("funcion", funcion)
        		.addValue("numero", polizaId)
        		);
			
			return false;
		}
	}

	@Override
	public void unlockEdit(int ownerId, int polizaId) {
		executeUpdate(Query.delete("poliza_numero")
			.add(Restrictions.eq("funcion", Integer.toString(ownerId) + ":" + "Editando"))
			.add(Restrictions.eq("numero", polizaId))
			);
	}}
