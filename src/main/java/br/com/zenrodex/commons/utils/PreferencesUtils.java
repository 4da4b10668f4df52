/*
 * Static wrappers around the app's default SharedPreferences, set once by initialize. Before
 * initialize the setters do nothing and the getters return defaults, with getString returning null
 * rather than an empty string. Each write opens an editor and commits it synchronously. Objects
 * are stored as strings on top of setString and getString, either as Gson JSON (setObject,
 * getObject) or through SerializationUtils (storeSerialized, readSerialized).
 */
package br.com.zenrodex.commons.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;

import br.com.renrabex.taxifonecliente.remote.util.LogUtil;
import br.com.renrabex.taxifonecliente.util.SerializationUtils;

import com.google.gson.Gson;

import java.io.IOException;
import java.io.Serializable;
import java.lang.reflect.Type;

public class PreferencesUtils {

    private static SharedPreferences prefs;

    private PreferencesUtils() {
    }

    public static void initialize(Context context) {
        prefs = PreferenceManager.getDefaultSharedPreferences(context);
    }

    public static SharedPreferences getPreferences() {
        return prefs;
    }

    public static String getString(String chave) {
        // A missing key gives an empty string, but a missing preferences object gives null.
        return prefs != null ? prefs.getString(chave, "") : null;
    }

    public static void setString(String chave, String valor) {
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            editor.putString(chave, valor);
            // commit writes synchronously, so a caller on the UI thread waits until the write is
            // done.
            editor.commit();
        }
    }

    public static void setStringRemovingIfNull(String chave, String valor) {
        if (valor == null) {
            remove(chave);
        } else {
            setString(chave, valor);
        }
    }

    public static void remove(String chave) {
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            editor.remove(chave);
            editor.commit();
        }
    }

    public static int getInt(String chave) {
        return prefs != null ? prefs.getInt(chave, 0) : 0;
    }

    public static void setInt(String chave, int valor) {
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            editor.putInt(chave, valor);
            editor.commit();
        }
    }

    public static void setBoolean(String chave, boolean valor) {
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            editor.putBoolean(chave, valor);
            editor.commit();
        }
    }

    public static boolean getBoolean(String chave) {
        return prefs != null ? prefs.getBoolean(chave, false) : false;
    }

    public static boolean getBooleanDefaultTrue(String chave) {
        // Reads a string entry, not a boolean one: the value is parsed, so a missing key means
        // true and any text other than "true", ignoring case, means false.
        return prefs != null ? Boolean.parseBoolean(prefs.getString(chave, "true")) : true;
    }

    public static long getLong(String chave) {
        // 0 is returned both for a missing key and for missing preferences, which is why callers
        // such as ConfigTracker treat 0 as never recorded.
        return prefs != null ? prefs.getLong(chave, 0l) : 0l;
    }

    public static void setLong(String chave, long valor) {
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            editor.putLong(chave, valor);
            editor.commit();
        }
    }

    public static void setObject(String chave, Object object) {
        Gson gson = new Gson();
        String json = gson.toJson(object);
        setString(chave, json);
    }

    public static void setObjectRemovingIfNull(String chave, Object object) {
        if (object == null) {
            remove(chave);
        } else {
            setObject(chave, object);
        }
    }

    public static <T> T getObject(String chave, Class<T> classe) {
        Gson gson = new Gson();
        String json = getString(chave);
        // A missing key gives an empty string, which Gson turns into null.
        return gson.fromJson(json, classe);
    }

    public static <T> T getObject(String chave, Type type) {
        Gson gson = new Gson();
        String json = getString(chave);
        return gson.fromJson(json, type);
    }

    public static void storeSerialized(String chave, Serializable serializable) {
        try {
            setString(chave, SerializationUtils.toString(serializable));
        } catch (IOException e) {
            Log.e(LogUtil.getTag(PreferencesUtils.class), "erro ao serializar objeto", e);
        }
    }

    public static Object readSerialized(String chave) {
        Object serializacao = null;
        try {
            serializacao = SerializationUtils
                .fromString(getString(chave));
        } catch (Exception e) {
            Log.e(LogUtil.getTag(PreferencesUtils.class), "erro ler objeto serializado",
                e);
            // A value that cannot be read is overwritten with a null string, and null is returned.
            setString(chave, null);
        }
        return serializacao;
    }

    /**
     * Adds valor to the stored long (0 when missing) and returns the new total; for example,
     * stored 5 with valor 3 stores and returns 8.
     */
    public static long increment(String chave, long valor) {
        long valorAtual = getLong(chave) + valor;
        setLong(chave, valorAtual);
        return valorAtual;
    }
}
