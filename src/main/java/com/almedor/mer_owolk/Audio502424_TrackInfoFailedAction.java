/*
 * Runs when track info cannot be loaded. It fills the activity's fields with only the item's title
 * and description, sets the others to empty strings, and still shows dialog 2.
 */
package com.almedor.mer_owolk;

final class Audio502424_TrackInfoFailedAction implements Runnable
{
    final Audio502424 activity;
    final AudioItem         item;

    Audio502424_TrackInfoFailedAction(Audio502424 activity, AudioItem item)
    {
        this.activity = activity;
        this.item = item;
    }

    /* @see java.lang.Runnable#run() */
    @Override
    public void run()
    {
        activity.removeDialog(3);
        activity.clearPendingLoad();
        // Unlike the success callback, which resets the panel after the views are refreshed, this
        // action resets it before any field is set.
        activity.resetTrackInfoPanel();
        activity.trackInfoTitle = item.title;
        activity.trackInfoArtist = "";
        activity.trackInfoAlbum = "";
        activity.trackInfoYear = "";
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        activity.refreshTrackInfoViews();
        activity.showingTrackInfo = true;
        activity.showDialog(2);
    }

}
