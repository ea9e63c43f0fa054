/*
 * Turns a comma-separated ItemSource list of ids into a type-ahead dropdown and keeps the chosen
 * id in the "selectedItem" binding. onApplyTemplate finds the views, sets the hint and wires the
 * clear button. onDataContextChanged then resolves each id to a data context, formats its display
 * text through the repeater's first child label, and fills the option list and two lookup maps.
 * Those maps translate between ids and shown text in both directions, both when the binding pushes
 * a value and when the user picks a row. isValid checks the bound id when validation is REQUIRED.
 */
package com.bravivia.mobile.controls;

import android.view.View;
import android.widget.AutoCompleteTextView;
import android.widget.TextView;

import com.bravivia.mobile.BaseFormActivity;
import com.bravivia.mobile.IconDictionary;
import com.bravivia.mobile.JsonObjects.DataContext;
import com.bravivia.mobile.JsonObjects.JsonControlDefinition;
import com.bravivia.mobile.LookupAdapter;
import com.bravivia.mobile.R;
import com.bravivia.mobile.USQApplication;
import com.bravivia.mobile.data.Binding;

import java.util.ArrayList;
import java.util.HashMap;

public class Lookup extends BaseControl {

	/**
	 * Starts as an empty array rather than null so the selectedItem loop can run before any
	 * ItemSource arrives.
	 */
	private String[] myIds = new String[0];
	private ArrayList<String> myOptionList;

	private Binding mySelectedBinding;
	private TextView myLookupClear;
	private JsonControlDefinition myTextFormatLabel;

	/**
	 * These two maps are inverses. If two ids share the same display text, the later id overwrites
	 * the earlier one in myValueToOidMap. For example, with "a,b" both shown as "X", picking "X"
	 * binds "b".
	 */
	private HashMap<String, String> myOidToValueMap;
	private HashMap<String, String> myValueToOidMap;

	private JsonControlDefinition myRepeater;
	private AutoCompleteTextView myLookup;

	/**
	 * Set once a bound selectedItem value matched a known id. The focus listener uses it to decide
	 * whether typed text is thrown away.
	 */
	private boolean myOptionSelected = false;

	private TextView myFieldText;

	@Override
	public int getTemplateID() {
		return R.layout.lookup_layout;
	}

	public Lookup(BaseFormActivity activity) {
		super(activity);
	}

	@Override
	public void onApplyTemplate() {

		myLookup = childContainingViewGroup.findViewById(R.id.myLookup);
		myLookupClear = childContainingViewGroup.findViewById(R.id.myLookupClear);

		// The parent Field's label is kept so isValid can recolour it.
		if(getParent().controlName.equals("Field"))
			myFieldText = ((Field)getParent()).childContainingViewGroup.findViewById(R.id.myTextView);

		JsonControlDefinition p;

		// The label template comes from the first child of Repeater inside Lookup.LookupPanel. If
		// either is absent, myRepeater and myTextFormatLabel stay null.
		if((p = definition.getFirstChild("Lookup.LookupPanel")) != null){
			if((myRepeater = p.getFirstChild("Repeater")) != null){
				myTextFormatLabel = myRepeater.getChildControls().get(0);
			}
		}

		Binding placeholder = Bind("placeholder");
		// Falls back to the default dropdown string when the placeholder binding is missing, null
		// or empty.
		myLookup.setHint((placeholder != null && placeholder.getValue() != null && !placeholder.getValue().isEmpty()) ? placeholder.getValue() : getContext().getResources().getString(R.string.dropown_default_item));

		myLookupClear.setTypeface(USQApplication.getFont("applicationIcon.ttf"));
		myLookupClear.setText(getActivity().getResources().getString(IconDictionary.getApplicationIcon("fonticon-search")));
		// Clearing restores the search icon, empties and re-enables the field, resets the bound id
		// and revalidates the form.
		myLookupClear.setOnClickListener(view -> {
			myLookupClear.setTypeface(USQApplication.getFont("applicationIcon.ttf"));
			myLookupClear.setText(getActivity().getResources().getString(IconDictionary.getApplicationIcon("fonticon-search")));
			myLookup.setText("");
			myLookup.setEnabled(true);
			// mySelectedBinding is only assigned in onDataContextChanged, so before a data context
			// with an ItemSource arrives there is no selection to clear.
			if (mySelectedBinding != null)
				mySelectedBinding.setValue(null);
			myOptionSelected = false;
			validateForm();
		});

		// Give the AutoCompleteTextView the control id supplied by the activity.
		myLookup.setId(getActivity().getControlId());

		if(isReadOnly())
			myLookup.setEnabled(false);
	}

	@Override
	public void onDataContextChanged(DataContext viewModel)
	{
		if(viewModel == null) return;

		Binding mySourceBinding = Bind("ItemSource", myRepeater);
		if(mySourceBinding != null) {

			Object sourceData = mySourceBinding.getValue();

			if(sourceData != null){
				String sourceString = sourceData.toString();
				// String.split does not trim, so a space after a comma stays part of the id that
				// is looked up.
				myIds = sourceString.split(",");
				myOptionList = new ArrayList<>();
				myOidToValueMap = new HashMap<>();
				myValueToOidMap = new HashMap<>();
				DataContext dc;
				for (String id : myIds) {
					// Ids with no data context, or whose Text binding is null, are skipped.
					// Positions in myOptionList therefore need not line up with myIds.
					if ((dc = getFormData().getContext(id)) != null) {
						Binding textBinding = Bind("Text", myTextFormatLabel, null, dc);
						if(textBinding != null && textBinding.getValue() != null) {
							myOptionList.add(textBinding.getValue());
							myOidToValueMap.put(id, textBinding.getValue());
							myValueToOidMap.put(textBinding.getValue(), id);
						}
					}
				}

				// With a threshold of 1, suggestions appear after the first typed character.
				myLookup.setThreshold(1);

				// The adapter is built and attached on the UI thread. It is handed this call's
				// myOptionList.
				getActivity().runOnUiThread(() -> {
					LookupAdapter lookupAdapter = new LookupAdapter(getContext(), android.R.layout.simple_dropdown_item_1line, myLookup.getId(), myOptionList);
					myLookup.setAdapter(lookupAdapter);
				});
			}

			mySelectedBinding = Bind("selectedItem", new Binding.Subscription<String>() {

				@Override
				public void onDataChanged(String value) {

					// Ignores null and any value whose runtime class is not exactly String.
					if(value == null || value.getClass() != String.class) return;
					boolean isItem = false;

					// myIds is empty when ItemSource had no value, so no selection matches then.
					for (String id : myIds) {

						// The match against known ids ignores case.
						if (id.equalsIgnoreCase(value)) {
							isItem = true;
							break;
						}
					}

					if (isItem) {

						// The icon change to "close" is posted to the UI thread, while the text
						// and enabled state are set directly on the calling thread.
						getActivity().runOnUiThread(() -> myLookupClear.setText(getActivity().getResources().getString(IconDictionary.getApplicationIcon("fonticon-close"))));

						myLookup.setText(myOidToValueMap.get(value));
						myLookup.setEnabled(true);
						myOptionSelected = true;
					}
				}
			});

			// On both gaining and losing focus, text is wiped unless a selection is active.
			myLookup.setOnFocusChangeListener((v, hasFocus) -> {
				if (!myOptionSelected) {
					myLookup.setText("");
				}
			});

			myLookup.setOnItemClickListener((parent, view, position, id) -> {

				if (mySelectedBinding == null) return;

				if (position >= 0) {

					// The clicked position indexes myOptionList. The display text found there is
					// mapped back to its id through myValueToOidMap.
					mySelectedBinding.setValue(myValueToOidMap.get(myOptionList.get(position)));
				} else {

					mySelectedBinding.setValue(null);
					myLookupClear.setVisibility(View.INVISIBLE);
					myLookup.setEnabled(false);
					myOptionSelected = false;
				}

				validateForm();
			});
		}
	}

	@Override
	public boolean isValid(boolean suppressDisplayErrors)
	{
		// Validation types other than NONE and REQUIRED always fail.
		switch(getValidationType())
		{
		case NONE:
			return true;
		case REQUIRED:
			// REQUIRED passes only for a non-null, non-empty selected id. When errors are suppressed, a
			// failure is reported without recolouring the label or animating.
			if(mySelectedBinding != null && mySelectedBinding.getValue() != null && !mySelectedBinding.getValue().isEmpty())
			{
				//amend label color
				if(myFieldText != null)
					myFieldText.setTextColor(getContext().getResources().getColor(R.color.contents_text));
				return true;
			}
			//amend label color
			if(!suppressDisplayErrors) {
				if(myFieldText != null)
					myFieldText.setTextColor(getContext().getResources().getColor(R.color.red));
				showErrorAnimation(myLookup);
			}
			return false;
		default:
			return false;
		}
	}
}
