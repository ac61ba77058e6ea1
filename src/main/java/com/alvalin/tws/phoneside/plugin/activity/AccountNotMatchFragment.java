/*
 * Shows the screen for a watch whose account does not match the phone's, offering cancel, rescan,
 * or logout and account switch, with a looping reset video. onCreateView inflates the layout.
 * onActivityCreated then wires the three buttons to the hosting WatchPairActivity. If
 * reset_watch.mp4 is not yet in the plugin package's files directory, it copies it there from that
 * package's assets, then plays it on repeat. getResetVideoPath forms the video path for the
 * existence check, the copy target, the delete after a failed copy and playback. onPause and
 * onResume pause and resume the video view.
 */
package com.alvalin.tws.phoneside.plugin.activity;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.VideoView;

import com.alvalin.tws.phoneside.plugin.pair.R;
import com.tencent.tws.assistant.support.v4.app.Fragment;
import com.tencent.tws.phoneside.account.AccountManager;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

import qrom.component.log.QRomLog;

public class AccountNotMatchFragment extends Fragment
{

    /**
     * Set in onActivityCreated and null before it, which is why onPause and onResume test it
     * first.
     */
    VideoView videoView;

    /**
     * Resolves the path inside the files directory of the plugin package's own context rather than
     * the caller's, so callers passing different contexts get the same file.
     */
    static String getResetVideoPath(Context context){
        Context pluginContext = null;
        try
        {
            pluginContext = context.createPackageContext("com.alvalin.tws.phoneside.plugin.pair", 0);
        } catch (PackageManager.NameNotFoundException e)
        {
            e.printStackTrace();
        }
        return pluginContext.getFilesDir() + "/reset_watch.mp4";
    }



    /**
     * Searches the layout returned by onCreateView, so it is only usable from onActivityCreated
     * onward.
     */
    public View findView(int id)
    {
        return getView().findViewById(id);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState)
    {
        super.onActivityCreated(savedInstanceState);

        QRomLog.w("AccountNotMatchFragment", "onActivityCreated");

        // The hosting activity is cast once and captured by all three click listeners below.
        final WatchPairActivity activity = (WatchPairActivity) getActivity();

        findView(R.id.cancelTextView).setOnClickListener(new View.OnClickListener()
        {

            @Override
            public void onClick(View v)
            {


                activity.cancelPair();
            }

        });

        // Retry opens a fresh scan screen and finishes the pairing activity, so going back does
        // not return here.
        findView(R.id.retryTextView).setOnClickListener(new View.OnClickListener()
        {

            @Override
            public void onClick(View v)
            {
                Intent intent = new Intent(activity, WatchScanActivity.class);
                startActivity(intent);
                activity.finish();

            }

        });

        findView(R.id.changeAccountTextView).setOnClickListener(new View.OnClickListener()
        {

            @Override
            public void onClick(View view)
            {

                // The current account is logged out first, and only then is the activity asked to
                // switch account.
                AccountManager.getInstance().logout();
                activity.switchAccount();

            }

        });

        videoView = (VideoView) findView(R.id.resetWatchVideoView);
        // The asset is read from the plugin package's context, whose assets hold reset_watch.mp4.
        Context context = null;
        try
        {
            context = getActivity().createPackageContext("com.alvalin.tws.phoneside.plugin.pair", 0);
        } catch (PackageManager.NameNotFoundException e)
        {
            e.printStackTrace();
        }
        // Copy the bundled video out of the assets on first use
        if (!new File(getResetVideoPath(getActivity())).exists())
        {
            AssetManager am = context.getAssets();
            InputStream mp4is = null;
            try
            {
                mp4is = am.open("reset_watch.mp4");
            } catch (IOException e)
            {
                e.printStackTrace();
            }

            FileOutputStream mp4os = null;
            try
            {
                mp4os = new FileOutputStream(getResetVideoPath(getActivity()));
            } catch (FileNotFoundException e)
            {
                e.printStackTrace();
            }

            // Copies in 1024-byte chunks until read returns -1; for example, a 2500-byte asset is
            // written as 1024, 1024 and 452 bytes.
            byte[] buffer = new byte[1024];
            try
            {
                int readCount = mp4is.read(buffer);
                while (readCount > 0)
                {
                    mp4os.write(buffer, 0, readCount);
                    readCount = mp4is.read(buffer);
                }
                // Flushes before closing, so the buffered tail reaches the file before the streams
                // are released.
                mp4os.flush();
                mp4is.close();
                mp4os.close();
            } catch (IOException e)
            {
                e.printStackTrace();
                // A failed copy closes both streams and removes the partial file, so that the
                // next time the video is copied again.
                try
                {
                    mp4is.close();
                    mp4os.close();
                } catch (IOException closeError)
                {
                    closeError.printStackTrace();
                }
                new File(getResetVideoPath(getActivity())).delete();
            }

        }

        // Playback always uses the files-directory path, whether the copy ran just now or on an
        // earlier visit.
        videoView.setVideoPath(getResetVideoPath(getActivity()));
        videoView.setVisibility(View.VISIBLE);

        // Playback starts as soon as the player is prepared, and looping is switched on for that
        // player.
        videoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener()
        {
            @Override
            public void onPrepared(MediaPlayer mp)
            {
                mp.start();
                mp.setLooping(true);
            }
        });
        // On completion the same file is loaded again and restarted, so the clip keeps replaying.
        videoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener()
        {
            @Override
            public void onCompletion(MediaPlayer mp)
            {
                videoView.setVideoPath(getResetVideoPath(getActivity()));
                videoView.start();
            }
        });
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        return inflater.inflate(R.layout.fragment_account_not_match, container, false);
    }

    @Override
    public void onPause()
    {
        super.onPause();

        // The video is paused only if onActivityCreated has already found the view.
        if (videoView != null)
        {
            videoView.pause();
        }
    }

    @Override
    public void onResume()
    {
        super.onResume();

        if (videoView != null)
        {
            // resume() is called only when nothing is playing, so a video still running is left as
            // it is.
            if (!videoView.isPlaying()) {
                videoView.resume();
            }
        }
    }
}
