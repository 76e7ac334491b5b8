/*
 * Records an analytics action naming the social network when the view is created, choosing the
 * network from the type argument.
 */
package news

import android.os.Bundle
import android.view.View
import com.melvovio.app.utils.AnalyticsTracker
import app.forms.SpecialFragment

class SocialFeedFragment : SpecialFragment() {
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val arguments: Bundle? = getArguments()
        if (arguments != null) {
            // Type 2 is logged as facebook and 4 as instagram, the codes getNewsTabs gives those
            // tabs; any other type is not tracked.
            when (arguments.getInt("type")) {
                2 -> {
                    AnalyticsTracker.trackAction(
                        "facebook",
                        "news",
                        arguments.getString("typeid")
                    )
                }

                4 -> {
                    AnalyticsTracker.trackAction(
                        "instagram",
                        "news", arguments.getString("typeid")
                    )
                }
            }
        }
        return
    }
}
