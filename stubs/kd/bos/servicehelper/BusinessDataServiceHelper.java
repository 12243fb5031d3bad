// Stand-in for the ERP platform (not served here): loads copies of stored objects by id.
package kd.bos.servicehelper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectType;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * Reads SaveServiceHelper's in-memory map rather than a database.
 */
public class BusinessDataServiceHelper {
    public static DynamicObject[] load(Object[] ids, DynamicObjectType type) {
        Map<String, DynamicObject> stored = SaveServiceHelper.STORE.getOrDefault(type.getName(), Collections.emptyMap());
        List<DynamicObject> loaded = new ArrayList<>();
        for (Object id : ids) {
            DynamicObject object = stored.get(String.valueOf(id));
            if (object != null) {
                loaded.add(object.copy());
            }
        }
        return loaded.toArray(new DynamicObject[0]);
    }
}
