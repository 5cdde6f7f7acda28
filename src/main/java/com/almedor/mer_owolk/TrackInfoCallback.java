/*
 * Takes the loaded metadata for one AudioItem, removes dialog 3 and clears the pending load. It
 * then fills the Audio502423 activity's track-info fields from the item and the metadata,
 * refreshes the views and shows dialog 2.
 */
package com.almedor.mer_owolk;

final class TrackInfoCallback implements TrackMetadataListener
{
    final Audio502423 activity;
    final AudioItem         item;

    TrackInfoCallback(Audio502423 activity, AudioItem item)
    {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public void onMetadataLoaded(TrackMetadata track)
    {
        activity.removeDialog(3);
        activity.clearPendingLoad();
        activity.trackInfoTitle = item.title;

        // A null result still shows the item: artist, album and year are set to empty strings, so
        // values from an earlier track are not kept.
        if (track != null)
        {
            activity.trackInfoArtist = track.artist;
            activity.trackInfoAlbum = track.album;
            activity.trackInfoYear = track.year;
        }
        else
        {
            activity.trackInfoArtist = "";
            activity.trackInfoAlbum = "";
            activity.trackInfoYear = "";
        }

        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        activity.refreshTrackInfoViews();
        activity.showingTrackInfo = true;
        activity.resetTrackInfoPanel();
        activity.showDialog(2);
    }

}
