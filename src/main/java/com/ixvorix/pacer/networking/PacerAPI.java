/*
 * Static entry point that turns each app action into an HTTP request against the backend and
 * reports the outcome only through the OnWebApiListener it is given. Each public call builds one
 * of three kinds of body: URL-encoded form pairs, a JSON string, or a multipart form with optional
 * image. It then hands that body to a doGet/doPost/doPut/doDelete helper, which prefixes the route
 * with the fixed version-2 base URL and fires a BaseWebApi request. saveCookies and restoreCookies
 * move the BaseWebApi cookies into and out of a Bundle using one shared key scheme. Calls that
 * send the user id read it from User.getAuthenticatedUser(), which must return a user when they
 * run.
 */
package com.ixvorix.pacer.networking;

import android.content.Context;
import android.os.Bundle;

import com.ixvorix.pacer.model.Run;
import com.ixvorix.pacer.model.User;
import com.ixvorix.pacer.utils.MyLog;

import java.io.Serializable;
import java.io.UnsupportedEncodingException;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Set;

import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.cookie.Cookie;
import org.apache.http.entity.StringEntity;
import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.ByteArrayBody;
import org.apache.http.entity.mime.content.StringBody;
import org.apache.http.impl.cookie.BasicClientCookie;
import org.apache.http.message.BasicNameValuePair;

public class PacerAPI {
    /**
     * Log tag for the cookie save and restore messages.
     */
    private static final String TAG = "PacerAPI";
    // Form and multipart text goes as UTF-8, which the server reads.
    private static final Charset UTF_8 = Charset.forName("UTF-8");

    /**
     * Takes a complete URL rather than a route and wraps an anonymous WebApi subclass whose
     * onSuccess and onFailed just forward to the listener; hasNewNotifications is its only caller
     * here.
     */
    private static void getRawResponse(Context context, String absoluteUrl, final OnWebApiListener listener) {
        new WebApi(context, absoluteUrl, 10000L) {
            @Override
            public void onSuccess(Object response, String rawResponse) {
                listener.onSuccess(response, rawResponse);
            }

            @Override
            public void onFailed(String reason) {
                listener.onFailed(reason);
            }
        }.get();

    }

    /**
     * Like doGet but the URL is used exactly as given, with no base prefix, so it can reach hosts
     * outside the API.
     */
    private static void doGetExternalUrl(Context context, String absoluteUrl, final OnWebApiListener listener) {
        BaseWebApi webApi = new BaseWebApi(context, absoluteUrl, listener);
        webApi.get();
    }

    /**
     * Flattens every cookie into three map entries: name to value, name_domain to domain and
     * name_path to path. For example, a cookie sid on domain d with path / gives the keys sid,
     * sid_domain and sid_path. Only these four fields are kept; expiry and the other cookie
     * attributes are not stored.
     */
    public static void saveCookies(Context context, Bundle bundle) {
        // This instance has no URL and is created only to reach the cookie list through
        // getCookies.
        BaseWebApi baseApi = new BaseWebApi(context);
        List<Cookie> cookies = baseApi.getCookies();
        HashMap<String, String> mapCookie = new HashMap<>();
        for (Cookie cookie : cookies) {
            mapCookie.put(cookie.getName(), cookie.getValue());
            mapCookie.put(cookie.getName() + "_domain", cookie.getDomain());
            mapCookie.put(cookie.getName() + "_path", cookie.getPath());

            MyLog.w(TAG, "trying to save cookie[" + cookie.getName() + "]");
        }
        // HashMap is Serializable, so the whole map fits in one Bundle entry; the "cookie" key
        // must match the one restoreCookies reads.
        bundle.putSerializable("cookie", mapCookie);
    }

    /**
     * Reverses saveCookies: for each base cookie name it rebuilds a BasicClientCookie from the
     * value plus its _domain and _path companions, then installs the list on BaseWebApi.
     */
    public static void restoreCookies(Context context, Bundle bundle) {
        BaseWebApi baseApi = new BaseWebApi(context);

        Serializable serializable = bundle.getSerializable("cookie");
        // A missing entry or a value of another type restores nothing and leaves the current
        // cookies untouched.
        if (serializable != null && serializable instanceof HashMap) {
            HashMap<String, String> cookiesValues = (HashMap<String, String>) serializable;
            Set<String> keys = cookiesValues.keySet();
            List<Cookie> cookies = new ArrayList<>();
            for (String key : keys) {
                // Companion keys are skipped so each cookie is built once, from its base name;
                // sid_domain, for example, is not a cookie but is read while building sid.
                if (!key.contains("_domain") && !key.contains("_path")) {
                    BasicClientCookie cookie = new BasicClientCookie(key, cookiesValues.get(key));
                    cookie.setDomain(cookiesValues.get(key + "_domain"));
                    cookie.setPath(cookiesValues.get(key + "_path"));
                    MyLog.w(TAG, "trying to restore cookie[" + key + "]");
                    cookies.add(cookie);
                }
            }
            baseApi.setCookies(cookies);
        }
    }

    /**
     * Sends the pairs as a UTF-8 URL-encoded form body; the route is appended to the base, so
     * "signin" becomes the base URL followed by signin.
     */
    public static void doPost(Context context, String route, List<NameValuePair> nameValues, final OnWebApiListener listener) {
        String absoluteUrl = "https://api.runner.example/api/v2/" + route;
        BaseWebApi webApi = new BaseWebApi(context, absoluteUrl, listener);
        UrlEncodedFormEntity contentEntity = null;
        try {
            contentEntity = new UrlEncodedFormEntity(nameValues, "UTF-8");
        } catch (UnsupportedEncodingException e) {

            e.printStackTrace();
        }


        webApi.post(contentEntity);
    }

    /**
     * Posts a prebuilt JSON text as the body, labelled application/json so the server parses it as
     * JSON rather than as form fields.
     */
    public static void doPostStringEntity(Context context, String route, String contentJson, final OnWebApiListener listener) {
        String absoluteUrl = "https://api.runner.example/api/v2/" + route;
        BaseWebApi webApi = new BaseWebApi(context, absoluteUrl, listener);
        StringEntity contentEntity = null;
        try {
            contentEntity = new StringEntity(contentJson);
            contentEntity.setContentType("application/json");
        } catch (UnsupportedEncodingException e) {

            e.printStackTrace();
        }

        webApi.post(contentEntity);
    }

    /**
     * Multipart overload used by the sign-up and profile calls, which carry an optional image plus
     * text fields.
     */
    public static void doPost(Context context, String route, MultipartEntity contentEntity, final OnWebApiListener listener) {
        String absoluteUrl = "https://api.runner.example/api/v2/" + route;
        BaseWebApi webApi = new BaseWebApi(context, absoluteUrl, listener);
        webApi.post(contentEntity);
    }

    /**
     * Body-less GET on a route under the same base URL as the POST helpers.
     */
    public static void doGet(Context context, String route, final OnWebApiListener listener) {
        String absoluteUrl = "https://api.runner.example/api/v2/" + route;
        BaseWebApi webApi = new BaseWebApi(context, absoluteUrl, listener);
        webApi.get();
    }
    /**
     * Body-less PUT; cancelProfile is the only caller here.
     */
    public static void doPut(Context context, String route, final OnWebApiListener listener) {
        String absoluteUrl = "https://api.runner.example/api/v2/" + route;
        BaseWebApi webApi = new BaseWebApi(context, absoluteUrl, listener);
        webApi.put();
    }

    /**
     * Body-less DELETE; deleteRun is the only caller here.
     */
    public static void doDelete(Context context, String route, final OnWebApiListener listener) {
        String absoluteUrl = "https://api.runner.example/api/v2/" + route;
        BaseWebApi webApi = new BaseWebApi(context, absoluteUrl, listener);
        webApi.delete();
    }

    /**
     * Email-and-password sign-in, sent as form fields email and password to the signin route.
     */
    public static void login(Context context, String userName, String password, final OnWebApiListener listener) {
        List<NameValuePair> nameValues = new ArrayList<>();
        nameValues.add(new BasicNameValuePair("email", userName));
        nameValues.add(new BasicNameValuePair("password", password));
        doPost(context, "signin", nameValues, listener);
    }

    /**
     * Token-based sign-in: this overload posts only a token field, and to the login route rather
     * than signin.
     */
    public static void login(Context context, String token, final OnWebApiListener listener) {
        List<NameValuePair> nameValues = new ArrayList<>();
        nameValues.add(new BasicNameValuePair("token", token));
        doPost(context, "login", nameValues, listener);
    }

    /**
     * Social sign-in that posts the provider access token, the provider user id as uid, and the
     * email to sociallogin.
     */
    public static void loginFacebook(Context context, String accessToken, String id, String email, final OnWebApiListener listener) {
        List<NameValuePair> nameValues = new ArrayList<>();
        nameValues.add(new BasicNameValuePair("token", accessToken));
        nameValues.add(new BasicNameValuePair("uid", id));
        nameValues.add(new BasicNameValuePair("email", email));
        doPost(context, "sociallogin", nameValues, listener);
    }

    /**
     * Builds a multipart sign-up form in which every field sits under the [user] prefix, and the
     * avatar part is added only when image is non-null. Text fields are encoded as UTF-8, and
     * accept is sent as the literal text true or false. fbuid and fbtoken are added only when
     * non-null and non-empty, so a plain email sign-up leaves them out.
     */
    public static void signUp(Context context, String facebookToken, String facebookId, String name, String email, String password, String contact, String country, String gender, String date, byte[] image, boolean isAcceptTerms, final OnWebApiListener listener) {
        try {
            MultipartEntity contentEntity = new MultipartEntity(HttpMultipartMode.BROWSER_COMPATIBLE);
            if (image != null) {
                ByteArrayBody bab = new ByteArrayBody(image, "attachment.jpg");
                contentEntity.addPart("[user]avatar", bab);
            }
            contentEntity.addPart("[user]name", new StringBody(name, UTF_8));
            contentEntity.addPart("[user]email", new StringBody(email, UTF_8));
            contentEntity.addPart("[user]phone", new StringBody(contact, UTF_8));
            contentEntity.addPart("[user]birthdate", new StringBody(date, UTF_8));
            contentEntity.addPart("[user]gender", new StringBody(gender, UTF_8));
            contentEntity.addPart("[user]country", new StringBody(country, UTF_8));
            contentEntity.addPart("[user]password", new StringBody(password, UTF_8));
            contentEntity.addPart("[user]accept", new StringBody(isAcceptTerms?"true":"false"));

            if(facebookId!=null && !facebookId.equals(""))
                contentEntity.addPart("fbuid", new StringBody(facebookId));
            if(facebookToken!=null && !facebookToken.equals(""))
                contentEntity.addPart("fbtoken", new StringBody(facebookToken));
            doPost(context, "signup", contentEntity, listener);
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
    }

    /**
     * Staff sign-up sends company, branch and optional department instead of phone, birthdate,
     * gender, country and password. It posts to the same signup route, so the server tells the
     * variants apart by the fields present.
     */
    public static void signUpStaff(Context context,String facebookToken, String facebookId, String name, String email, String company, String branch,String department, byte[] image, boolean isAcceptTerms, final OnWebApiListener listener) {
        try {
           MultipartEntity contentEntity = new MultipartEntity(HttpMultipartMode.BROWSER_COMPATIBLE);
            if (image != null) {
                ByteArrayBody bab = new ByteArrayBody(image, "attachment.jpg");
                contentEntity.addPart("[user]avatar", bab);
            }
            contentEntity.addPart("[user]name", new StringBody(name, UTF_8));
            contentEntity.addPart("[user]email", new StringBody(email, UTF_8));
            contentEntity.addPart("[user]company", new StringBody(company, UTF_8));
            contentEntity.addPart("[user]branch", new StringBody(branch, UTF_8));
            contentEntity.addPart("[user]accept", new StringBody(isAcceptTerms?"true":"false"));
            // An empty or null department is left out entirely rather than sent as an empty field.
            if(department!=null && !department.equals(""))
                contentEntity.addPart("[user]department", new StringBody(department, UTF_8));


            if(facebookId!=null && !facebookId.equals(""))
                contentEntity.addPart("fbuid", new StringBody(facebookId));
            if(facebookToken!=null && !facebookToken.equals(""))
                contentEntity.addPart("fbtoken", new StringBody(facebookToken));

            doPost(context, "signup", contentEntity, listener);
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
    }

    /**
     * Agent sign-up sends company and password but no phone, birthdate, gender or country, again
     * to the shared signup route.
     */
    public static void signUpAgent(Context context, String facebookToken, String facebookId, String name, String email, String company, String password, byte[] image, boolean isAcceptTerms, final OnWebApiListener listener) {
        try {
            MultipartEntity contentEntity = new MultipartEntity(HttpMultipartMode.BROWSER_COMPATIBLE);
            if (image != null) {
                ByteArrayBody bab = new ByteArrayBody(image, "attachment.jpg");
                contentEntity.addPart("[user]avatar", bab);
            }
            contentEntity.addPart("[user]name", new StringBody(name, UTF_8));
            contentEntity.addPart("[user]email", new StringBody(email, UTF_8));
            contentEntity.addPart("[user]company", new StringBody(company, UTF_8));
            contentEntity.addPart("[user]password", new StringBody(password, UTF_8));
            contentEntity.addPart("[user]accept", new StringBody(isAcceptTerms?"true":"false"));


            if(facebookId!=null && !facebookId.equals(""))
                contentEntity.addPart("fbuid", new StringBody(facebookId));
            if(facebookToken!=null && !facebookToken.equals(""))
                contentEntity.addPart("fbtoken", new StringBody(facebookToken));

            doPost(context, "signup", contentEntity, listener);
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
    }

    // Values starting with '{' are embedded as raw JSON, all others are quoted as strings.
    private static String jsonFromNameValuePairs(List<NameValuePair> nameValues) {
        StringBuilder sb = new StringBuilder("{");
        for (NameValuePair nameValue : nameValues) {
            if (!nameValue.getValue().toString().startsWith("{")) {
                sb.append("\"");
                sb.append(nameValue.getName());
                sb.append("\":\"");
                sb.append(nameValue.getValue());
                sb.append("\"");
                sb.append(",");
            } else {
                sb.append("\"");
                sb.append(nameValue.getName());
                sb.append("\":");
                sb.append(nameValue.getValue());
                sb.append(",");
            }

        }
        sb.deleteCharAt(sb.length() - 1);
        sb.append("}");
        return sb.toString();
    }

    /**
     * Password-reset request that sends only the email to restore.json.
     */
    public static void forgetPassword(Context context, String email, OnWebApiListener listener) {
        List<NameValuePair> nameValues = new ArrayList<>();
        nameValues.add(new BasicNameValuePair( "email", email));
        doPost(context, "restore.json", nameValues, listener);
    }

    /**
     * Sent as a POST with the current user's id in the form body rather than as a GET.
     */
    public static void getNotifications(Context context, final OnWebApiListener listener) {
        List<NameValuePair> nameValues = new ArrayList<>();
        nameValues.add(new BasicNameValuePair("user", User.getAuthenticatedUser().getId()));
        doPost(context, "notifications.json", nameValues, listener);
    }
     /**
      * Same shape as getNotifications: the user id goes in a POST form to badges.json.
      */
     public static void getBadges(Context context, final OnWebApiListener listener) {
        List<NameValuePair> nameValues = new ArrayList<>();
        nameValues.add(new BasicNameValuePair("user", User.getAuthenticatedUser().getId()));
        doPost(context, "badges.json", nameValues, listener);
    }

    /**
     * Serialises the runs with Run.convertToJson and posts them as one JSON body to runs.json.
     */
    public static void uploadRun(Context context, List<Run> runs, OnWebApiListener listener) {
        doPostStringEntity(context, "runs.json", Run.convertToJson(runs), listener);
    }
    /**
     * Array overload with the same route and JSON serialisation as the List form.
     */
    public static void uploadRun(Context context, Run[] runs, OnWebApiListener listener) {
        doPostStringEntity(context, "runs.json", Run.convertToJson(runs), listener);
    }

    public static void getAllChallenges(Context context, OnWebApiListener listener) {
        doGet(context, "challenges/list.json", listener);
    }

    /**
     * The challenge id is used twice, in the path and in the form body; for id 7 the route is
     * challenges/join/7.json with id=7 posted.
     */
    public static void acceptChallenge(Context context, String challengeId, OnWebApiListener listener) {
        List<NameValuePair> nameValues = new ArrayList<>();
        nameValues.add(new BasicNameValuePair("id", challengeId));
        doPost(context, "challenges/join/" + challengeId + ".json", nameValues, listener);
    }

    /**
     * Posts the current user's id to friends.json to fetch that user's friends.
     */
    public static void getFriends(Context context, final OnWebApiListener listener) {
        List<NameValuePair> nameValues = new ArrayList<>();
        nameValues.add(new BasicNameValuePair("user", User.getAuthenticatedUser().getId()));
        doPost(context, "friends.json", nameValues, listener);
    }
    /**
     * The friend id is placed in the path, so friend 12 gives activity/12.json.
     */
    public static void getUserActivity(Context context, String friendId,final OnWebApiListener listener) {
        doGet(context, "activity/"+friendId+".json", listener);
    }

    public static void getActivities(Context context, final OnWebApiListener listener) {
        doGet(context, "activity.json", listener);
    }

    /**
     * Uses PUT with no body on users/cancel, without the .json suffix that most other routes
     * carry.
     */
    public static void cancelProfile(Context context, OnWebApiListener listener){
        doPut(context, "users/cancel", listener);
    }

    /**
     * Profile update posts name, phone, birthdate, gender, country, height and weight, plus an
     * avatar only when image is non-null. It sends no email or password, so those cannot be
     * changed here.
     */
    public static void updateProfile(Context context, String name, String contact,String gender, String country, String birthDate,int height,int weight, byte[] image, OnWebApiListener listener) {
        try {
            MultipartEntity contentEntity = new MultipartEntity(HttpMultipartMode.BROWSER_COMPATIBLE);
            if (image != null) {
                ByteArrayBody bab = new ByteArrayBody(image, "attachment.jpg");
                contentEntity.addPart("[user]avatar", bab);
            }
            contentEntity.addPart("[user]name", new StringBody(name, UTF_8));
            contentEntity.addPart("[user]phone", new StringBody(contact, UTF_8));
            contentEntity.addPart("[user]birthdate", new StringBody(birthDate, UTF_8));
            contentEntity.addPart("[user]gender", new StringBody(gender, UTF_8));
            contentEntity.addPart("[user]country", new StringBody(country, UTF_8));
            // Concatenating with "" writes the int in decimal, so a height of 180 is sent as the
            // text 180.
            contentEntity.addPart("[user]height", new StringBody(height+""));
            contentEntity.addPart("[user]weight", new StringBody(weight+""));
            doPost(context, "profile/update.json", contentEntity, listener);
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
    }

    /**
     * Posts the provider token and uid to fbuid.json to link that account to the signed-in user.
     */
    public static void linkFacebookAccount(Context context, String accessToken, String id,final OnWebApiListener listener) {
        List<NameValuePair> nameValues = new ArrayList<>();
        nameValues.add(new BasicNameValuePair("token", accessToken));
        nameValues.add(new BasicNameValuePair("uid", id));
        doPost(context, "fbuid.json", nameValues, listener);
    }

    /**
     * Fetches the run id list that RunsIdResponse models as NameValue entries.
     */
    public static void getRunIds(Context context, OnWebApiListener listener){
        doGet(context, "runs/list.json", listener);
    }

    /**
     * Fetches one run; id 5 gives the route run/5.json.
     */
    public static void getRunById(Context context, String targetId, OnWebApiListener listener){
        doGet(context, "run/"+targetId+".json", listener);
    }
    /**
     * Deletes the run at run/<id>.json; this shares its path format with getRunById but uses the
     * DELETE method.
     */
    public static void deleteRun(Context context, String id, OnWebApiListener listener){
        doDelete(context, "run/"+ id+".json", listener);
    }
    public static void getDeletedRuns(Context context, OnWebApiListener listener){
        doGet(context, "runs/deleted.json", listener);
    }

    /**
     * Uses the full version-1 URL through getRawResponse instead of the version-2 base that doGet
     * would add.
     */
    public static void hasNewNotifications(Context context, final OnWebApiListener listener) {
        getRawResponse(context, "https://api.runner.example/api/v1/notifications/status.json", listener);
    }

    /**
     * The version check uses an external host with a full URL, so it goes through doGetExternalUrl
     * and skips the API base.
     */
    public static void checkNewVersion(Context context, final OnWebApiListener listener) {
        doGetExternalUrl(context, "http://updates.example/RunApp/AndroidVersion.php", listener);
    }

    /**
     * Posts only the new password, so the server must identify the user from the session cookies.
     */
    public static void changePassword(Context context, String newPassword, OnWebApiListener listener) {
        List<NameValuePair> nameValues = new ArrayList<>();
        nameValues.add(new BasicNameValuePair("password", newPassword));
        doPost(context, "change_pass.json", nameValues, listener);
    }
}
