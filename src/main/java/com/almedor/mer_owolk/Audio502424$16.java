package com.almedor.mer_owolk;

/**
 * Passes loaded track info for one item to the activity; a failure shows nothing and may only
 * record the returned text.
 */
final class Audio502424$16 implements TrackInfoLoader.Listener
{
    final Audio502424 activity;
    final AudioItem         item;

    Audio502424$16(Audio502424 activity, AudioItem item)
    {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public void onTrackInfoLoaded(TrackInfo track)
    {
        activity.showTrackInfo(item, track);
    }

    @Override
    public void onTrackInfoFailed(String html, int status)
    {
        // Only these two status codes keep the returned text
        if ((status == -3) || (status == -1))
        {
            activity.lastBadHtml = html;
        }
    }

}
