/*
 * Settings screen with a discoverable switch and, only when the view model allows, an interest
 * switch. Toggling discoverable shows a non-cancelable loading dialog and passes the value to the
 * view model. The dialog closes on the next emission of resultLiveData. The view model must be
 * obtained in onCreate, before onViewCreated reads its state.
 */
package app.contactdetail

import android.app.ProgressDialog
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.CompoundButton
import androidx.appcompat.widget.SwitchCompat
import androidx.cardview.widget.CardView
import androidx.lifecycle.ViewModelProviders
import com.melvovio.app.BaseFragment
import com.melvovio.app.modules.networking.view.viewmodel.ScanViewModel
import com.melvovio.app.utils.Analytics
import com.melvovio.app.utils.ViewUtils
import com.melvovio.app.utils.gone
import com.melvovio.app.utils.show
import com.melvovio.sisglobalforum20197935.R
import appsettings.AppPrefs
import app.resourceids.ViewIds
import profile.DiscoverableSettings

class InterestSettingFragment : BaseFragment(), CompoundButton.OnCheckedChangeListener {

    /**
     * A new dialog is created on each discoverable toggle, so this stays uninitialized until the
     * first one.
     */
    private lateinit var dialog: ProgressDialog
    private lateinit var viewModel: ScanViewModel


    private fun setDiscoverable(enabled: Boolean) {
        // The dialog is shown before the request and stays up until resultLiveData emits.
        showLoadingDialog()
        viewModel.setListening(enabled)
    }

    private fun setShowInterest(enabled: Boolean) {
        viewModel.setEnabled(enabled)
    }

   private fun showLoadingDialog() {
        dialog = ProgressDialog(context)
        dialog.setMessage(AppPrefs.getRawString("general_alert_message_loading"))
        dialog.setCancelable(false)
        dialog.show()
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        Analytics.trackScreen(this, Analytics.buildScreenName("19", "list", null))
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // ViewModelProviders.of(this) scopes the view model to this fragment, so it outlives
        // configuration changes.
        viewModel = ViewModelProviders.of(this).get(ScanViewModel::class.java)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.layout_networking_setting_fragment, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)


        ViewUtils.applyFontsRecursively(view as ViewGroup)
        // When interests are hidden, the card is gone and its switch never gets a listener.
        if(viewModel.isShowInterests()){
            view.findViewById<CardView>(ViewIds.viewInterestSetting).show()
            // The checked state is set before the listener is attached, so restoring it does not
            // call setShowInterest.
            view.findViewById<SwitchCompat>(ViewIds.interestSwitch).isChecked = viewModel.isActive()

            view.findViewById<SwitchCompat>(ViewIds.interestSwitch).setOnCheckedChangeListener(this)
            view.findViewById<SwitchCompat>(ViewIds.interestSwitch).contentDescription = AppPrefs.getRawString("networking_label_display_interests")
        }
        else{
            view.findViewById<CardView>(ViewIds.viewInterestSetting).gone()

        }
        // This is also set before the listener, so showing the saved state starts no request or
        // loading dialog.
        view.findViewById<SwitchCompat>(R.id.switchDiscoverable).isChecked = DiscoverableSettings.isDiscoverable(view.context)
        view.findViewById<SwitchCompat>(R.id.switchDiscoverable).text = AppPrefs.getString("networking_label_discoverable")
        view.findViewById<SwitchCompat>(R.id.switchDiscoverable).setOnCheckedChangeListener(this)
        // Any emission dismisses the dialog, whatever its value. The isInitialized check avoids an
        // exception when a result arrives before any toggle created a dialog.
        viewModel.resultLiveData.observe(viewLifecycleOwner, androidx.lifecycle.Observer { if (::dialog.isInitialized) dialog.dismiss() })
    }

    /**
     * Both switches share this listener and are told apart by view id.
     */
    override fun onCheckedChanged(buttonView: CompoundButton, isChecked: Boolean) {
        when (buttonView.id) {
            R.id.switchDiscoverable -> setDiscoverable(isChecked)
            R.id.switchShowInterest -> setShowInterest(isChecked)
        }
    }

}
