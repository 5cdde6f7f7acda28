/*
 * Runnable that removes dialog 3 from the Audio502423 activity and shows a long toast with the
 * unable_to_get_track_info string.
 */
package com.almedor.mer_owolk;

import android.widget.Toast;

final class ResetTrackInfoAction implements Runnable
{
    final Audio502423 activity;

    ResetTrackInfoAction(Audio502423 activity)
    {
        this.activity = activity;
    }

    /* @see java.lang.Runnable#run() */
    @Override
    public void run()
    {
        activity.removeDialog(3);
        Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }

}
