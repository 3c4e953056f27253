package flipboard.json;

import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;

/**
 * Carries a generic type to the JSON readers. A subclass ({@code new TypeToken<List<X>>() {}})
 * keeps its type argument at run time; a plain instance reads into the default JSON types.
 */
public class TypeToken<T> {
    private final Type type;

    public TypeToken() {
        Type superclass = getClass().getGenericSuperclass();
        type = superclass instanceof ParameterizedType ? ((ParameterizedType) superclass).getActualTypeArguments()[0] : Object.class;
    }

    public Type getType() {
        return type;
    }
}
