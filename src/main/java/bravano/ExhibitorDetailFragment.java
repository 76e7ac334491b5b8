package bravano;

import com.melvovio.app.utils.DataRow;
import com.melvovio.app.utils.ViewUtils;

import appsettings.AppPrefs;
import items.ItemFragment;

/**
 * Shows an exhibitor (a row of "bravano", arg id): name, booth, description and website.
 */
public class ExhibitorDetailFragment extends ItemFragment {

	public ExhibitorDetailFragment() {
		super("bravano", "exhibitor");
	}

	@Override
	protected void addCells(DataRow exhibitor) {
		if (exhibitor.hasValue("booth"))
			ViewUtils.addTextCell(rootView, AppPrefs.getRawString("exhibitor_label_booth") + " " + exhibitor.getString("booth"));
		super.addCells(exhibitor);
		if (exhibitor.hasValue("web"))
			ViewUtils.addTextCell(rootView, exhibitor.getString("web"));
	}
}
