// Stand-in for the JsonConverter library (lib.json.convert, not served): JSON to objects with Gson.
package lib.json.convert;

import com.google.gson.Gson;

public class JsonConverter {

    private final Gson gson = new Gson();

    public <T> T fromJson(String json, Class<T> classOfT) {
        return gson.fromJson(json, classOfT);
    }
}
