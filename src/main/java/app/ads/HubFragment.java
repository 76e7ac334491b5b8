package app.ads;

/** The hub screen: the launcher modules shown as a top-level page (kept out of BaseFragment's restart check). */
public class HubFragment extends LauncherFragment {
}
