package tv.melsadex.sdk.adServer.parser.vastParser;

public class VastTimeParser {

    private VastTimeParser() {
    }

    /**
     * Converts to milliseconds the duration of the vast time string format
     *
     * @param stringTime      String in format "hh:mm:ss" or "m%"
     * @param videoDuration   Duration (in ms) of the video
     * @return                Duration in ms if it could parse it, -1 otherwise
     */
    public static final long convertStringTimeToMilliseconds(String stringTime, long videoDuration) {

        if (stringTime == null) {
            return  -1;
        }

        // Accepts "hh:mm:ss" with optional ".mmm", or a percent of up to three digits with
        // optional decimal parts.
        String regex = "(\\d{2}:[0-5]\\d:[0-5]\\d(\\.\\d\\d\\d)?|1?\\d?\\d(\\.?\\d)*%)";

        if (stringTime.matches(regex)) { /* check the valid time format */

            String onlyPercent;
            if (stringTime.indexOf("%") == -1) { /* its the "hh:mm:ss" time format */

                try{
                    // The regex fixes the positions: hours at 0-2, minutes at 3-5, seconds at 6-8.
                    // Any fraction is ignored, so "01:02:03.500" gives 3723000.
                    int hour = Integer.parseInt(stringTime.substring(0,2)) * 60 * 60;
                    int minute = Integer.parseInt(stringTime.substring(3,5)) * 60;
                    int second = Integer.parseInt(stringTime.substring(6,8));

                    // At most 99:59:59, so 359999000 ms, which fits in an int before widening to
                    // long.
                    return (hour + minute + second) * 1000;
                } catch (NumberFormatException e) {
                    e.printStackTrace();
                    return  -1;
                }
            }

            // ending by '%'
            onlyPercent = stringTime.substring(0, stringTime.indexOf("%"));

            try{
                // Decimal percents such as "12.5%" fail parseInt and return -1, and so does 0%.
                int intTime = Integer.parseInt(onlyPercent);

                if (intTime <= 0 || videoDuration < 0) {
                    return -1;
                }

                // "25%" of 60000 ms gives 15000. The regex allows up to 199%, which gives times
                // past the end.
                float pourcentage = intTime / 100f;
                return (long) (pourcentage * videoDuration);
            } catch (NumberFormatException e) {
                e.printStackTrace();
                return -1;
            }

        } else {
            return -1;
        }
    }
}
