package flipboard.json;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.Writer;
import java.lang.reflect.Type;
import java.nio.charset.StandardCharsets;

/**
 * Writes and reads one object as JSON on a stream; the serializer the disk persisters take.
 */
public class JsonSerializerAdapter {

    public void write(Object value, OutputStream out) throws java.io.IOException {
        Writer writer = new OutputStreamWriter(out, StandardCharsets.UTF_8);
        JsonSerializer.getGson().toJson(value, writer);
        writer.flush();
    }

    public <T> T read(InputStream in, Type type) {
        Reader reader = new InputStreamReader(in, StandardCharsets.UTF_8);
        return JsonSerializer.getGson().fromJson(reader, type);
    }
}
