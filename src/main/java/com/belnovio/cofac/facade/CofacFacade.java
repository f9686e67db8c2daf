/*
 * Routes the program's global data work (archived files, configuration entries, certificates,
 * fiscal and payroll tables, SAT catalogs, mail accounts, remote-access grants and generic
 * queries) to the DAOs held by the injected GlobalDataContext, fetching the DAO on every call.
 * Most methods log a debug marker, sometimes their arguments, then make one DAO call and return
 * its result unchanged. No method calls another method of this class, and nothing catches or
 * converts exceptions. Write methods mostly carry Spring's @Transactional, so a call through the
 * Spring proxy opens a transaction or joins the caller's, while reads and a few writes carry none.
 * The only state is the logger and the two injected fields, so ordering matters only where a
 * caller pairs calls, as with existsPair and markPair.
 */
package com.belnovio.cofac.facade;

import com.belnovio.cofac.report.DataAccess;
import com.belnovio.cofac.update.UpdateBase;
import com.belnovio.cofac.dto.common.ArchivoDto;
import com.belnovio.cofac.dto.common.ConceptoNominaDto;
import com.belnovio.cofac.dto.common.ConfiguracionDto;
import com.belnovio.cofac.dto.common.PeriodoNominaDto;
import com.belnovio.cofac.dto.empresa.nominas.support.EmpleadoEventoDtoSupport;
import com.belnovio.cofac.dto.empresa.support.ContraseniaEventoDtoSupport;
import com.belnovio.cofac.dto.global.AddendaDto;
import com.belnovio.cofac.dto.global.Articulo69Dto;
import com.belnovio.cofac.dto.global.AuditoriaDto;
import com.belnovio.cofac.dto.global.CertificadoPacDto;
import com.belnovio.cofac.dto.global.CertificadoSatDto;
import com.belnovio.cofac.dto.global.CfdiGeneradoDto;
import com.belnovio.cofac.dto.global.CsdEmitidoDto;
import com.belnovio.cofac.dto.global.CuentaCorreoDto;
import com.belnovio.cofac.dto.global.CuentaCorreoEmpresaDto;
import com.belnovio.cofac.dto.global.CuentaCorreoEmpresaUsuarioDto;
import com.belnovio.cofac.dto.global.EmpresaDto;
import com.belnovio.cofac.dto.global.FoliosCfdEmitidoDto;
import com.belnovio.cofac.dto.global.LeyendaFiscalDto;
import com.belnovio.cofac.dto.global.LicenciaDto;
import com.belnovio.cofac.dto.global.MonedaDto;
import com.belnovio.cofac.dto.global.RegistroImportacionDto;
import com.belnovio.cofac.dto.global.RemotoCategoriaDto;
import com.belnovio.cofac.dto.global.RemotoDto;
import com.belnovio.cofac.dto.global.RemotoEmpresaDto;
import com.belnovio.cofac.dto.global.RemotoSerieDto;
import com.belnovio.cofac.dto.global.UmaDto;
import com.belnovio.cofac.dto.global.cfdi.CodigoAgrupadorSatDto;
import com.belnovio.cofac.dto.global.cfdi.CodigoPostalSatDto;
import com.belnovio.cofac.dto.global.cfdi.CodigoTransporteAereoSatDto;
import com.belnovio.cofac.dto.global.cfdi.ColoniaSatDto;
import com.belnovio.cofac.dto.global.cfdi.ConfigAutotransporteSatDto;
import com.belnovio.cofac.dto.global.cfdi.DerechosDePasoSatDto;
import com.belnovio.cofac.dto.global.cfdi.EstacionSatDto;
import com.belnovio.cofac.dto.global.cfdi.FraccionArancelariaSatDto;
import com.belnovio.cofac.dto.global.cfdi.LocalidadSatDto;
import com.belnovio.cofac.dto.global.cfdi.MaterialPeligrosoSatDto;
import com.belnovio.cofac.dto.global.cfdi.MunicipioSatDto;
import com.belnovio.cofac.dto.global.cfdi.NumAutorizacionAgenteNavieroSatDto;
import com.belnovio.cofac.dto.global.cfdi.ProductoServicioCartaPorteSatDto;
import com.belnovio.cofac.dto.global.cfdi.ProductoServicioSatDto;
import com.belnovio.cofac.dto.global.cfdi.SolicitudDescargaSatDto;
import com.belnovio.cofac.dto.global.cfdi.SubtipoRemolqueSatDto;
import com.belnovio.cofac.dto.global.cfdi.UnidadMedidaSatDto;
import com.belnovio.cofac.dto.global.cfdi.UnidadPesoSatDto;
import com.belnovio.cofac.dto.global.fiscal.DiaFestivoDto;
import com.belnovio.cofac.dto.global.fiscal.InpcDto;
import com.belnovio.cofac.dto.global.fiscal.IsrAnualDto;
import com.belnovio.cofac.dto.global.fiscal.IsrProvisionesDto;
import com.belnovio.cofac.dto.global.fiscal.IsrRetencionesDto;
import com.belnovio.cofac.dto.global.fiscal.SalarioMinimoDto;
import com.belnovio.cofac.dto.global.fiscal.SubsidioEmpleo2024Dto;
import com.belnovio.cofac.dto.global.fiscal.SubsidioEmpleoDto;
import com.belnovio.cofac.dto.global.fiscal.TablaVacacionesDto;
import com.belnovio.cofac.dto.global.fiscal.TipoCambioDto;
import com.belnovio.cofac.dto.global.fiscal.UmiDto;
import com.belnovio.cofac.spring.main.GlobalDataContext;
import com.belnovio.cofac.util.SystemIdentifiers;
import com.belnovio.common.querier.Filter;
import com.belnovio.common.querier.Order;
import com.belnovio.querier.Query;

import java.math.BigDecimal;
import java.time.Duration;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.YearMonth;
import java.util.Date;
import java.util.List;

import org.apache.commons.collections.Closure;
import org.apache.log4j.Logger;
import org.json.JSONArray;
import org.json.JSONObject;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.jdbc.core.RowMapper;
import org.springframework.security.core.Authentication;
import org.springframework.transaction.annotation.Transactional;

/**
 * Delegates every global data operation to the matching DAO of the global data context.
 */
public class CofacFacade implements DataAccess {

    /**
     * The logger is an instance field. Every debug line below builds its message by string
     * concatenation before the level check. So toString() runs on each logged argument on every
     * call, even when debug output is off.
     */
    Logger log = Logger.getLogger(CofacFacade.class);

    /**
     * Spring injects this field, so it stays null on an instance made with new. Every delegating
     * method would then throw NullPointerException on its first call.
     */
    @Autowired
    private GlobalDataContext globalDataContext;

    /**
     * Only findLicencia reads this field.
     */
    @Autowired
    private UpdateBase licenseProvider;

    /**
     * Not transactional. The Authentication object goes to the remote DAO as given, and the caller
     * gets back whatever that DAO returns.
     */
    @Override
    public Authentication authenticate(Authentication authentication) {
        // Only the marker is logged, not the Authentication, so credentials inside it do not reach
        // the debug output from this method.
        log.debug("### authenticate");
        // Whatever the remote DAO's authenticate throws reaches the caller as is. Nothing here
        // catches or wraps it, so a failed authentication surfaces in whatever form that DAO
        // chooses.
        return globalDataContext.globalRemotoDao().authenticate(authentication);
    }

    @Override
    @Transactional
    public int storeBytes(String nombre, byte[] data) {
        log.debug("### crearArchivo");
        log.debug("# nombre: " + nombre);
        return globalDataContext.globalArchivoDao().saveBytes(nombre, data);
    }

    /**
     * This delete runs in its own transaction unless the caller already holds one, which it then
     * joins.
     */
    @Override
    @Transactional
    public void deleteById(int archivoId) {
        log.debug("### eliminarArchivo");
        log.debug("# archivoId: " + archivoId);
        // The id goes to the DAO as given. An id with no matching row still reaches deleteById,
        // and whether that is silent or an error is decided there.
        globalDataContext.globalArchivoDao().deleteById(archivoId);
    }

    /**
     * The three reads that follow share the archive id but call separate DAO methods: getArchivo
     * returns the dto, getArchivoXml a String and getArchivoData the raw bytes. None is
     * transactional, so a caller needing two of them gets no shared transaction from this class.
     */
    @Override
    public ArchivoDto getArchivo(int archivoId) {
        log.debug("### obtenerArchivo");
        return globalDataContext.globalArchivoDao().getArchivo(archivoId);
    }

    @Override
    public String getArchivoXml(int archivoId) {
        log.debug("### obtenerExt");
        return globalDataContext.globalArchivoDao().getArchivoXml(archivoId);
    }

    @Override
    public byte[] getArchivoData(int archivoId) {
        log.debug("### obtenerBytes");
        return globalDataContext.globalArchivoDao().getArchivoData(archivoId);
    }

    /**
     * Rows come back as untyped Object arrays, so callers depend on the column order the archive
     * DAO produces.
     */
    @Override
    public List<Object[]> listRows() {
        // findAllRaw takes no filter and no paging, so every row the DAO returns arrives in a
        // single list. With a large archive table that list can be large.
        return globalDataContext.globalArchivoDao().findAllRaw();
    }

    /**
     * Nothing is logged here, unlike storeBytes. The date and the bytes are passed through
     * unchanged.
     */
    @Override
    @Transactional
    public void saveBytesAt(int archivoId, Date fecha, byte[] data) {
        // Unlike storeBytes, the target row is named by the caller's archivoId and nothing is
        // returned. The caller already holds the id and gets no confirmation value back.
        globalDataContext.globalArchivoDao().saveBytesAt(archivoId, fecha, data);
    }

    /**
     * Not transactional, although it goes to the configuration DAO. It joins a caller's
     * transaction if one is active.
     */
    @Override
    public void flush() {
        // The debug marker reads setEncrypted while the call is the configuration DAO's reload.
        // When tracing this method in the log, search for that label rather than the method name.
        log.debug("### setEncrypted");
        // This is the one method here that asks the configuration DAO to reload. clearCache
        // further down calls reload on the synchronization DAO instead, so the two are not
        // interchangeable.
        globalDataContext.globalConfiguracionDao().reload();
    }

    /**
     * Each typed setter writes one value under nombre in its own transaction. A failure in a later
     * call leaves values from earlier calls committed, unless all of them run inside one outer
     * transaction. The value is not logged.
     */
    @Override
    @Transactional
    public void setInt(String nombre, int valor) {
        // putInt receives a primitive, so unlike the object-typed setters further down this one
        // cannot pass null. Read the value back with countByName, which calls getInt on the same
        // DAO.
        globalDataContext.globalConfiguracionDao().putInt(nombre, valor);
    }

    /**
     * Same transactional rule as setInt: one value per call, committed on its own.
     */
    @Override
    @Transactional
    public void setFlag(String nombre, boolean valor) {
        // The boolean is a primitive and cannot be null. Its read side is existsByName, which
        // returns getBoolean for the same name rather than testing whether the entry exists.
        globalDataContext.globalConfiguracionDao().putBoolean(nombre, valor);
    }

    /**
     * The text value is passed as given. No null or empty check is done here.
     */
    @Override
    @Transactional
    public void setText(String nombre, String valor) {
        // Read the value back with findNameToken, which calls the configuration DAO's getString
        // for the same name.
        globalDataContext.globalConfiguracionDao().putString(nombre, valor);
    }

    /**
     * java.util.Date is passed as given, with no conversion here. Its LocalDate and LocalDateTime
     * siblings follow below.
     */
    @Override
    @Transactional
    public void setDate(String nombre, Date valor) {
        // The read side is findDateByName, which calls getDate. The value is still a
        // java.util.Date, so its time part travels with it.
        globalDataContext.globalConfiguracionDao().putDate(nombre, valor);
    }

    /**
     * Each typed setter has a matching typed getter further down: setLocalDate pairs with
     * findLocalDateByName and setDateTime with findLocalDateTimeByName. A value should be read
     * back through the getter of the type it was written with.
     */
    @Override
    @Transactional
    public void setLocalDate(String nombre, LocalDate valor) {
        globalDataContext.globalConfiguracionDao().putLocalDate(nombre, valor);
    }

    @Override
    @Transactional
    public void setDateTime(String nombre, LocalDateTime valor) {
        globalDataContext.globalConfiguracionDao().putLocalDateTime(nombre, valor);
    }

    @Override
    @Transactional
    public void setDecimal(String nombre, BigDecimal valor) {
        // The BigDecimal keeps the scale the caller gave it, since no rounding or rescaling
        // happens here. For example, 1.50 reaches putBigDecimal as 1.50, not 1.5. It is read back
        // with findDecimalByName.
        globalDataContext.globalConfiguracionDao().putBigDecimal(nombre, valor);
    }

    /**
     * The JSONObject is handed over as the same reference the caller passed in.
     */
    @Override
    @Transactional
    public void setJsonObject(String nombre, JSONObject valor) {
        // Read back through findJsonObjectByName. Because the same reference is handed over,
        // changes the caller makes to the object after this call are not part of this method.
        globalDataContext.globalConfiguracionDao().putJsonObject(nombre, valor);
    }

    /**
     * The JSONArray is handed over as the same reference the caller passed in.
     */
    @Override
    @Transactional
    public void setJsonArray(String nombre, JSONArray valor) {
        globalDataContext.globalConfiguracionDao().putJsonArray(nombre, valor);
    }

    /**
     * Removal runs in its own transaction unless the caller already holds one.
     */
    @Override
    @Transactional
    public void removeKey(String nombre) {
        // Removes the entry by name in its own transaction. Any typed getter called later for that
        // name gets whatever the DAO returns for a missing entry.
        globalDataContext.globalConfiguracionDao().remove(nombre);
    }

    /**
     * The certificate dto and its file reach the DAO in one call inside one transaction. A runtime
     * exception that escapes rolls back both parts together.
     */
    @Override
    @Transactional
    public CertificadoSatDto attachSatFile(CertificadoSatDto dto, ArchivoDto archivoDto) {
        log.debug("### crearCertificadoSat");
        log.debug("# dto: " + dto);
        log.debug("# archivoDto: " + archivoDto);
        // Callers should use the returned dto, not the one they passed, for any value the DAO
        // fills in while attaching the file. The SAT certificate is later read back by its
        // unstructuredName through findCertificadoSat.
        return globalDataContext.globalCertificadoSatDao().attachFile(dto, archivoDto);
    }

    /**
     * The record is keyed by unstructuredName, not by a numeric id.
     */
    @Override
    @Transactional
    public void removeByName(String unstructuredName) {
        log.debug("### eliminarCertificadoSat");
        // unstructuredName is logged under the label serie. It is the same key findCertificadoSat
        // reads by, so a removed certificate can be confirmed gone through that lookup.
        log.debug("# serie: " + unstructuredName);
        globalDataContext.globalCertificadoSatDao().delete(unstructuredName);
    }

    /**
     * Same pairing as attachSatFile: dto and file go through in one transactional call.
     */
    @Override
    @Transactional
    public CertificadoPacDto attachPacFile(CertificadoPacDto dto, ArchivoDto archivoDto) {
        log.debug("### crearCertificadoPac");
        log.debug("# dto: " + dto);
        log.debug("# archivoDto: " + archivoDto);
        // The returned dto is the DAO's result. The PAC certificate is keyed by its serie string
        // in both removeByCode and findCertificadoPac further down.
        return globalDataContext.globalCertificadoPacDao().attachFile(dto, archivoDto);
    }

    /**
     * The record is keyed by the serie string.
     */
    @Override
    @Transactional
    public void removeByCode(String serie) {
        log.debug("### eliminarCertificadoPac");
        log.debug("# serie: " + serie);
        globalDataContext.globalCertificadoPacDao().delete(serie);
    }

    /**
     * The whole list and the Closure run in one transaction. A runtime exception escaping on any
     * element rolls back the elements already applied. Closure is the untyped Apache Commons
     * Collections interface, so the closure itself casts each element. The list is not logged.
     */
    @Override
    @Transactional
    public void applyToCsdEmitidos(List<CsdEmitidoDto> dtos, Closure closure) {
        log.debug("### importarCsdEmitido");
        // insertAll receives both the list and the closure, so the closure runs wherever and
        // whenever the DAO calls it, inside this transaction. Any work the closure does through
        // the same data source commits or rolls back with the inserts.
        globalDataContext.globalCsdEmitidoDao().insertAll(dtos, closure);
    }

    /**
     * Same all-or-nothing rule as applyToCsdEmitidos: one transaction for the whole list and the
     * Closure.
     */
    @Override
    @Transactional
    public void applyToFolios(List<FoliosCfdEmitidoDto> dtos, Closure closure) {
        log.debug("### importarFoliosCfdEmitido");
        // processFolios gets the list and the closure together. As with applyToCsdEmitidos, an
        // exception thrown from inside the closure that escapes the DAO rolls back the whole
        // batch.
        globalDataContext.globalFoliosCfdEmitidoDao().processFolios(dtos, closure);
    }

    /**
     * The ISR, subsidy, minimum-wage, UMA, UMI, holiday, exchange-rate, INPC and vacation-table
     * writes below each run in their own transaction. Each logs its dto or id at debug level. The
     * int this method returns is exactly what the DAO returns.
     */
    @Override
    @Transactional
    public int saveIsrRetencion(IsrRetencionesDto dto) {
        log.debug("### crearIsrRetenciones");
        log.debug("# dto: " + dto);
        return globalDataContext.globalIsrRetencionesDao().saveIsrRetencion(dto);
    }

    /**
     * Update and delete are separate calls, each committing on its own. Replacing a row by
     * deleting and then saving leaves a moment where neither version exists, unless the caller
     * wraps both in one transaction.
     */
    @Override
    @Transactional
    public void updateIsrRetencion(IsrRetencionesDto dto) {
        log.debug("### editarIsrRetenciones");
        log.debug("# dto: " + dto);
        globalDataContext.globalIsrRetencionesDao().updateIsrRetencion(dto);
    }

    @Override
    @Transactional
    public void deleteIsrRetencion(int isrRetencionesId) {
        // The id is logged before the DAO call. With debug on, a delete that then fails still
        // leaves its id in the log, which helps when tracing which row was involved.
        log.debug("### eliminarIsrRetenciones");
        log.debug("# isrRetencionesId: " + isrRetencionesId);
        globalDataContext.globalIsrRetencionesDao().deleteIsrRetencion(isrRetencionesId);
    }

    @Override
    @Transactional
    public int saveIsrProvision(IsrProvisionesDto dto) {
        // Same create shape as saveIsrRetencion. The dto is logged whole, then the provisions
        // DAO's int result is returned as is.
        log.debug("### crearIsrProvisiones");
        log.debug("# dto: " + dto);
        return globalDataContext.globalIsrProvisionesDao().saveIsrProvision(dto);

    }

    /**
     * The update is handed the dto as is. No check here that it refers to an existing row.
     */
    @Override
    @Transactional
    public void updateIsrProvision(IsrProvisionesDto dto) {
        log.debug("### editarIsrProvisiones");
        log.debug("# dto: " + dto);
        globalDataContext.globalIsrProvisionesDao().updateIsrProvision(dto);
    }

    @Override
    @Transactional
    public void deleteIsrProvision(int isrProvisionesId) {
        log.debug("### eliminarIsrProvisiones");
        log.debug("# isrProvisionesId: " + isrProvisionesId);
        globalDataContext.globalIsrProvisionesDao().deleteIsrProvision(isrProvisionesId);
    }

    /**
     * The annual ISR table repeats the create, update and delete trio of the two ISR tables above,
     * each call going to its own DAO with table-specific method names.
     */
    @Override
    @Transactional
    public int saveIsrAnual(IsrAnualDto dto) {
        log.debug("### crearIsrAnual");
        log.debug("# dto: " + dto);
        return globalDataContext.globalIsrAnualDao().saveIsrAnual(dto);
    }

    @Override
    @Transactional
    public void updateIsrAnual(IsrAnualDto dto) {
        log.debug("### editarIsrAnual");
        log.debug("# dto: " + dto);
        globalDataContext.globalIsrAnualDao().updateIsrAnual(dto);
    }

    @Override
    @Transactional
    public void deleteIsrAnual(int isrAnualId) {
        log.debug("### eliminarIsrAnual");
        log.debug("# isrAnualId: " + isrAnualId);
        globalDataContext.globalIsrAnualDao().deleteIsrAnual(isrAnualId);
    }

    /**
     * The employment-subsidy table uses the same trio. Its 2024 counterpart below has the same
     * shape but a separate DAO and dto type, so a change made here does not reach it.
     */
    @Override
    @Transactional
    public int saveSubsidioEmpleo(SubsidioEmpleoDto dto) {
        log.debug("### crearSubsidioEmpleo");
        log.debug("# dto: " + dto);
        return globalDataContext.globalSubsidioEmpleoDao().saveSubsidioEmpleo(dto);
    }

    @Override
    @Transactional
    public void updateSubsidioEmpleo(SubsidioEmpleoDto dto) {
        log.debug("### editarSubsidioEmpleo");
        log.debug("# dto: " + dto);
        globalDataContext.globalSubsidioEmpleoDao().updateSubsidioEmpleo(dto);
    }

    @Override
    @Transactional
    public void deleteSubsidioEmpleo(int subsidioEmpleoId) {
        log.debug("### eliminarSubsidioEmpleo");
        log.debug("# subsidioEmpleoId: " + subsidioEmpleoId);
        globalDataContext.globalSubsidioEmpleoDao().deleteSubsidioEmpleo(subsidioEmpleoId);
    }

    /**
     * This table has its own DAO, separate from the one used by saveSubsidioEmpleo.
     */
    @Override
    @Transactional
    public int saveSubsidioEmpleo2024(SubsidioEmpleo2024Dto dto) {
        log.debug("### crearSubsidioEmpleo2024");
        log.debug("# dto: " + dto);
        return globalDataContext.globalSubsidioEmpleo2024Dao().saveSubsidioEmpleo2024(dto);
    }

    @Override
    @Transactional
    public void updateSubsidioEmpleo2024(SubsidioEmpleo2024Dto dto) {
        log.debug("### editarSubsidioEmpleo2024");
        log.debug("# dto: " + dto);
        globalDataContext.globalSubsidioEmpleo2024Dao().updateSubsidioEmpleo2024(dto);
    }

    @Override
    @Transactional
    public void deleteSubsidioEmpleo2024(int subsidioEmpleo2024Id) {
        log.debug("### eliminarSubsidioEmpleo2024");
        log.debug("# subsidioEmpleo2024Id: " + subsidioEmpleo2024Id);
        globalDataContext.globalSubsidioEmpleo2024Dao().deleteSubsidioEmpleo2024(subsidioEmpleo2024Id);
    }

    /**
     * Minimum-wage rows follow the same create, update and delete pattern, each committing in its
     * own transaction and logging its dto or id first.
     */
    @Override
    @Transactional
    public int saveSalarioMinimo(SalarioMinimoDto dto) {
        log.debug("### crearSalarioMinimo");
        log.debug("# dto: " + dto);
        return globalDataContext.globalSalarioMinimoDao().saveSalarioMinimo(dto);
    }

    @Override
    @Transactional
    public void updateSalarioMinimo(SalarioMinimoDto dto) {
        log.debug("### editarSalarioMinimo");
        log.debug("# dto: " + dto);
        globalDataContext.globalSalarioMinimoDao().updateSalarioMinimo(dto);
    }

    @Override
    @Transactional
    public void deleteSalarioMinimo(int salarioMinimoId) {
        log.debug("### eliminarSalarioMinimo");
        log.debug("# salarioMinimoId: " + salarioMinimoId);
        globalDataContext.globalSalarioMinimoDao().deleteSalarioMinimo(salarioMinimoId);
    }

    /**
     * There is a single save entry with no separate update. It returns nothing, unlike the
     * int-returning creates around it.
     */
    @Override
    @Transactional
    public void saveUma(UmaDto dto) {
        log.debug("### guardarUma");
        log.debug("# dto: " + dto);
        globalDataContext.globalUmaDao().saveUma(dto);
    }

    /**
     * Deletes by the id the UMA DAO uses as key, in its own transaction. saveUma is the only write
     * that creates or changes these rows here.
     */
    @Override
    @Transactional
    public void deleteUma(int id) {
        log.debug("### eliminarUma");
        log.debug("# id: " + id);
        globalDataContext.globalUmaDao().deleteUma(id);
    }

    /**
     * Same single-save shape as saveUma: no update method and no return value.
     */
    @Override
    @Transactional
    public void saveUmi(UmiDto dto) {
        log.debug("### guardarUmi");
        log.debug("# dto: " + dto);
        globalDataContext.globalUmiDao().saveUmi(dto);
    }

    @Override
    @Transactional
    public void deleteUmi(int id) {
        log.debug("### eliminarUmi");
        log.debug("# id: " + id);
        globalDataContext.globalUmiDao().deleteUmi(id);
    }

    /**
     * Holiday rows have both a single delete by id and a range delete by dates further down, which
     * run as separate transactions.
     */
    @Override
    @Transactional
    public int saveDiaFestivo(DiaFestivoDto dto) {
        log.debug("### crearDiaFestivo");
        log.debug("# dto: " + dto);
        return globalDataContext.globalDiaFestivoDao().saveDiaFestivo(dto);
    }

    @Override
    @Transactional
    public void updateDiaFestivo(DiaFestivoDto dto) {
        log.debug("### modificarDiaFestivo");
        log.debug("# dto: " + dto);
        globalDataContext.globalDiaFestivoDao().updateDiaFestivo(dto);
    }

    @Override
    @Transactional
    public void deleteDiaFestivo(int diaFestivoId) {
        log.debug("### eliminarDiaFestivo");
        log.debug("# diaFestivoId: " + diaFestivoId);
        globalDataContext.globalDiaFestivoDao().deleteDiaFestivo(diaFestivoId);
    }

    /**
     * Both bounds go to the DAO unchanged. No check here that desde is not after hasta, or that
     * either is non-null.
     */
    @Override
    @Transactional
    public void deleteDiasFestivosBetween(LocalDate desde, LocalDate hasta) {
        // The marker is the same as deleteDiaFestivo's. In the log only the desde and hasta lines
        // that follow tell a range delete apart from a delete by id.
        log.debug("### eliminarDiaFestivo");
        log.debug("# desde: " + desde);
        log.debug("# hasta: " + hasta);
        globalDataContext.globalDiaFestivoDao().deleteDiasFestivosBetween(desde, hasta);
    }

    /**
     * Save returns an int and there is no update method for this type.
     */
    @Override
    @Transactional
    public int saveTipoCambio(TipoCambioDto dto) {
        log.debug("### guardarTipoCambio");
        log.debug("# dto: " + dto);
        // The int returned is the exchange-rate DAO's result. Rows are changed only through save
        // and delete here, since there is no update method for this type.
        return globalDataContext.globalTipoCambioDao().saveTipoCambio(dto);
    }

    @Override
    @Transactional
    public void deleteTipoCambio(int id) {
        log.debug("### eliminarTipoCambio");
        log.debug("# id: " + id);
        globalDataContext.globalTipoCambioDao().deleteTipoCambio(id);
    }

    /**
     * Although it returns a count, this call is transactional. Whatever the DAO does for the range
     * commits or rolls back as a unit.
     */
    @Override
    @Transactional
    public int countFestivosBetween(LocalDate desde, LocalDate hasta) {
        // The int comes from the exchange-rate DAO's downloadFromBanxico for desde through hasta.
        // So the call works on exchange-rate data, not on the holiday table, and the debug marker
        // reads actualizarBanxicoTipoCambio.
        log.debug("### actualizarBanxicoTipoCambio");
        log.debug("# desde: " + desde);
        log.debug("# hasta: " + hasta);
        return globalDataContext.globalTipoCambioDao().downloadFromBanxico(desde, hasta);
    }

    /**
     * Returns nothing, unlike saveTipoCambio.
     */
    @Override
    @Transactional
    public void saveInpc(InpcDto dto) {
        log.debug("### guardarInpc");
        log.debug("# dto: " + dto);
        // saveInpc returns nothing. A caller that needs the row afterwards reads it back with
        // findInpcByDate, findInpcByMonth or findInpc.
        globalDataContext.globalInpcDao().saveInpc(dto);
    }

    @Override
    @Transactional
    public void deleteInpc(int id) {
        // The marker is the same one the holiday deletes use. Only the id line that follows,
        // together with the INPC DAO call, tells this delete apart in the log.
        log.debug("### eliminarDiaFestivo");
        log.debug("# id: " + id);
        globalDataContext.globalInpcDao().deleteInpc(id);
    }

    /**
     * Transactional count over a date range: the DAO's work for the range commits or rolls back as
     * a unit. The bounds go through unchanged.
     */
    @Override
    @Transactional
    public int countInpcsBetween(LocalDate desde, LocalDate hasta) {
        log.debug("### actualizarBanxicoInpc");
        log.debug("# desde: " + desde);
        log.debug("# hasta: " + hasta);
        // As with countFestivosBetween, the int is what the INPC DAO's downloadFromBanxico returns
        // for the range, inside this transaction.
        return globalDataContext.globalInpcDao().downloadFromBanxico(desde, hasta);
    }

    @Override
    @Transactional
    public int saveTablaVacaciones(TablaVacacionesDto dto) {
        // Vacation-table rows use the same create, update and delete trio. listCodes further down
        // reads the distinct codes from the same DAO.
        log.debug("### crearTablaVacaciones");
        log.debug("# dto: " + dto);
        return globalDataContext.globalTablaVacacionesDao().saveTablaVacaciones(dto);
    }

    @Override
    @Transactional
    public void updateTablaVacaciones(TablaVacacionesDto dto) {
        log.debug("### editarTablaVacaciones");
        log.debug("# dto: " + dto);
        globalDataContext.globalTablaVacacionesDao().updateTablaVacaciones(dto);
    }

    @Override
    @Transactional
    public void deleteTablaVacaciones(int tablaVacacionesId) {
        log.debug("### eliminarTablaVacaciones");
        log.debug("# tablaVacacionesId: " + tablaVacacionesId);
        globalDataContext.globalTablaVacacionesDao().deleteTablaVacaciones(tablaVacacionesId);
    }

    /**
     * The whole list is saved in one transaction: either every row goes in or, if a runtime
     * exception escapes, none does. The list itself is not logged.
     */
    @Override
    @Transactional
    public void saveArticulos69(List<Articulo69Dto> dtos) {
        log.debug("### cargarArticulo69");
        // An empty list still opens the transaction and reaches saveAll. What an empty or null
        // list does is decided by the DAO.
        globalDataContext.globalArticulo69Dao().saveAll(dtos);
    }

    @Override
    @Transactional
    public int saveLeyenda(LeyendaFiscalDto dto) {
        log.debug("### crearLeyendaFiscal");
        log.debug("# dto: " + dto);
        // The legend DAO uses the generic save, update and deleteById names, unlike the
        // table-specific names of the fiscal DAOs above, and its int result is returned as is.
        return globalDataContext.globalLeyendaFiscalDao().save(dto);
    }

    @Override
    @Transactional
    public void updateLeyenda(LeyendaFiscalDto dto) {
        log.debug("### editarLeyendaFiscal");
        log.debug("# dto: " + dto);
        globalDataContext.globalLeyendaFiscalDao().update(dto);
    }

    @Override
    @Transactional
    public void deleteLeyenda(int id) {
        log.debug("### eliminarLeyendaFiscal");
        log.debug("# id: " + id);
        globalDataContext.globalLeyendaFiscalDao().deleteById(id);
    }

    /**
     * Transactional although it returns a count. Both strings are passed unchanged, with no null
     * check here.
     */
    @Override
    @Transactional
    public int createAddenda(String namespace, String holder) {
        log.debug("### crearAddenda");
        // namespace is logged under the label nombre and holder under rfcs. updateAddenda below
        // logs the same two values under the same labels, so a log line can be matched to the
        // parameter only through these labels.
        log.debug("# nombre: " + namespace);
        log.debug("# rfcs: " + holder);
        return globalDataContext.globalAddendaDao().insertAddenda(namespace, holder);
    }

    /**
     * All three values go to the DAO in one transactional call.
     */
    @Override
    @Transactional
    public void updateAddenda(int id, String namespace, String holder) {
        log.debug("### modificrAddenda");
        log.debug("# id: " + id);
        log.debug("# nombre: " + namespace);
        log.debug("# rfcs: " + holder);
        // id, namespace and holder reach updateAddenda in that order. A swap of the two strings
        // would not be caught here, since both are String.
        globalDataContext.globalAddendaDao().updateAddenda(id, namespace, holder);
    }

    @Override
    @Transactional
    public void deleteRegistro(int id) {
        // This removes an addenda through the addenda DAO's deleteAddenda, using the same kind of
        // id updateAddenda takes.
        log.debug("### eliminarAddenda");
        log.debug("# id: " + id);
        globalDataContext.globalAddendaDao().deleteAddenda(id);
    }

    /**
     * The JSONArray reference goes straight to the DAO under addendaId.
     */
    @Override
    @Transactional
    public void setJsonForId(int addendaId, JSONArray json) {
        log.debug("### guardarAddendaPlantilla");
        log.debug("# id: " + addendaId);
        // The JSON written here is read back by buildEmpresaJson, which calls getAddendaJson. That
        // read takes a parameter named empresaId while this write is keyed by addendaId.
        globalDataContext.globalAddendaDao().saveAddendaJson(addendaId, json);
    }

    /**
     * crearSchema is passed straight through. Whatever the DAO does for it happens inside this
     * same transactional call, together with the save of the dto.
     */
    @Override
    @Transactional
    public EmpresaDto saveEmpresaWithFlag(EmpresaDto dto, boolean crearSchema) {
        log.debug("### crearEmpresa");
        log.debug("# dto: " + dto);
        log.debug("# crearSchema: " + crearSchema);
        // The EmpresaDto returned is whatever the DAO's save gives back. Callers should take ids
        // or generated values from it, not from the dto they passed in.
        return globalDataContext.globalEmpresaDao().save(dto, crearSchema);

    }

    @Override
    @Transactional
    public void updateEmpresa(EmpresaDto dto) {
        log.debug("### editarEmpresa");
        log.debug("# dto: " + dto);
        // The whole dto goes to update. No field-level merge happens here, so the dto should carry
        // every value the caller wants stored.
        globalDataContext.globalEmpresaDao().update(dto);
    }

    /**
     * Deletion by id runs in its own transaction unless the caller holds one.
     */
    @Override
    @Transactional
    public void deleteEmpresa(int empresaId) {
        log.debug("### eliminarEmpresa");
        log.debug("# empresaId: " + empresaId);
        // Deletion by empresaId. existsMonedaByCode, findEmpresa and listEmpresas further down
        // read through the same company DAO.
        globalDataContext.globalEmpresaDao().deleteById(empresaId);

    }

    /**
     * Returns the dto the DAO hands back, not necessarily the instance passed in.
     */
    @Override
    @Transactional
    public MonedaDto saveMoneda(MonedaDto dto) {
        log.debug("### crearMoneda");
        log.debug("# dto: " + dto);
        return globalDataContext.globalMonedaDao().save(dto);
    }

    @Override
    @Transactional
    public void updateMoneda(MonedaDto dto) {
        log.debug("### editarMoneda");
        log.debug("# dto: " + dto);
        // The update goes by the dto. Deletion and lookup of currencies use the code string
        // instead, as in deleteMonedaByCode and findMonedaByCode.
        globalDataContext.globalMonedaDao().update(dto);
    }

    /**
     * Currencies are removed by their code string, not by a numeric id.
     */
    @Override
    @Transactional
    public void deleteMonedaByCode(String codigo) {
        log.debug("### eliminarMoneda");
        log.debug("# codigo: " + codigo);
        globalDataContext.globalMonedaDao().deleteByCode(codigo);
    }

    /**
     * The mail-account writes below each run in their own transaction. The account dto is logged
     * in full at debug level.
     */
    @Override
    @Transactional
    public int saveCuentaCorreo(CuentaCorreoDto dto) {
        log.debug("### crearCuentaCorreo");
        log.debug("# dto: " + dto);
        // Returns the int from the mail-account DAO's save. The link writes below (company link,
        // user link) also go to this same DAO and return ints.
        return globalDataContext.globalCuentaCorreoDao().save(dto);
    }

    @Override
    @Transactional
    public void updateCuentaCorreo(CuentaCorreoDto dto) {
        log.debug("### editarCuentaCorreo");
        log.debug("# dto: " + dto);
        globalDataContext.globalCuentaCorreoDao().update(dto);
    }

    @Override
    @Transactional
    public void deleteCuentaCorreo(int id) {
        log.debug("### eliminarCuentaCorreo");
        log.debug("# id: " + id);
        globalDataContext.globalCuentaCorreoDao().deleteById(id);
    }

    /**
     * The boolean named password is logged under the label "permitida". It is a flag, so no secret
     * value reaches the log here.
     */
    @Override
    @Transactional
    public int saveWithFlags(int cuentaId, int empresaId, String userName, boolean password) {
        log.debug("### agregarCuentaCorreoEmpresa");
        log.debug("# cuentaId: " + cuentaId);
        log.debug("# empresaId: " + empresaId);
        log.debug("# accion: " + userName);
        log.debug("# permitida: " + password);
        // All four values go to saveForCompany in parameter order. userName is logged under the
        // label accion, so that label's log line shows the string argument.
        return globalDataContext.globalCuentaCorreoDao().saveForCompany(cuentaId, empresaId, userName, password);
    }

    /**
     * Removes by cuentaEmpresaId through the DAO's deleteByCompany. This is a different DAO method
     * from the deleteById used by deleteCuentaCorreo, so the two ids must not be mixed.
     */
    @Override
    @Transactional
    public void deleteCuentaCorreoById(int cuentaEmpresaId) {
        log.debug("### quitarCuentaCorreoEmpresa");
        log.debug("# cuentaEmpresaId: " + cuentaEmpresaId);
        globalDataContext.globalCuentaCorreoDao().deleteByCompany(cuentaEmpresaId);
    }

    /**
     * The user and flag are logged; the DAO receives them unchanged.
     */
    @Override
    @Transactional
    public int saveKeyedFlag(int cuentaEmpresaId, String usuario, boolean permitido) {
        log.debug("### agregarCuentaCorreoUsuario");
        log.debug("# cuentaEmpresaId: " + cuentaEmpresaId);
        log.debug("# usuario: " + usuario);
        log.debug("# permitido: " + permitido);
        // saveForUser's int is returned as given. deleteKeyedFlag below undoes this link by its
        // own cuentaEmpresaUsuarioId.
        return globalDataContext.globalCuentaCorreoDao().saveForUser(cuentaEmpresaId, usuario, permitido);
    }

    @Override
    @Transactional
    public void deleteKeyedFlag(int cuentaEmpresaUsuarioId) {
        log.debug("### quitarCuentaCorreoUsuario");
        log.debug("# cuentaEmpresaUsuarioId: " + cuentaEmpresaUsuarioId);
        // The DAO method called is deactivate, not a delete. What remains of the row afterwards,
        // and whether it still shows in findCuentasCorreoEmpresaUsuario, is decided by the
        // mail-account DAO.
        globalDataContext.globalCuentaCorreoDao().deactivate(cuentaEmpresaUsuarioId);
    }

    /**
     * Not transactional. Only the file name is logged, never the bytes, and the token string comes
     * from the mail-account DAO.
     */
    @Override
    public String buildFileToken(String nombreArchivo, byte[] data) {
        log.debug("### adjuntarArchivoParaCorreo");
        log.debug("# nombre: " + nombreArchivo);
        // The string returned is what the mail-account DAO's encryptPassword gives for the name
        // and bytes. Nothing here transforms it.
        return globalDataContext.globalCuentaCorreoDao().encryptPassword(nombreArchivo, data);
    }

    /**
     * Writes through the DAO without a transaction opened here, so it joins one only if the caller
     * has one. The token is passed but never logged.
     */
    @Override
    public void saveRecordWithList(int cuentaId, String destinatario, String notas, String token, List<String> adjuntos) {
        log.debug("### adjuntarArchivoParaCorreo");
        log.debug("# cuentaId: " + cuentaId);
        log.debug("# correos: " + destinatario);
        log.debug("# titulo: " + notas);
        // The attachment list is logged whole through its toString. destinatario appears under the
        // label correos and notas under titulo.
        log.debug("# archivos: " + adjuntos);
        globalDataContext.globalCuentaCorreoDao().sendMailTo(cuentaId, destinatario, notas, token, adjuntos);
    }

    /**
     * Import-log and audit records are each saved in their own transaction.
     */
    @Override
    @Transactional
    public void saveRegistroImportacion(RegistroImportacionDto dto) {
        log.debug("### crearRegistroImportacion");
        log.debug("# dto: " + dto);
        // The import-log dto is logged whole and saved. Reads of these records go through
        // countRegistrosImportacion and findRegistrosImportacion further down.
        globalDataContext.globalRegistroImportacionDao().save(dto);
    }

    @Override
    @Transactional
    public void saveAuditoria(AuditoriaDto dto) {
        log.debug("### crearAuditoria");
        log.debug("# dto: " + dto);
        globalDataContext.globalAuditoriaDao().save(dto);
    }

    /**
     * The remote-access writes below each run in their own transaction. Several of them link a
     * remote to companies, categories and series.
     */
    @Override
    @Transactional
    public int saveRemoto(RemotoDto dto) {
        log.debug("### crearRemoto");
        log.debug("# dto: " + dto);
        // Returns the int from the remote DAO's save. The links to companies, categories and
        // series are added by separate calls afterwards, each in its own transaction.
        return globalDataContext.globalRemotoDao().save(dto);
    }

    @Override
    @Transactional
    public void updateRemoto(RemotoDto dto) {
        log.debug("### modificarRemoto");
        log.debug("# dto: " + dto);
        globalDataContext.globalRemotoDao().update(dto);
    }

    @Override
    @Transactional
    public void deleteRemotoById(int remotoId) {
        log.debug("### eliminarRemoto");
        log.debug("# remotoId: " + remotoId);
        // Deletes the remote by id. Whether its company, category and series links go with it is
        // decided by the remote DAO.
        globalDataContext.globalRemotoDao().deleteById(remotoId);
    }

    /**
     * The whole permission list is handed over in one transactional call.
     */
    @Override
    @Transactional
    public void setListForId(int remotoId, List<String> permisos) {
        log.debug("### asignarRemotoPerimsos");
        log.debug("# remotoId: " + remotoId);
        log.debug("# permisos: " + permisos);
        // The permission strings go to grantCategories. Because the list is logged whole, every
        // permission name appears on one debug line.
        globalDataContext.globalRemotoDao().grantCategories(remotoId, permisos);
    }

    /**
     * The new key is logged only as "****", so its value never reaches the debug output. Any added
     * logging here must keep it masked.
     */
    @Override
    @Transactional
    public void setStringForId(int remotoId, String nuevaClave) {
        log.debug("### cambiarClaveRemoto");
        log.debug("# remotoId: " + remotoId);
        log.debug("# nuevaClave: ****");
        globalDataContext.globalRemotoDao().setToken(remotoId, nuevaClave);
    }

    /**
     * Transactional although it returns a count. Both ids are passed unchanged.
     */
    @Override
    @Transactional
    public int countPair(int remotoId, int empresaId) {
        log.debug("### agregarRemotoEmpresa");
        log.debug("# remotoId: " + remotoId);
        log.debug("# empresaId: " + empresaId);
        // Returns addEmpresa's int for the remote and company pair. The matching removal in this
        // class is deleteRemotoCategoria, which calls removeEmpresa with a remotoEmpresaId.
        return globalDataContext.globalRemotoDao().addEmpresa(remotoId, empresaId);
    }

    @Override
    @Transactional
    public void deleteRemotoCategoria(int remotoEmpresaId) {
        log.debug("### quitarRemotoEmpresa");
        log.debug("# remotoEmpresaId: " + remotoEmpresaId);
        // The DAO call is removeEmpresa, so this works at the company level of a remote's grants
        // even though the method name says category.
        globalDataContext.globalRemotoDao().removeEmpresa(remotoEmpresaId);
    }

    /**
     * Transactional count keyed by an id and a category name.
     */
    @Override
    @Transactional
    public int countByIdAndName(int remotoEmpresaId, String categoria) {
        log.debug("### agregarRemotoCategoria");
        log.debug("# remotoEmpresaId: " + remotoEmpresaId);
        log.debug("# categoria: " + categoria);
        // Returns addCategoria's int. The matching removal is deleteRemotoSerie, which calls
        // removeCategoria with a remotoCategoriaId.
        return globalDataContext.globalRemotoDao().addCategoria(remotoEmpresaId, categoria);
    }

    @Override
    @Transactional
    public void deleteRemotoSerie(int remotoCategoriaId) {
        log.debug("### quitarRemotoCategoria");
        log.debug("# remotoCategoriaId: " + remotoCategoriaId);
        // The DAO call is removeCategoria, so this removes at the category level of the grant
        // tree.
        globalDataContext.globalRemotoDao().removeCategoria(remotoCategoriaId);
    }

    /**
     * Only the id is logged; serie is passed through without being logged.
     */
    @Override
    @Transactional
    public int countByIdAndCode(int remotoCategoriaId, String serie) {
        log.debug("### agregarRemotoSerie");
        log.debug("# remotoCategoriaId: " + remotoCategoriaId);
        return globalDataContext.globalRemotoDao().addSerie(remotoCategoriaId, serie);
    }

    @Override
    @Transactional
    public void deleteRemotoEmpresa(int remotoSerieId) {
        log.debug("### quitarRemotoSerie");
        log.debug("# remotoSerieId: " + remotoSerieId);
        // The DAO call is removeSerie, the removal counterpart of countByIdAndCode's addSerie,
        // keyed by remotoSerieId.
        globalDataContext.globalRemotoDao().removeSerie(remotoSerieId);
    }

    /**
     * All five values go to the DAO unchanged. The LocalDateTime bounds are not checked for order
     * here.
     */
    @Override
    @Transactional
    public int countBetweenDates(int solicitudId, String tipo, LocalDateTime desde, LocalDateTime hasta, String token) {
        log.debug("### crearSolicitudDescargaSat");
        // solicitudId is logged under the label empresaId and token under idSolicitud. These
        // labels, not the parameter names, are what appear in the debug log when tracing a
        // download request.
        log.debug("# empresaId: " + solicitudId);
        log.debug("# tipo: " + tipo);
        log.debug("# desde: " + desde);
        log.debug("# hasta: " + hasta);
        log.debug("# idSolicitud: " + token);
        return globalDataContext.globalSolicitudDescargaSatDao().createRequest(solicitudId, tipo, desde, hasta, token);
    }

    /**
     * The id list is logged whole at debug level and passed through as given.
     */
    @Override
    @Transactional
    public void saveRecordWithCodes(int solicitudId, String idSolicitud, String codeEstadoSolicitud, int codigoEstadoSolicitud, List<String> idsPaquetes) {
        log.debug("### actualizarSolicitudDescargaSat");
        log.debug("# solicitudId: " + solicitudId);
        log.debug("# status: " + idSolicitud);
        log.debug("# mensaje: " + codeEstadoSolicitud);
        log.debug("# totalCfdis: " + codigoEstadoSolicitud);
        log.debug("# paquetes: " + idsPaquetes);
        // All five values go to updateRequest in parameter order. idSolicitud is logged as status,
        // codeEstadoSolicitud as mensaje and the int as totalCfdis.
        globalDataContext.globalSolicitudDescargaSatDao().updateRequest(solicitudId, idSolicitud, codeEstadoSolicitud, codigoEstadoSolicitud, idsPaquetes);
    }

    @Override
    @Transactional
    public void deleteByIdAndName(int solicitudId, String nombrePaquete) {
        log.debug("### actualizarSolicitudDescargaSatDescargaConError");
        log.debug("# solicitudId: " + solicitudId);
        log.debug("# mensaje: " + nombrePaquete);
        // Despite the delete name, this calls the DAO's updateStatus with the id and
        // nombrePaquete, which is logged under the label mensaje.
        globalDataContext.globalSolicitudDescargaSatDao().updateStatus(solicitudId, nombrePaquete);
    }

    /**
     * The three counters go through as given. Nothing here checks that they are non-negative or
     * that they add up to any total.
     */
    @Override
    @Transactional
    public void updateSlots(int solicitudId, int guardados, int existentes, int errores) {
        log.debug("### actualizarSolicitudDescargaSatDescargaConExito");
        log.debug("# solicitudId: " + solicitudId);
        log.debug("# cfdisNuevos: " + guardados);
        log.debug("# cfdisExistentes: " + existentes);
        log.debug("# cfdisConError: " + errores);
        // guardados is logged as cfdisNuevos, existentes as cfdisExistentes and errores as
        // cfdisConError. All three reach updateCounters in that order.
        globalDataContext.globalSolicitudDescargaSatDao().updateCounters(solicitudId, guardados, existentes, errores);
    }

    @Override
    @Transactional
    public void deleteAuditoria(int solicitudId) {
        log.debug("### eliminarSolicitudDescargaSat");
        log.debug("# solicitudId: " + solicitudId);
        // Calls deleteRequest on the SAT download-request DAO, so it removes a download request by
        // solicitudId, not an audit record.
        globalDataContext.globalSolicitudDescargaSatDao().deleteRequest(solicitudId);
    }

    /**
     * Not transactional; a lookup keyed by the uuid string.
     */
    @Override
    public boolean isValidCertificate(String uuid) {
        log.debug("### obtenerSiTrs");
        log.debug("# uuid: " + uuid);
        // The answer is existsByUuid on the generated-CFDI DAO. isActiveLicense below passes the
        // same kind of string to existsByFolio on the same DAO, so the two differ only in which
        // key the DAO matches.
        return globalDataContext.globalCfdiGeneradoDao().existsByUuid(uuid);
    }

    /**
     * Not transactional; a lookup keyed by the uuid string.
     */
    @Override
    public boolean isActiveLicense(String uuid) {
        log.debug("### obtenerSiCoFac");
        log.debug("# uuid: " + uuid);
        return globalDataContext.globalCfdiGeneradoDao().existsByFolio(uuid);
    }

    /**
     * Payroll concept and period writes each run in their own transaction.
     */
    @Override
    @Transactional
    public int saveConceptoNomina(ConceptoNominaDto dto) {
        log.debug("### crearConceptoNomina");
        log.debug("# dto: " + dto);
        // insertConcepto's int is returned unchanged. The concept DAO uses insert, update and
        // remove names for its three writes.
        return globalDataContext.globalConceptoNominaDao().insertConcepto(dto);
    }

    @Override
    @Transactional
    public void updateConceptoNomina(ConceptoNominaDto dto) {
        log.debug("### editarConceptoNomina");
        log.debug("# dto: " + dto);
        globalDataContext.globalConceptoNominaDao().updateConcepto(dto);
    }

    @Override
    @Transactional
    public void deleteConceptoNomina(int conceptoNominaId) {
        log.debug("### eliminarConceptoNomina");
        log.debug("# conceptoNominaId: " + conceptoNominaId);
        globalDataContext.globalConceptoNominaDao().removeConcepto(conceptoNominaId);
    }

    /**
     * The whole list is saved in one transaction and logged whole, so a large list produces one
     * long debug line.
     */
    @Override
    @Transactional
    public void savePeriodosNomina(List<PeriodoNominaDto> dtos) {
        log.debug("### guardarPeriodoNomina");
        log.debug("# dtos: " + dtos);
        globalDataContext.globalPeriodoNominaDao().addPeriodos(dtos);
    }

    /**
     * One string and two ints go to the DAO in one transactional call.
     */
    @Override
    @Transactional
    public void setIntPair(String periodicidad, int periodo, int dias) {
        log.debug("### eliminarPeriodoNomina");
        log.debug("# periodicidad: " + periodicidad);
        log.debug("# anio: " + periodo);
        log.debug("# periodo: " + dias);
        // Calls deletePeriodos, so this removes payroll periods. periodo is logged under the label
        // anio and dias under periodo, and the three values reach the DAO in parameter order.
        globalDataContext.globalPeriodoNominaDao().deletePeriodos(periodicidad, periodo, dias);
    }

    /**
     * Six values go to the DAO in one transaction, and the int result is returned as given. The
     * date is a java.util.Date passed unchanged.
     */
    @Override
    @Transactional
    public int saveRecordWithDate(int empresaId, String poliza, Date experience, int transaccion, String tipo, int periodo) {
        log.debug("### apartarPolizaNumero");
        // The log labels differ from the parameter names: poliza is logged as id, experience as
        // fecha, transaccion as tipo, tipo as tipoConsecutivo and periodo as numero. reserveFolio
        // gets all six values in parameter order.
        log.debug("# empresaId: " + empresaId);
        log.debug("# id: " + poliza);
        log.debug("# fecha: " + experience);
        log.debug("# tipo: " + transaccion);
        log.debug("# tipoConsecutivo: " + tipo);
        log.debug("# numero: " + periodo);
        return globalDataContext.globalContabilidadDao().reserveFolio(empresaId, poliza, experience, transaccion, tipo, periodo);
    }

    /**
     * Runs in its own transaction unless the caller holds one.
     */
    @Override
    @Transactional
    public void updateRecordField(int id, String transaccion) {
        log.debug("### liberarPolizaApartado");
        log.debug("# empresaId: " + id);
        log.debug("# id: " + transaccion);
        // Calls setPrefix with id and transaccion. id is logged under the label empresaId and
        // transaccion under the label id.
        globalDataContext.globalContabilidadDao().setPrefix(id, transaccion);
    }

    /**
     * existsPair and markPair are separate transactional calls. Unless the caller wraps both in
     * one transaction, another caller can act between the check and the mark.
     */
    @Override
    @Transactional
    public boolean existsPair(int id, int transaccion) {
        log.debug("### checarPolizaEdicion");
        log.debug("# empresaId: " + id);
        log.debug("# polizaId: " + transaccion);
        // The boolean is checkActive's answer for the pair. id is logged as empresaId and
        // transaccion as polizaId, the same labels markPair uses, so a check and its later mark
        // can be matched in the log.
        return globalDataContext.globalContabilidadDao().checkActive(id, transaccion);
    }

    /**
     * Runs in its own transaction, apart from any earlier existsPair call unless the caller wraps
     * both.
     */
    @Override
    @Transactional
    public void markPair(int id, int transaccion) {
        log.debug("### liberarPolizaEdicion");
        log.debug("# empresaId: " + id);
        log.debug("# polizaId: " + transaccion);
        // setActive gets the same pair existsPair checks. Callers should pass the same two values
        // to both calls.
        globalDataContext.globalContabilidadDao().setActive(id, transaccion);
    }

    /**
     * Each bulk catalog load below saves its whole list in one transaction, all or nothing if a
     * runtime exception escapes. The lists are not logged, only the single-entry saves log their
     * dto.
     */
    @Override
    @Transactional
    public void saveCodigosAgrupador(List<CodigoAgrupadorSatDto> codigos) {
        log.debug("### insertarCodigoAgrupadorSat");
        globalDataContext.globalCodigoAgrupadorSatDao().saveAll(codigos);
    }

    @Override
    @Transactional
    public void saveCodigoAgrupador(CodigoAgrupadorSatDto dto) {
        log.debug("### guardarCodigoAgrupadorSat");
        log.debug("# dto: " + dto);
        // Single-entry save for the grouping-code catalog. The matching delete below is keyed by
        // the cuenta string alone.
        globalDataContext.globalCodigoAgrupadorSatDao().save(dto);
    }

    @Override
    @Transactional
    public void deleteCodigoAgrupadorByCode(String cuenta) {
        log.debug("### eliminarCodigoAgrupadorSat");
        log.debug("# cuenta: " + cuenta);
        globalDataContext.globalCodigoAgrupadorSatDao().deleteByKey(cuenta);
    }

    @Override
    @Transactional
    public void saveLocalidades(List<LocalidadSatDto> dtos) {
        log.debug("### insertarLocalidadSat");
        globalDataContext.globalLocalidadSatDao().saveAll(dtos);
    }

    @Override
    @Transactional
    public void saveLocalidad(LocalidadSatDto dto) {
        log.debug("### guardarLocalidadSat");
        log.debug("# dto: " + dto);
        // Saves one locality dto. Its delete needs the clave and estado pair, so both must be
        // known to undo this save.
        globalDataContext.globalLocalidadSatDao().save(dto);
    }
    /**
     * Localities are removed by the pair clave plus estado. Neither value is enough on its own.
     */
    @Override
    @Transactional
    public void deleteLocalidadEntry(String clave, String estado) {
        log.debug("### eliminarLocalidadSat");
        log.debug("# clave: " + clave);
        log.debug("# estado: " + estado);
        globalDataContext.globalLocalidadSatDao().deleteByKeys(clave, estado);
    }

    @Override
    @Transactional
    public void saveColonias(List<ColoniaSatDto> dtos) {
        log.debug("### insertarColoniaSat");
        globalDataContext.globalColoniaSatDao().saveAll(dtos);
    }

    /**
     * The colonia dto goes to the DAO's saveDomicilioCategoria method.
     */
    @Override
    @Transactional
    public void saveColonia(ColoniaSatDto dto) {
        log.debug("### guardarColoniaSat");
        log.debug("# dto: " + dto);
        // The call here is the colonia DAO's save, the same single-entry save the other catalogs
        // use.
        globalDataContext.globalColoniaSatDao().save(dto);
    }

    /**
     * Colonias are removed by the pair clave plus codigoPostal.
     */
    @Override
    @Transactional
    public void deleteColoniaEntry(String clave, String codigoPostal) {
        log.debug("### eliminarColoniaSat");
        log.debug("# clave: " + clave);
        log.debug("# codigoPostal: " + codigoPostal);
        // Uses deleteByKey with two arguments, where the locality and municipality deletes call
        // deleteByKeys. Each takes its key pair in the order shown.
        globalDataContext.globalColoniaSatDao().deleteByKey(clave, codigoPostal);
    }

    @Override
    @Transactional
    public void saveMunicipios(List<MunicipioSatDto> dtos) {
        log.debug("### insertarMunicipioSat");
        globalDataContext.globalMunicipioSatDao().saveAll(dtos);
    }

    @Override
    @Transactional
    public void saveMunicipio(MunicipioSatDto dto) {
        log.debug("### guardarMunicipioSat");
        log.debug("# dto: " + dto);
        globalDataContext.globalMunicipioSatDao().save(dto);
    }

    /**
     * Municipalities are removed by the pair localidad plus estado.
     */
    @Override
    @Transactional
    public void deleteMunicipioEntry(String localidad, String estado) {
        log.debug("### eliminarMunicipioSat");
        // localidad is logged under the label clave, matching the label the locality delete uses
        // for its first key.
        log.debug("# clave: " + localidad);
        log.debug("# estado: " + estado);
        globalDataContext.globalMunicipioSatDao().deleteByKeys(localidad, estado);
    }

    @Override
    @Transactional
    public void saveCodigosPostales(List<CodigoPostalSatDto> dtos) {
        log.debug("### insertarCodigosPostalesSat");
        // The postal-code DAO is reached through globalCodigoPostalDao. Its bulk load, single save
        // and single-key delete follow the same pattern as the other catalogs.
        globalDataContext.globalCodigoPostalDao().saveAll(dtos);
    }

    @Override
    @Transactional
    public void saveCodigoPostal(CodigoPostalSatDto dto) {
        log.debug("### guardarCodigoPostalSat");
        log.debug("# dto: " + dto);
        globalDataContext.globalCodigoPostalDao().save(dto);
    }

    /**
     * Removal is keyed by the postal code string alone.
     */
    @Override
    @Transactional
    public void deleteCodigoPostal(String codigoPostal) {
        log.debug("### eliminarCodigoPostal");
        log.debug("# codigo: " + codigoPostal);
        // Removal by codigoPostal alone. deleteColoniaEntry, by contrast, needs the clave as well.
        globalDataContext.globalCodigoPostalDao().deleteByKey(codigoPostal);
    }

    /**
     * The SAT catalog entries from here on are saved and removed one at a time. Each call runs in
     * its own transaction and removal is keyed by a single string.
     */
    @Override
    @Transactional
    public void saveProductoServicio(ProductoServicioSatDto dto) {
        log.debug("### guardarProductoServicioSat");
        log.debug("# dto: " + dto);
        globalDataContext.globalProductoServicioSatDao().save(dto);
    }

    @Override
    @Transactional
    public void deleteProductoServicio(String claveProductoServicio) {
        log.debug("### eliminarProductoServicioSat");
        log.debug("# clave: " + claveProductoServicio);
        globalDataContext.globalProductoServicioSatDao().deleteByKey(claveProductoServicio);
    }

    @Override
    @Transactional
    public void saveUnidadMedida(UnidadMedidaSatDto dto) {
        log.debug("### guardarUnidadMedidaSat");
        log.debug("# dto: " + dto);
        globalDataContext.globalUnidadMedidaSatDao().save(dto);
    }

    @Override
    @Transactional
    public void deleteUnidadMedida(String claveUnidad) {
        log.debug("### eliminarUnidadMedidaSat");
        log.debug("# clave: " + claveUnidad);
        globalDataContext.globalUnidadMedidaSatDao().deleteByKey(claveUnidad);
    }

    @Override
    @Transactional
    public void saveProductosServicioCartaPorte(List<ProductoServicioCartaPorteSatDto> dtos) {
        // The Carta Porte product catalog has its own DAO and dto, apart from saveProductoServicio
        // above. It also has a bulk load, which the plain product catalog has no counterpart for
        // in this class.
        log.debug("### insertarProductoServicioCartaPorteSat");
        globalDataContext.globalProductoServicioCartaPorteSatDao().saveAll(dtos);
    }

    @Override
    @Transactional
    public void saveProductoServicioCartaPorte(ProductoServicioCartaPorteSatDto dto) {
        log.debug("### guardarProductoServicioCartaPorteSat");
        log.debug("# dto: " + dto);
        globalDataContext.globalProductoServicioCartaPorteSatDao().save(dto);
    }

    @Override
    @Transactional
    public void deleteProductoServicioCartaPorte(String claveProductoServicio) {
        log.debug("### eliminarProductoServicioCartaPorteSat");
        log.debug("# clave: " + claveProductoServicio);
        globalDataContext.globalProductoServicioCartaPorteSatDao().deleteByKey(claveProductoServicio);
    }

    @Override
    @Transactional
    public void saveUnidadesPeso(List<UnidadPesoSatDto> dtos) {
        log.debug("### insertarUnidadPesoSat");
        globalDataContext.globalUnidadPesoSatDao().saveAll(dtos);
    }

    @Override
    @Transactional
    public void saveUnidadPeso(UnidadPesoSatDto dto) {
        log.debug("### guardarUnidadPesoSat");
        log.debug("# dto: " + dto);
        globalDataContext.globalUnidadPesoSatDao().save(dto);
    }

    @Override
    @Transactional
    public void deleteUnidadPeso(String claveUnidad) {
        log.debug("### eliminarUnidadPesoSat");
        log.debug("# clave: " + claveUnidad);
        globalDataContext.globalUnidadPesoSatDao().deleteByKey(claveUnidad);
    }

    @Override
    @Transactional
    public void saveEstaciones(List<EstacionSatDto> dtos) {
        log.debug("### insertarEstacionSat");
        // Bulk load of stations in one transaction. The single save and delete that follow run
        // separately, each in its own transaction.
        globalDataContext.globalEstacionSatDao().saveAll(dtos);
    }

    @Override
    @Transactional
    public void saveEstacion(EstacionSatDto dto) {
        log.debug("### guardarEstacionSat");
        log.debug("# dto: " + dto);
        globalDataContext.globalEstacionSatDao().save(dto);
    }

    @Override
    @Transactional
    public void deleteEstacion(String claveEstacion) {
        log.debug("### eliminarEstacionSat");
        log.debug("# clave: " + claveEstacion);
        globalDataContext.globalEstacionSatDao().deleteByKey(claveEstacion);
    }

    @Override
    @Transactional
    public void saveMaterialesPeligrosos(List<MaterialPeligrosoSatDto> dtos) {
        log.debug("### insertarMaterialPeligrosoSat");
        globalDataContext.globalMaterialPeligrosoSatDao().saveAll(dtos);
    }

    @Override
    @Transactional
    public void saveMaterialPeligroso(MaterialPeligrosoSatDto dto) {
        log.debug("### guardarMaterialPeligrosoSat");
        log.debug("# dto: " + dto);
        globalDataContext.globalMaterialPeligrosoSatDao().save(dto);
    }

    @Override
    @Transactional
    public void deleteMaterialPeligroso(String claveMaterial) {
        log.debug("### eliminarMaterialPeligrosoSat");
        log.debug("# clave: " + claveMaterial);
        globalDataContext.globalMaterialPeligrosoSatDao().deleteByKey(claveMaterial);
    }

    @Override
    @Transactional
    public void saveConfigsAutotransporte(List<ConfigAutotransporteSatDto> dtos) {
        log.debug("### insertarConfigAutotransporteSat");
        globalDataContext.globalConfigAutotransporteSatDao().saveAll(dtos);
    }

    @Override
    @Transactional
    public void saveConfigAutotransporte(ConfigAutotransporteSatDto dto) {
        log.debug("### guardarConfigAutotransporteSat");
        log.debug("# dto: " + dto);
        globalDataContext.globalConfigAutotransporteSatDao().save(dto);
    }

    @Override
    @Transactional
    public void deleteConfigAutotransporte(String clave) {
        log.debug("### eliminarConfigAutotransporteSat");
        log.debug("# clave: " + clave);
        globalDataContext.globalConfigAutotransporteSatDao().deleteByKey(clave);
    }

    @Override
    @Transactional
    public void saveSubtiposRemolque(List<SubtipoRemolqueSatDto> dtos) {
        log.debug("### insertarSubtipoRemolqueSat");
        globalDataContext.globalSubtipoRemolqueSatDao().saveAll(dtos);
    }

    @Override
    @Transactional
    public void saveSubtipoRemolque(SubtipoRemolqueSatDto dto) {
        log.debug("### guardarSubtipoRemolqueSat");
        log.debug("# dto: " + dto);
        globalDataContext.globalSubtipoRemolqueSatDao().save(dto);
    }

    @Override
    @Transactional
    public void deleteSubtipoRemolque(String clave) {
        log.debug("### eliminarSubtipoRemolqueSat");
        log.debug("# clave: " + clave);
        globalDataContext.globalSubtipoRemolqueSatDao().deleteByKey(clave);
    }

    @Override
    @Transactional
    public void saveNumAutorizacion(NumAutorizacionAgenteNavieroSatDto dto) {
        log.debug("### guardarNumAutorizacionAgenteNavieroSat");
        log.debug("# dto: " + dto);
        // This catalog and the air-transport and right-of-way catalogs that follow have only
        // single saves here, with no bulk load method.
        globalDataContext.globalNumAutorizacionAgenteNavieroSatDao().save(dto);
    }

    @Override
    @Transactional
    public void deleteNumAutorizacion(String numAutorizacion) {
        log.debug("### eliminarNumAutorizacionAgenteNavieroSat");
        log.debug("# numero: " + numAutorizacion);
        // numAutorizacion is logged under the label numero.
        globalDataContext.globalNumAutorizacionAgenteNavieroSatDao().deleteByKey(numAutorizacion);
    }

    @Override
    @Transactional
    public void saveCodigoTransporteAereo(CodigoTransporteAereoSatDto dto) {
        log.debug("### guardarCodigoTransporteAereoSat");
        log.debug("# dto: " + dto);
        globalDataContext.globalCodigoTransporteAereoSatDao().save(dto);
    }

    @Override
    @Transactional
    public void deleteCodigoTransporteAereo(String clave) {
        log.debug("### eliminarCodigoTransporteAereoSat");
        log.debug("# clave: " + clave);
        globalDataContext.globalCodigoTransporteAereoSatDao().deleteByKey(clave);
    }

    @Override
    @Transactional
    public void saveDerechoDePaso(DerechosDePasoSatDto dto) {
        log.debug("### guardarDerechosDePasoSat");
        log.debug("# dto: " + dto);
        globalDataContext.globalDerechosDePasoSatDao().save(dto);
    }

    @Override
    @Transactional
    public void deleteDerechoDePaso(String clave) {
        log.debug("### eliminarDerechosDePasoSat");
        log.debug("# clave: " + clave);
        globalDataContext.globalDerechosDePasoSatDao().deleteByKey(clave);
    }

    @Override
    @Transactional
    public void saveFraccionesArancelarias(List<FraccionArancelariaSatDto> dtos) {
        log.debug("### insertarFraccionArancelariaSat");
        // Tariff fractions have a bulk load plus single save and delete. The delete is keyed by
        // the clave string.
        globalDataContext.globalFraccionArancelariaSatDao().saveAll(dtos);
    }

    @Override
    @Transactional
    public void saveFraccionArancelaria(FraccionArancelariaSatDto dto) {
        log.debug("### guardarFraccionArancelariaSat");
        log.debug("# dto: " + dto);
        globalDataContext.globalFraccionArancelariaSatDao().save(dto);
    }

    @Override
    @Transactional
    public void deleteFraccionArancelaria(String clave) {
        log.debug("### eliminarFraccionArancelariaSat");
        log.debug("# clave: " + clave);
        globalDataContext.globalFraccionArancelariaSatDao().deleteByKey(clave);
    }

    /**
     * Not transactional. The call goes straight to the synchronization DAO.
     */
    @Override
    public void clearCache() {
        log.debug("### notificarSincronizacion");
        // reload is called on the synchronization DAO. flush calls reload on the configuration DAO
        // instead, and the debug marker here reads notificarSincronizacion.
        globalDataContext.globalSincronizacionDao().reload();
    }

    /**
     * Not transactional and not logged. The string goes to the query DAO unchanged.
     */
    @Override
    public void deleteCodigoPostalEntry(String sql) {
        // The parameter is a statement string for the query DAO's execute, not a postal code.
        // Whatever text the caller supplies is exactly what execute receives.
        globalDataContext.globalQueryDao().execute(sql);
    }

    /**
     * This update opens no transaction here and is not logged. It joins a transaction only if the
     * caller has one open.
     */
    @Override
    public void runUpdate(Query query) {
        globalDataContext.globalQueryDao().executeUpdate(query);
    }

    /**
     * The Spring RowMapper turns each result row into T. What happens when no row or several rows
     * come back is up to the query DAO.
     */
    @Override
    public <T> T queryOne(Query query, RowMapper<T> mapper) {
        // One RowMapper call per row the DAO maps. The mapper must not hold per-call state that
        // breaks when it is reused across queries.
        return globalDataContext.globalQueryDao().queryForObject(query, mapper);
    }

    /**
     * Not transactional. Every row passes through the given RowMapper.
     */
    @Override
    public <T> List<T> queryList(Query query, RowMapper<T> mapper) {
        // Returns the list the DAO builds with the mapper. An empty result gives whatever the DAO
        // returns for no rows.
        return globalDataContext.globalQueryDao().queryForList(query, mapper);
    }

    /**
     * The scalar query helpers below are not transactional and not logged. Each hands the Query to
     * the query DAO and returns its single value.
     */
    @Override
    public int queryInt(Query query) {
        return globalDataContext.globalQueryDao().queryForInt(query);
    }

    @Override
    public String queryString(Query query) {
        // The String is the query DAO's single value. Whether a null column comes back as null is
        // decided by queryForString.
        return globalDataContext.globalQueryDao().queryForString(query);
    }

    @Override
    public boolean queryBoolean(Query query) {
        return globalDataContext.globalQueryDao().queryForBoolean(query);
    }

    @Override
    public Date queryDate(Query query) {
        return globalDataContext.globalQueryDao().queryForDate(query);
    }

    @Override
    public LocalDate queryLocalDate(Query query) {
        return globalDataContext.globalQueryDao().queryForLocalDate(query);
    }

    @Override
    public LocalDateTime queryLocalDateTime(Query query) {
        return globalDataContext.globalQueryDao().queryForLocalDateTime(query);
    }

    @Override
    public LocalTime queryLocalTime(Query query) {
        return globalDataContext.globalQueryDao().queryForLocalTime(query);
    }

    @Override
    public Duration queryDuration(Query query) {
        // Duration, LocalTime and the other typed scalars each have their own DAO method, so
        // converting the column value to the Java type happens in the query DAO.
        return globalDataContext.globalQueryDao().queryForDuration(query);
    }

    /**
     * No caching here: every call invokes licenseProvider.commit() and returns its result
     * directly.
     */
    @Override
    public LicenciaDto findLicencia() {
        // The value returned is licenseProvider.getLicense(). Nothing is logged or cached here, so
        // each call asks the provider again.
        return licenseProvider.getLicense();
    }


    /**
     * The value comes from SystemIdentifiers.getPcId(). This class holds no session state
     * and caches nothing for it.
     */
    @Override
    public String getSessionToken() {
        return SystemIdentifiers.getPcId();
    }

    /**
     * The value comes from SystemIdentifiers.getOsId(), read again on every call as far as
     * this class goes.
     */
    @Override
    public String getServerKey() {
        return SystemIdentifiers.getOsId();
    }

    /**
     * The configuration getters below are not transactional. Each reads one entry by its name from
     * the configuration DAO.
     */
    @Override
    public List<ConfiguracionDto> listConfiguraciones() {
        log.debug("### obtenerConfsTodo");
        // findAll returns every configuration entry in one list. The typed getters below each read
        // a single entry by name.
        return globalDataContext.globalConfiguracionDao().findAll();
    }

    /**
     * indicador is the entry name. No null check is done here.
     */
    @Override
    public int countByName(String indicador) {
        log.debug("### obtenerConfInteger");
        // Returns getInt for the named entry. This is the read side of setInt, so despite the
        // count name it returns a stored value, not a number of rows.
        return  globalDataContext.globalConfiguracionDao().getInt(indicador);
    }

    @Override
    public boolean existsByName(String indicador) {
        log.debug("### obtenerConfBoolean");
        // Returns getBoolean for the entry, the read side of setFlag, rather than checking whether
        // the entry exists.
        return  globalDataContext.globalConfiguracionDao().getBoolean(indicador);
    }

    @Override
    public String findNameToken(String indicador) {
        log.debug("### obtenerConfString");
        // Returns getString for the entry, the read side of setText.
        return globalDataContext.globalConfiguracionDao().getString(indicador);
    }

    @Override
    public Date findDateByName(String indicador) {
        log.debug("### obtenerConfFecha");
        // The read side of setDate. It returns the java.util.Date the DAO produces for the entry.
        return globalDataContext.globalConfiguracionDao().getDate(indicador);
    }

    @Override
    public LocalDate findLocalDateByName(String indicador) {
        log.debug("### obtenerConfLocalDate");
        return globalDataContext.globalConfiguracionDao().getLocalDate(indicador);
    }

    @Override
    public LocalDateTime findLocalDateTimeByName(String indicador) {
        log.debug("### obtenerConfLocalDateTime");
        return globalDataContext.globalConfiguracionDao().getLocalDateTime(indicador);
    }

    @Override
    public BigDecimal findDecimalByName(String indicador) {
        log.debug("### obtenerConfNumerico");
        // The read side of setDecimal. The scale of the returned value is whatever the DAO
        // produces.
        return globalDataContext.globalConfiguracionDao().getBigDecimal(indicador);
    }

    @Override
    public JSONObject findJsonObjectByName(String indicador) {
        log.debug("### obtenerConfJson");
        // The read side of setJsonObject. The JSONObject is whatever getJsonObject hands back, and
        // nothing here parses or copies it.
        return globalDataContext.globalConfiguracionDao().getJsonObject(indicador);
    }

    @Override
    public JSONArray findJsonArrayByName(String indicador) {
        log.debug("### obtenerConfJsonArray");
        return globalDataContext.globalConfiguracionDao().getJsonArray(indicador);
    }

    /**
     * The catalog reads below follow one pattern. Count methods take the filters, list methods add
     * orders plus offset and limit, and the single-result methods take filters alone. Nothing is
     * bounds-checked here; negative or oversized offset and limit go through unchanged.
     */
    @Override
    public List<CertificadoSatDto> listCertificadosSat() {
        log.debug("### obtenerCertificadoSat");
        // SAT certificates have no count or paged read in this class. findAll returns them all in
        // one list.
        return globalDataContext.globalCertificadoSatDao().findAll();
    }

    /**
     * The certificate is looked up by unstructuredName.
     */
    @Override
    public CertificadoSatDto findCertificadoSat(String unstructuredName) {
        log.debug("### obtenerCertificadoSatPorUnstructuredName");
        return globalDataContext.globalCertificadoSatDao().findByKey(unstructuredName);
    }

    @Override
    public int countCertificadosPac(List<Filter> filters) {
        log.debug("### obtenerCertificadoPacCantidadParaCatalogo");
        // The count and findCertificadosPac take the same filter list. A catalog page's total and
        // its rows agree only if both calls get the same filters.
        return globalDataContext.globalCertificadoPacDao().count(filters);
    }

    @Override
    public List<CertificadoPacDto> findCertificadosPac(List<Filter> filters, List<Order> orders, int offset, int limit) {
        log.debug("### obtenerCertificadoPacListaParaCatalogo");
        return globalDataContext.globalCertificadoPacDao().findPage(filters,orders,offset,limit);
    }

    @Override
    public CertificadoPacDto findCertificadoPac(String serie) {
        log.debug("### obtenerCertificadoPacPorSerie");
        return globalDataContext.globalCertificadoPacDao().findByKey(serie);
    }

    @Override
    public int countCsdEmitidos(List<Filter> filters) {
        log.debug("### obtenerCsdEmitidoCantidadParaCatalogo");
        return globalDataContext.globalCsdEmitidoDao().count(filters);
    }

    @Override
    public List<CsdEmitidoDto> findCsdEmitidos(List<Filter> filters, List<Order> orders, int offset, int limit) {
        log.debug("### obtenerCsdEmitidoListaParaCatalogo");
        return globalDataContext.globalCsdEmitidoDao().findPage(filters,orders, offset, limit);
    }

    @Override
    public CsdEmitidoDto findCsdEmitido(String serie) {
        log.debug("### obtenerCsdEmitidoPorSerie");
        // The lookup uses findBySerie, a different DAO method name from the findByKey the
        // certificate DAOs use.
        return globalDataContext.globalCsdEmitidoDao().findBySerie(serie);
    }

    @Override
    public int countFoliosCfdEmitidos(List<Filter> filters) {
        log.debug("### obtenerFoliosCfdEmitidoCantidadParaCatalogo");
        return globalDataContext.globalFoliosCfdEmitidoDao().count(filters);
    }

    @Override
    public List<FoliosCfdEmitidoDto> findFoliosCfdEmitidos(List<Filter> filters, List<Order> orders, int offset, int limit) {
        log.debug("### obtenerFoliosCfdEmitidoListaParaCatalogo");
        return globalDataContext.globalFoliosCfdEmitidoDao().findPage(filters, orders,offset,limit);
    }

    /**
     * Both limits and the serie go through unchanged. No check here that limiteInferior does not
     * exceed limiteSuperior.
     */
    @Override
    public List<FoliosCfdEmitidoDto> findFoliosCfdEmitidosByRange(String numeroCertificado, int limiteInferior, int limiteSuperior, String serie) {
        log.debug("### obtenerFoliosCfdEmitidoPorLlave");
        return globalDataContext.globalFoliosCfdEmitidoDao().findFolios(numeroCertificado, limiteInferior, limiteSuperior, serie);
    }

    @Override
    public int countIsrRetenciones(List<Filter> filters) {
        log.debug("### obtenerIsrRetencionesCantidadParaCatalogo");
        return globalDataContext.globalIsrRetencionesDao().count(filters);
    }

    @Override
    public List<IsrRetencionesDto> findIsrRetenciones(List<Filter> filters, List<Order> orders, int offset, int limit) {
        log.debug("### obtenerIsrRetencionesListaParaCatalogo");
        // The ISR and other fiscal DAOs use table-specific names such as findIsrRetenciones and
        // findIsrRetencion, where most catalog DAOs use findPage and findOne.
        return globalDataContext.globalIsrRetencionesDao().findIsrRetenciones(filters, orders, offset,limit);
    }

    @Override
    public IsrRetencionesDto findIsrRetencion(List<Filter> filters) {
        log.debug("### obtenerIsrRetenciones");
        // Returns the single dto the DAO picks for the filters. What happens when none or several
        // rows match is decided there.
        return globalDataContext.globalIsrRetencionesDao().findIsrRetencion(filters);
    }

    @Override
    public int countIsrProvisiones(List<Filter> filters) {
        log.debug("### obtenerIsrProvisionesCantidadParaCatalogo");
        return globalDataContext.globalIsrProvisionesDao().count(filters);
    }

    @Override
    public List<IsrProvisionesDto> findIsrProvisiones(List<Filter> filters, List<Order> orders, int offset, int limit) {
        log.debug("### obtenerIsrProvisionesListaParaCatalogo");
        return globalDataContext.globalIsrProvisionesDao().findIsrProvisiones(filters, orders, offset, limit);
    }

    @Override
    public IsrProvisionesDto findIsrProvision(List<Filter> filters) {
        log.debug("### obtenerIsrProvisiones");
        return globalDataContext.globalIsrProvisionesDao().findIsrProvision(filters);
    }

    @Override
    public int countIsrAnuales(List<Filter> filters) {
        log.debug("### obtenerIsrAnualCantidadParaCatalogo");
        return globalDataContext.globalIsrAnualDao().count(filters);
    }

    @Override
    public List<IsrAnualDto> findIsrAnuales(List<Filter> filters, List<Order> orders, int offset, int limit) {
        log.debug("### obtenerIsrAnualListaParaCatalogo");
        return globalDataContext.globalIsrAnualDao().findIsrAnuales(filters, orders, offset, limit);
    }

    @Override
    public IsrAnualDto findIsrAnual(List<Filter> filters) {
        log.debug("### obtenerIsrAnual");
        return globalDataContext.globalIsrAnualDao().findIsrAnual(filters);
    }

    @Override
    public int countSubsidiosEmpleo(List<Filter> filters) {
        log.debug("### obtenerSubsidioEmpleoCantidadParaCatalogo");
        return globalDataContext.globalSubsidioEmpleoDao().count(filters);
    }

    @Override
    public List<SubsidioEmpleoDto> findSubsidiosEmpleo(List<Filter> filters, List<Order> orders, int offset, int limit) {
        log.debug("### obtenerSubsidioEmpleoListaParaCatalogo");
        return globalDataContext.globalSubsidioEmpleoDao().findSubsidiosEmpleo(filters, orders, offset, limit);
    }

    @Override
    public SubsidioEmpleoDto findSubsidioEmpleo(List<Filter> filters) {
        log.debug("### obtenerSubsidioEmpleo");
        return globalDataContext.globalSubsidioEmpleoDao().findSubsidioEmpleo(filters);
    }

    @Override
    public int countSubsidiosEmpleo2024(List<Filter> filters) {
        log.debug("### obtenerSubsidioEmpleo2024CantidadParaCatalogo");
        return globalDataContext.globalSubsidioEmpleo2024Dao().count(filters);
    }

    @Override
    public List<SubsidioEmpleo2024Dto> findSubsidiosEmpleo2024(List<Filter> filters, List<Order> orders, int offset, int limit) {
        log.debug("### obtenerSubsidioEmpleo2024ListaParaCatalogo");
        // The 2024 subsidy table is read through its own DAO. Its filters and results are separate
        // from the countSubsidiosEmpleo family above.
        return globalDataContext.globalSubsidioEmpleo2024Dao().findSubsidiosEmpleo2024(filters, orders, offset, limit);
    }

    @Override
    public SubsidioEmpleo2024Dto findSubsidioEmpleo2024(List<Filter> filters) {
        log.debug("### obtenerSubsidioEmpleo2024");
        return globalDataContext.globalSubsidioEmpleo2024Dao().findSubsidioEmpleo2024(filters);
    }

    @Override
    public int countSalariosMinimos(List<Filter> filters) {
        log.debug("### obtenerSalarioMinimoCantidadParaCatalogo");
        return globalDataContext.globalSalarioMinimoDao().count(filters);
    }

    @Override
    public List<SalarioMinimoDto> findSalariosMinimos(List<Filter> filters, List<Order> orders, int offset, int limit) {
        log.debug("### obtenerSalarioMinimoListaParaCatalogo");
        return globalDataContext.globalSalarioMinimoDao().findSalariosMinimos(filters, orders, offset, limit);
    }

    @Override
    public SalarioMinimoDto findSalarioMinimo(List<Filter> filters) {
        log.debug("### obtenerSalarioMinimo");
        return globalDataContext.globalSalarioMinimoDao().findSalarioMinimo(filters);
    }

    @Override
    public int countUmas(List<Filter> filters) {
        log.debug("### obtenerUmaCantidadParaCatalogo");
        return globalDataContext.globalUmaDao().count(filters);
    }

    @Override
    public List<UmaDto> findUmas(List<Filter> filters, List<Order> orders, int offset, int limit) {
        log.debug("### obtenerUmaListaParaCatalogo");
        return globalDataContext.globalUmaDao().findUmas(filters, orders, offset, limit);
    }

    @Override
    public UmaDto findUma(List<Filter> filters) {
        log.debug("### obtenerUma");
        return globalDataContext.globalUmaDao().findUma(filters);
    }

    @Override
    public int countUmis(List<Filter> filters) {
        log.debug("### obtenerUmiCantidadParaCatalogo");
        return globalDataContext.globalUmiDao().count(filters);
    }

    @Override
    public List<UmiDto> findUmis(List<Filter> filters, List<Order> orders, int offset, int limit) {
        log.debug("### obtenerUmiListaParaCatalogo");
        return globalDataContext.globalUmiDao().findUmis(filters, orders, offset, limit);
    }

    @Override
    public UmiDto findUmi(List<Filter> filters) {
        log.debug("### obtenerUmi");
        return globalDataContext.globalUmiDao().findUmi(filters);
    }

    @Override
    public int countDiasFestivos(List<Filter> filters) {
        log.debug("### obtenerDiaFestivoCantidadParaCatalogo");
        return globalDataContext.globalDiaFestivoDao().count(filters);
    }

    @Override
    public List<DiaFestivoDto> findDiasFestivos(List<Filter> filters, List<Order> orders, int offset, int limit) {
        log.debug("### obtenerDiaFestivoListaParaCatalogo");
        return globalDataContext.globalDiaFestivoDao().findDiasFestivos(filters, orders, offset, limit);
    }

    @Override
    public DiaFestivoDto findDiaFestivo(List<Filter> filters) {
        log.debug("### obtenerDiaFestivo");
        // Single holiday by filters. A date-range removal is done with deleteDiasFestivosBetween,
        // not through this read.
        return globalDataContext.globalDiaFestivoDao().findDiaFestivo(filters);
    }

    @Override
    public int countTiposCambio(List<Filter> filters) {
        log.debug("### obtenerTipoCambioCantidadParaCatalogo");
        return globalDataContext.globalTipoCambioDao().count(filters);
    }

    @Override
    public List<TipoCambioDto> findTiposCambio(List<Filter> filters, List<Order> orders, int offset, int limit) {
        log.debug("### obtenerTipoCambioListaParaCatalogo");
        return globalDataContext.globalTipoCambioDao().findTiposCambio(filters, orders, offset, limit);
    }

    @Override
    public TipoCambioDto findTipoCambio(List<Filter> filters) {
        log.debug("### obtenerTipoCambio");
        // Single exchange-rate row by filters. Rows created by saveTipoCambio or by
        // countFestivosBetween's DAO call are read back here.
        return globalDataContext.globalTipoCambioDao().findTipoCambio(filters);
    }

    /**
     * Looks up by a single LocalDate. findInpcByMonth below takes a YearMonth instead.
     */
    @Override
    public InpcDto findInpcByDate(LocalDate fecha) {
        log.debug("### obtenerInpcParaFecha");
        return globalDataContext.globalInpcDao().findInpcByDate(fecha);
    }

    /**
     * Looks up by YearMonth, so the day of month plays no part.
     */
    @Override
    public InpcDto findInpcByMonth(YearMonth periodo) {
        log.debug("### obtenerInpcParaAnioMes");
        return globalDataContext.globalInpcDao().findInpcByMonth(periodo);
    }

    @Override
    public int countInpcs(List<Filter> filters) {
        log.debug("### obtenerInpcCantidadParaCatalogo");
        return globalDataContext.globalInpcDao().count(filters);
    }

    @Override
    public List<InpcDto> findInpcs(List<Filter> filters, List<Order> orders, int offset, int limit) {
        log.debug("### obtenerInpcListaParaCatalogo");
        return globalDataContext.globalInpcDao().findInpcs(filters, orders, offset, limit);
    }

    @Override
    public InpcDto findInpc(List<Filter> filters) {
        log.debug("### obtenerInpc");
        return globalDataContext.globalInpcDao().findInpc(filters);
    }

    @Override
    public int countTablasVacaciones(List<Filter> filters) {
        log.debug("### obtenerTablaVacacionesCantidadParaCatalogo");
        return globalDataContext.globalTablaVacacionesDao().count(filters);
    }

    @Override
    public List<TablaVacacionesDto> findTablasVacaciones(List<Filter> filters, List<Order> orders, int offset, int limit) {
        log.debug("### obtenerTablaVacacionesListaParaCatalogo");
        return globalDataContext.globalTablaVacacionesDao().findTablasVacaciones(filters, orders, offset, limit);
    }

    @Override
    public TablaVacacionesDto findTablaVacaciones(List<Filter> filters) {
        log.debug("### obtenerTablaVacaciones");
        return globalDataContext.globalTablaVacacionesDao().findTablaVacaciones(filters);
    }

    /**
     * No filters: the DAO returns its full list of codes.
     */
    @Override
    public List<String> listCodes() {
        log.debug("### obtenerTablaVacacionesDiferentes");
        // Reads the vacation-table DAO's listCodes, while the marker reads
        // obtenerTablaVacacionesDiferentes.
        return globalDataContext.globalTablaVacacionesDao().listCodes();
    }

    @Override
    public boolean existsMonedaByCode(String moneda) {
        // The check is the company DAO's existsByRfc with the given string, so it tests companies,
        // not currencies. The debug marker reads obtenerEmpresaExisteConRfc.
        log.debug("### obtenerEmpresaExisteConRfc");
        return globalDataContext.globalEmpresaDao().existsByRfc(moneda);
    }

    @Override
    public EmpresaDto findEmpresa(int empresaId) {
        log.debug("### obtenerEmpresaConId");
        // findById with the numeric company id. What a missing id yields, such as null or an
        // exception, is decided by the company DAO.
        return globalDataContext.globalEmpresaDao().findById(empresaId);
    }

    /**
     * No filters or paging: every company row the DAO returns comes back in one list.
     */
    @Override
    public List<EmpresaDto> listEmpresas() {
        log.debug("### obtenerEmpresasParaBackup");
        return globalDataContext.globalEmpresaDao().findAll();
    }

    @Override
    public MonedaDto findMonedaByCode(String moneda) {
        log.debug("### obtenerMonedaPorCodigo");
        // Currency lookup by code string, the same key deleteMonedaByCode uses.
        return globalDataContext.globalMonedaDao().findByCode(moneda);
    }

    @Override
    public List<MonedaDto> listMonedas() {
        log.debug("### obtenerMonedasTodas");
        return globalDataContext.globalMonedaDao().findAll();
    }

    /**
     * No parameters; which currencies count as active is decided by the currency DAO.
     */
    @Override
    public List<MonedaDto> listMonedasActivas() {
        log.debug("### obtenerMonedasSeleccionables");
        return globalDataContext.globalMonedaDao().findAllActive();
    }

    @Override
    public int countCuentasCorreo(List<Filter> filters) {
        log.debug("### obtenerCuentaCorreoCantidadParaCatalogo");
        return globalDataContext.globalCuentaCorreoDao().count(filters);
    }

    @Override
    public List<CuentaCorreoDto> findCuentasCorreo(List<Filter> filters, List<Order> orders, int offset, int limit) {
        log.debug("### obtenerCuentaCorreoListaParaCatalogo");
        return globalDataContext.globalCuentaCorreoDao().findPage(filters, orders, offset, limit);
    }

    @Override
    public CuentaCorreoDto findCuentaCorreo(List<Filter> filters) {
        log.debug("### obtenerCuentaCorreo");
        // Calls findOne on the mail-account DAO. The company-link and user-link reads below also
        // take filters, but return whole lists with no paging.
        return globalDataContext.globalCuentaCorreoDao().findOne(filters);
    }

    @Override
    public List<CuentaCorreoEmpresaDto> findCuentasCorreoEmpresa(List<Filter> filters) {
        log.debug("### obtenerCuentaCorreoEmpresas");
        return globalDataContext.globalCuentaCorreoDao().findCompanyAccounts(filters);
    }

    @Override
    public List<CuentaCorreoEmpresaUsuarioDto> findCuentasCorreoEmpresaUsuario(List<Filter> filters) {
        log.debug("### obtenerCuentaCorreoUsuarios");
        return globalDataContext.globalCuentaCorreoDao().findUserAccounts(filters);
    }

    /**
     * Returns the mail accounts the DAO links to empresaId.
     */
    @Override
    public List<CuentaCorreoDto> listCuentasCorreoEmpresa(int empresaId) {
        log.debug("### obtenerCuentaCorreoEnvioPropios");
        return globalDataContext.globalCuentaCorreoDao().findByCompany(empresaId);
    }

    @Override
    public int countRegistrosImportacion(List<Filter> filters) {
        log.debug("### obtenerRegistroImportacionCantidadParaCatalogo");
        return globalDataContext.globalRegistroImportacionDao().count(filters);
    }

    @Override
    public List<RegistroImportacionDto> findRegistrosImportacion(List<Filter> filters, List<Order> orders, int offset, int limit) {
        log.debug("### obtenerRegistroImportacionListaParaCatalogo");
        return globalDataContext.globalRegistroImportacionDao().findPage(filters, orders, offset, limit);
    }

    @Override
    public int countAuditorias(List<Filter> filters) {
        log.debug("### obtenerAuditoriaCantidadParaCatalogo");
        return globalDataContext.globalAuditoriaDao().count(filters);
    }

    @Override
    public List<AuditoriaDto> findAuditorias(List<Filter> filters, List<Order> orders, int offset, int limit) {
        log.debug("### obtenerAuditoriaListaParaCatalogo");
        return globalDataContext.globalAuditoriaDao().findPage(filters, orders, offset, limit);
    }

    /**
     * The three strings go through unchanged, with no null check here.
     */
    @Override
    public boolean existsByThreeKeys(String remoto, String categoria, String serie) {
       log.debug("### tieneRemotoPerimso");
       // The answer is validateCredentials on the remote DAO for the three strings in the order
       // given.
       return globalDataContext.globalRemotoDao().validateCredentials(remoto, categoria, serie);
    }

    @Override
    public int countRemotos(List<Filter> filters) {
        log.debug("### obtenerRemotoCantidadParaCatalogo");
        return globalDataContext.globalRemotoDao().count(filters);
    }

    @Override
    public List<RemotoDto> findRemotos(List<Filter> filters, List<Order> orders, int offset, int limit) {
        log.debug("### obtenerRemotoListaParaCatalogo");
        return globalDataContext.globalRemotoDao().findPage(filters, orders, offset, limit);
    }

    @Override
    public RemotoDto findRemoto(List<Filter> filters) {
        log.debug("### obtenerRemotoPorFiltros");
        return globalDataContext.globalRemotoDao().findOne(filters);
    }

    /**
     * The remote's company, category and series lists below are read one level at a time. Each is
     * keyed by the id of the level above.
     */
    @Override
    public List<RemotoEmpresaDto> listRemotoEmpresas(int remotoId) {
        log.debug("### obtenerRemotoEmpresas");
        return globalDataContext.globalRemotoDao().findEmpresas(remotoId);

    }

    @Override
    public List<RemotoCategoriaDto> listRemotoCategorias(int remotoEmpresaId) {
        log.debug("### obtenerRemotoCategorias");
        // Category lists are keyed by remotoEmpresaId, the id of a company link, not by a company
        // id.
        return globalDataContext.globalRemotoDao().findCategorias(remotoEmpresaId);
    }

    @Override
    public List<RemotoSerieDto> listRemotoSeries(int remotoCategoriaId) {
        log.debug("### obtenerRemotoSeries");
        return globalDataContext.globalRemotoDao().findSeries(remotoCategoriaId);
    }

    @Override
    public List<EmpresaDto> listEmpresasActivas() {
        log.debug("### obtenerEmpresasPropias");
        // Reads companies through the remote DAO's findAllEmpresas, not through the company DAO
        // that listEmpresas uses.
        return globalDataContext.globalRemotoDao().findAllEmpresas();
    }

    @Override
    public List<String> listNombresRemoto(int empresaId) {
        log.debug("### obtenerCategoriasPropias");
        // Calls findTokens with empresaId. listValoresRemoto below narrows the same kind of read
        // by a category as well.
        return globalDataContext.globalRemotoDao().findTokens(empresaId);
    }

    /**
     * Both empresaId and categoria narrow the result.
     */
    @Override
    public List<String> listValoresRemoto(int empresaId, String categoria) {
        log.debug("### obtenerSeriesPropias");
        return globalDataContext.globalRemotoDao().findTokensByName(empresaId, categoria);
    }

    @Override
    public int countEmpresas() {
        log.debug("### getRemotoJettyPort");
        // The value is the remote DAO's getPort, so it returns a port number rather than a count
        // of companies. The debug marker reads getRemotoJettyPort.
        return globalDataContext.globalRemotoDao().getPort();
    }

    @Override
    public int countSolicitudesDescarga(List<Filter> filters) {
        log.debug("### obtenerSolicitudDescargaSatCantidadParaCatalogo");
        // This DAO names its reads getCount, getList and getOne, rather than the count, findPage
        // and findOne used by most other DAOs.
        return globalDataContext.globalSolicitudDescargaSatDao().getCount(filters);
    }

    @Override
    public List<SolicitudDescargaSatDto> findSolicitudesDescarga(List<Filter> filters, List<Order> orders, int offset, int limit) {
        log.debug("### obtenerSolicitudDescargaSatListaParaCatalogo");
        return globalDataContext.globalSolicitudDescargaSatDao().getList(filters, orders, offset, limit);
    }

    @Override
    public SolicitudDescargaSatDto  findSolicitudDescarga(List<Filter> filters) {
        log.debug("### obtenerSolicitudDescargaSatPorFiltros");
        return globalDataContext.globalSolicitudDescargaSatDao().getOne(filters);
    }

    @Override
    public int countCfdisGenerados(List<Filter> filters) {
        log.debug("### obtenerCfdiGeneradoCantidadParaCatalogo");
        return globalDataContext.globalCfdiGeneradoDao().count(filters);
    }

    @Override
    public List<CfdiGeneradoDto> findCfdisGenerados(List<Filter> filters, List<Order> orders, int offset, int limit) {
        log.debug("### obtenerCfdiGeneradoListaParaCatalogo");
        return globalDataContext.globalCfdiGeneradoDao().findPage(filters, orders, offset, limit);
    }

    @Override
    public CfdiGeneradoDto findCfdiGenerado(List<Filter> filters) {
        log.debug("### obtenerCfdiGenerado");
        // Single generated CFDI by filters. The uuid-based checks isValidCertificate and
        // isActiveLicense go to the same DAO through other methods.
        return globalDataContext.globalCfdiGeneradoDao().findOne(filters);
    }

    @Override
    public int countConceptosNomina(List<Filter> filters) {
        log.debug("### obtenerConceptoNominaCantidadParaCatalogo");
        return globalDataContext.globalConceptoNominaDao().count(filters);
    }

    @Override
    public List<ConceptoNominaDto> findConceptosNomina(List<Filter> filters, List<Order> orders, int offset, int limit) {
        log.debug("### obtenerConceptoNominaListaParaCatalogo");
        return globalDataContext.globalConceptoNominaDao().findPage(filters, orders, offset, limit);
    }

    @Override
    public ConceptoNominaDto findConceptoNomina(List<Filter> filters) {
        log.debug("### obtenerConceptoNomina");
        return globalDataContext.globalConceptoNominaDao().findOne(filters);
    }

    @Override
    public int countPeriodosNomina(List<Filter> filters) {
        log.debug("### obtenerPeriodoNominaCantidadParaCatalogo");
        return globalDataContext.globalPeriodoNominaDao().count(filters);
    }

    @Override
    public List<PeriodoNominaDto> findPeriodosNomina(List<Filter> filters, List<Order> orders, int offset, int limit) {
        log.debug("### obtenerPeriodoNominaListaParaCatalogo");
        return globalDataContext.globalPeriodoNominaDao().findPage(filters, orders, offset, limit);
    }

    @Override
    public PeriodoNominaDto findPeriodoNomina(List<Filter> filters) {
        log.debug("### obtenerPeriodoNomina");
        return globalDataContext.globalPeriodoNominaDao().findOne(filters);
    }

    /**
     * The java.util.Date bounds go to the DAO unchanged. No check here on their order.
     */
    @Override
    public List<Articulo69Dto> findArticulos69ByDates(int empresaId, Date desde, Date hasta) {
        log.debug("### obtenerClientesEnArticulo69");
        return globalDataContext.globalArticulo69Dao().findByPeriod(empresaId, desde, hasta);
    }

    /**
     * Same bounds rule as findArticulos69ByDates: the dates pass through unchecked.
     */
    @Override
    public List<Articulo69Dto> listArticulos69ByPeriod(int empresaId, Date desde, Date hasta) {
        log.debug("### obtenerProveedoresEnArticulo69");
        return globalDataContext.globalArticulo69Dao().findPendingByPeriod(empresaId, desde, hasta);
    }

    @Override
    public int countArticulos69(List<Filter> filters) {
        log.debug("### obtenerArticulo69CantidadParaCatalogo");
        return globalDataContext.globalArticulo69Dao().count(filters);
    }

    @Override
    public List<Articulo69Dto> findArticulos69(List<Filter> filters, List<Order> orders, int offset, int limit) {
        log.debug("### obtenerArticulo69ListaParaCatalogo");
        // Paged Article 69 rows by filters. The two date-based reads above call findByPeriod and
        // findPendingByPeriod instead.
        return globalDataContext.globalArticulo69Dao().findPage(filters, orders, offset, limit);
    }

    @Override
    public Articulo69Dto findArticulo69(List<Filter> filters) {
        log.debug("### obtenerArticulo69");
        return globalDataContext.globalArticulo69Dao().findOne(filters);
    }

    @Override
    public int countLeyendas(List<Filter> filters) {
        log.debug("### obtenerLeyendaFiscalCantidadParaCatalogo");
        return globalDataContext.globalLeyendaFiscalDao().count(filters);
    }

    @Override
    public List<LeyendaFiscalDto> findLeyendas(List<Filter> filters, List<Order> orders, int offset, int limit) {
        log.debug("### obtenerLeyendaFiscalListaParaCatalogo");
        return globalDataContext.globalLeyendaFiscalDao().findPage(filters, orders, offset, limit);

    }

    @Override
    public LeyendaFiscalDto findLeyenda(List<Filter> filters) {
        log.debug("### obtenerLeyendaFiscal");
        return globalDataContext.globalLeyendaFiscalDao().findOne(filters);
    }

    /**
     * No filters: every addenda the DAO returns comes back.
     */
    @Override
    public List<AddendaDto> listAddendas() {
        log.debug("### obtenerAddendaTodas");
        return globalDataContext.globalAddendaDao().findAllAddendas();
    }

    /**
     * The JSONArray returned comes from the addenda DAO for the given empresaId.
     */
    @Override
    public JSONArray buildEmpresaJson(int empresaId) {
        log.debug("### obtenerAddendaPlantilla");
        // Nothing is built here; the array is getAddendaJson's result passed through for
        // empresaId.
        return globalDataContext.globalAddendaDao().getAddendaJson(empresaId);
    }

    @Override
    public int countCodigosAgrupador(List<Filter> filters) {
        log.debug("### obtenerCodigoAgrupadorSatCantidadParaCatalogo");
        return globalDataContext.globalCodigoAgrupadorSatDao().count(filters);
    }

    @Override
    public List<CodigoAgrupadorSatDto> findCodigosAgrupador(List<Filter> filters, List<Order> orders, int offset, int limit) {
        log.debug("### obtenerCodigoAgrupadorSatListaParaCatalogo");
        return globalDataContext.globalCodigoAgrupadorSatDao().findPage(filters, orders, offset, limit);
    }

    @Override
    public CodigoAgrupadorSatDto findCodigoAgrupador(List<Filter> filters) {
        log.debug("### obtenerCodigoAgrupadorSat");
        return globalDataContext.globalCodigoAgrupadorSatDao().findOne(filters);
    }

    @Override
    public int countLocalidades(List<Filter> filters) {
        log.debug("### obtenerLocalidadSatCantidadParaCatalogo");
        return globalDataContext.globalLocalidadSatDao().count(filters);
    }

    @Override
    public List<LocalidadSatDto> findLocalidades(List<Filter> filters, List<Order> orders, int offset, int limit) {
        log.debug("### obtenerLocalidadSatListaParaCatalogo");
        return globalDataContext.globalLocalidadSatDao().findPage(filters, orders, offset, limit);
    }

    @Override
    public LocalidadSatDto findLocalidad(List<Filter> filters) {
        log.debug("### obtenerLocalidadSat");
        return globalDataContext.globalLocalidadSatDao().findOne(filters);
    }

    @Override
    public int countColonias(List<Filter> filters) {
        log.debug("### obtenerColoniaSatCantidadParaCatalogo");
        return globalDataContext.globalColoniaSatDao().count(filters);
    }

    @Override
    public List<ColoniaSatDto> findColonias(List<Filter> filters, List<Order> orders, int offset, int limit) {
        log.debug("### obtenerColoniaSatListaParaCatalogo");
        return globalDataContext.globalColoniaSatDao().findPage(filters, orders, offset, limit);
    }

    @Override
    public ColoniaSatDto findColonia(List<Filter> filters) {
        log.debug("### obtenerColoniaSat");
        return globalDataContext.globalColoniaSatDao().findOne(filters);
    }

    @Override
    public int countMunicipios(List<Filter> filters) {
        log.debug("### obtenerMunicipioSatCantidadParaCatalogo");
        return globalDataContext.globalMunicipioSatDao().count(filters);
    }

    @Override
    public List<MunicipioSatDto> findMunicipios(List<Filter> filters, List<Order> orders, int offset, int limit) {
        log.debug("### obtenerMunicipioSatListaParaCatalogo");
        return globalDataContext.globalMunicipioSatDao().findPage(filters, orders, offset, limit);
    }

    @Override
    public MunicipioSatDto findMunicipio(List<Filter> filters) {
        log.debug("### obtenerMunicipioSat");
        return globalDataContext.globalMunicipioSatDao().findOne(filters);
    }

    @Override
    public int countMunicipiosByEstado(String estado) {
        log.debug("### obtenerCodigoPostalEff");
        // Counts through the postal-code DAO's countByCode with the estado string, not through the
        // municipality DAO. The debug marker reads obtenerCodigoPostalEff.
        return globalDataContext.globalCodigoPostalDao().countByCode(estado);
    }

    @Override
    public int countCodigosPostales(List<Filter> filters) {
        log.debug("### obtenerCodigoPostalCantidadParaCatalogo");
        return globalDataContext.globalCodigoPostalDao().count(filters);
    }

    @Override
    public List<CodigoPostalSatDto> findCodigosPostales(List<Filter> filters, List<Order> orders, int offset, int limit) {
        log.debug("### obtenerCodigoPostalListaParaCatalogo");
        return globalDataContext.globalCodigoPostalDao().findPage(filters, orders, offset, limit);
    }

    @Override
    public CodigoPostalSatDto findCodigoPostal(List<Filter> filters) {
        log.debug("### obtenerCodigoPostal");
        return globalDataContext.globalCodigoPostalDao().findOne(filters);
    }

    @Override
    public int countProductosServicio(List<Filter> filters) {
        log.debug("### obtenerProductoServicioSatCantidadParaCatalogo");
        return globalDataContext.globalProductoServicioSatDao().count(filters);
    }

    @Override
    public List<ProductoServicioSatDto> findProductosServicio(List<Filter> filters, List<Order> orders, int offset, int limit) {
        log.debug("### obtenerProductoServicioSatListaParaCatalogo");
        return globalDataContext.globalProductoServicioSatDao().findPage(filters, orders, offset, limit);
    }

    @Override
    public ProductoServicioSatDto findProductoServicio(List<Filter> filters) {
        log.debug("### obtenerProductoServicioSat");
        return globalDataContext.globalProductoServicioSatDao().findOne(filters);
    }

    @Override
    public int countUnidadesMedida(List<Filter> filters) {
        log.debug("### obtenerUnidadMedidaSatCantidadParaCatalogo");
        return globalDataContext.globalUnidadMedidaSatDao().count(filters);
    }

    @Override
    public List<UnidadMedidaSatDto> findUnidadesMedida(List<Filter> filters, List<Order> orders, int offset, int limit) {
        log.debug("### obtenerUnidadMedidaSatListaParaCatalogo");
        return globalDataContext.globalUnidadMedidaSatDao().findPage(filters, orders, offset, limit);
    }

    @Override
    public UnidadMedidaSatDto findUnidadMedida(List<Filter> filters) {
        log.debug("### obtenerUnidadMedidaSat");
        return globalDataContext.globalUnidadMedidaSatDao().findOne(filters);
    }

    @Override
    public int countProductosServicioCartaPorte(List<Filter> filters) {
        log.debug("### obtenerProductoServicioCartaPorteSatCantidadParaCatalogo");
        return globalDataContext.globalProductoServicioCartaPorteSatDao().count(filters);
    }

    @Override
    public List<ProductoServicioCartaPorteSatDto> findProductosServicioCartaPorte(List<Filter> filters, List<Order> orders, int offset, int limit) {
        log.debug("### obtenerProductoServicioCartaPorteSatListaParaCatalogo");
        return globalDataContext.globalProductoServicioCartaPorteSatDao().findPage(filters, orders, offset, limit);
    }

    @Override
    public ProductoServicioCartaPorteSatDto findProductoServicioCartaPorte(List<Filter> filters) {
        log.debug("### obtenerProductoServicioCartaPorteSat");
        // Single Carta Porte product by filters, read from its own DAO, separate from
        // findProductoServicio above.
        return globalDataContext.globalProductoServicioCartaPorteSatDao().findOne(filters);
    }

    @Override
    public int countUnidadesPeso(List<Filter> filters) {
        log.debug("### obtenerUnidadPesoSatCantidadParaCatalogo");
        return globalDataContext.globalUnidadPesoSatDao().count(filters);
    }

    @Override
    public List<UnidadPesoSatDto> findUnidadesPeso(List<Filter> filters, List<Order> orders, int offset, int limit) {
        log.debug("### obtenerUnidadPesoSatListaParaCatalogo");
        return globalDataContext.globalUnidadPesoSatDao().findPage(filters, orders, offset, limit);
    }

    @Override
    public UnidadPesoSatDto findUnidadPeso(List<Filter> filters) {
        log.debug("### obtenerUnidadPesoSat");
        return globalDataContext.globalUnidadPesoSatDao().findOne(filters);
    }

    @Override
    public int countEstaciones(List<Filter> filters) {
        log.debug("### obtenerEstacionSatCantidadParaCatalogo");
        return globalDataContext.globalEstacionSatDao().count(filters);
    }

    @Override
    public List<EstacionSatDto> findEstaciones(List<Filter> filters, List<Order> orders, int offset, int limit) {
        log.debug("### obtenerEstacionSatListaParaCatalogo");
        return globalDataContext.globalEstacionSatDao().findPage(filters, orders, offset, limit);
    }

    @Override
    public EstacionSatDto findEstacion(List<Filter> filters) {
        log.debug("### obtenerEstacionSat");
        return globalDataContext.globalEstacionSatDao().findOne(filters);
    }

    @Override
    public int countMaterialesPeligrosos(List<Filter> filters) {
        log.debug("### obtenerMaterialPeligrosoSatCantidadParaCatalogo");
        return globalDataContext.globalMaterialPeligrosoSatDao().count(filters);
    }

    @Override
    public List<MaterialPeligrosoSatDto> findMaterialesPeligrosos(List<Filter> filters, List<Order> orders, int offset, int limit) {
        log.debug("### obtenerMaterialPeligrosoSatListaParaCatalogo");
        return globalDataContext.globalMaterialPeligrosoSatDao().findPage(filters, orders, offset, limit);
    }

    @Override
    public MaterialPeligrosoSatDto findMaterialPeligroso(List<Filter> filters) {
        log.debug("### obtenerMaterialPeligrosoSat");
        return globalDataContext.globalMaterialPeligrosoSatDao().findOne(filters);
    }

    @Override
    public int countConfigsAutotransporte(List<Filter> filters) {
        log.debug("### obtenerConfigAutotransporteSatCantidadParaCatalogo");
        return globalDataContext.globalConfigAutotransporteSatDao().count(filters);
    }

    @Override
    public List<ConfigAutotransporteSatDto> findConfigsAutotransporte(List<Filter> filters, List<Order> orders, int offset, int limit) {
        log.debug("### obtenerConfigAutotransporteSatListaParaCatalogo");
        return globalDataContext.globalConfigAutotransporteSatDao().findPage(filters, orders, offset, limit);
    }

    @Override
    public ConfigAutotransporteSatDto findConfigAutotransporte(List<Filter> filters) {
        log.debug("### obtenerConfigAutotransporteSat");
        return globalDataContext.globalConfigAutotransporteSatDao().findOne(filters);
    }

    @Override
    public int countSubtiposRemolque(List<Filter> filters) {
        log.debug("### obtenerSubtipoRemolqueSatCantidadParaCatalogo");
        return globalDataContext.globalSubtipoRemolqueSatDao().count(filters);
    }

    @Override
    public List<SubtipoRemolqueSatDto> findSubtiposRemolque(List<Filter> filters, List<Order> orders, int offset, int limit) {
        log.debug("### obtenerSubtipoRemolqueSatListaParaCatalogo");
        return globalDataContext.globalSubtipoRemolqueSatDao().findPage(filters, orders, offset, limit);
    }

    @Override
    public SubtipoRemolqueSatDto findSubtipoRemolque(List<Filter> filters) {
        log.debug("### obtenerSubtipoRemolqueSat");
        return globalDataContext.globalSubtipoRemolqueSatDao().findOne(filters);
    }

    @Override
    public int countNumsAutorizacion(List<Filter> filters) {
        log.debug("### obtenerNumAutorizacionAgenteNavieroSatCantidadParaCatalogo");
        return globalDataContext.globalNumAutorizacionAgenteNavieroSatDao().count(filters);
    }

    @Override
    public List<NumAutorizacionAgenteNavieroSatDto> findNumsAutorizacionAgenteNaviero(List<Filter> filters, List<Order> orders, int offset, int limit) {
        log.debug("### obtenerNumAutorizacionAgenteNavieroSatListaParaCatalogo");
        return globalDataContext.globalNumAutorizacionAgenteNavieroSatDao().findPage(filters, orders, offset, limit);
    }

    @Override
    public NumAutorizacionAgenteNavieroSatDto findNumAutorizacionAgenteNaviero(List<Filter> filters) {
        log.debug("### obtenerNumAutorizacionAgenteNavieroSat");
        return globalDataContext.globalNumAutorizacionAgenteNavieroSatDao().findOne(filters);
    }

    @Override
    public int countCodigosTransporteAereo(List<Filter> filters) {
        log.debug("### obtenerCodigoTransporteAereoSatCantidadParaCatalogo");
        return globalDataContext.globalCodigoTransporteAereoSatDao().count(filters);
    }

    @Override
    public List<CodigoTransporteAereoSatDto> findCodigosTransporteAereo(List<Filter> filters, List<Order> orders, int offset, int limit) {
        log.debug("### obtenerCodigoTransporteAereoSatListaParaCatalogo");
        return globalDataContext.globalCodigoTransporteAereoSatDao().findPage(filters, orders, offset, limit);
    }

    @Override
    public CodigoTransporteAereoSatDto findCodigoTransporteAereo(List<Filter> filters) {
        log.debug("### obtenerCodigoTransporteAereoSat");
        return globalDataContext.globalCodigoTransporteAereoSatDao().findOne(filters);
    }

    @Override
    public int countDerechosDePaso(List<Filter> filters) {
        log.debug("### obtenerDerechosDePasoSatCantidadParaCatalogo");
        return globalDataContext.globalDerechosDePasoSatDao().count(filters);
    }

    @Override
    public List<DerechosDePasoSatDto> findDerechosDePaso(List<Filter> filters, List<Order> orders, int offset, int limit) {
        log.debug("### obtenerDerechosDePasoSatListaParaCatalogo");
        return globalDataContext.globalDerechosDePasoSatDao().findPage(filters, orders, offset, limit);
    }

    @Override
    public DerechosDePasoSatDto findDerechoDePaso(List<Filter> filters) {
        log.debug("### obtenerDerechosDePasoSat");
        return globalDataContext.globalDerechosDePasoSatDao().findOne(filters);
    }

    @Override
    public int countFraccionesArancelarias(List<Filter> filters) {
        log.debug("### obtenerFraccionArancelariaSatCantidadParaCatalogo");
        return globalDataContext.globalFraccionArancelariaSatDao().count(filters);
    }

    @Override
    public List<FraccionArancelariaSatDto> findFraccionesArancelarias(List<Filter> filters, List<Order> orders, int offset, int limit) {
        log.debug("### obtenerFraccionArancelariaSatListaParaCatalogo");
        return globalDataContext.globalFraccionArancelariaSatDao().findPage(filters, orders, offset, limit);
    }

    @Override
    public FraccionArancelariaSatDto findFraccionArancelaria(List<Filter> filters) {
        log.debug("### obtenerFraccionArancelariaSat");
        // Last of the SAT catalog reads. Like the rest, it returns the DAO's single result for the
        // filters without checks.
        return globalDataContext.globalFraccionArancelariaSatDao().findOne(filters);
    }

    /**
     * No parameters, so any date window is decided inside the company-information DAO.
     */
    @Override
    public List<EmpleadoEventoDtoSupport> listEmpleadoEventos() {
        log.debug("### obtenerAniversariosEmpleados");
        // Reads findEmployeeEvents from the company-information DAO.
        return globalDataContext.globalEmpresaInformacionDao().findEmployeeEvents();
    }

    /**
     * No parameters, so which entries are listed is decided inside the company-information DAO.
     */
    @Override
    public List<ContraseniaEventoDtoSupport> listContraseniaEventos() {
        log.debug("### obtenerContraseniasPorVencer");
        // Reads findPasswordEvents from the same company-information DAO as listEmpleadoEventos.
        return globalDataContext.globalEmpresaInformacionDao().findPasswordEvents();
    }


}
