/*
 * Kinds of object list; DatabaseFragment passes DATABASE to RecyclerAdapter.
 */
package com.melrobex.postgresqlviewer;

public enum FragmentType {
    MAIN,
    DATABASE,
    TABLE,
    VIEW,
    PROCEDURE,
    FUNCTION,
    TRIGGER,
    EVENT,
    SCHEMA
}
