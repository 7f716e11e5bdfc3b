// Stand-in for Realm Java's RealmConfiguration (0.90.x API): names the file the stand-in store keeps.
package io.realm;

import android.content.Context;

import java.io.File;

public class RealmConfiguration {
    private final String path;
    private final long schemaVersion;
    private final RealmMigration migration;

    private RealmConfiguration(Builder b) {
        this.path = new File(b.context.getFilesDir(), b.name).getAbsolutePath();
        this.schemaVersion = b.schemaVersion;
        this.migration = b.migration;
    }

    public String getPath() {
        return path;
    }

    long getSchemaVersion() {
        return schemaVersion;
    }

    RealmMigration getMigration() {
        return migration;
    }

    public static class Builder {
        private final Context context;
        private String name = "default.realm";
        private long schemaVersion;
        private RealmMigration migration;

        public Builder(Context context) {
            this.context = context;
        }

        public Builder name(String name) {
            this.name = name;
            return this;
        }

        /**
         * Ignores the modules, so every class can be stored, where Realm Java limits the schema to
         * the listed modules.
         */
        public Builder modules(Object module, Object... more) {
            return this;
        }

        public Builder schemaVersion(long version) {
            this.schemaVersion = version;
            return this;
        }

        public Builder migration(RealmMigration migration) {
            this.migration = migration;
            return this;
        }

        public RealmConfiguration build() {
            return new RealmConfiguration(this);
        }
    }
}
