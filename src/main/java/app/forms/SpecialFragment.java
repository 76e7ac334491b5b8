package app.forms;

import app.web.WebFragment;

/**
 * The web page a web launcher or a news tab shows as its content (arguments url, title,
 * showHomeAsUp). BaseFragment keeps it open when no event is current.
 */
public class SpecialFragment extends WebFragment<SpecialFragment> {
}
