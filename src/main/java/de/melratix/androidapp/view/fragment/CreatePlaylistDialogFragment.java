/*
 * Shows a dialog that asks for a playlist title and then runs a CreatePlaylistTask with that
 * title, an optional album or playlist container, a track list and a syncFirst flag. The title is
 * prefilled from the container when there is one. While the task runs, the ViewAnimator shows
 * child 1. Otto-annotated handlers then dismiss the dialog on success, or return to child 0 with
 * an error on the input on failure. The instance is retained across configuration changes so that
 * the running task reference survives. The create button is enabled only while the trimmed text is
 * non-empty.
 */
package de.melratix.androidapp.view.fragment;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.ViewAnimator;

import com.google.common.base.Strings;
import com.google.common.collect.ImmutableList;
import com.solo.v2.android.R;
import com.squareup.otto.Subscribe;

import de.melratix.androidapp.model.domain.Playlist;
import de.melratix.androidapp.view.fragment.base.MelratixDialogFragment;
import de.melratix.androidapp.view.loading.CreatePlaylistTask;

import domain.models.Album;
import domain.models.Track;
import domain.models.TracksContainer;

import events.OfflineModeChangedEvent;

public class CreatePlaylistDialogFragment extends MelratixDialogFragment implements TextWatcher {

	/**
	 * Non-null only while a creation is in progress. It is cleared on success, failure and cancel.
	 */
	private CreatePlaylistTask createPlaylistTask;
	private EditText inputBox;
	private Button createButton;
	private ViewAnimator viewAnimator;

	public static CreatePlaylistDialogFragment newInstance() {
		CreatePlaylistDialogFragment fragment = new CreatePlaylistDialogFragment();
		// Without arguments, getSerializable returns null and getBoolean returns false. The dialog
		// then uses the default title, an empty track list and no sync.
		Bundle args = new Bundle(0);
		fragment.setArguments(args);
		return fragment;
	}

	public static CreatePlaylistDialogFragment newInstance(TracksContainer container, ImmutableList<Track> tracks, boolean syncFirst) {
		CreatePlaylistDialogFragment fragment = new CreatePlaylistDialogFragment();
		Bundle args = new Bundle(2);
		args.putSerializable("container", container);
		args.putSerializable("tracks", tracks);
		args.putBoolean("syncFirst", syncFirst);
		fragment.setArguments(args);
		return fragment;
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate( savedInstanceState );
		// Retaining keeps createPlaylistTask and the other fields across activity recreation.
		setRetainInstance( true );
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState)
	{
		super.onActivityCreated( savedInstanceState );
		// After recreation, a task that is still running puts the progress child back on screen.
		// viewAnimator is already set here because onViewCreated runs before onActivityCreated.
		if ( createPlaylistTask != null )
			viewAnimator.setDisplayedChild( 1 );
	}
	
	@Override
	public View onMelratixCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		Dialog dialog = getDialog();
		// Opens the soft keyboard as soon as the dialog shows.
		dialog.getWindow().setSoftInputMode( WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE );
		return inflater.inflate( R.layout.create_new_playlist_dialog_frag, container, true );
	}
	
	@Override
	public void onCancel( DialogInterface dialog )
	{
		// Cancelling the dialog stops a running task, allowing interruption, and clears the
		// reference.
		if ( createPlaylistTask != null )
		{
			createPlaylistTask.cancel( true );
			createPlaylistTask = null;
		}
	}
	
	public void onViewCreated( View view, final Bundle savedInstanceState )
	{
		super.onViewCreated( view, savedInstanceState );

		inputBox = (EditText)view.findViewById(R.id.inputBox);
		Button cancelButton = (Button)view.findViewById(R.id.cancelButton);
		createButton = (Button)view.findViewById(R.id.createButton);
		viewAnimator = (ViewAnimator)view.findViewById(R.id.viewAnimator);
		
		String initialTitle;
		TracksContainer container = (TracksContainer)getArguments().getSerializable("container");
		// An album gives "ArtistName - AlbumTitle"; a playlist gives its own title.
		if (container instanceof Album) {
			Album album = (Album)container;
			initialTitle = String.format("%s - %s", album.getArtist().getName(), album.getTitle());
		} else if (container instanceof Playlist) {
			Playlist playlist = (Playlist)container;
			initialTitle = playlist.getTitle();
		} else {
			initialTitle = getString(R.string.new_playlist_name);
		}
		inputBox.setText(initialTitle);
		// Selects the whole prefilled title so that typing replaces it.
		inputBox.setSelection(0, initialTitle.length());
		// Unlike afterTextChanged, this check does not trim, so a whitespace-only initial title
		// would leave the button enabled.
		createButton.setEnabled(!Strings.isNullOrEmpty(initialTitle));
		cancelButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				CreatePlaylistDialogFragment.this.dismiss();
			}
		});
		createButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				createPlaylist();
			}
		});
		inputBox.addTextChangedListener(CreatePlaylistDialogFragment.this);
		// The keyboard action only hides the keyboard and consumes the event; it does not create
		// the playlist.
		inputBox.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				InputMethodManager imm = (InputMethodManager) CreatePlaylistDialogFragment.this.inputBox.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(CreatePlaylistDialogFragment.this.inputBox.getWindowToken(), 0);
				return true;
			}
		});
	}
	
	private void createPlaylist()
	{
		InputMethodManager imm = (InputMethodManager) inputBox.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(inputBox.getWindowToken(), 0);
		
		final Bundle arguments = getArguments();
		final ImmutableList<Track> tracksArgs = (ImmutableList<Track>)arguments.getSerializable("tracks");
		final TracksContainer container = (TracksContainer)arguments.getSerializable("container");
		final boolean syncFirst = arguments.getBoolean( "syncFirst" );
		final ImmutableList<Track> tracks;
		// The no-argument newInstance leaves tracks null, which becomes an empty list here.
		if (tracksArgs != null) {
			tracks = tracksArgs;
		} else {
			tracks = ImmutableList.of();
		}
		
		// Switches to the progress child before the task starts, so a second tap on create is not
		// possible.
		viewAnimator.setDisplayedChild( 1 );
		// Surrounding whitespace is stripped from the title before it is handed to the task.
		String playlistTitle = inputBox.getText().toString().trim();
		createPlaylistTask = new CreatePlaylistTask(getActivity(), playlistTitle, container, tracks, syncFirst);
		createPlaylistTask.execute();
	}

	@Subscribe
	public void playlistCreated( CreatePlaylistTask.PlaylistCreatedEvent e )
	{
		// Clears the reference before dismissing so the retained instance no longer counts as
		// busy.
		createPlaylistTask = null;
		dismiss();
	}

@Subscribe
public void offlineModeChanged(OfflineModeChangedEvent event) {

}
	
@Subscribe
	public void playlistCreationException( CreatePlaylistTask.PlaylistCreationExceptionEvent e )
	{
		// On failure the dialog stays open and goes back to the input child for another try.
		viewAnimator.setDisplayedChild( 0 );
		createPlaylistTask = null;
		inputBox.setError( getString( R.string.generic_error ) );
	}

	@Override
	public void beforeTextChanged(CharSequence s, int start,
			int count, int after) {
	}

	@Override
	public void onTextChanged(CharSequence s, int start, int before,
			int count) {
	}

	@Override
	public void afterTextChanged(Editable s) {
		// Any edit clears a previous creation error.
		inputBox.setError(null);
		// For example, "  " trims to length 0 and disables the button, while " a " enables it.
		if (s.toString().trim().length() > 0) {
			createButton.setEnabled(true);
		} else {
			createButton.setEnabled(false);
		}
		
	}
}
