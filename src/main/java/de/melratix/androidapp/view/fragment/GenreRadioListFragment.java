/*
 * Lets the user pick one or more radio genres from a fixed list, restores the previous pick, and
 * on Done stores it and switches to the genre radio screen. onCreateView fills genreList, binds it
 * to a multiple-choice ListView and re-checks the entries found in the injected state machine's
 * radioGenreSelection. DoneClick reads the checked positions back and prepends the pick to a
 * ";"-separated history in SharedPreferences. It then writes the selection to the state machine
 * and replaces this fragment with GenreRadioFragment. List positions and genreList indexes must
 * stay aligned, since checks are mapped between them by index.
 */
package de.melratix.androidapp.view.fragment;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.google.common.collect.ImmutableList;
import com.solo.v2.android.R;

import de.melratix.androidapp.playerservice.PlayerStateMachine;
import de.melratix.androidapp.view.activity.MelratixBaseActivity2;
import de.melratix.androidapp.view.fragment.base.MelratixFragment;

import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

import javax.inject.Inject;

import main.Main;

@SuppressWarnings("unused")
public class GenreRadioListFragment extends MelratixFragment
{

	/**
	 * Fixed genre names in display order; a list position is also the index into this vector.
	 */
	private Vector<String> genreList;
	private ListView listView;
	private ImmutableList<String> genreSearchList;

	@Inject
	PlayerStateMachine sm;

	/**
	 * Scratch buffer for the stored history entries, cleared and refilled on each Done.
	 */
	Vector<String> vecHolder = new Vector<String>();
	/**
	 * Reference to this fragment, which DoneClick removes through the support fragment manager.
	 */
	Fragment fraggy = this;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState)
	{

		genreList = new Vector<String>();

		// Fills genreList before the adapter wraps it, so all twenty genres are present on first
		// layout.
		CreateGenreList();
		View view = inflater.inflate(R.layout.genre_fragment, container, false);

		// create acceptbutton
		final Button buttonDone = (Button) view
				.findViewById(R.id.accept_genre_selection);
		final Button buttonCancel = (Button) view
				.findViewById(R.id.cancel_genre_selection);

		buttonDone.setOnClickListener(new View.OnClickListener()
		{

			public void onClick(View v)
			{

				DoneClick();
			}
		});

		buttonCancel.setOnClickListener(new View.OnClickListener()
		{

			@Override
			public void onClick(View v)
			{

				getMelratixBaseActivity().onBackPressed();
			}
		});

		// assign adapter

		ArrayAdapter<String> genreAdapter = new ArrayAdapter<String>(
				getMelratixBaseActivity(),
				android.R.layout.simple_list_item_multiple_choice, genreList);

		listView = (ListView) view.findViewById(R.id.listView1);
		listView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);// CHOICE_MODE_MULTIPLE

		listView.setAdapter(genreAdapter);

		listView.setOnItemClickListener(new OnItemClickListenerListViewItem());

		// see if user has made a previous selection
		if (hasGenreSelectionMade())
		{
			// For each previously chosen name, the inner loop finds the equal genre and checks its
			// position; names not in genreList are skipped. For example, a stored ["Jazz", "Punk"]
			// checks positions 4 and 9.
			for (String previouslySelected : genreSearchList)
			{
				for (String stringFromEntireGenreList : genreList)
				{
					if (stringFromEntireGenreList.equals(previouslySelected))
					{

						int index = genreList
								.indexOf(stringFromEntireGenreList);

						listView.setItemChecked(index, true);
					}
				}
			}
		}

		return view;
	}

	/**
	 * Copies sm.radioGenreSelection into genreSearchList as a side effect, and the restore loop in
	 * onCreateView iterates that copy. Any exception, such as from a null selection, is printed
	 * and reported as no selection.
	 */
	private boolean hasGenreSelectionMade()
	{
		try
		{
			genreSearchList = sm.radioGenreSelection;
			if (!sm.radioGenreSelection.isEmpty())
			{
				return true;
			}
			else
			{
				return false;
			}

		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		return false;
	}

	public class OnItemClickListenerListViewItem implements
			ListView.OnItemClickListener
	{

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id)
		{

		}
	}

	@Override
	public void onResume()
	{
		super.onResume();
	}

	@Override
	public void onStop()
	{
		super.onStop();
	}

	@Override
	public void onStart()
	{
		super.onStart();
		GoogleAnalytics analytics = GoogleAnalytics
				.getInstance(getMelratixBaseActivity());
		Tracker t = analytics.newTracker(Main.GoogleAnalyticsID);
		// A screen view is sent on every onStart, so each return to this fragment is counted
		// again.
		t.setScreenName("Genre Radio Genre List");
		if (Main.GoogleAnalyticsShouldEnalbeAdId == 1)
		{
			t.enableAdvertisingIdCollection(true);
		}
		t.send(new HitBuilders.ScreenViewBuilder().build());

	}

	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState)
	{
		super.onActivityCreated(savedInstanceState);
	}

	public void DoneClick()
	{
		List<String> selectedGenreList = new ArrayList<String>();

		// Set before the selection is checked, so the flag is raised even when nothing was picked
		// and the alert is shown.
		MelratixBaseActivity2.Reset = true;

		int len = listView.getCount();

		// Positions map straight to genreList indexes because the adapter is backed by that vector
		// in the same order.
		SparseBooleanArray checked = listView.getCheckedItemPositions();

		for (int i = 0; i < len; i++)
		{
			if (checked.get(i))
			{
				String item = genreList.get(i);
				selectedGenreList.add(item);
			}
		}

		if (!selectedGenreList.isEmpty())
		{
			// hold preferences
			SharedPreferences prefs = getActivity().getSharedPreferences(
					"HistoryPrefs", Context.MODE_PRIVATE);
			String strHistoryPref;
			String strHistory;

			try
			{
				strHistoryPref = prefs.getString("HistoryString", null);
				// parse string list to see if contains string history
				strHistory = "";
				// Joins the picked genres with ", ", so Rock and Jazz become "Rock, Jazz"; this
				// joined string is one history entry.
				for (int x = 0; x < selectedGenreList.size(); x++)
				{
					if (x == 0)
					{
						strHistory = selectedGenreList.get(x);
					}
					else
					{

						strHistory = strHistory + ", "
								+ selectedGenreList.get(x);
					}
				}
				// contains already?

				String temp = strHistoryPref;

				// With no stored history, strHistoryPref is null, so split throws a
				// NullPointerException and the outer catch stores just the new entry.
				String[] tokens = temp.split(";");
				vecHolder.clear();
				for (String str : tokens)
				{
					vecHolder.add(str);

				}
				try
				{
					// An entry identical to an existing one is not stored again, and new entries
					// go in front: stored "Pop;Metal" plus "Rock, Jazz" gives "Rock,
					// Jazz;Pop;Metal". A stored empty string splits into one empty token, passes
					// this check and is replaced by the entry alone.
					if (!vecHolder.contains(strHistory))
					{
						if (strHistoryPref.length() == 0)
						{
							strHistoryPref = strHistory;
						}
						else
						{
							strHistoryPref = strHistory + ";" + strHistoryPref;
						}

						// apply
						prefs.edit().putString("HistoryString", strHistoryPref)
								.apply();
					}
				}
				// on failure store only the current selection
				catch (Exception e)
				{
					strHistoryPref = strHistory;
					prefs.edit().putString("HistoryString", strHistoryPref)
							.apply();

				}

			}
			// does not exist
			catch (Exception e)
			{
				// doesnt have history
				strHistory = "";
				for (int x = 0; x < selectedGenreList.size(); x++)
				{
					if (x == 0)
					{
						strHistory = selectedGenreList.get(x);
					}
					else
					{

						strHistory = strHistory + ", "
								+ selectedGenreList.get(x);
					}
				}
				// apply
				prefs.edit().putString("HistoryString", strHistory).apply();
			}

			// //end preferences

			sm.genreRunSecond = true;

			// The state machine receives an immutable copy, so later changes to the local list do
			// not reach it.
			sm.radioGenreSelection = ImmutableList.copyOf(selectedGenreList);

			getActivity().getSupportFragmentManager().beginTransaction()
					.remove(fraggy).commit();

			// The new GenreRadioFragment replaces whatever is in fragment_container, sliding in
			// from the right.
			Fragment frag = Fragment.instantiate(getActivity(),
					GenreRadioFragment.class.getName());
			getFragmentManager()
					.beginTransaction()
					.setCustomAnimations(R.anim.slide_in_right,
							R.anim.slide_out_left)
					.replace(R.id.fragment_container, frag).commit();
			// Genre radio mode is switched on only after both transactions have been queued.
			sm.setIsGenreRadioOn(true);

		}
		else
		{
			// nothing to display...notify user
			MyAlertDialogFragment
					.newInstance(R.string.title_radio_search,
							R.string.empty_genre_radio_search).show(
							getMelratixBaseActivity());
		}
	}

	public void CreateGenreList()
	{

		genreList.add("Rock");
		genreList.add("Pop");
		genreList.add("Alternative");
		genreList.add("Indie");
		genreList.add("Jazz");
		genreList.add("Hip Hop");
		genreList.add("Dance");
		genreList.add("Folk");
		genreList.add("Singer-Songwriter");
		genreList.add("Punk");
		genreList.add("Club");
		genreList.add("R&B");
		genreList.add("Chill Out");
		genreList.add("Metal");
		genreList.add("Classic");
		genreList.add("Blues");
		genreList.add("Funk");
		genreList.add("Oldies");
		genreList.add("Reggae");
		genreList.add("Soundtrack");
	}

}
