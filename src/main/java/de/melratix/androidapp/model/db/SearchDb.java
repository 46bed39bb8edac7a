/*
 * Declares an interface with no methods, so it adds no operations.
 */
package de.melratix.androidapp.model.db;

public interface SearchDb {

}
