/*
 * Static holder for the app's persisted registration and service settings, backed by one Config
 * saved under a fixed store name, plus a Registration of server messages that lives only in
 * memory. init must run first, because every other method reads settings. loadServerParams copies
 * a server response into both objects, and applySession derives retryLimit and several flags from
 * a catalog. isValid, isSameModel and needsRegistration then decide whether the stored
 * registration still matches this device and build. Each setter that changes settings calls save,
 * so the store always holds the latest values.
 */
package unnamed;

import java.util.Vector;

public final class AppConfig2
{
    /**
     * Null until init runs; reset and init replace it with a fresh Config.
     */
    private static Config settings;

    /**
     * Never saved; it is rebuilt empty by reset and refilled only by loadServerParams.
     */
    private static Registration registration = new Registration();

    /**
     * Filled from advertFilter by parseKeywords; isKeyword reads it only when the filter is
     * neither "none" nor "all".
     */
    private static final Vector keywords = new Vector();

    public static void init()
    {
        AppConfig2.settings = new Config();
        PersistentStore.load("shazamconfig2", AppConfig2.settings);
        parseKeywords();
    }

    private static void save()
    {
        PersistentStore.save("shazamconfig2", settings);
    }

    public static void reset()
    {
        settings = new Config();
        registration = new Registration();
        // A fresh Config gets beta set when resource flag 773 is on, so the beta check in isValid
        // passes after a reset.
        if (AppConfig.getResources().getBoolean((short)773) && !settings.beta)
        {
            settings.beta = true;
        }
        save();
    }

    public static void markDone()
    {
        settings.visible = true;
        save();
    }

    public static void loadServerParams(ConfigResponse result)
    {
        registration.regMessageText = result.getNonEmpty("messageok");

        registration.messageKo = result.getNonEmpty("messageko");

        registration.upgradeMessage = result.getNonEmpty("upgrade");

        registration.messageUrlY = result.getNonEmpty("messageurly");

        registration.messageUrlN = result.getNonEmpty("messageurln");

        registration.messageUrl = result.getNonEmpty("messageurl");

        registration.regUrl = result.getNonEmpty("regurl");

        // A messageko value short-circuits the update: only visible is set, and the identity
        // fields below are still refreshed and saved.
        if (registration.messageKo != null)
        {
            settings.visible = true;
        }
        else
        {
            settings.visible = false;

            // An existing deviceId is kept; the server guid fills it only the first time.
            if (settings.deviceId == null)
            {
                settings.deviceId = result.getValue("guid");
            }

            settings.regCode = result.getNonEmpty("regcode");

            settings.regWord = result.getNonEmpty("regword");

            String service;
            // The service block runs only when the response names a service, so a response without
            // one keeps the previous URLs, model and createdAt.
            if ((service = result.getNonEmpty("service")) != null)
            {
                settings.serviceName = service;

                settings.portalUrl = result.getNonEmpty("portalurl");

                settings.searchUrl = result.getNonEmpty("searchurl");

                settings.chartUrl = result.getNonEmpty("chart");

                settings.tagListUrl = result.getNonEmpty("taglist");

                settings.recommendationsUrl = result.getNonEmpty("recommendations");

                settings.lyricsSearchByLyricsUrl = result.getNonEmpty("lyricssearchbylyrics");

                settings.trackSearchByLyricsUrl = result.getNonEmpty("tracksearchbylyrics");

                settings.artistSearchUrl = result.getNonEmpty("artistsearch");

                settings.albumSearchUrl = result.getNonEmpty("albumsearch");

                settings.trackSearchUrl = result.getNonEmpty("tracksearch");

                settings.searchMaxResultCount = result.getInt("searchmaxresultcount", 10);

                settings.shareAppSubject = result.getNonEmpty("shareappsubject");

                settings.shareAppMessage = result.getNonEmpty("shareappmessage");

                String twitter;
                // Any non-empty value other than "false" (in any case) enables Twitter; a missing
                // value disables it.
                if (StringUtil.isNotEmpty(twitter = result.getNonEmpty("enabletwitter")))
                {
                    settings.twitterEnabled = !twitter.equalsIgnoreCase("false");
                }
                else
                {
                    settings.twitterEnabled = false;
                }

                int sampleSeconds;
                // Values outside 8..20 fall back to 10: 25 becomes 10, while 8 and 20 are kept.
                if ((sampleSeconds = result.getInt("sampleseconds", 10)) < 8 || sampleSeconds > 20)
                {
                    sampleSeconds = 10;
                }
                settings.sampleSeconds = sampleSeconds;

                settings.model = result.getNonEmpty("model");

                settings.advertFilter =
                    result.getNonEmpty("advertfilter");

                parseKeywords();

                // Start of the seven-day window checked by needsRegistration.
                settings.createdAt = System.currentTimeMillis();
            }
        }

        // These identity values are what isValid later compares with the running device and build.
        settings.serverUrl = AppConfig.getLastServerUrl();

        settings.appVersion = AppConfig.getVersion();

        settings.jarVersion = DeviceInfo.getJarVersion();

        settings.imei = DeviceInfo.getImei();

        settings.imsi = DeviceInfo.getImsi();

        save();
    }

    public static void setDeviceId(TextNode node)
    {
        settings.deviceId = node.getText();
        save();
    }

    public static void applySession(SourceCatalog status)
    {
        // paymentCode stays null when the catalog has no first primary product.
        String code = null;
        ProductInfo product;
        if ((product = status.getFirstPrimary()) != null)
        {
            code = product.getKind();
        }

        // Stays 0 unless the dated "500" branch below is reached.
        long lastCheckedAt = 0L;

        String locale = status.getTitle();

        ChartEntry assignment;
        // Each flag is true when its entry exists and is invalid or has a positive index; a
        // missing entry gives false.
        boolean enabled = (assignment = status.findEntry("500")) != null &&
            (assignment.isInvalid() || assignment.getIndex() > 0);

        ChartEntry billingProvider;
        boolean billing = (billingProvider = status.findEntry("210")) != null &&
            (billingProvider.isInvalid() || billingProvider.getIndex() > 0);

        ChartEntry taxProvider;
        boolean taxExempt = (taxProvider = status.findEntry("220")) != null &&
            (taxProvider.isInvalid() || taxProvider.getIndex() > 0);

        ChartEntry promoProvider;
        boolean promoted = (promoProvider = status.findEntry("230")) != null &&
            (promoProvider.isInvalid() || promoProvider.getIndex() > 0);

        int retryLimit;

        // A catalog with no primary items forces three flags on and gives retryLimit 0; promoted
        // keeps its computed value.
        if (!status.hasPrimaryItems())
        {
            enabled = true;
            taxExempt = true;
            billing = true;
            retryLimit = 0;
        }
        else
        {
            // Checks run in order and the first match wins: secondary items give 4, no content
            // gives 1, no "500" entry gives 6 with extra items or 5 without, an undated entry
            // gives 3, a future date gives 2, and a past date gives 5.
            if (status.hasSecondaryItems())
            {
                retryLimit = 4;
            }
            else if (status.hasNoContent())
            {
                retryLimit = 1;
            }
            else
            {
                ChartEntry primary = status.findEntry("500");
                if (primary == null)
                {
                    retryLimit = status.hasExtraItems() ? 6 : 5;
                }
                else if (primary.getDate() == null)
                {
                    retryLimit = 3;
                }
                else if ((lastCheckedAt = primary.getDate().getTime()) > System.currentTimeMillis())
                {
                    retryLimit = 2;
                }
                else
                {
                    retryLimit = 5;
                }
            }
        }


        settings.retryLimit = retryLimit;

        settings.locale = locale;

        settings.paymentCode = code;

        settings.lastCheckedAt = lastCheckedAt;

        settings.billing = billing;

        settings.taxExempt = taxExempt;

        settings.ready = promoted;

        // setEnabled saves, which also stores all the fields set above.
        setEnabled(enabled);
    }

    private static void parseKeywords()
    {
        if (keywords == null &&
            settings.advertFilter != null)
        {
            return;
        }

        // Cleared first, so a filter of "none" or a null filter leaves the list empty.
        keywords.removeAllElements();

        if (isKeywordsDisabled())
        {
            return;
        }
        else
        {

            String value;
            // A filter without commas is added whole and untrimmed, so "all" is stored too, though
            // isKeyword checks "all" before reading the list.
            if ((value = settings.advertFilter).indexOf(',') < 0)
            {
                keywords.addElement(value);
                return;
            }
            else
            {
                int len = value.length();
                // each pass takes the text up to the next comma, then steps over it
                for (int pos = 0; pos < len; pos++)
                {
                    int start = pos;
                    // Worked case: " a ,b" gives "a" then "b"; a leading comma adds an empty
                    // entry, but a trailing comma adds none, since pos then reaches len.
                    if ((pos = value.indexOf(',', start)) < 0)
                    {
                        pos = len;
                    }

                    String keyword =
                        value.substring(start, pos).trim();
                    keywords.addElement(keyword);
                }
            }
        }
    }

    private static boolean isKeywordsDisabled()
    {
        return (settings.advertFilter == null) ||
            settings.advertFilter.equalsIgnoreCase("none");
    }

    public static boolean isAllKeywords()
    {
        return (settings.advertFilter != null) &&
            settings.advertFilter.equalsIgnoreCase("all");
    }

    public static boolean isKeyword(String match)
    {
        // "-meh-" matches in any letter case before the filter is consulted, even when it is
        // "none".
        if (match.equalsIgnoreCase("-meh-"))
        {
            return true;
        }

        if (isKeywordsDisabled())
        {
            return false;
        }
        else
        {
            if (!isAllKeywords())
            {
                // Vector.contains uses equals, so this lookup is case-sensitive, unlike the
                // special values.
                return keywords.contains(match);
            }
            return true;
        }
    }

    public static void setSent(boolean display)
    {
        // notify ends up false only when display is true, there is no regUrl, and the code/word
        // pair is incomplete.
        settings.notify = !display ||
            registration.regUrl != null ||
            hasRegistration();
        // This flag is the first thing isValid checks.
        settings.registered = true;
        save();
    }

    /**
     * Fails until setSent has run or while any identity field is unset. Any change of server url,
     * app version, IMEI, IMSI, or the beta requirement resets the settings and clears stored data.
     * An IMEI change clears everything; the other changes clear only the chart and the
     * recommendations.
     */
    public static boolean isValid()
    {
        if (!settings.registered)
        {
            return false;
        }
        if (settings.appVersion == null ||
            settings.serverUrl == null ||
            settings.serviceName == null ||
            settings.deviceId == null ||
            settings.jarVersion == null ||
            settings.imei == null ||
            settings.imsi == null)
        {
            return false;
        }
        if (!settings.serverUrl.equalsIgnoreCase(AppConfig.getLastServerUrl()))
        {
            reset();
            AppUtil.clearChart();
            AppUtil.clearRecommendations();
            return false;
        }
        if (!settings.appVersion.equalsIgnoreCase(AppConfig.getVersion()))
        {
            reset();
            AppUtil.clearChart();
            AppUtil.clearRecommendations();
            return false;
        }
        if (!settings.imei.equalsIgnoreCase(DeviceInfo.getImei()))
        {
            reset();
            AppUtil.clearAll();
            return false;
        }
        if (!settings.imsi.equalsIgnoreCase(DeviceInfo.getImsi()))
        {
            reset();
            AppUtil.clearChart();
            AppUtil.clearRecommendations();
            return false;
        }
        if (AppConfig.getResources().getBoolean((short)773) && !settings.beta)
        {
            reset();
            AppUtil.clearChart();
            AppUtil.clearRecommendations();
            return false;
        }
        return true;
    }

    public static boolean isSameModel()
    {
        String model = DeviceInfo.getJarVersion();
        // Compares the stored jar version with the running one; a held messageko also counts as a
        // mismatch.
        if (!settings.jarVersion.equalsIgnoreCase(model))
        {
            return false;
        }
        if (registration.messageKo != null)
        {
            return false;
        }
        return true;
    }

    public static boolean needsRegistration()
    {
        if (settings.visible)
        {
            return true;
        }
        if (!isSameModel())
        {
            return true;
        }
        long now = System.currentTimeMillis();
        // A createdAt in the future means the clock has moved back, and it is treated as stale.
        if (settings.createdAt > now)
        {
            return true;
        }
        // 604800000 ms is seven days, so a service block older than that needs a new registration.
        if (settings.createdAt + 604800000L < now)
        {
            return true;
        }
        return false;
    }

    public static boolean shouldShowAd()
    {
        // Depends on notify from setSent; reviewed is never set in this class.
        return settings.notify && !settings.reviewed;
    }

    public static String getStatusText()
    {
        return settings.locale;
    }

    public static int getSampleSeconds()
    {
        return settings.sampleSeconds;
    }

    public static String getDeviceId()
    {
        return settings.deviceId;
    }

    public static String getServiceName()
    {
        return settings.serviceName;
    }

    public static String getRegCode()
    {
        return settings.regCode;
    }

    public static String getRegWord()
    {
        return settings.regWord;
    }

    public static boolean hasRegistration()
    {
        return (settings.regCode != null) && (settings.regWord != null);
    }

    public static String getModelName()
    {
        if (settings.model != null)
        {
            return settings.model;
        }
        String id = DeviceInfo.getDeviceModel();
        // The resource string 769 replaces "unknown" only when it is non-empty; otherwise
        // "unknown" is returned as is.
        if (id.equalsIgnoreCase("unknown"))
        {
            String module = AppConfig.getResources().getString((short)769);
            if (StringUtil.isNotEmpty(module))
            {
                return module;
            }
        }
        return id;
    }

    public static String getSearchUrl()
    {
        // Empty strings are turned into null, so callers need only a null check; the other query
        // getters below do the same.
        return (settings.searchUrl != null) && (settings.searchUrl.length() > 0) ? settings.searchUrl :
            null;
    }

    public static String getChartUrl()
    {
        return settings.chartUrl;
    }

    public static String getTagListUrl()
    {
        return settings.tagListUrl;
    }

    public static String getRegUrl()
    {
        return registration.regUrl;
    }

    public static boolean hasRecommendations()
    {
        return settings.recommendationsUrl != null;
    }

    public static String getRecommendationsUrl()
    {
        return settings.recommendationsUrl;
    }

    public static long getRecommendationsTrackId()
    {
        return settings.recommendationsTrackId;
    }

    public static void setRecommendationsTrackId(long trackId)
    {
        settings.recommendationsTrackId = trackId;
        save();
    }

    public static boolean canUpgrade()
    {
        return registration.messageKo != null &&
            registration.upgradeMessage != null;
    }

    public static boolean hasMessageOkPair()
    {
        return registration.regMessageText != null && registration.upgradeMessage != null;
    }

    public static boolean hasMessageKo()
    {
        return registration.messageKo != null;
    }

    public static boolean hasRegMessage()
    {
        return registration.regMessageText != null;
    }

    public static boolean hasPortalMessage()
    {
        return registration.messageUrl != null;
    }

    public static String getMessageKo()
    {
        return registration.messageKo;
    }

    public static String getRegMessageText()
    {
        return registration.regMessageText;
    }

    public static String getMessageUrlY()
    {
        return registration.messageUrlY;
    }

    public static String getMessageUrlN()
    {
        return registration.messageUrlN;
    }

    public static String getMessageUrl()
    {
        return registration.messageUrl;
    }

    public static String getUpgradeMessage()
    {
        return registration.upgradeMessage;
    }

    public static void setChartExpiry(long expiry)
    {
        settings.chartExpiry = expiry;
        // An expiry of 0 also clears the save time, so isChartExpired reports expired at once.
        settings.chartSavedAt = expiry == 0L ? 0L : System.currentTimeMillis();
        save();
    }

    public static boolean isChartExpired()
    {
        if (settings.chartSavedAt == 0L)
        {
            return true;
        }
        long now = System.currentTimeMillis();
        // A save time in the future means the clock moved back, and the chart counts as expired.
        if (settings.chartSavedAt > now)
        {
            return true;
        }
        // chartExpiry is an absolute time: saved with now+60000, the chart counts as expired from
        // one minute on.
        if (settings.chartExpiry <= now)
        {
            return true;
        }
        return false;
    }

    public static boolean hasNoChartExpiry()
    {
        return settings.chartExpiry == 0L;
    }

    public static boolean hasPortalUrl()
    {
        return settings.portalUrl != null;
    }

    public static String getPortalUrl()
    {
        return settings.portalUrl;
    }

    public static boolean isEnabled()
    {
        // isEnabled and setEnabled use the locked field.
        return settings.locked;
    }

    public static void setEnabled(boolean eligible)
    {
        settings.locked = eligible;
        save();
    }

    public static boolean isMatchOn()
    {
        return settings.billing;
    }

    public static boolean isFlagG()
    {
        return settings.taxExempt;
    }

    public static boolean isFlagGAlt()
    {
        // Reads the same field as isFlagG.
        return settings.taxExempt;
    }

    public static boolean isFlagA()
    {
        return settings.verified;
    }

    public static void setFlags(boolean autoStart, boolean showConfirmation)
    {
        settings.verified = autoStart;
        settings.pinned = showConfirmation;
        save();
    }

    public static void clearFlagA()
    {
        settings.verified = false;
        save();
    }

    public static boolean isFlagC()
    {
        return settings.pinned;
    }

    public static boolean isStateOne()
    {
        // The isState methods below test retryLimit against the values set in applySession.
        return settings.retryLimit == 1;
    }

    public static boolean isStateZero()
    {
        return settings.retryLimit == 0;
    }

    public static boolean isStateFive()
    {
        return settings.retryLimit == 5;
    }

    public static boolean isStateThree()
    {
        return settings.retryLimit == 3;
    }

    public static boolean isStateFour()
    {
        return settings.retryLimit == 4;
    }

    public static boolean isStateSix()
    {
        return settings.retryLimit == 6;
    }

    public static boolean isTwitterEnabled()
    {
        return settings.twitterEnabled;
    }

    public static String getLyricsQuery()
    {
        return (settings.lyricsSearchByLyricsUrl != null) && (settings.lyricsSearchByLyricsUrl.length() > 0) ? settings.lyricsSearchByLyricsUrl :
            null;
    }

    public static String getTrackLyricsQuery()
    {
        return (settings.trackSearchByLyricsUrl != null) && (settings.trackSearchByLyricsUrl.length() > 0) ? settings.trackSearchByLyricsUrl :
            null;
    }

    public static String getArtistQuery()
    {
        return (settings.artistSearchUrl != null) && (settings.artistSearchUrl.length() > 0) ? settings.artistSearchUrl :
            null;
    }

    public static String getAlbumQuery()
    {
        return (settings.albumSearchUrl != null) && (settings.albumSearchUrl.length() > 0) ? settings.albumSearchUrl :
            null;
    }

    public static String getTrackQuery()
    {
        return (settings.trackSearchUrl != null) && (settings.trackSearchUrl.length() > 0) ? settings.trackSearchUrl :
            null;
    }

    public static String getShareSubject()
    {
        return StringUtil.isNotEmpty(settings.shareAppSubject) ? settings.shareAppSubject :
            null;
    }

    public static String getShareMessage()
    {
        return StringUtil.isNotEmpty(settings.shareAppMessage) ? settings.shareAppMessage :
            null;
    }

    public static boolean canShare()
    {
        // Sharing needs both a non-empty subject and a non-empty message.
        if (getShareMessage() != null)
        {
            if (getShareSubject() != null)
            {
                return true;
            }
        }
        return false;
    }

    public static boolean hasSearch()
    {
        // True when any of the five search URLs is non-empty.
        return (getLyricsQuery() != null) ||
            (getTrackLyricsQuery() != null) ||
            (getArtistQuery() != null) ||
            (getAlbumQuery() != null) ||
            (getTrackQuery() != null);
    }
}
