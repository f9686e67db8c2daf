/*
 * Keeps named settings as text in the configuration table and converts them to and from ints,
 * booleans, dates, decimals and JSON. Every getter and putter goes through loadConfig, which reads
 * a row once and then serves it from a static in-memory cache keyed by name. Writes go through
 * putString, which updates the table and the cached entry together. When the encryption flag is
 * set, stored values are AES-encrypted with the schema key from EmpresaDataContext, and the cache
 * always holds the plaintext. The flag is fixed in init and can only be switched on again by
 * reload.
 */
package com.belnovio.cofac.config.store;

import com.belnovio.certs.CertificateUtils;
import com.belnovio.cofac.dao.BaseQueryDao;
import com.belnovio.cofac.dao2.ConfiguracionDao;
import com.belnovio.cofac.dto.common.ConfiguracionDto;
import com.belnovio.cofac.spring.main.EmpresaDataContext;
import com.belnovio.common.util.FormatUtils;
import com.belnovio.common.util.NumericUtils;
import com.belnovio.cofac.mapper.common.ConfiguracionRowMapper;
import com.belnovio.cofac.util.AesUtils;
import com.belnovio.querier.Query;
import com.belnovio.querier.projection.Projections;
import com.belnovio.querier.restriction.Restrictions;

import java.math.BigDecimal;
import java.text.ParseException;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.format.DateTimeParseException;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.annotation.PostConstruct;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONArray;
import org.json.JSONObject;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * Each instance has its own encryption flag, but all instances share one cache.
 */
public class ConfigStore extends BaseQueryDao implements ConfiguracionDao {

    @Autowired
    private EmpresaDataContext empresaDataContext;

    /**
     * Static, so entries loaded through one instance are visible to every other; values here are
     * plaintext when loaded through loadConfig or putString.
     */
    private final static Map<String, ConfiguracionDto> cache = Collections.synchronizedMap(new HashMap<>());

    /**
     * Decides whether loadConfig decrypts and putString encrypts; false until init has run.
     */
    private boolean encryptionEnabled;


    /**
     * Runs once after injection, so encryptionEnabled is set before any read or write.
     */
    @PostConstruct
    public void init() {
        // values are stored encrypted once the marker row exists
        encryptionEnabled = queryInt(Query.select("configuracion").setProjection(Projections.count("*", "count")).add(Restrictions.eq("nombre", "__111__"))) > 0;
    }

    @Override
    public void reload() {
        // Turns encryption on for later reads and writes of this instance without running the
        // marker query again or touching cached values.
        this.encryptionEnabled = true;
    }

    /**
     * Returns null when no row has that name; that result is not cached, so each lookup of a
     * missing name queries the table again.
     */
    private ConfiguracionDto loadConfig(String nombre) {
        ConfiguracionDto dto = cache.get(nombre);
        if (dto == null) {
            dto = queryOne(
                    Query.select("configuracion").setProjection(
                            Projections.createList().add(Projections.property("nombre")).add(Projections.property("valor"))
                    ).add(
                            Restrictions.eq("nombre", nombre)
                    ),
                    new ConfiguracionRowMapper()
            );
            if (dto != null) {
                if (this.encryptionEnabled) {
                    // Decrypting before caching means later cache hits skip the schema key lookup.
                    dto.setValor(AesUtils.decryptAes(empresaDataContext.schemaDao().getSchemaKey(), dto.getValor()));
                }
                // Keyed by the name the row mapper returned rather than by the argument.
                cache.put(dto.getNombre(), dto);
            }
        }
        return dto;
    }

    @Override
    public void putInt(String nombre, int valor) {
        putString(nombre, Integer.toString(valor));
    }

    @Override
    public void putBoolean(String nombre, boolean valor) {
        putString(nombre, Boolean.toString(valor));
    }

    /**
     * Looks up the current row first so the choice between insert and update rests on the row
     * existing.
     */
    @Override
    public void putString(String nombre, String valor) {
        ConfiguracionDto configuracionDto = loadConfig(nombre);
        String value = valor;
        if (this.encryptionEnabled) {
            // The ciphertext from encryptAes is Base64-encoded and then MIME Base64-encoded before
            // it is written, so the table holds text only.
            value = CertificateUtils.encodeBase64Mime(
                    CertificateUtils.encodeBase64(
                            AesUtils.encryptAes(empresaDataContext.schemaDao().getSchemaKey(), valor)
                    )
            );
        }
        // A new row is cached with the plaintext value, not the encoded form written to the table.
        if (configuracionDto == null) {
            executeUpdate2(Query.insert("configuracion").addValue("nombre", nombre).addValue("valor", value));
            ConfiguracionDto dto = new ConfiguracionDto();
            dto.setNombre(nombre);
            dto.setValor(valor);
            cache.put(nombre, dto);
        } else {
            executeUpdate2(Query.update("configuracion").addValue("valor", value).add(Restrictions.eq("nombre", nombre)));
            // Updates the cached object in place, so callers holding it see the new value.
            configuracionDto.setValor(valor);
        }
    }

    @Override
    public void putDate(String nombre, Date valor) {
        // A null date reaches putString as null; otherwise it is formatted with the shared
        // FormatUtils.SimpleDateFormat that getDate parses with.
        putString(nombre, valor != null ? FormatUtils.SimpleDateFormat.format(valor) : null);
    }

    @Override
    public void putLocalDate(String nombre, LocalDate valor) {
        putString(nombre, valor != null ? valor.toString() : null);
    }

    @Override
    public void putLocalDateTime(String nombre, LocalDateTime valor) {
        putString(nombre, valor != null ? valor.toString() : null);
    }

    @Override
    public void putBigDecimal(String nombre, BigDecimal valor) {
        putString(nombre, valor != null ? valor.toString() : null);
    }

    @Override
    public void putJsonObject(String nombre, JSONObject valor) {
        putString(nombre, valor != null ? valor.toString() : null);
    }

    @Override
    public void putJsonArray(String nombre, JSONArray valor) {
        putString(nombre, valor != null ? valor.toString() : null);
    }

    @Override
    public void remove(String nombre) {
        executeUpdate2(Query.delete("configuracion").add(Restrictions.eq("nombre", nombre)));
        // Dropped from the cache after the delete so the next read goes back to the table.
        cache.remove(nombre);
    }

    @Override
    public int getInt(String nombre) {
        ConfiguracionDto configuracionDto = loadConfig(nombre);
        // Missing, null or blank values give 0 without parsing; the untrimmed value is parsed, so
        // "12" gives 12 while " 12" or "abc" prints a stack trace and gives 0.
        if (configuracionDto != null && StringUtils.trimToEmpty(configuracionDto.getValor()).length() > 0) {
            try {
                return Integer.parseInt(configuracionDto.getValor());
            } catch (NumberFormatException e) {
                e.printStackTrace();
                return 0;
            }
        }
        return 0;
    }

    @Override
    public boolean getBoolean(String nombre) {
        ConfiguracionDto configuracionDto = loadConfig(nombre);
        if (configuracionDto != null && StringUtils.trimToEmpty(configuracionDto.getValor()).length() > 0) {
            try {
                return Boolean.parseBoolean(configuracionDto.getValor());
            } catch (DateTimeParseException e) {
                e.printStackTrace();
                return false;
            }
        }
        return false;
    }

    @Override
    public String getString(String nombre) {
        ConfiguracionDto configuracionDto = loadConfig(nombre);
        // A missing row gives an empty string, while a row whose value is null gives null.
        return configuracionDto != null ? configuracionDto.getValor() : "";
    }

    @Override
    public Date getDate(String nombre) {
        ConfiguracionDto configuracionDto = loadConfig(nombre);
        // Only null is screened out, so an empty stored string reaches parse, fails and returns
        // null.
        if (configuracionDto != null && configuracionDto.getValor() != null) {
            try {
                return FormatUtils.SimpleDateFormat.parse(configuracionDto.getValor());
            } catch (ParseException e) {
                e.printStackTrace();
                return null;
            }
        }
        return null;
    }

    @Override
    public LocalDate getLocalDate(String nombre) {
        ConfiguracionDto configuracionDto = loadConfig(nombre);
        if (configuracionDto != null && configuracionDto.getValor() != null) {
            try {
                // Expects the ISO form written by putLocalDate, for example "2020-01-31".
                return LocalDate.parse(configuracionDto.getValor());
            } catch (DateTimeParseException e) {
                e.printStackTrace();
                return null;
            }
        }
        return null;
    }

    @Override
    public LocalDateTime getLocalDateTime(String nombre) {
        ConfiguracionDto configuracionDto = loadConfig(nombre);
        if (configuracionDto != null && configuracionDto.getValor() != null) {
            try {
                // Expects the ISO form produced by LocalDateTime.toString in putLocalDateTime.
                return LocalDateTime.parse(configuracionDto.getValor());
            } catch (DateTimeParseException e) {
                e.printStackTrace();
                return null;
            }
        }
        return null;
    }

    @Override
    public BigDecimal getBigDecimal(String nombre) {
        ConfiguracionDto dto = loadConfig(nombre);
        if (dto != null && StringUtils.trimToEmpty(dto.getValor()).length() > 0) {
            try {
                return NumericUtils.newBg(dto.getValor());
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        // Missing, blank and unparseable values all fall through to NumericUtils.ZERO.
        return NumericUtils.ZERO;
    }

    @Override
    public JSONObject getJsonObject(String nombre) {
        ConfiguracionDto dto = loadConfig(nombre);
        if (dto != null && StringUtils.trimToEmpty(dto.getValor()).length() > 0) {
            try {
                return new JSONObject(dto.getValor());
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        // Callers always receive an object, empty when the value is missing, blank or not valid
        // JSON.
        return new JSONObject();
    }

    @Override
    public JSONArray getJsonArray(String nombre) {
        ConfiguracionDto dto = loadConfig(nombre);
        if (dto != null && StringUtils.trimToEmpty(dto.getValor()).length() > 0) {
            try {
                return new JSONArray(dto.getValor());
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        // Likewise returns an empty array rather than null.
        return new JSONArray();
    }

    @Override
    public List<ConfiguracionDto> findAll() {
        // Reads every row in one query, bypassing loadConfig.
        List<ConfiguracionDto> lista = queryList(
                Query.select("configuracion").setProjection(
                        Projections.createList().add(Projections.property("nombre")).add(Projections.property("valor"))
                ),
                new ConfiguracionRowMapper()
        );
        for (ConfiguracionDto dto : lista) {
            // Overwrites any cached entry of the same name with the row just read, so earlier-held
            // cached objects are no longer the ones in the map.
            cache.put(dto.getNombre(), dto);
        }
        return lista;
    }
}
