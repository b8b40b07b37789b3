/* Stand-in for Realm (io.realm; its natives are Android-only): only the members this SDK calls. */
package io.realm;

import java.io.File;

/** Names the file a store is kept in; by default "default.realm" in the app's files directory. */
public class RealmConfiguration {
    private final File file;

    private RealmConfiguration(File file) {
        this.file = file;
    }

    File getFile() {
        return file;
    }

    public static class Builder {
        private File directory;
        private String name = "default.realm";

        public Builder() {
            directory = Realm.applicationContext().getFilesDir();
        }

        public Builder name(String name) {
            // Realm rejects a null or empty name, but there is no check here.
            this.name = name;
            return this;
        }

        public Builder directory(File directory) {
            this.directory = directory;
            return this;
        }

        public RealmConfiguration build() {
            return new RealmConfiguration(new File(directory, name));
        }
    }
}
