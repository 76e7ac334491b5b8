/*
 * Turns a deep-link string into a NavigationRequest: resolveLink normalises the text, splits it on
 * "/" into key:value segments and picks a rule by which keys are present, with buildDetailTarget
 * and buildGroupTarget choosing a target activity from the launcher row's moduletypeid.
 * extractLauncherId and isLauncherLink apply a narrower, case-sensitive check for a link made of a
 * single launcherId segment. ParsedLink repeats the normalisation to expose the launcher and
 * detail ids, then delegates to resolveLink for its result. All methods are static and keep no
 * state.
 */
package com.melvovio.app.utils;

import android.content.Context;
import android.content.Intent;

import com.melvovio.app.loopdcontainer.LoopdAccessCodeActivity;
import com.melvovio.app.utils.NavigationUtils.NavigationRequest;

import app.database.AppDatabase;
import inbox.LoginManager;
import appsettings.AppPrefs;

public class DeepLinkRouter {


    /**
     * Returns null for a null context or link, or when no rule matches. Precedence: an access code
     * wins over every other key; a launcher id alone opens the launcher; with a detail id it goes
     * to the detail builder before any group id or tab is looked at; then group, then tab. A
     * builder's null is returned as is, so a link with both a detail id and a tab never falls back
     * to the tab rule.
     */
    public static NavigationRequest resolveLink(final Context context, final String link) {

        if (context == null || link == null) {
            return null;
        }

        // The returned instance is not kept; the static AppDatabase lookups in the builders run
        // after this call.
        AppDatabase.getInstance(context);

        String path = link;
        // This check and the ones below are case-sensitive because lowercasing happens only
        // afterwards, so "PATH:" or an upper-case scheme is left in place.
        if (path.startsWith("path:")) {
            path = path.substring("path:".length());

        }

        // Only one leading slash is removed, and a lone "/" is kept.
        if (path.startsWith("/") && path.length() > 1) {
            path = path.substring(1);
        }

        boolean isLoopdevent = path.startsWith("loopdevents://");
        if (isLoopdevent) {
            // replace removes every occurrence of the scheme text, not only the leading one.
            path = path.replace("loopdevents://", "");
        }

        // Make it case insensitive
        path = path.toLowerCase();


        // Because the whole string was lowercased, ids come out lowercased too:
        // "path:/launcherId:12/detailId:AB" gives launcherId "12" and detailId "ab".
        String[] pathArray = splitPath(path);

        String accessCode = null;
        String launcherId = null;
        String groupId = null;
        String detailId = null;
        String tab = null;

        // A repeated key keeps its last value, and a segment without a colon becomes the tab, last
        // one winning; segments with an unknown key:value are ignored. replace strips each
        // occurrence of the key text inside the segment, not just the prefix.
        for (final String singlePath : pathArray ) {
            if (singlePath.startsWith("accesscode:")) {
                accessCode = singlePath.replace("accesscode:", "");
            } else if (singlePath.startsWith("launcherid:")) {
                launcherId = singlePath.replace("launcherid:", "");
            } else if (singlePath.startsWith("groupid:")) {
                groupId = singlePath.replace("groupid:", "");
            } else if (singlePath.startsWith("detailid:")) {
                detailId = singlePath.replace("detailid:", "");
            } else if (!singlePath.contains(":")){
                tab = singlePath;
            }
        }

        if (accessCode != null) {
            // Access-code links ignore every other key; the code travels as the "accessCode" extra
            // and no title is set.
            final Intent intent = new Intent(context, LoopdAccessCodeActivity.class);
            intent.putExtra("accessCode", accessCode);
            return new NavigationRequest(intent, LoopdAccessCodeActivity.class.getCanonicalName(), null);
        }
        // Taken only when the launcher id is the sole recognised segment.
        if (launcherId != null && accessCode == null && groupId == null && detailId == null && tab == null) {
            return AppInfo.getLauncherRequest(context, launcherId);
        }

        if (launcherId != null && detailId != null) {
            return buildDetailTarget(context, launcherId, detailId);
        }

        if (launcherId != null && groupId != null) {
            return buildGroupTarget(context, launcherId, groupId);
        }

        if (launcherId != null && tab != null) {
            // handle exact tab request!
            NavigationRequest launcherRequest = AppInfo.getLauncherRequest(context, launcherId);
            if (launcherRequest != null) {
                // result is the same object, so the tab extra is added to the request
                // getLauncherRequest returned; if that request is null, control falls through to
                // return null.
                NavigationRequest result = launcherRequest;
                result.intent.putExtra("tab", tab);
                return result;
            }
        }
        return null;
    }


    /**
     * String.split drops trailing empty strings, so "a/b/" gives two segments and "/" gives none,
     * while a leading "/" gives an empty first segment.
     */
    private static String[] splitPath(String path) {
        return path.split("/");
    }

    /**
     * Extracts a launcher ID from a path representing a launcher link.
     *
     * @param  path
     *         The link path.
     *
     * @return                  Returns the launcher id invoked or NULL if the url is
     *                          not a launcher id.
     */
    public static String extractLauncherId(String path) {
        // Unlike resolveLink this neither strips a "path:" prefix nor lowercases, and the key must
        // be spelled "launcherId:" exactly; path must not be null.
        if (path.startsWith("/") && path.length() > 1) {
            path = path.substring(1);
        }

        String[] pathArray = splitPath(path);

        // Accepts exactly one segment that starts with the key: "/launcherId:7" yields "7", while
        // "launcherId:7/x" or "launcherid:7" yields null. The empty-array guard keeps pathArray[0]
        // from being read when the split is empty.
        if (!path.contains(":") || (pathArray.length >= 2) || pathArray.length <= 0 || !pathArray[0].startsWith("launcherId:")) {
            return null;
        }

        String launcherId = pathArray[0].replace("launcherId:", "");
        return launcherId;
    }

    /**
     * Processes a group link returning the right activity for the group.
     *
     * @param context
     *         The context.
     * @param launcherID
     *         The launcher id.
     * @param groupID
     *         The group id.
     *
     */
    private static NavigationRequest buildGroupTarget(final Context context, final String launcherID, final String groupID) {
        String name;

        // The launcher's moduletypeid decides the target; any other type, including a missing one
        // read as "", returns null.
        DataRow baginfo = AppDatabase.getRowWhere("launchers", "id", launcherID);
        String type = baginfo.getOrDefault("moduletypeid", "");
        Intent intent = new Intent();

        String targetActivity = null;
        // Type 54 keeps this preference string as the title; types 2 and 15 replace it with the
        // group's name, falling back to it when the group row has no name.
        String title = AppPrefs.getString("exhibitor_action_categories");

        if (type.equals("54")) {
            intent.putExtra("eventid", baginfo.get("eventid"));
            intent.putExtra("groupid", groupID);
            targetActivity = NavigationUtils.MODULE_54_GROUP;
        }

        String typeid = groupID;
        // A type-54 launcher cannot also match here, so the branches are exclusive; for 2 and 15
        // the group id goes out as "typeid" with "type" set to "parentid".
        if (type.equals("2") || type.equals("15")) {
            name = AppDatabase.getRowWhere("groups", "id", groupID).getOrDefault("name", title);
            title = name;
            intent.putExtra("type", "parentid");
            intent.putExtra("typeid", typeid);
            intent.putExtra("eventid", baginfo.get("eventid"));
            targetActivity = NavigationUtils.GROUP_LIST;
        }

        if (targetActivity == null) {
            return null;
        } else {
            // The Intent holds only extras; the destination travels separately as the
            // targetActivity name.
            return new NavigationRequest(intent, targetActivity, title);
        }
    }


    private static NavigationRequest buildDetailTarget(final Context context, final String launcherID, final String detailID) {
        // Ids arrive lowercased from resolveLink; empty strings are rejected before any database
        // lookup.
        if (launcherID.equals("") || detailID.equals("")) {
            return null;
        }


        DataRow baginfo = AppDatabase.getRowWhere("launchers", "id", launcherID);
        String typeid = baginfo.getOrDefault("moduletypeid", "");
        String name;
        String targetActivity = null;
        // Every branch starts from the "id" extra; some add more, and branch 107 writes the same
        // value again.
        Intent intent = new Intent();
        intent.putExtra("id", detailID);

        // Default title for every type; only the 107 branch swaps in the session title preference.
        name = AppPrefs.getString("exhibitor_title_detail");

        if (typeid.equals("1")) {
            targetActivity = NavigationUtils.DB_DETAIL;
            intent.putExtra("showDataFromDB", true);
        } else if (typeid.equals("2")) {
            targetActivity = NavigationUtils.MODULE_2_DETAIL;

        } else if (typeid.equals("10")) {
            targetActivity = NavigationUtils.SESSION_DETAIL;

        } else if (typeid.equals("14")) {
            targetActivity = NavigationUtils.MODULE_14_DETAIL;

        } else if (typeid.equals("15")) {

            targetActivity = NavigationUtils.GENERIC_DETAIL;

        } else if (typeid.equals("19")) {
            targetActivity = NavigationUtils.MODULE_19_DETAIL;

        } else if (typeid.equals("21")) {
            // Type 21 chooses event detail or app detail by whether the launcher row has an
            // eventid.
            if (baginfo.has("eventid")) {
                targetActivity = NavigationUtils.EVENT_DETAIL;
            } else {
                targetActivity = NavigationUtils.APP_DETAIL;
            }


        } else if (typeid.equals("24")) {
            targetActivity = NavigationUtils.GENERIC_DETAIL;

        } else if (typeid.equals("25")) {
            targetActivity = NavigationUtils.GENERIC_DETAIL;

        } else if (typeid.equals("26")) {
            targetActivity = NavigationUtils.EVENT_DETAIL;

        } else if (typeid.equals("27")) {
            targetActivity = NavigationUtils.GENERIC_DETAIL;

        } else if (typeid.equals("30")) {
            targetActivity = NavigationUtils.EVENT_DETAIL;

        } else if (typeid.equals("31")) {
            targetActivity = NavigationUtils.APP_DETAIL;

        } else if (typeid.equals("40")) {
            targetActivity = NavigationUtils.MODULE_40_DETAIL;

        } else if ((typeid.equals("50")) &&
                AppDatabase.countWhere("launchers", "moduletypeid", "48") == 0
                || typeid.equals("51")
                || typeid.equals("52")) {

            // Because && binds tighter than ||, the condition reads (50 and no launcher of type
            // 48) or 51 or 52: a type-50 launcher reaches generic detail only while no type-48
            // launcher exists, otherwise it matches no later branch and returns null, whereas 51
            // and 52 always land here.
            targetActivity = NavigationUtils.GENERIC_DETAIL;

        } else if (typeid.equals("54")) {
            targetActivity = NavigationUtils.MODULE_54_DETAIL;

        } else if ("103".equals(typeid)) {
            // Type 103 sends the detail id twice, as "id" and as "KEY_EXTRA_DATA", plus the
            // launcher's eventid.
            intent.putExtra("eventid", baginfo.get("eventid"));
            intent.putExtra("KEY_EXTRA_DATA", detailID);
            targetActivity = NavigationUtils.EXTRA_DATA_DETAIL;

        } else if ("95".equals(typeid)) {
            // Type 95 shares the session detail screen with type 10 but also passes the launcher's
            // eventid.
            intent.putExtra("eventid", baginfo.get("eventid"));
            targetActivity = NavigationUtils.SESSION_DETAIL;

        } else if ("102".equals(typeid)) {
            if (!StringUtil.isBlankOrNull(detailID)) {
                intent.putExtra("questionid", detailID);
                // The event id here comes from EventManager, not from the launcher row as in the
                // other branches.
                intent.putExtra("eventid", EventManager.getInstance().getEventId());
                // The role stays attendee unless a registrant with an id has reg_roles; then its
                // first comma-separated entry is used: "speaker,attendee" gives "speaker", while
                // ",speaker" gives an empty first entry and falls back to attendee.
                String role = Constants.roleAttendee;
                DataRow registrant = LoginManager.getRegistrant(context);
                if ((registrant != null) && registrant.has("id")) {
                    String registrantRole = registrant.get("reg_roles");
                    if (!StringUtil.isBlankOrNull(registrantRole)) {
                        String[] roles = registrantRole.split(",");
                        if (roles != null) {
                            role = roles[0];
                        }
                        if (StringUtil.isBlankOrNull(role)) {
                            role = Constants.roleAttendee;
                        }
                    }
                }
                intent.putExtra("registrant_role", role);
                // If detailID is blank this branch leaves targetActivity null, so the method
                // returns null.
                targetActivity = NavigationUtils.QUESTION_DETAIL;


            }

        } else if ("107".equals(typeid)) {
            //Session module type id
            if (!StringUtil.isBlankOrNull(detailID)) {
                intent.putExtra("id", detailID);
                // Type 107 marks the screen as opened from the agenda, with myagenda "0".
                intent.putExtra("isFromAgenda", true);
                intent.putExtra("myagenda","0");
                name = AppPrefs.getString("session_title_detail");
                targetActivity = NavigationUtils.SESSION_DETAIL;

            }
        }

        if (targetActivity == null) {
            return null;
        } else {
            return new NavigationRequest(intent, targetActivity, name);
        }
    }

    /**
     * Returns value with a fixed literal appended; nothing else is changed.
     */
    public static String appendLongSuffix(final String value) {
        return value + "g4REtLVkc4PQo=";
    }

    /**
     * Same as appendLongSuffix with a shorter fixed literal.
     */
    public static String appendShortSuffix(final String value) {
        return value + "LDU5jZ0=";
    }

    /**
     * Package-visible entry to splitPath, used by ParsedLink.
     */
    static String[] splitPathSegments(final String path) {
        return splitPath(path);
    }

    /**
     * Boolean twin of extractLauncherId with the same rules: no "path:" stripping, no lowercasing,
     * exact "launcherId:" key and exactly one segment; "/launcherId:7" is true, "/launcherId:7/x"
     * false.
     */
    public static boolean isLauncherLink(final String path) {
        String newPath = path;
        if (newPath.startsWith("/") && newPath.length() > 1) {
            newPath = newPath.substring(1);
        }

        String[] pathArray = splitPath(newPath);

        if (!newPath.contains(":") || (pathArray.length >= 2) || pathArray.length <= 0) {
            return false;
        }

        return pathArray[0].startsWith("launcherId:");
    }

    /**
     * Holds one link's normalised path, its launcher and detail ids, and the NavigationRequest
     * from resolveLink, all computed once in the constructor.
     */
    public static class ParsedLink {

        private NavigationRequest result;
        private String path;
        private String launcherId;
        private String detailId;

        /**
         * link must not be null, unlike resolveLink, which returns null for it. The steps mirror
         * resolveLink, so launcherId and detailId are lowercase and stay null when absent.
         */
        public ParsedLink(Context context, String link) {
            if (link.startsWith("path:")) {
                link = link.substring("path:".length());

            }

            if (link.startsWith("/") && link.length() > 1) {
                link = link.substring(1);
            }

            boolean isLoopdevent = link.startsWith("loopdevents://");
            if (isLoopdevent) {
                link = link.replace("loopdevents://", "");
            }

            // Make it case insensitive
            link = link.toLowerCase();
            this.path = link;

            String[] pathArray = splitPathSegments(link);

            for (final String currentPath : pathArray ) {
                if (currentPath.startsWith("accesscode:")) {
                    currentPath.replace("accesscode:", "");
                } else if (currentPath.startsWith("launcherid:")) {
                    this.launcherId = currentPath.replace("launcherid:", "");
                } else if (currentPath.startsWith("groupid:")) {
                    currentPath.replace("groupid:", "");
                } else if (currentPath.startsWith("detailid:")) {
                    this.detailId = currentPath.replace("detailid:", "");
                } else {
                    boolean noColon = !currentPath.contains(":");
                }
            }
            // resolveLink receives the already normalised path and normalises it again; the
            // context null check happens only there, so a null context gives a null result.
            result = resolveLink(context, path);
        }

        public String getDetailId() {
            return detailId;
        }

        public String getLauncherId() {
            return launcherId;
        }

        /**
         * May be null when no routing rule matched.
         */
        public NavigationRequest getResult() {
            return result;
        }
    }

}
