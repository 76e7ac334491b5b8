/*
 * Declares an empty final class that has no members and no behavior.
 */
package com.melvovio.app.views;

public final class EmptyHolderOne
{
}
