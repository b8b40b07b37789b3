package com.welnemex;

import java.io.File;

import io.realm.Realm;
import io.realm.RealmConfiguration;

/**
 * The SDK's three stores: its own settings (the sign-in answers), the device records, and the
 * product catalogue of each package, whose file a product download puts in place.
 */
public final class RealmManager {

    private RealmManager() {
    }

    public static RealmConfiguration newSdkConfiguration() {
        return new RealmConfiguration.Builder().name("variable_sdk.realm").build();
    }

    public static RealmConfiguration newDeviceConfiguration() {
        return new RealmConfiguration.Builder().name("variable_devices.realm").build();
    }

    /**
     * @return The file the catalogue of the configuration's package is kept in
     */
    public static File getProductsFile(Configuration configuration) {
        // e.g. package 42 gives "42_products.realm" in the app's files folder.
        return new File(configuration.getApplicationContext().getFilesDir(), configuration.getPackageId() + "_products.realm");
    }

    public static RealmConfiguration getProductConfiguration(Configuration configuration) {
        final File file = getProductsFile(configuration);
        // Directory and name come from the same File, so this configuration opens exactly
        // getProductsFile.
        return new RealmConfiguration.Builder().directory(file.getParentFile()).name(file.getName()).build();
    }

    /**
     * Opens the stores, so each is read from its file now: the settings and device stores always,
     * the catalogue when its file is in place and current (at start when no download is
     * required, and after each download, which may have replaced the file).
     *
     * @param productsInPlace Whether the downloaded catalogue is there to be opened
     */
    public static void initialize(Configuration configuration, boolean productsInPlace) {
        // Opening reads the store, creating its file when missing; closing right away keeps no
        // instance open.
        Realm.getInstance(newSdkConfiguration()).close();
        Realm.getInstance(newDeviceConfiguration()).close();
        // Checked first because opening a missing catalogue would create an empty file at that
        // path.
        if (productsInPlace && getProductsFile(configuration).exists()) {
            Realm.getInstance(getProductConfiguration(configuration)).close();
        }
    }
}
