package it.drabevan.gogojobo.data;

import android.app.Application;
import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;
import android.preference.PreferenceManager;

import com.nostra13.universalimageloader.cache.disc.impl.UnlimitedDiskCache;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.parse.Parse;
import com.parse.ParseFacebookUtils;
import com.parse.ParseUser;

import it.drabevan.gogojobo.R;
import it.drabevan.gogojobo.helpers.generic.InitHelpers;

import java.io.File;

/**
 * Application: initialises Parse, the image loader and the data folders, and restores the signed-in
 * session in the background.
 */
public class App extends Application {

    private static App instance;

    public static SharedPreferences shPrefs;

    public static App get() {
        return instance;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        shPrefs = PreferenceManager.getDefaultSharedPreferences(this);

        // Folders: the temp profile picture and the image cache live here
        InitHelpers.initEXTDATAPATH(this);
        InitHelpers.initCACHEDATAPATH(this);

        // Parse
        Parse.initialize(new Parse.Configuration.Builder(this)
                .applicationId(getString(R.string.parse_app_id))
                .clientKey(getString(R.string.parse_client_key))
                .server(getString(R.string.parse_server_url))
                .build());
        ParseFacebookUtils.initialize(this);

        // Image loader: cached by default, assets:// and file:// are served by the default downloader.
        // A loader left from an earlier Application of this process (a test host) is replaced.
        if (ImageLoader.getInstance().isInited())
            ImageLoader.getInstance().destroy();
        ImageLoader.getInstance().init(new ImageLoaderConfiguration.Builder(this)
                .diskCache(new UnlimitedDiskCache(new File(InitHelpers.getCACHEDATAPATH(this))))
                .defaultDisplayImageOptions(new DisplayImageOptions.Builder()
                        .cacheInMemory(true)
                        .cacheOnDisk(true)
                        .build())
                .build());

        // Session: the reload fetches from the server, so it runs off the main thread
        if (ParseUser.getCurrentUser() != null) {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    SessionHelper.initSession();
                }
            }).start();
        }
    }

    public int getAppVersion() {
        return InitHelpers.getCurrentVersioneCode(this);
    }

    /**
     * For pictures whose URI never changes (the temp profile picture): nothing is cached, the
     * placeholder shows while loading, for an empty URI and on failure.
     */
    public static DisplayImageOptions UILnoCacheConfig(Drawable placeholder) {
        return new DisplayImageOptions.Builder()
                .cacheInMemory(false)
                .cacheOnDisk(false)
                .showImageOnLoading(placeholder)
                .showImageForEmptyUri(placeholder)
                .showImageOnFail(placeholder)
                .build();
    }
}
