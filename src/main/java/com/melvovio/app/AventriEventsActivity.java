package com.melvovio.app;

/**
 * Base of the container-app screens (Splash and the loopdcontainer access-code, lost-code and
 * scan screens). It carries TCActivity's window, toolbar, database and timeout handling; the
 * screens themselves add their own layouts and flows.
 */
public abstract class AventriEventsActivity extends TCActivity {
}
