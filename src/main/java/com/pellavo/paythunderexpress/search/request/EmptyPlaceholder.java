/*
 * Declares an empty public class with no fields, methods or behaviour.
 */
package com.pellavo.paythunderexpress.search.request;

public class EmptyPlaceholder {
}
