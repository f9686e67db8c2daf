/*
 * Manages companies in the "empresa" table and the per-company database schema named by
 * Query.buildEmpresaSchema. save validates the dto, rejects a duplicate alias and inserts the row
 * with a sequence id. When asked, it also creates the schema and has the schema DAO from the
 * injected EmpresaDataContext build its tables, with the connection provider bound to the new
 * company between beginEmpresa and endEmpresa. update writes only the changed columns, and
 * deleteById removes dependent rows child-first, then the company row, then its schema. Filtered
 * reads also return inactiva; all reads sort by alias.
 */
package com.belnovio.cofac.config.store;

import com.belnovio.cofac.dao.BaseQueryDao;
import com.belnovio.cofac.service.rowmapper.EmpresaDtoMapper;
import com.belnovio.cofac.dto.global.EmpresaDto;
import com.belnovio.cofac.util2.FilterBuilders;
import com.belnovio.cofac.spring.main.EmpresaDataContext;
import com.belnovio.common.querier.Filter;
import com.belnovio.querier.Helper;
import com.belnovio.querier.Query;
import com.belnovio.querier.projection.Projections;
import com.belnovio.querier.restriction.Restrictions;

import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;
import org.springframework.util.Assert;

public class EmpresaDao extends BaseQueryDao implements com.belnovio.cofac.dao2.EmpresaDao, ApplicationContextAware {
    @Autowired
    private EmpresaDataContext empresaDataContext;
    ApplicationContext applicationContext;

    @Override
    public void setApplicationContext(ApplicationContext applicationContext) {
        this.applicationContext = applicationContext;
    }

    @Override
    public EmpresaDto save(EmpresaDto dto, boolean createSchema) {
        Assert.notNull(dto, "El dto es inv\u00e1lido");
        Assert.hasText(dto.getAlias(), "El alias es inv\u00e1lido");
        Assert.hasText(dto.getRfc(), "El RFC es inv\u00e1lido");
        Assert.hasText(dto.getNombre(), "El nombre es inv\u00e1lido");
        // The alias check runs before the sequence is used, so a rejected alias consumes no id.
        Assert.isTrue(queryInt(Query.select("empresa").setProjection(Projections.count("*")).add(Restrictions.eq("alias", dto.getAlias()))) == 0, "El alias ya existe");
        // Company ids come from the same "cofac_sequence" that ArchivoDao uses for file rows.
        int empresaId = queryInt(Query.fromSequence("cofac_sequence"));
        executeUpdate2(Query.insert("empresa").addValue("id", empresaId).addValue("alias", dto.getAlias())
                .addValue("rfc", dto.getRfc()).addValue("nombre", dto.getNombre()).addValue("inactiva", dto.isInactiva()));
        // The id is set on the dto before the schema work, because initSchema receives this dto.
        dto.setId(empresaId);

        /*
         * La empresa ya fue creada arriba; las tablas se crean con el schema nuevo
         * y al final se libera la empresa de la conexion
         */
        getConnectionProvider().beginEmpresa(empresaId);
        // The try begins right after beginEmpresa, so the finally calls endEmpresa on every exit,
        // including failures, and the provider is released from this company.
        try {
            if (createSchema) {
                Connection connection = getConnection();
                Statement statement = null;
                try {
                    statement = connection.createStatement();
                    // The schema name is built from the generated integer id and concatenated into
                    // the SQL, because JDBC cannot bind DDL identifiers as parameters.
                    statement.execute("create schema " + Query.buildEmpresaSchema(empresaId));
                } catch (Exception e) {
                    e.printStackTrace();
                    // The failure is wrapped in RuntimeException and leaves through the outer
                    // finally, which still ends the company binding.
                    throw new RuntimeException(e);
                } finally {
                    if (statement != null) {
                        try {
                            statement.close();
                        } catch (SQLException e) {
                            // A close failure is only printed, so it cannot replace the result or
                            // an exception already thrown by execute.
                            e.printStackTrace();
                        }
                    }
                }
                // initSchema runs only after the schema exists and while the provider is still
                // bound to this company.
                empresaDataContext.schemaDao().initSchema(dto);
            }
            return dto;
        } finally {
            getConnectionProvider().endEmpresa();
        }
    }

    @Override
    public void update(EmpresaDto dto) {
        Assert.notNull(dto, "El dto es inv\u00e1lido");
        Assert.hasText(dto.getAlias(), "El alias es inv\u00e1lido");
        Assert.hasText(dto.getRfc(), "El RFC es inv\u00e1lido");
        Assert.hasText(dto.getNombre(), "El nombre es inv\u00e1lido");
        // The stored row is reloaded so each field can be compared, and the assert turns a null
        // result into IllegalArgumentException.
        EmpresaDto dto1 = findById(dto.getId());
        Assert.notNull(dto1, "La empresa no existe con el id proporcionado");
        Query query = Query.update("empresa");
        // A column is added only when it differs. For example, if only nombre changed, the
        // statement sets nombre alone.
        if (Helper.isDiff(dto1.getAlias(), dto.getAlias()))
            query.addValue("alias", dto.getAlias());
        if (Helper.isDiff(dto1.getRfc(), dto.getRfc()))
            query.addValue("rfc", dto.getRfc());
        if (Helper.isDiff(dto1.getNombre(), dto.getNombre()))
            query.addValue("nombre", dto.getNombre());
        if (dto1.isInactiva() != dto.isInactiva())
            query.addValue("inactiva", dto.isInactiva());
        // When no value differs, no statement runs. Otherwise the update is limited to the
        // company's id.
        if (query.getValues().size() > 0) {
            query.add(Restrictions.eq("id", dto.getId()));
            executeUpdate2(query);
        }
    }

    @Override
    public void deleteById(int empresaId) {

        // Rows of tables that reference the company are deleted before the empresa row. Note that
        // diafestivo uses the column empresaid, without an underscore.
        executeUpdate2(Query.delete("registroimportacion").add(Restrictions.eq("empresa_id", empresaId)));
        executeUpdate2(Query.delete("auditoria").add(Restrictions.eq("empresa_id", empresaId)));
        executeUpdate2(Query.delete("diafestivo").add(Restrictions.eq("empresaid", empresaId)));
        executeUpdate2(Query.delete("solicituddescargasat").add(Restrictions.eq("empresa_id", empresaId)));

        // For each mail account of the company, the links to its users are deleted before the
        // accounts themselves.
        queryIntegers(Query.select("cuentacorreoempresa as e").setProjection(Projections.property("e.id")).add(Restrictions.eq("e.empresa_id", empresaId))).forEach((integer2)->{
            executeUpdate2(Query.delete("cuentacorreoempresausuario").add(Restrictions.eq("cuentacorreoempresa_id", integer2)));
        });
        executeUpdate2(Query.delete("cuentacorreoempresa").add(Restrictions.eq("empresa_id", empresaId)));

        List<Integer> remotoEmpresaIds = queryIntegers(Query.select("remotoempresa as e").setProjection(Projections.property("e.id")).add(Restrictions.eq("e.empresa_id", empresaId)));
        // The deletion works child-first: for each remote company it removes each category's
        // series, then the category, then the remote company.
        for (Integer remotoEmpresaId : remotoEmpresaIds) {
            List<Integer> remotoCategoriaIds = queryIntegers(Query.select("remotocategoria as e").setProjection(Projections.property("e.id")).add(Restrictions.eq("e.remotoempresa_id", remotoEmpresaId)));
            for (Integer remotoCategoriaId : remotoCategoriaIds) {
                executeUpdate2(Query.delete("remotoserie").add(Restrictions.eq("remotocategoria_id", remotoCategoriaId)));
                executeUpdate2(Query.delete("remotocategoria").add(Restrictions.eq("id", remotoCategoriaId)));
            }
            executeUpdate2(Query.delete("remotoempresa").add(Restrictions.eq("id", remotoEmpresaId)));
        }
        // The company row is removed only after all its dependent rows are gone.
        executeUpdate2(Query.delete("empresa").add(Restrictions.eq("id", empresaId)));
        Connection connection = getConnection();
        Statement statement = null;
        try {
            statement = connection.createStatement();
            // "if exists" lets deletion finish for companies saved with createSchema false, and
            // "cascade" also drops every object inside the schema.
            statement.execute("drop schema if exists " + Query.buildEmpresaSchema(empresaId) + " cascade");
        } catch (Exception e) {
            e.printStackTrace();
            throw new RuntimeException(e);
        } finally {
            if (statement != null) {
                try {
                    statement.close();
                } catch (SQLException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    @Override
    public boolean existsByRfc(String rfc) {
        // Any count above zero gives true, so an RFC shared by several companies also counts as
        // existing.
        return queryInt(Query.select("empresa as e")
                .setProjection(Projections.count("e.*")).add(Restrictions.eq("e.rfc", rfc))) > 0;
    }

    @Override
    public List<EmpresaDto> findAll() {
        return queryList(Query.select("empresa as e").setProjection(Projections.createList()
                .add(Projections.property("e.id")).add(Projections.property("e.alias"))
                .add(Projections.property("e.rfc")).add(Projections.property("e.nombre"))
        ).sortAsc("e.alias"), ((resultSet, i) -> {
            try {
                EmpresaDto dto;
                dto = new EmpresaDto();
                dto.setId(resultSet.getInt("id"));
                dto.setAlias(resultSet.getString("alias"));
                dto.setRfc(resultSet.getString("rfc"));
                dto.setNombre(resultSet.getString("nombre"));
                return dto;
            } catch (Throwable ex) {
                throw sneakyThrow(ex);
            }
        }));
    }

    @Override
    public List<EmpresaDto> findByFilters(List<Filter> filters) {
        Query query = Query.select("empresa as e").setProjection(Projections.createList()
                .add(Projections.property("e.id")).add(Projections.property("e.alias"))
                .add(Projections.property("e.rfc")).add(Projections.property("e.nombre")).add(Projections.property("e.inactiva"))
        ).sortAsc("e.alias");
        // findById goes through this method with a byId filter, so single-company lookups also
        // receive inactiva.
        applyFilters(query, filters);
        return queryList(query, new EmpresaDtoMapper());
    }

    @Override
    public EmpresaDto findById(int id) {
        // singleOrNull reduces the filtered list to one dto, and update relies on a null result
        // here to detect a missing company.
        return singleOrNull(findByFilters(FilterBuilders.byId(id)));
    }

    // Relanza la excepcion sin declararla
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
