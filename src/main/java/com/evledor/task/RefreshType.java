package com.evledor.task;

/**
 * 
 * How a forecast refresh was triggered.
 *
 */
public enum RefreshType
{
    UNKNOWN(0),
    IMPLICIT(1),
    USER_INITIATED(2);
    
    /**
     * Numeric code per constant, set once by the constructor: 0, 1 and 2 in declaration order.
     */
    private final int value;
    
    private RefreshType(int value){ this.value = value; }    
}
