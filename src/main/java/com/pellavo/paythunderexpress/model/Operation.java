package com.pellavo.paythunderexpress.model;

/**
 * An operation entry of ResponseOperationsList; no caller reads any of its data.
 */
public class Operation {
}
