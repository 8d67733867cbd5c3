/*
 * Holds build settings as static fields, all set once in the static initializer when the class
 * loads. A class probe picks the font cache size, a fixed name prefix is turned into the storage
 * keys, and the font file list and cache size feed font preloading when the application starts.
 */
package unnamed;

public final class AppConfig {

	public static boolean isSamsung;
	public static boolean trialMode;
	public static int appId;
	public static String serviceCodeA;
	public static String serviceCodeB;
	public static int cacheSize;
	public static String downloadUrl;
	public static String updateUrl;
	public static long fileSizeA;
	public static long fileSizeB;
	public static final java.lang.String stateKey;
	public static final java.lang.String versionKey;
	public static final java.lang.String historyKey;
	public static final java.lang.String catalogKey;
	public static final java.lang.String prcKey;
	public static final java.lang.String prcLoadingKey;
	public static String smsCoinKey;
	public static int totalSize;
	public static java.lang.String fontFiles[];
	public static int maxDownloadBytes;
	// Free memory, in bytes, that article parsing keeps in reserve.
	public static int memoryReserve;

	static {
		try {
			// Loading this vendor-specific class succeeds only where the handset provides it; on
			// success the probe flag is set and the font cache size becomes 128, otherwise 0, and
			// SlovoEd.run passes this size to Font.preload.
			Class.forName("com.samsung.util.LCDLight");
			isSamsung = true;
			cacheSize = 128;
		} catch (ClassNotFoundException ex) {
			isSamsung = false;
			cacheSize = 0;
		}
		trialMode = false;
		appId = 5676;
		serviceCodeA = "02E5";
		serviceCodeB = "02E6";
		downloadUrl = "http://files.example/files/2640";
		updateUrl = "http://files.example/files/2641";
		fileSizeA = 819097L;
		fileSizeB = 869083L;
		// Combined size of both files: 819097 + 869083 = 1688180, which fits easily in an int.
		totalSize = (int) (fileSizeA + fileSizeB);

		String prefix = "Mondadori";
		// Capping the prefix at 15 characters keeps the longest key, the loading key at 4 + 15 +
		// 10 = 29 characters, within the 32 characters MIDP allows in a record store name.
		if (prefix.length() > 15) {
			prefix = prefix.substring(0, 15);
		}
		// Every key is "shdd" + prefix + a suffix, so the keys differ only in their suffix.
		stateKey = (new StringBuffer()).append("shdd").append(prefix).append("State").toString();
		versionKey = (new StringBuffer()).append("shdd").append(prefix).append("Version").toString();
		historyKey = (new StringBuffer()).append("shdd").append(prefix).append("History").toString();
		catalogKey = (new StringBuffer()).append("shdd").append(prefix).append("Catalog").toString();
		prcKey = (new StringBuffer()).append("shdd").append(prefix).append("Prc").toString();
		prcLoadingKey = (new StringBuffer()).append("shdd").append(prefix).append("PrcLoading").toString();
		smsCoinKey = (new StringBuffer()).append("shdd").append(prefix).append("SMSCoin").toString();

		// Thirty font file names, not in numeric order, passed with the cache size to Font.preload
		// at start-up.
		fontFiles = (new String[]{
				"1.fnt", "2.fnt", "3.fnt", "4.fnt", "5.fnt", "6.fnt", "7.fnt", "8.fnt", "13.fnt", "17.fnt",
				"14.fnt", "15.fnt", "16.fnt", "20.fnt", "21.fnt", "22.fnt", "23.fnt", "27.fnt", "24.fnt", "25.fnt",
				"26.fnt", "28.fnt", "29.fnt", "30.fnt", "31.fnt", "32.fnt", "10.fnt", "11.fnt", "12.fnt", "18.fnt"
		});
		maxDownloadBytes = 64000;
		memoryReserve = 4000;
	}
}
