/*
 * Fixed lookup tables for time settings: region names to NTP server hostnames, and time zone
 * labels to numeric ids 1 to 52. Both are filled once in a static block into insertion-ordered
 * maps, so iterating a returned map lists entries in the order written here. The reverse lookups
 * scan the whole map for a matching value.
 */
package com.zenlavo.xhome.utils;

import java.util.LinkedHashMap;
import java.util.Map;

public class NTP {
	/**
	 * A LinkedHashMap keeps entries in the order they were put, which fixes the order callers
	 * iterate in.
	 */
	private static Map<String, String> servers = new LinkedHashMap<String, String>();
	private static Map<String, Integer> timezones;
	static {
		servers.put("Germany", "de.pool.ntp.org");
		servers.put("North America", "north-america.pool.ntp.org");
		servers.put("China", "cn.pool.ntp.org");
		servers.put("France", "fr.pool.ntp.org");
		servers.put("United Kingdom", "uk.pool.ntp.org");
		servers.put("Taiwan", "tock.stdtime.gov.tw");

		// Ids rise by one in insertion order, and every id appears once, so getTimezoneName finds
		// at most one label for an id.
		timezones = new LinkedHashMap<String, Integer>();
		timezones.put("(GMT-11:00) Midway Island, Samoa", 1);
		timezones.put("(GMT-10:00) Hawaii", 2);
		timezones.put("(GMT-09:00) Alaska", 3);
		timezones.put("(GMT-08:00) Pacific Time", 4);
		timezones.put("(GMT-07:00) Mountain Time", 5);
		timezones.put("(GMT-07:00) Arizona", 6);
		timezones.put("(GMT-06:00) Central Time", 7);
		timezones.put("(GMT-06:00) Middle America", 8);
		timezones.put("(GMT-05:00) Indiana East, Colombia", 9);
		timezones.put("(GMT-05:00) Eastern Time", 10);
		timezones.put("(GMT-04:00) Atlantic Time, Brazil West", 11);
		timezones.put("(GMT-04:00) Bolivia, Venezuela", 12);
		timezones.put("(GMT-03:00) Guyana", 13);
		timezones.put("(GMT-03:00) Brazil East, Greenland", 14);
		timezones.put("(GMT-02:00) Mid-Atlantic", 15);
		timezones.put("(GMT-01:00) Azores Islands", 16);
		timezones.put("(GMT) Gambia, Liberia, Morocco", 17);
		timezones.put("(GMT) England", 18);
		timezones.put("(GMT+01:00) Czech Republic, N", 19);
		timezones.put("(GMT+01:00) Germany", 20);
		timezones.put("(GMT+01:00) Tunisia", 21);
		timezones.put("(GMT+02:00) Greece, Ukraine, Turkey, Israel", 22);
		timezones.put("(GMT+02:00) South Africa", 23);
		timezones.put("(GMT+03:00) Iraq, Jordan, Kuwait, Israel(Summer Time)", 24);
		timezones.put("(GMT+03:00) Moscow Winter Time", 25);
		timezones.put("(GMT+04:00) Armenia", 26);
		timezones.put("(GMT+05:00) Pakistan, Russia", 27);
		timezones.put("(GMT+06:00) Bangladesh, Russia", 28);
		timezones.put("(GMT+07:00) Thailand, Russia", 29);
		timezones.put("(GMT+08:00) China Coast, Hong Kong", 30);
		timezones.put("(GMT+08:00) Taipei", 31);
		timezones.put("(GMT+08:00) Singapore", 32);
		timezones.put("(GMT+08:00) Australia (WA)", 33);
		timezones.put("(GMT+09:00) Japan, Korea", 34);
		timezones.put("(GMT+09:00) Korean", 35);
		timezones.put("(GMT+10:00) Guam, Russia", 36);
		timezones.put("(GMT+10:00) Australia (QLD, TAS,NSW,ACT,VIC)", 37);
		timezones.put("(GMT+11:00) Solomon Islands", 38);
		timezones.put("(GMT+12:00) Fiji", 39);
		timezones.put("(GMT+12:00) New Zealand", 40);
		timezones.put("Indian/Chagos", 41);
		timezones.put("Indian/Christmas", 42);
		timezones.put("Indian/Cocos", 43);
		timezones.put("Indian/Kerguelen", 44);
		timezones.put("Indian/Mahe", 45);
		timezones.put("Indian/Maldives", 46);
		timezones.put("Indian/Mauritius", 47);
		timezones.put("Indian/Reunion", 48);
		timezones.put("Indian/Antananarivo", 49);
		timezones.put("Indian/Comoro", 50);
		timezones.put("Indian/Mayotte", 51);
		timezones.put("Indian/Kolkata", 52);
	}

	/**
	 * Returns the map object itself, not a copy, so changes a caller makes are seen by every later
	 * lookup.
	 */
	public static Map<String, String> getServer() {

		return servers;
	}

	/**
	 * Reverse lookup from hostname to region name, ignoring case, for example "CN.POOL.NTP.ORG"
	 * gives "China". The loop does not stop early, so the last match wins. Null means no server
	 * matches.
	 */
	public static String getServerName(String link) {
		String result = null;

		for (String key : servers.keySet()) {
			if (servers.get(key).equalsIgnoreCase(link)) {
				result = key;
			}
		}

		return result;
	}

	public static Map<String, Integer> getTimezones() {
		return timezones;
	}

	/**
	 * Returns the label for an id, or null when the id is outside 1 to 52.
	 */
	public static String getTimezoneName(int id) {
		String result = null;

		for (String key : timezones.keySet()) {
			// The stored Integer is unboxed before ==, so this compares values, not object
			// identity.
			if (timezones.get(key) == id) {
				result = key;
			}
		}

		return result;
	}
}
