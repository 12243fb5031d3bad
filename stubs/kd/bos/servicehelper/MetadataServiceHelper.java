// Stand-in for the ERP platform (not served here): the entity type of a form.
package kd.bos.servicehelper;

import kd.bos.dataentity.entity.DynamicObjectType;

public class MetadataServiceHelper {
    public static DynamicObjectType getDataEntityType(String formNumber) {
        return new DynamicObjectType(formNumber);
    }
}
