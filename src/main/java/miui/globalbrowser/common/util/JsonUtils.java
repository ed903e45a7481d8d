/*
 * Each read method consumes exactly one JSON value at the reader's position and leaves the reader
 * just after it. This lets the methods nest: an ElementReader or ObjectReader can itself call
 * readArray or readMap. A JSON null is consumed and returned as null rather than as an empty
 * container.
 */
package miui.globalbrowser.common.util;

import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;

import java.io.IOException;
import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Streaming readers for JSON arrays and objects (Gson's JsonReader), element by element.
 */
public class JsonUtils {

    /** Reads one array element. */
    public abstract static class ElementReader<T> {
        /**
         * An implementation must consume exactly one value. If it reads fewer or more, the hasNext
         * loop in readArray goes out of step with the array.
         */
        public abstract T read(JsonReader reader) throws IOException;
    }

    /** Reads the value of one object member. */
    public abstract static class ObjectReader<T> {
        /**
         * The member name has already been read when this runs, so an implementation must consume
         * only the value.
         */
        public abstract T read2(JsonReader reader) throws IOException;
    }

    /** The array at the reader as a T[]; null for a JSON null. */
    public static <T> T[] readArray(JsonReader reader, ElementReader<?> elementReader, Class<T> clazz) throws IOException {
        // Peeking first lets a null literal be consumed; beginArray would throw
        // IllegalStateException on it.
        if (reader.peek() == JsonToken.NULL) {
            reader.nextNull();
            return null;
        }
        List<T> list = new ArrayList<>();
        reader.beginArray();
        while (reader.hasNext()) {
            list.add(clazz.cast(elementReader.read(reader)));
        }
        reader.endArray();
        @SuppressWarnings("unchecked")
        T[] array = (T[]) Array.newInstance(clazz, list.size());
        return list.toArray(array);
    }

    /** The strings of the array at the reader; null for a JSON null. */
    public static String[] readStringArray(JsonReader reader) throws IOException {
        if (reader.peek() == JsonToken.NULL) {
            reader.nextNull();
            return null;
        }
        List<String> list = new ArrayList<>();
        reader.beginArray();
        while (reader.hasNext()) {
            // Null elements are kept as null entries, so positions line up with the JSON:
            // ["a",null] gives {"a", null}.
            if (reader.peek() == JsonToken.NULL) {
                reader.nextNull();
                list.add(null);
            } else {
                // Gson's nextString also returns a number in its text form, so [1,"b"] gives {"1",
                // "b"}.
                list.add(reader.nextString());
            }
        }
        reader.endArray();
        return list.toArray(new String[0]);
    }

    /** The object at the reader as a map from member name to value; null for a JSON null. */
    public static <T> HashMap<String, T> readMap(JsonReader reader, ObjectReader<T> objectReader) throws IOException {
        if (reader.peek() == JsonToken.NULL) {
            reader.nextNull();
            return null;
        }
        // A HashMap does not keep the member order of the JSON text.
        HashMap<String, T> map = new HashMap<>();
        reader.beginObject();
        while (reader.hasNext()) {
            String name = reader.nextName();
            // When a member name appears twice, the later value replaces the earlier one.
            map.put(name, objectReader.read2(reader));
        }
        reader.endObject();
        return map;
    }
}
