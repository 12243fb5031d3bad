// Stand-in for the ERP platform (not served here): flat rows, one per entry, of the stored bills of a form.
package kd.bos.servicehelper;

import java.util.Collections;
import java.util.function.Function;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.DynamicObjectType;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.operation.SaveServiceHelper;

public class QueryServiceHelper {
    /** "entry.field" reads field of each entry of the collection entry; a plain name reads the bill. */
    public static DynamicObjectCollection query(String formNumber, String selectFields, QFilter[] filters) {
        String[] fields = selectFields.replace(" ", "").split(",");
        String entryName = null;
        for (String field : fields) {
            entryName = field.contains(".") ? field.substring(0, field.indexOf('.')) : entryName;
        }
        String prefix = entryName + ".";
        DynamicObjectCollection rows = new DynamicObjectCollection();
        for (DynamicObject bill : SaveServiceHelper.STORE.getOrDefault(formNumber, Collections.emptyMap()).values()) {
            for (DynamicObject entry : bill.getDynamicObjectCollection(entryName)) {
                Function<String, Object> valueOf = path -> path.startsWith(prefix)
                        ? entry.get(path.substring(prefix.length())) : bill.get(path);
                boolean kept = true;
                for (QFilter filter : filters) {
                    kept &= filter.test(valueOf);
                }
                if (kept) {
                    DynamicObject row = new DynamicObject(new DynamicObjectType(formNumber));
                    for (String field : fields) {
                        row.set(field, valueOf.apply(field));
                    }
                    rows.add(row);
                }
            }
        }
        return rows;
    }
}
