package com.pellavo.mobile.sdk.modules;

import io.realm.annotations.RealmModule;

/**
 * Realm schema module of the SDK's stored models (products, beacons, server info), joined to the
 * app's default module in ApplicationManager's Realm configuration.
 */
@RealmModule(library = true, allClasses = true)
public class AllModelsModule {
}
