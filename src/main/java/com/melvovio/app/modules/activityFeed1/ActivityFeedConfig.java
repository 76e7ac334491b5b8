/*
 * Declares an empty final class with no fields or methods.
 */
package com.melvovio.app.modules.activityFeed1;

public final class ActivityFeedConfig {

}
