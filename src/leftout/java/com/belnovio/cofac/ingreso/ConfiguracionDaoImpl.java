/*
 * Keeps typed settings as name and text value pairs in the company's configuracion table. Every
 * setter turns its value into text and calls setString, which inserts the name when it is missing
 * and otherwise updates only when the stored text differs. Every getter reads the row through
 * findByNombre and parses it, returning a default (0, false, empty text, null, zero or an empty
 * JSON value) when the row is missing or empty, and for dates and JSON also when parsing fails.
 * Flag maps are stored as one boolean row per flag named prefix plus key, and read back by
 * stripping the prefix.
 */
package com.belnovio.cofac.ingreso;

import com.belnovio.cofac.dao.api.common.ConfiguracionDao;
import com.belnovio.cofac.dao.mapper.common.ConfiguracionRowMapper;
import com.belnovio.cofac.accounting2.CurrencyUtils;
import com.belnovio.cofac.dto.common.ConfiguracionDto;
import com.belnovio.common.util.FormatUtils;
import com.belnovio.common.util.NumericUtils;
import com.belnovio.querier.Helper;
import com.belnovio.querier.Query;
import com.belnovio.querier.projection.Projections;
import com.belnovio.querier.restriction.Restrictions;

import java.math.BigDecimal;
import java.text.ParseException;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.format.DateTimeParseException;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.eclipse.core.runtime.Assert;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ConfiguracionDaoImpl extends QueryDaoSupport implements ConfiguracionDao {

    /**
     * Returns null when no row has this name and throws through queryOne if several do.
     */
    private ConfiguracionDto findByNombre(String nombre) {
        return queryOne(Query.select(getQueryContext().getCompanyId(), "configuracion")
                .setProjection(Projections.createList()
                        .add(Projections.property("nombre"))
                        .add(Projections.property("valor")))
                        .add(Restrictions.eq("nombre", nombre)),
                    new ConfiguracionRowMapper());
    }


    @Override
    public void setInt(String name, int value) {
        setString(name, Integer.toString(value));
    }


    @Override
    public void setBoolean(String name, boolean value) {
        setString(name, Boolean.toString(value));
    }


    @Override
    public void setString(String name, String value) {
        // The read decides between insert and update, so an existing name is updated in place
        // rather than inserted again.
        ConfiguracionDto configuracionDto = findByNombre(name);

        if (configuracionDto == null) {
            executeUpdate(Query.insert(getQueryContext().getCompanyId(), "configuracion")
                    .addValue("nombre", name)
                    .addValue("valor", value));
        } else {
            // Skips the update when Helper.isDiff reports no change between the stored and the new
            // text.
            if (Helper.isDiff(configuracionDto.getValor(), value)) {
                executeUpdate(Query.update(getQueryContext().getCompanyId(), "configuracion")
                        .addValue("valor", value)
                        .add(Restrictions.eq("nombre", name)));
            }
        }
    }


    @Override
    public void setDate(String name, Date value) {
        // A null date is stored as empty text, which getDate reads back as null; the same
        // FormatUtils formatter is used in both directions.
        setString(name, value != null ? FormatUtils.SimpleDateFormat.format(value) : "");
    }


    @Override
    public void setLocalDate(String name, LocalDate value) {
        // toString gives ISO-8601 text, the form LocalDate.parse in getLocalDate expects.
        setString(name, value != null ? value.toString() : "");
    }


    @Override
    public void setLocalDateTime(String name, LocalDateTime value) {
        setString(name, value != null ? value.toString() : "");
    }


    @Override
    public void setBigDecimal(String name, BigDecimal value) {
        // Null becomes empty text, which getBigDecimal turns into NumericUtils.ZERO.
        setString(name, value != null ? value.toString(): "");
    }


    @Override
    public void setJsonObject(String name, JSONObject value) {
        // Null is stored as an empty JSON object rather than empty text, so reading it back also
        // yields an empty object.
        setString(name, value != null ? value.toString() : new JSONObject().toString());
    }


    @Override
    public void setJsonArray(String name, JSONArray value) {
        setString(name, value != null ? value.toString() : new JSONArray().toString());
    }


    @Override
    public void setFlags(String name, Map<String, Boolean> flags) {
        // At least five flags must be true before anything is written; a map of six flags with
        // four true fails here and stores nothing.
        Assert.isTrue(flags.values().stream().filter(f->f).count() >= 5, "Al menos 5 columnas deben quedar habilitadas");

        for (String flag: flags.keySet()) {
            // Each flag becomes its own row named name plus key, so name "col." and key "total"
            // write "true" or "false" under "col.total".
            boolean valor = flags.get(flag);
            setBoolean(name + flag, valor);
        }
    }

    @Override
    public int getInt(String name) {
        ConfiguracionDto dto = findByNombre(name);

        // A missing row reads as 0; the stored text is parsed by CurrencyUtils.parseInt.
        return dto != null ? CurrencyUtils.parseInt(dto.getValor()) : 0;
    }


    @Override
    public boolean getBoolean(String name) {
        ConfiguracionDto dto = findByNombre(name);

        // Boolean.parseBoolean is true only for "true" in any letter case, so empty or other text
        // reads as false.
        return dto != null ? Boolean.parseBoolean(dto.getValor()) : false;
    }


    @Override
    public String getString(String name) {
        ConfiguracionDto dto = findByNombre(name);

        // A missing row returns empty text, not null, so an absent name looks the same as one
        // stored empty.
        return dto != null ? dto.getValor() : "";
    }


    @Override
    public Date getDate(String name) {
        ConfiguracionDto dto = findByNombre(name);

        // Empty text, as setDate writes for null, gives null; unparsable text is printed and also
        // gives null.
        if (dto != null && dto.getValor().length() > 0) {
            try {
                return FormatUtils.SimpleDateFormat.parse(dto.getValor());
            } catch (ParseException e) {
                e.printStackTrace();
            }
        }

        return null;
    }


    @Override
    public LocalDate getLocalDate(String name) {
        ConfiguracionDto dto = findByNombre(name);

        if (dto != null && dto.getValor().length() > 0) {
            try {
                return LocalDate.parse(dto.getValor());
            } catch (DateTimeParseException e) {
                e.printStackTrace();
            }
        }

        return null;
    }


    @Override
    public LocalDateTime getLocalDateTime(String name) {
        ConfiguracionDto dto = findByNombre(name);

        if (dto != null && dto.getValor().length() > 0) {
            try {
                return LocalDateTime.parse(dto.getValor());
            } catch (DateTimeParseException e) {
                e.printStackTrace();
            }
        }

        return null;
    }


    @Override
    public BigDecimal getBigDecimal(String name) {
        ConfiguracionDto dto = findByNombre(name);

        if (dto != null && dto.getValor().length() > 0) {
            // Non-empty text goes to NumericUtils.newBg; a missing row or empty text gives
            // NumericUtils.ZERO.
            return NumericUtils.newBg(dto.getValor());
        }

        return NumericUtils.ZERO;
    }


    @Override
    public JSONObject getJsonObject(String name) {
        ConfiguracionDto dto = findByNombre(name);

        if (dto != null && dto.getValor().length() > 0) {
            try {
                // Malformed JSON is printed and falls through to a new empty object, so this
                // method never returns null.
                return new JSONObject(dto.getValor());
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        return new JSONObject();
    }


    @Override
    public JSONArray getJsonArray(String name) {
        ConfiguracionDto dto = findByNombre(name);

        if (dto != null && dto.getValor().length() > 0) {
            try {
                return new JSONArray(dto.getValor());
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        return new JSONArray();
    }


    @Override
    public Map<String, Boolean> getFlags(String name) {
        // Reads every row matched by likeSt against the prefix; each map key is the stored name
        // minus its first name.length() characters, so with prefix "col." the row "col.total"
        // becomes key "total".
        List<ConfiguracionDto> configuraciones = queryList(Query.select(getQueryContext().getCompanyId(), "configuracion")
                .setProjection(Projections.createList()
                        .add(Projections.property("nombre"))
                        .add(Projections.property("valor")))
                        .add(Restrictions.likeSt("nombre", name)),
                new ConfiguracionRowMapper());

        Map<String, Boolean> flags = new HashMap<>();

        for (ConfiguracionDto config: configuraciones) {
            flags.put(config.getNombre().substring(name.length()), Boolean.parseBoolean(config.getValor()));
        }

        return flags;
    }

}
