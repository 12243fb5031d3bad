// Stand-in for the ERP platform (not served here): saves into one in-memory store, by type name and "id".
package kd.bos.servicehelper.operation;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;

public class SaveServiceHelper {
    /** Form number to (id as text to saved object); read by the other service helpers. */
    public static final Map<String, Map<String, DynamicObject>> STORE = new HashMap<>();

    public static void save(DynamicObject[] objects) {
        for (DynamicObject object : objects) {
            STORE.computeIfAbsent(object.getDataEntityType().getName(), k -> new LinkedHashMap<>())
                    .put(object.getString("id"), object);
        }
    }

    public static void update(DynamicObject[] objects) {
        save(objects);
    }
}
