/*
 * Keeps the logged-in Parse user, its preferences object and the job category list in static
 * fields that every caller shares. initSession takes the Parse SDK's current user, refreshes it
 * synchronously and links the push installation to it. destroySession undoes this: it unsubscribes
 * push, logs out, clears the query cache and shared preferences, and unlinks the installation.
 * Sign-up happens in two steps: doEmailInitSignup builds an unsaved user, updateProfile(Map) fills
 * it locally, and updateProfile() signs it up or saves it. Most accessors dereference currentUser
 * directly, so they need an active session.
 */
package it.drabevan.gogojobo.data;

import com.parse.ParseException;
import com.parse.ParseFile;
import com.parse.ParseInstallation;
import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.parse.ParseUser;

import it.drabevan.gogojobo.chat.pushnotifications.RegistrationIntentService;

import java.util.Date;
import java.util.List;
import java.util.Map;

public class SessionHelper {
    
    /**
     * Loaded once by initPreferences. destroySession does not reset it, so it outlives a logout,
     * unlike currentUser and userPreferences.
     */
    private static List<ParseObject> jobCategoryList;

    public static boolean isSessionActive() {
        return currentUser != null;
    }
    
    public static ParseUser getCurrentUser() {
        return currentUser;
    }
    
    public static ParseObject getUserPreferences() {
        return userPreferences;
    }
    
    /**
     * Push unsubscribe and the installation unlink always run. Logout, clearing the query cache
     * and wiping shared preferences happen only when a user was set. The wipe also resets the
     * welcomeDone flag.
     */
    public static void destroySession() {
        RegistrationIntentService.unsubscribe();
        if(currentUser != null) {
            ParseUser.logOut();
            ParseQuery.clearAllCachedResults();
            App.shPrefs.edit().clear().commit();
        }
        ParseInstallation.getCurrentInstallation().remove("user");
        ParseInstallation.getCurrentInstallation().saveInBackground();
        currentUser = null;
        userPreferences = null;
    }
    
    /**
     * Each value is fetched only while it is still null. A null result is therefore retried on the
     * next call, and later calls cost nothing once both are loaded.
     */
    public static void initPreferences() {
        if(userPreferences == null) {
            userPreferences = ParseHelper.getPreferences();
        }
        if(jobCategoryList == null) {
            jobCategoryList = ParseHelper.getJobCategoryList();
        }
    }
    
    /**
     * The user is refreshed before being tied to the installation. With no cached user, the
     * installation is unlinked instead, so push targeting matches the logged-out state.
     */
    public static void initSession() {
        currentUser = ParseUser.getCurrentUser();
        if(currentUser != null) {
            try {
                SessionHelper.reloadUser(true);
                ParseInstallation.getCurrentInstallation().put("user", currentUser);
                ParseInstallation.getCurrentInstallation().saveInBackground();
            } catch (Exception e) { e.printStackTrace(); }
        } else {
            ParseInstallation.getCurrentInstallation().remove("user");
            ParseInstallation.getCurrentInstallation().saveInBackground();
        }
    }
    
    /**
     * With sync true the call blocks on fetch and ends the session if the server returns no data.
     * With sync false it starts a background fetch and returns at once. Errors are printed, not
     * rethrown, so callers cannot tell that a fetch failed.
     */
    public static void reloadUser(boolean sync) {
        try {
            if(sync) {
                currentUser.fetch();
                if(!currentUser.isDataAvailable())
                    destroySession();
            } else
                currentUser.fetchInBackground();
            
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    
    //TYPE:
    // -1: user not found or server error
    //  5: linked account (authData)
    //  10: email
    public static Integer getUserType(final String email) {
        // Stays null only if building the query throws something other than ParseException.
        // getFirst throws ParseException when no user matches, which gives -1. Answers may come
        // from a cache up to ParseHelper.PARSE_CACHE old.
        Integer userType = null;
        try {
            ParseQuery<ParseUser> query = ParseUser.getQuery();
            query.whereEqualTo("email", email);
            query.setCachePolicy(ParseQuery.CachePolicy.CACHE_ELSE_NETWORK);
            query.setMaxCacheAge(ParseHelper.PARSE_CACHE);
            try {
                // A matched record that carries authData yields 5; one with only email credentials
                // yields 10.
                userType = query.getFirst().has("authData") ? 5 : 10;
            } catch (ParseException e) { 
                userType = -1;
            }
        } catch (Exception e) {}
        
        return userType;
    }
    
    /**
     * Returns true when the reset request succeeds; any ParseException returns false.
     */
    public static boolean doPasswordRecovery(String email) {
        boolean sent = true;
        
        try {
            ParseUser.requestPasswordReset(email);
        } catch (ParseException e) {
            e.printStackTrace();
            sent = false;
        }
        
        return sent;
    }
    
    public static boolean verifyCurrentPassword(String password) {
        boolean verified = false;
        
        try {
            // Checks the password by logging in again with the session user's email; a wrong
            // password throws and leaves false.
            verified = ParseUser.logIn(currentUser.getEmail(), password) != null;
        } catch (Exception e) { e.printStackTrace(); }
        
        return verified;
    }
    
    /**
     * Has three outcomes: true after initSession has run, false when the server answers
     * OBJECT_NOT_FOUND, and null for any other ParseException, so callers can tell a failed login
     * from an error.
     */
    public static Boolean doEmailLogin(String email, String password) {
        Boolean loggedIn = null;
        
        try {
            if (ParseUser.logIn(email, password) != null) {
                SessionHelper.initSession();
                loggedIn = true;
            } else {
                SessionHelper.destroySession();
                loggedIn = false;
            }
        } catch (ParseException e) { 
            if(e.getCode() == ParseException.OBJECT_NOT_FOUND)
                loggedIn = false;
            else {
                e.printStackTrace();
                loggedIn = null;
            }
        }
        
        return loggedIn;
    }
    
    /**
     * The email is also the username. Nothing is sent to the server until updateProfile() signs
     * the user up.
     */
    public static void doEmailInitSignup(String email, String password) {
        currentUser = new ParseUser();
        currentUser.setUsername(email);
        currentUser.setPassword(password);
        currentUser.setEmail(email);
    }
    
    /**
     * Writes fields to the local user only, and the caller must save with updateProfile(). name,
     * surname, gender and mobilephone must be non-null or toString throws. The picture upload
     * blocks. If the upload fails, the profile is still marked complete, just without a picture.
     */
    public static void updateProfile(Map<String, Object> userData) {
        ParseFile pPicFile = null;
        
        if(userData.get("profilepicture") != null) {
            pPicFile = new ParseFile((byte[])userData.get("profilepicture"));
            try {
                pPicFile.save();
            } catch (Exception e) { 
                e.printStackTrace();
                pPicFile = null;
            }
        }
        
        currentUser.put("name", userData.get("name").toString());
        currentUser.put("surname", userData.get("surname").toString());
        currentUser.put("gender", userData.get("gender").toString());
        currentUser.put("birthday", userData.get("birthday"));
        currentUser.put("mobilephone", userData.get("mobilephone").toString());
        if(pPicFile != null)
            currentUser.put("profilepicture", pPicFile);
        
        currentUser.put("profilecomplete", true);
    }
    
    public static boolean isRegulationAccepted() {
        return currentUser.getBoolean("regulationaccepted");
    }
    
    public static void setTutorialShowed() {
        currentUser.put("tutorialshowed", true);
        currentUser.saveInBackground();
    }
    
    public static boolean isTutorialShowed() {
        return currentUser != null && currentUser.getBoolean("tutorialshowed");
    }
    
    public static boolean isProfileComplete() {
        return currentUser != null && currentUser.getBoolean("profilecomplete");
    }
    
    public static boolean isEmailVerified() {
        // Users with a linked account always count as verified; only email users read
        // emailVerified.
        return isInternalUser() ? currentUser.getBoolean("emailVerified") : true;
    }
    
    public static boolean isSessionValid() {
        // The order matters: isSessionActive short-circuits first, because isEmailVerified and
        // isRegulationAccepted dereference currentUser.
        return isSessionActive() && isEmailVerified() && isProfileComplete() && isRegulationAccepted();
    }
    
    public static boolean isInternalUser() {
        return !currentUser.has("authData");
    }
    
    public static void setAppReviewLeaved() {
        currentUser.put("appreview", true);
        currentUser.saveInBackground();
    }
    
    public static boolean isAppReviewLeaved() {
        // Checking has first makes a missing key read as false.
        return currentUser.has("appreview") && currentUser.getBoolean("appreview");
    }
    
    public static boolean changePassword(String newPassword) {
        boolean changed = false;
        try {
            currentUser.setPassword(newPassword);
            currentUser.save();
            changed = true;
        } catch (Exception e) { e.printStackTrace(); }
        return changed;
    }
    
    /**
     * Returns 0 on success, 203 when the email or username is taken, and -1 for other Parse
     * errors. For example, a new user whose email is taken fails signUp with EMAIL_TAKEN, which
     * drops the unsaved user, destroys the session and returns 203.
     */
    public static Integer updateProfile() {
        Integer resultCode = null;
        try {
            if(currentUser.getObjectId() == null) {
                currentUser.signUp();
            } else {
                currentUser.save();
            }
            resultCode = 0;
        } catch (ParseException e) { 
            e.printStackTrace();
            if(currentUser.getObjectId() == null)
                currentUser = null;
            if(e.getCode() == ParseException.EMAIL_TAKEN || e.getCode() == ParseException.USERNAME_TAKEN) {
                SessionHelper.destroySession();
                resultCode = 203;
            } else
                resultCode = -1;
        }
        
        return resultCode;
    }
    
    public static boolean hasProfilePicture() {
        return currentUser.getParseFile("profilepicture") != null;
    }
    
    public static boolean isFeedbackLocked() {
        // Always false, whatever the user's state.
        return false;
    }
    
    public static long getLastNotificationCheck() {
        // lastNotificationCheck must already be set, since a missing date makes getDate return
        // null. The result is milliseconds since the epoch.
        return currentUser.getDate("lastNotificationCheck").getTime();
    }
    
    public static void setNotificationCheck() {
        currentUser.put("lastNotificationCheck", new Date());
        currentUser.saveInBackground();
    }
    
    public static boolean getWelcomeDone() {
        // Kept in app shared preferences rather than on the user, so destroySession clears it when
        // a user was logged in.
        return App.shPrefs.getBoolean("welcomeDone", false);
    }
    
    public static void setWelcomeDone() {
        App.shPrefs.edit().putBoolean("welcomeDone", true).commit();
    }
    
    public static List<ParseObject> getJobCategoryList() {
        return jobCategoryList;
    }
    

    private static ParseUser currentUser = null;
    private static ParseObject userPreferences = null;
}
