/*
 * Handles UGC (user content) loading callbacks, and only the tile-loaded callback does any work.
 * That callback posts to the supplied Handler, so its work runs on the Handler's thread. There it
 * passes the tile path to the navigation manager unless UgcNetManager is discarding updates, then
 * redraws the map view if setMainView has supplied one.
 */
package it.brinotor;

import android.os.Handler;

import it.brinotor.map.NMainView;
import it.brinotor.quickInfo.ugc.OnRefreshUgcListener;
import it.brinotor.quickInfo.ugc.UgcNetManager;

public class UgcNetManagerListener implements OnRefreshUgcListener {
    final private Handler handler;
    private NMainView mainView;

    public UgcNetManagerListener(final Handler handler) {
        this.handler = handler;
    }


    @Override
    public void onUGCDataLoaded() {

    }

    @Override
    public void onUGCDataError(final int error) {

    }

    @Override
    public void onUGCTileError(final int tilex, final int tiley, final int error) {

    }

    @Override
    public void onUGCTileLoaded(final String path) {
        final String inPath = path;
        // inPath is captured so the posted Runnable can read it later. The sync and the refresh
        // run in this order within one message on the Handler's looper.
        handler.post(new Runnable() {

            @Override
            public void run() {
                if (!UgcNetManager.getInstance().isDiscardingUpdate())
                    BrinotorApplication.getAppConfig().getNavManager().syncUpdateUgcTile(inPath);
                // mainView stays null until setMainView is called, so early tiles are synced
                // without a redraw.
                if (mainView != null)
                    mainView.refreshMap();
            }
        });
    }

    public void setMainView(NMainView mainView) {
        this.mainView = mainView;
    }
}
