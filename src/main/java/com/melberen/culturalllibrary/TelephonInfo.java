/*
 * Splits the device's own phone number into a country dialing code, an area or network prefix and
 * the remaining subscriber digits, and keeps the results in public static fields. createCCMap
 * fills a table from lowercase ISO country code to dialing code, and readTelefonInfo needs that
 * table filled first; otherwise every lookup misses and prefix and telNr end up "".
 * readTelefonInfo reads the SIM country and, if asked, the line number from TelephonyManager. It
 * then strips as many leading digits as the dialing code has, plus one leading zero, and asks
 * getPreLength how many of the remaining digits form the prefix. createCIMap fills a reverse table
 * from dialing code to uppercase ISO code, which readTelefonInfo does not read.
 */
package com.melberen.culturalllibrary;

import android.app.Activity;
import android.telephony.TelephonyManager;

import java.util.HashMap;

public class TelephonInfo {

	/**
	 * Keys are lowercase two-letter ISO codes and values are dialing codes without a plus sign.
	 * Several keys share one value, e.g. "us", "ca" and "bb" all give "1". The lookup in
	 * readTelefonInfo is case-sensitive, so only lowercase ISO codes match.
	 */
	public static HashMap<String, String> ccMap = new HashMap<String, String>();
	/**
	 * Reverse of ccMap, from dialing code to uppercase ISO code. A HashMap key holds one value, so
	 * a code shared by several countries resolves to a single one: "1" gives "US", "7" gives "RU",
	 * "44" gives "GB" and "39" gives "IT".
	 */
	public static HashMap<String, String> ciMap = new HashMap<String, String>();

	/**
	 * Each readTelefonInfo call overwrites all four fields, and they stay null until the first
	 * call because static Strings default to null. countryIso holds whatever getSimCountryIso
	 * returned, with no null check.
	 */
	public static String countryIso;
	/**
	 * Dialing code for countryIso, or "" when countryIso is not a key of ccMap, which includes the
	 * case where createCCMap has not run yet.
	 */
	public static String countryCode;
	/**
	 * Set to "" whenever the number cannot be split. Otherwise it holds the first getPreLength
	 * digits of the national number, or all of them when it is shorter.
	 */
	public static String prefix;
	/**
	 * After a successful split this holds the subscriber digits that follow the prefix; in every
	 * other case it is "", also when useLineNr is false.
	 */
	public static String telNr;
	
	/**
	 * Calling this again only rewrites the same entries, since put replaces an existing value.
	 */
	public static void createCCMap() {
		ccMap.put("ae","971");
		ccMap.put("ad","376");
		ccMap.put("af","93");
		ccMap.put("al","355");
		ccMap.put("am","374");
		ccMap.put("an","599");
		ccMap.put("ao","244");
		ccMap.put("aq","672");
		ccMap.put("ar","54");
		ccMap.put("at","43");
		ccMap.put("au","61");
		ccMap.put("aw","297");
		ccMap.put("az","994");
		ccMap.put("ba","387");
		ccMap.put("bb","1");
		ccMap.put("bd","880");
		ccMap.put("be","32");
		ccMap.put("bf","226");
		ccMap.put("bg","359");
		ccMap.put("bh","973");
		ccMap.put("bi","257");
		ccMap.put("bj","229");
		ccMap.put("bl","590");
		ccMap.put("bm","1");
		ccMap.put("bn","673");
		ccMap.put("bo","591");
		ccMap.put("bq","599");
		ccMap.put("br","55");
		ccMap.put("bs","1");
		ccMap.put("bt","975");
		ccMap.put("bw","267");
		ccMap.put("by","375");
		ccMap.put("bz","501");
		ccMap.put("ca","1");
		ccMap.put("cc","61");
		ccMap.put("cd","243");
		ccMap.put("cf","236");
		ccMap.put("cg","242");
		ccMap.put("ch","41");
		ccMap.put("ci","225");
		ccMap.put("ck","682");
		ccMap.put("cl","56");
		ccMap.put("cm","237");
		ccMap.put("cn","86");
		ccMap.put("co","57");
		ccMap.put("cr","506");
		ccMap.put("cu","53");
		ccMap.put("cv","238");
		ccMap.put("cx","61");
		ccMap.put("cy","357");
		ccMap.put("cz","420");
		ccMap.put("de","49");
		ccMap.put("dj","253");
		ccMap.put("dk","45");
		ccMap.put("do","1");
		ccMap.put("dz","213");
		ccMap.put("ec","593");
		ccMap.put("ee","372");
		ccMap.put("eg","20");
		ccMap.put("er","291");
		ccMap.put("es","34");
		ccMap.put("et","251");
		ccMap.put("fi","358");
		ccMap.put("fj","679");
		ccMap.put("fk","500");
		ccMap.put("fm","691");
		ccMap.put("fo","298");
		ccMap.put("fr","33");
		ccMap.put("ga","241");
		ccMap.put("gb","44");
		ccMap.put("ge","995");
		ccMap.put("gh","233");
		ccMap.put("gi","350");
		ccMap.put("gl","299");
		ccMap.put("gm","220");
		ccMap.put("gn","224");
		ccMap.put("gq","240");
		ccMap.put("gr","30");
		ccMap.put("gt","502");
		ccMap.put("gw","245");
		ccMap.put("gy","592");
		ccMap.put("hk","852");
		ccMap.put("hn","504");
		ccMap.put("hr","385");
		ccMap.put("ht","509");
		ccMap.put("hu","36");
		ccMap.put("id","62");
		ccMap.put("ie","353");
		ccMap.put("il","972");
		ccMap.put("im","44");
		ccMap.put("in","91");
		ccMap.put("iq","964");
		ccMap.put("ir","98");
		ccMap.put("is","354");
		ccMap.put("it","39");
		ccMap.put("jo","962");
		ccMap.put("jp","81");
		ccMap.put("ke","254");
		ccMap.put("kg","996");
		ccMap.put("kh","855");
		ccMap.put("ki","686");
		ccMap.put("km","269");
		ccMap.put("kp","850");
		ccMap.put("kr","82");
		ccMap.put("kw","965");
		ccMap.put("kz","7");
		ccMap.put("la","856");
		ccMap.put("lb","961");
		ccMap.put("li","423");
		ccMap.put("lk","94");
		ccMap.put("lr","231");
		ccMap.put("ls","266");
		ccMap.put("lt","370");
		ccMap.put("lu","352");
		ccMap.put("lv","371");
		ccMap.put("ly","218");
		ccMap.put("ma","212");
		ccMap.put("mc","377");
		ccMap.put("md","373");
		ccMap.put("me","382");
		ccMap.put("mg","261");
		ccMap.put("mh","692");
		ccMap.put("mk","389");
		ccMap.put("ml","223");
		ccMap.put("mm","95");
		ccMap.put("mn","976");
		ccMap.put("mo","853");
		ccMap.put("mr","222");
		ccMap.put("mt","356");
		ccMap.put("mu","230");
		ccMap.put("mv","960");
		ccMap.put("mw","265");
		ccMap.put("mx","52");
		ccMap.put("my","60");
		ccMap.put("mz","258");
		ccMap.put("na","264");
		ccMap.put("nc","687");
		ccMap.put("ne","227");
		ccMap.put("ng","234");
		ccMap.put("ni","505");
		ccMap.put("nl","31");
		ccMap.put("no","47");
		ccMap.put("np","977");
		ccMap.put("nr","674");
		ccMap.put("nu","683");
		ccMap.put("nz","64");
		ccMap.put("om","968");
		ccMap.put("pa","507");
		ccMap.put("pe","51");
		ccMap.put("pf","689");
		ccMap.put("pg","675");
		ccMap.put("ph","63");
		ccMap.put("pk","92");
		ccMap.put("pl","48");
		ccMap.put("pm","508");
		ccMap.put("pn","870");
		ccMap.put("pr","1");
		ccMap.put("pt","351");
		ccMap.put("pw","680");
		ccMap.put("py","595");
		ccMap.put("qa","974");
		ccMap.put("ro","40");
		ccMap.put("rs","381");
		ccMap.put("ru","7");
		ccMap.put("rw","250");
		ccMap.put("sa","966");
		ccMap.put("sb","677");
		ccMap.put("sc","248");
		ccMap.put("sd","249");
		ccMap.put("se","46");
		ccMap.put("sg","65");
		ccMap.put("sh","290");
		ccMap.put("si","386");
		ccMap.put("sk","421");
		ccMap.put("sl","232");
		ccMap.put("sm","378");
		ccMap.put("sn","221");
		ccMap.put("so","252");
		ccMap.put("sr","597");
		ccMap.put("st","239");
		ccMap.put("sv","503");
		ccMap.put("sy","963");
		ccMap.put("sz","268");
		ccMap.put("td","235");
		ccMap.put("tg","228");
		ccMap.put("th","66");
		ccMap.put("tj","992");
		ccMap.put("tk","690");
		ccMap.put("tl","670");
		ccMap.put("tm","993");
		ccMap.put("tn","216");
		ccMap.put("to","676");
		ccMap.put("tr","90");
		ccMap.put("tv","688");
		ccMap.put("tw","886");
		ccMap.put("tz","255");
		ccMap.put("ua","380");
		ccMap.put("ug","256");
		ccMap.put("us","1");
		ccMap.put("uy","598");
		ccMap.put("uz","998");
		ccMap.put("va","39");
		ccMap.put("ve","58");
		ccMap.put("vn","84");
		ccMap.put("vu","678");
		ccMap.put("wf","681");
		ccMap.put("ws","685");
		ccMap.put("ye","967");
		ccMap.put("yt","262");
		ccMap.put("za","27");
		ccMap.put("zm","260");
		ccMap.put("zw","263");
	}
	
	// length of the area / network prefix following the country code
	public static int getPreLength(String countryIso, String telNr) {
		// Every path through the switch assigns len again, so this starting 2 never reaches the
		// return. Fixed lengths depend on the country alone, while the conditional cases test the
		// start of telNr, where indexOf(x) == 0 means telNr begins with x. ISO codes missing from
		// the switch yield 0, e.g. "aw" or "so", so readTelefonInfo sets prefix to "" and leaves
		// the whole remainder in telNr.
		int len = 2;
		// Switching on a String throws NullPointerException for a null countryIso. readTelefonInfo
		// only calls this method after countryIso matched a ccMap key, so the value is non-null
		// there.
		switch (countryIso) {
		case "ad":
		case "ar":
		case "au":
		case "bo":
		case "bw":
		case "bz":
		case "cg":
		case "cm":
		case "cr":
		case "cu":
		case "cv":
		case "dj":
		case "dz":
		case "ec":
		case "er":
		case "es":
		case "fj":
		case "fk":
		case "ga":
		case "gn":
		case "gq":
		case "gw":
		case "gy":
		case "hn":
		case "is":
		case "km":
		case "kw":
		case "li":
		case "mc":
		case "ml":
		case "mm":
		case "mo":
		case "mr":
		case "mu":
		case "mv":
		case "mw":
		case "mx":
		case "nc":
		case "ne":
		case "ni":
		case "nu":
		case "pa":
		case "pe":
		case "qa":
		case "rw":
		case "sc":
		case "sd":
		case "sg":
		case "sr":
		case "sv":
		case "sy":
		case "th":
		case "tn":
		case "tw":
		case "vu":
			len = 1;
			break;
		case "ae":
		case "bb":
		case "bm":
		case "bq":
		case "br":
		case "by":
		case "ca":
		case "cl":
		case "cn":
		case "co":
		case "cz":
		case "de":
		case "do":
		case "ge":
		case "gi":
		case "gr":
		case "hk":
		case "id":
		case "in":
		case "iq":
		case "ir":
		case "ke":
		case "kg":
		case "kz":
		case "lt":
		case "lu":
		case "lv":
		case "nr":
		case "ph":
		case "pl":
		case "pr":
		case "py":
		case "ro":
		case "ru":
		case "sk":
		case "tz":
		case "us":
		case "ve":
			len = 3;
			break;
		case "af":
			// A number beginning with 72 or 33 gives 2; anything else, including an empty telNr,
			// gives 3.
			if (telNr.indexOf("72") != 0 && telNr.indexOf("33") != 0)
				len = 3;
			else
				len = 2;
			break;
		case "al":
		case "am":
		case "ao":
		case "az":
		case "ba":
		case "be":
		case "bf":
		case "bi":
		case "bj":
		case "bn":
		case "bt":
		case "cd":
		case "ci":
		case "ck":
		case "cy":
		case "dk":
		case "ee":
		case "eg":
		case "et":
		case "fm":
		case "fo":
		case "gh":
		case "gm":
		case "hr":
		case "ht":
		case "hu":
		case "ie":
		case "jo":
		case "jp":
		case "kh":
		case "ki":
		case "kr":
		case "la":
		case "lk":
		case "ls":
		case "ly":
		case "ma":
		case "me":
		case "mg":
		case "mk":
		case "mn":
		case "mt":
		case "mz":
		case "na":
		case "ng":
		case "nl":
		case "np":
		case "om":
		case "pg":
		case "rs":
		case "sa":
		case "sb":
		case "se":
		case "si":
		case "sl":
		case "sm":
		case "sn":
		case "st":
		case "sz":
		case "tg":
		case "tl":
		case "tm":
		case "to":
		case "tr":
		case "ua":
		case "ug":
		case "uy":
		case "uz":
		case "vn":
		case "ws":
		case "ye":
		case "zm":
		case "zw":
			len = 2;
			break;
		case "at":
			if (telNr.startsWith("1"))
				len = 1;
			else
				len = 3;
			break;
		case "bd":
		case "gb":
		case "im":
		case "va":
			len = 4;
			break;
		case "bg":
			if (telNr.indexOf("988") == 0)
				len = 3;
			else
				len = 2;
			break;
		case "bh":
			if (telNr.indexOf("31") != 0 && telNr.indexOf("33") != 0 && telNr.indexOf("36") != 0 && telNr.indexOf("39") != 0)
				len = 3;
			else
				len = 2;
			break;
		case "bl":
		case "yt":
			if (telNr.indexOf("700") == 0)
				len = 3;
			else
				len = 1;
			break;
		case "bs":
			len = 6;
			break;
		case "cc":
		case "cx":
			len = 5;
			break;
		case "ch":
			if (telNr.indexOf("77") == 0)
				len = 3;
			else
				len = 2;
			break;
		case "fi":
			if (telNr.indexOf("457") == 0 || telNr.indexOf("500") == 0)
				len = 3;
			else
				len = 2;
			break;
		case "fr":
			// The second test runs after the first and overrides it. "700..." first gets 2 because
			// it starts with 7 and is then set to 3, while other numbers starting with 7 keep 2.
			if (telNr.indexOf("7") == 0)
				len = 2;
			else
				len = 1;
			if (telNr.indexOf("700") == 0)
				len = 3;
			break;
		case "gt":
			// Any start outside 231, 310, 311, 448, 449, 47 and 48 gives 4, and 482 also gives 4
			// even though it starts with 48; the rest give 3. The following test then overrides
			// both results with 2, e.g. "5..." first gets 4 here and ends at 2.
			if ((telNr.indexOf("231") != 0 && telNr.indexOf("310") != 0 && telNr.indexOf("311") != 0
					&& telNr.indexOf("448") != 0 && telNr.indexOf("449") != 0 && telNr.indexOf("47") != 0
					&& telNr.indexOf("48") != 0) || telNr.indexOf("447") == 0 || telNr.indexOf("482") == 0)
				len = 4;
			else
				len = 3;
			if (telNr.indexOf("30") == 0 || telNr.indexOf("41") == 0 || telNr.indexOf("42") == 0 || telNr.indexOf("43") == 0
					|| telNr.indexOf("45") == 0 || telNr.indexOf("46") == 0 || telNr.indexOf("49") == 0
					|| telNr.indexOf("5") == 0)
				len = 2;
			break;
		case "il":
			if (telNr.indexOf("55") == 0)
				len = 4;
			else
				len = 2;
			break;
		case "it":
			// The 311 test comes last, so it wins: "311..." first gets 3 here and then 5. Numbers
			// starting with 35 or 371 get 4.
			if (telNr.indexOf("35") != 0 && telNr.indexOf("371") != 0)
				len = 3;
			else
				len = 4;
			if (telNr.indexOf("311") == 0)
				len = 5;
			break;
		case "lb":
			if (telNr.indexOf("3") == 0)
				len = 1;
			else
				len = 2;
			break;
		case "lr":
			if (telNr.indexOf("5") == 0 || telNr.indexOf("7") == 0)
				len = 1;
			else
				len = 2;
			break;
		case "md":
			if (telNr.indexOf("65") == 0 || telNr.indexOf("77") == 0)
				len = 3;
			else
				len = 2;
			break;
		case "my":
			if (telNr.indexOf("14") == 0)
				len = 3;
			else
				len = 2;
			break;
		case "no":
			if (telNr.indexOf("59") == 0)
				len = 2;
			else
				len = 1;
			break;
		case "nz":
			if (telNr.indexOf("280") == 0 || telNr.indexOf("283") == 0)
				len = 3;
			else
				len = 2;
			break;
		case "pk":
			if (telNr.indexOf("35") == 0)
				len = 2;
			else
				len = 3;
			break;
		case "pt":
			// "929..." also starts with 92, so it is first set to 3 and then raised to 4 by the
			// later test.
			if (telNr.indexOf("92") == 0)
				len = 3;
			else
				len = 2;
			if (telNr.indexOf("929") == 0)
				len = 4;
			break;
		case "tj":
			// "94..." fails the 91 test and gets 2 here, and then the later test sets it to 1.
			if (telNr.indexOf("91") == 0)
				len = 3;
			else
				len = 2;
			if (telNr.indexOf("94") == 0)
				len = 1;
			break;
		case "za":
			if (telNr.indexOf("71") == 0 || telNr.indexOf("81") == 0 || telNr.indexOf("741") == 0)
				len = 3;
			else
				len = 2;
			break;
		default:
			len = 0;
			break;
		}
		return len;
	}
	
	/**
	 * Entries run in numeric-string order, except that "27" sits among the 26x codes; insertion
	 * order has no effect on a HashMap.
	 */
	public static void createCIMap() {
		ciMap.put("1","US");
		ciMap.put("20","EG");
		ciMap.put("212","MA");
		ciMap.put("213","DZ");
		ciMap.put("216","TN");
		ciMap.put("218","LY");
		ciMap.put("220","GM");
		ciMap.put("221","SN");
		ciMap.put("222","MR");
		ciMap.put("223","ML");
		ciMap.put("224","GN");
		ciMap.put("225","CI");
		ciMap.put("226","BF");
		ciMap.put("227","NE");
		ciMap.put("228","TG");
		ciMap.put("229","BJ");
		ciMap.put("230","MU");
		ciMap.put("231","LR");
		ciMap.put("232","SL");
		ciMap.put("233","GH");
		ciMap.put("234","NG");
		ciMap.put("235","TD");
		ciMap.put("236","CF");
		ciMap.put("237","CM");
		ciMap.put("238","CV");
		ciMap.put("239","ST");
		ciMap.put("240","GQ");
		ciMap.put("241","GA");
		ciMap.put("242","CG");
		ciMap.put("243","CD");
		ciMap.put("244","AO");
		ciMap.put("245","GW");
		ciMap.put("248","SC");
		ciMap.put("249","SD");
		ciMap.put("250","RW");
		ciMap.put("251","ET");
		ciMap.put("252","SO");
		ciMap.put("253","DJ");
		ciMap.put("254","KE");
		ciMap.put("255","TZ");
		ciMap.put("256","UG");
		ciMap.put("257","BI");
		ciMap.put("258","MZ");
		ciMap.put("260","ZM");
		ciMap.put("261","MG");
		ciMap.put("262","YT");
		ciMap.put("263","ZW");
		ciMap.put("27","ZA");
		ciMap.put("264","NA");
		ciMap.put("265","MW");
		ciMap.put("266","LS");
		ciMap.put("267","BW");
		ciMap.put("268","SZ");
		ciMap.put("269","KM");
		ciMap.put("290","SH");
		ciMap.put("291","ER");
		ciMap.put("297","AW");
		ciMap.put("298","FO");
		ciMap.put("299","GL");
		ciMap.put("30","GR");
		ciMap.put("31","NL");
		ciMap.put("32","BE");
		ciMap.put("33","FR");
		ciMap.put("34","ES");
		ciMap.put("350","GI");
		ciMap.put("351","PT");
		ciMap.put("352","LU");
		ciMap.put("353","IE");
		ciMap.put("354","IS");
		ciMap.put("355","AL");
		ciMap.put("356","MT");
		ciMap.put("357","CY");
		ciMap.put("358","FI");
		ciMap.put("359","BG");
		ciMap.put("36","HU");
		ciMap.put("370","LT");
		ciMap.put("371","LV");
		ciMap.put("372","EE");
		ciMap.put("373","MD");
		ciMap.put("374","AM");
		ciMap.put("375","BY");
		ciMap.put("376","AD");
		ciMap.put("377","MC");
		ciMap.put("378","SM");
		ciMap.put("380","UA");
		ciMap.put("381","RS");
		ciMap.put("382","ME");
		ciMap.put("385","HR");
		ciMap.put("386","SI");
		ciMap.put("387","BA");
		ciMap.put("389","MK");
		ciMap.put("39","IT");
		ciMap.put("40","RO");
		ciMap.put("41","CH");
		ciMap.put("420","CZ");
		ciMap.put("421","SK");
		ciMap.put("423","LI");
		ciMap.put("43","AT");
		ciMap.put("44","GB");
		ciMap.put("45","DK");
		ciMap.put("46","SE");
		ciMap.put("47","NO");
		ciMap.put("48","PL");
		ciMap.put("49","DE");
		ciMap.put("500","FK");
		ciMap.put("501","BZ");
		ciMap.put("502","GT");
		ciMap.put("503","SV");
		ciMap.put("504","HN");
		ciMap.put("505","NI");
		ciMap.put("506","CR");
		ciMap.put("507","PA");
		ciMap.put("508","PM");
		ciMap.put("509","HT");
		ciMap.put("51","PE");
		ciMap.put("52","MX");
		ciMap.put("53","CU");
		ciMap.put("54","AR");
		ciMap.put("55","BR");
		ciMap.put("56","CL");
		ciMap.put("57","CO");
		ciMap.put("58","VE");
		ciMap.put("590","BL");
		ciMap.put("591","BO");
		ciMap.put("592","GY");
		ciMap.put("593","EC");
		ciMap.put("595","PY");
		ciMap.put("597","SR");
		ciMap.put("598","UY");
		ciMap.put("599","AN");
		ciMap.put("60","MY");
		ciMap.put("61","AU");
		ciMap.put("62","ID");
		ciMap.put("63","PH");
		ciMap.put("64","NZ");
		ciMap.put("65","SG");
		ciMap.put("66","TH");
		ciMap.put("670","TL");
		ciMap.put("672","AQ");
		ciMap.put("673","BN");
		ciMap.put("674","NR");
		ciMap.put("675","PG");
		ciMap.put("676","TO");
		ciMap.put("677","SB");
		ciMap.put("678","VU");
		ciMap.put("679","FJ");
		ciMap.put("680","PW");
		ciMap.put("681","WF");
		ciMap.put("682","CK");
		ciMap.put("683","NU");
		ciMap.put("685","WS");
		ciMap.put("686","KI");
		ciMap.put("687","NC");
		ciMap.put("688","TV");
		ciMap.put("689","PF");
		ciMap.put("690","TK");
		ciMap.put("691","FM");
		ciMap.put("692","MH");
		ciMap.put("7","RU");
		ciMap.put("81","JP");
		ciMap.put("82","KR");
		ciMap.put("84","VN");
		ciMap.put("850","KP");
		ciMap.put("852","HK");
		ciMap.put("853","MO");
		ciMap.put("855","KH");
		ciMap.put("856","LA");
		ciMap.put("86","CN");
		ciMap.put("870","PN");
		ciMap.put("880","BD");
		ciMap.put("886","TW");
		ciMap.put("90","TR");
		ciMap.put("91","IN");
		ciMap.put("92","PK");
		ciMap.put("93","AF");
		ciMap.put("94","LK");
		ciMap.put("95","MM");
		ciMap.put("960","MV");
		ciMap.put("961","LB");
		ciMap.put("962","JO");
		ciMap.put("963","SY");
		ciMap.put("964","IQ");
		ciMap.put("965","KW");
		ciMap.put("966","SA");
		ciMap.put("967","YE");
		ciMap.put("968","OM");
		ciMap.put("971","AE");
		ciMap.put("972","IL");
		ciMap.put("973","BH");
		ciMap.put("974","QA");
		ciMap.put("975","BT");
		ciMap.put("976","MN");
		ciMap.put("977","NP");
		ciMap.put("98","IR");
		ciMap.put("992","TJ");
		ciMap.put("993","TM");
		ciMap.put("994","AZ");
		ciMap.put("995","GE");
		ciMap.put("996","KG");
		ciMap.put("998","UZ");
	}
	
	/**
	 * Must run after createCCMap. When useLineNr is false, telNr stays "", which is shorter than
	 * any dialing code, so the split is skipped and prefix and telNr end up "". Example: SIM
	 * country "de" with line number "4915112345678" gives countryCode "49" and remainder
	 * "15112345678"; getPreLength returns 3, so prefix is "151" and telNr is "12345678".
	 */
	public static void readTelefonInfo(Activity act, boolean useLineNr) {
		TelephonyManager tMgr = (TelephonyManager)act.getSystemService(Activity.TELEPHONY_SERVICE);
		// If this is null, ccMap.get returns null (HashMap accepts a null key), countryCode
		// becomes "" and getPreLength is never reached.
		countryIso = tMgr.getSimCountryIso();
		telNr = "";
		if (useLineNr) {
			telNr = tMgr.getLine1Number();
			// getLine1Number can return null; mapping it to "" keeps the later length and
			// substring calls from failing.
			if (telNr == null)
				telNr = "";
		}
		countryCode = ccMap.get(countryIso);
		if (countryCode == null)
			countryCode = "";
		
		// All three checks must hold. The length check keeps substring from running past the end,
		// and an empty countryCode means the country is unknown, so there would be no code to
		// strip.
		if (StringUtil.isNumeric(telNr)&&(telNr.length()>=countryCode.length())&&countryCode.length()>0) {
			// remove country code
			telNr = telNr.substring(countryCode.length());
			// Only a single leading zero is removed, so a remainder of "00151" becomes "0151".
			if (telNr.indexOf('0')==0) {
				// drop leading zero
				telNr = telNr.substring(1);
			}

			// separate pre text
			// A remainder shorter than the prefix length is all prefix. For example, "de" gives
			// len 3, so a remainder of "15" gives prefix "15" and telNr "".
			int len = Math.min(getPreLength(countryIso, telNr), telNr.length());
			prefix = telNr.substring(0, len);
			telNr = telNr.substring(len);
		}
		else {
			// Resets both outputs so a failed split never leaves values from an earlier call;
			// countryIso and countryCode still keep this call's values.
			telNr = "";
			prefix = "";
		}
	}
}
