/*
 * Loads UTF-8 text streams into in-memory lists of places, hospitals and plain name lists, then
 * answers distance-based queries over them. load fills every list in one fixed order, and the
 * query methods only read those lists afterwards. Places go into one of two lists depending on
 * whether their coordinates are usable. between, randomPlace and nearestHospital measure with
 * Place.distKm.
 */
package com.fenvivio.esaaf.engine;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

/** قاعدة بيانات مصر: الأماكن + المستشفيات + الأسماء. */
public class EgyptDb {
    public final List<String> governorates = new ArrayList<>();
    public final List<Place> places = new ArrayList<>();
    public final List<Place> placesNoCoord = new ArrayList<>();
    public final List<Place> hospitals = new ArrayList<>();
    public final List<String> streets = new ArrayList<>();
    public final List<String> districts = new ArrayList<>();
    public final List<String> squares = new ArrayList<>();

    /** يبني القاعدة من الأصول النصية (InputStreams) بالترتيب: places, hospitals, streets, districts, squares, governorates */
    public static EgyptDb load(InputStream places, InputStream hosp, InputStream streets, InputStream dist, InputStream sq, InputStream gov) throws Exception {
        EgyptDb d = new EgyptDb();
        readPlaces(places, d);
        readHospitals(hosp, d);
        readLines(streets, d.streets);
        readLines(dist, d.districts);
        readLines(sq, d.squares);
        readLines(gov, d.governorates);
        return d;
    }

    /**
     * Each line needs at least four tab-separated fields (name, latitude, longitude, population);
     * shorter lines are skipped. A non-numeric field throws NumberFormatException and aborts the
     * whole load.
     */
    private static void readPlaces(InputStream in, EgyptDb d) throws Exception {
        BufferedReader r = new BufferedReader(new InputStreamReader(in, "UTF-8"));
        String line;
        while ((line = r.readLine()) != null) {
            String[] f = line.split("\t");
            if (f.length >= 4) {
                double lat = Double.parseDouble(f[1]);
                double lon = Double.parseDouble(f[2]);
                int pop = Integer.parseInt(f[3]);
                // Only an exact (0, 0) pair counts as missing coordinates; a place with a single
                // zero component is still kept as located.
                boolean coord = lat != 0 || lon != 0;
                Place pl = new Place(f[0], lat, lon, pop, coord);
                (coord ? d.places : d.placesNoCoord).add(pl);
            }
        }
        r.close();
    }

    private static void readHospitals(InputStream in, EgyptDb d) throws Exception {
        BufferedReader r = new BufferedReader(new InputStreamReader(in, "UTF-8"));
        String line;
        while ((line = r.readLine()) != null) {
            String[] f = line.split("\t");
            if (f.length >= 1) {
                // Missing or empty latitude/longitude fields become 0, which gives a hospital
                // without coordinates. A blank line still produces an entry whose name is empty.
                double lat = f.length > 1 && !f[1].isEmpty() ? Double.parseDouble(f[1]) : 0;
                double lon = f.length > 2 && !f[2].isEmpty() ? Double.parseDouble(f[2]) : 0;
                String gov = f.length > 3 ? f[3] : "";
                // A non-empty fourth field is appended to the name, e.g. "X\t30\t31\tGiza" gives
                // "X - Giza".
                Place h = new Place(gov.isEmpty() ? f[0] : f[0] + " - " + gov, lat, lon, 0, lat != 0 || lon != 0);
                d.hospitals.add(h);
            }
        }
        r.close();
    }

    private static void readLines(InputStream in, List<String> out) throws Exception {
        BufferedReader r = new BufferedReader(new InputStreamReader(in, "UTF-8"));
        String line;
        while ((line = r.readLine()) != null) {
            String s = line.trim();
            // Lines are trimmed, and blank ones are dropped.
            if (!s.isEmpty()) out.add(s);
        }
        r.close();
    }

    /** أماكن واقعة تقريباً على مسار بين نقطتين. */
    public List<Place> between(Place a, Place b, int max) {
        List<Place> res = new ArrayList<>();
        // With no usable endpoint coordinates there is nothing to measure against, so the result
        // is empty.
        if (!a.hasCoord || !b.hasCoord) return res;
        double direct = Place.distKm(a, b);
        for (Place p : places) {
            if (res.size() >= max) break;
            if (p == a || p == b || !p.hasCoord) continue;
            double d = Place.distKm(a, p) + Place.distKm(p, b);
            // Keeps p when the detour through it is under 15% longer than the direct route and
            // neither leg is shorter than 15% of it. For a direct distance of 100 km, legs of 40 +
            // 70 = 110 pass; legs of 10 + 95 fail because 10 < 15. Places are scanned in file
            // order, so the earliest matches fill the max slots.
            if (d < direct * 1.15 && Place.distKm(a, p) > direct * 0.15 && Place.distKm(p, b) > direct * 0.15) {
                res.add(p);
            }
        }
        return res;
    }

    public Place randomPlace(Random rnd, boolean needCoord) {
        List<Place> src = needCoord ? places : placesNoCoord;
        if (src.isEmpty()) src = places;
        // Only the first 3000 entries can be drawn. If the fallback list is also empty, nextInt(0)
        // throws IllegalArgumentException.
        return src.get(rnd.nextInt(Math.min(src.size(), 3000)));
    }

    public Place nearestHospital(Place from, Random rnd) {
        List<Place> ok = new ArrayList<>();
        for (Place h : hospitals) if (h.hasCoord) ok.add(h);
        // Falls back to a random hospital. This throws if the hospital list is empty.
        if (!from.hasCoord || ok.isEmpty()) {
            return hospitals.get(rnd.nextInt(hospitals.size()));
        }
        // The starting 1e9 km is larger than any distance on Earth, so the first located hospital
        // always replaces it.
        Place best = null; double bd = 1e9;
        for (Place h : ok) {
            double d = Place.distKm(from, h);
            if (d < bd) { bd = d; best = h; }
        }
        return best != null ? best : hospitals.get(rnd.nextInt(hospitals.size()));
    }
}
