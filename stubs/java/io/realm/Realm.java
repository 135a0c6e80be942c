// Stand-in for Realm (io.realm): the real library needs its native core, which cannot load on a
// JVM. This plain stand-in keeps the schema version and the schema (class names, fields, primary
// keys) of each named realm in a small file in the app's files dir. Opening a realm whose stored
// version is older than the configured one runs the configured RealmMigration on an in-memory
// RealmSchema, then stores the new version and schema. No objects are stored.
package io.realm;

import android.content.Context;

import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Map;
import java.util.Properties;

/**
 * An open realm: its configuration, schema version and schema.
 */
public class Realm implements Closeable {

    private static final String VERSION_KEY = "version";
    private static final String CLASS_PREFIX = "class.";
    private static final String PRIMARY_KEY_PREFIX = "primaryKey.";

    private static File directory;
    private static RealmConfiguration defaultConfiguration;

    private final RealmConfiguration configuration;
    private final long version;
    private final RealmSchema schema;

    private Realm(RealmConfiguration configuration, long version, RealmSchema schema) {
        this.configuration = configuration;
        this.version = version;
        this.schema = schema;
    }

    public static synchronized void init(Context context) {
        if (context == null) {
            throw new IllegalArgumentException("Non-null context required.");
        }
        directory = context.getApplicationContext().getFilesDir();
    }

    static synchronized File getDirectory() {
        if (directory == null) {
            throw new IllegalStateException("Call Realm.init(Context) first.");
        }
        return directory;
    }

    public static synchronized void setDefaultConfiguration(RealmConfiguration configuration) {
        if (configuration == null) {
            throw new IllegalArgumentException("A non-null RealmConfiguration must be provided");
        }
        defaultConfiguration = configuration;
    }

    /**
     * Opens the default realm, migrating it first when its stored schema version is older than
     * the configured one.
     */
    public static synchronized Realm getDefaultInstance() {
        if (defaultConfiguration == null) {
            throw new IllegalStateException("Call Realm.init(Context) and set a default configuration first.");
        }
        RealmConfiguration config = defaultConfiguration;
        File file = new File(config.getDirectory(), config.getRealmFileName() + ".schema");
        if (!file.exists()) {
            Realm realm = new Realm(config, config.getSchemaVersion(), new RealmSchema());
            realm.store(file);
            return realm;
        }
        Properties stored = load(file);
        long storedVersion = Long.parseLong(stored.getProperty(VERSION_KEY, "0"));
        RealmSchema schema = readSchema(stored);
        if (storedVersion > config.getSchemaVersion()) {
            throw new IllegalArgumentException("Provided schema version " + config.getSchemaVersion()
                    + " is less than last set version " + storedVersion + ".");
        }
        if (storedVersion < config.getSchemaVersion()) {
            if (config.getMigration() == null) {
                throw new IllegalStateException("Migration is required from version " + storedVersion
                        + " to " + config.getSchemaVersion() + " but none is configured.");
            }
            config.getMigration().migrate(new DynamicRealm(schema), storedVersion, config.getSchemaVersion());
            Realm realm = new Realm(config, config.getSchemaVersion(), schema);
            realm.store(file);
            return realm;
        }
        return new Realm(config, storedVersion, schema);
    }

    public long getVersion() {
        return version;
    }

    public RealmSchema getSchema() {
        return schema;
    }

    @Override
    public void close() {
    }

    private static Properties load(File file) {
        Properties properties = new Properties();
        try (InputStream in = new FileInputStream(file)) {
            properties.load(in);
        } catch (IOException e) {
            throw new IllegalStateException("Cannot read " + file, e);
        }
        return properties;
    }

    private static RealmSchema readSchema(Properties stored) {
        RealmSchema schema = new RealmSchema();
        for (String key : stored.stringPropertyNames()) {
            if (!key.startsWith(CLASS_PREFIX)) {
                continue;
            }
            String className = key.substring(CLASS_PREFIX.length());
            RealmObjectSchema objectSchema = schema.create(className);
            for (String field : stored.getProperty(key).split(",")) {
                int colon = field.indexOf(':');
                if (colon > 0) {
                    objectSchema.putField(field.substring(0, colon), field.substring(colon + 1));
                }
            }
            String primaryKey = stored.getProperty(PRIMARY_KEY_PREFIX + className);
            if (primaryKey != null) {
                objectSchema.addPrimaryKey(primaryKey);
            }
        }
        return schema;
    }

    private void store(File file) {
        Properties properties = new Properties();
        properties.setProperty(VERSION_KEY, String.valueOf(version));
        for (RealmObjectSchema objectSchema : schema.getAll()) {
            StringBuilder fields = new StringBuilder();
            for (Map.Entry<String, String> field : objectSchema.getFields().entrySet()) {
                if (fields.length() > 0) {
                    fields.append(',');
                }
                fields.append(field.getKey()).append(':').append(field.getValue());
            }
            properties.setProperty(CLASS_PREFIX + objectSchema.getClassName(), fields.toString());
            if (objectSchema.getPrimaryKey() != null) {
                properties.setProperty(PRIMARY_KEY_PREFIX + objectSchema.getClassName(), objectSchema.getPrimaryKey());
            }
        }
        file.getParentFile().mkdirs();
        try (OutputStream out = new FileOutputStream(file)) {
            properties.store(out, "Realm stand-in: schema of " + configuration.getRealmFileName());
        } catch (IOException e) {
            throw new IllegalStateException("Cannot write " + file, e);
        }
    }
}
