/*
 * Turns a JSON route of timestamped samples into GPX 1.1 text and hands it to a write step that
 * subclasses may replace. Callers first run initWithRoute, which stores the route and derives a
 * UTC time stamp. They then call export, which builds the GPX buffer with routeAs and wraps the
 * text and the point counters in a JSON result. It then writes the buffer through the overridable
 * writeExportRouteFile. Any failure along that path makes export return null rather than throw.
 */
package com.evledor.mobile.android.route;

import android.text.TextUtils;
import android.util.Log;

import com.evledor.mobile.android.util.ByteBufferUtils;
import com.evledor.mobile.android.util.CLogger;
import com.evledor.mobile.android.util.DateUtils2;
import com.evledor.mobile.android.util.FileUtils;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.ByteBuffer;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Objects;
import java.util.TimeZone;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.joda.time.Instant;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Class for exporting route data to a GPX file.
 */
public class RouteExporter {
    private static final String TAG = RouteExporter.class.getSimpleName();

    private static final String POINT_KEY = "p";
    private static final String TIME_KEY = "t";
    private static final String BEARING = "bearing";
    private static final String DESCRIPTION = "description";
    public static final String EXPORTED = "exported";
    public static final String EXPORT_VIA_FILE = "file";
    public static final String EXPORT_VIA_PROVIDER = "provider";
    public static final String EXTERNAL_DIR_NAME = "external_dir_name";
    public static final String FORMAT = "format";
    public static final String GPX = "gpx";
    public static final String LABEL = "label";
    public static final String ROUTE = "route";
    public static final String RP_READ_COUNT = "rtept_read_count";
    public static final String RP_WRITE_COUNT = "rtept_write_count";
    private static final String SAMPLES = "samples";
    public static final String SOURCE = "source";
    public static final String WAYPOINTS = "waypoints";

    /**
     * Set only by initWithRoute; routeAs throws while it is still null.
     */
    private JSONObject route = null;
    private String routeType = null;

    public static boolean isGpxFormat(String format) {
        if (format == null) return false;
        // Lower-casing with a fixed locale makes "GPX" or "Gpx" match regardless of the device's
        // language rules.
        return GPX.equals(format.toLowerCase(Locale.US));
    }

    public RouteExporter() {
        super();
    }

    /** Attempt to write out the given route to the indicated format. */
    public JSONObject export(String format) {
        if (format == null) return null;

        CLogger.info(TAG, String.format(Locale.US, "Exporting to file format %s\n", format.toUpperCase(Locale.US)));
        ByteBuffer routeFile = null;
        try {
            // routeAs throws when initWithRoute was never called. That is caught here and, like an
            // unsupported format (null) or an empty buffer, makes export return null.
            routeFile = routeAs(format);
        } catch (Exception ex) {
            CLogger.logWithPriority(TAG, Log.ERROR, "export -- " + "problem generating data to export: ", ex);
        }
        if (routeFile == null || !ByteBufferUtils.hasRemaining(routeFile))
            return null;

        JSONObject retVal = null;
        try {
            retVal = new JSONObject();
            retVal.put(FORMAT, format);
            retVal.put(EXPORTED, ByteBufferUtils.bufferToString(routeFile));
            retVal.put(RP_READ_COUNT, readCount);
            retVal.put(RP_WRITE_COUNT, writeCount);

            // A FileRouteExporter writes to public Downloads here, while the base class writes to
            // app-private storage. A failed write discards the whole result even though the GPX
            // text was built.
            if (!writeExportRouteFile(routeFile)) {
                retVal = null;
            }
        } catch (Exception ex) {
            CLogger.errorWithThrowable(TAG, "problem in export", ex);
            retVal = null;
        }

        return retVal;
    }

    /** Should return either the name of the parent directory or a friendly placeholder for the file path. */
    public String getExternalDirName() {
        return null;
    }

    private String fileStamp = null;
    /**
     * readCount holds the number of samples seen by the last routeAs call. writeCount is
     * incremented once per emitted route point, and nothing shown resets it between routeAs calls.
     */
    private int readCount = 0;
    private int writeCount = 0;


    /**
     * Initialize exporter with given route.  This must be called before
     * converting or exporting the route.
     *
     * @param jsonObjForRoute JSON description of route.
     * @return returns this instance for convenience
     */
    public RouteExporter initWithRoute(JSONObject jsonObjForRoute) {
        JSONArray routeJSONArray = jsonObjForRoute.optJSONArray(RouteExporter.SAMPLES);
        // A missing samples array counts as zero points, so the stamp falls back to the current
        // time.
        int rtePointCount = (routeJSONArray == null) ? 0 : routeJSONArray.length();

        Date firstPointDate = null;
        if (rtePointCount > 0) {
            try {
                JSONObject jPoint = routeJSONArray.getJSONObject(0);
                // optDouble gives NaN when "t" is absent or not numeric; firstPointDate then stays
                // null and the current time is used instead.
                double millis = jPoint.optDouble(TIME_KEY);
                if(!Double.isNaN(millis)) {
                    firstPointDate = DateUtils2.dateTimeFromUnix((long)millis).toDate();
                }
            } catch (Exception ex) {
                CLogger.logWithPriority(TAG, Log.ERROR, "initWithRoute -- " + "problem get date from first sample", ex);
            }
        }

        final Date tempDate ;
        if(firstPointDate == null) {
            tempDate = new Date();
        } else {
            tempDate = firstPointDate;
        }

        SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd_HHmm", Locale.US);

        // Formatting in UTC makes the yyyyMMdd_HHmm stamp independent of the device time zone.
        sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
        fileStamp = sdf.format(tempDate);

        // Only the reference is stored, so later changes to the caller's JSON object show up in
        // later conversions.
        route = jsonObjForRoute;
        routeType = ROUTE;

        return this;
    }

    /**
     * Convert route into requested format.
     *
     * @param format requested format.
     * @return buffer containing the route information in the requested format.
     */
    public ByteBuffer routeAs(String format) {
        if (route == null) {
            CLogger.log(TAG, Log.ERROR, "routeAs -- " + "need to setup mRoute first, e.g call initWithWaypoints() before routeAs()");
            throw new IllegalStateException("need to setup mRoute first, e.g call initWithWaypoints() before routeAs()");
        }


        StringBuilder fieldForRoute = new StringBuilder(1000);

        String deviceInfo = "Android";

        // Any format other than gpx skips the whole build and falls through to return null.
        if (isGpxFormat(format)) {
            fieldForRoute.append("<?xml version=\"1.0\"?>\n");
            fieldForRoute.append("<gpx version=\"1.1\" creator=\"SeaCast ").append(deviceInfo).append(" - https://www.seacast.example\" ");
            fieldForRoute.append("xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" ");
            fieldForRoute.append("xmlns:exp=\"http://www.expeditionmarine.com/xmlschemas\" ");
            fieldForRoute.append("xsi:schemaLocation=\"http://www.topografix.com/GPX/1/1 ");
            fieldForRoute.append("http://www.topografix.com/GPX/1/1/gpx.xsd ");
            fieldForRoute.append("http://www.expeditionmarine.com/xmlschemas ");
            fieldForRoute.append("http://www.expeditionmarine.com/xmlschemas/GpxExtensions.xsd\" ");
            fieldForRoute.append("xmlns=\"http://www.topografix.com/GPX/1/1\">\n");


            // optString yields an empty string for a missing key. htmlEncode escapes characters
            // such as & and < so labels stay valid XML.
            String name = TextUtils.htmlEncode(route.optString(RouteExporter.LABEL));
            String description= TextUtils.htmlEncode(route.optString(DESCRIPTION));
            String src = name;
            String model = name;


            fieldForRoute.append("    <rte>\n");
            fieldForRoute.append(String.format(Locale.US,
                                               "        <name>%s</name>\n" +
                                               "        <desc>%s</desc>\n" +
                                               "        <src>%s</src>\n",
                                               name, description, src));
            fieldForRoute.append(String.format(Locale.US,
                                               "        <extensions>\n" +
                                               "            <exp:model>%s</exp:model>\n" +
                                               "        </extensions>\n",
                                               model));

            JSONArray routeJSONArray = route.optJSONArray(SAMPLES);
            readCount = (routeJSONArray == null) ? 0 : routeJSONArray.length();
            String prevLat = null;
            String prevLon = null;
            for (int lvi1 = 0; lvi1 < readCount; lvi1++) {
                JSONObject jobj = routeJSONArray.optJSONObject(lvi1);
                if (jobj == null) continue;

                try {
                JSONObject pointLatLon = jobj.optJSONObject(POINT_KEY);
                if (pointLatLon == null) continue;

                String lat = null;
                String lon = null;
                // Computed before the coordinates are read, this is true until the first point has
                // been emitted, which keeps the equals calls below away from null. Positions are
                // compared as the stored strings, so "10.0" and "10" count as different.
                boolean isEither = (prevLat == null || prevLon == null);
                try {
                    // getString throws when either key is missing; that sample is skipped and the
                    // remembered previous position stays unchanged.
                    lat = pointLatLon.getString("lat");
                    lon = pointLatLon.getString("lon");
                } catch (JSONException jsonE) {
                    continue;
                }

                // skip points repeating the previous position
                if (isEither || !prevLat.equals(lat) || !prevLon.equals(lon)) {

                    if (TextUtils.isEmpty(lat)) continue;
                    if (TextUtils.isEmpty(lon)) continue;

                    fieldForRoute.append(String.format(Locale.US,
                                                       "        <rtept lat=\"%s\" lon=\"%s\">\n", lat, lon));

                    Object TYPE_OBJ = pointLatLon.opt("type");

                    // A numeric "type" marks a planned waypoint, labelled mainly by its sample
                    // index. A sample without one gets a name built from its wind and pressure
                    // fields.
                    if (TYPE_OBJ instanceof Number) {
                        Number value = (Number) TYPE_OBJ;

                        // The index is the sample position, not the emitted count. The first
                        // sample is Start and the last is End even if its type is -1 or 1. If the
                        // last sample is skipped as a repeat, no End is written.
                        if(lvi1 == 0) {
                            fieldForRoute.append(String.format(Locale.US, "            <type>Start</type>\n"));
                        } else if(lvi1 == (readCount - 1)) {
                            fieldForRoute.append(String.format(Locale.US, "            <type>End</type>\n"));
                        } else if(value.equals(-1)) {
                            //this is always left ("Port")
                            fieldForRoute.append(String.format(Locale.US, "            <type>Port</type>\n"));
                        } else if(value.equals(1)) {
                            //this is always right ("Starboard")
                            fieldForRoute.append(String.format(Locale.US, "            <type>Starboard</type>\n"));
                        } else {
                            fieldForRoute.append(String.format(Locale.US, "            <type>Go To</type>\n"));
                        }
                    }
                    else {
                        double pres = jobj.optDouble("press");
                        if (Double.isNaN(pres)) pres = 0.0;

                        // Pressure is scaled by ten and rounded: 1013.25 gives 10133, and a
                        // missing value gives 0.
                        int presDiv10 = (int)Math.round(pres * 10);

                        /* true wind angle */
                        String twaText = "-";
                        Number twaNum = null;
                        double twa = 0;
                        Object TWA_OBJ = jobj.opt("twa");
                        if (TWA_OBJ instanceof Number) {
                            twaNum = (Number) TWA_OBJ;
                        }
                        if (twaNum != null) {
                            twa = twaNum.doubleValue();
                            String leaning = "";
                            // The sign of twa becomes a suffix: 45.6 gives "46S", -30 gives "30P"
                            // and 0 gives "0". Without a numeric twa the text stays "-".
                            // DecimalFormat rounds halves to even, so 44.5 gives "44".
                            if (twa > 0)
                                leaning = "S";
                            else if (twa < 0)
                                leaning = "P";

                            // format as whole number, with no indicator for positive
                            DecimalFormat df = new DecimalFormat("0");
                            twaText = String.format(Locale.US, "%s%s", df.format(Math.abs(twa)), leaning);
                        }


                        double windDir = jobj.optDouble("twd");
                        if (Double.isNaN(windDir)) windDir = 0.0;
                        int windDirInt = (int)Math.round(windDir);

                        double windSpeed = jobj.optDouble("tws");
                        if (Double.isNaN(windSpeed)) windSpeed = 0.0;
                        // Example: 10 gives about 19.44, which %1.1f later prints as "19.4".
                        windSpeed /= 0.514444; // m/s to knots

                        double millis = jobj.optDouble(TIME_KEY);
                        if (Double.isNaN(millis)) {
                            millis = 0;
                        }

                        DateTimeZone timeZone = DateTimeZone.getDefault();
                        // The t value is truncated to a long, read as seconds since the epoch, and
                        // shown in the device's default zone with its numeric offset.
                        DateTime datetime = new DateTime(Instant.ofEpochSecond(Double.valueOf(millis).longValue()), timeZone);
                        String dateString = datetime.toString("yyyyMMdd-HHmm-Z");


                        /* Output new waypoint. */
                        //name will describe the leg/segment
                        String pointName = String.format(Locale.US, "%s-TWS%1.1f-TWD%d-TWA%s-Pres%d", dateString, windSpeed, windDirInt, twaText, presDiv10);

                        // With tws 10, twd 270, twa 45.6 and press 1013.25, the name is the date
                        // string followed by "-TWS19.4-TWD270-TWA46S-Pres10133".
                        fieldForRoute.append(String.format(Locale.US, "            <name>%s</name>\n", pointName));
                    }

                    /* Add <extensions> to record bearing of route. */
                    fieldForRoute.append("            <extensions>\n");

                    // optDouble gives NaN when there is no bearing. The extensions element is
                    // still written, but it stays empty.
                    double bearing = jobj.optDouble(BEARING);

                    if(!Double.isNaN(bearing)) {
                        DecimalFormat df = new DecimalFormat("0");
                        String bearingString = String.format(Locale.US, "                <exp:brg>%s</exp:brg>\n", df.format(bearing));
                        fieldForRoute.append(bearingString);
                    }
                    fieldForRoute.append("            </extensions>\n");

                    fieldForRoute.append("        </rtept>\n");
                    // Counted only for emitted points, so writeCount can fall below readCount when
                    // samples are skipped or repeat a position.
                    writeCount += 1;

                    // The previous position is updated only here, so skipped samples never affect
                    // the repeat test.
                    prevLat = lat;
                    prevLon = lon;
                }
                } catch (Exception ex) {
                    // Any other failure inside one sample is logged, and the loop continues with
                    // the next sample.
                    CLogger.logWithPriority(TAG, Log.ERROR,"problem in " + "routeAs -- ", ex);
                }
            }

            fieldForRoute.append("    </rte>\n");
            fieldForRoute.append("</gpx>\n");
            return ByteBufferUtils.toByteBuffer(fieldForRoute.toString());
        }

        return null;
    }

    public boolean writeExportRouteFile(ByteBuffer routeFile) {
        boolean success = false;
        FileOutputStream fos = null;
        BufferedOutputStream bos = null;
        try {
            // Targets an "exported/" folder under the app's files directory. A null result makes
            // requireNonNull throw, which the outer catch turns into false.
            File exportDir = FileUtils.getFilesDirFile("exported/");
            Objects.requireNonNull(exportDir, "exportDir was null");
            File file = null;
            try {
                // The mkdirs result is ignored; if creation failed, opening the stream below
                // throws and is caught.
                exportDir.mkdirs();
                String fileName = "pwclient-route.gpx";
                file = new File(exportDir, fileName);
                if (file.exists()) {
                    file.delete();
                }
            } catch (Exception ex) {
                CLogger.errorWithThrowable(TAG, "problem in " + "writeExportRouteFile", ex);
                file = null;
            }

            // A failure in the block above left file null, so nothing is opened and success stays
            // false.
            if (file != null) {
                fos = new FileOutputStream(file);
                bos = new BufferedOutputStream(fos);
                byte[] bytes = ByteBufferUtils.toByteArray(routeFile);
                bos.write(bytes, 0, bytes.length);
                // Flushing moves the buffered bytes into the file stream before the sync,
                // otherwise the sync could miss data still held in the buffer.
                bos.flush();
                // There is no empty check here, so a zero-length buffer produces an empty file and
                // still returns true.
                fos.getFD().sync();
                success = true;
            }

        } catch (Exception ex) {
            CLogger.errorWithThrowable(TAG, "problem in " + "writeExportRouteFile", ex);
        } finally {
            // Both streams are closed in finally whether the write succeeded or threw.
            FileUtils.closeQuietly(bos);
            FileUtils.closeQuietly(fos);
        }

        return success;
    }
}
