/*
 * Declares an empty final class with no members.
 */
package com.melvovio.app.utils;

public final class Placeholder {
}
