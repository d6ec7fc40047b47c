/*
 * Declares an empty annotation type with no members or retention settings.
 */
package cz.cybenex.reader.android.online;

public @interface CybenexCall {
}
