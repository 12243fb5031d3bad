// Stand-in for the ERP platform (not served here): the entity type of a DynamicObject, known by its form number.
package kd.bos.dataentity.entity;

public class DynamicObjectType {
    private final String name;

    public DynamicObjectType(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }
}
