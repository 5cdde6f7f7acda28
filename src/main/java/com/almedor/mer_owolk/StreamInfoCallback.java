package com.almedor.mer_owolk;

/**
 * Passes loaded track info for one item to the activity; a failure shows nothing and may only
 * record the stream's uri.
 */
final class StreamInfoCallback implements TrackInfoLoader.Listener
{
    final Audio502423 activity;
    final AudioItem         item;

    StreamInfoCallback(Audio502423 activity, AudioItem item)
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
    public void onTrackInfoFailed(String uri, int status)
    {
        // Only these two status codes keep the uri
        if ((status == TrackInfoLoader.NOT_OK) || (status == TrackInfoLoader.NO_FIGURES))
        {
            activity.lastBadUri = uri;
        }
    }

}
