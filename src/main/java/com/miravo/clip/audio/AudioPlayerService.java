package com.miravo.clip.audio;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.text.TextUtils;

import androidx.core.app.NotificationCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.miravo.clip.mfcc.AudioML;
import com.miravo.clip.utility.General;
import com.miravo.clip.utility.Network;
import com.miravo.clip.utility.Preferences;
import com.miravo.clip.utility.remote.model.downloader.image.ImageDownloader;
import com.google.android.exoplayer2.DefaultLoadControl;
import com.google.android.exoplayer2.DefaultRenderersFactory;
import com.google.android.exoplayer2.ExoPlaybackException;
import com.google.android.exoplayer2.Format;
import com.google.android.exoplayer2.PlaybackParameters;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.Timeline;
import com.google.android.exoplayer2.analytics.AnalyticsListener;
import com.google.android.exoplayer2.audio.AudioCapabilities;
import com.google.android.exoplayer2.audio.AudioProcessor;
import com.google.android.exoplayer2.audio.AudioSink;
import com.google.android.exoplayer2.audio.DefaultAudioSink;
import com.google.android.exoplayer2.audio.TeeAudioProcessor;
import com.google.android.exoplayer2.audio.WavUtil;
import com.google.android.exoplayer2.decoder.DecoderCounters;
import com.google.android.exoplayer2.extractor.DefaultExtractorsFactory;
import com.google.android.exoplayer2.metadata.Metadata;
import com.google.android.exoplayer2.source.ConcatenatingMediaSource;
import com.google.android.exoplayer2.source.MediaSource;
import com.google.android.exoplayer2.source.ProgressiveMediaSource;
import com.google.android.exoplayer2.source.TrackGroupArray;
import com.google.android.exoplayer2.source.hls.HlsMediaSource;
import com.google.android.exoplayer2.text.Cue;
import com.google.android.exoplayer2.trackselection.AdaptiveTrackSelection;
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector;
import com.google.android.exoplayer2.trackselection.TrackSelectionArray;
import com.google.android.exoplayer2.upstream.DataSpec;
import com.google.android.exoplayer2.upstream.DefaultBandwidthMeter;
import com.google.android.exoplayer2.upstream.DefaultDataSourceFactory;
import com.google.android.exoplayer2.upstream.RawResourceDataSource;
import com.google.android.exoplayer2.util.Util;

import java.io.File;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.ShortBuffer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;

import org.json.JSONObject;

/**
 * Each stream is identified by AudioStream.origionalUrl: it is the key in both player maps, the
 * hashCode of it names the stream's classify cache directory, and the same hashCode is sent as
 * NOTIFICATION_ID so receivers can match events to streams. Every ExoPlayerWrapper is built with
 * this service as its callback, which is why the player callbacks below receive the wrapper that
 * owns the player.
 */
public class AudioPlayerService extends Service implements IExoPlayerWrapperCallback {
    /**
     * Intent actions handled by onStartCommand; all of them except ACTION_NOTIFICATION take their
     * arguments from the AudioStream JSON in AUDIO_PLAYER_AUDIO_STREAM.
     */
    public static final String ACTION_PLAY = "com.miravo.clip.audio.ACTION_PLAY";
    public static final String ACTION_STOP = "com.miravo.clip.audio.ACTION_STOP";
    public static final String ACTION_PAUSE = "com.miravo.clip.audio.ACTION_PAUSE";
    public static final String ACTION_RESUME = "com.miravo.clip.audio.ACTION_RESUME";
    public static final String ACTION_SEEK = "com.miravo.clip.audio.ACTION_SEEK";
    public static final String ACTION_SEEK_FORWARD = "com.miravo.clip.audio.ACTION_SEEK_FORWARD";
    public static final String ACTION_SEEK_BACK = "com.miravo.clip.audio.ACTION_SEEK_BACK";
    public static final String ACTION_PLAYBACK_SPEED = "com.miravo.clip.audio.ACTION_PLAYBACK_SPEED";
    public static final String ACTION_CLASSIFY = "com.miravo.clip.audio.ACTION_CLASSIFY";
    public static final String ACTION_PLAY_CLASSIFICATION_SLICES = "com.miravo.clip.audio.ACTION_PLAY_CLASSIFICATION_SLICES";
    public static final String ACTION_APPEND_CLASSIFICATION_SLICES = "com.miravo.clip.audio.ACTION_APPEND_CLASSIFICATION_SLICES";
    public static final String ACTION_STOP_CLASSIFY = "com.miravo.clip.audio.ACTION_STOP_CLASSIFY";
    public static final String ACTION_NOTIFICATION = "com.miravo.clip.audio.ACTION_NOTIFICATION";
    public static final String ACTION_REQUEST_POSITION = "com.miravo.clip.audio.ACTION_REQUEST_POSITION";
    /**
     * Extra keys: the package name stamped on each outgoing broadcast, the AudioStream JSON read
     * by most actions, and the now-playing JSON read for ACTION_NOTIFICATION.
     */
    public final static String AUDIO_PLAYER_PACKAGE = "com.miravo.clip.audio.AUDIO_PLAYER_PACKAGE";
    public final static String AUDIO_PLAYER_AUDIO_STREAM = "com.miravo.clip.audio.AUDIO_PLAYER_AUDIO_STREAM";
    public final static String AUDIO_PLAYER_AUDIO = "com.miravo.clip.audio.AUDIO_PLAYER_AUDIO";
    /**
     * Actions of the local broadcasts this service sends; each one carries NOTIFICATION_ID, the
     * original URL's hashCode, and AUDIO_PLAYER_PACKAGE.
     */
    public static final String NOTIFICATION_ACTION_PLAYING = "com.miravo.clip.audio.NOTIFICATION_ACTION_PLAYING";
    public static final String NOTIFICATION_ACTION_PAUSED = "com.miravo.clip.audio.NOTIFICATION_ACTION_PAUSED";
    public static final String NOTIFICATION_ACTION_RESUMED = "com.miravo.clip.audio.NOTIFICATION_ACTION_RESUMED";
    public static final String NOTIFICATION_ACTION_STOPPED = "com.miravo.clip.audio.NOTIFICATION_ACTION_STOPPED";
    protected static final String NOTIFICATION_ACTION_CLASSIFICATION = "com.miravo.clip.audio.NOTIFICATION_ACTION_CLASSIFICATION";
    public static final String NOTIFICATION_ACTION_POSITION = "com.miravo.clip.audio.NOTIFICATION_ACTION_POSITION";
    public static final String NOTIFICATION_ACTION_ERROR = "com.miravo.clip.audio.NOTIFICATION_ACTION_ERROR";
    /**
     * Extras of the classification broadcast: the preprocessed chunk and three result matrices,
     * the first two of which are null when no previous slice sample was found.
     */
    protected static final String CLASSIFICATION_SAMPLE = "com.miravo.clip.audio.CLASSIFICATION_SAMPLE";
    protected static final String CLASSIFICATION_VALUE_1 = "com.miravo.clip.audio.CLASSIFICATION_VALUE_1";
    protected static final String CLASSIFICATION_VALUE_2 = "com.miravo.clip.audio.CLASSIFICATION_VALUE_2";
    protected static final String CLASSIFICATION_VALUE_3 = "com.miravo.clip.audio.CLASSIFICATION_VALUE_3";
    protected static final String NOTIFICATION_ID = "com.miravo.clip.audio.NOTIFICATION_ID";
    /**
     * Extras of the position and error broadcasts; DURATION and POSITION are the player's
     * millisecond values, and ERROR_CODE is -1 unless the resolve task reports an HTTP status.
     */
    public static final String DURATION = "com.miravo.clip.audio.DURATION";
    public static final String POSITION = "com.miravo.clip.audio.POSITION";
    public static final String ERROR_CODE = "com.miravo.clip.audio.ERROR_CODE";
    public static final String ERROR_MESSAGE = "com.miravo.clip.audio.ERROR_MESSAGE";
    public static final String RETRYABLE = "com.miravo.clip.audio.RETRYABLE";
    
    private String mOutputFilename = null;
    /**
     * Main-looper handler created on the first play request; posting play requests here lets
     * initializePlayURLTask drop those that have not run yet.
     */
    private Handler mPlayHandler = null;
    /**
     * Holds only the most recently started resolve task, so cancelling reaches that one task
     * alone.
     */
    private AsyncTask<?, ?, ?> mPlayAudioURLTask = null;
    /**
     * Entries of the last parsed playlist, kept across tasks so a failing entry can hand over to
     * the next one.
     */
    private String[] mAudioPlayerURLs = null;
    /**
     * Normal players keyed by original URL; startExoPlayer stops or fades out the existing entries
     * before it adds a new one.
     */
    private Map<String, ExoPlayerWrapper> mExoPlayers = Collections.synchronizedMap(new HashMap<>());
    /**
     * Classification players, also keyed by original URL; adding one leaves the others running.
     */
    private Map<String, ExoPlayerWrapper> mClassificationExoPlayers = Collections.synchronizedMap(new HashMap<>());
    
    @Override
    public IBinder onBind(Intent intent) {
        // Started-only service: binding is refused by returning null.
        return null;
    }
    
    @Override
    public void onCreate() {
        super.onCreate();
        mOutputFilename = String.format("%s/audioStream", Preferences.GetSharedAudioCacheDirectory());
        // Deletes every classify slice directory before any new slices are written.
        houseKeeping();
    }
    
    @Override
    public void onDestroy() {
        // Players are stopped and pending play requests cancelled first, then the classify slice
        // directories are deleted.
        stopAudioPlayers();
        houseKeeping();
        super.onDestroy();
    }
    
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        AudioStream audioStream;
        if (intent != null) {
            // Parsed before dispatch for every action, including ones that do not use it; the
            // result is null when the extra is absent, empty or not valid AudioStream JSON.
            audioStream = getAudioStream(intent.getExtras());
            String action = intent.getAction();
            if (action != null) {
                switch (action) {
                    case AudioPlayerService.ACTION_PLAY:
                        playAudioUrl(audioStream);
                        break;
                    
                    case AudioPlayerService.ACTION_SEEK:
                        seekTo(audioStream);
                        break;
                    
                    case AudioPlayerService.ACTION_SEEK_FORWARD:
                        seekForward(audioStream);
                        break;
                    
                    case AudioPlayerService.ACTION_SEEK_BACK:
                        seekBack(audioStream);
                        break;
                    
                    case AudioPlayerService.ACTION_PLAYBACK_SPEED:
                        playbackSpeed(audioStream);
                        break;
                    
                    case AudioPlayerService.ACTION_PAUSE:
                        pauseAudioUrl(audioStream);
                        break;
                    
                    case AudioPlayerService.ACTION_RESUME:
                        resumeAudioUrl(audioStream);
                        break;
                    
                    case AudioPlayerService.ACTION_STOP:
                        stopAudioUrl(audioStream);
                        break;
                    
                    // Classification and slice playback share the play path; the difference lies
                    // in the stream's classify flag and slice range, which startExoPlayer reads to
                    // choose the audio sink and the media source.
                    case AudioPlayerService.ACTION_CLASSIFY:
                        playAudioUrl(audioStream);
                        break;
                    
                    case AudioPlayerService.ACTION_PLAY_CLASSIFICATION_SLICES:
                        playAudioUrl(audioStream);
                        break;
                    
                    case AudioPlayerService.ACTION_APPEND_CLASSIFICATION_SLICES:
                        appendClassificationSlices(audioStream);
                        break;
                    
                    case AudioPlayerService.ACTION_STOP_CLASSIFY:
                        stopAudioClassificationPlayer(audioStream);
                        break;
                    
                    case AudioPlayerService.ACTION_NOTIFICATION:
                        // Reads the separate now-playing JSON extra instead of the AudioStream.
                        showNotification(getAudio(intent.getExtras()));
                        break;
                    
                    case AudioPlayerService.ACTION_REQUEST_POSITION:
                        setPosition(audioStream);
                        break;
                    
                    default:
                        break;
                }
            }
        }
        
        // The return value, and with it the restart policy, is Service's default.
        return super.onStartCommand(intent, flags, startId);
    }
    
    /**
     * Returns null instead of throwing when the extra is missing or empty or parsing fails;
     * exceptions from the AudioStream constructor are swallowed as well.
     */
    private AudioStream getAudioStream(Bundle extras) {
        AudioStream audioStream = null;
        try {
            if (extras != null) {
                String json = extras.getString(AudioPlayerService.AUDIO_PLAYER_AUDIO_STREAM);
                if (!TextUtils.isEmpty(json)) {
                    audioStream = new AudioStream(new JSONObject(json));
                }
            }
        } catch (Exception ignored) {
        }
        return audioStream;
    }
    
    /**
     * Same contract as getAudioStream, applied to the now-playing JSON: null when the extra is
     * absent or does not parse.
     */
    private JSONObject getAudio(Bundle extras) {
        JSONObject audio = null;
        try {
            if (extras != null) {
                String json = extras.getString(AudioPlayerService.AUDIO_PLAYER_AUDIO);
                if (!TextUtils.isEmpty(json)) {
                    audio = new JSONObject(json);
                }
            }
        } catch (Exception ignored) {
        }
        return audio;
    }
    
    /**
     * Posting through the play handler lets stopAudioPlayers drop requests that have not run yet;
     * the task then resolves the URL on the thread pool, off the main thread. Redirects and
     * playlist hops call this method again, so each hop becomes a new task.
     */
    private void playAudioUrl(AudioStream audioStream) {
        getPlayHandler().post(new Runnable() {
            @Override
            public void run() {
                mPlayAudioURLTask = new PlayAudioURLTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, audioStream);
            }
        });
    }
    
    /**
     * Extends a playing slice source in place: slices rangeFrom through rangeThrough, inclusive,
     * are appended to the ConcatenatingMediaSource of this URL's normal player. Nothing happens
     * when there is no such player or its source is not a concatenation. Example: rangeFrom 4 and
     * rangeThrough 6 append files 000004, 000005 and 000006.
     */
    private void appendClassificationSlices(AudioStream audioStream) {
        try {
            ExoPlayerWrapper exoPlayerWrapper = mExoPlayers.get(audioStream.origionalUrl);
            if (exoPlayerWrapper != null) {
                MediaSource mediaSource = exoPlayerWrapper.mediaSource;
                if (mediaSource instanceof ConcatenatingMediaSource) {
                    DefaultDataSourceFactory dataSourceFactory = new DefaultDataSourceFactory(this, Util.getUserAgent(this, getResources().getString(R.string.app_name)), new DefaultBandwidthMeter());
                    for (int s = audioStream.rangeFrom; s <= audioStream.rangeThrough; s++) {
                        ((ConcatenatingMediaSource) mediaSource).addMediaSource(new ProgressiveMediaSource.Factory(dataSourceFactory, new DefaultExtractorsFactory()).createMediaSource(Uri.parse(getFileName(audioStream, s))));
                    }
                }
            }
        } catch (Exception e) {
            setError(audioStream, e, true);
        }
    }
    
    /**
     * Returns true when the URL needs no HTTP resolution, which is the case for a file: or res:
     * URL or a slice range with both ends positive, and starts the player directly in that case. A
     * range with a non-positive end counts as no range. started is set before the call, so a
     * failure inside still returns true and the task does not try HTTP.
     */
    private boolean playDownloadedAudioUrl(AudioStream audioStream) {
        boolean started = false;
        try {
            if (audioStream.resolvedUrl.startsWith("file:") ||
                    audioStream.resolvedUrl.startsWith("res:") ||
                    (audioStream.rangeFrom > 0 && audioStream.rangeThrough > 0)) {
                started = true;
                startAudioPlayer(audioStream);
            }
        } catch (Exception e) {
            setError(audioStream, e, true);
        }
        return started;
    }
    
    private void startAudioPlayer(AudioStream audioStream) {
        startAudioPlayer(audioStream, "");
    }
    
    /**
     * contentType comes from the HTTP response; the empty string used by direct starts is never
     * rejected. A type beginning with "text", e.g. text/html, is reported as unavailable and not
     * retryable.
     */
    private void startAudioPlayer(AudioStream audioStream, String contentType) {
        try {
            if (!contentType.startsWith("text")) {
                startExoPlayer(audioStream);
            } else {
                setError(audioStream, "The audio stream is currently unavailable", false);
            }
        } catch (Exception e) {
            setError(audioStream, e, true);
        }
    }
    
    /**
     * Builds and starts the player on the main looper, because the caller may be the resolve task
     * running on a pool thread.
     */
    private void startExoPlayer(AudioStream audioStream) {
        // Kept in a local because inside the posted Runnable, this refers to the Runnable.
        AudioPlayerService audioPlayerService = this;
        new Handler(getApplicationContext().getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                Context context = getApplicationContext();
                AdaptiveTrackSelection.Factory trackSelectionFactory;
                DefaultTrackSelector trackSelector;
                DefaultLoadControl loadControl;
                SimpleExoPlayer exoPlayer;
                DefaultRenderersFactory renderersFactory = new DefaultRenderersFactory(context) {
                    @Override
                    protected AudioSink buildAudioSink(Context context, boolean enableFloatOutput, boolean enableAudioTrackPlaybackParams, boolean enableOffload) {
                        // Classification players get a sink whose only processor tees decoded PCM
                        // into createAudioBufferSink, where it is sliced, written and classified;
                        // other players keep the default sink.
                        if (audioStream.classify) {
                            return new DefaultAudioSink(AudioCapabilities.getCapabilities(context), new AudioProcessor[]{new TeeAudioProcessor(createAudioBufferSink(audioStream))});
                        } else {
                            return super.buildAudioSink(context, enableFloatOutput, enableAudioTrackPlaybackParams, enableOffload);
                        }
                    }
                };
                trackSelectionFactory = new AdaptiveTrackSelection.Factory();
                trackSelector = new DefaultTrackSelector(trackSelectionFactory);
                loadControl = new DefaultLoadControl.Builder().createDefaultLoadControl();
                exoPlayer = new SimpleExoPlayer.Builder(getApplicationContext(), renderersFactory).setTrackSelector(trackSelector).setLoadControl(loadControl).build();
                String userAgent = Util.getUserAgent(audioPlayerService, AudioPlayerService.this.getResources().getString(R.string.app_name));
                DefaultBandwidthMeter bandwidthMeter = new DefaultBandwidthMeter();
                DefaultDataSourceFactory dataSourceFactory = new DefaultDataSourceFactory(audioPlayerService, userAgent, bandwidthMeter);
                MediaSource mediaSource = null;
                // The source is chosen in this order: a value from Network.ParseURLCommand ending
                // in m3u8 (ignoring case) gives HLS; a positive slice range on a non-classify
                // stream gives a concatenation of cached slice files; a null value is taken to be
                // a raw resource; anything else is a progressive stream.
                String extension = Network.ParseURLCommand(audioStream.resolvedUrl);
                if (extension != null && extension.toLowerCase(Locale.US).endsWith("m3u8")) {
                    mediaSource = new HlsMediaSource.Factory(dataSourceFactory).createMediaSource(Uri.parse(audioStream.resolvedUrl));
                } else if (!audioStream.classify && (audioStream.rangeFrom > 0 && audioStream.rangeThrough > 0)) {
                    // Example: rangeFrom 3 and rangeThrough 5 play slices 000003 to 000005 back to
                    // back, and trimCache may then delete slices 1 and 2 in the background.
                    mediaSource = new ConcatenatingMediaSource();
                    for (int s = audioStream.rangeFrom; s <= audioStream.rangeThrough; s++) {
                        ((ConcatenatingMediaSource) mediaSource).addMediaSource(new ProgressiveMediaSource.Factory(dataSourceFactory, new DefaultExtractorsFactory()).createMediaSource(Uri.parse(getFileName(audioStream, s))));
                    }
                    trimCache(audioStream);
                } else if (extension == null) {
                    try {
                        // A resolvedUrl such as "res:1234" becomes raw resource id 1234. A parse
                        // or open failure is reported and the player released unprepared.
                        int resId = Integer.parseInt(audioStream.resolvedUrl.replaceFirst("res:", ""));
                        RawResourceDataSource resourceDataSource = new RawResourceDataSource(audioPlayerService);
                        Uri uri = RawResourceDataSource.buildRawResourceUri(resId);
                        DataSpec dataSpec = new DataSpec(uri);
                        resourceDataSource.open(dataSpec);
                        mediaSource = new ProgressiveMediaSource.Factory(dataSourceFactory).createMediaSource(resourceDataSource.getUri());
                    } catch (Exception e) {
                        setError(audioStream, e, false);
                        exoPlayer.release();
                        return;
                    }
                } else {
                    mediaSource = new ProgressiveMediaSource.Factory(dataSourceFactory, new DefaultExtractorsFactory()).createMediaSource(Uri.parse(audioStream.resolvedUrl));
                }
                // A non-positive speed means normal speed 1.0; playbackSpeed applies the same rule
                // later.
                PlaybackParameters playbackParameters = new PlaybackParameters(audioStream.playbackSpeed > 0 ? audioStream.playbackSpeed : 1.0f);
                exoPlayer.setPlaybackParameters(playbackParameters);
                ExoPlayerWrapper exoPlayerWrapper = new ExoPlayerWrapper(audioStream, mediaSource, exoPlayer, audioPlayerService);
                // For normal playback, the old players are taken out of the map before the new one
                // is put in. With skipFade they stop at once; otherwise a single old player fades
                // out over about five seconds (0.1 every 500 ms), and more than one are stopped at
                // once. If the new player were put in first, this stop would hit it as well.
                if (audioStream.classify) {
                    mClassificationExoPlayers.put(audioStream.origionalUrl, exoPlayerWrapper);
                } else {
                    stopAudioPlayers(mExoPlayers, audioStream.skipFade ? 0 : 500);
                    mExoPlayers.put(audioStream.origionalUrl, exoPlayerWrapper);
                }
                // The wrapper is registered for all three event kinds before prepare, so it
                // receives the state changes that prepare triggers.
                exoPlayer.addListener(exoPlayerWrapper);
                exoPlayer.addTextOutput(exoPlayerWrapper);
                exoPlayer.addAnalyticsListener(exoPlayerWrapper);
                // Only classification and skipFade players start right away; the others wait for
                // their first ready event, where onPlayerStateChanged starts them and fades them
                // in. The volume starts at 1.0 only for skipFade without a pending seek; in every
                // other case it starts silent and is raised by the fade-in or by the full-volume
                // jump after the deferred seek.
                exoPlayer.setPlayWhenReady(audioStream.classify || audioStream.skipFade);
                exoPlayer.setVolume(audioStream.skipFade && audioStream.seekTo <= 0 ? 1.0f : 0.0f);
                exoPlayer.prepare(mediaSource);
                // skipFade streams announce playing here because they never reach the first-ready
                // branch that announces it for other streams.
                if (!audioStream.classify && audioStream.skipFade) {
                    setPlaying(audioStream);
                }
            }
        });
    }
    
    private TeeAudioProcessor.WavFileAudioBufferSink createWavFileAudioBufferSink() {
        return new TeeAudioProcessor.WavFileAudioBufferSink(mOutputFilename);
    }
    
    /**
     * Classifies one full three-second buffer. The chunk from preProcess is classified on its own,
     * and when a sample is stored for slice sampleIndex - 1, two 4096-float windows straddling the
     * boundary are classified too: previous floats 1344..4095 followed by the chunk's first 1344,
     * then previous floats 2752..4095 followed by the chunk's first 2752. These copies need at
     * least 4096 previous floats and 2752 chunk floats; otherwise arraycopy throws and the sink
     * reports the error.
     */
    private void setClassification(AudioStream audioStream, float[] sample, int sampleIndex) throws Exception {
        float[][] sampleValue1 = null;
        float[][] sampleValue2 = null;
        float[] chunk = AudioML.GetInstance().preProcess(sample);
        float[] previousSample = AudioClassificationModel.GetSample(audioStream.origionalUrl, sampleIndex - 1);
        if (previousSample != null) {
            float[] fullChunk = new float[4096];
            System.arraycopy(previousSample, 1344, fullChunk, 0, 2752);
            System.arraycopy(chunk, 0, fullChunk, 2752, 1344);
            sampleValue1 = AudioML.GetInstance().classify(AudioML.Model.TYPE, fullChunk);
            
            fullChunk = new float[4096];
            System.arraycopy(previousSample, 2752, fullChunk, 0, 1344);
            System.arraycopy(chunk, 0, fullChunk, 1344, 2752);
            sampleValue2 = AudioML.GetInstance().classify(AudioML.Model.TYPE, fullChunk);
            
            // The previous sample serves only these boundary windows, so it is cleared once both
            // have been classified.
            AudioClassificationModel.ClearSample(audioStream.origionalUrl, sampleIndex - 1);
        }
        
        float[][] sampleValue3 = AudioML.GetInstance().classify(AudioML.Model.TYPE, chunk);
        setClassification(audioStream, chunk, sampleValue1, sampleValue2, sampleValue3);
    }
    
    /**
     * Reads one frame, that is channelCount 16-bit samples, and returns their mean divided by
     * Short.MAX_VALUE, giving mono roughly in -1..1. Example: stereo values 16384 and 0 average to
     * 8192, and 8192 / 32767 ≈ 0.25. A channelCount of 0 reads nothing and returns NaN.
     */
    private float readNormalizedChannel(int channelCount, ShortBuffer buffer) {
        float sample = 0.0f;
        for (int c = 0; (c < channelCount); c++) {
            sample += buffer.get();
        }
        sample = (sample / channelCount) / Short.MAX_VALUE;
        return sample;
    }
    
    /**
     * Receives every PCM buffer the tee passes through. Frames are downmixed into input, which
     * holds three seconds of frames, while the same bytes are appended to the current WAV slice
     * file. When input is full, the slice is classified, its header sizes are patched and the file
     * is closed, so the next frame opens slice n + 1. The sink reads shorts, so it treats the PCM
     * as 16-bit.
     */
    private TeeAudioProcessor.AudioBufferSink createAudioBufferSink(AudioStream audioStream) {
        return new TeeAudioProcessor.AudioBufferSink() {
            private static final int SAMPLE_SECONDS = 3;
            private RandomAccessFile randomAccessFile;
            private float[] input;
            private int inputIndex;
            private int sampleRateHz;
            private int channelCount;
            private int encoding;
            // bytesWritten counts the whole current file including its 44-byte header; bufferSlice
            // is the number of the current slice file, and the first one is 1.
            private int bytesWritten = 0;
            private int bufferSlice = 0;
            
            @Override
            public void flush(int sampleRateHz, int channelCount, int encoding) {
                this.sampleRateHz = sampleRateHz;
                this.channelCount = channelCount;
                this.encoding = encoding;
                input = new float[sampleRateHz * SAMPLE_SECONDS];
                inputIndex = 0;
            }
            
            @Override
            public void handleBuffer(ByteBuffer buffer) {
                try {
                    // The short view starts at the buffer's current position and does not move it,
                    // so the byte reads below advance buffer in step with the shorts read for each
                    // frame.
                    ShortBuffer shortBuffer = buffer.order(ByteOrder.LITTLE_ENDIAN).asShortBuffer();
                    while (shortBuffer.hasRemaining()) {
                        // The inner loop fills input frame by frame; the outer loop goes round
                        // again after each full buffer, so one large PCM buffer can cover several
                        // slices.
                        while ((inputIndex < input.length) && (shortBuffer.hasRemaining())) {
                            input[inputIndex++] = readNormalizedChannel(channelCount, shortBuffer);
                            // Slice files are opened lazily on the first frame after a close, so
                            // slice numbers and classification indices stay equal and both start
                            // at 1.
                            if (randomAccessFile == null) {
                                randomAccessFile = createFile(audioStream, ++bufferSlice);
                                bytesWritten = writeFileHeader(randomAccessFile, sampleRateHz, channelCount, encoding);
                            }
                            // one 16-bit sample per channel
                            byte[] outputBuffer = new byte[channelCount * 2];
                            // Copies the raw bytes of the same frame into the file, so the file
                            // keeps the source channel layout rather than the mono mix.
                            buffer.get(outputBuffer, 0, outputBuffer.length);
                            randomAccessFile.write(outputBuffer, 0, outputBuffer.length);
                            bytesWritten += outputBuffer.length;
                        }
                        
                        // A full buffer closes the slice, with classification first and then the
                        // final header sizes before the close. At 44100 Hz stereo, a slice holds
                        // 132300 frames, 529200 data bytes and 529244 bytes in all.
                        if (inputIndex == input.length) {
                            setClassification(audioStream, input, bufferSlice);
                            // The filled array has already been passed to setClassification, so a
                            // new array is used instead of overwriting it.
                            input = new float[input.length];
                            inputIndex = 0;
                            updateFileHeader(randomAccessFile, bytesWritten);
                            bytesWritten = 0;
                            randomAccessFile.close();
                            randomAccessFile = null;
                        }
                    }
                } catch (Exception e) {
                    // Any failure, a classifier exception included, is reported as not retryable
                    // and the rest of this buffer is dropped; the next buffer carries on from the
                    // current state.
                    setError(audioStream, e, false);
                }
            }
        };
    }
    
    /**
     * Slice n of a stream lives at <cache>/classify/<hashCode of origionalUrl>/n padded to six
     * digits, e.g. slice 7 becomes 000007. The hash can be negative, giving a directory such as
     * classify/-123. If the directory lookup throws, a retryable error is reported and null is
     * returned.
     */
    private String getFileName(AudioStream audioStream, int slice) {
        String fileName = null;
        try {
            fileName = String.format(Locale.US, "%s/%06d", Preferences.GetSharedAudioCacheDirectory(String.format(Locale.US, "classify/%d", audioStream.origionalUrl.hashCode())), slice);
        } catch (Exception e) {
            setError(audioStream, e, true);
        }
        return fileName;
    }
    
    /**
     * Opens or creates the slice file for reading and writing; "rw" does not truncate an existing
     * file, it is written over from the start. On failure a retryable error is reported and null
     * is returned.
     */
    private RandomAccessFile createFile(AudioStream audioStream, int slice) {
        RandomAccessFile file = null;
        try {
            file = new RandomAccessFile(getFileName(audioStream, slice), "rw");
        } catch (Exception e) {
            setError(audioStream, e, true);
        }
        return file;
    }
    
    /**
     * Writes a 44-byte PCM WAV header whose two size fields hold -1, and returns 44 as the
     * starting byte count. The four-character codes go through RandomAccessFile.writeInt, which is
     * big-endian and matches how WavUtil packs them, while the fmt fields go through a
     * little-endian buffer as WAV requires. Only the bytes actually put are written from the
     * 1024-byte array. After logging a failure it still returns 44.
     */
    private int writeFileHeader(RandomAccessFile file, int sampleRateHz, int channelCount, int encoding) {
        try {
            byte[] header = new byte[1024];
            ByteBuffer headerByteBuffer = ByteBuffer.wrap(header).order(ByteOrder.LITTLE_ENDIAN);
            file.writeInt(WavUtil.RIFF_FOURCC);
            // Placeholder RIFF size at offset 4; updateFileHeader patches it when the slice
            // closes.
            file.writeInt(-1);
            file.writeInt(WavUtil.WAVE_FOURCC);
            file.writeInt(WavUtil.FMT_FOURCC);
            headerByteBuffer.clear();
            // fmt body: chunk length 16, then format tag, channel count, sample rate, byte rate,
            // block align and bits per sample, 20 bytes in all.
            headerByteBuffer.putInt(16);
            headerByteBuffer.putShort((short) WavUtil.getTypeForPcmEncoding(encoding));
            headerByteBuffer.putShort((short) channelCount);
            headerByteBuffer.putInt(sampleRateHz);
            int sampleSize = Util.getPcmFrameSize(encoding, channelCount);
            // Byte rate and block align come from the frame size; 16-bit stereo gives a 4-byte
            // frame, 176400 bytes/s at 44100 Hz, and 4 * 8 / 2 = 16 bits per sample.
            headerByteBuffer.putInt(sampleRateHz * sampleSize);
            headerByteBuffer.putShort((short) sampleSize);
            headerByteBuffer.putShort((short) ((sampleSize * 8) / channelCount));
            file.write(header, 0, headerByteBuffer.position());
            file.writeInt(WavUtil.DATA_FOURCC);
            // Placeholder data size at offset 40.
            file.writeInt(-1);
            return HEADER_LENGTH;
        } catch (Exception e) {
            General.Log.e(e.getMessage());
        }
        return HEADER_LENGTH;
    }
    
    /**
     * 16 bytes (RIFF, size, WAVE, fmt) + 20 (fmt body) + 8 (data, size) = 44; the two offsets are
     * where the size placeholders sit.
     */
    private static final int HEADER_LENGTH = 44;
    private static final int FILE_SIZE_MINUS_8_OFFSET = 4;
    private static final int FILE_SIZE_MINUS_44_OFFSET = 40;
    
    /**
     * Patches the placeholders from the total file length in bytesWritten: the RIFF size is the
     * total minus 8 and the data size is the total minus 44, both little-endian. Example: 529244
     * bytes give 529236 and 529200. Failures are ignored, and the -1 values then stay in place.
     */
    private void updateFileHeader(RandomAccessFile randomAccessFile, int bytesWritten) {
        byte[] preBuffer = new byte[1024];
        ByteBuffer fileSize = ByteBuffer.wrap(preBuffer).order(ByteOrder.LITTLE_ENDIAN);
        try {
            fileSize.clear();
            fileSize.putInt(bytesWritten - 8);
            randomAccessFile.seek(FILE_SIZE_MINUS_8_OFFSET);
            randomAccessFile.write(preBuffer, 0, 4);
            fileSize.clear();
            fileSize.putInt(bytesWritten - HEADER_LENGTH);
            randomAccessFile.seek(FILE_SIZE_MINUS_44_OFFSET);
            randomAccessFile.write(preBuffer, 0, 4);
        } catch (Exception ignored) {
        }
    }
    
    /**
     * Seeks a normal player to an absolute position kept below the content duration, e.g. 200000
     * ms on a 180000 ms stream becomes 179999. It changes the passed stream's seekTo, broadcasts
     * the new position and, unless seekToSilently is set, playing. URLs without a normal player,
     * classification players included, are ignored.
     */
    private void seekTo(AudioStream audioStream) {
        ExoPlayerWrapper exoPlayerWrapper = mExoPlayers.get(audioStream.origionalUrl);
        if (exoPlayerWrapper != null) {
            SimpleExoPlayer exoPlayer = exoPlayerWrapper.player;
            if (exoPlayer.getContentDuration() <= audioStream.seekTo) {
                audioStream.seekTo = exoPlayer.getContentDuration() - 1;
            }
            exoPlayer.seekTo(audioStream.seekTo);
            setPosition(audioStream);
            if (!audioStream.seekToSilently) {
                setPlaying(exoPlayerWrapper.audioStream);
            }
        }
    }
    
    /**
     * Here seekTo is an offset from the current position. A target past the end becomes an
     * absolute request for the duration, which seekTo then clamps: position 170000 plus 15000 on a
     * 180000 ms stream ends at 179999.
     */
    private void seekForward(AudioStream audioStream) {
        ExoPlayerWrapper exoPlayerWrapper = mExoPlayers.get(audioStream.origionalUrl);
        if (exoPlayerWrapper != null) {
            SimpleExoPlayer exoPlayer = exoPlayerWrapper.player;
            if (exoPlayer.getCurrentPosition() + audioStream.seekTo > exoPlayer.getContentDuration()) {
                audioStream.seekTo = exoPlayer.getContentDuration();
                seekTo(audioStream);
            } else {
                exoPlayer.seekTo(exoPlayer.getCurrentPosition() + audioStream.seekTo);
                setPosition(audioStream);
                if (!audioStream.seekToSilently) {
                    setPlaying(exoPlayerWrapper.audioStream);
                }
            }
        }
    }
    
    /**
     * Moves back by seekTo ms, and a target below zero seeks to 0; e.g. at 10000 with an offset of
     * 15000 the target would be -5000, so the player seeks to 0.
     */
    private void seekBack(AudioStream audioStream) {
        ExoPlayerWrapper exoPlayerWrapper = mExoPlayers.get(audioStream.origionalUrl);
        if (exoPlayerWrapper != null) {
            SimpleExoPlayer exoPlayer = exoPlayerWrapper.player;
            if (exoPlayer.getContentPosition() - audioStream.seekTo < 0) {
                audioStream.seekTo = 0;
                seekTo(audioStream);
            } else {
                exoPlayer.seekTo(exoPlayer.getCurrentPosition() - audioStream.seekTo);
                setPosition(audioStream);
                if (!audioStream.seekToSilently) {
                    setPlaying(exoPlayerWrapper.audioStream);
                }
            }
        }
    }
    
    /**
     * Applies only to a normal player; a classification player keeps the speed it was built with.
     */
    private void playbackSpeed(AudioStream audioStream) {
        ExoPlayerWrapper exoPlayerWrapper = mExoPlayers.get(audioStream.origionalUrl);
        if (exoPlayerWrapper != null) {
            PlaybackParameters playbackParameters = new PlaybackParameters(audioStream.playbackSpeed > 0 ? audioStream.playbackSpeed : 1.0f);
            exoPlayerWrapper.player.setPlaybackParameters(playbackParameters);
        }
    }
    
    /**
     * Starts a fade-in from the player's current volume, adding 0.01 every sleep ms; from 0.0 at
     * 50 ms that is about 100 steps, roughly five seconds.
     */
    private void fadeExoPlayerIn(ExoPlayerWrapper exoPlayerWrapper, long sleep) {
        fadeExoPlayerIn(exoPlayerWrapper, exoPlayerWrapper.player.getVolume(), sleep, true);
    }
    
    /**
     * Each step first checks that the volume is still the one the previous step set, and the chain
     * stops if something else has changed it, e.g. the full-volume jump after a deferred seek.
     * When a step reaches 1.0 or more, the volume is pinned to exactly 1.0 to absorb float
     * rounding. first only controls logging.
     */
    private void fadeExoPlayerIn(ExoPlayerWrapper exoPlayerWrapper, float oldVolume, long sleep, boolean first) {
        if (first) {
            General.Log.d(String.format(Locale.US, "%s - Start: %f", exoPlayerWrapper.audioStream.source, exoPlayerWrapper.player.getVolume()));
        }
        try {
            SimpleExoPlayer exoPlayer = exoPlayerWrapper.player;
            if (exoPlayer.getVolume() == oldVolume) {
                float newVolume = exoPlayer.getVolume() + 0.01f;
                exoPlayer.setVolume(newVolume);
                if (newVolume < 1.0f) {
                    new Handler(getApplicationContext().getMainLooper()).postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            fadeExoPlayerIn(exoPlayerWrapper, newVolume, sleep, false);
                        }
                    }, sleep);
                } else {
                    General.Log.d(String.format(Locale.US, "%s - Finish: %f", exoPlayerWrapper.audioStream.source, exoPlayerWrapper.player.getVolume()));
                    exoPlayer.setVolume(1.0f);
                }
            } else {
                General.Log.d(String.format(Locale.US, "%s - Aborted: %f", exoPlayerWrapper.audioStream.source, exoPlayerWrapper.player.getVolume()));
            }
        } catch (Exception e) {
            General.Log.e(e.getMessage());
        }
    }
    
    /**
     * Fades out only when there is exactly one normal player. That player is removed from the map
     * at once, so seeks, pauses and new plays no longer see it while it fades. Returns false in
     * every other case, which tells the caller to stop the players immediately.
     */
    private boolean fadeExoPlayerOut(long sleep) {
        boolean fadeout = false;
        if (mExoPlayers.size() == 1) {
            Iterator<String> iterator = mExoPlayers.keySet().iterator();
            if (iterator.hasNext()) {
                String source = iterator.next();
                ExoPlayerWrapper exoPlayerWrapper = mExoPlayers.get(source);
                if (exoPlayerWrapper != null) {
                    mExoPlayers.remove(exoPlayerWrapper.audioStream.origionalUrl);
                    fadeExoPlayerOut(exoPlayerWrapper, sleep);
                    fadeout = true;
                }
            }
        }
        return fadeout;
    }
    
    private void fadeExoPlayerOut(ExoPlayerWrapper exoPlayerWrapper, long sleep) {
        fadeExoPlayerOut(exoPlayerWrapper, exoPlayerWrapper.player.getVolume(), sleep, true);
    }
    
    /**
     * Lowers the volume by 0.1 every sleep ms until it is at or below zero, then stops and
     * releases the player. From 1.0 that takes ten steps: 0.5 s at 50 ms, 5 s at 500 ms. Unlike
     * the fade-in it does not check for outside volume changes, and this path sends no stopped
     * broadcast.
     */
    private void fadeExoPlayerOut(ExoPlayerWrapper exoPlayerWrapper, float oldVolume, long sleep, boolean start) {
        if (start) {
            General.Log.d(String.format(Locale.US, "%s - Start: %f", exoPlayerWrapper.audioStream.source, exoPlayerWrapper.player.getVolume()));
        }
        try {
            SimpleExoPlayer exoPlayer = exoPlayerWrapper.player;
            float newVolume = exoPlayer.getVolume() - 0.1f;
            exoPlayer.setVolume(newVolume);
            if (newVolume > 0.0f) {
                new Handler(getApplicationContext().getMainLooper()).postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        fadeExoPlayerOut(exoPlayerWrapper, newVolume, sleep, false);
                    }
                }, sleep);
            } else {
                General.Log.d(String.format(Locale.US, "%s - Finish: %f", exoPlayerWrapper.audioStream.source, exoPlayerWrapper.player.getVolume()));
                exoPlayer.setVolume(0.0f);
                exoPlayer.stop();
                exoPlayer.release();
            }
        } catch (Exception e) {
            General.Log.e(e.getMessage());
        }
    }
    
    /**
     * Pause and resume requests reach only normal players.
     */
    private void pauseAudioUrl(AudioStream audioStream) {
        pauseExoPlayer(audioStream.origionalUrl, mExoPlayers);
    }
    
    /**
     * The pause flag keeps onPlayerStateChanged from treating the next ready-but-not-playing event
     * as a first start and starting playback again.
     */
    private void pauseExoPlayer(String source, Map<String, ExoPlayerWrapper> exoPlayers) {
        try {
            ExoPlayerWrapper exoPlayerWrapper = exoPlayers.get(source);
            if (exoPlayerWrapper != null) {
                General.Log.d(String.format("%s: Classify: %b", exoPlayerWrapper.audioStream.source, exoPlayerWrapper.audioStream.classify));
                exoPlayerWrapper.audioStream.pause = true;
                exoPlayerWrapper.player.setPlayWhenReady(false);
                setPaused(exoPlayerWrapper.audioStream);
            }
        } catch (Exception e) {
            General.Log.e(e.getMessage());
        }
    }
    
    private void resumeAudioUrl(AudioStream audioStream) {
        resumeExoPlayer(audioStream.origionalUrl, mExoPlayers);
    }
    
    /**
     * Clears the pause flag before resuming so that later ready events behave normally; unknown
     * sources are ignored.
     */
    private void resumeExoPlayer(String source, Map<String, ExoPlayerWrapper> exoPlayers) {
        try {
            ExoPlayerWrapper exoPlayerWrapper = exoPlayers.get(source);
            if (exoPlayerWrapper != null) {
                General.Log.d(String.format("%s: Classify: %b", exoPlayerWrapper.audioStream.source, exoPlayerWrapper.audioStream.classify));
                exoPlayerWrapper.audioStream.pause = false;
                exoPlayerWrapper.player.setPlayWhenReady(true);
                setResumed(exoPlayerWrapper.audioStream);
            }
        } catch (Exception e) {
            General.Log.e(e.getMessage());
        }
    }
    
    private void stopAudioPlayers(Map<String, ExoPlayerWrapper> exoPlayers) {
        stopAudioPlayers(exoPlayers, 50);
    }
    
    /**
     * Fades out when the normal map is stopped with a positive delay and fadeExoPlayerOut finds
     * exactly one player; otherwise every entry is stopped at once, each with a stopped broadcast.
     * The classification map is never faded.
     */
    private void stopAudioPlayers(Map<String, ExoPlayerWrapper> exoPlayers, long sleep) {
        General.Log.d();
        if (exoPlayers == mExoPlayers && sleep > 0 && fadeExoPlayerOut(sleep)) {
            return;
        }
        Iterator<String> iterator = new ArrayList<>(exoPlayers.keySet()).iterator();
        if (iterator.hasNext()) {
            String source;
            do {
                // stopExoPlayer removes from the map, so a copy of its keys is iterated.
                source = iterator.next();
                stopExoPlayer(source, exoPlayers);
            } while (iterator.hasNext());
        }
    }
    
    /**
     * Drops queued play requests and cancels the latest task, then stops both maps using the 50 ms
     * fade step, so a single normal player fades out over about 0.5 s.
     */
    private void stopAudioPlayers() {
        initializePlayURLTask();
        stopAudioPlayers(mExoPlayers);
        stopAudioPlayers(mClassificationExoPlayers);
    }
    
    private void stopAudioUrl(AudioStream audioStream) {
        stopExoPlayer(audioStream.origionalUrl, mExoPlayers);
    }
    
    /**
     * Besides releasing the player, deletes this stream's slice directory and calls
     * AudioClassificationModel.ClearType for its URL.
     */
    private void stopAudioClassificationPlayer(AudioStream audioStream) {
        General.Log.d(audioStream.source);
        stopExoPlayer(audioStream.origionalUrl, mClassificationExoPlayers);
        General.DeleteDirectory(Preferences.GetSharedAudioCacheDirectory(String.format(Locale.US, "classify/%d", audioStream.origionalUrl.hashCode())));
        AudioClassificationModel.ClearType(audioStream.origionalUrl);
    }
    
    /**
     * The wrapper is removed before it is stopped, so a second stop or the ended event for the
     * same URL finds nothing and does nothing.
     */
    private void stopExoPlayer(String origionalUrl, Map<String, ExoPlayerWrapper> exoPlayers) {
        try {
            ExoPlayerWrapper exoPlayerWrapper = exoPlayers.remove(origionalUrl);
            if (exoPlayerWrapper != null) {
                General.Log.d(String.format("%s: Classify: %b", exoPlayerWrapper.audioStream.source, exoPlayerWrapper.audioStream.classify));
                exoPlayerWrapper.player.stop();
                exoPlayerWrapper.player.release();
                setStopped(exoPlayerWrapper.audioStream);
            }
        } catch (Exception e) {
            General.Log.e(e.getMessage());
        }
    }
    
    /**
     * Created lazily on the main looper and never cleared, so the same handler serves all later
     * requests.
     */
    private Handler getPlayHandler() {
        if (mPlayHandler == null) {
            mPlayHandler = new Handler(getApplicationContext().getMainLooper());
        }
        return mPlayHandler;
    }
    
    /**
     * Acts only once a play request has been posted. cancel(true) may interrupt the task's thread,
     * and the task checks isCancelled between its steps.
     */
    private void initializePlayURLTask() {
        if (mPlayHandler != null) {
            mPlayHandler.removeCallbacksAndMessages(null);
            if (mPlayAudioURLTask != null) {
                mPlayAudioURLTask.cancel(true);
            }
        }
    }
    
    /**
     * Sends the preprocessed chunk and the three result matrices; the first two are null when
     * setClassification found no previous sample.
     */
    private void setClassification(AudioStream audioStream, float[] sample, float[][] sampleValue1, float[][] sampleValue2, float[][] sampleValue3) {
        Intent statusChanged = new Intent()
                .setAction(NOTIFICATION_ACTION_CLASSIFICATION)
                .putExtra(NOTIFICATION_ID, audioStream.origionalUrl.hashCode())
                .putExtra(CLASSIFICATION_SAMPLE, sample)
                .putExtra(CLASSIFICATION_VALUE_1, sampleValue1)
                .putExtra(CLASSIFICATION_VALUE_2, sampleValue2)
                .putExtra(CLASSIFICATION_VALUE_3, sampleValue3)
                .putExtra(AUDIO_PLAYER_PACKAGE, getApplicationContext().getPackageName())
                .setFlags(Intent.FLAG_RECEIVER_REGISTERED_ONLY);
        // LocalBroadcastManager delivers only to receivers registered in this app's process.
        LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(statusChanged);
    }
    
    private void setPlaying(AudioStream audioStream) {
        Intent statusChanged = new Intent()
                .setAction(NOTIFICATION_ACTION_PLAYING)
                .putExtra(NOTIFICATION_ID, audioStream.origionalUrl.hashCode())
                .putExtra(AUDIO_PLAYER_PACKAGE, getApplicationContext().getPackageName())
                .setFlags(Intent.FLAG_RECEIVER_REGISTERED_ONLY);
        LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(statusChanged);
    }
    
    private void setPaused(AudioStream audioStream) {
        Intent statusChanged = new Intent()
                .setAction(NOTIFICATION_ACTION_PAUSED)
                .putExtra(NOTIFICATION_ID, audioStream.origionalUrl.hashCode())
                .putExtra(AUDIO_PLAYER_PACKAGE, getApplicationContext().getPackageName())
                .setFlags(Intent.FLAG_RECEIVER_REGISTERED_ONLY);
        LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(statusChanged);
    }
    
    private void setResumed(AudioStream audioStream) {
        Intent statusChanged = new Intent()
                .setAction(NOTIFICATION_ACTION_RESUMED)
                .putExtra(NOTIFICATION_ID, audioStream.origionalUrl.hashCode())
                .putExtra(AUDIO_PLAYER_PACKAGE, getApplicationContext().getPackageName())
                .setFlags(Intent.FLAG_RECEIVER_REGISTERED_ONLY);
        LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(statusChanged);
    }
    
    private void setStopped(AudioStream audioStream) {
        Intent statusChanged = new Intent()
                .setAction(NOTIFICATION_ACTION_STOPPED)
                .putExtra(NOTIFICATION_ID, audioStream.origionalUrl.hashCode())
                .putExtra(AUDIO_PLAYER_PACKAGE, getApplicationContext().getPackageName())
                .setFlags(Intent.FLAG_RECEIVER_REGISTERED_ONLY);
        LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(statusChanged);
    }
    
    /**
     * Reports position only for normal players; classification players and unknown URLs send
     * nothing.
     */
    private void setPosition(AudioStream audioStream) {
        ExoPlayerWrapper exoPlayerWrapper = mExoPlayers.get(audioStream.origionalUrl);
        if (exoPlayerWrapper != null) {
            SimpleExoPlayer exoPlayer = exoPlayerWrapper.player;
            Intent statusChanged = new Intent()
                    .setAction(NOTIFICATION_ACTION_POSITION)
                    .putExtra(NOTIFICATION_ID, audioStream.origionalUrl.hashCode())
                    .putExtra(AUDIO_PLAYER_PACKAGE, getApplicationContext().getPackageName())
                    .putExtra(DURATION, exoPlayer.getDuration())
                    .putExtra(POSITION, exoPlayer.getContentPosition())
                    .setFlags(Intent.FLAG_RECEIVER_REGISTERED_ONLY);
            LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(statusChanged);
        }
    }
    
    /**
     * Prints the stack trace and forwards the exception message, which may be null, with code -1.
     */
    private void setError(AudioStream audioStream, Exception e, boolean retry) {
        e.printStackTrace();
        setError(audioStream, -1, e.getMessage(), retry);
    }
    
    private void setError(AudioStream audioStream, String message, boolean retry) {
        setError(audioStream, -1, message, retry);
    }
    
    /**
     * Error broadcasts carry the stream's hash, the code (-1 unless the resolve task passes an
     * HTTP status), the message, and retry as RETRYABLE.
     */
    private void setError(AudioStream audioStream, int errorCode, String message, boolean retry) {
        Intent statusChanged = new Intent()
                .setAction(NOTIFICATION_ACTION_ERROR)
                .putExtra(NOTIFICATION_ID, audioStream.origionalUrl.hashCode())
                .putExtra(AUDIO_PLAYER_PACKAGE, getApplicationContext().getPackageName())
                .putExtra(ERROR_CODE, errorCode)
                .putExtra(ERROR_MESSAGE, message)
                .putExtra(RETRYABLE, retry)
                .setFlags(Intent.FLAG_RECEIVER_REGISTERED_ONLY);
        LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(statusChanged);
    }
    
    /**
     * Downloads the art scaled to the system large-icon size. It falls back to the bundled icon
     * when the URL is empty or the download or decoding fails, and returns null if even that
     * throws.
     */
    private Bitmap getLargeNotificationIcon(String url) {
        Bitmap bitmap = null;
        try {
            // The dimensions come in pixels as floats; the cast drops any fraction.
            int width = (int) getResources().getDimension(android.R.dimen.notification_large_icon_width);
            int height = (int) getResources().getDimension(android.R.dimen.notification_large_icon_height);
            if (!TextUtils.isEmpty(url)) {
                try {
                    bitmap = ImageDownloader.decodeSampledBitmapFromStream(new URL(url), width, height);
                    if (bitmap != null) {
                        bitmap = Bitmap.createScaledBitmap(bitmap, width, height, false);
                    }
                } catch (Exception ignored) {
                }
            }
            if (bitmap == null) {
                bitmap = ImageDownloader.decodeSampledBitmapFromResource(getResources(), R.drawable.notification_icon_large, width, height);
            }
        } catch (Exception ignored) {
        }
        return bitmap;
    }
    
    /**
     * Replaces this app's notifications with a foreground notification for the given track, which
     * also puts the service in the foreground. Nothing new is shown unless both title and subtitle
     * are present, though the existing notifications are still cancelled. Failures are ignored.
     */
    private void showNotification(JSONObject audio) {
        try {
            ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).cancelAll();
            if (audio != null && audio.has("title") && audio.has("subtitle")) {
                // Notification channels exist only from Android O; on earlier versions
                // NotificationCompat ignores the channel id.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    String id = "audio_notification_channel";
                    String name = "Now Playing";
                    String description = "Displays now playing details and controls.";
                    NotificationChannel channel = new NotificationChannel(id, name, NotificationManager.IMPORTANCE_LOW);
                    channel.setDescription(description);
                    channel.setShowBadge(false);
                    channel.enableLights(false);
                    channel.enableVibration(false);
                    ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).createNotificationChannel(channel);
                }
                NotificationCompat.Builder builder = new NotificationCompat.Builder(getApplicationContext(), "audio_notification_channel")
                        .setSmallIcon(R.drawable.notification_icon)
                        .setLargeIcon(getLargeNotificationIcon(General.GetText(audio, "album_art_url")))
                        .setContentTitle(General.GetText(audio, "title"))
                        .setContentText(General.GetText(audio, "subtitle"))
                        .setUsesChronometer(false)
                        .setAutoCancel(false)
                        .setChannelId("audio_notification_channel");
                // MediaStyle with no session and no actions, so the notification shows the details
                // without transport buttons.
                builder.setStyle(new androidx.media.app.NotificationCompat.MediaStyle());
                Notification notification = builder.build();
                // A new random id every time; cancelAll above has already removed the previous
                // notification.
                startForeground(new Random().nextInt(), notification);
            }
        } catch (Exception ignored) {
        }
    }
    
    /**
     * Removes all streams' slice directories at once, since they all sit under classify.
     */
    private void houseKeeping() {
        General.DeleteDirectory(Preferences.GetSharedAudioCacheDirectory("classify"));
    }
    
    /**
     * Only when the stream asks for it; the slices before rangeFrom are deleted on a separate
     * thread, away from the main-looper player setup that calls this.
     */
    private void trimCache(AudioStream audioStream) {
        if (audioStream.trimCache) {
            General.Log.d(String.format(Locale.US, "%s: %d", audioStream.source, audioStream.rangeFrom));
            new Thread(new Runnable() {
                @Override
                public void run() {
                    trimFileSlices(audioStream);
                }
            }).start();
        }
    }
    
    /**
     * Deletes slices 1 through rangeFrom - 1, e.g. rangeFrom 5 removes 000001 to 000004. Missing
     * files are skipped, and rangeFrom 1 or less deletes nothing.
     */
    private void trimFileSlices(AudioStream audioStream) {
        try {
            for (int s = 1; s < audioStream.rangeFrom; s++) {
                File file = new File(getFileName(audioStream, s));
                if (file.exists()) {
                    file.delete();
                }
            }
        } catch (Exception e) {
            General.Log.e(e.getMessage());
        }
    }
    
    /**
     * Resolves the stream URL in the background. Local files, raw resources and slice ranges start
     * at once. Otherwise the URL is opened: non-text content is played, 301/302/303 responses post
     * a new request for the Location, playlists are stored in mAudioPlayerURLs and their first
     * entry is played, and other statuses move on to the playlist entry after the failing one.
     */
    @SuppressLint("StaticFieldLeak")
    public class PlayAudioURLTask extends AsyncTask<AudioStream, Void, Void> {
        AudioStream audioStream = null;
        
        @Override
        protected Void doInBackground(AudioStream... params) {
            this.audioStream = params[0];
            HttpURLConnection connection = null;
            // An empty URL ends the task without any broadcast.
            if (!TextUtils.isEmpty(audioStream.resolvedUrl)) {
                if (!isCancelled()) {
                    try {
                        if (!playDownloadedAudioUrl(audioStream)) {
                            // Network.SubstituteURLParameters rewrites the URL before it is
                            // opened, and the rewritten form is kept in the stream.
                            audioStream.resolvedUrl = Network.SubstituteURLParameters(audioStream.resolvedUrl);
                            connection = (HttpURLConnection) new URL(audioStream.resolvedUrl).openConnection();
                            // 15 s to connect and 30 s per read; a timeout lands in the catch
                            // below as an unavailable, non-retryable error.
                            connection.setConnectTimeout(15000);
                            connection.setReadTimeout(30000);
                        }
                    } catch (Exception e) {
                        setError(audioStream, "The audio stream is currently unavailable", false);
                        return null;
                    }
                }
            }
            if (connection != null) {
                if (!isCancelled()) {
                    try {
                        // The request is sent here, and the response code chooses the branch.
                        int statusCode = connection.getResponseCode();
                        if (statusCode == HttpURLConnection.HTTP_OK) {
                            String contentType = connection.getContentType();
                            if (General.IsPlaylist(contentType)) {
                                try {
                                    // The parsed list replaces any earlier playlist, including one
                                    // from another stream, since the field is shared by all tasks.
                                    mAudioPlayerURLs = General.ParsePlaylist(connection, contentType);
                                    if (mAudioPlayerURLs.length > 0) {
                                        if (!isCancelled()) {
                                            audioStream.resolvedUrl = mAudioPlayerURLs[0];
                                            playAudioUrl(audioStream);
                                        }
                                    } else {
                                        setError(audioStream, "The audio stream is currently unavailable", false);
                                    }
                                } catch (Exception e) {
                                    setError(audioStream, "The audio stream is currently unavailable", false);
                                }
                            } else {
                                if (!isCancelled()) {
                                    // The content type is passed on so that text responses are
                                    // rejected; a missing type counts as empty and plays.
                                    startAudioPlayer(audioStream, connection.getContentType() != null ? connection.getContentType() : "");
                                }
                            }
                        } else if ((statusCode == HttpURLConnection.HTTP_MOVED_TEMP || statusCode == HttpURLConnection.HTTP_MOVED_PERM || statusCode == HttpURLConnection.HTTP_SEE_OTHER)) {
                            if (!isCancelled()) {
                                // The Location header becomes the new URL for a new task; a
                                // missing header gives a null URL, which that task sees as empty
                                // and ignores.
                                audioStream.resolvedUrl = connection.getHeaderField("Location");
                                playAudioUrl(audioStream);
                            }
                        } else {
                            // Fallback through the playlist: the failing URL is looked up and the
                            // next entry is tried. With entries A, B and C, a 404 on A tries B,
                            // while a failure on C, the last entry, reports the status code. A URL
                            // that is not in the list also reports it.
                            if (mAudioPlayerURLs != null) {
                                for (int u = 0; u < mAudioPlayerURLs.length; u++) {
                                    if (mAudioPlayerURLs[u].equals(audioStream.resolvedUrl)) {
                                        if (u + 1 < mAudioPlayerURLs.length) {
                                            if (!isCancelled()) {
                                                audioStream.resolvedUrl = mAudioPlayerURLs[u + 1];
                                                playAudioUrl(audioStream);
                                            }
                                            return null;
                                        }
                                    }
                                }
                            }
                            if (!isCancelled()) {
                                setError(audioStream, statusCode, "The audio stream is currently unavailable", false);
                            }
                        }
                    } catch (Exception e) {
                        // Failures after cancellation are not reported, so a cancelled request
                        // stays silent.
                        if (!isCancelled()) {
                            setError(audioStream, "The audio stream is currently unavailable", false);
                        }
                    } finally {
                        // Only the status and headers were wanted; the socket is not kept open.
                        connection.disconnect();
                    }
                }
            }
            return null;
        }
    }
    
    @Override
    public void onMetadata(ExoPlayerWrapper exoPlayerWrapper, AnalyticsListener.EventTime eventTime, Metadata metadata) {
        // Only classification players keep metadata: it is stored in AudioClassificationModel
        // under the original URL and then logged, while metadata for normal players is parsed and
        // dropped.
        AudioMetadata audioMetadata = AudioMetadata.Parse(metadata);
        if (audioMetadata.size() > 0) {
            if (exoPlayerWrapper.audioStream.classify) {
                AudioClassificationModel.SetAudioMetadata(exoPlayerWrapper.audioStream.origionalUrl, audioMetadata);
                General.Log.d();
                General.Log.d(String.format(Locale.US, "%s (sample: %d)", exoPlayerWrapper.audioStream.source, AudioClassificationModel.GetMaximum(exoPlayerWrapper.audioStream.origionalUrl)));
                for (Object key : audioMetadata.get().keySet()) {
                    General.Log.d(String.format("%s: %s", key, audioMetadata.get().get(key)));
                }
                General.Log.d();
            }
        }
    }
    
    @Override
    public void onPlayerStateChanged(ExoPlayerWrapper exoPlayerWrapper, AnalyticsListener.EventTime eventTime, boolean playWhenReady, int playbackState) {
        // Ready events drive the deferred start: a player built with playWhenReady false is
        // started on its first ready event, faded in over about five seconds and announced as
        // playing. When a ready event arrives with playWhenReady true and a positive seekTo, the
        // seek is applied and then cleared so it runs once, and the volume jumps to full, which
        // also stops any fade-in in progress.
        if (playbackState == Player.STATE_READY) {
            if (playWhenReady) {
                if (exoPlayerWrapper.audioStream.seekTo > 0) { // we play then seek
                    exoPlayerWrapper.player.seekTo(exoPlayerWrapper.audioStream.seekTo);
                    exoPlayerWrapper.audioStream.seekTo = 0;
                    exoPlayerWrapper.player.setVolume(1.0f);
                }
            } else {
                if (!exoPlayerWrapper.audioStream.pause) { // first time playing
                    exoPlayerWrapper.player.setPlayWhenReady(true);
                    fadeExoPlayerIn(exoPlayerWrapper, 50);
                    setPlaying(exoPlayerWrapper.audioStream);
                }
            }
        } else if (playbackState == Player.STATE_ENDED) {
            // Reaching the end stops the player that ended, which releases it and broadcasts stopped.
            stopExoPlayer(exoPlayerWrapper.audioStream.origionalUrl, exoPlayerWrapper.audioStream.classify ? mClassificationExoPlayers : mExoPlayers);
        }
    }
    
    @Override
    public void onPlayerError(ExoPlayerWrapper exoPlayerWrapper, ExoPlaybackException error) {
        // Player errors are reported as retryable, with code -1 and the exception message.
        setError(exoPlayerWrapper.audioStream, error, true);
    }
    
    /**
     * The callbacks from here to the end of the class have empty bodies, so only metadata, the
     * EventTime state change and errors affect the service.
     */
    @Override
    public void onTimelineChanged(ExoPlayerWrapper exoPlayerWrapper, AnalyticsListener.EventTime eventTime, int reason) {
    }
    
    @Override
    public void onTracksChanged(ExoPlayerWrapper exoPlayerWrapper, AnalyticsListener.EventTime eventTime, TrackGroupArray trackGroups, TrackSelectionArray trackSelections) {
    }
    
    @Override
    public void onLoadingChanged(ExoPlayerWrapper exoPlayerWrapper, AnalyticsListener.EventTime eventTime, boolean isLoading) {
    }
    
    @Override
    public void onPositionDiscontinuity(ExoPlayerWrapper exoPlayerWrapper, int reason) {
    }
    
    @Override
    public void onPlaybackParametersChanged(ExoPlayerWrapper exoPlayerWrapper, PlaybackParameters playbackParameters) {
    }
    
    @Override
    public void onRepeatModeChanged(ExoPlayerWrapper exoPlayerWrapper, int repeatMode) {
    }
    
    @Override
    public void onShuffleModeEnabledChanged(ExoPlayerWrapper exoPlayerWrapper, boolean shuffleModeEnabled) {
    }
    
    @Override
    public void onSeekProcessed(ExoPlayerWrapper exoPlayerWrapper) {
    }
    
    @Override
    public void onLoadingChanged(ExoPlayerWrapper exoPlayerWrapper, boolean isLoading) {
    }
    
    @Override
    public void onTimelineChanged(ExoPlayerWrapper exoPlayerWrapper, Timeline timeline, Object manifest, int reason) {
    }
    
    @Override
    public void onTracksChanged(ExoPlayerWrapper exoPlayerWrapper, TrackGroupArray trackGroups, TrackSelectionArray trackSelections) {
    }
    
    /**
     * This overload without EventTime is empty; state handling lives only in the EventTime
     * overload above.
     */
    @Override
    public void onPlayerStateChanged(ExoPlayerWrapper exoPlayerWrapper, boolean playWhenReady, int playbackState) {
    }
    
    @Override
    public void onCues(ExoPlayerWrapper exoPlayerWrapper, List<Cue> cues) {
    }
    
    @Override
    public void onDecoderEnabled(ExoPlayerWrapper exoPlayerWrapper, AnalyticsListener.EventTime eventTime, int trackType, DecoderCounters decoderCounters) {
    }
    
    @Override
    public void onDecoderInitialized(ExoPlayerWrapper exoPlayerWrapper, AnalyticsListener.EventTime eventTime, int trackType, String decoderName, long initializationDurationMs) {
    }
    
    @Override
    public void onDecoderInputFormatChanged(ExoPlayerWrapper exoPlayerWrapper, AnalyticsListener.EventTime eventTime, int trackType, Format format) {
    }
    
    @Override
    public void onDecoderDisabled(ExoPlayerWrapper exoPlayerWrapper, AnalyticsListener.EventTime eventTime, int trackType, DecoderCounters decoderCounters) {
    }
    
    @Override
    public void onAudioEnabled(ExoPlayerWrapper exoPlayerWrapper, DecoderCounters decoderCounters) {
    }
    
    @Override
    public void onAudioSessionId(ExoPlayerWrapper exoPlayerWrapper, int audioSessionId) {
    }
    
    @Override
    public void onAudioSessionId(ExoPlayerWrapper exoPlayerWrapper, AnalyticsListener.EventTime eventTime, int audioSessionId) {
    }
    
    @Override
    public void onAudioDecoderInitialized(ExoPlayerWrapper exoPlayerWrapper, String decoderName, long initializedTimestampMs, long initializationDurationMs) {
    }
    
    @Override
    public void onAudioInputFormatChanged(ExoPlayerWrapper exoPlayerWrapper, Format format) {
    }
    
    @Override
    public void onAudioDisabled(ExoPlayerWrapper exoPlayerWrapper, DecoderCounters decoderCounters) {
    }
    
    @Override
    public void onAudioSinkUnderrun(ExoPlayerWrapper exoPlayerWrapper, int bufferSize, long bufferSizeMs, long elapsedSinceLastFeedMs) {
    }
    
    /**
     * This callback takes no wrapper, so it cannot tell which player's volume moved; the fades
     * track volume through their own arguments.
     */
    @Override
    public void onVolumeChanged(AnalyticsListener.EventTime eventTime, float volume) {
    }
    
    @Override
    public void onBandwidthEstimate(ExoPlayerWrapper exoPlayerWrapper, AnalyticsListener.EventTime eventTime, int totalLoadTimeMs, long totalBytesLoaded, long bitrateEstimate) {
    }
}
