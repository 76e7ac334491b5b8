package fragments;

import app.ads.LauncherFragment;

/** The launcher's modules for the list launcher (LauncherList); arguments as LauncherFragment. */
public class LauncherListFragment extends LauncherFragment {
}
