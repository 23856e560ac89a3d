/*
 * Empty class that declares no fields, methods or constructors of its own.
 */
package com.brivilio.airoom;

public class Configure {
}
