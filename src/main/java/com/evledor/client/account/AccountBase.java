/*
 * Declares an empty abstract class with no fields or methods.
 */
package com.evledor.client.account;

public abstract class AccountBase {
}
