/*
 * Converts Windows time zone names into java.util.TimeZone objects, and Java zone IDs back into
 * Windows names, using fixed lookup tables filled once in the static initializer. It handles two
 * kinds of name: plain ones such as "Pacific Standard Time", and labelled ones such as
 * "(UTC-08:00) Pacific Time (US & Canada)". Each kind has its own forward map and a reverse map
 * built by inverting it. Each lookup method translates the input through a map when the exact
 * string is a key and otherwise passes it through unchanged; the two name-to-zone methods then
 * resolve the result with TimeZone.getTimeZone and turn its GMT fallback into UTC.
 */
package com.android.email;

import java.util.HashMap;
import java.util.Map;
import java.util.TimeZone;
import java.util.regex.Pattern;

/**
 * Utility class for dealing with the Windows Time Zone names and converting to the
 * Java equivalent.
 */
public class TimeZoneUtil {
    /* Matches non-standard Windows time zone names such as
     * "(UTC-08:00) Pacific Time (US & Canada)". */
    private static final Pattern NON_STANDARD_WINDOWS_NAME =
        Pattern.compile("\\(?((GMT|UTC)([+-]\\d{0,2}:\\d{0,2}|[+-]\\d{0,2}|))\\)?.+");

    /**
     * Maps each plain Windows zone name to a Java zone ID, for example "Tokyo Standard Time" to
     * "Asia/Tokyo". Keys are matched as exact, case-sensitive strings, so "tokyo standard time" or
     * a name with extra spaces is not found and falls through unchanged.
     */
    private static final Map<String, String> WINDOWS_TIME_ZONE_MAP;
    /**
     * Reverse of WINDOWS_TIME_ZONE_MAP, keyed by Java zone ID and holding the Windows name.
     * getWindowsNameFromTimeZone reads it; it is filled only by the loop that runs after every
     * forward entry has been added.
     */
    private static final Map<String, String> INVERTED_WINDOWS_TIME_ZONE_MAP;
    /**
     * Maps labelled Windows names, which carry a UTC offset in parentheses followed by place
     * names, to Java zone IDs. Lookups need the whole label to match character for character,
     * including the offset format, commas and spacing.
     */
    private static final Map<String, String> NON_STANDARD_WINDOWS_TIME_ZONE_MAP;
    /**
     * Reverse of NON_STANDARD_WINDOWS_TIME_ZONE_MAP, keyed by Java zone ID and holding the
     * labelled Windows name. It is filled by inverting the forward map once that map is complete.
     */
    private static final Map<String, String> INVERTED_NON_STANDARD_WINDOWS_TIME_ZONE_MAP;

    static {
        // All four maps are created and filled here during class initialization. The JVM runs this
        // block once, before any static method of the class can run. Nothing in the class writes
        // to the maps after this block finishes.
        WINDOWS_TIME_ZONE_MAP = new HashMap<String, String>();
        INVERTED_WINDOWS_TIME_ZONE_MAP = new HashMap<String, String>();
        NON_STANDARD_WINDOWS_TIME_ZONE_MAP = new HashMap<String, String>();
        INVERTED_NON_STANDARD_WINDOWS_TIME_ZONE_MAP = new HashMap<String, String>();
        // Each put adds one Windows name with its matching Java ID. A new entry must go above the
        // inversion loop below, or the reverse map will not contain it.
        WINDOWS_TIME_ZONE_MAP.put("AUS Central Standard Time", "Australia/Darwin");
        WINDOWS_TIME_ZONE_MAP.put("AUS Eastern Standard Time", "Australia/Sydney");
        WINDOWS_TIME_ZONE_MAP.put("Afghanistan Standard Time", "Asia/Kabul");
        WINDOWS_TIME_ZONE_MAP.put("Alaskan Standard Time", "America/Anchorage");
        WINDOWS_TIME_ZONE_MAP.put("Aleutian Standard Time", "America/Adak");
        WINDOWS_TIME_ZONE_MAP.put("Altai Standard Time", "Asia/Barnaul");
        WINDOWS_TIME_ZONE_MAP.put("Arab Standard Time", "Asia/Riyadh");
        WINDOWS_TIME_ZONE_MAP.put("Arabian Standard Time", "Asia/Dubai");
        WINDOWS_TIME_ZONE_MAP.put("Arabic Standard Time", "Asia/Baghdad");
        WINDOWS_TIME_ZONE_MAP.put("Argentina Standard Time", "America/Buenos_Aires");
        WINDOWS_TIME_ZONE_MAP.put("Astrakhan Standard Time", "Europe/Astrakhan");
        WINDOWS_TIME_ZONE_MAP.put("Atlantic Standard Time", "America/Halifax");
        WINDOWS_TIME_ZONE_MAP.put("Aus Central W. Standard Time", "Australia/Eucla");
        WINDOWS_TIME_ZONE_MAP.put("Azerbaijan Standard Time", "Asia/Baku");
        WINDOWS_TIME_ZONE_MAP.put("Azores Standard Time", "Atlantic/Azores");
        WINDOWS_TIME_ZONE_MAP.put("Bahia Standard Time", "America/Bahia");
        WINDOWS_TIME_ZONE_MAP.put("Bangladesh Standard Time", "Asia/Dhaka");
        WINDOWS_TIME_ZONE_MAP.put("Belarus Standard Time", "Europe/Minsk");
        WINDOWS_TIME_ZONE_MAP.put("Bougainville Standard Time", "Pacific/Bougainville");
        WINDOWS_TIME_ZONE_MAP.put("Canada Central Standard Time", "America/Regina");
        WINDOWS_TIME_ZONE_MAP.put("Cape Verde Standard Time", "Atlantic/Cape_Verde");
        WINDOWS_TIME_ZONE_MAP.put("Caucasus Standard Time", "Asia/Yerevan");
        WINDOWS_TIME_ZONE_MAP.put("Cen. Australia Standard Time", "Australia/Adelaide");
        WINDOWS_TIME_ZONE_MAP.put("Central America Standard Time", "America/Guatemala");
        WINDOWS_TIME_ZONE_MAP.put("Central Asia Standard Time", "Asia/Almaty");
        WINDOWS_TIME_ZONE_MAP.put("Central Brazilian Standard Time", "America/Cuiaba");
        WINDOWS_TIME_ZONE_MAP.put("Central Europe Standard Time", "Europe/Budapest");
        WINDOWS_TIME_ZONE_MAP.put("Central European Standard Time", "Europe/Warsaw");
        WINDOWS_TIME_ZONE_MAP.put("Central Pacific Standard Time", "Pacific/Guadalcanal");
        WINDOWS_TIME_ZONE_MAP.put("Central Standard Time", "America/Chicago");
        WINDOWS_TIME_ZONE_MAP.put("Central Standard Time (Mexico)", "America/Mexico_City");
        WINDOWS_TIME_ZONE_MAP.put("Chatham Islands Standard Time", "Pacific/Chatham");
        WINDOWS_TIME_ZONE_MAP.put("China Standard Time", "Asia/Shanghai");
        WINDOWS_TIME_ZONE_MAP.put("Cuba Standard Time", "America/Havana");
        // Zone IDs under Etc use the POSIX sign convention, so "Etc/GMT+12" is twelve hours behind
        // UTC. That is the offset this dateline zone needs.
        WINDOWS_TIME_ZONE_MAP.put("Dateline Standard Time", "Etc/GMT+12");
        WINDOWS_TIME_ZONE_MAP.put("E. Africa Standard Time", "Africa/Nairobi");
        WINDOWS_TIME_ZONE_MAP.put("E. Australia Standard Time", "Australia/Brisbane");
        WINDOWS_TIME_ZONE_MAP.put("E. Europe Standard Time", "Europe/Chisinau");
        WINDOWS_TIME_ZONE_MAP.put("E. South America Standard Time", "America/Sao_Paulo");
        WINDOWS_TIME_ZONE_MAP.put("Easter Island Standard Time", "Pacific/Easter");
        WINDOWS_TIME_ZONE_MAP.put("Eastern Standard Time", "America/New_York");
        WINDOWS_TIME_ZONE_MAP.put("Eastern Standard Time (Mexico)", "America/Cancun");
        WINDOWS_TIME_ZONE_MAP.put("Egypt Standard Time", "Africa/Cairo");
        WINDOWS_TIME_ZONE_MAP.put("Ekaterinburg Standard Time", "Asia/Yekaterinburg");
        WINDOWS_TIME_ZONE_MAP.put("FLE Standard Time", "Europe/Kiev");
        WINDOWS_TIME_ZONE_MAP.put("Fiji Standard Time", "Pacific/Fiji");
        WINDOWS_TIME_ZONE_MAP.put("GMT Standard Time", "Europe/London");
        WINDOWS_TIME_ZONE_MAP.put("GTB Standard Time", "Europe/Bucharest");
        WINDOWS_TIME_ZONE_MAP.put("Georgian Standard Time", "Asia/Tbilisi");
        WINDOWS_TIME_ZONE_MAP.put("Greenland Standard Time", "America/Godthab");
        WINDOWS_TIME_ZONE_MAP.put("Greenwich Standard Time", "Atlantic/Reykjavik");
        WINDOWS_TIME_ZONE_MAP.put("Haiti Standard Time", "America/Port-au-Prince");
        WINDOWS_TIME_ZONE_MAP.put("Hawaiian Standard Time", "Pacific/Honolulu");
        WINDOWS_TIME_ZONE_MAP.put("India Standard Time", "Asia/Calcutta");
        WINDOWS_TIME_ZONE_MAP.put("Iran Standard Time", "Asia/Tehran");
        WINDOWS_TIME_ZONE_MAP.put("Israel Standard Time", "Asia/Jerusalem");
        WINDOWS_TIME_ZONE_MAP.put("Jordan Standard Time", "Asia/Amman");
        WINDOWS_TIME_ZONE_MAP.put("Kaliningrad Standard Time", "Europe/Kaliningrad");
        WINDOWS_TIME_ZONE_MAP.put("Korea Standard Time", "Asia/Seoul");
        WINDOWS_TIME_ZONE_MAP.put("Libya Standard Time", "Africa/Tripoli");
        WINDOWS_TIME_ZONE_MAP.put("Line Islands Standard Time", "Pacific/Kiritimati");
        WINDOWS_TIME_ZONE_MAP.put("Lord Howe Standard Time", "Australia/Lord_Howe");
        WINDOWS_TIME_ZONE_MAP.put("Magadan Standard Time", "Asia/Magadan");
        WINDOWS_TIME_ZONE_MAP.put("Magallanes Standard Time", "America/Punta_Arenas");
        WINDOWS_TIME_ZONE_MAP.put("Marquesas Standard Time", "Pacific/Marquesas");
        WINDOWS_TIME_ZONE_MAP.put("Mauritius Standard Time", "Indian/Mauritius");
        WINDOWS_TIME_ZONE_MAP.put("Middle East Standard Time", "Asia/Beirut");
        WINDOWS_TIME_ZONE_MAP.put("Montevideo Standard Time", "America/Montevideo");
        WINDOWS_TIME_ZONE_MAP.put("Morocco Standard Time", "Africa/Casablanca");
        WINDOWS_TIME_ZONE_MAP.put("Mountain Standard Time", "America/Denver");
        WINDOWS_TIME_ZONE_MAP.put("Mountain Standard Time (Mexico)", "America/Chihuahua");
        WINDOWS_TIME_ZONE_MAP.put("Myanmar Standard Time", "Asia/Rangoon");
        WINDOWS_TIME_ZONE_MAP.put("N. Central Asia Standard Time", "Asia/Novosibirsk");
        WINDOWS_TIME_ZONE_MAP.put("Namibia Standard Time", "Africa/Windhoek");
        WINDOWS_TIME_ZONE_MAP.put("Nepal Standard Time", "Asia/Katmandu");
        WINDOWS_TIME_ZONE_MAP.put("New Zealand Standard Time", "Pacific/Auckland");
        WINDOWS_TIME_ZONE_MAP.put("Newfoundland Standard Time", "America/St_Johns");
        WINDOWS_TIME_ZONE_MAP.put("Norfolk Standard Time", "Pacific/Norfolk");
        WINDOWS_TIME_ZONE_MAP.put("North Asia East Standard Time", "Asia/Irkutsk");
        WINDOWS_TIME_ZONE_MAP.put("North Asia Standard Time", "Asia/Krasnoyarsk");
        WINDOWS_TIME_ZONE_MAP.put("North Korea Standard Time", "Asia/Pyongyang");
        WINDOWS_TIME_ZONE_MAP.put("Omsk Standard Time", "Asia/Omsk");
        WINDOWS_TIME_ZONE_MAP.put("Pacific SA Standard Time", "America/Santiago");
        WINDOWS_TIME_ZONE_MAP.put("Pacific Standard Time", "America/Los_Angeles");
        WINDOWS_TIME_ZONE_MAP.put("Pacific Standard Time (Mexico)", "America/Tijuana");
        WINDOWS_TIME_ZONE_MAP.put("Pakistan Standard Time", "Asia/Karachi");
        WINDOWS_TIME_ZONE_MAP.put("Paraguay Standard Time", "America/Asuncion");
        WINDOWS_TIME_ZONE_MAP.put("Romance Standard Time", "Europe/Paris");
        // Not every key ends in "Standard Time"; these Russia entries are numbered names and must
        // be passed in exactly as written here.
        WINDOWS_TIME_ZONE_MAP.put("Russia Time Zone 10", "Asia/Srednekolymsk");
        WINDOWS_TIME_ZONE_MAP.put("Russia Time Zone 11", "Asia/Kamchatka");
        WINDOWS_TIME_ZONE_MAP.put("Russia Time Zone 3", "Europe/Samara");
        WINDOWS_TIME_ZONE_MAP.put("Russian Standard Time", "Europe/Moscow");
        WINDOWS_TIME_ZONE_MAP.put("SA Eastern Standard Time", "America/Cayenne");
        WINDOWS_TIME_ZONE_MAP.put("SA Pacific Standard Time", "America/Bogota");
        WINDOWS_TIME_ZONE_MAP.put("SA Western Standard Time", "America/La_Paz");
        WINDOWS_TIME_ZONE_MAP.put("SE Asia Standard Time", "Asia/Bangkok");
        WINDOWS_TIME_ZONE_MAP.put("Saint Pierre Standard Time", "America/Miquelon");
        WINDOWS_TIME_ZONE_MAP.put("Sakhalin Standard Time", "Asia/Sakhalin");
        WINDOWS_TIME_ZONE_MAP.put("Samoa Standard Time", "Pacific/Apia");
        WINDOWS_TIME_ZONE_MAP.put("Sao Tome Standard Time", "Africa/Sao_Tome");
        WINDOWS_TIME_ZONE_MAP.put("Saratov Standard Time", "Europe/Saratov");
        WINDOWS_TIME_ZONE_MAP.put("Singapore Standard Time", "Asia/Singapore");
        WINDOWS_TIME_ZONE_MAP.put("South Africa Standard Time", "Africa/Johannesburg");
        WINDOWS_TIME_ZONE_MAP.put("Sri Lanka Standard Time", "Asia/Colombo");
        WINDOWS_TIME_ZONE_MAP.put("Sudan Standard Time", "Africa/Khartoum");
        WINDOWS_TIME_ZONE_MAP.put("Syria Standard Time", "Asia/Damascus");
        WINDOWS_TIME_ZONE_MAP.put("Taipei Standard Time", "Asia/Taipei");
        WINDOWS_TIME_ZONE_MAP.put("Tasmania Standard Time", "Australia/Hobart");
        WINDOWS_TIME_ZONE_MAP.put("Tocantins Standard Time", "America/Araguaina");
        WINDOWS_TIME_ZONE_MAP.put("Tokyo Standard Time", "Asia/Tokyo");
        WINDOWS_TIME_ZONE_MAP.put("Tomsk Standard Time", "Asia/Tomsk");
        WINDOWS_TIME_ZONE_MAP.put("Tonga Standard Time", "Pacific/Tongatapu");
        WINDOWS_TIME_ZONE_MAP.put("Transbaikal Standard Time", "Asia/Chita");
        WINDOWS_TIME_ZONE_MAP.put("Turkey Standard Time", "Europe/Istanbul");
        WINDOWS_TIME_ZONE_MAP.put("Turks And Caicos Standard Time", "America/Grand_Turk");
        WINDOWS_TIME_ZONE_MAP.put("US Eastern Standard Time", "America/Indianapolis");
        WINDOWS_TIME_ZONE_MAP.put("US Mountain Standard Time", "America/Phoenix");
        WINDOWS_TIME_ZONE_MAP.put("Ulaanbaatar Standard Time", "Asia/Ulaanbaatar");
        WINDOWS_TIME_ZONE_MAP.put("Venezuela Standard Time", "America/Caracas");
        WINDOWS_TIME_ZONE_MAP.put("Vladivostok Standard Time", "Asia/Vladivostok");
        WINDOWS_TIME_ZONE_MAP.put("W. Australia Standard Time", "Australia/Perth");
        WINDOWS_TIME_ZONE_MAP.put("W. Central Africa Standard Time", "Africa/Lagos");
        WINDOWS_TIME_ZONE_MAP.put("W. Europe Standard Time", "Europe/Berlin");
        WINDOWS_TIME_ZONE_MAP.put("W. Mongolia Standard Time", "Asia/Hovd");
        WINDOWS_TIME_ZONE_MAP.put("West Asia Standard Time", "Asia/Tashkent");
        WINDOWS_TIME_ZONE_MAP.put("West Bank Standard Time", "Asia/Hebron");
        WINDOWS_TIME_ZONE_MAP.put("West Pacific Standard Time", "Pacific/Port_Moresby");
        WINDOWS_TIME_ZONE_MAP.put("Yakutsk Standard Time", "Asia/Yakutsk");
        // "UTC" maps to itself. getTimeZoneFromWindowsName("UTC") therefore yields the UTC zone,
        // and getWindowsNameFromTimeZone on a zone with ID "UTC" gives back "UTC".
        WINDOWS_TIME_ZONE_MAP.put("UTC", "UTC");
        // Builds the reverse map by swapping each key and value, so a Java ID such as
        // "America/Chicago" leads back to "Central Standard Time". If two Windows names ever
        // shared one Java ID, only one would survive: the one visited last, and HashMap iteration
        // order is unspecified. The loop must run after the last forward put, because entries
        // added later are never copied.
        for (Map.Entry<String, String> entry : WINDOWS_TIME_ZONE_MAP.entrySet()) {
            // put overwrites any existing entry for the same Java ID, so the reverse map keeps at
            // most one Windows name per zone.
            INVERTED_WINDOWS_TIME_ZONE_MAP.put(entry.getValue(), entry.getKey());
        }

        // Same Etc/GMT+12 target as "Dateline Standard Time" above; the POSIX sign makes it match
        // the UTC-12:00 label.
        NON_STANDARD_WINDOWS_TIME_ZONE_MAP.put("(UTC-12:00) International Date Line West",
            "Etc/GMT+12");
        NON_STANDARD_WINDOWS_TIME_ZONE_MAP.put("(UTC-11:00) Coordinated Universal Time-11",
            "Pacific/Pago_Pago");
        NON_STANDARD_WINDOWS_TIME_ZONE_MAP.put("(UTC-10:00) Aleutian Islands",
            "America/Adak");
        NON_STANDARD_WINDOWS_TIME_ZONE_MAP.put("(UTC-10:00) Hawaii",
            "Pacific/Honolulu");
        NON_STANDARD_WINDOWS_TIME_ZONE_MAP.put("(UTC-09:30) Marquesas Islands",
            "Pacific/Marquesas");
        NON_STANDARD_WINDOWS_TIME_ZONE_MAP.put("(UTC-09:00) Alaska",
            "America/Anchorage");
        NON_STANDARD_WINDOWS_TIME_ZONE_MAP.put("(UTC-09:00) Coordinated Universal Time-09",
            "Pacific/Gambier");
        NON_STANDARD_WINDOWS_TIME_ZONE_MAP.put("(UTC-08:00) Baja California",
            "America/Tijuana");
        NON_STANDARD_WINDOWS_TIME_ZONE_MAP.put("(UTC-08:00) Coordinated Universal Time-08",
            "Pacific/Pitcairn");
        NON_STANDARD_WINDOWS_TIME_ZONE_MAP.put("(UTC-08:00) Pacific Time (US & Canada)",
            "America/Los_Angeles");
        NON_STANDARD_WINDOWS_TIME_ZONE_MAP.put("(UTC-07:00) Arizona",
            "America/Phoenix");
        NON_STANDARD_WINDOWS_TIME_ZONE_MAP.put("(UTC-07:00) Chihuahua, La Paz, Mazatlan",
            "America/Chihuahua");
        NON_STANDARD_WINDOWS_TIME_ZONE_MAP.put("(UTC-07:00) Mountain Time (US & Canada)",
            "America/Denver");
        NON_STANDARD_WINDOWS_TIME_ZONE_MAP.put("(UTC-06:00) Central America",
            "America/Guatemala");
        NON_STANDARD_WINDOWS_TIME_ZONE_MAP.put("(UTC-06:00) Central Time (US & Canada)",
            "America/Chicago");
        NON_STANDARD_WINDOWS_TIME_ZONE_MAP.put("(UTC-06:00) Easter Island",
            "Pacific/Easter");
        NON_STANDARD_WINDOWS_TIME_ZONE_MAP.put("(UTC-06:00) Guadalajara, Mexico City, Monterrey",
            "America/Mexico_City");
        NON_STANDARD_WINDOWS_TIME_ZONE_MAP.put("(UTC-06:00) Saskatchewan",
            "America/Regina");
        NON_STANDARD_WINDOWS_TIME_ZONE_MAP.put("(UTC-05:00) Bogota, Lima, Quito, Rio Branco",
            "America/Bogota");
        NON_STANDARD_WINDOWS_TIME_ZONE_MAP.put("(UTC-05:00) Chetumal",
            "America/Cancun");
        NON_STANDARD_WINDOWS_TIME_ZONE_MAP.put("(UTC-05:00) Eastern Time (US & Canada)",
            "America/New_York");
        NON_STANDARD_WINDOWS_TIME_ZONE_MAP.put("(UTC-05:00) Haiti",
            "America/Port-au-Prince");
        NON_STANDARD_WINDOWS_TIME_ZONE_MAP.put("(UTC-05:00) Havana",
            "America/Havana");
        NON_STANDARD_WINDOWS_TIME_ZONE_MAP.put("(UTC-05:00) Indiana (East)",
            "America/Indianapolis");
        NON_STANDARD_WINDOWS_TIME_ZONE_MAP.put("(UTC-04:00) Asuncion",
            "America/Asuncion");
        NON_STANDARD_WINDOWS_TIME_ZONE_MAP.put("(UTC-04:00) Atlantic Time (Canada)",
            "America/Halifax");
        NON_STANDARD_WINDOWS_TIME_ZONE_MAP.put("(UTC-04:00) Caracas",
            "America/Caracas");
        NON_STANDARD_WINDOWS_TIME_ZONE_MAP.put("(UTC-04:00) Cuiaba",
            "America/Cuiaba");
        NON_STANDARD_WINDOWS_TIME_ZONE_MAP.put("(UTC-04:00) Georgetown, La Paz, Manaus, San Juan",
            "America/La_Paz");
        NON_STANDARD_WINDOWS_TIME_ZONE_MAP.put("(UTC-04:00) Santiago",
            "America/Santiago");
        NON_STANDARD_WINDOWS_TIME_ZONE_MAP.put("(UTC-04:00) Turks and Caicos",
            "America/Grand_Turk");
        NON_STANDARD_WINDOWS_TIME_ZONE_MAP.put("(UTC-03:30) Newfoundland",
            "America/St_Johns");
        NON_STANDARD_WINDOWS_TIME_ZONE_MAP.put("(UTC-03:00) Araguaina",
            "America/Araguaina");
        NON_STANDARD_WINDOWS_TIME_ZONE_MAP.put("(UTC-03:00) Brasilia",
            "America/Sao_Paulo");
        NON_STANDARD_WINDOWS_TIME_ZONE_MAP.put("(UTC-03:00) Cayenne, Fortaleza",
            "America/Cayenne");
        NON_STANDARD_WINDOWS_TIME_ZONE_MAP.put("(UTC-03:00) City of Buenos Aires",
            "America/Buenos_Aires");
        NON_STANDARD_WINDOWS_TIME_ZONE_MAP.put("(UTC-03:00) Greenland",
            "America/Godthab");
        NON_STANDARD_WINDOWS_TIME_ZONE_MAP.put("(UTC-03:00) Montevideo",
            "America/Montevideo");
        NON_STANDARD_WINDOWS_TIME_ZONE_MAP.put("(UTC-03:00) Saint Pierre and Miquelon",
            "America/Miquelon");
        NON_STANDARD_WINDOWS_TIME_ZONE_MAP.put("(UTC-03:00) Salvador",
            "America/Bahia");
        NON_STANDARD_WINDOWS_TIME_ZONE_MAP.put("(UTC-02:00) Coordinated Universal Time-02",
            "America/Noronha");
        NON_STANDARD_WINDOWS_TIME_ZONE_MAP.put("(UTC-01:00) Azores",
            "Atlantic/Azores");
        NON_STANDARD_WINDOWS_TIME_ZONE_MAP.put("(UTC-01:00) Cabo Verde Is.",
            "Atlantic/Cape_Verde");
        // This label maps to "America/Danmarkshavn", not to the "UTC" zone. A caller passing this
        // exact string therefore gets that named zone back rather than UTC.
        NON_STANDARD_WINDOWS_TIME_ZONE_MAP.put("(UTC) Coordinated Universal Time",
            "America/Danmarkshavn");
        NON_STANDARD_WINDOWS_TIME_ZONE_MAP.put("(UTC+00:00) Casablanca",
            "Africa/Casablanca");
        NON_STANDARD_WINDOWS_TIME_ZONE_MAP.put("(UTC+00:00) Dublin, Edinburgh, Lisbon, London",
            "Europe/London");
        NON_STANDARD_WINDOWS_TIME_ZONE_MAP.put("(UTC+00:00) Monrovia, Reykjavik",
            "Atlantic/Reykjavik");
        NON_STANDARD_WINDOWS_TIME_ZONE_MAP.put("(UTC+01:00) Amsterdam, Berlin, Bern, Rome, Stockholm, Vienna",
            "Europe/Berlin");
        NON_STANDARD_WINDOWS_TIME_ZONE_MAP.put("(UTC+01:00) Belgrade, Bratislava, Budapest, Ljubljana, Prague",
            "Europe/Budapest");
        NON_STANDARD_WINDOWS_TIME_ZONE_MAP.put("(UTC+01:00) Brussels, Copenhagen, Madrid, Paris",
            "Europe/Paris");
        NON_STANDARD_WINDOWS_TIME_ZONE_MAP.put("(UTC+01:00) Sarajevo, Skopje, Warsaw, Zagreb",
            "Europe/Warsaw");
        NON_STANDARD_WINDOWS_TIME_ZONE_MAP.put("(UTC+01:00) West Central Africa",
            "Africa/Lagos");
        NON_STANDARD_WINDOWS_TIME_ZONE_MAP.put("(UTC+01:00) Windhoek",
            "Africa/Windhoek");
        NON_STANDARD_WINDOWS_TIME_ZONE_MAP.put("(UTC+02:00) Amman",
            "Asia/Amman");
        NON_STANDARD_WINDOWS_TIME_ZONE_MAP.put("(UTC+02:00) Athens, Bucharest",
            "Europe/Bucharest");
        NON_STANDARD_WINDOWS_TIME_ZONE_MAP.put("(UTC+02:00) Beirut",
            "Asia/Beirut");
        NON_STANDARD_WINDOWS_TIME_ZONE_MAP.put("(UTC+02:00) Cairo",
            "Africa/Cairo");
        NON_STANDARD_WINDOWS_TIME_ZONE_MAP.put("(UTC+02:00) Chisinau",
            "Europe/Chisinau");
        NON_STANDARD_WINDOWS_TIME_ZONE_MAP.put("(UTC+02:00) Damascus",
            "Asia/Damascus");
        NON_STANDARD_WINDOWS_TIME_ZONE_MAP.put("(UTC+02:00) Gaza, Hebron",
            "Asia/Hebron");
        NON_STANDARD_WINDOWS_TIME_ZONE_MAP.put("(UTC+02:00) Harare, Pretoria",
            "Africa/Johannesburg");
        NON_STANDARD_WINDOWS_TIME_ZONE_MAP.put("(UTC+02:00) Helsinki, Kyiv, Riga, Sofia, Tallinn, Vilnius",
            "Europe/Kiev");
        NON_STANDARD_WINDOWS_TIME_ZONE_MAP.put("(UTC+02:00) Jerusalem",
            "Asia/Jerusalem");
        NON_STANDARD_WINDOWS_TIME_ZONE_MAP.put("(UTC+02:00) Kaliningrad",
            "Europe/Kaliningrad");
        NON_STANDARD_WINDOWS_TIME_ZONE_MAP.put("(UTC+02:00) Tripoli",
            "Africa/Tripoli");
        NON_STANDARD_WINDOWS_TIME_ZONE_MAP.put("(UTC+03:00) Baghdad",
            "Asia/Baghdad");
        NON_STANDARD_WINDOWS_TIME_ZONE_MAP.put("(UTC+03:00) Istanbul",
            "Europe/Istanbul");
        // The value here is "Asia/Kuwait", while the plain-name map sends "Arab Standard Time" to
        // "Asia/Riyadh". The two maps do not always pick the same Java ID for what they describe
        // as the same zone.
        NON_STANDARD_WINDOWS_TIME_ZONE_MAP.put("(UTC+03:00) Kuwait, Riyadh",
            "Asia/Kuwait");
        NON_STANDARD_WINDOWS_TIME_ZONE_MAP.put("(UTC+03:00) Minsk",
            "Europe/Minsk");
        NON_STANDARD_WINDOWS_TIME_ZONE_MAP.put("(UTC+03:00) Moscow, St. Petersburg, Volgograd",
            "Europe/Moscow");
        NON_STANDARD_WINDOWS_TIME_ZONE_MAP.put("(UTC+03:00) Nairobi",
            "Africa/Nairobi");
        NON_STANDARD_WINDOWS_TIME_ZONE_MAP.put("(UTC+03:30) Tehran",
            "Asia/Tehran");
        NON_STANDARD_WINDOWS_TIME_ZONE_MAP.put("(UTC+04:00) Abu Dhabi, Muscat",
            "Asia/Dubai");
        NON_STANDARD_WINDOWS_TIME_ZONE_MAP.put("(UTC+04:00) Astrakhan, Ulyanovsk",
            "Europe/Astrakhan");
        NON_STANDARD_WINDOWS_TIME_ZONE_MAP.put("(UTC+04:00) Baku",
            "Asia/Baku");
        NON_STANDARD_WINDOWS_TIME_ZONE_MAP.put("(UTC+04:00) Izhevsk, Samara",
            "Europe/Samara");
        NON_STANDARD_WINDOWS_TIME_ZONE_MAP.put("(UTC+04:00) Port Louis",
            "Indian/Mauritius");
        NON_STANDARD_WINDOWS_TIME_ZONE_MAP.put("(UTC+04:00) Tbilisi",
            "Asia/Tbilisi");
        NON_STANDARD_WINDOWS_TIME_ZONE_MAP.put("(UTC+04:00) Yerevan",
            "Asia/Yerevan");
        NON_STANDARD_WINDOWS_TIME_ZONE_MAP.put("(UTC+04:30) Kabul",
            "Asia/Kabul");
        NON_STANDARD_WINDOWS_TIME_ZONE_MAP.put("(UTC+05:00) Ashgabat, Tashkent",
            "Asia/Tashkent");
        NON_STANDARD_WINDOWS_TIME_ZONE_MAP.put("(UTC+05:00) Ekaterinburg",
            "Asia/Yekaterinburg");
        NON_STANDARD_WINDOWS_TIME_ZONE_MAP.put("(UTC+05:00) Islamabad, Karachi",
            "Asia/Karachi");
        NON_STANDARD_WINDOWS_TIME_ZONE_MAP.put("(UTC+05:30) Chennai, Kolkata, Mumbai, New Delhi",
            "Asia/Calcutta");
        NON_STANDARD_WINDOWS_TIME_ZONE_MAP.put("(UTC+05:30) Sri Jayawardenepura",
            "Asia/Colombo");
        NON_STANDARD_WINDOWS_TIME_ZONE_MAP.put("(UTC+05:45) Kathmandu",
            "Asia/Katmandu");
        NON_STANDARD_WINDOWS_TIME_ZONE_MAP.put("(UTC+06:00) Astana",
            "Asia/Almaty");
        NON_STANDARD_WINDOWS_TIME_ZONE_MAP.put("(UTC+06:00) Dhaka",
            "Asia/Dhaka");
        NON_STANDARD_WINDOWS_TIME_ZONE_MAP.put("(UTC+06:00) Omsk",
            "Asia/Omsk");
        NON_STANDARD_WINDOWS_TIME_ZONE_MAP.put("(UTC+06:30) Yangon (Rangoon)",
            "Asia/Rangoon");
        NON_STANDARD_WINDOWS_TIME_ZONE_MAP.put("(UTC+07:00) Bangkok, Hanoi, Jakarta",
            "Asia/Bangkok");
        NON_STANDARD_WINDOWS_TIME_ZONE_MAP.put("(UTC+07:00) Barnaul, Gorno-Altaysk",
            "Asia/Barnaul");
        NON_STANDARD_WINDOWS_TIME_ZONE_MAP.put("(UTC+07:00) Hovd",
            "Asia/Hovd");
        NON_STANDARD_WINDOWS_TIME_ZONE_MAP.put("(UTC+07:00) Krasnoyarsk",
            "Asia/Krasnoyarsk");
        NON_STANDARD_WINDOWS_TIME_ZONE_MAP.put("(UTC+07:00) Novosibirsk",
            "Asia/Novosibirsk");
        NON_STANDARD_WINDOWS_TIME_ZONE_MAP.put("(UTC+07:00) Tomsk",
            "Asia/Tomsk");
        NON_STANDARD_WINDOWS_TIME_ZONE_MAP.put("(UTC+08:00) Beijing, Chongqing, Hong Kong, Urumqi",
            "Asia/Shanghai");
        NON_STANDARD_WINDOWS_TIME_ZONE_MAP.put("(UTC+08:00) Irkutsk",
            "Asia/Irkutsk");
        NON_STANDARD_WINDOWS_TIME_ZONE_MAP.put("(UTC+08:00) Kuala Lumpur, Singapore",
            "Asia/Singapore");
        NON_STANDARD_WINDOWS_TIME_ZONE_MAP.put("(UTC+08:00) Perth",
            "Australia/Perth");
        NON_STANDARD_WINDOWS_TIME_ZONE_MAP.put("(UTC+08:00) Taipei",
            "Asia/Taipei");
        NON_STANDARD_WINDOWS_TIME_ZONE_MAP.put("(UTC+08:00) Ulaanbaatar",
            "Asia/Ulaanbaatar");
        NON_STANDARD_WINDOWS_TIME_ZONE_MAP.put("(UTC+08:30) Pyongyang",
            "Asia/Pyongyang");
        NON_STANDARD_WINDOWS_TIME_ZONE_MAP.put("(UTC+08:45) Eucla",
            "Australia/Eucla");
        NON_STANDARD_WINDOWS_TIME_ZONE_MAP.put("(UTC+09:00) Chita",
            "Asia/Chita");
        NON_STANDARD_WINDOWS_TIME_ZONE_MAP.put("(UTC+09:00) Osaka, Sapporo, Tokyo",
            "Asia/Tokyo");
        NON_STANDARD_WINDOWS_TIME_ZONE_MAP.put("(UTC+09:00) Seoul",
            "Asia/Seoul");
        NON_STANDARD_WINDOWS_TIME_ZONE_MAP.put("(UTC+09:00) Yakutsk",
            "Asia/Yakutsk");
        NON_STANDARD_WINDOWS_TIME_ZONE_MAP.put("(UTC+09:30) Adelaide",
            "Australia/Adelaide");
        NON_STANDARD_WINDOWS_TIME_ZONE_MAP.put("(UTC+09:30) Darwin",
            "Australia/Darwin");
        NON_STANDARD_WINDOWS_TIME_ZONE_MAP.put("(UTC+10:00) Brisbane",
            "Australia/Brisbane");
        NON_STANDARD_WINDOWS_TIME_ZONE_MAP.put("(UTC+10:00) Canberra, Melbourne, Sydney",
            "Australia/Sydney");
        NON_STANDARD_WINDOWS_TIME_ZONE_MAP.put("(UTC+10:00) Guam, Port Moresby",
            "Pacific/Port_Moresby");
        NON_STANDARD_WINDOWS_TIME_ZONE_MAP.put("(UTC+10:00) Hobart",
            "Australia/Hobart");
        NON_STANDARD_WINDOWS_TIME_ZONE_MAP.put("(UTC+10:00) Vladivostok",
            "Asia/Vladivostok");
        NON_STANDARD_WINDOWS_TIME_ZONE_MAP.put("(UTC+10:30) Lord Howe Island",
            "Australia/Lord_Howe");
        NON_STANDARD_WINDOWS_TIME_ZONE_MAP.put("(UTC+11:00) Bougainville Island",
            "Pacific/Bougainville");
        NON_STANDARD_WINDOWS_TIME_ZONE_MAP.put("(UTC+11:00) Chokurdakh",
            "Asia/Srednekolymsk");
        NON_STANDARD_WINDOWS_TIME_ZONE_MAP.put("(UTC+11:00) Magadan",
            "Asia/Magadan");
        NON_STANDARD_WINDOWS_TIME_ZONE_MAP.put("(UTC+11:00) Norfolk Island",
            "Pacific/Norfolk");
        NON_STANDARD_WINDOWS_TIME_ZONE_MAP.put("(UTC+11:00) Sakhalin",
            "Asia/Sakhalin");
        NON_STANDARD_WINDOWS_TIME_ZONE_MAP.put("(UTC+11:00) Solomon Is., New Caledonia",
            "Pacific/Guadalcanal");
        NON_STANDARD_WINDOWS_TIME_ZONE_MAP.put("(UTC+12:00) Anadyr, Petropavlovsk-Kamchatsky",
            "Asia/Kamchatka");
        NON_STANDARD_WINDOWS_TIME_ZONE_MAP.put("(UTC+12:00) Auckland, Wellington",
            "Pacific/Auckland");
        NON_STANDARD_WINDOWS_TIME_ZONE_MAP.put("(UTC+12:00) Coordinated Universal Time+12",
            "Pacific/Tarawa");
        NON_STANDARD_WINDOWS_TIME_ZONE_MAP.put("(UTC+12:00) Fiji",
            "Pacific/Fiji");
        NON_STANDARD_WINDOWS_TIME_ZONE_MAP.put("(UTC+12:45) Chatham Islands",
            "Pacific/Chatham");
        NON_STANDARD_WINDOWS_TIME_ZONE_MAP.put("(UTC+13:00) Nuku'alofa",
            "Pacific/Tongatapu");
        NON_STANDARD_WINDOWS_TIME_ZONE_MAP.put("(UTC+13:00) Samoa",
            "Pacific/Apia");
        NON_STANDARD_WINDOWS_TIME_ZONE_MAP.put("(UTC+14:00) Kiritimati Island",
            "Pacific/Kiritimati");

        // Inverts the labelled-name map the same way as the plain-name map above. If two labels
        // shared a Java ID, whichever the HashMap iteration visits last would be kept. This loop
        // must stay after the final labelled entry.
        for (Map.Entry<String, String> entry : NON_STANDARD_WINDOWS_TIME_ZONE_MAP.entrySet()) {
            INVERTED_NON_STANDARD_WINDOWS_TIME_ZONE_MAP.put(entry.getValue(), entry.getKey());
        }
    }

    /**
     * Resolves a plain Windows name such as "Eastern Standard Time" to a TimeZone, returning UTC
     * whenever Java cannot resolve the resulting ID.
     */
    public static TimeZone getTimeZoneFromWindowsName(String windowsName) {
        // Starts from the input itself, so a string that is already a Java ID, such as
        // "Europe/Rome", passes through to TimeZone.getTimeZone untouched.
        String candidateTimeZoneId = windowsName;
        // Only an exact key match is replaced. For example "Pacific Standard Time" becomes
        // "America/Los_Angeles", while "Pacific Time" is left as it is.
        if (WINDOWS_TIME_ZONE_MAP.containsKey(candidateTimeZoneId)) {
            candidateTimeZoneId = WINDOWS_TIME_ZONE_MAP.get(candidateTimeZoneId);
        }
        // TimeZone.getTimeZone returns the GMT zone when it does not recognise an ID. For example
        // "Pacific Time" is not a key and not a Java ID, so it comes back as GMT here. Custom IDs
        // such as "GMT+05:00" are parsed by Java into a fixed-offset zone whose ID is not plain
        // "GMT".
        TimeZone returnTimeZone = TimeZone.getTimeZone(candidateTimeZoneId);
        // An ID of exactly "GMT" covers both a genuine "GMT" input and any unrecognised name. Both
        // cases are replaced with UTC, so an unknown Windows name yields UTC, not an error or
        // null.
        if ("GMT".equals(returnTimeZone.getID())) {
            // Treat GMT as UTC
            returnTimeZone = TimeZone.getTimeZone("UTC");
        }
        // Never returns null: the result is a mapped zone, a zone Java resolved from the raw
        // input, or UTC.
        return returnTimeZone;
    }

    /**
     * Turns a TimeZone back into a plain Windows name for callers that need the Windows form. A
     * timeZone of null throws NullPointerException at the getID call.
     */
    public static String getWindowsNameFromTimeZone(TimeZone timeZone) {
        // The lookup uses the zone's ID string as it is. An alias ID that Java reports differently
        // from the one stored in the map, such as "Asia/Kolkata" against the stored
        // "Asia/Calcutta", does not match.
        String candidateTimeZoneId = timeZone.getID();

        String windowsTimeZoneName;
        // For example, a zone with ID "America/Los_Angeles" gives "Pacific Standard Time", and one
        // with ID "UTC" gives "UTC". The plain-name reverse map is the only one consulted, so a
        // labelled name is never returned here.
        if (INVERTED_WINDOWS_TIME_ZONE_MAP.containsKey(candidateTimeZoneId)) {
            // Use regular Windows Time Zone names
            windowsTimeZoneName = INVERTED_WINDOWS_TIME_ZONE_MAP.get(candidateTimeZoneId);
        } else {
            // Otherwise send the only name we have
            windowsTimeZoneName = candidateTimeZoneId;
        }
        // When no Windows name is known, the Java ID itself is returned. For example "Europe/Rome"
        // comes back as "Europe/Rome", so the result is always non-null for a non-null zone.
        return windowsTimeZoneName;
    }

    /**
     * Resolves a labelled Windows name such as "(UTC+09:00) Osaka, Sapporo, Tokyo" to a TimeZone.
     * It follows the same steps as getTimeZoneFromWindowsName but looks in the labelled-name map.
     */
    public static TimeZone getTimeZoneFromNonStandardWindowsName(String windowsName) {
        String candidateTimeZoneId = windowsName;
        // The full label must match a key exactly. For example "(UTC-08:00) Pacific Time (US &
        // Canada)" becomes "America/Los_Angeles", but "(GMT-08:00) Pacific Time (US & Canada)" is
        // not a key and is passed on unchanged.
        if (NON_STANDARD_WINDOWS_TIME_ZONE_MAP.containsKey(candidateTimeZoneId)) {
            candidateTimeZoneId = NON_STANDARD_WINDOWS_TIME_ZONE_MAP.get(candidateTimeZoneId);
        }
        // An unmatched label is normally not a valid Java ID, so TimeZone.getTimeZone falls back
        // to GMT for it.
        TimeZone returnTimeZone = TimeZone.getTimeZone(candidateTimeZoneId);
        // Turns that GMT fallback, and a literal "GMT" input, into UTC. An unknown label therefore
        // ends up as the UTC zone.
        if ("GMT".equals(returnTimeZone.getID())) {
            // Treat GMT as UTC
            returnTimeZone = TimeZone.getTimeZone("UTC");
        }
        // Like the plain-name method, it always returns a TimeZone: the mapped zone, a zone Java
        // resolved directly from the input, or UTC.
        return returnTimeZone;
    }
}
