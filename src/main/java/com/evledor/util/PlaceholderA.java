/*
 * Empty abstract class: it declares no fields or methods for subclasses to inherit.
 */
package com.evledor.util;

public abstract class PlaceholderA
{

}// eof-class
