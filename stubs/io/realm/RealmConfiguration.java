/* Stand-in for io.realm.RealmConfiguration of Realm Java 0.8x-1.x (not served by the registry
 * here): names the in-memory store and keeps the options set on its Builder. */
package io.realm;

import android.content.Context;

import io.realm.annotations.RealmModule;

public class RealmConfiguration {

    public static final String DEFAULT_REALM_NAME = "default.realm";

    private final String realmFileName;
    private final long schemaVersion;
    private final boolean deleteRealmIfMigrationNeeded;
    private final Object[] modules;

    private RealmConfiguration(Builder builder) {
        this.realmFileName = builder.name;
        this.schemaVersion = builder.schemaVersion;
        this.deleteRealmIfMigrationNeeded = builder.deleteRealmIfMigrationNeeded;
        this.modules = builder.modules;
    }

    public String getRealmFileName() {
        return realmFileName;
    }

    public long getSchemaVersion() {
        return schemaVersion;
    }

    public boolean shouldDeleteRealmIfMigrationNeeded() {
        return deleteRealmIfMigrationNeeded;
    }

    public static class Builder {
        private String name = DEFAULT_REALM_NAME;
        private long schemaVersion;
        private boolean deleteRealmIfMigrationNeeded;
        private Object[] modules = new Object[] {Realm.getDefaultModule()};

        public Builder(Context context) {
            if (context == null) throw new IllegalArgumentException("A non-null Context must be provided");
        }

        public Builder name(String filename) {
            if (filename == null || filename.length() == 0) throw new IllegalArgumentException("A non-empty filename must be provided");
            this.name = filename;
            return this;
        }

        public Builder schemaVersion(long schemaVersion) {
            if (schemaVersion < 0) throw new IllegalArgumentException("Realm schema version numbers must be 0 (zero) or higher. Yours was: " + schemaVersion);
            this.schemaVersion = schemaVersion;
            return this;
        }

        /** Each module must be an instance of a class annotated with @RealmModule. */
        public Builder modules(Object baseModule, Object... additionalModules) {
            Object[] all = new Object[1 + (additionalModules == null ? 0 : additionalModules.length)];
            all[0] = baseModule;
            for (int i = 1; i < all.length; i++) all[i] = additionalModules[i - 1];
            for (Object module : all) {
                if (module == null || !module.getClass().isAnnotationPresent(RealmModule.class)) {
                    throw new IllegalArgumentException(module + " is not a RealmModule. Add @RealmModule to the class definition.");
                }
            }
            this.modules = all;
            return this;
        }

        public Builder deleteRealmIfMigrationNeeded() {
            this.deleteRealmIfMigrationNeeded = true;
            return this;
        }

        public RealmConfiguration build() {
            return new RealmConfiguration(this);
        }
    }
}
