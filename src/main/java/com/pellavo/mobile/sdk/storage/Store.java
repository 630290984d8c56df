/*
 * Abstract base type that declares no members.
 */
package com.pellavo.mobile.sdk.storage;

public abstract class Store {

}
