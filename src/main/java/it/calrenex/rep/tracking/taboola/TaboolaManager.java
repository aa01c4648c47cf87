/*
 * Requests content recommendations through a Retrofit service and hands the result to a
 * TaboolaListener. It also sends visible and click notifications. Before asking, callers must set
 * sourceType, position and count, and set the type through an overload that takes one. The session
 * token is shared through the application object: typed requests read it, and each successful
 * response writes the new one back. apiKey is static, so every instance and NotifyVisible use
 * whichever key the last constructor with a config stored.
 */
package it.calrenex.rep.tracking.taboola;

import android.content.Context;
import android.text.TextUtils;

import it.calrenex.rep.RepApplication;
import it.calrenex.rep.model.newsfeed.Article;
import it.calrenex.rep.model.remoteConfig.RemoteConfig;
import it.calrenex.rep.networking.NetworkManager;
import it.calrenex.rep.tracking.WebTrekkUtils;
import it.calrenex.rep.tracking.taboola.model.TaboolaResponse;
import it.calrenex.rep.utils.Utils;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class TaboolaManager {

    public enum RaccomandationType {
        VIDEO("video"),
        TEXT("text"),
        PHOTO("photo"),
        MIX("mix");

        private String value;

        RaccomandationType(String value) {
            this.value = value;
        }

        public String getValue() {
            return value;
        }
    }

    ;

    public enum AppTypes {
        MOBILE("mobile"),
        DESKTOP("desktop"),
        STB("stb"),
        WEB("web"),
        ADDON("addon"),
        EMAIL("email");

        private String value;

        AppTypes(String value) {
            this.value = value;
        }

        public String getValue() {
            return value;
        }
    }

    public static final String INIT = "init";

    public enum Position {
        BELOW_ARTICLE("below-article"),
        BELOW_PLAYER("below-player");

        private String value;

        Position(String value) {
            this.value = value;
        }

        public String getValue() {
            return value;
        }
    }

    ;

    public enum SourceType {
        VIDEO("video"),
        TEXT("text"),
        PHOTO("photo"),
        HOME("home"),
        SECTION("section"),
        SEARCH("search"),
        COUNT("count");

        private String value;

        SourceType(String value) {
            this.value = value;
        }

        public String getValue() {
            return value;
        }
    }

    ;
    /**
     * Static, so it is overwritten by each instance built with a non-null config. NotifyVisible
     * has no outer instance and reads it directly.
     */
    private static String apiKey;
    private TaboolaListener mListener;
    private Context context;
    /**
     * Fixed at 576x324 for every request. The display-based size helpers below do not change these
     * fields.
     */
    private long imageWidth = 576;
    private long imageHeight = 324;
    private RemoteConfig remoteConfig;
    private RaccomandationType type;
    /**
     * Starts as "init" when a config is given. The typed overloads replace it with the token held
     * by the application before a request.
     */
    private String sessionTocken;
    private SourceType sourceType;
    private Position position;
    private Integer count;


    /**
     * With a null config, context, remoteConfig and sessionTocken stay unset and apiKey keeps any
     * earlier value.
     */
    public TaboolaManager(Context context, RemoteConfig remoteConfig) {
        if (remoteConfig != null) {
            this.context = context;
            this.remoteConfig = remoteConfig;
            apiKey = remoteConfig.getConfig().getTaboolaApiKeyDecrypt();
            sessionTocken = INIT;
        }
    }

    public SourceType getSourceType() {
        return sourceType;
    }

    public void setSourceType(SourceType sourceType) {
        this.sourceType = sourceType;
    }

    public Position getPosition() {
        return position;
    }

    public void setPosition(Position position) {
        this.position = position;
    }

    public Integer getCount() {
        return count;
    }

    public void setCount(Integer count) {
        this.count = count;
    }

    public TaboolaManager(Context context, RemoteConfig remoteConfig, TaboolaListener mListener) {
        this(context, remoteConfig);
        setListener(mListener);
    }

    public void setListener(TaboolaListener mListener) {
        this.mListener = mListener;
    }

    /**
     * Sets type before the request, because GetRecommendations calls type.getValue(). The Article
     * is passed on to the Object overload.
     */
    public void getRecommendationsTask(Article sourceArticle, RaccomandationType type) {
        sessionTocken = RepApplication.Companion.getInstance().getTaboolaSessionToken();
        this.type = type;
        getRecommendationsTask(sourceArticle);
    }

    /**
     * A listener plus a missing config or empty key gets an immediate null result. With no
     * listener, the request is sent anyway.
     */
    public void getRecommendationsTask(Object sourceArticle) {
        if ((this.mListener != null) && (this.remoteConfig == null || TextUtils.isEmpty(this.remoteConfig.getConfig().getTaboolaApiKey()))) {
            this.mListener.onRecommendationsReceived(null);

        } else {
            new GetRecommendations().execute(sourceArticle);
        }

    }

    /**
     * Same as the Article overload, but the source is a URL string. The single-argument call
     * resolves to the Object overload.
     */
    public void getRecommendationsTask(String articleUrl, RaccomandationType type) {
        sessionTocken = RepApplication.Companion.getInstance().getTaboolaSessionToken();
        this.type = type;
        getRecommendationsTask(articleUrl);
    }

    public void notifyClickTask(String callbackUrl) {
        new NotifyClick().execute(callbackUrl);
    }

    public void notifyVisibleTask(TaboolaResponse response) {
        new NotifyVisible().execute(response);
    }

    /**
     * Width in pixels taken from the display size's x.
     */
    public static long getTaboolaImgWidth(Context context) {
        return (long) Utils.Companion.getDisplaySize(context).x;

    }

    // 16:9 aspect ratio
    public static long getTaboolaImgHeight(Context context) {
        // Integer division runs first, so a 1080-pixel width gives 9720 / 16 = 607, not 608.
        return Math.round((9 * getTaboolaImgWidth(context) / 16));

    }

    class GetRecommendations {


        /**
         * An Article supplies its content URL, and a String is used as the URL itself. Any other
         * object leaves the URL as "".
         */
        protected void execute(Object sourceObject) {
            String sourceURL = "";
            if (sourceObject instanceof Article) {
                sourceURL = ((Article) sourceObject).getContentUrl();

            }

            if (sourceObject instanceof String) {
                sourceURL = (String) sourceObject;

            }
            // An exception while building or enqueueing the call, for example a null position,
            // sourceType or type, is caught. It reaches the listener as a null result.
            try {
                NetworkManager mNetworkManager = new NetworkManager(context);
                mNetworkManager.getTaboolaServices()
                        .getRecommendationsForSourceType(apiKey, AppTypes.MOBILE.getValue(), count, imageWidth, imageHeight, type.getValue(), false, WebTrekkUtils.Companion.getArticleId(sourceURL), position.getValue(), sourceType.getValue(), sourceURL, sessionTocken)
                        .enqueue(new Callback<TaboolaResponse>() {
                            @Override
                            public void onResponse(Call<TaboolaResponse> call, Response<TaboolaResponse> response) {
                                if (response.isSuccessful() && response.body() != null) {
                                    // Storing the returned token lets the next typed request
                                    // continue the same session.
                                    RepApplication.Companion.getInstance().setTaboolaSessionToken(response.body().getSessionTocken());
                                    if (TaboolaManager.this.mListener != null) {
                                        TaboolaManager.this.mListener.onRecommendationsReceived(response.body());
                                    }
                                } else {
                                    // An unsuccessful response or an empty body is reported as
                                    // null, the same as a failure.
                                    if (mListener != null) {
                                        TaboolaManager.this.mListener.onRecommendationsReceived(null);
                                    }
                                }


                            }

                            @Override
                            public void onFailure(Call<TaboolaResponse> call, Throwable t) {
                                // A network failure also reports null, so the listener only ever
                                // gets a full body or null.
                                if (TaboolaManager.this.mListener != null) {
                                    TaboolaManager.this.mListener.onRecommendationsReceived(null);
                                }
                            }
                        });
            } catch (Exception e) {
                if (mListener != null) {
                    mListener.onRecommendationsReceived(null);
                }
            }
        }

    }

    /**
     * Static, so it uses the application context and the static apiKey. Only the first response's
     * id and token are sent. The result and any errors are ignored.
     */
    static class NotifyVisible {
        protected void execute(TaboolaResponse... params) {
            try {
                NetworkManager mNetworkManager = new NetworkManager(RepApplication.Companion.getInstance());
                mNetworkManager.getTaboolaServices()
                        .notifyVisible(apiKey, AppTypes.MOBILE.getValue(), params[0].getResponseId(), params[0].getSessionTocken())
                        .enqueue(new Callback<TaboolaResponse>() {

                            @Override
                            public void onResponse(Call<TaboolaResponse> call, Response<TaboolaResponse> response) {
                            }

                            @Override
                            public void onFailure(Call<TaboolaResponse> call, Throwable t) {
                            }
                        });
            } catch (Exception ex) {

            }
        }
    }

    /**
     * Passes the callback URL to the click endpoint using the outer context. The result and any
     * exception are ignored.
     */
    class NotifyClick {

        protected void execute(String... params) {
            try {
                NetworkManager mNetworkManager = new NetworkManager(context);
                mNetworkManager.getTaboolaServices().notifyClick(params[0])
                        .enqueue(new Callback<Response<Object>>() {

                            @Override
                            public void onResponse(Call<Response<Object>> call, Response<Response<Object>> response) {
                            }

                            @Override
                            public void onFailure(Call<Response<Object>> call, Throwable t) {
                            }
                        });

            } catch (Exception ex) {

            }
        }
    }

    /**
     * Called once per request with the response body, or with null on any failure or skipped
     * request.
     */
    public interface TaboolaListener {
        void onRecommendationsReceived(TaboolaResponse response);
    }


}
