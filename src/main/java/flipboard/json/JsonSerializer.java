/*
 * Holds one Gson that the static helpers, JsonSerializationWrapper and JsonSerializerAdapter all
 * share, so these paths read and write JSON alike. Strings and bytes are converted as UTF-8.
 */
package flipboard.json;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Map;

/**
 * The app's JSON reader and writer (Gson). Used through its static methods, and as an instance
 * (a {@link JsonSerializerAdapter}) by the disk persisters.
 */
public class JsonSerializer extends JsonSerializerAdapter {
    /**
     * NaN and infinite floats are written out instead of making Gson throw.
     */
    private static final Gson gson = new GsonBuilder().serializeSpecialFloatingPointValues().create();

    public static Gson getGson() {
        return gson;
    }

    /** Builds the type adapters of the given classes ahead of their first use. */
    public static void registerClasses(Class<?>... classes) {
        for (Class<?> c : classes) {
            // Gson builds and caches an adapter on first request, so later reads of these classes
            // skip that work.
            gson.getAdapter(c);
        }
    }

    public static String toJson(Object value) {
        return gson.toJson(value);
    }

    public static byte[] toJsonBytes(Object value) {
        return toJson(value).getBytes(StandardCharsets.UTF_8);
    }

    public static <T> T fromJson(String json, Class<T> type) {
        return gson.fromJson(json, type);
    }

    public static <T> T fromJson(byte[] json, Class<T> type) {
        // Null bytes give null instead of failing to build the String.
        return json == null ? null : fromJson(new String(json, StandardCharsets.UTF_8), type);
    }

    public static <T> T fromJson(InputStream in, Class<T> type) {
        return gson.fromJson(new InputStreamReader(in, StandardCharsets.UTF_8), type);
    }

    public static <T> T fromJson(String json, TypeToken<T> token) {
        return gson.fromJson(json, token.getType());
    }

    public static <T> T fromJson(InputStream in, TypeToken<T> token) {
        return gson.fromJson(new InputStreamReader(in, StandardCharsets.UTF_8), token.getType());
    }

    public static void writeJson(Map<?, ?> map, File file) throws IOException {
        try (OutputStream out = new FileOutputStream(file)) {
            // The adapter's write flushes its writer, and the try block then closes the file, also
            // when writing fails.
            new JsonSerializer().write(map, out);
        }
    }
}
