/*
 * Stores and queries mail accounts (cuentacorreo), their assignment to companies for an action
 * with an allowed or denied flag (cuentacorreoempresa), and per-user rules under each assignment
 * (cuentacorreoempresausuario), all through the Query builder inherited from BaseQueryDao. Every
 * insert first draws its id from cofac_sequence and returns it to the caller. Account updates and
 * deletes are followed by a notifyProgress call on the mail service reached through
 * GlobalDataContext. findByCompany reads all three tables to decide which sending accounts a
 * company and the current schema user may see, with a built-in default always first. Attachments
 * are written to a per-connection temp directory, read back by path when mail is sent, and deleted
 * after sending.
 */
package com.belnovio.cofac.config.store;

import com.belnovio.cofac.dao2.CuentaCorreoDao;
import com.belnovio.cofac.dao.BaseQueryDao;
import com.belnovio.cofac.service.rowmapper.CuentaCorreoEmpresaDtoMapper;
import com.belnovio.cofac.service.rowmapper.CuentaCorreoEmpresaUsuarioMapper;
import com.belnovio.cofac.service.rowmapper.CuentaCorreoMapper;
import com.belnovio.cofac.dto.global.CuentaCorreoDto;
import com.belnovio.cofac.dto.global.CuentaCorreoEmpresaDto;
import com.belnovio.cofac.dto.global.CuentaCorreoEmpresaUsuarioDto;
import com.belnovio.cofac.facade2.UploadedFile;
import com.belnovio.cofac.spring.main.GlobalDataContext;
import com.belnovio.common.querier.Filter;
import com.belnovio.common.querier.FilterFactory;
import com.belnovio.common.querier.Order;
import com.belnovio.common.util.CollectionUtils;
import com.belnovio.querier.Helper;
import com.belnovio.querier.Query;
import com.belnovio.querier.projection.Projections;
import com.belnovio.querier.restriction.Restrictions;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.tuple.Pair;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.util.Assert;

public class CuentaCorreoService extends BaseQueryDao implements CuentaCorreoDao {

    /**
     * Supplies the mail service used for notifications and sending, and the company DAO used to
     * check that a company exists.
     */
    @Autowired
    private GlobalDataContext globalDataContext;

    @Override
    public int save(CuentaCorreoDto record) {
        // The id comes from the sequence before the insert so it can be returned; each call uses
        // one sequence value even if the insert then fails.
        int id = queryInt(Query.fromSequence("cofac_sequence"));
        executeUpdate2(Query.insert("cuentacorreo")
                .addValue("id", id)
                .addValue("tipo", record.getTipo())
                .addValue("nombre", record.getNombre())
                .addValue("cuenta", record.getCuenta())
                .addValue("servidor", record.getServidor())
                .addValue("puerto", record.getPuerto())
                .addValue("usuario", record.getUsuario())
                .addValue("clave", record.getClave())
                .addValue("autentificacion", record.isAutentificacion())
                .addValue("tls", record.isTls())
                .addValue("accesstoken", record.getAccessToken())
                .addValue("refreshtoken", record.getRefreshToken())
                .addValue("params", record.getParams()));
        return id;
    }

    @Override
    public void update(CuentaCorreoDto current) {
        // Loads the stored row by id so that only the columns whose values differ end up in the
        // UPDATE.
        CuentaCorreoDto previous = findCuentaCorreo(CollectionUtils.toList(FilterFactory.eq("e.id",current.getId())));
        Query query = Query.update("cuentacorreo");
        if (Helper.isDiff(previous.getTipo(), current.getTipo()))
            query.addValue("tipo", current.getTipo());
        if (Helper.isDiff(previous.getNombre(), current.getNombre()))
            query.addValue("nombre", current.getNombre());
        if (Helper.isDiff(previous.getCuenta(), current.getCuenta()))
            query.addValue("cuenta", current.getCuenta());
        if (Helper.isDiff(previous.getServidor(), current.getServidor()))
            query.addValue("servidor", current.getServidor());
        if (previous.getPuerto() != current.getPuerto())
            query.addValue("puerto", current.getPuerto());
        if (Helper.isDiff(previous.getUsuario(), current.getUsuario()))
            query.addValue("usuario", current.getUsuario());
        if (Helper.isDiff(previous.getClave(), current.getClave()))
            query.addValue("clave", current.getClave());
        if (previous.isAutentificacion() != current.isAutentificacion())
            query.addValue("autentificacion", current.isAutentificacion());
        if (previous.isTls() != current.isTls())
            query.addValue("tls", current.isTls());
        if (Helper.isDiff(previous.getAccessToken(), current.getAccessToken()))
            query.addValue("accesstoken", current.getAccessToken());
        if (Helper.isDiff(previous.getRefreshToken(), current.getRefreshToken()))
            query.addValue("refreshtoken", current.getRefreshToken());
        if (Helper.isDiff(previous.getParams(), current.getParams()))
            query.addValue("params", current.getParams());
        // With no changed columns, no UPDATE runs and the mail service is not notified. The id
        // restriction is added only in this branch, so the statement is never built without the
        // id.
        if (query.getValues().size() > 0) {
            query.add(Restrictions.eq("id", current.getId()));
            executeUpdate2(query);
            globalDataContext.mailService().notifyProgress(current.getId());
        }
    }

    @Override
    public void deleteById(int id) {
        // Deletion is refused while any assignment row points at the account, whether it is
        // permitted or denied; Spring's Assert throws IllegalArgumentException with this message.
        Assert.isTrue(queryInt(Query.select("cuentacorreoempresa as e")
                .setProjection(Projections.count("e.*"))
                .add(Restrictions.eq("e.cuentacorreo_id",id)))==0,
                "Existen empresas asignadas (permitidas o rechazadas) a la cuenta de correo");
        executeUpdate2(Query.delete("cuentacorreo").add(Restrictions.eq("id",id)));
        globalDataContext.mailService().notifyProgress(id);
    }

    @Override
    public int saveForCompany(int cuentaCorreoId, int empresaId, String accion, boolean permitida) {
        Assert.isTrue(cuentaCorreoId>0,"El id de la cuenta de correo es inválido");
        Assert.isTrue(empresaId>0,"El id de la empresa es inválido");
        // The action must be exactly "Envio" or "Recepcion"; the match is case-sensitive.
        Assert.isTrue("Envio".equals(accion) || "Recepcion".equals(accion),"La acción es inválida");
        // Relies on findCuentaCorreo returning null when no account has this id.
        Assert.notNull(findCuentaCorreo(CollectionUtils.toList(FilterFactory.eq("e.id",cuentaCorreoId))),
                "La cuenta de correo no existe con el id proporcionado");
        Assert.notNull(globalDataContext.globalEmpresaDao().findById(empresaId),
                "La empresa no existe con el id proporcionado");
        // The duplicate check matches all four columns. The same company and action with the
        // opposite permitida flag is therefore accepted as a separate row.
        Assert.isTrue(queryInt(Query.select("cuentacorreoempresa as e")
                .setProjection(Projections.count("e.*"))
                .add(Restrictions.eq("e.cuentacorreo_id",cuentaCorreoId))
                .add(Restrictions.eq("e.empresa_id",empresaId))
                .add(Restrictions.eq("e.accion",accion))
                .add(Restrictions.eq("e.permitida",permitida)))==0,
                "La empresa ya está registrada");
        int id = queryInt(Query.fromSequence("cofac_sequence"));
        executeUpdate2(Query.insert("cuentacorreoempresa")
                .addValue("id", id)
                .addValue("cuentacorreo_id", cuentaCorreoId)
                .addValue("empresa_id", empresaId)
                .addValue("accion", accion)
                .addValue("permitida", permitida));
        return id;
    }

    @Override
    public void deleteByCompany(int id) {
        Assert.isTrue(id>0,"El id es inválido");
        // The id must match exactly one assignment row, so an unknown id fails here before the
        // DELETE.
        Assert.isTrue(findCompanyAccounts(CollectionUtils.toList(FilterFactory.eq("e.id",id))).size()==1,
                "La empresa no ha sido registrada en la cuenta de correo");
        executeUpdate2(Query.delete("cuentacorreoempresa").add(Restrictions.eq("id",id)));
    }

    @Override
    public int saveForUser(int cuentaCorreoEmpresaId, String usuario, boolean permitido) {
        Assert.isTrue(cuentaCorreoEmpresaId>0,"El id es inválido");
        Assert.hasText(usuario, "El usuario es inválido");
        // The user rule can only hang off an existing company assignment.
        Assert.isTrue(findCompanyAccounts(
                CollectionUtils.toList(FilterFactory.eq("e.id",cuentaCorreoEmpresaId))).size()==1,
                "La empresa no ha sido registrada en la cuenta de correo");
        // As with companies, the same user with the opposite permitido flag on one assignment
        // passes this check and becomes a second row.
        Assert.isTrue(queryInt(Query.select("cuentacorreoempresausuario as e")
                .setProjection(Projections.count("e.*"))
                .add(Restrictions.eq("e.cuentacorreoempresa_id",cuentaCorreoEmpresaId))
                .add(Restrictions.eq("e.usuario",usuario))
                .add(Restrictions.eq("e.permitido",permitido)))==0,
                "El usuario ya fue registrado");
        int id = queryInt(Query.fromSequence("cofac_sequence"));
        executeUpdate2(Query.insert("cuentacorreoempresausuario")
                .addValue("id",id)
                .addValue("cuentacorreoempresa_id",cuentaCorreoEmpresaId)
                .addValue("usuario",usuario)
                .addValue("permitido",permitido));
        return id;
    }

    @Override
    public void deactivate(int id) {
        Assert.isTrue(id>0,"El id es inválido");
        Assert.isTrue(findUserAccounts(CollectionUtils.toList(FilterFactory.eq("e.id",id))).size()==1,
                "El usuario no ha sido registrado en la empresa");
        // Removes only the user rule; the company assignment it belongs to stays.
        executeUpdate2(Query.delete("cuentacorreoempresausuario").add(Restrictions.eq("id",id)));
    }

    @Override
    public int count(List<Filter> filters) {
        Query query = Query.select("cuentacorreo as e").setProjection(Projections.count("e.id"));
        applyFilters(query,filters);
        return queryInt(query);
    }

    @Override
    public List<CuentaCorreoDto> findPage(List<Filter> filters, List<Order> orders, int pageSize,
                                                       int pageNumber) {
        // These columns feed CuentaCorreoMapper. findCuentaCorreo and findByCompany pass -1 for
        // both page size and page number.
        Query query = Query.select("cuentacorreo as e")
                .setProjection(Projections.createList()
                        .add(Projections.property("e.id"))
                        .add(Projections.property("e.tipo"))
                        .add(Projections.property("e.nombre"))
                        .add(Projections.property("e.cuenta"))
                        .add(Projections.property("e.servidor"))
                        .add(Projections.property("e.puerto"))
                        .add(Projections.property("e.usuario"))
                        .add(Projections.property("e.clave"))
                        .add(Projections.property("e.autentificacion"))
                        .add(Projections.property("e.tls"))
                        .add(Projections.property("e.accesstoken"))
                        .add(Projections.property("e.refreshtoken"))
                        .add(Projections.property("e.params")))
                .setPageSize(pageSize)
                .setPageNumber(pageNumber);
        applyFilters(query,filters);
        applyOrders(query,orders);
        return queryList(query,new CuentaCorreoMapper());
    }

    public CuentaCorreoDto findCuentaCorreo(List<Filter> filters) {
        // saveForCompany treats a null result from singleOrNull as "no such account", and update
        // uses the returned row as the previous state.
        return singleOrNull(findPage(filters,null,-1,-1));
    }

    @Override
    public List<CuentaCorreoEmpresaDto> findCompanyAccounts(List<Filter> filters) {
        // The left join keeps an assignment even when no empresa row matches; the company columns
        // then come back null. Rows are ordered by company alias.
        Query query = Query.select("cuentacorreoempresa as e")
                .setProjection(Projections.createList()
                        .add(Projections.property("e.id"))
                        .add(Projections.property("e.cuentacorreo_id", "cuentaCorreoId"))
                        .add(Projections.property("emp.id", "empresaId"))
                        .add(Projections.property("emp.alias", "empresaAlias"))
                        .add(Projections.property("emp.rfc", "empresaRfc"))
                        .add(Projections.property("emp.nombre", "empresaNombre"))
                        .add(Projections.property("e.accion"))
                        .add(Projections.property("e.permitida")))
                .leftJoin("empresa as emp","emp.id","e.empresa_id")
                .sortAsc("emp.alias");
        applyFilters(query,filters);
        return queryList(query,new CuentaCorreoEmpresaDtoMapper());
    }

    @Override
    public List<CuentaCorreoEmpresaUsuarioDto> findUserAccounts(List<Filter> filters) {
        // Rows are ordered by user name; callers may pass null filters, as findByCompany does.
        Query query = Query.select("cuentacorreoempresausuario as e")
                .setProjection(Projections.createList()
                        .add(Projections.property("e.id"))
                        .add(Projections.property("e.cuentacorreoempresa_id", "cuentaCorreoEmpresaId"))
                        .add(Projections.property("e.usuario"))
                        .add(Projections.property("e.permitido")))
                .sortAsc("e.usuario");

        applyFilters(query,filters);
        return queryList(query,new CuentaCorreoEmpresaUsuarioMapper());
    }

    @Override
    public List<CuentaCorreoDto> findByCompany(int empresaId) {
        List<CuentaCorreoDto> result = new ArrayList<>();
        // Agrega siempre la cuenta de CoFac como default
        CuentaCorreoDto coFac = new CuentaCorreoDto();
        // The built-in entry gets Integer.MAX_VALUE as its id and is always the first element,
        // even when the account table is empty.
        coFac.setId(Integer.MAX_VALUE);
        coFac.setTipo("Envio (SMTP)");
        coFac.setNombre("CoFac");
        coFac.setCuenta("noreply@sender.example");
        result.add(coFac);
        // Procede a buscar en la BD las otras cuentas
        List<CuentaCorreoDto> all = findPage(null,
                CollectionUtils.toList(Order.asc("e.cuenta")),-1,-1);
        if(all.size()>0) {
            // Only "Envio" assignments are considered, so "Recepcion" rows never hide or allow an
            // account here.
            List<CuentaCorreoEmpresaDto> companies = findCompanyAccounts(CollectionUtils.toList(FilterFactory.eq("e.accion", "Envio")));
            List<CuentaCorreoEmpresaUsuarioDto> users = findUserAccounts(null);
            Map<Integer, Map<Integer, CuentaCorreoEmpresaDto>> allowedCompaniesPerAccount = new HashMap<>();
            Map<Integer, Map<Integer, CuentaCorreoEmpresaDto>> deniedCompaniesPerAccount = new HashMap<>();
            // Groups assignments as account id → company id → assignment, in separate maps for
            // allowed and denied rows. A later row for the same account and company replaces an
            // earlier one.
            for (CuentaCorreoEmpresaDto record : companies) {
                Map<Integer, Map<Integer, CuentaCorreoEmpresaDto>> selected = record.isPermitida() ?
                        allowedCompaniesPerAccount : deniedCompaniesPerAccount;
                Map<Integer, CuentaCorreoEmpresaDto> perAccount = selected.get(record.getCuentaCorreoId());
                if (perAccount == null) selected.put(record.getCuentaCorreoId(), perAccount = new HashMap<>());
                perAccount.put(record.getEmpresaId(), record);
            }
            // User rules are keyed by the assignment id (cuentacorreoempresa.id), not by account,
            // and are split by the permitido flag.
            Map<Integer, List<String>> allowedUsersPerCompany = new HashMap<>();
            Map<Integer, List<String>> deniedUsersPerCompany = new HashMap<>();
            for (CuentaCorreoEmpresaUsuarioDto user : users) {
                Map<Integer, List<String>> selected = user.isPermitido() ?
                        allowedUsersPerCompany : deniedUsersPerCompany;
                List<String> usuarios = selected.get(user.getCuentaCorreoEmpresaId());
                if (usuarios == null) selected.put(user.getCuentaCorreoEmpresaId(), usuarios = new ArrayList<>());
                usuarios.add(user.getUsuario());
            }
            // The schema name from the base class is the user name compared against the user
            // rules.
            String currentUser = getSchemaName();
            // Finalmente, intenta leer los registros de BD a partir del mecanisnmo permitida/rechazada
            for (CuentaCorreoDto current : all) {
                Map<Integer, CuentaCorreoEmpresaDto> permitidas = allowedCompaniesPerAccount.get(current.getId());
                Map<Integer, CuentaCorreoEmpresaDto> rechazadas = deniedCompaniesPerAccount.get(current.getId());
                if (permitidas == null && rechazadas == null) result.add(current);
                else if (rechazadas != null && rechazadas.containsKey(empresaId)) continue;
                else if (permitidas == null) result.add(current);
                else {
                    CuentaCorreoEmpresaDto company = permitidas.get(empresaId);
                    if (company == null) continue;
                    List<String> permitidos = allowedUsersPerCompany.get(company.getId());
                    List<String> rechazados = deniedUsersPerCompany.get(company.getId());
                    // For an allowed company, a denied list that contains the user excludes the
                    // account. If an allowed list exists, the user must be in it. With no user
                    // rules the account is included. Example: permitidos [ana] with currentUser
                    // "luis" skips the account.
                    if (permitidos == null && rechazados == null) result.add(current);
                    else if (rechazados != null && rechazados.contains(currentUser)) continue;
                    else if (permitidos != null && !permitidos.contains(currentUser)) continue;
                    else result.add(current);
                }
            }
        }
        return result;
    }

    @Override
    public String encryptPassword(String fileName, byte[] content) {
        Assert.hasText(fileName, "El nombre del archivo a adjuntar es inválido");
        // The name needs a dot after its first character: "a.pdf" passes, while ".pdf" (index 0)
        // and "pdf" (-1) fail.
        Assert.isTrue(StringUtils.indexOfAny(fileName, '.')>0, "El nombre del archivo a adjuntar no tiene extensión");
        Assert.isTrue(content!=null && content.length>0, "El contenido del archivo a adjuntar es inválido");
        File tmpRoot = new File(System.getProperty("java.io.tmpdir"), "cofac_mail");
        // Files are grouped in a subdirectory named after the connection provider id under
        // tmpdir/cofac_mail.
        File tmpThed = new File(tmpRoot, Integer.toString(getConnectionProvider().getId()));
        try {
            File temp = new File(tmpThed, fileName);
            // Comparing canonical paths keeps the file inside the per-connection directory. A name
            // such as "../x.pdf" resolves to the parent and fails this check.
            Assert.isTrue(temp.getCanonicalPath().startsWith(tmpThed.getCanonicalPath() + File.separator),
                    "El nombre del archivo a adjuntar es inválido");
            // An existing file with the same name is overwritten with the new content. Files are
            // removed only when the JVM exits.
            if (!temp.exists()) {
                temp.deleteOnExit();
            }
            // Commons IO creates missing parent directories, so the first write for a connection
            // also creates cofac_mail/<id>.
            FileUtils.writeByteArrayToFile(temp, content);
            return temp.getAbsolutePath();
        } catch (IOException ex) {
            ex.printStackTrace();
            throw new RuntimeException("Error al guardar el archivo temporal", ex);
        }
    }

    /**
     * Envía un mensaje de correo electrónico utilizando la cuenta proporcionada como parámetro.
     * @param cuentaCorreoId = id de la cuenta para realizar el envío
     * @param to = destinatario del mensaje
     * @param subject = tema del mensaje
     * @param text = texto del mensaje
     * @param attachments = arrreglo de rutas al sistema de archivos del servidor
     */
    @Override
    public void sendMailTo(int cuentaCorreoId, String to, String subject, String text, List<String> attachments) {
        Assert.isTrue(cuentaCorreoId>0,"El id de la cuenta de correo para el envio es inválido");
        // Stays the immutable empty list when there are no attachments. It is replaced by a
        // mutable list only when there are paths to add.
        List<Pair<UploadedFile, File>> FILES = Collections.emptyList();
        if (attachments != null && attachments.size() > 0) {
            FILES = new ArrayList<>();
            for (String path : attachments) {
                File file = new File(path);
                // Every path is checked and read before anything is sent. One missing or
                // unreadable file aborts the call, and no mail is sent.
                Assert.isTrue(file.exists(), "El archivo no existe con la ruta: " + path);
                Assert.isTrue(file.canRead(), "El archivo no se puede leer: " + path);
                try {
                    FILES.add(Pair.of(new UploadedFile(file.getName(), FileUtils.readFileToByteArray(file)), file));
                } catch (IOException ex) {
                    throw new RuntimeException(ex);
                }
            }
        }
        // Only the name and bytes reach the mail service; the File half of each pair is kept for
        // cleanup.
        globalDataContext.mailService().sendReport(cuentaCorreoId, to, subject,text,
                FILES.stream().map(Pair::getLeft).toArray(UploadedFile[]::new));
        // Source files, including those written by encryptPassword, are deleted only after
        // sendReport returns normally. deleteQuietly ignores failures.
        for (Pair<UploadedFile, File> record : FILES){
            FileUtils.deleteQuietly(record.getRight());
        }
    }

    @Override
    public CuentaCorreoDto findOne(List<Filter> filters) {
        // Same lookup as findCuentaCorreo: the single matching account, or null.
        return findCuentaCorreo(filters);
    }
}
