/*
 * Displays an image chosen by the field's "label" value instead of an input, and hides the
 * layout's text label. It submits nothing, because getJSONString() returns null, and it always
 * passes validation.
 */
package app.form2;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;

import androidx.fragment.app.Fragment;

import com.melvovio.app.utils.DataRow;
import image.ImageUtil;
import com.melvovio.sisglobalforum20197935.R;

public class PictureField extends FormField {

	private DataRow fieldData;

	public PictureField(Fragment frag, DataRow fielddata, Bundle args) {
		super(frag, fielddata, args);
		this.fieldData = fielddata;
		buildView();
	}

	public void buildView() {
		LayoutInflater.from(getContext()).inflate(R.layout.form_picture_input, this);

		final View label = findViewById(R.id.label);
		label.setVisibility(View.GONE);

		final ImageView imageView = (ImageView) findViewById(R.id.picture);
		
		// The label value is passed to ImageUtil.showImage together with the image view rather
		// than shown as text.
		final String label2 = fieldData.getValue("label", false);
		ImageUtil.showImage(imageView, label2);
	}

	@Override
	public String getJSONString() {
		return null;
	}

	@Override
	public void validate() {
	}

	@Override
	public boolean isValid() {
		return true;
	}
}
