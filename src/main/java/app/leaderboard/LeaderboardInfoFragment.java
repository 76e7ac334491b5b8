/*
 * Shows a static leaderboard information screen. onCreateView inflates the info layout, and
 * onViewCreated fills its points label, description text and image accessibility label from
 * translated strings in AppPrefs. onActivityCreated reports the screen to Analytics. No data is
 * loaded or kept, so the visible text changes only through those translation keys.
 */
package app.leaderboard;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import appsettings.AppPrefs;
import com.melvovio.app.BaseFragment;
import com.melvovio.app.utils.Analytics;
import com.melvovio.sisglobalforum20197935.R;

public class LeaderboardInfoFragment extends BaseFragment {

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        Analytics.trackScreen(this, Analytics.buildScreenName("104", "info", null));
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.layout_leader_board_info, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        TextView points = view.findViewById(R.id.tv_points);
        points.setText(AppPrefs.getTranslation("leaderboard_label_points"));

        TextView desc = view.findViewById(R.id.tv_desc);
        desc.setText(AppPrefs.getTranslation("leaderboard_label_info_text"));
        // The info image gets a generic translated label so accessibility services have something
        // to announce for it.
        view.findViewById(R.id.iv_info).setContentDescription(AppPrefs.getTranslation("general_label_image"));
    }
}
