// Stand-in for Realm (io.realm): the real library's native core cannot load on a JVM.
// RealmObjectSchema: one class of a realm: its fields and primary key.
package io.realm;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * One class of a realm schema.
 */
public class RealmObjectSchema {

    private final String className;
    private final Map<String, String> fields = new LinkedHashMap<>();
    private String primaryKey;

    RealmObjectSchema(String className) {
        this.className = className;
    }

    public String getClassName() {
        return className;
    }

    public RealmObjectSchema addField(String fieldName, Class<?> fieldType) {
        if (fieldType == null) {
            throw new IllegalArgumentException("A field type is required");
        }
        // Any class passes here, unlike Realm, which throws IllegalArgumentException for a field
        // type it does not support.
        putField(fieldName, fieldType.getName());
        return this;
    }

    void putField(String fieldName, String typeName) {
        if (fieldName == null || fieldName.isEmpty()) {
            throw new IllegalArgumentException("Field name can not be null or empty");
        }
        if (fields.containsKey(fieldName)) {
            throw new IllegalArgumentException("Field already exists in '" + className + "': " + fieldName);
        }
        fields.put(fieldName, typeName);
    }

    public RealmObjectSchema addPrimaryKey(String fieldName) {
        if (!fields.containsKey(fieldName)) {
            throw new IllegalArgumentException("Field '" + fieldName + "' does not exist in '" + className + "'");
        }
        if (primaryKey != null) {
            throw new IllegalStateException(className + " already has a primary key: " + primaryKey);
        }
        primaryKey = fieldName;
        return this;
    }

    public boolean hasField(String fieldName) {
        return fields.containsKey(fieldName);
    }

    /** The primary key field, or null. */
    public String getPrimaryKey() {
        return primaryKey;
    }

    /** Field names to the names of their Java types, in the order they were added. */
    public Map<String, String> getFields() {
        return Collections.unmodifiableMap(fields);
    }
}
