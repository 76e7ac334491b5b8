package styleables;

import com.melvovio.sisglobalforum20197935.R;

import resources.Styleables;

/**
 * Attribute arrays read by index: LOOPD_TEXT_VIEW is the shared Loopd set, NO_CONTENT_VIEW is
 * subtitle (0), title (1) and image (2).
 */
public final class AttrIds {

    public static final int[] LOOPD_TEXT_VIEW = Styleables.Loopd;

    public static final int[] NO_CONTENT_VIEW = {
            R.attr.noContentSubtitle,
            R.attr.noContentTitle,
            R.attr.noContentImage
    };

    private AttrIds() {
    }
}
