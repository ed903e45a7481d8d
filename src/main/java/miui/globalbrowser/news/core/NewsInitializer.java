/*
 * Prepares the news module at start-up. Its only step is to create the ConverterManager singleton
 * on the background pool, so that the first use on the UI thread does not load it.
 */
package miui.globalbrowser.news.core;

import android.content.Context;

import miui.globalbrowser.common.threadpool.BackgroundHandler;
import miui.globalbrowser.news.webconverter.ConverterManager;

/**
 * Start-up of the news module, run once by the application in its main process.
 */
public class NewsInitializer {
    /**
     * ConverterManager reads its page instructions from storage on whichever thread first uses it:
     * touch it here off the main thread, so the first video page doesn't read them on the UI thread.
     */
    public static void init(Context context) {
        BackgroundHandler.execute(ConverterManager::getInstance);
    }
}
