/*
 * Pairs a guid string with a numeric id.
 */
package com.ixvorix.pacer.model;

public class NameValue {
    public String guid;

    public int id;
}
