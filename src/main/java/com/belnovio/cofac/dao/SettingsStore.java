/*
 * Keeps typed settings as name and valor text rows in the configuracion table. Every setter turns
 * its value into a string and goes through setString, which inserts a row for a new name or
 * updates an existing one. Every getter except getFlags reads one row through findSetting and
 * parses valor. When the row is missing or empty, or for dates and JSON when parsing fails, it
 * returns a default such as 0, false, an empty string, null or an empty JSON value. A flag map is
 * spread over several rows whose names share a prefix.
 */
package com.belnovio.cofac.dao;

import com.belnovio.cofac.config.PropertyStore;
import com.belnovio.cofac.mapper.common.ConfiguracionRowMapper;
import com.belnovio.cofac.dto.common.ConfiguracionDto;
import com.belnovio.cofac.util2.CfdiReportUtils;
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

public class SettingsStore extends BaseQueryDao implements PropertyStore {
    /**
     * Selects nombre and valor for the row with exactly this name; callers treat a null result as
     * no such row.
     */
    private ConfiguracionDto findSetting(String key) {
        return queryOne(Query.select(getConnectionProvider().getDataSource(), "configuracion").setProjection(
                        Projections.createList().add(Projections.property("nombre")).add(Projections.property("valor")))
                .add(Restrictions.eq("nombre", key)), new ConfiguracionRowMapper());
    }

    @Override
    public void setInt(String key, int value) {
        setString(key, Integer.toString(value));
    }

    @Override
    public void setBoolean(String key, boolean value) {
        setString(key, Boolean.toString(value));
    }

    @Override
    public void setString(String key, String value) {
        // Reads the current row first so that a new name is inserted and a known one is updated
        // rather than inserted again.
        ConfiguracionDto setting = findSetting(key);
        if (setting == null) {
            executeUpdate2(Query.insert(getConnectionProvider().getDataSource(), "configuracion")
                    .addValue("nombre", key)
                    .addValue("valor", value));
        } else {
            // The update is issued only when Helper.isDiff reports that the stored text differs
            // from the new value.
            if (Helper.isDiff(setting.getValor(), value))
                executeUpdate2(Query.update(getConnectionProvider().getDataSource(), "configuracion")
                        .addValue("valor", value)
                        .add(Restrictions.eq("nombre", key)));
        }
    }

    @Override
    public  void setDate(String key, Date value) {
        // A null date is stored as an empty string, which getDate reads back as null.
        setString(key, value != null ? FormatUtils.SimpleDateFormat.format(value) : "");
    }


    @Override
    public void setLocalDate(String key, LocalDate value) {
        setString(key, value != null ? value.toString() : "");
    }

    @Override
    public void setLocalDateTime(String key, LocalDateTime value) {
        setString(key, value != null ? value.toString() : "");
    }

    @Override
    public void setDecimal(String key, BigDecimal value) {
        // A null decimal is also stored as empty, but getDecimal returns zero for empty, so null
        // comes back as zero.
        setString(key, value != null ? value.toString() : "");
    }

    @Override
    public void setJsonObject(String key, JSONObject value) {
        // A null object is stored as {}, which getJsonObject later parses to an empty object.
        setString(key, value != null ? value.toString() : new JSONObject().toString());
    }

    @Override
    public void setJsonArray(String key, JSONArray value) {
        setString(key, value != null ? value.toString() : new JSONArray().toString());
    }

    @Override
    public void setFlags(String key, Map<String, Boolean> value) {
        // The check runs before any write, so a map with only 4 true values throws and leaves
        // every stored flag unchanged.
        Assert.isTrue(value.values().stream().filter(b -> b).count() >= 5,
                "Al menos 5 columnas deben quedar habilitadas");
        // Each flag is stored as its own boolean setting named prefix + flag name
        for (String k : value.keySet()) {
            var v = value.get(k);
            setBoolean(key + k, v);
        }
    }

    @Override
    public int getInt(String key) {
        ConfiguracionDto setting = findSetting(key);
        if (setting != null) {
            // A missing row gives 0; otherwise the stored text goes through
            // CfdiReportUtils.parseIntOrZero.
            return CfdiReportUtils.parseIntOrZero(setting.getValor());
        }
        return 0;
    }

    @Override
    public boolean getBoolean(String key) {
        ConfiguracionDto setting = findSetting(key);
        if (setting != null) {
            // Boolean.parseBoolean yields true only for the text true in any letter case, so any
            // other text, including empty, reads as false.
            return Boolean.parseBoolean(setting.getValor());
        }
        return false;
    }

    @Override
    public String getString(String key) {
        ConfiguracionDto setting = findSetting(key);
        if (setting != null) {
            return setting.getValor();
        }
        // A missing name and a stored empty string both give an empty string.
        return "";
    }

    @Override
    public Date getDate(String key) {
        ConfiguracionDto setting = findSetting(key);
        if (setting != null && setting.getValor().length() > 0) {
            try {
                // The text must match FormatUtils.SimpleDateFormat, the same format setDate writes
                // with; on failure the trace is printed and null is returned.
                return FormatUtils.SimpleDateFormat.parse(setting.getValor());
            } catch (ParseException e) {
                e.printStackTrace();
            }
        }
        return  null;
    }

    @Override
    public LocalDate getLocalDate(String key) {
        ConfiguracionDto setting = findSetting(key);
        if (setting != null && setting.getValor().length() > 0) {
            try {
                return LocalDate.parse(setting.getValor());
            } catch (DateTimeParseException e) {
                e.printStackTrace();
            }
        }
        return  null;
    }

    @Override
    public LocalDateTime getLocalDateTime(String key) {
        ConfiguracionDto setting = findSetting(key);
        if (setting != null && setting.getValor().length() > 0) {
            try {
                return LocalDateTime.parse(setting.getValor());
            } catch (DateTimeParseException e) {
                e.printStackTrace();
            }
        }
        return  null;
    }

    @Override
    public BigDecimal getDecimal(String key) {
        ConfiguracionDto setting = findSetting(key);
        if (setting != null && setting.getValor().length() > 0) {
            return NumericUtils.newBg(setting.getValor());
        }
        return NumericUtils.ZERO;
    }

    @Override
    public JSONObject getJsonObject(String key) {
        ConfiguracionDto setting = findSetting(key);
        if (setting != null && setting.getValor().length() > 0) {
            try {
                return new JSONObject(setting.getValor());
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return new JSONObject();
    }

    @Override
    public JSONArray getJsonArray(String key) {
        ConfiguracionDto setting = findSetting(key);
        if (setting != null && setting.getValor().length() > 0) {
            try {
                return new JSONArray(setting.getValor());
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return new JSONArray();

    }

    @Override
    public Map<String, Boolean> getFlags(String key) {
        // Unlike the single-value getters, this fetches every row that Restrictions.likeSt matches
        // on nombre against the prefix.
        List<ConfiguracionDto> ls = queryList(Query.select(getConnectionProvider().getDataSource(), "configuracion").setProjection(
                        Projections.createList().add(Projections.property("nombre")).add(Projections.property("valor")))
                .add(Restrictions.likeSt("nombre", key)), new ConfiguracionRowMapper());
        Map<String, Boolean> map = new HashMap<>();
        for (var c : ls) {
            // The prefix length is cut off each name to form the map key: prefix cols. and row
            // cols.total with valor true give total mapped to true. Flags never saved are absent
            // from the map.
            map.put(c.getNombre().substring(key.length()), Boolean.parseBoolean(c.getValor()));
        }
        return map;
    }

}
