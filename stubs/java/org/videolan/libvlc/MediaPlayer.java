// Stand-in for libVLC's MediaPlayer (org.videolan.libvlc). The native engine cannot run here, so it
// plays a timeline: play() opens the media's stream on a worker thread and reads its length from a
// WAV header (any other stream counts as live, with no end), lists its tracks, then reports Opening,
// LengthChanged, Buffering 0 and 100, Playing, TimeChanged every 250 ms and EndReached, on the main
// thread. A stream that cannot be opened reports EncounteredError. It draws no video and plays no
// sound.
package org.videolan.libvlc;

import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.os.SystemClock;
import android.util.Base64;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class MediaPlayer {
    public static class Event extends VLCEvent {
        public static final int MediaChanged = 1;
        public static final int Opening = 2;
        public static final int Buffering = 3;
        public static final int Playing = 4;
        public static final int Paused = 5;
        public static final int Stopped = 6;
        public static final int EndReached = 7;
        public static final int EncounteredError = 8;
        public static final int TimeChanged = 9;
        public static final int SeekableChanged = 10;
        public static final int PausableChanged = 11;
        public static final int LengthChanged = 12;
        public static final int Vout = 13;
        public static final int ESAdded = 14;
        public static final int ESDeleted = 15;
        public static final int ESSelected = 16;

        Event(int type, long longValue, float floatValue) {
            super(type, longValue, floatValue);
        }

        public long getLengthChanged() {
            return longValue;
        }

        public float getBuffering() {
            return floatValue;
        }
    }

    public interface EventListener extends VLCEvent.Listener {
    }

    public static class TrackDescription {
        public final int id;
        public final String name;

        TrackDescription(int id, String name) {
            this.id = id;
            this.name = name;
        }
    }

    // The states getPlayerState reports
    private static final int IDLE = 0, OPENING = 1, PLAYING = 3, PAUSED = 4, STOPPED = 5, ENDED = 6, ERROR = 7;

    private final LibVLC libVlc;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Vout vout = new Vout();
    private final Runnable tick = this::tick;
    private Media media;
    private EventListener listener;
    private int state = IDLE;
    private boolean released;
    /** Counts the timelines; a stream opened for an older one is dropped. */
    private int generation;
    private long length;
    private long time;
    private long lastTick;
    private TrackDescription[] audioTracks;
    private int audioTrack = -1;
    private int volume = 100;
    private long audioDelay;

    public MediaPlayer(LibVLC libVlc) {
        this.libVlc = libVlc;
    }

    public void setEventListener(EventListener listener) {
        this.listener = listener;
    }

    public void setMedia(Media media) {
        halt(IDLE);
        this.media = media;
        length = 0;
        time = 0;
        audioTracks = null;
        audioTrack = -1;
        post(Event.MediaChanged, 0, 0);
    }

    public void play() {
        if (released || media == null || state == OPENING || state == PLAYING)
            return;
        if (state == PAUSED) {
            state = PLAYING;
            lastTick = SystemClock.uptimeMillis();
            post(Event.Playing, 0, 0);
            handler.postDelayed(tick, 250);
            return;
        }
        final int opened = ++generation;
        final Uri uri = media.uri;
        final Context context = libVlc.context;
        state = OPENING;
        post(Event.Opening, 0, 0);
        new Thread(() -> {
            long found;
            try {
                found = probe(context, uri);
            } catch (IOException | RuntimeException e) {
                found = -2;
            }
            final long result = found;
            handler.post(() -> started(opened, result));
        }, "libvlc-standin").start();
    }

    /** result: the length in ms, 0 for a live stream, -1 for a stream of unknown kind, -2 when it failed. */
    private void started(int opened, long result) {
        if (opened != generation)
            return;
        if (result == -2) {
            state = ERROR;
            post(Event.EncounteredError, 0, 0);
            return;
        }
        length = Math.max(result, 0);
        time = 0;
        if (result >= 0) {
            audioTracks = new TrackDescription[]{new TrackDescription(-1, "Disable"), new TrackDescription(1, "Track 1")};
            audioTrack = 1;
            post(Event.ESAdded, 0, 0);
        }
        post(Event.LengthChanged, length, 0);
        post(Event.Buffering, 0, 0);
        post(Event.Buffering, 0, 100);
        state = PLAYING;
        post(Event.Playing, 0, 0);
        lastTick = SystemClock.uptimeMillis();
        handler.postDelayed(tick, 250);
    }

    private void tick() {
        if (state != PLAYING)
            return;
        long now = SystemClock.uptimeMillis();
        time += now - lastTick;
        lastTick = now;
        if (length > 0 && time >= length) {
            time = length;
            state = ENDED;
            post(Event.EndReached, 0, 0);
            return;
        }
        post(Event.TimeChanged, time, 0);
        handler.postDelayed(tick, 250);
    }

    public void pause() {
        if (state != PLAYING)
            return;
        handler.removeCallbacks(tick);
        time += SystemClock.uptimeMillis() - lastTick;
        state = PAUSED;
        post(Event.Paused, 0, 0);
    }

    public void stop() {
        if (state != IDLE && state != STOPPED)
            halt(STOPPED);
    }

    private void halt(int newState) {
        generation++;
        handler.removeCallbacks(tick);
        boolean report = state != IDLE && state != STOPPED && newState == STOPPED;
        state = newState;
        if (report)
            post(Event.Stopped, 0, 0);
    }

    public void release() {
        stop();
        released = true;
    }

    public boolean isReleased() {
        return released;
    }

    public boolean isPlaying() {
        return state == PLAYING;
    }

    public int getPlayerState() {
        return state;
    }

    public long getLength() {
        return length;
    }

    public long getTime() {
        return time;
    }

    public float getPosition() {
        return length > 0 ? (float) time / length : 0;
    }

    public void setPosition(float position) {
        if (length > 0) {
            // In this stub only the clock moves and TimeChanged is posted at once, while libVLC
            // seeks the stream itself.
            time = (long) (Math.max(0, Math.min(1, position)) * length);
            lastTick = SystemClock.uptimeMillis();
            post(Event.TimeChanged, time, 0);
        }
    }

    public TrackDescription[] getAudioTracks() {
        return audioTracks;
    }

    public int getAudioTrack() {
        return audioTrack;
    }

    public boolean setAudioTrack(int id) {
        if (audioTracks != null)
            for (TrackDescription track : audioTracks)
                if (track.id == id) {
                    audioTrack = id;
                    return true;
                }
        return false;
    }

    /** The stand-in reads no subtitles. */
    public TrackDescription[] getSpuTracks() {
        return null;
    }

    public int getSpuTrack() {
        return -1;
    }

    public boolean setSpuTrack(int id) {
        return id == -1;
    }

    public Media.VideoTrack getCurrentVideoTrack() {
        return null;
    }

    public int getVideoTracksCount() {
        return 0;
    }

    public int getVolume() {
        return volume;
    }

    /**
     * In this stub the level is only stored and 0 is always returned, while libVLC applies it to
     * the audio output and returns -1 when it cannot.
     */
    public int setVolume(int volume) {
        this.volume = volume;
        return 0;
    }

    public long getAudioDelay() {
        return audioDelay;
    }

    public boolean setAudioDelay(long delay) {
        audioDelay = delay;
        return true;
    }

    public boolean setAudioOutput(String output) {
        // In this stub the output name is ignored and true is always returned, while libVLC
        // selects the named output and reports whether it could.
        return true;
    }

    public boolean setAudioDigitalOutputEnabled(boolean enabled) {
        return true;
    }

    public boolean setAudioOutputDevice(String device) {
        return true;
    }

    /**
     * The body is empty here, while libVLC changes the aspect ratio of the shown video.
     */
    public void setAspectRatio(String aspect) {
    }

    /**
     * The body is empty here, while libVLC scales the shown video.
     */
    public void setScale(float scale) {
    }

    public boolean setRenderer(RendererItem item) {
        // This stub always returns false, while libVLC moves playback to the given renderer and
        // returns true when that works.
        return false;
    }

    public IVLCVout getVLCVout() {
        return vout;
    }

    private void post(int type, long longValue, float floatValue) {
        final Event event = new Event(type, longValue, floatValue);
        handler.post(() -> {
            EventListener current = listener;
            if (current != null)
                current.onEvent(event);
        });
    }

    /** Opens the stream and reads its start; see started() for the result. */
    private static long probe(Context context, Uri uri) throws IOException {
        InputStream in;
        String scheme = uri.getScheme();
        if ("http".equals(scheme) || "https".equals(scheme)) {
            HttpURLConnection connection = (HttpURLConnection) new URL(uri.toString()).openConnection();
            connection.setConnectTimeout(10000);
            connection.setReadTimeout(10000);
            if (uri.getUserInfo() != null)
                connection.setRequestProperty("Authorization", "Basic " + Base64.encodeToString(uri.getUserInfo().getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP));
            if (connection.getResponseCode() >= 400)
                throw new IOException("HTTP " + connection.getResponseCode());
            in = connection.getInputStream();
        } else if ("fd".equals(scheme)) {
            in = new ParcelFileDescriptor.AutoCloseInputStream(ParcelFileDescriptor.fromFd(Integer.parseInt(uri.getAuthority())));
        } else {
            in = context.getContentResolver().openInputStream(uri);
        }
        byte[] head = new byte[4096];
        int size = 0;
        try (InputStream stream = in) {
            for (int read; size < head.length && (read = stream.read(head, size, head.length - size)) > 0; )
                size += read;
        }
        ByteBuffer header = ByteBuffer.wrap(head, 0, size).order(ByteOrder.LITTLE_ENDIAN);
        if (size < 12 || !"RIFF".equals(new String(head, 0, 4, StandardCharsets.US_ASCII)) || !"WAVE".equals(new String(head, 8, 4, StandardCharsets.US_ASCII)))
            return -1;
        long byteRate = 0;
        for (int chunk = 12; chunk + 8 <= size; ) {
            String id = new String(head, chunk, 4, StandardCharsets.US_ASCII);
            long chunkSize = header.getInt(chunk + 4) & 0xffffffffL;
            if (id.equals("fmt ") && chunk + 20 <= size)
                byteRate = header.getInt(chunk + 16) & 0xffffffffL;
            else if (id.equals("data"))
                return byteRate > 0 ? chunkSize * 1000 / byteRate : 0;
            chunk += 8 + chunkSize + (chunkSize & 1);
        }
        return 0;
    }

    /** The video output: it draws nothing, so attaching only tells the callbacks. */
    private final class Vout implements IVLCVout {
        private final List<Callback> callbacks = new CopyOnWriteArrayList<>();
        private boolean attached;

        @Override
        public void setVideoView(SurfaceView videoView) {
        }

        @Override
        public void setVideoSurface(Surface surface, SurfaceHolder holder) {
        }

        @Override
        public void setSubtitlesView(SurfaceView subtitlesView) {
        }

        @Override
        public void attachViews(OnNewVideoLayoutListener layoutListener) {
            // The layout listener is never called here, while libVLC reports each new video size
            // and aspect to it.
            attached = true;
            for (Callback callback : callbacks)
                callback.onSurfacesCreated(this);
        }

        @Override
        public void detachViews() {
            attached = false;
            for (Callback callback : callbacks)
                callback.onSurfacesDestroyed(this);
        }

        @Override
        public boolean areViewsAttached() {
            return attached;
        }

        @Override
        public void addCallback(Callback callback) {
            if (!callbacks.contains(callback))
                callbacks.add(callback);
        }

        @Override
        public void removeCallback(Callback callback) {
            callbacks.remove(callback);
        }

        @Override
        public void setWindowSize(int width, int height) {
        }
    }
}
