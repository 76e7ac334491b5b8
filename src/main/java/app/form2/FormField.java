/*
 * Base type for form inputs, each a FrameLayout built on the fragment's activity, plus a factory
 * that maps the numeric type in a field's data row to the matching subclass. Callers use
 * validate() to colour a field, isValid() to test it and getJSONString() to serialise it.
 * onSubmit, getNextPageId and hasNextScreen are default hooks that subclasses may override. The
 * constructor keeps neither the row nor the bundle, so each subclass stores what it needs before
 * building its view.
 */
package app.form2;

import android.graphics.Color;
import android.os.Bundle;
import android.widget.FrameLayout;

import androidx.fragment.app.Fragment;

import com.melvovio.app.utils.DataRow;

public abstract class FormField extends FrameLayout {

	/**
	 * Shared with subclasses as the background they set when validate() finds an invalid field.
	 */
	protected int errorColor = Color.parseColor("#b31b1b");

	public FormField(Fragment frag, DataRow fielddata, Bundle extra) {
		// The fragment's activity becomes the view's context, so the fragment must be attached
		// when fields are created.
		super(frag.getActivity());
	}

	public abstract void validate();

	public void onSubmit() {}

	public abstract String getJSONString();

	public abstract boolean isValid();

	public String getNextPageId() {
		return "0";
	}
	
	public boolean hasNextScreen() {
		return false;
	}
	
	public static FormField create(Fragment frag, DataRow fielddata, Bundle bundle) {
		// A missing type becomes -1, which matches no constant and yields null. A non-numeric
		// value makes parseInt throw NumberFormatException.
		String typeid = fielddata.getOrDefault("formfieldtypeid", "-1");

		return createForType(Integer.parseInt(typeid), frag, fielddata, bundle);
	}

	private static FormField createForType(int typeid, Fragment frag, DataRow fielddata, Bundle extra) {
		final int TYPE_ID_TEXT = 1;
		final int TYPE_ID_PASSWORD = 2;
		final int TYPE_ID_RADIO_GROUP = 3;
		final int TYPE_ID_CHECKBOX = 4;
		final int TYPE_ID_MULTILINE_TEXT = 5;
		final int TYPE_ID_LIST_CHOICE = 6;
		final int TYPE_ID_TELEPHONE = 7;
		final int TYPE_ID_EMAIL = 8;
		final int TYPE_ID_DATE = 9;
		final int TYPE_ID_LABEL = 10;
		final int TYPE_ID_TIME = 12;
		final int TYPE_ID_NUMBER = 13;
		final int TYPE_ID_BARCODE = 16;
		final int TYPE_ID_LOOKUP = 17;
		final int TYPE_ID_IMAGE = 20;

		if (typeid == TYPE_ID_TEXT)
			return new TextField(frag, fielddata, extra);

		if (typeid == TYPE_ID_RADIO_GROUP)
			return new RadioGroupField(frag, fielddata, extra);

		if (typeid == TYPE_ID_CHECKBOX)
			return new CheckboxField(frag, fielddata, extra);

		if (typeid == TYPE_ID_MULTILINE_TEXT)
			return new MultiLineTextField(frag, fielddata, extra);

		if (typeid == TYPE_ID_LIST_CHOICE)
			return new ListChoiceField(frag, fielddata, extra);

		if (typeid == TYPE_ID_NUMBER)
			return new NumberField(frag, fielddata, extra);

		if (typeid == TYPE_ID_DATE)
			return new DateField(frag, fielddata, extra);

		if (typeid == TYPE_ID_PASSWORD)
			return new PasswordField(frag, fielddata, extra);
		
        if (typeid == TYPE_ID_TELEPHONE)
            return new TelephoneField(frag, fielddata, extra);
        
        if (typeid == TYPE_ID_EMAIL)
            return new EmailField(frag, fielddata, extra);
        
        if (typeid == TYPE_ID_TIME)
            return new TimeField(frag, fielddata, extra);
        
        if (typeid == TYPE_ID_LABEL)
            return new LabelField(frag, fielddata, extra);
        
        if (typeid == TYPE_ID_BARCODE)
            return new BarcodeField(frag, fielddata, extra);
        
        if (typeid == TYPE_ID_LOOKUP)
            return new LookupField(frag, fielddata, extra);
        
        if (typeid == TYPE_ID_IMAGE)
            return new PictureField(frag, fielddata, extra);
        
		// Any id without a branch, such as 11, 14 or 18, ends here, so callers must handle null.
		return null;
	}

}
