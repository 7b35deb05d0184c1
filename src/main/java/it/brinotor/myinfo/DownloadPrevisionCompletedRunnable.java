/*
 * Reports the end of a prevision download. When there is no exception and the status is 200, it
 * either moves the temporary file into place or deletes it, then tells the listener the prevision
 * is present. Any other status, or any exception, is reported as not present.
 */
package it.brinotor.myinfo;

import java.io.File;

class DownloadPrevisionCompletedRunnable implements Runnable {
    final WidgetFrameLayout.DownloadWindWidgetPrevisionRunnable downloadRunnable;
    final Exception exception;
    final int statusCode;
    final File realDestination;
    final File dst;

    DownloadPrevisionCompletedRunnable(WidgetFrameLayout.DownloadWindWidgetPrevisionRunnable runnable, Exception e, int
            i, File file, File file1) {
        downloadRunnable = runnable;
        exception = e;
        statusCode = i;
        realDestination = file;
        dst = file1;
    }

    // Moves the downloaded file into place and notifies the listener of the outcome
    @Override
    public void run() {
        if (null == exception) {
            switch (statusCode) {
                case 200:
                    // isFileToDownload decides whether the temporary file dst replaces
                    // realDestination. In both branches the listener receives realDestination's
                    // path, so after a delete the file already at that path is the one reported.
                    if(downloadRunnable.widgetFrameLayout.isFileToDownload(realDestination.getAbsolutePath())){
                        dst.renameTo(realDestination);
                    }
                    else{
                        dst.delete();
                    }
                    downloadRunnable.mFirstPrevisionListener.onPrevisionPresent(realDestination.getAbsolutePath());
                    break;
                default:
                    downloadRunnable.mFirstPrevisionListener.onPrevisionNotPresent();
                    break;
            }
        } else {
            downloadRunnable.mFirstPrevisionListener.onPrevisionNotPresent();
        }
    }
}
