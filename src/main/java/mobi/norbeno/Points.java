/*
 * Holds a named list of Point entries and converts it to and from JSON with Gson. The field names
 * name and points therefore set the expected JSON keys.
 */
package mobi.norbeno;

import com.google.gson.Gson;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

public class Points {
    private List<Point> points = new ArrayList<Point>();

    private String name;

    public Points() {
    }

    public Points(String name) {
        this.name = name;
    }

    public List<Point> getPoints() {
        return points;
    }

    /**
     * Returns this so several add calls can be chained.
     */
    public Points add(Point point) {
        points.add(point);
        return this;
    }

    @Override
    public String toString() {
        Gson gson = new Gson();
        return gson.toJson(this);
    }

    public static Points getInstance(String json) {
        Gson gson = new Gson();
        return gson.fromJson(json, Points.class);
    }

    public static Points getInstance(InputStream in) throws UnsupportedEncodingException {
        Gson gson = new Gson();
        // Decodes the stream as UTF-8; the caller keeps ownership of it and closes it.
        Reader reader = new InputStreamReader(in, "UTF8");
        return gson.fromJson(reader, Points.class);
    }

    public String getName() {
        return name;
    }
}
