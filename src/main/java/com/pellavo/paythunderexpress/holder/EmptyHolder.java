/*
 * Declares no fields or methods, so instances carry no data.
 */
package com.pellavo.paythunderexpress.holder;

public class EmptyHolder {
}
