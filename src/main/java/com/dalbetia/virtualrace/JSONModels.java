/*
 * Plain data holders for records parsed from JSON. Each nested class keeps private fields behind
 * getter/setter pairs and has no logic of its own. Parsing code builds an instance, fills it
 * through the setters and collects instances into lists. For example, the login task in
 * LoginActivity fills MyLogin and reads back only the first entry. Fields never set keep Java
 * defaults: null for objects and 0 for ints.
 */
package com.dalbetia.virtualrace;

import com.google.android.gms.maps.model.LatLng;

import java.io.Serializable;

/**
 * JSONModels holds the data models that JSON from the database is loaded into. These models
 * can then be read from for use in the app.
 */

public class JSONModels {

    /**
     * Holds a single count. It reads 0 until setPostCount is called, so a fresh instance cannot be
     * told apart from one that was set to zero.
     */
    static class MyPostTime {
        private int postCount;

        public int getPostCount()
        {
            return postCount;
        }

        public void setPostCount(int _postCount)
        {
            postCount = _postCount;
        }
    }

    /**
     * One split of a race. The name and time are kept as raw strings with no parsing or format
     * check, so callers must parse the time themselves.
     */
    static class MySplitTime {
        private String splitName;
        private String splitTime;
        /**
         * A Google Maps LatLng position that stays null until setSplitLatLng is called. Callers
         * that plot it must check for null.
         */
        private LatLng splitLatLng;

        public String getSplitName()
        {
            return splitName;
        }

        public void setSplitName(String _splitName)
        {
            splitName = _splitName;
        }

        public String getSplitTime()
        {
            return splitTime;
        }

        public void setSplitTime(String _splitTime)
        {
            splitTime = _splitTime;
        }

        public LatLng getSplitLatLng() { return splitLatLng; }

        public void setSplitLatLng(LatLng _splitLatLng) {
            splitLatLng = _splitLatLng;
        }
    }

    /**
     * Implementing Serializable lets instances be written whole with Java serialization. Every
     * field is a String or an int, so all of them serialize. No serialVersionUID is declared, so
     * Java derives one from the class shape, and adding or removing a field breaks reading
     * previously serialized data.
     */
    static class MyRaces implements Serializable {
        private String raceName;
        private String raceGender;
        /**
         * Kept as the raw text from the JSON. Nothing here converts it to a duration.
         */
        private String raceTime;
        /**
         * The int IDs and numbers default to 0 when the JSON lacks them, so 0 cannot mark
         * "missing" unambiguously.
         */
        private int raceRegID;
        private String raceImage;
        private int raceBIB;
        private int raceID;
        private int raceEventID;
        private int raceAge;
        private String raceAgeCategory;
        /**
         * raceDistance (text) and raceMeter (int) are stored independently. Setting one does not
         * update the other, so the loader must fill both consistently.
         */
        private String raceDistance;
        private int raceMeter;
        private String raceFirstName;
        private String raceLastName;
        /**
         * The date of birth is a plain string. Its format is whatever the source supplied.
         */
        private String raceDOB;
        private String raceCity;
        private String raceState;

        public String getRaceImage()
        {
            return raceImage;
        }

        public void setRaceImage(String _raceImage)
        {
            raceImage = _raceImage;
        }

        public String getRaceName()
        {
            return raceName;
        }

        public void setRaceName(String _raceName)
        {
            raceName = _raceName;
        }

        public String getRaceGender()
        {
            return raceGender;
        }

        public void setRaceGender(String _raceGender)
        {
            raceGender = _raceGender;
        }

        public String getRaceTime()
        {
            return raceTime;
        }

        public void setRaceTime(String _raceTime)
        {
            raceTime = _raceTime;
        }

        public int getRaceRegID()
        {
            return raceRegID;
        }

        public void setRaceRegID(int _raceRegID)
        {
            raceRegID = _raceRegID;
        }

        public int getRaceBIB()
        {
            return raceBIB;
        }

        public void setRaceBIB(int _raceBIB)
        {
            raceBIB = _raceBIB;
        }

        public int getRaceID()
        {
            return raceID;
        }

        public void setRaceID(int _raceID)
        {
            raceID = _raceID;
        }

        public int getRaceEventID()
        {
            return raceEventID;
        }

        public void setRaceEventID(int _raceEventID)
        {
            raceEventID = _raceEventID;
        }

        public int getRaceAge()
        {
            return raceAge;
        }

        public void setRaceAge(int _raceAge)
        {
            raceAge = _raceAge;
        }

        public String getRaceAgeCategory()
        {
            return raceAgeCategory;
        }

        public void setRaceAgeCategory(String _raceAgeCategory)
        {
            raceAgeCategory = _raceAgeCategory;
        }

        public String getRaceDistance() {return raceDistance; }

        public void setRaceDistance(String _raceDistance) { raceDistance = _raceDistance; }

        public int getRaceMeter() { return raceMeter; }

        public void setRaceMeter(int _raceMeter) { raceMeter = _raceMeter; }

        public String getRaceFirstName() { return raceFirstName; }

        public void setRaceFirstName(String _raceFirstName) { raceFirstName = _raceFirstName; }

        public String getRaceLastName() {
            return raceLastName;
        }

        public void setRaceLastName(String _raceLastName) {
            raceLastName = _raceLastName;
        }

        public String getRaceDOB() {
            return raceDOB;
        }

        public void setRaceDOB(String _raceDOB) {
            raceDOB = _raceDOB;
        }

        public String getRaceCity() {
            return raceCity;
        }

        public void setRaceCity(String _raceCity) {
            raceCity = _raceCity;
        }

        public String getRaceState() {
            return raceState;
        }

        public void setRaceState(String _raceState) {
            raceState = _raceState;
        }
    }

    /**
     * Unlike MyRaces, every field here is a String, including age and BIB. Numeric sorting or
     * comparison needs an explicit parse, because "10" sorts before "9" as text.
     */
    static class MyRaceData {
        private String racerName;
        private String racerGender;
        private String racerAge;
        private String racerBIB;
        private String racerAwardCategory;
        private String racerState;
        private String racerCity;
        /**
         * Gun time stays unparsed text, like the other times in this file.
         */
        private String racerGunTime;

        public String getRacerGunTime() { return racerGunTime; }

        public void setRacerGunTime(String _racerGunTime) { racerGunTime = _racerGunTime; }

        public String getRacerName() { return racerName; }

        public void setRacerName(String _racerName) {
            racerName = _racerName;
        }

        public String getRacerGender() {
            return racerGender;
        }

        public void setRacerGender(String _racerGender) {
            racerGender = _racerGender;
        }

        public String getRacerAge() {
            return racerAge;
        }

        public void setRacerAge(String _racerAge) {
            racerAge = _racerAge;
        }

        public String getRacerBIB() {
            return racerBIB;
        }

        public void setRacerBIB(String _racerBIB) {
            racerBIB = _racerBIB;
        }

        public String getRacerAwardCategory() {
            return racerAwardCategory;
        }

        public void setRacerAwardCategory(String _racerAwardCategory) {
            racerAwardCategory = _racerAwardCategory;
        }

        public String getRacerState() {
            return racerState;
        }

        public void setRacerState(String _racerState) {
            racerState = _racerState;
        }

        public String getRacerCity() {
            return racerCity;
        }

        public void setRacerCity(String _racerCity) {
            racerCity = _racerCity;
        }
    }

    /**
     * Just like MyRaces, MyLogin models data from JSON into usable variables in Java.
     */

    static class MyLogin {
        /**
         * JSONLogin fills this from the "UserID" key with getInt, which throws if the key is
         * absent or not numeric. That makes the task return null and the login fail. LoginActivity
         * stores the value in preferences and treats -1 as "not logged in", so a real ID of -1
         * would read as a failed login.
         */
        private int loginUserID;
        /**
         * Filled from the JSON key "UserEmail" but saved to preferences under "Email".
         */
        private String loginEmail;

        /**
         * The accessors drop the "login" prefix: getUserID and setUserID read and write
         * loginUserID.
         */
        public int getUserID() {
            return loginUserID;
        }

        public void setUserID(int _userID) {
            loginUserID = _userID;
        }

        public String getEmail() {
            return loginEmail;
        }

        public void setEmail(String _email) {
            loginEmail = _email;
        }
    }
}
