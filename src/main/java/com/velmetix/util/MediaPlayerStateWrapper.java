/*
 * Wraps one MediaPlayer and mirrors its lifecycle in currentState so the state can be checked
 * before calling into the player. Each control method checks the state, calls the player, then
 * records the new state; the platform listeners set PREPARED, PLAYBACK_COMPLETE and ERROR and
 * forward events to an optional CompositeListener. The expected order is setDataSource,
 * prepareAsync, wait for onPrepared, then start, pause, seekTo or stop; after stop, prepareAsync
 * again, and reset returns to IDLE for a new source. Calls in the wrong state throw a plain
 * RuntimeException, except prepareAsync, which only logs.
 */
package com.velmetix.util;

import android.content.Context;
import android.media.MediaPlayer;
import android.net.Uri;
import android.util.Log;

import java.io.IOException;
import java.util.EnumSet;

/**
 * A nice abstraction of MediaPlayer which wraps a MediaPlayer object and keeps track of its state of
 * the Media Player.
 */
public class MediaPlayerStateWrapper {

    private static String tag = "MediaPlayerWrapper";
    private CompositeListener mCompositeListener;
    private MediaPlayer mPlayer;
    /**
     * Starts at IDLE; changed only by the control methods and the listener callbacks below.
     */
    private State currentState;

    /**
     * Fires once prepareAsync finishes; until then the state stays PREPARING and start throws.
     */
    private MediaPlayer.OnPreparedListener mOnPreparedListener = new MediaPlayer.OnPreparedListener() {
        @Override
        public void onPrepared(MediaPlayer mediaPlayer) {
            Log.d(tag, "on prepared");
            currentState = State.PREPARED;
            if (mCompositeListener != null) mCompositeListener.onPrepared(mediaPlayer);

        }
    };

    private MediaPlayer.OnCompletionListener mOnCompletionListener = new MediaPlayer.OnCompletionListener() {
        @Override
        public void onCompletion(MediaPlayer mediaPlayer) {
            Log.d(tag, "on completion");
            // After an error the platform calls this too; the player stays in ERROR.
            if (currentState != State.ERROR) currentState = State.PLAYBACK_COMPLETE;
            if (mCompositeListener != null) mCompositeListener.onCompletion(mediaPlayer);
        }
    };

    private MediaPlayer.OnSeekCompleteListener mOnSeekCompleteListener = new MediaPlayer.OnSeekCompleteListener() {
        @Override
        public void onSeekComplete(MediaPlayer mediaPlayer) {
            Log.d(tag, "on seek complete");
            if (mCompositeListener != null) mCompositeListener.onSeekComplete(mediaPlayer);

        }
    };

    private MediaPlayer.OnErrorListener mOnErrorListener = new MediaPlayer.OnErrorListener() {
        @Override
        public boolean onError(MediaPlayer mediaPlayer, int what, int extra) {
            // Returning false makes the platform call the completion listener next, so the
            // CompositeListener hears onCompletion; no separate error event reaches it.
            Log.d(tag, "on error");
            currentState = State.ERROR;
            return false;
        }
    };

    public MediaPlayerStateWrapper() {
        mPlayer = new MediaPlayer();
        currentState = State.IDLE;

        // Listeners are attached once here; swapping the CompositeListener later needs no change
        // to the player.
        mPlayer.setOnPreparedListener(mOnPreparedListener);
        mPlayer.setOnCompletionListener(mOnCompletionListener);
        mPlayer.setOnErrorListener(mOnErrorListener);
        mPlayer.setOnSeekCompleteListener(mOnSeekCompleteListener);
    }

    public void setCompositeListener(CompositeListener listener) {
        mCompositeListener = listener;
    }

    public void setDataSource(String dataSource) {
        // Only a new or reset player may take a source; a second call without reset throws.
        if (currentState != State.IDLE) {
            throw new RuntimeException();
        }
        try {
            mPlayer.setDataSource(dataSource);
            currentState = State.INITIALIZED;
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        } catch (IllegalStateException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public void setDataSource(Context context, Uri uri) {
        if (currentState != State.IDLE) {
            throw new RuntimeException();
        }

        try {
            mPlayer.setDataSource(context, uri);
            currentState = State.INITIALIZED;
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        } catch (IllegalStateException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }

    }

    public void prepareAsync(){

        Log.d(tag, "prepareAsync()");
        // Out-of-order calls are logged and ignored rather than thrown, so the caller gets no sign
        // that preparing never began.
        if (!EnumSet.of(State.INITIALIZED, State.STOPPED).contains(currentState)) {

            Log.d("prepareAsync_false", "prepareAsync: ");
        }
        else       {
            mPlayer.prepareAsync();
            // PREPARING lasts until the listener sets PREPARED.
            currentState = State.PREPARING;

        }
    }

    public boolean isPlaying() {
        Log.d(tag, "isPlaying()");
        if (currentState == State.ERROR) {
            throw new RuntimeException();
        }
        return mPlayer.isPlaying();
    }

    public void seekTo(int msec) {
        Log.d(tag, "seekTo()");
        if (!EnumSet.of(State.PREPARED, State.STARTED, State.PAUSED, State
                .PLAYBACK_COMPLETE).contains(currentState)) {
            throw new RuntimeException();
        }

        mPlayer.seekTo(msec);
    }

    public void pause() {
        Log.d(tag, "pause()");
        // Pausing while already paused is allowed and leaves the state PAUSED.
        if (!EnumSet.of(State.STARTED, State.PAUSED).contains(currentState)) {
            throw new RuntimeException();
        }
        mPlayer.pause();
        currentState = State.PAUSED;

    }

    public void start() {
        Log.d(tag, "start()");
        // PLAYBACK_COMPLETE is accepted, so calling start after the end plays the track again from
        // the beginning.
        if (!EnumSet.of(State.PREPARED, State.STARTED, State.PAUSED,
                State.PLAYBACK_COMPLETE).contains(currentState)) {
            throw new RuntimeException();
        }
        mPlayer.start();
        currentState = State.STARTED;
    }

    public void stop() {
        Log.d(tag, "stop()");
        // STOPPED is accepted so stop may be repeated; prepareAsync is needed before playing
        // again.
        if (!EnumSet.of(State.PREPARED, State.STARTED, State.STOPPED, State.PAUSED,
                State.PLAYBACK_COMPLETE).contains(currentState)) {
            throw new RuntimeException();
        }
        mPlayer.stop();
        currentState = State.STOPPED;
    }

    public void reset() {
        Log.d(tag, "reset()");
        // After release the player cannot be reset, so this returns without touching it.
        if (currentState == State.END) {
            return;
        }
        mPlayer.reset();
        currentState = State.IDLE;
    }

    public void release() {
        Log.d(tag, "release()");
        mPlayer.release();
        currentState = State.END;
    }

    public State getState() {
        Log.d(tag, "getState()");
        return currentState;
    }

    /**
     * Returns 0 unless the player is actually playing, so a paused track reports 0 rather than its
     * position.
     */
    public int getCurrentPosition() {
        synchronized (mPlayer) {
            // The states are checked before isPlaying, which throws in ERROR and after release.
            return mPlayer != null && currentState != State.ERROR && currentState != State.IDLE && currentState != State.END && mPlayer.isPlaying() ? mPlayer.getCurrentPosition() : 0;
        }
    }

    public int getDuration(){
        // Asks the player only in states where a duration is available; in any other state, such
        // as PREPARING, it returns 100.
        return EnumSet.of(State.PREPARED, State.STARTED, State.PAUSED,
                State.STOPPED, State.PLAYBACK_COMPLETE).contains(currentState) ? mPlayer.getDuration() : 100;
    }

  

    public enum State {
        IDLE, ERROR, INITIALIZED, PREPARING, PREPARED, STARTED,
        STOPPED, PLAYBACK_COMPLETE, PAUSED, END
    }

    public interface CompositeListener {
        void onPrepared(MediaPlayer mp);
        void onCompletion(MediaPlayer mp);
        void onSeekComplete(MediaPlayer mp);
    }
}
