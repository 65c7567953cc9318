/*
 * Holds one candidate received from the server: id, user, time, message, state, and the gender,
 * interest and location strings. The nested Gson deserializer builds it from JSON. Each field is
 * read in its own try block, so a bad value falls back to a default instead of failing the whole
 * object. The defaults are -1 ids, the current time, an empty message, state 0, and "disabled" for
 * the three text fields.
 */
package com.vr.deer.controller.candidate;

import android.util.Log;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.vr.deer.socket.User;

import java.io.Serializable;
import java.lang.reflect.Type;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

public class Candidate implements Serializable {
    private Integer id;
    private User user;
    private Date timestamp;
    private String message;
    private Integer state;
    private String gender;
    private String interest;
    private String location;

    public String getGender() {
        return gender;
    }

    public String getInterest() {
        return interest;
    }

    public String getMessage() {
        return message;
    }

    public Integer getId() {
        return id;
    }

    public Date getTimestamp() {
        return timestamp;
    }

    public String getLocation() {
        return location;
    }

    public User getUser() {
        return user;
    }

    public Integer getState() {
        return state;
    }

    public void setId(Integer id) {
        this.id = id;
    }

    public void setUser(User user) {
        this.user = user;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public void setTimestamp(Date timestamp) {
        this.timestamp = timestamp;
    }

    public void setState(Integer state) {
        this.state = state;
    }

    public void setGender(String gender) {
        this.gender = gender;
    }

    public void setInterest(String interest) {
        this.interest = interest;
    }

    public void setLocation(String location) {
        this.location = location;
    }

    public static class CandidateGsonHandler implements JsonDeserializer<Candidate> {
        @Override
        public Candidate deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException {
            JsonObject jsonObject = json.getAsJsonObject();
            Candidate candidate = new Candidate();

            try {
                // A non-numeric id throws NumberFormatException, which is an
                // IllegalArgumentException, and the id becomes -1.
                candidate.setId(jsonObject.get("id").getAsInt());
            } catch (IllegalArgumentException e) {
                candidate.setId(-1);
            }

            // Accepts two shapes of user. A bare number works like this: user 7 with id 3 gives
            // User(7, 3). An object such as {"id": 7} has its id read instead, because getAsInt on
            // an object throws UnsupportedOperationException and moves to the nested try. If that
            // also fails, User(-1, -1) is used. In the first two cases the candidate's own id is
            // the second argument.
            try {
                int uid = jsonObject.get("user").getAsInt();
                int cid = jsonObject.get("id").getAsInt();
                candidate.setUser(new User(uid, cid));
            } catch (java.lang.UnsupportedOperationException e) {
                try {
                    candidate.setUser(new User(jsonObject.get("user").getAsJsonObject().get("id").getAsInt(), jsonObject.get("id").getAsInt()));
                } catch (UnsupportedOperationException e2) {
                    candidate.setUser(new User(-1, -1));
                }
            }

            // The server sends six fractional digits and no offset; they are cut to milliseconds
            // and read in UTC. A new formatter is created per call because
            // SimpleDateFormat is not thread-safe.
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS", Locale.ENGLISH);
            sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
            try {
                // For example, a seconds part of 12.345678 becomes 12.345, which the SSS pattern
                // can parse. A missing timestamp gives a NullPointerException and falls back to
                // now; an unparseable one also falls back to now and is logged.
                candidate.setTimestamp(sdf.parse(jsonObject.get("timestamp").getAsString().replaceFirst("(\\.\\d{3})\\d+", "$1")));
            } catch (NullPointerException e) {
                candidate.setTimestamp(new Date());
            } catch (ParseException e) {
                candidate.setTimestamp(new Date());
                Log.e(Candidate.class.getName(), "Unable to parse candidate date", e);
            }

            try {
                // get returns null for an absent key, so the NullPointerException catch here and
                // below handles missing fields.
                candidate.setMessage(jsonObject.get("message").getAsString());
            } catch (IllegalArgumentException | NullPointerException e) {
                candidate.setMessage("");
            }

            try {
                // A missing or non-numeric state defaults to 0.
                candidate.setState(jsonObject.get("state").getAsInt());
            } catch (IllegalArgumentException | NullPointerException e) {
                candidate.setState(0);
            }

            try {
                // Each of the three text fields defaults to the string disabled when it is absent.
                candidate.setGender(jsonObject.get("gender").getAsString());
            } catch (IllegalArgumentException | NullPointerException e) {
                candidate.setGender("disabled");
            }

            try {
                candidate.setInterest(jsonObject.get("interest").getAsString());
            } catch (IllegalArgumentException | NullPointerException e) {
                candidate.setInterest("disabled");
            }

            try {
                candidate.setLocation(jsonObject.get("location").getAsString());
            } catch (IllegalArgumentException | NullPointerException e) {
                candidate.setLocation("disabled");
            }

            return candidate;
        }
    }
}
