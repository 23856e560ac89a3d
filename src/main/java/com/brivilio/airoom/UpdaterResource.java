/*
 * Declares an empty public class in this package with no members.
 */
package com.brivilio.airoom;

public class UpdaterResource {
}
