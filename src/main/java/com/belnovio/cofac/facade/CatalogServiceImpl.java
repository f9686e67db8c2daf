/*
 * Serves generic read-only catalog queries by looking up which CatalogDao bean handles a given DTO
 * class and forwarding the call to it. setApplicationContext stores the Spring context and fills
 * the class-to-DAO-type map, so it must run before any query method; until then the map is null
 * and every query fails. Each query resolves its DAO through getDao and returns that DAO's result
 * unchanged. findPageContent combines a count with one page of rows to work out the number of
 * pages.
 */
package com.belnovio.cofac.facade;

import com.belnovio.cofac.cfdi.repository.SolicitudDescargaSatRepository;
import com.belnovio.cofac.config.IncomeDao;
import com.belnovio.cofac.config.persistence.dao.sat.SatDocumentDao;
import com.belnovio.cofac.payroll.LoanMovementService;
import com.belnovio.cofac.payroll.PayrollEntryService;
import com.belnovio.cofac.payroll.PayrollLoanDao;
import com.belnovio.cofac.report.GenericQuerier;
import com.belnovio.cofac.dto.empresa.IngresoDto;
import com.belnovio.cofac.dto.empresa.nominas.MovimientoNominaDto;
import com.belnovio.cofac.dto.empresa.nominas.NominaDto;
import com.belnovio.cofac.dto.empresa.nominas.PrestamoNominaDto;
import com.belnovio.cofac.dto.empresa.sat.DocumentoSatDto;
import com.belnovio.cofac.dto.global.cfdi.SolicitudDescargaSatDto;
import com.belnovio.common.querier.Filter;
import com.belnovio.common.querier.Order;
import com.belnovio.common.querier.PageContent;
import com.belnovio.querier.jdbc.CatalogDao;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;
import org.springframework.transaction.annotation.Transactional;

/**
 * Declared on the class, so every public method runs in a read-only Spring transaction when it is
 * called through a Spring proxy. This means the count and page queries in findPageContent run
 * inside one transaction.
 */
@Transactional(readOnly = true)
public class CatalogServiceImpl implements GenericQuerier, ApplicationContextAware {

    Logger logger = Logger.getLogger(CatalogServiceImpl.class);

    private ApplicationContext applicationContext;
    /**
     * Keys are DTO classes and values are bean types fetched by type, so each mapped type needs
     * exactly one matching bean in the context.
     */
    private Map<Class, Class<? extends CatalogDao>> daoByEntity;

    @Override
    public void setApplicationContext(ApplicationContext applicationContext) {
        this.applicationContext = applicationContext;
        // The map is rebuilt on each call, so the six entries below are the only classes the
        // querier accepts.
        this.daoByEntity = new HashMap<>();
        daoByEntity.put( DocumentoSatDto.class , SatDocumentDao.class );
        daoByEntity.put( NominaDto.class , PayrollEntryService.class );
        daoByEntity.put( IngresoDto.class , IncomeDao.class );
        daoByEntity.put( PrestamoNominaDto.class , PayrollLoanDao.class );
        daoByEntity.put( MovimientoNominaDto.class , LoanMovementService.class );
        daoByEntity.put( SolicitudDescargaSatDto.class , SolicitudDescargaSatRepository.class );
    }

    /**
     * A class that is not in the map fails with IllegalArgumentException before the context is
     * used, and a null class throws NullPointerException while the message is built. The cast is
     * unchecked, so only the map entry ties the DAO's element type to T.
     */
    private <T> CatalogDao<T> getDao(Class<T> clazz) {
        if( ! daoByEntity.containsKey(clazz) ) {
            throw new IllegalArgumentException("La clase '" + clazz.getName() + "' no esta registrada como gen\u00e9rica para CatalogDao");
        }
        return ( CatalogDao<T> ) applicationContext.getBean( daoByEntity.get(clazz) );
    }

    @Override
    public <T> int countByFilters(Class<T> clazz, List<Filter> filters) {
        logger.debug("### getCount");
        return getDao(clazz).getCount(filters);
    }

    @Override
    public <T> List<T> findAll(Class<T> clazz) {
        logger.debug("### getList");
        return getDao(clazz).getList();
    }

    @Override
    public <T> List<T> findByFilters(Class<T> clazz, List<Filter> filters) {
        logger.debug("### getList");
        return getDao(clazz).getList(filters);
    }

    @Override
    public <T> List<T> findOrdered(Class<T> clazz, List<Filter> filters, List<Order> orders) {
        logger.debug("### getList");
        return getDao(clazz).getList(filters, orders);
    }

    @Override
    public <T> List<T> findRange(Class<T> clazz, List<Filter> filters, List<Order> orders, int pageSize, int pageNumber) {
        logger.debug("### getList");
        return getDao(clazz).getList(filters, orders, pageSize, pageNumber);
    }

    @Override
    public <T> T findOne(Class<T> clazz, List<Filter> filters) {
        logger.debug("### getOne");
        return getDao(clazz).getOne(filters);
    }

    @Override
    public <T> T findFirstOrdered(Class<T> clazz, List<Filter> filters, List<Order> orders) {
        logger.debug("### getOne");
        return getDao(clazz).getOne(filters, orders);
    }

    @Override
    public <T> T findById(Class<T> clazz, int id) {
        logger.debug("### getOneById");
        return getDao(clazz).getOneById(id);
    }

    @Override
    public <T> PageContent<T> findPageContent(Class<T> clazz, List<Filter> cfdiEmisorFilters, List<Order> cfdiEmisorOrders, int pageNumber, int pageSize) {
        logger.debug("### getPage");
        CatalogDao dao = getDao(clazz);
        // The total comes from a separate count query that uses the same filters; the orders
        // affect only the list.
        int count = dao.getCount( cfdiEmisorFilters );
        // Passes pageSize before pageNumber, as findRange does, which is the reverse of this
        // method's own parameter order.
        List<T> data = dao.getList( cfdiEmisorFilters, cfdiEmisorOrders, pageSize, pageNumber );
        // a partial last page still counts as a page
        int pages = count / pageSize;
        if( (count % pageSize) > 0 ) pages++;
        return new PageContent<T>( data , pages , count );
    }

}
