/*
 * Declares an empty package-private final class that has no members or behavior.
 */
package com.qihoo.qplayer;

final class EmptyHolder {
}
