package im.delight.birthdays.util;

/**
 * Static country and currency lookups; all methods return null rather than throw. Both tables list
 * the same countries. A country added to only one table makes getCurrencyISOFromCountryISO2 return
 * null for it.
 */
public final class LocaleInfo {
	
	/**
	 * Private so the class is never instantiated; it only holds static methods.
	 */
	private LocaleInfo() {
		
	}
	
	/**
	 * Gets the ISO-4217 currency string for the given country ISO-3166 string
	 * @param countryISO2 the ISO-3166 string of the country with 2 characters
	 * @return the currency string as defined in the ISO-4217
	 */
	public static String getCurrencyISOFromCountryISO2(final String countryISO2) {
		// Unlisted or null input becomes null here, and null flows through the next call. Example:
		// "de" gives "DEU", which gives "EUR". "xx" gives null, which gives null.
		final String countryISO3 = getCountryISO3(countryISO2);
		
		// Null is accepted here, so the two-step chain needs no extra check.
		return getCurrencyISOFromCountryISO3(countryISO3);
	}
	
	/**
	 * Alias that delegates to getCurrencyISOFromCountryISO2 and returns the same result for every
	 * input.
	 */
	@Deprecated
	public static String getCurrencyISO(final String countryISO2) {
		return getCurrencyISOFromCountryISO2(countryISO2);
	}
	
	/**
	 * Gets the ISO-4217 currency string for the given country ISO-3166 string
	 * @param countryISO3 the ISO-3166 string of the country with 3 characters
	 * @return the currency string as defined in the ISO-4217
	 */
	public static String getCurrencyISOFromCountryISO3(final String countryISO3) {
		// Stays null for null input or any code not listed, so callers must handle a null
		// currency.
		String currencyISO = null;
		
		// Null check first, so equalsIgnoreCase is never called on null.
		if (countryISO3 != null) {
			// Case is ignored, so "arg" and "Arg" also match. Nothing else is normalised: " ARG"
			// with a space matches no branch and yields null. Every code appears once, so branch
			// order does not change the result.
			if (countryISO3.equalsIgnoreCase("ARG")) { // Argentina
				currencyISO = "ARS"; // Peso
			} else if (countryISO3.equalsIgnoreCase("AUS")) { // Australia
				currencyISO = "AUD"; // Dollar
			} else if (countryISO3.equalsIgnoreCase("AUT")) { // Austria
				// Several countries share one currency, e.g. "EUR" here and for many others, and
				// "USD" for ECU, PAN and USA. This table cannot be reversed to find a single
				// country from a currency.
				currencyISO = "EUR"; // Euro
			} else if (countryISO3.equalsIgnoreCase("AZE")) { // Azerbaijan
				currencyISO = "AZM"; // Manat
			} else if (countryISO3.equalsIgnoreCase("BLR")) { // Belarus
				currencyISO = "BYR"; // Ruble
			} else if (countryISO3.equalsIgnoreCase("BEL")) { // Belgium
				currencyISO = "EUR"; // Euro
			} else if (countryISO3.equalsIgnoreCase("BOL")) { // Bolivia
				currencyISO = "BOB"; // Boliviano
			} else if (countryISO3.equalsIgnoreCase("BIH")) { // Bosnia and Herzegovina
				currencyISO = "BAM"; // Mark
			} else if (countryISO3.equalsIgnoreCase("BRA")) { // Brazil
				currencyISO = "BRL"; // Real
			} else if (countryISO3.equalsIgnoreCase("BGR")) { // Bulgaria
				currencyISO = "BGN"; // Lev
			} else if (countryISO3.equalsIgnoreCase("CAN")) { // Canada
				currencyISO = "CAD"; // Dollar
			} else if (countryISO3.equalsIgnoreCase("CHL")) { // Chile
				currencyISO = "CLP"; // Peso
			} else if (countryISO3.equalsIgnoreCase("CHN")) { // China
				currencyISO = "CNY"; // Yuan
			} else if (countryISO3.equalsIgnoreCase("COL")) { // Colombia
				currencyISO = "COP"; // Peso
			} else if (countryISO3.equalsIgnoreCase("CRI")) { // Costa Rica
				currencyISO = "CRC"; // Colon
			} else if (countryISO3.equalsIgnoreCase("HRV")) { // Croatia
				currencyISO = "HRK"; // Kuna
			} else if (countryISO3.equalsIgnoreCase("CYP")) { // Cyprus
				currencyISO = "CYP"; // Pound
			} else if (countryISO3.equalsIgnoreCase("CZE")) { // Czech Republic
				currencyISO = "CZK"; // Koruna
			} else if (countryISO3.equalsIgnoreCase("DNK")) { // Denmark
				currencyISO = "DKK"; // Krone
			} else if (countryISO3.equalsIgnoreCase("ECU")) { // Ecuador
				// A country may use another country's currency code. Ecuador returns the same
				// "USD" as the United States.
				currencyISO = "USD"; // Dollar
			} else if (countryISO3.equalsIgnoreCase("EGY")) { // Egypt
				currencyISO = "EGP"; // Pound
			} else if (countryISO3.equalsIgnoreCase("EST")) { // Estonia
				currencyISO = "EUR"; // Euro
			} else if (countryISO3.equalsIgnoreCase("FIN")) { // Finland
				currencyISO = "EUR"; // Euro
			} else if (countryISO3.equalsIgnoreCase("FRA")) { // France
				currencyISO = "EUR"; // Euro
			} else if (countryISO3.equalsIgnoreCase("GEO")) { // Georgia
				currencyISO = "GEL"; // Lari
			} else if (countryISO3.equalsIgnoreCase("DEU")) { // Germany
				currencyISO = "EUR"; // Euro
			} else if (countryISO3.equalsIgnoreCase("GRC")) { // Greece
				currencyISO = "EUR"; // Euro
			} else if (countryISO3.equalsIgnoreCase("GLP")) { // Guadeloupe
				currencyISO = "EUR"; // Euro
			} else if (countryISO3.equalsIgnoreCase("HKG")) { // Hong Kong
				currencyISO = "HKD"; // Dollar
			} else if (countryISO3.equalsIgnoreCase("HUN")) { // Hungary
				currencyISO = "HUF"; // Forint
			} else if (countryISO3.equalsIgnoreCase("IND")) { // India
				currencyISO = "INR"; // Rupee
			} else if (countryISO3.equalsIgnoreCase("IDN")) { // Indonesia
				currencyISO = "IDR"; // Rupiah
			} else if (countryISO3.equalsIgnoreCase("IRL")) { // Ireland
				currencyISO = "EUR"; // Euro
			} else if (countryISO3.equalsIgnoreCase("ISR")) { // Israel
				currencyISO = "ILS"; // Shekel
			} else if (countryISO3.equalsIgnoreCase("ITA")) { // Italy
				currencyISO = "EUR"; // Euro
			} else if (countryISO3.equalsIgnoreCase("JPN")) { // Japan
				currencyISO = "JPY"; // Yen
			} else if (countryISO3.equalsIgnoreCase("KAZ")) { // Kazakhstan
				currencyISO = "KZT"; // Tenge
			} else if (countryISO3.equalsIgnoreCase("KOR")) { // Korea
				currencyISO = "KRW"; // Won
			} else if (countryISO3.equalsIgnoreCase("LVA")) { // Latvia
				currencyISO = "LVL"; // Lats
			} else if (countryISO3.equalsIgnoreCase("LTU")) { // Lithuania
				currencyISO = "LTL"; // Litas
			} else if (countryISO3.equalsIgnoreCase("LUX")) { // Luxembourg
				currencyISO = "EUR"; // Euro
			} else if (countryISO3.equalsIgnoreCase("MYS")) { // Malaysia
				currencyISO = "MYR"; // Ringgit
			} else if (countryISO3.equalsIgnoreCase("MEX")) { // Mexico
				currencyISO = "MXN"; // Peso
			} else if (countryISO3.equalsIgnoreCase("MDA")) { // Moldova
				currencyISO = "MDL"; // Leu
			} else if (countryISO3.equalsIgnoreCase("MAR")) { // Morocco
				currencyISO = "MAD"; // Dirham
			} else if (countryISO3.equalsIgnoreCase("NLD")) { // Netherlands
				currencyISO = "EUR"; // Euro
			} else if (countryISO3.equalsIgnoreCase("NZL")) { // New Zealand
				currencyISO = "NZD"; // Dollar
			} else if (countryISO3.equalsIgnoreCase("NGA")) { // Nigeria
				currencyISO = "NGN"; // Naira
			} else if (countryISO3.equalsIgnoreCase("NOR")) { // Norway
				currencyISO = "NOK"; // Krone
			} else if (countryISO3.equalsIgnoreCase("PAK")) { // Pakistan
				currencyISO = "PKR"; // Rupee
			} else if (countryISO3.equalsIgnoreCase("PAN")) { // Panama
				currencyISO = "USD"; // Dollar
			} else if (countryISO3.equalsIgnoreCase("PRY")) { // Paraguay
				currencyISO = "PYG"; // Guarani
			} else if (countryISO3.equalsIgnoreCase("PER")) { // Peru
				currencyISO = "PEN"; // Nuevo Sol
			} else if (countryISO3.equalsIgnoreCase("PHL")) { // Philippines
				currencyISO = "PHP"; // Peso
			} else if (countryISO3.equalsIgnoreCase("POL")) { // Poland
				currencyISO = "PLN"; // Zloty
			} else if (countryISO3.equalsIgnoreCase("PRT")) { // Portugal
				currencyISO = "EUR"; // Euro
			} else if (countryISO3.equalsIgnoreCase("ROU")) { // Romania
				currencyISO = "RON"; // Leu
			} else if (countryISO3.equalsIgnoreCase("RUS")) { // Russia
				currencyISO = "RUB"; // Ruble
			} else if (countryISO3.equalsIgnoreCase("SAU")) { // Saudi Arabia
				currencyISO = "SAR"; // Riyal
			} else if (countryISO3.equalsIgnoreCase("SRB")) { // Serbia
				currencyISO = "RSD"; // Dinar
			} else if (countryISO3.equalsIgnoreCase("SGP")) { // Singapore
				currencyISO = "SGD"; // Dollar
			} else if (countryISO3.equalsIgnoreCase("SVK")) { // Slovakia
				currencyISO = "EUR"; // Euro
			} else if (countryISO3.equalsIgnoreCase("SVN")) { // Slovenia
				currencyISO = "SIT"; // Tolar
			} else if (countryISO3.equalsIgnoreCase("ZAF")) { // South Africa
				currencyISO = "ZAR"; // Rand
			} else if (countryISO3.equalsIgnoreCase("ESP")) { // Spain
				currencyISO = "EUR"; // Euro
			} else if (countryISO3.equalsIgnoreCase("LKA")) { // Sri Lanka
				currencyISO = "LKR"; // Rupee
			} else if (countryISO3.equalsIgnoreCase("SWE")) { // Sweden
				currencyISO = "SEK"; // Krona
			} else if (countryISO3.equalsIgnoreCase("CHE")) { // Switzerland
				currencyISO = "CHF"; // Franc
			} else if (countryISO3.equalsIgnoreCase("TWN")) { // Taiwan
				currencyISO = "TWD"; // Dollar
			} else if (countryISO3.equalsIgnoreCase("THA")) { // Thailand
				currencyISO = "THB"; // Baht
			} else if (countryISO3.equalsIgnoreCase("TUR")) { // Turkey
				currencyISO = "TRY"; // Lira
			} else if (countryISO3.equalsIgnoreCase("UKR")) { // Ukraine
				currencyISO = "UAH"; // Hryvnia
			} else if (countryISO3.equalsIgnoreCase("ARE")) { // United Arab Emirates
				currencyISO = "AED"; // Dirham
			} else if (countryISO3.equalsIgnoreCase("GBR")) { // United Kingdom
				currencyISO = "GBP"; // Pound
			} else if (countryISO3.equalsIgnoreCase("USA")) { // United States
				currencyISO = "USD"; // Dollar
			} else if (countryISO3.equalsIgnoreCase("URY")) { // Uruguay
				currencyISO = "UYU"; // Peso
			} else if (countryISO3.equalsIgnoreCase("UZB")) { // Uzbekistan
				currencyISO = "UZS"; // Sum
			} else if (countryISO3.equalsIgnoreCase("VEN")) { // Venezuela
				currencyISO = "VEB"; // Bolivar
			} else if (countryISO3.equalsIgnoreCase("VNM")) { // Vietnam
				currencyISO = "VND"; // Dong
			}
		}
		
		return currencyISO;
	}
	
	/**
	 * Converts an ISO-3166 string for a country with 2 characters to the variant with 3 characters
	 * @param countryISO2 the ISO-3166 string of the country with 2 characters
	 * @return the ISO-3166 string of the country with 3 characters
	 */
	public static String getCountryISO3(final String countryISO2) {
		// Same contract as the currency lookup: null input and unlisted codes both return null.
		String iso3 = null;
		
		if (countryISO2 != null) {
			// The literals are lower case, but equalsIgnoreCase also accepts "AR". Each two-letter
			// code here has a matching three-letter branch in getCurrencyISOFromCountryISO3.
			if (countryISO2.equalsIgnoreCase("ar")) { // Argentina
				iso3 = "ARG";
			} else if (countryISO2.equalsIgnoreCase("au")) { // Australia
				iso3 = "AUS";
			} else if (countryISO2.equalsIgnoreCase("at")) { // Austria
				iso3 = "AUT";
			} else if (countryISO2.equalsIgnoreCase("az")) { // Azerbaijan
				iso3 = "AZE";
			} else if (countryISO2.equalsIgnoreCase("by")) { // Belarus
				iso3 = "BLR";
			} else if (countryISO2.equalsIgnoreCase("be")) { // Belgium
				iso3 = "BEL";
			} else if (countryISO2.equalsIgnoreCase("bo")) { // Bolivia
				iso3 = "BOL";
			} else if (countryISO2.equalsIgnoreCase("ba")) { // Bosnia and Herzegovina
				iso3 = "BIH";
			} else if (countryISO2.equalsIgnoreCase("br")) { // Brazil
				iso3 = "BRA";
			} else if (countryISO2.equalsIgnoreCase("bg")) { // Bulgaria
				iso3 = "BGR";
			} else if (countryISO2.equalsIgnoreCase("ca")) { // Canada
				iso3 = "CAN";
			} else if (countryISO2.equalsIgnoreCase("cl")) { // Chile
				iso3 = "CHL";
			} else if (countryISO2.equalsIgnoreCase("cn")) { // China
				iso3 = "CHN";
			} else if (countryISO2.equalsIgnoreCase("co")) { // Colombia
				iso3 = "COL";
			} else if (countryISO2.equalsIgnoreCase("cr")) { // Costa Rica
				iso3 = "CRI";
			} else if (countryISO2.equalsIgnoreCase("hr")) { // Croatia
				iso3 = "HRV";
			} else if (countryISO2.equalsIgnoreCase("cy")) { // Cyprus
				iso3 = "CYP";
			} else if (countryISO2.equalsIgnoreCase("cz")) { // Czech Republic
				iso3 = "CZE";
			} else if (countryISO2.equalsIgnoreCase("dk")) { // Denmark
				iso3 = "DNK";
			} else if (countryISO2.equalsIgnoreCase("ec")) { // Ecuador
				iso3 = "ECU";
			} else if (countryISO2.equalsIgnoreCase("eg")) { // Egypt
				iso3 = "EGY";
			} else if (countryISO2.equalsIgnoreCase("ee")) { // Estonia
				iso3 = "EST";
			} else if (countryISO2.equalsIgnoreCase("fi")) { // Finland
				iso3 = "FIN";
			} else if (countryISO2.equalsIgnoreCase("fr")) { // France
				iso3 = "FRA";
			} else if (countryISO2.equalsIgnoreCase("ge")) { // Georgia
				iso3 = "GEO";
			} else if (countryISO2.equalsIgnoreCase("de")) { // Germany
				iso3 = "DEU";
			} else if (countryISO2.equalsIgnoreCase("gr")) { // Greece
				iso3 = "GRC";
			} else if (countryISO2.equalsIgnoreCase("gp")) { // Guadeloupe
				iso3 = "GLP";
			} else if (countryISO2.equalsIgnoreCase("hk")) { // Hong Kong
				iso3 = "HKG";
			} else if (countryISO2.equalsIgnoreCase("hu")) { // Hungary
				iso3 = "HUN";
			} else if (countryISO2.equalsIgnoreCase("in")) { // India
				iso3 = "IND";
			} else if (countryISO2.equalsIgnoreCase("id")) { // Indonesia
				iso3 = "IDN";
			} else if (countryISO2.equalsIgnoreCase("ie")) { // Ireland
				iso3 = "IRL";
			} else if (countryISO2.equalsIgnoreCase("il")) { // Israel
				iso3 = "ISR";
			} else if (countryISO2.equalsIgnoreCase("it")) { // Italy
				iso3 = "ITA";
			} else if (countryISO2.equalsIgnoreCase("jp")) { // Japan
				iso3 = "JPN";
			} else if (countryISO2.equalsIgnoreCase("kz")) { // Kazakhstan
				iso3 = "KAZ";
			} else if (countryISO2.equalsIgnoreCase("kr")) { // Korea
				iso3 = "KOR";
			} else if (countryISO2.equalsIgnoreCase("lv")) { // Latvia
				iso3 = "LVA";
			} else if (countryISO2.equalsIgnoreCase("lt")) { // Lithuania
				iso3 = "LTU";
			} else if (countryISO2.equalsIgnoreCase("lu")) { // Luxembourg
				iso3 = "LUX";
			} else if (countryISO2.equalsIgnoreCase("my")) { // Malaysia
				iso3 = "MYS";
			} else if (countryISO2.equalsIgnoreCase("mx")) { // Mexico
				iso3 = "MEX";
			} else if (countryISO2.equalsIgnoreCase("md")) { // Moldova
				iso3 = "MDA";
			} else if (countryISO2.equalsIgnoreCase("ma")) { // Morocco
				iso3 = "MAR";
			} else if (countryISO2.equalsIgnoreCase("nl")) { // Netherlands
				iso3 = "NLD";
			} else if (countryISO2.equalsIgnoreCase("nz")) { // New Zealand
				iso3 = "NZL";
			} else if (countryISO2.equalsIgnoreCase("ng")) { // Nigeria
				iso3 = "NGA";
			} else if (countryISO2.equalsIgnoreCase("no")) { // Norway
				iso3 = "NOR";
			} else if (countryISO2.equalsIgnoreCase("pk")) { // Pakistan
				iso3 = "PAK";
			} else if (countryISO2.equalsIgnoreCase("pa")) { // Panama
				iso3 = "PAN";
			} else if (countryISO2.equalsIgnoreCase("py")) { // Paraguay
				iso3 = "PRY";
			} else if (countryISO2.equalsIgnoreCase("pe")) { // Peru
				iso3 = "PER";
			} else if (countryISO2.equalsIgnoreCase("ph")) { // Philippines
				iso3 = "PHL";
			} else if (countryISO2.equalsIgnoreCase("pl")) { // Poland
				iso3 = "POL";
			} else if (countryISO2.equalsIgnoreCase("pt")) { // Portugal
				iso3 = "PRT";
			} else if (countryISO2.equalsIgnoreCase("ro")) { // Romania
				iso3 = "ROU";
			} else if (countryISO2.equalsIgnoreCase("ru")) { // Russia
				iso3 = "RUS";
			} else if (countryISO2.equalsIgnoreCase("sa")) { // Saudi Arabia
				iso3 = "SAU";
			} else if (countryISO2.equalsIgnoreCase("rs")) { // Serbia
				iso3 = "SRB";
			} else if (countryISO2.equalsIgnoreCase("sg")) { // Singapore
				iso3 = "SGP";
			} else if (countryISO2.equalsIgnoreCase("sk")) { // Slovakia
				iso3 = "SVK";
			} else if (countryISO2.equalsIgnoreCase("si")) { // Slovenia
				iso3 = "SVN";
			} else if (countryISO2.equalsIgnoreCase("za")) { // South Africa
				iso3 = "ZAF";
			} else if (countryISO2.equalsIgnoreCase("es")) { // Spain
				iso3 = "ESP";
			} else if (countryISO2.equalsIgnoreCase("lk")) { // Sri Lanka
				iso3 = "LKA";
			} else if (countryISO2.equalsIgnoreCase("se")) { // Sweden
				iso3 = "SWE";
			} else if (countryISO2.equalsIgnoreCase("ch")) { // Switzerland
				iso3 = "CHE";
			} else if (countryISO2.equalsIgnoreCase("tw")) { // Taiwan
				iso3 = "TWN";
			} else if (countryISO2.equalsIgnoreCase("th")) { // Thailand
				iso3 = "THA";
			} else if (countryISO2.equalsIgnoreCase("tr")) { // Turkey
				iso3 = "TUR";
			} else if (countryISO2.equalsIgnoreCase("ua")) { // Ukraine
				iso3 = "UKR";
			} else if (countryISO2.equalsIgnoreCase("ae")) { // United Arab Emirates
				iso3 = "ARE";
			} else if (countryISO2.equalsIgnoreCase("gb")) { // United Kingdom
				iso3 = "GBR";
			} else if (countryISO2.equalsIgnoreCase("us")) { // United States
				iso3 = "USA";
			} else if (countryISO2.equalsIgnoreCase("uy")) { // Uruguay
				iso3 = "URY";
			} else if (countryISO2.equalsIgnoreCase("uz")) { // Uzbekistan
				iso3 = "UZB";
			} else if (countryISO2.equalsIgnoreCase("ve")) { // Venezuela
				iso3 = "VEN";
			} else if (countryISO2.equalsIgnoreCase("vn")) { // Vietnam
				iso3 = "VNM";
			}
		}
		
		// Null when no branch matched. getCurrencyISOFromCountryISO2 relies on that to return null
		// too.
		return iso3;
	}

}
