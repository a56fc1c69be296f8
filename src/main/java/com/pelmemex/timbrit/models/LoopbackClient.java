/*
 * Keeps one process-wide RestAdapter. On construction it creates a repository for each model type
 * and stores it in a LoobackModels holder, so callers reach every repository through getModels().
 * It also keeps the user's chosen country as JSON in shared preferences and mirrors it into
 * "locale" and "country" headers on the adapter's HTTP client. The constructor must create the
 * repositories before it sets the headers, because getCountry parses the stored JSON with the
 * country repository. getInstance builds the client lazily against the API endpoint derived from a
 * string resource.
 */
package com.pelmemex.timbrit.models;

import android.content.Context;
import android.content.SharedPreferences;

import com.pelmemex.timbrit.R;
import com.pelmemex.timbrit.TimbritApplication;
import com.strongloop.android.loopback.RestAdapter;

import java.util.Locale;

public class LoopbackClient extends RestAdapter {

    /**
     * The field initializer runs right after the super constructor and before the rest of the
     * constructor body, so the holder already exists when the constructor calls its setters.
     */
    private LoobackModels models = new LoobackModels();

    /**
     * A non-static inner class, so each holder belongs to its enclosing client. It only stores the
     * repositories that the constructor creates.
     */
    public class LoobackModels {
        private User.Repository userRepository;
        private Professional.Repository professionalRepository;
        private Requestdate.Repository requestdateRepository;
        private Requesttime.Repository requesttimeRepository;
        private Category.Repository categoryRepository;
        private Subcategory.Repository subcategoryRepository;
        private Timetable.Repository timetableRepository;
        private Request.Repository requestRepository;
        private RequestProfessional.Repository requestProfessionalRepository;
        private Notification.Repository notificationRepository;
        private Budget.Repository bugdetRepository;
        private Validity.Repository validityRepository;
        private Room.Repository roomRepository;
        private Message.Repository messageRepository;
        private Country.Repository countryRepository;
        private Rating.Repository ratingRepository;

        public Professional.Repository getProfessionalRepository() {
            return professionalRepository;
        }

        public void setProfessionalRepository(Professional.Repository professionalRepository) {
            this.professionalRepository = professionalRepository;
        }

        public User.Repository getUserRepository() {
            return userRepository;
        }

        public void setUserRepository(User.Repository userRepository) {
            this.userRepository = userRepository;
        }

        public Requestdate.Repository getRequestdateRepository() {
            return requestdateRepository;
        }

        public void setRequestdateRepository(Requestdate.Repository requestdateRepository) {
            this.requestdateRepository = requestdateRepository;
        }

        public Requesttime.Repository getRequesttimeRepository() {
            return requesttimeRepository;
        }

        public void setRequesttimeRepository(Requesttime.Repository requesttimeRepository) {
            this.requesttimeRepository = requesttimeRepository;
        }

        public Category.Repository getCategoryRepository() {
            return categoryRepository;
        }

        public void setCategoryRepository(Category.Repository categoryRepository) {
            this.categoryRepository = categoryRepository;
        }

        public Subcategory.Repository getSubcategoryRepository() {
            return subcategoryRepository;
        }

        public void setSubcategoryRepository(Subcategory.Repository subcategoryRepository) {
            this.subcategoryRepository = subcategoryRepository;
        }

        public Timetable.Repository getTimetableRepository() {
            return timetableRepository;
        }

        public void setTimetableRepository(Timetable.Repository timetableRepository) {
            this.timetableRepository = timetableRepository;
        }

        public Request.Repository getRequestRepository() {
            return requestRepository;
        }

        public void setRequestRepository(Request.Repository requestRepository) {
            this.requestRepository = requestRepository;
        }

        public RequestProfessional.Repository getRequestProfessionalRepository() {
            return requestProfessionalRepository;
        }

        public void setRequestProfessionalRepository(RequestProfessional.Repository requestProfessionalRepository) {
            this.requestProfessionalRepository = requestProfessionalRepository;
        }

        public Notification.Repository getNotificationRepository() {
            return notificationRepository;
        }

        public void setNotificationRepository(Notification.Repository notificationRepository) {
            this.notificationRepository = notificationRepository;
        }

        public Budget.Repository getBugdetRepository() {
            return bugdetRepository;
        }

        public void setBugdetRepository(Budget.Repository bugdetRepository) {
            this.bugdetRepository = bugdetRepository;
        }

        public Validity.Repository getValidityRepository() {
            return validityRepository;
        }

        public void setValidityRepository(Validity.Repository validityRepository) {
            this.validityRepository = validityRepository;
        }

        public Room.Repository getRoomRepository() {
            return roomRepository;
        }

        public void setRoomRepository(Room.Repository roomRepository) {
            this.roomRepository = roomRepository;
        }

        public Message.Repository getMessageRepository() {
            return messageRepository;
        }

        public void setMessageRepository(Message.Repository messageRepository) {
            this.messageRepository = messageRepository;
        }

        public Country.Repository getCountryRepository() {
            return countryRepository;
        }

        public void setCountryRepository(Country.Repository countryRepository) {
            this.countryRepository = countryRepository;
        }

        public Rating.Repository getRatingRepository() {
            return ratingRepository;
        }

        public void setRatingRepository(Rating.Repository ratingRepository) {
            this.ratingRepository = ratingRepository;
        }
    }

    /**
     * Created lazily by either getInstance overload. Whichever call runs first builds the client,
     * and later calls return that same client and ignore their arguments.
     */
    private static LoopbackClient _client;

    /**
     * Reads the baseUrl string resource through the application context, so it needs no Activity
     * and works from static code.
     */
    public static String getBaseUrl() {
        return TimbritApplication.getAppContext().getString(R.string.baseUrl);
    }

    /**
     * Appends "/api" to the base URL; a base of "B" yields "B/api".
     */
    public static String getApiEndPoint() {
        return getBaseUrl() + "/api";
    }

    public LoopbackClient(Context context, String url) {
        super(context, url);

        // createRepository ties each repository to this adapter. All of these must run before the
        // header block below, which reads the country through getCountryRepository().
        models.setUserRepository(createRepository(User.Repository.class));
        models.setProfessionalRepository(createRepository(Professional.Repository.class));
        models.setRequestdateRepository(createRepository(Requestdate.Repository.class));
        models.setRequesttimeRepository(createRepository(Requesttime.Repository.class));
        models.setCategoryRepository(createRepository(Category.Repository.class));
        models.setSubcategoryRepository(createRepository(Subcategory.Repository.class));
        models.setTimetableRepository(createRepository(Timetable.Repository.class));
        models.setRequestRepository(createRepository(Request.Repository.class));
        models.setRequestProfessionalRepository(createRepository(RequestProfessional.Repository.class));
        models.setNotificationRepository(createRepository(Notification.Repository.class));
        models.setBugdetRepository(createRepository(Budget.Repository.class));
        models.setValidityRepository(createRepository(Validity.Repository.class));
        models.setRoomRepository(createRepository(Room.Repository.class));
        models.setMessageRepository(createRepository(Message.Repository.class));
        models.setCountryRepository(createRepository(Country.Repository.class));
        models.setRatingRepository(createRepository(Rating.Repository.class));

        // getCountry reads and parses the preferences on each call, so this block parses the
        // stored country up to three times. With a saved country the client sends its ISO code as
        // "locale" and its id as "country". Without one it sends only the device default locale,
        // such as "en_US", and no country header.
        if(this.getCountry() != null){
            this.getClient().addHeader("locale", this.getCountry().getIso());
            this.getClient().addHeader("country", this.getCountry().getId().toString());
        } else {
            this.getClient().addHeader("locale", Locale.getDefault().toString());
        }
    }

    /**
     * Returns null when nothing is stored under the key "country". Otherwise it rebuilds the
     * Country from the JSON that updateCountry wrote.
     */
    public Country getCountry(){
        String json = this.getSharedPreferences().getString("country", null);
        return json != null ? getModels().getCountryRepository().fromJson(json) : null;
    }

    /**
     * The country and its id must not be null, because both are dereferenced below. apply()
     * updates the in-memory preferences at once and writes them to disk in the background, so a
     * following getCountry already sees the new value.
     */
    public void updateCountry(Country country){
        String json = getModels().getCountryRepository().toJson(country);
        this.getSharedPreferences().edit().putString("country", json).apply();

        // Removes both headers before adding the new values, so they replace whatever the
        // constructor or an earlier call set. The "country" header goes even if the constructor
        // never added it.
        this.getClient().removeHeader("locale");
        this.getClient().removeHeader("country");

        this.getClient().addHeader("locale", country.getIso());
        this.getClient().addHeader("country", country.getId().toString());
    }

    /**
     * The context is used only when this call creates the client.
     */
    public static LoopbackClient getInstance(Context context) {
        if (_client == null) {
            _client = new LoopbackClient(context, getApiEndPoint());
        }
        return _client;
    }

    public LoobackModels getModels() {
        return models;
    }

    /**
     * Replaces the whole holder. Repositories in the new holder are not created by this client
     * unless the caller made them with createRepository.
     */
    public void setModels(LoobackModels models) {
        this.models = models;
    }

    /**
     * Same as the overload above, but builds the client with the application context.
     */
    public static LoopbackClient getInstance() {
        if (_client == null) {
            _client = new LoopbackClient(TimbritApplication.getAppContext(), getApiEndPoint());
        }
        return _client;
    }

    /**
     * Static, so it always reads the preferences file named SHARED_PREFERENCES_NAME through the
     * application context, not through the context the client was built with.
     */
    private static SharedPreferences getSharedPreferences() {
        return TimbritApplication.getAppContext().getSharedPreferences(SHARED_PREFERENCES_NAME, Context.MODE_PRIVATE);
    }

    /**
     * Returns null when no "accessToken" entry is stored.
     */
    private static String getAccessToken() {
        return getSharedPreferences().getString("accessToken", null);
    }
}
