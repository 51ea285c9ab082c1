/*
 * Builds a search form with free text, a BPM range from two spinners and a checklist of seven
 * categories, then starts SearchResultsActivity with those values. linkUIElements creates the
 * category rows with all of them selected. setListeners makes each row toggle its checkbox and
 * selectedCategoryPositions together, so the set mirrors the boxes. performSearch maps each
 * selected position to one or more category keys and refuses to search when none is left. The
 * search button and the keyboard's search or enter key both lead to performSearch.
 */
package com.torsanex.app.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.torsanex.app.R;

import java.util.ArrayList;
import java.util.TreeSet;

public class SearchActivity extends TorsaNexBaseActivity{
	
	private EditText textSearchField;
	private LinearLayout categoryLayout;
	private Spinner bpmLowerBound;
	private Spinner bpmUpperBound;
	private Button searchButton;
	
	private Activity context = this;
	private String[] categories = {
		"TorsaNex Exclusives",
		"Acapellas",
		"Hip Hop",
		"House / Electronic",
		"Pop / Rock",
		"R&B",
		"Other"
	};
	/**
	 * Parallel to categories by index, so row i belongs to categories[i].
	 */
	private View[] categoryViews = new View[categories.length];
	/**
	 * A TreeSet keeps positions ascending and unique, so performSearch emits keys in the order the
	 * categories are shown.
	 */
	private TreeSet<Integer> selectedCategoryPositions = new TreeSet<Integer>();
	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.search);
		this.setTitle(R.string.search_title);
		linkUIElements();
		setListeners();
	}
	
	
	@Override
	protected void linkUIElements() {
		super.linkUIElements();
		
		textSearchField = (EditText)findViewById(R.id.textSearchField);
		categoryLayout = (LinearLayout)findViewById(R.id.categoryLayout);
		bpmLowerBound = (Spinner)findViewById(R.id.bpmLowerBound);
		bpmUpperBound = (Spinner)findViewById(R.id.bpmUpperBound);
		searchButton = (Button)findViewById(R.id.searchButton);
		
		// Steps of 5 give 200 / 5 + 1 = 41 values, 0 to 200; the lower spinner defaults to 0 and
		// the upper to 200, so the initial range covers every value.
		int maxBpm = 200;
		Integer[] bpmValues = new Integer[maxBpm / 5 + 1];
		for (int i = 0; i < bpmValues.length; i++) {
			bpmValues[i] = i * 5;
		}
		bpmLowerBound.setAdapter(new ArrayAdapter<Integer>(this, android.R.layout.simple_spinner_item, bpmValues));
		bpmUpperBound.setAdapter(new ArrayAdapter<Integer>(this, android.R.layout.simple_spinner_item, bpmValues));
		bpmUpperBound.setSelection(bpmValues.length - 1);
		
		LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View categoryView;
		boolean first = true;
		for (int i = 0; i < categories.length; i++) {
			categoryView = inflater.inflate(R.layout.category_list_item, categoryLayout, false);
			
			((TextView)categoryView.findViewById(R.id.categoryName)).setText(categories[i]);
			
			CheckBox checkBox = (CheckBox)categoryView.findViewById(R.id.checkBox1);
			// Every category starts checked and already in the selected set, matching the boxes.
			checkBox.setChecked(true);
			selectedCategoryPositions.add(i);
			
			// A divider goes before every row but the first, so dividers appear only between rows.
			if(!first) {
				View divider = new View(this);
				divider.setBackgroundDrawable(getResources().getDrawable(R.drawable.divider_horizontal_bright_opaque));
				// The divider is 2 pixels high, since layout param sizes are in pixels.
				divider.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, 2));
				categoryLayout.addView(divider);
			} else {
				first = false;
			}
			categoryLayout.addView(categoryView);

			categoryViews[i] = categoryView;
		}
	}
	
	
	private void setListeners() {
		showTitleBarButton(LEFT_BUTTON, "Back", new View.OnClickListener() {
			
			public void onClick(View v) {
				SearchActivity.this.finish();
			}
		});
		
		for (int i = 0; i < categoryViews.length; i++) {
			final int categoryPosition = i;
			final CheckBox checkBox = (CheckBox)categoryViews[i].findViewById(R.id.checkBox1);			
			// The whole row is the touch target; it flips the checkbox and updates the selected
			// set in the same step.
			categoryViews[i].setOnClickListener(new View.OnClickListener() {

				public void onClick(View v) {
					if(checkBox.isChecked()) {
						checkBox.setChecked(false);
						selectedCategoryPositions.remove(categoryPosition);
					} else {
						checkBox.setChecked(true);
						selectedCategoryPositions.add(categoryPosition);
					}
				}
			});
		}
			
		searchButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				performSearch();
			}
		});
		
		textSearchField.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				boolean handled = false;
				// IME_NULL also covers the enter key, so both the keyboard search action and enter
				// start a search. Enter comes on key down and again on key up; only key down searches.
				if (actionId == EditorInfo.IME_ACTION_SEARCH || actionId == EditorInfo.IME_NULL) {
					// Enter arrives on both key down and key up; the key-up event is consumed here
					// so it doesn't run a second search.
					if (event != null && event.getAction() == KeyEvent.ACTION_UP)
						return true;
					InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
					imm.hideSoftInputFromWindow(v.getWindowToken(), 0);					
					performSearch();
					handled = true;
				}
				return handled;
			}
		});
	}
	
	
	private void performSearch() {
		// get the list of selected categories 
		ArrayList<String> selectedCategories = new ArrayList<String>();
		// Each position maps to one key except Other, which adds three, e.g. Hip Hop and Other
		// selected give ["ch", "co", "cu", "cn"].
		for(int categoryPosition: selectedCategoryPositions) {
			String categoryName = categories[categoryPosition];
			if(categoryName.equals("TorsaNex Exclusives")) {
				selectedCategories.add("cd");
			} else if(categoryName.equals("Acapellas")) {
				selectedCategories.add("ca");
			} else if(categoryName.equals("Hip Hop")) {
				selectedCategories.add("ch");
			} else if(categoryName.equals("House / Electronic")) {
				selectedCategories.add("ce");
			} else if(categoryName.equals("Pop / Rock")) {
				selectedCategories.add("cp");
			} else if(categoryName.equals("R&B")) {
				selectedCategories.add("cr");
			} else if(categoryName.equals("Other")) {
				selectedCategories.add("co");
				selectedCategories.add("cu");
				selectedCategories.add("cn");
			}
		}
		
		// The list is empty only when every category has been unchecked.
		if(selectedCategories.size() == 0) {
			Toast.makeText(context, "You must select at least one category.", Toast.LENGTH_SHORT).show();
		} else {
			// The spinners hold Integer values, so the selected items unbox directly to ints.
			int lowerBpm = (Integer)bpmLowerBound.getSelectedItem();
			int upperBpm = (Integer)bpmUpperBound.getSelectedItem();

			String searchText = textSearchField.getText().toString();

			Intent searchResultsIntent = new Intent(getApplicationContext(), SearchResultsActivity.class);
			searchResultsIntent.putExtra("categoryKeys", selectedCategories);
			searchResultsIntent.putExtra("lowerBpm", lowerBpm);
			searchResultsIntent.putExtra("upperBpm", upperBpm);
			searchResultsIntent.putExtra("searchText", searchText);
			startActivityForResult(searchResultsIntent, 0);
		}
	}
	
	
	/**
	 * Returning false means the search request is not started from this screen.
	 */
	@Override
	public boolean onSearchRequested() {
		return false;
	}
	
}
