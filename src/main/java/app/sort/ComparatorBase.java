/*
 * Abstract subtype of KeyedComparator that adds no members of its own.
 */
package app.sort;

public abstract class ComparatorBase extends KeyedComparator {

}
