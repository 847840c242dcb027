/*
 * A list preference whose choice dialog shows each entry with a drawable picked by its value, and
 * which saves a choice as soon as it is tapped rather than waiting for an OK button.
 */
package com.drasatia.shark4k;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.preference.ListPreference;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

public class ImageListPreference extends ListPreference {

	public ImageListPreference(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected void onPrepareDialogBuilder(AlertDialog.Builder builder) {
		super.onPrepareDialogBuilder(builder);
		ArrayAdapter<CharSequence> adapter = new ArrayAdapter<CharSequence>(getContext(),
				android.R.layout.select_dialog_singlechoice, getEntries()) {
			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				TextView view = (TextView) super.getView(position, convertView, parent);
				// The icon is looked up by name, so value "2" loads drawable/t2; if no such
				// drawable exists getIdentifier returns 0 and the row gets no icon.
				view.setCompoundDrawablesWithIntrinsicBounds(getContext().getResources().getIdentifier(
						"drawable/t" + getEntryValues()[position], "drawable", getContext().getPackageName()), 0, 0, 0);
				return view;
			}
		};
		// The current value's row starts checked; findIndexOfValue gives -1 when no entry matches,
		// and then no row is checked.
		builder.setSingleChoiceItems(adapter, findIndexOfValue(getValue()), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				String value = getEntryValues()[which].toString();
				// The value is stored only if the change listener accepts it, but the dialog
				// closes either way.
				if (callChangeListener(value))
					setValue(value);
				dialog.dismiss();
			}
		});
	}
}
