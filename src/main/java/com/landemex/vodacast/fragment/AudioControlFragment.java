/*
 * Drives a small play/pause control that sends commands to an audio player service as intents and
 * reacts to the local broadcasts that service sends back. A play request, from the touch handler,
 * the queue or an outside caller, takes audio focus, fills either the current slot or, while
 * something already plays, a held next slot, and starts the service with a JSON-encoded stream.
 * The playing, position, stopped and error broadcasts then drive the state: playing switches the
 * button to pause and starts a position poll, and stopped saves episode state and then either
 * promotes the held episode or resets the button and starts the next queued one. A non-null
 * mCurrentPodcast/mCurrentEpisode pair is what marks playback as active everywhere in the class,
 * and registered listeners get the same playing, position and stopped events.
 */
package com.landemex.vodacast.fragment;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.lifecycle.LiveData;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.landemex.vodacast.R;
import com.landemex.vodacast.activity.MainActivity;
import com.landemex.vodacast.service.FirebaseMessagingServiceImpl;
import com.landemex.vodacast.storage.PodcastSubscriptionSettings;
import com.landemex.vodacast.utility.ITimelineManagerListener;
import com.landemex.vodacast.utility.PodcastStateManager;
import com.landemex.vodacast.utility.TimelineManager;
import com.miravo.clip.analytics.utility.remote.model.adapter.EventModelAdapter;
import com.miravo.clip.analytics.utility.remote.model.adapter.IEventModel;
import com.miravo.clip.audio.AudioPlayerService;
import com.miravo.clip.audio.AudioStream;
import com.miravo.clip.utility.General;
import com.miravo.clip.utility.Preferences;
import com.miravo.clip.utility.remote.model.adapter.PodcastAdapter;
import com.miravo.clip.utility.remote.model.downloader.file.FileDownloader;
import com.miravo.clip.utility.remote.model.downloader.image.IImageDownloaderCallback;
import com.google.android.material.imageview.ShapeableImageView;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The fragment is its own audio-focus listener, image-download callback and timeline listener, so
 * every callback below reads and writes the same playback fields.
 */
public class AudioControlFragment extends BaseFragment implements AudioManager.OnAudioFocusChangeListener, IAudioControl, IImageDownloaderCallback, ITimelineManagerListener
{
    /**
     * Analytics sink for play, pause, start and stop events, built in onCreateView before any of
     * these events can be sent.
     */
    private IEventModel mEventModel;
    /**
     * Current slot: playback counts as active only while both mCurrentPodcast and mCurrentEpisode
     * are non-null, and an empty or null mCurrentDownloadedFileURL means the episode URL is
     * streamed.
     */
    private JSONObject mCurrentPodcast;
    private JSONObject mCurrentEpisode;
    private String mCurrentDownloadedFileURL;
    /**
     * Held slot, filled only when playPodcastEpisode runs while a current pair exists;
     * onPodcastStopped moves it into the current slot, and position broadcasts are dropped while
     * it is set.
     */
    private JSONObject mNextPodcast;
    private JSONObject mNextEpisode;
    private String mNextDownloadedFileURL;
    /**
     * Listeners notified of playing, position and stopped events in the order they were added;
     * addListener keeps duplicates out.
     */
    private List<IAudioControlListener> mAudioControlListeners = new ArrayList<>();
    /**
     * Last played pair, reloaded from PodcastStateManager on every setPlayButtonState call; the
     * touch handler resumes it when nothing is current.
     */
    private JSONObject mLastPodcast;
    private JSONObject mLastEpisode;
    private ShapeableImageView mThumbnailIcon;
    private ShapeableImageView mThumbnail;
    private RelativeLayout mPlayButtonLayout;
    private ImageView mPlay;
    private ProgressBar mPlaybackProgress;
    private ProgressBar mPlayLoadingProgress;
    /**
     * Set in onPodcastPlaying and cleared in stopPlayingPodcastEpisode; playNextQueuedEpisode acts
     * only while it is true.
     */
    private boolean mPlayNextOnStop;
    /**
     * Reset to false by each setTimeLine call and set to true only by onTimeline.
     */
    private boolean mHasTimeline;

    /**
     * Speed LiveData observed for the episode most recently passed to playPodcastEpisode; old
     * observers are removed before new ones are added, so only one pair of observers is active.
     */
    private LiveData<Float> mPlaybackSpeed;
    private LiveData<Float> mCustomPlaybackSpeed;

    /**
     * Local broadcast sent on each position update with DURATION, POSITION and the episode key as
     * extras.
     */
    public static final String ACTION_AUDIO_CONTROL_POSITION = "com.landemex.vodacast.fragment.AudioControlFragment.ACTION_AUDIO_CONTROL_POSITION";

    public static final String DURATION = "com.landemex.vodacast.fragment.AudioControlFragment.DURATION";
    public static final String POSITION = "com.landemex.vodacast.fragment.AudioControlFragment.POSITION";

    /**********************************************************************************************/
    /* Fragment Lifecycle                                                                         */
    /**********************************************************************************************/

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View view = inflater.inflate(R.layout.fragment_audio_control, container, false);
        mEventModel = new EventModelAdapter(null);
        // Needs the inflated view, because it looks up all playback views and reads the last
        // played state into them.
        configurePlayButton(view);

        return view;
    }

    /**
     * Binds the views, wires the touch toggle and shows the last played episode; the lint
     * suppression covers the touch listener, which handles ACTION_DOWN itself and never calls
     * performClick.
     */
    @SuppressLint("ClickableViewAccessibility")
    private void configurePlayButton(View view)
    {
        mThumbnailIcon = view.findViewById(R.id.thumbnail_icon_image);
        mThumbnail = view.findViewById(R.id.thumbnail_image);
        mPlayButtonLayout = view.findViewById(R.id.play_button_layout);
        mPlay =  view.findViewById(R.id.play_button);
        // The button starts disabled and is enabled 1000 ms later; a disabled View never calls its
        // OnTouchListener, so touches in that first second are ignored.
        mPlay.setEnabled(false);
        new Handler().postDelayed(new Runnable()
        {
            public void run()
            {
                mPlay.setEnabled( true);
            }
        }, 1000 );
        // Acts on finger-down, not release, and returns true so every touch event is consumed.
        // With a current pair it stops, otherwise it resumes the last played episode, preferring a
        // downloaded file.
        mPlay.setOnTouchListener((v, event) ->
        {
            if ( event.getAction() == MotionEvent.ACTION_DOWN )
            {
                if ( ( mCurrentPodcast!= null ) && ( mCurrentEpisode != null ) )
                {
                    stopPlayingPodcastEpisode();
                }
                else if ( ( mLastPodcast != null ) && ( mLastEpisode != null ) )
                {
                    // Disabled until onPodcastPlaying or setPlayButtonState enables it again, so a
                    // second press cannot send a second play request meanwhile.
                    mPlay.setEnabled( false );
                    long episodeDownloadId = FileDownloader.IsDownloaded( PodcastAdapter.EPISODE_URL, General.GetText( mLastEpisode, PodcastAdapter.EPISODE_URL ) );
                    // The code treats -1 from IsDownloaded as having no local copy, and then
                    // passes a null URL so the episode URL is streamed.
                    if ( episodeDownloadId != -1 )
                    {
                        String episodeDownloadedFileURL = FileDownloader.GetDownloadedFileURL( PodcastAdapter.EPISODE_URL, General.GetText( mLastEpisode, PodcastAdapter.EPISODE_URL ) );
                        playPodcastEpisode( mLastPodcast, mLastEpisode, episodeDownloadedFileURL );
                    }
                    else
                    {
                        playPodcastEpisode( mLastPodcast, mLastEpisode, null );
                    }
                }
            }
            return true;
        } );
        mPlaybackProgress = view.findViewById(R.id.playback_progress);
        mPlayLoadingProgress = view.findViewById(R.id.play_loading_progress);
        // The loading spinner stays hidden until playPodcastEpisode shows it, and onPodcastPlaying
        // hides it again.
        mPlayLoadingProgress.setVisibility( View.INVISIBLE );
        // setPlayButtonState runs first, so the button and progress bar reflect the last played
        // episode before its timeline is requested.
        setPlayButtonState();
        setTimeLine( PodcastStateManager.GetLastPodcastPlayed(), PodcastStateManager.GetLastEpisodePlayed() );
    }
    /**
     * Resets the button to its idle play look at 50 dp and returns true only when a last played
     * pair exists, in which case the button is enabled to resume it.
     */
    private boolean setPlayButtonState()
    {
        boolean result = false;
        ViewGroup.LayoutParams playButtonLayoutParams = mPlayButtonLayout.getLayoutParams();
        // Chained assignment: the height is set to 50 dp in pixels and the same value is then used
        // for the width, for example 100 px at density 2.0.
        playButtonLayoutParams.width = ( playButtonLayoutParams.height = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 50, getResources().getDisplayMetrics() ) );
        mPlayButtonLayout.setLayoutParams( playButtonLayoutParams );
        mLastPodcast = PodcastStateManager.GetLastPodcastPlayed();
        mLastEpisode = PodcastStateManager.GetLastEpisodePlayed();
        if ( ( mLastPodcast != null ) && ( mLastEpisode != null ) )
        {
            // While an episode is held as next, the bar is emptied instead of showing the last
            // episode's saved position.
            if ( ( mNextPodcast != null ) && ( mNextEpisode != null) )
            {
                mPlaybackProgress.setMax( 0) ;
                mPlaybackProgress.setProgress( 0 );
            }
            else
            {
                // Loads the last podcast's thumbnail into mThumbnail, with callbacks to this
                // fragment.
                Preferences.GetSharedImageManager().download( General.GetText( mLastPodcast, "thumbnail_url" ), -1, -1, mThumbnail, null, this );
                // Index 0 holds the duration, index 1 the position.
                Integer[] lastEpisodeDurationAndPosition = PodcastStateManager.GetEpisodePosition( mLastEpisode );
                // Max takes the saved duration and progress the saved position, so the bar shows
                // how far the last episode got.
                mPlaybackProgress.setMax( lastEpisodeDurationAndPosition[ 0 ] );
                mPlaybackProgress.setProgress( lastEpisodeDurationAndPosition[ 1 ] );
            }
            mPlay.setImageDrawable( getResources().getDrawable( R.drawable.play, Preferences.GetContext().getTheme() ) );
            // Left padding of 10 dp, rounded to the nearest pixel, for example 10 × 3.0 + 0.5 =
            // 30.5 → 30 px; the pause look in onPodcastPlaying sets the padding back to 0.
            mPlay.setPadding((int)( 10 * getResources().getDisplayMetrics().density + 0.5f), 0, 0, 0 );
            mPlay.setColorFilter( new ColorMatrixColorFilter( MainActivity.NEGATIVE ) );
            mPlay.setEnabled( true );
            result = true;
        }
        else
        {
            // Nothing to resume: the thumbnail is cleared, the bar emptied, and the play icon
            // tinted gray and disabled.
            mThumbnail.setImageResource( android.R.color.transparent );
            mPlaybackProgress.setMax( 0 );
            mPlaybackProgress.setProgress( 0 );
            mPlay.setImageDrawable( getResources().getDrawable( R.drawable.play, Preferences.GetContext().getTheme() ) );
            mPlay.setPadding((int)( 10 * getResources().getDisplayMetrics().density + 0.5f), 0, 0, 0 );
            int color = ContextCompat.getColor( Preferences.GetContext(), android.R.color.darker_gray );
            mPlay.setColorFilter( color, PorterDuff.Mode.SRC_ATOP );
            mPlay.setEnabled( false );
        }
        return result;
    }
    /**
     * Clears mHasTimeline and either asks TimelineManager for the pair's timeline, with this as
     * listener so onTimeline can set the flag, or clears the activity's timeline. requireActivity
     * throws if the fragment is detached, so this must only run while attached.
     */
    private void setTimeLine( JSONObject podcast, JSONObject episode )
    {
        mHasTimeline = false;
        if ( ( podcast != null ) && ( episode != null ) )
        {
            new TimelineManager().fetch( podcast, episode, this);
        }
        else
        {
            ((MainActivity)this.requireActivity()).setTimeline( null, null );
        }
    }
    /**********************************************************************************************/
    /* IAudioControl                                                                              */
    /**********************************************************************************************/

    @Override
    public void addListener( IAudioControlListener listener )
    {
        // A listener that is already registered is not added again, so it gets each event once.
        if ( !mAudioControlListeners.contains( listener ) )
        {
            mAudioControlListeners.add( listener );
        }
    }
    @Override
    public void removeListener( IAudioControlListener listener )
    {
        // Removing a listener that is not registered leaves the list unchanged.
        mAudioControlListeners.remove( listener );
    }

    @Override
    public boolean hasTimeline()
    {
        // True only once onTimeline has run after the latest setTimeLine call.
        return ( mHasTimeline );
    }

    @Override
    public boolean isPlayingPodcastEpisode( JSONObject podcast, JSONObject episode )
    {
        // Compares podcast and episode keys against the current slot only; a held next episode
        // never counts as playing, and with nothing current the result is false.
        boolean result = false;
        if ( ( mCurrentPodcast != null ) && ( mCurrentEpisode != null ) )
        {
            result = PodcastStateManager.GetPodcastKey( mCurrentPodcast ).equals( PodcastStateManager.GetPodcastKey( podcast ) ) &&
                     PodcastStateManager.GetEpisodeKey( mCurrentEpisode ).equals( PodcastStateManager.GetEpisodeKey( episode) );
        }
        return result;
    }
    /**
     * Start a new podcast/episode.
     */
    @Override
    public void playPodcastEpisode( JSONObject podcast, JSONObject episode, String downloadedFileURL )
    {
        // The whole request sits in a try block, so any exception drops it silently. Nothing
        // happens unless audio focus is granted, so the spinner and slots stay as they were when
        // focus is refused.
        try
        {
            if ( requestAudioFocus() )
            {
                mPlayLoadingProgress.setVisibility( View.VISIBLE );
                // An empty current slot takes the episode directly; otherwise it is held as next,
                // the button is reset and the bar hidden until onPodcastStopped promotes it.
                if ( ( mCurrentPodcast== null ) || ( mCurrentEpisode == null ) )
                {
                    mCurrentPodcast = podcast;
                    mCurrentEpisode = episode;
                    mCurrentDownloadedFileURL = downloadedFileURL;
                }
                else
                {
                    mNextPodcast= podcast;
                    mNextEpisode = episode;
                    mNextDownloadedFileURL = downloadedFileURL;
                    setPlayButtonState();
                    mPlaybackProgress.setVisibility( View.INVISIBLE );
                }
                Intent audioPlayerIntent = new Intent( Preferences.GetContext(), AudioPlayerService.class );
                audioPlayerIntent.setAction( AudioPlayerService.ACTION_PLAY );
                AudioStream audioStream;
                // A non-empty downloaded file URL is played in place of the episode's remote URL.
                if ( TextUtils.isEmpty( downloadedFileURL ) )
                {
                    String episodeURL = General.GetText( episode, PodcastAdapter.EPISODE_URL );
                    audioStream = new AudioStream( "Podcast", "Eposode", episodeURL, false );
                }
                else
                {
                    audioStream = new AudioStream( "Podcast", "Eposode", downloadedFileURL, false );
                }
                // The subscription's own speed wins when it is above zero, otherwise the
                // library-wide speed is used.
                audioStream.playbackSpeed = getPlaybackSpeed( podcast );
                // Index 1 holds the position; resume slightly before it.
                Integer[] episodeDurationAndPosition = PodcastStateManager.GetEpisodePosition( episode );
                if ( episodeDurationAndPosition[ 1 ] > 0 )
                {
                    // Resumes 3 s early only when there is room: a saved 45000 ms seeks to 42000,
                    // a saved 2000 ms seeks to 2000, and 0 sets no seek at all.
                    if ( episodeDurationAndPosition[ 1 ] > 3000 )
                    {
                        episodeDurationAndPosition[ 1 ] -= 3000;
                    }
                    audioStream.seekTo = episodeDurationAndPosition[ 1 ];
                }
                audioStream.skipFade = true;
                // The service receives the stream as a JSON string extra and the ACTION_PLAY
                // action; playback state comes back later as broadcasts.
                audioPlayerIntent.putExtra( AudioPlayerService.AUDIO_PLAYER_AUDIO_STREAM, audioStream.toJSONString() );
                Preferences.GetContext().startService(audioPlayerIntent );
                mEventModel.eventUserEpisodePlay( General.GetText( episode, PodcastAdapter.EPISODE_PODCAST_KEY ), General.GetText( episode, PodcastAdapter.EPISODE_GUID ), General.GetText( episode, "id", null ) );
                // Observers are tied to this fragment's lifecycle and replaced on every play. Each
                // lambda captures this call's podcast, episode and stream, and acts only while
                // that pair is current, so speed changes for a held or older episode do nothing.
                if ( mPlaybackSpeed != null )
                {
                    mPlaybackSpeed.removeObservers(this);
                }
                mPlaybackSpeed = PodcastStateManager.GetPlaybackSpeedLive();
                mPlaybackSpeed.observe( this, playbackSpeed -> { if ( ( playbackSpeed != null ) && isPlayingPodcastEpisode( podcast, episode ) ) { updatePlaybackSpeed( podcast, audioStream ); } } );
                if (mCustomPlaybackSpeed != null )
                {
                    mCustomPlaybackSpeed.removeObservers(this);
                }
                mCustomPlaybackSpeed = PodcastStateManager.GetPlaybackSpeedLive( podcast );
                mCustomPlaybackSpeed.observe( this, playbackSpeed -> { if ( ( playbackSpeed != null ) && isPlayingPodcastEpisode( podcast, episode ) ) { updatePlaybackSpeed( podcast, audioStream ); } } );
            }
        }
        catch ( Exception ignored ) {}
    }

    /**
     * Sends ACTION_PLAYBACK_SPEED only when the resolved speed differs from the stream's. It
     * writes the new speed into the captured stream first, so the next LiveData emission with the
     * same speed sends nothing.
     */
    private void updatePlaybackSpeed( JSONObject podcast, AudioStream audioStream )
    {
        float playbackSpeed = getPlaybackSpeed( podcast );
        if ( audioStream.playbackSpeed != playbackSpeed )
        {
            audioStream.playbackSpeed = playbackSpeed;
            Intent audioPlayerIntent = new Intent( Preferences.GetContext(), AudioPlayerService.class );
            audioPlayerIntent.setAction( AudioPlayerService.ACTION_PLAYBACK_SPEED );
            audioPlayerIntent.putExtra( AudioPlayerService.AUDIO_PLAYER_AUDIO_STREAM, audioStream.toJSONString() );
            Preferences.GetContext().startService(audioPlayerIntent );
        }
    }

    /**
     * Returns the subscription's speed when it is above zero, otherwise the library setting; for
     * example a subscription speed of 0 with a library speed of 1.25 gives 1.25.
     */
    private float getPlaybackSpeed( JSONObject podcast )
    {
        float playbackSpeed = 0;
        PodcastSubscriptionSettings podcastSubscription = PodcastStateManager.GetPodcastSubscription( podcast );
        if ( ( ( podcastSubscription != null ) && (podcastSubscription.playbackSpeed > 0 ) ) )
        {
            playbackSpeed = podcastSubscription.playbackSpeed;
        }
        else
        {
            playbackSpeed = PodcastStateManager.GetLibrarySettings().playbackSpeed;
        }
        return playbackSpeed;
    }

    /**
     * Runs from onPodcastStopped after the current slot has been cleared, so the queued episode
     * goes into the current slot instead of being held; any exception is swallowed.
     */
    private void playNextQueuedEpisode( String dequeuedEpisodeKey )
    {
        try
        {
            if ( mPlayNextOnStop )
            {
                JSONArray queuedEpisodes = PodcastStateManager.GetQueuedEpisodes();
                // The queue is taken in order, and only its first entry is played. The episode
                // just taken off the queue is left out, as its row may not be deleted yet. An
                // empty queue leaves playback stopped.
                int next = 0;
                // Skips leading entries whose key matches the dequeued one: for queue [A, B] and
                // dequeued key A, next becomes 1 and B plays, and for [A, A, B] both A entries are
                // skipped.
                while ( ( next < queuedEpisodes.length() ) && PodcastStateManager.GetEpisodeKey( queuedEpisodes.getJSONObject( next ) ).equals( dequeuedEpisodeKey ) ) { next++; }
                if ( queuedEpisodes.length() > next )
                {
                    JSONObject queuedEpisode = queuedEpisodes.getJSONObject( next );
                    // The episode only carries its podcast key, so the podcast object is looked up
                    // in the cache by that key.
                    JSONObject queuedEpisodePodcast = PodcastStateManager.GetCachedPodcast( General.GetText( queuedEpisode, PodcastAdapter.EPISODE_PODCAST_KEY ) );
                    long episodeDownloadId = FileDownloader.IsDownloaded( PodcastAdapter.EPISODE_URL, General.GetText( queuedEpisode, PodcastAdapter.EPISODE_URL ) );
                    if ( episodeDownloadId != -1 )
                    {
                        String episodeDownloadedFileURL = FileDownloader.GetDownloadedFileURL( PodcastAdapter.EPISODE_URL, General.GetText( queuedEpisode, PodcastAdapter.EPISODE_URL ) );
                        playPodcastEpisode( queuedEpisodePodcast, queuedEpisode, episodeDownloadedFileURL );
                    }
                    else
                    {
                        playPodcastEpisode( queuedEpisodePodcast, queuedEpisode, null );
                    }
                }
            }
        }
        catch ( Exception ignored ){}
    }
    /**
     * Position is stored in milliseconds and reported in whole seconds, for example 125400 →
     * "125", with zero or negative reported as "0"; the mode is queue when the episode is still
     * queued, otherwise single.
     */
    private void eventEpisodeAudioStart()
    {
        int currentPosition = Integer.parseInt( General.GetText( mCurrentEpisode, PodcastAdapter.EPISODE_CURRENT_POSITION, String.valueOf( 0 ) ) );
        mEventModel.eventEpisodeAudioStart( String.valueOf( ( currentPosition > 0 ) ? ( currentPosition / 1000 ) : 0 ), PodcastStateManager.GetEpisodeQueued( mCurrentEpisode ) ? EventModelAdapter.PLAYBACK_MODE_QUEUE : EventModelAdapter.PLAYBACK_MODE_SINGLE, General.GetText( mCurrentEpisode, PodcastAdapter.EPISODE_PODCAST_KEY ), General.GetText( mCurrentEpisode, PodcastAdapter.EPISODE_GUID ), General.GetText( mCurrentEpisode, "id", null ) );
    }
    /**
     * Handles the playing broadcast: marks the queue to advance, saves state, logs the start,
     * switches the button to pause and starts the position poll.
     */
    private void onPodcastPlaying()
    {
        // mPlayNextOnStop is true while an episode plays and is cleared only by
        // stopPlayingPodcastEpisode. A stop that arrives without a user stop, such as the end of
        // the episode or an error, still finds it true, so the queue advances.
        mPlayNextOnStop = true;
        // The completed flag returned here is not needed at play time; onPodcastStopped is where
        // it decides cleanup.
        PodcastStateManager.SetPodcastEpisodeState( mCurrentPodcast, mCurrentEpisode );
        eventEpisodeAudioStart();
        // The timeline is fetched again only when the now-playing pair differs from the last
        // played pair loaded by setPlayButtonState.
        if ( !isPlayingPodcastEpisode( mLastPodcast, mLastEpisode ) )
        {
            setTimeLine( mCurrentPodcast, mCurrentEpisode );
        }
        Preferences.GetSharedImageManager().download( General.GetText( mCurrentPodcast, "thumbnail_url" ), -1, -1, mThumbnail, null, this );
        ViewGroup.LayoutParams playButtonLayoutParams = mPlayButtonLayout.getLayoutParams();
        // The pause look uses a 40 dp button against the idle 50 dp, with no left padding.
        playButtonLayoutParams.width = ( playButtonLayoutParams.height = (int) TypedValue.applyDimension( TypedValue.COMPLEX_UNIT_DIP, 40, getResources().getDisplayMetrics() ) );
        mPlayButtonLayout.setLayoutParams( playButtonLayoutParams );
        mPlay.setImageDrawable( getResources().getDrawable( R.drawable.pause, Preferences.GetContext().getTheme() ) );
        mPlay.setPadding(0, 0, 0, 0 );
        mPlay.setColorFilter( new ColorMatrixColorFilter( MainActivity.NEGATIVE ) );
        mPlay.setEnabled( true );
        mPlayLoadingProgress.setVisibility( View.INVISIBLE );
        for ( IAudioControlListener listener : mAudioControlListeners )
        {
            listener.onPodcastPlaying( mCurrentPodcast, mCurrentEpisode );
        }
        // After listeners are told, the button is disabled for 500 ms, so a tap right after
        // playback starts cannot stop it at once.
        mPlay.setEnabled( false );
        new Handler().postDelayed( new Runnable()
        {
            public void run()
            {
                mPlay.setEnabled(true);
            }
        }, 500);
        ((MainActivity)this.requireActivity()).showAudioPlayer();
        showNotification();
        // Starts the poll: onPodcastPosition is reached from the position broadcast and schedules
        // the next requestPosition.
        requestPosition();
    }
    /**
     * Requests a stop of the current episode and logs a pause; with nothing current it only clears
     * mPlayNextOnStop.
     */
    @Override
    public void stopPlayingPodcastEpisode()
    {
        try
        {
            // Clearing mPlayNextOnStop first keeps the resulting stopped notification from
            // starting the next queued episode.
            mPlayNextOnStop = false;
            if ( ( mCurrentPodcast != null ) && ( mCurrentEpisode != null ) )
            {
                Intent audioPlayerIntent = new Intent(Preferences.GetContext(), AudioPlayerService.class);
                audioPlayerIntent.setAction(AudioPlayerService.ACTION_STOP);
                AudioStream audioStream;
                // The stop request names the same source URL the play request used, downloaded
                // file first.
                if ( TextUtils.isEmpty( mCurrentDownloadedFileURL ) )
                {
                    String episodeURL = General.GetText( mCurrentEpisode, PodcastAdapter.EPISODE_URL );
                    audioStream = new AudioStream( "Podcast", "Eposode", episodeURL, false );
                }
                else
                {
                    audioStream = new AudioStream( "Podcast", "Eposode", mCurrentDownloadedFileURL, false );
                }
                audioPlayerIntent.putExtra( AudioPlayerService.AUDIO_PLAYER_AUDIO_STREAM, audioStream.toJSONString() );
                Preferences.GetContext().startService( audioPlayerIntent );
                // Same milliseconds-to-seconds conversion as eventEpisodeAudioStart, for example
                // 61999 → "61".
                int currentPosition = Integer.parseInt( General.GetText( mCurrentEpisode, PodcastAdapter.EPISODE_CURRENT_POSITION, String.valueOf( 0 ) ) );
                mEventModel.eventUserEpisodePause( String.valueOf( ( currentPosition > 0 ) ? ( currentPosition / 1000 ) : 0 ), General.GetText( mCurrentEpisode, PodcastAdapter.EPISODE_PODCAST_KEY ), General.GetText( mCurrentEpisode, PodcastAdapter.EPISODE_GUID ), General.GetText( mCurrentEpisode, "id", null ) );
                // Stops the service right after sending ACTION_STOP; the slot itself is cleared
                // later in onPodcastStopped.
                stopAudioPlayerService();
            }
        }
        catch (Exception ignored){}
    }
    /**
     * Logs the stop for the current episode, with completed set by onPodcastStopped from the saved
     * state.
     */
    private void eventEpisodeAudioStop( boolean completed )
    {
        mEventModel.eventEpisodeAudioStop( completed, General.GetText( mCurrentEpisode, PodcastAdapter.EPISODE_PODCAST_KEY ), General.GetText( mCurrentEpisode, PodcastAdapter.EPISODE_GUID ), General.GetText( mCurrentEpisode, "id", null ) );

    }
    /**
     * Handles both the stopped and error broadcasts: gives up focus, saves state, then either
     * promotes the held episode or goes idle.
     */
    private void onPodcastStopped()
    {
        abandonAudioFocus();
        // The returned flag decides cleanup: an incomplete episode is taken off the queue and its
        // download removed, and a completed one is only logged.
        boolean completed = PodcastStateManager.SetPodcastEpisodeState( mCurrentPodcast, mCurrentEpisode );
        String dequeuedEpisodeKey = null;
        if ( !completed )
        {
            if ( PodcastStateManager.GetEpisodeQueued( mCurrentEpisode ) )
            {
                /*** Remove the episode if the episode is still queued. ***/
                PodcastStateManager.SetEpisodeQueued( mCurrentEpisode, false );
                // The key goes to playNextQueuedEpisode so the episode just taken off the queue is
                // not played again.
                dequeuedEpisodeKey = PodcastStateManager.GetEpisodeKey( mCurrentEpisode );
            }
            /*** Remove the episode if incomplete. ***/
            FileDownloader.RemoveDownload( PodcastAdapter.EPISODE_URL, General.GetText( mCurrentEpisode, PodcastAdapter.EPISODE_URL ) );

            eventEpisodeAudioStop( false );
        }
        else
        {
            eventEpisodeAudioStop( true );
        }
        // Promote the held episode to current. The player service keeps running for it, and the
        // progress bar hidden in playPodcastEpisode is shown again. The focus abandoned above is
        // requested again for it.
        if ( ( mNextPodcast != null ) && ( mNextEpisode != null ) )
        {
            requestAudioFocus();
            setTimeLine( mNextPodcast, mNextEpisode );
            mCurrentPodcast = mNextPodcast;
            mCurrentEpisode = mNextEpisode;
            mCurrentDownloadedFileURL = mNextDownloadedFileURL;
            mNextPodcast = null;
            mNextEpisode = null;
            mNextDownloadedFileURL = null;
            mPlaybackProgress.setVisibility( View.VISIBLE );
        }
        else
        {
            // Idle path: the service is stopped, and the timeline is cleared only when no last
            // played episode is stored.
            stopAudioPlayerService();
            if ( ( PodcastStateManager.GetLastPodcastPlayed() == null) && ( PodcastStateManager.GetLastEpisodePlayed() == null) )
            {
                setTimeLine( null, null );
            }
            // The current slot must be cleared before setPlayButtonState, which then shows the
            // last played episode and enables resume.
            mCurrentPodcast = null;
            mCurrentEpisode = null;
            mCurrentDownloadedFileURL = null;
            setPlayButtonState();
            // As after play starts, the button ignores touches for 500 ms after going back to
            // play.
            mPlay.setEnabled( false );
            new Handler().postDelayed( new Runnable()
            {
                public void run()
                {
                    mPlay.setEnabled( true );
                }
            }, 500 );
            ((MainActivity)this.requireActivity()).showAudioPlayer();
            // This starts a queued episode only when mPlayNextOnStop is still true, meaning the
            // stop did not come from stopPlayingPodcastEpisode.
            playNextQueuedEpisode( dequeuedEpisodeKey );
        }
        // Listeners hear about the stop after either branch, and on the idle path after any queued
        // play request has been sent.
        for ( IAudioControlListener listener : mAudioControlListeners )
        {
            listener.onPodcastStopped();
        }
    }
    /**
     * Stops the player service outright, separately from the ACTION_STOP intent.
     */
    private void stopAudioPlayerService()
    {
        Preferences.GetContext().stopService(new Intent(Preferences.GetContext(), AudioPlayerService.class ) );
    }

    /**
     * Sends ACTION_NOTIFICATION with a JSON object of podcast title, episode title and thumbnail
     * URL for the service's notification.
     */
    private void showNotification()
    {
        try
        {
            Intent audioPlayerIntent = new Intent( Preferences.GetContext(), AudioPlayerService.class );
            audioPlayerIntent.setAction( AudioPlayerService.ACTION_NOTIFICATION );
            JSONObject audio = new JSONObject();
            audio.put( "title", General.GetText( mCurrentPodcast, "title" ) );
            audio.put( "subtitle", General.GetText( mCurrentEpisode, PodcastAdapter.EPISODE_TITLE ) );
            audio.put( "album_art_url", General.GetText( mCurrentPodcast, "thumbnail_url" ) );
            audioPlayerIntent.putExtra( AudioPlayerService.AUDIO_PLAYER_AUDIO, audio.toString() );
            Preferences.GetContext().startService( audioPlayerIntent );
        }
        catch ( Exception ignored ) {}
    }

    /**
     * Asks the service for the current position, naming the same source as the play request;
     * failures are swallowed.
     */
    private void requestPosition()
    {
        try
        {
            Intent audioPlayerIntent = new Intent( Preferences.GetContext(), AudioPlayerService.class );
            audioPlayerIntent.setAction( AudioPlayerService.ACTION_REQUEST_POSITION );
            AudioStream audioStream;
            if ( TextUtils.isEmpty( mCurrentDownloadedFileURL ) )
            {
                String episodeURL = General.GetText( mCurrentEpisode, PodcastAdapter.EPISODE_URL );
                audioStream = new AudioStream( "Podcast", "Eposode", episodeURL, false );
            }
            else
            {
                audioStream = new AudioStream( "Podcast", "Eposode", mCurrentDownloadedFileURL, false );
            }
            audioPlayerIntent.putExtra( AudioPlayerService.AUDIO_PLAYER_AUDIO_STREAM, audioStream.toJSONString() );
            Preferences.GetContext().startService( audioPlayerIntent );
        }
        catch ( Exception ignored ) {}
    }

    /**
     * Updates the bar and the stored episode state, schedules the next poll and republishes the
     * position to listeners and local receivers.
     */
    private void onPodcastPosition( final int duration, final int position )
    {
        // A position of 0 leaves the bar and stored state as they are, but the next poll and the
        // notifications still go out.
        if ( position > 0 )
        {
            mPlaybackProgress.setMax( duration );
            mPlaybackProgress.setProgress( position );
            try
            {
                // Duration and position are written into the current episode's JSON and persisted,
                // and that stored position is the one playPodcastEpisode later resumes from.
                mCurrentEpisode.put(PodcastAdapter.EPISODE_CURRENT_DURATION, duration );
                mCurrentEpisode.put(PodcastAdapter.EPISODE_CURRENT_POSITION, position );
                PodcastStateManager.UpdateEpisodeState( mCurrentEpisode );
            }
            catch ( Exception ignored ) {}
        }
        // Keep polling the player for its position while an episode is current.
        new Handler().postDelayed( new Runnable()
        {
            public void run()
            {
                // Checked when the delay ends, not when it is posted, so clearing the current slot
                // ends the poll within a second.
                if ( ( mCurrentPodcast!= null ) && ( mCurrentEpisode != null ) )
                {
                    requestPosition();
                }
            }
        }, 1000);
        for ( IAudioControlListener listener : mAudioControlListeners )
        {
            listener.onPodcastPosition( duration, position );
        }
        // The extra named EPISODE_GUID carries the value from GetEpisodeKey, and
        // FLAG_RECEIVER_REGISTERED_ONLY limits delivery to receivers registered at send time.
        LocalBroadcastManager.getInstance( Preferences.GetContext() ).sendBroadcast(
                new Intent().setAction( ACTION_AUDIO_CONTROL_POSITION ).putExtra( DURATION, duration ).putExtra( POSITION, position ).putExtra( PodcastAdapter.EPISODE_GUID, PodcastStateManager.GetEpisodeKey( mCurrentEpisode ) ).setFlags( Intent.FLAG_RECEIVER_REGISTERED_ONLY ) );
    }

    /**********************************************************************************************/
    /* Lifecycle                                                                                  */
    /**********************************************************************************************/
    @Override
    public void onAttach( @NonNull Context context )
    {
        // Receivers are registered on attach so the service's playing and stopped broadcasts reach
        // the fragment while it is attached.
        super.onAttach( context );
        registerBroadcastReceivers();
    }
    @Override
    public void onDetach()
    {
        // Gives up focus, saves and cleans up the current episode as onPodcastStopped would
        // (without analytics or queue advance), stops playback, drops the receivers and runs
        // PodcastStateManager cleanup.
        super.onDetach();
        abandonAudioFocus();
        // Save the episode state before the stop request, because stopPlayingPodcastEpisode clears
        // mPlayNextOnStop and sends the service stop.
        boolean completed = PodcastStateManager.SetPodcastEpisodeState( mCurrentPodcast, mCurrentEpisode );
        if ( !completed )
        {
            if ( PodcastStateManager.GetEpisodeQueued( mCurrentEpisode ) )
            {
                /*** Remove the episode if the episode is still queued. ***/
                PodcastStateManager.SetEpisodeQueued( mCurrentEpisode, false );
            }
            /*** Remove the episode if incomplete. ***/
            FileDownloader.RemoveDownload( PodcastAdapter.EPISODE_URL, General.GetText( mCurrentEpisode, PodcastAdapter.EPISODE_URL ) );
        }
        // Clears mPlayNextOnStop and sends the stop, so detaching never starts a queued episode.
        stopPlayingPodcastEpisode();
        unregisterBroadcastReceivers();
        PodcastStateManager.CleanUp();
    }

    /**********************************************************************************************/
    /* BroadcastReceiver                                                                          */
    /**********************************************************************************************/

    private void registerBroadcastReceivers()
    {
        // Unregistering first keeps a repeated call from registering the same receiver twice.
        unregisterBroadcastReceivers();
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction( FirebaseMessagingServiceImpl.ACTION_FIREBASE_CLOUD_RECEIVE_MESSAGE );
        intentFilter.addAction( AudioPlayerService.NOTIFICATION_ACTION_PLAYING );
        intentFilter.addAction( AudioPlayerService.NOTIFICATION_ACTION_STOPPED );
        intentFilter.addAction( AudioPlayerService.NOTIFICATION_ACTION_POSITION );
        intentFilter.addAction( AudioPlayerService.NOTIFICATION_ACTION_ERROR );
        LocalBroadcastManager.getInstance( Preferences.GetContext() ).registerReceiver( broadcastReceiver, intentFilter );
    }
    private void unregisterBroadcastReceivers()
    {
        try
        {
            // The try block absorbs any exception from unregistering a receiver that is not
            // registered.
            LocalBroadcastManager.getInstance( Preferences.GetContext() ).unregisterReceiver(broadcastReceiver);
        }
        catch ( Exception ignored ) {}
    }
    /**
     * Routes the service and cloud-message broadcasts to the handlers above; onReceive is
     * synchronized on this receiver instance.
     */
    private final BroadcastReceiver broadcastReceiver = new BroadcastReceiver()
    {
        @Override
        public synchronized void onReceive( final Context context, Intent intent )
        {
            String action = intent.getAction();
            if ( Objects.equals( action, FirebaseMessagingServiceImpl.ACTION_FIREBASE_CLOUD_RECEIVE_MESSAGE ) )
            {
                // A cloud message refreshes the last-played timeline and button only when nothing
                // is current, so it never disturbs playback.
                if ( ( mCurrentPodcast == null ) && ( mCurrentEpisode == null ) )
                {
                    setTimeLine( PodcastStateManager.GetLastPodcastPlayed(), PodcastStateManager.GetLastEpisodePlayed() );
                    setPlayButtonState();
                }
            }
            else if ( Objects.equals( action, AudioPlayerService.NOTIFICATION_ACTION_PLAYING ) )
            {
                onPodcastPlaying();
            }
            else if ( Objects.equals( action, AudioPlayerService.NOTIFICATION_ACTION_STOPPED ) )
            {
                onPodcastStopped();
            }
            else if ( Objects.equals( action, AudioPlayerService.NOTIFICATION_ACTION_POSITION ) )
            {
                // Positions are dropped while a next episode is held, which leaves the hidden bar
                // and stored state alone; skipping onPodcastPosition also means this broadcast
                // schedules no further poll.
                if ( ( mNextPodcast== null ) && ( mNextEpisode == null ) )
                {
                    Bundle bundle = intent.getExtras();
                    if ( bundle != null )
                    {
                        // The service sends longs that are narrowed to int here; a value above
                        // 2147483647 ms, about 24.8 days, would wrap.
                        final int duration = (int) bundle.getLong( AudioPlayerService.DURATION );
                        final int position = (int) bundle.getLong( AudioPlayerService.POSITION );
                        onPodcastPosition( duration, position );
                    }
                }
            }
            else if ( Objects.equals( action, AudioPlayerService.NOTIFICATION_ACTION_ERROR ) )
            {
                // An error is handled exactly like a stop, including the queue advance when the
                // stop was not user-initiated.
                onPodcastStopped();
            }
        }
    };

    /**********************************************************************************************/
    /* OnAudioFocusChangeListener                                                                 */
    /**********************************************************************************************/

    @Override
    public void onAudioFocusChange(int focusChange )
    {
        // Any focus change other than a full gain, including transient loss and ducking, stops
        // playback through stopPlayingPodcastEpisode, which also keeps the queue from advancing.
        switch ( focusChange )
        {
            case AudioManager.AUDIOFOCUS_GAIN:
                break;
            default:
                stopPlayingPodcastEpisode();
                break;
        }
    }
    /**
     * Requests full, long-term focus on the music stream and returns true only when it is granted;
     * without an AudioManager it returns false, so playPodcastEpisode does nothing.
     */
    private boolean requestAudioFocus()
    {
        boolean result = false;
        AudioManager audioManager = (AudioManager) Preferences.GetContext().getSystemService( Context.AUDIO_SERVICE );
        if ( audioManager != null )
        {
            int focus = audioManager.requestAudioFocus( this, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN );
            result = ( focus == AudioManager.AUDIOFOCUS_REQUEST_GRANTED );

        }
        return result;
    }
    /**
     * Releases focus held by this listener; called on every stop and on detach.
     */
    private void abandonAudioFocus()
    {
        AudioManager audioManager = (AudioManager)Preferences.GetContext().getSystemService(Context.AUDIO_SERVICE );
        if ( audioManager != null )
        {
            audioManager.abandonAudioFocus( this );
        }
    }

    /**********************************************************************************************/
    /* IImageDownloaderCallback                                                                   */
    /**********************************************************************************************/

    @Override
    public void onImageCached( Uri uri, Bitmap image )
    {
    }
    /**
     * Returning true lets every downloaded thumbnail be placed into its target view.
     */
    @Override
    public boolean onShouldImageBeShown( ImageView imageView, Bitmap image )
    {
        return true;
    }
    /**********************************************************************************************/
    /* ITimelineManagerListener                                                                   */
    /**********************************************************************************************/
    @Override
    public void onTimeline( JSONObject podcastObj, JSONObject episodeObj, String timelineName, JSONArray timelineEntries )
    {
        // Marks the timeline as present and hands its name and entries to the activity, which
        // needs the fragment attached.
        mHasTimeline = true;
        ((MainActivity)this.requireActivity()).setTimeline( timelineName, timelineEntries );
    }
}
