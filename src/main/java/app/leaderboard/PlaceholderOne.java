/*
 * Empty final class with no members and nothing to use.
 */
package app.leaderboard;

public final class PlaceholderOne {}
