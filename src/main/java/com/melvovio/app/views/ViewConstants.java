/*
 * A final class with no members, so it defines no constants and cannot be subclassed.
 */
package com.melvovio.app.views;

public final class ViewConstants {}
