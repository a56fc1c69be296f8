/*
 * Stand-in for the LoopBack Android SDK (not served by any registry): a small working
 * replacement written from the app's calls. The Gson set-up shared by every repository: dates as
 * ISO-8601 UTC strings, transient fields left out, nulls skipped.
 */
package com.strongloop.android.remoting;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonParseException;
import com.google.gson.TypeAdapter;
import com.google.gson.internal.bind.util.ISO8601Utils;
import com.google.gson.reflect.TypeToken;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;
import com.google.gson.stream.JsonWriter;

import org.json.JSONObject;

import java.io.IOException;
import java.text.ParseException;
import java.text.ParsePosition;
import java.util.Date;
import java.util.Map;

public class JsonUtil {

    private static final Gson gson = new GsonBuilder()
            .registerTypeAdapter(Date.class, new TypeAdapter<Date>() {
                @Override
                public void write(JsonWriter out, Date value) throws IOException {
                    if (value == null) {
                        out.nullValue();
                    } else {
                        out.value(ISO8601Utils.format(value, true));
                    }
                }

                @Override
                public Date read(JsonReader in) throws IOException {
                    if (in.peek() == JsonToken.NULL) {
                        in.nextNull();
                        return null;
                    }
                    try {
                        return ISO8601Utils.parse(in.nextString(), new ParsePosition(0));
                    } catch (ParseException e) {
                        throw new JsonParseException(e);
                    }
                }
            })
            .create();

    public static Gson getGson() {
        return gson;
    }

    public static Map<String, Object> fromJson(JSONObject json) {
        return gson.fromJson(json.toString(), new TypeToken<Map<String, Object>>() {}.getType());
    }
}
